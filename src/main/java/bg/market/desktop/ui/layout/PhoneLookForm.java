package bg.market.desktop.ui.layout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * <p>A plain description of the phone app's look: fields the form reads and
 * writes, plus the schema-1 JSON document they are stored as.
 *
 * <p>- Colours: a preset loads all of them, each one can then be changed alone.
 * - Features: what a phone can see - tab, menu entry, dashboard card - one table.
 * - Tabs: derived on write, so the JSON keeps one kind of truth.
 * - Kept: entries of a document this form has no screen for are written back
 *   on save, not erased.
 */
public final class PhoneLookForm {

    public record ColourKey(String key, String label, String defaultHex) {}

    public static final List<ColourKey> COLOURS = List.of(
            new ColourKey("bar", "Горна лента", "#0E2233"),
            new ColourKey("barText", "Текст в горната лента", "#FFFFFF"),
            new ColourKey("accent", "Бутони и избран раздел", "#2563EB"),
            new ColourKey("accentText", "Сини надписи (оборот, връзки)", "#1D4ED8"),
            new ColourKey("ground", "Фон на екрана", "#F5F6F8"),
            new ColourKey("surface", "Карти", "#FFFFFF"),
            new ColourKey("text", "Текст", "#1F2937"),
            new ColourKey("textStrong", "Заглавия и суми", "#111827"),
            new ColourKey("textMuted", "Пояснения", "#667085"),
            new ColourKey("border", "Рамка на картите", "#E3E7ED"),
            new ColourKey("urgent", "„Спешно“, грешки", "#9B1C1C"),
            new ColourKey("wait", "„Внимание“, „чака“", "#92400E"),
            new ColourKey("ok", "„Платено“, „готово“", "#166534"));

    /** The presets' display names; each preset is a full set of the 13 colours. */
    public static final Map<String, String> PRESET_NAMES = new LinkedHashMap<>();
    private static final Map<String, Map<String, String>> PRESETS = new LinkedHashMap<>();

    static {
        PRESET_NAMES.put("LIGHT", "Светла (на приложението)");
        PRESET_NAMES.put("TILL", "Като касата");
        PRESET_NAMES.put("DARK", "Тъмна");
        PRESET_NAMES.put("CONTRAST", "Висок контраст");
        Map<String, String> light = new LinkedHashMap<>();
        COLOURS.forEach(c -> light.put(c.key(), c.defaultHex()));
        PRESETS.put("LIGHT", light);
        PRESETS.put("TILL", colours(
                "#17375E", "#FFFFFF", "#0876AE", "#0876AE",
                "#E9EDF2", "#FFFFFF", "#23252A", "#111827",
                "#5D5D5D", "#CFCBC7", "#CB3A06", "#B45309", "#1B7A45"));
        PRESETS.put("DARK", colours(
                "#0B1220", "#E5E7EB", "#3B82F6", "#93C5FD",
                "#111827", "#1F2937", "#E5E7EB", "#F9FAFB",
                "#9CA3AF", "#374151", "#F87171", "#FBBF24", "#4ADE80"));
        PRESETS.put("CONTRAST", colours(
                "#000000", "#FFFFFF", "#0033CC", "#0033CC",
                "#FFFFFF", "#FFFFFF", "#000000", "#000000",
                "#333333", "#000000", "#B00000", "#7A4A00", "#006400"));
    }

