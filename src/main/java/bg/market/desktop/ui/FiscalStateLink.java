package bg.market.desktop.ui;

import bg.market.desktop.TillContext;
import bg.market.desktop.TillHome;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.SaleFiscalStateDtos;
import bg.market.desktop.dto.ShiftReportResponse;

import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Tells the server whether a sale's fiscal receipt is still pending, via
 * {@code PUT /api/sales/{saleId}/fiscal-state}. Every state not yet confirmed is kept in
 * {@code fiscal-state.properties} and re-sent periodically until the server answers,
 * or refuses it for good ({@link FiscalReceiptLink#refusedForGood}).
 * <p>
 * At start the till also asks {@code GET /api/sales/fiscal-pending} which sales of its
 * register the server holds pending, and puts aside those it does not know yet.
 */
public final class FiscalStateLink {

    /** Delay between retry sweeps. */
    static final long RETRY_SECONDS = 60;

    private static FiscalStateLink running;

    private final ApiClient api;
    private final FiscalLater later;
    private final Path file;

    /** What still owes the call, and what it owes. LinkedHashMap: insertion order.
     *  Guarded by {@code this}. Backed by {@link #file}. */
    private final Map<UUID, Boolean> untold = new LinkedHashMap<>();

    FiscalStateLink(ApiClient api, FiscalLater later, Path file) {
        this.api = api;
        this.later = later;
        this.file = file;
        load();
    }

    /**
     * Starts listening for state changes and the retry sweep. Only the first call has
     * an effect.
     */
    public static synchronized void start(ApiClient api) {
        if (running != null) return;
        running = new FiscalStateLink(api, FiscalLater.shared(), TillHome.file("fiscal-state.properties"));
        // From here on, every pause given or lifted reaches told.
        running.later.listen(running::told);

        ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "fiscal-state-link");
                    t.setDaemon(true);
                    return t;
                });

        FiscalStateLink link = running;
        // One catch-up with the server shortly after start, then a sweep every minute.
        scheduler.schedule(() -> link.catchUp(TillContext.registerId()),
                20, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(link::sendAll,
                RETRY_SECONDS + 30, RETRY_SECONDS, TimeUnit.SECONDS);
    }

    /** The pause just given or lifted - send it right away, and keep it for the sweep. */
    void told(UUID sale, boolean pause) {
        synchronized (this) {
            // A sale still owed "not pending" is not put back to pending.
            if (pause && Boolean.FALSE.equals(untold.get(sale))) return;
            untold.put(sale, pause);
            // Saved before the send starts, so a crash mid-send still leaves the state to resend
            // at the next launch.
            save();
        }
        Thread now = new Thread(() -> send(sale), "fiscal-state-link-now");
        now.setDaemon(true);
        now.start();
    }

    /**
     * Ask the server what still waits on a fiscal receipt, then tell it what the till
     * holds. A failure asking the server is ignored.
     */
    void catchUp(UUID register) {
        try {
            if (register != null) {
                List<SaleFiscalStateDtos.FiscalPendingSale> waiting = api.get(
                        "/api/sales/fiscal-pending?registerId=" + register,
                        TypeFactory.defaultInstance().constructCollectionType(List.class,
                                SaleFiscalStateDtos.FiscalPendingSale.class));
                for (SaleFiscalStateDtos.FiscalPendingSale sale : waiting) {
                    // A sale counts as known if it waits, was fiscalized later, or already has
                    // something owed; only unknown ones are put aside.
                    boolean known = later.waiting().contains(sale.saleId())
                            || later.fiscalizedLaterAt(sale.saleId()) != null;
                    synchronized (this) {
                        known |= untold.containsKey(sale.saleId());
                    }
                    if (!known) later.putAside(sale.saleId());
                }
            }
        } catch (RuntimeException e) {
            // the server is not saying what waits - the sweep still runs
        }
        // Every sale put aside here is owed "pending" unless something newer is owed.
        for (UUID sale : later.waiting()) {
            synchronized (this) {
                untold.putIfAbsent(sale, true);
            }
        }
        save();
        sendAll();
    }

    /**
     * The retry: send every sale the server has not yet answered.
     */
    void sendAll() {
        List<UUID> pending;
        synchronized (this) {
            // Copied under the lock so that sending, which is slow, runs without holding it and
            // told can still add entries meanwhile.
            pending = List.copyOf(untold.keySet());
        }
        for (UUID sale : pending) send(sale);
    }

    /**
     * One PUT: success or a refusal that will not change is forgotten, anything else
     * waits for the next sweep.
     */
    void send(UUID sale) {
        Boolean pause;
        synchronized (this) {
            pause = untold.get(sale);
        }
        if (pause == null) return; // nothing owed for this sale
        try {
            var state = api.put("/api/sales/" + sale + "/fiscal-state",
                    Map.of("pending", pause), SaleFiscalStateDtos.FiscalState.class);
            // A lifted pause the server still reports as pending is kept for the next sweep.
            boolean awaitsShift = !pause && state != null && state.pending();
            if (!awaitsShift) forget(sale, pause);
        } catch (ApiException e) {
            if (FiscalReceiptLink.refusedForGood(e.statusCode())) {
                // Nothing new is learned by asking again.
                forget(sale, pause);
            }
            // anything else is left for the next sweep
        } catch (RuntimeException e) {
            // left for the next sweep
        }
    }

    private synchronized void forget(UUID sale, boolean told) {
        // A newer intent for the same sale survives the answer to an older one.
        if (Boolean.valueOf(told).equals(untold.get(sale))) {
            untold.remove(sale);
            save();
        }
    }

    /**
     * A copy of what is still owed to the server.
     */
    synchronized Map<UUID, Boolean> untold() {
        return Map.copyOf(untold);
    }

    /**
     * The report line on non-fiscal sales: their count and total. Empty when there
     * are none.
     */
    static String reportLine(ShiftReportResponse report) {
        if (report == null || report.nonFiscalSalesCount() == null
                || report.nonFiscalSalesCount().intValue() == 0) {
            return "";
        }
        BigDecimal total = report.nonFiscalSalesTotal() == null
                ? BigDecimal.ZERO : report.nonFiscalSalesTotal();
        // Two decimals, rounded half up, with a comma as the decimal mark: 12.345 shows as
        // "12,35".
        return "Нефискализирани продажби: " + report.nonFiscalSalesCount()
                + " за " + total.setScale(2, RoundingMode.HALF_UP)
                .toPlainString().replace('.', ',') + " € - само наличност, не са в касата\n";
    }

    /**
     * Reads the untold map kept between launches. Best-effort: a missing or unreadable
     * file starts empty.
     */
    private synchronized void load() {
        if (!Files.exists(file)) return;
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // An unreadable file is overwritten by the next save, so its entries are lost.
            return; // starts empty - the next save rewrites the file
        }
        for (String key : properties.stringPropertyNames()) {
            try {
                // Any value other than "true" (ignoring case) reads as false, that is, a lifted
                // pause.
                untold.put(UUID.fromString(key), Boolean.parseBoolean(properties.getProperty(key)));
            } catch (RuntimeException bad) {
                // skip a malformed line
            }
        }
    }

    private synchronized void save() {
        Properties properties = new Properties();
        untold.forEach((sale, pause) -> properties.setProperty(sale.toString(), String.valueOf(pause)));
        try {
            Files.createDirectories(file.getParent());
            // Written in place: the whole map each time, so the file always holds exactly what is
            // owed.
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, "CTRL36 - what the server is still to be told "
                        + "of the sales whose receipt waits");
            }
        } catch (IOException e) {
            // best-effort - the in-memory map and the sweep still work
        }
    }
}
