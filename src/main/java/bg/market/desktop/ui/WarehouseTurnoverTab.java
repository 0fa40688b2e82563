/*
 * Builds the turnover report pane from widgets and lists that all live on the shared
 * WarehouseView, and wires them together. The show button fetches a period's report in the
 * background into view.turnoverRows. The search field and checkbox then narrow what is shown by
 * setting a predicate on view.visibleTurnover. The export writes whatever that predicate lets
 * through to a semicolon-separated file. Opening an article's card, by button or by double-click,
 * is handed to view.cardTab.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.dto.WarehouseDtos;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * The turnover report tab of {@link WarehouseView}: builds the pane from the view's widgets,
 * loads the report for a period, filters it and exports the visible rows as CSV.
 */
final class WarehouseTurnoverTab {

    /**
     * The view that owns every widget and list this tab reads or writes; the tab keeps no other
     * state.
     */
    private final WarehouseView view;

    WarehouseTurnoverTab(WarehouseView view) {
        this.view = view;
    }

    Node buildTurnoverPane() {
        view.turnoverFrom.setPrefWidth(130);
        view.turnoverTo.setPrefWidth(130);
        Button show = new Button("Покажи");
        show.getStyleClass().add("accent");
        show.setOnAction(e -> loadTurnover());
        view.turnoverFilter.setPromptText("Търси артикул…");
        view.turnoverFilter.setPrefWidth(200);
        // Refilters on every keystroke; the listener's arguments are unused because
        // applyTurnoverFilter reads the field again itself.
        view.turnoverFilter.textProperty().addListener((o, a, b) -> applyTurnoverFilter());
        // Starts checked, so the first loaded report already hides rows without movement.
        view.turnoverOnlyMoved.setSelected(true);
        view.turnoverOnlyMoved.setOnAction(e -> applyTurnoverFilter());
        Button openCard = new Button("Карта на артикула");
        openCard.setOnAction(e -> {
            WarehouseDtos.TurnoverLine line = view.turnoverTable.getSelectionModel().getSelectedItem();
            // With no row selected the button does nothing.
            if (line != null) {
                view.cardTab.showArticle(line.articleId());
            }
        });
        Button csv = new Button("Запази за Excel");
        csv.setOnAction(e -> exportTurnoverCsv());
        HBox toolbar = new HBox(8,
                new Label("От:"), view.turnoverFrom,
                new Label("до:"), view.turnoverTo, show,
                view.turnoverFilter, view.turnoverOnlyMoved, openCard, csv);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        view.turnoverSummary.getStyleClass().add("kpi");
        // setAll replaces any existing columns, so the table has exactly these fourteen, in the
        // same order as the CSV header; text columns show a dash for null, numeric ones use the
        // qty/money formatting.
        view.turnoverTable.getColumns().setAll(List.of(
                WarehouseForms.col("Артикул", 220, WarehouseDtos.TurnoverLine::articleName),
                WarehouseForms.col("Група", 110, l -> WarehouseForms.nullToDash(l.groupName())),
                WarehouseForms.col("МЕ", 45, l -> WarehouseForms.nullToDash(l.unit())),
                WarehouseForms.num("Начално", 75, l -> WarehouseForms.qty(l.opening())),
                WarehouseForms.num("Доставки", 75, l -> WarehouseForms.qty(l.deliveries())),
                WarehouseForms.num("Върнати", 70, l -> WarehouseForms.qty(l.saleReturns())),
                WarehouseForms.num("Излишъци", 75, l -> WarehouseForms.qty(l.surpluses())),
                WarehouseForms.num("Произв.", 70, l -> WarehouseForms.qty(l.production())),
                WarehouseForms.num("Продажби", 75, l -> WarehouseForms.qty(l.sales())),
                WarehouseForms.num("Бракувани", 75, l -> WarehouseForms.qty(l.writeOffs())),
                WarehouseForms.num("Липси", 65, l -> WarehouseForms.qty(l.shortages())),
                WarehouseForms.num("Вложени", 70, l -> WarehouseForms.qty(l.consumption())),
                WarehouseForms.num("Крайно", 75, l -> WarehouseForms.qty(l.closing())),
                WarehouseForms.num("Стойност", 85, l -> WarehouseForms.money(l.closingPurchaseValue()))));
        view.turnoverTable.setPlaceholder(new Label("Избери период и натисни „Покажи“."));
        // Double-click opens the article's card.
        view.turnoverTable.setOnMouseClicked(e -> {
            // The selection check stops a double-click from acting when no row is selected.
            if (e.getClickCount() == 2 && view.turnoverTable.getSelectionModel().getSelectedItem() != null) {
                view.cardTab.showArticle(view.turnoverTable.getSelectionModel().getSelectedItem().articleId());
            }
        });

        VBox pane = new VBox(8, toolbar, view.turnoverSummary, view.turnoverTable);
        // Gives the table all vertical space left after the toolbar and summary.
        VBox.setVgrow(view.turnoverTable, Priority.ALWAYS);
        return pane;
    }

