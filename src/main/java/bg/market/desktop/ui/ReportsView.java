/*
 * A JavaFX reports page that shows sales and stock figures in tabbed sections, all driven by a
 * shared bar with a location picker, a from/to date range and quick-range buttons. loadPeriod
 * fetches a period summary and a per-article report, then fills the day, hour, cashier, payment,
 * top, article and group tables, each with a totals row painted under it. loadDashboard fetches
 * four summaries (today, yesterday, the same weekday a week ago and month to date) plus warehouse
 * figures, and builds cards from them. Every backend call goes through runAsync, which runs it on
 * a daemon worker thread and applies the result on the JavaFX thread. The last summary is kept in
 * a field, so switching the top-sellers toggle needs no new request. The dead-stock and
 * bought-together sections load their data when their tabs are opened.
 */
package bg.market.desktop.ui;

import bg.market.desktop.ReportLog;
import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ReportDtos;
import bg.market.desktop.dto.StockTakeDtos;
import bg.market.desktop.dto.WarehouseDtos;

import com.fasterxml.jackson.databind.JavaType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Справки за продажбите и склада: табло, справки за период и залежала стока.
 */
public final class ReportsView extends ModulePage {

    /**
     * Passed to the ModulePage constructor as this page's key.
     */
    static final String MODULE_KEY = "reports";

    static final String PAIRS_SPLIT_KEY = "reports.split.pairs";
    static final double PAIRS_SHARE = 0.45;

    static final String PARTNERS_HINT = "Избери артикул от таблицата отляво\nили го потърси по име в полето горе.";
    /**
     * Same string as the section id given to addSection for the dead-stock tab.
     */
    static final String DEAD_STOCK = "deadStock";
    /**
     * Same string as the section id given to addSection for the bought-together tab.
     */
    static final String BOUGHT_TOGETHER = "boughtTogether";
    /**
     * Day.month.year with a two-digit day and month and a four-digit year. Used for the band text,
     * the log text, the day column and dates built from instants.
     */
    private static final java.time.format.DateTimeFormatter DAY =
            java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy");
    // Цветове за загуба, печалба и предупреждение.
    private static final String RED = "#c0392b";
    /**
     * GREEN also marks warehouse cards that need no action and positive profit. AMBER marks cards
     * that need attention. RED marks the shrinkage card and negative profit.
     */
    private static final String GREEN = "#1B7A45";
    private static final String AMBER = "#b7791f";

    private final ApiClient api;
    /**
     * Only passed on to LossesPane.addTo; nothing in this class reads it directly.
     */
    private final AuthSession session;

    /** Избор на обект за справките и таблото. */
    private final LocationPicker place = new LocationPicker(true,
            "Справките и таблото на обекта - „Всички обекти“ е цялата верига.\n"
            + "Върнатите бонове се броят при продажбата - в обекта и деня, когато е маркиран бонът. В „Оборот по ставки“ връщането е в обекта, където е върнато.");

    /**
     * Both pickers start on the current day, so the first period load at startup covers today
     * only.
     */
    private final DatePicker fromPicker = new DatePicker(LocalDate.now());
    private final DatePicker toPicker = new DatePicker(LocalDate.now());

    private static final double PICKER_WIDTH = 112;

    /**
     * Starts empty inside a scroll pane. renderDashboard and renderWarehouseCards fill it, in
     * whichever order their requests finish.
     */
    private final VBox dashboard = new VBox(10);

    private final TableView<ReportDtos.DayTotal> dayTable = new TableView<>();
    /**
     * Final because the constructor creates it once with its axes; renderHours only swaps its data
     * series.
     */
    private final BarChart<String, Number> hourChart;
    private final TableView<ReportDtos.HourTotal> hourTable = new TableView<>();
    private final TableView<ReportDtos.CashierTotal> cashierTable = new TableView<>();
    private final TableView<ReportDtos.PaymentTotal> paymentTable = new TableView<>();
    private final Label summaryLine = new Label();
    /**
     * This and the other TotalsRow/column-list pairs are assigned by the build*Pane methods that
     * the constructor calls. The paint methods reach columns by list position, so reordering a
     * column list means updating every index that refers to it.
     */
    private TotalsRow<ReportDtos.DayTotal> dayTotalsRow;
    private List<TableColumn<ReportDtos.DayTotal, String>> dayColumns;
    private TotalsRow<ReportDtos.HourTotal> hourTotalsRow;
    private List<TableColumn<ReportDtos.HourTotal, String>> hourColumns;
    private TotalsRow<ReportDtos.CashierTotal> cashierTotalsRow;
    private List<TableColumn<ReportDtos.CashierTotal, String>> cashierColumns;
    private TotalsRow<ReportDtos.PaymentTotal> paymentTotalsRow;
    private List<TableColumn<ReportDtos.PaymentTotal, String>> paymentColumns;
    private final Label articleTotals = new Label();
    private final TableView<ReportDtos.GroupTotal> groupTable = new TableView<>();
    private TotalsRow<ReportDtos.GroupTotal> groupTotalsRow;
    private List<TableColumn<ReportDtos.GroupTotal, String>> groupColumns;
    /**
     * Built in the constructor because it needs the api client and this page's status callback.
     */
    private final BoughtTogetherPane boughtTogetherPane;
    private final ToggleButton topByRevenueToggle = new ToggleButton("По оборот");
    private final ToggleButton topByQuantityToggle = new ToggleButton("По количество");
    private final TableView<ReportDtos.ArticleTotal> topTable = new TableView<>();
    private TotalsRow<ReportDtos.ArticleTotal> topTotalsRow;
    private List<TableColumn<ReportDtos.ArticleTotal, String>> topColumns;
    /**
     * Number of days without a sale. loadDeadStock parses this text; the default is 60.
     */
    private final TextField deadDays = new TextField("60");
    private final Label deadTotals = new Label();
    private final TableView<ReportDtos.DeadStockLine> deadTable = new TableView<>();
    private TotalsRow<ReportDtos.DeadStockLine> deadTotalsRow;
    private List<TableColumn<ReportDtos.DeadStockLine, String>> deadColumns;
    /**
     * The last per-article response. The CSV export checks it before exporting and takes the
     * from/to dates for the file name from it.
     */
    private ReportDtos.ArticleSales articleSales;
    /**
     * Together with lastLoggedAt, holds the last report|result key that logReport wrote, so
     * identical repeats can be suppressed.
     */
    private String lastLogged;

