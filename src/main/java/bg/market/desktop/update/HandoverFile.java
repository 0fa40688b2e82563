package bg.market.desktop.update;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * Предаването на касата на по-нова програма: файлът {@code handover-<nonce>.json}, който старата
 * пише, а новата взема (веднъж и само от свой потребител, докато е в срок), и сигналните файлове
 * {@code handover-<nonce>.<сигнал>}, с които двете си говорят.
 */
public final class HandoverFile {

    /** Докога новата може да вземе предаването. */
    public static final Duration TTL = Duration.ofMinutes(2);

    /** Версията на формата. */
    static final int FORMAT = 1;

    /**
     * Unknown fields are ignored, so a file with fields this reader lacks still reads. The time
     * module reads the Instant fields.
     */
    private static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final SecureRandom RANDOM = new SecureRandom();

    public enum Signal { STARTED, READY, GO, SHOWN, FAILED, CANCEL }

    /** Влязлата сесия, която новата продължава. */
    public record Session(String token, long expiresInMinutes, UUID userId, String username,
                          String fullName, String role, UUID registerId, String registerName) {
    }

    /** Прозорецът на старата програма. */
    public record WindowState(boolean fullScreen, boolean maximized, boolean iconified,
                              double x, double y, double width, double height,
                              double sceneWidth, double sceneHeight) {
    }

    /**
     * Всичко предадено: кой, на кого, до кога, сесията (или null – екранът за вход), събитията
     * на касата, прозорецът, отвореният модул или началният екран и безплатната версия.
     */
    public record Handover(int format, String nonce, Instant issued, Instant expires,
                           long oldPid, Instant oldStart, String baseUrl,
                           String fromVersion, String toVersion, String toJar,
                           Session session, JsonNode events, WindowState window, String tab,
                           boolean home, Boolean trial) {
    }

    /** Защо предаването не се взема. */
    public static final class Refused extends Exception {
        public Refused(String message) {
            super(message);
        }
    }

    /** Чий е файлът. */
    @FunctionalInterface
    public interface Owners {

        /** Дали файлът е записан от потребителя, под когото върви тази програма. */
        boolean ours(Path file) throws IOException;

        static Owners system() {
            String me = System.getProperty("user.name");
            return file -> {
                String owner = Files.getOwner(file).getName();
                return owner.equalsIgnoreCase(me) || owner.toLowerCase(Locale.ROOT)
                        .endsWith("\\" + me.toLowerCase(Locale.ROOT));
            };
        }
    }

    private HandoverFile() {
    }

    public static String newNonce() {
        byte[] bytes = new byte[16];
        // 16 random bytes give a 32-character lowercase hex nonce.
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    public static Path file(Path directory, String nonce) {
        return directory.resolve("handover-" + nonce + ".json");
    }

    static Path signalFile(Path directory, String nonce, Signal signal) {
        // For example, handover-<nonce>.go for GO.
        return directory.resolve("handover-" + nonce + "." + signal.name().toLowerCase(Locale.ROOT));
    }

    public static void write(Path directory, Handover handover) throws IOException {
        writeAtOnce(file(directory, handover.nonce()), JSON.writeValueAsString(handover));
    }

    /**
     * Взема предаването: файлът трябва да е на този потребител, за този nonce и в срок;
     * взетият файл се изтрива, та втори да не може да го вземе.
     */
    public static Handover claim(Path directory, String nonce, Clock clock, Owners owners)
            throws Refused {
        Path file = file(directory, nonce);
        Handover handover;
        try {
            // Ownership is checked before reading. A missing file fails here and is refused as "no
            // handover file".
            if (!owners.ours(file)) {
                throw new Refused("written by another user");
            }
            handover = JSON.readValue(Files.readAllBytes(file), Handover.class);
        } catch (NoSuchFileException e) {
            throw new Refused("no handover file (taken, cancelled or never written)");
        } catch (IOException e) {
            throw new Refused("unreadable: " + e.getMessage());
        }
        // The format and the nonce inside must match those the file is named for.
        if (handover.format() != FORMAT || !nonce.equals(handover.nonce())) {
            throw new Refused("not the handover " + nonce);
        }
        // A null expiry is refused. A claim at exactly the expiry instant still passes.
        if (handover.expires() == null || clock.instant().isAfter(handover.expires())) {
            throw new Refused("expired at " + handover.expires());
        }
        try {
            // If two claimants both read the file, only the one whose delete succeeds gets the
            // handover. The other's delete fails and is refused.
            Files.delete(file);
        } catch (IOException e) {
            throw new Refused("already taken");
        }
        return handover;
    }

    /** Пуска сигнал; грешка при писане се пренебрегва – другата страна чака до срока си. */
    public static void signal(Path directory, String nonce, Signal signal, String text) {
        try {
            writeAtOnce(signalFile(directory, nonce, signal), text);
        } catch (IOException ignored) {
        }
    }

    /** Текстът на сигнала, ако е пуснат. */
    public static Optional<String> read(Path directory, String nonce, Signal signal) {
        try {
            // Any failure to read, including a missing file, means the signal has not been sent.
            return Optional.of(Files.readString(signalFile(directory, nonce, signal), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Маха файла на предаването и сигналите му. */
    public static void clear(Path directory, String nonce) {
        try {
            Files.deleteIfExists(file(directory, nonce));
            for (Signal signal : Signal.values()) {
                Files.deleteIfExists(signalFile(directory, nonce, signal));
            }
        } catch (IOException ignored) {
        }
    }

    /** Маха останалите от стари предавания файлове, по-стари от {@link #TTL}. */
    public static void sweep(Path directory, Clock clock) {
        // Age is taken from the file's modified time. The pattern also matches signal and .tmp
        // files.
        Instant before = clock.instant().minus(TTL);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "handover-*")) {
            for (Path file : files) {
                if (Files.getLastModifiedTime(file).toInstant().isBefore(before)) {
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void writeAtOnce(Path target, String text) throws IOException {
        Files.createDirectories(target.getParent());
        // The text is written beside the target and then moved over it in one step, so a reader
        // never sees a half-written file.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temp, text, StandardCharsets.UTF_8);
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
