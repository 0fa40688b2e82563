/*
 * The JavaFX entry point of the till desktop program. start applies any restored settings package,
 * installs the look, timing and article index, then either runs the first-start flow and the login
 * or claims a session handed over by a previous run of the program. Each sign-in goes through the
 * onLogin callback: it disposes the previous session's objects, builds every module as a tab,
 * removes the tabs the user may not see, and passes control to the sales view, whose entry
 * callback opens the route chosen for the role. showLogin tears the session down again. Outside
 * start, the self update, the heartbeat and the help screen read the window through SelfUpdateHost
 * and heartbeatLook. The handover methods exchange READY, GO and SHOWN with the old program and
 * decide when the fiscal device may be started.
 */
package bg.market.desktop;

import atlantafx.base.theme.PrimerLight;
import atlantafx.base.theme.Theme;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.api.RideThrough;
import bg.market.desktop.api.TillSession;
import bg.market.desktop.catalogue.ArticleIndex;
import bg.market.desktop.display.DisplayFacts;
import bg.market.desktop.dto.LoginResponse;
import bg.market.desktop.dto.UserDtos;
import bg.market.desktop.firststart.CompanyDetailsStore;
import bg.market.desktop.firststart.EurekaStartupStatus;
import bg.market.desktop.firststart.FirstStartFlow;
import bg.market.desktop.firststart.LoginInfoQuestion;
import bg.market.desktop.firststart.StartupReport;
import bg.market.desktop.fiscal.FiscalErrorLog;
import bg.market.desktop.fiscal.FiscalJournal;
import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.fiscal.HelpTaskRunner;
import bg.market.desktop.labels.LabelPrintInbox;
import bg.market.desktop.labels.LabelTemplates;
import bg.market.desktop.printing.WindowsDialogLabelPrinter;
import bg.market.desktop.timing.TillTiming;
import bg.market.desktop.ui.AiView;
import bg.market.desktop.ui.ArticleView;
import bg.market.desktop.ui.BrandMark;
import bg.market.desktop.ui.ChainLocationWarning;
import bg.market.desktop.ui.ControlLogView;
import bg.market.desktop.ui.DragReorder;
import bg.market.desktop.ui.ExpensesView;
import bg.market.desktop.ui.FiscalDevicesView;
import bg.market.desktop.ui.FiscalStateLink;
import bg.market.desktop.ui.FiscalTraceHelpLink;
import bg.market.desktop.ui.FoodSafetyView;
import bg.market.desktop.ui.FreeControlView;
import bg.market.desktop.ui.FullScreenEscape;
import bg.market.desktop.ui.HelpAccess;
import bg.market.desktop.ui.HelpAllowDialog;
import bg.market.desktop.ui.HelpScreenProcess;
import bg.market.desktop.ui.HelpStrip;
import bg.market.desktop.ui.HelpStripOverlay;
import bg.market.desktop.ui.JournalsView;
import bg.market.desktop.ui.KeyboardShortcuts;
import bg.market.desktop.ui.LicenceGraceNotice;
import bg.market.desktop.ui.LockedModuleView;
import bg.market.desktop.ui.LoginView;
import bg.market.desktop.ui.MessagesView;
import bg.market.desktop.ui.ModuleBarClock;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.NotificationsView;
import bg.market.desktop.ui.OperationsView;
import bg.market.desktop.ui.OrdersView;
import bg.market.desktop.ui.PurchaseView;
import bg.market.desktop.ui.RecoveryCodeGate;
import bg.market.desktop.ui.ReportsView;
import bg.market.desktop.ui.RoleStartView;
import bg.market.desktop.ui.SalesView;
import bg.market.desktop.ui.SettingsView;
import bg.market.desktop.ui.SharedLibrariesView;
import bg.market.desktop.ui.StartupLoads;
import bg.market.desktop.ui.StockTakeView;
import bg.market.desktop.ui.SupplierLibraryPane;
import bg.market.desktop.ui.SupplierView;
import bg.market.desktop.ui.TasksView;
import bg.market.desktop.ui.TillWindow;
import bg.market.desktop.ui.TouchScroll;
import bg.market.desktop.ui.TraceabilityRegisterPane;
import bg.market.desktop.ui.Transitions;
import bg.market.desktop.ui.WarehouseView;
import bg.market.desktop.ui.WindowScenes;
import bg.market.desktop.ui.layout.LayoutEditorView;
import bg.market.desktop.ui.looks.ModuleLookRepository;
import bg.market.desktop.ui.looks.ModuleLookStore;
import bg.market.desktop.ui.looks.ModuleLookWatch;
import bg.market.desktop.ui.looks.ModuleLooks;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillWindowCatalog;
import bg.market.desktop.update.DesktopOk;
import bg.market.desktop.update.DesktopSelfUpdate;
import bg.market.desktop.update.FrozenNote;
import bg.market.desktop.update.FxQuiet;
import bg.market.desktop.update.HandoverFile;
import bg.market.desktop.update.HandoverTakeover;
import bg.market.desktop.update.InputWatch;
import bg.market.desktop.update.Relaunch;
import bg.market.desktop.update.RestoredSettingsApplier;
import bg.market.desktop.update.SelfSwapPolicy;
import bg.market.desktop.update.SelfUpdateLog;
import bg.market.desktop.update.SettingsPackageStart;
import bg.market.desktop.update.SwapPictures;
import bg.market.desktop.update.TillHeartbeat;
import bg.market.desktop.update.TillHold;
import bg.market.desktop.update.TillLink;
import bg.market.desktop.update.TillProgram;
import bg.market.desktop.update.TillUpdateProbe;
import bg.market.desktop.update.UpdateNotice;
import bg.market.desktop.update.UpdatedNotice;
import bg.market.desktop.wms.WmsContext;
import bg.market.desktop.wms.WmsEntry;
import bg.market.desktop.wms.WmsLooks;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * There is one instance per process, and the same primary stage carries the first-start, login,
 * shell and WMS scenes in turn. The fields carry state between start, the login callback, the
 * handover steps and stop, which may each run at different times.
 */
public class DesktopApp extends Application {

    private static final int CONTROL_HEIGHT = 26;
    /** Padding around the window controls on the module bar. */
    private static final int WINDOW_CONTROL_PADDING = 4;
    /** Height of the module bar. */
    private static final int TOP_BAR_HEIGHT = 34;

    /**
     * Created in start before the handover nonce is claimed, so a takeover can feed the old
     * program's events into it. The fiscal report watcher and the report log write to it, and stop
     * reports closing through it.
     */
    private TillEventReporter tillEvents;
    /**
     * The clock on the current module bar. buildModuleBar stops the previous clock before it makes
     * a new one, and stop ends the last one.
     */
    private ModuleBarClock moduleClock;
    /**
     * The primary stage, kept so that placement, handover, freezing and the help screen geometry
     * can reach it outside start.
     */
    private Stage stage;
    /**
     * Created once in start. Each session's module views get their own retirable clients derived
     * from it through ownClient.
     */
    private ApiClient apiClient;
    /**
     * Writes into the handover directory. The handover, self update and first-frame timing steps
     * all log their progress lines here.
     */
    private final SelfUpdateLog selfUpdateLog =
            new SelfUpdateLog(ApiClient.handoverDir());
    /** The till view of the current session - null at the login screen. */
    private final AtomicReference<SalesView> liveSalesView = new AtomicReference<>();
    /**
     * Set by the login callback and cleared by showLogin. When it is null, the methods that
     * consult the till ignore liveSalesView entirely, so a leftover view is never asked for its
     * state after sign-out.
     */
    private LoginResponse currentLogin;
    /**
     * The register of the current session. It can be null while someone is signed in, and then
     * SelfUpdateHost.handover hands no session to the next program.
     */
    private TillSession currentTill;
    /** The tabs of the shell on screen - read by the self-update host. */
    private TabPane shellTabs;
    /** The tab the till lives in. */
    private Tab shellSalesTab;
    /** The frame the shell and the start screen are stacked in - null
     *  until the first sign-in. */
    private StackPane shellStack;
    /** When the shift was last closed - stamped by SalesView. */
    private Instant shiftClosedAt;
    /** True when this run shuts down to hand the screen and the
     *  fiscal device to another program. */
    private boolean handingOver;
    /** Non null when this run was started by a handover. */
    private HandoverTakeover takeover;
    /** True from a handover until the handed-over session is resumed. */
    private boolean resumingLogin;
    /** Whether the fiscal device belongs to this program yet. */
    private boolean fiscalOurs;
    /** Whether the fiscal device should be started once it is ours. */
    private boolean fiscalWanted;
    /** The till's own update sequence - null until started. */
    private DesktopSelfUpdate selfUpdate;
    /** Watches the user's input - idle time, and freezing during a swap. */
    private InputWatch inputWatch;
    /** The local article index - offline search and lookup. */
    private ArticleIndex articleIndex;
    /** The till's heartbeat to the agent. */
    private TillHeartbeat heartbeat;
    /** The help screen process of this till. */
    private final HelpScreenProcess helpScreen = new HelpScreenProcess();
    /** The help strip shown over the foreground window. */
    private HelpStripOverlay helpStripOverlay;
    /** What the startup applied from a restored settings package. */
    private RestoredSettingsApplier.Result restoredSettings =
            new RestoredSettingsApplier.Result(false, false);

    /**
     * Called as the first step of start, so every setting read later (theme, timing, first start,
     * heartbeat) already sees the restored package. startHeartbeat later passes the result's
     * searchForDevice flag on to the settings sync.
     */
    private static RestoredSettingsApplier.Result applyRestoredSettingsFirst() {
        // Heartbeat switched off: no settings package is applied.
        if ("false".equalsIgnoreCase(RenamedSetting.property("heartbeat"))) {
            return new RestoredSettingsApplier.Result(false, false);
        }
        return SettingsPackageStart.applyNow(
                new TillLink(ApiClient.agentUrl()), settingsHome());
    }

    /** The till's own config directory. */
    private static Path settingsHome() {
        return TillHome.dir();
    }

    /** The update notice on the working screen. */
    private final UpdateNotice.OnScreen updateNotice = new UpdateNotice.OnScreen(
            (method, path, body, timeout) -> SimulationGuard.exempt(
                    () -> apiClient.agent(method, path, body, timeout)),
            Clock.systemUTC());

    /** Builds a module view on its own retirable client, which is kept
     *  on the node's properties under ApiClient.class. */
    static <T extends Node> T ownClient(
            ApiClient base, Function<ApiClient, T> build) {
        // The view is built with the retirable copy rather than with base. The copy is stored on
        // the node, so code that holds only the node can reach the client the view was built with.
        var own = base.retirable();
        T node = build.apply(own);
        node.getProperties().put(ApiClient.class, own);
        return node;
    }

    /** Runs the action on the tab's content if it is of the given type. */
    static <T> void on(Tab tab, Class<T> type, Consumer<? super T> action) {
        // Does nothing when the tab has no content or content of another type. For example, a tab
        // whose view was replaced by a locked placeholder silently skips the refresh.
        if (type.isInstance(tab.getContent())) {
            action.accept(type.cast(tab.getContent()));
        }
    }

    /** The module host of the current shell - given back when the
     *  simulation ends. */
    private volatile ShellModuleHost lentModules;

