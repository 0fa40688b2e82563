/*
 * Builds the goods-receipt cash actions for deliveries: paying a new delivery, and adding to an
 * invoice's list row a button that either pays it from this drawer or cancels its drawer payment.
 * Each network call runs on a daemon thread, and results return to the JavaFX thread through
 * Platform.runLater. The status callback gets a message plus a flag that is true on failure, and
 * the opened or changed callback lets the caller follow up on success. paymentOf finds an existing
 * payment by listing invoice-payment withdrawals and matching the invoice id; both the row lookup
 * and cancel rely on it.
 */
package bg.market.desktop.ui;

import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.CashWithdrawalCategory;
import bg.market.desktop.dto.CashWithdrawalResponse;
import bg.market.desktop.dto.PurchaseInvoiceResponse;
import bg.market.desktop.dto.PurchaseInvoiceStatus;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.scene.control.TextInputDialog;

/**
 * The cash-drawer actions goods receipt offers a document: pay a new delivery now, and on an
 * open delivery either pay it from this drawer or cancel the drawer payment on it.
 */
final class DeliveryCashActions {

    /**
     * Only static members; never instantiated.
     */
    private DeliveryCashActions() {
    }

    static final String PAY_OPEN_TEXT = "Плати в брой…";

    static final String CANCEL_TEXT = "Отмени плащането…";

    /** Pays a new delivery in cash from this drawer; the created document is handed to
     *  {@code opened} so its invoice number and goods can follow. */
    static void payNew(ApiClient api, BigDecimal amount, UUID supplierId,
                       BiConsumer<String, Boolean> status, Consumer<UUID> opened) {
        // The progress message goes out before the worker starts, with false marking it as not an
        // error.
        status.accept("Плащане през касовия апарат…", false);
        background(() -> DeliveryCashPayment.of(api).pay(amount, supplierId, null,
                TillContext.locationId(), TillContext.registerId()), outcome -> {
            // On success the instruction to continue with the invoice number and goods is prefixed
            // to the outcome's own text; on failure only that text is shown, flagged as an error.
            status.accept(outcome.done()
                    ? "Документът е създаден - продължи с номера на фактурата и стоките. "
                    + outcome.said() : outcome.said(), !outcome.done());
            // The opened callback runs only when the payment succeeded and the withdrawal is
            // linked to a purchase invoice.
            if (outcome.done() && outcome.withdrawal().purchaseInvoiceId() != null) {
                opened.accept(outcome.withdrawal().purchaseInvoiceId());
            }
        });
    }

    /**
     * Adds the action an open, non-bank delivery gets in its list row: when {@code free}, the
     * pay button right away; otherwise a background lookup of an existing drawer payment adds
     * either the pay or the cancel button. A failed lookup adds no button.
     */
    static void addTo(javafx.scene.layout.Pane row, PurchaseInvoiceResponse invoice,
                      boolean free, java.util.function.Supplier<javafx.stage.Window> owner,
                      ApiClient api, BiConsumer<String, Boolean> status, Runnable changed) {
        // A null paymentMethod counts as non-bank, because equalsIgnoreCase on the literal returns
        // false for null.
        if (invoice.status() != PurchaseInvoiceStatus.PENDING
                || "BANK".equalsIgnoreCase(invoice.paymentMethod())) {
            return; // closed, or paid by bank
        }
        // When free, the pay button is added without checking the server for an existing drawer
        // payment.
        if (free) {
            row.getChildren().add(button(PAY_OPEN_TEXT,
                    () -> payOpen(invoice, owner.get(), api, status, changed)));
            return;
        }
        // paymentOf makes a blocking HTTP call, so it runs off the FX thread; the row is changed
        // only inside runLater, because scene nodes must be modified on the application thread.
        Thread lookup = new Thread(() -> {
            CashWithdrawalResponse payment;
            try {
                payment = paymentOf(api, invoice);
            } catch (RuntimeException e) {
                // No status message is shown for a failed lookup.
                return;
            }
            javafx.application.Platform.runLater(() -> row.getChildren().add(payment == null
                    ? button(PAY_OPEN_TEXT,
                    () -> payOpen(invoice, owner.get(), api, status, changed))
                    : button(CANCEL_TEXT,
                    () -> cancel(invoice, owner.get(), api, status, changed))));
        }, "delivery-cash-lookup");
        // As a daemon, a pending lookup does not keep the JVM alive after the window closes.
        lookup.setDaemon(true);
        lookup.start();
    }

