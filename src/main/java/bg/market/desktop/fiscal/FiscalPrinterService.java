/*
 * Owns the fiscal device for the whole process. Calling start first tries the device saved in the
 * settings; while no device is current, a watch on the setup thread lets the device setup search
 * again every two minutes. Two daemon threads split the work: the setup thread probes, confirms
 * and reports, and the device thread runs each print and reading in the order asked. Each task
 * uses the driver for the device that is current when it runs, or the simulation when none is.
 * Results, status text and the setup state are posted through the onScreen executor.
 * releaseForHandover stops new device work so the device can be handed over.
 */
package bg.market.desktop.fiscal;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

/**
 * The till's one fiscal service. It connects the device that {@link FiscalSettings} names, over
 * the transport it names, and falls back to the {@link SimulationDriver} while no device answers.
 * Every device operation runs in turn on one background thread; the answers come back on the
 * screen thread.
 */
public final class FiscalPrinterService {

    /** Where the automatic device setup stands: idle, running, or waiting to try again. */
    public enum SetupState { IDLE, WORKING, WAITING }

    /** How often the setup looks for a device again while none is connected. */
    static final long WATCH_MINUTES = 2;

    /** The protocols a port or a network address is probed with, in this order. */
    static final List<FiscalProtocol> PROBED =
            List.of(FiscalProtocol.DATECS, FiscalProtocol.TREMOL, FiscalProtocol.ESCPOS);

    /**
     * Returned as the failure text for device work that reaches the device thread while a handover
     * holds.
     */
    static final String HANDED_OVER = "Фискалното устройство е предадено на новата версия на програмата.";

    /**
     * The process-wide instance, made lazily by get.
     */
    private static FiscalPrinterService shared;

    private final FiscalSettings settings;
    private final SimulationDriver simulation;
    private final Executor onScreen;
    /**
     * Work sent through onDevice runs one task at a time, in the order it was queued.
     */
    private final ExecutorService deviceThread = Executors.newSingleThreadExecutor(daemon("fiscal-device"));
    /**
     * Probing and device setup run here, so they do not queue behind documents on the device
     * thread.
     */
    private final ScheduledExecutorService setupThread =
            Executors.newSingleThreadScheduledExecutor(daemon("fiscal-setup"));
    /**
     * Filled lazily by driverOf with one driver per protocol.
     */
    private final Map<FiscalProtocol, FiscalDriver> drivers = new ConcurrentHashMap<>();
    private final DeviceSetup setup;
    private final PendingDriver pending;
    private final PendingSelfCheck selfCheck = new PendingSelfCheck();
    /**
     * Counts device tasks that are queued or running; busy and releaseForHandover read it.
     */
    private final AtomicInteger working = new AtomicInteger();
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * The wrapped properties are only set through onScreen, so their listeners hear each change on
     * the screen thread.
     */
    private final ReadOnlyObjectWrapper<FiscalDeviceInfo> active = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyStringWrapper statusText = new ReadOnlyStringWrapper("");
    private final ReadOnlyObjectWrapper<SetupState> setupState = new ReadOnlyObjectWrapper<>(SetupState.IDLE);

    /** The connected device; null while simulating. */
    private volatile FiscalDeviceInfo current;
    /** The operator chose the simulation; the setup does not look for a device meanwhile. */
    private volatile boolean simulationChosen;
    /**
     * While true, device work returns the handover message without touching the device, and watch
     * does not search.
     */
    private volatile boolean handedOver;
    /**
     * Does nothing until setReportWatcher replaces it.
     */
    private volatile Consumer<String> reportWatcher = report -> { };

    FiscalPrinterService(FiscalSettings settings, SimulationDriver simulation, Executor onScreen) {
        this.settings = settings;
        this.simulation = simulation;
        this.onScreen = onScreen;
        // The setup reports its progress through status and calls back into this service through
        // SetupPorts to probe ports and adopt a device.
        setup = new DeviceSetup(new DeviceHelper(), new SetupPorts(), this::status, Clock.systemUTC());
        setup.setLibrary(new DeviceLibrary(DeviceLibrary.defaultFile()));
        // Each change in the setup recomputes the shown setup state.
        setup.addListener(this::followSetup);
        pending = new PendingDriver(new DriverApprovalCache(setup::advisor, Clock.systemUTC()));
    }

    /**
     * Synchronized, so two threads asking at the same moment still share one instance. That
     * instance posts its screen updates with Platform.runLater.
     */
    public static synchronized FiscalPrinterService get() {
        if (shared == null) {
            shared = new FiscalPrinterService(new FiscalSettings(), new SimulationDriver(), Platform::runLater);
        }
        return shared;
    }

