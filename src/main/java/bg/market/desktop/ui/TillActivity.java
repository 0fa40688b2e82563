package bg.market.desktop.ui;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Tracks operator input on the till: deliberate acts (keys, clicks, field hand-offs) and
 * incidental mouse motion. Both count towards {@link #takeIdle(long) idle detection}; only
 * deliberate acts reset {@link #idleFor()} and notify the {@link #onActivity watchers}.
 */
final class TillActivity {

    /** The input events that count as activity. */
    static final List<EventType<? extends Event>> KINDS =
            List.of(KeyEvent.KEY_PRESSED, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED);

    private final Supplier<Instant> clock;
    private Instant last;
    /**
     * idleFor measures from done, and takeIdle measures from last, which mouse movement also moves
     * forward.
     */
    private Instant done;        // last deliberate action (key, click, hand-off) — NOT raw mouse movement
    private boolean idled;
    private Duration skipped = Duration.ZERO;   // longest gap before an input a field consumed itself
    private final List<Runnable> watchers = new ArrayList<>();

    TillActivity(Supplier<Instant> clock) {
        this.clock = clock;
        // a fresh page is not an already-idle one
        this.last = clock.get();
        this.done = this.last;
    }

    /** An input that counts as deliberate: a keystroke or a click. Resets the idle baseline. */
    void seen(long idleSeconds) {
        Instant now = clock.get();
        // Judge the stretch since the previous input before moving the baseline.
        idled |= idle(last, now, idleSeconds);
        last = now;
        done = now;
        told();
    }

    /**
     * Incidental mouse motion. Counts for {@link #takeIdle} but does NOT reset {@link #idleFor()}
     * and does not notify watchers.
     */
    void moved(long idleSeconds) {
        Instant now = clock.get();
        idled |= idle(last, now, idleSeconds);
        last = now;
    }

    /** Time since the operator last deliberately acted (click/key/hand-off). */
    Duration idleFor() {
        return Duration.between(done, clock.get());
    }

    /** Run {@code watcher} on every deliberate act; the returned runnable unregisters it. */
    Runnable onActivity(Runnable watcher) {
        watchers.add(watcher);
        return () -> watchers.remove(watcher);
    }

    private void told() {
        // Watchers are run from a copy, so a watcher may unregister itself while it runs.
        List.copyOf(watchers).forEach(Runnable::run);
    }

    /** A field consumed the input itself. Also a deliberate act. */
    void touched() {
        Instant now = clock.get();
        Duration gap = Duration.between(last, now);
        if (gap.compareTo(skipped) > 0) {
            skipped = gap;
        }
        last = now;
        done = last;
        told();
    }

    void clear() {
        last = clock.get();
        done = last;
        idled = false;
        skipped = Duration.ZERO;
        told();
    }

    /** True once if any input came after a stretch of {@code idleSeconds} or more. */
    boolean takeIdle(long idleSeconds) {
        // The flag is cleared on every call, so one idle stretch is reported only once.
        boolean wasIdle = idled || skipped.getSeconds() >= idleSeconds || idle(last, clock.get(), idleSeconds);
        idled = false;
        skipped = Duration.ZERO;
        return wasIdle;
    }

    static boolean idle(Instant from, Instant to, long idleSeconds) {
        // getSeconds rounds down, so 29.9 seconds does not meet a 30-second limit.
        return Duration.between(from, to).getSeconds() >= idleSeconds;
    }

    /**
     * Feed input from every window opened from the till to the two consumers: {@code seen} for
     * deliberate acts and {@code moved} for mouse motion. Only windows added while
     * {@code shown} holds are watched. The returned runnable stops all watching.
     */
    static Runnable watch(Supplier<Window> till, BooleanSupplier shown, Runnable seen, Runnable moved) {
        Map<Window, EventHandler<Event>> watched = new IdentityHashMap<>();
        ListChangeListener<Window> windows = change -> {
            while (change.next()) {
                // Removed windows are handled before added ones, so a window that is closed and
                // reopened in one change ends up watched again.
                for (Window gone : change.getRemoved()) {
                    unwatch(gone, watched.remove(gone));
                }
                for (Window added : change.getAddedSubList()) {
                    // The containsKey check prevents a second set of filters on a window that is
                    // already watched.
                    if (shown.getAsBoolean() && opensFrom(added, till.get()) && !watched.containsKey(added)) {
                        EventHandler<Event> filter = e ->
                                (e.getEventType() == MouseEvent.MOUSE_MOVED ? moved : seen).run();
                        KINDS.forEach(kind -> added.addEventFilter(kind, filter));
                        watched.put(added, filter);
                    }
                }
            }
        };
        Window.getWindows().addListener(windows);
        return () -> {
            // Remove the window-list listener and every filter this call installed.
            Window.getWindows().removeListener(windows);
            // The stop action removes the filters from every window still open, not only from the
            // windows added after it.
            watched.forEach(TillActivity::unwatch);
            watched.clear();
        };
    }

    /**
     * Is {@code window} owned, directly or through a chain of owners, by the till? Stages and
     * popup windows are both followed; the till itself does not count.
     */
    static boolean opensFrom(Window window, Window till) {
        // A null till means no window belongs to it, and the till's own window never counts.
        if (till == null || window == till) {
            return false;
        }
        for (Window at = ownerOf(window); at != null; at = ownerOf(at)) {
            if (at == till) {
                return true;
            }
        }
        return false;
    }

    private static Window ownerOf(Window window) {
        if (window instanceof Stage stage) {
            return stage.getOwner();
        }
        return window instanceof PopupWindow popup ? popup.getOwnerWindow() : null;
    }

    private static void unwatch(Window window, EventHandler<Event> filter) {
        if (filter != null) {
            KINDS.forEach(kind -> window.removeEventFilter(kind, filter));
        }
    }
}
