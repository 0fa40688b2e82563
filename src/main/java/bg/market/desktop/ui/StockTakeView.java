/*
 * Runs the stock-take screen: a searchable list of stock takes on the left and, in the detail area
 * of a ListDetailSplit, one of four panes. These are the counting sheet for a take in progress,
 * the review pane for a submitted take, the report of a finished take, and the shrinkage history.
 * Every server call goes through runAsync, which calls the ApiClient on a daemon thread and hands
 * the result back on the FX thread. Most results end in showDetail, which picks the pane from the
 * take's status. The fields current and report record what the detail shows; the show methods set
 * one and clear the other. A 15-second timeline reloads an open in-progress sheet while the view
 * is visible, and loadList reopens the previously shown take after each list reload.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.StockTakeDtos;

import com.fasterxml.jackson.databind.JavaType;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

/**
 * Stock taking (инвентаризация) screen: the list of stock takes, the counting
 * sheet, the review before approval, the report of an approved take and the
 * shortage history by months, groups and articles.
 */
public final class StockTakeView extends BorderPane implements ModuleSection {

    /**
     * Placeholder the split shows in the detail area while no take, report or history is open; set
     * on the split in the constructor.
     */
    static final String EMPTY_TEXT =
            "Избери инвентаризация от списъка отляво\n"
                    + "или натисни „+ Нова инвентаризация“ горе вдясно.";

    /**
     * List placeholder. The ListView's items are the filtered list, so it also appears when the
     * search box filters every take away, not only when the server returns none.
     */
    static final String NO_STOCK_TAKES_TEXT =
            "Още няма инвентаризации.\n"
                    + "Натисни „+ Нова инвентаризация“ горе вдясно.";

    /**
     * Shown by applyLineFilter as the table placeholder when the "uncounted" chip is active on a
     * non-empty sheet and no line is still uncounted outside a pending recount.
     */
    static final String ALL_COUNTED_TEXT =
            "Всичко е преброено ✓ - провери списъка „Преброени“ и изпрати за преглед.";

    /**
     * All three patterns format in the system default zone: DATE_TIME through format(Instant),
     * TIME for the counted-list timestamps, DAY for the default take name and the batch dates.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Used as -fx-text-fill values. RED marks shortages, negative differences, the
     * returned-for-counting label and the alert link; GREEN marks counted amounts, finished takes
     * and positive differences; AMBER marks takes in progress and the recount chip.
     */
    private static final String RED = "#c0392b";
    private static final String GREEN = "#1B7A45";
    private static final String AMBER = "#b7791f";

    /** Article found for scanned digits or a typed PLU/name. */
    private record Found(UUID id, String name, boolean weighted) {
        /**
         * Built from an article found by the barcode, PLU or name lookups; weighted decides in
         * onScan whether to ask for a weight.
         */
        static Found of(ArticleResponse article) {
            return new Found(article.id(), article.name(), article.weighted());
        }

        /**
         * Built from a line already on the sheet, so a local match in resolveArticle needs no
         * server call.
         */
        static Found of(StockTakeDtos.Line line) {
            return new Found(line.articleId(), line.articleName(), line.weighted());
        }
    }

    private final ApiClient api;
    /**
     * May be null; isManager then reports false, which only changes the wording of the review
     * subtitle.
     */
    private final AuthSession session;

    // -- top bar -----------------------------------------------------------

    private final Button newButton = new Button("+ Нова инвентаризация");
    private final Button historyButton = new Button("История на липсите");
    /**
     * Single status line for this section; showStatus, progress messages and the default runAsync
     * error handler all write to it.
     */
    private final StatusBanner banner = new StatusBanner();

    // -- left list -----------------------------------------------------------

    private final ObservableList<StockTakeDtos.Summary> stockTakeRows = FXCollections.observableArrayList();
    /**
     * The ListView shows this filtered view, not stockTakeRows; the search box replaces its
     * predicate on every keystroke.
     */
    private final FilteredList<StockTakeDtos.Summary> visibleStockTakes = new FilteredList<>(stockTakeRows);
    private final ListView<StockTakeDtos.Summary> stockTakeList = new ListView<>(visibleStockTakes);
    private final TextField listSearch = new TextField();
    /**
     * True while loadList replaces the rows and reselects a take, so the selection listener does
     * not open anything mid-refill; loadList opens the take itself once the flag is cleared.
     */
    private boolean refillingList;
    // Frequent-shrinkage link over the list.
    private final Hyperlink shrinkageLink = new Hyperlink();
    /**
     * Last list from loadShrinkageAlerts. Its size labels the "frequent shortages" option in the
     * new-take dialog, its article ids become that option's start request, and while it is empty
     * that option is disabled.
     */
    private List<StockTakeDtos.ShrinkageAlert> shrinkageAlerts = List.of();

    // -- detail --------------------------------------------------------------

    private final ListDetailSplit split;

    /** Current stock take, or null while a history report is shown. */
    private StockTakeDtos.Detail current;

    private final VBox countPane = new VBox(8);

    private final Label countTitle = new Label();
    private final Label countSubtitle = new Label();
    private final Label returnedLabel = new Label();
    private final ProgressBar progressBar = new ProgressBar(0);
    private final Label progressLabel = new Label();

    /**
     * Text goes through ScanInput.parse; a leading "N*" gives the quantity for this scan only,
     * overriding quantityField.
     */
    private final TextField scanField = new TextField();
    /**
     * Reset to "1" after every successful count and whenever a different take opens; onScan treats
     * any other value as a typed quantity.
     */
    private final TextField quantityField = new TextField("1");
    /**
     * Sent with every count, batch count and import. It is never cleared after a count, so a whole
     * shelf can be scanned under one zone.
     */
    private final TextField zoneField = new TextField();
    /**
     * When checked the count request carries add=false, replacing the counted quantity; it is also
     * the only way a quantity of 0 passes onScan.
     */
    private final CheckBox replaceCheck = new CheckBox("Замени (поправка)");
    // Photo of the last counted article; hidden when there is none.
    private final ImageView photoView = new ImageView();

    private final TextField lineFilterField = new TextField();
    private final ToggleGroup lineFilterGroup = new ToggleGroup();
    // Filter for the lines waiting for a control recount.
    private final ToggleButton recountToggle = new ToggleButton("За контрола");
    /**
     * All lines of the open sheet, sorted by article name ignoring case; the table shows
     * visibleLines, whose predicate applyLineFilter sets.
     */
    private final ObservableList<StockTakeDtos.Line> lineRows = FXCollections.observableArrayList();
    private final FilteredList<StockTakeDtos.Line> visibleLines = new FilteredList<>(lineRows);
    private final TableView<StockTakeDtos.Line> lineTable = new TableView<>(visibleLines);
    /**
     * Its text is set in applyLineFilter to explain why the table is empty: empty sheet,
     * everything counted, no recounts, or no search match.
     */
    private final Label lineTablePlaceholder = new Label();

    /**
     * Only the counted lines, newest countedAt first, rebuilt by showDetail on each load.
     */
    private final ObservableList<StockTakeDtos.Line> countedRows = FXCollections.observableArrayList();
    private final ListView<StockTakeDtos.Line> countedList = new ListView<>(countedRows);
    private final Label countedTitle = new Label("Преброени");

    /**
     * The active filter chip. The chip handlers, showDetail and submitForReview each set it
     * together with the toggle selection so the two stay in step.
     */
    private LineFilter lineFilter = LineFilter.UNCOUNTED;
    /**
     * Line last selected in the table or the counted list; the fix, reason, remove and batch
     * actions all act on it. On a reload of the same sheet showDetail swaps it for the fresh line
     * with the same article id, and it is cleared when another take opens.
     */
    private StockTakeDtos.Line lastPicked;

    // -- review ----------------------------------------------------------------

    private final VBox reviewPane = new VBox(8);
    private final Label reviewTitle = new Label();
    private final Label reviewSubtitle = new Label();
    private final Label reviewShortage = new Label();
    private final Label reviewSurplus = new Label();
    private final Label reviewNet = new Label();
    private final Label reviewCount = new Label();
    private final CheckBox reviewOnlyDifferences = new CheckBox("Само артикулите с разлика");
    private final ObservableList<StockTakeDtos.Line> reviewRows = FXCollections.observableArrayList();
    private final FilteredList<StockTakeDtos.Line> visibleReviewRows = new FilteredList<>(reviewRows);
    private final TableView<StockTakeDtos.Line> reviewTable = new TableView<>(visibleReviewRows);

    // -- report (shown for finished takes) -------------------------------------

    private StockTakeDtos.Report report;
    private final VBox reportPane = new VBox(8);
    private final Label reportTitle = new Label();
    private final Label reportSubtitle = new Label();
    private final Label shortageLabel = new Label();
    private final Label surplusLabel = new Label();
    private final Label netLabel = new Label();
    private final Label differencesLabel = new Label();
    private final CheckBox onlyDifferencesCheck = new CheckBox("Само артикулите с разлика");
    private final ObservableList<StockTakeDtos.ReportLine> reportRows = FXCollections.observableArrayList();
    private final FilteredList<StockTakeDtos.ReportLine> visibleReportRows = new FilteredList<>(reportRows);
    private final TableView<StockTakeDtos.ReportLine> reportTable = new TableView<>(visibleReportRows);

    // -- shrinkage history ---------------------------------------------------

    private final VBox shrinkagePane = new VBox(8);
    /**
     * Defaults to the first day of the month twelve months back, so the history covers a year plus
     * the current month. Both defaults are computed once at construction.
     */
    private final DatePicker shrinkageFrom = new DatePicker(LocalDate.now().minusMonths(12).withDayOfMonth(1));
    private final DatePicker shrinkageTo = new DatePicker(LocalDate.now());
    private final Label shrinkageTotals = new Label();
    private final TableView<StockTakeDtos.MonthBucket> monthTable = new TableView<>();
    private final TableView<StockTakeDtos.GroupBucket> groupTable = new TableView<>();
    private final TableView<StockTakeDtos.ArticleBucket> articleTable = new TableView<>();
    private final ListView<StockTakeDtos.ShrinkageAlert> alertList = new ListView<>();

    /**
     * UNCOUNTED hides counted lines and lines waiting for a recount, RECOUNT shows only the
     * waiting ones, COUNTED only counted ones, ALL applies no status test.
     */
    private enum LineFilter { UNCOUNTED, RECOUNT, ALL, COUNTED }

    /**
     * Builds the list pane first, because the split needs it. Then it builds every detail pane
     * before the first refresh, since a response may open any of them.
     */
    public StockTakeView(ApiClient api, AuthSession session) {
        this.api = api;
        this.session = session;

        split = new ListDetailSplit(SPLIT_KEY, buildListPane());
        split.setEmptyText(EMPTY_TEXT);
        // Closing the detail clears the selection and both shown-take fields, so the next refresh
        // has no id to reopen.
        split.setOnClose(this::closeDetail);

        buildActions();
        buildCountPane();
        buildReviewPane();
        buildReportPane();
        buildShrinkagePane();

        // Gives the four detail panes the same padding as other list-detail screens.
        for (var pane : List.of(countPane, reviewPane, reportPane, shrinkagePane)) {
            pane.setPadding(ListDetailSplit.DETAIL_PADDING);
        }

        setCenter(split);

        // Reloads the open counting sheet every 15 seconds while it is on screen.
        Timeline autoRefresh = new Timeline(new KeyFrame(Duration.seconds(15),
                WakeSafeTick.of(Duration.seconds(15), e -> {
                    // Only an in-progress sheet on a visible view is reloaded; review and report
                    // panes have inProgress false and are left alone, as is a view hidden behind
                    // another section.
                    if (current != null && current.inProgress() && shownOnScreen()) {
                        refreshOpenSheet(current.id());
                    }
                })));
        autoRefresh.setCycleCount(Timeline.INDEFINITE);
        // The timeline runs forever and is handed to ShownOnly.run together with this view.
        ShownOnly.run(this, autoRefresh);

        // First load of the list and the alert link.
        refresh();
    }

    // -- ModuleSection ---------------------------------------------------------------------

    public void refresh() {
        // Reopens whatever the detail shows: current's id for a sheet or review, the report's take
        // id for a report, otherwise null so the history pane or an empty detail stays as it is.
        loadList(current != null ? current.id() : report != null ? report.stockTakeId() : null);
        loadShrinkageAlerts();
    }

    @Override
    public List<Node> sectionActions() {
        // Both buttons live in the module's shared top bar, not inside this view.
        return List.of(newButton, historyButton);
    }

    @Override
    public StatusBanner sectionBanner() {
        return banner;
    }

    @Override
    public void onSectionShown() {
        // Each time the section comes back on screen the list and the alerts are reloaded.
        refresh();
    }

    // -- top bar -------------------------------------------------------------

    private void buildActions() {
        newButton.getStyleClass().add("accent");
        // The plain button never preselects the frequent-shortage option; the alert link and the
        // history button do.
        newButton.setOnAction(e -> openNewDialog(false));

        historyButton.setTooltip(new Tooltip("Липсите и излишъците от одобрените инвентаризации - "
                + "по месеци, по групи и по артикули."));
        historyButton.setOnAction(e -> showShrinkage());
    }

