// Stands in for the till's local agent: status, licence, first start, backup, update and the till link, help,
// import and devices, kept as the agent's own state in this process (and the backup archives, help frames and
// settings packages in ~/market-agent). The licence stays the free edition: every key is refused. An update is
// offered when a newer till program stands in the installation's overlay folder (ProgramData/CTRL36/agent/app,
// ProgramData from the environment or -Dstandin.programData), as the till's own TillProgram reads it.
package standin;

import bg.market.desktop.update.TillProgram;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;
import standin.ServicesStandIn.Refusal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

final class Agent implements ServicesStandIn.Part {

    static final SecureRandom RANDOM = new SecureRandom();
    /** How long a restore-from-phone code stays open. */
    private static final Duration PHONE_CODE_LIFE = Duration.ofMinutes(10);

    private final ServicesStandIn store;
    private final AgentBackup backup;
    private final String installationId = "till-" + UUID.randomUUID().toString().substring(0, 8);
    /** The supplier's server as last given with a key. */
    private String server = "";
    private String licenceError;
    private Instant licenceChecked;
    /** The restore-from-phone session: state, qr, digits, expiresAt. */
    private final ObjectNode phone = ServicesStandIn.JSON.createObjectNode().put("state", "IDLE");
    /** The tills that beat, by their process id. */
    private final Map<Long, JsonNode> tills = new LinkedHashMap<>();
    /** The till program's version last reported, and the swaps seen since. */
    private String tillVersion;
    private final ArrayNode swaps = ServicesStandIn.JSON.createArrayNode();
    private final ObjectNode updateSettings = ServicesStandIn.JSON.createObjectNode().put("mode", "auto");
    private String installAccepted;
    private Instant lastCheck;
    /** Help: allowed until, mode, grant and frame token; frames received. */
    private final ObjectNode help = ServicesStandIn.JSON.createObjectNode().put("allowed", false);
    private int frames;
    /** The highest receipt number (УНП) reported for each fiscal device. */
    private final Map<String, Long> unp = new LinkedHashMap<>();
    /** The devices reported as confirmed or working. */
    private final ArrayNode devices = ServicesStandIn.JSON.createArrayNode();

    Agent(ServicesStandIn store) {
        this.store = store;
        this.backup = new AgentBackup(store);
    }

