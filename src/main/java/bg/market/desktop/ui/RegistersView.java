/*
 * A JavaFX pane that shows this register's cluster and replication state, the pairing code for
 * adding a register, a form for joining this register to another group, the peer list and the
 * replication problems inbox, stacked in one scroll pane. Every server call goes through
 * background(), which runs it on a daemon thread and hands the result or an error message back on
 * the FX thread, so all UI fields are only changed there. The 5-second refresher, the 1-second
 * pairing-code countdown and the join retries are started and stopped by startTimers and
 * stopTimers, which are given to WhileShown as its callbacks. refresh() gathers cluster info,
 * per-service replication status and the secret status into one map and then applies each part.
 * Joining first counts the rows this register authored, asks before they are wiped, then posts the
 * join again every 8 s while the answer is still waiting, using a generation number to drop
 * results from a superseded attempt.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ClusterDtos;
import bg.market.desktop.dto.PairingCodeResponse;
import bg.market.desktop.ui.looks.LookApplier;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Registers (cash registers) section.
 *
 * Areas:
 * <ul>
 *   <li><b>This register</b> — name, group id, replication health per service;</li>
 *   <li><b>Add a register</b> — the pairing code to hand to the person setting
 *       up the new register;</li>
 *   <li><b>Join THIS register to another group</b> — the peer address, the
 *       pairing code and this register's name;</li>
 *   <li><b>Registers in the group</b> — peers with address editing;</li>
 *   <li><b>Sync problems</b> — the replication problems inbox.</li>
 * </ul>
 */
public final class RegistersView extends BorderPane implements ModuleSection {

    /**
     * Insertion order matters: it sets the order of the sync grid rows, of the status fetches in
     * refresh() and ownData(), and of the unchecked services in the data-loss dialog. Keys are the
     * service segment in /api/replication/{service}/...; values are display names.
     */
    private static final Map<String, String> SERVICES = new LinkedHashMap<>();
    /**
     * Only read through get/getOrDefault, so an entity type missing from this map is shown by its
     * raw key instead of failing.
     */
    private static final Map<String, String> TYPE_NAMES = new TreeMap<>();

    static {
        // Each service added here adds one grid row and one status request per refresh, and one
        // more request before each join.
        SERVICES.put("product", "Артикули");
        SERVICES.put("inventory", "Склад");
        SERVICES.put("partner", "Партньори");
        SERVICES.put("purchase", "Доставки");
        SERVICES.put("user", "Потребители");
        SERVICES.put("sales", "Продажби");
        SERVICES.put("notification", "Известия");
        // Labels for entity types as they appear in authoredRows() counts and in inbox problems.
        TYPE_NAMES.put("article", "артикули");
        TYPE_NAMES.put("barcode", "баркодове");
        TYPE_NAMES.put("tax_group", "данъчни групи");
        TYPE_NAMES.put("article_group", "групи артикули");
        TYPE_NAMES.put("promotion", "промоции");
        TYPE_NAMES.put("article_bundle", "пакети");
        TYPE_NAMES.put("price_history", "промени на цени");
        TYPE_NAMES.put("article_status_history", "промени на статуси");
        TYPE_NAMES.put("price_change_alert", "известия за цени");
        TYPE_NAMES.put("notification", "известия");
        TYPE_NAMES.put("notification_settings", "настройки на известията");
        TYPE_NAMES.put("batch", "партиди");
        TYPE_NAMES.put("stock_movement", "движения на стоки");
        TYPE_NAMES.put("article_stock_settings", "настройки на наличности");
        TYPE_NAMES.put("stock_take", "инвентаризации");
        TYPE_NAMES.put("stock_take_line", "редове от инвентаризации");
        TYPE_NAMES.put("write_off", "бракувания");
        TYPE_NAMES.put("batch_markdown", "намаления на партиди");
        TYPE_NAMES.put("markdown_setting", "правила за намаленията");
        TYPE_NAMES.put("partner", "партньори");
        TYPE_NAMES.put("loyalty_card", "клиентски карти");
        TYPE_NAMES.put("company_profile", "фирмени данни");
        TYPE_NAMES.put("purchase_invoice", "фактури за доставка");
        TYPE_NAMES.put("purchase_invoice_line", "редове от фактури");
        TYPE_NAMES.put("cash_withdrawal", "тегления от касата");
        TYPE_NAMES.put("bank_payment_request", "плащания по банка");
        TYPE_NAMES.put("bank_payment_answer", "отговори по плащания по банка");
        TYPE_NAMES.put("user", "потребители");
        TYPE_NAMES.put("register", "каси");
        TYPE_NAMES.put("shift", "смени");
        TYPE_NAMES.put("sale", "продажби");
        TYPE_NAMES.put("sale_line", "редове от продажби");
        TYPE_NAMES.put("journal", "дневници");
        TYPE_NAMES.put("journal_unit", "обекти в дневници");
        TYPE_NAMES.put("journal_schedule_time", "часове в дневници");
        TYPE_NAMES.put("journal_entry", "записи в дневници");
        TYPE_NAMES.put("journal_entry_value", "стойности в дневници");
        TYPE_NAMES.put("journal_attachment", "файлове към дневници");
        TYPE_NAMES.put("food_safety_archive", "архив на дневниците по БАБХ");
        TYPE_NAMES.put("till_layout", "изгледи на касата");
        TYPE_NAMES.put("till_layout_asset", "лога на изгледите");
        TYPE_NAMES.put("module_look", "изгледи на модулите");
        TYPE_NAMES.put("module_look_variant", "именувани изгледи на модулите");
    }

