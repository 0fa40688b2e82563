/*
 * Drives an in-place swap of the till program from repeated tick calls. In WATCHING it asks
 * SelfSwapPolicy at most every CHECK_EVERY whether a waiting version may start, then writes a
 * handover file keyed by a fresh nonce, launches the new program and moves to STARTING. In
 * STARTING it reads the new program's FAILED, STARTED and READY signals, then either hands over or
 * cancels. In HANDING_OVER it freezes the till, releases the devices and sends GO on the
 * background executor, then exits on SHOWN or takes the till back. The probe result that tick uses
 * is filled by refresh.
 */
package bg.market.desktop.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Подмяна на касовата програма в движение: в безопасен момент (по {@link SelfSwapPolicy})
 * пуска новата версия, предава ѝ касата чрез {@link HandoverFile} и се затваря, щом новата
 * е на екрана; ако новата не се справи, касата остава на тази програма.
 */
public final class DesktopSelfUpdate {

    /** Колко да се чака READY, докато новата още не е казала своя PID. */
    public static final Duration READY_WITHIN = Duration.ofSeconds(60);

    /** Колко да се чака READY, след като новата е казала своя PID. */
    static final Duration READY_WITHIN_STARTED = Duration.ofSeconds(120);

    /** Колко след GO да се чака SHOWN. */
    static final Duration SHOWN_WITHIN = Duration.ofSeconds(10);

    /** Колко след GO да се чака SHOWN, докато новата още работи. */
    static final Duration SHOWN_WITHIN_ALIVE = Duration.ofSeconds(30);

    /**
     * Minimum gap between two policy decisions while WATCHING; tick returns at once until
     * nextCheck has passed.
     */
    static final Duration CHECK_EVERY = Duration.ofSeconds(5);

    /**
     * Pause before the next attempt after cancel, for example when the till is touched during
     * STARTING.
     */
    static final Duration AFTER_CANCEL = Duration.ofMinutes(1);

    /**
     * Pause before the next attempt after fail, or after a launch that threw in begin.
     */
    static final Duration AFTER_FAILURE = Duration.ofMinutes(10);

    /** Докога резултатът от пробата се брои за пресен. */
    static final Duration FRESH = Duration.ofSeconds(75);

    /** Колко време има новата да се затвори сама, преди да бъде спряна. */
    static final Duration CLOSE_GRACE = Duration.ofSeconds(10);

    /**
     * How often logWaiting repeats its line while the waiting version stays the same.
     */
    static final Duration LOG_WAITING_EVERY = Duration.ofMinutes(10);

    /**
     * Folder that holds the handover file, its signals and the desktop-failed markers.
     */
    private final Path directory;

    /**
     * Null when swapping is disabled; enabled, askRestart and refresh test this.
     */
    private final TillProgram.Self self;

    /**
     * Reason passed to the policy while disabled; null when self is set.
     */
    private final String disabledBecause;

    /**
     * Passed to Relaunch.command for the new program; 0 when no offset was given, and then self is
     * null.
     */
    private final int portOffset;

    private final Path javaHome;

    private final Clock clock;

    private final Host host;

    private final Starter starter;

    private final Processes processes;

    /**
     * Called only by refresh; its result is kept in latest.
     */
    private final Supplier<TillUpdateProbe.Result> probe;

    private final SelfUpdateLog log;

    /** Къде се пуска освобождаването на устройствата и сигналът GO. */
    private final Executor background;

    /**
     * Written by refresh and read by tick and state; stays null until the first probe succeeds.
     */
    private volatile TillUpdateProbe.Result latest;

    /**
     * Time of the last successful probe; state treats the result as fresh for FRESH after it.
     */
    private volatile Instant latestAt;

    /** Кога е изпратен GO; <code>null</code>, докато не е. */
    private volatile Instant goAt;

    /**
     * Snapshot of the till screen that the policy and watchStart use to judge whether the till is
     * busy.
     */
    public record Look(SelfSwapPolicy.Screen screen, String tillBlocker,
                       boolean modalOpen, boolean printing,
                       Duration sinceZReport) {
    }

