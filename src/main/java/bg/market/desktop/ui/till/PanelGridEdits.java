package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/** Edits of the panel grids: moving, resizing, adding and removing slots, and
 *  inserting or deleting columns and rows. A refused edit throws an
 *  {@link IllegalArgumentException} whose message is the reason the operator
 *  reads. The hard walls hold: slots never leave their grid, never overlap,
 *  and the digits stay upper-left. */
public final class PanelGridEdits {

    /** Occupant name for the digit pile in the top-left three columns and four
     *  rows of a grid that shows digits. */
    public static final String DIGITS = "digits";

    private PanelGridEdits() {}

    /** Cell geometry of a grid: column x positions and widths, row y positions
     *  and heights. */
    public record Cells(List<Double> xs, List<Double> widths, List<Double> ys, List<Double> heights) {
        public int columns() { return xs.size(); }
        public int rows() { return ys.size(); }

        /** The [column, row] a point falls on — {@code null} when it is outside
         *  the grid. */
        public int[] at(double x, double y) {
            int col = index(xs, widths, x);
            int row = index(ys, heights, y);
            return col >= 0 && row >= 0 ? new int[] {col, row} : null;
        }

        /** A cell span's bounds: x, y, width, height. */
        public double[] bounds(int col, int row, int colSpan, int rowSpan) {
            // Spans below one count as one, and spans running past the grid are clipped to its
            // last column or row, so the bounds never index outside the lists.
            int lastCol = Math.min(columns() - 1, col + Math.max(1, colSpan) - 1);
            int lastRow = Math.min(rows() - 1, row + Math.max(1, rowSpan) - 1);
            double x = xs.get(col);
            double y = ys.get(row);
            return new double[] {
                    x, y,
                    xs.get(lastCol) + widths.get(lastCol) - x,
                    ys.get(lastRow) + heights.get(lastRow) - y
            };
        }

        /** Which cell a point is in among edges/sizes; -1 when outside. */
        private static int index(List<Double> edges, List<Double> sizes, double at) {
            // The 1e-9 tolerance keeps a point lying exactly on an edge, after floating-point
            // sums, in that cell rather than outside.
            if (edges.isEmpty() || at < edges.get(0) - 1e-9) return -1;
            for (int i = edges.size() - 1; i >= 0; i--) {
                if (at >= edges.get(i) - 1e-9) {
                    // A point in a gap between cells falls to the cell on its left or above; only
                    // past the last cell's far edge is it outside.
                    return i == edges.size() - 1 && at > edges.get(i) + sizes.get(i) + 1e-9 ? -1 : i;
                }
            }
            return -1;
        }
    }

    /** Cell geometry of a grid {@code width} wide and {@code height} tall:
     *  columns inset by {@code gap} on both sides, rows from the top down to
     *  {@code padBottom} above the bottom, {@code gap} between cells. */
    public static Cells cells(TillLayout.Grid grid, double width, double height,
                              double gap, double padBottom) {
        List<Double> xs = new ArrayList<>();
        List<Double> widths = new ArrayList<>();
        List<Double> percents = ButtonSizes.columnPercents(grid);
        // Room left for the columns after an outer gap on each side and one gap between each pair.
        // Example: width 400, gap 10, three columns gives 400 - 20 - 20 = 360 to share by percent.
        double room = Math.max(0, width - 2 * gap - (percents.size() - 1) * gap);
        double x = gap;
        for (Double percent : percents) {
            xs.add(x);
            widths.add(room * percent / 100.0);
            x += room * percent / 100.0 + gap;
        }
        List<Double> ys = new ArrayList<>();
        List<Double> heights = new ArrayList<>();
        // A grid with no rows is laid out as one full-height row, so the geometry always has at
        // least one row.
        List<Double> rows = grid.rows().isEmpty() ? List.of(100.0) : grid.rows();
        double total = rows.stream().mapToDouble(r -> r == null ? 0 : r).sum();
        double deck = Math.max(0, height - padBottom - (rows.size() - 1) * gap);
        double ry = 0;
        for (Double row : rows) {
            // A null row share, or shares summing to zero, falls back to an even split of the
            // deck. Rows start at y 0 with no top inset, unlike columns, which start at gap.
            double rowHeight = total > 0 && row != null ? deck * row / total : deck / rows.size();
            ys.add(ry);
            heights.add(rowHeight);
            ry += rowHeight + gap;
        }
        return new Cells(xs, widths, ys, heights);
    }

