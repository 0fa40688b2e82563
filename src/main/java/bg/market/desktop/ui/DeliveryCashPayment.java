package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.CancelCashWithdrawalRequest;
import bg.market.desktop.dto.CashWithdrawalCategory;
import bg.market.desktop.dto.CashWithdrawalResponse;
import bg.market.desktop.dto.CreateCashWithdrawalRequest;
import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.fiscal.FiscalResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Pays a delivery in cash from the register, and cancels such a payment.
 *
 * <p>Works only through a {@link Device} (the fiscal printer) and a {@link Server}, so that both
 * can be replaced in tests.
 *
 * <ul>
 *   <li>Money is taken out on the printer first, then the withdrawal is recorded on the server.</li>
 *   <li>If the server refuses, the sum is put back into the printer's drawer at once.</li>
 *   <li>If the server's answer is lost, the withdrawal may already be recorded, so nothing is put
 *       back and the operator is told to check the day's withdrawals.</li>
 * </ul>
 */
final class DeliveryCashPayment
{
    /** Message prefix used when the fiscal printer cannot be reached. */
    static final String NO_DEVICE = "Няма връзка с касовия апарат";

    /** How long to wait for the printer's answer. */
    private static final long DEVICE_SECONDS = 90;

    /** How many times a server call is tried when its answer is lost. */
    private static final int RECORD_TRIES = 3;

    /** The fiscal printer. */
    interface Device
    {
        /** Whether a real printer is connected and in use. */
        boolean ready();

        /** Prints a service cash in (positive) or out (negative) of the given sum. */
        FiscalResult print(BigDecimal signedAmount);
    }

    /** The server calls for cash withdrawals. */
    interface Server
    {
        /**
         * Asks the server whether the withdrawal would be accepted, before anything is printed;
         * throws ApiException when it would not.
         */
        void check(CreateCashWithdrawalRequest request);

        /**
         * Records the withdrawal; throws ApiException on a refusal or when the answer is lost.
         */
        CashWithdrawalResponse record(CreateCashWithdrawalRequest request);

        /**
         * With check true only asks whether the cancel would be accepted; with false cancels the
         * withdrawal.
         */
        CashWithdrawalResponse cancel(UUID id, UUID registerId, boolean check);
    }

    /**
     * What a payment or cancel attempt came to. {@code said} is the message for the operator,
     * {@code withdrawal} is set only when {@code done} is true.
     */
    record Outcome(boolean done, String said, CashWithdrawalResponse withdrawal)
    {
        static Outcome refused(String said)
        {
            return new Outcome(false, said, null);
        }
    }

    private final Device device;
    private final Server server;

    DeliveryCashPayment(Device device, Server server)
    {
        this.device = device;
        this.server = server;
    }

    /** Uses the given API client and prints through the given fiscal callback. */
    static DeliveryCashPayment of(ApiClient api,
            BiConsumer<String, java.util.function.Consumer<FiscalPrinterService>> fiscal)
    {
        return new DeliveryCashPayment(device(fiscal), server(api));
    }

    /** Uses the given API client and prints directly on {@link FiscalPrinterService#get()}. */
    static DeliveryCashPayment of(ApiClient api)
    {
        return of(api, (what, use) -> use.accept(FiscalPrinterService.get()));
    }