    /**
     * The volatile field is read once into a local, so the null check and giveBack act on the same
     * host. This runs on stop and on every return to the login screen.
     */
    private void endSimulation() {
        var host = lentModules;
        if (host != null) {
            host.giveBack();
        }
        SimulationGuard.clear();
    }

    @Override
    public void stop() {
        // Runs first, so the module host is given back and the simulation guard cleared before the
        // services are stopped.
        endSimulation();
        // A till going out to be swapped does not report closing.
        if (tillEvents != null && !handingOver
                && (takeover == null || takeover.shownSaid())) {
            // For a run started by a handover, closing is reported only once it has said SHOWN. A
            // takeover that has not yet shown itself reports nothing here.
            tillEvents.closing();
        }
        if (moduleClock != null) moduleClock.stop();
        if (heartbeat != null) heartbeat.stop();
        helpScreen.stop();
        if (articleIndex != null) articleIndex.close();
        // After a handover the process is ended a few seconds later,
        // whatever is still running.
        if (handingOver) {
            // Runs as a daemon thread so it does not itself hold the JVM open. After 3000 ms,
            // System.exit ends whatever non-daemon threads the handover left running.
            Thread exit = new Thread(() -> {
                try { Thread.sleep(3000); } catch (InterruptedException ignored) {
                    // Restores the interrupt flag. The exit still follows, since the handover must
                    // end this process either way.
                    Thread.currentThread().interrupt();
                }
                System.exit(0);
            }, "handover-exit");
            exit.setDaemon(true);
            exit.start();
        }
        // Kept last so that the timings recorded during shutdown are included. The flush is
        // bounded by EXIT_FLUSH_MS.
        TillTiming.flushAtExit(TillTiming.EXIT_FLUSH_MS);
    }

