package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.List;

/**
 * Геометрията на касовия екран — изчислена на едно място.
 */
public final class LayoutGeometry {

    /** Ширина на лентата за превъртане. */
    static final double SCROLLBAR = 14;

    private LayoutGeometry() {}

    /** Височина на заглавието; 0, ако го няма. */
    public static int headerHeight(TillLayout layout) {
        TillLayout.Band header = layout.band("HEADER");
        if (header == null) return 0;
        return ColumnAssembler.heightOf(layout, header);
    }

    /** Височина на ред от списъка на сметката; 0, ако списъка го няма. */
    public static double billLineHeight(TillLayout layout) {
        TillLayout.Band bill = layout.band("BILL_LIST");
        if (bill == null) return 0;

        BillPlate plate = BillPlate.of(bill);
        // При фиксирани клетки редът е точно колкото клетката.
        if (plate.fixed()) {
            return plate.cellHeight();
        }

        // For example, fontSize 14 gives 14 × 1.35 + 6 = 24.9.
        double line = bill.number("fontSize") * 1.35 + 6;
        // единичната цена под реда добавя още един ред текст
        if (bill.flag("perUnit")) line += bill.number("perUnitSize") * 1.35;
        // A row is never shorter than the thumbnail plus 4. Any gap above 1 is added to each row:
        // gap 1 adds 0, and gap 3 adds 2.
        return Math.max(line, bill.number("thumb") + 4) + (plate.gap() - 1);
    }

    /** Геометрията при точно една резолюция. */
    public record Solved(
            ResolutionProfile profile,
            double factor,
            double width,
            double height,
            double billRows,
            double wall,
            int tileColumns,
            double tileWidth,
            double tileHeight,
            List<Double> functionRows,
            List<Double> keyRows
    ) {}

    /** Изчислява геометрията за дадената резолюция. */
    public static Solved solve(TillLayout layout, ResolutionProfile profile) {
        TillLayout.Scale scale = layout.scale();
        // The scale is clamped to [minScale, maxScale]. For example, with designWidth 1280 and a
        // 1920-wide profile, the factor is 1.5 if maxScale allows it.
        double factor = Math.max(scale.minScale(), Math.min(scale.maxScale(),
                profile.width() / scale.designWidth()));

        // Width and height are in design units, not screen pixels. In the example above, 1920 /
        // 1.5 = 1280.
        double width = profile.width() / factor;
        double height = profile.height() / factor;

        double gap = layout.metrics().gap();
        int frame = layout.frame().width();
        ColumnAssembler.Column left = ColumnAssembler.assemble(layout, "left");
        ColumnAssembler.Column right = ColumnAssembler.assemble(layout, "right");

        double billRows = left.fillHeight(height, frame, false);
        double wall = right.fillHeight(height, frame, false);

        // Rounded to a whole value, so the panel width absorbs the rounding remainder.
        double billWidth = Math.round(width * layout.columns().billShare());
        double panelWidth = width - 2 * frame - layout.frame().gutter() - billWidth;

        // Мрежата от плочки оставя място за лентата за превъртане.
        double mosaicWidth = panelWidth - gap - SCROLLBAR;
        TillLayout.Tiles tiles = layout.tiles();
        int columns = tiles.maxColumns();
        // Columns are removed one at a time from maxColumns, stopping at minColumns even if tiles
        // are still narrower than minWidth. For example, with mosaicWidth 600, gap 2 and 5
        // columns, the slack is 12 and each tile is 588 / 5 = 117.6.
        while (columns > tiles.minColumns() && columnWidth(mosaicWidth, columns, gap) < tiles.minWidth()) {
            columns--;
        }
        double tileWidth = columnWidth(mosaicWidth, columns, gap);
        double tileHeight = Math.round(tileWidth * tiles.aspect());

        // Панелът се дели между функциите и клавиатурата по двата дяла.
        double panel = right.fillHeight(height, frame, true) + gap;
        List<Double> shares = layout.panel().shares();
        double shareSum = shares.stream().mapToDouble(Double::doubleValue).sum();
        double body = panel - gap;
        // The split works only with exactly two shares whose sum is positive. Otherwise both
        // bodies are 0 and every row height comes out as a negative gap share or 0.
        double functionBody = shareSum > 0 && shares.size() == 2 ? body * shares.get(0) / shareSum : 0;
        double keypadBody = shareSum > 0 && shares.size() == 2 ? body * shares.get(1) / shareSum : 0;
        List<Double> functionRows = rows(layout.panel().functions(), functionBody, gap, 0);
        // The keypad gives up one extra gap, which the function rows do not.
        List<Double> keyRows = rows(layout.panel().keys(), keypadBody, gap, gap);
        return new Solved(profile, factor, width, height, billRows, wall,
                columns, tileWidth, tileHeight, functionRows, keyRows);
    }

    /** Височина на клетка, обхващаща span реда от row нататък, с фугите между тях. */
    public static double spanned(List<Double> rows, int row, int span, double gap) {
        double total = 0;
        // Rows past the end of the list are skipped, but the gaps below still count the full span.
        for (int r = row; r < row + span && r < rows.size(); r++) {
            total += rows.get(r);
        }
        return total + Math.max(0, span - 1) * gap;
    }

    private static List<Double> rows(TillLayout.Grid grid, double body, double gap, double slack) {
        List<Double> out = new ArrayList<>();
        if (grid == null || grid.rows().isEmpty()) return out;

        double sum = grid.rows().stream().mapToDouble(Double::doubleValue).sum();
        // For example, with body 300, slack 0, gap 2 and weights [1, 2], available is 298 and the
        // rows are about 99.3 and 198.7.
        double available = body - slack - (grid.rows().size() - 1) * gap;
        for (double weight : grid.rows()) {
            // If all weights are 0, every row gets 0 instead of dividing by zero.
            out.add(sum > 0 ? available * weight / sum : 0d);
        }
        return out;
    }

    private static double columnWidth(double width, int columns, double gap) {
        // фугите в краищата + фугите между плочките
        double slack = 2 * gap + (columns - 1) * gap;
        // The width is floored at 1 so a very narrow mosaic never gives a zero or negative width.
        return Math.max(1, (width - slack) / columns);
    }
}
