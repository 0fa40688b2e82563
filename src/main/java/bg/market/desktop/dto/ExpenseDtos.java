/*
 * Groups the records for expense lines, employees, salary tracking and the monthly profit, VAT and
 * cash report. ExpenseCategory fixes the categories an expense line can take and supplies their
 * display labels. ExpenseSource separates manual lines from lines tied to a cash withdrawal.
 * Request records carry input and response records carry results. MonthlyResult gathers one
 * month's category totals, supplier totals, expense lines and salary statuses into a single value.
 * Apart from labels and toString, the only logic is ExpenseResponse.fromDrawer.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/** Expenses, employees and the monthly result. */
public final class ExpenseDtos {

    /**
     * The private constructor keeps the class from being instantiated outside itself, so it serves
     * only as a holder for the nested types.
     */
    private ExpenseDtos() {
    }

    /**
     * The fixed list of expense categories, each with its display label.
     */
    public enum ExpenseCategory {
        /**
         * There are thirteen constants. Each label is fixed text returned by both label() and
         * toString(), so renaming a constant does not change what users see.
         */
        SALARY("Заплати"),
        BONUS("Бонуси"),
        ACCOUNTANT("Счетоводител"),
        ELECTRICITY("Ток"),
        WATER("Вода"),
        PHONE("Служебни телефони"),
        INTERNET("Интернет"),
        RENT("Наем"),
        CONSUMABLES("Консумативи"),
        MAINTENANCE("Ремонти и поддръжка"),
        TRANSPORT("Транспорт"),
        TAXES_FEES("Такси и данъци"),
        OTHER("Други");

        /**
         * Display text only, set once per constant by the constructor.
         */
        private final String label;

        ExpenseCategory(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /**
         * Returning the label makes combo boxes and other toString-based views show the display
         * text instead of the constant name. Code that needs the identifier must call name().
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Where an expense line came from.
     */
    public enum ExpenseSource {
        MANUAL,
        CASH_WITHDRAWAL
    }

    /**
     * One employee to add or update.
     */
    public record EmployeeRequest(String fullName, BigDecimal monthlySalary,
                                  UUID userId, String note, Boolean active) {
    }

    /**
     * Here active is a primitive, unlike the nullable Boolean in EmployeeRequest, so every
     * response carries a definite true or false state.
     */
    public record EmployeeResponse(UUID id, UUID userId, String fullName,
                                   BigDecimal monthlySalary, boolean active,
                                   String note, Instant createdAt) {

        /** The employee picker shows the name and nothing else. */
        @Override
        public String toString() {
            return fullName;
        }
    }

    /**
     * Salary paid and still owed for one employee in a month.
     */
    public record SalaryStatus(UUID employeeId, String fullName,
                               BigDecimal monthlySalary, BigDecimal paid,
                               BigDecimal remaining, BigDecimal bonuses,
                               boolean active) {
    }

    /**
     * One expense line with its amount and VAT percent.
     */
    public record ExpenseRequest(LocalDate spentOn, ExpenseCategory category,
                                 String description, BigDecimal amount,
                                 BigDecimal vatPercent, UUID employeeId) {
    }

    /** Fields that may be corrected on an expense line. */
    public record UpdateExpenseRequest(ExpenseCategory category, String description,
                                       BigDecimal amount, BigDecimal vatPercent,
                                       LocalDate spentOn) {
    }

    /**
     * Carries VAT figures already worked out, with vatAmount and amountExclVat beside amount. The
     * record keeps whatever values it is given and does not check that they agree.
     */
    public record ExpenseResponse(UUID id, LocalDate month, LocalDate spentOn,
                                  ExpenseCategory category, String categoryLabel,
                                  String description, BigDecimal amount,
                                  BigDecimal vatPercent, BigDecimal vatAmount,
                                  BigDecimal amountExclVat, UUID employeeId,
                                  String employeeName,
                                  /** Cash withdrawal this line comes from, if any. */
                                  UUID cashWithdrawalId,
                                  ExpenseSource source,
                                  String createdBy,
                                  Instant createdAt,
                                  String approvedBy) {
        /** True for lines created from a cash withdrawal. */
        public boolean fromDrawer() {
            // Compares by identity, which works because enum constants are singletons. MANUAL and
            // a null source both give false, so only CASH_WITHDRAWAL lines count as coming from
            // the drawer.
            return source == ExpenseSource.CASH_WITHDRAWAL;
        }
    }

    /**
     * One row per category, where lines is a count of expense lines. The label travels with the
     * category so a row can be displayed without looking up the enum.
     */
    public record CategoryTotal(ExpenseCategory category, String label,
                                int lines, BigDecimal amount,
                                BigDecimal vatAmount, BigDecimal amountExclVat) {
    }

    /**
     * Deliveries in the month for one supplier.
     */
    public record SupplierTotal(UUID supplierId, String supplierName,
                                int deliveries, BigDecimal amount,
                                BigDecimal vatAmount, int pending) {
    }

    /**
     * The result of one month: sales, deliveries, expenses, salaries, VAT and cash.
     */
    public record MonthlyResult(String month, LocalDate from, LocalDate to,
                                boolean salesAvailable,
                                int bills, BigDecimal revenue,
                                BigDecimal outputVat, BigDecimal revenueExclVat,
                                BigDecimal costOfGoodsSold, BigDecimal grossProfit,
                                BigDecimal grossMarginPercent,
                                int linesWithoutCost, int linesWithoutVat,
                                int deliveries, int deliveriesPending,
                                BigDecimal deliveriesInclVat,
                                BigDecimal deliveriesVat,
                                BigDecimal deliveriesExclVat,
                                List<SupplierTotal> bySupplier,
                                BigDecimal expensesInclVat,
                                BigDecimal expensesVat, BigDecimal expensesExclVat,
                                List<CategoryTotal> byCategory,
                                List<ExpenseResponse> expenses,
                                BigDecimal salaries, BigDecimal bonuses,
                                List<SalaryStatus> salaryStatus,
                                BigDecimal netProfit, BigDecimal netMarginPercent,
                                BigDecimal inputVat, BigDecimal vatDue,
                                BigDecimal cashSales, BigDecimal cardSales,
                                BigDecimal voucherSales,
                                BigDecimal deposits, BigDecimal cashOutDeliveries,
                                BigDecimal cashOutSalaries, BigDecimal cashOutOther,
                                BigDecimal cashBalance,
                                List<String> notes) {
    }
}
