/*
 * Holds a receipt's identity, device serial and time, plus one of three reasons.
 */
package bg.market.desktop.fiscal;

import java.time.LocalDateTime;

public record Storno(
        String receiptNumber,
        String deviceSerial,
        LocalDateTime receiptTime,
        String unp,
        Reason reason) {

    public enum Reason { OPERATOR_ERROR, RETURN, TAX_BASE }
}
