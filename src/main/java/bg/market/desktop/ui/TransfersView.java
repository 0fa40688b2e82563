/*
 * A JavaFX screen for stock transfers between two locations: a filtered table of transfers on the
 * left and, for the selected one, a detail panel with its lines and action buttons. Filter
 * changes, the reload button and showing the section all call refresh, which rebuilds the location
 * choices, loads the list from the transfers endpoint and reselects the transfer held in current.
 * Selecting a row calls show, which stores it in current and enables only the buttons valid for
 * its status. The create, edit, send, receive and cancel actions call the API through
 * Background.run, report on the banner, set current to the returned transfer and refresh, so the
 * updated transfer is selected again.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.LocationDtos;
import bg.market.desktop.dto.TransferDtos;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Transfers between two warehouse locations: create a draft, send it (stock leaves the source), receive
 * it at the destination with the count actually counted there.
 */
public final class TransfersView extends BorderPane implements ModuleSection {

    /**
     * Passed to ListDetailSplit as its key in the constructor, next to TABLE_SHARE (0.6) and
     * TABLE_MIN_WIDTH, which the split gets as the table's share and the table's minimum width.
     */
    static final String SPLIT_KEY = "warehouse.split.transfers";
    static final double TABLE_SHARE = 0.6;
    static final double TABLE_MIN_WIDTH = 600;
    static final String EMPTY_TEXT =
            "Избери прехвърляне от таблицата отляво\nили натисни „+ Ново прехвърляне“ горе вдясно.";
    /**
     * Every timestamp is shown in the machine's default zone, since withZone makes the formatter
     * use that zone whatever zone the value carries.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

    /** Sentinel entry for the "every object" choice in the location filter. */
    private static final LocationDtos.LocationResponse ALL = new LocationDtos.LocationResponse(
            null,
            "",
            "Всички обекти",
            "",
            "",
            null,
            true,
            false,
            null);

    /**
     * Used for every request; the session is kept but the shown methods do not read it.
     */
    private final ApiClient api;
    private final AuthSession session;

    /**
     * Holds ALL first and then the active locations; the chosen entry's id becomes the locationId
     * query parameter, and ALL, having a null id, adds none.
     */
    private final ComboBox<LocationDtos.LocationResponse> locationFilter = new ComboBox<>();
    /**
     * The items are the raw status codes sent as the status parameter, with "всички" meaning no
     * status filter; the converter below only changes the text shown for each one.
     */
    private final ComboBox<String> statusFilter = new ComboBox<>();
    private final TableView<TransferDtos.TransferResponse> table = new TableView<>();
    private final TableView<TransferDtos.TransferLineResponse> lineTable = new TableView<>();
    private final Label title = new Label();
    private final Label details = new Label();
    private final Button sendButton = new Button("Изпрати");
    private final Button receiveButton = new Button("Получи…");
    private final Button editButton = new Button("Редактирай…");
    private final Button cancelButton = new Button("Откажи");
    private final Button printButton = new Button("Стокова разписка (PDF)");
    private final Button createButton = new Button("+ Ново прехвърляне");

    private final StatusBanner banner;
    private final ListDetailSplit split;
    private final VBox detailBox;

    /**
     * The transfer shown in the detail panel, or null. show sets it on selection, and action
     * callbacks set it to the server's returned copy just before refresh, which reads its id to
     * reselect that row.
     */
    private TransferDtos.TransferResponse current;

    public TransfersView(ApiClient api, AuthSession session) {
        this(api, session, new StatusBanner());
    }

