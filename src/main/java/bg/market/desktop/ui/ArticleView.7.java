package bg.market.desktop.ui;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.NameDtos;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public final class ArticleView extends ModulePage {

    private final ApiClient api;
    private final AuthSession session;
    private UUID currentArticleId;

    private final ComboBox<String> barcodeCombo = new ComboBox<>(barcodes);
    private final TextField nameField = new TextField();
    private final TextField salePriceValue = new TextField();
    private final TextField displayNameField = new TextField();
    private final TextField brandField = new TextField();
    private final TextField percentField = new TextField();
    private final TextArea specificationArea = new TextArea();
    private final TextField weightField = new TextField();
    private final ComboBox<String> weightUnitCombo = new ComboBox<>(FXCollections.observableArrayList(
            null, "LITER", "MILLILITER", "GRAM", "KILOGRAM", "PIECE", "PACK", "CARTON"));
    private boolean displayNameEditedByUser = false;
    private final AllergenPicker allergenPicker = new AllergenPicker();
    private final TextArea compositionArea = new TextArea();
    private final ComboBox<String> storageTemperatureCombo = new ComboBox<>(FXCollections.observableArrayList(
            null, "ROOM_TEMPERATURE", "PLUS_8_15", "PLUS_2_8", "ZERO_4", "BELOW_MINUS_18"));

    private final TableView<NameDtos.StackArticle> stackTable = new TableView<>();
    private final Label stackHint = new Label();
    private VBox stackBox;

    /**
     * Builds the pane that lists the other articles of the same product in a
     * different kind - the "stack". The pane starts hidden; loadStack shows it
     * when the stack is not empty.
     */
    private Node buildStackPane() {
        Label title = new Label("Подобни артикули (същият продукт, друг вид)");
        title.getStyleClass().add("title-4");
        stackHint.getStyleClass().add("text-muted");
        stackHint.setWrapText(true);
        stackTable.getColumns().setAll(List.of(
                stackColumn("Артикул", 240, NameDtos.StackArticle::name),
                stackColumn("Разлика", 90, a -> a.difference() == null ? "" : a.difference()),
                stackNumber("Доставна", 80, a -> a.purchasePrice() == null ? "-"
                        : a.purchasePrice().setScale(2, RoundingMode.HALF_UP).toPlainString()),
                stackNumber("Продажна", 80, a -> a.salePrice() == null ? "-"
                        : a.salePrice().setScale(2, RoundingMode.HALF_UP).toPlainString()),
                stackPriceColumn()));
        stackTable.setPlaceholder(new Label("Няма подобни артикули."));
        stackTable.setPrefHeight(150);
        stackTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        VBox box = new VBox(6, title, stackHint, stackTable);
        box.getStyleClass().add("card");
        box.setPadding(new Insets(10));
        box.setVisible(false);
        box.setManaged(false);
        this.stackBox = box;
        return box;
    }

    private static TableColumn<NameDtos.StackArticle, String> stackColumn(String title, double width,
                                                                          java.util.function.Function<NameDtos.StackArticle, String> value) {
        TableColumn<NameDtos.StackArticle, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(cell -> new javafx.beans.property.SimpleStringProperty(value.apply(cell.getValue())));
        return column;
    }

    private static TableColumn<NameDtos.StackArticle, String> stackNumber(String title, double width,
                                                                          java.util.function.Function<NameDtos.StackArticle, String> value) {
        TableColumn<NameDtos.StackArticle, String> column = stackColumn(title, width, value);
        column.setStyle("-fx-alignment: CENTER-RIGHT;");
        return column;
    }

    /**
     * The last column prices a stack article in place: a price field and an
     * apply button in each row.
     */
    private TableColumn<NameDtos.StackArticle, Void> stackPriceColumn() {
        TableColumn<NameDtos.StackArticle, Void> column = new TableColumn<>("Нова продажна");
        column.setPrefWidth(170);
        column.setSortable(false);
        column.setCellFactory(col -> new TableCell<>() {
            private final TextField price = new TextField();
            private final Button apply = new Button("Приложи");
            private final HBox row = new HBox(4, price, apply);

            {
                price.setPromptText("нова цена");
                price.setPrefWidth(90);
                // Enter prices the row without reaching for the button.
                price.setOnAction(e -> apply.fire());
                apply.setOnAction(e -> {
                    // The row is read when the button is clicked, not when the cell is built,
                    // because a reused cell may now belong to a different article.
                    NameDtos.StackArticle target = getTableRow() == null ? null : getTableRow().getItem();
                    if (target == null) {
                        return;
                    }
                    java.math.BigDecimal newPrice = parseDecimalOrNull(price.getText());
                    // Zero and negative prices are refused here, before any request is sent; a
                    // comma or a dot both parse, so "2,50" and "2.50" give the same price.
                    if (newPrice == null || newPrice.signum() <= 0) {
                        showStatus("Въведи продажна цена (положително число).", true);
                        return;
                    }
                    applyStackPrice(target, newPrice);
                });
                row.setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as the table scrolls, so the price field and button show only
                // while the row holds an article; empty rows below the last article stay bare.
                setGraphic(empty || getTableRow() == null || getTableRow().getItem() == null ? null : row);
            }
        });
        return column;
    }

    private void applyStackPrice(NameDtos.StackArticle target, java.math.BigDecimal newPrice) {
        bg.market.desktop.dto.ArticlePriceUpdateRequest request =
                new bg.market.desktop.dto.ArticlePriceUpdateRequest(null, newPrice, session.fullName(),
                        "Обща цена за подобните артикули (стек)");
        runAsync(() -> api.patch("/api/products/" + target.id() + "/price", request, ArticleResponse.class),
                updated -> {
                    showStatus("„" + updated.name() + "“ вече се продава по " +
                            updated.salePrice().setScale(2, RoundingMode.HALF_UP).toPlainString() + ".", false);
                    // Re-read the stack so the row shows its new price and the
                    // hint is recounted.
                    if (currentArticleId != null) {
                        loadStack(currentArticleId);
                    }
                });
    }

    /**
     * Loads the stack table for an article by its identifier. The pane stays
     * hidden when the stack is empty or the request fails.
     */
    private void loadStack(java.util.UUID articleId) {
        // The stack pane does not exist until buildStackPane has run, so calls made before that do
        // nothing.
        if (stackBox == null) {
            return;
        }
        runAsync(() -> (List<NameDtos.StackArticle>) api.get("/api/products/" + articleId + "/stack",
                        api.objectMapper().getTypeFactory().constructCollectionType(java.util.List.class,
                                NameDtos.StackArticle.class)),
                stack -> {
                    // The rows are replaced before visibility is decided, so an empty answer also
                    // clears rows left from the previous article.
                    stackTable.getItems().setAll(stack);
                    boolean any = !stack.isEmpty();
                    stackBox.setVisible(any);
                    stackBox.setManaged(any);
                    if (any) {
                        java.math.BigDecimal mine = parseDecimalOrNull(salePriceValue.getText());
                        long differentPrice = stack.stream()
                                .filter(a -> a.salePrice() != null && mine != null
                                        && a.salePrice().compareTo(mine) != 0)
                                .count();
                        stackHint.setText(stackSentence(stack.size(), differentPrice));
                    }
                },
                error -> {
                    // A failed stack request hides the pane but leaves the old rows in the table;
                    // the next successful load replaces them.
                    stackBox.setVisible(false);
                    stackBox.setManaged(false);
                });
    }

    /**
     * Looks the typed or selected barcode up in the server's common article
     * library first and, when the library does not know it, in the external
     * catalogues.
     */
    private void lookUpBarcodeOnline(Button button) {
        String typed = barcodeCombo.getEditor().getText() == null ? "" : barcodeCombo.getEditor().getText().trim();
        // Text typed in the editor wins over the selected item, so a freshly scanned code is
        // looked up even while another barcode is selected.
        String code = typed.isBlank() ? barcodeCombo.getValue() : typed;
        if (code == null || code.isBlank()) {
            showStatus("Въведи или сканирай баркод в полето, за да го потърся в общата библиотека и в интернет.", true);
            return;
        }
        // The button stays disabled through both the library and the catalogue lookup; found
        // re-enables it on a library hit, and lookUpBarcodeInCatalogues re-enables it on every
        // outcome there.
        button.setDisable(true);
        banner().progress("Търся „" + code.trim() + "“ в общата библиотека…");
        fillFromCommonLibrary(code.trim(),
                () -> button.setDisable(false),
                () -> lookUpBarcodeInCatalogues(button, code.trim()));
    }

    /**
     * Asks the server's common library for the barcode and, when it knows the
     * code, fills the form's empty fields and runs {@code found}. On a miss or
     * an error it runs {@code otherwise}.
     */
    private void fillFromCommonLibrary(String code, Runnable found, Runnable otherwise) {
        runAsync(() -> api.agent("GET", "/agent/articles/lookup?barcode=" + encode(code), null, 10),
                response -> {
                    // A missing "found" flag counts as a miss, and a non-object "article" also
                    // falls through to the catalogues.
                    JsonNode article = response != null && response.path("found").asBoolean(false)
                            ? response.path("article") : null;
                    if (article == null || !article.isObject()) {
                        if (otherwise != null) {
                            otherwise.run();
                        }
                        return;
                    }
                    List<String> filled = fillEmpty(article);
                    String name = article.path("name").asText("");
                    String remark = filled.isEmpty()
                            ? " - полетата вече са попълнени, не съм пипал нищо."
                            : " - попълних " + String.join(", ", filled) + ". Провери ги и запази.";
                    showStatus("Общата библиотека: „" + name + "“" + remark, false);
                    if (found != null) {
                        found.run();
                    }
                },
                error -> {
                    // A library that does not answer falls through to the
                    // catalogues quietly.
                    if (otherwise != null) {
                        otherwise.run();
                    }
                });
    }

    /**
     * Copies the library card's fields into the form where they are still empty
     * and returns the names of the filled fields. The display name is also
     * replaced while the operator has not edited it.
     */
    private java.util.List<String> fillEmpty(JsonNode article) {
        java.util.List<String> filled = new java.util.ArrayList<>();
        String brand = libraryText(article, "brand");
        String percent = libraryText(article, "percent");
        String specification = libraryText(article, "specification");
        String weight = libraryText(article, "weight");
        String weightUnit = libraryText(article, "weightUnit");
        // The size text is built before the name is stripped so bareName can take the size out of
        // the library name.
        String sizeText = NewArticleDialog.sizeText(weight, weightUnit);
        if (blank(nameField.getText())) {
            // The library name may carry brand, specification and size; only
            // the bare name goes into the name field.
            String bare = NewArticleDialog.bareName(libraryText(article, "name"),
                    brand, specification, sizeText);
            // bareName may return null; the name field then stays empty and is not reported as
            // filled.
            if (bare != null) {
                nameField.setText(bare);
                filled.add("име");
            }
        }
        if (brand != null && blank(brandField.getText())) {
            brandField.setText(brand);
            filled.add("марка");
        }
        if (weight != null && blank(weightField.getText())) {
            // The form shows a decimal comma.
            weightField.setText(weight.replace('.', ','));
            if (weightUnit != null && weightUnitCombo.getValue() == null
                    && weightUnitCombo.getItems().contains(weightUnit)) {
                weightUnitCombo.setValue(weightUnit);
            }
            filled.add("тегло");
        }
        if (percent != null && blank(percentField.getText())) {
            percentField.setText(percent.replace('.', ','));
            filled.add("процент");
        }
        if (specification != null && blank(specificationArea.getText())) {
            specificationArea.setText(specification);
            filled.add("спецификация");
        }
        String display = libraryText(article, "displayName");
        if (display != null && (blank(displayNameField.getText()) || !displayNameEditedByUser)) {
            // The display name is overwritten even when it has text, as long as the operator has
            // not typed it, because the form fills it on its own; once the operator edits it, only
            // a blank field is replaced.
            displayNameField.setText(display);
            filled.add("екранно име");
        }
        String storage = libraryText(article, "storageTemperature");
        if (storage != null && storageTemperatureCombo.getValue() == null
                && storageTemperatureCombo.getItems().contains(storage)) {
            storageTemperatureCombo.setValue(storage);
            filled.add("температура на съхранение");
        }
        String codes = libraryText(article, "allergens");
        // Allergens are taken only while no code is picked, so a partial manual choice is never
        // merged with the library's list.
        if (codes != null && allergenPicker.getCodes().isEmpty()) {
            allergenPicker.setCodes(codes);
            filled.add("алергени");
        }
        String composition = libraryText(article, "composition");
        if (composition != null && blank(compositionArea.getText())) {
            compositionArea.setText(composition);
            filled.add("състав");
        }
        return filled;
    }

    private static String libraryText(JsonNode node, String field) {
        // A missing field, a JSON null and text that is blank after trimming all give null, so
        // callers test only for null.
        String value = node.hasNonNull(field) ? node.path(field).asText().trim() : "";
        return value.isEmpty() ? null : value;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private void lookUpBarcodeInCatalogues(Button button, String code) {
        button.setDisable(true);
        banner().progress("Търся „" + code + "“ в отворените каталози…");
        runAsync(() -> api.get("/api/products/barcode-lookup/"
                        + java.net.URLEncoder.encode(code, StandardCharsets.UTF_8), NameDtos.BarcodeLookup.class),
                response -> {
                    button.setDisable(false);
                    if (response != null && response.found()) {
                        List<String> touched = new java.util.ArrayList<>();
                        if (nameField.getText() == null || nameField.getText().isBlank()) {
                            // The catalogue name is set even when it is null, but then "име" is
                            // still reported as filled.
                            nameField.setText(response.name());
                            touched.add("име");
                        }
                        if (response.brand() != null && (brandField.getText() == null || brandField.getText().isBlank())) {
                            brandField.setText(response.brand());
                            touched.add("марка");
                        }
                        if (response.packAmount() != null && (weightField.getText() == null || weightField.getText().isBlank())) {
                            // A pack amount of 500.000 shows as 500, but the dot is kept here,
                            // unlike the library path, which writes a decimal comma.
                            weightField.setText(response.packAmount().stripTrailingZeros().toPlainString());
                            // The catalogue unit is set without checking the combo's list, so a
                            // value outside it can become the selection.
                            if (response.packUnit() != null && weightUnitCombo.getValue() == null) {
                                weightUnitCombo.setValue(response.packUnit());
                            }
                            touched.add("тегло");
                        }
                        StringBuilder status = new StringBuilder(response.source())
                                .append(": „").append(response.name()).append("“");
                        if (response.brand() != null) {
                            status.append(" · ").append(response.brand());
                        }
                        if (response.quantity() != null) {
                            status.append(" · ").append(response.quantity());
                        }
                        status.append(touched.isEmpty()
                                ? " - полетата вече са попълнени, не съм пипал нищо."
                                : " - попълних " + String.join(", ", touched) + ".");
                        // The catalogue's attribution is always appended to a successful status.
                        status.append(" ").append(response.attribution());
                        showStatus(status.toString(), false);
                    } else {
                        // The catalogue's own note, when present, replaces the generic not-found
                        // message.
                        showStatus(response != null && response.note() != null
                                ? response.note() : "Каталозите не познават този баркод.", true);
                    }
                },
                error -> {
                    button.setDisable(false);
                    showStatus("Търсенето не се получи: " + error, true);
                });
    }

    /**
     * The hint under the stack pane. {@code differentPrice} counts the stack
     * articles whose sale price differs from this article's sale price field.
     */
    static String stackSentence(int stackSize, long differentPrice) {
        // The Bulgarian forms follow the count: one article takes the singular, any other count
        // the plural; for example, 3 articles with 1 at a different price reads "Още 3 артикула …
        // , а един от тях се продава по друга цена".
        String stack = stackSize == 1
                ? "Още 1 артикул е същият продукт в друг вид"
                : "Още " + stackSize + " артикула са същият продукт в друг вид";
        // Every stack article counts as the same price when this article's own price field is
        // empty, because then differentPrice is always zero.
        if (differentPrice == 0) {
            // The verb gets a plural "т" ending for more than one article.
            return stack + " и се продава" + (stackSize == 1 ? "" : "т") + " по същата цена.";
        }
        String difference = differentPrice == 1
                ? (stackSize == 1 ? ", но се продава по друга цена"
                : ", а един от тях се продава по друга цена")
                : ", а " + differentPrice + " от тях се продават по друга цена";
        return stack + difference + ". Обикновено цената им е една и съща.";
    }

    /** Forces a field to upper case as the operator types. */
    static void upperCase(TextField field) {
        field.setTextFormatter(new TextFormatter<>(change -> {
            // Deletions carry empty text and are passed through unchanged; inserted and pasted
            // text is upper-cased with the root locale, so the result does not depend on the
            // machine's language.
            if (change.getText() != null && !change.getText().isEmpty()) {
                change.setText(change.getText().toUpperCase(java.util.Locale.ROOT));
            }
            return change;
        }));
    }

    /** A decimal for a field: no trailing zeros, decimal comma; null gives an empty text. */
    static String percentText(java.math.BigDecimal percent) {
        // For example 12.50 gives "12,5", and 1E+1 after stripping gives "10" rather than "1E+1",
        // because toPlainString is used.
        return percent == null ? "" : percent.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** Accepts the comma as the decimal separator; blank or unparsable text gives null. */
    static java.math.BigDecimal parseDecimalOrNull(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            // Only the comma is replaced, so text with a thousands separator such as "1.234,5"
            // becomes "1.234.5", fails to parse and gives null.
            return new java.math.BigDecimal(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
