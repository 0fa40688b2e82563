package bg.market.desktop.ui;

import bg.market.desktop.TillHome;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Hides individual quick-access groups on the left strip.
 * Group IDs are UUIDs and stable, so the selection is remembered correctly and new groups are not hidden.
 * Stored in {@link Properties} files in the till's home directory.
 */
public final class QuickGroupSettings {

    private static final Path DIR = TillHome.dir();
    /** Shared file used without an operator, and read when the operator has no file of their own. */
    private static final Path LEGACY_FILE = DIR.resolve("quick-groups.properties");
    private static final String HIDDEN_KEY = "hiddenGroupIds";

    private final Path file;
    private final Properties properties = new Properties();
    private final Set<UUID> hidden = new LinkedHashSet<>();

    /**
     * Whose file this is. {@code null} uses the shared legacy file.
     */
    public QuickGroupSettings(UUID operatorId) {
        // The operator's UUID becomes part of the file name, so each operator has a separate file.
        this.file = operatorId == null ? LEGACY_FILE
                : DIR.resolve("quick-groups-" + operatorId + ".properties");
        load();
    }

    private void load() {
        // Without an operator file, the legacy file is read. The first save then writes the
        // operator's own file and leaves the legacy file as it was.
        Path source = Files.exists(file) ? file : LEGACY_FILE;
        if (!Files.exists(source)) return;
        try (InputStream in = Files.newInputStream(source)) {
            properties.load(in);
        } catch (IOException ignored) {
            return; // an unreadable settings file must not block trading
        }
        String raw = properties.getProperty(HIDDEN_KEY, "");
        // An empty value splits into one empty string, which the filter drops, so nothing is
        // hidden.
        Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .forEach(id -> {
                    try {
                        hidden.add(UUID.fromString(id));
                    } catch (IllegalArgumentException ignored) {
                        // a hand-edited bad value is IGNORED, not hiding everything
                    }
                });
    }

    /**
     * Whether the group is shown. {@code null} (a button without a group) is always shown.
     */
    public boolean isVisible(UUID groupId) {
        return groupId == null || !hidden.contains(groupId);
    }

    /**
     * Replaces the whole hidden set with the given one and saves it.
     */
    public void setHidden(Set<UUID> hiddenGroupIds) {
        hidden.clear();
        // Duplicates collapse, and the saved list keeps the order of the given set.
        hidden.addAll(hiddenGroupIds);
        properties.setProperty(HIDDEN_KEY, hidden.stream()
                .map(UUID::toString)
                .collect(Collectors.joining(",")));
        save();
    }

    private void save() {
        try {
            // The home directory is created on the first save when missing.
            Files.createDirectories(DIR);
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, "CTRL36 - groups shown on the quick-access strip");
            }
        } catch (IOException ignored) {
            // an unwritable settings file must not block the session
        }
    }
}