    /** Takes the sum out of the register and records it as a payment of the invoice. */
    Outcome pay(BigDecimal amount, UUID supplierId, UUID invoiceId, UUID locationId, UUID registerId)
    {
        // The random UUID is made once here and sent unchanged on every retry in recordOnce, so
        // repeated sends carry the same request.
        CreateCashWithdrawalRequest request = new CreateCashWithdrawalRequest(amount,
                CashWithdrawalCategory.INVOICE_PAYMENT, supplierId, null, null, null, locationId, registerId,
                UUID.randomUUID(), invoiceId);

        // The check runs before printing so that a refusal leaves nothing on the printer to undo.
        String notNow = before(request);
        if (notNow != null) return Outcome.refused(notNow);

        // Negative sum: a service cash out on the printer comes before the server record, in that
        // order.
        FiscalResult printed = device.print(amount.negate());
        if (!printed.ok())
        {
            return Outcome.refused(NO_DEVICE + " - " + printed.message()
                    + " Плащането не е направено.");
        }

        try
        {
            CashWithdrawalResponse recorded = recordOnce(request);
            return new Outcome(true, "Изведени " + money(amount) + " € от касата"
                    + " - отпечатано на касовия апарат.", recorded);
        }
        catch (ApiException refused)
        {
            // A lost answer is told apart from a refusal, since putting cash back after a
            // withdrawal that was recorded would leave the drawer and the server out of step.
            if (lost(refused))
            {
                // The withdrawal may already be recorded, so the cash is not put back.
                return Outcome.refused("Апаратът отпечата изваждането на " + money(amount)
                        + " €, но програмата не отговори. Провери „Изведени суми за деня“, преди да платиш"
                        + " отново.");
            }

            // The server refused: put the sum back into the printer's drawer.
            FiscalResult back = device.print(amount);
            // Both branches return a refusal; when the cash in also fails, the message tells the
            // operator to enter the sum by hand.
            return Outcome.refused(refused.getMessage()
                    + (back.ok()
                    ? " Изведените " + money(amount) + " € са върнати в касата на апарата"
                            + " (служебно въвеждане)."
                    : " ВНИМАНИЕ: апаратът отпечата изваждането, а връщането на "
                            + money(amount) + " € не мина: " + back.message() + " Въведи ги служебно."));
        }
    }

    /**
     * Checks that the payment can be made before anything is printed.
     *
     * @return the reason it cannot, or {@code null}; a server without the check route is not asked
     */
    String before(CreateCashWithdrawalRequest request)
    {
        if (!device.ready())
        {
            return "Няма връзка с касовия апарат - доставка се плаща в брой от каса "
                    + "с включен касов апарат. Плащането не е направено.";
        }

        try
        {
            server.check(request);
            return null;
        }
        catch (ApiException refused)
        {
            // Only the older-server answers let the payment go on unchecked; every other refusal
            // stops it.
            if (!olderServer(refused)) return refused.getMessage();
            return null;
        }
    }

    /** Puts the paid sum back into the register and cancels the payment on the server. */
    Outcome cancel(CashWithdrawalResponse payment, UUID registerId)
    {
        if (!device.ready())
        {
            return Outcome.refused(NO_DEVICE + " - плащането се отменя на касата, от която "
                    + "е платено, с включен апарат.");
        }

        try
        {
            // A dry run with check true, so a refused cancel prints nothing.
            server.cancel(payment.id(), registerId, true);            // check only, before printing
        }
        catch (ApiException refused)
        {
            return Outcome.refused(refused.getMessage());            // nothing was printed - there is nothing to return
        }

        // Positive sum: a service cash in puts the paid amount back before the cancel is recorded.
        FiscalResult printed = device.print(payment.amount());
        if (!printed.ok())
        {
            return Outcome.refused(NO_DEVICE + " - " + printed.message() + " Плащането не е отменено.");
        }

        ApiException lost = null;
        // Retries only while the answer is lost; a real refusal breaks out at once.
        for (int attempt = 0; attempt < RECORD_TRIES; attempt++)
        {
            try
            {
                CashWithdrawalResponse cancelled = server.cancel(payment.id(), registerId, false);
                return new Outcome(true, money(payment.amount()) + " € са върнати в касата"
                        + " (служебно въвеждане) - плащането е отменено, доставката е отново неплатена.",
                        cancelled);
            }
            catch (ApiException refused)
            {
                lost = refused;
                // A refusal ends the loop, leaving lost set to that refusal.
                if (!lost(refused)) break;
            }
        }

        // After three lost answers the cancel may be recorded, so the cash in stays; the message
        // states that trying again will not double it.
        if (lost != null && lost(lost))
        {
            // The cancel may already be recorded, so the cash in is not undone.
            return Outcome.refused("Апаратът отпечата връщането на " + money(payment.amount())
                    + " €, но програмата не отговори. Опитай отмяната отново - няма да се удвои.");
        }

        // The server refused: take the returned sum out again.
        FiscalResult back = device.print(payment.amount().negate());
        // Reached only after a refusal, so lost is set here; the null guard only avoids a null
        // message.
        return Outcome.refused((lost == null ? "" : lost.getMessage())
                + (back.ok()
                ? " Върнатите " + money(payment.amount()) + " € са изведени обратно на апарата."
                : " ВНИМАНИЕ: апаратът отпечата връщането, а обратното изваждане не мина: "
                        + back.message()));
    }

