/*
 * Operator administration screen: it loads every user from /api/users into the left list, and
 * selecting one fills a detail form that is built once and reused. Each button reads the current
 * selection of operatorList, sends a PUT, POST or DELETE to that user's endpoint, then calls
 * reload(). reload() re-selects the same id, so the form shows the server's fresh record after
 * each change. The permission checkboxes come from ModulePermissions. Permission codes they don't
 * recognise are carried through on save, and every outcome is reported in the shared StatusBanner.
 */
package bg.market.desktop.ui;

import bg.market.desktop.ModulePermissions;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.UserDtos;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Списък-детайл за операторите: списък вляво, детайл вдясно.
 * Паролата се сменя само с нарочния бутон.
 */
public final class OperatorsView extends BorderPane implements ModuleSection {

    static final String SPLIT_KEY = "settings.split.operators";
    static final String EMPTY_TEXT = "Избери оператор от списъка отляво,\n"
            + "за да промениш данните, достъпа, паролата или снимката му.";

    /**
     * Fills both the detail and the create role boxes; buildCreatePane preselects "CASHIER", so
     * that value must stay in this list.
     */
    private static final List<String> ROLES = List.of("ADMIN", "CASHIER", "WAREHOUSE", "SHELF_STOCKER");
    /**
     * Shows lockedUntil in the machine's default time zone as hour:minute followed by
     * day.month.year, for the unlock button label.
     */
    private static final DateTimeFormatter LOCKED_UNTIL =
            DateTimeFormatter.ofPattern("HH:mm dd.MM.yyyy")
                    .withZone(ZoneId.systemDefault());

    private final ApiClient api;

    /**
     * The selection of this list is the only record of which operator every action targets; the
     * detail, save, password, unlock, photo and delete handlers all read it.
     */
    final ListView<UserDtos.UserResponse> operatorList = new ListView<>();

    private final StatusBanner banner = new StatusBanner();
    private final ListDetailSplit split;
    private final VBox detailsPane;

    // детайли
    private final Label detailTitle = new Label();
    private final TextField fullNameField = new TextField();
    /**
     * A listener added in buildDetailsPane makes any change here re-run lockValueModules, even
     * before the form is saved.
     */
    final ComboBox<String> roleBox = new ComboBox<>();
    private final CheckBox activeCheck = new CheckBox("Активен");
    /** Модули и действия (код → чекбокс); показват се само известните. */
    private final Map<String, CheckBox> permissionChecks = new LinkedHashMap<>();
    /** Пазени, но непознати тук права (от по-нова версия) - показват се и НЕ се пипат. */
    private final Label keptPermissions = new Label();
    private final ImageView photoView = new ImageView();
    private final Label photoHint = new Label("Няма снимка");
    private final TextField operatorCodeField = new TextField();
    private final Label operatorCodeNote = new Label();
    private final Button unlockButton = new Button("Отключи");

    // нов оператор
    private final TextField newUsernameField = new TextField();
    private final PasswordField newPasswordField = new PasswordField();
    private final TextField newFullNameField = new TextField();
    private final ComboBox<String> newRoleBox = new ComboBox<>();

    static final String VALUE_MODULES_NOTE =
            "Артикули, Операции и Справки - само за управител и склад (доставни цени и оборот).";

