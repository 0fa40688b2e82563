package bg.market.desktop.ui.till;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The small form that adds a new article from the till: barcode and PLU, screen name, price, VAT
 * group and a sold-by-weight box. Each row is tagged with its row key under {@code "till.row"}.
 */
public final class TillNewArticleForm {

    public static final String BARCODE = "barcode";
    public static final String NAME = "name";
    public static final String PRICE = "price";
    public static final String VAT = "vat";
    public static final String WEIGHT = "weight";

    /** The row keys, top to bottom. */
    public static final List<String> ROWS = List.of(BARCODE, NAME, PRICE, VAT, WEIGHT);

    public static final String NOTE = "Покупната цена, групата и останалото се попълват после в Артикули - дотогава артикулът стои като \u201Eчака корекция\u201C.";

    private TillNewArticleForm() {}

    /** Hides the cancel button of the dialog. */
    public static void withoutCancel(DialogPane pane) {
        // Only buttons of cancel-type data are hidden; unmanaged as well as invisible so the
        // others close the gap.
        for (ButtonType type : pane.getButtonTypes())
            if (type.getButtonData().isCancelButton()
                    && pane.lookupButton(type) instanceof Button button) {
                button.setVisible(false);
                button.setManaged(false);
            }
    }

    /** The assembled form: the field grid, the problem label and a note below. */
    public static VBox content(TextField ean, TextField plu, Node plu10,
            TextField name, TextField price, Node vatPicker, CheckBox byWeight, Label problem) {
        HBox scan = new HBox(8, ean, new Label("PLU"), plu, plu10);
        scan.setAlignment(Pos.CENTER_LEFT);
        // The barcode field takes the spare width; PLU and the PLU10 node keep their preferred
        // size.
        HBox.setHgrow(ean, Priority.ALWAYS);

        // A grid keeps the captions in one column and the inputs in another.
        GridPane fields = new GridPane();
        fields.setHgap(10);
        fields.setVgap(8);
        row(fields, 0, BARCODE, new Label("Баркод"), scan);
        row(fields, 1, NAME, new Label("Екранно име *"), name);
        row(fields, 2, PRICE, new Label("Цена € *"), price);
        row(fields, 3, VAT, new Label("ДДС група"), vatPicker);
        // The checkbox has no caption, so it goes in the input column with the row key set
        // directly.
        byWeight.getProperties().put("till.row", WEIGHT);
        fields.add(byWeight, 1, 4);

        problem.setStyle("-fx-text-fill: #9B1C1C; -fx-font-weight: bold;");
        problem.setWrapText(true);
        Label note = new Label(NOTE);
        note.setWrapText(true);
        note.getStyleClass().add("text-muted");
        // The problem label sits between fields and note; with wrapping it can grow without
        // widening the 600 px form.
        VBox body = new VBox(10, fields, problem, note);
        body.setPadding(new Insets(4, 0, 0, 0));
        body.setPrefWidth(600);
        return body;
    }

    public static TextField field(String text, String prompt) {
        TextField field = new TextField(text);
        field.setPromptText(prompt);
        field.setPrefWidth(300);
        return field;
    }

    private static void row(GridPane grid, int at, String key, Node caption, Node input) {
        // Caption and input carry the same key, so a row can be found or hidden as a pair.
        caption.getProperties().put("till.row", key);
        input.getProperties().put("till.row", key);
        grid.addRow(at, caption, input);
    }
}
