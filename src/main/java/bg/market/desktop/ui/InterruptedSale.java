package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.PaymentMethod;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.SaleStatus;
import bg.market.desktop.fiscal.FiscalJournal;
import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.fiscal.LastReceipt;
import bg.market.desktop.ui.till.TillWindowFrame;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Settles a sale whose completion answer from the server was lost or uncertain: the sale may be
 * COMPLETED on the server while the till does not know whether its receipt was printed.
 *
 * Two entry points share the same decision:
 *
 *  - after START-UP (reviewAfterStart) - sales the journal sent for printing but never saw
 *    printed are fetched again; completed ones without a receipt number get a card;
 *  - after a failed send (resolve) - the sale is read back from the server and settled by its
 *    status and the journal's printed state, asking the manager when it cannot be decided.
 */
final class InterruptedSale {

    /** What the surrounding till offers to this class - the same screens in both flows. */
    interface Till {
        void completed(SaleResponse sale, boolean printed, String message);
        void stillOpen(String message);
        void gone(String message);
        void note(String message);
        /** Hands a question to a manager; {@code onApproved} runs only on their approval. */
        void withManager(String reason, Runnable onApproved);

        /** Prints the receipt of a sale that is no longer the one being rung up. */
        void printLate(SaleResponse sale);

        /**
         * The on-screen sale, when it has the queried id; empty when it does not.
         */
        Optional<SaleResponse> asOnScreen(UUID saleId);

        /** Whether the till is held by a manager - then a print needs no further approval. */
        boolean isManager();
        /** False once the stage is closing; nothing may be written into a dead till. */
        boolean active();
        Window owner();
        /** Called just before the manager is asked about the sale (default: nothing). */
        default void deciding(SaleResponse sale, String reason) {}
    }

    enum Choice {
        PRINTED("Бонът е отпечатан"),
        PRINT("Отпечатай бона"),
        SKIP("Не печатай"),
        CLOSE("Затвори");

        final String label;
        Choice(String label) { this.label = label; }
    }

    /** A question to the manager, in words both flows share. */
    record Card(String title, String header, String text, List<Choice> choices, Choice preferred) {}

    /** Puts the question in front of the manager; empty when they close the card without choosing. */
    interface Cards {
        Optional<Choice> show(Card card, Window owner);
    }

    /** The fiscal device as this class sees it. */
    interface Device {
        /** Whether this till prints its own sale receipts. */
        boolean printsSaleReceipts();
        /** Whether the device is marked as being in service. */
        default boolean inRepair() { return false; }
        /** Asks the device for its last receipt; empty when it cannot be read. */
        void readLastReceipt(Consumer<Optional<LastReceipt>> onDone);

        static Device of(FiscalPrinterService printer) {
            return new Device() {
                @Override public boolean printsSaleReceipts() { return printer.printsSaleReceipts(); }
                @Override public boolean inRepair() { return printer.settings().deviceInService(); }
                @Override public void readLastReceipt(Consumer<Optional<LastReceipt>> onDone) {
                    printer.readLastReceipt(onDone);
                }
            };
        }
    }

    /**
     * The real dialog: one button per choice, the preferred one as default, CLOSE as cancel.
     */
    static final Cards DIALOGS = (card, owner) -> {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(card.title());
        dialog.setHeaderText(card.header());
        Label text = new Label(card.text());
        text.setWrapText(true);
        text.setMaxWidth(460);
        dialog.getDialogPane().setContent(new VBox(8, text));
        Map<ButtonType, Choice> byButton = new LinkedHashMap<>();
        for (Choice choice : card.choices()) {
            // CLOSE is the cancel button, so closing the window or pressing Escape maps to it; the
            // preferred choice becomes the default button.
            ButtonBar.ButtonData data = choice == Choice.CLOSE ? ButtonBar.ButtonData.CANCEL_CLOSE
                    : choice == card.preferred() ? ButtonBar.ButtonData.OK_DONE
                    : ButtonBar.ButtonData.OTHER;
            ButtonType button = new ButtonType(choice.label, data);
            byButton.put(button, choice);
            dialog.getDialogPane().getButtonTypes().add(button);
        }
        if (owner != null) {
            TillWindowFrame.own(dialog, owner, "interrupted-sale");
        }
        // A dismissal that matches no button gives an empty result, which callers treat as CLOSE.
        return dialog.showAndWait().map(byButton::get);
    };

