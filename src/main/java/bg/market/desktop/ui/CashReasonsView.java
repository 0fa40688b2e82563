/*
 * Lists the cash reasons of one fixed direction from the server and lets the user add, rename,
 * stop, reactivate or delete them. The list's selection drives the detail panel through
 * showDetails. Each successful create, save or delete calls reload, which fetches the list again
 * and reselects the previous reason by id, and that fires showDetails again. Errors and
 * confirmations go to the banner that sectionBanner hands out. The constructor must build
 * detailsPane and split before its first showDetails call, because showDetails works through the
 * split.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.CashReasonDirection;
import bg.market.desktop.dto.CashReasonResponse;
import bg.market.desktop.dto.CreateCashReasonRequest;
import bg.market.desktop.dto.UpdateCashReasonRequest;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Administration of the predefined deposit or withdrawal reasons. List +
 * right-side detail panel.
 *
 * <p>The {@link #direction} is fixed at construction; the view shows only
 * that direction's reasons.
 */
public final class CashReasonsView extends BorderPane implements ModuleSection {
    private final ApiClient api;
    /**
     * Fixed for the view's life; it picks the query filter, the split key, the prompt example and
     * the direction sent with each new reason.
     */
    private final CashReasonDirection direction;

    /**
     * Its selected item is the only record of which reason save and delete act on.
     */
    private final ListView<CashReasonResponse> reasonList = new ListView<>();

    /** Text shown while no reason is selected. */
    static final String EMPTY_TEXT = "Избери основание от списъка отляво,\n"
            + "за да промениш текста му, да го спреш или да го изтриеш.";

    private final TextField newReasonField = new TextField();

    private final Label detailTitle = new Label();
    /**
     * The edit field and the active check are enabled only while a reason is selected;
     * saveSelected reads both together.
     */
    private final TextField editTextField = new TextField();
    private final CheckBox activeCheck = new CheckBox("Активно (показва се на касата)");

    /**
     * List and detail inside one split. The detail holds the reason's text
     * and its active flag; the reason's direction stays fixed.
     */
    private final ListDetailSplit split;
    /**
     * Built once and shown again on each selection, so its controls keep their wiring.
     */
    private final VBox detailsPane;

    private final StatusBanner banner = new StatusBanner();

    /** Key of the split for the given direction. */
    static String splitKey(CashReasonDirection direction) {
        // Only WITHDRAWAL gets the withdrawal key; any other value falls to the deposit key.
        return direction == CashReasonDirection.WITHDRAWAL
                ? "settings.split.withdrawalReasons"
                : "settings.split.depositReasons";
    }

    /** List-cell text; a stopped reason gets a suffix. */
    static String listText(CashReasonResponse reason) {
        // An active reason "Такси" shows as "Такси"; the same reason stopped shows as "Такси
        // (спряно)", with three spaces before the suffix.
        return reason.text() + (reason.active() ? "" : "   (спряно)");
    }

