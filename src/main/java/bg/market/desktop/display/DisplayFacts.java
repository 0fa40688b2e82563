/*
 * Gathers facts about how the JavaFX display is rendered and reports them once, fifteen seconds
 * after tellLater is called. The facts are the active Prism graphics pipeline, whether the
 * SESSIONNAME environment variable marks a remote session, and the package's implementation
 * version. When the pause ends, tell builds the map through facts, logs it to stderr and hands it
 * to a DisplayReportSender on a separate daemon thread, so the HTTP post never runs on the thread
 * that finishes the pause.
 */
package bg.market.desktop.display;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.util.Duration;

public final class DisplayFacts {

    private DisplayFacts() {
    }

    /**
     * Setup failures, including JavaFX classes that fail to link, are only logged, so the caller
     * carries on without a report.
     */
    public static void tellLater() {
        try {
            PauseTransition wait = new PauseTransition(Duration.seconds(15));
            wait.setOnFinished(e -> tell(DisplayReportSender.standard()));
            wait.play();
        } catch (RuntimeException | LinkageError e) {
            System.err.println("[display] not told: " + e);
        }
    }

    /**
     * A null session name or version becomes an empty string. The LinkedHashMap keeps the keys in
     * insertion order, so the JSON lists pipeline, sessionName, remoteSession, tillVersion.
     */
    static Map<String, Object> facts(String sessionName, String pipeline, String version) {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("pipeline", pipeline);
        report.put("sessionName", sessionName == null ? "" : sessionName);
        report.put("remoteSession", remoteSession(sessionName));
        report.put("tillVersion", version == null ? "" : version);
        return report;
    }

    private static void tell(DisplayReportSender sender) {
        Map<String, Object> report = facts(System.getenv("SESSIONNAME"), pipeline(), version());
        System.err.println("[display] " + report);
        // The thread is a daemon, so a pending send cannot keep the JVM alive at exit. The send
        // result is ignored.
        Thread.ofPlatform().daemon().name("till-display").start(() -> sender.send(report));
    }

    static String pipeline() {
        try {
            // Reads the internal Prism class by reflection. Any lookup or invocation failure
            // yields "unknown".
            Object pipeline = Class.forName("com.sun.prism.GraphicsPipeline")
                    .getMethod("getPipeline").invoke(null);
            return shortName(pipeline == null ? null : pipeline.getClass().getSimpleName());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "unknown";
        }
    }

    static String shortName(String className) {
        if (className == null || className.isBlank()) {
            return "unknown";
        }
        // For example, "D3DPipeline" becomes "D3D", while a name without the suffix is returned
        // unchanged.
        return className.endsWith("Pipeline")
                ? className.substring(0, className.length() - "Pipeline".length())
                : className;
    }

    static boolean remoteSession(String sessionName) {
        // The prefix match ignores case: "rdp-Tcp#3" gives true, while "Console", a string shorter
        // than four characters, or null gives false.
        return sessionName != null && sessionName.regionMatches(true, 0, "RDP-", 0, 4);
    }

    private static String version() {
        Package pack = DisplayFacts.class.getPackage();
        String version = pack == null ? null : pack.getImplementationVersion();
        return version == null ? "" : version;
    }
}
