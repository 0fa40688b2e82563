package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ReopenSaleRequest;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.SaleStatus;
import bg.market.desktop.fiscal.FiscalJournal;
import bg.market.desktop.fiscal.FiscalResult;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;

/**
 * Calls a refused receipt back to the till, and deals with a check that came
 * back as unknown.
 *
 * A sale whose receipt was not issued is reopened on the server. A completed
 * sale whose receipt may or may not have been printed is put aside for a
 * later fiscal check instead.
 */
final class ReceiptGiveBack {

    /** Wait before another give-back attempt after the server could not be reached. */
    static final Duration RETRY_AFTER = Duration.ofSeconds(20);

    /** Longest a press is held while waiting for the receipt answer. */
    static final Duration HOLD_AT_MOST = Duration.ofMinutes(2);

    /** About two minutes of retrying a give-back while the server cannot be reached. */
    static final int RETRIES = 6;

    /**
     * What this class needs from the sales screen.
     */
    record Screen(
        /** true once the screen has been left. */
        BooleanSupplier left,
        /** The register working the screen, sent with the reopen. */
        Supplier<UUID> register,
        /** Puts a reopened sale back on the screen, false when that did not work. */
        BiPredicate<PendingCompletion, String> restore,
        /** Refreshes the reserved bills. */
        Runnable reserveBillsChanged,
        /** Shows a message on the screen. */
        Consumer<String> say,
        /** Shows a notice with a title and a text. */
        BiConsumer<String, String> notice) {}

    /** Receives the outcome of a give-back. */
    interface Till {
        void back(SaleResponse openSale);

        void notBack(String why);
    }

    private final ApiClient api;

    /**
     * Read on each use, not held.
     */
    private final Supplier<FiscalJournal> journal;

    private final FiscalLater fiscalLater;

    /** Runs a task after a delay. */
    private final BiConsumer<Duration, Runnable> after;

    private final Screen screen;

    ReceiptGiveBack(
        ApiClient api,
        Supplier<FiscalJournal> journal,
        FiscalLater fiscalLater,
        BiConsumer<Duration, Runnable> after,
        Screen screen
    ) {
        this.api = api;
        this.journal = journal;
        this.fiscalLater = fiscalLater;
        this.after = after;
        this.screen = screen;
    }

    /** Runs the task on the JavaFX thread once the delay has passed. */
    static void onScreenThreadAfter(Duration delay, Runnable task) {
        PauseTransition wait =
            new PauseTransition(javafx.util.Duration.millis(delay.toMillis()));
        wait.setOnFinished(e -> task.run());
        wait.play();
    }

    /**
     * Holds a press while its receipt prints, and releases it after
     * {@link #HOLD_AT_MOST} at the latest.
     */
    void hold(PendingCompletion press) {
        if (press != null) {
            press.receiptPrinting();
            // The press is released after two minutes even if no answer comes; an earlier answer
            // releases it first.
            after.accept(HOLD_AT_MOST, (Runnable) press::receiptAnswered);
        }
    }

    /**
     * Whether a press is waiting and the device result means the sale has to
     * be given back.
     */
    static boolean givesBack(PendingCompletion press, FiscalResult result) {
        return press != null && FiscalRequirement.givesBack(result);
    }

    /**
     * Handles the device's answer for a sale: gives the sale back when no
     * receipt was issued, puts it aside when the outcome is unknown, and
     * otherwise releases the press.
     */
    void answered(PendingCompletion press, SaleResponse sale, FiscalResult result) {
        // The refusal check comes first, so a sale that is given back is never also put aside for
        // a fiscal check; the return skips the release below, because the give-back releases the
        // press itself once the server answers.
        if (givesBack(press, result)) {
            // No receipt was issued, so the sale is reopened.
            notIssued(press, sale, result.message());
            return;
        }
        // A sale put aside still releases its press below; only the give-back path keeps the press
        // held.
        if (unknownOutcome(sale, result)) {
            waitsForACheck(sale, result.message());
        }
        if (press != null) {
            press.receiptAnswered();
        }
    }

    /**
     * A completed sale without a receipt number whose printing began on a
     * real device but is not known to have finished.
     */
    boolean unknownOutcome(SaleResponse sale, FiscalResult result) {
        // A result that is ok or that surely issued nothing is never unknown; the journal is
        // consulted only for the remaining failures.
        if (sale == null || result == null || result.ok() || result.nothingIssued()) {
            return false;
        }
        // A sale that already has a receipt number is settled, whatever the device said.
        if (sale.status() != SaleStatus.COMPLETED || !blank(sale.fiscalReceiptNumber())) {
            return false;
        }
        FiscalJournal own = journal.get();
        FiscalJournal.Entry entry = own == null ? null : own.find(sale.id()).orElse(null);
        // A simulated print is never put aside, and neither is a sale without a journal entry,
        // since there is nothing to check later.
        return entry != null && entry.printingBegan() && !entry.simulated() && !entry.surelyPrinted();
    }

