package bg.market.desktop.ui;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ButtonBase;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Reorders the managed, visible children of a horizontal {@link Pane} by
 * dragging. A snapshot "ghost" follows the pointer and a thin line shows the
 * drop slot. Escape or focus loss aborts a drag; a release too far off the
 * strip drops nothing.
 */
public final class DragReorder {

    static final double MOUSE_SLOP = 6;
    static final double TOUCH_SLOP = 10;
    static final Duration TOUCH_HOLD = Duration.millis(400);
    /** Pointer distance beyond the strip that cancels the drag on release. */
    static final double CANCEL_MARGIN = 40;
    static final double LINE_WIDTH = 3;

    public static final String DRAGGING = "module-tab-dragging";
    public static final String GHOST = "module-drag-ghost";
    public static final String SOURCE = "module-drag-source";
    public static final String DROP_LINE = "module-drop-line";
    public static final String ACTIVE = "module-strip-dragging";

    /** Called after a successful drop; {@code toIndex} is the item's new position. */
    @FunctionalInterface
    public interface Drop {
        void moved(Node item, int toIndex);
    }

    private final Pane strip;
    private final Drop onDrop;

    private final PauseTransition hold = new PauseTransition(TOUCH_HOLD);
    // Press state — armed on PRESSED, promoted to a drag by the slop or the hold.
    private Node pressed;
    private boolean touch;
    private double pressX, pressY;
    private double pointerX, pointerY;
    // Set when a drag starts; swallows the click and context menu ending the gesture.
    private boolean swallow;
    // Drag state — non-null only while a drag is active.
    private Node dragged;
    // Item of the last drag, kept until all buttons are up.
    private Node heldItem;
    private int from;
    private double grab;
    private ImageView ghost;
    private Region line;
    private Scene scene;
    private Window window;

    private final EventHandler<KeyEvent> escape = e -> {
        if (e.getCode() == KeyCode.ESCAPE) {
            cancel();
            e.consume();
        }
    };
    private final ChangeListener<Boolean> focusLost = (obs, was, focused) -> {
        if (!focused) {
            cancel();
        }
    };

    private DragReorder(Pane strip, Drop onDrop) {
        this.strip = strip;
        this.onDrop = onDrop;
    }

