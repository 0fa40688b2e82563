package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Which side effects the till may have. {@link #LIVE} allows everything; {@link #preview()} allows
 * only the clock watch (and, while simulating, the {@link Recorder#SIMULATION} kinds) and records
 * every request.
 */
public interface TillSideEffects {

    /** The kinds of side effect the till may ask for. */
    enum Effect {
        WATCH,
        CUSTOMER_DISPLAY,
        FISCAL_DEVICE,
        PREFERENCES,
        BUTTONS,
        GROUPS_AND_TILES,
        FOCUS,
        LOCK,
        POPUP,
        DIALOG,
        MESSAGE,
        WINDOW,
        NAVIGATION,
        ACTION
    }

    /** May the till touch {@code what} through {@code effect}. */
    boolean allows(Effect effect, String what);

    /** Allows everything. */
    TillSideEffects LIVE = (effect, what) -> true;

    /** A recorder that allows only the {@code "clock"} watch. */
    static Recorder preview() { return new Recorder(Set.of("clock")); }

    /**
     * Records every request and its verdict.
     */
    final class Recorder implements TillSideEffects {

        /** One request and its verdict. */
        public record Request(Effect effect, String what, boolean allowed) {
            @Override public String toString() {
                return effect + ":" + what + (allowed ? "" : " (refused)");
            }
        }

        private final Set<String> allowedWatches;
        private final Set<Request> requests = new LinkedHashSet<>();
        private long count;

        /** The kinds allowed while simulating. */
        public static final Set<Effect> SIMULATION = EnumSet.of
            (Effect.ACTION, Effect.POPUP, Effect.DIALOG, Effect.MESSAGE, Effect.FOCUS);

        private boolean simulating = false;

        /**
         * Switching on affects only later calls; past verdicts stay as recorded.
         */
        public void simulate(boolean on) { this.simulating = on; }

        public boolean simulating() { return simulating; }


        Recorder(Set<String> allowedWatches) {
            // Copied, so later changes to the caller's set do not alter what is allowed.
            this.allowedWatches = Set.copyOf(allowedWatches);
        }

        @Override public boolean allows(Effect effect, String what) {
            // A watch passes only by name; simulation opens the listed kinds whatever the what.
            var allowed = (effect == Effect.WATCH && allowedWatches.contains(what))
                    || (simulating && SIMULATION.contains(effect));
            // The set keeps one entry per effect, what and verdict, in first-asked order; count
            // counts every call, repeats included.
            requests.add(new Request(effect, what, allowed));
            count++;
            return allowed;
        }

        /** Every distinct request, in the order first asked. */
        public List<Request> requests() { return Collections.unmodifiableList(new ArrayList<>(requests)); }

        /** How many times someone asked. */
        public long count() { return count; }

        /** The {@code what}s asked about {@code effect} and allowed. */
        public List<String> allowed(Effect effect) {
            // A what asked both while and outside simulation can appear in both allowed and
            // refused.
            return requests.stream()
                    .filter(r -> r.effect() == effect && r.allowed())
                    .map(Request::what).toList();
        }

        /** The {@code what}s asked about {@code effect} and refused. */
        public List<String> refused(Effect effect) {
            return requests.stream()
                    .filter(r -> r.effect() == effect && !r.allowed())
                    .map(Request::what).toList();
        }

    }

}
