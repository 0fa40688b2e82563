/*
 * Shows one delivery day's supplier orders for the current location as a tab pane. Three tabs read
 * the same rows by article, by catalog group or by firm, a fourth holds articles without a
 * supplier, and each firm with something for the day gets its own tab. Moving the date picker,
 * showing the section or refreshing calls load, which fetches the day in the background;
 * showAnswer records where each grouped article belongs, and show rebuilds the firm tabs and
 * refills both tables. The counter asked lets only the newest request's answer reach the screen,
 * while quietPick and rebuilding mute the picker and tab listeners whenever the code moves those
 * controls itself. A firm tab creates its OrderProposalPane on first open, may ask a holiday
 * question first, then loads or prepares that firm's proposal; every change made there, and every
 * article added from the supplier-less list through put, comes back through changed, which patches
 * the shown day locally with patched instead of fetching it again.
 */
package bg.market.desktop.ui;

import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.LocationDtos;
import bg.market.desktop.dto.OrderPlanningDtos;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;

/**
 * The order board for one delivery day: the whole day by article, by group or
 * by firm, the articles no firm delivers, and one tab per firm with its own
 * order.
 *
 * <p>Lines are adjusted on the firm's own tab through {@link OrderProposalPane}.
 * The group-wise view only adds articles to a firm's order for this day, and
 * only when asked.
 */
final class OrdersTomorrowSection extends BorderPane implements ModuleSection {

    static final String SPLIT_KEY = "orders.split.tomorrow";
    /**
     * Titles of the three view tabs; all three tabs share one content node, moved between them by
     * showView.
     */
    static final String GENERAL = "По фирми";
    static final String BY_ARTICLE = "По артикули";
    static final String BY_GROUP = "По групи";
    /** Below this width the group column of the item table is hidden. */
    static final double NARROW_TABLE = 980;
    /** Preferred width of the date picker. */
    static final double PICKER_WIDTH = 112;
    /**
     * RED marks negative stock, overdue notes and a differing system balance; AMBER marks other
     * line notes; MUTED is used for supplier names and the small info strips.
     */
    private static final String RED = "#c0392b";
    private static final String AMBER = "#9a5b00";
    private static final String MUTED = "#6b7280";
    /**
     * Row backgrounds chosen in the general table's row factory: SUBTOTAL_FILL for subtotal rows,
     * HEADING_FILL for group and subgroup headings.
     */
    private static final String SUBTOTAL_FILL = "#EEF1F5";
    private static final String HEADING_FILL = "#F6F8FA";

    /**
     * One line of the day view. A heading row names a part of the tree and a
     * subtotal row closes it; both carry words instead of an item.
     */
    record Row(OrderPlanningDtos.DayFirm firm, OrderPlanningDtos.DayLine line,
               boolean subtotal, String words, BigDecimal sum) {
        /**
         * Used for plain item rows and for the firm subtotals built by rows(); words and sum stay
         * null, so subtotalWords and subtotalSum work them out from the firm or from the
         * supplier-less group.
         */
        Row(OrderPlanningDtos.DayFirm firm, OrderPlanningDtos.DayLine line, boolean subtotal) {
            this(firm, line, subtotal, null, null);
        }

        /** A line that names nothing - a group or a subgroup. */
        boolean heading() {
            // Item rows have a line and subtotal rows have subtotal set, so a heading is the
            // remaining case; rowsByGroup creates headings with their words filled in.
            return line == null && !subtotal;
        }
    }

    /** How the general tab is looking at the same lines. Remembered while the day moves. */
    enum View { ARTICLES, GROUPS, FIRMS }

    /**
     * api serves the day, the schedule, proposals and holiday answers; apiForMinMax is only handed
     * on to each OrderProposalPane.
     */
    private final OrdersApi api;
    private final ApiClient apiForMinMax;
    private final StatusBanner banner;
    /**
     * Both are read at each use rather than stored as values, so a change of location or of the
     * working date applies on the next load.
     */
    private final Supplier<UUID> location;
    private final Supplier<LocalDate> today;

    // ---- time --------------------------------------------------------------
    private final Button previous = new Button("◀");
    private final Button next = new Button("▶");
    private final DatePicker picker = new DatePicker();
    private final Label dayWord = new Label();
    private final Button refresh = new Button("Обнови");
    /**
     * Returned by sectionActions together with the refresh button, so it sits in the host's action
     * row rather than in this pane.
     */
    private final HBox dayBox;

    // ---- views -------------------------------------------------------------
    private final TabPane tabs = new TabPane();
    private final Tab byArticleTab = new Tab(BY_ARTICLE);
    private final Tab byGroupTab = new Tab(BY_GROUP);
    private final Tab generalTab = new Tab(GENERAL);
    /**
     * Starts with a title built from no group; show retitles it from the loaded day's
     * supplier-less group.
     */
    private final Tab groupTab = new Tab(OrdersText.groupTab(null));
    /** One tab per firm with something to show that day. Kept while the same day is shown. */
    private final Map<UUID, FirmTab> firmTabs = new LinkedHashMap<>();
    /**
     * The node both order lists live in. It moves to whichever of the first
     * three tabs is selected - one node can only sit in one tab.
     */
    private Node generalBox;
    /**
     * Starts as FIRMS because the constructor selects generalTab; tabChosen and showView keep the
     * two in step afterwards.
     */
    private View view = View.FIRMS;
    /**
     * Where every grouped article belongs. Refilled on a full load only, so a
     * view switch or an edited line never loses a heading.
     */
    private final Map<UUID, OrderViews.Place> places = new HashMap<>();

    // general tab
    private final Label summary = new Label("Заявките за деня се смятат…");
    private final CheckBox onlyToOrder = new CheckBox("Само за поръчване");
    private final Button csv = new Button("Excel (CSV)");
    private final Button printGeneral = new Button("Печат");
    private final Label lateStrip = new Label();
    private final Label holidayLine = new Label();
    private final Label othersLine = new Label();
    private final TableView<Row> general = new TableView<>();
    /**
     * Built in the constructor before buildGeneral, which takes its pane to place the table in the
     * layout.
     */
    private final TotalsRow<Row> generalTotals;
    private final TableColumn<Row, Row> supplierColumn = new TableColumn<>("Доставчик");
    private final TableColumn<Row, Row> articleColumn = new TableColumn<>("Артикул");
    private final TableColumn<Row, Row> groupColumn = new TableColumn<>("Група");
    private final TableColumn<Row, Row> stockColumn = new TableColumn<>("Наличност");
    private final TableColumn<Row, Row> onOrderColumn = new TableColumn<>("На път");
    private final TableColumn<Row, Row> quantityColumn = new TableColumn<>("Поръчай");
    private final TableColumn<Row, Row> priceColumn = new TableColumn<>("Цена");
    private final TableColumn<Row, Row> totalColumn = new TableColumn<>("Сума");
    private final Label generalWhy = new Label();

    // group tab
    private final Label groupInfo = new Label();
    private final CheckBox groupOnlyToOrder = new CheckBox("Само за поръчване");
    private final Button addTo = new Button("Добави към заявка на…");
    private final Button printGroup = new Button("Печат");
    private final TableView<OrderPlanningDtos.DayLine> group = new TableView<>();
    private final TotalsRow<OrderPlanningDtos.DayLine> groupTotals;
    private final TableColumn<OrderPlanningDtos.DayLine, OrderPlanningDtos.DayLine> groupArticleColumn = new TableColumn<>("Артикул");
    private final TableColumn<OrderPlanningDtos.DayLine, OrderPlanningDtos.DayLine> groupTotalColumn = new TableColumn<>("Сума");
    private final Label groupWhy = new Label();

    // ---- state --------------------------------------------------------------
    /** What is on screen right now. */
    private OrderPlanningDtos.DayOrders data;
    /** The day the open screen shows - tab layout follows it. */
    private LocalDate shownDay;
    /** A firm whose order should open once the day it belongs to has loaded. */
    private UUID wantFirm;
    /**
     * True only while show replaces the tab list, so the selection listener does not react to the
     * intermediate selections that setAll and select cause; show then calls tabChosen itself if
     * the selection really changed.
     */
    private boolean rebuilding;
    /** Set only while we move the picker ourselves, so it won't reload twice. */
    private boolean quietPick;
    /** Only the newest request's answer is shown. */
    private int asked;

    /** An answer to a holiday question: later, yes, or no with the days to the next delivery. */
    record HolidayReply(boolean later, boolean delivers, Integer days) {
        /**
         * later is set, so FirmTab.open shows the order without saving anything and the question
         * can come again after a refresh or a day change.
         */
        static HolidayReply postpone() {
            return new HolidayReply(true, false, null);
        }

        static HolidayReply yes() {
            return new HolidayReply(false, true, null);
        }

        /**
         * The days are used only for a DELIVERY question, where answerHoliday moves the target day
         * by that many days from the holiday.
         */
        static HolidayReply no(int days) {
            return new HolidayReply(false, false, days);
        }
    }

    /**
     * Asks a holiday question and delivers the answer when done. On the screen
     * it is real dialogs; {@link #askWith} can put another one in its place.
     */
    interface HolidayAsker {
        void ask(OrderPlanningDtos.HolidayQuestion question, Consumer<HolidayReply> reply);
    }

    /**
     * Shows dialogs by default; askWith can swap in another asker, and passing null restores this
     * one.
     */
    private HolidayAsker holidayAsker = this::askOnScreen;
    /**
     * Holiday questions already asked, keyed by supplier, day, kind and
     * delivery - so opening a firm never asks twice about the same holiday.
     */
    private final Set<String> holidaysAsked = new HashSet<>();
    /**
     * Fixed row height prefixed to every row style in both tables, so the subtotal and heading
     * colours are appended after it.
     */
    static final String ROW = "-fx-cell-size: 26px;";

    /**
     * Order matters in the constructor: the totals rows are made before buildGeneral and
     * buildGroup use their panes, and the picker gets its default value before its listener is
     * added, so construction starts no load; the first load comes from onSectionShown.
     */
    OrdersTomorrowSection(OrdersApi api, ApiClient apiForMinMax, StatusBanner banner,
                          Supplier<UUID> location, Supplier<LocalDate> today) {
        this.api = api;
        this.apiForMinMax = apiForMinMax;
        this.banner = banner;
        this.location = location;
        this.today = today;

        // Days before today cannot be picked.
        picker.setConverter(DateBoxes.lenient());
        picker.setPrefWidth(PICKER_WIDTH);
        picker.setDayCellFactory(dayPicker -> new DateCell() {
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                // Past days are greyed out in the calendar popup; empty cells are disabled too.
                setDisable(empty || item == null || item.isBefore(today.get()));
            }
        });
        // Tomorrow is the default delivery day.
        picker.setValue(today.get().plusDays(1));
        picker.valueProperty().addListener((obs, old, now) -> {
            // Resetting the value here fires this listener again with today as the new value, and
            // that second call does the load.
            if (now != null && now.isBefore(today.get())) {
                picker.setValue(today.get()); // a typed date - lenient() may let it through
                return;
            }
            showDayWord();
            // A load starts only for a real change made by the user; quietPick covers the code's
            // own moves, and an unchanged or cleared value starts nothing.
            if (!quietPick && now != null && !now.equals(old)) load(true);
        });
        // day() falls back to tomorrow when the picker is empty, so the arrows work even then.
        previous.setOnAction(e -> picker.setValue(day().minusDays(1)));
        next.setOnAction(e -> picker.setValue(day().plusDays(1)));
        previous.setTooltip(new Tooltip("Предния ден"));
        next.setTooltip(new Tooltip("Следващия ден"));
        dayWord.setMinWidth(Region.USE_PREF_SIZE);
        dayWord.getStyleClass().add("text-muted");
        dayBox = new HBox(4, previous, picker, next, dayWord);
        dayBox.setAlignment(Pos.CENTER_LEFT);
        refresh.setOnAction(e -> refresh());
        showDayWord();

