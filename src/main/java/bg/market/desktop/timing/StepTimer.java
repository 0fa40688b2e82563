package bg.market.desktop.timing;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.LongSupplier;

/**
 * One stopwatch over a sale step that is answered later (or elsewhere): stamped when the click or
 * keystroke lands, marked as each handoff happens, and rendered to one CSV row.
 *
 * <p>Timestamps are monotonic nanos from the supplied clock. The ONE exception is
 * {@code wallMillis}: the row's wall-clock {@code time} cannot be derived from monotonic nanos and
 * is stamped from {@code currentTimeMillis()} once at the click.
 *
 * <p>All marking goes through {@link #mark} (compareAndSet, wrapped so a broken clock leaves a
 * blank cell) and {@link #claimRecord()} lets a timer be recorded at most once.
 *
 * <p>Free-text fields go through {@link #clean}, which replaces every character outside the
 * allowed set with {@code _}, so a caller cannot smuggle commas or line breaks into a row.
 */
public abstract class StepTimer {

    /**
     * Long.MIN_VALUE marks an unset slot; a real clock reading of exactly that value would read as
     * never stamped.
     */
    private static final long UNSET = Long.MIN_VALUE;

    /** Where the marks are kept, in column order: queued → lookedUp → started → sent → answered → shown → screen → confirmed → printed. */
    public enum Mark {
        QUEUED("queuedMs"), LOOKED_UP("lookedUpMs"), STARTED("startedMs"), SENT("sentMs"),
        ANSWERED("answeredMs"), SHOWN("shownMs"), SCREEN("screenMs"), CONFIRMED("confirmedMs"), PRINTED("printedMs");

        private final String column;

        Mark(String column) {
            this.column = column;
        }

        /** The CSV column this mark becomes. */
        public String column() {
            return column;
        }
    }

    /**
     * Cached once because values() makes a new array each call, and header and columns both walk
     * it.
     */
    private static final Mark[] MARKS = Mark.values();

    /** The CSV header: time, kind, source, hit, outcome, then the marks in order, then totalMs. */
    static final String HEADER = header();

    private static String header() {
        StringBuilder out = new StringBuilder("time,kind,source,hit,outcome");
        for (Mark mark : MARKS) {
            out.append(',').append(mark.column());
        }
        return out.append(",totalMs").toString();
    }

    private final String kind;
    private final String source;
    private final long t0;
    private final long wallMillis;
    private final LongSupplier nanos;
    private final AtomicLongArray marks;
    private final AtomicBoolean recorded = new AtomicBoolean();

    /** The cleaned outcome set by the subclass via {@link #outcomeOf}; null until set. */
    private volatile String outcome;

    /** Stamped once by {@link #finish()}. */
    private volatile long end = UNSET;

    StepTimer(String kind, String source, long t0Nanos, long wallMillis, LongSupplier nanos) {
        this.kind = kind;
        this.source = clean(source);
        this.t0 = t0Nanos;
        this.wallMillis = wallMillis;
        this.nanos = nanos;
        // The slot index is Mark.ordinal(), so reordering the enum reorders both the header and
        // every row together.
        this.marks = new AtomicLongArray(MARKS.length);
        for (int i = 0; i < MARKS.length; i++) {
            marks.set(i, UNSET);
        }
    }

    /** Stamps mark {@code at} exactly once, however many callbacks replay or arrive concurrently. Must not throw. */
    final void mark(Mark at) {
        try {
            // compareAndSet from UNSET makes the first stamp stick; the clock is read even when
            // the slot is taken, and that reading is thrown away.
            marks.compareAndSet(at.ordinal(), UNSET, nanos.getAsLong());
        } catch (RuntimeException e) {
            // Timing is best-effort; never let a broken clock disturb the sale.
        }
    }

    /** The clock, for subclasses that build a related timer. */
    final LongSupplier clock() {
        return nanos;
    }

    /** Sets the outcome column, cleaned. */
    final void outcomeOf(String pick) {
        this.outcome = clean(pick);
    }

    /** The family of the row: {@code scan} or {@code complete}. */
    public final String kind() {
        return kind;
    }

