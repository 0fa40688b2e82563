// Stands in for what the cluster, register, user and look services work out for the settings screens, over the
// data in ServicesStandIn's store: this till's group (itself, the peers it was given and the tills that joined it with
// its pairing code), replication status counted from the store, the pairing code, the sign-in list of users, operators
// with their password, lock and photo, cash reasons by direction, pictures of the layouts and named looks of a module.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;
import standin.ServicesStandIn.Refusal;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Settings implements ServicesStandIn.Part {

    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final Pattern USER = Pattern.compile("(/api/users/" + ID + ")/(password|unlock|photo)");
    private static final Pattern REPLICATION = Pattern.compile("/api/replication/([a-z]+)/status");
    private static final Pattern VARIANTS = Pattern.compile(
            "/api/till-layouts/modules/([^/]+)/variants(/(" + ID + "))?(/name|/activate)?");
    /** The store's collections each service keeps, for its replication status. */
    private static final Map<String, List<String>> SERVICES = Map.of(
            "product", List.of("/api/products", "/api/article-groups", "/api/tax-groups"),
            "inventory", List.of("/api/inventory/locations", "/api/inventory/stock-takes", "/api/inventory/transfers"),
            "partner", List.of("/api/partners"), "purchase", List.of("/api/purchase-invoices", "/api/purchase-orders"),
            "user", List.of("/api/users"), "sales", List.of("/api/sales", "/api/shifts"),
            "notification", List.of("/api/notifications"));
    /** How long a pairing code is valid. */
    private static final Duration CODE_LIFE = Duration.ofMinutes(10);
    private static final String CLUSTER = "/api/cluster", CODE = "/api/registers/pairing-code";

    private final ServicesStandIn store;
    private final SecureRandom random = new SecureRandom();

    Settings(ServicesStandIn store) {
        this.store = store;
    }

    @Override
    public JsonNode answer(Call call) {
        String path = call.path(), method = call.method();
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        Matcher m;
        if (path.equals("/api/cluster/login-users")) return loginUsers();
        if (path.startsWith("/agent/")) return null;
        if (path.equals("/api/cluster/info")) return info();
        if (path.equals("/api/cluster/secret-status")) {
            ArrayNode waiting = ServicesStandIn.JSON.createArrayNode();
            return ServicesStandIn.JSON.createObjectNode().put("epoch", cluster().path("epoch").asInt())
                    .putNull("notChanged").set("waiting", waiting);
        }
        if (path.equals("/api/cluster/removed-notice")) {
            // The notice of a till removed from its group; none while it was never removed.
            JsonNode notice = store.get(path);
            return notice == null ? NullNode.getInstance() : notice;
        }
        if (path.equals("/api/cluster/join") && method.equals("POST")) return join(call.body());
        if ((m = REPLICATION.matcher(path)).matches()) return replication(m.group(1));
        if (path.equals(CODE) && method.equals("GET")) return code(false);
        if (path.equals(CODE + "/regenerate")) return code(true);
        if (path.equals(CODE + "/location") && method.equals("PUT")) {
            return shown(code(false).put("locationId", call.body().path("locationId").asText()));
        }
        if (path.equals("/api/users") && method.equals("POST")) return user(newUser(call.body()));
        if ((m = USER.matcher(path)).matches()) return operator(call, m.group(1), m.group(2));
        if (path.equals("/api/cash-reasons") && method.equals("POST")) {
            return store.post(path, ((ObjectNode) call.body().deepCopy()).put("active", true).put("createdBy", by));
        }
        if (path.equals("/api/cash-reasons") && method.equals("GET")) return reasons(call.query());
        if (path.equals("/api/till-layouts/assets") && method.equals("POST")) return asset(call.body().path("file"));
        if (path.startsWith("/api/till-layouts/assets/") && method.equals("GET")) {
            return BinaryNode.valueOf(binary(store.need(path + "/file").path("bytes")));
        }
        if ((m = VARIANTS.matcher(path)).matches()) return variants(call, m, by);
        return null;
    }

    /** The users the sign-in screen offers; a password of digits alone is a PIN, and its length is given. */
    private JsonNode loginUsers() {
        ArrayNode users = ServicesStandIn.JSON.createArrayNode();
        for (String path : store.under("/api/users")) {
            JsonNode user = store.get(path);
            if (!user.path("active").asBoolean()) continue;
            String password = user.path("password").asText();
            ObjectNode shown = users.addObject().put("username", user.path("username").asText())
                    .put("fullName", user.path("fullName").asText()).put("role", user.path("role").asText());
            if (password.matches("[0-9]+")) shown.put("passwordLength", password.length());
        }
        return users;
    }

    /** The group of this till: kept once it is asked for. */
    private ObjectNode cluster() {
        if (!(store.get(CLUSTER) instanceof ObjectNode cluster)) {
            return (ObjectNode) store.put(CLUSTER, ServicesStandIn.JSON.createObjectNode()
                    .put("clusterId", UUID.randomUUID().toString()).put("epoch", 1).put("role", "first"));
        }
        return cluster;
    }

    private JsonNode info() {
        JsonNode till = store.need("/api/cluster/login-info");
        ObjectNode cluster = cluster();
        ObjectNode info = ServicesStandIn.JSON.createObjectNode().put("nodeId", till.path("nodeId").asText())
                .put("clusterId", cluster.path("clusterId").asText()).put("role", cluster.path("role").asText())
                .put("registerName", till.path("registerName").asText(null)).put("discoveryListening", false);
        ArrayNode peers = info.putArray("peers");
        for (String path : store.under("/api/cluster/peers")) {
            JsonNode peer = store.get(path);
            peers.addObject().put("nodeId", path.substring(path.lastIndexOf('/') + 1))
                    .put("address", peer.path("address").asText(null)).put("registerName", peer.path("registerName").asText(null));
        }
        info.putArray("discovered");
        return info;
    }

    /** A till joins this group with the pairing code it was shown; it is then one of the peers. */
    private JsonNode join(JsonNode asked) {
        ObjectNode code = code(false);
        if (!code.path("code").asText().equals(asked.path("code").asText().replace(" ", ""))) {
            throw new Refusal(400, "Кодът е грешен или е изтекъл.");
        }
        String name = asked.path("registerName").asText("Каса");
        String node = UUID.randomUUID().toString();
        store.put("/api/cluster/peers/" + node, ServicesStandIn.JSON.createObjectNode()
                .put("address", asked.path("address").asText(null)).put("registerName", name));
        store.remove(CODE);
        return ServicesStandIn.JSON.createObjectNode().put("clusterId", cluster().path("clusterId").asText())
                .put("registerName", name).put("peerCount", store.under("/api/cluster/peers").size())
                .put("dataReset", false).put("waiting", false).put("message", "Касата е в групата.");
    }

    /** What each service has replicated: its change count is what it holds, by kind; no peer waits. */
    private JsonNode replication(String service) {
        if (!SERVICES.containsKey(service)) throw ServicesStandIn.notFound("/api/replication/" + service);
        JsonNode till = store.need("/api/cluster/login-info");
        ObjectNode status = ServicesStandIn.JSON.createObjectNode().put("service", service)
                .put("nodeId", till.path("nodeId").asText()).put("clusterId", cluster().path("clusterId").asText())
                .put("clusterRole", cluster().path("role").asText()).put("logId", service);
        ObjectNode rows = status.putObject("authoredRows");
        long total = 0;
        for (String collection : SERVICES.get(service)) {
            int count = store.under(collection).size();
            rows.put(collection.substring(collection.lastIndexOf('/') + 1), count);
            total += count;
        }
        status.put("changeCount", total).put("authoredRowsTotal", total).put("waiting", 0).put("conflicts", 0)
                .put("pendingBinaries", 0).putNull("lastCycleAt").putNull("lastCycleError");
        status.putArray("peers");
        status.putArray("problems");
        return status;
    }

    /** The pairing code that is valid now: a new one when asked, or when the last one ran out. */
    private ObjectNode code(boolean renew) {
        JsonNode kept = store.get(CODE);
        if (!renew && kept != null && Instant.parse(kept.path("validUntil").asText()).isAfter(Instant.now())) {
            return shown((ObjectNode) kept);
        }
        ObjectNode code = ServicesStandIn.JSON.createObjectNode()
                .put("code", String.format("%06d", random.nextInt(1_000_000)))
                .put("validUntil", Instant.now().plus(CODE_LIFE).toString())
                .put("locationId", kept == null ? null : kept.path("locationId").asText(null));
        store.put(CODE, code);
        return shown(code);
    }

    private static ObjectNode shown(ObjectNode code) {
        return code.put("secondsRemaining", Math.max(0,
                Duration.between(Instant.now(), Instant.parse(code.path("validUntil").asText())).toSeconds()));
    }

    /** A new operator is active and signs in with the password given. */
    private ObjectNode newUser(JsonNode asked) {
        String username = asked.path("username").asText();
        for (String path : store.under("/api/users")) {
            if (store.get(path).path("username").asText().equalsIgnoreCase(username)) {
                throw new Refusal(409, "Потребителското име „" + username + "“ е заето.");
            }
        }
        return store.post("/api/users", ((ObjectNode) asked.deepCopy()).put("active", true).put("hasPhoto", false));
    }

    private JsonNode operator(Call call, String path, String action) {
        ObjectNode user = store.need(path);
        switch (action + " " + call.method()) {
            case "password PUT" -> user.put("password", call.body().path("newPassword").asText());
            case "unlock POST" -> user.putNull("lockedUntil");
            case "photo POST" -> {
                store.put(path + "/photo", call.body().path("file").deepCopy());
                user.put("hasPhoto", true);
            }
            case "photo GET" -> {
                return BinaryNode.valueOf(binary(store.need(path + "/photo").path("bytes")));
            }
            case "photo DELETE" -> {
                store.remove(path + "/photo");
                user.put("hasPhoto", false);
            }
            default -> {
                return null;
            }
        }
        return user(user);
    }

    /** A user as the services answer it: without the password. */
    private static JsonNode user(ObjectNode user) {
        return user.deepCopy().without("password");
    }

    /** The reasons of one direction; stopped ones only when asked for. */
    private JsonNode reasons(Map<String, String> query) {
        ArrayNode reasons = ServicesStandIn.JSON.createArrayNode();
        boolean all = Boolean.parseBoolean(query.get("includeInactive"));
        for (String path : store.under("/api/cash-reasons")) {
            JsonNode reason = store.get(path);
            if ((query.get("direction") == null || query.get("direction").equals(reason.path("direction").asText()))
                    && (all || reason.path("active").asBoolean())) {
                reasons.add(reason);
            }
        }
        return reasons;
    }

    /** A picture for the layouts: kept with its hash, type and size in pixels. */
    private JsonNode asset(JsonNode file) {
        byte[] bytes = binary(file.path("bytes"));
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) throw new Refusal(400, "Файлът не е картина.");
        // The id is a hash of the content, so the same picture is one asset.
        String sha256 = sha256(bytes);
        String id = UUID.nameUUIDFromBytes(("till-layout-asset:" + sha256).getBytes(StandardCharsets.UTF_8)).toString();
        store.collection("/api/till-layouts/assets");
        store.put("/api/till-layouts/assets/" + id + "/file", file.deepCopy());
        return store.put("/api/till-layouts/assets/" + id, ServicesStandIn.JSON.createObjectNode().put("id", id)
                .put("sha256", sha256).put("mediaType", file.path("contentType").asText()).put("width", image.getWidth())
                .put("height", image.getHeight()).put("sizeBytes", bytes.length).put("createdAt", Instant.now().toString()));
    }

    /** A module's named looks: listed, made, saved over, renamed, and put in use with the look they replace kept. */
    private JsonNode variants(Call call, Matcher m, String by) {
        String module = m.group(1), id = m.group(3), action = m.group(4);
        String collection = "/api/till-layouts/modules/" + module + "/variants";
        String look = store.get("/api/till-layouts/modules/" + module) == null ? null
                : store.get("/api/till-layouts/modules/" + module).path("sha256").asText();
        JsonNode body = call.body();
        if (id == null) {
            if (call.method().equals("GET")) {
                ArrayNode all = ServicesStandIn.JSON.createArrayNode();
                store.under(collection).forEach(path -> all.add(inUse(store.get(path), look)));
                return all;
            }
            if (!call.method().equals("POST")) return null;
            return inUse(store.post(collection, variant(module, body, by)
                    .put("name", body.path("name").asText()).put("createdBy", by)), look);
        }
        ObjectNode variant = store.need(collection + "/" + id);
        if (action == null && call.method().equals("PUT")) {
            if (!variant.path("sha256").asText().equals(body.path("baseSha256").asText())) {
                throw new Refusal(409, "Изгледът е променен междувременно - прочетете го отново.");
            }
            return inUse(variant.setAll(variant(module, body, by).put("baseSha256", variant.path("sha256").asText())), look);
        }
        if ("/name".equals(action)) return inUse(variant.put("name", body.path("name").asText()), look);
        if (!"/activate".equals(action)) return null;
        if (look != null && !look.equals(body.path("baseSha256").asText(null))) {
            throw new Refusal(409, "Изгледът в магазина е сменен междувременно.");
        }
        JsonNode backup = NullNode.getInstance();
        ObjectNode old = (ObjectNode) store.get("/api/till-layouts/modules/" + module);
        boolean kept = store.under(collection).stream().anyMatch(path -> store.get(path).path("sha256").asText().equals(look));
        if (old != null && !kept) {
            backup = store.post(collection, variant(module, old, by).put("name", "Преди „" + variant.path("name").asText() + "“")
                    .put("createdBy", by));
        }
        ObjectNode active = variant(module, variant, by).put("module", module).put("baseSha256", look);
        active.remove(List.of("name", "createdBy", "createdAt", "id"));
        store.put("/api/till-layouts/modules/" + module, active);
        ObjectNode activated = ServicesStandIn.JSON.createObjectNode().set("look", active);
        return activated.set("backup", backup.isNull() ? backup : inUse(backup, active.path("sha256").asText()));
    }

    /** A look's fields worked out from its document: hash, size, who saved it where and when. */
    private static ObjectNode variant(String module, JsonNode sent, String by) {
        byte[] document = sent.path("document").asText().getBytes(StandardCharsets.UTF_8);
        return ServicesStandIn.JSON.createObjectNode().put("module", module)
                .put("schemaVersion", sent.path("schemaVersion").asInt()).put("document", sent.path("document").asText())
                .put("sha256", sha256(document)).put("sizeBytes", document.length)
                .put("updatedAt", Instant.now().toString()).put("updatedBy", by)
                .put("updatedOn", sent.path("till").asText(sent.path("updatedOn").asText(null)));
    }

    private static JsonNode inUse(JsonNode variant, String look) {
        return ((ObjectNode) variant.deepCopy()).put("inUse", variant.path("sha256").asText().equals(look));
    }

    private static byte[] binary(JsonNode bytes) {
        try {
            return bytes.binaryValue();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
