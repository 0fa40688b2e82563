package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.catalogue.ArticleIndex;
import bg.market.desktop.catalogue.CatalogueSnapshot;
import bg.market.desktop.dto.PaymentMethod;
import bg.market.desktop.dto.RegisterResponse;
import bg.market.desktop.dto.ReturnSaleRequest;
import bg.market.desktop.dto.SaleLineResponse;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.SaleStatus;
import bg.market.desktop.fiscal.FiscalDeviceInfo;
import bg.market.desktop.fiscal.FiscalJournal;
import bg.market.desktop.fiscal.FiscalReceipt;
import bg.market.desktop.fiscal.FiscalResult;
import bg.market.desktop.fiscal.LastReceipt;
import bg.market.desktop.fiscal.Storno;
import bg.market.desktop.ui.till.TillSideEffects;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * "Сторно" on the till - returns the last completed sale on the server and
 * prints the storno receipt of its fiscal receipt.
 */
final class TillStorno {

    static final String STORNO = "STORNO";

    /** Runs work asynchronously and reports its result or an error message. */
    interface Async {
        <T> void run(Supplier<T> work, Consumer<T> onSuccess, Consumer<String> onError);
    }

    /** Asks for a manager's approval and retries the operation with the manager's token. */
    interface ManagerApproval {
        void ask(String serverMessage,
                 String operation,
                 Function<String, SaleResponse> retry,
                 Consumer<SaleResponse> onDone);
    }

    /** Asks the operator for a reason. */
    interface ReasonQuestion {
        Optional<String> ask(String operation, String action, List<String> suggestions);
    }

    /**
     * Storno support of a receipt device. A device without it reports that
     * nothing was issued.
     */
    interface Device {

        /** Whether the device can print a storno receipt. */
        default boolean supportsStorno() {
            return false;
        }

        /** Prints a storno receipt. */
        default void printStornoReceipt(FiscalReceipt receipt, Storno storno, Consumer<FiscalResult> onDone) {
            onDone.accept(FiscalResult.nothingIssued("Устройството няма сторно бон."));
        }
    }

    /** Reasons offered to the operator. */
    private static final List<String> REASONS = List.of(
            "клиентът върна стоката", "дефектна стока", "грешно маркирана сметка",
            "грешна цена", "друго");

    private final ApiClient api;
    private final AuthSession session;
    private final ReceiptVatGroups vatGroups;
    private final ArticleIndex articles;
    private final TillSideEffects effects;
    private final Supplier<RegisterResponse> register;
    private final Supplier<SalesView.ReceiptDevice> device;
    private final Supplier<FiscalJournal> journal;
    private final Async async;
    /** Status line: the message and whether it is an error. */
    private final BiConsumer<String, Boolean> status;

    ManagerApproval manager;
    Function<String, Optional<String>> reasons;
    /** Asks whether the storno receipt came out of the device. */
    Function<String, Optional<Boolean>> cameOut = TillStorno::askCameOut;

    TillStorno(ApiClient api, AuthSession session, ReceiptVatGroups vatGroups,
               ArticleIndex articles, TillSideEffects effects,
               Supplier<RegisterResponse> register, Supplier<SalesView.ReceiptDevice> device,
               Supplier<FiscalJournal> journal, Async async,
               BiConsumer<String, Boolean> status,
               ManagerApproval manager, ReasonQuestion question) {
        this.api = api;
        this.session = session;
        this.vatGroups = vatGroups;
        this.articles = articles;
        this.effects = effects;
        this.register = register;
        this.device = device;
        this.journal = journal;
        this.async = async;
        this.status = status;
        this.manager = manager;
        this.reasons = header -> question.ask("Сторно", header, REASONS);
    }

