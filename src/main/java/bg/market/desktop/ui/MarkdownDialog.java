/*
 * Shows a server quote for marking down one expiring lot, lets the user change the percent, new
 * price or end date, and posts the markdown when confirmed. The constructor builds the form and
 * fills it from the first quote through show. Leaving a field, pressing Enter or picking a date
 * calls requote, which fetches a new quote in the background through view.runAsync and refreshes
 * the field the user did not type in. The quote field lets requote skip requests that would change
 * nothing, and priceTypedLast decides whether confirming sends a percent or a price.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.MarkdownDtos;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/** Marks down the price of an expiring lot. Confirming creates the markdown on the server; the
 * quote shown is refreshed from the server as the percent, new price or end date change. */
final class MarkdownDialog extends Dialog<ButtonType> {

    private final WarehouseView view;
    private final MarkdownDtos.ExpiringLot lot;
    private final TextField percent = new TextField();
    private final TextField newPrice = new TextField();
    private final DatePicker validUntil = new DatePicker();
    private final Label previous = new Label();
    private final Label rule = new Label();
    private final Label result = new Label();
    private final VBox warnings = new VBox(4);
    private final Label refusal = new Label();
    /**
     * The last quote shown; requote compares against it to skip repeated requests.
     */
    private MarkdownDtos.Quote quote;
    /**
     * Starts false, so confirming without typing anything sends the percent taken from the first
     * quote.
     */
    private boolean priceTypedLast;

