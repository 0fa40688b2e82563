// Stands in for the shared article library the till's agent reaches (/agent/articles/..., /agent/catalog): a small
// list of approved articles, rows from the shops waiting for review and the suppliers the shops name, seeded from
// stubs/article-library.json (-Dstandin.library), and what this shop contributed; an article is looked up by its
// barcode, searched, saved, approved, rejected and revoked there. The agent answers the free edition, so this
// licence is no editor of the library. The same file holds the services' ready-made article groups.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ArticleLibrary {

    private static final String APPROVED = "/agent/articles/approved";
    private static final String REVIEW = "/agent/articles/review";
    private static final String FIRMS = "/agent/catalog/firms";
    /** The fields of a library article, with their names for what is missing; 3 of the first five make it whole. */
    private static final Map<String, String> FIELDS = new LinkedHashMap<>();

    static {
        FIELDS.put("name", "име");
        FIELDS.put("brand", "марка");
        FIELDS.put("weight", "тегло");
        FIELDS.put("percent", "процент");
        FIELDS.put("specification", "спецификация");
    }

    private final ServicesStandIn store;
    private boolean seeded;
    /** The ready-made groups, each with its subgroups and the words that place an article there. */
    private JsonNode readyGroups = ServicesStandIn.JSON.createArrayNode();

    ArticleLibrary(ServicesStandIn store) {
        this.store = store;
    }

    JsonNode answer(Call call) {
        if (!call.path().startsWith("/agent/articles/") && !call.path().equals("/agent/catalog")) return null;
        seed();
        JsonNode body = call.body();
        String q = call.query().getOrDefault("q", "");
        switch (call.method() + " " + call.path()) {
            case "GET /agent/articles/search": {
                ObjectNode answer = totals();
                ArrayNode results = answer.putArray("results");
                rows(APPROVED).stream().filter(a -> matches(a, q)).forEach(results::add);
                return answer;
            }
            case "GET /agent/articles/review": {
                ObjectNode answer = totals();
                Map<String, ArrayNode> byBarcode = new LinkedHashMap<>();
                for (ObjectNode row : rows(REVIEW)) {
                    if (!matches(row, q)) continue;
                    byBarcode.computeIfAbsent(row.path("barcode").asText(), code -> answer.withArray("groups")
                            .addObject().put("barcode", code).putArray("items")).add(missing(row));
                }
                answer.withArray("groups");
                return answer;
            }
            case "GET /agent/articles/editor":
                return ServicesStandIn.JSON.createObjectNode().put("editor", false);
            case "GET /agent/articles/words":
                return words();
            case "GET /agent/articles/lookup": {
                ObjectNode answer = ServicesStandIn.JSON.createObjectNode();
                ObjectNode found = approved(call.query().getOrDefault("barcode", ""));
                answer.put("found", found != null);
                return found == null ? answer : answer.set("article", found);
            }
            case "POST /agent/articles/save":
                return store.need(REVIEW + "/" + body.path("id").asText()).setAll(fields(body));
            case "POST /agent/articles/approve": {
                String code = body.path("barcode").asText();
                remove(REVIEW, code);
                remove(APPROVED, code);
                return store.post(APPROVED, fields(body).put("shops", 1));
            }
            case "POST /agent/articles/reject":
                if (store.remove(REVIEW + "/" + body.path("id").asText()) == null) throw ServicesStandIn.notFound(call.path());
                return totals();
            case "POST /agent/articles/revoke":
                remove(APPROVED, body.path("barcode").asText());
                return totals();
            case "POST /agent/articles/contribute":
                return contribute();
            case "GET /agent/catalog": {
                ArrayNode results = ServicesStandIn.JSON.createArrayNode();
                rows(FIRMS).stream().filter(f -> matches(f, q)).forEach(firm -> {
                    ObjectNode row = firm.deepCopy();
                    row.put("matchedByArticle", !matches(firm.deepCopy().without("articles"), q));
                    results.add(row);
                });
                return ServicesStandIn.JSON.createObjectNode().set("results", results);
            }
            default:
                return null;
        }
    }

    /** The brands of the approved articles. */
    List<String> brands() {
        seed();
        return rows(APPROVED).stream().map(a -> a.path("brand").asText()).filter(b -> !b.isBlank()).toList();
    }

    JsonNode readyGroups() {
        seed();
        return readyGroups;
    }

    /** The shop's articles that go into the library by themselves ({@code shared}) or not ({@code local}). */
    ArrayNode shopArticles(Map<String, String> query) {
        boolean shared = !"local".equals(query.get("filter"));
        ArrayNode list = ServicesStandIn.JSON.createArrayNode();
        for (String p : store.under("/api/products")) {
            JsonNode article = store.get(p);
            if (article.path("active").asBoolean() && matches(article, query.getOrDefault("q", ""))
                    && (card(article) != null && whole(card(article))) == shared) {
                list.add(article);
            }
        }
        return list;
    }

    /** Sends the shop's articles with one product barcode: whole ones are approved unless their barcode is, the rest wait for review. */
    private JsonNode contribute() {
        int accepted = 0;
        for (String p : store.under("/api/products")) {
            JsonNode article = store.get(p);
            ObjectNode card = article.path("active").asBoolean() ? card(article) : null;
            if (card == null || approved(card.path("barcode").asText()) != null) continue;
            for (ObjectNode row : rows(REVIEW)) {
                if (row.path("fromShopArticle").asText().equals(article.path("id").asText())) {
                    store.remove(REVIEW + "/" + row.path("id").asText());
                }
            }
            if (whole(card)) {
                store.post(APPROVED, card.put("shops", 1));
            } else {
                store.post(REVIEW, card.put("fromShopArticle", article.path("id").asText()));
            }
            accepted++;
        }
        return ServicesStandIn.JSON.createObjectNode().put("accepted", accepted);
    }

    /** The library card of a shop article, or null without exactly one product barcode or with a PLU code. */
    private ObjectNode card(JsonNode article) {
        JsonNode codes = article.path("barcodes");
        if (codes.size() != 1 || article.hasNonNull("pluCode") || !codes.get(0).asText().matches("[013-9]\\d{7}(\\d{5})?")) {
            return null;
        }
        ObjectNode card = ServicesStandIn.JSON.createObjectNode().put("barcode", codes.get(0).asText());
        for (String field : List.of("name", "brand", "percent", "specification", "displayName", "allergens", "composition",
                "weightUnit")) {
            if (article.hasNonNull(field)) card.put(field, article.get(field).asText());
        }
        if (article.hasNonNull("weight")) card.put("weight", article.get("weight").decimalValue().stripTrailingZeros().toPlainString());
        if (article.hasNonNull("storageTemperatureRegime")) card.set("storageTemperature", article.get("storageTemperatureRegime"));
        for (JsonNode id : article.path("groupIds")) {
            JsonNode group = store.get("/api/article-groups/" + id.asText());
            JsonNode parent = group == null ? null : store.get("/api/article-groups/" + group.path("parentId").asText());
            if (parent != null) {
                card.set("group", parent.get("name"));
                card.set("subgroup", group.get("name"));
            }
        }
        return card;
    }

    private static boolean whole(JsonNode card) {
        return FIELDS.keySet().stream().filter(field -> !card.path(field).asText().isBlank()).count() >= 3;
    }

    /** The row with the names of what it lacks. */
    private static ObjectNode missing(ObjectNode row) {
        ArrayNode missing = row.putArray("missing");
        FIELDS.forEach((field, name) -> {
            if (row.path(field).asText().isBlank()) missing.add(name);
        });
        if (row.path("group").asText().isBlank() || row.path("subgroup").asText().isBlank()) missing.add("група / подгрупа");
        return row;
    }

    /** How often each brand, product word and specification comes in the approved articles. */
    private JsonNode words() {
        ObjectNode words = ServicesStandIn.JSON.createObjectNode();
        ObjectNode brands = words.putObject("brands"), products = words.putObject("products"),
                specifications = words.putObject("specifications");
        for (ObjectNode a : rows(APPROVED)) {
            count(brands, a.path("brand").asText());
            count(specifications, a.path("specification").asText());
            String product = a.path("name").asText().toLowerCase(Locale.ROOT)
                    .replace(a.path("brand").asText().toLowerCase(Locale.ROOT), " ");
            for (String word : Articles.words(product)) {
                if (word.chars().allMatch(Character::isLetter)) count(products, word);
            }
        }
        return words;
    }

    private static void count(ObjectNode counts, String key) {
        if (!key.isBlank()) counts.put(key, counts.path(key).asInt() + 1);
    }

    private ObjectNode totals() {
        return ServicesStandIn.JSON.createObjectNode().put("approved", rows(APPROVED).size()).put("review", rows(REVIEW).size());
    }

    private ObjectNode approved(String barcode) {
        return rows(APPROVED).stream().filter(a -> a.path("barcode").asText().equals(barcode)).findFirst().orElse(null);
    }

    private void remove(String collection, String barcode) {
        for (ObjectNode row : rows(collection)) {
            if (row.path("barcode").asText().equals(barcode)) store.remove(collection + "/" + row.path("id").asText());
        }
    }

    private List<ObjectNode> rows(String collection) {
        List<ObjectNode> rows = new ArrayList<>();
        store.under(collection).forEach(p -> rows.add((ObjectNode) store.get(p)));
        return rows;
    }

    /** The fields of a library article sent by the program. */
    private static ObjectNode fields(JsonNode body) {
        ObjectNode fields = ServicesStandIn.JSON.createObjectNode();
        body.properties().forEach(e -> {
            if (!e.getKey().equals("id")) fields.set(e.getKey(), e.getValue());
        });
        return fields;
    }

    /** Whether every word asked is in the row's texts. */
    private static boolean matches(JsonNode row, String q) {
        String text = row.toString().toLowerCase(Locale.ROOT);
        return Articles.words(q).stream().allMatch(text::contains);
    }

    /** The seeded library, once. */
    private void seed() {
        if (seeded) return;
        seeded = true;
        Path file = Path.of(System.getProperty("standin.library", "stubs/article-library.json"));
        if (!Files.exists(file)) return;
        try {
            JsonNode seed = ServicesStandIn.JSON.readTree(file.toFile());
            seed.path("approved").forEach(a -> store.post(APPROVED, (ObjectNode) a.deepCopy()));
            seed.path("review").forEach(a -> store.post(REVIEW, (ObjectNode) a.deepCopy()));
            seed.path("firms").forEach(f -> store.post(FIRMS, (ObjectNode) f.deepCopy()));
            readyGroups = seed.path("readyGroups");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
