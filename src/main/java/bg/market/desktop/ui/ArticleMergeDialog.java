/*
 * Shows a blocking choice between two articles being merged and returns which one stays. ask lays
 * out both articles' fields side by side, preselects the side favoured by suggestKeepFirst, and
 * keeps an explanation label in step with the radio buttons. Only the merge button yields a
 * Choice. The formatting helpers turn null or empty values into placeholders so every row has text
 * in both columns.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Избор кой от двата артикула остава при сливане. Диалогът показва
 * полетата им едно до друго и обяснява какво преминава към оставащия.
 */
final class ArticleMergeDialog {

    /** Избраният изход: кой остава и кой се слива с него. */
    record Choice(ArticleResponse keep, ArticleResponse merged) {}

    /** Наличност и последна продажба на артикул. */
    record Facts(BigDecimal stock, LocalDate lastSold) {}

    /**
     * One shared instance is enough, since DateTimeFormatter is immutable and thread-safe.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Only static methods; no instances.
     */
    private ArticleMergeDialog() {}

    /**
     * Either facts argument may be null, which shows "?" for stock and "-" for last sale, while
     * the articles are read directly.
     */
    static Optional<Choice> ask(
            Window owner, ArticleResponse first, Facts firstFacts, ArticleResponse second, Facts secondFacts) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // Without an owner the dialog is shown unowned.
        if (owner != null) dialog.initOwner(owner);
        dialog.setTitle("Сливане на артикули");
        dialog.setHeaderText("Кой артикул остава? Другият се слива с него.");
        ButtonType merge = new ButtonType("Слей", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane()
                .getButtonTypes()
                .addAll(merge, new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE));

