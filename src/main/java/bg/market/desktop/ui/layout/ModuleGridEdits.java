/*
 * Builds the inspector rows for the article-form mesh, but only for nodes that have a mesh key. A
 * form-wide toggle comes first; when the form grid is empty, that toggle is all that is shown.
 * With the mesh on, it adds column, width, position and row editors for the picked field, followed
 * by the shared gap row. Every editor change rebuilds a complete Grid from the current values of
 * all four controls and writes it into the node's look through panel.host.change, so one edit
 * replaces the whole cell. The returned flag reports whether the cell rows were added.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.looks.ArticleFormFields;
import bg.market.desktop.ui.looks.GridFractions;
import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.ModuleLookDoc;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Inspector rows for the article-form mesh: the mesh toggle, then the picked
 * field's column, width, position and row, and the shared gap.
 */
final class ModuleGridEdits {

    /**
     * Static helpers only; never instantiated.
     */
    private ModuleGridEdits() {
    }

    /**
     * The mesh rows, only for nodes with a mesh key. Returns whether the cell
     * rows were added (the mesh is on).
     */
    static boolean rows(NodeLookPanel panel, Node node) {
        LookKey key = ArticleFormFields.meshKey(node);
        if (key == null) {
            // Nodes outside the mesh get no rows at all.
            return false;
        }
        ModuleLookDoc doc = panel.host.doc();
        // mesh on/off for the whole form
        boolean meshOn = !doc.formGrid().empty();
        ToggleButton meshToggle = new ToggleButton(meshOn
                ? "Мрежа за формата: Вкл" : "Мрежа за формата: Изкл");
        meshToggle.setSelected(meshOn);
        // Switching on writes a FormGrid built with 16; switching off passes null, which is handed
        // to withFormGrid.
        meshToggle.setOnAction(e -> panel.host.change(d -> d.withFormGrid(meshToggle.isSelected()
                ? new ModuleLookDoc.FormGrid(16) : null)));
        panel.addRow("Мрежа за формата", meshToggle);
        if (!meshOn) {
            // With the mesh off, only the toggle row is shown.
            return false;
        }
        ModuleLookDoc.NodeLook look = panel.host.look(node);
        ModuleLookDoc.Grid grid = look == null ? null : look.grid();

        ComboBox<Integer> column = new ComboBox<>(FXCollections.observableArrayList(0, 1, 2));
        column.setConverter(columnLabels());
        // Out-of-range stored columns are pulled into 0..2, e.g. a stored 5 shows as 2 and a
        // stored -1 as 0.
        column.setValue(grid == null ? 0 : Math.max(0, Math.min(2, grid.col())));

        TextField rowField = NodeLookPanel.tagged(new TextField(
                String.valueOf(grid == null ? 0 : grid.row())), "grid:row");
        rowField.setPrefColumnCount(3);

        ComboBox<Integer> width = new ComboBox<>(
                FXCollections.observableArrayList(GridFractions.WIDTHS));
        width.setConverter(fractionLabels());
        // A missing grid defaults to full width (12); a stored width goes through
        // GridFractions.clamp before it is shown.
        width.setValue(grid == null ? 12 : GridFractions.clamp(grid.w()));

        ComboBox<Integer> pos = new ComboBox<>(FXCollections.observableArrayList(1, 2, 3, 4));
        // Positions are kept within 1..4, e.g. a stored 7 shows as 4.
        pos.setValue(grid == null ? 1 : Math.max(1, Math.min(4, grid.pos())));

        // Reads the controls when run, not when built. Row text that cannot be parsed gives 0,
        // negatives become 0 and fractions are truncated, e.g. "2.7" gives 2 and "-3" gives 0.
        Runnable write = () -> {
            Double row = PropertyPanel.parse(rowField.getText());
            ModuleLookDoc.Grid next = new ModuleLookDoc.Grid(
                    column.getValue(),
                    row == null ? 0 : Math.max(0, row.intValue()),
                    width.getValue(), pos.getValue());
            panel.host.change(d -> d.withNode(key, l -> {
                ModuleLookDoc.grid(l, next);
                return l;
            }));
        };
        column.setOnAction(e -> write.run());
        width.setOnAction(e -> write.run());
        pos.setOnAction(e -> write.run());
        // The row field writes only when its text is committed, not on each keystroke.
        NodeLookPanel.commit(rowField, text -> write.run());

        Button left = new Button("◀");
        Button right = new Button("▶");
        // The arrow buttons step the position by one inside 1..4 and write the result.
        left.setOnAction(e -> {
            if (pos.getValue() > 1) { pos.setValue(pos.getValue() - 1); write.run(); }
        });
        right.setOnAction(e -> {
            if (pos.getValue() < 4) { pos.setValue(pos.getValue() + 1); write.run(); }
        });
        // Sets the starting state of the arrows; the listener below keeps them in step and
        // disables both when the value is null.
        left.setDisable(pos.getValue() <= 1);
        right.setDisable(pos.getValue() >= 4);
        pos.valueProperty().addListener((o, was, now) -> {
            left.setDisable(now == null || now <= 1);
            right.setDisable(now == null || now >= 4);
        });

        HBox cell = new HBox(6,
                new Label("Колона"), column,
                new Label("Ширина"), width,
                new Label("Позиция"), left, pos, right,
                new Label("Ред"), rowField);
        cell.setAlignment(Pos.CENTER_LEFT);
        panel.addRow("Мрежа", cell);
        gapRow(panel, doc);
        return true;
    }

