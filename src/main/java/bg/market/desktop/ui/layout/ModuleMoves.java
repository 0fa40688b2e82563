package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.looks.GridOrder;
import bg.market.desktop.ui.looks.LookApplier;
import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.LookKeys;
import bg.market.desktop.ui.looks.LookMoved;
import bg.market.desktop.ui.looks.ModuleLookDoc;
import bg.market.desktop.ui.looks.UiKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

/**
 * The rules of carrying a thing to a new place - which places a thing can go,
 * the lines that show them, the refusal when nowhere fits, and turning a
 * finished move (or undoing one) into a look document.
 */
final class ModuleMoves {

    /** The refusals, in words a person using the program would use too. */
    static final String NO_PLACE = "Тук не може - пусни го на някоя от сините линии или в празна клетка: там може да отиде.";
    static final String INTO_ITSELF = "Не може в самото себе си - пусни го на линия извън него.";
    static final String CELL_CAPTION = "В клетка на формата отива едно нещо, а полето е с надпис си - пусни го на линия между редовете или до нещо в клетка („Пусни до него“).";
    static final String UNNAMED = "Тук не може - касата няма по какво да намери това място (то или нещото до него няма име в програмата). Пусни го на друга линия.";
    static final String FIXED = "Това стои там, където програмата го слага - не се мести.";
    static final String ROW_REFUSED = "Бутоните на реда над модула не се местят.";
    static final String GRID_REFUSED = "Този ред не може да смени мястото си - редът до него не може да се посочи.";
    static final String ROWS_FIXED = "Програмата намира редовете на тази форма по номера им - не се разменят.";
    static final String DATA = "Това е ред с данни, който програмата сама попълва (карти, редове) - нещата в него не се местят.";
    static final String ALONE = "Няма друго място за него - само то е в своя ред, а до реда му няма друг ред на формата.";
    static final String PINNED = "Това стои там, където програмата го слага - редът с общите суми не се мести.";
    static final String PINNED_BELOW = "Това стои там, където програмата го слага - под него са общите суми по колоните му, а те не се местят.";
    static final String SPANS = "Така редовете до картинката (или до другото, което стои до няколко реда) ще се разделят - те се местят само заедно.";

    /** The drop-line captions. */
    static final String DROP = "Пусни тук";
    static final String HERE = "Стои тук";
    /** How far from a place's line a drop still counts as aimed at it. */
    static final double NEAR = 24;

    private static final int DEPTH = 3;
    /** The whole scene, for when places are wanted regardless of what is seen. */
    private static final Bounds EVERYWHERE = new BoundingBox(-1E07, -1E07, 2E07, 2E07);

    static final String DROP_CELL = "Пусни в празната клетка";
    static final String DROP_BESIDE = "Пусни до него - в един ред";
    static final String DROP_NEW_ROW = "Пусни тук - нов ред";
    static final String DROP_NEW_COLUMN = "Пусни тук - нова колона";
    /** How deep the bands at a box's outer edges are. */
    static final double EDGE_BAND = 10;
    /** The caption moving along with the node during one {@link #moved} call. */
    private static Node carried;

    /** One place a node may go. {@code mark} is the thin line painted for it,
     *  {@code area} the wider band in which a drop counts for it, {@code near}
     *  the neighbours' bounds. {@code kind} says what sort of place it is; a
     *  cell or a beside place also knows its grid row and column. */
    record Place(Pane into, Node after, int gridIndex, Bounds mark, Bounds area,
            List<Bounds> near, Kind kind, int row, int col) {
        /** A place in a box's flow, or between rows of a grid when {@code gridIndex >= 0}. */
        Place(Pane into, Node after, int gridIndex, Bounds mark, Bounds area, List<Bounds> near) {
            this(into, after, gridIndex, mark, area, near,
                    gridIndex >= 0 ? Kind.ROW : Kind.BAR, -1, -1);
        }

        /** A place between two rows of a grid. */
        boolean grid() { return kind == Kind.ROW; }

        boolean cell() { return kind == Kind.CELL; }

        /** A new row or column stacked beside a box. */
        boolean newBox() { return kind == Kind.NEW_ROW || kind == Kind.NEW_COLUMN; }

        /** The right edge of a thing in a grid cell: "Пусни до него". */
        boolean beside() { return kind == Kind.BESIDE; }
    }

    enum Kind { BAR, ROW, CELL, NEW_ROW, NEW_COLUMN, BESIDE }

    private ModuleMoves() {}

    // ------------------------------------------------------------------
    // where a thing may go
    // ------------------------------------------------------------------

    /** Why carrying this cannot even start - or null when it can. */
    static String refusal(Object target) {
        String fixed = fixed(target);
        if (fixed != null) return fixed;
        return nowhereElse((Node) target) ? ALONE : null;
    }

    /** Why this thing may never change places, or null when it may. */
    private static String fixed(Object target) {
        if (!(target instanceof Node n) || target instanceof ModulePage) return FIXED;
        var key = LookKeys.key(n);
        // Tabs, columns, placeholders and unkeyed nodes never move.
        if (key == null || "Tab".equals(key.k()) || "Column".equals(key.k())
                || "Placeholder".equals(key.k())) return FIXED;
        if ("_band".equals(key.s())) return FIXED;
        if (key.s().startsWith("row:")) return ROW_REFUSED;
        if (LookMoved.pinned(n)) return PINNED;
        if (LookMoved.pinnedBelow(n)) return PINNED_BELOW;
        // Only children of a keyed row-like pane can move.
        if (!(n.getParent() instanceof Pane p) || LookKeys.key(p) == null || !rowLike(p)) return FIXED;
        if (UiKey.fixed(p)) return CODE_PLACES;
        if (p instanceof GridPane gp && GridOrder.fixed(gp)) return ROWS_FIXED;
        if (dataFilled(p)) return DATA;
        return null;
    }

    static final String CODE_PLACES =
            "Програмата намира тези по място - не се местят.";

    /** True when there is nowhere else the node can go: nothing else shown in
     *  its own box, and no other box or grid cell that takes it. */
    private static boolean nowhereElse(Node n) {
        Pane home = (Pane) n.getParent();
        // A grid node is stuck when the grid shows at most one row and has no empty cell.
        if (home instanceof GridPane grid) return rowBounds(grid).size() <= 1
                && emptyCells(grid, n).isEmpty();
        Node caption = captionOf(n);
        for (var sibling : home.getChildren()) {
            if (sibling == n || sibling == caption || !shown(sibling)) continue;
            return false;
        }
        for (Pane other : containers(n, false)) {
            if (other == home) continue;
            // Another grid counts only when it has an empty cell and the node
            // has no caption
            if (other instanceof GridPane grid) {
                // A grid elsewhere counts only for an uncaptioned node and only with an empty
                // cell.
                if (caption != null || emptyCells(grid, n).isEmpty()) continue;
            } else if (!takes(other, n)) continue;
            return false;
        }
        return true;
    }

    /** Whether the node's parent is a keyed "Group". */
    static boolean inGroup(Node n) {
        LookKey pk = n.getParent() == null ? null : LookKeys.key(n.getParent());
        return pk != null && "Group".equals(pk.k());
    }

    /** The pane kinds whose children flow in rows, columns or cells. */
    private static boolean rowLike(Pane p) {
        return p instanceof VBox || p instanceof HBox || p instanceof FlowPane
                || p instanceof TilePane || p instanceof GridPane;
    }

    /** Whether the pane is filled with data by the program: more than half of
     *  its named children repeat a key already seen among them. */
    static boolean dataFilled(Pane p) {
        java.util.Set<LookKey> seen = new java.util.HashSet<>();
        int named = 0;
        int repeats = 0;
        for (var child : p.getChildren()) {
            var ck = LookKeys.key(child);
            // Positional keys do not count toward the named children.
            if (ck == null || ck.byPlace()) continue;
            named++;
            if (!seen.add(ck)) repeats++;
        }
        // More than half repeats: of 4 named children with 3 repeats, 6 > 4, so the pane counts as
        // data-filled.
        return repeats * 2 > named;
    }

    /** All the places a node may go. Empty when the node may not move at all. */
    static List<Place> places(Node n) {
        return places(n, false);
    }

