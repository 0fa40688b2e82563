package bg.market.desktop.ui.looks;

import bg.market.desktop.ui.ModulePage;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Ties one open module page to its look: every part of the page (its sections, the body, the
 * rows of buttons and the band) is walked, its nodes keyed, and the look - the shop's, or the
 * editor's draft while the module is lent to Изглед - put on them. New boxes and moved nodes
 * are given back whenever the look changes.
 */
public final class ModuleLookBinding {

    /** The order of the module's section tabs. */
    public static final LookKey SECTIONS = LookKey.of("_module", "_", "Box", "sections");
    /** The order of the buttons in the row above the module. */
    public static final LookKey TOP_ROW = LookKey.of("_module", "_", "Box", "row");

    /**
     * Part names: the body is BODY and the band is BAND. A row part is ROW followed by a section
     * id, and MODULE_ROW is the row above the module. roots() tells rows from other parts by the
     * ROW prefix.
     */
    private static final String BODY = "_";
    private static final String BAND = "_band";
    private static final String ROW = "row:";
    private static final String MODULE_ROW = "row:_module";

    private final String module;
    private final ModulePage page;
    private final Supplier<ModuleLookDoc> shop;
    private final Executor later;

    /**
     * While set, this draft is shown instead of the shop's look, and shopChanged() does nothing.
     */
    private ModuleLookDoc draft;
    private boolean editing;
    /**
     * When set, this size is used instead of the size of the page's window.
     */
    private String size;
    private int heard;
    /**
     * Once set, every later apply, frame or hook call does nothing.
     */
    private boolean disposed;
    /** The look the new boxes and moves stand for. */
    private ModuleLookDoc applied;
    /** Gives back, newest last, what the look built or moved. */
    private final List<Runnable> undo = new ArrayList<>();
    /**
     * The boxes built so far, by box id, so place() never builds one twice. An undo entry removes
     * the id again.
     */
    private final Map<String, Pane> boxes = new HashMap<>();
    /**
     * The grids whose row order has been changed, so each grid gets only one restore entry between
     * give-backs.
     */
    private final Set<GridPane> reordered = new HashSet<>();
    /**
     * Only the sections this binding hid. dispose() shows these again, and frame() calls
     * hideSection only when this set changes.
     */
    private final Set<String> hiddenSections = new HashSet<>();
    /**
     * The last order handed to the page. It is compared so the page's row order is set only when
     * it changes.
     */
    private List<LookKey> rowOrder = List.of();
    private final Map<String, List<LookApplier.Problem>> problems = new LinkedHashMap<>();

    private final ModulePage.LookHook hook = new ModulePage.LookHook() {
        @Override public void sectionShown(ModulePage.Section section) {
            heard++;
            // A null section stands for the body page.
            String part = section == null ? BODY : section.id();
            shown(part, ROW + part);
        }

        @Override public void frameChanged() {
            heard++;
            // Applies the module row, the band and the open section's row. With no section
            // selected, that row is the module row again.
            String open = page.selected().map(s -> ROW + s.id()).orElse(MODULE_ROW);
            // When shown() applied everything, applyAll() already framed the page, so frame runs
            // here only otherwise.
            if (!shown(MODULE_ROW, BAND, open)) frame(doc());
        }
    };

    public ModuleLookBinding(String module, ModulePage page, Supplier<ModuleLookDoc> shop, Executor later) {
        this.module = module;
        this.page = page;
        this.shop = shop;
        this.later = later;
    }

    /** Starts following the page and puts the look on it. */
    public void attach() {
        page.getProperties().put(LookApplier.BINDING, this);
        page.setLookHook(hook);
        applyAll();
    }

