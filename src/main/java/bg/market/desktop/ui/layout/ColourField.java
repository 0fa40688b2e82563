/*
 * Edits one colour reference, which is either a palette number or an exact #HEX, through a row of
 * swatch, text field and drop-down button, with a contrast line under the row. Values come in from
 * outside through show(), which refreshes the field without calling onCommit. Typing, choosing a
 * palette tile or using the custom picker all end in commit(), which stores the value, repaints
 * and then reports to onCommit. Contrast is measured against the colour the readAgainst supplier
 * returns, read again on every refresh. Until show() has supplied a layout, the palette does not
 * open and the swatch stays white.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.ColourRef;
import bg.market.desktop.ui.till.Contrast;
import bg.market.desktop.ui.till.TillLayout;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;

/**
 * Полето за цвят в инспектора на елемент: текст (номер от палитрата или #HEX), проба на цвета и бутон с
 * падаща палитра и избор на друг цвят. Под полето показва контраста спрямо фона, върху който стои текстът.
 */
final class ColourField extends VBox {

    /** Колони в мрежата на палитрата. */
    static final int GRID_COLUMNS = 6;

    private final Region swatch = new Region();
    private final TextField text = new TextField();
    private final Button pick = new Button("▾");
    private final Label contrast = new Label();
    private final HBox row = new HBox(4);

    /**
     * Called only from commit(), so only choices the user makes reach it; show() never calls it.
     */
    private final Consumer<ColourRef> onCommit;

    private TillLayout layout;
    /**
     * Last shown or committed value; Escape, an empty entry or an unchanged entry all restore the
     * text of this value.
     */
    private ColourRef value;
    /** Фонът, върху който стои текстът, за изчисляване на контраста. */
    private Supplier<ColourRef> ground;
    /**
     * Set while show() rewrites the field; commitText returns at once while it is true, so a
     * refresh can never start a commit.
     */
    private boolean updating;

    ColourField(Consumer<ColourRef> onCommit) {
        super(1);
        this.onCommit = onCommit;
        row.setAlignment(Pos.CENTER_LEFT);

        swatch.setMinSize(18, 18);
        swatch.setPrefSize(18, 18);
        swatch.setMaxSize(18, 18);

        text.setPrefColumnCount(5);
        text.setMinWidth(44);
        HBox.setHgrow(text, Priority.ALWAYS);
        text.setTooltip(new Tooltip("Номер от палитрата (напр. 3) или точен цвят (#D03906)"));
        text.setOnAction(e -> commitText());
        // Leaving the field commits as Enter does, so tabbing away keeps what was typed.
        text.focusedProperty().addListener((o, was, on) -> { if (!on) commitText(); });
        text.setOnKeyPressed(e -> {
            // Also clears the red error border, because show() resets the style.
            if (e.getCode() == KeyCode.ESCAPE) show(layout, value); // връща написаното
        });

        pick.setFocusTraversable(false);
        pick.setTooltip(new Tooltip("Палитрата на изгледа"));
        pick.setOnAction(e -> openPalette());
        pick.setStyle("-fx-padding: 0 6 0 6;");
        pick.setMinWidth(Region.USE_PREF_SIZE);

        contrast.getStyleClass().add("text-muted");
        contrast.setStyle("-fx-font-size: 10.5px;");
        // The label takes no space while its text is empty, and showContrast empties it whenever
        // no ratio can be computed.
        contrast.managedProperty().bind(contrast.textProperty().isNotEmpty());
        contrast.visibleProperty().bind(contrast.textProperty().isNotEmpty());

        row.getChildren().addAll(swatch, text, pick);
        getChildren().addAll(row, contrast);
    }

    /**
     * Not applied until the next show() or commit(), which call showContrast.
     */
    void readAgainst(Supplier<ColourRef> ground) { this.ground = ground; }

    void show(TillLayout layout, ColourRef value) {
        this.layout = layout;
        this.value = value;
        updating = true;
        try {
            // The same toString() text is what commitText compares typed input against to detect
            // "unchanged".
            text.setText(value == null ? "" : value.toString());
            text.setStyle("");
            paintSwatch();
            showContrast();
        } finally {
            updating = false;
        }
    }

