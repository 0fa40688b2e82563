package bg.market.desktop.timing;

import java.util.function.LongSupplier;

/**
 * One manual-complete press, timed end to end: the request is out (sentMs), the gateway answered
 * (answeredMs), the receipt is on screen (screenMs) and the print left for the printer (printedMs).
 *
 * <p>The press is tagged with where it ran: {@code background} or {@code blocking}.
 */
public final class CompletionTimer extends StepTimer {

    /** {@code src} of a press handled in the background. */
    public static final String BACKGROUND = "background";

    /** {@code src} of a blocking press. */
    public static final String BLOCKING = "blocking";

    /** The vocabulary written to the {@code outcome} column of a complete row. */
    public enum Outcome {
        COMPLETED("completed"), REFUSED("refused"), UNKNOWN("unknown"), DROPPED("dropped"),

        /** Nothing was printed for this press. */
        NOT_PRINTED("notPrinted");

        private final String written;

        Outcome(String written) {
            this.written = written;
        }

        /** The value written to the {@code outcome} column. */
        public String written() {
            return written;
        }
    }

    /**
     * Package-private so tests can hand in a fake clock; the kind is always complete.
     */
    CompletionTimer(String src, long t0Nanos, long wallMillis, LongSupplier clock) {
        super("complete", src, t0Nanos, wallMillis, clock);
    }

    /** Stamps a fresh complete press at the instant of the click. */
    public static CompletionTimer press(String src) {
        // The wall stamp is read separately from the nanos, so the two describe the same click
        // only to within the gap between the calls.
        return new CompletionTimer(src, System.nanoTime(), System.currentTimeMillis(), System::nanoTime);
    }

    /**
     * A new timer attributed to {@code src} but sharing THIS press's t0, wall clock and clock. Its
     * marks start unset.
     */
    public CompletionTimer withSource(String src) {
        // The copy starts with no marks, no outcome and an unclaimed record flag, so it can be
        // recorded as a row of its own even after this one was written.
        return new CompletionTimer(src, t0Nanos(), wallMillis(), clock());
    }

    /** The request is out. */
    public CompletionTimer sent() {
        mark(Mark.SENT);
        return this;
    }

    /** The gateway answered. */
    public CompletionTimer answered() {
        mark(Mark.ANSWERED);
        return this;
    }

    /** The receipt is on screen. */
    public CompletionTimer screenReady() {
        mark(Mark.SCREEN);
        return this;
    }

    /** The print left for the printer. */
    public CompletionTimer printed() {
        mark(Mark.PRINTED);
        return this;
    }

    /** Records the written {@link Outcome} of this press; null clears it to blank. */
    public CompletionTimer outcome(Outcome outcome) {
        // The outcome goes through clean, so any written value longer than 32 characters would be
        // cut.
        outcomeOf(outcome == null ? null : outcome.written());
        return this;
    }
}
