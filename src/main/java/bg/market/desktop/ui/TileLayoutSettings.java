package bg.market.desktop.ui;

import bg.market.desktop.TillHome;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Which article sits on which quick-pick tile, one stored layout per operator.
 *
 * <p>Slots without an override keep their natural order. An operator can pin any article
 * to any slot, define a whole page by hand (every slot overridden), or lay out only some
 * slots and let the rest keep their natural order around those pins.
 *
 * <p>Stored as {@code tiles.<page-key> = <slot>=<articleId>;<slot>=-;...} — one
 * property per grid page, inside {@code tile-layout-<operator>.properties}.
 * Operator-less sessions share {@code tile-layout.properties}.
 *
 * <p>A page key is the group's id ({@link #groupKey(UUID)}) or {@link #ALL_GROUPS} for the
 * "Всички" page. Each group owns its own independent grid.
 */
public final class TileLayoutSettings {

    /** Slot marker for a tile deliberately left empty. */
    public static final String BLANK = "-";

    /** The page key reserved for the "Всички" (all articles) page. */
    public static final String ALL_GROUPS = "ALL";

    private static final String KEY_PREFIX = "tiles.";

    private final Path directory;
    private final Path file;
    private final Properties properties = new Properties();
    /** group page key → (slot → articleId or {@link #BLANK}) */
    private final Map<String, Map<Integer, String>> overrides = new LinkedHashMap<>();

    public TileLayoutSettings(UUID operatorId) {
        this(TillHome.dir(), operatorId);
    }

    TileLayoutSettings(Path directory, UUID operatorId) {
        this.directory = directory;
        this.file = operatorId == null
                ? directory.resolve("tile-layout.properties")
                : directory.resolve("tile-layout-" + operatorId + ".properties");
        load();
    }

    /** The page key for a group. {@code null} selects the "Всички" page. */
    public static String groupKey(UUID groupId) {
        return groupId == null ? ALL_GROUPS : groupId.toString();
    }

