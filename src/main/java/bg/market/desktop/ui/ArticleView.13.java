package bg.market.desktop.ui;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ArticleBundleRequest;
import bg.market.desktop.dto.ArticleBundleResponse;
import bg.market.desktop.dto.ArticleDeliveryHistoryEntryResponse;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.ArticleStatusChangeRequest;
import bg.market.desktop.dto.PriceHistoryResponse;
import bg.market.desktop.dto.StockLevelResponse;

import java.math.BigDecimal;
import java.util.UUID;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

public final class ArticleView extends ModulePage {
    private final ApiClient api;
    private final AuthSession session;

    private String lastSearchTerm = "";
    private UUID currentArticleId;

    private final TextField nameField = new TextField();
    private final TextField displayNameField = new TextField();

    // Packaging ("Настройка на опаковка") state:
    private final CheckBox packagingCheck = new CheckBox("Настройка на опаковка");
    private final TextField packagingDisplayNameField = new TextField();
    private final TextField packagingBarcodeField = new TextField();
    private final ComboBox<String> packagingTypeCombo = new ComboBox<>(FXCollections.observableArrayList("PACK", "CARTON"));
    private final TextField packagingQuantityField = new TextField();
    private UUID currentPackagingBundleId;
    /**
     * Whether the user has manually edited the packaging display-name field.
     * Once true, we stop auto-suggesting the name.
     */
    private boolean packagingDisplayNameEditedByUser = false;
    /**
     * Guard against the programmatic setText from the auto-suggest being counted
     * as a user edit. While true, the text-change listener must ignore changes.
     */
    private boolean suppressPackagingDisplayNameListener = false;

    // History dialog (price/delivery history) - populated lazily when opened.
    private final TableView<PriceHistoryResponse> priceHistoryTable = new TableView<>();
    private final Button priceHistoryLoadMore = new Button("Зареди още");

    private final TableView<ArticleDeliveryHistoryEntryResponse> deliveryHistoryTable = new TableView<>();
    private final Button deliveryHistoryLoadMore = new Button("Зареди още");
    private int deliveryHistoryPage = 0;

    // Master-detail split.
    private final ListDetailSplit listAndDetail;
    private ArticleResponse savedArticle;

    private void deleteCurrentArticle() {
        if (currentArticleId == null) {
            showStatus("Няма зареден артикул за изтриване.", true);
            return;
        }
        // Captured before the async call so the check and the delete act on the article loaded
        // now, even if the form changes while the request runs.
        UUID articleId = currentArticleId;
        String articleName = nameField.getText().trim();
        // Check the total stock first - the rule is that an article can only be
        // deleted when the total quantity is exactly zero.
        runAsync(() -> api.get("/api/inventory/articles/" + articleId + "/stock", StockLevelResponse.class),
                stock -> {
                    // A missing total counts as zero, so an article with no stock record passes
                    // the check.
                    java.math.BigDecimal total = stock.totalQuantity() == null ? java.math.BigDecimal.ZERO : stock.totalQuantity();
                    // compareTo rather than equals so that scale is ignored: 0.000 counts as zero
                    // here, and equals would reject it.
                    if (total.compareTo(java.math.BigDecimal.ZERO) != 0) {
                        // stripTrailingZeros keeps the message short, e.g. 12.500 is shown as
                        // 12.5, and toPlainString avoids exponent form such as 1E+1.
                        showStatus("Артикул „" + articleName + "“ не може да се изтрие - наличното количество е "
                                + total.stripTrailingZeros().toPlainString()
                                + ", а трябва да е 0.", true);
                        return;
                    }
                    confirmAndDeleteArticle(articleId, articleName);
                });
    }