    /** Connects the remembered device and starts looking for one every two minutes; once only. */
    public void start() {
        // compareAndSet makes any later call return at once, so no second watch is scheduled.
        if (!started.compareAndSet(false, true)) return;
        deviceThread.execute(this::connectSaved);
        // The first periodic watch comes only after two minutes. connectSaved asks for one at once
        // when the saved device is not used.
        setupThread.scheduleWithFixedDelay(this::watch, WATCH_MINUTES, WATCH_MINUTES, TimeUnit.MINUTES);
    }

    private void connectSaved() {
        FiscalProtocol protocol = settings.protocol();
        // SIMULATION skips probing. A protocol with no driver here, such as ZFPLAB, gives null and
        // also falls back to the simulation.
        FiscalDriver driver = protocol == FiscalProtocol.SIMULATION ? null : driverOf(protocol);
        if (driver == null) {
            status(protocol == FiscalProtocol.SIMULATION
                    ? "Няма запомнено фискално устройство - работи се в симулация."
                    : protocol.displayName() + " няма драйвер в тази каса - работи се в симулация.");
        } else {
            FiscalTarget target = new FiscalTarget(settings.connectionKind(), settings.port(), settings.baudRate());
            status("Свързване с " + protocol.displayName() + " на " + target + "...");
            FiscalDeviceInfo found = driver.probe(target);
            // A non-null answer means the device responded. Activating it returns early and skips
            // the immediate watch.
            if (found != null) {
                activate(found);
                return;
            }
            status(protocol.displayName() + " на " + target + " не отговаря - работи се в симулация.");
        }
        // Reached when no device is saved, when it has no driver, or when it did not answer. The
        // setup then looks now instead of two minutes later.
        onSetupThread(this::watch);
    }

    private void watch() {
        try {
            // The setup only searches while no device is current, the simulation was not chosen,
            // no handover holds and settings.autoDetect() is true.
            if (current == null && !simulationChosen && !handedOver && settings.autoDetect()) setup.watch();
        } catch (RuntimeException e) {
            status("Търсенето на устройство спря с грешка: " + e.getMessage());
        }
    }

    private void activate(FiscalDeviceInfo found) {
        // current is set first, so device work that runs from now on uses this device.
        // simulationChosen is cleared because a real device now serves.
        current = found;
        simulationChosen = false;
        onScreen.execute(() -> active.set(found));
        status("Свързано: " + found.displayName() + ".");
        // The setup state is recomputed now that current is set.
        followSetup();
        FiscalDriver driver = driverOf(found.protocol());
        // Confirming, reporting and the pending self-check run on the setup thread, off the
        // caller's thread and off the device thread.
        onSetupThread(() -> {
            setup.confirm(found);
            setup.reportWorking(found, driver.receiptFeatures(found), settings::libraryReported,
                    settings::setLibraryReported);
            if (pending.pending(found)) selfCheck.run(driver, found, setup.advisor());
        });
    }

    /** Makes the device the till's device; {@code remember} keeps it for the next start. */
    public void adopt(FiscalDeviceInfo device, boolean remember) {
        // The device is saved before it is activated, so the next start connects it again.
        if (remember) settings.rememberDevice(device);
        activate(device);
    }

    public void useSimulation() {
        // Only the protocol is replaced with SIMULATION. The stored connection kind, port and baud
        // rate are kept.
        FiscalSettings.Connection was = settings.connection();
        settings.restoreConnection(new FiscalSettings.Connection(was.connectionKind(), was.port(), was.baudRate(),
                FiscalProtocol.SIMULATION.name()));
        // Keeps watch from searching until a device is adopted or prepareDevices clears the
        // choice.
        simulationChosen = true;
        current = null;
        onScreen.execute(() -> active.set(null));
        status("Ръчно избрана симулация - боновете се записват във файл.");
        followSetup();
    }

    /** Probes a network address with every protocol and adopts the device that answers. */
    public void connectNetwork(String host, int tcpPort, Consumer<FiscalResult> done) {
        // The address is stored before probing, whether or not a device answers there.
        settings.setNetworkAddress(host, tcpPort);
        // Runs as device work, so probing waits behind any document in progress. The driver and
        // device arguments are not used.
        onDevice((driver, device) -> {
            // Protocols are tried in PROBED order and the first that answers wins.
            for (FiscalProtocol protocol : PROBED) {
                FiscalDeviceInfo found = driverOf(protocol).probe(FiscalTarget.network(host, tcpPort));
                if (found != null) {
                    adopt(found, true);
                    return FiscalResult.ok("Свързано: " + found.displayName() + ".");
                }
            }
            return FiscalResult.error("На " + host + ":" + tcpPort + " не отговори фискално устройство.");
        }, FiscalResult::error).thenAcceptAsync(done, onScreen);
    }