    /** Gives the page back everything the look changed and stops following it. */
    public void dispose() {
        if (disposed) return;
        // The hook and row order are taken off first, so nothing the page reports during the
        // give-back re-applies a look.
        page.setLookHook(null);
        page.rowOrder(null);
        // This is set before giving back, so any apply that is reached from here does nothing.
        disposed = true;
        // Moves and boxes are undone before the targets are released.
        giveBackPlaces();
        for (String part : walkable()) {
            // The targets include each section's tab.
            for (Object target : targets(part)) LookApplier.release(target);
        }
        for (String id : hiddenSections) page.hideSection(id, false);
        hiddenSections.clear();
        page.orderSections(null);
        page.getProperties().remove(LookApplier.BINDING);
    }

    /** The shop's look changed; it shows unless the editor has the page. */
    public void shopChanged() {
        // This is run through later. While a draft is held, a change to the shop's look is not
        // shown.
        if (draft == null) later.execute(this::applyAll);
    }

    /** Shows the shop's look again, dropping any draft. */
    public void reapplySaved() {
        draft = null;
        applyAll();
    }

    /** Whether the module is being edited in Изглед; leaving drops the draft and the shown size. */
    public void editing(boolean on) {
        editing = on;
        // Leaving drops the draft and the size but does not re-apply. The page keeps its current
        // look until the next apply.
        if (!on) {
            draft = null;
            size = null;
        }
    }

    /** Shows the editor's draft on the page. */
    public void applyDraft(ModuleLookDoc doc) {
        draft = doc;
        applyAll();
    }

    /** Shows the look as it is for the given screen size. */
    public void showSize(String size) {
        // An equal size, including null for null, does nothing.
        if (java.util.Objects.equals(size, this.size)) return;
        this.size = size;
        applyAll();
    }

    /** How many times the page said something changed. */
    public int heard() {
        return heard;
    }

    /** Keys every node of the page that has none yet. */
    public void capture() {
        // Called only for the keying that targets() does. The result is not used.
        for (String part : walkable()) targets(part);
    }

    /** What the page could not take of the look, by part. */
    public Map<String, List<LookApplier.Problem>> problems() {
        return Collections.unmodifiableMap(problems);
    }

    /** The parts of the page that can be walked now. */
    public List<String> walkable() {
        // The body is listed only when it has a root, and a section only when it has content.
        // Every section's row and the module row are always listed, and the band only when the
        // page has one.
        List<String> parts = new ArrayList<>();
        if (!roots(BODY).isEmpty()) parts.add(BODY);
        for (ModulePage.Section section : page.sections()) {
            if (section.content() != null) parts.add(section.id());
            parts.add(ROW + section.id());
        }
        parts.add(MODULE_ROW);
        if (page.band() != null) parts.add(BAND);
        return parts;
    }

    /** The keyed things of a part, a section's tab first. */
    public List<Object> targets(String part) {
        List<Object> out = new ArrayList<>();
        page.section(part).ifPresent(section -> out.add(tab(section)));
        out.addAll(walked(part));
        return out;
    }

    /** The look the doc gives the target, resolved as the page would. */
    public ModuleLookDoc.NodeLook lookOf(ModuleLookDoc doc, Object target) {
        LookKey key = LookKeys.key(target);
        if (key == null) return null;
        // The whole part is resolved so that the target's numbered key counts the same as in
        // apply(). A target the walk missed is added last.
        List<Object> all = targets(key.s());
        if (all.stream().noneMatch(one -> one == target)) all.add(target);
        return looks(doc, key.s(), all).get(target);
    }

    /** The section part of a page without sections. */
    public static String bodyPart() {
        return BODY;
    }

    /** The name of an order key, or null for any other key. */
    public static String orderName(LookKey key) {
        return SECTIONS.equals(key) ? "Подредба на разделите"
                : TOP_ROW.equals(key) ? "Подредба на бутоните горе" : null;
    }

