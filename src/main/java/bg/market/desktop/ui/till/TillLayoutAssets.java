/*
 * Stores layout pictures under ids derived from their content: each id is a name-based UUID built
 * from the SHA-256 hex of the bytes, so the id can be checked against the bytes whenever they are
 * read or written. Reads look in the local directory first and fall back to pictures bundled on
 * the classpath, and both paths reject bytes whose id does not match. Writes go through a
 * temporary file that is moved into place. Static helpers collect the picture ids a layout refers
 * to, from its logo and from the picture-kind properties of its bands.
 */
package bg.market.desktop.ui.till;

import bg.market.desktop.TillHome;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class TillLayoutAssets {

    /**
     * Volatile, so the double-checked lazy creation in shared() hands other threads a fully built
     * instance.
     */
    private static volatile TillLayoutAssets shared;

    private final Path dir;

    public TillLayoutAssets(Path dir) {
        this.dir = dir;
    }

    public static TillLayoutAssets shared() {
        if (shared == null) {
            synchronized (TillLayoutAssets.class) {
                if (shared == null) {
                    shared = new TillLayoutAssets(TillHome.file("till-layouts", "assets"));
                }
            }
        }
        return shared;
    }

    public static UUID idOf(byte[] bytes) {
        // The fixed prefix and the hash make equal bytes always map to the same UUID, and any
        // change to the bytes changes the id.
        return UUID.nameUUIDFromBytes(("till-layout-asset:" + sha256(bytes)).getBytes(StandardCharsets.UTF_8));
    }

    public static List<UUID> named(TillLayout layout) {
        // A LinkedHashSet keeps first-seen order and drops repeats, so a picture used by both the
        // logo and a band is listed once.
        Set<UUID> named = new LinkedHashSet<>();
        if (layout == null) {
            return List.of();
        }
        if (layout.logo() != null && layout.logo().asset() != null) {
            named.add(layout.logo().asset());
        }
        for (TillLayout.Band band : layout.bands()) {
            // A null band, or one whose type BandSpec.of yields null for, contributes nothing.
            BandSpec.Type type = band == null ? null : BandSpec.of(band.type());
            if (type == null) {
                continue;
            }
            for (BandSpec.Prop prop : type.props()) {
                UUID id = prop.kind() == BandSpec.Kind.PICTURE ? picture(band, prop.key()) : null;
                if (id != null) {
                    named.add(id);
                }
            }
        }
        return List.copyOf(named);
    }

    public static UUID picture(TillLayout.Band band, String key) {
        Object value = band == null ? null : band.props().get(key);
        // Only a 36-character string counts as a picture id. The round-trip comparison also
        // rejects strings that UUID.fromString accepts but that do not print back the same way,
        // ignoring case.
        if (value instanceof String text && text.length() == 36) {
            try {
                UUID id = UUID.fromString(text);
                return id.toString().equalsIgnoreCase(text) ? id : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing from this JVM", e);
        }
    }

    public byte[] read(UUID id) {
        if (id == null) {
            return null;
        }
        Path file = file(id);
        // The bundled copy is tried only when there is no local file; a local file that exists but
        // fails the id check gives null without falling back.
        if (!Files.exists(file)) {
            return shipped(id);
        }
        try {
            byte[] bytes = Files.readAllBytes(file);
            // Bytes that no longer hash to the requested id are treated as absent.
            return idOf(bytes).equals(id) ? bytes : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] shipped(UUID id) {
        try (InputStream in = TillLayoutAssets.class
                .getResourceAsStream("/till-layouts/assets/" + id + ".img")) {
            if (in == null) {
                return null;
            }
            byte[] bytes = in.readAllBytes();
            return idOf(bytes).equals(id) ? bytes : null;
        } catch (IOException e) {
            return null;
        }
    }

    public boolean has(UUID id) {
        return read(id) != null;
    }

    public void write(UUID id, byte[] bytes) throws IOException {
        // The bytes must hash to the given id, so a file is never stored under a name that does
        // not match its content.
        if (id == null || bytes == null || !idOf(bytes).equals(id)) {
            throw new IllegalArgumentException("The picture is not the one named " + id);
        }
        Files.createDirectories(dir);
        // The temporary file sits in the same directory so the move can be atomic. The finally
        // block removes it if the write or the move fails, and does nothing after a successful
        // move.
        Path temporary = Files.createTempFile(dir, "asset", ".tmp");
        try {
            Files.write(temporary, bytes);
            Files.move(temporary, file(id), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private Path file(UUID id) {
        return dir.resolve(id + ".img");
    }
}
