package bg.market.desktop.ui;

import java.time.Duration;
import java.time.Instant;

/**
 * The state of asking to join: which attempt is current and whether it may ask again.
 *
 * <p>Kept apart from the window so the thresholds are testable without a JavaFX toolkit.</p>
 */
final class JoinAsking {

    static final double ASK_SECONDS = 8.0;

    /** How long after its start an attempt may keep asking. */
    static final long WAIT_MINUTES = 30L;

    private boolean asking;
    private Instant since;
    /** Bumped on start and cancel: answers to an older attempt no longer count. */
    private int generation;

    /** Starts one more attempt and reports which one it was. */
    int start(Instant now) {
        asking = true;
        since = now;
        // Pre-increment: the first attempt is 1, so an attempt number of 0 is never current.
        return ++generation;
    }

    /** Whether {@code attempt} is the one running now. */
    boolean current(int attempt) {
        return attempt == generation;
    }

    /**
     * Whether the attempt may ask again: it is the current one, still asking, shown, and
     * started less than {@link #WAIT_MINUTES} ago.
     *
     * @param screenOpen whether the section is still shown when this is asked
     */
    boolean mayAskAgain(int attempt, boolean screenOpen, Instant now) {
        return current(attempt)
                && asking
                && screenOpen
                && Duration.between(since, now).toMinutes() < WAIT_MINUTES;
    }

    /** The attempt is over by its own hand; nothing to bump. */
    void finish() {
        // The generation is left alone, so current(attempt) stays true; mayAskAgain is false only
        // because asking is now false.
        asking = false;
    }

    /**
     * Cancellation ends the attempt and invalidates its question. Returns {@code true} when
     * something was running: cancelling an idle flow is a stale gesture.
     */
    boolean cancel() {
        if (!asking) {
            return false;
        }
        asking = false;
        // Bumped so that answers still in flight for the cancelled attempt fail current().
        generation++;
        return true;
    }
}
