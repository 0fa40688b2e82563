package bg.market.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Preferences of this machine, kept in a properties file in the till's home.
 */
public final class LocalPreferences {

    private static final Path FILE = TillHome.file("desktop.properties");

    private LocalPreferences() {
    }

    /**
     * Every read loads the file again, so a change written by another process shows up straight
     * away.
     */
    public static synchronized String get(String key, String fallback) {
        return load().getProperty(key, fallback);
    }

    /** A null value removes the key. */
    public static synchronized void set(String key, String value) {
        Properties properties = load();
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        try {
            Files.createDirectories(FILE.getParent());
            // Writing to a temporary file in the same directory and then moving it means a reader
            // never sees a half-written file.
            Path temporary = Files.createTempFile(FILE.getParent(), "desktop", ".tmp");
            try (OutputStream out = Files.newOutputStream(temporary)) {
                properties.store(out, "CTRL36 - desktop preferences of this machine");
            }
            // ATOMIC_MOVE throws if the file system cannot do it; the value is then not stored and
            // the temporary file stays behind.
            Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException remembered) {
            // A failed write is ignored; the value is just not remembered.
        }
    }

    private static Properties load() {
        Properties properties = new Properties();
        if (Files.exists(FILE)) {
            try (InputStream in = Files.newInputStream(FILE)) {
                // A file that cannot be read counts as empty, so the next set writes over all the
                // other keys it held.
                properties.load(in);
            } catch (IOException ignored) {
                // An unreadable file counts as empty.
            }
        }
        return properties;
    }
}
