package bg.market.desktop.ui.till;

import java.util.function.DoubleUnaryOperator;

/**
 * What one order-bon line measures, so the list can shape itself to the owner's row geometry.
 *
 * <p>With a fixed row height and {@code rowTextFit} on, the font is scaled down until the title
 * (and, when kept, the per-unit line under it) fits the row. Otherwise the owner's font sizes
 * are used as they are.
 */
public final class BillPlate {

    /** The lowest fixed row height; anything lower is raised to this. */
    public static final int MIN_HEIGHT = 16;

    /** The smallest font the fitting may go to. */
    public static final int MIN_FONT = 9;

    /** The largest font the fitting tries. */
    public static final int MAX_FONT = 40;

    /** The smallest font at which the per-unit line is still kept under the title. */
    public static final int MIN_TWO_LINES = 12;

    public static final int TEXT_ROOM = 1;

    /** What one line of text measures as a multiple of its font size. */
    static final double LINE = 1.5;

    /** The quantity and price column widths at the owner's font. */
    static final int QTY = 58;
    static final int PRICE = 66;

    /** The narrowest the quantity and price columns may go when the font is fitted. */
    static final int QTY_LEAST = 46;
    static final int PRICE_LEAST = 54;

    /** The theme's gap below a row. */
    public static final int GAP = 1;

    /** The theme's horizontal padding of a row. */
    static final int PADDING = 4;

    private final double height;
    private final double gap;
    private final double margin;
    private final double padding;
    private final boolean fit;
    private final double fontSize;
    private final double perUnitSize;
    private final double thumb;
    private final boolean perUnit;
    private final double font;
    private final double perUnitFont;
    private final boolean perUnitShown;

    private BillPlate(double height, double gap, double margin, double padding, boolean fit,
                      double fontSize, double perUnitSize, double thumb, boolean perUnit,
                      DoubleUnaryOperator line) {
        // A height of 0 or less means rows have no fixed height; any positive height is raised to
        // MIN_HEIGHT.
        this.height = height > 0 ? Math.max(MIN_HEIGHT, height) : 0;
        this.gap = gap;
        this.margin = margin;
        this.padding = padding;
        // Fitting is possible only with a fixed height, so with no height the owner's sizes are
        // kept whatever rowTextFit says.
        this.fit = this.height > 0 && fit;
        this.fontSize = fontSize;
        this.perUnitSize = perUnitSize;
        this.thumb = thumb;
        this.perUnit = perUnit;

        if (!this.fit) {
            font = fontSize;
            perUnitFont = perUnitSize;
            perUnitShown = perUnit;
            return;
        }

        double room = inner();
        // A title size of 0 gives a ratio of 1, which avoids a division by zero.
        double ratio = fontSize > 0 ? perUnitSize / fontSize : 1;
        // The per-unit size keeps the owner's ratio to the title but never goes below MIN_FONT;
        // for example 10/14 at title 12 gives rint(8.57) = 9.
        DoubleUnaryOperator second = size -> Math.max(MIN_FONT, Math.rint(size * ratio));

        // The per-unit line is kept only when both lines fit at MIN_TWO_LINES or above;
        // otherwise the title alone is fitted.
        double both = perUnit ? biggest(size -> line.applyAsDouble(size)
                + line.applyAsDouble(second.applyAsDouble(size)), room, MIN_TWO_LINES) : 0;
        perUnitShown = both > 0;
        double found = perUnitShown ? both : biggest(line, room, MIN_FONT);

        // When even MIN_FONT does not fit, the text is still drawn at MIN_FONT and may overflow
        // the row.
        font = found > 0 ? found : MIN_FONT;
        perUnitFont = second.applyAsDouble(font);
    }

    /** The largest size whose stack fits, or 0 when even the smallest does not. */
    private static double biggest(DoubleUnaryOperator need, double room, int least) {
        // The search runs from the largest size down, so the first size that fits is the biggest
        // one.
        for (int size = MAX_FONT; size >= least; size--) {
            if (need.applyAsDouble(size) <= room) return size;
        }
        return 0;
    }

    /** A plate with the default line height (1.5x the font, rounded up). */
    public static BillPlate of(TillLayout.Band band) {
        return of(band, size -> Math.ceil(size * LINE));
    }