    private static javafx.scene.control.Button button(String text, Runnable action) {
        javafx.scene.control.Button b = new javafx.scene.control.Button(text);
        b.setOnAction(e -> action.run());
        return b;
    }

    /** pay an existing open delivery in THIS drawer. */
    private static void payOpen(PurchaseInvoiceResponse invoice, javafx.stage.Window owner,
                                ApiClient api, BiConsumer<String, Boolean> status,
                                Runnable changed) {
        // The dialog is prefilled with the invoice amount, rounded HALF_UP to two decimals and
        // written with a comma, e.g. 12.345 becomes "12,35"; a null or zero amount leaves the
        // field empty.
        TextInputDialog asked = new TextInputDialog(invoice.amount() == null
                || invoice.amount().signum() == 0 ? "" : invoice.amount()
                .setScale(2, java.math.RoundingMode.HALF_UP).toPlainString().replace('.', ','));
        asked.setTitle("Плати в брой");
        asked.setHeaderText("Плащане към „" + invoice.supplierName()
                + "“ от тази каса - касовият апарат отпечатва сумата.");
        asked.setContentText("Сума (€):");
        // owner.get() may return null, in which case the dialog has no owner.
        if (owner != null) {
            asked.initOwner(owner);
        }
        // Cancelling or closing the dialog yields an empty Optional and nothing is paid.
        java.util.Optional<String> typed = asked.showAndWait();
        if (typed.isEmpty()) {
            return;
        }
        // Unparsable, zero or negative input is rejected with an error status before any API call.
        BigDecimal amount = parse(typed.get());
        if (amount == null || amount.signum() <= 0) {
            status.accept("Сумата е положително число.", true);
            return;
        }
        status.accept("Плащане през касовия апарат…", false);
        // Unlike payNew, the invoice id is passed so the payment is tied to this existing
        // delivery; changed runs only on success so the list can refresh.
        background(() -> DeliveryCashPayment.of(api).pay(amount, invoice.supplierId(),
                invoice.id(), TillContext.locationId(), TillContext.registerId()), outcome -> {
            status.accept(outcome.said(), !outcome.done());
            if (outcome.done()) {
                changed.run();
            }
        });
    }

