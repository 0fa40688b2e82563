package bg.market.desktop.ui.layout;

import bg.market.desktop.TillHome;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillLayoutJson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Локални чернови на макети, по един файл &lt;uuid&gt;.json. Нечетим или несъвпадащ файл мълчаливо се пропуска в
 * {@link #all()}, вместо да поваля зареждането.
 */
public final class LayoutDraftStore {

    /**
     * volatile makes the double-checked locking in shared() publish a fully built store.
     */
    private static volatile LayoutDraftStore shared;

    /**
     * Едно паркирано състояние на макета заедно с версията на сървъра, от която е тръгнала редакцията
     * ({@code baseSha256}, {@code baseUpdatedAt}). {@code isNew} отбелязва макет, който още го няма на сървъра.
     */
    public record Draft(UUID id, String document, String baseSha256, Instant baseUpdatedAt, boolean isNew, Instant savedAt) {

        public TillLayout layout() throws TillLayoutJson.LayoutFormatException {
            return TillLayoutJson.read(document);
        }
    }

    private final Path dir;
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            // Непознати полета не пречат на четенето.
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public LayoutDraftStore(Path dir) {
        this.dir = dir;
    }

    public static LayoutDraftStore shared() {
        if (shared == null) {
            synchronized (LayoutDraftStore.class) {
                if (shared == null) {
                    shared = new LayoutDraftStore(TillHome.file("till-layouts", "drafts"));
                }
            }
        }
        return shared;
    }

    public void save(TillLayout layout, String baseSha256, Instant baseUpdatedAt, boolean isNew, Instant now) throws IOException {
        Draft draft = new Draft(layout.id(), TillLayoutJson.write(layout), baseSha256, baseUpdatedAt, isNew, now);
        // The temp file is made in the same directory so the move stays on one file system and can
        // be atomic.
        Files.createDirectories(dir);
        // ATOMIC_MOVE: четящият вижда или стария файл, или готовия, никога половин запис.
        Path temporary = Files.createTempFile(dir, "draft", ".tmp");
        try {
            Files.writeString(temporary, mapper.writeValueAsString(draft), StandardCharsets.UTF_8);
            // Once the move succeeds the temp path no longer exists, so the delete in finally does
            // nothing; it removes the temp file only when writing or moving fails.
            Files.move(temporary, file(layout.id()), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Всички чернови, подредени по време на запис. Лош (нечетим, празен, несъвпадащ) файл се пропуска.
     */
    public List<Draft> all() {
        List<Draft> drafts = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return drafts;
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Only .json files are read, so leftover .tmp files from an interrupted save are
            // skipped.
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".json")).toList()) {
                try {
                    // Any read or parse failure, runtime ones included, drops just that file and
                    // the loop goes on.
                    Draft draft = mapper.readValue(Files.readString(file, StandardCharsets.UTF_8), Draft.class);
                    // Файл, чието име не съвпада с id на черновата, се пропуска.
                    if (draft != null
                            && draft.id() != null
                            && draft.document() != null
                            && file.getFileName().toString().equals(draft.id() + ".json")) {
                        drafts.add(draft);
                    }
                } catch (IOException | RuntimeException ignored) {}
            }
        } catch (IOException ignored) {
            // A failure while listing the directory yields whatever was collected so far,
            // unsorted.
            return drafts;
        }
        // Drafts without a save time come first, the rest from oldest to newest.
        drafts.sort(Comparator.comparing(Draft::savedAt, Comparator.nullsFirst(Comparator.naturalOrder())));
        return drafts;
    }

    public void delete(UUID id) {
        try {
            // A missing file is not an error.
            Files.deleteIfExists(file(id));
        } catch (IOException ignored) {
            // Неуспешното изтриване се пренебрегва.
        }
    }

    private Path file(UUID id) {
        return dir.resolve(id + ".json");
    }
}
