/*
 * Records one cash deposit: amount, reason, who made it and when.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record CashDepositResponse(UUID id, BigDecimal amount, String reason, String performedBy, Instant performedAt) {
}
