/*
 * Measures how much two rectangles overlap, decides whether a window lies mostly inside one area,
 * and rounds JavaFX rectangles to AWT ones.
 */
package bg.market.desktop;

import java.awt.Rectangle;

import javafx.geometry.Rectangle2D;

final class ScreenGeometry {

    private ScreenGeometry() {}

    /**
     * Returns the intersection area, 0 when the rectangles are disjoint: (0,0,100,100) and
     * (50,50,100,100) give 50 × 50 = 2500.
     */
    static double overlapArea(Rectangle2D a, Rectangle2D b) {
        double w = Math.min(a.getMaxX(), b.getMaxX()) - Math.max(a.getMinX(), b.getMinX());
        double h = Math.min(a.getMaxY(), b.getMaxY()) - Math.max(a.getMinY(), b.getMinY());
        return Math.max(0, w) * Math.max(0, h);
    }

    /**
     * True only when at least 90% of a window with positive area overlaps; a zero-area window
     * gives false.
     */
    static boolean confidentlyOnOneScreen(double overlapArea, double windowArea) {
        return windowArea > 0 && overlapArea / windowArea >= 0.90;
    }

    static Rectangle toAwt(Rectangle2D r) {
        return new Rectangle(
                (int) Math.round(r.getMinX()), (int) Math.round(r.getMinY()),
                (int) Math.round(r.getWidth()), (int) Math.round(r.getHeight()));
    }
}
