/*
 * Builds the JavaFX controls for journal forms, each tied to an answer key in the pane's draft.
 * Most editable controls route their change listener through answer, which skips changes while the
 * pane refills, otherwise runs the setter, reports the key as changed to the draft and asks the
 * pane to refresh its marks. Text, area, date and choice controls also call mark, which tints a
 * field whose key has a source in the draft and shows that source as a tooltip; the first edit
 * clears the tint. When the pane is read-only, fields are made uneditable or disabled, and
 * sourcesNote summarises per step which answers came from which source.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.HaccpCodes;
import bg.market.desktop.haccp.HaccpDraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

/**
 * Полетата на формите от журнала, вързани към черновата.
 */
final class HaccpFields {

    private final HaccpPane pane;

    HaccpFields(HaccpPane pane) {
        this.pane = pane;
    }

    /**
     * Записва промяната в черновата, освен докато формата се попълва наново.
     */
    void answer(String key, Runnable change) {
        // Filling the form sets control values, which fires these same listeners; returning here
        // keeps those writes out of the draft and out of its changed keys.
        if (pane.refilling) {
            return;
        }
        // The new value is stored before the key is reported changed and marks are refreshed.
        change.run();
        pane.draft.changed(key);
        pane.refreshMarks();
    }

    TextField text(String value, Consumer<String> set, String key, String prompt) {
        TextField field = new TextField(value == null ? "" : value);
        if (prompt != null) {
            field.setPromptText(prompt);
        }
        field.setEditable(!pane.readOnly());
        field.setMaxWidth(Double.MAX_VALUE);
        field.textProperty().addListener((o, w, v) -> {
            answer(key, () -> set.accept(HaccpForms.blankToNull(v)));
            // Any edit drops the inline tint set by mark; the tooltip naming the source stays
            // installed.
            field.setStyle("");
        });
        mark(field, key);
        return field;
    }

    TextField whole(Integer value, Consumer<Integer> set, String key, String prompt) {
        TextField field = text(value == null ? null : String.valueOf(value),
                v -> set.accept(v == null ? null : Integer.valueOf(v)), key, prompt);
        // The filter rejects any edit whose resulting text is not zero to four digits: "2024"
        // passes, while "12a" or "20245" are refused, so the setter's Integer.valueOf only sees
        // digits or null.
        field.setTextFormatter(new TextFormatter<>(
                change -> change.getControlNewText().matches("\\d{0,4}") ? change : null));
        return field;
    }

    TextArea area(String value, Consumer<String> set, String key, int rows) {
        TextArea area = new TextArea(HaccpForms.nz(value));
        area.setPrefRowCount(rows);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the area is not shrunk below its
        // preferred row count.
        area.setMinHeight(Double.NEGATIVE_INFINITY);
        area.setWrapText(true);
        area.setEditable(!pane.readOnly());
        area.textProperty().addListener((o, w, v) -> {
            answer(key, () -> set.accept(HaccpForms.blankToNull(v)));
            area.setStyle("");
        });
        mark(area, key);
        return area;
    }

    /**
     * Оцветява поле, попълнено от програмата, и показва източника в подсказка.
     */
    void mark(Region field, String key) {
        // A null key skips the lookup, leaving the field unstyled.
        String source = key == null ? null : pane.draft.sources().get(key);
        if (source != null) {
            field.setStyle("-fx-background-color: #fff8e1; -fx-background-insets: 0; -fx-background-radius: 3;");
            Tooltip.install(field, new Tooltip(source));
        }
    }

    /** Календар за дата, пазена като ISO текст. */
    DatePicker date(String iso, Consumer<String> set, String key) {
        DatePicker picker = datePicker();
        picker.setValue(HaccpChecks.date(iso));
        picker.setDisable(pane.readOnly());
        picker.valueProperty().addListener((o, w, v) -> {
            // LocalDate.toString gives ISO-8601 text, the same form the draft keeps and date(iso)
            // reads back.
            answer(key, () -> set.accept(v == null ? null : v.toString()));
            picker.setStyle("");
        });
        mark(picker, key);
        return picker;
    }

    /** Празен календар във формат дд.мм.гггг. */
    static DatePicker datePicker() {
        DatePicker picker = new DatePicker();
        picker.setConverter(DateBoxes.lenient());
        picker.setPromptText("дд.мм.гггг");
        picker.setMaxWidth(Double.MAX_VALUE);
        return picker;
    }

    CheckBox check(String text, boolean value, Consumer<Boolean> set, String key) {
        CheckBox box = new CheckBox(text);
        box.setSelected(value);
        box.setDisable(pane.readOnly());
        // Unlike the other controls, a check box gets no source mark and no style reset.
        box.selectedProperty().addListener((o, w, v) -> answer(key, () -> set.accept(v)));
        return box;
    }

    /** Изборът показва етикетите, а записва кода. */
    ComboBox<String> choice(Map<String, String> codes, String value, Consumer<String> set, String key) {
        // Items are the labels in codes; the stored code is turned into its label for display, and
        // the listener maps the chosen label back to a code before storing it.
        ComboBox<String> box = new ComboBox<>(FXCollections.observableArrayList(codes.values()));
        box.setMaxWidth(Double.MAX_VALUE);
        box.setValue(value == null ? null : HaccpCodes.label(codes, value));
        box.setDisable(pane.readOnly());
        box.valueProperty().addListener((o, w, v) -> {
            answer(key, () -> set.accept(HaccpCodes.codeOf(codes, v)));
            box.setStyle("");
        });
        mark(box, key);
        return box;
    }

    ComboBox<HaccpDtos.RoomDto> roomBox() {
        ComboBox<HaccpDtos.RoomDto> box = new ComboBox<>(FXCollections.observableArrayList(pane.data.rooms));
        box.setMaxWidth(Double.MAX_VALUE);
        box.setPromptText(pane.data.rooms.isEmpty() ? "първо въведи помещенията" : "избери");
        // fromString is used only by an editable combo box, and this one keeps the default
        // non-editable state.
        box.setConverter(new StringConverter<>() {
            @Override
            public String toString(HaccpDtos.RoomDto room) {
                return room == null ? "" : room.name();
            }

            @Override
            public HaccpDtos.RoomDto fromString(String s) {
                return null;
            }
        });
        return box;
    }

    /** Бележка кои отговори от стъпката са попълнени от програмата и откъде. */
    Node sourcesNote(HaccpChecks.Step step) {
        // A LinkedHashMap keeps sources in first-seen order: keys a, b, c with sources X, Y, X
        // give "a, c - X; b - Y".
        Map<String, List<String>> bySource = new LinkedHashMap<>();
        for (String key : HaccpDraft.keysOf(step)) {
            String source = pane.draft.sources().get(key);
            if (source != null) {
                bySource.computeIfAbsent(source, s -> new ArrayList<>()).add(HaccpForms.answerName(key));
            }
        }
        if (bySource.isEmpty()) {
            // An unmanaged empty region takes no layout space, yet callers still receive a node to
            // add.
            Region none = new Region();
            none.setManaged(false);
            return none;
        }
        List<String> parts = new ArrayList<>();
        bySource.forEach((source, names) -> parts.add(String.join(", ", names) + " - " + source));
        Label note = HaccpForms.muted("Попълнено от програмата (провери и запази): " + String.join("; ", parts) + ".");
        note.setStyle(note.getStyle() + " -fx-font-size: 11px;");
        // Holding the minimum at the preferred height lets the wrapped note keep all its lines.
        note.setMinHeight(Double.NEGATIVE_INFINITY);
        return note;
    }

}
