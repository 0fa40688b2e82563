/*
 * Runs a step-by-step self-inspection (HACCP) wizard: picking a step in the left list opens a page
 * built by one of the step helpers, and the page is shown on the right. load() fetches the system
 * state and several other server routes into a fresh HaccpData on a worker thread, then show()
 * installs it with a new draft and clean grid flags. Edits mark the draft or a grid's dirty flag,
 * and saveDirty writes them one save at a time, queueing later requests. A load asked for during a
 * save waits for it, runAsync moves every call off the FX thread and back, and the refilling flag
 * keeps list refills from acting as user picks.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.api.SimulationRefusedException;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.CompanyProfileResponse;
import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.dto.JournalEntryResponse;
import bg.market.desktop.dto.JournalResponse;
import bg.market.desktop.dto.LocationDtos;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.haccp.EditionWords;
import bg.market.desktop.haccp.HaccpAnswers;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.HaccpCodes;
import bg.market.desktop.haccp.HaccpData;
import bg.market.desktop.haccp.HaccpDocuments;
import bg.market.desktop.haccp.HaccpDraft;
import bg.market.desktop.haccp.HaccpInduction;
import bg.market.desktop.haccp.HaccpPrefill;
import bg.market.desktop.haccp.HaccpReview;
import bg.market.desktop.haccp.HaccpTemplates;
import bg.market.desktop.haccp.JournalCheckTexts;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** The self-inspection tool: questionnaire, object, plans, documents. */
final class HaccpPane extends ListDetailSplit implements ModuleSection {

    /**
     * Field initializers run after the super constructor but before the constructor body, so each
     * helper receives a pane whose api, banner and steps are not yet set. open() switches to the
     * pages these helpers build.
     */
    final HaccpOpeningSteps opening = new HaccpOpeningSteps(this);
    final HaccpBusinessSteps business = new HaccpBusinessSteps(this);
    final HaccpPremisesSteps premises = new HaccpPremisesSteps(this);
    final HaccpStaffStep staff = new HaccpStaffStep(this);
    final HaccpHygieneSteps hygiene = new HaccpHygieneSteps(this);
    final HaccpPlanSteps plan = new HaccpPlanSteps(this);
    final HaccpJournalsCheck journals = new HaccpJournalsCheck(this);
    final HaccpDocumentsStep documents = new HaccpDocumentsStep(this);
    final HaccpBriefingsStep briefings = new HaccpBriefingsStep(this);
    final HaccpEditionsStep editions = new HaccpEditionsStep(this);
    final HaccpReviewStep review = new HaccpReviewStep(this);
    final HaccpFields fields = new HaccpFields(this);

    /**
     * Handed to ListDetailSplit as its key by the constructor.
     */
    static final String SPLIT_KEY = "babh.split.haccp";
    static final String TAB_TOOLTIP =
            "Система за самоконтрол - въпросник, заповеди, инструктажи, утвърждаване";
    static final String PICK_STEP = "Избери стъпка от списъка отляво.";
    /**
     * load() shows this as a warning whenever the fetched data has serverReady false, meaning the
     * answers were filled locally and cannot be written.
     */
    static final String SERVER_NOT_READY = "Сървърът още не пази HACCP данни - нужна е по-нова версия на услугите. "
                    + "Въпросникът е попълнен от данните на програмата, но не може да се запише.";

    /**
     * Builds the notice from the given word forms: the capitalized plural with the article,
     * followed by fixed text.
     */
    static String notMainTill(EditionWords words) {
        return EditionWords.capital(words.pluralThe())
                + " се утвърждават от главната каса - тази, към която са присъединени останалите. "
                + "Тук документите се преглеждат и печатат.";
    }

    /**
     * The same notice, computed once for EditionWords.VERSION.
     */
    static final String NOT_MAIN_TILL = notMainTill(EditionWords.VERSION);

    static final String TEXTS_NOTE =
            "Документите следват приетата система на обекта (самоконтрол / НАССР) и "
                    + "са попълнени с данните на обекта. Добавеното от модула е описано в листа на промените.";

    /**
     * Joins the singular with the article, the capitalized plural in quotes, TEXTS_NOTE and the
     * given mark in quotes into one paragraph.
     */
    static String documentsNote(EditionWords words, String mark) {
        return "Документът е валиден, когато е отпечатан и подписан. Утвърди "
                + words.the() + " от „" + words.pluralCapital() + "“, след като документите са прегледани. "
                + TEXTS_NOTE
                + " Всяка страница казва в долния си край от кои текстове е („" + mark + "“).";
    }

    /**
     * The warning for a person form that has not been written yet; the name is quoted inside the
     * text.
     */
    static String unsavedPerson(String name) {
        return "Промените по „" + name
                + "“ не са записани. Натисни „Запиши служителя“, после „Запази“.";
    }

    /**
     * Two-digit day and month and a four-digit year, separated by dots.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * The zone used for "today" in pestInfo and forRecords, so the 365-day window and the prefill
     * date do not follow the machine's clock zone.
     */
    static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    /** Explicit locale, independent of the JVM's settings. */
    static final Locale BULGARIAN = Locale.forLanguageTag("bg-BG");

    /**
     * RED marks serious warnings and overdue or unapproved review, GREEN a finished step, AMBER a
     * partial one, MUTED the rest, and LEGAL_BLUE the guide line.
     */
    static final String RED = "#c0392b", GREEN = "#1B7A45", AMBER = "#b7791f", MUTED = "#6b7280", LEGAL_BLUE = "#1f4e8c";

    /** Style of a prefilled input. */
    static final String PREFILLED = "-fx-background-color: #fff8e1; -fx-background-insets: 0; -fx-background-radius: 3;";

    final ApiClient api;
    /**
     * True when there is no session, the session has no role, or the role equals ADMIN ignoring
     * case; when false, readOnly() turns every save off.
     */
    final boolean admin;
    final String userName;
    final StatusBanner banner;
    final HaccpTemplates templates = HaccpTemplates.shipped();
    /**
     * The wizard list: its selection listener opens pages, and show() and syncSteps refill it
     * under the refilling guard.
     */
    final ListView<HaccpChecks.Step> steps;
    /**
     * show() disables it only while writingFolder is set; its action hands off to
     * documents.generateFolder().
     */
    final Button binderButton = new Button("Генерирай папката");
    /**
     * The two-argument constructor passes null here, so users of this field must allow for a
     * missing opener.
     */
    final Consumer<UUID> openJournal;
    /** A folder is being generated. */
    boolean writingFolder;
    /** An inspection is being made. */
    final SimpleBooleanProperty makingInspection = new SimpleBooleanProperty(false);
    /** The journal check is being refreshed. */
    boolean checkingJournals;
    /** Shown in the banner after the next load finishes. */
    String afterLoadMessage;
    // a test may swap the dialog out to answer without a window
    Predicate<HaccpDtos.JournalCheckRow> askFix = journals::confirmFix;

