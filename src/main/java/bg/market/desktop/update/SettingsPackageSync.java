package bg.market.desktop.update;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Decides when this till's settings are worth sending again, and sends.
 *
 * <p>Every five minutes the package is built from the current files.
 * Changed content is sent at once; unchanged content goes out again only
 * after twenty-four hours.
 *
 * <p>The fingerprint is a plain SHA-256 over these files. It only says
 * whether the content has changed since the last sending.
 */
public final class SettingsPackageSync {

    /** What has not changed goes out this often. */
    static final Duration EVERY = Duration.ofHours(24);

    /** How often it looks. */
    static final Duration LOOK = Duration.ofMinutes(5);

    private final Supplier<SettingsPackageBuilder> builder;
    private final Predicate<byte[]> sender;
    private final Supplier<Instant> now;

    /** The last package sent successfully, and when. */
    private String sentFingerprint;
    private Instant sentAt;

    public SettingsPackageSync(Supplier<SettingsPackageBuilder> builder,
                               Predicate<byte[]> sender, Supplier<Instant> now) {
        this.builder = builder;
        this.sender = sender;
        this.now = now;
    }

    /** Built from the current files every time — never a stale snapshot. */
    public synchronized void tick() {
        try {
            SettingsPackageBuilder.Built built = builder.get().build();
            if (built == null) {
                return;
            }
            Instant at = now.get();
            boolean same = built.fingerprint().equals(sentFingerprint);
            // Unchanged content goes out again once 24 h have passed since the last successful
            // send; with no successful send yet, it is sent every time.
            if (same && sentAt != null && Duration.between(sentAt, at).compareTo(EVERY) < 0) {
                return;
            }
            // Send and only afterwards note it — a failed send counts
            // as not sent, and is tried again in five minutes.
            if (sender.test(built.zip())) {
                sentFingerprint = built.fingerprint();
                sentAt = at;
            }
        } catch (RuntimeException e) {
            // One failing round does not stop the next one.
        }
    }

    /** Looks first after one minute, then every {@link #LOOK}, on a daemon thread. */
    public ScheduledExecutorService start() {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
                r -> {
                    Thread t = new Thread(r, "settings-package");
                    t.setDaemon(true);
                    return t;
                });
        // With a fixed delay, a slow send pushes the next round back, so two rounds never overlap.
        timer.scheduleWithFixedDelay(this::tick, 1, LOOK.toMinutes(), TimeUnit.MINUTES);
        return timer;
    }
}
