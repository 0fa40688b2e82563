// Stands in for the shop's services behind the gateway (/api/..., gateway port), their registry (Eureka's
// /eureka/apps, gateway port + 681) and database (a port that accepts connections, gateway port - 2647), and
// the till's local agent (/agent/..., agent port), all on 127.0.0.1. One in-memory store of JSON resources by
// path, seeded from stubs/seed.json; sign-in against the seed's users; what the services work out from what the
// till sent is in its parts (TillSums, BackOffice, SalesReports and the others asked in turn); the till's agent is in Agent.
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.ServicesStandIn
// (ports: args "gatewayPort agentPort" or -Dstandin.gatewayPort / -Dstandin.agentPort; seed: -Dstandin.seed).
package standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServicesStandIn {

    static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);
    /** The /api paths that answer before sign-in. */
    private static final Set<String> OPEN = Set.of("/api/auth/login", "/api/cluster/login-info", "/api/cluster/login-users");
    /** The services the registry lists, all stood in for here. */
    private static final List<String> SERVICES = List.of("discovery-server", "api-gateway", "inventory-service",
            "product-service", "user-service", "sales-service", "partner-service", "purchase-service",
            "notification-service", "statistics-service");
    /** A search over a collection: {@code .../search?q=}, {@code .../search/paged}, {@code .../search-by-...}. */
    private static final Pattern SEARCH = Pattern.compile("(.+)/[a-z-]*search[a-z-]*(/paged)?");
    /** The items of a collection with a field's value: {@code .../by-barcode/3800000000010}. */
    private static final Pattern BY = Pattern.compile("(.+)/by-([a-z]+)/([^/]+)");
    /** Lookups by a code answer one item; the other {@code by-} paths a list. */
    private static final Set<String> CODES = Set.of("barcode", "plu");
    /** The items of a collection in one state: {@code .../active}, {@code .../suppliers}, {@code .../pending}. */
    private static final Map<String, Predicate<JsonNode>> STATES = Map.of(
            "active", item -> item.path("active").asBoolean(), "suppliers", item -> item.path("supplier").asBoolean(),
            "pending", item -> item.path("status").asText().equals("PENDING"),
            "review", item -> item.path("status").asText().equals("IN_REVIEW"));
    /** A till layout by id, or a module's look: {@code /api/till-layouts/{id}}, {@code .../modules/{module}}. */
    private static final Pattern LOOK = Pattern.compile("/api/till-layouts/(modules/)?([^/]+)");

    /** One request: {@code user} is the signed-in user of its token, or null. A multipart body comes as an object of
     *  its fields, a file field as {fileName, contentType, bytes}; another body that is not JSON as its bytes. */
    record Call(String method, String path, Map<String, String> query, JsonNode body, ObjectNode user) {}

    /** One part of the services or the agent: its computed answer to a call, or null where it has none. An answer
     *  of bytes ({@link BinaryNode}) goes out as they are. */
    interface Part {
        JsonNode answer(Call call);

        /** Sees each call to the services that was answered, and its answer. */
        default void seen(Call call, JsonNode answer) {}
    }

    /** An answer other than 200, with the services' {@code message}. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, JsonNode> store = new LinkedHashMap<>();
    /** Collections seeded or posted to: they list, even when empty. */
    private final Set<String> collections = new HashSet<>();
    private final Map<String, ObjectNode> tokens = new HashMap<>();
    private final TillSums sums = new TillSums(this);
    private final BackOffice office = new BackOffice(this);
    private final SalesReports reports = new SalesReports(this);
    /** The parts, asked in turn; the first answer stands. */
    private final List<Part> parts = List.of(sums::answer, office::answer, reports::answer, new Articles(this),
            new TillBills(this), new Operations(this, office), new StockReports(this), new Settings(this),
            new Agent(this), new ControlAndStaff(this), new Planning(this), new FoodSafety(this));

    public static void main(String[] args) throws Exception {
        int gateway = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.gatewayPort", "8080"));
        int agent = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("standin.agentPort", "8998"));
        start(gateway, agent, Path.of(System.getProperty("standin.seed", "stubs/seed.json")));
        System.out.println("Services stand-in: gateway http://127.0.0.1:" + gateway + ", agent port " + agent
                + ", registry port " + (gateway + 681) + ", database port " + (gateway - 2647));
        Thread.currentThread().join();
    }

    /** Loads the seed and opens the four ports. */
    public static ServicesStandIn start(int gatewayPort, int agentPort, Path seed) throws IOException {
        ServicesStandIn standIn = new ServicesStandIn();
        standIn.seed(JSON.readTree(seed.toFile()));
        standIn.serve(gatewayPort, standIn::gateway);
        standIn.serve(agentPort, standIn::agent);
        standIn.serve(gatewayPort + 681, standIn::registry);
        ServerSocket database = new ServerSocket(gatewayPort - 2647, 50, InetAddress.getLoopbackAddress());
        Thread.ofVirtual().start(() -> {
            while (true) {
                try {
                    database.accept().close();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return standIn;
    }

    private void seed(JsonNode seed) {
        seed.properties().forEach(entry -> {
            if (entry.getValue().isArray()) {
                collections.add(entry.getKey());
                entry.getValue().forEach(item -> store.put(entry.getKey() + "/" + item.path("id").asText(), item));
            } else if (entry.getValue().isObject()) {
                store.put(entry.getKey(), entry.getValue());
            }
        });
    }

    private void serve(int port, Function<Call, JsonNode> route) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                int status = 200;
                JsonNode answer;
                try {
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    String path = exchange.getRequestURI().getPath().replaceAll("(.)/+$", "$1");
                    Map<String, String> query = new HashMap<>();
                    String raw = exchange.getRequestURI().getRawQuery();
                    for (String pair : raw == null ? new String[0] : raw.split("&")) {
                        String[] kv = pair.split("=", 2);
                        query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                    }
                    synchronized (this) {
                        ObjectNode user = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                        answer = route.apply(new Call(exchange.getRequestMethod(), path, query, body(type, body), user));
                    }
                } catch (Refusal refusal) {
                    status = refusal.status;
                    answer = JSON.createObjectNode().put("message", refusal.getMessage());
                } catch (IOException | RuntimeException e) {
                    status = e instanceof IOException ? 400 : 500;
                    answer = JSON.createObjectNode().put("message", String.valueOf(e.getMessage()));
                }
                byte[] out = answer == null ? new byte[0]
                        : answer instanceof BinaryNode bytes ? bytes.binaryValue() : JSON.writeValueAsBytes(answer);
                exchange.getResponseHeaders().set("Content-Type", answer instanceof BinaryNode
                        ? mediaType(out) : "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
                exchange.getResponseBody().write(out);
            }
        });
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
    }

    /** The request's body as JSON, multipart fields or bytes. */
    private static JsonNode body(String type, byte[] body) throws IOException {
        if (body.length == 0) return NullNode.getInstance();
        Matcher multipart = Pattern.compile("multipart/form-data;\\s*boundary=\"?([^\";]+)").matcher(type);
        if (!multipart.find()) {
            return type.contains("json") || body[0] == '{' || body[0] == '[' ? JSON.readTree(body) : BinaryNode.valueOf(body);
        }
        ObjectNode fields = JSON.createObjectNode();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + multipart.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
            if (end < 0 || !name.find()) continue;
            byte[] value = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (name.group(3) == null) {
                fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            } else {
                Matcher media = Pattern.compile("Content-Type: *([^\r\n]+)").matcher(part.substring(0, end));
                fields.putObject(name.group(1)).put("fileName", new String(name.group(3)
                        .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8))
                        .put("contentType", media.find() ? media.group(1) : "application/octet-stream").put("bytes", value);
            }
        }
        return fields;
    }

    /** The media type of an answer of bytes, from its first bytes. */
    private static String mediaType(byte[] bytes) {
        String head = new String(bytes, 0, Math.min(bytes.length, 4), StandardCharsets.ISO_8859_1);
        if (head.startsWith("%PDF")) return "application/pdf";
        if (head.startsWith("PK")) return "application/zip";
        if (head.startsWith("\u0089PNG")) return "image/png";
        if (head.startsWith("\u00ff\u00d8")) return "image/jpeg";
        return "application/octet-stream";
    }

    private JsonNode gateway(Call call) {
        if (call.path().equals("/api/auth/login")) {
            // The parts see each sign-in tried; a refused one with no answer.
            JsonNode signedIn = null;
            try {
                return signedIn = login(call.body());
            } finally {
                JsonNode answer = signedIn;
                parts.forEach(part -> part.seen(call, answer));
            }
        }
        if (call.path().startsWith("/api/") && !OPEN.contains(call.path()) && call.user() == null) {
            throw new Refusal(401, "Нужен е вход.");
        }
        JsonNode computed = computed(call);
        Matcher look = LOOK.matcher(call.path());
        if (computed == null && call.method().equals("PUT") && look.matches()) computed = look(call, look);
        JsonNode answer = computed != null ? computed : resource(call);
        parts.forEach(part -> part.seen(call, answer));
        return answer;
    }

    /** The first part's answer, or null. */
    private JsonNode computed(Call call) {
        for (Part part : parts) {
            JsonNode answer = part.answer(call);
            if (answer != null) return answer;
        }
        return null;
    }

    /** Keeps a saved look with its id or module, hash, size and who saved it when; 409 when saved over a newer one. */
    private JsonNode look(Call call, Matcher path) {
        JsonNode old = store.get(call.path());
        if (old != null && !old.path("sha256").asText().equals(call.body().path("baseSha256").asText())) {
            throw new Refusal(409, "Изгледът е променен междувременно - прочетете го отново.");
        }
        ObjectNode look = call.body().deepCopy();
        byte[] document = look.path("document").asText().getBytes(StandardCharsets.UTF_8);
        try {
            look.put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(document)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        look.put(path.group(1) == null ? "id" : "module", path.group(2)).put("sizeBytes", document.length)
                .put("updatedAt", Instant.now().toString()).put("updatedBy", call.user().path("fullName").asText())
                .put("updatedOn", look.path("till").asText(null));
        store.put(call.path(), look);
        return look;
    }

    private JsonNode agent(Call call) {
        JsonNode computed = computed(call);
        return computed != null ? computed : resource(call);
    }

    private JsonNode registry(Call call) {
        if (!call.path().equals("/eureka/apps")) throw notFound(call.path());
        ArrayNode apps = JSON.createArrayNode();
        // Each application gets one instance that holds only a status, unlike Eureka, whose
        // instances also give the host name, address and port.
        SERVICES.forEach(name -> apps.addObject().put("name", name.toUpperCase(Locale.ROOT))
                .putArray("instance").addObject().put("status", "UP"));
        return JSON.createObjectNode().set("applications", JSON.createObjectNode().set("application", apps));
    }

    private JsonNode login(JsonNode asked) {
        for (String path : under("/api/users")) {
            ObjectNode user = (ObjectNode) store.get(path);
            if (user.path("username").asText().equals(asked.path("username").asText()) && user.hasNonNull("password")
                    && user.path("password").asText().equals(asked.path("password").asText())) {
                long minutes = 480;
                String claims = JSON.createObjectNode().put("sub", user.path("id").asText())
                        .put("exp", Instant.now().getEpochSecond() + minutes * 60).toString();
                Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
                String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                        + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + UUID.randomUUID();
                tokens.put(token, user);
                return JSON.createObjectNode().put("token", token).put("expiresInMinutes", minutes)
                        .put("userId", user.path("id").asText()).put("username", user.path("username").asText())
                        .put("fullName", user.path("fullName").asText()).put("role", user.path("role").asText())
                        .put("defaultPassword", false);
            }
        }
        throw new Refusal(401, "Грешно потребителско име или парола.");
    }

    /** The store's own answer: POST to a collection, GET/PUT/PATCH/DELETE on a resource, GET on a collection. */
    private JsonNode resource(Call call) {
        String path = call.path();
        switch (call.method()) {
            case "POST":
                if (path.endsWith("/take")) {
                    // Takes what waits in the collection: it is answered once and leaves the store.
                    List<String> waiting = under(path.substring(0, path.length() - "/take".length()));
                    JsonNode taken = listed(waiting, call.query());
                    waiting.forEach(store::remove);
                    return taken;
                }
                return post(path, call.body().isObject() ? (ObjectNode) call.body().deepCopy() : JSON.createObjectNode());
            case "PUT":
            case "PATCH":
                JsonNode old = store.get(path);
                JsonNode doc = old instanceof ObjectNode kept && call.body() instanceof ObjectNode changes
                        ? kept.setAll(changes) : call.body();
                store.put(path, doc);
                return sums.view(path, doc);
            case "DELETE":
                if (store.remove(path) == null) throw notFound(path);
                store.keySet().removeIf(key -> key.startsWith(path + "/"));
                return null;
            default:
                if (store.containsKey(path)) return sums.view(path, store.get(path));
                List<String> found = items(path, call.query());
                if (found == null) throw notFound(path);
                Matcher by = BY.matcher(path);
                if (by.matches() && CODES.contains(by.group(2))) {
                    if (found.isEmpty()) throw notFound(path);
                    return sums.view(found.get(0), store.get(found.get(0)));
                }
                return listed(found, call.query());
        }
    }

    /** The paths of what a GET at {@code path} lists, or null when nothing was ever stored there. */
    private List<String> items(String path, Map<String, String> query) {
        Matcher search = SEARCH.matcher(path);
        Matcher by = BY.matcher(path);
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        Predicate<JsonNode> kept;
        String collection;
        if (search.matches()) {
            collection = search.group(1);
            kept = item -> mentions(item, q);
        } else if (by.matches()) {
            collection = by.group(1);
            String field = by.group(2), value = by.group(3);
            kept = item -> holds(item, field, value);
        } else if (STATES.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
            collection = path.substring(0, path.lastIndexOf('/'));
            kept = STATES.get(path.substring(path.lastIndexOf('/') + 1));
        } else {
            return under(path).isEmpty() && !collections.contains(path) ? null : under(path);
        }
        List<String> all = items(collection, query);
        return all == null ? null : all.stream().filter(item -> kept.test(store.get(item))).toList();
    }

    /** The items as a list, or as a {@code PagedResponse} when a page is asked for. */
    private JsonNode listed(List<String> paths, Map<String, String> query) {
        ArrayNode all = JSON.createArrayNode();
        paths.forEach(path -> all.add(sums.view(path, store.get(path))));
        return query.containsKey("page") ? paged(all, query) : all;
    }

    /** One page of the list as a {@code PagedResponse}. */
    static ObjectNode paged(ArrayNode all, Map<String, String> query) {
        int size = Integer.parseInt(query.getOrDefault("size", "20"));
        int from = Math.min(all.size(), Integer.parseInt(query.getOrDefault("page", "0")) * size);
        ArrayNode items = JSON.createArrayNode();
        for (int i = from; i < Math.min(all.size(), from + size); i++) items.add(all.get(i));
        ObjectNode page = JSON.createObjectNode().set("items", items);
        return page.put("hasMore", from + size < all.size()).put("totalCount", all.size());
    }

    /** Whether one of the node's values holds the text. */
    static boolean mentions(JsonNode node, String text) {
        if (!node.isContainerNode()) return node.asText().toLowerCase(Locale.ROOT).contains(text);
        for (JsonNode value : node) {
            if (mentions(value, text)) return true;
        }
        return false;
    }

    /** Whether the field (or its plural, id, ids or code form) holds the value. */
    private static boolean holds(JsonNode item, String field, String value) {
        for (String name : List.of(field, field + "s", field + "Id", field + "Ids", field + "Code")) {
            JsonNode held = item.path(name);
            if (held.isValueNode() && held.asText().equals(value)) return true;
            for (JsonNode one : held) {
                if (one.asText().equals(value)) return true;
            }
        }
        return false;
    }

    // ---- the store, for TillSums ----

    /** Stores the item under a new id in the collection and returns it. */
    ObjectNode post(String collection, ObjectNode item) {
        item.put("id", UUID.randomUUID().toString());
        if (!item.has("createdAt")) item.put("createdAt", Instant.now().toString());
        collections.add(collection);
        store.put(collection + "/" + item.get("id").asText(), item);
        return item;
    }

    JsonNode get(String path) {
        return store.get(path);
    }

    /** Stores the document at the path; a collection path given lists even when empty. */
    JsonNode put(String path, JsonNode doc) {
        store.put(path, doc);
        return doc;
    }

    JsonNode remove(String path) {
        return store.remove(path);
    }

    void collection(String path) {
        collections.add(path);
    }

    ObjectNode need(String path) {
        if (!(store.get(path) instanceof ObjectNode found)) throw notFound(path);
        return found;
    }

    /** The paths of the resources one level under {@code path}, in the order stored. */
    List<String> under(String path) {
        return store.keySet().stream()
                .filter(key -> key.startsWith(path + "/") && key.indexOf('/', path.length() + 1) < 0).toList();
    }

    static Refusal notFound(String path) {
        return new Refusal(404, "Не е намерено: " + path);
    }
}
