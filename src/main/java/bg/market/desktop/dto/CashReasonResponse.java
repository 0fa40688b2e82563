/*
 * Reusable reason text for cash operations, tagged with direction and active flag.
 */
package bg.market.desktop.dto;

import java.time.Instant;
import java.util.UUID;

public record CashReasonResponse(
        UUID id, String text, CashReasonDirection direction, boolean active, String createdBy, Instant createdAt) {
}
