/*
 * Carries out remote help tasks, each a JSON object with an id, an action, params and a session
 * id. Each task runs on the till's setup thread, where a fixed switch maps the action to calls on
 * Hands, posts the outcome through Results and mirrors it on the till through Band. The fields
 * previous and previousSession link a successful save_device to a later undo in the same session.
 * The said flag links each announcement made by say to the single closing line written by send.
 * OnThisTill wires Hands to the real fiscal service and blocks its writes during a simulation.
 */
package bg.market.desktop.fiscal;

import bg.market.desktop.SimulationGuard;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs one help-agent task ON THIS MACHINE and posts a structured result for it. It is an
 * ALLOW-LIST, not a shell: only the actions listed in {@code run} are done, and an action it does
 * not know is REFUSED out loud, never answered.
 */
public final class HelpTaskRunner {

    /**
     * Supplied once by the constructor and shared by every task; the runner itself keeps no other
     * state beyond the undo and announcement fields.
     */
    private final Hands hands;
    private final Results results;
    private final Band band;

    /** The connection the last {@code save_device} replaced - what {@code undo} puts back. */
    private FiscalSettings.Connection previous;
    /**
     * The session id of the task that set previous; undo compares it with Objects.equals, so a
     * task with no sessionId (read as "") matches another such task.
     */
    private String previousSession;
    /**
     * Set by say and cleared by send, so a task refused before it announced anything, such as on a
     * bad port, posts its answer without a closing line on the till.
     */
    private boolean said;

    /** The till-side work, one method per action. */
    public interface Hands {
        void onSetupThread(Runnable work);

        /** The USB devices the till currently sees; a device's COM port may be null. */
        List<UsbDevice> devices();

        /**
         * Used by probe with a one-element speed array, so every driver is tried on that port at
         * that single speed.
         */
        DeviceSetup.Probed probeAll(String port, int[] afterBauds);

        /**
         * Used by save_device to try only the named protocol, so what gets saved is exactly what
         * answered.
         */
        DeviceSetup.Probed probe(String port, FiscalProtocol protocol, int[] afterBauds);

        DeviceSetup.Outcome rerunSetup();

        FiscalSettings.Connection connection();

        void saveConnection(FiscalDeviceInfo device);

        void restoreConnection(FiscalSettings.Connection back);

        DeviceHelper.TaskResult runDriverTask(int waitSeconds) throws IOException;

        void openDeviceManager() throws IOException;

        /** Asks the till to restart at the first safe moment; {@code false} when it cannot be asked. */
        boolean restartTill();
    }

    /** Posts a task's structured result back. */
    public interface Results {
        void send(String job, boolean ok, String summary, Map<String, Object> details);
    }

    /** Shows a line on the till; {@code result} marks the line that closes a task. */
    public interface Band {
        void say(String line, boolean result);
    }

    /** A task refused before anything moves; the message goes back as the answer. */
    private static final class Refused extends RuntimeException {
        Refused(String msg) { super(msg); }
    }

    /**
     * No null checks are made, so all three collaborators must be non-null before the first
     * accept.
     */
    public HelpTaskRunner(Hands hands, Results results, Band band) {
        this.hands = hands;
        this.results = results;
        this.band = band;
    }

