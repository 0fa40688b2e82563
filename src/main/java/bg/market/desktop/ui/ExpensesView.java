/*
 * Builds a one-month expense report screen that fetches everything from the server and only
 * displays it. The month set through goTo drives load(), which runs two background calls: one for
 * the monthly report, one for the employee list. Back on the JavaFX thread, the report fills the
 * cards, tables and grids of every section, and the employee list is cached for the schedule and
 * leave panes, the expense dialog and the employee table. Add, edit, delete and deactivate actions
 * open modal dialogs, check the input after they close, send the request through runAsync and then
 * reload the month. The schedule, leave and accountant sections fetch their own data only when
 * they are shown, or when they are open during a month change.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ExpenseDtos.CategoryTotal;
import bg.market.desktop.dto.ExpenseDtos.EmployeeRequest;
import bg.market.desktop.dto.ExpenseDtos.EmployeeResponse;
import bg.market.desktop.dto.ExpenseDtos.ExpenseCategory;
import bg.market.desktop.dto.ExpenseDtos.ExpenseRequest;
import bg.market.desktop.dto.ExpenseDtos.ExpenseResponse;
import bg.market.desktop.dto.ExpenseDtos.MonthlyResult;
import bg.market.desktop.dto.ExpenseDtos.SalaryStatus;
import bg.market.desktop.dto.ExpenseDtos.SupplierTotal;
import bg.market.desktop.dto.ExpenseDtos.UpdateExpenseRequest;
import bg.market.desktop.ui.staff.StaffLeavesPane;
import bg.market.desktop.ui.staff.StaffSchedulePane;

import com.fasterxml.jackson.databind.JavaType;

import java.awt.Desktop;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Модул „Разходи“ - месечен отчет за разходите, заплатите, доставките, ДДС
 * и касата, заедно с печалбата. Сметките идват готови от сървъра, а този
 * прозорец само ги показва.
 */
public final class ExpensesView extends ModulePage {

    /**
     * Passed to the ModulePage constructor as this module's key.
     */
    static final String MODULE_KEY = "expenses";

    /**
     * Tooltip text attached to the summary section header in the constructor.
     */
    static final String SUMMARY_TOOLTIP =
            "Месецът в едно: разходите от касата и от управителя, заплати, "
                    + "доставки, печалба и дължимото ДДС.";

    /**
     * Placeholder for the salary table when the report has no salary rows; the line break splits
     * it into two lines.
     */
    static final String NO_EMPLOYEES_TEXT =
            "Още няма служители.\nНатисни „+ Нов служител“ в реда горе.";

    /**
     * Day format used for expense dates in the table and the CSV, and in dialog headers when no
     * creation time exists.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * The "LLLL" pattern prints the stand-alone Bulgarian month name followed by the four-digit
     * year. It is used for the month label and for the new-expense dialog header.
     */
    private static final DateTimeFormatter MONTH_TITLE =
            DateTimeFormatter.ofPattern("LLLL yyyy", Locale.forLanguageTag("bg"));
    /**
     * RED marks losses, VAT to pay and a negative cash balance, and is also the negative colour in
     * colorBySign.
     */
    private static final String RED = "#c0392b";
    /**
     * GREEN marks profit, a VAT refund and fully paid salaries.
     */
    private static final String GREEN = "#1B7A45";
    /**
     * AMBER marks the expenses card and the deliveries card when some deliveries are still open.
     */
    private static final String AMBER = "#b7791f";

    private final ApiClient api;
    private final AuthSession session;

    /**
     * Shows the current month in MONTH_TITLE format. It is set only in goTo, so it stays empty
     * until the first goTo runs.
     */
    private final Label monthLabel = new Label();
    /**
     * One-line text summary placed in the page band; render rewrites it on every load.
     */
    private final Label summaryLine = new Label();

    /** Дясната страна на лентата е на действия на този екран: добавяне зависи
     *  от пода ("Нов разход" в пода Разходи, "Нов служител" в пода Заплати). */
    private final Button newExpenseButton = new Button("+ Нов разход");
    /**
     * Placed in the salaries section header; its action is wired in buildSalariesPane.
     */
    private final Button newEmployeeButton = new Button("+ Нов служител");

    /**
     * Starts at the current month. Only goTo changes it, and loads, dialog defaults and pane
     * refreshes all read it.
     */
    private YearMonth month = YearMonth.now();
    /**
     * Holds the last report received. It is null until the first response arrives, which is why
     * exportCsv checks it before writing.
     */
    private MonthlyResult result;
    /** Кеширан списък на служителите - ползват го подът Заплати, графикът,
     *  отпуските и диалогът за разход. */
    private List<EmployeeResponse> employees = List.of();

    // Обобщение
    private final HBox moneyCards = new HBox(10);
    /**
     * Second row of cards, for deliveries and cash movement; render replaces its children.
     */
    private final HBox secondCards = new HBox(10);
    /**
     * Holds the two formula rows that render rebuilds from the report.
     */
    private final VBox formulas = new VBox(4);
    /**
     * Bullet list of the server's notes, cleared and refilled on each render.
     */
    private final VBox notesBox = new VBox(2);

    // Разходи
    private final TableView<ExpenseResponse> expenseTable = new TableView<>();
    /**
     * Per-category totals shown beside the expense list, with a fixed width.
     */
    private final TableView<CategoryTotal> categoryTable = new TableView<>();
    /**
     * Totals line above the expense table, with row count and amounts with VAT, VAT and without
     * VAT.
     */
    private final Label expenseTotals = new Label();

    // Заплати
    private final TableView<SalaryStatus> salaryTable = new TableView<>();

    // Служители
    private final TableView<EmployeeResponse> employeeTable = new TableView<>();
    /**
     * When ticked, the employee table also lists inactive employees. Toggling it re-filters the
     * cached list without a server call.
     */
    private final CheckBox showLeft = new CheckBox("и напусналите");

    // Доставчици
    private final TableView<SupplierTotal> supplierTable = new TableView<>();
    /**
     * Totals line for the supplier section, including the warning about open deliveries.
     */
    private final Label supplierTotals = new Label();

    // ДДС
    private final GridPane vatGrid = new GridPane();

    // Каса
    private final GridPane cashGrid = new GridPane();

    /** Графикът и отпуските на служителите - отделни подове в същия прозорец. */
    private final StaffSchedulePane staffSchedule;
    /**
     * Leave pane; it is shown by year, while the schedule pane is shown by month.
     */
    private final StaffLeavesPane staffLeaves;
    /**
     * Section handles are kept only so goTo can compare them by identity with the currently open
     * section.
     */
    private final ModulePage.Section scheduleSection;
    private final ModulePage.Section leavesSection;

    /** Пакетът за счетоводителя за месеца, също в същия прозорец. */
    private final AccountantPackagePane accountant;
    /**
     * Accountant section handle, used in goTo the same way as the staff sections.
     */
    private final ModulePage.Section accountantSection;

