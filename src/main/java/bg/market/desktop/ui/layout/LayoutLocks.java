package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.LayoutLock;
import bg.market.desktop.ui.till.TillLayout;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;

/**
 * Бутонът за заключване на тема и въпросът при опит за промяна на
 * заключена тема.
 */
final class LayoutLocks {

    static final double WIDTH = 130;
    static final String UNLOCK_TEXT = "Отключи";
    static final String COPY_TEXT = "Направи копие";
    static final String ONLY_MANAGER = "Само управителят заключва и отключва темите.";

    enum Choice { UNLOCK, COPY, NONE }

    private LayoutLocks() {
    }

    /**
     * Показва състоянието на темата в бутона. Бутонът е забранен без тема,
     * за вградена или още незаписана тема и за роля без право.
     */
    static void show(ToggleButton lock, TillLayout layout,
                     boolean builtIn, boolean isNew, String role) {
        // Selection and text follow the lock state even when the button is disabled, so a built-in
        // theme still shows its state.
        boolean locked = LayoutLock.locked(layout);
        lock.setSelected(locked);
        lock.setText(locked ? "🔒 Заключена" : "🔓 Отключена");
        lock.setStyle(LayoutSizeMenu.fixedWidth(WIDTH));
        lock.setDisable(layout == null || builtIn || isNew
                || !LayoutLock.allowed(role));
        // Tooltip precedence matches the disable reasons: built-in, then unsaved, then role; the
        // lock explanation appears only when the button is usable.
        lock.setTooltip(new Tooltip(builtIn
                ? "Вградените теми са винаги заключени - натисни „Дублирай“."
                : isNew
                ? "Запази темата, преди да я заключиш."
                : !LayoutLock.allowed(role)
                ? ONLY_MANAGER
                : "Заключената тема не се променя, не се записва отгоре и не се трие, докато не се отключи."));
    }

    /** Пита дали заключената тема да се отключи или да се направи копие. */
    static Choice ask(String name) {
        ButtonType unlock = new ButtonType("Отключи", ButtonBar.ButtonData.OTHER);
        // Copy is the OK_DONE button, so it is the default action; unlock is placed as OTHER.
        ButtonType copy = new ButtonType("Направи копие", ButtonBar.ButtonData.OK_DONE);
        Alert alert = new Alert(Alert.AlertType.INFORMATION,
                "„" + name + "“ не се променя, докато е заключена.", unlock, copy, ButtonType.CANCEL);
        alert.setTitle("Изглед");
        alert.setHeaderText("Темата е заключена.");
        // Closing the dialog without choosing counts as cancel and returns NONE.
        ButtonType chosen = alert.showAndWait().orElse(ButtonType.CANCEL);
        return chosen == unlock ? Choice.UNLOCK : chosen == copy ? Choice.COPY : Choice.NONE;
    }
}
