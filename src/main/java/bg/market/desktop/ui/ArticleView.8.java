package bg.market.desktop.ui;
import bg.market.desktop.dto.TaxGroupResponse;
import bg.market.desktop.ui.looks.ArticleFormFields;
import bg.market.desktop.ui.looks.ArticleFormGridHook;
import bg.market.desktop.ui.looks.LookApplier;
import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.ModuleLookDoc;
import bg.market.desktop.ui.looks.ModuleLookRepository;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

public final class ArticleView extends ModulePage {

    private UUID currentArticleId;
    private final ArticlePhotoBox photoBox;
    private final ArticleExpiryKindBox expiryKindBox;

    // ── Field widgets ─────────────────────────────────────────────────────

    private final ComboBox<String> barcodeCombo = new ComboBox<>(barcodes); // a product can carry several barcodes
    private final TextField       nameField        = new TextField();
    private final MenuButton      spellingsMenu    = new MenuButton("Изписвания");
    private final ComboBox<TaxGroupResponse> taxGroupCombo = new ComboBox<>();
    private final TextField       pluField         = new TextField();
    private final MenuButton      pluMenu          = new MenuButton("PLU ▾");
    private final MenuButton      scaleFormatMenu  = new MenuButton("Теглови формат ▾");

    private final TextField       purchasePriceField = new TextField();
    private final TextField       markupField        = new TextField();
    private final Label              markupGroupHint       = new Label();
    private final TextField       salePriceValue   = new TextField();
    private final TextField       marginValue      = new TextField();
    private final ComboBox<PriceRounding> roundingCombo =
            new ComboBox<>(FXCollections.observableArrayList(PriceRounding.values()));
    private final CheckBox        activeCheck    = new CheckBox("Активен");
    private final ComboBox<String> unitOfMeasureCombo = new ComboBox<>(
            FXCollections.observableArrayList("PIECE", "LITER", "KILOGRAM", "METER", "PACK"));
    private final TextArea        descriptionArea = new TextArea();

    private final TextField       displayNameField    = new TextField();

    private final TextField         brandField                  = new TextField();
    private final TextField         percentField                = new TextField();
    private final TextArea          specificationArea           = new TextArea();
    private final TextField         weightField                 = new TextField();
    /** Unit for the weight; null = no weight. */
    private final ComboBox<String>  weightUnitCombo             = new ComboBox<>(
            FXCollections.observableArrayList(null, "LITER", "MILLILITER",
                    "GRAM", "KILOGRAM", "PIECE", "PACK", "CARTON"));

    private boolean                 displayNameEditedByUser     = false;
    /** Set around programmatic changes of {@link #displayNameField} so they don't
     *  count as user edits. */
    private boolean                 suppressDisplayNameListener = false;

    private final TextField       decompositionCoefficientField = new TextField();
    private final TextField       batchNumberField            = new TextField();
    private final DatePicker      expiryDatePicker = new DatePicker();
    private final TextField       minQuantityField = new TextField();
    private final TextField       maxQuantityField = new TextField();
    /** Current quantity — read-only, shown next to the minimum and maximum. */
    private final TextField       currentQuantityField = new TextField();
    private final Label           minQuantityAutoBadge = AutoMinimumNote.badge();
    private final AllergenPicker     allergenPicker         = new AllergenPicker();
    private final TextArea           compositionArea        = new TextArea();
    private final ComboBox<String> storageTemperatureCombo = new ComboBox<>(
            FXCollections.observableArrayList(null, "ROOM_TEMPERATURE", "PLUS_8_15", "PLUS_2_8",
                    "ZERO_4", "BELOW_MINUS_18"));
    private final CheckBox        packagingCheck = new CheckBox("Настройка на опаковка");
    private final TextField       packagingDisplayNameField = new TextField();
    private final TextField       packagingBarcodeField = new TextField();
    private final ComboBox<String> packagingTypeCombo = new ComboBox<>(
            FXCollections.observableArrayList("PACK", "CARTON"));
    private final TextField       packagingQuantityField = new TextField();
    private final CheckBox        compositeCheck = new CheckBox("Съставен артикул (рецепта)");

    private final VBox        recipeRowsBox  = new VBox(4);
    private final List<RecipeRow> recipeRows = new ArrayList<>();
    private final Label        recipeTotalLabel = new Label();

    /** Mirrors the display-name flags for {@link #packagingDisplayNameField}. */
    private boolean packagingDisplayNameEditedByUser = false;
    private boolean suppressPackagingDisplayNameListener = false;

    private final ArticleGroupFields groupFields = new ArticleGroupFields(this::lookupGroupPlace);

    // ── Layout ────────────────────────────────────────────────────────────

    private final Label formTitle = new Label();

