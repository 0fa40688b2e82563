/*
 * Builds the warehouse module as a tab pane of sub-pages, one per entry in SUB_TABS, and offers
 * the shared helpers those pages use. Most pages are built and loaded by separate tab objects that
 * receive this view. Their controls, lists and selection state are the package-visible fields
 * declared here. Selecting a tab rebuilds the context buttons and reloads that page, and choosing
 * a location reloads the current page with a locationId filter. Backend calls run through runAsync
 * on a worker thread and come back on the JavaFX thread. Article lookup, supplier picking, number
 * prompts, confirmations and PDF or file downloads are shared helpers used across the pages.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ArticleDeliveryHistoryEntryResponse;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.WarehouseDtos;

import com.fasterxml.jackson.databind.JavaType;

import java.io.File;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Складовият модул: под-табове за наличност и стойност, оборотна ведомост,
 * карта на артикул, прехвърляния, заявки към склада, заявки към доставчици,
 * връщания, производство и изтичащи срокове.
 */
public final class WarehouseView extends BorderPane implements ModuleSection {

    /**
     * Field initializers run in declaration order, so these helpers receive this before the
     * controls and lists declared further down exist. Their constructors may keep the reference
     * but must not touch those later fields, which are still null at that point.
     */
    final WarehouseStockTab stockTab = new WarehouseStockTab(this);
    final WarehouseTurnoverTab turnoverTab = new WarehouseTurnoverTab(this);
    final WarehouseArticleCardTab cardTab = new WarehouseArticleCardTab(this);
    final WarehouseOrdersTab ordersTab = new WarehouseOrdersTab(this);
    final WarehouseReturnsTab returnsTab = new WarehouseReturnsTab(this);
    final WarehouseProductionTab productionTab = new WarehouseProductionTab(this);
    final WarehouseExpiryTab expiryTab = new WarehouseExpiryTab(this);

    /** Дата и час. */
    static final java.time.format.DateTimeFormatter DATE_TIME = java.time.format.DateTimeFormatter.ofPattern(
            "dd.MM.yyyy HH:mm");
    /** Дата без час. */
    static final java.time.format.DateTimeFormatter DAY = java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Hex colour strings kept package-visible so the sibling tab classes can use one palette.
     */
    static final String RED = "#c0392b";
    static final String GREEN = "#1B7A45";
    static final String AMBER = "#b7791f";
    static final String BLUE = "#2b6cb0";

    /** Идентификатори на под-табовете. */
    static final String VALUATION = "valuation";
    /**
     * Each id is stored as the user data of its Tab and compared there, so tabs are found by id
     * rather than by index, which shifts when the expiry tab is left out.
     */
    static final String TURNOVER = "turnover";
    static final String CARD = "card";
    static final String TRANSFERS = "transfers";
    static final String INTERNAL_ORDERS = "internalOrders";
    static final String ORDERS = "orders";
    static final String RETURNS = "returns";
    static final String PRODUCTION = "production";
    static final String EXPIRY = "expiry";

    /** Под-таб: id и заглавие. */
    record SubTab(String id, String title) {}

    /** Под-табовете в реда на показване. */
    static final List<SubTab> SUB_TABS = List.of(
            new SubTab(VALUATION, "Наличност и стойност"),
            new SubTab(TURNOVER, "Оборотна ведомост"),
            new SubTab(CARD, "Карта на артикул"),
            new SubTab(TRANSFERS, "Прехвърляния"),
            new SubTab(INTERNAL_ORDERS, "Заявки към склада"),
            new SubTab(ORDERS, "Заявки"),
            new SubTab(RETURNS, "Връщания"),
            new SubTab(PRODUCTION, "Производство"),
            new SubTab(EXPIRY, "Изтичащи срокове"));

    static final String ORDERS_SPLIT_KEY = "warehouse.split.orders";
    static final String RETURNS_SPLIT_KEY = "warehouse.split.returns";
    static final String VALUATION_SPLIT_KEY = "warehouse.split.valuation";
    static final double VALUATION_SHARE = 0.68;
    /**
     * Hint text for the empty detail area; the newline splits it into two lines.
     */
    static final String ORDERS_EMPTY_TEXT = "Избери заявка от списъка отляво\n"
            + "или натисни „+ Нова заявка“ или „От предложенията…“ горе вдясно.";
    static final String RETURNS_EMPTY_TEXT = "Избери протокол от списъка отляво\n"
            + "или натисни „+ Ново връщане“ горе вдясно.";
    static final String CARD_EMPTY_TEXT = "Сканирай или напиши артикул в полето за търсене,\n"
            + "за да видиш всяко негово движение, партидите и доставките му.";
    /**
     * Top-only padding of 8 applied by subTabPage to every sub-tab page.
     */
    static final Insets SUB_TAB_PADDING = new Insets(8, 0, 0, 0);
    static final Insets DETAIL_PADDING = new Insets(0, 12, 0, 12);
    static final double LOCATION_BOX_MAX_WIDTH = 200;

