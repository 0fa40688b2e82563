package bg.market.desktop.ui.looks;

import bg.market.desktop.ui.till.TillLayoutSizes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Window;

/**
 * Изгледът на един модул по размери на екрана. Общият изглед е основата, а под
 * {@code bySize} всеки размер пази само полетата на възлите и разделителите,
 * които се различават от нея.
 */
public final class ModuleLookSizes {

    /** Полето, под което се пазят подмените по размер. */
    public static final String BY_SIZE = "bySize";

    /** Ключ на размер, напр. {@code 1920x1080}. */
    public static final Pattern KEY = Pattern.compile("\\d{3,4}x\\d{3,4}");

    /**
     * Размерът на прозореца, а ако няма такъв - на основния екран.
     *
     * @return ключ на размера или {@code null}, ако няма екран
     */
    public static String sizeOf(Window window) {
        String key = TillLayoutSizes.keyOf(window);
        if (key != null) {
            return key;
        }
        try {
            // Platform.runLater throws IllegalStateException when the JavaFX toolkit is not
            // started, so this probes for JavaFX before the screen is read.
            Platform.runLater(() -> {});
            Rectangle2D screen = Screen.getPrimary().getBounds();
            return TillLayoutSizes.key(screen.getWidth(), screen.getHeight());
        } catch (RuntimeException noScreen) {
            /* без JavaFX или без екран няма размер. */
            return null;
        }
    }

    /** Размерите, които имат собствени подмени. */
    public static List<String> sizes(ModuleLookDoc doc) {
        List<String> sizes = new ArrayList<>();
        doc.view().path(BY_SIZE).fieldNames().forEachRemaining(size -> {
            if (KEY.matcher(size).matches()) {
                sizes.add(size);
            }
        });
        return sizes;
    }

    /**
     * Изгледът, както се вижда на даден размер: общият изглед с наложени подмените
     * на размера и без {@code bySize}.
     *
     * @param size
     *            ключ на размера; при {@code null} се връща само общият изглед
     */
    public static ModuleLookDoc forSize(ModuleLookDoc doc, String size) {
        ObjectNode tree = doc.tree();
        // The size's overrides are read before bySize is removed from the tree.
        JsonNode own = size == null ? null : tree.path(BY_SIZE).get(size);
        tree.remove(BY_SIZE);
        // A missing or non-object override yields the shared look alone, also for a null size.
        if (own == null || !own.isObject()) {
            return ModuleLookDoc.of(tree).restamped();
        }
        ModuleLookDoc result = ModuleLookDoc.of(tree);
        for (JsonNode node : own.path("nodes")) {
            LookKey key = LookKey.fromJson(node.get("key"));
            if (key != null && node.isObject()) {
                // Each override is laid over the node as the result has it so far, so a repeated
                // key applies on top of the earlier one.
                result = result.withRaw(key, over(result.rawNode(key), (ObjectNode) node, key));
            }
        }
        /* разделителите на размера заменят общите изцяло. */
        ObjectNode merged = result.tree();
        Iterator<Map.Entry<String, JsonNode>> splits = own.path("splits").fields();
        while (splits.hasNext()) {
            Map.Entry<String, JsonNode> split = splits.next();
            // The splits object is created only when the size actually has a split.
            ObjectNode all = merged.get("splits") instanceof ObjectNode existing ? existing : merged.putObject("splits");
            all.set(split.getKey(), split.getValue().deepCopy());
        }
        result = ModuleLookDoc.of(merged);
        return result.restamped();
    }