    /**
     * The look of each target: what the doc says under its legacy keys, its key, its numbered
     * key and its place, each later one over the earlier.
     */
    public static Map<Object, ModuleLookDoc.NodeLook> looks(ModuleLookDoc doc, String part, List<Object> targets) {
        // Keyed by identity, so targets that are equal still each get their own look.
        Map<Object, ModuleLookDoc.NodeLook> out = new IdentityHashMap<>();
        // With no nodes in the doc, no target gets a look, and apply() is passed null for each.
        if (doc.nodes().isEmpty()) return out;
        Map<LookKey, Integer> seen = new HashMap<>();
        for (Object target : targets) {
            LookKey own = LookKeys.key(target);
            if (own == null) continue;
            // This is zero-based among earlier targets with the same key.all(). For example, three
            // buttons under one key get 0, 1 and 2.
            int ordinal = seen.merge(own.all(), 1, Integer::sum) - 1;
            // Layer order: the other keys first, then key.all(), then the numbered key, then the
            // structural key. Own and structural are removed here so they don't count as the
            // earlier legacy layers.
            List<LookKey> layers = new ArrayList<>(LookKeys.keys(target));
            layers.remove(own);
            layers.remove(LookKeys.structural(target));
            layers.add(own.all());
            layers.add(own.all().only(ordinal));
            if (LookKeys.structural(target) != null) layers.add(LookKeys.structural(target));
            ObjectNode merged = null;
            for (LookKey layer : layers) {
                ObjectNode raw = doc.rawNode(layer);
                if (raw == null) continue;
                if (merged == null) merged = raw;
                else merged.setAll(raw);
            }
            // Without any layer, the target gets no entry.
            if (merged == null) continue;
            // The look always carries the target's own key, whichever layer supplied the fields.
            merged.set("key", own.toJson());
            ModuleLookDoc.empty(doc.module()).withRaw(own, merged).node(own)
                    .ifPresent(look -> out.put(target, look));
        }
        return out;
    }

    /** Re-seats the grid cells the look asks for, once the page is laid out. */
    void settle() {
        for (String part : walkable()) {
            // Problems from re-seating are added to the part's list, which is created if the part
            // was never applied.
            List<LookApplier.Problem> said = problems.computeIfAbsent(part, p -> new ArrayList<>());
            for (Object target : walked(part)) {
                LookLayout.Hold hold = LookApplier.layoutHold(target);
                if (hold != null) LookLayout.recell(hold, LookKeys.key(target), said);
            }
        }
    }

    // ---- applying ---------------------------------------------------------

    /** Applies the parts; true when the look changed and everything was applied instead. */
    private boolean shown(String... parts) {
        // Returning true keeps frameChanged() from framing a disposed page.
        if (disposed) return true;
        ModuleLookDoc doc = doc();
        // If the look changed since the last apply, the whole page is applied again with its
        // places given back, not just these parts.
        if (!doc.equals(applied)) {
            applyAll();
            return true;
        }
        for (String part : parts) apply(doc, part);
        return false;
    }

    private void applyAll() {
        if (disposed) return;
        ModuleLookDoc doc = doc();
        // Boxes and moves are given back only when the doc differs. Otherwise they stay, and
        // place() skips boxes that are already built.
        if (!doc.equals(applied)) {
            giveBackPlaces();
            applied = doc;
        }
        for (String part : walkable()) apply(doc, part);
        frame(doc);
    }

    private ModuleLookDoc doc() {
        // The draft wins over the shop's look, and a missing look becomes an empty one. The page's
        // size is taken from its window, or null when the page is not in a scene.
        ModuleLookDoc base = draft != null ? draft : shop.get();
        Window window = page.getScene() == null ? null : page.getScene().getWindow();
        return ModuleLookSizes.forSize(base == null ? ModuleLookDoc.empty(module) : base,
                size != null ? size : ModuleLookSizes.sizeOf(window));
    }

    private void apply(ModuleLookDoc doc, String part) {
        List<LookApplier.Problem> said = new ArrayList<>();
        // New boxes and moves come first, so the walk below finds nodes where they now stand.
        place(doc, part, said);
        List<Object> all = walked(part);
        Map<Object, ModuleLookDoc.NodeLook> looks = looks(doc, part, all);
        for (Object target : all) LookApplier.apply(target, looks.get(target), said);
        for (Node root : roots(part)) {
            ArticleFormGridHook.applyIfPresent(root, doc, editing,
                    page.getScene() == null ? null : page.getScene().getFocusOwner());
        }
        // A part's problems are replaced on every apply.
        problems.put(part, said);
    }