    /**
     * Used from worker threads started by background(), never from the FX thread directly.
     */
    private final ApiClient api;
    /**
     * Run after a successful join so the user logs in again with a user from the new group.
     */
    private final Runnable signOut;

    // this register
    private final Label tillLabel = new Label("Тази каса: …");
    /** Node identity is not a register name — ids are shortened to 8 characters. */
    private final Label groupLabel = new Label();
    /** The per-register relay link: status, or why it is not there. */
    private final Label relayLabel = new Label();
    /** Cluster secret rotation status, on its own line. */
    private final Label secretLabel = new Label();
    /**
     * Cleared and rebuilt on every applyStatuses call, header row included.
     */
    private final GridPane syncGrid = new GridPane();

    // add a register — pairing code and where it pairs
    private final Label codeLabel = new Label("––––––––––");
    /**
     * Also carries the error message when the pairing code cannot be fetched.
     */
    private final Label codeExpiryLabel = new Label();
    /**
     * Null until the first code arrives; tickCountdown does nothing while it is null, and
     * startTimers resumes the countdown only once both this and countdown are set.
     */
    private Instant codeValidUntil;
    /**
     * Replaced by a new Timeline in each applyCode call; the old one is stopped first.
     */
    private Timeline countdown;
    /** Location picker shown with the pairing code. */
    private PairingLocationPicker codeLocation;

    // join THIS register to another group
    private final ListView<ClusterDtos.DiscoveredTill> discoveredList = new ListView<>();
    /**
     * Shown only when its text is not empty; see the end of applyInfo.
     */
    private final Label discoveryHint = new Label();
    private final TextField addressField = new TextField();
    private final TextField joinCodeField = new TextField();
    private final TextField joinNameField = new TextField();
    /** One click starts a repeating join request with visible feedback. */
    private final Button joinButton = new Button("Присъедини");
    private final Label joinProgress = new Label();
    /**
     * Held as a field so stopTimers can stop a pending retry when the section is hidden.
     */
    private PauseTransition joinRetry;
    /** Tracks the current join attempt so stale retries stop. */
    private final JoinAsking joinAsking = new JoinAsking();

    /**
     * The manager-phone gate: a register joins a group only with the owner's
     * explicit approval in the CTRL36 Manager app. The pairing code section
     * stays hidden until a phone is paired.
     */
    private boolean managerConnected = true;
    /**
     * Shown instead of the code row while applyManagerGate reports no paired phone.
     */
    private final Label managerNeeded = new Label(
            "Свържете Управител, за да добавяте каси: нова каса се присъединява само с "
                    + "одобрение от приложението CTRL36 Управител. Покажете QR кода му от "
                    + "Настройки → Телефони.");
    /** Hidden until a manager phone is paired. */
    private HBox codeRow;

    /**
     * Kept as a field so applyManagerGate can hide the hint together with the code row.
     */
    private Label codeHint;

    // registers in the group
    private final ListView<ClusterDtos.PeerInfo> peerList = new ListView<>();
    /**
     * Filled by applyStatuses with one row per problem from every answering service, or a single
     * "no problems" label.
     */
    private final VBox problemsBox = new VBox(6);

    /**
     * Handed out by sectionBanner(); every showStatus message goes here.
     */
    private final StatusBanner banner = new StatusBanner();
    /** Refreshes the live sync state every 5 s. */
    private final Timeline refresher = new Timeline(
            new KeyFrame(Duration.seconds(5), WakeSafeTick.of(
                    Duration.seconds(5), e -> refresh())));
    /**
     * Its isShown() is also read before starting the countdown and before asking to join again.
     */
    private final WhileShown polling = new WhileShown(this::refresh, this::startTimers, this::stopTimers);
    /**
     * Stops a new refresh from starting while a fetch is in flight; both callbacks clear it, so a
     * failed fetch does not block later refreshes.
     */
    private boolean refreshing;
    /**
     * Not a service key: the secret status travels in the same map as the service statuses and is
     * removed before that map reaches applyStatuses, so it never becomes a grid row.
     */
    private static final String SECRET_KEY = "secret-status";