    /**
     * Builds the toolbar and every section in display order, wires the staff panes to each other,
     * and defers the first load.
     */
    public ExpensesView(ApiClient api, AuthSession session) {
        super(MODULE_KEY);
        this.api = api;
        this.session = session;

        // The arrows step one month through goTo, so the label, the report and the open pane
        // change together. "Покажи" only reloads the month already chosen.
        Button prev = new Button("◀");
        prev.setOnAction(e -> goTo(month.minusMonths(1)));
        Button next = new Button("▶");
        next.setOnAction(e -> goTo(month.plusMonths(1)));
        monthLabel.getStyleClass().add("kpi");
        monthLabel.setMinWidth(120);
        monthLabel.setAlignment(Pos.CENTER);
        Button show = new Button("Покажи");
        show.setOnAction(e -> load());
        Button pdf = new Button("PDF");
        pdf.setOnAction(e -> openPdf());
        Button csv = new Button("Excel");
        csv.setTooltip(new Tooltip(
                "Запази разходите за Excel"));
        csv.setOnAction(e -> exportCsv());

        // The period row holds the arrows, the label, reload and two quick jumps. Each quick jump
        // computes its target at click time.
        HBox period = new HBox(6, new Label("Месец:"), prev, monthLabel, next, show,
                quick("Този месец", YearMonth::now),
                quick("Миналия месец", () -> YearMonth.now().minusMonths(1)));
        period.setAlignment(Pos.CENTER_LEFT);

        // The file buttons (Excel, PDF) go in the second group of the page actions.
        HBox files = new HBox(6, csv, pdf);
        files.setAlignment(Pos.CENTER_LEFT);
        setActions(files, period);

        // Sections are added in tab order. The expenses and salaries sections carry their "new"
        // buttons as section actions.
        addSection("summary", "Обобщение", buildSummaryPane())
                .tooltip(SUMMARY_TOOLTIP);
        addSection("expenses", "Разходи", buildExpensesPane())
                .actions(newExpenseButton);
        addSection("salaries", "Заплати", buildSalariesPane())
                .actions(newEmployeeButton);

        // Графикът и отпуските ползват един и същи списък служители.
        staffSchedule = new StaffSchedulePane(api, this::showStatus, () -> employees);
        // The leave pane shares the same supplier, so both panes see the same employees.
        staffLeaves = new StaffLeavesPane(api, this::showStatus, () -> employees);
        // Промяна в единия под обновява другия.
        staffSchedule.onChange(() -> staffLeaves.show(month.getYear()));
        staffLeaves.onChange(() -> staffSchedule.show(month));
        // onShown loads the pane for the current month when its section is opened. goTo covers the
        // case where the section is already open when the month changes.
        scheduleSection = addSection("schedule", "График", staffSchedule)
                .actions(staffSchedule.actions())
                .onShown(() -> staffSchedule.show(month));
        leavesSection = addSection("leaves", "Отпуски", staffLeaves)
                .actions(staffLeaves.actions())
                .onShown(() -> staffLeaves.show(month.getYear()));
        addSection("suppliers", "Доставчици", buildSuppliersPane());
        addSection("vat", "ДДС", buildVatPane());
        addSection("cash", "Каса", buildCashPane());

        // The accountant pane reports through the same status banner as the rest of the screen.
        accountant = new AccountantPackagePane(api, this::showStatus);
        accountantSection = addSection("accountant", "Счетоводител", accountant)
                .actions(accountant.actions())
                .onShown(() -> accountant.show(month));

        // The summary line stretches across the band and wraps instead of being cut off.
        summaryLine.getStyleClass().addAll("kpi", "kpi-band");
        summaryLine.setMaxWidth(Double.MAX_VALUE);
        summaryLine.setWrapText(true);
        setBand(summaryLine);

        // The first goTo is handed to StartupLoads.later instead of running in the constructor.
        // Until it runs, the month label and all report controls are empty.
        StartupLoads.later(() -> goTo(month));
    }

    /**
     * Creates a quick-jump button. The supplier runs on each click, so "this month" is still
     * correct if the application stays open into the next month.
     */
    private Button quick(String title, Supplier<YearMonth> target) {
        Button b = new Button(title);
        b.setOnAction(e -> goTo(target.get()));
        return b;
    }

    /**
     * Switches the month, updates the label and reloads the report and employees. It then
     * refreshes at most one of the schedule, leave or accountant panes, the one that is open;
     * hidden ones fetch through onShown later.
     */
    private void goTo(YearMonth target) {
        month = target;
        monthLabel.setText(month.format(MONTH_TITLE));
        load();
        // Обновява само отворения под - скритите не теглят данни напразно.
        ModulePage.Section open = selected().orElse(null);
        // The identity checks pick the open section. Any other section needs nothing extra,
        // because load already fills them.
        if (open != null && open == scheduleSection) {
            staffSchedule.show(month);
        } else if (open != null && open == leavesSection) {
            staffLeaves.show(month.getYear());
        } else if (open != null && open == accountantSection) {
            accountant.show(month);
        }
    }

    /**
     * Public reload of the current month. It does not touch the staff or accountant panes.
     */
    public void refresh() {
        load();
    }

    private void load() {
        // The month becomes its ISO "yyyy-MM" text before the workers start, so the request uses
        // the month chosen at click time.
        String m = month.toString();
        // Both calls run on separate worker threads and may finish in either order. render and
        // renderEmployees update different controls, so the order does not matter.
        runAsync(() -> api.get("/api/expenses/report?month=" + m, MonthlyResult.class),
                r -> {
                    // The report is stored before render so exportCsv can reuse exactly what is on
                    // screen.
                    result = r;
                    render(r);
                });
        // listType gives Jackson the element type, so list entries are read as EmployeeResponse
        // records. The cast fixes the supplier's type for runAsync.
        runAsync(() -> (List<EmployeeResponse>) api.get("/api/employees", listType(EmployeeResponse.class)),
                list -> {
                    // Replacing the field instead of changing the old list is what the staff
                    // panes' suppliers pick up on their next show.
                    employees = list;
                    renderEmployees();
                });
    }

