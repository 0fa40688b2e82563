package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.looks.ModuleLookDoc;

import java.util.function.Consumer;

import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;

/**
 * The form-grid toggle for the article form (three columns). Visible only for
 * the ARTICLES module; on writes a form grid, off clears it.
 */
final class ModuleGridToggle {

    static final String OFF_TEXT = "Колони: Изкл";
    static final String ON_TEXT = "Колони: Вкл";

    private ModuleGridToggle() {
    }

    /** The button; visible only for ARTICLES. */
    static ToggleButton build(String module,
            Consumer<ModuleLookDoc.FormGrid> write) {
        ToggleButton button = new ToggleButton(OFF_TEXT);
        boolean articles = "ARTICLES".equals(module);
        // Hidden buttons are also unmanaged so they take no room in the layout.
        button.setVisible(articles);
        button.setManaged(articles);
        button.setTooltip(new Tooltip(
                "Подрежда полетата на формата в три колони по групи"));
        // Turning on always writes a fresh grid with 16, replacing any stored gap; off writes
        // null.
        button.setOnAction(e -> write.accept(button.isSelected()
                ? new ModuleLookDoc.FormGrid(16)
                : null));
        return button;
    }

    /** Pushes the doc's state onto the button. */
    static void sync(ToggleButton button, ModuleLookDoc doc) {
        // The text is set here, not on click, so the label follows the doc and not the button's
        // own state.
        boolean on = !doc.formGrid().empty();
        button.setSelected(on);
        button.setText(on ? ON_TEXT : OFF_TEXT);
    }
}
