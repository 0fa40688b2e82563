package bg.market.desktop.ui.looks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The three-way merge of module looks.
 *
 * <p>The decision is made field by field against the common ancestor: taking my version as a whole would
 * silently take back everything the others changed in the cloud. Nodes, splits and boxes that both sides
 * changed into different values are not decided by the program but reported as {@link Conflict}s.
 */
public final class ModuleLookMerge {

    /**
     * One conflicting element. A key, split or box that one side has removed is a {@code null} value.
     *
     * @param box when filled, the conflicting element is a box, not a node or split, and {@code mine}/{@code
     *     theirs} are the box entries; {@code key} and {@code split} are {@code null} in that case. The resolution
     *     is taken with {@link ModuleLookDoc#withBoxRaw}.
     */
    public record Conflict(LookKey key, String split, JsonNode mine, JsonNode theirs, String box) {

        /** A node or split conflict: {@code box} stays {@code null}. */
        public Conflict(LookKey key, String split, JsonNode mine, JsonNode theirs) {
            this(key, split, mine, theirs, null);
        }

        /** The text the conflict is shown with. */
        public String caption() {
            if (box != null) {
                JsonNode either = mine != null ? mine : theirs;
                return either != null && "column".equals(either.path("kind").asText(""))
                        ? "Нова колона на изгледа" : "Нов ред на изгледа";
            }
            String order = key == null ? null : ModuleLookBinding.orderName(key);
            return order != null ? order : key != null ? key.t() : split;
        }
    }

    /** The merged document plus the conflicts left for the user. */
    public record Result(ModuleLookDoc merged, List<Conflict> conflicts) {
        public Result {
            conflicts = List.copyOf(conflicts);
        }

        /**
         * Applies the conflict resolutions: for every conflict where {@code takeMine} answers {@code true}, my
         * version replaces the one in the merged document.
         */
        public ModuleLookDoc choose(Predicate<Conflict> takeMine) {
            ModuleLookDoc doc = merged;
            for (Conflict conflict : conflicts) {
                if (!takeMine.test(conflict)) continue;
                // Each resolution is applied on top of the previous one, so conflicts are
                // independent only because each names a distinct key, split or box.
                if (conflict.box() != null) doc = doc.withBoxRaw(conflict.box(), conflict.mine());
                else if (conflict.key() != null) doc = doc.withRaw(conflict.key(), (ObjectNode) conflict.mine());
                else doc = withSplit(doc, conflict.split(), conflict.mine());
            }
            return doc;
        }
    }

    private ModuleLookMerge() {}

    /** {@code mine} is my version; {@code theirs} is the cloud one; {@code base} is the common ancestor. */
    public static Result merge(ModuleLookDoc base, ModuleLookDoc mine, ModuleLookDoc theirs) {
        List<Conflict> conflicts = new ArrayList<>();
        // A box id that both sides added independently does not name the same box: my box gets a free id first
        mine = reboxed(base, mine, theirs);
        // Starting from theirs means every change only the cloud made is already in place; only
        // mine is applied on top.
        ObjectNode result = theirs.tree(); // the cloud version is the target, my changes are added to it
        Set<String> fields = new LinkedHashSet<>();
        theirs.view().fieldNames().forEachRemaining(fields::add);
        mine.view().fieldNames().forEachRemaining(fields::add);
        for (String field : fields) {
            // Elements are merged one by one below, not as one value
            if ("nodes".equals(field) || "splits".equals(field) || "boxes".equals(field)) continue;
            // Sizes have their own merge in ModuleLookSizes
            if ("bySize".equals(field)) {
                JsonNode sizes = ModuleLookSizes.merged(base.view().get(field), mine.view().get(field), theirs.view().get(field));
                if (sizes == null) result.remove(field); else result.set(field, sizes);
                continue;
            }
            JsonNode b = base.view().get(field);
            JsonNode m = mine.view().get(field);
            JsonNode t = theirs.view().get(field);
            // When both sides changed a plain field differently, theirs silently stays; only
            // nodes, splits and boxes become conflicts.
            if (!Objects.equals(m, b) && Objects.equals(t, b)) { // only my version changed: take it
                if (m == null) result.remove(field); else result.set(field, m.deepCopy());
            }
        }
        // Nodes merge one by one, so another's change and mine do not cancel each other out
        Map<LookKey, JsonNode> baseNodes = nodes(base);
        Map<LookKey, JsonNode> mineNodes = nodes(mine);
        Map<LookKey, JsonNode> theirNodes = nodes(theirs);
        Set<LookKey> keys = new LinkedHashSet<>(theirNodes.keySet());
        keys.addAll(mineNodes.keySet());
        keys.addAll(baseNodes.keySet());
        ModuleLookDoc merged = ModuleLookDoc.of(result);
        for (LookKey key : keys) {
            JsonNode b = baseNodes.get(key);
            JsonNode m = mineNodes.get(key);
            JsonNode t = theirNodes.get(key);
            // A node removed on both sides, or changed to the same value, falls here too and needs
            // nothing.
            if (Objects.equals(m, b) || Objects.equals(m, t)) continue; // not changed by me, or both sides agree
            // A null m removes the node from the merged document.
            if (Objects.equals(t, b)) merged = merged.withRaw(key, m == null ? null : (ObjectNode) m);
            else conflicts.add(new Conflict(key, null, copy(m), copy(t)));
        }
        Map<String, JsonNode> baseSplits = splits(base);
        Map<String, JsonNode> mineSplits = splits(mine);
        Map<String, JsonNode> theirSplits = splits(theirs);
        Set<String> splitKeys = new LinkedHashSet<>(theirSplits.keySet());
        splitKeys.addAll(mineSplits.keySet());
        splitKeys.addAll(baseSplits.keySet());
        for (String key : splitKeys) {
            JsonNode b = baseSplits.get(key);
            JsonNode m = mineSplits.get(key);
            JsonNode t = theirSplits.get(key);
            if (Objects.equals(m, b) || Objects.equals(m, t)) continue;
            if (Objects.equals(t, b)) merged = withSplit(merged, key, m);
            else conflicts.add(new Conflict(null, key, copy(m), copy(t)));
        }
        // Boxes merge and conflict box by box; their nodes travel with them via ModuleLookDoc#withBoxRaw
        Map<String, JsonNode> baseBoxes = boxes(base);
        Map<String, JsonNode> mineBoxes = boxes(mine);
        Map<String, JsonNode> theirBoxes = boxes(theirs);
        Set<String> boxIds = new LinkedHashSet<>(theirBoxes.keySet());
        boxIds.addAll(mineBoxes.keySet());
        boxIds.addAll(baseBoxes.keySet());
        for (String id : boxIds) {
            JsonNode b = baseBoxes.get(id);
            JsonNode m = mineBoxes.get(id);
            JsonNode t = theirBoxes.get(id);
            if (Objects.equals(m, b) || Objects.equals(m, t)) continue;
            if (Objects.equals(t, b)) merged = merged.withBoxRaw(id, m);
            else conflicts.add(new Conflict(null, null, copy(m), copy(t), id));
        }
        // When nothing of mine survived, theirs is returned as is, not restamped, so its identity
        // and stamp stay those of the cloud.
        return new Result(merged.equals(theirs) ? theirs : merged.restamped(), conflicts);
    }

