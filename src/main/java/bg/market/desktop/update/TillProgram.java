package bg.market.desktop.update;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * <strong>What this till program is, and which file it keeps itself in.</strong>
 *
 * <p>A till runs either the installed {@code app/desktop-app.jar} or a pushed build
 * under {@code ProgramData/.../agent/app/<version>/desktop-app.jar}. Which one is
 * derived here from the jar's location and the {@code version.txt} beside it.
 *
 * <p>A jar outside an installation (no {@code launcher.jar} and {@code version.txt}
 * in the app directory) is refused.
 */
public final class TillProgram {

    /** The till program's file name. */
    public static final String DESKTOP_JAR = "desktop-app.jar";

    /**
     * The till program this process runs, and where the pushed builds live.
     *
     * @param jar         the {@code desktop-app.jar} this process runs from
     * @param appRoot     the {@code app} directory of the installation
     * @param overlayRoot {@code ProgramData/.../agent/app}, which holds the pushed builds
     * @param version     the version this process runs, from the {@code version.txt} beside it
     */
    public record Self(Path jar, Path appRoot, Path overlayRoot, String version) {
    }

    /**
     * The program a restarting till would return to.
     *
     * @param jar     the jar to run; may be null when only the version is known
     * @param version the version of that program
     */
    public record Target(Path jar, String version) {
    }

    private TillProgram() {
    }

    /** The jar this process was started from, if it was started from one at all. */
    public static Optional<Path> ownJar() {
        try {
            // The code source location is a URI; toURI turns a path with spaces, "%20" in the URL,
            // into a usable Path.
            Path location = Path.of(TillProgram.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            // Run from a classes directory, the location is a directory, so no jar is reported.
            return Files.isRegularFile(location) ? Optional.of(location) : Optional.empty();
        } catch (URISyntaxException | RuntimeException ex) {
            // A directory of classes or an unmapped code source.
            return Optional.empty();
        }
    }

    /** The {@code agent/app} directory under the given ProgramData, else under {@code C:/ProgramData}. */
    public static Path overlayRoot(String programDataEnv) {
        // A null or blank environment value falls back to the default root rather than resolving
        // against the working directory.
        String base = programDataEnv == null || programDataEnv.isBlank()
                ? "C:/ProgramData" : programDataEnv;
        return InstallNames.pick(Path.of(base)).resolve("agent").resolve("app");
    }

    /**
     * What this till runs — or a short reason why that cannot be said.
     *
     * @param reason filled in with the reason when empty is returned
     */
    public static Optional<Self> detect(Path ownJar, Path appRoot, Path overlayRoot, String[] reason) {
        if (ownJar == null) {
            return refuse(reason, "not started from a jar");
        }
        if (appRoot == null || !Files.isRegularFile(appRoot.resolve("launcher.jar"))
                || !Files.isRegularFile(appRoot.resolve("version.txt"))) {
            return refuse(reason, "not started from an installation (no launcher.jar and version.txt in "
                    + appRoot + ")");
        }
        // Normalised before the parent walk below, so "a/./b" or "x/../app" spellings still yield
        // the right version directory.
        Path jar = ownJar.toAbsolutePath().normalize();
        // Either the installed jar in <appRoot>/desktop-app.jar, or a pushed build
        // in <overlayRoot>/<version>/desktop-app.jar.
        boolean installed = samePath(jar, appRoot.resolve(DESKTOP_JAR));
        Path versioned = jar.getParent();
        // A pushed build must sit exactly two levels below the overlay root:
        // overlayRoot/<version>/desktop-app.jar. A deeper or shallower jar is refused.
        boolean pushed = versioned != null && versioned.getParent() != null
                && samePath(versioned.getParent(), overlayRoot)
                && jar.getFileName().toString().equalsIgnoreCase(DESKTOP_JAR);
        if (!installed && !pushed) {
            return refuse(reason, "the till program " + jar
                    + " is neither the installed one nor an update's");
        }
        // The version is read beside the jar actually running, not from the app directory, so a
        // pushed build reports its own version.
        String version = read(jar.resolveSibling("version.txt"));
        if (version == null) {
            return refuse(reason, "no version.txt beside " + jar);
        }
        return Optional.of(new Self(jar, appRoot.toAbsolutePath().normalize(),
                overlayRoot.toAbsolutePath().normalize(), version));
    }

    /**
     * The program a till should restart onto: the pushed build the pointer file names,
     * if its {@code version.txt} and jar are there, else the installed one.
     */
    public static Target target(Self self) {
        Path installedJar = self.appRoot().resolve(DESKTOP_JAR);
        String installedVersion = read(self.appRoot().resolve("version.txt"));
        // With a launcher-core.jar installed, desktop.txt is read first and
        // current.txt is the fallback.
        boolean splitPointers = Files.isRegularFile(self.appRoot().resolve("launcher-core.jar"));
        // When a launcher-core.jar is installed, desktop.txt wins and current.txt is consulted
        // only if desktop.txt is missing or empty.
        Optional<String> named = splitPointers
                ? pointed(self.overlayRoot(), "desktop.txt")
                        .or(() -> pointed(self.overlayRoot(), "current.txt"))
                : pointed(self.overlayRoot(), "current.txt");
        // A pointer value such as "../x" that resolves outside the overlay root, or to the root
        // itself, is dropped here; the normalize is what makes startsWith catch it.
        Optional<Path> dir = named
                .map(v -> self.overlayRoot().resolve(v).normalize())
                .filter(d -> d.startsWith(self.overlayRoot()) && !d.equals(self.overlayRoot()))
                .filter(d -> Files.isRegularFile(d.resolve("version.txt")));
        // Both the refused-marker and the newer-than-installed checks apply only with split
        // pointers. Without them, any named build with its files present is a target, even an
        // older one.
        if (splitPointers) {
            // A build with a refused-<version>.txt marker is skipped.
            dir = dir.filter(d -> !Files.exists(
                    self.overlayRoot().resolve("refused-" + d.getFileName() + ".txt")));
            // A pushed build not newer than the installed one is never a target.
            dir = dir.filter(d -> installedVersion == null
                    || TillProgram.compare(d.getFileName().toString(), installedVersion) > 0);
        }
        Optional<Path> jar = dir.map(d -> d.resolve(DESKTOP_JAR))
                .filter(file -> Files.isRegularFile(file));
        if (jar.isPresent()) {
            return new Target(jar.get(), read(jar.get().resolveSibling("version.txt")));
        }
        // The installed jar is returned even if its file is absent; callers compare paths, not
        // existence.
        return new Target(installedJar, installedVersion);
    }

    /** The program this till should be running, if that is not the one it is. */
    public static Optional<Target> pending(Self self) {
        Target target = target(self);
        // A target that is the running jar, by any spelling, means nothing is pending.
        return samePath(target.jar(), self.jar()) ? Optional.empty() : Optional.of(target);
    }

    /**
     * Does this build contain {@link HandoverTakeover}? Anything unreadable means no.
     *
     * <p>It is asked by the class's entry name inside the jar.
     */
    public static boolean takesHandover(Path jar) {
        if (jar == null) {
            return false;
        }
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(jar.toFile())) {
            // Looked up by entry name only, so the class is never loaded from the other jar.
            return zip.getEntry(HandoverTakeover.class.getName().replace('.', '/') + ".class") != null;
        } catch (java.io.IOException | RuntimeException ex) {
            return false;
        }
    }

