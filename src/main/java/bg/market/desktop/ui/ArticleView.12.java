package bg.market.desktop.ui;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleBundleResponse;
import bg.market.desktop.dto.ArticleDeliveryHistoryEntryResponse;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.PriceHistoryResponse;
import bg.market.desktop.dto.TaxGroupResponse;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import javafx.animation.PauseTransition;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.util.Duration;

public final class ArticleView extends ModulePage {

    private final ApiClient api;

    private UUID currentArticleId;

    private final ArticlePhotoBox photoBox;
    private final ArticleExpiryKindBox expiryKindBox;

    private final javafx.collections.ObservableList<String> barcodes = javafx.collections.FXCollections.observableArrayList();

    private final javafx.scene.control.TextField nameField = new javafx.scene.control.TextField();

    private final javafx.scene.control.ComboBox<TaxGroupResponse> taxGroupCombo = new javafx.scene.control.ComboBox<>();

    private final javafx.scene.control.TextField pluField = new javafx.scene.control.TextField();
    private final javafx.scene.control.MenuButton scaleFormatMenu = new javafx.scene.control.MenuButton("Теглови формат ▾");
    private String scaleBarcodeFormat;

    private final javafx.scene.control.TextField purchasePriceField = new javafx.scene.control.TextField();
    private final javafx.scene.control.TextField markupField = new javafx.scene.control.TextField();
    private final javafx.scene.control.Label markupGroupHint = new javafx.scene.control.Label();
    private final javafx.scene.control.TextField salePriceValue = new javafx.scene.control.TextField();
    private final javafx.scene.control.TextField marginValue   = new javafx.scene.control.TextField();

    private boolean suppressPriceRecalc = false;

    private final javafx.scene.control.CheckBox weightedCheck = new javafx.scene.control.CheckBox("Тегловен артикул");
    private final javafx.scene.control.TextField pricePerKgField = new javafx.scene.control.TextField();

    private final javafx.scene.control.TextField manufacturerField = new javafx.scene.control.TextField();
    private final javafx.scene.control.TextField countryField = new javafx.scene.control.TextField();
    private final javafx.scene.control.CheckBox activeCheck = new javafx.scene.control.CheckBox("Активен");

    private final javafx.scene.control.ComboBox<String> unitOfMeasureCombo = new javafx.scene.control.ComboBox<>(
            javafx.collections.FXCollections.observableArrayList("PIECE", "LITER", "KILOGRAM", "METER", "PACK"));

    private final javafx.scene.control.TextArea descriptionArea = new javafx.scene.control.TextArea();

    private final javafx.scene.control.TextArea compositionArea = new javafx.scene.control.TextArea();

    private final javafx.scene.control.TextField brandField = new javafx.scene.control.TextField();

    private final javafx.scene.control.TextField percentField = new javafx.scene.control.TextField();

    private final javafx.scene.control.TextArea specificationArea = new javafx.scene.control.TextArea();

    private final javafx.scene.control.TextField weightField = new javafx.scene.control.TextField();
    private final javafx.scene.control.ComboBox<String> weightUnitCombo = new javafx.scene.control.ComboBox<>(
            javafx.collections.FXCollections.observableArrayList(null, "LITER", "MILLILITER", "GRAM", "KILOGRAM",
                    "PIECE", "PACK", "CARTON"));

    private boolean displayNameEditedByUser = false;

    private final javafx.scene.control.TextField shelfLifeDaysField = new javafx.scene.control.TextField();
    private final javafx.scene.control.TextField decompositionCoefficientField = new javafx.scene.control.TextField();
    private final javafx.scene.control.TextField batchNumberField = new javafx.scene.control.TextField();
    private final javafx.scene.control.DatePicker expiryDatePicker = new javafx.scene.control.DatePicker();
    private final javafx.scene.control.TextField minQuantityField = new javafx.scene.control.TextField();
    private final javafx.scene.control.TextField maxQuantityField = new javafx.scene.control.TextField();
    private final javafx.scene.control.TextField currentQuantityField = new javafx.scene.control.TextField();
    private BigDecimal shownMinQuantity;
    private BigDecimal shownMaxQuantity;
    private final javafx.scene.control.Label minQuantityAutoBadge = AutoMinimumNote.badge();
    private final AllergenPicker allergenPicker = new AllergenPicker();
    private final javafx.scene.control.ComboBox<String> storageTemperatureCombo = new javafx.scene.control.ComboBox<>(
            javafx.collections.FXCollections.observableArrayList(null,
                    "ROOM_TEMPERATURE", "PLUS_8_15", "PLUS_2_8", "ZERO_4", "BELOW_MINUS_18"));
    private final javafx.scene.control.CheckBox packagingCheck = new javafx.scene.control.CheckBox("Настройка на опаковка");
    private final javafx.scene.control.TextField packagingDisplayNameField = new javafx.scene.control.TextField();
    private final javafx.scene.control.TextField packagingBarcodeField = new javafx.scene.control.TextField();
    private final javafx.scene.control.ComboBox<String> packagingTypeCombo = new javafx.scene.control.ComboBox<>(
            javafx.collections.FXCollections.observableArrayList("PACK", "CARTON"));
    private final javafx.scene.control.TextField packagingQuantityField = new javafx.scene.control.TextField();

