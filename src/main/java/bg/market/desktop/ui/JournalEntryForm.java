/*
 * Shows a dialog that fills in one food-safety journal entry from the journal's field list and
 * stores it through the API. open builds one input per field and keeps a reader for each field the
 * user is asked to fill now. The Save button filter collects the non-blank values, checks them
 * with problem, and only then sends them on a worker thread. The dialog closes only after the
 * server has stored the entry, and a shared flag tells that close apart from a cancel, so saved
 * and cancelled never both run.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.JournalEntryRequest;
import bg.market.desktop.dto.JournalEntryResponse;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** The dialog that fills one journal entry from the journal's form and sends it to the server. */
final class JournalEntryForm {

    private JournalEntryForm() {}

    /**
     * What the dialog fills: a new entry, or the waiting entry {@code entryId} with its values so far;
     * {@code batch} entries leave the measurements that are not due yet for later.
     */
    record Request(UUID journalId, String journalName, String subtitle, String instructions,
                   List<FoodSafetyDtos.JournalField> form, LocalTime scheduledTime, LocalDate entryDate,
                   UUID registerId, String author, boolean readOnly, UUID entryId,
                   List<FoodSafetyDtos.EntryValue> items, List<FoodSafetyDtos.DeliveryGoods> goods, String kind,
                   boolean batch, List<FoodSafetyDtos.LaterStepDue> steps) {
        /**
         * Null lists become empty, so open and problem can stream over form, items, goods and
         * steps without null checks.
         */
        Request {
            form = form == null ? List.of() : form;
            items = items == null ? List.of() : items;
            goods = goods == null ? List.of() : goods;
            steps = steps == null ? List.of() : steps;
        }

        /** A new entry. */
        Request(UUID journalId, String journalName, String subtitle, String instructions,
                List<FoodSafetyDtos.JournalField> form, LocalTime scheduledTime, LocalDate entryDate,
                UUID registerId, String author, boolean readOnly) {
            // A new entry has no entryId, so open will POST it rather than PUT; it also has no
            // earlier values and no kind, and it is not a batch.
            this(journalId, journalName, subtitle, instructions, form, scheduledTime, entryDate, registerId, author,
                    readOnly, null, List.of(), List.of(), null, false, List.of());
        }

        Request withKind(String kind) {
            return new Request(journalId, journalName, subtitle, instructions, form, scheduledTime, entryDate,
                    registerId, author, readOnly, entryId, items, goods, kind, batch, steps);
        }
    }