    /** A plate from the band's settings, with the given height of one text line per font size. */
    public static BillPlate of(TillLayout.Band band, DoubleUnaryOperator line) {
        return new BillPlate(limited(band, "rowHeight"), limited(band, "rowGap"),
                limited(band, "rowMargin"), limited(band, "rowPadding"),
                band.flag("rowTextFit"), band.number("fontSize"), band.number("perUnitSize"),
                band.number("thumb"), band.flag("perUnit"), line);
    }

    /** The same plate from the measurements alone, without a band. */
    public static BillPlate of(double height, double gap, double margin, double padding, boolean fit,
                               double fontSize, double perUnitSize, double thumb, boolean perUnit,
                               DoubleUnaryOperator line) {
        return new BillPlate(height, gap, margin, padding, fit, fontSize, perUnitSize, thumb,
                perUnit, line);
    }

    /** A band number rounded and clamped to the bill list's spec. */
    private static double limited(TillLayout.Band band, String key) {
        BandSpec.Prop prop = BandSpec.of("BILL_LIST").prop(key);
        // The value is rounded before it is clamped, so every measurement is a whole number within
        // the spec's range.
        return Math.max(prop.min(), Math.min(prop.max(), Math.rint(band.number(key))));
    }

    /** True when rows have a fixed height. */
    public boolean fixed() {
        return height > 0;
    }

    /** The height a row asked for, or 0 when the row has no fixed height. */
    public double height() {
        return height;
    }

    /** What is left of a row after its border. */
    public double inner() {
        // Two pixels are kept for the row's border, and the result never goes below zero.
        return Math.max(0, height - 2);
    }

    public double gap() {
        return gap;
    }

    /** What one row costs: its height and the space below it. 0 when the row has no fixed height. */
    public double cellHeight() {
        return fixed() ? height + gap : 0;
    }

    /** The font the text is drawn at - the owner's, unless it was fitted to the row. */
    public double font() {
        return font;
    }

    /** The per-unit line's own size, kept in proportion to the title's. */
    public double perUnitFont() {
        return perUnitFont;
    }

    /** True when the per-unit line is shown. */
    public boolean perUnitShown() {
        return perUnitShown;
    }

    /** The photograph's side length; in a fixed row it never exceeds the row's inner height. */
    public int thumbSide() {
        // In a fixed row the thumbnail gets at least 8 pixels even when the inner height is
        // smaller.
        return (int) (fixed() ? Math.min(thumb, Math.max(8, inner())) : thumb);
    }

    /** The quantity column's width, scaled with the font when it was fitted. */
    public double qtyWidth() {
        // When fitting is on the title size is taken as positive; a size of 0 would give an
        // infinite or NaN ratio here.
        return fit ? Math.max(QTY_LEAST, Math.rint(QTY * font / fontSize)) : QTY;
    }

    /** The price column's width, scaled with the font when it was fitted. */
    public double priceWidth() {
        return fit ? Math.max(PRICE_LEAST, Math.rint(PRICE * font / fontSize)) : PRICE;
    }

    /** How far the title sits in beyond the theme's padding, never negative. */
    public double titleInset() {
        return Math.max(0, margin + padding - PADDING);
    }

    /** True when the gap or the margin differ from the theme's. */
    public boolean shaped() {
        return gap != GAP || margin != 0;
    }

    /** The CSS insets: nothing above, the margin on either side and the gap below. */
    public String insets() {
        return "0 " + number(margin) + " " + number(gap) + " " + number(margin);
    }

    /** The cell's inline style: only what differs from the theme's gap and padding. */
    public String cell() {
        StringBuilder s = new StringBuilder();
        if (gap != GAP) s.append(" -fx-border-width: 0 0 ").append(number(gap)).append(" 0;");
        // Padding is written only when margin plus padding differs from the theme's PADDING; its
        // top and bottom take GAP.
        if (margin + padding != PADDING) {
            s.append(" -fx-padding: ").append(GAP)
                    .append("px ").append(number(margin + padding))
                    .append("px ").append(GAP)
                    .append("px ").append(number(margin + padding)).append("px;");
        }
        return s.toString();
    }

    /** A number as the theme writes it: a whole number without a trailing {@code .0}. */
    private static String number(double value) {
        // Whole numbers lose their ".0", so 4.0 is written as 4 and 4.5 stays as it is.
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }
}
