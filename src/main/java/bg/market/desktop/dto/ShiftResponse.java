package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * The shift as the till keeps it: the open shift right after start, the
 * closing snapshot (countedCashAmount and cashDifference) once it is
 * closed.
 */
public record ShiftResponse(
    UUID id,
    UUID registerId,
    ShiftStatus status,
    String openedBy,
    Instant openedAt,
    BigDecimal startingCashAmount,
    String closedBy,
    Instant closedAt,
    BigDecimal countedCashAmount,
    BigDecimal cashDifference) {
}
