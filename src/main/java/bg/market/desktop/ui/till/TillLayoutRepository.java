/*
 * Keeps a local mirror of till layouts in one directory, with one <id>.json file per layout plus
 * index.json listing their entries. The in-memory index is loaded lazily from index.json, and JSON
 * files named by a UUID but missing from the index are added by parsing them. refresh asks a
 * Source for its listing and downloads only entries that are new or changed and whose text hashes
 * to the listed sha256. apply then writes the documents and the index, swaps the in-memory index,
 * bumps a generation counter and deletes the files of dropped layouts. Cursors compare that
 * counter to report whether anything changed since they last asked.
 */
package bg.market.desktop.ui.till;

import bg.market.desktop.TillHome;

import com.fasterxml.jackson.core.type.TypeReference;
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public final class TillLayoutRepository {

    public record Entry(UUID id, String name, int schemaVersion, String sha256,
                        Instant updatedAt, boolean deleted) {
    }

    public record Document(UUID id, String document) {
    }

    public interface Source {
        List<Entry> list() throws Exception;
        String document(UUID id) throws Exception;
    }

    /**
     * A cursor starts at the generation current when it is made, so only later refreshes count as
     * changes.
     */
    public static final class Cursor {
        private final TillLayoutRepository repository;
        private long seen;

        private Cursor(TillLayoutRepository repository) {
            this.repository = repository;
            this.seen = repository.generation();
        }

        /**
         * Each call moves the cursor to the current generation. For example, if seen is 3 and two
         * refreshes make it 5, the first call returns true and the next returns false.
         */
        public boolean changed() {
            long now = repository.generation();
            boolean changed = now != seen;
            seen = now;
            return changed;
        }
    }

    private static final String INDEX = "index.json";

    private static volatile TillLayoutRepository shared;

    private final Path dir;
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Serializes refresh calls so that two of them never work from the same old index. It is a
     * separate lock from the monitor that index() uses for lazy loading.
     */
    private final Object refreshing = new Object();
    /**
     * The map is replaced whole and never changed in place; volatile lets readers see each new map
     * without locking.
     */
    private volatile Map<UUID, Entry> index;
    /**
     * Incremented only in apply, which runs under the refreshing lock, and only when the index or
     * some document changed.
     */
    private volatile long generation;

    public TillLayoutRepository(Path dir) {
        this.dir = dir;
    }

    public static TillLayoutRepository shared() {
        if (shared == null) {
            synchronized (TillLayoutRepository.class) {
                if (shared == null) {
                    shared = new TillLayoutRepository(TillHome.file("till-layouts"));
                }
            }
        }
        return shared;
    }

    /**
     * Returns a copy, so later refreshes do not change a list the caller already holds.
     */
    public List<Entry> entries() {
        return List.copyOf(index().values());
    }

    public Entry entry(UUID id) {
        return index().get(id);
    }

    /**
     * Reads the file directly rather than through the index; a missing or unreadable file gives
     * null.
     */
    public String document(UUID id) {
        Path file = dir.resolve(id + ".json");
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public long generation() {
        return generation;
    }

    public Cursor cursor() {
        return new Cursor(this);
    }

    /**
     * Returns the ids whose local document was written, or whose layout was marked deleted or
     * dropped from the listing.
     */
    public Set<UUID> refresh(Source source) throws Exception {
        synchronized (refreshing) {
            Map<UUID, Entry> known = index();
            List<Entry> listed = source.list();
            Map<UUID, String> fetched = new LinkedHashMap<>();
            for (Entry entry : listed) {
                // Deleted entries are never downloaded; apply records them as they are listed.
                if (entry == null || entry.id() == null || entry.deleted()) {
                    continue;
                }
                // An entry with the same hash and time as the local one, and whose file still
                // exists, is not downloaded again.
                if (current(known.get(entry.id()), entry)) {
                    continue;
                }
                String document = source.document(entry.id());
                // Text whose SHA-256 does not match the listed hash, compared ignoring case, is
                // not stored, and apply then keeps any older entry.
                if (document != null && TillLayoutJson.sha256(document).equalsIgnoreCase(entry.sha256())) {
                    fetched.put(entry.id(), document);
                }
            }
            return apply(known, listed, fetched);
        }
    }

    private Set<UUID> apply(Map<UUID, Entry> known, List<Entry> listed,
                            Map<UUID, String> fetched) throws IOException {
        Map<UUID, Entry> next = new LinkedHashMap<>();
        Set<UUID> changed = new LinkedHashSet<>();
        Set<UUID> dropped = new LinkedHashSet<>();

        for (Entry entry : listed) {
            if (entry == null || entry.id() == null) {
                continue;
            }
            Entry mine = known.get(entry.id());
            // A deleted entry stays in the index as a marker. It counts as changed only the first
            // time it shows up deleted, and its file is queued for removal.
            if (entry.deleted()) {
                if (mine == null || !mine.deleted()) {
                    changed.add(entry.id());
                    dropped.add(entry.id());
                }
                next.put(entry.id(), entry);
                continue;
            }
            if (current(mine, entry)) {
                next.put(entry.id(), entry);
                continue;
            }
            // No valid document arrived: an existing entry keeps its old record and file, while a
            // new entry is left out of the index entirely.
            String document = fetched.get(entry.id());
            if (document == null) {
                if (mine != null) {
                    next.put(mine.id(), mine);
                }
                continue;
            }
            write(dir.resolve(entry.id() + ".json"), document);
            next.put(entry.id(), entry);
            changed.add(entry.id());
        }

        // Ids known locally but absent from the new index, whether unlisted or never fetched, are
        // dropped, and their files are deleted below.
        for (UUID gone : known.keySet()) {
            if (!next.containsKey(gone)) {
                dropped.add(gone);
                changed.add(gone);
            }
        }

        List<Entry> nextEntries = new ArrayList<>(next.values());
        // The comparison is ordered, so a listing that only reorders entries still rewrites
        // index.json.
        boolean indexChanged = !nextEntries.equals(new ArrayList<>(known.values()));
        if (indexChanged || !changed.isEmpty()) {
            // The index is written before the in-memory swap. If this write throws, the in-memory
            // index and the generation stay as they were, although documents written above remain
            // on disk.
            write(dir.resolve(INDEX), mapper.writeValueAsString(nextEntries));
        }
        index = Collections.unmodifiableMap(next);
        if (indexChanged || !changed.isEmpty()) {
            generation++;
        }

        // Files are deleted last, after neither the index file nor the in-memory index lists them
        // as live.
        for (UUID id : dropped) {
            Files.deleteIfExists(dir.resolve(id + ".json"));
        }
        return changed;
    }

    /**
     * Requiring the file to exist means a locally deleted document is downloaded again on the next
     * refresh.
     */
    private boolean current(Entry mine, Entry listed) {
        return mine != null && !mine.deleted()
                && Objects.equals(mine.sha256(), listed.sha256())
                && Objects.equals(mine.updatedAt(), listed.updatedAt())
                && Files.exists(dir.resolve(listed.id() + ".json"));
    }

    /**
     * Double-checked lazy load. The fast path reads the volatile field once, and the lock ensures
     * load() runs at most once.
     */
    private Map<UUID, Entry> index() {
        Map<UUID, Entry> current = index;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (index == null) {
                index = Collections.unmodifiableMap(load());
            }
            return index;
        }
    }

    private Map<UUID, Entry> load() {
        Map<UUID, Entry> loaded = new LinkedHashMap<>();
        Path file = dir.resolve(INDEX);
        if (Files.exists(file)) {
            try {
                List<Entry> entries = mapper.readValue(
                        Files.readString(file, StandardCharsets.UTF_8), new TypeReference<List<Entry>>() {});
                for (Entry entry : entries) {
                    if (entry != null && entry.id() != null) {
                        loaded.put(entry.id(), entry);
                    }
                }
            } catch (IOException e) {
                // An unreadable or corrupt index counts as empty, so unnamed() rebuilds entries
                // from the files on disk.
                loaded.clear();
            }
        }
        unnamed(loaded);
        return loaded;
    }

    /**
     * Adds files named <uuid>.json that the index lacks, taking name and schema from the parsed
     * layout, the hash from the text and updatedAt from the file's modification time. index.json
     * and the temporary files do not match this pattern, and files that fail to parse are skipped.
     */
    private void unnamed(Map<UUID, Entry> loaded) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                UUID id = name.endsWith(".json")
                        ? idOf(name.substring(0, name.length() - ".json".length())) : null;
                if (id == null || loaded.containsKey(id)) {
                    continue;
                }
                try {
                    String document = Files.readString(file, StandardCharsets.UTF_8);
                    TillLayout layout = TillLayoutJson.read(document);
                    loaded.put(id, new Entry(id, layout.name(), layout.schema(),
                            TillLayoutJson.sha256(document),
                            Files.getLastModifiedTime(file).toInstant(), false));
                } catch (Exception ignored) {
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static UUID idOf(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Same pattern as for pictures: a temporary file in the target directory is atomically moved
     * over the destination and removed in the finally block if anything fails.
     */
    private void write(Path file, String content) throws IOException {
        Files.createDirectories(dir);
        Path temporary = Files.createTempFile(dir, "layout", ".tmp");
        try {
            Files.writeString(temporary, content, StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