    /**
     * Pairs values with COLOURS by position, so the arguments must follow COLOURS order. Fewer
     * than 13 throws ArrayIndexOutOfBoundsException, and extra values are ignored.
     */
    private static Map<String, String> colours(String... hex) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < COLOURS.size(); i++) {
            map.put(COLOURS.get(i).key(), hex[i]);
        }
        return map;
    }

    // ==== What a phone can see ====

    /** The feature ids and their display names, each with three switches in a row. */
    public static final Map<String, String> FEATURES = new LinkedHashMap<>();

    /** A feature that is also a dashboard card wears the card's name in the table. */
    static final Map<String, String> FEATURE_CARDS = Map.of(
            "NOTIFICATIONS", "NOTIFICATIONS",
            "PAYMENTS", "BANK_PAYMENTS",
            "LEAVES", "LEAVES",
            "ARTICLES", "ARTICLES",
            "TOGETHER", "TOGETHER_REPORT",
            "STOCK_TAKES", "STOCK_TAKES",
            "CONTROL", "CONTROL");

    public static final class FeatureRow {
        public final String id;
        /** Empty for the default name. */
        public String title;
        public boolean tab;
        public boolean menu;
        public boolean dashboard;

        FeatureRow(String id, String title, boolean tab, boolean menu, boolean dashboard) {
            this.id = id;
            this.title = title;
            this.tab = tab;
            this.menu = menu;
            // A feature with no dashboard card can never carry the dashboard switch.
            this.dashboard = dashboard && FEATURE_CARDS.containsKey(id);
        }

        public boolean canBeCard() {
            return FEATURE_CARDS.containsKey(id);
        }
    }

    /**
     * Relies on FEATURES being filled by the static block below. That block runs at class load,
     * before any call.
     */
    static List<FeatureRow> defaultFeatures() {
        List<FeatureRow> rows = new ArrayList<>();
        FEATURES.keySet().forEach(id -> {
            // By default DASHBOARD, NOTIFICATIONS, PAYMENTS and LEAVES are tabs and the rest are
            // menu entries. Only LEAVES starts on the dashboard.
            boolean tab = List.of("DASHBOARD", "NOTIFICATIONS", "PAYMENTS", "LEAVES").contains(id);
            rows.add(new FeatureRow(id, "", tab, !tab, "LEAVES".equals(id)));
        });
        return rows;
    }

    // ==== The dashboard ====

    /** The dashboard's own cards and their display names, in default order. */
    public static final Map<String, String> CARDS = new LinkedHashMap<>();

    static {
        FEATURES.put("DASHBOARD", "Табло");
        FEATURES.put("NOTIFICATIONS", "Известия");
        FEATURES.put("PAYMENTS", "Плащания");
        FEATURES.put("LEAVES", "Отпуски");
        FEATURES.put("ARTICLES", "Артикли");
        FEATURES.put("TOGETHER", "Купувани заедно");
        FEATURES.put("STOCK_TAKES", "Инвентаризации");
        FEATURES.put("CONTROL", "Контрол");
        FEATURES.put("DEVICES", "Устройства");
        CARDS.put("REVENUE", "Оборот");
        CARDS.put("CASH", "Каса: фискален и нефискален, въведени и изведени, пари в касата");
        CARDS.put("FIGURES", "Сметки, среден бон, печалба");
        CARDS.put("PAYMENTS", "По начин на плащане");
        CARDS.put("CASHIERS", "По оператор");
        CARDS.put("HOURS", "По часове");
        CARDS.put("TOP", "Топ 5 артикула");
        CARDS.put("TOGETHER", "Купувани заедно: най-силните двойки");
    }

    // ==== The limits ====

    /** Text size steps; 1 is the normal size. */
    public static final double[] SCALES = {0.9, 1.0, 1.15, 1.3};
    public static final String[] SCALE_NAMES = {"Малък", "Нормален", "Голям", "Много голям"};
    public static final List<String> DENSITIES = List.of("COMPACT", "NORMAL", "ROOMY");
    public static final List<String> DENSITY_NAMES = List.of("Плътно", "Нормално", "Просторно");
    public static final int MAX_TITLE = 60;
    public static final int MAX_TAB_TITLE = 24;

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern HEX = Pattern.compile("^#[0-9A-Fa-f]{6}$");

    // ==== What a document kept - entries this form has no screen for ====

    private record KeptItem(String after, JsonNode node) {}

    public String preset = "LIGHT";
    /**
     * Starts from the LIGHT preset so every known colour has a value. A document read later
     * overlays only the keys it names.
     */
    public final Map<String, String> colors = new LinkedHashMap<>(PRESETS.get("LIGHT"));
    public double textScale = 1.0;
    public boolean boldAmounts;
    public String density = "NORMAL";
    public String title = "";
    public final List<FeatureRow> features = new ArrayList<>(defaultFeatures());
    public final List<CardRow> cards = new ArrayList<>();
    public String logo;

    private ObjectNode unknown = MAPPER.createObjectNode();
    private final Map<String, String> unknownColours = new LinkedHashMap<>();
    private final List<KeptItem> keptFeatures = new ArrayList<>();
    private final List<KeptItem> keptCards = new ArrayList<>();
    private final Map<String, ObjectNode> featureNodes = new LinkedHashMap<>();

    public PhoneLookForm() {
        CARDS.keySet().forEach(id -> cards.add(new CardRow(id, true)));
    }

    public static final class CardRow {
        public final String id;
        public boolean shown;

        CardRow(String id, boolean shown) {
            this.id = id;
            this.shown = shown;
        }
    }

    /** A preset loads the thirteen colours; every colour remains the customer's own to change alone. */
    public void usePreset(String key) {
        // An unknown key changes nothing, neither preset nor colours.
        Map<String, String> colours = PRESETS.get(key);
        if (colours != null) {
            preset = key;
            colors.putAll(colours);
        }
    }

    public static String presetOf(String key) {
        return PRESET_NAMES.getOrDefault(key, PRESET_NAMES.get("LIGHT"));
    }

    public static boolean hex(String value) {
        return value != null && HEX.matcher(value).matches();
    }

    // ==== Write ====

    public String toJson() {
        // The copy leaves unknown untouched, so toJson can be called again with the same result.
        // Known keys are written over it below.
        ObjectNode root = unknown.deepCopy();
        root.put("schema", 1);
        root.put("module", "PHONE");
        root.put("preset", preset);
        ObjectNode c = root.putObject("colors");
        // Written before the known colours. Read splits keys so the two sets never share a name.
        unknownColours.forEach(c::put);
        colors.forEach((k, v) -> {
            // A value that is not #RRGGBB is left out rather than written. The key then goes
            // missing from the document.
            if (hex(v)) {
                c.put(k, v.toUpperCase(Locale.ROOT));
            }
        });
        root.put("textScale", textScale);
        root.put("boldAmounts", boldAmounts);
        root.put("density", density);

        String t = title == null ? "" : title.strip();
        if (t.isEmpty()) {
            root.remove("title");
        } else {
            // The title is cut to 60 characters after stripping. A blank title removes the key,
            // even one carried in unknown.
            root.put("title", t.length() > MAX_TITLE ? t.substring(0, MAX_TITLE) : t);
        }

        // The features table is the truth; the old tabs list is derived from it.
        ArrayNode featureList = root.putArray("features");
        ArrayNode tabList = root.putArray("tabs");
        // Compares by identity, so each kept entry is written exactly once even if two entries
        // hold equal JSON. The set is shared by the features and dashboard passes, but their items
        // never overlap.
        Set<KeptItem> keptPut = Collections.newSetFromMap(new IdentityHashMap<>());
        // Kept entries that came before any known feature are written first. Each known row below
        // is followed by the entries that came after it.
        putKept(keptFeatures, null, featureList, keptPut);
        for (FeatureRow row : features) {
            // Starts from the stored node of a known feature, so fields this form does not edit
            // survive. The deep copy keeps repeated toJson calls from changing featureNodes.
            ObjectNode feature = featureNodes.containsKey(row.id)
                    ? featureNodes.get(row.id).deepCopy()
                    : MAPPER.createObjectNode();
            featureList.add(feature);
            feature.put("id", row.id);
            String name = shortTitle(row.title);
            if (!name.isEmpty()) {
                feature.put("title", name);
            } else {
                feature.remove("title");
            }
            feature.put("tab", row.tab).put("menu", row.menu).put("dashboard", row.dashboard && row.canBeCard());

            // Only the four OLD_TABS get a tabs entry; LEAVES has none. Such a tab is hidden only
            // when the feature is off in tab, menu and dashboard alike.
            if (OLD_TABS.contains(row.id)) {
                ObjectNode tab = tabList.addObject().put("tab", row.id);
                if (!name.isEmpty()) {
                    tab.put("title", name);
                }
                tab.put("hidden", !row.tab && !row.menu && !row.dashboard);
            }
            putKept(keptFeatures, row.id, featureList, keptPut);
        }
        // Writes kept entries whose known neighbour is no longer written, such as a feature
        // dropped from the table or a card now hidden. This way they are moved to the end rather
        // than lost.
        putRest(keptFeatures, featureList, keptPut);
        // With every tab hidden the phone would have no tab; the first one is
        // shown again.
        boolean allHidden = true;
        for (JsonNode tab : tabList) {
            allHidden &= tab.path("hidden").asBoolean(false);
        }
        // For example, with all four old tabs hidden, DASHBOARD is written with hidden false. The
        // features table keeps its own switches.
        if (allHidden && !tabList.isEmpty()) {
            ((ObjectNode) tabList.get(0)).put("hidden", false);
        }
        // Stores the tabs list as one line. On read, a mismatch with the tabs list shows that
        // something changed tabs without updating features. Example:
        // "DASHBOARD::0|NOTIFICATIONS:Известия:1".
        root.put("featuresTabs", tabsLine(tabList));

        ArrayNode cardList = root.putArray("dashboard");
        putKept(keptCards, null, cardList, keptPut);
        cards.stream().filter(r -> r.shown).forEach(r -> {
            cardList.add(r.id);
            putKept(keptCards, r.id, cardList, keptPut);
        });
        // A feature's dashboard tickmark is the feature's card in here, so the
        // table has one truth, not two.
        features.stream().filter(r -> r.dashboard && r.canBeCard()).forEach(r -> {
            cardList.add(FEATURE_CARDS.get(r.id));
            putKept(keptCards, FEATURE_CARDS.get(r.id), cardList, keptPut);
        });
        putRest(keptCards, cardList, keptPut);

        if (logo == null) {
            root.remove("logo");
        } else {
            root.put("logo", logo);
        }
        return root.toString();
    }

    private static void putKept(List<KeptItem> kept, String after, ArrayNode list, Set<KeptItem> put) {
        for (KeptItem item : kept) {
            if (Objects.equals(item.after(), after) && put.add(item)) {
                // Copied so the written document never shares nodes with the kept list.
                list.add(item.node().deepCopy());
            }
        }
    }

    private static void putRest(List<KeptItem> kept, ArrayNode list, Set<KeptItem> put) {
        for (KeptItem item : kept) {
            if (put.add(item)) {
                list.add(item.node().deepCopy());
            }
        }
    }

    /** The tabs as one line of tab:title:hidden entries joined by "|". */
    static String tabsLine(JsonNode tabs) {
        List<String> parts = new ArrayList<>();
        if (tabs != null && tabs.isArray()) {
            tabs.forEach(t -> parts.add(t.path("tab").asText("")
                    + ":" + t.path("title").asText("")
                    + ":" + (t.path("hidden").asBoolean(false) ? 1 : 0)));
        }
        return String.join("|", parts);
    }

    private static String shortTitle(String title) {
        String name = title == null ? "" : title.strip();
        // Tab and feature titles are stripped and cut to 24 characters. An empty result means the
        // default name.
        return name.length() > MAX_TAB_TITLE ? name.substring(0, MAX_TAB_TITLE) : name;
    }

    // ==== Read ====

    public static final List<String> OLD_TABS = List.of("DASHBOARD", "NOTIFICATIONS", "PAYMENTS", "ARTICLES");

    /** The feature rows of a document: its features table, or else its old tabs list, then the defaults. */
    static List<FeatureRow> readFeatures(JsonNode root) {
        List<FeatureRow> rows = new ArrayList<>();
        // When the stored tabs line disagrees with the tabs list, the features
        // table is not trusted and the tabs are read instead.
        boolean featuresCount = !root.has("featuresTabs")
                || root.path("featuresTabs").asText("").equals(tabsLine(root.path("tabs")));
        if (featuresCount && root.path("features").isArray() && !root.path("features").isEmpty()) {
            for (JsonNode f : root.path("features")) {
                String id = f.path("id").asText("");
                // Unknown ids are skipped, and the first row for an id wins over later duplicates.
                if (FEATURES.containsKey(id) && rows.stream().noneMatch(r -> r.id.equals(id))) {
                    rows.add(new FeatureRow(id, f.path("title").asText(""),
                            f.path("tab").asBoolean(false), f.path("menu").asBoolean(false),
                            f.path("dashboard").asBoolean(false)));
                }
            }
        } else if (root.path("tabs").isArray() && !root.path("tabs").isEmpty()) {
            for (JsonNode t : root.path("tabs")) {
                String id = t.path("tab").asText("");
                // Only the four old tab ids count, once each.
                if (!OLD_TABS.contains(id) || rows.stream().anyMatch(r -> r.id.equals(id))) {
                    continue;
                }
                boolean shown = !t.path("hidden").asBoolean(false);
                if ("ARTICLES".equals(id)) {
                    // An old articles tab becomes a leaves tab plus an articles menu entry.
                    rows.add(new FeatureRow("LEAVES", "", true, false, false));
                    rows.add(new FeatureRow(id, t.path("title").asText(""), false, true, false));
                } else {
                    rows.add(new FeatureRow(id, t.path("title").asText(""), shown, false, false));
                }
            }
        }
        // Features the document does not name follow in default order.
        defaultFeatures().stream().filter(d -> rows.stream().noneMatch(r -> r.id.equals(d.id))).forEach(rows::add);
        return rows;
    }

    public static PhoneLookForm fromJson(String document) throws Exception {
        PhoneLookForm form = new PhoneLookForm();
        JsonNode root = MAPPER.readTree(document);
        // JSON that is not an object, such as an array or a number, gives the default form.
        // Malformed text throws from readTree instead.
        if (!(root instanceof ObjectNode object)) {
            return form;
        }
        ObjectNode rest = object.deepCopy();
        for (String known : List.of("schema", "module", "preset", "colors", "textScale", "boldAmounts",
                "density", "title", "features", "featuresTabs", "tabs", "dashboard", "logo")) {
            rest.remove(known);
        }
        form.unknown = rest;

        // Not checked against the presets; presetOf falls back to LIGHT's name for an unknown key.
        form.preset = root.path("preset").asText("LIGHT");
        Iterator<Map.Entry<String, JsonNode>> colours = root.path("colors").fields();
        while (colours.hasNext()) {
            Map.Entry<String, JsonNode> e = colours.next();
            if (COLOURS.stream().anyMatch(c -> c.key().equals(e.getKey()))) {
                // Invalid hex is kept in the form here and only dropped on write.
                form.colors.put(e.getKey(), e.getValue().asText());
            } else {
                form.unknownColours.put(e.getKey(), e.getValue().asText());
            }
        }
        // Any number is taken as is, even one outside SCALES. A non-number keeps 1.0.
        if (root.path("textScale").isNumber()) {
            form.textScale = root.path("textScale").asDouble();
        }
        form.boldAmounts = root.path("boldAmounts").asBoolean(false);
        form.density = root.path("density").asText("NORMAL");
        form.title = root.path("title").asText("");

        List<FeatureRow> placed = readFeatures(root);
        form.features.clear();
        form.features.addAll(placed);

        // Entries of the features table and the dashboard this form does not know
        // are kept together with the known entry they followed.
        String after = null;
        for (JsonNode f : root.path("features")) {
            String id = f.path("id").asText("");
            if (FEATURES.containsKey(id)) {
                if (f instanceof ObjectNode node) {
                    // putIfAbsent keeps the first node for an id, which matches readFeatures
                    // keeping the first row.
                    form.featureNodes.putIfAbsent(id, node.deepCopy());
                }
                after = id;
            } else if (!id.isEmpty()) {
                form.keptFeatures.add(new KeptItem(after, f.deepCopy()));
            }
        }

        after = null;
        for (JsonNode c : root.path("dashboard")) {
            String id = c.asText("");
            // Feature card names count as anchors too, so unknown cards stay next to them.
            if (CARDS.containsKey(id) || FEATURE_CARDS.containsValue(id)) {
                after = id;
            } else if (!id.isEmpty()) {
                form.keptCards.add(new KeptItem(after, c.deepCopy()));
            }
        }
        // Without a dashboard list the default cards stay, all shown; otherwise the
        // listed cards come first, shown, and the rest follow, hidden.
        if (root.path("dashboard").isArray() && !root.path("dashboard").isEmpty()) {
            List<CardRow> ordered = new ArrayList<>();
            for (JsonNode c : root.path("dashboard")) {
                String id = c.asText("");
                if (CARDS.containsKey(id) && ordered.stream().noneMatch(r -> r.id.equals(id))) {
                    ordered.add(new CardRow(id, true));
                }
            }
            CARDS.keySet().stream().filter(id -> ordered.stream().noneMatch(r -> r.id.equals(id)))
                    .forEach(id -> ordered.add(new CardRow(id, false)));
            form.cards.clear();
            form.cards.addAll(ordered);
        }
        // Only a string is taken, so any other type drops the logo on the next save.
        form.logo = root.path("logo").isTextual() ? root.path("logo").asText() : null;
        return form;
    }
}
