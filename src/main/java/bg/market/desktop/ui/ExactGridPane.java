package bg.market.desktop.ui;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

/**
 * A {@link GridPane} whose columns and rows get the size their percents claim: the running total of the shares is
 * rounded, so no track gains or loses a pixel at another's expense.
 *
 * <p>Only the widths and heights move - fill and alignment follow the stock layout's rules. An axis without percents
 * on every track, or with a child spanning past its last track, is left to the stock layout.
 */
final class ExactGridPane extends GridPane {

    ExactGridPane() {
        // The exact split works in fractional pixels; snapping would round the edges again.
        setSnapToPixel(false);
    }

    @Override
    protected void layoutChildren() {
        // The stock layout runs first; an axis that exactShares declines keeps the positions it
        // set.
        super.layoutChildren();

        List<Node> children = getManagedChildren();
        Insets insets = getInsets();

        double[] columns = exactShares(getColumnConstraints().stream().mapToDouble(ColumnConstraints::getPercentWidth).toArray(),
                getWidth() - insets.getLeft() - insets.getRight(), getHgap(), children, true);
        double[] rows = exactShares(getRowConstraints().stream().mapToDouble(RowConstraints::getPercentHeight).toArray(),
                getHeight() - insets.getTop() - insets.getBottom(), getVgap(), children, false);
        // With both axes declined, the stock result stands untouched.
        if (columns == null && rows == null) return;

        for (Node child : children) {
            Insets margin = GridPane.getMargin(child) == null ? Insets.EMPTY : GridPane.getMargin(child);
            Bounds own = child.getLayoutBounds();
            // On an axis left to the stock layout, the child keeps the area the stock layout gave it.
            double areaX = child.getLayoutX() + own.getMinX() - margin.getLeft();
            double areaWidth = own.getWidth() + margin.getLeft() + margin.getRight();
            double areaY = child.getLayoutY() + own.getMinY() - margin.getTop();
            double areaHeight = own.getHeight() + margin.getTop() + margin.getBottom();

            // Fill and alignment: the child's own setting first, then the constraint's, then the default.
            boolean fillWidth = true, fillHeight = true;
            HPos halign = HPos.LEFT;
            VPos valign = VPos.TOP;
            if (columns != null) {
                int column = index(getColumnIndex(child));
                // A span is clipped to the tracks left; an unbounded span reaches the last track.
                int span = span(getColumnSpan(child), columns.length - column);
                areaX = insets.getLeft() + start(columns, column, getHgap());
                areaWidth = extent(columns, column, span, getHgap());
                ColumnConstraints constraint = getColumnConstraints().get(column);
                fillWidth = isFillWidth(child) != null ? isFillWidth(child) : constraint.isFillWidth();
                halign = getHalignment(child) != null ? getHalignment(child)
                        : constraint.getHalignment() != null ? constraint.getHalignment() : HPos.LEFT;
            }
            if (rows != null) {
                int row = index(getRowIndex(child));
                int span = span(getRowSpan(child), rows.length - row);
                areaY = insets.getTop() + start(rows, row, getVgap());
                areaHeight = extent(rows, row, span, getVgap());
                RowConstraints constraint = getRowConstraints().get(row);
                fillHeight = isFillHeight(child) != null ? isFillHeight(child) : constraint.isFillHeight();
                valign = getValignment(child) != null ? getValignment(child)
                        : constraint.getValignment() != null ? constraint.getValignment() : VPos.CENTER;
                // Baseline alignment is not supported here; such children are centred.
                if (valign == VPos.BASELINE) valign = VPos.CENTER;
            }
            // A baseline offset of 0 is enough because baseline alignment has been turned into
            // centring above.
            layoutInArea(child, areaX, areaY, areaWidth, areaHeight, 0, margin,
                    fillWidth, fillHeight, halign, valign);
        }
    }

    /**
     * The track sizes for one axis, or {@code null} to leave the axis to the stock layout. Each track takes its
     * percent of the room left after the gaps; the running total is rounded to the step, and each track gets the
     * difference from the previous edge.
     */
    static double[] exactShares(double[] percents, double room, double gap, List<Node> children, boolean columns) {
        // No tracks, no axis to split.
        if (percents.length == 0) return null;
        double total = 0;
        for (double percent : percents) {
            // A track without a percent leaves the axis to the stock layout.
            if (percent < 0) return null;
            total += percent;
        }
        // A child placed or spanning past the last track leaves the axis to the stock layout.
        for (Node child : children) {
            int index = index(columns ? getColumnIndex(child) : getRowIndex(child));
            Integer span = columns ? getColumnSpan(child) : getRowSpan(child);
            // An unbounded span counts as one track here, since it would reach the end anyway.
            int reach = span == null || span == Integer.MAX_VALUE ? 1 : span;
            if (index + reach > percents.length) return null;
        }

        double free = Math.max(0, room - gap * (percents.length - 1));
        // Percents under 100 in total leave unused room at the end; totals above 100 are scaled
        // down to fit.
        double divisor = Math.max(total, 100);
        // Whole gaps round the edges to whole pixels, other gaps to half pixels.
        double step = gap == Math.rint(gap) ? 1 : 0.5;
        // Percents that fill the grid end the last track exactly at the edge.
        boolean fills = total > 100 - 0.000001;

        double[] sizes = new double[percents.length];
        double wanted = 0;
        double placed = 0;
        for (int i = 0; i < percents.length; i++) {
            wanted += free * percents[i] / divisor;
            // Rounding the running total, not each size: three tracks of 33.333% over 100 px give
            // edges 33, 67 and 100, so the sizes are 33, 34, 33.
            double end = i == percents.length - 1 && fills ? free : Math.round(wanted / step) * step;
            // Each size is the gap between rounded edges, so the sizes always add up to the last
            // edge.
            sizes[i] = end - placed;
            placed = end;
        }
        return sizes;
    }

    private static int index(Integer index) {
        return index == null ? 0 : index;
    }

    private static int span(Integer span, int remaining) {
        return span == null ? 1 : Math.min(span, remaining);
    }

    private static double start(double[] sizes, int index, double gap) {
        double start = 0;
        for (int i = 0; i < index; i++) start += sizes[i] + gap;
        return start;
    }

    private static double extent(double[] sizes, int index, int span, double gap) {
        double extent = 0;
        for (int i = index; i < index + span; i++) extent += sizes[i];
        return extent + gap * (span - 1);
    }
}