    /**
     * Builds the filter bar, both tables, the detail panel and the split, then calls show(null),
     * so the view starts in its empty state with every lifecycle button disabled.
     */
    public TransfersView(ApiClient api, AuthSession session, StatusBanner banner) {
        this.api = api;
        this.session = session;
        this.banner = banner;
        // Location and status filter changes reload the list.
        locationFilter.setPrefWidth(220);
        locationFilter.setOnAction(e -> refresh());
        statusFilter.getItems().setAll("всички", "DRAFT", "SENT", "RECEIVED", "CANCELLED");
        statusFilter.setConverter(new StringConverter<>() {
            @Override
            public String toString(String s) {
                // null becomes "" and so falls to the default, which means null and "всички" both
                // display as "всички".
                return switch (s == null ? "" : s) {
                    case "DRAFT" -> "чернови";
                    case "SENT" -> "на път";
                    case "RECEIVED" -> "получени";
                    case "CANCELLED" -> "отказани";
                    default -> "всички";
                };
            }

            @Override
            public String fromString(String s) {
                return s;
            }
        });
        statusFilter.setValue("всички");
        statusFilter.setOnAction(e -> refresh());
        Button reload = new Button("Обнови");
        reload.setOnAction(e -> refresh());
        createButton.getStyleClass().add("accent");
        createButton.setOnAction(e -> openDraftDialog(null));
        HBox filters = new HBox(
                8,
                new Label("Обект:"),
                locationFilter,
                new Label("Състояние:"),
                statusFilter,
                reload);
        filters.setAlignment(Pos.CENTER_LEFT);
        filters.setPadding(new Insets(0, 0, 6, 0));
        setTop(filters);

        // Each column renders a string from the row through column, so quantities pass through qty
        // and times through WHEN; a total of 12.500 shows as "12,5".
        column(table, "№", 140, t -> t.number());
        column(table, "От", 130, t -> t.fromLocationName());
        column(table, "До", 130, t -> t.toLocationName());
        column(table, "Състояние", 90, t -> t.statusLabel());
        column(table, "Редове", 55, t -> String.valueOf(t.lineCount()));
        column(table, "Кол.", 70, t -> qty(t.totalQuantity()));
        column(table, "Съставено", 110, t -> WHEN.format(t.createdAt()));
        table.setPlaceholder(new Label("Няма прехвърляния."));
        // The selection drives the detail panel. Clearing it, including through the split's close
        // action, passes null and brings back the empty state.
        table.getSelectionModel()
                .selectedItemProperty()
                .addListener((obs, old, picked) -> show(picked));

        column(lineTable, "Артикул", 280, l -> l.articleName());
        column(lineTable, "Изпратено", 90, l -> qty(l.quantity()) + " "
                + Units.label(l.unitLabel()));
        // Stays blank while receivedQuantity is null, which is the case until the transfer has
        // been received.
        column(lineTable, "Получено", 90, l -> l.receivedQuantity() == null ? "" : qty(l.receivedQuantity()));
        // Empty for a null or zero shortage, so only lines with a real difference show a number.
        column(lineTable, "Липса", 70, l -> l.shortage() == null || l.shortage().signum() == 0 ? "" : qty(
                l.shortage()));
        column(lineTable, "Ед. цена", 80, l -> l.unitCost() == null ? "" : money(l.unitCost()));
        column(lineTable, "Стойност", 90, l -> l.lineCost() == null ? "" : money(l.lineCost()));
        // Batches are joined as number, "×" and quantity: B1 with 3 and B2 with 2.5 give "B1 ×3,
        // B2 ×2,5".
        column(lineTable, "Партиди", 200, l -> l.drawnBatches() == null || l.drawnBatches().isEmpty()
                ? ""
                : String.join(
                        ", ",
                        l.drawnBatches().stream()
                                .map(b -> b.batchNumber() + " ×" + qty(b.quantity()))
                                .toList()));
        lineTable.setPlaceholder(new Label("Няма редове."));

        // Lifecycle buttons live on the selection's detail panel; the section bar only carries the
        // create action.
        title.getStyleClass().add("detail-title");
        title.setWrapText(true);
        title.setMinHeight(Region.USE_PREF_SIZE);
        details.setWrapText(true);
        details.setMinHeight(Region.USE_PREF_SIZE);
        details.getStyleClass().add("text-muted");
        sendButton.getStyleClass().add("accent");
        sendButton.setOnAction(e -> send());
        receiveButton.getStyleClass().add("accent");
        receiveButton.setOnAction(e -> openReceiveDialog());
        editButton.setOnAction(e -> openDraftDialog(current));
        cancelButton.setOnAction(e -> cancel());
        printButton.setOnAction(e -> print());
        // A FlowPane lets the action buttons wrap onto a new row when the detail panel is narrow.
        FlowPane actions = new FlowPane(
                6, 6, sendButton, receiveButton, editButton, cancelButton, printButton);
        detailBox = new VBox(6, title, details, lineTable, actions);
        VBox.setVgrow(lineTable, Priority.ALWAYS);
        detailBox.setPadding(new Insets(0, 12, 0, 12));

        // The table takes the list side; show later swaps detailBox in or calls showEmpty, and
        // closing the split clears the selection, which through the listener calls show(null).
        split = new ListDetailSplit(SPLIT_KEY, table, TABLE_SHARE);
        split.setListMinWidth(TABLE_MIN_WIDTH);
        split.setEmptyText(EMPTY_TEXT);
        split.setOnClose(() -> table.getSelectionModel().clearSelection());
        setCenter(split);
        show(null);
    }

