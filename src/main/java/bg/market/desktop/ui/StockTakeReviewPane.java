/*
 * A JavaFX pane for reviewing stock takes that wait for approval. A list on the left is loaded
 * from the review endpoint, and a detail view on the right shows totals and a table of the lines
 * that differ. A code search can also open a stock take that is still being counted or one that is
 * already approved. Every server call goes through runAsync, which runs it on a daemon thread and
 * hands the result back on the FX thread. The counters loadGeneration and reviewGeneration discard
 * responses that arrive after a newer request or after the detail was closed. The fields open,
 * openFinished and chosen describe what is shown. show() sets them. The return and approve actions
 * confirm with the user, post to the server, then call decided(), which closes the detail and
 * reloads the list.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.StockTakeDtos;

import com.fasterxml.jackson.databind.JavaType;

import java.awt.Desktop;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Преглед и одобрение на инвентаризации.
 * Лява колона с компактен списък и търсене по код, дясна - разгледът,
 * зареден през {@code review}-ендпойнта. Отгоре - ведомостите на другите каси.
 */
public final class StockTakeReviewPane extends BorderPane {
    /**
     * Key passed to ListDetailSplit together with the list pane that the split wraps.
     */
    static final String SPLIT_KEY = "control.split.stocktakes";
    static final String TITLE = "Инвентаризации";
    static final String EMPTY_LIST_TEXT = "Няма инвентаризации за преглед.";
    /**
     * Text the split shows while no detail is open, for example after closeDetail() calls
     * split.showEmpty().
     */
    static final String EMPTY_TEXT =
            """
            Избери инвентаризация от списъка отляво
            или потърси по код (ИНВ-…) в полето горе.""";

    /** Уточнение под сумите - по какви цени са смятани. */
    static final String MONEY_NOTE = "по доставна цена с ДДС";

    /** Точен знак минус (U+2212) за наличност на минус по система. */
    private static final String MINUS = "−";

    /**
     * Day.month.year hour:minute pattern. format() applies it in the system default zone, so
     * instants show in the desktop's local time.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /**
     * RED marks negative amounts (shortages) and GREEN marks positive ones (surpluses), both in
     * the totals row, in the list cells and in the colored table columns.
     */
    private static final String RED = "#c0392b";
    private static final String GREEN = "#1B7A45";

    private final ApiClient api;
    private final BiConsumer<String, Boolean> status;
    /**
     * Starts as a no-op so reload() can call it without a null check; onCount(IntConsumer)
     * replaces it.
     */
    private IntConsumer onCount = n -> { };

    /**
     * Изборът в списъка зарежда разгледа; {@code refilling} пази програмната
     * повторна селекция, иначе всяко опресняване би заредило разгледа наново.
     */
    private final ListView<StockTakeDtos.ReviewSummary> list = new ListView<>();
    /**
     * The same label shows the empty-list text and also a load error; a successful reload() puts
     * the empty text back.
     */
    private final Label listPlaceholder = new Label(EMPTY_LIST_TEXT);
    private final TextField search = new TextField();
    private final OtherTillSheetsPane otherTills;
    private final ListDetailSplit split;
    /**
     * True only inside try/finally blocks around selection changes made by code, so the list's
     * selection listener ignores those changes.
     */
    private boolean refilling;
    /**
     * Each reload() takes the next value, and a response is applied only if its value is still
     * current. Example: reload A takes 1 and reload B takes 2. If A's list arrives after B
     * started, 1 != 2 and A's result is dropped.
     */
    private int loadGeneration;
    /**
     * Bumped by every review load, every report load from the search and by closeDetail(). A
     * review that arrives after the user moved to another one, or closed the detail, is therefore
     * not shown.
     */
    private int reviewGeneration;

    private final VBox detail = new VBox(8);
    private final Label title = new Label();
    private final Label subtitle = new Label();
    private final Label shortage = new Label();
    private final Label surplus = new Label();
    private final Label net = new Label();
    private final Label differing = new Label();
    /**
     * Backs the table and is filled only by show(), with the lines ordered() keeps.
     */
    private final ObservableList<StockTakeDtos.ReviewLine> rows = FXCollections.observableArrayList();
    private final TableView<StockTakeDtos.ReviewLine> table = new TableView<>(rows);
    private final Button reasonButton = new Button("Причина / бележка");
    private final Button returnButton = new Button("Върни всичко за броене");
    private final Button returnChosenButton = new Button(returnChosenText(0));
    /**
     * Article ids ticked for a partial return; insertion order is kept. The listener added in
     * buildDetail() keeps returnChosenButton in step with it.
     */
    private final ObservableSet<UUID> chosen = FXCollections.observableSet(new LinkedHashSet<>());
    private final Button approveButton = new Button("Одобри");
    private final Button pdfButton = new Button("PDF на описа");

    /**
     * The review currently displayed, or null when the detail is closed. openFinished is true when
     * it was built from an approved report; then the decision buttons are hidden and edits are
     * refused.
     */
    private StockTakeDtos.Review open;
    private boolean openFinished;