    /**
     * Fills every report-driven control from one MonthlyResult on the FX thread. Children and
     * table items are replaced wholesale, so repeated loads never stack old rows. The "Изведени от
     * касата" card is the only total added up on the client: deliveries, salaries and other
     * cash-outs, for example 300 + 1200 + 50 = 1550,00. Card colours follow the sign: profit red
     * when negative and green otherwise, VAT green for a refund and red when payable, cash balance
     * red only below zero, deliveries amber while any are pending.
     */
    private void render(MonthlyResult r) {
        // The sign of vatDue chooses the wording and the absolute value is printed. A vatDue of
        // −200 reads "ДДС за възстановяване 200,00 €". If salesAvailable is false, a warning is
        // appended that sales could not be read.
        summaryLine.setText(r.bills() + " сметки · оборот " + money(r.revenue())
                + " € · себестойност " + money(r.costOfGoodsSold()) + " €"
                + " · разходи " + money(r.expensesInclVat()) + " € · нетна печалба "
                + money(r.netProfit()) + " € (" + qty(r.netMarginPercent()) + " %)"
                + " · " + (r.vatDue().signum() < 0
                        ? "ДДС за възстановяване " : "дължим ДДС ")
                + money(r.vatDue().abs()) + " €"
                + (r.salesAvailable() ? "" : "   ⚠ продажбите не се прочетоха"));

        // Парите
        moneyCards.getChildren().setAll(
                card("Оборот", money(r.revenue()) + " €",
                        "с ДДС · " + r.bills() + " сметки\n"
                                + "без ДДС " + money(r.revenueExclVat()) + " €"),
                card("Себестойност на продаденото",
                        money(r.costOfGoodsSold()) + " €",
                        (r.linesWithoutCost() > 0
                                ? "⚠ " + r.linesWithoutCost()
                                + " реда оценени по днешна цена"
                                : "от партидите, по които е излязла стоката")
                                + "\n"),
                card("Брутна печалба", money(r.grossProfit()) + " €",
                        qty(r.grossMarginPercent())
                                + " % от оборота без ДДС\n",
                        r.grossProfit().signum() < 0 ? RED : GREEN),
                card("Разходи", money(r.expensesExclVat()) + " €",
                        "без ДДС · с ДДС " + money(r.expensesInclVat()) + " €\n"
                                + r.expenses().size() + " реда, заплати "
                                + money(r.salaries()) + " €",
                        AMBER),
                card("Нетна печалба", money(r.netProfit()) + " €",
                        qty(r.netMarginPercent())
                                + " % от оборота без ДДС\n",
                        r.netProfit().signum() < 0 ? RED : GREEN),
                card(r.vatDue().signum() < 0
                                ? "ДДС за възстановяване" : "Дължим ДДС",
                        money(r.vatDue().abs()) + " €",
                        "начислен " + money(r.outputVat()) + " € − за приспадане "
                                + money(r.inputVat()) + " €\n",
                        r.vatDue().signum() < 0 ? GREEN : RED));

        // Доставки и движение на касата
        secondCards.getChildren().setAll(
                card("Доставки", money(r.deliveriesInclVat()) + " €",
                        r.deliveries() + " доставки, " + r.bySupplier().size()
                                + " доставчици\n"
                                + (r.deliveriesPending() > 0
                                ? "⚠ " + r.deliveriesPending() + " неприключени"
                                : "всички приключени"),
                        r.deliveriesPending() > 0 ? AMBER : null),
                card("Изведени от касата",
                        money(r.cashOutDeliveries().add(r.cashOutSalaries())
                                .add(r.cashOutOther())) + " €",
                        "доставчици " + money(r.cashOutDeliveries()) + " € · заплати "
                                + money(r.cashOutSalaries()) + " €\n"
                                + "друго " + money(r.cashOutOther()) + " €"),
                card("Салдо в брой", money(r.cashBalance()) + " €",
                        "в брой " + money(r.cashSales()) + " € + внесени "
                                + money(r.deposits()) + " €\n"
                                + "− всичко изведено",
                        r.cashBalance().signum() < 0 ? RED : null));

        // Формулите - от какво се е смятало
        formulas.getChildren().setAll(
                formula("Печалба", "оборот без ДДС " + money(r.revenueExclVat())
                        + " − себестойност " + money(r.costOfGoodsSold())
                        + " = брутна печалба " + money(r.grossProfit())
                        + " − разходи без ДДС " + money(r.expensesExclVat())
                        + " = нетна печалба " + money(r.netProfit()) + " €"),
                formula("ДДС", "начислен в продажбите " + money(r.outputVat())
                        + " − по доставки " + money(r.deliveriesVat())
                        + " − по разходи с фактура " + money(r.expensesVat())
                        + " = " + (r.vatDue().signum() < 0 ? "за възстановяване "
                                : "за внасяне ") + money(r.vatDue().abs()) + " €"));
        // The notes box is cleared first because render runs on every load. Each server note
        // becomes a wrapped, muted bullet line, and an empty list leaves the box empty.
        notesBox.getChildren().clear();
        for (String note : r.notes()) {
            Label l = new Label("• " + note);
            l.setWrapText(true);
            l.getStyleClass().add("text-muted");
            notesBox.getChildren().add(l);
        }

        // The expense rows, the category totals and the totals line all come from the same report,
        // so they describe the same set of rows.
        expenseTable.getItems().setAll(r.expenses());
        categoryTable.getItems().setAll(r.byCategory());
        expenseTotals.setText(r.expenses().size() + " реда · с ДДС "
                + money(r.expensesInclVat()) + " € · ДДС " + money(r.expensesVat())
                + " € · без ДДС " + money(r.expensesExclVat()) + " €");

        // Salary rows come ready-made from the report, not from the cached employee list.
        salaryTable.getItems().setAll(r.salaryStatus());

        // Supplier rows and their totals line also come from this report. The pending warning is
        // appended only when deliveriesPending is above zero.
        supplierTable.getItems().setAll(r.bySupplier());
        supplierTotals.setText(r.deliveries() + " доставки · с ДДС "
                + money(r.deliveriesInclVat()) + " € · ДДС " + money(r.deliveriesVat())
                + " € · без ДДС " + money(r.deliveriesExclVat()) + " €"
                + (r.deliveriesPending() > 0
                ? "   ⚠ " + r.deliveriesPending()
                + " неприключени - ДДС по тях е само по въведените редове"
                : ""));

        // The VAT and cash grids are rebuilt last. Each one clears its grid before adding rows.
        renderVat(r);
        renderCash(r);
    }

    /** Какво остава в касата и от какво идва / къде отиде. */
    private void renderCash(MonthlyResult r) {
        // The grid is cleared first because GridPane.add would otherwise put new labels over the
        // old ones in the same cells.
        cashGrid.getChildren().clear();
        // The row counter is post-incremented so the optional voucher row pushes later rows down
        // without leaving gaps. The final row uses row without incrementing it.
        int row = 0;
        gridRow(cashGrid, row++, "Продажби в брой", money(r.cashSales()) + " €", false);
        gridRow(cashGrid, row++, "Продажби с карта", money(r.cardSales()) + " €", false);
        // Редът за ваучери се показва само ако има такива продажби.
        if (r.voucherSales() != null && r.voucherSales().signum() > 0) {
            gridRow(cashGrid, row++, "Продажби с ваучер",
                    money(r.voucherSales()) + " €", false);
        }
        // "+" and "−" are added only as text; the amounts themselves are printed as received from
        // the report.
        gridRow(cashGrid, row++, "Внесени в касата", "+ " + money(r.deposits()) + " €", false);
        gridRow(cashGrid, row++, "Изведени за доставчици",
                "− " + money(r.cashOutDeliveries()) + " €", false);
        gridRow(cashGrid, row++, "Изведени за заплати и бонуси",
                "− " + money(r.cashOutSalaries()) + " €", false);
        gridRow(cashGrid, row++, "Изведени по други причини",
                "− " + money(r.cashOutOther()) + " €", false);
        // The balance is the server's figure, shown in bold. It is not recomputed from the rows
        // above.
        gridRow(cashGrid, row, "Салдо в брой за месеца",
                money(r.cashBalance()) + " €", true);
    }

    /** Разбивката на ДДС за месеца. */
    private void renderVat(MonthlyResult r) {
        // Cleared for the same reason as the cash grid, since every load adds the rows again.
        vatGrid.getChildren().clear();
        int row = 0;
        gridRow(vatGrid, row++, "Оборот с ДДС", money(r.revenue()) + " €", false);
        gridRow(vatGrid, row++, "Начислен ДДС (в продажбите)", money(r.outputVat()) + " €", false);
        gridRow(vatGrid, row++, "Оборот без ДДС", money(r.revenueExclVat()) + " €", true);
        // A label pair with empty text acts as a spacer row between the sales block, the
        // deductible block and the result.
        gridRow(vatGrid, row++, "", "", false);
        gridRow(vatGrid, row++, "ДДС по доставки (" + r.deliveries() + " доставки)",
                "− " + money(r.deliveriesVat()) + " €", false);
        gridRow(vatGrid, row++, "ДДС по разходи с фактура",
                "− " + money(r.expensesVat()) + " €", false);
        // inputVat is the server's subtotal of the two deduction lines above it, shown in bold.
        gridRow(vatGrid, row++, "ДДС за приспадане", money(r.inputVat()) + " €", true);
        gridRow(vatGrid, row++, "", "", false);
        // Uses the same sign rule as the summary: a negative amount due is labelled as a refund
        // and shown as its absolute value.
        gridRow(vatGrid, row,
                r.vatDue().signum() < 0 ? "ДДС за възстановяване" : "Дължим ДДС за внасяне",
                money(r.vatDue().abs()) + " €", true);
    }

