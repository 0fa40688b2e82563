package bg.market.desktop.ui.till;

import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Builds a sample dialog out of a {@link TillWindowCatalog.Seen}: the heading and unplaced
 * labels and notes in the header, the buttons in the button bar, and the placed items at their
 * recorded positions.
 */
final class TillWindowReplica {

    /** The item a placed node stands for, set by {@link Placed#put}. */
    private static final String SEEN = "till.replica.seen";

    /**
     * Holds only static helpers.
     */
    private TillWindowReplica() {
    }

    /** Whether a seen has a size and at least one placed item. */
    static boolean placed(TillWindowCatalog.Seen seen) {
        // A size of zero or less, or no placed item, means the sample could not show the items
        // where they were.
        return seen != null && seen.width() != null && seen.height() != null
                && seen.width() > 0 && seen.height() > 0 && seen.items() != null
                && seen.items().stream().anyMatch(TillWindowCatalog.Item::placed);
    }

    /**
     * The sample dialog: the heading and unplaced labels and notes in its header, the main and
     * other buttons in its button bar, and the placed items in a pane of the seen's size.
     */
    static DialogPane sample(String title, TillWindowCatalog.Seen seen) {
        DialogPane pane = new DialogPane();
        // The title bar's close action does nothing, as the sample is only looked at.
        VBox heading = new VBox(6, TillWindowFrame.bar(title, () -> {
        }));
        heading.getStyleClass().add("header-panel");
        pane.setHeader(heading);
        Placed content = new Placed(seen.width(), seen.height());
        for (TillWindowCatalog.Item item : seen.items()) {
            // Heading text goes to the header, and button kinds go to the button bar whether
            // placed or not.
            switch (item.kind()) {
                case "heading" -> {
                    Label words = new Label(item.text());
                    words.setWrapText(true);
                    heading.getChildren().add(words);
                }
                // Button order in the bar follows the button data, not the item order.
                case "main", "button" -> pane.getButtonTypes().add(new ButtonType(item.text(), data(item)));
                default -> {
                    // Unplaced items of any kind but label and note are left out.
                    if (item.placed()) {
                        content.put(thing(item), item);
                    } else if ("label".equals(item.kind()) || "note".equals(item.kind())) {
                        Label words = new Label(item.text());
                        words.setWrapText(true);
                        heading.getChildren().add(words);
                    }
                }
            }
        }
        pane.setContent(content);
        return pane;
    }

    /**
     * The button data a seen button names; a missing or unknown name gives OK_DONE for the main
     * button and OTHER for the rest.
     */
    static ButtonBar.ButtonData data(TillWindowCatalog.Item item) {
        if (item.data() != null) {
            try {
                // valueOf needs the exact enum name, case and all.
                return ButtonBar.ButtonData.valueOf(item.data());
            } catch (IllegalArgumentException ignored) {
                // unknown name: fall back to the item's kind
            }
        }
        return "main".equals(item.kind()) ? ButtonBar.ButtonData.OK_DONE : ButtonBar.ButtonData.OTHER;
    }

    /** A node standing for a placed item, not focusable, at the item's size. */
    private static Node thing(TillWindowCatalog.Item item) {
        Region region = switch (item.kind()) {
            case "field" -> {
                TextField field = new TextField();
                field.setPromptText(item.text());
                yield field;
            }
            case "choice" -> {
                ComboBox<String> box = new ComboBox<>();
                // A blank text leaves the choice empty rather than showing an empty entry.
                if (item.text() != null && !item.text().isBlank()) {
                    box.getItems().add(item.text());
                    box.setValue(item.text());
                }
                yield box;
            }
            case "check" -> new CheckBox(item.text());
            case "list" -> new ListView<>();
            default -> {
                Label words = new Label(item.text());
                if ("note".equals(item.kind())) {
                    words.setWrapText(true);
                    words.getStyleClass().add("text-muted");
                }
                yield words;
            }
        };
        region.setFocusTraversable(false);
        region.setPrefSize(item.w(), item.h());
        return region;
    }

    /**
     * A pane of the seen's size that lays each child at its item's position, at the child's
     * preferred size.
     */
    static final class Placed extends Pane {

        private final double width;
        private final double height;

        /**
         * The fixed size the pane always asks for, whatever its children need.
         */
        Placed(double width, double height) {
            this.width = width;
            this.height = height;
        }

        void put(Node thing, TillWindowCatalog.Item item) {
            // Children added without put are not laid out by layoutChildren.
            thing.getProperties().put(SEEN, item);
            getChildren().add(thing);
        }

        @Override
        protected double computePrefWidth(double h) {
            return width;
        }

        @Override
        protected double computePrefHeight(double w) {
            return height;
        }

        @Override
        protected void layoutChildren() {
            for (Node child : getManagedChildren()) {
                if (child.getProperties().get(SEEN) instanceof TillWindowCatalog.Item item) {
                    double w = child.prefWidth(-1);
                    // The item's position is used as is, while the size is the child's own
                    // preferred one, set from the item.
                    child.resizeRelocate(item.x(), item.y(), w, child.prefHeight(w));
                }
            }
        }
    }
}