        ToggleGroup group = new ToggleGroup();
        // Both buttons carry the same text; which article each one stands for comes from its
        // column in the grid.
        RadioButton keepFirst = new RadioButton("Остава този");
        RadioButton keepSecond = new RadioButton("Остава този");
        keepFirst.setToggleGroup(group);
        keepSecond.setToggleGroup(group);
        (suggestKeepFirst(first, firstFacts, second, secondFacts) ? keepFirst : keepSecond)
                .setSelected(true);

        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(6);
        // The labels column keeps default constraints, so only the two article columns take spare
        // width.
        ColumnConstraints labels = new ColumnConstraints();
        // Двете колони с артикулите поемат свободната ширина
        ColumnConstraints firstColumn = new ColumnConstraints();
        firstColumn.setHgrow(Priority.ALWAYS);
        ColumnConstraints secondColumn = new ColumnConstraints();
        secondColumn.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labels, firstColumn, secondColumn);
        // Row 0 holds the radio buttons above their columns, with an empty cell in the labels
        // column.
        grid.addRow(0, new Label(""), keepFirst, keepSecond);
        // Each fact call fills one row and returns the next index, so rows can be added or
        // reordered without renumbering.
        int row = 1;
        row = fact(grid, row, "Екранно име", shown(first.displayName()), shown(second.displayName()));
        row = fact(grid, row, "Име", shown(first.fullName()), shown(second.fullName()));
        row = fact(grid, row, "Баркодове", codes(first.barcodes()), codes(second.barcodes()));
        // A missing PLU shows "-"; otherwise the number is turned into text.
        row = fact(grid, row, "PLU", first.pluCode() == null ? "-" : String.valueOf(first.pluCode()),
                second.pluCode() == null ? "-" : String.valueOf(second.pluCode()));
        row = fact(grid, row, "Продажна цена", money(first.salePrice()), money(second.salePrice()));
        row = fact(grid, row, "Наличност", quantity(firstFacts == null ? null : firstFacts.stock()),
                quantity(secondFacts == null ? null : secondFacts.stock()));
        fact(
                grid,
                row,
                "Последна продажба",
                day(firstFacts == null ? null : firstFacts.lastSold()),
                day(secondFacts == null ? null : secondFacts.lastSold()));

        // Обяснение под таблицата; обновява се при смяна на избора
        Label what = new Label();
        what.setWrapText(true);
        what.setStyle("-fx-font-size: 13px;");
        // Builds the text from the current selection, swapping keep and merged as needed; it runs
        // once right away so the text matches the preselected button.
        Runnable explain = () -> {
            boolean firstStays = keepFirst.isSelected();
            what.setText(explanation(firstStays ? first : second, firstStays ? second : first));
        };
        group.selectedToggleProperty().addListener((o, was, now) -> explain.run());
        explain.run();

        VBox content = new VBox(14, grid, what);
        content.setPadding(new Insets(6, 0, 0, 0));
        content.setPrefWidth(720);
        dialog.getDialogPane().setContent(content);

        Optional<ButtonType> answer = dialog.showAndWait();
        // Closing the dialog or pressing cancel gives an empty result.
        if (answer.isEmpty() || answer.get() != merge) return Optional.empty();
        // The selected side becomes keep and the other becomes merged.
        return Optional.of(
                keepFirst.isSelected() ? new Choice(first, second) : new Choice(second, first));
    }

    /**
     * Предлага кой да остане: този с по-скорошна продажба. Без продажби и
     * при двата решава по-голямата наличност по абсолютна стойност, а без
     * наличност — повече баркодове. При равенство — първият.
     */
    static boolean suggestKeepFirst(
            ArticleResponse first, Facts firstFacts, ArticleResponse second, Facts secondFacts) {
        LocalDate soldA = firstFacts == null ? null : firstFacts.lastSold();
        LocalDate soldB = secondFacts == null ? null : secondFacts.lastSold();
        if (soldA != null || soldB != null) {
            // Sale dates decide first: the first article wins if the second has no date or the
            // first's date is not earlier, so equal dates favour the first; if only the second has
            // a date, the second wins.
            return soldB == null || (soldA != null && !soldA.isBefore(soldB));
        }
        // Missing facts or stock count as zero.
        BigDecimal stockA = firstFacts == null || firstFacts.stock() == null ? BigDecimal.ZERO : firstFacts.stock();
        BigDecimal stockB = secondFacts == null || secondFacts.stock() == null ? BigDecimal.ZERO : secondFacts.stock();
        if (stockA.signum() != 0 || stockB.signum() != 0) {
            // Compares absolute values, so negative stock weighs like positive: -5 against 3
            // favours the first, since 5 ≥ 3.
            return stockA.abs().compareTo(stockB.abs()) >= 0;
        }
        // Reached only when neither article has a sale date or non-zero stock; a null barcode list
        // counts as zero, and a tie keeps the first.
        return size(first.barcodes()) >= size(second.barcodes());
    }

    /** Обяснение какво става с двата артикула при сливането. */
    static String explanation(ArticleResponse keep, ArticleResponse merged) {
        // Both names are put in „ “ quotes and reused throughout an otherwise fixed message.
        String k = "„" + keep.name() + "“";
        String m = "„" + merged.name() + "“";
        return "Остава " + k + ". От " + m + " към него минават баркодовете, наличността, "
                + "продажбите, доставките, цените и историята; празните полета на " + k
                + " се попълват от " + m + ".\n" + m + " не се изтрива: спира от продажба и остава в архива "
                + "като слят с " + k + ". Прогнозата на Заявки за " + k + " тази нощ се смята от двете заедно. "
                + "Сливането се записва в Контрол.";
    }

    /**
     * Adds a muted label cell and two wrapping value cells, then returns row + 1 for the next
     * call.
     */
    private static int fact(GridPane grid, int row, String label, String first, String second) {
        Label name = new Label(label + ":");
        name.getStyleClass().add("text-muted");
        Label firstLabel = new Label(first);
        firstLabel.setWrapText(true);
        Label secondLabel = new Label(second);
        secondLabel.setWrapText(true);
        grid.addRow(row, name, firstLabel, secondLabel);
        return row + 1;
    }

    private static String shown(String text) {
        // Null, empty or whitespace-only text shows as "-".
        return text == null || text.isBlank() ? "-" : text;
    }

    private static String codes(List<String> codes) {
        // A null or empty list shows "-"; otherwise the codes are joined with ", ".
        return codes == null || codes.isEmpty() ? "-" : String.join(", ", codes);
    }

    private static int size(List<String> codes) {
        return codes == null ? 0 : codes.size();
    }

    private static String money(BigDecimal value) {
        // Rounds half-up to two decimals with a decimal point, e.g. 3.456 gives "3.46 €".
        return value == null ? "-" : value.setScale(2, RoundingMode.HALF_UP).toPlainString() + " €";
    }

    private static String quantity(BigDecimal value) {
        // Unknown stock shows "?" so it stays distinct from zero; 12.500 shows as "12.5".
        return value == null ? "?" : value.stripTrailingZeros().toPlainString();
    }

    private static String day(LocalDate day) {
        // A missing date shows "-".
        return day == null ? "-" : DAY.format(day);
    }
}
