/*
 * The till's sales screen: it builds the bill, entry, total, key panel and article tiles from a
 * TillLayout, binds each key to a named action, and runs the ring-up, payment, completion and
 * receipt flow against the server. A scan is shown at once as a pending row in an OptimisticBill
 * and replaced when the server confirms the line. onSale and openShift create the shift and sale
 * when they are first needed. Completion goes through InterruptedSale and Press, then
 * printReceipt. Server calls go through Hub.runAsync, which drops answers after dispose, and a
 * preview constructor draws layouts for the editor without writing anything.
 */
package bg.market.desktop.ui;

import bg.market.desktop.ReportLog;
import bg.market.desktop.ShiftBoard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.api.RideThrough;
import bg.market.desktop.api.TillSession;
import bg.market.desktop.catalogue.ArticleIndex;
import bg.market.desktop.catalogue.CatalogueSnapshot;
import bg.market.desktop.AppSettings;
import bg.market.desktop.ModulePermissions;
import bg.market.desktop.dto.AddSaleLineRequest;
import bg.market.desktop.dto.ApplyDiscountRequest;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.CancelPaymentRequest;
import bg.market.desktop.dto.CancelSaleRequest;
import bg.market.desktop.dto.CloseShiftRequest;
import bg.market.desktop.dto.CompleteSaleRequest;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.LoginResponse;
import bg.market.desktop.dto.OpenShiftRequest;
import bg.market.desktop.dto.ParkSaleRequest;
import bg.market.desktop.dto.PaymentMethod;
import bg.market.desktop.dto.RegisterResponse;
import bg.market.desktop.dto.ReopenSaleRequest;
import bg.market.desktop.dto.SaleLineResponse;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.SaleStatus;
import bg.market.desktop.dto.ShiftReportResponse;
import bg.market.desktop.dto.ShiftResponse;
import bg.market.desktop.dto.ShiftStatus;
import bg.market.desktop.dto.StartSaleRequest;
import bg.market.desktop.dto.UpdateSaleLineQuantityRequest;
import bg.market.desktop.fiscal.FiscalDeviceInfo;
import bg.market.desktop.fiscal.FiscalJournal;
import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.fiscal.FiscalReceipt;
import bg.market.desktop.fiscal.FiscalResult;
import bg.market.desktop.fiscal.FiscalSettings;
import bg.market.desktop.fiscal.LastReceipt;
import bg.market.desktop.fiscal.Storno;
import bg.market.desktop.timing.CompletionTimer;
import bg.market.desktop.timing.ScanTimer;
import bg.market.desktop.update.TillHold;
import bg.market.desktop.ui.staff.LeaveRequestDialog;
import bg.market.desktop.ui.till.BandSpec;
import bg.market.desktop.ui.till.BillPicture;
import bg.market.desktop.ui.till.BillPlate;
import bg.market.desktop.ui.till.BuiltInLayouts;
import bg.market.desktop.ui.till.ColumnAssembler;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillLayoutAssets;
import bg.market.desktop.ui.till.TillLayoutSizes;
import bg.market.desktop.ui.till.TillLayoutValidator;
import bg.market.desktop.ui.till.TillLayouts;
import bg.market.desktop.ui.till.TillScrollThumb;
import bg.market.desktop.ui.till.TillShownOnce;
import bg.market.desktop.ui.till.TillSideEffects;
import bg.market.desktop.ui.till.TillWindowFrame;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * The till screen: the bill, the entry, the total, the group tabs, the tiles and the panel, drawn
 * from a {@link TillLayout}. The till's parts (cash actions, reports, storno, old bills, groups,
 * drop menus, function keys, the fiscal receipt flow) are joined here through their hooks.
 */
public class SalesView extends Region {

    /**
     * CLOCK_FORMAT feeds the header clock; both patterns are package-visible for use by other till
     * code.
     */
    static final DateTimeFormatter CLOCK_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final DateTimeFormatter CLOCK_DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /** The keys the function keys act through, shown on the buttons as machine buttons. */
    private static final Map<String, String> MACHINE_KEYS = Map.of("pay.cash", "F5", "pay.card", "F6",
            "pay.voucher", "F7", "pay.mixed", "F8", "sale.finish", "F9", "fiscal.repair", "F10");
    /** Storno of the last receipt, reached from the void menu. */
    static final String STORNO = "sale.storno";
    /** What each menu key opens, in menu order. */
    private static final Map<String, List<String>> MENUS = Map.of(
            "menu.functions", List.of("shift.xreport", "shift.zreport", "shift.count", "fiscal.compare",
                    "shift.byOperator", "fiscal.periodReport", "cash.in", "cash.out", "cash.out.today",
                    "cash.onHand", "doc.oldBills", "doc.invoice", "fiscal.later", "fiscal.done", "fiscal.repair",
                    "article.new", "screen.groups", "screen.buttons", "warehouse.order", "staff.leave"),
            "menu.exit", List.of("sale.park", "screen.lock", "exit.home", "exit.cashier", "exit.admin", "exit.program"),
            "menu.finalize", List.of("pay.cash", "pay.card", "pay.voucher", "pay.mixed", "sale.loyalty",
                    "sale.discount", "sale.removeDiscount", "sale.finish"),
            "menu.void", List.of("sale.voidLine", "sale.voidBill", STORNO));

    /** The fiscal device as the till prints through it. */
    interface ReceiptDevice extends TillStorno.Device {
        /**
         * The result arrives through onDone rather than as a return value; FiscalDevice below
         * records intent and result in the journal around the print.
         */
        void printSaleReceipt(UUID saleId, FiscalReceipt receipt, FiscalJournal journal, Consumer<FiscalResult> onDone);
        boolean printsSaleReceipts();
        void readLastReceipt(Consumer<Optional<LastReceipt>> onDone);
        boolean printOnSale();
        char defaultVatGroup();
        String operatorCode();
        FiscalDeviceInfo activeDevice();
        boolean isSimulating();
        boolean inRepair();
    }

    /** A subtotal (ST) standing after the first {@code lines} lines of the bill. */
    record SubtotalMarker(int lines) {}

    /** The till's state as the heartbeat reports it. */
    public record TillState(boolean openBill, boolean paymentInProgress, boolean zReport, boolean dayClosed) {}

    /** A subtotal row of the bill, with its amounts. */
    private record StRow(BigDecimal sinceLast, BigDecimal fromStart) {}

    private final ApiClient api;
    private final AuthSession session;
    private final Runnable goToArticles;
    private final Runnable showLogin;
    private final ArticleIndex articles;
    private final TillSideEffects effects;
    private final boolean preview;
    /**
     * A single object serves as the host for the till's parts, so every part reads the same live
     * layout, metrics, scene and runner.
     */
    private final Hub hub = new Hub();
    /**
     * Rows rung up but not yet confirmed, and refused ones; total() adds its sum to the server's
     * total.
     */
    private final OptimisticBill bill = new OptimisticBill();
    /**
     * Subtotal positions counted in placed rows; voidLine shifts them, newSale clears them, and
     * completion copies them into the receipt.
     */
    private final List<SubtotalMarker> markers = new ArrayList<>();
    /**
     * Insertion order is kept, and the key-editing chooser lists actions in the order
     * defineActions adds them.
     */
    private final Map<String, PosAction> actions = new LinkedHashMap<>();
    /**
     * Filled while keys are built and cleared on every apply, so it only holds the keys of the
     * current layout, keyed by slot id.
     */
    private final Map<String, Node> slotNodes = new HashMap<>();
    private final Map<String, Region> bands = new HashMap<>();
    /**
     * Keys whose action starts with "pay.", repainted by paintPayment to mark the chosen method.
     */
    private final List<ButtonBase> payKeys = new ArrayList<>();
    /**
     * Undo steps for listeners, timelines and installed handlers; dispose runs each once.
     */
    private final List<Runnable> releases = new ArrayList<>();
    /**
     * Callbacks waiting for a sale being started; the success and failure lists are always cleared
     * together when the start answers.
     */
    private final List<Runnable> waitingForSale = new ArrayList<>();
    private final List<Runnable> failedForSale = new ArrayList<>();
    /**
     * The one scale on the till pane; layoutChildren sets it from the view's width.
     */
    private final Scale zoom = new Scale(1, 1, 0, 0);
    private final BorderPane till = new BorderPane();
    private final VBox billColumn = new VBox();
    private final VBox rightColumn = new VBox();
    private final ListView<Object> billList = new ListView<>();
    private final TextField entry = new TextField();
    private final TextField priceCheck = new TextField();
    private final Label message = new Label();
    private final Label clock = new Label();
    private final Label totalValue = new Label();
    private final Label badge = new Label();
    private final PauseTransition badgeTimer = new PauseTransition();
    private final TilePane tiles = new TilePane();
    private final ScrollPane tilesScroll = new ScrollPane(tiles);
    private final StackPane body = new StackPane();
    private final TillFullTiles covers;
    private final TillGroupStrip groups;
    private final TillDropMenus menus;
    private final TillKeyLooks looks;
    private final TillShiftReports reports;
    private final TillOldBills oldBills;
    private final TillCashActions cash;
    private final TillStorno storno;
    private final TileLayoutSettings tileOrder;
    private final ReceiptVatGroups vatGroups;
    /**
     * These five stay null in preview, since the constructor sets them only for a live till.
     */
    private InterruptedSale interrupted;
    private ReceiptGiveBack giveBack;
    private LateReceipt late;
    private FiscalRequirement.Gate gate;
    private ReceiptDevice device;
    private final RemovedFromGroupNotice removedNotice = new RemovedFromGroupNotice();
    private final TillActivity activity = new TillActivity(Instant::now);
    private final PosButtonLayout buttons;
    private TillTasksMessages board;
    private NeonFrame glow;
    /**
     * While true, every plain key opens the action chooser instead of acting.
     */
    private boolean editingButtons;
    private Timeline clockTick;
    private Popup partsPopup;
    /** The bill's picture, and where the editor is trying it while it is being moved. */
    private final Region picture = new Region();
    private Image billPicture;
    /**
     * x, y and zoom the editor is trying; null means paintPicture takes them from the band.
     */
    private double[] pictureAt;

    private TillLayout layout;
    private TillMetrics metrics;
    private GridPane panel;
    private RegisterResponse register;
    private ShiftResponse shift;
    /**
     * The server's copy of the sale on screen, or null between sales.
     */
    private SaleResponse sale;
    /**
     * The completion in flight; leaveBlocker and heartbeatState treat it as busy until the server
     * has settled it.
     */
    private PendingCompletion press;
    /**
     * Null when no payment is chosen; while set, enter takes short numbers as the sum handed over.
     */
    private PaymentMethod payment;
    /**
     * Sum handed over, used for the change; cleared each time a payment is chosen.
     */
    private BigDecimal tendered;
    private List<CompleteSaleRequest.PaymentPart> parts;
    private String loyalty;
    /**
     * The last code not found, offered to newArticle when the entry is empty.
     */
    private String lastUnknown;
    /**
     * True while a start-sale request is out, so further onSale calls only queue.
     */
    private boolean startingSale;
    private boolean panelShown;
    private boolean zRunning;
    private boolean dayClosed;
    /**
     * When set, startEntry skips notices, the review of interrupted sales and the shift prompt.
     */
    private boolean resumed;
    /**
     * Set first in dispose; Hub.runAsync checks it and drops answers that arrive later.
     */
    private boolean disposed;
    /**
     * Makes the total band use its parked background; read when bands are built, so a change needs
     * apply.
     */
    private boolean parkedLook;
    private boolean machineButtons;
    private boolean keyboardWanted;
    private boolean badgeShown;
    private boolean homeChecksLeaving;
    /**
     * The hooks start as no-ops and setters turn null into a no-op, so they can always be run.
     */
    private Runnable onShiftClosed = () -> {};
    private Runnable onHome = () -> {};

    public SalesView(ApiClient api, AuthSession session, Runnable goToArticles, Runnable showLogin,
                     ArticleIndex articles) {
        // A live till: real side effects, not a preview, and the stored layout choice.
        this(api, session, goToArticles, showLogin, articles, TillSideEffects.LIVE, false, TillLayouts.resolveStored());
    }

