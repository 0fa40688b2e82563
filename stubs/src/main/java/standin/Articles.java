// Stands in for what the product services work out for articles, groups, merges, photos and the shared article
// library, over the data in ServicesStandIn's store: an article's group names, photo, markup group and expiry kind
// in effect; its barcodes, bundles and free PLU codes; each change of its sale price kept in its price history;
// markup groups that reprice their members; merges of duplicates that move the barcodes to the article kept; name
// abbreviations, brands and similar names read from the stored articles. The shared library is in ArticleLibrary.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Articles implements ServicesStandIn.Part {

    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final String PRODUCTS = "/api/products";
    /** What is kept with one article: {@code /api/products/{id}/image}, {@code .../groups/{gid}}, .... */
    private static final Pattern OF_ARTICLE = Pattern.compile("(/api/products/(" + ID + "))(/([a-z-]+)(/([^/]+))?)?");
    private static final Pattern MARKUP = Pattern.compile("(/api/markup-groups/(" + ID + "))(/articles(/(" + ID + "))?)?");
    /** A search of the articles, of all or of one group's. */
    private static final Pattern SEARCH = Pattern.compile("/api/products(/by-group/(" + ID + "))?/search[a-z-]*(/paged)?");
    private static final Pattern MERGE_DONE = Pattern.compile("(/api/products/merges/" + ID + ")/done/([a-z]+)");
    /** The services a merge is finished in, as ArticleMerger steps through them. */
    private static final List<String> MERGE_SERVICES = List.of("inventory", "sales", "purchase", "statistics");
    private static final String HISTORY = "/api/products/price-history";
    private static final String BUNDLES = "/api/products/bundles";
    private static final String MERGES = "/api/products/merges";
    private static final String DISMISSALS = "/api/products/duplicate-dismissals";
    private static final String ABBREVIATIONS = "/api/name-abbreviations";
    private static final String SUPPLIER_NAMES = "/api/products/supplier-names";
    private static final int PLU_MAX = 99999;
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final ServicesStandIn store;
    private final ArticleLibrary library;
    /** The sale price of each article as last seen, to keep each change in its history. */
    private final Map<String, BigDecimal> prices = new HashMap<>();

    Articles(ServicesStandIn store) {
        this.store = store;
        this.library = new ArticleLibrary(store);
        for (String collection : List.of(BUNDLES, MERGES, DISMISSALS, ABBREVIATIONS, SUPPLIER_NAMES, HISTORY)) {
            store.collection(collection);
        }
    }

    @Override
    public JsonNode answer(Call call) {
        if (call.path().startsWith("/agent/")) return library.answer(call);
        String path = call.path();
        String method = call.method();
        JsonNode body = call.body();
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        String now = Instant.now().toString();
        Map<String, String> query = call.query();
        Matcher m;
        if ((m = OF_ARTICLE.matcher(path)).matches()) return ofArticle(call, m, by, now);
        if ((m = Pattern.compile("/api/inventory/articles/(" + ID + ")/stock-settings").matcher(path)).matches()) {
            ObjectNode kept = store.get(path) instanceof ObjectNode old ? old : ServicesStandIn.JSON.createObjectNode();
            if (method.equals("PUT")) kept.setAll((ObjectNode) body);
            kept.put("articleId", m.group(1));
            kept.set("effectiveMin", kept.get("minQuantity"));
            kept.set("effectiveMax", kept.get("maxQuantity"));
            if (method.equals("PUT")) store.put(path, kept);
            return kept;
        }
        if ((m = MARKUP.matcher(path)).matches()) return markupGroup(call, m, by);
        if ((m = MERGE_DONE.matcher(path)).matches()) {
            ObjectNode merge = store.need(m.group(1));
            ArrayNode done = (ArrayNode) merge.path("doneServices");
            if (!done.toString().contains("\"" + m.group(2) + "\"")) done.add(m.group(2));
            return merge.put("complete", MERGE_SERVICES.stream().allMatch(s -> done.toString().contains("\"" + s + "\"")));
        }
        boolean get = method.equals("GET"), post = method.equals("POST");
        Matcher search = SEARCH.matcher(path);
        if (get && search.matches()) {
            // A deleted (inactive) article is no longer found, unless asked for.
            String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            boolean inactive = Boolean.parseBoolean(query.get("includeInactive"));
            ArrayNode found = ServicesStandIn.JSON.createArrayNode();
            articles(a -> (inactive || a.path("active").asBoolean()) && ServicesStandIn.mentions(a, q)
                    && (search.group(2) == null || a.path("groupIds").toString().contains("\"" + search.group(2) + "\"")))
                    .forEach(a -> found.add(filled(a)));
            return query.containsKey("page") ? ServicesStandIn.paged(found, query) : found;
        }
        if (get && path.equals("/api/markup-groups")) {
            ArrayNode groups = ServicesStandIn.JSON.createArrayNode();
            store.under(path).forEach(p -> groups.add(counted((ObjectNode) store.get(p))));
            return groups;
        }
        if (post && path.equals("/api/markup-groups")) return counted(store.post(path, (ObjectNode) body.deepCopy()));
        if (post && path.equals(MERGES)) return merge(body, by, now);
        if (get && path.equals(MERGES)) return list(MERGES, within(query, "mergedAt"));
        if (get && path.equals(MERGES + "/unfinished")) return list(MERGES, merge -> !merge.path("complete").asBoolean());
        if (get && path.equals(MERGES + "/late-moves")) return list(MERGES + "/late-moves", within(query, "movedAt"));
        if (post && path.equals(DISMISSALS)) {
            ObjectNode dismissal = ServicesStandIn.JSON.createObjectNode();
            dismissal.set("firstArticleId", body.get("firstArticleId"));
            dismissal.set("secondArticleId", body.get("secondArticleId"));
            return store.post(path, dismissal.put("dismissedBy", body.path("dismissedBy").asText(by)).put("dismissedAt", now));
        }
        if (get && path.startsWith(HISTORY + "/by-article/")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            return ServicesStandIn.paged(newestFirst(list(HISTORY, change -> change.path("articleId").asText().equals(id))), query);
        }
        if (get && path.equals(HISTORY)) return newestFirst(list(HISTORY, within(query, "changedAt")));
        if (get && path.startsWith("/api/products/plu/")) return freePlu(path);
        if (get && path.equals("/api/products/brands")) return brands();
        if (get && path.equals("/api/products/similar")) {
            return similar(query.getOrDefault("name", ""), Integer.parseInt(query.getOrDefault("limit", "10")));
        }
        if (get && path.equals("/api/products/awaiting-completion")) {
            return list(PRODUCTS, a -> a.path("active").asBoolean() && a.path("awaitingCompletion").asBoolean());
        }
        if (get && path.equals("/api/products/labels-to-print")) {
            // An active article whose sale price differs from the one its last label was printed with.
            return list(PRODUCTS, a -> a.path("active").asBoolean() && a.hasNonNull("salePrice")
                    && (!a.hasNonNull("labelPrice") || a.get("labelPrice").decimalValue().compareTo(a.get("salePrice").decimalValue()) != 0));
        }
        if (post && path.equals("/api/products/labels-printed")) {
            for (JsonNode item : body.path("items")) {
                if (store.get(PRODUCTS + "/" + item.path("articleId").asText()) instanceof ObjectNode article) {
                    article.set("labelPrice", item.get("salePrice"));
                }
            }
            return ServicesStandIn.JSON.createObjectNode();
        }
        if (post && path.equals(ABBREVIATIONS)) {
            ObjectNode rule = ((ObjectNode) body.deepCopy()).put("createdBy", by).put("updatedAt", now);
            if (!rule.hasNonNull("active")) rule.put("active", true);
            return store.post(path, rule);
        }
        if (method.equals("PUT") && path.matches(ABBREVIATIONS + "/" + ID)) {
            ObjectNode rule = store.need(path).setAll((ObjectNode) body);
            if (!rule.hasNonNull("active")) rule.put("active", true);
            return rule.put("updatedAt", now);
        }
        if (get && path.equals(ABBREVIATIONS + "/apply")) return shortened(query.getOrDefault("name", ""));
        if (get && path.equals("/api/article-groups/place")) {
            ObjectNode place = place(query.getOrDefault("name", ""));
            if (place == null) throw ServicesStandIn.notFound(path);
            return place;
        }
        if (get && path.equals("/api/article-groups/suggestions")) return suggestions();
        if (post && path.equals("/api/article-groups/place")) {
            int placed = 0;
            ArrayNode refused = ServicesStandIn.JSON.createArrayNode();
            for (JsonNode placement : body) {
                if (!(store.get(PRODUCTS + "/" + placement.path("articleId").asText()) instanceof ObjectNode article)
                        || store.get("/api/article-groups/" + placement.path("groupId").asText()) == null) {
                    refused.add(placement.path("articleId").asText() + ": няма такъв артикул или група");
                    continue;
                }
                ArrayNode ids = article.putArray("groupIds");
                ids.add(placement.get("groupId"));
                if (placement.hasNonNull("subgroupId")) ids.add(placement.get("subgroupId"));
                filled(article);
                placed++;
            }
            ObjectNode answer = ServicesStandIn.JSON.createObjectNode().put("placed", placed);
            return answer.set("refused", refused);
        }
        if ((get && path.equals("/api/article-groups/retire-old/preview")) || (post && path.equals("/api/article-groups/retire-old"))) {
            return retireOld(post);
        }
        if (get && path.equals("/api/products/classify")) return classified(query.getOrDefault("name", ""));
        if (get && path.equals("/api/products/conflicts")) return conflicts();
        if (get && path.equals("/api/products/library")) return ServicesStandIn.paged(library.shopArticles(query), query);
        return null;
    }

    /** What is kept with one article: its photo, groups, barcodes, bundles, state and the rest. */
    private JsonNode ofArticle(Call call, Matcher m, String by, String now) {
        String method = call.method();
        JsonNode body = call.body();
        String what = m.group(4), which = m.group(6);
        if (what == null) {
            if (!method.equals("DELETE")) return null;
            // Deleting keeps the article, inactive, with its history.
            return filled(store.need(m.group(1)).put("active", false).put("deletedBy", by).put("deletedAt", now));
        }
        if (!(store.get(m.group(1)) instanceof ObjectNode article)) return null;
        switch (what + " " + method + (which == null ? "" : " one")) {
            case "image POST":
                try {
                    store.put(m.group(1) + "/image", BinaryNode.valueOf(body.path("file").path("bytes").binaryValue()));
                } catch (IOException e) {
                    throw new ServicesStandIn.Refusal(400, "Снимката не се прочете.");
                }
                return filled(article);
            case "image GET":
                if (!(store.get(m.group(1) + "/image") instanceof BinaryNode photo)) throw ServicesStandIn.notFound(call.path());
                return photo;
            case "image DELETE":
                store.remove(m.group(1) + "/image");
                return filled(article);
            case "groups POST one", "groups DELETE one": {
                ArrayNode ids = ids(article);
                for (int i = ids.size() - 1; i >= 0; i--) {
                    if (ids.get(i).asText().equals(which)) ids.remove(i);
                }
                if (method.equals("POST")) ids.add(store.need("/api/article-groups/" + which).get("id"));
                return filled(article);
            }
            case "barcodes POST", "barcodes PUT one", "barcodes DELETE one": {
                ArrayNode codes = article.withArray("barcodes");
                String code = body.path("code").asText(null);
                if (code != null) {
                    for (String p : store.under(PRODUCTS)) {
                        if (!p.equals(m.group(1)) && store.get(p).path("barcodes").toString().contains("\"" + code + "\"")) {
                            throw new ServicesStandIn.Refusal(409, "Баркодът " + code + " е на „"
                                    + store.get(p).path("name").asText() + "“.");
                        }
                    }
                }
                int at = codes.size();
                for (int i = 0; i < codes.size(); i++) {
                    if (codes.get(i).asText().equals(which)) at = i;
                }
                if (which != null && at == codes.size()) throw ServicesStandIn.notFound(call.path());
                if (method.equals("POST") && !codes.toString().contains("\"" + code + "\"")) codes.add(code);
                if (method.equals("PUT")) codes.set(at, code);
                if (method.equals("DELETE")) codes.remove(at);
                return filled(article);
            }
            case "reactivate POST":
                return filled(article.put("active", true).put("reactivatedBy", body.path("changedBy").asText(by)));
            case "expiry-date-type PUT":
                article.set("expiryDateType", body.get("expiryDateType"));
                return filled(article);
            case "bundles GET":
                return list(BUNDLES, b -> b.path("parentArticleId").asText().equals(article.path("id").asText()));
            case "bundles POST": {
                ObjectNode bundle = ((ObjectNode) body.deepCopy()).put("active", true);
                bundle.set("parentArticleId", article.get("id"));
                return store.post(BUNDLES, bundle);
            }
            case "supplier-names GET":
                return list(SUPPLIER_NAMES, n -> n.path("articleId").asText().equals(article.path("id").asText()));
            case "stack GET":
                return stack(article);
            default:
                return null;
        }
    }

    /** A markup group, its members, a member taken in or let go. */
    private JsonNode markupGroup(Call call, Matcher m, String by) {
        String method = call.method();
        ObjectNode group = store.need(m.group(1));
        String id = m.group(2);
        if (m.group(3) == null) {
            if (method.equals("PUT")) {
                group.setAll((ObjectNode) call.body());
                if (call.body().path("applyNow").asBoolean()) {
                    members(id).forEach(a -> reprice(a, group, by));
                }
                return counted(group);
            }
            if (method.equals("DELETE")) {
                for (ObjectNode a : members(id)) a.remove(List.of("markupGroupId", "pendingMarkupPercent"));
                store.remove(m.group(1));
                return null;
            }
            return counted(group);
        }
        if (method.equals("GET")) {
            ArrayNode list = ServicesStandIn.JSON.createArrayNode();
            members(id).forEach(a -> list.add(filled(a)));
            return list;
        }
        if (method.equals("DELETE")) {
            ObjectNode a = store.need(PRODUCTS + "/" + m.group(5));
            a.remove(List.of("markupGroupId", "pendingMarkupPercent"));
            return filled(a);
        }
        int added = 0, now = 0, waiting = 0;
        for (JsonNode articleId : call.body().path("articleIds")) {
            ObjectNode a = store.need(PRODUCTS + "/" + articleId.asText());
            a.put("markupGroupId", id);
            added++;
            BigDecimal wanted = wanted(a, group);
            if (call.body().path("applyNow").asBoolean() || same(wanted, a.get("markupPercent"))) {
                reprice(a, group, call.body().path("changedBy").asText(by));
                now++;
            } else {
                a.put("pendingMarkupPercent", wanted);
                waiting++;
            }
        }
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode();
        answer.set("group", counted(group));
        return answer.put("added", added).put("repricedNow", now).put("waitingForDelivery", waiting);
    }

    /** The markup the group's rule gives the article: its exact percent, or the article's own held in the limits. */
    private static BigDecimal wanted(JsonNode article, JsonNode group) {
        if (group.hasNonNull("markupPercent")) return group.get("markupPercent").decimalValue();
        BigDecimal own = article.path("markupPercent").decimalValue();
        if (group.hasNonNull("minMarkupPercent")) own = own.max(group.get("minMarkupPercent").decimalValue());
        if (group.hasNonNull("maxMarkupPercent")) own = own.min(group.get("maxMarkupPercent").decimalValue());
        return own;
    }

    /** Sets the article's markup by the group's rule and its sale price from its purchase price, keeping the change. */
    private void reprice(ObjectNode article, JsonNode group, String by) {
        BigDecimal markup = wanted(article, group);
        article.remove("pendingMarkupPercent");
        article.put("markupPercent", markup).put("priceManual", false);
        if (article.hasNonNull("purchasePrice")) {
            article.put("salePrice", article.get("purchasePrice").decimalValue().multiply(markup.add(HUNDRED))
                    .movePointLeft(2).setScale(2, RoundingMode.HALF_UP));
        }
        String path = PRODUCTS + "/" + article.path("id").asText();
        kept(path, article, by, "Процентна група „" + group.path("name").asText() + "“");
    }

    /** The group with its rule and counts of members and of those waiting for a delivery. */
    private ObjectNode counted(ObjectNode group) {
        List<ObjectNode> members = members(group.path("id").asText());
        return group.put("rule", rule(group)).put("articleCount", members.size())
                .put("pendingCount", members.stream().filter(a -> a.hasNonNull("pendingMarkupPercent")).count());
    }

    private static String rule(JsonNode group) {
        if (group.hasNonNull("markupPercent")) return percent(group.get("markupPercent")) + " %";
        String min = group.hasNonNull("minMarkupPercent") ? percent(group.get("minMarkupPercent")) : null;
        String max = group.hasNonNull("maxMarkupPercent") ? percent(group.get("maxMarkupPercent")) : null;
        if (min != null && max != null) return "от " + min + " до " + max + " %";
        return min != null ? "поне " + min + " %" : max != null ? "до " + max + " %" : "без правило";
    }

    private static String percent(JsonNode value) {
        return value.decimalValue().stripTrailingZeros().toPlainString().replace('.', ',');
    }

    private List<ObjectNode> members(String groupId) {
        List<ObjectNode> members = new ArrayList<>();
        for (String p : store.under(PRODUCTS)) {
            if (store.get(p) instanceof ObjectNode a && a.path("markupGroupId").asText().equals(groupId)) members.add(a);
        }
        return members;
    }

    /** Merges two articles: the kept one takes the other's barcodes, the other is deactivated. */
    private JsonNode merge(JsonNode body, String by, String now) {
        ObjectNode kept = store.need(PRODUCTS + "/" + body.path("keepId").asText());
        ObjectNode merged = store.need(PRODUCTS + "/" + body.path("mergedId").asText());
        ArrayNode codes = kept.withArray("barcodes");
        int moved = 0;
        for (JsonNode code : merged.path("barcodes")) {
            if (!codes.toString().contains("\"" + code.asText() + "\"")) {
                codes.add(code.asText());
                moved++;
            }
        }
        merged.putArray("barcodes");
        merged.put("active", false).set("mergedInto", kept.get("id"));
        ObjectNode merge = ServicesStandIn.JSON.createObjectNode();
        merge.set("keptArticleId", kept.get("id"));
        merge.set("keptName", kept.get("name"));
        merge.set("mergedArticleId", merged.get("id"));
        merge.set("mergedName", merged.get("name"));
        merge.put("mergedBy", body.path("mergedBy").asText(by)).put("mergedAt", now).put("complete", false)
                .put("summary", "баркодове преместени: " + moved).putArray("doneServices");
        return store.post(MERGES, merge);
    }

    /** The other active articles of the same product name, with what differs. */
    private JsonNode stack(JsonNode article) {
        String product = article.path("productName").asText(article.path("name").asText()).toLowerCase(Locale.ROOT);
        ArrayNode stack = ServicesStandIn.JSON.createArrayNode();
        for (ObjectNode other : articles(a -> a.path("active").asBoolean() && !a.path("id").equals(article.path("id"))
                && a.path("productName").asText(a.path("name").asText()).toLowerCase(Locale.ROOT).equals(product))) {
            List<String> differs = new ArrayList<>();
            for (String field : List.of("brand", "specification", "weight", "percent")) {
                if (!other.path(field).asText().equals(article.path(field).asText())) differs.add(field);
            }
            ObjectNode row = stack.addObject();
            for (String field : List.of("id", "name", "pluCode", "brand", "specification", "purchasePrice", "salePrice", "markupPercent")) {
                row.set(field, other.get(field));
            }
            row.put("difference", String.join(", ", differs));
        }
        return stack;
    }

    /** The first free PLU code, the first after a code, or the last free one. */
    private JsonNode freePlu(String path) {
        Set<Integer> taken = new TreeSet<>();
        for (String p : store.under(PRODUCTS)) {
            if (store.get(p).hasNonNull("pluCode")) taken.add(store.get(p).get("pluCode").asInt());
        }
        if (path.endsWith("/last-free")) {
            for (int plu = PLU_MAX; plu >= 1; plu--) {
                if (!taken.contains(plu)) return ServicesStandIn.JSON.getNodeFactory().numberNode(plu);
            }
        } else {
            int from = path.contains("/first-free-after/") ? Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)) + 1 : 1;
            for (int plu = Math.max(1, from); plu <= PLU_MAX; plu++) {
                if (!taken.contains(plu)) return ServicesStandIn.JSON.getNodeFactory().numberNode(plu);
            }
        }
        throw new ServicesStandIn.Refusal(404, "Няма свободен PLU код.");
    }

    private JsonNode brands() {
        Map<String, Integer> uses = new java.util.TreeMap<>();
        articles(a -> a.hasNonNull("brand") && !a.path("brand").asText().isBlank())
                .forEach(a -> uses.merge(a.path("brand").asText(), 1, Integer::sum));
        ArrayNode brands = ServicesStandIn.JSON.createArrayNode();
        uses.forEach((brand, count) -> brands.addObject().put("brand", brand).put("uses", count));
        return brands;
    }

    /** The active articles sharing most words with the name, each with the words that differ. */
    private JsonNode similar(String name, int limit) {
        Set<String> asked = words(name);
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode a : articles(a -> a.path("active").asBoolean())) {
            Set<String> shared = words(a.path("name").asText());
            shared.retainAll(asked);
            if (shared.size() * 2 >= Math.max(1, asked.size())) {
                Set<String> differs = words(a.path("name").asText());
                differs.addAll(asked);
                differs.removeAll(shared);
                ObjectNode row = ServicesStandIn.JSON.createObjectNode();
                for (String field : List.of("id", "name", "pluCode", "purchasePrice", "salePrice")) row.set(field, a.get(field));
                row.put("sharedWords", shared.size());
                shared.forEach(row.withArray("words")::add);
                differs.forEach(row.withArray("differences")::add);
                found.add(row);
            }
        }
        found.sort((x, y) -> y.path("sharedWords").asInt() - x.path("sharedWords").asInt());
        ArrayNode list = ServicesStandIn.JSON.createArrayNode();
        found.stream().limit(limit).forEach(list::add);
        return list;
    }

    static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}%.,]+")) {
            if (!word.isBlank()) words.add(word);
        }
        return words;
    }

    /** The name with the shop's active abbreviation rules applied, and which applied. */
    private JsonNode shortened(String name) {
        String shortened = name;
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode().put("original", name);
        ArrayNode applied = ServicesStandIn.JSON.createArrayNode();
        for (JsonNode rule : list(ABBREVIATIONS, r -> r.path("active").asBoolean())) {
            Matcher phrase = Pattern.compile("(?iu)" + Pattern.quote(rule.path("phrase").asText())).matcher(shortened);
            if (!rule.path("phrase").asText().isBlank() && phrase.find()) {
                shortened = phrase.replaceAll(Matcher.quoteReplacement(rule.path("abbreviation").asText()));
                applied.add(rule.path("phrase").asText() + " → " + rule.path("abbreviation").asText());
            }
        }
        answer.put("shortened", shortened).set("applied", applied);
        return answer;
    }

    /**
     * Where the name places an article: the ready-made group and subgroup whose word the name holds, the longest
     * word first, with the ids of the shop's groups of those names; else the shop's own group whose name it holds.
     */
    private ObjectNode place(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        ObjectNode place = null;
        String found = "";
        for (JsonNode group : library.readyGroups()) {
            for (JsonNode subgroup : group.path("subgroups")) {
                for (JsonNode keyword : subgroup.path("keywords")) {
                    if (lower.contains(keyword.asText()) && keyword.asText().length() > found.length()) {
                        found = keyword.asText();
                        JsonNode shopGroup = group(group.path("name").asText(), null);
                        JsonNode shopSubgroup = shopGroup == null ? null : group(subgroup.path("name").asText(), shopGroup.get("id").asText());
                        place = ServicesStandIn.JSON.createObjectNode().put("groupName", group.path("name").asText())
                                .put("subgroupName", subgroup.path("name").asText()).put("keyword", found);
                        place.set("groupId", shopGroup == null ? null : shopGroup.get("id"));
                        place.set("subgroupId", shopSubgroup == null ? null : shopSubgroup.get("id"));
                    }
                }
            }
        }
        if (place != null) return place;
        JsonNode best = null;
        for (String p : store.under("/api/article-groups")) {
            String keyword = store.get(p).path("name").asText().toLowerCase(Locale.ROOT);
            if (!keyword.isBlank() && lower.contains(keyword) && (best == null || keyword.length() > best.path("name").asText().length())) {
                best = store.get(p);
            }
        }
        if (best == null) return null;
        JsonNode parent = best.hasNonNull("parentId") ? store.get("/api/article-groups/" + best.get("parentId").asText()) : null;
        JsonNode top = parent != null ? parent : best;
        place = ServicesStandIn.JSON.createObjectNode();
        place.set("groupId", top.get("id"));
        place.set("groupName", top.get("name"));
        if (parent != null) {
            place.set("subgroupId", best.get("id"));
            place.set("subgroupName", best.get("name"));
        }
        return place.set("keyword", best.get("name"));
    }

    /** The shop's group of the name, under the parent given (or at the top), or null. */
    private JsonNode group(String name, String parentId) {
        for (String p : store.under("/api/article-groups")) {
            JsonNode group = store.get(p);
            if (group.path("name").asText().equalsIgnoreCase(name) && (parentId == null
                    ? !group.hasNonNull("parentId") : group.path("parentId").asText().equals(parentId))) {
                return group;
            }
        }
        return null;
    }

    /** The active articles outside the group their name places them in, where the shop has that group. */
    private JsonNode suggestions() {
        ArrayNode list = ServicesStandIn.JSON.createArrayNode();
        for (ObjectNode article : articles(a -> a.path("active").asBoolean())) {
            ObjectNode place = place(article.path("name").asText());
            if (place == null || !place.hasNonNull("groupId") || ids(article).toString().contains(place.get("groupId").toString())) continue;
            ObjectNode row = list.addObject();
            row.set("articleId", article.get("id"));
            row.set("articleName", article.get("name"));
            row.setAll(place);
            row.set("currentGroup", filled(article).path("groupNames").path(0));
        }
        return list;
    }

    /**
     * The shop's groups that are not ready-made ones go: their articles move to the ready-made group their name
     * places them in (made when missing), or are left without a group. The preview only tells what would be done.
     */
    private JsonNode retireOld(boolean done) {
        Set<String> ready = new java.util.HashSet<>();
        for (JsonNode group : library.readyGroups()) {
            ready.add(group.path("name").asText().toLowerCase(Locale.ROOT));
            group.path("subgroups").forEach(sub -> ready.add(sub.path("name").asText().toLowerCase(Locale.ROOT)));
        }
        List<String> old = new ArrayList<>();
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode();
        ArrayNode deleted = answer.putArray("deleted"), created = answer.putArray("created");
        answer.putArray("kept");
        for (String p : store.under("/api/article-groups")) {
            if (!ready.contains(store.get(p).path("name").asText().toLowerCase(Locale.ROOT))) {
                old.add(store.get(p).path("id").asText());
                deleted.add(store.get(p).path("name").asText());
            }
        }
        int moved = 0, without = 0;
        for (ObjectNode article : articles(a -> true)) {
            ArrayNode ids = ids(article);
            if (old.stream().noneMatch(id -> ids.toString().contains("\"" + id + "\""))) continue;
            ObjectNode place = place(article.path("name").asText());
            boolean readyPlace = place != null && place.has("subgroupName") && ready.contains(place.path("groupName").asText().toLowerCase(Locale.ROOT));
            if (readyPlace) moved++;
            else without++;
            if (!done) {
                if (readyPlace && !place.hasNonNull("subgroupId")) {
                    String made = place.path("groupName").asText() + " / " + place.path("subgroupName").asText();
                    if (!created.toString().contains("\"" + made + "\"")) created.add(made);
                }
                continue;
            }
            for (int i = ids.size() - 1; i >= 0; i--) {
                if (old.contains(ids.get(i).asText())) ids.remove(i);
            }
            if (readyPlace) {
                JsonNode group = place.hasNonNull("groupId") ? store.get("/api/article-groups/" + place.get("groupId").asText()) : null;
                if (group == null) group = store.post("/api/article-groups", ServicesStandIn.JSON.createObjectNode().put("name", place.path("groupName").asText()));
                JsonNode subgroup = group(place.path("subgroupName").asText(), group.path("id").asText());
                if (subgroup == null) {
                    ObjectNode made = ServicesStandIn.JSON.createObjectNode().put("name", place.path("subgroupName").asText());
                    subgroup = store.post("/api/article-groups", made.set("parentId", group.get("id")));
                    created.add(group.path("name").asText() + " / " + subgroup.path("name").asText());
                }
                ids.add(group.get("id"));
                ids.add(subgroup.get("id"));
            }
            filled(article);
        }
        if (done) old.forEach(id -> store.remove("/api/article-groups/" + id));
        return answer.put("moved", moved).put("withoutGroup", without);
    }

    /** The name split into brand, size and the rest, with the group it places in, similar articles and the shortened name. */
    private JsonNode classified(String name) {
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode();
        String rest = name;
        Set<String> known = new TreeSet<>(library.brands());
        brands().forEach(brand -> known.add(brand.path("brand").asText()));
        for (String brand : known) {
            Matcher held = Pattern.compile("(?iu)\\b" + Pattern.quote(brand) + "\\b").matcher(rest);
            if (held.find()) {
                answer.put("brand", brand);
                rest = held.replaceFirst(" ");
                break;
            }
        }
        Matcher size = Pattern.compile("(?iu)(\\d+(?:[.,]\\d+)?)\\s*(кг|гр|г|мл|л|бр)\\.?(?=\\s|$)").matcher(rest);
        if (size.find()) {
            answer.put("size", size.group(1) + " " + size.group(2));
            rest = size.replaceFirst(" ");
        }
        answer.put("name", rest.replaceAll("\\s+", " ").trim());
        ObjectNode place = place(name);
        ArrayNode groups = answer.putArray("groups");
        if (place != null) {
            groups.addObject().put("name", place.hasNonNull("subgroupName") ? place.path("subgroupName").asText() : place.path("groupName").asText())
                    .put("keyword", place.path("keyword").asText())
                    .put("exists", place.hasNonNull(place.hasNonNull("subgroupName") ? "subgroupId" : "groupId"))
                    .set("id", place.hasNonNull("subgroupId") ? place.get("subgroupId") : place.get("groupId"));
        }
        answer.set("similar", similar(name, 3));
        JsonNode shortened = shortened(name);
        answer.set("storedName", shortened.get("shortened"));
        answer.set("applied", shortened.get("applied"));
        return answer.set("place", place);
    }

    /** Each active article with what the product service finds amiss in it. */
    private JsonNode conflicts() {
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode();
        answer.putObject("kinds").put("BELOW_COST", "Продажна под доставната").put("NO_CODE", "Без баркод и PLU")
                .put("SHARED_BARCODE", "Баркод и на друг артикул").put("NO_GROUP", "Без група");
        ArrayNode rows = answer.putArray("articles");
        List<ObjectNode> active = articles(a -> a.path("active").asBoolean());
        for (ObjectNode article : active) {
            ObjectNode notes = ServicesStandIn.JSON.createObjectNode();
            BigDecimal sale = article.path("salePrice").decimalValue(), cost = article.path("purchasePrice").decimalValue();
            if (article.hasNonNull("salePrice") && article.hasNonNull("purchasePrice") && sale.compareTo(cost) < 0) {
                notes.put("BELOW_COST", "продажна " + sale + " под доставната " + cost);
            }
            if (article.path("barcodes").isEmpty() && !article.hasNonNull("pluCode")) notes.put("NO_CODE", "няма баркод и PLU");
            for (JsonNode code : article.path("barcodes")) {
                for (ObjectNode other : active) {
                    if (other != article && other.path("barcodes").toString().contains("\"" + code.asText() + "\"")) {
                        notes.put("SHARED_BARCODE", code.asText() + " е и на „" + other.path("name").asText() + "“");
                    }
                }
            }
            if (ids(article).isEmpty()) notes.put("NO_GROUP", "не е в група");
            ObjectNode row = rows.addObject();
            for (String field : List.of("id", "name", "pluCode", "barcodes", "salePrice", "purchasePrice")) row.set(field, article.get(field));
            row.set("notes", notes);
        }
        return answer;
    }

    // ---- what every call leaves filled in, and the price history ----

    @Override
    public void seen(Call call, JsonNode answer) {
        if (!call.path().startsWith("/api/")) return;
        JsonNode reason = call.body().path("reason");
        for (String p : store.under(PRODUCTS)) {
            if (store.get(p) instanceof ObjectNode article) {
                filled(article);
                kept(p, article, call.user() == null ? null : call.user().path("fullName").asText(),
                        reason.isTextual() ? reason.asText() : null);
            }
        }
    }

    /** Keeps a change of the article's sale price since it was last seen: old, new, who, why and when. */
    private void kept(String path, JsonNode article, String by, String reason) {
        BigDecimal price = article.hasNonNull("salePrice") ? article.get("salePrice").decimalValue() : null;
        boolean known = prices.containsKey(path);
        BigDecimal old = prices.put(path, price);
        if (!known || price == null || old != null && old.compareTo(price) == 0) return;
        ObjectNode change = ServicesStandIn.JSON.createObjectNode();
        change.set("articleId", article.get("id"));
        change.set("articleName", article.get("name"));
        change.put("oldPrice", old).put("newPrice", price).put("changedBy", by).put("reason", reason)
                .put("changedAt", Instant.now().toString());
        store.post(HISTORY, change);
    }

    /** The article with what the services fill in: group names, photo, markup group and the expiry kind in effect. */
    private ObjectNode filled(ObjectNode article) {
        ArrayNode ids = ids(article);
        ArrayNode names = article.putArray("groupNames");
        for (JsonNode id : ids) {
            JsonNode group = store.get("/api/article-groups/" + id.asText());
            if (group != null) names.add(group.path("name").asText());
        }
        article.withArray("barcodes");
        String path = PRODUCTS + "/" + article.path("id").asText();
        article.put("hasImage", store.get(path + "/image") != null);
        JsonNode group = article.hasNonNull("markupGroupId") ? store.get("/api/markup-groups/" + article.get("markupGroupId").asText()) : null;
        if (group == null) {
            article.remove(List.of("markupGroupId", "markupGroupName", "markupGroupRule", "markupGroupExact", "pendingMarkupPercent"));
        } else {
            article.put("markupGroupName", group.path("name").asText()).put("markupGroupRule", rule(group))
                    .put("markupGroupExact", group.hasNonNull("markupPercent"));
        }
        String storage = article.path("storageTemperatureRegime").asText();
        article.put("expiryDateTypeInEffect", article.hasNonNull("expiryDateType") ? article.get("expiryDateType").asText()
                : storage.equals("PLUS_2_8") || storage.equals("ZERO_4") ? "USE_BY" : "BEST_BEFORE");
        return article;
    }

    /** The article's group ids, taken from its group names where only those were sent. */
    private ArrayNode ids(ObjectNode article) {
        if (!article.path("groupIds").isArray()) {
            ArrayNode ids = article.putArray("groupIds");
            for (JsonNode name : article.path("groupNames")) {
                for (String p : store.under("/api/article-groups")) {
                    if (store.get(p).path("name").asText().equals(name.asText())) ids.add(store.get(p).get("id"));
                }
            }
        }
        return (ArrayNode) article.get("groupIds");
    }

    // ---- lists ----

    private List<ObjectNode> articles(Predicate<JsonNode> kept) {
        List<ObjectNode> found = new ArrayList<>();
        for (String p : store.under(PRODUCTS)) {
            if (store.get(p) instanceof ObjectNode a && kept.test(a)) found.add(a);
        }
        return found;
    }

    private ArrayNode list(String collection, Predicate<JsonNode> kept) {
        ArrayNode list = ServicesStandIn.JSON.createArrayNode();
        for (String p : store.under(collection)) {
            if (store.get(p) instanceof ObjectNode item && kept.test(item)) list.add(item);
        }
        return list;
    }

    private static ArrayNode newestFirst(ArrayNode list) {
        List<JsonNode> items = new ArrayList<>();
        list.forEach(items::add);
        ArrayNode sorted = ServicesStandIn.JSON.createArrayNode();
        for (int i = items.size() - 1; i >= 0; i--) sorted.add(items.get(i));
        return sorted;
    }

    /** Whether the item's time falls in the days {@code from} to {@code to} asked, when asked. */
    private static Predicate<JsonNode> within(Map<String, String> query, String field) {
        return item -> {
            String day = item.path(field).asText();
            day = day.length() >= 10 ? day.substring(0, 10) : day;
            return (!query.containsKey("from") || day.compareTo(query.get("from")) >= 0)
                    && (!query.containsKey("to") || day.compareTo(query.get("to")) <= 0);
        };
    }

    private static boolean same(BigDecimal a, JsonNode b) {
        return b != null && b.isNumber() && a.compareTo(b.decimalValue()) == 0;
    }
}
