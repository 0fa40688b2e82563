package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.JournalEntryResponse;
import bg.market.desktop.dto.JournalResponse;
import bg.market.desktop.haccp.HaccpChecks;

import com.fasterxml.jackson.databind.JavaType;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * The food-safety (BABH) module page: journals, today's entries, the
 * archive, pest control (DDD), traceability, suppliers and HACCP, each in
 * its own tab.
 */
public final class FoodSafetyView extends ModulePage {

    // Each tab builds and behaves in its own class.
    final FoodSafetyTraceTab traceTab = new FoodSafetyTraceTab(this);

    final FoodSafetyJournalsTab journalsTab = new FoodSafetyJournalsTab(this);

    final FoodSafetyTodayTab todayTab = new FoodSafetyTodayTab(this);

    final FoodSafetyArchiveTab archiveTab = new FoodSafetyArchiveTab(this);

    final FoodSafetyPestsTab pestsTab = new FoodSafetyPestsTab(this);

    final FoodSafetySuppliersTab suppliersTab = new FoodSafetySuppliersTab(this);

    // Attachment handling shared by the tabs.
    final FoodSafetyAttachments attachmentFiles =
            new FoodSafetyAttachments(this);

    /**
     * All patterns are day-first with 24-hour time, e.g. 05.03.2024 14:30.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    /**
     * Times are shown in Sofia local time, independent of the JVM's default zone.
     */
    static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    // Date rendering must not follow the JVM's default locale.
    static final Locale BULGARIAN = Locale.forLanguageTag("bg-BG");

    // Shared status/risk colours - one definition instead of scattered literals.
    static final String RED = "#c0392b";

    static final String GREEN = "#1B7A45";

    static final String AMBER = "#b7791f";

    static final String MUTED = "#6b7280";

    // Display labels of the form field types.
    static final List<String> TYPE_LABELS = List.of(
            "Число", "Текст", "Да / Не", "Дата", "Избор", "Служител");

    static final String TRACEABILITY_TAB = "Проследимост";

    // Human-created records only: TRACEABILITY is filled automatically and
    // has no creation form.
    static final List<FoodSafetyDtos.Kind> CREATABLE_KINDS = Arrays.stream(
            FoodSafetyDtos.Kind.values())
            .filter(kind -> kind != FoodSafetyDtos.Kind.TRACEABILITY).toList();

    // Section ids.
    static final String JOURNALS = "journals";

    static final String TODAY = "today";

    static final String ARCHIVE = "archive";

    static final String PEST = "pest";

    static final String TRACEABILITY = "traceability";

    static final String SUPPLIERS = "suppliers";

    static final String HACCP = "haccp";

    // Keys under which the list-detail splits remember their dividers.
    static final String JOURNALS_SPLIT_KEY = "babh.split.journals";

    static final String TODAY_SPLIT_KEY = "babh.split.today";

    static final String TRACE_SPLIT_KEY = "babh.split.trace";

    // Shared empty-state texts.
    static final String PICK_JOURNAL = "Избери дневник от списъка отляво\n"
            + "или натисни „+ Нов дневник“ горе вдясно.";

    static final String PICK_DAY_JOURNAL = "Избери дневник от списъка отляво.";

    static final String NO_JOURNALS_THAT_DAY = "Няма включени дневници за този ден.";

    static final String WHERE_JOURNALS_ARE_ENABLED = "Дневниците се включват от раздел „Дневници“.";

    static final String NO_SUPPLIERS_AT_ALL = "Няма доставчици в системата.\n"
            + "Добавят се от Операции → Доставчици.";

    static final String NO_SUPPLIERS_MATCHING = "Няма доставчици, отговарящи на търсенето.";

    // The traceability tab's start-state guidance.
    static final String TRACE_SEARCH_HINT = "Напиши име или баркод на артикул -\n"
            + "пълната му проследимост се показва вдясно.";