    /**
     * Редактира възел, както се вижда на размер {@code size}, и пази като подмяна
     * само полетата, които се различават от общия изглед.
     */
    public static ModuleLookDoc withNodeAt(ModuleLookDoc doc, String size, LookKey key, UnaryOperator<ObjectNode> edit) {
        check(size);
        ObjectNode shown = forSize(doc, size).rawNode(key);
        if (shown == null) {
            shown = bare(key);
        }
        ObjectNode edited = edit.apply(shown.deepCopy());
        ObjectNode base = doc.rawNode(key);
        ObjectNode was = ownNode(doc, size, key);
        // The old overrides are the starting point, so fields the loop never visits keep their
        // values.
        ObjectNode own = was == null ? JsonNodeFactory.instance.objectNode() : was.deepCopy();
        own.set("key", key.toJson());
        Set<String> fields = new LinkedHashSet<>();
        if (base != null) {
            base.fieldNames().forEachRemaining(fields::add);
        }
        if (edited != null) {
            edited.fieldNames().forEachRemaining(fields::add);
        }
        // Own fields are in the set too, so a stale override equal to neither side is recalculated
        // or cleared.
        own.fieldNames().forEachRemaining(fields::add);
        fields.remove("key");
        for (String field : fields) {
            // present treats a JSON null like a missing field. A field missing from both base and
            // edited therefore drops its override.
            JsonNode b = present(base, field);
            JsonNode e = present(edited, field);
            if (Objects.equals(b, e)) {
                own.remove(field);
            } else if (e == null) {
                /* null отбелязва поле, махнато само на този размер. */
                own.putNull(field);
            } else {
                own.set(field, e.deepCopy());
            }
        }
        // An override holding only its key says nothing, so it is removed instead of stored.
        return withOwnNode(doc, size, key, own.size() > 1 ? own : null);
    }

    /**
     * Прилага {@code edit} върху изгледа на размер {@code size} и записва
     * разликите: възлите и разделителите като подмени на размера, а кутиите и
     * другите полета в общия изглед.
     *
     * @param edit
     *            промяната; при {@code null} резултатът е {@code null}
     */
    public static ModuleLookDoc edited(ModuleLookDoc whole, String size, UnaryOperator<ModuleLookDoc> edit) {
        check(size);
        ModuleLookDoc shown = forSize(whole, size);
        ModuleLookDoc next = edit.apply(shown);
        if (next == null) {
            return null;
        }
        ModuleLookDoc result = whole;
        Set<LookKey> keys = new LinkedHashSet<>();
        // Keys from both sides are gathered so that removed nodes are also written as overrides.
        shown.nodes().forEach(node -> keys.add(node.key()));
        next.nodes().forEach(node -> keys.add(node.key()));
        for (LookKey key : keys) {
            ObjectNode now = next.rawNode(key);
            if (!Objects.equals(shown.rawNode(key), now)) {
                // A node removed at this size becomes a bare key. Every base field then differs
                // from the empty edit and is stored as null, which hides it at this size only.
                result = withNodeAt(result, size, key, n -> now != null ? now : bare(key));
            }
        }
        Set<String> splits = new LinkedHashSet<>(shown.splits().keySet());
        splits.addAll(next.splits().keySet());
        for (String key : splits) {
            ModuleLookDoc.SplitLook was = shown.splits().get(key);
            ModuleLookDoc.SplitLook now = next.splits().get(key);
            // A split removed in the edit only drops this size's override, so the shared split
            // shows through again.
            if (now == null && was != null) {
                result = toAllSizes(result, size, key);
            } else if (now != null && !now.equals(was)) {
                result = withSplitAt(result, size, key, now.pos(), now.rev());
            }
        }
        /* кутиите нямат подмени по размер. */
        for (ModuleLookDoc.Box box : next.boxes()) {
            // A box missing from the shown look compares unequal to Optional.of, so new boxes are
            // written too.
            if (!shown.box(box.id()).equals(Optional.of(box))) {
                result = result.withBox(box);
            }
        }
        ObjectNode tree = result.tree();
        ObjectNode before = shown.view();
        boolean other = false;
        Set<String> fields = new LinkedHashSet<>();
        next.view().fieldNames().forEachRemaining(fields::add);
        before.fieldNames().forEachRemaining(fields::add);
        // These fields are handled above or are structural; everything else is copied into the
        // shared look.
        fields.removeAll(Set.of("schema", "module", "nodes", "splits", BY_SIZE));
        for (String field : fields) {
            JsonNode now = next.view().get(field);
            if (!Objects.equals(before.get(field), now)) {
                other = true;
                if (now == null) {
                    tree.remove(field);
                } else {
                    tree.set(field, now.deepCopy());
                }
            }
        }
        // The result is restamped only when a shared field changed; the helpers above already
        // restamp their own writes.
        return other ? ModuleLookDoc.of(tree).restamped() : result;
    }