    /**
     * Разбира написаното и го записва. Празно или непроменено връща показаното; неразпознат цвят
     * подчервява полето.
     */
    private void commitText() {
        if (updating) return;
        String typed = text.getText() == null ? "" : text.getText().trim();
        // Case is ignored, so retyping the shown text in other letter case counts as unchanged and
        // does not call onCommit.
        if (typed.isEmpty() || (value != null && typed.equalsIgnoreCase(value.toString()))) {
            show(layout, value); // нищо не е било пипнато - връща каквото е
            return;
        }
        ColourRef parsed = parse(typed, layout);
        if (parsed == null) {
            // The stored value stays as it was; the red border remains until show() runs again.
            text.setStyle("-fx-border-color: #c0392b; -fx-border-width: 1;");
            return;
        }
        commit(parsed);
    }

    private void commit(ColourRef next) {
        value = next;
        paintSwatch();
        showContrast();
        // The swatch and contrast line are already updated when the listener runs.
        onCommit.accept(next);
    }

    /**
     * Препратка към номер от палитрата или точен цвят (#D03906). Връща null за неразпознат текст или за
     * препратка, която подаденият изглед не може да разреши.
     */
    static ColourRef parse(String typed, TillLayout layout) {
        // isValid is checked first, so ColourRef.parse only ever receives text that isValid
        // accepts.
        if (typed == null || !ColourRef.isValid(typed)) return null;
        ColourRef ref = ColourRef.parse(typed);
        // With a null layout only the syntax is checked.
        if (layout != null && !layout.resolves(ref)) return null;
        return ref;
    }

    /** Текст под полето: съотношението и знак - ✓ от 4,5:1, ⚠ от 3:1, ✗ под това. */
    static String contrastText(double ratio) {
        // Bounds are inclusive: 4.5 gives ✓, 3.0 gives ⚠, and 2.99 gives ✗.
        String mark = ratio >= 4.5 ? "✓" : ratio >= 3.0 ? "⚠" : "✗";
        return Contrast.format(ratio) + " " + mark;
    }

    private void paintSwatch() {
        String hex = layout == null || value == null ? "#FFFFFF" : layout.css(value);
        swatch.setStyle("-fx-background-color: " + hex + "; -fx-border-color: #8a94a3; -fx-border-width: 1;");
    }

    private void showContrast() {
        ColourRef against = ground == null ? null : ground.get();
        // Both refs must resolve before layout.css is called on either of them; otherwise the line
        // is blanked and hidden.
        if (layout == null || value == null || against == null
                || !layout.resolves(value) || !layout.resolves(against)) {
            contrast.setText("");
            contrast.setTooltip(null);
            return;
        }
        double ratio = Contrast.ratio(layout.css(value), layout.css(against));
        contrast.setText("контраст " + contrastText(ratio));
        contrast.setTooltip(new Tooltip("Контраст спрямо фона " + against
                + " - за дребен текст е добре поне 4,5:1, под 3:1 не се чете."));
    }

    /* ------------------------------------------------------------------ палитрата */

    private void openPalette() {
        if (layout == null) return;
        Popup popup = new Popup();
        // A click outside the popup closes it.
        popup.setAutoHide(true);

        // Цветовете на палитрата - номерът на плочката, името в tooltip-а.
        GridPane grid = new GridPane();
        grid.setHgap(3);
        grid.setVgap(3);
        List<TillLayout.PaletteColour> palette = layout.palette();
        for (int i = 0; i < palette.size(); i++) {
            TillLayout.PaletteColour colour = palette.get(i);
            Button square = new Button(Integer.toString(colour.number()));
            square.setFocusTraversable(false);
            square.setMinSize(34, 26);
            square.setPrefSize(34, 26);
            // The digit colour comes from readableOn, so each number stays legible on its own
            // tile.
            square.setStyle("-fx-background-color: " + colour.hex() + "; -fx-text-fill: "
                    + readableOn(colour.hex()) + "; -fx-font-size: 11px; -fx-font-weight: bold;"
                    + " -fx-background-radius: 2; -fx-padding: 0;"
                    + " -fx-border-color: #8a94a3; -fx-border-width: 1;");
            square.setTooltip(new Tooltip(colour.number() + " - " + colour.name() + " (" + colour.hex() + ")"));
            square.setOnAction(e -> {
                popup.hide();
                commit(ColourRef.palette(colour.number()));
                // commit() does not touch the text field; show() then writes the new value's text
                // and clears any error border.
                show(layout, value);
            });
            // Fills rows left to right: with 6 columns, index 7 goes to column 1 of row 1.
            grid.add(square, i % GRID_COLUMNS, i / GRID_COLUMNS);
        }

        Label more = new Label("Друг цвят:");
        more.getStyleClass().add("text-muted");

        VBox content = new VBox(6, grid, more, customPad(popup));
        content.setPadding(new Insets(8));
        content.setStyle("-fx-background-color: white; -fx-border-color: #8a94a3; -fx-border-width: 1;");
        content.setEffect(new DropShadow(10, Color.rgb(0, 0, 0, 0.30)));
        popup.getContent().setAll(content);

        // Returns null when the button is not in a shown window, and then the popup is simply not
        // opened.
        Point2D at = pick.localToScreen(0, pick.getHeight());
        // The left edge is set 222 px left of the button's right edge; for a button at x=500 that
        // is 20 wide, this gives 298.
        if (at != null) popup.show(pick, at.getX() - 222 + pick.getWidth(), at.getY() + 2);
    }

