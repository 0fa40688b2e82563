/*
 * Sets a new scene on a stage and then turns fullscreen and maximized back on if they were on
 * before and the stage no longer reports them.
 */
package bg.market.desktop.ui;

import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Replaces a stage's scene while keeping its fullscreen/maximized state.
 */
public final class WindowScenes {

    private WindowScenes() {}

    public static void swap(Stage stage, Scene scene) {
        boolean fullScreen = stage.isFullScreen();
        boolean maximized = stage.isMaximized();
        stage.setScene(scene);
        // Acts only when the flag was on and is now off, so a stage that kept its state is left
        // untouched.
        if (fullScreen && !stage.isFullScreen()) {
            stage.setFullScreen(true);
        }
        if (maximized && !stage.isMaximized()) {
            stage.setMaximized(true);
        }
    }
}
