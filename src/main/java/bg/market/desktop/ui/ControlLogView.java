/*
 * Gathers what happened at the tills over a chosen period and shows it in five tabs: signals,
 * stock takes, leave requests, per-operator totals and a merged event log. Each reload runs on a
 * background thread and queries each source in turn: failed logins, price changes, article merges,
 * operator summaries, stale parked sales, register names, till audit events, cash withdrawals and
 * cash deposits. It merges them into one list of Row records sorted newest first, then hands the
 * results to the FX thread. There they replace rows, the operator table and the cached register
 * names, and the signals are recomputed. A generation counter lets only the most recent load write
 * to the screen. The log tab shows rows through a FilteredList driven by a set of hidden event
 * kinds, and CSV and PDF export use exactly the rows that filter lets through.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.AuditEventResponse;
import bg.market.desktop.dto.CashDepositResponse;
import bg.market.desktop.dto.CashWithdrawalCategory;
import bg.market.desktop.dto.CashWithdrawalResponse;
import bg.market.desktop.dto.ControlDtos;
import bg.market.desktop.dto.RegisterResponse;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.printing.ControlLogPdf;
import bg.market.desktop.ui.staff.LeaveRequestsReviewPane;

import com.fasterxml.jackson.databind.JavaType;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

/**
 * Контрол по период - всичко, което стана на касите, събрано от няколко
 * източника: отчетните събития, изведените и въведените суми, неуспешните
 * входове, промените на цени и сливанията на артикули.
 *
 * Таб "Дневник" съдържа:
 *   - филтър с отметки по вид събитие;
 *   - брояч „Показани X от Y събития".
 *
 * Филтърът е FilteredList върху rows - при смяна само на филтъра
 * rows не се презареждат.
 */
public final class ControlLogView extends ModulePage {

    /** Ключът на тази страница. */
    static final String MODULE_KEY = "control";

    /**
     * Section keys passed to addSection in the constructor, one for each tab, together with the
     * visible tab title.
     */
    static final String SIGNALS = "signals";
    static final String OPERATORS = "operators";
    static final String LOG = "log";
    static final String STOCK_TAKES = "stockTakes";
    static final String LEAVES = "leaveRequests";
    static final String LOG_TOOLTIP = "Какво се е случило на касата: изтрити редове и сметки, отстъпки, "
            + "изведени и въведени суми, отворени и затворени смени.";

    /** Ширина на полетата за дата */
    private static final double PICKER_WIDTH = 100;

    /** Ширина на филтъра по вид събитие. */
    private static final double FILTER_WIDTH = 260;

    /**
     * Shown in the counter while a load is running; applyFilter replaces it once the accepted load
     * has published its rows.
     */
    private static final String LOADING_TEXT = "Зареждане…";

    /**
     * DAY is used for display, the CSV date column, dialog headers and as the strict fallback
     * pattern in the lenient converter; TIME formats the clock part in the system time zone.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Serves both as the master checkbox text and as the filter button text whenever no present
     * kind is hidden; syncChecks also uses it as a fallback.
     */
    private static final String ALL_EVENTS = "Всички събития";
    /** Видимият вид събитие за изведената сума от касата. */
    private static final String CASH_OUT_LABEL = "Изведена сума";
    /** Видимият вид събитие за въведена сума в касата. */
    private static final String CASH_IN_LABEL = "Въведена сума";

    /** Конвертор, който приема и дати само с цифри (ddMMyyyy или ddMMyy). */
    private static final StringConverter<LocalDate> LENIENT_DATE_CONVERTER =
            new StringConverter<>() {
                // A cleared picker shows an empty field instead of failing on a null date.
                @Override public String toString(LocalDate date) {
                    return date == null ? "" : DAY.format(date);
                }

                // After all separators are stripped, eight digits are read as day, month and
                // four-digit year, and six digits as day, month and two-digit year. Any other
                // digit count must match dd.MM.yyyy exactly on the trimmed text.
                @Override public LocalDate fromString(String text) {
                    if (text == null || text.isBlank()) return null;
                    // Removing every non-digit accepts dots, slashes, dashes or spaces as
                    // separators, and also no separator at all.
                    String digitsOnly = text.replaceAll("[^0-9]", "");
                    try {
                        if (digitsOnly.length() == 8) {
                            return LocalDate.parse(digitsOnly, DateTimeFormatter.ofPattern("ddMMyyyy"));
                        }
                        if (digitsOnly.length() == 6) {
                            // The two-digit year pattern resolves years into the 2000–2099 range,
                            // as java.time does for "yy".
                            return LocalDate.parse(digitsOnly, DateTimeFormatter.ofPattern("ddMMyy"));
                        }
                        return LocalDate.parse(text.trim(), DAY);
                    } catch (DateTimeParseException e) {
                        // Unparseable text gives null instead of an exception; reload then treats
                        // a null start as today and a null end as the start.
                        return null;
                    }
                }
            };

    /**
     * The single client for every GET and PUT on this page; the review panes and the extra-signal
     * source receive the same instance.
     */
    private final ApiClient api;
    private final StockTakeReviewPane reviewPane;
    private final LeaveRequestsReviewPane leavePane;

    /** Един ред от контролния списък. */
    record Row(Instant at, String event, String operator, UUID registerId, UUID saleId,
               String article, BigDecimal quantity, BigDecimal amount, String details) {
    }

    /**
     * In relative mode these pickers are overwritten on each reload through showPeriod, so what
     * they show always matches the period that was requested.
     */
    private final DatePicker fromPicker = new DatePicker();
    private final DatePicker toPicker = new DatePicker();
    /** Бутоните по-долу пазят периода в дни спрямо днес; дата от ръка го прекратява. */
    private boolean relativePeriod = true;
    /**
     * The defaults 6 and 0 mean today plus the six previous days, the same period the "7 дни"
     * button sets.
     */
    private int fromDaysAgo = 6;
    private int toDaysAgo = 0;
    /**
     * True only while showPeriod is writing the pickers. Setting a picker value fires its action
     * handler, so without this flag every programmatic change would switch off relative mode and
     * start a second reload.
     */
    private boolean adjustingPeriod;
    /** Всяко зареждане в своя нишка се сравнява и само последното пише на екрана. */
    private int loadGeneration;
    /** Падащият филтър по вид събитие. */
    private final MenuButton eventFilter = new MenuButton();
    /** Главният CheckBox „Всички събития“. */
    private final CheckBox allEventsCheck = new CheckBox(ALL_EVENTS);
    /** Отметките по вид събитие. */
    private final Map<String, CheckBox> kindChecks = new LinkedHashMap<>();
    /** Скритите видове събития. */
    private final Set<String> hiddenKinds = new HashSet<>();
    /**
     * Its items are visibleRows, set in buildTable, so it only ever shows rows that the kind
     * filter passes.
     */
    private final TableView<Row> table = new TableView<>();
    /**
     * All rows of the last accepted load, replaced as a whole with setAll; the signals tab, the
     * counts and the filter menu are all computed from it.
     */
    private final ObservableList<Row> rows = FXCollections.observableArrayList();
    /** FilteredList показва само нескритите редове. */
    private final FilteredList<Row> visibleRows = new FilteredList<>(rows);
    /** „Показани X от Y събития". */
    private final Label countLabel = new Label();
    /**
     * Disabled when a load starts and enabled again only by the FX callback of a load that is
     * still the latest one.
     */
    private final Button refresh = new Button("Обнови");

    /** Кеш id→име на каса, за да се показват по-четимо вместо само id. */
    private final Map<UUID, String> registerNames = new HashMap<>();

    /** Видимите имена на видовете събития, по които се търси. */
    private static final String LOGIN_FAILED_LABEL = "Неуспешен вход";
    /**
     * Compared against Row.event. Price rows get this text locally, but for audit-event rows the
     * event is the server's typeLabel, so the count and report labels must equal that text exactly
     * for the signals tab to find them.
     */
    private static final String PRICE_CHANGED_LABEL = "Променена цена";
    private static final String CASH_COUNTED_LABEL = "Междинно преброяване на касата";

