/*
 * Searches the server for past sales, either by a typed receipt number or by a chosen day, and
 * returns the completed sale the user picks for an invoice. The constructor builds the controls
 * and wires their events to search(), which sends the request on a background thread and passes
 * the result back on the JavaFX thread to show(). show() filters the list with invoiceable() and
 * sets the status line with resultText(). pick() wraps the same content in a modal Dialog, decides
 * when the issue button is enabled, starts the first search and waits for a choice. The static
 * helpers turn one sale into the text of each table cell.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.PaymentMethod;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.SaleStatus;
import bg.market.desktop.ui.till.TillWindowFrame;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Dialog for issuing an invoice for an already completed receipt. It lists the completed receipts of a day
 * or those matching a receipt number.
 */
final class OldReceiptInvoiceDialog {

    /**
     * Two-digit year plus time of day; whenText converts the instant into the dialog's zone before
     * formatting.
     */
    static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm");
    /**
     * Four-digit day format, used only in the status messages from resultText.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final ApiClient api;
    /**
     * Used for the table's time column and for the fallback day when the picker is empty.
     */
    private final ZoneId zone;

    final TextField numberField = new TextField();
    final DatePicker dayPicker;
    final Label resultLabel = new Label("Зареждане...");
    final TableView<SaleResponse> table = new TableView<>();

    private final StackPane detailArea;
    private final VBox content;

    /**
     * search() bumps this and captures the new value; a callback runs only if the value is
     * unchanged, so stale responses are dropped.
     */
    private int generation; // a late search must not overwrite a newer one

