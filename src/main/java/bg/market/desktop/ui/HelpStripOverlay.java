/*
 * Shows a thin always-on-top strip while help access reports "allowed", with a Stop button and a
 * button that copies the grant id to the system clipboard. start() subscribes to HelpAccess
 * changes and starts a 15-second poll. Each refresh fetches the state on a daemon thread and
 * passes it to show() on the FX thread. The strip is either parked far off-screen or placed at the
 * top right of the primary screen. Focus changes, iconifying and new windows call
 * scheduleReposition, which parks at once but unparks only after the show delay and a recheck.
 */
package bg.market.desktop.ui;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

/** Тънка лента за активна помощ: бутон Спри винаги под ръка и копиране на номера на достъпа. Показва се само когато помощта е разрешена. */
public final class HelpStripOverlay {

    /**
     * Poll interval in seconds; the poll refreshes the strip even when no change notification
     * arrives.
     */
    private static final int POLL_SECONDS = 15;
    /**
     * Parking moves the strip to this far-off point instead of hiding it, so the stage keeps
     * showing and its focus listeners stay meaningful.
     */
    private static final double PARKED_X = -32000;
    private static final double PARKED_Y = -32000;
    /** Забавяне преди лентата да излезе от паркирано положение, за да не трепка при прехвърляне на фокуса между два прозореца. Паркирането е незабавно. */
    static final long DEFAULT_SHOW_DELAY_MS = 300;

    /**
     * Shared by every strip instance; a concurrent set lets the static isOurs read it without
     * extra locking.
     */
    private static final Set<Window> OUR_WINDOWS =
            ConcurrentHashMap.newKeySet();

    private final Stage owner;
    private final Runnable focusMain;
    private final Stage hiddenOwner = new Stage(StageStyle.UTILITY);
    private final Stage stage = new Stage(StageStyle.UNDECORATED);
    private final Label words = new Label();
    private final Button stop = new Button("Спри");
    private final Button copyId = new Button("Копирай номера");
    /**
     * HelpAccess listener; it wraps refresh in Platform.runLater so that a notification from any
     * thread reaches the stage on the FX application thread.
     */
    private final Runnable changed = () -> Platform.runLater(this::refresh);
    /**
     * Timeline handlers already run on the FX thread, so this calls refresh directly.
     */
    private final Timeline poll = new Timeline(new KeyFrame(
            Duration.seconds(POLL_SECONDS), e -> refresh()));
    /**
     * Restores the copy button label 3 seconds after a copy; playFromStart on a repeated click
     * restarts the count.
     */
    private final PauseTransition copied =
            new PauseTransition(Duration.seconds(3));
    private final PauseTransition showDelay;
    /**
     * Guards start() against registering the listener and poll twice; parkedNow starts true so the
     * first show decides through parked().
     */
    private boolean living;
    private boolean parkedNow = true;
    /**
     * Grant id from the last allowed state, or null when the state has none, in which case copying
     * does nothing.
     */
    private String grantId;

    public HelpStripOverlay(Stage owner, Runnable focusMain,
            BooleanSupplier loggedIn) {
        this(owner, focusMain, loggedIn, DEFAULT_SHOW_DELAY_MS);
    }

