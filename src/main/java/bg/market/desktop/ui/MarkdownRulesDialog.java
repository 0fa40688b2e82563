/*
 * A dialog that shows the markdown rules in a grid of per-category rows and a grid of general
 * settings, and optionally saves them back. The constructor builds one Row per category, with the
 * use-by and best-before defaults appended last, and calls fill() to load the settings and record
 * the opened rules in shown. When editable, the save button runs read(), which parses every field
 * and, through MarkdownRulesEdit, rebuilds a full rules body from shown plus the edits. The result
 * is sent by PUT through the view, and the dialog closes only when that call succeeds.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.MarkdownDtos;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Shows the markdown rules: steps and thresholds per category and the general
 * settings. When editable, saving sends the edited rules back to the server;
 * otherwise the fields are disabled and the dialog only closes.
 */
final class MarkdownRulesDialog extends Dialog<ButtonType> {

    /**
     * Owner of the dialog; it supplies the window, the API client, runAsync and the status line
     * used after saving.
     */
    private final WarehouseView view;
    /**
     * Filled in the same order as the grid: the ordinary categories, then use-by, then
     * best-before. MarkdownRulesEdit.rules takes the last two entries as those defaults, so this
     * order must be kept.
     */
    private final List<Row> rows = new ArrayList<>();
    // The rules as opened; read() takes the settings not on the screen from here.
    private MarkdownDtos.MarkdownRules shown;

    private final TextField lookback = small();
    private final TextField window = small();
    private final TextField perishableWindow = small();
    private final TextField perishableAfter = small();
    private final TextField shortShelfLife = small();
    private final TextField minDays = small();
    private final TextField borderline = small();
    private final TextField reviewDays = small();
    private final TextField validityAfter = small();
    /**
     * Shows the message of a field rejected by read() or the failure text of the save call; the
     * dialog stays open while it shows.
     */
    private final Label error = new Label();

    /**
     * Keeps the category as opened next to its editors, so read() can carry over the key, groups
     * and other fields that have no editor.
     */
    private record Row(MarkdownDtos.Category category, TextField warn, TextField red,
                       TextField steps, CheckBox manual) {
    }