    /**
     * Times are shown in the system zone as hours and minutes only.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    /** How far back a START-UP review looks at sales waiting on a receipt. */
    static final Duration LOOK_BACK = Duration.ofHours(12);

    /**
     * Two moments this close count as the same transaction: a sale completed within this
     * distance of when this till sent it is taken to be that send. A farther one may have been
     * completed another way, and its receipt printed there.
     */
    static final Duration SAME_MOMENT = Duration.ofMinutes(2);

    private final ApiClient api;
    private final FiscalJournal journal;
    private final Device device;
    private final Cards cards;

    static final String READ_BACK_DEFECT = "Грешка при проверката дали сметката е приключена - не се знае. "
            + "Бон не е печатан. Натисни „Приключи“ отново.";

    InterruptedSale(ApiClient api, FiscalJournal journal, FiscalPrinterService printer) {
        this(api, journal, Device.of(printer), DIALOGS);
    }

    InterruptedSale(ApiClient api, FiscalJournal journal, Device device, Cards cards) {
        this.api = api;
        this.journal = journal;
        this.device = device;
        this.cards = cards;
    }

    /**
     * Can a tender request have reached the server and been processed even though it failed
     * here?
     */
    static boolean mayHaveGoneThrough(ApiException e) {
        int status = e.statusCode();
        // alreadyCompleted means the server reports the sale as done, so the sale has to be read
        // back even when the status code alone would not say so.
        return e.alreadyCompleted()
                || status == 0       // no response at all - only the answer may have been lost
                || status == 500
                || status == 502 || status == 503 || status == 504
                // A 2xx that still ended up as an ApiException was processed by the server.
                || (status >= 200 && status < 300);
    }

    /**
     * Whether the sale has to be read back from the server: whenever it may have gone through,
     * and also when the server answered 404.
     */
    static boolean shouldReadBack(ApiException e) {
        // A 404 on the send is read back too: the sale may be missing on the server, which
        // notOnServer then settles.
        return mayHaveGoneThrough(e) || e.statusCode() == 404;
    }

    /**
     * The server refused the send: when the journal has the sale as sent, it records the
     * refusal with the error message.
     */
    void refused(UUID saleId, ApiException why) {
        if (journal.find(saleId).map(FiscalJournal.Entry::sentAt).isPresent()) {
            journal.completeRefused(saleId, why == null ? null : why.getMessage());
        }
    }

    /**
     * Settles the journal after a successful send and shows the outcome on the till.
     */
    void answered(SaleResponse sale, boolean journaled, Till till) {
        answered(sale, claimAnswer(sale, journaled), till);
    }

    /** The outcome of claiming the print, carried into answered() unchanged. */
    record Claimed(boolean print, String note, boolean failed) {
        Claimed(boolean print, String note) { this(print, note, false); }
    }

    Claimed claimAnswer(SaleResponse sale, boolean journaled) {
        // Without a journal entry or a sale id there is nothing to claim against, so printing goes
        // ahead.
        if (!journaled || sale == null || sale.id() == null) {
            return new Claimed(true, null);
        }
        // claimPrint returning false means the print was already claimed, so a second receipt must
        // not be printed for the same sale.
        if (journal.claimPrint(sale.id(), sale.fiscalReceiptNumber(), Optional.empty(), false)) {
            return new Claimed(true, null);
        }
        // The print was already claimed elsewhere: no second receipt, the journal says why.
        return new Claimed(false,
                "Сметката е приключена. " + journal.decide(sale.id(), sale.fiscalReceiptNumber(),
                        Optional.empty()).reason());
    }

    /** Shows the already claimed outcome on the till. */
    void answered(SaleResponse sale, Claimed claimed, Till till) {
        till.completed(sale, claimed.print(), claimed.note());
    }

