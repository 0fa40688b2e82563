/*
 * Lets the user build a list of article-and-quantity lines. Text typed in the search field goes to
 * the product search endpoint, and the hits fill a list. Picking a hit and entering a positive
 * quantity adds a line to an observable list that backs the table. Adding an article that is
 * already present sums the quantities instead of creating a second row. withMinMax and withStockAt
 * hook extra features into the same list and table, and callers seed the rows with setLines and
 * read them back with lines().
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.StockLevelResponse;

import com.fasterxml.jackson.databind.type.TypeFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Редактор на редове артикул + количество. Артикулите се добавят чрез
 * търсене по име или баркод.
 */
final class ArticleLinesEditor extends VBox {

    /** Един ред: артикул и количество. */
    record Line(UUID articleId, String articleName, String unitLabel, BigDecimal quantity) {}

    /**
     * Used both for the search request and for the per-article stock requests.
     */
    private final ApiClient api;
    private final TextField search = new TextField();
    private final ListView<ArticleResponse> found = new ListView<>();
    private final TextField quantity = new TextField();
    /**
     * Single source of the rows: the table is built on it and withStockAt listens to it, so every
     * row change must go through this list.
     */
    private final ObservableList<Line> lines = FXCollections.observableArrayList();
    private final TableView<Line> table = new TableView<>(lines);
    /**
     * Shows validation and search messages under the editor; it stays the last child, which
     * withMinMax relies on.
     */
    private final Label hint = new Label();

