package bg.market.desktop.update;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Новата програма при предаване: казва STARTED и READY, чака GO, казва SHOWN и чака старата да
 * си отиде, за да вземе фискалното устройство. Отказва с FAILED, а при CANCEL от старата се
 * оттегля.
 */
public final class HandoverTakeover {

    /** Колко след SHOWN старата има да си отиде, преди да бъде спряна. */
    public static final Duration OLD_GONE_WITHIN = Duration.ofSeconds(15);

    /** Колко след READY се чака GO. */
    static final Duration GO_WITHIN = Duration.ofSeconds(30);

    /**
     * Each poll step runs every 100 ms, so a GO or a deadline is noticed up to 100 ms late.
     */
    static final long POLL_MS = 100;

    private final Path directory;
    private final HandoverFile.Handover handover;
    private final Clock clock;
    private final DesktopSelfUpdate.Processes processes;
    private final Executor fx;
    private final SelfUpdateLog log;
    /**
     * One thread runs every poll step in turn, so a slow file read delays the others. It is a
     * daemon so it never keeps the JVM alive.
     */
    private final ScheduledExecutorService watch = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "handover-watch");
        t.setDaemon(true);
        return t;
    });
    /**
     * Written on the watch thread and read from the screen thread, hence volatile.
     */
    private volatile boolean deviceReleased;
    private volatile boolean shownSaid;

    public HandoverTakeover(Path directory, HandoverFile.Handover handover, Clock clock,
                            DesktopSelfUpdate.Processes processes, Executor fx, SelfUpdateLog log) {
        this.directory = directory;
        this.handover = handover;
        this.clock = clock;
        this.processes = processes;
        this.fx = fx;
        this.log = log;
    }

    /** Защо предаването не е за тази програма, или null, когато е. */
    public static String mismatch(HandoverFile.Handover handover, String baseUrl, TillProgram.Self self) {
        if (!Objects.equals(handover.baseUrl(), baseUrl)) {
            return "the handover is for the services at " + handover.baseUrl() + ", this program uses " + baseUrl;
        }
        // A null toVersion or toJar matches any program. A null self fails as soon as the handover
        // names a version or a jar.
        if (handover.toVersion() != null && (self == null || !handover.toVersion().equals(self.version()))) {
            return "the handover is for " + handover.toVersion() + ", this program is "
                    + (self == null ? "of no known version" : self.version());
        }
        if (handover.toJar() != null && !TillProgram.samePath(Path.of(handover.toJar()), self == null ? null : self.jar())) {
            return "the handover is for " + handover.toJar() + ", this program runs "
                    + (self == null ? "from no jar" : self.jar());
        }
        return null;
    }

    public HandoverFile.Handover handover() {
        return handover;
    }

    public void started() {
        signal(HandoverFile.Signal.STARTED, String.valueOf(ProcessHandle.current().pid()));
    }

    /** Отказ; при {@code retryLater} старата опитва пак по-късно. */
    public void failed(String why, boolean retryLater) {
        log.line("the takeover failed: " + why);
        signal(HandoverFile.Signal.FAILED, retryLater ? "transient: " + why : why);
        // Stopping the watch drops any pending poll, so neither onGo nor otherwise can run after a
        // refusal.
        watch.shutdownNow();
    }

    /** CANCEL от старата пуска {@code onCancel} на нишката на екрана. */
    public void watchForCancel(Runnable onCancel) {
        poll(() -> {
            if (HandoverFile.read(directory, handover.nonce(), HandoverFile.Signal.CANCEL).isEmpty()) {
                return false;
            }
            log.line("the old program called the handover off");
            fx.execute(onCancel);
            return true;
        });
    }

    /** Казва READY и чака GO – тогава {@code onGo}; без GO навреме – {@code otherwise}. */
    public void ready(Runnable onGo, Runnable otherwise) {
        // Taken before READY is written, so the time spent writing counts toward the 30 s.
        Instant readyAt = clock.instant();
        signal(HandoverFile.Signal.READY, String.valueOf(ProcessHandle.current().pid()));
        poll(() -> {
            var go = HandoverFile.read(directory, handover.nonce(), HandoverFile.Signal.GO);
            if (go.isPresent()) {
                // Only the text "released", ignoring surrounding blanks, marks the device as
                // released; any other GO text leaves it false.
                deviceReleased = "released".equals(go.get().strip());
                fx.execute(onGo);
                return true;
            }
            // Strictly greater: at exactly 30 s the wait goes on for one more step.
            if (Duration.between(readyAt, clock.instant()).compareTo(GO_WITHIN) > 0) {
                log.line("no GO within " + GO_WITHIN.toSeconds() + " s after READY - standing down");
                fx.execute(otherwise);
                return true;
            }
            return false;
        });
    }

    /** Дали старата е пуснала фискалното устройство преди GO. */
    public boolean deviceReleased() {
        return deviceReleased;
    }

    public void shown() {
        shownSaid = true;
        signal(HandoverFile.Signal.SHOWN, String.valueOf(ProcessHandle.current().pid()));
    }

    public boolean shownSaid() {
        return shownSaid;
    }

    /** Щом старата си отиде – {@code then}; ако не си отиде до {@code within}, бива спряна. */
    public void whenOldGone(Duration within, Runnable then) {
        Instant from = clock.instant();
        // Lets end be asked only once. Polling then goes on until the PID is gone, and only then
        // does then run.
        boolean[] ended = {false};
        poll(() -> {
            if (!processes.alive(handover.oldPid())) {
                fx.execute(then);
                return true;
            }
            if (!ended[0] && Duration.between(from, clock.instant()).compareTo(within) > 0) {
                ended[0] = true;
                log.line("the old program (PID " + handover.oldPid() + ") did not leave within "
                        + within.toSeconds() + " s - ended");
                processes.end(handover.oldPid());
            }
            return false;
        });
    }

    /** Край на предаването: файловете му се махат и наблюдението спира. */
    public void finish() {
        HandoverFile.clear(directory, handover.nonce());
        watch.shutdownNow();
    }

    private void signal(HandoverFile.Signal signal, String text) {
        HandoverFile.signal(directory, handover.nonce(), signal, text);
    }

    /** Повтаря стъпката, докато не каже, че е готова. */
    private void poll(BooleanSupplier step) {
        // The array lets the step cancel its own future. Holding the lock while scheduling makes a
        // first run wait until task[0] is assigned.
        ScheduledFuture<?>[] task = new ScheduledFuture<?>[1];
        synchronized (task) {
            task[0] = watch.scheduleWithFixedDelay(() -> {
                synchronized (task) {
                    if (step.getAsBoolean()) {
                        // false leaves the running step uninterrupted.
                        task[0].cancel(false);
                    }
                }
            }, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
        }
    }
}
