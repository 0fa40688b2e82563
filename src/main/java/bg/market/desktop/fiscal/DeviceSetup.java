package bg.market.desktop.fiscal;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Gets a connected fiscal device working on its own: watches for candidate USB and serial devices,
 * runs the driver task when one is missing a driver, probes the COM ports, and asks the advisor when
 * nothing answers.
 */
public final class DeviceSetup {

    /** Baud rates tried when probing a port, in this order. */
    static final int[] ALL_BAUDS = { 115200, 9600, 19200, 38400, 57600, 4800, 2400, 1200, 14400 };
    /** How long the driver task may run, in seconds. */
    static final int DRIVER_WAIT_SECONDS = 240;
    /** How long the same candidate set is not asked about again, unless the run is manual. */
    static final Duration ASK_AGAIN_AFTER = Duration.ofHours(6);
    /** How long after a failed working-device report it may be sent again. */
    static final Duration REPORT_AGAIN_AFTER = Duration.ofHours(1);
    /** How long before a driver install for the same device is tried again, unless the run is manual. */
    static final Duration DRIVER_AGAIN_AFTER = Duration.ofMinutes(15);
    public static final String KEEPS_TRYING = "Касата подготвя фискалното устройство сама и опитва отново на всеки 2 минути - не е нужно да правите нищо…";
    private final DeviceHelper helper;
    private final Ports ports;
    private final Consumer<String> status;
    private final Clock clock;
    private volatile DeviceAdvisor advisor;
    /** Known serial ways and fiscal VID:PIDs. */
    private volatile DeviceLibrary library;
    /** USB identity by COM port, remembered when a device is confirmed. */
    private final Map<String, UsbDevice> usbByPort = new ConcurrentHashMap<>();
    /** When a working-device report last failed, by report key. */
    private final Map<String, Instant> reportFailedAt = new ConcurrentHashMap<>();
    /** When a driver install was last attempted per device instance. */
    private final Map<String, Instant> driverTried = new ConcurrentHashMap<>();
    /** When the advisor was last asked about each candidate fingerprint. */
    private final Map<String, Instant> asked = new ConcurrentHashMap<>();
    /** Port/protocol/baud keys already confirmed to the advisor. */
    private final Set<String> confirmedSent = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean running = new AtomicBoolean();

    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /** Candidate instance ids seen on the previous watch, to tell a newly plugged-in device. */
    private volatile Set<String> lastCandidates = Set.of();
    private volatile List<UsbDevice> devices = List.of();
    private volatile Outcome last;
    /** When the last quiet look started. */
    private volatile Instant lastLook;
    /** Probes recorded during the current run. */
    private List<ProbeRecorder.Probe> runProbes = new ArrayList<>();
    /** The report built at the end of the last run. */
    private volatile Map<String, Object> lastReport = Map.of();

    /** Device access the setup needs. */
    public interface Ports {
        /** Probes a port with every protocol at the given baud rates. */
        Probed probeAll(String port, int[] bauds);

        /** Probes a port with one protocol at the given baud rates. */
        Probed probe(String port, FiscalProtocol protocol, int[] bauds);

        void adopt(FiscalDeviceInfo device);

        FiscalDeviceInfo active();
    }

    /** A probe result: the device that answered, if any, and every probe made. */
    public record Probed(FiscalDeviceInfo device, List<ProbeRecorder.Probe> probes) {}

    /** The result of a setup attempt. */
    public record Outcome(boolean paired, String message, List<String> details, Instant at) {}

    public DeviceSetup(DeviceHelper helper, Ports ports, Consumer<String> status, Clock clock) {
        this.helper = helper;
        this.ports = ports;
        this.status = status;
        this.clock = clock;
    }

    /** Sets the advisor used to identify unknown devices and to report working ones. */
    public void setAdvisor(DeviceAdvisor advisor) {
        this.advisor = advisor;
    }

    /** The current advisor, or null. */
    public DeviceAdvisor advisor() {
        return advisor;
    }

    /** The report built at the end of the last run. */
    public Map<String, Object> lastReport() {
        return lastReport;
    }

    /** Sets the device library. */
    public void setLibrary(DeviceLibrary library) {
        this.library = library;
    }