    public ReportsView(ApiClient api, AuthSession session) {
        super(MODULE_KEY);
        this.api = api;
        this.session = session;
        // Created here rather than at the field because it needs the api argument and a method
        // reference to this instance.
        boughtTogetherPane = new BoughtTogetherPane(api, this::showStatus);

        fromPicker.setPrefWidth(PICKER_WIDTH);
        toPicker.setPrefWidth(PICKER_WIDTH);
        javafx.scene.control.Button show = new javafx.scene.control.Button("Покажи");
        show.getStyleClass().add("accent");
        // Passes asked=true, so a period the user picks can be written to the report log.
        show.setOnAction(e -> loadPeriod(true));
        // A change of location reloads both the dashboard and the period reports through refresh.
        place.onChange(this::refresh);
        // Quick ranges set both pickers and then load. „Тази седмица“ runs from Monday to today;
        // on a Sunday that Monday is six days back. „Миналия месец“ runs from day 1 of the
        // previous month to the 1st of this month minus one day, which is that month's last day
        // whether it has 28 or 31 days.
        javafx.scene.layout.HBox period = new javafx.scene.layout.HBox(6,
                place.node(),
                new Label("От:"), fromPicker, new Label("до:"), toPicker, show,
                quick("Днес", LocalDate::now, LocalDate::now),
                quick("Вчера", () -> LocalDate.now().minusDays(1), () -> LocalDate.now().minusDays(1)),
                quick("Тази седмица", () -> LocalDate.now().with(DayOfWeek.MONDAY), LocalDate::now),
                quick("Този месец", () -> LocalDate.now().withDayOfMonth(1), LocalDate::now),
                quick("Миналия месец", () -> LocalDate.now().minusMonths(1).withDayOfMonth(1),
                        () -> LocalDate.now().withDayOfMonth(1).minusDays(1)));
        period.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        setActions(period);

        // The hour chart for the hours tab. It has a single series, so the legend is hidden, and
        // animation is off so new data is drawn at once.
        javafx.scene.chart.CategoryAxis hours = new javafx.scene.chart.CategoryAxis();
        javafx.scene.chart.NumberAxis money = new javafx.scene.chart.NumberAxis();
        money.setLabel("€");
        hourChart = new javafx.scene.chart.BarChart<>(hours, money);
        hourChart.setLegendVisible(false);
        hourChart.setAnimated(false);
        hourChart.setPrefHeight(260);

        addSection("dashboard", "Табло", buildDashboardPane());
        addSection("days", "По дни", buildDayPane());
        addSection("hours", "По часове", buildHourPane());
        addSection("cashiers", "По оператори", buildCashierPane());
        addSection("payments", "Плащания", buildPaymentPane());
        addSection("articles", "По артикули", buildArticlePane());
        addSection("groups", "По групи", buildGroupPane());
        addSection("top", "Топ продавани", buildTopPane());
        // The section handles for dead stock and bought-together are kept so the tab listener
        // below can recognise those tabs.
        ModulePage.Section deadStock = addSection("deadStock", "Залежала стока",
                buildDeadStockPane());
        ModulePage.Section boughtTogether = addSection("boughtTogether", "Купувани заедно",
                boughtTogetherPane);
        // LossesPane adds its own section to this page, using the same api, session and status
        // callback.
        LossesPane.addTo(this, api, session, this::showStatus);

        // Залежалата стока и купуваните заедно се зареждат при първото отваряне на раздела.
        tabs().getSelectionModel().selectedItemProperty().addListener((o, a, tab) -> {
            // Loads only while the table has no rows. After a load that returned nothing, opening
            // the tab loads again; once rows exist, only the Show button reloads them.
            if (tab == deadStock.tab() && deadTable.getItems().isEmpty()) {
                loadDeadStock();
            }
            if (tab == boughtTogether.tab()) {
                // Called every time this tab is selected; whether it loads only once is left to
                // the pane itself.
                boughtTogetherPane.loadFirstTime();
            }
        });

        // The band under the header carries the period summary text that loadPeriod writes.
        summaryLine.getStyleClass().addAll("kpi", "kpi-band");
        summaryLine.setMaxWidth(Double.MAX_VALUE);
        summaryLine.setWrapText(true);
        setBand(summaryLine);

        // Both first loads are deferred through StartupLoads. The period load passes asked=false,
        // so opening the page writes nothing to the report log.
        StartupLoads.later(this::loadDashboard);
        StartupLoads.later(() -> loadPeriod(false));
    }

    /** Текстът на лентата: периодът и числата, разделени с точка. */
    static String bandText(LocalDate from, LocalDate to, String figures) {
        // Either date missing gives an empty period part. Example: both dates set and figures "3
        // сметки" give "dd.MM.yyyy - dd.MM.yyyy · 3 сметки". Blank figures return only the period,
        // and an empty period returns only the figures.
        String period = from == null || to == null ? "" : DAY.format(from) + " - " + DAY.format(to);
        if (figures == null || figures.isBlank()) {
            return period;
        }
        return period.isEmpty() ? figures : period + " · " + figures;
    }

    private Button quick(String text, Supplier<LocalDate> from, Supplier<LocalDate> to) {
        // Each quick button computes its dates when clicked, not when it is built, so a page left
        // open overnight still uses the current day.
        Button b = new Button(text);
        b.setOnAction(e -> {
            fromPicker.setValue(from.get());
            toPicker.setValue(to.get());
            loadPeriod(true);
        });
        return b;
    }

    /**
     * Public entry point, and also the location-change callback. place.refresh runs first so the
     * queries built by the two loads use its current state.
     */
    public void refresh() {
        place.refresh();
        loadDashboard();
        loadPeriod(true);
    }

    /** Името на обекта с разделител, когато изборът на обект е видим. */
    private String whose(java.util.UUID applied) {
        // When the location picker is hidden, the texts carry no location name. Otherwise the name
        // comes from the location id the server reports as applied, followed by " · ".
        if (!place.node().isVisible()) {
            return "";
        }
        return LocationPicker.appliedName(place.chosen(), applied, place.chosenName()) + " · ";
    }