    /**
     * Shared with the tab helpers and the embedded transfer and internal-order views for every
     * backend call.
     */
    final ApiClient api;
    /** Текущият вход - управлява кои бутони се показват. */
    private final AuthSession session;
    private final TabPane tabs = new TabPane();
    /**
     * The same banner is handed to TransfersView and InternalOrdersView and returned by
     * sectionBanner, so every sub-page reports into one status line.
     */
    final StatusBanner banner = new StatusBanner();

    /** Контекстните бутони на модула според избрания под-таб. */
    private final javafx.collections.ObservableList<Node> rowActions =
            javafx.collections.FXCollections.observableArrayList();

    /** Избор на обект; „Цялата верига“ означава без филтър по обект. */
    final ComboBox<bg.market.desktop.dto.LocationDtos.LocationResponse> locationBox = new ComboBox<>();
    /** Редът с етикета „Обект:“ и избора на обект. */
    private final javafx.scene.layout.HBox locationRow = new javafx.scene.layout.HBox(8);
    /**
     * Complete views embedded as tab content; they supply their own buttons through sectionActions
     * and reload through refresh.
     */
    private final TransfersView transfersView;
    private final InternalOrdersView internalOrdersView;

    final Label valuationSummary = new Label();
    final TextField valuationFilter = new TextField();
    final ComboBox<String> valuationGroup = new ComboBox<>();
    /**
     * valuationRows holds the loaded data, and visibleValuation wraps it so a predicate can hide
     * rows without changing that data. The table shows only the filtered view.
     */
    final ObservableList<WarehouseDtos.ValuationLine> valuationRows = FXCollections.observableArrayList();
    final FilteredList<WarehouseDtos.ValuationLine> visibleValuation = new FilteredList<>(valuationRows);
    final TableView<WarehouseDtos.ValuationLine> valuationTable = new TableView<>(visibleValuation);
    final TableView<WarehouseDtos.GroupValuation> groupTable = new TableView<>();

    /**
     * Default period runs from the first day of the current month to today, computed once when the
     * view is built.
     */
    final DatePicker turnoverFrom = new DatePicker(LocalDate.now().withDayOfMonth(1));
    final DatePicker turnoverTo = new DatePicker(LocalDate.now());
    final TextField turnoverFilter = new TextField();
    final CheckBox turnoverOnlyMoved = new CheckBox("Само с движение");
    final Label turnoverSummary = new Label();
    /**
     * Same backing-list and filtered-view arrangement as the valuation table.
     */
    final ObservableList<WarehouseDtos.TurnoverLine> turnoverRows = FXCollections.observableArrayList();
    final FilteredList<WarehouseDtos.TurnoverLine> visibleTurnover = new FilteredList<>(turnoverRows);
    final TableView<WarehouseDtos.TurnoverLine> turnoverTable = new TableView<>(visibleTurnover);

    final TextField cardSearch = new TextField();
    /**
     * The card starts with a three-month window ending today.
     */
    final DatePicker cardFrom = new DatePicker(LocalDate.now().minusMonths(3));
    final DatePicker cardTo = new DatePicker(LocalDate.now());
    final Label cardTitle = new Label("Карта на артикул");
    final Label cardNumbers = new Label();
    final TextField minField = new TextField();
    final TextField maxField = new TextField();
    final Label minMaxAutoBadge = AutoMinimumNote.badge();
    final Button saveSettingsButton = new Button("Запази мин/макс");
    final TableView<WarehouseDtos.Batch> batchTable = new TableView<>();
    final TableView<WarehouseDtos.Movement> movementTable = new TableView<>();
    final TableView<ArticleDeliveryHistoryEntryResponse> deliveryTable = new TableView<>();
    final VBox cardBody = new VBox(8);
    final StackPane cardArea = new StackPane();
    final EmptyState cardEmpty = EmptyState.of(CARD_EMPTY_TEXT);
    /**
     * Set once an article has been chosen on the card tab; loadFor reloads the card only while
     * this is non-null.
     */
    UUID cardArticleId;
    ArticleTraceabilityPane traceabilityPane;
    Tab cardTraceTab;
    final Map<String, String> saleLabels = new HashMap<>();