    /** Probes every serial port of the machine; the connected device is listed without a probe. */
    public List<FiscalDeviceInfo> scanBlocking() {
        // Runs on the caller's thread. Every other port is probed with every protocol at every
        // common baud rate.
        List<FiscalDeviceInfo> found = new ArrayList<>();
        FiscalDeviceInfo connected = current;
        for (String port : SerialTransport.listPortNames()) {
            // Example: with ports COM1 and COM3 and a device current on com3, only COM1 is probed.
            // COM3 is listed as the current device, because the port names are compared ignoring
            // case.
            FiscalDeviceInfo device = connected != null && port.equalsIgnoreCase(connected.port()) ? connected
                    : probe(port, PROBED, SerialTransport.COMMON_BAUD_RATES).device();
            if (device != null) found.add(device);
        }
        return found;
    }

    public void prepareDevices(Consumer<DeviceSetup.Outcome> done) {
        // Clears the simulation choice so the setup and the watch may search again.
        simulationChosen = false;
        onSetupThread(() -> {
            // The outcome is handed to done on the screen thread.
            DeviceSetup.Outcome outcome = setup.run(true);
            onScreen.execute(() -> done.accept(outcome));
        });
    }

    public void onSetupThread(Runnable work) {
        setupThread.execute(work);
    }

    // ---- documents and readings, each on the device thread ---------------

    public void printReceipt(FiscalReceipt receipt, Consumer<FiscalResult> done) {
        fiscal((driver, device) -> NapBlockMessage.translate(driver, device, driver.printReceipt(device, receipt)), done);
    }

    public boolean supportsStorno() {
        FiscalDeviceInfo device = current;
        // Asked on the caller's thread with the device current at that moment; while simulating,
        // the simulation driver answers.
        return driverFor(device).supportsStorno(device);
    }

    public void printStornoReceipt(FiscalReceipt receipt, Storno storno, Consumer<FiscalResult> done) {
        fiscal((driver, device) -> NapBlockMessage.translate(driver, device,
                driver.printStornoReceipt(device, receipt, storno)), done);
    }

    public void printXReport(Consumer<FiscalResult> done) {
        // The watcher hears the report name when the report is queued, before the device has taken
        // it, even if the device later refuses it.
        reportWatcher.accept("X отчет");
        fiscal((driver, device) -> driver.printXReport(device), done);
    }

    public void printZReport(Consumer<FiscalResult> done) {
        reportWatcher.accept("Z отчет");
        fiscal((driver, device) -> driver.printZReport(device), done);
    }

    public void printPeriodReport(LocalDate from, LocalDate to, boolean detailed, Consumer<FiscalResult> done) {
        reportWatcher.accept("Отчет на фискалната памет");
        fiscal((driver, device) -> driver.printPeriodReport(device, from, to, detailed), done);
    }

    /** A positive amount is put in, a negative one taken out. */
    public void printServiceCash(BigDecimal amount, Consumer<FiscalResult> done) {
        fiscal((driver, device) -> driver.printServiceCash(device, amount), done);
    }

    public void printTestSlip(String text, Consumer<FiscalResult> done) {
        fiscal((driver, device) -> driver.printTestSlip(device, text), done);
    }

    public void readStatus(Consumer<FiscalResult> done) {
        fiscal((driver, device) -> driver.status(device), done);
    }

    public void readDailyTotal(Consumer<FiscalResult> done) {
        fiscal((driver, device) -> driver.readDailyTotal(device), done);
    }

    public void readCashOnHand(Consumer<FiscalResult> done) {
        fiscal((driver, device) -> driver.readCashOnHand(device), done);
    }

    public void readLastReceipt(Consumer<Optional<LastReceipt>> done) {
        // Any failure, including a handover, reaches done as an empty Optional.
        onDevice((driver, device) -> driver.readLastReceipt(device), why -> Optional.<LastReceipt>empty())
                .thenAcceptAsync(done, onScreen);
    }

    public void setLogoPrinting(boolean on, Consumer<FiscalResult> done) {
        fiscal((driver, device) -> driver.setLogoPrinting(device, on), done);
    }

