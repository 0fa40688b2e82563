package bg.market.desktop.ui;

import bg.market.desktop.dto.LossDtos;
import bg.market.desktop.dto.MarkdownDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;

/**
 * What the markdowns sold, set against the stock scrapped for an expired date.
 */
final class MarkdownSavings {

    private MarkdownSavings() {
    }

    /**
     * Totals of the lines sold at a markdown sticker.
     */
    record Sold(int lines, BigDecimal revenue, BigDecimal markdownLoss, BigDecimal cost, int linesWithoutCost) {
    }

    /**
     * What the markdowns sold between {@code from} and {@code to}, both inclusive,
     * summed per day.
     */
    static Sold within(MarkdownDtos.MarkdownSales sales, LocalDate from, LocalDate to) {
        int lines = 0;
        int withoutCost = 0;
        BigDecimal revenue = BigDecimal.ZERO;
        BigDecimal loss = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        for (MarkdownDtos.MarkdownSalesDay d : sales == null || sales.days() == null
                ? List.<MarkdownDtos.MarkdownSalesDay>of() : sales.days()) {
            // Days without a date are skipped; the bounds are inclusive, so from = to counts a
            // single day.
            if (d.day() == null || d.day().isBefore(from) || d.day().isAfter(to)) {
                continue;
            }
            lines += d.lines();
            withoutCost += d.linesWithoutCost();
            revenue = revenue.add(nz(d.revenue()));
            loss = loss.add(nz(d.markdownLoss()));
            cost = cost.add(nz(d.cost()));
        }
        return new Sold(lines, revenue, loss, cost, withoutCost);
    }

    /**
     * Total value of the loss rows in the EXPIRED category.
     */
    static BigDecimal expiredScrap(List<LossDtos.LossRow> rows) {
        BigDecimal sum = BigDecimal.ZERO;
        for (LossDtos.LossRow row : rows == null ? List.<LossDtos.LossRow>of() : rows) {
            // Only rows with the exact category "EXPIRED" and a value count; rows without a value
            // are left out rather than counted as zero.
            if ("EXPIRED".equals(row.category()) && row.value() != null) {
                sum = sum.add(row.value());
            }
        }
        return sum;
    }

    /**
     * {@code sold / (sold + scrapped)} in percent, one decimal; null when the sum is
     * not positive.
     */
    static BigDecimal savedPercent(BigDecimal soldAtCost, BigDecimal scrapped) {
        BigDecimal sold = soldAtCost == null ? BigDecimal.ZERO : soldAtCost;
        BigDecimal both = sold.add(scrapped == null ? BigDecimal.ZERO : scrapped);
        if (both.signum() <= 0) {
            return null;
        }
        // For example, sold 30 against scrapped 10 gives 30×100/40 = 75.0. The null when the sum
        // is not positive keeps this from dividing by zero.
        return sold.multiply(BigDecimal.valueOf(100)).divide(both, 1, RoundingMode.HALF_UP);
    }

    /**
     * One line about the markdown savings in the window; empty when nothing was sold
     * at a sticker.
     */
    static String text(MarkdownDtos.MarkdownSales sales, List<LossDtos.LossRow> rows, LocalDate from, LocalDate to) {
        Sold sold = within(sales, from, to);
        // No sticker lines in the window means no line at all, even if there was scrap.
        if (sold.lines() == 0) {
            return "";
        }
        BigDecimal scrapped = expiredScrap(rows);
        // The percentage uses purchase cost and not revenue, so it compares like with like against
        // the scrap value.
        BigDecimal percent = savedPercent(sold.cost(), scrapped);
        return "Спасено с намаление: " + sold.lines()
                + (sold.lines() == 1 ? " продаден ред" : " продадени реда")
                + " със стикер · приход по намалените цени "
                + WarehouseForms.money(sold.revenue()) + " € · загуба от намалението (предишна - нова цена) × брой "
                + WarehouseForms.money(sold.markdownLoss()) + " € · спасена стока по доставна цена "
                + WarehouseForms.money(sold.cost()) + " € срещу бракувана за изтекъл срок "
                + WarehouseForms.money(scrapped) + " €"
                + (percent == null ? "" : " - спасени " + percent.toPlainString().replace('.', ',') + " %")
                + (sold.linesWithoutCost() > 0
                ? " (" + sold.linesWithoutCost() + " реда без известна доставна цена)"
                : "") + ".";
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
