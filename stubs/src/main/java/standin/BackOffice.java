// Stands in for what the partner, purchase and inventory services work out from what was sent, over the data in
// ServicesStandIn's store: a new partner is active; deliveries, orders to suppliers, returns to suppliers and
// stock takes take their supplier, numbers, states and lines priced from the stored articles; the stock and its
// value come from resolved deliveries and stock takes' counts less sales and confirmed returns.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BackOffice {

    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final Pattern INVOICE = Pattern.compile(
            "(/api/purchase-invoices/" + ID + ")/(lines|document-details|complete)(/" + ID + ")?");
    /** An action on an order to a supplier, a return to a supplier or a stock take. */
    private static final Pattern ACTION = Pattern.compile("(/api/(purchase-orders|supplier-returns|inventory/stock-takes)/"
            + ID + ")/(lines|send|cancel|close|confirm|counts|zero-uncounted|submit|complete|review)");
    /** The state an action leads to, and the name its time and author are kept under. */
    private static final Map<String, List<String>> STATES = Map.of("send", List.of("SENT", "sent"),
            "cancel", List.of("CANCELLED", "cancelled"), "close", List.of("CLOSED", "closed"),
            "confirm", List.of("CONFIRMED", "confirmed"), "submit", List.of("IN_REVIEW", "submitted"),
            "complete", List.of("COMPLETED", "completed"));
    private static final Map<String, String> LABELS = Map.of("DRAFT", "Чернова", "SENT", "Изпратена",
            "CANCELLED", "Отказана", "CLOSED", "Приключена", "CONFIRMED", "Потвърден");
    /** An article's stock with its batches, or its movements: {@code /api/inventory/articles/{id}/stock}. */
    private static final Pattern ARTICLE = Pattern.compile("/api/inventory/articles/(" + ID + ")/(stock|movements)");
    private static final Map<String, String> TYPES = Map.of("DELIVERY", "Доставка", "STOCK_TAKE", "Инвентаризация",
            "SUPPLIER_RETURN", "Връщане към доставчик", "SALE", "Продажба");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final ServicesStandIn store;

    BackOffice(ServicesStandIn store) {
        this.store = store;
    }

    /** The computed answer to the call, or null when the store's own answer stands. */
    JsonNode answer(Call call) {
        String path = call.path();
        JsonNode body = call.body();
        boolean post = call.method().equals("POST");
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        String now = Instant.now().toString();
        Matcher m;
        if (post && path.equals("/api/partners")) return store.post(path, ((ObjectNode) body.deepCopy()).put("active", true));
        if (post && path.equals("/api/purchase-invoices/free")) {
            ObjectNode invoice = supplied(body.deepCopy()).put("status", "PENDING").put("createdBy", by)
                    .put("amount", BigDecimal.ZERO);
            invoice.putArray("lines");
            return totals(store.post("/api/purchase-invoices", invoice));
        }
        if ((m = INVOICE.matcher(path)).matches() && !call.method().equals("GET")) {
            ObjectNode invoice = store.need(m.group(1));
            ArrayNode lines = (ArrayNode) invoice.get("lines");
            if (m.group(3) != null) {
                for (int i = 0; i < lines.size(); i++) {
                    if (("/" + lines.get(i).path("id").asText()).equals(m.group(3))) lines.remove(i);
                }
            } else if (m.group(2).equals("lines")) {
                lines.add(priced(body.deepCopy(), "quantity").put("addedAt", now));
            } else if (m.group(2).equals("complete")) {
                if (invoice.path("amount").decimalValue().signum() == 0) invoice.set("amount", totals(invoice).get("linesTotalInclVat"));
                invoice.put("status", "RESOLVED").put("resolvedBy", by).put("resolvedAt", now);
            } else {
                body.properties().forEach(field -> {
                    if (!field.getValue().isNull()) invoice.set(field.getKey(), field.getValue());
                });
                invoice.put("invoiceDateEntered", body.hasNonNull("invoiceDate") || invoice.path("invoiceDateEntered").asBoolean());
            }
            return totals(invoice);
        }
        if (post && (path.equals("/api/purchase-orders") || path.equals("/api/supplier-returns"))) {
            ObjectNode doc = supplied(body.deepCopy()).put("status", "DRAFT").put("statusLabel", LABELS.get("DRAFT"))
                    .put("createdBy", by);
            if (path.endsWith("orders")) doc.put("orderNumber", String.format("%06d", store.under(path).size() + 1));
            doc.set("invoiceNumber", store.get("/api/purchase-invoices/" + doc.path("purchaseInvoiceId").asText()) instanceof ObjectNode invoice
                    ? invoice.get("invoiceNumber") : null);
            return lined(store.post(path, doc));
        }
        if (post && path.equals("/api/inventory/stock-takes")) {
            ObjectNode take = ((ObjectNode) body.deepCopy()).put("status", "IN_PROGRESS").put("startedBy", by).put("startedAt", now)
                    .put("code", String.format("ИНВ-%06d", store.under(path).size() + 1));
            ArrayNode lines = take.putArray("lines");
            Map<String, BigDecimal[]> stock = stock(ledger());
            for (String p : store.under("/api/products")) {
                JsonNode article = store.get(p);
                boolean asked = body.path("articleIds").isEmpty() ? article.path("active").asBoolean()
                        && (!body.hasNonNull("groupId") || article.path("groupIds").toString().contains(body.get("groupId").asText()))
                        : body.get("articleIds").toString().contains(article.path("id").asText());
                if (asked) lines.add(counted(article, stock));
            }
            return counts(store.post(path, take));
        }
        if ((m = ACTION.matcher(path)).matches() && call.method().equals("GET") == m.group(3).equals("review")) {
            ObjectNode doc = store.need(m.group(1));
            List<String> state = STATES.get(m.group(3));
            if (m.group(3).equals("review")) return doc;
            if (m.group(3).equals("lines")) doc.setAll((ObjectNode) body);
            if (m.group(3).equals("counts")) count(doc, body, by, now);
            if (m.group(3).equals("zero-uncounted")) {
                for (JsonNode line : doc.path("lines")) {
                    if (!line.path("counted").asBoolean()) count(doc, ((ObjectNode) line.deepCopy()).put("countedQuantity", 0), by, now);
                }
            }
            if (m.group(3).equals("confirm")) {
                doc.put("protocolNumber", String.format("%06d", store.under("/api/supplier-returns").stream()
                        .filter(p -> store.get(p).has("protocolNumber")).count() + 1));
            }
            if (state != null) {
                doc.put(state.get(1) + "By", by).put(state.get(1) + "At", now).put("status", state.get(0))
                        .put("statusLabel", LABELS.get(state.get(0)));
            }
            return m.group(2).equals("inventory/stock-takes") ? counts(doc) : lined(doc);
        }
        if (path.equals("/api/inventory/reports/valuation")) return valuation();
        String today = LocalDate.now().toString();
        if ((m = ARTICLE.matcher(path)).matches()) {
            return m.group(2).equals("stock") ? stockLevel(m.group(1))
                    : movements(m.group(1), call.query().getOrDefault("from", today), call.query().getOrDefault("to", today));
        }
        if (path.equals("/api/inventory/reports/turnover")) return turnover(call.query().get("from"), call.query().get("to"));
        return null;
    }

    /** The document with its supplier's name and EIK. */
    private ObjectNode supplied(ObjectNode doc) {
        ObjectNode supplier = store.need("/api/partners/" + doc.path("supplierId").asText());
        return doc.put("supplierName", supplier.path("name").asText()).put("supplierEik", supplier.path("eik").asText(null));
    }

    /** A line of a document: the article's name, unit and tax, the price with or without tax worked out from the other. */
    private ObjectNode priced(ObjectNode line, String quantityField) {
        ObjectNode article = store.need("/api/products/" + line.path("articleId").asText());
        BigDecimal vat = article.path("vatPercent").decimalValue();
        BigDecimal rate = vat.add(HUNDRED).divide(HUNDRED);
        BigDecimal excl = line.hasNonNull("unitPriceExclVat") ? line.get("unitPriceExclVat").decimalValue()
                : line.hasNonNull("unitPriceInclVat") ? line.get("unitPriceInclVat").decimalValue().divide(rate, 4, RoundingMode.HALF_UP)
                : article.path("purchasePrice").decimalValue();
        BigDecimal quantity = line.path(quantityField).decimalValue();
        JsonNode before = article.get("purchasePrice");
        line.put("id", UUID.randomUUID().toString()).put("articleName", article.path("name").asText())
                .put("unit", article.path("unitOfMeasure").asText(null)).put("barcode", article.path("barcodes").path(0).asText(null))
                .put("vatPercent", vat).put("unitPriceExclVat", excl)
                .put("unitPriceInclVat", excl.multiply(rate).setScale(2, RoundingMode.HALF_UP))
                .put("lineTotalExclVat", excl.multiply(quantity).setScale(2, RoundingMode.HALF_UP))
                .put("lineTotalInclVat", excl.multiply(quantity).multiply(rate).setScale(2, RoundingMode.HALF_UP))
                .put("priceChanged", before != null && before.decimalValue().compareTo(excl) != 0)
                .set("previousPurchasePrice", before);
        line.set("pluCode", article.get("pluCode"));
        return line;
    }

    private static ObjectNode totals(ObjectNode invoice) {
        BigDecimal total = BigDecimal.ZERO;
        for (JsonNode line : invoice.path("lines")) total = total.add(line.path("lineTotalInclVat").decimalValue());
        return invoice.put("linesTotalInclVat", total)
                .put("remainingToMatch", invoice.path("amount").decimalValue().subtract(total));
    }

    /** An order's or a return's lines priced as sent (ordered, nothing received yet) and its totals. */
    private ObjectNode lined(ObjectNode doc) {
        BigDecimal excl = BigDecimal.ZERO, incl = BigDecimal.ZERO;
        for (JsonNode line : doc.path("lines")) {
            if (!line.has("id")) {
                priced((ObjectNode) line, "quantity");
                ((ObjectNode) line).put("receivedQuantity", BigDecimal.ZERO).set("orderedQuantity", line.get("quantity"));
                ((ObjectNode) line).set("outstandingQuantity", line.get("quantity"));
            }
            excl = excl.add(line.path("lineTotalExclVat").decimalValue());
            incl = incl.add(line.path("lineTotalInclVat").decimalValue());
        }
        return doc.put("totalExclVat", excl).put("totalInclVat", incl).put("creditAmount", incl)
                .put("lineCount", doc.path("lines").size()).put("linesFullyReceived", 0);
    }

    /** A stock take's line for the article: what the stock holds, valued at its delivered price with tax, not counted yet. */
    private ObjectNode counted(JsonNode article, Map<String, BigDecimal[]> stock) {
        ObjectNode line = ServicesStandIn.JSON.createObjectNode().put("articleId", article.path("id").asText())
                .put("articleName", article.path("name").asText()).put("unit", article.path("unitOfMeasure").asText(null))
                .put("systemQuantity", stock.getOrDefault(article.path("id").asText(), new BigDecimal[] {BigDecimal.ZERO})[0])
                .put("counted", false).put("weighted", article.path("weighted").asBoolean())
                .put("barcode", article.path("barcodes").path(0).asText(null))
                .put("groupName", article.path("groupNames").path(0).asText(null))
                .put("unitPrice", article.path("purchasePrice").decimalValue().multiply(article.path("vatPercent").decimalValue().add(HUNDRED))
                        .movePointLeft(2).setScale(2, RoundingMode.HALF_UP));
        line.set("pluCode", article.get("pluCode"));
        line.putArray("counts");
        return line;
    }

    /** Counts an article into the take: adds to or replaces its counted quantity; an article off the sheet joins it. */
    private void count(ObjectNode take, JsonNode asked, String by, String now) {
        ArrayNode lines = (ArrayNode) take.get("lines");
        ObjectNode line = null;
        for (JsonNode one : lines) {
            if (one.path("articleId").asText().equals(asked.path("articleId").asText())) line = (ObjectNode) one;
        }
        if (line == null) {
            line = counted(store.need("/api/products/" + asked.path("articleId").asText()), stock(ledger()));
            lines.add(line);
        }
        BigDecimal quantity = asked.path("countedQuantity").decimalValue();
        BigDecimal total = asked.path("add").asBoolean() ? line.path("countedQuantity").decimalValue().add(quantity) : quantity;
        BigDecimal difference = total.subtract(line.path("systemQuantity").decimalValue());
        line.put("countedQuantity", total).put("difference", difference).put("counted", true).put("countedBy", by).put("countedAt", now)
                .put("differenceValue", difference.multiply(line.path("unitPrice").decimalValue()).setScale(2, RoundingMode.HALF_UP));
        line.withArray("counts").addObject().put("mode", asked.path("add").asBoolean() ? "ADD" : "SET").put("quantity", quantity)
                .put("resultingQuantity", total).put("countedBy", by).put("countedAt", now).set("zone", asked.get("zone"));
    }

    /** A stock take's counts: lines counted, lines with a difference, the shortage and surplus, who counted. */
    private static ObjectNode counts(ObjectNode take) {
        int counted = 0, differing = 0;
        BigDecimal shortage = BigDecimal.ZERO, surplus = BigDecimal.ZERO;
        ArrayNode counters = take.putArray("counters");
        for (JsonNode line : take.path("lines")) {
            if (!line.path("counted").asBoolean()) continue;
            counted++;
            BigDecimal value = line.path("differenceValue").decimalValue();
            if (value.signum() != 0 || line.path("difference").decimalValue().signum() != 0) differing++;
            if (value.signum() < 0) shortage = shortage.add(value); else surplus = surplus.add(value);
            if (!counters.toString().contains("\"" + line.path("countedBy").asText() + "\"")) counters.add(line.path("countedBy").asText());
        }
        return take.put("totalLines", take.path("lines").size()).put("countedLines", counted).put("linesWithDifference", differing)
                .put("shortageValue", shortage).put("surplusValue", surplus).put("netValue", surplus.add(shortage));
    }

    /** Every change of the stock, oldest first: resolved deliveries, stock take counts, confirmed returns, sales. */
    private List<ObjectNode> ledger() {
        List<ObjectNode> moves = new ArrayList<>();
        for (String p : store.under("/api/purchase-invoices")) {
            JsonNode doc = store.get(p);
            if (!doc.path("status").asText().equals("RESOLVED")) continue;
            for (JsonNode line : doc.path("lines")) {
                ObjectNode move = move(line, "DELIVERY", line.path("quantity").decimalValue(), doc.get("resolvedAt"), doc.get("resolvedBy"),
                        doc.get("invoiceNumber")).put("batchId", line.path("id").asText()).put("deliveryDate", doc.path("resolvedAt").asText());
                move.set("batchNumber", line.get("batchNumber"));
                move.set("purchasePrice", line.get("unitPriceExclVat"));
                move.set("expiryDate", line.get("expiryDate"));
                moves.add(move.set("supplierId", doc.get("supplierId")));
            }
        }
        for (String p : store.under("/api/inventory/stock-takes")) {
            for (JsonNode line : store.get(p).path("lines")) {
                if (line.path("counted").asBoolean()) {
                    moves.add(move(line, "STOCK_TAKE", line.path("difference").decimalValue(), line.get("countedAt"),
                            line.get("countedBy"), store.get(p).get("code")));
                }
            }
        }
        for (String p : store.under("/api/supplier-returns")) {
            JsonNode doc = store.get(p);
            if (!doc.path("status").asText().equals("CONFIRMED")) continue;
            for (JsonNode line : doc.path("lines")) {
                moves.add(move(line, "SUPPLIER_RETURN", line.path("quantity").decimalValue().negate(), doc.get("confirmedAt"),
                        doc.get("confirmedBy"), doc.get("protocolNumber")));
            }
        }
        for (String p : store.under("/api/sales")) {
            JsonNode sale = store.get(p);
            if (!sale.path("status").asText().equals("COMPLETED")) continue;
            for (String l : store.under(p + "/lines")) {
                JsonNode line = store.get(l);
                if (!line.path("removed").asBoolean()) {
                    moves.add(move(line, "SALE", line.path("quantity").decimalValue().negate(), sale.get("completedAt"),
                            sale.get("cashierName"), sale.get("id")));
                }
            }
        }
        moves.sort(Comparator.comparing(move -> move.path("occurredAt").asText()));
        return moves;
    }

    private static ObjectNode move(JsonNode line, String type, BigDecimal quantity, JsonNode at, JsonNode by, JsonNode reference) {
        ObjectNode move = ServicesStandIn.JSON.createObjectNode().put("articleId", line.path("articleId").asText())
                .put("type", type).put("typeLabel", TYPES.get(type)).put("quantity", quantity);
        move.set("occurredAt", at);
        move.set("performedBy", by);
        return move.set("reference", reference);
    }

    /** Per article: on hand, delivered and the delivered value. */
    private Map<String, BigDecimal[]> stock(List<ObjectNode> moves) {
        Map<String, BigDecimal[]> stock = new LinkedHashMap<>();
        for (JsonNode move : moves) {
            BigDecimal[] held = stock.computeIfAbsent(move.path("articleId").asText(), id -> new BigDecimal[] {
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            held[0] = held[0].add(move.path("quantity").decimalValue());
            if (move.path("type").asText().equals("DELIVERY")) {
                held[1] = held[1].add(move.path("quantity").decimalValue());
                held[2] = held[2].add(move.path("quantity").decimalValue().multiply(move.path("purchasePrice").decimalValue()));
            }
        }
        return stock;
    }

    private BigDecimal averagePrice(String articleId, BigDecimal[] held) {
        return held[1].signum() == 0 ? store.get("/api/products/" + articleId).path("purchasePrice").decimalValue()
                : held[2].divide(held[1], 4, RoundingMode.HALF_UP);
    }

    /** Each article in stock valued at its average delivered price and at its sale price, also by group. */
    private ObjectNode valuation() {
        ObjectNode report = ServicesStandIn.JSON.createObjectNode().put("asOf", Instant.now().toString());
        ArrayNode lines = report.putArray("lines"), sums = report.putArray("groups");
        Map<String, ObjectNode> groups = new LinkedHashMap<>();
        BigDecimal cost = BigDecimal.ZERO, retail = BigDecimal.ZERO;
        for (var held : stock(ledger()).entrySet()) {
            JsonNode article = store.get("/api/products/" + held.getKey());
            BigDecimal[] q = held.getValue();
            BigDecimal average = averagePrice(held.getKey(), q);
            BigDecimal price = article.path("salePrice").decimalValue();
            BigDecimal value = average.multiply(q[0]).setScale(2, RoundingMode.HALF_UP);
            BigDecimal atPrice = price.multiply(q[0]).setScale(2, RoundingMode.HALF_UP);
            String group = article.path("groupNames").path(0).asText(null);
            lines.addObject().put("articleId", held.getKey()).put("articleName", article.path("name").asText())
                    .put("groupName", group).put("unit", article.path("unitOfMeasure").asText(null)).put("quantity", q[0])
                    .put("averagePurchasePrice", average).put("purchaseValue", value).put("salePrice", price)
                    .put("retailValue", atPrice);
            cost = cost.add(value);
            retail = retail.add(atPrice);
            if (group == null) continue;
            ObjectNode sum = groups.computeIfAbsent(group, name -> sums.addObject().put("groupName", name).put("articles", 0)
                    .put("purchaseValue", BigDecimal.ZERO).put("retailValue", BigDecimal.ZERO));
            sum.put("articles", sum.get("articles").intValue() + 1)
                    .put("purchaseValue", sum.get("purchaseValue").decimalValue().add(value))
                    .put("retailValue", sum.get("retailValue").decimalValue().add(atPrice));
        }
        return report.put("articles", lines.size()).put("purchaseValue", cost).put("retailValue", retail)
                .put("potentialProfit", retail.subtract(cost));
    }

    /** An article's stock and the batches still holding some, what went out taken from the soonest expiring first. */
    private ObjectNode stockLevel(String articleId) {
        List<ObjectNode> moves = ledger();
        moves.removeIf(move -> !move.path("articleId").asText().equals(articleId));
        BigDecimal out = BigDecimal.ZERO;
        for (JsonNode move : moves) {
            if (move.path("quantity").decimalValue().signum() < 0) out = out.subtract(move.path("quantity").decimalValue());
        }
        ObjectNode level = ServicesStandIn.JSON.createObjectNode().put("articleId", articleId)
                .put("totalQuantity", stock(moves).getOrDefault(articleId, new BigDecimal[] {BigDecimal.ZERO})[0]);
        ArrayNode batches = level.putArray("activeBatches");
        moves.removeIf(move -> !move.path("type").asText().equals("DELIVERY"));
        moves.sort(Comparator.comparing(move -> move.path("expiryDate").asText("9999")));
        for (ObjectNode move : moves) {
            BigDecimal received = move.path("quantity").decimalValue();
            BigDecimal taken = out.min(received);
            out = out.subtract(taken);
            if (taken.compareTo(received) == 0) continue;
            ObjectNode batch = batches.addObject().put("id", move.path("batchId").asText()).put("articleId", articleId)
                    .put("receivedQuantity", received).put("remainingQuantity", received.subtract(taken)).put("status", "ACTIVE");
            for (String field : List.of("batchNumber", "supplierId", "purchasePrice", "deliveryDate", "expiryDate")) batch.set(field, move.get(field));
        }
        return level;
    }

    /** An article's movements in the period with the balance after each, and its stock before, after and now. */
    private ObjectNode movements(String articleId, String from, String to) {
        ObjectNode card = ServicesStandIn.JSON.createObjectNode().put("articleId", articleId)
                .put("articleName", store.need("/api/products/" + articleId).path("name").asText()).put("from", from).put("to", to);
        ArrayNode shown = card.putArray("movements");
        BigDecimal balance = BigDecimal.ZERO, opening = null;
        for (ObjectNode move : ledger()) {
            if (!move.path("articleId").asText().equals(articleId)) continue;
            String day = move.path("occurredAt").asText().substring(0, 10);
            if (opening == null && day.compareTo(from) >= 0) opening = balance;
            balance = balance.add(move.path("quantity").decimalValue());
            if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0) shown.add(move.put("runningBalance", balance));
            if (day.compareTo(to) <= 0) card.put("closingQuantity", balance);
        }
        card.put("openingQuantity", opening == null ? balance : opening).put("currentQuantity", balance);
        return card.has("closingQuantity") ? card : card.put("closingQuantity", BigDecimal.ZERO);
    }

    /** Per article: the stock at the start and end of the period and what came in and went out in it, by kind. */
    private ObjectNode turnover(String from, String to) {
        Map<String, ObjectNode> rows = new LinkedHashMap<>();
        List<ObjectNode> moves = ledger();
        for (ObjectNode move : moves) {
            String day = move.path("occurredAt").asText().substring(0, 10);
            if (day.compareTo(to) > 0) continue;
            ObjectNode row = rows.computeIfAbsent(move.path("articleId").asText(), id -> {
                ObjectNode line = ServicesStandIn.JSON.createObjectNode().put("articleId", id);
                for (String field : List.of("opening", "deliveries", "saleReturns", "surpluses", "production", "sales",
                        "writeOffs", "shortages", "consumption", "closing")) line.put(field, BigDecimal.ZERO);
                return line;
            });
            BigDecimal quantity = move.path("quantity").decimalValue();
            String kind = day.compareTo(from) < 0 ? "opening" : switch (move.path("type").asText()) {
                case "DELIVERY", "SUPPLIER_RETURN" -> "deliveries";
                case "STOCK_TAKE" -> quantity.signum() < 0 ? "shortages" : "surpluses";
                default -> "sales";
            };
            row.put(kind, row.get(kind).decimalValue().add(kind.equals("opening") || kind.equals("deliveries") ? quantity : quantity.abs()));
            row.put("closing", row.get("closing").decimalValue().add(quantity));
        }
        ObjectNode report = ServicesStandIn.JSON.createObjectNode().put("from", from).put("to", to).put("articles", rows.size());
        Map<String, BigDecimal[]> stock = stock(moves);
        BigDecimal total = BigDecimal.ZERO;
        for (ObjectNode row : rows.values()) {
            JsonNode article = store.get("/api/products/" + row.path("articleId").asText());
            BigDecimal value = row.get("closing").decimalValue().multiply(averagePrice(row.path("articleId").asText(),
                    stock.get(row.path("articleId").asText()))).setScale(2, RoundingMode.HALF_UP);
            row.put("articleName", article.path("name").asText()).put("groupName", article.path("groupNames").path(0).asText(null))
                    .put("unit", article.path("unitOfMeasure").asText(null)).put("closingPurchaseValue", value);
            total = total.add(value);
        }
        report.putArray("lines").addAll(rows.values());
        return report.put("closingPurchaseValue", total);
    }
}
