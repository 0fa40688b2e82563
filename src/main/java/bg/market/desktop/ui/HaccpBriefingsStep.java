/*
 * Builds and runs the briefing dialog of the HACCP pane. briefingForm lays out the controls, wires
 * their listeners and returns suppliers that read the entered values only when they are called.
 * briefingDialog checks the problem supplier before the dialog may close, then opens the protocol
 * documents. It can also post a training-journal entry built by trainingEntry, and it can post the
 * briefing date for the ticked employees and reload the pane. Every piece of state lives on the
 * shared HaccpPane. kindWords and kindChoice let validation and entry building agree on the same
 * journal option.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.dto.JournalEntryRequest;
import bg.market.desktop.dto.JournalEntryResponse;
import bg.market.desktop.dto.JournalResponse;
import bg.market.desktop.haccp.HaccpData;
import bg.market.desktop.haccp.HaccpDocuments;
import bg.market.desktop.haccp.HaccpTrainingContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

/// Briefing step: the briefing dialog, its protocol, training record and per-employee briefing dates
final class HaccpBriefingsStep {

    /// Topic of the initial briefing, used instead of the month topic
    static final String INITIAL_TOPIC = "Начално обучение по „Добрите хигиенни практики“ " +
            "и „Добрите производствени практики“";
    /**
     * The only state the step keeps; data, templates, api, admin and the async runner are all read
     * through it at call time.
     */
    private final HaccpPane pane;

    HaccpBriefingsStep(HaccpPane pane) {
        this.pane = pane;
    }

    /// Opens the briefing form as a dialog; on confirm opens the protocol documents, records the
    /// training and marks the briefing date at the employees
    void briefingDialog() {
        var dialog = new Dialog<ButtonType>();
        // A pane that is not yet in a scene leaves the dialog without an owner window.
        if (pane.getScene() != null) {
            dialog.initOwner(pane.getScene().getWindow());
        }
        dialog.setTitle("Инструктаж");
        dialog.setHeaderText(null);
        var form = briefingForm();
        var make = new ButtonType("Протокол за подпис (PDF)", ButtonBar.ButtonData.OK_DONE);
        var cancel = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(make, cancel);
        dialog.getDialogPane().setContent(form.grid());
        dialog.getDialogPane().setPrefWidth(600);
        // Validate before the dialog closes - the message sits under the form
        var createButton = dialog.getDialogPane().lookupButton(make);
        // An event filter runs before the button's default close action, so consuming the event
        // keeps the dialog open with the message shown. Toggling managed as well makes the hidden
        // label take no layout space.
        createButton.addEventFilter(ActionEvent.ACTION, event -> {
            var problem = form.problem().get();
            form.error().setText(problem == null ? "" : problem);
            form.error().setVisible(problem != null);
            form.error().setManaged(problem != null);
            if (problem != null) {
                event.consume();
            }
        });
        // Closing the window gives an empty result, which maps to cancel, so only the protocol
        // button goes on to any side effects.
        if (dialog.showAndWait().orElse(cancel) != make) {
            return;
        }
        // Reads the same controls once more after closing; the filter has already rejected any
        // briefing with a problem.
        var briefing = form.briefing().get();
        var isInitial = briefing.initial();
        // An initial briefing adds its own protocol before the training record, and the base name
        // passed along differs by kind.
        pane.documents.openDocuments(isInitial
                        ? List.of("briefing-initial", "rec-training") : List.of("rec-training"),
                briefing, isInitial ? "nachalno-obuchenie" : "protokol-obuchenie");
        var training = pane.data.journalOfKind("TRAINING");
        // The record box is disabled and unticked when the journal is missing or inactive, but the
        // null check still guards the lookup made here.
        if (form.record().isSelected() && training != null) {
            recordTraining(training, briefing);
        }
        if (form.mark().isSelected()) {
            pane.runAsync(
                    () -> pane.api.post("/api/haccp/people/briefings",
                            new HaccpDtos.BriefingRequest(briefing.employeeIds(), briefing.date(),
                                    isInitial), HaccpDtos.PersonResponse[].class),
                    saved -> {
                        // Drops the cached people whose employee ids came back, then reloads the
                        // pane so the new briefing dates are shown.
                        for (var p : saved) {
                            pane.data.people.removeIf(x -> x.employeeId().equals(p.employeeId()));
                        }
                        pane.load();
                    }, null);
        }
    }

    /// The briefing form's grid, its checkboxes and the suppliers that read the entered briefing
    record BriefingForm(
            GridPane grid,
            CheckBox record,
            CheckBox mark,
            Supplier<HaccpDocuments.Briefing> briefing,
            Supplier<String> problem,
            Label error) {
    }

    /// Keys of the instruction (wi-) and procedure (pr-) documents included for this shop
    List<String> instructionKeys() {
        // Included-ness is judged against a context built for today. Keys keep the order of
        // documentKeys, and only those starting with wi- or pr- are offered.
        var context = HaccpDocuments.context(pane.data, HaccpForms.today(), null, pane.templates);
        return pane.templates.documentKeys().stream()
                .filter(k -> k.startsWith("wi-") || k.startsWith("pr-"))
                .filter(k -> pane.templates.included(k, context)).toList();
    }

    /**
     * Builds every control first and runs the kind defaults last, because the defaults read the
     * topic, instruction, mentor, exam and people controls. The returned suppliers read the live
     * controls each time they are called.
     */
    BriefingForm briefingForm() {
        var answers = pane.data.answers;
        var kindGroup = new ToggleGroup();
        // A LinkedHashMap keeps the radio buttons in display order, which is also the order kindOf
        // scans; the shared toggle group allows at most one selected.
        var kinds = new LinkedHashMap<HaccpDocuments.Kind, RadioButton>();
        kinds.put(HaccpDocuments.Kind.INITIAL, new RadioButton("При постъпване"));
        kinds.put(HaccpDocuments.Kind.PERIODIC, new RadioButton("Периодичен"));
        kinds.put(HaccpDocuments.Kind.EXTRAORDINARY, new RadioButton("Извънреден"));
        kinds.put(HaccpDocuments.Kind.INSTRUCTION, new RadioButton("По инструкция"));
        kinds.values().forEach(r -> r.setToggleGroup(kindGroup));
        var day = HaccpFields.datePicker();
        day.setValue(HaccpForms.today());
        // Every month of the program has its own topic; the lecturer can still type another
        var monthTopics = HaccpTrainingContext.trainingTopics(answers);
        // The month topics, de-duped; the template briefing topics when there are none
        List<String> offered = new ArrayList<>(monthTopics.stream().filter(Objects::nonNull)
                .distinct().toList());
        // Null month topics are dropped before this check, so a program whose months have no
        // topics at all falls back to the template topics.
        if (offered.isEmpty()) {
            offered.addAll(pane.templates.briefingTopics());
        }
        var topic = new ComboBox<String>(FXCollections.observableArrayList(offered));
        // Editable, so the lecturer's typed text wins over the offered topics; the briefing
        // supplier reads the editor text for that reason.
        topic.setEditable(true);
        topic.setMaxWidth(Double.MAX_VALUE);
        // Instruction briefing - on one chosen instruction document
        List<String> instructionKeys = instructionKeys();
        var instruction = new ComboBox<String>(FXCollections.observableArrayList(instructionKeys));
        instruction.setMaxWidth(Double.MAX_VALUE);
        instruction.setPromptText(instructionKeys.isEmpty()
                ? "още няма инструкции в документите - напиши темата" : "избери");
        // Shows each instruction key by its template title while the combo keeps the key itself as
        // its value.
        instruction.setConverter(new StringConverter<>() {
            @Override
            public String toString(String key) {
                return key == null ? "" : pane.templates.title(key);
            }

            @Override
            public String fromString(String s) {
                return null;
            }
        });
        var trainer = new TextField(defaultTrainer());
        var defaultMinutes = HaccpTrainingContext.trainingMinutes(answers);
        var minutes = new TextField(String.valueOf(defaultMinutes));
        // Rejects any edit whose resulting text is not zero to three digits, so the field holds at
        // most 999 or stays empty. An empty field later becomes a null length.
        minutes.setTextFormatter(new TextFormatter<String>(
                c -> c.getControlNewText().matches("\\d{0,3}") ? c : null));
        minutes.setPrefColumnCount(4);
        var staff = pane.data.activeEmployees();
        // The mentor following a new hire
        var mentor = new ComboBox<>(FXCollections.observableArrayList(staff));
        mentor.setMaxWidth(Double.MAX_VALUE);
        mentor.setPromptText("кой следи новоназначения");
        mentor.setConverter(new StringConverter<>() {
            @Override
            public String toString(ExpenseDtos.EmployeeResponse e) {
                return e == null ? "" : pane.data.employeeName(e.id());
            }

            @Override
            public ExpenseDtos.EmployeeResponse fromString(String s) {
                return null;
            }
        });
        var leads = pane.data.withRole("FS_LEAD");
        // Preselects the first food safety lead as mentor; with none the mentor stays empty and no
        // mentor id is sent.
        mentor.setValue(leads.isEmpty() ? null : leads.get(0));
        // For example, a briefing on the 10th with no configured limit sets the exam to the 17th.
        var maxDays = answers.inductionMaxDays == null ? 7 : answers.inductionMaxDays;
        // The deadline for passing the induction test, 7 days by default
        var exam = HaccpFields.datePicker();
        // Who participates - all staff, selected tick by tick on the list
        var people = new ListView<>(FXCollections.observableArrayList(staff));
        // One boolean property per employee id, created on first use. The list cells, the defaults
        // and the briefing supplier all share these properties, so a tick in a cell is what the
        // supplier later reads.
        var chosen = new HashMap<UUID, SimpleBooleanProperty>();
        people.setCellFactory(CheckBoxListCell.forListView(
                e -> chosen.computeIfAbsent(e.id(), id -> new SimpleBooleanProperty()),
                new StringConverter<ExpenseDtos.EmployeeResponse>() {
                    @Override
                    public String toString(ExpenseDtos.EmployeeResponse e) {
                        var position = pane.data.positionOf(e.id());
                        return pane.data.employeeName(e.id())
                                + (position == null ? "" : " - " + position);
                    }

                    @Override
                    public ExpenseDtos.EmployeeResponse fromString(String s) {
                        return null;
                    }
                }));
        people.setPrefHeight(140);
        // With no radio selected the kind counts as periodic.
        Supplier<HaccpDocuments.Kind> kindOf = () -> kinds.entrySet().stream()
                .filter(e -> e.getValue().isSelected())
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(HaccpDocuments.Kind.PERIODIC);
        // Reads index month minus one, so a March date reads index 2. The result can be null when
        // that month has no topic, which then clears the topic box.
        Supplier<String> monthTopic = () -> {
            var d = day.getValue() == null ? HaccpForms.today() : day.getValue();
            return monthTopics.get(d.getMonthValue() - 1);
        };
        var instructionLabel = HaccpForms.label("Инструкция");
        var mentorLabel = HaccpForms.label("Отговорник");
        var examLabel = HaccpForms.label("Препитване на");
        // Applies the chosen kind: its topic, which fields show, and who is preselected
        Runnable defaults = () -> {
            var kind = kindOf.get();
            var initial = kind == HaccpDocuments.Kind.INITIAL;
            var onInstruction = kind == HaccpDocuments.Kind.INSTRUCTION;
            // An instruction briefing takes the title of the chosen instruction, or clears the
            // topic until one is chosen.
            topic.setValue(switch (kind) {
                case INITIAL -> INITIAL_TOPIC;
                case PERIODIC, EXTRAORDINARY -> monthTopic.get();
                case INSTRUCTION -> instruction.getValue() == null ? null
                        : pane.templates.title(instruction.getValue());
            });
            // The instruction row shows only for instruction briefings, while the mentor and exam
            // rows show only for initial ones.
            for (Node n : List.of(instructionLabel, instruction)) {
                n.setVisible(onInstruction);
                n.setManaged(onInstruction);
            }
            for (Node n : List.of(mentorLabel, mentor, examLabel, exam)) {
                n.setVisible(initial);
                n.setManaged(initial);
            }
            // Preselection by need: on initial days the new hires, everyone on other days
            for (var e : staff) {
                var p = pane.data.person(e.id());
                chosen.computeIfAbsent(e.id(), id -> new SimpleBooleanProperty())
                        .set(!initial || p == null || p.inductionDate() == null);
            }
            // The properties changed outside the cells, so the list is refreshed to redraw the
            // check boxes.
            people.refresh();
        };
        // Changing the kind reapplies the defaults
        kinds.values().forEach(r -> r.setOnAction(e -> defaults.run()));
        // Picking an instruction replaces the topic with its title; clearing it leaves the topic
        // as it was.
        instruction.valueProperty().addListener((o, w, v) -> {
            if (v != null) {
                topic.setValue(pane.templates.title(v));
            }
        });
        // The date picks the month topic on periodic and extraordinary briefings, and moves
        // the exam date
        day.valueProperty().addListener((o, w, v) -> {
            var kind = kindOf.get();
            if (kind == HaccpDocuments.Kind.PERIODIC || kind == HaccpDocuments.Kind.EXTRAORDINARY) {
                topic.setValue(monthTopic.get());
            }
            // The exam follows the date by maxDays on every kind, even while its row is hidden.
            exam.setValue(v == null ? null : v.plusDays(maxDays));
        });
        // The listener fires only on later changes, so the first exam date is set here from
        // today's date.
        exam.setValue(day.getValue().plusDays(maxDays));
        var training = pane.data.journalOfKind("TRAINING");
        var record = new CheckBox(training == null
                ? "Няма дневник „Обучение“ - записът не може да се направи" :
                "Запиши в дневника „" + training.name() + "“" +
                        (training.active() ? "" : " (изключен - включи го от „Дневници“)"));
        // Ticked only when the journal exists and is active; otherwise it is disabled and the
        // label says why.
        record.setSelected(training != null && training.active());
        record.setDisable(training == null || !training.active());
        record.setWrapText(true);
        record.setMaxWidth(540);
        var mark = new CheckBox("Отбележи датата при служителите");
        // Marking dates posts to the server, so it is offered only to admins and only once the
        // server data is ready.
        mark.setSelected(pane.admin && pane.data.serverReady);
        mark.setDisable(!pane.admin || !pane.data.serverReady);
        // Rows from top to bottom: kind, date, instruction, topic, lecturer, minutes, mentor,
        // exam, participants, the two check boxes and the hidden error label.
        var grid = HaccpForms.grid(2);
        var kindRow = new HBox(14);
        kindRow.getChildren().addAll(kinds.values());
        grid.add(kindRow, 0, 0, 2, 1);
        grid.add(HaccpForms.label("Дата"), 0, 1);
        grid.add(day, 1, 1);
        grid.add(instructionLabel, 0, 2);
        grid.add(instruction, 1, 2);
        grid.add(HaccpForms.label("Теми"), 0, 3);
        grid.add(topic, 1, 3);
        grid.add(HaccpForms.label("Лектор"), 0, 4);
        grid.add(trainer, 1, 4);
        grid.add(HaccpForms.label("Продължителност, мин"), 0, 5);
        grid.add(minutes, 1, 5);
        grid.add(mentorLabel, 0, 6);
        grid.add(mentor, 1, 6);
        grid.add(examLabel, 0, 7);
        grid.add(exam, 1, 7);
        var participants = HaccpForms.label("Присъствали");
        GridPane.setValignment(participants, VPos.TOP);
        grid.add(participants, 0, 8);
        grid.add(people, 1, 8);
        grid.add(record, 0, 9, 2, 1);
        grid.add(mark, 0, 10, 2, 1);
        var error = new Label();
        error.setWrapText(true);
        error.setMaxWidth(540);
        error.setStyle("-fx-text-fill: #b42318; -fx-font-weight: bold;");
        error.setVisible(false);
        error.setManaged(false);
        grid.add(error, 0, 11, 2, 1);
        grid.setPadding(new Insets(12, 14, 4, 14));
        // Day type by need - initial when someone has no induction date yet, periodic otherwise;
        // fired last, once every field it reads already exists
        var anyNew = staff.stream().anyMatch(e -> {
            var p = pane.data.person(e.id());
            return p == null || p.inductionDate() == null;
        });
        // Calling setSelected does not fire the radio's action handler, so the defaults are run
        // explicitly on the next line.
        kinds.get(anyNew ? HaccpDocuments.Kind.INITIAL : HaccpDocuments.Kind.PERIODIC)
                .setSelected(true);
        defaults.run();
        // Participant ids keep the staff order; an employee whose cell was never created counts as
        // unticked.
        Supplier<HaccpDocuments.Briefing> briefing = () -> {
            var kind = kindOf.get();
            var ids = staff.stream()
                    .filter(e -> chosen.getOrDefault(e.id(), new SimpleBooleanProperty()).get())
                    .map(ExpenseDtos.EmployeeResponse::id).toList();
            var date = day.getValue() == null ? HaccpForms.today() : day.getValue();
            // The editor text is read first because typed text may not yet be committed to the
            // combo value. A blank topic becomes null.
            var topicText = HaccpForms.blankToNull(
                    topic.getEditor().getText() == null ? topic.getValue() : topic.getEditor().getText());
            // The instruction key is sent only on instruction briefings, even when a key was
            // picked under another kind.
            var onInstruction = kind == HaccpDocuments.Kind.INSTRUCTION ? instruction.getValue() : null;
            if (topicText == null && onInstruction != null) {
                topicText = pane.templates.title(onInstruction);
            }
            // The formatter lets only digits through, so parsing cannot fail here. A typed 0
            // passes through and is dropped later by trainingEntry.
            Integer length = HaccpForms.blankToNull(minutes.getText()) == null ? null
                    : Integer.valueOf(minutes.getText().trim());
            var initial = kind == HaccpDocuments.Kind.INITIAL;
            return new HaccpDocuments.Briefing(kind,
                    date,
                    HaccpForms.blankToNull(trainer.getText()),
                    topicText,
                    length,
                    onInstruction,
                    initial && mentor.getValue() != null ? mentor.getValue().id() : null,
                    initial ? exam.getValue() : null,
                    ids);
        };
        // Button-time validation - the field problem first, then whether the kind can be
        // recorded in the training journal
        Supplier<String> problem = () -> {
            // Any problem the briefing itself reports wins. The journal's kind check runs only
            // when the briefing is complete and will be recorded.
            var b = briefing.get();
            var missing = b.problem();
            return missing == null && record.isSelected() && training != null
                    ? trainingKindProblem(training, b) : missing;
        };
        return new BriefingForm(grid, record, mark, briefing, problem, error);
    }

    /// Who does the teaching by default - a responsible lecturer, else the food safety lead,
    /// else the manager
    String defaultTrainer() {
        // Takes the first employee in each role list; with neither role present it falls back to
        // the manager's name from the answers.
        var lecturers = pane.data.withRole("RESP_LECTURER");
        if (!lecturers.isEmpty()) {
            return pane.data.employeeName(lecturers.get(0).id());
        }
        var leads = pane.data.withRole("FS_LEAD");
        if (!leads.isEmpty()) {
            return pane.data.employeeName(leads.get(0).id());
        }
        return HaccpForms.nz(pane.data.answers.managerName);
    }

    /// The briefing kind's own words in the training journal - its “kind“ field is a choice
    /// list, so matching is by whole option, never substring
    static String kindWords(HaccpDocuments.Kind kind) {
        // A switch expression over the enum with no default must cover every constant, so a new
        // Kind fails to compile until its words are added here.
        return switch (kind) {
            case INITIAL -> "При постъпване на работа";
            case PERIODIC -> "Периодичен";
            case EXTRAORDINARY -> "Извънреден";
            case INSTRUCTION -> "Инструктаж по инструкция";
        };
    }

    /// The “kind“ choice the journal offers for this briefing kind, or null when the
    /// journal has no such option
    static String kindChoice(JournalResponse training, HaccpDocuments.Kind kind) {
        // Scans the choices of every field keyed kind, ignoring case and surrounding spaces, and
        // returns the option trimmed. For example, " периодичен " matches PERIODIC and comes back
        // as "периодичен".
        var wanted = kindWords(kind);
        return training.form().stream()
                .filter(f -> "kind".equals(f.key()))
                .flatMap(f -> f.choices().stream())
                .filter(c -> c != null && c.trim().equalsIgnoreCase(wanted))
                .map(String::trim)
                .findFirst().orElse(null);
    }

    /// The problem to show before saving when the journal's required “kind“ field has no
    /// option for this briefing kind - null otherwise
    static String trainingKindProblem(JournalResponse training, HaccpDocuments.Briefing briefing) {
        // Only the first kind field is checked; no field, an optional field or a matching option
        // all mean no problem.
        var kind = training.form().stream().filter(f -> "kind".equals(f.key()))
                .findFirst().orElse(null);
        if (kind == null || !kind.required() || kindChoice(training, briefing.kind()) != null) {
            return null;
        }
        return "В дневника „" + training.name() + "“ няма вид „" + kindWords(briefing.kind())
                + "“ - избери го в дневника или върни избора в полето „" + kind.label() + "“.";
    }

    /// Saves the briefing as an entry in the training journal
    void recordTraining(JournalResponse training, HaccpDocuments.Briefing briefing) {
        // The request is built on the calling thread from the current data; only the post runs
        // asynchronously, and the banner shows on success.
        var request = trainingEntry(training, briefing, pane.data, pane.userName);
        pane.runAsync(() -> pane.api.post("/api/journals/" + training.id() + "/entries",
                        request, JournalEntryResponse.class),
                saved -> pane.banner.ok("Обучението е записано в „" + training.name()
                        + "“ - прикачи снимка на подписания протокол от „Днес“."), null);
    }

    /// The training journal entry a briefing maps onto - values keyed by the journal's own
    /// field keys, kept only for the fields the journal has
    static JournalEntryRequest trainingEntry(
            JournalResponse training, HaccpDocuments.Briefing briefing, HaccpData data,
            String userName) {
        // Insertion order is kept, so the entry's values follow the order in which they are put.
        var values = new LinkedHashMap<String, String>();
        values.put("date", briefing.date().toString());
        // A zero or missing length is left out rather than written as 0.
        if (briefing.minutes() != null && briefing.minutes() >= 1) {
            values.put("minutes", String.valueOf(briefing.minutes()));
        }
        if (briefing.hours() != null) {
            values.put("hours", briefing.hours());
        }
        // An initial briefing with no topic falls back to the initial topic; any other kind writes
        // an empty topic.
        values.put("topic", briefing.topic() == null
                ? (briefing.initial() ? INITIAL_TOPIC : "") : briefing.topic());
        // With no lecturer entered, the signed-in user's name stands in.
        values.put("trainer", briefing.trainer() == null ? HaccpForms.nz(userName) : briefing.trainer());
        // The exact kind option, only when the journal offers it
        var kindChoice = kindChoice(training, briefing.kind());
        if (kindChoice != null) {
            values.put("kind", kindChoice);
        }
        var names = String.join(", ", briefing.employeeIds().stream()
                .map(data::employeeName).toList());
        // Names longer than 1000 characters are cut to 999 plus an ellipsis, so a 1200-character
        // list is stored as exactly 1000 characters.
        values.put("participants", names.length() > 1000 ? names.substring(0, 999) + "…" : names);
        // Keep only the journal's own fields; a journal without fields keeps them all
        var keys = new LinkedHashSet<String>();
        training.form().forEach(f -> keys.add(f.key()));
        // Retaining against its own key set leaves the map unchanged, which keeps every value when
        // the journal defines no fields.
        values.keySet().retainAll(keys.isEmpty() ? values.keySet() : keys);
        // Lower-case wording of the kind for the entry note, separate from the journal option
        // words in kindWords.
        var kind = switch (briefing.kind()) {
            case INITIAL -> "при постъпване на работа";
            case PERIODIC -> "периодично";
            case EXTRAORDINARY -> "извънредно";
            case INSTRUCTION -> "по инструкция";
        };
        // Each call carries a fresh random UUID and uses the briefing date as the entry date.
        return new JournalEntryRequest(null, briefing.date(), UUID.randomUUID(), values,
                null, "Протокол за проведен курс, обучение (" + kind + ") - от HACCP.", null);
    }
}
