package bg.market.desktop.ui.looks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * A parsed view of one module's look file. Read nodes/splits/boxes/variants
 * through this type; every edit returns a new immutable doc.
 *
 * <p>Fields this type does not understand are kept: every node/split/box not
 * touched by an edit is copied verbatim.
 */
public final class ModuleLookDoc {

  /** The highest schema this build reads and writes. */
  public static final int SCHEMA = 2;

  /**
   * What a 1-stamped doc's nodes and top level may carry, so
   * {@link #schemaNeeded()} can detect content beyond file format 1.
   */
  private static final Set<String> SCHEMA_1_FIELDS = Set.of(
      "key", "hidden", "text", "replace", "prompt", "tip",
      "placeholder", "w", "h", "into", "after", "count", "step");
  private static final Set<String> SCHEMA_1_TOP = Set.of("schema", "module", "nodes", "splits", "variant");

  /** Node layout fields (see {@link #layout}). */
  public static final Set<String> LAYOUT_FIELDS = Set.of("align", "gap", "pad", "fill",
      "captions", "cols", "rows", "margin", "grow", "cell", "order");

  /** The placement strategies. */
  public static final String FREE = "free";
  public static final String GRID = "grid";

  /** The top-level key holding the form grid. */
  public static final String FORM_GRID = "formGrid";

  private final ObjectNode tree;

  /**
   * One authored free position: coordinates {@code x}/{@code y} inside the
   * parent named by {@code in} (null = the form itself), plus a {@code right} flag.
   */
  public record Free(double x, double y, LookKey in, boolean right) {
    public Free(double x, double y, LookKey in) { this(x, y, in, false); }
  }

  /** Parse a {@code free} object; null when absent/malformed. */
  static Free free(JsonNode free) {
    if (free == null || !free.isObject()
        || !free.path("x").isNumber() || !free.path("y").isNumber()) {
      return null;
    }
    return new Free(free.path("x").asDouble(), free.path("y").asDouble(),
        LookKey.fromJson(free.get("in")), free.path("right").asBoolean(false));
  }

  /**
   * One grid cell: column {@code col}, row {@code row}, a column span
   * {@code w} and the display order {@code pos}.
   */
  public record Grid(int col, int row, int w, int pos) {}

  /** Parse a {@code grid} object; null when absent/malformed. */
  static Grid grid(JsonNode grid) {
    if (grid == null || !grid.isObject() || !grid.path("col").isIntegralNumber() || !grid.path("row").isIntegralNumber()
        || !grid.path("w").isIntegralNumber() || !grid.path("pos").isIntegralNumber()) {
      return null;
    }
    return new Grid(grid.path("col").asInt(), grid.path("row").asInt(),
        grid.path("w").asInt(), grid.path("pos").asInt());
  }

  /** The form-level grid: an optional {@code gap}, stored as {@code formGrid}. */
  public record FormGrid(Integer gap) {
    public boolean empty() { return gap == null; }
  }

  /** This doc's form-level grid; an {@link FormGrid#empty() empty} result when absent. */
  public FormGrid formGrid() {
    JsonNode node = tree.path(FORM_GRID);
    if (!node.isObject()) return new FormGrid(null);
    JsonNode gap = node.get("gap");
    // A non-integral gap, such as 4.5, reads as no gap, so the form grid then reports empty.
    return new FormGrid(gap != null && gap.isIntegralNumber() ? gap.asInt() : null);
  }

  /** A copy of this tree with the form grid set (null or empty clears), stamped. */
  public ModuleLookDoc withFormGrid(FormGrid formGrid) {
    ObjectNode copy = tree.deepCopy();
    if (formGrid == null || formGrid.empty()) {
      copy.remove(FORM_GRID);
    } else {
      ObjectNode node = copy.putObject(FORM_GRID);
      // gap is non-null here because empty() was ruled out above.
      node.put("gap", formGrid.gap());
    }
    return stamped(copy);
  }

