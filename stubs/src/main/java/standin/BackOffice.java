// Stands in for what the partner, product, purchase and inventory services work out from what was sent, over the
// data in ServicesStandIn's store: a partner's card is active and saved only over its latest version; an article
// with a recipe is composite; deliveries, orders to suppliers, returns to suppliers, stock takes and production take
// their supplier, numbers, states, costs and lines priced from the stored articles. The stock is one ledger of what
// they moved, with write-offs, sales and transfers, each movement at its location; an article's card and batches,
// the stock's value, turnover, dead stock and what to reorder are read from it.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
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
    /** An article's recipe: {@code /api/products/{id}/recipe}. */
    private static final Pattern RECIPE = Pattern.compile("(/api/products/" + ID + ")/recipe");
    /** An article's stock with its batches, or its movements: {@code /api/inventory/articles/{id}/stock}. */
    private static final Pattern ARTICLE = Pattern.compile("/api/inventory/articles/(" + ID + ")/(stock|movements)");
    private static final Map<String, String> MOVES = Map.of("DELIVERY", "Доставка", "STOCK_TAKE", "Инвентаризация",
            "SUPPLIER_RETURN", "Връщане към доставчик", "SALE", "Продажба", "WRITE_OFF", "Брак",
            "PRODUCTION", "Производство", "CONSUMPTION", "Влагане в производство",
            "TRANSFER_OUT", "Прехвърляне - изпратено", "TRANSFER_IN", "Прехвърляне - получено");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final ServicesStandIn store;

    BackOffice(ServicesStandIn store) {
        this.store = store;
    }

    /** The computed answer to the call, or null when the store's own answer stands. */
    JsonNode answer(Call call) {
        String path = call.path();
        JsonNode body = call.body();
        boolean get = call.method().equals("GET"), post = call.method().equals("POST");
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        String now = Instant.now().toString();
        Matcher m;
        if (post && path.equals("/api/partners")) {
            return store.post(path, ((ObjectNode) body.deepCopy()).put("active", true).put("updatedAt", now));
        }
        if (call.method().equals("PUT") && path.matches("/api/partners/" + ID)) {
            // A card saved over a newer one than the form was loaded from is refused, for the form to merge.
            ObjectNode card = store.need(path);
            if (body.hasNonNull("loadedUpdatedAt") && !body.get("loadedUpdatedAt").asText().equals(card.path("updatedAt").asText())) {
                throw new ServicesStandIn.Refusal(409, "Картата е променена междувременно.");
            }
            card.setAll((ObjectNode) body);
            return card.put("updatedAt", now);
        }
        if (post && path.equals("/api/inventory/write-offs")) {
            return store.post(path, ((ObjectNode) body.deepCopy()).put("performedBy", by));
        }
        if (post && path.equals("/api/purchase-invoices/free")) {
            return pending(((ObjectNode) body.deepCopy()).put("amount", BigDecimal.ZERO), by);
        }
        if ((m = INVOICE.matcher(path)).matches() && !get) {
            ObjectNode invoice = store.need(m.group(1));
            ArrayNode lines = (ArrayNode) invoice.get("lines");
            if (m.group(3) != null) {
                for (int i = 0; i < lines.size(); i++) {
                    if (("/" + lines.get(i).path("id").asText()).equals(m.group(3))) lines.remove(i);
                }
            } else if (m.group(2).equals("lines")) {
                lines.add(priced(body.deepCopy()).put("addedAt", now));
            } else if (m.group(2).equals("complete")) {
                // A free delivery's amount is what its lines come to.
                if (invoice.path("amount").decimalValue().signum() == 0) {
                    invoice.set("amount", totals(invoice).get("linesTotalInclVat"));
                }
                invoice.put("status", "RESOLVED").put("resolvedBy", by).put("resolvedAt", now);
            } else {
                body.properties().forEach(field -> {
                    if (!field.getValue().isNull()) invoice.set(field.getKey(), field.getValue());
                });
                invoice.put("invoiceDateEntered", body.hasNonNull("invoiceDate") || invoice.path("invoiceDateEntered").asBoolean());
                // A delivery to be paid by bank gets its payment; one no longer paid so drops it.
                if (invoice.path("bankPayment").isObject() && !invoice.path("paymentMethod").asText().equals("BANK")) {
                    ((ObjectNode) invoice.get("bankPayment")).put("status", "CANCELLED").put("statusLabel", "Отменено")
                            .put("droppedAt", now).put("droppedBy", by);
                    invoice.remove("bankPayment");
                } else if (!invoice.path("bankPayment").isObject() && invoice.path("paymentMethod").asText().equals("BANK")) {
                    ObjectNode payment = ServicesStandIn.JSON.createObjectNode().put("invoiceId", invoice.path("id").asText())
                            .put("initiator", by).put("currency", "EUR").put("version", 0);
                    invoice.set("bankPayment", bankPayment(store.post("/api/bank-payments", payment), invoice));
                }
            }
            return totals(invoice);
        }
        if ((m = RECIPE.matcher(path)).matches()) {
            if (!get) {
                store.need(m.group(1)).put("composite", !body.path("lines").isEmpty());
                return null;
            }
            ArrayNode lines = ServicesStandIn.JSON.createArrayNode();
            for (JsonNode line : (store.get(path) == null ? MissingNode.getInstance() : store.get(path)).path("lines")) {
                JsonNode ingredient = article(line.path("ingredientArticleId").asText());
                lines.add(((ObjectNode) line.deepCopy()).put("ingredientName", ingredient.path("name").asText())
                        .put("unitOfMeasure", ingredient.path("unitOfMeasure").asText(null)));
            }
            return lines;
        }
        if (post && path.equals("/api/inventory/production")) return produce(body.deepCopy(), by, now);
        if (post && (path.equals("/api/purchase-orders") || path.equals("/api/supplier-returns"))) {
            ObjectNode doc = supplied(body.deepCopy()).put("status", "DRAFT").put("statusLabel", LABELS.get("DRAFT"))
                    .put("createdBy", by);
            if (path.endsWith("orders")) doc.put("orderNumber", String.format("%06d", store.under(path).size() + 1));
            if (store.get("/api/purchase-invoices/" + doc.path("purchaseInvoiceId").asText()) instanceof ObjectNode invoice) {
                doc.set("invoiceNumber", invoice.get("invoiceNumber"));
            }
            return lined(store.post(path, doc));
        }
        if (post && path.equals("/api/inventory/stock-takes")) {
            ObjectNode take = ((ObjectNode) body.deepCopy()).put("status", "IN_PROGRESS").put("startedBy", by)
                    .put("startedAt", now).put("code", String.format("ИНВ-%06d", store.under(path).size() + 1));
            ArrayNode lines = take.putArray("lines");
            Map<String, BigDecimal[]> stock = stock(ledgerAt(location(take)));
            for (String p : store.under("/api/products")) {
                JsonNode article = store.get(p);
                boolean asked = body.path("articleIds").isEmpty()
                        ? article.path("active").asBoolean() && (!body.hasNonNull("groupId")
                                || article.path("groupIds").toString().contains(body.get("groupId").asText()))
                        : body.get("articleIds").toString().contains(article.path("id").asText());
                if (asked) lines.add(counted(article, stock));
            }
            return counts(store.post(path, take));
        }
        if ((m = ACTION.matcher(path)).matches() && get == m.group(3).equals("review")) {
            ObjectNode doc = store.need(m.group(1));
            List<String> state = STATES.get(m.group(3));
            if (m.group(3).equals("review")) return doc;
            if (m.group(3).equals("lines")) doc.setAll((ObjectNode) body);
            if (m.group(3).equals("counts")) count(doc, body, by, now);
            if (m.group(3).equals("zero-uncounted")) {
                for (JsonNode line : doc.path("lines")) {
                    if (!line.path("counted").asBoolean()) {
                        count(doc, ((ObjectNode) line.deepCopy()).put("countedQuantity", 0), by, now);
                    }
                }
            }
            // A return's protocol takes its number when it is confirmed.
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
        if (path.equals("/api/products/plu/occupied")) {
            ArrayNode codes = ServicesStandIn.JSON.createArrayNode();
            for (String p : store.under("/api/products")) {
                if (store.get(p).hasNonNull("pluCode")) codes.add(store.get(p).get("pluCode"));
            }
            return codes;
        }
        Map<String, String> query = call.query();
        String today = LocalDate.now().toString();
        if ((m = ARTICLE.matcher(path)).matches()) {
            return m.group(2).equals("stock") ? stockLevel(m.group(1), query.get("locationId"))
                    : movements(m.group(1), query.getOrDefault("from", today), query.getOrDefault("to", today),
                            query.get("locationId"));
        }
        return switch (path) {
            case "/api/inventory/reports/valuation" -> valuation(query.get("locationId"));
            case "/api/inventory/reports/turnover" -> turnover(query.get("from"), query.get("to"));
            case "/api/inventory/reports/dead-stock" -> deadStock(Integer.parseInt(query.getOrDefault("days", "60")));
            case "/api/inventory/reorder-suggestions" -> reorder();
            default -> null;
        };
    }

    /** A new pending delivery of the document's supplier and amount, with no lines yet. */
    ObjectNode pending(ObjectNode invoice, String by) {
        supplied(invoice).put("status", "PENDING").put("createdBy", by).putArray("lines");
        return totals(store.post("/api/purchase-invoices", invoice));
    }

    /** A bank payment of the delivery as the document says now: to its supplier's IBAN, or waiting for one. */
    ObjectNode bankPayment(ObjectNode payment, JsonNode invoice) {
        JsonNode supplier = store.need("/api/partners/" + invoice.path("supplierId").asText());
        String iban = supplier.path("bankAccount").asText("").replace(" ", "");
        String state = iban.isEmpty() ? "NO_IBAN" : "OPEN";
        payment.put("status", state).put("statusLabel", state.equals("OPEN") ? "За плащане" : "Няма IBAN")
                .put("creditorName", supplier.path("name").asText()).put("creditorIban", iban.isEmpty() ? null : iban)
                .put("ibanGrouped", iban.replaceAll("(.{4})(?!$)", "$1 ")).put("remittance", "Ф-ра "
                        + invoice.path("invoiceNumber").asText("") + (invoice.hasNonNull("invoiceDate")
                        ? " / " + invoice.get("invoiceDate").asText() : ""));
        payment.set("amount", invoice.path("amount").decimalValue().signum() == 0
                ? invoice.get("linesTotalInclVat") : invoice.get("amount"));
        payment.set("invoiceNumber", invoice.get("invoiceNumber"));
        return (ObjectNode) payment.set("invoiceDate", invoice.get("invoiceDate"));
    }

    private ObjectNode article(String id) {
        return store.need("/api/products/" + id);
    }

    /** The row with the article's name, first group and unit. */
    private ObjectNode described(ObjectNode row, String articleId) {
        JsonNode article = article(articleId);
        return row.put("articleId", articleId).put("articleName", article.path("name").asText())
                .put("groupName", article.path("groupNames").path(0).asText(null))
                .put("unit", article.path("unitOfMeasure").asText(null));
    }

    /** The document with its supplier's name and EIK. */
    private ObjectNode supplied(ObjectNode doc) {
        ObjectNode supplier = store.need("/api/partners/" + doc.path("supplierId").asText());
        return doc.put("supplierName", supplier.path("name").asText()).put("supplierEik", supplier.path("eik").asText(null));
    }

    /** A line of a document: the article's name, unit and tax, the price with or without tax worked out from the other. */
    private ObjectNode priced(ObjectNode line) {
        ObjectNode article = article(line.path("articleId").asText());
        BigDecimal vat = article.path("vatPercent").decimalValue();
        BigDecimal rate = vat.add(HUNDRED).divide(HUNDRED);
        BigDecimal excl = line.hasNonNull("unitPriceExclVat") ? line.get("unitPriceExclVat").decimalValue()
                : line.hasNonNull("unitPriceInclVat")
                        ? line.get("unitPriceInclVat").decimalValue().divide(rate, 4, RoundingMode.HALF_UP)
                        : article.path("purchasePrice").decimalValue();
        BigDecimal quantity = line.path("quantity").decimalValue();
        JsonNode before = article.get("purchasePrice");
        described(line, article.path("id").asText()).put("id", UUID.randomUUID().toString())
                .put("barcode", article.path("barcodes").path(0).asText(null))
                .put("vatPercent", vat).put("unitPriceExclVat", excl)
                .put("unitPriceInclVat", excl.multiply(rate).setScale(2, RoundingMode.HALF_UP))
                .put("lineTotalExclVat", excl.multiply(quantity).setScale(2, RoundingMode.HALF_UP))
                .put("lineTotalInclVat", excl.multiply(quantity).multiply(rate).setScale(2, RoundingMode.HALF_UP))
                .put("priceChanged", before != null && before.decimalValue().compareTo(excl) != 0)
                .set("previousPurchasePrice", before);
        return line.set("pluCode", article.get("pluCode"));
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
                priced((ObjectNode) line).put("receivedQuantity", BigDecimal.ZERO).set("orderedQuantity", line.get("quantity"));
                ((ObjectNode) line).set("outstandingQuantity", line.get("quantity"));
            }
            excl = excl.add(line.path("lineTotalExclVat").decimalValue());
            incl = incl.add(line.path("lineTotalInclVat").decimalValue());
        }
        return doc.put("totalExclVat", excl).put("totalInclVat", incl).put("creditAmount", incl)
                .put("lineCount", doc.path("lines").size()).put("linesFullyReceived", 0);
    }

    /** A stock take's line for the article: what the stock holds, valued at its delivered price with tax. */
    private ObjectNode counted(JsonNode article, Map<String, BigDecimal[]> stock) {
        String id = article.path("id").asText();
        ObjectNode line = described(ServicesStandIn.JSON.createObjectNode(), id)
                .put("systemQuantity", held(stock, id)[0]).put("counted", false)
                .put("weighted", article.path("weighted").asBoolean()).put("barcode", article.path("barcodes").path(0).asText(null))
                .put("unitPrice", article.path("purchasePrice").decimalValue().multiply(article.path("vatPercent").decimalValue()
                        .add(HUNDRED)).movePointLeft(2).setScale(2, RoundingMode.HALF_UP));
        line.putArray("counts");
        return line.set("pluCode", article.get("pluCode"));
    }

    /** Counts an article into the take: adds to or replaces its counted quantity; an article off the sheet joins it. */
    void count(ObjectNode take, JsonNode asked, String by, String now) {
        ArrayNode lines = (ArrayNode) take.get("lines");
        ObjectNode line = null;
        for (JsonNode one : lines) {
            if (one.path("articleId").asText().equals(asked.path("articleId").asText())) line = (ObjectNode) one;
        }
        if (line == null) {
            line = counted(article(asked.path("articleId").asText()), stock(ledgerAt(location(take))));
            lines.add(line);
        }
        boolean add = asked.path("add").asBoolean();
        BigDecimal quantity = asked.path("countedQuantity").decimalValue();
        BigDecimal total = add ? line.path("countedQuantity").decimalValue().add(quantity) : quantity;
        BigDecimal difference = total.subtract(line.path("systemQuantity").decimalValue());
        // A line returned for counting is counted again.
        if (line.path("recountRequired").asBoolean()) line.put("recountDone", true).put("recountedBy", by);
        line.put("countedQuantity", total).put("difference", difference).put("counted", true)
                .put("countedBy", by).put("countedAt", now)
                .put("differenceValue", difference.multiply(line.path("unitPrice").decimalValue()).setScale(2, RoundingMode.HALF_UP));
        line.withArray("counts").addObject().put("mode", add ? "ADD" : "SET").put("quantity", quantity)
                .put("resultingQuantity", total).put("countedBy", by).put("countedAt", now).set("zone", asked.get("zone"));
    }

    /** A stock take's counts: lines counted, lines with a difference, the shortage (negative) and surplus, who counted. */
    static ObjectNode counts(ObjectNode take) {
        int counted = 0, differing = 0, recount = 0;
        BigDecimal shortage = BigDecimal.ZERO, surplus = BigDecimal.ZERO;
        ArrayNode counters = take.putArray("counters");
        for (JsonNode line : take.path("lines")) {
            if (line.path("recountRequired").asBoolean() && !line.path("recountDone").asBoolean()) recount++;
            if (!line.path("counted").asBoolean()) continue;
            counted++;
            BigDecimal value = line.path("differenceValue").decimalValue();
            if (line.path("difference").decimalValue().signum() != 0) differing++;
            if (value.signum() < 0) shortage = shortage.add(value); else surplus = surplus.add(value);
            if (!counters.toString().contains("\"" + line.path("countedBy").asText() + "\"")) {
                counters.add(line.path("countedBy").asText());
            }
        }
        return take.put("totalLines", take.path("lines").size()).put("countedLines", counted).put("recountPendingLines", recount)
                .put("linesWithDifference", differing).put("shortageValue", shortage).put("surplusValue", surplus)
                .put("netValue", surplus.add(shortage));
    }

    /** Every change of the stock, oldest first. */
    List<ObjectNode> ledger() {
        List<ObjectNode> moves = new ArrayList<>();
        for (String p : store.under("/api/purchase-invoices")) {
            JsonNode doc = store.get(p);
            if (!doc.path("status").asText().equals("RESOLVED")) continue;
            for (JsonNode line : doc.path("lines")) {
                moves.add(batch(move(line, "DELIVERY", line.path("quantity").decimalValue(), doc, "resolved", "invoiceNumber"),
                        line.path("id").asText(), line, "unitPriceExclVat").set("supplierId", doc.get("supplierId")));
            }
        }
        for (String p : store.under("/api/inventory/production")) {
            JsonNode made = store.get(p);
            moves.add(batch(move(made, "PRODUCTION", made.path("quantity").decimalValue(), made, "produced", "batchNumber"),
                    made.path("id").asText(), made, "unitCost"));
            for (JsonNode used : made.path("consumed")) {
                moves.add(move(used, "CONSUMPTION", used.path("quantity").decimalValue().negate(), made, "produced", "batchNumber"));
            }
        }
        for (String p : store.under("/api/inventory/stock-takes")) {
            // Each count shows in the stock as soon as it is made.
            for (JsonNode line : store.get(p).path("lines")) {
                if (line.path("difference").decimalValue().signum() == 0) continue;
                moves.add(move(line, "STOCK_TAKE", line.path("difference").decimalValue(), line, "counted", null)
                        .put("locationId", location(store.get(p))).set("reference", store.get(p).get("code")));
            }
        }
        for (String p : store.under("/api/inventory/write-offs")) {
            JsonNode writeOff = store.get(p);
            moves.add(move(writeOff, "WRITE_OFF", writeOff.path("quantity").decimalValue().negate(), writeOff, "created",
                    "protocolNumber").set("performedBy", writeOff.get("performedBy")));
        }
        for (String p : store.under("/api/supplier-returns")) {
            JsonNode doc = store.get(p);
            if (!doc.path("status").asText().equals("CONFIRMED")) continue;
            for (JsonNode line : doc.path("lines")) {
                moves.add(move(line, "SUPPLIER_RETURN", line.path("quantity").decimalValue().negate(), doc, "confirmed",
                        "protocolNumber"));
            }
        }
        for (String p : store.under("/api/inventory/transfers")) {
            // A transfer leaves its source when sent and reaches its destination, as counted, when received.
            JsonNode doc = store.get(p);
            if (!doc.hasNonNull("sentAt")) continue;
            for (JsonNode line : doc.path("lines")) {
                moves.add(move(line, "TRANSFER_OUT", line.path("quantity").decimalValue().negate(), doc, "sent", "number")
                        .set("locationId", doc.get("fromLocationId")));
                if (doc.hasNonNull("receivedAt")) {
                    moves.add(move(line, "TRANSFER_IN", line.path("receivedQuantity").decimalValue(), doc, "received",
                            "number").set("locationId", doc.get("toLocationId")));
                }
            }
        }
        for (String p : store.under("/api/sales")) {
            JsonNode sale = store.get(p);
            if (!sale.path("status").asText().equals("COMPLETED")) continue;
            for (String l : store.under(p + "/lines")) {
                JsonNode line = store.get(l);
                if (line.path("removed").asBoolean()) continue;
                moves.add(move(line, "SALE", line.path("quantity").decimalValue().negate(), sale, "completed", "id")
                        .set("performedBy", sale.get("cashierName")));
            }
        }
        moves.sort(Comparator.comparing(move -> move.path("occurredAt").asText()));
        return moves;
    }

    /** The changes of the stock at one location. */
    private List<ObjectNode> ledgerAt(String locationId) {
        List<ObjectNode> moves = ledger();
        moves.removeIf(move -> !move.path("locationId").asText().equals(locationId));
        return moves;
    }

    /**
     * A movement of the line's article, at the document's {@code when}At by its {@code when}By, under its reference,
     * at the document's location.
     */
    private ObjectNode move(JsonNode line, String type, BigDecimal quantity, JsonNode doc, String when, String reference) {
        ObjectNode move = ServicesStandIn.JSON.createObjectNode().put("articleId", line.path("articleId").asText())
                .put("type", type).put("typeLabel", MOVES.get(type)).put("quantity", quantity)
                .put("locationId", location(doc));
        move.set("occurredAt", doc.get(when + "At"));
        move.set("performedBy", doc.get(when + "By"));
        return move.set("reference", reference == null ? null : doc.get(reference));
    }

    /** The document's location: its own, its register's, else the default location. */
    String location(JsonNode doc) {
        if (doc.hasNonNull("locationId")) return doc.get("locationId").asText();
        JsonNode register = store.get("/api/registers/" + doc.path("registerId").asText());
        if (register != null && register.hasNonNull("locationId")) return register.get("locationId").asText();
        for (String p : store.under("/api/inventory/locations")) {
            if (store.get(p).path("isDefault").asBoolean()) return store.get(p).path("id").asText();
        }
        return null;
    }

    /** A movement that brings a batch in, with the batch's number, expiry and price. */
    private static ObjectNode batch(ObjectNode move, String batchId, JsonNode source, String priceField) {
        move.put("batchId", batchId).put("deliveryDate", move.path("occurredAt").asText()).set("purchasePrice", source.get(priceField));
        move.set("batchNumber", source.get("batchNumber"));
        return move.set("expiryDate", source.get("expiryDate"));
    }

    /** Per article: on hand, brought in and the value brought in. */
    private static Map<String, BigDecimal[]> stock(List<ObjectNode> moves) {
        Map<String, BigDecimal[]> stock = new LinkedHashMap<>();
        for (JsonNode move : moves) {
            BigDecimal[] held = stock.computeIfAbsent(move.path("articleId").asText(), id -> new BigDecimal[] {
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal quantity = move.path("quantity").decimalValue();
            held[0] = held[0].add(quantity);
            if (move.has("batchId")) {
                held[1] = held[1].add(quantity);
                held[2] = held[2].add(quantity.multiply(move.path("purchasePrice").decimalValue()));
            }
        }
        return stock;
    }

    private static BigDecimal[] held(Map<String, BigDecimal[]> stock, String articleId) {
        return stock.getOrDefault(articleId, new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
    }

    /** The average price it was brought in at, or the article's delivered price when none was. */
    private BigDecimal averagePrice(String articleId, BigDecimal[] held) {
        return held[1].signum() == 0 ? article(articleId).path("purchasePrice").decimalValue()
                : held[2].divide(held[1], 4, RoundingMode.HALF_UP);
    }

    /**
     * Each article in stock, at one location when asked, valued at its average delivered price and at its sale price,
     * also by group.
     */
    private ObjectNode valuation(String locationId) {
        ObjectNode report = ServicesStandIn.JSON.createObjectNode().put("asOf", Instant.now().toString());
        ArrayNode lines = report.putArray("lines"), sums = report.putArray("groups");
        Map<String, ObjectNode> groups = new LinkedHashMap<>();
        BigDecimal cost = BigDecimal.ZERO, retail = BigDecimal.ZERO;
        for (var held : stock(locationId == null ? ledger() : ledgerAt(locationId)).entrySet()) {
            BigDecimal quantity = held.getValue()[0], average = averagePrice(held.getKey(), held.getValue());
            BigDecimal price = article(held.getKey()).path("salePrice").decimalValue();
            BigDecimal value = average.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
            BigDecimal atPrice = price.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
            ObjectNode line = described(lines.addObject(), held.getKey()).put("quantity", quantity)
                    .put("averagePurchasePrice", average).put("purchaseValue", value).put("salePrice", price)
                    .put("retailValue", atPrice);
            cost = cost.add(value);
            retail = retail.add(atPrice);
            if (line.get("groupName").isNull()) continue;
            ObjectNode sum = groups.computeIfAbsent(line.get("groupName").asText(), name -> sums.addObject()
                    .put("groupName", name).put("articles", 0).put("purchaseValue", BigDecimal.ZERO)
                    .put("retailValue", BigDecimal.ZERO));
            sum.put("articles", sum.get("articles").intValue() + 1)
                    .put("purchaseValue", sum.get("purchaseValue").decimalValue().add(value))
                    .put("retailValue", sum.get("retailValue").decimalValue().add(atPrice));
        }
        return report.put("articles", lines.size()).put("purchaseValue", cost).put("retailValue", retail)
                .put("potentialProfit", retail.subtract(cost));
    }

    /**
     * An article's stock, at one location when asked, and the batches still holding some, what went out taken from
     * the soonest expiring first.
     */
    ObjectNode stockLevel(String articleId, String locationId) {
        List<ObjectNode> moves = ledger();
        moves.removeIf(move -> !move.path("articleId").asText().equals(articleId)
                || locationId != null && !move.path("locationId").asText().equals(locationId));
        BigDecimal out = BigDecimal.ZERO;
        for (JsonNode move : moves) out = out.add(move.path("quantity").decimalValue().min(BigDecimal.ZERO).negate());
        ObjectNode level = ServicesStandIn.JSON.createObjectNode().put("articleId", articleId)
                .put("totalQuantity", held(stock(moves), articleId)[0]);
        ArrayNode batches = level.putArray("activeBatches");
        moves.removeIf(move -> !move.has("batchId"));
        moves.sort(Comparator.comparing(move -> move.path("expiryDate").asText("9999")));
        for (ObjectNode move : moves) {
            BigDecimal received = move.path("quantity").decimalValue(), taken = out.min(received);
            out = out.subtract(taken);
            if (taken.compareTo(received) == 0) continue;
            ObjectNode batch = batches.addObject().put("id", move.path("batchId").asText()).put("articleId", articleId)
                    .put("receivedQuantity", received).put("remainingQuantity", received.subtract(taken)).put("status", "ACTIVE");
            for (String field : List.of("batchNumber", "supplierId", "purchasePrice", "deliveryDate", "expiryDate")) {
                batch.set(field, move.get(field));
            }
        }
        return level;
    }

    /**
     * An article's movements in the period, at one location when asked, with the balance after each, and its stock
     * before, after and now.
     */
    private ObjectNode movements(String articleId, String from, String to, String locationId) {
        ObjectNode card = ServicesStandIn.JSON.createObjectNode().put("articleId", articleId)
                .put("articleName", article(articleId).path("name").asText()).put("from", from).put("to", to);
        ArrayNode shown = card.putArray("movements");
        BigDecimal balance = BigDecimal.ZERO, opening = null, closing = BigDecimal.ZERO;
        for (ObjectNode move : locationId == null ? ledger() : ledgerAt(locationId)) {
            if (!move.path("articleId").asText().equals(articleId)) continue;
            String day = move.path("occurredAt").asText().substring(0, 10);
            if (opening == null && day.compareTo(from) >= 0) opening = balance;
            balance = balance.add(move.path("quantity").decimalValue());
            if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0) shown.add(move.put("runningBalance", balance));
            if (day.compareTo(to) <= 0) closing = balance;
        }
        return card.put("openingQuantity", opening == null ? balance : opening).put("closingQuantity", closing)
                .put("currentQuantity", balance);
    }

    /** Per article: the stock at the start and end of the period and what came in and went out in it, by kind. */
    private ObjectNode turnover(String from, String to) {
        Map<String, ObjectNode> rows = new LinkedHashMap<>();
        List<ObjectNode> moves = ledger();
        for (ObjectNode move : moves) {
            String day = move.path("occurredAt").asText().substring(0, 10);
            if (day.compareTo(to) > 0) continue;
            ObjectNode row = rows.computeIfAbsent(move.path("articleId").asText(), id -> {
                ObjectNode line = ServicesStandIn.JSON.createObjectNode();
                for (String field : List.of("opening", "deliveries", "saleReturns", "surpluses", "production", "sales",
                        "writeOffs", "shortages", "consumption", "closing")) {
                    line.put(field, BigDecimal.ZERO);
                }
                return described(line, id);
            });
            BigDecimal quantity = move.path("quantity").decimalValue();
            // Returns to a supplier take from the deliveries; what went out is counted as it went.
            String kind = day.compareTo(from) < 0 ? "opening" : switch (move.path("type").asText()) {
                // What moved between locations comes in and goes out of the deliveries; a shortage on the way shows there.
                case "DELIVERY", "SUPPLIER_RETURN", "TRANSFER_OUT", "TRANSFER_IN" -> "deliveries";
                case "STOCK_TAKE" -> quantity.signum() < 0 ? "shortages" : "surpluses";
                case "WRITE_OFF" -> "writeOffs";
                case "PRODUCTION" -> "production";
                case "CONSUMPTION" -> "consumption";
                default -> "sales";
            };
            boolean signed = kind.equals("opening") || kind.equals("deliveries");
            row.put(kind, row.get(kind).decimalValue().add(signed ? quantity : quantity.abs()));
            row.put("closing", row.get("closing").decimalValue().add(quantity));
        }
        Map<String, BigDecimal[]> stock = stock(moves);
        BigDecimal total = BigDecimal.ZERO;
        for (ObjectNode row : rows.values()) {
            String id = row.path("articleId").asText();
            BigDecimal value = row.get("closing").decimalValue().multiply(averagePrice(id, held(stock, id)))
                    .setScale(2, RoundingMode.HALF_UP);
            row.put("closingPurchaseValue", value);
            total = total.add(value);
        }
        ObjectNode report = ServicesStandIn.JSON.createObjectNode().put("from", from).put("to", to)
                .put("articles", rows.size()).put("closingPurchaseValue", total);
        report.putArray("lines").addAll(rows.values());
        return report;
    }

    /** The articles in stock not sold in the last {@code days} days, with their last sale and delivery. */
    private ObjectNode deadStock(int days) {
        List<ObjectNode> moves = ledger();
        Map<String, String[]> last = new HashMap<>();
        for (ObjectNode move : moves) {
            String[] seen = last.computeIfAbsent(move.path("articleId").asText(), id -> new String[2]);
            if (move.path("type").asText().equals("SALE")) seen[0] = move.path("occurredAt").asText();
            if (move.path("type").asText().equals("DELIVERY")) seen[1] = move.path("occurredAt").asText();
        }
        Instant now = Instant.now();
        ObjectNode report = ServicesStandIn.JSON.createObjectNode().put("days", days).put("asOf", now.toString());
        ArrayNode lines = report.putArray("lines");
        BigDecimal total = BigDecimal.ZERO;
        for (var held : stock(moves).entrySet()) {
            String[] seen = last.get(held.getKey());
            Instant sold = seen[0] == null ? null : Instant.parse(seen[0]);
            if (held.getValue()[0].signum() <= 0 || sold != null && sold.isAfter(now.minus(Duration.ofDays(days)))) continue;
            BigDecimal value = held.getValue()[0].multiply(averagePrice(held.getKey(), held.getValue()))
                    .setScale(2, RoundingMode.HALF_UP);
            ObjectNode line = described(lines.addObject(), held.getKey()).put("quantity", held.getValue()[0])
                    .put("purchaseValue", value).put("lastSaleAt", seen[0]).put("lastDeliveryAt", seen[1]);
            if (sold != null) line.put("daysSinceLastSale", Duration.between(sold, now).toDays());
            total = total.add(value);
        }
        return report.put("articles", lines.size()).put("purchaseValue", total);
    }

    /**
     * The articles whose stock fell below their minimum: how many to order up to the maximum, the daily sales of the
     * last 30 days and the last delivery.
     */
    private ArrayNode reorder() {
        List<ObjectNode> moves = ledger();
        Map<String, BigDecimal[]> stock = stock(moves);
        String monthAgo = Instant.now().minus(Duration.ofDays(30)).toString();
        ArrayNode rows = ServicesStandIn.JSON.createArrayNode();
        for (String p : store.under("/api/products")) {
            String id = store.get(p).path("id").asText();
            JsonNode limits = store.get("/api/inventory/articles/" + id + "/stock-settings");
            BigDecimal held = held(stock, id)[0];
            if (limits == null || !limits.hasNonNull("minQuantity")
                    || held.compareTo(limits.get("minQuantity").decimalValue()) >= 0) {
                continue;
            }
            BigDecimal sold = BigDecimal.ZERO;
            JsonNode delivery = MissingNode.getInstance();
            for (ObjectNode move : moves) {
                if (!move.path("articleId").asText().equals(id)) continue;
                if (move.path("type").asText().equals("SALE") && move.path("occurredAt").asText().compareTo(monthAgo) > 0) {
                    sold = sold.subtract(move.path("quantity").decimalValue());
                }
                if (move.path("type").asText().equals("DELIVERY")) delivery = move;
            }
            BigDecimal daily = sold.divide(BigDecimal.valueOf(30), 2, RoundingMode.HALF_UP);
            JsonNode max = limits.hasNonNull("maxQuantity") ? limits.get("maxQuantity") : limits.get("minQuantity");
            ObjectNode row = described(rows.addObject(), id).put("stock", held)
                    .put("suggestedQuantity", max.decimalValue().subtract(held)).put("dailySales", daily)
                    .put("daysOfStockLeft", daily.signum() == 0 ? null : held.divide(daily, 1, RoundingMode.HALF_UP));
            row.set("minQuantity", limits.get("minQuantity"));
            row.set("maxQuantity", max);
            row.set("lastSupplierId", delivery.get("supplierId"));
            row.set("lastPurchasePrice", delivery.get("purchasePrice"));
        }
        return rows;
    }

    /** A produced batch: its recipe's ingredients taken from the stock at their average delivered price make its cost. */
    private ObjectNode produce(ObjectNode made, String by, String now) {
        ObjectNode article = article(made.path("articleId").asText());
        JsonNode recipe = store.get("/api/products/" + article.path("id").asText() + "/recipe");
        if (recipe == null || recipe.path("lines").isEmpty()) {
            throw new ServicesStandIn.Refusal(400, "„" + article.path("name").asText() + "“ няма рецепта.");
        }
        Map<String, BigDecimal[]> stock = stock(ledger());
        BigDecimal quantity = made.path("quantity").decimalValue(), total = BigDecimal.ZERO;
        ArrayNode consumed = made.putArray("consumed");
        for (JsonNode line : recipe.path("lines")) {
            String id = line.path("ingredientArticleId").asText();
            BigDecimal used = line.path("quantity").decimalValue().multiply(quantity);
            BigDecimal cost = used.multiply(averagePrice(id, held(stock, id))).setScale(2, RoundingMode.HALF_UP);
            consumed.addObject().put("articleId", id).put("articleName", article(id).path("name").asText())
                    .put("quantity", used).put("cost", cost);
            total = total.add(cost);
        }
        made.put("articleName", article.path("name").asText()).put("remainingQuantity", quantity).put("totalCost", total)
                .put("unitCost", total.divide(quantity, 4, RoundingMode.HALF_UP)).put("producedBy", by).put("producedAt", now);
        if (!made.hasNonNull("batchNumber")) {
            made.put("batchNumber", "П-" + LocalDate.now() + "-" + (store.under("/api/inventory/production").size() + 1));
        }
        ObjectNode stored = store.post("/api/inventory/production", made);
        return stored.put("batchId", stored.path("id").asText());
    }
}
