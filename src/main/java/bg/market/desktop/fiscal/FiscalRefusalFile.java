package bg.market.desktop.fiscal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;

/** The device's refusals kept in a file, one line each, starting with the time of the refusal. */
final class FiscalRefusalFile {

    /** Older refusals are not loaded again. */
    static final Duration KEPT = Duration.ofDays(30);

    private final Path file;
    private final Clock clock;

    FiscalRefusalFile(Path file, Clock clock) {
        this.file = file;
        this.clock = clock;
    }

    /** The refusals of the last {@link #KEPT}; a line without a readable time is kept. */
    List<String> load() {
        if (!Files.exists(file)) return List.of();
        Instant since = clock.instant().minus(KEPT);
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.isBlank() && !before(line, since)).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void append(String line) {
        try {
            Files.writeString(file, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean before(String line, Instant since) {
        try {
            int space = line.indexOf(' ');
            return Instant.parse(space < 0 ? line : line.substring(0, space)).isBefore(since);
        } catch (DateTimeParseException unreadable) {
            return false;
        }
    }
}