    private final List<Node> formFocusOrder = new ArrayList<>();

    private final ListDetailSplit listAndDetail;

    private ScrollPane buildFormPane() {
        // Label column has a minimum width; the field column takes the rest.
        formTitle.getStyleClass().add("detail-title");

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.setPadding(new Insets(0, 12, 0, 12));
        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(150);
        ColumnConstraints fieldCol = new ColumnConstraints();
        fieldCol.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelCol, fieldCol);

        int r = 0;
        grid.add(formTitle, 0, r, 2, 1);
        r++;
        grid.add(new Separator(), 0, r, 2, 1);
        r++;

        // Barcode: an editable dropdown holding every barcode of this product.
        barcodeCombo.setEditable(true);
        barcodeCombo.setPromptText("Баркод + Enter, или отвори за преглед/премахване");
        barcodeCombo.setPrefWidth(150);
        barcodeCombo.setMinWidth(150);
        barcodeCombo.setOnAction(e -> commitTypedBarcode());

        // A typed barcode is also committed when the editor loses focus.
        barcodeCombo.getEditor().focusedProperty().addListener((obs, was, is) -> {
            if (was && !is) commitTypedBarcode();
        });

        Button removeBarcodeBtn = new Button("-");
        removeBarcodeBtn.setTooltip(new Tooltip("Премахни избрания в падащото меню баркод"));
        removeBarcodeBtn.setOnAction(e -> {
            String toRemove = barcodeCombo.getValue();
            // With nothing selected the remove button does nothing.
            if (toRemove != null) removeBarcode(toRemove);
        });

        Button barcodeLookupBtn = new Button("Търси");
        barcodeLookupBtn.setTooltip(new Tooltip("Потърси този баркод в отворените каталози в интернет "
                + "(Open Food Facts) и попълни празните полета"));
        barcodeLookupBtn.setOnAction(e -> lookUpBarcodeOnline(barcodeLookupBtn));

        VBox barcodeGroup = new VBox(4,
                new Label("Баркодове:"), new HBox(16, barcodeCombo, removeBarcodeBtn, barcodeLookupBtn));

        // PLU group: plu field + dropdown (first free/after entered/last free/show occupied).
        pluField.setPromptText("По избор");
        pluField.setPrefWidth(80);

        MenuItem firstFreeItem = new MenuItem("Първи свободен");
        firstFreeItem.setOnAction(e -> fetchPluInto("/api/products/plu/first-free"));

        MenuItem firstFreeAfterItem = new MenuItem("Първи свободен след въведения");
        firstFreeAfterItem.setOnAction(e -> {
            // A blank PLU would build a request path with no value, so the user is asked for one
            // and nothing is fetched.
            if (pluField.getText().isBlank()) {
                showStatus("Въведи стойност, след която да търсим свободен код.", true);
                return;
            }
            // The typed value is trimmed but otherwise placed in the request path as typed.
            fetchPluInto("/api/products/plu/first-free-after/" + pluField.getText().trim());
        });

        MenuItem lastFreeItem = new MenuItem("Последен свободен");
        lastFreeItem.setOnAction(e -> fetchPluInto("/api/products/plu/last-free"));

        MenuItem occupiedItem = new MenuItem("Покажи заети");
        occupiedItem.setOnAction(e -> showOccupiedPlus());

        pluMenu.getItems().addAll(firstFreeItem, firstFreeAfterItem, lastFreeItem, occupiedItem);

        // One item per known scale format, then a separate item for "no format".
        for (String format : SCALE_BARCODE_FORMATS) {
            scaleFormatMenu.getItems().add(explainedMenuItem(
                    scaleBarcodeFormatLabel(format),
                    scaleBarcodeFormatExplanation(format),
                    () -> applyScaleBarcodeFormat(format)));
        }
        scaleFormatMenu.getItems().add(new SeparatorMenuItem());
        scaleFormatMenu.getItems().add(explainedMenuItem(
                scaleBarcodeFormatLabel(null),
                scaleBarcodeFormatExplanation(null),
                () -> applyScaleBarcodeFormat(null)));

        VBox pluGroup = new VBox(4,
                new Label("PLU код:"), new HBox(16, pluField, pluMenu, scaleFormatMenu));

        // Unit of measure codes shown with Bulgarian labels.
        unitOfMeasureCombo.setValue("PIECE");
        unitOfMeasureCombo.setConverter(new StringConverter<>() {
            @Override public String toString(String code) {
                if (code == null) return "";
                return switch (code) {
                    case "PIECE"    -> "бр.";
                    case "LITER"    -> "л.";
                    case "KILOGRAM" -> "кг.";
                    case "METER"    -> "м.";
                    case "PACK"     -> "стек";
                    // Codes with no label are shown as the raw code.
                    default         -> code;
                };
            }
            // The combo is not edited as text, so text converted back keeps the current value.
            @Override public String fromString(String s) { return unitOfMeasureCombo.getValue(); }
        });
        VBox unitGroup = new VBox(4, new Label("Мярка:"), unitOfMeasureCombo);