    /** Зарежда справките за избрания период. */
    private void loadPeriod(boolean asked) {
        // Equal dates are allowed and mean a single day. A missing date or an end before the start
        // stops the load with an error status, and no request is sent.
        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        if (from == null || to == null || to.isBefore(from)) {
            showStatus("Избери период - „от“ не може да е след „до“.", true);
            return;
        }
        // LocalDate prints in ISO form (year-month-day), and the picker's query part is appended
        // after the two dates.
        String range = "?from=" + from + "&to=" + to + place.query();

        // Computed before the request starts, so the mute state at the moment of the click decides
        // whether the result is logged.
        boolean says = asked && !ReportLog.muted();
        // The summary and per-article requests run on separate worker threads and can finish in
        // either order. Each one updates only its own views.
        runAsync(() -> api.get("/api/sales/reports/summary" + range, ReportDtos.Summary.class), s -> {
            // Stored before anything else in the callback, because applyTop at the end of this
            // callback and the toggle buttons later read it.
            summary = s;
            if (says) {
                logReport("Справки за " + DAY.format(from) + "–" + DAY.format(to),
                        whose(s.locationId()) + s.bills() + " сметки, оборот " + money(s.revenue())
                        + " €, печалба " + money(s.profit()) + " €");
            }
            // The note about cost estimated from today's purchase price appears only when the
            // server reports lines without a recorded cost.
            summaryLine.setText(bandText(s.from(), s.to(),
                    whose(s.locationId()) + s.bills() + " сметки · оборот " + money(s.revenue())
                    + " € · среден бон " + money(s.averageBill()) + " € · отстъпки "
                    + money(s.discounts()) + " € · върнати " + s.returns()
                    + " (" + money(s.returnsValue()) + " €) · печалба " + money(s.profit())
                    + " € (" + qty(s.marginPercent()) + " %)"
                    + (s.linesWithoutCost() > 0
                    ? " · себестойността на " + s.linesWithoutCost()
                    + " реда е по днешна доставна цена"
                    : "")));

            // Each table is followed by its totals: cleared when there are no rows, otherwise
            // painted from ReportTotals. The count is passed twice because every row is shown.
            dayTable.getItems().setAll(s.byDay());
            if (s.byDay().isEmpty()) {
                dayTotalsRow.clear();
            } else {
                ReportTotals.Bills days = ReportTotals.ofDays(s.byDay());
                paintBills(dayTotalsRow, dayColumns, days,
                        ReportTotals.countText(days.count(), days.count(), "ден", "дни"));
            }

            // The hour chart and the hour table are filled from the same list but filter it
            // differently.
            renderHours(s.byHour());

            cashierTable.getItems().setAll(s.byCashier());
            if (s.byCashier().isEmpty()) {
                cashierTotalsRow.clear();
            } else {
                ReportTotals.Bills cashiers = ReportTotals.ofCashiers(s.byCashier());
                paintBills(cashierTotalsRow, cashierColumns, cashiers,
                        ReportTotals.countText(cashiers.count(), cashiers.count(), "оператор", "оператори"));
            }
            paymentTable.getItems().setAll(s.byPayment());
            if (s.byPayment().isEmpty()) {
                paymentTotalsRow.clear();
            } else {
                paintPaymentTotals(s.byPayment());
            }

            // Rebuilds the top table from the new summary, using whichever ranking toggle is
            // selected.
            applyTop();
        });

        // Shares the same range, so the article and group tabs always match the summary tabs for
        // the period that was requested.
        runAsync(() -> api.get("/api/sales/reports/by-article" + range, ReportDtos.ArticleSales.class), a -> {
            articleSales = a;
            // Replacing the source list refreshes the filtered view, and its listener repaints the
            // totals. Reapplying the filter keeps the search text in effect for the new rows.
            articleRows.setAll(a.byArticle());
            applyArticleFilter();
            groupTable.getItems().setAll(a.byGroup());
            paintGroupTotals(a.byGroup());
            // Server-side totals for all articles, independent of the search filter, unlike the
            // totals row under the table.
            articleTotals.setText(whose(a.locationId()) + a.articles() + " артикула · оборот " + money(a.revenue())
                    + " € · себестойност " + money(a.cost())
                    + " € · печалба " + money(a.profit()) + " € (" + qty(a.marginPercent()) + " %)"
                    + (a.linesWithoutCost() > 0
                    ? "   ⚠ " + a.linesWithoutCost()
                    + " реда без записана себестойност - оценени по днешна доставна цена"
                    : ""));
        });
    }

    /**
     * Starts at the epoch so the first report is never blocked by the time window.
     */
    private Instant lastLoggedAt = Instant.EPOCH;

    /** Записва справката в дневника, без да повтаря същия резултат в рамките на 10 минути. */
    private void logReport(String report, String result) {
        // Example: the same report and result within 600 seconds of the last write is skipped. A
        // different result, or the same one after ten minutes, is written and becomes the new key.
        String key = report + "|" + result;
        Instant now = Instant.now();
        if (key.equals(lastLogged) && now.isBefore(this.lastLoggedAt.plusSeconds(600))) {
            return;
        }
        lastLogged = key;
        lastLoggedAt = now;
        ReportLog.said(report, result);
    }

    /**
     * The chart gets every hour the server returns, with two-digit labels (hour 7 becomes "07"),
     * including hours with no sales.
     */
    private void renderHours(List<ReportDtos.HourTotal> byHour) {
        javafx.scene.chart.XYChart.Series<String, Number> series = new javafx.scene.chart.XYChart.Series<>();
        for (ReportDtos.HourTotal h : byHour) {
            series.getData().add(new javafx.scene.chart.XYChart.Data<>(String.format("%02d", h.hour()), h.revenue()));
        }
        hourChart.getData().setAll(List.of(series));

        // Таблицата показва само часовете със сметки.
        List<ReportDtos.HourTotal> busy = byHour.stream().filter(h -> h.bills() > 0).toList();
        // Totals are computed only over the hours kept in the table, so empty hours add nothing to
        // the count.
        hourTable.getItems().setAll(busy);
        if (busy.isEmpty()) {
            hourTotalsRow.clear();
        } else {
            paintBills(hourTotalsRow, hourColumns, ReportTotals.ofHours(busy), "Общо");
        }
    }

    // ----- Табло -----

    private Node buildDashboardPane() {
        // Fit-to-width lets the card rows stretch across the page while long content scrolls
        // vertically.
        javafx.scene.control.ScrollPane scroll = new javafx.scene.control.ScrollPane(dashboard);
        scroll.setFitToWidth(true);
        return scroll;
    }

    /**
     * Built once and reused. The render methods replace their children on every load instead of
     * creating new containers.
     */
    private final HBox moneyCards = new HBox(10);
    private final HBox warehouseCards = new HBox(10);
    private final VBox dashboardDetails = new VBox(10);

    /** Зарежда таблото: днес спрямо вчера и преди седмица, текущия месец и картите за склада. */
    private void loadDashboard() {
        // "Last week" is the same weekday seven days back. The month range runs from day 1 to
        // today.
        LocalDate today = LocalDate.now();
        LocalDate yesterday = today.minusDays(1);
        LocalDate lastWeek = today.minusWeeks(1);
        String at = place.query();

        // The four summary requests run one after another on a single worker. If any one fails,
        // runAsync reports the error and the money cards are not redrawn.
        runAsync(() -> {
            ReportDtos.Summary now = api.get("/api/sales/reports/summary?from=" + today + "&to=" + today + at,
                    ReportDtos.Summary.class);
            ReportDtos.Summary before = api.get("/api/sales/reports/summary?from=" + yesterday + "&to=" + yesterday + at,
                    ReportDtos.Summary.class);
            ReportDtos.Summary week = api.get("/api/sales/reports/summary?from=" + lastWeek + "&to=" + lastWeek + at,
                    ReportDtos.Summary.class);
            ReportDtos.Summary month = api.get("/api/sales/reports/summary?from=" + today.withDayOfMonth(1)
                    + "&to=" + today + at, ReportDtos.Summary.class);
            return new ReportDtos.Summary[] { now, before, week, month };
        }, s -> renderDashboard(s[0], s[1], s[2], s[3]));

        // Складовите карти не зависят от избрания обект.
        runAsync(() -> {
            List<WarehouseDtos.ReorderSuggestion> reorder = api.get("/api/inventory/reorder-suggestions",
                    listType(WarehouseDtos.ReorderSuggestion.class));
            ReportDtos.DeadStock dead = api.get("/api/inventory/reports/dead-stock?days=60", ReportDtos.DeadStock.class);
            WarehouseDtos.Valuation valuation = api.get("/api/inventory/reports/valuation",
                    WarehouseDtos.Valuation.class);
            List<StockTakeDtos.ShrinkageAlert> shrinkage;
            try {
                // Only this request is allowed to fail without failing the batch; it then counts
                // as an empty list. A failure in the other three stops the warehouse cards.
                shrinkage = api.get("/api/inventory/alerts/frequent-shrinkage",
                        listType(StockTakeDtos.ShrinkageAlert.class));
            } catch (RuntimeException e) {
                shrinkage = List.of();    // без сигналите за липси таблото пак се показва
            }
            return new Object[] {reorder, dead, valuation, shrinkage };
        }, o -> renderWarehouseCards(
                (List<WarehouseDtos.ReorderSuggestion>) o[0], (ReportDtos.DeadStock) o[1],
                (WarehouseDtos.Valuation) o[2], (List<StockTakeDtos.ShrinkageAlert>) o[3]));
    }