    /**
     * Records the withdrawal, trying again only while the answer is lost. The same request is
     * sent each time.
     */
    private CashWithdrawalResponse recordOnce(CreateCashWithdrawalRequest request)
    {
        // Holds the last failure, so after three lost answers the third one is thrown.
        ApiException lost = null;
        for (int attempt = 0; attempt < RECORD_TRIES; attempt++)
        {
            try
            {
                return server.record(request);
            }
            catch (ApiException refused)
            {
                lost = refused;
                // A refusal is rethrown at once so that pay puts the cash back.
                if (!lost(refused)) throw refused;
            }
        }
        throw lost;
    }

    /** Whether the server has no check route (405, or a 404 "static resource" answer). */
    private static boolean olderServer(ApiException refused)
    {
        // && binds tighter than ||: a 405 alone is enough, while a 404 counts only when its
        // message contains "static resource".
        return refused.statusCode() == 405
                || refused.statusCode() == 404
                && refused.getMessage() != null
                && refused.getMessage().contains("static resource");
    }

    /**
     * Whether the server's answer was lost (no status or timed out), as opposed to a refusal.
     */
    private static boolean lost(ApiException refused)
    {
        // Status 0 means no HTTP answer came back at all.
        return refused.statusCode() == 0 || refused.timedOut();
    }

    /** The real printer, reached through the given fiscal callback. */
    private static Device device(BiConsumer<String, java.util.function.Consumer<FiscalPrinterService>> fiscal)
    {
        return new Device()
        {
            @Override
            public boolean ready()
            {
                FiscalPrinterService printer = FiscalPrinterService.get();
                // A simulated printer or one in service mode counts as not ready, so cash is paid
                // only through a real device.
                return !printer.isSimulating()
                        && !printer.settings().deviceInService();
            }

            @Override
            public FiscalResult print(BigDecimal signedAmount)
            {
                CompletableFuture<FiscalResult> answer = new CompletableFuture<>();
                try
                {
                    // The callback may answer on another thread; the future bridges it to this
                    // blocking call.
                    fiscal.accept("delivery cash",
                            on -> on.printServiceCash(signedAmount, answer::complete));
                    // Waits at most 90 seconds; if no answer comes, a printer error is returned
                    // even though the printer might still print later.
                    return answer.get(DEVICE_SECONDS, TimeUnit.SECONDS);
                }
                catch (TimeoutException lost)
                {
                    return FiscalResult.error("Апаратът не отговори.");
                }
                catch (InterruptedException lost)
                {
                    // Sets the interrupt flag again so callers further up still see it.
                    Thread.currentThread().interrupt();
                    return FiscalResult.error("Прекъснато.");
                }
                catch (ExecutionException | RuntimeException refused)
                {
                    return FiscalResult.error(refused.getMessage() == null
                            ? refused.toString() : refused.getMessage());
                }
            }
        };
    }

    private static Server server(ApiClient api)
    {
        return new Server()
        {
            @Override
            public void check(CreateCashWithdrawalRequest request)
            {
                api.post("/api/cash-withdrawals/check", request, Void.class);
            }

            @Override
            public CashWithdrawalResponse record(CreateCashWithdrawalRequest request)
            {
                return api.post("/api/cash-withdrawals", request, CashWithdrawalResponse.class);
            }

            @Override
            public CashWithdrawalResponse cancel(UUID id, UUID registerId, boolean check)
            {
                return api.post("/api/cash-withdrawals/" + id + "/cancel",
                        new CancelCashWithdrawalRequest(registerId, check),
                        CashWithdrawalResponse.class);
            }
        };
    }

    private static String money(BigDecimal amount)
    {
        // Rounds half up to two places and uses a comma for decimals, e.g. 12.345 gives "12,35".
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }
}