    /**
     * Only the create button goes to the section bar; the lifecycle buttons stay in the detail
     * panel.
     */
    @Override
    public List<Node> sectionActions() {
        return List.of(createButton);
    }

    @Override
    public StatusBanner sectionBanner() {
        return banner;
    }

    /**
     * Each time the section is shown, the location choices and the list are reloaded.
     */
    @Override
    public void onSectionShown() {
        refresh();
    }

    /**
     * Reloads the location choices and the transfer list. When nothing is chosen yet, or the
     * chosen location is no longer offered, the choices are replaced and the till's own location
     * is selected, or ALL if it is not among them. When the choice is still offered, the items are
     * replaced only if their count changed, and the same location is selected again by id. With an
     * unchanged count the items stay as they are.
     */
    public void refresh() {
        var choices = new java.util.ArrayList<LocationDtos.LocationResponse>();
        choices.add(ALL);
        choices.addAll(TillContext.activeLocations());
        LocationDtos.LocationResponse keep = locationFilter.getValue();
        // Keep the chosen location while it is still offered; otherwise fall back to the active location.
        boolean untouched = keep == null || choices.stream().noneMatch(c -> sameId(c, keep));
        if (untouched) {
            locationFilter.getItems().setAll(choices);
            // Default to the active location.
            locationFilter.setValue(choices.stream()
                            .filter(c -> c.id() != null && c.id().equals(TillContext.locationId()))
                            .findFirst()
                            .orElse(ALL));
        } else if (locationFilter.getItems().size() != choices.size()) {
            locationFilter.getItems().setAll(choices);
            locationFilter.setValue(choices.stream()
                    .filter(c -> sameId(c, keep))
                    .findFirst()
                    .orElse(ALL));
        }

        // Builds the query from both filters: a location with id X and status SENT give
        // "locationId=X&status=SENT"; ALL with "всички" gives an empty query, and then no "?" is
        // appended.
        LocationDtos.LocationResponse where = locationFilter.getValue();
        String status = statusFilter.getValue();
        StringBuilder query = new StringBuilder();
        if (where != null && where.id() != null) {
            query.append("locationId=").append(where.id());
        }
        if (status != null && !status.equals("всички")) {
            if (!query.isEmpty()) {
                query.append('&');
            }
            query.append("status=").append(status);
        }
        // Captured before the request starts, so the row picked again is the one that was current
        // when refresh began.
        UUID selected = current == null ? null : current.id();
        Background.run(
                () -> {
                    // The Jackson collection type makes the response decode into a List of
                    // TransferResponse records rather than generic maps.
                    JavaType type = TypeFactory.defaultInstance()
                            .constructCollectionType(List.class, TransferDtos.TransferResponse.class);
                    return (List<TransferDtos.TransferResponse>)
                            api.get("/api/inventory/transfers" + (query.isEmpty() ? "" : "?" + query), type);
                },
                list -> {
                    // Replacing the items is followed by selecting the transfer with the
                    // remembered id when it is still in the filtered list; that selection calls
                    // show with the fresh copy. A null remembered id matches nothing.
                    table.getItems().setAll(list);
                    list.stream()
                            .filter(t -> t.id().equals(selected))
                            .findFirst()
                            .ifPresent(t -> table.getSelectionModel().select(t));
                },
                error -> status("Прехвърлянията не се заредиха: " + error, true));
    }

