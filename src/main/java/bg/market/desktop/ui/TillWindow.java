package bg.market.desktop.ui;

import javafx.stage.Stage;

/**
 * Прозорецът на касата: сваля се в лентата и от цял екран, а като се върне оттам, пак е на цял
 * екран.
 */
public final class TillWindow {

    /**
     * Key in the stage's own properties map. It is set only by minimize, so the listener can tell
     * which restores were preceded by leaving full screen.
     */
    private static final String WAS_FULL_SCREEN = "till.window.wasFullScreen";

    private TillWindow() {
    }

    /** Връща цял екран на прозорец, свален от цял екран. */
    public static void install(Stage stage) {
        stage.iconifiedProperty().addListener((obs, was, iconified) -> {
            // The flag is removed as it is read, so each minimize gives one restore to full
            // screen. A window iconified any other way comes back windowed.
            if (!iconified && stage.getProperties().remove(WAS_FULL_SCREEN) != null) {
                stage.setFullScreen(true);
            }
        });
    }

    /** Сваля прозореца в лентата – от цял екран първо излиза, за да може. */
    public static void minimize(Stage stage) {
        if (stage.isFullScreen()) {
            // The flag is stored before leaving full screen so that the restore listener sees it.
            stage.getProperties().put(WAS_FULL_SCREEN, Boolean.TRUE);
            stage.setFullScreen(false);
        }
        stage.setIconified(true);
    }
}
