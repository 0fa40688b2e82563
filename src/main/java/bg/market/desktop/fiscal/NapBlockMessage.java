package bg.market.desktop.fiscal;

import java.util.Optional;

/// Replaces a failure's message with [#MESSAGE] when the device is blocked because of its
/// link with НАП.
final class NapBlockMessage {

    static final String MESSAGE =
        "Апаратът е блокиран заради връзката с НАП - обади се на сервиза";

    private NapBlockMessage() {}

    /// Returns the result unchanged unless it failed and the driver reports a НАП block;
    /// a driver that cannot tell leaves the result as it is.
    static FiscalResult translate(FiscalDriver driver, FiscalDeviceInfo device, FiscalResult result) {
        // A result that already carries MESSAGE is returned as it is, so calling translate twice
        // does not ask the driver again.
        if (result == null || result.ok() || MESSAGE.equals(result.message())) return result;
        Optional<Boolean> blocked;
        try {
            blocked = driver.napBlocked(device, result);
        } catch (RuntimeException unread) {
            return result;
        }
        return blocked.orElse(false)
            ? new FiscalResult(false, MESSAGE, result.documentNumber(), result.nothingIssued())
            : result;
    }
}