    /**
     * Second step of {@link #deleteCurrentArticle()} once the zero-stock check has
     * passed: confirm with the user, then soft-delete on the backend and refresh the
     * search panel.
     */
    private void confirmAndDeleteArticle(UUID articleId, String articleName) {
        if (!confirmChange("Ще изтриеш артикул \"" + articleName + "\".\n\n"
                + "Артикулът се деактивира - спира да се вижда в търсене и на касата, но остава в базата "
                + "заедно с историята си (продажби, цени), защото стари документи сочат към него. "
                + "Продължаваш ли?")) {
            return;
        }
        ArticleStatusChangeRequest request = new ArticleStatusChangeRequest(session.fullName(),
                "Изтрит от екрана за редакция на артикул");

        runAsync(() -> api.delete("/api/products/" + articleId, request, ArticleResponse.class), response -> {
            clearForm();
            // The deleted article has no detail panel to refresh - go back to the
            // "select an article" empty state before the result list repopulates.
            listAndDetail.showEmpty();
            // Repeats the last search from its first page so the deactivated article drops out of
            // the list.
            runSearch(lastSearchTerm, 0, true);
            showStatus("Артикул „" + response.name() + "“ е изтрит (деактивиран).", false);
        });
    }

    /**
     * Shows the price + delivery history and the traceability tree in a separate,
     * resizable dialog.
     */
    private void openHistoryDialog() {
        if (currentArticleId == null) {
            showStatus("Запази артикула, за да има история.", true);
            return;
        }
        setupHistoryTablesOnce();
        // The current price line is shown only when the cached saved article is the one being
        // viewed; otherwise the label stays hidden.
        String now = (savedArticle != null && savedArticle.id().equals(currentArticleId))
                ? currentPriceLine(savedArticle.salePrice(), savedArticle.purchasePrice(), savedArticle.markupPercent())
                : "";
        priceHistoryTable.getItems().clear();
        deliveryHistoryTable.getItems().clear();
        priceHistoryTable.setPlaceholder(new Label("Зарежда се…"));
        deliveryHistoryTable.setPlaceholder(new Label("Зарежда се…"));
        // Both tables are cleared and paging is reset before loading, so reopening the dialog
        // never appends to rows left from an earlier article.
        deliveryHistoryPage = 0;
        loadPriceHistory(0, true);
        loadDeliveryHistory(0, true);

        // Price tab: the grid, the current price line below it, then "Зареди още".
        Label nowLabel = new Label(now);
        nowLabel.getStyleClass().add("text-muted");
        nowLabel.setVisible(!now.isEmpty());
        // Unmanaged as well as invisible, so an empty label takes no space between the grid and
        // the button.
        nowLabel.setManaged(!now.isEmpty());
        VBox priceTab = new VBox(6, priceHistoryTable, nowLabel, priceHistoryLoadMore);
        VBox deliveryTab = new VBox(6, deliveryHistoryTable, deliveryHistoryLoadMore);
        VBox.setVgrow(priceHistoryTable, Priority.ALWAYS);
        VBox.setVgrow(deliveryHistoryTable, Priority.ALWAYS);

        // Traceability tab = lots, origins and usage of the article.
        ArticleTraceabilityPane tracePane = new ArticleTraceabilityPane(api);
        tracePane.setNewestFirst(false); // oldest lots first
        Tab traceTab = new Tab("Проследимост", tracePane);

        TabPane tabs = new TabPane(
                new Tab("История на цените", priceTab),
                new Tab("История на доставките", deliveryTab),
                traceTab);
        tabs.getTabs().forEach(t -> t.setClosable(false));
        tabs.getStyleClass().add("sub-tabs");

        // The dialog is resized when the user switches to or from the traceability tab.
        UUID traceArticle = currentArticleId;
        Dialog<Void> dialog = new Dialog<>();
        if (getScene() != null) {
            // Only given an owner when the view is attached to a scene; a detached view opens an
            // unowned dialog.
            dialog.initOwner(getScene().getWindow());
        }
        dialog.setTitle("История на артикула: " + nameField.getText().trim());
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(tabs);
        dialog.getDialogPane().setPrefSize(980, 460); // ~1000x500 default
        ButtonType close = new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(close);

        // The size and position below are applied after show(); showAndWait would block here until
        // the dialog closed.
        dialog.show(); // show() (not showAndWait) so size and position can be set afterwards

        // Initial smaller size, then grow/shrink on tab switch and keep it centered on
        // the owner window.
        dialog.setWidth(1000);
        dialog.setHeight(500);
        if (getScene() != null && getScene().getWindow() != null) {
            Window owner = getScene().getWindow();
            // Centers on the owner, but never left of or above its corner: with an 800-wide owner,
            // (800 - 1000) / 2 = -100 is clamped to 0.
            dialog.setX(owner.getX() + Math.max(0, (owner.getWidth() - 1000) / 2));
            dialog.setY(owner.getY() + Math.max(0, (owner.getHeight() - 500) / 2));
        }

        traceTab.setOnSelectionChanged(e -> {
            boolean lots = traceTab.isSelected();
            // The tree loads on each selection of the tab, not when the dialog opens, so an
            // unvisited tab costs no request.
            if (lots) tracePane.showArticle(traceArticle); // load the tree when the tab is selected
            // The traceability tab gets a larger 1240x640 window; the other tabs return to the
            // 1000x500 default.
            double width = lots ? 1240 : 1000;
            double height = lots ? 640 : 500;
            dialog.setWidth(width);
            dialog.setHeight(height);
            if (getScene() != null && getScene().getWindow() != null) {
                dialog.setX(getScene().getWindow().getX() + Math.max(0, (getScene().getWindow().getWidth() - width) / 2));
                dialog.setY(getScene().getWindow().getY() + Math.max(0, (getScene().getWindow().getHeight() - height) / 2));
            }
        });
    }
    /**
     * When the user has not manually edited the packaging display-name field yet
     * (and the packaging section is enabled), keep suggesting
     * "&lt;main display name&gt; &lt;packaging type&gt;" as they type / change fields.
     */
    private void updateSuggestedPackagingDisplayName() {
        // Stops suggesting once the user has typed a name, so their text is never overwritten, and
        // does nothing while packaging is off.
        if (packagingDisplayNameEditedByUser || !packagingCheck.isSelected()) {
            return;
        }
        // Falls back to the article name when the display name is blank; with both blank the field
        // is left unchanged.
        String base = !displayNameField.getText().isBlank() ? displayNameField.getText().trim() : nameField.getText().trim();
        if (base.isBlank()) {
            return;
        }
        String typeLabel = unitOfMeasureConverter().toString(packagingTypeCombo.getValue());
        // Programmatic set: suppress the listener so it isn't counted as a user edit.
        suppressPackagingDisplayNameListener = true;
        packagingDisplayNameField.setText(base + " " + typeLabel);
        suppressPackagingDisplayNameListener = false;
    }

