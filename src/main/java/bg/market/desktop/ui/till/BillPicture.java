package bg.market.desktop.ui.till;

/**
 * The arithmetic behind the order-list background's adjustments: where the photograph
 * sits, how far it is zoomed, and what a mouse drag is worth in percent.
 */
public final class BillPicture {

    /** Percent of the padding box, as every photograph setting is measured. */
    public static final double CENTRE = 50.0;

    /** The zoom runs from a fit to a four-fold close-up, in steps of five percent. */
    public static final double LEAST_ZOOM = 100.0;
    public static final double MOST_ZOOM = 400.0;
    public static final double ZOOM_STEP = 5.0;

    private BillPicture() {}

    /** Where the photograph lands and how big the tile inside it is, once the zoom is in. */
    public record Placement(double width, double height, double x, double y) {}

    /**
     * Scales and places the photograph inside the padding box, with the position given in
     * percent of the free space.
     */
    public static Placement place(String fit, double w, double h, double iw, double ih,
                                  double x, double y, double zoom) {
        // Any fit not named here covers the box: the larger ratio fills both sides and crops the
        // overflow, where contain uses the smaller one and shows the whole picture.
        double scale = switch (fit) {
            case "contain" -> Math.min(w / iw, h / ih);
            case "center" -> Math.min(1, Math.min(w / iw, h / ih));
            // A tile is scaled so that three of them span the box width.
            case "tile" -> w / 3 / iw;
            default -> Math.max(w / iw, h / ih);
        };
        x = limit(x, 0, 100);
        y = limit(y, 0, 100);
        // A zoom below 100 would shrink the image below its fit.
        scale *= limit(zoom, LEAST_ZOOM, MOST_ZOOM) / LEAST_ZOOM;

        double width = iw * scale;
        double height = ih * scale;
        if ("tile".equals(fit)) {
            // A decoration repeats: only the offset matters, and it must wrap the tile.
            return new Placement(width, height, shifted(x, width), shifted(y, height));
        }

        // Position is a percent of the space left over, so 50 centres the picture: in a 400-wide
        // box with a 600-wide image, (400 - 600) * 0.5 = -100.
        double free = 0;   // the edge the padding box starts at
        return new Placement(width, height,
                (w - width) * x / 100 + free,
                (h - height) * y / 100 + 0);
    }

    /**
     * How far the photograph can travel, in pixels, at the given zoom; for a tiled
     * photograph, one tile length.
     */
    public static double[] travel(String fit, double w, double h, double iw, double ih, double zoom) {
        Placement drawn = place(fit, w, h, iw, ih, CENTRE, CENTRE, zoom);
        return "tile".equals(fit)
                ? new double[] {drawn.width(), drawn.height()}   // a decoration has no edge
                : new double[] {w - drawn.width(), h - drawn.height()};
    }

    /**
     * A drag's movement in percent of what the photograph may travel, added to the previous
     * position and rounded to a tenth.
     */
    public static double moved(double was, double pixels, double travel) {
        // Travel under half a pixel means the picture already fits that side exactly, and dividing
        // by it would blow the position up.
        if (Math.abs(travel) < 0.5) return was;   // nothing to move: the photograph is pinned
        // Travel can be negative when the picture is larger than the box, so the sign of the drag
        // is flipped there automatically.
        double now = was + 100.0 * pixels / travel;
        return Math.round(limit(now, 0, 100) * 10) / 10.0;
    }

    /**
     * The next zoom stop a wheel turn makes. An off-grid value is first snapped to the grid
     * away from the direction of the turn, so each notch moves to the next stop it points at.
     */
    public static double zoomed(double was, int notches) {
        // For example, from 103 one notch up snaps down to 100 and lands on 105, while one notch
        // down snaps up to 105 and lands on 100.
        double onGrid = notches > 0 ? Math.floor(was / ZOOM_STEP) * ZOOM_STEP
                : Math.ceil(was / ZOOM_STEP) * ZOOM_STEP;
        return limit(onGrid + notches * ZOOM_STEP, LEAST_ZOOM, MOST_ZOOM);
    }

    /** Wraps a tile's offset into one tile length. */
    private static double shifted(double percent, double tile) {
        double offset = (percent - CENTRE) / 100 * tile;
        // Java's % keeps the sign of the dividend, so the tile is added and the remainder is taken
        // again to land in [0, tile); for example, -30 on a 100 tile gives 70.
        return ((offset % tile) + tile) % tile;
    }

    private static double limit(double value, double least, double most) {
        return Math.max(least, Math.min(most, value));
    }
}