    /**
     * The journal key of a sale's storno, derived from the sale id, so it is the
     * same on every press.
     */
    static UUID stornoId(UUID saleId) {
        // Name-based (version 3) UUID of "storno " plus the sale id: the same sale always maps to
        // the same journal entry, so a repeated press finds the earlier storno instead of starting
        // a new one.
        return UUID.nameUUIDFromBytes(("storno " + saleId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The "Сторно" button. A storno receipt that a returned sale still waits for
     * is printed first; otherwise the last completed sale is returned after the
     * operator gives a reason.
     */
    void press() {
        async.run(() -> (List<SaleResponse>) api.get("/api/sales", api.objectMapper().getTypeFactory()
                        .constructCollectionType(List.class, SaleResponse.class)),
                sales -> {
                    // The latest returned sale whose storno receipt is still pending.
                    Optional<SaleResponse> waiting = sales.stream()
                            .filter(s -> s.status() == SaleStatus.RETURNED
                                    && s.returnedAt() != null
                                    && receiptWaits(s.id()))
                            .max(Comparator.comparing(SaleResponse::returnedAt));
                    if (waiting.isPresent()) {
                        SaleResponse returned = waiting.get();
                        status.accept("Сторно бонът за " + SalesView.amount(returned.totalAmount())
                                + " € не е отпечатан - печата се сега.", false);
                        printReceipt(returned, returned.returnReason());
                        return;
                    }

                    Optional<SaleResponse> last = sales.stream()
                            .filter(s -> s.status() == SaleStatus.COMPLETED)
                            .max((a, b) -> a.completedAt().compareTo(b.completedAt()));
                    if (last.isEmpty()) {
                        status.accept("Няма приключен бон за сторниране.", true);
                        return;
                    }
                    SaleResponse sale = last.get();
                    // Only receipts with full fiscal data from the active device can be stornoed here.
                    String cannot = cannotPrint(sale, device.get().activeDevice());
                    if (cannot != null) {
                        status.accept(cannot, true);
                        return;
                    }

                    // The reason is asked before the return is sent.
                    Optional<String> reason = reasons.apply("Сторно на последния приключен бон от "
                            + sale.cashierName() + " за " + SalesView.amount(sale.totalAmount())
                            + " € - стоката се връща в наличност. Защо?");
                    if (reason.isEmpty()) {
                        return;
                    }

                    send(sale, reason.get());
                },
                error -> status.accept(error, true));
    }

    /**
     * Returns the sale on the server. A refusal that needs a manager is retried
     * with the manager's approval.
     */
    private void send(SaleResponse sale, String reason) {
        // The storno is recorded in the journal before the request goes out.
        FiscalJournal own = journal();
        UUID storno = stornoId(sale.id());
        // Decision and amount are written before the return request, so if the till dies after the
        // server returns the sale, receiptWaits still finds the storno on the next press.
        own.decided(storno, STORNO);
        own.completeSent(storno, sale.totalAmount());
        Consumer<SaleResponse> done = returned -> printReceipt(returned, reason);
        UUID registerId = register.get() == null ? null : register.get().id();
        async.run(() -> api.post("/api/sales/" + sale.id() + "/return",
                        new ReturnSaleRequest(registerId, reason), SaleResponse.class),
                done,
                error -> {
                    // Only an error whose text mentions a manager goes to approval; any other
                    // error, including a null one, goes to settle.
                    if (error != null && error.contains("управител")) {
                        manager.ask(error, "сторното",
                                token -> api.postAs(token, "/api/sales/" + sale.id() + "/return",
                                        new ReturnSaleRequest(registerId, reason, session.fullName()),
                                        SaleResponse.class),
                                done);
                    } else {
                        // The error may come after the server already returned the sale, so the
                        // sale is read again before the storno is marked refused.
                        settle(sale, reason, error);
                    }
                });
    }

    /**
     * A failed return may still have gone through: the sale is read again, and
     * only if it is not returned is the storno marked as refused.
     */
    private void settle(SaleResponse sale, String reason, String error) {
        async.run(() -> api.get("/api/sales/" + sale.id(), SaleResponse.class),
                now -> {
                    // A sale the server already returned is printed as usual, and its journal
                    // entry stays unrefused.
                    if (now != null && now.status() == SaleStatus.RETURNED) {
                        printReceipt(now, reason);
                    } else {
                        journal().completeRefused(stornoId(sale.id()), error);
                        status.accept(error, true);
                    }
                },
                unread -> status.accept(error, true));
    }

    /** The injected journal, or the application's one. */
    private FiscalJournal journal() {
        FiscalJournal own = journal.get();
        return own != null ? own : FiscalJournal.get();
    }

    /**
     * Whether the journal holds a sent, not refused storno of the sale whose
     * receipt is not surely printed.
     */
    private boolean receiptWaits(UUID saleId) {
        // A storno waits only if it was sent, the last send was not refused and the print is not
        // sure; a refused send or a sure print ends the wait.
        return journal().find(stornoId(saleId)).filter(e -> STORNO.equals(e.decision())
                && e.sentAt() != null
                && !e.lastSendRefused()
                && !e.surelyPrinted()).isPresent();
    }

    /**
     * Prints the storno receipt of a returned sale, unless the journal shows it
     * was already printed.
     */
    private void printReceipt(SaleResponse returned, String reason) {
        String recorded = "Бонът е сторниран - " + SalesView.amount(returned.totalAmount()) + " €.";

        // With fiscal device effects off, the return counts as done and nothing is printed or
        // journaled.
        if (!effects.allows(TillSideEffects.Effect.FISCAL_DEVICE, "storno receipt")) {
            status.accept(recorded, false);
            return;
        }

        SalesView.ReceiptDevice printer = device.get();
        FiscalJournal own = journal();
        UUID storno = stornoId(returned.id());

        // A device in repair prints nothing; the receipt waits for the next press.
        if (printer.inRepair()) {
            status.accept(recorded + " Касовият апарат е в ремонт - сторно бонът ще излезе "
                    + "след ремонта при следващ натиск на „Сторно“.", true);
            return;
        }

        printer.readLastReceipt(last -> {
            // The device's last receipt is compared with the journal to tell whether this storno
            // already came out.
            FiscalJournal.Decision decision = own.decide(storno, null, last);
            if (decision.verdict() == FiscalJournal.Verdict.ALREADY_PRINTED) {
                status.accept(recorded + " Сторно бонът е отпечатан.", false);
                return;
            }
            // Every verdict other than ALREADY_PRINTED and ASK prints without a manager.
            if (decision.verdict() != FiscalJournal.Verdict.ASK) {
                claimAndPrint(returned, reason, last, false);
                return;
            }

            // Unclear whether the receipt came out: the operator says so, and a reprint needs a manager.
            Optional<Boolean> out = cameOut.apply(decision.reason());
            if (out.isEmpty()) {
                status.accept("Сторното е записано, бонът не се отпечата: " + decision.reason(), true);
            } else if (out.get()) {
                // The operator's word that the receipt came out is written as PRINTED, so later
                // presses stop treating it as pending.
                own.decided(storno, "PRINTED");
                status.accept(recorded + " Сторно бонът е отпечатан.", false);
            } else {
                manager.ask("Не е ясно дали сторно бонът е излязъл. " + decision.reason(),
                        "повторния печат на сторно бона",
                        token -> returned,
                        approved -> claimAndPrint(returned, reason, last, true));
            }
        });
    }

    /** Claims the print in the journal, then prints the storno receipt and records the result. */
    private void claimAndPrint(SaleResponse returned, String reason, Optional<LastReceipt> last,
            boolean managerApproved) {
        String recorded = "Бонът е сторниран - " + SalesView.amount(returned.totalAmount()) + " €.";
        SalesView.ReceiptDevice printer = device.get();
        FiscalJournal own = journal();
        UUID storno = stornoId(returned.id());

        // The claim is what stops a second print of the same storno; when it is refused, decide is
        // asked again only to show the operator why.
        if (!own.claimPrint(storno, null, last, managerApproved)) {
            status.accept(own.decide(storno, null, last).reason(), true);
            return;
        }

        FiscalReceipt receipt = receiptOf(returned);
        // Printing is marked started and the intent is written before the device is called, so a
        // crash in the middle leaves an entry that the next press reads as an unclear receipt.
        own.printingStarted(storno);
        own.intent(storno, receipt.due(), last.map(LastReceipt::number).orElse(null),
                serialOf(printer), false);
        printer.printStornoReceipt(receipt, stornoOf(returned, reason, own.find(returned.id())), result -> {
            own.result(storno, result);
            own.printingFinished(storno);

            if (result.ok()) {
                // Only a successful print links the storno as refused, under the label "сторно
                // бон".
                own.linkRefused(storno, "сторно бон");
                status.accept(recorded + " Сторно бонът е отпечатан.", false);
            } else {
                // A failed print leaves the storno unprinted in the journal, so pressing again
                // prints it.
                status.accept("Сторното е записано, бонът не се отпечата - натиснете пак за повторен печат. ("
                        + result.message() + ")", true);
            }
        });
    }

    /**
     * Storno data of the original receipt. The time is the journal's print time
     * of the sale if it was printed, else the sale's completion time.
     */
    static Storno stornoOf(SaleResponse sale, String reason, Optional<FiscalJournal.Entry> printed) {
        String unp = blankToNull(sale.unp());
        // The journal's print time is used only when the entry says printed and holds a result
        // time; otherwise the sale's completion time is used.
        Instant when = printed.filter(e -> Boolean.TRUE.equals(e.printed())
                        && e.resultAt() != null)
                .map(FiscalJournal.Entry::resultAt)
                .orElse(sale.completedAt());
        return new Storno(
                blankToNull(sale.fiscalReceiptNumber()),
                deviceSerialOf(sale),
                when == null ? null : LocalDateTime.ofInstant(when, SOFIA),
                unp,
                reasonOf(reason));
    }

    /** Reasons starting with "грешн" are operator errors, all others a return. */
    static Storno.Reason reasonOf(String reason) {
        // Null and blank reasons give an empty text and count as a return.
        String said = reason == null ? "" : reason.trim().toLowerCase(Locale.ROOT);
        // Matches all the suggested reasons that start with "грешн", for example "грешна цена" and
        // "грешно маркирана сметка".
        return said.startsWith("грешн") ? Storno.Reason.OPERATOR_ERROR : Storno.Reason.RETURN;
    }

    /**
     * Why the till cannot storno the sale, or null if it can: invoiced sales,
     * sales without fiscal data and receipts of another device are refused.
     */
    static String cannotPrint(SaleResponse sale, FiscalDeviceInfo active) {
        String instead = " Направете сторното на самото устройство.";
        // A buyer name alone is enough to count the sale as invoiced.
        if (blankToNull(sale.buyerName()) != null || blankToNull(sale.invoiceNumber()) != null) {
            return "Касата не може да сторнира сметка с фактура - за нея се издава кредитно известие."
                    + instead;
        }
        String deviceSerial = deviceSerialOf(sale);
        if (blankToNull(sale.fiscalReceiptNumber()) == null || deviceSerial == null || sale.completedAt() == null) {
            return "Касата не може да сторнира: към бона няма записан фискален номер или номер на апарата."
                    + instead;
        }
        String serial = active == null ? null : blankToNull(active.serialNumber());
        // Without an active device serial the device check is skipped, and the serials are
        // compared without regard to case.
        if (serial != null && !serial.equalsIgnoreCase(deviceSerial)) {
            return "Касата не може да сторнира: бонът е издаден от друг касов апарат ("
                    + deviceSerial + ")." + instead;
        }
        return null;
    }

    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    /** The device serial recorded with the sale, else the one taken from the UNP. */
    private static String deviceSerialOf(SaleResponse sale) {
        String recorded = blankToNull(sale.fiscalDeviceSerial());
        return recorded != null ? recorded : deviceOf(blankToNull(sale.unp()));
    }

    /** The first eight characters of the UNP name the device. */
    private static String deviceOf(String unp) {
        // A UNP shorter than eight characters gives no serial.
        return unp != null && unp.length() >= 8 ? unp.substring(0, 8) : null;
    }

    private static String blankToNull(String text) {
        // Text is also trimmed, so " A " and "A" compare equal.
        return text == null || text.isBlank() ? null : text.trim();
    }

    /** Serial of the active device, or null. */
    private static String serialOf(SalesView.ReceiptDevice printer) {
        FiscalDeviceInfo active = printer.activeDevice();
        return active == null ? null : active.serialNumber();
    }

    /** The receipt of the original sale: its remaining lines, discount and payments. */
    private FiscalReceipt receiptOf(SaleResponse sale) {
        RegisterResponse till = register.get();
        FiscalReceipt receipt = new FiscalReceipt(session.fullName(), till == null ? "" : till.name());
        // Fallback VAT group of the device.
        char vatGroup = device.get().defaultVatGroup();
        CatalogueSnapshot catalogue = articles == null ? null : articles.ready();
        // Removed lines are skipped, so the storno repeats only the lines that stayed on the
        // receipt.
        for (SaleLineResponse line : sale.lines() == null ? List.<SaleLineResponse>of() : sale.lines()) {
            if (line.removed()) {
                continue;
            }
            receipt.addLine(line.articleName(), line.quantity(), line.unitPrice(),
                    vatGroups.groupOf(line, catalogue == null ? null : catalogue.byId(line.articleId()), vatGroup));
        }
        // Only a positive discount is carried over; zero or negative is left out.
        if (sale.discountAmount() != null && sale.discountAmount().signum() > 0) {
            receipt.discount(sale.discountAmount());
        }
        // A sale without split payments is taken as one payment of the whole total in its own
        // method, or cash when the method is missing.
        List<SaleResponse.PaymentResponse> parts = sale.payments() != null && !sale.payments().isEmpty()
                ? sale.payments()
                : List.of(new SaleResponse.PaymentResponse(
                    sale.paymentMethod() == null ? PaymentMethod.CASH : sale.paymentMethod(),
                    sale.totalAmount()));
        for (SaleResponse.PaymentResponse part : parts) {
            BigDecimal paid = part.amount();
            FiscalReceipt.PaymentType type = switch (part.method()) {
                // A MIXED payment is printed as cash.
                case CASH, MIXED -> FiscalReceipt.PaymentType.CASH;
                case CARD -> FiscalReceipt.PaymentType.CARD;
                case VOUCHER -> FiscalReceipt.PaymentType.VOUCHER;
            };
            receipt.payment(type, paid);
        }
        receipt.saleReference(sale.id().toString());
        receipt.receiptNumber(sale.receiptNumber());
        return receipt;
    }

    /**
     * Asks the operator whether the storno receipt came out; empty when the
     * dialog is cancelled.
     */
    private static Optional<Boolean> askCameOut(String why) {
        final ButtonType out = new ButtonType("Излезе", ButtonBar.ButtonData.YES);
        final ButtonType notOut = new ButtonType("Не излезе - печатай", ButtonBar.ButtonData.NO);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                why + "\n\nИзлезе ли сторно бонът от касовия апарат?",
                out, notOut, ButtonType.CANCEL);
        alert.setTitle("Сторно бон");
        alert.setHeaderText(null);
        Optional<ButtonType> answer = alert.showAndWait();
        // Cancel or closing the dialog gives empty; otherwise true means the receipt came out.
        return answer.filter(b -> b == out || b == notOut).map(b -> b == out);
    }
}
