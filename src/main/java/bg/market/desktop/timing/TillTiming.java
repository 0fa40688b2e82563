package bg.market.desktop.timing;

import bg.market.desktop.TillHome;

import java.io.IOException;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;

/**
 * Latency diagnostics for the till, written as CSV files through {@link TimingFiles}.
 *
 * <p>The whole class is an on/off switch. {@link #install} builds the {@link TimingFiles} on the
 * caller's thread and only then publishes it in one volatile write; {@link #uninstall} retires it
 * in one null write. Every recorder snapshots that one reference and does nothing when it is null.
 * Recording is best-effort: a diagnostics fault never reaches the caller.
 *
 * <p>Two families:
 * <ul>
 *   <li><b>till-api</b> -- gateway round trips:
 *       {@code time,method,template,status,totalMs,parseMs,attempts,gwMs,onFx}. An {@link ApiCall}
 *       writes a row for every failure and for a success at or above {@code slowMs}.</li>
 *   <li><b>till-scan</b> -- one row per recorded {@link ScanTimer} or {@link CompletionTimer}.</li>
 * </ul>
 */
public final class TillTiming {

    private TillTiming() {
    }

    /** Default threshold for a successful api call to be written. */
    public static final long DEFAULT_SLOW_MS = 150L;

    /** Days of files retained. */
    public static final int KEEP_DAYS = 14;

    /** Disk bound for the timing files. */
    public static final long MAX_BYTES = 50L * 1024 * 1024;

    /** Bounded queue between the hot paths and the writer. */
    static final int QUEUE_SIZE = 2048;

    /** The api family. */
    static final String API_PREFIX = "till-api";

    /** The scan/complete family. */
    static final String SCAN_PREFIX = "till-scan";

    /** {@code time,method,template,status,totalMs,parseMs,attempts,gwMs,onFx} -- shared by every api writer. */
    static final String API_HEADER =
            "time,method,template,status,totalMs,parseMs,attempts,gwMs,onFx";

    /** The header of the scan/complete family. */
    static final String SCAN_HEADER = StepTimer.HEADER;

    /**
     * The key of the threshold setting. A parseable, non-negative system property wins over the
     * preference (see {@link #slowMsFrom}).
     */
    public static final String SLOW_MS_SETTING = "timing.slowMs";
    public static final String SLOW_MS_PREFERENCE = "timing.slowMs";

    private static final String FX_THREAD = "JavaFX Application Thread";

    /** The published on/off switch; non-null means {@link #install} has run and {@link #uninstall} has not. */
    private static volatile TimingFiles files;

    /** Threshold for successful api calls, re-read per call. */
    private static volatile long slowMs = DEFAULT_SLOW_MS;

    /** Default bounded wait for {@link #flushAtExit(long)}. */
    public static final long EXIT_FLUSH_MS = 500;

    /** The default directory for the timing files. */
    public static Path defaultDir() {
        return TillHome.file("timing");
    }

    /** The tmpdir fallback {@link #install} hands the channel. */
    static Path fallbackDir() {
        return Path.of(System.getProperty("java.io.tmpdir"), "market-pos-timing");
    }

    /**
     * Resolves the threshold: a parseable, non-negative system property wins over the preference,
     * then the preference, then {@link #DEFAULT_SLOW_MS}.
     */
    public static long slowMsFrom(String property, String preference) {
        // Order matters: the property comes first. A negative or unparseable value falls through
        // to the next source rather than to the default.
        for (String value : new String[]{property, preference}) {
            if (value != null) {
                try {
                    long parsed = Long.parseLong(value.trim());
                    if (parsed >= 0) {
                        return parsed;
                    }
                } catch (NumberFormatException ignore) {
                    // fall through to the next source
                }
            }
        }
        return DEFAULT_SLOW_MS;
    }

    /**
     * Builds and publishes the channel over {@code dir} (or its tmpdir fallback). Re-installable: a
     * previous channel is closed after the new one is published.
     */
    public static void install(Path dir, long slowMsThreshold) {
        install(dir, slowMsThreshold, Clock.systemDefaultZone());
    }

    /** {@link #install(Path, long)} with a given date clock. */
    public static synchronized void install(Path dir, long slowMsThreshold, Clock dates) {
        try {
            TimingFiles previous = files;
            // The threshold is written before the new channel goes out, so a recorder that sees
            // the new files also sees the new threshold.
            slowMs = Math.max(0, slowMsThreshold);
            // If the constructor throws, the old channel stays published and is not closed, but
            // the new threshold is already in place.
            files = new TimingFiles(dir, fallbackDir(), KEEP_DAYS, MAX_BYTES, QUEUE_SIZE, dates);
            // The old channel is closed only after the new one is published, so recorders always
            // find an open channel or null.
            if (previous != null) closeQuietly(previous);
        } catch (RuntimeException ignore) {
            // Diagnostics must never fail the caller.
        }
    }