    /**
     * Package-private so tests can pass their own delay, for example 0, instead of 300 ms.
     */
    HelpStripOverlay(Stage owner, Runnable focusMain,
            BooleanSupplier loggedIn, long showDelayMs) {
        this.owner = owner;
        this.focusMain = focusMain;
        showDelay = new PauseTransition(Duration.millis(showDelayMs));

        words.setStyle("-fx-text-fill: white; -fx-font-size: 12px;");
        stop.setMinWidth(Region.USE_PREF_SIZE);
        copyId.setMinWidth(Region.USE_PREF_SIZE);
        /* Думите са жертвата при тясна лента, бутоните не се свиват. */
        words.setMinWidth(0);
        stop.getStyleClass().add("danger");
        copyId.setStyle("-fx-font-size: 11px;");

        HBox box = new HBox(8, words, copyId, stop);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setStyle("-fx-background-color: #B45309; -fx-padding: 4 10 4 10;");

        copyId.setOnAction(e -> {
            // Reads the field once so the null check and the copy use the same value.
            String id = grantId;
            if (id != null) {
                ClipboardContent content = new ClipboardContent();
                content.putString(id);
                Clipboard.getSystemClipboard().setContent(content);
                copyId.setText("Копирано");
                copied.playFromStart();
            }
        });
        copied.setOnFinished(e -> copyId.setText("Копирай номера"));

        stop.setOnAction(e -> {
            // When logged out, it only writes a message; the next show replaces it with the help
            // text.
            if (!loggedIn.getAsBoolean()) {
                words.setText("Влезте, за да спрете помощта.");
                return;
            }
            try {
                // On failure the label shows the message, or toString when the message is null;
                // hiding the strip is left to a later refresh that reads the new state.
                HelpAccess.stop();
            } catch (Exception ex) {
                words.setText("Помощта не спря: "
                        + (ex.getMessage() == null ? ex.toString()
                                : ex.getMessage()));
            }
        });

        // The owner stage is transparent, 1x1 and parked, so it is not seen while it shows.
        hiddenOwner.setOpacity(0);
        hiddenOwner.setWidth(1);
        hiddenOwner.setHeight(1);
        hiddenOwner.setX(PARKED_X);
        hiddenOwner.setY(PARKED_Y);
        // JavaFX requires the owner to be set before the stage is first shown, so this happens in
        // the constructor.
        stage.initOwner(hiddenOwner);
        OUR_WINDOWS.add(stage);
        OUR_WINDOWS.add(hiddenOwner);

        /* Позицията се преизчислява при сгъване на основния прозорец,
         при смяна на фокуса на който и да е прозорец, на самата лента
         и при поява на нов прозорец. */
        owner.iconifiedProperty().addListener((obs, was, iconified)
                -> scheduleReposition());
        /* Лентата се скрива заедно с основния прозорец. */
         owner.showingProperty().addListener((obs, was, showing)
                -> { if (!showing) { stage.hide(); hiddenOwner.hide(); } });
        watchAllWindowFocus();
        stage.focusedProperty().addListener((obs, was, focused)
                -> scheduleReposition());
        stage.setAlwaysOnTop(true);
        stage.setResizable(false);
        stage.setScene(new Scene(box));

        // The poll only runs after start().
        poll.setCycleCount(Timeline.INDEFINITE);
    }

    /**
     * Covers existing windows and every window added later, then recomputes the position, since a
     * new window may take focus.
     */
    private void watchAllWindowFocus() {
        for (Window w : Window.getWindows()) watchFocus(w);
        Window.getWindows().addListener(
                (ListChangeListener<Window>) change -> {
            while (change.next())
                for (Window added : change.getAddedSubList())
                    watchFocus(added);
            scheduleReposition();
        });
    }

    private void watchFocus(Window w) {
        // The strip's own focus has its own listener; the hidden owner is not watched.
        if (w == stage || w == hiddenOwner) return;
        w.focusedProperty().addListener((obs, was, now)
                -> scheduleReposition());
    }

    public void start() {
        if (living) return;
        living = true;
        HelpAccess.addListener(changed);
        poll.play();
        refresh();
    }

    boolean living() {
        return living;
    }

    /** Само за тестове: скрива прозорците на лентата и ги изважда от списъка на нашите. */
    void closeForTest() {
        stage.hide();
        hiddenOwner.hide();
        OUR_WINDOWS.remove(stage);
        OUR_WINDOWS.remove(hiddenOwner);
    }

    /** Дали прозорецът е на лентата (самата лента или скритият ѝ собственик). */
    public static boolean isOurs(Window window) {
        return OUR_WINDOWS.contains(window);
    }

    Window stageForTest() {
        return stage;
    }

    Window hiddenOwnerForTest() {
        return hiddenOwner;
    }

    Button stopButton() {
        return stop;
    }

    Button copyIdButton() {
        return copyId;
    }

    double stageXForTest() {
        return stage.getX();
    }

    double stageWidthForTest() {
        return stage.getWidth();
    }

    boolean showingForTest() {
        return stage.isShowing();
    }

    boolean parkedForTest() {
        return parkedNow;
    }

    boolean bandFocusedForTest() {
        return stage.isFocused();
    }

