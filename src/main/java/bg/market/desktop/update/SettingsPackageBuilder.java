/*
 * Gathers the allowed settings files from the till's home folder, each at most MAX_BYTES, strips
 * the developer and edition keys from desktop.properties, and packs the files under "till/" names
 * into an in-memory zip headed by a JSON manifest. A sorted TreeMap gives the same order to zip
 * entries, manifest entries and the fingerprint, so the same files always yield the same
 * fingerprint. RestoredSettingsApplier uses allowedName and userKeysOnly when it writes restored
 * files back. Any failure while reading, packing or hashing becomes a null result, not an
 * exception.
 */
package bg.market.desktop.update;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs this till's settings files into a zip archive with a manifest.
 *
 * <p>The archive carries exactly these things:
 * {@code fiscal.properties}, {@code quick-keys.properties},
 * {@code pos-buttons.properties}, the per-operator quick-group and tile-layout
 * files, and {@code desktop.properties} without its developer.* and edition.* keys.
 */
public final class SettingsPackageBuilder {

    /**
     * 262144 bytes is 256 KiB, the limit for each source file and again for the finished zip.
     */
    public static final int MAX_BYTES = 262144;

    static final Set<String> FILES = Set.of("fiscal.properties", "quick-keys.properties",
            "pos-buttons.properties", "desktop.properties");

    /**
     * Accepts "quick-groups.properties" or, for example, "tile-layout-op7.properties". The suffix
     * after the hyphen has 1 to 64 letters, digits or hyphens, so a name containing a dot, slash
     * or underscore there does not match.
     */
    static final Pattern PER_OPERATOR =
            Pattern.compile("(quick-groups|tile-layout)(-[A-Za-z0-9-]{1,64})?\\.properties");

    /**
     * Key prefixes of {@code desktop.properties} that never go from one till to another.
     */
    static final List<String> DESKTOP_NOT = List.of("developer.", "edition.");

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path home;
    private final Clock clock;
    private final String appVersion;

    public record Built(byte[] zip, String fingerprint) {}

    public SettingsPackageBuilder(Path home, Clock clock, String appVersion) {
        this.home = home;
        this.clock = clock;
        // A null version becomes an empty string, so the manifest always holds a string.
        this.appVersion = appVersion == null ? "" : appVersion;
    }

    /**
     * A null name is refused. The same check covers both local file names and restored "till/"
     * names.
     */
    static boolean allowedName(String name) {
        return name != null && (FILES.contains(name) || PER_OPERATOR.matcher(name).matches());
    }

    static byte[] userKeysOnly(byte[] content) {
        StringBuilder out = new StringBuilder();
        // ISO-8859-1 maps each byte to exactly one char and back, so kept lines round-trip byte
        // for byte. Lines are split on any line break and rejoined with '\n'. The strip lets an
        // indented "  developer.x=1" still be dropped.
        for (String line : new String(content, StandardCharsets.ISO_8859_1).split("\\R")) {
            String key = line.strip();
            if (DESKTOP_NOT.stream().noneMatch(key::startsWith)) {
                out.append(line).append('\n');
            }
        }
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The archive, or {@code null} when there is nothing to send, it is too big or reading fails. */
    public Built build() {
        try {
            Map<String, byte[]> files = new TreeMap<>();
            if (Files.isDirectory(home)) {
                try (Stream<Path> list = Files.list(home)) {
                    for (Path file : list.sorted().toList()) {
                        String name = file.getFileName().toString();
                        // A file over the limit is skipped on its own and does not fail the build.
                        if (allowedName(name) && Files.isRegularFile(file)
                                && Files.size(file) <= MAX_BYTES) {
                            byte[] content = Files.readAllBytes(file);
                            files.put("till/" + name,
                                    "desktop.properties".equals(name) ? userKeysOnly(content) : content);
                        }
                    }
                }
            }
            // When no file qualifies, no archive is built, so the sync has nothing to send.
            if (files.isEmpty()) {
                return null;
            }

            ObjectNode manifest = JSON.createObjectNode();
            manifest.put("v", 1);
            manifest.put("createdAt", clock.instant().toString());
            manifest.put("appVersion", appVersion);
            ArrayNode listed = manifest.putArray("files");
            // The fingerprint covers every path and content, each followed by a zero byte.
            MessageDigest all = MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                listed.addObject().put("path", e.getKey()).put("sha256", sha256(e.getValue()));
                all.update(e.getKey().getBytes(StandardCharsets.UTF_8));
                // The zero byte separates path from content, so path "a" with content "bc" hashes
                // differently from path "ab" with content "c".
                all.update((byte) 0);
                all.update(e.getValue());
                all.update((byte) 0);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                put(zip, "manifest.json", JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(manifest));
                for (Map.Entry<String, byte[]> e : files.entrySet()) {
                    put(zip, e.getKey(), e.getValue());
                }
            }
            // Files that are each under the limit can still add up to a zip over it. In that case
            // the whole archive is refused.
            return bytes.size() > MAX_BYTES
                    ? null
                    : new Built(bytes.toByteArray(), HexFormat.of().formatHex(all.digest()));
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            return null;
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    private static String sha256(byte[] content) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    }
}