    void loadTurnover() {
        LocalDate from = view.turnoverFrom.getValue();
        LocalDate to = view.turnoverTo.getValue();
        // Rejects a missing bound or a reversed range before any request; equal dates pass, since
        // isBefore is strict, so a single-day report is allowed.
        if (from == null || to == null || to.isBefore(from)) {
            view.showStatus("Избери период - „от“ не може да е след „до“.", true);
            return;
        }
        // LocalDate.toString puts the dates into the query in ISO yyyy-MM-dd form; the second
        // lambda receives the parsed Turnover and updates the widgets.
        view.runAsync(() -> view.api.get("/api/inventory/reports/turnover?from=" + from + "&to=" + to
                + view.locationParam(false), WarehouseDtos.Turnover.class), t -> {
            // Rows are replaced first, then the current search term and checkbox are applied to
            // the new data at once.
            view.turnoverRows.setAll(t.lines());
            applyTurnoverFilter();
            // The summary uses the report's own article count, dates and total value, so it does
            // not shrink when the filter hides rows.
            view.turnoverSummary.setText(t.articles() + " артикула · "
                    + WarehouseView.DAY.format(t.from()) + " - " + WarehouseView.DAY.format(t.to())
                    + " · крайна наличност по доставни цени "
                    + WarehouseForms.money(t.closingPurchaseValue()) + " €");
        });
    }

    void applyTurnoverFilter() {
        // Trimming and lower-casing with Locale.ROOT makes the match case-insensitive whatever the
        // system locale; null text becomes empty, which lets every name through.
        final String term = view.turnoverFilter.getText() == null
                ? "" : view.turnoverFilter.getText().trim().toLowerCase(Locale.ROOT);
        // Both values are read once here; the predicate captures them, so each widget change must
        // set a new predicate.
        final boolean onlyMoved = view.turnoverOnlyMoved.isSelected();
        // A row passes when its name contains the term and, with the checkbox on, it has a
        // non-zero total in or out; for example, a row with zero in and zero out is hidden while
        // the box is checked, whatever the term.
        view.visibleTurnover.setPredicate(l ->
                (term.isEmpty() || l.articleName().toLowerCase(Locale.ROOT).contains(term))
                        && (!onlyMoved || l.totalIn().signum() != 0 || l.totalOut().signum() != 0));
    }

    void exportTurnoverCsv() {
        // Checks the loaded rows rather than the visible ones, so a report whose filter hides
        // everything still exports a header-only file.
        if (view.turnoverRows.isEmpty()) {
            view.showStatus("Първо покажи ведомостта за период.", true);
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Запази оборотната ведомост за Excel");
        // The suggested name takes the pickers' current dates, which can differ from the loaded
        // report if they were changed after loading.
        chooser.setInitialFileName("oborotna-vedomost-" + view.turnoverFrom.getValue()
                + "-" + view.turnoverTo.getValue() + ".csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV за Excel", "*.csv"));
        // Without a scene the dialog opens with no owner window.
        Window window = view.getScene() == null ? null : view.getScene().getWindow();
        File file = chooser.showSaveDialog(window);
        // Null means the dialog was cancelled.
        if (file == null) {
            return;
        }
        // The leading byte order mark lets Excel read the file as UTF-8 so Cyrillic text shows
        // correctly; fields are separated by semicolons and lines end with CRLF.
        StringBuilder sb = new StringBuilder("\uFEFF");
        sb.append("Артикул;Група;МЕ;Начално;Доставки;Върнати;Излишъци;Производство;Продажби;Бракувани;Липси;Вложени;Крайно;Стойност\r\n");
        // Only rows passing the current filter are written; text fields go through the csv helper,
        // numbers use the same formatting as the table.
        for (WarehouseDtos.TurnoverLine l : view.visibleTurnover) {
            sb.append(WarehouseForms.csv(l.articleName())).append(';').append(WarehouseForms.csv(l.groupName()))
                    .append(';').append(WarehouseForms.csv(l.unit())).append(';')
                    .append(WarehouseForms.qty(l.opening())).append(';').append(WarehouseForms.qty(l.deliveries())).append(';')
                    .append(WarehouseForms.qty(l.saleReturns())).append(';').append(WarehouseForms.qty(l.surpluses())).append(';')
                    .append(WarehouseForms.qty(l.production())).append(';').append(WarehouseForms.qty(l.sales())).append(';')
                    .append(WarehouseForms.qty(l.writeOffs())).append(';').append(WarehouseForms.qty(l.shortages())).append(';')
                    .append(WarehouseForms.qty(l.consumption())).append(';').append(WarehouseForms.qty(l.closing())).append(';')
                    .append(WarehouseForms.money(l.closingPurchaseValue())).append("\r\n");
        }
        try {
            // Called inside the try, so any IOException it throws is reported like a failed write.
            SimulationGuard.checkFile();
            // Creates the chosen file or overwrites it.
            Files.writeString(file.toPath(), sb.toString(), StandardCharsets.UTF_8);
            view.showStatus("Записано: " + file.getName(), false);
        } catch (IOException e) {
            view.showStatus("Файлът не можа да се запише: " + e.getMessage(), true);
        }
    }
}