    /**
     * Audit rows with this label become report cards in the signals tab; their details are split
     * at the first " - ".
     */
    private static final String REPORT_PRINTED_LABEL = "Пуснат отчет";

    /**
     * Used for signal times instead of TIME when the loaded period spans more than one day, so
     * each time also carries its day and month.
     */
    private static final DateTimeFormatter COUNT_DAY_TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm");

    /** Таб „По оператори" - обобщени редове по продавач. */
    private final TableView<ControlDtos.OperatorSummary> operatorTable = new TableView<>();

    /** Таб „Сигнали" - натрупаните проблеми. */
    private final VBox signalsBox = new VBox(8);

    /** Последно заредените данни - от тях се събират сигналите. */
    private List<ControlDtos.OperatorSummary> operators = List.of();
    /**
     * Parked sales held for more than two hours. They are fetched without the period or the place,
     * so they reflect the current state rather than the chosen range.
     */
    private List<SaleResponse> staleParked = List.of();

    /** Допълнителните сигнали от касите и склада. */
    private List<ControlExtraSignals.Signal> extraSignals = List.of();
    /**
     * The period of the last accepted load. Headings, export file names and the operator card use
     * it rather than the pickers, which may already show a range that has not finished loading.
     */
    private LocalDate loadedFrom = LocalDate.now();
    private LocalDate loadedTo = LocalDate.now();

    /** Изборът на обект. */
    private final LocationPicker place = new LocationPicker(true,
            "Контрол по обект: дневникът от касите, операторите и сигналите от касите и от склада. "
            + "Входовете, цените, внесените и изведените суми, резервните сметки и дневниците БАБХ са на цялата "
            + "верига. Оператор на каси в два обекта се показва и в двата - това са цифрите на всеки обект, не "
            + "дублиране.");
    /** Обектът, по който данните са реално филтрирани; null - цялата верига. */
    private UUID shownPlace;
    /**
     * Replaced after each accepted load by LocationPicker.appliedName; it is only shown while the
     * place picker is visible.
     */
    private String shownPlaceName = "цялата верига";

    /** Източникът на допълнителните сигнали ({@link ControlExtraSignals}). */
    private final ControlExtraSignals extraSource;

    /**
     * Изгражда страницата Контрол с разделите Сигнали, Инвентаризации,
     * Отпуски, По оператори и Дневник.
     *
     * @param api API клиентът, през който се зареждат данните
     */
    public ControlLogView(ApiClient api) {
        // Everything the constructor builds is attached to this page's module key through the base
        // class.
        super(MODULE_KEY);
        this.api = api;
        // The extra-signal source shares the page's API client; reload calls it after the other
        // sources so it can receive the price changes and register names.
        this.extraSource = new ControlExtraSignals(api);
        // Both review panes report through the page's banner, so their errors appear in the same
        // status line as the log's.
        this.reviewPane = new StockTakeReviewPane(api, this::showStatus);
        this.leavePane = new LeaveRequestsReviewPane(api, this::showStatus);
        // The period bar is built first because its pickers, buttons and place picker are shared
        // by every tab through setActions.
        buildPeriod();
        ScrollPane signalsScroll = new ScrollPane(signalsBox);
        signalsScroll.setFitToWidth(true);

        Button limitsButton = new Button("Прагове");
        limitsButton.setOnAction(e -> editLimits());
        // The thresholds button belongs only to the signals tab, since the thresholds drive the
        // extra signals shown there.
        addSection(SIGNALS, "Сигнали", signalsScroll).actions(limitsButton);
        // Заглавието на таба се обновява според броя на чакащите инвентаризации.
        Section stockTakes = addSection(STOCK_TAKES, "Инвентаризации", reviewPane)
                .actions(reviewPane.actions());
        // Each time the stock-take pane reports a new waiting count, the tab title is rebuilt from
        // it.
        reviewPane.onCount(waiting ->
                stockTakes.tab().setText(StockTakeReviewPane.sectionTitle(waiting)));

        Section leaves = addSection(LEAVES, "Отпуски", leavePane)
                .actions(leavePane.actions());
        // Same title update for leave requests, driven by the leave pane's own count callback.
        leavePane.onCount(waiting ->
                leaves.tab().setText(LeaveRequestsReviewPane.sectionTitle(waiting)));

        addSection(OPERATORS, "По оператори", buildOperatorTable());
        // Only the log tab gets the Excel and PDF buttons and the explanatory tooltip.
        addSection(LOG, "Дневник", buildLogPage()).actions(buildLogActions())
                .tooltip(LOG_TOOLTIP);

        // Първото зареждане се отлага чрез StartupLoads.
        StartupLoads.later(this::refresh);
    }

    // --- Таб „По оператори" ---------------------------------------------------------