    /** Clears the list selection and the shown stock take when the detail is closed. */
    private void closeDetail() {
        // Clearing the selection first makes the selection listener see null, so nothing reopens.
        stockTakeList.getSelectionModel().clearSelection();
        current = null;
        report = null;
    }

    /** Background reload of the open sheet; the result is shown only if the
     * same stock take is still open. */
    private void refreshOpenSheet(UUID id) {
        // Responses may come back in any order with other calls. A sheet that arrives after the
        // user opened another take is dropped, and failures are ignored so a network blip keeps
        // the sheet on screen.
        runAsync(
                () -> api.get("/api/inventory/stock-takes/" + id, StockTakeDtos.Detail.class),
                detail -> {
                    if (stillOpen(current, id)) {
                        showDetail(detail);
                    }
                },
                error -> { /* quiet background refresh - keep the sheet */ });
    }

    /** True while {@code shown} is still the stock take with id {@code open}. */
    static boolean stillOpen(StockTakeDtos.Detail shown, UUID open) {
        // Example: shown is take X and open is X → true; shown is null (a report or history is
        // open) or open is another id → false.
        return shown != null && open != null && open.equals(shown.id());
    }

    // -- left list -----------------------------------------------------------

    private boolean isManager() {
        // Compares the session role to "ADMIN" ignoring case; a missing session counts as not a
        // manager.
        return session != null && "ADMIN".equalsIgnoreCase(session.role());
    }

    private ListPane buildListPane() {
        Label emptyList = new Label(NO_STOCK_TAKES_TEXT);
        emptyList.setWrapText(true);
        stockTakeList.setPlaceholder(emptyList);
        // Each cell builds three labels: the notes (or a generic name), a status line coloured by
        // state, and a muted line with code, starter and start time. Graphic and text are cleared
        // for empty cells because cells are reused.
        stockTakeList.setCellFactory(list -> new WrappingCell<>() {
            @Override
            protected void updateItem(StockTakeDtos.Summary item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                Label name = new Label(item.notes() != null ? item.notes() : "Инвентаризация");
                name.getStyleClass().add("kpi");
                name.setWrapText(true);               // long notes wrap, never clip

                String state;
                String stateColor;
                // Example: 12 of 40 counted with 2 awaiting recount gives "В процес · преброени 12
                // от 40 · 2 за контрола"; a set returnedAt adds the returned note.
                if (item.inProgress()) {
                    state = "В процес · преброени " + item.countedLines() + " от " + item.totalLines()
                            + (item.recountPendingLines() > 0 ? " · " + item.recountPendingLines() + " за контрола" : "")
                            + (item.returnedAt() != null ? " · върната за броене" : "");
                    stateColor = AMBER;
                } else if (item.inReview()) {
                    state = "За преглед · предадена от " + nullToDash(item.submittedBy());
                    stateColor = "#2b6cb0";
                } else {
                    state = "Приключена · " + format(item.completedAt());
                    stateColor = GREEN;
                }
                Label stateLabel = new Label(state);
                stateLabel.setWrapText(true);
                stateLabel.setStyle("-fx-text-fill: " + stateColor + ";");

                // The code prefix is left out when the take has none.
                Label meta = new Label((item.code() == null ? "" : item.code() + " · ")
                        + "започната от " + nullToDash(item.startedBy())
                        + ", " + format(item.startedAt()));
                meta.getStyleClass().add("text-muted");
                meta.setStyle("-fx-font-size: 11px;");
                meta.setWrapText(true);

                setGraphic(new VBox(1, name, stateLabel, meta));
                setText(null);
            }
        });
        // Opens a take only when the selection moves to a different id. A refreshed Summary for
        // the same take does not reopen it, and changes made while refillingList is set are
        // ignored.
        stockTakeList.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> {
            if (refillingList) {
                return;
            }
            if (selected != null && (old == null || !old.id().equals(selected.id()))) {
                open(selected);
            }
        });

        // Frequent-shrinkage link, shown only when there are alerts.
        shrinkageLink.setVisible(false);
        // Hidden and unmanaged until loadShrinkageAlerts finds alerts, so it takes no space in the
        // list pane.
        shrinkageLink.setManaged(false);
        shrinkageLink.setWrapText(true);  // the link text wraps, never widens the pane
        shrinkageLink.setStyle("-fx-text-fill: " + RED + ";");
        // The link opens the new-take dialog with the frequent-shortage option already chosen.
        shrinkageLink.setOnAction(e -> openNewDialog(true));

        listSearch.setPromptText("Търси: име или код ИНВ-…");
        // StockTakeCodes.listMatches decides per summary whether it matches the typed text.
        listSearch.textProperty().addListener(
                (obs, old, text) -> visibleStockTakes.setPredicate(s -> StockTakeCodes.listMatches(s, text)));

