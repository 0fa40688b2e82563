/*
 * Shows the shared ShiftBoard.tasks list on the left of a ListDetailSplit and edits one task at a
 * time in a form on the right. Picking a row or pressing the new button calls showForm, which sets
 * currentTask (null for a new task) and fills the form. save checks the text and the optional
 * time, then either adds a new task and closes the form or updates currentTask in place and
 * redraws the list. Delete, closeForm and the split's close callback each reset currentTask and
 * the selection, so a later save cannot write to a task that is no longer shown.
 */
package bg.market.desktop.ui;

import bg.market.desktop.ShiftBoard;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * "Задачи" — shift tasks in a list/detail layout: task list left, edit form right;
 * "+ Нова задача" opens an empty form.
 */
public final class TasksView extends StackPane implements ModuleSection {

    /**
     * Formats show-at times as a 24-hour clock for both the list line and the time field, e.g.
     * 07:05.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    /** Split-divider key for this page. */
    static final String SPLIT_KEY = "tasks.split.list";

    /** Empty-detail text shown before a task is picked. */
    static final String EMPTY_TEXT = "Избери задача от списъка отляво\nили натисни „+ Нова задача“ горе вдясно.";

    /** Placeholder text shown inside the task list before any task exists. */
    static final String NO_TASKS_TEXT = "Още няма задачи.\nНатисни „+ Нова задача“ горе вдясно.";

    /**
     * The view is bound straight to the shared task list, so adding or removing tasks there
     * changes the rows; a change to a task's own fields does not, and needs refresh().
     */
    private final ListView<ShiftBoard.ShiftTask> taskList = new ListView<>(ShiftBoard.tasks);
    private final StatusBanner banner = new StatusBanner();
    private final Button newButton = new Button("+ Нова задача");

    private final ListDetailSplit split;
    private final Label formTitle = new Label();
    private final TextField textField = new TextField();
    private final CheckBox doneCheck = new CheckBox("Изпълнена");
    private final CheckBox showAtCheck = new CheckBox("Покажи в точно определено време");
    private final TextField showAtTimeField = new TextField();
    private final Button deleteButton = new Button("Изтрий");
    private final VBox form;

    /**
     * The task being edited, or null while the form is for a new task or closed; save branches on
     * this.
     */
    private ShiftBoard.ShiftTask currentTask;