    /** Един ред "ключ | стойност", стойността подравнена вдясно. */
    private static void gridRow(GridPane grid, int row, String label, String value, boolean bold) {
        // Adds one key/value row in columns 0 and 1. Bold rows get the "kpi" style class on both
        // labels.
        Label l = new Label(label);
        Label v = new Label(value);
        // Unbounded width lets the value label fill column 1, so the right alignment of its text
        // has room to apply.
        v.setMaxWidth(Double.MAX_VALUE);
        v.setAlignment(Pos.CENTER_RIGHT);
        if (bold) {
            l.getStyleClass().add("kpi");
            v.getStyleClass().add("kpi");
        }
        grid.add(l, 0, row);
        grid.add(v, 1, row);
        // Right alignment of the cell, on top of the label's own text alignment, keeps the amounts
        // in one column edge.
        GridPane.setHalignment(v, javafx.geometry.HPos.RIGHT);
    }

    /**
     * Re-filters the cached list on each call without changing it: every employee when "и
     * напусналите" is ticked, otherwise only active ones.
     */
    private void renderEmployees() {
        employeeTable.getItems().setAll(employees.stream()
                .filter(e -> showLeft.isSelected() || e.active()).toList());
    }

    // ===== Под 1: Общ изглед ==================================================================

    private Node buildSummaryPane() {
        // Only builds the layout. The card rows, formulas and notes are the field containers that
        // render fills later.
        Label hint = muted("Разходите влизат тук от касата (служебно изведени суми - "
                + "заплата, бонус, друго основание) и от това, което управителят "
                + "добави за месеца. Печалбата е по оборот без ДДС, "
                + "себестойността - по партидите. ДДС е ориентировъчен: "
                + "счетоводителят го внася по фактурите.");
        VBox box = new VBox(10, moneyCards, secondCards, formulas, notesBox, hint);
        // Fit-to-width makes the content follow the viewport width, so the cards share the width
        // and the pane scrolls only vertically.
        ScrollPane scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        return scroll;
    }

    /** Ред от обяснението с формулите: надпис и текст. */
    private static Node formula(String caption, String text) {
        // The caption has a minimum width of 70 so the "Печалба" and "ДДС" texts start at the same
        // column; the text part wraps.
        Label c = new Label(caption + ":");
        c.getStyleClass().add("kpi");
        c.setMinWidth(70);
        Label t = new Label(text);
        t.setWrapText(true);
        HBox row = new HBox(6, c, t);
        row.setAlignment(Pos.TOP_LEFT);
        return row;
    }

    // ===== Под 2: Разходи =====================================================================