    public CashReasonsView(ApiClient api, CashReasonDirection direction) {
        this.api = api;
        this.direction = direction;

        reasonList.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(CashReasonResponse item, boolean empty) {
                super.updateItem(item, empty);
                // Reused cells that turn empty get a null text, so they do not keep showing an old
                // reason.
                setText(empty || item == null ? null : listText(item));
            }
        });
        reasonList.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, selected) -> showDetails(selected));
        reasonList.setPlaceholder(new Label("Още няма въведени основания."));

        // This order matters: the split needs the list pane, and showDetails below calls into the
        // split.
        detailsPane = buildDetailsPane();
        split = new ListDetailSplit(splitKey(direction),
                ListPane.of(null, reasonList, new Separator(), buildCreatePane()));
        split.setEmptyText(EMPTY_TEXT);
        // Closing the detail clears the selection.
        split.setOnClose(() -> reasonList.getSelectionModel().clearSelection());
        setCenter(split);

        // Starts in the no-selection state with disabled editors before any data arrives.
        showDetails(null);
        // The first fetch runs right away during construction; if it fails, the error goes to the
        // banner and the list stays empty.
        reload();
    }

    @Override
    public StatusBanner sectionBanner() {
        return banner;
    }

    /** Quick-add field and button at the foot of the list pane. */
    private VBox buildCreatePane() {
        newReasonField.setPromptText(direction == CashReasonDirection.WITHDRAWAL
                ? "напр. Такси банкомат" : "напр. Захранване от сейфа");
        // Lets the field stretch to the full width of the list pane.
        newReasonField.setMaxWidth(Double.MAX_VALUE);

        Button create = new Button("Добави основание");
        create.getStyleClass().add("accent");
        create.setOnAction(e -> createReason());
        // Pressing Enter in the field adds the reason just like the button does.
        newReasonField.setOnAction(e -> createReason());

        return SettingsLists.createPane("Ново основание", newReasonField, create);
    }

    /** Detail panel: reason text, the active flag, save and delete. */
    private VBox buildDetailsPane() {
        detailTitle.getStyleClass().add("detail-title");
        detailTitle.setWrapText(true);

        editTextField.setPrefWidth(320);

        Button save = new Button("Запази");
        save.getStyleClass().add("accent");
        save.setOnAction(e -> saveSelected());

        Button delete = new Button("Изтрий");
        delete.setOnAction(e -> deleteSelected());

        Label retiredNote = new Label("Спряното основание изчезва от касата, но остава върху вече записаните движения.");
        retiredNote.getStyleClass().add("text-muted");
        retiredNote.setWrapText(true);

        VBox details = new VBox(8, detailTitle,
                labelled("Текст:", editTextField),
                activeCheck,
                retiredNote,
                new HBox(6, save, delete));
        details.setPadding(SettingsLists.DETAIL_PADDING);
        return details;
    }

    /** A caption next to a field on one row. */
    private HBox labelled(String text, Control field) {
        Label label = new Label(text);
        label.setPrefWidth(70);
        HBox row = new HBox(6, label, field);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private void showDetails(CashReasonResponse reason) {
        boolean has = reason != null;
        editTextField.setDisable(!has);
        activeCheck.setDisable(!has);
        if (!has) {
            editTextField.clear();
            activeCheck.setSelected(false);
            split.showEmpty();
            return;
        }
        // The title reuses the list text, so a stopped reason also shows its suffix here.
        detailTitle.setText(listText(reason));
        editTextField.setText(reason.text());
        activeCheck.setSelected(reason.active());
        split.show(detailsPane);
    }

    /** Loads this direction's reasons, stopped ones included. */
    private void reload() {
        try {
            // Stopped reasons are requested as well, because a reason that is not in the list
            // could never be turned active again.
            List<CashReasonResponse> reasons = api.get(
                    "/api/cash-reasons?direction=" + direction.name() + "&includeInactive=true",
                    api.objectMapper().getTypeFactory()
                            .constructCollectionType(List.class, CashReasonResponse.class));
            // The selection is read before setAll, since replacing the items can drop it.
            CashReasonResponse previously = reasonList.getSelectionModel().getSelectedItem();
            reasonList.getItems().setAll(reasons);
            // A reason that was deleted meanwhile finds no matching id, so nothing is reselected.
            if (previously != null) {
                // Reselect by id: after a reload the list holds new objects.
                reasons.stream()
                        .filter(r -> r.id().equals(previously.id()))
                        .findFirst()
                        .ifPresent(r -> reasonList.getSelectionModel().select(r));
            }
        } catch (RuntimeException e) {
            // setAll is never reached on failure, so the earlier items stay on screen.
            showStatus("Неуспешно зареждане: " + e.getMessage(), true);
        }
    }

    private void createReason() {
        // A null or whitespace-only entry counts as empty and is rejected before any request.
        String text = newReasonField.getText() == null ? "" : newReasonField.getText().trim();
        if (text.isEmpty()) {
            showStatus("Въведи текст на основанието.", true);
            return;
        }
        try {
            // The returned reason is not used; reload rebuilds the list from the server instead.
            api.post("/api/cash-reasons", new CreateCashReasonRequest(text, direction),
                    CashReasonResponse.class);
            newReasonField.clear();
            // Keep focus in the field so the next reason can be typed
            // straight away.
            newReasonField.requestFocus();
            showStatus("Добавено.", false);
            reload();
        } catch (RuntimeException e) {
            showStatus(e.getMessage(), true);
        }
    }

    private void saveSelected() {
        CashReasonResponse selected = reasonList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showStatus("Избери основание.", true);
            return;
        }
        // The edited text is trimmed the same way as a new reason, so blank text cannot be saved.
        String text = editTextField.getText() == null ? "" : editTextField.getText().trim();
        if (text.isEmpty()) {
            showStatus("Текстът не може да е празен.", true);
            return;
        }
        try {
            // Text and active flag go out together in one request, so unticking the box without
            // retyping still saves the current text.
            api.put("/api/cash-reasons/" + selected.id(),
                    new UpdateCashReasonRequest(text, activeCheck.isSelected()),
                    CashReasonResponse.class);
            showStatus("Запазено.", false);
            reload();
        } catch (RuntimeException e) {
            showStatus(e.getMessage(), true);
        }
    }

    /**
     * Removes the reason from the catalogue only; movements keep the
     * snapshot text.
     */
    private void deleteSelected() {
        CashReasonResponse selected = reasonList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showStatus("Избери основание.", true);
            return;
        }
        // The prompt quotes the reason's stored text, not what may be typed unsaved in the edit
        // field.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Да се изтрие ли основание „" + selected.text() + "“?\n\n"
                        + "Вече записаните движения запазват текста си - той се "
                        + "записва върху самото движение, а не сочи към този ред.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Потвърждение");
        confirm.setHeaderText(null);
        // The dialog is given an owner only while the view sits in a scene, so it opens over that
        // window.
        if (getScene() != null) {
            confirm.initOwner(getScene().getWindow());
        }
        // Closing the dialog without choosing counts as NO, so only an explicit YES deletes.
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        try {
            // After deleting, reload finds no match for the old id, so the selection is not
            // restored.
            api.delete("/api/cash-reasons/" + selected.id());
            showStatus("Изтрито.", false);
            reload();
        } catch (RuntimeException e) {
            showStatus(e.getMessage(), true);
        }
    }

    /**
     * Every message in the view goes through here to the section banner; the flag marks errors.
     */
    private void showStatus(String message, boolean error) {
        banner.show(message, error);
    }
}
