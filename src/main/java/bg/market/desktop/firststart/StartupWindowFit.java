package bg.market.desktop.firststart;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Stage;

/// Re-sizes and re-centres the window around a view whose layout changed; maximized and full-screen
/// windows are left alone.
final class StartupWindowFit {

    private StartupWindowFit() {
    }

    /// CSS first, so `sizeToScene` measures the styled layout.
    static void refit(Node view) {
        Scene scene = view.getScene();
        // Does nothing before the view is attached to a Stage, and leaves maximized or full-screen
        // windows as the user set them.
        if (scene == null || !(scene.getWindow() instanceof Stage stage)
                || stage.isMaximized() || stage.isFullScreen()) {
            return;
        }
        // Without this, a newly added row has no styles yet, so sizeToScene would measure it too
        // small.
        view.applyCss();
        stage.sizeToScene();
        stage.centerOnScreen();
    }
}
