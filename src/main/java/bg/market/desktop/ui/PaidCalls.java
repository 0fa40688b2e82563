package bg.market.desktop.ui;

import bg.market.desktop.dto.AiDtos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Keeps track of the paid calls still awaited per document and kind. A call counts as arrived once the
 * token count grows past the one recorded when it started, and as over once its deadline has passed.
 */
final class PaidCalls {

    /** How long a re-read is waited for, in seconds. */
    static final int REREAD_WAIT_SECONDS = 180;

    /** How long a re-read may still be running, in seconds. */
    static final int REREAD_RUNNING_SECONDS = 400;

    /** What is awaited, so calls of different kinds are tracked apart. */
    enum Kind { VISUAL_CHECK, REREAD }

    /** How a poll of one awaited call came out. */
    enum State { NONE, RUNNING, ARRIVED, OVER }

    /**
     * A null token count before the call is treated as zero when deciding arrival.
     */
    private record Running(Integer tokensBefore, long untilMillis) {}

    private final Map<String, Running> running = new HashMap<>();
    private final LongSupplier clock;

    static final String REREAD_NOT_WRITTEN = "Четенето наново (платено, 1 разпознаване) не е записано";

    PaidCalls() {
        this(System::currentTimeMillis);
    }

    /** The clock is injected so tests can control it. */
    PaidCalls(LongSupplier clock) {
        this.clock = clock;
    }

    /** Starts awaiting a call, recording the token count before it and a deadline {@code seconds} from now. */
    void start(UUID document, Kind kind, Integer tokensBefore, long seconds) {
        // Starting again for the same document and kind replaces the earlier wait and its
        // deadline.
        running.put(key(document, kind), new Running(tokensBefore, clock.getAsLong() + seconds * 1000L));
    }

    /** Stops awaiting the call. */
    void finish(UUID document, Kind kind) {
        running.remove(key(document, kind));
    }

    /** Whether a call of this kind for this document is awaited. */
    boolean awaiting(UUID document, Kind kind) {
        // A null document is never awaited, so callers need not check for it.
        return document != null && running.containsKey(key(document, kind));
    }

    /**
     * Only checks the state; unlike settle, it never forgets a call that arrived or is over.
     */
    boolean running(UUID document, Kind kind, Integer tokensNow) {
        return state(document, kind, tokensNow) == State.RUNNING;
    }

    /** The call's state; a call that arrived or is over is forgotten. */
    State settle(UUID document, Kind kind, Integer tokensNow) {
        State state = state(document, kind, tokensNow);
        if (state == State.ARRIVED || state == State.OVER) running.remove(key(document, kind));
        return state;
    }

    private State state(UUID document, Kind kind, Integer tokensNow) {
        Running call = document == null ? null : running.get(key(document, kind));
        if (call == null) return State.NONE;
        // Arrival is checked before the deadline, so a result that lands late still counts as
        // arrived, not over.
        if (arrived(call.tokensBefore(), tokensNow)) return State.ARRIVED;
        // Exactly at the deadline the call is still running; it is over only once the clock has
        // passed it.
        return clock.getAsLong() > call.untilMillis() ? State.OVER : State.RUNNING;
    }

    /** Whether the token count grew past the one recorded before the call. */
    static boolean arrived(Integer tokensBefore, Integer tokensNow) {
        // A null current count never counts as arrived; a count equal to the earlier one does not
        // either.
        return tokensNow != null && tokensNow > (tokensBefore == null ? 0 : tokensBefore);
    }

    /** Status text for a re-read that is no longer waited for but may still be running. */
    static String rereadStillRunning() {
        return "Четенето наново отне повече от " + minutes(PaidCalls.REREAD_WAIT_SECONDS)
                + " мин. и касата спря да го чака. Сървърът може още да го довършва: ако успее, "
                + "то се плаща и новото четене замества черновата; ако не успее, нищо не се променя и не се плаща. "
                + "Кое от двете е станало, касата ще каже, когато отвориш документа отново. "
                + "Дотогава (най-много " + minutes(PaidCalls.REREAD_RUNNING_SECONDS)
                + " мин.) документът не се поправя и 👓 не се натиска, за да не се плати втори път.";
    }

    /** Why a paid re-read was not written, or null: the document was approved or rejected meanwhile, or
     *  the draft carries the matching warning. */
    static String rereadNotWritten(AiDtos.ScanResponse scan) {
        if (scan == null) return null;
        if (scan.status() == AiDtos.ScanStatus.APPROVED || scan.status() == AiDtos.ScanStatus.REJECTED) {
            return "Четенето наново е платено, но не е записано - докато моделът четеше, "
                    + "документът беше " + (scan.status() == AiDtos.ScanStatus.APPROVED
                        ? "въведен." : "изтрит.");
        }
        List<String> warnings = scan.draft() != null && scan.draft().warnings() != null
                ? scan.draft().warnings() : List.of();
        for (String w : warnings) {
            // Matched by prefix, since the stored warning may carry more text after the fixed
            // opening.
            if (w.startsWith(PaidCalls.REREAD_NOT_WRITTEN)) return w;
        }
        return null;
    }

    /** Seconds rounded up to whole minutes, at least one. */
    static long minutes(long seconds) {
        // Rounds up: 180 s gives 3, 400 s gives 7, and 0 s still gives 1.
        return Math.max(1, (seconds + 59) / 60);
    }

    private static String key(UUID document, Kind kind) {
        // Key joins kind and document, so one document can await a visual check and a re-read at
        // the same time.
        return kind + ":" + document;
    }
}
