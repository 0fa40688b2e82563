/*
 * Builds the journals tab of the food-safety view: a list of journals on the left whose selection
 * opens a JournalEditor form in view.journalSplit. loadJournals fetches /api/journals through
 * view.runAsync and hands the result to showJournals, which replaces the list items and reselects
 * a journal by id. While it does so it raises view.refillingJournals, so the selection listener
 * can keep an editor already open on that same journal. The editor collects name, kind, switches,
 * instructions, schedule rows, measuring-point rows and custom field rows. Its save validates
 * them, sends a create or update request and reloads the list with the saved journal selected,
 * which rebuilds the editor. All shared state lives in the view's package-private fields
 * (journalList, journalSplit, openEditor, journals, refillingJournals, admin, api).
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.FoodSafetyDtos.Kind;
import bg.market.desktop.dto.JournalCreateRequest;
import bg.market.desktop.dto.JournalResponse;
import bg.market.desktop.dto.JournalUpdateRequest;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The "Дневници" tab — journal list with its create/edit editor. The
 * {@link JournalEditor} inner class lives here since it is reachable only
 * through the list. Cross-tab callbacks go through {@link FoodSafetyView}'s
 * package-private fields.
 */
final class FoodSafetyJournalsTab {

    /**
     * The owning view; every list, split pane, API client and flag this tab touches is read from
     * here, so the tab keeps no other state of its own.
     */
    private final FoodSafetyView view;

    FoodSafetyJournalsTab(FoodSafetyView view) {
        this.view = view;
    }

    // ---------------------------------------------------------------- journals

