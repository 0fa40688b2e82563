package bg.market.desktop.update;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The till's update hold. Flow:
 * {@link #asking} (a hold is asked for — new bills are refused for {@link #ASKING}),
 * {@link #held} (the agent granted it — new bills are refused for {@link #MAX}),
 * {@link #touch} (per-beat notification while held) and {@link #release}.
 */
public final class TillHold {

    /** Deadline of a granted hold; after it the hold lapses. */
    public static final Duration MAX = Duration.ofSeconds(60);

    /**
     * The outer limit of "asked, not granted" — after that new bills are
     * accepted again.
     */
    static final Duration ASKING = Duration.ofSeconds(5);

    /** Short text for surfaces that show the till is updating. */
    public static final String UPDATING = "Касата се обновява…";

    /** The process's single hold, shared by all till surfaces. */
    private static final TillHold TILL = new TillHold(Clock.systemUTC());

    /** The process's one hold (see {@link #TILL}). */
    public static TillHold till() {
        // Package-private transitions together with this single instance mean the heartbeat in
        // this package is the one that drives the shared hold.
        return TILL;
    }
    private final Clock clock;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private Instant until;
    private boolean confirmed;
    /** When the expected seconds were set — the point from which {@link #expectedSeconds} counts down. */
    private Instant confirmedAt;
    private int expectedSeconds;

    TillHold(Clock clock) {
        this.clock = clock;
    }

    /** Listeners are notified on state changes (asking/held/expected/touch/release). */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** New bills are refused until the current deadline passes or the hold is released. */
    public synchronized boolean refusesNewBill() {
        // A null deadline means no asking and no hold; refusal ends by itself when the deadline
        // passes, without any release.
        return until != null && clock.instant().isBefore(until);
    }

    /** The agent confirmed the hold and it has not run out yet. */
    public synchronized boolean held() {
        return confirmed && refusesNewBill();
    }

    /**
     * The text, with a countdown, appropriate while held;
     * {@code null} otherwise.
     */
    public synchronized String note() {
        if (!held()) {
            return null;
        }
        return text(secondsLeft());
    }

    /**
     * The same text for refusing a new bill; counted from the full
     * {@link #MAX} while no bills are being refused.
     */
    public synchronized String refusal() {
        // When no bill is being refused, the text counts from MAX, e.g. "около 60 s".
        return text(refusesNewBill() ? secondsLeft() : (int) MAX.toSeconds());
    }

    public static String text(int seconds) {
        // Never shows less than 1 s, so the text never says 0 or a negative number.
        return "Касата се обновява – изчакайте около "
                + Math.max(1, seconds) + " s. Не продавайте без касов бон.";
    }

    private int secondsLeft() {
        Instant now = clock.instant();
        // toSeconds truncates: 4.9 s left shows as 4.
        long left = until == null ? 0 : Duration.between(now, until).toSeconds();
        if (confirmed && expectedSeconds > 0 && confirmedAt != null) {
            // An estimate from the agent counts down from the moment it arrived.
            left = expectedSeconds - Duration.between(confirmedAt, now).toSeconds();
        }
        return (int) Math.max(1, left);
    }

    // ---- transitions, driven by the heartbeat ----

    /** A hold is being asked for; new bills are refused for {@link #ASKING}. */
    void asking() {
        synchronized (this) {
            // A new ask replaces any earlier deadline and clears confirmation, so asking again
            // resets to the ASKING window.
            until = clock.instant().plus(ASKING);
            confirmed = false;
        }
        // Listeners are called outside the monitor, so a listener that reads the hold cannot
        // deadlock against a transition.
        tell();
    }

    /**
     * The agent confirmed the hold —
     * {@link #MAX} starts to count only now.
     */
    void held(int expectedSeconds) {
        synchronized (this) {
            Instant now = clock.instant();
            until = now.plus(MAX);
            confirmed = true;
            confirmedAt = now;
            // A negative estimate is stored as 0, meaning unknown, and secondsLeft then falls back
            // to the deadline.
            this.expectedSeconds = Math.max(0, expectedSeconds);
        }
        tell();
    }

    /**
     * A new positive estimate while held — restart the countdown from it.
     */
    void expected(int expectedSeconds) {
        synchronized (this) {
            // Only a change counts: the same estimate arrives on every beat and must not
            // restart the countdown each time.
            if (!confirmed || expectedSeconds <= 0 || expectedSeconds == this.expectedSeconds) {
                return;
            }
            this.expectedSeconds = expectedSeconds;
            this.confirmedAt = clock.instant();
        }
        tell();
    }

    /** Notifies the listeners again while held (refreshes the countdown). */
    void touch() {
        if (held()) {
            tell();
        }
    }

    /**
     * Hold withdrawn or asking abandoned. Listeners are only notified
     * when there was something to release.
     */
    void release() {
        boolean was;
        synchronized (this) {
            // Remembered under the lock so the notification depends on the state from just before
            // this release.
            was = until != null;
            until = null;
            confirmed = false;
            confirmedAt = null;
            expectedSeconds = 0;
        }
        if (was) {
            tell();
        }
    }

    /** The deadline of a granted hold has passed. */
    synchronized boolean lapsed() {
        // Needs confirmed: an unanswered ask that ran out does not count as a lapse.
        return confirmed && until != null && !clock.instant().isBefore(until);
    }

    /** Whether the agent granted the hold; asking alone does not count. */
    synchronized boolean confirmed() {
        return confirmed;
    }

    private void tell() {
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException ignored) {
                // One broken subscriber does not take down the till.
            }
        }
    }
}