  /**
   * One node's picture layout: size {@code w}/{@code h}, {@code fit} (one of
   * {@link #FITS} or null), source position {@code x}/{@code y}, {@code zoom},
   * corner {@code radius} and {@code opacity}.
   */
  public record ImageLook(Double w, Double h, String fit,
                          Double x, Double y, Double zoom, Double radius, Double opacity) {

    /** The recognized {@code fit} values; anything else reads as no fit. */
    public static final Set<String> FITS = Set.of("contain", "cover", "stretch", "center");

    /** The fields an {@code img} record may carry. */
    public static final Set<String> FIELDS = Set.of("w", "h", "fit", "x", "y", "zoom", "radius", "opacity");

    /** The zoom ceiling. */
    public static final double MAX_ZOOM = 1000.0;

    /** The corner rounding ceiling. */
    public static final double MAX_RADIUS = 500.0;

    /** True when no field is set. */
    public boolean empty() {
      return w == null && h == null && fit == null
          && x == null && y == null && zoom == null && radius == null && opacity == null;
    }
  }

  /**
   * A container node's authored layout: {@code align}, {@code gap}, inner
   * padding {@code pad} ({@code [top, right, bottom, left]}), {@code fill},
   * {@code captions}, grid tracks {@code cols}/{@code rows}, the outer
   * {@code margin} ({@code [top, right, bottom, left]}), {@code grow}, the
   * {@code cell} position and the child-key {@code order} override.
   */
  public record Layout(String align, Double gap, List<Double> pad, Boolean fill,
      String captions, List<Col> cols, List<Line> rows, List<Double> margin,
      Boolean grow, Cell cell, List<LookKey> order) {

    /** True when every field is absent. */
    public boolean empty() {
      return align == null && gap == null && pad == null && fill == null && captions == null
          && cols == null && rows == null && margin == null && grow == null
          && cell == null && order == null;
    }

    /**
     * This layout over an inherited base: each field this layout sets wins,
     * and an absent field inherits from {@code under}. Lists are replaced
     * whole, not merged per entry.
     */
    public Layout over(Layout under) {
      // A null base leaves this layout as it is.
      if (under == null) return this;
      return new Layout(
          first(align, under.align), first(gap, under.gap), first(pad, under.pad),
          first(fill, under.fill), first(captions, under.captions),
          first(cols, under.cols), first(rows, under.rows), first(margin, under.margin),
          first(grow, under.grow), first(cell, under.cell), first(order, under.order));
    }

    private static <T> T first(T mine, T inherited) {
      return mine != null ? mine : inherited;
    }
  }

  /** One grid column: width {@code w} + within-track {@code halign}. */
  public record Col(Double w, String halign) {}

  /** One grid row: height {@code h} + within-track {@code valign}. */
  public record Line(Double h, String valign) {}

  /** A grid cell position: row {@code r} + column {@code c}. */
  public record Cell(int r, int c) {}

  /**
   * A synthetic grouping box: a row or column placed into {@code into} after
   * {@code after}, with its own {@code align} and {@code gap}. Its render key
   * is the derived {@link #key()}.
   */
  public record Box(String id, String kind, LookKey into, LookKey after, String align, Double gap) {

    /** The derived render key ({@code LookBox} kind) of this box. */
    public LookKey key() {
      // The derived key hangs off the target's s() value, so two boxes with the same id under
      // different targets get different keys.
      return LookKey.of(into.s(), "look", "LookBox", id);
    }

    /** True for a horizontal (row) box, false for a vertical (column) one. */
    public boolean row() {
      return "row".equals(kind);
    }
  }

  /** A text substitution: {@code from} is replaced by {@code to}. */
  public record Replace(String from, String to) {}

  /** A splitter's authored position plus its revision. */
  public record SplitLook(double pos, long rev) {}

  private ModuleLookDoc(ObjectNode tree) {
    this.tree = tree;
  }

  /** A fresh, empty doc for {@code module}: schema 1, no nodes, no splits. */
  public static ModuleLookDoc empty(String module) {
    ObjectNode tree = JsonNodeFactory.instance.objectNode();
    // A fresh doc starts at 1, which is what its empty content needs.
    tree.put("schema", 1);
    tree.put("module", module);
    tree.putArray("nodes");
    tree.putObject("splits");
    return new ModuleLookDoc(tree);
  }

  /** Wrap an existing look tree; the doc keeps its own copy. */
  public static ModuleLookDoc of(ObjectNode tree) {
    // The tree is copied so later changes to the caller's tree cannot reach this immutable doc.
    return new ModuleLookDoc(tree.deepCopy());
  }

  /** A deep copy of the underlying look tree. */
  public ObjectNode tree() {
    // The tree is copied so the caller cannot mutate this doc.
    return tree.deepCopy();
  }

  /**
   * The doc's live tree, without copying. Callers must treat it as read-only;
   * every edit must go through the copying methods below.
   */
  ObjectNode view() {
    return tree;
  }