    @Override
    public void start(Stage primaryStage) {
        // The restored settings are applied before anything reads them.
        this.restoredSettings = applyRestoredSettingsFirst();

        // Apply PrimerLight theme globally
        Theme theme = new PrimerLight();
        // Set on the Application rather than on a scene. The AtlantaFX PrimerLight sheet therefore
        // applies to every scene and dialog created afterwards, including the login and
        // first-start scenes.
        Application.setUserAgentStylesheet(theme.getUserAgentStylesheet());
        Transitions.installWindowFade();
        // Drag-to-scroll on every window.
        TouchScroll.installEverywhere();
        TillWindowCatalog.record();

        stage = primaryStage;
        // The till records where its time goes; the slow threshold
        // comes from the setting or the local preferences.
        TillTiming.install(
                TillTiming.defaultDir(),
                TillTiming.slowMsFrom(
                        RenamedSetting.property("timing.slowMs"),
                        LocalPreferences.get("timing.slowMs", null)));
        apiClient = new ApiClient();

        // A local copy of the field, so the lambdas below capture this one client. It is never
        // reassigned during the run.
        ApiClient apiClient = this.apiClient;
        AuthSession session = new AuthSession();

        // The reporter uses the till-owned client. It must exist before the fiscal report watcher
        // and the report log are pointed at it, and before a takeover resumes the old events into
        // it.
        tillEvents = new TillEventReporter(apiClient.tillOwn());
        FiscalPrinterService.get().setReportWatcher(tillEvents::reportStarted);
        ReportLog.install(tillEvents::reportRan);

        // Started by a handover: claim the handed state first.
        String handoverNonce = getParameters().getNamed().get("handover");
        // A named launch parameter "handover" marks a run started by a handover. If takeOver
        // refuses it, handingOver is set first, so stop neither reports closing nor leaves the
        // process without its forced exit.
        if (handoverNonce != null && !takeOver(handoverNonce)) {
            // Not taken over: step out, the old program runs on.
            handingOver = true;
            Platform.exit();
            return;
        }
        // A taken-over run continues the old program's event record, and it keeps the old run's
        // trial edition when one was handed over.
        if (takeover != null) {
            HandoverFile.Handover hand = takeover.handover();
            tillEvents.resume(hand.events());
            if (hand.trial() != null) {
                Edition.set(hand.trial());
            }
        }

        // Started before any login so offline search is ready at the first sale. Each time the
        // window gains focus, the index is nudged.
        articleIndex = ArticleIndex.over(apiClient);
        articleIndex.start();
        primaryStage.focusedProperty().addListener((obs, was, focused) -> {
            if (focused) articleIndex.nudge();
        });

        primaryStage.setTitle("CTRL36");
        primaryStage.getIcons().setAll(BrandMark.windowIcons());
        BrandMark.onEveryWindow();
        FullScreenEscape.install(primaryStage);
        TillWindow.install(primaryStage);
        // The third argument lets the overlay ask, every time it needs to, whether someone is
        // signed in. It reads currentLogin at that moment.
        helpStripOverlay = new HelpStripOverlay(primaryStage,
                primaryStage::requestFocus, () -> currentLogin != null);
        helpStripOverlay.start();
        DisplayFacts.tellLater();
        // The window is not closed while the till holds the way out.
        primaryStage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, e -> {
            // Consuming the request keeps the window open. tillHoldsTheWayOut has already shown
            // the reason to the user.
            if (tillHoldsTheWayOut(primaryStage)) e.consume();
        });
        // Holders that let the login callback and showLogin, defined further down, call each
        // other. They also keep the previous session's objects for disposal. showLogin starts as a
        // no-op until it is set below.
        AtomicReference<Runnable> showLogin = new AtomicReference<>(() -> {});
        AtomicReference<LayoutEditorView> liveLayoutEditor = new AtomicReference<>();
        AtomicReference<ModuleLookWatch> liveModuleLookWatch = new AtomicReference<>();
        AtomicReference<ModuleLooks> liveModuleLooks = new AtomicReference<>();
        AtomicReference<WmsEntry> liveWms = new AtomicReference<>();
        AtomicReference<LabelPrintInbox> liveLabelPrints = new AtomicReference<>();
        // Runs on every sign-in and when a handed-over session is resumed. Each getAndSet below
        // stores the new session object before disposing the old one. The cross-module links are
        // placed in holders and filled only after the tabs stand. The scene is finally handed to
        // salesView.startEntry, whose callback opens the start route.
        BiConsumer<LoginResponse, TillSession> onLogin = (loginResp, till) -> {
            // Per-user settings and memory are loaded before any view of the session is built, so
            // the views read this user's values.
            OperatorSettings.loadFor(loginResp.userId());
            OperatorMemory.loadFor(loginResp.userId());
            // A resumed handover session is not a new sign-in.
            if (!resumingLogin) {
                tillEvents.signedIn(loginResp, till);
            }
            currentLogin = loginResp;
            currentTill = till;
            // The register id is null when the session has no till.
            TillContext.setRegister(till == null ? null : till.registerId());
            FiscalStateLink.start(apiClient.tillOwn());
            Edition.refresh(apiClient);
            Developer.detect(apiClient);
            // The module looks are read before any module is built.
            try {
                ModuleLookRepository.shared().load();
            } catch (RuntimeException unreadable) {
                // The defaults are used instead.
                System.err.println("Module looks not read: " + unreadable);
            }
            // An edition lock on LAYOUT turns module looks off completely. moduleLooks and
            // looksOfModules then stay null, and the module host and the WMS screen receive null
            // looks.
            var moduleLooks = Edition.locks("LAYOUT") ? null
                    : ModuleLookWatch.onThisTill(
                            ModuleLookStore.onThisTill(
                                    apiClient,
                                    till == null ? null : till.registerName()));
            // The previous session's watch is disposed only after the new one is stored, so the
            // holder does not point at a disposed watch.
            var previousLooks = liveModuleLookWatch.getAndSet(moduleLooks);
            if (previousLooks != null) previousLooks.dispose();
            LabelTemplates.shared().connect(
                    ModuleLookStore.remote(apiClient),
                    till == null ? null : till.registerName());
            var previousPrints = liveLabelPrints.getAndSet(
                    LabelPrintInbox.start(apiClient));
            if (previousPrints != null) previousPrints.dispose();
            // Exists only when moduleLooks does; both are null together when layout is locked.
            var looksOfModules = moduleLooks == null ? null
                    : ModuleLooks.of(ModuleLookRepository.shared());
            var previousLooksOfModules = liveModuleLooks.getAndSet(looksOfModules);
            if (previousLooksOfModules != null) previousLooksOfModules.dispose();
            if (looksOfModules != null) {
                looksOfModules.installSplits();
                // The change listener is added before moduleLooks.start, so the first change the
                // watch reports already reaches the modules.
                moduleLooks.onChange(looksOfModules::shopChanged);
            }
            if (moduleLooks != null) moduleLooks.start();
            articleIndex.nudge();

            // A holder because SalesView is created before the tabs it must select. It stays a
            // no-op until it is set after the tabs are filtered.
            AtomicReference<Runnable> goToArticles = new AtomicReference<>(() -> {});
            SalesView salesView = new SalesView(apiClient.tillOwn(), session,
                    () -> goToArticles.get().run(),
                    () -> showLogin.get().run(),
                    articleIndex);
            if (resumingLogin) {
                salesView.setResumed();
            }
            salesView.setOnShiftClosed(() -> shiftClosedAt = Instant.now());
            // The previous session's till view is disposed only after the new one is stored,
            // keeping liveSalesView on a live view.
            var previousView = liveSalesView.getAndSet(salesView);
            if (previousView != null) previousView.dispose();
            // Startup loads wait until the shell is built.
            StartupLoads.hold();
            // hold now and release on a later FX pulse, so the loads requested while this callback
            // builds the shell wait until the callback has returned.
            Platform.runLater(StartupLoads::release);

            // Builders of the module views, by module id.
            Map<String, Supplier<? extends Node>> builders = new HashMap<>();

            builders.put("ARTICLES", (Supplier<Node>) () -> ownClient(apiClient,
                    api -> new ArticleView(api, new WindowsDialogLabelPrinter(), session)));

            // The journals can open the food safety module - wired once
            // the tabs stand.
            var goToFoodSafety = new AtomicReference<BooleanSupplier>(() -> false);
            builders.put("OPERATIONS", (Supplier<Node>) () -> ownClient(apiClient, api -> new OperationsView(
                    new SupplierView(api, session), new PurchaseView(api, session),
                    new WarehouseView(api, session), new JournalsView(
                            () -> goToFoodSafety.get().getAsBoolean()),
                    new TasksView(), new MessagesView(), new StockTakeView(api, session))));

            // Build all module views

            ArticleView articleView = (ArticleView) builders.get("ARTICLES").get();

            OperationsView operations = (OperationsView) builders.get("OPERATIONS").get();

            // The till tab's title comes from the permission table rather than a literal, because
            // the permission filter below matches tabs by their title.
            Tab salesTab = new Tab(ModulePermissions.modules().get("SALES"), salesView);
            salesTab.setClosable(false);
            Tab articleTab = new Tab("Артикули", articleView);
            articleTab.setClosable(false);
            Tab operationsTab = new Tab("Операции", operations);
            operationsTab.setClosable(false);
            builders.put("REPORTS", (Supplier<Node>) () -> ownClient(apiClient, api -> new ReportsView(api, session)));
            Tab reportsTab = new Tab("Справки", builders.get("REPORTS").get());
            reportsTab.setClosable(false);
            // The fiscal service is started unless this is a WMS-only till.
            if (!StartRoute.wmsOnly(
                    Edition.wmsAllowed(), Edition.installedVersion())) {
                startFiscal();
            }
            builders.put("FISCAL", (Supplier<Node>) FiscalDevicesView::new);
            Tab fiscalTab = new Tab("Фискални устройства", builders.get("FISCAL").get());
            fiscalTab.setClosable(false);
            builders.put("SETTINGS", (Supplier<Node>) () -> ownClient(apiClient, api -> new SettingsView(api, () -> {
                        // The settings view's sign-out goes to the login screen only when the till
                        // does not hold the way out.
                        if (!tillHoldsTheWayOut(primaryStage)) showLogin.get().run();
                    })));
            Tab settingsTab = new Tab("Настройки", builders.get("SETTINGS").get());
            settingsTab.setClosable(false);
            builders.put("CONTROL", (Supplier<Node>) () -> ownClient(apiClient, ControlLogView::new));
            Tab controlTab = new Tab("Контрол", builders.get("CONTROL").get());
            controlTab.setClosable(false);
            builders.put("EXPENSES", (Supplier<Node>) () -> ownClient(apiClient, api -> new ExpensesView(api, session)));
            Tab expensesTab = new Tab("Разходи и печалба", builders.get("EXPENSES").get());
            expensesTab.setClosable(false);
            // The AI view can open the pest control page - wired below.
            AtomicReference<Consumer<AiView>> aiWiring = new AtomicReference<>(v -> {});
            builders.put("AI", (Supplier<Node>) () ->
                    ownClient(apiClient, api -> {
                        var ai = new AiView(api, session);
                        aiWiring.get().accept(ai);
                        return ai;
                    }));
            Tab aiTab = new Tab("AI", builders.get("AI").get());
            aiTab.setClosable(false);
            // Also stored in lentModules, so endSimulation can give its modules back from stop or
            // at sign-out.
            var moduleHost = new ShellModuleHost(looksOfModules, moduleLooks);
            lentModules = moduleHost;
            // The editor applies and refreshes layouts on this session's till view, and it can
            // borrow modules through moduleHost.
            var layoutEditor = new LayoutEditorView(
                    apiClient, session,
                    new LayoutEditorView.ThisTill() {
                        @Override
                        public boolean apply(TillLayout l) {
                            return salesView.applyLayoutFromEditor(l);
                        }

                        @Override
                        public void refresh(boolean savedHere) {
                            salesView.refreshLayoutsNow(savedHere);
                        }
                    }, moduleHost);
            var previousEditor = liveLayoutEditor.getAndSet(layoutEditor);
            if (previousEditor != null) previousEditor.dispose();
            Tab layoutTab = new Tab("Изглед", layoutEditor);
            layoutTab.setClosable(false);
            builders.put("ORDERS", (Supplier<Node>) () -> ownClient(apiClient, api -> new OrdersView(api, session)));
            Tab ordersTab = new Tab("Заявки", builders.get("ORDERS").get());
            ordersTab.setClosable(false);
            // The food safety journals, with the traceability register
            // inside the same module.
            builders.put("FOOD_SAFETY", (Supplier<Node>) () -> ownClient(apiClient, api -> {
                        var fs = new FoodSafetyView(api, session);
                        fs.setTraceabilityContent(new TraceabilityRegisterPane(api));
                        return fs;
                    }));
            Tab foodSafetyTab = new Tab("Дневници БАБХ", builders.get("FOOD_SAFETY").get());
            foodSafetyTab.setClosable(false);
            // A supplier picked in the shared libraries goes to the
            // supplier view - wired once the tabs stand.
            AtomicReference<Consumer<SupplierLibraryPane.Firm>> takeSupplier =
                    new AtomicReference<>(firm -> {});
            builders.put("LIBRARIES", (Supplier<Node>) () -> ownClient(apiClient,
                            api -> new SharedLibrariesView(api, session,
                                    firm -> takeSupplier.get().accept(firm))));
            Tab librariesTab = new Tab("Общи библиотеки", builders.get("LIBRARIES").get());
            librariesTab.setClosable(false);
            // Created before its content, so the summary callback can retitle it. For example, a
            // total of 3 with 1 urgent gives "Известия (3) ⚠", and a total of 0 gives the plain
            // title back.
            Tab notificationsTab = new Tab("Известия");
            builders.put("NOTIFICATIONS", (Supplier<Node>) () ->
                    ownClient(apiClient, api -> {
                        var nv = new NotificationsView(api);
                        nv.onSummary(sm -> notificationsTab.setText(
                                sm.total() == 0 ? "Известия"
                                : "Известия (" + sm.total() + ")" + (sm.urgent() > 0 ? " ⚠" : "")));
                        return nv;
                    }));
            notificationsTab.setContent(builders.get("NOTIFICATIONS").get());
            notificationsTab.setClosable(false);

            // The starting order. ShellModules.arrange may reorder the tabs after they are
            // filtered.
            TabPane tabs = new TabPane(
                    salesTab, articleTab, operationsTab, reportsTab,
                    notificationsTab, fiscalTab, settingsTab, controlTab, expensesTab,
                    aiTab, layoutTab, ordersTab, foodSafetyTab, librariesTab
            );

            // Added to every tab before filtering. When a tab the module host holds is selected,
            // the host's modules are given back. ModulePage contents are told when they are shown
            // or hidden.
            for (var t : tabs.getTabs()) {
                t.selectedProperty().addListener((obs, was, now) -> {
                    // Selecting a tab the module host holds gives it back.
                    if (now && moduleHost.holds(t)) {
                        moduleHost.giveBack();
                    }
                    var content = t.getContent();
                    if (content instanceof ModulePage page) {
                        if (now) page.refreshShown();
                        else page.moduleHidden();
                    }
                });
            }

            // Module access: the permissions fetched at sign-in, or the
            // user's own record.
            String mods = ModulePermissions.takeFetched(loginResp.userId()).orElse(null);
            if (mods == null) {
                try {
                    mods = apiClient.get("/api/users/" + loginResp.userId(),
                            UserDtos.UserResponse.class).permissions();
                } catch (RuntimeException ex) {
                    mods = null;
                }
            }
            ModulePermissions.setCurrent(mods);
            ModulePermissions.setCurrentRole(loginResp.role());
            // Iterates a copy because tabs are removed from the live list inside the loop. Tabs
            // are matched by title, before their ids are set. A title that maps to no key keeps
            // its tab.
            for (var t : new ArrayList<>(tabs.getTabs())) {
                String key = ModulePermissions.keyForTabTitle(t.getText());
                if (key != null && !ModulePermissions.allows(mods, loginResp.role(), key)) {
                    tabs.getTabs().remove(t);
                }
            }

            // Control, expenses, layout and libraries are for ADMIN only.
            if (!"ADMIN".equalsIgnoreCase(loginResp.role())) {
                tabs.getTabs().remove(controlTab);
                tabs.getTabs().remove(expensesTab);
                tabs.getTabs().remove(layoutTab);
                tabs.getTabs().remove(librariesTab);
            }
            // AI, orders, food safety and notifications - ADMIN and WAREHOUSE.
            if (!"ADMIN".equalsIgnoreCase(loginResp.role())
                    && !"WAREHOUSE".equalsIgnoreCase(loginResp.role())) {
                tabs.getTabs().remove(aiTab);
                tabs.getTabs().remove(ordersTab);
                tabs.getTabs().remove(foodSafetyTab);
                tabs.getTabs().remove(notificationsTab);
            }

            // The module id of each tab, independent of its title.
            salesTab.setUserData("SALES");
            articleTab.setUserData("ARTICLES");
            operationsTab.setUserData("OPERATIONS");
            reportsTab.setUserData("REPORTS");
            notificationsTab.setUserData("NOTIFICATIONS");
            fiscalTab.setUserData("FISCAL");
            settingsTab.setUserData("SETTINGS");
            controlTab.setUserData("CONTROL");
            expensesTab.setUserData("EXPENSES");
            aiTab.setUserData("AI");
            layoutTab.setUserData("LAYOUT");
            ordersTab.setUserData("ORDERS");
            foodSafetyTab.setUserData("FOOD_SAFETY");
            librariesTab.setUserData("LIBRARIES");

            // The developer's modules show only on a developer till.
            if (!Developer.is()) {
                // Developer modules are removed by id, on any till that is not a developer till.
                tabs.getTabs().removeIf(t -> Developer.MODULES.contains(t.getUserData()));
            }

            // A picked supplier goes to Operations -> Suppliers when the
            // user has it, otherwise the user is told where it is added.
            takeSupplier.set(firm -> {
                if (tabs.getTabs().contains(operationsTab)
                        && operationsTab.getContent()
                                instanceof OperationsView ov) {
                    tabs.getSelectionModel().select(operationsTab);
                    ov.select("suppliers");
                    ov.section("suppliers")
                      .map(s -> s.content())
                      .filter(SupplierView.class::isInstance)
                      .map(SupplierView.class::cast)
                      .ifPresent(sv -> sv.takeFromCatalog(firm));
                } else {
                    new Alert(
                            Alert.AlertType.INFORMATION,
                            "Нямаш достъп до Операции → Доставчици, където се "
                            + "добавя доставчик.")
                            .show();
                }
            });

            // These tabs refresh their data each time they are opened.
            Map<String, Runnable> opened = Map.of(
                    "REPORTS", () -> on(reportsTab, ReportsView.class, ReportsView::refresh),
                    "CONTROL", () -> on(controlTab, ControlLogView.class, ControlLogView::refresh),
                    "EXPENSES", () -> on(expensesTab, ExpensesView.class, ExpensesView::refresh),
                    "AI", () -> on(aiTab, AiView.class, AiView::refresh),
                    "FOOD_SAFETY", () -> on(foodSafetyTab, FoodSafetyView.class,
                            FoodSafetyView::refresh),
                    "NOTIFICATIONS", () -> on(notificationsTab, NotificationsView.class,
                            NotificationsView::refresh));
            // setOnSelectionChanged replaces any earlier handler. The lock loop below replaces
            // these again for locked modules, so a placeholder does not trigger a refresh.
            for (var t : List.of(reportsTab, controlTab, expensesTab,
                    aiTab, foodSafetyTab, notificationsTab)) {
                var load = opened.get((String) t.getUserData());
                t.setOnSelectionChanged(e -> {
                    if (t.isSelected()) load.run();
                });
            }

            // Modules locked by the edition show a locked placeholder;
            // Control keeps a free view of its own.
            Runnable toSettings = () -> tabs.getSelectionModel().select(settingsTab);
            // A locked CONTROL module gets a free view that refreshes on selection. Any other
            // locked module gets a placeholder and a lock prefix on its title. The placeholder's
            // link leads to the settings tab.
            for (Tab t : tabs.getTabs()) {
                String key = (String) t.getUserData();
                if (Edition.locks(key) && "CONTROL".equals(key)) {
                    var ctrl = ownClient(apiClient, api -> new FreeControlView(api, Edition.PAID.get(key), toSettings));
                    t.setContent(ctrl);
                    t.setOnSelectionChanged(e -> {
                        if (t.isSelected()) ctrl.refresh();
                    });
                } else if (Edition.locks(key)) {
                    String name = t.getText();
                    t.setContent(new LockedModuleView(name, Edition.PAID.get(key), toSettings));
                    t.setText("🔒 " + name);
                    t.setOnSelectionChanged(null); // nothing to load behind the placeholder
                }
            }

            // After arranging, modulesOnFace keeps the tabs this user may see, in display order.
            // The role routes later show or hide tabs against this snapshot through
            // ShellModules.showOnly.
            ShellModules.arrange(tabs);
            var modulesOnFace = List.copyOf(tabs.getTabs());
            // The host gets the shell, the refresh actions and the builders, so it can rebuild and
            // refresh the modules it lends and gives back.
            moduleHost.shell(tabs, opened);
            moduleHost.builders(builders);
            // Looks are attached by module id, and only to tabs whose content is a ModulePage.
            // Locked placeholders are therefore skipped.
            if (looksOfModules != null) {
                for (Tab t : tabs.getTabs()) {
                    if (t.getUserData() instanceof String key
                            && t.getContent()
                                    instanceof ModulePage page) {
                        looksOfModules.attach(key, page);
                    }
                }
            }

            // Leaving the till closes its popups.
            tabs.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> {
                // Popups of the till are closed whenever any other tab becomes selected.
                if (sel != salesTab) salesView.hidePopupsForModuleSwitch();
            });