    /**
     * Wires the list, the search field, the split and the detail view. Nothing is loaded until
     * reload() is called.
     */
    public StockTakeReviewPane(ApiClient api, BiConsumer<String, Boolean> status) {
        this.api = api;
        this.status = status;
        this.otherTills = new OtherTillSheetsPane(api, status);
        listPlaceholder.setWrapText(true);
        list.setPlaceholder(listPlaceholder);
        list.setCellFactory(l -> new SummaryCell());
        // Loads a review only for a selection change the user made: refilling is false, there is a
        // pick, and its id differs from the previous one. When a refresh replaces the item with an
        // equal-id object, this avoids a second load.
        list.getSelectionModel().selectedItemProperty().addListener((obs, old, picked) -> {
            if (!refilling && picked != null && (old == null || !old.id().equals(picked.id()))) {
                loadReview(picked.id());
            }
        });

        search.setPromptText("Код: ИНВ-…");
        search.setPrefWidth(190);
        // Enter in the field runs the search; there is no separate button.
        search.setOnAction(e -> searchByCode());

        split = new ListDetailSplit(SPLIT_KEY, ListPane.of(null, list));
        split.setEmptyText(EMPTY_TEXT);
        // Closing the detail from the split goes through closeDetail(), so the generation, the
        // ticks and the selection are reset as well.
        split.setOnClose(this::closeDetail);
        buildDetail();
        detail.setPadding(ListDetailSplit.DETAIL_PADDING);
        // The other tills' sheets sit above the split, and reload() refreshes them together with
        // the list.
        setTop(otherTills);
        setCenter(split);
    }

    /** Полето за код в горната лента. */
    public Node[] actions() {
        return new Node[] {search};
    }

    public void onCount(IntConsumer listener) {
        // A null listener is replaced by a no-op, so onCount is never null.
        this.onCount = listener == null ? n -> { } : listener;
    }

    /** Заглавието на таба; броят в скоби само ако има чакащи. */
    static String sectionTitle(int waiting) {
        // Zero or a negative count gives the plain TITLE; for example 3 gives TITLE followed by "
        // (3)".
        return waiting <= 0 ? TITLE : TITLE + " (" + waiting + ")";
    }

    /**
     * Takes a new list generation, refreshes the other tills' pane and fetches the summaries of
     * stock takes waiting for review.
     */
    public void reload() {
        int generation = ++loadGeneration;
        otherTills.reload();
        runAsync(
                () -> (List<StockTakeDtos.ReviewSummary>) api.get("/api/inventory/stock-takes/review",
                        listOf(StockTakeDtos.ReviewSummary.class)),
                items -> {
                    if (generation != loadGeneration) {
                        return;
                    }
                    // Resets the placeholder in case an earlier failed load left its error text
                    // there.
                    listPlaceholder.setText(EMPTY_LIST_TEXT);
                    // setAll and the reselect below would otherwise fire the selection listener
                    // and load the open review again.
                    refilling = true;
                    try {
                        list.getItems().setAll(items);
                        // Only a live review is matched against the list. An approved snapshot
                        // (openFinished) is never in it and stays open.
                        if (open != null && !openFinished) {
                            // Отвореният разглед вече не чака (одобрен или върнат
                            // другаде) - затваря се.
                            UUID id = open.id();
                            // If the open stock take is still waiting, its new summary object is
                            // selected (no reload, because refilling is set); otherwise the detail
                            // closes.
                            items.stream().filter(s -> s.id().equals(id)).findFirst()
                                    .ifPresentOrElse(s -> list.getSelectionModel().select(s), this::closeDetail);
                        }
                    } finally {
                        refilling = false;
                    }
                    // The count reported is the number of summaries received.
                    onCount.accept(items.size());
                },
                error -> {
                    if (generation != loadGeneration) {
                        return;
                    }
                    // On failure the list empties, the placeholder carries the error and the count
                    // is reported as 0.
                    list.getItems().clear();
                    listPlaceholder.setText("Списъкът не се зареди: " + error);
                    onCount.accept(0);
                });
    }

    private void loadReview(UUID id) {
        // Takes a new review generation. If a later load or closeDetail() bumps it, this response
        // is ignored.
        int generation = ++reviewGeneration;
        runAsync(
                () -> api.get("/api/inventory/stock-takes/" + id + "/review", StockTakeDtos.Review.class),
                review -> {
                    if (generation == reviewGeneration) {
                        // A null second argument marks the review as live, not approved.
                        show(review, null);
                    }
                },
                error -> {
                    // Разгледът не се зареди (напр. одобрен или върнат другаде) -
                    // грешката се показва и списъкът се опреснява.
                    status.accept(error, true);
                    // The error goes to the status bar and the list is reloaded, which also closes
                    // the detail if the stock take is no longer waiting.
                    reload();
                });
    }

