/*
 * Shows a JavaFX board for editing the shared shift messages: the list displays
 * ShiftBoard.messages directly, and picking an item or pressing the new-message button calls
 * showForm. showForm loads the edit form, records the message in currentMessage and opens the form
 * in the split. save checks the input and then either adds a new message or updates currentMessage
 * in place. Deleting, saving a new message or closing the split clears currentMessage and the list
 * selection, so the next save starts from a known state.
 */
package bg.market.desktop.ui;

import bg.market.desktop.ShiftBoard;
import bg.market.desktop.ShiftBoard.ShiftMessage;

import java.time.LocalDate;
import java.time.LocalDateTime;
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
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The shift-message board: a list of messages with an edit form shown through
 * a {@link ListDetailSplit}. A message may carry a "show at" time for today.
 */
public final class MessagesView extends StackPane implements ModuleSection {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");
    static final String SPLIT_KEY = "messages.split.list";

    /** The master line: "HH:MM - {text}", plus " (в HH:MM)" when a show-at time is set. */
    static String line(LocalDateTime postedAt, String text, LocalDateTime showAt) {
        // For example, posted 09:05 with text "Hi" and show-at 14:30 gives "09:05 - Hi (в 14:30)";
        // with no show-at time it gives "09:05 - Hi".
        return TIME_FORMAT.format(postedAt) + " - " + text
                + (showAt != null ? " (в " + TIME_FORMAT.format(showAt) + ")" : "");
    }

    /* ---- list ---- */
    private final ListView<ShiftMessage> messageList = new ListView<>(ShiftBoard.messages);
    private final StatusBanner banner = new StatusBanner();
    private final Button newButton = new Button("+ Ново съобщение");
    private final ListDetailSplit split;

    /* ---- detail form ---- */
    private final Label formTitle = new Label();
    private final TextArea textArea = new TextArea();
    private final CheckBox showAtCheck = new CheckBox("Покажи в точно определено време");
    private final TextField showAtTimeField = new TextField(); // HH:MM today
    private final Button deleteButton = new Button("Изтрий");
    private final VBox form;

    /**
     * save and the delete handler both branch on this field: null means adding a new message,
     * non-null means editing that message in place.
     */
    private ShiftMessage currentMessage; // null = creating a new message

