/*
 * Builds a scrollable settings section for the local agent out of six cards: license, backups,
 * phone restore, remote phone access, updates and problem reports. Each card's controls reach the
 * agent through ApiClient.agent inside call(), which runs the request on a daemon thread and hands
 * the result or error back to the JavaFX thread with Platform.runLater. A Timeline fetches
 * /agent/status every 4 seconds while the section is shown, and apply() writes that JSON into
 * every card while the applying flag is set, so listeners that would post a change back to the
 * agent stay silent. The latest status stays in last and drives updateButtons, installUpdate,
 * postponeUpdate and saveUpdateSettings. Till backups come with the status, server backups come
 * from their own request, and the two lists are merged without losing the selected row.
 */
package bg.market.desktop.ui;

import bg.market.desktop.Edition;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.firststart.FirstStartFlow;
import bg.market.desktop.firststart.RestorePhoneClient;
import bg.market.desktop.firststart.RestorePhoneController;
import bg.market.desktop.firststart.RestorePhoneView;
import bg.market.desktop.update.UpdateNotice;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * Раздел „Лиценз и сървър“ - настройки на локалния агент: лиценз, архиви,
 * възстановяване, отдалечен достъп, обновления и съобщения за проблем.
 *
 * <p>Състоянието се обновява на всеки 4 секунди. Списъците (архиви,
 * телефони) се подменят само когато данните реално са променени - иначе
 * таблица, в която е избран ред, губи селекцията си при всяко обновяване.</p>
 */
public final class LicenseServerView extends ScrollPane implements ModuleSection {

    /**
     * Every shown timestamp and the postpone day are computed in this zone, so a chosen postpone
     * day means midnight here whatever zone the computer itself uses.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    /**
     * The zone is attached because WHEN formats Instant values, which have no day or hour fields
     * of their own; without withZone, formatting an Instant with this pattern throws.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(SOFIA);
    /**
     * DAY has no zone and is used only for LocalDate values, such as the license validUntil and
     * the last allowed postpone day.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** Човешките имена на функциите от лиценза. */
    private static final Map<String, String> FEATURES = Map.of(
            "AI", "AI фактури",
            "BACKUP", "архиви на сървъра",
            "REMOTE", "телефон отвън",
            "UPDATES", "обновления",
            "OBSERVE", "наблюдение на Заявки");

    /** Ред в списъка с архиви - на касата или на сървъра. */
    private record BackupRow(String where, String id, String file, Instant createdAt,
                             long bytes, String till, String note) {

        /** Устойчив ключ за запомняне на селекцията през обновявания. */
        String key() {
            // The where prefix keeps till and server rows apart even if an id and a file name
            // coincide; a till row has no id, so its file name is used, while a server row uses
            // its id, giving keys like "на сървъра:42".
            return where + ":" + (id != null ? id : file);
        }
    }

    /** Ред за телефон с достъп. */
    private record DeviceRow(String id, String name, String access,
                             String createdAt, String lastUsed) {
    }

    /** Зоните, които може да бъдат дадени на телефон. */
    private static final List<String> SCOPES = List.of("DASHBOARD", "NOTIFICATIONS", "PAYMENTS", "ARTICLES");

    /** Краткото име на зона за колоната „Достъп“. */
    private static final Map<String, String> SCOPE_SHORT = Map.of(
            "DASHBOARD", "табло",
            "NOTIFICATIONS", "известия",
            "PAYMENTS", "плащания",
            "ARTICLES", "артикули");

    /**
     * The only channel to the agent; it also supplies tokenSubject for the QR request in
     * showReady.
     */
    private final ApiClient api;
    /** Излиза от панела, за да се влезе отново; null, ако няма такава възможност. */
    private final Runnable signOut;
    /** „Влез отново“ - видим, когато лицензът е за друго издание от работещото. */
    private final Button signInAgain = new Button("Влез отново");
    /**
     * Returned by sectionBanner and fed by every showStatus call, so all success and error
     * messages of the section land here.
     */
    private final StatusBanner banner = new StatusBanner();
    /** Ред за текуща операция на агента или нейната грешка. */
    private final Label operationLabel = new Label();

    // --- Лиценз -------------------------------------------------------------
    private final Label licenseLine = new Label("Зареждане…");
    /**
     * Rebuilt on each apply with installation id, server, key tail (only when a key is set) and
     * the current version.
     */
    private final Label tillLine = new Label();
    /**
     * Cleared after a successful save, so the entered key does not stay in the field once the
     * agent has accepted the request.
     */
    private final TextField keyField = new TextField();
    /**
     * Overwritten by each status unless it has focus, so a value being typed is not replaced by
     * the 4-second poll.
     */
    private final TextField serverField = new TextField();

    // --- Архиви -------------------------------------------------------------
    private final Label backupLine = new Label();
    /**
     * Its listener posts backup settings; apply sets it inside the applying window, where
     * saveBackupSettings returns at once.
     */
    private final CheckBox backupEnabled = new CheckBox("Архив всяка нощ в");
    /**
     * Holds 0 to 23, shown through the converter in backupCard as "HH:00".
     */
    private final ComboBox<Integer> backupHour = new ComboBox<>();
    /** Архивите на касата и на сървъра в една таблица. */
    private final TableView<BackupRow> backups = new TableView<>();
    /**
     * Enabled only by updateButtons, which requires a selected row, no running operation and
     * backup.canRestore.
     */
    private final Button restoreButton = new Button("Възстанови избрания…");
    /** Двата си списъка пазим отделно и ги срастваме при показване. */
    private List<BackupRow> localRows = List.of();
    /**
     * serverRows is replaced only by loadServerBackups and localRows only by apply; showBackups
     * combines both each time either changes.
     */
    private List<BackupRow> serverRows = List.of();

    // --- Отдалечен достъп ---------------------------------------------------
    private final CheckBox remoteEnabled =
            new CheckBox("Разреши достъп от телефон извън магазина");
    /**
     * Text comes from remoteText, which checks license, switch, connection and error in that
     * order.
     */
    private final Label remoteLine = new Label();
    /**
     * Lists only connected, not stopped phones whose app ManagerPhones.isManager accepts; waiting
     * phones appear as the QR box instead.
     */
    private final TableView<DeviceRow> devices = new TableView<>();
    /** QR кодът за свързване на нов телефон. */
    private final ImageView readyQr = new ImageView();
    /** Обяснение към QR кода. */
    private final Label readyText = new Label(readyText(""));
    /**
     * Shown only while remote access is both enabled and licensed; showReady toggles visibility
     * and managed together, so a hidden box takes no space.
     */
    private final VBox readyBox = new VBox(6, readyText, readyQr);
    /**
     * Id of the device the current QR was fetched for; showReady compares it with the waiting
     * device so the QR is not re-requested on every poll.
     */
    private String readyId;
    /**
     * True while a QR request is pending; the poll can fire every 4 seconds while that request may
     * still be running, and this flag stops a second one from starting.
     */
    private boolean readyLoading;
    /** Телефоните на склада. */
    private final SkladPhoneBox skladPhones;
    /**
     * Enabled by updateButtons whenever a device row is selected.
     */
    private final Button removeDeviceButton = new Button("Премахни избрания");

    // --- Обновления ---------------------------------------------------------
    private final Label updateLine = new Label();
    /**
     * Hidden and unmanaged whenever apply computes empty notes, so it leaves no gap.
     */
    private final Label updateNotes = new Label();
    /**
     * Disabled until updateButtons finds the update installable and nothing else running.
     */
    private final Button installButton = new Button("Инсталирай сега…");

    // --- кога и как се сменя версията ---------------------------------------

    /** Ред от историята - един реален опит за обновяване. */
    record HistoryRow(Instant at, String from, String to,
                      String strategy, String result, String error,
                      Long durationMs, Long downtimeMs) {
        /** „от → до“. */
        String versions() {
            // Missing ends are left out: from "1.2" and to "1.3" give "1.2 → 1.3", from null gives
            // just "1.3", both null give "".
            return (from == null ? "" : from + " → ") + (to == null ? "" : to);
        }

        /** Резултатът с думи и грешката, ако има. */
        String outcome() {
            // The word comes from UpdateCardText.result and becomes "" when null; the error is
            // appended after a dash only when it is non-blank.
            String word = UpdateCardText.result(result);
            return (word == null ? "" : word)
                    + (error == null || error.isBlank() ? "" : " – " + error);
        }
    }

