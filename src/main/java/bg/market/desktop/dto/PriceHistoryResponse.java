/*
 * One article price change: old and new price, author, reason, time.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record PriceHistoryResponse(UUID id, UUID articleId,
                                   BigDecimal oldPrice, BigDecimal newPrice,
                                   String changedBy, String reason, Instant changedAt) {}