    /** The section tabs, their order and hiding, and the order of the row above the module. */
    private void frame(ModuleLookDoc doc) {
        if (disposed) return;
        List<LookApplier.Problem> said = new ArrayList<>();
        List<Object> tabs = new ArrayList<>();
        for (ModulePage.Section section : page.sections()) tabs.add(tab(section));
        Map<Object, ModuleLookDoc.NodeLook> looks = looks(doc, "_module", tabs);
        // This loops over a copy, so hiding sections cannot change the list being walked.
        for (ModulePage.Section section : List.copyOf(page.sections())) {
            ModuleLookDoc.NodeLook look = looks.get(section.tab());
            LookApplier.apply(section.tab(), look, said);
            boolean hide = look != null && Boolean.TRUE.equals(look.hidden());
            // hideSection is called only on a change: add() is true for a newly hidden section,
            // and remove() is true only for one this binding hid.
            if (hide ? hiddenSections.add(section.id()) : hiddenSections.remove(section.id())) {
                page.hideSection(section.id(), hide);
            }
        }
        problems.put("_module", said);
        page.orderSections(order(doc, SECTIONS).stream().map(LookKey::t).toList());
        List<LookKey> row = order(doc, TOP_ROW);
        if (!row.equals(rowOrder)) {
            rowOrder = row;
            // An empty order hands null, leaving the row in the page's own order.
            page.rowOrder(row.isEmpty() ? null : nodes -> arranged(nodes, row));
        }
    }

    private static List<LookKey> order(ModuleLookDoc doc, LookKey holder) {
        return doc.node(holder).map(ModuleLookDoc.NodeLook::layout)
                .map(ModuleLookDoc.Layout::order).orElse(List.of());
    }

    /** The row with its named buttons in the look's order; the others keep their places. */
    private List<Node> arranged(List<Node> nodes, List<LookKey> order) {
        // These walks run only so the row's nodes are keyed before rank() reads their keys.
        walked(MODULE_ROW);
        page.selected().ifPresent(section -> walked(ROW + section.id()));
        List<Node> all = new ArrayList<>(nodes);
        List<Integer> slots = new ArrayList<>();
        List<Node> named = new ArrayList<>();
        // Named buttons swap among their own slots. For example, with [A, x, B, C] and order [C,
        // A], the result is [C, x, B, A].
        for (int i = 0; i < all.size(); i++) {
            if (rank(all.get(i), order) >= 0) {
                slots.add(i);
                named.add(all.get(i));
            }
        }
        // The sort is stable, so buttons of equal rank keep the page's order.
        named.sort(Comparator.comparingInt(node -> rank(node, order)));
        for (int i = 0; i < slots.size(); i++) all.set(slots.get(i), named.get(i));
        return all;
    }

    /**
     * The first of the item's keys found in the order wins; -1 means the item is not named.
     */
    private static int rank(Object item, List<LookKey> order) {
        for (LookKey key : LookKeys.keys(item)) {
            int at = order.indexOf(key.all());
            if (at >= 0) return at;
        }
        return -1;
    }

    // ---- new boxes and moves ---------------------------------------------