    final ListView<WarehouseDtos.PurchaseOrder> orderList = new ListView<>();
    final ToggleButton openOrdersToggle = new ToggleButton("Отворени");
    final ToggleButton allOrdersToggle = new ToggleButton("Всички");
    private final Button newOrderButton = new Button("+ Нова заявка");
    private final Button suggestButton = new Button("От предложенията…");
    ListDetailSplit ordersSplit;
    /**
     * loadFor passes this order's id, or null, to loadOrders whenever the orders tab is reloaded.
     */
    WarehouseDtos.PurchaseOrder currentOrder;
    final ObservableList<EditLine> orderEditRows = FXCollections.observableArrayList();
    /**
     * Set by the listener on orderEditRows for any change made while fillingOrderRows is false.
     * Code that fills the rows programmatically must set fillingOrderRows around the fill, or the
     * order is marked unsaved.
     */
    boolean orderDirty;
    boolean fillingOrderRows;
    boolean refillingOrders;
    UUID stockSettingsArticle;
    String loadedMin = "";
    String loadedMax = "";
    PartnerResponse orderSupplier;

    final ListView<WarehouseDtos.SupplierReturn> returnList = new ListView<>();
    private final Button newReturnButton = new Button("+ Ново връщане");
    ListDetailSplit returnsSplit;
    /**
     * loadFor passes this return's id, or null, to loadReturns, as it does for currentOrder.
     */
    WarehouseDtos.SupplierReturn currentReturn;
    final ObservableList<EditLine> returnEditRows = FXCollections.observableArrayList();
    PartnerResponse returnSupplier;

    final TextField productionSearch = new TextField();
    final Label productionArticleLabel = new Label("Няма избран артикул.");
    final TextField productionQuantity = new TextField("1");
    final TextField productionBatch = new TextField();
    final DatePicker productionExpiry = new DatePicker();
    final TextField productionNote = new TextField();
    final Button produceButton = new Button("Произведи");
    final VBox productionResult = new VBox(4);
    /**
     * Production history defaults to the last 30 days.
     */
    final DatePicker productionFrom = new DatePicker(LocalDate.now().minusDays(30));
    final DatePicker productionTo = new DatePicker(LocalDate.now());
    final TableView<WarehouseDtos.ProductionRecord> productionTable = new TableView<>();
    ArticleResponse productionArticle;

    /** Редактируем ред на заявка или връщане. */
    static final class EditLine {
        final java.util.UUID articleId;
        final String name;
        final String unit;
        java.math.BigDecimal quantity;
        java.math.BigDecimal price;
        /** Избраната партида. */
        WarehouseDtos.Batch batch;
        /** Причина. */
        String reason;

        EditLine(java.util.UUID articleId, String name, String unit,
                 java.math.BigDecimal quantity, java.math.BigDecimal price) {
            this.articleId = articleId;
            this.name = name;
            this.unit = unit;
            this.quantity = quantity;
            this.price = price;
        }
    }

    /** Ред в диалога за предложени заявки. */
    static final class SuggestionRow {
        final WarehouseDtos.ReorderSuggestion suggestion;
        final javafx.beans.property.SimpleBooleanProperty selected =
                new javafx.beans.property.SimpleBooleanProperty(true);
        String supplierName;

        SuggestionRow(WarehouseDtos.ReorderSuggestion suggestion) {
            this.suggestion = suggestion;
        }
    }

