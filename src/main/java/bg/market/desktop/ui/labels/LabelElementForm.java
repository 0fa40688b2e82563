/*
 * A JavaFX panel that edits one label element at a time. show loads an element into the controls
 * while the filling flag is set, shows only the rows that apply to its kind, and disables the
 * whole panel when no element is selected. Each later control change calls apply. apply parses the
 * size, point and threshold fields and rebuilds the element through edited, withPicture and the
 * picture's mode and threshold. It passes the result to the onEdit listener only when it differs
 * from the held element, which it then replaces. The picture button only forwards to the
 * onPickPicture callback.
 */
package bg.market.desktop.ui.labels;

import bg.market.desktop.labels.LabelElement;
import bg.market.desktop.labels.LabelFields;
import bg.market.desktop.labels.LabelPicture;
import bg.market.desktop.labels.LabelPictures;
import bg.market.desktop.labels.LabelTemplate;

import java.util.Arrays;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Панелът „Свойства на елемента“: само редовете, които важат за
 * избрания вид, видими и заети. Размерите се показват в мм.
 */
public final class LabelElementForm extends VBox {

    private final Label kindLabel = new Label();
    private final TextArea textArea = new TextArea();
    private final ComboBox<String> fieldBox = new ComboBox<>();
    /**
     * The same narrow text field is reused for the font size and the threshold, not only for the
     * millimetre values.
     */
    private final TextField xField = mm();
    private final TextField yField = mm();
    private final TextField wField = mm();
    private final TextField hField = mm();
    private final TextField fontField = mm();
    private final CheckBox boldCheck = new CheckBox("Удебелен");
    private final ComboBox<String> alignBox = new ComboBox<>();
    private final CheckBox showTextCheck = new CheckBox("Цифрите под баркода");
    /**
     * The items are mode titles, so the listener below and apply map the selection back to a mode
     * by comparing titles.
     */
    private final ComboBox<String> modeBox = new ComboBox<>(FXCollections.observableArrayList(
            Arrays.stream(LabelPicture.Mode.values()).map(LabelPicture.Mode::title).toList()));
    private final TextField thresholdField = mm();
    private final Button pickButton = new Button("Друга картинка…");
    private final Button ratioButton = new Button("Височина по картинката");
    private final Label pictureSize = new Label();

    /**
     * These rows are shown or hidden as whole units through visible().
     */
    private final Node textRow;
    private final Node fieldRow;
    private final Node fontRow;
    private final Node alignRow;
    private final Node pictureRows;
    private final Node thresholdRow;
    private final Label hint = new Label();

    /**
     * Null means nothing is selected. After each accepted edit this holds the edited element, so
     * the next comparison in apply runs against the latest state.
     */
    private LabelElement element;
    /**
     * True while show writes into the controls, so the listeners those writes fire do not call
     * apply and report a half-loaded element.
     */
    private boolean filling;
    private Consumer<LabelElement> onEdit;
    private Runnable onPickPicture;