    public TasksView() {
        newButton.getStyleClass().add("accent");
        newButton.setOnAction(e -> showForm(null));

        // Empty or recycled cells get null text so they do not keep a previous row's line.
        taskList.setCellFactory(list -> new ListCell<>() {
            {
                // never impose the wide text preferred width above the scrollbar / split boundary
                setPrefWidth(0);
            }

            @Override
            protected void updateItem(ShiftBoard.ShiftTask item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null
                        : line(item.text(), item.done().get(), item.showAt()));
            }
        });
        taskList.setPlaceholder(new Label(NO_TASKS_TEXT));
        taskList.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, selected) -> {
                    // Only a non-null selection opens the form; clearing the selection from
                    // closeForm or showForm(null) fires with null and is ignored here.
                    if (selected != null) {
                        showForm(selected);
                    }
                });

        form = buildForm();
        split = new ListDetailSplit(SPLIT_KEY, ListPane.of(null, taskList));
        split.setEmptyText(EMPTY_TEXT);
        // Closing the detail pane forgets the edited task, so the next save adds a task instead of
        // overwriting the old one.
        split.setOnClose(() -> {
            currentTask = null;
            taskList.getSelectionModel().clearSelection();
            banner.clear();
        });
        getChildren().setAll(split);
    }

    @Override
    public List<Node> sectionActions() {
        return List.of(newButton);
    }

    @Override
    public StatusBanner sectionBanner() {
        return banner;
    }

    @Override
    public void onSectionShown() {
        // Redraws every row, because changed task fields fire no list change.
        taskList.refresh();
    }

    /** One task line: text with done / show-at suffixes. */
    static String line(String text, boolean done, LocalDateTime showAt) {
        // Example: "Миене", done, 14:30 gives "Миене (изпълнена) (в 14:30)".
        return text + (done ? " (изпълнена)" : "")
                + (showAt != null ? " (в " + TIME_FORMAT.format(showAt) + ")" : "");
    }

    /**
     * Resolve a typed local "show at" time into a LocalDateTime on {@code today},
     * accepting "HH:mm" or a bare two-digit hour "HH"; LocalTime.parse rejects anything
     * else, which the form surfaces as a validation error.
     */
    static LocalDateTime showAtToday(String typed, LocalDate today) {
        // five characters are taken as "HH:mm"; anything else gets ":00" minutes appended
        String t = typed.trim();
        // "09:30" is parsed as is and "09" becomes "09:00"; "9" becomes "9:00" and "9:30" becomes
        // "9:30:00", and both throw DateTimeParseException because the hour needs two digits.
        LocalTime time = LocalTime.parse(t.length() == 5 ? t : t + ":00");
        return LocalDateTime.of(today, time);
    }

    private VBox buildForm() {
        formTitle.getStyleClass().add("detail-title");
        textField.setPromptText("напр. Зареди хладилника с напитки");
        textField.setMaxWidth(Double.MAX_VALUE);

        VBox textSection = new VBox(4, new Label("Текст на задачата:"), textField);

        showAtTimeField.setPromptText("ЧЧ:ММ");
        showAtTimeField.setPrefWidth(100);
        // The listener fires only when the value changes, so showForm also sets the disabled state
        // directly.
        showAtCheck.selectedProperty().addListener((obs, old, selected) ->
                showAtTimeField.setDisable(!selected));
        HBox showAtRow = new HBox(8, showAtCheck, showAtTimeField);
        showAtRow.setAlignment(Pos.CENTER_LEFT);

        Button saveButton = new Button("Запази");
        saveButton.getStyleClass().add("accent");
        saveButton.setOnAction(e -> save());

        deleteButton.setOnAction(e -> {
            if (currentTask != null) {
                // Removing from the shared list also removes the row, since the list view is bound
                // to it.
                ShiftBoard.tasks.remove(currentTask);
                banner.ok("Задачата е изтрита.");
                closeForm();
            }
        });

        HBox buttonsRow = new HBox(8, saveButton, deleteButton);

        VBox box = new VBox(12, formTitle, textSection, doneCheck, showAtRow, buttonsRow);
        box.setPadding(new Insets(0, 12, 0, 12));
        return box;
    }

    private void showForm(ShiftBoard.ShiftTask task) {
        currentTask = task;
        banner.clear();
        if (task == null) {
            // A new-task form drops the selection so no row looks as if it is being edited.
            taskList.getSelectionModel().clearSelection();
        }
        formTitle.setText(task == null ? "Нова задача" : "Редакция на задача");
        textField.setText(task == null ? "" : task.text());
        doneCheck.setSelected(task != null && task.done().get());
        LocalDateTime showAt = task == null ? null : task.showAt();
        showAtCheck.setSelected(showAt != null);
        showAtTimeField.setText(showAt == null ? "" : TIME_FORMAT.format(showAt));
        // Set directly because setSelected with an unchanged value does not run the checkbox
        // listener.
        showAtTimeField.setDisable(showAt == null);
        deleteButton.setDisable(task == null);
        split.show(form);
    }

    private void closeForm() {
        currentTask = null;
        taskList.getSelectionModel().clearSelection();
        split.showEmpty();
    }

    private void save() {
        String text = textField.getText().trim();
        if (text.isEmpty()) {
            banner.error("Текстът на задачата е задължителен.");
            return;
        }
        LocalDateTime showAt = null;
        // An unticked box stores a null show-at, which clears any time the task had.
        if (showAtCheck.isSelected()) {
            try {
                // The time is always placed on today's date, taken at the moment of saving.
                showAt = showAtToday(showAtTimeField.getText(), LocalDate.now());
            } catch (DateTimeParseException ex) {
                banner.error("Невалиден час: \"" + showAtTimeField.getText().trim()
                        + "\" (формат ЧЧ:ММ).");
                return;
            }
        }
        // A null currentTask means the form is for a new task; otherwise the selected task is
        // changed in place.
        if (currentTask == null) {
            ShiftBoard.ShiftTask task = new ShiftBoard.ShiftTask(text);
            task.done().set(doneCheck.isSelected());
            task.setShowAt(showAt);
            ShiftBoard.tasks.add(task);
            banner.ok("Задачата е добавена.");
            // After adding, the form closes; after editing, it stays open on the same task.
            closeForm();
        } else {
            currentTask.setText(text);
            currentTask.done().set(doneCheck.isSelected());
            currentTask.setShowAt(showAt);
            // setText and setShowAt do not change the list itself, so the row is only redrawn by
            // this call.
            taskList.refresh();
            banner.ok("Задачата е запазена.");
        }
    }
}