    /**
     * The till application's side of the swap: screen state, idle time, handover contents,
     * freezing, devices, exit and issue reporting.
     */
    public interface Host {

        Look look();

        Duration idle();

        /**
         * Builds the handover contents for this nonce; begin passes validUntil as now plus
         * HandoverFile.TTL.
         */
        HandoverFile.Handover handover(String nonce, Instant issuedAt, Instant validUntil,
                                       String current, TillProgram.Target target);

        void freeze();

        void unfreeze();

        /** Пуска устройствата за новата програма; връща дали е минало. */
        boolean releaseDevices();

        void resumeDevices();

        void exitForHandover();

        void issue(String code, String cause);
    }

    /**
     * Handle on the launched process; watchStart looks at it only while the new program's PID is
     * unknown.
     */
    public interface Started {
        boolean alive();

        OptionalInt exitCode();
    }

    @FunctionalInterface
    public interface Starter {
        Started start(List<String> command, Path appRoot) throws IOException;
    }

    @FunctionalInterface
    public interface Processes {

        boolean alive(long processId);

        static Processes system() {
            // A PID with no process handle counts as not alive.
            return pid -> ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
        }

        default void end(long processId) {
            ProcessHandle.of(processId).ifPresent(ProcessHandle::destroy);
        }

        /**
         * Start time of the process, empty when the platform cannot tell.
         */
        default Optional<Instant> startOf(long processId) {
            return ProcessHandle.of(processId).flatMap(p -> p.info().startInstant());
        }
    }

    /**
     * WATCHING waits for a safe moment, STARTING waits for READY from the new program,
     * HANDING_OVER waits for SHOWN after GO.
     */
    private enum Phase { WATCHING, STARTING, HANDING_OVER }

    private Phase phase = Phase.WATCHING;

    /**
     * Instant.MIN lets the first tick decide at once.
     */
    private Instant nextCheck = Instant.MIN;

    /**
     * Earliest moment begin may run again; pushed forward by a failed begin, by cancel and by
     * fail.
     */
    private Instant nextAttempt = Instant.MIN;

    /**
     * Names the current handover file and its signals; kept after a failure so stopNewProgram can
     * still cancel that handover.
     */
    private String nonce;

    private TillProgram.Target target;

    private Instant startedAt;

    private Started launcher;

    /**
     * PID that the new program reported in STARTED or READY; 0 while unknown or unparsable.
     */
    private long newPid;

    /** Новата програма, която трябва да бъде спряна, ако не се затвори до <code>endAt</code>. */
    private long endPid;
    /**
     * Moment after which endIfStillRunning ends endPid if it still runs.
     */
    private Instant endAt;

    /** Кога новата е спряна, защото не показа прозорец. */
    private Instant abandonedAt;

    /**
     * Keeps the "still runs" line in watchHandOver to once per handover.
     */
    private boolean lateLogged;

    /**
     * Set by close, so later ticks in HANDING_OVER do nothing while the host exits.
     */
    private boolean exiting;

    /**
     * Last version logWaiting wrote about; null while no version waits.
     */
    private String waitingLogged;

    private Instant lastWaitingLogged = Instant.MIN;

    /**
     * Set by askRestart and not cleared anywhere in this class; makes waiting offer this program's
     * own jar when the probe has no target.
     */
    private volatile boolean restartAsked;

    public DesktopSelfUpdate(Path directory, TillProgram.Self self, String disabledBecause,
                             OptionalInt portOffset, Path javaHome, Clock clock, Host host,
                             Starter starter, Processes processes,
                             Supplier<TillUpdateProbe.Result> probe, SelfUpdateLog log) {
        // Runs the background handover work on the calling thread.
        this(directory, self, disabledBecause, portOffset, javaHome, clock, host, starter,
                processes, probe, log, Runnable::run);
    }