    private TableView<ControlDtos.OperatorSummary> buildOperatorTable() {
        // Shown when the last load returned no operator summaries, including when that source
        // failed.
        operatorTable.setPlaceholder(new Label("Няма събития за избрания период."));
        // Several cells stay blank instead of showing zero: hours when missing or zero, cash ±
        // when no shift was closed, counts when there were none. For example, 3 removed lines on
        // 40 bills show "3 (8 %)", because 7.5 rounds to 8.
        operatorTable.getColumns().setAll(List.of(
                opColumn("Оператор", 150, o -> o.operator()),
                opNum("Сметки", 60, o -> String.valueOf(o.bills())),
                opNum("Оборот", 80, o -> money(o.revenue())),
                opNum("Часове", 60, o -> o.hoursWorked() == null || o.hoursWorked().signum() == 0
                        ? "" : qty(o.hoursWorked())),
                opNum("Изтрити редове", 95, o -> o.linesRemoved()
                        + (o.bills() > 0 && o.linesRemoved() > 0
                                ? " (" + percent(o.linesRemoved(), o.bills()) + ")" : "")),
                opNum("Пром. кол.", 70, o -> String.valueOf(o.quantityChanges())),
                opNum("Изтрити сметки", 95, o -> o.cancelledBills()
                        + (o.cancelledBills() > 0 ? " · " + money(o.cancelledValue()) : "")),
                opNum("Отм. плащания", 90, o -> String.valueOf(o.paymentsCancelled())),
                opNum("Сторна", 80, o -> o.returns()
                        + (o.quickReturns() > 0 ? " (" + o.quickReturns() + " бързи)" : "")),
                opNum("Отстъпки", 90, o -> o.discounts()
                        + (o.discounts() > 0 ? " · " + money(o.discountsValue()) : "")),
                opNum("Чекмедже", 70, o -> String.valueOf(o.drawerOpenings())),
                opNum("Под себест.", 75, o -> String.valueOf(o.belowCostSales())),
                opNum("Каса ±", 80, o -> o.shiftsClosed() == 0 ? "" : money(o.cashDifferenceTotal())),
                opNum("Преброявания", 95, o -> o.cashCounts() == 0 ? ""
                        : o.cashCounts() + (o.cashCountsShort() == 0 ? ""
                                : " · липса до " + money(o.largestCountShortage()))),
                opColumn("Сигнали", 320, o -> String.join(" ", o.alerts()))));
        // Ред с проблем се оцветява (червено/жълто според нивото).
        operatorTable.setRowFactory(tv -> new TableRow<>() {
            // Table rows are reused, so the style is reset for empty rows and for rows without an
            // alert level; otherwise an old highlight would stay.
            @Override protected void updateItem(ControlDtos.OperatorSummary item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setStyle(""); }
                else if ("bad".equals(item.alertLevel())) { setStyle("-fx-background-color: #fde2e1;"); }
                else if ("warn".equals(item.alertLevel())) { setStyle("-fx-background-color: #fff3cd;"); }
                else { setStyle(""); }
                // The handler is set again on every update; a double click opens the operator card
                // only on a row that holds an item.
                setOnMouseClicked(e -> {
                    if (e.getClickCount() == 2 && !isEmpty()) showOperator(getItem());
                });
            }
        });
        return operatorTable;
    }

    /**
     * The value function is applied once, when the cell asks for its value, into a plain property.
     * The cell shows a snapshot of the summary and does not track later changes.
     */
    private static TableColumn<ControlDtos.OperatorSummary, String> opColumn(
            String title, double width, Function<ControlDtos.OperatorSummary, String> value) {
        TableColumn<ControlDtos.OperatorSummary, String> col = new TableColumn<>(title);
        col.setPrefWidth(width);
        col.setCellValueFactory(data -> new SimpleStringProperty(value.apply(data.getValue())));
        return col;
    }

    private static TableColumn<ControlDtos.OperatorSummary, String> opNum(
            String title, double width, Function<ControlDtos.OperatorSummary, String> value) {
        TableColumn<ControlDtos.OperatorSummary, String> col = opColumn(title, width, value);
        // Numeric columns differ from text columns only in being right-aligned.
        col.setStyle("-fx-alignment: CENTER-RIGHT;");
        return col;
    }

    /**
     * A zero whole gives an empty string instead of dividing by zero; 1 of 3 gives "33 %".
     */
    private static String percent(int part, int whole) {
        return whole == 0 ? "" : (Math.round(100.0 * part / whole) + " %");
    }

    /** Подробна карта на един оператор. */
    private void showOperator(ControlDtos.OperatorSummary o) {
        // Builds the plain-text card for one operator, shown read-only in an information dialog.
        StringBuilder sb = new StringBuilder();
        sb.append("Сметки: ").append(o.bills()).append(" за ").append(money(o.revenue())).append(" €\n");
        // The hours line appears only for a positive value, matching the blank Часове cell in the
        // table.
        if (o.hoursWorked() != null && o.hoursWorked().signum() > 0) {
            sb.append("На касата: ").append(qty(o.hoursWorked())).append(" ч\n");
        }
        sb.append("Изтрити редове: ").append(o.linesRemoved())
                .append(" (").append(money(o.linesRemovedValue())).append(" €)\n");
        sb.append("Променени количества: ").append(o.quantityChanges()).append('\n');
        sb.append("Изтрити сметки: ").append(o.cancelledBills())
                .append(" (").append(money(o.cancelledValue())).append(" €)\n");
        sb.append("Отменени плащания: ").append(o.paymentsCancelled()).append('\n');
        sb.append("Сторна: ").append(o.returns()).append(" (").append(money(o.returnsValue()))
                .append(" €), бързи: ").append(o.quickReturns()).append('\n');
        sb.append("Анулирани продажби: ").append(o.voids()).append('\n');
        sb.append("Отстъпки: ").append(o.discounts()).append(" (")
                .append(money(o.discountsValue())).append(" €)\n");
        sb.append("Чекмедже без продажба: ").append(o.drawerOpenings()).append('\n');
        sb.append("Продажби под себестойност: ").append(o.belowCostSales()).append('\n');
        sb.append("Затворени смени: ").append(o.shiftsClosed())
                .append(", касова разлика общо: ").append(money(o.cashDifferenceTotal())).append(" €\n");
        // The shortage details are appended only when at least one count came out short.
        sb.append("Междинни преброявания: ").append(o.cashCounts())
                .append(o.cashCountsShort() == 0 ? "" : ", с липса: " + o.cashCountsShort()
                        + ", най-голяма липса: " + money(o.largestCountShortage()) + " €")
                .append('\n');
        if (!o.alerts().isEmpty()) {
            sb.append("\nСИГНАЛИ:\n");
            o.alerts().forEach(a -> sb.append("⚠ ").append(a).append('\n'));
        }
        TextArea text = new TextArea(sb.toString());
        text.setEditable(false);
        text.setWrapText(true);
        text.setPrefRowCount(16);
        text.setPrefColumnCount(50);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "", ButtonType.CLOSE);
        alert.setTitle(o.operator());
        // The header shows the loaded period, not whatever the pickers currently show.
        alert.setHeaderText(o.operator() + " · " + DAY.format(loadedFrom)
                + " - " + DAY.format(loadedTo));
        alert.getDialogPane().setContent(text);
        // The dialog is owned by the page's window only when the page is attached to a scene.
        if (getScene() != null) alert.initOwner(getScene().getWindow());
        alert.showAndWait();
    }

    // --- Таб „Сигнали" ----------------------------------------------------------

    /**
     * Пресмята сигналите от зареденото - рутината се вижда моментално,
     * без да се пулят дневниците.
     */
    private void renderSignals() {
        // Rebuilt from scratch after each accepted load. The order is: heading, stale parked
        // sales, extra signals, cash counts and printed reports, operator alerts, failed logins,
        // below-cost sales, price changes, or a placeholder if nothing was found.
        signalsBox.getChildren().clear();
        List<Node> items = new ArrayList<>();

        // Забравени резервни сметки
        if (!staleParked.isEmpty()) {
            // One card per stale parked sale. The label is quoted only when it is not blank, and
            // the holder falls back to the cashier's name when parkedBy is null.
            for (SaleResponse s : staleParked) {
                items.add(signal("#c0392b", "Резервна сметка над 2 часа: "
                        + money(s.totalAmount()) + " €"
                        + (s.parkedLabel() == null || s.parkedLabel().isBlank()
                                ? "" : " „" + s.parkedLabel() + "“")
                        + ", задържана от " + nullToEmpty(
                                s.parkedBy() == null ? s.cashierName() : s.parkedBy())
                        + (s.parkedAt() == null ? "" : " в "
                                + TIME.format(s.parkedAt().atZone(ZoneId.systemDefault())))
                        + " - върни я и я приключи, или я анулирай."));
            }
        }
        // Допълнителните сигнали, първо най-сериозните; неправдоподобните
        // преброявания се запомнят, за да не се показват втори път по-долу.
        Set<Instant> implausible = new HashSet<>();
        // Extra signals are sorted by severity (bad 0, warn 1, anything else 2), then by time with
        // missing times last.
        extraSignals.stream().sorted(Comparator
                        .comparing((ControlExtraSignals.Signal s) ->
                                "bad".equals(s.level()) ? 0 : "warn".equals(s.level()) ? 1 : 2)
                        .thenComparing(ControlExtraSignals.Signal::at,
                                Comparator.nullsLast(Comparator.naturalOrder())))
                .forEach(s -> {
                    // The instants of implausible counts are stored so that the log row with
                    // exactly the same instant is skipped further down; the match needs equal
                    // Instant values.
                    if ("IMPLAUSIBLE_COUNT".equals(s.kind()) && s.at() != null) {
                        implausible.add(s.at());
                    }
                    // The colour follows the level. The third argument to ControlPlace.text is
                    // true only when the place picker is visible and the data are not restricted
                    // to one place.
                    items.add(signal("bad".equals(s.level()) ? "#c0392b"
                            : "warn".equals(s.level()) ? "#b7791f" : "#555555",
                            ControlPlace.text(s.text(), s.place(),
                                    place.node().isVisible() && shownPlace == null,
                                    TillContext::nameOf)));
                });
        // Междинните преброявания и пуснатите отчети от дневника, по време.
        boolean severalDays = !loadedFrom.equals(loadedTo);
        // Keeps only cash-count and printed-report rows, drops counts already shown as
        // implausible, and lists the rest oldest first.
        rows.stream()
                .filter(r -> CASH_COUNTED_LABEL.equals(r.event())
                        || REPORT_PRINTED_LABEL.equals(r.event()))
                .filter(r -> !CASH_COUNTED_LABEL.equals(r.event())
                        || !implausible.contains(r.at()))
                .sorted(Comparator.comparing(Row::at))
                .forEach(r -> {
                    // Only the time is shown for a single-day period, and day, month and time for
                    // a longer one.
                    String when = (severalDays ? COUNT_DAY_TIME : TIME)
                            .format(r.at().atZone(ZoneId.systemDefault()));
                    if (REPORT_PRINTED_LABEL.equals(r.event())) {
                        // details е „<отчет> - <изход>“.
                        String details = nullToEmpty(r.details());
                        // With details "Z-отчет - отпечатан", report becomes "Z-отчет" and outcome
                        // "отпечатан". If " - " is missing or at the start, the report is called
                        // "отчет" and the whole text is the outcome.
                        int cut = details.indexOf(" - ");
                        String report = cut > 0 ? details.substring(0, cut) : "отчет";
                        String outcome = cut > 0 ? details.substring(cut + 3) : details;
                        // A report whose outcome says it was not printed gets the warning colour;
                        // other reports get the neutral one.
                        items.add(signal(outcome.contains("НЕ е отпечатан") ? "#b7791f" : "#555555",
                                when + " " + nullToEmpty(r.operator())
                                        + " пусна „" + report + "“: " + outcome + "."));
                        // Returning here ends the lambda for report rows so they skip the
                        // cash-count handling below.
                        return;
                    }
                    // The colour follows the sign of the amount: negative uses the same colour as
                    // "bad" signals, positive the warning colour, and zero or missing a third
                    // colour. For example, -5 counts as negative.
                    int sign = r.amount() == null ? 0 : r.amount().signum();
                    // The split with limit 2 keeps only the text before the first "; ", so any
                    // further detail stays in the log.
                    String outcome = nullToEmpty(r.details()).split("; ", 2)[0]; // само първата част
                    items.add(signal(sign < 0 ? "#c0392b" : (sign > 0 ? "#b7791f" : "#2e7d32"),
                            "Междинно преброяване " + when
                                    + " (" + nullToEmpty(r.operator())
                                    + (r.registerId() == null ? ""
                                    : ", каса „" + registerName(r.registerId()) + "“") + "): " + outcome + "."));
                });
        // Проблемите по оператори - в същия списък, оцветени по сериозност
        for (ControlDtos.OperatorSummary o : operators) {
            // Each alert becomes its own card, coloured by the operator's overall level: "bad"
            // gets the strong colour and any other level the warning colour.
            for (String a : o.alerts()) {
                items.add(signal("bad".equals(o.alertLevel()) ? "#c0392b" : "#b7791f",
                        o.operator() + ": " + a));
            }
        }
        // Неуспешните входове - само броят и кой ги е опитвал
        long failedLogins = rows.stream().filter(r -> LOGIN_FAILED_LABEL.equals(r.event())).count();
        // Attempts are grouped by user name in a TreeMap, so names appear sorted and a missing
        // name is grouped under an empty key. Five or more failures in total switch the card to
        // the strong colour.
        if (failedLogins > 0) {
            Map<String, Long> byUser = new TreeMap<>();
            rows.stream().filter(r -> LOGIN_FAILED_LABEL.equals(r.event()))
                    .forEach(r -> byUser.merge(nullToEmpty(r.operator()), 1L, Long::sum));
            String who = byUser.entrySet().stream()
                    .map(e -> e.getKey() + " ×" + e.getValue())
                    .collect(Collectors.joining(", "));
            items.add(signal(failedLogins >= 5 ? "#c0392b" : "#b7791f",
                    failedLogins + " неуспешни опита за вход (" + who + ")."));
        }
        // Продажбите под себестойност - сигнал, насочен към дневника.
        long belowCost = rows.stream()
                .filter(r -> "Продажба под себестойност".equals(r.event())).count();
        // Below-cost sales are counted by their event text, which is written here as a literal
        // rather than a constant.
        if (belowCost > 0) {
            items.add(signal("#b7791f", belowCost + " продажби под себестойност - виж Дневник → „Продажба под себестойност“."));
        }
        // Промените на цени - подробностите са в дневника.
        long priceChanges = rows.stream()
                .filter(r -> PRICE_CHANGED_LABEL.equals(r.event())).count();
        // Only the number of changes is shown; the old and new prices are in the log rows.
        if (priceChanges > 0) {
            items.add(signal("#555555", priceChanges
                    + " промени на цени в периода - в Дневника с кой, кога, от колко на колко."));
        }
        // Празно е добра новина - да не изглежда като счупен списък
        if (items.isEmpty()) {
            // Shown only when no other card was added, so an empty period is not mistaken for a
            // broken list.
            Label none = new Label("Нищо не стои настрана в този период.");
            none.getStyleClass().add("text-muted");
            items.add(none);
        }
        // The event count is rows.size(), so it counts every loaded row whatever the kind filter
        // hides. The place name is added only while the place picker is visible.
        Label heading = new Label("Период " + DAY.format(loadedFrom) + " - " + DAY.format(loadedTo)
                + " · " + rows.size() + " събития · " + operators.size() + " оператори"
                + (place.node().isVisible() ? " · " + shownPlaceName : ""));
        heading.getStyleClass().add("kpi");
        signalsBox.getChildren().add(heading);
        signalsBox.getChildren().addAll(items);
    }

    /** Един сигнал като карта с цветна лента отляво. */
    private static Node signal(String color, String text) {
        // Each card is a wrapping label at full width, with a 5-pixel left border in the given
        // colour.
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setStyle("-fx-padding: 8 12 8 12; -fx-background-color: white; "
                + "-fx-background-radius: 6; -fx-border-color: " + color + "; "
                + "-fx-border-width: 0 0 0 5; -fx-border-radius: 6;");
        return label;
    }

    /**
     * Записва видимите редове в CSV за Excel - UTF-8 с BOM и {@code ;} за
     * разделител. Резултатът се съобщава в лентата за състояние.
     */
    private void exportCsv() {
        // With nothing visible the user gets a status message and no file dialog opens.
        if (visibleRows.isEmpty()) {
            showStatus("Няма събития за записване.", true);
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Запази Контрол за Excel");
        // The default file name uses the loaded period in ISO form, so it matches the rows being
        // exported.
        chooser.setInitialFileName("kontrol-" + loadedFrom + "-" + loadedTo + ".csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV за Excel", "*.csv"));
        // The dialog has no owner window when the page is not attached to a scene; a null result
        // means the dialog was cancelled.
        File file = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) return;  // user canceled dialog

        StringBuilder sb = new StringBuilder();
        // The byte-order mark lets Excel detect UTF-8. Semicolons separate the fields because
        // amounts and quantities use a decimal comma, and each line ends with CRLF.
        sb.append('\ufeff').append("Дата;Час;Събитие;Оператор;Каса;Сметка;Артикул;Количество;Сума;Подробности\r\n");
        for (Row r : visibleRows) {
            // Columns follow Row in the same order as the table: local date and time, register
            // name or short id, short sale id, then quantity and money with decimal commas.
            sb.append(DAY.format(r.at().atZone(ZoneId.systemDefault()))).append(';')
                    .append(TIME.format(r.at().atZone(ZoneId.systemDefault()))).append(';')
                    .append(csv(r.event())).append(';')
                    .append(csv(r.operator())).append(';')
                    .append(csv(registerName(r.registerId()))).append(';')
                    .append(shortId(r.saleId())).append(';')
                    .append(csv(r.article())).append(';')
                    .append(qty(r.quantity())).append(';')
                    .append(money(r.amount())).append(';')
                    .append(csv(r.details())).append("\r\n");
        }
        try {
            SimulationGuard.checkFile();
            // writeString creates the file or replaces its contents.
            Files.writeString(file.toPath(), sb.toString(), StandardCharsets.UTF_8);
            showStatus("Записано: " + file.getName(), false);
        } catch (IOException e) {
            showStatus("Файлът не може да се запише: " + e.getMessage(), true);
        }
    }

    /**
     * Прави PDF от видимите редове във временен файл и го отваря
     * със системната програма.
     */
    private void exportPdf() {
        if (visibleRows.isEmpty()) {
            showStatus("Няма събития за отпечатване.", true);
            return;
        }
        // The visible rows and the period are copied on the FX thread, because the worker must not
        // read the observable lists while a reload may be replacing them.
        List<Row> snapshot = new ArrayList<>(visibleRows);
        LocalDate from = loadedFrom;
        LocalDate to = loadedTo;
        // The progress message stays until the worker posts a success or error status back through
        // Platform.runLater.
        banner().progress("Подготвяне на PDF…");
        Thread worker = new Thread(() -> {
            try {
                SimulationGuard.checkFile();
                // The PDF goes to a temporary file marked deleteOnExit, so it is removed when the
                // application exits, not when the viewer closes.
                Path file = Files.createTempFile("kontrol-", ".pdf");
                ControlLogPdf.write(file.toFile(), from, to, ControlLogPdf.lines(snapshot, r ->
                        new ControlLogPdf.Line(r.at(), r.event(), r.operator(), registerName(r.registerId()),
                                r.article(), r.quantity(), r.amount(), r.details())));
                file.toFile().deleteOnExit();
                // Desktop.open hands the file to the system's default PDF program.
                Desktop.getDesktop().open(file.toFile());
                Platform.runLater(() -> showStatus("PDF-ът е отворен за печат.", false));
            } catch (Exception e) {
                Platform.runLater(() -> showStatus("PDF-ът не може да се направи: "
                        + e.getMessage(), true));
            }
        }, "control-log-pdf");
        // A daemon thread does not keep the application alive if it exits while the PDF is being
        // built.
        worker.setDaemon(true);
        worker.start();
    }

    /** Поле за CSV: в кавички, ако съдържа ; или кавичка; новите редове стават интервали. */
    private static String csv(String value) {
        // A null value becomes an empty field, so columns never shift.
        if (value == null) return "";
        // Embedded quotes are doubled and line breaks become spaces, so one record stays on one
        // line. For example, a;"b" becomes "a;""b""".
        String escaped = value.replace("\"", "\"\"")
                .replace("\r", " ").replace("\n", " ");
        // A field is quoted only when it contains a semicolon or a quote; plain values are written
        // as they are.
        return (escaped.contains(";") || escaped.contains("\""))
                ? "\"" + escaped + "\"" : escaped;
    }

    private void buildPeriod() {
        fromPicker.setPrefWidth(PICKER_WIDTH);
        toPicker.setPrefWidth(PICKER_WIDTH);
        fromPicker.setConverter(LENIENT_DATE_CONVERTER);
        toPicker.setConverter(LENIENT_DATE_CONVERTER);
        Button today = new Button("Днес");
        // Each preset stores days-ago offsets: Днес (0, 0), Вчера (1, 1), 7 дни (6, 0), 30 дни
        // (29, 0), each counting today as day 0.
        today.setOnAction(e -> setRelativePeriod(0, 0));
        Button yesterday = new Button("Вчера");
        yesterday.setOnAction(e -> setRelativePeriod(1, 1));
        Button week = new Button("7 дни");
        week.setOnAction(e -> setRelativePeriod(6, 0));
        Button month = new Button("30 дни");
        month.setOnAction(e -> setRelativePeriod(29, 0));
        refresh.getStyleClass().add("accent");
        // Refresh reloads only the period data; the full refresh() also reloads the places and
        // both review panes.
        refresh.setOnAction(e -> reload());
        // Дата, въведена на ръка, прекратява относителния период.
        fromPicker.setOnAction(e -> periodTypedByHand());
        toPicker.setOnAction(e -> periodTypedByHand());
        // Смяна на обекта презарежда данните.
        place.onChange(this::reload);
        HBox period = new HBox(6, new Label("От:"), fromPicker, new Label("до:"), toPicker,
                today, yesterday, week, month, place.node(), refresh);
        period.setAlignment(Pos.CENTER_LEFT);
        // The period bar is handed to setActions, the page-level actions area.
        setActions(period);
    }

    /** Разделът Дневник: филтър по вид събитие и таблицата. */
    private Node buildLogPage() {
        eventFilter.setText(ALL_EVENTS);
        eventFilter.setPrefWidth(FILTER_WIDTH);
        // The master box never cycles to indeterminate on a click; only syncChecks sets that state
        // to show a partial selection.
        allEventsCheck.setAllowIndeterminate(false);
        // Checking the master box shows every kind. Unchecking it hides every kind currently in
        // the menu. Either way the individual boxes and the filter are updated afterwards.
        allEventsCheck.setOnAction(e -> {
            if (allEventsCheck.isSelected()) {
                hiddenKinds.clear();
            } else {
                hiddenKinds.addAll(kindChecks.keySet());
            }
            syncChecks();
            applyFilter();
        });
        countLabel.getStyleClass().addAll("text-muted", "text-bold");
        HBox filter = new HBox(6, new Label("Показвай:"), eventFilter, countLabel);
        // The margin separates the counter from the filter button.
        HBox.setMargin(countLabel, new Insets(0, 0, 0, 10));
        filter.setAlignment(Pos.CENTER_LEFT);
        VBox page = new VBox(6, filter, buildTable());
        // The table takes all extra vertical space in the log tab.
        VBox.setVgrow(table, Priority.ALWAYS);
        return page;
    }

    /** Редакцията на праговете. */
    private void editLimits() {
        ControlExtraSignals.Limits now = extraSource.limits();
        // The fields are prefilled from extraSource.limits(). Trailing zeros are stripped so that
        // a stored 500.00 shows as 500.
        TextField cash = limitField(now.cashHigh().stripTrailingZeros().toPlainString());
        TextField implausible = limitField(now.implausibleMin().stripTrailingZeros().toPlainString());
        TextField stock = limitField(now.stockThreshold().stripTrailingZeros().toPlainString());
        TextField oldReturn = limitField(String.valueOf(now.oldReturnHours()));
        TextField backup = limitField(String.valueOf(now.backupMaxHours()));
        TextField sync = limitField(String.valueOf(now.syncMaxMinutes()));
        TextField disk = limitField(String.valueOf(now.diskLowMb()));

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(6);
        // The row labels pair with the fields array by index, so both arrays must keep the same
        // length and order.
        String[][] rowsText = {
                {"Много пари в касата над", "€"},
                {"Неправдоподобно преброяване: разлика поне",
                        "€ (и поне половината от очакваното)"},
                {"Голямо отписване / разлика при ревизия от", "€"},
                {"Сторно на стар бон: по-късно от", "часа след продажбата"},
                {"Архивът е стар след", "часа"},
                {"Каса без синхронизация над", "минути"},
                {"Малко място на диска под", "MB"}};
        TextField[] fields = {cash, implausible, stock, oldReturn, backup, sync, disk};
        for (int i = 0; i < fields.length; i++) {
            grid.addRow(i, new Label(rowsText[i][0]), fields[i], new Label(rowsText[i][1]));
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Прагове на сигналите");
        dialog.setHeaderText("Еднакви за всички каси в магазина.");
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (getScene() != null) dialog.initOwner(getScene().getWindow());

        // Any result other than OK, including closing the window, leaves the thresholds unchanged.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        // A LinkedHashMap keeps the keys in the order they are put into the request body.
        Map<String, Object> body = new LinkedHashMap<>();
        try {
            // Every field must parse as a positive number. The four counts must also be whole:
            // "1,5" hours gives 1.5, intValueExact throws ArithmeticException, and one catch
            // reports it along with any NumberFormatException.
            body.put("cashHigh", positive(cash.getText()));
            body.put("implausibleMin", positive(implausible.getText()));
            body.put("stockThreshold", positive(stock.getText()));
            body.put("oldReturnHours", positive(oldReturn.getText()).intValueExact());
            body.put("backupMaxHours", positive(backup.getText()).intValueExact());
            body.put("syncMaxMinutes", positive(sync.getText()).intValueExact());
            body.put("diskLowMb", positive(disk.getText()).intValueExact());
        } catch (RuntimeException bad) {
            showStatus("Праговете трябва да са положителни числа (часовете, минутите и MB - цели).", true);
            return;
        }
        // The PUT runs off the FX thread. On success the page reloads so the signals are
        // recomputed against the new thresholds.
        Thread save = new Thread(() -> {
            try {
                api.put("/api/audit-events/settings", body, Object.class);
                Platform.runLater(() -> {
                    showStatus("Праговете са записани.", false);
                    reload();
                });
            } catch (RuntimeException e) {
                Platform.runLater(() -> showStatus("Праговете не се записаха: " + e.getMessage(), true));
            }
        }, "control-limits-save");
        // Daemon, like the other workers on this page.
        save.setDaemon(true);
        save.start();
    }

    private static TextField limitField(String value) {
        TextField field = new TextField(value);
        field.setPrefColumnCount(7);
        return field;
    }

    /** Точно положителна стойност; всичко друго получава по-горе обясним отказ, не 0 в настройките. */
    private static BigDecimal positive(String text) {
        // Spaces are removed and a comma becomes a dot, so "1 000,50" parses as 1000.50. Zero or a
        // negative value is rejected with NumberFormatException.
        BigDecimal value = new BigDecimal(text.trim().replace(" ", "").replace(',', '.'));
        if (value.signum() <= 0) throw new NumberFormatException("not positive");
        return value;
    }

    /** Бутоните за износ на дневника в Excel и PDF. */
    private Node buildLogActions() {
        Button csv = new Button("Excel");
        csv.setOnAction(e -> exportCsv());
        Button pdf = new Button("PDF");
        pdf.setOnAction(e -> exportPdf());
        HBox actions = new HBox(6, csv, pdf);
        actions.setAlignment(Pos.CENTER_LEFT);
        return actions;
    }

    private TableView<Row> buildTable() {
        // The table shows the filtered view of rows, so a change to the kind filter never
        // refetches data.
        table.setItems(visibleRows);
        table.setPlaceholder(new Label("Няма събития за избрания период."));
        // The last column, the details, absorbs the remaining width.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // Date and time are derived from the same Instant in the system time zone.
        TableColumn<Row, String> dayCol = column("Дата", 90, r ->
                DAY.format(r.at().atZone(ZoneId.systemDefault())));
        TableColumn<Row, String> timeCol = column("Час", 70, r ->
                TIME.format(r.at().atZone(ZoneId.systemDefault())));
        TableColumn<Row, String> eventCol = column("Събитие", 200, Row::event);
        TableColumn<Row, String> operatorCol = column("Оператор", 130, r -> nullToEmpty(r.operator()));
        TableColumn<Row, String> registerCol = column("Каса", 90, r -> registerName(r.registerId()));
        TableColumn<Row, String> saleCol = column("Сметка", 90, r -> shortId(r.saleId()));
        TableColumn<Row, String> articleCol = column("Артикул", 160, r -> nullToEmpty(r.article()));
        TableColumn<Row, String> quantityCol = column("Кол.", 60, r -> qty(r.quantity()));
        TableColumn<Row, String> amountCol = column("Сума", 80, r -> money(r.amount()));
        TableColumn<Row, String> detailsCol = column("Подробности", 320, r -> nullToEmpty(r.details()));

        quantityCol.setStyle("-fx-alignment: CENTER-RIGHT;");
        amountCol.setStyle("-fx-alignment: CENTER-RIGHT;");
        // Details are drawn with a Text node wrapped to the column width minus 12 pixels. A
        // computed preferred height lets the row grow to fit long text.
        detailsCol.setCellFactory(col -> new TableCell<>() {
            private final Text text = new Text();
            {
                text.wrappingWidthProperty().bind(col.widthProperty().subtract(12));
                setGraphic(text);
                setPrefHeight(Double.NEGATIVE_INFINITY);
            }
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                text.setText(empty || item == null ? "" : item);
                // Empty cells drop the graphic so reused cells show nothing.
                setGraphic(empty ? null : text);
            }
        });

        table.getColumns().setAll(List.of(dayCol, timeCol, eventCol, operatorCol, registerCol,
                saleCol, articleCol, quantityCol, amountCol, detailsCol));
        // A new row gets a double-click handler that opens the full record, and only when the row
        // holds an item.
        table.setRowFactory(tv -> {
            TableRow<Row> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) showRow(row.getItem());
            });
            return row;
        });
        return table;
    }

    /**
     * Same snapshot approach as opColumn, but for log rows.
     */
    private TableColumn<Row, String> column(String title, double width, Function<Row, String> value) {
        TableColumn<Row, String> col = new TableColumn<>(title);
        col.setPrefWidth(width);
        col.setCellValueFactory(data -> new SimpleStringProperty(value.apply(data.getValue())));
        return col;
    }

    /** Презарежда всичко на страницата. */
    public void refresh() {
        // Places are refreshed before the reload so that the reload reads the current place
        // choice.
        place.refresh();
        reload();
        // The chain-location check reports through the error banner.
        ChainLocationWarning.check(api, words -> showStatus(words, true));
        // Чакащите инвентаризации и отпуски се презареждат заедно с останалото.
        reviewPane.reload();
        leavePane.reload();
    }

    /** Задава период спрямо днес и презарежда. */
    private void setRelativePeriod(int fromDaysAgo, int toDaysAgo) {
        // Only the offsets are stored. Each reload recomputes the dates from today, so a page left
        // open past midnight moves to the new day on its next reload.
        relativePeriod = true;
        this.fromDaysAgo = fromDaysAgo;
        this.toDaysAgo = toDaysAgo;
        reload();
    }

    private void periodTypedByHand() {
        if (adjustingPeriod) return;   // програмната корекция не е избор на човек
        // A hand-typed date keeps the page on fixed dates until one of the preset buttons is
        // pressed again.
        relativePeriod = false;
        reload();
    }

    private void showPeriod(LocalDate from, LocalDate to) {
        // The finally block clears the flag even if setting a value throws, so later user edits
        // are not ignored.
        adjustingPeriod = true;
        try {
            fromPicker.setValue(from);
            toPicker.setValue(to);
        } finally {
            adjustingPeriod = false;
        }
    }

    private void reload() {
        // In relative mode the pickers are rewritten from the offsets before they are read below.
        if (relativePeriod) {
            LocalDate today = LocalDate.now();
            showPeriod(today.minusDays(fromDaysAgo), today.minusDays(toDaysAgo));
        }
        // An empty start means today and an empty end means a one-day period on the start date.
        LocalDate from = fromPicker.getValue() != null ? fromPicker.getValue() : LocalDate.now();
        LocalDate to = toPicker.getValue() != null ? toPicker.getValue() : from;
        // A reversed range is swapped and written back to the pickers, so the screen matches the
        // period that is loaded.
        if (to.isBefore(from)) {
            LocalDate swap = from;
            from = to;
            to = swap;
            showPeriod(from, to);
        }
        // Final copies for the worker lambda, since from and to may have been reassigned by the
        // swap.
        LocalDate first = from;
        LocalDate last = to;
        // The place choice is read on the FX thread before the worker starts, so a change during
        // the load does not mix two places.
        UUID asked = place.chosen();
        String askedName = place.chosenName();
        // The place query is appended only to the operator and audit-event URLs; the other sources
        // stay chain-wide, as the picker's tooltip says.
        String at = place.query();
        // Every load takes a new number. The FX callback below drops any result whose number is no
        // longer current.
        int generation = ++loadGeneration;
        refresh.setDisable(true);
        banner().clear();
        countLabel.setText(LOADING_TEXT);
        // The worker collects everything into local variables and shares nothing with the screen
        // until Platform.runLater. Each source has its own try, so one failure only adds a message
        // to failures.
        Thread worker = new Thread(() -> {
            List<Row> loaded = new ArrayList<>();
            List<String> failures = new ArrayList<>();
            Map<UUID, String> registers = new HashMap<>();
            List<ControlDtos.OperatorSummary> loadedOperators = List.of();
            List<SaleResponse> loadedStale = List.of();
            // Неуспешните входове
            try {
                // Only failed attempts are requested. Each becomes a row with no register or sale,
                // and its reason (or an empty text) goes in the details.
                List<ControlDtos.LoginAttempt> attempts = api.get("/api/auth/login-attempts?from="
                        + first + "&to=" + last + "&failedOnly=true",
                        listOf(ControlDtos.LoginAttempt.class));
                for (ControlDtos.LoginAttempt a : attempts) {
                    loaded.add(new Row(a.attemptedAt(), LOGIN_FAILED_LABEL, a.username(), null, null,
                            null, null, null, a.reason() == null ? "" : a.reason()));
                }
            } catch (RuntimeException e) {
                failures.add("опитите за вход (" + e.getMessage() + ")");
            }
            // Промените на цени за периода
            try {
                // The amount holds the new price, and the details read "old € → new €" followed by
                // the reason. oldPrice later reads the old price back from the start of this text.
                List<ControlDtos.PriceChange> changes = api.get("/api/products/price-history?from="
                        + first + "&to=" + last, listOf(ControlDtos.PriceChange.class));
                for (ControlDtos.PriceChange p : changes) {
                    loaded.add(new Row(p.changedAt(), PRICE_CHANGED_LABEL, p.changedBy(), null, null,
                            p.articleName(), null, p.newPrice(),
                            money(p.oldPrice()) + " € → " + money(p.newPrice()) + " €"
                                    + (p.reason() != null && !p.reason().isBlank()
                                    ? "; " + p.reason() : "")));
                }
            } catch (RuntimeException e) {
                failures.add("промените на цени (" + e.getMessage() + ")");
            }
            // Сливанията на артикули
            try {
                // Merged-article rows come ready-made from ArticleMergeJournal for the same
                // period.
                loaded.addAll(ArticleMergeJournal.rows(api, first, last));
            } catch (RuntimeException e) {
                failures.add("сливанията на артикули (" + e.getMessage() + ")");
            }
            // Обобщението по оператори
            try {
                // The operator summaries honour the place query; on failure the variable stays an
                // empty list.
                loadedOperators = api.get("/api/audit-events/operators?from="
                                + first + "&to=" + last + at,
                        listOf(ControlDtos.OperatorSummary.class));
            } catch (RuntimeException e) {
                failures.add("обобщението по оператори (" + e.getMessage() + ")");
            }
            // Резервните сметки, задържани над 2 часа
            try {
                // Stale parked sales use a fixed two-hour age and ignore the chosen period.
                loadedStale = api.get("/api/sales/parked/stale?olderThanHours=2",
                        listOf(SaleResponse.class));
            } catch (RuntimeException e) {
                failures.add("резервните сметки (" + e.getMessage() + ")");
            }
            // Final copies are needed because loadedOperators and loadedStale were reassigned
            // inside the try blocks.
            List<ControlDtos.OperatorSummary> operatorsResult = loadedOperators;
            List<SaleResponse> staleResult = loadedStale;
            try {
                // Names are collected into a local map here and merged into the shared cache only
                // in the FX callback.
                List<RegisterResponse> list = api.get("/api/registers",
                        listOf(RegisterResponse.class));
                for (RegisterResponse register : list) registers.put(register.id(), register.name());
            } catch (RuntimeException ignored) {
                // без имената на касите се показва съкратеният им номер
            }

            // Събитията от касите
            List<UUID> eventPlaces = new ArrayList<>();
            // Each event's place is recorded alongside its row, so the check of which place was
            // actually applied can look at what the server returned.
            try {
                List<AuditEventResponse> events = api.get("/api/audit-events?from=" + first
                                + "&to=" + last + at,
                        listOf(AuditEventResponse.class));
                for (AuditEventResponse event : events) {
                    eventPlaces.add(event.locationId());
                    loaded.add(new Row(event.occurredAt(), event.typeLabel(), event.performedBy(),
                            event.registerId(), event.saleId(), event.articleName(),
                            event.quantity(), event.amount(), event.details()));
                }
            } catch (RuntimeException e) {
                failures.add("събитията от касата (" + e.getMessage() + ")");
            }
            // Изведените суми от касата
            try {
                // Withdrawals become rows labelled as cash out, with details built by
                // withdrawalDetails.
                List<CashWithdrawalResponse> withdrawals = api.get("/api/cash-withdrawals?from=" + first
                                + "&to=" + last,
                        listOf(CashWithdrawalResponse.class));
                for (CashWithdrawalResponse w : withdrawals) {
                    loaded.add(new Row(w.performedAt(), CASH_OUT_LABEL, w.performedBy(),
                            null, null, null, null, w.amount(), withdrawalDetails(w)));
                }
            } catch (RuntimeException e) {
                failures.add("изведените суми (" + e.getMessage() + ")");
            }
            // Въведените суми в касата, с основанието
            try {
                // A deposit's reason appears in the details only when it is not blank.
                List<CashDepositResponse> deposits = api.get("/api/cash-deposits?from=" + first
                                + "&to=" + last,
                        listOf(CashDepositResponse.class));
                for (CashDepositResponse d : deposits) {
                    loaded.add(new Row(d.performedAt(), CASH_IN_LABEL, d.performedBy(),
                            null, null, null, null, d.amount(),
                            d.reason() == null || d.reason().isBlank()
                                    ? "" : "основание: " + d.reason()));
                }
            } catch (RuntimeException e) {
                failures.add("въведените суми (" + e.getMessage() + ")");
            }
            // Промените на цени отиват и към допълнителните сигнали.
            List<ControlExtraSignals.PriceChange> priceChanges = loaded.stream()
                    .filter(r -> PRICE_CHANGED_LABEL.equals(r.event()))
                    .map(r -> new ControlExtraSignals.PriceChange(r.article(),
                            oldPrice(r.details()), r.amount(), r.operator(), r.at()))
                    .toList();
            // The extra signals get the price changes taken from the rows built above, the
            // register names, the failures list and the requested place.
            List<ControlExtraSignals.Signal> extraResult = extraSource.load(first, last,
                    priceChanges, registers, failures, asked);
            // Обектът, по който данните са реално филтрирани.
            UUID applied = ControlPlace.both(
                    ControlPlace.applied(asked, eventPlaces),
                    ControlPlace.applied(asked, operatorsResult.stream()
                            .map(o -> o.locationId()).toList()),
                    extraSource.tillSignalsOf());
            // Най-новите събития първи; на екрана пише само последното зареждане.
            loaded.sort(Comparator.comparing(Row::at,
                    Comparator.nullsLast(Comparator.reverseOrder())));
            // The results are published on the FX thread. All shared fields are written there,
            // which keeps them single-threaded.
            Platform.runLater(() -> {
                // A superseded load returns without touching anything, the refresh button
                // included; the newer load enables it again.
                if (generation != loadGeneration) return;
                // putAll keeps names from earlier loads, so a register missing from this answer
                // can still show its name.
                registerNames.putAll(registers);
                rows.setAll(loaded);
                // The menu is rebuilt from the new rows, but hiddenKinds is kept, so a kind hidden
                // before stays hidden when it appears again.
                rebuildEventFilter(loaded);
                applyFilter();
                // The loaded period and the data fields are set before renderSignals, which reads
                // them all.
                loadedFrom = first;
                loadedTo = last;
                operators = operatorsResult;
                staleParked = staleResult;
                extraSignals = extraResult;
                shownPlace = applied;
                shownPlaceName = LocationPicker.appliedName(asked, applied, askedName);
                operatorTable.getItems().setAll(operatorsResult);
                renderSignals();
                refresh.setDisable(false);
                // Предупреждение, ако избраният обект не е бил приложен.
                String ignored = asked != null && applied == null && failures.isEmpty()
                        ? ControlPlace.ignored(askedName) : null;
                // Load failures take precedence. The ignored-place warning is computed only when
                // every source loaded and a place was asked for but not applied.
                if (!failures.isEmpty()) {
                    showStatus("Не се заредиха: " + String.join("; ", failures), true);
                } else if (ignored != null) {
                    showStatus(ignored, true);
                }
            });
        }, "control-log-load");
        worker.setDaemon(true);
        worker.start();
    }

    /** Подробностите за изведена сума. */
    private static String withdrawalDetails(CashWithdrawalResponse w) {
        // For an invoice payment, the supplier name and the ЕИК in brackets are added when they
        // are present. For every category, the reason follows after "; ", and the cancellation
        // note from DeliveryCashActions is always appended.
        StringBuilder sb = new StringBuilder();
        if (w.category() == CashWithdrawalCategory.INVOICE_PAYMENT) {
            sb.append("плащане към доставчик");
            if (w.supplierName() != null && !w.supplierName().isBlank()) {
                sb.append(' ').append(w.supplierName());
            }
            if (w.supplierEik() != null && !w.supplierEik().isBlank()) {
                sb.append(" (ЕИК ").append(w.supplierEik()).append(')');
            }
        }
        if (w.reason() != null && !w.reason().isBlank()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append("основание: ").append(w.reason());
        }
        // Бележка, ако документът е отменен
        sb.append(DeliveryCashActions.cancelledNote(w));
        return sb.toString();
    }

    /** Пресъздава отметките по вид събитие с броя на събитията от всеки вид. */
    private void rebuildEventFilter(List<Row> loaded) {
        // A TreeMap gives the kinds in sorted order, each with its number of rows in this load.
        Map<String, Long> counts = new TreeMap<>();
        for (Row row : loaded) counts.merge(row.event(), 1L, Long::sum);
        // The menu is recreated on every load. The same master checkbox is reused as its first
        // item, followed by a separator.
        kindChecks.clear();
        eventFilter.getItems().clear();
        eventFilter.getItems().add(checkItem(allEventsCheck));
        eventFilter.getItems().add(new SeparatorMenuItem());
        counts.forEach((kind, count) -> {
            // The label carries the count, for example "Въведена сума  (4)".
            CheckBox check = new CheckBox(kind + "  (" + count + ")");
            // A kind's box only changes membership in hiddenKinds, then resyncs the master box and
            // refilters the rows.
            check.setOnAction(e -> {
                if (check.isSelected()) hiddenKinds.remove(kind);
                else hiddenKinds.add(kind);
                syncChecks();
                applyFilter();
            });
            kindChecks.put(kind, check);
            eventFilter.getItems().add(checkItem(check));
        });
        syncChecks();
    }

    /** Отметка в менюто, което не се затваря при щракване. */
    private static CustomMenuItem checkItem(CheckBox check) {
        // The check stretches across the menu, so a click anywhere on the row toggles it.
        check.setMaxWidth(Double.MAX_VALUE);
        check.setPadding(new Insets(2, 8, 2, 2));
        // Passing false as hideOnClick keeps the menu open, so several kinds can be toggled in a
        // row.
        return new CustomMenuItem(check, false);
    }

    private void syncChecks() {
        // Only kinds present in the current load are counted, so hidden kinds left over from
        // earlier loads do not affect the totals.
        kindChecks.forEach((kind, check) -> check.setSelected(!hiddenKinds.contains(kind)));
        long shown = kindChecks.keySet().stream().filter(k -> !hiddenKinds.contains(k)).count();
        int total = kindChecks.size();
        // With 5 kinds and 2 hidden, shown is 3: the master box becomes indeterminate and the
        // button reads "3 от 5 вида събития". With no kinds at all, shown equals total equals 0
        // and everything counts as selected.
        allEventsCheck.setIndeterminate(shown > 0 && shown < total);
        allEventsCheck.setSelected(shown == total);
        if (shown == total) eventFilter.setText(ALL_EVENTS);
        else if (shown == 0) eventFilter.setText("Нищо не е отметнато");
        else if (shown == 1) eventFilter.setText(kindChecks.keySet().stream()
                .filter(k -> !hiddenKinds.contains(k)).findFirst().orElse(ALL_EVENTS));
        else eventFilter.setText(shown + " от " + total + " вида събития");
    }

    private void applyFilter() {
        // Setting a new predicate makes the FilteredList re-evaluate every row; the lambda reads
        // hiddenKinds live.
        visibleRows.setPredicate(row -> !hiddenKinds.contains(row.event()));
        // The counter compares the visible rows with all loaded rows.
        countLabel.setText(countText(visibleRows.size(), rows.size()));
    }

    /**
     * 12 of 40 gives "Показани 12 от 40 събития"; when nothing is hidden it is simply "Събития:
     * 40".
     */
    static String countText(int shown, int total) {
        return shown == total
                ? "Събития: " + total
                : "Показани " + shown + " от " + total + " събития";
    }

    /** Двоен клик върху ред показва пълните му данни. */
    private void showRow(Row row) {
        // Optional lines are skipped when empty. The sale id appears here in full, unlike the
        // shortened table column.
        StringBuilder sb = new StringBuilder();
        sb.append("Кога:        ").append(DAY.format(row.at().atZone(ZoneId.systemDefault())))
                .append(' ').append(TIME.format(row.at().atZone(ZoneId.systemDefault()))).append('\n');
        sb.append("Събитие:     ").append(row.event()).append('\n');
        sb.append("Оператор:    ").append(nullToEmpty(row.operator())).append('\n');
        if (row.registerId() != null) sb.append("Каса:        ").append(registerName(row.registerId())).append('\n');
        if (row.saleId() != null) sb.append("Сметка:      ").append(row.saleId()).append('\n');
        if (row.article() != null && !row.article().isBlank()) {
            sb.append("Артикул:     ").append(row.article());
            if (row.quantity() != null) sb.append(" × ").append(qty(row.quantity()));
            sb.append('\n');
        }
        if (row.amount() != null) sb.append("Сума:        ").append(money(row.amount())).append(" €\n");
        if (row.details() != null && !row.details().isBlank()) sb.append('\n').append(row.details());

        TextArea text = new TextArea(sb.toString());
        text.setEditable(false);
        text.setWrapText(true);
        text.setPrefRowCount(10);
        text.setPrefColumnCount(50);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "", ButtonType.CLOSE);
        alert.setTitle(row.event());
        alert.setHeaderText(row.event());
        alert.getDialogPane().setContent(text);
        if (getScene() != null) alert.initOwner(getScene().getWindow());
        alert.showAndWait();
    }

    /**
     * Builds a Jackson List<element> type, so api.get can deserialize a JSON array into typed
     * records.
     */
    private JavaType listOf(Class<?> element) {
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, element);
    }

    /** Името на касата, а ако го няма - съкратения номер. */
    private String registerName(UUID registerId) {
        if (registerId == null) return "";
        String name = registerNames.get(registerId);
        // If a register's name is unknown, for example because the register list failed to load,
        // its short id is shown instead.
        return name != null ? name : shortId(registerId);
    }

    private static String shortId(UUID id) {
        // The first 8 characters of the UUID text are its first hexadecimal group.
        return id == null ? "" : id.toString().substring(0, 8);
    }

    /** Старата цена е първо нещо в описанието на промяната. */
    static BigDecimal oldPrice(String details) {
        // Matches a number made of digits, dots and commas at the very start, followed by " €".
        // "12,50 € → 13,00 €" gives 12.50.
        Matcher m = details == null ? null
                : Pattern.compile("^\\s*([\\d.,]+) €").matcher(details);
        if (m == null || !m.find()) return null;
        try {
            // A number that contains both separators, such as "1.234,50", becomes "1.234.50",
            // fails to parse and returns null.
            return new BigDecimal(m.group(1).replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String money(BigDecimal value) {
        // Rounds half up to two decimals and uses a decimal comma: 2.345 becomes "2,35", and null
        // becomes an empty string.
        return value == null ? "" : value.setScale(2, RoundingMode.HALF_UP)
                .toPlainString().replace('.', ',');
    }

    /** Количество без излишни нули след десетичната запетая. */
    private static String qty(BigDecimal value) {
        // Trailing zeros are dropped and toPlainString avoids exponent form: 1.500 gives "1,5" and
        // 10 stays "10".
        return value == null ? "" : value.stripTrailingZeros()
                .toPlainString().replace('.', ',');
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private void showStatus(String message, boolean error) {
        // Every status and error on this page goes through the page's banner.
        banner().show(message, error);
    }
}