    /**
     * Starts empty so the constructor can start a draft; show() replaces it whole with each
     * fetched copy.
     */
    HaccpData data = new HaccpData();
    /**
     * Restarted from data by show() and dropUnsaved(); saveDirty takes its pending answers and
     * hands them back with failed() when the write fails.
     */
    HaccpDraft draft;
    /**
     * One flag per edited grid. saveDirty clears them when a write starts and ORs the sent ones
     * back in on failure.
     */
    boolean roomsDirty, equipmentDirty, coldDirty, productsDirty, hazardRowsDirty;
    String planProduct, planLine;
    /**
     * True while a write is in flight; load() and saveDirty() defer their work while it is set.
     */
    boolean saving;
    /**
     * A save was asked for during a running one; saveQueuedNow runs it after the running save
     * succeeds.
     */
    private boolean saveQueued;
    /**
     * Callbacks from queued save requests, run together once the queued save succeeds; a failed
     * save clears them.
     */
    private final List<Runnable> afterQueuedSave = new ArrayList<>();
    /**
     * A load asked for during a save; saveQueuedNow starts it once no save is running.
     */
    private boolean loadAfterSave;
    /** False until the first fetch finished: only then is {@code data} real. */
    boolean loaded;
    /** A fetch is in flight. */
    private boolean loading;
    /** The step whose page is shown. */
    HaccpChecks.Step shownStep;
    /** {@code null} = the open page holds nothing unsaved, else the form's status text. */
    Supplier<String> unsavedForm;
    /** The step list is being refilled; selection changes are not user picks. */
    boolean refilling;
    /** The failure being handled was a refused simulated request. */
    private boolean failedBySimulation;

    static final String PAPERS_NOT_READ = "Копията не можаха да се прочетат - опитай пак.";

    /**
     * Builds the pane with no journal opener.
     */
    HaccpPane(ApiClient api, AuthSession session, StatusBanner banner) {
        this(api, session, banner, null);
    }

    /**
     * Creates the step list here so the private constructor can hand it to the super constructor
     * before the field is set.
     */
    HaccpPane(ApiClient api, AuthSession session, StatusBanner banner, Consumer<UUID> openJournal) {
        this(api, session, banner, new ListView<>(), openJournal);
    }

    /**
     * Takes the list as a parameter because super(...) must come first and cannot read a field of
     * this object.
     */
    private HaccpPane(ApiClient api, AuthSession session, StatusBanner banner,
                      ListView<HaccpChecks.Step> steps, Consumer<UUID> openJournal) {
        super(SPLIT_KEY, servingList(steps));
        this.steps = steps;
        this.api = api;
        this.banner = banner;
        this.openJournal = openJournal;
        this.admin = session == null
                || session.role() == null
                || "ADMIN".equalsIgnoreCase(session.role());
        this.userName = session == null ? null : session.fullName();
        // Drafting against the empty data lets dirty() answer before the first load; show()
        // restarts the draft against the real data.
        this.draft = HaccpDraft.start(data, api.objectMapper());

        // The left list is the wizard: picking a step opens its page.
        steps.getItems().setAll(opening.listedSteps());
        // Each cell reads data and loaded every time it paints, so steps.refresh() is enough to
        // update the marks.
        steps.setCellFactory(list -> new StepCell());
        steps.setFixedCellSize(26);
        // Selections made during refilling are ignored, so show() and syncSteps can rebuild the
        // list without opening pages.
        steps.getSelectionModel().selectedItemProperty().addListener((obs, was, now) -> {
            if (now != null && !refilling) {
                // Computed before open(), because open() starts the save and clears the dirty
                // flags, after which this test would read false; it mirrors open()'s own save
                // condition.
                boolean saves = dirty() && admin && data.serverReady && loaded;
                open(now);
                // A save re-reads the journal check on its own.
                if (now == HaccpChecks.Step.JOURNALS && !saves && !saving) journals.refreshJournalCheck(false);
            }
        });
        setCloseVisible(false);
        setEmptyText(PICK_STEP);

        binderButton.setTooltip(new Tooltip(
                "По един PDF на клъсьор - заповеди, система за самоконтрол, HACCP план, процедура, "
                        + "свободни листове - в папка, която избираш"));
        binderButton.setOnAction(e -> documents.generateFolder());
    }

    /** The step list, styled as a list that serves the detail pane. */
    static ListPane servingList(ListView<HaccpChecks.Step> steps) {
        ListPane list = ListPane.of(null, steps);
        list.getStyleClass().add("list-serves-detail");
        return list;
    }

    /** The binder button in the section bar. */
    @Override
    public List<Node> sectionActions() {
        // The only action this section puts in the section bar.
        return List.of(binderButton);
    }

    /** Loads unless unsaved edits are held. */
    @Override
    public void onSectionShown() {
        // Skips the reload once loaded while unsaved edits exist, so coming back to the section
        // does not overwrite them with server data.
        if (!loaded || !dirty()) load();
    }

    /** The section left: unsaved edits go to the server now. */
    @Override
    public void onSectionHidden() {
        // Unlike open(), this does not check loaded, because dirty edits only follow a load.
        if (dirty() && admin && data.serverReady) saveDirty(null);
    }

    /** The simulation ended: everything unsaved is dropped and the data reloaded. */
    @Override
    public void simulationEnded() {
        dropUnsaved();
    }

    /** Drops the draft, the dirty flags and queued saves, then reloads (after a running save, if any). */
    private void dropUnsaved() {
        // Clearing the grid flags and restarting the draft makes dirty() false, so nothing below
        // writes these edits.
        roomsDirty = false;
        equipmentDirty = false;
        coldDirty = false;
        productsDirty = false;
        hazardRowsDirty = false;
        draft = HaccpDraft.start(data, api.objectMapper());
        review.reviewDraft = null;
        saveQueued = false;
        afterQueuedSave.clear();
        // With loaded false, cells show no marks and open() shows the loading page until the
        // reload lands.
        loaded = false;
        // During a save the reload waits for it; on the simulation-refusal path saving is already
        // false, so the reload starts at once.
        if (saving) loadAfterSave = true; else load();
    }

