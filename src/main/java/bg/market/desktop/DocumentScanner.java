/*
 * Drives an external scanner helper executable as a child process. helper() locates the program;
 * run() starts it with arguments, collects its non-blank output lines under a timeout and turns
 * failures into ScanFailed; devices() and scan() build the arguments and parse those lines into
 * devices or page files.
 */
package bg.market.desktop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DocumentScanner {

    private static final String HELPER = "MarketScan.exe";
    public record Device(String id, String name, boolean feeder) {
        @Override
        public String toString() {
            return name + (feeder ? " (с подаващо устройство)" : "");
        }
    }

    /**
     * documents() gives 200 dpi colour from the automatic source, up to 20 pages.
     */
    public record Settings(int dpi, boolean colour, String source, int maxPages) {
        public static Settings documents() {
            return new Settings(200, true, "auto", 20);
        }
    }

    public static class ScanFailed extends RuntimeException {
        public ScanFailed(String message) {
            super(message);
        }
    }

    private DocumentScanner() {}

    public static boolean available() {
        return helper() != null;
    }

    public static List<Device> devices() {
        List<Device> devices = new ArrayList<>();
        for (String line : run(List.of("list"), 30)) {
            // Each line is tab-separated id, name, capabilities; limit -1 keeps trailing empty
            // fields, and a NONE id or a short line is skipped.
            String[] parts = line.split("\t", -1);
            if (parts.length >= 3 && !"NONE".equals(parts[0])) {
                devices.add(new Device(parts[0], parts[1], parts[2].contains("feeder")));
            }
        }
        return devices;
    }

    public static List<Path> scan(Device device, Settings settings) throws IOException {
        SimulationGuard.checkFile();

        // The returned pages live in this fresh folder; nothing here deletes it.
        Path folder = Files.createTempDirectory("market-scan-");
        List<String> arguments = List.of("scan",
                folder.toString(),
                device == null ? "-" : device.id(),
                String.valueOf(settings.dpi()),
                settings.colour() ? "color" : "gray",
                settings.source(),
                String.valueOf(settings.maxPages()));

        List<Path> pages = new ArrayList<>();
        for (String line : run(arguments, 300)) {
            Path page = Path.of(line);
            // Output lines naming files that do not exist are dropped rather than failing the
            // scan.
            if (Files.exists(page)) {
                pages.add(page);
            }
        }
        if (pages.isEmpty()) {
            throw new ScanFailed("Сканерът не върна страници.");
        }
        return pages;
    }

    static Path helper() {
        // Checked in this order and the first regular file wins; an unset scannerHelper property
        // gives an empty path, skipped by the blank check below.
        List<Path> candidates = List.of(
                Path.of(RenamedSetting.property("scannerHelper", "")),
                Path.of(HELPER),
                Path.of("desktop-app", "scanner-helper", HELPER),
                Path.of(System.getProperty("user.dir", "."), HELPER),
                Path.of(System.getProperty("user.dir", "."), "desktop-app", "scanner-helper", HELPER)
        );
        for (Path candidate : candidates) {
            if (!candidate.toString().isBlank() && Files.isRegularFile(candidate)) {
                return candidate.toAbsolutePath();
            }
        }
        return null;
    }

    private static List<String> run(List<String> arguments, int timeoutSeconds) {
        Path helper = helper();
        if (helper == null) {
            throw new ScanFailed("Липсва " + HELPER + " - сканирането не е инсталирано на тази каса.");
        }

        List<String> command = new ArrayList<>();
        command.add(helper.toString());
        command.addAll(arguments);
        try {
            // Stderr is merged into stdout so one reader drains both streams and the helper cannot
            // stall on a full error pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            AtomicBoolean timedOut = new AtomicBoolean();
            // Sets timedOut before killing, so the read and wait steps can tell a timeout kill
            // from a real failure.
            Thread watchdog = new Thread(() -> {
                try {
                    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                        timedOut.set(true);
                        process.destroyForcibly();
                    }
                } catch (InterruptedException ignored) {
                    // Nothing left to watch.
                }
            });
            watchdog.setDaemon(true);
            watchdog.start();
            List<String> lines = new ArrayList<>();
            String error = null;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Reading to end of stream happens before the timeout wait; the watchdog ends the
                // helper if it runs past the timeout, which closes its output.
                while ((line = reader.readLine()) != null) {
                    // If several ERROR lines arrive, the last one is kept.
                    if (line.startsWith("ERROR\t")) {
                        error = line.substring("ERROR\t".length());
                    } else if (!line.isBlank()) {
                        lines.add(line.trim());
                    }
                }
            } catch (IOException e) {
                // A read error caused by the timeout kill is swallowed and reported as a timeout
                // below; any other becomes ScanFailed in the outer catch.
                if (!timedOut.get()) {
                    throw e;
                }
            }
            // After end of output the process may still be running, so it gets up to another full
            // timeout to exit; a timeout is reported ahead of any error line or exit code.
            if (timedOut.get() || !process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new ScanFailed("Сканерът не отговори навреме.");
            }
            // The helper's own ERROR text takes priority over the generic exit-code message.
            if (error != null) {
                throw new ScanFailed(error);
            }
            if (process.exitValue() != 0) {
                throw new ScanFailed("Сканирането не успя (код " + process.exitValue() + ").");
            }
            return lines;
        } catch (IOException e) {
            throw new ScanFailed("Сканерът не може да се стартира: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to ScanFailed so callers can still see
            // it.
            Thread.currentThread().interrupt();
            throw new ScanFailed("Сканирането беше прекъснато.");
        }
    }
}
