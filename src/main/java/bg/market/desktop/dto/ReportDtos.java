/*
 * Groups the report payloads: the sales summary with its breakdowns, sales by article and group,
 * operator turnover, and dead stock. Each top-level report nests the smaller total records
 * declared beside it, so a whole report arrives as one immutable tree of records.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Справки за продажби, оператори и залежали наличности.
 */
public final class ReportDtos {

    /**
     * The private constructor means the class only namespaces the nested records and cannot be
     * instantiated.
     */
    private ReportDtos() {}

    /**
     * Carries the period totals plus breakdowns by payment, cashier, day and hour and two
     * top-article lists. All of these reuse the smaller records below, so changing one of those
     * records changes this payload too.
     */
    public record Summary(
            LocalDate from, LocalDate to,
            int bills, BigDecimal gross, BigDecimal discounts, BigDecimal revenue,
            BigDecimal averageBill,
            int returns, BigDecimal returnsValue,
            BigDecimal cost, BigDecimal profit, BigDecimal marginPercent,
            int linesWithoutCost,
            List<PaymentTotal> byPayment,
            List<CashierTotal> byCashier,
            List<DayTotal> byDay,
            List<HourTotal> byHour,
            List<ArticleTotal> topByRevenue,
            List<ArticleTotal> topByQuantity,
            BigDecimal outputVat, BigDecimal revenueExclVat, int linesWithoutVat,
            UUID locationId
    ) {}

    public record PaymentTotal(String method, String label, int bills, BigDecimal amount) {}

    public record CashierTotal(String cashier, int bills, BigDecimal revenue, BigDecimal averageBill) {}

    public record DayTotal(LocalDate day, int bills, BigDecimal revenue) {}

    /**
     * hour is a plain int, and nothing here restricts its range.
     */
    public record HourTotal(int hour, int bills, BigDecimal revenue) {}

    /**
     * Shared by the summary's two top lists and by ArticleSales.byArticle, so a change here
     * affects both reports.
     */
    public record ArticleTotal(UUID articleId, String articleName, String groupName,
                               BigDecimal quantity, int bills, BigDecimal revenue,
                               BigDecimal cost, BigDecimal profit, BigDecimal marginPercent,
                               boolean costEstimated) {}

    public record GroupTotal(String groupName, int articles, BigDecimal quantity,
                             BigDecimal revenue, BigDecimal cost, BigDecimal profit,
                             BigDecimal marginPercent) {}

    /** Продажби по артикули и по групи. */
    public record ArticleSales(LocalDate from, LocalDate to,
                               int articles, BigDecimal revenue, BigDecimal cost,
                               BigDecimal profit, BigDecimal marginPercent,
                               int linesWithoutCost,
                               List<ArticleTotal> byArticle,
                               List<GroupTotal> byGroup,
                               UUID locationId) {}

    /** Обороти по оператори — по начин на плащане, връщания и нефискални продажби. */
    public record OperatorReport(LocalDate from, LocalDate to, int shifts, int openShifts,
                                 List<OperatorTotals> operators, OperatorTotals total) {}

    /**
     * Serves both for each row in operators and for OperatorReport.total, so the same fields hold
     * either one operator's figures or the overall ones.
     */
    public record OperatorTotals(String operator,
                                 int bills, BigDecimal cashSales, BigDecimal cardSales,
                                 BigDecimal voucherSales, BigDecimal cashReturns,
                                 BigDecimal cardReturns, BigDecimal voucherReturns,
                                 BigDecimal net, int nonFiscalCount,
                                 BigDecimal nonFiscalTotal) {}

    /** Артикули без продажби за {@code days} дни. */
    public record DeadStock(int days, Instant asOf, int articles, BigDecimal purchaseValue,
                            List<DeadStockLine> lines) {}

    /**
     * daysSinceLastSale is a boxed Long, so unlike the int counts elsewhere it can hold null.
     */
    public record DeadStockLine(UUID articleId, String articleName, String groupName,
                                String unit, BigDecimal quantity, BigDecimal purchaseValue,
                                Instant lastSaleAt, Long daysSinceLastSale,
                                Instant lastDeliveryAt) {}
}
