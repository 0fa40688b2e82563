package bg.market.desktop.ui.looks;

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
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Local cache of the module looks kept in the cloud.
 *
 * <p>The directory holds one {@code <module>.json} per module, the index of their entries ({@code index.json})
 * and {@code saved-here.json}: the fingerprint of the last version that <i>this</i> machine saved for each
 * module. When the cloud shows another version that does not descend from it, the change came from elsewhere
 * and is reported as {@link Replaced}.
 */
public final class ModuleLookRepository {

    /**
     * An entry of the cloud's index of looks: who saved it, when, and the SHA-256 of the document.
     *
     * @param baseSha256 the version this edition was built on top of.
     */
    public record Entry(String module, int schemaVersion, String sha256, Instant updatedAt,
                        String updatedBy, String updatedOn, String baseSha256, List<String> seenSha256) {

        public Entry {
            // Null elements are dropped so descendsFrom can compare every element without a null
            // check.
            seenSha256 = seenSha256 == null
                    ? List.of() : seenSha256.stream().filter(Objects::nonNull).toList();
        }

        /** Whether this entry was built on top of the given version, directly or through an earlier one it has seen. */
        boolean descendsFrom(String sha256) {
            // Compared ignoring case, since saved fingerprints are stored lowercase while entries
            // may carry either case.
            return sha256.equalsIgnoreCase(Objects.toString(baseSha256, ""))
                    || seenSha256.stream().anyMatch(sha256::equalsIgnoreCase);
        }
    }

    /** Where the looks come from: the list of entries and the document of one module. */
    public interface Source {
        List<Entry> list() throws Exception;
        String document(String module) throws Exception;
    }

    /** A module whose version saved here was replaced in the cloud by someone else. */
    public record Replaced(String module, String by, String on, Instant at) {}

    /** The outcome of a refresh: the modules whose looks changed, and those replaced by someone else. */
    public record Refreshed(Set<String> changed, List<Replaced> replaced) {
        public Refreshed {
            changed = Set.copyOf(changed);
            replaced = List.copyOf(replaced);
        }
        public boolean isEmpty() {
            return changed.isEmpty() && replaced.isEmpty();
        }
    }

    private static final String INDEX = "index.json";
    private static final String SAVED_HERE = "saved-here.json";

    private static volatile ModuleLookRepository shared;

    private final Path dir;
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(SerializationFeature.INDENT_OUTPUT);
    private final Object writing = new Object();

    private volatile Map<String, Entry> index;
    private volatile Map<String, ModuleLookDoc> looks;
    /** The fingerprint of the last version of every module that <i>this</i> machine saved. */
    private volatile Map<String, String> savedHere;
    /** Grows on every load, on every save and on every refresh that changed something. */
    private volatile long generation;

    public ModuleLookRepository(Path dir) {
        this.dir = dir;
    }

    public static ModuleLookRepository shared() {
        // Double-checked locking; the volatile field makes the instance fully visible to other
        // threads.
        if (shared == null) {
            synchronized (ModuleLookRepository.class) {
                if (shared == null) shared = new ModuleLookRepository(TillHome.file("module-looks"));
            }
        }
        return shared;
    }

    /** Reads the directory. An entry whose document is missing or not a valid look is left out. */
    public void load() {
        // Shares the lock with refresh and saved, so a load never interleaves with their file
        // writes.
        synchronized (writing) {
            Map<String, Entry> entries = new LinkedHashMap<>();
            Map<String, ModuleLookDoc> documents = new LinkedHashMap<>();
            for (Entry entry : readList(dir.resolve(INDEX), new TypeReference<List<Entry>>() {})) {
                if (entry == null || entry.module() == null) continue;
                ModuleLookDoc doc = readDocument(entry.module());
                if (doc == null) continue;
                entries.put(entry.module(), entry);
                documents.put(entry.module(), doc);
            }
            Map<String, String> mine = readMap(dir.resolve(SAVED_HERE));
            index = Collections.unmodifiableMap(entries);
            looks = Collections.unmodifiableMap(documents);
            savedHere = Collections.unmodifiableMap(mine);
            // Every load counts as a change even if the files are the same.
            generation++;
        }
    }