    /** What a [column, row] cell holds. */
    public static String occupant(TillLayout.Grid grid, int col, int row) {
        // The digit pile is checked before any slot, so a slot lying over it still reads as the
        // digits.
        if (grid.digits() && col < 3 && row < 4) return DIGITS;
        for (TillLayout.Slot slot : grid.slots()) {
            if (slot != null && covers(slot, col, row)) return slot.id();
        }
        return null;
    }

    static boolean covers(TillLayout.Slot slot, int col, int row) {
        return col >= slot.column() && col < slot.column() + slot.columns()
                && row >= slot.line() && row < slot.line() + slot.lines();
    }

    /** Does a column/row span fit inside the grid? */
    static boolean fits(TillLayout.Grid grid, int col, int row, int colSpan, int rowSpan) {
        return col >= 0 && row >= 0 && colSpan >= 1 && rowSpan >= 1
                && col + colSpan <= grid.columns() && row + rowSpan <= grid.rows().size();
    }

    /** The first free cell of a grid, row by row from the top-left;
     *  {@code null} when the grid is full. */
    public static int[] freeCell(TillLayout.Grid grid) {
        for (int row = 0; row < grid.rows().size(); row++) {
            for (int col = 0; col < grid.columns(); col++) {
                if (occupant(grid, col, row) == null) return new int[] {col, row};
            }
        }
        return null;
    }

    /** {@code id}'s top-left cell to {@code col,row}; a drop onto an occupied
     *  cell trades the two tiles' cells. Refused when either tile would leave
     *  its grid or the target is the digits. Never touches a tile's size or style. */
    public static TillLayout moveSlot(TillLayout layout, String id, int col, int row) {
        String which = gridOf(layout, id);
        TillLayout.Grid grid = grid(layout, which);
        TillLayout.Slot slot = LayoutEdits.findSlot(layout, id);
        if (col < 0 || row < 0 || col >= grid.columns() || row >= grid.rows().size()) {
            throw new IllegalArgumentException("Клетката е извън мрежата.");
        }
        // Dropping a tile on its own anchor cell changes nothing, and the same layout instance
        // comes back; refusal() relies on that identity to report no reason.
        if (col == slot.column() && row == slot.line()) return layout;
        String there = occupant(grid, col, row);
        if (DIGITS.equals(there)) throw new IllegalArgumentException("Там са цифрите.");
        // The move checks only that the tile stays inside the grid; overlap with tiles other than
        // the one at the target is left for the validator in refusal() to report.
        if (!fits(grid, col, row, slot.columns(), slot.lines())) {
            throw new IllegalArgumentException("Бутонът „" + id + "“ не се побира в мрежата от тази клетка.");
        }
        // A target covered only by the moving tile itself is a plain move, so a wide tile can
        // shift by one cell over its own area.
        if (there == null || there.equals(id)) {
            return LayoutEdits.slot(layout, id, s -> s.withCell(col, row, s.columns(), s.lines()));
        }
        TillLayout.Slot other = LayoutEdits.findSlot(layout, there);
        // For a trade, the other tile must fit at the moving tile's anchor with its own size, or
        // the trade is refused before either tile changes.
        if (!fits(grid, slot.column(), slot.line(), other.columns(), other.lines())) {
            throw new IllegalArgumentException("Бутонът „" + there + "“ не се побира на мястото на „" + id + "“.");
        }
        // Both anchors are read before either edit, since the second edit runs on the already
        // swapped layout.
        int otherCol = other.column();
        int otherRow = other.line();
        int ownCol = slot.column();
        int ownRow = slot.line();
        TillLayout swapped = LayoutEdits.slot(layout, id,
                s -> s.withCell(otherCol, otherRow, s.columns(), s.lines()));
        return LayoutEdits.slot(swapped, there,
                s -> s.withCell(ownCol, ownRow, s.columns(), s.lines()));
    }

