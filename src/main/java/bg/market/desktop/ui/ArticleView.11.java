package bg.market.desktop.ui;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ArticlePriceUpdateRequest;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.NameDtos;
import bg.market.desktop.dto.RecipeLineRequest;
import bg.market.desktop.dto.RecipeLineResponse;
import bg.market.desktop.dto.SaveRecipeRequest;
import bg.market.desktop.dto.TaxGroupResponse;
import bg.market.desktop.labels.LabelData;
import bg.market.desktop.labels.LabelsToPrint;
import bg.market.desktop.printing.LabelPrinter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Form page for creating and editing one article; currentArticleId is null while the form holds an
 * unsaved new article, and price change, label printing and reload all branch on that.
 */
public final class ArticleView extends ModulePage {

    private static final Duration DISPLAY_NAME_DEBOUNCE = Duration.millis(350);

    private final ApiClient api;
    private final LabelPrinter labelPrinter;

    private final AuthSession session;
    private final ListView<ArticleResponse> searchResults = new ListView<>();
    private UUID currentArticleId;
    private final ArticlePhotoBox photoBox;
    private final ArticleExpiryKindBox expiryKindBox;
    private final ObservableList<String> barcodes = FXCollections.observableArrayList();

    private final TextField nameField               = new TextField();
    private final ComboBox<TaxGroupResponse> taxGroupCombo = new ComboBox<>();
    private final TextField pluField                = new TextField();
    private final MenuButton scaleFormatMenu = new MenuButton("Теглови формат ▾");
    private String scaleBarcodeFormat;
    private final TextField purchasePriceField      = new TextField();
    private final TextField markupField             = new TextField();
    private final Label markupGroupHint             = new Label();
    private final TextField salePriceValue          = new TextField();
    private final TextField marginValue             = new TextField();
    private final CheckBox weightedCheck            = new CheckBox("Тегловен артикул");
    private final TextField pricePerKgField         = new TextField();
    private final TextField manufacturerField       = new TextField();
    private final TextField countryField            = new TextField();
    private final CheckBox activeCheck              = new CheckBox("Активен");
    private final ComboBox<String> unitOfMeasureCombo =
            new ComboBox<>(FXCollections.observableArrayList("PIECE", "LITER", "KILOGRAM", "METER", "PACK"));
    private final TextArea descriptionArea          = new TextArea();

    private final TextField displayNameField        = new TextField();
    private final TextField brandField              = new TextField();
    private final PauseTransition displayNameDebounce = new PauseTransition(DISPLAY_NAME_DEBOUNCE);
    private final TextField percentField            = new TextField();
    private final TextArea specificationArea        = new TextArea();
    private final TextField weightField             = new TextField();
    /**
     * The leading null entry lets the weight unit be left empty; weightWithUnitText then omits the
     * unit word.
     */
    private final ComboBox<String> weightUnitCombo =
            new ComboBox<>(FXCollections.observableArrayList(null,
                    "LITER", "MILLILITER", "GRAM", "KILOGRAM", "PIECE", "PACK", "CARTON"));
    /**
     * Set once the user types into the display name; while true, neither the local suggestion nor
     * the server's shortened form may overwrite the field.
     */
    private boolean displayNameEditedByUser = false;
    /**
     * Raised only around programmatic writes to displayNameField, so the text listener can tell
     * them from user typing.
     */
    private boolean suppressDisplayNameListener = false;

    private final TextField shelfLifeDaysField              = new TextField();
    private final TextField decompositionCoefficientField   = new TextField();
    private final TextField batchNumberField = new TextField();
    private final DatePicker expiryDatePicker = new DatePicker();
    private final TextField minQuantityField = new TextField();
    private final TextField maxQuantityField = new TextField();
    private final TextField currentQuantityField = new TextField();
    private BigDecimal shownMinQuantity;
    private BigDecimal shownMaxQuantity;
    private final Label minQuantityAutoBadge = AutoMinimumNote.badge();
    private final AllergenPicker allergenPicker = new AllergenPicker();
    private final TextArea compositionArea                  = new TextArea();
    /**
     * The leading null entry means no storage temperature is chosen; clearForm resets to it.
     */
    private final ComboBox<String> storageTemperatureCombo  =
            new ComboBox<>(FXCollections.observableArrayList(
                    null, "ROOM_TEMPERATURE", "PLUS_8_15", "PLUS_2_8", "ZERO_4", "BELOW_MINUS_18"));

