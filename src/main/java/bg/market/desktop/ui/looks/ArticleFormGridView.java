package bg.market.desktop.ui.looks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Lays the article form out as three columns side by side, each a grid of
 * twelve equal units a row, with the action row below them.
 */
public final class ArticleFormGridView {

    /** Below this width the font steps down to 11px. */
    public static final double NARROW_WIDTH = 900.0;

    private ArticleFormGridView() { }

    /**
     * @param actions  placed under the columns, outside the grid that lays the
     *                 fields out
     */
    public static Region build(
            final List<ArticleFormGrid.Field> fields,
            final Map<LookKey, Node> nodes,
            final ModuleLookDoc doc,
            final int gap,
            final Node actions) {

        List<ArticleFormGrid.Placed> placed = ArticleFormGrid.arrange(fields, doc);

        // Three columns as three GridPanes of twelve equal columns each.
        GridPane[] columns = new GridPane[3];
        // The same gap spaces the three columns, the cells inside each column, and the columns row
        // from the actions.
        HBox columnsRow = new HBox(gap);
        for (int c = 0; c < 3; c++) {
            GridPane column = new GridPane();
            column.getProperties().put(ArticleFormGrid.COLUMN, c);
            column.setHgap(gap);
            column.setVgap(gap);
            for (int i = 0; i < GridFractions.ROW_WIDTH; i++) {
                ColumnConstraints cc = new ColumnConstraints();
                // Twelve equal percent columns make one width unit a twelfth of the column,
                // matching GridFractions.ROW_WIDTH.
                cc.setPercentWidth(100.0 / GridFractions.ROW_WIDTH);
                column.getColumnConstraints().add(cc);
            }
            HBox.setHgrow(column, Priority.ALWAYS);
            columns[c] = column;
            columnsRow.getChildren().add(column);
        }

        // A row is the run of fields sharing one row number in one column,
        // laid left to right by position.
        Map<List<Integer>, List<ArticleFormGrid.Placed>> byCell = new LinkedHashMap<>();
        for (ArticleFormGrid.Placed one : placed) {
            byCell.computeIfAbsent(List.of(one.col(), one.row()),
                    key -> new ArrayList<>()).add(one);
        }
        for (var cell : byCell.entrySet()) {
            int col = cell.getKey().get(0);
            int gridRow = cell.getKey().get(1);
            List<ArticleFormGrid.Placed> inRow = new ArrayList<>(cell.getValue());
            inRow.sort(Comparator.comparingInt(ArticleFormGrid.Placed::pos));
            int at = 0;
            for (ArticleFormGrid.Placed one : inRow) {
                Node node = nodes.get(one.key());
                if (node == null) {
                    // A field without a node is skipped, not thrown on.
                    continue;
                }
                int w = GridFractions.clamp(one.w());
                // Example: with 10 units used, a 6-unit field is cut to 2; once the row is full, w
                // reaches 0 and later fields in that row are skipped.
                if (at + w > 12) {
                    w = 12 - at; // cut to what is left of the row
                }
                if (w <= 0) {
                    continue;
                }
                columns[col].add(node, at, gridRow, w, 1);
                at += w;
            }
        }

        columnsRow.setAlignment(Pos.TOP_LEFT);
        VBox whole = new VBox(gap, columnsRow, actions);
        whole.getStyleClass().add("article-form-grid");

        // A width exactly at 900 keeps the normal size; clearing the style lets inherited font
        // sizes apply again.
        whole.widthProperty().addListener((obs, old, now) ->
                whole.setStyle(now.doubleValue() < NARROW_WIDTH
                        ? "-fx-font-size: 11px;" : ""));

        return whole;
    }
}
