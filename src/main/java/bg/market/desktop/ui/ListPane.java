package bg.market.desktop.ui;

import bg.market.desktop.ui.looks.UiKey;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** A vertical pane with an optional search field, a list that takes all spare height, and
 *  optional footer nodes below the list. */
public final class ListPane extends VBox {

    public static final String STYLE_CLASS = "list-pane";

    /** Style class added to the search field. */
    public static final String SEARCH_FIELD_CLASS = "search-field";

    /** Spacing between search field, list and footer. */
    public static final double SPACING = 6;

    private final TextField search;
    private final Node list;

    private ListPane(TextField search, Node list, Node... footer) {
        super(SPACING);
        UiKey.fix(this);
        // Checked after super and the style fix, yet before any child is added, so a failed
        // construction adds nothing.
        if (list == null) {
            throw new IllegalArgumentException("a list pane needs its list");
        }
        this.search = search;
        this.list = list;
        getStyleClass().add(STYLE_CLASS);
        if (search != null) {
            // Checked first so a field already carrying the class does not get it twice.
            if (!search.getStyleClass().contains(SEARCH_FIELD_CLASS)) {
                search.getStyleClass().add(SEARCH_FIELD_CLASS);
            }
            getChildren().add(search);
        }
        // The list grows to take the remaining height; the footer stays below it.
        getChildren().add(list);
        // Only the list grows, so the search field and footer keep their preferred heights.
        VBox.setVgrow(list, Priority.ALWAYS);
        if (footer != null) {
            for (Node node : footer) {
                if (node != null) {
                    getChildren().add(node);
                }
            }
        }
    }

    /** The search field (or null), the list, and the footer nodes below it. */
    public static ListPane of(TextField search, Node list, Node... footer) {
        return new ListPane(search, list, footer);
    }

    /** Inserts these nodes, in order, directly above the list; null entries are skipped. */
    public ListPane header(Node... nodes) {
        // Looked up each call, so headers added earlier stay above later ones; the index grows so
        // the given order is kept.
        int at = getChildren().indexOf(list);
        for (Node node : nodes) {
            if (node != null) {
                getChildren().add(at++, node);
            }
        }
        return this;
    }

}