  public int schema() {
    return tree.path("schema").asInt(0);
  }

  public String module() {
    return tree.path("module").asText("");
  }

  /** True when this build knows the file's schema. */
  public boolean editable() {
    // A missing stamp reads as 0 and is not editable.
    return schema() >= 1 && schema() <= SCHEMA;
  }

  /**
   * The lowest schema stamp that can represent this tree — 2 once it carries
   * anything only file format 2 defines, else 1. Computed over the tree, not
   * taken from the stamp.
   */
  public int schemaNeeded() {
    return needs(tree);
  }

  private static int needs(ObjectNode tree) {
    // A missing, null or empty boxes value does not require format 2. Only at least one box record
    // does.
    if (!tree.path("boxes").isMissingNode() && !tree.path("boxes").isNull()
        && !tree.path("boxes").isEmpty()) {
      return SCHEMA;
    }
    // path() on a missing field gives a node whose isEmpty() is true, so an absent bySize falls
    // through.
    if (!tree.path("bySize").isEmpty()) return SCHEMA;
    if (tree.path(FORM_GRID).isObject()) return SCHEMA;
    for (JsonNode node : tree.path("nodes")) {
      // A format-2 kind counts wherever a key appears: the node's own key or its into/after
      // targets.
      for (String field : List.of("key", "into", "after")) {
        if (LookKey.NEW_KINDS.contains(node.path(field).path("k").asText(""))) {
          return SCHEMA;
        }
      }
      // An authored Menu size needs format 2.
      if ("Menu".equals(node.path("key").path("k").asText(""))
          && (node.hasNonNull("w") || node.hasNonNull("h"))) {
        return SCHEMA;
      }
      // Any non-null layout field needs format 2, even when its value would not parse into a
      // Layout.
      for (String field : LAYOUT_FIELDS) {
        if (node.hasNonNull(field)) return SCHEMA;
      }
      // A hidden Tab needs format 2.
      if ("Tab".equals(node.path("key").path("k").asText(""))
          && node.path("hidden").asBoolean(false)) {
        return SCHEMA;
      }
      if (node.hasNonNull("img")) return SCHEMA;
      if (node.hasNonNull("free")) return SCHEMA;
      if (node.hasNonNull("grid")) return SCHEMA;
    }
    // A 2-stamped tree with any node/top-level field outside the format-1 set
    // keeps its stamp.
    if (tree.path("schema").asInt(0) >= SCHEMA) {
      Iterator<String> top = tree.fieldNames();
      while (top.hasNext()) if (!SCHEMA_1_TOP.contains(top.next())) return SCHEMA;
      for (JsonNode node : tree.path("nodes")) {
        Iterator<String> fields = node.fieldNames();
        while (fields.hasNext()) if (!SCHEMA_1_FIELDS.contains(fields.next())) return SCHEMA;
      }
    }
    return 1;
  }

  /**
   * Stamp the schema from the tree's own content — the one place every
   * mutation passes through. Editable stamps (1..SCHEMA) are set to what the
   * content needs; any other stamp is never rewritten.
   */
  private static ModuleLookDoc stamped(ObjectNode tree) {
    // A missing or non-numeric stamp reads as 0. Such a stamp, or one above SCHEMA, is left
    // exactly as it was, and the content is not inspected.
    int schema = tree.path("schema").asInt(0);
    if (schema >= 1 && schema <= SCHEMA) {
      int needed = needs(tree);
      // The stamp follows the content in both directions. Removing the last format-2 content
      // lowers an editable 2 back to 1, unless the check at the end of needs() keeps it.
      if (needed != schema) tree.put("schema", needed);
    }
    return new ModuleLookDoc(tree);
  }

  /** The active variant: its {@code id} plus a {@code name}. */
  public record Variant(String id, String name) {}

  /** The active variant metadata, or empty when this doc has none. */
  public Optional<Variant> variant() {
    JsonNode variant = tree.path("variant");
    String id = variant.path("id").asText("");
    // A variant with a blank or missing id reads as no variant, even if a name is present.
    if (!variant.isObject() || id.isBlank()) {
      return Optional.empty();
    }
    return Optional.of(new Variant(id, variant.path("name").asText("")));
  }

  /** This tree marked active for variant {@code id}, named {@code name}. */
  public ModuleLookDoc withVariant(String id, String name) {
    ObjectNode copy = tree.deepCopy();
    ObjectNode variant = copy.putObject("variant");
    variant.put("id", id);
    // A null name is stored as an empty string so the field is always textual.
    variant.put("name", name == null ? "" : name);
    return stamped(copy);
  }