    /**
     * Receives the four summaries in the order built by loadDashboard: today, yesterday, a week
     * ago, month to date.
     */
    private void renderDashboard(ReportDtos.Summary today, ReportDtos.Summary yesterday,
            ReportDtos.Summary lastWeek, ReportDtos.Summary month) {
        // Several small texts end with "\n" so that every card's lower text has two lines.
        moneyCards.getChildren().setAll(
                card(whose(today.locationId()) + "Оборот днес", money(today.revenue()) + " €",
                        compare(today.revenue(), yesterday.revenue(), "вчера") + "\n"
                        + compare(today.revenue(), lastWeek.revenue(), "преди седмица")),
                card("Сметки днес", String.valueOf(today.bills()),
                        "среден бон " + money(today.averageBill()) + " €\n"
                        + "вчера " + yesterday.bills() + ", преди седмица " + lastWeek.bills()),
                card("Печалба днес", money(today.profit()) + " €",
                        qty(today.marginPercent()) + " % марж"
                        + (today.linesWithoutCost() > 0 ? "\n⚠ част от себестойността е оценена" : "\n")),
                card("Отстъпки и връщания", money(today.discounts()) + " € / " + money(today.returnsValue()) + " €",
                        today.returns() + " върнати сметки\n"),
                card("Този месец", money(month.revenue()) + " €",
                        month.bills() + " сметки · печалба " + money(month.profit()) + " €\n"));

        // Payment methods are joined with a spaced middle dot. With no payments today the label
        // reads „няма плащания“.
        String payments = today.byPayment().isEmpty() ? "няма плащания"
                : today.byPayment().stream()
                        .map(p -> p.label() + " " + money(p.amount()) + " €")
                        .reduce((a, b) -> a + "  ·  " + b).orElse("");
        Label paymentsLabel = new Label("Как дойдоха парите днес: " + payments);
        paymentsLabel.setWrapText(true);

        // A new chart and a new table are built on each render and replace the previous ones
        // inside dashboardDetails.
        javafx.scene.chart.CategoryAxis hours = new javafx.scene.chart.CategoryAxis();
        javafx.scene.chart.NumberAxis euro = new javafx.scene.chart.NumberAxis();
        javafx.scene.chart.BarChart<String, Number> chart = new javafx.scene.chart.BarChart<>(hours, euro);
        chart.setTitle("Оборот по часове днес");
        chart.setLegendVisible(false);
        chart.setAnimated(false);
        chart.setPrefHeight(240);
        javafx.scene.chart.XYChart.Series<String, Number> series = new javafx.scene.chart.XYChart.Series<>();
        // Часовете преди 6 се показват само ако в тях има сметки.
        for (ReportDtos.HourTotal h : today.byHour()) {
            // Hours before 06 are dropped unless they have bills. Hours from 06 on are always
            // drawn, even with zero revenue.
            if (h.hour() < 6 && h.bills() <= 0) {
                continue;
            }
            series.getData().add(new javafx.scene.chart.XYChart.Data<>(String.format("%02d", h.hour()), h.revenue()));
        }
        chart.getData().setAll(List.of(series));

        // Shows at most the first eight entries of the server's revenue ranking for today.
        TableView<ReportDtos.ArticleTotal> top = new TableView<>(
                FXCollections.observableArrayList(today.topByRevenue().stream().limit(8).toList()));
        top.getColumns().setAll(List.of(
                col("Най-продавани днес (по оборот)", 260, ReportDtos.ArticleTotal::articleName),
                num("Кол.", 60, a -> qty(a.quantity())),
                num("Оборот", 80, a -> money(a.revenue())),
                num("Печалба", 80, a -> money(a.profit()))));
        top.setPlaceholder(new Label("Още няма продажби днес."));
        top.setPrefHeight(240);

        javafx.scene.layout.HBox.setHgrow(chart, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.layout.HBox.setHgrow(top, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.layout.HBox middle = new javafx.scene.layout.HBox(10, chart, top);

        dashboardDetails.getChildren().setAll(paymentsLabel, middle);
        // Puts the children in a fixed order: money cards, details, warehouse cards.
        // warehouseCards is included even if its own load has not finished yet.
        dashboard.getChildren().setAll(moneyCards, dashboardDetails, warehouseCards);
    }

    private void renderWarehouseCards(List<WarehouseDtos.ReorderSuggestion> reorder,
            ReportDtos.DeadStock dead, WarehouseDtos.Valuation valuation,
            List<StockTakeDtos.ShrinkageAlert> shrinkage) {
        // Estimated order value: last purchase price times suggested quantity, summed; a row
        // missing either value adds zero. Example: 2.50 × 4 plus one row without a price gives
        // 10.00, shown as "10,00".
        java.math.BigDecimal toOrder = reorder.stream()
                .map(r -> r.lastPurchasePrice() == null || r.suggestedQuantity() == null
                ? java.math.BigDecimal.ZERO
                : r.lastPurchasePrice().multiply(r.suggestedQuantity()))
                .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);

        // Card colours follow the counts: green when nothing needs doing, amber for reorder and
        // dead stock, red for repeated shrinkage. The stock-value card has no colour.
        warehouseCards.getChildren().setAll(
                card("За поръчка", String.valueOf(reorder.size()),
                        reorder.isEmpty() ? "нищо не е под минимума\n"
                        : "артикула под минимума · ~" + money(toOrder) + " €\n"
                        + "Склад → Заявки → От предложенията",
                        reorder.isEmpty() ? GREEN : AMBER),
                card("Залежала стока", String.valueOf(dead.articles()),
                        "артикула без продажба " + dead.days() + " дни\n"
                        + money(dead.purchaseValue()) + " € по доставни цени",
                        dead.articles() == 0 ? GREEN : AMBER),
                card("Постоянни липси", String.valueOf(shrinkage.size()),
                    shrinkage.isEmpty() ? "нищо не се губи редовно\n"
                    : "артикула излизат къси при всяко броене\n"
                    + "Инвентаризация → броене на тях",
                    shrinkage.isEmpty() ? GREEN : RED),
                card("Стока на склад", money(valuation.purchaseValue()) + " €",
                        valuation.articles() + " артикула по доставни цени\n"
                        + money(valuation.retailValue()) + " € по продажни", null));
        // Covers the case where this load finishes before renderDashboard has ever filled the
        // dashboard.
        if (!dashboard.getChildren().contains(warehouseCards)) {
            dashboard.getChildren().add(warehouseCards);
        }
    }

    /** Карта без цвят на голямата стойност. */
    private static VBox card(String caption, String big, String small) {
        return card(caption, big, small, null);
    }

    /**
     * A null colour leaves the large value in the default text colour.
     */
    private static VBox card(String caption, String big, String small, String color) {
        Label c = new Label(caption);
        c.getStyleClass().add("text-muted");
        Label b = new Label(big);
        b.setStyle("-fx-font-size: 22px; -fx-font-weight: bold;"
                + (color == null ? "" : " -fx-text-fill: " + color + ";"));
        Label s = new Label(small);
        s.setWrapText(true);
        s.setStyle("-fx-font-size: 11px;");
        VBox box = new VBox(2, c, b, s);
        box.setPadding(new Insets(10, 14, 10, 14));
        box.setStyle("-fx-background-color: white; -fx-background-radius: 8; -fx-border-color: #e3e6e3; -fx-border-radius: 8;");
        box.setMinWidth(170);
        javafx.scene.layout.HBox.setHgrow(box, javafx.scene.layout.Priority.ALWAYS);
        box.setMaxWidth(Double.MAX_VALUE);
        return box;
    }

    /** Промяна в проценти спрямо предишната стойност; при нула - само предишната стойност. */
    private static String compare(BigDecimal now, BigDecimal then, String what) {
        // With a missing or zero previous value there is no percentage; only the previous amount
        // is shown.
        if (then == null || then.signum() == 0) {
            return what + ": " + money(then) + " €";
        }
        // Change as a whole percentage, rounded half up. Example: now 120 and then 100 give +20 %;
        // now 90 and then 120 give -25 %.
        BigDecimal pct = now.subtract(then).multiply(BigDecimal.valueOf(100))
                .divide(then, 0, java.math.RoundingMode.HALF_UP);
        return (pct.signum() >= 0 ? "+" : "") + pct.toPlainString() + " % спрямо "
                + what + " (" + money(then) + " €)";
    }

    // ----- по дни -----

    private Node buildDayPane() {
        // The average bill is computed here as revenue divided by bills, rounded half up to two
        // decimals (100 / 3 gives 33,33). It is left blank for a day with no bills to avoid
        // dividing by zero.
        dayColumns = List.of(col("Ден", 120, d -> DAY.format(d.day())), num("Сметки", 80, d -> String.valueOf(d.bills())),
                num("Оборот", 110, d -> money(d.revenue())),
                num("Среден бон", 100, d -> d.bills() == 0 ? "" : money(d.revenue().divide(
                        BigDecimal.valueOf(d.bills()), 2, RoundingMode.HALF_UP))));
        dayTable.getColumns().setAll(dayColumns);
        dayTable.setPlaceholder(new Label("Няма приключени продажби в периода."));
        // TotalsRow.under wraps the table; its pane, not the bare table, is what goes into the
        // layout.
        dayTotalsRow = TotalsRow.under(dayTable);
        VBox tableWithTotals = dayTotalsRow.pane();
        VBox box = new VBox(8, tableWithTotals);
        VBox.setVgrow(tableWithTotals, Priority.ALWAYS);
        return box;
    }

    // ----- по часове -----

    private Node buildHourPane() {
        // The hour label covers the whole hour, e.g. hour 7 is "07:00 - 07:59". The average is
        // computed locally, as in the day table.
        hourColumns = List.of(
                col("Час", 70, h -> String.format("%02d:00 - %02d:59", h.hour(), h.hour())),
                num("Сметки", 80, h -> String.valueOf(h.bills())),
                num("Оборот", 110, h -> money(h.revenue())),
                num("Среден бон", 100, h -> h.bills() == 0 ? "" : money(
                        h.revenue().divide(BigDecimal.valueOf(h.bills()), 2, RoundingMode.HALF_UP))));
        hourTable.getColumns().setAll(hourColumns);
        hourTable.setPlaceholder(new Label("Няма приключени продажби в периода."));
        hourTable.setPrefWidth(380);
        hourTotalsRow = TotalsRow.under(hourTable);
        VBox tableWithTotals = hourTotalsRow.pane();
        tableWithTotals.setPrefWidth(380);
        Label hint = muted("Кога е пълно и кога е празно - за да знаеш кога ти трябва втори касиер и кога да зареждаш.");
        javafx.scene.layout.HBox.setHgrow(hourChart, javafx.scene.layout.Priority.ALWAYS);
        HBox row = new HBox(10, hourChart, tableWithTotals);
        VBox box = new VBox(8, hint, row);
        VBox.setVgrow(row, Priority.ALWAYS);
        return box;
    }

    // ----- по оператори -----

    private Node buildCashierPane() {
        // Unlike the day and hour tables, the average bill here comes straight from the server's
        // value.
        cashierColumns = List.of(col("Оператор", 220, ReportDtos.CashierTotal::cashier),
                num("Сметки", 80, c -> String.valueOf(c.bills())),
                num("Оборот", 110, c -> money(c.revenue())),
                num("Среден бон", 100, c -> money(c.averageBill())));
        cashierTable.getColumns().setAll(cashierColumns);
        cashierTable.setPlaceholder(new Label("Няма приключени продажби в периода."));
        cashierTotalsRow = TotalsRow.under(cashierTable);
        VBox tableWithTotals = cashierTotalsRow.pane();
        VBox box = new VBox(8, tableWithTotals);
        VBox.setVgrow(tableWithTotals, Priority.ALWAYS);
        return box;
    }

    /** Попълва реда с общите суми под таблица, чиито първи четири колони са етикет, сметки, оборот и среден бон. */
    private static <T> void paintBills(TotalsRow<T> row, List<TableColumn<T, String>> columns,
            ReportTotals.Bills t, String first) {
        // The column list must have its label, bills, revenue and average bill at positions 0 to
        // 3. A null average leaves the cell blank.
        row.set(columns.get(0), first);
        row.set(columns.get(1), String.valueOf(t.bills()));
        row.set(columns.get(2), money(t.revenue()));
        row.set(columns.get(3), t.averageBill() == null ? "" : money(t.averageBill()));
    }

    // ----- плащания -----

    private Node buildPaymentPane() {
        paymentColumns = List.of(col("Начин на плащане", 200, ReportDtos.PaymentTotal::label),
                num("Сметки", 80, p -> String.valueOf(p.bills())), num("Сума", 110, p -> money(p.amount())));
        paymentTable.getColumns().setAll(paymentColumns);
        paymentTable.setPlaceholder(new Label("Няма приключени продажби в периода."));
        paymentTotalsRow = TotalsRow.under(paymentTable);
        VBox tableWithTotals = paymentTotalsRow.pane();
        Label hint = muted("Смесено платена сметка е и в „в брой“, и в „с карта“ - с частта, платена по всеки начин.");
        VBox box = new VBox(8, hint, tableWithTotals);
        VBox.setVgrow(tableWithTotals, Priority.ALWAYS);
        return box;
    }

    private void paintPaymentTotals(List<ReportDtos.PaymentTotal> rows) {
        ReportTotals.Payments t = ReportTotals.ofPayments(rows);
        paymentTotalsRow.set(paymentColumns.get(0), "Общо");
        // The bills cell stays blank. As the hint explains, a mixed-paid bill appears under
        // several payment methods, so adding up that column would count it more than once.
        paymentTotalsRow.set(paymentColumns.get(1), "");
        paymentTotalsRow.set(paymentColumns.get(2), money(t.amount()));
    }

    // ----- по артикули -----

    private Node buildArticlePane() {
        articleFilter.setPromptText("Търси артикул или група…");
        articleFilter.setPrefWidth(260);
        // Every keystroke reapplies the filter. The totals row follows through the listener on
        // visibleArticles.
        articleFilter.textProperty().addListener((o, a, b) -> applyArticleFilter());
        javafx.scene.control.Button csv = new javafx.scene.control.Button("Запази за Excel");
        csv.setOnAction(e -> exportArticlesCsv());
        javafx.scene.layout.HBox toolbar = new javafx.scene.layout.HBox(8, articleFilter, csv);
        toolbar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        articleTotals.setWrapText(true);
        articleTotals.getStyleClass().add("kpi");

        // Column positions used elsewhere: 0 article, 2 quantity, 4 revenue, 5 cost, 6 profit, 7
        // margin. "~" after the cost marks a row whose cost was estimated.
        articleColumns = List.of(col("Артикул", 260, ReportDtos.ArticleTotal::articleName),
                col("Група", 130, a -> a.groupName() == null ? "-" : a.groupName()),
                num("Количество", 90, a -> qty(a.quantity())), num("Сметки", 70, a -> String.valueOf(a.bills())),
                num("Оборот", 90, a -> money(a.revenue())),
                num("Себестойност", 100, a -> money(a.cost()) + (a.costEstimated() ? " ~" : "")),
                num("Печалба", 90, a -> money(a.profit())), num("Марж %", 70, a -> qty(a.marginPercent())));
        articleTable.getColumns().setAll(articleColumns);
        // Печалбата се оцветява според знака.
        colorBySign(articleColumns.get(6), ReportDtos.ArticleTotal::profit);

        articleTable.setPlaceholder(new Label("Няма продажби в периода."));
        articleTotalsRow = TotalsRow.under(articleTable);
        // Any change to the filtered list, whether new data or a new search term, repaints the
        // totals under the table.
        visibleArticles.addListener((javafx.collections.ListChangeListener<Object>) c -> paintArticleTotals());
        VBox tableWithTotals = articleTotalsRow.pane();
        Label hint = muted("„~“ след себестойността: част от нея е по днешна доставна цена, защото редът е продаден преди да се записва себестойност.");
        VBox box = new VBox(8, toolbar, articleTotals, tableWithTotals, hint);
        VBox.setVgrow(tableWithTotals, Priority.ALWAYS);
        return box;
    }

    private void paintArticleTotals() {
        if (visibleArticles.isEmpty()) {
            articleTotalsRow.clear();
            return;
        }
        ReportTotals.Articles t = ReportTotals.ofArticles(visibleArticles);
        // Shows the number of visible articles against all loaded articles, so a filtered view
        // shows both counts. The bills column is not totalled.
        articleTotalsRow.set(articleColumns.get(0),
                ReportTotals.countText(t.count(), articleRows.size(), "артикул", "артикула"));
        articleTotalsRow.set(articleColumns.get(2), qty(t.quantity()));
        articleTotalsRow.set(articleColumns.get(4), money(t.revenue()));
        // "~" is added to the total cost when at least one visible row has an estimated cost.
        articleTotalsRow.set(articleColumns.get(5), money(t.cost())
                + (t.anyCostEstimated() ? " ~" : ""));
        articleTotalsRow.set(articleColumns.get(6), money(t.profit()), signColor(t.profit()));
        articleTotalsRow.set(articleColumns.get(7), qty(t.marginPercent()));
    }

    /** Червено при загуба, зелено при печалба, без цвят при нула. */
    private static String signColor(java.math.BigDecimal value) {
        // Returns a colour string for the totals row. A null or zero value gets no colour.
        if (value == null || value.signum() == 0) {
            return null;
        }
        return value.signum() < 0 ? RED : GREEN;
    }

    /**
     * Instance fields are initialised in textual order before the constructor body runs, so these
     * already exist when buildArticlePane is called. articleTable must come after visibleArticles,
     * which must come after articleRows.
     */
    private final TextField articleFilter = new TextField();

    /** Всички артикули от справката и видимите след филтъра. */
    private final javafx.collections.ObservableList<ReportDtos.ArticleTotal> articleRows =
            javafx.collections.FXCollections.observableArrayList();
    private final javafx.collections.transformation.FilteredList<ReportDtos.ArticleTotal> visibleArticles =
            new javafx.collections.transformation.FilteredList<>(articleRows);
    private final TableView<ReportDtos.ArticleTotal> articleTable = new TableView<>(visibleArticles);
    private TotalsRow<ReportDtos.ArticleTotal> articleTotalsRow;
    private List<TableColumn<ReportDtos.ArticleTotal, String>> articleColumns;

    private void applyArticleFilter() {
        // The search is trimmed and lower-cased with the ROOT locale. An empty term shows all
        // rows; otherwise it matches a substring of the article name or of a non-null group name.
        String term = articleFilter.getText() == null ? ""
                : articleFilter.getText().trim().toLowerCase(java.util.Locale.ROOT);
        visibleArticles.setPredicate(a -> term.isEmpty()
                || a.articleName().toLowerCase(java.util.Locale.ROOT).contains(term)
                || (a.groupName() != null && a.groupName().toLowerCase(java.util.Locale.ROOT).contains(term)));
    }

    /** Записва видимите артикули във файл CSV за Excel (UTF-8 с BOM, разделител „;“). */
    private void exportArticlesCsv() {
        // Exporting needs both a loaded response and at least one article; otherwise nothing is
        // written and an error status is shown.
        if (articleSales == null || articleRows.isEmpty()) {
            showStatus("Няма какво да се запише - първо покажи период с продажби.", true);
            return;
        }
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Запази справката по артикули за Excel");
        chooser.setInitialFileName("prodazhbi-po-artikuli-" + articleSales.from()
                + "-" + articleSales.to() + ".csv");
        chooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("CSV за Excel", "*.csv"));
        // With no scene the dialog opens without an owner window. A cancelled dialog returns null
        // and the export stops quietly.
        java.io.File file = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(
                "\ufeffАртикул;Група;Количество;Сметки;Оборот;Себестойност;Печалба;Марж %;Себестойност оценена\r\n");
        // Only rows that pass the current search filter are exported, not every loaded article.
        for (ReportDtos.ArticleTotal a : visibleArticles) {
            sb.append(csv(a.articleName())).append(';')
                    .append(csv(a.groupName())).append(';')
                    .append(qty(a.quantity())).append(';')
                    .append(a.bills()).append(';')
                    .append(money(a.revenue())).append(';')
                    .append(money(a.cost())).append(';')
                    .append(money(a.profit())).append(';')
                    .append(qty(a.marginPercent())).append(';')
                    .append(a.costEstimated() ? "да" : "не").append("\r\n");
        }
        try {
            // Called right before the write. An IOException from writing is turned into an error
            // status that includes its message.
            SimulationGuard.checkFile();
            java.nio.file.Files.writeString(file.toPath(), sb.toString(), StandardCharsets.UTF_8);
            showStatus("Записано: " + file.getName(), false);
        } catch (java.io.IOException e) {
            showStatus("Файлът не може да се запише: " + e.getMessage(), true);
        }
    }