    /** Same file, spelled any way (case, symlinks). */
    public static boolean samePath(Path a, Path b) {
        if (a == null || b == null) {
            return false;
        }
        // Compared without case, which fits case-insensitive Windows paths but treats "A" and "a"
        // as one file elsewhere.
        return canonical(a).equalsIgnoreCase(canonical(b));
    }

    private static String canonical(Path path) {
        try {
            // toRealPath resolves symlinks but fails on a missing file; the fallback still lets
            // two absent paths compare by their normalised spelling.
            return path.toRealPath().toString();
        } catch (java.io.IOException | RuntimeException ex) {
            return path.toAbsolutePath().normalize().toString();
        }
    }

    private static Optional<String> pointed(Path overlayRoot, String pointer) {
        String name = read(overlayRoot.resolve(pointer));
        return name == null || name.isEmpty() ? Optional.empty() : Optional.of(name);
    }

    static String read(Path file) {
        try {
            if (!Files.isRegularFile(file)) {
                return null;
            }
            // A leading UTF-8 byte order mark, as some Windows editors write, would otherwise
            // become part of the version string.
            return Files.readString(file, StandardCharsets.UTF_8).replace("\ufeff", "").strip();
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /** Version compare: dotted numeric core, then release over prerelease ("…-rc1"). */
    public static int compare(String a, String b) {
        // Split at the first "-" only, so "1.2-rc-1" keeps "rc-1" as its prerelease.
        String[] pa = a.split("-", 2);
        String[] pb = b.split("-", 2);
        String[] na = pa[0].split("\\.");
        String[] nb = pb[0].split("\\.");
        // Missing parts count as zero, so "1.2" equals "1.2.0"; non-numeric parts also count as
        // zero.
        for (int i = 0; i < Math.max(na.length, nb.length); i++) {
            long x = i < na.length ? number(na[i]) : 0;
            long y = i < nb.length ? number(nb[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        boolean sa = pa.length > 1;
        boolean sb = pb.length > 1;
        if (sa != sb) {
            // A release sorts above its prerelease: "1.2" > "1.2-rc1".
            return sa ? -1 : 1;
        }
        // Prerelease tags compare as plain text without case, so "rc10" < "rc2".
        return sa ? Integer.signum(pa[1].toLowerCase(java.util.Locale.ROOT)
                .compareTo(pb[1].toLowerCase(java.util.Locale.ROOT))) : 0;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * The reason array is an out-parameter; a null or empty array just drops the reason.
     */
    private static Optional<Self> refuse(String[] reason, String why) {
        if (reason != null && reason.length > 0) {
            reason[0] = why;
        }
        return Optional.empty();
    }
}