    /**
     * When help is not ready, the strip hides without asking for state. Otherwise a new daemon
     * thread fetches it so the FX thread does not block. A failure becomes null, which show()
     * treats as not allowed.
     */
    void refresh() {
        if (!HelpAccess.ready()) {
            stage.hide();
            return;
        }
        Thread ask = new Thread(() -> {
            JsonNode state;
            try {
                state = HelpAccess.state();
            } catch (Exception e) {
                state = null; // неизвестно състояние: лентата се скрива.
            }
            // Effectively final copy for the lambda, since state is reassigned in the catch.
            JsonNode said = state;
            Platform.runLater(() -> show(said));
        }, "help-strip-overlay");
        ask.setDaemon(true);
        ask.start();
    }

    /**
     * Text and grant id are updated on every allowed call, but an already showing strip is left to
     * scheduleReposition for placement.
     */
    void show(JsonNode state) {
        boolean allowed = state != null && state.path("allowed").asBoolean(false);
        if (!allowed) {
            stage.hide();
            hiddenOwner.hide();
            return;
        }
        words.setText(HelpStrip.text(state));
        grantId = state.path("grantId").asText(null);
        if (stage.isShowing()) return;
        // Decides the first placement from current focus before the stage appears.
        parkedNow = parked(parkedNow, stage.isFocused(), anyOtherWindowFocused(),
                owner.isIconified());
        applyPosition();
        // The owner must be showing before the owned strip is shown.
        if (!hiddenOwner.isShowing()) hiddenOwner.show();
                stage.show();
        // The stage width is known only after showing, so the right-aligned x is computed again.
        applyPosition();
        // If the new strip took focus, focusMain hands it back to the main window.
        if (stage.isFocused()) focusMain.run();
    }


    /** Хистерезис: фокусирана видима лента остава видима; при сгънат основен прозорец лентата не се паркира; иначе се паркира, ако е фокусиран друг прозорец. */
    static boolean parked(boolean wasParked, boolean bandFocused,
            boolean otherWindowFocused, boolean ownerIconified) {
        // Example: visible strip (wasParked false) with focus returns false and stays visible.
        // Otherwise an iconified owner gives false even if another window has focus. In the
        // remaining case, the strip parks exactly when another window has focus.
        if (bandFocused && !wasParked) return wasParked;
        if (ownerIconified) return false;
        return otherWindowFocused;
    }

    /** Паркирането е незабавно; излизането от паркиране чака showDelay и се проверява отново. */
    private void scheduleReposition() {
        // A hidden strip keeps its parkedNow; show() recomputes it on the next appearance.
        if (!stage.isShowing()) return;
        boolean wantParked = parked(parkedNow, stage.isFocused(),
                anyOtherWindowFocused(), owner.isIconified());
        if (wantParked == parkedNow) return;
        // Cancels any pending unpark so it cannot fire after a newer decision.
        showDelay.stop();
        if (wantParked) {
            parkedNow = true;
            applyPosition();
        } else {
            // Rechecks when the delay ends: if focus reached another window meanwhile, for example
            // during a switch between two windows, the strip stays parked.
            showDelay.setOnFinished(e -> {
                if (!parked(parkedNow, stage.isFocused(),
                        anyOtherWindowFocused(), owner.isIconified())) {
                    parkedNow = false;
                    applyPosition();
                }
            });
            showDelay.playFromStart();
        }
    }

    /**
     * The main window counts too, so the strip parks while any visible application window other
     * than its own has focus.
     */
    private boolean anyOtherWindowFocused() {
       for (Window w : Window.getWindows())
        /* Лентата и скритият ѝ собственик не се броят. */
        if (w != stage && w != hiddenOwner && w.isShowing() && w.isFocused())
             return true;
        return false;
    }

    private void applyPosition() {
       // Parking ignores screen bounds; the unparked position is recomputed from the primary
       // screen each time.
       if (parkedNow) {
        stage.setX(PARKED_X);
            stage.setY(PARKED_Y);
            return; }
            stage.setX(rightAlignedX(Screen.getPrimary().getVisualBounds()
                    .getMaxX(), stage.getWidth()));
                stage.setY(Screen.getPrimary().getVisualBounds().getMinY());}

    /** Горе вдясно, с отстъп 8 от ръба. */
    static double rightAlignedX(double screenMaxX, double stageWidth) {
        // Example: screen max x 1920 and width 400 give 1920 - 400 - 8 = 1512.
        return screenMaxX - stageWidth - 8;
    }
}