    /** {@code null} when the move is allowed or changes nothing, otherwise an
     *  operator-facing reason: the edit's own refusal, or the first validation
     *  error the moved layout adds. */
    public static String moveRefusal(TillLayout layout, String id, int col, int row) {
        return refusal(layout, l -> moveSlot(l, id, col, row));
    }

    /** A resize's reason, in the same operator-facing shape as moveRefusal(). */
    public static String spanRefusal(TillLayout layout, String id, int colSpan, int rowSpan) {
        return refusal(layout, l -> spanSlot(l, id, colSpan, rowSpan));
    }

    /** The span that makes {@code slot} reach down and right to {@code col,row};
     *  at least one cell each way. */
    public static int[] spanTo(TillLayout.Slot slot, int col, int row) {
        return new int[] {Math.max(1, col - slot.column() + 1), Math.max(1, row - slot.line() + 1)};
    }

    static String refusal(TillLayout layout, UnaryOperator<TillLayout> edit) {
        TillLayout changed;
        try {
            changed = edit.apply(layout);
        } catch (IllegalArgumentException refused) {
            return refused.getMessage();
        }
        // Only errors THIS edit adds; findings already present on the
        // untouched layout were not made by it. A "grid" finding leads,
        // otherwise the first added one.
        if (changed == layout) return null;
        List<TillLayoutValidator.Finding> before = TillLayoutValidator.errors(layout);
        // Only findings absent from the untouched layout count, which relies on Finding equality;
        // a layout that was already invalid does not block an unrelated edit.
        List<TillLayoutValidator.Finding> added = TillLayoutValidator.errors(changed).stream()
                .filter(found -> !before.contains(found)).toList();
        return added.stream()
                .filter(found -> "grid".equals(found.code()))
                .findFirst()
                .or(() -> added.stream().findFirst())
                .map(TillLayoutValidator.Finding::message)
                .orElse(null);
    }

    /** A resize of {@code id}'s span, keeping its anchor cell. Refused while the
     *  span would fall outside the grid or cover another slot or the digits;
     *  an unchanged span returns the layout as it is. */
    public static TillLayout spanSlot(TillLayout layout, String id, int colSpan, int rowSpan) {
        String which = gridOf(layout, id);
        TillLayout.Grid grid = grid(layout, which);
        TillLayout.Slot slot = LayoutEdits.findSlot(layout, id);
        // An unchanged span returns the same instance before any check, so refusal() reports
        // nothing even when the tile already breaks a rule.
        if (colSpan == slot.columns() && rowSpan == slot.lines()) return layout;
        if (!fits(grid, slot.column(), slot.line(), colSpan, rowSpan)) {
            throw new IllegalArgumentException("Бутонът „" + id + "“ би излязъл извън мрежата.");
        }
        // Every cell of the new span is checked, including cells the tile already covers; those
        // are skipped because they hold its own id.
        for (int col = slot.column(); col < slot.column() + colSpan; col++) {
            for (int row = slot.line(); row < slot.line() + rowSpan; row++) {
                String there = occupant(grid, col, row);
                if (there != null && !there.equals(id)) {
                    throw new IllegalArgumentException("Бутонът „" + id + "“ би застъпил "
                            + (DIGITS.equals(there) ? "цифрите." : "бутона „" + there + "“."));
                }
            }
        }
        return LayoutEdits.slot(layout, id, s -> s.withCell(s.column(), s.line(), colSpan, rowSpan));
    }