    /** Retires the channel (closing it) and restores the inert defaults. */
    public static synchronized void uninstall() {
        TimingFiles previous = files;
        // Null goes out before the close, so new recorders stop before the old channel shuts; a
        // recorder holding an earlier snapshot may still offer to it.
        files = null;
        slowMs = DEFAULT_SLOW_MS;
        if (previous != null) {
            closeQuietly(previous);
        }
    }

    /** True while a recorder would land a row. */
    public static boolean installed() {
        return files != null;
    }

    /** The current threshold for successful api calls. */
    public static long slowMs() {
        return slowMs;
    }

    /** Where the installed channel writes, or null before {@link #install}. */
    public static Path dir() {
        TimingFiles active = files;
        return active == null ? null : active.dir();
    }

    /** Rows the channel dropped; 0 before {@link #install}. */
    public static long dropped() {
        TimingFiles active = files;
        return active == null ? 0 : active.dropped();
    }

    /**
     * Best-effort final drain: runs the drain on a daemon thread and waits at most
     * {@code maxWaitMs} (at least 1 ms) for it. Rows the wait misses are lost.
     */
    public static void flushAtExit(long maxWaitMs) {
        TimingFiles active = files;
        if (active == null) return;
        try {
            // The same cap bounds both the drain and the join, so the caller waits about maxWaitMs
            // in all.
            long cap = Math.max(1, maxWaitMs);
            Thread flusher = new Thread(() -> {
                try {
                    active.drain(cap);
                } catch (RuntimeException | Error ignore) {
                    // Best effort.
                }
            }, "till-timing-flush");
            // A daemon thread cannot keep the VM alive if the drain hangs past the join.
            flusher.setDaemon(true);
            flusher.start();
            flusher.join(cap);
        } catch (InterruptedException restore) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (RuntimeException | Error ignore) {
            // Never let diagnostics unwind into VM exit.
        }
    }

    /** Waits until every queued row is written. No-op before {@link #install}. */
    public static void flush() {
        TimingFiles active = files;
        if (active != null) {
            try {
                active.drain();
            } catch (RuntimeException ignore) {
                // Best effort.
            }
        }
    }

    /** Records one {@link ScanTimer} row, at most once per timer. */
    public static void scan(ScanTimer timer) {
        record(timer);
    }

    /** Records one {@link CompletionTimer} row, at most once per timer. Same shape as {@link #scan}. */
    public static void completion(CompletionTimer timer) {
        record(timer);
    }

    /**
     * Writes one api row: {@code parseMs} and {@code gwMs} below 0 are written blank, and the row's
     * wall time is back-dated by {@code totalMs}.
     */
    public static void api(String method, String path, String status, double totalMs, double parseMs,
                           int attempts, double gwMs, boolean onFx) {
        TimingFiles active = files;
        if (active == null) return;
        try {
            // The path is turned into a template before writing; method and status are cleaned so
            // they cannot add columns.
            String row = StepTimer.clean(method) + "," + PathTemplate.of(path) + "," + StepTimer.clean(status)
                    + "," + StepTimer.ms(totalMs) + "," + (parseMs < 0 ? "" : StepTimer.ms(parseMs))
                    + "," + attempts + "," + (gwMs < 0 ? "" : StepTimer.ms(gwMs)) + "," + onFx;
            active.offer(API_PREFIX, API_HEADER,
                    System.currentTimeMillis() - Math.round(Math.max(0, totalMs)), row);
        } catch (RuntimeException | Error ignore) {
            // A sale in flight must never hear a diagnostics fault.
        }
    }

    /** Starts one call clock, or returns the inert {@link ApiCall#NONE} when not installed. */
    public static ApiCall apiCall(String method, String path) {
        // A plain volatile read; the channel may still be retired before done writes, and then api
        // drops the row.
        if (files == null) return ApiCall.NONE;
        try {
            return new ApiCall(method, path);
        } catch (RuntimeException | Error ignore) {
            return ApiCall.NONE;
        }
    }

    /**
     * One call's instrument in flight: start time, attempt count, status and {@code gwMs}, or the
     * failure label, then {@link #done} writes the row. Only a {@code live} instance records;
     * the shared {@link #NONE} does nothing.
     */
    public static final class ApiCall {

        /**
         * One shared inert instance: live is false, so every method returns at once and it is
         * never written.
         */
        static final ApiCall NONE = new ApiCall();

        /** Whether this instrument measures; {@link #NONE} never does. */
        private final boolean live;

        private final String method;
        private final String path;
        private final long t0;
        private final boolean onFx;
        /**
         * These fields are plain, not volatile, so one call should be driven from a single thread.
         */
        private int attempts;
        private int status;
        private String failure;
        private long parseStart;
        private long parseEnd;
        private double gwMs = -1;
        private boolean done;

        private ApiCall() {
            this.live = false;
            this.method = null;
            this.path = null;
            this.t0 = 0;
            this.onFx = false;
        }

        ApiCall(String method, String path) {
            this.live = true;
            this.method = method;
            this.path = path;
            this.t0 = System.nanoTime();
            // The thread is matched by name, so a row shows whether the call was made from the
            // JavaFX UI thread.
            this.onFx = FX_THREAD.equals(Thread.currentThread().getName());
        }

