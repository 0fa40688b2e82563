/*
 * Shows a dialog for counting a till's cash by denomination, plus a few free-form amounts, and
 * returns the counted total with a short text breakdown. Static helpers parse field text, compute
 * row and grand totals at two decimal places, and format money with space-grouped thousands and a
 * comma decimal separator. The refresh closure in show calls these helpers on every edit. It
 * updates the row totals, the grand total and the difference against an optional expected amount,
 * and it enables the confirm button. A one-element array records the last focused input, so the
 * on-screen keypad and the next button act on it. On confirm, the result converter re-reads all
 * fields into a Count, and cancel yields an empty Optional.
 */
package bg.market.desktop.ui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Broene na kasata po apoeni.
 */
public final class CashCountDialog {

    /** Apoeni s koito se broi: banknoti ot 5 nagore i vsichki moneti. */
    public static final List<BigDecimal> DENOMINATIONS = List.of(
            new BigDecimal("500"), new BigDecimal("200"), new BigDecimal("100"), new BigDecimal("50"),
            new BigDecimal("20"), new BigDecimal("10"), new BigDecimal("5"),
            new BigDecimal("2"), new BigDecimal("1"), new BigDecimal("0.50"), new BigDecimal("0.20"),
            new BigDecimal("0.10"), new BigDecimal("0.05"), new BigDecimal("0.02"), new BigDecimal("0.01"));

    /** Nay-mnogo tsifri v broya na edin apoen. */
    static final int MAX_COUNT_DIGITS = 5;
    /** Vishina na poletata i butonite v pikseli. */
    private static final int FIELD_HEIGHT = 36;
    private static final int BUTTON_HEIGHT = 38;
    /** Tsvetove na razlikata: cherveno pri lipsa, zeleno inache. */
    private static final String GREEN = "#166534";
    private static final String RED = "#9B1C1C";

    /** Nay-mnogo redove sas svobodna suma. */
    static final int MAX_FREE = 8;
    /**
     * Caption shown beside each free-amount row; breakdown writes its own lowercase wording
     * instead of reusing this constant.
     */
    static final String FREE_LABEL = "Свободна сума";

    /**
     * Result of a confirmed count: amount is the grand total at scale 2, and breakdown comes from
     * breakdown(counts, free), which is null when no count and no free amount is positive.
     */
    public record Count(BigDecimal amount, String breakdown) {}

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private CashCountDialog() {}

    /** Ot 5 nagore sa banknoti. */
    static boolean isNote(BigDecimal denomination) {
        // Compares by value, so scale does not matter: 5 and 5.00 both count as notes, while 2
        // goes to the coin column.
        return denomination.compareTo(new BigDecimal("5")) >= 0;
    }

    /** Stoinost na edin red: apoen x broy. */
    static BigDecimal rowTotal(BigDecimal denomination, int count) {
        // Negative counts are clamped to zero, and the product is rounded to two places, e.g. 0.05
        // × 7 = 0.35 and 500 × 3 = 1500.00.
        return denomination.multiply(BigDecimal.valueOf(Math.max(0, count))).setScale(2, RoundingMode.HALF_UP);
    }

