package bg.market.desktop.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Window;

/**
 * Touch scrolling helpers. A guard installed on every scene keeps a swipe from also acting
 * as a tap on the control it started on, and {@link #paged} makes a scroll pane follow the
 * finger and settle on stops.
 *
 * <h2>Tap versus swipe</h2>
 *
 * If the finger {@linkplain #isSwipe stays put} it is a tap and nothing is changed. If it
 * slides, the controls under the press and under the scroll start are disarmed, and the
 * release and the click that follow are taken where they would act.
 *
 * <h2>Flick sensitivity</h2>
 *
 * {@link #settle} carries a flick past the nearest {@linkplain #rowStops stop} to the next
 * one in the direction of the flick.
 */
public final class TouchScroll {

    /** How far a finger may move and still be a tap. */
    public static final double SWIPE_SLOP = 10;

    /** Share of the view a flick must travel to carry it to the next stop. */
    public static final double FLICK_SHARE = 0.06;

    private static final Object WINDOW_MARK = new Object();
    private static final Object SCENE_MARK = new Object();

    /**
     * Not synchronised; expected to be called on the FX thread.
     */
    private static boolean installed;

    private TouchScroll() {
    }

    // region installation

    /** Installs the guard on every existing window and on every window opened later. */
    public static void installEverywhere() {
        if (installed) {
            return;
        }
        installed = true;
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                change.getAddedSubList().forEach(TouchScroll::follow);
            }
        });
        Window.getWindows().forEach(TouchScroll::follow);
    }

    /** Guards the window's scene, and any scene it is given later. */
    private static void follow(Window window) {
        // The window's properties carry a mark so a window seen both in the list and by the
        // listener is followed only once.
        if (window.getProperties().putIfAbsent(WINDOW_MARK, Boolean.TRUE) != null) {
            return;
        }
        // A window whose scene is replaced gets the new scene guarded too; a null scene is skipped
        // by guard.
        window.sceneProperty().addListener((o, was, now) -> guard(now));
        guard(window.getScene());
    }

    /** Guards one scene; a scene is only guarded once. */
    static void guard(Scene scene) {
        // The mark in the scene's properties keeps filters from being added twice.
        if (scene == null || scene.getProperties().putIfAbsent(SCENE_MARK, Boolean.TRUE) != null) {
            return;
        }
        // One state per scene.
        Guard guard = new Guard();
        // Filters run before the controls' own handlers, so a swipe can disarm or eat events
        // before a button or cell acts on them.
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, guard::pressed);
        scene.addEventFilter(ScrollEvent.SCROLL_STARTED, guard::started);
        scene.addEventFilter(ScrollEvent.SCROLL, guard::scrolled);
        scene.addEventFilter(ScrollEvent.SCROLL_FINISHED, guard::finished);
        scene.addEventFilter(MouseEvent.MOUSE_RELEASED, guard::released);
        scene.addEventFilter(MouseEvent.MOUSE_CLICKED, guard::clicked);
    }

    /**
     * What one finger did between setting down and lifting. {@code active} is a direct scroll
     * in progress; {@code swiped} is whether the finger moved past {@link #SWIPE_SLOP}.
     */
    private static final class Guard {
        private Node pressed;
        private Node started;
        private boolean active;
        private double dx;
        private double dy;
        private boolean swiped;
        private boolean ended;
        /** Whether the next click follows a swipe and is to be eaten. */
        private boolean eatClick;

        void pressed(MouseEvent event) {
            pressed = nodeOf(event);
            ended = false;
            // A new press forgets any click left pending from an earlier swipe.
            eatClick = false;
        }

        void started(ScrollEvent event) {
            if (event.isDirect()) {
                begin(event);
            }
        }

        /**
         * Starts tracking a new scroll gesture. A swipe whose scroll has already finished keeps
         * its flag until the release.
         */
        private void begin(ScrollEvent event) {
            active = true;
            // If the previous scroll finished as a swipe and the finger is still down, the swipe
            // flag is kept so the release is still caught.
            if (!ended) {
                swiped = false;
            }
            ended = false;
            dx = 0;
            dy = 0;
            started = nodeOf(event);
        }

        void scrolled(ScrollEvent event) {
            // Only a direct scroll that is not inertia counts.
            if (!event.isDirect() || event.isInertia()) {
                return;
            }
            // A scroll without SCROLL_STARTED still begins a gesture.
            if (!active) {
                begin(event);
            }
            dx += event.getDeltaX();
            dy += event.getDeltaY();
            if (!swiped && isSwipe(dx, dy)) {
                swiped = true;
                // Both the pressed node and the scroll's start node are disarmed, as they may
                // differ.
                neutralise(pressed);
                neutralise(started);
            }
        }

        void finished(ScrollEvent event) {
            if (active) {
                active = false;
                // A swipe stays pending until the release that ends it.
                ended = swiped;
            }
        }

        void released(MouseEvent event) {
            // Only a release after a detected swipe, during the scroll or after it ended as one,
            // is touched; a tap passes through.
            if (!swiped || !(active || ended)) {
                return;
            }
            Node released = nodeOf(event);
            neutralise(pressed);
            neutralise(released);
            swiped = false;
            ended = false;
            eatClick = true;
            // Consumed only where the release would trigger something.
            if (releaseWouldAct(pressed != null ? pressed : released)) {
                event.consume();
            }
        }

        // Eats the single click that follows a swipe's release.
        void clicked(MouseEvent event) {
            if (eatClick) {
                eatClick = false;
                event.consume();
            }
        }
    }

    // endregion

    // region paged scrolling

    /** A view that scrolls between stops, driven by {@link #paged}. */
    public interface Pager {
        /** How far the view can move; zero or less means there is nothing to scroll. */
        double scrollable();

        /** Where the view is now. */
        double offset();

        /** Moves the view to the offset at once. */
        void moveTo(double offset);

        /** Animates the view to the offset. */
        void glideTo(double offset);

        /** The offsets the view may settle on. */
        List<Double> stops();

        /** The stop one page from {@code from} in {@code direction}. */
        double next(double from, int direction);

        /** Moves one page in {@code direction}. */
        void step(int direction);
    }

    private static Node nodeOf(Event event) {
        return event.getTarget() instanceof Node n ? n : null;
    }

    /** Disarms buttons and combo boxes from the node up, and hides open menu buttons. */
    private static void neutralise(Node leg) {
        // Walks up to the root, so a button that contains the touched node is disarmed too.
        for (Node n = leg; n != null; n = n.getParent()) {
            if (n instanceof ButtonBase b) {
                b.disarm();
            }
            if (n instanceof MenuButton m && m.isShowing()) {
                m.hide();
            }
            if (n instanceof ComboBoxBase<?> c) {
                c.disarm();
            }
        }
    }

    /** Whether a release on the node would act: a combo box, a list or table cell, or a menu item. */
    private static boolean releaseWouldAct(Node target) {
        for (Node n = target; n != null; n = n.getParent()) {
            if (n instanceof ComboBoxBase || n instanceof IndexedCell
                || n.getStyleClass().contains("menu-item")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wires {@code pane} to {@code pager}: a direct scroll follows the finger and settles on a
     * stop when it ends, inertia is dropped, a drag on the scroll bar settles on the nearest
     * stop, and each wheel notch steps one page.
     */
    public static void paged(ScrollPane pane, Orientation orientation, Pager pager) {
        boolean vertical = orientation == Orientation.VERTICAL;
        Hold hold = new Hold();

        pane.addEventFilter(ScrollEvent.SCROLL_STARTED, event -> {
            if (!event.isDirect() || pager.scrollable() <= 0) {
                return;
            }
            event.consume();
            // The start offset is taken here, before any finger movement.
            hold.take(pager, onScrollBar(event));
        });

        pane.addEventFilter(ScrollEvent.SCROLL_FINISHED, event -> {
            if (hold.holding) {
                event.consume();
                hold.letGo(pane, vertical, pager);
            }
        });

        // Mouse drags are kept from the pane unless they are on its scroll bar.
        pane.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            // Stops the pane's own drag-panning so only the pager moves the content.
            if (!onScrollBar(event)) {
                event.consume();
            }
        });

        pane.addEventFilter(ScrollEvent.SCROLL, event -> {
            if (event.isInertia()) {
                // The toolkit's own drift is dropped.
                event.consume();
                return;
            }
            if (event.isDirect()) {
                // With nothing to scroll and no hold, the event is left for outer panes.
                if (!hold.holding && pager.scrollable() <= 0) {
                    return;
                }
                event.consume();
                // A gesture whose SCROLL_STARTED was not seen.
                if (!hold.holding) {
                    hold.take(pager, onScrollBar(event));
                }
                // On the scroll bar the bar itself moves the view; only the release settles it.
                if (hold.onBar) {
                    return;
                }
                hold.dx += event.getDeltaX();
                hold.dy += event.getDeltaY();

                double scrollable = pager.scrollable();
                if (scrollable > 0) {
                    // The delta is in scene units; the pane's scale converts it.
                    double scale = vertical ? pane.getLocalToSceneTransform().getMyy()
                                            : pane.getLocalToSceneTransform().getMxx();
                    double offset = follow(pager.offset(),
                        vertical ? event.getDeltaY() : event.getDeltaX(), scale, scrollable);
                    pager.moveTo(offset);
                }
                return;
            }
            // An indirect scroll, such as a wheel notch, steps one page.
            hold.holding = false;
            // A horizontal pager falls back to the X delta when the wheel reports none on Y.
            double delta = !vertical && event.getDeltaY() == 0 ? event.getDeltaX()
                                                               : event.getDeltaY();
            if (delta == 0) {
                return;
            }
            event.consume();
            // A negative delta, wheel turned down, steps forward one page.
            pager.step(delta < 0 ? 1 : -1);
        });
    }

    /** Whether the event's target lies inside a scroll bar, before reaching a scroll pane. */
    private static boolean onScrollBar(Event event) {
        for (Node n = nodeOf(event); n != null; n = n.getParent()) {
            if (n instanceof ScrollBar) {
                return true;
            }
            if (n instanceof ScrollPane) {
                return false;
            }
        }
        return false;
    }

    /** One hold of a {@link #paged} pane: where it started and how far the finger moved. */
    private static final class Hold {
        private boolean holding;
        private boolean onBar;
        private double start;
        private double dx;
        private double dy;

        void take(Pager pager, boolean onBar) {
            holding = true;
            this.onBar = onBar;
            dx = 0;
            dy = 0;
            start = pager.offset();
            // Moving to the current offset stops any glide still running from an earlier release.
            pager.moveTo(start);
        }

        void letGo(ScrollPane pane, boolean vertical, Pager pager) {
            holding = false;
            if (pager.scrollable() <= 0) {
                return;
            }
            if (onBar) {
                pager.glideTo(nearest(pager.stops(), pager.offset()));
                return;
            }
            // The finger's total movement is judged by the same slop as the scene guard.
            if (!isSwipe(dx, dy)) {
                // Not a swipe: back to the stop nearest where the hold began.
                pager.glideTo(nearest(pager.stops(), start));
                return;
            }

            Bounds viewport = pane.getViewportBounds();
            double page = vertical ? viewport.getHeight() : viewport.getWidth();
            // Example: with a 500 pixel viewport a flick must travel 30 pixels past the start to
            // carry to the next stop.
            pager.glideTo(settle(pager.stops(), start, pager.offset(), page * FLICK_SHARE,
                pager.next(start, 1), pager.next(start, -1)));
        }
    }

    // endregion

    // region pure logic

    /** True when the finger moved far enough that it was a swipe rather than a tap. */
    public static boolean isSwipe(double dx, double dy) {
        return Math.hypot(dx, dy) > SWIPE_SLOP;
    }

    /**
     * The offset after a finger moved by {@code delta} in scene units, divided by the scale
     * and kept within {@code [0, scrollable]}.
     */
    public static double follow(double offset, double delta, double millimetre, double scrollable) {
        // A zero, tiny, infinite or NaN scale counts as 1.
        double scale = Math.abs(millimetre);
        // The negated comparison also catches NaN.
        if (!(scale > 1e-6) || Double.isInfinite(scale)) {
            scale = 1;
        }
        // Example: offset 100, delta 30, scale 1 gives 70; a negative scrollable clamps to 0.
        return Math.max(0, Math.min(Math.max(0, scrollable), offset - delta / scale));
    }

    /** The stop nearest the offset, or the offset itself when there are no stops. */
    public static double nearest(List<Double> stops, double offset) {
        if (stops == null || stops.isEmpty()) {
            return offset;
        }
        double best = stops.get(0);
        for (double stop : stops) {
            // Strictly less, so on a tie the earlier stop wins.
            if (Math.abs(stop - offset) < Math.abs(best - offset)) {
                best = stop;
            }
        }
        return best;
    }

    /**
     * Settles a released view on a stop. A move of more than {@code carry} whose nearest stop
     * does not lie beyond the origin goes on to {@code forward} or {@code back}; otherwise the
     * nearest stop is taken.
     *
     * @param carry   how far from the origin a flick must travel to carry the view
     * @param forward the next stop forward from the origin
     * @param back    the next stop back from the origin
     */
    public static double settle(List<Double> stops, double from, double offset, double carry,
                                double forward, double back) {
        double rest = nearest(stops, offset);
        double distance = offset - from;
        // A forward flick whose nearest stop fell back to or before the start is carried on, so a
        // short flick still moves a page.
        if (distance > carry && rest <= from) {
            return forward;
        }
        if (distance < -carry && rest >= from) {
            return back;
        }
        return rest;
    }

    /**
     * The stops for rows of the given pitch: 0, every row start short of the end, and the end
     * itself.
     */
    public static List<Double> rowStops(double pitch, double scrollable) {
        List<Double> stops = new ArrayList<>();
        stops.add(0d);
        // Zero, negative or NaN scrollable leaves only the 0 stop.
        if (!(scrollable > 0)) {
            return stops;
        }
        // A pitch of 1 or less gives no row stops, only 0 and the end.
        if (pitch > 1) {
            // Row starts within half a pixel of the end are left to the end stop.
            for (int row = 1; row * pitch < scrollable - 0.5; row++) {
                stops.add(row * pitch);
            }
        }
        stops.add(scrollable);
        return stops;
    }

    // endregion
}
