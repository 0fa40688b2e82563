package bg.market.desktop.ui;

import bg.market.desktop.dto.ShiftReportResponse;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Composes the Bulgarian text shown in the shift reports on the desktop
 * terminal. A pure presentation helper: it turns a
 * {@link ShiftReportResponse} into the wording the user reads. Amounts are
 * formatted through {@link SalesView}.
 *
 * <p>A report without sums (all of them null) is shown as a pointer to the
 * fiscal device instead of a breakdown. Static {@code append} building only,
 * no instances.
 */
final class ShiftReportText {

    /**
     * What a user without the shift's sums is pointed at: the sums live on
     * the fiscal device (X/Z report) and are read by the manager and the
     * warehouse.
     */
    static final String SUMS_ON_DEVICE =
            "Сумите на смяната са на фискалния бон (X/Z отчет на апарата)"
                    + " - тук ги виждат управител и склад.\n";

    /**
     * Why the cashier sees no system-vs-fiscal comparison.
     */
    static final String COMPARE_NOT_FOR_CASHIER =
            "Сравнението на системата с фискалното устройство е за"
                    + " управител и склад.";

    private ShiftReportText() {
    }

    /**
     * True when the report carries none of the shift's sums: the cash and
     * card sales totals and the expected cash amount are all absent.
     */
    static boolean withoutSums(ShiftReportResponse report) {
        // Voucher totals and returns are not checked, so a report with only voucher figures still
        // counts as without sums.
        return report.cashSalesTotal() == null
                && report.cardSalesTotal() == null
                && report.expectedCashAmount() == null;
    }

    /**
     * Builds the shift report text, split by payment channel. With
     * {@code hideCash} (blind counting) every cash figure is left out and a
     * note says the cash sums are shown after the till has been counted.
     */
    static String report(String registerName, ShiftReportResponse report, boolean hideCash) {
        StringBuilder text = new StringBuilder();
        text.append("Каса: ").append(registerName).append('\n')
                .append("Отворена от: ").append(report.openedBy()).append('\n');
        // A null starting amount leaves out the row, the same as hidden cash, rather than printing
        // zero.
        if (!hideCash && report.startingCashAmount() != null) {
            text.append("Начална сума: ")
                    .append(SalesView.amount(report.startingCashAmount()))
                    .append(" €\n");
        }
        text.append('\n');
        if (withoutSums(report)) {
            // No sums in the report: point at the fiscal report and show no
            // breakdown at all, so no zero row suggests real figures.
            text.append(SUMS_ON_DEVICE);
        } else {
            // With hideCash the cash sales row becomes the blind-count note, so the line count of
            // the breakdown stays the same.
            text.append(hideCash
                            ? "Сляпо броене: сумите в брой се показват след преброяване на касата.\n"
                            : "Продажби в брой: " + SalesView.amount(report.cashSalesTotal()) + " €\n")
                    .append("Продажби с карта: ")
                    .append(SalesView.amount(report.cardSalesTotal())).append(" €\n")
                    .append("Продажби с ваучер: ")
                    .append(SalesView.amount(report.voucherSalesTotal())).append(" €\n")
                    .append(hideCash
                            ? ""
                            : "Върнати в брой: " + SalesView.amount(report.cashReturnsTotal()) + " €\n")
                    .append("Върнати с карта: ")
                    .append(SalesView.amount(report.cardReturnsTotal())).append(" €\n")
                    .append("Върнати с ваучер: ")
                    .append(SalesView.amount(report.voucherReturnsTotal())).append(" €\n");
        }
        // The drawer count is printed even under blind counting and for reports without sums.
        text.append("Чекмедже отваряно без продажба: ")
                .append(report.drawerOpenings()).append(" пъти\n\n");
        // A null total omits its row - a zero in place of a missing sum
        // would claim "no withdrawals".
        if (!hideCash && report.cashWithdrawalsTotal() != null) {
            text.append("Изведени суми: ")
                    .append(SalesView.amount(report.cashWithdrawalsTotal())).append(" €\n");
        }
        if (!hideCash && report.cashDepositsTotal() != null) {
            text.append("Въведени суми: ")
                    .append(SalesView.amount(report.cashDepositsTotal())).append(" €\n");
        }
        if (!hideCash && report.expectedCashAmount() != null) {
            text.append("Очаквана сума в касата: ")
                    .append(SalesView.amount(report.expectedCashAmount())).append(" €\n");
        }
        // The fiscal comparison line is cash-related, so blind counting drops it together with the
        // other cash figures.
        if (!hideCash) {
            text.append(FiscalStateLink.reportLine(report));
        }
        // The counted amount and its difference show even under hideCash, since they are only
        // present once the till has been counted.
        if (report.countedCashAmount() != null) {
            text.append("Преброена сума: ")
                    .append(SalesView.amount(report.countedCashAmount())).append(" €\n");
            if (report.cashDifference() != null) {
                text.append("Разлика: ")
                        .append(SalesView.amount(report.cashDifference())).append(" €\n");
            }
        }
        if (report.cashCounts() != null && !report.cashCounts().isEmpty()) {
            text.append("\nМеждинни преброявания:\n");
            for (ShiftReportResponse.CashCountResponse c : report.cashCounts()) {
                // A count without a time or a person still gets its row, with those parts left
                // blank.
                text.append("  ")
                        .append(c.countedAt() == null
                                ? ""
                                : CLOCK.format(LocalDateTime.ofInstant(c.countedAt(), ZoneId.systemDefault())))
                        .append(' ')
                        .append(c.countedBy() == null ? "" : c.countedBy())
                        .append(": ")
                        .append(difference(c))
                        .append('\n');
            }
        }
        return text.toString();
    }