    private UUID currentPackagingBundleId;


    private boolean packagingDisplayNameEditedByUser = false;
    private boolean suppressPackagingDisplayNameListener = false;

    private final ArticleGroupFields groupFields = new ArticleGroupFields(this::lookupGroupPlace);

    private List<ArticleGroupResponse> allGroups = List.of();

    private final Label formTitle = new Label();

    private final javafx.scene.control.TableView<PriceHistoryResponse> priceHistoryTable =
            new javafx.scene.control.TableView<>();
    private final Button priceHistoryLoadMore = new Button("Зареди още");

    private final javafx.scene.control.TableView<ArticleDeliveryHistoryEntryResponse> deliveryHistoryTable =
            new javafx.scene.control.TableView<>();
    private final Button deliveryHistoryLoadMore = new Button("Зареди още");
    private int deliveryHistoryPage = 0;

    private void loadArticleInto(ArticleResponse a) {
        // Both "edited" flags are raised before any field is filled, so display-name
        // auto-generation can't overwrite the loaded names. The article display name is lowered
        // again once its loaded value has been set.
        displayNameEditedByUser = true;
        packagingDisplayNameEditedByUser = true;
        savedArticle = a;
        formTitle.setText("Редакция на артикул: " + a.name());

        currentArticleId = a.id();
        loadSpellings(a.id());
        loadStack(a.id());
        photoBox.load(a.id(), a.hasImage());

        barcodes.setAll(a.barcodes());
        showLastBarcodeInEditor();

        nameField.setText(a.product());
        taxGroupCombo.getItems().stream()
                .filter(tg -> tg.name().equals(a.taxGroupName()))
                .findFirst()
                .ifPresent(taxGroupCombo.getSelectionModel()::select);
        pluField.setText(a.pluCode() == null ? "" : String.valueOf(a.pluCode()));
        // Recalculation is suppressed while the price fields are filled, so listeners don't treat
        // the loaded values as edits and overwrite the stored sale price or margin. It must be
        // reset to false after the last price field is set.
        suppressPriceRecalc = true;
        purchasePriceField.setText(a.purchasePrice() == null ? "" : a.purchasePrice().toPlainString());
        markupField.setText(a.markupPercent() == null ? "" : a.markupPercent().toPlainString());
        // This line assumes salePrice is never null, while purchase price, markup and margin are
        // null-checked. The field is read-only and is changed through a click, as the tooltip
        // says.
        salePriceValue.setText(a.salePrice().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        salePriceValue.setEditable(false);
        salePriceValue.setCursor(javafx.scene.Cursor.HAND);
        salePriceValue.setTooltip(new javafx.scene.control.Tooltip(
                "Натисни, за да промениш продажната цена"));
        java.math.BigDecimal m = a.marginAmount();
        marginValue.setText(m == null ? "-" : m.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        suppressPriceRecalc = false;

        // Purchase price can't be edited on an existing article. Markup is locked only when the
        // article's markup group dictates an exact percent; otherwise it stays editable within the
        // group's bounds.
        purchasePriceField.setDisable(true);
        boolean inGroup = a.markupGroupName() != null;
        markupField.setDisable(inGroup && a.markupGroupExact());
        markupGroupHint.setVisible(inGroup);
        markupGroupHint.setManaged(inGroup);
        markupGroupHint.setText(!inGroup ? ""
                : (a.markupGroupExact()
                        ? "Определя се от процентната група „"
                        : "В границите на процентната група „")
                + a.markupGroupName() + "“ (" + a.markupGroupRule() + ")"
                + (a.pendingMarkupPercent() == null ? "."
                   : " - от следващата доставка: "
                     + a.pendingMarkupPercent().stripTrailingZeros().toPlainString().replace('.', ',')
                     + " %."));
        weightedCheck.setSelected(a.weighted());
        pricePerKgField.setText(a.pricePerKg() == null ? "" : a.pricePerKg().toPlainString());
        pricePerKgField.setDisable(!a.weighted());
        manufacturerField.setText(a.manufacturerName() == null ? "" : a.manufacturerName());
        countryField.setText(a.countryOfOrigin() == null ? "" : a.countryOfOrigin());
        unitOfMeasureCombo.setValue(a.unitOfMeasure() == null ? "PIECE" : a.unitOfMeasure());
        descriptionArea.setText(a.description() == null ? "" : a.description());
        brandField.setText(a.brand() == null ? "" : a.brand());

        specificationArea.setText(a.specification() == null ? "" : a.specification());
        percentField.setText(percentText(a.percent()));
        weightField.setText(a.weight() == null ? "" : a.weight().toPlainString());
        weightUnitCombo.setValue(a.weightUnit());

        String loadedDisplayName = a.displayName() == null ? "" : a.displayName();
        setDisplayNameFieldWithoutMarkingUserEdit(loadedDisplayName);
        displayNameEditedByUser = false;
        shelfLifeDaysField.setText(a.shelfLifeDays() == null ? "" : String.valueOf(a.shelfLifeDays()));
        decompositionCoefficientField.setText(a.decompositionCoefficient() == null
                ? "" : a.decompositionCoefficient().toPlainString());
        batchNumberField.setText(a.batchNumber() == null ? "" : a.batchNumber());
        expiryDatePicker.setValue(a.expiryDate());
        storageTemperatureCombo.setValue(a.storageTemperatureRegime());
        expiryKindBox.show(a.id(), a.name());
        allergenPicker.setCodes(a.allergens());
        compositionArea.setText(a.composition() == null ? "" : a.composition());
        scaleBarcodeFormat = a.scaleBarcodeFormat();
        scaleFormatMenu.setText(scaleBarcodeFormat == null ? "Теглови формат ▾"
                : scaleBarcodeFormatLabel(scaleBarcodeFormat));
        activeCheck.setSelected(a.active());
        groupFields.show(a.groupNames());

        loadPriceHistory(0, true);
        // The page counter is reset before the first page loads, because the "load more" handler
        // pre-increments it for each later page.
        deliveryHistoryPage = 0;
        loadDeliveryHistory(0, true);

        loadPackagingBundle(a.id());
        loadStockQuantities(a.id());
        loadRecipe(a.id());
    }

    private void loadStockQuantities(java.util.UUID articleId) {
        runAsync(() -> api.get("/api/inventory/articles/" + articleId + "/stock-settings",
                        bg.market.desktop.dto.ArticleStockSettingsResponse.class),
                settings -> {
                    // The shown minimum and maximum are kept as well as displayed, presumably for
                    // comparison with the field text later. Null values become empty fields.
                    this.shownMinQuantity = settings.shownMin();
                    this.shownMaxQuantity = settings.shownMax();
                    minQuantityField.setText(shownMinQuantity == null ? "" : shownMinQuantity.toPlainString());
                    maxQuantityField.setText(shownMaxQuantity == null ? "" : shownMaxQuantity.toPlainString());
                    AutoMinimumNote.show(minQuantityAutoBadge, settings);
                });
        runAsync(() -> api.get("/api/inventory/articles/" + articleId + "/stock",
                        bg.market.desktop.dto.StockLevelResponse.class),
                stock -> currentQuantityField
                        .setText(stock.totalQuantity() == null ? "" : stock.totalQuantity().toPlainString()));
    }

    private void loadPackagingBundle(java.util.UUID articleId) {
        this.<List<ArticleBundleResponse>>runAsync(() -> api.get("/api/products/" + articleId + "/bundles",
                api.objectMapper().getTypeFactory().constructCollectionType(
                        java.util.List.class,
                        bg.market.desktop.dto.ArticleBundleResponse.class)),
                bundles -> {
                    // An empty list means the article has no packaging. The check is cleared and
                    // the bundle id is forgotten, so a later save treats packaging as new. Only
                    // the first bundle is shown.
                    if (bundles.isEmpty()) {
                        currentPackagingBundleId = null;
                        packagingCheck.setSelected(false);
                        return;
                    }
                    bg.market.desktop.dto.ArticleBundleResponse bundle = bundles.get(0);
                    currentPackagingBundleId = bundle.id();
                    packagingDisplayNameEditedByUser = true;
                    // The listener is suppressed so that setting the loaded name doesn't count as
                    // a user edit.
                    suppressPackagingDisplayNameListener = true;
                    packagingDisplayNameField.setText(bundle.name());
                    suppressPackagingDisplayNameListener = false;
                    packagingBarcodeField.setText(bundle.barcode());
                    packagingTypeCombo.setValue(bundle.unitOfMeasure());
                    packagingQuantityField.setText(String.valueOf(bundle.quantityPerBundle()));
                    packagingCheck.setSelected(true);
                });
    }

    private void loadTaxGroups() {
        this.<List<TaxGroupResponse>>runAsync(() -> api.get("/api/tax-groups", api.objectMapper().getTypeFactory()
                        .constructCollectionType(java.util.List.class, TaxGroupResponse.class)),
                groups -> {
                    taxGroupCombo.getItems().setAll(groups);
                    // A tax group already chosen, for example by an article loaded before this
                    // response arrived, is kept. The default applies only when nothing is
                    // selected.
                    if (taxGroupCombo.getValue() == null) {
                        selectDefaultTaxGroup();
                    }
                });
    }

    private void selectDefaultTaxGroup() {
        taxGroupCombo.getItems().stream()
                .filter(tg -> tg.vatPercent() != null && tg.vatPercent().compareTo(new BigDecimal("20")) == 0)
                .findFirst()
                .ifPresent(taxGroupCombo.getSelectionModel()::select);
    }

    private void loadGroups() {
        loadGroups(0);
    }

    private void loadGroups(int attempt) {
        this.<List<ArticleGroupResponse>>runAsync(() -> api.get("/api/article-groups", api.objectMapper().getTypeFactory()
                        .constructCollectionType(java.util.List.class, ArticleGroupResponse.class)),
                groups -> {
                    allGroups = groups;
                    groupFields.setGroups(groups);
                    populateGroupsList();
                }, err -> {
                    // retry up to 5 attempts in total, waiting a second longer each time
                    if (attempt + 1 < 5) {
                        PauseTransition p = new PauseTransition(Duration.seconds(1 + attempt));
                        p.setOnFinished(ev -> loadGroups(attempt + 1));
                        p.play();
                    }
                });
    }


    private static final java.time.format.DateTimeFormatter LENIENT_DATE_DISPLAY_FORMAT =
            java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private boolean historyTablesInitialized = false;

    private ArticleResponse savedArticle;

    private void setupHistoryTablesOnce() {
        // Columns and button handlers are created only on the first call. Calling this again would
        // otherwise stack duplicate columns and handlers.
        if (historyTablesInitialized) return;
        historyTablesInitialized = true;

        priceHistoryTable.getColumns().setAll(java.util.List.of(
                historyColumn("Кога", 130, h -> formatHistoryTime(h.changedAt())),
                historyNumber("Стара цена", 90, h -> formatHistoryMoney(h.oldPrice())),
                historyNumber("Нова цена", 90, h -> formatHistoryMoney(h.newPrice())),
                historyNumber("Промяна", 80, h -> historyChange(h.oldPrice(), h.newPrice())),
                historyColumn("Кой", 120, h -> h.changedBy() == null || h.changedBy().isBlank() ? "-" : h.changedBy()),
                historyColumn("Причина", 320, h -> h.reason() == null ? "" : h.reason())
        ));
        priceHistoryTable.setColumnResizePolicy(javafx.scene.control.TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        priceHistoryTable.setPrefHeight(300);
        // Price history "load more" always asks for page 1, unlike delivery history, which moves
        // forward through a counter.
        priceHistoryLoadMore.setOnAction(e -> loadPriceHistory(1, false));
        priceHistoryLoadMore.setVisible(false);

        deliveryHistoryTable.getColumns().setAll(java.util.List.of(
                historyColumn("Дата", 90, d -> d.invoiceDate() != null
                        ? d.invoiceDate().format(LENIENT_DATE_DISPLAY_FORMAT) : formatHistoryTime(d.addedAt())),
                historyColumn("Документ №", 112, d -> d.invoiceNumber() != null && !d.invoiceNumber().isBlank()
                        ? d.invoiceNumber() : "-"),
                historyColumn("Доставчик", 140, d -> d.supplierName() != null && !d.supplierName().isBlank()
                        ? d.supplierName() : "-"),
                historyNumber("Количество", 95, d -> d.quantity() == null ? ""
                        : d.quantity().stripTrailingZeros().toPlainString().replace('.', ',')),
                historyNumber("Цена без ДДС", 110, d -> formatHistoryCost(d.unitPriceExclVat())),
                historyNumber("Цена с ДДС", 100, d -> formatHistoryMoney(d.unitPriceInclVat())),
                historyColumn("Партида", 90, d -> d.batchNumber() != null && !d.batchNumber().isBlank()
                        ? d.batchNumber() : "-"),
                historyColumn("Годен до", 90, d -> d.expiryDate() == null ? "-"
                        : d.expiryDate().format(LENIENT_DATE_DISPLAY_FORMAT)),
                historyColumn("Въведена", 130, d -> formatHistoryTime(d.addedAt()))
        ));
        deliveryHistoryTable.setColumnResizePolicy(javafx.scene.control.TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        deliveryHistoryTable.setPrefHeight(300);
        deliveryHistoryLoadMore.setOnAction(e -> loadDeliveryHistory(++deliveryHistoryPage, false));
        deliveryHistoryLoadMore.setVisible(false);
    }

    /**
     * History timestamps are Instants and are always shown in Sofia local time, whatever the
     * machine's own zone is.
     */
    private static final java.time.ZoneId HISTORY_ZONE = java.time.ZoneId.of("Europe/Sofia");
    private static final java.time.format.DateTimeFormatter HISTORY_TIME =
            java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(HISTORY_ZONE);

    private static <S> javafx.scene.control.TableColumn<S, String> historyColumn(
            String title, double width, java.util.function.Function<S, String> text) {
        javafx.scene.control.TableColumn<S, String> col = new javafx.scene.control.TableColumn<>(title);
        // A row can be null, and it renders as an empty cell instead of being passed to the text
        // function.
        col.setCellValueFactory(cell -> new javafx.beans.property.SimpleStringProperty(
                cell.getValue() == null ? "" : text.apply(cell.getValue())));
        col.setPrefWidth(width);
        return col;
    }

    private static <S> javafx.scene.control.TableColumn<S, String> historyNumber(
            String title, double width, java.util.function.Function<S, String> text) {
        javafx.scene.control.TableColumn<S, String> col = historyColumn(title, width, text);
        // Numeric columns are right-aligned so amounts of different widths line up.
        col.setStyle("-fx-alignment: CENTER-RIGHT;");
        return col;
    }

    static String formatHistoryTime(java.time.Instant at) {
        return at == null ? "" : HISTORY_TIME.format(at);
    }

    static String currentPriceLine(java.math.BigDecimal sale, java.math.BigDecimal purchase, java.math.BigDecimal markup) {
        // This builds a summary such as "Сега: продажна 2,50 € · доставна 1,8750 € · надценка 33,3
        // %". The purchase and markup parts are left out when they are null, and a null sale price
        // shows "-".
        StringBuilder sb = new StringBuilder("Сега: продажна ")
                .append(sale == null ? "-" : formatHistoryMoney(sale));
        if (purchase != null) sb.append(" · доставна ").append(formatHistoryCost(purchase));
        if (markup != null) sb.append(" · надценка ")
                .append(markup.stripTrailingZeros().toPlainString().replace('.', ',')).append(" %");
        return sb.toString();
    }

    static String formatHistoryMoney(java.math.BigDecimal amount) {
        // Sale amounts always show 2 decimals with HALF_UP rounding and a comma separator, so
        // 3.455 becomes "3,46 €". A null amount gives an empty string rather than a dash.
        return amount == null ? ""
                : amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " €";
    }

    static String formatHistoryCost(java.math.BigDecimal amount) {
        if (amount == null) return "";
        // Cost keeps between 2 and 4 decimals. For example 1.5 becomes "1,50 €", 0.123456 becomes
        // "0,1235 €" and 0.125 stays "0,125 €". Purchase costs can be finer than sale prices,
        // which always show 2 decimals.
        java.math.BigDecimal p = amount.stripTrailingZeros();
        if (p.scale() < 2) p = p.setScale(2, java.math.RoundingMode.HALF_UP);
        else if (p.scale() > 4) p = p.setScale(4, java.math.RoundingMode.HALF_UP);
        return p.toPlainString().replace('.', ',') + " €";
    }

    static String historyChange(java.math.BigDecimal oldPrice, java.math.BigDecimal newPrice) {
        if (oldPrice == null || newPrice == null || oldPrice.signum() == 0) return "";
        java.math.BigDecimal pct = newPrice.subtract(oldPrice)
                .multiply(java.math.BigDecimal.valueOf(100))
                .divide(oldPrice, 1, java.math.RoundingMode.HALF_UP);
        String s = pct.stripTrailingZeros().toPlainString().replace('.', ',');
        // The zero case is spelled out as "0" so the text never depends on how stripTrailingZeros
        // renders a zero value. Only positive changes get a "+" sign, because negatives already
        // carry a "-".
        return (pct.signum() > 0 ? "+" : "") + (pct.signum() == 0 ? "0" : s) + " %";
    }

}
