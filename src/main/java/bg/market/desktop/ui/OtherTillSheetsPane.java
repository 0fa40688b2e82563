package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ClusterDtos;
import bg.market.desktop.dto.StockTakeDtos;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Inventory sessions running on other registers of the cluster, seen from
 * this till.
 *
 * <p>Each row says which sheet it is, who started it, when and on which
 * register, and offers "Поеми на тази каса": after a confirmation the server
 * hands the sheet over to this register and the list is reloaded.</p>
 */
final class OtherTillSheetsPane extends VBox {

    /** The pane's heading. */
    static final String TITLE = "Броят се на друга каса";
    /** The status shown after a successful take-over. */
    static final String TAKEN_TEXT = "Описът се брои на тази каса";

    /**
     * Start times are shown in the machine's default zone, e.g. 10:30Z shows as 12:30 at UTC+2.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final ZoneId ZONE = ZoneId.systemDefault();

    /**
     * One row: an open sheet on another register.
     *
     * @param id the sheet id the take-over names
     * @param code the sheet code; empty when the server sent none
     * @param startedAt when the count started; the row shows no date when null
     * @param startedBy who started it, or null
     * @param tillName the register name when the peer list knew it,
     *     otherwise a short machine mark
     */
    record Row(UUID id, String code, Instant startedAt, String startedBy, String tillName) {}

    private final ApiClient api;
    private final BiConsumer<String, Boolean> status;
    private final Predicate<String> confirm;
    private final VBox lines = new VBox(4);
    private List<Row> shown = List.of();
    private String ownName = "тази каса";
    /** Latest one wins: a slow cluster read against a fast later refresh. */
    private int generation;

    OtherTillSheetsPane(ApiClient api, BiConsumer<String, Boolean> status) {
        // Without a confirm predicate the pane asks through its own dialog.
        this(api, status, null);
    }

    OtherTillSheetsPane(ApiClient api, BiConsumer<String, Boolean> status,
            Predicate<String> confirm) {
        super(6);
        this.api = api;
        this.status = status;
        this.confirm = confirm != null ? confirm : this::ask;
        Label title = new Label(TITLE);
        title.setStyle("-fx-font-weight: bold;");
        setPadding(new Insets(8, 12, 8, 12));
        getChildren().addAll(title, lines);
        // Hidden until it has something to show.
        setVisible(false);
        setManaged(false);
    }

    /** The open sheets of other registers, from the server list and the cluster peers. */
    static List<Row> rows(List<StockTakeDtos.Summary> sheets, String ownNodeId,
            Map<String, String> peerNames) {
        List<Row> out = new ArrayList<>();
        for (StockTakeDtos.Summary s : sheets) {
            String node = s.nodeId();
            // Skips finished sheets, sheets with no node, and sheets on this register; what
            // remains belongs to other registers.
            if (!s.inProgress() || node == null || node.isBlank() || node.equals(ownNodeId)) {
                continue;
            }
            String named = peerNames.get(node);
            // A null code becomes empty so the row and the question never print "null".
            out.add(new Row(s.id(), s.code() == null ? "" : s.code(), s.startedAt(), s.startedBy(),
                    named != null && !named.isBlank()
                            ? named
                            : "машина " + node.substring(0, Math.min(8, node.length()))));
        }
        return out;
    }

    /** The rows the pane currently shows. */
    List<Row> shown() {
        return shown;
    }

    /** The confirmation question for taking over a sheet. */
    static String question(Row row, String ownName) {
        return "Опис " + row.code() + " ще се брои на тази каса (\u201e"
                + ownName + "\u201c). Касата, която го е започнала, вече няма да може да го брои. Поемане?";
    }