    /** Търси по код във всички инвентаризации - чакащите, текущите и вече одобрените. */
    private void searchByCode() {
        // A null text counts as empty and surrounding spaces are trimmed. An empty code does
        // nothing.
        String code = search.getText() == null ? "" : search.getText().trim();
        if (code.isEmpty()) {
            return;
        }
        // The code is URL-encoded with encode() before it goes into the query string.
        runAsync(
                () -> (List<StockTakeDtos.Summary>) api.get("/api/inventory/stock-takes?code=" + encode(code),
                        listOf(StockTakeDtos.Summary.class)),
                found -> {
                    if (found.isEmpty()) {
                        status.accept("Няма инвентаризация с код " + code + ".", true);
                        return;
                    }
                    // Only the first match is used; with several matches the status says how many
                    // there were.
                    StockTakeDtos.Summary first = found.get(0);
                    if (found.size() > 1) {
                        status.accept("Кодът " + code + " е на " + found.size()
                                + " инвентаризации - показана е първата.", false);
                    }
                    // Three cases: waiting for review, still being counted (status message only),
                    // or otherwise approved (shown from its report).
                    if (first.inReview()) {
                        // Ако е в списъка - избира се там, иначе се зарежда директно.
                        StockTakeDtos.ReviewSummary listed = list.getItems().stream()
                                .filter(s -> s.id().equals(first.id())).findFirst().orElse(null);
                        if (listed != null) {
                            // Selecting the listed item fires the selection listener, which loads
                            // the review. If it is already the selected item, the selection does
                            // not change and nothing reloads.
                            list.getSelectionModel().select(listed);
                        } else {
                            // A waiting stock take that is not in the current list is loaded
                            // straight by id.
                            loadReview(first.id());
                        }
                    } else if (first.inProgress()) {
                        // Counting in progress opens no detail. The message gives counted against
                        // total lines, for example 12 of 40.
                        status.accept(name(first.code(), first.notes()) + " още се брои - "
                                + "преброени " + first.countedLines() + " от " + first.totalLines() + ".", false);
                    } else {
                        // Одобрена: разглед от снимката, заключена при одобрението.
                        int generation = ++reviewGeneration;
                        // The report is fetched under a fresh review generation. It is turned into
                        // a review with fromReport and shown with an "approved by … on …" note,
                        // which makes openFinished true.
                        runAsync(
                                () -> api.get("/api/inventory/stock-takes/" + first.id() + "/report",
                                        StockTakeDtos.Report.class),
                                report -> {
                                    if (generation == reviewGeneration) {
                                        show(fromReport(report),
                                                "одобрена от " + dash(report.completedBy())
                                                        + " на " + format(report.completedAt()));
                                    }
                                });
                    }
                });
    }

