package bg.market.desktop.ui;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.ArticleStatusChangeRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.UUID;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public final class ArticleView extends ModulePage {
    private final ApiClient api;
    private final AuthSession session;

    private int searchPage;
    private String lastSearchTerm = "";
    private UUID currentArticleId; // null when creating a new article

    private final ObservableList<String> barcodes = FXCollections.observableArrayList();
    private final ComboBox<String> barcodeCombo = new ComboBox<>(barcodes);

    private final TextField pluField = new TextField();
    private final TextField purchasePriceField = new TextField();
    private final TextField markupField = new TextField();
    private final TextField salePriceValue = new TextField();
    private final TextField marginValue = new TextField();
    private boolean suppressPriceRecalc;

    private final ComboBox<PriceRounding> roundingCombo = new ComboBox<>(FXCollections.observableArrayList(PriceRounding.values()));

    /**
     * Commits text typed in the barcode editor that is not yet in the list: it replaces the only barcode, otherwise it is
     * added.
     */
    private void commitTypedBarcode() {
        String typed = barcodeCombo.getEditor().getText().trim();
        // An empty editor or a code already in the list is ignored, so committing twice never
        // creates a duplicate.
        if (typed.isEmpty() || barcodes.contains(typed)) {
            return;
        }
        // With exactly one barcode, typing a new one is taken as a correction of it rather than a
        // second code.
        if (barcodes.size() == 1) {
            replaceBarcode(barcodes.get(0), typed);
        } else {
            addBarcode(typed);
        }
    }

    private void addBarcode(String code) {
        // Before the article is saved there is no id to address on the server, so the list is
        // edited only in memory and sent along on save.
        if (currentArticleId == null) { // not persisted yet - keep it locally
            barcodes.add(code);
            showLastBarcodeInEditor();
            offerLibraryDataForBarcode(code);
            return;
        }
        runAsync(() -> api.post("/api/products/" + currentArticleId + "/barcodes", new AddBarcodeBody(code), ArticleResponse.class), response -> {
            // The server response is the authority on the barcode list, so the local list is
            // replaced wholesale rather than appended.
            barcodes.setAll(response.barcodes());
            showLastBarcodeInEditor();
        });
    }

    private record AddBarcodeBody(String code) {
    }

    /**
     * Replace an existing barcode with another in one action. Locally also offers common-library data for the new code.
     */
    private void replaceBarcode(String oldCode, String newCode) {
        if (currentArticleId == null) {
            int index = barcodes.indexOf(oldCode);
            // If the old code is no longer present, the new one is still kept by appending it
            // instead of being lost.
            if (index >= 0) {
                barcodes.set(index, newCode);
            } else {
                barcodes.add(newCode);
            }
            showLastBarcodeInEditor();
            offerLibraryDataForBarcode(newCode);
            return;
        }
        runAsync(() -> api.put("/api/products/" + currentArticleId + "/barcodes/" + encode(oldCode), new AddBarcodeBody(newCode), ArticleResponse.class), response -> {
            barcodes.setAll(response.barcodes());
            showLastBarcodeInEditor();
        });
    }

    /**
     * Looks up whether the barcode already belongs to an article and, if so, offers to load its data into the new
     * article, to open it, or to restore it when it was deleted.
     */
    private void offerLibraryDataForBarcode(String code) {
        runAsync(() -> api.get("/api/products/by-barcode/" + encode(code), ArticleResponse.class), match -> {
            // A null result means no article owns this barcode, so the common library is searched
            // instead.
            if (match == null) {
                // Not found - try the common library.
                fillFromCommonLibrary(code, null, null);
                return;
            }
            ButtonType loadData = new ButtonType("Зареди данните", ButtonBar.ButtonData.OK_DONE);
            ButtonType openExisting = new ButtonType(match.active() ? "Отвори съществуващия" : "Възстанови изтрития", ButtonBar.ButtonData.OTHER);
            ButtonType cancel = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                    "Баркод " + code + " вече принадлежи на артикул \"" + match.name() + "\"" + (match.active() ? " (активен)." : " (изтрит).")
                            + "\n\nМогат да се заредят данните му в новия артикул - име, екранно име, марка, спецификация, описание, мерна единица, тегло, данъчна "
                            + "група, групи, температурен режим и теглови формат."
                            + "\nЦената, сроковете и количествата НЕ се копират - те се въвеждат наново." + "\n\nБаркодът обаче е уникален и остава при стария артикул, затова новият"
                            + " ще изисква свой собствен баркод.", loadData, openExisting, cancel);
            alert.setTitle("Намерен артикул в библиотеката");
            alert.setHeaderText(null);
            alert.getDialogPane().setMinWidth(580);
            // The dialog is given an owner only once the view is attached to a scene; without a
            // scene it opens unowned.
            if (getScene() != null) {
                alert.initOwner(getScene().getWindow());
            }
            // Closing the dialog without a choice counts as cancel, so nothing is loaded.
            ButtonType choice = alert.showAndWait().orElse(cancel);
            if (choice == loadData) {
                prefillNewArticleFrom(match);
            } else if (choice == openExisting) {
                // An active match is simply opened, while a deleted one must first be reactivated
                // on the server.
                if (match.active()) {
                    loadArticle(match.id());
                    showForm();
                } else {
                    reactivateAndOpen(match);
                }
            }
        }, error -> {
        });
    }

    /** Restore a deleted article and open it for editing. */
    private void reactivateAndOpen(ArticleResponse match) {
        ArticleStatusChangeRequest request = new ArticleStatusChangeRequest(session.fullName(), "Възстановен от библиотеката при въвеждане на баркод");
        runAsync(() -> api.post("/api/products/" + match.id() + "/reactivate", request, ArticleResponse.class), response -> {
            loadArticleInto(response);
            showForm();
            showStatus("Артикул „" + response.name() + "“ е възстановен от библиотеката.", false);
            refreshArticleList();
        });
    }

    /** Reload the article list keeping the current search term (e.g. after a status change). */
    private void refreshArticleList() {
        // The search restarts from the first page because a status change can shift which articles
        // appear on later pages.
        searchPage = 0;
        runSearch(lastSearchTerm, 0, true);
    }

    private void removeBarcode(String code) {
        if (currentArticleId == null) {
            barcodes.remove(code);
            showLastBarcodeInEditor();
            return;
        }
        runAsync(() -> {
            api.delete("/api/products/" + currentArticleId + "/barcodes/" + encode(code));
            return null;
        }, v -> {
            // The barcode is removed locally only after the server delete succeeds, so a failed
            // request leaves the list unchanged.
            barcodes.remove(code);
            showLastBarcodeInEditor();
        });
    }

    /** Keep the editor showing only the most recently used barcode - the rest live in the dropdown. */
    private void showLastBarcodeInEditor() {
        if (barcodes.isEmpty()) {
            barcodeCombo.getEditor().clear();
        } else {
            // The last element is the most recently added code, because additions append to the
            // end.
            barcodeCombo.getEditor().setText(barcodes.get(barcodes.size() - 1));
            barcodeCombo.getEditor().selectAll();
        }
    }

    private void recalculateFromMarkup() {
        if (suppressPriceRecalc) {
            return;
        }
        try {
            BigDecimal purchasePrice = parseDecimalLenient(purchasePriceField.getText());
            BigDecimal markup = parseDecimalLenient(markupField.getText());
            // Sale price = purchase × (1 + markup/100), kept at four decimals before rounding.
            // Example: purchase 10.00 and markup 25 give 12.5000, and the chosen rounding mode
            // then adjusts it; margin is taken from the rounded price, so it can differ from the
            // typed markup.
            BigDecimal salePrice = roundingCombo.getValue()
                    .apply(purchasePrice.multiply(BigDecimal.ONE.add(markup.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)))
                            .setScale(4, RoundingMode.HALF_UP));
            BigDecimal margin = salePrice.subtract(purchasePrice);
            setDerivedPriceFields(salePrice, margin, null);
        } catch (NumberFormatException | ArithmeticException ignored) {
            clearDerivedPriceFields(salePriceValue, marginValue); // invalid or in-progress input
        }
    }

    private void recalculateFromMargin() {
        if (suppressPriceRecalc) {
            return;
        }
        try {
            BigDecimal purchasePrice = parseDecimalLenient(purchasePriceField.getText());
            BigDecimal margin = parseDecimalLenient(marginValue.getText());
            // The markup is derived from the rounded sale price rather than the typed margin, so
            // after rounding the shown markup matches the shown sale price. Example: purchase 8.00
            // and margin 2.00 give 10.0000 and a markup of 25.00.
            BigDecimal salePrice = roundingCombo.getValue().apply(purchasePrice.add(margin).setScale(4, RoundingMode.HALF_UP));
            BigDecimal markup = markupPercentOf(salePrice.subtract(purchasePrice), purchasePrice);
            setDerivedPriceFields(salePrice, null, markup);
        } catch (NumberFormatException | ArithmeticException ignored) {
            clearDerivedPriceFields(salePriceValue, markupField); // invalid or in-progress input
        }
    }

    private void recalculateFromSalePrice() {
        if (suppressPriceRecalc) {
            return;
        }
        try {
            BigDecimal purchasePrice = parseDecimalLenient(purchasePriceField.getText());
            BigDecimal salePrice = parseDecimalLenient(salePriceValue.getText());
            BigDecimal margin = salePrice.subtract(purchasePrice);
            BigDecimal markup = markupPercentOf(margin, purchasePrice);
            // Only margin and markup are written here, so the user's typed sale price is never
            // reformatted or rounded while it is being entered.
            setDerivedPriceFields(null, margin, markup); // only margin and markup change; the entered sale price stays
        } catch (NumberFormatException | ArithmeticException ignored) {
            clearDerivedPriceFields(marginValue, markupField); // invalid or in-progress input
        }
    }

    /** Apply the current rounding mode to the (typed) sale price. */
    private void applyRoundingToSalePrice() {
        try {
            // If no rounding mode is selected, getValue returns null and this call fails before
            // the sale price is touched.
            BigDecimal rounded = roundingCombo.getValue().apply(parseDecimalLenient(salePriceValue.getText()));
            setDerivedPriceFields(rounded, null, null);
        } catch (NumberFormatException | ArithmeticException ignored) {
            // invalid or in-progress input; ignore
        }
    }

    /** Refresh margin and markup from the current (typed) sale price without changing the sale price itself. */
    private void syncDerivedFromSalePrice() {
        try {
            BigDecimal purchasePrice = parseDecimalLenient(purchasePriceField.getText());
            BigDecimal salePrice = parseDecimalLenient(salePriceValue.getText());
            BigDecimal margin = salePrice.subtract(purchasePrice);
            setDerivedPriceFields(null, margin, markupPercentOf(margin, purchasePrice));
        } catch (NumberFormatException | ArithmeticException ignored) {
            // invalid or in-progress input; ignore
        }
    }

    /**
     * Parses a user-typed decimal, accepting a comma as the decimal separator ("12,50") as well as a point.
     */
    private static BigDecimal parseDecimalLenient(String text) {
        // Only a comma is converted, so input with thousand separators such as "1.234,50" still
        // fails to parse and is treated as invalid.
        return new BigDecimal(text.trim().replace(',', '.'));
    }

    /** Markup = margin / purchase price × 100; zero when the purchase price is zero. */
    private static BigDecimal markupPercentOf(BigDecimal margin, BigDecimal purchasePrice) {
        // A zero purchase price would make the division throw, so the markup is reported as zero
        // instead of leaving the fields blank.
        if (purchasePrice.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Ten decimals keep the percentage precise before display rounds it to two. Example:
        // margin 1 and purchase 3 give 0.3333333333 × 100 = 33.33333333, shown as 33.33.
        return margin.divide(purchasePrice, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
    }

    /** Fill the sale-price / margin / markup fields; a null value leaves that field untouched. */
    private void setDerivedPriceFields(BigDecimal salePrice, BigDecimal margin, BigDecimal markup) {
        // The flag stops the field listeners from recalculating while these programmatic setText
        // calls run, so one edit never triggers a loop of recalculations; the finally block
        // restores it even if formatting throws.
        suppressPriceRecalc = true;
        try {
            if (salePrice != null) {
                salePriceValue.setText(salePrice.setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
            if (margin != null) {
                marginValue.setText(margin.setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
            if (markup != null) {
                markupField.setText(markup.setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
        } finally {
            suppressPriceRecalc = false;
        }
    }

    private void clearDerivedPriceFields(TextField... fields) {
        suppressPriceRecalc = true;
        try {
            for (TextField field : fields) {
                field.setText("");
            }
        } finally {
            suppressPriceRecalc = false;
        }
    }

    /** Fills the PLU field with the number returned by the given endpoint. */
    private void fetchPluInto(String path) {
        runAsync(() -> api.get(path, Integer.class), value -> pluField.setText(String.valueOf(value)));
    }

    /** Shows the occupied PLU codes in a simple alert. */
    private void showOccupiedPlus() {
        runAsync(() -> (List<Integer>) api.get("/api/products/plu/occupied", api.objectMapper().getTypeFactory().constructCollectionType(List.class, Integer.class)), occupied -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            if (getScene() != null) {
                alert.initOwner(getScene().getWindow());
            }
            alert.setTitle("Заети PLU кодове");
            alert.setHeaderText(occupied.size() + " заети кода");
            alert.setContentText(occupied.isEmpty() ? "Няма заети кодове." : occupied.toString());
            alert.showAndWait();
        });
    }

}