    void resolve(UUID saleId, Till till, ApiException original) {
        Settling settling = new Settling(till);
        call(() -> api.get("/api/sales/" + saleId, SaleResponse.class),
                sale -> settling.run(() -> settle(sale, settling, original)),
                failure -> settling.run(() -> {
                    if (failure.statusCode() == 404) {
                        notOnServer(saleId, settling);
                    } else {
                        settling.stillOpen("Няма връзка с касата - не се знае дали сметката "
                                + "е приключена. Бон не е печатан. Натисни „Приключи“ отново, "
                                + "когато връзката се върне.");
                    }
                }));
    }

    /**
     * Settles a sale already read back from the server, without fetching it again, under the
     * same Settling guard as resolve().
     */
    void settleSurely(SaleResponse sale, Till till, ApiException why) {
        Settling settling = new Settling(till);
        settling.run(() -> settle(sale, settling, why));
    }

    /**
     * Wraps the till for one settle flow and remembers whether the flow has ended. A defect
     * thrown before any ending turns into the still-open message, so the till is never left
     * waiting for an answer that will not come.
     */
    static final class Settling implements Till {
        private final Till till;
        private boolean ended;

        Settling(Till till) {
            this.till = till;
        }

        /** Runs a step of the flow; a defect ends the flow as still open if nothing ended it. */
        void run(Runnable step) {
            try {
                step.run();
            } catch (RuntimeException | Error defect) {
                defect.printStackTrace();
                // The still-open message is written at most once per flow and never over an ending
                // already shown, nor into a till that is closing.
                if (!ended && till.active()) {
                    stillOpen(READ_BACK_DEFECT);
                }
            }
        }

        /** Runs the step under the till's guard when the till is a Settling, plainly otherwise. */
        static void guard(Till till, Runnable step) {
            if (till instanceof Settling settling) {
                settling.run(step);
            } else {
                step.run();
            }
        }

        @Override public void completed(SaleResponse sale, boolean printed, String message) {
            till.completed(sale, printed, message);
            ended = true;
        }

        @Override public void stillOpen(String message) {
            till.stillOpen(message);
            // Marking the flow ended after the call means a defect thrown inside the delegate
            // still counts as unended, so run() may follow it with the still-open message.
            ended = true;
        }

        @Override public void gone(String message) {
            till.gone(message);
            ended = true;
        }

        @Override public void note(String message) {
            till.note(message);
        }

        @Override public void withManager(String why, Runnable approved) {
            till.withManager(why, approved);
            // Handing to the manager ends this flow: the approval runs later through its own path,
            // and a later defect must not overwrite it with the still-open message.
            ended = true;
        }

        @Override public void printLate(SaleResponse sale) {
            till.printLate(sale);
        }

        @Override public Optional<SaleResponse> asOnScreen(UUID saleId) {
            return till.asOnScreen(saleId);
        }

        @Override public boolean isManager() {
            return till.isManager();
        }

        @Override public boolean active() {
            return till.active();
        }

        @Override public Window owner() {
            return till.owner();
        }

        @Override public void deciding(SaleResponse sale, String reason) {
            till.deciding(sale, reason);
            // The question card has its own answer path from here on.
            ended = true;
        }
    }

