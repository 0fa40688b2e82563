package bg.market.desktop.ui;

import bg.market.desktop.update.UpdatedNotice;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * The module bar's clock: the time on top, the weekday and the date under it.
 *
 * <p>The time is checked every minute, and also whenever the window gains focus, so a
 * stale time or date gets caught up. Weekdays are shown as "пн вт ср чт пт сб нд".
 */
public final class ModuleBarClock extends VBox {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final Label timeLabel = new Label();
    private final Label dateLabel = new Label();
    private final Supplier<LocalDateTime> now;
    private final Timeline timeline;
    private final ChangeListener<Boolean> focusListener = (obs, was, isFocused) -> {
        if (isFocused) resyncIfNeeded();
    };
    // Follows the scene's window, so the focus listener moves with the node and is dropped
    // from the old window when the node is removed or moved.
    private final ChangeListener<Window> windowListener =
            (obs, oldWindow, newWindow) -> attachWindow(newWindow);
    private final ChangeListener<javafx.scene.Scene> sceneListener =
            (obs, oldScene, newScene) -> {
                // The window listener moves from the old scene to the new one, so a removed node
                // stops following its previous scene's window changes.
                if (oldScene != null) oldScene.windowProperty().removeListener(windowListener);
                attachWindow(newScene == null ? null : newScene.getWindow());
                if (newScene != null) newScene.windowProperty().addListener(windowListener);
            };
    private Window window;
    // Re-paint when the update notice changes.
    private final ChangeListener<String> noticeListener =
            (obs, was, note) -> refresh();

    public ModuleBarClock() {
        this(LocalDateTime::now);
    }

    /** With an injectable clock. */
    ModuleBarClock(Supplier<LocalDateTime> now) {
        this.now = now;
        getStyleClass().add("module-clock");
        timeLabel.getStyleClass().add("module-clock-time");
        dateLabel.getStyleClass().add("module-clock-date");
        setAlignment(Pos.CENTER);
        setMouseTransparent(true);
        setMinWidth(Region.USE_PREF_SIZE);
        getChildren().addAll(timeLabel, dateLabel);
        refresh();

        timeline = new Timeline(new KeyFrame(Duration.minutes(1), e -> resyncIfNeeded()));
        timeline.setCycleCount(Timeline.INDEFINITE);
        // Starting the timeline at the current second lines the one-minute ticks up with minute
        // boundaries. At 10:15:42 the first tick comes 18 seconds later.
        timeline.playFrom(Duration.seconds(now.get().getSecond()));

        // Attach (and re-attach on move) once the Scene/Window actually exist.
        sceneProperty().addListener(sceneListener);
        // The node may already be in a scene with a window at construction; the scene listener
        // only sees later changes.
        attachWindow(getScene() == null ? null : getScene().getWindow());

        UpdatedNotice.noteProperty().addListener(noticeListener);
    }

    private void attachWindow(Window newWindow) {
        // Only one window ever holds the focus listener. Passing null detaches it, which stop
        // relies on.
        if (window != null) window.focusedProperty().removeListener(focusListener);
        window = newWindow;
        if (window != null) window.focusedProperty().addListener(focusListener);
    }

    private void refresh() {
        LocalDateTime dt = now.get();
        timeLabel.setText(formatTime(dt.toLocalTime()));
        // While there is an update notice, it is shown instead of the date.
        String note = UpdatedNotice.current();
        dateLabel.setText(note != null ? note : formatDate(dt.toLocalDate()));
        // The "updated" style class is set only while the notice is shown.
        if (note != null && !dateLabel.getStyleClass().contains("updated")) {
            dateLabel.getStyleClass().add("updated");
        } else if (note == null) {
            dateLabel.getStyleClass().remove("updated");
        }
    }

    /** Catches the display up to wall time when the shown minute is stale. */
    private void resyncIfNeeded() {
        LocalDateTime dt = now.get();
        if (needsRefresh(dt, timeLabel.getText())) {
            refresh();
            // The timeline is restarted from the current second after each repaint, so drift from
            // sleep or a blocked thread does not carry over to later ticks.
            timeline.playFrom(Duration.seconds(dt.getSecond()));
        }
    }

    /** Only the MINUTE is displayed - repaint exactly when the stamp no longer matches. */
    static boolean needsRefresh(LocalDateTime now, String shownTime) {
        // The shown text is compared rather than the time, so the very first refresh and any date
        // or notice state are untouched. Only a changed "HH:mm" triggers a repaint. A date change
        // at midnight always changes the minute too.
        return !formatTime(now.toLocalTime()).equals(shownTime);
    }

    /**
     * Detaches every listener and stops the timer. Without this, the static notice property keeps
     * this node reachable, and the timeline keeps running.
     */
    public void stop() {
        timeline.stop();
        sceneProperty().removeListener(sceneListener);
        attachWindow(null);
        UpdatedNotice.noteProperty().removeListener(noticeListener);
    }

    static String formatTime(LocalTime time) {
        // Zero-padded, e.g. "09:05".
        return String.format("%02d:%02d", time.getHour(), time.getMinute());
    }

    static String formatDate(LocalDate date) {
        return shortDay(date.getDayOfWeek()) + " " + date.format(DATE_FORMAT);
    }

    private static String shortDay(DayOfWeek day) {
        return switch (day) {
            case MONDAY -> "пн";
            case TUESDAY -> "вт";
            case WEDNESDAY -> "ср";
            case THURSDAY -> "чт";
            case FRIDAY -> "пт";
            case SATURDAY -> "сб";
            case SUNDAY -> "нд";
        };
    }
}
