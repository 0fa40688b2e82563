/*
 * Keeps a list of fiscal device models parsed from a JSON catalogue. The list is loaded from a
 * file when the object is built, and refresh replaces it when the advisor answers with a models
 * array. An unforced refresh is skipped within 24 hours of the last fetch. A good answer updates
 * the in-memory list and fetch time first, then writes both to the file, so a failed write still
 * leaves the new list in use. Lookups read the shared volatile list: serial adapter ids, ranked
 * serial ways for one adapter, and models found by a normalised key.
 */
package bg.market.desktop.fiscal;

import bg.market.desktop.TillHome;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * A local copy of the vendor's fiscal-device catalogue, with each device's
 * communication ways and its confirmed features. The copy is only ever
 * written by a successful fetch.
 *
 * <p>Matching is by <b>manufacturer + model</b>.
 */
public final class DeviceLibrary {

    /**
     * An unforced refresh asks the advisor again only after this long since the last fetch.
     */
    static final Duration REFRESH_AFTER = Duration.ofHours(24);

    private static final ObjectMapper JSON = new ObjectMapper();

    /** One way a device communicates, with its pairing and working counts. */
    public record Way(String kind, String protocol, String vidPid, Integer baudRate, Integer tcpPort,
                      String service, int paired, int working) {
    }

    /** One fiscal device model. {@code features} is empty unless
     *  {@code featuresConfirmed} is set. */
    public record Model(String key, String manufacturer, String model, List<Way> ways,
                        List<String> firmware, JsonNode features, boolean featuresConfirmed,
                        int paired, int working, String note) {
        public String name() {
            String make = manufacturer == null ? "" : manufacturer.strip();
            String name = model == null ? "" : model.strip();
            // An empty manufacturer always matches, so the model alone is returned. For example,
            // "Datecs" with "DATECS DP-25" gives "DATECS DP-25", and with "DP-25" gives "Datecs
            // DP-25".
            return name.toUpperCase(Locale.ROOT).startsWith(make.toUpperCase(Locale.ROOT))
                    ? name : (make + " " + name).strip();
        }
    }

    private final Path file;
    /**
     * The list is replaced whole and never changed in place, because parseModels returns an
     * immutable copy.
     */
    private volatile List<Model> models = List.of();
    /**
     * This is null until a fetch or a file with a "fetched" field sets it, and null lets the next
     * refresh go ahead.
     */
    private volatile Instant fetched;

    public DeviceLibrary(Path file) {
        this.file = file;
        load();
    }

    public static Path defaultFile() {
        return TillHome.file("fiscal-library.json");
    }

    public List<Model> models() {
        return models;
    }

    /** Fetch the catalogue when a day has passed; an unreachable advisor keeps
     *  the last copy. */
    public void refresh(DeviceAdvisor advisor, boolean force, Clock clock) {
        Instant last = fetched;
        // For example, with a last fetch at 08:00 and now at 07:00 the next day, the last fetch is
        // after now minus 24 hours, so this returns.
        if (advisor == null || (!force && last != null
                && last.isAfter(clock.instant().minus(REFRESH_AFTER)))) {
            return;
        }
        try {
            JsonNode answer = advisor.library();
            // An answer without a models array leaves the list, the time and the file untouched.
            if (answer == null || !answer.path("models").isArray()) {
                return;
            }
            // Memory is set before the file write, so an exception from the write is swallowed
            // after the new list and time are already in place.
            models = parseModels(answer.path("models"));
            fetched = clock.instant();
            ObjectNode copy = JSON.createObjectNode();
            copy.put("fetched", fetched.toString());
            // The raw array is stored rather than the parsed models, so load parses it the same
            // way refresh does.
            copy.set("models", answer.path("models"));
            Files.createDirectories(file.getParent());
            Files.writeString(file, JSON.writeValueAsString(copy));
        } catch (Exception ignored) {
        }
    }

    /** Every serial adapter the library knows. */
    public Set<String> serialVidPids() {
        Set<String> ids = new LinkedHashSet<>();
        for (Model m : models) {
            for (Way w : m.ways()) {
                if ("SERIAL".equals(w.kind()) && w.vidPid() != null && !w.vidPid().isBlank()) {
                    // Ids are stripped and upper-cased, and the set drops duplicates while keeping
                    // first-seen order.
                    ids.add(w.vidPid().strip().toUpperCase(Locale.ROOT));
                }
            }
        }
        return ids;
    }

    /** The known ways to reach the device behind an adapter, most trusted
     *  first, one per protocol and baud rate. */
    public List<Way> serialWaysFor(String vidPid) {
        if (vidPid == null) {
            return List.of();
        }
        List<Way> ways = new ArrayList<>();
        for (Model m : models) {
            for (Way w : m.ways()) {
                // The id match ignores case but not surrounding spaces, and ways with no baud rate
                // are skipped.
                if ("SERIAL".equals(w.kind()) && vidPid.equalsIgnoreCase(w.vidPid()) && w.baudRate() != null) {
                    ways.add(w);
                }
            }
        }
        // Ways sort by working count, then paired count, both descending, and ties keep catalogue
        // order.
        ways.sort(Comparator.comparingInt(Way::working).reversed()
                .thenComparing(Comparator.comparingInt(Way::paired).reversed()));
        Set<String> seen = new LinkedHashSet<>();
        // Only the first way for each protocol and baud rate is kept. For example, ESC at 9600
        // with working 5, ESC at 9600 with working 2, and ESC at 115200 keep the first and third.
        return ways.stream().filter(w -> seen.add(w.protocol() + "@" + w.baudRate())).toList();
    }