    /** A typed number with a decimal comma or point; null when blank or not a number. */
    static BigDecimal parseNumber(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            // Only the comma is swapped, so "12,5" becomes 12.5, but "1,234.5" turns into
            // "1.234.5", which BigDecimal rejects, giving null.
            return new BigDecimal(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Opens the form; {@code saved} gets the stored entry, {@code cancelled} runs when it is closed unsaved. */
    static void open(Window owner, ApiClient api, Request r, Consumer<JournalEntryResponse> saved, Runnable cancelled) {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (owner != null) dialog.initOwner(owner);
        dialog.setTitle(r.journalName());
        dialog.setHeaderText(r.subtitle());
        Map<String, String> before = new LinkedHashMap<>();
        r.items().forEach(i -> before.put(i.key(), i.value()));

        GridPane grid = HaccpForms.grid(2);
        Map<FoodSafetyDtos.JournalField, Supplier<String>> values = new LinkedHashMap<>();
        int row = 0;
        for (FoodSafetyDtos.JournalField f : r.form()) {
            String value = before.get(f.key());
            // A measurement of a batch that is not due yet is left for its own time.
            boolean later = r.batch() && r.steps().stream().anyMatch(s -> s.key().equals(f.key()) && !s.due() && !s.done());
            Node input;
            Supplier<String> read;
            // A field without a type is handled as TEXT, which falls into the default branch.
            switch (f.type() == null ? "TEXT" : f.type()) {
                case "BOOL" -> {
                    CheckBox box = new CheckBox();
                    box.setSelected("Да".equalsIgnoreCase(value));
                    input = box;
                    // A checkbox always reads Да or Не and is never blank, so a BOOL field is
                    // always entered and a required one is never reported missing.
                    read = () -> box.isSelected() ? "Да" : "Не";
                }
                case "CHOICE" -> {
                    ComboBox<String> box = new ComboBox<>();
                    box.getItems().setAll(f.choices());
                    box.setValue(value);
                    box.setMaxWidth(Double.MAX_VALUE);
                    input = box;
                    read = box::getValue;
                }
                case "DATE" -> {
                    DatePicker box = HaccpFields.datePicker();
                    // A stored value is parsed back with HaccpChecks.date; otherwise the picker
                    // starts on the entry date, or on today when there is none, and the reader
                    // gives the ISO text of the LocalDate.
                    box.setValue(value == null ? (r.entryDate() == null ? HaccpForms.today() : r.entryDate())
                            : bg.market.desktop.haccp.HaccpChecks.date(value));
                    input = box;
                    read = () -> box.getValue() == null ? null : box.getValue().toString();
                }
                default -> {
                    // With no earlier value, a PERSON field starts with the request's author; the
                    // unit, if any, is only a prompt and is not part of the value.
                    TextField box = new TextField(value != null ? value : "PERSON".equals(f.type()) ? r.author() : null);
                    if (f.unit() != null) box.setPromptText(f.unit());
                    input = box;
                    read = box::getText;
                }
            }
            input.setDisable(later || r.readOnly());
            grid.add(HaccpForms.label(f.label() + (f.required() ? " *" : "")), 0, row);
            grid.add(input, 1, row++);
            // Later fields are shown disabled but get no reader, so they are neither sent nor
            // checked.
            if (!later) values.put(f, read);
        }
        TextArea corrective = new TextArea();
        corrective.setPrefRowCount(2);
        corrective.setPromptText("при отклонение - какво е направено");
        TextField note = new TextField();
        grid.add(HaccpForms.label("Коригиращо действие"), 0, row);
        grid.add(corrective, 1, row++);
        grid.add(HaccpForms.label("Бележка"), 0, row);
        grid.add(note, 1, row);

        VBox content = new VBox(8);
        if (r.instructions() != null && !r.instructions().isBlank()) content.getChildren().add(HaccpForms.muted(r.instructions()));
        if (!r.goods().isEmpty()) {
            content.getChildren().add(HaccpForms.muted("Стоки: " + String.join("; ", r.goods().stream()
                    .map(g -> g.article() + (g.quantity() == null ? "" : " " + HaccpForms.plain(g.quantity()))).toList())));
        }
        Label error = HaccpForms.warn("");
        content.getChildren().addAll(grid, error);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(560);
        ButtonType save = new ButtonType("Запиши", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(save, new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE));
        Node saveButton = dialog.getDialogPane().lookupButton(save);
        saveButton.setDisable(r.readOnly());
        // A one-element array, because the lambdas below must change this flag and may capture
        // only effectively final locals.
        boolean[] done = {false};
        saveButton.addEventFilter(ActionEvent.ACTION, e -> {
            // Consuming the action keeps the dialog open; it is closed only from the success
            // callback below.
            e.consume();
            Map<String, String> entered = new LinkedHashMap<>();
            values.forEach((f, read) -> {
                String v = read.get();
                // Blank values are dropped and the rest are trimmed, so problem sees a blank
                // required field as missing.
                if (v != null && !v.isBlank()) entered.put(f.key(), v.trim());
            });
            String problem = problem(r.form(), values.keySet(), entered, corrective.getText());
            error.setText(problem == null ? "Записване…" : problem);
            if (problem != null) return;
            saveButton.setDisable(true);
            JournalEntryRequest request = new JournalEntryRequest(r.scheduledTime(), r.entryDate(), UUID.randomUUID(),
                    entered, HaccpForms.blankToNull(corrective.getText()), HaccpForms.blankToNull(note.getText()),
                    r.registerId(), r.batch() ? values.size() == r.form().size() : null);
            String path = "/api/journals/" + r.journalId() + "/entries";
            // The request runs off the FX thread so the dialog stays responsive, and as a daemon
            // thread it does not keep the application from exiting.
            Thread worker = new Thread(() -> {
                try {
                    JournalEntryResponse stored = r.entryId() == null
                            ? api.post(path, request, JournalEntryResponse.class)
                            : api.put(path + "/" + r.entryId(), request, JournalEntryResponse.class);
                    Platform.runLater(() -> {
                        // done is set before close, so the hidden handler does not also run
                        // cancelled.
                        done[0] = true;
                        dialog.close();
                        saved.accept(stored);
                    });
                } catch (RuntimeException ex) {
                    Platform.runLater(() -> {
                        error.setText("Не е записано: " + ex.getMessage());
                        // On failure the dialog stays open with the message, and Save is enabled
                        // again for another try.
                        saveButton.setDisable(false);
                    });
                }
            }, "journal-entry");
            worker.setDaemon(true);
            worker.start();
        });
        dialog.setOnHidden(e -> {
            // Runs cancelled for any close without a stored entry, whether by the cancel button or
            // by the window's own close.
            if (!done[0] && cancelled != null) cancelled.run();
        });
        dialog.show();
    }

    /**
     * The first thing that keeps the entry from being stored: a required field left blank, a number that
     * is not one, or a deviation without a corrective action. Null when the entry is complete.
     */
    static String problem(List<FoodSafetyDtos.JournalField> form, java.util.Set<FoodSafetyDtos.JournalField> asked,
                          Map<String, String> entered, String corrective) {
        boolean deviation = false;
        for (FoodSafetyDtos.JournalField f : form) {
            // Fields left for later are not in asked and are skipped entirely.
            if (!asked.contains(f)) continue;
            String v = entered.get(f.key());
            if (v == null) {
                // The first required field without a value stops the check, before any deviation
                // is considered.
                if (f.required()) return "Попълни „" + f.label() + "“.";
                continue;
            }
            if ("NUMBER".equals(f.type())) {
                BigDecimal n = parseNumber(v);
                if (n == null) return "„" + f.label() + "“ е число.";
                // && binds tighter than ||, so this means below min or above max, each only when
                // that limit is set; with min 0, max 4 and "5,5" typed, 5.5 > 4 marks a deviation.
                deviation |= f.min() != null && n.compareTo(f.min()) < 0 || f.max() != null && n.compareTo(f.max()) > 0;
            }
            // A value that matches any deviation value, ignoring case, counts as a deviation for
            // every field type, not only numbers.
            deviation |= f.deviationValues().stream().anyMatch(v::equalsIgnoreCase);
        }
        // The corrective action is demanded only after all fields pass; a deviation with a
        // non-blank corrective action returns null.
        return deviation && (corrective == null || corrective.isBlank())
                ? "Има отклонение - опиши коригиращото действие." : null;
    }
}