    MarkdownRulesDialog(WarehouseView view, MarkdownDtos.MarkdownRules rules, boolean editable) {
        this.view = view;
        setTitle("Правила за намаленията");
        setHeaderText(editable
                ? "Стъпките и праговете по категории - по подразбиране са от практиката (Lidl, Migros, Coop), не от закона."
                : "Правилата се променят от управителя.");
        // The owner window is set only when the view is already in a scene; otherwise the dialog
        // opens without an owner.
        if (view.getScene() != null) {
            initOwner(view.getScene().getWindow());
        }

        // One row per category, then the use-by and best-before defaults.
        GridPane categories = new GridPane();
        categories.setHgap(8);
        categories.setVgap(4);
        categories.addRow(0, bold("Категория"), bold("Жълто при ≤ дни"), bold("Червено при ≤ дни"),
                bold("Стъпки „дни:%“"), bold("Само на ръка"));
        // A new list is built so that adding the two defaults leaves rules.categories() untouched;
        // grid row 0 is the header, so categories start at row 1.
        List<MarkdownDtos.Category> all = new ArrayList<>(rules.categories());
        all.add(rules.useByDefault());
        all.add(rules.bestBeforeDefault());
        int r = 1;
        for (MarkdownDtos.Category c : all) {
            TextField warn = small();
            warn.setText(String.valueOf(c.warnDays()));
            TextField red = small();
            red.setText(String.valueOf(c.redDays()));
            // Steps are shown as "days:percent" pairs joined by spaces, e.g. steps (5, 20) and (2,
            // 30) become "5:20 2:30". MarkdownRulesEdit.steps compares the edited text with this
            // form to see whether anything changed.
            TextField steps = new TextField(MarkdownRulesEdit.text(c.steps()));
            steps.setPrefWidth(200);
            CheckBox manual = new CheckBox();
            manual.setSelected(c.manual());
            Label title = new Label(c.title());
            // The tooltip listing the category's groups is added only when the category has
            // groups.
            if (!c.groups().isEmpty()) {
                title.setTooltip(new Tooltip(String.join(", ", c.groups())));
            }
            for (Node n : List.of(warn, red, steps, manual)) {
                n.setDisable(!editable);
            }
            categories.addRow(r++, title, warn, red, steps, manual);
            rows.add(new Row(c, warn, red, steps, manual));
        }

        GridPane general = new GridPane();
        general.setHgap(8);
        general.setVgap(4);
        int g = 0;
        general.addRow(g++, new Label("Продажби на ден - от последните, дни:"), lookback);
        general.addRow(g++, new Label("Предишна цена - най-ниската за, дни (ЗЗП чл. 65 ал. 2):"), window);
        general.addRow(g++, new Label("... за бързо развалящи се до 04.02.2027, дни (потвърдете с КЗП):"),
                perishableWindow);
        general.addRow(g++, new Label("... за бързо развалящи се от 05.02.2027, дни (0 = цената преди намалението):"),
                perishableAfter);
        general.addRow(g++, new Label("„Кратък срок“ - партида с общ срок до, дни:"), shortShelfLife);
        general.addRow(g++, new Label("Предупреждение - на пазара по-малко от, дни (чл. 65 ал. 4):"), minDays);
        general.addRow(g++, new Label("„На ръба“ - очакваните продажби покриват поне (0..1):"), borderline);
        general.addRow(g++, new Label("„Най-добър до“ след датата - преглед най-много, дни:"), reviewDays);
        general.addRow(g++, new Label("Намаление след „Най-добър до“ - важи, дни:"), validityAfter);
        for (TextField f : List.of(lookback, window, perishableWindow, perishableAfter,
                shortShelfLife, minDays, borderline, reviewDays, validityAfter)) {
            f.setDisable(!editable);
        }
        // Sets shown as well as the texts; read() needs shown, so fill must run before any save.
        fill(rules);

        error.setStyle("-fx-text-fill: #c0392b;");
        error.setWrapText(true);
        VBox content = new VBox(12, categories, general, error);
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(780, 560);
        getDialogPane().setContent(scroll);

        if (editable) {
            ButtonType save = new ButtonType("Запази", ButtonBar.ButtonData.OK_DONE);
            getDialogPane().getButtonTypes().addAll(save, new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE));
            Button ok = (Button) getDialogPane().lookupButton(save);
            ok.getStyleClass().add("accent");
            // The action is consumed so that clicking save never closes the dialog by itself. A
            // field rejected by read() leaves the dialog open with its message, and only the
            // success callback calls close().
            ok.addEventFilter(ActionEvent.ACTION, event -> {
                event.consume();
                MarkdownDtos.MarkdownRules edited;
                try {
                    edited = read();
                } catch (IllegalArgumentException wrong) {
                    error.setText(wrong.getMessage());
                    return;
                }
                // The edited rules go to the settings endpoint. On success the status line reports
                // the save and the dialog closes; on failure the failure text appears in the error
                // label and the edits stay on screen.
                view.runAsync(() -> view.api.put("/api/inventory/markdowns/settings",
                                edited, MarkdownDtos.MarkdownRules.class),
                        saved -> {
                            view.showStatus("Правилата за намаленията са запазени.", false);
                            close();
                        },
                        failure -> error.setText(failure));
            });
        } else {
            getDialogPane().getButtonTypes().add(new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE));
        }
    }

    /**
     * A null integer setting is shown as an empty field. number() rejects empty text, so that
     * field must be filled in before a save can pass.
     */
    private void fill(MarkdownDtos.MarkdownRules rules) {
        shown = rules;
        lookback.setText(text(rules.salesLookbackDays()));
        window.setText(text(rules.previousPriceWindowDays()));
        perishableWindow.setText(text(rules.perishableWindowDays()));
        perishableAfter.setText(text(rules.perishableWindowDaysAfterChange()));
        shortShelfLife.setText(text(rules.perishableMaxShelfLifeDays()));
        minDays.setText(text(rules.minDaysOnMarket()));
        borderline.setText(rules.borderlineShare() == null ? "" : String.valueOf(rules.borderlineShare()));
        reviewDays.setText(text(rules.bestBeforeReviewMaxDays()));
        validityAfter.setText(text(rules.bestBeforeAfterDateValidityDays()));
    }

    /**
     * Parses the category rows first, then the general settings in argument order; the first bad
     * field throws IllegalArgumentException naming that field and nothing is sent. Any setting not
     * on the screen is copied from shown.
     */
    MarkdownDtos.MarkdownRules read() {
        List<MarkdownDtos.Category> categories = new ArrayList<>();
        for (Row r : rows) {
            MarkdownDtos.Category c = r.category();
            categories.add(MarkdownRulesEdit.category(c,
                    number(r.warn(), c.title()),
                    number(r.red(), c.title()),
                    r.steps().getText(),
                    r.manual().isSelected()));
        }
        return MarkdownRulesEdit.rules(shown, categories,
                number(lookback, "продажби"),
                number(window, "предишна цена"),
                number(perishableWindow, "бързо развалящи се"),
                number(perishableAfter, "след 05.02.2027"),
                number(shortShelfLife, "кратък срок"),
                number(minDays, "на пазара"),
                share(borderline),
                number(reviewDays, "преглед"),
                number(validityAfter, "важи"));
    }

    /**
     * Trims the text and accepts only whole numbers from 0 up. For example, " 7 " gives 7, while
     * "-1", "7.5" or "" throw IllegalArgumentException naming where. A negative value is turned
     * into a NumberFormatException so it takes the same message path as text that is not a number.
     */
    private static int number(TextField field, String where) {
        try {
            int value = Integer.parseInt(field.getText().trim());
            if (value < 0) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException wrong) {
            throw new IllegalArgumentException("„" + where + "“: цяло число от 0 нагоре.");
        }
    }

    /**
     * A comma is accepted as the decimal mark, so "0,75" gives 0.75. Both 0 and 1 themselves are
     * rejected, along with anything outside that range, and any failure gives the fixed message
     * for this field.
     */
    private static Double share(TextField field) {
        try {
            double value = Double.parseDouble(field.getText().trim().replace(',', '.'));
            if (value <= 0 || value >= 1) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException wrong) {
            throw new IllegalArgumentException("„На ръба“: число между 0 и 1, напр. 0,75.");
        }
    }

    /**
     * Turns null into empty text, so a missing setting shows as a blank field.
     */
    private static String text(Integer value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static TextField small() {
        TextField field = new TextField();
        field.setPrefWidth(70);
        return field;
    }

    private static Label bold(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold;");
        return label;
    }
}