    /**
     * The query text is appended after q=, so it must be URL-encoded by the caller; inactive
     * products are included.
     */
    static final String TRACE_SEARCH_PATH =
            "/api/products/search-by-name-or-barcode?includeInactive=true&q=";

    // Delisted products are fetched on purpose for traceability - their
    // cells carry an explicit status word, not just a colour.
    static final String DELISTED_MARK = "(спрян)";

    // A DDD journal card holds only the journal's configuration; the
    // contract and protocols live in the pest tab.
    static final String DDD_JOURNAL_NOTE = "Договорът и протоколите се водят в раздел „ДДД“. Тук е само настройката на дневника.";

    static final String DDD_TAB_TOOLTIP = "ДДД - договор и протоколи";

    static final String TRACEABILITY_TAB_TOOLTIP = "Автоматичен регистър, който се пълни от доставките, фактурите към фирми, връщанията и брака - не се попълва на ръка.";

    static final String DDD_NEW_RECORD_ELSEWHERE = "Нови протоколи се добавят от раздел „ДДД“.";

    final ApiClient api;

    final AuthSession session;

    final boolean admin;

    /**
     * All journals as loaded from the server.
     */
    List<JournalResponse> journals = List.of();

    final ListView<JournalResponse> journalList = new ListView<>();

    final ListDetailSplit journalSplit;

    // The journal editor currently shown, if any.
    FoodSafetyJournalsTab.JournalEditor openEditor;

    /**
     * While the list is being rebuilt, programmatic selection callbacks
     * must not act on the previous selection.
     */
    boolean refillingJournals;

    final DatePicker dayPicker = new DatePicker();

    final Label dayArchiveLabel = new Label();

    final ListView<FoodSafetyDtos.JournalDay> dayList = new ListView<>();

    final VBox dayDetail = new VBox(10);

    final ScrollPane dayDetailScroll = new ScrollPane(dayDetail);

    final ListDetailSplit daySplit;

    // The day currently on screen; actions operate on it rather than on
    // the picker's current value.
    FoodSafetyDtos.DayStatus shownDay;

    final DatePicker archiveFrom = new DatePicker();

    final DatePicker archiveTo = new DatePicker();

    final TableView<FoodSafetyDtos.ArchiveResponse> archiveTable = new TableView<>();

    final VBox contractBox = new VBox(6);

    final TableView<JournalEntryResponse> protocolTable = new TableView<>();

    final Label pestHint = new Label();

    final Button addProtocol = new Button("+ Нов протокол");

    JournalResponse pestJournal;

    final TextField traceSearch = new TextField();

    final ListView<ArticleResponse> traceResults = new ListView<>();

    /**
     * Waits 300 ms after the last keystroke before searching.
     */
    final PauseTransition traceDebounce = new PauseTransition(Duration.millis(300));

    final ListDetailSplit traceSplit;

    final ArticleTraceabilityPane tracePane;

    final Label traceTitle = new Label();

    final VBox traceDetail = new VBox(6);

    /**
     * Increases with each search so an older, slower response can be recognised and dropped.
     */
    long traceSearchGeneration;

    HaccpPane haccpPane;

    // The journal check summary row.
    final Label journalCheckLine = new Label();

    final Label journalCheckWhen = new Label();

    final HBox journalCheckRow = new HBox(8);

    // Reminder rows shown under the journal check.
    final VBox reminderBox = new VBox(2);

    // Stable id of the reminders region.
    static final String REMINDERS_ID = "haccp-reminders";

    // Suppliers tab state.
    final TextField supplierSearch = new TextField();

    final TableView<FoodSafetySuppliersTab.SupplierRow> supplierTable = new TableView<>();

    List<FoodSafetySuppliersTab.SupplierRow> supplierRows = List.of();


