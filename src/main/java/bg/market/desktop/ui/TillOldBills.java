/*
 * The till's tools for past receipts: a blocking search dialog that queries /api/sales/search by
 * receipt number or by day and shows a result list beside a detail panel, plus a launcher that
 * invoices an already printed receipt. Backend calls, confirmations and status messages all go
 * through the Host supplied by the owning window, and the host, api and effects references are
 * fixed at construction. Selecting a row rebuilds the detail panel through buildOldBillDetail,
 * which the invoice picker also uses as its preview. The invoice path hands control to
 * OldReceiptInvoiceFlow with UI screens, a PDF opener, a daemon-thread runner and
 * Platform::runLater for steps that touch the UI.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.SaleLineResponse;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.SaleStatus;
import bg.market.desktop.ui.till.TillSideEffects;
import bg.market.desktop.ui.till.TillWindowFrame;

import com.fasterxml.jackson.databind.JavaType;

import java.awt.Desktop;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

// "Old bills" tools of the till:
//
//  * search receipts by receipt number or by day (GET /api/sales/search) in a
//    list + detail dialog;
//  * invoice for an already printed ("old") receipt (see OldReceiptInvoiceFlow).
final class TillOldBills {

    /** Action hooks the dialogs need from the owning window. */
    interface Host {
        /**
         * May return null; every caller here checks for null before using the window, and the
         * dialogs then run without an owner.
         */
        Scene scene();

        <T> void runAsync(Supplier<T> backendCall, Consumer<T> onSuccess, Consumer<String> onError);

        /**
         * Returns true when the user agrees; the late-invoice and reprint screens of the invoice
         * flow rely on it.
         */
        boolean confirm(String message);

        void showStatus(String message, boolean error);

        /**
         * Passed unchanged to OldReceiptInvoiceFlow when an invoice for an old receipt is started.
         */
        UUID registerId();
    }

    private final Host host;
    private final ApiClient api;
    private final TillSideEffects effects;

    TillOldBills(Host host, ApiClient api, TillSideEffects effects) {
        this.host = host;
        this.api = api;
        this.effects = effects;
    }

    private Scene getScene() {
        return host.scene();
    }

    private <T> void runAsync(Supplier<T> backendCall, Consumer<T> onSuccess, Consumer<String> onError) {
        host.runAsync(backendCall, onSuccess, onError);
    }

    private boolean confirm(String message) {
        return host.confirm(message);
    }

    private void showStatus(String message, boolean error) {
        host.showStatus(message, error);
    }

    /**
     * Builds a List<element> type so Jackson maps the JSON array into typed elements instead of
     * generic maps.
     */
    private <T> JavaType listType(Class<T> element) {
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, element);
    }

    /**
     * Builds the search dialog, starts the first search for the default day and blocks in
     * showAndWait until the dialog is closed.
     */
    void showOldBills() {
        TextField input = new TextField();
        input.setPromptText("№ на бон: 2-000418, 418 или фискален №");
        input.setPrefWidth(300);
        // Empty number + picked day lists the day's receipts; a typed number
        // narrows the search to that number.
        DatePicker day = new DatePicker(LocalDate.now());
        day.setPrefWidth(150);
        Button go = new Button("Търси");
        // Enter in the number field is handled by input.setOnAction below, which consumes the
        // event and runs the search itself.
        go.setDefaultButton(false);
        HBox search = new HBox(8, input, new Label("или ден:"), day, go);
        search.setAlignment(Pos.CENTER_LEFT);
        // Replaced by the first search's result or error text once run finishes.
        Label hint = new Label("Зареждане...");
        hint.getStyleClass().add("text-muted");
        // List left, selected-bill detail right.
        ListView<SaleResponse> results = new ListView<>();
        results.setPlaceholder(new Label("Няма намерени бонове."));
        // Each row shows the receipt number (or a "no number" marker), local time, total in euros,
        // status and cashier; an empty or null cell gets null text so a reused cell does not keep
        // an old row's text.
        results.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(SaleResponse s, boolean empty) {
                super.updateItem(s, empty);
                setText(empty || s == null ? null
                        : (s.receiptNumber() == null ? "без №" : "№ " + s.receiptNumber())
                        + "  ·  " + SalesView.CLOCK_FORMAT.format(
                        LocalDateTime.ofInstant(s.createdAt(), ZoneId.systemDefault()))
                        + "  ·  " + SalesView.amount(s.totalAmount()) + " €"
                        + "  ·  " + billStatusLabel(s.status())
                        + "  ·  " + s.cashierName());
            }
        });
        results.setPrefWidth(430);
        results.setMinWidth(430);
        Label detailHint = new Label("Избери бон от списъка вляво.");
        detailHint.getStyleClass().add("text-muted");
        detailHint.setPadding(new Insets(8));
        StackPane detail = new StackPane(detailHint);
        detail.setAlignment(Pos.TOP_LEFT);
        detail.setPrefWidth(390);
        detail.setStyle("-fx-border-color: #b9b9b9; -fx-border-width: 0 0 0 1;");
        // Every selection builds a fresh detail pane; a null selection, for example after the list
        // is cleared on an error, puts the hint back.
        results.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) ->
                detail.getChildren().setAll(selected == null ? detailHint : buildOldBillDetail(selected)));
        HBox split = new HBox(results, detail);
        HBox.setHgrow(detail, Priority.ALWAYS);
        VBox.setVgrow(split, Priority.ALWAYS);

        VBox content = new VBox(8, search, hint, split);
        content.setPrefSize(820, 440);

        // Generation counter: results of a search superseded by a newer one are ignored.
        final int[] generation = {0};
        Runnable run = () -> {
            // A null field counts as empty, which sends the search down the by-day branch.
            final String query = input.getText() == null ? "" : input.getText().trim();
            // A cleared date picker falls back to today, so a day search always has a day.
            final LocalDate pickedDay = day.getValue() != null ? day.getValue() : LocalDate.now();
            // A typed number wins; the date only applies when there is no number.
            // Both land on /api/sales/search.
            final String path = query.isEmpty()
                    ? "/api/sales/search?day=" + pickedDay
                    : "/api/sales/search?q="
                    + URLEncoder.encode(query, StandardCharsets.UTF_8);
            // Each run takes the next number and both callbacks compare against it: if the user
            // searches twice quickly, generation becomes 2 and the first callback, holding 1,
            // returns without touching the list.
            final int gen = ++generation[0];
            hint.setText("Търсене...");
            runAsync(() -> (List<SaleResponse>) api.get(path, listType(SaleResponse.class)),
                    found -> {
                        if (gen != generation[0]) return;   // stale / superseded — ignore
                        results.getItems().setAll(found);
                        // A date search names the day; a number search names the number.
                        hint.setText(query.isEmpty()
                                ? "Бонове от " + SalesView.CLOCK_DATE_FORMAT.format(pickedDay)
                                + ": " + found.size()
                                : found.isEmpty() ? "Няма бон с номер „" + query + "“."
                                : "Намерени по номер „" + query + "“: " + found.size());
                        // Selecting the first hit fills the detail panel at once through the
                        // selection listener.
                        if (!found.isEmpty()) {
                            results.getSelectionModel().selectFirst();
                        }
                    },
                    err -> {
                        if (gen != generation[0]) return;
                        // Clearing the items drops the selection, so the detail panel returns to
                        // its hint rather than showing a bill from an earlier search.
                        results.getItems().clear();
                        hint.setText("⚠ " + err);
                    });
        };
        // Picking a day clears the number and lists that day's bills right away.
        day.valueProperty().addListener((obs, old, now) -> {
            input.clear();
            run.run();
        });

        // A result dialog with a single close button.
        Alert dialog = new Alert(Alert.AlertType.NONE, null,
                new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE));
        dialog.setTitle("Търсене на стар бон");
        dialog.setHeaderText(null);
        dialog.getDialogPane().setContent(content);
        dialog.setResizable(true);
        // Without a scene the dialog stays unowned.
        if (getScene() != null) {
            // Own the not-yet-shown dialog to the till stage.
            TillWindowFrame.own(dialog, getScene().getWindow(), "old-receipt-search");
        }

        // Consuming the event keeps Enter in the field from also reaching the dialog's own key
        // handling.
        input.setOnAction(e -> {
            e.consume();
            run.run();
        });
        go.setOnAction(e -> run.run());
        run.run();   // load today's receipts
        // Deferred with runLater so focus is requested after showAndWait has shown the dialog.
        Platform.runLater(input::requestFocus);
        dialog.showAndWait();
    }

    /** Bulgarian label for a sale status (no English in cashier-visible text). */
    static String billStatusLabel(SaleStatus status) {
        if (status == null) return "";
        return switch (status) {
            case PENDING -> "отворен";
            case COMPLETED -> "приключен";
            case RETURNED -> "сторниран";
            case VOIDED -> "прекратен";
            case CANCELLED -> "отказан";
            case PARKED -> "резервна сметка";
        };
    }

    /**
     * Bill detail — header with status, fiscal number, creation and completion times,
     * cancel/void/return events, the lines (removed ones struck through) and the total.
     */
    ScrollPane buildOldBillDetail(SaleResponse bill) {
        VBox detail = new VBox(6);
        detail.setPadding(new Insets(8));
        Label head = new Label((bill.receiptNumber() == null ? "Бон без вътрешен №"
                : "Бон № " + bill.receiptNumber()) + " - " + billStatusLabel(bill.status()));
        head.getStyleClass().add("kpi");
        detail.getChildren().add(head);
        // A null or blank fiscal number adds no line.
        if (bill.fiscalReceiptNumber() != null && !bill.fiscalReceiptNumber().isBlank()) {
            detail.getChildren().add(new Label("Фискален бон № " + bill.fiscalReceiptNumber()));
        }
        detail.getChildren().add(new Label("Създаден: " + SalesView.CLOCK_FORMAT.format(
                LocalDateTime.ofInstant(bill.createdAt(), ZoneId.systemDefault())) + " от " + bill.cashierName()));
        if (bill.completedAt() != null) {
            // With one payment the suffix is just the method, such as " (method)". With more than
            // one, each split is listed after a colon, its amount with dots turned into commas,
            // and the splits are joined by " + ". A null payment method adds no suffix at all.
            String method = bill.paymentMethod() == null ? "" : " ("
                    + SalesView.paymentLabel(bill.paymentMethod()).toLowerCase()
                    + (bill.payments() != null && bill.payments().size() > 1
                    ? ": " + bill.payments().stream()
                    .map(p -> SalesView.amount(p.amount()).replace('.', ',') + " "
                            + SalesView.paymentLabel(p.method()).toLowerCase())
                    .collect(Collectors.joining(" + "))
                    : "") + ")";
            detail.getChildren().add(new Label("Приключен: " + SalesView.CLOCK_FORMAT.format(
                    LocalDateTime.ofInstant(bill.completedAt(), ZoneId.systemDefault())) + method));
        }
        // Each closing event shows its own who, when and why.
        if (bill.cancelledAt() != null) {
            detail.getChildren().add(buildSaleEventLine("Анулиран", bill.cancelledAt(),
                    bill.cancelledBy(), bill.cancelReason()));
        }
        if (bill.voidedAt() != null) {
            detail.getChildren().add(buildSaleEventLine("Прекратен", bill.voidedAt(),
                    bill.voidedBy(), bill.voidReason()));
        }
        if (bill.returnedAt() != null) {
            detail.getChildren().add(buildSaleEventLine("Върнат", bill.returnedAt(),
                    bill.returnedBy(), bill.returnReason()));
        }
        detail.getChildren().add(new Separator());
        // Removed lines are still listed, struck through in red and tagged, so the panel shows the
        // whole history of the bill.
        for (SaleLineResponse line : bill.lines()) {
            // stripTrailingZeros plus toPlainString turns 2.000 into "2", 1.500 into "1.5" and
            // 10.000 into "10" rather than "1E+1".
            Label lineLabel = new Label(line.articleName() + "   "
                    + line.quantity().stripTrailingZeros().toPlainString() + " x "
                    + SalesView.amount(line.unitPrice()) + " €   =   "
                    + SalesView.amount(line.lineTotal()) + " €"
                    + (line.removed() ? "   (изтрит ред)" : ""));
            lineLabel.setWrapText(true);
            if (line.removed()) {
                lineLabel.setStyle("-fx-strikethrough: true; -fx-text-fill: #c0392b;");
            }
            detail.getChildren().add(lineLabel);
        }
        detail.getChildren().add(new Separator());
        Label totalLabel = new Label("Общо: " + SalesView.amount(bill.totalAmount()) + " €");
        totalLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");
        detail.getChildren().add(totalLabel);
        ScrollPane scroll = new ScrollPane(detail);
        // Fitting to width makes the wrapping labels wrap at the panel's width instead of
        // scrolling sideways.
        scroll.setFitToWidth(true);
        return scroll;
    }

    /** An "Анулиран/Прекратен/Върнат: <time> от <name> - <reason>" line for the detail panel. */
    Label buildSaleEventLine(String verb, Instant instant, String byName, String reason) {
        String by = byName == null ? "" : " от " + byName;
        String why = reason == null || reason.isBlank() ? "" : " - " + reason;
        Label line = new Label(verb + ": " + SalesView.CLOCK_FORMAT.format(
                LocalDateTime.ofInstant(instant, ZoneId.systemDefault())) + by + why);
        line.setWrapText(true);
        line.setStyle("-fx-text-fill: #c0392b;");
        return line;
    }

    /**
     * Invoice for a previously printed ("old") receipt: picks the sale, confirms a late
     * invoice, chooses the buyer and runs the OldReceiptInvoiceFlow, opening the
     * resulting PDF.
     */
    void invoiceForOldReceipt() {
        // Returns silently when the side-effect policy forbids dialogs; otherwise start() launches
        // the flow and this method returns without waiting for it.
        if (!effects.allows(TillSideEffects.Effect.DIALOG, "old receipt invoice")) return;
        Window owner = getScene() == null ? null : getScene().getWindow();
        // Taken once so that the picker's default day and the date texts in later prompts all use
        // the same zone.
        ZoneId zone = ZoneId.systemDefault();
        // The flow itself lives in OldReceiptInvoiceFlow — this block only supplies
        // the UI-thread screens it calls.
        OldReceiptInvoiceFlow.Screens screens = new OldReceiptInvoiceFlow.Screens() {
            @Override
            public Optional<SaleResponse> pickSale() {
                // The picker reuses buildOldBillDetail, so its preview matches the search dialog's
                // detail panel.
                return new OldReceiptInvoiceDialog(api, zone, LocalDate.now(zone),
                        TillOldBills.this::buildOldBillDetail).pick(owner);
            }

            @Override
            public boolean confirmLate(SaleResponse bill, long daysSince) {
                // daysSince comes from the flow; the text tells the cashier that an invoice is due
                // within 5 days of the sale and asks whether to issue it anyway.
                return confirm("Бонът е от " + OldReceiptInvoiceDialog.whenText(bill, zone)
                        + " - преди " + daysSince + " дни. По ЗДДС (чл. 113, ал. 4)"
                        + " фактурата се издава до 5 дни от продажбата."
                        + "\n\nДа се издаде ли все пак?");
            }

            @Override
            public InvoiceBuyerChooser.Choice chooseBuyer(SaleResponse bill,
                                                          List<PartnerResponse> saved) {
                // The prompt names the receipt number ("-" when missing), its fiscal text and
                // total; the saved partners and a backend lookup are passed through for the buyer
                // choice.
                return InvoiceBuyerChooser.choose(owner, saved, "Фактура за стар бон",
                        "На кого се издава фактурата към бон № "
                                + (bill.receiptNumber() == null ? "-" : bill.receiptNumber())
                                + " (" + OldReceiptInvoiceDialog.fiscalText(bill) + ", "
                                + OldReceiptInvoiceDialog.amount(bill.totalAmount()) + " €).",
                        true, InvoiceBuyers.lookup(api));
            }

            @Override
            public boolean confirmReprint(SaleResponse bill, String message) {
                // The flow supplies the message; this only appends the question about opening it
                // for printing.
                return confirm(message + "\n\nДа се отвори ли тя за печат?");
            }

            @Override
            public void say(String text, boolean isError) {
                // Forwards flow messages to the till's status line.
                showStatus(text, isError);
            }
        };

        // Flow work runs on a daemon thread; UI steps go back through Platform.runLater.
        new OldReceiptInvoiceFlow(api, host.registerId(), screens,
                TillOldBills::openInvoicePdf,
                work -> {
                    // A daemon thread does not keep the JVM alive at exit if the flow is still
                    // waiting on the backend.
                    Thread flow = new Thread(work, "old-receipt-invoice");
                    flow.setDaemon(true);
                    flow.start();
                },
                Platform::runLater,
                Clock.systemDefaultZone()).start();
    }

    /** Writes the served PDF to a temp file and opens it in the system viewer. */
    static void openInvoicePdf(final byte[] pdf, final String fakturaNo) throws Exception {
        // Characters other than letters and digits are removed from the invoice number, so
        // "0000000123/A" gives a name like "faktura-0000000123A-<random>.pdf"; a null number gives
        // "faktura--<random>.pdf".
        Path file = Files.createTempFile("faktura-"
                        + (fakturaNo == null ? "" : fakturaNo.replaceAll("[^0-9A-Za-z]", "")) + "-",
                ".pdf");
        Files.write(file, pdf);
        // The file is kept until the JVM exits, so the viewer can still read it after this method
        // returns.
        file.toFile().deleteOnExit();
        // Opens the file in the system's default PDF application; any failure there is thrown to
        // the caller.
        Desktop.getDesktop().open(file.toFile());
    }
}
