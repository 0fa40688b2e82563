package bg.market.desktop.ui;

import bg.market.desktop.ui.till.TillLayout;

import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Прозорецът до касата, в който се пише с клавишите на касата: докато е отворен, той е целта
 * на въвеждането и функционалните клавиши не са за касата.
 */
final class TillWindowInput {

    /** Действието на клавиша на касата, който вика виртуалната клавиатура. */
    static final String KEYBOARD_KEY = "key.keyboard";

    private static Stage target;

    private TillWindowInput() {
    }

    /** Прозорецът до касата става целта; като се затвори, фокусът се връща на касата. */
    static void opened(Stage stage, Window till) {
        // Opening the same stage again would register a second WINDOW_HIDDEN handler. That extra
        // handler would request focus twice.
        if (target == stage) {
            return;
        }
        target = stage;
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> {
            // This only takes effect if the stage is still the target. If another window became
            // the target meanwhile, hiding this one neither clears it nor pulls focus back to the
            // till.
            if (target == stage) {
                target = null;
                till.requestFocus();
            }
        });
    }

    /** Прозорецът, в който се пише в момента, или null. */
    static Stage target() {
        // A stage that is no longer showing never counts as the target, even before its hidden
        // handler has run.
        return target != null && target.isShowing() ? target : null;
    }

    /** Дали клавишът за клавиатура на касата се вижда покрай прозореца. */
    static boolean keyboardKeySeen(Window till, Stage window) {
        return keyboardKeySeen(till, TillWindowPlacer.seen(window));
    }

    /** Дали касата показва видим клавиш за клавиатура извън дадената област. */
    static boolean keyboardKeySeen(Window till, Rectangle2D at) {
        // With no scene or root there is nothing to search, and the key counts as not seen.
        if (till == null || till.getScene() == null || till.getScene().getRoot() == null) {
            return false;
        }
        for (Node node : till.getScene().getRoot().lookupAll("*")) {
            // Only nodes tagged with a drop slot whose action is the keyboard key count, and only
            // if they and their ancestors are visible.
            if (node.hasProperties() && node.getProperties().get("salesview.dropSlot") instanceof TillLayout.Slot slot
                    && KEYBOARD_KEY.equals(slot.action()) && TillWindowPlacer.visibleUpward(node)) {
                // localToScreen returns null for a node outside any window. Such a node is
                // skipped.
                Bounds b = node.localToScreen(node.getLayoutBounds());
                // Any overlap with the area counts as hidden. A partly covered key is not seen,
                // and one uncovered key is enough.
                if (b != null && !at.intersects(b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight())) {
                    return true;
                }
            }
        }
        return false;
    }
}