    /** Installs drag-to-reorder on {@code strip}. */
    public static void install(Pane strip, Drop onDrop) {
        DragReorder drag = new DragReorder(strip, onDrop);
        drag.hold.setOnFinished(e -> {
            // Only a press that is still armed, not dragging and not already swallowed becomes a
            // drag when the hold timer fires.
            if (drag.pressed != null && drag.dragged == null && !drag.swallow) {
                drag.start();
            }
        });
        strip.addEventFilter(MouseEvent.MOUSE_PRESSED, drag::pressed);
        strip.addEventFilter(MouseEvent.MOUSE_DRAGGED, drag::dragged);
        strip.addEventFilter(MouseEvent.MOUSE_RELEASED, drag::released);
        strip.addEventFilter(MouseEvent.MOUSE_CLICKED, drag::clicked);
        strip.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> {
            if (drag.dragged != null || drag.swallow) {
                e.consume();
            }
        });
    }

    private void pressed(MouseEvent e) {
        if (dragged != null) {
            // A drag is torn down with no drop, and this press does not arm a new one.
            cancel(); // a press mid-drag is anomalous — fail safe
            return;
        }
        hold.stop();
        swallow = false;
        pressed = null;
        // Only primary-button presses on a direct, managed, visible child of the strip arm a drag.
        Node item = e.getButton() == MouseButton.PRIMARY ? itemAt(e.getTarget()) : null;
        if (item == null) {
            return;
        }
        pressed = item;
        touch = e.isSynthesized();
        track(e);
        pressX = pointerX;
        pressY = pointerY;
        if (touch) {
            hold.playFromStart(); // long-press before the drag may start
        }
    }

    private void dragged(MouseEvent e) {
        if (pressed == null) {
            return;
        }
        track(e);
        if (dragged == null) {
            if (swallow) {
                return;
            }
            if (touch) {
                // Moving past the slop before the hold fires means scrolling.
                if (Math.hypot(pointerX - pressX, pointerY - pressY) > TOUCH_SLOP) {
                    hold.stop();
                    pressed = null;
                }
                return;
            }
            // The mouse slop is horizontal only, since the strip reorders along x. Vertical jitter
            // never starts a drag.
            if (Math.abs(pointerX - pressX) < MOUSE_SLOP) {
                return;
            }
            start();
            // The start is refused when the pressed item is no longer among the items, for example
            // after it was hidden or removed mid-press.
            if (dragged == null) {
                return;
            }
        }
        follow();
        // Consuming drag events keeps children such as scroll panes or buttons from reacting while
        // the ghost moves.
        e.consume();
    }

    private void released(MouseEvent e) {
        hold.stop();
        // The press state is cleared when a touch press turns into a scroll. The last dragged item
        // is remembered so a later release can still disarm it.
        Node item = pressed != null ? pressed : heldItem;
        pressed = null;
        // The button state after the release shows whether other buttons are still down. The held
        // item is cleared only once none are.
        boolean allUp = !e.isPrimaryButtonDown() && !e.isSecondaryButtonDown() && !e.isMiddleButtonDown();
        if (dragged != null) {
            track(e);
            // A touch drag starts from the hold alone, so a release still within the touch slop is
            // a long press with no movement. It ends the drag without a drop and lets the click
            // through.
            if (touch && Math.hypot(pointerX - pressX, pointerY - pressY) <= TOUCH_SLOP) {
                finish(); // press held in place: plain tap
                swallow = false;
                heldItem = null;
                return;
            }
            int gap = gap();
            int from = this.from;
            Node moved = dragged;
            finish();
            disarm(item);
            // gap == from or gap == from + 1 both describe "back where it started".
            if (gap >= 0 && gap != from && gap != from + 1) {
                onDrop.moved(moved, gap > from ? gap - 1 : gap);
            }
        } else if (swallow) {
            disarm(item);
        }
        if (allUp) {
            heldItem = null;
        }
    }

    private void clicked(MouseEvent e) {
        if (swallow) {
            e.consume();
            // A click can still arrive while other buttons are held. Swallowing continues until
            // every button is up.
            if (!e.isPrimaryButtonDown() && !e.isSecondaryButtonDown() && !e.isMiddleButtonDown()) {
                swallow = false;
            }
        }
    }

    private void start() {
        List<Node> items = items();
        // The index is taken among managed, visible items only, the same list gap() measures
        // against.
        from = items.indexOf(pressed);
        if (from < 0) {
            pressed = null;
            return;
        }
        dragged = pressed;
        heldItem = pressed;
        swallow = true;
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        // The source style is applied and its CSS forced only for the snapshot, so the ghost shows
        // that style. It is then removed again.
        dragged.getStyleClass().add(SOURCE); // snapshot under the source style
        dragged.applyCss();
        ghost = new ImageView(dragged.snapshot(params, null));
        dragged.getStyleClass().remove(SOURCE);
        dragged.applyCss();
        ghost.getStyleClass().add(GHOST);
        ghost.setOpacity(0.85);
        ghost.setEffect(new DropShadow(12, 0, 3, Color.rgb(0, 0, 0, 0.55)));
        ghost.setManaged(false);
        ghost.setMouseTransparent(true);

        Bounds b = dragged.getBoundsInParent();
        // The grab offset keeps the ghost fixed under the point where it was pressed, not snapped
        // to its left edge.
        grab = pressX - b.getMinX();
        // The ghost stays on the item's row and only its x follows the pointer.
        ghost.setLayoutY(b.getMinY());
        line = new Region();
        line.getStyleClass().add(DROP_LINE);
        line.setManaged(false);
        line.setMouseTransparent(true);
        line.setVisible(false);
        // Ghost and line are unmanaged, so adding them does not relayout the strip. Being neither
        // visible-managed items, they are also left out of items().
        strip.getChildren().addAll(ghost, line);

        dragged.getStyleClass().add(DRAGGING);
        strip.getStyleClass().add(ACTIVE);
        scene = strip.getScene();
        if (scene != null) {
            // Filter on the scene: Escape anywhere aborts, and the capture leg
            // sees the key before any child (e.g. a focused tab) consumes it.
            scene.addEventFilter(KeyEvent.KEY_PRESSED, escape);
            window = scene.getWindow();
            if (window != null) {
                window.focusedProperty().addListener(focusLost);
            }
        }
        follow();
    }

    private void follow() {
        double ghostWidth = ghost.getLayoutBounds().getWidth();
        // The ghost is clamped to the strip. If the strip is narrower than the ghost, the left
        // edge wins at 0.
        ghost.setLayoutX(Math.max(0, Math.min(pointerX - grab, strip.getWidth() - ghostWidth)));
        int gap = gap();
        // Dropping just before or after the dragged item changes nothing, so no line is shown
        // there.
        if (gap < 0 || gap == from || gap == from + 1) {
            line.setVisible(false);
            return;
        }
        List<Node> items = items();
        // A gap past the last item draws the line at that item's right edge.
        double x = gap < items.size()
                ? items.get(gap).getBoundsInParent().getMinX()
                : items.get(items.size() - 1).getBoundsInParent().getMaxX();
        // The line is centred on the slot edge and clamped inside the strip. An x of 0 gives a
        // line at 0 to 3, not at -1.5.
        line.resizeRelocate(Math.max(0, Math.min(x - LINE_WIDTH / 2, strip.getWidth() - LINE_WIDTH)),
                0, LINE_WIDTH, strip.getHeight());
        line.setVisible(true);
    }

    /** Slot index among the items, or -1 when the pointer is beyond the cancel margin. */
    private int gap() {
        if (pointerY < -CANCEL_MARGIN || pointerY > strip.getHeight() + CANCEL_MARGIN) {
            return -1;
        }
        List<Node> items = items();
        for (int i = 0; i < items.size(); i++) {
            Bounds b = items.get(i).getBoundsInParent();
            // An item's slot flips at its horizontal midpoint. A pointer before the middle of item
            // i drops in front of it.
            if (pointerX < (b.getMinX() + b.getMaxX()) / 2) {
                return i;
            }
        }
        // Past the middle of the last item, the gap is the end slot, one past the last index.
        return items.size();
    }

    /**
     * This does nothing when no drag is active, so Escape or focus loss outside a drag has no
     * effect.
     */
    private void cancel() {
        if (dragged != null) {
            finish();
        }
    }

    private void finish() {
        hold.stop();
        // A drag aborted by Escape or focus loss leaves swallow set, so the click ending the
        // gesture is still consumed.
        strip.getChildren().removeAll(ghost, line);
        dragged.getStyleClass().remove(DRAGGING);
        strip.getStyleClass().remove(ACTIVE);
        if (scene != null) {
            scene.removeEventFilter(KeyEvent.KEY_PRESSED, escape);
        }
        if (window != null) {
            window.focusedProperty().removeListener(focusLost);
        }
        // Clearing scene and window here makes finish() safe to follow cancel() without removing
        // the listeners twice.
        dragged = null;
        ghost = null;
        line = null;
        scene = null;
        window = null;
    }

    private void track(MouseEvent e) {
        // The pointer is kept in strip coordinates, matching the children's parent bounds,
        // whichever node got the event.
        Point2D p = strip.sceneToLocal(e.getSceneX(), e.getSceneY());
        pointerX = p.getX();
        pointerY = p.getY();
    }

    private List<Node> items() {
        return strip.getChildren().stream().filter(n -> n.isManaged() && n.isVisible()).toList();
    }

    private Node itemAt(Object target) {
        Node n = target instanceof Node node ? node : null;
        while (n != null) {
            if (n.getParent() == strip) {
                return n.isManaged() && n.isVisible() ? n : null;
            }
            n = n.getParent();
        }
        return null;
    }

    /** Keeps a pressed button from firing its action at the end of the gesture. */
    private static void disarm(Node item) {
        if (item instanceof ButtonBase button) {
            button.disarm();
        }
    }
}