    public DesktopSelfUpdate(Path directory, TillProgram.Self self, String disabledBecause,
                             OptionalInt portOffset, Path javaHome, Clock clock, Host host,
                             Starter starter, Processes processes,
                             Supplier<TillUpdateProbe.Result> probe, SelfUpdateLog log,
                             Executor background) {
        this.background = background;
        this.directory = directory;
        // Без общ отстъп на портовете подмяната е изключена.
        this.self = portOffset.isPresent() ? self : null;
        // Without self the caller's reason is kept; with self but no port offset a fixed reason is
        // used; otherwise there is none.
        this.disabledBecause = self == null
                ? disabledBecause
                : portOffset.isEmpty()
                ? "the till's gateway and agent ports do not say one port offset"
                : null;
        this.portOffset = portOffset.orElse(0);
        this.javaHome = javaHome;
        this.clock = clock;
        this.host = host;
        this.starter = starter;
        this.processes = processes;
        this.probe = probe;
        this.log = log;
    }

    public boolean enabled() {
        return self != null;
    }

    /**
     * Иска рестарт на същата версия в следващия безопасен момент.
     *
     * @return дали е приет
     */
    public boolean askRestart() {
        if (self == null) {
            return false;
        }
        restartAsked = true;
        log.line("a restart was asked (the help, approved by the developer) - at the next safe moment");
        return true;
    }

    /**
     * Чакащата версия – от пробата, а ако няма и е поискан рестарт, самата тази програма.
     */
    private TillProgram.Target waiting(TillUpdateProbe.Result result) {
        TillProgram.Target found = result == null ? null : result.target();
        // Example: the probe reports no target and a restart was asked, so the running jar and
        // version become the target and the same version is started again.
        if (found == null && restartAsked && self != null) {
            return new TillProgram.Target(self.jar(), self.version());
        }
        return found;
    }

    public String disabledBecause() {
        return disabledBecause;
    }

    /** Пита пробата за чакаща версия и помни кога. */
    public void refresh() {
        if (self == null) return;

        // A throwing probe leaves latest and latestAt unchanged, so the old result ages past FRESH
        // and stops counting services as reachable.
        try {
            latest = probe.get();
            latestAt = clock.instant();
        } catch (RuntimeException failure) {
            log.line("the update probe failed: " + failure);
        }
    }

    public void tick() {
        Instant now = clock.instant();
        // Ending a leftover new program is checked on every tick, whatever the phase.
        endIfStillRunning(now);
        switch (phase) {
            case WATCHING -> {
                if (now.isBefore(nextCheck)) {
                    return;
                }
                // Set before deciding, so the next decision waits CHECK_EVERY whether or not begin
                // succeeds.
                nextCheck = now.plus(CHECK_EVERY);
                SelfSwapPolicy.Decision decision = SelfSwapPolicy.decide(state(now));
                logWaiting(now, decision);
                // A go from the policy is ignored until the pause set by a cancel or failure is
                // over.
                if (decision.go() && !now.isBefore(nextAttempt)) {
                    begin(now, decision.moment());
                }
            }
            case STARTING -> watchStart(now);
            case HANDING_OVER -> watchHandOver(now);
        }
    }

    /** Докосване на касата, докато новата се вдига, спира подмяната. */
    public void input() {
        if (phase == Phase.STARTING) {
            cancel(clock.instant(),
                    "somebody touched the till before the new program was ready");
        }
    }

    public SelfSwapPolicy.State state(Instant now) {
        TillUpdateProbe.Result result = latest;
        TillProgram.Target found = waiting(result);
        // True when the target comes from a restart request and not from the probe; such a target
        // always counts as taking the handover.
        boolean fromSelf = found != null && (result == null || result.target() == null);
        Look look = host.look();
        // Example: probe at 10:00:00 and now 10:01:20 gives 80 s, more than 75 s, so services
        // count as unreachable whatever the old result said.
        boolean fresh = latestAt != null
                && Duration.between(latestAt, now).compareTo(FRESH) <= 0;
        String waitingVersion = found == null ? null : found.version();
        // The last flag tells the policy that a swap is already under way.
        return new SelfSwapPolicy.State(
                self != null,
                disabledBecause,
                waitingVersion,
                fromSelf || result == null || result.takesHandover(),
                waitingVersion != null && Files.exists(failedMarker(waitingVersion)),
                look.screen(),
                host.idle(),
                look.tillBlocker(),
                look.modalOpen(),
                look.printing(),
                result != null && fresh && result.servicesReachable(),
                result != null && result.servicesRestarting(),
                look.sinceZReport(),
                phase != Phase.WATCHING
        );
    }

