/*
 * Prints one receipt on a Datecs-family device by sending dialect-built commands over a
 * DatecsLink, step by step, and turns every outcome into a FiscalResult. The order is fixed:
 * payment modes are resolved first, then the receipt is opened, then the text, items, discount,
 * payments, buyer data and end lines are sent, and finally the receipt is closed. Failures before
 * the open return "nothing issued", and a timeout on the open itself returns an error. Any failure
 * after the open goes through cancel, which reports whether the cancellation was accepted.
 * DatecsRefusal is the device answering with a rejection, while a plain IOException means no
 * usable answer came.
 */
package bg.market.desktop.fiscal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The receipt flow of {@link DatecsDriver}: opening the receipt (with the UNP
 * fallback), the receipt lines, payments, closing, and cancelling the open
 * receipt when something fails.
 */
final class DatecsReceiptFlow {

    private DatecsReceiptFlow() {
    }

    /**
     * Returns a result in every case and never throws; the catch order matters because
     * DatecsRefusal is a subclass of IOException.
     */
    static FiscalResult print(DatecsLink link, DatecsDialect dialect,
                              DatecsDialect.Operator operator,
                              FiscalReceipt receipt) {
        // Payment types before opening the receipt: an error here has not
        // opened one yet.
        List<String> paymentModes = new ArrayList<>();
        // Resolving the modes may query the device through the link, so a failure here is still
        // harmless because no receipt has been opened.
        try {
            for (FiscalReceipt.Payment p : receipt.payments()) {
                paymentModes.add(dialect.paymentMode(p.type(), link));
            }
        } catch (IOException e) {
            // A refusal already carries the device's own wording, so only a missing answer gets
            // the explanatory text wrapped around it.
            String cause = e instanceof DatecsRefusal ? e.getMessage()
                : "Апаратът не отговори на въпроса за плащанията (" + e.getMessage()
                    + ") - бонът не е отварян.";
            return FiscalResult.nothingIssued(cause);
        }

        // Set after the first accepted payment, so cancel can warn that the device may reject a
        // cancellation once a payment is in.
        boolean paid = false;
        try {
            open(link, dialect, operator, receipt);
        } catch (DatecsRefusal e) {
            // The device refused to open the receipt: nothing is open.
            return FiscalResult.nothingIssued(e.getMessage()
                + (receipt.isInvoice()
                    ? " Провери дали в апарата е зададен диапазон за номерата на фактурите."
                    : ""));
        } catch (IOException e) {
            // An error rather than nothingIssued, because the frame may have reached the device
            // and opened a receipt even though no answer came back.
            return FiscalResult.error(
                "Апаратът не отговори на отварянето на бона (" + e.getMessage()
                    + ") - провери на самия апарат дали има отворен бон.");
        }

        // From here a receipt is open; every failure cancels it.
        try {
            if (receipt.receiptNumberLine() != null) {
                text(link, dialect, receipt.receiptNumberLine());
            }
            for (FiscalReceipt.Item item : receipt.items()) {
                if (item instanceof FiscalReceipt.Line line) {
                    dialect.send(link, DatecsDialect.CMD_SALE, dialect.saleLine(line),
                        "реда „" + line.name() + "“");
                } else if (item instanceof FiscalReceipt.Subtotal subtotal) {
                    dialect.send(link, DatecsDialect.CMD_SUBTOTAL, dialect.subtotal(), "междинната сума (ST)");
                    if (subtotal.sinceLastAmount() != null) {
                        text(link, dialect, "От последното ST: "
                            + DatecsDriver.money(subtotal.sinceLastAmount()) + " EUR");
                    }
                    if (subtotal.fromStartAmount() != null) {
                        text(link, dialect, "От началото: "
                            + DatecsDriver.money(subtotal.fromStartAmount()) + " EUR");
                    }
                }
            }
            // Sent after the whole item loop, so the discount applies to the full subtotal rather
            // than to the subtotal of one group of items.
            if (receipt.hasDiscount()) {
                // The discount goes on the subtotal, after all items.
                dialect.send(link, DatecsDialect.CMD_SUBTOTAL, dialect.subtotalDiscount(receipt.discountAmount()),
                    "отстъпката");
            }
            List<FiscalReceipt.Payment> payments = receipt.payments();
            // Index i pairs each payment with the mode resolved at the same position earlier,
            // which relies on receipt.payments() returning the same list in the same order both
            // times.
            for (int i = 0; i < payments.size(); i++) {
                FiscalReceipt.Payment payment = payments.get(i);
                DatecsAnswer answer = dialect.send(link, DatecsDialect.CMD_PAYMENT,
                    dialect.payment(paymentModes.get(i), payment.amount()), "плащането");
                // If checkPayment throws on the first payment, paid stays false even though the
                // payment command itself was accepted.
                dialect.checkPayment(answer);
                paid = true;
            }
            if (receipt.isInvoice()) {
                DatecsAnswer answer = dialect.send(link, DatecsDialect.CMD_BUYER,
                    dialect.buyer(receipt.buyer(), receipt.operatorName()), "данните на купувача");
                dialect.checkBuyer(answer);
            }
            // End lines are wrapped to the dialect's text width, so no single line is longer than
            // the device accepts.
            for (String line : ReceiptFeatures.wrap(receipt.endLines(), dialect.textWidth())) {
                text(link, dialect, line);
            }
            DatecsAnswer closed = dialect.send(link, DatecsDialect.CMD_CLOSE_RECEIPT, "", "да приключи бона");

            String number = dialect.receiptNumberFromClose(closed);
            // A null number is not an error; the result is ok even if the fallback also yields
            // null.
            if (number == null) {
                // The closing answer carried no number: ask for the last document.
                number = lastDocument(link, dialect);
            }
            return FiscalResult.ok(
                receipt.isInvoice() ? "Фактурата е отпечатана." : "Фискалният бон е отпечатан.",
                number);
        } catch (DatecsRefusal e) {
            return cancel(link, dialect, e.getMessage(), paid);
        } catch (IOException e) {
            return cancel(link, dialect, "Апаратът спря да отговаря по време на бона ("
                + e.getMessage() + ").", paid);
        }
    }

