/*
 * Catches exceptions left uncaught on threads, turns each into stack-trace text and passes it to
 * an Outbox. The public constructor's outbox posts to /agent/issue on a daemon thread; the package
 * constructor takes a caller's outbox and no ApiClient. A pulse NPE recognised by PulseRepair is
 * mended, then reported at most once a minute.
 */
package bg.market.desktop;

import bg.market.desktop.api.ApiClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.Map;
import java.util.function.LongSupplier;

public final class CrashReporter {

    private static final int MAX_STACK_CHARS = 20_000;

    private final ApiClient api;

    private final Outbox outbox;

    final ReportGate pulseReports = new ReportGate(Duration.ofMinutes(1), System::nanoTime);

    public CrashReporter(ApiClient api) {
        this.api = api;
        this.outbox = this::post;
    }

    CrashReporter(Outbox outbox) {
        this.api = null;
        this.outbox = outbox;
    }

    public void install() {
        Thread.setDefaultUncaughtExceptionHandler(this::handle);
    }

    void handle(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        String trace = sw.toString();

        if (PulseRepair.isPulseNpe(ex)) {
            // Mending happens on every pulse NPE, even when the gate below drops the report.
            String mended = PulseRepair.mend();
            if (!pulseReports.take()) {

                return;
            }
            trace = trace + "\n" + mended + PulseRepair.describe();
            System.err.println(mended);
        }

        // String.valueOf turns a null message into the text "null" instead of failing.
        outbox.send("CRASH", String.valueOf(ex.getMessage()), trace);
        ex.printStackTrace();
    }
    interface Outbox {
        void send(String type, String message, String stackTrace);
    }

    static final class ReportGate {

        private final long everyNanos;

        private final LongSupplier clock;

        private long last;

        private boolean any;

        ReportGate(Duration every, LongSupplier clock) {
            this.everyNanos = every.toNanos();
            this.clock = clock;
        }

        /**
         * With a one-minute gate: the first call passes since nothing was taken yet; a call 30 s
         * later gets false, and one 60 s later passes and restarts the window.
         */
        synchronized boolean take() {
            long now = clock.getAsLong();
            if (any && now - last < everyNanos) {
                return false;
            }

            any = true;
            last = now;
            return true;
        }
    }
    private void post(String type, String message, String stackTrace) {
        Thread report = new Thread(
                () -> {
                    try {
                        // Traces over 20,000 chars are cut to the first 20,000; nulls go out as
                        // empty strings since Map.of rejects null values.
                        String trace = (stackTrace != null && stackTrace.length() > MAX_STACK_CHARS)
                                ? stackTrace.substring(0, MAX_STACK_CHARS) : stackTrace;
                        SimulationGuard.exempt(() -> api.agent("POST", "/agent/issue",
                                Map.of("type", type,
                                        "message", (message == null ? "" : message),
                                        "stackTrace", (trace == null ? "" : trace)),
                                10));
                    } catch (RuntimeException ignored) {
                    }
                },
                "crash-report");
        // Daemon so a pending report never keeps the JVM from exiting.
        report.setDaemon(true);
        report.start();
    }
}