    /**
     * buildActions runs first so the buttons exist when updateActions reads them. Both embedded
     * views must be created before the loop because buildSubTab returns those fields directly and
     * would otherwise place null in their tabs.
     */
    public WarehouseView(ApiClient api, AuthSession session) {
        this.api = api;
        this.session = session;
        buildActions();
        this.transfersView = new TransfersView(api, session, banner);
        this.internalOrdersView = new InternalOrdersView(api, session, banner);
        for (SubTab sub : SUB_TABS) {
            // Изтичащите срокове са само за потребители с право на редакция.
            if (EXPIRY.equals(sub.id()) && !canEdit()) continue;
            // Every page is wrapped by subTabPage so all sub-tabs get the same padding and
            // top-left alignment.
            Tab tab = new Tab(sub.title(), subTabPage(buildSubTab(sub.id())));
            // Табът се разпознава по id, не по позиция.
            tab.setUserData(sub.id());
            tabs.getTabs().add(tab);
        }
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getStyleClass().add("sub-tabs");
        // Attached after the tabs are added, so it reacts only to later selection changes. On each
        // one the button row is rebuilt first, then the newly selected page is loaded.
        tabs.getSelectionModel().selectedItemProperty().addListener((obs, old, tab) -> {
            updateActions();
            loadFor(tab);
        });
        setCenter(tabs);

        locationBox.setMaxWidth(LOCATION_BOX_MAX_WIDTH);
        // A new location changes what locationParam returns, so the current page is reloaded with
        // the new filter.
        locationBox.setOnAction(e -> loadFor(tabs.getSelectionModel().getSelectedItem()));
        locationRow.getChildren().setAll(new Label("Обект:"), locationBox);
        locationRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        // The number of location choices decides whether the selector appears (see showsLocation),
        // so the button row is recomputed whenever the items change.
        locationBox.getItems().addListener((InvalidationListener) obs -> updateActions());
        // Всяка промяна в редовете, освен при попълването им, прави заявката незаписана.
        orderEditRows.addListener((javafx.collections.ListChangeListener<EditLine>) c -> {
            if (!fillingOrderRows) orderDirty = true;
        });
        // Locations must be filled before updateActions, which counts them to decide whether the
        // selector is shown.
        refreshLocations();
        updateActions();
    }

    /**
     * Reloads locations, then reloads only the currently selected page. Other pages load when they
     * are selected. onSectionShown calls this each time the module is shown.
     */
    public void refresh() {
        refreshLocations();
        loadFor(tabs.getSelectionModel().getSelectedItem());
    }

    /**
     * Returns the live list itself, so later setAll calls in updateActions reach the host without
     * a new call.
     */
    @Override public java.util.List<Node> sectionActions() { return rowActions; }

    @Override public StatusBanner sectionBanner() { return banner; }

    @Override public void onSectionShown() { refresh(); }

    /** Контекстните бутони; редактиращите действия са само за потребители с право на редакция. */
    private void buildActions() {
        newOrderButton.getStyleClass().add("accent");
        newOrderButton.setDisable(!canEdit());
        newOrderButton.setOnAction(e -> ordersTab.openNewOrder());

        suggestButton.setTooltip(new Tooltip("Заявки от предложенията за поръчка - артикулите "
                + "под своя минимум, по една чернова за всеки доставчик. "
                + "Или отвори модул „Заявки“: там заявката е по дните на доставка и продажбите "
                + "и е готова в деня преди доставката."));
        suggestButton.setDisable(!canEdit());
        suggestButton.setOnAction(e -> ordersTab.suggestOrders());

        newReturnButton.getStyleClass().add("accent");
        newReturnButton.setDisable(!canEdit());
        newReturnButton.setOnAction(e -> returnsTab.openNewReturn());
    }

    /** Строи панела на под-таба по неговото id. */
    private Node buildSubTab(String id) {
        // Only ids from SUB_TABS reach here; any other id throws.
        return switch (id) {
            case VALUATION -> stockTab.buildValuationPane();
            case TURNOVER -> turnoverTab.buildTurnoverPane();
            case CARD -> cardTab.buildCardPane();
            case TRANSFERS -> transfersView;
            case INTERNAL_ORDERS -> internalOrdersView;
            case ORDERS -> ordersTab.buildOrdersPane();
            case RETURNS -> returnsTab.buildReturnsPane();
            case PRODUCTION -> productionTab.buildProductionPane();
            case EXPIRY -> expiryTab.buildPane();
            default -> throw new IllegalArgumentException("no Склад tab '" + id + "'");
        };
    }

    /** Обвива съдържанието на под-таба в страница, подравнена горе вляво. */
    static StackPane subTabPage(Node content) {
        StackPane page = new StackPane(content);
        page.getStyleClass().add("sub-tab-page");
        page.setPadding(SUB_TAB_PADDING);
        page.setAlignment(Pos.TOP_LEFT);
        return page;
    }

    /** id-то на под-таба или null. */
    static String tabId(Tab tab) {
        // Yields null for a null tab or for user data that is not a String, so callers only need a
        // null check.
        return tab != null && tab.getUserData() instanceof String s ? s : null;
    }

    private String selectedTabId() {
        return tabId(tabs.getSelectionModel().getSelectedItem());
    }