  /** This tree marked active for no variant. */
  public ModuleLookDoc withoutVariant() {
    // This returns the same instance when there is nothing to remove, so no restamp or copy
    // happens.
    if (!tree.has("variant")) {
      return this;
    }
    ObjectNode copy = tree.deepCopy();
    copy.remove("variant");
    return stamped(copy);
  }

  /** True when the tree carries no nodes, splits, boxes or bySize entries. */
  public boolean isEmpty() {
    return tree.path("nodes").isEmpty() && tree.path("splits").isEmpty()
        && tree.path("boxes").isEmpty() && tree.path("bySize").isEmpty();
  }

  /** Every authored node look, in tree order. Entries without a readable key are skipped. */
  public List<NodeLook> nodes() {
    List<NodeLook> nodes = new ArrayList<>();
    for (JsonNode node : tree.path("nodes")) {
      NodeLook look = look(node);
      if (look != null) {
        nodes.add(look);
      }
    }
    return Collections.unmodifiableList(nodes);
  }

  /** The authored look for {@code key}, or empty when none. */
  public Optional<NodeLook> node(LookKey key) {
    JsonNode raw = raw(key);
    return raw == null ? Optional.empty() : Optional.ofNullable(look(raw));
  }

  /**
   * The raw node record for {@code key} — every field, understood or not —
   * as a private copy, or null.
   */
  public ObjectNode rawNode(LookKey key) {
    JsonNode raw = raw(key);
    // The record is copied so a caller, including a withNode edit, can change it freely without
    // touching this doc.
    return raw == null ? null : (ObjectNode) raw.deepCopy();
  }

  /**
   * This tree with {@code key}'s node edited: the existing record (or a new
   * one holding only {@code key}) is handed to {@code edit}, so unknown fields
   * survive. The result's {@code key} is forced to {@code key}; a null result
   * or a record with nothing but a key and count removes the node.
   */
  public ModuleLookDoc withNode(LookKey key, UnaryOperator<ObjectNode> edit) {
    ObjectNode current = rawNode(key);
    if (current == null) {
      current = JsonNodeFactory.instance.objectNode();
      current.set("key", key.toJson());
    }
    ObjectNode edited = edit.apply(current);
    // The key is written back after the edit, so an edit that changes or deletes "key" cannot move
    // the record to another node.
    if (edited != null) edited.set("key", key.toJson());
    // An edit that leaves only key, count and null fields drops the node instead of storing an
    // empty record, so clearing every field removes the entry.
    return withRaw(key, edited == null || asBuilt(edited) ? null : edited);
  }

  /** This tree with {@code key}'s node look dropped. */
  public ModuleLookDoc withoutNode(LookKey key) {
    return withRaw(key, null);
  }

  /**
   * This tree with {@code node} set for {@code key}, replacing any existing
   * entry in place and appending new ones at the end. A null node removes.
   * This doc stays untouched.
   */
  ModuleLookDoc withRaw(LookKey key, ObjectNode node) {
    ObjectNode copy = tree.deepCopy();
    ArrayNode nodes = JsonNodeFactory.instance.arrayNode();
    boolean placed = false;
    for (JsonNode existing : tree.path("nodes")) {
      // Entries whose key does not parse give null, which never equals a LookKey, so they are
      // copied through unchanged.
      if (key.equals(LookKey.fromJson(existing.get("key")))) {
        // Every entry matching the key is consumed. The first one is replaced in place and later
        // duplicates are dropped, so a write also collapses duplicates. A null node removes all of
        // them.
        if (node != null && !placed) {
          nodes.add(node.deepCopy());
          placed = true;
        }
      } else {
        nodes.add(existing.deepCopy());
      }
    }
    // A key with no existing entry is appended at the end, so the order of the other nodes never
    // changes.
    if (node != null && !placed) {
      nodes.add(node.deepCopy());
    }
    copy.set("nodes", nodes);
    return stamped(copy);
  }

  /** The raw node for {@code key}, or null — see {@link #rawNode}. */
  private JsonNode raw(LookKey key) {
    for (JsonNode node : tree.path("nodes")) {
      if (key.equals(LookKey.fromJson(node.get("key")))) {
        return node;
      }
    }
    return null;
  }

