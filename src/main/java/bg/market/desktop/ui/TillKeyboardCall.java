package bg.market.desktop.ui;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Плаващ бутон <b>⌨ Клавиатура</b> под прозорец с поле за въвеждане. Отваря {@link TillKeyboard}
 * за този прозорец и се показва пак, когато клавиатурата се затвори.
 */
final class TillKeyboardCall {

    static final String CALL = "⌨ Клавиатура";
    static final double WIDTH = 150, HEIGHT = 44;

    private final Stage window;
    private final Window till;
    private final Popup popup = new Popup();
    private final Button call = new Button(CALL);
    private TillKeyboard keyboard;

    private TillKeyboardCall(Stage window, Window till) {
        this.window = window;
        this.till = till;
        // The button takes no focus, so the window's input field keeps the caret while it is
        // pressed.
        call.setFocusTraversable(false);
        call.setMinSize(WIDTH, HEIGHT);
        call.setPrefSize(WIDTH, HEIGHT);
        call.setStyle("-fx-font-weight: bold; -fx-font-size: 15px; -fx-background-radius: 6; "
                + "-fx-background-color: #5a6270; -fx-text-fill: white; -fx-padding: 0 10 0 10;");
        call.setOnAction(e -> open());
        popup.getContent().add(call);
        // Neither clicks elsewhere nor Escape may hide the button; it hides only through place(),
        // open() or the window closing.
        popup.setAutoHide(false);
        popup.setHideOnEscape(false);
        // The button stays where place() puts it; auto-fix could push it back onto the window it
        // sits under.
        popup.setAutoFix(false);
    }

    /**
     * Закача бутона към показан прозорец с поле за въвеждане и го връща. Връща null, ако прозорецът
     * не е показан, няма поле за въвеждане или е {@linkplain TillWindowPlacer#typedBeside оформен
     * отстрани}.
     */
    static TillKeyboardCall under(Stage window, Window till) {
        if (!window.isShowing() || window.getScene() == null
                || !TillKeyboard.hasField(window.getScene().getRoot())
                || TillWindowPlacer.typedBeside(window)) {
            return null;
        }
        TillKeyboardCall caller = new TillKeyboardCall(window, till);
        // One listener instance is shared by all observed properties, so the same reference can be
        // removed when the window hides.
        InvalidationListener follow = o -> caller.place();
        DialogPane pane = TillWindowKeys.paneOf(window.getScene().getRoot());
        // The dialog's content is watched too, because swapping it can add or remove the window's
        // own keys, which hasOwnKeys checks.
        List<Observable> sides = pane == null
                ? List.of(window.xProperty(), window.yProperty(),
                        window.widthProperty(), window.heightProperty())
                : List.of(window.xProperty(), window.yProperty(), window.widthProperty(),
                        window.heightProperty(), pane.contentProperty());
        sides.forEach(side -> side.addListener(follow));
        // Махни слушателите и скрий бутона, когато прозорецът се затвори.
        window.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> {
            sides.forEach(side -> side.removeListener(follow));
            caller.popup.hide();
        });
        // Бутонът се показва само ако прозорецът няма свои бутони и касата не вика клавиатурата сама.
        if (!hasOwnKeys(window) && !caller.tillCalls()) {
            caller.show();
        }
        return caller;
    }

    /** Прозорецът е до касата и касата вече показва свой бутон за клавиатура за него. */
    private boolean tillCalls() {
        return TillWindowPlacer.beside(window) && TillWindowInput.keyboardKeySeen(till, window);
    }

    /** Мястото на бутона: в десния край на видимата зона под прозореца. */
    Rectangle2D spot() {
        Rectangle2D seen = TillKeyboard.belowSeen(window, till);
        // The button's right edge matches the right edge of the visible area, 4 pixels below its
        // top; for an area ending at x=900 the button spans 750..900.
        return new Rectangle2D(seen.getMaxX() - WIDTH, seen.getMinY() + 4, WIDTH, HEIGHT);
    }

    private void show() {
        Rectangle2D spot = spot();
        popup.show(window, spot.getMinX(), spot.getMinY());
    }

    /** Следва прозореца. Скрива бутона, докато прозорецът има свои бутони или касата вика клавиатурата. */
    private void place() {
        if (hasOwnKeys(window) || tillCalls()) {
            popup.hide();
            return;
        }
        // A hidden button reappears only while no keyboard is open; otherwise moving the window
        // would show it over the keyboard.
        if (!popup.isShowing() && keyboard == null && window.isShowing()) {
            show();
        } else if (popup.isShowing()) {
            Rectangle2D spot = spot();
            popup.setX(spot.getMinX());
            popup.setY(spot.getMinY());
        }
    }

    void open() {
        // A null keyboard leaves the button showing, so the cashier can try again.
        keyboard = TillKeyboard.under(window, till);
        if (keyboard == null) {
            return;
        }
        popup.hide();
        // When the keyboard closes, the button comes back, but only if its window is still
        // showing.
        keyboard.onHidden(() -> {
            keyboard = null;
            if (window.isShowing()) {
                show();
            }
        });
    }

    /** Прозорецът има свои бутони за въвеждане. */
    private static boolean hasOwnKeys(Window window) {
        return window.getScene() != null
                && TillWindowKeys.inside(TillWindowKeys.paneOf(window.getScene().getRoot()));
    }

    boolean keyShown() {
        return popup.isShowing();
    }

    /** Отворената клавиатура или null. */
    TillKeyboard keyboard() {
        return keyboard;
    }
}