    /** Reads this register and the cluster, then lists the others' sheets. */
    void reload() {
        // Incremented on the FX thread, where it is also compared, so no locking is needed.
        int mine = ++generation;
        Thread worker = new Thread(() -> {
            try {
                ClusterDtos.ClusterInfo info = api.get("/api/cluster/info", ClusterDtos.ClusterInfo.class);
                // Both reads happen on the worker thread so the UI does not block; a failure of
                // either one hides the pane.
                List<StockTakeDtos.Summary> sheets = api.get(
                        "/api/inventory/stock-takes?status=IN_PROGRESS",
                        api.objectMapper().getTypeFactory()
                                .constructCollectionType(List.class, StockTakeDtos.Summary.class));
                Map<String, String> names = new LinkedHashMap<>();
                if (info.peers() != null) {
                    for (ClusterDtos.PeerInfo p : info.peers()) {
                        names.put(p.nodeId(), p.registerName());
                    }
                }
                List<Row> rows = rows(sheets, info.nodeId(), names);
                // Own register name also falls back to "тази каса" when the cluster reports none
                // or blank.
                String own = info.registerName() != null && !info.registerName().isBlank()
                        ? info.registerName() : "тази каса";
                Platform.runLater(() -> {
                    // A slower earlier read arriving after a later one must not overwrite it.
                    if (mine != generation) {
                        return; // a newer reload owns the pane now
                    }
                    ownName = own;
                    fill(rows);
                });
            } catch (RuntimeException e) {
                Platform.runLater(() -> {
                    // An error from a stale reload is ignored too, so it cannot hide rows a newer
                    // reload showed.
                    if (mine == generation) {
                        // A failed read just hides the pane.
                        fill(List.of());
                    }
                });
            }
        }, "other-till-sheets");
        worker.setDaemon(true);
        worker.start();
    }

    /** Asks and, on a yes, takes the sheet over; the list is reloaded on success. */
    void takeOver(Row row) {
        // Confirmation runs on the calling thread before any request; a no or a closed dialog
        // sends nothing.
        if (!confirm.test(question(row, ownName))) {
            return;
        }
        Thread worker = new Thread(() -> {
            try {
                // Only ApiException messages reach the user verbatim; other runtime failures get a
                // generic prefix with the exception text.
                api.post("/api/inventory/stock-takes/" + row.id() + "/take-over", null,
                        StockTakeDtos.Detail.class);
                Platform.runLater(() -> {
                    status.accept("Описът се брои на тази каса", false);
                    // On success the list is reloaded so the taken sheet drops out, since it now
                    // belongs to this register.
                    reload();
                });
            } catch (ApiException e) {
                // The server's message is shown as-is.
                Platform.runLater(() -> status.accept(e.getMessage(), true));
            } catch (RuntimeException e) {
                Platform.runLater(() -> status.accept("Неочаквана грешка: " + e, true));
            }
        }, "other-till-take-over");
        worker.setDaemon(true);
        worker.start();
    }

    private void fill(List<Row> rows) {
        // Copied so callers of shown() cannot alter the pane's list.
        shown = List.copyOf(rows);
        lines.getChildren().clear();
        for (Row row : rows) {
            Label text = new Label(row.code() + "  ·  "
                    + (row.startedAt() == null ? "" : DATE.format(row.startedAt().atZone(ZONE)))
                    + "  ·  започнал " + (row.startedBy() == null ? "-" : row.startedBy())
                    + "  ·  " + row.tillName());
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            Button take = new Button("Поеми на тази каса");
            take.setOnAction(e -> takeOver(row));
            HBox line = new HBox(10, text, spacer, take);
            line.setAlignment(Pos.CENTER_LEFT);
            lines.getChildren().add(line);
        }
        // Empty list, including after a failed read, hides the pane and frees its space.
        setVisible(!rows.isEmpty());
        setManaged(!rows.isEmpty());
    }

    private boolean ask(String question) {
        ButtonType yes = new ButtonType("Поеми", ButtonBar.ButtonData.OK_DONE);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Поемане на опис");
        dialog.setHeaderText(question);
        // Owned by this pane's window when it is on a scene, so the dialog stays over it.
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.getDialogPane().getButtonTypes().addAll(yes, ButtonType.CANCEL);
        // Only the "Поеми" button counts as yes; Cancel or closing the dialog counts as no.
        return dialog.showAndWait().filter(yes::equals).isPresent();
    }
}