    /** Избира под-таба с даденото id. */
    void selectTab(String id) {
        // Does nothing if no tab has the id, for example EXPIRY for a user without edit rights.
        // The id must be non-null.
        tabs.getTabs().stream().filter(t -> id.equals(tabId(t))).findFirst()
                .ifPresent(t -> tabs.getSelectionModel().select(t));
    }

    /** Обновява контекстните бутони според избрания под-таб. */
    private void updateActions() {
        // The list is replaced only when its contents differ, so reselecting a tab with the same
        // buttons fires no change to the host.
        String id = selectedTabId();
        List<Node> row = rowFor(id, tabActions(id), locationRow, locationBox.getItems().size());
        if (!rowActions.equals(row)) rowActions.setAll(row);
    }

    /** Собствените действия на под-таба. */
    private List<Node> tabActions(String id) {
        // A null id is mapped to the empty string because a switch on a null String throws a
        // NullPointerException; it then falls to the empty default.
        return switch (id == null ? "" : id) {
            case ORDERS -> List.of(newOrderButton, suggestButton);
            case RETURNS -> List.of(newReturnButton);
            case TRANSFERS -> transfersView.sectionActions();
            case INTERNAL_ORDERS -> internalOrdersView.sectionActions();
            case EXPIRY -> expiryTab.actions();
            default -> List.of();
        };
    }

    /** Бутоните на под-таба, следвани от избора на обект, когато той се показва. */
    static <T> List<T> rowFor(String tabId, List<T> tabButtons, T location, int locationChoices) {
        List<T> row = new java.util.ArrayList<>(tabButtons);
        if (showsLocation(tabId, locationChoices)) row.add(location);
        return row;
    }

    /** Изборът на обект се показва при поне два обекта освен „Цялата верига“ и не за табовете на веригата. */
    static boolean showsLocation(String tabId, int locationChoices) {
        // The count includes WHOLE_CHAIN, so more than 2 means at least two real locations.
        // Example: a single location gives 2 choices and the selector stays hidden.
        return locationChoices > 2 && !isChainTab(tabId);
    }

    /** Изборът „Цялата верига“ - без филтър по обект. */
    static final bg.market.desktop.dto.LocationDtos.LocationResponse WHOLE_CHAIN =
            new bg.market.desktop.dto.LocationDtos.LocationResponse(
                    null, "", "Цялата верига", "", "", null, true, false, null);

    /**
     * Попълва избора на обект. Ако вече има избран обект и броят не се е
     * променил, списъкът остава; иначе се избира предишният обект, текущият
     * обект на касата или „Цялата верига“.
     */
    private void refreshLocations() {
        // If a value is already chosen and the number of choices is unchanged, the method returns
        // without replacing the items. A different set of locations of the same size keeps the old
        // list.
        List<bg.market.desktop.dto.LocationDtos.LocationResponse> choices =
                new java.util.ArrayList<>();
        choices.add(WHOLE_CHAIN);
        choices.addAll(bg.market.desktop.TillContext.activeLocations());
        bg.market.desktop.dto.LocationDtos.LocationResponse keep = locationBox.getValue();
        if (keep != null && locationBox.getItems().size() == choices.size()) return;
        locationBox.getItems().setAll(choices);
        // Prefers the previously chosen location, otherwise the till's current one. If neither
        // matches a choice, including a null id, WHOLE_CHAIN is selected.
        java.util.UUID wanted = keep != null ? keep.id() : bg.market.desktop.TillContext.locationId();
        locationBox.setValue(choices.stream()
                .filter(c -> c.id() != null && c.id().equals(wanted)).findFirst()
                .orElse(WHOLE_CHAIN));
    }

    /** Табовете, които работят за цялата верига и не се филтрират по обект. */
    static boolean isChainTab(String tabId) {
        // Transfers and internal orders span the whole chain, so the location selector is hidden
        // for them.
        return TRANSFERS.equals(tabId) || INTERNAL_ORDERS.equals(tabId);
    }

    /** Параметърът locationId за избрания обект или празен низ за цялата верига. */
    String locationParam(boolean first) {
        // first chooses the separator for the position in the query string. Example: with location
        // id X, true gives "?locationId=X" and false gives "&locationId=X". With no value or the
        // whole chain, the result is "" whatever first is.
        bg.market.desktop.dto.LocationDtos.LocationResponse chosen = locationBox.getValue();
        return (chosen == null || chosen.id() == null)
                ? "" : (first ? "?" : "&") + "locationId=" + chosen.id();
    }

