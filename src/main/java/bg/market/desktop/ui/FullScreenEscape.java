package bg.market.desktop.ui;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

/**
 * Esc излиза от цял екран, освен когато фокусът е в касата ({@link SalesView}),
 * където Esc има собствено значение.
 */
public final class FullScreenEscape {

    private FullScreenEscape() {}

    /**
     * Изключва вградения в JavaFX изход с Esc и слага собствен, който пропуска касата.
     */
    public static void install(Stage stage) {
        // The built-in JavaFX Esc exit is disabled, so that only the handler below decides and the
        // till can keep Esc for its own use.
        stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
        stage.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            // An event already consumed by another handler does not leave full screen, and neither
            // does Esc coming from inside the till.
            if (leavesFullScreen(event, stage.isFullScreen()) && !inTill(event)) {
                event.consume();
                stage.setFullScreen(false);
            }
        });
    }

    // Esc, натиснат на цял екран и още необработен от друг.
    static boolean leavesFullScreen(KeyEvent event, boolean fullScreen) {
        return fullScreen && isEscape(event) && !event.isConsumed();
    }

    // Дали събитието идва от касата.
    static boolean inTill(KeyEvent event) {
        // Нагоре по дървото от целта на събитието.
        for (Node node = event.getTarget() instanceof Node n ? n : null; node != null; node = node.getParent()) {
            if (node instanceof SalesView) {
                return true;
            }
        }
        // Когато целта е самият прозорец, се гледа елементът с фокуса.
        if (event.getTarget() instanceof Stage stage && stage.getScene() != null
                && stage.getScene().getFocusOwner() != null) {
            for (Node node = stage.getScene().getFocusOwner(); node != null; node = node.getParent()) {
                if (node instanceof SalesView) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Натиснат Esc. */
    public static boolean isEscape(KeyEvent event) {
        return event.getEventType() == KeyEvent.KEY_PRESSED && event.getCode() == KeyCode.ESCAPE;
    }
}