    public MessagesView() {
        newButton.getStyleClass().add("accent");
        newButton.setOnAction(e -> showForm(null));

        messageList.setCellFactory(lv -> new ListCell<>() {
            {
                // Without a fixed preferred width the cells take the widest
                // message's width; 0 keeps the list to the pane's width.
                setPrefWidth(0);
            }
            @Override
            protected void updateItem(ShiftMessage item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty cell must have its text set to null or it would
                // keep showing an earlier message.
                setText(empty || item == null ? null
                        : line(item.postedAt(), item.text(), item.showAt()));
            }
        });
        messageList.setPlaceholder(new Label(NO_MESSAGES_TEXT));
        // clearSelection fires this listener with null; ignoring null keeps closing the form, or
        // starting a new message, from reopening the form.
        messageList.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, selected) -> {
                    if (selected != null) showForm(selected);
                });

        form = buildForm();

        split = new ListDetailSplit(SPLIT_KEY, ListPane.of(null, messageList));
        split.setEmptyText(EMPTY_TEXT);
        // Resets the editing state when the detail pane is closed, so a later save cannot write
        // into the message that was open before.
        split.setOnClose(() -> {
            currentMessage = null;
            messageList.getSelectionModel().clearSelection();
            banner.clear();
        });
        getChildren().setAll(split);
    }

    static final String EMPTY_TEXT =
            "Избери съобщение от списъка отляво\nили натисни „+ Ново съобщение“ горе вдясно.";
    static final String NO_MESSAGES_TEXT =
            "Още няма съобщения.\nНатисни „+ Ново съобщение“ горе вдясно.";

    @Override
    public List<Node> sectionActions() {
        return List.of(newButton);
    }

    @Override
    public StatusBanner sectionBanner() {
        return banner;
    }

    private VBox buildForm() {
        formTitle.getStyleClass().add("detail-title");

        textArea.setPromptText("Текст на съобщението до касите…");
        textArea.setWrapText(true);
        textArea.setPrefRowCount(4);
        VBox textSection = new VBox(4.0, new Label("Текст на съобщението:"), textArea);

        showAtTimeField.setPromptText("ЧЧ:ММ");
        showAtTimeField.setPrefWidth(100);
        // Only a real change fires this listener, so showForm also sets the field's disabled state
        // directly.
        showAtCheck.selectedProperty().addListener(
                (obs, old, selected) -> showAtTimeField.setDisable(!selected));
        HBox showAtRow = new HBox(8, showAtCheck, showAtTimeField);
        showAtRow.setAlignment(Pos.CENTER_LEFT);

        Button saveButton = new Button("Запази");
        saveButton.getStyleClass().add("accent");
        saveButton.setOnAction(e -> save());

        deleteButton.setOnAction(e -> {
            // The button is disabled in create mode, and this check also stops a delete from
            // running when no message is open.
            if (currentMessage != null) {
                ShiftBoard.messages.remove(currentMessage);
                banner.ok("Съобщението е изтрито.");
                closeForm();
            }
        });

        HBox buttonsRow = new HBox(8, saveButton, deleteButton);

        VBox box = new VBox(12, formTitle, textSection, showAtRow, buttonsRow);
        box.setPadding(new Insets(0, 12, 0, 12));
        return box;
    }

    private void showForm(ShiftMessage message) {
        currentMessage = message;
        banner.clear();
        if (message == null) {
            // In create mode the old selection is cleared so no list item looks like it is being
            // edited. In edit mode the selection that triggered this call is left as it is.
            messageList.getSelectionModel().clearSelection();
        }
        formTitle.setText(message == null ? "Ново съобщение" : "Редакция на съобщение");
        textArea.setText(message == null ? "" : message.text());
        LocalDateTime showAt = message == null ? null : message.showAt();
        showAtCheck.setSelected(showAt != null);
        showAtTimeField.setText(showAt == null ? "" : TIME_FORMAT.format(showAt));
        // This is set directly because setSelected with an unchanged value fires no listener,
        // which would leave the field in the wrong state.
        showAtTimeField.setDisable(showAt == null);
        deleteButton.setDisable(message == null);
        split.show(form);
    }

    private void closeForm() {
        currentMessage = null;
        messageList.getSelectionModel().clearSelection();
        split.showEmpty();
    }

    private void save() {
        String text = textArea.getText().trim();
        // Text made only of whitespace trims to empty and is rejected, and nothing is saved.
        if (text.isEmpty()) {
            banner.error("Текстът на съобщението е задължителен.");
            return;
        }
        LocalDateTime showAt = null;
        // If the box is unchecked, showAt stays null, so saving an edit also removes any time set
        // before.
        if (showAtCheck.isSelected()) {
            try {
                // The time is tied to today's date. If it cannot be parsed, an error shows in the
                // banner and the form stays open with the user's input.
                showAt = TasksView.showAtToday(showAtTimeField.getText(), LocalDate.now());
            } catch (DateTimeParseException ex) {
                banner.error("Невалиден час: \"" + showAtTimeField.getText().trim()
                        + "\" (формат ЧЧ:ММ).");
                return;
            }
        }
        if (currentMessage == null) {
            ShiftMessage message = new ShiftMessage(text);
            message.setShowAt(showAt);
            ShiftBoard.messages.add(message);
            banner.ok("Съобщението е изпратено.");
            // A new message closes the form after it is added, but an edit leaves the form open on
            // the same message.
            closeForm();
        } else {
            currentMessage.setText(text);
            currentMessage.setShowAt(showAt);
            // The message is changed in place rather than replaced in the list, so the cells are
            // redrawn to show the new text and time.
            messageList.refresh();
            banner.ok("Съобщението е запазено.");
        }
    }
}