    private static ObjectNode bare(LookKey key) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.set("key", key.toJson());
        return node;
    }

    /**
     * Задава разделител на размер {@code size}. Ревизията винаги расте спрямо
     * видимата на този размер.
     */
    public static ModuleLookDoc withSplitAt(ModuleLookDoc doc, String size, String key, double pos, long rev) {
        check(size);
        ObjectNode tree = doc.tree();
        ObjectNode own = ownSize(tree, size);
        ObjectNode splits = own.get("splits") instanceof ObjectNode existing ? existing : own.putObject("splits");
        long previous = forSize(doc, size).split(key).map(ModuleLookDoc.SplitLook::rev).orElse(-1L);
        ObjectNode split = splits.get(key) instanceof ObjectNode read ? read : splits.putObject(key);
        split.put("pos", pos);
        // Each write raises the revision to at least one above the one visible at this size, so a
        // smaller or stale rev still replaces the old value; with no split yet, previous is -1 and
        // rev 0 is accepted as given.
        split.put("rev", Math.max(rev, previous + 1L));
        return ModuleLookDoc.of(tree).restamped();
    }

    /** Полетата на възела, подменени на размер {@code size}. */
    public static Set<String> overridden(ModuleLookDoc doc, String size, LookKey key) {
        Set<String> fields = new LinkedHashSet<>();
        // A null size has no overrides, so the set is empty.
        ObjectNode own = size == null ? null : ownNode(doc, size, key);
        if (own != null) {
            own.fieldNames().forEachRemaining(fields::add);
            /* ключът само посочва възела. */
            fields.remove("key");
        }
        return fields;
    }

    /** Дали разделителят {@code key} е подменен на размер {@code size}. */
    public static boolean overridden(ModuleLookDoc doc, String size, String key) {
        return size != null && doc.view().path(BY_SIZE).path(size).path("splits").has(key);
    }

    /**
     * Връща поле на възел към общата му стойност.
     *
     * @param field
     *            полето; при {@code null} се махат всички подмени на възела
     */
    public static ModuleLookDoc toAllSizes(ModuleLookDoc doc, String size, LookKey key, String field) {
        ObjectNode own = ownNode(doc, size, key);
        if (own == null) {
            return doc;
        }
        if (field != null) {
            own.remove(field);
        }
        // With a null field every override is removed. A node left with only its key, or nothing
        // at all, is removed too.
        return withOwnNode(doc, size, key, field == null || own.size() <= 1 ? null : own);
    }

    /** Маха подмяната на разделител {@code key} на размер {@code size}. */
    public static ModuleLookDoc toAllSizes(ModuleLookDoc doc, String size, String key) {
        ObjectNode tree = doc.tree();
        // Nothing is written when the size has no splits, but the document is still restamped.
        if (tree.path(BY_SIZE).path(size).get("splits") instanceof ObjectNode splits) {
            splits.remove(key);
            tidy(tree, size);
        }
        return ModuleLookDoc.of(tree).restamped();
    }

    /**
     * Тристранно сливане на {@code bySize}: при конфликт печелят
     * {@code theirs}, освен ако и двете страни са сменили един и същ размер.
     */
    static JsonNode merged(JsonNode base, JsonNode mine, JsonNode theirs) {
        ObjectNode result = theirs instanceof ObjectNode t ? t.deepCopy() : JsonNodeFactory.instance.objectNode();
        Set<String> sizes = new LinkedHashSet<>();
        // Sizes from all three sides are visited, so deletions on one side are seen as well.
        for (JsonNode side : Arrays.asList(theirs, mine, base)) {
            if (side != null) {
                side.fieldNames().forEachRemaining(sizes::add);
            }
        }
        for (String size : sizes) {
            JsonNode b = base == null ? null : base.get(size);
            JsonNode m = mine == null ? null : mine.get(size);
            JsonNode t = theirs == null ? null : theirs.get(size);
            // The size is kept as in theirs when mine left it as in base or already matches
            // theirs.
            if (Objects.equals(m, b) || Objects.equals(m, t)) {
                continue;
            }
            // If only mine changed the size, mine wins; a null there drops it. If both changed it
            // and either side is not an object, theirs stays.
            if (Objects.equals(t, b) || !(m instanceof ObjectNode) || !(t instanceof ObjectNode)) {
                if (Objects.equals(t, b)) {
                    put(result, size, m);
                }
                continue;
            }
            // Only when both sides changed the same size as objects are they merged field by
            // field.
            put(result, size, mergedSize(b instanceof ObjectNode o ? o : null, (ObjectNode) m, (ObjectNode) t));
        }
        // An empty result comes back as null, so the caller can drop bySize entirely.
        return result.isEmpty() ? null : result;
    }

    /** Сливане на подмените на един размер, поле по поле. */
    private static ObjectNode mergedSize(ObjectNode base, ObjectNode mine, ObjectNode theirs) {
        // A field missing in theirs but changed in mine is added only when base lacks it as well.
        ObjectNode result = theirs.deepCopy();
        Set<String> fields = new LinkedHashSet<>();
        theirs.fieldNames().forEachRemaining(fields::add);
        mine.fieldNames().forEachRemaining(fields::add);
        for (String field : fields) {
            JsonNode b = base == null ? null : base.get(field);
            JsonNode m = mine.get(field);
            JsonNode t = theirs.get(field);
            if (Objects.equals(m, b) || Objects.equals(m, t)) {
                continue;
            }
            if ("nodes".equals(field)) {
                result.set(field, mergedNodes(b, m, t));
                continue;
            }
            // Splits are keyed objects, so the same three-way rule is applied per split key.
            if ("splits".equals(field) && m instanceof ObjectNode && t instanceof ObjectNode) {
                result.set(field, merged(b, m, t));
                continue;
            }
            if (Objects.equals(t, b)) {
                put(result, field, m);
            }
        }
        return result;
    }

    /** Сливане на възлите по ключ; възлите без ключ от {@code theirs} остават. */
    private static ArrayNode mergedNodes(JsonNode base, JsonNode mine, JsonNode theirs) {
        Map<LookKey, JsonNode> b = byKey(base);
        Map<LookKey, JsonNode> m = byKey(mine);
        Map<LookKey, JsonNode> t = byKey(theirs);
        Map<LookKey, JsonNode> result = new LinkedHashMap<>(t);
        Set<LookKey> keys = new LinkedHashSet<>(t.keySet());
        keys.addAll(m.keySet());
        keys.addAll(b.keySet());
        for (LookKey key : keys) {
            // A key that mine did not change keeps theirs. A key that theirs also changed keeps
            // theirs too. Otherwise mine wins, and a null from mine deletes the node.
            if (Objects.equals(m.get(key), b.get(key))) {
                continue;
            }
            if (!Objects.equals(t.get(key), b.get(key))) {
                continue;
            }
            if (m.get(key) == null) {
                result.remove(key);
            } else {
                result.put(key, m.get(key));
            }
        }
        ArrayNode nodes = JsonNodeFactory.instance.arrayNode();
        result.values().forEach(node -> nodes.add(node.deepCopy()));
        // Nodes without a readable key cannot be matched, so only those from theirs are carried
        // over and those from mine are lost.
        if (theirs != null) {
            for (JsonNode node : theirs) {
                if (LookKey.fromJson(node.get("key")) == null) {
                    nodes.add(node.deepCopy());
                }
            }
        }
        return nodes;
    }

    /** Възлите по ключ; при повторение остава първият. */
    private static Map<LookKey, JsonNode> byKey(JsonNode nodes) {
        Map<LookKey, JsonNode> byKey = new LinkedHashMap<>();
        if (nodes != null) {
            for (JsonNode node : nodes) {
                LookKey key = LookKey.fromJson(node.get("key"));
                if (key != null) {
                    // putIfAbsent keeps the first node for a repeated key, matching ownNode, which
                    // also reads only the first.
                    byKey.putIfAbsent(key, node);
                }
            }
        }
        return byKey;
    }

    private static void put(ObjectNode into, String field, JsonNode value) {
        if (value == null) {
            into.remove(field);
        } else {
            into.set(field, value.deepCopy());
        }
    }

    /** Налага подмените на възел върху общия му вид; null в подмяната маха полето. */
    private static ObjectNode over(ObjectNode base, ObjectNode own, LookKey key) {
        // A node absent from the shared look starts empty and takes only the fields of the
        // override.
        ObjectNode result = base == null ? JsonNodeFactory.instance.objectNode() : base.deepCopy();
        result.set("key", key.toJson());
        Iterator<Map.Entry<String, JsonNode>> fields = own.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if ("key".equals(field.getKey())) {
                continue;
            }
            if (field.getValue().isNull()) {
                result.remove(field.getKey());
            } else {
                result.set(field.getKey(), field.getValue().deepCopy());
            }
        }
        /* възел само с ключ не се пази. */
        return result.size() > 1 ? result : null;
    }

    private static JsonNode present(ObjectNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() ? null : value;
    }

    /**
     * Проверява ключа на размер.
     *
     * @throws IllegalArgumentException
     *             ако размерът е {@code null} или не е във вида {@code ШИРxВИС}
     */
    private static void check(String size) {
        // The key must be digits, an x and digits, each part three or four digits long, for
        // example 1366x768.
        if (size == null || !KEY.matcher(size).matches()) {
            throw new IllegalArgumentException("Няма такъв размер на екрана: " + size);
        }
    }

    /** Копие на подмените на възела за размер {@code size} или {@code null}. */
    private static ObjectNode ownNode(ModuleLookDoc doc, String size, LookKey key) {
        for (JsonNode node : doc.view().path(BY_SIZE).path(size).path("nodes")) {
            // A copy is returned, so callers may change it without touching the document.
            if (node instanceof ObjectNode object && key.equals(LookKey.fromJson(node.get("key")))) {
                return object.deepCopy();
            }
        }
        return null;
    }

    /**
     * Заменя подмените на възела за размер {@code size} на мястото на първите
     * стари; при {@code null} ги маха.
     */
    private static ModuleLookDoc withOwnNode(ModuleLookDoc doc, String size, LookKey key, ObjectNode own) {
        ObjectNode tree = doc.tree();
        ObjectNode sized = ownSize(tree, size);
        ArrayNode nodes = JsonNodeFactory.instance.arrayNode();
        boolean placed = false;
        for (JsonNode existing : sized.path("nodes")) {
            if (!key.equals(LookKey.fromJson(existing.get("key")))) {
                // The other nodes keep their order. Only the first match is replaced and later
                // duplicates are dropped, so a key ends up with at most one override.
                nodes.add(existing);
            } else if (own != null && !placed) {
                nodes.add(own);
                placed = true;
            }
        }
        // A node not yet overridden at this size is appended at the end.
        if (own != null && !placed) {
            nodes.add(own);
        }
        sized.set("nodes", nodes);
        // Empty nodes or splits, an empty size and an empty bySize are removed, so removing every
        // override leaves the document without bySize.
        tidy(tree, size);
        return ModuleLookDoc.of(tree).restamped();
    }

    /** Обектът на размера под {@code bySize}, създаден при нужда. */
    private static ObjectNode ownSize(ObjectNode tree, String size) {
        ObjectNode sizes = tree.get(BY_SIZE) instanceof ObjectNode existing ? existing : tree.putObject(BY_SIZE);
        return sizes.get(size) instanceof ObjectNode existing ? existing : sizes.putObject(size);
    }

    /* маха празните части на размера и празния bySize. */
    private static void tidy(ObjectNode tree, String size) {
        if (!(tree.get(BY_SIZE) instanceof ObjectNode sizes) || !(sizes.get(size) instanceof ObjectNode own)) {
            return;
        }
        // path returns a missing node for an absent field, and isEmpty is true for it, so removing
        // an absent field does no harm.
        if (own.path("nodes").isEmpty()) {
            own.remove("nodes");
        }
        if (own.path("splits").isEmpty()) {
            own.remove("splits");
        }
        if (own.isEmpty()) {
            sizes.remove(size);
        }
        if (sizes.isEmpty()) {
            tree.remove(BY_SIZE);
        }
    }

    private ModuleLookSizes() {
    }
}