    /**
     * Two null ids count as equal, so the ALL entry matches only entries that also have no id.
     */
    private static boolean sameId(LocationDtos.LocationResponse a, LocationDtos.LocationResponse b) {
        return a.id() == null ? b.id() == null : a.id().equals(b.id());
    }

    /**
     * Shows one transfer, or the empty state for null, and sets the buttons by status: a DRAFT
     * enables send, edit and cancel, a SENT transfer enables receive, and any selected transfer
     * enables print.
     */
    private void show(TransferDtos.TransferResponse transfer) {
        current = transfer;
        boolean has = transfer != null;
        boolean draft = has && "DRAFT".equals(transfer.status());
        boolean sent = has && "SENT".equals(transfer.status());
        sendButton.setDisable(!draft);
        editButton.setDisable(!draft);
        cancelButton.setDisable(!draft);
        receiveButton.setDisable(!sent);
        printButton.setDisable(!has);
        // With no transfer the texts and lines are cleared and the split shows its empty text
        // before returning.
        if (!has) {
            title.setText("");
            details.setText("");
            lineTable.getItems().clear();
            split.showEmpty();
            return;
        }
        split.show(detailBox);
        title.setText(transfer.number() + "   ·   " + transfer.fromLocationName() + "  →  "
                + transfer.toLocationName() + "   ·   " + transfer.statusLabel());
        // The created part is always present; the sent and received parts appear only once their
        // timestamps are set, and dash puts "-" in place of a missing name.
        StringBuilder text = new StringBuilder("Съставено от "
                + dash(transfer.createdBy()) + " на " + WHEN.format(transfer.createdAt()));
        if (transfer.sentAt() != null) {
            text.append("  ·  изпратено от ")
                    .append(dash(transfer.sentBy()))
                    .append(" на ")
                    .append(WHEN.format(transfer.sentAt()));
        }
        if (transfer.receivedAt() != null) {
            text.append("  ·  получено от ")
                    .append(dash(transfer.receivedBy()))
                    .append(" на ")
                    .append(WHEN.format(transfer.receivedAt()));
        }
        if (transfer.internalOrderNumber() != null) {
            text.append("  ·  по заявка ").append(transfer.internalOrderNumber());
        }
        // The cost part is added only for a positive total, so a zero or null cost adds nothing.
        if (transfer.totalCost() != null && transfer.totalCost().signum() > 0) {
            text.append("  ·  стойност по доставни цени ")
                    .append(money(transfer.totalCost()))
                    .append(" €");
        }
        if (transfer.note() != null && !transfer.note().isBlank()) {
            text.append("\n").append(transfer.note());
        }
        details.setText(text.toString());
        // A null line list is shown as an empty table.
        lineTable.getItems().setAll(transfer.lines() == null ? List.of() : transfer.lines());
    }