    /** Opens the receipt - invoice or not, with a UNP or without one. */
    private static void open(DatecsLink link, DatecsDialect dialect,
                             DatecsDialect.Operator operator,
                             FiscalReceipt receipt) throws IOException {
        String document = receipt.isInvoice()
            ? "да отвори фактура" : "да отвори фискален бон";
        String unp = receipt.unp();
        // The dialect decides the command code and data from the receipt, the operator and the
        // UNP.
        DatecsDialect.Command command = dialect.openReceipt(receipt, operator, unp);
        try {
            // If the UNP is refused and optional for this dialect, retry without it.
            dialect.send(link, command.code(), command.data(), document);
        } catch (DatecsRefusal e) {
            // Without a UNP, or when the dialect requires one, the refusal is final; otherwise the
            // open is tried once more without the UNP, and a second refusal propagates.
            if (unp == null || !dialect.unpOptional()) {
                throw e;
            }
            DatecsDialect.Command retry = dialect.openReceipt(receipt, operator, null);
            dialect.send(link, retry.code(), retry.data(), document);
        }
    }

    /**
     * Sends the dialect's cancel command and appends to the cause one of three endings: refused,
     * unanswered, or accepted.
     */
    private static FiscalResult cancel(DatecsLink link, DatecsDialect dialect,
                                       String cause, boolean alreadyPaid) {
        try {
            dialect.send(link, dialect.cancelCommand(), "", "да анулира бона");
        } catch (DatecsRefusal e) {
            return FiscalResult.error(cause + " Бонът НЕ може да бъде анулиран"
                + (alreadyPaid ? " след започнатото плащане" : "") + " (" + e.getMessage()
                + ") - довърши го или го анулирай от самия апарат.");
        } catch (IOException e) {
            return FiscalResult.error(cause + " Апаратът не отговори и на анулирането - провери "
                + "на самия апарат дали бонът е отпечатан или е останал отворен.");
        }
        return FiscalResult.error(cause
            + " Апаратът прие анулирането - провери дали бон е излязъл.");
    }

    /** A text line inside an open receipt; a refusal of the line is ignored. */
    private static void text(DatecsLink link, DatecsDialect dialect, String line)
        throws IOException {
        // Only refusals are swallowed here; a missing answer propagates and leads print into
        // cancel.
        try {
            dialect.send(link, DatecsDialect.CMD_FISCAL_TEXT, dialect.fiscalText(line), "текста");
        } catch (DatecsRefusal ignored) {
        }
    }

    /** The number of the last document, or {@code null} when it cannot be read. */
    private static String lastDocument(DatecsLink link, DatecsDialect dialect) {
        // Because DatecsRefusal is also an IOException, a refused query yields null here too.
        try {
            return dialect.lastDocumentNumber(
                dialect.send(link, DatecsDialect.CMD_LAST_DOCUMENT, "", "номера на бона"));
        } catch (IOException e) {
            return null;
        }
    }
}
