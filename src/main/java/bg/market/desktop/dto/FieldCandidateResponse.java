/*
 * One candidate value for a field, shown beside the current value with its source and status.
 */
package bg.market.desktop.dto;

import java.time.Instant;
import java.util.UUID;

public record FieldCandidateResponse(UUID id, String field, String label,
                                     String value, String currentValue,
                                     String source, String status, Instant seenAt) {
}
