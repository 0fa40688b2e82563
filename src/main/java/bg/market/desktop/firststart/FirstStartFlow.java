package bg.market.desktop.firststart;

import java.time.Duration;
import java.time.Instant;

/**
 * The whole of first start -- the company details ask, the restore-from-phone ask,
 * and the watched start-up.
 *
 * The ticker, the executors and the clock are passed in, so this can be driven from tests.
 */
public final class FirstStartFlow {

    /**
     * The status is read at once when waiting begins and then every two seconds, and a read is
     * skipped while the last one is still in flight.
     */
    static final Duration POLL = Duration.ofSeconds(2);

    /**
     * After three minutes of waiting, the stuck screen's exit is offered and one report is
     * written; each happens at most once.
     */
    static final Duration REPORT_AFTER = Duration.ofMinutes(3);

    /** Puts a screen up. */
    private final java.util.function.Consumer<javafx.scene.Parent> show;

    /** The saved company details. */
    private final CompanyDetailsStore company;

    private final StartupStatus status;

    private final java.util.concurrent.Executor background;

    private final java.util.concurrent.Executor screen;

    private final Ticker ticker;

    private final java.time.Clock clock;

    private final StartupReport report;

    private final java.nio.file.Path firstStartDone;

    private final StartupProgress progress = new StartupProgress();

    /**
     * Run once, on the first ready snapshot; later snapshots are dropped because finished is set.
     */
    private Runnable thenLogin;

    private Instant began;

    private StartupProgressView view;

    private Ticker.Cancel polling;

    /**
     * True from the moment a read is handed to the background until its answer is back on the
     * screen thread.
     */
    private boolean asking;

    private boolean finished;

    /**
     * Guards the report so it is written once per flow, however many slow polls follow.
     */
    private boolean reported;

    private boolean stuckShown;

    private CompanyAgentSender companySender = CompanyAgentSender.standard();

    private RestorePhoneClient restoreClient = RestorePhoneClient.standard();

    /**
     * By default the restore screen is told the till may not restart.
     */
    private java.util.function.BooleanSupplier restartTill = () -> false;

    private Runnable exit = () -> javafx.application.Platform.exit();

    /**
     * Replaces what the stuck screen's exit does; by default it is {@code Platform.exit()}.
     */
    public void exitWith(Runnable onExit) {
        this.exit = onExit;
    }

    public FirstStartFlow(java.util.function.Consumer<javafx.scene.Parent> show, CompanyDetailsStore company, StartupStatus status,
            java.util.concurrent.Executor background, java.util.concurrent.Executor screen, Ticker ticker, java.time.Clock clock,
            StartupReport report, java.nio.file.Path firstStartDone) {
        this.show = show;
        this.company = company;
        this.status = status;
        this.background = background;
        this.screen = screen;
        this.ticker = ticker;
        this.clock = clock;
        this.report = report;
        this.firstStartDone = firstStartDone;
    }

    /**
     * Begins first start: sends what is unsent, asks for the company details or a
     * restore from phone when they are still needed, and then watches the start-up.
     *
     * @param thenLogin
     *            run once the start-up reports ready
     */
    public void start(Runnable thenLogin) {
        this.thenLogin = thenLogin;
        background.execute(report::sendUnsent);
        background.execute(() -> companySender.sendIfNeeded(company.load()));
        if (company.needsAsking()) {
            // Both screens are shown together, and either one can lead to waiting for the
            // services: saving details or finishing a restore.
            CompanyDetailsView companyView = new CompanyDetailsView(company.load(), this::companySaved, this::waitForServices);
            RestorePhoneView restoreView = new RestorePhoneView(new RestorePhoneController(restoreClient), background, screen,
                    ticker, restartTill, this::waitForServices);
            show.accept(new FirstStartCards(companyView, restoreView));
            return;
        }
        waitForServices();
    }

    /** Saves the details, sends them on, and starts waiting for the services. */
    void companySaved(CompanyDetails details) {
        company.save(details);
        background.execute(() -> companySender.sendIfNeeded(details));
        waitForServices();
    }

    /** Replaces the company-agent sender. */
    void sendCompanyWith(CompanyAgentSender sender) {
        this.companySender = sender;
    }

    /** Replaces the client the restore-from-phone screen talks to. */
    public void restorePhoneWith(RestorePhoneClient client) {
        this.restoreClient = client;
    }