    /** Builds the part's new boxes and moves its nodes where the look puts them. */
    private void place(ModuleLookDoc doc, String part, List<LookApplier.Problem> said) {
        // This index is filled lazily by find(). It is cleared after each new box so that later
        // lookups can find the box.
        Map<LookKey, Object> index = new HashMap<>();
        for (ModuleLookDoc.Box box : doc.boxes()) {
            // Only boxes going into this part, and only ones not built yet.
            if (!box.into().s().equals(part) || boxes.containsKey(box.id())) continue;
            if (!(find(index, box.into()) instanceof Pane into)) {
                said.add(new LookApplier.Problem(box.key(), "unmatched"));
                continue;
            }
            Pane made = box.row() ? new HBox() : new VBox();
            made.getProperties().put(LookKeys.KEY, box.key());
            made.getProperties().put(LookKeys.STRUCT, box.key());
            made.getProperties().put(LookKeys.REF, "^box:" + box.id());
            // Pos.valueOf throws on a name that is not a Pos constant. Only names in
            // ModuleLookValidator.ALIGNS are passed to it.
            Pos align = box.align() != null && ModuleLookValidator.ALIGNS.contains(box.align()) ? Pos.valueOf(box.align()) : null;
            if (made instanceof HBox row) {
                if (align != null) row.setAlignment(align);
                if (box.gap() != null) row.setSpacing(box.gap());
            } else if (made instanceof VBox column) {
                if (align != null) column.setAlignment(align);
                if (box.gap() != null) column.setSpacing(box.gap());
            }
            Node after = box.after() == null ? null : child(into, box.after());
            // The box goes right after the named sibling. It goes first when there is none or the
            // sibling is not found.
            into.getChildren().add(after == null ? 0 : into.getChildren().indexOf(after) + 1, made);
            boxes.put(box.id(), made);
            index.clear();
            undo.add(() -> {
                // The box is removed from whatever parent it has now, and its id is forgotten so
                // it is built again next time.
                if (made.getParent() instanceof Pane holder) holder.getChildren().remove(made);
                boxes.remove(box.id());
            });
        }
        List<Object> all = walked(part);
        Map<Object, ModuleLookDoc.NodeLook> looks = looks(doc, part, all);
        List<Node> movers = new ArrayList<>();
        for (Object target : all) {
            ModuleLookDoc.NodeLook look = looks.get(target);
            if (target instanceof Node node && look != null && (look.into() != null || look.after() != null)) {
                movers.add(node);
            }
        }
        // Moves with a step run in step order, and those without one run last, in walk order.
        movers.sort(Comparator.comparingInt(node -> {
            Integer step = looks.get(node).step();
            return step == null ? Integer.MAX_VALUE : step;
        }));
        Map<GridPane, List<Node[]>> rows = new LinkedHashMap<>();
        for (Node node : movers) {
            ModuleLookDoc.NodeLook look = looks.get(node);
            String refused = move(node, look, index, rows);
            if (refused != null) said.add(new LookApplier.Problem(look.key(), refused));
        }
        for (Map.Entry<GridPane, List<Node[]>> grid : rows.entrySet()) {
            // The restore entry is queued the first time a grid is reordered since the last
            // give-back.
            if (reordered.add(grid.getKey())) undo.add(() -> {
                GridOrder.restore(grid.getKey());
                reordered.remove(grid.getKey());
            });
            // If the grid refuses the order, every move asked of it is reported as "spans".
            if (!GridOrder.apply(grid.getKey(), grid.getValue())) {
                for (Node[] move : grid.getValue()) {
                    said.add(new LookApplier.Problem(looks.get(move[0]).key(), "spans"));
                }
            }
        }
    }

