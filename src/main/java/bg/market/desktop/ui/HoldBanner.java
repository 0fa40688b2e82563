/*
 * Builds a wrapping yellow label showing the TillHold note, and a detach action wrapped in
 * RideThroughBanner.Attached. A hold listener re-reads the note on the FX thread. It is removed
 * either when the label leaves a scene or when the returned action runs.
 */
package bg.market.desktop.ui;

import bg.market.desktop.update.TillHold;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;

/** Жълт банер с бележката на {@link TillHold}; скрит, когато няма бележка. Следи промените, докато е в сцена. */
final class HoldBanner {

    private HoldBanner() {}

    static RideThroughBanner.Attached create(TillHold hold) {
        Label banner = new Label();
        banner.setMaxWidth(Double.MAX_VALUE);
        banner.setMaxHeight(Double.MAX_VALUE);
        /* Банерът може да се свие до нулева височина. */
        banner.setMinHeight(0);
        banner.setWrapText(true);
        banner.setAlignment(Pos.CENTER_LEFT);
        banner.setPadding(new Insets(4, 8, 4, 8));
        /* Удебелен, по-едър шрифт. */
        banner.setStyle("-fx-font-weight: bold; -fx-font-size: 1.15em;"
                        + " -fx-background-color: #FFF3B0; -fx-text-fill: #4A3800;"
                        + " -fx-border-color: #D4A000; -fx-border-width: 0 0 3 0;");
        // Reads hold.note() when it runs, so each notification shows the current note rather than
        // a captured one.
        Runnable listener = () -> Platform.runLater(() -> show(banner, hold.note()));
        hold.addListener(listener);
        banner.sceneProperty().addListener((obs, before, now) -> {
            // Fires only when a scene is lost; a label never placed in a scene keeps the listener
            // until the returned action runs.
            if (before != null && now == null) hold.removeListener(listener);
        });
        // Sets the initial text and visibility before any change arrives.
        show(banner, hold.note());
        return new RideThroughBanner.Attached(banner, () -> hold.removeListener(listener));
    }

    static void show(Label banner, String note) {
        banner.setText(note == null ? "" : note);
        banner.setVisible(note != null);
        // Unmanaged when null, so the parent layout gives the hidden banner no space; its text is
        // also set to empty.
        banner.setManaged(note != null);
    }
}
