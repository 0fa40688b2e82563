package bg.market.desktop.ui.looks;

import java.util.List;
import java.util.Map;

/**
 * The widths of the form grid, in units of a 12-unit row — written once, read
 * everywhere a width is drawn or filed.
 */
public final class GridFractions {

    private GridFractions() { }

    /** The row is 12 units wide. */
    public static final int ROW_WIDTH = 12;

    /** The fraction widths, in units: 1/4, 1/3, 1/2, whole. */
    public static final int QUARTER = ROW_WIDTH / 4;
    /**
     * Example: QUARTER 3, THIRD 4, HALF 6, WHOLE 12; a row fits four quarters or three thirds.
     */
    public static final int THIRD = ROW_WIDTH / 3;
    public static final int HALF = ROW_WIDTH / 2;
    public static final int WHOLE = ROW_WIDTH;

    /** The fraction widths in ascending order. */
    public static final List<Integer> WIDTHS = List.of(QUARTER, THIRD, HALF, WHOLE);

    public static boolean isFraction(final int w) {
        return WIDTHS.contains(w);
    }

    /** Keeps a width between 1 and the row width. */
    public static int clamp(final int w) {
        // Zero and negative widths become 1 and widths above 12 become 12, so each field takes at
        // least one unit.
        return Math.max(1, Math.min(ROW_WIDTH, w));
    }

    /** The clamped widths added up. */
    public static int sum(final List<Integer> widths) {
        int total = 0;
        for (int w : widths) {
            total += clamp(w);
        }
        return total;
    }

    /**
     * True when a field of {@code w} units, clamped, fits in a row already at
     * {@code before}.
     */
    public static boolean fits(final int before, final int w) {
        return before + clamp(w) <= ROW_WIDTH;
    }

    /**
     * The first row, counting from 0, whose filled width is below the row width.
     */
    public static int nextFreeRow(final Map<Integer, Integer> rowSums) {
        int row = 0;
        // Rows with no entry count as 0 and are free, so the loop always ends; a row summed past
        // 12 is also taken as full.
        while (rowSums.getOrDefault(row, 0) >= ROW_WIDTH) {
            row++;
        }
        return row;
    }

}
