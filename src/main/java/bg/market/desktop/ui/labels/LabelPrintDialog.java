/*
 * A JavaFX dialog that searches articles through the API on a background thread, gathers them with
 * per-article copy counts in a table, and prints them with a chosen label template. Search results
 * fill the list. Double-click and the add buttons pass articles to add, which merges repeats by
 * id. Each handler that changes the table then calls count to refresh the total. The print
 * button's event filter runs print, which expands rows into label data and calls LabelPrintJob. A
 * null outcome consumes the click so the dialog stays open with the status message; a non-null one
 * becomes the dialog's result through the result converter.
 */
package bg.market.desktop.ui.labels;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.labels.LabelData;
import bg.market.desktop.labels.LabelPrintJob;
import bg.market.desktop.labels.LabelTemplate;
import bg.market.desktop.labels.LabelsToPrint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * The print dialog: pick articles, set copies, pick a template, print.
 */
public final class LabelPrintDialog extends Dialog<LabelPrintJob.Outcome> {

    /** One chosen article with its copy count. */
    public static final class Row {
        final ArticleResponse article;
        /**
         * Starts at 1; the edit handler clamps it to 1..999 and add never raises it above 999.
         */
        final SimpleIntegerProperty copies = new SimpleIntegerProperty(1);

        Row(ArticleResponse article) {
            this.article = article;
        }
    }

    private final ApiClient api;
    private final Window owner;

    private final TextField search = new TextField();
    private final ListView<ArticleResponse> found = new ListView<>();
    private final TableView<Row> chosen = new TableView<>();
    private final ComboBox<LabelTemplate> templateBox = new ComboBox<>();
    /**
     * The initial range 1..1 is a placeholder; templatePicked installs a 1..perPage factory
     * whenever an A4 sheet template is chosen.
     */
    private final Spinner<Integer> startAt = new Spinner<>(1, 1, 1);
    private final HBox startRow;
    private final Label total = new Label();
    private final Label status = new Label();

    /** Filled by the print button's filter; returned as the dialog's result. */
    private LabelPrintJob.Outcome outcome;

