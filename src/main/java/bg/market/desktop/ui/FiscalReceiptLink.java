package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.TraceabilityDtos;
import bg.market.desktop.fiscal.FiscalDeviceInfo;
import bg.market.desktop.fiscal.FiscalJournal;
import bg.market.desktop.fiscal.FiscalResult;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Tells the server the number of a fiscal receipt just made for a sale.
 * <p>
 * The number is sent with {@code PUT /api/sales/{saleId}/fiscal-receipt}. The journal
 * keeps what is not yet linked, and a timer re-sends it until the server accepts it.
 * A refusal that will not change by resending is recorded in the journal and dropped.
 */
final class FiscalReceiptLink {

    /** Delay between retry passes. */
    static final long RETRY_SECONDS = 60;

    /** One PUT at a time per sale; the retry loop must not stack on a live send. */
    private static final Set<UUID> SENDING = ConcurrentHashMap.newKeySet();

    private static ScheduledExecutorService retrier;

    private FiscalReceiptLink() {
    }

    /**
     * The receipt for this sale has just been made. Sends its number to the server on
     * a background thread. Never blocks.
     *
     * @param result   the fiscal device's answer; nothing is sent unless it succeeded
     * @param device   the device whose serial number goes with the receipt
     * @param simulate whether the sale was only simulated; then nothing is sent
     */
    static void record(ApiClient api, UUID sale, FiscalResult result, FiscalDeviceInfo device,
                       boolean simulate) {
        record(api, sale, result, device, simulate, FiscalLater.shared());
    }

    /** {@link #record(ApiClient, UUID, FiscalResult, FiscalDeviceInfo, boolean)} against an
     *  explicit set of later sales. */
    static void record(ApiClient api, UUID sale, FiscalResult result, FiscalDeviceInfo device,
                       boolean simulate, FiscalLater later) {
        // A successful, real receipt for a sale that was put aside clears it from the later set,
        // even when no number can be read from the answer below.
        if (sale != null && result != null && result.ok() && !simulate
                && later.waiting().contains(sale)) {
            later.fiscalizedLater(sale);
        }
        // The number is read the same way the journal reads it, so a live send and a retry of the
        // same entry put the same value.
        String document = result != null && result.ok() ? receiptNumber(result.documentNumber()) : null;
        if (sale == null || document == null || simulate) {
            return;
        }
        // A blank serial is sent as none; anything longer than 40 characters is cut to 40.
        String serial = device != null && device.serialNumber() != null && !device.serialNumber().isBlank()
                ? clip(device.serialNumber().trim()) : null;

        // Sent off the caller's thread so recording never blocks.
        Thread send = new Thread(() -> send(api, FiscalJournal.get(), sale, document, serial),
                "fiscal-receipt-link");
        // Daemon, so a send still waiting on the network does not keep the till from exiting.
        send.setDaemon(true);
        send.start();
    }

    /**
     * Starts the periodic re-sending of numbers the journal still holds. Only the first
     * call has an effect.
     */
    static synchronized void startRetrying(ApiClient api) {
        if (retrier != null) {
            return;
        }
        retrier = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "fiscal-receipt-link-retry");
            t.setDaemon(true);
            return t;
        });
        // The first pass runs 30 seconds after start, then 60 seconds after each pass ends; a slow
        // pass never overlaps the next.
        retrier.scheduleWithFixedDelay(() -> retryAll(api, FiscalJournal.get()),
                RETRY_SECONDS / 2, RETRY_SECONDS, TimeUnit.SECONDS);
    }

    /** One pass over every number that reached the journal but not the server. Never throws. */
    static void retryAll(ApiClient api, FiscalJournal journal) {
        // Any runtime failure ends the whole pass, not just one entry; otherwise the scheduled
        // task would be cancelled for good.
        try {
            for (FiscalJournal.Entry entry : journal.awaitingLink()) {
                String serial = entry.deviceSerial() != null && !entry.deviceSerial().isBlank()
                        ? clip(entry.deviceSerial().trim()) : null;
                send(api, journal, entry.saleId(), receiptNumber(entry.document()), serial);
            }
        } catch (RuntimeException e) {
            // the next pass tries again
        }
    }

    /**
     * One PUT. Success marks the entry linked; a refusal the server will repeat marks it
     * refused. Every other failure leaves the number in the journal for the retry.
     */
    static void send(ApiClient api, FiscalJournal journal, UUID sale, String document, String serial) {
        // The add is the lock: a second caller for the same sale returns at once instead of
        // sending a duplicate PUT.
        if (sale == null || document == null || !SENDING.add(sale)) {
            return; // nothing to send, or a send is already running for this sale
        }
        try {
            api.put("/api/sales/" + sale + "/fiscal-receipt",
                    new TraceabilityDtos.FiscalReceiptRequest(document, serial), Void.class);
            journal.linked(sale);
        } catch (ApiException e) {
            // Only the statuses in refusedForGood end the entry; server errors, timeouts and
            // 401/403 stay in the journal.
            if (refusedForGood(e.statusCode())) {
                // Asking again will not change the answer.
                journal.linkRefused(sale, e.statusCode() + " " + e.getMessage());
            }
            // anything else is left for the retry
        } catch (RuntimeException e) {
            // left for the retry
        } finally {
            // Released even on failure, so the next pass can send this sale again.
            SENDING.remove(sale);
        }
    }

    /**
     * Statuses treated as a refusal that will not change by asking again.
     */
    static boolean refusedForGood(int status) {
        return status == 400 || status == 404 || status == 409 || status == 410 || status == 422;
    }

    /** The receipt number taken from the device's answer, as the journal reads it. */
    static String receiptNumber(String document) {
        return FiscalJournal.receiptNumber(document);
    }

    private static String clip(String value) {
        // 40 characters at most, e.g. a 45-character serial keeps its first 40.
        return value.length() > 40 ? value.substring(0, 40) : value;
    }
}
