/*
 * Shows a fixed explanatory label above one button; pressing it calls the supplied opener, and the
 * boolean result decides whether the section's banner is cleared or shows a warning.
 */
package bg.market.desktop.ui;

import java.util.function.BooleanSupplier;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * <strong>Дневници по БАБХ</strong> — раздел, който само обяснява списъка с дневници
 * и отваря модул „Дневници БАБХ“, където те се водят.
 */
public final class JournalsView extends BorderPane implements ModuleSection {

  /**
   * Held in a field so sectionBanner returns the same banner the button handler updates.
   */
  private final StatusBanner banner = new StatusBanner();

  public JournalsView(BooleanSupplier openFoodSafety) {
    Label info = new Label("Дневниците по БАБХ - температури, входящ контрол, почистване, "
        + "негодни храни, хигиена на персонала, обучение, ДДД и проследимост - се водят "
        + "в модул „Дневници БАБХ“: там се включват в задачите на касата с часове и дни, "
        + "там се попълват и там е архивът с PDF за всеки ден.");
    info.setWrapText(true);
    // With wrapping on, this caps the line width so the long text breaks into several lines.
    info.setMaxWidth(560);

    Button open = new Button("Отвори „Дневници БАБХ“");
    open.getStyleClass().add("accent");
    open.setOnAction(e -> {
      // True clears any earlier warning; false leaves the warning shown.
      if (openFoodSafety.getAsBoolean()) {
        banner.clear();
      } else {
        banner.warn("Модулът „Дневници БАБХ“ е за управител и склад.");
      }
    });

    VBox box = new VBox(12, info, open);
    box.setAlignment(Pos.TOP_LEFT);
    setCenter(box);
  }

  @Override
  public StatusBanner sectionBanner() {
    return banner;
  }
}