    /**
     * Settles a read-back sale: a sale in another final status is gone; a completed one is
     * decided against the journal's printed state (asking the device when printing had begun);
     * a pending or missing one stays open.
     */
    void settle(SaleResponse sale, Till till, ApiException original) {
        if (sale != null && sale.status() != SaleStatus.PENDING) {
            if (sale.status() != SaleStatus.COMPLETED) {
                till.gone("Сметката вече е " + statusWord(sale.status()) + " - бон не се печата.");
                return;
            }
            // A till that does not print its own receipts never claims a print here; when its
            // device is in service the sale is set aside for later fiscal handling.
            if (!device.printsSaleReceipts()) {
                if (device.inRepair()) {
                    FiscalLater.shared().putAside(sale.id());
                }
                till.completed(sale, false, "Сметката вече е приключена.");
                return;
            }

            // The device is asked for its last receipt only when the journal cannot decide and
            // printing had already begun.
            FiscalJournal.Decision first = journal.decide(sale.id(),
                    sale.fiscalReceiptNumber(), Optional.empty());
            // The device is consulted only when the journal says ASK and printing had begun;
            // before printing began the device cannot hold this sale's receipt.
            boolean deviceMayTell = first.verdict() == FiscalJournal.Verdict.ASK
                    && journal.find(sale.id()).map(FiscalJournal.Entry::printingBegan).orElse(false);
            if (deviceMayTell) {
                // The device answers asynchronously, possibly after this step's guard has
                // returned, so the callback re-enters the Settling guard itself.
                device.readLastReceipt(last -> Settling.guard(till,
                        () -> act(sale, journal.decide(sale.id(),
                                sale.fiscalReceiptNumber(), last), last, till)));
            } else {
                act(sale, first, Optional.empty(), till);
            }
            return;
        }
        // A 404 on the original send with a readable sale still pending or missing is recorded in
        // the journal as a refusal.
        if (sale != null && original != null && original.statusCode() == 404) {
            refused(sale.id(), original);
        }
        till.stillOpen(stillOpenMessage(original));
    }

    /**
     * The message for a sale that is not completed: the original error when there is one,
     * followed by the retry hint when the failure was network- or server-shaped.
     */
    static String stillOpenMessage(ApiException original) {
        String retry = "Сметката не е приключена - натисни „Приключи“ отново.";
        if (original == null || original.alreadyCompleted() || original.getMessage() == null
                || original.getMessage().isBlank()) {
            return retry;
        }
        int status = original.statusCode();
        // Only network- or server-shaped failures get the retry hint appended; a 4xx message is
        // shown by itself.
        boolean lostOrFailed = status == 0 || status >= 500 || (status >= 200 && status < 300);
        String said = original.getMessage().trim();
        // For example "Timeout" becomes "Timeout. " plus the hint, while "Timeout." only gets a
        // space before the hint.
        return lostOrFailed ? said + (said.endsWith(".") ? " " : ". ") + retry : said;
    }

    private void act(SaleResponse sale, FiscalJournal.Decision decision,
            Optional<LastReceipt> last, Till till) {
        switch (decision.verdict()) {
            case PRINT -> {
                // The claim is checked again even after a PRINT verdict, since another path may
                // have claimed the print in between; only the winner prints.
                if (journal.claimPrint(sale.id(), sale.fiscalReceiptNumber(), last, false)) {
                    till.completed(sale, true, "Сметката беше приключена, но отговорът се загуби. "
                            + decision.reason());
                } else {
                    till.completed(sale, false, "Сметката вече е приключена. "
                            + journal.decide(sale.id(), sale.fiscalReceiptNumber(),
                                    Optional.empty()).reason());
                }
            }
            case ALREADY_PRINTED, PRINTING_NOW -> till.completed(sale, false,
                    "Сметката вече е приключена. " + decision.reason());
            case ASK -> {
                till.deciding(sale, decision.reason());
                askManager(sale, decision.reason(), till, true);
            }
            default -> { }
        }
    }