    /**
     * Renames a box of mine to a free {@code b<n>} identifier when the other side has a box with the same id that
     * the common ancestor does not know: only a box known to {@code base} is the same box on both sides.
     */
    static ModuleLookDoc reboxed(ModuleLookDoc base, ModuleLookDoc mine, ModuleLookDoc theirs) {
        // Ids of all three sides are taken, so a new id can collide with none of them; the search
        // starts at b1 each time.
        Set<String> taken = new HashSet<>(boxes(base).keySet());
        taken.addAll(boxes(theirs).keySet());
        taken.addAll(boxes(mine).keySet());
        Map<String, String> renamed = new LinkedHashMap<>();      // old id -> new id
        for (String id : boxes(mine).keySet()) {
            // Only a box that is new on both sides under the same id is renamed; a box also in
            // base is the same box, and one only in mine needs no new id.
            if (boxes(base).containsKey(id) || !boxes(theirs).containsKey(id)) continue;
            int n = 1;
            while (taken.contains("b" + n)) n++;
            // Reserving the id at once keeps two renamed boxes from receiving the same one.
            taken.add("b" + n);
            renamed.put(id, "b" + n);
        }
        if (renamed.isEmpty()) return mine;
        // The box ids change, and so do the look/LookBox links that point at them
        ObjectNode tree = mine.tree();
        if (tree.get("boxes") instanceof ArrayNode list) {
            for (JsonNode box : list) {
                String id = box.path("id").asText(null);
                if (box instanceof ObjectNode own && renamed.containsKey(id)) own.put("id", renamed.get(id));
            }
        }
        rename(tree, renamed);
        return ModuleLookDoc.of(tree);
    }

    /** Walks the whole tree and retargets every look/LookBox link whose target box was renamed. */
    private static void rename(JsonNode json, Map<String, String> renamed) {
        if (json instanceof ObjectNode object) {
            // Only objects with a "look" and "LookBox" link pointing at a renamed id change; other
            // references to box ids are not followed.
            if ("look".equals(object.path("a").asText(null)) && "LookBox".equals(object.path("k").asText(null))
                    && renamed.containsKey(object.path("t").asText(null))) {
                object.put("t", renamed.get(object.path("t").asText()));
            }
            object.elements().forEachRemaining(inner -> rename(inner, renamed));
        } else if (json != null && json.isArray()) {
            json.elements().forEachRemaining(inner -> rename(inner, renamed));
        }
    }

    /** Boxes by id; for a repeated id the first box is taken. */
    private static Map<String, JsonNode> boxes(ModuleLookDoc doc) {
        Map<String, JsonNode> boxes = new LinkedHashMap<>();
        for (JsonNode box : doc.view().path("boxes")) {
            String id = box.path("id").asText(null);
            // Boxes without an id cannot be matched across versions and are left out of the merge.
            if (id != null) boxes.putIfAbsent(id, box);
        }
        return boxes;
    }

    /** Nodes by their {@link LookKey}; nodes without a readable key are skipped, for a repeated key the first is taken. */
    private static Map<LookKey, JsonNode> nodes(ModuleLookDoc doc) {
        Map<LookKey, JsonNode> nodes = new LinkedHashMap<>();
        for (JsonNode node : doc.view().path("nodes")) {
            LookKey key = LookKey.fromJson(node.get("key"));
            if (key != null) nodes.putIfAbsent(key, node);
        }
        return nodes;
    }

    private static Map<String, JsonNode> splits(ModuleLookDoc doc) {
        Map<String, JsonNode> splits = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = doc.view().path("splits").fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> split = fields.next();
            splits.put(split.getKey(), split.getValue());
        }
        return splits;
    }

    private static ModuleLookDoc withSplit(ModuleLookDoc doc, String key, JsonNode value) {
        ObjectNode tree = doc.tree();
        // A missing or non-object splits field is replaced by a new empty object.
        ObjectNode splits = tree.get("splits") instanceof ObjectNode existing ? existing : tree.putObject("splits");
        if (value == null) splits.remove(key); else splits.set(key, value.deepCopy());
        return ModuleLookDoc.of(tree);
    }

    private static JsonNode copy(JsonNode node) {
        return node == null ? null : node.deepCopy();
    }
}