    public RegistersView(ApiClient api, Runnable signOut) {
        this.api = api;
        this.signOut = signOut;

        // Every build method runs before refreshCode() and refresh() below, because their
        // callbacks write into labels, lists and codeLocation created here.
        VBox pane = new VBox(16,
                buildThisTillPane(), new Separator(),
                buildCodePane(), new Separator(),
                buildJoinPane(), new Separator(),
                buildGroupPane(), new Separator(),
                buildProblemsPane());
        pane.setPadding(new Insets(0, 8, 8, 0));
        ScrollPane scroll = new ScrollPane(pane);
        scroll.setFitToWidth(true);
        setCenter(scroll);

        // The refresher loops until stopped, but it is only played from startTimers.
        refresher.setCycleCount(Animation.INDEFINITE);
        // Stop polling when the view leaves its scene.
        sceneProperty().addListener((obs, old, scene) -> {
            // A view detached from its scene is treated as hidden, so the timers and any join
            // retry stop.
            if (scene == null) {
                polling.hidden();
            }
        });
        // Both calls return at once; the pairing code, the gate and the sync state arrive later on
        // the FX thread.
        refreshCode();
        refresh();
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

    /**
     * Resumes polling, rechecks the manager gate and restarts the countdown when a code is known.
     */
    private void startTimers() {
        refresher.play();
        refreshManagerGate();
        if (countdown != null && codeValidUntil != null) {
            countdown.play();
            // Updates the label at once instead of a second later; a code that expired while
            // hidden triggers a new fetch here.
            tickCountdown();
        }
    }

    /**
     * Counterpart of startTimers; the pairing code itself stays, only its countdown pauses.
     */
    private void stopTimers() {
        refresher.stop();
        // Join keeps asking only while this section is on screen.
        if (joinAsking.cancel()) {
            if (joinRetry != null) {
                joinRetry.stop();
            }
            joinButton.setDisable(false);
            joinProgress(null);
        }
        if (countdown != null) {
            countdown.stop();
        }
    }

    // --- this register ---

    private VBox buildThisTillPane() {
        tillLabel.getStyleClass().add("detail-title");
        groupLabel.getStyleClass().add("text-muted");
        groupLabel.setWrapText(true);
        syncGrid.setHgap(14);
        syncGrid.setVgap(4);
        Button refreshButton = new Button("Обнови");
        refreshButton.setOnAction(e -> refresh());
        relayLabel.setWrapText(true);
        relayLabel.getStyleClass().add("text-muted");
        secretLabel.setWrapText(true);
        show(secretLabel, false);
        // The secret line starts hidden; applySecret shows it only when there is text for it.
        return new VBox(6, tillLabel, groupLabel, relayLabel, secretLabel, syncGrid, refreshButton);
    }

    /**
     * Collects cluster info, all service statuses and the secret status on one worker thread, then
     * applies them together on the FX thread.
     */
    private void refresh() {
        // The gate must not wait behind a slow replication-status call — a
        // phone paired meanwhile opens the form even while this fetch runs.
        if (!managerConnected) {
            // Runs before the refreshing check so a closed gate is rechecked on every tick, even
            // while an earlier status fetch is still running.
            refreshManagerGate();
        }
        if (refreshing) {
            return;
        }
        refreshing = true;
        background(() -> {
            // A failure here goes to the error callback and replaces the whole status; a failing
            // service below only marks its own row.
            ClusterDtos.ClusterInfo info =
                    api.get("/api/cluster/info", ClusterDtos.ClusterInfo.class);
            Map<String, Object> statuses = new LinkedHashMap<>();
            for (String service : SERVICES.keySet()) {
                try {
                    // A service that does not answer stores its error message (a String) instead
                    // of a ReplicationStatus; applyStatuses tells them apart with instanceof.
                    statuses.put(service, api.get("/api/replication/" + service + "/status",
                            ClusterDtos.ReplicationStatus.class));
                } catch (ApiException unavailable) {
                    statuses.put(service, unavailable.getMessage());
                }
            }
            try {
                // The secret status is its own probe: a failure to read it
                // must not blank the sync matrix below.
                statuses.put(SECRET_KEY,
                        api.get("/api/cluster/secret-status", ClusterDtos.SecretStatus.class));
            } catch (ApiException ignored) {
                // No secret status — simply no secret line.
            }
            // Pairs the info with the status map so one success callback gets both.
            return Map.entry(info, statuses);
        }, loaded -> {
            refreshing = false;
            applyInfo(loaded.getKey());
            // remove() takes the secret entry out before applyStatuses; when the probe failed it
            // returns null and applySecret hides the line.
            applySecret(loaded.getValue().remove(SECRET_KEY));
            applyStatuses(loaded.getValue());
        }, error -> {
            refreshing = false;
            // Keeps the previous grid, lists and secret line; only the two top labels change, the
            // second one to the error message.
            tillLabel.setText("Тази каса: няма връзка със сървъра");
            groupLabel.setText(error);
        });
    }

    /**
     * Fills the top labels and the two lists from one ClusterInfo snapshot.
     */
    private void applyInfo(ClusterDtos.ClusterInfo info) {
        tillLabel.setText("Тази каса: " + (info.registerName() == null
                ? "не е свързана с каса" : info.registerName()));
        String role;
        // Any role other than "joined" or "removed", null included, is shown as the first register
        // of its own group.
        if ("joined".equals(info.role())) {
            role = "присъединена към група каси";
        } else if ("removed".equals(info.role())) {
            role = "премахната от групата - продава сама";
        } else {
            role = "първа каса на своята група";
        }
        // Both ids are cut to their first 8 characters by shortId, e.g. "a1b2c3d4e5f6" becomes
        // "a1b2c3d4".
        groupLabel.setText("Машина " + shortId(info.nodeId()) + " · " + role
                + " · група " + shortId(info.clusterId()));
        relayLabel.setText(relayText(info.relay()));
        // A configured-but-disconnected relay is painted as a problem.
        relayLabel.getStyleClass().removeAll("text-muted", "danger-text");
        relayLabel.getStyleClass().add(
                info.relay() != null && info.relay().configured() && !info.relay().connected()
                        ? "danger-text" : "text-muted");

        // Preserve selection across refreshes.
        ClusterDtos.PeerInfo selectedPeer = peerList.getSelectionModel().getSelectedItem();
        // setAll brings new objects, so the old selection is found again by nodeId rather than by
        // equality.
        peerList.getItems().setAll(info.peers());
        if (selectedPeer != null) {
            info.peers().stream().filter(p -> p.nodeId().equals(selectedPeer.nodeId()))
                    .findFirst().ifPresent(p -> peerList.getSelectionModel().select(p));
        }

        ClusterDtos.DiscoveredTill selectedTill =
                discoveredList.getSelectionModel().getSelectedItem();
        // Reselecting a discovered till fires the listener set in buildJoinPane, which writes that
        // till's address into addressField again.
        discoveredList.getItems().setAll(info.discovered());
        if (selectedTill != null) {
            info.discovered().stream().filter(t -> t.nodeId().equals(selectedTill.nodeId()))
                    .findFirst().ifPresent(t -> discoveredList.getSelectionModel().select(t));
        }

        // Three cases: listening with no tills found, listening with tills found (empty text), or
        // discovery not working on this machine.
        discoveryHint.setText(info.discoveryListening()
                ? (info.discovered().isEmpty()
                        ? "Не се виждат други каси в мрежата - въведи адреса ръчно." : "")
                : "Търсенето на каси в мрежата не работи на тази машина (защитна стена?) - "
                        + "въведи адреса ръчно.");
        // Shows the hint only when the text read back through LookApplier.codeText is not empty.
        show(discoveryHint, !String.valueOf(LookApplier.codeText(discoveryHint)).isEmpty());
    }

    /**
     * The secret-rotation line, from its own endpoint; an empty text hides it.
     */
    private void applySecret(Object status) {
        // Anything that is not a SecretStatus, including the null from a failed probe, is passed
        // on as null and yields an empty line.
        String text = secretText(status instanceof ClusterDtos.SecretStatus s ? s : null);
        secretLabel.setText(text);
        show(secretLabel, !text.isEmpty());
    }

    /**
     * An explicit notChanged message wins; otherwise a non-empty waiting list is named, e.g.
     * ["Каса 2", "Каса 3"] becomes "…до: Каса 2, Каса 3 - …"; anything else gives "".
     */
    static String secretText(ClusterDtos.SecretStatus status) {
        if (status == null) {
            return "";
        }
        if (status.notChanged() != null && !status.notChanged().isBlank()) {
            return status.notChanged();
        }
        if (status.waiting() != null && !status.waiting().isEmpty()) {
            return "Новият ключ на групата още не е стигнал до: "
                    + String.join(", ", status.waiting()) + " - опитва се всяка минута, до 7 дни.";
        }
        return "";
    }

    /** The per-register relay link, in plain language. */
    private static String relayText(ClusterDtos.RelayInfo relay) {
        String head = "Връзка с каси в други обекти (през интернет): ";
        if (relay == null || !relay.configured()) {
            return head + "не е настроена"
                    + (relay != null && relay.lastError() != null ? " - " + relay.lastError() : "") + ".";
        }
        if (relay.connected()) {
            return head + "свързана към " + relay.server()
                    + (relay.publicAddress() == null
                    ? "" : " · публичен адрес " + relay.publicAddress());
        }
        return head + "няма връзка със " + relay.server()
                + (relay.lastError() == null ? "" : " - " + relay.lastError());
    }

    /** Peer addresses: `relay` means "through the cloud relay" in plain language. */
    private static String peerAddress(String address) {
        if (address == null) {
            return "без адрес";
        }
        return "relay".equals(address) ? "през интернет" : address;
    }

    /**
     * Rebuilds the six-column sync grid and the problems inbox from one status map.
     */
    private void applyStatuses(Map<String, Object> statuses) {
        syncGrid.getChildren().clear();
        String[] headers = {"Данни", "Последна синхронизация", "Каси на линия",
                "Чакащи", "Конфликти", "Бележка"};
        for (int c = 0; c < headers.length; c++) {
            Label header = new Label(headers[c]);
            header.getStyleClass().add("kpi");
            syncGrid.add(header, c, 0);
        }
        problemsBox.getChildren().clear();
        int row = 1;
        for (Map.Entry<String, Object> entry : statuses.entrySet()) {
            String service = entry.getKey();
            syncGrid.add(new Label(SERVICES.get(service)), 0, row);
            if (entry.getValue() instanceof ClusterDtos.ReplicationStatus status) {
                // The newest success over all peers; when none has succeeded yet it is null and
                // ago() prints the "not yet" text.
                Instant newest = status.peers().stream()
                        .map(ClusterDtos.PeerStatus::lastSuccessAt)
                        .filter(Objects::nonNull)
                        .max(Instant::compareTo).orElse(null);
                // A peer counts as online only if it has succeeded at least once and has no
                // failures since.
                long online = status.peers().stream()
                        .filter(p -> p.consecutiveFailures() == 0 && p.lastSuccessAt() != null)
                        .count();
                syncGrid.add(new Label(status.peers().isEmpty()
                        ? "няма други каси" : ago(newest)), 1, row);
                // Count peers reached through the internet relay.
                long throughInternet = status.peers().stream()
                        .filter(p -> "relay".equals(p.transport())).count();
                syncGrid.add(new Label(status.peers().isEmpty() ? "—"
                        : online + " от " + status.peers().size()
                        + (throughInternet > 0 ? " (" + throughInternet + " през интернет)" : "")), 2, row);
                syncGrid.add(new Label(String.valueOf(status.waiting())), 3, row);
                Label conflicts = new Label(String.valueOf(status.conflicts()));
                if (status.conflicts() > 0) {
                    conflicts.getStyleClass().add("danger-text");
                }
                syncGrid.add(conflicts, 4, row);
                // The cycle error comes first; otherwise the first peer error; otherwise empty.
                String note = status.lastCycleError() != null ? status.lastCycleError()
                        : status.peers().stream().map(ClusterDtos.PeerStatus::lastError)
                                .filter(Objects::nonNull).findFirst().orElse("");
                // Cut to 90 characters plus an ellipsis, e.g. a 120-character error shows 90; the
                // tooltip keeps the full text.
                Label noteLabel = new Label(note.length() > 90 ? note.substring(0, 90) + "…" : note);
                noteLabel.setTooltip(note.isEmpty() ? null : new Tooltip(note));
                syncGrid.add(noteLabel, 5, row);
                // The row only moves on after a full row, or in the else branch after the
                // unavailable cell.
                row++;
                // Problems are listed in the same service order as the grid.
                for (ClusterDtos.Problem problem : status.problems()) {
                    problemsBox.getChildren().add(problemRow(service, problem));
                }
            } else {
                // The stored error message is not shown; an unanswering service gets its name in
                // column 0 and this text in column 5.
                Label unavailable = new Label("услугата не отговаря");
                unavailable.getStyleClass().add("danger-text");
                syncGrid.add(unavailable, 5, row++);
            }
        }
        // Every answering service reported no problems, or none answered.
        if (problemsBox.getChildren().isEmpty()) {
            Label none = new Label("Няма проблеми.");
            none.getStyleClass().add("text-muted");
            problemsBox.getChildren().add(none);
        }
    }

    // --- add a register (pairing code) ---

    private VBox buildCodePane() {
        // Builds the pairing-code area; the manager gate decides which of its parts are visible.
        Label heading = new Label("Добави каса");
        heading.getStyleClass().add("title-4");
        Label hint = new Label("Дай този код на човека, който настройва новата каса. "
                + "Кодът важи един час и се сменя автоматично.");
        hint.getStyleClass().add("text-muted");
        hint.setWrapText(true);
        codeHint = hint;

        // Shown instead of the code until a manager phone is paired.
        managerNeeded.getStyleClass().add("text-muted");
        managerNeeded.setWrapText(true);
        show(managerNeeded, false);

        codeLabel.setStyle("-fx-font-family: 'Consolas', 'Courier New', monospace;"
                + " -fx-font-size: 30px; -fx-font-weight: bold; -fx-padding: 8 16 8 16;"
                + " -fx-background-color: #f4f6f8; -fx-background-radius: 6;"
                + " -fx-border-radius: 6; -fx-border-color: #c9d1d9;");
        codeExpiryLabel.getStyleClass().add("text-muted");

        Button copyButton = new Button("Копирай");
        // Copies whatever the label shows, which is the dash placeholder until the first code
        // arrives.
        copyButton.setOnAction(e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(codeLabel.getText());
            Clipboard.getSystemClipboard().setContent(content);
            showStatus("Кодът е копиран.", false);
        });
        Button newCodeButton = new Button("Нов код");
        // The server answer goes through applyCode, so the label, the location picker and the
        // countdown all switch to the new code.
        newCodeButton.setOnAction(e -> background(
                () -> api.post("/api/registers/pairing-code/regenerate", null,
                        PairingCodeResponse.class),
                code -> {
                    applyCode(code);
                    showStatus("Издаден е нов код. Старият вече не важи.", false);
                },
                message -> showStatus(message, true)));
        newCodeButton.setTooltip(new Tooltip("Отменя текущия код веднага и издава нов - "
                + "когато сегашният е бил видян от когото не трябва."));

        HBox row = new HBox(10, codeLabel,
                new VBox(6, codeExpiryLabel, new HBox(8, copyButton, newCodeButton)));
        row.setAlignment(Pos.CENTER_LEFT);
        codeRow = row;

        // The picker reports codes through applyCode as well, so a code it produces restarts the
        // same countdown.
        codeLocation = new PairingLocationPicker(api, this::applyCode,
                message -> showStatus(message, true));
        return new VBox(6, heading, hint, managerNeeded, row, codeLocation);
    }

