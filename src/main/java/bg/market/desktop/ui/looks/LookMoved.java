package bg.market.desktop.ui.looks;

import bg.market.desktop.ui.ModulePage;

import java.util.List;

import javafx.scene.Node;

/**
 * Marks for nodes the user moved or pinned.
 */
public final class LookMoved {

    /** Set on a node once it has been moved. */
    static final String MOVED = "look.moved";

    /** Set on a pinned row. */
    public static final String PINNED = "look.pinned";

    private LookMoved() {
    }

    /**
     * True when the node, or any ancestor up to {@code root}, carries the
     * moved mark or was moved within its grid.
     */
    public static boolean within(Node node, Node root) {
        for (Node n = node; n != null; n = n.getParent()) {
            // hasProperties is tested first so that reading the mark does not create an empty map
            // on every node.
            if (n.hasProperties() && (n.getProperties().containsKey(MOVED) || GridOrder.movedHere(n))) return true;
            // The root itself is tested before the walk stops; with a root that is not an ancestor
            // the walk goes to the top.
            if (n == root) break;
        }
        return false;
    }

    /** Marks a row as pinned. */
    public static void pin(Node row) {
        row.getProperties().put(PINNED, Boolean.TRUE);
    }

    /** True when the next sibling of the row is pinned. */
    public static boolean pinnedBelow(Node row) {
        if (row == null || row.getParent() == null) return false;
        List<Node> kids = row.getParent().getChildrenUnmodifiable();
        int i = kids.indexOf(row);
        // The last row, or a row no longer among its parent's children, has nothing pinned below
        // it.
        if (i < 0 || i + 1 >= kids.size()) return false;
        Node next = kids.get(i + 1);
        return next.hasProperties() && next.getProperties().containsKey(PINNED);
    }

    /** True when the row, or an ancestor below the module page, is pinned. */
    public static boolean pinned(Node row) {
        // The walk stops below the first ModulePage, so marks on the page or above it are not
        // seen.
        for (Node n = row; n != null && !(n instanceof ModulePage); n = n.getParent()) {
            if (n.hasProperties() && n.getProperties().containsKey(PINNED)) return true;
        }
        return false;
    }
}