            // The tab strip is hidden; the module bar below stands in for it.
            tabs.getStyleClass().add("module-tabs");
            // A zero tab height hides the tab strip. The module bar built below selects tabs
            // instead.
            tabs.setTabMinHeight(0);
            tabs.setTabMaxHeight(0);

            // Goes to the articles tab if the user kept it, otherwise to the first tab that is not
            // the till. If there is none, it stays on the till.
            goToArticles.set(() -> {
                Tab target = tabs.getTabs().contains(articleTab) ? articleTab
                        : tabs.getTabs().stream().filter(t -> t != salesTab).findFirst().orElse(null);
                if (target != null) tabs.getSelectionModel().select(target);
            });
            // Answers true only when the food safety tab exists and has been selected, so the
            // journals can tell the user otherwise.
            goToFoodSafety.set(() -> {
                if (!tabs.getTabs().contains(foodSafetyTab)) return false;
                tabs.getSelectionModel().select(foodSafetyTab);
                return true;
            });
            Transitions.installTabFade(tabs);

            BorderPane shell = new BorderPane(tabs);

            // Dragging the shell moves the window when it is not full screen.
            double[] dragOffset = new double[2];
            // The offset from the window corner to the pointer is kept on press. For example,
            // pressing at screen (500,300) with the window at (400,250) stores (100,50), and
            // dragging to (600,320) then places the window at (500,270).
            shell.setOnMousePressed(event -> {
                if (!primaryStage.isFullScreen()) {
                    dragOffset[0] = event.getScreenX() - primaryStage.getX();
                    dragOffset[1] = event.getScreenY() - primaryStage.getY();
                }
            });
            shell.setOnMouseDragged(event -> {
                if (!primaryStage.isFullScreen()) {
                    primaryStage.setX(event.getScreenX() - dragOffset[0]);
                    primaryStage.setY(event.getScreenY() - dragOffset[1]);
                }
            });

            // Custom window controls (MIN/MAX/CLOSE).
            Button minimizeButton = new Button("—");
            minimizeButton.setOnAction(e -> TillWindow.minimize(primaryStage));

            // Toggles full screen rather than maximizing. Full screen is the state placeTillWindow
            // puts a fresh login into.
            Button restoreButton = new Button("🗗");
            restoreButton.setOnAction(e -> primaryStage
                    .setFullScreen(!primaryStage.isFullScreen()));

