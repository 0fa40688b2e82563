package bg.market.desktop.ui.till;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Window;

/**
 * Runs till drawing once the window behind a node is showing and has a width.
 */
public final class TillShownOnce {

    private TillShownOnce() {}

    /**
     * The size key for measuring now, or {@code null} - in which case {@code draw} runs once the
     * window is showing and has a width, unless {@code gone} says by then that the till is gone.
     */
    public static String sizeOrAgain(Node till, BooleanSupplier gone, Runnable draw) {
        Scene scene = till.getScene();
        String size = TillLayoutSizes.keyOf(scene == null ? null : scene.getWindow());
        if (size == null)
            whenShown(till, () -> {
                // The check runs at draw time, since the till may have been closed while waiting.
                if (!gone.getAsBoolean()) draw.run();
            });
        return size;
    }

    /**
     * Returns {@code look} at once; when the window behind {@code till} is shown, draws it if it is
     * not to be skipped and is still the current layout.
     */
    public static TillLayout firstDrawn(TillLayout look, Node till, BooleanSupplier gone,
            Supplier<TillLayout> now, Consumer<TillLayout> draw) {
        whenShown(till, () -> {
            // Drawn only if this layout is still current; a newer one replaces it.
            if (!gone.getAsBoolean() && now.get() == look) draw.accept(look);
        });
        return look;
    }

    /**
     * Schedules {@code then} on the FX thread once the window behind {@code node} is showing with a
     * width, following every scene and window the node passes through until then. It runs once:
     * every listener is removed when it does.
     */
    public static void whenShown(Node node, Runnable then) {
        new Wait(node, then).check();
    }

    /**
     * One wait: listens to the node's scene, the scene's window and the window's width and showing
     * state, moving its listeners as they change.
     */
    private static final class Wait implements InvalidationListener {
        private final Node node;
        private final Runnable then;
        private Scene scene;
        private Window window;
        private boolean done;

        Wait(Node node, Runnable then) {
            this.node = node;
            this.then = then;
            node.sceneProperty().addListener(this);
        }

        @Override public void invalidated(Observable changed) { check(); }

        void check() {
            if (done) return;
            Scene nowScene = node.getScene();
            Window nowWindow = nowScene == null ? null : nowScene.getWindow();
            // Listeners move with the node: the old scene's or window's are removed before the new
            // one's are added.
            if (nowScene != scene) {
                if (scene != null) scene.windowProperty().removeListener(this);
                if ((scene = nowScene) != null) scene.windowProperty().addListener(this);
            }
            if (nowWindow != window) {
                if (window != null) {
                    window.widthProperty().removeListener(this);
                    window.showingProperty().removeListener(this);
                }
                if ((window = nowWindow) != null) {
                    window.widthProperty().addListener(this);
                    window.showingProperty().addListener(this);
                }
            }
            // A shown window can still report width 0 before its first layout; drawing then would
            // measure nothing.
            if (window == null || !window.isShowing() || window.getWidth() <= 0) return;
            // Set first, so an invalidation fired while removing listeners returns at once and the
            // task runs only once.
            done = true;
            node.sceneProperty().removeListener(this);
            scene.windowProperty().removeListener(this);
            window.widthProperty().removeListener(this);
            window.showingProperty().removeListener(this);
            // Run later on the FX thread, not inside the listener.
            Platform.runLater(then);
        }

    }
}
