package bg.market.desktop.firststart;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Calls the restore-from-phone endpoints of the agent on this till.
 */
public interface RestorePhoneClient {

    /** {@code get} -- the agent's current state. */
    Result get();

    /** {@code start} -- starts a restore session; {@code ignoreLiveState} is sent as "force". */
    Result start(boolean ignoreLiveState);

    /** {@code resume} -- asks the agent to go on. */
    Result resume();

    /** The reply of one agent call. */
    record Result(int status, JsonNode body) {

        /** A 2xx answer. */
        public boolean ok() {
            // Integer division keeps the hundreds digit, so 204 gives 2 and 404 gives 4; the
            // unreachable status 0 is never ok.
            return status / 100 == 2;
        }

        /** The {@code code} field of the reply, or null. */
        public String code() {
            return body != null && body.hasNonNull("code") ? body.path("code").asText() : null;
        }

        /** The {@code message} field of the reply, or null. */
        public String message() {
            return body != null && body.hasNonNull("message") ? body.path("message").asText() : null;
        }

        /** The agent could not be reached at all. */
        public static Result unreachable() {
            // Status 0 marks that no HTTP answer came at all; the controller reads only this value
            // as unreachable.
            return new Result(0, null);
        }
    }

    /** The client for the agent on this till, on its configured port. */
    static RestorePhoneClient standard() {
        // The agent is always reached on the loopback address; only the port comes from the
        // setting, 8998 when it is not set.
        String url = "http://127.0.0.1:" + bg.market.desktop.RenamedSetting.integer("agentPort", 8998);
        java.net.http.HttpClient http = java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(3))
            .build();
        return new Standard(url, http);
    }

    /** Talks JSON over HTTP to the agent. */
    final class Standard implements RestorePhoneClient {

        private static final com.fasterxml.jackson.databind.ObjectMapper JSON = new com.fasterxml.jackson.databind.ObjectMapper();

        private static final String PATH = "/agent/till/restore-phone";

        private final String baseUrl;

        private final java.net.http.HttpClient http;

        Standard(String baseUrl, java.net.http.HttpClient http) {
            this.baseUrl = baseUrl;
            this.http = http;
        }

        @Override
        public Result get() {
            return send("GET", PATH, null);
        }

        @Override
        public Result start(boolean ignoreLiveState) {
            // Without force the body is an empty JSON object; force is never sent as false.
            return send("POST", PATH, ignoreLiveState ? java.util.Map.of("force", Boolean.TRUE) : java.util.Map.of());
        }

        @Override
        public Result resume() {
            return send("POST", PATH + "/resume", java.util.Map.of());
        }

        private Result send(String method, String path, Object body) {
            try {
                java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(java.net.URI.create(baseUrl + path))
                    .timeout(java.time.Duration.ofSeconds(10))
                    .header("Accept", "application/json")
                    .header("X-Market-Till", "1");
                if (body != null) {
                    builder.header("Content-Type", "application/json; charset=UTF-8");
                    builder.method(method, java.net.http.HttpRequest.BodyPublishers.ofString(
                        JSON.writeValueAsString(body), java.nio.charset.StandardCharsets.UTF_8));
                } else {
                    // A GET goes without a body or content type.
                    builder.method(method, java.net.http.HttpRequest.BodyPublishers.noBody());
                }
                java.net.http.HttpResponse<String> response = http.send(builder.build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString(java.nio.charset.StandardCharsets.UTF_8));
                String text = response.body();
                // An empty or blank reply becomes an empty object, so callers always get a node
                // for a status they received.
                JsonNode node = text == null || text.isBlank() ? JSON.createObjectNode() : JSON.readTree(text);
                return new Result(response.statusCode(), node);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Result.unreachable();
            } catch (java.io.IOException | RuntimeException e) {
                return Result.unreachable();
            }
        }
    }
}