    /**
     * Tabs without a String id are ignored. The card reloads only once an article has been chosen.
     * Orders and returns pass the id of the open document, or null.
     */
    private void loadFor(Tab tab) {
        String id = tabId(tab);
        if (id == null) return;
        switch (id) {
            case VALUATION -> stockTab.loadValuation();
            case TURNOVER -> turnoverTab.loadTurnover();
            case CARD -> { if (cardArticleId != null) cardTab.loadCard(cardArticleId); }
            case ORDERS -> ordersTab.loadOrders(currentOrder == null ? null : currentOrder.id());
            case TRANSFERS -> transfersView.refresh();
            case INTERNAL_ORDERS -> internalOrdersView.refresh();
            case RETURNS -> returnsTab.loadReturns(currentReturn == null ? null : currentReturn.id());
            case PRODUCTION -> productionTab.loadProductionHistory();
            case EXPIRY -> expiryTab.load();
            default -> { }
        }
    }

    /** ADMIN и WAREHOUSE могат да редактират складови данни. */
    boolean canEdit() {
        // The role check ignores case, and a missing session gives no edit rights.
        String role = session == null ? null : session.role();
        return "ADMIN".equalsIgnoreCase(role) || "WAREHOUSE".equalsIgnoreCase(role);
    }

    /** Дали входът е на ADMIN. */
    boolean isAdmin() {
        return session != null && "ADMIN".equalsIgnoreCase(session.role());
    }

    /**
     * Намира артикул по баркод, по PLU или по име. Нецифров вход се търси по
     * име; цифров - първо като баркод, после (до 9 цифри) като PLU и накрая по име.
     */
    void findArticle(String typed, Consumer<ArticleResponse> onFound) {
        // Blank or null input returns without any call or message.
        String code = typed == null ? "" : typed.trim();
        if (code.isEmpty()) return;
        // Only all-digit input tries the code lookups. Example: "12345" tries barcode, then PLU
        // because it has at most 9 digits, then name. A 13-digit code tries barcode, then name.
        boolean numeric = code.matches("\\d+");
        if (!numeric) {
            searchByName(code, onFound);
            return;
        }
        // Any failure of the barcode call, not only not-found, moves on to the next lookup. Only a
        // failure of the final name search reaches the status banner.
        runAsync(() -> api.get("/api/products/by-barcode/" + WarehouseForms.encode(code),
                ArticleResponse.class), onFound, barcodeError -> {
            if (code.length() <= 9) {
                // The PLU path is not encoded because the code is known to be digits only.
                runAsync(() -> api.get("/api/products/by-plu/" + code,
                        ArticleResponse.class), onFound, pluError -> searchByName(code, onFound));
            } else {
                searchByName(code, onFound);
            }
        });
    }

    private void searchByName(String term, Consumer<ArticleResponse> onFound) {
        // The cast is unchecked; the element type comes from the JavaType built by listOf.
        runAsync(() -> (List<ArticleResponse>) api.get(
                        "/api/products/search-by-name-or-barcode?q=" + WarehouseForms.encode(term),
                        listOf(ArticleResponse.class)),
                results -> {
                    // Zero results give a status message, one is used directly, and several open a
                    // picker. Cancelling the picker calls nothing.
                    if (results.isEmpty()) {
                        showStatus("Няма артикул с баркод, PLU или име „" + term + "“.", true);
                    } else if (results.size() == 1) {
                        onFound.accept(results.get(0));
                    } else {
                        pickArticle(results).ifPresent(onFound);
                    }
                });
    }