    private SalesView(ApiClient api, AuthSession session, Runnable goToArticles, Runnable showLogin,
                      ArticleIndex articles, TillSideEffects effects, boolean preview, TillLayouts.Resolved chosen) {
        TillLayout layout = chosen.layout();
        this.api = api;
        this.session = session;
        this.goToArticles = goToArticles;
        this.showLogin = showLogin;
        this.articles = articles;
        this.effects = effects;
        this.preview = preview;
        this.layout = layout;
        this.metrics = new TillMetrics(layout);
        // Preview has no operator, so the per-operator quick groups and tile order get null.
        UUID operator = preview ? null : session.userId();
        covers = new TillFullTiles(this::finish, this::cancelPayment);
        // The preview takes an untouched key layout, so a till's own key choices are not drawn in
        // the editor.
        buttons = preview ? PosButtonLayout.untouched() : new PosButtonLayout();
        looks = new TillKeyLooks(hub);
        menus = new TillDropMenus(hub, effects);
        groups = new TillGroupStrip(hub, api, effects, goToArticles, new QuickGroupSettings(operator));
        reports = new TillShiftReports(hub, api, effects);
        oldBills = new TillOldBills(hub, api, effects);
        vatGroups = ReceiptVatGroups.over(api, !preview);
        tileOrder = new TileLayoutSettings(operator);
        // The cash actions get their hooks as one Host; hub appears twice because it serves both
        // as their async runner and their manager call.
        cash = new TillCashActions(new TillCashActions.Host(api, api, session, effects, hub, this::say, this::fiscal,
                this::askManagerLogin, hub, this::isManager, () -> register, ReportLog::said, this::getScene));
        // The register and device are passed as suppliers, because the register is read later in
        // startEntry and the device is made on first use.
        storno = new TillStorno(api, session, vatGroups, articles, effects, () -> register, this::device,
                FiscalJournal::get, hub, this::say, this::managerApproval, this::askReason);
        // Everything in this block needs the real journal, printer, keyboard, window or message
        // board; in preview it is skipped and its fields stay null.
        if (!preview) {
            interrupted = new InterruptedSale(api, FiscalJournal.get(), FiscalPrinterService.get());
            // The screen hooks let a refused receipt put its sale back through restore and report
            // through say and notice; an answer that arrives after dispose is dropped by the
            // disposed check.
            giveBack = new ReceiptGiveBack(api, FiscalJournal::get, FiscalLater.shared(),
                    ReceiptGiveBack::onScreenThreadAfter, new ReceiptGiveBack.Screen(() -> disposed,
                    () -> register == null ? null : register.id(), this::restore, () -> {}, this::say, this::notice));
            // A late receipt is printed with no pressed completion, and the hook reports it as
            // taken.
            late = new LateReceipt(FiscalJournal::get, this::device, FiscalLater.shared(), s -> {
                printReceipt(null, s);
                return true;
            });
            // The gate shows its refusal dialog only when side effects allow dialogs.
            gate = new FiscalRequirement.Gate(this::device, this::say,
                    why -> effects.allows(TillSideEffects.Effect.DIALOG, "fiscal refusal"), this::window);
            // Function keys act only while this till's scene is showing and the till is seen; the
            // last supplier tells them whether a payment is chosen. Each install returns its undo
            // step, kept for dispose.
            releases.add(TillFunctionKeys.install(TillFunctionKeys.of(
                    scene -> scene == getScene() && TillFunctionKeys.seen(this), this::runAction, () -> payment != null)));
            releases.add(TillKeyboard.lookFrom(() -> this.layout));
            releases.add(TillKeyboard.install(this::window, () -> TillFunctionKeys.seen(this), () -> keyboardWanted));
            releases.add(TillWindowPlacer.lookFrom(() -> this.layout));
            // The placer gets the panel's second child, which panel() always fills with the keys
            // grid in row 1.
            releases.add(TillWindowPlacer.install(this::window, () -> TillFunctionKeys.seen(this), () -> this,
                    () -> panel, () -> (Region) panel.getChildren().get(1), () -> body, () -> panelShown, this::showRightHalf));
            RideThroughBanner.Attached ride = RideThroughBanner.create(RideThrough.till());
            RideThroughBanner.Attached hold = HoldBanner.create(TillHold.till());
            releases.add(ride.detach());
            releases.add(hold.detach());
            till.setTop(new VBox(ride.label(), hold.label(), removedNotice));
            // Mouse moves are reported apart from other input, each against the stale-lock
            // threshold.
            EventHandler<Event> input = e -> {
                if (e.getEventType() == MouseEvent.MOUSE_MOVED) activity.moved(AppSettings.staleLockThresholdSeconds);
                else activity.seen(AppSettings.staleLockThresholdSeconds);
            };
            // The filter is added for every input kind TillActivity lists, before any child
            // handles the event.
            TillActivity.KINDS.forEach(kind -> addEventFilter(kind, input));
            releases.add(TillActivity.watch(this::window, () -> TillFunctionKeys.seen(this),
                    () -> activity.seen(AppSettings.staleLockThresholdSeconds),
                    () -> activity.moved(AppSettings.staleLockThresholdSeconds)));
            // The board adds its own undo steps to releases, so dispose stops them too.
            board = new TillTasksMessages(hub, effects, releases, FXCollections.observableArrayList(),
                    FXCollections.observableArrayList());
            // The panels open under their keys; without a key in the layout they have nowhere to open.
            board.tasksTabBox(new Region());
            board.messagesTabBox(new Region());
            board.tasksPopup().getContent().setAll(board.buildTasksTab());
            board.messagesPopup().getContent().setAll(board.buildMessagesTab());
            board.startMessageBoardWatch();
            board.startMessagesBlink();
            // The listener is removed on dispose, so the shared message board stops calling into a
            // disposed till.
            if (board.messageBoardListener() != null) {
                releases.add(() -> ShiftBoard.messages.removeListener(board.messageBoardListener()));
            }
        }
        // Must follow the board's creation: the screen.tasks and screen.messages actions take
        // method references on board, and building them on a null board would throw.
        defineActions();
        getChildren().add(till);
        till.getTransforms().add(zoom);
        till.setCenter(rightColumn);
        // BillCell draws the three row kinds the bill list holds.
        billList.setCellFactory(list -> new BillCell());
        // The list never holds keyboard focus; together with the focus listener below, clicks on
        // it hand focus back to the entry.
        billList.setFocusTraversable(false);
        entry.setOnAction(e -> enter());
        priceCheck.setOnAction(e -> checkPrice());
        tilesScroll.setFitToWidth(true);
        // Tile columns and sizes are refitted whenever the tiles' scroll pane changes width.
        tilesScroll.widthProperty().addListener((o, was, now) -> fitTiles());
        groups.wireGroupStripInput();
        badgeTimer.setOnFinished(e -> {
            badge.setText("");
            badge.setVisible(false);
        });
        // Without the watch effect there is no clock tick, so the clock, focus return and glow
        // stay as last drawn.
        if (effects.allows(TillSideEffects.Effect.WATCH, "clock")) {
            clockTick = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
                clock.setText(CLOCK_FORMAT.format(LocalDateTime.now()));
                // Focus goes back to the entry only after focusReturnSeconds with no input.
                if (!entry.isFocused() && activity.idleFor().getSeconds() >= AppSettings.focusReturnSeconds) focusEntry();
                lightGlow();
            }));
            clockTick.setCycleCount(Animation.INDEFINITE);
            clockTick.play();
        }
        billList.focusedProperty().addListener((o, was, now) -> {
            if (now) focusEntry();
        });
        // apply builds every band first; the group tabs load afterwards into the strip it made.
        apply(layout);
        groups.loadGroupTabs();
        // A notice from resolving the stored layout is shown as a warning.
        if (chosen.notice() != null) say(chosen.notice(), true);
    }

    /** A till that draws a layout for the layout editor; its side effects go through {@code effects}. */
    public static SalesView preview(ApiClient api, AuthSession session, TillLayout layout, TillSideEffects effects) {
        // The preview has no navigation, no article index and no layout notice.
        return new SalesView(api, session, () -> {}, () -> {}, null, effects, true, new TillLayouts.Resolved(layout, null));
    }

    // ---- the program's hooks ------------------------------------------------------------------

    /** Marks a session resumed from a handover: nothing is asked and nothing reviewed until the takeover ends. */
    public void setResumed() {
        resumed = true;
    }

    public void setOnShiftClosed(Runnable closed) {
        // Null becomes a no-op, so onShiftClosed can always be run.
        onShiftClosed = closed == null ? () -> {} : closed;
    }

    /** The start screen, and whether going there waits until the till may be left. */
    public void setOnHomeScreen(Runnable home, boolean checksLeaving) {
        onHome = home == null ? () -> {} : home;
        homeChecksLeaving = checksLeaving;
    }

    /** Reads the register and its open shift, then runs {@code done}; a fresh session opens a shift when none is open. */
    public void startEntry(TillSession till, Runnable done) {
        // Without a till session nothing is read, but done still runs so the caller can go on.
        if (till == null) {
            done.run();
            return;
        }
        // The register is read first and its open shift second; done runs on either failure as
        // well, so the caller is never left waiting.
        hub.runAsync(() -> api.get("/api/registers/" + till.registerId(), RegisterResponse.class), r -> {
            register = r;
            hub.runAsync(() -> openShiftOf(r.id()), open -> {
                shift = open;
                refreshHeader();
                done.run();
                // Focus is asked for after done has put the view on screen.
                Platform.runLater(this::focusEntry);
                // A resumed session skips the notices, the review and the shift prompt until
                // reviewAfterTakeover.
                if (!resumed) {
                    removedNotice.load(api);
                    reviewAfterStart();
                    // Put off with runLater so the opening-shift dialog comes after done; both of
                    // its callbacks do nothing.
                    if (shift == null) Platform.runLater(() -> openShift(() -> {}, () -> {}));
                }
            }, error -> {
                say(error, true);
                done.run();
            });
        }, error -> {
            say("Касата не е намерена: " + error, true);
            done.run();
        });
    }

    /** Once the fiscal device is this program's after a handover: the interrupted sales are reviewed. */
    public void reviewAfterTakeover() {
        reviewAfterStart();
    }

    /** Runs a till action by its id; false when this till has no such action. */
    public boolean runQuickAction(String action) {
        return runAction(action);
    }

    /** Takes a layout from the editor; false when the till cannot open with it. */
    public boolean applyLayoutFromEditor(TillLayout next) {
        // A null layout, or one with validator errors, is refused and the layout on screen stays.
        if (next == null || !TillLayoutValidator.errors(next).isEmpty()) return false;
        apply(next);
        return true;
    }

    /** Reads the chosen layout again, after the layouts changed. */
    public void refreshLayoutsNow(boolean savedHere) {
        TillLayouts.Resolved now = TillLayouts.resolveStored();
        // Redrawn only when the resolved layout differs from the one held now.
        if (!now.layout().equals(layout)) apply(now.layout());
        if (now.notice() != null) say(now.notice(), true);
    }

    public void hidePopupsForModuleSwitch() {
        // Every popup the till may have open is closed, so none stays above another module.
        menus.hideDropMenu();
        menus.hideInvoicesMenu();
        PaymentChooser.dismiss(partsPopup);
    }

    /** Why the till must not be left now, or null when it may. */
    public String leaveBlocker() {
        // A completion blocks only until the server settles it; an open bill blocks only when it
        // has active lines and is still PENDING.
        return leaveBlocker(press != null && !press.serverSettled(), zRunning, bill.anyOutstanding(),
                !activeLines().isEmpty() && sale.status() == SaleStatus.PENDING);
    }

    /**
     * The first reason found wins: a running Z report with lines still sending reports the Z
     * report.
     */
    static String leaveBlocker(boolean completing, boolean zReport, boolean sending, boolean openBill) {
        if (completing) return "Сметката се приключва - изчакайте отговора.";
        if (zReport) return "Тече Z отчет - изчакайте да завърши.";
        if (sending) return "Артикули още се записват в сметката - изчакайте.";
        if (openBill) return "Има отворена сметка - приключете я или я откажете.";
        return null;
    }

    /** Why the program must not be swapped for another now, or null. */
    public String swapBlocker() {
        String why = leaveBlocker();
        // Swapping is refused in every case that blocks leaving, and also while the cash count
        // sheet is open.
        return why != null ? why : reports.cashSheetOpen() ? "Касата се брои." : null;
    }

    public TillState heartbeatState() {
        // An open bill means confirmed lines or pending rows; a payment counts as in progress as
        // soon as a method is chosen, even before ПРИКЛЮЧИ.
        return new TillState(!activeLines().isEmpty() || !bill.isEmpty(), press != null && !press.serverSettled()
                || payment != null, zRunning, dayClosed);
    }

    public void dispose() {
        // disposed is set first, so answers that arrive during teardown are dropped by
        // Hub.runAsync.
        disposed = true;
        if (clockTick != null) clockTick.stop();
        hidePopupsForModuleSwitch();
        covers.endDone();
        // The list is emptied after running, so a second dispose runs no undo step twice.
        releases.forEach(Runnable::run);
        releases.clear();
    }

    // ---- the layout editor's preview ------------------------------------------------------------

    /** Fills the preview with the sample register, shift and bill. */
    public void showPreview() {
        register = PreviewData.register();
        shift = PreviewData.shift();
        sale = PreviewData.sale();
        markers.clear();
        // One marker at the sample's subtotal point, so the preview shows an ST row.
        markers.add(new SubtotalMarker(PreviewData.SUBTOTAL_AFTER));
        refreshHeader();
        refreshBill();
    }

    public void previewLayout(TillLayout next) {
        apply(next);
    }

    public void previewPanel(boolean keypad) {
        showRightHalf(keypad);
    }

    public boolean previewShowsPanel() {
        return panelShown;
    }

    public void previewParked(boolean parked) {
        // Each preview flag is read while bands and keys are built, so a change redraws the whole
        // layout.
        parkedLook = parked;
        apply(layout);
    }

    public void previewMachineButtons(boolean on) {
        machineButtons = on;
        apply(layout);
    }

    public boolean previewHoldMenu(Consumer<String> pick) {
        return menus.previewHoldMenu(pick);
    }

    public void previewReleaseMenu() {
        menus.previewReleaseMenu();
    }

    public void previewCloseMenu() {
        menus.previewCloseMenu();
    }

    /** How far the bill's picture can travel, or null when the bill has none. */
    public double[] billPictureTravel() {
        TillLayout.Band band = layout.band(BandSpec.BILL_LIST);
        // The travel depends on the band's fit and zoom and on the current sizes of the picture
        // area and the image.
        return billPicture == null ? null : BillPicture.travel(band.text("pictureFit"), picture.getWidth(),
                picture.getHeight(), billPicture.getWidth(), billPicture.getHeight(), band.number("pictureZoom"));
    }

    /** Draws the bill's picture at a position and zoom not yet kept in the layout. */
    public void previewBillPicture(double x, double y, double zoom) {
        // Stored so that paintPicture uses it instead of the band's values until
        // endBillPicturePreview clears it.
        pictureAt = new double[]{x, y, zoom};
        paintPicture();
    }

    public void endBillPicturePreview() {
        pictureAt = null;
        paintPicture();
    }

    /** Where a window of the given share of the height opens over the tiles half, in this view's space. */
    public Bounds previewWindowArea(double share) {
        Bounds half = boundsHere(body);
        // The area starts at the tiles half's top-left and is the view's height times share,
        // capped at that half's height: a 900-high view with share 0.5 gives 450 unless the half
        // is shorter.
        return half == null ? null : new BoundingBox(half.getMinX(), half.getMinY(), half.getWidth(),
                Math.min(half.getHeight(), getHeight() * share));
    }

    /** Where the digits are, in this view's space; null while they are hidden. */
    public Bounds previewDigitsArea() {
        // Child 1 of the panel is the keys grid, where the digits are put.
        return panelShown && panel.getChildren().size() > 1 ? boundsHere(panel.getChildren().get(1)) : null;
    }

    private Bounds boundsHere(Node node) {
        // Null before the node is in a scene; otherwise its bounds go through scene coordinates
        // into this view's.
        return node.getScene() == null ? null : sceneToLocal(node.localToScene(node.getLayoutBounds()));
    }

    private void paintPicture() {
        TillLayout.Band band = layout.band(BandSpec.BILL_LIST);
        // With no picture, no bill band, or no width yet (before the first layout), the background
        // is cleared.
        if (billPicture == null || band == null || picture.getWidth() <= 0) {
            picture.setBackground(null);
            return;
        }
        String fit = band.text("pictureFit");
        // The editor's trial values take precedence over the position and zoom kept in the band.
        double[] at = pictureAt != null ? pictureAt
                : new double[]{band.number("pictureX"), band.number("pictureY"), band.number("pictureZoom")};
        BillPicture.Placement placed = BillPicture.place(fit, picture.getWidth(), picture.getHeight(),
                billPicture.getWidth(), billPicture.getHeight(), at[0], at[1], at[2]);
        // Only the tile fit repeats the picture across the area.
        BackgroundRepeat repeat = BandSpec.FIT_TILE.equals(fit) ? BackgroundRepeat.REPEAT : BackgroundRepeat.NO_REPEAT;
        // The layout Background is written out in full because Background in this package is the
        // background-task runner.
        picture.setBackground(new javafx.scene.layout.Background(new BackgroundImage(billPicture, repeat, repeat,
                new BackgroundPosition(Side.LEFT, placed.x(), false, Side.TOP, placed.y(), false),
                new BackgroundSize(placed.width(), placed.height(), false, false, false, false))));
    }

    // ---- drawing the layout ---------------------------------------------------------------------

    @Override
    protected void layoutChildren() {
        TillLayout.Scale scale = layout.scale();
        // The zoom follows the width, clamped: design width 1280, view width 1920 and maximum 1.2
        // give 1.2, so the till is laid out 1600 wide and scaled up to 1920.
        double factor = Math.max(scale.minScale(), Math.min(scale.maxScale(), getWidth() / scale.designWidth()));
        zoom.setX(factor);
        zoom.setY(factor);
        // Dividing by the factor lays the till out in design units, so after scaling it fills the
        // view exactly.
        till.resizeRelocate(0, 0, getWidth() / factor, getHeight() / factor);
    }

    @Override
    protected double computePrefWidth(double height) {
        return layout.scale().designWidth();
    }

    @Override
    protected double computePrefHeight(double width) {
        // The preferred height is 16:9 of the design width, e.g. 1280 gives 720.
        return layout.scale().designWidth() * 9 / 16;
    }

    private void apply(TillLayout whole) {
        // Drawn as edited for this screen's size; before the window has a size, whole and again once it has one.
        String size = preview ? null : TillShownOnce.sizeOrAgain(this, () -> disposed, () -> {
            // The callback redraws only if no other layout was applied meanwhile; when no size was
            // known, layout still holds the whole layout it was given.
            if (layout == whole) apply(whole);
        });
        TillLayout next = size == null ? whole : TillLayoutSizes.forSize(whole, size);
        layout = next;
        metrics = new TillMetrics(next);
        // Every key is rebuilt, so an open drop menu would hang from a key that no longer exists.
        menus.hideDropMenu();
        // The lookups are emptied here and refilled by band() and slot() for the new nodes.
        slotNodes.clear();
        payKeys.clear();
        bands.clear();
        for (TillLayout.Band band : next.bands()) {
            // band() gives null for band types it does not know, and those are skipped.
            Region node = band(band);
            if (node != null) {
                // The band colour goes before the node's own style, so a background the node sets
                // itself wins; body keeps its own look.
                if (band.bg() != null && node != body) node.setStyle("-fx-background-color: " + next.css(band.bg()) + ";" + node.getStyle());
                bands.put(band.type(), node);
            }
        }
        // The panel is rebuilt for each layout, and body stacks it over the tiles; arrange shows
        // one of them.
        panel = panel(next.panel());
        body.getChildren().setAll(tilesScroll, panel);
        TillScrollThumb.over(tilesScroll, body);
        double gap = next.metrics().gap();
        till.setPadding(new Insets(gap));
        till.setStyle("-fx-background-color: " + metrics.tillBackground() + "; -fx-border-color: "
                + metrics.frameColour() + "; -fx-border-width: " + metrics.frameWidth() + ";");
        // Any value other than "right", null included, puts the bill on the left.
        boolean billLeft = !"right".equals(next.columns().billSide());
        till.setLeft(billLeft ? billColumn : null);
        till.setRight(billLeft ? null : billColumn);
        BorderPane.setMargin(billColumn, billLeft ? new Insets(0, metrics.gutterWidth(), 0, 0)
                : new Insets(0, 0, 0, metrics.gutterWidth()));
        covers.bindColumnShare(billColumn, till, next.columns().billShare());
        tiles.setHgap(gap);
        tiles.setVgap(gap);
        tiles.setPadding(new Insets(gap));
        tiles.setStyle("-fx-background-color: " + next.css(next.tiles().empty()) + ";");
        tilesScroll.setStyle("-fx-background: " + next.css(next.tiles().empty()) + "; -fx-background-color: transparent;");
        // Existing tiles are restyled in place rather than reloaded from the server.
        tiles.getChildren().forEach(tile -> TilePrice.restyle(tile, next));
        // The order matters: arrange needs the bands and panel, fitTiles the new tile spec,
        // refreshBill the new bill band, and the held menu reopens only after its key exists
        // again.
        arrange();
        covers.attach(next, billColumn, body, true);
        groups.layoutGroupTabs();
        fitTiles();
        refreshHeader();
        refreshBill();
        paintPayment();
        menus.reopenHeldMenu();
    }

    /** Puts the bands of both columns in place for the view shown now. */
    private void arrange() {
        // Both columns are rebuilt from the assembler for the current panel state; exactly one of
        // panel and tiles is visible.
        billColumn.getChildren().setAll(column("left"));
        rightColumn.getChildren().setAll(column("right"));
        panel.setVisible(panelShown);
        tilesScroll.setVisible(!panelShown);
        covers.tilesShown(!panelShown);
    }

    private List<Node> column(String side) {
        List<Node> out = new ArrayList<>();
        // shown(panelShown) lets a band appear only with the panel or only with the tiles.
        for (ColumnAssembler.Placed placed : ColumnAssembler.assemble(layout, side).shown(panelShown)) {
            Region node = bands.get(placed.type());
            if (node == null) continue;
            VBox.setMargin(node, new Insets(placed.seamBefore(), 0, 0, 0));
            // A fill band gets min and preferred height 0, so it takes only the height left over
            // and never pushes fixed bands out; a fixed band is pinned to its height.
            if (placed.fill()) {
                VBox.setVgrow(node, Priority.ALWAYS);
                node.setMinHeight(0);
                node.setPrefHeight(0);
                node.setMaxHeight(Double.MAX_VALUE);
            } else {
                VBox.setVgrow(node, Priority.NEVER);
                node.setMinHeight(placed.height());
                node.setPrefHeight(placed.height());
                node.setMaxHeight(placed.height());
            }
            out.add(node);
        }
        return out;
    }

    private Region band(TillLayout.Band band) {
        // The band's text colour as a CSS fragment, empty when the band sets none.
        String text = band.text() == null ? "" : "-fx-text-fill: " + layout.css(band.text()) + ";";
        switch (band.type()) {
            case BandSpec.HEADER -> {
                // The preview shows a fixed cashier label instead of the session's name.
                Label operator = new Label(preview ? "Касиер" : session.fullName());
                Label name = new Label(register == null ? "" : register.name());
                message.setStyle("-fx-background-color: " + layout.css(band, "messageBg") + "; -fx-text-fill: "
                        + layout.css(band, "messageText") + "; -fx-padding: 2 8 2 8; -fx-font-weight: bold;");
                message.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(message, Priority.ALWAYS);
                String weight = band.flag("bold") ? " -fx-font-weight: bold;" : "";
                // clock and message are shared fields restyled on every build, so the clock tick
                // keeps updating the label on screen.
                for (Label l : new Label[]{operator, name, clock}) {
                    l.setStyle(text + weight);
                    l.setMinWidth(Region.USE_PREF_SIZE);
                }
                // The register name must stay child 1, because refreshHeader finds it there.
                HBox row = new HBox(12, operator, name, message, clock);
                if (band.flag("lookMenu")) {
                    MenuButton look = menuKey("menu.look", "Изглед");
                    look.setStyle("-fx-background-color: " + layout.css(band, "lookMenuBg") + "; -fx-text-base-color: "
                            + layout.css(band, "lookMenuText") + ";");
                    look.setMinWidth(Region.USE_PREF_SIZE);
                    row.getChildren().add(look);
                }
                return padded(row);
            }
            case BandSpec.BILL_TITLES -> {
                BillPlate plate = metrics.billPlate();
                String style = text + " -fx-font-weight: bold; -fx-font-size: "
                        + TillMetrics.cssNumber(band.number("fontSize")) + "px;";
                // Titles take the bill plate's quantity and price widths, so they line up with the
                // rows BillCell draws.
                Label qty = fixed(new Label(band.text("qtyTitle")), plate.qtyWidth());
                Label name = new Label(band.text("nameTitle"));
                Label price = fixed(new Label(band.text("priceTitle")), plate.priceWidth());
                price.setAlignment(Pos.CENTER_RIGHT);
                for (Label l : new Label[]{qty, name, price}) l.setStyle(style);
                HBox.setHgrow(name, Priority.ALWAYS);
                name.setMaxWidth(Double.MAX_VALUE);
                return padded(new HBox(6, qty, name, price));
            }
            case BandSpec.BILL_LIST -> {
                // The picture is read again from the layout assets on each build, and any earlier
                // trial position is dropped.
                UUID id = TillLayoutAssets.picture(band, "picture");
                byte[] bytes = id == null ? null : TillLayoutAssets.shared().read(id);
                billPicture = bytes == null ? null : new Image(new ByteArrayInputStream(bytes));
                pictureAt = null;
                // Opacity is kept as a percent, e.g. 40 gives 0.4.
                picture.setOpacity(band.number("pictureOpacity") / 100);
                StackPane list = new StackPane(picture, billList);
                // The previous glow is stopped before a new one, or none, takes its place.
                if (glow != null) glow.stop();
                glow = !band.flag("glow") ? null : new NeonFrame(Color.web(layout.css(band, "glowColour")),
                        band.text("glowMode"), band.number("glowSpeed"), band.number("glowWidth"),
                        band.number("glowSpread"), band.number("glowFade"));
                if (glow != null) list.getChildren().add(glow);
                TillScrollThumb.over(billList, list);
                // Placement depends on the list's size, so the picture is repainted on every
                // resize.
                list.widthProperty().addListener((o, was, now) -> paintPicture());
                list.heightProperty().addListener((o, was, now) -> paintPicture());
                // The list is transparent so the picture beneath shows through.
                billList.setStyle("-fx-background-color: transparent; -fx-control-inner-background: transparent;");
                return list;
            }
            case BandSpec.DARK_BAND -> {
                HBox row = new HBox(layout.metrics().gap());
                for (TillLayout.Slot slot : band.slots()) {
                    Region key = slot(slot);
                    // Keys on this band get exactly slotWidth; the price check field takes the
                    // rest of the row.
                    key.setMinWidth(band.number("slotWidth"));
                    key.setPrefWidth(band.number("slotWidth"));
                    key.setMaxWidth(band.number("slotWidth"));
                    row.getChildren().add(key);
                }
                if (band.flag("priceCheck")) {
                    priceCheck.setPromptText("Проверка на цена");
                    priceCheck.setStyle("-fx-background-color: " + layout.css(band, "fieldBg") + "; -fx-border-color: "
                            + layout.css(band, "fieldBorder") + "; -fx-text-fill: " + layout.css(band, "fieldText")
                            + "; -fx-prompt-text-fill: " + layout.css(band, "fieldPrompt") + "; -fx-highlight-fill: "
                            + layout.css(band, "fieldSelection") + ";");
                    priceCheck.setMaxHeight(Double.MAX_VALUE);
                    HBox.setHgrow(priceCheck, Priority.ALWAYS);
                    row.getChildren().add(priceCheck);
                }
                // Every child stretches to the band's height.
                row.getChildren().forEach(key -> ((Region) key).setMaxHeight(Double.MAX_VALUE));
                row.setFillHeight(true);
                return row;
            }
            case BandSpec.ENTRY -> {
                String size = "-fx-font-size: " + TillMetrics.cssNumber(band.number("fontSize")) + "px;";
                // The prompt colour depends on whether a payment is chosen; paintPayment later
                // rewrites only that property.
                entry.setStyle("-fx-background-color: transparent; -fx-font-weight: bold; " + size + text
                        + " -fx-prompt-text-fill: " + layout.css(band, payment == null ? "prompt" : "sumPrompt") + ";");
                entry.setPromptText(payment == null ? "Баркод, код или брой*код" : "Сума от клиента");
                entry.setMaxHeight(Double.MAX_VALUE);
                HBox.setHgrow(entry, Priority.ALWAYS);
                return new HBox(entry);
            }
            case BandSpec.TOTAL -> {
                Label caption = new Label(band.text("caption"));
                caption.setStyle("-fx-text-fill: " + layout.css(band, "captionColour") + "; -fx-font-size: "
                        + TillMetrics.cssNumber(band.number("captionSize")) + "px; -fx-font-weight: bold;");
                totalValue.setStyle("-fx-text-fill: " + layout.css(band, "valueColour") + "; -fx-font-size: "
                        + TillMetrics.cssNumber(band.number("valueSize")) + "px; -fx-font-weight: bold;");
                badge.setStyle("-fx-text-fill: " + layout.css(band, "badgeText") + "; -fx-font-size: "
                        + TillMetrics.cssNumber(band.number("badgeSize")) + "px; -fx-border-color: "
                        + layout.css(band, "badgeBorder") + "; -fx-border-width: " + band.number("badgeBorderWidth")
                        + "; -fx-border-radius: " + band.number("badgeRadius") + "; -fx-padding: 2 6 2 6;");
                // The badge shows only when the band allows it and it has text.
                badgeShown = band.flag("badgeShown");
                badge.setVisible(badgeShown && !badge.getText().isEmpty());
                badgeTimer.setDuration(Duration.seconds(band.number("badgeSeconds")));
                Region space = new Region();
                HBox.setHgrow(space, Priority.ALWAYS);
                HBox row = padded(new HBox(12, caption, space, badge, totalValue));
                if (parkedLook) row.setStyle("-fx-background-color: " + layout.css(band, "parkedBg") + ";");
                return row;
            }
            case BandSpec.ICON_STRIP -> {
                HBox row = new HBox(layout.metrics().gap());
                for (TillLayout.Slot slot : band.slots()) {
                    Region key = slot(slot);
                    key.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                    HBox.setHgrow(key, Priority.ALWAYS);
                    row.getChildren().add(key);
                }
                return row;
            }
            case BandSpec.GROUP_STRIP -> {
                ScrollPane strip = groups.groupTabsScroll();
                strip.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                strip.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                strip.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
                HBox.setHgrow(strip, Priority.ALWAYS);
                HBox row = new HBox(layout.metrics().gap(), strip);
                // In arrows mode the arrows step the strip back (-1) and forward (1).
                if (BandSpec.GROUPS_ARROWS.equals(band.text("mode"))) {
                    row.getChildren().add(0, groups.groupArrow("◀", -1));
                    row.getChildren().add(groups.groupArrow("▶", 1));
                }
                return row;
            }
            case BandSpec.BODY -> {
                // The same body pane is returned on every build, which is why apply leaves its
                // background alone.
                return body;
            }
            default -> {
                return null;
            }
        }
    }

    private static HBox padded(HBox row) {
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(0, 8, 0, 8));
        return row;
    }

    private static Label fixed(Label label, double width) {
        label.setMinWidth(width);
        label.setPrefWidth(width);
        return label;
    }

    /** The functions above the keys, each taking its share of the panel. */
    private GridPane panel(TillLayout.Panel spec) {
        GridPane grid = new GridPane();
        grid.setVgap(layout.metrics().gap());
        // Row shares are normalised: shares 1 and 3 give 25% and 75%; a missing share or a zero
        // sum gives 50%.
        double sum = spec.shares().stream().mapToDouble(Double::doubleValue).sum();
        ColumnConstraints whole = new ColumnConstraints();
        whole.setPercentWidth(100);
        grid.getColumnConstraints().add(whole);
        // Functions go in row 0 and keys in row 1; other code reads child 1 as the keys.
        List<TillLayout.Grid> parts = List.of(spec.functions(), spec.keys());
        for (int i = 0; i < parts.size(); i++) {
            RowConstraints row = new RowConstraints();
            row.setPercentHeight(i < spec.shares().size() && sum > 0 ? 100 * spec.shares().get(i) / sum : 50);
            grid.getRowConstraints().add(row);
            grid.add(grid(parts.get(i)), 0, i);
        }
        return grid;
    }

    private GridPane grid(TillLayout.Grid spec) {
        GridPane grid = new GridPane();
        double gap = layout.metrics().gap();
        grid.setHgap(gap);
        grid.setVgap(gap);
        for (int c = 0; c < spec.columns(); c++) {
            ColumnConstraints column = new ColumnConstraints();
            // With no column weights, columns share the width equally, e.g. 4 columns get 25%
            // each; given weights are used as percents as they stand.
            column.setPercentWidth(spec.cols().isEmpty() ? 100.0 / spec.columns() : spec.cols().get(c));
            grid.getColumnConstraints().add(column);
        }
        double sum = spec.rows().stream().mapToDouble(Double::doubleValue).sum();
        for (double weight : spec.rows()) {
            RowConstraints row = new RowConstraints();
            // Row weights are normalised, e.g. 2, 1, 1 give 50%, 25%, 25%.
            row.setPercentHeight(100 * weight / sum);
            grid.getRowConstraints().add(row);
        }
        if (spec.digits()) {
            // The twelve digit keys fill four rows of three: index i goes to column i % 3 and row
            // i / 3, so "0" at 9 sits in column 0, row 3.
            String[] digits = {"7", "8", "9", "4", "5", "6", "1", "2", "3", "0", "00", ","};
            for (int i = 0; i < digits.length; i++) {
                String digit = digits[i];
                Button key = new Button(digit);
                key.setFocusTraversable(false);
                key.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                looks.paintSlot(key, "digit");
                key.setOnAction(e -> type(digit));
                grid.add(key, i % 3, i / 3);
            }
        }
        for (TillLayout.Slot slot : spec.slots()) {
            Region key = slot(slot);
            key.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            // Slots are added after the digits and placed by their own column, row and spans;
            // sized slots are wrapped.
            grid.add(slot.sized() ? new SizedSlot(key, slot) : key, slot.column(), slot.line(), slot.columns(), slot.lines());
        }
        return grid;
    }

    /** One key of the layout, wired to its action, its menu or its parts. */
    private Region slot(TillLayout.Slot slot) {
        String look = slot.style();
        String designed = slot.action() == null ? TillLayout.Slot.NO_ACTION : slot.action();
        // A till's own choice for the key (Редактиране на бутоните) stands while the layout keeps its action.
        if (buttons.dropIfLayoutChanged(slot.id(), designed)) say("Изборът за бутон „" + slot.id() + "“ отпадна - изгледът е сменен.");
        // The till's own choice replaces the action the layout designed.
        String action = buttons.isChanged(slot.id()) ? buttons.actionOf(slot.id()) : designed;
        TillLayout.ButtonStyle style = looks.slotStyle(look);
        // The layout's label is used only while the till has not changed the key; otherwise the
        // action's name, empty for an unknown action.
        String words = slot.label() != null && !buttons.isChanged(slot.id()) ? slot.label()
                : TillLayoutValidator.ACTION_NAMES.getOrDefault(action, "");
        // With machine buttons on, the function key's name is added on a second line.
        if (machineButtons && MACHINE_KEYS.containsKey(action)) words += "\n" + MACHINE_KEYS.get(action);
        if (style != null && style.upper()) words = words.toUpperCase(Locale.ROOT);
        // Menu actions and the look menu become menu buttons; everything else is a plain button.
        ButtonBase key = MENUS.containsKey(action) || "menu.look".equals(action) ? menuKey(action, words) : new Button(words);
        key.setFocusTraversable(false);
        key.setWrapText(true);
        key.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // The slot and look are kept on the node, so drop menus and paintPayment can read them
        // back.
        key.getProperties().put("salesview.dropSlot", slot);
        key.getProperties().put("salesview.dropLook", look);
        looks.paintSlot(key, look);
        // A menu key's words are its inner label, which takes the base text colour.
        if (key instanceof MenuButton && style != null) {
            key.setStyle(key.getStyle() + " -fx-text-base-color: " + layout.css(style.text()) + ";");
        }
        // An icon is set when the slot has one or the style asks for icons; icon-only styles keep
        // the words as a tooltip.
        if (slot.icon() != null || style != null && style.icon()) {
            key.setGraphic(looks.iconFor(action, slot, look));
            if (style != null && style.icon()) {
                key.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                Tooltip.install(key, new Tooltip(words));
            }
        }
        // Handlers are chosen in this order: key editing, the till's own choice, drop-down,
        // composite, invoice menu, plain action. Menu buttons get none of these; menuKey opens
        // them.
        if (key instanceof Button button) {
            if (slot.textMode() != null && style != null) looks.setWordsAside(button, slot.textMode(), style);
            if (editingButtons) {
                button.setOnAction(e -> chooseButtonAction(slot.id(), designed));
            } else if (buttons.isChanged(slot.id())) {
                button.setOnAction(e -> runAction(action));
            } else if (slot.dropsDown()) {
                button.setOnAction(e -> menus.pressDropDown(button, slot, look));
            } else if (slot.composite()) {
                button.setOnAction(e -> openParts(button, slot, look));
            } else if ("doc.invoice".equals(action)) {
                button.setOnAction(e -> menus.showInvoicesMenu(button, look));
            } else {
                button.setOnAction(e -> runAction(action));
            }
        }
        // Every "pay." key is collected so paintPayment can mark the chosen one.
        if (action.startsWith("pay.")) payKeys.add(key);
        // The board's task and message boxes follow the keys built last, so their marking survives
        // a relayout.
        if (board != null && "screen.tasks".equals(action)) {
            board.tasksTabBox(key);
            board.tasksSlotLook(look);
        }
        if (board != null && "screen.messages".equals(action)) {
            board.messagesTabBox(key);
            board.messagesSlotLook(look);
        }
        // A later slot with the same id replaces the earlier entry.
        slotNodes.put(slot.id(), key);
        return key;
    }

    /** A key that opens one of the till's menus as a drop menu. */
    private MenuButton menuKey(String action, String words) {
        MenuButton menu = new MenuButton(words);
        // Items are built fresh each time the menu shows, so they follow the current actions and
        // layouts.
        menu.setOnShowing(e -> menu.getItems().setAll(menuItems(action)));
        // The press is consumed so the built-in popup stays shut; TillDropMenus opens the menu
        // itself.
        menu.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            e.consume();
            menus.openDrop(menu);
        });
        return menu;
    }

    private List<MenuItem> menuItems(String action) {
        List<MenuItem> items = new ArrayList<>();
        if ("menu.look".equals(action)) {
            // Built-in layouts come first, then stored options, skipping those that hold no
            // layout.
            List<TillLayout> choices = new ArrayList<>(BuiltInLayouts.all());
            TillLayouts.options().stream().map(TillLayouts.Option::layout).filter(l -> l != null).forEach(choices::add);
            for (TillLayout choice : choices) {
                MenuItem item = new MenuItem(TillLayouts.buttonLabel(choice));
                item.setOnAction(e -> {
                    // A pick is stored and drawn only when side effects allow preferences.
                    if (!effects.allows(TillSideEffects.Effect.PREFERENCES, "look")) return;
                    TillLayouts.remember(choice);
                    apply(choice);
                });
                items.add(item);
            }
            return items;
        }
        for (String id : MENUS.get(action)) {
            PosAction known = actions.get(id);
            // Ids with no defined action, such as the live-only ones in preview, are left out.
            if (known == null) continue;
            MenuItem item = new MenuItem(known.label());
            item.setOnAction(e -> runAction(id));
            items.add(item);
        }
        return items;
    }

    /** Pops a composite key's parts out of it. */
    private void openParts(Button key, TillLayout.Slot slot, String look) {
        if (!effects.allows(TillSideEffects.Effect.POPUP, "parts")) return;
        TillLayout.Panel spec = layout.panel();
        List<PaymentChooser.Entry> entries = new ArrayList<>();
        for (TillLayout.Part part : slot.parts()) {
            String words = part.label() != null ? part.label()
                    : TillLayoutValidator.ACTION_NAMES.getOrDefault(part.action(), "");
            // A part's own style is used only if the layout defines it; otherwise it takes the
            // key's look.
            String partLook = part.style() != null && layout.style(part.style()) != null ? part.style() : look;
            entries.add(new PaymentChooser.Entry(words, () -> runAction(part.action()), b -> looks.paintSlot(b, partLook), null));
        }
        // Each of the slot's popup settings overrides the panel's payment settings on its own.
        partsPopup = PaymentChooser.open(key, slot.partsLayout() != null ? slot.partsLayout() : spec.payments(),
                slot.animation() != null ? slot.animation() : spec.paymentsAnimation(),
                slot.animationSpeed() != null ? slot.animationSpeed() : spec.paymentsSpeed(),
                colour(slot.partsSeam() != null ? slot.partsSeam() : spec.paymentsSeam()),
                colour(slot.partsGround() != null ? slot.partsGround() : spec.paymentsGround()),
                entries, b -> looks.paintSlot(b, look), looks.slotStyle(look).upper());
    }

    private Color colour(bg.market.desktop.ui.till.ColourRef ref) {
        return ref == null ? null : Color.web(layout.css(ref));
    }

    /** Shows the panel (keys) or the tiles on the right half. */
    private void showRightHalf(boolean keypad) {
        panelShown = keypad;
        arrange();
    }

    private void fitTiles() {
        TillLayout.Tiles spec = layout.tiles();
        double gap = layout.metrics().gap();
        // 16 pixels are kept back from the scroll pane's width before fitting; with no width yet,
        // nothing changes.
        double width = tilesScroll.getWidth() - 16;
        if (width <= 0) return;
        // Columns drop from the maximum toward the minimum until a tile reaches minWidth: width
        // 800, gap 10, max 6, minWidth 150 gives 121.7 at 6, 148 at 5 and 187.5 at 4, so 4 columns
        // of 187.
        int columns = spec.maxColumns();
        while (columns > spec.minColumns() && (width - gap * (columns + 1)) / columns < spec.minWidth()) columns--;
        // Each column has gaps on both sides, hence columns + 1 gaps; the width is floored to
        // whole pixels.
        double tile = Math.floor((width - gap * (columns + 1)) / columns);
        tiles.setPrefColumns(columns);
        tiles.setPrefTileWidth(tile);
        tiles.setPrefTileHeight(Math.round(tile * spec.aspect()));
    }

    private void loadTiles(ArticleGroupResponse group) {
        // The page key picks which saved tile order applies: all groups or this group.
        String page = group == null ? TileLayoutSettings.ALL_GROUPS : TileLayoutSettings.groupKey(group.id());
        hub.runAsync(() -> api.<List<ArticleResponse>>get(group == null ? "/api/products/active"
                        : "/api/products/by-group/" + group.id(), listOf(ArticleResponse.class)),
                found -> {
                    // Only active articles with a sale price become tiles.
                    List<ArticleResponse> sold = found.stream().filter(a -> a.active() && a.salePrice() != null).toList();
                    tiles.getChildren().clear();
                    // arrange puts the articles in the saved order; tile draws an empty square for
                    // a null entry.
                    for (ArticleResponse article : tileOrder.arrange(page, sold,
                            id -> sold.stream().filter(a -> a.id().equals(id)).findFirst().orElse(null))) {
                        tiles.getChildren().add(tile(article));
                    }
                }, error -> say(error, true));
    }

    private Node tile(ArticleResponse article) {
        TillLayout.Tiles spec = layout.tiles();
        if (article == null) {
            Region empty = new Region();
            empty.setStyle("-fx-background-color: " + layout.css(spec.empty()) + ";");
            return empty;
        }
        Label name = new Label(OptimisticBill.effectiveName(article));
        name.setWrapText(true);
        name.setStyle("-fx-text-fill: " + layout.css(spec.text()) + "; -fx-font-size: "
                + TillMetrics.cssNumber(spec.nameSize()) + "px;" + (spec.bold() ? " -fx-font-weight: bold;" : ""));
        // This class's money has no currency sign, so " €" is added here.
        Label price = new Label(money(article.salePrice()) + " €");
        price.setStyle(TilePrice.style(layout));
        VBox face = new VBox(4, name, price);
        face.setAlignment(Pos.CENTER);
        Button tile = new Button(null, face);
        tile.getProperties().put(TilePrice.KEY, price);
        tile.setFocusTraversable(false);
        tile.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        tile.setStyle("-fx-background-color: " + layout.css(spec.face()) + "; -fx-background-radius: 4;");
        tile.setOnAction(e -> {
            // A press is ignored when side effects refuse the action, as a preview may.
            if (effects.allows(TillSideEffects.Effect.ACTION, "tile")) {
                addArticle(article, null, null, null, ScanTimer.start(ScanTimer.TILE));
            }
        });
        return tile;
    }

    /** Lights the lamp around the bill as its band says: while paying, after a while idle with lines, or always. */
    private void lightGlow() {
        TillLayout.Band band = layout.band(BandSpec.BILL_LIST);
        if (glow == null || band == null) return;
        // GLOW_ALWAYS keeps it lit, GLOW_WITH_LINES lights it once lines stand and the till has
        // been idle for glowIdle seconds, and any other value lights it while a payment is chosen.
        glow.light(switch (band.text("glowWhen")) {
            case BandSpec.GLOW_ALWAYS -> true;
            case BandSpec.GLOW_WITH_LINES -> !activeLines().isEmpty()
                    && activity.idleFor().getSeconds() >= band.number("glowIdle");
            default -> payment != null;
        });
    }

    private void refreshHeader() {
        Node header = bands.get(BandSpec.HEADER);
        // The pattern checks skip the name when there is no header band or it is built
        // differently.
        if (header instanceof HBox row && row.getChildren().get(1) instanceof Label name) {
            name.setText(register == null ? "" : register.name());
        }
        clock.setText(CLOCK_FORMAT.format(LocalDateTime.now()));
    }

    /** Shows the lines, subtotals and refused rows of the bill and its total. */
    private void refreshBill() {
        // Markers count positions in this placed list, which holds the confirmed lines and the
        // rows that hold a place.
        List<Object> placed = OptimisticBill.placed(activeLines(), bill.rows());
        List<Object> rows = new ArrayList<>();
        int last = 0;
        // The loop runs to placed.size() inclusive, so a marker after the last line still yields
        // its ST row.
        for (int i = 0; i <= placed.size(); i++) {
            for (SubtotalMarker marker : markers) {
                // A marker is used only beyond the previous ST: markers at 2 and 5 over five lines
                // give L1 L2 ST L3 L4 L5 ST, and a repeated marker or one at 0 adds nothing.
                if (marker.lines() == i && i > last) {
                    rows.add(new StRow(OptimisticBill.sum(placed, last, i), OptimisticBill.sum(placed, 0, i)));
                    last = i;
                }
            }
            if (i < placed.size()) rows.add(placed.get(i));
        }
        // Rows that hold no place in the order are listed after everything else.
        bill.rows().stream().filter(row -> !row.holdsPlace()).forEach(rows::add);
        billList.getItems().setAll(rows);
        // The list scrolls to the newest row.
        if (!rows.isEmpty()) billList.scrollTo(rows.size() - 1);
        totalValue.setText(money(total()) + " €");
    }

    private final class BillCell extends ListCell<Object> {
        @Override
        protected void updateItem(Object item, boolean empty) {
            // Cells are reused, so the text is cleared and the graphic rebuilt on every update.
            super.updateItem(item, empty);
            setText(null);
            if (empty || item == null) {
                setGraphic(null);
                setStyle("-fx-background-color: transparent;");
                return;
            }
            TillLayout.Band band = layout.band(BandSpec.BILL_LIST);
            BillPlate plate = metrics.billPlate();
            String colour = "rowText";
            String qty = "";
            String name;
            String total;
            String unit = null;
            // Three kinds of item: an ST row, a confirmed line, and anything else, which is cast
            // to a pending row.
            if (item instanceof StRow st) {
                colour = "stText";
                name = "Междинна сума (ST): " + money(st.fromStart());
                total = money(st.sinceLast());
            } else if (item instanceof SaleLineResponse line) {
                qty = quantity(line.quantity());
                name = line.articleName();
                total = money(line.lineTotal());
                // The per-unit text is shown only when the quantity is not exactly 1, e.g. "3 x
                // 1,20".
                if (line.quantity() != null && line.quantity().compareTo(BigDecimal.ONE) != 0) {
                    unit = qty + " x " + money(line.unitPrice());
                }
            } else {
                OptimisticBill.PendingLine row = (OptimisticBill.PendingLine) item;
                if (row.state() == OptimisticBill.State.REFUSED) colour = "refusedText";
                qty = quantity(row.quantity());
                // A pending row whose name is not known yet shows its code and an ellipsis; a
                // missing total shows an ellipsis.
                name = row.name() == null ? row.code() + " …" : row.name();
                total = row.lineTotal() == null ? "…" : money(row.lineTotal());
            }
            String ink = "-fx-text-fill: " + layout.css(band.colour(colour)) + ";";
            String font = "-fx-font-size: " + TillMetrics.cssNumber(plate.font()) + "px;";
            Label q = fixed(new Label(qty), plate.qtyWidth());
            Label n = new Label(name);
            Label t = fixed(new Label(total), plate.priceWidth());
            t.setAlignment(Pos.CENTER_RIGHT);
            for (Label l : new Label[]{q, n, t}) l.setStyle(ink + font);
            n.setMaxWidth(Double.MAX_VALUE);
            n.setMinWidth(0);
            VBox words = new VBox(n);
            words.setMinWidth(0);
            HBox.setHgrow(words, Priority.ALWAYS);
            if (unit != null && plate.perUnitShown()) {
                Label per = new Label(unit);
                per.setStyle("-fx-text-fill: " + layout.css(band, "perUnitColour") + "; -fx-font-size: "
                        + TillMetrics.cssNumber(plate.perUnitFont()) + "px;");
                words.getChildren().add(per);
            }
            HBox row = new HBox(6, q, words, t);
            row.setAlignment(Pos.CENTER_LEFT);
            // The row takes the list's width, never more, so a long name is cut instead of the price.
            row.setPrefWidth(0);
            setGraphic(row);
            // The background is set through updateSelected, so it follows selection as well as
            // content.
            updateSelected(isSelected());
        }

        @Override
        public void updateSelected(boolean selected) {
            super.updateSelected(selected);
            // Selected rows take the panel's blink colour; other rows take the band's row
            // background.
            setStyle(isEmpty() ? "-fx-background-color: transparent;" : "-fx-background-color: " + (selected
                    ? layout.css(layout.panel().blink()) : layout.css(layout.band(BandSpec.BILL_LIST), "rowBg")) + ";");
        }
    }

    // ---- actions ---------------------------------------------------------------------------------

    private void defineActions() {
        // Each action's group is the text before its first dot, e.g. "pay" for "pay.cash".
        action("pay.cash", () -> choosePayment(PaymentMethod.CASH));
        action("pay.card", () -> choosePayment(PaymentMethod.CARD));
        action("pay.voucher", () -> choosePayment(PaymentMethod.VOUCHER));
        action("pay.mixed", this::mixedPayment);
        action("sale.finish", this::finish);
        action("sale.loyalty", this::askLoyaltyCard);
        action("sale.subtotal", this::subtotal);
        action("sale.voidLine", this::voidLine);
        action("sale.voidBill", this::voidBill);
        action("sale.discount", this::discount);
        action("sale.removeDiscount", this::removeDiscount);
        action("sale.park", this::park);
        action("screen.lock", this::lock);
        // Switching key editing redraws the layout, so every key swaps its handler.
        action("screen.buttons", () -> {
            editingButtons = !editingButtons;
            apply(layout);
            say(editingButtons ? "Натиснете бутон, за да изберете какво прави; „Редактиране на бутоните“ отново - край."
                    : "Бутоните са запазени.");
        });
        action(STORNO, () -> {
            // The gate may refuse storno first; without a gate, as in preview, the press goes
            // straight to storno.
            if (gate == null || !gate.refusesStorno()) storno.press();
        }, "Сторно на последния бон");
        action("key.ok", this::enter);
        action("key.clear", entry::clear);
        action("key.backspace", () -> {
            String text = entry.getText();
            if (!text.isEmpty()) entry.setText(text.substring(0, text.length() - 1));
        });
        action("key.multiply", this::multiply);
        action("find.article", this::findArticle);
        action("key.keyboard", () -> keyboardWanted = !keyboardWanted);
        action("article.new", this::newArticle);
        action("shift.xreport", () -> reports.showShiftReport(false));
        action("shift.zreport", reports::closeShiftWithZReport);
        action("shift.count", reports::recordCashCount);
        action("shift.byOperator", reports::showSalesByOperator);
        action("fiscal.compare", reports::compareWithFiscalDevice);
        action("fiscal.periodReport", () -> PeriodReportDialog.print(effects, this::window, this::focusEntry,
                this::fiscal, this::say));
        action("cash.in", cash::recordCashDeposit);
        action("cash.out", cash::recordCashWithdrawal);
        action("cash.out.today", cash::showTodaysWithdrawals);
        action("cash.onHand", cash::printCashOnHand);
        action("doc.oldBills", oldBills::showOldBills);
        action("doc.invoice", oldBills::invoiceForOldReceipt);
        // These actions use parts that exist only on a live till; in preview their ids stay
        // undefined and runAction returns false for them.
        if (!preview) {
            action("fiscal.later", () -> FiscalLaterDialog.show(window(), api, FiscalLater.shared(),
                    (s, approved) -> late.print(s, approved), late::whyNot, this::toBill));
            action("fiscal.done", () -> FiscalizedSalesDialog.show(window(), api, FiscalLater.shared(), this::toBill));
            action("fiscal.repair", this::toggleRepair);
            action("screen.tasks", board::toggleTasksPopup);
            action("screen.messages", board::toggleMessagesPopup);
        }
        action("warehouse.order", () -> CashierOrderWindow.show(window(), api, session.userId()));
        action("staff.leave", () -> LeaveRequestDialog.show(window(), api));
        action("screen.keypad", () -> showRightHalf(!panelShown));
        action("screen.groups", groups::showQuickGroupChooser);
        // Going home checks for blockers only when setOnHomeScreen asked; the cashier and program
        // exits always check, and the admin exit never does.
        action("exit.home", () -> {
            if (!homeChecksLeaving || !refusedLeaving("преди началния екран")) leave("exit.home", onHome, false);
        });
        action("exit.cashier", () -> leave("exit.cashier", showLogin, true));
        action("exit.admin", () -> leave("exit.admin", goToArticles, false));
        action("exit.program", () -> leave("exit.program", Platform::exit, true));
    }

    private void action(String id, Runnable run) {
        action(id, run, TillLayoutValidator.ACTION_NAMES.getOrDefault(id, id));
    }

    private void action(String id, Runnable run, String label) {
        actions.put(id, new PosAction(id, id.substring(0, id.indexOf('.')), label, run));
    }

    private boolean runAction(String id) {
        PosAction action = id == null ? null : actions.get(id);
        // An unknown id, or a refused action effect, returns false without running anything.
        if (action == null || !effects.allows(TillSideEffects.Effect.ACTION, id)) return false;
        action.run().run();
        return true;
    }

    private void leave(String where, Runnable then, boolean checked) {
        // Navigation must be allowed, and a checked leave also needs no blocker.
        if (effects.allows(TillSideEffects.Effect.NAVIGATION, where) && (!checked || !refusedLeaving("преди изхода"))) {
            then.run();
        }
    }

    private boolean refusedLeaving(String before) {
        String why = leaveBlocker();
        if (why == null) return false;
        say(why + " (" + before + ")", true);
        return true;
    }

    private void type(String text) {
        entry.appendText(text);
        focusEntry();
    }

    private void focusEntry() {
        if (effects.allows(TillSideEffects.Effect.FOCUS, "entry")) entry.requestFocus();
    }

    // ---- ringing up ------------------------------------------------------------------------------

    /** The entry: a sum from the customer while a payment is chosen, else a code to ring up. */
    private void enter() {
        activity.touched();
        String text = entry.getText().trim();
        entry.clear();
        if (text.isEmpty()) return;
        // While paying, up to 5 digits with up to 2 decimals are taken as the sum handed over,
        // e.g. "50" or "20,5"; longer text such as a barcode drops the payment and is scanned.
        if (payment != null && text.matches("\\d{1,5}([.,]\\d{1,2})?")) {
            tendered = parseOrNull(text);
            paintPayment();
            return;
        }
        if (payment != null) cancelPayment();
        scan(text);
    }

    private void scan(String text) {
        ScanInput input = ScanInput.parse(text);
        // parse gives null for input it cannot read as a code.
        if (input == null) {
            say("Неразпознат код „" + text + "“.", true);
            return;
        }
        // Refused rows are cleared at each new scan.
        bill.clearRefused();
        ScanTimer timer = ScanTimer.start(ScanTimer.SCAN);
        // The local index is used once it is ready; before that, codes go to the server.
        CatalogueSnapshot copy = articles == null ? null : articles.ready();
        if (TillMarkdownScan.isSticker(input.code())) {
            // A markdown sticker: its row's id carries the sticker to the sale line.
            UUID row = bill.lookingUp(input.code(), BigDecimal.ONE).id();
            refreshBill();
            Runnable drop = () -> {
                bill.remove(row);
                refreshBill();
            };
            // took returns true when it handles the sticker, then adds the article on the
            // placeholder row, rescans on a retry, or drops the row; when false, the row is
            // dropped and the code goes on as an ordinary scan.
            if (TillMarkdownScan.took(input.code(), row, api, copy, this::say,
                    a -> addArticle(a, input.quantity(), input.code(), row, timer), again -> {
                        drop.run();
                        scan(text);
                    }, drop)) {
                return;
            }
            drop.run();
        }
        ArticleResponse known = copy == null ? null : copy.byBarcode(input.code());
        // A numeric code of up to 5 digits that is no known barcode is tried as a PLU, e.g. "123"
        // as PLU 123.
        if (known == null && copy != null && input.numeric() && input.code().length() <= 5) {
            known = copy.byPlu(Integer.parseInt(input.code()));
        }
        if (known != null) {
            timer.lookedUp(ScanTimer.Hit.INDEX);
            addArticle(known, input.quantity(), input.code(), null, timer);
            return;
        }
        // A looking-up row shows the code while the server is asked; a missing quantity counts as
        // one.
        OptimisticBill.PendingLine looking = bill.lookingUp(input.code(), input.quantity() == null
                ? BigDecimal.ONE : input.quantity());
        refreshBill();
        // The code is URL-encoded, since it goes into the path.
        hub.runAsync(() -> api.get("/api/products/by-barcode/" + URLEncoder.encode(input.code(), StandardCharsets.UTF_8),
                ArticleResponse.class), found -> {
            timer.lookedUp(ScanTimer.Hit.BARCODE);
            // Not found and a failed lookup end alike: the placeholder goes and the code is
            // reported unknown.
            if (found == null) {
                bill.remove(looking.id());
                unknown(input.code(), timer);
            } else {
                addArticle(found, input.quantity(), input.code(), looking.id(), timer);
            }
        }, error -> {
            bill.remove(looking.id());
            unknown(input.code(), timer);
        });
    }

    private void unknown(String code, ScanTimer timer) {
        // Remembered so "Нов артикул" can take it when the entry is empty.
        lastUnknown = code;
        timer.outcome(ScanTimer.Outcome.NOT_FOUND).finish();
        TillSounds.play(layout, TillSounds.Event.UNKNOWN_BARCODE);
        say("Няма артикул с код " + code + " - „Нов артикул“ го създава.", true);
        refreshBill();
    }

    /**
     * Puts an article on the bill at once and sends it; {@code quantity} null means one piece (a
     * weighed article asks for its weight), {@code placeholder} is the looking-up row it replaces.
     */
    private void addArticle(ArticleResponse article, BigDecimal quantity, String code, UUID placeholder,
                            ScanTimer timer) {
        // An idle till is locked before the article is added; lock waits for the password, so the
        // article goes on after unlocking.
        if (!preview && !AppSettings.staleLockDisabled && activity.takeIdle(AppSettings.staleLockThresholdSeconds)) lock();
        BigDecimal qty = quantity;
        // A weighed article without a quantity asks for it; cancelling drops the placeholder and
        // stops.
        if (qty == null && article.weighted()) {
            qty = askQuantity(OptimisticBill.effectiveName(article));
            if (qty == null) {
                if (placeholder != null) bill.remove(placeholder);
                timer.outcome(ScanTimer.Outcome.CANCELLED).finish();
                refreshBill();
                return;
            }
        }
        BigDecimal sold = qty == null ? BigDecimal.ONE : qty;
        // A placeholder still on the bill is priced in place, keeping its position; otherwise a
        // new row is added.
        OptimisticBill.PendingLine row = placeholder != null && bill.contains(placeholder)
                ? bill.price(placeholder, article, sold) : bill.add(article, sold, code);
        timer.shown();
        refreshBill();
        // The line is sent only once onSale has a shift and a pending sale; if it cannot, the row
        // is marked refused.
        onSale(() -> {
            // The sale before the call is kept for confirm, which compares it with the answer.
            SaleResponse before = sale;
            UUID id = sale.id();
            timer.started();
            // The row's id goes with the request.
            hub.runAsync(() -> api.post("/api/sales/" + id + "/lines",
                    new AddSaleLineRequest(article.id(), sold, null, row.id()), SaleResponse.class), after -> {
                OptimisticBill.Confirmation confirmed = OptimisticBill.confirm(row, before, after);
                bill.remove(row.id());
                // The answer replaces the sale only if that sale is still on screen, e.g. not
                // after the bill was voided meanwhile.
                if (sale != null && sale.id().equals(after.id())) sale = after;
                // When the server's price differs from the one shown, the cashier is told the real
                // price.
                if (confirmed.kind() == OptimisticBill.Kind.PRICE_DIFFERS) {
                    say("Цената на „" + confirmed.line().articleName() + "“ е " + money(confirmed.line().unitPrice()) + " €.");
                }
                timer.lineAnswered().confirmed().outcome(ScanTimer.Outcome.ADDED).finish();
                refreshBill();
            }, error -> {
                // A refused row stays on the bill in its refused colour until the next scan or a
                // void.
                bill.refuse(row.id());
                timer.outcome(ScanTimer.Outcome.REFUSED).finish();
                say(error, true);
                refreshBill();
            });
        }, () -> {
            bill.refuse(row.id());
            timer.outcome(ScanTimer.Outcome.ERROR).finish();
            refreshBill();
        });
    }

    /** Runs {@code then} once an open shift and a pending sale stand; {@code failed} when they cannot. */
    private void onSale(Runnable then, Runnable failed) {
        // The preview never writes; every caller gets its failure path.
        if (preview) {
            say("В прегледа нищо не се записва.", true);
            failed.run();
            return;
        }
        if (shift == null) {
            // Without a shift one is opened first, then this is tried again.
            openShift(() -> onSale(then, failed), failed);
            return;
        }
        // An open pending sale runs the work at once.
        if (sale != null && sale.status() == SaleStatus.PENDING) {
            then.run();
            return;
        }
        // A hold may refuse new bills before any request is sent.
        if (TillHold.till().refusesNewBill()) {
            say(TillHold.till().refusal(), true);
            failed.run();
            return;
        }
        waitingForSale.add(then);
        failedForSale.add(failed);
        // Callers queue and only the first starts the request: three quick scans before a sale
        // exists make one POST, and all three lines are sent when it answers.
        if (startingSale) return;
        startingSale = true;
        hub.runAsync(() -> api.post("/api/sales", new StartSaleRequest(register.id()), SaleResponse.class), started -> {
            startingSale = false;
            sale = started;
            // The list is copied before clearing, so a callback that calls onSale again sees fresh
            // lists.
            List<Runnable> waiting = List.copyOf(waitingForSale);
            waitingForSale.clear();
            failedForSale.clear();
            waiting.forEach(Runnable::run);
        }, error -> {
            startingSale = false;
            List<Runnable> failing = List.copyOf(failedForSale);
            waitingForSale.clear();
            failedForSale.clear();
            say("Сметката не се отвори: " + error, true);
            failing.forEach(Runnable::run);
        });
    }

    private void multiply() {
        BigDecimal quantity = ScanInput.parseQuantity(entry.getText());
        // With a positive number typed and a confirmed line selected, that line's quantity is set;
        // otherwise "*" is typed for the count*code form.
        if (quantity != null && quantity.signum() > 0 && sale != null
                && billList.getSelectionModel().getSelectedItem() instanceof SaleLineResponse line) {
            entry.clear();
            hub.runAsync(() -> api.put("/api/sales/" + sale.id() + "/lines/" + line.id(),
                    new UpdateSaleLineQuantityRequest(quantity), SaleResponse.class), this::saleChanged, e -> say(e, true));
            return;
        }
        type("*");
    }

    private void voidLine() {
        Object chosen = billList.getSelectionModel().getSelectedItem();
        // A refused row is removed locally; a row still being sent cannot be voided yet.
        if (chosen instanceof OptimisticBill.PendingLine row && row.state() == OptimisticBill.State.REFUSED) {
            bill.remove(row.id());
            refreshBill();
            return;
        }
        if (chosen instanceof OptimisticBill.PendingLine) {
            say("Изчакайте - артикулът още се записва.", true);
            return;
        }
        List<SaleLineResponse> lines = activeLines();
        // Without a selection, the last active line is voided.
        SaleLineResponse line = chosen instanceof SaleLineResponse picked ? picked
                : lines.isEmpty() ? null : lines.get(lines.size() - 1);
        if (line == null) {
            say("Няма избран ред.", true);
            return;
        }
        // The position is taken before the delete and is used to shift the markers after it.
        int place = lines.indexOf(line);
        // The delete and the read of the changed sale run one after the other off the screen
        // thread.
        hub.runAsync(() -> {
            api.delete("/api/sales/" + sale.id() + "/lines/" + line.id());
            return api.get("/api/sales/" + sale.id(), SaleResponse.class);
        }, changed -> {
            markers.replaceAll(m -> new SubtotalMarker(OptimisticBill.afterRemoval(m.lines(), place)));
            saleChanged(changed);
        }, e -> say(e, true));
    }

    private void voidBill() {
        if (activeLines().isEmpty() && bill.isEmpty()) {
            say("Няма отворена сметка.", true);
            return;
        }
        if (!confirm("Да се откаже ли цялата сметка за " + money(total()) + " €?")) return;
        // With no pending sale on the server there is nothing to cancel, so only the screen is
        // cleared.
        if (sale == null || sale.status() != SaleStatus.PENDING) {
            newSale();
            return;
        }
        UUID id = sale.id();
        hub.runAsync(() -> api.post("/api/sales/" + id + "/cancel", new CancelSaleRequest("отказана на касата"),
                SaleResponse.class), cancelled -> {
            newSale();
            say("Сметката е отказана.");
        }, e -> say(e, true));
    }

    /** A discount on the whole bill: a percent ("10%") or an amount ("2,50"). */
    private void discount() {
        if (activeLines().isEmpty() || sale.status() != SaleStatus.PENDING) {
            say("Няма отворена сметка.", true);
            return;
        }
        if (!ModulePermissions.allowsAction("DISCOUNT")) {
            say("Нямате право на отстъпка по сметка.", true);
            return;
        }
        TextInputDialog ask = new TextInputDialog();
        ask.setTitle("Отстъпка по сметка");
        ask.setHeaderText("Процент (напр. 10%) или сума в € (напр. 2,50)");
        own(ask, "discount");
        ask.showAndWait().map(String::trim).filter(typed -> !typed.isEmpty()).ifPresent(typed -> {
            // "10%" gives percent 10 and "2,50" gives amount 2.50; zero, negative or unreadable
            // input is refused.
            boolean percent = typed.endsWith("%");
            BigDecimal value = parseOrNull(typed.replace("%", ""));
            if (value == null || value.signum() <= 0) {
                say("Неразпозната отстъпка „" + typed + "“.", true);
                return;
            }
            UUID id = sale.id();
            // Exactly one of percent and amount is set; the cashier's name goes with it.
            hub.runAsync(() -> api.post("/api/sales/" + id + "/discount", new ApplyDiscountRequest(percent ? value : null,
                    percent ? null : value, null, session.fullName()), SaleResponse.class), this::saleChanged, e -> say(e, true));
        });
    }

    private void removeDiscount() {
        if (sale == null || !sale.hasManualDiscount()) {
            say("Сметката няма отстъпка.", true);
            return;
        }
        UUID id = sale.id();
        hub.runAsync(() -> api.delete("/api/sales/" + id + "/discount", null, SaleResponse.class), this::saleChanged,
                e -> say(e, true));
    }

    /** Parks the open bill under a label; on an empty bill, takes a parked bill up again. */
    private void park() {
        // On a bill with no active lines, the same key takes a parked bill up instead.
        if (activeLines().isEmpty() || sale.status() != SaleStatus.PENDING) {
            takeUpParked();
            return;
        }
        // Parking waits until every pending row has been answered.
        if (bill.anyOutstanding()) {
            say("Изчакайте - артикулите още се записват.", true);
            return;
        }
        TextInputDialog ask = new TextInputDialog();
        ask.setTitle("Резервна сметка");
        ask.setHeaderText("Име на сметката (по желание)");
        own(ask, "park");
        // The name may be left empty; ParkSaleRequest.typed gets it as typed.
        ask.showAndWait().ifPresent(typed -> {
            UUID id = sale.id();
            hub.runAsync(() -> api.post("/api/sales/" + id + "/park", ParkSaleRequest.typed(typed), SaleResponse.class),
                    parked -> {
                        newSale();
                        parkedLook = true;
                        apply(layout);
                        say("Сметката е в резерва - „Резервна сметка“ на празен бон я връща.");
                    }, e -> say(e, true));
        });
    }

    private void takeUpParked() {
        if (register == null) return;
        hub.runAsync(() -> api.<List<SaleResponse>>get("/api/sales/parked?registerId=" + register.id(),
                listOf(SaleResponse.class)), parked -> {
            // The parked look follows whether any bill is parked, redrawing only on a change.
            if (parkedLook != !parked.isEmpty()) {
                parkedLook = !parked.isEmpty();
                apply(layout);
            }
            if (parked.isEmpty()) {
                say("Няма резервни сметки.", true);
                return;
            }
            Map<String, SaleResponse> named = new LinkedHashMap<>();
            for (SaleResponse one : parked) {
                // Labels are numbered so equal names and sums stay apart, e.g. "Сметка - 12,30 €
                // (1)".
                named.put((one.parkedLabel() == null || one.parkedLabel().isBlank() ? "Сметка" : one.parkedLabel())
                        + " - " + money(one.totalAmount()) + " € (" + (named.size() + 1) + ")", one);
            }
            ChoiceDialog<String> ask = new ChoiceDialog<>(named.keySet().iterator().next(), named.keySet());
            ask.setTitle("Резервна сметка");
            ask.setHeaderText("Коя сметка да се върне на касата?");
            own(ask, "take-up");
            // The screen is cleared before the reopened sale is shown; the parked look stays while
            // other bills remain parked.
            ask.showAndWait().map(named::get).ifPresent(chosen -> hub.runAsync(() -> api.post("/api/sales/"
                    + chosen.id() + "/reopen", new ReopenSaleRequest("резервна сметка", false, register.id()),
                    SaleResponse.class), back -> {
                newSale();
                parkedLook = parked.size() > 1;
                apply(layout);
                saleChanged(back);
            }, e -> say(e, true)));
        }, e -> say(e, true));
    }

    /** Drops the chosen payment; the services hear of it while the bill is open. */
    private void cancelPayment() {
        // The server is told only while the sale is pending, and its answer is ignored.
        if (payment != null && sale != null && sale.status() == SaleStatus.PENDING) {
            UUID id = sale.id();
            CancelPaymentRequest cancelled = new CancelPaymentRequest(payment, tendered);
            // The bill does not change; a line rung up meanwhile must not be drawn over by this answer.
            hub.runAsync(() -> api.post("/api/sales/" + id + "/cancel-payment", cancelled, SaleResponse.class),
                    done -> {}, e -> say(e, true));
        }
        // The local choice is always cleared, whatever the server says.
        choosePayment(null);
    }

    /** Locks the till until the signed-in cashier gives the password again. */
    private void lock() {
        // The preview, or a till where dialogs are refused, never locks.
        if (preview || !effects.allows(TillSideEffects.Effect.DIALOG, "lock")) return;
        PasswordField password = new PasswordField();
        password.setPromptText("Парола");
        Label refused = new Label();
        Dialog<ButtonType> locked = new Dialog<>();
        locked.setTitle("Заключване на терминала");
        locked.setHeaderText("Касата е заключена - " + session.fullName() + " я отключва с паролата си.");
        locked.getDialogPane().setContent(new VBox(8, password, refused));
        locked.getDialogPane().getButtonTypes().add(ButtonType.OK);
        // The login is tried when OK is pressed; a wrong password consumes the press, so the
        // dialog stays open.
        locked.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, e -> {
            try {
                api.post("/api/auth/login", new LoginRequest(session.username(), password.getText()), LoginResponse.class);
            } catch (ApiException wrong) {
                refused.setText(wrong.getMessage());
                password.clear();
                e.consume();
            }
        });
        // Closing without a result is refused, and the window's close request is consumed as well.
        locked.setOnCloseRequest(e -> { if (locked.getResult() == null) e.consume(); });
        locked.getDialogPane().getScene().getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, Event::consume);
        own(locked, "lock");
        Platform.runLater(password::requestFocus);
        // Blocks until the right password is given.
        locked.showAndWait();
    }

    /** Lets the till choose the action of one key of the layout (Редактиране на бутоните). */
    private void chooseButtonAction(String slotId, String designed) {
        String asDesigned = "Както е в изгледа";
        Map<String, String> named = new LinkedHashMap<>();
        // The first choice maps to null, which returns the key to its designed action.
        named.put(asDesigned, null);
        actions.values().forEach(a -> named.put(a.label(), a.id()));
        ChoiceDialog<String> ask = new ChoiceDialog<>(asDesigned, named.keySet());
        ask.setTitle("Редактиране на бутоните");
        ask.setHeaderText("Какво прави този бутон?");
        own(ask, "button-action");
        ask.showAndWait().ifPresent(name -> {
            // The designed action is stored with the choice, so the choice can be dropped when the
            // layout changes it.
            buttons.set(slotId, named.get(name), designed);
            apply(layout);
        });
    }

    private void subtotal() {
        int lines = OptimisticBill.placed(activeLines(), bill.rows()).size();
        // The marker goes at the current count of placed rows, never on an empty bill and never
        // twice at the same place.
        if (lines > 0 && markers.stream().noneMatch(m -> m.lines() == lines)) markers.add(new SubtotalMarker(lines));
        refreshBill();
    }

    private void saleChanged(SaleResponse changed) {
        sale = changed;
        refreshBill();
    }

    private void checkPrice() {
        String code = priceCheck.getText().trim();
        priceCheck.clear();
        CatalogueSnapshot copy = articles == null ? null : articles.ready();
        // The local index is asked first, then the server.
        ArticleResponse known = copy == null ? null : copy.byBarcode(code);
        if (known != null) {
            say(OptimisticBill.effectiveName(known) + ": " + money(known.salePrice()) + " €");
            return;
        }
        hub.runAsync(() -> api.get("/api/products/by-barcode/" + URLEncoder.encode(code, StandardCharsets.UTF_8),
                ArticleResponse.class), found -> say(found == null ? "Няма артикул с код " + code
                : OptimisticBill.effectiveName(found) + ": " + money(found.salePrice()) + " €"), e -> say(e, true));
    }

    /** Search by name or barcode: from the local index, or from the services before it is read. */
    private void findArticle() {
        if (!effects.allows(TillSideEffects.Effect.DIALOG, "find article")) return;
        TextField query = new TextField();
        query.setPromptText("Име или баркод");
        ListView<ArticleResponse> found = new ListView<>();
        found.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(ArticleResponse a, boolean empty) {
                super.updateItem(a, empty);
                setText(empty || a == null ? null : OptimisticBill.effectiveName(a) + "  ·  " + money(a.salePrice()) + " €");
            }
        });
        query.textProperty().addListener((o, was, now) -> {
            CatalogueSnapshot copy = articles == null ? null : articles.ready();
            if (copy != null) {
                // With the index ready every keystroke searches it, up to 50 hits; without it the
                // server is asked once two or more characters are typed.
                found.getItems().setAll(copy.search(now, 50));
            } else if (now.trim().length() > 1) {
                hub.runAsync(() -> api.<List<ArticleResponse>>get("/api/products/search-by-name-or-barcode?q="
                        + URLEncoder.encode(now.trim(), StandardCharsets.UTF_8), listOf(ArticleResponse.class)),
                        list -> found.getItems().setAll(list), e -> say(e, true));
            }
        });
        Dialog<ArticleResponse> dialog = new Dialog<>();
        dialog.setTitle("Търсене на артикул");
        dialog.getDialogPane().setContent(new VBox(8, query, found));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK returns the selection, or null; a double click on an item chooses it directly.
        dialog.setResultConverter(b -> b == ButtonType.OK ? found.getSelectionModel().getSelectedItem() : null);
        found.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && found.getSelectionModel().getSelectedItem() != null) {
                dialog.setResult(found.getSelectionModel().getSelectedItem());
                dialog.close();
            }
        });
        own(dialog, "find-article");
        Platform.runLater(query::requestFocus);
        dialog.showAndWait().ifPresent(a -> addArticle(a, null, null, null, ScanTimer.start(ScanTimer.PICK)));
    }

    private void newArticle() {
        String typed = entry.getText().trim();
        // An empty entry falls back to the last unknown code.
        String code = typed.isEmpty() ? lastUnknown : typed;
        entry.clear();
        TillNewArticleDialog.show(window(), api, session.fullName(), code)
                .ifPresent(a -> addArticle(a, null, code, null, ScanTimer.start(ScanTimer.SCAN)));
    }

    private BigDecimal askQuantity(String name) {
        TextInputDialog ask = new TextInputDialog();
        ask.setTitle("Количество");
        ask.setHeaderText(name + " - колко (кг)?");
        own(ask, "quantity");
        // Unreadable or non-positive input gives null, which cancels the article.
        return ask.showAndWait().map(ScanInput::parseQuantity).filter(q -> q.signum() > 0).orElse(null);
    }

    // ---- payment and the receipt -----------------------------------------------------------------

    private void choosePayment(PaymentMethod method) {
        payment = method;
        // The sum and split are cleared, so values from one method never carry into another.
        tendered = null;
        parts = null;
        // The card cover shows only for card, with the current total.
        covers.card(method == PaymentMethod.CARD, money(total()));
        paintPayment();
    }

    private void mixedPayment() {
        if (!effects.allows(TillSideEffects.Effect.DIALOG, "mixed payment")) return;
        Map<PaymentMethod, TextField> fields = new LinkedHashMap<>();
        GridPane form = new GridPane();
        form.setHgap(8);
        form.setVgap(8);
        for (PaymentMethod way : List.of(PaymentMethod.CASH, PaymentMethod.CARD, PaymentMethod.VOUCHER)) {
            // Cash is prefilled with the whole total, so an all-cash split needs no typing.
            TextField field = new TextField(way == PaymentMethod.CASH ? money(total()) : "");
            fields.put(way, field);
            form.addRow(fields.size() - 1, new Label(paymentLabel(way)), field);
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Смесено плащане");
        dialog.setHeaderText("За плащане: " + money(total()) + " €");
        dialog.getDialogPane().setContent(form);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        own(dialog, "mixed-payment");
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        List<CompleteSaleRequest.PaymentPart> split = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        for (var field : fields.entrySet()) {
            BigDecimal amount = parseOrNull(field.getValue().getText());
            // Blank, zero or unreadable fields are skipped.
            if (amount != null && amount.signum() > 0) {
                split.add(new CompleteSaleRequest.PaymentPart(field.getKey(), amount));
                sum = sum.add(amount);
            }
        }
        // The parts must match the total exactly: 10.00 cash and 5.00 card pass for 15.00, 14.99
        // is refused; compareTo ignores scale, so 15.0 equals 15.00.
        if (sum.compareTo(total()) != 0) {
            say("Сумите правят " + money(sum) + " €, а сметката е " + money(total()) + " €.", true);
            return;
        }
        // choosePayment clears the parts, so the split is set after it.
        choosePayment(PaymentMethod.MIXED);
        parts = split;
        paintPayment();
    }

    /** Marks the chosen payment's key and shows the sum given and the change. */
    private void paintPayment() {
        for (ButtonBase key : payKeys) {
            TillLayout.Slot slot = (TillLayout.Slot) key.getProperties().get("salesview.dropSlot");
            // The action as the till has it, counting its own key choices.
            String action = buttons.isChanged(slot.id()) ? buttons.actionOf(slot.id()) : slot.action();
            // The method's name in lower case matches its key, e.g. CARD gives "pay.card".
            boolean chosen = payment != null && ("pay." + payment.name().toLowerCase(Locale.ROOT)).equals(action);
            looks.paintSlot(key, chosen ? layout.panel().chosenStyle() : slot.style());
        }
        TillLayout.Band band = layout.band(BandSpec.ENTRY);
        if (band != null) {
            entry.setPromptText(payment == null ? "Баркод, код или брой*код" : "Сума от клиента");
            // Only the prompt colour is swapped in the entry's style; the rest stays.
            entry.setStyle(entry.getStyle().replaceAll("-fx-prompt-text-fill: [^;]*;", "-fx-prompt-text-fill: "
                    + layout.css(band, payment == null ? "prompt" : "sumPrompt") + ";"));
        }
        if (payment == null) return;
        String words = paymentLabel(payment);
        if (tendered != null) {
            // Change is the sum handed over minus the total, e.g. 20.00 minus 17.35 gives 2.65.
            words += ": дадени " + money(tendered) + " €, ресто " + money(tendered.subtract(total())) + " €";
        }
        showBadge(words);
    }

    private void showBadge(String words) {
        badge.setText(words);
        badge.setVisible(badgeShown);
        // Each new badge restarts the timer that hides it.
        badgeTimer.playFromStart();
    }

    private void askLoyaltyCard() {
        TextInputDialog ask = new TextInputDialog(loyalty == null ? "" : loyalty);
        ask.setTitle("Клиентска карта");
        ask.setHeaderText("Номер на клиентската карта");
        own(ask, "loyalty");
        ask.showAndWait().map(String::trim).ifPresent(card -> {
            // An empty number removes the card.
            loyalty = card.isEmpty() ? null : card;
            say(loyalty == null ? "Без клиентска карта." : "Клиентска карта " + loyalty + ".");
        });
    }

    /** ПРИКЛЮЧИ: without a chosen payment it chooses cash; with one it completes the sale and prints its receipt. */
    private void finish() {
        // A completed sale put on the bill from the fiscal lists only needs its receipt printed.
        if (sale != null && sale.status() == SaleStatus.COMPLETED) {
            // A sale brought onto the bill from the unfiscalised ones: its receipt is printed.
            if (late.print(sale, false)) newSale();
            else say(late.whyNot() == null ? "Бонът вече се печата или е отпечатан." : late.whyNot(), true);
            return;
        }
        // A second press is ignored while the first is unsettled.
        if (press != null && !press.serverSettled()) {
            say("Сметката се приключва…", true);
            return;
        }
        if (activeLines().isEmpty()) {
            say(bill.isEmpty() ? "Няма маркирани артикули." : "Изчакайте - артикулите още се записват.", true);
            return;
        }
        if (bill.anyOutstanding()) {
            say("Изчакайте - артикулите още се записват.", true);
            return;
        }
        // The first press only chooses cash; the next one completes.
        if (payment == null) {
            choosePayment(PaymentMethod.CASH);
            say("В брой - въведете дадената сума или натиснете ПРИКЛЮЧИ.");
            return;
        }
        BigDecimal total = total();
        // Only a sum handed over that is lower is refused; with no sum typed the total is taken as
        // paid.
        if (payment == PaymentMethod.CASH && tendered != null && tendered.compareTo(total) < 0) {
            say("Дадените " + money(tendered) + " € са по-малко от сметката.", true);
            return;
        }
        // When side effects refuse the fiscal device, the covers play a successful press and
        // nothing is sent.
        if (!effects.allows(TillSideEffects.Effect.FISCAL_DEVICE, "sale")) {
            covers.pressed();
            covers.answered(true, "");
            return;
        }
        if (gate.refuses()) return;
        // Cash due is the whole total for cash, the cash parts' sum for a split (10 cash and 5
        // card give 10), and null otherwise.
        BigDecimal dueInCash = payment == PaymentMethod.CASH ? total : parts == null ? null : parts.stream()
                .filter(p -> p.method() == PaymentMethod.CASH).map(CompleteSaleRequest.PaymentPart::amount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        CompletionTimer timer = CompletionTimer.press(CompletionTimer.BLOCKING);
        // A snapshot of the bill as pressed (sale, markers, payment, sums), so restore can put it
        // back.
        PendingCompletion pressed = new PendingCompletion(sale.id(), payment, loyalty, parts, sale, markers,
                tendered, dueInCash, total, session.fullName(), true, false, Instant.now(), timer);
        press = pressed;
        // The journal is told of the completion before the request goes out.
        FiscalJournal.get().completeSent(sale.id(), total);
        covers.pressed();
        showBadge(pressed.badge());
        Press till = new Press(pressed);
        // A clear answer completes through interrupted.answered; a failure that leaves the outcome
        // unknown reads the sale back; any other failure is refused and the bill stays open.
        InterruptedSale.call(() -> api.post("/api/sales/" + pressed.saleId + "/complete",
                new CompleteSaleRequest(pressed.method, pressed.loyaltyCardNumber, pressed.parts), SaleResponse.class),
                done -> {
                    timer.answered();
                    interrupted.answered(done, true, till);
                }, failed -> {
                    timer.answered();
                    if (InterruptedSale.shouldReadBack(failed)) {
                        pressed.readingBack();
                        showBadge(pressed.badge());
                        interrupted.resolve(pressed.saleId, till, failed);
                    } else {
                        interrupted.refused(pressed.saleId, failed);
                        till.stillOpen(failed.getMessage());
                    }
                });
        // The timer marks the send after the call has been started.
        timer.sent();
    }

    /** Prints the receipt of a completed sale; {@code pressed} is null for a sale no longer on screen. */
    private void printReceipt(PendingCompletion pressed, SaleResponse completed) {
        ReceiptDevice printer = device();
        FiscalJournal journal = FiscalJournal.get();
        // giveBack may refuse printing; then nothing more happens here.
        if (giveBack.refusedAtPrint(pressed, completed, printer, journal)) return;
        // A device that does not print, or is in repair, releases the sale from the journal; in
        // repair the sale is also put aside for a later receipt.
        if (!printer.printsSaleReceipts() || printer.inRepair()) {
            journal.letGo(completed.id());
            if (printer.inRepair()) FiscalLater.shared().putAside(completed.id());
            covers.answered(true, "");
            if (pressed != null) pressed.timer.outcome(CompletionTimer.Outcome.NOT_PRINTED).finish();
            return;
        }
        // The completion is held until the print's result comes back.
        giveBack.hold(pressed);
        printer.printSaleReceipt(completed.id(), receiptOf(completed, pressed), journal, result -> {
            // The link to the receipt is recorded for every result, success or failure.
            FiscalReceiptLink.record(api, completed.id(), result, printer.activeDevice(), printer.isSimulating());
            giveBack.answered(pressed, completed, result);
            covers.answered(result.ok(), result.message());
            if (!result.ok()) say("Касов апарат: " + result.message(), true);
            if (pressed != null) {
                // The outcome is completed on success; a failure counts as refused or unknown,
                // depending on whether giveBack gives the sale back.
                pressed.timer.printed().outcome(result.ok() ? CompletionTimer.Outcome.COMPLETED
                        : ReceiptGiveBack.givesBack(pressed, result) ? CompletionTimer.Outcome.REFUSED
                        : CompletionTimer.Outcome.UNKNOWN).finish();
            }
        });
    }

    /** The fiscal receipt of a sale: its lines with their subtotals, its discount and its payments. */
    private FiscalReceipt receiptOf(SaleResponse completed, PendingCompletion pressed) {
        FiscalSettings settings = FiscalPrinterService.get().settings();
        FiscalReceipt receipt = new FiscalReceipt(session.fullName(), register == null ? "" : register.name());
        CatalogueSnapshot copy = articles == null ? null : articles.ready();
        char fallback = device().defaultVatGroup();
        // Removed lines are skipped, as activeLines does.
        List<SaleLineResponse> lines = completed.lines() == null ? List.of()
                : completed.lines().stream().filter(l -> !l.removed()).toList();
        BigDecimal before = BigDecimal.ZERO;
        for (int i = 0; i < lines.size(); i++) {
            SaleLineResponse line = lines.get(i);
            // The VAT group comes from the line, its catalogue article, or the device's default.
            receipt.addLine(line.articleName(), line.quantity(), line.unitPrice(),
                    vatGroups.groupOf(line, copy == null ? null : copy.byId(line.articleId()), fallback));
            int upTo = i + 1;
            // Subtotals come from the pressed snapshot: a marker at 2 over lines of 3.00, 4.00 and
            // 5.00 prints ST 7.00 after the second line.
            if (pressed != null && pressed.markers.stream().anyMatch(m -> m.lines() == upTo)) {
                BigDecimal sum = OptimisticBill.sum(lines, 0, upTo);
                receipt.addSubtotal(sum.subtract(before), sum);
                before = sum;
            }
        }
        if (completed.discountAmount() != null && completed.discountAmount().signum() > 0) {
            receipt.discount(completed.discountAmount());
        }
        // Without a payment list, one payment of the total is made, in the sale's method or cash.
        List<SaleResponse.PaymentResponse> paid = completed.payments() != null && !completed.payments().isEmpty()
                ? completed.payments() : List.of(new SaleResponse.PaymentResponse(completed.paymentMethod() == null
                ? PaymentMethod.CASH : completed.paymentMethod(), completed.totalAmount()));
        for (SaleResponse.PaymentResponse part : paid) {
            BigDecimal amount = part.amount();
            // Cash handed over beyond the sum goes on the receipt, so the device prints the change.
            BigDecimal change = pressed == null ? null : pressed.changeOn(completed);
            if (change != null && change.signum() > 0 && part.method() == PaymentMethod.CASH) amount = amount.add(change);
            // A lone MIXED payment is printed as cash.
            receipt.payment(switch (part.method()) {
                case CARD -> FiscalReceipt.PaymentType.CARD;
                case VOUCHER -> FiscalReceipt.PaymentType.VOUCHER;
                case CASH, MIXED -> FiscalReceipt.PaymentType.CASH;
            }, amount);
        }
        receipt.saleReference(completed.id().toString());
        // The receipt number line is printed only when the settings ask for it.
        if (settings.receiptNumberLine()) receipt.receiptNumber(completed.receiptNumber());
        receipt.endLines(settings.receiptEndLines());
        return receipt;
    }

    /** The outcome of a completion, as the interrupted-sale flow hands it over. */
    private final class Press implements InterruptedSale.Till {
        private final PendingCompletion pressed;

        Press(PendingCompletion pressed) {
            this.pressed = pressed;
        }

        @Override
        public void completed(SaleResponse done, boolean printed, String note) {
            // pressed is null when sales are reviewed after start.
            if (pressed != null) pressed.completed(done);
            // The screen is cleared only if the completed sale is still the one shown.
            if (sale != null && sale.id().equals(done.id())) newSale();
            if (pressed != null) {
                pressed.timer.screenReady();
                BigDecimal change = pressed.changeOn(done);
                showBadge(pressed.badge() + (change != null && change.signum() > 0 ? " - ресто " + money(change) + " €" : ""));
            }
            say(note != null ? note : "Сметката е приключена.");
            TillSounds.play(layout, TillSounds.Event.SALE_CLOSED);
            // Without printing, the covers report success and the timer ends as not printed.
            if (printed) {
                printReceipt(pressed, done);
            } else {
                covers.answered(true, "");
                if (pressed != null) pressed.timer.outcome(CompletionTimer.Outcome.NOT_PRINTED).finish();
            }
        }

        @Override
        public void stillOpen(String why) {
            if (pressed != null) {
                // The bill stays on screen so the cashier can try again.
                pressed.stillOpen();
                pressed.timer.outcome(CompletionTimer.Outcome.REFUSED).finish();
            }
            say(why, true);
            covers.answered(false, why);
        }

        @Override
        public void gone(String why) {
            if (pressed != null) pressed.gone();
            // The screen is cleared only if the gone sale is still shown.
            if (pressed != null && sale != null && sale.id().equals(pressed.saleId)) newSale();
            say(why, true);
            covers.answered(false, why);
        }

        @Override
        public void note(String words) {
            say(words);
        }

        @Override
        public void withManager(String reason, Runnable onApproved) {
            SalesView.this.withManager(reason, onApproved);
        }

        @Override
        public void printLate(SaleResponse late) {
            printReceipt(null, late);
        }

        @Override
        public Optional<SaleResponse> asOnScreen(UUID saleId) {
            return sale != null && sale.id().equals(saleId) ? Optional.of(sale) : Optional.empty();
        }

        @Override
        public boolean isManager() {
            return SalesView.this.isManager();
        }

        @Override
        public boolean active() {
            return !disposed;
        }

        @Override
        public Window owner() {
            return window();
        }
    }

    /** Puts a sale whose receipt was not issued back on the screen; false when another bill is there. */
    private boolean restore(PendingCompletion pressed, String why) {
        // Refused when another sale with lines or pending rows is on screen.
        if (sale != null && !sale.id().equals(pressed.saleId) && (!activeLines().isEmpty() || !bill.isEmpty())) {
            return false;
        }
        // The snapshot is restored at once, then replaced by a fresh copy when it arrives.
        sale = pressed.billAsPressed;
        markers.clear();
        markers.addAll(pressed.markers);
        payment = pressed.method;
        tendered = pressed.tendered;
        parts = pressed.parts;
        loyalty = pressed.loyaltyCardNumber;
        say(why, true);
        refreshBill();
        paintPayment();
        // The fresh copy applies only if the same sale is still shown; a failed read leaves the
        // snapshot.
        hub.runAsync(() -> api.get("/api/sales/" + pressed.saleId, SaleResponse.class), now -> {
            if (sale != null && sale.id().equals(now.id())) saleChanged(now);
        }, e -> {});
        return true;
    }

    /** Lets a sale from the fiscal lists onto the empty bill; its receipt is printed with ПРИКЛЮЧИ. */
    private String toBill(SaleResponse chosen) {
        // The bill must be empty; a message explains otherwise, and null means the sale is on
        // screen.
        if (!activeLines().isEmpty() || !bill.isEmpty()) return "Първо приключете сметката на екрана.";
        newSale();
        sale = chosen;
        refreshBill();
        return null;
    }

    private void reviewAfterStart() {
        // In preview there is no review.
        if (interrupted == null) return;
        interrupted.reviewAfterStart(new Press(null));
        giveBack.reviewAfterStart();
    }

    private void toggleRepair() {
        if (!effects.allows(TillSideEffects.Effect.FISCAL_DEVICE, "repair")) return;
        FiscalSettings settings = FiscalPrinterService.get().settings();
        // Flips the repair flag kept in the fiscal settings, which printReceipt reads through
        // inRepair.
        settings.setDeviceInService(!settings.deviceInService());
        say(settings.deviceInService() ? "Касовият апарат е в ремонт - бонове не се печатат."
                : "Касовият апарат работи.");
    }

    /** Clears the screen for the next sale. */
    private void newSale() {
        sale = null;
        bill.clear();
        markers.clear();
        loyalty = null;
        // choosePayment also clears the sum, split and card cover.
        choosePayment(null);
        refreshBill();
    }

    // ---- the shift ---------------------------------------------------------------------------------

    private ShiftResponse openShiftOf(UUID registerId) {
        try {
            ShiftResponse open = api.get("/api/shifts/current?registerId=" + registerId, ShiftResponse.class);
            // A shift that is not OPEN counts as none.
            return open != null && open.status() == ShiftStatus.OPEN ? open : null;
        } catch (ApiException e) {
            // A 404 also means no open shift; other errors go to the runner's error path.
            if (e.statusCode() == 404) return null;
            throw e;
        }
    }

    /** Asks the starting cash and opens a shift, then runs {@code then}; {@code failed} when none opened. */
    private void openShift(Runnable then, Runnable failed) {
        // Without a register, or where dialogs are refused, no shift is opened.
        if (register == null || !effects.allows(TillSideEffects.Effect.DIALOG, "open shift")) {
            say("Касата не е избрана - смяна не може да се отвори.", true);
            failed.run();
            return;
        }
        TextInputDialog ask = new TextInputDialog("0,00");
        ask.setTitle("Отваряне на смяна");
        ask.setHeaderText("Колко пари има в касата в началото на смяната?");
        own(ask, "open-shift");
        // Unreadable input, or a cancelled dialog, leaves the shift unopened.
        BigDecimal start = ask.showAndWait().map(SalesView::parseOrNull).orElse(null);
        if (start == null) {
            say("Смяната не е отворена.", true);
            failed.run();
            return;
        }
        hub.runAsync(() -> api.post("/api/shifts", new OpenShiftRequest(register.id(), start), ShiftResponse.class),
                opened -> {
                    shift = opened;
                    dayClosed = false;
                    say("Смяната е отворена.");
                    // The starting cash is passed to MorningFloat.offer.
                    MorningFloat.offer(window(), start, null);
                    then.run();
                }, e -> {
                    say("Смяната не се отвори: " + e, true);
                    failed.run();
                });
    }

    /** Closes the shift with the counted cash and prints the Z report. */
    private void closeShift(BigDecimal counted) {
        ShiftResponse closing = shift;
        // zRunning blocks leaving from before the request; it clears on the Z print result, on a
        // failed close, or when the device effect is refused.
        zRunning = true;
        hub.runAsync(() -> api.post("/api/shifts/" + closing.id() + "/close", new CloseShiftRequest(counted),
                ShiftResponse.class), closed -> {
            shift = null;
            dayClosed = true;
            newSale();
            // The Z report is printed only after the server has closed the shift.
            fiscal("Z report", printer -> printer.printZReport(DeviceZRecorder.after(api, closing.id(), printer, result -> {
                zRunning = false;
                if (!result.ok()) say("Z отчет: " + result.message(), true);
            })));
            if (!effects.allows(TillSideEffects.Effect.FISCAL_DEVICE, "Z report")) zRunning = false;
            hub.runAsync(() -> api.get("/api/shifts/" + closing.id() + "/report", ShiftReportResponse.class),
                    report -> reports.showReportDialog("Z отчет (смената е затворена)", report), e -> say(e, true));
            TillSounds.play(layout, TillSounds.Event.SHIFT_END);
            onShiftClosed.run();
        }, e -> {
            zRunning = false;
            say("Смяната не се затвори: " + e, true);
        });
    }

    // ---- helpers -----------------------------------------------------------------------------------

    private List<SaleLineResponse> activeLines() {
        // Removed lines are left out; no sale gives an empty list.
        return sale == null || sale.lines() == null ? List.of()
                : sale.lines().stream().filter(line -> !line.removed()).toList();
    }

    /** The server's total of the bill and the lines still on their way. */
    private BigDecimal total() {
        // e.g. server 12.00 and pending rows 3.50 give 15.50.
        BigDecimal server = sale == null || sale.totalAmount() == null ? BigDecimal.ZERO : sale.totalAmount();
        return server.add(bill.total());
    }

    private ReceiptDevice device() {
        // Made on first use and kept; ReceiptUnp wraps it with the API.
        if (device == null) device = ReceiptUnp.givenAtPrint(new FiscalDevice(), api);
        return device;
    }

    private void fiscal(String what, Consumer<FiscalPrinterService> use) {
        if (effects.allows(TillSideEffects.Effect.FISCAL_DEVICE, what)) use.accept(FiscalPrinterService.get());
    }

    private boolean isManager() {
        // The preview is never treated as a manager.
        return !preview && isManager(session.role());
    }

    private static boolean isManager(String role) {
        // Role names are compared ignoring case.
        return "ADMIN".equalsIgnoreCase(role) || "MANAGER".equalsIgnoreCase(role);
    }

    private Window window() {
        return getScene() == null ? null : getScene().getWindow();
    }

    private void own(Dialog<?> dialog, String id) {
        // Without a window the dialog is shown unowned.
        if (window() != null) TillWindowFrame.own(dialog, window(), id);
    }

    private void say(String words) {
        say(words, false);
    }

    private void say(String words, boolean error) {
        if (!effects.allows(TillSideEffects.Effect.MESSAGE, "status")) return;
        // Errors get a warning sign and the warning sound; a null text clears the line.
        message.setText(words == null ? "" : (error ? "⚠ " : "") + words);
        if (error) TillSounds.play(layout, TillSounds.Event.WARNING);
    }

    private void notice(String title, String text) {
        if (!effects.allows(TillSideEffects.Effect.DIALOG, "notice")) return;
        Alert alert = new Alert(Alert.AlertType.INFORMATION, text, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        own(alert, "notice");
        alert.show();
    }

    private boolean confirm(String question) {
        // Where dialogs are refused the answer is no.
        if (!effects.allows(TillSideEffects.Effect.DIALOG, "confirm")) return false;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, question, ButtonType.OK, ButtonType.CANCEL);
        alert.setHeaderText(null);
        own(alert, "confirm");
        return alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
    }

    private Optional<LoginRequest> askManagerLogin(String serverMessage, String what) {
        Dialog<LoginRequest> dialog = new Dialog<>();
        dialog.setTitle("Одобрение от управител");
        dialog.setHeaderText(serverMessage != null && !serverMessage.isBlank() ? serverMessage
                : "За " + what + " е нужно одобрение от управител.");
        TextField user = new TextField();
        user.setPromptText("Потребител");
        PasswordField password = new PasswordField();
        password.setPromptText("Парола");
        dialog.getDialogPane().setContent(new VBox(8, user, password));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Cancel gives an empty result; the user name is trimmed, the password is not.
        dialog.setResultConverter(b -> b == ButtonType.OK ? new LoginRequest(user.getText().trim(), password.getText()) : null);
        own(dialog, "manager");
        Platform.runLater(user::requestFocus);
        return dialog.showAndWait();
    }

    /** Signs a manager in for one call; refuses a user who is not a manager. */
    private String managerToken(LoginRequest credentials) {
        LoginResponse manager = api.post("/api/auth/login", credentials, LoginResponse.class);
        // A login that is not ADMIN or MANAGER fails with status 403.
        if (manager == null || !isManager(manager.role())) {
            throw new ApiException("Потребителят не е управител.", 403);
        }
        return manager.token();
    }

    private void managerApproval(String serverMessage, String operation, Function<String, SaleResponse> retry,
                                 Consumer<SaleResponse> onDone) {
        // The retry gets the manager's token and runs in the background.
        askManagerLogin(serverMessage, operation).ifPresent(login -> hub.runAsync(
                () -> retry.apply(managerToken(login)), onDone, e -> say(e, true)));
    }

    private void withManager(String reason, Runnable onApproved) {
        // A manager at the till is approved without a prompt.
        if (isManager()) {
            onApproved.run();
            return;
        }
        askManagerLogin(reason, "печат на бона").ifPresent(login -> hub.runAsync(() -> managerToken(login),
                token -> onApproved.run(), e -> say(e, true)));
    }

    private Optional<String> askReason(String operation, String action, List<String> suggestions) {
        // The first suggestion is the default, so the list must not be empty.
        ChoiceDialog<String> ask = new ChoiceDialog<>(suggestions.get(0), suggestions);
        ask.setTitle(operation);
        ask.setHeaderText(action);
        own(ask, "reason");
        return ask.showAndWait();
    }

    private com.fasterxml.jackson.databind.JavaType listOf(Class<?> item) {
        // A List type for Jackson, so JSON arrays read as typed lists.
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, item);
    }

    private static String money(BigDecimal value) {
        // Two places, half up, with a comma, e.g. 2.5 gives "2,50"; null reads as zero.
        return amount(value).replace('.', ',');
    }

    private static String quantity(BigDecimal value) {
        return value == null ? "" : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** An amount with two decimals and a decimal point; null reads as zero. */
    static String amount(BigDecimal value) {
        // e.g. 2.5 gives "2.50".
        return (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A typed amount: a comma or a point for the decimals, spaces ignored; null when it is no number. */
    static BigDecimal parseOrNull(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            // Spaces and no-break spaces are dropped and a comma becomes a point: "1 234,5" gives
            // 1234.5.
            return new BigDecimal(text.replace(" ", "").replace("\u00A0", "").replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether the value holds the (lower-case) query, ignoring case. */
    static boolean contains(String value, String lowercaseQuery) {
        // Only the value is lower-cased, so the query must already be lower case.
        return value != null && value.toLowerCase(Locale.ROOT).contains(lowercaseQuery);
    }

    static String paymentLabel(PaymentMethod method) {
        if (method == null) return "";
        return switch (method) {
            case CASH -> "В брой";
            case CARD -> "Карта";
            case VOUCHER -> "Ваучер";
            case MIXED -> "Смесено";
        };
    }

    /** Grows a node a little while the pointer is over {@code hovered}. */
    static void installHoverGrow(Node grown, Node hovered, double scale, boolean animated) {
        // One millisecond when not animated, so the change looks instant.
        ScaleTransition grow = new ScaleTransition(Duration.millis(animated ? 90 : 1), grown);
        // The running transition is stopped before it restarts toward the new scale.
        hovered.hoverProperty().addListener((o, was, on) -> {
            grow.stop();
            grow.setToX(on ? scale : 1);
            grow.setToY(on ? scale : 1);
            grow.playFromStart();
        });
    }

    /** The fiscal printer service as the till's receipt device. */
    private static final class FiscalDevice implements ReceiptDevice {
        private final FiscalPrinterService printer = FiscalPrinterService.get();

        @Override
        public void printSaleReceipt(UUID saleId, FiscalReceipt receipt, FiscalJournal journal,
                                     Consumer<FiscalResult> onDone) {
            // The last receipt number is read first and written with the intent, then printing
            // starts; result and finish are journalled before onDone runs.
            printer.readLastReceipt(last -> {
                FiscalDeviceInfo active = printer.activeDevice();
                journal.intent(saleId, receipt.due(), last.map(LastReceipt::number).orElse(null),
                        active == null ? null : active.serialNumber(), printer.isSimulating());
                journal.printingStarted(saleId);
                printer.printReceipt(receipt, result -> {
                    journal.result(saleId, result);
                    journal.printingFinished(saleId);
                    onDone.accept(result);
                });
            });
        }

        @Override public boolean printsSaleReceipts() { return printer.printsSaleReceipts(); }
        @Override public void readLastReceipt(Consumer<Optional<LastReceipt>> onDone) { printer.readLastReceipt(onDone); }
        @Override public boolean printOnSale() { return printer.settings().printOnSale(); }
        @Override public char defaultVatGroup() { return printer.settings().defaultVatGroup(); }
        @Override public String operatorCode() { return printer.settings().operatorCode(); }
        @Override public FiscalDeviceInfo activeDevice() { return printer.activeDevice(); }
        @Override public boolean isSimulating() { return printer.isSimulating(); }
        @Override public boolean inRepair() { return printer.settings().deviceInService(); }
        @Override public boolean supportsStorno() { return printer.supportsStorno(); }

        @Override
        public void printStornoReceipt(FiscalReceipt receipt, Storno storno, Consumer<FiscalResult> onDone) {
            printer.printStornoReceipt(receipt, storno, onDone);
        }
    }

    /** The till's hooks, as its parts ask for them. */
    private final class Hub implements TillGroupStrip.Host, TillKeyLooks.Host, TillShiftReports.Host,
            TillOldBills.Host, TillDropMenus.Host, TillStorno.Async, TillCashActions.Async, TillCashActions.ManagerCall,
            TillTasksMessages.Host {

        @Override public TillMetrics metrics() { return metrics; }
        @Override public TillLayout layout() { return layout; }
        @Override public Scene scene() { return getScene(); }
        @Override public boolean buttonEditMode() { return editingButtons; }
        @Override public void showStatus(String words, boolean error) { say(words, error); }
        @Override public void loadTiles(ArticleGroupResponse group) { SalesView.this.loadTiles(group); }
        @Override public boolean keypadShown() { return panelShown; }
        @Override public void showRightHalf(boolean keypad) { SalesView.this.showRightHalf(keypad); }
        @Override public ShiftResponse currentShift() { return shift; }
        @Override public RegisterResponse currentRegister() { return register; }
        @Override public boolean isManager() { return SalesView.this.isManager(); }
        @Override public boolean refusedLeaving(String action) { return SalesView.this.refusedLeaving(action); }
        @Override public void closeShift(BigDecimal counted) { SalesView.this.closeShift(counted); }
        @Override public boolean confirm(String question) { return SalesView.this.confirm(question); }
        @Override public UUID registerId() { return register == null ? null : register.id(); }
        @Override public Map<String, Node> slotNodes() { return slotNodes; }
        @Override public void paintSlot(Region region, String look) { looks.paintSlot(region, look); }
        @Override public TillLayout.ButtonStyle slotStyle(String look) { return looks.slotStyle(look); }
        @Override public void applyCss() { SalesView.this.applyCss(); }
        @Override public void layoutTill() { SalesView.this.layout(); }
        @Override public Map<String, PosAction> posActions() { return actions; }
        @Override public void runPart(String action) { runAction(action); }

        @Override
        public Timeline repeat(String key, Duration interval, EventHandler<ActionEvent> handler) {
            // The timeline plays only where the watch effect is allowed, and its stop always goes
            // into releases.
            Timeline repeated = new Timeline(new KeyFrame(interval, handler));
            repeated.setCycleCount(Animation.INDEFINITE);
            if (effects.allows(TillSideEffects.Effect.WATCH, key)) repeated.play();
            releases.add(repeated::stop);
            return repeated;
        }

        @Override
        public void repeatWhileBuilt(String key, Duration interval, EventHandler<ActionEvent> handler) {
            repeat(key, interval, handler);
        }

        // No journal checks reach the till: the lists the tasks panel shows them from stay empty.
        @Override
        public void openJournalForm(UUID journalId, String kind, String name, String instructions,
                                    List<bg.market.desktop.dto.FoodSafetyDtos.JournalField> form, java.time.LocalTime at) {}

        @Override
        public void openDeliveryForm(bg.market.desktop.dto.PendingJournalCheckResponse due) {}

        @Override
        public void turnPartWords(Button button, String mode, String look, Integer size) {
            looks.turnPartWords(button, mode, look, size);
        }

        @Override
        public Node iconFor(String action, TillLayout.Slot slot, String look) {
            return looks.iconFor(action, slot, look);
        }

        @Override
        public List<InvoiceMenu.Entry> invoiceEntries() {
            return List.of(new InvoiceMenu.Entry(InvoiceMenu.OLD_RECEIPT, true, oldBills::invoiceForOldReceipt));
        }

        @Override
        public void requirePreview() {
            if (!preview) throw new IllegalStateException("Само в прегледа на изгледа.");
        }

        @Override
        public void paintPart(Region node, String look, TillLayout.Part part) {
            looks.paintSlot(node, part.style() != null && layout.style(part.style()) != null ? part.style() : look);
        }

        @Override
        public <T> void runAsync(Supplier<T> work, Consumer<T> onSuccess, Consumer<String> onError) {
            Background.run(work, result -> {
                // Answers after dispose are dropped, on success and on error alike.
                if (!disposed) onSuccess.accept(result);
            }, error -> {
                if (!disposed) onError.accept(error);
            });
        }

        @Override
        public <T> void run(Supplier<T> work, Consumer<T> onSuccess, Consumer<String> onError) {
            runAsync(work, onSuccess, onError);
        }

        @Override
        public <T> T call(LoginRequest credentials, String what, Function<String, T> call) {
            // The call runs with a token from a manager's login, which managerToken refuses for
            // non-managers.
            return call.apply(managerToken(credentials));
        }
    }
}
