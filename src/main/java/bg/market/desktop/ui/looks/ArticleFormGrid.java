package bg.market.desktop.ui.looks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Files the article card form's fields into the places of the form grid.
 *
 * <p>A pure function: plain data in, plain data out, nothing that throws on a
 * hand-edited look. {@link ArticleFormGridHook} and {@link ArticleFormGridView}
 * are the code that touches the live nodes.
 */
public final class ArticleFormGrid {

    /** Node property holding a grid column's index. */
    public static final String COLUMN = "articleFormGrid.column";

    private ArticleFormGrid() { }

    /** A field's key, whether it is required, and the column it falls back to
     *  when its look gives it no place. */
    public record Field(LookKey key, boolean required, int defaultCol) { }

    /** Where one field lands: column, row, width out of 12, and its position
     *  within the row. */
    public record Placed(LookKey key, int col, int row, int w, int pos) { }

    /**
     * Places every visible field. A field whose look hides it is left out
     * unless it is required. A field with a grid entry keeps it, moved to the
     * next free row of its column when its row is already full. A field with no
     * entry goes to the next free row of its default column at full width, in
     * the given order.
     */
    public static List<Placed> arrange(List<Field> fields, ModuleLookDoc doc) {
        List<Placed> explicit = new ArrayList<>();
        List<Field> fallback = new ArrayList<>();
        for (Field field : fields) {
            // A field with no look entry at all is neither hidden nor placed explicitly; it falls
            // back to its default column.
            var look = doc.node(field.key()).orElse(null);
            // Only an explicit TRUE hides; a null hidden flag counts as shown.
            boolean hidden = look != null && Boolean.TRUE.equals(look.hidden())
                    && !field.required();
            if (hidden) { continue; }
            var grid = look == null ? null : look.grid();
            if (grid == null) { fallback.add(field); continue; }
            // Out-of-range look values are pulled in rather than rejected: col to 0..2, width to
            // 1..12, pos to 1..4, so a hand-edited look never throws. Row is kept as given.
            explicit.add(new Placed(field.key(),
                    Math.max(0, Math.min(2, grid.col())),
                    grid.row(),
                    GridFractions.clamp(grid.w()),
                    Math.max(1, Math.min(4, grid.pos()))));
        }
        // Explicit places are settled first, in column, row and position order;
        // the running width of each (column, row) decides whether a field fits.
        Map<List<Integer>, Integer> rowSums = new LinkedHashMap<>();
        List<Placed> settled = new ArrayList<>();
        // Sorting by column, row, then position makes the earlier field in a row win its place; a
        // later one that overflows is the one moved down.
        explicit.sort(Comparator.comparingInt(Placed::col)
                .thenComparingInt(Placed::row).thenComparingInt(Placed::pos));
        for (Placed placed : explicit) {
            List<Integer> at = List.of(placed.col(), placed.row());
            int before = rowSums.getOrDefault(at, 0);
            int row = placed.row();
            // Example: a row holding 6 + 4 = 10 units cannot take a 3-unit field, since 10 + 3 >
            // 12, so it moves to the first row of its column below 12.
            if (!GridFractions.fits(before, placed.w())) {
                Map<Integer, Integer> colSums = new LinkedHashMap<>();
                rowSums.forEach((key, sum) -> {
                    if (key.get(0) == placed.col()) { colSums.put(key.get(1), sum); }
                });
                // The first row that is not full may still lack room for this width, so a moved
                // field can push the sum past 12; the view cuts the overflow.
                row = GridFractions.nextFreeRow(colSums);
                at = List.of(placed.col(), row);
                before = rowSums.getOrDefault(at, 0);
            }
            rowSums.merge(at, GridFractions.clamp(placed.w()), Integer::sum);
            settled.add(new Placed(placed.key(), placed.col(), row, placed.w(), placed.pos()));
        }
        // Fallback fields come after all explicit ones, so they only fill rows explicit fields
        // left short of 12, in the given field order.
        for (Field field : fallback) {
            Map<Integer, Integer> colSums = new LinkedHashMap<>();
            rowSums.forEach((key, sum) -> {
                if (key.get(0) == field.defaultCol()) { colSums.put(key.get(1), sum); }
            });
            int row = GridFractions.nextFreeRow(colSums);
            // A fallback field claims the whole width even if the row already holds something,
            // leaving that row at 12 or more so later fields skip it.
            rowSums.merge(List.of(field.defaultCol(), row), GridFractions.WHOLE, Integer::sum);
            settled.add(new Placed(field.key(), field.defaultCol(), row,
                    GridFractions.WHOLE, 1));
        }
        return List.copyOf(settled);
    }
}
