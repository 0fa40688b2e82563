package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.SaleUnpRequest;
import bg.market.desktop.fiscal.FiscalDeviceInfo;
import bg.market.desktop.fiscal.FiscalJournal;
import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.fiscal.FiscalReceipt;
import bg.market.desktop.fiscal.FiscalResult;
import bg.market.desktop.fiscal.LastReceipt;
import bg.market.desktop.fiscal.Storno;

import java.time.Clock;
import java.time.Duration;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;

/**
 * Asks for a UNP for a sale before its receipt is printed, when the active
 * fiscal device needs one, and passes everything else on to the wrapped
 * device.
 */
final class ReceiptUnp implements SalesView.ReceiptDevice {

    /**
     * Seconds the server and the agent are given to answer.
     */
    static final int ANSWER_SECONDS = 5;

    /**
     * Gets the UNP for a sale.
     */
    interface Source {
        String unpFor(UUID saleId, SaleUnpRequest request);
    }

    private final SalesView.ReceiptDevice device;
    private final Source source;
    private final Executor asking;
    private final Consumer<Runnable> onScreen;
    private final UnpFloors floors;
    private final Predicate<FiscalDeviceInfo> requiresUnp;

    /** Without floors, and no device requires a UNP. */
    ReceiptUnp(
        SalesView.ReceiptDevice device,
        Source source,
        Executor asking,
        Consumer<Runnable> onScreen
    ) {
        // The predicate that always gives false means naming never builds a request, so every
        // receipt goes straight to the device.
        this(device, source, asking, onScreen, null, active -> false);
    }
    ReceiptUnp(
        SalesView.ReceiptDevice device,
        Source source,
        Executor asking,
        Consumer<Runnable> onScreen,
        UnpFloors floors
    ) {
        this(device, source, asking, onScreen, floors, active -> false);
    }
    /** Whether a device requires a UNP is decided per device by requiresUnp. */
    ReceiptUnp(
        SalesView.ReceiptDevice device,
        Source source,
        Executor asking,
        Consumer<Runnable> onScreen,
        UnpFloors floors,
        Predicate<FiscalDeviceInfo> requiresUnp
    ) {
        this.device = device;
        this.source = source;
        this.asking = asking;
        this.onScreen = onScreen;
        this.floors = floors;
        this.requiresUnp = requiresUnp;
    }

    /**
     * How long the device is given to report its last UNP floor.
     */
    static final Duration DEVICE_WAIT = Duration.ofSeconds(10);

    /**
     * The production setup: UNPs come from the server, floors are reported to
     * the agent and read from the active printer.
     */
    static SalesView.ReceiptDevice givenAtPrint(
        SalesView.ReceiptDevice device,
        ApiClient api
    ) {
        Source server =
            (saleId, request) -> {
                SaleResponse sale =
                    api.post(
                        "/api/sales/" + saleId + "/unp",
                        request,
                        SaleResponse.class,
                        ANSWER_SECONDS
                    );
                return sale == null ? null : sale.unp();
            };
        Executor background =
            task -> {
                // Daemon threads, so a request that hangs does not keep the application from
                // closing.
                Thread thread = new Thread(task, "receipt-unp");
                thread.setDaemon(true);
                thread.start();
            };
        FiscalPrinterService printer = FiscalPrinterService.get();
        // Only the active device is asked for its floor.
        Function<String, OptionalLong> fromDevice =
            serial -> {
                FiscalDeviceInfo active = printer.activeDevice();
                // A serial other than the active device's gets no floor, rather than a floor read
                // from the wrong printer.
                return active != null && serial.equals(active.serialNumber())
                    ? printer.lastUnpFloor(DEVICE_WAIT)
                    : OptionalLong.empty();
            };
        UnpFloors floors =
            new UnpFloors(
                body -> api.agent("POST", "/agent/devices/unp", body, ANSWER_SECONDS),
                background,
                Clock.systemUTC(),
                UnpFloors.queueFile(),
                fromDevice,
                serial -> printer.settings().oldProgramUnp(serial)
            );
        UnpFloors.share(floors);
        return new ReceiptUnp(
            device,
            server,
            background,
            Platform::runLater,
            floors,
            printer::requiresUnp
        );
    }