            Button closeButton = new Button("✕");
            // The till's blocker is checked before asking. Only YES exits, and closing the dialog
            // without a choice counts as NO.
            closeButton.setOnAction(e -> {
                if (tillHoldsTheWayOut(primaryStage)) return;
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Сигурни ли сте, че искате да затворите програмата?",
                        ButtonType.YES, ButtonType.NO);
                alert.setTitle("Потвърждение");
                alert.setHeaderText(null);
                alert.initOwner(primaryStage);
                Optional<ButtonType> result = alert.showAndWait();

                if (result.orElse(ButtonType.NO) == ButtonType.YES) {
                    Platform.exit();
                }
            });

            HBox windowControls = new HBox(2, minimizeButton, restoreButton,
                    closeButton);
            windowControls.setPadding(new Insets(WINDOW_CONTROL_PADDING));
            // With picking on bounds off, a press in the empty space of the control box reaches
            // the shell, so the window can still be dragged from there.
            windowControls.setPickOnBounds(false);

            // Help requests go to the agent with a 15 second timeout, together with the role of
            // the signed-in user.
            HelpAccess.set(
                    (method, path, body) -> apiClient.agent(method, path, body,
                            15),
                    loginResp.role());

            // The help strip and the module bar above the shell.
            HBox moduleBar = buildModuleBar(tabs, windowControls);
            // The shell takes all the spare height under the help strip and the module bar.
            var shellRoot = new VBox(new HelpStrip(), moduleBar, shell);
            VBox.setVgrow(shell, Priority.ALWAYS);
            // The module bar is hidden while the till is in front.
            Runnable syncModuleBarVisibility = () -> {
                boolean onTill = tabs.getSelectionModel().getSelectedItem() == salesTab;
                moduleBar.setVisible(!onTill);
                moduleBar.setManaged(!onTill);
            };
            syncModuleBarVisibility.run();
            tabs.getSelectionModel().selectedItemProperty()
                    .addListener((o, old, sel) -> syncModuleBarVisibility.run());

            // A StackPane so the start screen, the update notice and the frozen note can lie over
            // the shell. SelfUpdateHost.freeze looks for this StackPane root.
            var shellStack = new StackPane(shellRoot);
            this.shellStack = shellStack;
            shellTabs = tabs;
            shellSalesTab = salesTab;
            // Called after shellStack is set, because with someone signed in the notice is placed
            // over the shell stack.
            showUpdateNotice();

            // Selects only tabs still in the shell. A tab that was filtered out is ignored.
            Consumer<Tab> openModule = t -> {
                if (tabs.getTabs().contains(t)) tabs.getSelectionModel().select(t);
            };
            AtomicReference<Runnable> showHome = new AtomicReference<>(() -> {});
            // The WMS screen returns to the shell scene and the start screen.
            AtomicReference<Scene> shellSceneRef = new AtomicReference<>();
            var wmsEntry = new WmsEntry(
                    TillContext::locationName,
                    () -> loginResp.fullName() != null && !loginResp.fullName().isBlank()
                            ? loginResp.fullName() : loginResp.username(),
                    List.of(getClass().getResource("/compact-controls.css")
                            .toExternalForm()),
                    () -> { WindowScenes.swap(primaryStage, shellSceneRef.get()); showHome.get().run(); },
                    new WmsContext(apiClient, session,
                            new WmsLooks(
                                    looksOfModules, moduleLooks, session),
                            () -> ownClient(apiClient, api -> new AiView(api, session))),
                    // On a WMS-only till the WMS screen leads back to the login.
                    StartRoute.wmsOnly(
                            Edition.wmsAllowed(), Edition.installedVersion())
                            ? (() -> showLogin.get().run()) : null);
            liveWms.set(wmsEntry);
            // Opening a module drops the start screen over the shell.
            Consumer<Tab> leaveHomeFor = t -> {
                openModule.accept(t);
                shellStack.getChildren().removeIf(n -> n instanceof RoleStartView);
            };
            Runnable openWarehouse = () -> {
                leaveHomeFor.accept(operationsTab);
                on(operationsTab, OperationsView.class, OperationsView::showWarehouse);
            };
            // The AI view's pest control link opens the food safety module on its pest control
            // page.
            aiWiring.set(ai -> ai.onOpenPestControl(() -> {
                leaveHomeFor.accept(foodSafetyTab);
                on(foodSafetyTab, FoodSafetyView.class,
                        FoodSafetyView::showPestControlPage);
            }));
            // The AI view built earlier was made while the wiring was still a no-op, so it is
            // wired here.
            on(aiTab, AiView.class, aiWiring.get());
            // Each role's starting route - the cashier keeps the till,
            // the admin gets everything and lands in Справки, the
            // warehouse lands in Операции → Склад.
            Runnable cashierRoute = () -> {
                // The cashier route leaves only the till visible among modulesOnFace.
                ShellModules.showOnly(tabs, modulesOnFace, t -> t == salesTab);
                leaveHomeFor.accept(salesTab);
            };
            Runnable managerRoute = () -> {
                ShellModules.showOnly(tabs, modulesOnFace, t -> true);
                // Opens reports when this user has them, otherwise the first visible module.
                leaveHomeFor.accept(modulesOnFace.contains(reportsTab)
                        ? reportsTab : modulesOnFace.get(0));
            };
            Runnable warehouseRoute = () -> {
                var allowed = Set.of(
                        articleTab, operationsTab, aiTab, ordersTab, foodSafetyTab);
                // Limits the warehouse route to the listed modules, then opens Operations on its
                // warehouse page.
                ShellModules.showOnly(tabs, modulesOnFace, allowed::contains);
                openWarehouse.run();
            };
            Runnable wmsRoute = () -> {
                // The start screen is removed before the WMS screen takes over the stage.
                shellStack.getChildren().removeIf(n -> n instanceof RoleStartView);
                wmsEntry.open(primaryStage);
            };
            showHome.set(() -> {
                // Returns early when a start screen is already up, so start screens are not
                // stacked on each other.
                if (shellStack.getChildren().stream().anyMatch(RoleStartView.class::isInstance)) {
                    return;
                }
                // Maps a point-of-sale tile's target to its route. An unknown role does nothing,
                // and any other target falls back to the cashier route.
                Function<StartRoute.Target, Runnable> posRoute = t -> switch (t) {
                    case ADMIN_REPORTS -> managerRoute;
                    case WAREHOUSE_OPERATIONS -> warehouseRoute;
                    case UNKNOWN_ROLE -> () -> {};
                    default -> cashierRoute;
                };
                // The start screen's tiles for this role.
                var devTiles = DevStartTiles.tiles(loginResp.role());
                String[] accents = {"#317AEF", "#F99B1B", "#01B47B", "#01B47B"};
                String[] glyphs = {"cart", "box", "gear", "gear"};
                var tiles = new ArrayList<RoleStartView.RoleTile>();
                // The tile at index i takes the i-th accent and glyph, so these arrays are indexed
                // in step with the tiles.
                for (int i = 0; i < devTiles.size(); i++) {
                    var t = devTiles.get(i);
                    // POS tiles follow their target's route, WMS tiles open the WMS screen, and
                    // SOON tiles do nothing.
                    Runnable action = switch (t.kind()) {
                        case POS -> posRoute.apply(t.target());
                        case WMS -> wmsRoute;
                        case SOON -> () -> {};
                    };
                    tiles.add(new RoleStartView.RoleTile(t.title(), t.subtitle(),
                            accents[i], glyphs[i], action, t.allowed()));
                }
                var home = new RoleStartView(
                        loginResp.fullName() != null && !loginResp.fullName().isBlank()
                                ? loginResp.fullName() : loginResp.username(),
                        roleName(loginResp.role()), tiles);
                home.addToBar(HelpAllowDialog.button());
                // Added on top of the shell stack and faded in, so the shell is built and waiting
                // behind it.
                shellStack.getChildren().add(home);
                Transitions.fadeIn(home, Transitions.PAGE);
            });

            // Opens the route chosen for the role; returns whether the
            // shell is shown.
            Predicate<Boolean> openStartRoute = restored -> {
                var available = modulesOnFace.stream()
                        .map(t -> (String) t.getUserData())
                        .collect(Collectors.toSet());
                // The choice uses the tab ids on the face, so a role whose modules were all
                // filtered out can be refused or sent elsewhere.
                var target = StartRoute.choose(
                        loginResp.role(), Edition.installedVersion(), available,
                        restored, Edition.wmsAllowed());
                switch (target) {
                    case CASHIER_TILL -> cashierRoute.run();
                    case ADMIN_REPORTS -> managerRoute.run();
                    case WAREHOUSE_OPERATIONS -> warehouseRoute.run();
                    case WMS -> wmsRoute.run();
                    case UNKNOWN_ROLE, WMS_ONLY_REFUSED ->
                        UnknownRoleRefusal.refuse(target,
                                restored ? selfUpdateLog::line
                                         : UnknownRoleRefusal::say,
                                () -> showLogin.get().run());
                    default -> showHome.get().run();
                }
                return StartRoute.showsShell(target);
            };
            // The till's home action shows the start screen.
            salesView.setOnHomeScreen(() -> showHome.get().run(),
                    !StartRoute.isDeveloperMachine(Edition.installedVersion()));
            // Quick keys reach the till or a module by id. A quick action is refused when the till
            // tab is absent, and otherwise runs after the start screen is removed.
            QuickKeys.handler(
                new QuickKeys.Handler() {
                    @Override
                    public boolean runAction(String action) {
                        if (!tabs.getTabs().contains(salesTab)) return false;
                        leaveHomeFor.accept(salesTab);
                        return salesView.runQuickAction(action);
                    }
                    @Override
                    public void openModule(String key) {
                        for (Tab t : tabs.getTabs()) {
                            if (key != null && key.equals(ShellModules.idOf(t))) {
                                leaveHomeFor.accept(t);
                                return;
                            }
                        }
                    }
                });

            // A taken-over session keeps the old program's scene size.
            Dimension2D shellSize = resumingLogin
                    ? takenOverSceneSize(takeover.handover().window())
                    : new Dimension2D(1200, 800);
            Scene scene = new Scene(shellStack, shellSize.getWidth(), shellSize.getHeight());
            shellSceneRef.set(scene);
            // The compact sheet is applied before keyboard shortcuts, so the first laid-out frame
            // is already styled.
            applyCompactStyles(scene);
            KeyboardShortcuts.installEverywhere(scene);

            salesView.startEntry(till, () -> {
                // In the resumed path, resumingLogin is cleared once, and the old program's start
                // screen or selected module is restored. The scene is set before readyThenShow, so
                // the hidden snapshot draws the shell.
                if (resumingLogin) {
                    resumingLogin = false;
                    HandoverFile.Handover h = takeover.handover();
                    // Back to where the old program was: the start
                    // screen, or the selected module.
                    if (h.home()) {
                        // When the restored route leaves the shell (WMS or a refusal), READY is
                        // still reported but no window placement is done.
                        if (!openStartRoute.test(true)) {
                            readyThenShow(() -> {});
                            return;
                        }
                    } else {
                        selectModule(tabs, h.tab(), salesTab);
                    }
                    primaryStage.setScene(scene);
                    readyThenShow(() -> placeTillWindow(shellRoot, h.window(), false));
                    return;
                }
                // A fresh login that does not show the shell (WMS or a refusal) stops here, before
                // the shell scene is set.
                if (!openStartRoute.test(false)) return;
                // A fresh login comes up hidden and fades in once placed.
                shellRoot.setOpacity(0);
                primaryStage.setScene(scene);
                // Placement runs on a later pulse, after the scene is set. It fades the hidden
                // shell in once the stage is full screen.
                Platform.runLater(() -> placeTillWindow(shellRoot, null, true));
                Platform.runLater(() -> LicenceGraceNotice
                        .showIfDue(primaryStage, Edition.licence()));
                if ("ADMIN".equalsIgnoreCase(loginResp.role())) {
                    Platform.runLater(() ->
                            ChainLocationWarning.showAtSignIn(
                                    apiClient, primaryStage));
                    // The backup recovery code is shown once it is due.
                    Thread.ofVirtual().start(() -> RecoveryCodeGate.enforceIfDue(apiClient, () -> primaryStage));
                }
            });
        };

        // Full screen and the minimum sizes are cleared first, so the login scene can size and
        // centre itself. The session is then ended: the simulation, the sign-out report, the
        // token, and every holder disposed through getAndSet(null).
        showLogin.set(() -> {
            primaryStage.setFullScreen(false);
            primaryStage.setMinWidth(0);
            primaryStage.setMinHeight(0);
            endSimulation();
            tillEvents.signingOut();
            apiClient.setBearerToken(null);
            currentLogin = null;
            currentTill = null;
            // Everything of the leaving session is disposed.
            SalesView leavingView = liveSalesView.getAndSet(null);
            if (leavingView != null) leavingView.dispose();
            var leavingEditor = liveLayoutEditor.getAndSet(null);
            if (leavingEditor != null) leavingEditor.dispose();
            var leavingLooks = liveModuleLookWatch.getAndSet(null);
            if (leavingLooks != null) leavingLooks.dispose();
            Optional.ofNullable(liveWms.getAndSet(null))
                    .ifPresent(WmsEntry::close);
            var leavingModuleLooks = liveModuleLooks.getAndSet(null);
            if (leavingModuleLooks != null) leavingModuleLooks.dispose();
            var leavingPrints = liveLabelPrints.getAndSet(null);
            if (leavingPrints != null) leavingPrints.dispose();

            // The same onLogin is reused, so the next sign-in rebuilds the whole shell from
            // scratch.
            LoginView loginView = new LoginView(apiClient, session, onLogin);
            Scene scene = new Scene(loginView);
            applyCompactStyles(scene);
            primaryStage.setScene(scene);
            primaryStage.sizeToScene();
            primaryStage.centerOnScreen();
            Transitions.fadeIn(loginView, Transitions.PAGE);
        });

        // A normal start shows the stage and then starts the self update at once. A takeover does
        // these only after GO and after the old program is gone.
        if (takeover == null) {
            // A normal start: the first start flow, then the login.
            beginWithFirstStart(primaryStage, () -> showLogin.get().run());
            primaryStage.show();
            cameUp();
            startSelfUpdate();
            return;
        }
        // A handover: resume the handed-over session, or show the
        // login screen when none was handed.
        HandoverFile.Session handed = takeover.handover().session();
        // A handover without a session still goes through READY and GO. The login screen is taken
        // over hidden.
        if (handed == null) {
            showLogin.get().run();
            readyThenShow(() -> {});
            return;
        }
        // Set before resume, so onLogin skips the sign-in report and marks the till view as
        // resumed.
        resumingLogin = true;
        LoginResponse login = new LoginResponse(handed.token(), handed.expiresInMinutes(),
                handed.userId(), handed.username(), handed.fullName(), handed.role());
        LoginView.resume(apiClient, session, login, handed.registerId(), onLogin,
                failure -> {
                    resumingLogin = false;
                    // A status of 0 means no answer arrived. The handover is then failed and this
                    // run exits, with handingOver set first, so the old program keeps its screen.
                    if (failure.statusCode() == 0) {
                        // The services did not answer: the handover fails.
                        takeover.failed("the services did not answer the "
                                + "new program: " + failure.getMessage(), true);
                        handingOver = true;
                        Platform.exit();
                        return;
                    }
                    // The session was refused - the login screen is shown instead.
                    selfUpdateLog.line("the handed-over session was not taken ("
                            + failure.statusCode() + " " + failure.getMessage()
                            + ") - the login screen is handed over instead");
                    // A refused session falls back to the login screen, still shown through READY
                    // and GO.
                    showLogin.get().run();
                    readyThenShow(() -> {});
                });
    }

    /** Claims the handover state for the nonce and checks it against this
     *  program - returns whether this run takes over. */
    private boolean takeOver(String nonce) {
        // Claiming is refused for an unknown, expired or foreign nonce. The refusal is logged and
        // this run steps out.
        var dir = ApiClient.handoverDir();
        HandoverFile.Handover handover;
        try {
            handover = HandoverFile.claim(dir, nonce, Clock.systemUTC(),
                    HandoverFile.Owners.system());
        } catch (HandoverFile.Refused refused) {
            selfUpdateLog.line("handover " + nonce + " not taken: "
                    + refused.getMessage());
            return false;
        }
        takeover = new HandoverTakeover(dir, handover, Clock.systemUTC(),
                DesktopSelfUpdate.Processes.system(), Platform::runLater, selfUpdateLog);
        takeover.started();
        // The handover must match this program's base URL and its detected program. On a mismatch
        // the handover is failed, with false as the second argument, and this run steps out.
        String mismatch = HandoverTakeover.mismatch(handover, apiClient.baseUrl(),
                thisProgram(new String[1]));
        if (mismatch != null) {
            takeover.failed(mismatch, false);
            return false;
        }
        // A cancelled handover ends this run.
        takeover.watchForCancel(() -> { takeover.finish(); handingOver = true; Platform.exit(); });
        selfUpdateLog.line("taking over from PID " + handover.oldPid() + " ("
                + handover.fromVersion() + " -> " + handover.toVersion() + ", "
                + (handover.session() == null
                        ? "the login screen" : "the session of " + handover.session().username())
                + ")");
        return true;
    }

    /** Whether the till refuses to be left now - if so, the reason is
     *  shown and true returned. */
    private boolean tillHoldsTheWayOut(Stage owner) {
        // With no one signed in there is no blocker. Otherwise the till view names the reason it
        // cannot be left, or returns null to let the user go.
        SalesView till = currentLogin == null ? null : liveSalesView.get();
        String why = till == null ? null : till.leaveBlocker();
        if (why == null) return false;
        Alert alert = new Alert(Alert.AlertType.WARNING, why, ButtonType.OK);
        alert.setTitle("Касата не може да се затвори сега");
        alert.setHeaderText(null);
        // The alert gets an owner only while the owner is showing, since an alert owned by a
        // hidden stage could sit behind other windows.
        if (owner != null && owner.isShowing()) alert.initOwner(owner);
        alert.showAndWait();
        return true;
    }

    /** This running program, or null when it cannot be detected (the
     *  reason is left in why). */
    private static TillProgram.Self thisProgram(String[] why) {
        // why is an out parameter holding one string. Most callers pass a throwaway array, and
        // only startSelfUpdate keeps the reason.
        var jar = TillProgram.ownJar();
        return TillProgram.detect(jar.orElse(null),
                Path.of(System.getProperty("user.dir")),
                TillProgram.overlayRoot(System.getenv("ProgramData")), why)
                .orElse(null);
    }

    /** Draws the taken-over screen hidden, reports READY once the FX
     *  thread is quiet, and shows it on GO. */
    private void readyThenShow(Runnable placeWindow) {
        // Only used on the takeover paths, where takeover is set. snapshot(null) forces styling,
        // layout and drawing while the stage is still hidden, and a failure there is logged rather
        // than thrown.
        HandoverFile.Handover handover = takeover.handover();
        if (stage.getScene() != null) {
            long drawn = System.nanoTime();
            try {
                stage.getScene().snapshot(null);
            } catch (RuntimeException e) {
                selfUpdateLog.line("the hidden first picture failed: " + e);
            }
            selfUpdateLog.line("styled, laid out and drawn hidden in "
                    + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - drawn) + " ms ("
                    + (int) stage.getScene().getWidth() + "x" + (int) stage.getScene().getHeight() + ")");
        }
        long built = System.nanoTime();
        // READY is reported once the FX thread has been quiet, waiting at most 30 seconds. On GO
        // the screen is shown. On the other outcome the takeover is finished and this run exits as
        // a handover.
        FxQuiet.whenQuiet(Duration.ofSeconds(30), () -> {
            selfUpdateLog.line("built hidden; READY after the screen's thread caught up ("
                    + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - built) + " ms)");
            takeover.ready(() -> showTakenOver(handover, placeWindow), () -> {
                takeover.finish();
                handingOver = true;
                Platform.exit();
            });
        });
    }

    /** Shows the taken-over screen on GO and reports SHOWN once the
     *  first frame is laid out. */
    private void showTakenOver(HandoverFile.Handover handover, Runnable placeWindow) {
        long go = System.nanoTime();
        selfUpdateLog.line("GO from PID " + handover.oldPid()
                + " - showing");
        // The window is placed before it is shown, so the first visible frame is already at its
        // final position and size.
        placeWindow.run();
        long placed = System.nanoTime();
        if (!stage.isShowing()) stage.show();
        selfUpdateLog.line("window placed in "
                + TimeUnit.NANOSECONDS.toMillis(placed - go)
                + " ms, shown in "
                + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - placed)
                + " ms");
        // An old window that was iconified stays iconified. Otherwise this window is brought to
        // the front.
        if (handover.window() != null && handover.window().iconified()) {
            stage.setIconified(true);
        } else {
            stage.toFront();
        }
        // A changed version is announced.
        var self = thisProgram(new String[1]);
        // Uses this program's own version, or the handover's target version when this program
        // cannot be detected. The notice appears only when that version differs from the old one.
        String now = self != null ? self.version() : handover.toVersion();
        if (now != null && !now.equals(handover.fromVersion())) {
            UpdatedNotice.show(now);
        }
        cameUp();
        selfUpdateLog.line("on screen after the handover from PID "
                + handover.oldPid() + " ("
                + TimeUnit.NANOSECONDS.toMillis(
                        System.nanoTime() - go) + " ms after GO)");
        SwapPictures.later(stage.getScene(), "after-takeover", 4);
        // If the old program has already released the fiscal device, it is taken now rather than
        // after the old program is gone.
        if (takeover.deviceReleased()) takeFiscalDevice("the old program let it go");
        // SHOWN is said once - after the first laid-out frame, or after
        // three seconds at the latest.
        boolean[] said = {false};
        Runnable shown = () -> {
            if (!said[0]) {
                said[0] = true;
                takeover.shown();
                selfUpdateLog.line("first frame laid out "
                        + TimeUnit.NANOSECONDS.toMillis(
                                System.nanoTime() - go) + " ms after GO - SHOWN");
            }
        };
        if (stage.getScene() != null) {
            Scene scene = stage.getScene();
            Runnable[] firstFrame = new Runnable[1];
            // The listener removes itself, so only the first laid-out pulse after GO counts.
            firstFrame[0] = () -> {
                scene.removePostLayoutPulseListener(firstFrame[0]);
                shown.run();
            };
            scene.addPostLayoutPulseListener(firstFrame[0]);
        }
        // A fallback in case no layout pulse arrives, for example while the window is iconified.
        PauseTransition fallback =
                new PauseTransition(javafx.util.Duration.seconds(3));
        fallback.setOnFinished(e -> shown.run());
        fallback.play();
        // Once the old program is gone the fiscal device is ours.
        takeover.whenOldGone(HandoverTakeover.OLD_GONE_WITHIN,
                () -> {
                    takeFiscalDevice("the old program is gone");
                    takeover.finish();
                    SalesView till = liveSalesView.get();
                    if (till != null) till.reviewAfterTakeover();
                    startSelfUpdate();
                });
    }

    private void takeFiscalDevice(String why) {
        // Marks the device as ours only once. It starts the service only if startFiscal deferred
        // it.
        if (fiscalOurs) return;
        fiscalOurs = true;
        // For example, a takeover signs in, startFiscal finds the device not yet ours and sets
        // fiscalWanted, and whenOldGone later arrives here and starts it. If the device was
        // released before the sign-in, startFiscal starts it directly.
        if (fiscalWanted) {
            FiscalPrinterService.get().start();
            selfUpdateLog.line("the fiscal device is this program's now ("
                    + why + ")");
        }
    }

    /** The scene size of the old program's window: its scene, its window
     *  when not full screen, else the primary screen. */
    static Dimension2D takenOverSceneSize(HandoverFile.WindowState window) {
        // The preference order is the old scene size, then the old window size when it was not
        // full screen, then the primary screen's full bounds. A full-screen window with no scene
        // size therefore gets the screen size.
        if (window != null && window.sceneWidth() > 0 && window.sceneHeight() > 0) {
            return new Dimension2D(window.sceneWidth(), window.sceneHeight());
        }
        if (window != null && !window.fullScreen()
                && !(window.width() <= 0) && !(window.height() <= 0)) {
            return new Dimension2D(window.width(), window.height());
        }
        var bounds = Screen.getPrimary().getBounds();
        return new Dimension2D(bounds.getWidth(), bounds.getHeight());
    }

    private void startFiscal() {
        // The device advisor is set on every call, even when starting is deferred to
        // takeFiscalDevice.
        FiscalPrinterService.get().setDeviceAdvisor(new AgentDeviceAdvisor(apiClient));
        if (takeover != null && !fiscalOurs) {
            // The old program still holds the device - started once it is ours.
            fiscalWanted = true;
            return;
        }
        FiscalPrinterService.get().start();
    }

    /** Selects the module with the given id, else the fallback if present. */
    private static void selectModule(TabPane tabs, String key, Tab fallback) {
        // The first tab whose id equals key is chosen. A null or unknown key falls back to the
        // given tab, but only if that tab is still in the shell, and otherwise nothing is
        // selected.
        var tab = tabs.getTabs().stream()
                .filter(t -> key != null && key.equals(t.getUserData()))
                .findFirst()
                .or(() -> tabs.getTabs().contains(fallback)
                        ? Optional.of(fallback) : Optional.<Tab>empty())
                .orElse(null);
        if (tab != null) tabs.getSelectionModel().select(tab);
    }

    private void placeTillWindow(Parent shellRoot,
                                 HandoverFile.WindowState window, boolean fade) {
        // The visual bounds exclude areas such as the taskbar, so the centred restore size fits
        // the usable area.
        var bounds = Screen.getPrimary().getVisualBounds();
        if (window != null && !window.fullScreen()
                && window.width() > 0 && window.height() > 0) {
            // The old program's window, as it was.
            stage.setX(window.x());
            stage.setY(window.y());
            stage.setWidth(window.width());
            stage.setHeight(window.height());
            // The minimum is the old size, capped at half the screen. For example, a 1000-wide
            // window on a 1920-wide screen gets a minimum width of 960.
            stage.setMinWidth(Math.min(window.width(), bounds.getWidth() * 0.5));
            stage.setMinHeight(Math.min(window.height(), bounds.getHeight() * 0.5));
            stage.setFullScreenExitHint("");
            stage.setMaximized(window.maximized());
            shellRoot.setOpacity(1);
            return;
        }
        // Full screen, with a centred size to restore to.
        double w = 840;
        double h = 560;
        // Centres the 840 by 560 restore size. On visual bounds of 1920 by 1040 at the origin,
        // this gives x 540 and y 240, with minimums of 960 by 520, and then enters full screen.
        stage.setX(bounds.getMinX() + (bounds.getWidth() - w) / 2);
        stage.setY(bounds.getMinY() + (bounds.getHeight() - h) / 2);
        stage.setWidth(w);
        stage.setHeight(h);
        stage.setMinWidth(bounds.getWidth() * 0.5);
        stage.setMinHeight(bounds.getHeight() * 0.5);
        stage.setFullScreenExitHint("");
        stage.setFullScreen(true);
        // A handover placement skips the fade, because the screen was already drawn hidden and
        // must appear at once.
        if (!fade) {
            shellRoot.setOpacity(1);
            return;
        }
        FadeTransition arrive =
                new FadeTransition(
                        javafx.util.Duration.millis(300), shellRoot);
        arrive.setFromValue(0);
        arrive.setToValue(1);
        arrive.setInterpolator(Interpolator.EASE_BOTH);
        arrive.play();
    }

    /** Starts the till's own update sequence once - idempotent. */
    private void startSelfUpdate() {
        // The second and later calls return at once. The input watch and the heartbeat are started
        // even when the self update itself is switched off.
        if (selfUpdate != null) return;
        inputWatch = new InputWatch(Clock.systemUTC());
        inputWatch.install();
        startHeartbeat();
        var why = new String[1];
        // -Dmarket.selfUpdate=false switches the self update off.
        var self = "false".equalsIgnoreCase(RenamedSetting.property("selfUpdate"))
                ? null : thisProgram(why);
        // A null program with no reason recorded can only mean the setting switched it off, so
        // that is logged as the reason.
        if (self == null && why[0] == null) why[0] = "switched off (-Dmarket.selfUpdate=false)";
        var offset = Relaunch.portOffset(
                RenamedSetting.property("gateway"),
                RenamedSetting.integer("agentPort"));
        var dir = ApiClient.handoverDir();
        // Without a detected program there is no probe, and the update is given a supplier that
        // answers null.
        var probe = self == null ? null
                : new TillUpdateProbe(self, ApiClient.agentUrl(), this::servicesAnswer);
        selfUpdate = new DesktopSelfUpdate(dir, self, why[0], offset,
                Path.of(System.getProperty("java.home")),
                Clock.systemUTC(), new SelfUpdateHost(),
                DesktopApp::startProcess, DesktopSelfUpdate.Processes.system(),
                probe == null ? () -> null : probe::probe, selfUpdateLog,
                // The release runs off the FX thread.
                task -> {
                    var release = new Thread(task, "swap-release");
                    release.setDaemon(true);
                    release.start();
                });
        // Input is forwarded before the enabled check, so a disabled update still sees the user's
        // input.
        inputWatch.onInput(selfUpdate::input);
        // A disabled update stops here, with no sweep of old handover files, no probes and no
        // ticks.
        if (!selfUpdate.enabled()) return;
        HandoverFile.sweep(dir, Clock.systemUTC());
        selfUpdateLog.line("watching for a newer till program (this one "
                + self.version() + ", " + self.jar() + ")");
        // The probes run off the FX thread.
        ScheduledExecutorService probes =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "till-update-probe"); t.setDaemon(true); return t;
                });
        // The first refresh runs after 15 seconds, then every 30 seconds after the previous one
        // ends, on a daemon thread that does not hold the JVM open.
        probes.scheduleWithFixedDelay(
                selfUpdate::refresh, 15, 30, TimeUnit.SECONDS);
        // The decisions tick on the FX thread.
        Timeline ticks = new Timeline(
                new KeyFrame(javafx.util.Duration.millis(250),
                        e -> selfUpdate.tick()));
        ticks.setCycleCount(Animation.INDEFINITE);
        ticks.play();
    }

    /** Runs the first start flow before the login, unless switched off. */
    private void beginWithFirstStart(Stage stage, Runnable login) {
        // -Dmarket.firstStart=false goes straight to the login.
        if ("false".equalsIgnoreCase(
                RenamedSetting.property("firstStart"))) {
            login.run();
            return;
        }
        // The flow shows each of its views in a fresh compact-styled scene. It runs background
        // work on a virtual thread and returns to the FX thread through Platform.runLater. It
        // marks completion with the first-start.done file in the till home.
        var clock = Clock.systemDefaultZone();
        var tillHome = TillHome.dir();
        var flow = new FirstStartFlow(view -> {
            var scene = new Scene(view);
            applyCompactStyles(scene);
            stage.setScene(scene);
            stage.sizeToScene();
            stage.centerOnScreen();
        }, CompanyDetailsStore.standard(),
                EurekaStartupStatus
                        .beside(apiClient.baseUrl(), this::servicesAnswer),
                work -> Thread.ofVirtual().name("first-start").start(work),
                Platform::runLater,
                FirstStartFlow.onScreen(),
                clock,
                StartupReport.standard(clock),
                tillHome.resolve("first-start.done"));
        // A restart is possible only once the self update exists and agrees to it. Before
        // startSelfUpdate has run, this answers false.
        flow.restartTillWith(() -> selfUpdate != null && selfUpdate.askRestart());
        flow.start(login);
        // Nothing on screen yet: show the waiting screen.
        if (stage.getScene() == null) flow.showWaitingNow();
    }

    /** Records that this version came up (desktop-ok). */
    private void cameUp() {
        // Written only when this program's version is known. The log line is written only when the
        // write succeeds.
        String version = DesktopOk.ownVersion(thisProgram(new String[1]));
        if (version != null && DesktopOk.write(
                ApiClient.handoverDir(), version, Instant.now(),
                ProcessHandle.current().pid())) {
            selfUpdateLog.line("came up as " + version + " (desktop-ok)");
        }
    }

    /** Starts the till's heartbeat once, unless switched off. */
    private void startHeartbeat() {
        // Runs once, and not at all when the heartbeat setting is "false".
        if (heartbeat != null) return;
        if ("false".equalsIgnoreCase(
                RenamedSetting.property("heartbeat"))) return;
        var link = new TillLink(ApiClient.agentUrl());
        heartbeat = new TillHeartbeat(link, TillHold.till(),
                TillHeartbeat.onScreen(this::heartbeatLook), Clock.systemUTC(),
                DesktopOk.ownVersion(thisProgram(new String[1])),
                ProcessHandle.current().pid(), selfUpdateLog::line);
        // The ride-through message tells an update from a lost connection.
        RideThrough.till().setMessage(() -> heartbeat.updatingNow()
                ? "Касата се обновява…"
                : "Връзката с касата прекъсна – опитвам отново…");
        heartbeat.onUpdatingChanged(() -> RideThrough.till().messageChanged());
        // Update news arrives off the FX thread, so the notice is shown through Platform.runLater.
        heartbeat.onUpdate(u -> Platform.runLater(this::showUpdateNotice));
        // Help tasks run on this till and answer with their results.
        var helpTasks = new HelpTaskRunner(
                new HelpTaskRunner.OnThisTill(
                        FiscalPrinterService.get(),
                        () -> selfUpdate != null && selfUpdate.askRestart()),
                link::helpResult, HelpStrip::say);
        heartbeat.onHelpTask(helpTasks::accept);
        // The help screen asks openBillNow from its own thread whether a bill is open.
        helpScreen.wireTo(this::openBillNow);
        helpScreen.onFrameRefused((status, message) -> HelpStrip.say(
                "Екранът на помощта не се предава ("
                        + status + ": " + message + ").", true));
        FiscalTraceHelpLink.wireOnce();
        FiscalErrorLog.get()
                .keepRefusalsIn(ApiClient.handoverDir());
        // Beats every 3 seconds, each time building a Look through heartbeatLook.
        heartbeat.start(Duration.ofSeconds(3));
        // The settings sync learns from the restored settings whether to search for a device. It
        // can ask the fiscal service to prepare devices, and the outcome is ignored.
        SettingsPackageStart.startSync(
                link, settingsHome(),
                DesktopOk.ownVersion(thisProgram(new String[1])),
                restoredSettings.searchForDevice(),
                () -> FiscalPrinterService.get()
                        .prepareDevices(outcome -> {}));
    }

    /** Shows the update notice - over the shell when signed in. */
    private void showUpdateNotice() {
        // At the login screen the notice gets no shell stack to lie over. Only an ADMIN session is
        // marked as admin.
        boolean admin = currentLogin != null
                && "ADMIN".equalsIgnoreCase(currentLogin.role());
        updateNotice.show(heartbeat == null ? null : heartbeat.latest(),
                currentLogin == null ? null : shellStack, admin);
    }

    /** The till's state as the heartbeat reports it. */
    private TillHeartbeat.Look heartbeatLook() {
        // Reuses SelfUpdateHost's view of the screen. The day counts as closed by the till's own
        // state when there is a till, otherwise by whether a shift was closed in this run. Each
        // call also refreshes the help screen geometry.
        var look = new SelfUpdateHost().look();
        var till = currentLogin == null ? null : liveSalesView.get();
        var sale = till == null ? null : till.heartbeatState();
        boolean dayClosed = sale != null ? sale.dayClosed() : shiftClosedAt != null;
        helpScreenTick();
        return new TillHeartbeat.Look(currentTill == null ? null
                : String.valueOf(currentTill.registerId()),
                look.screen().name().toLowerCase(Locale.ROOT),
                sale != null && sale.openBill(),
                sale != null && sale.paymentInProgress(),
                look.printing(), look.modalOpen(), sale != null && sale.zReport(),
                inputWatch == null ? 0 : inputWatch.idle().toSeconds(), dayClosed);
    }

    /** Tells the help screen which screen the window is on, and the
     *  window's bounds when it is confidently on one screen. */
    private void helpScreenTick() {
        Rectangle screen = null;
        Rectangle bill = null;
        // A hidden or iconified window gives no bounds, and the primary screen is used below.
        if (stage != null && stage.isShowing() && !stage.isIconified()) {
            Rectangle2D window = new Rectangle2D(
                    stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
            Screen best = null;
            double bestOverlap = 0;
            // The screen sharing the largest area with the window wins. If no screen overlaps the
            // window, none is chosen.
            for (Screen s : Screen.getScreens()) {
                double area = ScreenGeometry
                        .overlapArea(s.getBounds(), window);
                if (area > bestOverlap) {
                    bestOverlap = area;
                    best = s;
                }
            }
            double windowArea = window.getWidth() * window.getHeight();
            if (best != null && bestOverlap > 0) {
                screen = ScreenGeometry.toAwt(best.getBounds());
                // The window's own bounds are passed only when ScreenGeometry judges it
                // confidently on one screen. Otherwise only the screen is sent, and the window's
                // bounds stay null.
                if (ScreenGeometry.confidentlyOnOneScreen(
                        bestOverlap, windowArea)) {
                    bill = ScreenGeometry.toAwt(window);
                }
            }
        }
        if (screen == null) {
            // No visible window: the primary screen.
            screen = ScreenGeometry
                    .toAwt(Screen.getPrimary().getBounds());
        }
        helpScreen.update(screen, bill);
    }

    /** Whether a bill is open - asked from any thread. */
    private boolean openBillNow() {
        // On the FX thread it answers directly, since waiting there for runLater would block the
        // very thread that has to answer.
        if (Platform.isFxApplicationThread()) return openBillOnFxThread();
        var answer = new CompletableFuture<Boolean>();
        Platform.runLater(() -> answer.complete(openBillOnFxThread()));
        try {
            return answer.get(500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return true; // No answer from the FX thread - assume a bill is open.
        }
    }

    private boolean openBillOnFxThread() {
        var till = currentLogin == null ? null : liveSalesView.get();
        var sale = till == null ? null : till.heartbeatState();
        return sale != null && sale.openBill();
    }

    /** Whether the services answer the login info question. */
    private boolean servicesAnswer() {
        return LoginInfoQuestion.answered(apiClient);
    }

    /** Starts a process with its output discarded. */
    private static DesktopSelfUpdate.Started startProcess(
            List<String> command, Path workDir)
            throws IOException {
        // Both output streams are discarded, so the started process never blocks on a full pipe
        // that nothing reads.
        var process = new ProcessBuilder(command)
                .directory(workDir.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        return new DesktopSelfUpdate.Started() {
            @Override public boolean alive() { return process.isAlive(); }
            // The exit code is read only once the process is no longer alive. While it runs, the
            // result is empty.
            @Override public OptionalInt exitCode() {
                return process.isAlive()
                        ? OptionalInt.empty()
                        : OptionalInt.of(process.exitValue());
            }
        };
    }

    /** What the self update sees of and does to this program's screen. */
    private final class SelfUpdateHost implements DesktopSelfUpdate.Host {

        private Label frozenNote;

        @Override public DesktopSelfUpdate.Look look() {
            var scene = stage.getScene();
            SelfSwapPolicy.Screen screen;
            // A missing scene or a hidden stage counts as OTHER, and so does the WMS scene or a
            // first-start scene.
            if (scene == null || !stage.isShowing()) {
                screen = SelfSwapPolicy.Screen.OTHER;
            } else if (scene.getRoot() instanceof LoginView) {
                screen = SelfSwapPolicy.Screen.LOGIN;
            } else if (shellStack != null && scene.getRoot() == shellStack) {
                // On the start screen, a module behind it counts as a module.
                if (homeShown()) {
                    Tab behind = shellTabs.getSelectionModel().getSelectedItem();
                    screen = (behind == null || behind == shellSalesTab)
                            ? SelfSwapPolicy.Screen.HOME
                            : SelfSwapPolicy.Screen.MODULE;
                } else {
                    screen = shellTabs.getSelectionModel().getSelectedItem() == shellSalesTab
                            ? SelfSwapPolicy.Screen.TILL
                            : SelfSwapPolicy.Screen.MODULE;
                }
            } else {
                screen = SelfSwapPolicy.Screen.OTHER;
            }
            var till = currentLogin == null ? null : liveSalesView.get();
            // Any other showing stage but the help strip counts as a modal.
            boolean modal = Window.getWindows().stream().anyMatch(window ->
                    window != stage && window instanceof Stage
                            && window.isShowing() && !HelpStripOverlay.isOurs(window));
            boolean printing = FiscalPrinterService.get().busy()
                    || FiscalJournal.get().busy();
            // sinceZ is null until a shift is closed in this run.
            Duration sinceZ = shiftClosedAt == null
                    ? null : Duration.between(shiftClosedAt, Instant.now());
            return new DesktopSelfUpdate.Look(screen, till == null ? null : till.swapBlocker(),
                    modal, printing, sinceZ);
        }

        @Override public Duration idle() {
            // inputWatch is assigned in startSelfUpdate before the DesktopSelfUpdate that calls
            // this method is created.
            return inputWatch.idle();
        }

        @Override public HandoverFile.Handover handover(String nonce, Instant issued,
                Instant expires, String fromVersion, TillProgram.Target target) {
            // The session is handed over only with a till.
            var session = currentLogin != null && currentTill != null
                    ? new HandoverFile.Session(currentLogin.token(), currentLogin.expiresInMinutes(),
                            currentLogin.userId(), currentLogin.username(), currentLogin.fullName(),
                            currentLogin.role(), currentTill.registerId(), currentTill.registerName())
                    : null;
            var scene = stage.getScene();
            // Scene sizes are 0 without a scene. takenOverSceneSize then falls back to the window
            // size or the screen size.
            var window = new HandoverFile.WindowState(stage.isFullScreen(), stage.isMaximized(),
                    stage.isIconified(), stage.getX(),
                    stage.getY(), stage.getWidth(), stage.getHeight(),
                    scene == null ? 0 : scene.getWidth(),
                    scene == null ? 0 : scene.getHeight());
            // The selected module other than the till.
            String tab = null;
            // A module is named only for a signed-in session with a module other than the till in
            // front, and only when the tab has a string id.
            if (session != null && shellTabs != null
                    && shellTabs.getSelectionModel().getSelectedItem() != null
                    && shellTabs.getSelectionModel().getSelectedItem() != shellSalesTab
                    && shellTabs.getSelectionModel().getSelectedItem()
                            .getUserData() instanceof String key) {
                tab = key;
            }
            var self = ProcessHandle.current();
            SwapPictures.take(scene, "before-swap");
            // The first argument is the record's format number. The home flag is set only with a
            // session and with the start screen shown.
            return new HandoverFile.Handover(1, nonce, issued, expires,
                    self.pid(),
                    self.info().startInstant().orElse(null),
                    apiClient.baseUrl(), fromVersion, target.version(),
                    target.jar() == null ? null : target.jar().toString(),
                    session, tillEvents.snapshot(), window, tab,
                    session != null && homeShown(),
                    Edition.known());
        }

        /**
         * Input is frozen even with no scene. The cursor and the note need a scene, and the note
         * needs a StackPane root such as the shell stack.
         */
        @Override public void freeze() {
            inputWatch.freeze();
            if (stage.getScene() == null) return;
            stage.getScene().setCursor(Cursor.WAIT);
            if (stage.getScene().getRoot() instanceof StackPane root) {
                frozenNote = FrozenNote.put(root);
            }
            SwapPictures.take(stage.getScene(), "frozen");
        }

        @Override public void unfreeze() {
            inputWatch.unfreeze();
            if (stage.getScene() != null) {
                stage.getScene().setCursor(Cursor.DEFAULT);
                if (stage.getScene().getRoot() instanceof StackPane root) {
                    // Removes the note that freeze put up. The reference is cleared afterwards, so
                    // a second unfreeze passes null.
                    FrozenNote.take(root, frozenNote);
                }
            }
            frozenNote = null;
        }

        @Override public boolean releaseDevices() {
            // Waits at most 5 seconds for the fiscal service to let the device go. The result
            // tells the update whether the swap may go on.
            return FiscalPrinterService.get()
                    .releaseForHandover(Duration.ofSeconds(5));
        }

        @Override public void resumeDevices() {
            FiscalPrinterService.get().resumeAfterHandover();
        }

        @Override public void exitForHandover() {
            // Set before exiting, so stop neither reports closing nor skips the forced exit.
            handingOver = true;
            Platform.exit();
        }

        @Override public void issue(String type, String message) {
            // Reported off the FX thread; a failed report is dropped.
            var report = new Thread(() -> {
                try {
                    // The report is exempt from the simulation guard, has a 10 second timeout, and
                    // sends an empty stack trace.
                    SimulationGuard.exempt(() -> apiClient.agent("POST", "/agent/issue",
                            Map.of("type", type, "message", message, "stackTrace", ""),
                            10));
                } catch (RuntimeException ignored) {
                }
            }, "swap-issue");
            report.setDaemon(true);
            report.start();
        }

        /**
         * True while a RoleStartView lies on the shell stack.
         */
        private boolean homeShown() {
            return shellStack != null
                    && shellStack.getChildren().stream()
                            .anyMatch(RoleStartView.class::isInstance);
        }
    }

    /** The module bar - a button per module tab, then the edition and
     *  licence notes, the clock, the help button and the window controls. */
    private HBox buildModuleBar(TabPane tabs, HBox windowControls) {
        // The height is fixed at TOP_BAR_HEIGHT by its minimum, preferred and maximum size alike.
        var bar = new HBox();
        bar.getStyleClass().add("module-bar");
        bar.setPrefHeight(TOP_BAR_HEIGHT);
        bar.setMinHeight(TOP_BAR_HEIGHT);
        bar.setMaxHeight(TOP_BAR_HEIGHT);

        var group = new ToggleGroup();
        // One button per tab, kept across changes by computeIfAbsent. Buttons of tabs that were
        // removed stay in the map but are dropped from the strip.
        var buttons = new LinkedHashMap<Tab, ToggleButton>();
        // The selected button follows the selected tab.
        var sync = new Runnable() {
            @Override public void run() {
                Tab selected = tabs.getSelectionModel().getSelectedItem();
                buttons.forEach((tab, button) -> button.setSelected(tab == selected));
            }
        };

        var strip = new HBox();
        strip.getStyleClass().add("module-strip");
        var place = new Runnable() {
            @Override public void run() {
                // Buttons in the order of the tabs; unmanaged children stay at the end.
                List<Node> order = new ArrayList<>();
                for (Tab t : tabs.getTabs()) {
                    ToggleButton button = buttons.computeIfAbsent(t, t2 -> moduleButton(tabs, t2, group, sync));
                    paintPart(button, t);
                    order.add(button);
                }
                strip.getChildren().stream().filter(n -> !n.isManaged()).forEach(order::add);
                if (!strip.getChildren().equals(order)) strip.getChildren().setAll(order);
                sync.run();
            }
        };
        place.run();
        tabs.getTabs().addListener((ListChangeListener<Object>) c -> place.run());
        tabs.getSelectionModel().selectedItemProperty().addListener((o, old, s) -> sync.run());
        // Dragging a button moves its module.
        DragReorder.install(strip, (item, index) -> buttons.entrySet().stream()
                .filter(e -> e.getValue() == item).map(Map.Entry::getKey).findFirst()
                .ifPresent(tab -> ShellModules.move(tabs, tab, index)));
        ShellModules.attachBar(tabs, bar);
        bar.getChildren().add(strip);

        var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        bar.getChildren().add(spacer);

        // The free-edition note and the licence note sit between the spacer and the clock, only
        // when they apply.
        if (Edition.free()) {
            var demo = new Label("Безплатна версия");
            demo.getStyleClass().add("module-demo");
            demo.setPadding(new Insets(0, 10, 0, 10));
            demo.setMinWidth(0);
            bar.getChildren().add(demo);
        }

        // The licence grace note, when there is one.
        String licenceBeads = LicenceGraceNotice.stripText(Edition.licence());
        if (licenceBeads != null) {
            var days = new Label(licenceBeads);
            days.getStyleClass().add("module-demo");
            days.setPadding(new Insets(0, 10, 0, 10));
            days.setMinWidth(0);
            bar.getChildren().add(days);
        }

        // A new clock replaces the one of the previous shell.
        if (moduleClock != null) moduleClock.stop();
        moduleClock = new ModuleBarClock();
        bar.getChildren().add(moduleClock);

        bar.getChildren().add(HelpAllowDialog.button());
        bar.getChildren().add(windowControls);
        return bar;
    }

    /** Marks the button with the edition part its module belongs to. */
    private static void paintPart(ToggleButton button, Tab tab) {
        // Any earlier part class is removed first, so a button repainted after a change carries
        // one part class. For example, key REPORTS adds "module-part-" followed by the lower-cased
        // name of Edition.part("REPORTS").
        button.getStyleClass().removeIf(s -> s.startsWith("module-part-"));
        if (tab.getUserData() instanceof String key) {
            button.getStyleClass().add("module-part-" + Edition.part(key).name().toLowerCase());
        }
    }

    private static ToggleButton moduleButton(TabPane tabs, Tab tab, ToggleGroup group, Runnable sync) {
        var button = new ToggleButton();
        // Bound to the tab's text, so the lock prefix and the notification count show on the
        // button.
        button.textProperty().bind(tab.textProperty());
        button.getStyleClass().add("module-tab");
        button.setToggleGroup(group);
        // Not focus-traversable, so the keyboard focus stays in the module rather than moving to
        // the bar.
        button.setFocusTraversable(false);
        button.setOnAction(e -> {
            tabs.getSelectionModel().select(tab);
            // sync runs after select, so the toggle matches the tab even when the tab was already
            // selected and toggling cleared the button.
            sync.run();
        });
        // The context menu moves the module left or right, or resets the order.
        var left = new MenuItem("Премести наляво");
        left.setOnAction(e -> ShellModules.move(tabs, tab, tabs.getTabs().indexOf(tab) - 1));
        var right = new MenuItem("Премести надясно");
        right.setOnAction(e -> ShellModules.move(tabs, tab, tabs.getTabs().indexOf(tab) + 1));
        var reset = new MenuItem("Подреди по подразбиране");
        reset.setOnAction(e -> ShellModules.resetOrder(tabs));
        var menu = new ContextMenu(left, right, new SeparatorMenuItem(), reset);
        // Enabled items are recomputed on each opening. The first tab cannot move left, and the
        // last tab, or a tab no longer present (index -1), cannot move right. Reset is off when
        // the order is already the default.
        menu.setOnShowing(e -> {
            int index = tabs.getTabs().indexOf(tab);
            left.setDisable(index <= 0);
            right.setDisable(index < 0 || index >= tabs.getTabs().size() - 1);
            reset.setDisable(ShellModules.isDefaultOrder(tabs));
        });
        button.setContextMenu(menu);
        return button;
    }

    /** The role's display name; an unknown role is shown as it is. */
    private static String roleName(String role) {
        if (role == null) return "";
        // The match is case-insensitive. A null role shows as empty, and an unknown role shows
        // unchanged.
        return switch (role.toUpperCase()) {
            case "ADMIN" -> "Управител";
            case "CASHIER" -> "Касиер";
            case "WAREHOUSE" -> "Склад";
            default -> role;
        };
    }

    private void applyCompactStyles(Scene scene) {
        // The same sheet the WMS screen receives, added to every scene this class creates.
        scene.getStylesheets().add(
                getClass().getResource("/compact-controls.css").toExternalForm()
        );
    }

    public static void main(String[] args) {
        // Hands over to JavaFX, which creates the instance and calls start on the FX thread.
        launch(args);
    }
}