    /** All the places a node may go; with {@code onScreenOnly} only the ones
     *  that can be seen. */
    static List<Place> places(Node n, boolean onScreenOnly) {
        List<Place> out = new ArrayList<>();
        if (fixed(n) != null) return out;
        Pane home = (Pane) n.getParent();
        if (home instanceof GridPane grid) {
            gridPlaces(grid, out, onScreenOnly);
            cellPlaces(grid, n, out, onScreenOnly);
            return out;
        }
        List<Pane> boxes = containers(n, onScreenOnly);
        for (Pane p : rows(n, home, boxes)) rowPlaces(n, p, out, onScreenOnly);
        // An uncaptioned node may also go into the grids' empty cells or
        // beside the things in them
        if (captionOf(n) == null) for (Pane p : boxes) {
            if (p instanceof GridPane grid) {
                cellPlaces(grid, n, out, onScreenOnly);
                besidePlaces(grid, n, out, onScreenOnly);
            }
        }
        for (Pane p : boxes) edgePlaces(n, p, out, onScreenOnly);
        return out;
    }

    /** The boxes whose gaps are offered: the node's home, plus - when both
     *  the home and the node are keyed - every other box that takes it. */
    private static List<Pane> rows(Node n, Pane home, List<Pane> boxes) {
        List<Pane> rows = new ArrayList<>();
        rows.add(home);
        LookKey hk = LookKeys.key(home);
        LookKey nk = LookKeys.key(n);
        if (hk == null || nk == null) return rows;
        for (Pane p : boxes) {
            if (p != home && !(p instanceof GridPane) && takes(p, n)) rows.add(p);
        }
        return rows;
    }

    static List<Pane> containers(Node n, boolean onScreenOnly) {
        List<Pane> out = new ArrayList<>();
        Node page = sectionRoot(n);
        if (page != null) collect(page, out, onScreenOnly);
        // A node of another section may also go to the open section's page,
        // when both sections allow the crossing
        ModulePage page2 = pageOf(n);
        LookKey nk = LookKeys.key(n);
        var open = page2 == null ? null
                : page2.selected().orElse(null);
        if (open != null && nk != null && !open.id().equals(nk.s())
                && crossAllowed(page2, nk.s(), open.id())
                && open.page() != page) {
            collect(open.page(), out, onScreenOnly);
        }
        return out;
    }

    /** A crossing is allowed between two different sections that are both
     *  not rebuilt on show. */
    static boolean crossAllowed(ModulePage page, String fromId, String toId) {
        if (page == null || fromId == null || toId == null || fromId.equals(toId)) return false;
        var from = page.section(fromId).orElse(null);
        var to = page.section(toId).orElse(null);
        return from != null && to != null && !from.isRebuiltOnShow() && !to.isRebuiltOnShow();
    }

    /** The module page a node lives on. */
    static ModulePage pageOf(Node n) {
        for (Node up = n == null ? null : n.getParent(); up != null; up = up.getParent()) {
            if (up instanceof ModulePage page) return page;
        }
        return null;
    }

    /** Where a node lives: the page body for "_", otherwise the page of the
     *  section its key names. */
    static Node sectionRoot(Node n) {
        ModulePage page = null;
        for (Node up = n.getParent(); up != null; up = up.getParent()) {
            if (up instanceof ModulePage p) { page = p; break; }
        }
        LookKey key = LookKeys.key(n);
        if (page == null || key == null) return null;
        if ("_".equals(key.s())) return page.bodyPage();
        return page.section(key.s()).map(ModulePage.Section::page).orElse(null);
    }

    /** All row-like boxes and grids under a node. */
    private static void collect(Node n, List<Pane> out, boolean onScreenOnly) {
        // Other module pages and list cells are not this page's boxes
        if (n == null || n instanceof ModulePage
                || onScreenOnly && !n.isVisible()
                || n instanceof IndexedCell) return;
        if (n instanceof Pane p && (rowLike(p) || p instanceof GridPane)) out.add(p);
        // Controls are not walked, except scroll, titled, tab and split panes, whose content is
        // reached directly.
        if (n instanceof ScrollPane s) collect(s.getContent(), out, onScreenOnly);
        else if (n instanceof TitledPane tp) {
            if (!onScreenOnly || tp.isExpanded()) collect(tp.getContent(), out, onScreenOnly);
        }
        else if (n instanceof TabPane tabs) {
            for (Tab t : tabs.getTabs()) {
                if (!onScreenOnly || t.isSelected()) collect(t.getContent(), out, onScreenOnly);
            }
        }
        else if (n instanceof SplitPane sp) for (var it : sp.getItems()) collect(it, out, onScreenOnly);
        else if (n instanceof Parent pa && !(n instanceof Control)) {
            for (var c : pa.getChildrenUnmodifiable()) collect(c, out, onScreenOnly);
        }
    }

    /** A box takes a node when it is a visible, movable, keyed "Box" or
     *  "LookBox" that is not inside the node and not filled with data. */
    static boolean takes(Pane p, Node n) {
        if (p instanceof GridPane) return false;
        if (!rowLike(p) || !p.isVisible() || LookApplier.hiddenHere(p)
                || LookMoved.pinned(p) || holds(n, p)) return false;
        if (UiKey.fixed(p)) return false;
        var row = LookKeys.key(p);
        return row != null
                && ("Box".equals(row.k()) || "LookBox".equals(row.k()))
                && !dataFilled(p);
    }