    /**
     * Asks the manager whether the receipt of a completed sale was printed. [onScreen] says
     * whether the sale is the one on the till's screen: then the answer ends it through
     * completed/stillOpen; otherwise the answer goes through note/printLate.
     */
    void askManager(SaleResponse sale, String reason, Till till, boolean onScreen) {
        if (!till.active()) {
            return;
        }
        Optional<Choice> answer = cards.show(askCard(sale, reason, onScreen), till.owner());
        // The card is modal and the till may close while it is open, so activity is checked again
        // before writing any answer.
        if (!till.active()) {
            return; // the till is already gone - nothing to write to
        }
        // Closing the card without choosing counts as CLOSE, which leaves the sale undecided so
        // the question comes back.
        Choice choice = answer.orElse(Choice.CLOSE);
        if (choice == Choice.PRINTED) {
            journal.decided(sale.id(), "PRINTED");
            if (onScreen) {
                till.completed(sale, false, "Записано: бонът на сметката е отпечатан.");
            } else {
                till.note("Записано: бонът на сметката за " + money(sale.totalAmount())
                        + " € е отпечатан.");
            }
        } else if (choice == Choice.PRINT) {
            Runnable approvedPrint = () -> {
                if (!till.active()) {
                    return;
                }
                // Here claimPrint is called with true, the manager-approved form; the other paths
                // pass false.
                if (journal.claimPrint(sale.id(), sale.fiscalReceiptNumber(), Optional.empty(), true)) {
                    journal.decided(sale.id(), "PRINT");
                    if (onScreen) {
                        till.completed(sale, true,
                                "Бонът се отпечатва по решение на управител.");
                    } else {
                        till.printLate(sale);
                    }
                } else {
                    String why = "Бонът не се печата втори път: "
                            + journal.decide(sale.id(), sale.fiscalReceiptNumber(),
                                    Optional.empty()).reason();
                    if (onScreen) {
                        till.completed(sale, false, why);
                    } else {
                        till.note(why);
                    }
                }
            };
            // A manager at the till approves by acting; anyone else has the print handed to
            // withManager, which runs it only on approval.
            if (till.isManager()) {
                approvedPrint.run();
            } else {
                till.withManager("Бонът на приключена сметка се печата само с решение на управител.",
                        approvedPrint);
            }
        } else if (onScreen) {
            till.stillOpen("Бонът не е отпечатан. Натисни „Приключи“, за да решиш дали да се отпечата.");
        }
    }

    /**
     * The words of the question about a completed sale's receipt.
     */
    static Card askCard(SaleResponse sale, String reason, boolean onScreen) {
        return new Card("Бонът отпечатан ли е?",
                "Сметка за " + money(sale.totalAmount()) + " €"
                        + (sale.completedAt() == null ? "" : " от " + TIME.format(sale.completedAt()))
                        + " е приключена.",
                reason
                        + "\n\nКасата не печата сама, за да не излезе бон два пъти. Ако бонът НЕ е излязъл, "
                        + "управителят го отпечатва с „Отпечатай бона“ (иска вход на управител)."
                        + (onScreen ? "" : " „Затвори“ - въпросът се появява отново при следващото "
                        + "пускане на касата."),
                List.of(Choice.PRINTED, Choice.PRINT, Choice.CLOSE),
                Choice.PRINTED);
    }

    /**
     * The sale is missing on the server. When the journal has it as sent but never printed and
     * undecided, the manager is asked; otherwise the sale is gone.
     */
    void notOnServer(UUID saleId, Till till) {
        FiscalJournal.Entry entry = journal.find(saleId).orElse(null);
        // The manager is asked only when this till prints its own receipts, sent the sale, never
        // began printing, has no decision and the last send was not refused; every other case ends
        // as gone.
        boolean sentNeverBegun = device.printsSaleReceipts() && entry != null && entry.sentAt() != null
                && !entry.printingBegan() && entry.decision() == null && !entry.lastSendRefused();
        if (sentNeverBegun && till.active()) {
            Optional<SaleResponse> onScreen = till.asOnScreen(saleId);
            // The on-screen total is preferred over the journal's, and the on-screen copy is the
            // only source a receipt can be printed from.
            BigDecimal total = onScreen.map(SaleResponse::totalAmount).orElse(entry.total());
            Optional<Choice> answer = cards.show(notOnServerCard(total, onScreen.isPresent()), till.owner());
            if (!till.active()) {
                return; // the till is already gone
            }
            Choice choice = answer.orElse(Choice.CLOSE);
            // PRINT is honoured only with an on-screen copy; the card without one never offers it.
            if (choice == Choice.PRINT && onScreen.isPresent()) {
                SaleResponse copy = onScreen.get();
                Runnable approvedPrint = () -> {
                    if (!till.active()) {
                        return;
                    }
                    // The receipt number is null because the server no longer has the sale to
                    // supply one.
                    if (journal.claimPrint(saleId, null, Optional.empty(), true)) {
                        journal.decided(saleId, "PRINT");
                        // The till is told nothing was printed through completed, and the receipt
                        // then goes out through printLate from the on-screen copy.
                        till.completed(copy, false,
                                "Бонът се отпечатва по решение на управител.");
                        till.printLate(copy);
                    } else {
                        till.completed(copy, false, "Бонът не се печата втори път: "
                                + journal.decide(saleId, null, Optional.empty()).reason());
                    }
                };
                if (till.isManager()) {
                    approvedPrint.run();
                } else {
                    till.withManager("Бонът на сметка, която сървърът вече няма, се печата "
                            + "само с решение на управител.", approvedPrint);
                }
            } else if (choice == Choice.SKIP) {
                journal.decided(saleId, "DECLINED");
                till.gone("Записано: сметката е затворена без бон от касата.");
            } else {
                till.stillOpen("Бонът не е отпечатан. Натисни „Приключи“, за да решиш дали да се отпечата.");
            }
            return;
        }
        till.gone(entry != null && entry.surelyPrinted()
                ? "Сметката вече я няма на сървъра; бонът ѝ е отпечатан."
                : "Сметката вече я няма на сървъра (пробната версия не пази сметките) - бон не се печата.");
    }