    Node buildJournalsPane() {
        // Cells draw a two-line graphic: the name (bold when active, grey otherwise) over
        // summaryOf in green or grey.
        view.journalList.setCellFactory(lv -> new WrappingCell<>() {
            @Override
            protected void updateItem(JournalResponse j, boolean empty) {
                super.updateItem(j, empty);
                // Cells are reused while scrolling, so an empty cell must clear both graphic and
                // text or it would keep showing an earlier journal.
                if (empty || j == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                javafx.scene.control.Label title = new javafx.scene.control.Label(j.name());
                title.setStyle(j.active() ? "-fx-font-weight: bold;" : "-fx-text-fill: #6b7280;");
                javafx.scene.control.Label sub = new javafx.scene.control.Label(summaryOf(j));
                sub.setStyle("-fx-font-size: 11px; -fx-text-fill: "
                        + (j.active() ? "#1B7A45" : "#6b7280") + ";");
                setGraphic(FoodSafetyForms.lines(title, sub));
                setText(null);
            }
        });
        // Any new selection opens a fresh editor and drops unsaved input, except during a
        // showJournals refill that reselects the journal the editor already shows. A null
        // selection, from a cleared list or a closed editor, opens nothing.
        view.journalList.getSelectionModel().selectedItemProperty().addListener((obs, was, now) -> {
            // A refill may reselect the journal the open editor already shows;
            // the editor is the unsaved work, not the row.
            if (now != null && !keepsOpenEditor(view.refillingJournals, openJournalId(), now.id())) {
                showEditor(now);
            }
        });
        // Admins are also pointed to the new-journal button; others only to the list.
        view.journalSplit.setEmptyText(view.admin
                ? "Избери дневник от списъка отляво\nили натисни „+ Нов дневник“ горе вдясно."
                : "Избери дневник от списъка отляво.");
        // Closing the editor also clears the selection, so clicking the same journal again is a
        // real selection change and reopens it.
        view.journalSplit.setOnClose(() -> {
            view.openEditor = null;
            view.journalList.getSelectionModel().clearSelection();
        });
        return view.journalSplit;
    }

    /** One-line description of a journal for the list cell. */
    static String summaryOf(JournalResponse j) {
        // An inactive journal shows only its switched-off word; schedule and other settings are
        // left out.
        if (!j.active()) {
            return "Изключен";
        }
        List<String> parts = new ArrayList<>();
        parts.add("Включен");
        if (j.inTasks()) {
            parts.add("в задачите");
        }
        // Each schedule entry becomes HH:mm plus its daysShort suffix. For example, an active
        // journal in tasks with 08:00 every day and 18:00 on Monday and Tuesday, not on demand,
        // reads "Включен · в задачите · 08:00, 18:00 (Пн, Вт)".
        if (!j.schedule().isEmpty()) {
            parts.add(j.schedule().stream()
                    .map(s -> FoodSafetyView.HH_MM.format(s.time()) + daysShort(s.days()))
                    .collect(Collectors.joining(", ")));
        }
        if (j.onDemand()) {
            parts.add("при нужда");
        }
        return String.join(" · ", parts);
    }

    /** Days suffix for a schedule entry: empty for no days or every day, " (Пн, Вт)" otherwise. */
    static String daysShort(List<DayOfWeek> days) {
        // A list of seven entries counts as every day, like null or empty, so it adds no suffix.
        if (days == null || days.isEmpty() || days.size() == 7) {
            return "";
        }
        return " (" + days.stream()
                .map(d -> d.getDisplayName(TextStyle.SHORT, FoodSafetyView.BULGARIAN))
                .collect(Collectors.joining(", ")) + ")";
    }

    /**
     * The fetched list goes to showJournals together with select. A null select means a plain
     * refresh that keeps the current selection.
     */
    void loadJournals(UUID select) {
        view.<List<JournalResponse>>runAsync(() -> view.api.get("/api/journals", view.listType(JournalResponse.class)),
                out -> showJournals(out, select));
    }

    /**
     * The view's copy of the journals is updated even when the list turns out unchanged.
     */
    void showJournals(List<JournalResponse> out, UUID select) {
        view.journals = out;
        // The early return applies only to a plain refresh whose result equals the shown items
        // under List.equals. Scroll position and the open editor are then left untouched.
        if (select == null && out.equals(view.journalList.getItems())) {
            return; // nothing changed: keep scroll and selection
        }
        JournalResponse picked = view.journalList.getSelectionModel().getSelectedItem();
        // An explicit id wins; otherwise the id of the row selected now. Reselection goes by id
        // because setItems puts the freshly fetched objects in the list.
        UUID keep = select != null ? select : (picked == null ? null : picked.id());
        // The flag is raised only for a plain refresh. After a save, select is set, the flag stays
        // false and the listener rebuilds the editor from the saved journal.
        view.refillingJournals = (select == null);
        try {
            view.journalList.setItems(FXCollections.observableArrayList(out));
            if (keep != null) {
                out.stream().filter(j -> j.id().equals(keep)).findFirst()
                        .ifPresent(j -> view.journalList.getSelectionModel().select(j));
            }
        } finally {
            view.refillingJournals = false;
        }
    }

    /**
     * During a refill, reselecting the journal the open editor already shows
     * keeps that editor instead of rebuilding it mid-edit.
     */
    static boolean keepsOpenEditor(boolean refilling, UUID openJournal, UUID picked) {
        // A new-journal editor has a null id, so it is never kept by this check.
        return refilling && openJournal != null && openJournal.equals(picked);
    }

    /** Id of the journal the open editor works on; null for a new-journal editor. */
    UUID openJournalId() {
        // Null both when no editor is open and when the open editor creates a new journal.
        return (view.openEditor == null || view.openEditor.journal == null)
                ? null : view.openEditor.journal.id();
    }

    /**
     * Each call builds a new editor, replacing the previous one both in the split pane and in
     * view.openEditor. Fit-to-width makes the form wrap to the pane width instead of scrolling
     * sideways.
     */
    void showEditor(JournalResponse journal) {
        JournalEditor editor = new JournalEditor(journal);
        view.openEditor = editor;
        ScrollPane scroll = new ScrollPane(editor);
        scroll.setFitToWidth(true);
        view.journalSplit.show(scroll);
    }

    /** Create/edit form for one journal. */
    final class JournalEditor extends VBox {

        /**
         * Null decides create versus update in save, leaves the kind combo enabled and skips
         * loading units and fields.
         */
        private final JournalResponse journal; // null = new journal
        /**
         * Kind as stored; passed back through
         * {@link JournalEditorValues#kindToSend} on save.
         */
        private final String storedKind;
        private final TextField name = new TextField();
        /**
         * Only FoodSafetyView.CREATABLE_KINDS are offered, though an existing journal may show a
         * stored kind through Kind.known.
         */
        private final ComboBox<Kind> kind = new ComboBox<>(FXCollections.observableArrayList(FoodSafetyView.CREATABLE_KINDS));
        private final CheckBox active = new CheckBox("Включен");
        private final CheckBox inTasks = new CheckBox("Включи в задачите");
        private final CheckBox onDemand = new CheckBox("Попълва се и при нужда (извън графика)");
        private final TextArea instructions = new TextArea();

        /**
         * scheduleRows and unitRows are the visual containers mirroring the schedule and units
         * lists. Adding or removing a row must update both together.
         */
        private final VBox scheduleRows = new VBox(6);
        private final VBox unitRows = new VBox(6);
        private final GridPane fieldGrid = new GridPane();
        /**
         * Row models in display order. Save reads these lists, not the containers.
         */
        private final List<ScheduleRow> schedule = new ArrayList<>();
        private final List<UnitRow> units = new ArrayList<>();
        private final List<FieldRow> fields = new ArrayList<>();
        /**
         * Hidden and unmanaged while empty, so it takes no space.
         */
        private final Label scheduleWarning = new Label();

        JournalEditor(JournalResponse journal) {
            super(12);
            this.journal = journal;
            // storedKind comes from JournalEditorValues and is used both for the displayed kind
            // and for kindToSend on save.
            this.storedKind = JournalEditorValues.storedKind(journal);
            setPadding(new Insets(0, 12, 12, 12));

            Label title = new Label(journal == null ? "Нов дневник" : journal.name());
            title.getStyleClass().add("detail-title");
            title.setWrapText(true);
            getChildren().add(title);
            // Only an existing pest-control journal gets the muted note pointing to the other tab.
            if (journal != null && Kind.known(storedKind) == Kind.PEST_CONTROL) {
                getChildren().add(FoodSafetyForms.muted(
                        "Договорът и протоколите се водят в раздел „ДДД“. Тук е само настройката на дневника."));
            }

            name.setText(journal == null ? "" : journal.name());
            name.setPromptText("напр. Температура на хладилните съоръжения");
            // A new journal defaults to CUSTOM. The kind is locked once the journal exists, so it
            // cannot change after creation.
            kind.setValue(journal == null ? Kind.CUSTOM : Kind.known(storedKind));
            kind.setDisable(journal != null);
            // When newerKind is non-null, the grid shows that text instead of the combo. The combo
            // still holds a value, used by kindToSend and refreshScheduleWarning.
            String newerKind = (journal == null) ? null : JournalEditorValues.newerKind(storedKind);
            GridPane top = new GridPane();
            top.setHgap(10);
            top.setVgap(8);
            // First column fixed at 120 px for labels; the second grows with the pane.
            top.getColumnConstraints().addAll(new ColumnConstraints(120), FoodSafetyForms.grow());
            top.addRow(0, new Label("Име"), name);
            top.addRow(1, new Label("Вид"), newerKind == null ? kind : FoodSafetyForms.muted(newerKind));
            getChildren().add(top);

            // A new journal starts active and in tasks, but not on demand.
            active.setSelected(journal == null || journal.active());
            inTasks.setSelected(journal == null || journal.inTasks());
            onDemand.setSelected(journal != null && journal.onDemand());
            Label tasksHint = FoodSafetyForms.muted("Включен в задачите, дневникът се показва в „Задачи“ на касата"
                    + " и квадратчето мига в червено, докато проверката не бъде попълнена.");
            VBox switches = new VBox(6, active, inTasks, tasksHint, onDemand);
            getChildren().add(switches);

            // Missing instructions show as an empty area.
            instructions.setText(journal == null || journal.instructions() == null ? "" : journal.instructions());
            instructions.setPromptText("Какво, как и какви са границите - вижда се над формата при попълване.");
            instructions.setPrefRowCount(2);
            instructions.setWrapText(true);
            getChildren().add(FoodSafetyForms.section("Указания", instructions));

            // Schedule rows
            if (journal != null) {
                journal.schedule().forEach(this::addScheduleRow);
            } else {
                // A new journal starts with one 10:00 row whose empty day list ScheduleRow shows
                // as all seven days switched on.
                addScheduleRow(new FoodSafetyDtos.JournalScheduleDto(java.time.LocalTime.of(10, 0), List.of()));
            }
            Button addTime = new Button("+ Добави час");
            // An added row has no time yet and all days on. Save skips it until a time is typed.
            addTime.setOnAction(e -> addScheduleRow(new FoodSafetyDtos.JournalScheduleDto(null, List.of())));
            scheduleWarning.setWrapText(true);
            scheduleWarning.setStyle("-fx-text-fill: #b7791f;");
            getChildren().add(FoodSafetyForms.section("Часове и дни на попълване",
                    scheduleRows, addTime, scheduleWarning,
                    FoodSafetyForms.muted("Без часове дневникът се попълва само при нужда."
                            + " Ден без отметка не се проверява.")));

            // Unit rows
            if (journal != null) {
                // Only an existing journal brings units; a new one starts without measuring
                // points.
                journal.units().forEach(u -> addUnitRow(u.name(), u.minValue(), u.maxValue()));
            }
            Button addUnit = new Button("+ Добави съоръжение");
            addUnit.setOnAction(e -> addUnitRow("", null, null));
            getChildren().add(FoodSafetyForms.section("Точки за отчитане (хладилници, фризери, витрини)",
                    unitRows, addUnit,
                    FoodSafetyForms.muted("Всяка точка е отделно измерване във формата. Извън границите се иска коригиращо действие.")));

            // Custom fields
            fieldGrid.setHgap(6);
            fieldGrid.setVgap(6);
            fieldGrid.getProperties().put("look.grid.fixed", Boolean.TRUE);
            // The header occupies row 0 and field rows start at 1. removeField relies on this when
            // it deletes every node with a row index above 0.
            fieldGrid.addRow(0, FoodSafetyForms.head("Поле"), FoodSafetyForms.head("Вид"),
                    FoodSafetyForms.head("Задълж."), FoodSafetyForms.head("Мярка"),
                    FoodSafetyForms.head("от"), FoodSafetyForms.head("до"),
                    FoodSafetyForms.head("Възможности (с ;)"), FoodSafetyForms.head("Отклонение при"),
                    new Label());
            if (journal != null) {
                journal.fields().forEach(this::addFieldRow);
            }
            // With no fields, the whole grid, header included, is hidden and takes no space.
            refreshFieldHeader();
            Button addField = new Button("+ Добави поле");
            addField.setOnAction(e -> addFieldRow(null));
            Label fieldsHint = FoodSafetyForms.muted("„Избор“ показва възможностите като бутони; „Отклонение при“ - кои от тях"
                    + " изискват коригиращо действие (напр. Нарушена).");
            // Fields of a newer build get a note under the grid.
            String newerFields = (journal == null)
                    ? null : JournalEditorValues.newerFieldsNote(journal.fields());
            // The newer-fields note is appended only when JournalEditorValues returns one.
            getChildren().add(newerFields == null
                    ? FoodSafetyForms.section("Полетата на формата", fieldGrid, addField, fieldsHint)
                    : FoodSafetyForms.section("Полетата на формата", fieldGrid, addField, fieldsHint,
                            FoodSafetyForms.muted(newerFields)));

            // Footer
            Button save = new Button("Запази");
            save.getStyleClass().add("accent");
            // Non-admins see the filled form, but save stays disabled and a note explains why.
            save.setDisable(!view.admin);
            save.setOnAction(e -> save());
            HBox footer = new HBox(10, save);
            footer.setAlignment(Pos.CENTER_LEFT);
            if (!view.admin) {
                footer.getChildren().add(FoodSafetyForms.muted("Само управител променя дневниците."));
            }
            getChildren().add(footer);

            // The final call covers an existing journal with no schedule rows, where no
            // addScheduleRow call ever computed the warning.
            kind.valueProperty().addListener((obs, was, now) -> refreshScheduleWarning());
            refreshScheduleWarning();
        }

        // ------------------------------------------------------------- rows

        private void addScheduleRow(FoodSafetyDtos.JournalScheduleDto read) {
            // List and container change together. The warning is recomputed because a new row
            // changes the per-day counts.
            ScheduleRow row = new ScheduleRow(read);
            schedule.add(row);
            scheduleRows.getChildren().add(row.box);
            refreshScheduleWarning();
        }

        private void addUnitRow(String unitName, BigDecimal min, BigDecimal max) {
            UnitRow row = new UnitRow(unitName, min, max);
            units.add(row);
            unitRows.getChildren().add(row.box);
        }

        private void addFieldRow(FoodSafetyDtos.JournalField field) {
            FieldRow row = new FieldRow(field);
            fields.add(row);
            // The row index equals the new list size, so the first field lands on row 1 below the
            // header.
            fieldGrid.addRow(fields.size(), row.nodes());
            refreshFieldHeader();
        }

        private void removeField(FieldRow row) {
            fields.remove(row);
            // GridPane keeps stale row indices after a removal. Every field node (row index above
            // 0) is therefore removed and the remaining rows are re-added at 1..n, leaving header
            // nodes at row 0 in place.
            fieldGrid.getChildren().removeIf(n -> GridPane.getRowIndex(n) != null && GridPane.getRowIndex(n) > 0);
            for (int i = 0; i < fields.size(); i++) {
                fieldGrid.addRow(i + 1, fields.get(i).nodes());
            }
            refreshFieldHeader();
        }

        private void refreshFieldHeader() {
            // Hiding alone would still reserve space; unmanaged removes the grid from layout.
            boolean any = !fields.isEmpty();
            fieldGrid.setVisible(any);
            fieldGrid.setManaged(any);
        }

        private void refreshScheduleWarning() {
            // Only temperature journals are checked. For each of the seven days, schedule rows
            // with that day on are counted, and any day below two shows the warning. Example:
            // 08:00 every day plus 18:00 Monday to Friday leaves Saturday and Sunday with one
            // each, so it shows. Rows with a blank time still count here, although save skips
            // them.
            boolean temperature = kind.getValue() == Kind.TEMPERATURE;
            boolean fewer = temperature && java.util.Arrays.stream(java.time.DayOfWeek.values())
                    .anyMatch(d -> schedule.stream().filter(r -> r.days().contains(d)).count() < 2);
            scheduleWarning.setText(fewer
                    ? "БАБХ: температурите се измерват поне два пъти на ден - има дни с по-малко от два часа."
                    : "");
            scheduleWarning.setVisible(fewer);
            scheduleWarning.setManaged(fewer);
        }

        // ------------------------------------------------------------- save

        private void save() {
            // A blank name stops save with an error status and sends nothing.
            String journalName = name.getText() == null ? "" : name.getText().trim();
            if (journalName.isEmpty()) {
                view.showStatus("Името на дневника е задължително.", true);
                return;
            }
            List<FoodSafetyDtos.JournalScheduleDto> times = new ArrayList<>();
            // Rows with a blank time are skipped silently. An unparsable time or a time without
            // days aborts the whole save at the first such row, so no partial request is sent.
            for (ScheduleRow row : schedule) {
                String text = row.time.getText() == null ? "" : row.time.getText().trim();
                if (text.isEmpty()) {
                    continue;
                }
                java.time.LocalTime time = FoodSafetyForms.parseTime(text);
                if (time == null) {
                    view.showStatus("Невалиден час: „" + text + "“ (ЧЧ:ММ).", true);
                    return;
                }
                if (row.days().isEmpty()) {
                    view.showStatus("Часът " + FoodSafetyView.HH_MM.format(time) + " няма нито един ден.", true);
                    return;
                }
                // The row's original DTO goes to JournalEditorValues.time along with the parsed
                // time and the chosen days.
                times.add(JournalEditorValues.time(row.read, time, row.days()));
            }
            List<FoodSafetyDtos.JournalUnitDto> unitList = new ArrayList<>();
            for (UnitRow row : units) {
                String unitName = row.name.getText() == null ? "" : row.name.getText().trim();
                if (unitName.isEmpty()) {
                    continue;
                }
                // A bound is rejected only when its text is non-blank and parseNumber returns
                // null. A blank bound passes the check.
                BigDecimal min = JournalEntryForm.parseNumber(row.min.getText());
                BigDecimal max = JournalEntryForm.parseNumber(row.max.getText());
                if ((!row.min.getText().isBlank() && min == null)
                        || (!row.max.getText().isBlank() && max == null)) {
                    view.showStatus("„" + unitName + "“: границите са числа.", true);
                    return;
                }
                unitList.add(new FoodSafetyDtos.JournalUnitDto(unitName, min, max));
            }
            List<FoodSafetyDtos.JournalField> fieldList = new ArrayList<>();
            // Rows whose toField returns null, i.e. those without a label, are dropped. Rows that
            // cannot be edited come back unchanged from toField.
            for (FieldRow row : fields) {
                FoodSafetyDtos.JournalField field = row.toField();
                if (field != null) {
                    fieldList.add(field);
                }
            }
            // JournalEditorValues decides the sent kind from the stored kind and the combo value.
            String kindName = JournalEditorValues.kindToSend(storedKind, kind.getValue());
            String text = instructions.getText() == null ? null : instructions.getText().trim();

            // Create passes null where update passes journal.sortOrder(). Both, on success, show a
            // status and reload with the returned id, which selects the saved journal and rebuilds
            // the editor from it.
            if (journal == null) {
                JournalCreateRequest request = new JournalCreateRequest(journalName, kindName,
                        active.isSelected(), inTasks.isSelected(), onDemand.isSelected(), text,
                        null, unitList, times, fieldList);
                view.runAsync(() -> view.api.post("/api/journals", request, JournalResponse.class),
                        out -> {
                            view.showStatus("Дневникът е създаден.", false);
                            loadJournals(out.id());
                        });
            } else {
                JournalUpdateRequest request = new JournalUpdateRequest(journalName, kindName,
                        active.isSelected(), inTasks.isSelected(), onDemand.isSelected(), text,
                        journal.sortOrder(), unitList, times, fieldList);
                view.runAsync(() -> view.api.put("/api/journals/" + journal.id(), request, JournalResponse.class),
                        out -> {
                            view.showStatus("Дневникът е запазен.", false);
                            loadJournals(out.id());
                        });
            }
        }

        // ------------------------------------------------------- row models

        private final class ScheduleRow {

            /**
             * The DTO this row was built from. It is passed on to JournalEditorValues.time on save
             * and to newerDays for the note.
             */
            final FoodSafetyDtos.JournalScheduleDto read;
            final TextField time = new TextField();
            final List<ToggleButton> dayButtons = new ArrayList<>();
            final HBox box = new HBox(4);

            ScheduleRow(FoodSafetyDtos.JournalScheduleDto read) {
                this.read = read;
                java.time.LocalTime at = read.time();
                List<java.time.DayOfWeek> days = read.days();
                time.setText(at == null ? "" : FoodSafetyView.HH_MM.format(at));
                time.setPromptText("ЧЧ:ММ");
                time.setPrefWidth(64);
                box.getChildren().add(time);
                // Null or empty days mean every day is switched on.
                java.util.Set<java.time.DayOfWeek> on = (days == null || days.isEmpty())
                        ? java.util.EnumSet.allOf(java.time.DayOfWeek.class)
                        : java.util.EnumSet.copyOf(days);
                for (java.time.DayOfWeek day : java.time.DayOfWeek.values()) {
                    ToggleButton b = new ToggleButton(FoodSafetyForms.dayLabel(day));
                    b.setSelected(on.contains(day));
                    // The DayOfWeek is stored on the button so days() can read it back without
                    // relying on labels.
                    b.setUserData(day);
                    b.setMinWidth(38);
                    // Each toggle changes per-day counts, so the temperature warning is
                    // recomputed.
                    b.selectedProperty().addListener((obs, was, now) -> refreshScheduleWarning());
                    dayButtons.add(b);
                    box.getChildren().add(b);
                }
                Button remove = new Button("✕");
                remove.setTooltip(new Tooltip("Махни този час"));
                // The row removes itself from both the model list and the container, then
                // refreshes the warning.
                remove.setOnAction(e -> {
                    schedule.remove(this);
                    scheduleRows.getChildren().remove(box);
                    refreshScheduleWarning();
                });
                box.getChildren().add(remove);
                // Days this build cannot show as buttons get a note next to the row.
                String newer = JournalEditorValues.newerDays(read);
                if (newer != null) {
                    box.getChildren().add(FoodSafetyForms.muted(newer));
                }
                box.setAlignment(Pos.CENTER_LEFT);
            }

            /**
             * Days come back in Monday-to-Sunday order, because buttons are created in
             * DayOfWeek.values() order, whatever the order in the DTO.
             */
            List<java.time.DayOfWeek> days() {
                return dayButtons.stream().filter(ToggleButton::isSelected)
                        .map(b -> (java.time.DayOfWeek) b.getUserData()).toList();
            }
        }

        private final class UnitRow {

            final TextField name = new TextField();
            final TextField min = new TextField();
            final TextField max = new TextField();
            final HBox box = new HBox(6);

            /**
             * Null bounds show as empty text. Shown values go through FoodSafetyForms.plain.
             */
            UnitRow(String unitName, BigDecimal minValue, BigDecimal maxValue) {
                name.setText(unitName);
                name.setPromptText("напр. Хладилник 1");
                name.setPrefWidth(200);
                min.setText(minValue == null ? "" : FoodSafetyForms.plain(minValue));
                min.setPromptText("от");
                min.setPrefWidth(60);
                max.setText(maxValue == null ? "" : FoodSafetyForms.plain(maxValue));
                max.setPromptText("до");
                max.setPrefWidth(60);
                Button fridge = preset("0 … 4", "Хладилник или хладилна витрина: от 0 до 4 °C", "0", "4");
                // The freezer preset clears the lower bound and sets only the upper bound to -18.
                Button freezer = preset("до -18", "Фризер: -18 °C или по-ниско", "", "-18");
                Button remove = new Button("✕");
                remove.setTooltip(new Tooltip("Махни тази точка"));
                // No warning refresh here, since units do not affect the schedule check.
                remove.setOnAction(e -> {
                    units.remove(this);
                    unitRows.getChildren().remove(box);
                });
                box.getChildren().addAll(name, new Label("от"), min, new Label("до"), max,
                        new Label("°C"), fridge, freezer, remove);
                box.setAlignment(Pos.CENTER_LEFT);
            }

            /**
             * A preset overwrites whatever was typed in both bound fields.
             */
            private Button preset(String text, String tooltip, String from, String to) {
                Button b = new Button(text);
                b.setTooltip(new Tooltip(tooltip));
                b.setOnAction(e -> {
                    min.setText(from);
                    max.setText(to);
                });
                return b;
            }
        }

        private final class FieldRow {

            final FoodSafetyDtos.JournalField read;
            final TextField label = new TextField();
            /**
             * Labels map to FoodSafetyDtos.FIELD_TYPES by index, so TYPE_LABELS and FIELD_TYPES
             * must stay in the same order and length.
             */
            final ComboBox<String> type = new ComboBox<>(FXCollections.observableArrayList(FoodSafetyView.TYPE_LABELS));
            final CheckBox required = new CheckBox();
            final TextField unit = new TextField();
            final TextField min = new TextField();
            final TextField max = new TextField();
            final TextField choices = new TextField();
            final TextField deviations = new TextField();
            final Button remove = new Button("✕");

            FieldRow(FoodSafetyDtos.JournalField field) {
                this.read = field;
                label.setText(field == null ? "" : field.label());
                label.setPrefWidth(170);
                // An unknown type name falls back to the label at index 1.
                String typeName = field == null || field.type() == null ? "TEXT" : field.type();
                int index = FoodSafetyDtos.FIELD_TYPES.indexOf(typeName);
                type.setValue(FoodSafetyView.TYPE_LABELS.get(index < 0 ? 1 : index));
                type.setPrefWidth(105);
                // A new field starts required.
                required.setSelected(field == null || field.required());
                unit.setText(field == null || field.unit() == null ? "" : field.unit());
                unit.setPrefWidth(48);
                min.setText(field == null || field.min() == null ? "" : FoodSafetyForms.plain(field.min()));
                min.setPrefWidth(50);
                max.setText(field == null || field.max() == null ? "" : FoodSafetyForms.plain(field.max()));
                max.setPrefWidth(50);
                choices.setText(field == null ? "" : String.join("; ", field.choices()));
                choices.setPrefWidth(190);
                deviations.setText(field == null ? "" : String.join("; ", field.deviationValues()));
                deviations.setPrefWidth(120);
                // These narrow controls keep their preferred width instead of shrinking when the
                // pane is narrow.
                for (Control c : List.of(unit, min, max, remove)) {
                    c.setMinWidth(Control.USE_PREF_SIZE);
                }
                remove.setOnAction(e -> removeField(this));
                // The listener is attached before the first refreshEnabled, so later type changes
                // re-run it too.
                type.valueProperty().addListener((obs, was, now) -> refreshEnabled());
                refreshEnabled();

                // A field of a newer build cannot be edited here: show its type
                // and freeze the whole row.
                if (!JournalEditorValues.editable(field)) {
                    // The newer type text may not be one of TYPE_LABELS. typeName() then falls
                    // back to index 1, but toField returns the original DTO for such rows, so that
                    // value is never sent.
                    type.setValue(JournalEditorValues.newerType(field));
                    for (Node n : nodes()) {
                        n.setDisable(true);
                    }
                }
            }

            /**
             * Min and max are enabled only for NUMBER, and choices only for CHOICE and TEXT (as
             * suggestions for TEXT). Deviations are disabled for NUMBER, DATE and PERSON. Example:
             * BOOL leaves only deviations enabled, with a prompt.
             */
            private void refreshEnabled() {
                String t = typeName();
                boolean number = "NUMBER".equals(t);
                min.setDisable(!number);
                max.setDisable(!number);
                choices.setDisable(!"CHOICE".equals(t) && !"TEXT".equals(t));
                choices.setPromptText("TEXT".equals(t) ? "предложения"
                        : "CHOICE".equals(t) ? "а; б; в" : "");
                deviations.setDisable(number || "DATE".equals(t) || "PERSON".equals(t));
                deviations.setPromptText("BOOL".equals(t) ? "Не" : "");
            }

            /** The wire type name (TEXT, CHOICE...) for the picked Bulgarian label. */
            String typeName() {
                // A value missing from TYPE_LABELS, null included, gives -1 and falls back to
                // index 1.
                int index = FoodSafetyView.TYPE_LABELS.indexOf(type.getValue());
                return FoodSafetyDtos.FIELD_TYPES.get(index < 0 ? 1 : index);
            }

            /**
             * The order matches the header columns. The remove button sits under the header's
             * empty label.
             */
            Node[] nodes() {
                return new Node[]{label, type, required, unit, min, max, choices, deviations, remove};
            }

            /** Builds the field from the row; null for a row without a label. */
            FoodSafetyDtos.JournalField toField() {
                if (!JournalEditorValues.editable(read)) {
                    return read; // a newer field cannot be faithfully rebuilt here
                }
                String text = label.getText() == null ? "" : label.getText().trim();
                if (text.isEmpty()) {
                    return null; // an empty row is skipped, not an error
                }
                String t = typeName();
                // Bounds are parsed only for NUMBER; other types send null even if the bound
                // fields still hold text from an earlier type. A blank unit is sent as null, and
                // choices and deviations go through FoodSafetyForms.split.
                return JournalEditorValues.field(read, text, t, required.isSelected(),
                        "NUMBER".equals(t) ? JournalEntryForm.parseNumber(min.getText()) : null,
                        "NUMBER".equals(t) ? JournalEntryForm.parseNumber(max.getText()) : null,
                        unit.getText() == null || unit.getText().isBlank() ? null : unit.getText().trim(),
                        FoodSafetyForms.split(choices.getText()),
                        FoodSafetyForms.split(deviations.getText()));
            }
        }
    }
}