    public FoodSafetyView(ApiClient api, AuthSession session) {
        super("babh");
        this.api = api;
        this.session = session;
        // A null session or a null role counts as admin, so only a non-null role other than ADMIN
        // (case-insensitive) restricts the page.
        this.admin = session == null || session.role() == null
                || "ADMIN".equalsIgnoreCase(session.role());

        journalSplit = new ListDetailSplit(JOURNALS_SPLIT_KEY, ListPane.of(null, journalList));

        ListPane dayJournals = ListPane.of(null, dayList);
        dayJournals.getStyleClass().add("list-serves-detail");
        daySplit = new ListDetailSplit(TODAY_SPLIT_KEY, dayJournals);

        ListPane traceArticles = ListPane.of(traceSearch, traceResults);
        traceArticles.getStyleClass().add("list-serves-detail");
        traceSplit = new ListDetailSplit(TRACE_SPLIT_KEY, traceArticles);
        tracePane = new ArticleTraceabilityPane(api);

        // New-journal button, for admins only.
        Button addJournal = new Button("+ Нов дневник");
        addJournal.getStyleClass().add("accent");
        // The button is shown to every user but disabled for non-admins.
        addJournal.setDisable(!admin);
        addJournal.setOnAction(e -> {
            // Clearing the selection first keeps the list from pointing at a journal while the
            // editor is blank for a new one.
            journalList.getSelectionModel().clearSelection();
            journalsTab.showEditor(null);
        });

        addSection(JOURNALS, "Дневници", journalsTab.buildJournalsPane()).actions(addJournal)
                .tooltip("Всеки дневник: включване, задачите на касата, "
                        + "часове и дни, граници и полетата на формата.");
        addSection(TODAY, "Днес", todayTab.buildTodayPane());
        addSection(ARCHIVE, "Архив", archiveTab.buildArchivePane());
        // DDD holds both the contract card and the protocol table.
        addProtocol.getStyleClass().add("accent");
        // Starts disabled; the pest tab decides when a protocol can be added.
        addProtocol.setDisable(true);
        addSection(PEST, "ДДД", pestsTab.buildPestPane()).actions(addProtocol)
                .tooltip(DDD_TAB_TOOLTIP);
        addSection(TRACEABILITY, "Проследимост", traceTab.buildTraceabilityPane())
                .tooltip(TRACEABILITY_TAB_TOOLTIP
                        + " Търси артикул, за да видиш пълната му проследимост.");
        Button supplierExcel = new Button("Excel");
        supplierExcel.setTooltip(
                new Tooltip("Запази списъка на доставчиците за Excel"));
        supplierExcel.setOnAction(e -> suppliersTab.exportSuppliersCsv());
        Button supplierPdf = new Button("PDF");
        supplierPdf.setOnAction(e -> suppliersTab.exportSuppliersPdf());
        addSection(SUPPLIERS, "Доставчици", suppliersTab.buildSuppliersPane())
                .actions(supplierExcel, supplierPdf)
                .tooltip("Всеки доставчик от Операции → Доставчици, "
                        + "за проверка от БАБХ.");
        // The supplier keeps the pane in haccpPane so openJournalCheck can reach it after
        // creation.
        addSection(HACCP, "HACCP", () -> {
            // The HACCP pane reports its operations through the module banner.
            haccpPane = new HaccpPane(api, session, banner(), this::openJournal);
            return haccpPane;
        }).tooltip("Система за самоконтрол - въпросник, заповеди, "
                + "инструктажи, утвърждаване");

        // Every tab switch reloads the newly shown tab, so data is fetched on view rather than for
        // all tabs up front.
        tabs().getSelectionModel().selectedItemProperty()
                .addListener((obs, was, tab) -> loadShown());

        Button dayPdf = new Button("PDF на деня");
        dayPdf.setTooltip(new Tooltip(
                "Денят, избран в „Днес“, както е в момента - за преглед "
                        + "и печат, без да се архивира"));
        dayPdf.setOnAction(e -> todayTab.openDayPreview());
        setActions(dayPdf);
    }

    /**
     * The global refresh reloads the visible tab only.
     */
    public void refresh() {
        loadShown();
    }

