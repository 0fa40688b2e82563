/*
 * Builds the production form and the history of produced batches on controls owned by the shared
 * view, and keeps no state of its own. Searching accepts only composite articles and stores the
 * pick in view.productionArticle, which produce() then reads. produce() checks the input and posts
 * a request off the UI thread. On success it shows the cost breakdown in productionResult, resets
 * the form and reloads the history. The history is queried by an optional date range, so
 * buildProductionPane must run first to wire the controls and the produce button.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.WarehouseDtos;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** The production tab of the warehouse workspace: assembling composite articles from
 *  their ingredients through {@code POST /api/inventory/production}, and the history of
 *  produced batches. Lives in a package-private class of its own, owning its panes,
 *  tables and handlers and delegating the shared glue to {@link WarehouseView}. */
final class WarehouseProductionTab {

    /**
     * Holds every control, the selected article and the helpers (API client, async runner, status
     * line), so this class reads and writes the view's fields directly.
     */
    private final WarehouseView view;

    WarehouseProductionTab(WarehouseView view) {
        this.view = view;
    }

    // -------------------------------------------------------------------- workspace

    Node buildProductionPane() {
        Label hint = new Label("Съставен артикул, направен предварително - съставките му излизат от склада "
                + "по рецептата, а той влиза като партида, от която касата продава първо.");
        hint.setWrapText(true);
        hint.getStyleClass().add("text-muted");

        view.productionSearch.setPromptText("Съставен артикул: баркод, PLU или име + Enter");
        view.productionSearch.setPrefWidth(300);
        // findArticle resolves the typed barcode, PLU or name and calls back with the match. A
        // non-composite match only produces an error status, and any earlier selection stays in
        // place.
        view.productionSearch.setOnAction(e -> view.findArticle(view.productionSearch.getText(), a -> {
            if (!a.composite()) {
                view.showStatus("„" + a.name()
                        + "“ не е съставен артикул - няма рецепта, от която да се произведе.", true);
                return;
            }
            view.productionArticle = a;
            view.productionArticleLabel.setText(a.name()
                    + (a.pluCode() == null ? "" : "  PLU " + a.pluCode()));
            // Focus jumps to the quantity with its text selected, so typing replaces the old value
            // straight away.
            view.productionQuantity.requestFocus();
            view.productionQuantity.selectAll();
        }));
        view.productionQuantity.setPrefWidth(80);
        view.productionBatch.setPromptText("партида (по избор)");
        view.productionBatch.setPrefWidth(160);
        view.productionExpiry.setPrefWidth(130);
        view.productionExpiry.setPromptText("годно до");
        view.productionNote.setPromptText("бележка");
        view.productionNote.setPrefWidth(200);

        view.produceButton.getStyleClass().add("accent");
        // Editing rights are checked once, when the pane is built, not on each click.
        view.produceButton.setDisable(!view.canEdit());
        view.produceButton.setOnAction(e -> produce());

        GridPane form = new GridPane();
        form.setHgap(8);
        form.setVgap(6);
        form.addRow(0, new Label("Артикул:"), view.productionSearch, view.productionArticleLabel);
        form.addRow(1, new Label("Количество:"), view.productionQuantity,
                new Label("Партида:"), view.productionBatch);
        form.addRow(2, new Label("Годно до:"), view.productionExpiry,
                new Label("Бележка:"), view.productionNote);
        form.add(view.produceButton, 1, 3);

        // The result of the last production is shown above the history it joins.
        view.productionResult.setPadding(new Insets(6, 0, 0, 0));

        view.productionFrom.setPrefWidth(130);
        view.productionTo.setPrefWidth(130);
        Button show = new Button("Покажи");
        show.setOnAction(e -> loadProductionHistory());
        HBox historyBar = new HBox(8,
                new Label("Произведено от:"), view.productionFrom, new Label("до:"), view.productionTo, show);
        historyBar.setAlignment(Pos.CENTER_LEFT);

        // "Остатък" shows how much of each batch is still left, beside the produced amount, and an
        // expiry that is absent renders as a dash.
        view.productionTable.getColumns().setAll(List.of(
                WarehouseForms.col("Кога", 110, p -> WarehouseForms.format(p.producedAt())),
                WarehouseForms.col("Артикул", 220, WarehouseDtos.ProductionRecord::articleName),
                WarehouseForms.col("Партида", 140, p -> WarehouseForms.nullToDash(p.batchNumber())),
                WarehouseForms.num("Произведено", 90, p -> WarehouseForms.qty(p.quantity())),
                WarehouseForms.num("Остатък", 80, p -> WarehouseForms.qty(p.remainingQuantity())),
                WarehouseForms.num("Себестойност", 90, p -> WarehouseForms.money(p.unitCost())),
                WarehouseForms.col("Годно до", 90, p ->
                        p.expiryDate() == null ? "-" : WarehouseView.DAY.format(p.expiryDate())),
                WarehouseForms.col("Кой", 140, p -> WarehouseForms.nullToDash(p.producedBy()))));
        view.productionTable.setPlaceholder(new Label("Няма произведени партиди в периода."));
        // Only a double click on an actual row opens the article card; a click on empty table
        // space leaves the selection null and does nothing.
        view.productionTable.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && view.productionTable.getSelectionModel().getSelectedItem() != null) {
                view.cardTab.showArticle(
                        view.productionTable.getSelectionModel().getSelectedItem().articleId());
            }
        });

        Label historyTitle = new Label("Произведени партиди");
        historyTitle.getStyleClass().add("title-4");

        VBox pane = new VBox(8, hint, form, view.productionResult, new Separator(),
                historyTitle, historyBar, view.productionTable);
        // The history table takes all the vertical space left under the form.
        VBox.setVgrow(view.productionTable, Priority.ALWAYS);
        return pane;
    }

    // ---------------------------------------------------------------- handlers

    void produce() {
        // The composite check happens only in the search callback, so this guard ensures nothing
        // unchecked is posted.
        if (view.productionArticle == null) {
            view.showStatus("Първо намери съставния артикул.", true);
            return;
        }
        BigDecimal quantity = WarehouseForms.parse(view.productionQuantity.getText());
        // Unparseable text (null from parse) and zero or negative amounts are refused: "0" and
        // "-2" fail, while "0.5" passes.
        if (quantity == null || quantity.signum() <= 0) {
            view.showStatus("Количеството трябва да е положително число.", true);
            return;
        }
        // A blank batch number or note is sent as null, and the expiry is null when no date is
        // picked.
        WarehouseDtos.ProductionRequest request = new WarehouseDtos.ProductionRequest(
                view.productionArticle.id(), quantity, WarehouseForms.blankToNull(view.productionBatch.getText()),
                view.productionExpiry.getValue(), WarehouseForms.blankToNull(view.productionNote.getText()));
        // The POST runs off the UI thread, and the callback receives the resulting Production,
        // with the consumed ingredients and costs.
        view.runAsync(() -> view.api.post("/api/inventory/production", request,
                WarehouseDtos.Production.class), p -> {
            view.showStatus("Произведени " + WarehouseForms.qty(p.quantity()) + " × " + p.articleName()
                    + ", партида " + p.batchNumber() + ".", false);
            // Show the cost rollup: what was consumed and what the new batch costs.
            Label head = new Label("Партида " + p.batchNumber() + ": " + WarehouseForms.qty(p.quantity())
                    + " × " + p.articleName() + " · себестойност " + WarehouseForms.money(p.unitCost())
                    + " € / бр., общо " + WarehouseForms.money(p.totalCost()) + " €");
            head.getStyleClass().add("kpi");
            TableView<WarehouseDtos.ConsumedIngredient> consumed = new TableView<>(
                    FXCollections.observableArrayList(p.consumed()));
            consumed.getColumns().setAll(List.of(
                    WarehouseForms.col("Вложена съставка", 260, WarehouseDtos.ConsumedIngredient::articleName),
                    WarehouseForms.num("Количество", 90, c -> WarehouseForms.qty(c.quantity())),
                    WarehouseForms.num("Стойност", 90, c -> WarehouseForms.money(c.cost()))));
            // Height is 30 plus 26 per ingredient, capped at 200. Three ingredients give 108,
            // seven would give 212 and are capped to 200, and an empty list is still sized as one
            // row, 56.
            consumed.setPrefHeight(Math.min(200, 30 + 26 * Math.max(1, p.consumed().size())));
            view.productionResult.getChildren().setAll(head, consumed);
            // reset for the next batch, and let the history catch up
            view.productionArticle = null;
            view.productionArticleLabel.setText("Няма избран артикул.");
            view.productionSearch.clear();
            view.productionQuantity.setText("1");
            view.productionBatch.clear();
            view.productionExpiry.setValue(null);
            view.productionNote.clear();
            // The reload uses the current date filters, so the new batch appears only if today
            // falls within them.
            loadProductionHistory();
        });
    }

    void loadProductionHistory() {
        LocalDate from = view.productionFrom.getValue();
        LocalDate to = view.productionTo.getValue();
        // Each bound is added only when set, and "&" is added only when both are. Only "to" set
        // gives "to=" plus the ISO date, both give "from=…&to=…", and neither gives an empty
        // string, so no "?" is appended below.
        String query = (from == null ? "" : "from=" + from)
                + (to == null ? "" : (from == null ? "" : "&") + "to=" + to);
        // The result replaces the table's items wholesale rather than merging with the old rows.
        view.runAsync(() -> (List<WarehouseDtos.ProductionRecord>) view.api.get("/api/inventory/production"
                        + (query.isEmpty() ? "" : "?" + query), view.listOf(WarehouseDtos.ProductionRecord.class)),
                list -> view.productionTable.getItems().setAll(list));
    }
}