    public LabelElementForm() {
        setSpacing(8);

        kindLabel.setStyle("-fx-font-weight: bold;");
        kindLabel.setWrapText(true);

        textArea.setPrefRowCount(3);
        textArea.setWrapText(true);
        textArea.setPromptText("Текст; {цена}, {име}, {баркод}… се заместват");
        textRow = labelled("Текст", textArea);

        fieldBox.setItems(FXCollections.observableArrayList(
                LabelFields.ALL.stream().map(LabelFields.Field::title).toList()));
        fieldBox.setMaxWidth(Double.MAX_VALUE);
        fieldRow = labelled("Поле", fieldBox);

        GridPane place = new GridPane();
        place.setHgap(6);
        place.setVgap(6);
        place.addRow(0, word("X"), xField, word("Y"), yField);
        place.addRow(1, word("Ширина"), wField, word("Височина"), hField);
        Label mmNote = note(new Label("в мм от горния ляв ъгъл"));

        alignBox.setItems(FXCollections.observableArrayList(
                LabelElement.Align.LEFT.title(), LabelElement.Align.CENTER.title(),
                LabelElement.Align.RIGHT.title()));
        boldCheck.setMinWidth(Region.USE_PREF_SIZE);
        HBox font = new HBox(6, word("Шрифт"), fontField, word("pt"), boldCheck);
        font.setAlignment(Pos.CENTER_LEFT);
        fontRow = font;
        HBox align = new HBox(6, word("Подравняване"), alignBox);
        align.setAlignment(Pos.CENTER_LEFT);
        alignRow = align;

        note(hint);

        modeBox.setMaxWidth(Double.MAX_VALUE);
        HBox threshold = new HBox(6, word("Праг"), thresholdField, word("%"));
        threshold.setAlignment(Pos.CENTER_LEFT);
        thresholdRow = new VBox(3, threshold, note(new Label(
                "По-тъмното от прага става черно, по-светлото - бяло.")));
        // Without a registered callback the button does nothing.
        pickButton.setOnAction(e -> {
            if (onPickPicture != null) {
                onPickPicture.run();
            }
        });
        // Writing the height field fires its text listener, so the new height goes through apply
        // like a typed value.
        ratioButton.setOnAction(e -> heightByPicture());
        note(pictureSize);
        pictureRows = new VBox(6,
                labelled("За печат", modeBox), thresholdRow,
                new FlowPane(6, 6, pickButton, ratioButton), pictureSize);

        // Hidden rows are also unmanaged, so the layout closes the gaps between the visible ones.
        getChildren().addAll(kindLabel, textRow, fieldRow, pictureRows,
                place, mmNote, fontRow, alignRow, showTextCheck, hint);

        // всяка промяна приложена веднага
        textArea.textProperty().addListener((o, was, now) -> apply());
        fieldBox.valueProperty().addListener((o, was, now) -> apply());
        for (TextField field : new TextField[] {xField, yField, wField, hField, fontField,
                thresholdField}) {
            field.textProperty().addListener((o, was, now) -> apply());
        }
        boldCheck.selectedProperty().addListener((o, was, now) -> apply());
        alignBox.valueProperty().addListener((o, was, now) -> apply());
        showTextCheck.selectedProperty().addListener((o, was, now) -> apply());
        // When show sets the mode, this visibility is worked out again near the end of show, so
        // show's rule is the one that stays.
        modeBox.valueProperty().addListener((o, was, now) -> {
            // прагът се показва само при ч&б
            visible(thresholdRow, element != null && element.kind() == LabelElement.Kind.IMAGE
                    && LabelPicture.Mode.BW.title().equals(now));
            apply();
        });
        // Starts the panel disabled, with all optional rows hidden.
        show(null);
    }

    /** Вика се при всяка приложена промяна. */
    public void onEdit(Consumer<LabelElement> listener) {
        onEdit = listener;
    }

    /** Вика се за „Друга картинка…“. */
    public void onPickPicture(Runnable listener) {
        onPickPicture = listener;
    }

    /**
     * The height is the width divided by the picture's ratio, rounded to 0.1 mm and at least 1.
     * For example, a width of 40 and a ratio of 1.6 give 25.0.
     */
    private void heightByPicture() {
        if (element == null || element.picture() == null) {
            return;
        }
        double ratio = LabelPictures.ratio(element.picture());
        double h = Math.round(element.wMm() / ratio * 10.0) / 10.0;
        hField.setText(LabelTemplate.mm(Math.max(1.0, h)));
    }