    /**
     * Switches to the journals tab and opens the given journal.
     *
     * @param journalId the journal to open, or {@code null} just to switch
     */
    void openJournal(UUID journalId) {
        select(JOURNALS);
        // A null id only switches tabs; the tab switch itself triggers loadJournals(null) through
        // the selection listener.
        if (journalId != null) {
            journalsTab.loadJournals(journalId);
        }
    }

    /**
     * Switches to the HACCP tab and opens its journals step.
     */
    void openJournalCheck() {
        select(HACCP);
        // The HACCP pane is built lazily the first time its section is shown, so it may still be
        // null here; the step is then not opened.
        if (haccpPane != null) {
            haccpPane.openStep(HaccpChecks.Step.JOURNALS);
        }
    }

    /**
     * Shows the pest tab, reloading it when it is already shown.
     */
    public void showPestControlPage() {
        // select(PEST) on the tab already shown would not change the selection, so the listener
        // would not fire; the reload is called directly instead.
        if (selected().map(Section::id).filter(PEST::equals).isPresent()) {
            pestsTab.loadPestControl();
        } else {
            select(PEST);
        }
    }

    private void loadShown() {
        // With no selected section the id is the empty string, which falls through to the
        // traceability branch below.
        switch (selected().map(ModulePage.Section::id).orElse("")) {
            case JOURNALS -> journalsTab.loadJournals(null);
            case TODAY -> todayTab.loadDay();
            case ARCHIVE -> archiveTab.loadArchive();
            case PEST -> pestsTab.loadPestControl();
            case SUPPLIERS -> suppliersTab.loadSuppliers();
            // HACCP loads itself.
            case HACCP -> {
            }
            // Traceability: refresh the article detail when it is shown.
            default -> {
                // The comparison is by identity: the refresh runs only while the detail side shows
                // this view's traceDetail, not a placeholder or register pane.
                if (traceSplit.getDetail() == traceDetail) {
                    tracePane.refresh();
                }
            }
        }
    }

    /**
     * Fills the Traceability tab with the embedded pane; a {@code null}
     * argument restores the search placeholder.
     */
    public void setTraceabilityContent(Node content) {
        // The embedded pane reports through the module's banner, like every other tab.
        if (content instanceof TraceabilityRegisterPane register) {
            register.setPadding(ListDetailSplit.DETAIL_PADDING);
            register.reportTo(banner());
        }
        // Null restores the search placeholder, which is built anew on each call.
        traceSplit.setEmptyContent(content == null
                ? traceTab.buildTraceabilityPlaceholder() : content);
    }

    // ---- shared helpers ----

    /**
     * Jackson type for a JSON list of the given item type.
     */
    <T> JavaType listType(Class<T> itemType) {
        // Example: listType(JournalResponse.class) describes List<JournalResponse> for reading a
        // JSON array.
        return api.objectMapper().getTypeFactory()
                .constructCollectionType(List.class, itemType);
    }

    /**
     * Runs {@code backendCall} on a daemon worker thread, then hands the
     * result to {@code onSuccess} on the FX thread. {@link ApiException}s
     * show in the status banner; unexpected failures are logged and shown too.
     */
    <T> void runAsync(Supplier<T> backendCall, Consumer<T> onSuccess) {
        // Each call gets its own thread, so overlapping calls can finish in any order; callers
        // that care about the latest result must check for themselves.
        Thread worker = new Thread(() -> {
            try {
                T result = backendCall.get();
                // Success and every failure path report through Platform.runLater, so onSuccess
                // and the banner are only touched on the FX thread.
                Platform.runLater(() -> {
                    try {
                        onSuccess.accept(result);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showStatus("Грешка при обработка на отговора: " + ex, true);
                    }
                });
            } catch (ApiException e) {
                Platform.runLater(() -> showStatus(e.getMessage(), true));
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> showStatus("Неочаквана грешка: " + e, true));
            }
        }, "babh-api-call");
        // As a daemon, a worker left running does not keep the JVM alive after the window closes.
        worker.setDaemon(true);
        worker.start();
    }

    void showStatus(String message, boolean isError) {
        banner().show(message, isError);
    }

}