    /** The draft differs from the saved answers, or a grid was edited. */
    boolean dirty() {
        // Answers and the food-group map are tracked by the draft; the five grids have their own
        // flags.
        return draft.answersChanged()
                || roomsDirty || equipmentDirty || coldDirty
                || productsDirty || hazardRowsDirty || draft.mapChanged();
    }

    void load() {
        // Ignores a second request while a fetch is in flight.
        if (loading) return;
        if (saving) {
            // Load once the running save has finished.
            loadAfterSave = true;
            return;
        }
        loading = true;
        banner.progress("Зареждане на системата за самоконтрол…");
        // On success the banner shows the server warning first, else a one-time message, else
        // nothing; afterLoadMessage is cleared on both outcomes so it never carries to a later
        // load.
        runAsync(this::fetch, fetched -> {
            loading = false;
            show(fetched);
            if (!fetched.serverReady) {
                banner.warn(SERVER_NOT_READY);
            } else if (afterLoadMessage != null) {
                banner.ok(afterLoadMessage);
            } else {
                banner.clear();
            }
            afterLoadMessage = null;
        }, () -> {
            // runAsync itself shows the error banner; this handler only unblocks later loads.
            loading = false;
            afterLoadMessage = null;
        });
    }

    /**
     * Runs on the worker thread, so it fills a new HaccpData and never touches data; show() swaps
     * it in on the FX thread.
     */
    private HaccpData fetch() {
        HaccpData d = new HaccpData();
        HaccpDtos.SystemResponse system;
        try {
            // Any other failure, including 403, is rethrown, so runAsync reports it and the page
            // keeps its current data.
            system = api.get("/api/haccp", HaccpDtos.SystemResponse.class);
            d.serverReady = true;
        } catch (ApiException e) {
            // Only an older server without the route gets the local fallback.
            if (e.statusCode() != 404 && e.statusCode() != 405) throw e;
            system = HaccpDtos.SystemResponse.empty();
        }
        // The rest only fills defaults - a failure must not take the page down with it.
        d.company = HaccpForms.optional(() -> api.get("/api/company-profile", CompanyProfileResponse.class));
        d.locations = HaccpForms.listOr(() -> api.get("/api/inventory/locations?all=true",
                listType(LocationDtos.LocationResponse.class)));
        d.employees = HaccpForms.listOr(() -> api.get("/api/employees",
                listType(ExpenseDtos.EmployeeResponse.class)));
        d.journals = HaccpForms.listOr(() -> api.get("/api/journals",
                listType(JournalResponse.class)));
        d.suppliers = HaccpForms.listOr(() -> api.get("/api/partners/suppliers",
                listType(PartnerResponse.class)));
        d.articleGroups = HaccpForms.listOr(() -> api.get("/api/article-groups",
                listType(ArticleGroupResponse.class)));
        // Depends on the journals read just above.
        d.pest = pestInfo(d.journals);
        // Folded in only after the reads above, since the server's answer overwrites lists these
        // reads do not set.
        apply(d, system, api.objectMapper());
        // The journal check, copies and briefings are skipped when the route is missing, as there
        // is nothing to attach them to.
        if (d.serverReady) {
            readJournalCheck(d);
            readPapers(d);
            // Read after the parts it depends on.
            LocalDate today = HaccpForms.today();
            // A null start means there is no hire to brief and no training read is made; otherwise
            // entries from that day through today are read.
            LocalDate from = HaccpInduction.briefingsFrom(HaccpInduction.hires(d), today);
            if (from != null) {
                d.initialBriefings = HaccpInduction.initialBriefings(HaccpForms.listOr(() -> api.get(
                        "/api/journals/entries?kind=TRAINING&from=" + from + "&to=" + today,
                        listType(JournalEntryResponse.class))));
            }
        }
        return d;
    }

    /** Reads the stored copies. {@code documentsError} is set only when the failure is not one an older server produces. */
    private void readPapers(HaccpData d) {
        try {
            // A null list is stored as empty; the copy is mutable, so later code can add or remove
            // stored copies.
            List<HaccpDtos.DocumentResponse> list = api.get(
                    "/api/haccp/documents", listType(HaccpDtos.DocumentResponse.class));
            d.documents = new ArrayList<>(list == null ? List.of() : list);
            d.documentsReady = true;
        } catch (ApiException e) {
            d.documents = new ArrayList<>();
            d.documentsReady = false;
            // A 404 or 405 leaves documentsError null so an older server shows no error; any other
            // failure sets the retry message.
            d.documentsError = olderServer(e) ? null : PAPERS_NOT_READ;
        }
    }

    /** A server that predates a route answers 404, or 405 when the path is some other route's. */
    static boolean olderServer(ApiException e) {
        // Example: a 404 from a missing path or a 405 from another route's path both count as an
        // older server.
        return e.statusCode() == 404 || e.statusCode() == 405;
    }

    /** The journal check is ready unless the route is missing or forbidden. */
    private void readJournalCheck(HaccpData d) {
        // Only 403, 404 and 405 mark the check unavailable; a 500, for example, leaves
        // journalCheckReady true with a null check, so journalCheckOrNull tries again after the
        // next save.
        try {
            d.journalCheck = api.get("/api/haccp/journal-check", HaccpDtos.JournalCheckResponse.class);
            d.journalCheckReady = true;
        } catch (ApiException e) {
            d.journalCheck = null;
            d.journalCheckReady = e.statusCode() != 403 && e.statusCode() != 404 && e.statusCode() != 405;
        }
    }

