package bg.market.desktop.timing;

import java.util.function.LongSupplier;

/**
 * One entry to a sale, timed end to end: queued → started → looked up (which path found it) →
 * line answered → shown → confirmed, with the outcome written once known.
 *
 * <p>Timestamps are monotonic nanos. The ONE exception is {@code wallMillis}: a wall-clock stamp
 * taken at the click, because the row needs a {@code time} column.
 */
public final class ScanTimer extends StepTimer {

    /** Source tag for a tile press. */
    public static final String TILE = "tile";

    /** Source tag for a scan. */
    public static final String SCAN = "scan";

    /** Source tag for a picker result. */
    public static final String PICK = "pick";

    /** Source tag for a weight add. */
    public static final String WEIGHT = "weight";

    /** The vocabulary written to the {@code hit} column. */
    public enum Hit {
        INDEX("index"), BARCODE("barcode"), PLU("plu"), SEARCH("search");

        private final String written;

        Hit(String written) {
            this.written = written;
        }

        /** The value written to the {@code hit} column. */
        public String written() {
            return written;
        }
    }

    /** The vocabulary written to the {@code outcome} column of a scan row. */
    public enum Outcome {
        ADDED("added"), NOT_FOUND("notFound"), AMBIGUOUS("ambiguous"), REFUSED("refused"),
        ERROR("error"), CANCELLED("cancelled");

        private final String written;

        Outcome(String written) {
            this.written = written;
        }

        /** The value written to the {@code outcome} column. */
        public String written() {
            return written;
        }
    }

    /** Which lookup path answered; the first one set wins, null until then. */
    private volatile Hit hit;

    /**
     * Package-private so tests can hand in a fake clock; the kind is always scan.
     */
    ScanTimer(String src, long t0Nanos, long wallMillis, LongSupplier clock) {
        super("scan", src, t0Nanos, wallMillis, clock);
    }

    /** Stamps a fresh press at the instant of the click. */
    public static ScanTimer start(String src) {
        return new ScanTimer(src, System.nanoTime(), System.currentTimeMillis(), System::nanoTime);
    }

    /**
     * Stamps a fresh press at a t0 captured EARLIER. The wall-clock stamp is back-dated by the span
     * from {@code t0} to now, so it approximates the original instant rather than stamping it exactly.
     */
    public static ScanTimer startedAt(String src, long t0Nanos) {
        long now = System.nanoTime();
        // Example: t0 taken 2.4 s ago gives now - t0 of 2,400,000,000 ns, so 2400 ms come off the
        // wall time. The max keeps a t0 from the future from pushing the stamp forward.
        long wall = System.currentTimeMillis() - Math.max(0L, (now - t0Nanos) / 1_000_000L);
        return new ScanTimer(src, t0Nanos, wall, System::nanoTime);
    }

    /** The job is queued (queuedMs). */
    public ScanTimer queued() {
        mark(Mark.QUEUED);
        return this;
    }

    /** The good was resolved (lookedUpMs). First answer wins for the hit; the mark is stamped once. */
    public ScanTimer lookedUp(Hit where) {
        // The unlocked check skips the lock once a hit is set; the second check inside the lock
        // keeps two racing callers from both writing, so the first caller wins.
        if (where != null && hit == null) {
            synchronized (this) {
                if (hit == null) {
                    hit = where;
                }
            }
        }
        // The mark is stamped even when where is null, so a failed lookup still records when it
        // ended.
        mark(Mark.LOOKED_UP);
        return this;
    }

    /** A worker picked this job up (startedMs). */
    public ScanTimer started() {
        mark(Mark.STARTED);
        return this;
    }

    /** The line was answered (answeredMs). */
    public ScanTimer lineAnswered() {
        mark(Mark.ANSWERED);
        return this;
    }

    /** The entry is shown (shownMs). */
    public ScanTimer shown() {
        mark(Mark.SHOWN);
        return this;
    }

    /** The line is confirmed (confirmedMs). */
    public ScanTimer confirmed() {
        mark(Mark.CONFIRMED);
        return this;
    }

    /** Records the written {@link Outcome} of this press; null clears it to blank. */
    public ScanTimer outcome(Outcome outcome) {
        outcomeOf(outcome == null ? null : outcome.written());
        return this;
    }

    /** The lookup path that resolved the good, or null when it never found one. */
    public Hit hitKind() {
        return hit;
    }

    @Override
    String hit() {
        // Read the volatile once so the null check and written() see the same value.
        Hit where = hit;
        return where == null ? "" : where.written();
    }
}
