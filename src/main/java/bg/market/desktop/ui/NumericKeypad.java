package bg.market.desktop.ui;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

/**
 * Цифрова клавиатура — всеки бутон подава стойността си на {@code onKey}.
 */
public final class NumericKeypad extends GridPane {

    /** Бутон за изтриване на последния знак — подава се като {@code "⌫"} (unicode {@code U+232B}). */
    public static final String BACKSPACE = "⌫";

    /** Изчистване — подава се като {@code "C"}. */
    public static final String CLEAR = "C";

    /** Височина на бутон в px. */
    private static final int KEY_HEIGHT = 44;

    /** Клавиатура със запетая. */
    public NumericKeypad(Consumer<String> onKey) {
        this(onKey, true);
    }

    public NumericKeypad(Consumer<String> onKey, boolean withComma) {
        setHgap(6);
        setVgap(6);
        setPadding(new Insets(4, 0, 0, 0));
        String[][] digits = {{"7", "8", "9"}, {"4", "5", "6"}, {"1", "2", "3"}};
        for (int r = 0; r < digits.length; r++) {
            for (int c = 0; c < digits[r].length; c++) {
                add(key(digits[r][c], digits[r][c], onKey), c, r);
            }
        }
        String[] bottom = lastRow(withComma);
        int col = 0;
        for (String label : bottom) {
            // без запетая "0" заема две колони
            int span = (bottom.length == 2 && col == 0) ? 2 : 1;
            add(key(label, label, onKey), col, digits.length, span, 1);
            col += span;
        }
        // Clear spans all three columns on the row under the digits and the bottom row.
        add(key("Изчисти", CLEAR, onKey), 0, digits.length + 1, 3, 1);

        // Three equal percentage columns, so keys of different spans line up on a fixed grid.
        for (int i = 0; i < 3; i++) {
            ColumnConstraints col3 = new ColumnConstraints();
            col3.setPercentWidth(100.0 / 3);
            getColumnConstraints().add(col3);
        }
    }

    /** Последният ред бутони — със или без запетая. */
    static String[] lastRow(boolean withComma) {
        return withComma
                ? new String[] {",", "0", BACKSPACE}
                : new String[] {"0", BACKSPACE};
    }

    private static Button key(String label, String value, Consumer<String> onKey) {
        Button b = new Button(label);
        // Keys never take focus, so a text field being typed into keeps it while the keypad is
        // pressed.
        b.setFocusTraversable(false);             // бутоните не поемат фокуса
        b.setMaxWidth(Double.MAX_VALUE);
        b.setStyle("-fx-font-size: 18px; -fx-pref-height: " + KEY_HEIGHT + "px; -fx-min-height: "
                + KEY_HEIGHT + "px; -fx-max-height: " + KEY_HEIGHT + "px;");
        // The value passed on can differ from the label; the Clear key shows a word but passes
        // CLEAR.
        b.setOnAction(e -> onKey.accept(value));
        return b;
    }
}
