/*
 * Shows stock valued at purchase and retail prices, with a per-group summary beside it in a split
 * pane. loadValuation fetches the report and fills the row list, the group table, the group
 * picker's options and the summary line. The filter field and the group picker both rebuild one
 * predicate on view.visibleValuation. Selecting a group row writes its name into the picker, which
 * re-filters the lines through the picker's listener. A row can open the article card by a double
 * click or by the toolbar button.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.WarehouseDtos;

import java.util.List;
import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** The valuation tab of the warehouse workspace: stock valued at purchase and retail
 *  prices with text and group filtering, plus a per-group summary. Lives in a
 *  package-private class of its own, owning its panes, tables and handlers and delegating
 *  the shared glue to {@link WarehouseView}. */
final class WarehouseStockTab {

    /**
     * All controls and row lists live on the shared view; this class only wires and fills them.
     */
    private final WarehouseView view;

    WarehouseStockTab(WarehouseView view) {
        this.view = view;
    }

    // -------------------------------------------------------------------- workspace

    Node buildValuationPane() {
        view.valuationFilter.setPromptText("Търси артикул…");
        view.valuationFilter.setPrefWidth(220);
        // Every keystroke rebuilds the whole predicate from the current text and group together.
        view.valuationFilter.textProperty().addListener((o, a, b) -> applyValuationFilter());
        view.valuationGroup.setPromptText("Всички групи");
        view.valuationGroup.setPrefWidth(200);
        view.valuationGroup.valueProperty().addListener((o, a, b) -> applyValuationFilter());
        Button refresh = new Button("Обнови");
        refresh.setOnAction(e -> loadValuation());
        Button clearGroup = new Button("✕");
        // A null group is what the filter reads as "all groups", so this clears only the group
        // condition.
        clearGroup.setOnAction(e -> view.valuationGroup.setValue(null));
        Button openCard = new Button("Карта на артикула");
        // Does nothing when no row is selected.
        openCard.setOnAction(e -> {
            WarehouseDtos.ValuationLine line = view.valuationTable.getSelectionModel().getSelectedItem();
            if (line != null) {
                view.cardTab.showArticle(line.articleId());
            }
        });
        HBox toolbar = new HBox(8, view.valuationFilter, view.valuationGroup, clearGroup, refresh, openCard);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        view.valuationSummary.getStyleClass().add("kpi");

        view.valuationTable.getColumns().setAll(List.of(
                WarehouseForms.col("Артикул", 260, WarehouseDtos.ValuationLine::articleName),
                WarehouseForms.col("Група", 140, l -> WarehouseForms.nullToDash(l.groupName())),
                WarehouseForms.col("МЕ", 50, l -> WarehouseForms.nullToDash(l.unit())),
                WarehouseForms.num("Наличност", 90, l -> WarehouseForms.qty(l.quantity())),
                WarehouseForms.num("Ср. дост. цена", 100, l -> WarehouseForms.money(l.averagePurchasePrice())),
                WarehouseForms.num("По доставни", 100, l -> WarehouseForms.money(l.purchaseValue())),
                WarehouseForms.num("Прод. цена", 90, l -> WarehouseForms.money(l.salePrice())),
                WarehouseForms.num("По продажни", 100, l -> WarehouseForms.money(l.retailValue()))));
        view.valuationTable.setPlaceholder(new Label("Няма наличности."));
        view.valuationTable.setOnMouseClicked(e -> {
            // The selection check skips double clicks on empty table space.
            if (e.getClickCount() == 2 && view.valuationTable.getSelectionModel().getSelectedItem() != null) {
                view.cardTab.showArticle(view.valuationTable.getSelectionModel().getSelectedItem().articleId());
            }
        });

        view.groupTable.getColumns().setAll(List.of(
                WarehouseForms.col("Група", 150, WarehouseDtos.GroupValuation::groupName),
                WarehouseForms.num("Артикули", 70, g -> String.valueOf(g.articles())),
                WarehouseForms.num("По доставни", 100, g -> WarehouseForms.money(g.purchaseValue())),
                WarehouseForms.num("По продажни", 100, g -> WarehouseForms.money(g.retailValue()))));
        view.groupTable.setPlaceholder(new Label("Няма групи."));
        view.groupTable.setPrefWidth(440);
        // Only a non-null selection is copied into the picker, and the picker's own listener then
        // re-filters the lines; deselecting a row leaves the group filter as it was.
        view.groupTable.getSelectionModel().selectedItemProperty().addListener((o, a, g) -> {
            if (g != null) {
                view.valuationGroup.setValue(g.groupName());
            }
        });

        Label groupsTitle = new Label("По групи");
        groupsTitle.getStyleClass().add("title-4");
        VBox groups = new VBox(6, groupsTitle, view.groupTable);
        VBox.setVgrow(view.groupTable, Priority.ALWAYS);

        SplitPane split = new SplitPane(view.valuationTable, groups);
        // The split's divider position is handed to SplitMemory under this key, with 0.68 passed
        // as the starting fraction.
        SplitMemory.remember(split, "warehouse.split.valuation", 0.68);

        VBox pane = new VBox(8, toolbar, view.valuationSummary, split);
        VBox.setVgrow(split, Priority.ALWAYS);
        return pane;
    }

    // ---------------------------------------------------------------- handlers

    void loadValuation() {
        // locationParam(true) appends the view's location query to the report URL.
        view.runAsync(() -> view.api.get("/api/inventory/reports/valuation" + view.locationParam(true),
                WarehouseDtos.Valuation.class), v -> {
            view.valuationRows.setAll(v.lines());
            view.groupTable.getItems().setAll(v.groups());
            // keep the group picker's options in step with what actually has stock,
            // keeping the user's current choice when it still applies
            String selected = view.valuationGroup.getValue();
            List<String> names = v.groups().stream()
                    .map(WarehouseDtos.GroupValuation::groupName).toList();
            view.valuationGroup.getItems().setAll(names);
            // A group that no longer has stock drops back to null, which shows all groups. Setting
            // the value fires the picker listener, so the filter is reapplied to the fresh rows.
            view.valuationGroup.setValue(names.contains(selected) ? selected : null);
            view.valuationSummary.setText(v.articles() + " артикула в наличност · по доставни цени "
                    + WarehouseForms.money(v.purchaseValue()) + " € · по продажни "
                    + WarehouseForms.money(v.retailValue()) + " € · очаквана печалба "
                    + WarehouseForms.money(v.potentialProfit()) + " € · към "
                    + WarehouseForms.format(v.asOf()));
        });
    }

    void applyValuationFilter() {
        // Null text counts as empty, and the term is trimmed and lower-cased with Locale.ROOT, so
        // "  Milk " matches "Skim milk".
        String term = view.valuationFilter.getText() == null ? ""
                : view.valuationFilter.getText().trim().toLowerCase(Locale.ROOT);
        String group = view.valuationGroup.getValue();
        // The group must match exactly and case-sensitively. Lines with a null group name are
        // hidden whenever any group is chosen, since equals(null) is false.
        view.visibleValuation.setPredicate(l ->
                (term.isEmpty() || l.articleName().toLowerCase(Locale.ROOT).contains(term))
                        && (group == null || group.equals(l.groupName())));
    }
}
