package bg.market.desktop.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

/**
 * Намира и пише маркера <code>desktop-ok-&lt;версия&gt;</code>.
 */
public final class DesktopOk {

    private DesktopOk() {
    }

    /**
     * Маркерът на една версия в дадената папка.
     */
    public static Path marker(Path directory, String version) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so
        // "1.4.0 beta/2" gives "desktop-ok-1.4.0_beta_2.txt"; two versions that differ only in
        // such characters share one marker.
        return directory.resolve("desktop-ok-" + version.replaceAll("[^A-Za-z0-9._-]", "_") + ".txt");
    }

    /**
     * Записва маркера – чрез временен файл и преименуване, та никой да не прочете
     * половин запис.
     *
     * @return успех
     */
    public static boolean write(Path directory, String version, Instant now, long pid) {
        if (directory == null || version == null || version.isBlank()) {
            return false;
        }
        try {
            Files.createDirectories(directory);
            // The name is built from the stripped version, so " 1.4.0 " and "1.4.0" write the same
            // marker.
            Path target = marker(directory, version.strip());
            Path temp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(temp, now + " pid " + pid + System.lineSeparator(), StandardCharsets.UTF_8);
            // ATOMIC_MOVE throws where the file system cannot rename atomically; that lands in the
            // catch and the result is false, and the temp file is left behind.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Своята версия – от <code>self</code>, иначе от <code>version.txt</code> до jar-а,
     * иначе <code>null</code>.
     */
    public static String ownVersion(TillProgram.Self self) {
        // A given self wins even when its version is null; the version.txt next to the jar is read
        // only when self is absent.
        if (self != null) {
            return self.version();
        }
        return TillProgram.ownJar()
                .map(jar -> TillProgram.read(jar.resolveSibling("version.txt")))
                .orElse(null);
    }
}