    /**
     * Persists the packaging panel state for the given article:
     * - checkbox checked   -> create or update the bundle
     * - checkbox unchecked -> delete the bundle (if one existed)
     * The callback runs once the bundle sync is complete.
     */
    private void syncPackagingBundle(UUID parentArticleId, Runnable onSynced) {
        // When the box is unchecked, an existing bundle is deleted and the id is cleared only
        // after the server call succeeds.
        if (!packagingCheck.isSelected()) {
            if (currentPackagingBundleId == null) {
                // With no bundle to remove the callback runs at once, so callers always continue.
                onSynced.run();
                return;
            }
            UUID bundleToRemove = currentPackagingBundleId;
            runAsync(() -> {
                api.delete("/api/products/bundles/" + bundleToRemove);
                return null;
            }, v -> {
                currentPackagingBundleId = null;
                onSynced.run();
            });
            return;
        }

        String barcode = packagingBarcodeField.getText().trim();
        String name = packagingDisplayNameField.getText().trim();
        Integer quantity = parseIntOrNull(packagingQuantityField.getText());
        // A bundle needs at least 2 units, since one unit would be the article itself. On invalid
        // input onSynced is never called, which stops the caller's save chain.
        if (barcode.isEmpty() || name.isEmpty() || quantity == null || quantity < 2) {
            showStatus("Настройката на опаковка изисква екранно име, баркод и брой (поне 2).", true);
            return;
        }
        ArticleBundleRequest request = new ArticleBundleRequest(
                barcode,
                name,
                packagingTypeCombo.getValue(),
                quantity);

        // A null id means no bundle exists yet, so POST under the parent; otherwise PUT replaces
        // the known bundle.
        if (currentPackagingBundleId == null) {
            runAsync(() -> api.post("/api/products/" + parentArticleId + "/bundles",
                    request, ArticleBundleResponse.class), response -> {
                        currentPackagingBundleId = response.id();
                        onSynced.run();
                    });
        } else {
            runAsync(() -> api.put("/api/products/bundles/" + currentPackagingBundleId,
                    request, ArticleBundleResponse.class), response -> {
                        // The id is taken from the response in case the server returns a different
                        // one.
                        currentPackagingBundleId = response.id();
                        onSynced.run();
                    });
        }
    }