  /** True when a node record holds nothing but its key, a count and null fields. */
  private static boolean asBuilt(ObjectNode node) {
    Iterator<String> fields = node.fieldNames();
    while (fields.hasNext()) {
      String field = fields.next();
      if (!"key".equals(field) && !"count".equals(field) && !node.get(field).isNull()) {
        return false;
      }
    }
    return true;
  }

  /** Parse one node record; null when it has no readable key. */
  private static NodeLook look(JsonNode node) {
    LookKey key = LookKey.fromJson(node.get("key"));
    if (key == null) {
      return null;
    }
    JsonNode replace = node.get("replace");
    // A replace without a textual from is ignored, while a missing to reads as the empty string.
    Replace parsed = replace != null && replace.isObject()
        && replace.path("from").isTextual()
        ? new Replace(replace.path("from").asText(), replace.path("to").asText("")) : null;
    JsonNode hidden = node.get("hidden");
    JsonNode count = node.get("count");
    return new NodeLook(key,
        hidden != null && hidden.isBoolean() ? hidden.asBoolean() : null,
        text(node, "text"), parsed, text(node, "prompt"), text(node, "tip"),
        text(node, "placeholder"), number(node, "w"), number(node, "h"),
        LookKey.fromJson(node.get("into")), LookKey.fromJson(node.get("after")),
        whole(count), whole(node.get("step")), layout(node), image(node.get("img")),
        free(node.get("free")), grid(node.get("grid")));
  }

  /** Parse the node's {@code img} record; absent/empty reads as no look. */
  static ImageLook image(JsonNode img) {
    if (img == null || !img.isObject()) return null;
    // An unrecognized fit reads as no fit.
    String fit = text(img, "fit");
    ImageLook look = new ImageLook(number(img, "w"), number(img, "h"),
        fit != null && ImageLook.FITS.contains(fit) ? fit : null,
        number(img, "x"), number(img, "y"), number(img, "zoom"),
        number(img, "radius"), number(img, "opacity"));
    // An img record with no readable field reads as no look, so callers do not need to test
    // empty() themselves.
    return look.empty() ? null : look;
  }

  /**
   * Parse a node's layout fields; null when it authors none.
   *
   * @param node the node record to read the {@link #LAYOUT_FIELDS} fields from
   * @return the authored {@link Layout}, or null if none
   */
  private static Layout layout(JsonNode node) {
    // This is a quick exit when no layout field is present at all, before any parsing.
    boolean any = false;
    for (String field : LAYOUT_FIELDS) {
      any |= node.hasNonNull(field);
    }
    if (!any) {
      return null;
    }
    List<Col> cols = null;
    if (node.get("cols") instanceof ArrayNode array) {
      cols = new ArrayList<>();
      for (JsonNode col : array) {
        // Non-object or unreadable entries still produce a Col with null fields, so indexes stay
        // aligned with the stored array.
        cols.add(new Col(number(col, "w"), text(col, "halign")));
      }
    }
    List<Line> rows = null;
    if (node.get("rows") instanceof ArrayNode array) {
      rows = new ArrayList<>();
      for (JsonNode row : array) {
        rows.add(new Line(number(row, "h"), text(row, "valign")));
      }
    }
    JsonNode cell = node.get("cell");
    // A cell needs both r and c as integers, otherwise it is ignored entirely.
    Cell at = cell == null || !cell.path("r").isIntegralNumber() || !cell.path("c").isIntegralNumber() ? null
        : new Cell(cell.path("r").asInt(), cell.path("c").asInt());
    List<LookKey> order = null;
    if (node.get("order") instanceof ArrayNode array) {
      order = new ArrayList<>();
      for (JsonNode one : array) {
        // Order entries that do not parse as keys are skipped, so the list may be shorter than the
        // stored array.
        LookKey key = LookKey.fromJson(one);
        if (key != null) {
          order.add(key);
        }
      }
    }
    JsonNode fill = node.get("fill");
    JsonNode grow = node.get("grow");
    Layout layout = new Layout(text(node, "align"), number(node, "gap"),
        sides(node.get("pad")),
        fill != null && fill.isBoolean() ? fill.asBoolean() : null,
        text(node, "captions"),
        cols == null ? null : List.copyOf(cols),
        rows == null ? null : List.copyOf(rows),
        sides(node.get("margin")),
        grow != null && grow.isBoolean() ? grow.asBoolean() : null,
        at,
        order == null ? null : List.copyOf(order));
    // Layout fields that are present but unparseable, such as a pad with three values, can leave
    // every field null. The layout then reads as absent.
    return layout.empty() ? null : layout;
  }