    private HaccpData.PestInfo pestInfo(List<JournalResponse> journals) {
        // Only the first journal of kind PEST_CONTROL is read; without one there is no pest info.
        JournalResponse pest = journals.stream()
                .filter(j -> "PEST_CONTROL".equals(j.kind())).findFirst().orElse(null);
        if (pest == null) return null;
        List<FoodSafetyDtos.AttachmentResponse> files = HaccpForms.listOr(() -> api.get(
                "/api/journals/" + pest.id() + "/attachments",
                listType(FoodSafetyDtos.AttachmentResponse.class)));
        // The contract: an attachment not tied to an entry, the one valid longest.
        FoodSafetyDtos.AttachmentResponse contract = files.stream()
                .filter(f -> f.entryId() == null)
                .max((a, b) -> HaccpForms.compareDates(a.validUntil(), b.validUntil()))
                .orElse(null);
        LocalDate today = LocalDate.now(SOFIA);
        // Reads the pest journal's entries from 365 days before today through today, in the Sofia
        // zone.
        List<JournalEntryResponse> entries = HaccpForms.listOr(() -> api.get(
                "/api/journals/entries?journalId=" + pest.id()
                        + "&from=" + today.minusDays(365) + "&to=" + today,
                listType(JournalEntryResponse.class)));
        // The first entry returned is taken as the last visit.
        JournalEntryResponse last = entries.isEmpty() ? null : entries.get(0);
        // The contract name is its title, falling back to its file name; the company comes from
        // the entry's "company" value.
        return new HaccpData.PestInfo(
                contract == null ? null : contract.title() != null ? contract.title() : contract.fileName(),
                contract == null ? null : contract.validUntil(),
                last == null ? null : last.entryDate(),
                last == null ? null : last.values().get("company"),
                pest.name(), pest.active());
    }

    /**
     * The data the records need: system, company, locations, employees and
     * journals - without the further reads {@link #fetch} makes.
     */
    static HaccpData forRecords(ApiClient api) {
        // A lighter fetch than fetch(): no suppliers, article groups, pest info, journal check or
        // copies, and HaccpPrefill fills defaults for today in Sofia.
        HaccpData d = new HaccpData();
        HaccpDtos.SystemResponse system;
        try {
            system = api.get("/api/haccp", HaccpDtos.SystemResponse.class);
            d.serverReady = true;
        } catch (ApiException e) {
            // 403 (feature off) falls back to local data here as well.
            if (e.statusCode() != 403 && e.statusCode() != 404 && e.statusCode() != 405) throw e;
            system = HaccpDtos.SystemResponse.empty();
        }
        // Static code has no pane, so listType is unavailable; the list types are built from the
        // client's mapper instead.
        TypeFactory types = api.objectMapper().getTypeFactory();
        d.company = HaccpForms.optional(() -> api.get("/api/company-profile", CompanyProfileResponse.class));
        d.locations = HaccpForms.listOr(() -> api.get("/api/inventory/locations?all=true",
                types.constructCollectionType(List.class, LocationDtos.LocationResponse.class)));
        d.employees = HaccpForms.listOr(() -> api.get("/api/employees",
                types.constructCollectionType(List.class, ExpenseDtos.EmployeeResponse.class)));
        d.journals = HaccpForms.listOr(() -> api.get("/api/journals",
                types.constructCollectionType(List.class, JournalResponse.class)));
        apply(d, system, api.objectMapper());
        HaccpPrefill.apply(d, LocalDate.now(SOFIA));
        return d;
    }

    /** Folds the server's answer into {@code d}. */
    static void apply(HaccpData d, HaccpDtos.SystemResponse system, ObjectMapper json) {
        // Answers are used only when they form a JSON object; anything else leaves the defaults
        // from HaccpData.
        JsonNode answers = system.profile() == null ? null : system.profile().answers();
        if (answers != null && answers.isObject()) {
            // A deep copy keeps the saved snapshot apart from the response tree.
            d.savedAnswers = ((ObjectNode) answers).deepCopy();
            try {
                d.answers = json.treeToValue(answers, HaccpAnswers.class);
            } catch (Exception e) {
                // Answers that do not bind give blank answers, while savedAnswers still holds the
                // server's object.
                d.answers = new HaccpAnswers();
            }
        } else if (d.serverReady) {
            // A ready server without answers is compared against an empty object; with the server
            // not ready, savedAnswers keeps its default.
            d.savedAnswers = json.createObjectNode();
        }
        // A missing flag counts as true.
        d.approvesEditions = system.approvesEditions() == null || system.approvesEditions();
        d.profileUpdatedAt = system.profile() == null ? null : system.profile().updatedAt();
        d.profileUpdatedBy = system.profile() == null ? null : system.profile().updatedBy();
        // Each list is copied into an ArrayList so pages and saveDirty can replace or edit rows.
        d.editions = new ArrayList<>(system.editions());
        d.pendingChanges = system.pendingChanges();
        d.lastChangeAt = system.lastChangeAt();
        d.people = new ArrayList<>(system.people());
        d.rooms = new ArrayList<>(system.rooms());
        d.equipment = new ArrayList<>(system.equipment());
        d.coldUnits = new ArrayList<>(system.coldUnits());
        d.foodGroupMap = new ArrayList<>(system.foodGroupMap());
        d.supplierMarks = new ArrayList<>(system.suppliers());
        d.products = new ArrayList<>(system.products());
        d.hazardRows = new ArrayList<>(system.hazardRows());
        d.medicalVisible = system.medicalVisible();
    }

    /**
     * Runs on the FX thread with freshly fetched data; every unsaved edit is discarded, so callers
     * avoid it while dirty() is true.
     */
    void show(HaccpData fetched) {
        data = fetched;
        draft = HaccpDraft.start(data, api.objectMapper());
        roomsDirty = false;
        equipmentDirty = false;
        coldDirty = false;
        productsDirty = false;
        hazardRowsDirty = false;
        // Set before the refill so the repainted cells already show real marks.
        loaded = true;
        boolean readOnly = !admin || !data.serverReady;
        binderButton.setDisable(writingFolder);
        // The guard stops setAll and select from triggering the listener; the page opens exactly
        // once below.
        refilling = true;
        try {
            steps.getItems().setAll(opening.listedSteps());
            steps.refresh();
            // First load: the start page for an empty profile, else the object step.
            // Later loads stay on the shown step while it is still listed.
            HaccpChecks.Step again = shownStep == null
                    ? (HaccpOpeningSteps.profileEmpty(data) ? HaccpChecks.Step.START : HaccpChecks.Step.OBJECT)
                    : !shownStep.shown(data.answers) ? HaccpChecks.Step.OBJECT : shownStep;
            steps.getSelectionModel().select(again);
        } finally {
            refilling = false;
        }
        // Opened outside the guard; the save check in open() cannot fire here because the flags
        // were just cleared.
        open(steps.getSelectionModel().getSelectedItem());
        // Only a non-manager on a ready server gets this notice; a missing route already has its
        // own warning from load().
        if (readOnly && data.serverReady && !admin) {
            banner.show("Системата за самоконтрол се променя само от управителя.", false);
        }
    }