    /** Obshta suma ot vsichki redove. */
    static BigDecimal total(int[] counts) {
        BigDecimal sum = BigDecimal.ZERO;
        // Stops at the shorter of DENOMINATIONS and counts, so a short array leaves the remaining
        // denominations out and extra entries are ignored.
        for (int i = 0; i < DENOMINATIONS.size() && i < counts.length; i++) {
            sum = sum.add(rowTotal(DENOMINATIONS.get(i), counts[i]));
        }
        // Forcing scale 2 makes an empty or all-zero input come out as 0.00.
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Sumata ot svobodnoto pole; prazno, otritsatelno ili nevalidno dava null. Priema tochka ili zapetaya.
     */
    static BigDecimal parseAmount(String text) {
        // Blank input gives null rather than zero, and the total and breakdown helpers skip null
        // entries.
        if (text == null || text.isBlank()) return null;
        try {
            // The text is trimmed and a comma becomes a point before parsing, so " 12,345 " is
            // read as 12.345 and rounds half-up to 12.35 on the next line.
            BigDecimal value = new BigDecimal(text.trim().replace(',', '.'));
            return value.signum() < 0 ? null : value.setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Do 7 tsifri i do dve sled tochkata ili zapetayata. */
    static boolean acceptsAmount(String text) {
        // At least one integer digit is required, so text starting with a separator is rejected; a
        // trailing separator such as "12," is allowed while typing, and parseAmount reads it as
        // 12.00.
        return text.isEmpty() || text.matches("\\d{1,7}([.,]\\d{0,2})?");
    }

    /** Obshta suma ot apoenite plyus svobodnite sumi. */
    static BigDecimal total(int[] counts, List<BigDecimal> free) {
        BigDecimal sum = total(counts);
        // Null entries from blank or unparseable free fields are skipped, and zeros add nothing.
        for (BigDecimal amount : free) if (amount != null) sum = sum.add(amount);
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /** Kratko opisanie za zapiska - "50×3, 5×6, svobodna suma 12,34". */
    static String breakdown(int[] counts, List<BigDecimal> free) {
        List<String> parts = new ArrayList<>();
        // The denomination part comes first and is null when no count is positive.
        String notes = breakdown(counts);
        if (notes != null) parts.add(notes);
        for (BigDecimal amount : free) {
            // Only positive free amounts are listed, so a field holding 0 or an invalid value
            // leaves no trace in the text.
            if (amount != null && amount.signum() > 0) {
                // Written with a comma decimal and no thousand grouping, unlike money: 1234.5
                // becomes "1234,50".
                parts.add("свободна сума " + amount.setScale(2, RoundingMode.HALF_UP)
                        .toPlainString().replace('.', ','));
            }
        }
        return parts.isEmpty() ? null : String.join(", ", parts);
    }

    /** Kratko opisanie za zapiska - "50×3, 5×6", ili nishto pri prazno. */
    static String breakdown(int[] counts) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < DENOMINATIONS.size() && i < counts.length; i++) {
            // Zero counts are omitted, and plain prints whole values without decimals, so 3 of 50
            // and 2 of 0.50 give "50×3, 0,50×2".
            if (counts[i] > 0) parts.add(plain(DENOMINATIONS.get(i)) + "×" + counts[i]);
        }
        return parts.isEmpty() ? null : String.join(", ", parts);
    }

    /** Broy apoeni - prazno i nevalidno dava 0. */
    static int parseCount(String text) {
        if (text == null || text.isBlank()) return 0;
        String digits = text.trim();
        // Any non-digit, including a sign or inner space, makes the whole field count as 0.
        if (!digits.chars().allMatch(Character::isDigit)) return 0;
        try {
            // Values beyond int range throw and fall back to 0; the input fields are capped at
            // MAX_COUNT_DIGITS, far below that range.
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Sleden red (-1 = nyama). */
    static int nextField(int index) {
        // With 15 denominations, index 13 gives 14 and index 14 gives -1, which moveOn takes as
        // the cue to fire the confirm button.
        return index + 1 < DENOMINATIONS.size() ? index + 1 : -1;
    }

    /** Dali nyakoe pole e popalneno. */
    static boolean anyCountEntered(List<String> texts) {
        // An explicit "0" counts as entered, which is how a cashier can confirm an empty till;
        // null and whitespace-only texts do not.
        return texts.stream().anyMatch(text -> text != null && !text.isBlank());
    }

    /** Suma s grupirani hilyadi i zapetaya - "1 234,56 €". */
    static String money(BigDecimal value) {
        // A null value is formatted as zero.
        BigDecimal scaled = (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP);
        String plain = scaled.abs().toPlainString();
        // toPlainString of a scale-2 value ends with a point and two digits, so cutting three
        // characters leaves the whole part.
        String whole = plain.substring(0, plain.length() - 3);
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            // A space goes before each digit whose distance from the end is a multiple of three:
            // for 1234567, spaces land before the 2 and the 5, giving "1 234 567".
            if (i > 0 && (whole.length() - i) % 3 == 0) grouped.append(' ');
            grouped.append(whole.charAt(i));
        }
        // The sign is added separately because grouping works on the absolute value: -1234.5
        // becomes "-1 234,50 €".
        return (scaled.signum() < 0 ? "-" : "") + grouped + "," + plain.substring(plain.length() - 2) + " €";
    }

    /** Etiket na apoena - "20 €", "0,50 €". */
    static String denominationLabel(BigDecimal denomination) {
        return plain(denomination) + " €";
    }

    private static String plain(BigDecimal denomination) {
        // Whole values strip to scale ≤ 0 (500 becomes 5E+2, printed as "500"), while fractional
        // values are kept at two places, so 0.5 still shows as "0,50".
        return denomination.stripTrailingZeros().scale() <= 0
                ? denomination.stripTrailingZeros().toPlainString()
                : denomination.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /** Tekst na razlikata - "bez razlika", "LIPSA 12,90 €" ili "izlishak 3,00 €". */
    static String differenceText(BigDecimal counted, BigDecimal expected) {
        // Both arguments must be non-null, and show calls this only when expected is set; counted
        // 87.10 against 100.00 gives a difference of -12.90, shown unsigned after the shortage
        // word.
        BigDecimal difference = counted.subtract(expected);
        if (difference.signum() == 0) return "без разлика";
        return (difference.signum() < 0 ? "ЛИПСА " : "излишък ") + money(difference.abs());
    }

    /**
     * Otvarya broeneto.
     *
     * @param expected ochakvanata suma v kasata; {@code null} = slyapo broene.
     * @param askIfNothing dali da se pita pri obshta suma 0,00.
     * @return prazno pri otkaz
     */
    public static Optional<Count> show(Window owner, String title, String header, BigDecimal expected,
                                       boolean askIfNothing) {
        Dialog<Count> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        if (owner != null) bg.market.desktop.ui.till.TillWindowFrame.own(dialog, owner, "cash-count");

        ButtonType confirm = new ButtonType("Запиши", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(confirm, cancel);
        // Both buttons get the same fixed height by pinning min, pref and max height to
        // BUTTON_HEIGHT in the inline style.
        for (ButtonType type : List.of(confirm, cancel)) {
            javafx.scene.Node button = dialog.getDialogPane().lookupButton(type);
            button.setStyle("-fx-font-size: 14px; -fx-pref-height: " + BUTTON_HEIGHT + "px;"
                    + " -fx-min-height: " + BUTTON_HEIGHT + "px; -fx-max-height: " + BUTTON_HEIGHT + "px;"
                    + " -fx-padding: 4px 18px 4px 18px;");
        }
        // Kept so refresh can disable it and the Enter and next-button handlers can fire it.
        Button okButton = (Button) dialog.getDialogPane().lookupButton(confirm);

        // fields and rowTotals are filled in DENOMINATIONS order, so index i in each matches
        // DENOMINATIONS.get(i); refresh and currentCounts rely on this.
        List<TextField> fields = new ArrayList<>();
        List<Label> rowTotals = new ArrayList<>();
        List<TextField> freeFields = new ArrayList<>(); // svobodni sumi bez broy
        Label totalLabel = new Label(money(BigDecimal.ZERO));
        totalLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #111827;");
        Label differenceLabel = new Label();
        differenceLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        Label nothingYet = new Label("Попълни броя поне на една купюра или монета - и 0, ако няма такива.");
        nothingYet.getStyleClass().add("text-muted");

        // Obshtata suma i razlikata se presmyatat pri vsyaka promyana.
        Runnable refresh = () -> {
            // Counts are rebuilt from the field text on every call rather than cached, so the
            // labels match the fields after any edit.
            int[] counts = new int[DENOMINATIONS.size()];
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < counts.length; i++) {
                texts.add(fields.get(i).getText());
                counts[i] = parseCount(fields.get(i).getText());
                rowTotals.get(i).setText(money(rowTotal(DENOMINATIONS.get(i), counts[i])));
            }
            // Free amounts add to the total, and their texts are appended after the count texts
            // only to decide whether anything was entered.
            BigDecimal total = total(counts, freeAmounts(freeFields));
            freeFields.forEach(free -> texts.add(free.getText()));
            totalLabel.setText(money(total));
            boolean anything = anyCountEntered(texts);
            // With nothing entered, confirm is disabled and the hint is shown; setManaged(false)
            // keeps the hidden hint from taking layout space.
            okButton.setDisable(!anything);
            nothingYet.setVisible(!anything);
            nothingYet.setManaged(!anything);
            // The difference is shown only when an expected amount is given; below expected is
            // red, and equal or above is green.
            if (expected != null) {
                String text = differenceText(total, expected);
                differenceLabel.setText("Разлика: " + text);
                differenceLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: "
                        + (total.compareTo(expected) < 0 ? RED : GREEN) + ";");
            }
        };

        GridPane notes = new GridPane();
        GridPane coins = new GridPane();
        for (GridPane grid : List.of(notes, coins)) {
            grid.setHgap(6);
            grid.setVgap(4);
        }
        // Poslednoto fokusirano pole - keypad-at pishe v nego.
        javafx.scene.control.TextInputControl[] keypadTarget = new javafx.scene.control.TextInputControl[1];

        for (int i = 0; i < DENOMINATIONS.size(); i++) {
            BigDecimal denomination = DENOMINATIONS.get(i);
            // Copy of the loop index for the setOnAction lambda.
            int index = i;

            Label name = new Label(denominationLabel(denomination));
            name.setMinWidth(58);
            name.setAlignment(Pos.CENTER_RIGHT);
            name.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

            TextField count = new TextField();
            count.setPromptText("0");
            count.setPrefWidth(72);
            count.setMinWidth(72);
            count.setMaxWidth(72);
            count.setAlignment(Pos.CENTER_RIGHT);
            // Samo tsifri, do MAX_COUNT_DIGITS na broy.
            count.setTextFormatter(new TextFormatter<>((TextFormatter.Change change) -> {
                // Checks the whole resulting text, not just the inserted characters, so a paste
                // that would exceed MAX_COUNT_DIGITS or add a non-digit is rejected as a whole by
                // returning null.
                String newText = change.getControlNewText();
                return (newText.isEmpty() || (newText.length() <= MAX_COUNT_DIGITS
                        && newText.chars().allMatch(Character::isDigit))) ? change : null;
            }));
            count.setStyle("-fx-font-size: 15px; -fx-pref-height: " + FIELD_HEIGHT + "px;"
                    + " -fx-min-height: " + FIELD_HEIGHT + "px; -fx-max-height: " + FIELD_HEIGHT + "px;");
            // Every edit, typed or from the keypad, reruns refresh.
            count.textProperty().addListener((o, was, now) -> refresh.run());
            // On focus, the field becomes the keypad target, and selectAll runs later through
            // runLater, so the next digit replaces the old value instead of being appended.
            count.focusedProperty().addListener((o, was, now) -> {
                if (now) {
                    keypadTarget[0] = count;
                    javafx.application.Platform.runLater(count::selectAll);
                }
            });
            // Enter moves to the next denomination, or fires confirm from the last one.
            count.setOnAction(e -> moveOn(index, fields, okButton));

            Label equals = new Label("=");
            equals.setStyle("-fx-font-size: 14px; -fx-text-fill: #667085;");
            Label rowTotal = new Label(money(BigDecimal.ZERO));
            rowTotal.setMinWidth(104);
            rowTotal.setAlignment(Pos.CENTER_RIGHT);
            rowTotal.setStyle("-fx-font-size: 14px;");

            fields.add(count);
            rowTotals.add(rowTotal);
            // Ot 5 nagore sa banknoti.
            GridPane grid = isNote(denomination) ? notes : coins;
            // The row index counts within the chosen grid, not the loop index, so notes and coins
            // each start at row 0.
            int row = grid.getRowCount();
            Label times = new Label("×");
            times.setStyle("-fx-font-size: 14px; -fx-text-fill: #667085;");
            grid.addRow(row, name, times, count, equals, rowTotal);
        }

        // Keys act on the last focused field and are ignored before any field has had focus;
        // digits go through replaceSelection, so the field's TextFormatter still filters them.
        NumericKeypad keypad = new NumericKeypad(key -> {
            javafx.scene.control.TextInputControl target = keypadTarget[0];
            if (target == null) return;
            switch (key) {
                case "⌫" -> target.deletePreviousChar();
                case "C" -> target.clear();
                default -> target.replaceSelection(key); // selektsiyata se zamestva s tsifrata
            }
        }, true);
        keypad.setPrefWidth(190);
        Button next = new Button("Следващо ↓");
        // Not focus-traversable, so clicking it leaves focus, and the keypad target, on the
        // current field.
        next.setFocusTraversable(false);
        next.setMaxWidth(Double.MAX_VALUE);
        next.setStyle("-fx-font-size: 15px; -fx-pref-height: 44px; -fx-min-height: 44px; -fx-max-height: 44px;");
        next.setOnAction(e -> {
            // Without a target, or with a free-amount target that indexOf reports as -1, the start
            // index becomes 0, so focus moves to the second denomination.
            int at = keypadTarget[0] == null ? -1 : fields.indexOf(keypadTarget[0]);
            moveOn(Math.max(at, 0), fields, okButton);
        });
        VBox keypadColumn = new VBox(6, keypad, next);
        keypadColumn.setPrefWidth(190);
        keypadColumn.setMinWidth(190);

        Label notesTitle = new Label("Банкноти");
        notesTitle.getStyleClass().add("title-4");
        Label coinsTitle = new Label("Монети");
        coinsTitle.getStyleClass().add("title-4");
        VBox notesColumn = new VBox(6, notesTitle, notes);

        GridPane freeGrid = new GridPane();
        freeGrid.setHgap(6);
        freeGrid.setVgap(4);
        Button addFree = new Button("+ Свободна сума");
        addFree.setFocusTraversable(false);
        addFree.setStyle("-fx-font-size: 13px; -fx-pref-height: 32px; -fx-min-height: 32px;");
        // The one-element array holds the row-building lambda so the add button can run it again.
        Runnable[] addRow = new Runnable[1];
        addRow[0] = () -> {
            Label freeName = new Label(FREE_LABEL);
            freeName.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
            TextField amount = new TextField();
            amount.setPromptText("0,00");
            amount.setPrefWidth(110);
            amount.setMinWidth(110);
            amount.setMaxWidth(110);
            amount.setAlignment(Pos.CENTER_RIGHT);
            // The filter checks the resulting text with acceptsAmount, so at most seven integer
            // digits and two decimals can be typed.
            amount.setTextFormatter(new TextFormatter<>(
                    change -> acceptsAmount(change.getControlNewText()) ? change : null));
            amount.setStyle("-fx-font-size: 15px; -fx-pref-height: 36px; -fx-min-height: 36px;"
                    + " -fx-max-height: 36px;");
            amount.textProperty().addListener((o, was, now) -> refresh.run());
            amount.focusedProperty().addListener((o, was, now) -> {
                if (now) {
                    keypadTarget[0] = amount;
                    javafx.application.Platform.runLater(amount::selectAll);
                }
            });
            // Enter moves to the next free field, or fires confirm from the last one.
            amount.setOnAction(e -> {
                int at = freeFields.indexOf(amount);
                if (at + 1 < freeFields.size()) freeFields.get(at + 1).requestFocus();
                else okButton.fire();
            });
            freeFields.add(amount);
            freeGrid.addRow(freeGrid.getRowCount(), freeName, amount);
            // Rows are only added here, so once MAX_FREE rows exist the button stays disabled.
            addFree.setDisable(freeFields.size() >= MAX_FREE);
            // Reruns refresh so the new empty field takes part in the entered-text check.
            refresh.run();
        };
        // Runs after the denomination loop because addRow calls refresh, which reads every entry
        // of fields and rowTotals.
        addRow[0].run(); // edno pole za svobodna suma ima vinagi
        addFree.setOnAction(e -> {
            addRow[0].run();
            // Focus goes to the row just added, which also makes it the keypad target.
            freeFields.get(freeFields.size() - 1).requestFocus();
            // Prozoretsat se preorazmeryava za noviya red.
            if (dialog.getDialogPane().getScene() != null) {
                dialog.getDialogPane().getScene().getWindow().sizeToScene();
            }
        });
        // Free-amount rows and their button sit under the notes grid in the same column.
        notesColumn.getChildren().addAll(freeGrid, addFree);
        VBox.setMargin(freeGrid, new Insets(10, 0, 0, 0));

        VBox coinsColumn = new VBox(6, coinsTitle, coins);
        HBox sheet = new HBox(18, notesColumn, coinsColumn, keypadColumn);
        HBox.setHgrow(notesColumn, Priority.NEVER);
        HBox.setHgrow(coinsColumn, Priority.NEVER);

        Label totalCaption = new Label("Преброено:");
        totalCaption.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        HBox totalRow = new HBox(8, totalCaption, totalLabel, nothingYet);
        totalRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(nothingYet, new Insets(0, 0, 0, 12));

        VBox footer = new VBox(4, totalRow);
        // Without an expected amount the count is blind: only the note is shown, and
        // differenceLabel is never added.
        if (expected != null) {
            Label expectedLabel = new Label("Очаквано в касата: " + money(expected));
            expectedLabel.setStyle("-fx-font-size: 14px;");
            footer.getChildren().addAll(expectedLabel, differenceLabel);
        } else {
            Label blind = new Label("Слепо броене: очакваната сума и разликата се показват след записа.");
            blind.getStyleClass().add("text-muted");
            footer.getChildren().add(blind);
        }
        footer.setPadding(new Insets(6, 0, 0, 0));

        // The first refresh sets the disabled confirm state, the hint and the difference text
        // before the dialog appears.
        refresh.run();
        VBox content = new VBox(10, sheet, footer);
        dialog.getDialogPane().setContent(content);

        // An event filter runs before the button's own handling, so consuming the event keeps the
        // dialog open; a zero total with entered text, such as all zeros, is the case this check
        // catches.
        if (askIfNothing) {
            // Pri obshta suma 0,00 se iska potvarzhdenie.
            okButton.addEventFilter(ActionEvent.ACTION, event -> {
                // The total is recomputed from the fields here rather than taken from the last
                // refresh.
                if (total(currentCounts(fields), freeAmounts(freeFields)).signum() == 0
                        && !confirmNothing(dialog.getDialogPane().getScene().getWindow())) {
                    event.consume();
                    fields.get(0).requestFocus();
                }
            });
        }

        // Only the confirm button produces a Count; cancel or closing gives null, which
        // showAndWait turns into an empty Optional.
        dialog.setResultConverter(button -> {
            if (button != confirm) return null;
            int[] counts = currentCounts(fields);
            List<BigDecimal> free = freeAmounts(freeFields);
            return new Count(total(counts, free), breakdown(counts, free));
        });
        // Focus is requested later through runLater so it lands on the first field once the dialog
        // is shown.
        javafx.application.Platform.runLater(() -> fields.get(0).requestFocus());
        return dialog.showAndWait();
    }

    /** Sumite ot svobodnite poleta; nevalidnite sa null. */
    private static List<BigDecimal> freeAmounts(List<TextField> freeFields) {
        // Keeps one entry per free field, null for blank or invalid text, so positions match
        // freeFields.
        List<BigDecimal> amounts = new ArrayList<>();
        freeFields.forEach(field -> amounts.add(parseAmount(field.getText())));
        return amounts;
    }

    private static int[] currentCounts(List<TextField> fields) {
        int[] counts = new int[DENOMINATIONS.size()];
        // Uses the same parsing as refresh, so the stored result matches the displayed total.
        for (int i = 0; i < counts.length; i++) counts[i] = parseCount(fields.get(i).getText());
        return counts;
    }

    /** Pita dali sumata 0,00 e naistina. */
    private static boolean confirmNothing(Window owner) {
        // "No" is made the default button on the alert, so Enter declines the zero count.
        ButtonType yes = new ButtonType("Да, 0,00 €", ButtonBar.ButtonData.OK_DONE);
        ButtonType no = new ButtonType("Не", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Преброената сума е 0,00 € - смяната ще се затвори с празна каса.", yes, no);
        alert.setTitle("Наистина ли 0,00 €?");
        alert.setHeaderText("Наистина ли 0,00 €?");
        // "Ne" e po podrazbirane.
        ((Button) alert.getDialogPane().lookupButton(yes)).setDefaultButton(false);
        ((Button) alert.getDialogPane().lookupButton(no)).setDefaultButton(true);
        if (owner != null) bg.market.desktop.ui.till.TillWindowFrame.own(alert, owner, "cash-count-zero");
        // Returns true only when the yes button was chosen; choosing no or closing the alert gives
        // false, and the caller then keeps the dialog open.
        return alert.showAndWait().filter(yes::equals).isPresent();
    }

    private static void moveOn(int index, List<TextField> fields, Button confirm) {
        // Past the last denomination it fires confirm, which does nothing while the button is
        // disabled and still passes through the zero-total filter.
        int next = nextField(index);
        if (next < 0) {
            confirm.fire();
            return;
        }
        fields.get(next).requestFocus();
    }
}