    private static StackPane fieldWithSuffix(TextField field, String suffix) {
        Label suffixLabel = new Label(suffix);
        // The hint is mouse-transparent, so clicks on it reach the text field below.
        suffixLabel.setMouseTransparent(true);
        suffixLabel.setStyle("-fx-text-fill: #6b7280;");
        StackPane.setAlignment(suffixLabel, Pos.CENTER_RIGHT);
        StackPane.setMargin(suffixLabel, new Insets(0, 8, 0, 0));
        // The right padding of 26 keeps typed text from running under the suffix label. This
        // overwrites any inline style already set on the field.
        field.setStyle("-fx-padding: 4 26 4 8;");
        StackPane stack = new StackPane(field, suffixLabel);
        stack.setPrefWidth(Region.USE_COMPUTED_SIZE);
        return stack;
    }

    /** Mirrors {@link #fieldWithSuffix} but puts the hint inside the left edge. */
    private static StackPane fieldWithPrefix(TextField field, String prefix) {
        Label prefixLabel = new Label(prefix);
        prefixLabel.setMouseTransparent(true);
        prefixLabel.setStyle("-fx-text-fill: #6b7280;");
        StackPane.setAlignment(prefixLabel, Pos.CENTER_LEFT);
        StackPane.setMargin(prefixLabel, new Insets(0, 0, 0, 8));
        // The left padding of 22 keeps text clear of the prefix hint; any previous inline style is
        // replaced.
        field.setStyle("-fx-padding: 4 8 4 22;");
        StackPane stack = new StackPane(field, prefixLabel);
        stack.setPrefWidth(Region.USE_COMPUTED_SIZE);
        return stack;
    }

    private static StringConverter<String> unitOfMeasureConverter() {
        return new StringConverter<String>() {
            @Override
            public String toString(String code) {
                if (code == null) {
                    return "-";
                }
                return switch (code) {
                    case "PIECE" -> "бр.";
                    case "PACK" -> "стек";
                    case "CARTON" -> "кашон";
                    case "LITER" -> "л.";
                    case "MILLILITER" -> "мл.";
                    case "GRAM" -> "гр.";
                    case "KILOGRAM" -> "кг.";
                    // Unknown codes are shown as they are instead of failing.
                    default -> code;
                };
            }

            @Override
            public String fromString(String string) {
                // The combos only display through this converter, so the text is passed back
                // unchanged.
                return string;
            }
        };
    }

    private static StringConverter<String> storageTemperatureRegimeConverter() {
        return new StringConverter<String>() {
            @Override
            public String toString(String code) {
                if (code == null) {
                    return "-";
                }
                return switch (code) {
                    case "ROOM_TEMPERATURE" -> "Стайна температура";
                    case "PLUS_2_8" -> "+2 -- +8";
                    case "PLUS_8_15" -> "+8 -- +15";
                    case "BELOW_MINUS_18" -> "под -18";
                    case "ZERO_4" -> "0 -- +4";
                    // Unknown regimes are shown by their raw code.
                    default -> code;
                };
            }

            @Override
            public String fromString(String string) {
                return string;
            }
        };
    }

    /**
     * A menu item whose label shows a longer explanation as a wrapping tooltip on hover.
     */
    private static MenuItem explainedMenuItem(String text, String explanation, Runnable action) {
        Label label = new Label(text);
        // Lets the label fill the menu width, so hovering anywhere on the row shows the tooltip.
        label.setMaxWidth(Double.MAX_VALUE);

        Tooltip tooltip = new Tooltip(explanation);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(430);
        tooltip.setShowDelay(Duration.millis(250));
        // A long show duration leaves time to read long explanations, and a short delay makes them
        // appear quickly.
        tooltip.setShowDuration(Duration.seconds(60));
        Tooltip.install(label, tooltip);

        CustomMenuItem item = new CustomMenuItem(label);
        // CustomMenuItem does not always close its menu by default, so closing on click is set
        // explicitly.
        item.setHideOnClick(true);
        item.setOnAction(e -> action.run());
        return item;
    }
}
