package bg.market.desktop.ui.till;

public record SeamBudget(double top, double bottom, double fillTop, double fillBottom) {

    public static final SeamBudget NONE = new SeamBudget(0, 0, 0, 0);

    public static SeamBudget of(double frame, double edge, double above, double below) {
        double top = up(frame + edge);
        double bottom = up(frame + edge);
        // The fill offsets add the seam snap and the extra gap, then snap again, e.g. frame 0.5,
        // edge 0.25, above 1 gives top 0.25 and fillTop up(2.0) = 0.
        double fillTop = up(frame + edge + top + above);
        double fillBottom = up(frame + edge + bottom + below);
        return new SeamBudget(top, bottom, fillTop, fillBottom);
    }

    // Distance up to the next whole pixel, or zero when the position already sits on one.
    static double up(double position) {
        // The 1e-9 slack keeps values a rounding error past a whole pixel from snapping a full
        // pixel further, e.g. 3.0000000001 gives 0, not 0.9999999999.
        double rest = Math.ceil(position - 1e-9) - position;
        return rest < 1e-9 ? 0 : rest;
    }
}
