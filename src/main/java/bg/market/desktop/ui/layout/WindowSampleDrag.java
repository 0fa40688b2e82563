package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillWindowLook;
import bg.market.desktop.ui.till.TillWindowShares;

import java.util.function.UnaryOperator;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * The sample window made draggable in the till editor - its whole surface is
 * the handle. Pressed near its bottom-right corner it is sized, anywhere else
 * it is moved; it always stays inside the till.
 */
final class WindowSampleDrag {

    /** The bottom-right strip - caught there the sample is sized, not moved. */
    static final double CORNER = 24;
    /** The smallest the sized sample may go, unless the till itself is smaller. */
    static final double LEAST_WIDTH = 240, LEAST_HEIGHT = 160;

    enum Mode {MOVE, SIZE}

    private Mode mode;
    private Point2D from;
    private Rectangle2D start, now;
    private double tillWidth, tillHeight;

    /** Take the sample up at the pointer - false when the press missed it. */
    boolean press(Region sample, Node till, double sceneX, double sceneY) {
        Point2D local = sample.sceneToLocal(sceneX, sceneY);
        // Presses outside the sample's layout bounds leave the previous drag state untouched.
        if (local == null || !sample.getLayoutBounds().contains(local)) {
            return false;
        }
        mode = modeAt(sample, local);
        from = till.sceneToLocal(sceneX, sceneY);
        tillWidth = till.getLayoutBounds().getWidth();
        tillHeight = till.getLayoutBounds().getHeight();
        // The sample's top-left in till coordinates; the start frame keeps its current width and
        // height.
        Point2D corner = till.sceneToLocal(sample.localToScene(0, 0));
        start = corner == null ? null
                : new Rectangle2D(corner.getX(), corner.getY(),
                sample.getWidth(), sample.getHeight());
        now = start;
        // False also when either point cannot be mapped into the till; dragTo then does nothing
        // until the next successful press.
        return from != null && start != null;
    }

    /** A grip by the bottom-right corner sizes; anywhere else it moves. */
    static Mode modeAt(Region sample, Point2D local) {
        // Both coordinates must fall in the last CORNER pixels; on a 300x200 sample that is x >=
        // 276 and y >= 176.
        return local.getX() >= sample.getWidth() - CORNER
                && local.getY() >= sample.getHeight() - CORNER
                ? Mode.SIZE : Mode.MOVE;
    }

    /** The cursor over the visible sample - null when the pointer is off it. */
    static Cursor cursorAt(Region sample, double sceneX, double sceneY) {
        if (sample == null || !sample.isVisible()) {
            return null;
        }
        Point2D local = sample.sceneToLocal(sceneX, sceneY);
        if (local == null || !sample.getLayoutBounds().contains(local)) {
            return null;
        }
        return modeAt(sample, local) == Mode.SIZE ? Cursor.SE_RESIZE : Cursor.MOVE;
    }

    /** Follow the pointer - the sample kept inside the till. */
    void dragTo(Region sample, Region till, double sceneX, double sceneY) {
        Point2D at = till.sceneToLocal(sceneX, sceneY);
        if (at == null || start == null) {
            return;
        }
        // Offsets are from the press point, always applied to the start frame, so rounding does
        // not build up over many drag events.
        now = moved(start, mode, at.getX() - from.getX(), at.getY() - from.getY(),
                till.getWidth(), till.getHeight());
        put(sample, till, now);
    }

    /** The start frame moved or sized by the pointer's offset, held inside the till. */
    static Rectangle2D moved(Rectangle2D start, Mode mode, double dx, double dy,
                             double tillWidth, double tillHeight) {
        if (mode == Mode.SIZE) {
            // The width is capped so the right edge stays in the till, but never below 240, or the
            // till width when that is smaller. E.g. till 800, x 600, pulled to 400 wide: capped to
            // 200, then raised to 240.
            double w = Math.max(Math.min(LEAST_WIDTH, tillWidth),
                    Math.min(start.getWidth() + dx, tillWidth - start.getMinX()));
            double h = Math.max(Math.min(LEAST_HEIGHT, tillHeight),
                    Math.min(start.getHeight() + dy, tillHeight - start.getMinY()));
            return new Rectangle2D(start.getMinX(), start.getMinY(), w, h);
        }
        // Clamped to the right and bottom first, then to 0, so a sample larger than the till sits
        // at the top-left.
        double x = Math.max(0, Math.min(start.getMinX() + dx, tillWidth - start.getWidth()));
        double y = Math.max(0, Math.min(start.getMinY() + dy, tillHeight - start.getHeight()));
        return new Rectangle2D(x, y, start.getWidth(), start.getHeight());
    }

    /** Let go: hand back the edit that writes the place and the size - none when nothing was taken. */
    UnaryOperator<TillLayout> drop(String window, String title) {
        Rectangle2D at = now;
        mode = null;
        start = null;
        now = null;
        // Till size is copied now, since the returned edit may run after the next press has
        // changed the fields.
        double width = tillWidth, height = tillHeight;
        // With no frame taken the edit is the identity, so dropping after a missed press writes
        // nothing.
        return at == null ? l -> l
                : l -> placed(l, window, title, at, width, height);
    }

    /** The place and size in pixels. */
    static TillLayout placed(TillLayout layout, String window, String title, Rectangle2D at) {
        // Values are rounded to whole pixels; the share overload writes these same rounded
        // numbers.
        TillLayout placed = TillWindowLook.set(layout, window, title, "windowLeft",
                (int) Math.round(at.getMinX()));
        placed = TillWindowLook.set(placed, window, title, "windowTop",
                (int) Math.round(at.getMinY()));
        placed = TillWindowLook.set(placed, window, title, "windowWidth",
                (int) Math.round(at.getWidth()));
        return TillWindowLook.set(placed, window, title, "windowHeight",
                (int) Math.round(at.getHeight()));
    }

    /** The place and size, each bound also written as a share of the till side. */
    static TillLayout placed(TillLayout layout, String window, String title, Rectangle2D at,
                             double tillWidth, double tillHeight) {
        TillLayout placed = placed(layout, window, title, at);
        placed = TillWindowShares.written(placed, window, title, "windowLeft",
                (int) Math.round(at.getMinX()), tillWidth);
        placed = TillWindowShares.written(placed, window, title, "windowTop",
                (int) Math.round(at.getMinY()), tillHeight);
        placed = TillWindowShares.written(placed, window, title, "windowWidth",
                (int) Math.round(at.getWidth()), tillWidth);
        return TillWindowShares.written(placed, window, title, "windowHeight",
                (int) Math.round(at.getHeight()), tillHeight);
    }

    /** Fix the sample to the frame's size and place it there, in the till's parent. */
    static void put(Region sample, Node till, Rectangle2D at) {
        // The frame is in till coordinates; the sample sits in the till's parent, hence the
        // conversion.
        Point2D on = till.localToParent(at.getMinX(), at.getMinY());
        // Min, pref and max are all fixed so the parent's layout cannot resize the sample away
        // from the frame.
        sample.setMinSize(at.getWidth(), at.getHeight());
        sample.setPrefSize(at.getWidth(), at.getHeight());
        sample.setMaxSize(at.getWidth(), at.getHeight());
        sample.relocate(on.getX(), on.getY());
        sample.resize(at.getWidth(), at.getHeight());
    }
}
