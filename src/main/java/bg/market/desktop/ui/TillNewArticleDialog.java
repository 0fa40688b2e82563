/*
 * Builds and runs the blocking dialog that creates a new article from the till and returns it so
 * it can be rung up. show loads the VAT groups, prefills barcode or PLU from the scanned code
 * through barcodeFrom and pluFrom, and wires a menu that asks the backend for free or taken PLU
 * numbers. Pressing create runs the static checks in problem, then posts the request built by
 * request. A failed check or a failed post is written to the shared problem label and the dialog
 * stays open. The static helpers hold no state and can be called on their own.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleCreateRequest;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.TaxGroupResponse;
import bg.market.desktop.ui.till.TillNewArticleForm;
import bg.market.desktop.ui.till.TillWindowFit;
import bg.market.desktop.ui.till.TillWindowFrame;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;

import javafx.stage.Window;

/**
 * Нов артикул, започнат от касата: един диалог с баркод, PLU, име, цена, ДДС група и
 * продажба на тегло.
 *
 * Кодът, с който касиерът е стигнал дотук - 6 до 32 цифри дава баркод, до 5 цифри дава PLU номер.
 */
public final class TillNewArticleDialog {

    private TillNewArticleDialog() {
    }

    /**
     * Цената от полето - разделителят може да е запетая. {@code null} ако не е число
     * по-голямо от нула.
     */
    static BigDecimal price(String text) {
        // Blank or null input gives null before any parsing. For example, "2,405" becomes 2.405
        // and rounds half-up to 2.41, while zero and negative values give null.
        if (text == null || text.isBlank()) return null;
        try {
            BigDecimal value = new BigDecimal(text.trim().replace(',', '.'));
            return value.signum() > 0 ? value.setScale(2, RoundingMode.HALF_UP) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Кодът прави баркод само ако е баркод: 6-32 цифри. */
    static String barcodeFrom(String code) {
        String trimmed = code == null ? "" : code.trim();
        // Leading zeros are kept, so a scanned 0123456 stays a seven-digit barcode, and codes of
        // five digits or fewer give an empty string.
        return trimmed.matches("\\d{6,32}") ? trimmed : "";
    }

    /** Кодът е и PLU - но само когато е валиден PLU номер до пет цифри. */
    static String pluFrom(String code) {
        String trimmed = code == null ? "" : code.trim();
        // The numeric form is checked first and then plu applies the 1-99999 range. Because the
        // result is re-rendered, 00042 becomes 42 and 0 becomes empty.
        Integer plu = trimmed.matches("\\d{1,5}") ? plu(trimmed) : null;
        return plu == null ? "" : String.valueOf(plu);
    }

    /** PLU номерът от полето - от 1 до 99999, иначе {@code null}. */
    static Integer plu(String text) {
        // Allowing at most nine digits keeps parseInt below the int limit, so oversized input
        // returns null instead of throwing.
        if (text == null || !text.trim().matches("\\d{1,9}")) return null;
        int value = Integer.parseInt(text.trim());
        return value >= 1 && value <= 99999 ? value : null;
    }

    /** Какво липсва от името или цената, или {@code null}, ако всичко е наред. */
    static String problem(String name, String priceText) {
        return problem(name, priceText, null);
    }

    /** Освен това PLU номерът (когато е даден) трябва да е цяло число в касовия обхват. */
    static String problem(String name, String priceText, String pluText) {
        // Checks run in the order name, price, PLU, and only the first message is returned. An
        // empty PLU field is allowed.
        if (name == null || name.isBlank()) return "Напиши екранното име на артикула.";
        if (price(priceText) == null) return "Напиши цената (например 2,40).";
        if (pluText != null && !pluText.isBlank() && plu(pluText) == null) {
            return "PLU кодът е цяло число от 1 до 99999 - или остави полето празно.";
        }
        return null;
    }

    /** Заявката към backend-а за новия артикул. */
    static ArticleCreateRequest request(String name, String barcode, BigDecimal price,
                                        TaxGroupResponse vat, boolean byWeight, String createdBy) {
        return request(name, barcode, null, price, vat, byWeight, createdBy);
    }

    /** Същата заявка, и с PLU номер. */
    static ArticleCreateRequest request(String name, String barcode, Integer pluCode, BigDecimal price,
                                        TaxGroupResponse vat, boolean byWeight, String createdBy) {
        // A blank barcode sends an empty list, otherwise a one-element list with the trimmed code.
        List<String> barcodes = barcode == null || barcode.isBlank() ? List.of() : List.of(barcode.trim());
        // A weight sale switches the unit to KILOGRAM and passes the price a second time in the
        // slot after the weight flag. A piece sale sends PIECE and null there, and a missing VAT
        // group sends a null id.
        return new ArticleCreateRequest(null, vat == null ? null : vat.id(), null, null, null,
                pluCode, price, BigDecimal.ZERO, byWeight, byWeight ? price : null, null, null,
                barcodes, createdBy, byWeight ? "KILOGRAM" : "PIECE", null, NewArticleDialog.shout(name),
                null, null, null, null, null, null, null, null, null, null, null, null, null,
                Boolean.TRUE, price);
    }

    /** ДДС групата по подразбиране - 20 %, ако я има; иначе първата, или {@code null} при празен списък. */
    static TaxGroupResponse usualRate(List<TaxGroupResponse> groups) {
        return groups.stream()
                .filter(g -> g.vatPercent() != null && g.vatPercent().compareTo(new BigDecimal("20")) == 0)
                .findFirst()
                .orElse(groups.isEmpty() ? null : groups.get(0));
    }

    /**
     * Диалогът. Връща артикула, когато касиерът е натиснал "Създай и маркирай".
     *
     * @param code сканираният/написаният код - баркод при 6 до 32 цифри, PLU до пет
     */
    public static Optional<ArticleResponse> show(Window owner, ApiClient api, String createdBy, String code) {
        List<TaxGroupResponse> groups;
        // A failed load leaves the list empty, so the dialog still opens with no VAT choice and
        // the request then carries a null group id.
        try {
            groups = api.get("/api/tax-groups", api.objectMapper().getTypeFactory()
                    .constructCollectionType(List.class, TaxGroupResponse.class));
        } catch (RuntimeException e) {
            groups = List.of();
        }

        var dialog = new javafx.scene.control.Dialog<javafx.scene.control.ButtonType>();
        if (owner != null) TillWindowFrame.own(dialog, owner, "new-article");
        dialog.setTitle("Нов артикул");

        var create = new javafx.scene.control.ButtonType("Създай и маркирай",
                javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        var cancel = new javafx.scene.control.ButtonType("Отказ",
                javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(create, cancel);
        TillNewArticleForm.withoutCancel(dialog.getDialogPane());

        var barcode = TillNewArticleForm.field(barcodeFrom(code), "баркод (по желание)");
        var plu = TillNewArticleForm.field(pluFrom(code), "PLU");
        plu.setPrefWidth(90);
        TillWindowFit.keepDigits(plu, 5);
        var problem = new javafx.scene.control.Label();
        // pluMenu gets the same problem label, so PLU lookups report into the area the create
        // checks use.
        var pluMenu = pluMenu(owner, api, plu, problem);
        var name = TillNewArticleForm.field("", "напр. БОЗА 1 Л");
        NewArticleDialog.upperCase(name);
        var price = TillNewArticleForm.field("", "0,00");
        var vat = new javafx.scene.control.ComboBox<TaxGroupResponse>(
                javafx.collections.FXCollections.observableArrayList(groups));
        vat.setCellFactory(list -> new VatCell());
        vat.setButtonCell(new VatCell());
        // The combo starts on the 20 % group when present, otherwise on the first group, or stays
        // empty when loading failed.
        vat.setValue(usualRate(groups));
        vat.setMaxWidth(Double.MAX_VALUE);
        var byWeight = new javafx.scene.control.CheckBox("Продава се на тегло (цената е за 1 кг)");

        dialog.getDialogPane().setContent(TillNewArticleForm.content(barcode, plu, pluMenu, name, price,
                vat, byWeight, problem));

        // The one-element array lets the event filter lambda store the created article for the
        // return value.
        ArticleResponse[] made = new ArticleResponse[1];
        var createButton = (javafx.scene.control.Button) dialog.getDialogPane().lookupButton(create);
        // An event filter runs before the button's own action. Consuming the event keeps the
        // dialog open, so validation or backend errors leave the cashier's input in place.
        createButton.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
            String wrong = problem(name.getText(), price.getText(), plu.getText());
            if (wrong != null) {
                problem.setText(wrong);
                event.consume();
                return;
            }
            try {
                // made[0] is set only when the post returns without throwing. On success the event
                // passes through and the dialog closes with the create result.
                made[0] = api.post("/api/products",
                        request(name.getText(), barcode.getText(), plu(plu.getText()), price(price.getText()),
                                vat.getValue(), byWeight.isSelected(), createdBy),
                        ArticleResponse.class);
            } catch (RuntimeException ex) {
                problem.setText("Артикулът не е създаден: " + ex.getMessage());
                event.consume();
            }
        });
        // Без код фокусът е на баркода, иначе направо на името.
        javafx.application.Platform.runLater(() -> (barcode.getText().isEmpty() && plu.getText().isEmpty()
                ? barcode : name).requestFocus());
        Optional<javafx.scene.control.ButtonType> answer = dialog.showAndWait();
        // Cancel or closing the window gives an empty result, and a null body from the post also
        // ends up empty.
        return answer.filter(create::equals).map(b -> made[0]);
    }

    /**
     * Помощта за PLU кода: първи свободен, първи свободен след въведения, последен свободен
     * и списък на заетите.
     */
    private static javafx.scene.control.MenuButton pluMenu(Window owner, ApiClient api,
                                                            javafx.scene.control.TextField plu,
                                                            javafx.scene.control.Label problem) {
        var menu = new javafx.scene.control.MenuButton("PLU ▾");
        menu.getStyleClass().add("arrow-in-words");
        var firstFree = new javafx.scene.control.MenuItem("Първи свободен");
        firstFree.setOnAction(e -> fetchPlu(api, "/api/products/plu/first-free", plu, problem));
        var firstFreeAfter = new javafx.scene.control.MenuItem("Първи свободен след въведения");
        // This item needs a valid PLU already typed. Otherwise it only shows a hint and makes no
        // request.
        firstFreeAfter.setOnAction(e -> {
            Integer typed = plu(plu.getText());
            if (typed == null) {
                problem.setText("Въведи PLU код, след който да търся свободен.");
                return;
            }
            fetchPlu(api, "/api/products/plu/first-free-after/" + typed, plu, problem);
        });
        var lastFree = new javafx.scene.control.MenuItem("Последен свободен");
        lastFree.setOnAction(e -> fetchPlu(api, "/api/products/plu/last-free", plu, problem));
        var occupied = new javafx.scene.control.MenuItem("Покажи заети");
        occupied.setOnAction(e -> showOccupied(owner, api, problem));
        menu.getItems().addAll(firstFree, firstFreeAfter, lastFree, occupied);
        return menu;
    }

    private static void fetchPlu(ApiClient api, String path, javafx.scene.control.TextField plu,
                                 javafx.scene.control.Label problem) {
        try {
            Integer value = api.get(path, Integer.class);
            // A null answer clears the field, and a good answer also clears any earlier message. A
            // failure leaves the field unchanged.
            plu.setText(value == null ? "" : String.valueOf(value));
            problem.setText("");
        } catch (RuntimeException ex) {
            problem.setText("Няма отговор за PLU кода: " + ex.getMessage());
        }
    }

    private static void showOccupied(Window owner, ApiClient api, javafx.scene.control.Label problem) {
        List<Integer> taken;
        try {
            // On failure the message goes to the dialog's problem label and no window opens.
            taken = api.get("/api/products/plu/occupied", api.objectMapper().getTypeFactory()
                    .constructCollectionType(List.class, Integer.class));
        } catch (RuntimeException ex) {
            problem.setText("Заетите PLU кодове не се прочетоха: " + ex.getMessage());
            return;
        }
        var alert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.INFORMATION);
        if (owner != null) TillWindowFrame.own(alert, owner, "taken-plu");
        alert.setTitle("Заети PLU кодове");
        // The header shows the count, and the content is the list's default text form, such as [1,
        // 2, 15].
        alert.setHeaderText(taken.size() + " заети кода");
        alert.setContentText(taken.isEmpty() ? "Няма заети кодове." : taken.toString());
        alert.showAndWait();
    }

    /**
     * Renders a VAT group as its name plus percentage, both for the dropdown rows and for the
     * closed combo's button.
     */
    private static final class VatCell extends javafx.scene.control.ListCell<TaxGroupResponse> {
        @Override
        protected void updateItem(TaxGroupResponse item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells clear their text so reused cells show nothing stale. stripTrailingZeros
            // with toPlainString turns 20.00 into 20 rather than 2E+1, and 9.50 into 9.5.
            setText(empty || item == null ? null
                    : item.name() + (item.vatPercent() == null ? ""
                            : " (" + item.vatPercent().stripTrailingZeros().toPlainString() + " %)"));
        }
    }
}
