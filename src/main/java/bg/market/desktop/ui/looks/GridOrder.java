package bg.market.desktop.ui.looks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;

/**
 * Reorders the rows of a {@code GridPane} while remembering, on each moved
 * child, the row the code gave it, so the order can be given back.
 */
public final class GridOrder {

    /** Child property holding the row the code gave a moved child. */
    static final String CODE_ROW = "look.grid.row";
    /** Grid property that pins the rows to the code's order. */
    public static final String FIXED_ROWS = "look.grid.fixed";
    /** Property holding the listener installed on a child or grid. */
    private static final String WATCH = "look.grid.watch";
    /** GridPane's own property key for a child's row index. */
    private static final String ROW_CONSTRAINT = "gridpane-row";

    private GridOrder() { }

    /** The row the code put a child in, which need not be where it stands. */
    public static int codeRow(final Node child) {
        // A child that was never moved has no stored row, so its code row is where it stands now.
        return child.getProperties().get(CODE_ROW) instanceof Integer row
                ? row : row(child);
    }

    /** Where a child stands. Unset is row 0. */
    public static int row(final Node child) {
        Integer row = GridPane.getRowIndex(child);
        return row == null ? 0 : row;
    }

    public static boolean fixed(final GridPane grid) {
        return grid.getProperties().containsKey(FIXED_ROWS);
    }

    /**
     * For each row shown, top to bottom, the code row of the child standing
     * there; a single-row child decides a row before a spanning one does.
     */
    public static List<Integer> shown(final GridPane grid) {
        Map<Integer, Integer> at = new HashMap<>();
        for (Node child : grid.getChildren()) {
            // Single-row children are taken first so a spanning child starting higher up never
            // labels a row that a single child also occupies.
            if (span(child) <= 1) {
                at.putIfAbsent(row(child), codeRow(child));
            }
        }
        for (Node child : grid.getChildren()) {
            at.putIfAbsent(row(child), codeRow(child));
        }
        List<Integer> places = new ArrayList<>(new TreeSet<>(at.keySet()));
        List<Integer> shown = new ArrayList<>(places.size());
        for (Integer place : places) {
            shown.add(at.get(place));
        }
        return shown;
    }

    /** The distinct code rows of the grid's children, ascending. */
    public static List<Integer> codeRows(final GridPane grid) {
        java.util.TreeSet<Integer> rows = new java.util.TreeSet<>();
        for (Node child : grid.getChildren()) {
            rows.add(codeRow(child));
        }
        return new ArrayList<>(rows);
    }

    /**
     * The code rows after the moves, each {@code {row, after}} with
     * {@code after} below 0 for the top. A move naming a row that is not in
     * the order, or dropping a row onto itself, is skipped.
     */
    public static List<Integer> order(final List<Integer> codeRows, final List<int[]> moves) {
        List<Integer> order = new ArrayList<>(codeRows);
        for (int[] move : moves) {
            Integer row = move[0];
            if (!order.contains(row)) {
                continue;
            }
            // The anchor row must be in the order; a negative anchor means the top.
            if (move[1] >= 0 && !order.contains(move[1])) {
                continue;
            }
            if (move[1] == move[0]) {
                continue;
            }
            order.remove(row);
            // The anchor's index is read after the removal, so dropping below a later row lands
            // right after it.
            order.add(move[1] < 0 ? 0 : order.indexOf(move[1]) + 1, row);
        }
        return order;
    }