    /**
     * The UNP request for a sale: empty unless the device prints real fiscal
     * receipts on sale, has a serial number and requires a UNP. Evaluated at
     * print time.
     */
    private Optional<SaleUnpRequest> naming(SalesView.ReceiptDevice device) {
        // A device that is in repair, does not print on sale or is simulating never asks for a
        // UNP.
        if (device == null || device.inRepair() || !device.printOnSale() || device.isSimulating()) {
            return Optional.empty();
        }
        FiscalDeviceInfo active = device.activeDevice();
        if (
            active == null ||
            !FiscalRequirement.isFiscal(active.protocol()) ||
            active.serialNumber() == null ||
            active.serialNumber().isBlank()
        ) {
            return Optional.empty();
        }
        if (!requiresUnp.test(active)) {
            return Optional.empty();
        }
        return Optional.<SaleUnpRequest>of(
            new SaleUnpRequest(
                active.serialNumber().trim(),
                device.operatorCode()
            )
        );
    }

    @Override
    public void printSaleReceipt(
        UUID saleId,
        FiscalReceipt receipt,
        FiscalJournal journal,
        Consumer<FiscalResult> onDone
    ) {
        // A receipt that already carries a UNP, or a device that needs none,
        // is printed at once. Otherwise the UNP is asked for in the background
        // and the receipt is printed on the screen thread, with or without one.
        Consumer<FiscalResult> told =
            result -> {
                // A printed UNP is recorded as the device's floor
                if (floors != null && result != null && result.ok() && receipt.unp() != null) {
                    floors.printed(receipt.unp());
                }
                onDone.accept(result);
            };
        // A UNP already on the receipt is kept as is and never asked for again.
        Optional<SaleUnpRequest> named = receipt.unp() != null ? Optional.empty() : naming(device);
        if (named.isEmpty()) {
            device.printSaleReceipt(saleId, receipt, journal, told);
            return;
        }
        asking.execute(() -> {
            String unp = null;
            try {
                SaleUnpRequest request = named.get();
                if (floors != null) {
                    // The last UNP used elsewhere and the device's own floor travel with the
                    // request, so the server can give a UNP past both.
                    request = request.withLastElsewhere(floors.lastElsewhere(request.fiscalDeviceSerial()))
                            .withDeviceFloor(floors.deviceFloor(request.fiscalDeviceSerial()));
                }
                // While the floors hold the serial no UNP is asked for, and the receipt prints
                // without one.
                if (floors == null || !floors.holding(request.fiscalDeviceSerial())) {
                    unp = source.unpFor(saleId, request);
                }
            } catch (RuntimeException e) {
                // Without an answer the receipt is printed without a UNP.
            }
            // A copy held in a local, because the lambda below needs a variable that is
            // effectively final.
            String given = unp;
            // Printing goes back to the screen thread; the request ran on a background thread and
            // must not print from there.
            onScreen.accept(() -> {
                receipt.unp(given);
                device.printSaleReceipt(saleId, receipt, journal, told);
            });
        });
    }

    @Override
    public boolean printsSaleReceipts() {
        return device.printsSaleReceipts();
    }

    @Override
    public void readLastReceipt(Consumer<Optional<LastReceipt>> onDone) {
        device.readLastReceipt(onDone);
    }

    @Override
    public boolean printOnSale() {
        return device.printOnSale();
    }

    @Override
    public char defaultVatGroup() {
        return device.defaultVatGroup();
    }

    @Override
    public String operatorCode() {
        return device.operatorCode();
    }

    @Override
    public FiscalDeviceInfo activeDevice() {
        return device.activeDevice();
    }

    @Override
    public boolean isSimulating() {
        return device.isSimulating();
    }

    @Override
    public boolean inRepair() {
        return device.inRepair();
    }

    @Override
    public boolean supportsStorno() {
        return device.supportsStorno();
    }

    @Override
    public void printStornoReceipt(FiscalReceipt receipt, Storno storno, Consumer<FiscalResult> onDone) {
        device.printStornoReceipt(receipt, storno, onDone);
    }
}
