package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.FreePlace;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillWindowParts;
import bg.market.desktop.ui.till.TillWindows;

import java.util.function.UnaryOperator;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * Местене на част от прозорец в образеца с мишката или с клавиши. Мястото се пази като дял от размера на
 * образеца в ключовете {@code x} и {@code y} на частта чрез {@code TillWindows.set}.
 */
final class WindowPartDrag {

    /** Стъпка в пиксели при местене с клавиш; с Shift - по-голямата. */
    static final double STEP = 1.0;
    static final double SHIFT_STEP = 10.0;

    /** Образецът, влачената част и нейният ключ, докато трае влаченето. */
    private Region sample;
    private Node node;
    private String id;

    /** Разстоянието от ъгъла на частта до курсора при натискане и текущото място на частта. */
    private Point2D grab;
    private Point2D now;

    /** Започва влаченето, като запомня къде в частта е хваната. */
    void press(Region sample, Node node, String id, double sceneX, double sceneY) {
        this.sample = sample;
        this.node = node;
        this.id = id;
        Point2D pointer = sample.sceneToLocal(sceneX, sceneY);
        Point2D at = placeOf(sample, node);
        // Keeping the offset from the part's corner stops the part from jumping so that its corner
        // lands under the cursor.
        this.grab = pointer.subtract(at);
        // The place is cleared on each press, so a press without a move drops as a no-op.
        now = null;
    }

    /** Мести частта след курсора, в рамките на образеца. */
    void dragTo(double sceneX, double sceneY) {
        if (sample == null) {
            return;
        }
        Point2D to = clamp(sample, node, sample.sceneToLocal(sceneX, sceneY).subtract(grab));
        // Цели пиксели.
        now = new Point2D(Math.round(to.getX()), Math.round(to.getY()));
        Point2D fixed = now;
        // The fixed point is copied into a final local for the lambda; the part is held there
        // whatever the sample's size.
        FreePlace.hold(node, sample, (w, h) -> fixed);
    }

    /** Ключът на влачената част. */
    String id() {
        return id;
    }

    /**
     * Промяна, която записва новото място на частта, или промяна без действие, ако частта не е местена.
     * Прекратява влаченето.
     */
    UnaryOperator<TillLayout> drop(String window, String title) {
        // The fields are copied before being cleared, because the returned change runs later and
        // needs the drag's values.
        Point2D at = now;
        Region on = sample;
        String part = id;
        sample = null;
        node = null;
        now = null;
        // The sample's size is read when the change is applied, not at drop time.
        return at == null ? l -> l : l -> placed(l, window, title, part, at, on.getWidth(), on.getHeight());
    }

    /**
     * Промяна, която мести частта с {@code dx}/{@code dy}. Тръгва от мястото, записано в разкладката, а ако
     * няма такова - от показаното.
     */
    static UnaryOperator<TillLayout> nudge(Region sample, Node node, String window, String title, String id,
                                           double dx, double dy) {
        // The size and the shown place are captured now. The stored x/y shares are read from
        // whatever layout the change later receives.
        double width = sample.getWidth();
        double height = sample.getHeight();
        Point2D shown = placeOf(sample, node);
        return l -> {
            Object x = TillWindows.own(l, window, title, TillWindowParts.key(id, "x"));
            Object y = TillWindows.own(l, window, title, TillWindowParts.key(id, "y"));
            // Only when both x and y are numbers is the stored place used. Example: shares 0.25
            // and 0.5 in a 400x200 sample give the point (100, 100).
            Point2D from = (x instanceof Number sx && y instanceof Number sy)
                    ? new Point2D(sx.doubleValue() * width, sy.doubleValue() * height)
                    : shown;
            return placed(l, window, title, id, clamp(sample, node, from.add(dx, dy)), width, height);
        };
    }

    /**
     * Записва мястото в пиксели като дял от размера на образеца. Без положителен размер разкладката остава
     * същата.
     */
    static TillLayout placed(TillLayout layout, String window, String title, String id, Point2D at,
                             double width, double height) {
        if (width <= 0 || height <= 0) {
            return layout;
        }
        TillLayout placed = TillWindows.set(layout, window, title,
                TillWindowParts.key(id, "x"), share(at.getX() / width));
        return TillWindows.set(placed, window, title,
                TillWindowParts.key(id, "y"), share(at.getY() / height));
    }

    /** Горният ляв ъгъл на частта в координатите на образеца. */
    static Point2D placeOf(Region sample, Node node) {
        Bounds b = sample.sceneToLocal(node.localToScene(node.getLayoutBounds()));
        return new Point2D(b.getMinX(), b.getMinY());
    }

    /** Държи частта изцяло в образеца. */
    private static Point2D clamp(Region sample, Node node, Point2D at) {
        Bounds own = node.getLayoutBounds();
        // When the part is wider than the sample, max(0, ...) wins and the part sits at 0.
        double x = Math.max(0, Math.min(at.getX(), sample.getWidth() - own.getWidth()));
        double y = Math.max(0, Math.min(at.getY(), sample.getHeight() - own.getHeight()));
        return new Point2D(x, y);
    }

    /** Дял между 0 и 1, закръглен до шест знака. */
    private static double share(double value) {
        // Clamped to [0, 1] and rounded to six places; for example 123/400 gives 0.3075.
        return Math.round(Math.max(0, Math.min(1, value)) * 1_000_000) / 1_000_000.0;
    }
}