    /** Refreshes the library through the advisor, if a library is set. */
    public void refreshLibrary(boolean force) {
        DeviceLibrary lib = library;
        if (lib != null) lib.refresh(advisor, force, clock);
    }

    /**
     * Tries the library's known serial ways for the device's VID:PID; returns the device that
     * answered, or null.
     */
    private FiscalDeviceInfo fromLibrary(UsbDevice device, List<ProbeRecorder.Probe> probes,
            boolean quiet) {
        DeviceLibrary lib = library;
        if (lib == null || !device.hasPort()) return null;
        for (var way : lib.serialWaysFor(device.vidPid())) {
            FiscalProtocol protocol = protocol(way.protocol());
            // Ways with a protocol the setup cannot probe, or a baud rate not in ALL_BAUDS, are
            // skipped.
            if (protocol == null || Arrays.stream(ALL_BAUDS)
                    .noneMatch(b -> b == way.baudRate())) continue;
            if (!quiet) {
                status("Проверка на " + device.comPort() + " като "
                        + protocol.displayName() + " @ " + way.baudRate() + "...");
            }
            Probed probed = ports.probe(device.comPort(), protocol, new int[] { way.baudRate() });
            probes.addAll(probed.probes());
            if (probed.device() != null) return probed.device();
        }
        return null;
    }