        descriptionArea.setPromptText("По избор - вътрешна информация, не се показва на клиента");
        descriptionArea.setPrefRowCount(1);
        descriptionArea.setWrapText(true);
        descriptionArea.setPrefWidth(220);
        // The description area keeps the height of a single-line field.
        pluField.heightProperty().addListener((obs, was, h) -> {
            // Each time the PLU field's height changes, a positive line size pins the description
            // area to it; a size of zero or less leaves the area as it was.
            double line = LookApplier.codeSize(pluField, false, h.doubleValue());
            if (line > 0) {
                descriptionArea.setPrefHeight(line);
                descriptionArea.setMinHeight(line);
                descriptionArea.setMaxHeight(line);
            }
        });
        VBox descriptionGroup = new VBox(4, new Label("Описание:"), descriptionArea);
        HBox.setHgrow(descriptionGroup, Priority.ALWAYS);

        HBox barcodeRow = new HBox(16, barcodeGroup, pluGroup, unitGroup, descriptionGroup);
        barcodeRow.setAlignment(Pos.BOTTOM_LEFT);
        grid.add(barcodeRow, 0, r, 2, 1);
        r++;

        brandField.setPromptText("По избор");
        brandField.setPrefWidth(150);
        brandField.setMinWidth(150);
        VBox brandGroup = new VBox(4, new Label("Марка:"), brandField);

        nameField.setPromptText("Пълното име на артикула - КИСЕЛО МЛЯКО ДОМЛЯН");
        upperCase(nameField); upperCase(brandField); upperCase(displayNameField);
        nameField.setPrefWidth(240);
        VBox nameGroup = new VBox(4, new Label("Име:"), nameField);
        HBox.setHgrow(nameGroup, Priority.ALWAYS);

        weightField.setPromptText("Колко");
        weightField.setPrefWidth(70);
        weightUnitCombo.setPromptText("-");
        weightUnitCombo.setPrefWidth(80);
        weightUnitCombo.setConverter(unitOfMeasureConverter());

        VBox weightGroup = new VBox(4, new Label("Тегло:"),
                new HBox(16, weightField, weightUnitCombo));

        percentField.setPromptText("напр. 3,6");
        percentField.setPrefWidth(80);
        percentField.setMinWidth(Region.USE_PREF_SIZE);
        VBox percentGroup = new VBox(4, new Label("Процент:"), percentField);

        specificationArea.setPromptText("По избор - технически детайли/състав");
        specificationArea.setPrefRowCount(1);
        specificationArea.setWrapText(true);
        specificationArea.setPrefWidth(200);
        // The specification area keeps the height of the name field.
        nameField.heightProperty().addListener((obs, was, h) -> {
            // Same pinning as for the description area, taken from the name field's height.
            double line = LookApplier.codeSize(nameField, false, h.doubleValue());
            if (line > 0) {
                specificationArea.setPrefHeight(line);
                specificationArea.setMinHeight(line);
                specificationArea.setMaxHeight(line);
            }
        });
        VBox specGroup = new VBox(4, new Label("Спецификация:"), specificationArea);
        HBox.setHgrow(specGroup, Priority.ALWAYS);

        HBox nameRow = new HBox(16, nameGroup, brandGroup, weightGroup, percentGroup, specGroup);
        nameRow.setAlignment(Pos.BOTTOM_LEFT);
        grid.add(nameRow, 0, r, 2, 1);
        // Brand, name, weight, percent and specification feed the suggested display name.
        brandField.textProperty().addListener((obs, o, n) -> updateSuggestedDisplayName());
        nameField.textProperty().addListener((obs, o, n) -> updateSuggestedDisplayName());
        weightField.textProperty().addListener((obs, o, n) -> updateSuggestedDisplayName());
        weightUnitCombo.valueProperty().addListener((obs, o, n) -> updateSuggestedDisplayName());
        percentField.textProperty().addListener((obs, o, n) -> updateSuggestedDisplayName());
        specificationArea.textProperty().addListener((obs, o, n) -> updateSuggestedDisplayName());
        r++;

        VBox groupGroup = groupFields.groupSection();
        VBox subgroupGroup = groupFields.subgroupSection();
        nameField.textProperty().addListener((obs, o, n) -> groupFields.nameChanged(n));