    /** The agent's own folder under the user's home (or -Dstandin.home). */
    static Path home(String... more) {
        Path dir = Path.of(System.getProperty("standin.home", System.getProperty("user.home")), "market-agent")
                .resolve(String.join("/", more));
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void seen(Call call, JsonNode answer) {
        backup.seen(call, answer);
    }

    @Override
    public JsonNode answer(Call call) {
        if (!call.path().startsWith("/agent/")) return null;
        String route = call.method() + " " + call.path().substring("/agent".length());
        if (route.startsWith("DELETE /remote/devices/")) {
            throw ServicesStandIn.notFound(call.path());
        }
        return switch (route) {
            case "GET /status" -> status();
            // This stub asks no supplier's server, so every key is refused with 400. The server
            // named in the body is still kept for status(), or the previous one if none is named.
            // The refusal text and time show there as lastError and lastChecked, while licensed
            // stays false with an empty feature list.
            case "POST /license" -> {
                server = call.body().path("server").asText(server);
                licenceChecked = Instant.now();
                licenceError = "Ключът не е приет: сървърът на доставчика не го потвърди - касата остава "
                        + "в безплатната версия.";
                throw new Refusal(400, licenceError);
            }
            case "POST /license/refresh" -> {
                licenceChecked = Instant.now();
                throw new Refusal(400, "Няма въведен лиценз за проверка - това е безплатната версия.");
            }
            case "GET /till/restore-phone" -> phone();
            case "POST /till/restore-phone" -> startPhone();
            case "POST /till/restore-phone/resume" -> phone();
            case "POST /backup/run" -> backup.run();
            case "GET /backup/code" -> ServicesStandIn.JSON.createObjectNode().put("code", backup.code());
            case "GET /backup/code/state" -> backup.codeState();
            case "POST /backup/code/confirm" -> backup.confirm();
            case "POST /backup/settings" -> {
                backup.settings(call.body());
                yield status();
            }
            case "GET /backup/server" -> throw new Refusal(403,
                    "Лицензът не включва архиви на сървъра - архивите остават само на тази каса.");
            case "POST /backup/restore" -> backup.restore(call.body());
            case "POST /remote", "GET /remote/ready" -> throw new Refusal(403,
                    "Лицензът не включва достъп от телефон извън магазина.");
            case "GET /remote/people" -> people();
            case "GET /till/update" -> tillUpdate();
            case "POST /till/heartbeat" -> heartbeat(call.body());
            // This stub never runs an update the till could be holding back, so the hold is
            // granted exactly as asked. It echoes the held flag, and expectedSeconds is fixed at
            // 0.
            case "POST /till/hold" -> ServicesStandIn.JSON.createObjectNode()
                    .put("granted", call.body().path("held").asBoolean()).put("expectedSeconds", 0);
            case "POST /till/settings-package" -> backup.settingsPackage(call.body());
            case "GET /till/settings-package/restored" -> throw new Refusal(404, "Няма възстановени настройки.");
            case "POST /update/check" -> {
                lastCheck = Instant.now();
                yield update();
            }
            case "POST /update/install" -> install();
            case "POST /update/settings" -> {
                updateSettings.put("mode", call.body().path("mode").asText("auto"))
                        .set("postponeUntil", call.body().path("postponeUntil"));
                yield updateSettings;
            }
            // The history holds only the swaps heartbeat() noticed, and each one is marked OK.
            // This stub never records a failed or rolled-back swap.
            case "GET /update/history" -> ServicesStandIn.JSON.createObjectNode().set("entries", swaps);
            case "GET /help/state" -> helpState();
            case "POST /help/allow" -> allowHelp(call.body());
            case "POST /help/stop" -> {
                help.removeAll();
                help.put("allowed", false);
                yield helpState();
            }
            case "POST /help/frame" -> frame(call.body());
            case "POST /import/extract" -> AgentImport.extract(call.body());
            case "POST /devices/unp" -> unp(call.body());
            case "POST /devices/confirmed", "POST /devices/working" -> {
                devices.add(call.body());
                yield ServicesStandIn.JSON.createObjectNode().put("kept", devices.size());
            }
            case "POST /devices/library" -> library();
            case "POST /devices/identify" -> identify(call.body());
            // The supplier approves drivers; there is none behind this agent, so none is approved.
            case "POST /devices/approvals" -> {
                ObjectNode answer = ServicesStandIn.JSON.createObjectNode();
                answer.putArray("approvals");
                yield answer;
            }
            default -> null;
        };
    }

    /** Everything the till's screens read of the agent. */
    private ObjectNode status() {
        // The devices array here is always empty, even after /devices/confirmed or
        // /devices/working has kept devices in this agent. Remote access is fixed as not licensed
        // and not enabled.
        ObjectNode status = ServicesStandIn.JSON.createObjectNode().put("licenseKeySet", false)
                .put("installationId", installationId).put("server", server);
        status.putObject("edition").put("paid", false);
        ObjectNode licence = status.putObject("license").put("licensed", false)
                .put("message", "Няма лиценз - безплатна версия.");
        licence.putArray("features");
        licence.put("lastError", licenceError).put("lastChecked", licenceChecked == null ? null : licenceChecked.toString());
        status.set("backup", backup.status());
        status.putObject("remote").put("licensed", false).put("enabled", false);
        status.putArray("devices");
        status.set("update", update());
        return status;
    }

    // ---- restore from the phone ----

    private ObjectNode phone() {
        if (phone.path("state").asText().equals("WAITING")
                && Instant.parse(phone.path("expiresAt").asText()).isBefore(Instant.now())) {
            phone.put("state", "EXPIRED").remove(java.util.List.of("qr", "digits"));
        }
        return phone;
    }

    /** A new session waits for a phone with a fresh code; a waiting one goes on. */
    private ObjectNode startPhone() {
        if (phone().path("state").asText().equals("WAITING")) return phone;
        String digits = String.format("%06d", RANDOM.nextInt(1_000_000));
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        phone.put("state", "WAITING").put("digits", digits)
                .put("qr", "ctrl36-restore:" + installationId + ":" + digits + ":"
                        + Base64.getUrlEncoder().withoutPadding().encodeToString(key))
                .put("expiresAt", Instant.now().plus(PHONE_CODE_LIFE).toString());
        return phone;
    }

    private ObjectNode people() {
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode();
        ArrayNode people = answer.putArray("people");
        for (String path : store.under("/api/users")) {
            JsonNode user = store.get(path);
            people.addObject().put("userId", user.path("id").asText()).put("fullName", user.path("fullName").asText())
                    .put("role", user.path("role").asText());
        }
        answer.putArray("phones");
        return answer;
    }

    // ---- update and the till link ----

    /** The newest till program in the overlay folder above the till's own, if any. */
    private Optional<Path> newer() {
        if (tillVersion == null) return Optional.empty();
        Path overlay = overlay();
        try (Stream<Path> dirs = Files.isDirectory(overlay) ? Files.list(overlay) : Stream.empty()) {
            return dirs.filter(dir -> Files.isRegularFile(dir.resolve(TillProgram.DESKTOP_JAR))
                            && version(dir) != null && TillProgram.compare(version(dir), tillVersion) > 0)
                    .max((a, b) -> TillProgram.compare(version(a), version(b)));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    static Path overlay() {
        return TillProgram.overlayRoot(System.getProperty("standin.programData", System.getenv("ProgramData")));
    }

    private static String version(Path dir) {
        try {
            return Files.isRegularFile(dir.resolve("version.txt"))
                    ? Files.readString(dir.resolve("version.txt")).strip() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The newer program the till is to swap to: offered at once, or once installed when updates are off
     *  or postponed; the agent points the installation at it (current.txt) when it offers it. */
    private Optional<String> offered() {
        Optional<String> newer = newer().map(Agent::version);
        String postpone = updateSettings.path("postponeUntil").asText("");
        boolean waits = updateSettings.path("mode").asText().equals("off")
                || !postpone.isBlank() && Instant.parse(postpone).isAfter(Instant.now())
                || updateSettings.path("mode").asText().equals("closedOnly")
                && tills.values().stream().noneMatch(beat -> beat.path("dayClosed").asBoolean());
        Optional<String> offer = newer.filter(v -> !waits || v.equals(installAccepted));
        offer.ifPresent(v -> newer().ifPresent(dir -> {
            try {
                Files.writeString(overlay().resolve("current.txt"), dir.getFileName().toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
        return offer;
    }

    private ObjectNode update() {
        Optional<String> prepared = newer().map(Agent::version);
        // This stub has no download step. A program counts as prepared as soon as an overlay
        // folder with the desktop jar and a higher version.txt appears, so the phase is only
        // WAITING or IDLE. The strategy is always S3, and stopsServices is always false.
        ObjectNode u = ServicesStandIn.JSON.createObjectNode().put("mode", updateSettings.path("mode").asText())
                .put("autoUpdates", !updateSettings.path("mode").asText().equals("off"))
                .put("phase", prepared.isPresent() ? "WAITING" : "IDLE").put("strategy", "S3")
                .put("stopsServices", false).put("canInstall", prepared.isPresent())
                .put("lastCheck", lastCheck == null ? null : lastCheck.toString());
        prepared.ifPresent(v -> u.put("prepared", v));
        if (tillVersion != null) u.put("current", tillVersion);
        if (!updateSettings.path("postponeUntil").asText("").isBlank()) {
            u.set("postponedUntil", updateSettings.path("postponeUntil"));
        }
        if (!swaps.isEmpty()) u.set("lastResult", swaps.get(swaps.size() - 1));
        return u;
    }

    private ObjectNode install() {
        installAccepted = newer().map(Agent::version)
                .orElseThrow(() -> new Refusal(409, "Няма свалена нова версия за инсталиране."));
        return ServicesStandIn.JSON.createObjectNode().put("accepted", true).put("version", installAccepted);
    }

    private ObjectNode tillUpdate() {
        Optional<String> offer = offered();
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode().put("current", tillVersion)
                .put("updatingNow", false).put("holdRequested", false).put("edition", "free");
        if (tillVersion != null) {
            answer.put("desktopVersion", offer.orElse(tillVersion)).put("desktopPending", offer.isPresent());
        }
        answer.putObject("licence").put("paid", false);
        return answer;
    }

    /** A till's beat: its look and version; a new version is a swap done. */
    private ObjectNode heartbeat(JsonNode beat) {
        long pid = beat.path("pid").asLong();
        if (beat.path("goodbye").asBoolean()) {
            tills.remove(pid);
        } else {
            tills.put(pid, beat);
            // A newer version beating is the till program swapped; the old one may still beat once.
            String version = beat.path("desktopVersion").asText(null);
            if (version != null && tillVersion != null && TillProgram.compare(version, tillVersion) > 0) {
                swaps.addObject().put("at", Instant.now().toString()).put("from", tillVersion).put("to", version)
                        .put("strategy", "S3").put("result", "OK");
            }
            if (version != null && (tillVersion == null || TillProgram.compare(version, tillVersion) > 0)) {
                tillVersion = version;
            }
        }
        // These flags are fixed in this stub. The beat's answer never asks a till to hold, never
        // says an update is running, and never names a help session, even while /help/allow has
        // granted help.
        return ServicesStandIn.JSON.createObjectNode().put("holdRequested", false).put("updatingNow", false)
                .put("expectedSeconds", 0).put("helpSession", false);
    }

    // ---- help ----

    private ObjectNode helpState() {
        if (help.path("allowed").asBoolean() && Instant.parse(help.path("until").asText()).isBefore(Instant.now())) {
            help.removeAll();
            help.put("allowed", false);
        }
        return help.deepCopy().put("supportReady", true).put("session", false).put("frames", frames)
                .without("frameToken");
    }

    private ObjectNode allowHelp(JsonNode asked) {
        byte[] token = new byte[18];
        RANDOM.nextBytes(token);
        help.put("allowed", true).put("mode", asked.path("mode").asText("view"))
                .put("until", Instant.now().plus(Duration.ofHours(asked.path("hours").asInt(1))).toString())
                .put("grantId", UUID.randomUUID().toString()).put("frameToken", HexFormat.of().formatHex(token));
        return helpState().put("frameToken", help.path("frameToken").asText());
    }

    /** A frame from the till while help is allowed: kept in ~/market-agent/help; more are wanted until it ends. */
    private ObjectNode frame(JsonNode body) {
        if (!helpState().path("allowed").asBoolean()
                || !body.path("token").asText("").equals(help.path("frameToken").asText())) {
            throw new Refusal(403, "Помощта не е разрешена.");
        }
        if (body.hasNonNull("frame")) {
            try {
                Files.write(home("help").resolve("last-frame.jpg"), Base64.getDecoder().decode(body.path("frame").asText()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            frames++;
        }
        help.put("noFrameReason", body.path("noFrameReason").asText(null));
        // Every accepted frame is answered with want true. Each decoded frame overwrites
        // last-frame.jpg, so only the newest one stays on disk, while frames counts all of them.
        return ServicesStandIn.JSON.createObjectNode().put("want", true);
    }

    // ---- devices ----

    private ObjectNode unp(JsonNode body) {
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode();
        ArrayNode floors = answer.putArray("floors");
        for (JsonNode device : body.path("floors")) {
            String serial = device.path("serial").asText();
            long last = unp.merge(serial, device.path("last").asLong(), Math::max);
            floors.addObject().put("serial", serial).put("last", last);
        }
        return answer;
    }

    /** The ways of the known models whose USB id the report names. */
    private ObjectNode identify(JsonNode report) {
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode();
        ArrayNode known = answer.putArray("known");
        for (JsonNode device : devices) {
            for (JsonNode way : device.path("ways")) {
                if (way.hasNonNull("vidPid") && report.toString().contains(way.path("vidPid").asText())) known.add(way);
            }
        }
        return answer.put("message", known.isEmpty() ? "Устройството не е в библиотеката на агента." : null);
    }

    /** The models of the devices reported here, with how many were paired and work. */
    private ObjectNode library() {
        Map<String, ObjectNode> models = new LinkedHashMap<>();
        for (JsonNode device : devices) {
            String maker = device.path("manufacturer").asText(""), model = device.path("model").asText("");
            ObjectNode m = models.computeIfAbsent(maker + "/" + model, key -> {
                ObjectNode made = ServicesStandIn.JSON.createObjectNode().put("key", key)
                        .put("manufacturer", maker).put("model", model).put("paired", 0).put("working", 0);
                made.putArray("ways");
                made.putArray("firmware");
                return made;
            });
            // Only paired is counted here. The working count stays 0 for every model, even for
            // devices reported through /devices/working, and firmware stays empty. The ways of
            // every device of a model are appended as they come, so repeats are kept.
            m.put("paired", m.path("paired").asInt() + 1);
            device.path("ways").forEach(((ArrayNode) m.path("ways"))::add);
        }
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode();
        answer.putArray("models").addAll(models.values());
        return answer;
    }
}