    private final CheckBox packagingCheck               = new CheckBox("Настройка на опаковка");
    private final TextField packagingDisplayNameField   = new TextField();
    private final TextField packagingBarcodeField       = new TextField();
    private final ComboBox<String> packagingTypeCombo =
            new ComboBox<>(FXCollections.observableArrayList("PACK", "CARTON"));
    private final TextField packagingQuantityField      = new TextField();
    private UUID currentPackagingBundleId;
    private boolean packagingDisplayNameEditedByUser = false;

    private final CheckBox compositeCheck           = new CheckBox("Съставен артикул (рецепта)");
    private final VBox recipeRowsBox                = new VBox(4);
    private List<ArticleResponse> recipeCatalogue = List.of();
    private final List<RecipeRow> recipeRows = new ArrayList<>();

    /**
     * One editable ingredient line of a recipe; ingredientId stays null until an ingredient is
     * picked, and such rows are skipped on save.
     */
    private static final class RecipeRow {
        private final HBox node;
        private final TextField quantityField;
        private UUID ingredientId;
        private String ingredientName;

        private RecipeRow(HBox node, TextField quantityField, Button pick, Label cost) {
            this.node = node;
            this.quantityField = quantityField;
            this.pickButton = pick;
            this.costLabel = cost;
        }
        private final Button pickButton;
        private final Label costLabel;
    }