    /**
     * Избор на друг цвят: нюанс, наситеност и яркост плюс код #RRGGBB. Плъзгачите и кодът се следят
     * взаимно; записва се точен цвят.
     */
    private VBox customPad(Popup popup) {
        // layout is non-null here because openPalette returns early without it; without a value
        // the picker starts from white.
        Color start = value == null ? Color.WHITE : Color.web(layout.css(value));
        Slider hue = slider(0, 360, start.getHue());
        // Colour saturation and brightness run from 0 to 1; the sliders show them scaled to 0–100.
        Slider saturation = slider(0, 100, start.getSaturation() * 100);
        Slider brightness = slider(0, 100, start.getBrightness() * 100);
        Region preview = new Region();
        preview.setMinSize(34, 26);
        preview.setPrefSize(34, 26);
        TextField code = new TextField(hex(start));
        code.setPrefColumnCount(7);
        HBox.setHgrow(code, Priority.ALWAYS);
        Button ok = new Button("Добре");
        ok.setFocusTraversable(false);
        // An array, so the lambdas below can change the flag. Each writer sets it and each
        // listener returns while it is set.
        boolean[] syncing = {false}; // плъзгачите и кодът се водят взаимно - без това цикличат

        Runnable fromSliders = () -> {
            if (syncing[0]) return;
            syncing[0] = true;
            Color made = Color.hsb(hue.getValue(), saturation.getValue() / 100, brightness.getValue() / 100);
            preview.setStyle("-fx-background-color: " + hex(made)
                    + "; -fx-border-color: #8a94a3; -fx-border-width: 1;");
            // This fires the code listener, which returns at once because syncing is set.
            code.setText(hex(made));
            syncing[0] = false;
        };
        hue.valueProperty().addListener(o -> fromSliders.run());
        saturation.valueProperty().addListener(o -> fromSliders.run());
        brightness.valueProperty().addListener(o -> fromSliders.run());
        // Also writes the start colour into the code field as #RRGGBB.
        fromSliders.run(); // да стои с текущия цвят, не с бял квадрат при отваряне

        code.textProperty().addListener((o, was, now) -> {
            if (syncing[0]) return;
            // Only the #-form drives the sliders; palette numbers typed here are ignored.
            if (!ColourRef.isValid(now == null ? "" : now.trim()) || !now.trim().startsWith("#")) return;
            syncing[0] = true;
            Color typed = Color.web(now.trim());
            // Each setValue fires fromSliders, which returns because syncing is set, so the typed
            // code is not rewritten during typing.
            hue.setValue(typed.getHue());
            saturation.setValue(typed.getSaturation() * 100);
            brightness.setValue(typed.getBrightness() * 100);
            preview.setStyle("-fx-background-color: " + hex(typed)
                    + "; -fx-border-color: #8a94a3; -fx-border-width: 1;");
            syncing[0] = false;
        });
        Runnable commitCode = () -> {
            String typed = code.getText() == null ? "" : code.getText().trim();
            if (!typed.startsWith("#") || !ColourRef.isValid(typed)) return;
            popup.hide();
            // Passed through Color.web and hex(), so the stored code is always uppercase #RRGGBB,
            // for example #d03906 becomes #D03906.
            commit(ColourRef.exact(hex(Color.web(typed))));
            show(layout, value);
        };
        ok.setOnAction(e -> commitCode.run());
        code.setOnAction(e -> commitCode.run());

        HBox codeRow = new HBox(6, preview, code, ok);
        codeRow.setAlignment(Pos.CENTER_LEFT);
        // Wraps each slider in a labelled row with a number field, using the overload below.
        return new VBox(4, slider("Нюанс", hue), slider("Наситеност", saturation), slider("Яркост", brightness),
                codeRow);
    }