    /**
     * Reports a working, identified device to the advisor once per identity; a failed report is
     * not sent again before {@link #REPORT_AGAIN_AFTER}.
     */
    public void reportWorking(FiscalDeviceInfo device, ReceiptFeatures features,
            Predicate<String> alreadyTold, Consumer<String> told) {
        DeviceAdvisor vendor = advisor;
        if (vendor == null || device == null
                || device.protocol() == FiscalProtocol.SIMULATION
                || device.kind() == ConnectionKind.PRINTER
                || device.model() == null || device.model().isBlank()) return;
        // The key joins manufacturer, model, firmware, kind, protocol and baud with "|", with null
        // parts as empty strings. For example "X|M1|1.0|SERIAL|DATECS|115200".
        String once = String.join("|", device.manufacturer() == null ? "" : device.manufacturer(),
                device.model(), device.firmware() == null ? "" : device.firmware(),
                device.kind().name(), device.protocol().name(), String.valueOf(device.baudRate()));
        if (alreadyTold.test(once)) return;
        Instant failed = reportFailedAt.get(once);
        // A report that failed under an hour ago is skipped; after that it is sent again.
        if (failed != null && failed.isAfter(clock.instant().minus(REPORT_AGAIN_AFTER))) return;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("kind", device.kind().name());
        body.put("protocol", device.protocol().name());
        if (device.kind() == ConnectionKind.SERIAL) {
            body.put("baudRate", device.baudRate());
            // Ports are stored upper-cased by confirm, so the lookup upper-cases them too.
            UsbDevice usb = usbByPort.get(device.port().toUpperCase());
            if (usb == null && helper.available()) {
                try {
                    usb = helper.list().stream()
                            .filter(d -> device.port().equalsIgnoreCase(d.comPort()))
                            .findFirst().orElse(null);
                } catch (IOException ignored) {}
            }
            if (usb != null) {
                body.put("hardwareIds", usb.hardwareIds());
                body.put("service", usb.service());
            }
        } else {
            body.put("tcpPort", device.tcpPort());
        }
        body.put("manufacturer", java.util.Objects.requireNonNullElse(
                device.manufacturer(), ""));
        body.put("model", device.model());
        body.put("firmware", java.util.Objects.requireNonNullElse(device.firmware(), ""));
        if (device.certificate() != null && !device.certificate().isBlank()) {
            body.put("certificate", device.certificate().strip());
        }
        if (features != null && features != ReceiptFeatures.NONE) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("endTextWidth", features.endTextWidth());
            f.put("receiptLayout", features.receiptLayout());
            f.put("mandatoryHeader", features.mandatoryHeader());
            f.put("extraHeader", features.extraHeader());
            f.put("headerWidth", features.headerWidth());
            f.put("footerLine", features.footerLine());
            f.put("footerWidth", features.footerWidth());
            f.put("storedNeedsZ", features.storedNeedsZ());
            f.put("logoOnOff", features.logoOnOff());
            f.put("logoSlots", features.logoSlots());
            f.put("logoSize", features.logoSize());
            body.put("features", f);
        }
        try {
            vendor.working(body);
            // The caller is told only after a successful send, so a failed report is tried again
            // on a later call.
            told.accept(once);
            reportFailedAt.remove(once);
        } catch (Exception e) {
            // Sent again once REPORT_AGAIN_AFTER has passed.
            reportFailedAt.put(once, clock.instant());
        }
    }

    public boolean available() {
        return helper.available();
    }

    Ports ports() {
        return ports;
    }

    public List<UsbDevice> devices() {
        return devices;
    }

    public Outcome lastOutcome() {
        return last;
    }

    public Instant lastLook() {
        return lastLook;
    }

    public boolean running() {
        return running.get();
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * Polls the candidates while no device is active: a newly appeared device or one due a driver
     * install starts a full run, otherwise the known ports are probed again quietly.
     */
    public void watch() {
        if (running.get() || !helper.available()) return;
        List<UsbDevice> candidates;
        try {
            candidates = candidates(helper.list(), fiscalVidPids());
        } catch (IOException e) {
            return;
        }
        Set<String> ids = candidates.stream().map(UsbDevice::instanceId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Only an id that was not in the previous watch counts as appeared; a device that was
        // unplugged drops out of lastCandidates and counts as new when it comes back. An empty set
        // never counts.
        boolean appeared = !ids.isEmpty() && !lastCandidates.containsAll(ids);
        boolean waitingForDriver = candidates.stream()
                .anyMatch(d -> d.needsDriver() && driverDue(d));
        // The ids are stored before the active-device check, so a device seen while another is
        // active is not treated as new later.
        lastCandidates = ids;
        setDevices(candidates);
        // With an active device the list is still kept current, but nothing is probed.
        if (ports.active() != null) return;
        if (!appeared && !waitingForDriver) {
            lookAgain(candidates);
        } else {
            run(false);
        }
    }

    /** Quietly probes the candidates' COM ports again, skipping Bluetooth ones. */
    private void lookAgain(List<UsbDevice> candidates) {
        List<UsbDevice> withPort = candidates.stream().filter(UsbDevice::hasPort)
                .filter(d -> !d.instanceId().toUpperCase().startsWith("BTHENUM\\"))
                .toList();
        // The compareAndSet keeps a quiet look from overlapping a full run or another look; when
        // it fails nothing is probed and the listeners are not told.
        if (withPort.isEmpty() || !running.compareAndSet(false, true)) return;
        try {
            lastLook = clock.instant();
            for (UsbDevice device : withPort) {
                // The probes of a quiet look go into a throwaway list, so they never reach
                // runProbes or the report.
                FiscalDeviceInfo known = fromLibrary(device, new ArrayList<>(), true);
                if (known != null) {
                    ports.adopt(known);
                    finish(true, "Свързано: " + known.displayName() + " @ "
                            + known.baudRate() + " bps.", List.of());
                    return;
                }
                // A quiet look uses the transport's common rates rather than ALL_BAUDS, which
                // keeps it short.
                Probed probed = ports.probeAll(device.comPort(),
                        SerialTransport.COMMON_BAUD_RATES);
                if (probed.device() != null) {
                    ports.adopt(probed.device());
                    finish(true, "Свързано: " + probed.device().displayName() + " @ "
                            + probed.device().baudRate() + " bps.", List.of());
                    return;
                }
            }
        } finally {
            running.set(false);
            listeners.forEach(Runnable::run);
        }
    }

    /** Updates the device list without probing. */
    public void refresh() {
        if (running.get() || !helper.available()) return;
        try {
            setDevices(candidates(helper.list(), fiscalVidPids()));
        } catch (IOException ignored) {
            // The previous list stays.
        }
    }

    public boolean hasDeviceToPrepare() {
        return devices.stream().anyMatch(UsbDevice::isPluggedIn);
    }

    /** True when no driver install was tried for the device within {@link #DRIVER_AGAIN_AFTER}. */
    private boolean driverDue(UsbDevice device) {
        Instant tried = driverTried.get(device.instanceId());
        return tried == null || !tried.isAfter(clock.instant().minus(DRIVER_AGAIN_AFTER));
    }

    /**
     * One setup pass: driver install if needed, port probes, then the advisor. {@code manual}
     * bypasses the driver cooldown, the Bluetooth skip and the ask-again window, and forces the
     * library refresh.
     */
    public Outcome run(boolean manual) {
        // Only one pass runs at a time; a second caller gets the last outcome instead of starting
        // another, or a fixed message when no pass has finished yet.
        if (!running.compareAndSet(false, true)) {
            return last != null ? last
                    : new Outcome(false, "Подготовката вече тече.", List.of(), clock.instant());
        }
        listeners.forEach(Runnable::run);
        runProbes = new ArrayList<>();
        try {
            return setUp(manual);
        } catch (RuntimeException e) {
            // Turned into an outcome so the panel is not left waiting.
            return finish(false, "Подготовката спря с грешка: " + e.getMessage(), List.of());
        } finally {
            // The report is rebuilt even when setUp threw, from the probes collected so far; the
            // copy keeps later runs from changing it.
            lastReport = report(devices, List.copyOf(runProbes), false);
            // The flag is cleared before the listeners run, so a listener that asks running() sees
            // false.
            running.set(false);
            listeners.forEach(Runnable::run);
        }
    }

    private Outcome setUp(boolean manual) {
        List<String> details = new ArrayList<>();
        List<UsbDevice> all;
        try {
            all = helper.list();
        } catch (IOException e) {
            return finish(false, e.getMessage(), details);
        }

        // Candidates are picked before the refresh as well, so the panel shows devices even if the
        // refresh is slow or fails.
        List<UsbDevice> candidates = candidates(all, fiscalVidPids());
        setDevices(candidates);
        // The refreshed library may know more VID:PIDs, so the candidates are picked again.
        refreshLibrary(manual);
        candidates = candidates(all, fiscalVidPids());
        setDevices(candidates);
        if (candidates.isEmpty()) {
            return finish(false, "Няма включено USB или серийно устройство, което да прилича "
                    + "на фискално - провери кабела и дали устройството е включено.", details);
        }

        List<UsbDevice> noDriver = candidates.stream()
                .filter(d -> d.needsDriver() && (manual || driverDue(d))).toList();
        if (!noDriver.isEmpty()) {
            // The time is stored before the task runs, so a task that hangs or fails still starts
            // the cooldown.
            noDriver.forEach(d -> driverTried.put(d.instanceId(), clock.instant()));
            status("Инсталиране на драйвер за " + names(noDriver) + "...");
            details.addAll(driverTask());
            // The device list is read again because a driver install can give a device its COM
            // port.
            try {
                all = helper.list();
                candidates = candidates(all, fiscalVidPids());
                setDevices(candidates);
            } catch (IOException e) {
                details.add(e.getMessage());
            }
        }

        FiscalDeviceInfo active = ports.active();
        // Bluetooth ports are only tried on a manual run.
        List<UsbDevice> withPort = candidates.stream().filter(UsbDevice::hasPort)
                .filter(d -> active == null
                        || !d.comPort().equalsIgnoreCase(active.port()))
                .filter(d -> manual || !d.instanceId().toUpperCase().startsWith("BTHENUM\\"))
                .toList();
        // Probes go straight into runProbes, so the report built in run's finally holds them even
        // if a later step throws.
        List<ProbeRecorder.Probe> probes = runProbes;
        for (UsbDevice device : withPort) {
            FiscalDeviceInfo known = fromLibrary(device, probes, false);
            if (known != null) {
                ports.adopt(known);
                return finish(true, "Свързано: " + known.displayName() + " @ "
                        + known.baudRate() + " bps.", details);
            }
            status("Проверка на " + device.comPort() + " с всички протоколи и скорости...");
            Probed probed = ports.probeAll(device.comPort(), ALL_BAUDS);
            probes.addAll(probed.probes());
            if (probed.device() != null) {
                ports.adopt(probed.device());
                return finish(true, "Свързано: " + probed.device().displayName() + " @ "
                        + probed.device().baudRate() + " bps.", details);
            }
        }

        List<UsbDevice> stillWithoutDriver = candidates.stream().filter(UsbDevice::needsDriver).toList();
        // No port to probe and no driver pending.
        if (withPort.isEmpty() && stillWithoutDriver.isEmpty()) {
            List<UsbDevice> portless = candidates.stream()
                    .filter(d -> !d.hasPort() && !d.isCandidate()).toList();
            return !portless.isEmpty()
                    ? finish(false, "„" + names(portless) + "“ прилича на фискален апарат, но няма "
                            + "COM порт - нужен е драйверът на производителя му, "
                            + "който дава COM порт.", details)
                    : finish(false, "Няма COM порт за проверка.", details);
        }

        DeviceAdvisor vendor = advisor;
        if (vendor == null) {
            details.add("Няма връзка с агента на касата - доставчикът не е питан.");
            return finish(false, notAnswered(withPort, stillWithoutDriver), details);
        }

        // The same candidate set is asked about at most once per ASK_AGAIN_AFTER, unless the run is manual.
        String key = candidates.stream()
                .map(d -> d.instanceId() + "/" + d.comPort() + "/" + d.problemCode()).sorted()
                .collect(Collectors.joining(";"));
        Instant lastAsked = asked.get(key);
        if (!manual && lastAsked != null
                && lastAsked.isAfter(clock.instant().minus(ASK_AGAIN_AFTER))) {
            // Details from the previous outcome are carried over once each, so the panel keeps
            // showing what the advisor said last time.
            if (last != null) {
                last.details().stream().filter(d -> !details.contains(d)).forEach(details::add);
            }
            return finish(false, notAnswered(withPort, stillWithoutDriver), details);
        }
        // The time is stored before the call, so a failing advisor is not asked again inside
        // ASK_AGAIN_AFTER either.
        asked.put(key, clock.instant());
        status("Устройството не е познато - питане на доставчика...");
        JsonNode answer;
        try {
            answer = vendor.identify(report(candidates, probes, false));
        } catch (Exception e) {
            details.add("Доставчикът не отговори: " + e.getMessage());
            return finish(false, notAnswered(withPort, stillWithoutDriver), details);
        }
        JsonNode known = answer == null ? null : answer.path("known");
        // Known ways are only tried when there is a port to probe; otherwise the first answer goes
        // straight to the hint.
        if (known != null && known.isArray() && !known.isEmpty() && !withPort.isEmpty()) {
            // Try each known way, on ports with the matching VID:PID first.
            for (JsonNode way : known) {
                FiscalProtocol protocol = protocol(way.path("protocol").asText());
                int baud = way.path("baudRate").asInt();
                // A way whose protocol is not probeable, or whose rate is not in ALL_BAUDS, is
                // skipped, for example a baud rate of 0 when the field is missing.
                if (protocol == null || Arrays.stream(ALL_BAUDS)
                        .noneMatch(b -> b == baud)) continue;
                for (UsbDevice device : portsFirstFor(withPort, way.path("vidPid").asText())) {
                    status("Проверка на " + device.comPort() + " като "
                            + protocol.displayName() + " @ " + baud + "...");
                    Probed probed = ports.probe(device.comPort(), protocol, new int[] { baud });
                    probes.addAll(probed.probes());
                    if (probed.device() != null) {
                        ports.adopt(probed.device());
                        return finish(true, "Свързано: " + probed.device().displayName() + ".", details);
                    }
                }
            }
            details.add("Известните начини за такова устройство не проработиха тук.");
            // Ask again, telling the advisor the known ways were already tried.
            try {
                // The second answer replaces the first, so the hint and message below come from
                // it.
                answer = vendor.identify(report(candidates, probes, true));
            } catch (Exception e) {
                details.add("Доставчикът не отговори: " + e.getMessage());
                return finish(false, notAnswered(withPort, stillWithoutDriver), details);
            }
        }
        // path() never returns null, so the null check only covers a null answer.
        JsonNode hint = answer == null ? null : answer.path("hint");
        String serverMessage = answer == null ? "" : answer.path("message").asText("");
        if (hint != null && hint.isObject()) {
            return followHint(hint, serverMessage, withPort, details, probes);
        }
        if (!serverMessage.isBlank()) details.add(serverMessage);
        return finish(false, notAnswered(withPort, stillWithoutDriver), details);
    }

    /** Puts the port the hint names first, then the rest. */
    static List<UsbDevice> namedPortFirst(List<UsbDevice> withPort, String port) {
        // A blank or missing port leaves the order unchanged and returns the same list.
        if (port == null || port.isBlank()) return withPort;
        List<UsbDevice> ordered = new ArrayList<>();
        withPort.stream().filter(d -> d.comPort().equalsIgnoreCase(port.strip())).forEach(ordered::add);
        withPort.stream().filter(d -> !ordered.contains(d)).forEach(ordered::add);
        return ordered;
    }

    /** Probes with the hinted protocol and baud rates; otherwise explains what the hint says. */
    private Outcome followHint(JsonNode hint, String serverMessage, List<UsbDevice> withPort,
            List<String> details, List<ProbeRecorder.Probe> probes) {
        FiscalProtocol protocol = protocol(hint.path("protocol").asText());
        // An empty result means the hint gave no usable rates, and the probe then tries ALL_BAUDS.
        int[] bauds = bauds(hint.path("baudRates"));
        if (protocol != null && !withPort.isEmpty()) {
            for (UsbDevice device : namedPortFirst(withPort, hint.path("port").asText(""))) {
                status("Проверка на " + device.comPort() + " като "
                        + protocol.displayName() + " (по разпознаване от AI)...");
                Probed probed = ports.probe(device.comPort(), protocol,
                        bauds.length == 0 ? ALL_BAUDS : bauds);
                probes.addAll(probed.probes());
                if (probed.device() != null) {
                    ports.adopt(probed.device());
                    return finish(true, "Свързано след разпознаване от AI: "
                            + probed.device().displayName() + ".", details);
                }
            }
        }
        String explanation = hint.path("explanation").asText("").strip();
        String driver = UsbSerialChips.driverWords(hint.path("driver").asText(""));
        String maker = (hint.path("manufacturer").asText("") + " "
                + hint.path("model").asText("")).strip();
        if (!maker.isBlank()) {
            String dialect = hint.path("dialect").asText("").strip();
            // "UNKNOWN" is treated as no dialect, so no variant is shown.
            String variant = dialect.isEmpty() || dialect.equals("UNKNOWN")
                    ? "" : "вариант " + dialect + ", ";
            details.add("Според AI устройството е: " + maker + " (" + variant + "увереност: "
                    + hint.path("confidence").asText("ниска") + ").");
        }
        if ("ZFPLAB".equals(hint.path("protocol").asText())) {
            details.add("Такова устройство на Tremol работи през програмата ZFPLab на Tremol - след "
                    + "като тя бъде инсталирана и пусната на компютъра, касата я намира сама.");
        }
        if (!driver.isBlank()) details.add("Нужен е " + driver + ".");
        // The server message is added only when no maker is named, since the maker line already
        // says what the device is.
        if (!serverMessage.isBlank() && maker.isBlank()) details.add(serverMessage);
        if (!explanation.isBlank()) details.add("AI: " + explanation);
        details.add("Сведенията за устройството са изпратени на доставчика.");
        // The driver state is read from the current device list, not from the list setUp built.
        return finish(false, notAnswered(withPort, devices.stream().filter(UsbDevice::needsDriver).toList()), details);
    }

    /**
     * Tells the advisor which protocol and baud rate worked for a serial device, once per
     * port/protocol/baud.
     */
    public void confirm(FiscalDeviceInfo device) {
        DeviceAdvisor vendor = advisor;
        if (vendor == null || device == null || device.kind() != ConnectionKind.SERIAL
                || device.protocol() == FiscalProtocol.SIMULATION || !helper.available()) return;
        // add() returns false for a key already sent, so each port, protocol and baud is confirmed
        // once; a failure removes the key so it can be sent again.
        if (!confirmedSent.add(device.port() + "/" + device.protocol() + "/" + device.baudRate())) return;
        try {
            UsbDevice usb = helper.list().stream()
                    .filter(d -> device.port().equalsIgnoreCase(d.comPort()))
                    .findFirst().orElse(null);
            // The USB identity is remembered even when no report follows, so reportWorking can
            // find it without listing devices again.
            if (usb != null) usbByPort.put(device.port().toUpperCase(), usb);
            // Without a VID:PID the advisor is not told; the key stays in confirmedSent, so this
            // port, protocol and baud is not tried again.
            if (usb == null || usb.vidPid() == null) return;
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("hardwareIds", usb.hardwareIds());
            body.put("name", usb.plainName());
            body.put("service", usb.service());
            body.put("protocol", device.protocol().name());
            body.put("baudRate", device.baudRate());
            body.put("manufacturer", java.util.Objects.requireNonNullElse(
                    device.manufacturer(), ""));
            body.put("model", java.util.Objects.requireNonNullElse(device.model(), ""));
            body.put("firmware", java.util.Objects.requireNonNullElse(device.firmware(), ""));
            vendor.confirmed(body);
        } catch (Exception ignored) {
            // Allows a later attempt.
            confirmedSent.remove(device.port() + "/" + device.protocol() + "/" + device.baudRate());
        }
    }

    private List<String> driverTask() {
        List<String> said = new ArrayList<>();
        DeviceHelper.TaskResult result;
        try {
            result = helper.runDriverTask(DRIVER_WAIT_SECONDS);
        } catch (IOException e) {
            said.add("Драйверът не може да се инсталира: " + e.getMessage());
            return said;
        }
        if (result.missing()) {
            said.add("Автоматичното инсталиране на драйвери идва с инсталираната програма - "
                    + "на този компютър задачата за драйвери на CTRL36 липсва.");
            return said;
        }
        if (!result.ran()) {
            said.add("Задачата за драйвери не тръгна (" + result.code() + ").");
            return said;
        }
        // A RESTARTED or STAGED line ending in a tab and 0 counts as done.
        if (result.lines("RESTARTED").stream().anyMatch(l -> l.endsWith("\t0"))) {
            said.add("Устройството е рестартирано, за да тръгне драйверът му.");
        }
        if (result.lines("STAGED").stream().anyMatch(l -> l.endsWith("\t0"))) {
            said.add("Драйверите, които идват с програмата, са заредени в Windows.");
        }
        for (String line : result.lines("WU_FOUND")) {
            String[] parts = line.split("\t", -1);
            // These lines are tab-separated and the driver name is the third field; if it is
            // missing, empty quotes are shown.
            said.add("Windows Update: намерен драйвер „" + (parts.length > 2 ? parts[2] : "")
                    + "“.");
        }
        for (String line : result.lines("WU_SKIPPED")) {
            String[] parts = line.split("\t", -1);
            said.add("Windows Update има драйвер „" + (parts.length > 2 ? parts[2] : "")
                    + "“, но той иска приемане на лиценз - инсталира се ръчно.");
        }
        for (String line : result.lines("WU_INSTALLED")) {
            String[] parts = line.split("\t", -1);
            // Only result codes 2 and 3 in the second field count as installed.
            boolean ok = parts.length > 1 && ("2".equals(parts[1]) || "3".equals(parts[1]));
            said.add(ok ? "Драйверът от Windows Update е инсталиран"
                    + (line.endsWith("reboot") ? " - нужен е рестарт на компютъра." : ".")
                    : "Драйверът от Windows Update не се инсталира (код "
                    + (parts.length > 1 ? parts[1] : "?") + ").");
        }
        if (!result.lines("WU_NONE").isEmpty()) {
            said.add("Windows Update няма драйвер за това устройство.");
        }
        for (String line : result.lines("WU_ERROR")) {
            said.add("Windows Update не отговори: "
                    + line.substring(line.indexOf('\t') + 1));
        }
        // The exit code is shown only when the task gave no other line to show.
        if (said.isEmpty() && !"0".equals(result.code())) {
            said.add("Задачата за драйвери завърши с код " + result.code() + ".");
        }
        return said;
    }

    /** The devices that are candidates for a fiscal device, given the library's VID:PIDs. */
    static List<UsbDevice> candidates(List<UsbDevice> all, java.util.Set<String> fiscalVidPids) {
        return all.stream().filter(d -> d.isCandidate(fiscalVidPids)).toList();
    }

    /** The library's serial VID:PIDs; empty without a library. */
    private java.util.Set<String> fiscalVidPids() {
        DeviceLibrary lib = library;
        return lib == null ? java.util.Set.of() : lib.serialVidPids();
    }

    /** Builds the report for the advisor: the candidates' properties and the recorded probes. */
    static Map<String, Object> report(List<UsbDevice> candidates, List<ProbeRecorder.Probe> probes,
            boolean knownTried) {
        List<Map<String, Object>> devices = new ArrayList<>();
        for (UsbDevice d : candidates) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", d.name());
            m.put("manufacturer", d.manufacturer());
            m.put("pnpClass", d.pnpClass());
            m.put("service", d.service());
            m.put("problemCode", d.problemCode());
            m.put("comPort", d.comPort());
            m.put("hardwareIds", d.hardwareIds());
            m.put("compatibleIds", d.compatibleIds());
            devices.add(m);
        }
        List<Map<String, Object>> recorded = new ArrayList<>();
        for (ProbeRecorder.Probe p : probes) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("target", p.target());
            m.put("driver", p.driver());
            m.put("sent", p.sent());
            m.put("received", p.received());
            m.put("error", p.error());
            recorded.add(m);
        }
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("devices", devices);
        report.put("probes", recorded);
        report.put("knownTried", knownTried);
        return report;
    }

    /** Ports with the given VID:PID first, then the rest. */
    private static List<UsbDevice> portsFirstFor(List<UsbDevice> withPort, String vidPid) {
        List<UsbDevice> ordered = new ArrayList<>(withPort.stream()
                .filter(d -> vidPid.equalsIgnoreCase(d.vidPid())).toList());
        withPort.stream().filter(d -> !ordered.contains(d)).forEach(ordered::add);
        return ordered;
    }

    /** Maps an advisor protocol name to a protocol; null when it is not one the setup can probe. */
    static FiscalProtocol protocol(String name) {
        // A null name maps to null like any other unknown name; the names must match exactly, in
        // upper case.
        return switch (name == null ? "" : name) {
            case "TREMOL" -> FiscalProtocol.TREMOL;
            case "DATECS" -> FiscalProtocol.DATECS;
            case "ESCPOS" -> FiscalProtocol.ESCPOS;
            default -> null;
        };
    }

    /** The listed baud rates that are in {@link #ALL_BAUDS}, without repeats, at most four. */
    static int[] bauds(JsonNode list) {
        if (list == null || !list.isArray()) return new int[0];
        List<Integer> out = new ArrayList<>();
        for (JsonNode n : list) {
            int b = n.asInt();
            // Rates outside ALL_BAUDS and repeats are dropped, and no more than four are kept in
            // list order; for example [9600, 9600, 7, 19200] gives {9600, 19200}.
            if (Arrays.stream(ALL_BAUDS).anyMatch(x -> x == b) && !out.contains(b) && out.size() < 4) out.add(b);
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    private static String notAnswered(List<UsbDevice> withPort, List<UsbDevice> withoutDriver) {
        if (!withoutDriver.isEmpty()) {
            return "Устройството „" + names(withoutDriver) + "“ още чака драйвер.";
        }
        if (withPort.isEmpty()) {
            return "Устройството още не отговаря.";
        }
        return "Устройството на " + withPort.stream().map(UsbDevice::comPort)
                .collect(Collectors.joining(", ")) + " още не отговаря на касата.";
    }

    private static String names(List<UsbDevice> devices) {
        return devices.stream()
                .map(d -> d.plainName().isBlank() ? "неизвестно устройство" : d.plainName())
                .distinct().collect(Collectors.joining(", "));
    }

    private void setDevices(List<UsbDevice> candidates) {
        // The list is copied so that readers of devices() never see a later change.
        devices = List.copyOf(candidates);
        listeners.forEach(Runnable::run);
    }

    private Outcome finish(boolean paired, String message, List<String> details) {
        // The details are copied, so the caller's list can grow later without changing this
        // outcome.
        last = new Outcome(paired, message, List.copyOf(details), clock.instant());
        // Without an active device the status says either that setup keeps trying or that it runs in simulation.
        status(!paired && ports.active() == null
                ? hasDeviceToPrepare()
                ? "Касата подготвя фискалното устройство сама и опитва отново на всеки 2 минути - не е нужно да правите нищо…"
                : message.replaceAll("\\.$", "") + " - работи се в симулация."
                : message);
        listeners.forEach(Runnable::run);
        return last;
    }

    private void status(String text) {
        status.accept(text);
    }
}