    /**
     * The missing-from-server card's words; printing is offered only when [canPrint].
     */
    static Card notOnServerCard(BigDecimal total, boolean canPrint) {
        String text = "Сървърът вече няма тази сметка, затова касата не може да провери дали е приключена. "
                + "Пробната версия не пази сметките: там това значи, че е приключена. Бон за нея не е печатан.\n\n"
                + (canPrint
                ? "Ако клиентът е платил, управителят отпечатва бона от сметката на екрана с „Отпечатай бона“ (иска вход на управител). Ако не е платил или бонът е издаден на ръка - „Не печатай“."
                : "Бонът не може да се отпечата от екрана (сметката е с клиентска карта, чиято отстъпка знае само сървърът) - ако клиентът е платил, издай бона на ръка и избери „Не печатай“.");
        return new Card("Бонът отпечатан ли е?",
                "Сметка за " + money(total) + " € - сървърът вече я няма.",
                text, canPrint ? List.of(Choice.PRINT, Choice.SKIP, Choice.CLOSE)
                : List.of(Choice.SKIP, Choice.CLOSE),
                canPrint ? Choice.PRINT : Choice.SKIP);
    }

    /**
     * Builds a COMPLETED copy of a bill paid with [method] at [at]. Without [parts] the whole
     * total is one payment by [method].
     */
    static SaleResponse asCompleted(SaleResponse bill, PaymentMethod method,
                                    List<SaleResponse.PaymentResponse> parts, Instant at) {
        // Given parts are copied as they are; with none, the whole total becomes one payment by
        // the given method.
        List<SaleResponse.PaymentResponse> payments = parts != null && !parts.isEmpty()
                ? List.copyOf(parts)
                : List.of(new SaleResponse.PaymentResponse(method, bill.totalAmount()));
        // The manual discount applied replaces the ordinary discount amount whenever the bill has
        // one.
        BigDecimal discount = bill.hasManualDiscount()
                ? bill.manualDiscountApplied() : bill.discountAmount();
        return new SaleResponse(bill.id(), bill.cashierName(), SaleStatus.COMPLETED,
                bill.totalAmount(), bill.createdAt(), bill.lastActivityAt(), at,
                bill.returnedBy(), bill.returnedAt(), bill.returnReason(),
                bill.voidedBy(), bill.voidedAt(), bill.voidReason(),
                bill.cancelledBy(), bill.cancelledAt(), bill.cancelReason(),
                method, bill.shiftId(), bill.returnShiftId(),
                bill.loyaltyCardId(), bill.discountPercent(), discount,
                bill.parkedAt(), bill.parkedBy(), bill.parkedLabel(),
                bill.buyerPartnerId(), bill.buyerName(), bill.buyerReceiver(),
                bill.buyerIdType(), bill.buyerIdNumber(), bill.buyerVatNumber(), bill.buyerAddress(),
                bill.lines(), bill.manualDiscountPercent(), bill.manualDiscountAmount(),
                bill.manualDiscountApplied(), bill.manualDiscountReason(),
                bill.manualDiscountBy(), bill.manualDiscountApprovedBy(),
                payments, null,
                bill.receiptNumber(), bill.invoiceNumber(), bill.invoiceIssuedAt());
    }

