package bg.market.desktop.ui;

import bg.market.desktop.api.RideThrough;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;

/**
 * Yellow banner shown while the connection to the server is being
 * re-established. It only informs and never blocks the screen.
 */
final class RideThroughBanner {

    /** Banner colours. */
    static final String BACKGROUND = "#FFF3B0";
    static final String TEXT = "#4A3800";
    /** Colour of the 3px bottom edge. */
    static final String EDGE = "#D4A000";

    private RideThroughBanner() {
    }

    record Attached(Label label, Runnable detach) {
    }

    /** Binds a fresh banner to the tracker, restoring a state that arrived before it was built. */
    static Attached create(RideThrough rideThrough) {
        Label banner = new Label();
        banner.setMaxWidth(Double.MAX_VALUE);
        // Grows with wrapped text and collapses completely when hidden.
        banner.setMaxHeight(Double.MAX_VALUE);
        banner.setMinHeight(0.0);
        banner.setWrapText(true);
        banner.setAlignment(Pos.CENTER_LEFT);
        banner.setPadding(new Insets(4, 8, 4, 8));
        // +15% font size
        banner.setStyle(
                "-fx-font-weight: bold;"
                        + " -fx-font-size: 1.15em;"
                        + " -fx-background-color: " + BACKGROUND + ";"
                        + " -fx-text-fill: " + TEXT + ";"
                        + " -fx-border-color: " + EDGE + ";"
                        + " -fx-border-width: 0 0 3 0;");
        banner.setVisible(false);
        banner.setManaged(false); // hidden and takes no space until shown

        Consumer<RideThrough.State> listener = state ->
                Platform.runLater(() -> show(banner, state));
        rideThrough.addListener(listener);
        // Once the banner leaves its scene, drop the listener so the tracker
        // does not keep it alive.
        banner.sceneProperty().addListener((obs, before, now) -> {
            // The listener is removed only when the banner goes from a scene to none, not when it
            // is first added to one.
            if (before != null && now == null) {
                rideThrough.removeListener(listener);
            }
        });
        // The broadcast may have fired before this window opened.
        if (rideThrough.isWaiting()) {
            // A state that arrived before the listener was registered is replayed right away; this
            // call runs on the caller's thread.
            show(banner, new RideThrough.State(true, rideThrough.message()));
        }
        // Detaching by hand is needed when the banner is never placed in a scene, because the
        // scene listener then never fires.
        return new Attached(banner, () -> rideThrough.removeListener(listener));
    }

    static void show(Label banner, RideThrough.State state) {
        // A waiting state with a null message shows an empty but visible banner.
        banner.setText(state.waiting() && state.message() != null ? state.message() : "");
        banner.setVisible(state.waiting());
        banner.setManaged(state.waiting());
    }
}
