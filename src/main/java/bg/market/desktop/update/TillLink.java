package bg.market.desktop.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The till's side of the till–agent dialogue over HTTP. Every request carries
 * the till marker {@code X-Market-Till}.
 *
 * <p>Answers:
 * <ul>
 *   <li><b>{@code 200}</b> — {@link Reach#OK};</li>
 *   <li><b>{@code 5xx}</b>, no connection or any other failure — {@link Reach#UNREACHABLE};</li>
 *   <li><b>any other status</b> — {@link Reach#ABSENT}.</li>
 * </ul>
 */
public final class TillLink {

    /** Marker of the till, sent with every request. */
    public static final String TILL_HEADER = "X-Market-Till";

    public enum Reach {
        /** The agent answered with 200. */
        OK,
        /** The agent answered with neither 200 nor 5xx. */
        ABSENT,
        /** No connection or 5xx. */
        UNREACHABLE
    }

    /** The outcome of a request. */
    public record Reply<T>(Reach reach, T value) {
        static <T> Reply<T> ok(T value) { return new Reply<>(Reach.OK, value); }
        static <T> Reply<T> absent() { return new Reply<>(Reach.ABSENT, null); }
        static <T> Reply<T> unreachable() { return new Reply<>(Reach.UNREACHABLE, null); }
        public boolean ok() { return reach == Reach.OK; }
    }

    /** An update notice: {@code kind}, {@code at}, {@code version}, {@code security}, {@code canPostpone}. */
    public record Notice(String kind, Instant at, String version, boolean security, boolean canPostpone) {}

    /** The answer of {@code GET /agent/till/update}; {@code notice} and {@code licence} are {@code null}
     *  when the answer has no such block. */
    public record UpdateInfo(String current, String desktopVersion,
                             boolean desktopPending,
                             boolean updatingNow, String phase, int expectedSeconds, boolean holdRequested, String edition,
                             Notice notice, Licence licence) {}

    /** The licence of the account as reported by the agent. */
    public record Licence(boolean paid, LocalDate paidUntil, String reason, int daysLeft, String words, boolean chainAllowed, boolean wmsAllowed) {

        /** Constructor without {@code chainAllowed} (taken as {@code false}). */
        public Licence(boolean paid, LocalDate paidUntil, String reason, int daysLeft, String words) {
            // Passes on to the six-argument form, which then fills wmsAllowed, so both flags
            // default to false.
            this(paid, paidUntil, reason, daysLeft, words, false);
        }

        /** Constructor without {@code wmsAllowed} (taken as {@code false}). */
        public Licence(boolean paid, LocalDate paidUntil, String reason, int daysLeft, String words, boolean chainAllowed) {
            this(paid, paidUntil, reason, daysLeft, words, chainAllowed, false);
        }

        /** Paid, but with a reason set — running on grace. */
        public boolean inGrace() { return paid && reason != null; }
    }

    /** The agent's answer to a heartbeat. {@code expectedSeconds} — 0 when unknown;
     *  {@code helpTask} — a task for this till, if any; {@code helpSession} — a help session is running. */
    public record Beat(boolean holdRequested, boolean updatingNow, int expectedSeconds,
                       com.fasterxml.jackson.databind.JsonNode helpTask, boolean helpSession) {
        /** A beat carrying no task and no session. */
        public Beat(boolean holdRequested, boolean updatingNow, int expectedSeconds) {
            this(holdRequested, updatingNow, expectedSeconds, null, false);
        }
    }

    /** The agent's answer to the hold request: {@code expectedSeconds} — 0 = unknown. */
    public record Hold(boolean granted, int expectedSeconds) {}

    /** One till's report to {@code /agent/till/heartbeat}.
     * @param registerId the till the report is about */
    public record Heartbeat(String registerId, String screen, boolean openBill,
                            boolean paymentInProgress, boolean printing, boolean modal,
                            long idleSeconds, boolean dayClosed, String desktopVersion, long pid) {}

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String agentUrl;
    private final HttpClient http;

    /** Whether this till runs help tasks; sent with every heartbeat when true. */
    private volatile boolean helpTasks;

    public TillLink(String agentUrl) {
        // The 2 s connect timeout is separate from the per-request timeouts that send applies.
        this(agentUrl, HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build());
    }

    TillLink(String agentUrl, HttpClient http) {
        this.agentUrl = agentUrl;
        this.http = http;
    }

    /** Sets whether heartbeats announce that this till runs help tasks. */
    public void runsHelpTasks(boolean runs) {
        this.helpTasks = runs;
    }

    /** {@code GET /agent/till/update}. */
    public Reply<UpdateInfo> update() {
        Reply<JsonNode> reply = send("GET", "/agent/till/update", null);
        // Anything other than OK keeps its reach and drops the value, so callers can tell absent
        // apart from unreachable.
        return reply.ok() ? Reply.ok(updateInfo(reply.value())) : new Reply<>(reply.reach(), null);
    }

    /** {@code POST /agent/till/heartbeat}: the till's look + its version; the answer is a {@link Beat}. */
    public Reply<Beat> heartbeat(Heartbeat heartbeat) {
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("registerId", heartbeat.registerId());
        body.put("screen", heartbeat.screen());
        body.put("openBill", heartbeat.openBill());
        body.put("paymentInProgress", heartbeat.paymentInProgress());
        body.put("printing", heartbeat.printing());
        body.put("modal", heartbeat.modal());
        body.put("idleSeconds", heartbeat.idleSeconds());
        body.put("dayClosed", heartbeat.dayClosed());
        body.put("desktopVersion", heartbeat.desktopVersion());
        body.put("pid", heartbeat.pid());
        // Only when true.
        if (helpTasks) body.put("helpTasks", true);
        Reply<JsonNode> reply = send("POST", "/agent/till/heartbeat", body);
        if (!reply.ok()) {
            return new Reply<>(reply.reach(), null);
        }
        JsonNode read = reply.value();
        // path never returns null; a missing or non-object task becomes null, so callers only
        // check for null.
        com.fasterxml.jackson.databind.JsonNode task = read.path("helpTask");
        // Missing fields fall back to false or 0, so an empty 200 body, which reads as {}, means
        // nothing requested.
        return Reply.ok(new Beat(read.path("holdRequested").asBoolean(false),
                read.path("updatingNow").asBoolean(false),
                read.path("expectedSeconds").asInt(0),
                task.isObject() ? task : null,
                read.path("helpSession").asBoolean(false)));
    }

    /** {@code POST /agent/help/task-result} — the outcome of a help task.
     *  Returns whether the agent took it. */
    public boolean helpResult(String id, boolean ok, String message, java.util.Map<String, Object> data) {
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("id", id);
        body.put("ok", ok);
        body.put("message", message);
        // A null data map is sent as an empty object, never as JSON null.
        body.put("data", data == null ? java.util.Map.of() : data);
        return send("POST", "/agent/help/task-result", body).ok();
    }

    /** {@code POST /agent/help/device-lines}; returns how the agent answered. */
    public Reach helpDeviceLines(java.util.Map<String, Object> body) {
        return send("POST", "/agent/help/device-lines", body).reach();
    }

    /** {@code POST /agent/till/heartbeat} with {@code goodbye:true} — the till is shutting down. */
    public Reply<Beat> goodbye(String registerId, long pid) {
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("registerId", registerId);
        body.put("pid", pid);
        body.put("goodbye", true);
        Reply<JsonNode> reply = send("POST", "/agent/till/heartbeat", body);
        // A goodbye reply body is ignored; OK yields a neutral beat.
        return reply.ok() ? Reply.ok(new Beat(false, false, 0)) : new Reply<>(reply.reach(), null);
    }

    /** {@code POST /agent/till/hold {"held":true|false}} — asks for or gives back the update hold. */
    public Reply<Hold> hold(String registerId, long pid, boolean held) {
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("registerId", registerId);
        body.put("pid", pid);
        body.put("held", held);
        Reply<JsonNode> reply = send("POST", "/agent/till/hold", body);
        if (!reply.ok()) {
            return new Reply<>(reply.reach(), null);
        }
        return Reply.ok(new Hold(
                reply.value().path("granted").asBoolean(false),
                reply.value().path("expectedSeconds").asInt(0)));
    }

    /** {@code GET /agent/till/settings-package/restored} — a settings package restored by the agent, if any. */
    public Reply<JsonNode> restoredSettings() {
        // Read during startup, so the wait is kept short.
        return send("GET", "/agent/till/settings-package/restored", null, Duration.ofSeconds(2));
    }

    /** {@code POST /agent/till/settings-package/restored/applied} — tells the agent the restored
     *  package has been applied. */
    public boolean restoredApplied() {
        return send("POST", "/agent/till/settings-package/restored/applied", java.util.Map.of(),
                Duration.ofSeconds(3)).ok();
    }

    /** {@code POST /agent/till/settings-package} with a zip body; {@code true} exactly on {@code 200}. */
    public boolean settingsPackage(byte[] zip) {
        try {
            // Sent outside send(): a zip body and a discarded response, with a longer 10 s timeout
            // for the upload.
            HttpRequest request = HttpRequest.newBuilder(URI.create(agentUrl + "/agent/till/settings-package"))
                    .timeout(Duration.ofSeconds(10))
                    .header(TILL_HEADER, "1")
                    .header("Content-Type", "application/zip")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(zip))
                    .build();
            // Any status other than 200, including 5xx, gives false; this call does not tell
            // absent apart from unreachable.
            return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // --- internal ---

    /** Reads the answer of {@code /agent/till/update}. */
    static UpdateInfo updateInfo(JsonNode read) {
        JsonNode noticeNode = read.path("notice");
        Notice notice = noticeNode.isObject()
                ? new Notice(text(noticeNode, "kind"), instant(noticeNode.path("at")),
                        text(noticeNode, "version"), noticeNode.path("security").asBoolean(false),
                        noticeNode.path("canPostpone").asBoolean(false))
                : null;
        // A missing licence block reads as null, not as an unpaid account.
        JsonNode licenceNode = read.path("licence");
        // Missing flags read as false, so an older agent grants neither the chain nor the WMS
        // feature.
        Licence licence = licenceNode.isObject()
                ? new Licence(licenceNode.path("paid").asBoolean(false),
                        day(licenceNode.path("paidUntil")), text(licenceNode, "reason"),
                        licenceNode.path("daysLeft").asInt(0), text(licenceNode, "words"),
                        licenceNode.path("chainAllowed").asBoolean(false),
                        licenceNode.path("wmsAllowed").asBoolean(false))
                : null;
        return new UpdateInfo(text(read, "current"), text(read, "desktopVersion"),
                read.path("desktopPending").asBoolean(false),
                read.path("updatingNow").asBoolean(false), text(read, "phase"),
                read.path("expectedSeconds").asInt(0), read.path("holdRequested").asBoolean(false),
                text(read, "edition"), notice, licence);
    }

    /** {@code null} for an absent or malformed date, so a bad date does not break the rest of the read. */
    private static LocalDate day(JsonNode node) {
        try {
            // Only a non-blank text is parsed, e.g. "2024-01-31"; a number or a bad format gives
            // null.
            return node == null || !node.isTextual() || node.asText().isBlank() ? null : LocalDate.parse(node.asText());
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private Reply<JsonNode> send(String method, String path, Object body) {
        return send(method, path, body, Duration.ofSeconds(3));
    }

    /** Sends one request; a 200 with an empty body reads as an empty JSON object. */
    private Reply<JsonNode> send(String method, String path, Object body, Duration timeout) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(agentUrl + path))
                    .timeout(timeout)
                    .header("Accept", "application/json")
                    .header(TILL_HEADER, "1");
            if (body != null) {
                builder.header("Content-Type", "application/json; charset=UTF-8");
                builder.method(method, HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body), StandardCharsets.UTF_8));
            } else {
                builder.method(method, HttpRequest.BodyPublishers.noBody());
            }
            HttpResponse<String> response = http.send(builder.build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            int status = response.statusCode();
            if (status == 200) {
                String raw = response.body();
                // A blank 200 body becomes {}, so callers reading fields with path get their
                // defaults instead of failing.
                return Reply.ok(raw == null || raw.isBlank() ? JSON.createObjectNode() : JSON.readTree(raw));
            }
            // 5xx counts as unreachable; 4xx and other non-200 answers, such as 404 from an agent
            // without these paths, count as absent.
            return status >= 500 ? Reply.unreachable() : Reply.absent();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Reply.unreachable();
        } catch (Exception e) {
            // Serialisation, URI and parse errors all count as unreachable, so send never throws.
            return Reply.unreachable();
        }
    }

    private static String text(JsonNode node, String field) {
        // Missing and JSON null both give null, never the text "null".
        return node.hasNonNull(field) ? node.path(field).asText() : null;
    }

    /** An ISO-8601 instant; malformed text gives {@code null}, not an exception. */
    private static java.time.Instant instant(JsonNode node) {
        try {
            return node == null || node.isNull() || node.asText().isBlank()
                    ? null : java.time.Instant.parse(node.asText());
        } catch (RuntimeException malformed) {
            return null;
        }
    }
}
