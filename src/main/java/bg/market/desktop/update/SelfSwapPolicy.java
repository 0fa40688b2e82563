package bg.market.desktop.update;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * When an update may run on its own — as pure logic, without a window,
 * someone to click or a third machine.
 */
public final class SelfSwapPolicy {

    /** How long the till must stand unused before a swap. */
    public static final Duration IDLE = Duration.ofMinutes(3);

    /** The login screen needs far less — whoever is at it wants to sign in. */
    public static final Duration LOGIN_IDLE = Duration.ofSeconds(20);

    /**
     * On the login screen shortly after a Z report a short idle time is enough.
     */
    public static final Duration AFTER_Z_IDLE = Duration.ofSeconds(5);
    /**
     * A Z report counts as recent for ten minutes; at 10:00 exactly it still counts, because the
     * check uses <= 0.
     */
    public static final Duration AFTER_Z_WINDOW = Duration.ofMinutes(10);

    public enum Screen {
        /** The login screen. */
        LOGIN,
        /** The till screen where the seller works. */
        TILL,
        /** The startup screen of the administrator stations — no module open. */
        HOME,
        /** A module is open. */
        MODULE,
        /** Still starting up, reading, moving about. */
        OTHER
    }

    /** Which moment allowed the swap. */
    public enum Moment { IDLE, LOGIN_SCREEN, AFTER_Z_REPORT }

    public record State(
            boolean enabled,
            /** Why the swap is off, when it is off. */
            String disabledBecause,
            /** Version the till is offered, {@code null} when nothing newer is there. */
            String target,
            /**
             * The target can take a running session over. When it cannot,
             * it starts only at the next start of the till.
             */
            boolean targetTakesOver,
            /** The swap to the target has failed on this till before. */
            boolean failedBefore,
            Screen screen,
            /** Nobody has pressed anything for that long. */
            Duration idle,
            /** Why the seller is busy, {@code null} when they are not. */
            String tillBlocker,
            boolean modalOpen,
            boolean printing,
            boolean servicesReachable,
            boolean servicesRestarting,
            /** Time since the last Z report, {@code null} when there is none. */
            Duration sinceZReport,
            boolean swapRunning
    ) {}

    /** {@code moment == null} = wait; {@code blockers} say why. */
    public record Decision(Moment moment, List<String> blockers) {

        public boolean go() {
            return moment != null;
        }

        static Decision waitFor(List<String> blockers) {
            return new Decision(null, List.copyOf(blockers));
        }
    }

    private SelfSwapPolicy() {}

    public static Decision decide(State s) {
        List<String> b = new ArrayList<>();

        // The first three checks return at once; the checks after them are all gathered, so the
        // seller sees every reason at the same time.
        if (!s.enabled()) {
            b.add("the swap is off here: " + (s.disabledBecause() == null
                    ? "unknown" : s.disabledBecause()));
            return Decision.waitFor(b);
        }
        if (s.target() == null) {
            b.add("no newer till program");
            return Decision.waitFor(b);
        }
        if (!s.targetTakesOver()) {
            // Not a condition to wait out: such a version starts
            // at the next start of the till.
            b.add("till program " + s.target() + " cannot take a session over"
                    + " - it starts at the next start of the till");
            return Decision.waitFor(b);
        }
        // An earlier failure blocks the swap every time; this method sets no retry limit or
        // backoff.
        if (s.failedBefore()) {
            b.add("the swap to " + s.target() + " failed before on this till");
        }
        if (s.swapRunning()) {
            b.add("a swap is under way");
        }
        if (s.tillBlocker() != null) {
            b.add(s.tillBlocker());
        }
        if (s.modalOpen()) {
            b.add("a dialog is open");
        }
        if (s.printing()) {
            b.add("the fiscal device is working");
        }
        if (!s.servicesReachable()) {
            b.add("the services do not answer");
        }
        if (s.servicesRestarting()) {
            b.add("the services are being restarted");
        }

        // A null idle time counts as zero, so the till is taken to be in use just now and the swap
        // waits.
        Duration idle = s.idle() == null ? Duration.ZERO : s.idle();
        Moment moment = null;
        // A null screen is treated as OTHER, which always waits.
        switch (s.screen() == null ? Screen.OTHER : s.screen()) {
            case LOGIN -> {
                boolean afterZ = s.sinceZReport() != null
                        && s.sinceZReport().compareTo(AFTER_Z_WINDOW) <= 0;
                // On the login screen, a Z report within ten minutes plus 5 s of idle wins over
                // the normal 20 s login idle time.
                if (afterZ && idle.compareTo(AFTER_Z_IDLE) >= 0) {
                    moment = Moment.AFTER_Z_REPORT;
                } else if (idle.compareTo(LOGIN_IDLE) >= 0) {
                    moment = Moment.LOGIN_SCREEN;
                } else {
                    b.add("somebody used the login screen "
                            + idle.toSeconds() + " s ago");
                }
            }
            case TILL, HOME -> {
                if (idle.compareTo(IDLE) >= 0) {
                    moment = Moment.IDLE;
                } else {
                    b.add("the till was used " + idle.toSeconds() + " s ago");
                }
            }
            case MODULE -> b.add("an administrator's module is open"
                    + " - waits for the login screen or the Z report");
            default -> b.add("the program is still starting");
        }

        // Any blocker overrides a moment that was found, so a recorded moment is returned only
        // when nothing at all stands in the way.
        return b.isEmpty() ? new Decision(moment, List.of()) : Decision.waitFor(b);
    }
}