    /** Where the press came from, cleaned. */
    public final String source() {
        return source;
    }

    /** The written outcome, or null until one is set. */
    public final String outcome() {
        return outcome;
    }

    /** The click/keystroke instant, monotonic nanos: the zero of every column. */
    public final long t0Nanos() {
        return t0;
    }

    /** The click/keystroke instant, wall-clock millis: the row's {@code time}. */
    public final long wallMillis() {
        return wallMillis;
    }

    /** True once mark {@code at} has been stamped. */
    public final boolean marked(Mark at) {
        return marks.get(at.ordinal()) != UNSET;
    }

    /** Duration from the click to mark {@code at}, in ms; -1 when that stage never ran. */
    public final double msTo(Mark at) {
        long mark = marks.get(at.ordinal());
        // Example: a mark 12,345,678 ns after t0 gives 12.345678 ms, written as 12.3.
        return mark == UNSET ? -1 : (mark - t0) / 1_000_000.0;
    }

    /** Duration between two marks, in ms, or -1 when either is missing. */
    public final double msBetween(Mark from, Mark to) {
        long a = marks.get(from.ordinal());
        long b = marks.get(to.ordinal());
        // The result can be negative when the to mark was stamped before the from mark.
        return (a == UNSET || b == UNSET) ? -1 : (b - a) / 1_000_000.0;
    }

    /**
     * Fixes the end instant once; later calls keep the first. A clock that throws ends the timer at
     * its t0.
     */
    public final void finish() {
        // The clock is read outside the lock, so a racing caller may read a later time but only
        // the first to reach the lock stores it.
        if (end == UNSET) {
            long now;
            try {
                now = nanos.getAsLong();
            } catch (RuntimeException e) {
                // A throwing clock ends the timer at t0, so totalMs is written as 0.0 rather than
                // left blank.
                now = t0;
            }
            synchronized (this) {
                if (end == UNSET) {
                    end = now;
                }
            }
        }
    }

    /** Duration from the click to {@link #finish()}, in ms, or -1 before it ran. */
    public final double totalMs() {
        long at = end;
        return at == UNSET ? -1 : (at - t0) / 1_000_000.0;
    }

    /** Claims the row: true for exactly ONE caller, ever -- keeps a timer from being written twice. */
    final boolean claimRecord() {
        return recorded.compareAndSet(false, true);
    }

    /** Which lookup path answered, written to the {@code hit} column; empty when there is none. */
    String hit() {
        return "";
    }

    /** The press rendered as one CSV row matching {@link #HEADER} without the leading time column (the file writer adds it). Finishes the timer first. */
    public final String columns() {
        // Calling this finishes the timer, so later marks still land in their slots but totalMs
        // stays at this moment.
        finish();
        StringBuilder out = new StringBuilder(96);
        out.append(kind).append(',').append(source).append(',').append(nullToEmpty(hit())).append(',')
                .append(nullToEmpty(outcome));
        for (Mark mark : MARKS) {
            out.append(',');
            // An unstamped mark leaves an empty cell, not -1, so blank means the stage never ran.
            if (marked(mark)) {
                out.append(ms(msTo(mark)));
            }
        }
        return out.append(',').append(ms(totalMs())).toString();
    }

    /** One decimal, formatted with {@code Locale.ROOT} so the CSV always gets a period, never {@code 12,3}. */
    static String ms(double span) {
        // Locale.ROOT keeps the decimal a period; a locale comma would split the cell in two.
        return String.format(java.util.Locale.ROOT, "%.1f", span);
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /** A CSV-safe token of at most 32 characters: letters, digits, {@code -}, {@code _} and {@code .} stay, every other character becomes {@code _}. */
    static String clean(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(Math.min(text.length(), 32));
        // Stops at 32 kept characters; the rest of the text is dropped, not replaced.
        for (int i = 0; i < text.length() && out.length() < 32; i++) {
            char c = text.charAt(i);
            // isLetterOrDigit accepts non-ASCII letters too, so they pass through unchanged.
            out.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' ? c : '_');
        }
        return out.toString();
    }
}
