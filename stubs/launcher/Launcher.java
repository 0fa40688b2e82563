// Stands in for the till installation's launcher.jar: starts the till program its pointers name - the pushed
// build in ProgramData/CTRL36/agent/app/<current.txt>/desktop-app.jar when it is there, else the installed
// desktop-app.jar beside this launcher - with the installation's lib/ on its class path, the gateway and agent
// ports moved by --port-offset=N (8080+N, 8998+N), and the other arguments (--handover=NONCE) passed on.
// It waits for the program and ends with its exit code. Built into launcher.jar by stubs/launcher/install.sh.
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Launcher {

    public static void main(String[] args) throws Exception {
        Path appRoot = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        int offset = 0;
        List<String> passed = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--port-offset=")) offset = Integer.parseInt(arg.substring("--port-offset=".length()));
            else passed.add(arg);
        }
        Path jar = appRoot.resolve("desktop-app.jar");
        Path overlay = overlayRoot();
        Path pointer = overlay.resolve("current.txt");
        if (Files.isRegularFile(pointer)) {
            Path pushed = overlay.resolve(Files.readString(pointer).strip()).resolve("desktop-app.jar");
            if (Files.isRegularFile(pushed)) jar = pushed;
        }
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dmarket.gateway=http://127.0.0.1:" + (8080 + offset), "-Dmarket.agentPort=" + (8998 + offset),
                "-cp", jar + File.pathSeparator + appRoot.resolve("lib") + File.separator + "*",
                "bg.market.desktop.Main"));
        command.addAll(passed);
        System.out.println("launcher: " + String.join(" ", command));
        Process program = new ProcessBuilder(command).directory(appRoot.toFile()).inheritIO().start();
        System.exit(program.waitFor());
    }

    /** ProgramData/CTRL36/agent/app (or .../Market/... where only that folder is), as the till program reads it. */
    private static Path overlayRoot() {
        String env = System.getenv("ProgramData");
        Path base = Path.of(env == null || env.isBlank() ? "C:/ProgramData" : env);
        Path product = Files.isDirectory(base.resolve("CTRL36")) || !Files.isDirectory(base.resolve("Market"))
                ? base.resolve("CTRL36") : base.resolve("Market");
        return product.resolve("agent").resolve("app");
    }
}
