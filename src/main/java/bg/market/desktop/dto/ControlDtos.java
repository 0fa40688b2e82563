package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Holder of nested records only; never instantiated.
 */
public final class ControlDtos {

    /**
     * Not instantiable.
     */
    private ControlDtos() {
    }

    /**
     * One summary per operator for the control screen.
     */
    public record OperatorSummary(String operator,
                                  int bills, BigDecimal revenue,
                                  int linesRemoved, BigDecimal linesRemovedValue,
                                  int quantityChanges,
                                  int cancelledBills, BigDecimal cancelledValue,
                                  int paymentsCancelled,
                                  int returns, BigDecimal returnsValue,
                                  int quickReturns,
                                  int voids,
                                  int discounts, BigDecimal discountsValue,
                                  int drawerOpenings, int belowCostSales,
                                  int shiftsClosed, BigDecimal cashDifferenceTotal,
                                  /** Cash counts: total, how many found a
                                      shortage, and the largest shortage. */
                                  int cashCounts, int cashCountsShort,
                                  BigDecimal largestCountShortage,
                                  BigDecimal hoursWorked,
                                  List<String> alerts, String alertLevel,
                                  UUID locationId) {
    }

    /**
     * One line of the login-attempt report.
     */
    public record LoginAttempt(UUID id, String username, boolean succeeded,
                               Instant attemptedAt, String reason) {
    }

    /**
     * One line of the price-change report.
     */
    public record PriceChange(UUID id, UUID articleId, String articleName,
                              BigDecimal oldPrice, BigDecimal newPrice,
                              String changedBy, String reason, Instant changedAt) {
    }

    /**
     * A cash count with the counted amount and a note.
     */
    public record CashCountRequest(BigDecimal countedCashAmount, String note) {
    }

    /**
     * A manual entry for the audit log.
     */
    public record RecordAuditEvent(String type, UUID registerId, String details) {
    }
}
