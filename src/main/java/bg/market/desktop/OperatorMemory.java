package bg.market.desktop;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * What a single operator arranged on this till, kept in one properties file
 * per operator.
 */
public final class OperatorMemory {

    private static final Path DIR = TillHome.dir();

    /** Scheduled saves run on this single daemon thread. */
    private static final java.util.concurrent.ScheduledExecutorService WRITER =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(task -> {
                Thread t = new Thread(task, "operator-memory");
                t.setDaemon(true);          // never the thing that keeps the till open
                return t;
            });

    /** The values of the current operator only. */
    private static final java.util.Properties VALUES = new java.util.Properties();

    /** At most one save scheduled at a time. */
    private static final java.util.concurrent.atomic.AtomicBoolean SAVE_PENDING =
            new java.util.concurrent.atomic.AtomicBoolean();

    private static volatile UUID current;

    private OperatorMemory() {
    }

    /**
     * Writes any pending values of the previous operator, then loads those of
     * {@code userId}. A null user loads nothing.
     */
    public static void loadFor(UUID userId) {
        // Must run before current changes, because flush writes VALUES to the file of whoever is
        // current.
        flush();   // the departing operator's pending values, to their file
        current = userId;
        // Cleared even for a null user, so nothing of the previous operator can be recalled.
        VALUES.clear();
        if (userId == null) return;

        Path file = fileFor(userId);
        if (!Files.exists(file)) return;
        try (java.io.InputStream in = Files.newInputStream(file)) {
            VALUES.load(in);
        } catch (java.io.IOException ignored) {
            // An unreadable file starts from empty values.
            VALUES.clear();
        }
    }

    /**
     * Remember one value; null or blank erases it. The write is only
     * scheduled here.
     */
    public static void remember(String key, String value) {
        // With no operator loaded, values are not kept at all.
        if (current == null || key == null) return;

        String was = VALUES.getProperty(key);
        if (value == null || value.isBlank()) {
            if (was == null) return;                 // nothing to erase
            VALUES.remove(key);
        } else {
            // An unchanged value schedules no write.
            if (value.equals(was)) return;
            VALUES.setProperty(key, value);
        }

        scheduleSave();
    }

    /**
     * Example: 0.123456 is stored as "0.1235".
     */
    public static void remember(String key, double value) {
        // Rounded to four decimals so the file stays readable.
        remember(key, String.valueOf(Math.round(value * 10_000.0) / 10_000.0));
    }

    /** The remembered value, or {@code fallback} when it is absent or blank. */
    public static String recall(String key, String fallback) {
        String value = VALUES.getProperty(key);
        return value == null || value.isBlank() ? fallback : value;
    }

    public static double recall(String key, double fallback) {
        try {
            // The fallback goes through as a string, so an absent key parses back to exactly the
            // fallback. Surrounding spaces are trimmed.
            return Double.parseDouble(recall(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException corrupt) {
            // A corrupt value reads as the fallback.
            return fallback;
        }
    }

    /** Coalesces changes into one write a second later. */
    private static void scheduleSave() {
        // Only the first change after a write schedules one. Later changes within that second are
        // written by the same flush, which stores the latest VALUES.
        if (SAVE_PENDING.compareAndSet(false, true)) {
            WRITER.schedule(OperatorMemory::flush, 1, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /** Writes pending values now; does nothing when nothing is pending. */
    public static synchronized void flush() {
        // The flag is cleared before writing, so a change made during the write schedules a fresh
        // save.
        if (!SAVE_PENDING.getAndSet(false)) return;      // nothing to write
        UUID userId = current;
        if (userId == null) return;
        try {
            Files.createDirectories(DIR);
            try (java.io.OutputStream out = Files.newOutputStream(fileFor(userId))) {
                VALUES.store(out, "CTRL36 - what operator " + userId + " arranged for themselves");
            }
        } catch (java.io.IOException ignored) {
            // A failed write is ignored; the values stay in memory.
        }
    }

    /** One file per operator, named by the user id. */
    private static Path fileFor(UUID userId) {
        return DIR.resolve("layout-" + userId + ".properties");
    }
}