    /** Show the code section only while a manager phone is paired. */
    private void refreshManagerGate() {
        // Asks the local agent for its status and lets ManagerPhoneGate decide whether a manager
        // phone is paired.
        background(() -> ManagerPhoneGate.connected(
                        api.agent("GET", "/agent/status", null, 10)),
                connected -> applyManagerGate(connected),
                // When the agent cannot be asked, the gate stays open.
                message -> applyManagerGate(true));
    }

    /**
     * Flips the code row, its hint and the location picker against the "connect a manager" text;
     * refresh() rechecks the gate on every tick while it is closed.
     */
    private void applyManagerGate(boolean connected) {
        managerConnected = connected;
        show(managerNeeded, !connected);
        show(codeRow, connected);
        show(codeHint, connected);
        // The location picker follows the gate too.
        if (codeLocation != null) {
            show(codeLocation, connected);
        }
    }

    /**
     * Rechecks the gate with every code fetch, the automatic one on expiry included.
     */
    private void refreshCode() {
        refreshManagerGate();
        background(() -> api.get("/api/registers/pairing-code", PairingCodeResponse.class),
                this::applyCode,
                message -> codeExpiryLabel.setText(message));
    }

    /**
     * Every new code goes through here: label, picker, expiry time and a fresh countdown.
     */
    private void applyCode(PairingCodeResponse response) {
        codeLabel.setText(response.code());
        // The location picker is tied to the shown code.
        if (codeLocation != null) {
            codeLocation.codeShown(response);
        }
        codeValidUntil = response.validUntil();
        // Without stopping it the old timeline would keep ticking next to the new one.
        if (countdown != null) {
            countdown.stop();
        }
        countdown = new Timeline(new KeyFrame(Duration.seconds(1), e -> tickCountdown()));
        countdown.setCycleCount(Animation.INDEFINITE);
        // When hidden, the countdown is built but left paused; startTimers plays it later.
        if (polling.isShown()) {
            countdown.play();
        }
        tickCountdown();
    }