    /** The cached look of the module, or {@code null} if there is none. */
    public ModuleLookDoc look(String module) {
        return looks().get(module);
    }

    public Map<String, ModuleLookDoc> looks() {
        // The first access loads lazily; later calls see the maps published by load, refresh or
        // saved.
        if (looks == null) load();
        return looks;
    }

    /** The cached index entry of the module, or {@code null}. */
    public Entry entry(String module) {
        looks();
        return index.get(module);
    }

    /** The counter of changes to the set of modules or their documents; see {@link #generation}. */
    public long generation() {
        return generation;
    }

    /** The last version (SHA-256) that <i>this</i> machine saved for the module, or {@code null}. */
    public String savedHere(String module) {
        looks();
        return savedHere.get(module);
    }

    /**
     * Brings the cache up to the cloud's list: fetches every document whose entry is not current here and keeps
     * only those whose hash matches their entry. Modules no longer listed are dropped.
     */
    public Refreshed refresh(Source source) throws Exception {
        // Loads before taking the lock; load takes the same lock itself.
        looks();
        synchronized (writing) {
            Map<String, Entry> known = index;
            // Modules this program does not know are ignored
            List<Entry> listed = new ArrayList<>();
            for (Entry entry : source.list()) {
                if (entry != null && entry.module() != null && LookSpace.known(entry.module())) {
                    listed.add(entry);
                }
            }
            Map<String, String> fetched = new LinkedHashMap<>();
            for (Entry entry : listed) {
                // An entry already current here is neither fetched nor written again.
                if (current(known.get(entry.module()), entry)) continue;
                String document = source.document(entry.module());
                // A document that does not match its entry's hash is discarded
                if (document != null && ModuleLookJson.sha256(document).equalsIgnoreCase(entry.sha256())) {
                    fetched.put(entry.module(), document);
                }
            }
            return apply(known, listed, fetched);
        }
    }

    private Refreshed apply(Map<String, Entry> known, List<Entry> listed,
                            Map<String, String> fetched) throws IOException {
        Map<String, Entry> nextIndex = new LinkedHashMap<>();
        Map<String, ModuleLookDoc> nextLooks = new LinkedHashMap<>();
        Map<String, String> mine = new LinkedHashMap<>(savedHere);
        Set<String> changed = new LinkedHashSet<>();
        List<Replaced> replaced = new ArrayList<>();

        for (Entry entry : listed) {
            String module = entry.module();
            Entry here = known.get(module);
            if (current(here, entry)) {
                nextIndex.put(module, here);
                nextLooks.put(module, looks.get(module));
                continue;
            }
            String document = fetched.get(module);
            ModuleLookDoc doc = document == null ? null : parse(document);
            if (doc == null) {
                // Nothing usable arrived: keep the cached version, if any
                if (here != null && looks.containsKey(module)) {
                    nextIndex.put(module, here);
                    nextLooks.put(module, looks.get(module));
                }
                continue;
            }
            write(dir.resolve(module + ".json"), document);
            nextIndex.put(module, entry);
            nextLooks.put(module, doc);
            changed.add(module);
            String saved = mine.get(module);
            // A different hash with no descent means someone else's edition; in both cases this
            // machine's claim is dropped, so the notice is raised once.
            if (saved != null && !saved.equalsIgnoreCase(entry.sha256())) {
                if (!entry.descendsFrom(saved)) {
                    // A successor of my own version is not a replacement
                    replaced.add(new Replaced(module, entry.updatedBy(), entry.updatedOn(), entry.updatedAt()));
                }
                mine.remove(module);
            }
        }
        // Modules no longer listed in the cloud
        Set<String> dropped = new LinkedHashSet<>();
        for (String module : known.keySet()) {
            // A module whose fetch failed and had no cache is still listed, so it is not counted
            // as dropped.
            if (!nextIndex.containsKey(module) && listed.stream().noneMatch(e -> e.module().equals(module))) {
                dropped.add(module);
                changed.add(module);
            }
        }
        // Claims for modules no longer listed in the cloud are forgotten.
        mine.keySet().removeIf(module -> listed.stream().noneMatch(e -> e.module().equals(module)));

        // The index file is rewritten only when the entries differ in value or order.
        if (!new ArrayList<>(nextIndex.values()).equals(new ArrayList<>(known.values()))) {
            write(dir.resolve(INDEX), mapper.writeValueAsString(new ArrayList<>(nextIndex.values())));
        }
        if (!mine.equals(savedHere)) {
            write(dir.resolve(SAVED_HERE), mapper.writeValueAsString(mine));
        }
        index = Collections.unmodifiableMap(nextIndex);
        looks = Collections.unmodifiableMap(nextLooks);
        savedHere = Collections.unmodifiableMap(mine);
        if (!changed.isEmpty()) generation++;
        // Documents are deleted only after the index no longer lists them
        for (String module : dropped) {
            Files.deleteIfExists(dir.resolve(module + ".json"));
        }
        return new Refreshed(changed, replaced);
    }

