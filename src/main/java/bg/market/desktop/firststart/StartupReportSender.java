/*
 * Posts a startup report to the local agent over loopback. It first parses the report and adds
 * `firstStart`, `tillVersion` and `agentReachable` fields. It returns true only for a 2xx status,
 * and any exception or other status counts as not sent.
 */
package bg.market.desktop.firststart;

import bg.market.desktop.RenamedSetting;
import bg.market.desktop.TillHome;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/// Sends the report to the local agent over loopback. This class holds no token; any failure or
/// non-2xx answer simply means "not sent".
public final class StartupReportSender implements StartupReport.Sender {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String url;
    private final Path firstStartDone;
    /**
     * This timeout limits only connecting. The whole request gets its own 30 s limit when it is
     * built.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .build();

    StartupReportSender(String url, Path firstStartDone) {
        this.url = url;
        this.firstStartDone = firstStartDone;
    }

    public static StartupReportSender standard() {
        return new StartupReportSender(
                "http://127.0.0.1:" + RenamedSetting.integer("agentPort", 8998) + "/agent/startup-report",
                TillHome.file("first-start.done"));
    }

    @Override
    public boolean send(String json) {
        try {
            // The cast requires a JSON object at the root; any other root throws
            // `ClassCastException`, which is caught below and returns false.
            ObjectNode envelope = (ObjectNode) JSON.readTree(json);
            // Stays true for as long as the `first-start.done` file is absent.
            envelope.put("firstStart", !Files.exists(firstStartDone));
            envelope.put("tillVersion", version());
            envelope.put("agentReachable", true);
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("X-Market-Till", "1")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(envelope), StandardCharsets.UTF_8))
                    .build();
            int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Integer division keeps only the status class, so 204 / 100 = 2 returns true and 301
            // / 100 = 3 returns false.
            return status / 100 == 2;
        } catch (IOException | RuntimeException notSent) {
            return false; // the caller keeps the file unmarked - the next start picks it up
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static String version() {
        Package pack = StartupReportSender.class.getPackage();
        String version = pack == null ? null : pack.getImplementationVersion();
        // Falls back to an empty string when there is no package or no Implementation-Version, so
        // the field is never null.
        return version == null ? "" : version;
    }
}