    /**
     * Lets the user pick an ingredient for a row from recipeCatalogue. Composite articles,
     * inactive ones and the article being edited are filtered out, so a recipe cannot nest
     * composites or contain itself.
     */
    private void pickIngredient(RecipeRow row) {
        TextField search = new TextField();
        search.setPromptText("търсене: име / баркод / PLU");
        ListView<ArticleResponse> list = new ListView<>();
        list.setPrefHeight(300);
        list.setPlaceholder(new Label("Няма съвпадение."));
        list.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                // Composite articles are labelled as unusable, although the filter below already
                // keeps them out of the list.
                setText(empty || item == null ? null
                        : item.name() + (item.composite() ? "   (съставен - не може да е съставка)" : ""));
            }
        });
        Runnable refilter = () -> {
            // Name matching is case-insensitive, but barcodes and PLU are matched against the
            // lowercased query as-is, so letters in a barcode only match in lowercase.
            String q = search.getText() == null ? "" : search.getText().trim().toLowerCase();
            list.getItems().setAll(recipeCatalogue.stream()
                    .filter(a -> a.active() && !a.composite() && !a.id().equals(currentArticleId))
                    .filter(a -> q.isEmpty()
                            || a.name().toLowerCase().contains(q)
                            || (a.barcodes() != null && a.barcodes().stream()
                                    .anyMatch(b -> b != null && b.contains(q)))
                            || (a.pluCode() != null && String.valueOf(a.pluCode()).contains(q)))
                    .limit(300)
                    .collect(Collectors.toList()));
        };
        search.textProperty().addListener((obs, was, now) -> refilter.run());
        refilter.run();

        Dialog<ButtonType> dialog = new Dialog<>();
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.setTitle("Избор на съставка");
        dialog.setHeaderText("Съставен артикул не може да е съставка, и артикулът не може да съдържа себе си.");
        dialog.getDialogPane().setContent(new VBox(8, new Node[]{search, list}));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefWidth(520);
        // Closing the dialog without a button counts as Cancel and leaves the row unchanged.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        ArticleResponse chosen = list.getSelectionModel().getSelectedItem();
        // OK with nothing selected also leaves the row unchanged.
        if (chosen == null) {
            return;
        }
        row.ingredientId = chosen.id();
        row.ingredientName = chosen.name();
        row.pickButton.setText(chosen.name());
        refreshRecipeCosts();
    }

    /**
     * Rebuilds the recipe rows from the server. The composite box is cleared first and only ticked
     * again when at least one line comes back, so an article with an empty recipe shows as
     * non-composite. Load errors are ignored and leave the empty state.
     */
    private void loadRecipe(UUID articleId) {
        recipeRows.clear();
        recipeRowsBox.getChildren().clear();
        compositeCheck.setSelected(false);
        runAsync(() -> (List<RecipeLineResponse>) api.get("/api/products/" + articleId + "/recipe",
                api.objectMapper().getTypeFactory().constructCollectionType(List.class, RecipeLineResponse.class)),
                lines -> {
                    if (lines.isEmpty()) {
                        return;
                    }
                    for (RecipeLineResponse line : lines) {
                        addRecipeRow(line.ingredientArticleId(), line.ingredientName(), line.quantity());
                    }
                    // The catalogue is fetched only for composite articles, then costs are
                    // recomputed from it.
                    loadRecipeCatalogue(this::refreshRecipeCosts);
                    compositeCheck.setSelected(true);
                }, error -> { });
    }

    /**
     * Sends the recipe for articleId and runs onSynced only after the server accepts it. When the
     * composite box is unticked, an empty list is sent, which clears the stored recipe.
     */
    private void syncRecipe(UUID articleId, Runnable onSynced) {
        List<RecipeLineRequest> lines = new ArrayList<>();
        if (compositeCheck.isSelected()) {
            for (RecipeRow row : recipeRows) {
                BigDecimal quantity = parseOrNull(row.quantityField.getText());
                // Rows with no ingredient, an unparseable quantity, or a quantity of zero or less
                // are dropped without a message.
                if (row.ingredientId != null && quantity != null && quantity.signum() > 0) {
                    lines.add(new RecipeLineRequest(row.ingredientId, quantity));
                }
            }
            // Ticked but with no valid line: nothing is sent and onSynced never runs, so the
            // caller's follow-up steps stop here.
            if (lines.isEmpty()) {
                showStatus("Отметнат е съставен артикул, но няма попълнена нито една съставка.", true);
                return;
            }
        }
        runAsync(() -> api.put("/api/products/" + articleId + "/recipe",
                new SaveRecipeRequest(lines), Void.class),
                saved -> onSynced.run(),
                error -> showStatus("Рецептата не беше записана: " + error, true));
    }

    /**
     * Sets a manual sale price through the price endpoint; only possible once the article has an
     * id.
     */
    private void openChangePriceDialog() {
        if (currentArticleId == null) {
            showStatus("Запази артикула, преди да променяш цената.", true);
            return;
        }
        Dialog<Void> dialog = new Dialog<>();
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.setTitle("Промяна на цена");
        TextField valueField = new TextField();
        valueField.setPromptText("Нова продажна цена");
        TextField reasonField = new TextField();
        reasonField.setPromptText("Причина (по избор)");
        VBox content = new VBox(8, new Label("Ръчна продажна цена:"), valueField, reasonField);
        content.setPadding(new Insets(12));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Platform.runLater(valueField::requestFocus);
        dialog.setResultConverter(bt -> {
            if (bt == ButtonType.OK) {
                BigDecimal value = parseOrNull(valueField.getText());
                // An empty or unparseable value closes the dialog without any request or message.
                if (value != null) {
                    ArticlePriceUpdateRequest request = new ArticlePriceUpdateRequest(
                            null, value, session.fullName(), reasonField.getText());
                    runAsync(() -> api.patch("/api/products/" + currentArticleId + "/price",
                            request, ArticleResponse.class), response -> {
                        showStatus("Цената е променена успешно.", false);
                        loadArticleInto(response);
                        // After the change the form is reloaded from the response and price
                        // history restarts from its first page.
                        loadPriceHistory(0, true);
                    });
                }
            }
            return null;
        });
        dialog.showAndWait();
    }

    private void printLabel() {
        if (currentArticleId == null) {
            showStatus("Запази артикула, преди да разпечаташ етикет.", true);
            return;
        }
        // The article is fetched again instead of read from the form, so the label shows the saved
        // state, not unsaved edits.
        runAsync(() -> api.get("/api/products/" + currentArticleId, ArticleResponse.class), article -> {
            try {
                if (labelPrinter.printConfirmed(LabelData.of(article), getScene().getWindow())) {
                    // The print is reported back only after the user confirmed printing; problems
                    // come from another thread, hence runLater before showStatus.
                    LabelsToPrint.printedLater(api, List.of(article),
                            problem -> Platform.runLater(() -> showStatus(problem, true)));
                }
            } catch (Exception e) {
                showStatus("Грешка при печат: " + e.getMessage(), true);
            }
        });
    }

    /**
     * Fills the display name with a local abbreviation straight away, then asks the server for its
     * shortened form once typing pauses. The server reply wins unless the user has started editing
     * in the meantime.
     */
    private void updateSuggestedDisplayName() {
        if (displayNameEditedByUser) {
            return;
        }
        List<String> words = new ArrayList<>();
        List<Boolean> abbreviatable = new ArrayList<>();
        suggestedWords(words, abbreviatable);
        String full = String.join(" ", words).trim();
        setDisplayNameFieldWithoutMarkingUserEdit(abbreviateToFit(words, abbreviatable));
        if (full.isBlank()) {
            return;
        }
        // Ask the server for its shortened form once typing has paused.
        displayNameDebounce.stop();
        displayNameDebounce.setOnFinished(e -> runAsync(
                () -> api.get("/api/name-abbreviations/apply?name=" + encode(full),
                        NameDtos.ShortenedName.class),
                shortened -> {
                    if (displayNameEditedByUser || shortened == null || shortened.shortened() == null
                            || shortened.shortened().isBlank()) {
                        return;
                    }
                    // The server's form is uppercased with Locale.ROOT so the result does not
                    // depend on the machine's locale.
                    setDisplayNameFieldWithoutMarkingUserEdit(shortened.shortened().toUpperCase(Locale.ROOT));
                },
                error -> { }));
        displayNameDebounce.playFromStart();
    }

    /**
     * Word order is name, brand, percent, specification, weight. Only words from the name are
     * marked abbreviatable; the others are kept whole.
     */
    private void suggestedWords(List<String> words, List<Boolean> abbreviatable) {
        appendWords(words, abbreviatable, nameField.getText(), true);
        appendWords(words, abbreviatable, brandField.getText(), false);
        appendWords(words, abbreviatable, percentWithSignText(), false);
        appendWords(words, abbreviatable, specificationArea.getText(), false);
        appendWords(words, abbreviatable, weightWithUnitText(), false);
    }

    private String localDisplayNameSuggestion() {
        List<String> words = new ArrayList<>();
        List<Boolean> abbreviatable = new ArrayList<>();
        suggestedWords(words, abbreviatable);
        return abbreviateToFit(words, abbreviatable);
    }

    private String percentWithSignText() {
        String percent = percentField.getText();
        // Example: "4.5" becomes "4,5 %" because the decimal point is turned into a comma.
        return percent == null || percent.isBlank() ? "" : percent.trim().replace('.', ',') + " %";
    }

    private String weightWithUnitText() {
        String weight = weightField.getText();
        boolean hasWeight = weight != null && !weight.isBlank();
        String unit = weightUnitCombo.getValue();
        if (!hasWeight) {
            // A unit with no weight still adds the unit word on its own.
            return unit == null ? "" : unitOfMeasureConverter().toString(unit);
        }
        // Example: weight "500" with unit GRAM gives "500 " followed by the converter's text for
        // GRAM.
        return unit == null
                ? weight.trim()
                : weight.trim() + " " + unitOfMeasureConverter().toString(unit);
    }

    private static void appendWords(List<String> words, List<Boolean> abbreviatable,
                                    String fieldText, boolean fieldIsAbbreviatable) {
        if (fieldText == null || fieldText.isBlank()) {
            return;
        }
        // Splitting on runs of whitespace after trim means no empty words; every word gets the
        // field's abbreviatable flag, so the two lists stay the same length.
        for (String word : fieldText.trim().split("\\s+")) {
            words.add(word);
            abbreviatable.add(fieldIsAbbreviatable);
        }
    }

    private String abbreviateToFit(List<String> wordList, List<Boolean> abbreviatableList) {
        return DisplayNames.abbreviateToFit(wordList, abbreviatableList);
    }

    private void setDisplayNameFieldWithoutMarkingUserEdit(String text) {
        suppressDisplayNameListener = true;
        displayNameField.setText(text);
        suppressDisplayNameListener = false;
    }


    /**
     * Throws away the user's edits by reloading the saved article, or by clearing the form when
     * the article was never saved.
     */
    @Override
    protected void dropSimulated() {
        if (currentArticleId != null) {
            loadArticle(currentArticleId);
        } else {
            clearForm();
        }
    }

    /**
     * Resets every field to a new-article state. The display name is reset without marking a user
     * edit, and the edit flag is cleared, so suggestions resume for the next article.
     */
    private void clearForm() {
        formTitle.setText("Създаване на нов артикул");
        currentArticleId = null;
        savedArticle = null;
        loadSpellings(null);
        photoBox.clear();
        barcodes.clear();
        showLastBarcodeInEditor();
        nameField.clear();
        taxGroupCombo.getSelectionModel().clearSelection();
        pluField.clear();
        purchasePriceField.clear();
        purchasePriceField.setDisable(false);
        markupField.clear();
        markupField.setDisable(false);
        markupGroupHint.setVisible(false);
        markupGroupHint.setManaged(false);
        salePriceValue.clear();
        salePriceValue.setEditable(true);
        salePriceValue.setCursor(null);
        salePriceValue.setTooltip(null);
        marginValue.clear();
        weightedCheck.setSelected(false);
        pricePerKgField.clear();
        manufacturerField.clear();
        countryField.clear();
        // New articles default to PIECE, PACK packaging, active, and the default tax group.
        unitOfMeasureCombo.setValue("PIECE");
        descriptionArea.clear();
        displayNameEditedByUser = false;
        setDisplayNameFieldWithoutMarkingUserEdit("");
        brandField.clear();
        specificationArea.clear();
        percentField.clear();
        weightField.clear();
        weightUnitCombo.setValue(null);
        shelfLifeDaysField.clear();
        decompositionCoefficientField.clear();
        batchNumberField.clear();
        expiryDatePicker.setValue(null);
        storageTemperatureCombo.setValue(null);
        expiryKindBox.clear();
        allergenPicker.setCodes(null);
        compositionArea.clear();
        scaleBarcodeFormat = null;
        scaleFormatMenu.setText("Теглови формат ▾");
        minQuantityField.clear();
        maxQuantityField.clear();
        shownMinQuantity = null;
        shownMaxQuantity = null;
        AutoMinimumNote.show(minQuantityAutoBadge, null);
        currentQuantityField.clear();
        currentPackagingBundleId = null;
        packagingDisplayNameEditedByUser = false;
        // Guarded like the display name so clearing the field is not taken as a user edit of the
        // packaging name.
        suppressPackagingDisplayNameListener = true;
        packagingDisplayNameField.clear();
        suppressPackagingDisplayNameListener = false;
        packagingBarcodeField.clear();
        packagingTypeCombo.setValue("PACK");
        packagingQuantityField.clear();
        packagingCheck.setSelected(false);
        recipeRows.clear();
        recipeRowsBox.getChildren().clear();
        compositeCheck.setSelected(false);
        activeCheck.setSelected(true);
        groupFields.clear();
        selectDefaultTaxGroup();
        priceHistoryTable.getItems().clear();
        deliveryHistoryTable.getItems().clear();
        searchResults.getSelectionModel().clearSelection();
    }

    public void openArticle(UUID id) {
        loadArticle(id);
        showForm();
    }

    public void setOnSaved(Runnable onSaved) {
        this.onSaved = onSaved;
    }

    /**
     * Clears the banner before the request so old messages do not stay over the newly loaded
     * article.
     */
    private void loadArticle(UUID id) {
        banner().clear();
        runAsync(() -> api.get("/api/products/" + id, ArticleResponse.class), this::loadArticleInto);
    }
}
