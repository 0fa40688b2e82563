/*
 * Closes a shift with the cash amount counted in the drawer.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;

public record CloseShiftRequest(BigDecimal countedCashAmount) {
}
