/*
 * Posts a report map as UTF-8 JSON to an HTTP endpoint on the local machine and tells the caller
 * whether it was accepted. standard() builds the URL from the agentPort setting, passing 8998 as
 * its default. send never throws and returns false on any failure.
 */
package bg.market.desktop.display;

import bg.market.desktop.RenamedSetting;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public final class DisplayReportSender {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String url;
    /**
     * Each sender has one client with a 3 second connect timeout. The whole request is further
     * bounded to 10 seconds in send.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .build();

    DisplayReportSender(String url) {
        this.url = url;
    }

    public static DisplayReportSender standard() {
        return new DisplayReportSender("http://127.0.0.1:"
                + RenamedSetting.integer("agentPort", 8998) + "/agent/till/display");
    }

    public boolean send(Map<String, Object> report) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("X-Market-Till", "1")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            JSON.writeValueAsString(report), StandardCharsets.UTF_8))
                    .build();
            // Any 2xx status counts as success: 204 / 100 is 2, so it gives true, while 302 gives
            // 3 and so false. The response body is discarded.
            return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() / 100 == 2;
        } catch (IOException | RuntimeException notSent) {
            return false;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the calling thread still sees the interruption after
            // the false result.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
