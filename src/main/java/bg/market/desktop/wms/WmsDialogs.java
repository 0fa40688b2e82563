package bg.market.desktop.wms;

import java.net.URL;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

/**
 * Диалозите на WMS.
 *
 * <p>Стандартният {@code new Alert(...)} отваря собствен прозорец без
 * листа със стилове на WMS; тук той се прилага към самия диалог.
 */
public final class WmsDialogs {

    /**
     * confirm compares the answer by identity with this instance, so it must stay one shared
     * constant.
     */
    static final ButtonType YES = new ButtonType("Да", ButtonBar.ButtonData.OK_DONE);
    static final ButtonType NO = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
    /**
     * Same button data as YES, but a different instance, so it never counts as a confirmation.
     */
    static final ButtonType CLOSE = new ButtonType("Затвори", ButtonBar.ButtonData.OK_DONE);

    private WmsDialogs() {
    }

    /** Добавя към {@code pane} листа {@code /wms.css} и класа {@code wms-root}, ако ги няма. */
    public static DialogPane dark(DialogPane pane) {
        URL css = WmsDialogs.class.getResource("/wms.css");
        // The contains checks make dark safe to call repeatedly on the same pane without
        // duplicating entries.
        if (css != null && !pane.getStylesheets().contains(css.toExternalForm())) {
            pane.getStylesheets().add(css.toExternalForm());
        }
        if (!pane.getStyleClass().contains("wms-root")) {
            pane.getStyleClass().add("wms-root");
        }
        return pane;
    }

    /**
     * Диалогът получава за собственик прозореца на {@code owner}, само
     * когато той вече е в сцена с прозорец.
     */
    public static Alert alert(Alert.AlertType type, String title, String text, Node owner) {
        // Confirmation dialogs get "Да"/"Отказ"; every other type gets only "Затвори".
        Alert alert = new Alert(type, text, type == Alert.AlertType.CONFIRMATION
                ? new ButtonType[]{YES, NO} : new ButtonType[]{CLOSE});
        alert.setTitle(title);
        alert.setHeaderText(null);
        // A node not yet in a window leaves the dialog without an owner rather than failing in
        // initOwner.
        if (owner != null && owner.getScene() != null && owner.getScene().getWindow() != null) {
            alert.initOwner(owner.getScene().getWindow());
        }
        dark(alert.getDialogPane());
        return alert;
    }

    /** {@code true} само когато потребителят е избрал "Да". */
    public static boolean confirm(String title, String text, Node owner) {
        Optional<ButtonType> answer = alert(Alert.AlertType.CONFIRMATION, title, text, owner)
                .showAndWait();
        // Closing the dialog any other way yields empty or NO, both read as false.
        return answer.isPresent() && answer.get() == YES;
    }
}
