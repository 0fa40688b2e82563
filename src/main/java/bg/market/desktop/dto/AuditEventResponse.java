/*
 * One audit log entry: what happened, when and by whom, with optional links to register, shift,
 * sale, article and location.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record AuditEventResponse(
        UUID id, Instant occurredAt, String type, String typeLabel, String performedBy,
        UUID registerId, UUID shiftId, UUID saleId, UUID articleId, String articleName,
        BigDecimal quantity, BigDecimal amount, String details, UUID locationId
) {
}
