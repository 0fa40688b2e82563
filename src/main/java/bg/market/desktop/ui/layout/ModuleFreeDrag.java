package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.looks.LookFree;
import bg.market.desktop.ui.looks.LookKeys;
import bg.market.desktop.ui.looks.ModuleLookDoc;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.IndexedCell;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/** Free dragging in the module designer: a free button follows the mouse
 *  from its grab point; near another control's edge or center it snaps to
 *  it, otherwise it lands on a grid. Each move is a live preview; the
 *  release decides the place. */
final class ModuleFreeDrag {

    /** The grid step used when no edge is near. */
    static final double GRID = 4;
    /** How near an edge must be for the button to snap to it. */
    static final double SNAP = 6;

    private ModuleLookDoc.Free from;
    private Region in;
    private double startX, startY, width, height, x, y;
    private double[] edgesX = new double[0];
    private double[] edgesY = new double[0];

    /** Open the press on a free button - {@code false} for everything
     *  else, so the plain selection keeps its ways. */
    boolean start(Node picked) {
        Node node = LookFree.freeTarget(picked);
        // Cleared first, so a press that fails below leaves no drag active from an earlier press.
        from = null;
        ModuleLookDoc.Free shown = LookFree.shown(node);
        Region container = shown == null ? null
                : LookFree.container(node, shown.in());
        Point2D at = container == null ? null
                : LookFree.where(node, shown.in());
        if (at == null) {
            return false;
        }
        from = shown;
        in = container;
        startX = x = at.getX();
        startY = y = at.getY();
        width = node.getLayoutBounds().getWidth();
        height = node.getLayoutBounds().getHeight();
        List<Double> xs = new ArrayList<>();
        List<Double> ys = new ArrayList<>();
        // Edges are gathered once at the press; nodes that move during the drag keep their old
        // edges.
        edges(in, node, in, xs, ys, new int[] {0});
        edgesX = xs.stream().mapToDouble(Double::doubleValue).toArray();
        edgesY = ys.stream().mapToDouble(Double::doubleValue).toArray();
        return true;
    }

    boolean active() {
        return from != null;
    }

    /** One drag move: place the free button where the mouse moved it from
     *  its grab point, snap it to the edges (unless snapping is off),
     *  preview it and return the status text. Press and mouse points are
     *  taken in scene coordinates. */
    String dragTo(Node picked, double pressX, double pressY,
                  double sceneX, double sceneY,
                  double zoom, boolean off) {
        Point2D press = in.sceneToLocal(pressX, pressY);
        Point2D to = in.sceneToLocal(sceneX, sceneY);
        if (press == null || to == null) {
            return null;
        }
        /* The snap distance stays the same on screen at any zoom. */
        double near = SNAP / Math.max(0.05, zoom);
        double[] snapped = snap(startX + to.getX() - press.getX(),
                startY + to.getY() - press.getY(),
                width, height, edgesX, edgesY, near, off);
        // The snapped place is clamped after snapping, so a snap past the container edge is pulled
        // back inside.
        Point2D kept = LookFree.clamp(in, snapped[0], snapped[1],
                width, height);
        x = kept.getX();
        y = kept.getY();
        LookFree.preview(LookFree.freeTarget(picked), x, y);
        return "Свободно: X " + PropertyPanel.number(x)
                + " · Y " + PropertyPanel.number(y)
                + " т." + (off ? " (без прилепване)" : "");
    }

    /** Close the drag: when done, the dragged place is returned; otherwise
     *  the preview returns to the starting place and {@code null} is
     *  returned. */
    double[] end(Node picked, boolean done) {
        ModuleLookDoc.Free was = from;
        from = null;
        if (was == null) {
            return null;
        }
        if (!done) {
            LookFree.preview(LookFree.freeTarget(picked), was);
            return null;
        }
        return new double[] {x, y};
    }

    /** Where the live drag leaves the button - for the guide lines. */
    double[] dragged() {
        return from == null ? null : new double[] {x, y};
    }

    /** Collect the edges and centers of every key-bearing node of the
     *  canvas, in the container's coordinates. */
    private static void edges(Node at, Node node, Region in, List<Double> xs,
                              List<Double> ys, int[] seen) {
        // The counter caps the walk at about 600 nodes, so a huge canvas cannot stall each press;
        // the dragged node and its subtree are left out.
        if (seen[0]++ > 600 || at == node || !at.isVisible()
                || at instanceof IndexedCell) {
            return;
        }
        // Panes are skipped as targets because their edges mark layout boxes, but their children
        // are still walked.
        if (at != in && LookKeys.key(at) != null
                && !(at instanceof Pane)
                && !holds(at, node)) {
            Bounds scene = at.localToScene(at.getLayoutBounds());
            Bounds b = scene == null ? null : in.sceneToLocal(scene);
            if (b != null && b.getWidth() > 0 && b.getHeight() > 0) {
                xs.addAll(List.of(b.getMinX(), b.getCenterX(), b.getMaxX()));
                ys.addAll(List.of(b.getMinY(), b.getCenterY(), b.getMaxY()));
            }
        }
        // Controls are not entered, so their skin parts add no edges.
        if (at instanceof Parent parent && !(at instanceof Control)) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                edges(child, node, in, xs, ys, seen);
            }
        }
    }

    /** {@code holder} is an ancestor of {@code node} - its edges would
     *  mark the box itself, not the places beside it. */
    private static boolean holds(Node holder, Node node) {
        for (Node at = node.getParent(); at != null; at = at.getParent()) {
            if (at == holder) {
                return true;
            }
        }
        return false;
    }

    /**
     * Place the button's origin: each axis snaps to the nearest edge
     * among the button's own edges (min/center/max), or lands on the
     * grid when there is none; with snapping off it lands on a whole pixel.
     */
    static double[] snap(double x, double y, double w, double h,
                         double[] edgesX, double[] edgesY,
                         double near, boolean off) {
        if (off) {
            // With snapping off the grid is skipped too; only whole pixels remain.
            return new double[] {Math.round(x), Math.round(y)};
        }
        return new double[] {
                axis(x, w, edgesX, near), axis(y, h, edgesY, near)};
    }

    private static double axis(double at, double size, double[] edges,
                               double near) {
        double best = Double.NaN;
        // Uses <=, so of equally near edges the last one seen wins; only edges within the snap
        // distance count.
        double distance = near;
        for (double edge : edges) {
            for (double part : new double[] {0, size / 2, size}) {
                double d = Math.abs(at + part - edge);
                if (d <= distance) {
                    distance = d;
                    best = edge - part;
                }
            }
        }
        // For example, 13 with no edge near lands on 12 on the 4-point grid; a snapped place is
        // rounded to half a point.
        return Double.isNaN(best) ? Math.round(at / GRID) * GRID
                : Math.round(best * 2) / 2.0;
    }
}