    private void load() {
        // With no file the page has no overrides, and every slot keeps its natural item.
        if (!Files.exists(file)) {
            return;
        }
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            return;                            // a missing or unreadable layout is not fatal
        }
        // Keys without the "tiles." prefix are skipped here but kept in properties, and save
        // writes them back unchanged.
        for (String name : properties.stringPropertyNames()) {
            if (!name.startsWith(KEY_PREFIX)) {
                continue;
            }
            String groupKey = name.substring(KEY_PREFIX.length());
            Map<Integer, String> slots = new LinkedHashMap<>();
            for (String entry : properties.getProperty(name, "").split(";")) {
                String e = entry.trim();
                if (e.isEmpty()) {
                    continue;
                }
                int eq = e.indexOf('=');
                // eq <= 0 also drops entries such as "=abc" that have no slot number before '='.
                if (eq <= 0) {
                    continue;
                }
                try {
                    int slot = Integer.parseInt(e.substring(0, eq).trim());
                    String value = e.substring(eq + 1).trim();
                    // Negative slots and empty values are dropped. A later duplicate slot in the
                    // same entry overwrites the earlier one.
                    if (slot < 0 || value.isEmpty()) {
                        continue;
                    }
                    if (!BLANK.equals(value)) {
                        UUID.fromString(value);    // reject a corrupt id rather than carry it around
                    }
                    slots.put(slot, value);
                } catch (IllegalArgumentException ignored) {
                    // a bad entry drops only that one slot, not the whole page
                }
            }
            // A page where every entry was dropped is not recorded, so it behaves the same as a
            // page with no overrides.
            if (!slots.isEmpty()) {
                overrides.put(groupKey, slots);
            }
        }
    }

    /** The article pinned to a slot, or {@code null} if the slot is not pinned (or is blank). */
    public UUID articleAt(String groupKey, int slot) {
        String value = raw(groupKey, slot);
        if (value == null || BLANK.equals(value)) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** True when the slot is deliberately left empty. */
    public boolean isBlank(String groupKey, int slot) {
        return BLANK.equals(raw(groupKey, slot));
    }

    /** True when the operator has an opinion about the slot at all. */
    public boolean hasOverride(String groupKey, int slot) {
        return raw(groupKey, slot) != null;
    }

    /** The highest slot this group's layout touches, or -1 when it pins nothing. */
    public int highestOverriddenSlot(String groupKey) {
        Map<Integer, String> slots = overrides.get(groupKey);
        if (slots == null || slots.isEmpty()) {
            return -1;
        }
        // Example: pins on slots 2 and 7 give 7, so arrange builds at least 8 tiles.
        return slots.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
    }

    private String raw(String groupKey, int slot) {
        Map<Integer, String> slots = overrides.get(groupKey);
        return slots == null ? null : slots.get(slot);
    }

    public void setArticle(String groupKey, int slot, UUID articleId) {
        put(groupKey, slot, articleId.toString());
    }

    public void setBlank(String groupKey, int slot) {
        put(groupKey, slot, BLANK);
    }

    /** Forget the operator's opinion — the slot falls back to its natural item. */
    public void clearOverride(String groupKey, int slot) {
        Map<Integer, String> slots = overrides.get(groupKey);
        // An absent page or an already-clear slot returns without rewriting the file.
        if (slots == null || slots.remove(slot) == null) {
            return;
        }
        // An emptied page is removed so that save does not write an empty "tiles.<page>=" entry.
        if (slots.isEmpty()) {
            overrides.remove(groupKey);
        }
        save();
    }

    private void put(String groupKey, int slot, String value) {
        // Negative slots are ignored, matching load, so no stored layout ever holds a negative
        // slot.
        if (slot < 0) {
            return;
        }
        // Every change is written to disk at once, one file write per call.
        overrides.computeIfAbsent(groupKey, k -> new LinkedHashMap<>()).put(slot, value);
        save();
    }

    private void save() {
        // All page entries are removed first, so pages removed from overrides also disappear from
        // the file.
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(KEY_PREFIX)) {
                properties.remove(name);
            }
        }
        overrides.forEach((groupKey, slots) -> {
            String encoded = slots.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue())
                    .collect(Collectors.joining(";"));
            properties.setProperty(KEY_PREFIX + groupKey, encoded);
        });
        try {
            Files.createDirectories(directory);
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, "CTRL36 - which article sits on which quick-pick tile");
            }
        } catch (IOException e) {
            // an unwritable directory leaves the layout unsaved, silently
        }
    }

    /**
     * Lays an article sequence out over this group's grid: each position holds what the operator
     * put on it, falling back to the natural item where there is no opinion. Blank
     * slots ({@link #BLANK}) are held open rather than collapsed, so a later tile never slides
     * into a gap.
     *
     * @return the tiles in display order (length = the longer of the natural sequence and the
     *         slots the operator has touched); {@code null} marks a slot to leave empty.
     */
    public <T> List<T> arrange(String groupKey, List<T> natural, Function<UUID, T> resolver) {
        // Example: with 5 natural items and a pin on slot 7, size is 8; slots 5 and 6 fall back to
        // a null natural item.
        int size = Math.max(natural.size(), highestOverriddenSlot(groupKey) + 1);
        List<T> slots = new ArrayList<>(size);
        for (int slot = 0; slot < size; slot++) {
            T naturalItem = slot < natural.size() ? natural.get(slot) : null;
            if (!hasOverride(groupKey, slot)) {
                slots.add(naturalItem);
            } else if (isBlank(groupKey, slot)) {
                slots.add(null);
            } else {
                // A pinned id that no longer resolves yields whatever the resolver returns,
                // possibly null, which reads as an empty tile.
                slots.add(resolver.apply(articleAt(groupKey, slot)));
            }
        }
        return slots;
    }

    public Path file() {
        return file;
    }
}