    /** A new one-cell tile on an empty cell: create it, return the layout and
     *  the new tile's id. */
    public static Map.Entry<TillLayout, String> addSlot(TillLayout layout, String which, int col, int row) {
        TillLayout.Grid grid = grid(layout, which);
        if (!fits(grid, col, row, 1, 1)) throw new IllegalArgumentException("Клетката е извън мрежата.");
        String there = occupant(grid, col, row);
        if (there != null) throw new IllegalArgumentException("Клетката е заета от "
                + (DIGITS.equals(there) ? "цифрите." : "„" + there + "“."));
        // Ids are looked up over the whole layout, so a new tile never reuses an id held in either
        // grid or a band.
        String id = freeSlotId(layout);
        boolean keys = "keys".equals(which);
        TillLayout.Slot slot = new TillLayout.Slot(id, col, row, null, null,
                keys ? "key.clear" : "sale.subtotal",
                // A key defaults to 'grey', a function to 'dark', when the layout has that style.
                keys ? styleOrFirst(layout, "grey") : styleOrFirst(layout, "dark"));
        // The grid's slot list is copied before the append, so the layout passed in stays
        // unchanged.
        List<TillLayout.Slot> slots = new ArrayList<>(grid.slots());
        slots.add(slot);
        return Map.entry(LayoutEdits.grid(layout, which, g -> g.withSlots(slots)), id);
    }

    /** Removes a tile from the panel. The icon strip must keep at least one
     *  tile, so removing its last one is refused. */
    public static TillLayout removeSlot(TillLayout layout, String id) {
        TillLayout.Band squares = layout.band("ICON_STRIP");
        // Refused only when the icon strip has at most one slot and that slot is the one being
        // removed; removing a tile elsewhere is never blocked by this.
        if (squares != null && squares.slots().size() <= 1
                && squares.slots().stream().anyMatch(slot -> slot != null && id.equals(slot.id()))) {
            throw new IllegalArgumentException("Сините квадрати не може да останат без нито един бутон.");
        }
        // Styles left unused by the removal are pruned after the tile is taken out.
        return LayoutEdits.pruneOwnStyles(takeOut(layout, id));
    }

    /** Takes a slot out of whichever surface holds it — a grid or a band. */
    static TillLayout takeOut(TillLayout layout, String id) {
        // Grids are searched first, then bands in order; an unknown id leaves the layout
        // unchanged.
        String which = LayoutEdits.gridOf(layout, id);
        if (which != null) {
            return LayoutEdits.grid(layout, which, g -> g.withSlots(without(g.slots(), id)));
        }
        for (TillLayout.Band band : layout.bands()) {
            if (band != null && band.slots().stream().anyMatch(slot -> slot != null && id.equals(slot.id()))) {
                return LayoutEdits.band(layout, band.type(), b -> b.withSlots(without(b.slots(), id)));
            }
        }
        return layout;
    }

    static List<TillLayout.Slot> without(List<TillLayout.Slot> slots, String id) {
        // Null entries are kept so the list keeps its other entries in place; only matching ids
        // are dropped.
        return slots.stream().filter(slot -> slot == null || !id.equals(slot.id())).toList();
    }

    /** The first 'btn<n>' id not on {@code layout}. */
    static String freeSlotId(TillLayout layout) {
        int n = 1;
        while (LayoutEdits.findSlot(layout, "btn" + n) != null) n++;
        return "btn" + n;
    }

    /** The given style when the layout defines it, else the first ready style,
     *  else the given one. */
    static String styleOrFirst(TillLayout layout, String wanted) {
        return layout.style(wanted) != null ? wanted
                : LayoutEdits.readyStyles(layout).stream().findFirst().orElse(wanted);
    }

    /** Adds a column at a grid's right edge; the column shares gain one for it. */
    public static TillLayout addColumn(TillLayout layout, String which) {
        TillLayout.Grid grid = grid(layout, which);
        if (grid.columns() >= 8) throw new IllegalArgumentException("Мрежата е най-много 8 колони.");
        // The new column share is inserted at index g.columns(), the index just past the last
        // column, so it lands at the right edge.
        return LayoutEdits.grid(layout, which, g -> g.withColumns(g.columns() + 1)
                .withCols(ButtonSizes.withShare(g.cols(), g.columns())));
    }

