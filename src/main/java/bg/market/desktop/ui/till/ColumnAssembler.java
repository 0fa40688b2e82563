package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * How a column's bands are placed: their heights, the seams between them,
 * and which bands each view shows.
 */
public final class ColumnAssembler {

    public static final String BOTH  = "both";
    public static final String TILES = "tiles";
    /** The panel view. */
    public static final String PANEL = "panel";

    /** The values {@code showIn} may take. */
    public static final List<String> VIEWS = List.of(BOTH, TILES, PANEL);

    /**
     * The bands at the foot of a column. Two of them next to each other are
     * separated by the foot seam; {@link #seamBetween} keeps everything else on the gap.
     */
    static final Set<String> FOOT = Set.of("DARK_BAND", "ENTRY", "TOTAL");

    private ColumnAssembler() {}

    // ---- the model ---------------------------------------------------------

    /** A band as it actually sits - its height resolved, its seam above fixed. */
    public record Placed(
            TillLayout.Band band,
            int height,
            double seamBefore,
            String showIn) {

        public String type() {
            return band.type();
        }

        public boolean fill() {
            return band.height() != null && band.height().mode() == Height.Mode.FILL;
        }

        public boolean shownIn(boolean panel) {
            return BOTH.equals(showIn) || (panel ? PANEL : TILES).equals(showIn);
        }
    }

    /**
     * One column, placed in both of its views.
     *
     * @param budget the seam budget, or {@link SeamBudget#NONE} when none was computed
     */
    public record Column(
            String side,
            List<Placed> bands,
            double gap,
            double footSeam,
            SeamBudget budget) {

        public Column {
            bands = List.copyOf(bands);
        }

        public Placed fill() {
            return bands.stream().filter(Placed::fill).findFirst().orElse(null);
        }

        public Placed get(String type) {
            return bands.stream().filter(p -> p.type().equals(type)).findFirst().orElse(null);
        }

        /** The bands a view shows, each seam recomputed for THAT view's neighbours. */
        public List<Placed> shown(boolean panel) {
            List<Placed> out = new ArrayList<>();
            Placed prev = null;
            for (Placed b : bands) {
                if (!b.shownIn(panel)) {
                    continue;
                }
                // Seams are recomputed because hiding a band in one view gives its neighbours new
                // neighbours. Two foot bands that meet only once the band between them is hidden
                // get the foot seam in that view.
                double seam = prev == null ? 0 : seamBetween(prev.band(), b.band(), gap, footSeam);
                out.add(new Placed(b.band(), b.height(), seam, b.showIn()));
                prev = b;
            }
            return out;
        }

        /** Height of the bands above {@code fill}, seams included, plus the seam above {@code fill}. */
        public double above(boolean panel) {
            // With no fill band shown, this returns the full height of every shown band, seams
            // included.
            double sum = 0;
            for (Placed b : shown(panel)) {
                sum += b.seamBefore();
                if (b.fill()) {
                    return sum;
                }
                sum += b.height();
            }
            return sum;
        }

        /** Height of the bands below {@code fill}, seams included. */
        public double below(boolean panel) {
            double sum = 0;
            boolean seen = false;
            // With no fill band shown, nothing counts and the result is 0.
            for (Placed b : shown(panel)) {
                if (b.fill()) {
                    seen = true;
                    continue;
                }
                if (seen) {
                    sum += b.seamBefore() + b.height();
                }
            }
            return sum;
        }

        /**
         * The height {@code fill} receives in the given view: what is left of
         * {@code height} after the frame, the gaps, the budget and the other bands.
         *
         * @param height the whole available height
         * @param frame  the frame thickness on each side
         */
        public double fillHeight(
                double height,
                double frame,
                boolean panel) {
            // The result is not clamped and can be negative. Example: height 800, frame 4, gap 6,
            // budget 0 and 0, above 300, below 100 gives 800 - 8 - 12 - 400 = 380.
            return height
                    - 2 * frame
                    - 2 * gap
                    - budget.top()
                    - budget.bottom()
                    - above(panel)
                    - below(panel);
        }
    }

    /** Place a column, resolving aligned heights, and budget its seams against the frame. */
    public static Column assemble(TillLayout l, String side) {
        Column column = place(l, side, true);
        // The budget is computed from the tiles view only.
        SeamBudget budget = SeamBudget.of(l.frame().width(), column.gap(), column.above(false),
                column.below(false));
        return new Column(side, column.bands(), column.gap(), column.footSeam(), budget);
    }