    // ----- по групи -----

    private Node buildGroupPane() {
        // Profit is column 5 here, which is why colorBySign and the totals use that position.
        groupColumns = List.of(col("Група", 220, ReportDtos.GroupTotal::groupName),
                num("Артикули", 80, g -> String.valueOf(g.articles())),
                num("Количество", 90, g -> qty(g.quantity())), num("Оборот", 100, g -> money(g.revenue())),
                num("Себестойност", 100, g -> money(g.cost())), num("Печалба", 100, g -> money(g.profit())),
                num("Марж %", 70, g -> qty(g.marginPercent())));
        groupTable.getColumns().setAll(groupColumns);
        colorBySign(groupColumns.get(5), ReportDtos.GroupTotal::profit);
        groupTable.setPlaceholder(new Label("Няма продажби в периода."));
        groupTotalsRow = TotalsRow.under(groupTable);
        VBox tableWithTotals = groupTotalsRow.pane();
        VBox box = new VBox(8, tableWithTotals);
        VBox.setVgrow(tableWithTotals, Priority.ALWAYS);
        return box;
    }

    private void paintGroupTotals(List<ReportDtos.GroupTotal> rows) {
        if (rows.isEmpty()) {
            groupTotalsRow.clear();
            return;
        }
        ReportTotals.Groups t = ReportTotals.ofGroups(rows);
        // The group count is shown against itself, since the group table has no filter.
        groupTotalsRow.set(groupColumns.get(0),
                ReportTotals.countText(t.count(), t.count(), "група", "групи"));
        groupTotalsRow.set(groupColumns.get(1), String.valueOf(t.articles()));
        groupTotalsRow.set(groupColumns.get(2), qty(t.quantity()));
        groupTotalsRow.set(groupColumns.get(3), money(t.revenue()));
        groupTotalsRow.set(groupColumns.get(4), money(t.cost()));
        groupTotalsRow.set(groupColumns.get(5), money(t.profit()), signColor(t.profit()));
        groupTotalsRow.set(groupColumns.get(6), qty(t.marginPercent()));
    }

