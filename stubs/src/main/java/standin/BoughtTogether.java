// Stands in for the statistics service ("Купувани заедно"), over ServicesStandIn's store: a count takes the bills
// completed since the last one as baskets (kept under /api/statistics/baskets), and the articles, an article's
// companions and the ranking of pairs are read from the counted baskets of the period asked.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BoughtTogether {

    private static final String BASKETS = "/api/statistics/baskets";
    private static final String STATE = "/api/statistics/state";
    private static final Pattern COMPANIONS = Pattern.compile("/api/statistics/bought-together/([^/]+)/companions");
    /** A basket with more articles says nothing of what goes together; it is left uncounted. */
    private static final int LARGEST = 100;
    /** The fewest baskets a pair of the ranking shares. */
    private static final int RANKED = 3;

    private final ServicesStandIn store;

    BoughtTogether(ServicesStandIn store) {
        this.store = store;
    }

    JsonNode answer(Call call) {
        Map<String, String> query = call.query();
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        Matcher companions = COMPANIONS.matcher(call.path());
        if (companions.matches()) return companions(companions.group(1), query.get("from"), query.get("to"), limit);
        return switch (call.path()) {
            case "/api/statistics/status" -> status();
            case "/api/statistics/count" -> count();
            case "/api/statistics/rebuild" -> {
                store.under(BASKETS).forEach(store::remove);
                store.remove(STATE);
                yield count();
            }
            case "/api/statistics/articles" -> {
                String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                ArrayNode rows = ServicesStandIn.JSON.createArrayNode();
                sales(baskets(query.get("from"), query.get("to"))).values().stream()
                        .filter(row -> row.path("articleName").asText().toLowerCase(Locale.ROOT).contains(q))
                        .sorted(Comparator.comparing((ObjectNode row) -> row.path("baskets").asLong()).reversed())
                        .limit(limit).forEach(rows::add);
                yield rows;
            }
            case "/api/statistics/pairs/ranking" -> ranking(query.get("from"), query.get("to"), limit);
            default -> null;
        };
    }

    /** Counts the bills completed since the last count: each becomes a basket of its articles and quantities. */
    private ObjectNode count() {
        ObjectNode state = store.get(STATE) instanceof ObjectNode kept ? kept : ServicesStandIn.JSON.createObjectNode();
        String through = state.path("countedThrough").asText("");
        int baskets = 0, pairs = 0, skipped = 0;
        for (String p : store.under("/api/sales")) {
            JsonNode sale = store.get(p);
            String completed = sale.path("completedAt").asText("");
            if (!sale.path("status").asText().equals("COMPLETED") || store.get(BASKETS + "/" + sale.path("id").asText()) != null) {
                continue;
            }
            Map<String, BigDecimal> articles = new LinkedHashMap<>();
            for (String l : store.under(p + "/lines")) {
                JsonNode line = store.get(l);
                if (!line.path("removed").asBoolean()) {
                    articles.merge(line.path("articleId").asText(), line.path("quantity").decimalValue(), BigDecimal::add);
                }
            }
            if (completed.compareTo(through) > 0) through = completed;
            if (articles.size() > LARGEST) {
                skipped++;
                continue;
            }
            ObjectNode basket = ServicesStandIn.JSON.createObjectNode().put("saleId", sale.path("id").asText())
                    .put("completedAt", completed);
            articles.forEach(basket.putObject("articles")::put);
            store.put(BASKETS + "/" + sale.path("id").asText(), basket);
            baskets++;
            pairs += articles.size() * (articles.size() - 1) / 2;
        }
        state.put("countedThrough", through.isEmpty() ? null : through).put("lastRunAt", Instant.now().toString());
        store.put(STATE, state);
        return ServicesStandIn.JSON.createObjectNode().put("baskets", baskets).put("pairs", pairs)
                .put("skippedLargeBaskets", skipped).put("countedThrough", state.path("countedThrough").asText(null))
                .putNull("error");
    }

    private ObjectNode status() {
        JsonNode state = store.get(STATE);
        List<JsonNode> baskets = baskets(null, null);
        java.util.Set<String> pairs = new java.util.HashSet<>();
        for (JsonNode basket : baskets) {
            List<String> ids = new ArrayList<>();
            basket.path("articles").fieldNames().forEachRemaining(ids::add);
            for (String a : ids) {
                for (String b : ids) {
                    if (a.compareTo(b) < 0) pairs.add(a + b);
                }
            }
        }
        return ServicesStandIn.JSON.createObjectNode().put("totalBaskets", baskets.size()).put("pairs", pairs.size())
                .put("countedThrough", state == null ? null : state.path("countedThrough").asText(null))
                .put("lastRunAt", state == null ? null : state.path("lastRunAt").asText(null))
                .putNull("lastError").put("running", false);
    }

    /** The counted baskets of the days from..to (all when not given). */
    private List<JsonNode> baskets(String from, String to) {
        List<JsonNode> baskets = new ArrayList<>();
        for (String p : store.under(BASKETS)) {
            JsonNode basket = store.get(p);
            String day = Markdowns.day(basket.get("completedAt"));
            if ((from == null || day.compareTo(from) >= 0) && (to == null || day.compareTo(to) <= 0)) baskets.add(basket);
        }
        return baskets;
    }

    /** Per article of the baskets: its quantity and the baskets it is in. */
    private Map<String, ObjectNode> sales(List<JsonNode> baskets) {
        Map<String, ObjectNode> rows = new LinkedHashMap<>();
        for (JsonNode basket : baskets) {
            basket.path("articles").properties().forEach(held -> add(rows, held.getKey(), held.getValue(), "baskets"));
        }
        return rows;
    }

    /** Adds the quantity and one basket to the article's row, the row made with its name and unit when new. */
    private void add(Map<String, ObjectNode> rows, String articleId, JsonNode quantity, String counter) {
        ObjectNode row = rows.computeIfAbsent(articleId, id -> {
            JsonNode article = store.get("/api/products/" + id);
            return ServicesStandIn.JSON.createObjectNode().put("articleId", id)
                    .put("articleName", article == null ? id : article.path("name").asText())
                    .put("unitOfMeasure", article == null ? null : article.path("unitOfMeasure").asText(null))
                    .put("quantity", BigDecimal.ZERO).put(counter, 0);
        });
        row.put("quantity", row.get("quantity").decimalValue().add(quantity.decimalValue()))
                .put(counter, row.get(counter).asLong() + 1);
    }

    /** The article's sales in the period with the articles bought in the same baskets, the most shared first. */
    private ObjectNode companions(String articleId, String from, String to, int limit) {
        List<JsonNode> baskets = baskets(from, to);
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode();
        Map<String, ObjectNode> with = new HashMap<>();
        for (JsonNode basket : baskets) {
            if (!basket.path("articles").has(articleId)) continue;
            basket.path("articles").properties().forEach(held -> {
                if (!held.getKey().equals(articleId)) add(with, held.getKey(), held.getValue(), "basketsTogether");
            });
        }
        answer.set("article", sales(baskets).get(articleId));
        if (answer.get("article") == null) {
            JsonNode article = store.need("/api/products/" + articleId);
            answer.putObject("article").put("articleId", articleId).put("articleName", article.path("name").asText())
                    .put("unitOfMeasure", article.path("unitOfMeasure").asText(null)).put("quantity", BigDecimal.ZERO)
                    .put("baskets", 0);
        }
        ArrayNode list = answer.putArray("companions");
        with.values().stream().sorted(Comparator.comparing((ObjectNode row) -> row.path("basketsTogether").asLong()).reversed())
                .limit(limit).forEach(list::add);
        return answer.put("totalBaskets", baskets.size())
                .put("message", list.isEmpty() ? "Няма сметки, в които „" + answer.path("article").path("articleName").asText()
                        + "“ е купен с друг артикул през този период." : null)
                .put("from", from).put("to", to).put("minBaskets", 1);
    }

    /** The pairs of articles in at least {@link #RANKED} baskets of the period, the most shared first. */
    private ArrayNode ranking(String from, String to, int limit) {
        Map<String, ObjectNode> pairs = new HashMap<>();
        for (JsonNode basket : baskets(from, to)) {
            List<Map.Entry<String, JsonNode>> held = new ArrayList<>(basket.path("articles").properties());
            held.sort(Map.Entry.comparingByKey());
            for (int i = 0; i < held.size(); i++) {
                for (int j = i + 1; j < held.size(); j++) {
                    var first = held.get(i);
                    var second = held.get(j);
                    ObjectNode pair = pairs.computeIfAbsent(first.getKey() + second.getKey(), key -> {
                        ObjectNode made = ServicesStandIn.JSON.createObjectNode();
                        describe(made, "first", first.getKey());
                        describe(made, "second", second.getKey());
                        return made.put("basketsTogether", 0);
                    });
                    pair.put("firstQuantity", pair.get("firstQuantity").decimalValue().add(first.getValue().decimalValue()))
                            .put("secondQuantity", pair.get("secondQuantity").decimalValue().add(second.getValue().decimalValue()))
                            .put("basketsTogether", pair.get("basketsTogether").asLong() + 1);
                }
            }
        }
        ArrayNode rows = ServicesStandIn.JSON.createArrayNode();
        pairs.values().stream().filter(pair -> pair.path("basketsTogether").asLong() >= RANKED)
                .sorted(Comparator.comparing((ObjectNode pair) -> pair.path("basketsTogether").asLong()).reversed())
                .limit(limit).forEach(rows::add);
        return rows;
    }

    private void describe(ObjectNode pair, String which, String articleId) {
        JsonNode article = store.get("/api/products/" + articleId);
        pair.put(which + "ArticleId", articleId).put(which + "ArticleName", article == null ? articleId : article.path("name").asText())
                .put(which + "UnitOfMeasure", article == null ? null : article.path("unitOfMeasure").asText(null))
                .put(which + "Quantity", BigDecimal.ZERO);
    }
}
