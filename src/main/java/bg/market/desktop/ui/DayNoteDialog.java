/*
 * Opens a non-modal dialog that holds a status banner above a day note card. The card's messages
 * go to that banner. The card uses today's date and the till's current location, and its notes
 * start loading just before the dialog appears.
 */
package bg.market.desktop.ui;

import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;

import java.time.LocalDate;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** A dialog holding only the day note card. */
public final class DayNoteDialog {

  public static final String TITLE = "Бележка за деня";

  private DayNoteDialog() {}

  public static void show(Window owner, ApiClient api) {
    StatusBanner banner = new StatusBanner();
    DayNoteCard card = new DayNoteCard(
        OrdersApi.over(api), banner, LocalDate::now, TillContext::locationId);
    VBox content = new VBox(8, banner, card);
    content.setPrefWidth(620);

    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.setTitle(TITLE);
    dialog.setHeaderText(null);
    dialog.getDialogPane().setContent(content);
    dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    ((javafx.scene.control.Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE))
        .setText("Затвори");
    dialog.setResizable(true);
    if (owner != null) dialog.initOwner(owner);

    // The load runs in the background, so the dialog opens at once and the list fills in when the
    // read returns.
    card.load();
    // Non-modal.
    dialog.show();
  }
}