    /**
     * Makes the two mode buttons exclusive; its listener in updateCard fires both for user clicks
     * and for programmatic selection in applyUpdateSettings.
     */
    private final ToggleGroup modeGroup = new ToggleGroup();
    private final RadioButton autoMode = new RadioButton("автоматично");
    private final RadioButton closedMode = new RadioButton("само при затворен магазин");
    private final Button postponeButton = new Button("Отложи до…");
    private final Button noPostponeButton = new Button("Без отлагане");
    /**
     * Toggling it runs switchOff, which asks for confirmation before turning updates off.
     */
    private final CheckBox autoOff = new CheckBox("Изключи автоматичните обновления");
    /** Настройките (режим/отлагане) - скрити, ако агентът не ги поддържа. */
    private HBox settingsRow;
    /** Превключвателят за изключване на автоматичните обновления. */
    private HBox offRow;
    /**
     * Filled only by loadHistory, which runs when the serialized lastResult of the update status
     * changes.
     */
    private final TableView<HistoryRow> history = new TableView<>();
    /** Последният резултат, за който е заредена историята - за да не я зареждаме без нужда. */
    private String historyFor;

    /**
     * Most recent status that had a license node; null until the first one arrives, which keeps
     * restore and install disabled through busy in updateButtons.
     */
    private JsonNode last;
    /** Докато го пишем, handler-ите мълчат - показваме, не пращаме обратно. */
    private boolean applying;
    /**
     * Set before a status request and cleared in both outcomes, so a tick that fires while a
     * request is still open is skipped instead of stacking requests.
     */
    private boolean inFlight;

    /** Обновява на всеки 4 сек. */
    private final Timeline poll =
            new Timeline(new KeyFrame(Duration.seconds(4), WakeSafeTick.of(Duration.seconds(4), e -> refresh())));
    /**
     * The helper receives refresh, poll::play and poll::stop; onSectionShown, onSectionHidden and
     * scene removal forward to it.
     */
    private final WhileShown polling = new WhileShown(this::refresh, poll::play, poll::stop);

    /** Раздел без бутон „Влез отново“. */
    public LicenseServerView(ApiClient api) {
        // With a null signOut the "Влез отново" button can never appear, because otherEdition in
        // apply requires signOut to be non-null.
        this(api, null);
    }

    public LicenseServerView(ApiClient api, Runnable signOut) {
        this.api = api;
        this.signOut = signOut;
        // The phone box gets the same agent call and reports its messages to this section's banner
        // as errors.
        this.skladPhones = new SkladPhoneBox(api::agent, m -> showStatus(m, true));
        setFitToWidth(true);
        // With fitToWidth and no horizontal bar, content width follows the viewport, so wrapped
        // labels reflow instead of scrolling sideways.
        setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        Label intro = muted("Продажбите не зависят от нищо тук - ако няма интернет, "
                + "касата работи и всичко се опитва отново по-късно.");
        operationLabel.setWrapText(true);
        // Hidden and unmanaged until apply finds an operation or operationError in the status.
        operationLabel.setVisible(false);
        operationLabel.setManaged(false);

        // Card order in this VBox is the order on screen; each builder also wires the listeners
        // for its controls.
        VBox content = new VBox(14,
                intro, operationLabel,
                licenseCard(), backupCard(), restorePhoneCard(),
                remoteCard(), updateCard(), problemCard());
        content.setPadding(new Insets(0, 8, 8, 0));
        setContent(content);

        // The timeline repeats indefinitely; it is started and stopped only through polling.
        poll.setCycleCount(Animation.INDEFINITE);
        // Leaving the scene is treated like the section being hidden, so polling gets the same
        // hidden() call as onSectionHidden.
        sceneProperty().addListener((obs, oldS, scene) -> {
            if (scene == null) {
                polling.hidden();
            }
        });
        // Status and server backups are fetched once at construction, before the section is shown;
        // the server list is not part of the status and is otherwise reloaded only by "Обнови от
        // сървъра".
        refresh();
        loadServerBackups(false);
    }

    @Override
    public StatusBanner sectionBanner() {
        return banner;
    }

    @Override
    public void onSectionShown() {
        polling.shown();
    }

    @Override
    public void onSectionHidden() {
        polling.hidden();
    }

    // =========================================================================
    // Лиценз
    // =========================================================================

    private VBox licenseCard() {
        keyField.setPromptText("lic_...");
        keyField.setPrefColumnCount(28);
        serverField.setPrefColumnCount(26);

        Button save = new Button("Запази и провери");
        save.getStyleClass().add("accent");
        save.setOnAction(e -> {
            // The key is trimmed and an empty one is rejected locally, so no request is sent
            // without a key.
            String key = keyField.getText().trim();
            if (key.isEmpty()) {
                showStatus("Въведи лицензния ключ, който получи от доставчика (започва с lic_).", true);
                return;
            }
            // The server field is sent trimmed and may be empty; the response is a full status,
            // passed to apply before the message is chosen.
            call(() -> api.agent("POST", "/agent/license",
                            Map.of("licenseKey", key,
                                    "server", serverField.getText().trim()), 40),
                    s -> {
                        keyField.clear();
                        apply(s);
                        JsonNode lic = s.path("license");
                        // Accepted licenses report the license name; otherwise the agent's message
                        // or a fixed fallback is shown, flagged as an error.
                        showStatus(lic.path("licensed").asBoolean()
                                        ? "Лицензът е приет: " + lic.path("name").asText() + "."
                                        : text(lic, "message", "Лицензът не е приет."),
                                !lic.path("licensed").asBoolean());
                    });
        });

        Button check = new Button("Провери сега");
        // Forces a license recheck; the response is a status, so apply refreshes every card from
        // it.
        check.setOnAction(e -> call(() -> api.agent("POST", "/agent/license/refresh", Map.of(), 40),
                s -> {
                    apply(s);
                    showStatus("Проверено.", false);
                }));

        Label keyLabel = new Label("Ключ:");
        Label serverLabel = new Label("Сървър:");
        signInAgain.getStyleClass().add("accent");
        signInAgain.setTooltip(new Tooltip(
                "Платените модули се отварят (или заключват) при следващото влизане."));
        // Hidden and unmanaged until apply detects otherEdition; the action runs signOut only when
        // one was given.
        signInAgain.setVisible(false);
        signInAgain.setManaged(false);
        signInAgain.setOnAction(e -> {
            if (signOut != null) {
                signOut.run();
            }
        });
        HBox row = new HBox(8, keyLabel, keyField, serverLabel, serverField, save, check, signInAgain);
        row.setAlignment(Pos.CENTER_LEFT);
        // Надписите и бутоните не се свиват под естествената си ширина.
        for (Region fixed : List.of(keyLabel, serverLabel, save, check, signInAgain)) {
            fixed.setMinWidth(Region.USE_PREF_SIZE);
        }
        keyField.setMinWidth(90);
        serverField.setMinWidth(90);

        return card("Лиценз", licenseLine, tillLine, row);
    }

    // =========================================================================
    // Архиви
    // =========================================================================

    private VBox backupCard() {
        // One item for each hour of the day, 0 through 23.
        for (int h = 0; h < 24; h++) {
            backupHour.getItems().add(h);
        }
        backupHour.setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer h) {
                // Formats with two digits, so 2 becomes "02:00".
                return h == null ? "" : String.format("%02d:00", h);
            }