    /**
     * Loads an element into the controls, or clears them for null. Nothing here reaches onEdit,
     * because filling stays true until the finally block resets it, even if a step throws.
     */
    public void show(LabelElement value) {
        filling = true;
        try {
            element = value;
            boolean none = value == null;
            setDisable(none);
            // The threshold field is not cleared here. The whole panel is disabled and its row is
            // hidden, so the old value is neither visible nor editable.
            if (none) {
                kindLabel.setText("Нищо не е избрано - щракни елемент на етикета или добави нов.");
                textArea.clear();
                fieldBox.setValue(null);
                for (TextField field : new TextField[] {xField, yField, wField, hField,
                        fontField}) {
                    field.clear();
                }
                hint.setText("");
                visible(textRow, false);
                visible(fieldRow, false);
                visible(fontRow, false);
                visible(alignRow, false);
                visible(showTextCheck, false);
                visible(pictureRows, false);
                return;
            }
            LabelElement.Kind kind = value.kind();
            kindLabel.setText(kind.title());
            textArea.setText(kind == LabelElement.Kind.TEXT ? value.text() : "");
            // Only QR accepts free typed text. The other field kinds must pick one of the listed
            // field titles.
            fieldBox.setEditable(kind == LabelElement.Kind.QR);
            if (kind == LabelElement.Kind.FIELD || kind == LabelElement.Kind.BARCODE
                    || kind == LabelElement.Kind.QR) {
                // Stored text is either a field key, shown by its title, or a raw value, shown as
                // it is.
                fieldBox.setValue(LabelFields.isField(value.text())
                        ? LabelFields.title(value.text()) : value.text());
            } else {
                fieldBox.setValue(null);
            }
            xField.setText(LabelTemplate.mm(value.xMm()));
            yField.setText(LabelTemplate.mm(value.yMm()));
            wField.setText(LabelTemplate.mm(value.wMm()));
            hField.setText(LabelTemplate.mm(value.hMm()));
            // The point size uses the same number formatter as the millimetre values.
            fontField.setText(LabelTemplate.mm(value.fontPt()));
            boldCheck.setSelected(value.bold());
            alignBox.setValue(value.align().title());
            showTextCheck.setSelected(value.showText());

            LabelPicture picture = value.picture();
            // Without a picture the panel shows black and white with threshold 50 as defaults.
            // apply ignores them while the picture is null.
            modeBox.setValue((picture == null ? LabelPicture.Mode.BW : picture.printMode()).title());
            thresholdField.setText(String.valueOf(picture == null ? 50 : picture.threshold()));
            pictureSize.setText(picture == null ? "Няма картинка - „Друга картинка…“ слага една."
                    : "В шаблона заема "
                            + Math.max(1, Math.round(LabelPictures.bytes(picture) / 1024.0))
                            + " KB.");

            visible(textRow, kind == LabelElement.Kind.TEXT);
            visible(fieldRow, kind == LabelElement.Kind.FIELD
                    || kind == LabelElement.Kind.BARCODE || kind == LabelElement.Kind.QR);
            visible(fontRow, kind == LabelElement.Kind.TEXT || kind == LabelElement.Kind.FIELD
                    || kind == LabelElement.Kind.BARCODE);
            visible(alignRow, kind == LabelElement.Kind.TEXT
                    || kind == LabelElement.Kind.FIELD || kind == LabelElement.Kind.IMAGE);
            visible(showTextCheck, kind == LabelElement.Kind.BARCODE);
            visible(pictureRows, kind == LabelElement.Kind.IMAGE);
            // The threshold row appears only for images whose mode is black and white, or that
            // have no picture yet.
            visible(thresholdRow, kind == LabelElement.Kind.IMAGE
                    && (picture == null || picture.printMode() == LabelPicture.Mode.BW));
            hint.setText(switch (kind) {
                case TEXT -> "В текста може да има полета в скоби: „Цена: {цена}“, "
                        + "„Годен до {годен_до}“.";
                case FIELD -> "Стойността на полето от артикула. Дълго име се пренася "
                        + "на нов ред в кутията.";
                case BARCODE -> "12–13 цифри стават EAN-13, 7–8 - EAN-8, друго - Code 128. "
                        + "Шрифтът е на цифрите отдолу.";
                case QR -> "Поле от артикула или каквото и да е текст - адрес на сайт например.";
                case LINE -> "Височината е дебелината на линията.";
                case RECT -> "Рамка с тънка черна линия, без запълване.";
                case IMAGE -> "Картинката запълва кутията, без да се разтяга. Термопринтерът печата "
                        + "само черно: „Черно-бяло“ за лого и надписи, „Точков растер“ за снимка. На екрана е точно както ще излезе.";
            });
        } finally {
            filling = false;
        }
    }