    /**
     * Puts a sale whose receipt outcome is unknown aside for a later fiscal
     * check, and tells the screen if it is still there.
     */
    private void waitsForACheck(SaleResponse sale, String deviceSaid) {
        fiscalLater.putAside(sale.id());
        if (!screen.left().getAsBoolean()) {
            String said = FiscalRequirement.unknownOutcome(sale.totalAmount(), deviceSaid);
            screen.say().accept(said);
            screen.notice().accept("Не се знае дали бонът излезе", said);
        }
    }

    /**
     * Gives the sale back when the device refuses to print for a press, and
     * lets go of the sale's claim in the journal. Returns true if it did.
     */
    boolean refusedAtPrint(
        PendingCompletion press,
        SaleResponse sale,
        SalesView.ReceiptDevice device,
        FiscalJournal claims
    ) {
        // With no press waiting there is nothing to give back for, so the journal claim is kept
        // and false is returned.
        String why = press == null ? null : FiscalRequirement.refusal(device);
        if (why == null) {
            return false;
        }
        // The claim is let go before the give-back starts, so the journal no longer holds the sale
        // as printing while it is reopened.
        claims.letGo(sale.id());
        hold(press);
        notIssued(press, sale, why);
        return true;
    }

    /**
     * Reopens a sale whose receipt was not issued and reports the outcome on
     * the screen, if it is still there.
     */
    private void notIssued(PendingCompletion press, SaleResponse sale, String deviceSaid) {
        giveBack(
            sale.id(),
            deviceSaid,
            screen.left().getAsBoolean() || press.givenUp(),
            new Till() {
                @Override
                public void back(SaleResponse open) {
                    settled(press, () -> {
                        boolean left = screen.left().getAsBoolean();
                        // A sale the server returned parked, not pending, goes to the reserved
                        // bills instead of onto the screen.
                        boolean onScreen = !left && open.status() == SaleStatus.PENDING;
                        String said =
                            "Сметката за " +
                            PendingCompletion.money(press.totalShown) +
                            " € НЕ е приключена: " +
                            FiscalRequirement.givenBack(press.method, onScreen);

                        // Marks the press as still open before any restore, so the screen sees an
                        // unfinished sale.
                        press.stillOpen();
                        if (onScreen) {
                            // The notice is only needed when the sale could not be put back on the screen
                            if (!screen.restore().test(
                                press,
                                FiscalRequirement.givenBack(press.method, true))
                            ) {
                                screen.notice().accept(
                                    "Сметката не е приключена",
                                    FiscalRequirement.withDetails(said, deviceSaid));
                            }
                        } else if (!left) {
                            // Parked: it waits among the reserved bills
                            screen.reserveBillsChanged().run();
                            screen.say().accept(said);
                            screen.notice().accept(
                                "Сметката не е приключена",
                                FiscalRequirement.withDetails(said, deviceSaid));
                        }
                    });
                }

                @Override
                public void notBack(String why) {
                    settled(press, () -> {
                        if (!screen.left().getAsBoolean()) {
                            screen.say().accept(why);
                            screen.notice().accept(
                                "Касов апарат",
                                FiscalRequirement.withDetails(why, deviceSaid));
                        }
                    });
                }
            }
        );
    }