        displayNameField.setPromptText("По-кратко име за касовия екран (по избор)");
        displayNameField.setPrefWidth(240);
        // Any edit not made by the program marks the display name as the user's own.
        displayNameField.textProperty().addListener((obs, o, n) -> {
            // Any text change outside a suppressed block, including one from code that forgets to
            // set the flag, marks the display name as the user's own.
            if (!suppressDisplayNameListener) displayNameEditedByUser = true;
        });
        VBox displayNameGroup = new VBox(4, new Label("Екранно име:"), displayNameField);
        HBox.setHgrow(displayNameGroup, Priority.ALWAYS);

        markupField.setPromptText("Колко % отгоре на доставната цена (напр. 20)");
        markupField.setPrefWidth(100);
        // Markup, margin and sale price each recompute the other two, and purchase price and
        // rounding recompute from markup, so the three price fields stay tied together while
        // typing.
        markupField.textProperty().addListener((obs, o, n) -> recalculateFromMarkup());
        marginValue.textProperty().addListener((obs, o, n) -> recalculateFromMargin());
        salePriceValue.textProperty().addListener((obs, o, n) -> recalculateFromSalePrice());
        purchasePriceField.textProperty().addListener((obs, o, n) -> recalculateFromMarkup());
        // The derived fields are synced when a price field loses focus.
        markupField.focusedProperty().addListener((obs, was, is) -> { if (!is) syncDerivedFromSalePrice(); });
        marginValue.focusedProperty().addListener((obs, was, is) -> { if (!is) syncDerivedFromSalePrice(); });
        salePriceValue.focusedProperty().addListener((obs, was, is) -> {
            // Rounding is applied to the sale price before the sync, so the markup and margin
            // shown match the rounded price.
            if (!is) { applyRoundingToSalePrice(); syncDerivedFromSalePrice(); }
        });
        markupGroupHint.getStyleClass().add("text-muted");
        markupGroupHint.setWrapText(true);
        markupGroupHint.setMaxWidth(260);
        // The hint starts hidden and unmanaged, so it takes no space until shown.
        markupGroupHint.setVisible(false);
        markupGroupHint.setManaged(false);
        VBox markupGroup = new VBox(4, new Label("Надценка %:"), fieldWithSuffix(markupField, "%"), markupGroupHint);
        taxGroupCombo.setPromptText("Избери ставка ДДС (напр. 20%)");
        taxGroupCombo.setPrefWidth(200);
        taxGroupCombo.setConverter(comboConverter(tg ->
                "Група " + tg.fiscalTaxGroupLabel() + " (" + tg.vatPercent() + "%)"));
        taxGroupCombo.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(TaxGroupResponse tg, boolean empty) {
                super.updateItem(tg, empty);
                if (empty || tg == null) { setText(null); setTooltip(null); }
                else {
                    setText("Група " + tg.fiscalTaxGroupLabel() + " (" + tg.vatPercent() + "%) - " + tg.name());
                    setTooltip(new Tooltip(tg.name()));
                }
            }
        });
        VBox taxGroupBox = new VBox(4, new Label("Данъчна група:"), taxGroupCombo);
        HBox groupsRow = new HBox(16, groupGroup, subgroupGroup, displayNameGroup, taxGroupBox);
        groupsRow.setAlignment(Pos.BOTTOM_LEFT);
        grid.add(groupsRow, 0, r, 2, 1);
        r++;

        purchasePriceField.setPromptText("Цена, на която купуваш от доставчика, без ДДС (напр. 1.80)");
        purchasePriceField.setPrefWidth(150);
        purchasePriceField.setMinWidth(150);
        VBox purchasePriceSection = new VBox(4, new Label("Доставна цена:"),
                fieldWithSuffix(purchasePriceField, "€"));
        purchasePriceSection.setMinWidth(150);
        markupField.setMaxWidth(Double.MAX_VALUE);
        salePriceValue.setMaxWidth(Double.MAX_VALUE);
        VBox salePriceGroup = new VBox(4, new Label("Продажна цена:"),
                fieldWithSuffix(salePriceValue, "€"));
        marginValue.setMaxWidth(Double.MAX_VALUE);
        VBox marginGroup = new VBox(4, new Label("Марж:"), fieldWithSuffix(marginValue, "€"));
        roundingCombo.setValue(PriceRounding.NONE);
        roundingCombo.setMaxWidth(Double.MAX_VALUE);

        roundingCombo.valueProperty().addListener((obs, o, n) -> recalculateFromMarkup());
        VBox roundingGroup = new VBox(4, new Label("Закръгляне:"), roundingCombo);

        // For a saved article the sale price is changed through the price dialog.
        salePriceValue.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // A new article (null id) keeps the sale price freely editable; only the primary
            // button is taken over.
            if (currentArticleId != null && e.getButton() == MouseButton.PRIMARY) {
                e.consume();
                openChangePriceDialog();
            }
        });
        // ENTER and SPACE open the same dialog from the keyboard for a saved article; other keys
        // reach the field.
        salePriceValue.setOnKeyPressed(e -> {
            if (currentArticleId != null
                    && (e.getCode() == KeyCode.ENTER || e.getCode() == KeyCode.SPACE)) {
                e.consume();
                openChangePriceDialog();
            }
        });

        List<Region> equalPriceBoxes = List.of(markupGroup, marginGroup, roundingGroup, salePriceGroup);
        Map<Region, Region> priceBoxFields = Map.of(
                markupGroup, markupField, marginGroup, marginValue, roundingGroup, roundingCombo,
                salePriceGroup, salePriceValue);
        HBox priceRow = new HBox(16, purchasePriceSection, markupGroup, marginGroup, roundingGroup, salePriceGroup);
        priceRow.setAlignment(Pos.BOTTOM_LEFT);
        // Shares the row's free width evenly among the price boxes whose width is
        // not held by a look; held boxes count toward the reserved width.
        Runnable redistribute = () -> {
            List<Region> sharing = new ArrayList<>();
            double reserved = 0;
            double largestMin = 0;
            boolean fixedGrowth = false;
            // Release widths left over from an earlier share on boxes whose field is now held.
            for (Region box : equalPriceBoxes) {
                // A box whose field a look now holds, but which the look does not hold itself,
                // drops the fixed width from an earlier share so the held field can size it.
                if (LookApplier.holds(priceBoxFields.get(box), true)
                        && !LookApplier.holds(box, true)) {
                    box.setPrefWidth(Region.USE_COMPUTED_SIZE);
                    box.setMaxWidth(Region.USE_COMPUTED_SIZE);
                }
            }
            // Hidden children are left out, so they neither reserve width nor add a gap.
            List<Node> childrenInFlow = priceRow.getChildren().stream()
                    .filter(Node::isManaged).toList();
            for (Node node : childrenInFlow) {
                var held = equalPriceBoxes.contains(node)
                        ? LookApplier.hold(priceBoxFields.get(node), true) : null;
                if (equalPriceBoxes.contains(node) && held == null
                        && !LookApplier.holds(node, true)) {
                    sharing.add((Region) node);
                    largestMin = Math.max(largestMin, node.minWidth(-1));
                } else {
                    // A box kept out of the share counts with its current pref width; a held field
                    // adds the extra it wants beyond its own pref width, never less than zero.
                    reserved += node.prefWidth(-1);
                    if (held != null && !LookApplier.holds(node, true)) {
                        reserved += Math.max(0,
                                held.want() - priceBoxFields.get(node).prefWidth(-1));
                        fixedGrowth = true;
                    }
                }
            }
            // Spacing counts gaps between managed children only: five visible boxes with spacing
            // 16 give 4 × 16 = 64 px; e.g. row width 900, reserved 300, two sharing boxes gives
            // (900 - 64 - 300) / 2 = 268 each.
            double n = childrenInFlow.size();
            double spaces = priceRow.getSpacing() * (n - 1);
            double share = sharing.isEmpty() ? 0
                    : (priceRow.getWidth() - spaces - reserved) / sharing.size();
            // A held field that wants more than its pref width pushes the row, so the share is
            // rounded down to whole pixels and never drops below the widest sharing box's minimum;
            // without a held box the raw share is used as is.
            if (fixedGrowth) share = Math.max(Math.floor(share), largestMin);
            // Shares of 20 px or less are skipped, so a row not yet laid out (width 0) or far too
            // narrow leaves earlier widths in place.
            if (share > 20) {
                for (Region box : sharing) {
                    box.setPrefWidth(share);
                    box.setMaxWidth(share);
                }
            }
        };
        // The share is redone when the row resizes and when any price field's max width changes,
        // which is how a look's hold reaches this row.
        priceRow.widthProperty().addListener((obs, was, w) -> redistribute.run());
        for (Region field : priceBoxFields.values()) {
            // Setting the share changes box widths, not field max widths, so these listeners do
            // not call each other in a loop.
            field.maxWidthProperty().addListener((obs, was, now) -> redistribute.run());
        }
        // Every input control takes the height of the tax-group combo.
        taxGroupCombo.heightProperty().addListener((obs, was, h) -> {
            // Heights of zero or less come before the first layout and are ignored, so controls
            // are not shrunk to nothing.
            double y = h.doubleValue();
            if (y <= 0) return;
            for (Control c : List.of(purchasePriceField, markupField, salePriceValue, marginValue,
                    removeBarcodeBtn, pluField, nameField, displayNameField, brandField, weightField,
                    percentField, decompositionCoefficientField, batchNumberField,
                    minQuantityField, maxQuantityField, currentQuantityField,
                    packagingDisplayNameField, packagingBarcodeField, packagingQuantityField,
                    groupFields.groupCombo(), groupFields.subgroupCombo(), roundingCombo,
                    barcodeCombo, pluMenu, scaleFormatMenu,
                    unitOfMeasureCombo, weightUnitCombo, expiryDatePicker, packagingTypeCombo, storageTemperatureCombo,
                    allergenPicker)) {
                // Pref, min and max are all set so the layout cannot stretch or squeeze a control
                // off the shared height.
                c.setPrefHeight(y); c.setMinHeight(y); c.setMaxHeight(y);
            }
        });
        grid.add(priceRow, 0, r, 2, 1);
        r++;

        batchNumberField.setPromptText("Номер на партида");
        batchNumberField.setPrefWidth(150);
        StackPane batchNumberGroup = fieldWithPrefix(batchNumberField, "L");
        VBox purchaseBatchSection = new VBox(4, new Label("Партида:"), batchNumberGroup);
        purchaseBatchSection.setMinWidth(150);
        expiryDatePicker.setPromptText("Изберете дата");
        expiryDatePicker.setPrefWidth(140);
        expiryDatePicker.setConverter(LENIENT_DATE_CONVERTER);
        VBox expiryGroup = new VBox(4, new Label("Годно до:"), expiryDatePicker);
        decompositionCoefficientField.setPromptText("Коеф. на разпад");
        decompositionCoefficientField.setPrefWidth(110);
        VBox cookingCoeffGroup = new VBox(4, new Label("Коеф. на разпад:"),
                decompositionCoefficientField);
        minQuantityField.setPromptText("Напр. 10");
        minQuantityField.setPrefWidth(110);

        HBox minLabelRow = new HBox(6, new Label("Минимално количество:"), minQuantityAutoBadge);
        minLabelRow.setAlignment(Pos.CENTER_LEFT);
        VBox minGroup = new VBox(4, minLabelRow, minQuantityField);
        maxQuantityField.setPromptText("Напр. 100");
        maxQuantityField.setPrefWidth(110);
        VBox maxGroup = new VBox(4, new Label("Максимално количество:"), maxQuantityField);
        currentQuantityField.setPromptText("-");
        currentQuantityField.setPrefWidth(110);
        currentQuantityField.setEditable(false);
        currentQuantityField.setFocusTraversable(false);
        VBox currentQtyGroup = new VBox(4, new Label("Моментно количество:"), currentQuantityField);

        Region shelfRowSpacer = new Region();
        HBox.setHgrow(shelfRowSpacer, Priority.ALWAYS);
        HBox shelfRow = new HBox(16, purchaseBatchSection, expiryGroup, cookingCoeffGroup, shelfRowSpacer,
                minGroup, maxGroup, currentQtyGroup);
        shelfRow.setAlignment(Pos.BOTTOM_LEFT);
        grid.add(shelfRow, 0, r, 2, 1);
        r++;

        // Packaging fields, shown only while the packaging checkbox is ticked.
        packagingTypeCombo.setValue("PACK");
        packagingTypeCombo.setConverter(unitOfMeasureConverter());
        packagingTypeCombo.valueProperty().addListener((obs, o, n) -> updateSuggestedPackagingDisplayName());
        packagingDisplayNameField.setPromptText("Зарежда се автоматично");
        packagingDisplayNameField.setPrefWidth(150);
        packagingDisplayNameField.setMinWidth(150);
        packagingDisplayNameField.textProperty().addListener((obs, o, n) -> {
            // Mirrors the display name rule: program changes must be made with the suppress flag
            // set.
            if (!suppressPackagingDisplayNameListener) packagingDisplayNameEditedByUser = true;
        });
        VBox packDisplayNameGroup = new VBox(4, new Label("Екранно име (опаковка):"), packagingDisplayNameField);
        packagingBarcodeField.setPromptText("Баркод на опаковката");
        VBox packBarcodeGroup = new VBox(4, new Label("Баркод (опаковка):"), packagingBarcodeField);
        VBox packTypeGroup = new VBox(4, new Label("Вид опаковка:"), packagingTypeCombo);
        packagingQuantityField.setPromptText("Напр. 6");
        packagingQuantityField.setPrefWidth(80);
        VBox packQuantityGroup = new VBox(4, new Label("Брой в опаковката:"), packagingQuantityField);
        HBox packagingQuickRow = new HBox(16, packDisplayNameGroup, packBarcodeGroup, packTypeGroup, packQuantityGroup);
        packagingQuickRow.setAlignment(Pos.BOTTOM_LEFT);
        packagingQuickRow.setVisible(false);
        packagingQuickRow.setManaged(false);

        packagingCheck.selectedProperty().addListener((obs, was, is) -> {
            packagingQuickRow.setVisible(is);
            packagingQuickRow.setManaged(is);
            // The suggestion is refreshed on ticking, so the row never opens with a stale name.
            if (is) updateSuggestedPackagingDisplayName();
        });
        // The packaging suggestion follows both the display name and the full name.
        displayNameField.textProperty().addListener((obs, o, n) -> updateSuggestedPackagingDisplayName());
        nameField.textProperty().addListener((obs, o, n) -> updateSuggestedPackagingDisplayName());

        grid.add(packagingCheck, 0, r, 2, 1);
        r++;
        grid.add(packagingQuickRow, 0, r, 2, 1);
        r++;

        // Recipe rows, shown only while the composite checkbox is ticked.
        Button addRecipeRowBtn = new Button("+ Съставка");
        addRecipeRowBtn.setOnAction(e -> addRecipeRow(null, null, null));
        Label recipeHint = new Label("Количествата са за ЕДНА единица от артикула "
                + "(напр. за 1 кг салата: 0,5 моркови, 0,025 целина).");
        recipeHint.setWrapText(true);
        recipeTotalLabel.setStyle("-fx-font-weight: bold;");
        VBox recipeBox = new VBox(6, recipeHint, recipeRowsBox, recipeTotalLabel, addRecipeRowBtn);
        recipeBox.setPadding(new Insets(0, 0, 0, 20));
        recipeBox.setVisible(false);
        recipeBox.setManaged(false);
        compositeCheck.selectedProperty().addListener((obs, was, is) -> {
            recipeBox.setVisible(is);
            recipeBox.setManaged(is);
            if (is) {
                // A composite's purchase price comes from its ingredients.
                purchasePriceField.setDisable(true);
                purchasePriceField.setPromptText("Изчислява се от съставките по рецептата");
                loadRecipeCatalogue(null);
                // Ticking the box on an empty recipe adds one blank row, so there is always a row
                // to fill.
                if (recipeRows.isEmpty()) addRecipeRow(null, null, null);
            } else {
                purchasePriceField.setPromptText(
                        "Цена, на която купуваш от доставчика, без ДДС (напр. 1.80)");
                // Unticking unlocks the purchase price only for a new article; a saved article
                // keeps it locked.
                if (currentArticleId == null) purchasePriceField.setDisable(false);
            }
        });

        grid.add(compositeCheck, 0, r, 2, 1);
        r++;
        grid.add(recipeBox, 0, r, 2, 1);
        r++;

        grid.add(activeCheck, 0, r);
        r++;
        Button saveBtn = new Button("Запази");
        saveBtn.getStyleClass().add("accent");
        saveBtn.setOnAction(e -> save());
        Button printLabelBtn = new Button("Разпечатай етикет");
        printLabelBtn.setOnAction(e -> printLabel());
        Button historyBtn = new Button("История");
        historyBtn.setOnAction(e -> openHistoryDialog());
        Button deleteArticleBtn = new Button("Изтрий артикула");
        deleteArticleBtn.getStyleClass().add("danger");
        // Never narrower than its own caption, and at least as wide as the history button.
        double deleteOwnWidth = new Text(deleteArticleBtn.getText())
                .getLayoutBounds().getWidth() + 24;
        deleteArticleBtn.prefWidthProperty().bind(
                Bindings.max(historyBtn.widthProperty(), deleteOwnWidth));
        deleteArticleBtn.prefHeightProperty().bind(historyBtn.heightProperty());
        deleteArticleBtn.setOnAction(e -> deleteCurrentArticle());

        storageTemperatureCombo.setPromptText("-");
        storageTemperatureCombo.setPrefWidth(180);
        storageTemperatureCombo.setConverter(storageTemperatureRegimeConverter());
        VBox storageTempGroup = new VBox(4,
                new Label("Температурен режим на съхранение:"), storageTemperatureCombo);

        spellingsMenu.setMinWidth(Region.USE_PREF_SIZE);
        spellingsMenu.setPrefWidth(180);
        spellingsMenu.setTooltip(new Tooltip("Как всяка фирма изписва този артикул в документите си - научено от "
                + "разпознатите фактури. Избери запис, за да го забравиш."));
        // The section shows and takes space only while the menu is visible.
        VBox spellingsGroup = new VBox(4, new Label("Изписвания по фирми:"), spellingsMenu);
        // Visibility and layout space follow the menu's visibility, so a hidden menu leaves no
        // gap.
        spellingsGroup.visibleProperty().bind(spellingsMenu.visibleProperty());
        spellingsGroup.managedProperty().bind(spellingsMenu.visibleProperty());
        spellingsMenu.setVisible(false);
        // Managed stays true so the bound section, not the menu, decides whether space is taken.
        spellingsMenu.setManaged(true);

        VBox rightColumn = new VBox(8, spellingsGroup, photoBox,
                storageTempGroup, expiryKindBox.section());
        rightColumn.setAlignment(Pos.TOP_LEFT);

        Region actionsSpacer = new Region();
        HBox.setHgrow(actionsSpacer, Priority.ALWAYS);
        Button closeCardBtn = new Button("✕ Затвори");
        closeCardBtn.setOnAction(e -> listAndDetail.close());
        HBox hostBar = new HBox(10, saveBtn, printLabelBtn, historyBtn, actionsSpacer, rightColumn,
                deleteArticleBtn, closeCardBtn);
        hostBar.setAlignment(Pos.TOP_LEFT);

        compositionArea.setPromptText("Съставът, както е на етикета: мляко, захар, пшенично брашно...");
        compositionArea.setPrefRowCount(2);
        compositionArea.setWrapText(true);

        // Typing the composition ticks the allergens it mentions; nothing is unticked.
        compositionArea.textProperty().addListener((o, was, now) -> {
            // Only react to typing, not to programmatic changes.
            if (!compositionArea.isFocused()) return;
            // Only newly ticked allergens are reported; none are ever unticked here.
            List<String> added = allergenPicker.tickFrom(now);
            if (!added.isEmpty()) {
                showStatus("Отметнах алергени от състава: " + String.join(", ", added)
                        + ". Провери ги.", false);
            }
        });
        allergenPicker.setPrefWidth(260);

        VBox etiketaCol = new VBox(4, new Label("Състав:"), compositionArea);
        VBox allergensCol = new VBox(4, new Label("Алергени:"), allergenPicker);
        HBox.setHgrow(etiketaCol, Priority.ALWAYS);
        HBox factsRow = new HBox(10, etiketaCol, allergensCol);
        factsRow.setAlignment(Pos.TOP_LEFT);
        grid.add(factsRow, 0, r, 2, 1);
        r++;

        grid.add(hostBar, 0, r, 2, 1);
        r++;
        grid.add(buildStackPane(), 0, r, 2, 1);

        r++;

        // Arrow-key traversal order through the form.
        formFocusOrder.addAll(List.of(
                barcodeCombo, pluField, pluMenu, scaleFormatMenu,
                unitOfMeasureCombo, descriptionArea, nameField, brandField, weightField, weightUnitCombo,
                percentField, specificationArea,
                groupFields.groupCombo(), groupFields.subgroupCombo(), displayNameField, taxGroupCombo,
                purchasePriceField, markupField, marginValue, roundingCombo, salePriceValue,
                batchNumberField, expiryDatePicker, decompositionCoefficientField,
                minQuantityField, maxQuantityField,
                packagingCheck, packagingDisplayNameField, packagingBarcodeField,
                packagingTypeCombo, packagingQuantityField, activeCheck, storageTemperatureCombo,
                compositionArea, allergenPicker));
        ArrowKeyNavigation.install(grid, formFocusOrder);

        // The saved look of the articles module, if any, rearranges the form.
        ModuleLookRepository lookRepo = ModuleLookRepository.shared();
        // Without a shared repository no look is used and the form keeps the layout built above.
        ModuleLookDoc look = lookRepo == null ? null : lookRepo.look("ARTICLES");
        Map<LookKey, Node> nodesByKey = ArticleFormFields.mapNodes(List.of(
                barcodeGroup, pluGroup, unitGroup, descriptionGroup,
                nameGroup, brandGroup, weightGroup, percentGroup, specGroup,
                groupGroup, subgroupGroup, displayNameGroup, taxGroupBox,
                purchasePriceSection, markupGroup, marginGroup, roundingGroup, salePriceGroup,
                purchaseBatchSection, expiryGroup, cookingCoeffGroup, minGroup, maxGroup, currentQtyGroup,
                packagingCheck, packDisplayNameGroup, packBarcodeGroup,
                packTypeGroup, packQuantityGroup,
                compositeCheck, recipeBox, activeCheck,
                etiketaCol, allergensCol, spellingsGroup, photoBox, storageTempGroup,
                expiryKindBox.section()));
        // Each node is tagged with its key, so the grid hook can find and move it.
        nodesByKey.forEach((key, node) -> ArticleFormFields.mark(node, key));
        Pane formPane = ArticleFormGridHook.install(grid, ArticleFormFields.fields(),
                nodesByKey, List.of(saveBtn, printLabelBtn, historyBtn, deleteArticleBtn, closeCardBtn),
                16, look);
        // Fit to width stops horizontal scrolling and gives the price row a real width to share.
        ScrollPane sp = new ScrollPane(formPane);
        sp.setFitToWidth(true);
        return sp;
    }
}