            @Override
            public Integer fromString(String s) {
                // Reads the first two characters as the hour: "07:00" gives 7.
                return Integer.parseInt(s.substring(0, 2));
            }
        });
        // Either control saves both values; during apply the applying flag blocks these saves, and
        // a null hour blocks them too.
        backupEnabled.selectedProperty().addListener((o, a, b) -> saveBackupSettings());
        backupHour.valueProperty().addListener((o, a, b) -> saveBackupSettings());

        Button runNow = new Button("Архивирай сега");
        // A response with started false means a backup is already running; refresh is called in
        // both cases so backupLine shows the phase.
        runNow.setOnAction(e -> call(() -> api.agent("POST", "/agent/backup/run", Map.of(), 15),
                r -> {
                    showStatus(r.path("started").asBoolean()
                                    ? "Архивът започна - напредъкът се вижда в картата „Архиви“."
                                    : "В момента вече се прави архив.", false);
                    refresh();
                }));

        Button code = new Button("Код за възстановяване…");
        // The code is fetched fresh each time and shown only in the dialog built by showCode.
        code.setOnAction(e -> call(() -> api.agent("GET", "/agent/backup/code", null, 15),
                r -> showCode(r.path("code").asText())));

        Button reload = new Button("Обнови от сървъра");
        // Passing true makes loadServerBackups report the count or the error in the banner.
        reload.setOnAction(e -> loadServerBackups(true));
        restoreButton.setOnAction(e -> restoreSelected());
        // Starts disabled; only updateButtons enables it.
        restoreButton.setDisable(true);

        // One column set serves till and server rows; missing till and note become "", and a null
        // createdAt shows an empty cell.
        backups.getColumns().setAll(List.of(
                column("Къде", 90, BackupRow::where),
                column("Направен", 130, r -> r.createdAt() == null ? "" : WHEN.format(r.createdAt())),
                column("Размер", 80, r -> size(r.bytes())),
                column("Каса", 150, r -> r.till() == null ? "" : r.till()),
                column("Бележка", 220, r -> r.note() == null ? "" : r.note())));
        backups.setPlaceholder(new Label("Още няма архиви."));
        backups.setPrefHeight(170);
        // The last column takes the remaining width, so the note column grows with the card.
        backups.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // Each selection change re-evaluates restore availability.
        backups.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> updateButtons());

        // The spacer grows and pushes "Архивирай сега" and the code button to the right edge.
        HBox settingsRow = new HBox(8, backupEnabled, backupHour, new Label("ч."),
                spacer(), runNow, code);
        settingsRow.setAlignment(Pos.CENTER_LEFT);
        HBox listRow = new HBox(8, reload, restoreButton);
        listRow.setAlignment(Pos.CENTER_LEFT);

        return card("Архиви",
                backupLine,
                settingsRow,
                muted("Архивът е криптиран на касата с кода за възстановяване - сървърът пази само криптирани файлове и не може да ги отвори. Запиши кода на хартия и го пази извън магазина: без него архивът не се отваря, дори от доставчика."),
                backups,
                listRow);
    }

    /**
     * Възстановяване с телефона - потокът от първото стартиране,
     * вграден в този раздел.
     */
    private VBox restorePhoneCard() {
        // Each task gets a new daemon thread, so a pending restore step does not keep the JVM
        // running after the window closes.
        Executor background = task -> {
            Thread worker = new Thread(task, "restore-phone-ui");
            worker.setDaemon(true);
            worker.start();
        };
        // The restore view is wired with a controller over RestorePhoneClient.standard(), the
        // background executor, Platform::runLater for UI updates, FirstStartFlow.onScreen(), a
        // supplier that always returns false, and this::refresh as its callback.
        RestorePhoneView restorePhone =
                new RestorePhoneView(
                        new RestorePhoneController(
                                RestorePhoneClient.standard()),
                        background,
                        Platform::runLater,
                        FirstStartFlow.onScreen(),
                        () -> false,
                        this::refresh);
        return card("Възстанови с телефона", restorePhone);
    }

    // =========================================================================
    // Отдалечен достъп
    // =========================================================================

    private VBox remoteCard() {
        // User toggles post the new state and apply the returned status; apply sets this box
        // inside the applying window, so status updates are not echoed back.
        remoteEnabled.selectedProperty().addListener((o, a, b) -> {
            if (!applying) {
                call(() -> api.agent("POST", "/agent/remote", Map.of("enabled", b), 15), this::apply);
            }
        });

        // Device cells are plain strings prepared in apply, including the human access text and
        // formatted dates.
        devices.getColumns().setAll(List.of(
                deviceColumn("Телефон", 200, DeviceRow::name),
                deviceColumn("Достъп", 200, DeviceRow::access),
                deviceColumn("Добавен", 140, DeviceRow::createdAt),
                deviceColumn("Последно отворен", 160, DeviceRow::lastUsed)));
        devices.setPlaceholder(new Label("Няма телефони с достъп."));
        devices.setPrefHeight(120);
        devices.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // Selection changes re-evaluate the remove button.
        devices.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> updateButtons());

        removeDeviceButton.setOnAction(e -> removeDevice());
        HBox row = new HBox(8, removeDeviceButton);
        row.setAlignment(Pos.CENTER_LEFT);

        // The QR box, the store phone box and the device table appear in this order below the
        // switch and its status line.
        return card("Телефон извън магазина",
                remoteEnabled, remoteLine,
                muted("Телефонът с приложението „CTRL36 Управител“ работи като управителя, който го е свързал: вижда таблото, известията, плащанията по банка и артикулите, одобрява инвентаризации и отпуски, маркира плащания - и всичко се записва на неговото име. Всеки телефон получава свой ключ (QR код), който не напуска телефона; паролата минава запечатана и сървърът не я вижда. Премахнат телефон губи достъп веднага."),
                readyBox, skladPhones, devices, row);
    }

    // =========================================================================
    // Обновления
    // =========================================================================

    private VBox updateCard() {
        Button check = new Button("Провери за обновления");
        // The check can take long, hence the larger timeout argument; the status is then reloaded
        // and the answer is shown as an error when lastError is present.
        check.setOnAction(e -> call(() -> api.agent("POST", "/agent/update/check", Map.of(), 300), r -> {
            refresh();
            showStatus(UpdateCardText.checkAnswer(r), r.hasNonNull("lastError"));
        }));

        installButton.setOnAction(e -> installUpdate());
        // Starts disabled; updateButtons decides from the update status.
        installButton.setDisable(true);
        updateNotes.setWrapText(true);
        updateNotes.getStyleClass().add("text-muted");

        HBox row = new HBox(8, check, installButton);
        row.setAlignment(Pos.CENTER_LEFT);

        autoMode.setToggleGroup(modeGroup);
        closedMode.setToggleGroup(modeGroup);
        // A null toggle, when the group is cleared, is ignored; a selection saves the matching
        // mode and keeps the current postpone.
        modeGroup.selectedToggleProperty().addListener((o, oldT, newT) -> {
            if (newT != null) {
                saveUpdateSettings(newT == closedMode ? "closedOnly" : "auto", currentPostpone());
            }
        });
        postponeButton.setOnAction(e -> postponeUpdate());
        // Keeps the current mode and sends a null postpone, clearing it.
        noPostponeButton.setOnAction(e -> saveUpdateSettings(chosenMode(), null));

        Label when = new Label("Кога:");
        when.setMinWidth(Region.USE_PREF_SIZE);
        HBox whenRow = new HBox(12, when, autoMode, closedMode,
                spacer(), postponeButton, noPostponeButton);
        whenRow.setAlignment(Pos.CENTER_LEFT);

        // Превключвателят за изключване е в отделен ред.
        settingsRow = whenRow;
        // The listener passes the new checkbox value to switchOff, which confirms, reverts or
        // saves.
        autoOff.selectedProperty().addListener((o, was, now) -> switchOff(now));
        offRow = new HBox(12, autoOff);
        offRow.setAlignment(Pos.CENTER_LEFT);

        // The duration columns stay blank for entries without durationMs or downtimeMs.
        history.getColumns().setAll(List.of(
                historyColumn("Кога", 130, r -> r.at() == null ? "" : WHEN.format(r.at())),
                historyColumn("Версия", 130, HistoryRow::versions),
                historyColumn("Как", 170, r -> UpdateCardText.strategy(r.strategy())),
                historyColumn("Спиране", 90,
                        r -> r.downtimeMs() == null ? "" : UpdateCardText.downtime(r.downtimeMs())),
                historyColumn("Времетраене", 90,
                        r -> r.durationMs() == null ? "" : UpdateCardText.duration(r.durationMs())),
                historyColumn("Резултат", 260, HistoryRow::outcome)));
        history.setPlaceholder(new Label("Още няма обновления."));
        history.setPrefHeight(190);
        history.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // Settings and history stay hidden until a status carries a mode key.
        showUpdateSettings(false, false);

        return card("Обновления",
                updateLine, updateNotes,
                row, whenRow, offRow, history,
                muted("Нова версия се сваля сама и се приема само ако е подписана от доставчика. Инсталира се сама, когато никой не продава - нощем или когато магазинът е затворен; ако не тръгне, касата се връща на предишната версия. „Само при затворен магазин“ чака час, в който магазинът е затворен - най-много 14 дни (обновление за сигурност - 3); ако такъв час не дойде, обновлението се слага в най-тихия час на деня. „Отложи до…“ отлага до 14 дни (обновление за сигурност - до 3). „Изключи автоматичните обновления“ спира и поправките по сигурността - версиите се свалят, но се слагат само с „Инсталирай сега“."));
    }

    /** Показва или скрива настройките за обновления и превключвателя за изключване. */
    private void showUpdateSettings(boolean on, boolean offSwitch) {
        // Settings row and history share visibility; the off switch additionally needs offSwitch
        // from the agent.
        for (Node node : List.of(settingsRow, history)) {
            node.setVisible(on);
            node.setManaged(on);
        }
        offRow.setVisible(on && offSwitch);
        offRow.setManaged(on && offSwitch);
    }

    private String chosenMode() {
        // Anything but closedMode, including no selection at all, counts as "auto".
        return closedMode.isSelected() ? "closedOnly" : "auto";
    }

    private void switchOff(boolean off) {
        // Reverts and status updates set the checkbox inside the applying window, so they never
        // save.
        if (applying) {
            return;
        }
        // When turning off is declined, the checkbox is reset inside the applying window; the
        // listener re-enters switchOff, returns at once, and nothing is sent.
        if (off && !confirmOff(this)) {
            applying = true;
            try {
                autoOff.setSelected(false);
            } finally {
                applying = false;
            }
            return;
        }
        // Turning off sends "off"; turning back on sends the selected radio mode; either way the
        // current postpone is kept.
        saveUpdateSettings(off ? "off" : chosenMode(), currentPostpone());
    }

    /** Пита преди изключване; true само при „Изключи“. */
    static boolean confirmOff(Node owner) {
        // The dialog is modal; closing it without a button yields an empty Optional and counts as
        // declining.
        Alert warning = offDialog(owner);
        return warning.showAndWait()
                .filter(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                .isPresent();
    }

    /** Прозорецът за изключване на автоматичните обновления. */
    public static Alert offDialog(Node owner) {
        // Only this button carries OK_DONE, which confirmOff checks for.
        ButtonType off = new ButtonType("Изключи", ButtonBar.ButtonData.OK_DONE);
        ButtonType keep = new ButtonType("Остави включени", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert warning = new Alert(Alert.AlertType.WARNING, UpdateCardText.offWarning(), off, keep);
        warning.setTitle("Изключване на автоматичните обновления");
        warning.setHeaderText("Изключване на автоматичните обновления");
        // Само „Остави включени“ е по подразбиране - Enter не изключва обновленията.
        ((Button) warning.getDialogPane().lookupButton(off)).setDefaultButton(false);
        ((Button) warning.getDialogPane().lookupButton(keep)).setDefaultButton(true);
        // По-широк прозорец, за да се чете предупреждението.
        warning.getDialogPane().setPrefWidth(560);
        // An owner is set only when the node is in a scene, so the dialog can also be built for a
        // node that is not attached yet.
        if (owner != null && owner.getScene() != null) {
            warning.initOwner(owner.getScene().getWindow());
        }
        return warning;
    }

    private static TableColumn<HistoryRow, String> historyColumn(
            String title, double width, Function<HistoryRow, String> value) {
        TableColumn<HistoryRow, String> c = new TableColumn<>(title);
        c.setPrefWidth(width);
        // A fresh read-only value is computed from the row for each cell; rows are immutable
        // records, so nothing needs to be observed.
        c.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
        return c;
    }

    // =========================================================================
    // Проблем
    // =========================================================================

    private VBox problemCard() {
        TextArea description = new TextArea();
        description.setPromptText("Какво се случи?");
        description.setPrefRowCount(3);
        description.setWrapText(true);

        Button send = new Button("Изпрати");
        send.setOnAction(e -> {
            // Trimmed, and an empty description is rejected locally without a request.
            String text = description.getText().trim();
            if (text.isEmpty()) {
                showStatus("Опиши накратко какво се случи.", true);
                return;
            }
            // Sent as a MANUAL issue with an empty stack trace; the text area is cleared only
            // after the agent accepts it.
            call(() -> api.agent("POST", "/agent/issue",
                            Map.of("type", "MANUAL", "message", text, "stackTrace", ""), 15),
                    r -> {
                        description.clear();
                        showStatus("Съобщението стигна до доставчика.", false);
                    });
        });

        // Обяснява какво точно се изпраща на доставчика.
        return card("Съобщи за проблем",
                description, send,
                muted("Описанието стига направо до доставчика, заедно с версията на касата - без да е нужно обаждане. Иначе касата сама изпраща на доставчика технически данни за поддръжка: състояние на услугите, грешките в дневниците, синхронизацията между каси, свободна памет и диск. Не се изпращат продажби, цени, артикули, клиенти или пароли. Единственото изключение е общата библиотека с доставчици: фирмите, които купувате от (име, ЕИК, адрес, телефон), и имената на артикулите, които доставят, се дават на общия каталог, за да ги виждат и другите магазини - без цени, количества, дати и без името на магазина. При лиценз с наблюдение на Заявки (стъпка над безсрочния) планиращата каса всяка сутрин изпраща на доставчика и данните на Заявки: очаквани и продадени количества по артикул и ден, имената на артикулите, причините за разминаванията и предложените правила - без цени."));
    }

    // =========================================================================
    // Зареждане
    // =========================================================================

    private void refresh() {
        // Skips the tick while a status request is open; inFlight is cleared in both callbacks, so
        // one failure does not stop later polls.
        if (inFlight) {
            return;
        }
        inFlight = true;
        // Failures go into licenseLine rather than the banner and are replaced by the next
        // successful status.
        call(() -> api.agent("GET", "/agent/status", null, 10),
                s -> {
                    inFlight = false;
                    apply(s);
                },
                error -> {
                    inFlight = false;
                    licenseLine.setText("⚠ " + error);
                });
    }

    private void apply(JsonNode s) {
        // Only a response with a license node is treated as a status; anything else leaves the
        // view unchanged.
        if (s == null || !s.has("license")) {
            return;
        }
        // Saved before the UI is updated, so updateButtons at the end and later actions read this
        // status.
        this.last = s;
        // The finally block resets the flag even if reading the JSON throws, otherwise every later
        // user change would be ignored.
        applying = true;
        try {
            JsonNode lic = s.path("license");
            JsonNode upd = s.path("update");

            licenseLine.setText(licenseText(s, lic));

            // Лицензът е за друго издание от работещото - модулите се сменят
            // след ново влизане.
            boolean otherEdition = signOut != null
                    && s.path("edition").isObject()
                    && s.path("edition").path("paid").asBoolean() == Edition.free();
            // The button shows only when signOut exists, edition is an object and its paid flag
            // equals Edition.free(); visible and managed move together so the hidden button takes
            // no space.
            signInAgain.setVisible(otherEdition);
            signInAgain.setManaged(otherEdition);
            // The key tail is added only when licenseKeySet is true.
            tillLine.setText("Тази каса: " + s.path("installationId").asText()
                    + " · сървър " + s.path("server").asText()
                    + (s.path("licenseKeySet").asBoolean()
                    ? " · ключ " + s.path("licenseKeyTail").asText() : "")
                    + " · версия " + upd.path("current").asText());
            if (!serverField.isFocused()) {
                serverField.setText(s.path("server").asText());
            }

            // Архиви
            JsonNode b = s.path("backup");
            backupLine.setText(backupText(b, lic));
            // Missing values fall back to enabled and hour 2.
            backupEnabled.setSelected(b.path("enabled").asBoolean(true));
            backupHour.setValue(b.path("hour").asInt(2));
            // Till rows carry this installation's id as their till and a note derived from the
            // uploaded flag.
            List<BackupRow> local = new ArrayList<>();
            b.path("local").forEach(n -> local.add(new BackupRow(
                    "на касата", null, n.path("file").asText(),
                    instant(n.path("createdAt")), n.path("bytes").asLong(),
                    s.path("installationId").asText(),
                    n.path("uploaded").asBoolean() ? "качен и на сървъра" : "само на касата")));
            // Records compare by value, so an unchanged list keeps the table items and selection;
            // only a real change calls showBackups.
            if (!local.equals(localRows)) {
                localRows = local;
                showBackups();
            }

            // Отдалечен достъп
            JsonNode r = s.path("remote");
            remoteEnabled.setSelected(r.path("enabled").asBoolean());
            // The switch stays clickable only when the license covers remote access.
            remoteEnabled.setDisable(!r.path("licensed").asBoolean());
            remoteLine.setText(remoteText(r));
            List<DeviceRow> rows = new ArrayList<>();
            // Телефонът, който чака да бъде свързан.
            String waitingId = null;
            // If several devices are waiting, the last one in the array wins.
            for (JsonNode d : s.path("devices")) {
                if (d.path("waiting").asBoolean()) {
                    waitingId = d.path("id").asText();
                }
            }
            // The QR and the store phone box both require remote access to be enabled and
            // licensed.
            showReady(r.path("enabled").asBoolean() && r.path("licensed").asBoolean(), waitingId);
            skladPhones.refresh(r.path("enabled").asBoolean()
                    && r.path("licensed").asBoolean());
            // Waiting, stopped and non-manager devices are skipped here; waiting ones are handled
            // by the QR box instead.
            s.path("devices").forEach(d -> {
                // В таблицата са само свързаните, неспрени телефони с „Управител“.
                if (d.path("waiting").asBoolean()
                        || d.path("stopped").asBoolean()
                        || !ManagerPhones.isManager(d.path("app").asText())) {
                    return;
                }
                // A blank lastUsed shows as "още не" instead of the "-" that when() would give.
                rows.add(new DeviceRow(
                        d.path("id").asText(),
                        d.path("name").asText(),
                        accessText(d.path("scopes")),
                        when(d.path("createdAt")),
                        d.path("lastUsed").asText().isBlank() ? "още не" : when(d.path("lastUsed"))));
            });
            // Only a changed list replaces the items; the selected device id is captured first and
            // reselected afterwards, so a removed device simply leaves no selection.
            if (!rows.equals(devices.getItems())) {
                String selected = Optional.ofNullable(devices.getSelectionModel().getSelectedItem())
                        .map(DeviceRow::id).orElse(null);
                devices.setItems(FXCollections.observableArrayList(rows));
                rows.stream().filter(d -> d.id().equals(selected)).findFirst()
                        .ifPresent(d -> devices.getSelectionModel().select(d));
            }

            // Обновления
            updateLine.setText(UpdateCardText.state(upd, lic));
            // A prepared version wins over a ready one; when neither exists, waiting is null and
            // no notes are shown.
            String waiting = upd.hasNonNull("prepared") ? upd.path("prepared").asText() : upd.path("ready").asText(null);
            // Notes appear only with a waiting version and non-blank notes, for example version
            // "2.4" with notes "x" gives "Какво ново във 2.4: x".
            String notes = waiting != null && upd.hasNonNull("notes") && !upd.path("notes").asText().isBlank()
                    ? "Какво ново във " + waiting + ": " + upd.path("notes").asText() : "";
            // Runs inside the applying window, so radio and checkbox changes made here do not
            // trigger saves.
            applyUpdateSettings(upd);
            updateNotes.setText(notes);
            updateNotes.setVisible(!notes.isEmpty());
            updateNotes.setManaged(!notes.isEmpty());

            // Текуща операция или грешка от нея.
            String operation = s.hasNonNull("operation")
                    ? "○ " + s.path("operation").asText()
                    + " - услугите на касата са спрени за няколко минути. "
                    + "Не изключвай компютъра."
                    : s.hasNonNull("operationError") ? "⚠ " + s.path("operationError").asText() : "";
            operationLabel.setText(operation);
            operationLabel.setVisible(!operation.isEmpty());
            operationLabel.setManaged(!operation.isEmpty());
            // Both style classes are removed first so a label switching from error to running does
            // not keep both; a text starting with "○" gets the warning style, any other the error
            // style.
            operationLabel.getStyleClass().removeAll("banner-warn", "banner-error");
            operationLabel.getStyleClass().add(operation.startsWith("○") ? "banner-warn" : "banner-error");
        } finally {
            applying = false;
        }
        // Runs after applying is cleared and uses the freshly stored last.
        updateButtons();
    }

    /** Разрешава бутоните според последното състояние и избраните редове. */
    private void updateButtons() {
        JsonNode s = last;
        // No status yet counts as busy, which also lets later lines read s only after busy is
        // known false.
        boolean busy = s == null || s.hasNonNull("operation");

        BackupRow selected = backups.getSelectionModel().getSelectedItem();
        // Short-circuit order matters: when busy is false, s is non-null, so the canRestore lookup
        // cannot hit null.
        restoreButton.setDisable(busy || selected == null
                || !s.path("backup").path("canRestore").asBoolean());

        boolean remote = s != null && s.path("remote").path("licensed").asBoolean();
        // Removing a phone depends only on a selection, not on busy.
        removeDeviceButton.setDisable(devices.getSelectionModel().getSelectedItem() == null);

        JsonNode u = s == null ? null : s.path("update");
        // An explicit canInstall flag is used when present; otherwise a prepared version alone
        // makes installing possible.
        boolean canInstall = u != null && (u.has("canInstall") ? u.path("canInstall").asBoolean()
                : u.hasNonNull("prepared"));
        // Install also stays disabled while installing is reported or the phase is one
        // UpdateCardText.applying accepts.
        installButton.setDisable(busy || !canInstall || u.path("installing").asBoolean()
                || UpdateCardText.applying(u.path("phase").asText(null)));
    }

    // =========================================================================
    // Текстовете
    // =========================================================================

    private static String licenseText(JsonNode s, JsonNode lic) {
        // Without a key the whole line is this fixed free-edition text, whatever the license node
        // holds.
        if (!s.path("licenseKeySet").asBoolean()) {
            return "Няма въведен лиценз - това е безплатната версия. "
                    + "Въведи ключа, който получи от доставчика (започва с lic_), "
                    + "и влез отново, щом сървърът на доставчика го потвърди - "
                    + "дотогава платените модули са заключени, AI е в демо режим, "
                    + "архивите остават само на касата, а достъпът отвън е изключен.";
        }
        StringBuilder sb = new StringBuilder();
        // validUntil must be an ISO yyyy-MM-dd date and is re-shown as dd.MM.yyyy; without it the
        // license reads as having no end date.
        if (lic.path("licensed").asBoolean()) {
            sb.append("✓ ").append(lic.path("name").asText())
                    .append(lic.hasNonNull("validUntil")
                            ? " · валиден до " + LocalDate.parse(lic.path("validUntil").asText()).format(DAY)
                            : " · без срок");
            List<String> names = new ArrayList<>();
            // Known feature codes get their human names; unknown codes are shown as they are, and
            // an empty list shows "нищо".
            lic.path("features").forEach(f -> names.add(FEATURES.getOrDefault(f.asText(), f.asText())));
            sb.append(" · включва: ").append(names.isEmpty() ? "нищо" : String.join(", ", names));
            // A max of 0 or missing drops the limit: 2 of 3 gives "каси: 2 от 3", with max 0 just
            // "каси: 2".
            int max = lic.path("maxInstallations").asInt();
            sb.append(" · каси: ").append(lic.path("installations").asInt())
                    .append(max > 0 ? " от " + max : "");
            // The AI usage part appears only with a positive monthly quota.
            int quota = lic.path("monthlyQuota").asInt();
            if (quota > 0) {
                sb.append(" · AI: ").append(lic.path("usedThisMonth").asLong())
                        .append(" от ").append(quota).append(" този месец");
            }
            if (lic.hasNonNull("message")) {
                sb.append("\n").append(lic.path("message").asText());
            }
        } else {
            sb.append("⚠ ").append(text(lic, "message", "Лицензът не е активен."));
        }
        // lastError gets its own line only when it differs from message, so the same text is not
        // shown twice.
        if (lic.hasNonNull("lastError")
                && !Objects.equals(lic.path("lastError").asText(), lic.path("message").asText())) {
            sb.append("\n⚠ Последната проверка: ").append(lic.path("lastError").asText());
        }
        if (lic.hasNonNull("lastChecked")) {
            sb.append("\nПроверен на ").append(when(lic.path("lastChecked")));
        }
        return sb.toString();
    }

    private static String backupText(JsonNode b, JsonNode lic) {
        StringBuilder sb = new StringBuilder();
        // A running backup wins over the last result; the newest till file is element 0 of local,
        // and a missing element reads as not uploaded.
        if (b.path("running").asBoolean()) {
            sb.append("○ Прави се архив")
                    .append(b.hasNonNull("phase") ? ": " + b.path("phase").asText() : "").append("…");
        } else if (b.hasNonNull("lastOk")) {
            JsonNode newest = b.path("local").path(0);
            sb.append("Последен архив: ").append(when(b.path("lastOk")))
                    .append(newest.path("uploaded").asBoolean() ? " · качен на сървъра" : " · само на касата");
        } else {
            sb.append("Още няма архив.");
        }
        // Enabled defaults to true, matching the checkbox default in apply.
        if (!b.path("enabled").asBoolean(true)) {
            sb.append(" · нощният архив е изключен");
        }
        if (b.hasNonNull("serverUsage")) {
            sb.append(" · място на сървъра: ").append(b.path("serverUsage").asText());
        }
        // Checks the JSON text of the features array for the substring BACKUP rather than matching
        // elements.
        if (!lic.path("features").toString().contains("BACKUP")) {
            sb.append("\nЛицензът не включва архиви на сървъра - архивите остават само на този компютър.");
        }
        if (b.hasNonNull("lastError")) {
            // The backup error and the upload error are separate lines, so both can show at once.
            sb.append("\n⚠ ").append(b.path("lastError").asText());
        }
        if (b.hasNonNull("uploadError")) {
            sb.append("\n⚠ Качване на сървъра: ").append(b.path("uploadError").asText());
        }
        return sb.toString();
    }

    private static String remoteText(JsonNode r) {
        // Checks run in order license, switch, connection; the connecting text adds lastError on
        // its own line when present.
        if (!r.path("licensed").asBoolean()) {
            return "Лицензът не включва достъп от телефон извън магазина.";
        }
        if (!r.path("enabled").asBoolean()) {
            return "Изключено - телефоните отвън не виждат нищо.";
        }
        if (r.path("connected").asBoolean()) {
            return "✓ Касата е свързана със сървъра от " + when(r.path("connectedSince")) + ".";
        }
        return "○ Свързване със сървъра…"
                + (r.hasNonNull("lastError") ? "\n⚠ " + r.path("lastError").asText() : "");
    }

    /** Описва зоните като за човек - „всичко“, не „4 от 4“. */
    static String accessText(JsonNode scopes) {
        // A missing or non-array scopes value means full access.
        if (scopes == null || !scopes.isArray()) {
            // Без списък - пълен достъп.
            return "всичко";
        }
        List<String> given = new ArrayList<>();
        scopes.forEach(s -> given.add(s.asText()));
        // Only known scopes count, in SCOPES order; unknown or duplicate entries change nothing.
        // ["PAYMENTS","DASHBOARD"] gives "табло, плащания", all four give "всичко", an empty array
        // gives "нищо".
        List<String> allowed = SCOPES.stream().filter(given::contains).toList();
        if (allowed.size() == SCOPES.size()) {
            return "всичко";
        }
        if (allowed.isEmpty()) {
            return "нищо";
        }
        return String.join(", ", allowed.stream().map(SCOPE_SHORT::get).toList());
    }

    // =========================================================================
    // Настройки и действия
    // =========================================================================

    private void saveBackupSettings() {
        // Returns during apply and while no hour is chosen, since Map.of rejects a null value.
        if (applying || backupHour.getValue() == null) {
            return;
        }
        // Both values are posted together, and the returned status is applied.
        call(() -> api.agent("POST", "/agent/backup/settings",
                        Map.of("enabled", backupEnabled.isSelected(),
                                "hour", backupHour.getValue()), 15),
                s -> {
                    apply(s);
                    showStatus("Запазено.", false);
                });
    }

    private void loadServerBackups(boolean tellResult) {
        // Server rows carry an id and no file, so restore and key() identify them by id; a missing
        // note becomes "".
        call(() -> api.agent("GET", "/agent/backup/server", null, 40),
                list -> {
                    List<BackupRow> rows = new ArrayList<>();
                    list.path("backups").forEach(n -> rows.add(new BackupRow(
                            "на сървъра", n.path("id").asText(), null,
                            instant(n.path("createdAt")), n.path("bytes").asLong(),
                            n.path("installationId").asText(), n.path("note").asText(""))));
                    // Replaced wholesale; on failure the previous server rows stay in the table.
                    serverRows = rows;
                    showBackups();
                    if (tellResult) {
                        showStatus(rows.size() + " архива на сървъра.", false);
                    }
                },
                error -> {
                    // The initial silent load shows nothing on failure; only the reload button
                    // reports errors.
                    if (tellResult) {
                        showStatus(error, true);
                    }
                });
    }

    /** Сглобява двата списъка в един, без да губи селекцията през обновяване. */
    private void showBackups() {
        // The selection key is read before setItems, which replaces the list and clears the
        // selection.
        BackupRow selected = backups.getSelectionModel().getSelectedItem();
        String selectedKey = Optional.ofNullable(selected).map(BackupRow::key).orElse(null);
        List<BackupRow> all = new ArrayList<>(localRows);
        all.addAll(serverRows);
        // Newest first; a row with a null createdAt compares equal to every other, so its place
        // depends on the list order.
        all.sort((a, b) -> b.createdAt() != null && a.createdAt() != null
                ? b.createdAt().compareTo(a.createdAt()) : 0);
        backups.setItems(FXCollections.observableArrayList(all));
        // Reselects the row with the same key, if it still exists.
        all.stream().filter(r -> r.key().equals(selectedKey)).findFirst()
                .ifPresent(r -> backups.getSelectionModel().select(r));
    }

    private void restoreSelected() {
        // A restore needs a selected row; without one nothing happens.
        BackupRow row = backups.getSelectionModel().getSelectedItem();
        if (row == null) {
            return;
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Възстановяване от архив");
        // Header and warning both show when the backup was made, so the user sees what is lost.
        dialog.setHeaderText("Архив от " + WHEN.format(row.createdAt()) + " ("
                + row.where() + ", каса " + row.till() + ")");
        Label warning = new Label("Всички данни на тази каса - артикули, наличности, "
                + "продажби, доставки, оператори - ще бъдат заменени с тези от архива. "
                + "Всичко въведено след " + WHEN.format(row.createdAt()) + " изчезва.\n\n"
                + "Преди това касата прави архив на сегашното състояние, за да може да се върне. "
                + "Услугите спират за няколко минути.");
        warning.setWrapText(true);
        warning.setMaxWidth(520);
        TextField code = new TextField();
        code.setPromptText("кодът за възстановяване (групи от по 4 знака)");
        code.setFont(Font.font("Consolas", 16));
        CheckBox understood = new CheckBox("Разбирам, че сегашните данни ще бъдат заменени");
        VBox body = new VBox(10, warning,
                new Label("Код за възстановяване на архива:"), code, understood);
        body.setPadding(new Insets(8));
        dialog.getDialogPane().setContent(body);
        ButtonType go = new ButtonType("Възстанови", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(go, ButtonType.CANCEL);
        Button goButton = (Button) dialog.getDialogPane().lookupButton(go);
        // The restore button stays disabled until the checkbox is ticked and the code has at least
        // 20 characters, counted before trimming.
        goButton.disableProperty().bind(understood.selectedProperty().not()
                .or(code.textProperty().length().lessThan(20)));
        // Deferred so focus is requested after the dialog has opened.
        Platform.runLater(code::requestFocus);

        // Cancel or closing the window sends nothing.
        if (dialog.showAndWait().filter(b -> b == go).isEmpty()) {
            return;
        }
        // The request holds the trimmed code plus either the server id or the till file name,
        // matching how BackupRow.key tells the two apart.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("code", code.getText().trim());
        if (row.id() != null) {
            request.put("id", row.id());
        } else {
            request.put("file", row.file());
        }
        // Progress is not reported here; refresh brings the operation line that shows it.
        call(() -> api.agent("POST", "/agent/backup/restore", request, 20),
                r -> {
                    showStatus("Възстановяването започна - напредъкът се вижда в жълтия ред над картата „Лиценз“. Касата ще е недостъпна няколко минути.", false);
                    refresh();
                });
    }

    /**
     * The code is shown in a read-only field, so it can be selected but not changed; the button
     * copies it to the system clipboard and relabels itself.
     */
    private void showCode(String code) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Код за възстановяване");
        dialog.setHeaderText("Запиши този код на хартия и го пази извън магазина");
        TextField field = new TextField(code);
        field.setEditable(false);
        field.setFont(Font.font("Consolas", 18));
        field.setPrefColumnCount(40);
        Label why = new Label("С него архивите на касата се отварят на нов компютър, ако този се повреди или бъде откраднат. Без него - не, дори от доставчика: сървърът пази само криптирани файлове. Не го изпращай по имейл или чат.");
        why.setWrapText(true);
        why.setMaxWidth(560);
        Button copy = new Button("Копирай");
        copy.setOnAction(e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(code);
            Clipboard.getSystemClipboard().setContent(content);
            copy.setText("Копирано");
        });
        VBox body = new VBox(10, field, copy, why);
        body.setPadding(new Insets(8));
        dialog.getDialogPane().setContent(body);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        dialog.showAndWait();
    }

    /** Показва QR кода за свързване на нов телефон. */
    private void showReady(boolean on, String waitingId) {
        // Visibility is updated on every call, before any early return.
        readyBox.setVisible(on);
        readyBox.setManaged(on);
        readyText.setWrapText(true);
        readyText.setMaxWidth(560);
        // Nothing is fetched while hidden or while a request is pending.
        if (!on || readyLoading) {
            return;
        }
        // Нов QR код само когато чакащият телефон се е сменил.
        if (readyId != null && readyId.equals(waitingId)) {
            return;
        }
        readyLoading = true;
        // Влезлият потребител - за да се покаже името му в текста.
        String me = api.tokenSubject();
        call(() -> api.agent("GET", "/agent/remote/ready?app=manager&userId="
                        + (me == null ? "" : me), null, 15),
                r -> {
                    readyLoading = false;
                    // The response device id becomes readyId, so the next poll compares the
                    // waiting device with it.
                    readyId = r.path("device").path("id").asText(null);
                    String link = r.path("link").asText("");
                    // A blank link clears the image instead of rendering an empty code.
                    readyQr.setImage(link.isBlank() ? null : QrImage.of(link, 4));
                    readyText.setText(readyText(r.path("person").path("fullName").asText("")));
                },
                error -> {
                    // readyId is left unchanged, so the next poll with a different waiting id
                    // tries again.
                    readyLoading = false;
                    // Следващото обновяване опитва отново.
                    readyQr.setImage(null);
                });
    }

    /** Обяснението към QR кода: с чие име работи телефонът и как се отключва. */
    static String readyText(String fullName) {
        // A null or blank name falls back to a generic wording.
        String who = fullName == null || fullName.isBlank() ? "влезлия управител" : fullName;
        return "Сканирай кода с приложението „CTRL36 Управител“ (Сканирай QR от касата). "
                + "Телефонът работи като " + who + " - в магазина и извън него - и при "
                + "всяко отваряне иска неговото име и парола, пръстов отпечатък или лице. "
                + "Кодът важи 10 минути.";
    }

    private void removeDevice() {
        // Requires a selection and an explicit YES; closing the dialog counts as no.
        DeviceRow row = devices.getSelectionModel().getSelectedItem();
        if (row == null) {
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "„" + row.name() + "“ губи достъп веднага. Продължи?", ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText("Премахване на телефон");
        if (confirm.showAndWait().filter(b -> b == ButtonType.YES).isEmpty()) {
            return;
        }
        // The device id goes into the path; on success refresh rebuilds the table from the agent's
        // list.
        call(() -> api.agent("DELETE", "/agent/remote/devices/" + row.id(), null, 15),
                r -> {
                    refresh();
                    showStatus("„" + row.name() + "“ е премахнат.", false);
                });
    }

    private void installUpdate() {
        // A prepared version wins over a ready one; without a status the version is an empty
        // string.
        JsonNode u = last == null ? null : last.path("update");
        String version = u == null ? "" : u.hasNonNull("prepared")
                ? u.path("prepared").asText() : u.path("ready").asText();
        // Пита само ако инсталирането спира услугите; без данни приемаме, че спира.
        boolean stops = u == null || UpdateCardText.stopsServices(u);
        if (stops && !confirmInstall(this, version)) {
            return;
        }
        // The first attempt never sets confirmOffline; only the agent's offline question triggers
        // the second.
        install(version, stops, false);
    }

    /** Инсталира; ако агентът пита за недостъпен сървър, опитва отново с confirmOffline. */
    private void install(String version, boolean stops, boolean confirmOffline) {
        // The body is either {"confirmOffline": true} or empty.
        Map<String, Object> body = confirmOffline
                ? Map.of("confirmOffline", true) : Map.of();
        call(() -> api.agent("POST", "/agent/update/install", body, 40),
                r -> {
                    // Агентът иска потвърждение, защото сървърът на доставчика не отговаря.
                    String offline = confirmOffline ? null : UpdateCardText.offlineQuestion(r);
                    if (offline != null) {
                        // Declining the offline question ends without a message.
                        if (confirmOffline(this, offline)) {
                            install(version, stops, true);
                        }
                        return;
                    }
                    // The message depends on whether services stop: a progress hint, or a note
                    // that the version was accepted and is applied later.
                    showStatus(stops
                            ? "Инсталирането започна - напредъкът се вижда в жълтия ред над картата „Лиценз“."
                            : "Версия " + version + " е приета - програмата на касата се сменя сама, щом касата е свободна.", false);
                    refresh();
                });
    }

    /** Пита дали да се инсталира, когато сървърът на доставчика не отговаря. */
    static boolean confirmOffline(Node owner, String question) {
        // Only YES confirms; closing the dialog gives false.
        Alert confirm = new Alert(Alert.AlertType.WARNING, question, ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText("Сървърът на доставчика не отговаря");
        if (owner != null && owner.getScene() != null) {
            confirm.initOwner(owner.getScene().getWindow());
        }
        return confirm.showAndWait().filter(b -> b == ButtonType.YES).isPresent();
    }

    /** Потвърждение преди инсталиране, което спира услугите. */
    static boolean confirmInstall(Node owner, String version) {
        // Shares the owner handling of confirmOffline; only YES returns true.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                installQuestion(version), ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText("Инсталиране на версия " + version);
        if (owner != null && owner.getScene() != null) {
            confirm.initOwner(owner.getScene().getWindow());
        }
        return confirm.showAndWait().filter(b -> b == ButtonType.YES).isPresent();
    }

    /** Текстът на въпроса преди инсталиране. */
    static String installQuestion(String version) {
        // Used as the body of the install confirmation, with the version inserted.
        return "Услугите на тази каса спират, касата минава на версия " + version
                + " и тръгва отново - обикновено 2-3 минути, през които не може да се продава. "
                + "Ако новата версия не тръгне, касата се връща на сегашната.\n\nИнсталирай сега?";
    }

    // =========================================================================

    /** Показва режима, отлагането и историята на обновленията според агента. */
    private void applyUpdateSettings(JsonNode u) {
        // The key's presence, even with a null value, is enough to show the settings.
        boolean hasModeSettings = u.has("mode");
        // Без „mode“ агентът не поддържа тези настройки.
        showUpdateSettings(hasModeSettings, UpdateCardText.canSwitchOff(u));
        if (!hasModeSettings) {
            return;
        }
        // When off, the radio selection is left as it is unless none exists, then auto is selected
        // so chosenMode has a value when updates come back on.
        boolean off = UpdateCardText.off(u);
        autoOff.setSelected(off);
        if (!off) {
            (UpdateCardText.closedOnly(u) ? closedMode : autoMode).setSelected(true);
        } else if (modeGroup.getSelectedToggle() == null) {
            autoMode.setSelected(true);
        }
        // Mode and postpone controls are disabled while automatic updates are off.
        for (Control c : List.of(autoMode, closedMode, postponeButton, noPostponeButton)) {
            c.setDisable(off);
        }
        // A postpone shows its day on the button and reveals "Без отлагане"; without one only
        // "Отложи до…" remains.
        boolean postponed = u.hasNonNull("postponedUntil");
        noPostponeButton.setVisible(postponed);
        noPostponeButton.setManaged(postponed);
        postponeButton.setText(postponed
                ? "Отложено до " + UpdateCardText.day(u.path("postponedUntil")) + "…"
                : "Отложи до…");

        // History reloads only when the serialized lastResult changes; historyFor starts null, so
        // the first status with settings always loads it.
        String result = u.path("lastResult").toString();
        if (!result.equals(historyFor)) {
            historyFor = result;
            loadHistory();
        }
    }

    /** Зарежда историята на обновленията от агента. */
    private void loadHistory() {
        // On failure the placeholder shows the error and the previous rows stay.
        call(() -> api.agent("GET", "/agent/update/history", null, 15), answer -> {
            List<HistoryRow> rows = new ArrayList<>();
            answer.path("entries").forEach(n -> rows.add(new HistoryRow(
                    instant(n.path("at")),
                    n.path("from").asText(null), n.path("to").asText(null),
                    n.path("strategy").asText(null), n.path("result").asText(null),
                    n.path("error").asText(null),
                    n.hasNonNull("durationMs") ? n.path("durationMs").asLong() : null,
                    n.hasNonNull("downtimeMs") ? n.path("downtimeMs").asLong() : null)));
            // Newest first; entries without a time compare equal to all others.
            rows.sort((a, b) -> a.at() != null && b.at() != null ? b.at().compareTo(a.at()) : 0);
            // Най-новото е отгоре.
            history.setItems(FXCollections.observableArrayList(rows));
        }, error -> history.setPlaceholder(new Label("Историята не се прочете: " + error)));
    }

    /** Сегашното отлагане - за да се запази при смяна на режима. */
    private Instant currentPostpone() {
        // A missing status or an unparsable postponedUntil gives null.
        return last == null ? null : instant(last.path("update").path("postponedUntil"));
    }

    /**
     * Записва настройките за обновления в агента.
     */
    private void saveUpdateSettings(String mode, Instant postponeUntil) {
        // Programmatic selections made during apply arrive here and are dropped.
        if (applying) {
            return;
        }
        // Дали досега бяха изключени - за съобщението след запис.
        boolean wasOff = last != null && UpdateCardText.off(last.path("update"));
        call(() -> api.agent("POST", "/agent/update/settings",
                        UpdateNotice.settings(mode, postponeUntil), 15),
                r -> {
                    refresh();
                    // Message priority: turned off, turned back on, postponed, plain "Запазено.".
                    boolean off = "off".equals(r.path("mode").asText());
                    showStatus(off
                                    ? "Запазено - автоматичните обновления са изключени. Доставчикът е уведомен."
                                    : wasOff
                                    ? "Запазено - автоматичните обновления са включени отново."
                                    : r.hasNonNull("postponeUntil")
                                    ? "Запазено - обновленията са отложени до "
                                    + UpdateCardText.day(r.path("postponeUntil")) + "."
                                    : "Запазено.",
                            false);
                },
                error -> {
                    // After an error the status is reloaded, so controls return to the agent's
                    // actual settings.
                    showStatus(error, true);
                    refresh();
                });
    }

    /** Избор на ден, до който да се отложат обновленията. */
    private void postponeUpdate() {
        // Without a status there is no limit to offer, so no dialog opens.
        JsonNode u = last == null ? null : last.path("update");
        if (u == null) {
            return;
        }
        LocalDate today = LocalDate.now(SOFIA);
        // The last allowed day comes from UpdateCardText.lastPostponeDay for today and this
        // update.
        LocalDate lastDay = UpdateCardText.lastPostponeDay(today, u);

        // Defaults to tomorrow, the earliest day the cells allow.
        DatePicker picker = new DatePicker(today.plusDays(1));
        picker.setDayCellFactory(p -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);
                // Days before tomorrow and after lastDay are disabled in the calendar popup.
                setDisable(empty || date.isBefore(today.plusDays(1)) || date.isAfter(lastDay));
            }
        });

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Отложи обновленията");
        dialog.setHeaderText("До кой ден да не се инсталира нова версия?");
        // The explanation adds the three-day security limit only when security is true.
        Label why = muted("Най-много до " + lastDay.format(DAY)
                + (u.path("security").asBoolean(false)
                ? " - обновление за сигурност се отлага най-много с 3 дни." : "."));
        VBox body = new VBox(10, picker, why);
        body.setPadding(new Insets(8));
        dialog.getDialogPane().setContent(body);
        ButtonType go = new ButtonType("Отложи", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(go, ButtonType.CANCEL);
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }

        // Cancel, closing, or an empty picker saves nothing.
        if (dialog.showAndWait().filter(b -> b == go).isEmpty() || picker.getValue() == null) {
            return;
        }
        // A typed date after lastDay is clamped to lastDay.
        LocalDate day = picker.getValue().isAfter(lastDay) ? lastDay : picker.getValue();
        // Converted to an Instant at the start of that day in this zone before sending.
        saveUpdateSettings(chosenMode(), day.atStartOfDay(SOFIA).toInstant()); // полунощ софийско време
    }

    // =========================================================================
    // Помощни
    // =========================================================================

    private static VBox card(String heading, Node... nodes) {
        // Every Label passed in is set to wrap, so long texts fit the card width.
        Label title = new Label(heading);
        title.getStyleClass().add("title-4");
        VBox box = new VBox(8);
        box.getChildren().add(title);
        for (Node node : nodes) {
            if (node instanceof Label label) {
                label.setWrapText(true);
            }
            box.getChildren().add(node);
        }
        box.getStyleClass().add("card");
        return box;
    }

    private static Label muted(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("text-muted");
        return label;
    }

    private static Region spacer() {
        Region r = new Region();
        // Takes all extra width in its HBox, pushing later nodes to the right.
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }

    private static TableColumn<BackupRow, String> column(
            String title, double width, Function<BackupRow, String> value) {
        TableColumn<BackupRow, String> c = new TableColumn<>(title);
        c.setPrefWidth(width);
        // Same cell approach as historyColumn, for backup rows.
        c.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
        return c;
    }

    private static TableColumn<DeviceRow, String> deviceColumn(
            String title, double width, Function<DeviceRow, String> value) {
        TableColumn<DeviceRow, String> c = new TableColumn<>(title);
        c.setPrefWidth(width);
        // Same cell approach, for device rows.
        c.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
        return c;
    }

    private static String text(JsonNode node, String field, String fallback) {
        // A missing or JSON-null field yields the fallback.
        return node.hasNonNull(field) ? node.path(field).asText() : fallback;
    }

    /**
     * Expects an ISO-8601 instant such as one ending in Z; null, blank or unparsable text gives
     * null, because the parse exception is a RuntimeException.
     */
    private static Instant instant(JsonNode node) {
        try {
            return node == null || node.isNull() || node.asText().isBlank()
                    ? null : Instant.parse(node.asText());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String when(JsonNode node) {
        Instant i = instant(node);
        // A missing or unparsable time shows as "-".
        return i == null ? "-" : WHEN.format(i);
    }

    private static String size(long bytes) {
        // From 1 MiB on, one decimal in MB (1572864 bytes gives "1.5 MB"); below that, whole KB
        // rounded down but never under 1 (500 gives "1 KB", 204800 gives "200 KB"); the decimal
        // separator follows the default locale.
        return bytes >= 1024 * 1024 ? String.format("%.1f MB", bytes / (1024.0 * 1024))
                : Math.max(1, bytes / 1024) + " KB";
    }

    private void call(Supplier<JsonNode> work, Consumer<JsonNode> onSuccess) {
        // Errors go to the banner unless the caller passes its own handler.
        call(work, onSuccess, error -> showStatus(error, true));
    }

    private void call(Supplier<JsonNode> work,
                      Consumer<JsonNode> onSuccess,
                      Consumer<String> onError) {
        // A new daemon thread per call means calls run in parallel with no ordering between them;
        // both callbacks run on the JavaFX thread.
        Thread worker = new Thread(() -> {
            try {
                JsonNode result = work.get();
                Platform.runLater(() -> onSuccess.accept(result));
            } catch (ApiException e) {
                // ApiException messages are shown as they are; other runtime exceptions get a
                // generic prefix.
                Platform.runLater(() -> onError.accept(e.getMessage()));
            } catch (RuntimeException e) {
                Platform.runLater(() -> onError.accept("Неочаквана грешка: " + e));
            }
        }, "agent-call");
        worker.setDaemon(true);
        worker.start();
    }

    /** Показва съобщение в лентата на раздела. */
    private void showStatus(String message, boolean isError) {
        // The single path to the banner for every message in this section.
        banner.show(message, isError);
    }
}
