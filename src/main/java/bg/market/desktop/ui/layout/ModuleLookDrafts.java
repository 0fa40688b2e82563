package bg.market.desktop.ui.layout;

import bg.market.desktop.TillHome;
import bg.market.desktop.ui.looks.ModuleLookDoc;
import bg.market.desktop.ui.looks.ModuleLookJson;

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
import java.util.stream.Stream;

/**
 * Drafts of module looks kept on disk, one JSON file per module and Look.
 */
public final class ModuleLookDrafts {

    /** One unsaved work: the edited document, the document it was based on, and when it was saved. */
    public record Draft(String module, String document, String baseDocument,
                        String baseSha256, Instant baseUpdatedAt, Instant savedAt,
                        String lookId, String lookName) {

        /** A draft without a named Look. */
        public Draft(String module, String document, String baseDocument,
                     String baseSha256, Instant baseUpdatedAt, Instant savedAt) {
            // Both Look fields null means the draft is stored under the bare module file name.
            this(module, document, baseDocument, baseSha256, baseUpdatedAt, savedAt, null, null);
        }

        public ModuleLookDoc look() { return read(document); }

        public ModuleLookDoc base() {
            // A missing base stays null rather than being parsed.
            return baseDocument == null ? null : read(baseDocument);
        }

        // An unreadable document yields null instead of an exception.
        private static ModuleLookDoc read(String document) {
            try { return ModuleLookJson.read(document); }
            catch (ModuleLookJson.LookFormatException | RuntimeException unreadable) { return null; }
        }
    }

    /**
     * Volatile so the double-checked locking in shared() publishes a fully built instance.
     */
    private static volatile ModuleLookDrafts shared;

    /** The drafts directory. */
    private final Path dir;
    /** The shared drafts directory whose files are moved into this one, or null. */
    private final Path legacy;
    /**
     * Dates are written as text and unknown fields are ignored, so drafts written with extra
     * fields still load.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public ModuleLookDrafts(Path dir) { this(dir, null); }

    private ModuleLookDrafts(Path dir, Path legacy) {
        this.dir = dir;
        this.legacy = legacy;
    }

    /**
     * The drafts folder for one operator, a subfolder named after it.
     * Anything that does not name an operator (none, blank) keeps this folder.
     */
    public ModuleLookDrafts forOperator(Object operator) {
        // Characters outside letters, digits, dot, underscore and dash become "_", so the id
        // cannot leave the drafts folder; "a/b" gives "a_b".
        String id = operator == null ? null
                : operator.toString().replaceAll("[^A-Za-z0-9._-]", "_");
        if (id == null || id.isBlank()) return this;
        // The parent folder becomes the legacy source, so the operator's folder adopts the shared
        // drafts on first read.
        return new ModuleLookDrafts(dir.resolve(id), dir);
    }

    /**
     * Move the drafts from the shared folder into this operator's folder.
     * A file only moves if nothing already has that exact name, so an
     * existing draft is never overwritten.
     */
    private void adoptLegacy() {
        if (legacy == null || !Files.isDirectory(legacy)) return;
        try (Stream<Path> files = Files.list(legacy)) {
            for (Path file : files.filter(f -> Files.isRegularFile(f)
                    && f.getFileName().toString().endsWith(".json")).toList()) {
                // Created only when there is something to move, so an empty legacy folder leaves
                // no operator folder behind.
                Files.createDirectories(dir);
                Path mine = dir.resolve(file.getFileName().toString());
                // An existing draft of the same name wins; the legacy copy stays in the shared
                // folder.
                if (!Files.exists(mine)) Files.move(file, mine);
            }
        } catch (IOException kept) {
            // Files that could not be moved stay where they are.
        }
    }

    /** The drafts store in the till's home folder. */
    public static ModuleLookDrafts shared() {
        if (shared == null) {
            synchronized (ModuleLookDrafts.class) {
                if (shared == null) {
                    shared = new ModuleLookDrafts(
                            TillHome.file("module-looks", "drafts"));
                }
            }
        }
        return shared;
    }

    /** Persist a draft atomically (temp file, then replace) - an interrupted write leaves no half-written draft. */
    public void save(ModuleLookDoc look, ModuleLookDoc base, String baseSha256,
                     Instant baseUpdatedAt, Instant now) throws IOException {
        save(look, base, baseSha256, baseUpdatedAt, now, null, null);
    }

    public void save(ModuleLookDoc look, ModuleLookDoc base, String baseSha256,
                     Instant baseUpdatedAt, Instant now, String lookId, String lookName)
            throws IOException {
        Draft draft = new Draft(look.module(), ModuleLookJson.write(look),
                base == null ? null : ModuleLookJson.write(base),
                baseSha256, baseUpdatedAt, now, lookId, lookName);
        Files.createDirectories(dir);
        // The temp file is made in the target folder so the atomic move stays on one file system.
        Path temp = Files.createTempFile(dir, "draft", ".tmp");
        try {
            Files.writeString(temp, mapper.writeValueAsString(draft), StandardCharsets.UTF_8);
            Files.move(temp, file(look.module(), lookId), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move this finds nothing; after a failure it removes the partial
            // write.
            Files.deleteIfExists(temp);
        }
    }

    /** Every readable draft, oldest first; unreadable or non-matching files are skipped, never fatal. */
    public List<Draft> all() {
        // Adoption runs on every listing, so legacy drafts appear before this folder is read.
        adoptLegacy();
        List<Draft> drafts = new ArrayList<>();
        if (!Files.isDirectory(dir)) return drafts;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".json")).toList()) {
                try {
                    Draft draft = mapper.readValue(
                            Files.readString(file, StandardCharsets.UTF_8), Draft.class);
                    // The look must be readable and the file name must belong to its contents.
                    if (draft != null && draft.module() != null && draft.look() != null
                            && file.getFileName().toString().equals(name(draft.module(), draft.lookId()))) {
                        drafts.add(draft);
                    }
                } catch (IOException | RuntimeException skipped) {
                    // Unreadable draft: the remaining ones are still returned.
                }
            }
        } catch (IOException unreadable) {
            // A folder that cannot be listed gives whatever was gathered, unsorted.
            return drafts;
        }
        // Drafts with no save time sort first.
        drafts.sort(Comparator.comparing(Draft::savedAt,
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return drafts;
    }

    /** Discard a draft. */
    public void delete(String module) { delete(module, null); }

    public void delete(String module, String lookId) {
        try {
            // The Look id is mapped to a file name the same way as on save, so the same file is
            // found.
            Files.deleteIfExists(file(module, lookId));
        } catch (IOException ignored) {
            // Failing to clean up must not block the caller.
        }
    }

    private Path file(String module, String lookId) {
        return dir.resolve(name(module, lookId));
    }

    // The module name alone without a Look; "module@look" with one.
    private static String name(String module, String lookId) {
        // A Look id that is null, or empty once mapped, gives the bare module file name, the same
        // as no Look.
        String key = lookId == null ? "" : lookId.replaceAll("[^A-Za-z0-9._-]", "_");
        return module + (key.isEmpty() ? "" : "@" + key) + ".json";
    }
}
