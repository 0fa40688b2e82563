/*
 * Builds the card for entering company details: a title, an explanation, five labelled text fields
 * in a grid, and two buttons. Each field is put into a map under its key as it is added, and the
 * map's size at that moment gives its grid row. details() reads the fields back into a
 * CompanyDetails, which strips them. Save passes that value to onSave, while Later only runs
 * onLater. field, saveButton and laterButton give callers the controls.
 */
package bg.market.desktop.firststart;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Карта за въвеждане на данните за фирмата.
 */
public final class CompanyDetailsView extends StackPane {

    /** Ключовете на полетата, за {@link #field(String)}. */
    public static final String FIRM = "firm";
    public static final String EIK = "eik";
    public static final String MOL = "mol";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";

    static final String TITLE = "Данни за фирмата";

    /** Обяснението под заглавието. */
    static final String WHY = "Попълването не е задължително. Фирмите и лицата, които не са попълнили "
            + "данните си, не могат да надградят програмата и нямат поддръжка. Докато попълвате, "
            + "програмата се подготвя за работа.";

    /**
     * Keys are the public constants. Adding the same key twice would take a new row but replace
     * the map entry, so the first field could no longer be reached.
     */
    private final Map<String, TextField> fields = new LinkedHashMap<>();
    private final Button save = new Button("Запази");
    private final Button later = new Button("По-късно");

    /**
     * @param onSave  получава въведените данни при "Запази"
     * @param onLater изпълнява се при "По-късно"
     */
    public CompanyDetailsView(CompanyDetails shown, Consumer<CompanyDetails> onSave, Runnable onLater) {
        getStyleClass().add("login-view");

        Label title = new Label(TITLE);
        title.getStyleClass().add("title-2");
        Label why = new Label(WHY);
        why.getStyleClass().add("text-muted");
        why.setWrapText(true);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        add(grid, FIRM, "Фирма", shown.firm(), "напр. Магазин ЕООД");
        add(grid, EIK, "ЕИК", shown.eik(), "9 или 13 цифри");
        add(grid, MOL, "МОЛ", shown.mol(), "име и фамилия");
        add(grid, PHONE, "Телефон", shown.phone(), "");
        add(grid, EMAIL, "Имейл", shown.email(), "");

        save.getStyleClass().add("accent");
        // The default button fires on Enter and the cancel button fires on Escape, anywhere in the
        // scene.
        save.setDefaultButton(true);
        // Unlimited maximum width plus ALWAYS grow lets Save take the row width that Later leaves.
        save.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(save, Priority.ALWAYS);
        // details() runs at click time, so onSave gets what is typed then, not the initial values.
        save.setOnAction(e -> onSave.accept(details()));

        later.setCancelButton(true);
        later.setOnAction(e -> onLater.run());

        HBox buttons = new HBox(8, save, later);
        VBox card = new VBox(10, title, why, grid, buttons);
        card.setPadding(new Insets(24));
        // Equal preferred and maximum widths keep the card at 440 so the StackPane does not
        // stretch it.
        card.setPrefWidth(440);
        card.setMaxWidth(440);
        getChildren().add(card);
    }

    private void add(GridPane grid, String key, String caption, String value, String prompt) {
        TextField field = new TextField(value);
        field.setPromptText(prompt);
        field.setPrefColumnCount(22);
        GridPane.setHgrow(field, Priority.ALWAYS);
        // The row is read before the put, so firm lands in row 0 and email in row 4, with captions
        // in column 0 and fields in column 1.
        int row = fields.size();
        grid.add(new Label(caption), 0, row);
        grid.add(field, 1, row);
        fields.put(key, field);
    }

    /** Въведеното в полетата в момента. */
    public CompanyDetails details() {
        return new CompanyDetails(fields.get(FIRM).getText(), fields.get(EIK).getText(),
                fields.get(MOL).getText(), fields.get(PHONE).getText(), fields.get(EMAIL).getText());
    }

    /** Поле по ключ. */
    public TextField field(String key) {
        // Gives null for a key not among the five constants.
        return fields.get(key);
    }

    public Button saveButton() {
        return save;
    }

    public Button laterButton() {
        return later;
    }
}
