/*
 * Discount request by percent or amount, with a reason and the requester.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;

public record ApplyDiscountRequest(BigDecimal percent, BigDecimal amount, String reason, String requestedBy) {
}
