package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * The shift report: payment and return totals per method, the expected
 * and counted cash, and the drawer's cash counts.
 */
public record ShiftReportResponse(
    UUID shiftId,
    UUID registerId,
    ShiftStatus status,
    String openedBy,
    Instant openedAt,
    BigDecimal startingCashAmount,
    BigDecimal cashSalesTotal,
    BigDecimal cardSalesTotal,
    BigDecimal voucherSalesTotal,
    BigDecimal cashReturnsTotal,
    BigDecimal cardReturnsTotal,
    BigDecimal voucherReturnsTotal,
    BigDecimal expectedCashAmount,
    BigDecimal countedCashAmount,
    BigDecimal cashDifference,
    String closedBy,
    Instant closedAt,
    int drawerOpenings,
    /** The drawer's cash counts. */
    List<CashCountResponse> cashCounts,
    /** Cash taken out of / put into the drawer. */
    BigDecimal cashWithdrawalsTotal,
    BigDecimal cashDepositsTotal,
    /** Non-fiscal sales in this shift. */
    Integer nonFiscalSalesCount,
    BigDecimal nonFiscalSalesTotal) {

  /**
   * One drawer cash count: the expected and counted cash, the
   * difference, and the note.
   */
  public record CashCountResponse(
      Instant countedAt,
      String countedBy,
      BigDecimal expectedCashAmount,
      BigDecimal countedCashAmount,
      BigDecimal difference,
      String note) {
  }
}