    /**
     * Moves the grid's rows by the given moves, each a child and the child it
     * is dropped after ({@code null} for the top). A fixed grid, or moves that
     * change nothing, give every child back its code row. Returns
     * {@code false}, giving the code rows back, when the new order would break
     * a spanning child apart.
     */
    static boolean apply(final GridPane grid, final List<Node[]> moves) {
        if (fixed(grid)) {
            restore(grid);
            return true;
        }
        List<Integer> codeRows = codeRows(grid);
        List<int[]> rows = new ArrayList<>();
        for (Node[] move : moves) {
            // Moves are turned into code rows, so they describe order independent of where
            // children currently stand.
            rows.add(new int[] {codeRow(move[0]), move[1] == null ? -1 : codeRow(move[1])});
        }
        List<Integer> order = order(codeRows, rows);
        // A move set that leaves the order unchanged also undoes earlier moves.
        if (order.equals(codeRows)) {
            restore(grid);
            return true;
        }
        if (!keepsSpans(grid, order)) {
            restore(grid);
            return false;
        }
        // The i-th row of the new order takes the i-th code row's place.
        Map<Integer, Integer> place = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            // Example: code rows [0,2,5] with new order [5,0,2] puts row 5 at 0, row 0 at 2 and
            // row 2 at 5.
            place.put(order.get(i), codeRows.get(i));
        }
        watchGrid(grid);
        for (Node child : List.copyOf(grid.getChildren())) {
            int code = codeRow(child);
            // A spanning child follows the first of its rows in the new order; keepsSpans has
            // already checked the rest stay right after it.
            int want = span(child) > 1 ? top(grid, child, order, codeRows)
                    : place.getOrDefault(code, code);
            if (want != code) {
                // putIfAbsent keeps the first code row across repeated moves instead of storing an
                // already moved row.
                child.getProperties().putIfAbsent(CODE_ROW, code);
                watchChild(child);
            }
            if (row(child) != want) {
                write(child, want);
            }
            // A child whose place is its code row forgets any earlier move.
            if (want == code) {
                child.getProperties().remove(CODE_ROW);
            }
        }
        return true;
    }

    /** Whether every spanning child's rows stay together in {@code order}. */
    public static boolean keepsSpans(final GridPane grid, final List<Integer> order) {
        for (Node child : grid.getChildren()) {
            if (span(child) <= 1) {
                continue;
            }
            List<Integer> spanned = spanned(grid, child);
            int low = Integer.MAX_VALUE;
            int high = -1;
            for (Integer row : spanned) {
                int at = order.indexOf(row);
                if (at < 0) {
                    continue;
                }
                low = Math.min(low, at);
                high = Math.max(high, at);
            }
            // Spanned rows must occupy consecutive positions in the order; any gap means another
            // row got between them.
            if (high >= 0 && high - low + 1 != spanned.stream().filter(order::contains).count()) {
                return false;
            }
        }
        return true;
    }

    /** A child's row span, at least 1. */
    public static int span(final Node child) {
        Integer span = GridPane.getRowSpan(child);
        return span == null || span < 1 ? 1 : span;
    }

    /** The code rows this child covers. */
    private static List<Integer> spanned(final GridPane grid, final Node child) {
        int first = codeRow(child);
        // An infinite span is read as running to the last row, done in long so first + span does
        // not overflow.
        long last = span(child) == Integer.MAX_VALUE
                ? Long.MAX_VALUE : (long) first + span(child) - 1;
        List<Integer> rows = new ArrayList<>();
        for (Integer row : codeRows(grid)) {
            if (row >= first && row <= last) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The row a spanning child moves to: the place of the earliest of its
     *  rows in the new order. Falls back to its code row when none is there. */
    private static int top(final GridPane grid, final Node child,
            final List<Integer> order, final List<Integer> codeRows) {
        int low = Integer.MAX_VALUE;
        for (Integer row : spanned(grid, child)) {
            int at = order.indexOf(row);
            if (at >= 0) {
                low = Math.min(low, at);
            }
        }
        return low == Integer.MAX_VALUE || low >= codeRows.size()
                ? codeRow(child) : codeRows.get(low);
    }

    /** Returns every moved child to its code row. */
    static void restore(final GridPane grid) {
        for (Node child : List.copyOf(grid.getChildren())) {
            giveBack(child);
        }
    }

    /** Returns one moved child to its code row and forgets that it moved. */
    private static void giveBack(final Node child) {
        if (child.getProperties().get(CODE_ROW) instanceof Integer code) {
            child.getProperties().remove(CODE_ROW);
            // The index is rewritten only when it differs, so a remove-only give-back fires no
            // needless change.
            if (!Objects.equals(GridPane.getRowIndex(child), code)) {
                write(child, code);
            }
        }
    }

    /** Whether any child of the grid stands away from its code row. */
    static boolean moved(final GridPane grid) {
        for (Node child : grid.getChildren()) {
            if (child.getProperties().containsKey(CODE_ROW)) {
                return true;
            }
        }
        return false;
    }

    /** Whether this child stands away from its code row. */
    public static boolean movedHere(final Node child) {
        return child.getProperties().containsKey(CODE_ROW);
    }

    /** Sets a row index without the child watch taking it for an outside change. */
    private static void write(final Node child, final int row) {
        // A counter rather than a flag, so nested writes still suppress the watch until the
        // outermost finishes.
        writing++;
        try {
            GridPane.setRowIndex(child, row);
        } finally {
            writing--;
        }
    }

    /** Nonzero while this class writes a row index. */
    private static int writing;

    /** When anything else sets a moved child's row index, that row becomes its
     *  code row: the remembered one is dropped. */
    private static void watchChild(final Node child) {
        if (child.getProperties().containsKey(WATCH)) {
            return;
        }
        MapChangeListener<Object, Object> listener = change -> {
            // GridPane stores the row index in the child's properties under this key, so any other
            // row change reaches this listener.
            if (writing != 0 || !ROW_CONSTRAINT.equals(change.getKey())) {
                return;
            }
            if (child.getProperties().containsKey(CODE_ROW)) {
                child.getProperties().remove(CODE_ROW);
            }
        };
        child.getProperties().addListener(listener);
        child.getProperties().put(WATCH, listener);
    }

    /** A child that leaves the grid goes back to its code row. */
    private static void watchGrid(final GridPane grid) {
        if (grid.getProperties().containsKey(WATCH)) {
            return;
        }
        ListChangeListener<Node> listener = change -> {
            // Every sub-change in a batch must be visited; checking containment afterwards
            // separates a real removal from a move inside the same list.
            while (change.next()) {
                if (!change.wasRemoved()) {
                    continue;
                }
                for (Node gone : change.getRemoved()) {
                    // a child removed and added back in the same change stays
                    if (!grid.getChildren().contains(gone)) {
                        giveBack(gone);
                    }
                }
            }
        };
        grid.getChildren().addListener(listener);
        grid.getProperties().put(WATCH, listener);
    }

}