    /** Adds a row at a grid's bottom edge, sized like the average of the rest. */
    public static TillLayout addRow(TillLayout layout, String which) {
        TillLayout.Grid grid = grid(layout, which);
        if (grid.rows().size() >= 8) throw new IllegalArgumentException("Мрежата е най-много 8 реда.");
        // Null shares count as zero in the average. Example: rows 30, 30 and 40 give 33.3 after
        // rounding to one decimal place.
        double average = grid.rows().isEmpty() ? 100
                : grid.rows().stream().mapToDouble(r -> r == null ? 0 : r).sum() / grid.rows().size();
        List<Double> rows = new ArrayList<>(grid.rows());
        rows.add(Math.round(average * 10) / 10.0);
        return LayoutEdits.grid(layout, which, g -> g.withRows(rows));
    }

    /** Inserts a new column before grid column {@code at}; a slot spanning the
     *  boundary widens instead, a slot starting at or after it shifts right.
     *  A column cannot open inside the digit pile. */
    public static TillLayout insertColumn(TillLayout layout, String which, int at) {
        TillLayout.Grid grid = grid(layout, which);
        if (at < 0 || at > grid.columns()) throw new IllegalArgumentException("Колоната е извън мрежата.");
        if (grid.columns() >= 8) throw new IllegalArgumentException("Мрежата е най-много 8 колони.");
        // Inserting before column 3 would split or shift the digit pile, which must keep the
        // top-left three columns.
        if (grid.digits() && at < 3) {
            throw new IllegalArgumentException("Цифрите стоят в първите три колони - колона може да се вмъкне след тях.");
        }
        List<TillLayout.Slot> slots = new ArrayList<>();
        for (TillLayout.Slot slot : grid.slots()) {
            if (slot == null) {
                slots.add(null);
            } else if (slot.column() >= at) {
                slots.add(slot.withCell(slot.column() + 1, slot.line(), slot.columns(), slot.lines()));
            } else if (slot.column() + slot.columns() > at) {
                slots.add(slot.withCell(slot.column(), slot.line(), slot.columns() + 1, slot.lines()));
            } else {
                slots.add(slot);
            }
        }
        return LayoutEdits.grid(layout, which, g -> g.withColumns(g.columns() + 1)
                .withCols(ButtonSizes.withShare(g.cols(), at)).withSlots(slots));
    }

    /** Inserts a new row before grid row {@code at}; a slot spanning it grows.
     *  A row cannot open inside the digit pile. */
    public static TillLayout insertRow(TillLayout layout, String which, int at) {
        TillLayout.Grid grid = grid(layout, which);
        if (at < 0 || at > grid.rows().size()) throw new IllegalArgumentException("Редът е извън мрежата.");
        if (grid.rows().size() >= 8) throw new IllegalArgumentException("Мрежата е най-много 8 реда.");
        // Rows above 4 hold the digits, so new rows can only open at row 4 or below.
        if (grid.digits() && at < 4) {
            throw new IllegalArgumentException("Цифрите стоят в първите четири реда - ред може да се вмъкне под тях.");
        }
        List<TillLayout.Slot> slots = new ArrayList<>();
        for (TillLayout.Slot slot : grid.slots()) {
            if (slot == null) {
                slots.add(null);
            } else if (slot.line() >= at) {
                slots.add(slot.withCell(slot.column(), slot.line() + 1, slot.columns(), slot.lines()));
            } else if (slot.line() + slot.lines() > at) {
                slots.add(slot.withCell(slot.column(), slot.line(), slot.columns(), slot.lines() + 1));
            } else {
                slots.add(slot);
            }
        }
        double average = grid.rows().isEmpty() ? 100
                : grid.rows().stream().mapToDouble(r -> r == null ? 0 : r).sum() / grid.rows().size();
        List<Double> rows = new ArrayList<>(grid.rows());
        // The new row takes the average share at its index, so the other rows keep their own
        // shares.
        rows.add(at, Math.round(average * 10) / 10.0);
        return LayoutEdits.grid(layout, which, g -> g.withRows(rows).withSlots(slots));
    }