    /**
     * The seam between two neighbours: the foot seam when both are foot bands,
     * the gap otherwise.
     */
    public static double seamBetween(TillLayout.Band above, TillLayout.Band below, double gap, double footSeam) {
        // Both neighbours must be foot bands. A foot band next to any other band keeps the
        // ordinary gap.
        return FOOT.contains(above.type()) && FOOT.contains(below.type()) ? footSeam : gap;
    }

    /** A band's view visibility as data - an out-of-set value reads as absent. */
    public static String showIn(TillLayout.Band b) {
        BandSpec.Type spec = BandSpec.of(b.type());
        BandSpec.Prop p = spec == null ? null : spec.prop("showIn");
        // A band type whose spec has no showIn property is always shown in both views.
        if (p == null) {
            return BOTH;
        }
        String v = b.text("showIn");
        // A missing or out-of-set value falls back to the spec's default.
        return VIEWS.contains(v) ? v : String.valueOf(p.fallback());
    }

    /** A band's own height in the assembled column. */
    public static int heightOf(TillLayout t, TillLayout.Band b) {
        Height h = b.height();
        if (h == null) {
            return 0;
        }
        return switch (h.mode()) {
            case PX    -> h.px();
            case ALIGN -> alignedHeight(t);
            // A fill band counts as zero here; its real size comes from fillHeight.
            case FILL  -> 0;
        };
    }

    /** The unrounded aligned height, or NaN when there is nothing to align. */
    public static double alignedHeightExact(TillLayout t) {
        double[] sums = alignSums(t);
        return sums == null ? Double.NaN : sums[1] - sums[0];
    }

    /**
     * The height of the aligned left band that makes the left column reach its
     * fill where the right column reaches its own, clamped to the header's limits.
     */
    public static int alignedHeight(TillLayout t) {
        BandSpec.Type header = BandSpec.of("HEADER");
        double[] sums = alignSums(t);
        if (sums == null) {
            // With nothing to align, the aligned band takes the header's minimum height.
            return header.minHeight();
        }
        double own = sums[0];
        double other = sums[1];
        // Subtracting 1e-9 before ceil stops float noise such as 10.0000000001 from rounding up a
        // whole pixel. Example: frame 4, gap 6 gives first 10; other 120 gives target 130; own 50
        // gives 70, then clamped to the header limits.
        double first = Math.ceil(t.frame().width() + t.metrics().gap() - 1e-9);
        double target = Math.ceil(first + other - 1e-9);
        int height = (int) Math.floor(target - first - own + 1e-9);
        return Math.max(header.minHeight(), Math.min(header.maxHeight(), height));
    }

    /** Shared fixed-height arithmetic up to, but excluding, the left fill claim. */
    private static double[] alignSums(TillLayout t) {
        // Placement runs without resolving aligned heights. Resolving would call heightOf, which
        // calls alignedHeight and would recurse back here.
        double other = place(t, "right", false).above(false);
        double own = 0;
        boolean alignedSeen = false;
        boolean fillSeen = false;
        for (Placed p : place(t, "left", false).shown(false)) {
            own += p.seamBefore();
            if (p.fill()) {
                fillSeen = true;
                break;
            }
            if (p.band().height() != null && p.band().height().mode() == Height.Mode.ALIGN) {
                alignedSeen = true;
                // The aligned band's own height is left out, but the seam above it has already
                // been counted.
                continue;
            }
            own += p.height();
        }
        // The result is null unless the tiles view of the left column shows an aligned band and
        // then a fill band.
        return alignedSeen && fillSeen ? new double[] { own, other } : null;
    }

    /**
     * Place a column's shown bands. Without {@code resolveAlign}, only pixel
     * heights are taken and every other band counts as zero.
     */
    private static Column place(TillLayout l, String side, boolean resolveAlign) {
        List<TillLayout.Band> src = "left".equals(side) ? l.columns().left() : l.columns().right();
        double gap = l.metrics().gap();
        double footSeam = l.metrics().footSeam();
        List<Placed> placed = new ArrayList<>();
        TillLayout.Band prev = null;
        for (TillLayout.Band raw : src) {
            // A hidden or unknown band is skipped and never seeds a seam.
            if (raw == null || BandSpec.of(raw.type()) == null || !raw.shown()) {
                continue;
            }
            double seam = prev == null
                    ? 0
                    : seamBetween(prev, raw, gap, footSeam);
            // Without resolution, only pixel heights count and every other band is placed at 0.
            int px = resolveAlign
                    ? heightOf(l, raw)
                    : raw.height() != null && raw.height().isPx() ? raw.px() : 0;
            placed.add(new Placed(raw, px, seam, showIn(raw)));
            prev = raw;
        }
        // The seam budget is added by assemble.
        return new Column(side, placed, gap, footSeam, SeamBudget.NONE);
    }
}
