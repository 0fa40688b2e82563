package bg.market.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

/**
 * The settings a signed-in operator owns, stored per operator on this till
 * and applied to {@link AppSettings} at sign-in.
 */
public final class OperatorSettings {

    private static final Path DIR = TillHome.dir();
    private static final String STALE_SECONDS_KEY = "staleLockThresholdSeconds";
    private static final String STALE_DISABLED_KEY = "staleLockDisabled";
    private static final String FOCUS_SECONDS_KEY = "focusReturnSeconds";
    private static final String KEYBOARD_KEY = "virtualKeyboard";

    private static final long DEFAULT_STALE_SECONDS = 30;
    private static final boolean DEFAULT_STALE_DISABLED = false;
    private static final long DEFAULT_FOCUS_SECONDS = 10;
    private static final boolean DEFAULT_KEYBOARD = true;

    /** Whose settings are live right now - kept so {@link #save} can write
        them back without the caller knowing who is signed in. */
    private static volatile UUID current;

    private OperatorSettings() {
    }

    /**
     * Resets the settings to their defaults, then applies those stored for
     * {@code userId}. A null user, or one without a readable file, keeps the
     * defaults.
     */
    public static void loadFor(UUID userId) {
        // Set before the file is read, so save() writes to this operator's file even when none
        // exists yet.
        current = userId;

        // Defaults first, so nothing of a previous operator stays applied.
        AppSettings.staleLockThresholdSeconds = DEFAULT_STALE_SECONDS;
        AppSettings.staleLockDisabled = DEFAULT_STALE_DISABLED;
        AppSettings.focusReturnSeconds = DEFAULT_FOCUS_SECONDS;
        AppSettings.virtualKeyboard = DEFAULT_KEYBOARD;

        // Nobody signed in: only the defaults apply, and save() will do nothing.
        if (userId == null) return;

        Path file = fileFor(userId);
        if (!Files.exists(file)) return;

        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // An unreadable file leaves the defaults.
            return;
        }

        AppSettings.staleLockThresholdSeconds = readLong(properties, STALE_SECONDS_KEY, DEFAULT_STALE_SECONDS);
        // parseBoolean reads anything but "true" (any case) as false. A garbled value therefore
        // means false here, not the default.
        AppSettings.staleLockDisabled = Boolean.parseBoolean(
                properties.getProperty(STALE_DISABLED_KEY, String.valueOf(DEFAULT_STALE_DISABLED)));
        AppSettings.focusReturnSeconds = readLong(properties, FOCUS_SECONDS_KEY, DEFAULT_FOCUS_SECONDS);
        AppSettings.virtualKeyboard = Boolean.parseBoolean(
                properties.getProperty(KEYBOARD_KEY, String.valueOf(DEFAULT_KEYBOARD)));
    }

    /**
     * Writes the current operator's settings. Does nothing when nobody is
     * signed in.
     */
    public static void save() {
        UUID userId = current;
        if (userId == null) return;

        Properties properties = new Properties();
        // All four values are written every time, and the file is replaced whole. A saved file
        // always holds the full set.
        properties.setProperty(STALE_SECONDS_KEY, String.valueOf(AppSettings.staleLockThresholdSeconds));
        properties.setProperty(STALE_DISABLED_KEY, String.valueOf(AppSettings.staleLockDisabled));
        properties.setProperty(FOCUS_SECONDS_KEY, String.valueOf(AppSettings.focusReturnSeconds));
        properties.setProperty(KEYBOARD_KEY, String.valueOf(AppSettings.virtualKeyboard));

        try {
            Files.createDirectories(DIR);
            try (OutputStream out = Files.newOutputStream(fileFor(userId))) {
                properties.store(out, "CTRL36 - settings for operator " + userId);
            }
        } catch (IOException ignored) {
            // A failed write is ignored; the settings stay in memory.
        }
    }

    /** Absent or corrupt values read as the fallback. */
    private static long readLong(Properties properties, String key, long fallback) {
        try {
            // " 45 " reads as 45. "45s" or an empty value reads as the fallback.
            return Long.parseLong(properties.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException corrupt) {
            return fallback;
        }
    }

    /** One file per operator, named by the user id. */
    private static Path fileFor(UUID userId) {
        return DIR.resolve("settings-" + userId + ".properties");
    }
}
