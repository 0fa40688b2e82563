/*
 * Applies the layout part of a look to a node and puts everything back when the look lets go.
 * apply turns the layout into a map of wanted values keyed by setting name. It matches that map
 * against the Slots in a Hold: unwanted slots are released first, then slots are created or
 * updated. It then runs the Captions, Order and Lines helpers, which the same Hold keeps. Each
 * Slot remembers the code's value, adopts later changes made by code, and moves its value into the
 * inline style piece once a stylesheet rule changes the property. apply returns null when nothing
 * is held, so callers must keep the returned Hold and pass it back on the next apply.
 */
package bg.market.desktop.ui.looks;

import bg.market.desktop.ui.ModulePage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.css.StyleOrigin;
import javafx.css.StyleableProperty;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

/**
 * The {@code layout.*} part of a look: padding, margins, gaps, alignment,
 * growth, grid cells and lines, caption widths and item order.
 */
final class LookLayout {

    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private LookLayout() {
    }

    /** Problem code for layout settings the target cannot take; also the style piece name. */
    static final String NOT_CONTAINER = "layout";

    /**
     * Problem code reported when the layout asks for growth on a node the look also sizes; the
     * growth is then treated as absent.
     */
    static final String GROW_SIZED = "growSized";

    /** Problem code for a requested grid cell that another node already holds. */
    static final String CELL_TAKEN = "cellTaken";

    /** What a look holds on one node, so it can be handed back on release. */
    static final class Hold {

        final Node node;
        /**
         * Held settings keyed by want name such as "padding" or "gridpane-row"; insertion order
         * sets the order of pieces in the style string built by style().
         */
        final Map<String, Slot> slots = new LinkedHashMap<>();
        Captions captions;
        Lines lines;
        Order<?> order;
        /**
         * True while the look has registered a grow priority through GrowHold; release clears that
         * registration.
         */
        boolean growing;
        /** The grid cell the look asked for, used by {@link #recell}. */
        ModuleLookDoc.Cell cell;
        /** Table column widths taken before the look applied (see {@link TableShares}). */
        final TableShares tables;

        /**
         * The table snapshot is taken once, when the Hold is created, in the parent's subtree when
         * there is a parent so tables beside the node are covered too; a Hold reused by apply
         * keeps this first snapshot.
         */
        Hold(Node node) {
            this.node = node;
            this.tables = TableShares.take(
                    node.getParent() != null ? node.getParent() : node);
        }

        /**
         * Table shares are not counted, so a Hold that holds only table widths is dropped by
         * apply, which then returns null.
         */
        boolean idle() {
            return slots.isEmpty() && captions == null && lines == null
                    && order == null && !growing;
        }

        /**
         * The code value a held setting had before the look, or null when the setting is not held
         * or its code value was null.
         */
        Object code(String name) {
            Slot s = slots.get(name);
            return s == null ? null : s.code;
        }

        /**
         * Slots are released from a copy, because a style-carried slot rebuilds the style piece
         * from this map while releasing. The whole piece is removed afterwards. Table widths are
         * given back last, after every change that could have widened the table has been undone.
         */
        void release() {
            for (Slot s : List.copyOf(slots.values())) {
                s.release();
            }
            slots.clear();
            StylePieces.remove(node, NOT_CONTAINER);
            if (captions != null) {
                captions.release();
                captions = null;
            }
            if (lines != null) {
                lines.release();
                lines = null;
            }
            if (order != null) {
                order.release();
                order = null;
            }
            if (growing) {
                LookApplier.GrowHold.look(node, null);
                growing = false;
            }
            tables.giveBack();
        }
    }

    /**
     * Column widths of the tables in scope that use a constrained resize
     * policy, taken so they can be put back once the look is released and
     * the table has returned to its former width.
     */
    static final class TableShares {

        /**
         * Visible leaf column widths per table, in getVisibleLeafColumns order at the time of
         * take.
         */
        private final Map<TableView<?>, double[]> widths = new LinkedHashMap<>();
        /**
         * Each table's own width at take time; giveBack restores columns only once the table is
         * back at this width.
         */
        private final Map<TableView<?>, Double> tableWidths = new LinkedHashMap<>();

        /**
         * Records only tables that are already laid out (width above zero) and do not use the
         * unconstrained policy. For example, a 600px table with columns 200, 150 and 250 is stored
         * as [200, 150, 250] with width 600.
         */
        static TableShares take(Node scope) {
            TableShares s = new TableShares();
            for (Node n : scope.lookupAll(".table-view")) {
                if (n instanceof TableView<?> table && table.getWidth() > 0
                        && table.getColumnResizePolicy() != TableView.UNCONSTRAINED_RESIZE_POLICY) {
                    List<? extends TableColumn<?, ?>> cols = table.getVisibleLeafColumns();
                    double[] w = new double[cols.size()];
                    for (int i = 0; i < w.length; i++) {
                        w[i] = cols.get(i).getWidth();
                    }
                    s.widths.put(table, w);
                    s.tableWidths.put(table, table.getWidth());
                }
            }
            return s;
        }

