/*
 * Gives till dialogs an undecorated frame with their own title bar and close button. own must be
 * called before the dialog shows: it sets the owner, style and optional id, and registers frame
 * for the showing event. When the keysBeside predicate accepts the owner and id, the dialog is
 * made non-modal and its pane is tagged with BESIDE. frame swaps the pane header for a bar from
 * bar, keeping the old header or header text beneath it. The bar's close button fires the dialog's
 * cancel button, located by cancel.
 */
package bg.market.desktop.ui.till;

import java.util.function.BiPredicate;

import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public final class TillWindowFrame {

    public static final String TITLE_CLASS = "till-title";
    public static final String CLOSE_CLASS = "till-close";
    public static final String CLOSE_TEXT = "✕";

    public static final String HEADING_CLASS = "header-panel";

    private static final String FRAMED = "till.window.framed";

    private TillWindowFrame() {
    }

    public static void own(Dialog<?> dialog, Window owner) {
        own(dialog, owner, null);
    }

    public static void own(Dialog<?> dialog, Window owner, String id) {
        if (owner != null) {
            dialog.initOwner(owner);

            // Only consulted when an owner is given; the default predicate answers false, so
            // dialogs stay modal unless it is replaced.
            if (keysBeside.test(owner, id)) {

                dialog.initModality(Modality.NONE);
                dialog.getDialogPane().getProperties().put(BESIDE, Boolean.TRUE);
            }
        }
        dialog.initStyle(StageStyle.UNDECORATED);
        if (id != null && !id.isBlank()) {
            dialog.getDialogPane().getProperties().put(ID, id);
        }
        // Framing waits until showing, so header, title and button types set after own are still
        // picked up.
        dialog.addEventHandler(DialogEvent.DIALOG_SHOWING, event -> frame(dialog));
    }

    /** Decides whether a dialog opened over the given owner stays non-modal beside the keys. */
    public static volatile BiPredicate<Window, String> keysBeside = (o, id) -> false;

    public static final String BESIDE = "till.window.beside";
    public static final String ID = "till.window.id";

    public static String idOf(Parent root) {
        // Accepts either the dialog pane itself or any parent containing one, and returns null
        // when there is no pane or no string id.
        javafx.scene.Node pane = root instanceof DialogPane ? root
                : root == null ? null : root.lookup(".dialog-pane");
        return pane != null && pane.getProperties().get(ID) instanceof String s ? s : null;
    }

    /** Replaces the dialog header with a title bar, keeping the original header or header text below it. */
    static void frame(Dialog<?> dialog) {
        DialogPane pane = dialog.getDialogPane();
        // put returns the previous marker, so a second showing of the same dialog leaves the
        // header as already framed.
        if (pane.getProperties().put(FRAMED, Boolean.TRUE) != null) {
            return;
        }

        javafx.scene.Node own = pane.getHeader();
        String words = pane.getHeaderText();
        VBox heading = new VBox(6, bar(titleOf(dialog.getTitle()), cancel(pane)));
        heading.getStyleClass().add(HEADING_CLASS);
        if (own != null) {

            heading.getChildren().add(own);
        } else if (words != null && !words.isBlank()) {
            Label question = new Label(words);
            question.setWrapText(true);
            heading.getChildren().add(question);
        }
        pane.setHeader(heading);
    }

    private static final java.util.Set<String> STOCK_TITLES
            = java.util.Set.of("Confirmation", "Information", "Warning", "Error", "Message");

    private static String titleOf(String title) {
        // Generic stock titles are shown as an empty title.
        return title == null || STOCK_TITLES.contains(title) ? "" : title;
    }

    public static HBox bar(String title, Runnable close) {
        Label words = new Label(title == null ? "" : title);
        words.getStyleClass().add(TITLE_CLASS);
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox bar = new HBox(8, words, gap);
        bar.setAlignment(Pos.CENTER_LEFT);
        // A null close action, as from a dialog without a cancel button, yields a bar with no
        // close button.
        if (close != null) {
            Button x = new Button(CLOSE_TEXT);
            x.getStyleClass().add(CLOSE_CLASS);
            // Not focus-traversable, so keyboard focus moves through the dialog's controls without
            // stopping on the close button.
            x.setFocusTraversable(false);
            x.setOnAction(e -> close.run());
            bar.getChildren().add(x);
        }
        return bar;
    }

    private static Runnable cancel(DialogPane pane) {
        for (ButtonType type : pane.getButtonTypes()) {
            ButtonBar.ButtonData data = type.getButtonData();
            // Picks the first button type with cancel data; firing that button closes the dialog
            // by the same path as pressing it.
            if (data == ButtonBar.ButtonData.CANCEL_CLOSE || data.isCancelButton()) {
                return () -> {
                    javafx.scene.Node button = pane.lookupButton(type);
                    if (button instanceof Button b) {
                        b.fire();
                    }
                };
            }
        }
        return null;
    }
}