    public Path failedMarker(String version) {
        // Same name cleaning as DesktopOk.marker: every character other than a letter, digit, dot,
        // underscore or dash becomes an underscore, so "1.2 beta" gives
        // desktop-failed-1.2_beta.txt.
        return directory.resolve("desktop-failed-"
                + version.replaceAll("[^A-Za-z0-9._-]", "_") + ".txt");
    }

    private void begin(Instant now, SelfSwapPolicy.Moment moment) {
        // The target is taken again from latest, not from the policy decision.
        target = waiting(latest);
        nonce = HandoverFile.newNonce();
        try {
            HandoverFile.Handover handover =
                    host.handover(nonce, now, now.plus(HandoverFile.TTL), self.version(), target);
            // Written before the process starts; its command carries the same nonce.
            HandoverFile.write(directory, handover);
            List<String> command = Relaunch.command(javaHome, self.appRoot(), portOffset, nonce);
            launcher = starter.start(command, self.appRoot());
            phase = Phase.STARTING;
            startedAt = now;
            newPid = 0;
            log.line("swap " + self.version() + " -> " + target.version()
                    + " (" + moment + "), handover " + nonce + ": " + String.join(" ", command));
        } catch (IOException | RuntimeException failure) {
            log.line("the swap to " + target.version() + " could not start: " + failure);
            HandoverFile.clear(directory, nonce);
            phase = Phase.WATCHING;
            nextAttempt = now.plus(AFTER_FAILURE);
        }
    }

    private void watchStart(Instant now) {
        // FAILED is checked first, so a refusal wins over a READY in the same tick.
        Optional<String> refused = HandoverFile.read(directory, nonce, HandoverFile.Signal.FAILED);
        if (refused.isPresent()) {
            String because = refused.get();
            // Отказ, който започва с "transient", се опитва пак по-късно.
            boolean retryLater = because.startsWith("transient");
            // A transient refusal is not sticky: no failed marker and no issue, only the
            // AFTER_FAILURE pause.
            fail(now, "the new program refused: " + because, !retryLater);
            return;
        }
        // STARTED can come before READY; once a PID is known it is not read again.
        if (newPid == 0) {
            HandoverFile.read(directory, nonce, HandoverFile.Signal.STARTED)
                    .ifPresent(text -> newPid = pid(text));
        }
        Optional<String> ready = HandoverFile.read(directory, nonce, HandoverFile.Signal.READY);
        if (ready.isPresent()) {
            // READY can carry the PID when STARTED gave none.
            if (newPid == 0) {
                newPid = pid(ready.get());
            }
            Look look = host.look();
            // Only the till blocker, an open dialog and printing are checked again here; the
            // policy checked its other conditions before begin.
            String busy = look.tillBlocker() != null
                    ? look.tillBlocker()
                    : look.modalOpen() ? "a dialog is open"
                    : look.printing() ? "the fiscal device is working" : null;
            if (busy != null) {
                cancel(now, "the till became busy before the handover: " + busy);
            } else {
                handOver(now);
            }
            return;
        }
        if (newPid > 0 && !processes.alive(newPid)) {
            fail(now, "the new program (PID " + newPid + ") ended before it was ready", true);
            return;
        }
        // Only while the PID is unknown; a launcher that ended with code 0 or no code is not
        // treated as a failure, and the getAsInt below is safe because the code is present.
        if (newPid == 0 && launcher != null && !launcher.alive()
                && launcher.exitCode().orElse(0) != 0) {
            fail(now, "the launcher could not start the new program (exit "
                    + launcher.exitCode().getAsInt() + ")", true);
            return;
        }
        // Example: PID seen, started at 12:00:00, now 12:01:30 gives 90 s, within 120 s; with no
        // PID the limit is 60 s and the swap fails.
        Duration limit = newPid > 0 ? READY_WITHIN_STARTED : READY_WITHIN;
        if (Duration.between(startedAt, now).compareTo(limit) > 0) {
            fail(now, "no READY from the new program within " + limit.toSeconds() + " s"
                    + (newPid == 0 ? " (it never took the handover)" : " (PID " + newPid + ")"), true);
        }
    }