    /** Moves one node; the reason when it cannot go. */
    private String move(Node node, ModuleLookDoc.NodeLook look, Map<LookKey, Object> index,
            Map<GridPane, List<Node[]>> rows) {
        if (!(node.getParent() instanceof Pane home)) return "unmatched";
        // Without into, the node stays in its own pane and is only placed after its sibling.
        Object found = look.into() == null ? home : find(index, look.into());
        if (!(found instanceof Pane into)) return "unmatched";
        // A node cannot go into itself or into anything inside it.
        for (Node up = into; up != null; up = up.getParent()) {
            if (up == node) return "cycle";
        }
        if (LookMoved.pinned(node)) return "pinned";
        Node after = look.after() == null ? null : child(into, look.after());
        if (look.after() != null && after == null) return "unmatched";
        boolean cell = look.layout() != null && look.layout().cell() != null;
        // Without a cell, a grid only reorders its own rows. The moves are collected and done
        // together by GridOrder.apply().
        if (into instanceof GridPane grid && !cell) {
            if (home != grid) return "grid";
            if (GridOrder.fixed(grid)) return "rows";
            rows.computeIfAbsent(grid, g -> new ArrayList<>()).add(new Node[] {node, after});
            return null;
        }
        List<Node> children = into.getChildren();
        // A node that is already in place is left alone, with no undo entry. A cell move within
        // the same pane never moves the node.
        if (home == into && (cell || children.indexOf(node) == (after == null ? 0 : children.indexOf(after) + 1))) {
            return null;
        }
        // Removed before the index is taken, so the index below counts children without the node.
        int was = home.getChildren().indexOf(node);
        home.getChildren().remove(node);
        int at = cell ? children.size() : after == null ? 0 : children.indexOf(after) + 1;
        children.add(Math.min(at, children.size()), node);
        node.getProperties().put(LookMoved.MOVED, Boolean.TRUE);
        // Undo entries run newest first, so the old index holds. It is clamped in case home has
        // fewer children by then.
        undo.add(() -> {
            if (node.getParent() instanceof Pane now) now.getChildren().remove(node);
            home.getChildren().add(Math.min(was, home.getChildren().size()), node);
            node.getProperties().remove(LookMoved.MOVED);
        });
        return null;
    }

    /** The keyed thing anywhere on the page, by any of its keys. */
    private Object find(Map<LookKey, Object> index, LookKey key) {
        // The index is built only when empty. With putIfAbsent, the first target met in walk order
        // owns a key.
        if (index.isEmpty()) {
            for (String part : walkable()) {
                for (Object target : walked(part)) {
                    for (LookKey one : LookKeys.keys(target)) index.putIfAbsent(one.all(), target);
                }
            }
        }
        return index.get(key.all());
    }

    private static Node child(Pane into, LookKey key) {
        // Only direct children are searched, matched by any of their keys through all().
        for (Node child : into.getChildren()) {
            for (LookKey one : LookKeys.keys(child)) {
                if (one.all().equals(key.all())) return child;
            }
        }
        return null;
    }

    private void giveBackPlaces() {
        // Newest first, so each undo finds the page as its own step left it.
        for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
        undo.clear();
    }

    // ---- walking ----------------------------------------------------------

    private List<Object> walked(String part) {
        List<LookWalk.Visit> visits = new ArrayList<>();
        LookWalk.Ctx ctx = new LookWalk.Ctx(part, LookWalk.Anchor.NONE);
        List<Node> roots = roots(part);
        // Each root is walked with its position among the part's roots and its current parent.
        for (int i = 0; i < roots.size(); i++) {
            Parent parent = roots.get(i).getParent();
            visits.addAll(LookWalk.from(roots.get(i), parent, i, ctx).visits());
        }
        // Every visit is keyed before unkeyed ones are dropped.
        LookKeys.capture(visits);
        List<Object> out = new ArrayList<>();
        for (LookWalk.Visit visit : visits) {
            if (LookKeys.key(visit.target()) != null) out.add(visit.target());
        }
        return out;
    }

    private List<Node> roots(String part) {
        // A row of an unknown section has no roots.
        if (part.startsWith(ROW)) {
            return MODULE_ROW.equals(part) ? page.moduleRowActions()
                    : page.section(part.substring(ROW.length()))
                            .map(ModulePage.Section::rowActions).orElse(List.of());
        }
        // The body's root is the first child of the body page, or none when there is no body page
        // or it is empty.
        Node root = BODY.equals(part)
                ? (page.bodyPage() == null || page.bodyPage().getChildren().isEmpty()
                        ? null : page.bodyPage().getChildren().get(0))
                : BAND.equals(part) ? page.band()
                : page.section(part).map(ModulePage.Section::content).orElse(null);
        return root == null ? List.of() : List.of(root);
    }

    private static Tab tab(ModulePage.Section section) {
        // The tab is keyed by its section id every time it is fetched.
        LookKeys.captureSectionTab(section.tab(), section.id());
        return section.tab();
    }
}