    /** A step with its completion mark. */
    final class StepCell extends ListCell<HaccpChecks.Step> {
        @Override
        protected void updateItem(HaccpChecks.Step step, boolean empty) {
            // Cells are reused, so an empty cell must clear the text, graphic and style left from
            // its last item.
            super.updateItem(step, empty);
            if (empty || step == null) {
                setText(null);
                setGraphic(null);
                setStyle("");
                return;
            }
            Label name = new Label(step.title(data.answers));
            name.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(name, Priority.ALWAYS);
            Label mark = new Label();
            // Before the first load every step shows the NONE mark instead of one computed from
            // empty data.
            HaccpChecks.Mark m = loaded ? HaccpChecks.mark(step, data, HaccpForms.today()) : HaccpChecks.Mark.NONE;
            mark.setText(m.sign);
            String s = switch (m) {
                case DONE -> GREEN;
                case PARTIAL -> AMBER;
                default -> MUTED;
            };
            mark.setStyle("-fx-font-weight: bold; -fx-text-fill: " + s + ";");
            // The editions step replaces its mark with the last edition number, or a word for none
            // when that number is 0.
            if (step == HaccpChecks.Step.EDITIONS && loaded) {
                mark.setText(data.lastEditionNumber() == 0 ? "няма" : "№ " + data.lastEditionNumber());
                mark.setStyle("-fx-text-fill: " + MUTED + "; -fx-font-size: 11px;");
            }
            // Red overrides the mark colour only on the review step, when the review is overdue or
            // unapproved.
            HaccpReview.State review = step == HaccpChecks.Step.REVIEW && loaded
                    ? HaccpReview.status(data, HaccpForms.today()).state() : null;
            if (review == HaccpReview.State.OVERDUE || review == HaccpReview.State.UNAPPROVED) {
                mark.setStyle("-fx-font-weight: bold; -fx-text-fill: " + RED + ";");
            }

            HBox row = new HBox(6, name, mark);
            row.setAlignment(Pos.CENTER_LEFT);
            setText(null);
            setGraphic(row);
            // A top border separates the journals group from the questions.
            setStyle(step == HaccpChecks.Step.JOURNALS
                    ? "-fx-border-color: #d0d7de transparent transparent transparent; -fx-border-width: 1 0 0 0;" : "");
        }
    }

    /**
     * A null step shows the empty text.
     */
    void open(HaccpChecks.Step step) {
        if (step == null) { showEmpty(); return; }
        // Leaving a step with unsaved edits saves them.
        if (shownStep != null && shownStep != step && dirty() && admin && data.serverReady && loaded) {
            saveDirty(null);
        }
        // Recorded even before loading, so show() can keep this step once the data arrives.
        shownStep = step;
        // Before the first load, every page is a loading placeholder.
        if (!loaded) { show(EmptyState.of("Зареждане…")); return; }
        // The page about to be built holds nothing unsaved yet.
        unsavedForm = null;
        // The summary ends the guided run.
        if (step == HaccpChecks.Step.SUMMARY) opening.guided = false;
        // The switch expression must cover every Step constant, so adding a step without a page
        // here does not compile.
        show(switch (step) {
            case START -> opening.startPage();
            case PAPERS -> opening.papersPage();
            case OBJECT -> business.objectPage();
            case ACTIVITIES -> business.activitiesPage();
            case FOOD_GROUPS -> business.foodGroupsPage();
            case PRODUCTS -> business.productsPage();
            case ROOMS -> premises.roomsPage();
            case COLD -> premises.coldPage();
            case EQUIPMENT -> premises.equipmentPage();
            case WATER -> premises.waterPage();
            case STAFF -> staff.staffPage();
            case SUPPLIERS -> hygiene.suppliersPage();
            case PEST -> hygiene.pestPage();
            case CLEANING -> hygiene.cleaningPage();
            case LIMITS -> plan.limitsPage();
            case PLAN -> plan.planPage();
            case SUMMARY -> summaryPage();
            case JOURNALS -> journals.journalsPage();
            case DOCUMENTS -> documents.documentsPage();
            case EDITIONS -> editions.editionsPage();
            case REVIEW -> review.reviewPage();
        });
    }

    /** Re-syncs the listed steps and repaints their marks. */
    void refreshMarks() {
        // Both are needed: answers can hide or show steps, and the marks depend on data.
        syncSteps();
        steps.refresh();
    }

    /** Refills the step list only when the listed steps changed, keeping the selection. */
    void syncSteps() {
        // Comparing lists first skips the refill, and the selection flicker, when nothing changed.
        List<HaccpChecks.Step> shown = opening.listedSteps();
        if (shown.equals(steps.getItems())) return;
        HaccpChecks.Step picked = steps.getSelectionModel().getSelectedItem();
        // The previous value is restored rather than false, so a call made while show() is
        // refilling keeps the guard up.
        boolean was = refilling;
        refilling = true;
        try {
            steps.getItems().setAll(shown);
            // A pick that is no longer listed leaves the list with no selection.
            if (picked != null && shown.contains(picked)) steps.getSelectionModel().select(picked);
        } finally {
            refilling = was;
        }
    }

    /**
     * Scans the enum order after the given step; for example, if the next constant is hidden for
     * these answers it is skipped. Null means no later step is shown.
     */
    private HaccpChecks.Step nextShown(HaccpChecks.Step step) {
        for (int i = step.ordinal() + 1; i < HaccpChecks.Step.values().length; i++) {
            if (HaccpChecks.Step.values()[i].shown(data.answers)) return HaccpChecks.Step.values()[i];
        }
        return null;
    }

    VBox page(HaccpChecks.Step step, String hint, Node content, boolean saves) {
        // Uses the step's own heading.
        return page(step, step.heading(), hint, content, saves);
    }

