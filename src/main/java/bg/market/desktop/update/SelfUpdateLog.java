package bg.market.desktop.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * Дневникът на самообновяването и предаването: {@code self-update.log} в папката на предаването,
 * ред по ред с час и PID.
 */
public final class SelfUpdateLog {

    private final Path file;

    public SelfUpdateLog(Path directory) {
        this.file = directory.resolve("self-update.log");
    }

    /** Добавя ред; грешка при писане се пренебрегва. */
    public synchronized void line(String text) {
        try {
            // Created on every line, so logging works before the handover folder exists.
            Files.createDirectories(file.getParent());
            // The lock covers only this process. The PID tells the old and new programs apart when
            // both write to the file.
            Files.writeString(file, Instant.now() + " [" + ProcessHandle.current().pid() + "] " + text
                    + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
