package bg.market.desktop.ui;

import bg.market.desktop.ui.looks.UiKey;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * The area that shows a detail, with a "Close" row that is visible only while a detail is shown.
 */
final class DetailArea
{
    /** The pane in which the detail is shown. */
    private final StackPane area;
    /** The row with "Close", shown only when a detail is shown. */
    private final Node closeRow;

    private Node emptyContent;
    private boolean closeEnabled = true;
    private Runnable onClose;

    DetailArea(StackPane area, Node closeRow, Node emptyContent)
    {
        this.area = area;
        // UiKey.fix is called before the listener is added and before any content is shown.
        UiKey.fix(area);
        this.closeRow = closeRow;
        this.emptyContent = emptyContent;
        // Any change of the shown content updates the close row.
        area.getChildren().addListener((ListChangeListener<Object>) change -> sync());
        // Once the listener is added, showEmpty already syncs through it; the explicit sync covers
        // empty content being null, where clearing an already empty list does not fire a change.
        showEmpty();
        sync();
    }

    /** Shows the detail, or the empty content for {@code null}. */
    void show(Node detail)
    {
        if (detail == null)
        {
            showEmpty();
            return;
        }
        area.getChildren().setAll(detail);
    }

    /** Shows the empty content, or nothing if there is none. */
    void showEmpty()
    {
        if (emptyContent == null) area.getChildren().clear();
        else area.getChildren().setAll(emptyContent);
    }

    /** Whether nothing, the empty content or an empty state is shown. */
    boolean isEmpty()
    {
        if (area.getChildren().isEmpty()) return true;
        for (Node node : area.getChildren())
        {
            // Any child that is the empty content or an empty state counts, even when other nodes
            // are there too.
            if (node == emptyContent || EmptyState.isEmptyState(node)) return true;
        }
        return false;
    }

    /** The shown detail, or {@code null} when empty. */
    Node shown()
    {
        // The last child is the one on top in a StackPane.
        return isEmpty() ? null : area.getChildren().get(area.getChildren().size() - 1);
    }

    /** Replaces the empty content, showing it at once if the area was empty. */
    void setEmptyContent(Node node)
    {
        // Read before the swap, since the old empty content is the one still in the area.
        boolean wasEmpty = isEmpty();
        this.emptyContent = node;
        if (wasEmpty) showEmpty();
        // Needed when the area was not empty and so showEmpty did not run.
        sync();
    }

    /** Whether the close row may be shown at all. */
    void setCloseEnabled(boolean enabled)
    {
        this.closeEnabled = enabled;
        sync();
    }

    /** What to run when the area is closed. */
    void setOnClose(Runnable onClose)
    {
        this.onClose = onClose;
    }

    /** Runs the close action and shows the empty content. */
    void close()
    {
        if (onClose != null) onClose.run();
        showEmpty();
    }

    /** Whether the close row is shown. */
    boolean closeRowShown()
    {
        return closeRow.isVisible() && closeRow.isManaged();
    }

    private void sync()
    {
        boolean shown = closeEnabled && !isEmpty();
        closeRow.setVisible(shown);
        closeRow.setManaged(shown);
    }
}