    /**
     * Builds a new element from the current control values. Any blank, unparsable or negative
     * number, or a point size of 0, leaves the element unchanged until the input becomes valid
     * again.
     */
    private void apply() {
        if (filling || element == null) {
            return;
        }
        Double x = parse(xField.getText());
        Double y = parse(yField.getText());
        Double w = parse(wField.getText());
        Double h = parse(hField.getText());
        Double pt = parse(fontField.getText());
        if (x == null || y == null || w == null || h == null || pt == null || pt <= 0) {
            return; // междинно, невалидно въведено - чакаме
        }
        LabelElement.Kind kind = element.kind();
        String text;
        text = switch (kind) {
            case TEXT -> textArea.getText();
            // The chosen title is turned back into a field key. If it is not a known field, QR
            // keeps the typed text as it is, while FIELD and BARCODE keep their previous text.
            case FIELD, BARCODE, QR -> {
                String picked = fieldBox.getValue() == null ? "" : fieldBox.getValue();
                String key = LabelFields.keyOf(picked);
                yield key != null ? key : (kind == LabelElement.Kind.QR ? picked : element.text());
            }
            case LINE, RECT, IMAGE -> "";
        };
        // If no title matches, for example when the box is empty, the alignment falls back to
        // LEFT.
        LabelElement.Align align = LabelElement.Align.LEFT;
        for (LabelElement.Align candidate : LabelElement.Align.values()) {
            if (candidate.title().equals(alignBox.getValue())) {
                align = candidate;
            }
        }
        LabelElement changed = element.edited(x, y, w, h, text, pt, boldCheck.isSelected(),
                align, showTextCheck.isSelected());
        // Threshold and mode apply only to an image that has a picture. parse already rejects
        // negative values, so only values from 0 to 100 pass. Otherwise the whole edit is dropped,
        // size changes included.
        if (kind == LabelElement.Kind.IMAGE && element.picture() != null) {
            Double threshold = parse(thresholdField.getText());
            if (threshold == null || threshold > 100) {
                return; // невалиден праг - чакаме, както размерите най-горе
            }
            LabelPicture.Mode mode = LabelPicture.Mode.BW;
            for (LabelPicture.Mode candidate : LabelPicture.Mode.values()) {
                if (candidate.title().equals(modeBox.getValue())) {
                    mode = candidate;
                }
            }
            LabelPicture picture = element.picture();
            // withMode is called only when the mode actually changes.
            if (mode != picture.printMode()) {
                picture = picture.withMode(mode);
            }
            // The threshold is rounded to a whole number, so 62.5 becomes 63.
            changed = changed.withPicture(picture.withThreshold(
                    (int) Math.round(threshold)));
        }
        // Typing "10,0" where "10" stood produces an equal element, so no callback fires and the
        // held element stays the same.
        if (!changed.equals(element)) {
            element = changed;
            if (onEdit != null) {
                onEdit.accept(changed);
            }
        }
    }

    /**
     * Returns null for blank or unparsable text and for negative numbers. A comma counts as the
     * decimal point, so " 12,5 " gives 12.5 and "-1" gives null.
     */
    static Double parse(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            double value = Double.parseDouble(text.strip().replace(',', '.'));
            return value < 0 ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static TextField mm() {
        TextField field = new TextField();
        field.setPrefWidth(62);
        return field;
    }

    private static Label word(String text) {
        Label label = new Label(text);
        label.setMinWidth(Region.USE_PREF_SIZE);
        return label;
    }

    /**
     * Makes a label wrap in the muted style. Its minimum height follows its preferred height, so
     * wrapped lines are not cut off.
     */
    private static Label note(Label label) {
        label.setWrapText(true);
        label.setMinHeight(Region.USE_PREF_SIZE);
        label.getStyleClass().add("text-muted");
        return label;
    }

    private static Node labelled(String title, Node control) {
        return new VBox(3, new Label(title), control);
    }

    /**
     * Sets both visible and managed, so a hidden node takes no space in its parent.
     */
    private static void visible(Node node, boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }
}
