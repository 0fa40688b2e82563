// Stands in for the WMS office routes over the data in ServicesStandIn's store: the stores of the customer firms
// with their cut-offs, the articles' order multiples and names, the stores' orders for a delivery day; the
// collection makes the orders to suppliers (through BackOffice, as an order made by hand) for what the stores ask
// beyond the stock, and the allocation shares the stock among the stores' orders whose cut-off has passed.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Wms {

    private static final String WMS = "/api/inventory/wms";
    private static final String ORDERS = "/api/purchase-orders";

    private final ServicesStandIn store;
    private final Traceability stock;

    Wms(ServicesStandIn store, Traceability stock) {
        this.store = store;
        this.stock = stock;
    }

    JsonNode answer(Call call) {
        String path = call.path(), method = call.method(), now = Instant.now().toString();
        if (method.equals("GET") && path.equals("/api/products/index")) return index();
        if (method.equals("GET") && path.equals("/api/partners/customers")) {
            return listed("/api/partners", p -> p.path("customer").asBoolean() && p.path("active").asBoolean(true));
        }
        if (method.equals("GET") && (path.equals(WMS + "/stores") || path.equals(WMS + "/article-settings"))) {
            return listed(path, item -> true);
        }
        if (method.equals("POST") && path.equals(WMS + "/stores")) {
            ObjectNode shop = ((ObjectNode) call.body().deepCopy());
            if (!shop.hasNonNull("priority")) shop.put("priority", store.under(path).size() + 1);
            if (!shop.hasNonNull("active")) shop.put("active", true);
            return store.post(path, shop.put("updatedAt", now));
        }
        if (method.equals("PUT") && path.matches(WMS + "/stores/" + FoodSafety.ID)) {
            ObjectNode shop = store.need(path);
            call.body().properties().forEach(field -> {
                if (!field.getValue().isNull()) shop.set(field.getKey(), field.getValue());
            });
            return shop.put("updatedAt", now);
        }
        if (method.equals("PUT") && path.matches(WMS + "/article-settings/" + FoodSafety.ID)) {
            String articleId = path.substring(path.lastIndexOf('/') + 1);
            store.need("/api/products/" + articleId);
            ObjectNode settings = store.get(path) instanceof ObjectNode kept ? kept
                    : ServicesStandIn.JSON.createObjectNode().put("id", UUID.randomUUID().toString()).put("articleId", articleId);
            settings.set("orderMultiple", call.body().get("orderMultiple"));
            return store.put(path, settings);
        }
        if (method.equals("GET") && path.equals(WMS + "/orders")) {
            ArrayNode out = ServicesStandIn.JSON.createArrayNode();
            orders(call.query().get("deliveryDate")).forEach(out::add);
            return out;
        }
        if (method.equals("POST") && path.equals(ORDERS + "/wms-collection")) return collect(LocalDate.parse(call.query().get("date")), call);
        if (method.equals("POST") && path.equals(WMS + "/allocations")) return allocate(LocalDate.parse(call.query().get("date")), now);
        return null;
    }

    private ArrayNode listed(String collection, java.util.function.Predicate<JsonNode> kept) {
        ArrayNode out = ServicesStandIn.JSON.createArrayNode();
        for (String p : store.under(collection)) {
            if (kept.test(store.get(p))) out.add(store.get(p));
        }
        return out;
    }

    /** The names of the articles, versioned by what they are. */
    private ObjectNode index() {
        ArrayNode items = ServicesStandIn.JSON.createArrayNode();
        for (String p : store.under("/api/products")) {
            JsonNode article = store.get(p);
            ObjectNode item = items.addObject().put("id", article.path("id").asText()).put("name", article.path("name").asText());
            for (String field : List.of("displayName", "pluCode", "unitOfMeasure")) item.set(field, article.get(field));
        }
        ObjectNode index = ServicesStandIn.JSON.createObjectNode()
                .put("version", FoodSafety.sha256(items.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                .put("count", items.size()).put("unchanged", false);
        return (ObjectNode) index.set("items", items);
    }

    /** The stores' orders for the day, each with its store's cut-off, locked once it has passed, and ids on its lines. */
    private List<ObjectNode> orders(String day) {
        List<ObjectNode> out = new ArrayList<>();
        for (String p : store.under(WMS + "/orders")) {
            ObjectNode order = (ObjectNode) store.get(p);
            if (day != null && !order.path("deliveryDate").asText().equals(day)) continue;
            if (!order.hasNonNull("status")) order.put("status", "SUBMITTED");
            JsonNode shop = store.get(WMS + "/stores/" + order.path("storeId").asText());
            if (shop != null) {
                LocalTime at = shop.hasNonNull("cutoffTime") ? LocalTime.parse(shop.get("cutoffTime").asText()) : LocalTime.MIDNIGHT;
                Instant cutoff = LocalDate.parse(order.path("deliveryDate").asText())
                        .minusDays(shop.path("cutoffDaysBefore").asInt()).atTime(at).atZone(FoodSafety.SOFIA).toInstant();
                order.put("cutoffAt", cutoff.toString()).put("locked", Instant.now().isAfter(cutoff));
            }
            for (JsonNode line : order.withArray("lines")) {
                ObjectNode row = (ObjectNode) line;
                if (!row.hasNonNull("id")) row.put("id", UUID.randomUUID().toString());
                JsonNode settings = store.get(WMS + "/article-settings/" + row.path("articleId").asText());
                row.set("multipleOf", settings == null ? null : settings.get("orderMultiple"));
            }
            out.add(order);
        }
        return out;
    }

    /** What the day's orders ask for, by article, each line rounded up to the article's multiple. */
    private Map<String, BigDecimal> asked(List<ObjectNode> orders) {
        Map<String, BigDecimal> asked = new LinkedHashMap<>();
        for (ObjectNode order : orders) {
            if (order.path("status").asText().equals("CLOSED")) continue;
            for (JsonNode line : order.path("lines")) {
                BigDecimal quantity = line.path("requestedQuantity").decimalValue();
                if (line.hasNonNull("multipleOf") && line.get("multipleOf").decimalValue().signum() > 0) {
                    BigDecimal multiple = line.get("multipleOf").decimalValue();
                    quantity = quantity.divide(multiple, 0, RoundingMode.CEILING).multiply(multiple);
                }
                asked.merge(line.path("articleId").asText(), quantity, BigDecimal::add);
            }
        }
        return asked;
    }

    /** The supplier the article last came from. */
    private String supplierOf(String articleId) {
        String supplier = null, last = "";
        for (String p : store.under("/api/purchase-invoices")) {
            JsonNode invoice = store.get(p);
            if (!invoice.path("status").asText().equals("RESOLVED") || invoice.path("resolvedAt").asText().compareTo(last) < 0) continue;
            for (JsonNode line : invoice.path("lines")) {
                if (line.path("articleId").asText().equals(articleId)) {
                    supplier = invoice.path("supplierId").asText();
                    last = invoice.path("resolvedAt").asText();
                }
            }
        }
        return supplier;
    }

    /** The day's orders to suppliers for what the stores ask beyond the stock and what was already ordered for the
     *  day; the day's drafts of an earlier collection are made again. */
    private ObjectNode collect(LocalDate day, Call call) {
        Map<String, BigDecimal> needed = asked(orders(day.toString()));
        for (String p : store.under(ORDERS)) {
            JsonNode order = store.get(p);
            if (!order.path("wmsDate").asText().equals(day.toString())) continue;
            if (order.path("status").asText().equals("DRAFT")) {
                store.remove(p);
                continue;
            }
            for (JsonNode line : order.path("lines")) {
                needed.computeIfPresent(line.path("articleId").asText(), (id, q) -> q.subtract(line.path("quantity").decimalValue()));
            }
        }
        ObjectNode collection = ServicesStandIn.JSON.createObjectNode().put("date", day.toString());
        ArrayNode orders = collection.putArray("orders"), without = collection.putArray("withoutSupplier");
        Map<String, ArrayNode> bySupplier = new LinkedHashMap<>();
        Map<String, BigDecimal> asked = asked(orders(day.toString()));
        needed.forEach((articleId, quantity) -> {
            BigDecimal available = stock.onHand(articleId).max(BigDecimal.ZERO), missing = quantity.subtract(available);
            if (missing.signum() <= 0) return;
            String supplier = supplierOf(articleId);
            if (supplier == null) {
                without.addObject().put("articleId", articleId).put("requested", asked.get(articleId))
                        .put("available", available).put("needed", missing);
                return;
            }
            bySupplier.computeIfAbsent(supplier, id -> ServicesStandIn.JSON.createArrayNode()).addObject()
                    .put("articleId", articleId).put("quantity", missing);
        });
        BackOffice office = new BackOffice(store);
        bySupplier.forEach((supplier, lines) -> {
            ObjectNode order = ServicesStandIn.JSON.createObjectNode().put("supplierId", supplier)
                    .put("expectedDate", day.toString()).put("note", "Сбор на заявките на магазините за " + day);
            order.set("lines", lines);
            ObjectNode made = (ObjectNode) office.answer(new Call("POST", ORDERS, Map.of(), order, call.user()));
            orders.add(made.put("wmsDate", day.toString()));
        });
        return collection;
    }

    /** The stock shared among the day's orders whose cut-off has passed, the stores in their priority order. */
    private ObjectNode allocate(LocalDate day, String now) {
        List<ObjectNode> orders = orders(day.toString());
        List<ObjectNode> ready = new ArrayList<>();
        int waiting = 0;
        for (ObjectNode order : orders) {
            if (order.path("status").asText().equals("CLOSED")) continue;
            if (order.path("locked").asBoolean()) ready.add(order);
            else waiting++;
        }
        ready.sort(Comparator.comparing((ObjectNode o) -> {
            JsonNode shop = store.get(WMS + "/stores/" + o.path("storeId").asText());
            return shop == null ? Integer.MAX_VALUE : shop.path("priority").asInt();
        }).thenComparing(o -> o.path("createdAt").asText()));
        Map<String, BigDecimal> left = new LinkedHashMap<>();
        ObjectNode allocation = ServicesStandIn.JSON.createObjectNode().put("date", day.toString())
                .put("orders", ready.size()).put("waitingForCutoff", waiting);
        ArrayNode lines = allocation.putArray("lines");
        for (ObjectNode order : ready) {
            for (JsonNode line : order.path("lines")) {
                String articleId = line.path("articleId").asText();
                BigDecimal requested = line.path("requestedQuantity").decimalValue();
                BigDecimal has = left.computeIfAbsent(articleId, id -> stock.onHand(id).max(BigDecimal.ZERO));
                BigDecimal given = requested.min(has);
                left.put(articleId, has.subtract(given));
                ((ObjectNode) line).put("allocatedQuantity", given);
                lines.addObject().put("lineId", line.path("id").asText()).put("orderId", order.path("id").asText())
                        .put("storeId", order.path("storeId").asText()).put("articleId", articleId)
                        .put("requested", requested).put("allocated", given);
            }
            order.put("status", "ALLOCATED").put("updatedAt", now);
        }
        return allocation;
    }
}
