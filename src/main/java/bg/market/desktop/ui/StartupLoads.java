package bg.market.desktop.ui;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.animation.PauseTransition;
import javafx.util.Duration;

/**
 * Spaces the screens' FIRST loads out so they don't all fire at once.
 *
 * <p>While held, loads are queued. Once released, the queued loads run one at a
 * time: the first after {@link #FIRST_AFTER}, each further one {@link #STEP} later.
 */
public final class StartupLoads {

    /** Delay before the first queued load after {@link #release()}. */
    static final Duration FIRST_AFTER = Duration.seconds(2);
    /** Delay between further queued loads. */
    static final Duration STEP = Duration.millis(350);

    /**
     * Touched with no locks, so every method is meant to run on the FX thread, where
     * PauseTransition callbacks also run.
     */
    private static final Deque<Runnable> waiting = new ArrayDeque<>();
    private static boolean holding;
    /**
     * Guards against a second timer chain, so loads never run in parallel chains.
     */
    private static boolean scheduled;

    private StartupLoads() {
    }

    /** Holds new loads until {@link #release()} and drops any still queued. */
    public static void hold() {
        holding = true;
        // Clearing means loads queued before a new hold are dropped rather than run.
        waiting.clear();
    }

    /** Lets the queued loads run, spaced out. */
    public static void release() {
        holding = false;
        if (!waiting.isEmpty() && !scheduled) {
            next(FIRST_AFTER);
        }
    }

    /** Runs {@code load} now when nothing is held or queued, otherwise queues it. */
    public static void later(Runnable load) {
        // Once a queue exists, new loads wait behind it, even after release, so order is kept.
        if (!holding && waiting.isEmpty()) {
            load.run();
            return;
        }
        waiting.add(load);
    }

    private static void next(Duration after) {
        scheduled = true;
        PauseTransition pause = new PauseTransition(after);
        pause.setOnFinished(e -> {
            scheduled = false;
            // A hold during the pause stops the chain; release restarts it with the longer
            // FIRST_AFTER delay.
            if (holding) {
                return;
            }
            Runnable load = waiting.poll();
            if (load != null) {
                try {
                    load.run();
                } catch (RuntimeException e2) {
                    e2.printStackTrace(); // a failing load doesn't stop the queue
                }
            }
            if (!waiting.isEmpty()) {
                next(STEP);
            }
        });
        pause.play();
    }
}