    /**
     * The order matters: split must exist before the selection listener can reach showDetails, and
     * reload() comes last, once every control is wired. At that point nothing is selected, so the
     * empty placeholder stays.
     */
    public OperatorsView(ApiClient api) {
        this.api = api;
        operatorList.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(UserDtos.UserResponse item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or recycled cells get null text so that a reused cell does not keep
                // showing an earlier operator.
                setText(empty || item == null ? null : listText(item));
            }
        });
        // Every selection change, including clearing to null, goes through showDetails; null
        // switches the split back to its placeholder.
        operatorList.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, selected) -> showDetails(selected));

        ListPane left = ListPane.of(null, operatorList, new Separator(), buildCreatePane());
        split = new ListDetailSplit(SPLIT_KEY, left);
        split.setEmptyText(EMPTY_TEXT);
        // Closing the detail clears the selection, and through the listener above this runs
        // showDetails(null), which resets the form.
        split.setOnClose(() -> operatorList.getSelectionModel().clearSelection());
        detailsPane = buildDetailsPane();

        setCenter(split);

        reload();
    }

    @Override public StatusBanner sectionBanner() { return banner; }

    /** ⚠ - кодът за УНП е даден и на друг оператор. */
    static String listText(UserDtos.UserResponse u) {
        // For example, full name "A", username "a", inactive, shared code "12" gives "A  (a)  -
        // неактивен  ⚠ код 12 и на друг"; an active operator with an unshared code gives just "A
        // (a)".
        return u.fullName() + "  (" + u.username() + ")"
                + (u.active() ? "" : "  - неактивен")
                + (u.operatorCodeShared() ? "  ⚠ код " + u.operatorCode() + " и на друг" : "");
    }

    /** Пояснение под полето за кода на оператора в УНП. */
    static String operatorCodeNote(UserDtos.UserResponse u) {
        // The shared flag comes from the server's response; this method only chooses between the
        // warning text and the general hint.
        if (u.operatorCodeShared()) {
            return "Кодът " + u.operatorCode() + " е и на друг оператор (дадени от две каси без връзка) - смени единия.";
        }
        return "Влиза в УНП на всяка продажба на оператора (до 4 латински букви или цифри) - "
                + "нужен само за Daisy, Eltrade и Incotex.";
    }

    private VBox buildDetailsPane() {
        detailTitle.getStyleClass().add("detail-title");
        detailTitle.setWrapText(true);
        roleBox.getItems().setAll(ROLES);

        photoView.setFitWidth(96);
        photoView.setFitHeight(96);
        photoView.setPreserveRatio(true);
        Button uploadPhoto = new Button("Качи снимка");
        uploadPhoto.setOnAction(e -> uploadPhoto());
        Button removePhoto = new Button("Премахни");
        removePhoto.setOnAction(e -> removePhoto());
        VBox photoBox = new VBox(4, photoView, photoHint, new HBox(4, uploadPhoto, removePhoto));
        photoBox.setAlignment(Pos.TOP_LEFT);

        // Какво има право да прави - чекбокси вместо сурови кодове.
        VBox permissionsBox = new VBox(2, new Label("Достъп до модули (ако не отметнеш НИЩО = пълен достъп):"));
        // Module keys go into the LinkedHashMap first and action keys after them, so saveSelected
        // collects the checked codes in that same order.
        for (Map.Entry<String, String> m : ModulePermissions.modules().entrySet()) {
            CheckBox cb = new CheckBox(m.getValue());
            permissionChecks.put(m.getKey(), cb);
            permissionsBox.getChildren().add(cb);
        }
        // Модулите със стойности на склада са само за ролите, които ги позволяват.
        valueModulesNote.setWrapText(true);
        valueModulesNote.setVisible(false);
        valueModulesNote.setManaged(false);
        permissionsBox.getChildren().add(valueModulesNote);
        roleBox.valueProperty().addListener((obs, o, n) -> lockValueModules());

        permissionsBox.getChildren().add(new Label("Разрешени действия (отметнатото е разрешено, неотметнатото - забранено):"));
        for (Map.Entry<String, String> a : ModulePermissions.actions().entrySet()) {
            CheckBox cb = new CheckBox(a.getValue());
            permissionChecks.put(a.getKey(), cb);
            permissionsBox.getChildren().add(cb);
        }
        // Hidden and unmanaged until showDetails finds unknown permission codes on the selected
        // operator.
        keptPermissions.setWrapText(true);
        keptPermissions.setVisible(false);
        keptPermissions.setManaged(false);
        permissionsBox.getChildren().add(keptPermissions);

        Button save = new Button("Запази");
        save.getStyleClass().add("accent");
        save.setOnAction(e -> saveSelected());
        Button changePassword = new Button("Нова парола…");
        changePassword.setOnAction(e -> changePassword());
        Button deleteOperator = new Button("Изтрий оператора");
        deleteOperator.setOnAction(e -> deleteSelected());
        unlockButton.setOnAction(e -> unlockSelected());
        // The unlock button stays out of the layout until showDetails sees a non-null lockedUntil.
        unlockButton.setVisible(false);
        unlockButton.setManaged(false);

        VBox details = new VBox(8,
                detailTitle,
                labelled("Име:", fullNameField),
                labelled("Роля:", roleBox),
                labelled("Код за УНП:", operatorCodeField),
                operatorCodeNote,
                activeCheck,
                permissionsBox,
                new Label("Снимка:"),
                photoBox,
                new HBox(6, save, changePassword, unlockButton, deleteOperator));
        details.setPadding(SettingsLists.DETAIL_PADDING);
        return details;
    }

    private VBox buildCreatePane() {
        newRoleBox.getItems().setAll(ROLES);
        newRoleBox.getSelectionModel().select("CASHIER");
        Button create = new Button("Добави оператор");
        create.getStyleClass().add("accent");
        create.setOnAction(e -> createOperator());
        return SettingsLists.createPane("Нов оператор",
                SettingsLists.form(
                        new String[]{"Потребител:", "Парола:", "Име:", "Роля:"},
                        newUsernameField, newPasswordField, newFullNameField, newRoleBox),
                create);
    }

    /**
     * The fixed widths keep labels and fields aligned in one column across all detail rows.
     */
    private HBox labelled(String text, Control field) {
        Label label = new Label(text);
        label.setPrefWidth(110);
        field.setPrefWidth(240);
        HBox row = new HBox(6, label, field);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Replaces the whole list with the server's current users. If the request fails, the list and
     * the selection stay as they were and the error appears in the banner.
     */
    private void reload() {
        try {
            List<UserDtos.UserResponse> users = api.get("/api/users",
                    api.objectMapper().getTypeFactory().constructCollectionType(List.class, UserDtos.UserResponse.class));
            // Read before setAll, because replacing the items can change the selection.
            UserDtos.UserResponse previously = operatorList.getSelectionModel().getSelectedItem();
            operatorList.getItems().setAll(users);
            if (previously != null) {
                // The match is by id, since the server returns new objects. Selecting the fresh
                // record re-runs showDetails with the saved values; if the id is gone, for example
                // after a delete, nothing is selected.
                users.stream().filter(u -> u.id().equals(previously.id())).findFirst()
                        .ifPresent(u -> operatorList.getSelectionModel().select(u));
            }
        } catch (RuntimeException e) {
            showStatus("Неуспешно зареждане на операторите: " + e.getMessage(), true);
        }
    }

    /**
     * Only the form fields and checkboxes are disabled when nothing is selected. The photo, save,
     * password, unlock and delete buttons stay enabled, which is why each of their handlers checks
     * the selection itself.
     */
    private void showDetails(UserDtos.UserResponse u) {
        boolean has = u != null;
        fullNameField.setDisable(!has);
        roleBox.setDisable(!has);
        operatorCodeField.setDisable(!has);
        activeCheck.setDisable(!has);
        permissionChecks.values().forEach(cb -> cb.setDisable(!has));
        if (!has) {
            fullNameField.clear();
            operatorCodeField.clear();
            operatorCodeNote.setText("");
            roleBox.getSelectionModel().clearSelection();
            activeCheck.setSelected(false);
            permissionChecks.values().forEach(cb -> cb.setSelected(false));
            photoView.setImage(null);
            unlockButton.setVisible(false);
            unlockButton.setManaged(false);
            photoHint.setText("Няма снимка");
            split.showEmpty();
            return;
        }
        detailTitle.setText(listText(u));
        split.show(detailsPane);

        fullNameField.setText(u.fullName());
        roleBox.getSelectionModel().select(u.role());
        // A null code is shown as an empty field; saveSelected turns a blank field back into null.
        operatorCodeField.setText(u.operatorCode() == null ? "" : u.operatorCode());
        operatorCodeNote.setText(operatorCodeNote(u));
        operatorCodeNote.setWrapText(true);
        // Shared codes turn the note into a coloured warning; the empty style resets it for the
        // next operator.
        operatorCodeNote.setStyle(u.operatorCodeShared() ? "-fx-text-fill: #b42318;" : "");
        activeCheck.setSelected(u.active());
        // Бутонът за отключване се вижда само докато операторът е заключен.
        boolean locked = u.lockedUntil() != null;
        unlockButton.setText(locked ? "Отключи (заключен до " + LOCKED_UNTIL.format(u.lockedUntil()) + ")" : "Отключи");
        unlockButton.setVisible(locked);
        unlockButton.setManaged(locked);
        // Само разпознатите права се отмятат; непознатите се ПАЗЯТ при запис.
        Set<String> allowed = new LinkedHashSet<>(ModulePermissions.parse(u.permissions()));
        allowed.addAll(ModulePermissions.parseActions(u.permissions()));
        permissionChecks.forEach((key, cb) -> cb.setSelected(allowed.contains(key)));
        // Codes that ModulePermissions does not recognise are only listed here; there is no
        // checkbox for them, and saveSelected merges them back in.
        List<String> newer = ModulePermissions.unknown(u.permissions());
        keptPermissions.setText(newer.isEmpty() ? ""
                : "Пазят се от по-нова версия: " + String.join(", ", newer));
        keptPermissions.setVisible(!newer.isEmpty());
        keptPermissions.setManaged(!newer.isEmpty());
        // Run after the role and checkboxes are set, so the locks match this operator's role
        // rather than the previous one's.
        lockValueModules();
        // The photo is fetched each time a selection is made, on the calling thread.
        loadPhoto(u);
    }

    /** Пояснение, показвано когато ролята не позволява модулите със стойности. */
    private final Label valueModulesNote = new Label(
            "Артикули, Операции и Справки - само за управител и склад (доставни цени и оборот).");

    /** Забранява отметките за модулите със стойности, когато избраната роля няма достъп до тях. */
    void lockValueModules() {
        // Uses the role currently chosen in the form, not the saved one, so switching roles
        // updates the locks at once.
        String role = roleBox.getSelectionModel().getSelectedItem();
        boolean anyone = operatorList.getSelectionModel().getSelectedItem() != null;
        // Whether the role allows "ARTICLES" decides the lock for every module in VALUE_MODULES.
        boolean locked = anyone && !ModulePermissions.roleAllows(role, "ARTICLES");
        for (String module : ModulePermissions.VALUE_MODULES) {
            CheckBox cb = permissionChecks.get(module);
            if (cb != null) {
                // This only disables the box; its checked state is kept, and saveSelected collects
                // checked boxes whether or not they are disabled.
                cb.setDisable(!anyone || locked);
            }
        }
        valueModulesNote.setVisible(locked);
        valueModulesNote.setManaged(locked);
    }

    private void loadPhoto(UserDtos.UserResponse u) {
        // Cleared first so that a missing or failed photo never leaves the previous operator's
        // image on screen.
        photoView.setImage(null);
        // When hasPhoto is false, no request is made at all.
        if (!u.hasPhoto()) {
            photoHint.setText("Няма снимка");
            return;
        }
        try {
            byte[] bytes = api.getBytes("/api/users/" + u.id() + "/photo");
            photoView.setImage(new Image(new ByteArrayInputStream(bytes)));
            photoHint.setText("");
        } catch (RuntimeException e) {
            photoHint.setText("Снимката не може да се зареди.");
        }
    }

    void saveSelected() {
        UserDtos.UserResponse selected = operatorList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showStatus("Избери оператор.", true);
            return;
        }
        // Name and role are the only required fields; an empty operator code is allowed.
        if (fullNameField.getText().isBlank() || roleBox.getSelectionModel().getSelectedItem() == null) {
            showStatus("Името и ролята са задължителни.", true);
            return;
        }
        // An empty list means no box is ticked, which the section label describes as full access.
        List<String> allowed = new ArrayList<>();
        permissionChecks.forEach((key, cb) -> { if (cb.isSelected()) allowed.add(key); });
        // Пазените модули от по-нова версия също се броят за отметнат модул.
        boolean anyModule = ModulePermissions.modules().keySet().stream().anyMatch(key -> permissionChecks.get(key).isSelected())
                || ModulePermissions.keptModule(selected.permissions());
        if (!allowed.isEmpty() && !anyModule) {
            showStatus("Отметни поне един модул - иначе операторът няма да може да отвори нищо.", true);
            return;
        }
        // Merges the preserved unknown codes from the stored string with the ticked ones. The
        // result may be null, and null is sent as it is.
        String permissions = ModulePermissions.kept(selected.permissions(), allowed);
        // The 500-character limit is checked on the merged string, so preserved codes use up room
        // along with the ticked ones.
        if (permissions != null && permissions.length() > 500) {
            showStatus("Правата не се побират в 500 знака заедно с пазените от по-нова версия - махни отметка.", true);
            return;
        }
        try {
            api.put("/api/users/" + selected.id(),
                    new UserDtos.UpdateUserRequest(fullNameField.getText().trim(),
                            roleBox.getSelectionModel().getSelectedItem(), activeCheck.isSelected(),
                            permissions,
                            operatorCodeField.getText().isBlank() ? null : operatorCodeField.getText().trim()),
                    UserDtos.UserResponse.class);
            showStatus("Запазено.", false);
            // Reloading re-selects the operator so that the form shows what the server actually
            // saved.
            reload();
        } catch (RuntimeException e) {
            showStatus("Неуспешен запис: " + e.getMessage(), true);
        }
    }

    private void changePassword() {
        UserDtos.UserResponse selected = operatorList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showStatus("Избери оператор.", true);
            return;
        }
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Нова парола");
        dialog.setHeaderText(null);
        dialog.setContentText("Нова парола за " + selected.fullName() + " (поне 6 знака):");
        // The dialog gets an owner window only when the view is in a scene; otherwise it opens
        // without one.
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.showAndWait().ifPresent(password -> {
            // The trimmed password is both the one checked and the one sent, so leading or
            // trailing spaces never become part of it.
            String problem = LoginPassword.problem(password.trim());
            if (problem != null) {
                showStatus("Паролата: " + problem, true);
                return;
            }
            try {
                api.put("/api/users/" + selected.id() + "/password",
                        new UserDtos.ChangePasswordRequest(password.trim()), UserDtos.UserResponse.class);
                showStatus("Паролата е сменена.", false);
            } catch (RuntimeException e) {
                showStatus("Неуспешна смяна: " + e.getMessage(), true);
            }
        });
    }

    private void deleteSelected() {
        UserDtos.UserResponse selected = operatorList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showStatus("Избери оператор.", true);
            return;
        }
        // Closing the dialog without choosing counts as NO, so only an explicit YES deletes.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Да се изтрие ли операторът „" + selected.fullName() + "“ (" + selected.username()
                        + ")? Това е необратимо.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Изтриване на оператор");
        confirm.setHeaderText(null);
        if (getScene() != null) {
            confirm.initOwner(getScene().getWindow());
        }
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        try {
            api.delete("/api/users/" + selected.id());
            // Cleared before reload so that reload has nothing to re-select and the detail returns
            // to its placeholder.
            operatorList.getSelectionModel().clearSelection();
            showStatus("Операторът е изтрит.", false);
            reload();
        } catch (RuntimeException e) {
            showStatus("Неуспешно изтриване: " + e.getMessage(), true);
        }
    }

    private void unlockSelected() {
        UserDtos.UserResponse selected = operatorList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showStatus("Избери оператор.", true);
            return;
        }
        try {
            // The unlock endpoint takes no body. The reload brings back the new lockedUntil, and
            // showDetails hides the button again when it is null.
            api.post("/api/users/" + selected.id() + "/unlock", null, UserDtos.UserResponse.class);
            showStatus("„" + selected.fullName() + "“ е отключен.", false);
            reload();
        } catch (RuntimeException e) {
            showStatus("Неуспешно отключване: " + e.getMessage(), true);
        }
    }

    private void uploadPhoto() {
        UserDtos.UserResponse selected = operatorList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showStatus("Избери оператор.", true);
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Снимка на оператора");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "Снимки", "*.png", "*.jpg", "*.jpeg", "*.jfif"));
        // With no scene the chooser opens without an owner window; a null file means the user
        // cancelled, and nothing is sent.
        File file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) {
            return;
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // The extension is lower-cased first, so "X.PNG" is sent as image/png. Every other
            // allowed extension (.jpg, .jpeg, .jfif) is sent as image/jpeg.
            String contentType = file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
            api.postFile("/api/users/" + selected.id() + "/photo", bytes, file.getName(), contentType,
                    UserDtos.UserResponse.class);
            showStatus("Снимката е качена.", false);
            reload();
        } catch (IOException e) {
            showStatus("Файлът не може да се прочете: " + e.getMessage(), true);
        } catch (RuntimeException e) {
            showStatus("Неуспешно качване: " + e.getMessage(), true);
        }
    }

    private void removePhoto() {
        UserDtos.UserResponse selected = operatorList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showStatus("Избери оператор.", true);
            return;
        }
        try {
            // The delete call carries a null body and expects the updated user back; reload then
            // sees hasPhoto and clears the image.
            api.delete("/api/users/" + selected.id() + "/photo", null, UserDtos.UserResponse.class);
            showStatus("Снимката е премахната.", false);
            reload();
        } catch (RuntimeException e) {
            showStatus("Неуспешно премахване: " + e.getMessage(), true);
        }
    }

    private void createOperator() {
        if (newUsernameField.getText().isBlank() || newFullNameField.getText().isBlank()) {
            showStatus("Потребител и име са задължителни.", true);
            return;
        }
        // Here the password is checked and sent untrimmed, unlike changePassword, which trims it
        // first.
        String passwordProblem = LoginPassword.problem(newPasswordField.getText());
        if (passwordProblem != null) {
            showStatus("Паролата: " + passwordProblem, true);
            return;
        }
        try {
            // The role comes from newRoleBox, and permissions are not sent at creation; they are
            // set later through the detail form.
            api.post("/api/users", new UserDtos.CreateUserRequest(newUsernameField.getText().trim(),
                    newPasswordField.getText(), newFullNameField.getText().trim(),
                    newRoleBox.getSelectionModel().getSelectedItem()), UserDtos.UserResponse.class);
            // Only the text fields are cleared, so the chosen role stays for the next new
            // operator.
            newUsernameField.clear();
            newPasswordField.clear();
            newFullNameField.clear();
            showStatus("Операторът е създаден.", false);
            reload();
        } catch (RuntimeException e) {
            showStatus("Неуспешно създаване: " + e.getMessage(), true);
        }
    }

    private void showStatus(String message, boolean isError) {
        // All feedback goes through the banner that sectionBanner() hands to the hosting module.
        banner.show(message, isError);
    }
}