    /**
     * templates must not be null, because isEmpty is called on it. A null api disables searching,
     * and a null owner leaves the dialog unowned.
     */
    public LabelPrintDialog(ApiClient api, List<LabelTemplate> templates,
                            LabelTemplate preselected, Window owner) {
        this.api = api;
        this.owner = owner;

        setTitle("Печат на етикети");
        setHeaderText(null);
        if (owner != null) {
            initOwner(owner);
        }

        // -- find articles ----------------------------------------------
        search.setPromptText("име или баркод на артикул, Enter");
        search.setOnAction(e -> search());
        // With no ApiClient the field is disabled, and search() also returns early, so Enter
        // cannot start a request.
        search.setDisable(api == null);

        Button searchButton = new Button("Търси");
        searchButton.setOnAction(e -> search());
        searchButton.setDisable(api == null);
        HBox searchRow = new HBox(6, search, searchButton);
        HBox.setHgrow(search, Priority.ALWAYS);

        found.setPrefHeight(150);
        found.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        found.setPlaceholder(new Label(api == null
                ? "Няма връзка с артикулите."
                : "Потърси артикул по име или баркод."));
        found.setCellFactory(v -> new ListCell<>() {
            @Override
            protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty cell must clear its text or it would keep showing
                // an earlier article.
                setText(empty || item == null ? null : listText(item));
            }
        });
        found.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                // A double-click adds the whole current selection, not only the clicked item.
                addSelected();
            }
        });

        Button addButton = new Button("Добави избраните");
        addButton.setOnAction(e -> addSelected());
        Button addAllButton = new Button("Добави всички намерени");
        // Goes through add, so an article already in the table gets one more copy instead of a
        // second row.
        addAllButton.setOnAction(e -> found.getItems().forEach(this::add));
        HBox addRow = new HBox(6, addButton, addAllButton);

        // -- chosen labels ------------------------------------------------
        TableColumn<Row, String> nameCol = new TableColumn<>("Артикул");
        nameCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().article.name()));
        nameCol.setPrefWidth(300);

        TableColumn<Row, String> priceCol = new TableColumn<>("Цена");
        priceCol.setCellValueFactory(c ->
                new ReadOnlyStringWrapper(money(c.getValue().article.salePrice())));
        priceCol.setPrefWidth(80);

        TableColumn<Row, String> barcodeCol = new TableColumn<>("Баркод");
        barcodeCol.setCellValueFactory(c ->
                new ReadOnlyStringWrapper(barcode(c.getValue().article)));
        barcodeCol.setPrefWidth(130);

        TableColumn<Row, Integer> copiesCol = new TableColumn<>("Брой");
        copiesCol.setCellValueFactory(c -> c.getValue().copies.asObject());
        copiesCol.setCellFactory(TextFieldTableCell.forTableColumn(new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                return value == null ? "" : String.valueOf(value);
            }

            @Override
            public Integer fromString(String text) {
                try {
                    // Surrounding spaces are ignored; anything that is not an integer yields null,
                    // which the commit handler turns into 1.
                    return Integer.valueOf(text.strip());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }));
        copiesCol.setOnEditCommit(e -> {
            // Example: 0 becomes 1, 1500 becomes 999, and "abc" (null) becomes 1. Refresh redraws
            // the cell so the clamped value replaces what was typed.
            e.getRowValue().copies.set(
                    e.getNewValue() == null ? 1 : Math.max(1, Math.min(999, e.getNewValue())));
            chosen.refresh();
            count();
        });
        copiesCol.setPrefWidth(70);

        chosen.getColumns().add(nameCol);
        chosen.getColumns().add(priceCol);
        chosen.getColumns().add(barcodeCol);
        chosen.getColumns().add(copiesCol);
        chosen.setEditable(true);
        chosen.setPrefHeight(190);
        chosen.setPlaceholder(new Label(
                "Още няма артикули за печат - добави от намерените по-горе."));

        Button removeButton = new Button("Махни");
        removeButton.setOnAction(e -> {
            // The selection is copied first, because the live selection list changes while items
            // are being removed.
            chosen.getItems().removeAll(new ArrayList<>(chosen.getSelectionModel().getSelectedItems()));
            count();
        });
        Button clearButton = new Button("Изчисти");
        clearButton.setOnAction(e -> {
            chosen.getItems().clear();
            count();
        });
        HBox removeRow = new HBox(6, removeButton, clearButton, total);
        removeRow.setAlignment(Pos.CENTER_LEFT);

        // -- template -----------------------------------------------------
        templateBox.setItems(FXCollections.observableArrayList(templates));
        templateBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(LabelTemplate t) {
                // Shown as name plus size text in parentheses, for example "Shelf  (58x40)"-style
                // text from sizeText().
                return t == null ? "" : t.name() + "  (" + t.sizeText() + ")";
            }

            @Override
            public LabelTemplate fromString(String s) {
                // Typed text never maps to a template; values come only from the list items.
                return null;
            }
        });
        // The preselected template wins, else the first one; with an empty list the value stays
        // null, which print reports.
        templateBox.setValue(preselected != null ? preselected
                : (templates.isEmpty() ? null : templates.get(0)));
        // Added after setValue, so the initial value does not fire it; the explicit templatePicked
        // call below covers the first layout.
        templateBox.valueProperty().addListener((o, was, now) -> templatePicked());

        startAt.setEditable(true);
        startAt.setPrefWidth(70);
        startRow = new HBox(6, new Label("Започни от етикет №"), startAt);
        startRow.setAlignment(Pos.CENTER_LEFT);

        HBox templateRow = new HBox(10, new Label("Шаблон"), templateBox, startRow);
        templateRow.setAlignment(Pos.CENTER_LEFT);
        templatePicked(); // fits the spinner before it is first shown

        status.setWrapText(true);
        status.setStyle("-fx-text-fill: #9B1C1C;");

        VBox content = new VBox(8,
                searchRow,
                found,
                addRow,
                new Label("Етикети за печат:"),
                chosen,
                removeRow,
                templateRow,
                status);
        content.setPadding(new Insets(4));
        content.setPrefWidth(720);
        getDialogPane().setContent(content);

        ButtonType print = new ButtonType("Печат", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(print, ButtonType.CANCEL);
        Button printButton = (Button) getDialogPane().lookupButton(print);
        printButton.getStyleClass().add("accent");
        // intercept so a failed print keeps the dialog open with the message
        printButton.addEventFilter(ActionEvent.ACTION, e -> {
            // Runs before the dialog closes; print returns null on any failure, after writing its
            // reason to the status label.
            outcome = print();
            if (outcome == null) {
                e.consume();
            }
        });
        // Cancel or closing the window gives a null result.
        setResultConverter(button -> button == print ? outcome : null);

        count();
        // Deferred so the focus request happens once the dialog is showing.
        Platform.runLater(search::requestFocus);
    }

    // --- list handling ---------------------------------------------------

    /**
     * Adds an article to the list, or one more copy if it is already there.
     */
    public void add(ArticleResponse article) {
        for (Row row : chosen.getItems()) {
            // Articles are matched by id, so two responses for the same article merge into one
            // row.
            if (row.article.id().equals(article.id())) {
                // Uses the same 999 ceiling as the copies editor.
                row.copies.set(Math.min(999, row.copies.get() + 1));
                chosen.refresh();
                count();
                return;
            }
        }
        chosen.getItems().add(new Row(article));
        count();
    }

    private void addSelected() {
        // Iterates a snapshot of the selection rather than the live list.
        new ArrayList<>(found.getSelectionModel().getSelectedItems()).forEach(this::add);
    }

    private void templatePicked() {
        LabelTemplate t = templateBox.getValue();
        // Only A4 sheet templates show the start-label row; a null template hides it too.
        boolean sheet = t != null && t.sheet().a4();
        startRow.setVisible(sheet);
        // Unmanaged as well as invisible so the hidden row takes no space in the layout.
        startRow.setManaged(sheet);
        if (sheet) {
            int perPage = t.sheet().perPage();
            // A new factory resets the value to 1; for example perPage 24 allows slots 1 to 24.
            startAt.setValueFactory(
                    new SpinnerValueFactory.IntegerSpinnerValueFactory(1, perPage, 1));
        }
    }

    private void count() {
        // Example: rows with 3 and 2 copies give "Общо 5 етикета"; exactly 1 uses the singular,
        // and 0 clears the label.
        int labels = chosen.getItems().stream().mapToInt(r -> r.copies.get()).sum();
        total.setText(labels == 0 ? "" : "Общо " + labels + (labels == 1 ? " етикет" : " етикета"));
    }

    private void search() {
        // Null text counts as empty; a blank query or a missing api does nothing.
        String q = search.getText() == null ? "" : search.getText().strip();
        if (api == null || q.isEmpty()) {
            return;
        }
        // Clears any earlier message before the new request.
        status.setText("");
        // The HTTP call runs off the FX thread; both results and errors are posted back with
        // Platform.runLater because controls may only be changed on the FX thread.
        Thread worker = new Thread(() -> {
            try {
                // The query is URL-encoded as UTF-8, and the body is read as a List of
                // ArticleResponse via the mapper's type factory.
                List<ArticleResponse> rows = api.get(
                        "/api/products/search-by-name-or-barcode?q="
                                + URLEncoder.encode(q, StandardCharsets.UTF_8),
                        api.objectMapper().getTypeFactory()
                                .constructCollectionType(List.class, ArticleResponse.class));
                Platform.runLater(() -> {
                    // Replaces the previous results wholesale, so earlier selections there are
                    // lost.
                    found.setItems(FXCollections.observableArrayList(rows));
                    if (rows.isEmpty()) {
                        status.setText("Няма артикул с „" + q + "“.");
                    }
                });
            } catch (RuntimeException e) {
                Platform.runLater(() -> status.setText(
                        "Търсенето не стана: " + e.getMessage()));
            }
        }, "label-print-search");
        // A daemon thread, so an unfinished search does not keep the application running.
        worker.setDaemon(true);
        worker.start();
    }

    // --- print -------------------------------------------------------------

    private LabelPrintJob.Outcome print() {
        LabelTemplate template = templateBox.getValue();
        if (template == null) {
            status.setText("Избери шаблон.");
            return null;
        }
        List<LabelData> items = new ArrayList<>();
        for (Row row : chosen.getItems()) {
            LabelData data = LabelData.of(row.article);
            // Each copy adds the same LabelData object; a row with 3 copies contributes three
            // entries in table order.
            for (int i = 0; i < row.copies.get(); i++) {
                items.add(data);
            }
        }
        if (items.isEmpty()) {
            status.setText("Добави поне един артикул.");
            return null;
        }
        try {
            // Prefers the dialog's own window, falling back to the owner when there is no scene or
            // no window yet.
            Window mine = getDialogPane().getScene() == null
                    ? owner : getDialogPane().getScene().getWindow();
            // The spinner value is passed even when its row is hidden for non-sheet templates.
            LabelPrintJob.Outcome sent = LabelPrintJob.print(template, items,
                    startAt.getValue(), mine == null ? owner : mine);
            if (sent != null) {
                // a reported problem is shown in the status line
                LabelsToPrint.printedLater(api,
                        chosen.getItems().stream().map(row -> row.article).toList(),
                        problem -> Platform.runLater(() -> status.setText(problem)));
            }
            return sent;
        } catch (RuntimeException e) {
            // A print failure leaves the dialog open and shows the exception message.
            status.setText(e.getMessage());
            return null;
        }
    }

    // --- formatting --------------------------------------------------------

    static String listText(ArticleResponse a) {
        // Joins the name, price and first barcode with three spaces, leaving out empty parts; an
        // article without price or barcode shows only its name.
        String price = money(a.salePrice());
        String barcode = barcode(a);
        return a.name()
                + (price.isEmpty() ? "" : "   " + price)
                + (barcode.isEmpty() ? "" : "   " + barcode);
    }

    private static String barcode(ArticleResponse a) {
        // Only the first barcode is shown; a null or empty list gives an empty string.
        return a.barcodes() == null || a.barcodes().isEmpty() ? "" : a.barcodes().get(0);
    }

    private static String money(BigDecimal value) {
        // Rounds half up to two decimals and uses a decimal comma: 3.456 gives "3,46 €", 5 gives
        // "5,00 €", and null gives "".
        return value == null ? ""
                : value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " €";
    }
}