    /**
     * Records that the cloud accepted <b>my</b> version of a module: stores the document, its entry and its
     * fingerprint as saved here. An invalid document or entry is ignored.
     */
    public void saved(Entry entry, String document) throws IOException {
        ModuleLookDoc doc = parse(document);
        if (entry == null || entry.module() == null || doc == null) return;
        looks();
        synchronized (writing) {
            // The document is written before the index that points at it.
            write(dir.resolve(entry.module() + ".json"), document);
            Map<String, Entry> nextIndex = new LinkedHashMap<>(index);
            nextIndex.put(entry.module(), entry);
            Map<String, ModuleLookDoc> nextLooks = new LinkedHashMap<>(looks);
            nextLooks.put(entry.module(), doc);
            Map<String, String> mine = new LinkedHashMap<>(savedHere);
            // Stored lowercase so later comparisons match however the cloud cased it.
            mine.put(entry.module(), entry.sha256().toLowerCase(Locale.ROOT));
            write(dir.resolve(INDEX), mapper.writeValueAsString(new ArrayList<>(nextIndex.values())));
            write(dir.resolve(SAVED_HERE), mapper.writeValueAsString(mine));
            index = Collections.unmodifiableMap(nextIndex);
            looks = Collections.unmodifiableMap(nextLooks);
            savedHere = Collections.unmodifiableMap(mine);
            generation++;
        }
    }

    private boolean current(Entry here, Entry listed) {
        return here != null
            && Objects.equals(here.sha256(), listed.sha256())
            // compared to the microsecond, so differing sub-microsecond precision does not count as a change
            && Objects.equals(micros(here.updatedAt()), micros(listed.updatedAt()))
            && looks.containsKey(listed.module())
            && Files.exists(dir.resolve(listed.module() + ".json"));
    }

    /** Truncates to microseconds. */
    private static Instant micros(Instant at) {
        return at == null ? null : at.truncatedTo(ChronoUnit.MICROS);
    }

    private ModuleLookDoc readDocument(String module) {
        Path file = dir.resolve(module + ".json");
        try {
            return Files.exists(file) ? parse(Files.readString(file, StandardCharsets.UTF_8)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static ModuleLookDoc parse(String document) {
        try {
            return ModuleLookJson.read(document);
        } catch (ModuleLookJson.LookFormatException e) {
            return null;
        }
    }

    private <T> List<T> readList(Path file, TypeReference<List<T>> type) {
        try {
            return Files.exists(file)
                    ? mapper.readValue(Files.readString(file, StandardCharsets.UTF_8), type) : List.of();
        } catch (IOException e) {
            return List.of();
        }
    }

    private Map<String, String> readMap(Path file) {
        try {
            return Files.exists(file)
                    ? mapper.readValue(Files.readString(file, StandardCharsets.UTF_8),
                            new TypeReference<LinkedHashMap<String, String>>() {})
                    : new LinkedHashMap<>();
        } catch (IOException e) {
            return new LinkedHashMap<>();
        }
    }

    private void write(Path file, String content) throws IOException {
        Files.createDirectories(dir);
        // The temporary file sits in the same directory so the atomic move stays on one file
        // system.
        Path temporary = Files.createTempFile(dir, "look", ".tmp");
        try {
            Files.writeString(temporary, content, StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move this finds nothing; after a failure it removes the partial
            // file.
            Files.deleteIfExists(temporary);
        }
    }
}
