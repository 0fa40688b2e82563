package bg.market.desktop.ui;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TabPane;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Fade transitions for tab pages, swapped views, and pop-up and dialog windows. Only
 * opacity is animated.
 */
public final class Transitions {

    public static final Duration PAGE = Duration.millis(220);
    public static final Duration POPUP = Duration.millis(160);

    private Transitions() {
    }

    // region fades

    /** Fades the node in from fully transparent. */
    public static void fadeIn(Node node, Duration duration) {
        if (node == null) {
            return;
        }
        // Opacity is set before the transition plays, so there is no frame at full opacity before
        // the fade.
        node.setOpacity(0);
        FadeTransition fade = new FadeTransition(duration, node);
        fade.setFromValue(0);
        fade.setToValue(1);
        fade.setInterpolator(Interpolator.EASE_BOTH);
        fade.play();
    }

    // endregion

    // region pop-ups

    /** Window property marking a window that is not faded. */
    public static final String OWN_LOOK = "transitions.ownLook";

    /** Makes the pop-up's root transparent and fully opaque, and excludes it from the window fade. */
    public static void seeThrough(Popup popup) {
        // The mark is checked by fadeWindow, so it must be set before the pop-up is shown.
        popup.getProperties().put(OWN_LOOK, Boolean.TRUE);
        Parent root = popup.getScene().getRoot();
        root.setStyle("-fx-background-color: transparent;");
        // Restores full opacity so a fade started on this root cannot leave it partly transparent.
        root.setOpacity(1);
    }

    /** Fades in every pop-up and owned dialog, both those open now and those opened later. */
    public static void installWindowFade() {
        // Not guarded against a second call; installing twice adds a second listener.
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                change.getAddedSubList().forEach(Transitions::fadeWindow);
            }
        });
        Window.getWindows().forEach(Transitions::fadeWindow);
    }

    private static void fadeWindow(Window window) {
        // A stage without an owner is a main window; a dialog has an owner.
        boolean popup = window instanceof PopupWindow;
        boolean dialog = window instanceof Stage stage && stage.getOwner() != null;
        if ((popup || dialog) && window.getScene() != null
                && !window.getProperties().containsKey(OWN_LOOK)) {
            // The root, not the window, is faded, so only opacity of the scene content changes.
            fadeIn(window.getScene().getRoot(), POPUP);
        }
    }

    // endregion

    // region tabs and views

    /** Fades every page the tab pane switches to. */
    public static void installTabFade(TabPane tabs) {
        tabs.getSelectionModel().selectedItemProperty().addListener((o, was, now) -> {
            if (now != null) {
                // A tab with no content gets no fade; fadeIn ignores null.
                fadeIn(now.getContent(), PAGE);
            }
        });
    }

    /** Fades a view swapped under a stack or a pane. */
    public static void fadePage(Node page) {
        fadeIn(page, PAGE);
    }

    // endregion
}