    /**
     * Times use the system default zone, so the same instant can print differently on terminals
     * set to other zones.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * The text shown after a cash count was saved. With both a difference and
     * an expected sum it lists expected, counted and the difference; otherwise
     * it shows the counted sum and says the difference is seen by the manager.
     */
    static String count(ShiftReportResponse.CashCountResponse last) {
        // Both values are needed for the full breakdown; a difference alone is not enough to show
        // expected and counted.
        return last.difference() != null && last.expectedCashAmount() != null
                ? "Очаквано в касата: " + money(last.expectedCashAmount())
                        + " €\nПреброено: " + money(last.countedCashAmount())
                        + " €\nРазлика: " + difference(last)
                : "Преброено: " + money(last.countedCashAmount())
                        + " €\nПреброяването е записано. Разликата вижда"
                        + " управителят в Контрол.";
    }

    /** The status line shown after a count was saved. */
    static String countStatus(ShiftReportResponse.CashCountResponse last) {
        return last.difference() == null
                ? "Преброяването е записано."
                : "Преброяването е записано - " + difference(last) + '.';
    }

    /**
     * True for a shortage (negative difference); an absent difference is not
     * a shortage.
     */
    static boolean short_(ShiftReportResponse.CashCountResponse last) {
        // The signum is used instead of compareTo(ZERO), so a scale such as -0.00 still reads as
        // zero and not a shortage.
        return last.difference() != null && last.difference().signum() < 0;
    }

    /** The amount with the decimal dot swapped for a comma. */
    private static String money(BigDecimal value) {
        // Only the first dot is expected; every dot in the formatted text is replaced, including
        // any grouping dot.
        return SalesView.amount(value).replace('.', ',');
    }

    /**
     * Bulgarian phrasing for a count's difference: a shortage reads "ЛИПСА",
     * a surplus "излишък", zero "без разлика". Without a difference the
     * counted sum is shown instead.
     */
    private static String difference(ShiftReportResponse.CashCountResponse c) {
        if (c.difference() == null) {
            return "преброено " + money(c.countedCashAmount()) + " €";
        }
        // Zero is checked by signum, so 0.00 and 0 both read "без разлика" whatever their scale.
        if (c.difference().signum() == 0) {
            return "без разлика";
        }
        String kind = c.difference().signum() < 0 ? "ЛИПСА " : "излишък ";
        // The sign is carried by the word, so the amount is printed as a positive value, for
        // example -12.50 shows as "ЛИПСА 12,50 €".
        return kind + money(c.difference().abs()) + " €";
    }

    /**
     * The system's total for the shift: all sales minus all returns, missing
     * parts counted as zero. Null when the report carries no sums.
     */
    static BigDecimal systemTotal(ShiftReportResponse report) {
        if (withoutSums(report)) {
            return null;
        }
        // Example: cash 100, card 50, voucher 10, cash returns 5, others missing gives 155.
        return nz(report.cashSalesTotal())
                .add(nz(report.cardSalesTotal()))
                .add(nz(report.voucherSalesTotal()))
                .subtract(nz(report.cashReturnsTotal()))
                .subtract(nz(report.cardReturnsTotal()))
                .subtract(nz(report.voucherReturnsTotal()));
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