    /**
     * A step's page: heading, optional guide and hint, content and a footer.
     * {@code saves} adds the Запази button.
     */
    VBox page(HaccpChecks.Step step, String heading, String hint, Node content, boolean saves) {
        Label title = new Label(heading);
        title.getStyleClass().add("detail-title");
        VBox box = new VBox(8, title);
        // The guide line appears only during the guided run and only on question steps.
        if (opening.guided && step.isQuestion()) box.getChildren().add(guide(step));
        if (hint != null && !hint.isBlank()) box.getChildren().add(HaccpForms.muted(hint));
        box.getChildren().add(content);
        VBox.setVgrow(content, Priority.ALWAYS);
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox footer = new HBox(8, gap);
        footer.setAlignment(Pos.CENTER_RIGHT);
        if (saves) {
            Button save = new Button("Запази");
            // In read-only mode the button is shown but disabled.
            save.setDisable(readOnly());
            save.setOnAction(e -> {
                // The page's open form, if any, must be finished before anything is written.
                String unsaved = unsavedForm == null ? null : unsavedForm.get();
                if (unsaved != null) {
                    // An open form with unsaved input must be finished first.
                    banner.warn(unsaved);
                    return;
                }
                // Confirmed before saveDirty so the confirmation is part of the pending change it
                // takes.
                draft.confirm(step);
                saveDirty(() -> {
                    banner.ok("Записано.");
                    // The page repaints after the save only if the user is still on it.
                    if (shownStep == step) open(step);
                });
            });
            footer.getChildren().add(save);
        }
        // START has no forward button; the last shown step has none either.
        HaccpChecks.Step next = step == HaccpChecks.Step.START ? null : nextShown(step);
        if (next != null) {
            Button forward = new Button("Напред →");
            forward.getStyleClass().add("accent");
            // Selecting goes through the list listener, so moving forward also saves pending
            // edits.
            forward.setOnAction(e -> steps.getSelectionModel().select(next));
            footer.getChildren().add(forward);
        }
        box.getChildren().add(footer);
        box.setPadding(new Insets(0, 12, 8, 12));
        box.setMaxWidth(Double.MAX_VALUE);
        return box;
    }

    /** Not a manager, or the server keeps no HACCP data: controls show, but nothing saves. */
    boolean readOnly() {
        // The same test show() uses for its read-only notice.
        return !admin || !data.serverReady;
    }

    /** The line shown while guiding: which question step this is, out of how many. */
    private Node guide(HaccpChecks.Step step) {
        // Example: if three question steps are shown for these answers and this is the third, the
        // line reads step 3 of 3.
        List<HaccpChecks.Step> questions = HaccpChecks.Step.shownFor(data.answers).stream()
                .filter(HaccpChecks.Step::isQuestion).toList();
        Label line = new Label("Създаване на системата - стъпка "
                + (questions.indexOf(step) + 1) + " от " + questions.size() + ". "
                + "Попълни и натисни „Напред →“; списъкът отляво остава, за да се върнеш.");
        line.setWrapText(true);
        // Let the label shrink with the pane instead of dictating its width.
        line.setMinWidth(0);
        line.setMaxWidth(Double.MAX_VALUE);
        line.setStyle("-fx-background-color: #e8f0fe; -fx-text-fill: " + LEGAL_BLUE + "; "
                + "-fx-padding: 4 8; -fx-background-radius: 4;");
        return line;
    }