    /**
     * Замразява касата и във фона пуска устройствата и изпраща GO.
     */
    private void handOver(Instant now) {
        phase = Phase.HANDING_OVER;
        goAt = null;
        abandonedAt = null;
        lateLogged = false;
        host.freeze();
        log.line("the new program (PID " + newPid + ") is ready after "
                + Duration.between(startedAt, now).toMillis() + " ms - handing over");
        // Captured so the background task signals GO for this handover even if nonce changes
        // before it runs.
        String onNonce = nonce;
        background.execute(() -> {
            // A failed release still sends GO, with "busy" as its text.
            boolean released = false;
            try {
                released = host.releaseDevices();
            } catch (RuntimeException failure) {
                log.line("letting the fiscal device go failed: " + failure);
            }
            try {
                HandoverFile.signal(directory, onNonce, HandoverFile.Signal.GO,
                        released ? "released" : "busy");
            } finally {
                // Set in finally, so watchHandOver starts its clock even if sending GO threw.
                Instant goneAt = clock.instant();
                log.line("GO " + Duration.between(now, goneAt).toMillis()
                        + " ms after the freeze (the fiscal device "
                        + (released ? "let go" : "still busy") + ")");
                goAt = goneAt;
            }
        });
    }

    /**
     * След GO: затваря се, щом новата е на екрана; взема касата обратно, ако новата
     * свърши или не покаже прозорец навреме.
     */
    private void watchHandOver(Instant now) {
        // Read once, since the background task writes the field.
        Instant goAt = this.goAt;
        // Nothing to do before GO has gone out, or once close has started the exit.
        if (exiting || goAt == null) {
            return;
        }
        long waited = Duration.between(goAt, now).toMillis();
        boolean died = newPid > 0 && !processes.alive(newPid);
        // After the new program was told to end, wait until it dies or CLOSE_GRACE passes, then
        // take the till back.
        if (abandonedAt != null) {
            if (died || Duration.between(abandonedAt, now).compareTo(CLOSE_GRACE) > 0) {
                takeBack(now, "the new program (PID " + newPid
                        + ") put no window up within " + SHOWN_WITHIN_ALIVE.toSeconds() + " s after GO"
                        + (died ? "" : " and did not end when told"));
            }
            return;
        }
        Optional<String> shown = HandoverFile.read(directory, nonce, HandoverFile.Signal.SHOWN);
        if (shown.isPresent()) {
            close(goAt, now, "the new program is on screen");
            return;
        }
        if (died) {
            takeBack(now, "the new program (PID " + newPid + ") ended " + waited
                    + " ms after GO, before its window was on screen");
            return;
        }
        // Example: GO at 0 s; up to 10 s only SHOWN or a dead new program count; from 10 to 30 s a
        // live one gets one log line; past 30 s it is ended and abandonedAt is set.
        if (Duration.between(goAt, now).compareTo(SHOWN_WITHIN) <= 0) {
            return;
        }
        if (newPid <= 0) {
            // Без PID няма как да се следи новата.
            close(goAt, now, "no word that the new program is on screen");
            return;
        }
        if (Duration.between(goAt, now).compareTo(SHOWN_WITHIN_ALIVE) > 0) {
            log.line("no window from the new program (PID " + newPid + ") " + waited
                    + " ms after GO - it is ended");
            abandonedAt = now;
            processes.end(newPid);
        } else if (!lateLogged) {
            lateLogged = true;
            log.line("no word that the new program is on screen " + waited
                    + " ms after GO - it still runs, waiting up to "
                    + SHOWN_WITHIN_ALIVE.toSeconds() + " s");
        }
    }

    /**
     * Leaves phase in HANDING_OVER; exiting makes later ticks return at once.
     */
    private void close(Instant goAt, Instant now, String why) {
        exiting = true;
        log.line(why + " " + Duration.between(goAt, now).toMillis() + " ms after GO - closing");
        host.exitForHandover();
    }