    /** The empty cells of a grid, the node's own cell counted as empty, plus
     *  one row below the last. Empty when the grid may not be changed. */
    static List<int[]> emptyCells(GridPane grid, Node n) {
        List<int[]> out = new ArrayList<>();
        if (GridOrder.fixed(grid) || UiKey.fixed(grid)
                || !grid.isVisible() || LookApplier.hiddenHere(grid) || LookKeys.key(grid) == null
                || holds(n, grid) || LookMoved.pinned(grid)) {
            return out;
        }
        int rows = 0;
        int cols = 0;
        Set<Long> occupied = new HashSet<>();
        for (Node c : grid.getChildren()) {
            // The node's own cell counts as empty, so it can be offered back.
            if (c == n) continue;
            int r = GridOrder.row(c);
            int ci = GridPane.getColumnIndex(c) == null ? 0 : GridPane.getColumnIndex(c);
            int rs = GridOrder.span(c);
            Integer cs = GridPane.getColumnSpan(c);
            // REMAINING, zero or missing spans count as one column, so the occupancy and the
            // column count stay finite.
            int cspan = cs == null || cs < 1 ? 1 : cs == GridPane.REMAINING ? 1 : cs;
            rows = Math.max(rows, r + (rs == GridPane.REMAINING ? 1 : rs));
            cols = Math.max(cols, ci + cspan);
            for (int rr = r; rr < r + (rs == GridPane.REMAINING ? 1 : rs); rr++) {
                for (int cc = ci; cc < ci + cspan; cc++) {
                    // Row and column are packed into one long, with the row in the upper 32 bits.
                    occupied.add(((long) rr << 32) | cc);
                }
            }
        }
        // Rows run through rows inclusive, which offers the extra row below the last.
        for (int r = 0; r <= rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (!occupied.contains(((long) r << 32) | c)) out.add(new int[]{r, c});
            }
        }
        return out;
    }

    /** Places for the grid's empty cells, sized by the columns and rows the
     *  grid's other children show. Not for grids or captioned fields. */
    private static void cellPlaces(GridPane grid, Node n, List<Place> out, boolean onScreenOnly) {
        if (n instanceof GridPane || captionOf(n) != null) return;
        Bounds box = scene(grid);
        Bounds vis = onScreenOnly ? sight(grid) : EVERYWHERE;
        if (box == null || vis == null) return;
        TreeMap<Integer, double[]> columns = new TreeMap<>();
        TreeMap<Integer, double[]> rows = new TreeMap<>();
        for (var c : grid.getChildren()) {
            if (!c.isManaged() || !c.isVisible()) continue;
            Bounds b = scene(c);
            // A child spanning several columns says nothing about one column
            Integer cs = GridPane.getColumnSpan(c);
            if (b != null && (cs == null || cs <= 1)) {
                int col = GridPane.getColumnIndex(c) == null ? 0 : GridPane.getColumnIndex(c);
                columns.merge(col, new double[]{b.getMinX(), b.getMaxX()},
                        (a, x) -> new double[]{Math.min(a[0], x[0]), Math.max(a[1], x[1])});
            }
            // Likewise for rows
            if (b != null && GridOrder.span(c) <= 1) {
                rows.merge(GridOrder.row(c), new double[]{b.getMinY(), b.getMaxY()},
                        (a, x) -> new double[]{Math.min(a[0], x[0]), Math.max(a[1], x[1])});
            }
        }
        if (columns.isEmpty() || rows.isEmpty()) return;
        double bottom = rows.lastEntry().getValue()[1];
        for (int[] cell : emptyCells(grid, n)) {
            double[] col = columns.get(cell[1]);
            double[] row = rows.get(cell[0]);
            if (col == null) continue;
            if (row == null) {
                // A row with nothing shown gets a place only below the last
                // shown row
                if (cell[0] > rows.lastKey()) {
                    row = new double[]{bottom + grid.getVgap(),
                            bottom + grid.getVgap() + 24};
                } else {
                    continue;
                }
            }
            Bounds frame = new javafx.geometry.BoundingBox(col[0], row[0],
                    Math.max(12, col[1] - col[0]), Math.max(12, row[1] - row[0]));
            Bounds shown = cut(frame, vis);
            if (shown == null) continue;
            out.add(new Place(grid, null, -1, shown, shown, List.of(shown),
                    Kind.CELL, cell[0], cell[1]));
        }
    }

    /** "Пусни до него" on the right edge of every movable, keyed child of a
     *  grid that fills a single cell. */
    private static void besidePlaces(GridPane grid, Node n, List<Place> out, boolean onScreenOnly) {
        if (GridOrder.fixed(grid) || UiKey.fixed(grid)
                || !grid.isVisible() || LookApplier.hiddenHere(grid)
                || LookKeys.key(grid) == null || holds(n, grid)
                || LookMoved.pinned(grid)) return;
        Bounds vis = onScreenOnly ? sight(grid) : EVERYWHERE;
        if (vis == null) return;
        for (var c : grid.getChildren()) {
            Integer cs = GridPane.getColumnSpan(c);
            if (c == n || !c.isManaged() || !c.isVisible() || GridOrder.span(c) > 1
                    || cs != null && cs > 1 || fixed(c) != null
                    || LookKeys.keyFor(c) == null) continue;
            Bounds b = scene(c);
            Bounds frame = b == null ? null : new javafx.geometry.BoundingBox(
                    b.getMaxX() - 6, b.getMinY(), 12, b.getHeight());
            Bounds shown = frame == null ? null : cut(frame, vis);
            if (shown == null) continue;
            Integer ci = GridPane.getColumnIndex(c);
            out.add(new Place(grid, c, -1, shown, shown, List.of(shown), Kind.BESIDE,
                    GridOrder.row(c), ci == null ? 0 : ci));
        }
    }

    /** The outer edges of a box inside a holder that takes the node: a new
     *  row or column before the box and one after it. */
    private static void edgePlaces(Node n, Pane box, List<Place> out, boolean onScreenOnly) {
        if (box == n || box instanceof GridPane
                || !(box.getParent() instanceof Pane holder)
                || !takes(holder, n) || holds(n, box) || LookKeys.key(box) == null
                || LookMoved.pinned(box)
                || "Group".equals(LookKeys.key(box).k())) return;
        // The holder must flow the other way to the box: a column of rows
        // opens above and below them, a row of columns left and right
        boolean widthOpen = box instanceof HBox && holder instanceof VBox;
        boolean heightOpen = box instanceof VBox && holder instanceof HBox;
        if (!widthOpen && !heightOpen) return;
        Bounds b = scene(box);
        Bounds vis = onScreenOnly ? sight(box) : EVERYWHERE;
        if (b == null || vis == null) return;
        // The last shown, keyed child of the holder before the box
        Node before = null;
        for (var c : holder.getChildren()) {
            if (c == box) break;
            if (shown(c) && c != n && LookKeys.keyFor(c) != null) before = c;
        }
        // A band centred on each of the box's two edges
        double gap = EDGE_BAND;
        Kind kind = widthOpen ? Kind.NEW_ROW : Kind.NEW_COLUMN;
        Bounds first = widthOpen
                ? new javafx.geometry.BoundingBox(b.getMinX(), b.getMinY() - gap / 2, b.getWidth(), gap)
                : new javafx.geometry.BoundingBox(b.getMinX() - gap / 2, b.getMinY(), gap, b.getHeight());
        Bounds last = widthOpen
                ? new javafx.geometry.BoundingBox(b.getMinX(), b.getMaxY() - gap / 2, b.getWidth(), gap)
                : new javafx.geometry.BoundingBox(b.getMaxX() - gap / 2, b.getMinY(), gap, b.getHeight());
        Bounds frame = cut(first, vis);
        if (frame != null) out.add(new Place(holder, before, -1, frame, frame, List.of(frame), kind, -1, -1));
        frame = cut(last, vis);
        // After the box only when the box itself has a key to be placed after
        if (frame != null && LookKeys.keyFor(box) != null) {
            out.add(new Place(holder, box, -1, frame, frame, List.of(frame), kind, -1, -1));
        }
    }

    /** A box's gaps: before its first shown child and after each keyed one. */
    private static void rowPlaces(Node n, Pane p, List<Place> out, boolean onScreenOnly) {
        Bounds box = scene(p);
        Bounds vis = onScreenOnly ? sight(p) : EVERYWHERE;
        if (box == null || vis == null) return;
        boolean horizontal = across(p);
        Node own = captionOf(n);
        List<Node> kids = new ArrayList<>();
        for (var c : p.getChildren()) if (c != n && c != own && shown(c)) kids.add(c);
        // The band in which drops count for this box's gaps, clipped to sight
        double reach = 6;
        Bounds area = cut(new javafx.geometry.BoundingBox(box.getMinX() - reach,
                box.getMinY() - reach, box.getWidth() + 2 * reach,
                box.getHeight() + 2 * reach), vis);
        if (area == null) return;

        // No place before a pinned first child
        if (kids.isEmpty() || !LookMoved.pinned(kids.get(0))) {
            Bounds first = kids.isEmpty() ? box : scene(kids.get(0));
            add(out, p, null, -1, line(horizontal, box,
                    horizontal ? first.getMinX() - 2 : first.getMinY() - 2), area,
                    kids.isEmpty() ? List.of() : List.of(first), vis);
        }

        for (int i = 0; i < kids.size(); i++) {
            Node kid = kids.get(i);
            Node nextKid = i + 1 < kids.size() ? kids.get(i + 1) : null;
            // No place after an unkeyed child or before a pinned one
            if (LookKeys.keyFor(kid) == null || nextKid != null && LookMoved.pinned(nextKid)) continue;
            Bounds kb = scene(kid);
            Bounds nb = nextKid == null ? null : scene(nextKid);
            // Between two children the line sits midway; after the last it sits 2 past its edge.
            double at = horizontal
                    ? (nb == null ? kb.getMaxX() + 2 : (kb.getMaxX() + nb.getMinX()) / 2)
                    : (nb == null ? kb.getMaxY() + 2 : (kb.getMaxY() + nb.getMinY()) / 2);
            List<Bounds> near = nb == null ? List.of(kb) : List.of(kb, nb);
            // FlowPane and TilePane wrap, so their gaps are the right edge of each child
            if (p instanceof FlowPane || p instanceof TilePane) {
                add(out, p, kid, -1, new javafx.geometry.BoundingBox(kb.getMaxX() + 1,
                        kb.getMinY(), 3, kb.getHeight()), area, near, vis);
                continue;
            }
            add(out, p, kid, -1, line(horizontal, box, at), area, near, vis);
        }
    }

    private static void add(List<Place> out, Pane into, Node after, int gridIndex,
            Bounds mark, Bounds area, List<Bounds> near, Bounds vis) {
        Bounds frame = cut(mark, vis);
        if (frame == null) return;
        List<Bounds> neighbours = new ArrayList<>();
        for (var b : near) { var v = b == null ? null : cut(b, vis); if (v != null) neighbours.add(v); }
        out.add(new Place(into, after, gridIndex, frame, area, List.copyOf(neighbours)));
    }

    private static boolean across(Pane p) {
        return p instanceof HBox || p instanceof FlowPane fp && fp.getOrientation() == Orientation.HORIZONTAL
                || p instanceof TilePane tp && tp.getOrientation() == Orientation.HORIZONTAL;
    }

    private static Bounds line(boolean horizontal, Bounds box, double at) {
        return horizontal
                ? new javafx.geometry.BoundingBox(at - 1.5, box.getMinY(), 3, box.getHeight())
                : new javafx.geometry.BoundingBox(box.getMinX(), at - 1.5, box.getWidth(), 3);
    }

    /** The places between a grid's shown rows: above each row and below the last. */
    private static void gridPlaces(GridPane grid, List<Place> out, boolean onScreenOnly) {
        Bounds box = scene(grid);
        Bounds vis = onScreenOnly ? sight(grid) : EVERYWHERE;
        if (box == null || vis == null) return;
        TreeMap<Integer, Bounds> shown = rowBounds(grid);
        List<Bounds> rows = new ArrayList<>(shown.values());
        Bounds area = cut(new javafx.geometry.BoundingBox(box.getMinX() - 6, box.getMinY() - 6,
                box.getWidth() + 12, box.getHeight() + 12), vis);
        if (area == null) return;
        for (int i = 0; i < rows.size(); i++) {
            List<Bounds> near = i == 0 ? List.of(rows.get(i))
                    : List.of(rows.get(i - 1), rows.get(i));
            // Line i lies above shown row i; index rows.size() is below the last.
            add(out, grid, null, i, line(false, box, rows.get(i).getMinY() - 2),
                    area, near, vis);
        }
        if (!rows.isEmpty()) {
            Bounds last = rows.get(rows.size() - 1);
            add(out, grid, null, rows.size(), line(false, box, last.getMaxY() + 2),
                    area, List.of(last), vis);
        }
    }

    /** The shown rows of a grid as scene bounds, by row index - the union of
     *  the managed, visible children that span one row. */
    private static TreeMap<Integer, Bounds> rowBounds(GridPane grid) {
        TreeMap<Integer, Bounds> shown = new TreeMap<>();
        for (Node c : grid.getChildren()) {
            if (!c.isManaged() || !c.isVisible() || GridOrder.span(c) > 1) continue;
            Bounds b = scene(c);
            if (b != null) shown.merge(GridOrder.row(c), b, ModuleMoves::union);
        }
        return shown;
    }

    /** The place a drop at the point is meant for: among the places whose area
     *  contains it, the smallest area wins, then the nearest line. A place
     *  whose line is beyond {@link #NEAR} counts only when its area is the
     *  innermost and the point is over one of its neighbours. */
    static Place nearest(List<Place> places, double x, double y) {
        // First pass: the smallest area among those holding the point, so nested boxes prefer the
        // innermost.
        double innermost = Double.MAX_VALUE;
        for (var p : places) if (p.area().contains(x, y))
            innermost = Math.min(innermost, p.area().getWidth() * p.area().getHeight());
        Place best = null;
        double bestDist = Double.MAX_VALUE;
        double bestArea = Double.MAX_VALUE;
        for (var p : places) {
            if (!p.area().contains(x, y)) continue;
            double dist = distance(p.mark(), x, y);
            double area = p.area().getWidth() * p.area().getHeight();
            // Areas within 0.5 of one another count as equal, to allow for rounding in scene
            // coordinates.
            boolean inner = area <= innermost + 0.5;
            // A line further than NEAR still counts inside the innermost area when the pointer is
            // over one of its neighbours.
            if (dist > NEAR && (!inner || p.near().stream()
                    .noneMatch(b -> b.contains(x, y)))) continue;
            // A smaller area wins; between equal areas, the nearer line wins.
            if (area < bestArea - 0.5
                    || Math.abs(area - bestArea) <= 0.5 && dist < bestDist) {
                best = p;
                bestArea = area;
                bestDist = dist;
            }
        }
        return best;
    }

    private static double distance(Bounds b, double x, double y) {
        double dx = x < b.getMinX() ? b.getMinX() - x : x > b.getMaxX() ? x - b.getMaxX() : 0;
        double dy = y < b.getMinY() ? b.getMinY() - y : y > b.getMaxY() ? y - b.getMaxY() : 0;
        return Math.hypot(dx, dy);
    }

    /** A node's current slot among the places: its shown row of a grid, or
     *  the gap after its shown predecessor in a box. */
    static Place current(Node n, List<Place> places) {
        if (!(n.getParent() instanceof Pane home)) return null;
        if (home instanceof GridPane grid) {
            int sh = shownIndex(grid, n);
            for (var pl : places) if (pl.grid() && pl.gridIndex() == sh) return pl;
            return null;
        }
        Node after = shownBefore(home, n);
        for (var pl : places) if (!pl.grid() && pl.into() == home && pl.after() == after) return pl;
        return null;
    }

    /** Whether the place names the slot the node is already in. New boxes
     *  and beside places never do. */
    static boolean here(Node n, Place place) {
        if (place == null || !(n.getParent() instanceof Pane home)) return false;
        if (place.newBox() || place.beside()) return false;
        if (place.cell()) {
            Integer col = GridPane.getColumnIndex(n);
            return home == place.into() && GridOrder.row(n) == place.row()
                    && (col == null ? 0 : col) == place.col();
        }
        if (place.grid()) {
            if (!(home instanceof GridPane grid) || place.into() != grid) return false;
            List<Integer> target = gridOrder(n, grid, place.gridIndex());
            return target != null && target.equals(GridOrder.shown(grid));
        }
        return place.into() == home && place.after() == shownBefore(home, n);
    }

    private static Node shownBefore(Pane home, Node n) {
        Node own = captionOf(n);   // a field's caption moves with it, so its
        Node after = null;         // slot is the one BEFORE the caption
        for (var c : home.getChildren()) {
            if (c == n || c == own) return after;
            if (shown(c)) after = c;
        }
        return after;
    }

    /** A child is in a slot only while it is managed, visible and not hidden
     *  by the look. */
    private static boolean shown(Node c) {
        return c.isManaged() && c.isVisible() && !LookApplier.hidden(c);
    }

    /** The position of the node's row among the grid's shown rows, or -1. */
    private static int shownIndex(GridPane grid, Node n) {
        int row = GridOrder.row(n);
        int i = 0;
        for (Integer k : rowBounds(grid).keySet()) {
            if (k == row) return i;
            i++;
        }
        return -1;
    }

    /** The place one slot away in {@code direction} (negative = earlier): for
     *  a grid, the line one row further; for a box, the neighbouring place in
     *  the same box. Null past the ends. */
    static Place step(Node n, int direction) {
        List<Place> places = places(n);
        Place where = current(n, places);
        if (where == null) return null;
        if (where.grid()) {
            // The line above the current row has the row's own index, so a row goes down by
            // index+2: the line after the next row. Up is index-1.
            int goal = where.gridIndex() + (direction < 0 ? -1 : 2);
            for (var p : places) if (p.grid() && p.gridIndex() == goal) return p;
            return null;
        }
        List<Place> slots = new ArrayList<>();
        for (var p : places) if (p.into() == where.into()) slots.add(p);
        // Box slots keep the order rowPlaces added them, so ±1 is the neighbouring gap.
        int at = slots.indexOf(where) + direction;
        return at < 0 || at >= slots.size() ? null : slots.get(at);
    }

    /** The look with the node moved to the place: the same look when it is
     *  already there, null when the move cannot be written. */
    static ModuleLookDoc moved(ModuleLookDoc look, Node n, Place place) {
        return moved(look, n, place, LookKeys::keyFor);
    }

    static ModuleLookDoc moved(ModuleLookDoc look, Node n, Place place, Function<Object, LookKey> keyOf) {
        return moved(look, n, place, keyOf, null);
    }

    /** As above, with {@code caption} moving along in place of the node's own
     *  caption when given. */
    static ModuleLookDoc moved(ModuleLookDoc look, Node n, Place place, Function<Object, LookKey> keyOf, Node caption) {
        ModuleLookDoc moved;
        // The caption is kept in a static field for the length of one call and cleared in finally,
        // so a thrown error cannot leave it behind for a later move. This state is shared, so
        // calls must not overlap.
        carried = caption;
        try {
            moved = movedTo(look, n, place, keyOf);
        } finally {
            carried = null;
        }
        // tidy runs only when something changed; null, meaning refused, and the unchanged document
        // pass through as they are.
        return moved != null && moved != look ? tidy(moved) : moved;
    }

    /** The keyed first child of a group field's parent, unless that is the
     *  field itself. */
    static Node groupCaption(Node field) {
        if (inGroup(field) && field.getParent() instanceof Pane group && !group.getChildren().isEmpty()) {
            Node first = group.getChildren().get(0);
            return first != field && LookKeys.key(first) != null ? first : null;
        }
        return null;
    }

    /** Drops the boxes nothing is placed into any more, repeating until none
     *  is left. */
    static ModuleLookDoc tidy(ModuleLookDoc look) {
        // Dropping a box can leave the box that held it empty, so the pass repeats until one
        // removes nothing.
        ModuleLookDoc next = look;
        for (boolean again = true; again;) {
            again = false;
            java.util.Set<LookKey> carrying = new java.util.HashSet<>();
            // A box is kept while some node or some other box is placed into it; keys are compared
            // in their all() form.
            for (var nl : next.nodes()) if (nl.into() != null) carrying.add(nl.into().all());
            for (var b : next.boxes()) carrying.add(b.into().all());
            for (var b : next.boxes()) if (!carrying.contains(b.key())) {
                // Removes both the box entry and the node entry under the box's key.
                next = next.withoutBox(b.id()).withoutNode(b.key());
                again = true;
            }
        }
        return next;
    }

    private static ModuleLookDoc movedTo(ModuleLookDoc look, Node n, Place place,
            Function<Object, LookKey> keyOf) {
        if (place == null) return null;
        if (refusal(n) != null) return null;
        if (place.grid()) return gridMoved(look, n, (GridPane) place.into(),
                place.gridIndex(), keyOf);
        if (place.cell()) return cellMoved(look, n, place, keyOf);
        if (place.beside()) return besideMoved(look, n, place, keyOf);
        // A pinned target, or one inside the node itself, is refused; a grid or cell place
        // returned before this check.
        if (LookMoved.pinned(place.into()) || holds(n, place.into())) return null;
        // A new row or column box in the holder, after the place's neighbour
        if (place.newBox()) {
            var intoKey = keyOf.apply(place.into());
            var afterKey = place.after() == null ? null : keyOf.apply(place.after());
            // A new box needs a keyed holder, and a keyed neighbour when there is one; otherwise
            // the move cannot be written.
            if (intoKey == null || place.after() != null && afterKey == null) return null;
            var box = new ModuleLookDoc.Box(look.newBoxId(),
                    place.kind() == Kind.NEW_ROW ? "row" : "column",
                    intoKey.all(), afterKey == null ? null : afterKey.all(), null, null);
            var draft = look.withBox(box);
            return into(draft, n, null, box.key(), null, null, keyOf);
        }
        // Already exactly there: nothing changes
        if (n.getParent() == place.into() && place.after() == shownBefore(place.into(), n)) {
            return look;
        }
        LookKey intoKey = keyOf.apply(place.into());
        return into(look, n, place.into(), intoKey, place.after(), place, keyOf);
    }

    /** The node placed into an empty grid cell. */
    private static ModuleLookDoc cellMoved(ModuleLookDoc look, Node n, Place place,
            Function<Object, LookKey> keyOf) {
        GridPane grid = (GridPane) place.into();
        if (holds(n, grid)) return null;
        if (captionOf(n) != null) return null;
        if (here(n, place)) return look;
        LookKey nk = keyOf.apply(n);
        LookKey intoKey = keyOf.apply(grid);
        if (nk == null || intoKey == null) return null;
        // Leaving a box: what hung after the node is reanchored first
        var doc = n.getParent() == grid
                ? look : reanchored(look, new java.util.LinkedHashSet<>(java.util.List.of(n)), keyOf);
        int step = nextStep(doc);
        return doc.withNode(nk, e -> {
            e.set("into", intoKey.toJson());
            e.remove("after");
            e.put("step", step);
            // The node's "after" is removed and a cell is written, so the cell alone fixes where
            // it sits.
            ModuleLookDoc.cell(e, place.row(), place.col());
            return e;
        });
    }

    /** "Пусни до него": a new row box takes the occupant's cell, and the
     *  occupant and then the node go into it. */
    private static ModuleLookDoc besideMoved(ModuleLookDoc look, Node n, Place place,
            Function<Object, LookKey> keyOf) {
        GridPane grid = (GridPane) place.into();
        Node occupant = place.after();
        if (occupant == null || occupant == n) return null;
        if (holds(n, grid) || captionOf(n) != null) return null;
        LookKey gridKey = keyOf.apply(grid);
        LookKey occKey = keyOf.apply(occupant);
        LookKey nk = keyOf.apply(n);
        if (gridKey == null || occKey == null || nk == null) return null;
        // The new row box is aligned "CENTER_LEFT" and sits in the occupant's cell; the occupant
        // goes first and the node after it.
        var box = new ModuleLookDoc.Box(look.newBoxId(), "row",
                gridKey.all(), null, "CENTER_LEFT", null);
        // The box sits in the occupant's cell; a node leaving a box is
        // reanchored before the chain is written
        ModuleLookDoc doc = look.withBox(box).withNode(box.key(), e -> {
            ModuleLookDoc.cell(e, place.row(), place.col());
            return e;
        });
        if (!(n.getParent() instanceof GridPane)) {
            doc = reanchored(doc, new java.util.LinkedHashSet<>(java.util.List.of(n)), keyOf);
        }
        int step = nextStep(doc);
        // The occupant gets the lower step, so it is written before the node that hangs after it.
        doc = placed(doc, occKey, box.key(), null, step);
        return placed(doc, nk, box.key(), occKey, step + 1);
    }

    /** The node, with its caption and a separator moving along, placed into
     *  {@code intoKey} after {@code after}. */
    private static ModuleLookDoc into(ModuleLookDoc look, Node n, Pane into, LookKey intoKey,
            Node after, Place place, Function<Object, LookKey> keyOf) {
        LookKey nk = keyOf.apply(n);
        LookKey afterKey = after == null ? null : keyOf.apply(after);
        // A captioned input moves together with its label
        Node label = carried != null ? carried : captionOf(n);
        LookKey lk = label == null ? null : keyOf.apply(label);
        if (nk == null || intoKey == null) return null;
        // The neighbour and the label must have keys; otherwise no chain can name them.
        if (afterKey == null && after != null || label != null && lk == null) return null;
        Node delimiter = carriedSeparator(n);
        LookKey delimiterKey = delimiter == null ? null : keyOf.apply(delimiter);
        // An unkeyed separator, or one that is itself the neighbour being placed after, does not
        // move along.
        if (delimiterKey == null || delimiter == after) delimiter = null;
        Set<Node> carrier = new LinkedHashSet<>(List.of(n));
        if (label != null) carrier.add(label);
        if (delimiter != null) carrier.add(delimiter);
        ModuleLookDoc doc = reanchored(look, carrier, keyOf);
        int step = nextStep(doc);
        // Only a move into a box, not into a new box, decides whether the separator goes above; a
        // new box has no occupants.
        boolean above = delimiter != null && into != null
                && separatorFirst(n, place, delimiter, carrier);
        // The chain is separator (when above), then label, then node, then separator (when below).
        // Each is written after the one before, with consecutive steps.
        LookKey host = afterKey;
        if (above) {
            doc = placed(doc, delimiterKey, intoKey, host, step++);
            host = delimiterKey;
        }
        if (label != null) {
            doc = placed(doc, lk, intoKey, host, step++);
            host = lk;
        }
        doc = placed(doc, nk, intoKey, host, step++);
        if (delimiter != null && !above) doc = placed(doc, delimiterKey, intoKey, nk, step);
        return doc;
    }

    /** One node's place written down: where into, after what, and its step. */
    private static ModuleLookDoc placed(ModuleLookDoc look, LookKey key, LookKey into,
            LookKey after, int step) {
        return look.withNode(key, e -> {
            e.set("into", into.toJson());
            e.put("step", step);
            if (after == null) e.remove("after");
            else e.set("after", after.toJson());
            return e;
        });
    }

    /** The next free step in a document. */
    static int nextStep(ModuleLookDoc look) {
        int max = -1;
        for (var nl : look.nodes()) if (nl.step() != null) max = Math.max(max, nl.step());
        return max + 1;
    }

    /** Everything placed after one of the leaving nodes in their home box is
     *  placed after the last shown, keyed node before them instead, and
     *  restepped. */
    private static ModuleLookDoc reanchored(ModuleLookDoc look, Set<Node> moved,
            Function<Object, LookKey> keyOf) {
        // The first moved node gives the home box; callers pass the node first and its caption and
        // separator after it, all from the same parent.
        Node home = moved.iterator().next();   // all moved nodes share the home
        // Grid children are placed by cell or row, not by a chain, so nothing is reanchored there.
        if (!(home.getParent() instanceof Pane p) || p instanceof GridPane) return look;
        Node heir = null;
        // The heir is the last shown, keyed child before the first moving one; with none,
        // reanchored nodes lose their "after" and go to the start.
        for (var c : p.getChildren()) {
            if (moved.contains(c)) break;
            if (shown(c) && keyOf.apply(c) != null) heir = c;
        }
        LookKey heirKey = heir == null ? null : keyOf.apply(heir);
        Set<LookKey> movedKeys = new HashSet<>();
        for (var m : moved) for (var k : keysOf(m, keyOf)) movedKeys.add(k.all());
        Set<LookKey> homeKeys = new HashSet<>();
        for (var k : keysOf(p, keyOf)) homeKeys.add(k.all());
        ModuleLookDoc doc = look;
        Set<LookKey> reanchored = new HashSet<>();
        for (var nl : look.nodes()) {
            // Only entries hanging on a leaving node are touched.
            if (nl.after() == null || !movedKeys.contains(nl.after().all())) continue;
            // Chained inside the moving set itself: it moves along.
            if (movedKeys.contains(nl.key().all())) continue;
            // Placed into some other box than the home: left alone.
            if (nl.into() != null && !homeKeys.contains(nl.into().all())) continue;
            reanchored.add(nl.key());
            doc = doc.withNode(nl.key(), e -> {
                if (heirKey == null) e.remove("after");
                else e.set("after", heirKey.toJson());
                return e;
            });
        }
        return restepped(doc, reanchored, movedKeys);
    }

    /** Gives the reanchored nodes, and everything chained after them, new
     *  steps after all others - in their old step order, each after what it
     *  hangs on. */
    private static ModuleLookDoc restepped(ModuleLookDoc look, Set<LookKey> reanchored, Set<LookKey> goners) {
        if (reanchored.isEmpty()) return look;
        var nodes = look.nodes();
        List<ModuleLookDoc.NodeLook> pending = new ArrayList<>();
        Set<LookKey> tail = new HashSet<>();
        Set<LookKey> taken = new HashSet<>();
        // The reanchored nodes head the pending list; "taken" keeps a key from being queued twice.
        for (var nl : nodes) if (reanchored.contains(nl.key()) && taken.add(nl.key())) {
            pending.add(nl);
            tail.add(nl.key().all());
        }
        // Grows the tail until it is closed: everything chained after a reanchored node, except
        // nodes that are themselves leaving, is restepped with it.
        for (boolean grew = true; grew;) {
            grew = false;
            for (var nl : nodes) {
                if (nl.after() == null || !tail.contains(nl.after().all())
                        || goners.contains(nl.key().all())) continue;
                if (taken.add(nl.key())) {
                    pending.add(nl);
                    tail.add(nl.key().all());
                    grew = true;
                }
            }
        }
        // Sorted by old step, with nodes without a step first, then by document order, so ties
        // keep a stable order.
        pending.sort(Comparator.comparingInt((ModuleLookDoc.NodeLook nl) -> nl.step() == null
                ? Integer.MIN_VALUE : nl.step()).thenComparingInt(nodes::indexOf));
        List<ModuleLookDoc.NodeLook> ordered = new ArrayList<>();
        Set<LookKey> placedAll = new HashSet<>();
        while (!pending.isEmpty()) {
            var pick = pending.get(0);
            // Picks the first pending node whose link is outside the tail or already ordered, so
            // each node gets a step after what it hangs on. If none qualifies, as in a cycle, the
            // head is taken, so the loop always ends.
            for (var nl : pending) {    // whose link is outside the tail or already placed: first
                if (nl.after() == null || !tail.contains(nl.after().all())
                        || placedAll.contains(nl.after().all())) { pick = nl; break; }
            }
            pending.remove(pick);
            ordered.add(pick);
            placedAll.add(pick.key().all());
        }
        // New steps start after every step in the document, so the restepped nodes come after all
        // others.
        int step = nextStep(look);
        ModuleLookDoc doc = look;
        for (var nl : ordered) {
            int at = step++;
            doc = doc.withNode(nl.key(), e -> { e.put("step", at); return e; });
        }
        return doc;
    }

    /** The separator moving along with a node: the shown separator right
     *  after (or before) the node and its caption, when the other side is a
     *  separator or nothing. */
    static Node carriedSeparator(Node n) {
        if (n instanceof Separator || !(n.getParent() instanceof Pane row) || row instanceof GridPane) return null;
        Node caption = captionOf(n);
        List<Node> shown = new ArrayList<>();
        for (var c : row.getChildren()) {
            if (c != n && c != caption && !shown(c)) continue;
            shown.add(c);
        }
        // With a caption, the left neighbour is taken from before the caption and the right one
        // from after the input.
        int first = shown.indexOf(caption != null ? caption : n);
        int last = shown.indexOf(n);
        Node before = first > 0 ? shown.get(first - 1) : null;
        Node after = last + 1 < shown.size() ? shown.get(last + 1) : null;
        // A separator moves along only when it would otherwise be left doubled or dangling: the
        // node's other side is another separator or the end of the row.
        if (after instanceof Separator && (before == null || before instanceof Separator)) return after;
        if (before instanceof Separator && (after == null || after instanceof Separator)) return before;
        return null;
    }

    /** Whether the carried separator goes before the node at the new place. */
    private static boolean separatorFirst(Node n, Place place, Node sep, Set<Node> carrier) {
        // At the start of a box, with no neighbour, the separator goes below.
        if (place.after() == null) return false;
        // The first shown, non-moving child after the place's neighbour
        Node occupant = null;
        boolean past = false;
        for (var c : place.into().getChildren()) {
            if (c == place.after()) { past = true; continue; }
            if (past && !carrier.contains(c) && shown(c)) { occupant = c; break; }
        }
        // With nothing after the place, the separator goes above, between the neighbour and the
        // node.
        if (occupant == null) return true;
        var kids = ((Pane) n.getParent()).getChildren();
        // With a separator before the node at home, it stays in front, unless the neighbour
        // already is a separator. A separator after the node stays after, unless the next occupant
        // is a separator.
        boolean behind = kids.indexOf(sep) < kids.indexOf(n);
        if (behind && place.after() instanceof Separator) return false;
        if (!behind && occupant instanceof Separator) return true;
        return behind;
    }

    // ------------------------------------------------------------------
    // a thing going back to its own place
    // ------------------------------------------------------------------

    /** The look with the node's move undone. */
    static ModuleLookDoc unmoved(ModuleLookDoc look, Node n) {
        return unmoved(look, n, LookKeys::keyFor);
    }

    static ModuleLookDoc unmoved(ModuleLookDoc look, Node n, Function<Object, LookKey> keyOf) {
        return tidy(unmovedOnly(look, n, keyOf));
    }

    private static ModuleLookDoc unmovedOnly(ModuleLookDoc look, Node n, Function<Object, LookKey> keyOf) {
        var own = lookOf(look, n, keyOf);
        // A node placed in a cell is only unplaced; no chain ran through it.
        if (own != null && own.layout() != null && own.layout().cell() != null) {
            return unplaced(look, n, keyOf);
        }
        if (n.getParent() instanceof GridPane grid) {
            // The whole code row goes back; what hung after it hangs after
            // the row above instead
            int code = GridOrder.codeRow(n);
            List<Integer> shown = GridOrder.shown(grid);
            int at = shown.indexOf(code);
            Node above = at > 0 ? representatives(grid).get(shown.get(at - 1)) : null;
            LookKey aboveKey = above == null ? null : keyOf.apply(above);
            Set<LookKey> rowKeys = new HashSet<>();
            List<Node> row = new ArrayList<>();
            for (var c : grid.getChildren()) {
                if (GridOrder.codeRow(c) == code) {
                    row.add(c);
                    rowKeys.addAll(allKeys(c, keyOf));
                }
            }
            Set<LookKey> gridKeys = allKeys(grid, keyOf);
            ModuleLookDoc doc = look;
            for (var nl : look.nodes()) {
                // Only entries placed into the grid, or with no "into", are re-pointed; chains
                // into other boxes are left alone.
                if (nl.after() != null && rowKeys.contains(nl.after().all()) && !rowKeys.contains(nl.key().all())
                        && (nl.into() == null || gridKeys.contains(nl.into().all()))) {
                    doc = doc.withNode(nl.key(), e -> {
                        if (aboveKey == null) e.remove("after");
                        else e.set("after", aboveKey.toJson());
                        return e;
                    });
                }
            }
            for (var c : row) doc = unplaced(doc, c, keyOf);
            return doc;
        }
        Node carrier = carrier(look, n, keyOf);
        // Undoing a label that was carried as a caption undoes its input instead, so the pair goes
        // back together.
        if (carrier != null) return unmoved(look, carrier, keyOf);
        Node caption = captionOf(n);
        Set<Node> going = new LinkedHashSet<>();
        going.add(n);
        if (caption != null) going.add(caption);
        Node separator = separatorCarried(look, n, keyOf);
        if (separator != null) going.add(separator);
        ModuleLookDoc doc = reanchored(look, going, keyOf);
        for (var one : going) doc = unplaced(doc, one, keyOf);
        return doc;
    }

    /** For a label that is the caption of the next input, the input - when
     *  that input is placed after the label. */
    private static Node carrier(ModuleLookDoc look, Node n, Function<Object, LookKey> keyOf) {
        if (!(n instanceof Label) || !(n.getParent() instanceof Pane row)) return null;
        List<Node> kids = row.getChildren();
        int at = kids.indexOf(n);
        if (at < 0 || at + 1 >= kids.size() || captionOf(kids.get(at + 1)) != n) return null;
        Node input = kids.get(at + 1);
        var nl = lookOf(look, input, keyOf);
        return nl != null && nl.after() != null && allKeys(n, keyOf).contains(nl.after().all()) ? input : null;
    }

    /** The separator that was moved along with the node: the shown one right
     *  before it that the node (or its caption) is placed after, or the
     *  shown one right after it that is placed after the node. */
    private static Node separatorCarried(ModuleLookDoc look, Node n, Function<Object, LookKey> keyOf) {
        if (!(n.getParent() instanceof Pane row)) return null;
        Node caption = captionOf(n);
        List<Node> kids = row.getChildren();
        int first = kids.indexOf(caption != null ? caption : n);
        int last = kids.indexOf(n);
        Set<LookKey> nodeKeys = allKeys(n, keyOf);
        var own = lookOf(look, caption != null ? caption : n, keyOf);
        for (int i = first - 1; i >= 0; i--) {
            Node c = kids.get(i);
            if (!shown(c)) continue;
            // The separator before the node counts only when the node's own entry, or its
            // caption's, hangs after it.
            if (c instanceof Separator line && lookOf(look, line, keyOf) != null && own != null
                    && own.after() != null && allKeys(line, keyOf).contains(own.after().all())) {
                return line;
            }
            break;
        }
        for (int i = last + 1; i < kids.size(); i++) {
            Node c = kids.get(i);
            if (!shown(c)) continue;
            var nl = c instanceof Separator ? lookOf(look, c, keyOf) : null;
            // The separator after the node counts only when its entry hangs after the node.
            if (nl != null && nl.after() != null && nodeKeys.contains(nl.after().all())) return c;
            break;
        }
        return null;
    }

    /** The node's entry in the look that places it somewhere, or null. */
    private static ModuleLookDoc.NodeLook lookOf(ModuleLookDoc look, Node n, Function<Object, LookKey> keyOf) {
        for (var k : keysOf(n, keyOf)) {
            var nl = look.node(k).orElse(null);
            // Entries with only a step, or only a cell, do not count as placing the node.
            if (nl != null && (nl.into() != null || nl.after() != null)) return nl;
        }
        return null;
    }

    private static Set<LookKey> allKeys(Node n, Function<Object, LookKey> keyOf) {
        Set<LookKey> keys = new HashSet<>();
        for (var k : keysOf(n, keyOf)) keys.add(k.all());
        return keys;
    }

    /** The node's own key first, then all its other keys. */
    private static Set<LookKey> keysOf(Node n, Function<Object, LookKey> keyOf) {
        // The node's own key comes first, so lookups find its own entry before entries under other
        // keys.
        Set<LookKey> keys = new LinkedHashSet<>();
        LookKey own = keyOf.apply(n);
        if (own != null) keys.add(own);
        keys.addAll(LookKeys.keys(n));
        return keys;
    }

    /** Whether the look places the node (or, in a grid, its code row) anywhere. */
    static boolean isMoved(ModuleLookDoc look, Node n) {
        return isMoved(look, n, LookKeys::keyFor);
    }

    static boolean isMoved(ModuleLookDoc look, Node n, Function<Object, LookKey> keyOf) {
        if (n.getParent() instanceof GridPane grid) return rowMoved(look, grid, GridOrder.codeRow(n), keyOf);
        return lookOf(look, n, keyOf) != null;
    }

    private static boolean rowMoved(ModuleLookDoc look, GridPane grid, int code, Function<Object, LookKey> keyOf) {
        for (var c : grid.getChildren()) {
            if (GridOrder.codeRow(c) == code && lookOf(look, c, keyOf) != null) return true;
        }
        return false;
    }

    /** The label captioning an input in a row: the keyed label right before
     *  it, when its text names the input or the row holds two or more
     *  inputs. Never inside a group. */
    static Node captionOf(Node n) {
        if (!(n.getParent() instanceof Pane row) || !(row instanceof HBox || row instanceof FlowPane)) return null;
        LookKey key = LookKeys.key(n);
        if (key == null || !ModuleCanvas.isInput(key.k())) return null;
        LookKey rowKey = LookKeys.key(row);
        if (rowKey != null && "Group".equals(rowKey.k())) return null;
        List<Node> kids = row.getChildren();
        int at = kids.indexOf(n);
        if (at > 0 && kids.get(at - 1) instanceof Label label
                && LookKeys.captionText(label, false) != null && LookKeys.key(label) != null) {
            // A keyed, non-positional input whose text matches the label's normalised text is
            // captioned by it. Otherwise the label counts only in a row of two or more inputs.
            if (!key.byPlace() && key.t().equals(LookKeys.normalise(LookKeys.captionText(label, false)))) {
                return label;
            }
            int inputs = 0;
            for (var c : kids) {
                LookKey ck = LookKeys.key(c);
                if (ck != null && ModuleCanvas.isInput(ck.k())) inputs++;
            }
            return inputs >= 2 ? label : null;
        }
        return null;
    }

    /** Why the node cannot go to the place. */
    static String refused(Node n, Place place) {
        String refused = refusal(n);
        if (refused != null) return refused;
        // Grid places are checked first: a reorder that splits spanned rows gives SPANS, and any
        // other grid refusal gives GRID_REFUSED.
        if (place != null && place.grid()) {
            List<Integer> order = gridOrder(n, (GridPane) place.into(), place.gridIndex());
            return order != null && !GridOrder.keepsSpans((GridPane) place.into(), order)
                    ? SPANS : GRID_REFUSED;
        }
        if (place == null) return NO_PLACE;
        if (place.into() == n || holds(n, place.into())) return INTO_ITSELF;
        if (LookMoved.pinned(place.into())) return PINNED;
        // A captioned field aimed at a cell or beside place gets CELL_CAPTION; every other failure
        // is put down to missing names.
        if (!place.cell() && !place.beside() || captionOf(n) == null) return UNNAMED;
        return CELL_CAPTION;
    }

    private static ModuleLookDoc gridMoved(ModuleLookDoc look, Node n, GridPane grid, int index,
            Function<Object, LookKey> keyOf) {
        List<Integer> order = gridOrder(n, grid, index);
        if (order == null) return null;
        // An unchanged order returns the same document, so moved() skips tidy and callers can tell
        // "nothing to do" by identity.
        if (order.equals(GridOrder.shown(grid))) return look;
        if (!GridOrder.keepsSpans(grid, order)) return null;
        return gridChain(look, grid, order, keyOf, GridOrder.codeRow(n));
    }

    /** The grid's code rows in their order after moving the node's row to the
     *  line at {@code index}, or null when that cannot be said. */
    private static List<Integer> gridOrder(Node n, GridPane grid, int index) {
        // Only a node whose own parent is the grid can reorder its rows.
        if (n.getParent() != grid) return null;
        List<Integer> visible = new ArrayList<>(rowBounds(grid).keySet());
        // Index runs from 0 to visible.size(); the last value is the line below the last shown
        // row.
        if (visible.isEmpty() || index < 0 || index > visible.size()) return null;
        List<Integer> order = new ArrayList<>(GridOrder.shown(grid));
        Integer code = GridOrder.codeRow(n);
        boolean under = index == visible.size();
        // The anchor is the code row shown at the target line, or the last shown row when dropping
        // below all rows.
        Integer anchor = codeAt(grid, visible.get(under ? visible.size() - 1 : index));
        if (anchor == null || !order.contains(code)) return null;
        // Dropping a row onto its own line leaves the order unchanged, which callers treat as
        // "already here".
        if (anchor.equals(code)) return order;
        order.remove(code);
        // The node's code row goes before the anchor, or after it for the line below the last row.
        order.add(order.indexOf(anchor) + (under ? 1 : 0), code);
        return order;
    }

    /** The code row of the first one-row child at a grid row. */
    private static Integer codeAt(GridPane grid, int row) {
        for (var c : grid.getChildren()) {
            if (GridOrder.row(c) == row && GridOrder.span(c) <= 1) return GridOrder.codeRow(c);
        }
        return null;
    }

    /** Writes a grid's row order: all its children's places are cleared, and
     *  every row outside the longest run already in code order is placed
     *  after the row before it. */
    static ModuleLookDoc gridChain(ModuleLookDoc look, GridPane grid, List<Integer> target,
            Function<Object, LookKey> keyOf, Integer moving) {
        LookKey into = keyOf.apply(grid);
        if (into == null || !GridOrder.keepsSpans(grid, target)) return null;
        Map<Integer, Node> anchors = representatives(grid);

        ModuleLookDoc doc = look;
        // Every child's old place is cleared first, so the new chain is written from scratch and
        // no stale "after" from an earlier order survives.
        for (var c : grid.getChildren()) doc = unplaced(doc, c, keyOf);

        // Rows already following each other in code order stay unwritten
        java.util.Set<Integer> stay = longestRun(target, GridOrder.codeRows(grid), moving);
        int step = nextStep(doc);
        // Only rows outside the kept run are written, each placed after the row just before it in
        // the target order; the first row has no "after".
        for (int i = 0; i < target.size(); i++) {
            if (stay.contains(target.get(i))) continue;
            Node a = anchors.get(target.get(i));
            Node after = i == 0 ? null : anchors.get(target.get(i - 1));
            // A row with no representative, or a predecessor with none, makes the whole order
            // unwritable, so null is returned rather than a partial chain.
            if (a == null || i > 0 && after == null) return null;
            LookKey ak = keyOf.apply(a);
            LookKey afterKey = after == null ? null : keyOf.apply(after);
            if (ak == null || after != null && afterKey == null) return null;
            doc = placed(doc, ak, into, afterKey, step++);
        }
        return doc;
    }

    /** The heaviest subsequence of {@code order} that keeps code order - the
     *  moved row weighs a little less, so it is the one left out on a tie. */
    private static Set<Integer> longestRun(List<Integer> order, List<Integer> code, Integer moved) {
        // Weighted longest increasing subsequence over code order; each row weighs 1000 and the
        // moving row 999, so a run of equal length without the moving row wins and the moving row
        // is the one written down. With three rows in order 2,0,1 and row 2 moving, {0,1} weighs
        // 2000 and {2} only 999, so only row 2 gets an entry.
        int n = order.size();
        long[] best = new long[n];
        int[] from = new int[n];
        int end = -1;
        for (int i = 0; i < n; i++) {
            long weight = order.get(i).equals(moved) ? 999L : 1000L;
            best[i] = weight;
            from[i] = -1;
            for (int j = 0; j < i; j++) {
                if (code.indexOf(order.get(j)) < code.indexOf(order.get(i)) && best[j] + weight > best[i]) {
                    best[i] = best[j] + weight;
                    from[i] = j;
                }
            }
            if (end < 0 || best[i] > best[end]) end = i;
        }
        Set<Integer> run = new HashSet<>();
        // Walks the back links from the heaviest end; from[i] is -1 at a run's start, which ends
        // the loop.
        for (int i = end; i >= 0; i = from[i]) run.add(order.get(i));
        return run;
    }

    /** One keyed, one-row child per code row - preferring one whose kind is
     *  not in {@link LookKey#NEW_KINDS}. */
    private static Map<Integer, Node> representatives(GridPane grid) {
        // Two maps: "used" prefers children whose kind is not in NEW_KINDS, and "any" fills in the
        // code rows that have only such children.
        Map<Integer, Node> used = new TreeMap<>();
        Map<Integer, Node> any = new TreeMap<>();
        for (var c : grid.getChildren()) {
            LookKey ck = LookKeys.keyFor(c);
            if (ck == null || GridOrder.span(c) > 1) continue;
            any.putIfAbsent(GridOrder.codeRow(c), c);
            if (!LookKey.NEW_KINDS.contains(ck.k())) used.putIfAbsent(GridOrder.codeRow(c), c);
        }
        any.forEach(used::putIfAbsent);
        return used;
    }

    static Bounds scene(Node n) {
        return n.localToScene(n.getLayoutBounds());
    }

    /** The part of the scene in which the node can be seen through its
     *  ancestors' clips, or null when it cannot be seen. */
    static Bounds sight(Node n) {
        Bounds seen = EVERYWHERE;
        for (Node at = n; at != null; at = at.getParent()) {
            if (!at.isVisible()) return null;
            Node clip = at.getClip();
            if (clip != null) {
                // Each ancestor's clip narrows what can be seen; an invisible ancestor or an empty
                // cut gives null.
                seen = cut(seen, at.localToScene(clip.getBoundsInParent()));
                if (seen == null) return null;
            }
        }
        return seen;
    }

    /** The intersection of two bounds, or null. */
    private static Bounds cut(Bounds one, Bounds two) {
        if (one == null || two == null) return null;
        double minX = Math.max(one.getMinX(), two.getMinX());
        double minY = Math.max(one.getMinY(), two.getMinY());
        double maxX = Math.min(one.getMaxX(), two.getMaxX());
        double maxY = Math.min(one.getMaxY(), two.getMaxY());
        // Touching edges still give a zero-size result rather than null.
        return !(maxX < minX) && !(maxY < minY) ? new BoundingBox(minX, minY, maxX - minX, maxY - minY) : null;
    }

    /** Whether {@code inner} is {@code n} or lies inside it. */
    private static boolean holds(Node n, Node inner) {
        for (Node at = inner; at != null; at = at.getParent()) {
            if (at == n) return true;
        }
        return false;
    }

    private static Bounds union(Bounds one, Bounds two) {
        double minX = Math.min(one.getMinX(), two.getMinX());
        double minY = Math.min(one.getMinY(), two.getMinY());
        return new BoundingBox(minX, minY, Math.max(one.getMaxX(), two.getMaxX()) - minX,
                Math.max(one.getMaxY(), two.getMaxY()) - minY);
    }

    // ------------------------------------------------------------------
    // writing the marks down
    // ------------------------------------------------------------------

    /** Removes every place the look gives the node under any of its keys. */
    private static ModuleLookDoc unplaced(ModuleLookDoc look, Node n, Function<Object, LookKey> keyOf) {
        ModuleLookDoc doc = look;
        for (var k : keysOf(n, keyOf)) {
            var nl = doc.node(k).orElse(null);
            // Entries that place nothing are left as they are, so the document does not change
            // without need.
            if (nl != null && (nl.into() != null || nl.after() != null || nl.step() != null)) {
                doc = doc.withNode(k, e -> {
                    e.remove("into");
                    e.remove("after");
                    e.remove("step");
                    e.remove("cell");
                    return e;
                });
            }
        }
        return doc;
    }

}