        /** Counts one attempt. */
        public void attempt() {
            if (live) attempts++;
        }

        /** Takes the status and the {@code Server-Timing} values from the response. */
        public void answered(HttpResponse<?> response) {
            if (!live || response == null) return;
            int code;
            try {
                code = response.statusCode();
            } catch (RuntimeException ignore) {
                return;
            }
            List<String> serverTiming;
            try {
                serverTiming = response.headers().allValues("Server-Timing");
            } catch (RuntimeException ignore) {
                serverTiming = List.of();
            }
            answered(code, serverTiming);
        }

        /** Classifies a thrown failure: interruption first, {@code badjson} for an I/O failure after a status arrived, then connect timeout, timeout, other I/O, else {@code error}. */
        public void failed(Throwable error) {
            if (!live) return;
            String verdict;
            if (error instanceof InterruptedException) {
                verdict = "interrupted";
            } else if (status != 0 && error instanceof IOException) {
                verdict = "badjson";
            } else if (error instanceof HttpConnectTimeoutException) {
                verdict = "noconn";
            } else if (error instanceof HttpTimeoutException) {
                verdict = "timeout";
            } else if (error instanceof IOException) {
                verdict = "noconn";
            } else {
                verdict = "error";
            }
            failed(verdict);
        }

        /** Records the status and the gateway time read from {@code serverTiming}. */
        public void answered(int status, List<String> serverTiming) {
            if (!live) return;
            this.status = status;
            try {
                gwMs = gatewayMs(serverTiming);
            } catch (RuntimeException ignore) {
                gwMs = -1;
            }
        }

        public void parsing() {
            if (live) parseStart = System.nanoTime();
        }

        public void parsed() {
            if (live) parseEnd = System.nanoTime();
        }

        public void failed(String verdict) {
            if (!live) return;
            failure = verdict;
            // A failure may skip parsed(); close an open parse window here.
            if (parseStart != 0 && parseEnd == 0) parseEnd = System.nanoTime();
        }

        /** Records the call at most once: a 2xx success under {@code slowMs} is skipped, anything else is written. */
        public void done() {
            if (!live || done) return;
            done = true;
            try {
                double totalMs = (System.nanoTime() - t0) / 1e6;
                // A status of 0 means no answer ever came, so it counts as an error and is written
                // as error.
                boolean error = failure != null || status < 200 || status >= 300;
                // slowMs is read here at done, so a threshold changed mid-call applies to this
                // call.
                if (!error && totalMs < slowMs) return;
                String statusTok = failure != null ? failure : status == 0 ? "error" : Integer.toString(status);
                // A parse that started but never closed leaves parseEnd at 0 and gives a negative
                // span, which is then written blank.
                double parseMs = parseStart == 0 ? -1 : (parseEnd - parseStart) / 1e6;
                api(method, path, statusTok, totalMs, parseMs, attempts, gwMs, onFx);
            } catch (RuntimeException | Error ignore) {
                // A sale in flight must never hear a diagnostics fault.
            }
        }
    }

    /**
     * The {@code Server-Timing} {@code dur} (ms) of the first {@code gw} metric among {@code values},
     * or -1 when it is absent, carries no {@code dur} parameter, or parses to a negative, non-finite
     * or unparseable value.
     */
    static double gatewayMs(List<String> values) {
        if (values == null) return -1;
        for (String value : values) {
            if (value == null) continue;
            // Splitting on commas breaks apart a quoted parameter that holds a comma.
            for (String metric : value.split(",")) {
                String[] parts = metric.trim().split(";");
                if (parts.length < 2 || !"gw".equals(parts[0].trim())) continue;
                for (int i = 1; i < parts.length; i++) {
                    String param = parts[i].trim();
                    // Only the first dur of the first gw metric counts; any later dur is not
                    // looked at.
                    if (!param.startsWith("dur=")) continue;
                    try {
                        // The quotes are removed so that dur="12.5" parses the same as dur=12.5.
                        double ms = Double.parseDouble(param.substring(4).trim().replace("\"", ""));
                        return ms >= 0 && !Double.isInfinite(ms) && !Double.isNaN(ms) ? ms : -1;
                    } catch (NumberFormatException ignore) {
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    private static void closeQuietly(TimingFiles old) {
        try {
            old.close();
        } catch (RuntimeException ignore) {
            // Best effort; the new channel is already published.
        }
    }

    private static void record(StepTimer timer) {
        TimingFiles active = files;
        if (active == null || timer == null) return;
        try {
            // The claim comes before the offer, so a timer the queue drops is still counted as
            // recorded and is never retried.
            if (timer.claimRecord()) {
                active.offer(SCAN_PREFIX, StepTimer.HEADER, timer.wallMillis(), timer.columns());
            }
        } catch (RuntimeException | Error ignore) {
            // Diagnostics must never unwind a sale in flight.
        }
    }

}
