/*
 * Shows a one-line status label driven by a BannerModel: each public method forwards to the model,
 * which is handed render as its callback and a HideTimer backed by one PauseTransition for
 * auto-hiding. render swaps in the current kind's style class, text and tooltip, and shows or
 * hides the label; a click clears the message.
 */
package bg.market.desktop.ui;

import javafx.animation.PauseTransition;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * A one-line status readout (ok, warning, error, progress). It truncates with an ellipsis instead of
 * forcing its container wider, and a click clears it.
 */
public final class StatusBanner extends Label {

    /**
     * Upper bound on the minimum width; computeMinWidth uses the smaller of this and the preferred
     * width.
     */
    static final double MIN_WIDTH = 200.0;

    private final PauseTransition hide = new PauseTransition(Duration.millis(4000));
    private final BannerModel model;

    public StatusBanner() {
        getStyleClass().add("status-banner");
        setWrapText(false);
        setTextOverrun(OverrunStyle.ELLIPSIS);
        setMaxWidth(Double.MAX_VALUE);
        setVisible(false);
        // Unmanaged while hidden, so the empty banner takes no room in its container's layout.
        setManaged(false);
        model = new BannerModel(new BannerModel.HideTimer() {
            @Override public void start(long millis, Runnable whenDone) {
                // Stopping first keeps the old finish handler from firing while the duration and
                // handler are replaced.
                hide.stop();
                hide.setDuration(Duration.millis(millis));
                hide.setOnFinished(e -> whenDone.run());
                hide.playFromStart();     // restarts a running timer
            }

            @Override public void stop() {
                hide.stop();
            }
        }, this::render);
        setOnMouseClicked(e -> clear());
    }

    public void ok(String message) {
        model.ok(message);
    }

    public void warn(String message) {
        model.warn(message);
    }

    public void error(String message) {
        model.error(message);
    }

    /** Shows a long-running progress message. */
    public void progress(String message) {
        model.progress(message);
    }

    public void show(String message, boolean isError) {
        model.show(message, isError);
    }

    public void clear() {
        model.clear();
    }

    public boolean hasMessage() {
        return model.isShown();
    }

    private void render(BannerModel m) {
        // All four kind classes are removed before the current one is added, so repeated renders
        // never leave two kinds applied.
        getStyleClass().removeAll("banner-ok", "banner-warn", "banner-error", "banner-progress");
        if (!m.isShown()) {
            setText("");
            setVisible(false);
            setManaged(false);
            return;
        }
        getStyleClass().add(m.kind().styleClass);
        setText(m.text());
        // The tooltip carries the full text, which the ellipsis may cut short on screen.
        setTooltip(m.text() == null || m.text().isBlank() ? null : new Tooltip(m.text()));
        setVisible(true);
        setManaged(true);
    }

    @Override
    protected double computeMinWidth(double height) {
        // With a preferred width of 350 this gives 200, so long text shrinks to 200 and ends in an
        // ellipsis; with 120 it gives 120, so short text is never cut.
        return Math.min(super.computePrefWidth(height), MIN_WIDTH);
    }
}