    public Optional<Model> find(String manufacturer, String model) {
        String key = key(manufacturer, model);
        // The normalised key is compared with each model's stored key as given in the catalogue,
        // not one rebuilt from its manufacturer and model.
        return key == null ? Optional.empty()
                : models.stream().filter(m -> key.equals(m.key())).findFirst();
    }

    /** The library key — manufacturer and model, whitespace-collapsed and upper
     *  case — so one catalogue entry is found by any reasonable spelling. */
    static String key(String manufacturer, String model) {
        String make = manufacturer == null ? ""
                : manufacturer.strip().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        String name = model == null ? ""
                : model.strip().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        // For example, " datecs " and "fp  700" give "DATECS|FP 700", and a blank side gives null.
        return make.isBlank() || name.isBlank() ? null : make + "|" + name;
    }

    /** The {@code features} described in one line, or empty when there are
     *  none. */
    public static String featureWords(JsonNode f) {
        if (f == null || !f.isObject() || f.isEmpty()) {
            return "";
        }
        List<String> words = new ArrayList<>();
        // A missing field reads as 0, so an absent or non-positive width adds nothing.
        if (f.path("endTextWidth").asInt() > 0) {
            words.add("текст накрая до " + f.path("endTextWidth").asInt() + " знака");
        }
        if (f.path("receiptLayout").asBoolean()) {
            words.add("подробен или кратък бон, ДДС по групи");
        }
        if (f.path("extraHeader").isArray() && !f.path("extraHeader").isEmpty()) {
            List<String> lines = new ArrayList<>();
            f.path("extraHeader").forEach(n -> lines.add(n.asText()));
            words.add("редове " + String.join(", ", lines) + " горе");
        }
        if (f.path("footerLine").asBoolean()) {
            words.add("рекламен ред накрая"
                    + (f.path("footerWidth").asInt() > 0 ? " (" + f.path("footerWidth").asInt() + " знака)" : ""));
        }
        if (f.path("logoOnOff").asBoolean()) {
            words.add("лого горе вкл./изкл."
                    + (f.path("logoSlots").asInt() > 0
                    ? " (" + f.path("logoSlots").asInt() + " места"
                    + (f.path("logoSize").asText("").isBlank() ? "" : ", " + f.path("logoSize").asText()) + ")" : ""));
        }
        if (f.path("storedNeedsZ").asBoolean()) {
            words.add("редовете в апарата се сменят след Z отчет");
        }
        // An object with no known flag set still gives an empty string.
        return String.join("; ", words);
    }

    private void load() {
        try {
            // With no file, the list stays empty and the time null.
            if (!Files.isRegularFile(file)) {
                return;
            }
            JsonNode copy = JSON.readTree(Files.readString(file));
            models = parseModels(copy.path("models"));
            fetched = copy.hasNonNull("fetched") ? Instant.parse(copy.path("fetched").asText()) : null;
        } catch (Exception e) {
            models = List.of();
            fetched = null;
        }
    }

    /** Parse the vendor's model array into {@link Model}s. */
    public static List<Model> parseModels(JsonNode list) {
        List<Model> out = new ArrayList<>();
        // A missing or non-array node yields no elements, giving an empty list.
        for (JsonNode m : list) {
            List<Way> ways = new ArrayList<>();
            for (JsonNode w : m.path("ways")) {
                // The kind defaults to SERIAL, and an absent or null id, baud rate or port becomes
                // null.
                ways.add(new Way(w.path("kind").asText("SERIAL"), w.path("protocol").asText(""),
                        w.hasNonNull("vidPid") ? w.path("vidPid").asText() : null,
                        w.hasNonNull("baudRate") ? w.path("baudRate").asInt() : null,
                        w.hasNonNull("tcpPort") ? w.path("tcpPort").asInt() : null,
                        w.path("service").asText(""),
                        w.path("paired").asInt(), w.path("working").asInt()));
            }
            List<String> firmware = new ArrayList<>();
            m.path("firmware").forEach(f -> firmware.add(f.asText()));
            boolean confirmed = m.path("featuresConfirmed").asBoolean();
            out.add(new Model(m.path("key").asText(""), m.path("manufacturer").asText(""),
                    m.path("model").asText(""), ways, firmware,
                    confirmed ? m.path("features") : JSON.createObjectNode(), confirmed,
                    m.path("paired").asInt(), m.path("working").asInt(), m.path("note").asText("")));
        }
        return List.copyOf(out);
    }
}