    /**
     * Runs the given step and always releases the press; a step that throws
     * is only logged.
     */
    private static void settled(PendingCompletion press, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException defect) {
            defect.printStackTrace();
        } finally {
            // The press is released even when the step throws; without this a failing message
            // would keep the press held until the HOLD_AT_MOST timer.
            press.receiptAnswered();
        }
    }

    /** Used for retries and startup reviews, where no press is waiting. */
    private final Till later = new Till() {
        @Override
        public void back(SaleResponse sale) {
            if (!screen.left().getAsBoolean()) {
                screen.reserveBillsChanged().run();
                screen.say().accept(FiscalRequirement.waitsAsReserve(sale.totalAmount()));
            }
        }

        @Override
        public void notBack(String why) {
            System.err.println("Give-back of a sale without a receipt: " + why);
        }
    };

    /**
     * Reopens the sale on the server. While the server cannot be reached the
     * give-back is retried, parked, up to {@link #RETRIES} times.
     */
    void giveBack(UUID saleId, String deviceSaid, boolean park, Till till) {
        // The first attempt uses the caller's till and park flag; every retry after it is parked
        // and reports to the later till, because by then no press is waiting.
        attempt(saleId, deviceSaid, park, RETRIES, till);
    }

    private void attempt(UUID saleId, String deviceSaid, boolean park, int retriesLeft, Till till) {
        UUID register = screen.register().get();
        InterruptedSale.call(
            () ->
                api.post(
                    "/api/sales/" + saleId + "/reopen",
                    new ReopenSaleRequest(clip(deviceSaid), park, register),
                    SaleResponse.class
                ),
            sale -> {
                journal.get().reopened(saleId);
                till.back(sale);
            },
            failure -> failed(saleId, deviceSaid, retriesLeft, failure, till)
        );
    }

    private void failed(UUID saleId, String deviceSaid, int retriesLeft, ApiException failure, Till till) {
        if (lostConnection(failure)) {
            // The caller is told at once that the give-back failed; a retry that succeeds later
            // reports only through the later till.
            till.notBack(FiscalRequirement.notGivenBack("няма връзка със сървъра"));
            if (retriesLeft > 0) {
                // Each retry counts down from RETRIES: 6 retries 20 seconds apart add up to about
                // two minutes.
                after.accept(RETRY_AFTER, () -> attempt(saleId, deviceSaid, true, retriesLeft - 1, later));
            }
            return;
        }
        // The server refused the reopen; its own view of the sale decides what happens next.
        InterruptedSale.call(
            () -> api.get("/api/sales/" + saleId, SaleResponse.class),
            sale -> settleRefused(sale, failure, till),
            readFailure -> {
                // A sale the server does not know is marked decided, so the start-up review stops
                // offering it.
                if (readFailure.statusCode() == 404) {
                    journal.get().decided(saleId, "LATER");
                } else if (lostConnection(readFailure) && retriesLeft > 0) {
                    after.accept(RETRY_AFTER, () -> attempt(saleId, deviceSaid, true, retriesLeft - 1, later));
                }
                till.notBack(FiscalRequirement.notGivenBack(failure.getMessage()));
            }
        );
    }

    private void settleRefused(SaleResponse sale, ApiException failure, Till till) {
        if (sale == null) {
            till.notBack(FiscalRequirement.notGivenBack(failure.getMessage()));
            return;
        }
        // A sale that is no longer pending or parked cannot be given back; it is marked decided so
        // the start-up review skips it.
        if (sale.status() != SaleStatus.PENDING && sale.status() != SaleStatus.PARKED) {
            journal.get().decided(sale.id(), "LATER");
            // Completed without a receipt number means the receipt may exist, so the sale waits
            // for a fiscal check.
            if (sale.status() == SaleStatus.COMPLETED && blank(sale.fiscalReceiptNumber())) {
                fiscalLater.putAside(sale.id());
                till.notBack(FiscalRequirement.waitsForReceipt(failure.getMessage()));
            } else {
                till.notBack(failure.getMessage());
            }
            return;
        }
        // The server already holds the sale open, so the refused reopen is treated as a successful
        // one.
        journal.get().reopened(sale.id());
        till.back(sale);
    }

    /**
     * After start, settles the journal's sales that issued no receipt and
     * were never given back.
     */
    void reviewAfterStart() {
        FiscalJournal own = journal.get();
        if (own == null) {
            return;
        }
        for (FiscalJournal.Entry entry : own.issuedNothingNotGivenBack(InterruptedSale.LOOK_BACK)) {
            UUID saleId = entry.saleId();
            InterruptedSale.call(
                () -> api.get("/api/sales/" + saleId, SaleResponse.class),
                sale -> {
                    if (sale != null && sale.status() == SaleStatus.COMPLETED && blank(sale.fiscalReceiptNumber())) {
                        // Given back parked, without retries
                        attempt(saleId, entry.message(), true, 0, later);
                    } else if (sale != null
                            && (sale.status() == SaleStatus.PENDING || sale.status() == SaleStatus.PARKED)) {
                        own.reopened(saleId);
                    } else {
                        own.decided(saleId, "LATER");
                    }
                },
                failure -> {
                    if (failure.statusCode() == 404) {
                        own.decided(saleId, "LATER");
                    }
                }
            );
        }
    }

    static boolean lostConnection(ApiException e) {
        // A status of 0 or below is taken as no answer at all; 5xx is counted with it as the
        // server being unreachable, while 4xx is a refusal.
        return e.statusCode() <= 0 || e.statusCode() >= 500;
    }

    private static boolean blank(String text) {
        return text == null || text.isBlank();
    }

    private static String clip(String text) {
        // Device messages longer than 300 characters are cut to their first 300 before they are
        // sent with the reopen.
        return text != null && text.length() > 300 ? text.substring(0, 300) : text;
    }
}
