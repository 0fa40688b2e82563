package bg.market.desktop.ui;

import javafx.animation.Animation;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Window;

/**
 * Runs an animation only while its node can actually be seen.
 *
 * <p>The node's scene, the scene's window and the window's
 * {@link Window#showingProperty()} are followed; the animation plays while
 * the node sits on a showing window and is stopped otherwise.
 *
 * <p>Show/hide cycles need no re-run of {@link #run}: the listeners stay
 * attached and keep following the node.
 */
public final class ShownOnly {

    private ShownOnly() {
    }

    public static void run(Node owner, Animation timer) {
        // Every listener ends in follow, so the state is worked out fresh on each change instead
        // of being tracked.
        ChangeListener<Boolean> showing = (obs, was, now) -> follow(owner, timer);
        // moves the showing listener from the old window to the new one
        ChangeListener<Window> window = (obs, was, now) -> {
            if (was != null) {
                // Without the removal, a window the node has left could still start or stop the
                // timer.
                was.showingProperty().removeListener(showing);
            }
            if (now != null) {
                now.showingProperty().addListener(showing);
            }
            follow(owner, timer);
        };
        ChangeListener<Scene> scene = (obs, was, now) -> {
            if (was != null) {
                was.windowProperty().removeListener(window);
                // drop the subscription on the old scene's window too
                if (was.getWindow() != null) {
                    // The old window still holds the showing listener added for it, and removing
                    // only the window listener would leave that one attached.
                    was.getWindow().showingProperty().removeListener(showing);
                }
            }
            if (now != null) {
                now.windowProperty().addListener(window);
                if (now.getWindow() != null) {
                    // The window listener fires only on a later change, so a window already on the
                    // new scene is subscribed here directly.
                    now.getWindow().showingProperty().addListener(showing);
                }
            }
            follow(owner, timer);
        };
        owner.sceneProperty().addListener(scene);
        // The node may already sit on a showing window: no change event
        // fires for state that already exists, so it is forwarded once by hand.
        scene.changed(owner.sceneProperty(), null, owner.getScene());
    }

    // shown only when the node has a scene whose window is showing
    static boolean shown(Node owner) {
        Scene scene = owner.getScene();
        return scene != null && scene.getWindow() != null && scene.getWindow().isShowing();
    }

    private static void follow(Node owner, Animation timer) {
        if (shown(owner)) {
            // play() on a running animation is skipped, which keeps a repeated showing event from
            // disturbing the current run.
            if (timer.getStatus() != Animation.Status.RUNNING) {
                timer.play();
            }
        } else {
            // stop() resets the animation, so it begins from the start the next time it is shown,
            // not from where it paused.
            timer.stop();
        }
    }
}
