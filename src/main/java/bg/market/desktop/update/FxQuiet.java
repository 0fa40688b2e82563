package bg.market.desktop.update;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Изчаква FX нишката да се успокои.
 */
public final class FxQuiet {

    /** Отговор на FX нишката до толкова милисекунди се брои за тих. */
    static final long QUIET_MILLIS = 40;

    /** Колко тихи отговора подред са нужни. */
    static final int QUIET_PROBES = 5;

    private FxQuiet() {
    }

    /**
     * Пуска <code>then</code> на FX нишката, щом тя отговори тихо QUIET_PROBES пъти подред
     * или щом мине <code>max</code>.
     *
     * @param max колко най-много да се чака
     */
    public static Thread whenQuiet(Duration max, Runnable then) {
        Thread watch = new Thread(() -> {
            long until = System.nanoTime() + max.toNanos();
            int quiet = 0;
            while (quiet < QUIET_PROBES && System.nanoTime() < until) {
                long sent = System.nanoTime();
                CountDownLatch back = new CountDownLatch(1);
                Platform.runLater(back::countDown);
                try {
                    // Each wait is bounded by what is left of max, at least 1 ns so await never
                    // gets zero or a negative time.
                    if (back.await(Math.max(1, until - System.nanoTime()), TimeUnit.NANOSECONDS)) {
                        long took = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - sent);
                        // A slow reply resets the count: five quiet replies in a row are needed,
                        // 100 ms apart, so at least about half a second.
                        quiet = took <= QUIET_MILLIS ? quiet + 1 : 0;
                        Thread.sleep(100);
                        continue;
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                // Reached on timeout or interrupt; then still runs.
                break;
            }
            // then always runs on the FX thread, whether quiet was reached or max passed.
            Platform.runLater(then);
        }, "fx-quiet");
        // Daemon, so the wait does not keep the JVM alive when the program exits.
        watch.setDaemon(true);
        watch.start();
        return watch;
    }
}