    /** Creates a new DRAFT or edits the current one. */
    private void openDraftDialog(TransferDtos.TransferResponse existing) {
        // A transfer needs a source and a different destination, so with fewer than two active
        // locations the dialog is not opened and the banner explains why.
        List<LocationDtos.LocationResponse> places = TillContext.activeLocations();
        if (places.size() < 2) {
            status(
                    "Прехвърляне има смисъл между два обекта - добави втори в Настройки → Обекти.",
                    true);
            return;
        }
        Dialog<TransferDtos.CreateTransferRequest> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Ново прехвърляне" : "Прехвърляне " + existing.number());
        dialog.setHeaderText(
                "Откъде, накъде и какво тръгва. Стоката напуска обекта едва при „Изпрати“.");
        ComboBox<LocationDtos.LocationResponse> from = new ComboBox<>();
        ComboBox<LocationDtos.LocationResponse> to = new ComboBox<>();
        from.getItems().setAll(places);
        to.getItems().setAll(places);
        from.setPrefWidth(260);
        to.setPrefWidth(260);
        UUID mine = TillContext.locationId();
        // For an edit the stored source is preselected; for a new draft it is the till's location,
        // and the first location if neither matches. The destination is the stored one for an
        // edit, otherwise the first location that is not the source, falling back to the second.
        // With locations A, B, C and the till at B, a new draft gets B to A.
        from.setValue(places.stream()
                .filter(p -> existing != null
                        ? p.id().equals(existing.fromLocationId())
                        : p.id().equals(mine))
                .findFirst()
                .orElse(places.get(0)));
        to.setValue(places.stream()
                .filter(p -> existing != null
                        ? p.id().equals(existing.toLocationId())
                        : !p.id().equals(from.getValue().id()))
                .findFirst()
                .orElse(places.get(1)));
        TextField note = new TextField(existing == null || existing.note() == null ? "" : existing.note());
        note.setPromptText("бележка (по желание)");
        note.setPrefWidth(400);
        // For an edit the editor starts with the draft's lines, each keeping its article id, name,
        // unit label and quantity.
        ArticleLinesEditor editor = new ArticleLinesEditor(api);
        if (existing != null) {
            editor.setLines(existing.lines().stream()
                    .map(l -> new ArticleLinesEditor.Line(
                            l.articleId(), l.articleName(), Units.label(l.unitLabel()), l.quantity()))
                    .toList());
        }
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, new Label("От обект:"), from);
        grid.addRow(1, new Label("До обект:"), to);
        grid.addRow(2, new Label("Бележка:"), note);
        dialog.getDialogPane().setContent(new VBox(10, grid, editor));
        ButtonType save = new ButtonType(
                existing == null ? "Създай черновата" : "Запази", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);
        dialog.getDialogPane().setMinWidth(760);
        // The dialog gets an owner window only while the view is in a scene.
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        // Any button other than save yields null, so showAndWait returns empty and nothing is
        // sent. Save turns each editor line into a request line of article id and quantity.
        dialog.setResultConverter(button -> {
            if (button != save) {
                return null;
            }
            List<TransferDtos.TransferLineRequest> lines = editor.lines().stream()
                    .map(l -> new TransferDtos.TransferLineRequest(l.articleId(), l.quantity()))
                    .toList();
            return new TransferDtos.CreateTransferRequest(
                    from.getValue().id(), to.getValue().id(), note.getText(), lines);
        });
        dialog.showAndWait().ifPresent(request -> {
            // These checks run after the dialog has closed; a failed check shows a banner message,
            // sends nothing and does not reopen the dialog.
            if (request.lines().isEmpty()) {
                status("Прехвърлянето няма нито един ред.", true);
                return;
            }
            if (request.fromLocationId().equals(request.toLocationId())) {
                status("Избери два различни обекта.", true);
                return;
            }
            // A new draft is created with POST to the collection; an existing one is replaced with
            // PUT to its own id.
            if (existing == null) {
                Background.run(
                        () ->
                                api.post("/api/inventory/transfers", request, TransferDtos.TransferResponse.class),
                        created -> {
                            status(
                                    "Чернова " + created.number()
                                            + " е съставена - провери я и натисни „Изпрати“.",
                                    false);
                            // current is set before refresh, so refresh reselects the new draft if
                            // it passes the active filters.
                            current = created;
                            refresh();
                        },
                        error -> status(error, true));
            } else {
                Background.run(
                        () -> api.put(
                                "/api/inventory/transfers/" + existing.id(),
                                request,
                                TransferDtos.TransferResponse.class),
                        saved -> {
                            status("Запазено.", false);
                            current = saved;
                            refresh();
                        },
                        error -> status(error, true));
            }
        });
    }

    /**
     * Asks for confirmation, then posts the send call for the current transfer; per the message,
     * the stock leaves the source location at this point.
     */
    private void send() {
        if (current == null) {
            return;
        }
        Alert confirm = new Alert(
                Alert.AlertType.CONFIRMATION,
                "Да се изпрати ли " + current.number() + " от " + current.fromLocationName()
                        + " към " + current.toLocationName() + "?\n\n" + current.lineCount()
                        + " реда, общо " + qty(current.totalQuantity())
                        + ". Стоката напуска „" + current.fromLocationName() + "“ веднага.",
                ButtonType.YES,
                ButtonType.NO);
        confirm.setTitle("Изпращане");
        confirm.setHeaderText(null);
        if (getScene() != null) {
            confirm.initOwner(getScene().getWindow());
        }
        // Closing the alert without a choice counts as NO through orElse, so only an explicit YES
        // sends.
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        // The id is taken now, so a selection change during the request does not change which
        // transfer is sent.
        UUID id = current.id();
        Background.run(
                () ->
                        api.post("/api/inventory/transfers/" + id + "/send", null, TransferDtos.TransferResponse.class),
                sent -> {
                    status(
                            sent.number() + " е изпратено - стоката е на път към "
                                    + sent.toLocationName() + ". Отпечатай стоковата разписка за шофьора.",
                            false);
                    current = sent;
                    refresh();
                },
                error -> status(error, true));
    }

    /**
     * Receives the transfer at the destination. A blank count means everything sent arrived; a lower
     * count records a shortage on that line.
     */
    private void openReceiveDialog() {
        // Nothing happens without a current transfer or without lines.
        if (current == null || current.lines() == null) {
            return;
        }
        Dialog<TransferDtos.ReceiveTransferRequest> dialog = new Dialog<>();
        dialog.setTitle("Получаване на " + current.number());
        dialog.setHeaderText(
                "Преброй какво пристигна. Празно поле означава „пристигна всичко“; по-малко - липсата се записва.");
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(6);
        grid.addRow(0, bold("Артикул"), bold("Изпратено"), bold("Получено"));
        // A LinkedHashMap keyed by line id keeps the fields in the same order as the lines.
        Map<UUID, TextField> counts = new LinkedHashMap<>();
        int row = 1;
        for (TransferDtos.TransferLineResponse line : current.lines()) {
            TextField field = new TextField();
            field.setPrefWidth(90);
            // The prompt shows the sent quantity, which is what a blank field stands for.
            field.setPromptText(qty(line.quantity()));
            counts.put(line.id(), field);
            grid.addRow(
                    row++,
                    new Label(line.articleName()),
                    new Label(qty(line.quantity()) + " " + Units.label(line.unitLabel())),
                    field);
        }
        TextField note = new TextField();
        note.setPromptText("бележка при получаване (по желание)");
        note.setPrefWidth(420);
        dialog.getDialogPane().setContent(new VBox(10, grid, note));
        ButtonType receive = new ButtonType("Получи", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(receive, ButtonType.CANCEL);
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        // Blank fields are skipped, so the request carries only the lines that were counted. With
        // lines sent as 10 and 5 and fields left blank and "4", only the second line goes out,
        // with 4.
        dialog.setResultConverter(button -> {
            if (button != receive) {
                return null;
            }
            List<TransferDtos.ReceivedLine> lines = new ArrayList<>();
            for (Map.Entry<UUID, TextField> e : counts.entrySet()) {
                String text = e.getValue().getText();
                if (text == null || text.isBlank()) {
                    continue;
                }
                BigDecimal q = ScanInput.parseQuantity(text);
                // A count that parses to null or below zero is rejected; zero is accepted and
                // records the whole line as missing.
                if (q == null || q.signum() < 0) {
                    // A bad count shows a banner message and gives no dialog result, so
                    // nothing is posted.
                    status("Полученото количество трябва да е число от 0 нагоре.", true);
                    return null;
                }
                lines.add(new TransferDtos.ReceivedLine(e.getKey(), q));
            }
            return new TransferDtos.ReceiveTransferRequest(lines, note.getText());
        });
        // request stays null when the dialog is cancelled or a count is rejected, and then the
        // method returns without posting.
        TransferDtos.ReceiveTransferRequest request;
        // Only IllegalArgumentException is caught here. The receive call runs only after a
        // confirmed, fully parsed request.
        try {
            request = dialog.showAndWait().orElse(null);
        } catch (IllegalArgumentException e) {
            status(e.getMessage(), true);
            return;
        }
        if (request == null) {
            return;
        }
        UUID id = current.id();
        Background.run(
                () -> api.post(
                        "/api/inventory/transfers/" + id + "/receive", request, TransferDtos.TransferResponse.class),
                received -> {
                    // Adds up the line shortages with null taken as zero; shortages of 1 and null
                    // give 1, and the banner reports "Записана липса: 1.".
                    BigDecimal shortage = received.lines().stream()
                            .map(l -> l.shortage() == null ? BigDecimal.ZERO : l.shortage())
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    status(
                            received.number() + " е получено в " + received.toLocationName() + "."
                                    + (shortage.signum() > 0
                                            ? " Записана липса: " + qty(shortage) + "."
                                            : " Всичко е пристигнало."),
                            false);
                    current = received;
                    refresh();
                },
                error -> status(error, true));
    }

    /**
     * Posts the cancel call at once, with no confirmation; the button is enabled only for drafts.
     */
    private void cancel() {
        if (current == null) {
            return;
        }
        UUID id = current.id();
        Background.run(
                () ->
                        api.post("/api/inventory/transfers/" + id + "/cancel", null, TransferDtos.TransferResponse.class),
                cancelled -> {
                    status(cancelled.number() + " е отказано.", false);
                    current = cancelled;
                    refresh();
                },
                error -> status(error, true));
    }

    private void print() {
        if (current == null) {
            return;
        }
        // The id and number are read before the background work, so later selection changes do not
        // affect the file.
        UUID id = current.id();
        String number = current.number();
        Background.run(
                () -> {
                    // The PDF is fetched as raw bytes and written to a temporary file inside the
                    // same background task.
                    byte[] pdf = api.getBytes("/api/inventory/transfers/" + id + "/note/pdf");
                    try {
                        SimulationGuard.checkFile();
                        Path file =
                                Files.createTempFile("transfer-" + number.replace('/', '-') + "-", ".pdf");
                        Files.write(file, pdf);
                        return file.toString();
                    } catch (IOException e) {
                        // The IOException is wrapped so the error callback shows its message
                        // behind the Bulgarian prefix.
                        throw new IllegalStateException("Файлът не можа да се запише: " + e.getMessage(), e);
                    }
                },
                path -> {
                    // When DocumentFiling.open returns false, the banner gives the saved path so
                    // the user can find the file.
                    if (!DocumentFiling.open(path)) {
                        status("Стоковата разписка е записана в " + path, false);
                    }
                },
                error -> status("Стоковата разписка не се направи: " + error, true));
    }

    /**
     * Appends a read-only string column; the cell value factory applies text to each row item, so
     * the table holds only the strings produced here.
     */
    private static <T> void column(TableView<T> table, String name, int width, Function<T, String> text) {
        TableColumn<T, String> column = new TableColumn<>(name);
        column.setCellValueFactory(c -> new ReadOnlyStringWrapper(text.apply(c.getValue())));
        column.setPrefWidth(width);
        table.getColumns().add(column);
    }

    private static Label bold(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold;");
        return label;
    }

    /**
     * Drops trailing zeros and uses a decimal comma: 12.500 gives "12,5", and 100 gives "100"
     * because toPlainString avoids the "1E+2" form that stripTrailingZeros produces. Null gives
     * "".
     */
    private static String qty(BigDecimal q) {
        return q == null ? "" : q.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    private static String money(BigDecimal v) {
        // Rounds to two places with HALF_UP and a decimal comma: 2.345 gives "2,35" and 7 gives
        // "7,00". Null gives "".
        return v == null
                ? ""
                : v.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    private static String dash(String s) {
        // Missing or blank names show as "-", so the details text never reads "от  на".
        return s == null || s.isBlank() ? "-" : s;
    }

    /**
     * Every message goes to the shared banner; error marks failures and validation problems, and
     * false marks success notices.
     */
    private void status(String text, boolean error) {
        banner.show(text, error);
    }
}