    ArticleLinesEditor(ApiClient api) {
        super(6);
        this.api = api;

        search.setPromptText("артикул: име или баркод, Enter търси");
        search.setPrefWidth(260);
        // An empty or blank entry is ignored in find, so Enter then does nothing.
        search.setOnAction(e -> find());
        found.setPrefSize(260, 140);
        found.setPlaceholder(new Label("Напиши и натисни Enter."));
        // Each hit shows its name, plus "  · PLU n" when it has a PLU code; empty cells get no
        // text, so reused cells do not keep stale names.
        found.setCellFactory(v -> new ListCell<>() {
            @Override
            protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null
                        ? null
                        : item.name() + (item.pluCode() == null ? "" : "  · PLU " + item.pluCode()));
            }
        });
        found.setOnMouseClicked(e -> {
            // A double click adds the selected hit with whatever is in the quantity field, under
            // the same checks as the button.
            if (e.getClickCount() == 2) add();
        });

        quantity.setPromptText("количество");
        quantity.setPrefWidth(90);
        // Together with the automatic selection of a single search hit, this lets an article be
        // added with just a number and Enter.
        quantity.setOnAction(e -> add());
        Button addButton = new Button("Добави реда");
        addButton.getStyleClass().add("accent");
        addButton.setOnAction(e -> add());
        Button removeButton = new Button("Махни реда");
        removeButton.setOnAction(e -> {
            // Without a selection the button does nothing.
            Line picked = table.getSelectionModel().getSelectedItem();
            if (picked != null) lines.remove(picked);
        });

        TableColumn<Line, String> name = new TableColumn<>("Артикул");
        name.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().articleName()));
        name.setPrefWidth(260);
        TableColumn<Line, String> qty = new TableColumn<>("Количество");
        // Quantities are shown without trailing zeros and with a decimal comma, then the unit
        // label if there is one; 2.500 becomes "2,5" and 3.000 becomes "3".
        qty.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                c.getValue().quantity().stripTrailingZeros().toPlainString().replace('.', ',')
                        + (c.getValue().unitLabel() == null ? "" : " " + c.getValue().unitLabel())));
        qty.setPrefWidth(110);
        table.getColumns().add(name);
        table.getColumns().add(qty);
        table.setPrefSize(400, 220);
        table.setPlaceholder(new Label("Още няма редове."));

        HBox pick = new HBox(6, quantity, addButton, removeButton);
        pick.setAlignment(Pos.CENTER_LEFT);
        VBox left = new VBox(6, search, found, pick);
        hint.getStyleClass().add("text-muted");
        hint.setWrapText(true);

        HBox row = new HBox(12, left, table);
        HBox.setHgrow(table, Priority.ALWAYS);
        // The hint is added last so that withMinMax can insert before it by index.
        getChildren().addAll(row, hint);
        setPadding(new Insets(4, 0, 0, 0));
    }

    /**
     * Вгражда редактор на мин/макс преди подсказката. Той показва избрания
     * ред, а без избран ред се изчиства.
     */
    void withMinMax(MinMaxEditor editor) {
        // Index size()-1 is just before the hint, given the row and hint added by the constructor.
        getChildren().add(getChildren().size() - 1, editor);
        // A null line means the selection was cleared, so the editor is cleared too.
        table.getSelectionModel().selectedItemProperty().addListener((obs, old, line) -> {
            if (line == null) editor.clear();
            else editor.showArticle(line.articleId(), line.articleName());
        });
    }

    /**
     * Добавя колона „Наличност тук" с наличността на артикулите в дадения
     * склад. Зарежда за всеки артикул само веднъж.
     */
    void withStockAt(UUID locationId) {
        // Formatted stock per article id; an absent key shows "…" and a failed request stores "?".
        ObservableMap<UUID, String> stock = FXCollections.observableHashMap();
        TableColumn<Line, String> here = new TableColumn<>("Наличност тук");
        // The value is read from the map only when the cell value is built, so later map updates
        // appear only after table.refresh().
        here.setCellValueFactory(c -> new ReadOnlyStringWrapper(stock.getOrDefault(c.getValue().articleId(), "…")));
        here.setPrefWidth(110);
        table.getColumns().add(here);
        // Only lines added after this call are looked up, so call it before setLines if preset
        // lines should show stock.
        lines.addListener((ListChangeListener<Line>) change -> {
            while (change.next()) {
                for (Line added : change.getAddedSubList()) {
                    UUID id = added.articleId();
                    // Skips articles whose stock or error is already stored, which also covers the
                    // replaced line produced when add merges quantities.
                    if (stock.containsKey(id)) continue;
                    Background.run(
                            () -> api.get(
                                    "/api/inventory/articles/" + id + "/stock?locationId=" + locationId,
                                    StockLevelResponse.class),
                            level -> {
                                // A missing response or total counts as zero, so the cell shows
                                // "0" instead of staying at "…".
                                BigDecimal q = level == null || level.totalQuantity() == null
                                        ? BigDecimal.ZERO
                                        : level.totalQuantity();
                                stock.put(
                                        id,
                                        q.stripTrailingZeros().toPlainString().replace('.', ',')
                                                + (added.unitLabel() == null ? "" : " " + added.unitLabel()));
                                // Needed because the map is not bound to the cells; without it the
                                // column keeps the old text.
                                table.refresh();
                            },
                            error -> {
                                stock.put(id, "?");
                                table.refresh();
                            });
                }
            }
        });
    }

    /** Задава началните редове. */
    void setLines(List<Line> preset) {
        // Replaces every row; the change reaches any withStockAt listener, so the new lines get
        // their stock looked up.
        lines.setAll(preset);
    }

    /** Копие на текущите редове. */
    List<Line> lines() {
        // Returns a snapshot, so callers cannot change the table's rows through the result.
        return new ArrayList<>(lines);
    }

    private void find() {
        // Null text counts as empty; the trimmed query is URL-encoded as UTF-8 before it goes into
        // the query string.
        String q = search.getText() == null ? "" : search.getText().trim();
        if (q.isEmpty()) return;
        Background.run(
                () -> (List<ArticleResponse>) api.get(
                        "/api/products/search-by-name-or-barcode?q=" + URLEncoder.encode(q, StandardCharsets.UTF_8),
                        TypeFactory.defaultInstance().constructCollectionType(List.class, ArticleResponse.class)),
                list -> {
                    // Replaces the old hits, so each search shows only its own results.
                    found.getItems().setAll(list);
                    // Едно попадение: избрано е — остава само количеството
                    if (list.size() == 1) {
                        found.getSelectionModel().select(0);
                        quantity.requestFocus();
                    }
                    // Clears any earlier message when there are hits.
                    hint.setText(list.isEmpty() ? "Няма такъв артикул." : "");
                },
                error -> hint.setText("Търсенето не успя: " + error));
    }

    private void add() {
        // The article comes from the list selection, not the search text, so a search alone adds
        // nothing.
        ArticleResponse article = found.getSelectionModel().getSelectedItem();
        if (article == null) {
            hint.setText("Избери артикул от списъка.");
            return;
        }
        // parseQuantity yields null for input it cannot read; null, zero and negative values are
        // all rejected, and focus returns to the quantity field.
        BigDecimal q = ScanInput.parseQuantity(quantity.getText());
        if (q == null || q.signum() <= 0) {
            hint.setText("Въведи количество (положително число).");
            quantity.requestFocus();
            return;
        }
        // Rounds to three decimals, e.g. 1.2345 becomes 1.235, so stored and summed quantities
        // keep that scale.
        q = q.setScale(3, RoundingMode.HALF_UP);
        // Същият артикул два пъти = едно количество, не два реда
        for (int i = 0; i < lines.size(); i++) {
            // Matching is by id; the merged line takes the current name but keeps its first unit
            // label, e.g. 2.000 plus 0.500 gives one line of 2.500.
            if (lines.get(i).articleId().equals(article.id())) {
                lines.set(
                        i,
                        new Line(
                                article.id(),
                                article.name(),
                                lines.get(i).unitLabel(),
                                lines.get(i).quantity().add(q)));
                quantity.clear();
                hint.setText("");
                return;
            }
        }
        // A new line gets its unit label from Units.label applied to the article's unit of
        // measure.
        lines.add(new Line(article.id(), article.name(), Units.label(article.unitOfMeasure()), q));
        quantity.clear();
        // Focus and selection return to the search text so the next name or barcode replaces it.
        search.requestFocus();
        search.selectAll();
        hint.setText("");
    }
}