    private Node summaryPage() {
        List<HaccpChecks.Warning> warnings = HaccpChecks.warnings(data, HaccpForms.today());
        VBox list = new VBox(4);
        HaccpDtos.JournalCheckResponse check = data.journalCheck;
        // The journal check row comes first, in red when it has serious findings and amber
        // otherwise.
        if (HaccpChecks.summaryShowsCheck(check)) {
            Label text = new Label("⚠ Проверка на дневниците: " + JournalCheckTexts.summary(check));
            text.setWrapText(true);
            text.setStyle("-fx-text-fill: " + (check.serious() > 0 ? RED : AMBER) + ";");
            text.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(text, Priority.ALWAYS);
            Button go = new Button(HaccpChecks.Step.JOURNALS.title(data.answers) + " →");
            go.setStyle("-fx-font-size: 11px;");
            go.setMinWidth(Region.USE_PREF_SIZE);
            go.setOnAction(e -> steps.getSelectionModel().select(HaccpChecks.Step.JOURNALS));
            HBox row = new HBox(8, text, go);
            row.setAlignment(Pos.CENTER_LEFT);
            list.getChildren().add(row);
        }
        // The all-done line depends only on the warnings, so it can appear together with a journal
        // check row.
        if (warnings.isEmpty()) {
            Label ok = new Label("✓ Всичко нужно за първите документи е попълнено.");
            ok.setStyle("-fx-text-fill: " + GREEN + "; -fx-font-weight: bold;");
            list.getChildren().add(ok);
        }
        for (HaccpChecks.Warning w : warnings) {
            Label text = new Label("⚠ " + w.text());
            text.setWrapText(true);
            text.setStyle("-fx-text-fill: " + (w.serious() ? RED : AMBER) + ";");
            text.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(text, Priority.ALWAYS);
            // Each warning links to the step that fixes it.
            Button go = new Button(w.step().title(data.answers) + " →");
            go.setStyle("-fx-font-size: 11px;");
            go.setMinWidth(Region.USE_PREF_SIZE);
            go.setOnAction(e -> steps.getSelectionModel().select(w.step()));
            HBox row = new HBox(8, text, go);
            row.setAlignment(Pos.CENTER_LEFT);
            list.getChildren().add(row);
        }
        // A fixed preferred height keeps a long warning list scrolling instead of pushing the
        // notes and footer down.
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(200);
        scroll.setMinHeight(120);
        VBox content = new VBox(10, scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        // The allergen note appears when any of these six activity codes is answered.
        if (data.answers.has("SLICING") || data.answers.has("BULK") || data.answers.has("COOKING")
                || data.answers.has("GRILL") || data.answers.has("SANDWICHES") || data.answers.has("SALADS")) {
            content.getChildren().add(HaccpForms.muted(
                    "При неопаковани храни потребителят се информира за алергените (Регламент (ЕС) № 1169/2011, "
                            + "чл. 44, и наредбата за предоставянето на информация на потребителите за храните). "
                            + "Списък „артикул → алергени“ програмата още не води."));
        }
        // Shown only while a warning points at the PAPERS step.
        if (warnings.stream().anyMatch(w -> w.step() == HaccpChecks.Step.PAPERS)) {
            content.getChildren().add(HaccpForms.muted(
                    "Липсващите копия не спират утвърждаването - могат да се прикачат и после."));
        }
        content.getChildren().add(binderNote());
        content.getChildren().add(HaccpForms.muted(TEXTS_NOTE));
        // No save button: this page only reads.
        return page(HaccpChecks.Step.SUMMARY, HaccpChecks.summaryHeading(warnings, check), content, false);
    }

    /** What each binder of the generated folder holds. */
    private Node binderNote() {
        // The keys for each binder come from the document set computed for today; binders are
        // listed in enum order.
        Map<HaccpDocuments.Binder, List<String>> documents =
                HaccpDocuments.documents(data, HaccpForms.today(), templates);
        VBox note = new VBox(2, HaccpForms.wrapping("Клъсьорите на обекта („Генерирай папката“ - по един PDF на клъсьор):"));
        for (HaccpDocuments.Binder binder : HaccpDocuments.Binder.values()) {
            List<String> keys = documents.get(binder);
            String what;
            if (keys != null) {
                // Orders are counted, the other documents named.
                long orders = keys.stream().filter(HaccpDocuments.ORDERS::contains).count();
                List<String> titles = new ArrayList<>(keys.stream()
                        .filter(k -> !HaccpDocuments.ORDERS.contains(k))
                        .map(templates::title).toList());
                if (orders > 0) titles.add(0, orders + (orders == 1 ? " заповед" : " заповеди"));
                what = String.join(", ", titles) + ".";
            } else if (binder == HaccpDocuments.Binder.C && !HaccpCodes.plan(data.answers.activities)) {
                what = "не е нужен - обектът не реже, не приготвя и не затопля храни.";
            } else if (binder == HaccpDocuments.Binder.C) {
                what = "текстовете му още не са в програмата.";
            } else {
                // Any other binder without documents is left off the note.
                continue;
            }
            Label line = HaccpForms.muted(binder.label() + " - " + what);
            note.getChildren().add(line);
        }
        return note;
    }

    /** Writes the dirty parts; {@code after} runs once the write has landed. */
    void saveDirty(Runnable after) {
        saveDirty(after, null);
    }

    /** As {@link #saveDirty(Runnable)}; {@code failed} runs when the write fails. */
    void saveDirty(Runnable after, Runnable failed) {
        // In read-only mode nothing is sent, but after still runs so callers go on as if saved.
        if (readOnly()) { if (after != null) after.run(); return; }
        if (saving) {
            // One write at a time: queue another save to run after this one.
            saveQueued = true;
            if (after != null) afterQueuedSave.add(after);
            return;
        }
        // Copied before clearing, because the worker and the failure handler need to know which
        // parts this write covers.
        boolean rooms = roomsDirty, equipment = equipmentDirty, cold = coldDirty,
                products = productsDirty, hazards = hazardRowsDirty;
        // Takes the pending answers and map out of the draft; on failure draft.failed(pending)
        // returns them.
        HaccpDraft.Pending pending = draft.take();
        if (pending.isEmpty() && !rooms && !equipment && !cold && !products && !hazards) {
            if (after != null) after.run();
            return;
        }
        // Cleared now so an edit made during the write sets the flag again and stops the server
        // rows from overwriting it.
        roomsDirty = false;
        equipmentDirty = false;
        coldDirty = false;
        productsDirty = false;
        hazardRowsDirty = false;
        // Snapshots taken on the FX thread, sent from the worker.
        List<HaccpDtos.ProductDto> productsCopy = List.copyOf(data.products);
        List<HaccpDtos.HazardRowDto> hazardsCopy = List.copyOf(data.hazardRows);
        List<HaccpDtos.RoomDto> roomsCopy = List.copyOf(data.rooms);
        List<HaccpDtos.EquipmentDto> equipmentCopy = List.copyOf(data.equipment);
        List<HaccpDtos.ColdUnitDto> coldCopy = List.copyOf(data.coldUnits);
        saving = true;
        banner.progress("Записване…");
        runAsync(() -> {
            Saved saved = new Saved();
            // The profile is written first and the map last; an exception stops the remaining
            // writes and the whole save counts as failed.
            if (pending.answers() != null) {
                api.put("/api/haccp/profile", new HaccpDtos.ProfileRequest(pending.answers()), Object.class);
            }
            // Each returned array is wrapped as a list so the success handler can replace the grid
            // with the server's rows.
            if (rooms) saved.rooms = List.of(api.put("/api/haccp/rooms", roomsCopy, HaccpDtos.RoomDto[].class));
            if (equipment) saved.equipment = List.of(api.put("/api/haccp/equipment", equipmentCopy, HaccpDtos.EquipmentDto[].class));
            if (cold) saved.cold = List.of(api.put("/api/haccp/cold-units", coldCopy, HaccpDtos.ColdUnitDto[].class));
            if (products) saved.products = List.of(api.put("/api/haccp/products", productsCopy, HaccpDtos.ProductDto[].class));
            if (hazards) saved.hazardRows = List.of(api.put("/api/haccp/hazard-rows", hazardsCopy, HaccpDtos.HazardRowDto[].class));
            if (pending.map() != null) {
                api.put("/api/haccp/food-group-map", pending.map(), HaccpDtos.FoodGroupMapDto[].class);
            }
            // Re-read the state and the journal check after the writes.
            saved.state = stateOrNull();
            saved.check = journalCheckOrNull();
            return saved;
        }, saved -> {
            saving = false;
            // Take the server's rows unless the grid was edited again meanwhile.
            if (saved.rooms != null && !roomsDirty) data.rooms = new ArrayList<>(saved.rooms);
            if (saved.equipment != null && !equipmentDirty) data.equipment = new ArrayList<>(saved.equipment);
            if (saved.cold != null && !coldDirty) data.coldUnits = new ArrayList<>(saved.cold);
            if (saved.products != null && !productsDirty) data.products = new ArrayList<>(saved.products);
            if (saved.hazardRows != null && !hazardRowsDirty) data.hazardRows = new ArrayList<>(saved.hazardRows);
            // Taken before applyState so the editions and review pages repaint only when the
            // pending state actually changed.
            boolean wasPending = data.pendingChanges;
            // Without a state, a content change still marks changes as pending.
            applyState(saved.state, true);
            if (saved.check != null) data.journalCheck = saved.check;
            banner.clear();
            refreshMarks();
            if (shownStep == HaccpChecks.Step.JOURNALS && saved.check != null) open(HaccpChecks.Step.JOURNALS);
            // The editions and review pages repaint only when the pending state changed.
            if ((shownStep == HaccpChecks.Step.EDITIONS || shownStep == HaccpChecks.Step.REVIEW)
                    && wasPending != data.pendingChanges) {
                open(shownStep);
            }
            boolean roomsShown = shownStep == HaccpChecks.Step.ROOMS
                    || shownStep == HaccpChecks.Step.COLD
                    || shownStep == HaccpChecks.Step.EQUIPMENT;
            // Each && pair binds before the || chain; a rooms save repaints the rooms, cold and
            // equipment pages.
            if (roomsShown && rooms
                    || shownStep == HaccpChecks.Step.EQUIPMENT && equipment
                    || shownStep == HaccpChecks.Step.COLD && cold
                    || shownStep == HaccpChecks.Step.PRODUCTS && products
                    || shownStep == HaccpChecks.Step.PLAN && hazards) {
                // A saved grid repaints its page with the rows the server returned.
                open(shownStep);
            }
            // The caller's callback runs before any queued save starts.
            if (after != null) after.run();
            saveQueuedNow();
        }, () -> {
            saving = false;
            // failedBySimulation is set by runAsync only while this handler runs.
            if (failedBySimulation) {
                // Refused by the simulation: nothing unsaved survives.
                saveQueued = false;
                afterQueuedSave.clear();
                dropUnsaved();
                if (failed != null) failed.run();
                return;
            }
            // Put the unsent edits back so they are retried.
            draft.failed(pending);
            // ORed in, so flags set by edits made during the write stay set.
            roomsDirty |= rooms;
            equipmentDirty |= equipment;
            coldDirty |= cold;
            productsDirty |= products;
            hazardRowsDirty |= hazards;
            // Queued saves would fail the same way.
            saveQueued = false;
            afterQueuedSave.clear();
            loadAfterSave = false;
            if (failed != null) failed.run();
        });
    }

    /** Runs a queued save, then a load that waited for the save. */
    private void saveQueuedNow() {
        // The queued save runs with the callbacks gathered during the previous one, combined into
        // one after.
        if (saveQueued) {
            saveQueued = false;
            // Copied before clearing, since the new save may queue more callbacks into the same
            // list.
            List<Runnable> afters = List.copyOf(afterQueuedSave);
            afterQueuedSave.clear();
            saveDirty(afters.isEmpty() ? null : () -> afters.forEach(Runnable::run));
        }
        // If the queued save started, saving is true again, and the load keeps waiting until that
        // save finishes.
        if (!saving && loadAfterSave) {
            loadAfterSave = false;
            load();
        }
    }

    /** The system's state, or null when it cannot be read. */
    HaccpDtos.SystemResponse stateOrNull() {
        // Called on the worker thread after a save; any runtime failure gives null.
        try { return api.get("/api/haccp", HaccpDtos.SystemResponse.class); } catch (RuntimeException e) { return null; }
    }

    /** Null when the journal check is not available or cannot be read. */
    private HaccpDtos.JournalCheckResponse journalCheckOrNull() {
        // Skipped when the check is unavailable, so a save does not call a missing or forbidden
        // route.
        if (!data.journalCheckReady) return null;
        try {
            return api.get("/api/haccp/journal-check", HaccpDtos.JournalCheckResponse.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Takes the pending state from the server's answer; without one, a content change marks changes as pending. */
    void applyState(HaccpDtos.SystemResponse state, boolean changedContent) {
        // Takes both the pending flag and the last-change time from the server; with no state and
        // no content change, nothing changes.
        if (state != null) {
            data.pendingChanges = state.pendingChanges();
            data.lastChangeAt = state.lastChangeAt();
        } else if (changedContent) {
            data.pendingChanges = true;
        }
    }

    /** A value together with the system state read alongside it. */
    record WithState<T>(T value, HaccpDtos.SystemResponse state) { }

    /** What the save brought back, per part - a part is present only if it was saved. */
    static final class Saved {
        /**
         * Each list stays null unless its part was written in this save.
         */
        List<HaccpDtos.RoomDto> rooms;
        List<HaccpDtos.EquipmentDto> equipment;
        List<HaccpDtos.ColdUnitDto> cold;
        List<HaccpDtos.ProductDto> products;
        List<HaccpDtos.HazardRowDto> hazardRows;
        HaccpDtos.SystemResponse state;
        HaccpDtos.JournalCheckResponse check;
    }

    <T> JavaType listType(Class<T> itemType) {
        // Builds the Jackson type for a list of the given item class, so lists deserialize with
        // typed elements.
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, itemType);
    }

    /** Runs a call off the FX thread; the handlers run on the FX thread. */
    <T> void runAsync(Supplier<T> call, Consumer<T> onSuccess, Runnable onFailure) {
        // Each call gets its own daemon thread, which does not keep the JVM running on exit.
        Thread worker = new Thread(() -> {
            try {
                T result = call.get();
                // An exception in the success handler is caught on the FX thread and shown in the
                // banner.
                Platform.runLater(() -> {
                    try {
                        onSuccess.accept(result);
                    } catch (Exception error) {
                        error.printStackTrace();
                        banner.error("Грешка при обработка на отговора: " + error);
                    }
                });
            } catch (ApiException e) {
                // Checked on the worker, since the handler below runs later on the FX thread.
                boolean simulated = SimulationRefusedException.is(e);
                Platform.runLater(() -> {
                    // The failure handler reads whether the simulation refused the call.
                    if (onFailure != null) {
                        // Set only while onFailure runs, then reset in finally so later failures
                        // never see a stale value.
                        failedBySimulation = simulated;
                        try { onFailure.run(); } finally { failedBySimulation = false; }
                    }
                    // The error banner comes after the handler, so it replaces whatever the
                    // handler showed.
                    banner.error(e.getMessage());
                });
            } catch (Exception e) {
                // Non-API failures never count as simulation refusals.
                e.printStackTrace();
                Platform.runLater(() -> {
                    if (onFailure != null) onFailure.run();
                    banner.error("Неочаквана грешка: " + e);
                });
            }
        }, "haccp-api-call");
        worker.setDaemon(true);
        worker.start();
    }

    HaccpData data() {
        return data;
    }

    /**
     * Goes through the list listener, so it opens the page and saves like a user pick.
     */
    void select(HaccpChecks.Step step) {
        steps.getSelectionModel().select(step);
    }

    /** Selects the step once loaded; before that, the first load opens it. */
    void openStep(HaccpChecks.Step step) {
        // Before loading, only shownStep is set; show() then selects it if the answers still show
        // it.
        if (loaded) steps.getSelectionModel().select(step);
        else shownStep = step;
    }

}