    /** Removes column {@code at}: one-column slots in it leave, slots starting
     *  after it shift left, wider slots covering it narrow. The digit columns
     *  stay. */
    public static TillLayout deleteColumn(TillLayout layout, String which, int at) {
        TillLayout.Grid grid = grid(layout, which);
        if (at < 0 || at >= grid.columns()) throw new IllegalArgumentException("Колоната е извън мрежата.");
        if (grid.digits() && at < 3) {
            throw new IllegalArgumentException("Там са цифрите - техните три колони остават.");
        }
        // Checked after the digit rule, so on a digit grid the digit message comes first.
        if (grid.columns() <= 1) throw new IllegalArgumentException("Мрежата е поне една колона.");
        List<TillLayout.Slot> slots = new ArrayList<>();
        for (TillLayout.Slot slot : grid.slots()) {
            if (slot == null) {
                // Only slots starting after the column shift; a slot starting on the deleted
                // column keeps its start and narrows.
                slots.add(null);
            } else if (slot.column() > at) {
                slots.add(slot.withCell(slot.column() - 1, slot.line(), slot.columns(), slot.lines()));
            } else if (slot.column() + slot.columns() > at) {
                // A one-column slot in the deleted column is dropped, not kept with zero width.
                if (slot.columns() > 1) {
                    slots.add(slot.withCell(slot.column(), slot.line(), slot.columns() - 1, slot.lines()));
                }
            } else {
                slots.add(slot);
            }
        }
        // Styles left unused by dropped slots are pruned after the grid edit.
        return LayoutEdits.pruneOwnStyles(LayoutEdits.grid(layout, which, g -> g.withColumns(g.columns() - 1)
                .withCols(ButtonSizes.withoutShare(g.cols(), at)).withSlots(slots)));
    }

    /** Removes row {@code at}, symmetrically to deleteColumn(). The digit rows
     *  stay. */
    public static TillLayout deleteRow(TillLayout layout, String which, int at) {
        TillLayout.Grid grid = grid(layout, which);
        if (at < 0 || at >= grid.rows().size()) throw new IllegalArgumentException("Редът е извън мрежата.");
        if (grid.digits() && at < 4) {
            throw new IllegalArgumentException("Там са цифрите - техните четири реда остават.");
        }
        if (grid.rows().size() <= 1) throw new IllegalArgumentException("Мрежата е поне един ред.");
        List<TillLayout.Slot> slots = new ArrayList<>();
        for (TillLayout.Slot slot : grid.slots()) {
            if (slot == null) {
                slots.add(null);
            } else if (slot.line() > at) {
                slots.add(slot.withCell(slot.column(), slot.line() - 1, slot.columns(), slot.lines()));
            } else if (slot.line() + slot.lines() > at) {
                if (slot.lines() > 1) slots.add(slot.withCell(slot.column(), slot.line(), slot.columns(), slot.lines() - 1));
            } else {
                slots.add(slot);
            }
        }
        List<Double> rows = new ArrayList<>(grid.rows());
        // This is remove(int), which drops by index, not by value, since at is an int.
        rows.remove(at);
        return LayoutEdits.pruneOwnStyles(LayoutEdits.grid(layout, which,
                g -> g.withRows(rows).withSlots(slots)));
    }

    /** {@code which} is a grid key this module was handed — any other value is a
     *  caller fault, named rather than NPE'd. */
    public static TillLayout.Grid grid(TillLayout layout, String which) {
        TillLayout.Panel panel = layout.panel();
        // Only "functions" and "keys" name grids; a missing panel or any other key ends in the
        // same refusal.
        TillLayout.Grid grid = panel == null ? null
                : "functions".equals(which) ? panel.functions()
                : "keys".equals(which) ? panel.keys() : null;
        if (grid == null) throw new IllegalArgumentException("Няма такава мрежа на панела.");
        return grid;
    }

    private static String gridOf(TillLayout layout, String id) {
        String which = LayoutEdits.gridOf(layout, id);
        // A tile in a band, not a grid, is refused here, so moves and resizes only apply to grid
        // tiles.
        if (which == null) throw new IllegalArgumentException("Бутонът „" + id + "“ не е на панела.");
        return which;
    }
}
