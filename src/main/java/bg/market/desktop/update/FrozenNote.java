/*
 * Shows a note over the till while it is frozen for the swap and removes it again: put adds a
 * styled label to the given StackPane and returns it, and take removes that same label.
 */
package bg.market.desktop.update;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * Бележката над замразената каса по време на подмяната.
 */
public final class FrozenNote {

    public static final String TEXT = "Касата се обновява – след секунда продължава";

    private FrozenNote() {
    }

    public static Label put(StackPane root) {
        Label note = new Label(TEXT);
        note.getStyleClass().add("swap-frozen-note");
        note.setStyle(
                "-fx-background-color: rgba(14,34,51,0.88); "
                + "-fx-text-fill: white; "
                + "-fx-font-size: 15px; "
                + "-fx-font-weight: bold; "
                + "-fx-padding: 10 18 10 18; "
                + "-fx-background-radius: 8;");
        // Кликовете минават през бележката.
        note.setMouseTransparent(true);
        // Centred at the top, 48 pixels below the edge.
        StackPane.setAlignment(note, Pos.TOP_CENTER);
        StackPane.setMargin(note, new Insets(48, 0, 0, 0));
        root.getChildren().add(note);
        return note;
    }

    /**
     * A null root or note is ignored, so take can run even when put did not.
     */
    public static void take(StackPane root, Label note) {
        if (root != null && note != null) {
            root.getChildren().remove(note);
        }
    }
}