        return ListPane.of(listSearch, stockTakeList, shrinkageLink);
    }

    /**
     * Replaces the list, then reselects and reopens selectAfter if the server still returns it. If
     * it is gone, the detail is left as it was. Load errors go to the banner through the
     * two-argument runAsync.
     */
    private void loadList(UUID selectAfter) {
        runAsync(
                () -> (List<StockTakeDtos.Summary>) api.get("/api/inventory/stock-takes", listOf(StockTakeDtos.Summary.class)),
                list -> {
                    refillingList = true;
                    StockTakeDtos.Summary reopen = null;
                    try {
                        // Replacing the rows can fire selection changes; refillingList keeps the
                        // listener from opening takes during this.
                        stockTakeRows.setAll(list);
                        if (selectAfter != null) {
                            reopen = list.stream()
                                    .filter(s -> s.id().equals(selectAfter))
                                    .findFirst()
                                    .orElse(null);
                            if (reopen != null) {
                                stockTakeList.getSelectionModel().select(reopen);
                            }
                        }
                    } finally {
                        refillingList = false;
                    }
                    // Opened after the flag is cleared and outside the try, so the reopen happens
                    // exactly once and always loads fresh detail.
                    if (reopen != null) {
                        open(reopen);
                    }
                });
    }

    /**
     * One call feeds both the link in the list pane and the alert list in the history pane; on
     * failure both keep their previous contents.
     */
    private void loadShrinkageAlerts() {
        // No status line on failure: the link is an aid, not a work gate.
        runAsync(
                () -> (List<StockTakeDtos.ShrinkageAlert>) api.get("/api/inventory/alerts/frequent-shrinkage", listOf(StockTakeDtos.ShrinkageAlert.class)),
                alerts -> {
                    shrinkageAlerts = alerts;
                    boolean any = !alerts.isEmpty();
                    // The text is set even with no alerts, but then the link is hidden and
                    // unmanaged. The tooltip lists the article names one per line.
                    shrinkageLink.setText("⚠ Чести липси: " + alerts.size() + " артикула - преброй ги");
                    shrinkageLink.setVisible(any);
                    shrinkageLink.setManaged(any);
                    shrinkageLink.setTooltip(any ? new Tooltip(
                            String.join("\n", alerts.stream().map(StockTakeDtos.ShrinkageAlert::articleName).toList()))
                            : null);
                    alertList.getItems().setAll(alerts);
                },
                error -> { /* silent */ });
    }

    /**
     * In-progress and in-review takes both load the detail, and showDetail then picks the count or
     * review pane; any other status goes straight to the report.
     */
    private void open(StockTakeDtos.Summary summary) {
        if (summary.inProgress() || summary.inReview()) {
            loadDetail(summary.id(), true);
        } else {
            loadReport(summary.id());
        }
    }

    // -- new stock take ------------------------------------------------------

    private void openNewDialog(boolean shortagesPreselected) {
        runAsync(
                () -> (List<ArticleGroupResponse>) api.get("/api/article-groups", listOf(ArticleGroupResponse.class)),
                groups -> runAsync(
                        () -> (List<StockTakeDtos.CycleCountDue>) api.get("/api/inventory/stock-takes/cycle-count/due",
                                listOf(StockTakeDtos.CycleCountDue.class)),
                        due -> showNewDialog(groups, due, shortagesPreselected),
                        error -> showNewDialog(groups, List.of(), shortagesPreselected)), // the other scopes still work
                error -> showNewDialog(List.of(), List.of(), shortagesPreselected));
    }

    /**
     * The dialog's result is a Runnable that starts the take. It runs only after the dialog has
     * closed, so the start call and its banner message happen outside the modal.
     */
    private void showNewDialog(List<ArticleGroupResponse> groups, List<StockTakeDtos.CycleCountDue> due,
                               boolean shortagesPreselected) {
        Dialog<Runnable> dialog = new Dialog<>();
        dialog.setTitle("Нова инвентаризация");
        dialog.setHeaderText("Какво ще броиш?");
        // The dialog gets an owner window only when the view is attached to a scene.
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }

        TextField name = new TextField("Инвентаризация " + DAY.format(LocalDate.now()));
        name.setPromptText("напр. Цигари - месечна");
        name.setPrefWidth(320);

        ToggleGroup kind = new ToggleGroup();
        RadioButton full = new RadioButton("Пълна - всички артикули в магазина");
        RadioButton byGroup = new RadioButton("По група:");
        RadioButton free = new RadioButton("Свободна - започва празна, добавя се всичко, което сканираш");
        RadioButton shortages = new RadioButton("Чести липси - само артикулите, които често не достигат ("
                + shrinkageAlerts.size() + ")");
        // Counts the due articles of class "A" for the option label; the part is omitted when
        // there are none.
        long dueA = due.stream().filter(d -> "A".equals(d.abcClass())).count();
        RadioButton cycle = new RadioButton("По график (ABC) - " + due.size()
                + " артикула за броене днес" + (dueA > 0 ? ", от тях " + dueA + " клас A" : ""));
        for (RadioButton r : List.of(full, byGroup, free, shortages, cycle)) {
            r.setToggleGroup(kind);
        }
        // Options that would start an empty take are disabled: no alerts, no due articles, or no
        // groups.
        shortages.setDisable(shrinkageAlerts.isEmpty());
        cycle.setDisable(due.isEmpty());
        Tooltip.install(cycle, new Tooltip("Клас A (най-продаваните, 70% от оборота) се брои на 7 дни, "
                + "клас B на 30, клас C на 90. Взимат се най-просрочените, до 50 наведнъж."));

        ComboBox<ArticleGroupResponse> groupCombo = new ComboBox<>(FXCollections.observableArrayList(groups));
        groupCombo.setPromptText(groups.isEmpty() ? "няма групи" : "избери група");
        groupCombo.setPrefWidth(220);
        groupCombo.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(ArticleGroupResponse item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.name());
            }
        });
        groupCombo.setButtonCell(groupCombo.getCellFactory().call(null));
        // The combo is usable only while "by group" is selected.
        groupCombo.disableProperty().bind(byGroup.selectedProperty().not());
        byGroup.setDisable(groups.isEmpty());

        (shortagesPreselected && !shrinkageAlerts.isEmpty() ? shortages : full).setSelected(true);
        if (shortagesPreselected && !shrinkageAlerts.isEmpty()) {
            name.setText("Чести липси " + DAY.format(LocalDate.now()));
        }

        // Control recount thresholds - empty fields mean no control recount.
        TextField thresholdPercent = new TextField();
        thresholdPercent.setPromptText("напр. 10");
        thresholdPercent.setPrefWidth(70);
        TextField thresholdValue = new TextField();
        thresholdValue.setPromptText("напр. 20");
        thresholdValue.setPrefWidth(70);
        HBox thresholds = new HBox(6, new Label("Контролно преброяване при разлика над"),
                thresholdPercent, new Label("% или над"), thresholdValue, new Label("€"));
        thresholds.setAlignment(Pos.CENTER_LEFT);
        Label thresholdHint = new Label(
                "Празно = без контролно броене. Изисква втори оператор: който е броил първия път, "
                        + "не може да преброи същото контролно.");
        thresholdHint.setWrapText(true);
        thresholdHint.setMaxWidth(460);
        thresholdHint.getStyleClass().add("text-muted");

        // Optional document fields of the stock take.
        TextField orderNumber = new TextField();
        orderNumber.setPromptText("Заповед №");
        orderNumber.setPrefWidth(120);
        TextField chairman = new TextField();
        chairman.setPromptText("председател на комисията");
        chairman.setPrefWidth(200);
        TextField members = new TextField();
        members.setPromptText("членове, разделени със запетая");
        members.setPrefWidth(320);
        VBox document = new VBox(6,
                new HBox(6, new Label("Заповед №:"), orderNumber,
                        new Label("Председател:"), chairman),
                new HBox(6, new Label("Членове:"), members));
        for (Node row : document.getChildren()) {
            ((HBox) row).setAlignment(Pos.CENTER_LEFT);
        }
        TitledPane documentPane = new TitledPane(
                "Документ (по избор - може и при одобрение)", document);
        documentPane.setExpanded(false);

        // The system stock stays hidden while counting.
        Label blind = new Label(
                "Докато се брои, наличността по система НЕ се показва - за да се брои "
                + "наистина, а не да се преписва очакваното. Вижда се при прегледа, след като "
                + "всичко е преброено.\nВсяко преброено количество се отразява в наличността веднага; "
                + "касата продължава да продава.");
        blind.setWrapText(true);
        blind.setMaxWidth(460);
        blind.getStyleClass().add("text-muted");

        VBox content = new VBox(8, new HBox(8, new Label("Име:"), name),
                full, new HBox(8, byGroup, groupCombo), free, shortages, cycle,
                new Separator(), thresholds, thresholdHint, documentPane,
                new Separator(), blind);
        ((HBox) content.getChildren().get(0)).setAlignment(Pos.CENTER_LEFT);
        ((HBox) content.getChildren().get(2)).setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(4));
        dialog.getDialogPane().setContent(content);

        var start = new ButtonType("Започни", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(start, ButtonType.CANCEL);

        Button startButton = (Button) dialog.getDialogPane().lookupButton(start);
        // Consuming the ACTION event keeps the dialog open. It blocks a by-group start without a
        // group, and any non-blank threshold text that ScanInput.parseQuantity rejects. Blank
        // thresholds pass.
        startButton.addEventFilter(ActionEvent.ACTION, e -> {
            if (byGroup.isSelected() && groupCombo.getValue() == null) {
                e.consume();
                groupCombo.requestFocus();
            }
            if ((!thresholdPercent.getText().isBlank()
                    && ScanInput.parseQuantity(thresholdPercent.getText()) == null)
                    || (!thresholdValue.getText().isBlank()
                    && ScanInput.parseQuantity(thresholdValue.getText()) == null)) {
                e.consume();
                thresholdPercent.requestFocus();
            }
        });

        // Cancel yields null, so showAndWait returns empty and nothing starts.
        dialog.setResultConverter(button -> {
            if (button != start) {
                return null;
            }
            // A blank name is sent as null, otherwise trimmed.
            String notes = name.getText() == null || name.getText().isBlank() ? null : name.getText().trim();
            BigDecimal percent = ScanInput.parseQuantity(thresholdPercent.getText());
            BigDecimal value = ScanInput.parseQuantity(thresholdValue.getText());
            String order = blankToNull(orderNumber.getText());
            String chair = blankToNull(chairman.getText());
            String member = blankToNull(members.getText());
            // The cycle-count mode uses its own endpoint and sends only the notes; the thresholds
            // and document fields are not part of that request.
            if (cycle.isSelected()) {
                return () -> start("/api/inventory/stock-takes/cycle-count",
                        new StockTakeDtos.CycleCountStartRequest(null, notes));
            }
            StockTakeDtos.StartRequest request;
            // The other four modes differ only in the first three arguments: shortages pass the
            // alert article ids, by group passes the group id, full passes true in the third
            // place, free passes none of them.
            if (byGroup.isSelected()) {
                request = new StockTakeDtos.StartRequest(null, groupCombo.getValue().id(), null, notes,
                        percent, value, order, chair, member);
            } else if (free.isSelected()) {
                request = new StockTakeDtos.StartRequest(null, null, null, notes,
                        percent, value, order, chair, member);
            } else if (shortages.isSelected()) {
                request = new StockTakeDtos.StartRequest(
                        shrinkageAlerts.stream().map(StockTakeDtos.ShrinkageAlert::articleId).toList(), null, null, notes,
                        percent, value, order, chair, member);
            } else {
                request = new StockTakeDtos.StartRequest(null, null, true, notes,
                        percent, value, order, chair, member);
            }
            return () -> start("/api/inventory/stock-takes", request);
        });

        // The returned Runnable runs on the FX thread right after the dialog closes.
        dialog.showAndWait().ifPresent(Runnable::run);
    }

    /**
     * Disables the new button for the duration of the call so a second start cannot be fired. On
     * success it shows the new sheet at once and reloads the list with its id, which opens it
     * again from fresh data. On failure it re-enables the button and reloads the list with nothing
     * selected.
     */
    private void start(String path, Object request) {
        banner.progress("Подготвяне на описа…");
        newButton.setDisable(true);
        runAsync(
                () -> api.post(path, request, StockTakeDtos.Detail.class),
                detail -> {
                    newButton.setDisable(false);
                    // The singular form is used only for exactly one line, otherwise the plural.
                    showStatus("Инвентаризацията е започната - " + detail.totalLines()
                            + (detail.totalLines() == 1 ? " артикул" : " артикула") + " в описа.", false);
                    showDetail(detail);
                    loadList(detail.id());
                },
                error -> {
                    newButton.setDisable(false);
                    showStatus(error, true);
                    loadList(null);
                });
    }

    // -- count pane ----------------------------------------------------------

    private void buildCountPane() {
        countTitle.getStyleClass().add("detail-title");

        countSubtitle.getStyleClass().add("text-muted");
        countSubtitle.setWrapText(true);          // the subtitle wraps, never widens the pane
        // A wrapped subtitle keeps its full height instead of being cut to one line when space is
        // tight.
        countSubtitle.setMinHeight(Region.USE_PREF_SIZE);

        // A stock take returned for counting says so in red above the progress row.
        returnedLabel.setWrapText(true);
        returnedLabel.setMinHeight(Region.USE_PREF_SIZE);
        returnedLabel.setStyle("-fx-text-fill: " + RED + "; -fx-font-weight: bold;");

        progressBar.setPrefWidth(260);
        HBox progressRow = new HBox(8, progressBar, progressLabel);
        progressRow.setAlignment(Pos.CENTER_LEFT);

        scanField.setPromptText("Сканирай баркод или въведи PLU / име (12*код = 12 броя)");
        HBox.setHgrow(scanField, Priority.ALWAYS);
        // Enter in the scan field and the count button run the same onScan.
        scanField.setOnAction(e -> onScan());

        quantityField.setPrefWidth(60);
        quantityField.setTooltip(new Tooltip("Колко да се добавят при следващото сканиране"));
        // Hitting Enter in the quantity (or the zone) continues the scan line.
        quantityField.setOnAction(e -> scanField.requestFocus());

        zoneField.setPromptText("зона / рафт");
        zoneField.setPrefWidth(110);
        zoneField.setTooltip(new Tooltip(
                "Къде броиш - „рафт 3“, „склад“. Записва се към всяко отчитане, "
                        + "за да се вижда колко е намерено на кое място."));
        zoneField.setOnAction(e -> scanField.requestFocus());

        replaceCheck.setTooltip(new Tooltip(
                "Отметнато: количеството ЗАМЕНЯ преброеното досега (за поправка). "
                        + "Неотметнато: ДОБАВЯ се към него."));

        Button countButton = new Button("Отчети");
        countButton.getStyleClass().add("accent");
        countButton.setOnAction(e -> onScan());
        Button batchButton = new Button("По партиди");
        batchButton.setTooltip(new Tooltip("Преброй артикула партида по партида - всяка се коригира сама, "
                + "изтеклата празна и прясната пълна не се събират в едно число."));
        // Counts the last picked article batch by batch instead of as one number.
        batchButton.setOnAction(e -> countByBatches());

        photoView.setFitWidth(44);
        photoView.setFitHeight(44);
        photoView.setPreserveRatio(true);
        photoView.setVisible(false);
        // Hidden and unmanaged until showPhoto loads an image, so the scan row does not reserve
        // space for it.
        photoView.setManaged(false);

        HBox scanRow = new HBox(6, photoView, scanField, new Label("Брой/кг:"), quantityField,
                zoneField, replaceCheck, countButton, batchButton);
        scanRow.setAlignment(Pos.CENTER_LEFT);

        lineFilterField.setPromptText("Търси в описа: име, PLU, баркод");
        lineFilterField.textProperty().addListener((obs, old, text) -> applyLineFilter());
        HBox.setHgrow(lineFilterField, Priority.ALWAYS);

        ToggleButton uncounted = filterToggle("Непреброени", LineFilter.UNCOUNTED);
        // The recount filter is shown only while lines wait for a recount (see showDetail).
        recountToggle.setToggleGroup(lineFilterGroup);
        recountToggle.setOnAction(e -> {
            if (!recountToggle.isSelected()) {
                recountToggle.setSelected(true);
            }
            lineFilter = LineFilter.RECOUNT;
            applyLineFilter();
        });
        recountToggle.setStyle("-fx-text-fill: " + AMBER + ";");
        ToggleButton all = filterToggle("Всички", LineFilter.ALL);
        ToggleButton counted = filterToggle("Преброени", LineFilter.COUNTED);
        // Matches the initial lineFilter of UNCOUNTED. Being the first toggle added to the group,
        // it is also the one later code selects with getToggles().get(0).
        uncounted.setSelected(true);
        HBox chips = new HBox(4, uncounted, recountToggle, all, counted);
        chips.getStyleClass().add("chips");
        chips.setMinWidth(Region.USE_PREF_SIZE); // chips keep their width - the search shrinks instead
        HBox filterRow = new HBox(8, lineFilterField, chips);
        filterRow.setAlignment(Pos.CENTER_LEFT);

        buildLineTable();
        buildCountedList();
        countedTitle.setStyle("-fx-font-weight: bold; -fx-text-fill: " + GREEN + ";");
        VBox countedBox = new VBox(4, countedTitle, countedList);
        VBox.setVgrow(countedList, Priority.ALWAYS);
        HBox tableAndCounted = new HBox(8, lineTable, countedBox);
        HBox.setHgrow(lineTable, Priority.ALWAYS);
        VBox.setVgrow(tableAndCounted, Priority.ALWAYS);

        Button fix = new Button("Поправи количество");
        fix.setOnAction(e -> fixSelected());
        Button reason = new Button("Причина / бележка");
        reason.setOnAction(e -> reasonForSelected());
        Button remove = new Button("Махни от описа");
        remove.setOnAction(e -> removeSelected());
        Button zero = new Button("Непреброените = 0");
        zero.setOnAction(e -> zeroUncounted());
        Button importButton = new Button("Внеси от файл");
        importButton.setTooltip(new Tooltip("CSV или текстов файл: код;количество[;зона] на ред. "
                + "Кодът е баркод или PLU. Един и същ код два пъти се събира."));
        importButton.setOnAction(e -> importFromFile());
        Button sheet = new Button("Бланка (PDF)");
        sheet.setTooltip(new Tooltip("Описът за печат - артикулите по групи с празна колона за броене."));
        // Without an open take the path contains "//", which openPdf treats as nothing to open.
        sheet.setOnAction(e -> openPdf("/api/inventory/stock-takes/"
                + (current == null ? "" : current.id()) + "/sheet/pdf", "blanka-"));
        Button reload = new Button("Обнови");
        reload.setOnAction(e -> {
            if (current != null) {
                // A manual reload reports errors, unlike the quiet background refresh.
                loadDetail(current.id(), true);
            }
        });
        // Counting ends with the manager's review.
        Button submit = new Button("Изпрати за преглед");
        submit.getStyleClass().add("accent");
        submit.setTooltip(new Tooltip(
                "Всичко е преброено: управителят вижда разликите и одобрява."));
        submit.setOnAction(e -> submitForReview());

        // FlowPane lets the action row wrap onto a second line on small screens
        // instead of pushing buttons off the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        FlowPane actions = new FlowPane(6, 6, fix, reason, remove, zero, importButton, sheet, reload);
        actions.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(actions, Priority.ALWAYS);
        HBox actionRow = new HBox(6, actions, submit);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        // The order here is the vertical order of the count pane.
        countPane.getChildren().setAll(countTitle, countSubtitle, returnedLabel,
                progressRow, scanRow, filterRow, tableAndCounted, actionRow);
    }

    /**
     * A toggle group lets the user click the selected chip off; the handler selects it again, so
     * the table always has an active filter.
     */
    private ToggleButton filterToggle(String text, LineFilter filter) {
        ToggleButton button = new ToggleButton(text);
        button.setToggleGroup(lineFilterGroup);
        button.setOnAction(e -> {
            if (!button.isSelected()) {
                button.setSelected(true); // one always selected - the table shows something
            }
            lineFilter = filter;
            applyLineFilter();
        });
        return button;
    }

    private void buildLineTable() {
        lineTablePlaceholder.setWrapText(true);   // a long empty message wraps instead of widening the table
        lineTable.setPlaceholder(lineTablePlaceholder);

        lineTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // A pending recount takes precedence over the tick, so a counted line waiting for control
        // shows the warning.
        TableColumn<StockTakeDtos.Line, String> done = column("", 34,
                l -> l.recountPending() ? "⚠" : (l.counted() ? "✓" : ""));
        // The progress marker column never squeezes away on narrow panes.
        done.setMinWidth(34);
        done.setStyle("-fx-alignment: CENTER; -fx-text-fill: " + GREEN + "; -fx-font-weight: bold;");
        TableColumn<StockTakeDtos.Line, String> name = column("Артикул", 220,
                l -> l.articleName() + (l.recountPending() ? "   (контролно броене от друг оператор)" : ""));
        TableColumn<StockTakeDtos.Line, String> group = column("Група", 100,
                l -> nullToEmpty(l.groupName()));
        TableColumn<StockTakeDtos.Line, String> plu = column("PLU", 55,
                l -> l.pluCode() == null ? "" : String.valueOf(l.pluCode()));
        TableColumn<StockTakeDtos.Line, String> barcode = column("Баркод", 125,
                l -> nullToEmpty(l.barcode()));
        TableColumn<StockTakeDtos.Line, String> unit = column("Мярка", 55,
                l -> l.weighted() ? "кг." : "бр.");
        TableColumn<StockTakeDtos.Line, String> counted = column("Преброено", 85,
                l -> l.counted() ? qty(l.countedQuantity()) : "");
        counted.setStyle("-fx-alignment: CENTER-RIGHT; -fx-font-weight: bold;");

        lineTable.getColumns().setAll(List.of(done, name, group, plu, barcode, unit, counted));

        // Double-clicking a row opens the fix dialog for that line.
        lineTable.setRowFactory(tv -> {
            TableRow<StockTakeDtos.Line> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    fixLine(row.getItem());
                }
            });
            return row;
        });
        // Only non-null selections are remembered, so a selection cleared by a filter change or
        // reload keeps the last pick.
        lineTable.getSelectionModel().selectedItemProperty().addListener((obs, old, line) -> {
            if (line != null) {
                lastPicked = line;
            }
        });
    }

    private void buildCountedList() {
        countedList.setPrefWidth(330);
        countedList.setMinWidth(260);
        countedList.setPlaceholder(new Label("Още нищо не е преброено."));
        // Each cell shows the name with the bold amount on top, and a muted second line with time,
        // counter, zones, recounter and reason. Empty parts are left out.
        countedList.setCellFactory(list -> new WrappingCell<>() {
            @Override
            protected void updateItem(StockTakeDtos.Line item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                // Name and amount on the first line, time, counter, zones and
                // reason on the second.
                Label name = new Label("✓ " + item.articleName());
                name.getStyleClass().add("kpi");
                name.setWrapText(true);
                name.setMaxWidth(Double.MAX_VALUE);
                Label amount = new Label(qty(item.countedQuantity()) + (item.weighted() ? " кг." : " бр."));
                amount.setStyle("-fx-font-weight: bold; -fx-text-fill: " + GREEN + ";");
                amount.setMinWidth(Region.USE_PREF_SIZE);
                HBox.setHgrow(name, Priority.ALWAYS);
                HBox top = new HBox(6, name, amount);
                top.setAlignment(Pos.CENTER_LEFT);
                // Example: counted at 10:42:05 by Ivan in "rack 3", no recount or reason, gives
                // "10:42:05  ·  Ivan  ·  rack 3".
                String detail = (item.countedAt() == null ? "" : TIME.format(item.countedAt().atZone(ZoneId.systemDefault())) + "  ·  ")
                        + nullToEmpty(item.countedBy())
                        + (item.zoneSummary() == null ? "" : "  ·  " + item.zoneSummary())
                        + (item.recountDone() ? "  ·  контролно от " + nullToEmpty(item.recountedBy()) : "")
                        + (item.reasonLabel() == null ? "" : "  ·  " + item.reasonLabel());
                Label who = new Label(detail);
                who.setWrapText(true);
                who.getStyleClass().add("text-muted");
                who.setStyle("-fx-font-size: 11px;");
                VBox box = new VBox(1, top, who);
                box.setMaxWidth(Double.MAX_VALUE);
                setGraphic(box);
                setText(null);
            }
        });
        // Double-click reads the list's selected item and opens the same fix dialog as the table.
        countedList.setOnMouseClicked(e -> {
            StockTakeDtos.Line line = countedList.getSelectionModel().getSelectedItem();
            if (e.getClickCount() == 2 && line != null) {
                fixLine(line);
            }
        });
        countedList.getSelectionModel().selectedItemProperty().addListener((obs, old, line) -> {
            if (line != null) {
                lastPicked = line;
            }
        });
    }

    /**
     * With showErrors false a failure is silent; every call shown here passes true.
     */
    private void loadDetail(UUID id, boolean showErrors) {
        runAsync(
                () -> api.get("/api/inventory/stock-takes/" + id, StockTakeDtos.Detail.class),
                this::showDetail,
                error -> {
                    if (showErrors) {
                        showStatus(error, true);
                    }
                });
    }

    /**
     * The single place where a loaded Detail is shown. A take in review goes to the review pane. A
     * finished take clears current and loads its report, because a count or submit may have closed
     * it. Only an in-progress take reaches the count pane below.
     */
    private void showDetail(StockTakeDtos.Detail detail) {
        if (detail.inReview()) {
            showReview(detail);
            return;
        }
        if (!detail.inProgress()) {
            current = null;
            loadReport(detail.id());
            return;
        }

        // Keep the selections when the same sheet reloads; reset the inputs
        // when another stock take opens.
        boolean sameSheet = current != null && current.id().equals(detail.id());
        // Both selections are captured before setAll replaces the rows, which clears them.
        StockTakeDtos.Line selected = lineTable.getSelectionModel().getSelectedItem();
        StockTakeDtos.Line selectedCounted = countedList.getSelectionModel().getSelectedItem();

        current = detail;
        report = null;
        if (!sameSheet) {
            replaceCheck.setSelected(false);
            quantityField.setText("1");
            lastPicked = null;
            photoView.setVisible(false); // no stale photo from another take
            photoView.setManaged(false);
        } else if (lastPicked != null) {
            UUID picked = lastPicked.articleId();
            // Swaps the picked line for the fresh object of the same article; if the line has left
            // the sheet, lastPicked becomes null.
            lastPicked = detail.lines().stream().filter(l -> l.articleId().equals(picked)).findFirst().orElse(null);
        }

        countTitle.setText((detail.notes() != null ? detail.notes() : "Инвентаризация")
                + StockTakeCodes.suffix(detail.code()));
        // A null text means the take was not returned for counting, and the label is hidden.
        String returned = StockTakeCodes.returnedText(detail);
        returnedLabel.setText(returned);
        returnedLabel.setVisible(returned != null);
        returnedLabel.setManaged(returned != null);
        // Example: a percent of 10 and a value of 20 give "... контролно броене при разлика над
        // 10% / 20,00 €". With only one threshold set, the other part and the slash are left out.
        countSubtitle.setText("Започната от " + nullToDash(detail.startedBy())
                + " на " + format(detail.startedAt())
                // The control recount thresholds, when set.
                + (detail.reviewThresholdPercent() == null && detail.reviewThresholdValue() == null
                ? "" : "  ·  контролно броене при разлика над "
                + (detail.reviewThresholdPercent() != null ? qty(detail.reviewThresholdPercent()) + "%" : "")
                + (detail.reviewThresholdPercent() != null && detail.reviewThresholdValue() != null ? " / " : "")
                + (detail.reviewThresholdValue() != null ? money(detail.reviewThresholdValue()) + " €" : ""))
                + "  ·  наличността по система се вижда при прегледа");
        // Guards an empty sheet, which would otherwise divide by zero. Example: 12 of 40 counted
        // gives 0.3.
        progressBar.setProgress(detail.totalLines() == 0 ? 0 : (double) detail.countedLines() / detail.totalLines());
        int left = detail.totalLines() - detail.countedLines();
        progressLabel.setText("Преброени " + detail.countedLines() + " от " + detail.totalLines()
                + (detail.recountPendingLines() > 0
                ? "  ·  " + detail.recountPendingLines() + " за контролно броене" : "")
                + (left > 0 ? "  ·  остават " + left : "  ·  всичко е преброено"));

        // The recount filter appears only when something is waiting.
        recountToggle.setVisible(detail.recountPendingLines() > 0);
        recountToggle.setManaged(detail.recountPendingLines() > 0);
        if (detail.recountPendingLines() == 0 && lineFilter == LineFilter.RECOUNT) {
            lineFilter = LineFilter.UNCOUNTED;
            lineFilterGroup.getToggles().get(0).setSelected(true);
        }

        lineRows.setAll(detail.lines().stream()
                .sorted(Comparator.comparing(StockTakeDtos.Line::articleName, String.CASE_INSENSITIVE_ORDER))
                .toList());
        // Lines without countedAt sort as the epoch and so end up last.
        countedRows.setAll(detail.lines().stream()
                .filter(StockTakeDtos.Line::counted)
                .sorted(Comparator.<StockTakeDtos.Line, Instant>comparing(
                        l -> l.countedAt() == null ? Instant.EPOCH : l.countedAt()).reversed())
                .toList());
        countedTitle.setText("Преброени (" + countedRows.size() + ")");

        // The filter is applied before the selections are restored, so only visible lines get
        // reselected. Restoring does not scroll, so a background reload does not move the view.
        applyLineFilter();
        if (selected != null) {
            selectLine(selected.articleId(), false);
        }
        if (selectedCounted != null) {
            selectCounted(selectedCounted.articleId(), false);
        }

        // The pane is shown, and the scan field focused after layout, only when the count pane was
        // not already showing; a reload of the same sheet does not steal focus.
        if (split.getDetail() != countPane) {
            split.show(countPane);
            Platform.runLater(scanField::requestFocus);
        }
    }

    /**
     * The placeholder text is chosen in this order: empty sheet, everything counted under the
     * uncounted chip, no recounts under the recount chip, otherwise no search match. Under ALL or
     * COUNTED an empty table therefore always reads as a failed search.
     */
    private void applyLineFilter() {
        boolean anyUncounted = lineRows.stream().anyMatch(l -> !l.counted() && !l.recountPending());
        lineTablePlaceholder.setText(lineRows.isEmpty()
                ? "Описът е празен - сканирай артикул, за да го добавиш."
                : (lineFilter == LineFilter.UNCOUNTED && !anyUncounted)
                ? ALL_COUNTED_TEXT
                : (lineFilter == LineFilter.RECOUNT
                ? "Няма артикули за контролно броене."
                : "Няма артикули, които да отговарят на търсенето."));
        // Name and group are compared in lower case with Locale.ROOT; PLU and barcode are matched
        // as typed.
        String needle = lineFilterField.getText() == null
                ? "" : lineFilterField.getText().trim().toLowerCase(Locale.ROOT);
        visibleLines.setPredicate(line -> {
            // The status test runs first; a line that passes falls through to the text search.
            switch (lineFilter) {
                case UNCOUNTED -> {
                    if (line.counted() || line.recountPending()) {
                        return false; // waiting on another operator is not countable here
                    }
                }
                case RECOUNT -> {
                    if (!line.recountPending()) {
                        return false;
                    }
                }
                case COUNTED -> {
                    if (!line.counted()) {
                        return false;
                    }
                }
                default -> {
                    // ALL
                }
            }
            if (needle.isEmpty()) {
                return true;
            }
            return (line.articleName() != null && line.articleName().toLowerCase(Locale.ROOT).contains(needle))
                    || (line.pluCode() != null && String.valueOf(line.pluCode()).contains(needle))
                    || (line.barcode() != null && line.barcode().contains(needle))
                    || (line.groupName() != null && line.groupName().toLowerCase(Locale.ROOT).contains(needle));
        });
    }

    /**
     * Selects the first counted line of that article and does nothing if it is not counted.
     */
    private void selectCounted(UUID articleId, boolean scroll) {
        for (StockTakeDtos.Line line : countedRows) {
            if (line.articleId().equals(articleId)) {
                countedList.getSelectionModel().select(line);
                if (scroll) {
                    countedList.scrollTo(line);
                }
                return;
            }
        }
    }

    /**
     * Searches only the visible lines, so a line hidden by the filter or search is never selected.
     */
    private void selectLine(UUID articleId, boolean scroll) {
        for (StockTakeDtos.Line line : visibleLines) {
            if (line.articleId().equals(articleId)) {
                lineTable.getSelectionModel().select(line);
                if (scroll) {
                    lineTable.scrollTo(line);
                }
                return;
            }
        }
    }

    // -- scanning and counting ---------------------------------------------

    private void onScan() {
        if (current == null) {
            return;
        }
        ScanInput input = ScanInput.parse(scanField.getText());
        if (input == null) {
            // A null parse with non-blank text means a bad "*" prefix; a blank field is ignored
            // quietly.
            if (scanField.getText() != null && !scanField.getText().isBlank()) {
                showStatus("Пред „*“ трябва да има количество, по-голямо от 0 (напр. 12*код).", true);
                Beeper.error();
            }
            return;
        }

        // Example: "12*code" gives 12 and counts as typed. No prefix with the field at "1" gives 1
        // and counts as not typed; the field at "0,5" gives 0.5 and counts as typed.
        BigDecimal quantity = input.quantity() != null ? input.quantity() : ScanInput.parseQuantity(quantityField.getText());
        boolean quantityTyped = input.quantity() != null
                || (quantity != null && quantity.compareTo(BigDecimal.ONE) != 0);
        // Negative quantities are always refused; zero only passes while "replace" is checked, so
        // a zero can correct a count but never be added.
        if (quantity == null || quantity.signum() < 0 || (quantity.signum() == 0 && !replaceCheck.isSelected())) {
            showStatus("Количеството трябва да е число, по-голямо от 0 "
                    + "(за поправка на 0 - отметни „Замени“).", true);
            Beeper.error();
            return;
        }

        // Copied into an effectively final variable for the lambda.
        BigDecimal finalQuantity = quantity;
        resolveArticle(input, article -> {
            BigDecimal q = finalQuantity;
            // A weighed article without a typed quantity: ask how many kg there are.
            if (article.weighted() && !quantityTyped && !replaceCheck.isSelected()) {
                Optional<BigDecimal> weight = askQuantity("Тегло",
                        "Колко кг „" + article.name() + "“ има тук?", null);
                if (weight.isEmpty()) {
                    return; // cancelled - the scan stays in the field
                }
                q = weight.get();
            }
            // The add flag is the inverse of the replace box.
            count(article.id(), article.name(), q, !replaceCheck.isSelected());
        });
    }

    /** Resolves a scanned or typed code to an article: the sheet's own lines
     * first, then barcode, PLU (short numbers) and finally a name search. */
    private void resolveArticle(ScanInput input, java.util.function.Consumer<Found> onFound) {
        String code = input.code();
        if (current != null) {
            for (StockTakeDtos.Line line : current.lines()) {
                if (code.equals(line.barcode())
                        || (line.pluCode() != null && code.equals(String.valueOf(line.pluCode())))) {
                    // A local match calls onFound at once; server matches call it later on the FX
                    // thread.
                    onFound.accept(Found.of(line));
                    return;
                }
            }
        }
        if (!input.numeric()) {
            // Not a number - search by name.
            searchByName(code, onFound);
            return;
        }

        // Any failure of the barcode lookup, whatever its cause, moves on to the next step.
        runAsync(
                () -> api.get("/api/products/by-barcode/" + encode(code), ArticleResponse.class),
                article -> onFound.accept(Found.of(article)),
                barcodeError -> {
                    if (code.length() <= 9) { // a short number may be a PLU
                        runAsync(
                                () -> api.get("/api/products/by-plu/" + code, ArticleResponse.class),
                                article -> onFound.accept(Found.of(article)),
                                pluError -> searchByName(code, onFound));
                    } else {
                        searchByName(code, onFound);
                    }
                });
    }

    /**
     * No result reports an error, beeps and selects the scan text so the next scan overwrites it.
     * One result is used directly. Several open a picker, and cancelling the picker counts
     * nothing.
     */
    private void searchByName(String term, java.util.function.Consumer<Found> onFound) {
        runAsync(
                () -> (List<ArticleResponse>) api.get("/api/products/search-by-name-or-barcode?q=" + encode(term), listOf(ArticleResponse.class)),
                results -> {
                    if (results.isEmpty()) {
                        showStatus("Няма артикул с баркод, PLU или име „" + term + "“.", true);
                        Beeper.error();
                        scanField.selectAll();
                    } else if (results.size() == 1) {
                        onFound.accept(Found.of(results.get(0)));
                    } else {
                        pickArticle(results).map(Found::of).ifPresent(onFound);
                    }
                });
    }

    /**
     * Preselects the first match. A double-click sets the result and closes, OK returns the
     * selection, and cancel returns empty.
     */
    private Optional<ArticleResponse> pickArticle(List<ArticleResponse> matches) {
        Dialog<ArticleResponse> dialog = new Dialog<>();
        dialog.setTitle("Избери артикул");
        dialog.setHeaderText("Няколко артикула отговарят - кой броиш?");
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }

        ListView<ArticleResponse> list = new ListView<>(FXCollections.observableArrayList(matches));
        list.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                // Only the first barcode is shown next to the name and PLU.
                setText(empty || item == null ? null
                        : item.name()
                        + (item.pluCode() != null ? "   PLU " + item.pluCode() : "")
                        + (item.barcodes() != null && !item.barcodes().isEmpty() ? "   " + item.barcodes().get(0) : ""));
            }
        });
        list.setPrefSize(460, 300);
        list.getSelectionModel().select(0);
        list.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && list.getSelectionModel().getSelectedItem() != null) {
                dialog.setResult(list.getSelectionModel().getSelectedItem());
                dialog.close();
            }
        });
        dialog.getDialogPane().setContent(list);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.setResultConverter(b -> b == ButtonType.OK ? list.getSelectionModel().getSelectedItem() : null);
        return dialog.showAndWait();
    }

    /** Counts one article into the current stock take: adds to or replaces its quantity. */
    private void count(UUID articleId, String name, BigDecimal quantity, boolean add) {
        count(new StockTakeDtos.CountRequest(articleId, quantity, add, blankToNull(zoneField.getText())),
                name, add ? "+" + qty(quantity) : "= " + qty(quantity));
    }

    /** Posts one count request into the current take, then resets the
     * scan field and shows the result. */
    private void count(StockTakeDtos.CountRequest request, String name, String what) {
        StockTakeDtos.Detail before = current;
        if (before == null) {
            return;
        }
        // Checked before posting, so the message can say the article was not on the sheet and was
        // added.
        boolean onSheet = before.lines().stream().anyMatch(l -> l.articleId().equals(request.articleId()));

        runAsync(
                () -> api.post("/api/inventory/stock-takes/" + before.id() + "/counts", request,
                        StockTakeDtos.Detail.class),
                detail -> {
                    StockTakeDtos.Line line = detail.lines().stream()
                            .filter(l -> l.articleId().equals(request.articleId()))
                            .findFirst().orElse(null);
                    // The reported total comes from the returned sheet, not from adding locally.
                    String total = line == null ? "" : qty(line.countedQuantity());
                    showStatus(name + ": " + what + ", общо " + total
                                    + (onSheet ? "" : " - не беше в описа и е добавен.")
                                    + (line != null && line.recountDone()
                                    ? " Контролното броене е направено." : ""),
                            false);
                    // A distinct beep tells the counter an off-sheet article was added.
                    if (onSheet) {
                        Beeper.success();
                    } else {
                        Beeper.notice();
                    }
                    showPhoto(request.articleId());
                    // Reset the inputs for the next scan; the zone stays.
                    scanField.clear();
                    quantityField.setText("1");
                    replaceCheck.setSelected(false);
                    showDetail(detail);
                    // Selects and scrolls to the just-counted article at the top of the counted
                    // list.
                    selectCounted(request.articleId(), true);
                    scanField.requestFocus();
                },
                error -> {
                    showStatus(error, true);
                    Beeper.error();
                    scanField.selectAll();
                    scanField.requestFocus();
                });
    }

    /** Shows the product photo of the just-counted article, or hides the
     * view when it has none. */
    private void showPhoto(UUID articleId) {
        runAsync(
                () -> api.getBytes("/api/products/" + articleId + "/image"),
                bytes -> {
                    photoView.setImage(new Image(new ByteArrayInputStream(bytes)));
                    photoView.setVisible(true);
                    photoView.setManaged(true);
                },
                error -> {
                    photoView.setVisible(false);
                    photoView.setManaged(false);
                });
    }

    /** Batch-level count of the selected article: every batch gets its own
     * quantity, empty = 0. */
    private void countByBatches() {
        if (current == null) {
            return;
        }
        StockTakeDtos.Line line = lastPicked;
        if (line == null) {
            showStatus("Избери артикула от описа (или го сканирай веднъж) и после „По партиди“.", true);
            return;
        }
        UUID stockTakeId = current.id();
        runAsync(
                () -> (List<StockTakeDtos.CountableBatch>) api.get("/api/inventory/stock-takes/" + stockTakeId
                        + "/articles/" + line.articleId() + "/batches", listOf(StockTakeDtos.CountableBatch.class)),
                batches -> showBatchDialog(line, batches));
    }

    /**
     * Row 0 holds headers, then one row per batch with a field whose index in fields matches the
     * batch's index in batches. A note follows when there are no batches, and the last row takes
     * the quantity belonging to no batch.
     */
    private void showBatchDialog(StockTakeDtos.Line line, List<StockTakeDtos.CountableBatch> batches) {
        Dialog<StockTakeDtos.CountRequest> dialog = new Dialog<>();
        dialog.setTitle("По партиди");
        dialog.setHeaderText("„" + line.articleName() + "“ - колко има във всяка партида?"
                + (line.weighted() ? " (кг)" : ""));
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(6);
        grid.add(header("Партида"), 0, 0);
        grid.add(header("Срок на годност"), 1, 0);
        grid.add(header("Доставена"), 2, 0);
        grid.add(header("Намерено"), 3, 0);
        List<TextField> fields = new ArrayList<>();
        int row = 1;
        for (StockTakeDtos.CountableBatch batch : batches) {
            grid.add(new Label(batch.batchNumber()
                    + (batch.supplierBatchReference() == null ? "" : " / " + batch.supplierBatchReference())), 0, row);
            grid.add(new Label(batch.expiryDate() == null ? "-" : DAY.format(batch.expiryDate())), 1, row);
            grid.add(new Label(batch.deliveryDate() == null ? "-" : DAY.format(batch.deliveryDate().atZone(ZoneId.systemDefault()))), 2, row);
            TextField field = new TextField();
            field.setPrefWidth(80);
            field.setPromptText("0");
            fields.add(field);
            grid.add(field, 3, row);
            row++;
        }
        if (batches.isEmpty()) {
            grid.add(new Label("Системата не знае за партида с наличност - въведи всичко като „без партида“."),
                    0, row++, 4, 1);
        }
        // Quantity that belongs to no known batch.
        TextField unassigned = new TextField();
        unassigned.setPrefWidth(80);
        unassigned.setPromptText("0");
        grid.add(new Label("Без партида (без етикет, незаприходена доставка)"), 0, row, 3, 1);
        grid.add(unassigned, 3, row);

        Label hint = new Label("Всяка партида трябва да е преброена - празно означава 0. "
                + "Празната изтекла партида се отписва, а прясната се коригира отделно.");
        hint.setWrapText(true);
        hint.setMaxWidth(520);
        hint.getStyleClass().add("text-muted");

        VBox content = new VBox(8, grid, hint);
        content.setPadding(new Insets(4));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button ok = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // The first batch field with non-blank text that will not parse takes the focus and keeps
        // the dialog open; blank fields mean zero.
        ok.addEventFilter(ActionEvent.ACTION, e -> {
            for (TextField field : fields) {
                if (!field.getText().isBlank() && ScanInput.parseQuantity(field.getText()) == null) {
                    e.consume();
                    field.requestFocus();
                    return;
                }
            }
            if (!unassigned.getText().isBlank() && ScanInput.parseQuantity(unassigned.getText()) == null) {
                e.consume();
                unassigned.requestFocus();
            }
        });

        // Blank batch fields become zero and a blank unassigned field becomes null. Without
        // batches the request is a plain replacing count of the unassigned quantity, or zero.
        // Otherwise it carries per-batch counts with no total quantity or add flag.
        dialog.setResultConverter(button -> {
            if (button != ButtonType.OK) {
                return null;
            }
            List<StockTakeDtos.BatchCount> counts = new ArrayList<>();
            for (int i = 0; i < batches.size(); i++) {
                BigDecimal q = fields.get(i).getText().isBlank()
                        ? BigDecimal.ZERO : ScanInput.parseQuantity(fields.get(i).getText());
                counts.add(new StockTakeDtos.BatchCount(batches.get(i).batchId(), q));
            }
            BigDecimal extra = unassigned.getText().isBlank()
                    ? null : ScanInput.parseQuantity(unassigned.getText());
            if (counts.isEmpty()) {
                // No known batches: the whole quantity replaces the article's count.
                return new StockTakeDtos.CountRequest(line.articleId(),
                        extra == null ? BigDecimal.ZERO : extra, false, blankToNull(zoneField.getText()));
            }
            return new StockTakeDtos.CountRequest(line.articleId(), null, null,
                    blankToNull(zoneField.getText()), counts, extra);
        });
        // The request goes through the same count path as a scan, with "по партиди" as the amount
        // text.
        dialog.showAndWait().ifPresent(request ->
                count(request, line.articleName(), "по партиди"));
    }

    private static Label header(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("kpi");
        return label;
    }

    private static Label subHeading(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("title-4");
        label.setWrapText(true);                 // headings wrap instead of widening
        return label;
    }

    // -- line fixes and exceptions -------------------------------------------

    private void fixSelected() {
        StockTakeDtos.Line line = lastPicked;
        if (line == null) {
            showStatus("Избери ред от описа.", true);
            return;
        }
        fixLine(line);
    }

    /**
     * Both branches replace the count. A line waiting for control asks blindly with an empty
     * field; an ordinary fix pre-fills the current count when there is one.
     */
    private void fixLine(StockTakeDtos.Line line) {
        if (current == null) {
            return;
        }
        if (line.recountPending()) {
            // Blind recount: the first count is not shown.
            askQuantity("Контролно броене", "Колко „" + line.articleName() + "“ има общо? "
                            + "(броиш отново, без да знаеш първото число)"
                            + (line.weighted() ? " (кг)" : ""), null)
                    .ifPresent(q -> count(line.articleId(), line.articleName(), q, false));
            return;
        }
        askQuantity("Поправка", "Колко „" + line.articleName() + "“ има общо?"
                        + (line.weighted() ? " (кг)" : ""),
                line.counted() ? line.countedQuantity() : null)
                .ifPresent(q -> count(line.articleId(), line.articleName(), q, false));
    }

    private void reasonForSelected() {
        StockTakeDtos.Line line = lastPicked;
        if (line == null || current == null) {
            showStatus("Избери ред от описа.", true);
            return;
        }
        // The dialog patches the take that is open now.
        reasonDialog(line, current.id());
    }

    /**
     * Preselects the line's stored reason, and "clear" can send none. A blank note is sent as
     * null, otherwise trimmed. The patch returns the sheet, and showDetail routes it, so an edit
     * made during review stays in the review pane.
     */
    private void reasonDialog(StockTakeDtos.Line line, UUID stockTakeId) {
        Dialog<StockTakeDtos.UpdateLineRequest> dialog = new Dialog<>();
        dialog.setTitle("Причина за разликата");
        dialog.setHeaderText("„" + line.articleName() + "“"
                + (line.difference() != null ? " - разлика " + signedQty(line.difference()) : ""));
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }

        ComboBox<StockTakeDtos.Reason> reasons = new ComboBox<>(
                FXCollections.observableArrayList(StockTakeDtos.Reason.ALL));
        reasons.setPromptText("без причина");
        reasons.setPrefWidth(280);
        if (line.reasonCode() != null) {
            reasons.setValue(StockTakeDtos.Reason.byCode(line.reasonCode()));
        }
        Button clear = new Button("Изчисти");
        clear.setOnAction(e -> reasons.setValue(null));

        TextArea note = new TextArea(line.note() == null ? "" : line.note());
        note.setPromptText("бележка - напр. 3 бр. със смачкана опаковка");
        note.setPrefRowCount(3);
        note.setWrapText(true);

        HBox reasonRow = new HBox(6, new Label("Причина:"), reasons, clear);
        reasonRow.setAlignment(Pos.CENTER_LEFT);
        VBox content = new VBox(8, reasonRow, new Label("Бележка:"), note);
        content.setPadding(new Insets(4));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.setResultConverter(b -> b == ButtonType.OK
                ? new StockTakeDtos.UpdateLineRequest(
                reasons.getValue() == null ? null : reasons.getValue().code(),
                blankToNull(note.getText()))
                : null);
        dialog.showAndWait().ifPresent(request -> runAsync(
                () -> api.patch("/api/inventory/stock-takes/" + stockTakeId
                                + "/lines/" + line.articleId(), request, StockTakeDtos.Detail.class),
                detail -> {
                    showStatus("Записано.", false);
                    showDetail(detail);
                }));
    }

    private void removeSelected() {
        StockTakeDtos.Line line = lastPicked;
        if (line == null || current == null) {
            showStatus("Избери ред от описа.", true);
            return;
        }
        // A counted line stays on the sheet - its quantity gets fixed instead.
        if (line.counted() || line.recountPending()) {
            showStatus("„" + line.articleName() + "“ вече е преброен и отразен в наличността - "
                    + "не може да се махне. Ако бройката е грешна, поправи я.", true);
            return;
        }
        if (!confirm("Махни от описа", "Да се махне ли „" + line.articleName()
                + "“ от тази инвентаризация?\n\nНаличността му остава, каквато е - "
                + "просто няма да се брои сега.")) {
            return;
        }
        // The id is captured before the confirm dialog's answer triggers the call.
        UUID id = current.id();
        runAsync(
                () -> api.delete("/api/inventory/stock-takes/" + id + "/lines/" + line.articleId(),
                        null, StockTakeDtos.Detail.class),
                detail -> {
                    showStatus("„" + line.articleName() + "“ е махнат от описа.", false);
                    showDetail(detail);
                });
    }

    private void zeroUncounted() {
        if (current == null) {
            return;
        }
        // Same definition as the uncounted filter: lines waiting for a recount are not zeroed. The
        // count taken here is the number shown in the confirm and in the success message.
        long uncounted = current.lines().stream().filter(l -> !l.counted() && !l.recountPending()).count();
        if (uncounted == 0) {
            showStatus("Няма непреброени артикули.", false);
            return;
        }
        if (!confirm("Непреброените = 0", uncounted + (uncounted == 1
                ? " артикул не е преброен"
                : " артикула не са преброени") + ".\n\n"
                + "Да се запишат ли с 0? Това означава „търсихме - няма“: наличността им "
                + "става 0 и всичко, което системата очаква, излиза като липса.\n\n"
                + "Ако само не искаш да ги броиш сега, махни ги от описа вместо това.")) {
            return;
        }
        UUID id = current.id();
        runAsync(
                () -> api.post("/api/inventory/stock-takes/" + id + "/zero-uncounted",
                        null, StockTakeDtos.Detail.class),
                detail -> {
                    showStatus(uncounted + " непреброени са записани с 0.", false);
                    showDetail(detail);
                });
    }

    /**
     * Reads the whole file on the FX thread before any call; a read error stops the import with a
     * banner message. The server parses the text and returns the updated sheet with counts of
     * imported articles and skipped rows.
     */
    private void importFromFile() {
        if (current == null) {
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Файл с преброени количества");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV / текст", "*.csv", "*.txt"),
                new FileChooser.ExtensionFilter("Всички файлове", "*.*"));
        var file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) {
            return;
        }
        String content;
        try {
            content = readText(file.toPath());
        } catch (Exception e) {
            showStatus("Файлът не можа да се прочете: " + e.getMessage(), true);
            return;
        }
        UUID id = current.id();
        String zone = blankToNull(zoneField.getText()); // imported counts get the zone from the zone field
        banner.progress("Внасяне на " + file.getName() + "…");
        runAsync(
                () -> api.post("/api/inventory/stock-takes/" + id + "/counts/import",
                        new StockTakeDtos.ImportRequest(content, zone), StockTakeDtos.ImportResponse.class),
                result -> {
                    // The summary is shown as an error when rows were skipped. Problem rows get a
                    // read-only list sized to at most 12 rows; 3 problems give 4.
                    showDetail(result.stockTake());                  // the sheet first, the problems after
                    String summary = "Внесени " + result.importedArticles()
                            + (result.importedArticles() == 1 ? " артикул" : " артикула")
                            + (result.skippedRows() > 0 ? ", пропуснати " + result.skippedRows() + " реда" : "") + ".";
                    showStatus(summary, result.skippedRows() > 0);
                    if (!result.problems().isEmpty()) {
                        TextArea problems = new TextArea(String.join("\n", result.problems()));
                        problems.setEditable(false);
                        problems.setWrapText(true);
                        problems.setPrefRowCount(Math.min(12, result.problems().size() + 1));
                        Alert alert = new Alert(Alert.AlertType.WARNING, "", ButtonType.OK);
                        alert.setTitle("Внасяне от файл");
                        alert.setHeaderText(summary + " Редовете, които не можаха да се използват:");
                        alert.getDialogPane().setContent(problems);
                        if (getScene() != null) {
                            alert.initOwner(getScene().getWindow());
                        }
                        alert.showAndWait();
                    }
                });
    }

    /** Reads the file as UTF-8 (dropping a BOM), falling back to windows-1251. */
    static String readText(java.nio.file.Path path) throws java.io.IOException {
        byte[] bytes = Files.readAllBytes(path);
        try {
            CharBuffer decoded = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
            String text = decoded.toString();
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (CharacterCodingException notUtf8) {
            return new String(bytes, Charset.forName("windows-1251"));
        }
    }

    // -- review -------------------------------------------------------------

    /** Sends a fully counted sheet for the manager's review; explains what is
     * missing instead when it cannot be sent yet. */
    private void submitForReview() {
        if (current == null) {
            return;
        }
        long uncounted = current.lines().stream().filter(l -> !l.counted() && !l.recountPending()).count();
        if (current.totalLines() == 0) {
            showStatus("Описът е празен - няма какво да се изпрати. Сканирай поне един артикул.", true);
            return;
        }
        if (uncounted > 0) {
            Alert alert = new Alert(Alert.AlertType.WARNING, uncounted
                    + (uncounted == 1 ? " артикул още не е преброен." : " артикула още не са преброени.")
                    + "\n\nПреброй ги, запиши ги с 0 („Непреброените = 0“) или ги махни от описа - "
                    + "след това може да се изпрати за преглед.", ButtonType.OK);
            alert.setHeaderText("Не всичко е преброено");
            if (getScene() != null) {
                alert.initOwner(getScene().getWindow());
            }
            alert.showAndWait();
            lineFilter = LineFilter.UNCOUNTED;
            // The first toggle is the uncounted chip, so the user lands on what still needs
            // counting.
            lineFilterGroup.getToggles().get(0).setSelected(true);
            applyLineFilter();
            return;
        }
        if (current.recountPendingLines() > 0) {
            // Lines still waiting for a control recount by another operator.
            showStatus(current.recountPendingLines() + " артикула чакат контролно броене от друг оператор.", true);
            recountToggle.setSelected(true);
            lineFilter = LineFilter.RECOUNT;
            applyLineFilter();
            return;
        }
        if (!confirm("Изпращане за преглед", "Да се изпрати ли „"
                + (current.notes() != null ? current.notes() : "Инвентаризация") + "“ за преглед?\n\n"
                + "Броенето спира; управителят вижда разликите и одобрява или връща за броене - "
                + "в Контрол или в Управител.")) {
            return;
        }
        UUID id = current.id();
        runAsync(
                () -> api.post("/api/inventory/stock-takes/" + id + "/submit", null, StockTakeDtos.Detail.class),
                detail -> {
                    if (detail.inReview()) {
                        showStatus("Изпратена за преглед.", false);
                        // Reloading the list with this id reopens the take, which now routes to
                        // the review pane.
                        loadList(id);
                    } else {
                        // Differences over the threshold need a control recount;
                        // the sheet stays open, filtered to those lines.
                        showDetail(detail);
                        Alert alert = new Alert(Alert.AlertType.INFORMATION,
                                detail.recountPendingLines() + (detail.recountPendingLines() == 1
                                    ? " артикул е с разлика над прага и трябва да се преброи контролно"
                                    : " артикула са с разлика над прага и трябва да се преброят контролно")
                                + " - от ДРУГ оператор или от управител, "
                                + "без да вижда първото число.\n\n"
                                + "Те са във филтъра „За контрола“. След това изпрати за преглед отново.",
                                ButtonType.OK);
                        alert.setHeaderText("Контролно броене");
                        if (getScene() != null) {
                            alert.initOwner(getScene().getWindow());
                        }
                        alert.showAndWait();
                        recountToggle.setSelected(true);
                        lineFilter = LineFilter.RECOUNT;
                        applyLineFilter();
                    }
                });
    }

    private void buildReviewPane() {
        reviewTitle.getStyleClass().add("detail-title");
        reviewSubtitle.getStyleClass().add("text-muted");
        reviewSubtitle.setWrapText(true);
        reviewSubtitle.setMinHeight(Region.USE_PREF_SIZE);

        reviewShortage.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + RED + ";");
        reviewSurplus.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + GREEN + ";");
        reviewNet.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
        HBox totals = new HBox(24, reviewShortage, reviewSurplus, reviewNet, reviewCount);
        totals.setAlignment(Pos.CENTER_LEFT);
        reviewOnlyDifferences.setSelected(true); // the lines with a difference are what the review is about
        reviewOnlyDifferences.setOnAction(e -> applyReviewFilter());
        Button reason = new Button("Причина / бележка");
        // Acts on the review table's selection, not on lastPicked from the count pane.
        reason.setOnAction(e -> {
            StockTakeDtos.Line line = reviewTable.getSelectionModel().getSelectedItem();
            if (line == null || current == null) {
                showStatus("Избери ред.", true);
                return;
            }
            reasonDialog(line, current.id());
        });
        HBox tools = new HBox(8, reviewOnlyDifferences, reason);
        tools.setAlignment(Pos.CENTER_LEFT);

        reviewTable.setPlaceholder(new Label("Няма разлики - преброеното съвпада с наличността по система."));
        reviewTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        TableColumn<StockTakeDtos.Line, String> name = column("Артикул", 200, StockTakeDtos.Line::articleName);
        TableColumn<StockTakeDtos.Line, String> group = column("Група", 90, l -> nullToEmpty(l.groupName()));
        TableColumn<StockTakeDtos.Line, String> unit = column("Мярка", 50, l -> l.weighted() ? "кг." : "бр.");
        TableColumn<StockTakeDtos.Line, String> system = column("По система", 80, l -> qty(l.systemQuantity()));
        TableColumn<StockTakeDtos.Line, String> counted = column("Преброено", 80, l -> qty(l.countedQuantity()));
        TableColumn<StockTakeDtos.Line, String> difference = column("Разлика", 70, l -> signedQty(l.difference()));
        TableColumn<StockTakeDtos.Line, String> value = column("Стойност €", 85, l -> signedMoney(l.differenceValue()));
        // The first count and who made it, next to the final count.
        TableColumn<StockTakeDtos.Line, String> first = column("Първо броене", 100,
                l -> l.firstCountedQuantity() == null ? ""
                        : qty(l.firstCountedQuantity()) + " (" + nullToEmpty(l.firstCountedBy()) + ")");
        TableColumn<StockTakeDtos.Line, String> by = column("Преброил", 110,
                l -> nullToEmpty(l.countedBy())
                        + (l.recountDone() ? " / контролно " + nullToEmpty(l.recountedBy()) : ""));
        TableColumn<StockTakeDtos.Line, String> zones = column("Зони", 100, l -> nullToEmpty(l.zoneSummary()));
        TableColumn<StockTakeDtos.Line, String> reasonCol = column("Причина", 120, l -> nullToEmpty(l.reasonLabel()));
        TableColumn<StockTakeDtos.Line, String> note = column("Бележка", 160, l -> nullToEmpty(l.note()));
        for (TableColumn<StockTakeDtos.Line, String> c : List.of(system, counted)) {
            c.setStyle("-fx-alignment: CENTER-RIGHT;");
        }
        // Difference and value cells take their colour from the numeric field, not from the
        // formatted text.
        colorBySign(difference, StockTakeDtos.Line::difference);
        colorBySign(value, StockTakeDtos.Line::differenceValue);
        reviewTable.getColumns().setAll(List.of(name, group, unit, system, counted, difference, value,
                first, by, zones, reasonCol, note));

        reviewTable.setRowFactory(tv -> {
            TableRow<StockTakeDtos.Line> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty() && current != null) {
                    // Double-clicking a review row opens the reason dialog for the open take.
                    reasonDialog(row.getItem(), current.id());
                }
            });
            return row;
        });

        VBox.setVgrow(reviewTable, Priority.ALWAYS);
        reviewPane.getChildren().setAll(
                reviewTitle, reviewSubtitle, totals, tools, reviewTable);
    }

    /**
     * Totals are computed here from the lines. A negative value adds to shortages, zero and
     * positive values to surpluses, and null counts as zero. Example: values -12.50, +3 and null
     * give shortages "-12,50", surpluses "+3,00", total "-9,50".
     */
    private void showReview(StockTakeDtos.Detail detail) {
        current = detail;
        report = null;

        reviewTitle.setText((detail.notes() != null ? detail.notes() : "Инвентаризация")
                + StockTakeCodes.suffix(detail.code()) + "  ·  за преглед");
        reviewSubtitle.setText("Започната от " + nullToDash(detail.startedBy())
                + " на " + format(detail.startedAt())
                + "  ·  предадена от " + nullToDash(detail.submittedBy())
                + " на " + format(detail.submittedAt())
                + "  ·  " + (isManager()
                ? "прегледай в Контрол → Инвентаризации"
                : "при управителя за преглед - Контрол или Управител"));

        BigDecimal shortage = BigDecimal.ZERO;
        BigDecimal surplus = BigDecimal.ZERO;
        int withDifference = 0;
        for (StockTakeDtos.Line line : detail.lines()) {
            BigDecimal v = line.differenceValue() == null ? BigDecimal.ZERO : line.differenceValue();
            if (v.signum() < 0) {
                shortage = shortage.add(v);
            } else {
                surplus = surplus.add(v);
            }
            // Lines with a null or zero quantity difference do not count as differing.
            if (line.difference() != null && line.difference().signum() != 0) {
                withDifference++;
            }
        }
        reviewShortage.setText("Липси: " + signedMoney(shortage) + " €");
        reviewSurplus.setText("Излишъци: " + signedMoney(surplus) + " €");
        reviewNet.setText("Общо: " + signedMoney(shortage.add(surplus)) + " €");
        reviewCount.setText("С разлика: " + withDifference + " от " + detail.lines().size() + " артикула");

        // Largest shortage first.
        reviewRows.setAll(detail.lines().stream()
                .sorted(Comparator.<StockTakeDtos.Line, BigDecimal>comparing(
                        l -> l.differenceValue() == null ? BigDecimal.ZERO : l.differenceValue())
                        .thenComparing(l -> l.difference() == null ? BigDecimal.ZERO : l.difference())
                        .thenComparing(StockTakeDtos.Line::articleName, String.CASE_INSENSITIVE_ORDER))
                .toList());
        applyReviewFilter();
        split.show(reviewPane);
    }

    /**
     * With the box checked, only lines with a non-null, non-zero quantity difference stay visible.
     */
    private void applyReviewFilter() {
        boolean only = reviewOnlyDifferences.isSelected();
        visibleReviewRows.setPredicate(l -> !only
                || (l.difference() != null && l.difference().signum() != 0));
    }

    // -- report ---------------------------------------------------------------

    private void buildReportPane() {
        reportTitle.getStyleClass().add("detail-title");
        reportSubtitle.getStyleClass().add("text-muted");
        reportSubtitle.setWrapText(true);          // the report header wraps, never widens the pane
        reportSubtitle.setMinHeight(Region.USE_PREF_SIZE);

        shortageLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + RED + ";");
        surplusLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + GREEN + ";");
        netLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
        HBox totals = new HBox(24, shortageLabel, surplusLabel, netLabel, differencesLabel);
        totals.setAlignment(Pos.CENTER_LEFT);

        onlyDifferencesCheck.setSelected(true);
        onlyDifferencesCheck.setOnAction(e -> applyReportFilter());

        Button pdf = new Button("Отвори за печат (PDF)");
        // Without a report the path contains "//" and openPdf does nothing.
        pdf.setOnAction(e -> openPdf("/api/inventory/stock-takes/"
                + (report == null ? "" : report.stockTakeId()) + "/report/pdf", "inventarizaciya-"));
        Button csv = new Button("Excel (CSV)");
        csv.setOnAction(e -> exportCsv());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox tools = new HBox(8, onlyDifferencesCheck, spacer, csv, pdf);
        tools.setAlignment(Pos.CENTER_LEFT);

        reportTable.setPlaceholder(new Label("Няма разлики - преброеното съвпада с наличността по система."));
        reportTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        TableColumn<StockTakeDtos.ReportLine, String> name = reportColumn("Артикул", 200, StockTakeDtos.ReportLine::articleName);
        TableColumn<StockTakeDtos.ReportLine, String> group = reportColumn("Група", 90, l -> nullToEmpty(l.groupName()));
        TableColumn<StockTakeDtos.ReportLine, String> unit = reportColumn("Мярка", 50, l -> nullToEmpty(l.unitOfMeasure()));
        TableColumn<StockTakeDtos.ReportLine, String> price = reportColumn("Дост. цена с ДДС", 100, l -> money(l.unitPrice()));
        TableColumn<StockTakeDtos.ReportLine, String> system = reportColumn("По система", 80, l -> qty(l.systemQuantity()));
        TableColumn<StockTakeDtos.ReportLine, String> counted = reportColumn("Преброено", 80, l -> qty(l.countedQuantity()));
        TableColumn<StockTakeDtos.ReportLine, String> difference = reportColumn("Разлика", 70, l -> signedQty(l.difference()));
        TableColumn<StockTakeDtos.ReportLine, String> value = reportColumn("Стойност €", 85, l -> signedMoney(l.differenceValue()));
        // The first count and who made it, next to the counter.
        TableColumn<StockTakeDtos.ReportLine, String> first = reportColumn("Първо броене", 100,
                l -> l.firstCountedQuantity() == null ? ""
                        : qty(l.firstCountedQuantity()) + " (" + nullToEmpty(l.firstCountedBy()) + ")");
        TableColumn<StockTakeDtos.ReportLine, String> by = reportColumn("Преброил", 110, l -> nullToEmpty(l.countedBy()));
        // Reason and note are joined with "; " only when both are present.
        TableColumn<StockTakeDtos.ReportLine, String> reasonCol = reportColumn("Причина", 120,
                l -> nullToEmpty(l.reasonLabel())
                        + (l.note() == null ? "" : (l.reasonLabel() == null ? "" : "; ") + l.note()));
        for (TableColumn<StockTakeDtos.ReportLine, String> c : List.of(price, system, counted)) {
            c.setStyle("-fx-alignment: CENTER-RIGHT;");
        }
        colorBySign(difference, StockTakeDtos.ReportLine::difference);
        colorBySign(value, StockTakeDtos.ReportLine::differenceValue);
        reportTable.getColumns().setAll(List.of(name, group, unit, price, system, counted, difference, value, first, by, reasonCol));

        VBox.setVgrow(reportTable, Priority.ALWAYS);
        reportPane.getChildren().setAll(reportTitle, reportSubtitle, totals, tools, reportTable);
    }

    /**
     * Style is set on every update because cells are reused. Text is right-aligned and bold, red
     * for a negative value, green for a positive one, uncoloured for zero, null or an empty cell.
     */
    private static <T> void colorBySign(TableColumn<T, String> column, java.util.function.Function<T, BigDecimal> sign) {
        column.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                T line = empty || getTableRow() == null ? null : getTableRow().getItem();
                BigDecimal s = line == null ? null : sign.apply(line);
                setStyle("-fx-alignment: CENTER-RIGHT; -fx-font-weight: bold;"
                        + (s == null || s.signum() == 0 ? "" : " -fx-text-fill: " + (s.signum() < 0 ? RED : GREEN) + ";"));
            }
        });
    }

    private void loadReport(UUID id) {
        runAsync(
                () -> api.get("/api/inventory/stock-takes/" + id + "/report", StockTakeDtos.Report.class),
                this::showReport);
    }

    /**
     * Unlike the review pane, the money totals come from the report; only the count of differing
     * lines is computed here.
     */
    private void showReport(StockTakeDtos.Report r) {
        report = r;
        current = null;

        reportTitle.setText((r.notes() != null ? r.notes() : "Инвентаризация")
                + "  ·  опис № " + r.documentNumber()
                + (r.orderNumber() == null ? "" : "  ·  заповед № " + r.orderNumber()));
        reportSubtitle.setText("Започната от " + nullToDash(r.startedBy()) + " на " + format(r.startedAt())
                + (r.submittedBy() == null ? "" : "  ·  предадена от " + r.submittedBy() + " на " + format(r.submittedAt()))
                + "  ·  одобрена от " + nullToDash(r.completedBy()) + " на " + format(r.completedAt())
                + ((r.commissionChairman() == null && r.commissionMembers() == null) ? ""
                : "  ·  комисия: " + nullToDash(r.commissionChairman())
                + (r.commissionMembers() == null ? "" : ", " + r.commissionMembers())));

        int withDifference = (int) r.lines().stream()
                .filter(l -> l.difference() != null && l.difference().signum() != 0).count();

        shortageLabel.setText("Липси: " + signedMoney(r.shortageValue()) + " €");
        surplusLabel.setText("Излишъци: " + signedMoney(r.surplusValue()) + " €");
        netLabel.setText("Общо: " + signedMoney(r.totalDifferenceValue()) + " €");
        differencesLabel.setText("С разлика: " + withDifference + " от " + r.lines().size() + " артикула");

        // Largest shortage first.
        reportRows.setAll(r.lines().stream()
                .sorted(Comparator.<StockTakeDtos.ReportLine, BigDecimal>comparing(
                        l -> l.differenceValue() == null ? BigDecimal.ZERO : l.differenceValue())
                        .thenComparing(l -> l.difference() == null ? BigDecimal.ZERO : l.difference())
                        .thenComparing(StockTakeDtos.ReportLine::articleName, String.CASE_INSENSITIVE_ORDER))
                .toList());
        applyReportFilter();
        split.show(reportPane);
    }

    /**
     * Same rule as the review filter, applied to report lines.
     */
    private void applyReportFilter() {
        boolean only = onlyDifferencesCheck.isSelected();
        visibleReportRows.setPredicate(l -> !only || (l.difference() != null && l.difference().signum() != 0));
    }

    // Downloads the PDF into a temp file and opens it with the desktop viewer.
    private void openPdf(String path, String prefix) {
        // Callers build the path with an empty id when nothing is open, which leaves a double
        // slash.
        if (path.contains("//")) {
            return;                         // no stock take selected
        }
        banner.progress("Подготвяне на PDF…");
        runAsync(() -> {
                    byte[] bytes = api.getBytes(path);
                    try {
                        SimulationGuard.checkFile();
                        Path file = Files.createTempFile(prefix, ".pdf");
                        Files.write(file, bytes);
                        file.toFile().deleteOnExit();
                        Desktop.getDesktop().open(file.toFile());
                        return file;
                    } catch (Exception e) {
                        throw new ApiException("PDF-ът не можа да се отвори: " + e.getMessage(), 0);
                    }
                },
                file -> showStatus("Документът е отворен за печат.", false));
    }

    /**
     * The suggested name turns each run of characters outside ASCII letters and digits into one
     * dash. Example: "No 7/A" gives "inventarizaciya-No-7-A.csv".
     */
    private void exportCsv() {
        if (report == null) {
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Запази отчета за Excel");
        chooser.setInitialFileName("inventarizaciya-" + report.documentNumber().replaceAll("[^0-9A-Za-z]+", "-") + ".csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV за Excel", "*.csv"));
        var file = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) {
            return;
        }
        UUID id = report.stockTakeId();
        // Only an IOException is wrapped here; an ApiException from the download reaches runAsync
        // as it is.
        runAsync(() -> {
                    byte[] bytes = api.getBytes("/api/inventory/stock-takes/" + id + "/report/csv");
                    try {
                        SimulationGuard.checkFile();
                        Files.write(file.toPath(), bytes);
                        return file;
                    } catch (IOException e) {
                        throw new ApiException("Файлът не можа да се запише: " + e.getMessage(), 0);
                    }
                },
                saved -> showStatus("Записано: " + saved.getName(), false));
    }

    // -- shrinkage history ----------------------------------------------------

    private void buildShrinkagePane() {
        Label title = new Label("История на липсите");
        title.getStyleClass().add("detail-title");

        shrinkageFrom.setPrefWidth(130);
        shrinkageTo.setPrefWidth(130);
        Button load = new Button("Покажи");
        load.getStyleClass().add("accent");
        load.setOnAction(e -> loadShrinkage());
        HBox period = new HBox(6, new Label("От:"), shrinkageFrom, new Label("до:"), shrinkageTo, load);
        period.setAlignment(Pos.CENTER_LEFT);

        shrinkageTotals.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        shrinkageTotals.setWrapText(true);          // the totals line wraps instead of widening
        shrinkageTotals.setMinHeight(Region.USE_PREF_SIZE);

        // -- by month --
        monthTable.setPlaceholder(new Label("Няма одобрени инвентаризации в периода."));
        // Money columns go through signedMoneyColumn so they are signed and coloured like the
        // report.
        monthTable.getColumns().setAll(List.of(
                genericColumn("Месец", 80, m -> m.month()),
                signedMoneyColumn("Липси €", 90, StockTakeDtos.MonthBucket::shortageValue),
                signedMoneyColumn("Излишъци €", 90, StockTakeDtos.MonthBucket::surplusValue),
                genericColumn("Инвентаризации", 100, m -> String.valueOf(m.stockTakes())),
                genericColumn("Артикули с разлика", 120, m -> String.valueOf(m.linesWithDifference()))));
        monthTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // -- by group --
        groupTable.setPlaceholder(new Label("Няма разлики."));
        groupTable.getColumns().setAll(List.of(
                genericColumn("Група", 160, g -> g.groupName()),
                signedMoneyColumn("Липси €", 90, StockTakeDtos.GroupBucket::shortageValue),
                signedMoneyColumn("Излишъци €", 90, StockTakeDtos.GroupBucket::surplusValue),
                genericColumn("Артикули с разлика", 120, g -> String.valueOf(g.linesWithDifference()))));
        groupTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // -- by article --
        articleTable.setPlaceholder(new Label("Няма разлики."));
        articleTable.getColumns().setAll(List.of(
                genericColumn("Артикул", 180, a -> a.articleName()),
                genericColumn("Група", 100, a -> nullToEmpty(a.groupName())),
                signedMoneyColumn("Липси €", 80, StockTakeDtos.ArticleBucket::shortageValue),
                signedMoneyColumn("Излишъци €", 80, StockTakeDtos.ArticleBucket::surplusValue),
                genericColumn("Броения", 60, a -> String.valueOf(a.stockTakes())),
                genericColumn("С липса", 60, a -> String.valueOf(a.shortages())),
                genericColumn("Причини", 200, a -> nullToEmpty(a.reasons()))));
        articleTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // -- chronic shortages --
        alertList.setPlaceholder(new Label("Няма артикули с чести липси."));
        alertList.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(StockTakeDtos.ShrinkageAlert item, boolean empty) {
                super.updateItem(item, empty);
                // The ratio is turned into a rounded percentage. Example: 2 of 3 with a ratio of
                // 0.666 gives "(67%)".
                setText(empty || item == null ? null
                        : item.articleName() + "  -  липса в " + item.shortageCount()
                        + " от " + item.totalStockTakes() + " броения ("
                        + Math.round(item.shortageRatio() * 100) + "%)");
            }
        });
        alertList.setPrefHeight(110);
        Button countAlerts = new Button("Преброй артикулите с чести липси");
        // Same entry as the alert link: the new-take dialog with the shortage option preselected.
        countAlerts.setOnAction(e -> openNewDialog(true));

        // Months and groups side by side, articles and alerts below.
        VBox months = new VBox(4, subHeading("По месеци"), monthTable);
        VBox groups = new VBox(4, subHeading("По групи (най-голяма загуба най-отгоре)"), groupTable);
        HBox top = new HBox(8, months, groups);
        HBox.setHgrow(months, Priority.ALWAYS);
        HBox.setHgrow(groups, Priority.ALWAYS);
        monthTable.setPrefHeight(180);
        groupTable.setPrefHeight(180);
        VBox articles = new VBox(4, subHeading("По артикули (най-голяма загуба най-отгоре)"), articleTable);
        VBox.setVgrow(articleTable, Priority.ALWAYS);
        VBox.setVgrow(articles, Priority.ALWAYS);
        VBox alerts = new VBox(4, subHeading("Чести липси - артикули, които не достигат в поне половината броения"),
                alertList, countAlerts);

        // Minimum heights keep the tables readable on small windows.
        monthTable.setMinHeight(120);
        groupTable.setMinHeight(120);
        articleTable.setMinHeight(120);
        alertList.setMinHeight(44);

        shrinkagePane.getChildren().setAll(title, period, shrinkageTotals,
                top,
                articles,
                alerts);
    }

    /**
     * Text and colour come from the same BigDecimal, so the sign shown and the colour always
     * agree.
     */
    private <T> TableColumn<T, String> signedMoneyColumn(String title, double width,
                                                         java.util.function.Function<T, BigDecimal> value) {
        TableColumn<T, String> col = genericColumn(title, width, t -> signedMoney(value.apply(t)));
        colorBySign(col, value);
        return col;
    }

    /**
     * Clears the selection and both shown-take fields so a refresh does not reopen a take over the
     * history; the alerts are reloaded with the summary.
     */
    private void showShrinkage() {
        stockTakeList.getSelectionModel().clearSelection();
        current = null;
        report = null;
        split.show(shrinkagePane);
        loadShrinkage();
        loadShrinkageAlerts();
    }

    /**
     * The query includes only the dates that are set, in ISO form. Both set gives "from=…&to=…",
     * only one gives that single parameter, neither gives no query string. The net total is added
     * up here from the two sums.
     */
    private void loadShrinkage() {
        LocalDate from = shrinkageFrom.getValue();
        LocalDate to = shrinkageTo.getValue();
        String query = (from == null ? "" : "from=" + from)
                + (from != null && to != null ? "&" : "")
                + (to == null ? "" : "to=" + to);
        runAsync(
                () -> api.get("/api/inventory/shrinkage/summary" + (query.isEmpty() ? "" : "?" + query),
                        StockTakeDtos.ShrinkageSummary.class),
                summary -> {
                    shrinkageTotals.setText("Липси: " + signedMoney(summary.shortageValue()) + " €    "
                            + "Излишъци: " + signedMoney(summary.surplusValue()) + " €    "
                            + "Общо: " + signedMoney(summary.shortageValue().add(summary.surplusValue())) + " €    ·    "
                            + summary.stockTakes() + " одобрени инвентаризации, "
                            + summary.linesWithDifference() + " артикула с разлика");
                    monthTable.getItems().setAll(summary.months());
                    groupTable.getItems().setAll(summary.groups());
                    articleTable.getItems().setAll(summary.articles());
                });
    }

    // -- shared plumbing -----------------------------------------------------------------

    private Optional<BigDecimal> askQuantity(String title, String question, BigDecimal initial) {
        TextInputDialog dialog = new TextInputDialog(initial == null ? "" : qty(initial));
        dialog.setTitle(title);
        dialog.setHeaderText(question);
        dialog.setContentText("Количество:");
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        while (true) {
            Optional<String> typed = dialog.showAndWait();
            if (typed.isEmpty()) {
                return Optional.empty();
            }
            BigDecimal value = ScanInput.parseQuantity(typed.get());
            if (value != null && value.signum() >= 0) {
                return Optional.of(value);
            }
            dialog.setHeaderText(question + "\nВъведи число, 0 или повече (напр. 12 или 0,750).");
        }
    }

    /**
     * Closing the alert without a choice counts as No.
     */
    private boolean confirm(String title, String text) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, text, ButtonType.YES, ButtonType.NO);
        alert.setTitle(title);
        alert.setHeaderText(null);
        if (getScene() != null) {
            alert.initOwner(getScene().getWindow());
        }
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    /** True when the view sits in a showing window and is visible up the tree. */
    private boolean shownOnScreen() {
        if (getScene() == null || getScene().getWindow() == null || !getScene().getWindow().isShowing()) {
            return false;
        }
        return visibleUpTheTree(this);
    }

    /** True when the node and all its ancestors are visible. */
    static boolean visibleUpTheTree(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each cell value is a fresh read-only string property from the mapper, so cells are
     * recomputed when rows are replaced rather than observing the data.
     */
    private static <T> TableColumn<T, String> genericColumn(String title, double width, Function<T, String> value) {
        TableColumn<T, String> col = new TableColumn<>(title);
        col.setPrefWidth(width);
        col.setCellValueFactory(data -> new SimpleStringProperty(value.apply(data.getValue())));
        return col;
    }

    /**
     * Typed wrappers let the lambdas passed in infer the row type without casts.
     */
    private static TableColumn<StockTakeDtos.Line, String> column(String title, double width,
                                                                  Function<StockTakeDtos.Line, String> value) {
        return genericColumn(title, width, value);
    }

    private static TableColumn<StockTakeDtos.ReportLine, String> reportColumn(String title, double width,
                                                                              Function<StockTakeDtos.ReportLine, String> value) {
        return genericColumn(title, width, value);
    }

    /**
     * Builds the Jackson type for a list of the given element class, so api.get can deserialize a
     * JSON array.
     */
    private JavaType listOf(Class<?> element) {
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, element);
    }

    /**
     * URLEncoder does form encoding, turning spaces into "+"; those become "%20" for paths and
     * queries. A literal "+" was already encoded as "%2B" and is not touched. Example: "a b" gives
     * "a%20b".
     */
    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Strips trailing zeros, prints without exponent and uses a comma. Example: 12.500 gives
     * "12,5" and 100 gives "100".
     */
    private static String qty(BigDecimal value) {
        return value == null ? "" : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** Differences always show their sign: "+8" / "-5". */
    private static String signedQty(BigDecimal value) {
        // Only positive values get a "+"; negatives keep their own minus and zero has no sign.
        if (value == null) {
            return "";
        }
        return (value.signum() > 0 ? "+" : "") + qty(value);
    }

    /**
     * Rounds half up to two places. Example: 2.345 gives "2,35" and 3 gives "3,00".
     */
    private static String money(BigDecimal value) {
        return value == null ? "" : value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * Example: -9.5 gives "-9,50", 0 gives "0,00", null gives an empty string.
     */
    private static String signedMoney(BigDecimal value) {
        if (value == null) {
            return "";
        }
        return (value.signum() > 0 ? "+" : "") + money(value);
    }

    /**
     * A missing instant shows as a dash.
     */
    private static String format(Instant instant) {
        return instant == null ? "-" : DATE_TIME.format(instant.atZone(ZoneId.systemDefault()));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Null and blank both become a dash, so names that were never set still leave a visible gap.
     */
    private static String nullToDash(String s) {
        return (s == null || s.isBlank()) ? "-" : s;
    }

    /**
     * Blank text is sent as null and other text is trimmed, so optional fields do not store
     * spaces.
     */
    private static String blankToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    private void showStatus(String message, boolean error) {
        banner.show(message, error);
    }

    /** Runs a REST call off the FX thread, delivers the result on it. */
    private <T> void runAsync(Supplier<T> backendCall, java.util.function.Consumer<T> onSuccess) {
        runAsync(backendCall, onSuccess, error -> showStatus(error, true));
    }

    /**
     * Starts a new daemon thread per call, so a call never blocks shutdown, and gives no ordering
     * between calls. ApiException messages go to onError unchanged; other exceptions get a prefix.
     * An exception thrown by onSuccess is caught on the FX thread and reported on the banner, not
     * passed to onError.
     */
    private <T> void runAsync(Supplier<T> backendCall, java.util.function.Consumer<T> onSuccess,
                              java.util.function.Consumer<String> onError) {
        Thread worker = new Thread(() -> {
            try {
                T result = backendCall.get();
                Platform.runLater(() -> {
                    try {
                        onSuccess.accept(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showStatus("Грешка при обработка на отговора: " + e, true);
                    }
                });
            } catch (ApiException e) {
                Platform.runLater(() -> onError.accept(e.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> onError.accept("Неочаквана грешка: " + e));
            }
        }, "stock-take-api-call");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Key passed to ListDetailSplit with the list pane in the constructor.
     */
    static final String SPLIT_KEY = "stocktake.split.list";
}
