/*
 * Builds the palette editing panel from a TillLayout snapshot, with one grid row per palette
 * colour and action buttons underneath. Every edit is sent to Editing.change as a function from a
 * layout to a new layout built with LayoutEdits, so this panel never changes a layout itself. The
 * unchanged-value checks compare against the colour captured when show ran.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.LayoutEdits;
import bg.market.desktop.ui.till.TillLayout;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * The colour palette of the layout: numbered colours, each shown as
 * number + colour-picker + hex + name, with a usage count, plus buttons to
 * add a colour (disabled when no number is free) and to add the neon colours.
 * Colours are shared across the layout's objects, so an edit here recolours
 * every object using the number.
 */
final class PaletteEditor extends VBox {

    /**
     * Receives every palette edit as a layout-to-layout function.
     */
    private final Editing editing;

    PaletteEditor(Editing editing) {
        super(6);
        this.editing = editing;
    }

    void show(TillLayout layout) {
        // Clearing first makes each call to show replace the previous rows instead of appending to
        // them.
        getChildren().clear();

        Label hint = new Label("Смяната на цвят тук сменя всички полета с неговия номер.");
        hint.setWrapText(true);
        hint.getStyleClass().add("text-muted");

        GridPane grid = new GridPane();
        grid.setHgap(4);
        grid.setVgap(3);

        int row = 0;
        for (TillLayout.PaletteColour colour : layout.palette()) {
            // The row's palette number is captured here so every handler below edits this number,
            // whatever its row position.
            int number = colour.number();

            Label numberLabel = new Label(Integer.toString(number));
            numberLabel.setMinWidth(20);
            numberLabel.setAlignment(Pos.CENTER_RIGHT);

            ColorPicker picker = new ColorPicker(Color.web(colour.hex()));
            picker.getStyleClass().add("button");
            picker.setStyle("-fx-color-label-visible: false; -fx-padding: 1;");
            picker.setMaxWidth(34);
            picker.setPrefWidth(34);
            // A picked colour is written straight to this palette number, with no unchanged-value
            // check.
            picker.setOnAction(e -> editing.change(l -> LayoutEdits.paletteColour(l, number,
                    ColourField.hex(picker.getValue()))));

            TextField hex = new TextField(colour.hex());
            hex.setPrefColumnCount(6);
            hex.setMinWidth(72);
            // Trims the text, then ignores it if it equals the stored hex ignoring case. Text that
            // is not six hex digits with an optional leading # only gets a red border. Valid text
            // is stored with a leading #: "ff8800" becomes "#ff8800", while "#FF8800" against a
            // stored "#ff8800" does nothing.
            Runnable commitHex = () -> {
                String typed = hex.getText() == null ? "" : hex.getText().trim();
                if (typed.equalsIgnoreCase(colour.hex())) {
                    return;
                }
                if (!typed.matches("#?[0-9a-fA-F]{6}")) {
                    hex.setStyle("-fx-border-color: #c0392b; -fx-border-width: 1;");
                    return;
                }
                editing.change(l -> LayoutEdits.paletteColour(l, number,
                        typed.startsWith("#") ? typed : "#" + typed));
            };
            hex.setOnAction(e -> commitHex.run());
            // Leaving the field also commits, so tabbing away saves the typed hex as Enter does.
            hex.focusedProperty().addListener((obs, was, focused) -> {
                if (!focused) {
                    commitHex.run();
                }
            });

            TextField name = new TextField(colour.name());
            name.setMinWidth(60);
            GridPane.setHgrow(name, Priority.ALWAYS);
            Runnable commitName = () -> {
                String typed = name.getText() == null ? "" : name.getText().trim();
                // A name that is unchanged or longer than 60 characters after trimming is dropped
                // without feedback; an empty name is accepted.
                if (!typed.equals(colour.name()) && typed.length() <= 60) {
                    editing.change(l -> LayoutEdits.paletteName(l, number, typed));
                }
            };
            name.setOnAction(e -> commitName.run());
            name.focusedProperty().addListener((obs, was, focused) -> {
                if (!focused) {
                    commitName.run();
                }
            });

            // The count shows as ×N, or a dash when the colour is unused. The tooltip lists each
            // use on its own line.
            List<String> uses = LayoutEdits.uses(layout, number);
            Label used = new Label(uses.isEmpty() ? "–" : "×" + uses.size());
            used.getStyleClass().add("text-muted");
            used.setMinWidth(26);
            used.setTooltip(new Tooltip(uses.isEmpty() ? "Не се ползва."
                    : "Ползва се за:\n" + String.join("\n", uses)));

            grid.addRow(row++, numberLabel, picker, hex, name, used);
        }

        Button add = new Button("+ Нов цвят");
        // freePaletteNumber returns 0 when no number is free, so the button starts disabled.
        add.setDisable(LayoutEdits.freePaletteNumber(layout) == 0);
        add.setTooltip(new Tooltip("Палитрата побира до 40 цвята."));
        add.setOnAction(e -> editing.change(l -> {
            // The free number is looked up again in the layout handed to the change, not the shown
            // one. If none is free, that layout is returned unchanged; otherwise the new colour
            // starts as grey #808080.
            int free = LayoutEdits.freePaletteNumber(l);
            return free == 0 ? l : LayoutEdits.paletteColour(l, free, "#808080");
        }));

        Button addNeon = new Button("+ Неонови цветове");
        // Applies addNeonColours to the shown layout and disables the button when the result
        // equals it, meaning there is nothing to add.
        addNeon.setDisable(LayoutEdits.addNeonColours(layout).equals(layout));
        addNeon.setTooltip(new Tooltip(
                "Добавя неоновите цветове (циан, розов, зелен, жълт, оранжев, лилав), "
                + "които няма в палитрата - за лампата по „Приключи“."));
        addNeon.setOnAction(e -> editing.change(LayoutEdits::addNeonColours));

        HBox actions = new HBox(6, add, addNeon);
        actions.setPadding(new Insets(4, 0, 0, 0));

        // The hint goes above the grid and the buttons go last.
        getChildren().addAll(hint, grid, actions);
    }
}