    // ----- топ продавани -----

    private Node buildTopPane() {
        javafx.scene.control.ToggleGroup group = new javafx.scene.control.ToggleGroup();
        topByRevenueToggle.setToggleGroup(group);
        topByQuantityToggle.setToggleGroup(group);
        // Revenue ranking is the default. Each button re-selects itself on click, because a
        // ToggleGroup would otherwise let a second click leave neither button selected.
        topByRevenueToggle.setSelected(true);
        // Повторно натискане не изключва избрания бутон.
        topByRevenueToggle.setOnAction(e -> {
            topByRevenueToggle.setSelected(true);
            applyTop();
        });
        topByQuantityToggle.setOnAction(e -> {
            topByQuantityToggle.setSelected(true);
            applyTop();
        });
        javafx.scene.layout.HBox toggles = new javafx.scene.layout.HBox(4, topByRevenueToggle, topByQuantityToggle);

        // The rank column looks up the row's position in the current items, plus one, so it
        // follows the ranking the toggle has chosen.
        topColumns = List.of(col("#", 40, a -> String.valueOf(topTable.getItems().indexOf(a) + 1)),
                col("Артикул", 280, ReportDtos.ArticleTotal::articleName),
                col("Група", 130, a -> a.groupName() == null ? "-" : a.groupName()),
                num("Количество", 90, a -> qty(a.quantity())), num("Сметки", 70, a -> String.valueOf(a.bills())),
                num("Оборот", 90, a -> money(a.revenue())), num("Печалба", 90, a -> money(a.profit())));
        topTable.getColumns().setAll(topColumns);
        topTable.setPlaceholder(new Label("Няма продажби в периода."));
        topTotalsRow = TotalsRow.under(topTable);
        VBox tableWithTotals = topTotalsRow.pane();
        VBox box = new VBox(8, toggles, tableWithTotals);
        VBox.setVgrow(tableWithTotals, Priority.ALWAYS);
        return box;
    }