    /** The device's stored lines by number; the lines it did not give are left out. */
    public void readStoredLines(List<Integer> lines, Consumer<Map<Integer, String>> done) {
        onDevice((driver, device) -> {
            Map<Integer, String> read = new LinkedHashMap<>();
            // Lines are read one by one, in the order of the list.
            for (int line : lines) {
                FiscalResult result = driver.readStoredLine(device, line);
                // A failed read is left out. A successful read with no document number is kept as
                // an empty string. Example: asking for 1, 2 and 3 where 2 fails gives {1, 3}, in
                // that order.
                if (result.ok()) read.put(line, result.documentNumber() == null ? "" : result.documentNumber());
            }
            return read;
        }, why -> Map.<Integer, String>of()).thenAcceptAsync(done, onScreen);
    }

    /** Writes the lines in order, each read back and compared, and stops at the first that does not hold. */
    public void writeStoredLines(Map<Integer, String> lines, boolean needsZ, Consumer<FiscalResult> done) {
        fiscal((driver, device) -> StoredLines.write(driver, device, lines, needsZ), done);
    }

    /** The floor of the device's UNP numbers, waited for at most {@code wait}; empty if unknown. */
    public OptionalLong lastUnpFloor(Duration wait) {
        // Blocks the caller for up to wait. With no device current, the answer is empty and no
        // driver is asked.
        try {
            return onDevice((driver, device) -> device == null ? OptionalLong.empty() : driver.lastUnpFloor(device),
                    why -> OptionalLong.empty()).get(wait.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return OptionalLong.empty();
        } catch (Exception unanswered) {
            // A timeout, a handover or a failure all give empty. After a timeout the queued task
            // still runs later on the device thread.
            return OptionalLong.empty();
        }
    }

    private void fiscal(BiFunction<FiscalDriver, FiscalDeviceInfo, FiscalResult> work, Consumer<FiscalResult> done) {
        // A runtime failure or a handover becomes FiscalResult.error carrying its message. done
        // runs on the screen thread.
        onDevice(work, FiscalResult::error).thenAcceptAsync(done, onScreen);
    }

    /** Runs the work on the device thread with the driver of the device connected at that moment. */
    private <T> CompletableFuture<T> onDevice(BiFunction<FiscalDriver, FiscalDeviceInfo, T> work,
            Function<String, T> failed) {
        // Counted before the task is queued, so busy is true while it waits its turn. The finally
        // block subtracts it after the work, whether the work succeeded or failed.
        working.incrementAndGet();
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Checked when the task runs, not when it was queued, so work already waiting when
                // a handover starts also gets the handover message.
                if (handedOver) return failed.apply(HANDED_OVER);
                // current is read once, so the driver and the device passed to the work agree even
                // if another thread changes current meanwhile.
                FiscalDeviceInfo device = current;
                return work.apply(driverFor(device), device);
            } catch (RuntimeException e) {
                // Only runtime exceptions become failure results.
                return failed.apply("Грешка при работа с фискалното устройство: " + e.getMessage());
            } finally {
                working.decrementAndGet();
            }
        }, deviceThread);
    }

    // ---- what the screens ask -------------------------------------------

    public ReceiptFeatures receiptFeatures() {
        FiscalDeviceInfo device = current;
        return driverFor(device).receiptFeatures(device);
    }

    public String storedLineAsSent(String text) {
        return driverFor(current).storedLineAsSent(text);
    }

    public boolean requiresUnp(FiscalDeviceInfo device) {
        // A null device needs no UNP, and no driver is asked.
        return device != null && driverFor(device).requiresUnp(device);
    }

    public boolean cashReadMayOpenDrawer() {
        FiscalDeviceInfo device = current;
        return driverFor(device).cashReadMayOpenDrawer(device);
    }

    /** Whether the device's driver still waits for the developer's approval. */
    public boolean pending(FiscalDeviceInfo device) {
        return pending.pending(device);
    }

    public boolean isSimulating() {
        // The simulation is in use exactly while no device is current.
        return current == null;
    }

    public boolean printsSaleReceipts() {
        return settings.printOnSale();
    }

    /** Whether a device operation is running or waiting its turn. */
    public boolean busy() {
        return working.get() > 0;
    }

    /** Stops taking device work and waits for the running work; false if it did not end in time. */
    public boolean releaseForHandover(Duration wait) {
        // Set first, so device work that starts from now on returns the handover message. Running
        // and queued work is then waited for, checking every 50 ms.
        handedOver = true;
        long deadline = System.nanoTime() + wait.toNanos();
        try {
            while (busy() && System.nanoTime() < deadline) Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // If work is still counted at the deadline, or an interrupt ended the wait, the flag is
        // cleared again and false is returned. Example: with a wait of two seconds and a Z report
        // still printing after two seconds, the device stays with this program.
        if (busy()) handedOver = false;
        return !busy();
    }

    public void resumeAfterHandover() {
        // Device work and the watch go on as before.
        handedOver = false;
    }

    public void setDeviceAdvisor(DeviceAdvisor advisor) {
        setup.setAdvisor(advisor);
    }

    /** Told the name of every report as it is sent to the device. */
    public void setReportWatcher(Consumer<String> watcher) {
        reportWatcher = watcher;
    }

    public FiscalSettings settings() {
        return settings;
    }

    public DeviceSetup deviceSetup() {
        return setup;
    }

    public FiscalDeviceInfo activeDevice() {
        return current;
    }

    public ReadOnlyObjectProperty<FiscalDeviceInfo> activeDeviceProperty() {
        return active.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty statusTextProperty() {
        return statusText.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<SetupState> setupStateProperty() {
        return setupState.getReadOnlyProperty();
    }

    // ---- inside ------------------------------------------------------------

    /** The driver for a device: the simulation without one, held back while its approval is pending. */
    private FiscalDriver driverFor(FiscalDeviceInfo device) {
        // A device whose protocol has no driver here also falls back to the simulation.
        FiscalDriver driver = device == null ? null : driverOf(device.protocol());
        return driver == null ? simulation : pending.driverFor(driver, device);
    }

    /** One driver per protocol, so a driver keeps what it learned of its device; null for ZFPLab. */
    private FiscalDriver driverOf(FiscalProtocol protocol) {
        // computeIfAbsent creates at most one driver per protocol, even when threads ask at once.
        // Every protocol other than SIMULATION, ZFPLAB, DATECS and TREMOL gets an EscPosDriver.
        return switch (protocol) {
            case SIMULATION -> simulation;
            case ZFPLAB -> null;
            default -> drivers.computeIfAbsent(protocol, p -> switch (p) {
                case DATECS -> new DatecsDriver(settings);
                case TREMOL -> new TremolDriver(settings);
                default -> new EscPosDriver();
            });
        };
    }

    /** Probes a serial port with the protocols at each baud rate, recording what was said. */
    private DeviceSetup.Probed probe(String port, List<FiscalProtocol> protocols, int[] bauds) {
        // All protocols are tried at one baud rate before the next. Example: with bauds 9600 and
        // 115200, the order is Datecs, Tremol, ESC/POS at 9600, then the same three at 115200.
        ProbeRecorder recorder = ProbeRecorder.start();
        for (int baud : bauds) {
            for (FiscalProtocol protocol : protocols) {
                FiscalDriver driver = driverOf(protocol);
                if (driver == null) continue;
                ProbeRecorder.driver(protocol.name());
                FiscalDeviceInfo found = driver.probe(FiscalTarget.serial(port, baud));
                // The recording is stopped and returned whether or not a device answered.
                if (found != null) return new DeviceSetup.Probed(found, recorder.stop());
            }
        }
        return new DeviceSetup.Probed(null, recorder.stop());
    }

    private void followSetup() {
        // WORKING while the setup runs. Otherwise WAITING, but only when no device is current, the
        // simulation was not chosen, auto-detection is on and the setup has a device to prepare.
        // IDLE in every other case.
        SetupState state = setup.running() ? SetupState.WORKING
                : current == null && !simulationChosen && settings.autoDetect() && setup.hasDeviceToPrepare()
                ? SetupState.WAITING : SetupState.IDLE;
        onScreen.execute(() -> setupState.set(state));
    }

    private void status(String text) {
        onScreen.execute(() -> statusText.set(text));
    }

    /**
     * Daemon threads, so neither executor keeps the JVM running at exit.
     */
    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Gives the setup this service's probing, adoption and current device. Adopting through it
     * always saves the device in the settings.
     */
    private final class SetupPorts implements DeviceSetup.Ports {
        @Override
        public DeviceSetup.Probed probeAll(String port, int[] bauds) {
            return FiscalPrinterService.this.probe(port, PROBED, bauds);
        }

        @Override
        public DeviceSetup.Probed probe(String port, FiscalProtocol protocol, int[] bauds) {
            return FiscalPrinterService.this.probe(port, List.of(protocol), bauds);
        }

        @Override
        public void adopt(FiscalDeviceInfo device) {
            FiscalPrinterService.this.adopt(device, true);
        }

        @Override
        public FiscalDeviceInfo active() {
            // Null while simulating.
            return current;
        }
    }
}