    /**
     * A failing resume is only logged, so unfreeze still runs after it.
     */
    private void takeBack(Instant now, String why) {
        try {
            host.resumeDevices();
        } catch (RuntimeException failure) {
            log.line("taking the fiscal device back failed: " + failure);
        }
        host.unfreeze();
        goAt = null;
        abandonedAt = null;
        log.line("the till is taken back by this program");
        // Always sticky, so this version gets a failed marker and an issue.
        fail(now, why, true);
    }

    /**
     * Unlike fail, writes no marker and raises no issue; the next try comes after AFTER_CANCEL.
     */
    private void cancel(Instant now, String why) {
        log.line("swap to " + target.version() + " called off: " + why);
        stopNewProgram(now);
        phase = Phase.WATCHING;
        nextAttempt = now.plus(AFTER_CANCEL);
    }

    /**
     * Неуспешна подмяна; при <code>sticky</code> версията се маркира и не се опитва пак.
     */
    private void fail(Instant now, String why, boolean sticky) {
        String version = target.version();
        log.line("swap to " + version + " failed: " + why
                + (sticky ? " - not tried again for this version" : " - tried again later"));
        stopNewProgram(now);
        if (sticky) {
            // The marker makes state report this version as failed to the policy.
            try {
                Files.createDirectories(directory);
                Files.writeString(failedMarker(version),
                        now + " " + why + System.lineSeparator(), StandardCharsets.UTF_8);
            } catch (IOException failure) {
                log.line("the failure mark could not be written: " + failure);
            }
            // A throwing issue call is swallowed so the phase still returns to WATCHING.
            try {
                host.issue("DESKTOP_SWAP_FAILED", "Касата не можа да премине сама на версия "
                        + version + " (от " + self.version() + "): " + why);
            } catch (RuntimeException ignored) {
            }
        }
        phase = Phase.WATCHING;
        nextAttempt = now.plus(sticky ? AFTER_FAILURE : AFTER_FAILURE);
    }

    /**
     * Signals CANCEL, deletes the handover file and, when the PID is known, lets endIfStillRunning
     * end it after CLOSE_GRACE.
     */
    private void stopNewProgram(Instant now) {
        HandoverFile.signal(directory, nonce, HandoverFile.Signal.CANCEL, "cancelled");
        try {
            Files.deleteIfExists(HandoverFile.file(directory, nonce));
        } catch (IOException ignored) {
        }
        if (newPid > 0) {
            endPid = newPid;
            endAt = now.plus(CLOSE_GRACE);
        }
    }

    private void endIfStillRunning(Instant now) {
        // endPid is cleared after one check, whether the process was ended or had already gone.
        if (endPid <= 0 || now.isBefore(endAt)) {
            return;
        }
        if (processes.alive(endPid)) {
            log.line("the new program (PID " + endPid + ") did not close when told - ended");
            processes.end(endPid);
        }
        endPid = 0;
    }

    /** Пише за чакаща версия при нова версия и иначе не по-често от LOG_WAITING_EVERY. */
    private void logWaiting(Instant now, SelfSwapPolicy.Decision decision) {
        TillUpdateProbe.Result result = latest;
        // Only a target from the probe is logged; a restart target from askRestart is not.
        String version = result == null || result.target() == null
                ? null : result.target().version();
        if (version == null) {
            waitingLogged = null;
            return;
        }
        boolean changed = !version.equals(waitingLogged);
        if (!changed && Duration.between(lastWaitingLogged, now).compareTo(LOG_WAITING_EVERY) < 0) {
            return;
        }
        waitingLogged = version;
        lastWaitingLogged = now;
        log.line("till program " + version + " waits (this one " + self.version() + ")"
                + (decision.go() ? "" : "; not yet: " + String.join("; ", decision.blockers())));
    }

    /**
     * Unparsable text gives 0, the same as no PID, so a PID can still come later from READY.
     */
    private static long pid(String marker) {
        try {
            return Long.parseLong(marker.strip());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    String phase() {
        return phase.name();
    }

    String nonce() {
        return nonce;
    }
}