    private ReportDtos.Summary summary;

    private void applyTop() {
        // Null until the first summary arrives, so pressing a toggle before that does nothing.
        if (summary == null) {
            return;
        }
        List<ReportDtos.ArticleTotal> top = topByRevenueToggle.isSelected()
                ? summary.topByRevenue() : summary.topByQuantity();
        topTable.getItems().setAll(top);
        if (top.isEmpty()) {
            topTotalsRow.clear();
            return;
        }
        ReportTotals.Articles t = ReportTotals.ofArticles(top);
        // The count goes into column 1 because column 0 holds the rank. Only quantity, revenue and
        // profit are totalled.
        topTotalsRow.set(topColumns.get(1),
                ReportTotals.countText(t.count(), t.count(), "артикул", "артикула"));
        topTotalsRow.set(topColumns.get(3), qty(t.quantity()));
        topTotalsRow.set(topColumns.get(5), money(t.revenue()));
        topTotalsRow.set(topColumns.get(6), money(t.profit()));
    }

    // ----- Залежала стока -------

    private Node buildDeadStockPane() {
        deadDays.setPrefWidth(60);
        javafx.scene.control.Button show = new javafx.scene.control.Button("Покажи");
        show.setOnAction(e -> loadDeadStock());
        javafx.scene.layout.HBox toolbar = new javafx.scene.layout.HBox(8,
                new Label("Без продажба повече от"), deadDays, new Label("дни"), show);
        toolbar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        deadTotals.getStyleClass().add("kpi");

        deadColumns = List.of(col("Артикул", 260, ReportDtos.DeadStockLine::articleName),
                col("Група", 130, d -> d.groupName() == null ? "-" : d.groupName()),
                num("Наличност", 90, d -> qty(d.quantity()) + " " + (d.unit() == null ? "" : d.unit())),
                num("Стойност", 90, d -> money(d.purchaseValue())),
                col("Последна продажба", 130, d -> d.lastSaleAt() == null ? "никога" : format(d.lastSaleAt())),
                num("Дни", 60, d -> d.daysSinceLastSale() == null ? "-" : String.valueOf(d.daysSinceLastSale())),
                col("Последна доставка", 130, d -> d.lastDeliveryAt() == null ? "-" : format(d.lastDeliveryAt())));
        deadTable.getColumns().setAll(deadColumns);
        deadTable.setPlaceholder(new Label("Нищо не залежава."));
        deadTotalsRow = TotalsRow.under(deadTable);
        VBox tableWithTotals = deadTotalsRow.pane();
        Label hint = muted("Пари, вързани в стока, която никой не купува - за промоция, връщане към доставчика или просто да не се поръчва повече.");
        VBox box = new VBox(8, toolbar, deadTotals, tableWithTotals, hint);
        VBox.setVgrow(tableWithTotals, Priority.ALWAYS);
        return box;
    }