    /** Runs one task on the setup thread and answers it; a task without an id is ignored. */
    public void accept(JsonNode task) {
        // A null task, a missing id or an id of only whitespace all end up blank and are dropped
        // without any answer.
        String job = task == null ? "" : task.path("id").asText("");
        if (job.isBlank()) return;
        hands.onSetupThread(() -> {
            // Reset at the start of each task so a flag left over from an earlier task cannot add
            // a stray closing line.
            said = false;
            try {
                run(job, task.path("action").asText(""), task.path("params"),
                        task.path("sessionId").asText(""));
            } catch (Refused refused) {
                // This catch must come before the broader RuntimeException catch, so refusals go
                // back as written, without the till-error prefix.
                send(job, false, refused.getMessage(), Map.of());
            } catch (IOException | RuntimeException e) {
                // Catches the IllegalStateException thrown by OnThisTill during a simulation and
                // IOExceptions from the driver task or Device Manager; a null message falls back
                // to the exception's simple class name.
                send(job, false, "Грешка на касата: "
                        + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()),
                        Map.of());
            }
        });
    }

    /**
     * Each branch validates its params first, then announces with say, then acts through Hands,
     * and ends with exactly one send; an unknown action throws Refused, which accept turns into a
     * failed answer.
     */
    private void run(String job, String action, JsonNode params, String sessionId) throws IOException {
        switch (action) {
            case "rerun_setup" -> {
                say("пуска настройката на апарата отначало");
                DeviceSetup.Outcome outcome = hands.rerunSetup();
                Map<String, Object> details = new LinkedHashMap<>();
                details.put("paired", outcome.paired());
                details.put("details", outcome.details());
                // The task counts as successful only when setup ended paired; the outcome's own
                // message is the summary.
                send(job, outcome.paired(), outcome.message(), details);
            }
            case "probe" -> {
                // Port and speed are checked before say, so bad params are refused before anything
                // runs or shows on the till.
                String port = port(params);
                int baud = baud(params);
                say("пробва апарата на " + port + " при " + baud);
                DeviceSetup.Probed probed = hands.probeAll(port, new int[] {baud});
                FiscalDeviceInfo device = probed.device();
                // Success means some driver answered; the details map comes from answer either
                // way.
                send(job, device != null,
                        device != null
                                ? "Отговори " + device.displayName() + " на " + port + " при " + baud
                                        + " (протокол " + device.protocol().name() + ")."
                                : "Никой драйвер не отговори на " + port + " при " + baud + ".",
                        answer(device, port, baud, probed));
            }
            case "save_device" -> {
                // Re-proves the named device - exactly this driver, port and speed - before saving it;
                // if it does not answer, nothing is saved.
                FiscalProtocol protocol = protocol(params);
                String port = port(params);
                int baud = baud(params);
                say("записва апарата " + protocol.name() + " на " + port + " при " + baud
                        + " като апарата на касата");
                // If the device does not answer, the branch returns before connection() or
                // saveConnection, so neither previous nor the settings change.
                DeviceSetup.Probed probed = hands.probe(port, protocol, new int[] {baud});
                FiscalDeviceInfo device = probed.device();
                if (device == null) {
                    send(job, false, "Апаратът не отговори на " + port + " при " + baud
                            + " с " + protocol.name() + " - нищо не е записано.",
                            answer(null, port, baud, probed));
                    return;
                }
                // The current connection is read before the save so undo can put it back.
                FiscalSettings.Connection before = hands.connection();
                hands.saveConnection(device);
                // These are assigned only after saveConnection returns, so a save refused during
                // simulation leaves the earlier undo point intact; each later save overwrites it,
                // which gives a single step of undo.
                previous = before;
                previousSession = sessionId;
                send(job, true, "Записано като апарата на касата: " + device.displayName()
                        + " на " + port + " при " + baud + " (" + protocol.name() + ").",
                        answer(device, port, baud, probed));
            }
            case "undo" -> {
                // Refused when nothing was saved, when a previous undo already used the stored
                // connection, or when the session differs from the one that saved.
                if (previous == null || !Objects.equals(previousSession, sessionId)) {
                    throw new Refused("Няма какво да се върне в тази сесия.");
                }
                FiscalSettings.Connection back = previous;
                say("връща предишния апарат на касата");
                hands.restoreConnection(back);
                // Cleared after the restore, so a second undo in a row is refused.
                previous = null;
                previousSession = null;
                send(job, true, "Върнато: " + words(back) + ".", Map.of());
            }
            case "driver_task" -> {
                say("пуска задачата за драйверите на Windows");
                DeviceHelper.TaskResult result = hands.runDriverTask(DeviceSetup.DRIVER_WAIT_SECONDS);
                // For example, ran true with code "0" gives the passed text followed by " (0)."; a
                // null or blank code ends the sentence with just a period.
                send(job, result.ran(),
                        (result.ran() ? "Задачата за драйверите мина" : "Задачата за драйверите не мина")
                                + (result.code() == null || result.code().isBlank()
                                        ? "." : " (" + result.code() + ")."),
                        Map.of("log", tail(result.log())));
            }
            case "device_manager" -> {
                say("отваря „Диспечер на устройствата“");
                hands.openDeviceManager();
                send(job, true, "„Диспечер на устройствата“ е отворен на касата.", Map.of());
            }
            case "restart_till" -> {
                say("рестартира касата - при първия безопасен момент");
                // The supplier only asks for the restart, so success here means the request was
                // accepted, not that the till restarted.
                boolean asked = hands.restartTill();
                send(job, asked,
                        asked
                                ? "Касата ще се рестартира при първия безопасен момент - без сметка, плащане и печат; входът остава."
                                : "Касата не може да се рестартира сама тук - програмата ѝ не е пусната от инсталацията.",
                        Map.of());
            }
            default -> throw new Refused("Непознато действие.");
        }
    }

    /** Announces on the till what is about to be done. */
    private void say(String line) {
        said = true;
        band.say("Сега: разработчикът " + line, false);
    }

    /**
     * Results always receive the full summary; the till line is sent only if say ran during this
     * task.
     */
    private void send(String job, boolean ok, String summary, Map<String, Object> details) {
        results.send(job, ok, summary, details);
        if (said) {
            // Closes the announced line with the outcome.
            String line = summary == null ? "" : summary;
            // Summaries longer than 120 characters are cut; for example, 150 characters become the
            // first 120 followed by an ellipsis.
            band.say((ok ? "Готово: " : "Не стана: ")
                    + (line.length() > 120 ? line.substring(0, 120) + "…" : line), true);
            said = false;
        }
    }

    /**
     * Accepts only a port that matches, ignoring case, a non-null COM port of a USB device the
     * till sees right now; devices with no port are skipped.
     */
    private String port(JsonNode params) {
        String port = params == null ? "" : params.path("port").asText("");
        boolean known = hands.devices().stream().map(UsbDevice::comPort)
                .filter(Objects::nonNull).anyMatch(port::equalsIgnoreCase);
        if (!known) {
            throw new Refused("Портът „" + shortText(port) + "“ не е на устройство, което касата вижда.");
        }
        // The accepted port is upper-cased with the root locale, so "com3" is used and reported as
        // "COM3".
        return port.toUpperCase(Locale.ROOT);
    }

    private static int baud(JsonNode params) {
        JsonNode field = params == null ? null : params.get("baud");
        // The speed must be a JSON integer and must be one of DeviceSetup.ALL_BAUDS; a quoted
        // "9600" is textual, so it is refused.
        if (field == null || !field.isIntegralNumber()
                || Arrays.stream(DeviceSetup.ALL_BAUDS).noneMatch(b -> b == field.asInt())) {
            throw new Refused("Скоростта не е от тези, на които касата пробва.");
        }
        return field.asInt();
    }

    private static FiscalProtocol protocol(JsonNode params) {
        String name = params == null ? "" : params.path("protocol").asText("");
        FiscalProtocol protocol;
        try {
            // Enum lookup is exact and case-sensitive, so a lower-case name or an empty string
            // raises IllegalArgumentException and becomes a refusal.
            protocol = FiscalProtocol.valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new Refused("Непознат протокол „" + shortText(name) + "“.");
        }
        // Names that parse but are listed in NOT_SERIAL_FISCAL are refused too, so only COM-port
        // fiscal drivers can be saved.
        if (NOT_SERIAL_FISCAL.contains(protocol)) {
            throw new Refused("„" + protocol.name() + "“ не е фискален апарат на COM порт.");
        }
        return protocol;
    }

    /** Protocols that are not a fiscal device on a COM port - refused here. */
    static final Set<FiscalProtocol> NOT_SERIAL_FISCAL = Set.of(
            FiscalProtocol.SIMULATION, FiscalProtocol.ESCPOS, FiscalProtocol.ZFPLAB);

    /** The structured answer for a probe: what answered, where and at which speed. */
    private static Map<String, Object> answer(FiscalDeviceInfo device, String port, int baud,
                                              DeviceSetup.Probed probed) {
        // A LinkedHashMap keeps the keys in insertion order; the protocol, manufacturer and model
        // keys appear only when a device answered.
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("answered", device != null);
        details.put("port", port);
        details.put("baud", baud);
        if (device != null) {
            details.put("protocol", device.protocol().name());
            details.put("manufacturer", device.manufacturer());
            details.put("model", device.model());
        }
        // Reports only how many probes were made, and 0 when the probe list is null.
        details.put("probes", probed.probes() == null ? 0 : probed.probes().size());
        return details;
    }

    private static String words(FiscalSettings.Connection connection) {
        // Both null means no device was saved before, and a dedicated sentence is returned;
        // otherwise each missing part prints as "?".
        if (connection.port() == null && connection.protocol() == null) {
            return "касата отново няма записан апарат";
        }
        return (connection.protocol() == null ? "?" : connection.protocol())
                + " на " + (connection.port() == null || connection.port().isBlank()
                        ? "?" : connection.port())
                + " при " + (connection.baudRate() == null ? "?" : connection.baudRate());
    }

    /** The last 20 lines of a driver log. */
    private static List<String> tail(List<String> log) {
        return log == null ? List.of() : log.subList(Math.max(0, log.size() - 20), log.size());
    }

    private static String shortText(String value) {
        // Control characters in caller-supplied text become spaces, and anything past 30
        // characters is cut with an ellipsis before the text goes into a refusal message.
        String text = value == null ? "" : value.replaceAll("\\p{Cntrl}", " ");
        return text.length() > 30 ? text.substring(0, 30) + "…" : text;
    }

    /**
     * The hands wired to this till: the real fiscal service, its setup and Device Manager. Every
     * write refuses while a simulation is active.
     */
    public static final class OnThisTill implements Hands {

        private final FiscalPrinterService service;
        /**
         * Returns whether the restart request could be made; restartTill passes its answer
         * straight through.
         */
        private final BooleanSupplier restart;

        public OnThisTill(FiscalPrinterService service, BooleanSupplier restart) {
            this.service = service;
            this.restart = restart;
        }

        @Override
        public void onSetupThread(Runnable work) {
            service.onSetupThread(work);
        }

        @Override
        public List<UsbDevice> devices() {
            return service.deviceSetup().devices();
        }

        @Override
        public DeviceSetup.Probed probeAll(String port, int[] afterBauds) {
            return service.deviceSetup().ports().probeAll(port, afterBauds);
        }

        @Override
        public DeviceSetup.Probed probe(String port, FiscalProtocol protocol, int[] afterBauds) {
            return service.deviceSetup().ports().probe(port, protocol, afterBauds);
        }

        @Override
        public DeviceSetup.Outcome rerunSetup() {
            // Probes, the driver task and Device Manager do not call this guard; only rerunSetup,
            // saveConnection and restoreConnection do.
            unlessSimulating();
            return service.deviceSetup().run(true);
        }

        @Override
        public FiscalSettings.Connection connection() {
            return service.settings().connection();
        }

        @Override
        public void saveConnection(FiscalDeviceInfo device) {
            unlessSimulating();
            service.adopt(device, true);
        }

        @Override
        public void restoreConnection(FiscalSettings.Connection back) {
            unlessSimulating();
            service.settings().restoreConnection(back);
        }

        @Override
        public DeviceHelper.TaskResult runDriverTask(int waitSeconds) throws IOException {
            // A new DeviceHelper is created for each call, so no helper state carries over between
            // tasks.
            return new DeviceHelper().runDriverTask(waitSeconds);
        }

        @Override
        public void openDeviceManager() throws IOException {
            // With SystemRoot set, the full System32 path is used; without it, the bare name is
            // left to the system's own lookup.
            String root = System.getenv("SystemRoot");
            Path mmc = root == null ? Path.of("mmc.exe")
                    : Path.of(root, "System32", "mmc.exe");
            // The process is started and not waited on, so the task reports success as soon as the
            // launch call returns.
            new ProcessBuilder(mmc.toString(), "devmgmt.msc").start();
        }

        @Override
        public boolean restartTill() {
            return restart.getAsBoolean();
        }

        /**
         * The IllegalStateException it throws reaches accept, which posts it as a failed task
         * carrying this message.
         */
        private static void unlessSimulating() {
            if (SimulationGuard.refuses()) {
                throw new IllegalStateException("Симулация в „Изглед“ - нищо не се записва.");
            }
        }
    }
}