    /** cancel the drawer payment on an open delivery. */
    private static void cancel(PurchaseInvoiceResponse invoice, javafx.stage.Window owner,
                               ApiClient api, BiConsumer<String, Boolean> status,
                               Runnable changed) {
        javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION,
                "Да отменя ли плащането към „" + invoice.supplierName() + "“?\n\n"
                + "Сумата се връща в чекмеджето на тази каса като служебно въвеждане "
                + "и касовият апарат я отпечатва. Доставката остава - отново неплатена. "
                + "Ако сумата трябва да е друга, плати я наново след отмяната.",
                javafx.scene.control.ButtonType.YES, javafx.scene.control.ButtonType.NO);
        confirm.setTitle("Отмени плащането");
        confirm.setHeaderText(null);
        if (owner != null) {
            confirm.initOwner(owner);
        }
        // Closing the dialog without choosing gives an empty result, which is treated as NO.
        if (confirm.showAndWait().orElse(javafx.scene.control.ButtonType.NO)
                != javafx.scene.control.ButtonType.YES) {
            return;
        }
        status.accept("Отмяна през касовия апарат…", false);
        // The payment is looked up again inside the worker, so cancel acts on what the server
        // holds now rather than on what was found when the row was built; if none is found, a
        // refused outcome is returned and cancel is never called.
        background(() -> {
            CashWithdrawalResponse payment = paymentOf(api, invoice);
            if (payment == null) {
                return DeliveryCashPayment.Outcome.refused("За тази доставка няма плащане в "
                        + "брой, което да се отмени.");
            }
            // Cancelling needs only the register id, not the location.
            return DeliveryCashPayment.of(api).cancel(payment, TillContext.registerId());
        }, outcome -> {
            status.accept(outcome.said(), !outcome.done());
            if (outcome.done()) {
                changed.run();
            }
        });
    }

    /** the withdrawal paying an invoice - the last uncancelled invoice-payment withdrawal
     *  for its id between the invoice's creation date and today, or null. */
    private static CashWithdrawalResponse paymentOf(ApiClient api, PurchaseInvoiceResponse invoice) {
        // The search starts at the invoice's creation date in the system time zone; a null
        // createdAt limits the search to today.
        java.time.LocalDate from = invoice.createdAt() == null
                ? java.time.LocalDate.now()
                : invoice.createdAt().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        // The server filters by date range and INVOICE_PAYMENT category, and the response is read
        // as a List of CashWithdrawalResponse through the client's Jackson type factory.
        java.util.List<CashWithdrawalResponse> paid = api.get(
                "/api/cash-withdrawals?from=" + from + "&to=" + java.time.LocalDate.now()
                + "&category=" + CashWithdrawalCategory.INVOICE_PAYMENT.name(),
                api.objectMapper().getTypeFactory().constructCollectionType(
                        java.util.List.class, CashWithdrawalResponse.class));
        // reduce keeps the last match in server order, so uncancelled payments A then B give B,
        // and no match gives null; invoice.id() must be non-null here.
        return paid.stream()
                .filter(w -> invoice.id().equals(w.purchaseInvoiceId()) && w.cancelledAt() == null)
                .reduce((first, later) -> later)
                .orElse(null);
    }

    /** note for a withdrawal that carries a cancellation - or empty. */
    static String cancelledNote(CashWithdrawalResponse w) {
        // Returns an empty string when the withdrawal is not cancelled, so callers can append the
        // result unconditionally; the canceller's name is added only when present.
        return w.cancelledAt() == null ? ""
                : " (отменено" + (w.cancelledBy() == null ? "" : " от " + w.cancelledBy())
                + " - сумата е върната в касата)";
    }

    /**
     * Trims the input, removes inner spaces and turns a comma into a dot, so " 1 234,50 " becomes
     * 1234.50; "1.234,50" becomes "1.234.50", fails, and gives null.
     */
    private static BigDecimal parse(String text) {
        try {
            return new BigDecimal(text.trim().replace(" ", "").replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Any RuntimeException from work becomes a refused outcome carrying its message, or toString()
     * when the message is null, so done is always called with an Outcome on the FX thread.
     */
    private static void background(java.util.function.Supplier<DeliveryCashPayment.Outcome> work,
                                   Consumer<DeliveryCashPayment.Outcome> done) {
        Thread worker = new Thread(() -> {
            DeliveryCashPayment.Outcome outcome;
            try {
                outcome = work.get();
            } catch (RuntimeException e) {
                outcome = DeliveryCashPayment.Outcome.refused(e.getMessage() == null
                        ? e.toString() : e.getMessage());
            }
            // outcome is assigned in two branches and so is not effectively final; this copy can
            // be captured by the lambda.
            DeliveryCashPayment.Outcome result = outcome;
            javafx.application.Platform.runLater(() -> done.accept(result));
        }, "delivery-cash");
        // As a daemon, an unfinished payment call does not keep the application running on exit.
        worker.setDaemon(true);
        worker.start();
    }
}
