package bg.market.desktop.ui;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * The strip shown in the Cashier's window while help is allowed: until when, in which mode, and
 * what the agent is doing, with a button that stops the help.
 */
public final class HelpStrip extends HBox {

    /** How often the strip re-reads the help state. */
    static final int POLL_SECONDS = 15;

    /** How long a finished plan lingers in the cashier's eyes before the words go back. */
    static final int DONE_SECONDS = 8;

    /**
     * Times are always shown in Sofia time, whatever zone the till's JVM uses.
     */
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.of("Europe/Sofia"));

    /** What the agent is doing right now, shared by every strip. */
    private static volatile String doing;
    private static volatile Instant doingUntil;

    /** Every strip on screen; they repaint together. */
    private static final List<HelpStrip> SHOWN = new CopyOnWriteArrayList<>();

    /**
     * A single daemon thread, so pending clears never keep the app alive when it exits.
     */
    private static final ScheduledExecutorService CLEAR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "help-strip-clear");
        thread.setDaemon(true);
        return thread;
    });

    private final Label words = new Label();
    private String allowedWords = "";
    private final Button stop = new Button("Спри");

    /** Re-reads the help state every POLL_SECONDS while the strip is in a window. */
    private final Timeline poll = new Timeline(
            new KeyFrame(Duration.seconds(POLL_SECONDS), e -> refresh()));

    /** Registered with HelpAccess only while the strip is in a window. */
    private final Runnable changed = () -> Platform.runLater(this::refresh);

    public HelpStrip() {
        super(12);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(6, 16, 6, 16));
        setStyle("-fx-background-color: #B45309;");
        words.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;");
        stop.getStyleClass().add("danger");
        stop.setOnAction(e -> {
            try {
                HelpAccess.stop();
            } catch (Exception ex) {
                words.setText("Помощта не спря: " + ex.getMessage());
            }
        });
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        getChildren().addAll(words, spacer, stop);
        show(null);

        // The poll and the listeners live only while the strip is in a window.
        poll.setCycleCount(Animation.INDEFINITE);
        // Attaching to a window starts the poll and the listeners, and detaching stops them, so a
        // strip left out of any window is never updated and is not held in SHOWN.
        window.addListener((obs, was, now) -> { if (now == null) stopLiving(); else startLiving(); });
    }

    /** The window the strip is in, or null. */
    private final ObservableValue<Window> window =
            sceneProperty().flatMap(Scene::windowProperty);

    private boolean living;

    private void startLiving() {
        // This guard makes repeated window changes safe, so the listener is never added twice.
        if (living) return;
        living = true;
        HelpAccess.addListener(changed);
        SHOWN.add(this);
        poll.play();
        refresh();
    }

    private void stopLiving() {
        if (!living) return;
        living = false;
        poll.stop();
        HelpAccess.removeListener(changed);
        SHOWN.remove(this);
    }

    /**
     * The agent says what it is doing. {@code done} marks a finished plan: the words stay for a
     * few seconds and then give way.
     */
    public static void say(String text, boolean done) {
        say(text, done, Instant.now());
    }

    static void say(String text, boolean done, Instant at) {
        doing = text;
        // Only a finished plan gets an expiry, for example at 10:00:00 plus 8 s, which ends at
        // 10:00:08. Plain progress text stays until it is replaced.
        doingUntil = text == null || !done ? null : at.plusSeconds(DONE_SECONDS);
        SHOWN.forEach(strip -> Platform.runLater(strip::showDoing));
        if (text != null && done) {
            // The repaint runs 300 ms past the expiry, so doing() is certain to see the time as up
            // and the words clear.
            CLEAR.schedule(() -> SHOWN.forEach(strip -> Platform.runLater(strip::showDoing)),
                    DONE_SECONDS * 1000L + 300, TimeUnit.MILLISECONDS);
        }
    }

    /** What to show, just what is true: a finished plan whose time is up shows nothing. */
    static String doing(Instant at) {
        String text = doing;
        Instant until = doingUntil;
        // The text is hidden exactly when now is at or after until, so at 10:00:08 it is already
        // gone.
        return text == null || until != null && !at.isBefore(until) ? null : text;
    }

    /** The words: what is allowed, and what is being done in it. */
    static String line(String allowed, String action) {
        return action == null ? allowed : allowed + "   ·   " + action;
    }

    /** Whether the poll is running. */
    boolean living() {
        return poll.getStatus() == Animation.Status.RUNNING;
    }

    /** Strips currently shown. */
    static int bands() {
        return SHOWN.size();
    }

    private void showDoing() {
        // Hidden strips skip the repaint; show() rebuilds the words when the strip becomes visible
        // again.
        if (isVisible()) words.setText(line(allowedWords, doing(Instant.now())));
    }

    /** Reads the help state on a worker thread and shows it on FX. */
    public void refresh() {
        if (!HelpAccess.ready()) {
            show(null);
            return;
        }
        // HelpAccess.state() may block, so it runs off the FX thread; the result comes back
        // through runLater.
        Thread ask = new Thread(() -> {
            JsonNode state;
            try {
                state = HelpAccess.state();
            } catch (Exception e) {
                // Unreadable state hides the strip.
                state = null;
            }
            JsonNode said = state;
            Platform.runLater(() -> show(said));
        }, "help-strip");
        ask.setDaemon(true);
        ask.start();
    }

    /**
     * @param state the state document, or null when it cannot be read (the strip hides)
     */
    void show(JsonNode state) {
        boolean allowed = state != null && state.path("allowed").asBoolean(false);
        // Setting managed along with visible lets a hidden strip take no room in the layout.
        setVisible(allowed);
        setManaged(allowed);
        if (allowed) {
            allowedWords = text(state);
            words.setText(line(allowedWords, doing(Instant.now())));
        }
    }

    static String text(JsonNode state) {
        String until;
        try {
            // A missing or malformed until shows as "?" instead of failing the whole strip.
            until = HOUR.format(Instant.parse(state.path("until").asText("")));
        } catch (RuntimeException e) {
            until = "?";
        }
        // Any mode other than "control", including a missing one, is shown as view only.
        String mode = "control".equals(state.path("mode").asText())
                ? "гледане и управление" : "само гледане";
        return "Помощта е позволена до " + until + " · " + mode
                + (state.path("session").asBoolean(false) ? " · сесията е отворена" : "");
    }
}