    /** Sets the restart check handed to the restore-from-phone screen. */
    public void restartTillWith(java.util.function.BooleanSupplier restartTill) {
        this.restartTill = restartTill;
    }

    /**
     * Puts the progress screen up without waiting for the next poll, once the waiting
     * has begun and is not yet over.
     */
    public void showWaitingNow() {
        // Needs began set, or elapsed() would have no start time; after finishing it does nothing,
        // so the login screen is not covered.
        if (view == null && !finished && began != null) {
            showProgress(null);
        }
    }

    /**
     * A ticker that runs on the JavaFX application thread, through a repeating timeline.
     */
    public static Ticker onScreen() {
        // The first tick comes one period after play, not at once, which is why waitForServices
        // asks straight away.
        return (period, tick) -> {
            javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(period.toMillis()), e -> tick.run()));
            timeline.setCycleCount(javafx.animation.Timeline.INDEFINITE);
            timeline.play();
            return timeline::stop;
        };
    }

    /** Starts polling the start-up status. */
    private void waitForServices() {
        began = clock.instant();
        // polling must be set before any ready answer arrives, since seen() cancels it.
        polling = ticker.every(POLL, this::tick);
        // Ask at once rather than after the first period.
        ask();
    }

    private void tick() {
        if (finished) {
            return;
        }
        // The progress screen only goes up once a full period has passed without a ready answer,
        // so a quick start never flashes it.
        if (view == null) {
            showProgress(null);
        }
        ask();
    }

    private void ask() {
        if (asking || finished) {
            return;
        }
        asking = true;
        background.execute(() -> {
            StartupSnapshot seen;
            try {
                seen = status.read();
            } catch (RuntimeException e) {
                seen = null;
            }
            StartupSnapshot answer = seen;
            screen.execute(() -> {
                // Cleared on the screen thread, so only one read is in flight at a time.
                asking = false;
                if (answer != null) {
                    seen(answer);
                }
            });
        });
    }

    private void seen(StartupSnapshot snapshot) {
        if (finished) {
            return;
        }
        if (snapshot.ready()) {
            // Set before thenLogin runs, so a tick or answer already queued finds the flow
            // finished and does nothing.
            finished = true;
            polling.cancel();
            // Draw the final state before moving on.
            if (view != null) {
                view.show(snapshot, progress.percent(snapshot), elapsed());
            }
            markFirstStartDone();
            thenLogin.run();
            return;
        }
        showProgress(snapshot);
        // Once the wait has gone on too long, offer a way out.
        if (!stuckShown && elapsed().compareTo(REPORT_AFTER) >= 0) {
            stuckShown = true;
            // view is never null here, because showProgress just above creates it when needed.
            view.showStuck(exit);
        }
        if (!reported && elapsed().compareTo(REPORT_AFTER) >= 0) {
            reported = true;
            // The elapsed time is taken on the screen thread, so the report carries the wait at
            // the moment it passed the limit.
            Duration took = elapsed();
            background.execute(() -> {
                try {
                    report.write(snapshot, took);
                } catch (RuntimeException e) {
                    // A failed report must not stop first start.
                }
            });
        }
    }

    private void showProgress(StartupSnapshot snapshot) {
        if (view == null) {
            // The flag is true when the marker file is absent, that is, on a first start.
            view = new StartupProgressView(!java.nio.file.Files.exists(firstStartDone));
            show.accept(view);
        }
        if (snapshot != null) {
            view.show(snapshot, progress.percent(snapshot), elapsed());
        }
    }

    private Duration elapsed() {
        return Duration.between(began, clock.instant());
    }

    /** Records that first start has finished. */
    private void markFirstStartDone() {
        try {
            java.nio.file.Files.createDirectories(firstStartDone.toAbsolutePath().getParent());
            // An existing marker is kept, so the first finish time written to it stays.
            if (!java.nio.file.Files.exists(firstStartDone)) {
                java.nio.file.Files.writeString(firstStartDone, clock.instant().toString());
            }
        } catch (java.io.IOException | RuntimeException e) {
            // Without the marker the next start is treated as a first start again.
        }
    }

    /**
     * A source of repeating calls.
     */
    public interface Ticker {

        Cancel every(Duration period, Runnable tick);

        interface Cancel {
            void cancel();
        }
    }
}