    MarkdownDialog(WarehouseView view, MarkdownDtos.ExpiringLot lot, MarkdownDtos.Quote first,
                   Consumer<MarkdownDtos.Created> onCreated) {
        this.view = view;
        this.lot = lot;
        setTitle("Намали цената");
        setHeaderText("„" + lot.articleName() + "“ · партида " + WarehouseForms.nullToDash(lot.batchNumber())
                + " · " + MarkdownDtos.dateTypeLabel(lot.dateType()) + " "
                + (lot.expiryDate() == null ? "-" : WarehouseView.DAY.format(lot.expiryDate()))
                + " · остатък " + WarehouseForms.qty(lot.remainingQuantity()));
        // An owner window is set only when the view is already in a scene.
        if (view.getScene() != null) {
            initOwner(view.getScene().getWindow());
        }
        percent.setPrefWidth(80);
        newPrice.setPrefWidth(100);
        percent.setPromptText("%");
        newPrice.setPromptText("нова цена €");
        // Enter in a field requotes from that field's value, so the other field is the one
        // refreshed from the server.
        percent.setOnAction(e -> requote(true));
        newPrice.setOnAction(e -> requote(false));
        // Each keystroke records which field was edited last, and confirming sends only that
        // field's value.
        percent.setOnKeyTyped(e -> priceTypedLast = false);
        newPrice.setOnKeyTyped(e -> priceTypedLast = true);
        // Leaving a field also requotes, so tabbing away updates the other field without pressing
        // Enter.
        percent.focusedProperty().addListener((o, was, now) -> {
            if (!now) {
                requote(true);
            }
        });
        newPrice.focusedProperty().addListener((o, was, now) -> {
            if (!now) {
                requote(false);
            }
        });
        // A date change requotes by percent; if the percent field is blank, requote returns
        // without a request.
        validUntil.setOnAction(e -> requote(true));
        rule.setWrapText(true);
        rule.getStyleClass().add("text-muted");
        rule.setMaxWidth(460);
        result.setStyle("-fx-font-weight: bold;");
        refusal.setWrapText(true);
        refusal.setMaxWidth(460);
        refusal.setStyle("-fx-text-fill: #c0392b;");
        GridPane form = new GridPane();
        form.setHgap(10);
        form.setVgap(8);
        form.addRow(0, new Label("Редовна цена:"),
                new Label(WarehouseForms.money(lot.regularPrice()) + " € (не се променя)"));
        form.addRow(1, new Label("Предишна цена:"), previous);
        form.add(rule, 1, 2);
        form.addRow(3, new Label("Намаление, %:"), percent);
        form.addRow(4, new Label("Нова цена, €:"), newPrice);
        form.addRow(5, new Label("Важи до:"), validUntil);
        form.add(result, 1, 6);
        VBox content = new VBox(10, form, warnings, refusal);
        content.setPadding(new Insets(4));
        content.setPrefWidth(600);
        getDialogPane().setContent(content);
        ButtonType save = new ButtonType("Намали и печатай стикери", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(save, new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE));
        Button ok = (Button) getDialogPane().lookupButton(save);
        ok.getStyleClass().add("accent");
        // Consuming the event keeps the dialog open, so it closes only after the server accepts
        // the markdown.
        ok.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            BigDecimal typedPrice = WarehouseForms.parse(newPrice.getText());
            BigDecimal typedPercent = WarehouseForms.parse(percent.getText());
            // Only one value is sent, chosen by priceTypedLast; intValue truncates a typed
            // percent, so 12.7 is sent as 12.
            Integer sendPercent = !priceTypedLast && typedPercent != null ? typedPercent.intValue() : null;
            BigDecimal sendPrice = priceTypedLast ? typedPrice : null;
            // Refused locally when the chosen field parses to null, for example a blank price
            // after typing in the price field.
            if (sendPercent == null && sendPrice == null) {
                refusal.setText("Посочете процент или нова цена.");
                return;
            }
            MarkdownDtos.CreateMarkdownRequest request = new MarkdownDtos.CreateMarkdownRequest(
                    lot.batchId(), sendPercent, sendPrice, validUntil.getValue());
            // Disabled while the request runs so a second click cannot post twice; it is enabled
            // again on error.
            ok.setDisable(true);
            view.runAsync(() -> view.api.post("/api/inventory/markdowns", request, MarkdownDtos.Created.class),
                    created -> {
                        close();
                        // onCreated is queued for a later pass of the FX thread, so it runs after
                        // the dialog has closed.
                        Platform.runLater(() -> onCreated.accept(created));
                    },
                    error -> {
                        ok.setDisable(false);
                        refusal.setText(error);
                    });
        });
        // The first quote overwrites both fields because fill is true.
        show(first, true);
    }

    /**
     * With fill false, a field the user has filled is kept and only a blank one takes the quoted
     * value.
     */
    private void show(MarkdownDtos.Quote q, boolean fill) {
        quote = q;
        previous.setText(WarehouseForms.money(q.previousPrice()) + " €"
                + (q.windowDays() > 0 ? " - най-ниската за " + q.windowDays() + " дни" : ""));
        rule.setText(q.previousPriceRule());
        if (fill || percent.getText().isBlank()) {
            percent.setText(q.percent() == null ? "" : String.valueOf(q.percent()));
        }
        if (fill || newPrice.getText().isBlank()) {
            newPrice.setText(q.newPrice() == null ? "" : WarehouseForms.money(q.newPrice()));
        }
        // The date is taken from the quote only while the picker is empty, so a date the user
        // chose is kept.
        if (validUntil.getValue() == null && q.validUntil() != null) {
            validUntil.setValue(q.validUntil());
        }
        result.setText(q.newPrice() == null ? ""
                : "На стикера: " + WarehouseForms.money(q.newPrice()) + " € вместо зачертана "
                + WarehouseForms.money(q.previousPrice()) + " € (-" + q.percent() + " %, реално -"
                + plain(q.realPercent()) + " %)" + (q.validUntil() == null ? ""
                : ", важи до " + WarehouseView.DAY.format(q.validUntil())));
        warnings.getChildren().clear();
        for (String w : q.warnings() == null ? List.<String>of() : q.warnings()) {
            Label line = new Label("⚠ " + w);
            line.setWrapText(true);
            line.setMaxWidth(580);
            // Warnings asking for confirmation are coloured amber; the others keep the default
            // colour.
            if (w.contains("потвърдете")) {
                line.setStyle("-fx-text-fill: #b7791f;");
            }
            warnings.getChildren().add(line);
        }
        // An empty text clears any earlier refusal when the new quote has none.
        refusal.setText(q.refusal() == null ? "" : q.refusal());
    }

    /** Re-quotes on explicit Enter, field leave, or validUntil change. One field stays as the user
     * typed it, the other is refreshed from the server. */
    private void requote(boolean byPercent) {
        Integer p = null;
        BigDecimal price = null;
        if (byPercent) {
            BigDecimal typed = WarehouseForms.parse(percent.getText());
            if (typed != null) {
                p = typed.intValue();
            }
        } else {
            price = WarehouseForms.parse(newPrice.getText());
        }
        // Nothing is requested when the field being quoted is blank or does not parse.
        if (p == null && price == null) {
            return;
        }
        // A request that matches the current quote is skipped; for example, quote 20 % and leaving
        // the percent field at 20 with the same date sends nothing.
        if (quote != null
                && ((p != null && p.equals(quote.percent()) && sameDay())
                || (price != null && quote.newPrice() != null
                && price.compareTo(quote.newPrice()) == 0 && sameDay()))) {
            return;
        }
        LocalDate until = validUntil.getValue();
        // Only one of percent and newPrice is non-null, so the query carries exactly one of them,
        // plus the date in ISO form.
        String query = "/api/inventory/markdowns/quote?batchId=" + lot.batchId()
                + (p != null ? "&percent=" + p : "")
                + (price != null ? "&newPrice=" + price.toPlainString() : "")
                + (until != null ? "&validUntil=" + until : "");
        // The field not used in the request is overwritten with the server's value even when it is
        // not blank, so a percent requote refreshes the price.
        boolean fillPercent = !byPercent;
        view.runAsync(() -> view.api.get(query, MarkdownDtos.Quote.class),
                q -> {
                    quote = q;
                    show(q, false);
                    if (fillPercent && q.percent() != null) {
                        percent.setText(String.valueOf(q.percent()));
                    } else if (!fillPercent && q.newPrice() != null) {
                        newPrice.setText(WarehouseForms.money(q.newPrice()));
                    }
                },
                error -> refusal.setText(error));
    }

    private boolean sameDay() {
        // Two empty dates count as the same day.
        return quote != null && Objects.equals(quote.validUntil(), validUntil.getValue());
    }

    private static String plain(BigDecimal value) {
        // Trailing zeros are dropped and a comma is used as the decimal separator, so 12.50
        // becomes "12,5"; null gives "".
        return value == null ? "" : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }
}