    /**
     * Called once from the constructor. It styles the labels, wires the buttons and builds the
     * table columns and row factory.
     */
    private void buildDetail() {
        title.getStyleClass().add("detail-title");
        subtitle.getStyleClass().add("text-muted");
        subtitle.setWrapText(true);
        // A minimum height of USE_PREF_SIZE keeps the wrapped subtitle from being squeezed below
        // the lines it needs.
        subtitle.setMinHeight(Region.USE_PREF_SIZE);

        shortage.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + RED + ";");
        surplus.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + GREEN + ";");
        net.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
        // The order of these labels matches the indices 0 to 3 of the list that totals() returns.
        HBox totals = new HBox(24, shortage, surplus, net, differing);
        totals.setAlignment(Pos.CENTER_LEFT);

        // Уточнение под сумите: по какви цени са смятани.
        Label moneyNote = new Label(MONEY_NOTE);
        moneyNote.getStyleClass().add("text-muted");
        moneyNote.setStyle("-fx-font-size: 11px;");

        // The reason dialog needs a selected row; with none selected the status shows an error
        // instead.
        reasonButton.setOnAction(e -> {
            StockTakeDtos.ReviewLine line = table.getSelectionModel().getSelectedItem();
            if (line == null) {
                status.accept("Избери ред.", true);
                return;
            }
            reasonDialog(line);
        });
        returnButton.setOnAction(e -> returnToCounting(false));
        returnChosenButton.setOnAction(e -> returnToCounting(true));
        returnChosenButton.setDisable(true);
        // Keeps the button text and state in step with the ticks. For example, two ticks give the
        // text with "(2)" and an enabled button; no ticks give the plain text and a disabled
        // button.
        chosen.addListener((SetChangeListener<Object>) change -> {
            returnChosenButton.setText(returnChosenText(chosen.size()));
            returnChosenButton.setDisable(chosen.isEmpty());
        });
        approveButton.getStyleClass().add("accent");
        approveButton.setOnAction(e -> approve());
        pdfButton.setOnAction(e -> openPdf());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox tools = new HBox(8, reasonButton, spacer, pdfButton, returnChosenButton, returnButton, approveButton);
        tools.setAlignment(Pos.CENTER_LEFT);

        table.setPlaceholder(new Label("Няма разлики - преброеното съвпада с наличността по система."));
        // Columns keep their preferred widths and the last one absorbs the remaining space.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // Разликата и стойността се оцветяват по знака.
        TableColumn<StockTakeDtos.ReviewLine, String> difference =
                column("Разлика", 70, line -> signedQty(line.difference()));
        TableColumn<StockTakeDtos.ReviewLine, String> value =
                column("Стойност €", 85, line -> signedMoney(line.differenceValue()));
        // Replaces the default cells of these two columns so the text color follows the sign of
        // the underlying number, not the formatted text.
        colorBySign(difference, StockTakeDtos.ReviewLine::difference);
        colorBySign(value, StockTakeDtos.ReviewLine::differenceValue);
        TableColumn<StockTakeDtos.ReviewLine, String> system =
                column("По система", 110, line -> systemQty(line.systemQuantity()));
        TableColumn<StockTakeDtos.ReviewLine, String> counted =
                column("Преброено", 80, line -> qty(line.countedQuantity()));
        system.setStyle("-fx-alignment: CENTER-RIGHT;");
        counted.setStyle("-fx-alignment: CENTER-RIGHT;");
        // The check-box column comes first; the rest follow the order of the header titles.
        table.getColumns().setAll(List.of(
                pickColumn(),
                column("Артикул", 200, StockTakeDtos.ReviewLine::articleName),
                column("Мярка", 50, line -> empty(line.unit())),
                system,
                counted,
                difference,
                value,
                // Първото броене и кой го е направил, ако редът е върнат за повторно.
                column("Преди / първо броене", 150, StockTakeReviewPane::before),
                column("Преброил", 110, line -> empty(line.countedBy())),
                column("Причина", 120, line -> empty(line.reasonLabel())),
                column("Бележка", 160, line -> empty(line.note()))));
        // A double-click on a filled row opens the reason dialog. The dialog is offered only for a
        // live review, never for an approved snapshot.
        table.setRowFactory(tv -> {
            TableRow<StockTakeDtos.ReviewLine> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty() && !openFinished) {
                    reasonDialog(row.getItem());
                }
            });
            return row;
        });

        VBox.setVgrow(table, Priority.ALWAYS);
        // Fixed order: title, subtitle, totals, money note, toolbar, table. The table grows
        // vertically.
        detail.getChildren().setAll(title, subtitle, totals, moneyNote, tools, table);
    }

    /**
     * finished is null for a live review. Otherwise it is the approval text appended to the
     * subtitle, and it switches the view to read-only.
     */
    private void show(StockTakeDtos.Review review, String finished) {
        // Отметките остават само при повторно показване на същата инвентаризация.
        Set<UUID> kept = keptChoice(chosen, open == null ? null : open.id(), review);
        open = review;
        openFinished = finished != null;
        // Example: with A and B ticked, reloading the same review that now has only A's line
        // leaves {A}; showing a different review clears every tick.
        chosen.retainAll(kept);
        // Одобрената не е в списъка за преглед - изборът там се изчиства.
        if (openFinished) {
            // refilling is set so clearing the selection cannot reach the load listener.
            refilling = true;
            try {
                list.getSelectionModel().clearSelection();
            } finally {
                refilling = false;
            }
        }
        title.setText(name(review.code(), review.notes())
                + (openFinished ? "  ·  одобрена" : "  ·  за преглед"));
        subtitle.setText(subtitleText(review)
                + (openFinished ? "  ·  " + finished : ""));
        // Indices 0 to 3 are shortage, surplus, net and the differing-lines count, in that order.
        List<String> totals = totals(review);
        shortage.setText(totals.get(0));
        surplus.setText(totals.get(1));
        net.setText(totals.get(2));
        differing.setText(totals.get(3));
        // Only lines with a difference or a recount reach the table, already sorted.
        rows.setAll(ordered(review.lines()));
        // Forces cells to redraw, so the check boxes and colors follow the new chosen and
        // openFinished values even when the row objects are equal.
        table.refresh();
        // Hidden buttons are also unmanaged, so they take no room in the toolbar. The PDF button
        // is the reverse: shown only for an approved stock take.
        for (Node decision : List.of(reasonButton, returnChosenButton, returnButton, approveButton)) {
            decision.setVisible(!openFinished);
            decision.setManaged(!openFinished);
        }
        pdfButton.setVisible(openFinished);
        pdfButton.setManaged(openFinished);
        split.show(detail);
    }

    private void closeDetail() {
        // Затваря разгледа и изчиства избора.
        reviewGeneration++;
        open = null;
        openFinished = false;
        chosen.clear();
        // The selection listener ignores a null pick, so clearing here loads nothing.
        list.getSelectionModel().clearSelection();
        split.showEmpty();
    }

    /** Връща за броене отметнатите артикули или цялата инвентаризация, след потвърждение. */
    private void returnToCounting(boolean onlyChosen) {
        // Works on a local copy of open, so the request and messages stay tied to this review even
        // if open changes while the confirmation dialog is up.
        StockTakeDtos.Review review = open;
        if (review == null || openFinished) {
            return;
        }
        // Picked lines keep table order and include only ticked articles that are still shown in
        // rows.
        List<StockTakeDtos.ReviewLine> picked = onlyChosen
                ? rows.stream().filter(l -> chosen.contains(l.articleId())).toList() : List.of();
        // Asking for chosen lines with none ticked only shows a hint; nothing is sent.
        if (onlyChosen && picked.isEmpty()) {
            status.accept("Отметни артикулите за повторно броене.", true);
            return;
        }
        // Празен списък означава връщане на цялата инвентаризация.
        List<UUID> articleIds = picked.stream().map(StockTakeDtos.ReviewLine::articleId).toList();
        ButtonType send = new ButtonType(onlyChosen ? returnChosenText(picked.size())
                : "Върни всичко за броене", ButtonBar.ButtonData.OK_DONE);
        UUID id = review.id();
        // Nothing is sent unless the user picks the send button; the header lists the picked names
        // or warns about returning everything.
        if (!confirmed("Връщане за броене",
                returnHeader(name(review.code(), review.notes()), picked), send)) {
            return;
        }
        // The Detail in the response is not read. Success only triggers decided(), which closes
        // the detail and reloads.
        runAsync(
                () -> api.post("/api/inventory/stock-takes/" + id + "/return-to-counting",
                        returnRequest(articleIds), StockTakeDtos.Detail.class),
                done -> decided(returnedText(name(review.code(), review.notes()), articleIds.size())));
    }

    /** Потвърждение с диалог, закачен за прозореца; true при избран {@code yes}. */
    private boolean confirmed(String title, String question, ButtonType yes) {
        // The dialog is modal because showAndWait blocks until it closes.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText(question);
        // Attaches the dialog to the pane's window when the pane is in a scene.
        owned(dialog);
        dialog.getDialogPane().getButtonTypes().addAll(yes, ButtonType.CANCEL);
        // True only when the result is exactly yes; Cancel or closing the window gives false.
        return dialog.showAndWait().filter(yes::equals).isPresent();
    }

    /** Колоната с отметки за частично връщане; изборът се пази по артикул в {@code chosen}. */
    private TableColumn<StockTakeDtos.ReviewLine, Boolean> pickColumn() {
        TableColumn<StockTakeDtos.ReviewLine, Boolean> pick = new TableColumn<>("Броене");
        pick.setPrefWidth(60);
        pick.setSortable(false);
        // The property is only a snapshot at creation; updateItem reads chosen directly for the
        // live state.
        pick.setCellValueFactory(c -> new SimpleBooleanProperty(chosen.contains(c.getValue().articleId())));
        pick.setCellFactory(c -> new TableCell<>() {
            private final CheckBox box = new CheckBox();

            {
                // Ticking adds the row's article id to chosen and unticking removes it. That fires
                // the button listener.
                box.setOnAction(e -> {
                    StockTakeDtos.ReviewLine line = getTableRow() == null ? null
                            : getTableRow().getItem();
                    if (line != null) {
                        if (box.isSelected()) {
                            chosen.add(line.articleId());
                        } else {
                            chosen.remove(line.articleId());
                        }
                    }
                });
                setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(Boolean ticked, boolean empty) {
                super.updateItem(ticked, empty);
                // The row item is taken from the table row because this cell's own value is only a
                // Boolean.
                StockTakeDtos.ReviewLine line = empty || getTableRow() == null
                        ? null : getTableRow().getItem();
                setText(null);
                // Empty rows and approved snapshots get no check box at all.
                if (line == null || openFinished) {
                    setGraphic(null);
                } else {
                    // The box is set from chosen on every update, so reused cells never carry a
                    // tick from another article.
                    box.setSelected(chosen.contains(line.articleId()));
                    setGraphic(box);
                }
            }
        });
        return pick;
    }

    private void approve() {
        StockTakeDtos.Review review = open;
        if (review == null || openFinished) {
            return;
        }
        // The id and title come from the local copy, so the request and its message match the
        // review that was on screen.
        UUID id = review.id();
        String title = name(review.code(), review.notes());
        if (!confirmed("Одобряване", approveQuestion(title),
                new ButtonType("Одобри", ButtonBar.ButtonData.OK_DONE))) {
            return;
        }
        runAsync(
                () -> api.post("/api/inventory/stock-takes/" + id + "/complete", null, StockTakeDtos.Detail.class),
                done -> decided(title + " е одобрена."));
    }

    /** След успешно решение: статус, затворен разглед, опресняване. */
    private void decided(String message) {
        // The status comes first. closeDetail() bumps the generation and clears the ticks, then
        // reload() fetches the list without the decided stock take.
        status.accept(message, false);
        closeDetail();
        reload();
    }

    /** Диалогът за причина и бележка към реда. */
    private void reasonDialog(StockTakeDtos.ReviewLine line) {
        // Guards against an approved snapshot or a closed detail; the double-click path and the
        // button both reach here.
        StockTakeDtos.Review review = open;
        if (review == null || openFinished) {
            return;
        }
        Dialog<StockTakeDtos.UpdateLineRequest> dialog = new Dialog<>();
        dialog.setTitle("Причина за разликата");
        dialog.setHeaderText("„" + line.articleName() + "“ - разлика " + signedQty(line.difference()));
        owned(dialog);

        ComboBox<StockTakeDtos.Reason> reasons =
                new ComboBox<>(FXCollections.observableArrayList(StockTakeDtos.Reason.ALL));
        reasons.setPromptText("без причина");
        reasons.setPrefWidth(280);
        // Preselects the reason whose label matches the line's current label. Without a match the
        // combo shows its prompt, which means no reason.
        StockTakeDtos.Reason.ALL.stream()
                .filter(r -> r.label().equals(line.reasonLabel()))
                .findFirst()
                .ifPresent(reasons::setValue);

        TextArea note = new TextArea(empty(line.note()));
        note.setPromptText("бележка - напр. 3 бр. със смачкана опаковка");
        note.setPrefRowCount(3);
        note.setWrapText(true);

        VBox content = new VBox(8, new HBox(6, new Label("Причина:"), reasons), new Label("Бележка:"), note);
        content.setPadding(new Insets(4));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK gives a request with the reason code (or null) and the trimmed note (null when
        // blank). Cancel gives null, so ifPresent below sends nothing.
        dialog.setResultConverter(b -> b != ButtonType.OK
                ? null
                : new StockTakeDtos.UpdateLineRequest(
                        reasons.getValue() == null ? null : reasons.getValue().code(), blankToNull(note.getText())));

        UUID id = review.id();
        // Captured before the dialog opens. After saving, the review is reloaded only if the same
        // review is still on screen.
        int generation = reviewGeneration;
        dialog.showAndWait().ifPresent(request -> runAsync(
                () -> api.patch("/api/inventory/stock-takes/" + id + "/lines/" + line.articleId(),
                        request, StockTakeDtos.Detail.class),
                done -> {
                    status.accept("Записано.", false);
                    if (generation == reviewGeneration) {
                        loadReview(id);
                    }
                }));
    }

    /** PDF-ът на описа - изтегля байтовете във временен файл и го отваря. */
    private void openPdf() {
        StockTakeDtos.Review review = open;
        if (review == null) {
            return;
        }
        runAsync(
                () -> {
                    byte[] bytes = api.getBytes(
                            "/api/inventory/stock-takes/" + review.id() + "/report/pdf");
                    try {
                        // Any exception from here on, including one from
                        // SimulationGuard.checkFile, becomes an ApiException with code 0, so
                        // runAsync reports it in the status bar.
                        SimulationGuard.checkFile();
                        Path file = Files.createTempFile("INV-", ".pdf");
                        Files.write(file, bytes);
                        // The temporary file is removed when the JVM exits, not when the viewer
                        // closes.
                        file.toFile().deleteOnExit();
                        Desktop.getDesktop().open(file.toFile());
                        return file;
                    } catch (Exception e) {
                        throw new ApiException("PDF-ът не можа да се отвори: " + e.getMessage(), 0);
                    }
                },
                file -> status.accept("Документът е отворен за печат.", false));
    }

    /**
     * Само редовете с разлика или преброени повторно: повторно преброените първи,
     * после по стойност и количество на разликата (низходящо), после по име.
     */
    static List<StockTakeDtos.ReviewLine> ordered(List<StockTakeDtos.ReviewLine> lines) {
        // Example: X recounted with difference 0, Y with difference −2 and value −10, Z with +1
        // and +10, W with 0 and not recounted. W is dropped. X comes first because recounted lines
        // sort before others. Y and Z tie on absolute value 10, so the larger absolute quantity
        // puts Y before Z. A null difference or value sorts as zero.
        return lines == null ? List.of() : lines.stream()
                .filter(l -> l.recountedAfterReturn()
                        || l.difference() != null && l.difference().signum() != 0)
                .sorted(Comparator
                        .comparing((StockTakeDtos.ReviewLine l) -> !l.recountedAfterReturn())
                        .thenComparing(Comparator.comparing((StockTakeDtos.ReviewLine l) ->
                                abs(l.differenceValue())).reversed())
                        .thenComparing(Comparator.comparing((StockTakeDtos.ReviewLine l) ->
                                abs(l.difference())).reversed())
                        .thenComparing(l -> empty(l.articleName()), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /** Колоната „Преди / първо броене“: първото броене и кой го е направил; за върнат ред - с пояснение. */
    static String before(StockTakeDtos.ReviewLine l) {
        // Without a first count, a returned line gets an explanatory text and any other line an
        // empty cell.
        if (l.firstCountedQuantity() == null) {
            return l.recountedAfterReturn() ? "върнат, преброен наново" : "";
        }
        // The first counter's name is appended in parentheses only when it is present and not
        // blank.
        String count = qty(l.firstCountedQuantity())
                + (l.firstCountedBy() == null || l.firstCountedBy().isBlank()
                ? "" : " (" + l.firstCountedBy() + ")");
        return l.recountedAfterReturn() ? "върнат, преди " + count : count;
    }

    /** Четирите суми над таблицата. */
    static List<String> totals(StockTakeDtos.Review r) {
        // Null amounts show as zero. For example, a shortage of −12.345 is rounded half up to
        // "-12,35" with a comma separator.
        return List.of(
                "Липси: " + signedMoney(zero(r.shortageValue())) + " €",
                "Излишъци: " + signedMoney(zero(r.surplusValue())) + " €",
                "Общо: " + signedMoney(zero(r.netValue())) + " €",
                "С разлика: " + r.linesWithDifference() + " от " + r.totalLines() + " артикула");
    }

    /** Подписът под заглавието: кой е започнал, кой е предал, кои са броили. */
    static String subtitleText(StockTakeDtos.Review r) {
        // Missing names or times show as "-". The counters part is left out when the list is null
        // or empty.
        return "Започната от " + dash(r.startedBy()) + " на " + format(r.startedAt())
                + "  ·  предадена от " + dash(r.submittedBy()) + " на " + format(r.submittedAt())
                + (r.counters() == null || r.counters().isEmpty()
                ? "" : "  ·  броили: " + String.join(", ", r.counters()));
    }

    private static String qty(BigDecimal value) {
        // Trailing zeros are stripped and a comma replaces the dot; for example 2.500 gives "2,5".
        // toPlainString turns a stripped 100, which is 1E+2, back into "100".
        return value == null ? "" : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    private static String signedQty(BigDecimal value) {
        // A positive value gets a "+" and a negative one keeps the "-" from toPlainString. Zero
        // and null get no sign.
        return value == null ? "" : (value.signum() > 0 ? "+" : "") + qty(value);
    }

    /** Наличност по система; отрицателната се показва с минус и пояснение. */
    static String systemQty(BigDecimal value) {
        // A negative system quantity such as −3 shows as MINUS followed by 3 and the "on minus"
        // note; zero and positive values use qty.
        return value == null || value.signum() >= 0
                ? qty(value) : MINUS + qty(value.abs()) + " (на минус)";
    }

    /** Текстът на бутона за избраните, с броя им. */
    static String returnChosenText(int chosen) {
        // Zero or a negative count gives the text without a number, which is also the initial
        // button text.
        return chosen <= 0 ? "Върни избраните за броене" : "Върни избраните (" + chosen + ") за броене";
    }

    /** Заявката за връщане; без артикули (null) връща цялата инвентаризация. */
    static StockTakeDtos.ReturnRequest returnRequest(List<UUID> articleIds) {
        // The first field is always null. A null or empty id list also sends null, which returns
        // the whole stock take; otherwise an immutable copy is sent.
        return new StockTakeDtos.ReturnRequest(
                null, articleIds == null || articleIds.isEmpty() ? null : List.copyOf(articleIds));
    }

    static String approveQuestion(String name) {
        return "Да се одобри ли „" + name + "“?\nОдобрявате като управител - след това описът не се променя.";
    }

    /** Въпросът за потвърждение при връщане за броене. */
    static String returnHeader(String name, List<StockTakeDtos.ReviewLine> picked) {
        // A null or empty pick means the whole stock take, so the question warns that the system
        // numbers are hidden again.
        if (picked == null || picked.isEmpty()) {
            return "Да се върне ли цялата „" + name + "“ за броене?\n"
                    + "Числата по система се скриват отново.";
        }
        // Names up to five are shown, then an ellipsis. For example, seven picked lines list the
        // first five followed by "…".
        List<String> names = picked.stream().map(l -> empty(l.articleName())).toList();
        return "Да се върнат ли за повторно броене " + articles(picked.size()) + " от „" + name + "“?\n"
                + String.join(", ", names.subList(0, Math.min(5, names.size())))
                + (names.size() > 5 ? "…" : "")
                + "\nДруг човек ги брои наново, без да вижда първото броене; останалите редове остават както са.";
    }

    /** Съобщението след връщане за броене. */
    static String returnedText(String name, int articles) {
        // Zero means a whole return. Otherwise the count is given, with the verb in singular for
        // exactly one and plural above that.
        if (articles <= 0) {
            return name + " е върната за броене.";
        }
        return name + ": " + articles(articles) + (articles == 1 ? " е върнат" : " са върнати")
                + " за повторно броене.";
    }

    private static String articles(int n) {
        // Singular only for exactly one; 0, 2 and higher use the plural form.
        return n == 1 ? "1 артикул" : n + " артикула";
    }

    /**
     * Отметките остават само при повторно показване на същата инвентаризация
     * и само за редовете, които още са в нея; друга започва без отметки.
     */
    static Set<UUID> keptChoice(Set<UUID> chosen, UUID shownBefore, StockTakeDtos.Review review) {
        // An empty set is returned when there is no review, nothing was shown before, a different
        // stock take is being shown, or it has no lines.
        if (review == null || shownBefore == null || !shownBefore.equals(review.id())
                || review.lines() == null) {
            return Set.of();
        }
        // Works on a copy, so the caller's chosen set is narrowed only by its own retainAll in
        // show().
        Set<UUID> kept = new LinkedHashSet<>(chosen);
        kept.retainAll(review.lines().stream().map(StockTakeDtos.ReviewLine::articleId)
                .collect(Collectors.toSet()));
        return kept;
    }

    /** Одобрена инвентаризация е снимка от заключването - разгледът й е оттам, не е на живо. */
    static StockTakeDtos.Review fromReport(StockTakeDtos.Report r) {
        List<StockTakeDtos.ReportLine> all = r.lines() == null ? List.of() : r.lines();
        // Report lines become review lines with recountedAfterReturn false, so ordered() keeps
        // only lines with a non-zero difference.
        List<StockTakeDtos.ReviewLine> lines = ordered(all.stream()
                .map(l -> new StockTakeDtos.ReviewLine(
                        l.articleId(), l.articleName(), l.unitOfMeasure(),
                        l.systemQuantity(), l.countedQuantity(), l.difference(), l.differenceValue(),
                        l.firstCountedQuantity(), l.firstCountedBy(), l.countedBy(),
                        l.reasonLabel(), l.note(), false))
                .toList());
        // The counters are the distinct, non-null counter names of all report lines, sorted
        // alphabetically.
        List<String> counters = all.stream()
                .map(StockTakeDtos.ReportLine::countedBy)
                .filter(Objects::nonNull).distinct().sorted().toList();
        // totalLines counts every report line, while linesWithDifference counts only the kept
        // ones. Fields not taken from the report are passed as null.
        return new StockTakeDtos.Review(
                r.stockTakeId(), r.documentNumber(), r.notes(), null,
                r.startedBy(), r.startedAt(), r.submittedBy(), r.submittedAt(),
                counters, all.size(), lines.size(),
                r.shortageValue(), r.surplusValue(), r.totalDifferenceValue(),
                r.orderNumber(), r.commissionChairman(), r.commissionMembers(),
                null, null, null,
                lines);
    }

    static String name(String code, String notes) {
        String named = notes == null || notes.isBlank() ? "Инвентаризация" : notes;
        // Example: code X with blank notes gives "X · Инвентаризация"; with no code only the
        // notes, or the default word, remain.
        return code != null && !code.isBlank() ? code + " · " + named : named;
    }

    // ---- показване ----

    private final class SummaryCell extends WrappingCell<StockTakeDtos.ReviewSummary> {

        /**
         * Builds new labels on every update, from the code, notes, submitter, time and net amount.
         */
        @Override
        protected void updateItem(StockTakeDtos.ReviewSummary item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            if (empty || item == null) {
                setGraphic(null);
                return;
            }
            Label code = new Label(item.code() != null ? item.code() : "Инвентаризация");
            code.getStyleClass().add("kpi");
            Label notes = new Label(StockTakeReviewPane.empty(item.notes()));
            notes.setWrapText(true);
            Label who = new Label("предадена от " + StockTakeReviewPane.dash(item.submittedBy())
                    + ", " + StockTakeReviewPane.format(item.submittedAt()));
            who.getStyleClass().add("text-muted");
            who.setStyle("-fx-font-size: 11px;");
            who.setWrapText(true);
            // A null net counts as zero. Zero and positive amounts are green, negative ones red.
            BigDecimal value = StockTakeReviewPane.zero(item.netValue());
            Label money = new Label("Общо: " + StockTakeReviewPane.signedMoney(value) + " €"
                    + " · с разлика " + item.linesWithDifference() + " от " + item.totalLines());
            money.setWrapText(true);
            money.setStyle("-fx-text-fill: " + (value.signum() < 0 ? RED : GREEN) + ";");
            setGraphic(new VBox(1, code, notes, who, money));
        }
    }

    private void owned(Dialog<?> dialog) {
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
    }

    /**
     * Each cell value is computed once from the row's line into a read-only string property.
     */
    private static TableColumn<StockTakeDtos.ReviewLine, String> column(
            String title, double width, Function<StockTakeDtos.ReviewLine, String> value) {
        TableColumn<StockTakeDtos.ReviewLine, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(c -> new SimpleStringProperty(value.apply(c.getValue())));
        return column;
    }

    /** Цветът на разликата следва знака - липсата и излишъкът се разпознават с поглед. */
    private static void colorBySign(
            TableColumn<StockTakeDtos.ReviewLine, String> column,
            Function<StockTakeDtos.ReviewLine, BigDecimal> number) {
        // The color comes from the row's number through the given function, not from the cell
        // text.
        column.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(String text, boolean empty) {
                super.updateItem(text, empty);
                StockTakeDtos.ReviewLine line = empty || getTableRow() == null
                        ? null : getTableRow().getItem();
                setText(empty ? null : text);
                BigDecimal n = line == null ? null : number.apply(line);
                // Always right-aligned. Only non-zero values get the bold red or green color.
                setStyle("-fx-alignment: CENTER-RIGHT;"
                        + (n == null || n.signum() == 0 ? ""
                        : " -fx-text-fill: " + (n.signum() < 0 ? RED : GREEN) + "; -fx-font-weight: bold;"));
            }
        });
    }

    // ---- мрежа и форматиране ----

    private JavaType listOf(Class<?> element) {
        // Builds a Jackson List type for the given element class, so the api can deserialize a
        // JSON array of summaries.
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, element);
    }

    private static String encode(String s) {
        // URLEncoder encodes a space as "+", so it is turned into %20 here; a literal plus in the
        // input is already encoded as %2B.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static BigDecimal abs(BigDecimal value) {
        // Null counts as zero so the sort keys in ordered() never compare a null.
        return value == null ? BigDecimal.ZERO : value.abs();
    }

    private static BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Always shows two decimals, rounded half up, with a comma; a positive amount gets a leading
     * "+".
     */
    private static String signedMoney(BigDecimal value) {
        if (value == null) {
            return "";
        }
        return (value.signum() > 0 ? "+" : "")
                + value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    private static String format(Instant instant) {
        // A null instant shows as "-", the same as a blank name does in dash().
        return instant == null ? "-" : DATE_TIME.format(instant.atZone(ZoneId.systemDefault()));
    }

    private static String empty(String s) {
        return s == null ? "" : s;
    }

    private static String dash(String s) {
        return s == null || s.isBlank() ? "-" : s;
    }

    private static String blankToNull(String s) {
        // A blank note becomes null and any other text is trimmed.
        return s == null || s.isBlank() ? null : s.trim();
    }

    private <T> void runAsync(Supplier<T> call, Consumer<T> onSuccess) {
        // The default error handler shows the message in the status bar as an error.
        runAsync(call, onSuccess, error -> status.accept(error, true));
    }

    private <T> void runAsync(Supplier<T> call, Consumer<T> onSuccess, Consumer<String> onError) {
        // Each call gets its own thread. The result or error reaches the callbacks through
        // Platform.runLater, so they run on the FX thread. An ApiException passes its message as
        // it is, while other runtime exceptions get a generic prefix.
        Thread worker = new Thread(() -> {
            try {
                T result = call.get();
                Platform.runLater(() -> onSuccess.accept(result));
            } catch (ApiException e) {
                Platform.runLater(() -> onError.accept(e.getMessage()));
            } catch (RuntimeException e) {
                Platform.runLater(() -> onError.accept("Неочаквана грешка: " + e));
            }
        }, "stock-take-review-call");
        // A daemon thread does not keep the application running if a call is still pending at
        // exit.
        worker.setDaemon(true);
        worker.start();
    }
}
