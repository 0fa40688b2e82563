package bg.market.desktop.ui;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Shared layout helpers for settings screens: a titled pane and a labelled
 * form with narrow labels and fields filling the width they are given.
 */
final class SettingsLists {

    /** The detail's standard padding - the sides and the bottom. */
    static final Insets DETAIL_PADDING = new Insets(0, 12, 8, 12);

    private SettingsLists() {
    }

    /** A pane with a heading above the content; buttons in it get the submit style. */
    static VBox createPane(String heading, Node... content) {
        Label title = new Label(heading);
        title.getStyleClass().add("detail-title");
        VBox pane = new VBox(6, title);
        // Content is added in the given order below the title, with a gap of 6 between all
        // children.
        pane.getChildren().addAll(content);
        pane.getStyleClass().add("submit-form");
        for (Node node : content) {
            if (node instanceof Button button) {
                button.getStyleClass().add("form-submit");
            }
        }
        return pane;
    }

    /** A two-column form, one label per field. */
    static GridPane form(String[] labels, Control... fields) {
        // Labels and fields pair by position, so a count mismatch fails at once instead of
        // misaligning rows.
        if (labels.length != fields.length) {
            throw new IllegalArgumentException(labels.length + " labels for " + fields.length + " fields");
        }
        GridPane grid = new GridPane();
        grid.setHgap(6);
        grid.setVgap(6);
        ColumnConstraints labelColumn = new ColumnConstraints();
        // The label column never shrinks below its text, so the fields give up width first.
        labelColumn.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints fieldColumn = new ColumnConstraints();
        fieldColumn.setHgrow(Priority.ALWAYS);
        fieldColumn.setFillWidth(true);
        grid.getColumnConstraints().setAll(labelColumn, fieldColumn);
        for (int i = 0; i < fields.length; i++) {
            // Without an unbounded maximum width a control stays at its preferred size and does
            // not fill the growing column.
            fields[i].setMaxWidth(Double.MAX_VALUE);
            // A common preferred width, so each field does not size to its own content.
            fields[i].setPrefWidth(120);
            grid.addRow(i, new Label(labels[i]), fields[i]);
        }
        return grid;
    }
}
