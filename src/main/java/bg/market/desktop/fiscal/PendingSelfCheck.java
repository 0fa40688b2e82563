package bg.market.desktop.fiscal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the check (CTRL36) for a device whose driver is still pending: reads
 * its status, prints a test slip, and reports the outcome to the vendor.
 *
 * <p>Each device is checked once per instance; a device whose report could
 * not be delivered is forgotten, so the next call tries again.
 */
public final class PendingSelfCheck {

    /** The report type the self-check's account is sent under. */
    public static final String TYPE = "DRIVER_SELFCHECK";

    /** The test slip's whole content: it names itself and says it is not a fiscal receipt. */
    static final String SLIP =
            "CTRL36 - проверка на нов драйвер\nТОВА НЕ Е ФИСКАЛЕН БОН";

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Concurrent set, so two threads racing on the same device let only the one whose add succeeds
     * run the check.
     */
    private final Set<String> done = ConcurrentHashMap.newKeySet();

    public Map<String, Object> run(
            FiscalDriver pendingDriver, FiscalDeviceInfo device, DeviceAdvisor vendor) {
        // The key is port, protocol, manufacturer and model; the same device on another port
        // counts as new and is checked again.
        if (pendingDriver == null || device == null
                || !done.add(device.port() + "|" + device.protocol()
                        + "|" + device.manufacturer() + "|" + device.model())) {
            // Null means nothing was run: no driver, no device, or this device was already checked
            // by this instance.
            return null;
        }
        // Status is read before the slip prints; both results are recorded even when either fails
        // or is null.
        FiscalResult status = pendingDriver.status(device);
        FiscalResult slip = pendingDriver.printTestSlip(device, SLIP);

        Map<String, Object> result = new LinkedHashMap<>();
        // The protocol is assumed non-null here; a device reaching this line without one throws.
        result.put("protocol", device.protocol().name());
        result.put("manufacturer", device.manufacturer() == null ? "" : device.manufacturer());
        result.put("model", device.model() == null ? "" : device.model());
        result.put("firmware", device.firmware() == null ? "" : device.firmware());
        result.put("statusOk", status != null && status.ok());
        result.put("status", status == null ? "" : String.valueOf(status.message()));
        result.put("slipOk", slip != null && slip.ok());
        result.put("slip", slip == null ? "" : String.valueOf(slip.message()));

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", TYPE);
        body.put("message", "DRIVER_SELFCHECK: " + result.get("protocol")
                + " " + result.get("manufacturer") + " " + result.get("model")
                + " - статус: " + (Boolean.TRUE.equals(result.get("statusOk")) ? "да" : "не")
                + ", тестова бележка: " + (Boolean.TRUE.equals(result.get("slipOk")) ? "да" : "не")
                + ". Чака „Разреши“ в таблото.");
        try {
            // The result map travels as JSON under the stackTrace key; if serialising fails its
            // toString form is sent instead.
            body.put("stackTrace", JSON.writeValueAsString(result));
        } catch (JsonProcessingException e) {
            body.put("stackTrace", result.toString());
        }

        // A report that could not be delivered is forgotten, so the device is checked again later.
        try {
            if (vendor == null) {
                // A missing vendor is thrown so it falls into the same catch and the device is
                // retried later.
                throw new IllegalStateException("nobody logged in yet - no agent to tell");
            }
            vendor.help(body);
        } catch (Exception notNow) {
            // Must build the same key as the add above, or the device would stay marked done after
            // a failed delivery.
            done.remove(device.port() + "|" + device.protocol()
                    + "|" + device.manufacturer() + "|" + device.model());
        }
        // The body is returned even when delivery failed, so the caller can still show what was
        // checked.
        return body;
    }
}