        generalTotals = TotalsRow.under(general);
        groupTotals = TotalsRow.under(group);
        // Kept in a field because showView moves this node between the three view tabs.
        generalBox = buildGeneral();
        generalTab.setContent(generalBox);
        groupTab.setContent(buildGroup());
        // Three ways to read the same order board, then one tab per firm.
        for (Tab tab : List.of(byArticleTab, byGroupTab, generalTab, groupTab)) {
            tab.setClosable(false);
        }
        byArticleTab.setTooltip(new Tooltip("Цялата заявка за деня в един списък, по артикул."));
        byGroupTab.setTooltip(new Tooltip("Цялата заявка за деня по групи и подгрупи на артикулите, с общо за всяка."));
        generalTab.setTooltip(new Tooltip("Цялата заявка за деня по фирми, с общо за всяка."));
        groupTab.setTooltip(new Tooltip("Артикулите, които никоя фирма не е доставяла - добави ги към заявката на фирма за деня."));
        tabs.getStyleClass().add("sub-tabs");
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Keeps many firm tabs from crowding the row.
        tabs.setTabMaxWidth(230);
        tabs.getTabs().setAll(byArticleTab, byGroupTab, generalTab, groupTab);
        // The by-firm tab is selected first, matching the initial FIRMS view.
        tabs.getSelectionModel().select(generalTab);
        tabs.getSelectionModel().selectedItemProperty().addListener((obs, old, now) -> {
            // While rebuilding, selection changes come from show itself and are handled there.
            if (!rebuilding) tabChosen(now);
        });
        setCenter(tabs);
    }

    /**
     * The date controls and refresh live in the host's action row; this pane only holds the tabs.
     */
    @Override
    public List<Node> sectionActions() {
        return List.of(dayBox, refresh);
    }

    @Override
    public void onSectionShown() {
        // The working day may have moved past the shown one - the day follows today.
        if (day().isBefore(today.get())) {
            quietPick = true;
            try {
                picker.setValue(today.get().plusDays(1));
            } finally {
                quietPick = false;
            }
        }
        // Loud, with progress shown in the banner, only on the very first show; later shows reload
        // the day quietly.
        load(data == null);
    }

    private LocalDate day() {
        // The picker can be cleared by typing; tomorrow is then assumed.
        return picker.getValue() == null ? today.get().plusDays(1) : picker.getValue();
    }

    private void showDayWord() {
        LocalDate shown = day();
        // The word carries the distance, the weekday carries the day.
        dayWord.setText(OrdersText.dayWord(shown, today.get()) + ", " + OrdersText.shortDay(shown.getDayOfWeek()));
        // Back is disabled when the shown day is today or earlier. For example, with tomorrow
        // shown, one step back reaches today and the arrow goes grey.
        previous.setDisable(!shown.isAfter(today.get()));
    }

    // ---- loading ------------------------------------------------------------

    /** Loads every firm's order for the day. */
    void load(boolean loud) {
        LocalDate when = day();
        UUID where = location.get();
        int mine = ++asked;
        if (loud) banner.progress("Заявките за " + OrdersText.dayFrom(when, today.get()) + " се смятат…");
        Background.run(() -> api.day(when, where), answer -> {
            if (mine != asked) return;
            showAnswer(answer);
            if (loud) banner.clear();
        }, error -> {
            if (mine == asked) banner.error("Заявките за деня не се заредиха: " + error);
        });
    }

    /**
     * Forgets the holiday questions already asked and reloads the day; an open
     * firm order is reloaded as well.
     */
    void refresh() {
        // Holiday questions may be asked again after a refresh. The selected firm's order is
        // reopened only if its pane already shows a proposal; this runs at once with the firm
        // entry from before the reload, not after it.
        holidaysAsked.clear();
        load(true);
        Tab selected = tabs.getSelectionModel().getSelectedItem();
        for (FirmTab firm : firmTabs.values()) {
            if (firm.tab == selected && firm.pane != null && firm.pane.current() != null) firm.open();
        }
    }

    /**
     * Whether a firm earns a tab of its own: it has lines, a saved order or a
     * schedule for the day. Any other firm stays in the general view only.
     */
    static boolean tabbed(OrderPlanningDtos.DayFirm firm) {
        // Checks both the counted lines and the line list, so a firm with lines that count zero
        // still gets a tab. fillGeneral lists firms failing every test in the 'nothing to order'
        // strip.
        return firm.lineCount() > 0 || firm.saved() || firm.scheduled()
                || (firm.lines() != null && !firm.lines().isEmpty());
    }

    /**
     * Applies a day to the screen: both a full answer and a locally patched day come through here.
     */
    void show(OrderPlanningDtos.DayOrders day) {
        // A different delivery date drops every firm tab with its pane and forgets the holiday
        // questions asked; on the same day the FirmTab objects, and any open order in them, are
        // reused.
        boolean newDay = !day.deliveryDate().equals(shownDay);
        if (newDay) {
            firmTabs.clear();
            holidaysAsked.clear();
        }
        shownDay = day.deliveryDate();
        data = day;
        // Keeps the picker on the shown day without firing another load.
        if (!day.deliveryDate().equals(picker.getValue())) {
            quietPick = true;
            try {
                picker.setValue(day.deliveryDate());
            } finally {
                quietPick = false;
            }
        }
        // Firms with a late delivery get a different colour on their tab dot and header.
        Set<UUID> lateFirms = new HashSet<>();
        for (OrderPlanningDtos.Upcoming late : day.lateDeliveries() == null
                ? List.<OrderPlanningDtos.Upcoming>of() : day.lateDeliveries()) {
            lateFirms.add(late.supplierId());
        }
        // The order board first, then one tab per firm with its own order.
        List<Tab> wanted = new ArrayList<>(List.of(byArticleTab, byGroupTab, generalTab, groupTab));
        Set<UUID> present = new HashSet<>();
        for (OrderPlanningDtos.DayFirm firm : day.firms()) {
            if (!tabbed(firm)) continue;
            present.add(firm.supplierId());
            // Tabs are created only for firms that qualify and updated in place otherwise;
            // removeIf below drops those that no longer qualify.
            FirmTab tab = firmTabs.computeIfAbsent(firm.supplierId(), id -> new FirmTab());
            tab.update(firm, lateFirms.contains(firm.supplierId()), late(day, firm.supplierId()));
            wanted.add(tab.tab);
        }
        firmTabs.keySet().removeIf(id -> !present.contains(id));
        groupTab.setText(OrdersText.groupTab(day.withoutSupplier()));
        // A day with the same tabs keeps the selection; otherwise the selected
        // tab stays if it is still there, else the general tab is shown.
        Tab selected = tabs.getSelectionModel().getSelectedItem();
        // Tabs are compared by identity and position; the list is replaced only when something
        // differs, so the tab strip does not flicker on every patch.
        if (!sameTabs(wanted)) {
            rebuilding = true;
            try {
                tabs.getTabs().setAll(wanted);
                // If the previously selected firm tab has gone, the by-firm tab takes over, and
                // the check below then switches the view to FIRMS through tabChosen.
                tabs.getSelectionModel().select(wanted.contains(selected) ? selected : generalTab);
            } finally {
                rebuilding = false;
            }
            if (tabs.getSelectionModel().getSelectedItem() != selected) {
                tabChosen(tabs.getSelectionModel().getSelectedItem());
            }
        }
        // Both tables are refilled on every show, whether or not the tab list changed.
        fillGeneral();
        fillGroup();
        // A firm asked for earlier lands on its own order once the day has loaded.
        if (wantFirm != null) {
            UUID firm = wantFirm;
            wantFirm = null;
            openFirm(firm);
        }
    }

    /**
     * Also false when the same tabs are in a different order, since the tab list must match the
     * wanted order exactly.
     */
    private boolean sameTabs(List<Tab> wanted) {
        List<Tab> now = tabs.getTabs();
        if (now.size() != wanted.size()) return false;
        for (int i = 0; i < now.size(); i++) {
            if (now.get(i) != wanted.get(i)) return false;
        }
        return true;
    }

    /**
     * A firm's own late deliveries for its header strip; Objects.equals copes with a delivery that
     * has no supplier id.
     */
    private static List<OrderPlanningDtos.Upcoming> late(OrderPlanningDtos.DayOrders day, UUID supplierId) {
        List<OrderPlanningDtos.Upcoming> list = new ArrayList<>();
        for (OrderPlanningDtos.Upcoming late : day.lateDeliveries()
                == null ? List.<OrderPlanningDtos.Upcoming>of() : day.lateDeliveries()) {
            if (Objects.equals(late.supplierId(), supplierId)) list.add(late);
        }
        return list;
    }

    /** Shows the shared node in the view tab that was opened, or opens a firm's order. */
    private void tabChosen(Tab tab) {
        // The first three tabs are one screen, three ways to read it.
        View chosen = tab == byArticleTab ? View.ARTICLES
                : tab == byGroupTab ? View.GROUPS
                : tab == generalTab ? View.FIRMS : null;
        if (chosen != null) {
            showView(chosen, tab);
            return;
        }
        for (FirmTab firm : firmTabs.values()) {
            // Opening is triggered by selecting the tab; openFirm calls open directly when the tab
            // is already selected.
            if (firm.tab == tab) firm.open();
        }
    }

    /**
     * Changes which of the three view tabs holds the shared node.
     */
    private void showView(View chosen, Tab tab) {
        view = chosen;
        // One node sits in one tab at a time - empty the others so the node is
        // free to move.
        for (Tab other : List.of(byArticleTab, byGroupTab, generalTab)) {
            // A node already in one tab would be shown in two places, so the other tabs let go of
            // it first.
            if (other != tab && other.getContent() == generalBox) other.setContent(null);
        }
        if (tab.getContent() != generalBox) tab.setContent(generalBox);
        // Rebuilds the rows in the chosen arrangement; the filter box and the strips above are the
        // same for all three views.
        fillGeneral();
    }

    private void showAnswer(OrderPlanningDtos.DayOrders answer) {
        // Places are refreshed only from full answers; days patched through changed skip this, so
        // the group view keeps the places of the last full load.
        rememberPlaces(answer);
        show(answer);
    }

    private void rememberPlaces(OrderPlanningDtos.DayOrders day) {
        places.clear();
        List<OrderPlanningDtos.DayLine> all = new ArrayList<>();
        // Every firm's lines plus the supplier-less lines, with null lists treated as empty.
        day.firms().forEach(firm -> all.addAll(firm.lines() == null ? List.of() : firm.lines()));
        if (day.withoutSupplier() != null && day.withoutSupplier().lines() != null) {
            all.addAll(day.withoutSupplier().lines());
        }
        for (OrderPlanningDtos.DayLine line : all) {
            // Only grouped lines are stored; if the same article appears more than once, the later
            // line's place replaces the earlier one.
            if (line.grouped()) places.put(line.articleId(), OrderViews.Place.of(line));
        }
    }

    OrderViews.Place placeOf(OrderPlanningDtos.DayLine line) {
        OrderViews.Place known = places.get(line.articleId());
        // An article not seen in the last full load uses the place carried on its own line.
        return known == null ? OrderViews.Place.of(line) : known;
    }

    /**
     * The day with one firm's entry rebuilt from its proposal; articles now in a
     * saved order leave the group-wise view and the totals are recounted.
     *
     * <p>Pure on purpose - the screen changes its numbers and its tabs without
     * a round trip, and the arithmetic is testable on its own.
     */
    static OrderPlanningDtos.DayOrders patched(OrderPlanningDtos.DayOrders day,
                                               OrderPlanningDtos.Proposal proposal) {
        // The entry of the proposal's supplier is replaced in its position; a supplier not yet on
        // the day is appended and the list re-sorted by name, with a missing name sorting as empty
        // and case ignored.
        List<OrderPlanningDtos.DayFirm> firms = new ArrayList<>();
        boolean found = false;
        for (OrderPlanningDtos.DayFirm firm : day.firms()) {
            if (firm.supplierId().equals(proposal.supplierId())) {
                firms.add(firmOf(firm, proposal));
                found = true;
            } else {
                firms.add(firm);
            }
        }
        if (!found) {
            firms.add(firmOf(null, proposal));
            firms.sort(Comparator.comparing(f -> f.supplierName() == null ? "" : f.supplierName(),
                    String.CASE_INSENSITIVE_ORDER));
        }

        // An article now in a saved order skips the group-wise view, even before
        // the backend has counted the day over.
        Map<UUID, String> placed = new HashMap<>();
        for (OrderPlanningDtos.DayFirm firm : firms) {
            if (!firm.saved()) continue;
            for (OrderPlanningDtos.DayLine line : firm.lines()) {
                placed.putIfAbsent(line.articleId(), firm.supplierName());
            }
        }
        OrderPlanningDtos.DayGroup group = day.withoutSupplier();
        OrderPlanningDtos.DayGroup regrouped = group;
        if (group != null) {
            List<OrderPlanningDtos.DayLine> lines = new ArrayList<>();
            int count = 0;
            int negative = 0;
            BigDecimal total = BigDecimal.ZERO;
            // Each supplier-less line is copied with its supplier fields cleared, placedWith set
            // to the claiming firm, and toOrder recomputed. For example, lines A (quantity 2,
            // total 3.50), B (quantity 0) and C (quantity 1, in firm X's saved order) give count
            // 1, total 3.50, and C marked as placed with X.
            for (OrderPlanningDtos.DayLine line : group.lines()) {
                String with = placed.get(line.articleId());
                boolean toOrder = with == null && line.quantity() != null
                        && line.quantity().signum() > 0;
                OrderPlanningDtos.DayLine again = new OrderPlanningDtos.DayLine(line.articleId(),
                        line.articleName(), line.unit(), line.groupName(), null, null,
                        line.onHand(), line.negativeStock(), line.onOrder(), line.overdueQuantity(),
                        line.recommended(), line.quantity(), line.packSize(), line.packLabel(),
                        line.unitPrice(), line.lineTotal(), line.confidence(), line.flag(),
                        line.edited(), line.explanation(), toOrder, with, line.flagNote(),
                        line.mainGroup(), line.subgroup(), line.grouped());
                lines.add(again);
                if (toOrder) {
                    count++;
                    negative += line.negativeStock() ? 1 : 0;
                    total = total.add(line.lineTotal() == null ? BigDecimal.ZERO : line.lineTotal());
                }
            }
            regrouped = new OrderPlanningDtos.DayGroup(group.nextDeliveryDate(), count, negative,
                    total.setScale(2, RoundingMode.HALF_UP), lines);
        }

        // The day's totals are the regrouped supplier-less figures plus every firm's counts and
        // totals, a missing firm total counting as zero, rounded to two decimals half-up.
        int count = regrouped == null ? 0 : regrouped.lineCount();
        int negative = regrouped == null ? 0 : regrouped.negativeCount();
        BigDecimal total = regrouped == null ? BigDecimal.ZERO : regrouped.total();
        for (OrderPlanningDtos.DayFirm firm : firms) {
            count += firm.lineCount();
            negative += firm.negativeCount();
            total = total.add(firm.total() == null ? BigDecimal.ZERO : firm.total());
        }
        return new OrderPlanningDtos.DayOrders(day.deliveryDate(), day.locationId(), firms, regrouped,
                day.otherDays(), day.lateDeliveries(), count, negative,
                total.setScale(2, RoundingMode.HALF_UP));
    }

    /** A firm's day entry rebuilt from its recounted proposal. */
    static OrderPlanningDtos.DayFirm firmOf(OrderPlanningDtos.DayFirm before,
                                            OrderPlanningDtos.Proposal proposal) {
        // A dismissed proposal keeps its lines for display, but none is to be ordered and the
        // firm's counts and total become zero.
        boolean dismissed = "DISMISSED".equals(proposal.status());
        List<OrderPlanningDtos.DayLine> lines = new ArrayList<>();
        for (OrderPlanningDtos.Line line : proposal.lines() == null
                ? List.<OrderPlanningDtos.Line>of() : proposal.lines()) {
            // A line is to order only when it has a positive quantity; a null or zero quantity is
            // not.
            boolean toOrder = !dismissed && line.quantity() != null && line.quantity().signum() > 0;
            lines.add(new OrderPlanningDtos.DayLine(line.articleId(), line.articleName(),
                    line.unit(), line.groupName(), proposal.supplierId(), proposal.supplierName(),
                    line.onHand(), line.negativeStock(), line.onOrder(), line.overdueQuantity(),
                    line.recommended(), line.quantity(), line.packSize(), line.packLabel(),
                    line.unitPrice(), line.lineTotal(), line.confidence(), line.flag(),
                    line.edited(), line.explanation(), toOrder, null, line.flagNote(),
                    line.mainGroup(), line.subgroup(), line.grouped()));
        }
        // A firm new to the day counts as scheduled unless the proposal's kind is AD_HOC; a known
        // firm keeps its earlier flag.
        boolean scheduled = before == null ? !"AD_HOC".equals(proposal.kind()) : before.scheduled();
        OrderPlanningDtos.Upcoming state = new OrderPlanningDtos.Upcoming(proposal.supplierId(),
                proposal.supplierName(), proposal.deliveryDate(), proposal.orderDate(), scheduled,
                proposal.id(), proposal.status(), proposal.statusLabel(), proposal.kind(),
                proposal.lineCount(), proposal.negativeCount(), proposal.total(), proposal.late(),
                false, true);
        // A closed proposal drops any holiday question; otherwise the proposal's own question wins
        // and the previous entry's is the fallback.
        OrderPlanningDtos.HolidayQuestion question = proposal.closed()
                ? null
                : proposal.holidayQuestion() != null ? proposal.holidayQuestion()
                : before == null ? null : before.holidayQuestion();
        // Source and rhythm text come from the earlier entry, since the proposal does not carry
        // them; for a firm new to the day they are null.
        return new OrderPlanningDtos.DayFirm(proposal.supplierId(), proposal.supplierName(),
                scheduled, before == null ? null : before.source(),
                before == null ? null : before.rhythmText(), proposal.nextDeliveryDate(),
                true, proposal.stockCheckedAt() != null, state,
                dismissed ? 0 : proposal.lineCount(),
                dismissed ? 0 : proposal.negativeCount(),
                dismissed || proposal.total() == null ? BigDecimal.ZERO : proposal.total(),
                lines, question);
    }

    /** Patches a changed order of the shown day into the board in place. */
    private void changed(OrderPlanningDtos.Proposal proposal) {
        // Proposals for another day, or arriving before any day is loaded, are ignored here; they
        // show when that day is loaded.
        if (data == null || proposal == null || !proposal.deliveryDate().equals(data.deliveryDate())) return;
        show(patched(data, proposal));
    }

    // ---- the two views ------------------------------------------------------
    private Node buildGeneral() {
        summary.getStyleClass().add("detail-title");
        summary.setMaxWidth(Double.MAX_VALUE);
        summary.setTextOverrun(OverrunStyle.ELLIPSIS);
        summary.setMinWidth(0);
        HBox.setHgrow(summary, Priority.ALWAYS);
        // Starts filtered to lines with something to order; unticking shows every line for review.
        onlyToOrder.setSelected(true);
        onlyToOrder.setMinWidth(Region.USE_PREF_SIZE);
        onlyToOrder.setOnAction(e -> fillGeneral());
        onlyToOrder.setTooltip(new Tooltip("Без отметка се виждат и редовете без количество (за преглед)."));
        csv.setMinWidth(Region.USE_PREF_SIZE);
        csv.setOnAction(e -> saveCsv());
        csv.setTooltip(new Tooltip("Редовете, както са на екрана, във файл за Excel."));
        printGeneral.getStyleClass().add("accent");
        printGeneral.setMinWidth(Region.USE_PREF_SIZE);
        printGeneral.setOnAction(e -> printGeneral());
        printGeneral.setTooltip(new Tooltip("Цялата заявка за деня на A4 - подредена като в таба, с общо за всички. Не се изпраща."));

        HBox top = new HBox(8, summary, onlyToOrder, csv, printGeneral);
        top.setAlignment(Pos.CENTER_LEFT);
        lateStrip.getStyleClass().add("banner-error");
        holidayLine.getStyleClass().add("banner-warn");
        // Binding managed to visible lets fillGeneral collapse a strip just by hiding it.
        for (Label strip : List.of(lateStrip, holidayLine, othersLine)) {
            // One line each, cut with an ellipsis; hidden strips take no space.
            strip.setMaxWidth(Double.MAX_VALUE);
            strip.setTextOverrun(OverrunStyle.ELLIPSIS);
            strip.managedProperty().bind(strip.visibleProperty());
            strip.setVisible(false);
        }
        othersLine.setStyle("-fx-font-size: 11.5px; -fx-text-fill: " + MUTED + ";");

        buildGeneralTable();
        VBox tableBox = generalTotals.pane();
        VBox.setVgrow(tableBox, Priority.ALWAYS);
        tableBox.setMinHeight(140);
        why(generalWhy);
        generalWhy.setText("Избери ред, за да видиш защо е такова количеството. Двоен клик отваря фирмата.");

        VBox box = new VBox(6, top, lateStrip, holidayLine, othersLine, tableBox, generalWhy);
        box.setPadding(new Insets(8, 4, 4, 4));
        return box;
    }

    /**
     * Shared styling for the explanation lines under both tables.
     */
    private static void why(Label label) {
        label.getStyleClass().add("text-muted");
        label.setMaxWidth(Double.MAX_VALUE);
        label.setTextOverrun(OverrunStyle.ELLIPSIS);
        // Never shrinks below its text.
        label.setMinHeight(Region.USE_PREF_SIZE);
    }

    /**
     * Configures the by-firm, by-article and by-group table; all columns receive the Row itself
     * and read what they need from it.
     */
    private void buildGeneralTable() {
        general.setPlaceholder(new Label("Няма редове за поръчка за този ден."));
        general.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        // The row style is recomputed for each item, since rows are reused as the table scrolls.
        general.setRowFactory(table -> new TableRow<Row>() {
            @Override
            protected void updateItem(Row item, boolean empty) {
                super.updateItem(item, empty);
                setStyle(ROW + (item != null && item.subtotal() ? " -fx-background-color: " + SUBTOTAL_FILL + ";"
                        : item != null && item.heading() ? " -fx-background-color: " + HEADING_FILL + ";" : ""));
            }
        });
        // The firm of a line, or "Общо" on a subtotal row; heading rows stay empty here.
        supplierColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        // Heading rows return early, so their supplier cell stays blank.
        supplierColumn.setCellFactory(column -> new TableCell<Row, Row>() {
            @Override
            protected void updateItem(Row row, boolean empty) {
                super.updateItem(row, empty);
                setText(null);
                setGraphic(null);
                if (empty || row == null) return;
                if (row.heading()) return;
                Text words = new Text(row.subtotal() ? "Общо" :
                        row.firm() == null ? "Без фирма" : row.firm().supplierName());
                words.setStyle(row.subtotal() ? "-fx-font-weight: bold;" : "-fx-fill: " + MUTED + ";");
                // The name wraps within the column, with room kept for cell padding.
                words.wrappingWidthProperty().bind(supplierColumn.widthProperty().subtract(14));
                setGraphic(words);
            }
        });
        supplierColumn.setPrefWidth(170);
        supplierColumn.setMinWidth(120);

        // The article name wraps; its notes sit under it. Heading and subtotal
        // rows show their words in bold instead.
        articleColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        articleColumn.setCellFactory(column -> new TableCell<Row, Row>() {
            @Override
            protected void updateItem(Row row, boolean empty) {
                super.updateItem(row, empty);
                setText(null);
                setTooltip(null);
                if (empty || row == null) {
                    setGraphic(null);
                    return;
                }
                if (row.subtotal() || row.heading()) {
                    // Headings show their stored words; subtotals take words worked out by
                    // subtotalWords.
                    Text words = new Text(row.heading() ? row.words() : subtotalWords(row));
                    words.setStyle("-fx-font-weight: bold;");
                    words.wrappingWidthProperty().bind(articleColumn.widthProperty().subtract(18));
                    setGraphic(words);
                    return;
                }
                setGraphic(articleCell(row.line(), articleColumn));
                setTooltip(row.line().explanation() == null ? null : new Tooltip(row.line().explanation()));
            }
        });
        articleColumn.setPrefWidth(250);
        articleColumn.setMinWidth(160);

        // text() supplies the value factory, widths and alignment; the cell factory it sets is
        // replaced on the next line by a wrapping cell.
        text(groupColumn, r -> r.line() == null ? "" : nz(placeOf(r.line()).group()), 110, 80, false);
        groupColumn.setCellFactory(column ->
                wrappedCell(r -> r.line() == null ? null : placeOf(r.line()).group(), groupColumn));
        // Stock is coloured when the system balance differs.
        text(stockColumn, r -> r.line() == null ? "" : OrdersText.stock(r.line()), 96, 94, true);
        stockColumn.setCellFactory(column -> stockCell());
        // The on-the-way amount is blank when missing or zero, so only real amounts stand out.
        text(onOrderColumn, r -> r.line() == null || r.line().onOrder() == null
                || r.line().onOrder().signum() == 0 ? "" : OrdersText.qty(r.line().onOrder()),
                70, 62, true);
        // The ordered quantity is shown together with its packs; text() italicises it for lines
        // edited by hand, because this column's title starts with the word that check looks for.
        text(quantityColumn, r -> r.line() == null ? ""
                : OrdersText.quantityWithPacks(r.line().quantity(), r.line().packSize()), 100, 86, true);
        text(priceColumn, r -> r.line() == null ? "" : OrdersText.money(r.line().unitPrice()), 80, 72, true);
        // Subtotal rows show their own or their firm's sum; heading rows stay blank.
        text(totalColumn, r -> r.subtotal() ? OrdersText.money(subtotalSum(r))
                : r.line() == null ? "" : OrdersText.money(r.line().lineTotal()), 92, 84, true);
        general.getColumns().setAll(List.of(supplierColumn, articleColumn, groupColumn,
                stockColumn, onOrderColumn, quantityColumn, priceColumn, totalColumn));
        // Sorting would pull heading and subtotal rows away from the items they belong to, so it
        // is turned off.
        for (TableColumn<Row, ?> column : general.getColumns()) {
            column.setSortable(false);
        }

        general.getSelectionModel().selectedItemProperty().addListener((obs, old, row) -> {
            // Heading and subtotal rows carry no line and bring back the hint text.
            if (row == null || row.line() == null) {
                generalWhy.setText("Избери ред, за да видиш защо е такова количеството. Двоен клик отваря фирмата.");
                generalWhy.setTooltip(null);
                return;
            }
            String text = "Защо: " + (row.line().explanation() == null
                    ? "добавен на ръка." : row.line().explanation());
            generalWhy.setText(text);
            Tooltip whole = new Tooltip(text);
            whole.setWrapText(true);
            whole.setMaxWidth(520);
            generalWhy.setTooltip(whole);
        });
        general.setOnMouseClicked(e -> {
            Row row = general.getSelectionModel().getSelectedItem();
            // Item rows and the firm subtotals from rows() have no words, so double-clicking
            // either opens the firm, or the supplier-less tab when the firm is null; group
            // headings and subtotals carry words and do nothing.
            if (e.getClickCount() == 2 && row != null && row.words() == null) openFirmOf(row.firm());
        });
        // The group column is hidden when the table gets narrow.
        general.widthProperty().addListener((obs, old, width) ->
                groupColumn.setVisible(width.doubleValue() >= NARROW_TABLE));
    }

    /**
     * The article name with its notes underneath: a stock warning, the line's
     * own note and the firm whose order it is already in.
     */
    private static Node articleCell(OrderPlanningDtos.DayLine line, TableColumn<?, ?> column) {
        // Used by the general table and the supplier-less table alike; a line edited by hand shows
        // its name in italics.
        Text name = new Text(line.articleName());
        name.wrappingWidthProperty().bind(column.widthProperty().subtract(18));
        if (line.edited()) name.setStyle("-fx-font-style: italic;");
        VBox box = new VBox(0, name);
        if (line.negativeStock()) {
            box.getChildren().add(note("препоръчително – провери наличността", RED, column));
        }
        String other = OrdersText.lineNote(line);
        if (other != null) {
            // Red when something is overdue, amber otherwise.
            box.getChildren().add(note(other, line.overdueQuantity() != null ? RED : AMBER, column));
        }
        if (line.placedWith() != null) {
            box.getChildren().add(note("в заявката на „" + line.placedWith() + "“", "#1B7A45", column));
        }
        // Without notes the bare name is returned, without a wrapping box.
        return box.getChildren().size() == 1 ? name : box;
    }

    private static Text note(String text, String color, TableColumn<?, ?> column) {
        Text note = new Text(text);
        note.setStyle("-fx-font-size: 11px; -fx-fill: " + color + ";");
        note.wrappingWidthProperty().bind(column.widthProperty().subtract(18));
        return note;
    }

    /** A wrapping text cell, used by every column that carries free text. */
    private static <S> TableCell<S, S> wrappedCell(Function<S, String> words, TableColumn<S, S> column) {
        return new TableCell<>() {
            @Override
            protected void updateItem(S item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                String text = empty || item == null ? null : words.apply(item);
                if (text == null || text.isBlank()) {
                    setGraphic(null);
                    return;
                }
                Text shown = new Text(text);
                shown.wrappingWidthProperty().bind(column.widthProperty().subtract(14));
                setGraphic(shown);
            }
        };
    }

    /** The stock cell, with the system balance under it in red when there is one. */
    private static <S> TableCell<S, S> stockCell() {
        return new TableCell<>() {
            @Override
            protected void updateItem(S item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic(null);
                OrderPlanningDtos.DayLine line = item instanceof Row row ? row.line()
                        : item instanceof OrderPlanningDtos.DayLine l ? l : null;
                if (empty || line == null) return;
                Label value = new Label(OrdersText.stock(line));
                // OrdersText gives text here only when there is a system balance to show; then the
                // stock is red and bold with the balance underneath.
                String system = OrdersText.systemStock(line);
                if (system == null) {
                    setGraphic(value);
                } else {
                    value.setStyle("-fx-text-fill: " + RED + "; -fx-font-weight: bold;");
                    Text under = new Text(system);
                    under.setStyle("-fx-font-size: 10.5px; -fx-fill: " + RED + ";");
                    under.setTextAlignment(TextAlignment.RIGHT);
                    // A cell not yet attached to a column has none to bind to, so the wrap width
                    // is bound only when it is.
                    if (getTableColumn() != null) {
                        under.wrappingWidthProperty().bind(getTableColumn().widthProperty().subtract(14));
                    }
                    VBox box = new VBox(0, value, under);
                    box.setAlignment(Pos.CENTER_RIGHT);
                    setGraphic(box);
                }
                setAlignment(Pos.CENTER_RIGHT);
            }
        };
    }

    /**
     * Sets up a plain text column: the value is the row item itself, turned into text by the given
     * function, with preferred and minimum widths and optional right alignment.
     */
    private static <S> void text(TableColumn<S, S> column, Function<S, String> value,
                                 double width, double min, boolean right) {
        column.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        column.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(S item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(null);
                setText(empty || item == null ? null : value.apply(item));
                // Subtotal rows are bold in every column; for DayLine items subtotal is false.
                boolean subtotal = item instanceof Row row && row.subtotal();
                OrderPlanningDtos.DayLine line = item instanceof Row row ? row.line()
                        : item instanceof OrderPlanningDtos.DayLine l ? l : null;
                // Only a column whose title starts with the order word italicises edited lines, so
                // the supplier-less 'Proposed' column stays upright.
                boolean edited = line != null && line.edited()
                        && column.getText() != null && column.getText().startsWith("Поръчай");
                setStyle((right ? "-fx-alignment: CENTER-RIGHT;" : "")
                        + (subtotal ? " -fx-font-weight: bold;" : edited ? " -fx-font-style: italic;" : ""));
            }
        });
        column.setPrefWidth(width);
        column.setMinWidth(min);
        if (right) column.setStyle("-fx-alignment: CENTER-RIGHT;");
    }

    /**
     * Words come from the row first (the group view's subtotals); a firm-less subtotal counts the
     * supplier-less lines, and a firm subtotal adds the firm's order state.
     */
    private String subtotalWords(Row row) {
        if (row.words() != null) return row.words();
        if (row.firm() == null) {
            // No data or no group yet counts as zero lines.
            OrderPlanningDtos.DayGroup group = data == null ? null : data.withoutSupplier();
            return "Без фирма - " + OrdersText.lines(group == null ? 0 : group.lineCount())
                    + " · за фирма по избор";
        }
        OrderPlanningDtos.DayFirm firm = row.firm();
        // An unsaved firm reads as computed just now; a saved one shows its status label in lower
        // case, or nothing if there is none.
        String state = !firm.saved() ? "сметната сега"
                : firm.state() != null && firm.state().statusLabel() != null
                ? firm.state().statusLabel().toLowerCase(Locale.ROOT) : "";
        return firm.supplierName() + " - " + OrdersText.lines(firm.lineCount())
                + (state.isEmpty() ? "" : " · " + state);
    }

    /**
     * A row's own sum first, then the firm's total, then the supplier-less total; null when no day
     * or no such group is loaded.
     */
    private BigDecimal subtotalSum(Row row) {
        if (row.sum() != null) return row.sum();
        if (row.firm() != null) return row.firm().total();
        return data == null || data.withoutSupplier() == null ? null : data.withoutSupplier().total();
    }

    /** With the box ticked, only the lines to order are shown. */
    private Predicate<OrderPlanningDtos.DayLine> shownInGeneral() {
        // When ticked, only lines flagged toOrder pass; otherwise every line does.
        return onlyToOrder.isSelected() ? OrderPlanningDtos.DayLine::toOrder : line -> true;
    }

    /**
     * Every firm's lines, grouped by firm, with a subtotal under each and the
     * lines without a firm at the end. Static so a test can walk the arithmetic
     * through it.
     */
    static List<Row> rows(OrderPlanningDtos.DayOrders day, Predicate<OrderPlanningDtos.DayLine> shown) {
        // For example, firm A with lines a1 (to order) and a2 (not), filtered, gives a1 and then
        // A's subtotal; a firm whose lines are all filtered out gets no subtotal row.
        List<Row> rows = new ArrayList<>();
        for (OrderPlanningDtos.DayFirm firm : day.firms()) {
            int before = rows.size();
            for (OrderPlanningDtos.DayLine line : firm.lines()) {
                if (shown.test(line)) rows.add(new Row(firm, line, false));
            }
            // The subtotal carries only the firm; its words and sum come from the firm entry, not
            // from the rows shown above it.
            if (rows.size() > before) rows.add(new Row(firm, null, true));
        }
        OrderPlanningDtos.DayGroup group = day.withoutSupplier();
        if (group != null) {
            int before = rows.size();
            for (OrderPlanningDtos.DayLine line : group.lines()) {
                // A line already placed with a firm is shown under that firm only.
                if (line.placedWith() == null && shown.test(line)) rows.add(new Row(null, line, false));
            }
            // The supplier-less block, like a firm's, gets a closing subtotal only when it shows
            // at least one line.
            if (rows.size() > before) rows.add(new Row(null, null, true));
        }
        return rows;
    }

    /** The same lines in one list, arranged by article. */
    static List<Row> rowsByArticle(OrderPlanningDtos.DayOrders day,
                                   Predicate<OrderPlanningDtos.DayLine> shown) {
        List<Row> rows = new ArrayList<>();
        for (OrderViews.Entry entry : OrderViews.byArticle(OrderViews.entries(day, shown))) {
            rows.add(new Row(entry.firm(), entry.line(), false));
        }
        return rows;
    }

    /**
     * The same lines cut along the catalog tree: group over subgroup over
     * article, each closed with its own total.
     */
    static List<Row> rowsByGroup(OrderPlanningDtos.DayOrders day,
                                 Predicate<OrderPlanningDtos.DayLine> shown,
                                 Function<OrderPlanningDtos.DayLine, OrderViews.Place> placeOf) {
        // Produces, per group: its heading, then per subgroup a heading, its lines and its
        // subtotal, and finally the group's own subtotal over all its entries.
        List<Row> rows = new ArrayList<>();
        for (OrderViews.Group group : OrderViews.byGroup(OrderViews.entries(day, shown), placeOf)) {
            rows.add(new Row(null, null, false, OrderViews.name(group.group(), null), null));
            for (OrderViews.Part part : group.parts()) {
                // An article with no subgroup goes straight under its group.
                if (part.subgroup() != null) {
                    rows.add(new Row(null, null, false, OrderViews.name(group.group(), part.subgroup()), null));
                }
                for (OrderViews.Entry entry : part.entries()) rows.add(new Row(entry.firm(), entry.line(), false));
                if (part.subgroup() != null) {
                    rows.add(subtotal(OrderViews.name(group.group(), part.subgroup()), part.entries()));
                }
            }
            rows.add(subtotal(OrderViews.name(group.group(), null), group.entries()));
        }
        return rows;
    }

    /**
     * A subtotal with its words and sum fixed now, counting the ordered entries and totalling them
     * through OrderViews.
     */
    private static Row subtotal(String name, List<OrderViews.Entry> entries) {
        return new Row(null, null, true,
                name + " - " + OrdersText.lines(OrderViews.ordered(entries)), OrderViews.total(entries));
    }

    /**
     * The rows of the current view under the current filter; the screen, the CSV file and the view
     * tabs all draw from this.
     */
    private List<Row> viewRows() {
        return switch (view) {
            case ARTICLES -> rowsByArticle(data, shownInGeneral());
            case GROUPS -> rowsByGroup(data, shownInGeneral(), this::placeOf);
            case FIRMS -> rows(data, shownInGeneral());
        };
    }

    /**
     * Nothing is filled until a day has loaded.
     */
    private void fillGeneral() {
        if (data == null) return;
        LocalDate now = today.get();
        int firms = 0;
        List<String> nothing = new ArrayList<>();
        for (OrderPlanningDtos.DayFirm firm : data.firms()) {
            // The summary counts only firms with lines to order; firms without a tab are collected
            // for the 'nothing to order' strip.
            if (firm.lineCount() > 0) firms++;
            if (!tabbed(firm)) nothing.add(firm.supplierName());
        }
        summary.setText(OrdersText.daySummary(data, firms, now));
        summary.setTooltip(new Tooltip(summary.getText()));

        String late = OrdersText.lateDeliveries(data.lateDeliveries());
        lateStrip.setText(late == null ? "" : "⚠ " + late);
        lateStrip.setTooltip(late == null ? null : new Tooltip(late));
        lateStrip.setVisible(late != null);

        // Firms still waiting for an answer about a holiday.
        String waiting = OrdersText.holidayWaitingFirms(OrdersText.firmsWaiting(data));
        holidayLine.setText(waiting == null ? "" : "⚠ " + waiting);
        holidayLine.setVisible(waiting != null);

        List<String> parts = new ArrayList<>();
        // The strip joins the notes on other days and on firms with nothing to order, showing them
        // on one line and in the tooltip one per line.
        if (OrdersText.otherDays(data.otherDays()) != null) parts.add(OrdersText.otherDays(data.otherDays()));
        if (OrdersText.nothingToOrder(nothing) != null) parts.add(OrdersText.nothingToOrder(nothing));
        othersLine.setText(String.join("  ", parts));
        Tooltip whole = new Tooltip(String.join("\n", parts));
        whole.setWrapText(true);
        whole.setMaxWidth(560);
        othersLine.setTooltip(parts.isEmpty() ? null : whole);
        othersLine.setVisible(!parts.isEmpty());

        general.getItems().setAll(viewRows());
        // "На път" only when anything is on the way.
        onOrderColumn.setVisible(general.getItems().stream()
                .anyMatch(r -> r.line() != null && r.line().onOrder() != null
                        && r.line().onOrder().signum() > 0));
        // The totals row shows the whole day's count and total, unaffected by the filter or the
        // view.
        generalTotals.set(articleColumn, OrdersText.lines(data.lineCount()) + " за поръчка");
        generalTotals.set(totalColumn, OrdersText.money(data.total()));
        boolean anything = !general.getItems().isEmpty();
        // Print and CSV need at least one visible row.
        printGeneral.setDisable(!anything);
        csv.setDisable(!anything);
    }

    /** Opens the firm's tab, or the group-wise tab for a line without a firm. */
    private void openFirmOf(OrderPlanningDtos.DayFirm firm) {
        // Lines without a firm lead to the supplier-less tab; a firm without a tab of its own
        // leads nowhere.
        if (firm == null) {
            tabs.getSelectionModel().select(groupTab);
            return;
        }
        FirmTab tab = firmTabs.get(firm.supplierId());
        if (tab != null) tabs.getSelectionModel().select(tab.tab);
    }

    private String locationName() {
        UUID where = location.get();
        // Null when the current location is not known.
        return TillContext.find(where).map(LocationDtos.LocationResponse::name).orElse(null);
    }

    /** The whole day on A4, arranged the way the selected view shows it. */
    private void printGeneral() {
        // Each view prints with the same filter as on screen and its own file base name.
        if (data == null) return;
        switch (view) {
            case ARTICLES -> OrdersPrint.open(OrdersPrint.byArticle(data, shownInGeneral(), locationName()),
                    "zayavka-po-artikuli", banner);
            case GROUPS -> OrdersPrint.open(OrdersPrint.byGroup(data, shownInGeneral(), this::placeOf, locationName()),
                    "zayavka-po-grupi", banner);
            case FIRMS -> OrdersPrint.open(OrdersPrint.general(data, data.firms(), shownInGeneral(), locationName()),
                    "obshta-zayavka", banner);
        }
    }

    /**
     * The view's prefix followed by the delivery date in ISO form and .csv.
     */
    private String csvName() {
        return switch (view) {
            case ARTICLES -> "zayavka-po-artikuli-";
            case GROUPS -> "zayavka-po-grupi-";
            case FIRMS -> "obshta-zayavka-";
        } + data.deliveryDate() + ".csv";
    }

    /** Saves the rows on screen as ";"-separated UTF-8 with a BOM, for Excel. */
    private void saveCsv() {
        if (data == null) return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Запази общата заявка за Excel");
        chooser.setInitialFileName(csvName());
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV за Excel", "*.csv"));
        // Without a scene the chooser opens without an owner window; a cancelled chooser returns
        // null and nothing is written.
        File file = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) return;
        try {
            // The rows are recomputed here, so the file matches the view and filter at the moment
            // of saving.
            Files.writeString(file.toPath(), csv(viewRows(), this::placeOf),
                    StandardCharsets.UTF_8);
            banner.ok("Записано: " + file.getName());
        } catch (IOException e) {
            banner.error("Файлът не можа да се запише: " + e.getMessage());
        }
    }

    /** The item rows as CSV text; heading and subtotal rows are left out. */
    static String csv(List<Row> rows, Function<OrderPlanningDtos.DayLine, OrderViews.Place> placeOf) {
        // The byte order mark lets Excel detect UTF-8; lines end in CRLF and the fields are
        // separated by ';'.
        StringBuilder sb = new StringBuilder("\uFEFF");
        sb.append("Доставчик;Артикул;Група;Подгрупа;МЕ;Наличност;На път;Поръчай;Опаковка;"
                + "Доставна цена;Сума\r\n");
        for (Row row : rows) {
            // Heading and subtotal rows have no line and are skipped.
            if (row.line() == null) continue;
            OrderPlanningDtos.DayLine l = row.line();
            OrderViews.Place place = placeOf.apply(l);
            // Text fields go through cell(); quantities come from OrdersText.qty and are not
            // quoted.
            sb.append(cell(row.firm() == null ? "Без фирма" : row.firm().supplierName())).append(';')
                    .append(cell(l.articleName())).append(';')
                    .append(cell(place.group())).append(';')
                    .append(cell(place.subgroup())).append(';')
                    .append(cell(l.unit())).append(';')
                    .append(OrdersText.qty(l.onHand())).append(';')
                    .append(OrdersText.qty(l.onOrder())).append(';')
                    .append(OrdersText.qty(l.quantity())).append(';')
                    .append(OrdersText.qty(l.packSize())).append(';')
                    // Money with a decimal comma.
                    .append(l.unitPrice() == null ? "" : l.unitPrice()
                            .setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',')).append(';')
                    .append(l.lineTotal() == null ? "" : l.lineTotal()
                            .setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ','))
                    .append("\r\n");
        }
        return sb.toString();
    }

    /** One CSV cell: line breaks become spaces, and a ";" or a quote gets the cell quoted. */
    private static String cell(String value) {
        // For example, A;B becomes "A;B" in quotes, and a value with a quote inside has that quote
        // doubled and is then quoted as a whole.
        if (value == null) return "";
        String escaped = value.replace("\"", "\"\"").replace("\r", " ").replace("\n", " ");
        return escaped.contains(";") || escaped.contains("\"") ? '"' + escaped + '"' : escaped;
    }

    /**
     * Turns null into an empty string for the group column's value text.
     */
    private static String nz(String text) {
        return text == null ? "" : text;
    }

    // ---- the group-wise view --------------------------------------------------------
    private Node buildGroup() {
        groupInfo.setWrapText(true);
        groupInfo.setMinHeight(Region.USE_PREF_SIZE);
        groupInfo.setMaxWidth(Double.MAX_VALUE);
        groupInfo.getStyleClass().add("text-muted");
        groupOnlyToOrder.setSelected(true);
        groupOnlyToOrder.setMinWidth(Region.USE_PREF_SIZE);
        groupOnlyToOrder.setOnAction(e -> fillGroup());
        addTo.setMinWidth(Region.USE_PREF_SIZE);
        // Adds the selected lines to a firm's order, after loading the supplier schedule in the
        // background.
        addTo.setOnAction(e -> addToFirm());
        addTo.setTooltip(new Tooltip("Отбелязаните артикули (Ctrl/Shift + клик за няколко) влизат в заявката на фирма за деня."));
        printGroup.getStyleClass().add("accent");
        printGroup.setMinWidth(Region.USE_PREF_SIZE);
        printGroup.setOnAction(e -> {
            // Prints only when a day is loaded, with the tab's own filter.
            if (data != null) OrdersPrint.open(OrdersPrint.group(data, shownInGroup(), locationName()),
                    "bez-dostavchik", banner);
        });
        printGroup.setTooltip(new Tooltip("Списъкът на A4. Не се изпраща."));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox top = new HBox(8, groupOnlyToOrder, spacer, addTo, printGroup);
        top.setAlignment(Pos.CENTER_LEFT);

        group.setPlaceholder(new Label("Няма артикули без фирма - всеки има фирма, която го доставя."));
        group.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        // Several articles can be selected at once and added to one firm in a single step.
        group.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        group.setRowFactory(table -> {
            TableRow<OrderPlanningDtos.DayLine> row = new TableRow<>();
            row.setStyle(ROW);
            return row;
        });

        groupArticleColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        groupArticleColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(OrderPlanningDtos.DayLine line, boolean empty) {
                super.updateItem(line, empty);
                setText(null);
                setGraphic(empty || line == null ? null : articleCell(line, groupArticleColumn));
                setTooltip(empty || line == null || line.explanation() == null
                        ? null : new Tooltip(line.explanation()));
            }
        });
        groupArticleColumn.setPrefWidth(280);
        groupArticleColumn.setMinWidth(170);
        TableColumn<OrderPlanningDtos.DayLine, OrderPlanningDtos.DayLine> groupName =
                new TableColumn<>("Група");
        // As in the general table, the wrapping cell factory on the next line replaces the one
        // text() set.
        text(groupName, l -> nz(placeOf(l).group()), 120, 80, false);
        groupName.setCellFactory(column -> wrappedCell(l -> placeOf(l).group(), groupName));
        TableColumn<OrderPlanningDtos.DayLine, OrderPlanningDtos.DayLine> stock =
                new TableColumn<>("Наличност");
        text(stock, OrdersText::stock, 84, 74, true);
        stock.setCellFactory(column -> stockCell());
        TableColumn<OrderPlanningDtos.DayLine, OrderPlanningDtos.DayLine> onOrder =
                new TableColumn<>("На път");
        text(onOrder, l -> l.onOrder() == null || l.onOrder().signum() == 0
                ? "" : OrdersText.qty(l.onOrder()), 70, 62, true);
        TableColumn<OrderPlanningDtos.DayLine, OrderPlanningDtos.DayLine> proposed =
                new TableColumn<>("Предложено");
        text(proposed, l -> OrdersText.quantityWithPacks(l.quantity(), l.packSize()), 104, 92, true);
        TableColumn<OrderPlanningDtos.DayLine, OrderPlanningDtos.DayLine> price =
                new TableColumn<>("Цена");
        text(price, l -> OrdersText.money(l.unitPrice()), 80, 72, true);
        text(groupTotalColumn, l -> OrdersText.money(l.lineTotal()), 92, 84, true);
        group.getColumns().setAll(List.of(groupArticleColumn, groupName, stock, onOrder,
                proposed, price, groupTotalColumn));

        // Any change of selection refreshes the explanation and enables or disables the add
        // button.
        group.getSelectionModel().getSelectedItems().addListener(
                (ListChangeListener<Object>) c -> showGroupWhy());

        VBox tableBox = groupTotals.pane();
        VBox.setVgrow(tableBox, Priority.ALWAYS);
        tableBox.setMinHeight(140);
        why(groupWhy);
        showGroupWhy();

        VBox box = new VBox(6, groupInfo, top, tableBox, groupWhy);
        box.setPadding(new Insets(8, 4, 4, 4));
        return box;
    }

    /** With the box ticked, only lines to order and lines already placed with a firm. */
    private Predicate<OrderPlanningDtos.DayLine> shownInGroup() {
        return groupOnlyToOrder.isSelected()
                ? line -> line.toOrder() || line.placedWith() != null
                : line -> true;
    }

    /** The explanation of a single picked line, or the count of picked lines. */
    private void showGroupWhy() {
        List<OrderPlanningDtos.DayLine> picked = picked();
        // Adding needs at least one selected line.
        addTo.setDisable(picked.isEmpty());
        if (picked.size() == 1) {
            OrderPlanningDtos.DayLine line = picked.get(0);
            String text = "Защо: " + (line.explanation() == null ? "-" : line.explanation());
            groupWhy.setText(text);
            Tooltip whole = new Tooltip(text);
            whole.setWrapText(true);
            whole.setMaxWidth(520);
            groupWhy.setTooltip(whole);
        } else {
            groupWhy.setText(picked.isEmpty()
                    ? "Отбележи артикули (Ctrl/Shift + клик за няколко) и ги добави към заявка на фирма."
                    : "Отбелязани: " + picked.size() + " артикула.");
            groupWhy.setTooltip(null);
        }
    }

    /**
     * Null entries in the selected items are skipped.
     */
    private List<OrderPlanningDtos.DayLine> picked() {
        List<OrderPlanningDtos.DayLine> picked = new ArrayList<>();
        for (OrderPlanningDtos.DayLine line : group.getSelectionModel().getSelectedItems()) {
            if (line != null) picked.add(line);
        }
        return picked;
    }

    /** The explanation above the group-wise table. */
    static String groupInfo(OrderPlanningDtos.DayOrders day, LocalDate today) {
        OrderPlanningDtos.DayGroup group = day.withoutSupplier();
        return "Артикули, които никоя фирма не е доставяла през последната година. Смятат се с "
                + "доставка " + OrdersText.dayFrom(day.deliveryDate(), today)
                + " и следваща след седмица"
                + (group == null || group.nextDeliveryDate() == null
                        ? "" : " (" + OrdersText.day(group.nextDeliveryDate()) + ")") + ". "
                + "Програмата познава доставчика на артикул по доставките (който го е "
                + "доставял най-често) - след първата доставка от фирма артикулът минава в нейния таб сам. "
                + "Дотогава го добави към заявката на фирма за деня.";
    }

    /**
     * The totals row uses the whole supplier-less group, not the filtered lines.
     */
    private void fillGroup() {
        if (data == null) return;
        groupInfo.setText(groupInfo(data, today.get()));
        OrderPlanningDtos.DayGroup day = data.withoutSupplier();
        List<OrderPlanningDtos.DayLine> lines = new ArrayList<>();
        Predicate<OrderPlanningDtos.DayLine> shown = shownInGroup();
        // A day without a supplier-less group shows an empty table and zero counts.
        for (OrderPlanningDtos.DayLine line : day == null ? List.<OrderPlanningDtos.DayLine>of() : day.lines()) {
            if (shown.test(line)) lines.add(line);
        }
        group.getItems().setAll(lines);
        groupTotals.set(groupArticleColumn, OrdersText.lines(day == null ? 0 : day.lineCount()) + " за поръчка");
        groupTotals.set(groupTotalColumn, OrdersText.money(day == null ? null : day.total()));
        // Printing needs at least one visible line.
        printGroup.setDisable(lines.isEmpty());
        showGroupWhy();
    }

    // ---- adding to a firm --------------------------------------------------------
    private void addToFirm() {
        // Taken before the background call, so the dialog acts on the lines selected when the
        // button was pressed.
        List<OrderPlanningDtos.DayLine> picked = picked();
        if (picked.isEmpty() || data == null) {
            banner.warn("Отбележи артикулите (Ctrl/Shift + клик за няколко).");
            return;
        }
        Background.run(api::schedule, suppliers -> askFirm(picked, suppliers),
                error -> banner.error("Доставчиците не се заредиха: " + error));
    }

    /**
     * The firms to choose from: those of the day first, in the board's own
     * order, then the rest by name.
     */
    static List<OrderPlanningDtos.ScheduleView> firmChoices(OrderPlanningDtos.DayOrders day,
                                                            List<OrderPlanningDtos.ScheduleView> suppliers) {
        Map<UUID, OrderPlanningDtos.ScheduleView> byId = new LinkedHashMap<>();
        // A supplier id listed twice keeps its last entry; removing day firms from the map leaves
        // only the rest.
        for (OrderPlanningDtos.ScheduleView supplier : suppliers) byId.put(supplier.supplierId(), supplier);
        List<OrderPlanningDtos.ScheduleView> result = new ArrayList<>();
        for (OrderPlanningDtos.DayFirm firm : day.firms()) {
            OrderPlanningDtos.ScheduleView known = byId.remove(firm.supplierId());
            if (known != null) result.add(known);
        }
        List<OrderPlanningDtos.ScheduleView> rest = new ArrayList<>(byId.values());
        rest.sort(Comparator.comparing(s -> s.supplierName() == null ? "" : s.supplierName(),
                String.CASE_INSENSITIVE_ORDER));
        result.addAll(rest);
        return result;
    }

    /** The shown day's entry for a firm, if it has one. */
    private OrderPlanningDtos.DayFirm firmOfDay(UUID supplierId) {
        if (data == null) return null;
        return data.firms().stream().filter(f -> f.supplierId().equals(supplierId)).findFirst().orElse(null);
    }

    /**
     * Runs on the answer of the schedule load; the delivery day is fixed now from the shown data.
     */
    private void askFirm(List<OrderPlanningDtos.DayLine> picked, List<OrderPlanningDtos.ScheduleView> suppliers) {
        LocalDate when = data.deliveryDate();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Добави към заявка");
        dialog.setHeaderText((picked.size() == 1 ? "„" + picked.get(0).articleName() + "“"
                : picked.size() + " артикула") + " към заявката на фирма за " + OrdersText.dayFrom(when, today.get()));

        ComboBox<OrderPlanningDtos.ScheduleView> firm = new ComboBox<>();
        // The firms of this day first, then the rest of the schedule.
        firm.getItems().setAll(firmChoices(data, suppliers));
        firm.setPrefWidth(380);
        firm.setPromptText("избери фирма");
        // Each row names the firm and how it stands with this day.
        firm.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(OrderPlanningDtos.ScheduleView item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                OrderPlanningDtos.DayFirm ofDay = firmOfDay(item.supplierId());
                // A firm off the day is described by its delivery rhythm or by having none; a firm
                // on the day by whether its order is saved.
                String about = ofDay == null
                        ? item.rhythmText() == null || item.rhythmText().isBlank()
                            ? "без дни на доставка"
                            : "доставя " + item.rhythmText() + " - заявка извън график"
                        : ofDay.saved() ? "заявка за деня" : "доставя на тази дата";
                setText(item.supplierName() + "   · " + about);
            }
        });
        // The button uses a cell from the same factory, so the chosen firm reads the same as in
        // the list.
        firm.setButtonCell(firm.getCellFactory().call(null));

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, new Label("Фирма:"), firm);
        TextField quantity = new TextField();
        // One article - ask how many. Several enter with their proposed
        // quantities and are edited later on the firm's own tab.
        if (picked.size() == 1) {
            quantity.setText(OrdersText.qty(picked.get(0).quantity()));
            quantity.setPrefColumnCount(6);
            grid.addRow(1, new Label("Количество:"), quantity);
        }
        Label note = new Label((picked.size() == 1 ? ""
                : "Всеки артикул влиза с предложеното количество - промени го после в таба на фирмата. ")
                + "Артикулът е в заявката на фирмата само за тази дата: доставчикът му се познава по доставките - "
                + "след първата доставка от фирмата минава в таба ѝ сам.");
        note.setWrapText(true);
        note.setMaxWidth(460);
        note.getStyleClass().add("text-muted");
        // The note spans both grid columns under the fields.
        grid.add(note, 0, 2, 2, 1);
        grid.setPadding(new Insets(4));
        dialog.getDialogPane().setContent(grid);
        ButtonType add = new ButtonType("Добави", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(add, new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE));
        if (getScene() != null) dialog.initOwner(getScene().getWindow());
        // Anything but the add button, including closing the window, cancels.
        if (dialog.showAndWait().orElse(null) != add) return;
        OrderPlanningDtos.ScheduleView chosen = firm.getValue();
        if (chosen == null) {
            banner.warn("Избери фирма.");
            return;
        }
        List<OrderPlanningDtos.LineQuantity> lines = new ArrayList<>();
        if (picked.size() == 1) {
            // Zero is accepted; text that does not parse, or a negative number, is reported and
            // nothing is sent.
            BigDecimal amount = MinMaxEditor.parse(quantity.getText());
            if (amount == null || amount.signum() < 0) {
                banner.error("Количеството трябва да е число, 0 или повече.");
                return;
            }
            lines.add(new OrderPlanningDtos.LineQuantity(picked.get(0).articleId(), amount));
        } else {
            // Several articles enter with their proposed quantities.
            for (OrderPlanningDtos.DayLine line : picked) {
                // A line with no proposed quantity enters with zero.
                lines.add(new OrderPlanningDtos.LineQuantity(line.articleId(),
                        line.quantity() == null ? BigDecimal.ZERO : line.quantity()));
            }
        }
        put(chosen.supplierId(), chosen.supplierName(), when, lines);
    }

    /**
     * Puts articles into a firm's order for the day: into its saved order if
     * it has one, otherwise into a proposal prepared for that date. A closed
     * order is not changed.
     */
    void put(UUID supplierId, String supplierName, LocalDate when,
             List<OrderPlanningDtos.LineQuantity> lines) {
        OrderPlanningDtos.DayFirm ofDay = firmOfDay(supplierId);
        UUID existing = ofDay == null || !ofDay.saved() || ofDay.state() == null
                ? null : ofDay.state().proposalId();
        UUID where = location.get();
        banner.progress("Артикулите се добавят към заявката на „" + supplierName + "“…");
        Background.run(() -> {
            OrderPlanningDtos.Proposal proposal = existing == null
                    ? api.prepare(supplierId, when, where)
                    : api.proposal(existing);
            // Thrown on the background thread, so the error callback reports it and nothing is
            // written.
            if (proposal.closed()) {
                throw new IllegalStateException("заявката към „" + supplierName + "“ е с „"
                        + proposal.statusLabel() + "“ - не се променя.");
            }
            // The proposal's revision is sent along with the new lines.
            return api.updateLines(proposal.id(), proposal.revision(), lines);
        }, updated -> {
            banner.ok((lines.size() == 1 ? "1 артикул е добавен" : lines.size() + " артикула са добавени")
                    + " към заявката на „" + supplierName + "“ за " + OrdersText.dayFrom(when, today.get()) + ".");
            // Only refresh a firm tab that is showing this very proposal.
            FirmTab tab = firmTabs.get(supplierId);
            // The open pane is refreshed only when it shows this very proposal; another proposal
            // on screen is left alone.
            if (tab != null && tab.pane != null && tab.pane.current() != null
                    && tab.pane.current().id().equals(updated.id())) {
                tab.pane.show(updated);
            }
            group.getSelectionModel().clearSelection();
            // The board is patched in place, so the added articles show as placed with the firm
            // without a full reload.
            changed(updated);
        }, error -> banner.error("Артикулите не се добавиха: " + error));
    }

    // ---- one firm's own tab -----------------------------------------------------
    /** One firm of the day: its tab, its header and - when opened - its own order. */
    private final class FirmTab {
        /**
         * A firm's tab: its dot, a header of day and late-delivery lines, and a body holding
         * either the waiting box or the order pane.
         */
        final Tab tab = new Tab();
        /** A coloured dot as the tab's graphic; the details live in the tooltip and above the order. */
        final Circle dot = new Circle(4);
        final Label days = new Label();
        final Label late = new Label();
        final Label waitingText = new Label();
        final Button prepareNow = new Button("Подготви сега");
        final VBox waiting = new VBox(8, waitingText, prepareNow);
        final StackPane body = new StackPane();
        /**
         * Created on first open; until then the body holds the waiting box.
         */
        OrderProposalPane pane;
        OrderPlanningDtos.DayFirm firm;
        /**
         * True while a holiday question, a load or a prepare is in flight, so open and showOrder
         * ignore repeat calls.
         */
        boolean loading;

        FirmTab() {
            tab.setClosable(false);
            tab.setGraphic(dot);
            // A hidden dot takes no space.
            dot.managedProperty().bind(dot.visibleProperty());
            days.setStyle("-fx-font-size: 11.5px; -fx-text-fill: " + MUTED + ";");
            late.getStyleClass().add("banner-error");
            for (Label label : List.of(days, late)) {
                label.setMaxWidth(Double.MAX_VALUE);
                label.setTextOverrun(OverrunStyle.ELLIPSIS);
                label.managedProperty().bind(label.visibleProperty());
            }
            waitingText.setWrapText(true);
            waitingText.setMinHeight(Region.USE_PREF_SIZE);
            waitingText.getStyleClass().add("text-muted");
            prepareNow.getStyleClass().add("accent");
            prepareNow.setOnAction(e -> prepare());
            prepareNow.managedProperty().bind(prepareNow.visibleProperty());
            waiting.setPadding(ListDetailSplit.DETAIL_PADDING);
            waiting.setAlignment(Pos.TOP_LEFT);
            // The waiting box is shown until an order arrives.
            body.getChildren().setAll(waiting);
            VBox.setVgrow(body, Priority.ALWAYS);
            VBox page = new VBox(4, days, late, body);
            page.setPadding(new Insets(6, 0, 0, 0));
            tab.setContent(page);
        }

        /**
         * Refreshes the tab from the firm's latest day entry; it runs on every show, full load or
         * patch.
         */
        void update(OrderPlanningDtos.DayFirm firm, boolean lateDelivery,
                    List<OrderPlanningDtos.Upcoming> lateRows) {
            this.firm = firm;
            LocalDate now = today.get();
            tab.setText(OrdersText.firmTab(firm));
            String color = OrdersText.firmColor(firm, lateDelivery, now);
            // A firm with nothing to report gets no dot.
            dot.setVisible(color != null);
            if (color != null) dot.setStyle("-fx-fill: " + color + ";");
            // The line under the tabs carries what the tab is too narrow for.
            String state = OrdersText.firmState(firm, now);
            Tooltip tip = new Tooltip(firm.supplierName() + "\n" + state);
            tip.setWrapText(true);
            tip.setMaxWidth(520);
            tab.setTooltip(tip);
            days.setText(state);
            days.setTooltip(new Tooltip(state));
            // The header text takes the dot's colour, but stays muted when there is no colour or a
            // late delivery already has its own red strip.
            days.setStyle("-fx-font-size: 11.5px; -fx-text-fill: "
                    + (color == null || lateDelivery ? MUTED : color) + ";");
            String lateText = OrdersText.lateDeliveries(lateRows);
            late.setText(lateText == null ? "" : "⚠ " + lateText);
            late.setVisible(lateText != null);
            // Until an order is shown, say what the tab is waiting for.
            if (pane == null || pane.current() == null) {
                waitingText.setText(firm.saved()
                        ? "Заявката се зарежда…"
                        : "Заявката към „" + firm.supplierName() + "“ още не е подготвена - "
                                + "подготвя се, щом отвориш таба.");
                prepareNow.setVisible(false);
            }
        }

        /** Opens the order - asking about the day's holiday first, once. */
        void open() {
            if (loading || firm == null) return;
            if (pane == null) {
                pane = new OrderProposalPane(api, apiForMinMax, banner, today);
                // Changes made on the order flow back into the board.
                pane.onChanged(OrdersTomorrowSection.this::changed);
                pane.onSent(result -> OrdersTomorrowSection.this.changed(result.proposal()));
                pane.onPrint(proposal -> OrdersPrint.open(
                        OrdersPrint.proposal(proposal, locationName()), "zayavka", banner));
            }
            OrderPlanningDtos.HolidayQuestion question = firm.holidayQuestion();
            // Set.add returns false for a key seen before, so each holiday is asked about once
            // until a refresh or a new day clears the set.
            boolean fresh = question != null
                    && holidaysAsked.add(holidayKey(question));
            if (fresh) {
                // Loading stays set while the question is open, so further opens do nothing in the
                // meantime.
                loading = true;
                showWaiting(OrdersText.holidayAsk(question), false);
                holidayAsker.ask(question, reply -> {
                    loading = false;
                    if (reply == null || reply.later()) {
                        showOrder(); // they want to decide later - nothing was saved
                    } else {
                        // answerHoliday saves the answer and reloads the day the order now falls
                        // on.
                        answerHoliday(question, reply);
                    }
                });
                return;
            }
            showOrder();
        }

        void showOrder() {
            if (loading || firm == null) return;
            // A saved firm loads its proposal by id; otherwise the order is prepared now for the
            // shown day.
            UUID id = firm.state() == null ? null : firm.state().proposalId();
            if (firm.saved() && id != null) {
                loading = true;
                Background.run(() -> api.proposal(id), proposal -> {
                    loading = false;
                    showPane(proposal);
                }, error -> {
                    loading = false;
                    showWaiting("Заявката не се зареди: " + error, true);
                });
            } else {
                prepare();
            }
        }

        /** Prepares the firm's order for the shown day. */
        void prepare() {
            // Firm and day are captured, so the answer goes to the day that was on screen when
            // preparation started.
            OrderPlanningDtos.DayFirm of = firm;
            LocalDate when = shownDay;
            if (of == null || when == null) return;
            loading = true;
            showWaiting("Заявката към „" + of.supplierName() + "“ се подготвя…", false);
            UUID where = location.get();
            Background.run(() -> api.prepare(of.supplierId(), when, where), proposal -> {
                loading = false;
                showPane(proposal);
                banner.ok("Заявката към „" + proposal.supplierName() + "“ е подготвена: "
                        + OrdersText.lines(OrdersText.linesToOrder(proposal)) + ".");
                // Patching the prepared proposal into the board updates the firm's counts and the
                // tab header at once.
                changed(proposal);
            }, error -> {
                loading = false;
                showWaiting("Заявката не се подготви: " + error, true);
            });
        }

        /**
         * Replaces the waiting box with the pane once a proposal is at hand.
         */
        void showPane(OrderPlanningDtos.Proposal proposal) {
            pane.show(proposal);
            body.getChildren().setAll(pane);
        }

        void showWaiting(String text, boolean retry) {
            waitingText.setText(text);
            prepareNow.setVisible(retry);
            // An order already on screen is not covered by the waiting text.
            if (pane == null || pane.current() == null) body.getChildren().setAll(waiting);
        }
    }

    /**
     * Supplier, day, kind and delivery joined with '|', so the same holiday question maps to the
     * same key.
     */
    private static String holidayKey(OrderPlanningDtos.HolidayQuestion question) {
        return question.supplierId() + "|" + question.day() + "|" + question.kind()
                + "|" + question.orderDelivery();
    }

    /**
     * Replaces how holiday questions are asked; null brings back the on-screen dialogs.
     */
    void askWith(HolidayAsker asker) {
        holidayAsker = asker == null ? this::askOnScreen : asker;
    }

    /**
     * Saves the answer, then loads the day the order now belongs to - moved
     * only when a delivery was moved. A failure to show that day is reported
     * apart from the save, which has already succeeded.
     */
    void answerHoliday(OrderPlanningDtos.HolidayQuestion question, HolidayReply reply) {
        // The target moves only for a DELIVERY question answered no with a number of days. For
        // example, a holiday on day D answered no(3) gives D+3; anything else keeps the shown day,
        // or the picker's day when none is shown.
        UUID supplier = question.supplierId();
        boolean moves = "DELIVERY".equals(question.kind()) && !reply.delivers()
                && reply.days() != null;
        LocalDate target = moves ? question.day().plusDays(reply.days())
                : shownDay != null ? shownDay : day();
        UUID where = location.get();
        // Taking a new number makes any load already running drop its answer, so the target day
        // wins.
        int mine = ++asked;
        banner.progress("Отговорът за " + OrdersText.day(question.day()) + " се записва…");
        // The days are sent only with a no; a yes sends none.
        Background.run(() -> api.answerHoliday(supplier, question.day(), reply.delivers(),
                        reply.delivers() ? null : reply.days()),
                saved -> {
                    String said = OrdersText.holidaySaved(question, reply.delivers(), reply.days())
                            + (moves ? " Заявката е за "
                            + OrdersText.dayFrom(target, today.get()) + "." : "");
                    banner.ok(said);
                    // The target day is loaded with the same number as the save, so a newer
                    // request since then makes it step aside.
                    Background.run(() -> api.day(target, where), answer -> {
                        if (mine != asked) return;
                        showAnswer(answer);
                        openFirm(supplier);
                    }, error -> {
                        // The answer is saved - say so, and fall back to an
                        // ordinary load of the target day.
                        banner.error(OrdersText.holidaySavedNotShown(error));
                        // The error is reported in any case; the fallback load runs only if no
                        // newer request has started, and wantFirm opens the firm once it has
                        // loaded.
                        if (mine != asked) return;
                        wantFirm = supplier;
                        quietPick = true;
                        try {
                            picker.setValue(target);
                        } finally {
                            quietPick = false;
                        }
                        load(false);
                    });
                },
                error -> {
                    banner.error("Отговорът не се записа: " + error);
                    // A failed save falls back to showing the firm's order as it stands.
                    FirmTab tab = firmTabs.get(supplier);
                    if (tab != null) tab.showOrder();
                });
    }

    /** Selects a firm's tab, or opens its order when the tab is already selected. */
    private void openFirm(UUID supplier) {
        // Does nothing when the firm has no tab on the shown day.
        FirmTab tab = firmTabs.get(supplier);
        if (tab == null) return;
        // Selecting an already selected tab fires no change event, so the order is opened
        // directly.
        if (tabs.getSelectionModel().getSelectedItem() == tab.tab) {
            tab.open();
        } else {
            tabs.getSelectionModel().select(tab.tab);
        }
    }

    /**
     * The on-screen question: one dialog asks whether the firm delivers on the
     * holiday; on "no" a second one asks when the next delivery is. "Later"
     * saves nothing, so the question comes again next time.
     */
    private void askOnScreen(OrderPlanningDtos.HolidayQuestion question,
                             Consumer<HolidayReply> reply) {
        Platform.runLater(() -> reply.accept(holidayDialog(question)));
    }

    private HolidayReply holidayDialog(OrderPlanningDtos.HolidayQuestion question) {
        Dialog<ButtonType> first = new Dialog<>();
        first.setTitle("Официален почивен ден");
        first.setHeaderText(OrdersText.holidayAsk(question));
        Label why = new Label(OrdersText.holidayWhy(question));
        why.setWrapText(true);
        why.setMaxWidth(460);
        why.setMinHeight(Region.USE_PREF_SIZE);
        why.getStyleClass().add("text-muted");
        first.getDialogPane().setContent(why);
        ButtonType yes = new ButtonType("Да", ButtonBar.ButtonData.YES);
        ButtonType no = new ButtonType("Не", ButtonBar.ButtonData.NO);
        ButtonType later = new ButtonType("Отложи", ButtonBar.ButtonData.CANCEL_CLOSE);
        first.getDialogPane().getButtonTypes().setAll(yes, no, later);
        if (getScene() != null) first.initOwner(getScene().getWindow());
        // Closing the first dialog counts as later; only yes and no lead further.
        ButtonType chosen = first.showAndWait().orElse(later);
        if (chosen == yes) return HolidayReply.yes();
        if (chosen != no) return HolidayReply.postpone();

        Dialog<ButtonType> second = new Dialog<>();
        second.setTitle("Следваща доставка");
        second.setHeaderText(OrdersText.holidayNextAsk(question));
        ComboBox<Integer> days = new ComboBox<>();
        days.getItems().setAll(OrdersText.HOLIDAY_DAYS);
        // Each choice is described from the holiday's date.
        days.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : OrdersText.holidayChoice(question.day(), item));
            }
        });
        days.setButtonCell(days.getCellFactory().call(null));
        // The first offered number of days is preselected.
        days.setValue(OrdersText.HOLIDAY_DAYS.get(0));
        days.setPrefWidth(220);
        HBox row = new HBox(8, new Label("Следващата доставка след:"), days);
        row.setAlignment(Pos.CENTER_LEFT);
        second.getDialogPane().setContent(row);
        ButtonType save = new ButtonType("Запази", ButtonBar.ButtonData.OK_DONE);
        ButtonType notNow = new ButtonType("Отложи", ButtonBar.ButtonData.CANCEL_CLOSE);
        second.getDialogPane().getButtonTypes().setAll(save, notNow);
        if (getScene() != null) second.initOwner(getScene().getWindow());
        // Cancelling or leaving no choice postpones, so nothing is saved.
        if (second.showAndWait().orElse(notNow) != save || days.getValue() == null) {
            return HolidayReply.postpone();
        }
        return HolidayReply.no(days.getValue());
    }

    /**
     * Shows a proposal's firm tab. On the shown day the proposal is patched in
     * at once; for another day the picker moves there and the firm opens once
     * the day has loaded.
     */
    void open(OrderPlanningDtos.Proposal proposal) {
        wantFirm = proposal.supplierId();
        // The patch path needs the picker and the loaded data both on the proposal's day.
        if (proposal.deliveryDate().equals(day()) && data != null
                && proposal.deliveryDate().equals(data.deliveryDate())) {
            changed(proposal);
            FirmTab tab = firmTabs.get(proposal.supplierId());
            wantFirm = null;
            if (tab != null) tabs.getSelectionModel().select(tab.tab);
            return;
        }
        // Another day - moving the picker loads it.
        picker.setValue(proposal.deliveryDate());
        // If the picker was already on that day, setValue fires no change, so with no data yet the
        // day is loaded here.
        if (proposal.deliveryDate().equals(day()) && data == null) load(true);
    }

    // ---- package-visible access to the controls ----------------------------
    TabPane tabs() {
        return tabs;
    }

    TableView<Row> generalTable() {
        return general;
    }

    TableView<OrderPlanningDtos.DayLine> groupTable() {
        return group;
    }

    DatePicker picker() {
        return picker;
    }

    Tab generalTab() {
        return generalTab;
    }

    Tab byArticleTab() {
        return byArticleTab;
    }

    Tab byGroupTab() {
        return byGroupTab;
    }

    Tab groupTab() {
        return groupTab;
    }

    CheckBox onlyToOrder() {
        return onlyToOrder;
    }

    Button addToButton() {
        return addTo;
    }

    /**
     * Null when the firm has no tab on the shown day.
     */
    Tab firmTab(UUID supplierId) {
        FirmTab tab = firmTabs.get(supplierId);
        return tab == null ? null : tab.tab;
    }

    /**
     * Null until the firm's tab has been opened once, since the pane is created on first open.
     */
    OrderProposalPane firmPane(UUID supplierId) {
        FirmTab tab = firmTabs.get(supplierId);
        return tab == null ? null : tab.pane;
    }

    OrderPlanningDtos.DayOrders data() {
        return data;
    }
}
