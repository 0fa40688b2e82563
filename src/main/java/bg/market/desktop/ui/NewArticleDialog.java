/*
 * Builds and runs a modal JavaFX form for creating a product that is not yet in the system,
 * usually prefilled from an unrecognised line of a supplier document. show() loads tax groups,
 * article groups and brands from the server. It splits the line into brand, name, size and
 * specification, using the server's classification first and local regex splitting when that
 * fails. It wires the fields so that the stored name, its shortened screen form, the
 * similar-article note and the sale price are recomputed as the user edits. Barcode lookups run on
 * daemon threads and hand their results back to the FX thread through Platform.runLater. On save
 * the fields are checked and posted, and the created article is returned only when the post
 * succeeds.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ArticleCreateRequest;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.NameDtos;
import bg.market.desktop.dto.TaxGroupResponse;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * Кратък диалог за създаване на артикул, който още го няма в системата -
 * най-често от неразпознат ред в документ на доставчик.
 */
public final class NewArticleDialog {

    /**
     * Internal unit codes offered in the unit combo, in display order. pickUnit only returns
     * values from this list, and the combo's converter shows each one as a Bulgarian abbreviation.
     */
    private static final List<String> UNITS =
        List.of("PIECE", "KILOGRAM", "LITER", "METER", "PACK");

    /** Грамаж/обем в наименованието: "250 мл.", "1 кг", "500 гр". */
    private static final Pattern SIZE = Pattern.compile(
        "(?iu)(?<![\\p{L}\\p{Nd}])"
        + "(\\d+(?:[.,]\\d+)?)\\s*"
        + "(кг|г|гр|мл|л|ml|l|kg|g)\\.?"
        + "(?![\\p{L}\\p{Nd}])");

    /** Процент: "3,6%", "12 %". */
    private static final Pattern PERCENT =
        Pattern.compile("(?<![\\p{L}\\p{Nd}])\\d+(?:[.,]\\d+)?\\s*%");

    /** Само число с %, без вид след него: "3,6 %". */
    private static final Pattern PERCENT_ONLY =
        Pattern.compile("\\s*\\d+(?:[.,]\\d+)?\\s*%\\s*");

    /** Правни форми на фирми на кирилица и латиница - не се вземат за марка. */
    private static final Set<String> COMPANY_FORMS = Set.of(
        "ООД", "ЕООД", "АД", "ЕАД", "ЕТ", "КД", "СД", "ООО",
        "LTD", "EOOD", "OOD", "AD");

    /**
     * Данни, с които диалогът започва.
     *
     * @param name           името от документа - може да носи код на доставчика
     * @param barcode        баркод от същия ред
     * @param vatPercent     ДДС% от реда
     * @param unitHint       единица, на която е дадена цената
     * @param supplierName   фирмата-доставчик
     */
    public record Prefill(String name, String barcode, BigDecimal purchasePriceExclVat,
                          BigDecimal vatPercent, String unitHint, String supplierName) {}

    /**
     * Код на доставчика в началото на реда от документа: "00180337-ВАФА ВАНИЛИЯ".
     * Изисква разделител след кода и буква в остатъка.
     */
    private static final Pattern SUPPLIER_CODE =
        Pattern.compile("^\\s*(\\d{3,9})\\s*[-–—:]\\s*(?=\\S*\\p{L})(\\S.*)$");

    /** Кодът и остатъкът от името без него. */
    record CodedName(String code, String name) {}

    /** Отделя кода на доставчика от началото на реда; null, ако няма такъв. */
    static CodedName supplierCode(String documentName) {
        // A null line has no code. Blank or code-less text falls through to the pattern and also
        // yields null.
        if (documentName == null) {
            return null;
        }
        // The line is trimmed first, and matches() requires the whole line to fit. "00180337-ВАФА
        // ВАНИЛИЯ" gives code "00180337" and name "ВАФА ВАНИЛИЯ". "123-250 г" yields null, because
        // the lookahead demands a letter in the first word after the separator.
        Matcher matcher = SUPPLIER_CODE.matcher(documentName.trim());
        return matcher.matches() ? new CodedName(matcher.group(1), matcher.group(2).trim()) : null;
    }

    /** {@link CodedName#code} като PLU - само положително число в обхвата на int. */
    static Integer pluOf(CodedName coded) {
        if (coded == null) {
            return null;
        }
        try {
            // Parsing as a long makes leading zeros harmless, so "00180337" becomes 180337. A code
            // of only zeros gives 0 and is rejected. supplierCode captures at most nine digits, so
            // its codes always stay below Integer.MAX_VALUE.
            long n = Long.parseLong(coded.code());
            return n > 0 && n <= Integer.MAX_VALUE ? (int) n : null;
        } catch (NumberFormatException e) {
            // Reached only when the code is not a plain decimal number, which cannot happen for
            // codes produced by supplierCode.
            return null;
        }
    }

    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private NewArticleDialog() {}