    private void loadDeadStock() {
        int days;
        try {
            // Only a whole number is accepted. Surrounding spaces are trimmed; anything else shows
            // an error and sends no request.
            days = Integer.parseInt(deadDays.getText().trim());
        } catch (NumberFormatException e) {
            showStatus("Дните трябва да са цяло число.", true);
            return;
        }
        // Not tied to a user request: any dead-stock load, including the one on first opening the
        // tab, is logged unless logging is muted.
        boolean says = !ReportLog.muted();
        runAsync(() -> api.get("/api/inventory/reports/dead-stock?days=" + days, ReportDtos.DeadStock.class), d -> {
            deadTable.getItems().setAll(d.lines());
            if (says) {
                logReport("Залежала стока (над " + d.days() + " дни)",
                        d.articles() + " артикула за " + money(d.purchaseValue()) + " € по доставни цени");
            }
            // This line uses the server's totals and day count, while the totals row below sums
            // the returned lines on the client.
            deadTotals.setText(d.articles() + " артикула без продажба " + d.days() + " дни · "
                    + money(d.purchaseValue()) + " € по доставни цени");
            if (d.lines().isEmpty()) {
                deadTotalsRow.clear();
            } else {
                ReportTotals.DeadStock t = ReportTotals.ofDeadStock(d.lines());
                deadTotalsRow.set(deadColumns.get(0),
                        ReportTotals.countText(t.count(), t.count(), "артикул", "артикула"));
                deadTotalsRow.set(deadColumns.get(3), money(t.purchaseValue()));
            }
        });
    }

    // ----- помощни -----

    /** Пояснителен текст в приглушен стил. */
    private static Label muted(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        label.setWrapText(true);
        // Височината следва пренесения текст, за да не се отрязва.
        label.setMaxWidth(Double.MAX_VALUE);
        // The minimum height follows the preferred height, so wrapped text keeps all its lines in
        // a tight layout.
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }

    private static <T> TableColumn<T, String> col(String title, double width, Function<T, String> value) {
        TableColumn<T, String> c = new TableColumn<>(title);
        c.setPrefWidth(width);
        // Each cell value is a fresh read-only property computed from the row, so the tables only
        // display values and never write them back.
        c.setCellValueFactory(d -> new SimpleStringProperty(value.apply(d.getValue())));
        return c;
    }

    /** Колона с числа, подравнени вдясно. */
    private static <T> TableColumn<T, String> num(String title, double width, Function<T, String> value) {
        TableColumn<T, String> c = col(title, width, value);
        // Right alignment is set as a column style; colorBySign repeats it on each cell because it
        // installs its own cells.
        c.setStyle("-fx-alignment: CENTER-RIGHT;");
        return c;
    }

    /** Оцветява клетките на колоната според знака на стойността от реда. */
    private static <T> void colorBySign(TableColumn<T, ?> column, Function<T, BigDecimal> sign) {
        // The cast is needed because col and num build String columns, while the parameter accepts
        // any column type.
        @SuppressWarnings("unchecked")
        TableColumn<T, String> c = (TableColumn<T, String>) column;
        c.setCellFactory(col -> new TableCell<T, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                // Cells are reused across rows, so the style is reset on every update. Otherwise a
                // row that moves into a recycled cell would keep the previous row's red or green.
                // Null or zero profit stays uncoloured.
                setStyle("-fx-alignment: CENTER-RIGHT;");
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                BigDecimal v = sign.apply(getTableRow().getItem());
                if (v != null && v.signum() < 0) {
                    setStyle("-fx-alignment: CENTER-RIGHT; -fx-text-fill: " + RED + ";");
                } else if (v != null && v.signum() > 0) {
                    setStyle("-fx-alignment: CENTER-RIGHT; -fx-text-fill: " + GREEN + ";");
                }
            }
        });
    }

    /** Поле за CSV: в кавички, ако съдържа „;“ или кавички. */
    private static String csv(String value) {
        if (value == null) {
            return "";
        }
        // Quotes are doubled first, then the field is wrapped in quotes if it has ';' or '"'.
        // Example: a"b becomes "a""b", and x;y becomes "x;y". Null becomes an empty field.
        String escaped = value.replace("\"", "\"\"");
        return escaped.contains(";") || escaped.contains("\"") ? "\"" + escaped + "\"" : escaped;
    }

    private static String money(BigDecimal value) {
        // Null shows as "0,00". Otherwise the value is rounded half up to two places with a
        // decimal comma, e.g. 12.345 gives "12,35".
        return value == null ? "0,00" : value.setScale(2, RoundingMode.HALF_UP).toPlainString()
                .replace('.', ',');
    }

    private static String qty(BigDecimal value) {
        // Trailing zeros are removed, and toPlainString avoids exponent form. Example: 2.500 gives
        // "2,5", and 10 stays "10" rather than 1E+1. Null shows as "0".
        return value == null ? "0" : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    private static String format(Instant instant) {
        // The date is taken in the computer's default time zone, so an instant near midnight may
        // show a different day on another machine.
        return instant == null ? "-" : DAY.format(instant.atZone(ZoneId.systemDefault()));
    }

    // ----- HTTP ---------

    /** Тип за списък от дадения елемент при четене на отговора. */
    private <T> JavaType listType(Class<T> itemType) {
        // Jackson needs a collection type built from the item class, because a plain List.class
        // would lose the element type.
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, itemType);
    }

    private <T> void runAsync(Supplier<T> backendCall, Consumer<T> onSuccess) {
        // Each call gets its own new thread. Calls are neither ordered nor cancelled, so when two
        // loads overlap, whichever finishes last sets the views.
        Thread worker = new Thread(() -> {
            try {
                T result = backendCall.get();
                // All UI work happens on the JavaFX thread. An exception thrown while applying a
                // result is printed and shown as a status instead of being lost.
                Platform.runLater(() -> {
                    try {
                        onSuccess.accept(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showStatus("Грешка при обработка на отговора: " + e, true);
                    }
                });
            } catch (ApiException e) {
                // An ApiException's message is shown as it is. Any other failure is printed and
                // shown with its type.
                Platform.runLater(() -> showStatus(e.getMessage(), true));
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> showStatus("Неочаквана грешка: " + e, true));
            }
        }, "reports-api-call");
        // A daemon thread does not keep the application running if a request is still pending when
        // the window closes.
        worker.setDaemon(true);
        worker.start();
    }

    private void showStatus(String message, boolean isError) {
        // Every error and confirmation on this page goes through the page banner, and the flag
        // chooses the error style.
        banner().show(message, isError);
    }
}
