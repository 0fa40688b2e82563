/*
 * Request to open a shift on a register with a starting cash amount.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record OpenShiftRequest(
        UUID registerId, BigDecimal startingCashAmount
) {
}