    /**
     * The single gap dial: the distance between all fields and between the three
     * columns - one value for the whole shop, not per node. An empty entry
     * clears it.
     */
    private static void gapRow(NodeLookPanel panel, ModuleLookDoc doc) {
        // A null gap is shown as an empty field.
        Integer gap = doc.formGrid().gap();
        TextField gapField = NodeLookPanel.tagged(new TextField(
                gap == null ? "" : String.valueOf(gap)), "grid:gap");
        gapField.setPrefColumnCount(4);
        // Empty or unparseable text gives a null gap and a fraction is truncated; a new FormGrid
        // holding only this gap replaces the doc's form grid.
        NodeLookPanel.commit(gapField, text -> {
            Double value = PropertyPanel.parse(text);
            panel.host.change(d -> d.withFormGrid(new ModuleLookDoc.FormGrid(
                    value == null ? null : value.intValue())));
        });
        Label gapHint = new Label("Разстоянието между всички полета и между трите "
                + "колони - за целия магазин.");
        gapHint.getStyleClass().add("text-muted");
        gapHint.setWrapText(true);
        panel.addRow("Разстояние", new VBox(4, gapField, gapHint));
    }

    /** The column combo's labels ("Колона 1" to "Колона 3"). */
    private static StringConverter<Integer> columnLabels() {
        return new StringConverter<>() {
            @Override
            public String toString(Integer i) {
                return i == null ? "" : "Колона " + (i + 1);
            }

            @Override
            public Integer fromString(String text) {
                // Any unknown label maps back to column 0.
                return switch (text) {
                    case "Колона 2" -> 1;
                    case "Колона 3" -> 2;
                    default -> 0;
                };
            }
        };
    }

    /** The width combo's fraction labels ("1/4" instead of bare "3"). */
    private static StringConverter<Integer> fractionLabels() {
        return new StringConverter<>() {
            @Override
            public String toString(Integer w) {
                // Only 3, 4 and 6 get their own fraction; any other width, such as 12, is shown as
                // "1/1".
                return w == null ? "" : w == 3 ? "1/4" : w == 4 ? "1/3" : w == 6 ? "1/2" : "1/1";
            }

            @Override
            public Integer fromString(String text) {
                // Unknown text maps back to full width, 12.
                return switch (text) {
                    case "1/4" -> 3;
                    case "1/3" -> 4;
                    case "1/2" -> 6;
                    default -> 12;
                };
            }
        };
    }
}