  /** A 4-number {@code [top, right, bottom, left]} array; null if absent/non-numeric/not four. */
  private static List<Double> sides(JsonNode value) {
    // Only exactly four numbers are accepted. Three values, or any non-numeric side, make the
    // whole field null instead of a partial list.
    if (!(value instanceof ArrayNode array) || array.size() != 4) {
      return null;
    }
    List<Double> sides = new ArrayList<>(4);
    for (JsonNode side : array) {
      if (!side.isNumber()) {
        return null;
      }
      sides.add(side.asDouble());
    }
    return List.copyOf(sides);
  }

  /** A whole number in int range, or null. */
  private static Integer whole(JsonNode value) {
    // canConvertToInt rejects integers outside int range. For example, 3000000000 reads as null
    // instead of wrapping.
    return value != null && value.isIntegralNumber() && value.canConvertToInt() ? value.asInt() : null;
  }

  private static String text(JsonNode node, String field) {
    JsonNode value = node.get(field);
    return value != null && value.isTextual() ? value.asText() : null;
  }

  private static Double number(JsonNode node, String field) {
    JsonNode value = node.get(field);
    return value != null && value.isNumber() ? value.asDouble() : null;
  }

  /** Every authored splitter look by key, in tree order. */
  public Map<String, SplitLook> splits() {
    Map<String, SplitLook> splits = new LinkedHashMap<>();
    Iterator<Map.Entry<String, JsonNode>> fields = tree.path("splits").fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> split = fields.next();
      JsonNode pos = split.getValue().get("pos");
      JsonNode rev = split.getValue().get("rev");
      if (pos != null && pos.isNumber() && rev != null && rev.isIntegralNumber()) {
        splits.put(split.getKey(), new SplitLook(pos.asDouble(), rev.asLong()));
      }
    }
    return Collections.unmodifiableMap(splits);
  }

  /** The authored look for splitter {@code key}, or empty. */
  public Optional<SplitLook> split(String key) {
    // The whole split map is rebuilt on every call.
    return Optional.ofNullable(splits().get(key));
  }

  /**
   * This tree with splitter {@code key} set to {@code pos} at revision
   * {@code rev}. The stored revision never goes backwards: it is at least one
   * more than the previous one. This doc stays untouched.
   */
  public ModuleLookDoc withSplit(String key, double pos, long rev) {
    // Only well-formed entries count here, because split() goes through splits(). A stored entry
    // with a non-numeric pos or non-integral rev reads as absent, so its old rev does not raise
    // the floor.
    long previous = split(key).map(SplitLook::rev).orElse(-1L);
    ObjectNode copy = tree.deepCopy();
    ObjectNode splits = copy.get("splits") instanceof ObjectNode existing
        ? existing : copy.putObject("splits");
    // putObject replaces the whole entry, so any other fields the old split record held are
    // dropped, unlike nodes and boxes.
    ObjectNode split = splits.putObject(key);
    split.put("pos", pos);
    // The stored revision is max(rev, previous + 1), so it always moves forward even when the
    // caller passes a stale value. For example, a previous rev of 5 and a requested 3 store 6.
    // With no previous split, previous is -1, so the floor is 0.
    split.put("rev", Math.max(rev, previous + 1));
    return stamped(copy);
  }

  /** This tree with splitter {@code key}'s stored look dropped. */
  public ModuleLookDoc withoutSplit(String key) {
    ObjectNode copy = tree.deepCopy();
    if (copy.get("splits") instanceof ObjectNode splits) {
      splits.remove(key);
    }
    return stamped(copy);
  }

  /** Every box record, in document order. Entries missing into/id/kind are skipped. */
  public List<Box> boxes() {
    List<Box> boxes = new ArrayList<>();
    for (JsonNode box : tree.path("boxes")) {
      LookKey into = LookKey.fromJson(box.get("into"));
      String id = text(box, "id");
      String kind = text(box, "kind");
      // Only a box with a target, a non-blank id and a row/column kind is usable.
      if (into == null || id == null || id.isBlank() || !("row".equals(kind) || "column".equals(kind))) {
        continue;
      }
      boxes.add(new Box(id, kind, into, LookKey.fromJson(box.get("after")),
          text(box, "align"), number(box, "gap")));
    }
    return Collections.unmodifiableList(boxes);
  }

  /** The box record with {@code id}, or empty. */
  public Optional<Box> box(String id) {
    // The first usable box with the id wins, matching the box withBox replaces.
    return boxes().stream().filter(box -> box.id().equals(id)).findFirst();
  }

  /**
   * This tree with {@code box} set: replaces the record with the same {@code
   * id} in place (document order preserved), or appends a new one. This doc
   * stays untouched.
   */
  public ModuleLookDoc withBox(Box box) {
    ObjectNode copy = tree.deepCopy();
    ArrayNode boxes = JsonNodeFactory.instance.arrayNode();
    boolean placed = false;
    for (JsonNode existing : tree.path("boxes")) {
      // Records without a textual id never match, so they are kept as they are and a new record is
      // appended.
      if (box.id().equals(existing.path("id").asText(null))) {
        if (!placed) {
          // The new record is built over the first matching record so its unknown fields survive.
          // Later records with the same id are dropped.
          boxes.add(boxJson(box, existing));
          placed = true;
        }
        continue;
      }
      boxes.add(existing.deepCopy());
    }
    if (!placed) boxes.add(boxJson(box, null));
    copy.set("boxes", boxes);
    return stamped(copy);
  }

  /** This tree with the box {@code id} removed; the boxes array disappears when empty. */
  public ModuleLookDoc withoutBox(String id) {
    ObjectNode copy = tree.deepCopy();
    ArrayNode boxes = JsonNodeFactory.instance.arrayNode();
    for (JsonNode existing : tree.path("boxes")) {
      if (!id.equals(existing.path("id").asText(null))) boxes.add(existing.deepCopy());
    }
    // An empty boxes array is removed, not stored, so the doc does not keep an empty "boxes"
    // field.
    if (boxes.isEmpty()) copy.remove("boxes");
    else copy.set("boxes", boxes);
    return stamped(copy);
  }

  /**
   * This tree with the box record {@code id} replaced by {@code json} (same
   * position, appended when new) or dropped (null).
   */
  ModuleLookDoc withBoxRaw(String id, JsonNode json) {
    ObjectNode copy = tree.deepCopy();
    ArrayNode boxes = JsonNodeFactory.instance.arrayNode();
    boolean placed = false;
    for (JsonNode existing : tree.path("boxes")) {
      if (id.equals(existing.path("id").asText(null))) {
        if (json != null && !placed) {
          boxes.add(json.deepCopy());
          placed = true;
        }
        continue;
      }
      boxes.add(existing.deepCopy());
    }
    if (json != null && !placed) boxes.add(json.deepCopy());
    // Like withoutBox, the array disappears when nothing is left, including when json is null and
    // the only record is removed.
    if (boxes.isEmpty()) copy.remove("boxes");
    else copy.set("boxes", boxes);
    return stamped(copy);
  }

  /** A copy of this doc with the schema stamp recomputed. */
  ModuleLookDoc restamped() {
    return stamped(tree.deepCopy());
  }

  /** The next free box id: {@code b1}, {@code b2}, … */
  public String newBoxId() {
    Set<String> taken = new HashSet<>();
    for (Box box : boxes()) taken.add(box.id());
    int n = 1;
    while (taken.contains("b" + n)) n++;
    return "b" + n;
  }

  /** A box record's JSON, built over the existing record so unknown fields survive (nulls omitted). */
  private static ObjectNode boxJson(Box box, JsonNode was) {
    // Building over a copy of the old record keeps fields this type does not know about. Null
    // after/align/gap remove the stored field instead of writing JSON null.
    ObjectNode json = was instanceof ObjectNode read
        ? read.deepCopy() : JsonNodeFactory.instance.objectNode();
    json.put("id", box.id());
    json.put("kind", box.kind());
    json.set("into", box.into().toJson());
    if (box.after() != null) json.set("after", box.after().toJson());
    else json.remove("after");
    if (box.align() != null) json.put("align", box.align());
    else json.remove("align");
    if (box.gap() != null) json.put("gap", box.gap());
    else json.remove("gap");
    return json;
  }

  /**
   * A free record's JSON built over the existing record {@code was}: the
   * position fields are replaced, every other field survives.
   */
  public static ObjectNode freeJson(Free free, JsonNode was) {
    ObjectNode json = was instanceof ObjectNode read
        ? read.deepCopy() : JsonNodeFactory.instance.objectNode();
    ObjectNode own = freeJson(free);
    // The short freeJson omits in and right at their defaults, so stale values are removed first.
    // Otherwise an old "in" or "right: true" would survive setAll. x and y are always overwritten.
    json.remove(List.of("in", "right"));
    json.setAll(own);
    return json;
  }

  /** A free record's JSON (in/right omitted at their defaults). */
  public static ObjectNode freeJson(Free free) {
    ObjectNode json = JsonNodeFactory.instance.objectNode();
    json.put("x", free.x());
    json.put("y", free.y());
    if (free.in() != null) json.set("in", free.in().toJson());
    if (free.right()) json.put("right", true);
    return json;
  }

  /** Set a node entry's cell position — every other field survives. */
  public static void cell(ObjectNode entry, int row, int col) {
    // An existing cell object is reused so its extra fields survive. A missing or non-object cell
    // is replaced by a fresh object.
    ObjectNode cell = entry.get("cell") instanceof ObjectNode read ? read : entry.putObject("cell");
    cell.put("r", row).put("c", col);
  }

  /** Set a grid cell on a node entry — every other field survives. */
  public static void grid(ObjectNode entry, Grid grid) {
    entry.set(GRID, gridJson(grid));
  }

  /** A grid cell's JSON. */
  public static ObjectNode gridJson(Grid grid) {
    ObjectNode json = JsonNodeFactory.instance.objectNode();
    json.put("col", grid.col());
    json.put("row", grid.row());
    json.put("w", grid.w());
    json.put("pos", grid.pos());
    return json;
  }

  /** This doc with nodes, splits, boxes and bySize cleared; other top-level fields are kept. */
  public ModuleLookDoc reset() {
    ObjectNode copy = tree.deepCopy();
    // putArray and putObject replace the existing values with empty ones instead of deleting the
    // fields.
    copy.putArray("nodes");
    copy.putObject("splits");
    copy.remove("boxes");
    copy.remove("bySize");
    return stamped(copy);
  }

  @Override
  public boolean equals(Object other) {
    // Equality and hashing follow the full tree, including the stamp and fields this type does not
    // understand.
    return other instanceof ModuleLookDoc doc && tree.equals(doc.tree);
  }

  @Override
  public int hashCode() {
    return tree.hashCode();
  }

  @Override
  public String toString() {
    return tree.toString();
  }

  /**
   * One node's authored look: {@code hidden}, label {@code text}, a
   * {@code replace} substitution, {@code prompt}/{@code tip}/{@code placeholder}
   * texts, size {@code w}/{@code h}, placement {@code into}/{@code after},
   * {@code count} and {@code step}, plus the optional {@code layout},
   * picture {@code img}, {@code free} position and {@code grid} cell.
   */
  public record NodeLook(LookKey key, Boolean hidden, String text, Replace replace, String prompt, String tip,
                         String placeholder, Double w, Double h, LookKey into, LookKey after, Integer count, Integer step, Layout layout,
                         ImageLook img, Free free, Grid grid) {

    /** A look without a grid cell. */
    public NodeLook(LookKey key, Boolean hidden, String text, Replace replace, String prompt, String tip,
                    String placeholder, Double w, Double h, LookKey into, LookKey after, Integer count, Integer step,
                    Layout layout, ImageLook img, Free free) {
      this(key, hidden, text, replace, prompt, tip, placeholder, w, h, into, after, count, step, layout, img, free,
          null);
    }

    /** A look without a free position or grid cell. */
    public NodeLook(LookKey key, Boolean hidden, String text, Replace replace, String prompt, String tip,
                    String placeholder, Double w, Double h, LookKey into, LookKey after, Integer count, Integer step,
                    Layout layout, ImageLook img) {
      this(key, hidden, text, replace, prompt, tip, placeholder, w, h, into, after, count, step, layout, img, null);
    }

    /** A look without a picture, free position or grid cell. */
    public NodeLook(LookKey key, Boolean hidden, String text, Replace replace, String prompt, String tip,
                    String placeholder, Double w, Double h, LookKey into, LookKey after, Integer count, Integer step,
                    Layout layout) {
      this(key, hidden, text, replace, prompt, tip, placeholder, w, h, into, after, count, step, layout, null, null);
    }

    /** A look without layout, picture, free position or grid cell. */
    public NodeLook(LookKey key, Boolean hidden, String text, Replace replace, String prompt, String tip,
                    String placeholder, Double w, Double h, LookKey into, LookKey after, Integer count, Integer step) {
      this(key, hidden, text, replace, prompt, tip, placeholder, w, h, into, after, count, step, null, null, null);
    }
  }
}
