package bg.market.desktop.fiscal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Windows' view of the plugged-in devices, read through PowerShell, and the driver task that the
 * installation registers in the Task Scheduler. Elsewhere than on Windows it is not available.
 */
public final class DeviceHelper {

    /** The scheduled task the installation registers; it runs with the rights to install drivers. */
    static final String DRIVER_TASK = "CTRL36 Drivers";

    /** The task's log: tab-separated lines, the last one "DONE\t{code}". */
    static final Path DRIVER_LOG = Path.of(Objects.requireNonNullElse(System.getenv("ProgramData"), "C:\\ProgramData"),
            "CTRL36", "drivers.log");

    /** One DEVICE line per device, in the fields {@link UsbDevice#parse} reads. */
    private static final String LIST = "Get-CimInstance Win32_PnPEntity | ForEach-Object {"
            + " $com = if ($_.Name -match '\\((COM\\d+)\\)') { $Matches[1] } else { '' };"
            + " \"DEVICE`t$($_.PNPDeviceID)`t$($_.Name)`t$($_.Manufacturer)`t$($_.PNPClass)`t$($_.Service)"
            + "`t$($_.ConfigManagerErrorCode)`t$com`t$($_.HardwareID -join '|')`t$($_.CompatibleID -join '|')\" }";

    /** What the driver task did: whether it ran, whether it is missing, its code and its log. */
    public record TaskResult(boolean ran, boolean missing, String code, List<String> log) {

        /** The log lines of one kind, e.g. "STAGED\t...". */
        public List<String> lines(String kind) {
            return log.stream().filter(l -> l.startsWith(kind + "\t")).toList();
        }
    }

    public boolean available() {
        // A missing os.name reads as not Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public List<UsbDevice> list() throws IOException {
        if (!available()) throw new IOException("Устройствата се четат само под Windows.");
        List<UsbDevice> devices = new ArrayList<>();
        for (String line : run(60, "powershell", "-NoProfile", "-NonInteractive", "-Command",
                "[Console]::OutputEncoding=[Text.Encoding]::UTF8; " + LIST)) {
            UsbDevice device = UsbDevice.parse(line);
            // Lines that parse turns down come back null and are skipped.
            if (device != null) devices.add(device);
        }
        return devices;
    }

    /** Runs the driver task and waits for its log to end, at most {@code waitSeconds}. */
    public TaskResult runDriverTask(int waitSeconds) throws IOException {
        if (!available()) throw new IOException("Задачата за драйвери работи само под Windows.");
        // A non-zero exit from the query is taken to mean the task is not registered.
        if (exit(30, "schtasks", "/Query", "/TN", DRIVER_TASK) != 0) {
            return new TaskResult(false, true, "", List.of());
        }
        // The old log goes first, so a DONE line found later belongs to this run.
        Files.deleteIfExists(DRIVER_LOG);
        int started = exit(30, "schtasks", "/Run", "/TN", DRIVER_TASK);
        // The schtasks exit code is returned as the code.
        if (started != 0) return new TaskResult(false, false, String.valueOf(started), List.of());
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(waitSeconds);
        List<String> log = List.of();
        while (System.nanoTime() < deadline) {
            log = Files.exists(DRIVER_LOG) ? Files.readAllLines(DRIVER_LOG, StandardCharsets.UTF_8) : List.of();
            String done = log.stream().filter(l -> l.startsWith("DONE\t")).findFirst().orElse(null);
            // The code is the text after "DONE\t", 5 characters in.
            if (done != null) return new TaskResult(true, false, done.substring(5).strip(), log);
            // Polls every two seconds; a waitSeconds of 60 gives about 30 reads.
            sleep();
        }
        // On timeout, the log read so far is returned with it.
        return new TaskResult(false, false, "изтече времето", log);
    }

    private static List<String> run(int seconds, String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waiting. The time limit therefore counts only after
        // the process closes its output.
        List<String> lines = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        waitFor(process, seconds);
        return lines;
    }

    private static int exit(int seconds, String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return waitFor(process, seconds);
    }

    private static int waitFor(Process process, int seconds) throws IOException {
        try {
            if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
                // A process past its time is killed and reported as an IOException.
                process.destroyForcibly();
                throw new IOException("Windows не отговори навреме.");
            }
            return process.exitValue();
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Прекъснато.");
        }
    }

    private static void sleep() throws IOException {
        try {
            Thread.sleep(2_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Прекъснато.");
        }
    }
}
