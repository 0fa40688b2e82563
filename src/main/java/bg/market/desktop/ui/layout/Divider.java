package bg.market.desktop.ui.layout;

import java.util.List;

import javafx.geometry.Bounds;

/**
 * Геометрията на разделителя между касата и сметката: делът на сметката от плъзгането, мястото на шева и
 * дали показалецът е върху шева.
 */
final class Divider {

    /** Минимална ширина на ивицата за хващане на шева. */
    static final double HIT_WIDTH = 24;

    private Divider() {}

    /**
     * Нов дял на сметката от позицията на показалеца. {@code billSide} е {@code "right"} или друго (ляво).
     * Суровият дял минава през {@link Snap}.
     */
    static double share(double mouseX, double tillX, double tillWidth, String billSide,
                        boolean free, double designWidth) {
        // A zero or negative width would divide by zero, so the default share of 0.30 is used.
        if (tillWidth <= 0) return 0.30;
        // On the right the share is measured from the right edge: tillX 0, width 1000, mouse at
        // 700 gives 0.30.
        double raw = "right".equals(billSide)
                ? (tillX + tillWidth - mouseX) / tillWidth
                : (mouseX - tillX) / tillWidth;
        return Snap.share(raw, free, 0.3, 0.6, designWidth);
    }

    /** Къде стои шевът при даден дял на сметката. */
    static double edgeX(double share, double tillX, double tillWidth, String billSide) {
        // The inverse of share(): share 0.30 with the bill on the right puts the seam at tillX +
        // 700 for a width of 1000.
        return "right".equals(billSide) ? tillX + tillWidth - share * tillWidth : tillX + share * tillWidth;
    }

    /** Дали показалецът е в ивицата около шева - поне {@link #HIT_WIDTH} широка. */
    static boolean hits(double mouseX, double gapLeft, double gapRight) {
        double seam = (gapLeft + gapRight) / 2;
        // The grab band is the gap itself or 24 px, whichever is wider, centred on the gap's
        // midpoint.
        double half = Math.max(HIT_WIDTH, gapRight - gapLeft) / 2;
        return Math.abs(mouseX - seam) <= half;
    }

    /** Същото, но не и когато показалецът е върху някоя от дадените хващачки. */
    static boolean hits(double mouseX, double mouseY, double gapLeft, double gapRight,
                        java.util.List<Bounds> points) {
        if (!hits(mouseX, gapLeft, gapRight)) return false;
        for (Bounds point : points) {
            // Handles sit on the seam, so a press over one goes to the handle, not the divider;
            // null entries are skipped.
            if (point != null && point.contains(mouseX, mouseY)) return false;
        }
        return true;
    }

    /** Показанието над шева: делът в проценти. */
    static String label(double share) {
        // Rounded to one decimal: 0.3456 gives 34.6 %.
        return PropertyPanel.number(Math.round(share * 1000) / 10.0 /* процент с един знак */) + " %";
    }
}