    /** A completed sale that looks as though it never reached the printer. */
    record Late(FiscalJournal.Entry entry, SaleResponse sale) {}

    /**
     * The review right after START-UP: looks for sales sent for printing but never printed that
     * the server reports completed without a receipt number. Runs only on tills that print
     * their own receipts.
     */
    void reviewAfterStart(Till till) {
        if (!device.printsSaleReceipts()) {
            return;
        }
        // Only entries within LOOK_BACK of now are reviewed, here 12 hours.
        List<FiscalJournal.Entry> unprinted = journal.sentButNeverPrinted(LOOK_BACK);
        if (unprinted.isEmpty()) {
            return;
        }
        // All reads run on one worker thread; the cards are shown afterwards on the FX thread.
        call(() -> {
            List<Late> completedWithoutReceipt = new ArrayList<>();
            for (FiscalJournal.Entry entry : unprinted) {
                try {
                    SaleResponse sale = api.get("/api/sales/" + entry.saleId(), SaleResponse.class);
                    // A sale that already has a receipt number is taken as printed and left out of
                    // the review.
                    if (sale != null && sale.status() == SaleStatus.COMPLETED
                            && (sale.fiscalReceiptNumber() == null
                            || sale.fiscalReceiptNumber().isBlank())) {
                        completedWithoutReceipt.add(new Late(entry, sale));
                    }
                } catch (ApiException e) {
                    // The sale cannot be read right now: there is nothing to ask about it.
                }
            }
            return completedWithoutReceipt;
        }, found -> settleAfterStart(found, till), failure -> {});
    }

    /**
     * Shows a card for every sale the START-UP review found, in order, while the till is active.
     */
    void settleAfterStart(List<Late> found, Till till) {
        // The cards are modal and shown one after another; a closing till stops the loop before
        // the next card.
        for (Late late : found) {
            if (!till.active()) {
                return;
            }
            lateCard(late.entry(), late.sale(), till);
        }
    }

    /**
     * Same transaction or a coincidence? True only when both moments are known and lie within
     * SAME_MOMENT of each other.
     */
    static boolean sameMoment(Instant sentAt, Instant completedAt) {
        return sentAt != null && completedAt != null
                && Duration.between(sentAt, completedAt).abs().compareTo(SAME_MOMENT) <= 0;
    }