    private Node buildExpensesPane() {
        // The button is a field so it can sit in the section header; passing null to editExpense
        // means "create new".
        newExpenseButton.getStyleClass().add("accent");
        newExpenseButton.setOnAction(e -> editExpense(null));
        // Edit needs a selected row; without one only an error status appears.
        Button edit = new Button("Редактирай");
        edit.setOnAction(e -> {
            ExpenseResponse selected = expenseTable.getSelectionModel().getSelectedItem();
            if (selected == null) {
                showStatus("Избери ред от таблицата.", true);
            } else {
                editExpense(selected);
            }
        });
        // Delete runs its own selection and drawer checks in deleteExpense.
        Button remove = new Button("Изтрий");
        remove.setOnAction(e -> deleteExpense());
        HBox toolbar = new HBox(8, edit, remove);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        expenseTotals.getStyleClass().add("kpi");
        expenseTotals.setWrapText(true);

        // Rows from the drawer that have createdAt show that timestamp in the system zone as
        // "dd.MM.yyyy HH:mm"; all others show spentOn as a day. A null description shows "-", a
        // null employee shows blank.
        expenseTable.getColumns().setAll(List.of(
                col("Дата", 110, e -> e.fromDrawer() && e.createdAt() != null
                        ? DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                                .format(e.createdAt().atZone(java.time.ZoneId.systemDefault()))
                        : DAY.format(e.spentOn())),
                col("Вид", 120, ExpenseResponse::categoryLabel),
                col("Описание", 200, e -> e.description() == null ? "-" : e.description()),
                col("Служител", 130, e -> e.employeeName() == null ? "" : e.employeeName()),
                num("Сума", 80, e -> money(e.amount())),
                num("ДДС %", 55, e -> qty(e.vatPercent())),
                num("ДДС", 70, e -> money(e.vatAmount())),
                num("Без ДДС", 80, e -> money(e.amountExclVat())),
                col("Източник", 85, e -> e.fromDrawer() ? "от касата" : "въведен"),
                col("Въвел / одобрил", 170, e -> (e.createdBy() == null ? "" : e.createdBy())
                        + (e.approvedBy() == null ? "" : " · одобрил " + e.approvedBy()))));
        // Shown when the report has no expense rows.
        expenseTable.setPlaceholder(new Label(
                "Няма разходи за месеца - добави или изведи от касата."));
        // The row factory adds double-click to edit. isEmpty skips the filler rows drawn below the
        // data.
        expenseTable.setRowFactory(t -> {
            TableRow<ExpenseResponse> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    editExpense(row.getItem());
                }
            });
            return row;
        });

        // Category totals show the row count and the three amounts per expense kind, straight from
        // the report.
        categoryTable.getColumns().setAll(List.of(
                col("Вид", 160, CategoryTotal::label),
                num("Редове", 60, c -> String.valueOf(c.lines())),
                num("С ДДС", 90, c -> money(c.amount())),
                num("ДДС", 80, c -> money(c.vatAmount())),
                num("Без ДДС", 90, c -> money(c.amountExclVat()))));
        categoryTable.setPlaceholder(new Label("Нищо."));
        // Сумарната таблица е с фиксирана ширина от 500 px.
        categoryTable.setMinWidth(500);
        categoryTable.setPrefWidth(500);
        categoryTable.setMaxWidth(500);

        Label hint = muted("Редовете „от касата“ идват от служебно изведените суми и не се трият тук - "
                + "може да се смени видът (напр. „Други“ → „Консумативи“), "
                + "описанието и ставката ДДС. Ставката казва колко от сумата е ДДС за "
                + "приспадане: 0 % за заплати и такси, 20 % за фактура с ДДС.");

        // The expense list grows sideways and the tables row grows vertically, so resizing the
        // window enlarges the list.
        HBox.setHgrow(expenseTable, Priority.ALWAYS);
        // Списъкът носи пода, сумарите седят до него, не го бутат надолу.
        HBox tables = new HBox(10, expenseTable, categoryTable);
        VBox box = new VBox(8, toolbar, expenseTotals, tables, hint);
        VBox.setVgrow(tables, Priority.ALWAYS);
        return box;
    }

    /**
     * Opens a modal dialog for a new expense (existing is null) or an existing one. After OK, the
     * values are checked; a failed check shows a status message, sends nothing and drops the
     * entered values. Otherwise a POST creates the expense or a PUT updates it, and the month is
     * reloaded.
     */
    private void editExpense(ExpenseResponse existing) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Нов разход" : "Разход");
        // For rows taken from the drawer, the header shows the time they were taken out
        // (createdAt) when known, otherwise spentOn.
        dialog.setHeaderText(existing == null
                ? "Разход за " + month.format(MONTH_TITLE) + ", платен не от касата (по банка, с карта, от джоба)."
                : (existing.fromDrawer()
                        ? "Изведен от касата на " + (existing.createdAt() != null
                                ? java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                                        .format(existing.createdAt().atZone(java.time.ZoneId.systemDefault()))
                                : DAY.format(existing.spentOn()))
                                + " - сумата и датата са на извеждането."
                        : "Въведен разход."));
        // An owner is set only while the view is in a scene; otherwise the dialog opens without
        // one.
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }

        // Нов разход: днес, ако е текущият месец, иначе първо число на месеца.
        DatePicker spentOn = new DatePicker(
                existing == null
                        ? (month.equals(YearMonth.now()) ? LocalDate.now() : month.atDay(1))
                        : existing.spentOn());
        // Every ExpenseCategory value is offered; new expenses start as OTHER.
        ComboBox<ExpenseCategory> category = new ComboBox<>(
                FXCollections.observableArrayList(ExpenseCategory.values()));
        category.setValue(existing == null ? ExpenseCategory.OTHER : existing.category());
        category.setPrefWidth(220);
        // Null descriptions become empty text so trimming later does not meet null.
        TextField description = new TextField(existing == null ? ""
                : (existing.description() == null ? "" : existing.description()));
        description.setPromptText("за какво (напр. „ток за август“)");
        description.setPrefWidth(320);
        // An existing amount is shown in money format with a comma, which parse accepts back.
        TextField amount = new TextField(existing == null ? ""
                : money(existing.amount()));
        amount.setPromptText("0,00");
        amount.setPrefWidth(120);
        // The rate box offers 0, 9 and 20 but is editable, so any typed value is accepted here and
        // checked after OK.
        ComboBox<String> vat = new ComboBox<>(
                FXCollections.observableArrayList("0", "9", "20"));
        vat.setEditable(true);
        vat.setValue(existing == null ? "0" : qty(existing.vatPercent()));
        vat.setPrefWidth(90);

        // Заплатата и бонусът се водят на служител - редът се показва само за тях.
        ComboBox<EmployeeResponse> employee = new ComboBox<>(FXCollections.observableArrayList(
                employees.stream().filter(EmployeeResponse::active).toList()));
        // Only active employees are offered. An existing expense's employee is searched in the
        // whole cached list, so someone who has left can still be preset.
        employee.setPrefWidth(220);
        if (existing != null && existing.employeeId() != null) {
            employees.stream().filter(e -> e.id().equals(existing.employeeId()))
                    .findFirst().ifPresent(employee::setValue);
        }
        // Kept as a variable so syncEmployee can hide or show the whole labelled row.
        HBox employeeRow = labelled("Служител:", employee);
        // Shows the employee row only for SALARY and BONUS. setManaged(false) also removes it from
        // the layout, so no empty gap stays in the dialog.
        Runnable syncEmployee = () -> {
            boolean personal = category.getValue() == ExpenseCategory.SALARY
                    || category.getValue() == ExpenseCategory.BONUS;
            employeeRow.setVisible(personal);
            employeeRow.setManaged(personal);
            if (personal && "0".equals(vat.getValue())) {
                vat.setValue("0");
            }
        };
        // The listener re-applies the rule on every category change, and the direct run right
        // after sets the initial state.
        category.valueProperty().addListener((o, oldV, newV) -> syncEmployee.run());
        syncEmployee.run();

        // Изведените от касата са със сумата и датата на извеждането - не се променят.
        boolean fromDrawer = existing != null && existing.fromDrawer();
        // Rows taken from the drawer keep the amount and date of the cash-out, so both fields are
        // locked and are not sent on update.
        spentOn.setDisable(fromDrawer);
        amount.setDisable(fromDrawer);
        // Служителят на вече записан разход не се сменя.
        employee.setDisable(existing != null);

        // The dialog content is one column of labelled rows; employeeRow is last so hiding it
        // leaves no hole.
        VBox content = new VBox(8,
                labelled("Дата:", spentOn), labelled("Вид:", category),
                labelled("Описание:", description), labelled("Сума с ДДС:", amount),
                labelled("ДДС %:", vat), employeeRow);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText("Запази");
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Отказ");
        // The focus request is queued because showAndWait blocks. It runs once the dialog is up:
        // the amount for new expenses, the description for existing ones.
        Platform.runLater(existing == null ? amount::requestFocus : description::requestFocus);

        // Closing the window without a button counts as Cancel through orElse.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        // parse accepts comma decimals and spaces, so "1 234,50" becomes 1234.50. Text it cannot
        // read gives null.
        BigDecimal sum = parse(amount.getText());
        // If the box has no committed value, the editor's typed text is read instead.
        BigDecimal rate = parse(vat.getValue() == null ? vat.getEditor().getText() : vat.getValue());
        // A positive amount is required unless the row came from the drawer, where the amount is
        // locked and not sent.
        if (!fromDrawer && (sum == null || sum.signum() <= 0)) {
            showStatus("Въведи сума (положително число).", true);
            return;
        }
        // The rate must be between 0 and 100, inclusive. For example, "20" passes, while "120" or
        // "abc" (which gives null) are rejected.
        if (rate == null || rate.signum() < 0 || rate.compareTo(BigDecimal.valueOf(100)) > 0) {
            showStatus("Ставката ДДС е процент между 0 и 100.", true);
            return;
        }
        ExpenseCategory kind = category.getValue();
        // The employee is read even while the row is hidden, so a choice made before switching
        // away from salary or bonus is still sent.
        EmployeeResponse who = employee.getValue();
        // Заплата и бонус искат служител.
        if ((kind == ExpenseCategory.SALARY || kind == ExpenseCategory.BONUS)
                && who == null && (existing == null || existing.employeeId() == null)) {
            // A salary or bonus needs an employee, unless the existing expense already has one.
            showStatus("Заплата или бонус се записва за конкретен служител - избери служител.", true);
            return;
        }

        // The description is trimmed; a null text stays null for new expenses.
        String text = description.getText() == null ? null : description.getText().trim();
        if (existing == null) {
            // The create request carries the date, kind, description, amount, rate and employee
            // id, or null when there is no employee.
            ExpenseRequest request = new ExpenseRequest(spentOn.getValue(),
                    kind, text, sum, rate, who == null ? null : who.id());
            runAsync(() -> api.post("/api/expenses", request, ExpenseResponse.class), created -> {
                showStatus("Записан разход: " + created.categoryLabel()
                        + " " + money(created.amount()) + " €.", false);
                // Разход за друг месец прехвърля изгледа към неговия месец.
                if (!YearMonth.from(created.spentOn()).equals(month)) {
                    // created.spentOn is the saved date. If it falls in another month the view
                    // jumps there, and goTo reloads it, so the new row is visible.
                    goTo(YearMonth.from(created.spentOn()));
                } else {
                    load();
                }
            });
        } else {
            // За изведените от касата сума и дата не се пращат.
            UpdateExpenseRequest request = new UpdateExpenseRequest(kind,
                    text == null ? "" : text, fromDrawer ? null : sum, rate,
                    fromDrawer ? null : spentOn.getValue());
            // The update sends no employee, matching the locked employee box; the id in the path
            // picks the row.
            runAsync(() -> api.put("/api/expenses/" + existing.id(), request, ExpenseResponse.class),
                    updated -> {
                        showStatus("Разходът е променен.", false);
                        load();
                    });
        }
    }

    /**
     * Deletes the selected expense after the checks below and a confirmation.
     */
    private void deleteExpense() {
        ExpenseResponse selected = expenseTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showStatus("Избери ред от таблицата.", true);
            return;
        }
        // Rows taken from the drawer are refused here; only their kind, description and rate can
        // be edited.
        if (selected.fromDrawer()) {
            showStatus("Този ред е пари, изведени от касата - не се трие тук, само се преименува.", true);
            return;
        }
        // The confirmation names the kind, the description if there is one, and the amount.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Да се изтрие ли разходът „" + selected.categoryLabel()
                        + (selected.description() == null ? "" : " - " + selected.description())
                        + "“ за " + money(selected.amount()) + " €?",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Изтриване");
        confirm.setHeaderText(null);
        if (getScene() != null) {
            confirm.initOwner(getScene().getWindow());
        }
        // Only an explicit YES goes on; NO or closing the alert stops here.
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        // The delete call returns nothing, so the selected row is returned to give runAsync a
        // value for its success step.
        runAsync(() -> {
            api.delete("/api/expenses/" + selected.id());
            return selected;
        }, gone -> {
            showStatus("Изтрит.", false);
            load();
        });
    }

    // ===== Под 3: Заплати =====================================================================

    private Node buildSalariesPane() {
        // Salary columns come from SalaryStatus. Column index 3 is "Остава", which colorBySign
        // relies on below.
        salaryTable.getColumns().setAll(List.of(
                col("Служител", 220, s -> s.fullName()
                        + (s.active() ? "" : " (напуснал)")),
                num("Заплата", 100, s -> money(s.monthlySalary())),
                num("Изплатено", 100, s -> money(s.paid())),
                num("Остава", 100, s -> money(s.remaining())),
                num("Бонуси", 100, s -> money(s.bonuses()))));
        // The sign function maps a zero remaining amount to ZERO and any other amount to ONE.
        // Fully paid rows turn GREEN and the rest keep the default colour. Reordering the columns
        // would colour a different column.
        colorBySign(salaryTable.getColumns().get(3),
                s -> s.remaining().signum() == 0 ? BigDecimal.ZERO : BigDecimal.ONE, GREEN);
        salaryTable.setPlaceholder(new Label(NO_EMPLOYEES_TEXT));
        // The fixed preferred and minimum heights keep the salary table compact, so the employee
        // table below gets the spare height.
        salaryTable.setPrefHeight(200);
        salaryTable.setMinHeight(140);

        Label salaryHint = muted("Заплатата се изважда от касата: Функции → Служебно изведена сума → Заплата. "
                + "Касата не дава повече от „Остава“ за месеца, който и да е на нея. "
                + "Бонус се изважда само с одобрение от управител.");

        // Opens the employee dialog with null, which means a new employee.
        newEmployeeButton.getStyleClass().add("accent");
        newEmployeeButton.setOnAction(e -> editEmployee(null));
        // Edit needs a selected employee, like edit in the expenses section.
        Button edit = new Button("Редактирай");
        edit.setOnAction(e -> {
            EmployeeResponse selected = employeeTable.getSelectionModel().getSelectedItem();
            if (selected == null) {
                showStatus("Избери служител от списъка.", true);
            } else {
                editEmployee(selected);
            }
        });
        // Marks the selected employee as having left, through deactivateEmployee.
        Button leave = new Button("Напуснал");
        leave.setOnAction(e -> deactivateEmployee());
        // Toggling the box only re-filters the cached list.
        showLeft.setOnAction(e -> renderEmployees());
        HBox toolbar = new HBox(8, edit, leave, showLeft);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        // The registry table shows the cached employees filtered by renderEmployees.
        employeeTable.getColumns().setAll(List.of(
                col("Име", 220, EmployeeResponse::fullName),
                num("Заплата на месец", 130, e -> money(e.monthlySalary())),
                col("Работи", 70, e -> e.active() ? "да" : "не"),
                col("Бележка", 300, e -> e.note() == null ? "" : e.note())));
        employeeTable.setPlaceholder(new Label("Няма служители."));
        // Double-click on a non-empty row opens the employee for editing.
        employeeTable.setRowFactory(t -> {
            TableRow<EmployeeResponse> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    editEmployee(row.getItem());
                }
            });
            return row;
        });

        Label registry = new Label("Служители и заплати");
        registry.getStyleClass().add("title-4");

        // Salary status is on top and the employee registry below; only the registry grows
        // vertically.
        VBox box = new VBox(8, salaryTable, salaryHint, new Separator(),
                registry, toolbar, employeeTable);
        VBox.setVgrow(employeeTable, Priority.ALWAYS);
        return box;
    }

    /**
     * Opens a modal employee dialog, checks the values after OK, then creates or updates the
     * employee and reloads.
     */
    private void editEmployee(EmployeeResponse existing) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Нов служител" : "Служител");
        dialog.setHeaderText("Име и заплата на месец - касата не изважда за заплата повече от нея.");
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        TextField name = new TextField(existing == null ? "" : existing.fullName());
        name.setPromptText("Име и фамилия");
        name.setPrefWidth(280);
        TextField salary = new TextField(existing == null ? "" : money(existing.monthlySalary()));
        salary.setPromptText("0,00");
        salary.setPrefWidth(120);
        TextField note = new TextField(existing == null ? "" : (existing.note() == null ? "" : existing.note()));
        note.setPromptText("длъжност, договор, каквото е полезно");
        note.setPrefWidth(280);
        CheckBox active = new CheckBox("работи");
        // New employees start as working; existing ones keep their active flag.
        active.setSelected(existing == null || existing.active());

        VBox content = new VBox(8, labelled("Име:", name), labelled("Заплата:", salary),
                labelled("Бележка:", note), labelled("", active));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText("Запази");
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Отказ");
        // Focus goes to the name field once the dialog is shown, as in the expense dialog.
        Platform.runLater(name::requestFocus);

        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        // The name is trimmed, so a name made only of spaces counts as empty and is rejected.
        String fullName = name.getText() == null ? "" : name.getText().trim();
        BigDecimal monthly = parse(salary.getText());
        if (fullName.isEmpty()) {
            showStatus("Въведи име.", true);
            return;
        }
        // The salary must parse and be zero or more. "0" is accepted; "abc" (null) and negative
        // values are not.
        if (monthly == null || monthly.signum() < 0) {
            showStatus("Въведи заплата (число, може и 0).", true);
            return;
        }
        // userId is carried over from the existing record, or null for a new one. The note is
        // trimmed and the active flag comes from the checkbox.
        EmployeeRequest request = new EmployeeRequest(fullName, monthly,
                existing == null ? null : existing.userId(),
                note.getText() == null ? null : note.getText().trim(),
                active.isSelected());
        // POST creates and PUT updates by id. load then refreshes both the report and the cached
        // employee list.
        runAsync(() -> existing == null
                        ? api.post("/api/employees", request, EmployeeResponse.class)
                        : api.put("/api/employees/" + existing.id(), request, EmployeeResponse.class),
                saved -> {
                    showStatus((existing == null ? "Добавен: " : "Записан: ")
                            + saved.fullName() + ", " + money(saved.monthlySalary()) + " € на месец.", false);
                    load();
                });
    }

    /**
     * Marks the selected employee as having left, after a confirmation, and reloads.
     */
    private void deactivateEmployee() {
        EmployeeResponse selected = employeeTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showStatus("Избери служител от списъка.", true);
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                selected.fullName() + " напуска? Остава в справките, но касата вече не изважда заплата за него/нея.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Напуснал служител");
        confirm.setHeaderText(null);
        if (getScene() != null) {
            confirm.initOwner(getScene().getWindow());
        }
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        // The deactivate call is a POST with no body. The returned record supplies the name for
        // the status line.
        runAsync(() -> api.post("/api/employees/" + selected.id() + "/deactivate", null, EmployeeResponse.class),
                gone -> {
                    showStatus(gone.fullName() + " е отбелязан като напуснал.", false);
                    load();
                });
    }

    // ===== Под 4: Доставчици ==================================================================

    private Node buildSuppliersPane() {
        // A null supplier name shows "-". "Без ДДС" is computed here as amount minus VAT, for
        // example 120,00 − 20,00 = 100,00. A pending count of zero shows blank.
        supplierTable.getColumns().setAll(List.of(
                col("Доставчик", 260, s -> s.supplierName() == null ? "-" : s.supplierName()),
                num("Доставки", 80, s -> String.valueOf(s.deliveries())),
                num("С ДДС", 100, s -> money(s.amount())),
                num("ДДС", 90, s -> money(s.vatAmount())),
                num("Без ДДС", 100, s -> money(s.amount().subtract(s.vatAmount()))),
                num("Неприключени", 100, s -> s.pending() == 0 ? "" : String.valueOf(s.pending()))));
        // Shown when the report has no deliveries for the month.
        supplierTable.setPlaceholder(new Label("Няма доставки за месеца."));
        supplierTotals.getStyleClass().add("kpi");
        supplierTotals.setWrapText(true);

        Label hint = muted("Сумите са по документите за доставка - по въведените редове, а докато няма "
                + "редове, по изведената от касата сума (тогава ДДС не е известен). "
                + "Това е стоката, доставена през месеца - не себестойността на продаденото, "
                + "която е на картата „Себестойност“.");

        // Only the supplier table grows vertically; the totals and hint stay at their natural
        // height.
        VBox box = new VBox(8, supplierTotals, hint, supplierTable);
        VBox.setVgrow(supplierTable, Priority.ALWAYS);
        return box;
    }

    // ===== Под 5: ДДС =========================================================================

    private Node buildVatPane() {
        // The gaps space the label and amount columns that renderVat fills.
        vatGrid.setHgap(30);
        vatGrid.setVgap(6);
        Label hint = muted("Формулата: дължим ДДС = ДДС, начислен в продажбите "
                + "(по ставката на всеки продаден артикул) − ДДС по доставките "
                + "(по редовете на фактурите) − ДДС по разходите с фактура "
                + "(по ставката на всеки ред). Отрицателен резултат е ДДС за възстановяване. "
                + "Числата са ориентир за месеца; декларацията се прави от счетоводителя "
                + "по документите.");
        // The grid is empty until the first render.
        return new VBox(12, vatGrid, hint);
    }

    // ===== Под 6: Каса ========================================================================

    private Node buildCashPane() {
        // Same spacing as the VAT grid, for the rows renderCash adds.
        cashGrid.setHgap(30);
        cashGrid.setVgap(6);
        Label hint = muted("Парите в брой за месеца: продажбите в брой и внесеното, "
                + "минус всичко служебно изведено - за доставчици, за заплати и бонуси, "
                + "по други причини. Не е наличността в чекмеджето (тя е по смени, в Контрол), "
                + "а движението за месеца.");
        return new VBox(12, cashGrid, hint);
    }

    // ===== Печат / Excel ======================================================================

    private void openPdf() {
        // The month is captured before the worker starts, as in load. The banner shows progress
        // until runAsync replaces it with the result or an error.
        String m = month.toString();
        banner().progress("Подготвяне на PDF…");
        runAsync(() -> {
            // The PDF bytes are fetched on the worker thread, so the file is written and opened
            // off the FX thread.
            byte[] bytes = api.getBytes("/api/expenses/report/pdf?month=" + m);
            try {
                // SimulationGuard.checkFile runs before any file is created; anything it throws is
                // wrapped like the other file errors below.
                SimulationGuard.checkFile();
                // createTempFile adds a unique part between "razhodi-<month>-" and ".pdf", so
                // repeated prints do not overwrite each other. deleteOnExit removes the file when
                // the JVM exits.
                Path file = Files.createTempFile("razhodi-" + m + "-", ".pdf");
                Files.write(file, bytes);
                file.toFile().deleteOnExit();
                Desktop.getDesktop().open(file.toFile());
                return file;
            } catch (Exception e) {
                // Any failure to write or open the file becomes an ApiException, so runAsync shows
                // only its message as an ordinary error.
                throw new ApiException("PDF-ът не можа да се отвори: " + e.getMessage(), 0);
            }
        }, file -> showStatus("Справката е отворена за печат.", false));
    }

    /**
     * Exports the cached report to CSV without calling the server; the file is written on the FX
     * thread.
     */
    private void exportCsv() {
        if (result == null) {
            showStatus("Няма какво да се запише - първо покажи месец.", true);
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Запази разходите за Excel");
        // The default file name uses the month of the cached report.
        chooser.setInitialFileName("razhodi-" + result.month() + ".csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV за Excel", "*.csv"));
        File file = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        // A cancelled save dialog returns null and nothing is written.
        if (file == null) {
            return;
        }
        // The leading byte-order mark lets Excel detect UTF-8. Fields are separated by semicolons
        // and rows end with CRLF.
        StringBuilder sb = new StringBuilder("\ufeffДата;Вид;Описание;Служител;Сума с ДДС;ДДС %;ДДС;Без ДДС;"
                + "Източник;Въвел;Одобрил\r\n");
        // Each expense becomes one row. The date is always spentOn as a day, unlike the table's
        // timestamp for drawer rows. Text fields go through csv(); amounts use a decimal comma,
        // which needs no quoting with semicolon separators.
        for (ExpenseResponse e : result.expenses()) {
            sb.append(DAY.format(e.spentOn())).append(';')
                    .append(csv(e.categoryLabel())).append(';')
                    .append(csv(e.description())).append(';')
                    .append(csv(e.employeeName())).append(';')
                    .append(money(e.amount())).append(';')
                    .append(qty(e.vatPercent())).append(';')
                    .append(money(e.vatAmount())).append(';')
                    .append(money(e.amountExclVat())).append(';')
                    .append(e.fromDrawer() ? "от касата" : "въведен").append(';')
                    .append(csv(e.createdBy())).append(';')
                    .append(csv(e.approvedBy())).append("\r\n");
        }
        // After a blank line comes a label;value block. Here vatDue is written with its sign, so a
        // refund appears negative, unlike the screen, which shows the absolute value.
        sb.append("\r\nОборот с ДДС;").append(money(result.revenue()))
                .append("\r\nНачислен ДДС;").append(money(result.outputVat()))
                .append("\r\nОборот без ДДС;").append(money(result.revenueExclVat()))
                .append("\r\nСебестойност на продаденото;").append(money(result.costOfGoodsSold()))
                .append("\r\nБрутна печалба;").append(money(result.grossProfit()))
                .append("\r\nРазходи без ДДС;").append(money(result.expensesExclVat()))
                .append("\r\nНетна печалба;").append(money(result.netProfit()))
                .append("\r\nДДС по доставки;").append(money(result.deliveriesVat()))
                .append("\r\nДДС по разходи;").append(money(result.expensesVat()))
                .append("\r\nДължим ДДС;").append(money(result.vatDue())).append("\r\n");

        // Files.writeString creates the file or truncates an existing one. Only IOException is
        // turned into an error status here.
        try {
            SimulationGuard.checkFile();
            Files.writeString(file.toPath(), sb.toString(), StandardCharsets.UTF_8);
            showStatus("Записано: " + file.getName(), false);
        } catch (java.io.IOException e) {
            showStatus("Файлът не можа да се запише: " + e.getMessage(), true);
        }
    }

    // ===== Helpers ============================================================================

    private static VBox card(String caption, String big, String small) {
        // A card without a value colour.
        return card(caption, big, small, null);
    }

    /**
     * Builds a card with the caption, a large value and small detail text.
     */
    private static VBox card(String caption, String big, String small, String color) {
        Label c = new Label(caption);
        c.getStyleClass().add("text-muted");
        Label b = new Label(big);
        // The value colour is added only when one is given; null leaves the stylesheet colour.
        b.setStyle("-fx-font-size: 22px; -fx-font-weight: bold;"
                + (color == null ? "" : " -fx-text-fill: " + color + ";"));
        Label s = new Label(small);
        s.setWrapText(true);
        s.setStyle("-fx-font-size: 11px;");
        VBox box = new VBox(2, c, b, s);
        box.setPadding(new Insets(10, 14, 10, 14));
        box.setStyle("-fx-background-color: white; -fx-background-radius: 8;"
                + " -fx-border-color: #e3e6e3; -fx-border-radius: 8;");
        // The minimum width of 150 and horizontal growth let the cards in one HBox share the row
        // evenly.
        box.setMinWidth(150);
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    /**
     * Makes a grey, wrapping explanation label.
     */
    private static Label muted(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        // Setting the minimum height to the preferred height stops the wrapped text from being cut
        // when the parent VBox runs short of space.
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }

    /**
     * Puts a 100 px label in front of a field, so fields in a dialog line up.
     */
    private static HBox labelled(String text, javafx.scene.Node field) {
        Label label = new Label(text);
        label.setPrefWidth(100);
        HBox row = new HBox(6, label, field);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * The value function runs when a cell's value is requested, wrapped in a fresh
     * SimpleStringProperty. Changes show only when the table's items are replaced, as render and
     * renderEmployees do.
     */
    private static <T> TableColumn<T, String> col(String title, double width,
                                                  Function<T, String> value) {
        TableColumn<T, String> c = new TableColumn<>(title);
        c.setPrefWidth(width);
        c.setCellValueFactory(d -> new SimpleStringProperty(value.apply(d.getValue())));
        return c;
    }

    /**
     * Same as col, with the column's cells right-aligned for amounts and counts.
     */
    private static <T> TableColumn<T, String> num(String title, double width,
                                                  Function<T, String> value) {
        TableColumn<T, String> c = col(title, width, value);
        c.setStyle("-fx-alignment: CENTER-RIGHT;");
        return c;
    }

    /**
     * Оцветява клетките на колоната според знака на стойността за реда:
     * червено при отрицателна, zeroColor при нула.
     */
    @SuppressWarnings("unchecked")
    private static <T> void colorBySign(TableColumn<T, ?> column,
                                        Function<T, BigDecimal> sign, String zeroColor) {
        // The unchecked cast holds for columns built by col or num, which are all String-typed.
        TableColumn<T, String> c = (TableColumn<T, String>) column;
        c.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                // The style is reset on every update because cells are reused across rows;
                // otherwise a coloured cell would keep its colour on another row.
                super.updateItem(item, empty);
                setText(empty ? null : item);
                setStyle("-fx-alignment: CENTER-RIGHT;");
                // Empty cells and rows without an item keep the plain right-aligned style.
                if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                    BigDecimal v = sign.apply(getTableRow().getItem());
                    // A negative value turns red. Zero uses zeroColor when one is given. Positive
                    // and null values stay plain.
                    if (v != null && v.signum() < 0) {
                        setStyle("-fx-alignment: CENTER-RIGHT; -fx-text-fill: " + RED + ";");
                    } else if (v != null && v.signum() == 0 && zeroColor != null) {
                        setStyle("-fx-alignment: CENTER-RIGHT; -fx-text-fill: " + zeroColor + ";");
                    }
                }
            }
        });
    }

    /**
     * Returns empty text for null. A value containing a semicolon, quote or newline is wrapped in
     * quotes with inner quotes doubled, so `a"b` becomes `"a""b"`.
     */
    private static String csv(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(";") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Reads user-typed numbers: spaces are removed and a comma becomes a point. "1 234,50" gives
     * 1234.50, while "1.234,50" becomes "1.234.50" and gives null. Blank or null text also gives
     * null, which callers treat as invalid.
     */
    static BigDecimal parse(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return new BigDecimal(text.trim().replace(" ", "").replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Rounds half-up to two decimals with a comma: 12.345 becomes "12,35", and null becomes
     * "0,00".
     */
    private static String money(BigDecimal value) {
        return value == null ? "0,00"
                : value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * Drops trailing zeros: 20.00 becomes "20" and 9.50 becomes "9,5". 100 stays "100" because
     * toPlainString avoids exponent form. Null becomes "0".
     */
    private static String qty(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /**
     * Builds a Jackson List<itemType> type from the API client's mapper, for endpoints that return
     * JSON arrays.
     */
    private <T> JavaType listType(Class<T> itemType) {
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, itemType);
    }

    /**
     * Runs the backend call on a new daemon thread, so pending calls do not keep the JVM alive.
     * The success step runs on the FX thread through Platform.runLater, and a failure there is
     * printed and shown as an error.
     */
    private <T> void runAsync(Supplier<T> backendCall, Consumer<T> onSuccess) {
        Thread worker = new Thread(() -> {
            try {
                // The worker's result is passed into the runLater lambda; only the FX thread
                // touches the controls.
                T result = backendCall.get();
                Platform.runLater(() -> {
                    try {
                        onSuccess.accept(result);
                    } catch (Exception callbackError) {
                        callbackError.printStackTrace();
                        showStatus("Грешка при обработка на отговора: "
                                + callbackError, true);
                    }
                });
            } catch (ApiException e) {
                Platform.runLater(() -> showStatus(e.getMessage(), true));
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> showStatus("Неочаквана грешка: " + e,
                        true));
            }
        }, "expenses-api-call");
        // Each call gets its own named thread; nothing limits how many run at once.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Every message on this screen goes to the page banner, with isError passed through.
     */
    private void showStatus(String message, boolean isError) {
        banner().show(message, isError);
    }
}