    private static Slider slider(double min, double max, double value) {
        Slider slider = new Slider(min, max, value);
        slider.setFocusTraversable(false);
        return slider;
    }

    /**
     * Плъзгач с поле за числото: плъзгането пише в полето, написаното число мести плъзгача, а ↑/↓ в полето
     * стъпват с 1 (с Shift - с 10).
     */
    private static HBox slider(String label, Slider slider) {
        Label name = new Label(label);
        name.setMinWidth(70);
        name.getStyleClass().add("text-muted");
        HBox.setHgrow(slider, Priority.ALWAYS);
        // Arrow keys on the slider itself then step by 1, the same as the number field.
        slider.setBlockIncrement(1);
        TextField number = new TextField(whole(slider.getValue()));
        number.setPrefColumnCount(3);
        number.setMaxWidth(52);
        number.setAlignment(Pos.CENTER_RIGHT);
        // докато се пише в полето, то не се пренаписва, ако вече съдържа същото число
        slider.valueProperty().addListener(o -> {
            String shown = whole(slider.getValue());
            // Keeps a partly typed number while it already equals the slider: with the slider at
            // 12, "12." is left alone instead of being replaced by "12".
            if (!shown.equals(number.getText())
                    && (!number.isFocused() || !sameNumber(number.getText(), slider.getValue()))) {
                number.setText(shown);
            }
        });
        number.textProperty().addListener((o, was, now) -> {
            try {
                // A comma is accepted as the decimal mark, so "12,5" gives 12.5.
                double typed = Double.parseDouble(now.trim().replace(',', '.'));
                // Clamped to the slider range, so typing 400 for hue moves the slider to 360.
                slider.setValue(Math.max(slider.getMin(), Math.min(slider.getMax(), typed)));
            } catch (NumberFormatException ignored) {
                // недописано число - плъзгачът остава
            }
        });
        number.setOnKeyPressed(e -> {
            int step = e.getCode() == KeyCode.UP ? 1 : e.getCode() == KeyCode.DOWN ? -1 : 0;
            if (step == 0) return;
            slider.setValue(Math.max(slider.getMin(), Math.min(slider.getMax(),
                    Math.round(slider.getValue()) + step * (e.isShiftDown() ? 10 : 1))));
            number.positionCaret(number.getText().length());
            // Consumed so the TextField does not also handle the arrow key as caret movement.
            e.consume();
        });
        number.focusedProperty().addListener((o, was, on) -> {
            if (!on) number.setText(whole(slider.getValue())); // при излизане полето показва стойността на плъзгача
        });
        HBox row = new HBox(6, name, slider, number);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Rounds half up: 12.5 becomes "13".
     */
    private static String whole(double value) { return Long.toString(Math.round(value)); }

    /** Дали текстът е същото цяло число като стойността. */
    private static boolean sameNumber(String text, double value) {
        try {
            // Both sides are rounded before comparing, so "12.4" and 12.0 count as the same
            // number.
            return Math.round(Double.parseDouble(text.trim().replace(',', '.'))) == Math.round(value);
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /** Черно или бяло - което е с по-висок контраст върху дадения цвят. */
    static String readableOn(String hex) {
        double dark = Contrast.ratio(hex, "#000000");
        double light = Contrast.ratio(hex, "#FFFFFF");
        // On a tie, black is chosen.
        return dark >= light ? "#000000" : "#FFFFFF";
    }

    /** Цветът като #RRGGBB. */
    static String hex(Color colour) {
        // Locale.ROOT keeps the digits ASCII. Each 0–1 channel is scaled to 0–255 and rounded, so
        // 0.5 becomes 128, written as 80.
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                (int) Math.round(colour.getRed() * 255),
                (int) Math.round(colour.getGreen() * 255),
                (int) Math.round(colour.getBlue() * 255));
    }
}