    /**
     * Shows the remaining minutes and seconds, e.g. 125 s left gives "Важи още 2:05".
     */
    private void tickCountdown() {
        if (codeValidUntil == null) {
            return;
        }
        long left = java.time.Duration.between(Instant.now(), codeValidUntil).toSeconds();
        // On expiry the countdown stops and a new code is fetched; if that fetch fails,
        // codeValidUntil stays past, so the next startTimers tick tries again.
        if (left <= 0) {
            codeExpiryLabel.setText("Кодът изтече - взимам нов…");
            countdown.stop();
            refreshCode();
            return;
        }
        codeExpiryLabel.setText(String.format("Важи още %d:%02d", left / 60, left % 60));
    }

    // --- join THIS register to another group ---

    private VBox buildJoinPane() {
        // Builds the join form, where this register is the new one joining another group.
        Label heading = new Label("Присъедини тази каса към друга");
        heading.getStyleClass().add("title-4");
        Label hint = new Label("На НОВАТА каса: избери другата каса от списъка или въведи адреса ѝ. "
                + "Ако другата каса е в друг обект, остави адреса празен - касите ще се намерят "
                + "през интернет само по кода. Въведи кода от нейния екран „Добави каса“ и име за "
                + "тази каса. Данните на тази каса се заменят с тези на групата.");
        hint.getStyleClass().add("text-muted");
        hint.setWrapText(true);

        discoveredList.setPrefHeight(110);
        discoveredList.setPlaceholder(new Label("Търся каси в мрежата…"));
        discoveredList.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(ClusterDtos.DiscoveredTill item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null
                        : item.name() + "  —  " + item.address()
                                + (item.sameCluster() ? "   (вече в групата)" : ""));
            }
        });
        // Choosing a discovered till fills the address; the user can still edit or clear it.
        discoveredList.getSelectionModel().selectedItemProperty().addListener((obs, old, item) -> {
            if (item != null) {
                addressField.setText(item.address());
            }
        });
        discoveryHint.getStyleClass().add("text-muted");
        discoveryHint.setWrapText(true);
        show(discoveryHint, false);

        // An empty address is sent as it is, and the peer is then found through the internet by
        // the code alone.
        addressField.setPromptText("Адрес (празно = през интернет)");
        addressField.setPrefWidth(220);
        joinCodeField.setPromptText("10-символен код");
        joinCodeField.setPrefWidth(160);
        joinCodeField.setStyle("-fx-font-family: 'Consolas', 'Courier New', monospace;");
        joinNameField.setPromptText("Име на тази каса, напр. Каса 2");
        joinNameField.setPrefWidth(200);
        joinButton.getStyleClass().add("accent");
        joinButton.setOnAction(e -> join());
        joinProgress.getStyleClass().add("text-muted");
        show(joinProgress, false);
        FlowPane fields = new FlowPane(8, 8, addressField, joinCodeField, joinNameField, joinButton,
                joinProgress);

        return new VBox(6, heading, hint, discoveredList, discoveryHint, fields);
    }

    /**
     * null hides the label and clears it; any other text, even empty, shows it.
     */
    private void joinProgress(String text) {
        joinProgress.setText(text == null ? "" : text);
        show(joinProgress, text != null);
    }

    /**
     * Checks the code and the name (the address may be empty), then runs the data check and the
     * join with the button disabled.
     */
    private void join() {
        String address = addressField.getText().trim();
        String code = joinCodeField.getText().trim();
        String name = joinNameField.getText().trim();
        if (code.isEmpty()) {
            showStatus("Въведи кода от другата каса.", true);
            return;
        }
        if (name.isEmpty()) {
            showStatus("Въведи име на тази каса.", true);
            return;
        }
        joinButton.setDisable(true);
        banner.clear();
        joinProgress("Проверявам какви данни има тази каса…");

        // Check which data this till authored before joining: data that
        // would be wiped needs an explicit confirmation first.
        background(this::ownData, own -> {
            // This runs on the FX thread, so the modal confirmation can be shown; a "no"
            // re-enables the button and asks nothing of the server.
            if (!confirmDataLoss(own)) {
                joinButton.setDisable(false);
                joinProgress(null);
                return;
            }
            joinProgress(address.isEmpty()
                    ? "Търся касата с този код през интернет и се присъединявам…" : "Присъединяване…");
            // start() gives the generation number that every retry of this attempt carries.
            askToJoin(address, code, name, joinAsking.start(Instant.now()));
        }, message -> {
            joinButton.setDisable(false);
            joinProgress(null);
            showStatus(message, true);
        });
    }

    /**
     * Posts one join request; a waiting answer schedules the same request again after 8 s with the
     * same generation.
     */
    private void askToJoin(String address, String code, String name, int generation) {
        background(() -> api.post("/api/cluster/join",
                new ClusterDtos.JoinRequest(address, code, name, true), ClusterDtos.JoinResult.class),
                result -> {
                    // A result for an older generation is dropped, so a retry from a superseded
                    // attempt changes nothing.
                    if (!joinAsking.current(generation)) {
                        return; // a newer join superseded this chain
                    }
                    if (result.waiting()) {
                        // JoinAsking decides from the generation, whether the section is shown and
                        // the current time; a hidden section gets no message, only the reset.
                        if (!joinAsking.mayAskAgain(generation, polling.isShown(), Instant.now())) {
                            joinAsking.finish();
                            joinButton.setDisable(false);
                            joinProgress(null);
                            if (polling.isShown()) {
                                showStatus("Управителят не отговори. "
                                        + "Натиснете „Присъедини“ отново, когато е готов.", true);
                            }
                            return;
                        }
                        joinProgress("Чака одобрение от Управител… Отворете CTRL36 Управител "
                                + "на телефона и одобрете новата каса.");
                        // Kept in joinRetry so stopTimers can stop it if the section is hidden
                        // while waiting.
                        joinRetry = new PauseTransition(Duration.seconds(8));
                        joinRetry.setOnFinished(e -> askToJoin(address, code, name, generation));
                        joinRetry.play();
                        return;
                    }
                    // Joined: the user must acknowledge the modal alert before sign-out runs, and
                    // the button stays disabled.
                    joinAsking.finish();
                    joinProgress(null);
                    Alert done = new Alert(Alert.AlertType.INFORMATION,
                            "Касата е присъединена като „" + result.registerName() + "“."
                                    + (result.dataReset()
                                            ? "\n\nДанните ѝ се заменят с тези на групата - това отнема до минута-две." : "")
                                    + "\n\nСега ще влезеш отново с потребител от групата.",
                            ButtonType.OK);
                    done.setTitle("Присъединяване");
                    done.setHeaderText(null);
                    owner(done);
                    done.showAndWait();
                    signOut.run();
                },
                message -> {
                    // Errors from a superseded attempt are ignored as well.
                    if (!joinAsking.current(generation)) {
                        return;
                    }
                    joinAsking.finish();
                    joinButton.setDisable(false);
                    joinProgress(null);
                    showStatus(message, true);
                });
    }

    /** Service -> entity type -> rows this machine authored; null when the service did not answer. */
    private Map<String, Map<String, Long>> ownData() {
        Map<String, Map<String, Long>> own = new LinkedHashMap<>();
        for (String service : SERVICES.keySet()) {
            try {
                own.put(service, api
                        .get("/api/replication/" + service + "/status",
                                ClusterDtos.ReplicationStatus.class)
                        .authoredRows());
            } catch (ApiException unavailable) {
                own.put(service, null);
            }
        }
        return own;
    }

    /**
     * Confirmation before joining: asks when this till has rows of its own
     * or when some service could not be checked.
     */
    private boolean confirmDataLoss(Map<String, Map<String, Long>> own) {
        List<String> lines = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        own.forEach((service, rows) -> {
            if (rows == null) {
                unknown.add(SERVICES.get(service));
                return;
            }
            // E.g. {product: {article: 12, barcode: 15}, sales: null} gives the lines "•  12
            // артикули" and "•  15 баркодове" and lists "Продажби" as unchecked.
            rows.forEach((type, count) -> lines.add(
                    "•  " + count + " " + TYPE_NAMES.getOrDefault(type, type)));
        });
        if (lines.isEmpty() && unknown.isEmpty()) {
            return true;
        }
        StringBuilder text = new StringBuilder();
        if (!lines.isEmpty()) {
            text.append("Тази каса има собствени данни, които ще бъдат ИЗТРИТИ и заменени "
                            + "с данните на групата:\n\n")
                    .append(String.join("\n", lines)).append("\n\n");
        }
        if (!unknown.isEmpty()) {
            // Unverifiable means "ask", never "assume safe".
            text.append("Не може да се провери: ").append(String.join(", ", unknown)).append(".\n\n");
        }
        text.append("Да продължа ли?");
        Alert confirm = new Alert(Alert.AlertType.WARNING, text.toString(),
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Данните на тази каса ще бъдат изтрити");
        confirm.setHeaderText(null);
        owner(confirm);
        // Closing the dialog without a button counts as NO.
        return confirm.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    // --- registers in the group ---

    private VBox buildGroupPane() {
        // Peer list with an address editor; a peer without a register name is shown by its short
        // machine id.
        Label heading = new Label("Каси в групата");
        heading.getStyleClass().add("title-4");
        peerList.setPrefHeight(130);
        peerList.setPlaceholder(new Label("Няма други каси."));
        peerList.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(ClusterDtos.PeerInfo item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null
                        : (item.registerName() == null
                                ? "машина " + shortId(item.nodeId()) : item.registerName())
                                + "  —  " + peerAddress(item.address()));
            }
        });
        Button changeAddress = new Button("Промени адреса");
        changeAddress.setOnAction(e -> {
            // Needs a selected peer; the dialog starts empty for a relay or missing address, and
            // cancel or blank input sends nothing.
            ClusterDtos.PeerInfo peer = peerList.getSelectionModel().getSelectedItem();
            if (peer == null) {
                showStatus("Избери каса от списъка.", true);
                return;
            }
            TextInputDialog dialog = new TextInputDialog(
                    peer.address() == null || "relay".equals(peer.address()) ? "" : peer.address());
            dialog.setTitle("Адрес на каса");
            dialog.setHeaderText(null);
            dialog.setContentText("Нов адрес:");
            owner(dialog);
            Optional<String> address = dialog.showAndWait();
            if (address.isEmpty() || address.get().isBlank()) {
                return;
            }
            background(() -> {
                // The trimmed address is written with a PUT for that peer's nodeId, then refresh()
                // reloads the list.
                api.put("/api/cluster/peers/" + peer.nodeId(),
                        new ClusterDtos.PeerAddressRequest(address.get().trim()), Void.class);
                return true;
            }, ok -> {
                showStatus("Адресът е променен.", false);
                refresh();
            }, message -> showStatus(message, true));
        });
        return new VBox(6, heading, peerList, changeAddress);
    }

    private VBox buildProblemsPane() {
        // Header and hint above problemsBox, which applyStatuses fills.
        Label heading = new Label("Проблеми при синхронизацията");
        heading.getStyleClass().add("title-4");
        Label hint = new Label("Промени от други каси, които не могат да се запишат тук. "
                + "„Чака“ се оправя само, щом пристигне свързаният запис. Конфликт (напр. две каси "
                + "дали един и същи PLU на различни артикули) се оправя, като единият артикул се "
                + "поправи на която и да е каса.");
        hint.getStyleClass().add("text-muted");
        hint.setWrapText(true);
        return new VBox(6, heading, hint, problemsBox);
    }

    /**
     * One inbox row: kind, service and entity type, reason, and the two actions.
     */
    private HBox problemRow(String service, ClusterDtos.Problem problem) {
        Label kind = new Label(problem.conflict() ? "Конфликт" : "Чака");
        kind.setStyle("-fx-font-weight: bold; -fx-text-fill: "
                + (problem.conflict() ? "#842029" : "#8a6d00") + ";");
        Label what = new Label(SERVICES.get(service) + " · "
                + TYPE_NAMES.getOrDefault(problem.entityType(), problem.entityType()) + " · "
                + (problem.reason() == null ? "" : problem.reason()));
        what.setWrapText(true);
        HBox.setHgrow(what, Priority.ALWAYS);
        what.setMaxWidth(Double.MAX_VALUE);
        Button retry = new Button("Опитай пак");
        // Retry is sent at once; skipping asks for confirmation first because the change is then
        // not written here.
        retry.setOnAction(e -> inboxAction(service, problem, "retry"));
        Button skip = new Button("Пропусни");
        skip.setOnAction(e -> {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                    "Промяната няма да се запише на тази каса. Да я пропусна ли?",
                    ButtonType.YES, ButtonType.NO);
            confirm.setHeaderText(null);
            owner(confirm);
            if (confirm.showAndWait().orElse(ButtonType.NO) == ButtonType.YES) {
                inboxAction(service, problem, "dismiss");
            }
        });
        HBox row = new HBox(8, kind, what, retry, skip);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Posts the action for one change, e.g. service "inventory", change 42, "dismiss" gives
     * /api/replication/inventory/inbox/42/dismiss; success reloads the grid and inbox.
     */
    private void inboxAction(String service, ClusterDtos.Problem problem, String action) {
        background(() -> {
            api.post("/api/replication/" + service + "/inbox/" + problem.changeId() + "/" + action,
                    null, Void.class);
            return true;
        }, ok -> refresh(), message -> showStatus(message, true));
    }

    // --- plumbing ---

    private <T> void background(Supplier<T> call, Consumer<T> onSuccess, Consumer<String> onError) {
        Thread worker = new Thread(() -> {
            try {
                T result = call.get();
                Platform.runLater(() -> onSuccess.accept(result));
            } catch (RuntimeException e) {
                // Falls back to toString() when the exception has no message, so the error
                // callback always gets text.
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                Platform.runLater(() -> onError.accept(message));
            }
        }, "registers-view");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Ties a dialog to this view's window when it has one; otherwise the dialog opens without an
     * owner.
     */
    private void owner(Dialog<?> dialog) {
        if (getScene() != null && getScene().getWindow() != null) {
            dialog.initOwner(getScene().getWindow());
        }
    }

    private void showStatus(String message, boolean error) {
        banner.show(message, error);
    }

    /**
     * Rounds down to whole units, e.g. 45 s gives "преди 45 с", 125 s "преди 2 мин", 7300 s "преди
     * 2 ч"; a moment in the future counts as 0 s.
     */
    private static String ago(Instant moment) {
        if (moment == null) {
            return "още не";
        }
        long seconds = java.time.Duration.between(moment, Instant.now()).toSeconds();
        seconds = Math.max(0, seconds);
        if (seconds < 60) {
            return "преди " + seconds + " с";
        }
        if (seconds < 3600) {
            return "преди " + (seconds / 60) + " мин";
        }
        return "преди " + (seconds / 3600) + " ч";
    }

    /**
     * Ids shorter than 8 characters are returned whole; null becomes a dash.
     */
    private static String shortId(String id) {
        return id == null ? "—" : id.substring(0, Math.min(8, id.length()));
    }

    /**
     * Sets managed with visible so a hidden node takes no layout space.
     */
    private static void show(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }
}
