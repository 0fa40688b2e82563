package bg.market.desktop.firststart;

import bg.market.desktop.TillHome;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/// The startup report - one JSON document per pass: what started, how long it took, how the machine
/// looked. Written first, always; then one quiet send attempt; whatever still lacks the `.sent`
/// companion goes again at the next start - the five newest each time.
public final class StartupReport {

    static final int MAX_RESENT = 5;
    static final String SENT_MARK = ".sent";

    @FunctionalInterface
    public interface Sender {

        /// One send attempt; `true` when the report was accepted.
        boolean send(String json);

        enum Mode { OFF, ON }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter FILE_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);

    private final Path dir;
    private final Clock clock;
    private final Sender sender;
    private final Sender.Mode mode;

    public StartupReport(Path dir, Clock clock, Sender sender, Sender.Mode mode) {
        this.dir = dir;
        this.clock = clock;
        this.sender = sender;
        this.mode = mode;
    }

    /// The standard wiring: reports in the till home's `startup-reports`, sent through
    /// [StartupReportSender].
    public static StartupReport standard(Clock clock) {
        return new StartupReport(TillHome.file("startup-reports"), clock,
                StartupReportSender.standard(), Sender.Mode.ON);
    }

    /// Sends the newest FIVE unsent reports; each sent one gains a `.sent` companion.
    public void sendUnsent() {
        if (mode != Sender.Mode.ON || !Files.isDirectory(dir)) {
            return;
        }
        List<Path> unsent;
        try (Stream<Path> files = Files.list(dir)) {
            // A report counts as sent only when its .sent companion exists next to it; companions
            // themselves end in .sent, not .json, so they are never picked up as reports.
            unsent = files.filter(f -> f.getFileName().toString().startsWith("startup-")
                            && f.getFileName().toString().endsWith(".json"))
                    .filter(f -> !Files.exists(Path.of(f + SENT_MARK)))
                    .sorted(Comparator.reverseOrder())
                    .limit(MAX_RESENT)
                    .toList();
        } catch (IOException e) {
            // A directory that cannot be listed means nothing is sent at this start; it is not an
            // error.
            return;
        }
        for (Path file : unsent) {
            try {
                if (sender.send(Files.readString(file))) {
                    Files.writeString(Path.of(file + SENT_MARK), clock.instant().toString());
                }
            } catch (IOException | RuntimeException skipped) {
                // quiet by contract - the next start picks it up again
            }
        }
    }

    /// Writes the report of the finished pass; returns its local file whether or not the send worked.
    public Path write(StartupSnapshot snapshot, Duration elapsed) {
        String json = json(snapshot, elapsed);
        // The name carries second precision, so two writes within one second use the same file and
        // the later one overwrites it. The sortable pattern also lets the reverse name sort in
        // sendUnsent put the newest first.
        Path file = dir.resolve("startup-" + FILE_TIME.format(clock.instant().atZone(clock.getZone())) + ".json");
        try {
            // The file is saved before any send, so a report survives a failed or hanging send.
            Files.createDirectories(dir);
            Files.writeString(file, json);
        } catch (IOException e) {
            throw new UncheckedIOException("Докладът за пускането не се записа: " + e.getMessage(), e);
        }
        // A send that throws here is not caught and reaches the caller after the file is already
        // saved; the standard sender catches its own failures and returns false.
        if (mode == Sender.Mode.ON && sender.send(json)) {
            markSent(file);
        }
        return file;
    }

    private void markSent(Path file) {
        try {
            Files.writeString(Path.of(file + SENT_MARK), clock.instant().toString());
        } catch (IOException ignored) {
            // worst case: this report goes again at the next start
        }
    }

    String json(StartupSnapshot snapshot, Duration elapsed) {
        ObjectNode root = JSON.createObjectNode();
        root.put("at", clock.instant().toString());
        root.put("elapsedSeconds", elapsed.toSeconds());
        root.put("servicesAnswer", snapshot.ready());
        ArrayNode parts = root.putArray("parts");
        for (StartupPart part : snapshot.parts()) {
            parts.addObject()
                    .put("key", part.key())
                    .put("label", part.label())
                    .put("state", part.state().name().toLowerCase(Locale.ROOT));
        }
        ObjectNode machine = root.putObject("machine");
        machine.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        machine.put("processors", Runtime.getRuntime().availableProcessors());
        // The JVM's maximum heap, in whole megabytes.
        machine.put("tillMemoryMb", Runtime.getRuntime().maxMemory() / (1024 * 1024));
        try {
            return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