    public static Optional<ArticleResponse> show(Window owner, ApiClient api,
                                                 String createdBy, Prefill prefill,
                                                 boolean fromDelivery) {
        // A failed request also produces an empty list (see get), so this warning appears both
        // when no tax groups exist and when the request fails. The check must come before
        // pickTaxGroup, which reads the first element.
        List<TaxGroupResponse> taxGroups = get(api, "/api/tax-groups", TaxGroupResponse.class);
        if (taxGroups.isEmpty()) {
            error(owner, "Няма данъчни групи в системата - добави поне една в Артикули, "
                + "преди да създаваш артикули оттук.");
            return Optional.empty();
        }
        // Unlike tax groups, an empty article-group list does not stop the dialog.
        List<ArticleGroupResponse> allGroups =
            get(api, "/api/article-groups", ArticleGroupResponse.class);

        Dialog<ButtonType> dialog = new Dialog<>();
        // owner may be null, and then the dialog has no parent window.
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle("Нов артикул");
        // The header quotes the raw document name, supplier code included, so the user sees the
        // line exactly as it was read.
        dialog.setHeaderText(prefill.name() == null || prefill.name().isBlank()
            ? "Артикул, който още го няма в системата"
            : "„" + prefill.name() + "“ го няма в системата"
              + (prefill.supplierName() == null ? ""
                 : " (по документ от " + prefill.supplierName() + ")"));

        // Кодът на доставчика се отделя от името; разпознава се само остатъкът.
        CodedName coded = supplierCode(prefill.name());
        // Only the text after the supplier code is sent for recognition, so the code does not end
        // up in the brand or name fields.
        String claim = coded == null ? prefill.name() : coded.name();
        // Първо разпознаване от сървъра; без отговор - локалното разделяне.
        NameDtos.ClassifiedName suggested = classify(api, claim, prefill.supplierName());
        // A null classification comes from a blank name or any runtime failure of the request. It
        // falls back to splitDocumentName, with the supplier name as a brand hint; otherwise the
        // server's four parts are used as given.
        Split split = suggested == null
            ? splitDocumentName(claim, prefill.supplierName())
            : new Split(suggested.brand(), suggested.name(),
                suggested.size(), suggested.specification());
        // PLU кодът идва от кода на доставчика; празно = първият свободен при запис.
        Integer supplierPlu = pluOf(coded);
        // The PLU field starts with the supplier code when that code is a positive int. If the
        // field is left empty, the save handler asks the server for the first free PLU.
        TextField plu = new TextField(supplierPlu == null ? "" : String.valueOf(supplierPlu));
        plu.setPromptText("празно = първият свободен");
        plu.setPrefWidth(110);
        plu.setMinWidth(Region.USE_PREF_SIZE);
        // The hint shows the code as written in the document, leading zeros included, while the
        // field holds the parsed number.
        Label pluHint = new Label(supplierPlu == null ? ""
            : "кодът на доставчика от документа: " + coded.code());
        pluHint.getStyleClass().add("text-muted");
        // Марката се избира измежду вече известните, но може и да се напише нова.
        List<String> knownBrands = brands(api);
        // The list comes from /api/products/brands. The combo is editable, so a brand that is not
        // in the list can be typed, and brandText prefers the typed text over the selected value.
        ComboBox<String> brand = new ComboBox<>(FXCollections.observableArrayList(knownBrands));
        brand.setEditable(true);
        // shout uppercases the prefilled brand and name and collapses their spaces, and upperCase
        // keeps later typing in capitals too.
        brand.getEditor().setText(shout(split.brand()));
        upperCase(brand.getEditor());
        brand.setPromptText("напр. Верея, Витоша");
        brand.setMaxWidth(Double.MAX_VALUE);
        TextField name = new TextField(shout(split.name()));
        name.setPromptText("какво е, без марката и грамажа");
        upperCase(name);
        TextField size = new TextField(split.size());
        size.setPromptText("напр. 400 г, 1 кг");
        size.setPrefWidth(130);
        size.setMinWidth(Region.USE_PREF_SIZE);
        TextField specification = new TextField(split.specification());
        specification.setPromptText("напр. краве, без глутен");
        // Самостоятелен процент ("3,6%") отива в своето поле, не в спецификацията.
        TextField labelPercent = new TextField();
        labelPercent.setPromptText("напр. 3,6");
        labelPercent.setPrefWidth(90);
        labelPercent.setMinWidth(Region.USE_PREF_SIZE);
        // When the whole specification is just a percentage, such as "3,6 %", the number "3,6"
        // moves to the percent field and the specification is cleared. A specification such as
        // "3,6% краве" stays as it is, because matches() needs the whole text to fit.
        if (split.specification() != null && PERCENT_ONLY.matcher(split.specification()).matches()) {
            labelPercent.setText(split.specification().replace("%", "").trim());
            specification.setText("");
        }
        // The barcode from the document is trimmed; a missing one leaves the field empty.
        TextField barcode = new TextField(
            prefill.barcode() == null ? "" : prefill.barcode().trim());
        barcode.setPromptText("сканирай или въведи (може и по-късно)");
        // The purchase price is rounded half-up to four decimals and stripped of trailing zeros,
        // so 1.23456 shows as "1.2346" and 10.0000 as "10". toPlainString avoids the "1E+1" form
        // that stripTrailingZeros would otherwise produce.
        TextField purchase = new TextField(prefill.purchasePriceExclVat() == null ? "" :
            prefill.purchasePriceExclVat().setScale(4, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString());
        purchase.setPrefWidth(110);
        purchase.setMinWidth(Region.USE_PREF_SIZE);
        // Default markup of 30 %, used by the first fromMarkup run.
        TextField markup = new TextField("30");
        markup.setPrefWidth(90);
        markup.setMinWidth(Region.USE_PREF_SIZE);
        TextField sale = new TextField();
        sale.setPrefWidth(110);
        sale.setMinWidth(Region.USE_PREF_SIZE);
        ComboBox<TaxGroupResponse> tax = new ComboBox<>(FXCollections.observableArrayList(taxGroups));
        tax.setConverter(new StringConverter<>() {
            @Override public String toString(TaxGroupResponse t) {
                // Shown as the group name plus its VAT percent without trailing zeros, so 20.00
                // appears as "20".
                return t == null ? "" : t.name() + " (" + trim(t.vatPercent()) + " %)";
            }
            // The combo is not editable, so fromString just keeps the current selection.
            @Override public TaxGroupResponse fromString(String s) { return tax.getValue(); }
        });
        // Групата със същия ДДС като реда, иначе тази с най-висок ДДС.
        tax.setValue(pickTaxGroup(taxGroups, prefill.vatPercent()));
        ComboBox<String> unit = new ComboBox<>(FXCollections.observableArrayList(UNITS));
        unit.setConverter(new StringConverter<>() {
            @Override public String toString(String u) {
                // Unknown codes are shown as they are, and a null value shows as empty text.
                return u == null ? "" : switch (u) {
                    case "PIECE" -> "бр."; case "KILOGRAM" -> "кг.";
                    case "LITER" -> "л."; case "METER" -> "м.";
                    case "PACK" -> "стек"; default -> u;
                };
            }
            // As with the tax combo, no text is parsed back and the selection is kept.
            @Override public String fromString(String s) { return unit.getValue(); }
        });
        // Подсказката за единица от реда е с предимство пред грамажа.
        unit.setValue(pickUnit(prefill.unitHint() != null && !prefill.unitHint().isBlank()
            ? prefill.unitHint() : split.size()));
        unit.setPrefWidth(110);
        unit.setMinWidth(Region.USE_PREF_SIZE);

        // Групата се предлага по думите в името; касиерът я потвърждава.
        ArticleGroupFields fields = new ArticleGroupFields((shown, selected) -> { });
        fields.setGroups(allGroups);
        Label groupHint = new Label();
        groupHint.getStyleClass().add("text-muted");
        // A place in the classification is passed to the group fields, and its keyword is shown as
        // the reason. Otherwise the first suggested group without an id is only named in the hint,
        // and no group is selected.
        if (suggested != null && suggested.place() != null) {
            fields.suggest(suggested.place());
            groupHint.setText("по думата „" + suggested.place().keyword() + "“");
        } else if (suggested != null && suggested.groups() != null) {
            // Името сочи група, която още я няма в системата - казва се коя.
            suggested.groups().stream()
                .filter(g -> g.id() == null)
                .findFirst()
                .ifPresent(g -> groupHint.setText(
                    "по „" + g.keyword() + "“ би трябвало да е в „" + g.name()
                    + "“ - такава група още няма"));
        }

        TextField manufacturer = new TextField();
        manufacturer.setPromptText("производител");
        TextField country = new TextField();
        country.setPromptText("държава на произход");
        TextField shelfLife = new TextField();
        shelfLife.setPromptText("дни");
        shelfLife.setPrefWidth(90);
        shelfLife.setMinWidth(Region.USE_PREF_SIZE);
        // The empty first entry means no storage requirement, and blankToNull sends it as null.
        ComboBox<String> storage = new ComboBox<>(FXCollections.observableArrayList(
            "", "ROOM_TEMPERATURE", "PLUS_8_15", "PLUS_2_8", "ZERO_4", "BELOW_MINUS_18"));
        storage.setConverter(new StringConverter<>() {
            @Override public String toString(String s) {
                if (s == null || s.isBlank()) { return "(без изискване)"; }
                return switch (s) {
                    case "ROOM_TEMPERATURE" -> "стайна температура";
                    case "PLUS_8_15" -> "+8 до +15 °C";
                    case "PLUS_2_8" -> "+2 до +8 °C";
                    case "ZERO_4" -> "0 до +4 °C";
                    case "BELOW_MINUS_18" -> "под -18 °C (замразено)";
                    default -> s;
                };
            }
            @Override public String fromString(String s) { return storage.getValue(); }
        });
        // Starts on the empty entry, so no storage value is sent unless the user picks one.
        storage.setValue("");
        storage.setMaxWidth(Double.MAX_VALUE);
        TextArea description = new TextArea();
        description.setPromptText("бележка за артикула (по избор)");
        description.setPrefRowCount(2);
        description.setWrapText(true);

        // composed shows the name that will be stored and, when it differs, the shortened screen
        // name. recompose keeps it current.
        Label composed = new Label();
        composed.getStyleClass().add("kpi");
        wrapping(composed);
        Label shorteningNote = new Label();
        shorteningNote.getStyleClass().add("text-muted");
        wrapping(shorteningNote);
        // Hidden and unmanaged, so the note takes no space until recompose has something to show.
        shorteningNote.setVisible(false); shorteningNote.setManaged(false);
        Label similarNote = new Label();
        wrapping(similarNote);
        similarNote.setVisible(false); similarNote.setManaged(false);
        // Името, което се записва, и съкратеното, което се вижда на екрана.
        String[] storedName = {""};
        // One-element arrays let the recompose lambda write values that the save handler reads
        // later, since captured locals must be effectively final.
        String[] screenName = {""};
        // Сглобява името и пита сървъра за съкращение и подобни артикули.
        Runnable recompose = () -> {
            // The stored name joins name, brand, specification and size in that order and
            // uppercases it. For example, "ВАФА", "ВЕРЕЯ", "3,6%" and "250 г" give "ВАФА ВЕРЕЯ
            // 3,6% 250 Г".
            String plain = shout(compose(name.getText(), brandText(brand),
                size.getText(), specification.getText()));
            // A failed shortening, or one for an empty name, gives null. The screen name then
            // equals the stored name, so no short name is sent on save.
            NameDtos.ShortenedName shortened = shorten(api, plain);
            storedName[0] = plain;
            screenName[0] = shortened == null ? plain : shout(shortened.shortened());
            // The screen-name part appears only when the shortened text differs from the stored
            // text.
            composed.setText("Ще се запише като: "
                + (storedName[0].isBlank() ? "(празно)" : storedName[0])
                + (screenName[0].equals(storedName[0]) ? ""
                : "   ·   на екрана: " + screenName[0]));
            // Показва се само когато някое правило е приложено.
            boolean touched = shortened != null && shortened.applied() != null
                && !shortened.applied().isEmpty();
            // The rule names are taken from the server's applied list and joined with commas.
            shorteningNote.setText(touched
                ? "На екрана се съкращава по правилата: "
                    + String.join(", ", shortened.applied()) : "");
            shorteningNote.setVisible(touched);
            shorteningNote.setManaged(touched);

            // Asks for at most three similar articles. Any failure yields an empty list, which
            // hides the note.
            List<NameDtos.SimilarArticle> similar = similar(api, plain);
            // Без разлики е възможен дубликат; с разлика (напр. в грамажа) е друг артикул.
            List<NameDtos.SimilarArticle> sameThing = similar.stream()
                .filter(s -> s.differences() == null || s.differences().isEmpty())
                .toList();
            // Together with sameThing, this puts every hit into exactly one of the two lists, by
            // whether its differences list is empty or null.
            List<NameDtos.SimilarArticle> otherSize = similar.stream()
                .filter(s -> s.differences() != null && !s.differences().isEmpty())
                .toList();
            if (similar.isEmpty()) {
                similarNote.setVisible(false); similarNote.setManaged(false);
            } else if (!sameThing.isEmpty()) {
                // A hit without differences takes priority over one with differences. The warning
                // lists up to three such names with their shared words and suggests cancelling.
                StringBuilder sb = new StringBuilder("⚠ Прилича на вече съществуващ артикул: ");
                for (int i = 0; i < Math.min(3, sameThing.size()); i++) {
                    NameDtos.SimilarArticle s = sameThing.get(i);
                    sb.append(i > 0 ? "; " : "").append(s.name())
                        .append(" (общи думи: ").append(String.join(", ", s.words())).append(")");
                }
                sb.append(". Ако е същото, откажи и избери него, вместо да правиш втори.");
                similarNote.setText(sb.toString());
                // removeAll before add keeps exactly one banner class when recompose runs
                // repeatedly and the note switches between warning and ok.
                similarNote.getStyleClass().removeAll("banner-warn", "banner-ok");
                similarNote.getStyleClass().add("banner-warn");
                similarNote.setVisible(true); similarNote.setManaged(true);
            } else {
                // Reached only when similar is non-empty and sameThing is empty. So every hit has
                // a non-empty differences list, and both get(0) calls find an element.
                NameDtos.SimilarArticle near = otherSize.get(0);
                similarNote.setText("✓ Има подобен артикул „" + near.name() + "“, но "
                    + near.differences().get(0)
                    + " - това е друг артикул и се създава отделно.");
                similarNote.getStyleClass().removeAll("banner-warn", "banner-ok");
                similarNote.getStyleClass().add("banner-ok");
                similarNote.setVisible(true); similarNote.setManaged(true);
            }
        };
        // Сървърът се пита при излизане от полето или Enter, не при всеки клавиш.
        for (TextField f : List.of(name, size, specification, brand.getEditor())) {
            // Recompose runs when a field loses focus or Enter is pressed, so the abbreviation and
            // similarity requests are not sent on every keystroke.
            f.focusedProperty().addListener((o, was, now) -> { if (!now) recompose.run(); });
            f.setOnAction(e -> recompose.run());
        }
        // Picking a brand from the list changes the value without any focus change, so the value
        // change triggers recompose directly.
        brand.valueProperty().addListener((o, a, b) -> recompose.run());

        Label onlineHint = new Label();
        onlineHint.getStyleClass().add("text-muted");
        wrapping(onlineHint);
        onlineHint.setVisible(false); onlineHint.setManaged(false);
        // The same button identifies a typed barcode or searches for a barcode by name;
        // lookUpBarcode chooses by whether the barcode field is empty.
        Button lookUp = new Button("Търси в интернет");
        lookUp.setTooltip(new Tooltip(
            "С баркод в полето: какво е това по каталозите. Без баркод: търси баркода по името и марката."));
        lookUp.setOnAction(e -> lookUpBarcode(api, barcode, name, brand, size,
            specification, labelPercent, onlineHint, lookUp, recompose));
        // Enter in the barcode field starts the same lookup as the button.
        barcode.setOnAction(e -> lookUp.fire());
        HBox barcodeRow = new HBox(6, barcode, lookUp);
        HBox.setHgrow(barcode, Priority.ALWAYS);
        Label priceHint = new Label();
        priceHint.getStyleClass().add("text-muted");

        // Надценката и продажната цена се смятат една от друга, винаги от доставната:
        // продажна = доставна × (1 + надценка) × (1 + ДДС).
        boolean[] reentrant = {false};
        // Worked example: purchase 10, markup 30 and VAT 20 give 10 × 1.30 = 13.00, then × 1.20 =
        // 15.60 in the sale field. VAT comes from the selected tax group and counts as 0 when
        // missing.
        Runnable fromMarkup = () -> {
            // The shared flag stops the two calculations from triggering each other. fromSale
            // writes the markup field, whose listener would otherwise run fromMarkup and overwrite
            // the typed sale price with one rebuilt from the rounded markup.
            if (reentrant[0]) { return; }
            reentrant[0] = true;
            BigDecimal pp = number(purchase.getText());
            BigDecimal mk = number(markup.getText());
            // If purchase or markup is empty or not a number, the sale field is left as it is.
            if (pp != null && mk != null) {
                BigDecimal woVat = pp.multiply(BigDecimal.ONE.add(mk.movePointLeft(2)));
                BigDecimal withVat = woVat.multiply(BigDecimal.ONE
                    .add(vatOf(tax.getValue()).movePointLeft(2)));
                sale.setText(withVat.setScale(2, RoundingMode.HALF_UP).toPlainString());
                priceHint.setText("Продажна цена с ДДС при " + trim(mk) + " % надценка.");
            }
            reentrant[0] = false;
        };
        Runnable fromSale = () -> {
            if (reentrant[0]) { return; }
            reentrant[0] = true;
            BigDecimal pp = number(purchase.getText());
            BigDecimal withVat = number(sale.getText());
            // The reverse needs a positive purchase price because it divides by it. Example with
            // sale 15.60, VAT 20 and purchase 10: 15.60 / 1.20 = 13.000000, then (13 − 10) × 100 /
            // 10 = 30.00, which is shown as "30".
            if (pp != null && pp.signum() > 0 && withVat != null) {
                BigDecimal woVat = withVat.divide(BigDecimal.ONE.add(
                    vatOf(tax.getValue()).movePointLeft(2)), 6, RoundingMode.HALF_UP);
                BigDecimal mk = woVat.subtract(pp).multiply(BigDecimal.valueOf(100))
                    .divide(pp, 2, RoundingMode.HALF_UP);
                markup.setText(mk.stripTrailingZeros().toPlainString());
                // A negative markup means the sale price without VAT is below the purchase price.
                priceHint.setText(mk.signum() < 0
                    ? "⚠ Продаваш под доставната цена."
                    : "Надценка от въведената цена.");
            }
            reentrant[0] = false;
        };
        // Changes to markup, purchase and tax group recompute the sale price on every keystroke or
        // selection. The sale field feeds back only on focus loss or Enter.
        markup.textProperty().addListener((o, a, b) -> fromMarkup.run());
        purchase.textProperty().addListener((o, a, b) -> fromMarkup.run());
        tax.valueProperty().addListener((o, a, b) -> fromMarkup.run());
        // Надценката от продажната цена се смята при излизане от полето или Enter.
        sale.focusedProperty().addListener((o, was, now) -> { if (!now) fromSale.run(); });
        sale.setOnAction(e -> fromSale.run());
        // Fills the sale price once from the prefilled purchase price and the default markup.
        fromMarkup.run();

        // Две двойки етикет-поле на ред.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.setPadding(new Insets(8));
        ColumnConstraints nameCol = new ColumnConstraints();
        nameCol.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints grow = new ColumnConstraints();
        grow.setHgrow(Priority.SOMETIMES);
        ColumnConstraints nameCol2 = new ColumnConstraints();
        nameCol2.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints grow2 = new ColumnConstraints();
        grow2.setHgrow(Priority.SOMETIMES);
        // Four columns: label, field, label, field. The field columns may grow, while the label
        // columns keep their preferred width.
        grid.getColumnConstraints().setAll(nameCol, grow, nameCol2, grow2);
        // r is advanced with r++ only on the last add of each row, so a row holds one or two
        // label-field pairs. Spans of three or four columns let a single field run across the rest
        // of its row.
        int r = 0;
        grid.add(new Label("Име:"), 0, r);                grid.add(name, 1, r);
        grid.add(new Label("Марка:"), 2, r);              grid.add(brand, 3, r++);
        grid.add(new Label("Тегло/разфасовка:"), 0, r);   grid.add(size, 1, r);
        grid.add(new Label("Процент:"), 2, r);            grid.add(new HBox(4, labelPercent, new Label("%")), 3, r++);
        grid.add(new Label("Спецификация:"), 0, r);       grid.add(specification, 1, r++, 3, 1);
        grid.add(new Label("Баркод:"), 0, r);             grid.add(new VBox(4, barcodeRow, onlineHint), 1, r++, 3, 1);
        grid.add(new Label("PLU код:"), 0, r);            grid.add(new HBox(8, plu, pluHint), 1, r++, 3, 1);
        grid.add(new Label("Доставна без ДДС:"), 0, r);   grid.add(purchase, 1, r);
        grid.add(new Label("Надценка %:"), 2, r);         grid.add(markup, 3, r++);
        grid.add(new Label("Продажна с ДДС:"), 0, r);     grid.add(sale, 1, r);
        grid.add(new Label("ДДС група:"), 2, r);           grid.add(tax, 3, r++);
        grid.add(new Label("Мярка:"), 0, r);              grid.add(unit, 1, r);
        grid.add(new Label("Група:"), 2, r);
        // The group combo and its hint share one cell.
        grid.add(new VBox(2, fields.groupCombo(), groupHint), 3, r++);
        grid.add(new Label("Подгрупа:"), 2, r);           grid.add(fields.subgroupCombo(), 3, r++);
        grid.add(priceHint, 0, r++, 4, 1);
        grid.add(new Separator(), 0, r++, 4, 1);
        grid.add(new Label("Производител:"), 0, r);       grid.add(manufacturer, 1, r);
        grid.add(new Label("Държава:"), 2, r);             grid.add(country, 3, r++);
        grid.add(new Label("Срок на годност:"), 0, r);     grid.add(shelfLife, 1, r);
        grid.add(new Label("Съхранение:"), 2, r);          grid.add(storage, 3, r++);
        grid.add(new Label("Бележка:"), 0, r);            grid.add(description, 1, r++, 3, 1);
        Label note = new Label("Снимката и етикетът се добавят после в Артикули. "
            + "Празен PLU код се взема автоматично - първият свободен.");
        wrapping(note);
        note.getStyleClass().add("text-muted");
        Label problem = new Label();
        wrapping(problem);
        problem.setVisible(false);
        problem.setManaged(false);
        // Fixes the dialog width at 740 px, so long notes wrap instead of widening the window.
        dialog.getDialogPane().setStyle("-fx-pref-width: 740px; -fx-max-width: 740px;");
        // Полетата се скролират, а бележките под тях остават винаги видими.
        VBox content = arrange(grid, Screen.getPrimary()
                .getVisualBounds().getHeight(),
            composed, shorteningNote, similarNote, note, problem);
        dialog.getDialogPane().setContent(content);
        // The cast relies on arrange putting the scroll pane first among the VBox's children.
        followFocus((ScrollPane) content.getChildren().get(0), grid);

        ButtonType save = new ButtonType("Запази", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(save, cancel);
        // lookupButton finds the button only after the button types have been set on the pane.
        Button saveButton = (Button) dialog.getDialogPane().lookupButton(save);
        saveButton.getStyleClass().add("accent");
        // Enter в което и да е поле записва.
        saveButton.setDefaultButton(true);
        ((Button) dialog.getDialogPane().lookupButton(cancel)).setCancelButton(true);

        // Runs after the dialog has been laid out. The first recompose fills the name notes, and
        // focus goes to the barcode field when it is empty, otherwise to the name.
        Platform.runLater(() -> {
            recompose.run();
            (barcode.getText().isBlank() ? barcode : name).requestFocus();
        });

        // Holds the created article so the result mapping at the end can return it after the
        // dialog closes.
        ArticleResponse[] created = new ArticleResponse[1];
        // An event filter runs before the dialog handles the button, and consuming the event keeps
        // the dialog open. Each failed check or server error below therefore consumes the event
        // and returns.
        saveButton.addEventFilter(ActionEvent.ACTION, event -> {
            problem.setVisible(false);
            problem.setManaged(false);
            // Recomputing here makes storedName match the fields even when the last edit caused no
            // focus loss and no Enter.
            recompose.run();
            String productName = storedName[0].trim();
            BigDecimal purchasePrice = number(purchase.getText());
            if (productName.isBlank()) {
                show(problem, "Въведи поне име на артикула.");
                event.consume();
                return;
            }
            // Zero or negative purchase prices are rejected because the markup is computed
            // relative to the purchase price.
            if (purchasePrice == null || purchasePrice.signum() <= 0) {
                show(problem, "Въведи доставна цена без ДДС - тя е основата на продажната.");
                event.consume();
                return;
            }
            BigDecimal markupValue = number(markup.getText());
            // An empty or invalid markup is sent as 0.
            if (markupValue == null) { markupValue = BigDecimal.ZERO; }
            List<String> barcodes = new ArrayList<>();
            // At most one barcode is sent, trimmed. An empty field sends an empty list.
            if (barcode.getText() != null && !barcode.getText().isBlank()) {
                barcodes.add(barcode.getText().trim());
            }
            List<UUID> chosenGroups = fields.ids();
            // Написан, но невалиден PLU код спира записа; празен се заменя с първия свободен.
            Integer pluValue = wholeNumber(plu.getText());
            // wholeNumber returns null both for empty and for invalid text, so the raw text
            // decides. Empty means the first free PLU; any other text that failed to parse, such
            // as "0" or "12a", stops the save.
            if (pluValue == null && plu.getText() != null && !plu.getText().isBlank()) {
                show(problem, "PLU кодът е цяло положително число - или остави полето празно за първия свободен.");
                event.consume();
                return;
            }
            // If the first-free request fails, firstFreePlu gives null and the request carries no
            // PLU. Optional texts are trimmed and sent as null when blank.
            ArticleCreateRequest request = request(productName, tax.getValue().id(), chosenGroups,
                pluValue != null ? pluValue : firstFreePlu(api), purchasePrice,
                markupValue, barcodes, createdBy, unit.getValue(),
                blankToNull(shout(brandText(brand))), blankToNull(specification.getText()),
                number(labelPercent.getText()), weight(size.getText()), weightUnit(size.getText()),
                blankToNull(manufacturer.getText()), blankToNull(country.getText()),
                wholeNumber(shelfLife.getText()), blankToNull(storage.getValue()),
                blankToNull(description.getText()),
                // Кратко име само когато е различно от дългото.
                !screenName[0].isBlank() && !screenName[0].equals(productName)
                    ? screenName[0] : null);
            try {
                // With fromDelivery the request is first passed through waitingFrom("DELIVERY");
                // otherwise it is posted as built. An ApiException leaves created[0] unset and
                // keeps the dialog open with the message.
                created[0] = api.post("/api/products",
                    fromDelivery ? request.waitingFrom("DELIVERY") : request,
                    ArticleResponse.class);
            } catch (ApiException e) {
                // Диалогът остава отворен, ако сървърът откаже.
                show(problem, "⚠ " + e.getMessage());
                event.consume();
            }
        });

        // Only the save button after a completed post yields a value. Cancel, closing the window
        // or a null response gives an empty Optional.
        return dialog.showAndWait().filter(bt -> bt == save).map(bt -> created[0]);
    }

    private static void wrapping(Label label) {
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        // Minimum height at the preferred size keeps wrapped labels from being squeezed to one
        // clipped line when the dialog is short of height.
        label.setMinHeight(Region.USE_PREF_SIZE);
    }

    /** Височина на скролиращата част според екрана, между 220 и 460. */
    static double viewportHeight(double screenHeight) {
        // Leaves 330 px of the screen for the rest of the dialog and clamps the result. A 1080 px
        // screen gives 460, a 600 px screen 270 and a 500 px screen 220.
        return Math.min(460, Math.max(220, screenHeight - 330));
    }

    /** Полетата в скролираща част, а подадените етикети - неподвижни под нея. */
    static VBox arrange(GridPane grid, double screenHeight, Label... fixedBelow) {
        ScrollPane scroll = new ScrollPane(grid);
        scroll.getProperties().put("till.window.unfold", Boolean.TRUE);
        // The grid scrolls only vertically; fitToWidth without a horizontal bar makes it follow
        // the dialog width.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setPrefViewportHeight(viewportHeight(screenHeight));
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox body = new VBox(8);
        body.getChildren().add(scroll);
        // The fixed labels follow the scroll pane in argument order and stay visible however far
        // the fields are scrolled.
        body.getChildren().addAll(fixedBelow);
        // Only the scroll pane takes extra height.
        VBox.setVgrow(scroll, Priority.ALWAYS);
        return body;
    }

    /** Скролира така, че фокусираното поле да е видимо. */
    private static void followFocus(ScrollPane scroll, Region content) {
        // The scene is not set yet when the dialog is built, so the focus listener is attached
        // once the grid joins a scene.
        content.sceneProperty().addListener((obs, was, scene) -> {
            if (scene == null) { return; }
            scene.focusOwnerProperty().addListener((o, before, focused) -> {
                // Focus changes outside the grid, such as to the dialog buttons, leave the scroll
                // position alone.
                if (focused == null || !isInside(content, focused)) { return; }
                // Converts the focused node's bounds into grid coordinates, which is what
                // vvalueRevealing compares with the content height.
                Bounds inContent = content.sceneToLocal(
                    focused.localToScene(focused.getBoundsInLocal()));
                if (inContent == null) { return; }
                scroll.setVvalue(vvalueRevealing(scroll.getVvalue(),
                    scroll.getViewportBounds().getHeight(),
                    content.getBoundsInLocal().getHeight(),
                    inContent.getMinY(), inContent.getMaxY()));
            });
        });
    }

    private static boolean isInside(Region content, Node node) {
        // Walks up the parent chain, and the node itself counts as inside.
        for (Node n = node; n != null; n = n.getParent()) {
            if (n == content) { return true; }
        }
        return false;
    }

    /** Новата стойност на вертикалния скрол, при която областта е видима с малко поле около нея. */
    static double vvalueRevealing(double vvalue, double viewportHeight, double contentHeight,
                                  double focusTop, double focusBottom) {
        // hidden is how many pixels of content lie outside the viewport, and vvalue 0..1 maps
        // linearly to a top offset of 0..hidden. Example: content 1000 and viewport 400 give
        // hidden 600. At vvalue 0, a field spanning 450 to 480 ends below 400, so the new top is
        // 480 + 8 − 400 = 88, returned as 88 / 600 ≈ 0.147.
        double hidden = contentHeight - viewportHeight;
        // When everything fits, or the viewport has no height yet, the view stays at the top.
        if (hidden <= 0 || viewportHeight <= 0) { return 0; }
        // An out-of-range current value is clamped before it is turned into pixels.
        double top = Math.max(0, Math.min(1, vvalue)) * hidden;
        final double margin = 8;
        double wantedTop = top;
        // A field that is already visible with its margin keeps the current top, so moving focus
        // within the view does not scroll.
        if (focusTop - margin < top) {
            wantedTop = focusTop - margin;                              // над видимото
        } else if (focusBottom + margin > top + viewportHeight) {
            wantedTop = focusBottom + margin - viewportHeight; // под видимото
        }
        // Clamped so a field near either end cannot push the value outside 0..1.
        return Math.max(0, Math.min(1, wantedTop / hidden));
    }

    /** Наименование от документ, разделено на марка, име, грамаж и спецификация. */
    record Split(String brand, String name, String size, String specification) {}

    static Split splitDocumentName(String documentName) {
        // Form without a supplier name, so no brand is cut.
        return splitDocumentName(documentName, null);
    }

    static Split splitDocumentName(String documentName, String supplierName) {
        // Null or blank gives four empty strings rather than nulls.
        if (documentName == null || documentName.isBlank()) {
            return new Split("", "", "", "");
        }
        // Whitespace is collapsed first, so the positions found by the matchers refer to
        // single-spaced text.
        String working = documentName.trim().replaceAll("\\s+", " ");

        // Част по част: грамаж, процент, марка - всяка се изрязва от името.
        String size = "";
        // Only the first size is taken: "ВАФА ВАНИЛИЯ 250 гр." gives size "250 гр" and leaves
        // "ВАФА ВАНИЛИЯ". For "гр", the pattern tries "г" first, but its lookahead rejects the
        // following letter "р", so the match backtracks to "гр". The trailing dot is matched but
        // not captured.
        Matcher sizeMatcher = SIZE.matcher(working);
        if (sizeMatcher.find()) {
            // The dot replacement only touches decimal points in the captured number: "0.5 кг"
            // becomes "0,5 кг".
            size = (sizeMatcher.group(1) + " " + sizeMatcher.group(2)).replace('.', ',').trim();
            working = cut(working, sizeMatcher.start(), sizeMatcher.end());
        }

        String specification = "";
        Matcher percentMatcher = PERCENT.matcher(working);
        // The percentage is searched after the size has been cut. Its spaces are dropped and a
        // point becomes a comma, so "12 %" gives "12%" and "3.6%" gives "3,6%".
        if (percentMatcher.find()) {
            specification = percentMatcher.group().replace('.', ',').replace(" ", "");
            working = cut(working, percentMatcher.start(), percentMatcher.end());
        }

        String brand = "";
        String knownBrand = brandWordOf(supplierName, working);
        if (knownBrand != null) {
            brand = knownBrand;
            // brandWordOf returns the word as spelled in the line. The case-insensitive indexOf
            // finds its first occurrence so that it can be cut out.
            int at = working.toLowerCase(Locale.ROOT).indexOf(knownBrand.toLowerCase(Locale.ROOT));
            working = cut(working, at, at + knownBrand.length());
        }

        // What remains after the cuts is the name; any part that was not found stays an empty
        // string.
        return new Split(brand, working, size, specification);
    }

    /** Изрязва парчето и слепва останалото с единични интервали. */
    private static String cut(String text, int from, int to) {
        // Joining with a space and then collapsing keeps neighbours from being glued. Cutting "250
        // г" from "ВАФА 250 г ВАНИЛИЯ" gives "ВАФА ВАНИЛИЯ".
        return (text.substring(0, from) + " " + text.substring(to))
            .trim().replaceAll("\\s+", " ");
    }

    /**
     * Дума от името на доставчика (без правната форма), която се среща в
     * наименованието. Връща я така, както е написана в наименованието.
     */
    private static String brandWordOf(String supplierName, String documentName) {
        if (supplierName == null || supplierName.isBlank()) {
            return null;
        }
        // The supplier name is split on runs of characters that are neither letters nor digits.
        // Its words are checked against the line's words in supplier-name order, and the first
        // match wins. Supplier "Верея Фарм ЕООД" and line "ВАФА ВЕРЕЯ" give "ВЕРЕЯ".
        for (String candidate : supplierName.trim().split("[^\\p{L}\\p{Nd}]+")) {
            // Words shorter than three characters are never used as a brand.
            if (candidate.length() < 3) { continue; }
            // Legal forms match in any letter case, because the candidate is uppercased before the
            // lookup.
            if (COMPANY_FORMS.contains(candidate.toUpperCase(Locale.ROOT))) { continue; }
            // думата точно както е написана в реда, а не в името на доставчика
            for (String word : documentName.split("[^\\p{L}\\p{Nd}]+")) {
                if (word.equalsIgnoreCase(candidate)) {
                    return word;
                }
            }
        }
        return null;
    }

    /** Пълното име: име, марка, спецификация, грамаж. */
    static String compose(String name, String brand, String size, String specification) {
        // append skips null or blank parts and puts one space between the others, so missing parts
        // leave no double spaces.
        StringBuilder result = new StringBuilder();
        append(result, name);
        append(result, brand);
        append(result, specification);
        append(result, size);
        return result.toString().trim().replaceAll("\\s+", " ");
    }

    private static void append(StringBuilder result, String part) {
        if (part == null || part.isBlank()) { return; }
        if (!result.isEmpty()) { result.append(' '); }
        result.append(part.trim());
    }

    /** Числото от грамажа: "0,500 кг" -> 0.500. */
    static BigDecimal weight(String size) {
        if (size == null) { return null; }
        // The size pattern is searched anywhere in the text, so "около 0,500 кг" still gives
        // 0.500. Text without a recognised unit gives null.
        Matcher number = SIZE.matcher(size);
        return number.find() ? number(number.group(1)) : null;
    }

    static String weightUnit(String size) {
        if (size == null) { return null; }
        // Uses the same first match as weight, so the number and the unit always come from the
        // same occurrence.
        Matcher text = SIZE.matcher(size);
        if (!text.find()) { return null; }
        // Kilograms, litres and millilitres are named; г, гр and g map to GRAM.
        return switch (text.group(2).toLowerCase(Locale.ROOT)) {
            case "кг", "kg" -> "KILOGRAM";
            case "л", "l" -> "LITER";
            case "мл", "ml" -> "MILLILITER";
            default -> "GRAM";
        };
    }

    static ArticleCreateRequest request(String name, UUID taxGroupId, List<UUID> ids,
                                        Integer plu,
                                        BigDecimal purchasePrice, BigDecimal markupPct,
                                        List<String> barcodes, String createdBy,
                                        String unit, String brand, String specification,
                                        BigDecimal weight, String weightUnit) {
        // The overloads fill the missing trailing arguments with null and delegate, so every form
        // ends in the same ArticleCreateRequest constructor.
        return request(name, taxGroupId, ids, plu, purchasePrice, markupPct,
            barcodes, createdBy, unit, brand, specification, weight, weightUnit,
            null, null, null, null, null);
    }

    static ArticleCreateRequest request(String name, UUID taxGroupId, List<UUID> ids,
                                        Integer plu,
                                        BigDecimal purchasePrice, BigDecimal markupPct,
                                        List<String> barcodes, String createdBy,
                                        String unit, String brand, String specification,
                                        BigDecimal weight, String weightUnit,
                                        String manufacturer, String country,
                                        Integer shelfLifeDays, String storage,
                                        String description) {
        // This form inserts a null label percent between the specification and the weight.
        return request(name, taxGroupId, ids, plu, purchasePrice, markupPct,
            barcodes, createdBy, unit, brand, specification, null, weight, weightUnit,
            manufacturer, country, shelfLifeDays, storage, description);
    }

    static ArticleCreateRequest request(String name, UUID taxGroupId, List<UUID> ids,
                                        Integer plu,
                                        BigDecimal purchasePrice, BigDecimal markupPct,
                                        List<String> barcodes, String createdBy,
                                        String unit, String brand, String specification,
                                        BigDecimal labelPercent, BigDecimal weight, String weightUnit,
                                        String manufacturer, String country,
                                        Integer shelfLifeDays, String storage,
                                        String description) {
        // This form adds a null display name.
        return request(name, taxGroupId, ids, plu, purchasePrice, markupPct,
            barcodes, createdBy, unit, brand, specification, labelPercent, weight, weightUnit,
            manufacturer, country, shelfLifeDays, storage, description, null);
    }

    /** displayName - краткото име за екрана; null, ако е същото като пълното. */
    static ArticleCreateRequest request(String name, UUID taxGroupId, List<UUID> ids,
                                        Integer plu,
                                        BigDecimal purchasePrice, BigDecimal markupPct,
                                        List<String> barcodes, String createdBy,
                                        String unit, String brand, String specification,
                                        BigDecimal labelPercent, BigDecimal weight, String weightUnit,
                                        String manufacturer, String country,
                                        Integer shelfLifeDays, String storage,
                                        String description, String displayName) {
        // Arguments not taken from parameters are passed as fixed null or false values, in the
        // order the ArticleCreateRequest constructor takes them.
        return new ArticleCreateRequest(
            name, taxGroupId,
            null, ids, null,
            plu,
            purchasePrice, markupPct,
            false, null,
            manufacturer, country,
            barcodes, createdBy, unit, description,
            displayName,
            brand, specification,
            labelPercent,
            weight,
            shelfLifeDays, null,
            weightUnit,
            null, null,
            storage, null);
    }

    /** Всичко написано в полето става с главни букви. */
    static void upperCase(TextField field) {
        // Only inserted or replacing text is uppercased. Deletions carry empty text and pass
        // unchanged, and every change is accepted.
        field.setTextFormatter(new TextFormatter<>(change -> {
            if (change.getText() != null && !change.getText().isEmpty()) {
                change.setText(change.getText().toUpperCase(Locale.ROOT));
            }
            return change;
        }));
    }

    static String shout(String text) {
        // Null or blank text is returned as it is, not turned into "".
        return text == null || text.isBlank() ? text
            : text.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /** Цяло положително число от полето; иначе null. */
    static Integer wholeNumber(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            // Parsing as an int means values above Integer.MAX_VALUE also give null. Zero and
            // negative values are rejected, so "0", "-5" and "12a" all give null.
            int value = Integer.parseInt(text.trim());
            return value > 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String blankToNull(String text) {
        // Returns the trimmed text, or null for null or blank text.
        return text == null || text.isBlank() ? null : text.trim();
    }

    /** Съкратеното име по правилата за съкращения; null при грешка. */
    private static NameDtos.ShortenedName shorten(ApiClient api, String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            // The name is URL-encoded into the query string. Any runtime failure returns null, so
            // the dialog keeps working when the server cannot shorten names.
            return api.get("/api/name-abbreviations/apply?name=" + encode(name),
                NameDtos.ShortenedName.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<NameDtos.SimilarArticle> similar(ApiClient api, String name) {
        if (name == null || name.isBlank()) {
            return List.of();
        }
        try {
            // Requests at most three hits, read as a typed list of SimilarArticle.
            return api.get("/api/products/similar?name=" + encode(name) + "&limit=3",
                api.objectMapper().getTypeFactory().constructCollectionType(
                    List.class, NameDtos.SimilarArticle.class));
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /** Разпознаване на наименованието от сървъра: марка, име, грамаж, спецификация и група. */
    private static NameDtos.ClassifiedName classify(ApiClient api, String name, String supplierName) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            // The supplier name parameter is added only when it is present.
            return api.get("/api/products/classify?name=" + encode(name)
                    + (supplierName == null || supplierName.isBlank() ? ""
                        : "&supplierName=" + encode(supplierName)),
                NameDtos.ClassifiedName.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<String> brands(ApiClient api) {
        List<String> names = new ArrayList<>();
        // get already turns failures into an empty list; blank brand entries are dropped.
        for (NameDtos.Brand brand : get(api, "/api/products/brands", NameDtos.Brand.class)) {
            if (brand.brand() != null && !brand.brand().isBlank()) {
                names.add(brand.brand());
            }
        }
        return names;
    }

    /** Написаното в полето на марката, иначе избраната стойност. */
    private static String brandText(ComboBox<String> brand) {
        String typed = brand.getEditor().getText();
        // The editor text is read first because it holds what the user typed, even before it is
        // committed as the combo's value.
        return typed != null && !typed.isBlank() ? typed : brand.getValue();
    }

    private static String encode(String text) {
        // UTF-8 form encoding, so spaces become "+" and Cyrillic letters are percent-escaped.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static void show(Label problem, String text) {
        problem.setText(text);
        // removeAll before add keeps a single banner-error class across repeated errors.
        problem.getStyleClass().removeAll("banner-error");
        problem.getStyleClass().add("banner-error");
        problem.setVisible(true);
        problem.setManaged(true);
    }

    /**
     * С баркод в полето: търси го първо в общата библиотека, после в каталозите,
     * и попълва празните полета. Без баркод: търси баркода по името.
     */
    private static void lookUpBarcode(ApiClient api, TextField barcode, TextField name,
                                      ComboBox<String> brand, TextField size,
                                      TextField specification, TextField labelPercent,
                                      Label hint, Button button, Runnable recompose) {
        // The barcode is read on the FX thread before the worker starts. An empty field switches
        // to searching for a barcode by name.
        String code = barcode.getText() == null ? "" : barcode.getText().trim();
        if (code.isBlank()) {
            searchBarcodeByName(api, barcode, name, brand, size, hint, button, recompose);
            return;
        }
        // The button stays disabled until the result path that runs re-enables it in its runLater
        // block; each of the three paths does.
        button.setDisable(true);
        tell(hint, "Търся „" + code + "“ в общата библиотека и в отворените каталози...");
        // The network calls run off the FX thread. Every control update goes through
        // Platform.runLater, because JavaFX controls in a shown scene may only be changed on that
        // thread.
        Thread worker = new Thread(() -> {
            // The shared library is tried first. When it has the article, the catalogue lookup is
            // skipped entirely.
            JsonNode shared = sharedLibrary(api, code);
            if (shared != null) {
                Platform.runLater(() -> {
                    button.setDisable(false);
                    fillFromSharedLibrary(shared, name, brand, size, specification, labelPercent, hint);
                    recompose.run();
                });
                return;
            }
            NameDtos.BarcodeLookup looked;
            try {
                looked = api.get("/api/products/barcode-lookup/" + encode(code),
                    NameDtos.BarcodeLookup.class);
            } catch (RuntimeException e) {
                Platform.runLater(() -> {
                    button.setDisable(false);
                    tell(hint, "Търсенето не се получи: " + e.getMessage());
                });
                return;
            }
            // looked is assigned inside try, so it is not effectively final; copying it lets the
            // lambda capture it.
            NameDtos.BarcodeLookup answer = looked;
            Platform.runLater(() -> {
                button.setDisable(false);
                // A catalogue hit fills only the name, brand and size fields that are still empty,
                // and reports which ones it filled, so nothing the user typed is overwritten.
                if (answer != null && answer.found()) {
                    List<String> filled = new ArrayList<>();
                    if (name.getText() == null || name.getText().isBlank()) {
                        name.setText(answer.name());
                        filled.add("име");
                    }
                    String wroteBrand = brandText(brand);
                    if (answer.brand() != null && (wroteBrand == null || wroteBrand.isBlank())) {
                        brand.getEditor().setText(answer.brand());
                        // Setting both the editor text and the value keeps brandText and the combo
                        // selection in agreement.
                        brand.setValue(answer.brand());
                        filled.add("марка");
                    }
                    String pack = packText(answer);
                    if (pack != null && (size.getText() == null || size.getText().isBlank())) {
                        size.setText(pack);
                        filled.add("тегло");
                    }
                    // Recomposition runs after filling, so the stored-name preview and the
                    // similarity note reflect the new values.
                    recompose.run();
                    StringBuilder message = new StringBuilder(answer.source())
                        .append(": „").append(answer.name()).append("“");
                    if (answer.brand() != null) {
                        message.append(" · ").append(answer.brand());
                    }
                    if (answer.quantity() != null) {
                        message.append(" · ").append(answer.quantity());
                    }
                    message.append(filled.isEmpty()
                        ? " - нищо не попълних, полетата вече са написани."
                        : " - попълних " + String.join(", ", filled) + ". Провери ги, ако не е това.");
                    message.append(" ").append(answer.attribution());
                    tell(hint, message.toString());
                    return;
                }
                // A server note explains a miss when one is present; otherwise a generic message
                // is shown.
                tell(hint, answer != null && answer.note() != null
                    ? answer.note()
                    : "Каталозите не познават този баркод.");
            });
        }, "barcode-lookup");
        // Daemon threads do not keep the application running if it exits during a search.
        worker.setDaemon(true);
        worker.start();
    }

    /** Търси баркода по име и марка в каталозите и дава да се избере от намерените. */
    private static void searchBarcodeByName(ApiClient api, TextField barcode,
                                            TextField name, ComboBox<String> brand,
                                            TextField size, Label hint, Button button,
                                            Runnable recompose) {
        String written = brandText(brand);
        String chosenBrand = written == null ? "" : written.trim();
        String typedName = name.getText() == null ? "" : name.getText().trim();
        // The query shown to the user is brand then name, but the request sends the name as q and
        // the brand as a separate parameter.
        String query = (chosenBrand + " " + typedName).trim();
        // With neither name nor brand there is nothing to search, so only a hint is shown and no
        // thread is started.
        if (query.isBlank()) {
            tell(hint, "Напиши името (и марката), за да потърся баркода му - "
                + "или сканирай баркод, за да кажа какво е.");
            return;
        }
        button.setDisable(true);
        tell(hint, "Търся баркод за „" + query + "“ в отворените каталози...");
        Thread worker = new Thread(() -> {
            NameDtos.BarcodeSearch searched;
            try {
                searched = api.get("/api/products/barcode-search?q="
                    + encode(typedName) + (chosenBrand.isBlank()
                        ? "" : "&brand=" + encode(chosenBrand)), NameDtos.BarcodeSearch.class);
            } catch (RuntimeException e) {
                Platform.runLater(() -> {
                    button.setDisable(false);
                    tell(hint, "Търсенето не се получи: " + e.getMessage());
                });
                return;
            }
            // A null reply is replaced by an empty result that carries a note, so pickHit still
            // opens and tells the user that nothing was found.
            NameDtos.BarcodeSearch answer = searched == null
                ? new NameDtos.BarcodeSearch(query, "", List.of(), "", "",
                    "Каталозите не отговориха.") : searched;
            Platform.runLater(() -> {
                button.setDisable(false);
                // pickHit runs on the FX thread inside runLater, where showAndWait is allowed, and
                // the rest of this update waits for the user's choice.
                pickHit(api, button, answer, typedName, chosenBrand)
                    .ifPresentOrElse(chosen -> {
                        // The chosen code always fills the barcode field, which was empty when
                        // this search started. Brand and size are filled only if they are still
                        // empty.
                        barcode.setText(chosen.code());
                        List<String> filled = new ArrayList<>();
                        String wroteBrand = brandText(brand);
                        if (chosen.brand() != null && (wroteBrand == null || wroteBrand.isBlank())) {
                            brand.getEditor().setText(chosen.brand());
                            brand.setValue(chosen.brand());
                            filled.add("марка");
                        }
                        String pack = packText(chosen);
                        if (pack != null && (size.getText() == null || size.getText().isBlank())) {
                            size.setText(pack);
                            filled.add("тегло");
                        }
                        recompose.run();
                        tell(hint, (chosen.source() == null ? "" : chosen.source() + ": ")
                            + "„" + chosen.name() + "“ - баркод " + chosen.code() + " е попълнен"
                            + (filled.isEmpty() ? "" : ", а също " + String.join(" и ", filled))
                            + ". Провери го на етикета." + (chosen.attribution() == null
                                ? "" : " " + chosen.attribution()));
                    }, () -> tell(hint, answer.hits().isEmpty() && answer.note() != null
                        ? answer.note()
                        : "Нищо не е избрано - баркодът може да се въведе и по-късно в Артикули."));
            });
        }, "barcode-search");
        worker.setDaemon(true);
        worker.start();
    }

    /** Не взема първия намерен, а дава да се избере; може да търси и в онлайн магазини. */
    private static Optional<NameDtos.BarcodeLookup> pickHit(ApiClient api, Node owner,
            NameDtos.BarcodeSearch found, String typedName, String chosenBrand) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // The picker is parented to the window that holds the button, when there is one.
        if (owner.getScene() != null && owner.getScene().getWindow() != null) {
            dialog.initOwner(owner.getScene().getWindow());
        }
        dialog.setTitle("Баркод от каталозите");
        // The header also shows the catalogue's own search term when it differs from the query.
        dialog.setHeaderText((found.hits().isEmpty()
                ? "Каталозите не намират такъв продукт. Търсено: „"
                : "Кое от тези е артикулът? Търсено: „")
            + found.query() + "“"
            + (found.searched() == null || found.searched().isBlank()
            || found.searched().equals(found.query())
                ? "" : " (в каталога като „" + found.searched() + "“)"));

        ListView<NameDtos.BarcodeLookup> list =
            new ListView<>(FXCollections.observableArrayList(found.hits()));
        list.setPlaceholder(new Label("Нищо от отворените каталози."));
        list.setCellFactory(v -> new ListCell<>() {
            @Override protected void updateItem(NameDtos.BarcodeLookup hit, boolean empty) {
                super.updateItem(hit, empty);
                // Each row joins the code and name with whichever of brand, quantity, source and
                // note are present.
                setText(empty || hit == null ? null
                    : hit.code() + " · " + hit.name()
                        + (hit.brand() == null ? "" : " · " + hit.brand())
                        + (hit.quantity() == null ? "" : " · " + hit.quantity())
                        + (hit.source() == null ? "" : "   [" + hit.source() + "]")
                        + (hit.note() == null ? "" : " · " + hit.note()));
            }
        });
        // The list height grows by 28 px per hit from 40 and is clamped to 120..360. Three hits
        // give 124, and twelve hits give 360.
        list.setPrefSize(700, Math.max(120, Math.min(360, 40 + 28 * found.hits().size())));
        // The first hit is preselected, so pressing the pick button at once returns it. With no
        // hits nothing is selected, and pick then returns empty.
        list.getSelectionModel().selectFirst();

        ButtonType pick = new ButtonType("Избери", ButtonBar.ButtonData.OK_DONE);
        ButtonType none = new ButtonType("Няма го", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(pick, none);
        Label note = new Label("Баркодът е този от етикета на стоката - сравни го, преди да го запишеш."
            + (found.attribution() == null || found.attribution().isBlank() ? "" : " " + found.attribution()));
        wrapping(note);
        note.getStyleClass().add("text-muted");
        Button online = new Button("Търси и в онлайн магазини (1 четене от кредита)");
        online.setTooltip(new Tooltip(
            "Моделът търси в интернет - български онлайн магазини, GS1 и каталози - "
                + "и връща баркодовете, напечатани на намерените страници, със страницата. "
                + "Струва едно четене от месечния кредит."));
        Label onlineNote = new Label();
        wrapping(onlineNote);
        onlineNote.getStyleClass().add("text-muted");
        online.setOnAction(e -> {
            online.setDisable(true);
            onlineNote.setText("Търся в онлайн магазините...");
            // The online search also runs on a daemon thread. After a success the button stays
            // disabled, so it works once per dialog; only a failure re-enables it.
            Thread worker = new Thread(() -> {
                NameDtos.BarcodeCandidates fromAi;
                try {
                    fromAi = api.get("/api/ai/barcode-search?q=" + encode(typedName)
                            + (chosenBrand == null || chosenBrand.isBlank()
                                ? "" : "&brand=" + encode(chosenBrand)),
                        NameDtos.BarcodeCandidates.class);
                } catch (RuntimeException ex) {
                    Platform.runLater(() -> { online.setDisable(false);
                        onlineNote.setText("Търсенето не се получи: " + ex.getMessage()); });
                    return;
                }
                Platform.runLater(() -> {
                    int added = 0;
                    // Candidates whose code is already listed are skipped. The rest are inserted
                    // at the top in the order received, and added counts the insertions.
                    for (NameDtos.BarcodeCandidate c : fromAi.candidates() == null
                            ? List.<NameDtos.BarcodeCandidate>of() : fromAi.candidates()) {
                        if (list.getItems().stream().anyMatch(h -> h.code().equals(c.code()))) {
                            continue; // вече го има от каталозите
                        }
                        String where = (c.shop() == null ? "интернет" : c.shop())
                            + (c.url() == null ? "" : " · " + c.url());
                        // Certainty "sure" and "likely" get their own labels; any other or missing
                        // value is shown as doubtful.
                        String sure = "sure".equals(c.certainty()) ? "сигурно"
                            : "likely".equals(c.certainty()) ? "вероятно" : "съмнително";
                        // A missing name shows as "?". The new entry goes through the same cell
                        // factory and pick path as catalogue hits.
                        list.getItems().add(added++, new NameDtos.BarcodeLookup(
                            c.code(), true,
                            c.name() == null ? "?" : c.name(), c.brand(), c.quantity(),
                            null, null, null, where, null, false, sure));
                    }
                    // When anything new arrived, the first new online result is selected.
                    if (added > 0) { list.getSelectionModel().select(0); }
                    // The credit part appears only when the server reports a positive monthly
                    // limit.
                    onlineNote.setText(
                        (added == 0 ? "Нищо ново от онлайн магазините." : added + " от онлайн магазините - най-отгоре.")
                            + (fromAi.note() == null || fromAi.note().isBlank()
                                ? "" : " " + fromAi.note())
                            + (fromAi.monthlyScanLimit() > 0
                                ? " Кредит: " + fromAi.scansThisMonth() + " от "
                                    + fromAi.monthlyScanLimit() + "." : ""));
                    list.setPrefHeight(Math.max(120, Math.min(360, 40 + 28 * list.getItems().size())));
                    // After the list grows, the window is resized to fit its new content.
                    dialog.getDialogPane().getScene().getWindow().sizeToScene();
                });
            }, "barcode-online");
            worker.setDaemon(true);
            worker.start();
        });

        dialog.getDialogPane().setContent(new VBox(8, list, note, new HBox(8, online), onlineNote));
        // Double-clicking a selected row acts like the pick button.
        list.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && list.getSelectionModel().getSelectedItem() != null) {
                ((Button) dialog.getDialogPane().lookupButton(pick)).fire();
            }
        });
        // Returns the selected hit only for the pick button; "Няма го" or closing the window gives
        // empty.
        return dialog.showAndWait().filter(b -> b == pick)
            .map(b -> list.getSelectionModel().getSelectedItem());
    }

    /** Артикулът с този баркод от общата библиотека; null, ако го няма или при грешка. */
    private static JsonNode sharedLibrary(ApiClient api, String code) {
        try {
            // The article object is returned only when the reply says found and article is a JSON
            // object. Any runtime failure counts as not found.
            JsonNode answer = api.agent("GET", "/agent/articles/lookup?barcode="
                + encode(code), null, 10);
            return answer != null && answer.path("found").asBoolean(false)
                && answer.path("article").isObject()
                ? answer.path("article") : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Попълва празните полета от артикула в общата библиотека и казва кои. */
    static void fillFromSharedLibrary(JsonNode article, TextField name, ComboBox<String> brand,
                                      TextField size, TextField specification,
                                      TextField labelPercent, Label hint) {
        // Missing, null or blank JSON fields come back from text as null, so each such field
        // simply leaves its control alone.
        String chosenBrand = text(article, "brand");
        String percent = text(article, "percent");
        String specText = text(article, "specification");
        // The size text is rebuilt from number and unit, so "1.5" and "LITER" give "1,5 л". It is
        // then both removed from the name and offered for the size field.
        String weight = sizeText(text(article, "weight"), text(article, "weightUnit"));

        List<String> filled = new ArrayList<>();
        // The name is replaced only when the user left it empty.
        if (blank(name.getText())) {
            // Името без марката, спецификацията и грамажа - те имат свои полета.
            String bare = bareName(text(article, "name"), chosenBrand, specText, weight);
            if (bare != null) {
                name.setText(bare);
                filled.add("име");
            }
        }
        String wrotenBrand = brandText(brand);
        if (chosenBrand != null && (wrotenBrand == null || wrotenBrand.isBlank())) {
            brand.getEditor().setText(chosenBrand);
            brand.setValue(chosenBrand);
            filled.add("марка");
        }
        if (weight != null && blank(size.getText())) {
            size.setText(weight);
            filled.add("тегло");
        }
        if (percent != null && blank(labelPercent.getText())) {
            // A decimal point becomes a comma, matching how percentages are written elsewhere in
            // the form.
            labelPercent.setText(percent.replace('.', ','));
            filled.add("процент");
        }
        if (specText != null && blank(specification.getText())) {
            specification.setText(specText);
            filled.add("спецификация");
        }
        // The count is mentioned only when it is above one; a missing value counts as 0.
        int shopCount = article.path("shops").asInt(0);
        StringBuilder message = new StringBuilder("Общата библиотека с артикули")
            .append(shopCount > 1 ? " (" + shopCount + " магазина)" : "")
            .append(": „").append(text(article, "name")).append("“");
        message.append(filled.isEmpty()
            ? " - нищо не попълних, полетата вече са написани."
            : " - попълних " + String.join(", ", filled) + ". Провери ги, ако не е това.");
        tell(hint, message.toString());
    }

    /** Името без марката, спецификацията, процента и грамажа; ако нищо не остане - цялото. */
    static String bareName(String whole, String brand, String specification, String size) {
        if (whole == null) { return null; }
        String bare = whole;
        // Each present part is removed as a whole word, case-insensitively, and Pattern.quote
        // keeps characters such as "." or "%" literal. "ВАФА Верея 250 г" with brand "ВЕРЕЯ" and
        // size "250 г" becomes "ВАФА".
        for (String part : new String[] {brand, specification, size}) {
            if (part != null && !part.isBlank()) {
                bare = bare.replaceAll(
                    "(?iu)(^|\\s)" + Pattern.quote(part.trim()) + "(?=\\s|$)", " ");
            }
        }
        // Any other percentage or size left in the text is removed as well, even if it differs
        // from the given parts.
        bare = PERCENT.matcher(bare).replaceAll(" ");
        bare = SIZE.matcher(bare).replaceAll(" ").replaceAll("\\s+", " ").trim();
        // If stripping leaves nothing, the original name is kept, so the parts never empty the
        // name field.
        return bare.isEmpty() ? whole : bare;
    }

    /** Текст на грамажа от числото и единицата: "1 кг", "1,5 л". */
    static String sizeText(String weight, String unit) {
        if (weight == null) { return null; }
        String number = weight.replace('.', ',');
        // A null unit, or one outside this set, gives just the number.
        String u = unit == null ? "" : switch (unit) {
            case "KILOGRAM" -> "кг";
            case "GRAM" -> "г";
            case "LITER" -> "л";
            case "MILLILITER" -> "мл";
            case "METER" -> "м";
            case "PIECE" -> "бр";
            default -> "";
        };
        return u.isEmpty() ? number : number + " " + u;
    }

    private static String text(JsonNode node, String field) {
        // hasNonNull treats a missing field and a JSON null alike.
        String value = node.hasNonNull(field) ? node.path(field).asText().trim() : "";
        return value.isEmpty() ? null : value;
    }

    private static boolean blank(String text) {
        return text == null || text.isBlank();
    }

    private static String packText(NameDtos.BarcodeLookup hit) {
        // Both amount and unit are needed. An amount of 0.500 in KILOGRAM becomes "0,5 кг", and
        // any unit that is not listed is shown as grams.
        if (hit.packAmount() == null || hit.packUnit() == null) { return null; }
        String number = hit.packAmount().stripTrailingZeros().toPlainString().replace('.', ',');
        String unit = switch (hit.packUnit()) {
            case "KILOGRAM" -> "кг";
            case "LITER" -> "л";
            case "MILLILITER" -> "мл";
            default -> "г";
        };
        return number + " " + unit;
    }

    private static void tell(Label hint, String text) {
        // Unlike show, tell removes the error style and adds none, so a hint label always shows as
        // plain text.
        hint.getStyleClass().removeAll("banner-error");
        hint.setText(text);
        hint.setVisible(true);
        hint.setManaged(true);
    }

    private static void error(Window owner, String message) {
        // Blocks until the user confirms.
        Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
        if (owner != null) { alert.initOwner(owner); }
        alert.showAndWait();
    }

    /** Групата със същия ДДС, иначе тази с най-висок ДДС. */
    static TaxGroupResponse pickTaxGroup(List<TaxGroupResponse> groups, BigDecimal vatFromReceipt) {
        // An exact VAT match is tried first. compareTo makes 20 and 20.00 equal.
        if (vatFromReceipt != null) {
            for (TaxGroupResponse group : groups) {
                if (group.vatPercent() != null && group.vatPercent().compareTo(vatFromReceipt) == 0) {
                    return group;
                }
            }
        }
        // Needs a non-empty list, which show checks before calling. A group without a VAT percent
        // is kept only when no group has one, and on a tie the earlier group stays.
        TaxGroupResponse best = groups.get(0);
        for (TaxGroupResponse group : groups) {
            if (group.vatPercent() != null
                && (best.vatPercent() == null || group.vatPercent().compareTo(best.vatPercent()) > 0)) {
                best = group;
            }
        }
        return best;
    }

    /** Мярката по първата разпозната дума в подсказката; иначе бройка. */
    static String pickUnit(String sizeText) {
        // Tokens are lowercased and split on characters that are neither letters nor digits, and
        // the first token that matches a rule decides. "1 кг" gives KILOGRAM, "2л" LITER and
        // "опаковка" PACK, while grams such as "500 г" fall through to PIECE.
        if (sizeText == null) { return "PIECE"; }
        for (String token : sizeText.trim().toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{Nd}]+")) {
            if (token.isEmpty()) { continue; }
            if (token.endsWith("кг") || token.endsWith("kg")) { return "KILOGRAM"; }
            if (token.equals("л") || token.equals("l")
                || token.startsWith("литр") || token.startsWith("лит")
                || token.matches("\\d+л")) { return "LITER"; }
            if (token.startsWith("стек") || token.startsWith("оп")
                || token.startsWith("пак")) { return "PACK"; }
            if (token.equals("м") || token.equals("m")
                || token.startsWith("метр") || token.startsWith("мет")) { return "METER"; }
        }
        return "PIECE";
    }

    private static BigDecimal vatOf(TaxGroupResponse group) {
        // A missing group or VAT counts as 0 %, so prices are still computed, just without VAT.
        return group == null || group.vatPercent() == null ? BigDecimal.ZERO : group.vatPercent();
    }

    static BigDecimal number(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            // A comma is accepted as decimal separator, so "3,6" gives 3.6. Text with both
            // separators, such as "1.234,5", becomes "1.234.5" and yields null.
            return new BigDecimal(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String trim(BigDecimal value) {
        // null shows as "0", and 20.00 shows as "20".
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /** Първият свободен PLU код; null при грешка. */
    private static Integer firstFreePlu(ApiClient api) {
        try {
            // A failure gives null, and the request is then built without a PLU.
            return api.get("/api/products/plu/first-free", Integer.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static <T> List<T> get(ApiClient api, String path, Class<T> type) {
        try {
            // Builds a List-of-type JavaType so the JSON array is read into typed elements. Any
            // runtime failure yields an empty list, which callers treat like an empty reply.
            return api.get(path, api.objectMapper().getTypeFactory()
                .constructCollectionType(List.class, type));
        } catch (RuntimeException e) {
            return List.of();
        }
    }
}
