package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ClusterDtos;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Label;

/**
 * Banner shown when the server reports that this device was removed from its
 * group ({@code /api/cluster/removed-notice}).
 *
 * <p>Requests run only through the injected background executor.
 */
final class RemovedFromGroupNotice extends Label {

    private final Consumer<Runnable> background;

    /** Fetches on a fresh daemon thread. */
    RemovedFromGroupNotice() {
        this(work -> {
            Thread worker = new Thread(work, "removed-from-group-notice");
            worker.setDaemon(true);
            worker.start();
        });
    }

    RemovedFromGroupNotice(Consumer<Runnable> background) {
        this.background = background;
        setWrapText(true);
        setStyle("-fx-text-fill: #842029; -fx-font-weight: bold;");
        // Starts hidden and takes no layout space until a notice arrives.
        show(null);
    }

    /**
     * Asks the server whether a notice is due. A failed request shows nothing.
     */
    void load(ApiClient api) {
        background.accept(() -> {
            ClusterDtos.RemovedNotice notice;
            try {
                notice = api.get("/api/cluster/removed-notice", ClusterDtos.RemovedNotice.class);
            } catch (RuntimeException notNow) {
                notice = null;
            }
            // The lambda needs an effectively final copy of notice.
            ClusterDtos.RemovedNotice shown = notice;
            runOnFx(() -> show(shown));
        });
    }

    /**
     * Shows the notice text, or hides the banner when there is no notice.
     */
    void show(ClusterDtos.RemovedNotice notice) {
        // A notice with null or blank text is treated the same as no notice.
        boolean removed = notice != null && notice.notice() != null && !notice.notice().isBlank();
        setText(removed ? notice.notice() : "");
        setVisible(removed);
        setManaged(removed);
    }

    private static void runOnFx(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            try {
                Platform.runLater(action);
            } catch (IllegalStateException noToolkit) {
                // Without a running FX toolkit, for example in tests, the update runs on the
                // calling thread.
                action.run(); // JavaFX toolkit not running
            }
        }
    }
}
