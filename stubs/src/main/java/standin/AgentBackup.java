// Stands in for the till agent's backups: an archive of ServicesStandIn's store (and the till's last settings
// package), zipped and encrypted with the recovery code, written to ~/market-agent/backups; the list of them,
// the nightly setting, the recovery code and whether it is due to be shown, and a restore from an archive.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;
import standin.ServicesStandIn.Refusal;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class AgentBackup {

    private static final DateTimeFormatter FILE = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final ServicesStandIn store;
    /** The collections and single documents of the store: the seed's and those written since. */
    private final Set<String> collections = new LinkedHashSet<>();
    private final Set<String> documents = new LinkedHashSet<>();
    private String code;
    private boolean enabled = true;
    private int hour = 2;
    private String lastError;

    AgentBackup(ServicesStandIn store) {
        this.store = store;
        Path seed = Path.of(System.getProperty("standin.seed", "stubs/seed.json"));
        try {
            if (Files.isRegularFile(seed)) {
                ServicesStandIn.JSON.readTree(seed.toFile()).properties()
                        .forEach(e -> (e.getValue().isArray() ? collections : documents).add(e.getKey()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps the paths the services wrote to, so a backup takes them too. */
    void seen(Call call, JsonNode answer) {
        if (call.method().equals("POST") && answer != null
                && store.get(call.path() + "/" + answer.path("id").asText()) != null) {
            collections.add(call.path());
        } else if (call.method().equals("PUT") || call.method().equals("PATCH")) {
            documents.add(call.path());
        }
    }

    /** The recovery code: made once for the till and kept, as are the archives it opens. */
    String code() {
        if (code != null) return code;
        StringBuilder made = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            made.append(i > 0 && i % 4 == 0 ? "-" : "").append(LETTERS.charAt(Agent.RANDOM.nextInt(LETTERS.length())));
        }
        try {
            Path kept = Agent.home().resolve("recovery-code.txt");
            if (!Files.isRegularFile(kept)) Files.writeString(kept, made);
            return code = Files.readString(kept).strip();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Due once an archive is made with the code, until the user says it is kept. */
    ObjectNode codeState() {
        Path confirmed = Agent.home().resolve("recovery-code-confirmed.txt");
        try {
            return ServicesStandIn.JSON.createObjectNode()
                    .put("shouldShow", !archives().isEmpty() && !Files.isRegularFile(confirmed))
                    .put("confirmedAt", Files.isRegularFile(confirmed) ? Files.readString(confirmed).strip() : null)
                    .put("backups", archives().size());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    ObjectNode confirm() {
        try {
            Files.writeString(Agent.home().resolve("recovery-code-confirmed.txt"), Instant.now().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return codeState();
    }

    void settings(JsonNode asked) {
        enabled = asked.path("enabled").asBoolean(enabled);
        hour = asked.path("hour").asInt(hour);
    }

    ObjectNode status() {
        ObjectNode b = ServicesStandIn.JSON.createObjectNode().put("enabled", enabled).put("hour", hour)
                .put("running", false).put("lastError", lastError);
        ArrayNode local = b.putArray("local");
        for (Path file : archives()) {
            try {
                local.addObject().put("file", file.getFileName().toString())
                        .put("createdAt", Files.getLastModifiedTime(file).toInstant().toString())
                        .put("bytes", Files.size(file)).put("uploaded", false);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (!local.isEmpty()) b.set("lastOk", local.get(0).get("createdAt"));
        return b.put("canRestore", !local.isEmpty());
    }

    /** The archives on this till, newest first. */
    private java.util.List<Path> archives() {
        try (Stream<Path> files = Files.list(Agent.home("backups"))) {
            return files.filter(f -> f.getFileName().toString().endsWith(".zip.enc"))
                    .sorted((a, b) -> b.getFileName().compareTo(a.getFileName())).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes the archive now: the store's documents by path and the last settings package. */
    ObjectNode run() {
        try {
            ObjectNode documents = ServicesStandIn.JSON.createObjectNode();
            for (String collection : collections) {
                store.under(collection).forEach(path -> documents.set(path, store.get(path)));
            }
            for (String path : this.documents) {
                if (store.get(path) != null) documents.set(path, store.get(path));
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("store.json"));
                out.write(ServicesStandIn.JSON.writeValueAsBytes(documents));
                Path settings = Agent.home().resolve("settings-package.zip");
                if (Files.isRegularFile(settings)) {
                    out.putNextEntry(new ZipEntry("settings-package.zip"));
                    out.write(Files.readAllBytes(settings));
                }
            }
            Instant now = Instant.now();
            byte[] iv = new byte[12];
            Agent.RANDOM.nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, code(), iv).doFinal(zip.toByteArray());
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(iv);
            file.write(sealed);
            Files.write(Agent.home("backups").resolve("backup-" + FILE.format(now) + ".zip.enc"), file.toByteArray());
            lastError = null;
        } catch (IOException | GeneralSecurityException e) {
            lastError = "Архивът не се направи: " + e.getMessage();
            throw new Refusal(500, lastError);
        }
        // Answers started true although the archive is already written by this point. A failure
        // has already come back as the 500 refusal, with lastError kept for status().
        return ServicesStandIn.JSON.createObjectNode().put("started", true);
    }

    /** Puts the store back as an archive of this till holds it; the code must open it. */
    ObjectNode restore(JsonNode asked) {
        if (asked.hasNonNull("id")) {
            throw new Refusal(403, "Лицензът не включва архиви на сървъра.");
        }
        Path file = Agent.home("backups").resolve(Path.of(asked.path("file").asText()).getFileName().toString());
        if (!Files.isRegularFile(file)) throw ServicesStandIn.notFound(asked.path("file").asText());
        JsonNode documents = null;
        try {
            byte[] bytes = Files.readAllBytes(file);
            byte[] zip = cipher(Cipher.DECRYPT_MODE, asked.path("code").asText(), Arrays.copyOf(bytes, 12))
                    .doFinal(bytes, 12, bytes.length - 12);
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    if (entry.getName().equals("store.json")) documents = ServicesStandIn.JSON.readTree(in.readAllBytes());
                }
            }
        } catch (GeneralSecurityException wrongCode) {
            throw new Refusal(400, "Кодът за възстановяване не отваря този архив.");
        } catch (IOException e) {
            throw new Refusal(500, "Архивът не се прочете: " + e.getMessage());
        }
        run();
        for (String collection : collections) {
            store.under(collection).forEach(store::remove);
        }
        documents.properties().forEach(e -> store.put(e.getKey(), e.getValue()));
        return ServicesStandIn.JSON.createObjectNode().put("started", true);
    }

    /** The till's settings package, kept as the last one it sent. */
    ObjectNode settingsPackage(JsonNode body) {
        // Only the JSON node type is checked here. The bytes are stored as they arrive, without
        // being opened as a zip.
        if (!(body instanceof BinaryNode zip)) throw new Refusal(400, "Пакетът с настройки не е zip.");
        try {
            Files.write(Agent.home().resolve("settings-package.zip"), zip.binaryValue());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ServicesStandIn.JSON.createObjectNode().put("bytes", zip.binaryValue().length)
                .put("receivedAt", Instant.now().toString());
    }

    /** AES-GCM with a key made from the recovery code (letters and digits only, upper case). */
    private static Cipher cipher(int mode, String code, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(code.replaceAll("[^A-Za-z0-9]", "")
                .toUpperCase(Locale.ROOT).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
