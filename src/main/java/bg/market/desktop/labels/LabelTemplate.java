package bg.market.desktop.labels;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A label layout. Sizes are in millimetres, clamped between {@link #MIN_MM} and the A4 page,
 * and the {@link Sheet} says whether labels print one per page or as a grid on A4.
 */
public record LabelTemplate(
        String id,
        String name,
        double widthMm,
        double heightMm,
        /// Page geometry. {@link Sheet#SINGLE} is one label per page.
        Sheet sheet,
        List<LabelElement> elements,
        @JsonAnySetter @JsonAnyGetter Map<String, JsonNode> extra
) {

    /**
     * The floor for both label sides, so a zero, negative or mistyped size still yields a
     * printable label.
     */
    public static final double MIN_MM = 10;

    public static final double A4_WIDTH_MM = 210;
    public static final double A4_HEIGHT_MM = 297;

    public LabelTemplate {
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        if (name == null || name.isBlank()) name = "Етикет";
        // Width and height are capped by the A4 page even for single labels, so 300 × 40 becomes
        // 210 × 40.
        widthMm = clamp(widthMm, A4_WIDTH_MM);
        heightMm = clamp(heightMm, A4_HEIGHT_MM);
        sheet = sheet == null ? Sheet.SINGLE : sheet;
        // Elements and extra are copied into unmodifiable collections, so a caller's later changes
        // to its list do not reach the template.
        elements = elements == null ? List.of() : List.copyOf(elements);
        // Unknown JSON properties are kept here and written back on save, so fields this class
        // does not model survive a round trip.
        extra = extra == null || extra.isEmpty() ? Map.of() : Map.copyOf(extra);
    }

    public LabelTemplate(String id, String name, double widthMm, double heightMm,
                         Sheet sheet, List<LabelElement> elements) {
        this(id, name, widthMm, heightMm, sheet, elements, Map.of());
    }

    /**
     * NaN passes through unchanged, because Math.max and Math.min both return NaN.
     */
    private static double clamp(double mm, double max) {
        return Math.min(max, Math.max(MIN_MM, mm));
    }

    /// An empty template of the given size. {@link Sheet#SINGLE}, so its width is what gets printed.
    public static LabelTemplate blank(String name, double widthMm, double heightMm) {
        return new LabelTemplate(null, name, widthMm, heightMm, Sheet.SINGLE, List.of());
    }

    public LabelTemplate withName(String newName) {
        return new LabelTemplate(id, newName, widthMm, heightMm, sheet, elements, extra);
    }

    public LabelTemplate withSize(double newWidthMm, double newHeightMm) {
        return new LabelTemplate(id, name, newWidthMm, newHeightMm, sheet, elements, extra);
    }

    public LabelTemplate withSheet(Sheet newSheet) {
        return new LabelTemplate(id, name, widthMm, heightMm, newSheet, elements, extra);
    }

    public LabelTemplate withElements(List<LabelElement> newElements) {
        return new LabelTemplate(id, name, widthMm, heightMm, sheet, newElements, extra);
    }

    /// A copy with a fresh identity, so it saves as a new template instead of overwriting this one.
    public LabelTemplate copy(String newName) {
        // A null id makes the constructor draw a fresh UUID.
        return new LabelTemplate(null, newName, widthMm, heightMm, sheet, new ArrayList<>(elements), extra);
    }

    /// The template with every element shrunk and moved so it lies inside the label.
    public LabelTemplate fitted() {
        List<LabelElement> inside = new ArrayList<>();
        for (LabelElement e : elements) {
            // Size is cut first, so the position limit below is never negative: a 70 mm element on
            // a 62 mm label becomes 62 mm wide at x 0.
            double w = Math.min(e.wMm(), widthMm);
            double h = Math.min(e.hMm(), heightMm);
            double x = Math.max(0, Math.min(e.xMm(), widthMm - w));
            double y = Math.max(0, Math.min(e.yMm(), heightMm - h));
            // Unchanged elements keep their own instance rather than a rebuilt copy.
            inside.add(x == e.xMm() && y == e.yMm() && w == e.wMm() && h == e.hMm()
                    ? e
                    : e.at(x, y).sized(w, h));
        }
        return withElements(inside);
    }

    /// What the size field says: `62 × 62 мм` for a single label, and the sheet grid as well for A4.
    public String sizeText() {
        String size = mm(widthMm) + " × " + mm(heightMm) + " мм";
        return sheet.a4() ? size + ", лист A4 " + sheet.columns() + "×" + sheet.rows() : size;
    }

    /// A millimetre figure rounded to two decimals without trailing zeros: `62` stays `62`,
    /// `37.5` becomes `37,5`.
    public static String mm(double mm) {
        // Half-up at two decimals: 37.505 prints as 37,51 and 62.0 as 62, with a decimal comma.
        return BigDecimal.valueOf(mm).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString().replace('.', ',');
    }

    @JsonAnySetter
    @JsonAnyGetter
    public Map<String, JsonNode> extra() {
        return extra;
    }

    /// How the label sits on the page: one per page, or a grid of {@code columns × rows} on A4.
    public record Sheet(
            boolean a4,
            int columns,
            int rows,
            /// Where the grid starts, from the paper's edge.
            double leftMm,
            double topMm,
            /// The blank paper between two labels.
            double gapXMm,
            double gapYMm,
            @JsonAnySetter @JsonAnyGetter Map<String, JsonNode> extra
    ) {

        /// One label per page.
        public static final Sheet SINGLE = new Sheet(false, 1, 1, 0, 0, 0, 0);

        public Sheet {
            // Columns and rows are at least 1, which keeps the modulo and division in xMm and yMm
            // from dividing by zero.
            columns = Math.max(1, columns);
            rows = Math.max(1, rows);
            leftMm = Math.max(0, leftMm);
            topMm = Math.max(0, topMm);
            gapXMm = Math.max(0, gapXMm);
            gapYMm = Math.max(0, gapYMm);
            extra = extra == null || extra.isEmpty() ? Map.of() : Map.copyOf(extra);
        }

        public Sheet(boolean a4, int columns, int rows, double leftMm, double topMm, double gapXMm, double gapYMm) {
            this(a4, columns, rows, leftMm, topMm, gapXMm, gapYMm, Map.of());
        }

        public static Sheet a4(int columns, int rows, double leftMm, double topMm, double gapXMm, double gapYMm) {
            return new Sheet(true, columns, rows, leftMm, topMm, gapXMm, gapYMm);
        }

        /// Labels on one printed page: a whole grid on A4, exactly one otherwise.
        public int perPage() {
            return a4 ? columns * rows : 1;
        }

        /// The horizontal origin of a label's top-left corner, from the paper's edge.
        public double xMm(int index, double labelWidthMm) {
            if (!a4) return 0;
            // Cells fill row by row: with 3 columns, index 4 is column 1, row 1.
            return leftMm + index % columns * (labelWidthMm + gapXMm);
        }

        /// The vertical origin of a label's top-left corner, from the paper's edge.
        public double yMm(int index, double labelHeightMm) {
            if (!a4) return 0;
            // The row number is not limited by rows, so an index past the page runs below the
            // grid.
            return topMm + index / columns * (labelHeightMm + gapYMm);
        }

        /// Whether the grid fits on an A4 sheet.
        public boolean fitsA4(double labelWidthMm, double labelHeightMm) {
            if (!a4) return true;
            double right = leftMm + columns * labelWidthMm + (columns - 1) * gapXMm;
            double bottom = topMm + rows * labelHeightMm + (rows - 1) * gapYMm;
            // The 0.01 mm slack lets a grid that fills the page exactly pass despite floating
            // point error.
            return right <= A4_WIDTH_MM + 0.01 && bottom <= A4_HEIGHT_MM + 0.01;
        }

        @JsonAnySetter
        @JsonAnyGetter
        public Map<String, JsonNode> extra() {
            return extra;
        }
    }
}
