package bg.market.desktop.ui;

import bg.market.desktop.TillHome;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Which action a POS quick-access button runs, as overridden locally on this till.
 *
 * Stored in {@code pos-buttons.properties}: the slot's key holds the action id, and the key with
 * {@link #BASE_SUFFIX} appended holds the layout action the override was chosen under.
 *
 * When a slot has no override, {@link #actionOf(String)} returns {@code null}.
 */
public final class PosButtonLayout {

    /**
     * One file per till, shared by every operator on it.
     */
    private static final Path FILE = TillHome.file("pos-buttons.properties");

    /**
     * Mirrors both maps key for key, so a save writes exactly what is loaded plus what is edited.
     */
    private final Properties properties = new Properties();
    /** Slot -> action id. */
    private final Map<String, String> overrides = new LinkedHashMap<>();
    /** The layout action each override in {@link #overrides} was chosen under, keyed by slot. */
    private final Map<String, String> bases = new LinkedHashMap<>();
    static final String BASE_SUFFIX = "@base";
    /** Whether edits are written to disk. */
    private final boolean kept;

    /** Loads {@link #FILE} and keeps any edit backed in it. */
    public PosButtonLayout() {
        this.kept = true;
        load();
    }

    private PosButtonLayout(boolean kept) { this.kept = kept; }

    /** An empty layout that never touches the disk in either direction. */
    public static PosButtonLayout untouched() { return new PosButtonLayout(false); }

    /** A layout that reads this machine's file but never writes it. */
    public static PosButtonLayout readOnly() {
        PosButtonLayout layout = new PosButtonLayout(false);
        layout.load();
        return layout;
    }

    /** A layout backed by nothing, holding the given slot-to-action entries; never written. */
    public static PosButtonLayout of(Map<String, String> notes) {
        PosButtonLayout layout = new PosButtonLayout(false);
        // Only overrides are filled and no bases, so dropIfLayoutChanged never drops anything from
        // such a layout.
        layout.overrides.putAll(notes);
        return layout;
    }

    private void load() {
        if (!Files.exists(FILE)) return;
        try (InputStream in = Files.newInputStream(FILE)) {
            // An unreadable file leaves the layout empty.
            properties.load(in);
        } catch (IOException ignored) {
            return;
        }
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key, "").trim();
            // A blank value counts as no override.
            if (value.isEmpty()) continue;
            if (key.endsWith(BASE_SUFFIX)) {
                // "slot@base" is stored in bases under "slot".
                bases.put(key.substring(0, key.length() - BASE_SUFFIX.length()), value);
            } else {
                overrides.put(key, value);
            }
        }
    }

    /** The action this POS was configured to run for the slot, or {@code null} when it has none. */
    public String actionOf(String slotId) {
        return overrides.get(slotId);
    }

    /** Whether the operator assigned this slot. */
    public boolean isChanged(String slotId) {
        return overrides.containsKey(slotId);
    }

    /**
     * Assigns an action and records which layout action it was chosen under.
     *
     * The base is only recorded when both the action and the base are non-blank.
     */
    public void set(String slotId, String actionId, String baseActionId) {
        if (actionId != null && !actionId.isBlank() && baseActionId != null && !baseActionId.isBlank()) {
            // The base is stored before the call below so that its single save writes both keys. A
            // blank action clears the base there anyway.
            bases.put(slotId, baseActionId);
            properties.setProperty(slotId + BASE_SUFFIX, baseActionId);
        }
        set(slotId, actionId);
    }

    /**
     * Drops this override when the layout action now at the slot differs from the one it was chosen
     * under, and says so.
     *
     * An override with no recorded base, or a {@code null} current action, is left alone.
     */
    public boolean dropIfLayoutChanged(String slotId, String presentNow) {
        String base = bases.get(slotId);
        if (!overrides.containsKey(slotId) || base == null || presentNow == null
                || base.equals(presentNow)) return false;
        set(slotId, null);
        return true;
    }

    /** Assigns a new action to the slot, or clears the override when {@code actionId} is blank. */
    public void set(String slotId, String actionId) {
        if (actionId == null || actionId.isBlank()) {
            // Clearing also drops the base, so a base never outlives its override.
            overrides.remove(slotId);
            properties.remove(slotId);
            bases.remove(slotId);
            properties.remove(slotId + BASE_SUFFIX);
        } else {
            overrides.put(slotId, actionId);
            properties.setProperty(slotId, actionId);
        }
        save();
    }

    /** Drops every override. */
    public void reset() {
        overrides.clear();
        bases.clear();
        // The properties are cleared too, so the saved file keeps no entry.
        properties.clear();
        save();
    }

    private void save() {
        // Layouts from untouched(), readOnly() and of() never write.
        if (!kept) return;
        try {
            // The directory is created on the first save when missing.
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                properties.store(out, "Кой бутон какво прави - Продажби → Функции → Редактиране на бутоните");
            }
        } catch (IOException ignored) {
            // An unwritable settings file must not break selling; the session keeps its choice.
        }
    }
}
