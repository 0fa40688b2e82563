package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ArticleCreateRequest;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.ArticleUpdateRequest;
import bg.market.desktop.dto.TaxGroupResponse;

import java.util.UUID;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public final class ArticleView extends ModulePage {

    private final ApiClient api;
    private final AuthSession session;

    private UUID currentArticleId;
    private final ObservableList<String> barcodes = FXCollections.observableArrayList();
    private final ComboBox<String> barcodeCombo = new ComboBox<>(barcodes);
    private final TextField nameField = new TextField();
    private final ComboBox<TaxGroupResponse> taxGroupCombo = new ComboBox<>();
    private final TextField pluField = new TextField();
    private String scaleBarcodeFormat;

    private final TextField purchasePriceField = new TextField();
    private final TextField markupField = new TextField();
    private final javafx.scene.control.CheckBox weightedCheck = new javafx.scene.control.CheckBox("Тегловен артикул");
    private final TextField pricePerKgField = new TextField();
    private final TextField manufacturerField = new TextField();
    private final TextField countryField = new TextField();

    private final ComboBox<String> unitOfMeasureCombo = new ComboBox<>(javafx.collections.FXCollections.observableArrayList(
            "PIECE", "LITER", "KILOGRAM", "METER", "PACK"));
    private final TextArea descriptionArea = new TextArea();
    private final TextField displayNameField = new TextField();
    private final TextField brandField = new TextField();
    private final TextField percentField = new TextField();
    private final TextArea specificationArea = new TextArea();
    private final TextField weightField = new TextField();
    private final ComboBox<String> weightUnitCombo = new ComboBox<>(javafx.collections.FXCollections.observableArrayList(
            null, "LITER", "MILLILITER", "GRAM", "KILOGRAM", "PIECE", "PACK", "CARTON"));
    private final TextField shelfLifeDaysField = new TextField();
    private final TextField decompositionCoefficientField = new TextField();
    private final TextField batchNumberField = new TextField();
    private final javafx.scene.control.DatePicker expiryDatePicker = new javafx.scene.control.DatePicker();
    // Минимално/максимално количество и стойностите им, както последно са показани от сървъра.
    private final TextField minQuantityField = new TextField();
    private final TextField maxQuantityField = new TextField();
    private java.math.BigDecimal shownMinQuantity;
    private java.math.BigDecimal shownMaxQuantity;
    private final javafx.scene.control.Label minQuantityAutoBadge = AutoMinimumNote.badge();
    private final AllergenPicker allergenPicker = new AllergenPicker();
    private final TextArea compositionArea = new TextArea();
    private final ComboBox<String> storageTemperatureCombo = new ComboBox<>(javafx.collections.FXCollections.observableArrayList(
            null, "ROOM_TEMPERATURE", "PLUS_8_15", "PLUS_2_8", "ZERO_4", "BELOW_MINUS_18"));

    // -- Форма: опаковка и продуктова рецепта --
    private final TextField packagingBarcodeField = new TextField();
    private final javafx.scene.layout.VBox recipeRowsBox = new javafx.scene.layout.VBox(4);
    private java.util.List<ArticleResponse> recipeCatalogue = java.util.List.of();

    /** Един ред от рецептата: количество + избраната съставка. */
    private static final class RecipeRow {
        private final javafx.scene.layout.HBox node;
        private final TextField quantityField;
        private java.util.UUID ingredientId;
        private String ingredientName;
        private final javafx.scene.control.Button pickButton;
        private final javafx.scene.control.Label costLabel;

        private RecipeRow(javafx.scene.layout.HBox node, TextField quantityField,
                          javafx.scene.control.Button pickButton, javafx.scene.control.Label costLabel) {
            this.node = node;
            this.quantityField = quantityField;
            this.pickButton = pickButton;
            this.costLabel = costLabel;
        }
    }
    private final java.util.List<RecipeRow> recipeRows = new java.util.ArrayList<>();
    private final javafx.scene.control.Label recipeTotalLabel = new javafx.scene.control.Label();
    private final ArticleGroupFields groupFields = new ArticleGroupFields(this::lookupGroupPlace);
    private Runnable onSaved;

    /** Тяло на заявката за добавяне на допълнителен баркод. */
    private record AddBarcodeBody(String code) {
    }

    /** Последно записаният артикул, подаван на {@link ArticleSaveVersion} при обновяване. */
    private ArticleResponse savedArticle;

    /** Записва артикула (създаване или обновяване) през API-то. */
    private void save() {
        // The sale-price-derived fields are synced before anything is read, so the request below
        // carries the synced values, not stale ones.
        syncDerivedFromSalePrice();
        String name = nameField.getText().trim();
        // A save is allowed with a blank name as long as a display name was typed or one can be
        // suggested locally. The name itself may still be sent empty.
        if (name.isEmpty() && (displayNameField.getText() == null || displayNameField.getText().isBlank())
                && localDisplayNameSuggestion().isBlank()) {
            showStatus("Попълни името или екранното име.", true);
            return;
        }
        TaxGroupResponse taxGroup = taxGroupCombo.getValue();
        if (taxGroup == null) {
            showStatus("Избери данъчна група.", true);
            return;
        }
        // The allergen picker reports its own error through showStatus and returns true when the
        // selection is too long. The save then stops before any request is sent.
        if (allergenPicker.tooLong(this::showStatus)) {
            return;
        }
        final java.util.List<UUID> selectedGroupIdList = groupFields.ids();

        final boolean weighted = weightedCheck.isSelected();
        final java.math.BigDecimal pricePerKg = parseOrNull(pricePerKgField.getText());
        // This parse is not guarded, so non-numeric PLU text throws NumberFormatException here
        // before any status message is shown. The same holds for the shelf-life field below.
        final Integer pluCode = pluField.getText().isBlank() ? null : Integer.valueOf(pluField.getText().trim());
        final String unitOfMeasure = unitOfMeasureCombo.getValue();
        final String description = blankToNull(descriptionArea.getText());
        // An empty display name is filled from the local suggestion without marking it as a user
        // edit, so later automatic suggestions can still replace it.
        if (displayNameField.getText() == null || displayNameField.getText().isBlank()) {
            setDisplayNameFieldWithoutMarkingUserEdit(localDisplayNameSuggestion());
        }
        final String displayName = blankToNull(displayNameField.getText());
        final String brand = blankToNull(brandField.getText());
        final String specification = blankToNull(specificationArea.getText());
        final java.math.BigDecimal percent = parseOrNull(percentField.getText());
        final java.math.BigDecimal weight = parseOrNull(weightField.getText());
        final Integer shelfLifeDays = shelfLifeDaysField.getText().isBlank() ? null
                : Integer.valueOf(shelfLifeDaysField.getText().trim());
        final java.math.BigDecimal decompositionCoefficient = parseOrNull(decompositionCoefficientField.getText());
        final String batchNumber = blankToNull(batchNumberField.getText());
        final java.time.LocalDate expiryDate = expiryDatePicker.getValue();
        final String storageTemperatureRegime = storageTemperatureCombo.getValue();
        // Проверява за сблъсък на баркодовете, опаковъчния баркод и ПЛУ с етикетните стикери преди запис.
        ArticleStickerClash.check(api, barcodes, barcodeCombo.getEditor().getText(),
                packagingBarcodeField.getText(), pluCode, scaleBarcodeFormat, this::showStatus);
        // One update request is built for both paths. It is sent directly when editing, and it is
        // reused to overwrite a deleted article that is being resurrected.
        final ArticleUpdateRequest update = new ArticleUpdateRequest(name, taxGroup.id(), null,
                selectedGroupIdList, null, pluCode,
                weighted, pricePerKg, manufacturerField.getText(), countryField.getText(),
                unitOfMeasure, description, displayName, brand, specification, percent,
                weight, shelfLifeDays, decompositionCoefficient, weightUnitCombo.getValue(),
                batchNumber, expiryDate, storageTemperatureRegime, scaleBarcodeFormat,
                allergenPicker.getCodes(), compositionArea.getText().trim(), false,
                ArticleSaveVersion.loaded(savedArticle, currentArticleId));

        // The version of the article as loaded is captured before the async work starts. A later
        // change to savedArticle therefore cannot alter the version this save is checked against.
        final ArticleResponse loaded = savedArticle;
        if (currentArticleId == null) {
            // Purchase price and markup are only part of the create request. An update never
            // changes them, which is why they are required only for a new article.
            final java.math.BigDecimal purchasePrice = parseOrNull(purchasePriceField.getText());
            final java.math.BigDecimal markup = parseOrNull(markupField.getText());
            if (purchasePrice == null || markup == null) {
                showStatus("Доставна цена и надценка са задължителни за нов артикул.", true);
                return;
            }
            // Flush a typed-but-unconfirmed barcode into the editable list first
            // so it is part of the create payload below.
            commitTypedBarcode();
            // This immutable snapshot keeps later edits to the observable list from changing what
            // the async lookup and the create request see.
            final java.util.List<String> newBarcodes = java.util.List.copyOf(barcodes);
            // The lookup runs before creating, so a barcode that still belongs to a deleted
            // article revives that article instead of producing a duplicate.
            findDeletedArticleMatch(newBarcodes, deletedMatch -> {
                if (deletedMatch != null) {
                    resurrectExistingArticle(deletedMatch, newBarcodes, update);
                    return;
                }
                final ArticleCreateRequest request = new ArticleCreateRequest(name, taxGroup.id(),
                        null, selectedGroupIdList, null, pluCode, purchasePrice,
                        markup, weighted, pricePerKg, manufacturerField.getText(), countryField.getText(),
                        newBarcodes, session.fullName(),
                        unitOfMeasure, description, displayName, brand, specification, percent,
                        weight, shelfLifeDays, decompositionCoefficient, weightUnitCombo.getValue(),
                        batchNumber, expiryDate, storageTemperatureRegime, scaleBarcodeFormat,
                        allergenPicker.getCodes(), compositionArea.getText().trim());
                runAsync(() -> api.post("/api/products", request, ArticleResponse.class), response -> {
                    // The id is set before the follow-up syncs run. If a later step fails, the
                    // next save goes down the update branch instead of creating the article again.
                    currentArticleId = response.id();
                    // The order is fixed: the packaging bundle first, then the recipe and stock
                    // settings, and only then the confirmation and the reload.
                    syncPackagingBundle(response.id(),
                            () -> syncStockSettings(response.id(), () -> {
                                javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                                        javafx.scene.control.Alert.AlertType.INFORMATION);
                                if (getScene() != null) {
                                    alert.initOwner(getScene().getWindow());
                                }
                                alert.setTitle("Артикулът е създаден");
                                alert.setHeaderText(null);
                                alert.setContentText("Артикул \"" + response.name() + "\" е създаден успешно.");
                                alert.showAndWait();
                                // The response is reloaded into the form after the alert closes,
                                // so the form shows the state the server stored.
                                loadArticleInto(response);
                                refreshArticleList();
                            }));
                });
            });
        } else {
            // The update is sent together with the version captured at load. If the server refuses
            // it, the article is reloaded from the server instead of being overwritten.
            runAsync(() -> ArticleSaveVersion.put(api, currentArticleId, update, loaded),
                    response -> {
                // savedArticle is replaced only after a successful write, so the next save carries
                // the new version.
                savedArticle = response;
                syncPackagingBundle(currentArticleId,
                        () -> syncStockSettings(currentArticleId, () -> {
                            showStatus("Промените са запазени успешно.", false);
                            loadArticleInto(response);
                            refreshArticleList();
                            if (onSaved != null) {
                                onSaved.run();
                            }
                            // This runs last, after every follow-up sync has succeeded.
                            leaveGlobalQueueAfterSave(response.id());
                        }));
                    },
                    error -> ArticleSaveVersion.refused(error,
                            () -> loadArticle(currentArticleId),
                            this::showStatus));
        }
    }

    /**
     * Checks whether the first entered barcode belongs to an inactive article. Invokes the
     * callback with that {@link ArticleResponse} when one exists, with {@code null} otherwise
     * (also when the lookup fails). This way a save restores the deleted article instead of
     * creating a duplicate with the same barcode.
     */
    private void findDeletedArticleMatch(java.util.List<String> codes, java.util.function.Consumer<ArticleResponse> callback) {
        // With no barcodes there is nothing to match, so the callback is told "no match" and no
        // request is made.
        if (codes.isEmpty()) {
            callback.accept(null);
            return;
        }
        // Only the first barcode is looked up. A match that is still active counts as no match, so
        // the create path continues normally.
        runAsync(() -> api.get("/api/products/by-barcode/" + encode(codes.get(0)), ArticleResponse.class),
                match -> callback.accept(match.active() ? null : match),
                error -> callback.accept(null));
    }

    /**
     * Restores an inactive article (reactivate + update carrying the user's freshly typed
     * fields) and then continues with the remaining barcodes, the packaging bundle and the
     * stock settings.
     */
    private void resurrectExistingArticle(ArticleResponse existing, java.util.List<String> typedBarcodes,
                                          ArticleUpdateRequest update) {
        final bg.market.desktop.dto.ArticleStatusChangeRequest reactivateRequest = new bg.market.desktop.dto.ArticleStatusChangeRequest(
                session.fullName(), "Възстановен при създаване с вече използван баркод");
        runAsync(() -> api.post("/api/products/" + existing.id() + "/reactivate", reactivateRequest, ArticleResponse.class),
                reactivated -> {
                    // The id is set right after reactivation. A failure in the update that follows
                    // still leaves the form pointing at the revived article.
                    currentArticleId = reactivated.id();
                    // The update request was built with the loaded version of the current form,
                    // and it is sent through a plain PUT rather than ArticleSaveVersion.
                    runAsync(() -> api.put("/api/products/" + reactivated.id(), update, ArticleResponse.class),
                            updated -> addExtraBarcodesThenFinishResurrect(updated, typedBarcodes));
                });
    }

    /**
     * Adds the resurrected article's remaining typed barcodes ({@code typedBarcodes.get(0)} was
     * already the lookup key the deleted article matched on), one {@code POST .../barcodes} at a
     * time, then hands off to the standard packaging-bundle + stock-settings sync.
     */
    private void addExtraBarcodesThenFinishResurrect(ArticleResponse updated, java.util.List<String> typedBarcodes) {
        // subList is a view over typedBarcodes. This is fine here because the caller passes the
        // immutable copy made in save().
        final java.util.List<String> extra = typedBarcodes.size() > 1
                ? typedBarcodes.subList(1, typedBarcodes.size())
                : java.util.List.of();
        addExtraBarcodesSequentially(updated.id(), extra, 0, () ->
                syncPackagingBundle(updated.id(), () -> syncStockSettings(updated.id(), () -> {
                    javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                            javafx.scene.control.Alert.AlertType.INFORMATION);
                    if (getScene() != null) {
                        alert.initOwner(getScene().getWindow());
                    }
                    alert.setTitle("Артикулът е възстановен");
                    alert.setHeaderText(null);
                    // The purchase price and markup typed for the new article are not applied,
                    // because the update request carries no prices. The alert tells the user this.
                    alert.setContentText("Артикул \"" + updated.name() + "\" вече съществуваше (изтрит) с този баркод и "
                            + "беше възстановен вместо да се създаде дубликат.\n\n"
                            + "Цената НЕ е променена - остава доставна "
                            + updated.purchasePrice() + " €, надценка "
                            + updated.markupPercent() + "%. Смени я през \"Промени цена\", ако е нужно.");
                    alert.showAndWait();
                    loadArticleInto(updated);
                    refreshArticleList();
                })));
    }

    /** Recursively adds {@code codes.get(index)} then moves to {@code index + 1}; failures are skipped silently. */
    private void addExtraBarcodesSequentially(UUID articleId, java.util.List<String> codes, int index, Runnable onDone) {
        // The chain ends once every index has been posted, including at once when the list is
        // empty. Only then does onDone run.
        if (index >= codes.size()) {
            onDone.run();
            return;
        }
        runAsync(() -> api.post("/api/products/" + articleId + "/barcodes",
                        new AddBarcodeBody(codes.get(index)), ArticleResponse.class),
                response -> addExtraBarcodesSequentially(articleId, codes, index + 1, onDone),
                error -> addExtraBarcodesSequentially(articleId, codes, index + 1, onDone));
    }

    /** Пази продуктовата рецепта, после въведените минимален/максимален остатък. */
    private void syncStockSettings(UUID articleId, Runnable onSynced) {
        // The recipe is always saved first. The min/max write and the callback happen only after
        // it finishes.
        syncRecipe(articleId, () -> {
            final java.math.BigDecimal minQuantity = parseOrNull(minQuantityField.getText());
            final java.math.BigDecimal maxQuantity = parseOrNull(maxQuantityField.getText());
            // Записва само ако минимумът/максимумът се различават от последно показаните.
            if (!AutoMinimumNote.touched(shownMinQuantity, shownMaxQuantity, minQuantity, maxQuantity)) {
                onSynced.run();
                return;
            }
            final bg.market.desktop.dto.UpdateArticleStockSettingsRequest request =
                    new bg.market.desktop.dto.UpdateArticleStockSettingsRequest(minQuantity, maxQuantity);
            runAsync(() -> api.put("/api/inventory/articles/" + articleId + "/stock-settings", request,
                    bg.market.desktop.dto.ArticleStockSettingsResponse.class), settings -> {
                // The shown values are replaced with what the server now reports, so the next save
                // compares against them.
                shownMinQuantity = settings.shownMin();
                shownMaxQuantity = settings.shownMax();
                AutoMinimumNote.show(minQuantityAutoBadge, settings);
                onSynced.run();
            });
        });
    }

    /** Добавя празен (или зареден от запис) ред към продуктовата рецепта. */
    private void addRecipeRow(java.util.UUID ingredientId, String ingredientName, java.math.BigDecimal quantity) {
        TextField quantityField = new TextField(quantity == null ? "" : quantity.toPlainString());
        quantityField.setPromptText("кол.");
        quantityField.setPrefWidth(90);
        javafx.scene.control.Button pickButton = new javafx.scene.control.Button(
                ingredientName == null ? "избери съставка..." : ingredientName);
        pickButton.setMaxWidth(Double.MAX_VALUE);
        javafx.scene.layout.HBox.setHgrow(pickButton, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.control.Label costLabel = new javafx.scene.control.Label();
        costLabel.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        costLabel.setPrefWidth(110);
        costLabel.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        javafx.scene.control.Button removeButton = new javafx.scene.control.Button("✕");
        javafx.scene.layout.HBox node = new javafx.scene.layout.HBox(6, quantityField, pickButton, costLabel, removeButton);
        node.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        RecipeRow row = new RecipeRow(node, quantityField, pickButton, costLabel);
        // Every keystroke in any quantity recomputes all row costs and the total. This only reads
        // local data.
        quantityField.textProperty().addListener((obs, was, now) -> refreshRecipeCosts());
        row.ingredientId = ingredientId;
        row.ingredientName = ingredientName;
        // The catalogue is loaded lazily on the first pick, so opening the form makes no catalogue
        // request.
        pickButton.setOnAction(e -> loadRecipeCatalogue(() -> pickIngredient(row)));
        removeButton.setOnAction(e -> {
            // The row is removed from both the model list and the layout, so costs are computed
            // only for rows that are visible.
            recipeRows.remove(row);
            recipeRowsBox.getChildren().remove(node);
            refreshRecipeCosts();
        });
        recipeRows.add(row);
        recipeRowsBox.getChildren().add(node);
        refreshRecipeCosts();
    }

    /**
     * Преизчислява себестойността на всеки ред (количество × доставна цена на
     * съставката) и общата под рецептата. Работи само с {@code recipeCatalogue}
     * и полетата на редовете, без обръщение към backend-а.
     */
    private void refreshRecipeCosts() {
        java.util.Map<java.util.UUID, java.math.BigDecimal> prices = new java.util.HashMap<>();
        for (ArticleResponse a : recipeCatalogue) {
            // Articles without a purchase price are left out of the map, and their rows show "цена
            // ?" instead of a cost.
            if (a.purchasePrice() != null) {
                prices.put(a.id(), a.purchasePrice());
            }
        }
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        boolean unknown = false;
        for (RecipeRow row : recipeRows) {
            java.math.BigDecimal quantity = parseDecimalOrNull(row.quantityField.getText());
            java.math.BigDecimal price = row.ingredientId == null ? null : prices.get(row.ingredientId);
            // A row with no ingredient or an empty or non-numeric quantity shows nothing and adds
            // nothing to the total.
            if (quantity == null || row.ingredientId == null) {
                row.costLabel.setText("");
                continue;
            }
            if (price == null) {
                row.costLabel.setText("цена ?");
                row.costLabel.setTooltip(new javafx.scene.control.Tooltip("Доставната цена на съставката още не е известна."));
                unknown = true;
                continue;
            }
            // Each row cost is rounded to cents before it is added, so the total is the sum of the
            // displayed amounts. For example, 0.333 × 1.50 = 0.4995, which becomes 0.50.
            java.math.BigDecimal cost = quantity.multiply(price).setScale(2, java.math.RoundingMode.HALF_UP);
            row.costLabel.setText(cost.toPlainString() + " €");
            row.costLabel.setTooltip(new javafx.scene.control.Tooltip(
                    quantity.stripTrailingZeros().toPlainString() + " x "
                            + price.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + " € доставна"));
            total = total.add(cost);
        }
        // With no rows the total label is cleared. Otherwise the total leaves out the rows whose
        // price is unknown, and the label says so.
        recipeTotalLabel.setText(recipeRows.isEmpty() ? ""
                : "Доставна цена на единица: "
                        + total.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + " €"
                        + (unknown ? " (без съставките с неизвестна цена)" : ""));
    }

    /** Зарежда каталога от артикули за подбор на съставки (веднъж). */
    private void loadRecipeCatalogue(Runnable onReady) {
        // A non-empty catalogue is treated as already loaded. An empty server result is therefore
        // requested again on every pick.
        if (!recipeCatalogue.isEmpty()) {
            if (onReady != null) {
                onReady.run();
            }
            return;
        }
        // An empty q is sent to fetch the whole list of candidate ingredients in one call. The
        // cast is unchecked because the type comes from Jackson's collection type at runtime.
        runAsync(() -> (java.util.List<ArticleResponse>) api.get("/api/products/search-by-name-or-barcode?q=",
                        api.objectMapper().getTypeFactory().constructCollectionType(java.util.List.class, ArticleResponse.class)),
                articles -> {
            recipeCatalogue = articles;
            if (onReady != null) {
                onReady.run();
            }
        }, error -> showStatus("Артикулите за съставки не се заредиха: " + error, true));
    }

}
