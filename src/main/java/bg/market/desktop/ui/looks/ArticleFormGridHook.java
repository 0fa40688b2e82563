package bg.market.desktop.ui.looks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * Swaps the classic article form body for the form grid built from a module
 * look, and back.
 *
 * <p>The classic body stays the container either way: with a grid the classic
 * children are hidden and the grid is added beside them; without one the grid
 * is removed, the classic children are shown again and every field node the
 * grid took is put back where it stood.
 */
public final class ArticleFormGridHook {

    private static final String ID = "articleFormGridHook";
    private static final String STATE = "articleFormGridHook.state";

    private ArticleFormGridHook() { }

    /** A node's parent and index before the grid took it. */
    private record Original(Pane parent, int index) { }

    private static final class State {
        final List<ArticleFormGrid.Field> fields;
        final Map<LookKey, Node> nodesByKey;
        final List<Node> actionButtons;
        final int defaultGap;
        final Pane classic;
        final Map<Node, Original> originals;
        final List<Node> classicChildren;
        /** The classic children this hook hid, so they show again once a grid takes them. */
        final Set<Node> hidden = Collections.newSetFromMap(new IdentityHashMap<>());
        Region mesh;

        State(
                final List<ArticleFormGrid.Field> fields,
                final Map<LookKey, Node> nodesByKey,
                final List<Node> actionButtons,
                final int defaultGap,
                final Pane classic,
                final Map<Node, Original> originals,
                final List<Node> classicChildren) {
            this.fields = fields;
            this.nodesByKey = nodesByKey;
            this.actionButtons = actionButtons;
            this.defaultGap = defaultGap;
            this.classic = classic;
            this.originals = originals;
            this.classicChildren = classicChildren;
        }
    }

    /**
     * Remembers where every field and action node stands, marks the classic
     * body so {@link #applyIfPresent} can find it, and applies {@code doc}.
     * Returns the classic body.
     */
    public static Pane install(
            final Pane classic,
            final List<ArticleFormGrid.Field> fields,
            final Map<LookKey, Node> nodesByKey,
            final List<Node> actionButtons,
            final int defaultGap,
            final ModuleLookDoc doc) {
        // Identity keys, because nodes are tracked as objects, not by equality.
        Map<Node, Original> originals = new IdentityHashMap<>();
        for (Node node : nodesByKey.values()) {
            capture(originals, node);
        }
        for (Node node : actionButtons) {
            capture(originals, node);
        }
        classic.setId(ID);
        // Snapshot taken before the grid is ever added, so the grid itself is never among the
        // children hidden and shown again.
        List<Node> classicChildren = List.copyOf(classic.getChildren());
        State state = new State(fields, nodesByKey, actionButtons, defaultGap,
                classic, originals, classicChildren);
        // The state lives on the node itself; applyIfPresent finds it through the id lookup and
        // this property.
        classic.getProperties().put(STATE, state);
        // Applied as editing so the first apply may switch to the grid; no
        // focus owner yet at construction.
        apply(doc, classic, state, true, null);
        return classic;
    }

    private static void capture(final Map<Node, Original> originals, final Node node) {
        // A node without a Pane parent is not recorded and is not put back when leaving the grid.
        if (node.getParent() instanceof Pane pane) {
            originals.put(node, new Original(pane, pane.getChildren().indexOf(node)));
        }
    }

    /**
     * Re-applies {@code doc} to the hooked body under {@code sectionRoot}, if
     * there is one. When not {@code editing}, a switch between classic and grid
     * is skipped, and so is a rebuild while focus is inside the grid.
     */
    public static void applyIfPresent(
            final javafx.scene.Node sectionRoot,
            final ModuleLookDoc doc,
            final boolean editing,
            final javafx.scene.Node focusOwner) {
        javafx.scene.Node found = sectionRoot == null ? null : sectionRoot.lookup("#" + ID);
        if (found instanceof Pane grid
                && grid.getProperties().get(STATE) instanceof State s) {
            apply(doc, grid, s, editing, focusOwner);
        }
    }

    private static void apply(
            final ModuleLookDoc doc,
            final Pane classic,
            final State state,
            final boolean editing,
            final javafx.scene.Node focusOwner) {
        // An empty formGrid counts as no grid, so such a look returns the form to the classic
        // body.
        boolean grid = doc != null && !doc.formGrid().empty();
        boolean wasGrid = state.mesh != null;
        // Outside editing, a look that would change between classic and grid is ignored; only a
        // look that keeps the current mode is re-applied.
        if (grid != wasGrid && !editing) {
            return; // only editing switches between classic and grid
        }
        // Do not rebuild the grid under a field the user is typing in.
        if (grid && !editing && focusedInMesh(state, focusOwner)) {
            return;
        }
        if (grid) {
            Integer gap = doc.formGrid().gap();
            // Building the view re-parents the action buttons and field nodes into the new grid,
            // taking them out of the classic children.
            HBox actions = new HBox(10, state.actionButtons.toArray(Node[]::new));
            actions.setAlignment(Pos.TOP_LEFT);
            Region fresh = ArticleFormGridView.build(
                    state.fields, state.nodesByKey, doc,
                    gap == null ? state.defaultGap : gap, actions);
            // The old grid is removed after the new one is built, since the build already took the
            // shared nodes out of it.
            if (state.mesh != null) {
                classic.getChildren().remove(state.mesh);
            }
            state.mesh = fresh;
            if (classic instanceof GridPane) {
                // Let the grid span the whole classic grid pane.
                GridPane.setConstraints(fresh, 0, 0,
                        Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
            classic.getChildren().add(fresh);
            // Hidden and unmanaged, so the classic children take no layout space while the grid is
            // shown.
            for (Node child : state.classicChildren) {
                if (child.getParent() == classic) {
                    if (child.isVisible()) state.hidden.add(child);
                    child.setVisible(false);
                    child.setManaged(false);
                } else if (state.hidden.remove(child)) {
                    child.setVisible(true);
                    child.setManaged(true);
                }
            }
            fresh.setVisible(true);
            fresh.setManaged(true);
        } else if (wasGrid) {
            classic.getChildren().remove(state.mesh);
            state.mesh = null;
            state.hidden.clear();
            for (Node child : state.classicChildren) {
                child.setVisible(true);
                child.setManaged(true);
            }
            // Put every node the grid took back into its original parent, in
            // order of its original index.
            List<Map.Entry<Node, Original>> byOriginalIndex =
                    new ArrayList<>(state.originals.entrySet());
            // Re-inserting in ascending original index keeps the earlier indices valid as each
            // node is put back.
            byOriginalIndex.sort(Comparator.comparingInt(
                    (Map.Entry<Node, Original> e) -> e.getValue().index()));
            for (Map.Entry<Node, Original> entry : byOriginalIndex) {
                Node node = entry.getKey();
                Original original = entry.getValue();
                // A node still in its original parent is left where it is.
                if (node.getParent() != original.parent()) {
                    // Capped at the current size, since the parent may now hold fewer children
                    // than when the index was taken.
                    int index = Math.min(original.index(), original.parent().getChildren().size());
                    original.parent().getChildren().add(index, node);
                }
            }
        }
    }

    /** Whether {@code focusOwner} lies inside the current grid. */
    private static boolean focusedInMesh(final State state, final Node focusOwner) {
        if (focusOwner == null || state.mesh == null) {
            return false;
        }
        // Walks up the parents, so a focus owner nested anywhere below the grid counts.
        for (Node n = focusOwner; n != null; n = n.getParent()) {
            if (n == state.mesh) {
                return true;
            }
        }
        return false;
    }
}
