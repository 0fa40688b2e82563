/*
 * Matches a configured protocol, manufacturer and model against the data a device reports about
 * itself.
 */
package bg.market.desktop.fiscal;

import java.util.Locale;

/**
 * Сравнява протокола, производителя и модела с данните на устройството.
 * Празна стойност никога не съвпада.
 */
public final class ApprovalMatch {

    private ApprovalMatch() {
    }

    public static boolean same(String protocol, String manufacturer,
                               String model, FiscalDeviceInfo device) {
        // A missing device or protocol returns false before any comparison; the protocol is
        // compared by its enum constant name.
        return device != null && device.protocol() != null
                && equal(protocol, device.protocol().name())
                && equal(manufacturer, device.manufacturer())
                && equal(model, device.model());
    }

    private static boolean equal(String a, String b) {
        String x = a == null ? "" : a.strip().toUpperCase(Locale.ROOT);
        String y = b == null ? "" : b.strip().toUpperCase(Locale.ROOT);
        // Null becomes empty and empty never matches, so " daisy " equals "DAISY" but two blank
        // values do not.
        return !x.isEmpty() && x.equals(y);
    }
}
