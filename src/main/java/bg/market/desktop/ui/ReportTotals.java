/*
 * Sums the rows each report shows into a small totals record, counting null amounts as zero. Each
 * of-method folds its list in one pass. The day, hour and cashier reports share bills() for the
 * average bill. The article and group reports share margin() for profit as a percent of revenue.
 * countText builds the "Общо" caption from the shown and total row counts, and nothing here keeps
 * state between calls.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ReportDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Totals for each report, computed from the rows being displayed.
 */
final class ReportTotals {

    private ReportTotals() {
    }

    /** @param anyCostEstimated true if any summed cost was an estimate */
    record Articles(int count, BigDecimal quantity, BigDecimal revenue, BigDecimal cost,
                    BigDecimal profit, BigDecimal marginPercent, boolean anyCostEstimated) {
    }

    /**
     * count is the number of group rows, while articles adds up each group's own article count.
     */
    record Groups(int count, int articles, BigDecimal quantity, BigDecimal revenue, BigDecimal cost,
                  BigDecimal profit, BigDecimal marginPercent) {
    }

    /**
     * averageBill is null when the rows hold no bills at all, so the view has to handle a missing
     * average.
     */
    record Bills(int count, int bills, BigDecimal revenue, BigDecimal averageBill) {
    }

    record Payments(int count, BigDecimal amount) {
    }

    record DeadStock(int count, BigDecimal purchaseValue) {
    }

    /**
     * An empty list gives count 0, zero sums and margin 0.
     */
    static Articles ofArticles(List<ReportDtos.ArticleTotal> rows) {
        BigDecimal quantity = BigDecimal.ZERO;
        BigDecimal revenue = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        BigDecimal profit = BigDecimal.ZERO;
        boolean estimated = false;
        for (ReportDtos.ArticleTotal a : rows) {
            quantity = quantity.add(nz(a.quantity()));
            revenue = revenue.add(nz(a.revenue()));
            cost = cost.add(nz(a.cost()));
            profit = profit.add(nz(a.profit()));
            // A single estimated row marks the whole total as estimated.
            estimated |= a.costEstimated();
        }
        // The margin is taken from the summed profit and revenue, not averaged per row.
        return new Articles(rows.size(), quantity, revenue, cost, profit, margin(profit, revenue), estimated);
    }

    static Groups ofGroups(List<ReportDtos.GroupTotal> rows) {
        int articles = 0;
        BigDecimal quantity = BigDecimal.ZERO;
        BigDecimal revenue = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        BigDecimal profit = BigDecimal.ZERO;
        for (ReportDtos.GroupTotal g : rows) {
            articles += g.articles();
            quantity = quantity.add(nz(g.quantity()));
            revenue = revenue.add(nz(g.revenue()));
            cost = cost.add(nz(g.cost()));
            profit = profit.add(nz(g.profit()));
        }
        return new Groups(rows.size(), articles, quantity, revenue, cost, profit, margin(profit, revenue));
    }

    /**
     * ofDays, ofHours and ofCashiers differ only in their row type; all three delegate to bills().
     */
    static Bills ofDays(List<ReportDtos.DayTotal> rows) {
        int bills = 0;
        BigDecimal revenue = BigDecimal.ZERO;
        for (ReportDtos.DayTotal d : rows) {
            bills += d.bills();
            revenue = revenue.add(nz(d.revenue()));
        }
        return bills(rows.size(), bills, revenue);
    }

    static Bills ofHours(List<ReportDtos.HourTotal> rows) {
        int bills = 0;
        BigDecimal revenue = BigDecimal.ZERO;
        for (ReportDtos.HourTotal h : rows) {
            bills += h.bills();
            revenue = revenue.add(nz(h.revenue()));
        }
        return bills(rows.size(), bills, revenue);
    }

    static Bills ofCashiers(List<ReportDtos.CashierTotal> rows) {
        int bills = 0;
        BigDecimal revenue = BigDecimal.ZERO;
        for (ReportDtos.CashierTotal c : rows) {
            bills += c.bills();
            revenue = revenue.add(nz(c.revenue()));
        }
        return bills(rows.size(), bills, revenue);
    }

    static Payments ofPayments(List<ReportDtos.PaymentTotal> rows) {
        BigDecimal amount = BigDecimal.ZERO;
        for (ReportDtos.PaymentTotal p : rows) {
            amount = amount.add(nz(p.amount()));
        }
        return new Payments(rows.size(), amount);
    }

    static DeadStock ofDeadStock(List<ReportDtos.DeadStockLine> rows) {
        BigDecimal value = BigDecimal.ZERO;
        for (ReportDtos.DeadStockLine d : rows) {
            value = value.add(nz(d.purchaseValue()));
        }
        return new DeadStock(rows.size(), value);
    }

    /**
     * "Общо 3 артикула" when all rows are shown, "Общо 30 от 50 артикула"
     * when only some are.
     */
    static String countText(int shown, int all, String one, String many) {
        // The singular is used only when exactly one row exists and it is shown; for example,
        // shown 0 and all 0 gives the plural.
        String noun = shown == 1 && shown == all ? one : many;
        if (shown == all) return "Общо " + shown + " " + noun;
        // The noun agrees with the total, not the shown count, so shown 1 of all 5 reads "Общо 1
        // от 5" plus the plural.
        return "Общо " + shown + " от " + all + " " + (all == 1 ? one : many);
    }

    private static Bills bills(int count, int bills, BigDecimal revenue) {
        // Zero bills yields null instead of dividing by zero. Otherwise the result is rounded
        // half-up to 2 decimals; for example, revenue 10.00 over 3 bills gives 3.33.
        BigDecimal average = bills == 0
                ? null
                : revenue.divide(BigDecimal.valueOf(bills), 2, RoundingMode.HALF_UP);
        return new Bills(count, bills, revenue, average);
    }

    /** percent of revenue, one decimal */
    private static BigDecimal margin(BigDecimal profit, BigDecimal revenue) {
        // Zero revenue gives margin 0 rather than a division error. For example, profit 25 on
        // revenue 200 gives 2500 / 200 = 12.5, kept to one decimal.
        return revenue.signum() == 0
                ? BigDecimal.ZERO
                : profit.multiply(BigDecimal.valueOf(100))
                        .divide(revenue, 1, RoundingMode.HALF_UP);
    }

    /**
     * Lets rows with null amounts add nothing instead of throwing during addition.
     */
    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
