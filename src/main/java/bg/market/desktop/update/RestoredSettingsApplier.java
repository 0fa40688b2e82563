package bg.market.desktop.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Puts back the settings the backend kept for this till.
 *
 * <p>Only two kinds of files may be written: {@code agent/company.json}
 * and the till files the settings package itself carries. Anything else
 * is skipped and said so.
 *
 * <p>{@code desktop.properties} is written without its developer and
 * edition keys. {@code company.json} is left alone when this till already
 * has a firm and EIK of its own.
 */
public final class RestoredSettingsApplier {

    /** {@code searchForDevice}: fiscal device settings came in, so the device should be searched for. */
    public record Result(boolean applied, boolean searchForDevice) {}

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Result NOTHING = new Result(false, false);

    private final Path home;
    private final Supplier<JsonNode> restored;
    private final BooleanSupplier tellApplied;

    public RestoredSettingsApplier(Path home, Supplier<JsonNode> restored,
                                   BooleanSupplier tellApplied) {
        this.home = home;
        this.restored = restored;
        this.tellApplied = tellApplied;
    }

    /** A file that cannot be written is skipped and keeps the result from counting as applied. */
    public Result apply() {
        JsonNode answer;
        try {
            // A throwing supplier counts the same as no answer: nothing is written and nothing is
            // told.
            answer = restored.get();
        } catch (RuntimeException e) {
            return NOTHING;
        }
        // Without "present" set to true, or without an array under "files", the answer is treated
        // as having nothing to restore.
        if (answer == null || !answer.path("present").asBoolean(false)
                || !answer.path("files").isArray()) {
            return NOTHING;
        }

        boolean complete = true;
        boolean searchForDevice = false;
        for (JsonNode item : answer.path("files")) {
            String path = item.path("path").asText("");
            try {
                // A malformed Base64 text throws IllegalArgumentException, which the catch below
                // turns into an incomplete restore for this one file.
                byte[] content = Base64.getDecoder().decode(item.path("content").asText(""));
                if (path.equals("agent/company.json")) {
                    writeFirm(content);
                } else if (path.startsWith("till/")
                        && SettingsPackageBuilder.allowedName(path.substring(5))) {
                    // One fiscal file with a protocol is enough to keep searchForDevice true for
                    // the whole run.
                    searchForDevice |= writeProperties(path.substring(5), content);
                } else {
                    System.out.println("settings-package: skipped a file this version does not take ("
                            + shown(path) + ")");
                }
            } catch (IOException | RuntimeException e) {
                // Later files are still tried, but the backend is not told the restore was
                // applied.
                complete = false;
                System.out.println("settings-package: not written (" + shown(path) + "): "
                        + e.getClass().getSimpleName());
            }
        }

        // The backend is told only when every file was written; the result counts as applied only
        // if that call also returns true.
        boolean told = complete && tellApplied.getAsBoolean();
        return new Result(told, searchForDevice && complete);
    }

    /**
     * Merges the restored keys into the file on disk.
     * {@code true} when fiscal settings with a protocol came in, so the device is searched for.
     */
    private boolean writeProperties(String name, byte[] content) throws IOException {
        // The developer and edition keys are stripped again here, even though the package is built
        // without them.
        byte[] data = "desktop.properties".equals(name)
                ? SettingsPackageBuilder.userKeysOnly(content) : content;
        Properties wanted = new Properties();
        try (InputStream in = new ByteArrayInputStream(data)) {
            wanted.load(in);
        }

        Path file = home.resolve(name);
        Properties kept = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                kept.load(in);
            }
        }
        boolean device = "fiscal.properties".equals(name);
        for (String key : wanted.stringPropertyNames()) {
            String value = wanted.getProperty(key);
            // Port and baud rate are stored under "restoredHint." keys, so the port and speed
            // already on disk stay in effect.
            if (device && (key.equals("port") || key.equals("baudRate"))) {
                // The restored port and speed may belong to another machine;
                // they are kept only as a hint.
                kept.setProperty("restoredHint." + key, value);
            } else {
                // Keys on disk that the package does not carry are kept, so this merges into the
                // file and never truncates it.
                kept.setProperty(key, value);
            }
        }

        Files.createDirectories(home);
        // Writing to a ".part" file and then moving it atomically means a crash leaves either the
        // old file or the new one, never a half-written file.
        Path part = home.resolve(name + ".part");
        try (OutputStream out = Files.newOutputStream(part)) {
            kept.store(out, "CTRL36 - " + name + " (settings put back from the archive)");
        }
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        // Only a fiscal file that carries a "protocol" key asks for a device search.
        return device && wanted.getProperty("protocol") != null;
    }

    /**
     * Writes {@code company.json} unless this till already has a firm and EIK of its own.
     */
    private void writeFirm(byte[] content) throws IOException {
        Path file = home.resolve("company.json");
        JsonNode firm = JSON.readTree(content);
        // A JSON value that is not an object, such as an array or a string, is skipped without a
        // word and does not count as a failure.
        if (!firm.isObject()) {
            return;
        }
        if (Files.exists(file)) {
            try {
                JsonNode own = JSON.readTree(Files.readString(file));
                // Both the firm and the EIK must be non-blank to keep the own file; a file with
                // only one of them is replaced.
                if (!own.path("firm").asText("").isBlank()
                        && !own.path("eik").asText("").isBlank()) {
                    return;
                }
            } catch (IOException | RuntimeException ignore) {
                // An unreadable own file is overwritten.
            }
        }
        Files.createDirectories(home);
        Path part = home.resolve("company.json.part");
        Files.writeString(part, JSON.writerWithDefaultPrettyPrinter().writeValueAsString(firm),
                StandardCharsets.UTF_8);
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static String shown(String path) {
        // Control characters, including CR and LF, become "?" so a crafted path cannot add lines
        // to the log; the result is cut to 80 characters.
        String one = path.replaceAll("[\\r\\n\\p{Cntrl}]", "?");
        return one.length() > 80 ? one.substring(0, 80) : one;
    }
}
