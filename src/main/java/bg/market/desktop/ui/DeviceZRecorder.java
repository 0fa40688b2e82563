package bg.market.desktop.ui;

import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.AccountingDtos;
import bg.market.desktop.fiscal.FiscalDeviceInfo;
import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.fiscal.FiscalResult;

import java.time.Instant;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Records a printer-issued fiscal Z report (device number and date) with the
 * closed shift.
 *
 * <p>The recording is optional and runs in the background; a failure is only
 * logged. A 404, 403 or 405 is logged as a server that does not accept the
 * request, any other failure with its message.
 *
 * <p>The request runs on the client held to the token current when the
 * callback was made (see {@link ApiClient#heldToCurrentToken()}).
 */
final class DeviceZRecorder {

    private DeviceZRecorder() {}

    static Consumer<FiscalResult> after(ApiClient api,
                                        UUID shiftId,
                                        FiscalPrinterService printer,
                                        Consumer<FiscalResult> then) {
        // The client is pinned to the token current now, when the callback is built. A token
        // change before the printer answers does not affect the recording.
        var held = api == null ? null : api.heldToCurrentToken();
        return result -> {
            // The caller's continuation runs first, so the optional recording never delays it. If
            // then throws, nothing is recorded.
            then.accept(result);
            record(held, shiftId, printer, result);
        };
    }

    static void record(ApiClient api,
                       UUID shiftId,
                       FiscalPrinterService printer,
                       FiscalResult result) {
        // A simulated printer never records a Z with the shift.
        var device = printer == null || printer.isSimulating()
                ? null : printer.activeDevice();
        var body = requestFor(shiftId, device, result);
        // Nothing is sent without a client or when requestFor found nothing to record.
        if (api == null || body == null) return;
        var worker = new Thread(
                () -> send(api, shiftId, body), "device-z-record");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The request for a successful fiscal-device Z close, or null when
     * nothing should be sent: no shift, no device, or a failed close.
     */
    static AccountingDtos.FiscalZRequest requestFor(UUID shiftId,
                                                    FiscalDeviceInfo device,
                                                    FiscalResult result) {
        if (shiftId == null || device == null || result == null || !result.ok()) {
            return null;
        }
        // A blank document number is sent as null rather than as an empty string. The same applies
        // to the serial number below.
        var number = result.documentNumber() == null
                || result.documentNumber().isBlank()
                ? null : result.documentNumber().trim();
        var serialNumber = device.serialNumber() == null
                || device.serialNumber().isBlank()
                ? null : device.serialNumber().trim();
        // The time is taken when the request is built, on this machine, not read from the printer.
        return new AccountingDtos.FiscalZRequest(number, Instant.now(),
                serialNumber, TillContext.registerId());
    }

    /** Posts the Z record for the shift. */
    static void send(ApiClient api,
                     UUID shiftId,
                     AccountingDtos.FiscalZRequest body) {
        try {
            api.post("/api/shifts/" + shiftId + "/fiscal-z", body,
                    AccountingDtos.FiscalZResponse.class);
        } catch (ApiException e) {
            // These three statuses are logged as a server without this endpoint. Any other status
            // is logged with its message.
            var oldServer = e.statusCode() == 404
                    || e.statusCode() == 403
                    || e.statusCode() == 405;
            System.err.println(oldServer
                    ? "Z от устройството: сървърът не приема Z номера ("
                    + e.statusCode()
                    + ", вероятно е по-стар) - смяна "
                    + shiftId + "."
                    : "Z от устройството не се записа към смяната "
                    + shiftId + ": " + e.getMessage());
        } catch (RuntimeException e) {
            System.err.println("Z от устройството не се записа към смяната "
                    + shiftId + ": " + e);
        }
    }
}