    /**
     * Offers to print one missing receipt, but only when the journal would print it. A sale
     * completed far from this till's send is handed to the manager's question instead.
     */
    void lateCard(FiscalJournal.Entry entry, SaleResponse sale, Till till) {
        if (!till.active()) {
            return;
        }
        FiscalJournal.Decision offer = journal.decide(sale.id(), sale.fiscalReceiptNumber(), Optional.empty());
        // Only a PRINT verdict gets a card here; every other verdict is already settled or is
        // waiting on the device.
        if (offer.verdict() != FiscalJournal.Verdict.PRINT) {
            return;
        }
        // A completion more than two minutes from this till's send, or one with a missing time,
        // may have printed elsewhere, so the manager is asked instead of being offered a plain
        // print.
        if (!sameMoment(entry.sentAt(), sale.completedAt())) {
            askManager(sale,
                    "Сметката е приключена" + (sale.completedAt() == null ? ""
                            : " в " + TIME.format(sale.completedAt()))
                    + ", а тази каса я изпрати за приключване"
                    + (entry.sentAt() == null ? "" : " в " + TIME.format(entry.sentAt()))
                    + " - може да е приключена по друг начин и бонът ѝ да е издаден там. "
                    + "Провери дали клиентът е получил бон.", till, false);
            return;
        }
        Optional<Choice> answer = cards.show(lateCardOf(sale), till.owner());
        if (!till.active()) {
            return;
        }
        Choice choice = answer.orElse(Choice.CLOSE);
        if (choice == Choice.PRINT) {
            Runnable approvedPrint = () -> {
                if (!till.active()) {
                    return;
                }
                if (journal.claimPrint(sale.id(), sale.fiscalReceiptNumber(), Optional.empty(), false)) {
                    journal.decided(sale.id(), "PRINT");
                    till.printLate(sale);
                } else {
                    till.note("Бонът на сметката за " + money(sale.totalAmount())
                            + " € не се печата втори път: "
                            + journal.decide(sale.id(), sale.fiscalReceiptNumber(),
                                    Optional.empty()).reason());
                }
            };
            if (till.isManager()) {
                approvedPrint.run();
            } else {
                till.withManager("Бон на приключена сметка, който касата не е започнала, "
                        + "се печата само с решение на управител.", approvedPrint);
            }
        } else if (choice == Choice.SKIP) {
            journal.decided(sale.id(), "DECLINED");
            till.note("Записано: за сметката за " + money(sale.totalAmount())
                    + " € е издаден бон на ръка - касата не го печата.");
        }
    }

    /** The late-sale card's words. */
    static Card lateCardOf(SaleResponse sale) {
        return new Card("Бон, който не е отпечатан",
                "Сметка за " + money(sale.totalAmount()) + " €"
                        + (sale.completedAt() == null ? "" : " от " + TIME.format(sale.completedAt()))
                        + " е приключена, но бонът ѝ не е отпечатан.",
                "Касата спря, преди да започне печата на този бон - в устройството няма бон за сметката. "
                        + "Управителят го отпечатва сега с „Отпечатай бона“ (иска вход на управител) - и го дай на клиента, ако е тук. "
                        + "Избери „Не печатай“ само ако за сметката е издаден бон на ръка. „Затвори“ - "
                        + "въпросът се появява отново при следващото пускане на касата.",
                List.of(Choice.PRINT, Choice.SKIP, Choice.CLOSE),
                Choice.PRINT);
    }

    private static String statusWord(SaleStatus status) {
        return switch (status) {
            case CANCELLED -> "отказана";
            case PARKED -> "в резервна сметка";
            case RETURNED -> "върната";
            case VOIDED -> "анулирана";
            default -> String.valueOf(status);
        };
    }

    private static String money(BigDecimal value) {
        if (value == null) {
            // A missing amount is shown as zero rather than failing the card's text.
            return "0,00";
        }
        // Rounded to two places half-up with a comma decimal sign: 12.345 becomes "12,35".
        return value.setScale(2, RoundingMode.HALF_UP)
                .toPlainString().replace('.', ',');
    }

    /**
     * Runs a server call on a daemon thread and hands its result or failure back on the FX
     * thread. Unexpected exceptions become an ApiException with status -1, and a defect in the
     * success callback is only logged.
     */
    static <T> void call(Supplier<T> backendCall, Consumer<T> onSuccess, Consumer<ApiException> onFailure) {
        Thread worker = new Thread(() -> {
            try {
                T result = backendCall.get();
                Platform.runLater(() -> {
                    try {
                        // A defect in the success callback is only logged, so onFailure never runs
                        // after a result has been delivered.
                        onSuccess.accept(result);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                });
            } catch (ApiException e) {
                Platform.runLater(() -> onFailure.accept(e));
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
                // Unexpected failures reach onFailure with status -1, which is neither 0 nor 404,
                // so resolve treats them as no connection.
                Platform.runLater(() -> onFailure.accept(new ApiException(
                        "Неочаквана грешка: " + e, -1)));
            }
        }, "sales-api-call");
        // Daemon, so a hanging server call never keeps the application from exiting.
        worker.setDaemon(true);
        worker.start();
    }
}
