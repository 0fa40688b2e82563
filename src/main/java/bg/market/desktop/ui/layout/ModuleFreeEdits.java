package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.looks.LookFree;
import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.ModuleLookDoc;
import bg.market.desktop.ui.looks.ModuleLookDoc.NodeLook;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/** One free button's edits on the {@link ModuleLookEditor}: the toggle
 *  between row and free place, moving and nudging a free button, and
 *  keeping the free place when a row drop would not fit it. */
final class ModuleFreeEdits {

    /** Message for a button that keeps its free place instead of joining
     *  a row. */
    static final String FREE_KEPT = "Не променям редовете - стои свободно";

    private final ModuleLookEditor editor;

    ModuleFreeEdits(ModuleLookEditor editor) {
        this.editor = editor;
    }

    /** The button's free place from its look, or {@code null}. */
    ModuleLookDoc.Free place(Node picked) {
        Node node = LookFree.freeTarget(picked);
        NodeLook look = node == null ? null : editor.look(node);
        return look == null ? null : look.free();
    }

    /** Why this button is out of interactive free placement - or
     *  {@code null}. The ONE rule, wherever an action and a drag ask it. */
    String refusal(Node picked) {
        Node node = LookFree.freeTarget(picked);
        // The node needs its own key, a Pane parent to place it in and a container to hold it; the
        // module page itself is never freed.
        if (node == null || editor.ownKey(node) == null
                || node instanceof ModulePage
                || !(node.getParent() instanceof Pane)
                || LookFree.container(node, null) == null) {
            return "Това не може да стои свободно.";
        }
        // A bound managed property cannot be toggled for free placement, so an already free button
        // may stay but a new one is refused.
        if (node.managedProperty().isBound() && place(node) == null) {
            return ModuleLookEditor.PROBLEMS.get("freeBound");
        }
        return null;
    }

    /** Put a button out of / back into its row. */
    void free(Node picked, boolean on) {
        Node node = LookFree.freeTarget(picked);
        LookKey key = editor.ownKey(node);
        if (key == null || editor.work().readOnly()
                || on == (place(node) != null)
                || (on && refusal(node) != null)) {
            return;
        }
        // Settled before the change, so pending edits are not lost under the new doc.
        editor.settle();
        if (!on) {
            editor.change(doc -> doc.withNode(key, n -> { n.remove("free"); return n; }));
            editor.pickAgain(node);
            return;
        }
        /* The free place starts where the button stands now, centred on
         * the width it keeps when free. */
        Point2D at = LookFree.where(node, null);
        if (at != null) {
            // A button stretched by its row shrinks to its preferred width when free; shifting by
            // half the difference keeps its centre still, e.g. 200 wide, 120 free moves it 40
            // right.
            double stretch = node.getLayoutBounds().getWidth()
                    - freeWidth(node);
            at(node, at.getX() + Math.max(0, stretch) / 2, at.getY());
        }
    }

    /** The width a free button stands with: a region's preferred width,
     *  else its layout width. */
    static double freeWidth(Node node) {
        return node instanceof Region region
                ? region.prefWidth(-1) : node.getLayoutBounds().getWidth();
    }

