package bg.market.desktop.update;

import bg.market.desktop.fiscal.FiscalHelpSend;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * The till's heartbeat to the local agent: on every beat it tells the agent
 * what the till is doing (screen, open bill, payment in progress, printing,
 * an open dialog, idle time, a closed day).
 *
 * <p>The agent answers with {@code updatingNow} and {@code holdRequested}.
 * A requested hold is only asked for from a quiet till, and the till is
 * looked at again right before asking. Once held, the till refuses new bills
 * through {@link TillHold}; the hold has a deadline ({@link TillHold#MAX})
 * and is always let go.
 *
 * <p>Agent absent (neither 200 nor 5xx) → a beat every {@link #ABSENT_EVERY}.
 * Agent unreachable → the till runs without it and beats every {@link #EVERY}.
 */
public final class TillHeartbeat {

    /** Normal time between two beats. */
    public static final Duration EVERY = Duration.ofSeconds(15);

    /** Beat while something is moving (update flow, hold). */
    public static final Duration FAST = Duration.ofSeconds(2);

    /** Time between beats while the agent is absent. */
    public static final Duration ABSENT_EVERY = Duration.ofSeconds(60);

    /** {@code /agent/till/update} is asked at most this often, not on every beat. */
    public static final Duration UPDATE_EVERY = Duration.ofSeconds(60);

    /** After a hold lapsed, no new hold is asked for during this span. */
    public static final Duration AFTER_LAPSE = Duration.ofMinutes(5);

    /**
     * How long a reported {@code updatingNow} keeps the till in the updating
     * state; every report that still says so moves the deadline to now + this
     * span, so a lost answer cannot freeze the till forever.
     */
    static final Duration UPDATING_GRACE = Duration.ofMinutes(2);

    private final TillLink link;
    private final TillHold hold;
    private final Till till;
    private final Clock clock;
    private final String desktopVersion;
    private final long pid;
    private final java.util.function.Consumer<String> log;

    /** Listeners get the result of every {@code /agent/till/update} read (null = not
     *  reachable or the agent absent). */
    private final List<Consumer<TillLink.UpdateInfo>> updateListeners = new CopyOnWriteArrayList<>();
    /** Fired when {@link #updatingNow()} flips — never on a re-read of the same value. */
    private final List<Runnable> updatingListeners = new CopyOnWriteArrayList<>();
    private volatile java.util.function.Consumer<JsonNode> helpTasks;

    private volatile TillLink.Reach reach;
    private volatile TillLink.UpdateInfo latest;
    private volatile java.time.Instant updatingUntil;
    private boolean holdRequested;

    /** The moment from which the next {@code /agent/till/update} read is due ({@link #UPDATE_EVERY}). */
    private java.time.Instant nextUpdateAt = java.time.Instant.MIN;
    private java.time.Instant lapsedAt;
    private ScheduledExecutorService runner;

    public TillHeartbeat(TillLink link, TillHold hold, Till till, Clock clock,
                         String desktopVersion, long pid, java.util.function.Consumer<String> log) {
        this.link = link;
        this.hold = hold;
        this.till = till;
        this.clock = clock;
        this.desktopVersion = desktopVersion;
        this.pid = pid;
        // A null log becomes a no-op consumer, so every log.accept call below can run without a
        // null check.
        this.log = log != null ? log : message -> { };
    }

    /**
     * Sets the runner for help tasks from the agent and tells the link whether this till
     * runs them. Null detaches it.
     */
    public void onHelpTask(java.util.function.Consumer<JsonNode> runTask) {
        // Read once per beat into a local, so a concurrent detach between the null check and the
        // call cannot pass a task to a null runner.
        this.helpTasks = runTask;
        link.runsHelpTasks(runTask != null);
    }
/** Last {@code /agent/till/update} result ({@code null} = not reachable/absent). */
    public TillLink.UpdateInfo latest() { return latest; }
    /** How the agent answered the last beat. */
    public TillLink.Reach reach() { return reach; }
    /** Whether the last {@code updatingNow} report is still within {@link #UPDATING_GRACE}. */
    public boolean updatingNow() {
        // Copied to a local first, because the volatile field can be cleared by the beat thread
        // between the null check and the comparison.
        java.time.Instant until = updatingUntil;
        return until != null && clock.instant().isBefore(until);
    }

    /** Register for {@code /agent/till/update} reads. */
    public void onUpdate(Consumer<TillLink.UpdateInfo> listener) { updateListeners.add(listener); }

    /** Register for the updating flip. */
    public void onUpdatingChanged(Runnable listener) { updatingListeners.add(listener); }

    @FunctionalInterface
    public interface Till {
        /** The till's look right now; {@code null} = the till cannot be consulted (no beat is sent). */
        Look look();
    }

    /** One reading of the till. {@link #dayClosed}: the day is closed. */
    public record Look(String registerId, String screen, boolean openBill,
                       boolean paymentInProgress, boolean printing, boolean modal,
                       boolean zReport, long idleSeconds, boolean dayClosed) {
        /** What is busy right now, or {@code null} when the till is quiet enough for a hold. */
        public String busy() {
            // The order sets which reason is reported when several things are busy at once; any
            // non-null answer blocks asking for a hold.
            if (openBill) return "a bill is open";
            if (paymentInProgress) return "a payment is in progress";
            if (printing) return "the fiscal device is working";
            if (zReport) return "the Z report is running";
            if (modal) return "a dialog is open";
            return null;
        }
    }

    /** Starts the beat loop on a daemon thread; a second invocation is a no-op
     *  (the runner drives heartbeats until {@code stop}). */
    public synchronized void start(Duration initialDelay) {
        // The check and the assignment both sit under the monitor, so two concurrent starts cannot
        // create two runners.
        if (runner != null) return;
        runner = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread t = new Thread(runnable, "till-heartbeat");
            t.setDaemon(true);
            return t;
        });
        // Only the first beat is scheduled here; each loop run schedules the next, so the delay
        // can change from beat to beat.
        runner.schedule(this::loop, initialDelay.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Stops the loop, releases the hold and, if the agent answered last time,
     *  says {@code goodbye}. */
    public synchronized void stop() {
        if (runner != null) {
            runner.shutdownNow();
            runner = null;
        }
        // Released even when no loop was running, so stopping never leaves new bills refused until
        // the deadline.
        hold.release();
        // Reach is from the last beat; if the agent never answered OK, no goodbye is sent and the
        // shutdown does not wait on a dead link.
        if (reach == TillLink.Reach.OK) {
            link.goodbye(null, pid);
        }
    }

    private void loop() {
        // A single delay chain: the next beat is planned from this one's outcome.
        Duration next = EVERY;
        try {
            // If beat throws, next stays at EVERY, so a failing beat retries at the normal pace
            // and does not spin.
            next = beat();
        } catch (RuntimeException e) {
            // A broken beat must not stop the loop.
            log.accept("the heartbeat failed: " + e);
        }
        // Checked under the same monitor stop uses, so a beat that finishes after stop cannot
        // schedule onto a dropped runner.
        synchronized (this) {
            if (runner != null && !runner.isShutdown()) {
                runner.schedule(this::loop, next.toMillis(), TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * One beat. Returns the delay up to the next one — fast while something
     * is moving, slow in a resting state.
     */
    public Duration beat() {
        java.time.Instant now = clock.instant();
        // nextUpdateAt starts at Instant.MIN, so the first beat always reads the update; after
        // that it reads at most once per UPDATE_EVERY.
        if (!now.isBefore(nextUpdateAt)) {
            readUpdate(now);
        }
        // Taken after the update read so the look is as fresh as possible when the heartbeat is
        // sent.
        Look look = till.look();
        if (look == null) {
            // Cannot be consulted: no beat. FAST while a hold is asked for or held.
            return holdRequested || hold.confirmed() ? FAST : EVERY;
        }

        TillLink.Reply<TillLink.Beat> reply = link.heartbeat(new TillLink.Heartbeat(
                look.registerId(), look.screen(), look.openBill(), look.paymentInProgress(),
                look.printing() || look.zReport(), look.modal(), look.idleSeconds(),
                look.dayClosed(), desktopVersion, pid));
        // Stored before the switch, so stop() sees the outcome of this beat even when it ends
        // early.
        reach = reply.reach();

        switch (reply.reach()) {
            case UNREACHABLE -> {
                holdRequested = false;
                // Without an answering agent no hold is kept.
                letGo("the agent does not answer", false, look);
                return EVERY;
            }
            case ABSENT -> {
                holdRequested = false;
                // Only the absent case clears the updating deadline; when the agent is
                // unreachable, an earlier updatingNow stays in force until its grace runs out.
                updatingUntil = null;
                letGo("the agent has no heartbeat", false, look);
                return ABSENT_EVERY;
            }
            default -> { }
        }

        TillLink.Beat beat = reply.value();
        // Set before weighHold; the returned delay then reads it, so a pending request keeps the
        // beat at FAST.
        holdRequested = beat.holdRequested();
        updating(beat.updatingNow(), now);
        weighHold(beat, look);
        // A task from the agent goes to the registered runner, if there is one.
        java.util.function.Consumer<JsonNode> tasks = helpTasks;
        if (beat.helpTask() != null && tasks != null) tasks.accept(beat.helpTask());
        // Runs on the heartbeat thread, so the next beat starts only after it returns.
        if (beat.helpSession()) bg.market.desktop.fiscal.FiscalHelpSend.duringSession(link, log);
        // EVERY only when nothing is moving; a request, an update, a confirmed hold or a help
        // session each keep the beat at FAST.
        return !holdRequested && !beat.updatingNow() && !hold.confirmed() && !beat.helpSession()
                ? EVERY : FAST;
    }

    /** Decides whether to ask for, keep or let go of the update hold. */
    private void weighHold(TillLink.Beat beat, Look look) {
        if (hold.confirmed()) {
            if (hold.lapsed()) {
                // Stamped before letting go, so the AFTER_LAPSE back-off below counts from this
                // moment.
                lapsedAt = clock.instant();
                letGo("the hold lapsed after " + TillHold.MAX.toSeconds() + " s", true, look);
                return;
            }
            // The hold is kept while the agent is still updating, even after it stops asking for
            // it.
            if (!beat.holdRequested() && !beat.updatingNow()) {
                // The hold has done its job.
                letGo("the agent no longer asks for the hold", false, look);
                return;
            }
            // Each beat passes on the agent's estimate; TillHold ignores it when it has not
            // changed, so the countdown is not reset every beat.
            hold.expected(beat.expectedSeconds());
            hold.touch();
            return;
        }

        if (!beat.holdRequested()) {
            // Clearing the lapse mark when nothing is asked for means a later request is not
            // delayed by an old lapse.
            lapsedAt = null;
            return;
        }

        // After a lapsed hold, wait AFTER_LAPSE before asking again.
        if (lapsedAt != null && clock.instant().isBefore(lapsedAt.plus(AFTER_LAPSE))) {
            return;
        }

        // Enter hold only from a quiet till.
        if (look.busy() != null) {
            return; // the next beat brings a new look
        }
        // Refusing new bills before the second look closes the window in which a bill could open
        // between the look and the agent's answer.
        hold.asking();
        // Look again right before asking the agent: the till may have become busy.
        Look again = till.look();
        // A look that cannot be taken counts as busy, so the hold is asked for only after a
        // confirmed quiet look.
        String busy = again == null ? "the till could not be looked at" : again.busy();
        if (busy != null) {
            // Too late, the hold is postponed to a later beat.
            hold.release();
            log.accept("hold asked, not given: " + busy);
            return;
        }

        TillLink.Reply<TillLink.Hold> answer = link.hold(again.registerId(), pid, true);
        if (answer.ok() && answer.value().granted()) {
            // The agent's own estimate wins when it is positive; otherwise the heartbeat's
            // estimate is used, and 0 means unknown.
            hold.held(answer.value().expectedSeconds() > 0
                    ? answer.value().expectedSeconds() : beat.expectedSeconds());
            log.accept("held for the update (about " + answer.value().expectedSeconds() + " s expected)");
        } else {
            hold.release();
            log.accept("hold not granted by the agent (" + answer.reach() + ")");
        }
    }

    private void letGo(String why, boolean tellAgent, Look look) {
        // A plain release with no log and no agent call when nothing was held or refused, so letGo
        // on every unreachable beat stays quiet.
        if (!hold.confirmed() && !hold.refusesNewBill()) {
            hold.release();
            return;
        }
        hold.release();
        log.accept("hold released: " + why);
        if (tellAgent) {
            // Only a lapse tells the agent; the other cases are for an agent that cannot be
            // reached, or one that has already dropped the request itself.
            link.hold(look == null ? null : look.registerId(), pid, false);
        }
    }

    private void updating(boolean now, java.time.Instant at) {
        // Read before the write so listeners fire only on a real change of state, not on every
        // report.
        boolean was = updatingNow();
        updatingUntil = now ? at.plus(UPDATING_GRACE) : null;
        if (was != updatingNow()) {
            updatingListeners.forEach(listener -> {
                try { listener.run(); }
                catch (RuntimeException e) { log.accept("an updating listener failed: " + e); }
            });
        }
    }

    /** One {@code /agent/till/update} read, shared by all update listeners. Every {@link #UPDATE_EVERY}. */
    private void readUpdate(java.time.Instant now) {
        nextUpdateAt = now.plus(UPDATE_EVERY);
        TillLink.Reply<TillLink.UpdateInfo> answer = link.update();
        TillLink.UpdateInfo info = answer.ok() ? answer.value() : null;
        latest = info;
        // A failed read leaves the updating deadline alone, so one lost answer does not end the
        // updating state.
        if (info != null) updating(info.updatingNow(), now);
        updateListeners.forEach(listener -> {
            // Listeners also get null, so they can tell "no agent" apart from a missing notice.
            try { listener.accept(info); }
            catch (RuntimeException e) { log.accept("an update listener failed: " + e); }
        });
    }

    /**
     * A {@link Till} that takes the till's look on the FX thread, while the
     * beat itself runs on its own thread. After 2 s without an answer (or on
     * an error) the look is {@code null}.
     */
    public static Till onScreen(Supplier<Look> look) {
        return () -> {
            // Already on the FX thread: read directly, because runLater and waiting here would
            // deadlock.
            if (Platform.isFxApplicationThread()) {
                return look.get();
            }
            CompletableFuture<Look> taken = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    taken.complete(look.get());
                } catch (RuntimeException e) {
                    // A failing supplier completes with null so the waiting beat thread is not
                    // held for the full 2 s.
                    taken.complete(null);
                }
            });
            try {
                // After the timeout the queued runLater may still run later; its result is
                // dropped.
                return taken.get(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception e) {
                return null;
            }
        };
    }
}