    /**
     * The detail function is called on every selection change with a non-null sale and must build
     * a fresh node for it.
     */
    OldReceiptInvoiceDialog(ApiClient api, ZoneId zone, LocalDate today, Function<SaleResponse, Node> detail) {
        this.api = api;
        this.zone = zone;
        numberField.setPromptText("№ на бон: 2-000418, 418 или фискален №");
        numberField.setPrefWidth(300);
        // The value listener is added only at the end of the constructor, so setting today here
        // does not start a search.
        dayPicker = new DatePicker(today);
        dayPicker.setPrefWidth(150);
        Button searchButton = new Button("Търси");
        HBox searchRow = new HBox(8, numberField, new Label("или ден:"), dayPicker, searchButton);
        searchRow.setAlignment(Pos.CENTER_LEFT);
        resultLabel.getStyleClass().add("text-muted");

        table.setPlaceholder(new Label("Няма приключени бонове."));
        // The amount column must stay fourth, because the next statement right-aligns the column
        // at index 3.
        table.getColumns().setAll(List.of(
                column("Вътрешен №", 110, s -> s.receiptNumber() == null ? "без №" : s.receiptNumber()),
                column("Фискален №", 130, OldReceiptInvoiceDialog::fiscalText),
                column("Дата и час", 125, s -> whenText(s, zone)),
                column("Сума, €", 80, s -> amount(s.totalAmount())),
                column("Плащане", 85, OldReceiptInvoiceDialog::paymentText),
                column("Фактура", 120, OldReceiptInvoiceDialog::invoiceText)));
        ((TableColumn<?, ?>) table.getColumns().get(3)).setStyle("-fx-alignment: CENTER-RIGHT;");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPrefWidth(680);
        table.setMinWidth(640);

        Label placeholder = new Label("Избери бон от списъка вляво.");
        placeholder.getStyleClass().add("text-muted");
        placeholder.setPadding(new Insets(8));
        detailArea = new StackPane(placeholder);
        detailArea.setAlignment(Pos.TOP_LEFT);
        detailArea.setPrefWidth(330);
        detailArea.setStyle("-fx-border-color: #b9b9b9; -fx-border-width: 0 0 0 1;");
        // When the selection becomes null, for example after the items are replaced, the
        // placeholder comes back instead of a stale detail view.
        table.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) ->
                detailArea.getChildren().setAll(selected == null ? placeholder : detail.apply(selected)));

        HBox results = new HBox(table, detailArea);
        HBox.setHgrow(detailArea, Priority.ALWAYS);
        HBox.setHgrow(table, Priority.ALWAYS);
        VBox.setVgrow(results, Priority.ALWAYS);
        content = new VBox(8, searchRow, resultLabel, results);
        content.setPrefSize(1020, 460);

        // Consuming the action event keeps Enter inside the field, where it runs a search, instead
        // of passing it on to the dialog.
        numberField.setOnAction(e -> { e.consume(); search(); });
        searchButton.setOnAction(e -> search());
        // The number is cleared so that the search runs by day; clear() fires no action event, so
        // only one search starts.
        dayPicker.valueProperty().addListener((obs, was, now) -> { numberField.clear(); search(); });
    }

    Node content() {
        return content;
    }

    /** Loads candidate receipts for the current field values. */
    void search() {
        String number = numberField.getText() == null ? "" : numberField.getText().trim();
        // An empty picker falls back to today in the dialog's zone.
        LocalDate day = dayPicker.getValue() != null ? dayPicker.getValue() : LocalDate.now(zone);
        // A non-empty number wins over the day. The day is written as ISO text, and the number is
        // URL-encoded, so "2-000418" is sent unchanged and a space becomes '+'.
        String path = number.isEmpty()
                ? "/api/sales/search?day=" + day + "&limit=" + DAY_LIMIT
                : "/api/sales/search?q=" + URLEncoder.encode(number, StandardCharsets.UTF_8);
        int mine = ++generation;
        resultLabel.setText("Търсене...");
        // The cast is unchecked; the Jackson collection type makes the client return a list of
        // SaleResponse. Both callbacks run on the JavaFX thread.
        background(() -> (List<SaleResponse>) api.get(path, api.objectMapper().getTypeFactory()
                        .constructCollectionType(List.class, SaleResponse.class)),
                found -> { if (mine == generation) show(found, number, day); },
                error -> { if (mine == generation) { table.getItems().clear(); resultLabel.setText("⚠ " + error); } });
    }

    void show(List<SaleResponse> found, String number, LocalDate day) {
        // Receives the full list too, so resultText can count how many sales were hidden.
        List<SaleResponse> completed = invoiceable(found);
        table.getItems().setAll(completed);
        resultLabel.setText(resultText(found, completed, number, day));
        if (!completed.isEmpty()) {
            // Selecting the first row fires the selection listeners, which fill the detail pane
            // and relabel the issue button.
            table.getSelectionModel().selectFirst();
        }
    }

    /**
     * Shows the dialog. Returns the receipt chosen for an invoice, or empty when the dialog is closed.
     */
    Optional<SaleResponse> pick(Window owner) {
        ButtonType issue = new ButtonType("Издай фактура", ButtonBar.ButtonData.OK_DONE);
        ButtonType close = new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE);
        Dialog<SaleResponse> dialog = new Dialog<>();
        dialog.setTitle("Фактура за стар бон");
        dialog.setHeaderText("Избери приключения бон, за който се издава фактурата.");
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(issue, close);
        dialog.setResizable(true);
        Button issueButton = (Button) dialog.getDialogPane().lookupButton(issue);
        // With no default button, Enter cannot issue an invoice by accident.
        issueButton.setDefaultButton(false);
        // Disabled with no selection or for a sale whose invoice came from the fiscal device; a
        // sale that already has an invoice number gets the reprint label.
        Runnable relabel = () -> {
            SaleResponse selected = table.getSelectionModel().getSelectedItem();
            issueButton.setText(actionText(selected));
            issueButton.setDisable(selected == null || fiscalInvoice(selected));
        };
        table.getSelectionModel().selectedItemProperty().addListener((obs, was, now) -> relabel.run());
        // The listener fires only on changes, so the first state is set by hand.
        relabel.run();
        // A double click on a row confirms it, under the same fiscal-invoice rule as the button.
        table.setRowFactory(view -> {
            TableRow<SaleResponse> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && !row.isEmpty()
                        && !fiscalInvoice(row.getItem())) {
                    dialog.setResult(row.getItem());
                    dialog.close();
                }
            });
            return row;
        });
        // Close maps to null, so showAndWait returns an empty Optional.
        dialog.setResultConverter(button -> button == issue
                ? table.getSelectionModel().getSelectedItem() : null);
        if (owner != null) {
            TillWindowFrame.own(dialog, owner, "old-receipt-invoice");
        }
        // Starts before showing, so the dialog opens with the searching label and the rows arrive
        // later.
        search();
        // Deferred so the focus request runs after the dialog is on screen.
        javafx.application.Platform.runLater(numberField::requestFocus);
        return dialog.showAndWait();
    }

    /** Only a completed sale can carry an invoice. */
    static List<SaleResponse> invoiceable(List<SaleResponse> found) {
        // A null list gives an empty one, and null elements are dropped along with every status
        // other than COMPLETED.
        return found == null ? List.of()
                : found.stream().filter(s -> s != null && s.status() == SaleStatus.COMPLETED).collect(Collectors.toList());
    }

    /** A sale with a buyer but no invoice number, i.e. its invoice was issued by the fiscal device. */
    static boolean fiscalInvoice(SaleResponse sale) {
        // Example: invoice number "" and buyer "X" gives true; any non-blank invoice number gives
        // false, whatever the buyer.
        return sale != null && (sale.invoiceNumber() == null || sale.invoiceNumber().isBlank())
                && sale.buyerName() != null && !sale.buyerName().isBlank();
    }

    static String actionText(SaleResponse sale) {
        return sale != null && sale.invoiceNumber() != null && !sale.invoiceNumber().isBlank()
                ? "Отпечатай фактурата отново" : "Издай фактура";
    }

    static String fiscalText(SaleResponse sale) {
        return sale.fiscalReceiptNumber() == null || sale.fiscalReceiptNumber().isBlank()
                ? "без фискален №" : sale.fiscalReceiptNumber();
    }

    static String invoiceText(SaleResponse sale) {
        if (sale.invoiceNumber() != null && !sale.invoiceNumber().isBlank()) {
            return "№ " + sale.invoiceNumber();
        }
        // Empty when the sale has neither an invoice number nor a buyer.
        return fiscalInvoice(sale) ? "от касовия апарат" : "";
    }

    static String whenText(SaleResponse sale, ZoneId zone) {
        // Prefers the completion time and falls back to the creation time; if both are null the
        // cell is empty.
        Instant at = sale.completedAt() != null ? sale.completedAt() : sale.createdAt();
        return at == null ? "" : WHEN.format(at.atZone(zone));
    }

    static String paymentText(SaleResponse sale) {
        if (sale.paymentMethod() == null) {
            return "";
        }
        // There is no default branch, so this compiles only while the four cases cover every
        // PaymentMethod constant.
        return switch (sale.paymentMethod()) {
            case CASH -> "В брой";
            case CARD -> "С карта";
            case VOUCHER -> "С ваучер";
            case MIXED -> "Смесено";
        };
    }

    static String amount(BigDecimal value) {
        // Rounds half up to two places and uses a decimal comma: 12.345 becomes "12,35", and 5
        // becomes "5,00".
        return value == null ? "0,00"
                : value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /** Tells how many receipts can be invoiced and how many were filtered out, and why. */
    static String resultText(List<SaleResponse> found, List<SaleResponse> completed,
                             String number, LocalDate day) {
        int all = found == null ? 0 : found.size();
        // Counts both non-completed sales and null elements. Example: 5 found and 3 completed
        // gives 2 hidden and the plural wording.
        int hidden = all - completed.size();
        String others = hidden == 0 ? "" : " (" + hidden + (hidden == 1
                ? " неприключен, сторниран или отказан бон не е"
                : " неприключени, сторнирани или отказани бона не са") + " в списъка - за тях не се издава фактура)";
        if (number != null && !number.isEmpty()) {
            // "No receipt with that number" appears only when the server returned nothing; if
            // every match was filtered out, the text reads found 0 plus the hidden note.
            if (all == 0) {
                return "Няма бон с номер „" + number + "“.";
            }
            return "Намерени по номер „" + number + "“: " + completed.size() + others;
        }
        String text = "Приключени бонове от " + DAY.format(day) + ": " + completed.size() + others;
        // Reached only for day searches. A full page of DAY_LIMIT sales means older receipts may
        // be cut off, so a warning goes in front.
        return all >= DAY_LIMIT
                ? "Показани са последните " + DAY_LIMIT + " бона от " + DAY.format(day)
                        + " - по-ранните не се виждат, потърси ги по номер. " + text : text;
    }

    private static TableColumn<SaleResponse, String> column(String title, double width,
                                                            Function<SaleResponse, String> text) {
        // Columns are not sortable; each cell's text is computed by the given function from the
        // row's sale.
        TableColumn<SaleResponse, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setSortable(false);
        column.setCellValueFactory(cell -> new javafx.beans.property.ReadOnlyStringWrapper(text.apply(cell.getValue())));
        return column;
    }

    /**
     * Runs the work on a daemon thread, so it does not keep the JVM alive. ApiException messages
     * are passed on as they are, other runtime exceptions get an unexpected-error prefix, and each
     * outcome is delivered through Platform.runLater.
     */
    private static <T> void background(Supplier<T> work, Consumer<T> then, Consumer<String> failed) {
        Thread thread = new Thread(() -> {
            try {
                T result = work.get();
                javafx.application.Platform.runLater(() -> then.accept(result));
            } catch (ApiException e) {
                javafx.application.Platform.runLater(() -> failed.accept(e.getMessage()));
            } catch (RuntimeException e) {
                javafx.application.Platform.runLater(() -> failed.accept("Неочаквана грешка: " + e));
            }
        }, "old-receipt-invoice-search");
        thread.setDaemon(true);
        thread.start();
    }

    // Most receipts a day search asks the server for.
    static final int DAY_LIMIT = 500;
}