    /**
     * Runs on the JavaFX thread from the runAsync success callback and blocks in showAndWait until
     * the user chooses. The dialog is owned by the window only when this view is attached to a
     * scene.
     */
    private Optional<ArticleResponse> pickArticle(List<ArticleResponse> matches) {
        Dialog<ArticleResponse> dialog = new Dialog<>();
        dialog.setTitle("Избери артикул");
        dialog.setHeaderText("Няколко артикула отговарят - кой е?");
        if (getScene() != null) dialog.initOwner(getScene().getWindow());
        ListView<ArticleResponse> list = new ListView<>(
                FXCollections.observableArrayList(matches));
        list.setCellFactory(l -> new ListCell<>() {
            @Override protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                // Shows the name, then the PLU and the first barcode when present.
                setText(empty || item == null ? null
                        : item.name() + (item.pluCode() != null ? "   PLU " + item.pluCode() : "")
                        + (item.barcodes() != null && !item.barcodes().isEmpty()
                        ? "   " + item.barcodes().get(0) : ""));
            }
        });
        list.setPrefSize(460, 300);
        // The first match is preselected so OK works without a click.
        list.getSelectionModel().select(0);
        list.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && list.getSelectionModel().getSelectedItem() != null) {
                // A double click returns the selection directly, without pressing OK.
                dialog.setResult(list.getSelectionModel().getSelectedItem());
                dialog.close();
            }
        });
        dialog.getDialogPane().setContent(list);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK returns the selection, and anything else returns null, which showAndWait turns into
        // an empty Optional.
        dialog.setResultConverter(b -> b == ButtonType.OK ? list.getSelectionModel().getSelectedItem() : null);
        return dialog.showAndWait();
    }

    /**
     * Избор на доставчик с търсене. Без текст показва всички доставчици,
     * търсенето тръгва след 250 мс пауза в писането; двоен клик избира.
     */
    Optional<PartnerResponse> pickSupplier() {
        Dialog<PartnerResponse> dialog = new Dialog<>();
        dialog.setTitle("Избери доставчик");
        dialog.setHeaderText(null);
        if (getScene() != null) dialog.initOwner(getScene().getWindow());

        TextField search = new TextField();
        search.setPromptText("Пиши името на доставчика…");
        ListView<PartnerResponse> list = new ListView<>();
        list.setPrefSize(420, 300);
        list.setCellFactory(l -> new ListCell<>() {
            @Override protected void updateItem(PartnerResponse item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null
                        : item.name() + (item.eik() == null ? "" : "  ЕИК " + item.eik()));
            }
        });

        // Blank text lists all suppliers, and other text uses the general partner search. Either
        // way only entries whose supplier flag is true are kept, and the first is preselected.
        java.util.function.Consumer<String> load = term -> {
            String path = (term == null || term.isBlank())
                    ? "/api/partners/suppliers"
                    : "/api/partners/search?q=" + WarehouseForms.encode(term.trim());
            runAsync(() -> (List<PartnerResponse>) api.get(path, listOf(PartnerResponse.class)),
                    results -> {
                        list.getItems().setAll(results.stream().filter(PartnerResponse::supplier).toList());
                        if (!list.getItems().isEmpty()) list.getSelectionModel().select(0);
                    });
        };
        javafx.animation.PauseTransition debounce =
                new javafx.animation.PauseTransition(javafx.util.Duration.millis(250));
        // Each keystroke stops the timer, points it at the latest text and restarts it. Only a 250
        // ms pause loads, and it loads the newest term.
        search.textProperty().addListener((o, a, term) -> {
            debounce.stop();
            debounce.setOnFinished(e -> load.accept(term));
            debounce.playFromStart();
        });
        // The initial full list loads as soon as the dialog is built, before it is shown.
        load.accept("");
        list.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && list.getSelectionModel().getSelectedItem() != null) {
                dialog.setResult(list.getSelectionModel().getSelectedItem());
                dialog.close();
            }
        });
        dialog.getDialogPane().setContent(new VBox(8, search, list));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.setResultConverter(b -> b == ButtonType.OK
                ? list.getSelectionModel().getSelectedItem() : null);
        // Deferred so the focus request happens after the dialog is on screen.
        javafx.application.Platform.runLater(search::requestFocus);
        return dialog.showAndWait();
    }

    /** Сваля PDF от API-то и го отваря в системната програма за печат. */
    void openPdf(String path, String prefix) {
        // The progress message is shown before the worker starts. The download and the file work
        // both run off the JavaFX thread.
        banner.progress("Подготвяне на PDF…");
        runAsync(() -> {
            byte[] bytes = api.getBytes(path);
            try {
                // SimulationGuard.checkFile runs before anything is written to disk.
                bg.market.desktop.SimulationGuard.checkFile();
                java.nio.file.Path file = java.nio.file.Files.createTempFile(prefix, ".pdf");
                java.nio.file.Files.write(file, bytes);
                // The temporary copy is removed when the JVM exits, not after printing.
                file.toFile().deleteOnExit();
                java.awt.Desktop.getDesktop().open(file.toFile());
                return file;
            } catch (Exception e) {
                // Any write or open failure is wrapped as an ApiException with code 0, so runAsync
                // shows only its message in the banner. Errors from getBytes sit outside this try
                // and reach runAsync as they are.
                throw new ApiException("PDF-ът не можа да се отвори: " + e.getMessage(), 0);
            }
        }, file -> showStatus("Документът е отворен за печат.", false));
    }

    /** Сваля файл от API-то и го записва на място, избрано от потребителя. */
    void saveBytes(String path, String suggestedName, String filterName, String pattern) {
        // The chooser runs on the JavaFX thread before any download, and cancelling returns
        // without calling the backend.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Запази файла");
        chooser.setInitialFileName(suggestedName);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(filterName, pattern));
        File file = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) return;
        runAsync(() -> {
            byte[] bytes = api.getBytes(path);
            try {
                bg.market.desktop.SimulationGuard.checkFile();
                java.nio.file.Files.write(file.toPath(), bytes);
            } catch (java.io.IOException e) {
                // Only IOException is wrapped here. Other exceptions from checkFile reach runAsync
                // and are shown with the unexpected-error prefix.
                throw new ApiException("Файлът не можа да се запише: " + e.getMessage(), 0);
            }
            return file;
        }, saved -> showStatus("Записано: " + saved.getName(), false));
    }

    /** Пита за положително количество; при невалиден вход пита отново. */
    Optional<java.math.BigDecimal> askNumber(String title, String question,
                                             java.math.BigDecimal initial) {
        TextInputDialog dialog = new TextInputDialog(
                initial == null ? "" : WarehouseForms.qty(initial));
        dialog.setTitle(title);
        dialog.setHeaderText(question);
        dialog.setContentText("Количество:");
        if (getScene() != null) dialog.initOwner(getScene().getWindow());
        // The same dialog is shown again until the value parses and is greater than zero.
        // Cancelling returns an empty Optional. Example: "0" or "-2" brings the prompt back with
        // the added hint.
        while (true) {
            Optional<String> typed = dialog.showAndWait();
            if (typed.isEmpty()) return Optional.empty();
            java.math.BigDecimal value = WarehouseForms.parse(typed.get());
            if (value != null && value.signum() > 0) return Optional.of(value);
            dialog.setHeaderText(question + "\nВъведи положително число (напр. 12 или 0,750).");
        }
    }

    boolean confirm(String title, String text) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, text, ButtonType.YES, ButtonType.NO);
        alert.setTitle(title);
        alert.setHeaderText(null);
        if (getScene() != null) alert.initOwner(getScene().getWindow());
        // Closing the alert without a button counts as NO.
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    /** Тип „списък от дадения клас“ за десериализация. */
    JavaType listOf(Class<?> element) {
        // Builds List<element> for Jackson, so api.get returns a list of typed elements instead of
        // maps.
        return api.objectMapper().getTypeFactory()
                .constructCollectionType(java.util.List.class, element);
    }

    /** Показва съобщение в лентата за състояние. */
    void showStatus(String message, boolean error) {
        banner.show(message, error);
    }

    /**
     * Изпълнява API повикване извън JavaFX нишката и подава отговора в нея;
     * грешките се показват в лентата за състояние.
     */
    <T> void runAsync(java.util.function.Supplier<T> backendCall,
                      Consumer<T> onSuccess) {
        // Failures go to the status banner as errors.
        runAsync(backendCall, onSuccess, error -> showStatus(error, true));
    }

    /** Вариант със собствена обработка на грешката. */
    <T> void runAsync(java.util.function.Supplier<T> backendCall,
                      Consumer<T> onSuccess, Consumer<String> onError) {
        // Each call gets its own thread, with no queue or cancelling. Two calls may finish in any
        // order, and their callbacks run in that order.
        Thread worker = new Thread(() -> {
            try {
                T result = backendCall.get();
                // The success callback always runs on the JavaFX thread, since it usually touches
                // controls.
                Platform.runLater(() -> {
                    // Грешка при обработката на отговора се показва в лентата, не спира FX нишката.
                    try {
                        onSuccess.accept(result);
                    } catch (Exception bug) {
                        bug.printStackTrace();
                        showStatus("Грешка при обработка на отговора: " + bug, true);
                    }
                });
            } catch (ApiException e) {
                // ApiException text is shown as it is. Any other exception is printed and prefixed
                // as unexpected.
                Platform.runLater(() -> onError.accept(e.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> onError.accept("Неочаквана грешка: " + e));
            }
        }, "warehouse-api-call");
        // A daemon thread, so a pending call does not keep the application from exiting.
        worker.setDaemon(true);
        worker.start();
    }
}