    /** Put a free button at the given point of its container
     *  (container-local, as {@link LookFree#where} gives them), kept
     *  inside the container. */
    void at(Node picked, double x, double y) {
        Node node = LookFree.freeTarget(picked);
        LookKey key = editor.ownKey(node);
        if (key == null || editor.work().readOnly()
                || refusal(node) != null) {
            return;
        }
        ModuleLookDoc.Free now = place(node);
        LookKey in = now == null ? null : now.in();
        Region container = LookFree.container(node, in);
        if (container == null) {
            return;
        }
        Bounds own = node.getLayoutBounds();
        double width = freeWidth(node);
        Point2D at = LookFree.clamp(container, x, y,
                width, own.getHeight());
        ModuleLookDoc.Free placed = LookFree.at(
                container, at.getX(), at.getY(), width, in);
        /* Coordinates are kept to half a point and at most 4000. */
        ModuleLookDoc.Free free = new ModuleLookDoc.Free(
                Math.max(0, Math.min(
                        4000.0,
                        Math.round(placed.x() * 2) / 2.0)),
                Math.min(4000.0,
                        Math.round(placed.y() * 2) / 2.0),
                in, placed.right());
        // An unchanged place writes nothing and only drops the drag preview back to the stored
        // place.
        if (free.equals(now)) {
            LookFree.preview(node, now);
            return;
        }
        /* A refused write returns the preview to the documented place. */
        if (!editor.change(doc -> doc.withNode(key, n -> {
            // freeJson is given the old free value so the fields it keeps from it survive the
            // write.
            n.set("free", ModuleLookDoc.freeJson(free, n.get("free")));
            return n;
        }))) {
            LookFree.preview(node, now);
            return;
        }
        editor.pickAgain(node);
    }

    /** Move the free button by the given step from where it stands. */
    void nudge(Node picked, double dx, double dy) {
        Node node = LookFree.freeTarget(picked);
        ModuleLookDoc.Free now = place(node);
        Point2D shown = now == null ? null
                : LookFree.where(node, now.in());
        if (shown == null) {
            return;
        }
        at(node, shown.getX() + dx, shown.getY() + dy);
        // Laid out before the guides, so they are drawn from the moved place and not the old one.
        editor.canvas().layout();
        editor.canvas().showGuides(node);
    }

    /** A row drop of a button taller than the row keeps the button free,
     *  placed at the row's spot instead; {@code true} when it did. */
    boolean keptRows(Node picked, ModuleMoves.Place place) {
        Node node = LookFree.freeTarget(picked);
        // Drops within the same parent, or of controls, are plain row moves and are never turned
        // into free places.
        if (place == null || editor.work().readOnly()
                || node instanceof Control
                || place.into() == node.getParent()
                || place.into() == picked.getParent()
                || refusal(node) != null
                || !tallerThanRow(node, place)) {
            return false;
        }
        Point2D spot = spot(node, place);
        if (spot == null) {
            return false;
        }
        at(node, spot.getX(), spot.getY());
        return true;
    }

    /** Does the node stand taller than the row it would have been put
     *  into? */
    static boolean tallerThanRow(Node node, ModuleMoves.Place place) {
        if (place == null || node == null) {
            return false;
        }
        Bounds own = node.localToScene(node.getLayoutBounds());
        Bounds row = rowOf(place);
        return own != null && row != null
                && own.getHeight() > row.getHeight() + 0.5;
    }

    /** The row a drop would land in, in scene coordinates: a bar's inner
     *  row without its insets, the sibling it goes beside, or the cell
     *  mark; {@code null} when there is none. */
    private static Bounds rowOf(ModuleMoves.Place place) {
        if (place.kind() == ModuleMoves.Kind.BAR
                && place.into() instanceof HBox row
                && row.getHeight() > 0) {
            double top = row.snappedTopInset();
            return row.localToScene(new BoundingBox(0, top,
                    row.getWidth(), Math.max(0,
                            row.getHeight() - top - row.snappedBottomInset())));
        }
        if (place.beside() && place.after() != null) {
            return place.after().localToScene(
                    place.after().getLayoutBounds());
        }
        if (place.cell() && place.mark() != null
                && place.mark().getHeight() > 0) {
            return place.mark();
        }
        return null;
    }

    /** The row's spot in the button's container - the mark's left edge
     *  on the row's top, or {@code null} when either is missing. */
    static Point2D spot(Node node, ModuleMoves.Place place) {
        Bounds row = rowOf(place);
        Region container = LookFree.container(node, null);
        if (row == null || container == null) {
            return null;
        }
        /* Without a mark the row's own edge is used. */
        double x = place.mark() != null ? place.mark().getMinX()
                : row.getMinX();
        return container.sceneToLocal(x, row.getMinY());
    }
}