        /**
         * A table within 0.01 of its former width gets its columns back at once; otherwise a
         * listener waits for the width to come back.
         */
        void giveBack() {
            for (Map.Entry<TableView<?>, double[]> one : widths.entrySet()) {
                TableView<?> table = one.getKey();
                double was = tableWidths.get(table);
                if (Math.abs(table.getWidth() - was) < 0.01) {
                    put(table, one.getValue());
                    continue;
                }
                // A one-element array lets the listener count, across calls, the width changes
                // that missed the former width; it detaches after the third miss without restoring
                // anything.
                int[] heard = {0};
                ChangeListener<Number> back = new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> obs,
                            Number old, Number now) {
                        if (Math.abs(now.doubleValue() - was) < 0.01) {
                            table.widthProperty().removeListener(this);
                            // Put the widths after the resize policy has
                            // handled the width change.
                            Platform.runLater(() -> put(table, one.getValue()));
                        } else if (++heard[0] >= 3) {
                            // The table settled at another width: give up.
                            table.widthProperty().removeListener(this);
                        }
                    }
                };
                table.widthProperty().addListener(back);
            }
        }

        /**
         * Skips a table whose visible column count changed since take, and a table whose columns
         * are all within 1e-6 of the stored widths.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static void put(TableView<?> table, double[] widths) {
            List<? extends TableColumn<?, ?>> cols = table.getVisibleLeafColumns();
            if (cols.size() != widths.length) {
                return;
            }
            boolean same = true;
            for (int i = 0; i < widths.length; i++) {
                same &= Math.abs(cols.get(i).getWidth() - widths[i]) < 1e-6;
            }
            if (same) {
                return;
            }
            // Set the widths directly through the internal helper when it is
            // reachable; otherwise fall back to resizing column by column.
            Method setWidth = widthSetter();
            if (setWidth != null) {
                try {
                    for (int i = 0; i < widths.length; i++) {
                        setWidth.invoke(null, cols.get(i), widths[i]);
                    }
                    table.requestLayout();
                    return;
                } catch (ReflectiveOperationException | RuntimeException take) {
                    // fall back to resizeColumn below
                }
            }
            // Raw type so resizeColumn accepts the wildcard column type.
            TableView raw = table;
            // Moves each column by the difference to its stored width, e.g. stored 200 and now 180
            // calls resizeColumn with +20; the loop stops before the last visible column.
            for (int i = 0; i < cols.size() - 1; i++) {
                double delta = widths[i] - cols.get(i).getWidth();
                if (Math.abs(delta) > 1e-6) {
                    raw.resizeColumn(cols.get(i), delta);
                }
            }
        }

        /**
         * Cached lookup result. looked stays true even after a failed lookup, so a missing helper
         * is not searched for again.
         */
        private static Method setter;
        private static boolean looked;

        /**
         * Finds the JavaFX internal helper's static setWidth(TableColumnBase, double) by name. Any
         * failure, including an absent or inaccessible class, yields null.
         */
        private static Method widthSetter() {
            if (!looked) {
                looked = true;
                try {
                    setter = Class.forName("com.sun.javafx.scene.control.TableColumnBaseHelper")
                            .getMethod("setWidth", TableColumnBase.class, double.class);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError no) {
                    setter = null;
                }
            }
            return setter;
        }
    }

    /**
     * @param growSized true when the look sizes the node; growth is then
     *        refused and reported
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Hold apply(Object target, Hold hold, ModuleLookDoc.Layout layout,
            boolean growSized, LookKey key, List<LookApplier.Problem> problems) {
        // A target that is not a node never gets a Hold. A layout with settings other than order
        // on such a target is reported as NOT_CONTAINER.
        if (!(target instanceof Node node)) {
            // Only order applies to items that are not nodes.
            if (layout != null && !layout.empty() && layout.order() == null) {
                problems.add(new LookApplier.Problem(key, NOT_CONTAINER));
            }
            return null;
        }
        // An empty layout releases any previous Hold, restoring the code values, and returns null
        // so the caller drops it.
        if (layout == null || layout.empty()) {
            if (hold != null) {
                hold.release();
            }
            return null;
        }
        // A passed-in Hold is reused so its slots keep the code values they first recorded across
        // re-applies.
        Hold held = hold != null ? hold : new Hold(node);

        // Wanted values keyed by slot name. Each key must be one that slot() can resolve, or it is
        // skipped there.
        Map<String, Object> wants = new LinkedHashMap<>();

        // Only these six pane kinds take align, gap, fill, captions, cols and rows. Other nodes
        // get one NOT_CONTAINER report and those settings are skipped, while pad, margin, grow and
        // cell still apply.
        boolean container = node instanceof HBox || node instanceof VBox
                || node instanceof FlowPane || node instanceof TilePane
                || node instanceof GridPane || node instanceof StackPane;
        if (!container && (layout.align() != null || layout.gap() != null
                || layout.fill() != null || layout.captions() != null
                || layout.cols() != null || layout.rows() != null)) {
            problems.add(new LookApplier.Problem(key, NOT_CONTAINER));
        }
        if (container) {
            containerWants(node, layout, wants);
        }
        if (layout.pad() != null) {
            if (node instanceof Region) {
                wants.put("padding", insets(layout.pad()));
            } else {
                problems.add(new LookApplier.Problem(key, NOT_CONTAINER));
            }
        }
        if (layout.margin() != null) {
            Insets m = insets(layout.margin());
            // Set for every pane kind; only the parent's own kind takes effect.
            for (String cls : MARGINS) {
                wants.put(cls, m);
            }
        }
        // A refused grow is treated as absent, so earlier grow slots are released below and
        // GrowHold is cleared.
        boolean grow = layout.grow() != null;
        if (grow && growSized) {
            problems.add(new LookApplier.Problem(key, GROW_SIZED));
            grow = false;
        }
        // grow true sets ALWAYS and, when maxWidth is unbound, a maxWidth of Double.MAX_VALUE so a
        // Region can actually widen; grow false sets NEVER and leaves maxWidth unheld.
        if (grow) {
            Priority g = layout.grow() ? Priority.ALWAYS : Priority.NEVER;
            wants.put("gridpane-hgrow", g);
            if (layout.grow() && node instanceof Region r
                    && !r.maxWidthProperty().isBound()) {
                wants.put("maxWidth", Double.MAX_VALUE);
            }
        }
        // A requested cell already held by another node moves the node down
        // to the first free row and is reported.
        held.cell = layout.cell();
        if (layout.cell() != null) {
            int row = cellRow(node, layout.cell());
            if (row != layout.cell().r()) {
                problems.add(new LookApplier.Problem(key, CELL_TAKEN));
            }
            wants.put("gridpane-row", row);
            wants.put("gridpane-column", layout.cell().c());
        }

        // Release first, so a replaced layout removes what it no longer asks for.
        for (String name : List.copyOf(held.slots.keySet())) {
            if (!wants.containsKey(name)) {
                held.slots.remove(name).release();
            }
        }
        // A slot is created on first want. When slot() returns null, because the property is bound
        // or the name is unknown, that setting is left out; a bound property is reported as
        // "bound".
        for (Map.Entry<String, Object> want : wants.entrySet()) {
            Slot slot = held.slots.get(want.getKey());
            if (slot == null) {
                slot = slot(node, want.getKey(), held, key, problems);
                if (slot == null) {
                    continue;
                }
                held.slots.put(want.getKey(), slot);
            }
            slot.want(want.getValue());
        }

        if (grow != held.growing) {
            held.growing = grow;
        }
        // GrowHold receives ALWAYS, NEVER or null on every apply, so a dropped growth is cleared
        // there as well.
        LookApplier.GrowHold.look(node, grow
                ? (layout.grow() ? Priority.ALWAYS : Priority.NEVER) : null);

        // Rebuilt after all slots are settled, so the piece reflects exactly the slots now carried
        // by style.
        style(held);

        // Column captions share the widest caption's width.
        if ("same".equals(layout.captions()) && node instanceof Pane pane) {
            if (held.captions == null) {
                held.captions = new Captions(pane);
            }
            // Runs on every apply, not only on creation, so caption changes since the last apply
            // are picked up.
            held.captions.measure();
        } else if (held.captions != null) {
            held.captions.release();
            held.captions = null;
        }

        // Order applies to tabs and table columns.
        ObservableList<?> ordered = node instanceof TabPane tp
                ? tp.getTabs() : node instanceof TableView<?> tv ? tv.getColumns() : null;
        // A TabPane or TableView whose layout no longer names an order releases its Order, which
        // sorts the items back to the code's order.
        if (layout.order() != null && ordered != null) {
            if (held.order == null) {
                held.order = new Order<>(ordered, node);
            }
            held.order.want(layout.order());
        } else if (held.order != null) {
            held.order.release();
            held.order = null;
        }

        // Column and row lines of a grid pane.
        if ((layout.cols() != null || layout.rows() != null)
                && node instanceof GridPane grid) {
            if (held.lines == null) {
                held.lines = new Lines(grid);
            }
            held.lines.apply(layout.cols(), layout.rows());
        } else if (held.lines != null) {
            held.lines.release();
            held.lines = null;
        }

        // Returns null when nothing is held, even if a Hold was passed in; in that case all of its
        // parts were already released above.
        return held.idle() ? null : held;
    }

    /**
     * The first row at or below the requested one whose cell in the
     * requested column no other child of the grid covers.
     */
    static int cellRow(Node node, ModuleLookDoc.Cell cell) {
        // Outside a GridPane the requested row is used unchanged.
        if (!(node.getParent() instanceof GridPane grid)) {
            return cell.r();
        }
        Set<Integer> taken = new HashSet<>();
        for (Node other : grid.getChildren()) {
            if (other == node) {
                continue;
            }
            // An unset index counts as 0, and an unset or non-positive span counts as 1, as
            // GridPane treats them.
            Integer ci = GridPane.getColumnIndex(other);
            int c = ci == null ? 0 : ci.intValue();
            Integer cs = GridPane.getColumnSpan(other);
            // A column span of Integer.MAX_VALUE (GridPane.REMAINING) covers every column from its
            // start onward.
            boolean across = cs != null && cs.intValue() == Integer.MAX_VALUE;
            int span = cs == null || cs.intValue() < 1 || across ? 1 : cs.intValue();
            // Skips other nodes whose columns miss the requested one; e.g. a node at column 1 with
            // span 2 covers columns 1 and 2 only.
            if (cell.c() < c || !across && cell.c() >= c + span) {
                continue;
            }
            Integer ri = GridPane.getRowIndex(other);
            int r = ri == null ? 0 : ri.intValue();
            Integer rs = GridPane.getRowSpan(other);
            // A row span of REMAINING marks only the node's own start row as taken.
            int rows = rs == null || rs.intValue() < 1 || rs.intValue() == Integer.MAX_VALUE ? 1 : rs.intValue();
            for (int i = r; i < r + rows; i++) {
                taken.add(i);
            }
        }
        // Walks down past taken rows: a request for row 1, with rows 1 and 2 taken in that column,
        // returns 3.
        int row = cell.r();
        while (taken.contains(row)) {
            row++;
        }
        return row;
    }

    /**
     * Re-seats a node holding a grid cell and reports, once, when the
     * requested cell is still taken.
     */
    static void recell(Hold hold, LookKey key, List<LookApplier.Problem> problems) {
        // Acts only when the Hold has a requested cell and a row slot. The slot write re-seats the
        // node through GridPane.setRowIndex.
        Slot slot = hold == null ? null : hold.slots.get("gridpane-row");
        if (hold == null || hold.cell == null || slot == null) {
            return;
        }
        int row = cellRow(hold.node, hold.cell);
        slot.want(row);
        // The contains check keeps repeated recell runs from adding an equal problem to the same
        // list twice.
        LookApplier.Problem taken = new LookApplier.Problem(key, CELL_TAKEN);
        if (row != hold.cell.r() && !problems.contains(taken)) {
            problems.add(taken);
        }
    }

    /**
     * Constraint keys, one for each pane kind's static setMargin; slot() maps each to a
     * ConstraintSlot.
     */
    private static final List<String> MARGINS = List.of(
            "hbox-margin", "vbox-margin", "flowpane-margin",
            "gridpane-margin", "stackpane-margin", "tilepane-margin");

    /**
     * Adds only what the container kind supports: spacing for HBox and VBox; hgap and vgap for
     * FlowPane, TilePane and GridPane; fillWidth for VBox and fillHeight for HBox. Fill on any
     * other kind is dropped without a problem.
     */
    private static void containerWants(Node node, ModuleLookDoc.Layout layout,
            Map<String, Object> wants) {
        if (layout.align() != null) {
            try {
                // Pos.valueOf needs the exact constant name, such as "CENTER_LEFT".
                wants.put("alignment", Pos.valueOf(layout.align()));
            } catch (IllegalArgumentException bad) {
                // an unknown alignment is left out
            }
        }
        if (layout.gap() != null) {
            if (node instanceof HBox || node instanceof VBox) {
                wants.put("spacing", layout.gap());
            } else if (node instanceof StackPane) {
                // No gap on a stackpane.
            } else {
                wants.put("hgap", layout.gap());
                wants.put("vgap", layout.gap());
            }
        }
        if (layout.fill() != null) {
            if (node instanceof VBox) {
                wants.put("fillWidth", layout.fill());
            } else if (node instanceof HBox) {
                wants.put("fillHeight", layout.fill());
            }
        }
    }

    /**
     * Takes four values in top, right, bottom and left order, which is the order the Insets
     * constructor uses.
     */
    private static Insets insets(List<Double> t) {
        return new Insets(t.get(0), t.get(1), t.get(2), t.get(3));
    }

    /**
     * One setting the look holds. {@code code} is the value the code set,
     * restored on release; a foreign change is adopted as the new code value
     * and the look's value is put back.
     */
    abstract static class Slot {

        /**
         * Starts as the value read at construction and is replaced whenever a change made by code
         * is heard.
         */
        Object code;
        /**
         * The look's value; it is null after release, which makes put a no-op.
         */
        Object want;
        /**
         * Set around the slot's own writes so that change listeners ignore them.
         */
        boolean applying;

        abstract Object read();

        abstract void write(Object value);

        abstract void unwatch();

        /** True when the look's value is carried by its style piece. */
        boolean css() {
            return false;
        }

        /** This setting's part of the look's inline style. */
        String cssPiece() {
            return "";
        }

        void want(Object value) {
            want = value;
            put();
        }

        /**
         * Writes only when the current value differs, so re-applying the same value fires no
         * listeners.
         */
        void put() {
            if (want != null && !Objects.equals(read(), want)) {
                applying = true;
                try {
                    write(want);
                } finally {
                    applying = false;
                }
            }
        }

        /**
         * A change to the look's own value is not adopted. For example, if code sets padding 4
         * while the look wants 8, code becomes 4 and put writes 8 back.
         */
        void heard(Object value) {
            if (applying || Objects.equals(value, want)) {
                return;
            }
            code = value;
            put();
        }

        /**
         * The listener is removed before restoring, so the write back is not heard. Slots carried
         * by style skip the write here; PropertySlot.release restores them after the style piece
         * is rebuilt.
         */
        void release() {
            unwatch();
            want = null;
            applying = true;
            try {
                if (!css() && !Objects.equals(read(), code)) {
                    write(code);
                }
            } finally {
                applying = false;
            }
        }
    }

    private static final class PropertySlot extends Slot {

        final Property<Object> property;
        /**
         * The CSS property name used in the style piece, or null when the setting has none.
         */
        final String cssName;
        final Hold hold;
        /**
         * True when the look's value is carried by the inline style piece instead of being set
         * directly. It starts true when a stylesheet or inline style already rules the property.
         */
        boolean byStyle;
        final ChangeListener<Object> watch;

        @SuppressWarnings("unchecked")
        PropertySlot(Property<?> property, String cssName,
                Hold hold) {
            this.property = (Property<Object>) property;
            this.cssName = cssName;
            this.hold = hold;
            this.code = property.getValue();
            // The code value is captured before the listener is added, so it is the value from
            // before the look.
            this.byStyle = cssName != null && styled(property);
            this.watch = (obs, was, now) -> {
                if (applying) {
                    return;
                }
                // A change with no style origin, or with USER origin, counts as a change made by
                // code. Any other origin means CSS set the value.
                StyleOrigin origin = this.property instanceof StyleableProperty<?> sp
                        ? sp.getStyleOrigin() : null;
                if (origin == null || origin == StyleOrigin.USER) {
                    heard(now);
                } else if (cssName != null && !byStyle && !Objects.equals(now, want)) {
                    // A stylesheet rule changed the value: carry the look's
                    // value in its style piece from now on.
                    byStyle = true;
                    style(hold);
                    put();
                }
            };
            this.property.addListener(watch);
        }

        /**
         * True only for a StyleableProperty whose current value comes from an author stylesheet or
         * an inline style.
         */
        private static boolean styled(Property<?> p) {
            return p instanceof StyleableProperty<?> sp
                    && (sp.getStyleOrigin() == StyleOrigin.AUTHOR
                            || sp.getStyleOrigin() == StyleOrigin.INLINE);
        }

        @Override
        Object read() {
            return property.getValue();
        }

        @Override
        void write(Object value) {
            // A bound property is left alone, since JavaFX rejects setValue on a bound property.
            if (!property.isBound()) {
                property.setValue(value);
            }
        }

        @Override
        void unwatch() {
            property.removeListener(watch);
        }

        @Override
        boolean css() {
            return byStyle;
        }

        @Override
        String cssPiece() {
            // For example, alignment CENTER_LEFT gives "-fx-alignment: center-left;" and padding
            // 4, 8, 4, 8 gives "-fx-padding: 4.0px 8.0px 4.0px 8.0px;".
            return byStyle && want != null
                    ? cssName + ": " + cssValue(want) + ";" : "";
        }

        @Override
        void release() {
            // super.release skips the write while byStyle is set. Clearing byStyle first empties
            // this slot's piece, so style(hold) drops the override before the code value is
            // written back.
            super.release();
            if (byStyle) {
                byStyle = false;
                style(hold);
                applying = true;
                try {
                    // Restore the code value unless an author stylesheet now rules it.
                    boolean codeRuled = !(property instanceof StyleableProperty<?> sp)
                            || sp.getStyleOrigin() != StyleOrigin.AUTHOR;
                    if (!property.isBound() && code != null && codeRuled) {
                        property.setValue(code);
                    }
                } finally {
                    applying = false;
                }
            }
        }
    }

    /**
     * Holds a pane constraint that the pane's static setter stores in the node's properties map
     * under this same name. read() and the map listener depend on that shared key.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final class ConstraintSlot extends Slot {

        final Node node;
        final String name;
        final Consumer<Object> setter;
        final MapChangeListener<Object, Object> watch;

        ConstraintSlot(Node node, String name,
                Consumer setter) {
            this.node = node;
            this.name = name;
            this.setter = setter;
            this.code = node.getProperties().get(name);
            this.watch = change -> {
                // A removed key reports null, which heard adopts as the new code value unless the
                // look wants null.
                if (name.equals(change.getKey())) {
                    heard(change.wasAdded() ? change.getValueAdded() : null);
                }
            };
            node.getProperties().addListener(watch);
        }

        @Override
        Object read() {
            return node.getProperties().get(name);
        }

        @Override
        void write(Object value) {
            setter.accept(value);
        }

        @Override
        void unwatch() {
            node.getProperties().removeListener(watch);
        }
    }

    /** The slot for NAME on this node, or null when it cannot be held. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Slot slot(Node node, String name, Hold hold, LookKey key,
            List<LookApplier.Problem> problems) {
        // Property-backed names get a PropertySlot. The casts rely on apply asking only for names
        // the node kind supports, e.g. spacing only on an HBox or VBox.
        Property<?> prop = switch (name) {
            case "alignment" -> alignment(node);
            case "spacing" -> node instanceof HBox h ? h.spacingProperty()
                    : ((VBox) node).spacingProperty();
            case "hgap" -> node instanceof GridPane g ? g.hgapProperty()
                    : node instanceof FlowPane f ? f.hgapProperty()
                    : ((TilePane) node).hgapProperty();
            case "vgap" -> node instanceof GridPane g ? g.vgapProperty()
                    : node instanceof FlowPane f ? f.vgapProperty()
                    : ((TilePane) node).vgapProperty();
            case "padding" -> ((Region) node).paddingProperty();
            case "fillWidth" -> ((VBox) node).fillWidthProperty();
            case "fillHeight" -> ((HBox) node).fillHeightProperty();
            case "maxWidth" -> ((Region) node).maxWidthProperty();
            default -> null;
        };
        if (prop != null) {
            // A bound property is reported as "bound" and not held, so the look never writes it.
            if (prop.isBound()) {
                problems.add(new LookApplier.Problem(key, "bound"));
                return null;
            }
            String css = switch (name) {
                case "alignment" -> "-fx-alignment";
                case "spacing" -> "-fx-spacing";
                case "hgap" -> "-fx-hgap";
                case "vgap" -> "-fx-vgap";
                case "padding" -> "-fx-padding";
                case "fillWidth" -> "-fx-fill-width";
                case "fillHeight" -> "-fx-fill-height";
                case "maxWidth" -> "-fx-max-width";
                default -> null;
            };
            return new PropertySlot(prop, css, hold);
        }
        // Names without a property are pane constraints; any other name yields null and that
        // setting is skipped.
        Consumer setter = switch (name) {
            case "hbox-margin" -> v -> HBox.setMargin(node, (Insets) v);
            case "vbox-margin" -> v -> VBox.setMargin(node, (Insets) v);
            case "flowpane-margin" -> v -> FlowPane.setMargin(node, (Insets) v);
            case "gridpane-margin" -> v -> GridPane.setMargin(node, (Insets) v);
            case "stackpane-margin" -> v -> StackPane.setMargin(node, (Insets) v);
            case "tilepane-margin" -> v -> TilePane.setMargin(node, (Insets) v);
            case "gridpane-hgrow" -> v -> GridPane.setHgrow(node, (Priority) v);
            case "gridpane-row" -> v -> GridPane.setRowIndex(node, (Integer) v);
            case "gridpane-column" -> v -> GridPane.setColumnIndex(node, (Integer) v);
            default -> null;
        };
        return setter == null ? null : new ConstraintSlot(node, name, setter);
    }

    /**
     * Called only for the six container kinds accepted in apply; StackPane is the one left after
     * the checks.
     */
    private static Property<?> alignment(Node node) {
        if (node instanceof HBox h) {
            return h.alignmentProperty();
        }
        if (node instanceof VBox v) {
            return v.alignmentProperty();
        }
        if (node instanceof FlowPane f) {
            return f.alignmentProperty();
        }
        if (node instanceof TilePane t) {
            return t.alignmentProperty();
        }
        if (node instanceof GridPane g) {
            return g.alignmentProperty();
        }
        return ((StackPane) node).alignmentProperty();
    }

    /** One style piece carrying every slot whose value lives in CSS. */
    private static void style(Hold hold) {
        // Pieces are joined with single spaces in slot order, and the result is put even when it
        // is empty.
        StringBuilder css = new StringBuilder();
        for (Slot slot : hold.slots.values()) {
            String piece = slot.cssPiece();
            if (!piece.isEmpty()) {
                css.append(piece).append(' ');
            }
        }
        StylePieces.put(hold.node, NOT_CONTAINER, css.toString().trim());
    }

    /**
     * Converts a wanted value into CSS text; Pos names become lower case with hyphens, e.g.
     * TOP_RIGHT gives top-right.
     */
    private static String cssValue(Object value) {
        if (value instanceof Pos pos) {
            return pos.name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
        if (value instanceof Insets in) {
            return in.getTop() + "px " + in.getRight() + "px "
                    + in.getBottom() + "px " + in.getLeft() + "px";
        }
        if (value instanceof Double d) {
            // Double.MAX_VALUE, which grow uses for maxWidth, is written as the literal 100000px.
            return d == Double.MAX_VALUE ? "100000px" : d + "px";
        }
        // Booleans and other values use their string form, e.g. true for -fx-fill-width.
        return String.valueOf(value);
    }

    /**
     * Gives every caption of a column the widest caption's width,
     * re-measured when rows, caption texts, fonts or skins change.
     */
    static final class Captions {

        /**
         * Properties-map key that marks a label with the Captions that measures it.
         */
        private static final String KEY = "look.captions";

        /** Gives up the caption's width to the caller and returns the held original widths. */
        static double[] yieldTo(Node caption) {
            // Hands back the widths held before sharing and stops watching the label without
            // restoring them, so the caller's own width takes over. Returns null when no Captions
            // holds this label.
            if (!(caption.getProperties().get(KEY) instanceof Captions owner)
                    || !owner.held.containsKey(caption)) {
                return null;
            }
            double[] code = owner.held.get(caption);
            owner.drop((Label) caption);
            return code;
        }

        /** Re-measures the column owning this caption. */
        static void sized(Node caption) {
            if (caption.getProperties().get(KEY) instanceof Captions owner) {
                owner.measure();
            }
        }

        final Pane column;
        /**
         * Original {minWidth, prefWidth} of each label whose width this column sets.
         */
        final Map<Label, double[]> held = new LinkedHashMap<>();
        final Map<Label, ChangeListener<Object>> watched = new LinkedHashMap<>();
        /** Labels carrying this column's mark in their properties. */
        final List<Label> marked = new ArrayList<>();
        /**
         * Any change to the column's children triggers a new measure.
         */
        final ListChangeListener<Node> rows = change -> measure();
        /**
         * Guards against re-entry, since setting widths and calling applyCss inside measure can
         * fire the watchers.
         */
        boolean measuring;

        Captions(Pane column) {
            this.column = column;
            column.getChildren().addListener(rows);
        }

        /**
         * With depth 2, a caption is found in a row itself, in a VBox's first child, or one VBox
         * deeper.
         */
        List<Label> captions() {
            List<Label> captions = new ArrayList<>();
            for (Node row : column.getChildren()) {
                Label caption = caption(row, 2);
                if (caption != null) {
                    captions.add(caption);
                }
            }
            return captions;
        }

        /** The leading label of a row holding an input, looking into first children of nested VBoxes. */
        private static Label caption(Node node, int depth) {
            // A row qualifies only when its first child is a label with caption text and it has at
            // least one more child, one of which holds an input.
            if (node instanceof HBox row && row.getChildren().size() >= 2
                    && row.getChildren().get(0) instanceof Label label
                    && LookKeys.captionText(label, false) != null && holdsInput(row)) {
                return label;
            }
            if (depth > 0 && node instanceof VBox group && !group.getChildren().isEmpty()) {
                return caption(group.getChildren().get(0), depth - 1);
            }
            return null;
        }

        /** True when the row holds an input directly or one level down in a non-label parent. */
        private static boolean holdsInput(HBox row) {
            // Labels are excluded as input holders even when they have children.
            return row.getChildren().stream().anyMatch(child -> LookKeys.isInput(child)
                    || child instanceof Parent p && !(child instanceof Label)
                            && p.getChildrenUnmodifiable().stream().anyMatch(LookKeys::isInput));
        }

        void measure() {
            if (measuring) {
                return;
            }
            measuring = true;
            try {
                List<Label> captions = captions();
                // Labels that are no longer captions get their original widths back. Marks are
                // cleared in a separate pass, since a label can be marked without being held, for
                // example one with bound or style-held widths.
                java.util.Iterator<Label> gone = List.copyOf(held.keySet()).iterator();
                while (gone.hasNext()) {
                    Label label = gone.next();
                    if (!captions.contains(label)) {
                        giveBack(label);
                    }
                }
                java.util.Iterator<Label> stale = List.copyOf(marked).iterator();
                while (stale.hasNext()) {
                    Label label = stale.next();
                    if (!captions.contains(label)) {
                        unmark(label);
                    }
                }
                double width = 0;
                // A caption without a skin cannot be measured yet; the share
                // is then left alone.
                boolean measurable = true;
                for (Label label : captions) {
                    if (!marked.contains(label)) {
                        marked.add(label);
                        label.getProperties().put(KEY, this);
                    }
                    // Labels with bound widths are marked but never held or resized.
                    if (label.minWidthProperty().isBound()
                            || label.prefWidthProperty().isBound()) {
                        continue;
                    }
                    // A width held by the look's own sizing counts as is and is not held here.
                    Double cssHeld = LookApplier.heldWidth(label);
                    if (cssHeld != null) {
                        if (held.containsKey(label)) {
                            drop(label);
                        }
                        width = Math.max(width, cssHeld);
                        continue;
                    }
                    // The first visit records the original widths and starts watching. Later
                    // visits reset to those widths so the previous share does not inflate the
                    // measurement.
                    double[] code = held.computeIfAbsent(label, l -> {
                        watch(l);
                        return new double[] {l.getMinWidth(), l.getPrefWidth()};
                    });
                    label.setMinWidth(code[0]);
                    label.setPrefWidth(code[1]);
                    // Applies CSS when the label is in a scene, so its skin and font are current
                    // before measuring.
                    if (label.getScene() != null) {
                        label.applyCss();
                    }
                    if (label.getSkin() == null) {
                        measurable = false;
                        continue;
                    }
                    // The text's natural width, measured with the preferred width unset.
                    label.setPrefWidth(-1);
                    double natural = label.prefWidth(-1);
                    label.setPrefWidth(code[1]);
                    // Each label counts the larger of its natural text width and its original
                    // preferred width.
                    width = Math.max(width, Math.max(natural, code[1]));
                }
                // Nothing is written unless every caption could be measured, so the previous share
                // stays in place.
                if (!measurable || width <= 0) {
                    return;
                }
                // For example, held captions of 61.3 and 88.2 plus a style-held 90 give a share of
                // 90, while 61.3 and 88.2 alone give 89. Only held labels receive it; style-held
                // labels keep their own width.
                double share = Math.ceil(width);
                for (Label label : held.keySet()) {
                    label.setPrefWidth(share);
                    label.setMinWidth(share);
                }
            } finally {
                measuring = false;
            }
        }

        /**
         * One listener per label covers text, font and skin, and it is kept so drop can remove it
         * from all three.
         */
        private void watch(Label label) {
            ChangeListener<Object> listener = (obs, was, now) -> {
                if (!measuring) {
                    measure();
                }
            };
            label.textProperty().addListener(listener);
            label.fontProperty().addListener(listener);
            // A skin arriving makes an unmeasured caption measurable.
            label.skinProperty().addListener(listener);
            watched.put(label, listener);
        }

        /**
         * Restores the original widths, if any were held, after the label stops being watched.
         */
        private void giveBack(Label label) {
            double[] code = held.get(label);
            drop(label);
            if (code != null) {
                label.setMinWidth(code[0]);
                label.setPrefWidth(code[1]);
            }
        }

        /**
         * Forgets the label without touching its widths.
         */
        private void drop(Label label) {
            held.remove(label);
            ChangeListener<Object> listener = watched.remove(label);
            if (listener != null) {
                label.textProperty().removeListener(listener);
                label.fontProperty().removeListener(listener);
                label.skinProperty().removeListener(listener);
            }
        }

        /**
         * Removes the mark only while it still points to this Captions, so a label taken over by
         * another column keeps that column's mark.
         */
        private void unmark(Label label) {
            marked.remove(label);
            if (label.getProperties().get(KEY) == this) {
                label.getProperties().remove(KEY);
            }
        }

        /**
         * Stops listening to the rows first, so giving back widths does not start a new measure.
         */
        void release() {
            column.getChildren().removeListener(rows);
            for (Label label : List.copyOf(held.keySet())) {
                giveBack(label);
            }
            for (Label label : List.copyOf(marked)) {
                unmark(label);
            }
        }
    }

    /**
     * Sorts tabs or table columns by the keys the look names; unnamed items
     * keep their places. The code's own order is tracked and restored on release.
     */
    static final class Order<T> {

        final ObservableList<T> items;
        final Node owner;
        /**
         * The code's own order, kept current from changes the look did not make.
         */
        List<T> code;
        /**
         * The look's keys in wanted order; empty until want is called.
         */
        List<LookKey> wanted = List.of();
        boolean applying;
        final ListChangeListener<T> watch;
        /**
         * Set on release so that a deferred put still queued does nothing.
         */
        private boolean released;

        Order(ObservableList<T> items, Node owner) {
            this.items = items;
            this.owner = owner;
            this.code = new ArrayList<>(items);
            this.watch = change -> {
                if (applying) {
                    return;
                }
                // A pure reordering, such as a user drag, becomes the new code order as is;
                // additions or removals are merged instead.
                boolean changed = false;
                while (change.next()) {
                    changed |= change.wasAdded() || change.wasRemoved();
                }
                List<T> now = new ArrayList<>(items);
                if (!changed) {
                    code = now;
                    return;
                }
                // Items were added or removed: merge them into the code's
                // order and re-sort after the change has been handled.
                List<T> next = new ArrayList<>(code);
                next.retainAll(now);
                for (int i = 0; i < now.size(); i++) {
                    if (!next.contains(now.get(i))) {
                        // For example, code [A, B, C] with D inserted to give [A, D, B, C]: next
                        // starts as [A, B, C] and D goes in at index 1, giving [A, D, B, C]. A new
                        // item goes at its current index, or at the end when that index is past
                        // it.
                        next.add(Math.min(i, next.size()), now.get(i));
                    }
                }
                code = next;
                Platform.runLater(this::put);
            };
            items.addListener(watch);
        }

        void want(List<LookKey> order) {
            // Copies the keys, so later changes to the caller's list do not affect the sort.
            this.wanted = order == null ? List.of() : List.copyOf(order);
            put();
        }

        List<T> arranged() {
            List<T> all = new ArrayList<>(items);
            // Named items are sorted among the places named items occupy;
            // unnamed items stay where they are.
            List<Integer> slots = new ArrayList<>();
            List<T> named = new ArrayList<>();
            // Identity map, so distinct items that are equal to each other keep separate
            // positions.
            Map<T, Integer> at = new IdentityHashMap<>();
            for (int i = 0; i < all.size(); i++) {
                int index = indexOf(all.get(i));
                if (index >= 0) {
                    slots.add(i);
                    named.add(all.get(i));
                    at.put(all.get(i), index);
                }
            }
            // For example, items [X, B, U, A] with wanted [A, B]: named slots 1 and 3 are filled
            // in wanted order, giving [X, A, U, B].
            named.sort(Comparator.comparingInt(at::get));
            for (int i = 0; i < slots.size(); i++) {
                all.set(slots.get(i), named.get(i));
            }
            return all;
        }

        /** The item's position in the wanted order, or -1 when none of its keys is named. */
        private int indexOf(T item) {
            // Tries the item's keys in the order LookKeys.keys gives; for each key, key.all() is
            // looked up before the key itself, and the first match wins.
            for (LookKey key : LookKeys.keys(item)) {
                int index = wanted.indexOf(key.all());
                if (index < 0) {
                    index = wanted.indexOf(key);
                }
                if (index >= 0) {
                    return index;
                }
            }
            return -1;
        }

        void put() {
            if (released) {
                return;
            }
            sortTo(arranged());
        }

        private void sortTo(List<T> want) {
            // Skips when the items are already in place, or when the sizes differ because items
            // changed after the target list was built.
            if (items.equals(want) || want.size() != items.size()) {
                return;
            }
            // The selection is read before sorting so it can be restored afterwards.
            Object selected = owner instanceof TabPane tp
                    ? tp.getSelectionModel().getSelectedItem() : null;
            // The sort moves items within the list, and applying keeps the watcher from taking
            // that move as a code reorder.
            applying = true;
            try {
                items.sort(Comparator.comparingInt(
                        item -> indexIn(want, item)));
            } finally {
                applying = false;
            }
            if (owner instanceof TabPane tp && selected instanceof Tab tab) {
                // Sorting must not switch the selected tab.
                ModulePage.reselect(tp, tab);
            }
        }

        private static <T> int indexIn(List<T> list, T item) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == item) {
                    return i;
                }
            }
            return list.size(); // new items belong to the end
        }

        /**
         * For example, code [A, B, C] with current items [C, D, A] gives [A, C, D]: B is gone, and
         * D was never known so it goes last.
         */
        void release() {
            released = true;
            items.removeListener(watch);
            // Back to the code's order; items it never knew go to the end.
            List<T> back = new ArrayList<>(code);
            back.retainAll(items);
            for (T item : items) {
                if (!back.contains(item)) {
                    back.add(item);
                }
            }
            sortTo(back);
        }
    }

    /**
     * Column and row constraints of a grid pane set by the look. Missing
     * lines are added and removed again; existing ones get their former
     * values back on release.
     */
    static final class Lines {

        final GridPane grid;
        final List<ColumnConstraints> addedColumns = new ArrayList<>();
        final List<RowConstraints> addedRows = new ArrayList<>();
        /**
         * For each column constraint the look changed, the GridColumns helper that holds its
         * former values.
         */
        final Map<ColumnConstraints, LookApplier.GridColumns> columns = new LinkedHashMap<>();
        /**
         * Former {minHeight, prefHeight, maxHeight, valignment} of each row constraint the look
         * changed.
         */
        final Map<RowConstraints, Object[]> rowsHeld = new LinkedHashMap<>();

        Lines(GridPane grid) {
            this.grid = grid;
        }

        /**
         * Columns are reconciled in place, while rows are fully restored and reapplied on every
         * call.
         */
        void apply(List<ModuleLookDoc.Col> cols, List<ModuleLookDoc.Line> rows) {
            Map<ColumnConstraints, LookApplier.GridColumns> now = new LinkedHashMap<>();
            if (cols != null) {
                for (int i = 0; i < cols.size(); i++) {
                    ModuleLookDoc.Col col = cols.get(i);
                    // Null entries and entries with neither width nor alignment leave that column
                    // alone but still count for position. For example, cols [null, w=120] sets
                    // only column 1, adding constraints for columns 0 and 1 when the grid has
                    // none.
                    if (col == null || col.w() == null && col.halign() == null) {
                        continue;
                    }
                    ColumnConstraints c = column(i);
                    LookApplier.GridColumns held = columns.get(c);
                    // The existing helper is reused only while isHeld reports true; otherwise
                    // GridColumns.held takes a new one from the constraint as it is now.
                    if (held == null || !held.isHeld()) {
                        held = LookApplier.GridColumns.held(grid, c);
                    }
                    // Alignment names map through hpos, where any text other than CENTER or RIGHT
                    // becomes LEFT.
                    held.line(col.w(), col.halign() == null ? null : hpos(col.halign()));
                    now.put(c, held);
                }
            }
            // Columns no longer named get their former values back.
            for (Map.Entry<ColumnConstraints, LookApplier.GridColumns> was
                    : columns.entrySet()) {
                if (!now.containsKey(was.getKey())) {
                    was.getValue().line(null, null);
                }
            }
            columns.clear();
            columns.putAll(now);
            // Trailing columns the look added and no longer names are removed.
            for (int i = grid.getColumnConstraints().size() - 1; i >= 0; i--) {
                ColumnConstraints last = grid.getColumnConstraints().get(i);
                if (!addedColumns.contains(last) || now.containsKey(last)) {
                    break;
                }
                grid.getColumnConstraints().remove(i);
                addedColumns.remove(last);
            }
            // Rows are restored, and look-added rows dropped, before each reapply, so rows no
            // longer named go back to their former state.
            releaseRows();
            if (rows == null) {
                return;
            }
            for (int i1 = 0; i1 < rows.size(); i1++) {
                ModuleLookDoc.Line line = rows.get(i1);
                if (line == null || line.h() == null && line.valign() == null) {
                    continue;
                }
                RowConstraints r = row(i1);
                // Records the original values before any change; after releaseRows the map is
                // empty, so each named row records anew.
                rowsHeld.putIfAbsent(r, new Object[] {
                    r.getMinHeight(), r.getPrefHeight(), r.getMaxHeight(), r.getValignment()});
                if (line.h() != null) {
                    // A fixed height of at least 8; the minimum is lowered to fit.
                    double h = Math.max(8, line.h());
                    r.setPrefHeight(h);
                    r.setMaxHeight(h);
                    if (r.getMinHeight() > h) {
                        r.setMinHeight(h);
                    }
                }
                if (line.valign() != null) {
                    r.setValignment(vpos(line.valign()));
                }
            }
        }

        /**
         * Appends empty constraints until the index exists, recording each one as look-added so it
         * can be removed later.
         */
        private ColumnConstraints column(int index) {
            while (grid.getColumnConstraints().size() <= index) {
                ColumnConstraints added = new ColumnConstraints();
                addedColumns.add(added);
                grid.getColumnConstraints().add(added);
            }
            return grid.getColumnConstraints().get(index);
        }

        private RowConstraints row(int index) {
            while (grid.getRowConstraints().size() <= index) {
                RowConstraints added = new RowConstraints();
                addedRows.add(added);
                grid.getRowConstraints().add(added);
            }
            return grid.getRowConstraints().get(index);
        }

        /**
         * Added columns are removed before held columns are reset, and then rows are restored.
         */
        void release() {
            grid.getColumnConstraints().removeAll(addedColumns);
            addedColumns.clear();
            for (LookApplier.GridColumns held : columns.values()) {
                held.line(null, null);
            }
            columns.clear();
            releaseRows();
        }

        /** Restores held row values and removes rows the look added. */
        private void releaseRows() {
            // Values are restored before added rows are removed, so restoring an added row does no
            // harm.
            for (Map.Entry<RowConstraints, Object[]> held : rowsHeld.entrySet()) {
                RowConstraints r = held.getKey();
                Object[] code = held.getValue();
                r.setMinHeight((Double) code[0]);
                r.setPrefHeight((Double) code[1]);
                r.setMaxHeight((Double) code[2]);
                r.setValignment((VPos) code[3]);
            }
            rowsHeld.clear();
            grid.getRowConstraints().removeAll(addedRows);
            addedRows.clear();
        }

        /**
         * Any text other than CENTER or RIGHT, including LEFT or unknown text, maps to LEFT.
         */
        private static HPos hpos(String halign) {
            return switch (halign) {
                case "CENTER" -> HPos.CENTER;
                case "RIGHT" -> HPos.RIGHT;
                default -> HPos.LEFT;
            };
        }

        /**
         * Any text other than TOP, BOTTOM or BASELINE maps to CENTER.
         */
        private static VPos vpos(String valign) {
            return switch (valign) {
                case "TOP" -> VPos.TOP;
                case "BOTTOM" -> VPos.BOTTOM;
                case "BASELINE" -> VPos.BASELINE;
                default -> VPos.CENTER;
            };
        }
    }
}
