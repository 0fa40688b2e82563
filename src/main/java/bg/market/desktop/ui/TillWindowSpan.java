package bg.market.desktop.ui;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;

/**
 * Sizes a window's area between the keys and the digits by a size setting.
 */
final class TillWindowSpan {

    /**
     * Size at which the area is exactly the keys.
     */
    static final double KEYS = .5;

    private TillWindowSpan() {}

    /**
     * Below {@link #KEYS} the keys' area is shortened in proportion; above it the
     * area spans the keys and digits across and grows in height toward both,
     * reaching them fully at 1.
     */
    static Bounds area(Bounds keys, Bounds digits, double size) {
        // NaN, or exactly 0.5, leaves the keys' bounds as they are.
        if (keys == null || size == KEYS || Double.isNaN(size)) {
            return keys;
        }
        if (size < KEYS) {
            // The height is scaled from the top and never below zero: a size of 0.25 gives half
            // the keys' height.
            return new BoundingBox(keys.getMinX(), keys.getMinY(), keys.getWidth(),
                keys.getHeight() * Math.max(0, size) / KEYS);
        }
        if (digits == null) {
            return keys;
        }
        double minX = Math.min(keys.getMinX(), digits.getMinX());
        double maxX = Math.max(keys.getMaxX(), digits.getMaxX());
        double minY = Math.min(keys.getMinY(), digits.getMinY());
        double maxY = Math.max(keys.getMaxY(), digits.getMaxY());
        // From 0.5 to 1 the share runs from 0 to 1; a size of 0.75 adds half the extra height that
        // spanning the digits would give. Sizes above 1 count as 1.
        double share = (Math.min(1, size) - KEYS) / KEYS;
        double height = keys.getHeight() + share * (maxY - minY - keys.getHeight());
        // The top edge moves to the higher of the two tops, and the area grows downward from
        // there.
        return new BoundingBox(minX, minY, maxX - minX, height);
    }
}
