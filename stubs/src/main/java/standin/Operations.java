// Stands in for what the inventory, partner and purchase services work out, over the data in ServicesStandIn's
// store, for cash paid out and put in (a delivery paid from the till opens its pending document), transfers and
// internal orders between locations, stock takes after counting, suppliers from an EIK, bank payments, the
// documents of orders and returns, locations and the stock of merged articles.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;
import standin.ServicesStandIn.Refusal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Operations implements ServicesStandIn.Part {

    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final Pattern WITHDRAWAL = Pattern.compile("(/api/cash-withdrawals/" + ID + ")/cancel");
    private static final Pattern TRANSFER = Pattern.compile("(/api/inventory/transfers/" + ID + ")(/send|/receive|/cancel|/note/pdf)?");
    private static final Pattern ORDER = Pattern.compile("(/api/inventory/internal-orders/" + ID + ")/(cancel|transfer)");
    private static final Pattern LOCATION = Pattern.compile("(/api/inventory/locations/" + ID + ")(/activate)?");
    private static final Pattern TAKE = Pattern.compile("(/api/inventory/stock-takes/" + ID + ")/(report|report/pdf|report/csv"
            + "|sheet/pdf|counts/import|return-to-counting|take-over|lines/(" + ID + ")|articles/(" + ID + ")/batches)");
    private static final Pattern CANDIDATE = Pattern.compile("(/api/partners/" + ID + ")/candidates(/(" + ID + ")/(accept|reject))?");
    private static final Pattern BANK = Pattern.compile("(/api/bank-payments/" + ID + ")/(paid|decline|reopen)");
    private static final Map<String, String> LABELS = Map.of("DRAFT", "Чернова", "SENT", "На път", "RECEIVED", "Получено",
            "CANCELLED", "Отказано", "OPEN", "Отворена", "TRANSFERRED", "Прехвърлена", "CLOSED", "Изпълнена");
    private static final Map<String, String> KINDS = Map.of("SHOP", "Магазин", "WAREHOUSE", "Склад");
    private static final Map<String, String> BANK_STATES = Map.of("PAID", "Платено", "DECLINED", "Отказано");
    private static final Map<String, String> REASONS = Map.of("THEFT", "Кражба", "DAMAGE", "Повреда / брак",
            "EXPIRED", "Изтекъл срок", "DELIVERY_ERROR", "Грешка при доставка",
            "MARKING_ERROR", "Грешно маркиране на касата", "COUNT_ERROR", "Грешка при броене", "OTHER", "Друго");
    /** How often an article of each sales class is counted, in days: the best sellers most often. */
    private static final Map<String, Integer> CYCLE_DAYS = Map.of("A", 30, "B", 60, "C", 90);

    private final ServicesStandIn store;
    private final BackOffice office;

    Operations(ServicesStandIn store, BackOffice office) {
        this.store = store;
        this.office = office;
    }

    @Override
    public JsonNode answer(Call call) {
        String path = call.path(), method = call.method();
        JsonNode body = call.body();
        boolean get = method.equals("GET"), post = method.equals("POST");
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        String now = Instant.now().toString();
        Matcher m;
        if (post && path.equals("/api/cash-withdrawals/check")) {
            checkPayment(body);
            return ServicesStandIn.JSON.createObjectNode();
        }
        if (post && (m = WITHDRAWAL.matcher(path)).matches()) {
            ObjectNode paid = store.need(m.group(1));
            if (paid.hasNonNull("cancelledAt")) throw new Refusal(409, "Плащането вече е отменено.");
            JsonNode invoice = store.get("/api/purchase-invoices/" + paid.path("purchaseInvoiceId").asText());
            if (invoice != null && !invoice.path("status").asText().equals("PENDING")) {
                throw new Refusal(409, "Доставката е приключена - плащането ѝ не се отменя.");
            }
            return body.path("check").asBoolean() ? paid : paid.put("cancelledAt", now).put("cancelledBy", by);
        }
        if (get && (path.equals("/api/cash-withdrawals") || path.equals("/api/cash-deposits"))) {
            return cashMoves(path, call.query());
        }
        if (path.startsWith("/api/inventory/transfers") || path.startsWith("/api/inventory/internal-orders")) {
            return transfers(call, by, now);
        }
        if (path.startsWith("/api/inventory/locations") && !get) return location(call);
        if (path.startsWith("/api/inventory/stock-takes")) return stockTake(call, by, now);
        if (path.startsWith("/api/partners")) return partners(call, by, now);
        if (post && (m = BANK.matcher(path)).matches()) {
            ObjectNode payment = store.need(m.group(1));
            if (call.query().containsKey("version")
                    && !call.query().get("version").equals(payment.path("version").asText("0"))) {
                throw new Refusal(409, "Плащането е променено междувременно.");
            }
            String state = m.group(2).equals("paid") ? "PAID" : m.group(2).equals("decline") ? "DECLINED" : "OPEN";
            if (state.equals("OPEN")) {
                office.bankPayment(payment, store.need("/api/purchase-invoices/" + payment.path("invoiceId").asText()));
            } else {
                payment.put("status", state).put("statusLabel", BANK_STATES.get(state));
            }
            payment.put("version", payment.path("version").asInt() + 1);
            if (state.equals("PAID")) payment.put("paidAt", now).put("paidBy", by);
            if (state.equals("DECLINED")) payment.put("droppedAt", now).put("droppedBy", by);
            return payment;
        }
        if (path.matches("/api/purchase-invoices/" + ID + "/order") && !get) {
            ObjectNode invoice = store.need(path.substring(0, path.length() - "/order".length()));
            if (method.equals("DELETE")) {
                invoice.putNull("purchaseOrderId").putNull("purchaseOrderNumber").putNull("orderComparison");
                return invoice;
            }
            JsonNode order = store.need("/api/purchase-orders/" + body.path("purchaseOrderId").asText());
            invoice.put("purchaseOrderId", order.path("id").asText()).set("purchaseOrderNumber", order.get("orderNumber"));
            return compared(invoice, order);
        }
        if (get && path.matches("/api/purchase-invoices/by-supplier/" + ID + "/articles")) {
            Map<String, ObjectNode> articles = new LinkedHashMap<>();
            for (String p : store.under("/api/purchase-invoices")) {
                JsonNode invoice = store.get(p);
                if (!path.contains("/" + invoice.path("supplierId").asText() + "/")) continue;
                for (JsonNode line : invoice.path("lines")) {
                    articles.putIfAbsent(line.path("articleId").asText(), ServicesStandIn.JSON.createObjectNode()
                            .put("articleId", line.path("articleId").asText()).put("articleName", line.path("articleName").asText()));
                }
            }
            return ServicesStandIn.JSON.createArrayNode().addAll(articles.values());
        }
        if (get && path.matches("/api/purchase-orders/" + ID + "/document/(pdf|csv)")) {
            return orderDocument(store.need(path.substring(0, path.indexOf("/document"))), path.endsWith("pdf"));
        }
        if (get && path.matches("/api/supplier-returns/" + ID + "/protocol/pdf")) {
            return returnProtocol(store.need(path.substring(0, path.indexOf("/protocol"))));
        }
        if (post && path.equals("/api/inventory/article-merges")) return merge(body);
        return null;
    }

    /** Cash paid out or put in is kept with who did it and when; a delivery paid with no document opens one. */
    @Override
    public void seen(Call call, JsonNode answer) {
        boolean out = call.path().equals("/api/cash-withdrawals");
        if (!call.method().equals("POST") || !(out || call.path().equals("/api/cash-deposits"))
                || !(answer instanceof ObjectNode move)) {
            return;
        }
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        move.put("performedAt", move.path("createdAt").asText()).put("performedBy", by);
        if (!out || !move.hasNonNull("supplierId")) return;
        JsonNode supplier = store.need("/api/partners/" + move.path("supplierId").asText());
        move.put("supplierName", supplier.path("name").asText()).set("supplierEik", supplier.get("eik"));
        if (move.path("category").asText().equals("INVOICE_PAYMENT") && !move.hasNonNull("purchaseInvoiceId")) {
            ObjectNode invoice = ServicesStandIn.JSON.createObjectNode().put("supplierId", move.path("supplierId").asText())
                    .put("paymentMethod", "CASH");
            invoice.set("amount", move.get("amount"));
            invoice.set("locationId", move.get("locationId"));
            move.put("purchaseInvoiceId", office.pending(invoice, by).path("id").asText());
        }
    }

    /** A payment of a delivery from the till is refused for a closed delivery or one already paid. */
    private void checkPayment(JsonNode asked) {
        if (asked.path("amount").decimalValue().signum() <= 0) throw new Refusal(400, "Сумата е положително число.");
        store.need("/api/partners/" + asked.path("supplierId").asText());
        if (!asked.hasNonNull("purchaseInvoiceId")) return;
        String id = asked.get("purchaseInvoiceId").asText();
        if (!store.need("/api/purchase-invoices/" + id).path("status").asText().equals("PENDING")) {
            throw new Refusal(409, "Доставката е приключена - не се плаща от касата.");
        }
        for (String p : store.under("/api/cash-withdrawals")) {
            JsonNode paid = store.get(p);
            if (paid.path("purchaseInvoiceId").asText().equals(id) && !paid.hasNonNull("cancelledAt")) {
                throw new Refusal(409, "Доставката вече е платена от каса - " + paid.path("performedBy").asText() + ".");
            }
        }
    }

    /** The cash taken out or put in on a day or in a period, of one category when asked. */
    private ArrayNode cashMoves(String path, Map<String, String> query) {
        String from = query.getOrDefault("from", query.get("date")), to = query.getOrDefault("to", query.get("date"));
        return list(path, move -> {
            String day = move.hasNonNull("performedAt")
                    ? Instant.parse(move.get("performedAt").asText()).atZone(ZoneId.systemDefault()).toLocalDate().toString() : "";
            return (from == null || day.compareTo(from) >= 0) && (to == null || day.compareTo(to) <= 0)
                    && (!query.containsKey("category") || move.path("category").asText().equals(query.get("category")));
        });
    }

    private ArrayNode list(String collection, Predicate<JsonNode> kept) {
        ArrayNode items = ServicesStandIn.JSON.createArrayNode();
        for (String p : store.under(collection)) {
            if (kept.test(store.get(p))) items.add(store.get(p));
        }
        return items;
    }

    // ---- transfers and internal orders ----

    private JsonNode transfers(Call call, String by, String now) {
        String path = call.path();
        JsonNode body = call.body();
        Map<String, String> query = call.query();
        Matcher m;
        boolean orders = path.startsWith("/api/inventory/internal-orders");
        if (call.method().equals("GET") && (path.equals("/api/inventory/transfers") || path.equals("/api/inventory/internal-orders"))) {
            return list(path, doc -> (!query.containsKey("status") || doc.path("status").asText().equals(query.get("status")))
                    && (!query.containsKey("locationId") || doc.path("fromLocationId").asText().equals(query.get("locationId"))
                            || doc.path("toLocationId").asText().equals(query.get("locationId"))));
        }
        if (call.method().equals("POST")
                && (path.equals("/api/inventory/transfers") || path.equals("/api/inventory/internal-orders"))) {
            ObjectNode doc = placed(ServicesStandIn.JSON.createObjectNode(), body).put("createdBy", by);
            doc.set("note", body.get("note"));
            if (!orders) return store.post(path, lined(doc.put("number", String.format("ПР-%06d", store.under(path).size() + 1))
                    .put("status", "DRAFT").put("statusLabel", LABELS.get("DRAFT")), body.path("lines")));
            ArrayNode lines = doc.put("number", String.format("ЗЯ-%06d", store.under(path).size() + 1)).put("status", "OPEN")
                    .put("statusLabel", LABELS.get("OPEN")).put("createdById", call.user().path("id").asText()).putArray("lines");
            BigDecimal total = BigDecimal.ZERO;
            for (JsonNode asked : body.path("lines")) {
                JsonNode article = store.need("/api/products/" + asked.path("articleId").asText());
                lines.addObject().put("id", UUID.randomUUID().toString()).put("articleId", article.path("id").asText())
                        .put("articleName", article.path("name").asText()).put("unitLabel", article.path("unitOfMeasure").asText(null))
                        .put("requestedQuantity", asked.path("quantity").decimalValue()).putNull("suppliedQuantity");
                total = total.add(asked.path("quantity").decimalValue());
            }
            return store.post(path, doc.put("lineCount", lines.size()).put("totalRequested", total));
        }
        if ((m = ORDER.matcher(path)).matches() && call.method().equals("POST")) {
            ObjectNode order = store.need(m.group(1));
            if (!order.path("status").asText().equals("OPEN")) throw new Refusal(409, "Заявката не е отворена.");
            if (m.group(2).equals("cancel")) {
                return order.put("status", "CANCELLED").put("statusLabel", LABELS.get("CANCELLED")).put("closedAt", now);
            }
            // The warehouse the order went to sends what it asked for to the shop that made it.
            ObjectNode asked = ServicesStandIn.JSON.createObjectNode().put("fromLocationId", order.path("toLocationId").asText())
                    .put("toLocationId", order.path("fromLocationId").asText());
            ArrayNode lines = asked.putArray("lines");
            order.path("lines").forEach(line -> lines.addObject().put("articleId", line.path("articleId").asText())
                    .set("quantity", line.get("requestedQuantity")));
            ObjectNode transfer = placed(ServicesStandIn.JSON.createObjectNode(), asked).put("createdBy", by)
                    .put("number", String.format("ПР-%06d", store.under("/api/inventory/transfers").size() + 1))
                    .put("status", "DRAFT").put("statusLabel", LABELS.get("DRAFT")).put("internalOrderId", order.path("id").asText());
            transfer.set("internalOrderNumber", order.get("number"));
            store.post("/api/inventory/transfers", lined(transfer, lines));
            order.put("status", "TRANSFERRED").put("statusLabel", LABELS.get("TRANSFERRED"))
                    .put("transferId", transfer.path("id").asText()).set("transferNumber", transfer.get("number"));
            return transfer;
        }
        if (!(m = TRANSFER.matcher(path)).matches()) return null;
        ObjectNode transfer = store.need(m.group(1));
        String action = m.group(2) == null ? "" : m.group(2);
        if (call.method().equals("GET")) return action.equals("/note/pdf") ? note(transfer) : transfer;
        String state = transfer.path("status").asText();
        if (!state.equals(action.equals("/receive") ? "SENT" : "DRAFT")) {
            throw new Refusal(409, transfer.path("number").asText() + " е " + transfer.path("statusLabel").asText().toLowerCase() + ".");
        }
        switch (action) {
            case "" -> {
                placed(transfer, body).set("note", body.get("note"));
                lined(transfer, body.path("lines"));
            }
            case "/send" -> {
                for (JsonNode line : transfer.path("lines")) drawn((ObjectNode) line, transfer.path("fromLocationId").asText());
                lined(transfer, transfer.path("lines"));
                transfer.put("status", "SENT").put("sentBy", by).put("sentAt", now);
            }
            case "/receive" -> {
                for (JsonNode line : transfer.path("lines")) {
                    BigDecimal received = line.path("quantity").decimalValue();
                    for (JsonNode counted : body.path("lines")) {
                        if (counted.path("lineId").asText().equals(line.path("id").asText())) {
                            received = counted.path("receivedQuantity").decimalValue();
                        }
                    }
                    ((ObjectNode) line).put("receivedQuantity", received)
                            .put("shortage", line.path("quantity").decimalValue().subtract(received).max(BigDecimal.ZERO));
                }
                transfer.put("status", "RECEIVED").put("receivedBy", by).put("receivedAt", now);
                if (!body.path("note").asText("").isBlank()) {
                    transfer.put("note", (transfer.path("note").asText("") + "\n" + body.get("note").asText()).strip());
                }
                String orderPath = "/api/inventory/internal-orders/" + transfer.path("internalOrderId").asText();
                if (store.get(orderPath) instanceof ObjectNode order) {
                    for (JsonNode line : order.path("lines")) {
                        BigDecimal supplied = BigDecimal.ZERO;
                        for (JsonNode sent : transfer.path("lines")) {
                            if (!sent.path("articleId").equals(line.path("articleId"))) continue;
                            supplied = supplied.add(sent.path("receivedQuantity").decimalValue());
                        }
                        ((ObjectNode) line).put("suppliedQuantity", supplied);
                    }
                    order.put("status", "CLOSED").put("statusLabel", LABELS.get("CLOSED")).put("closedAt", now);
                }
            }
            default -> {
                transfer.put("status", "CANCELLED");
                // The order it was made for waits for another transfer.
                String orderPath = "/api/inventory/internal-orders/" + transfer.path("internalOrderId").asText();
                if (store.get(orderPath) instanceof ObjectNode order) {
                    order.put("status", "OPEN").put("statusLabel", LABELS.get("OPEN")).putNull("transferId").putNull("transferNumber");
                }
            }
        }
        return transfer.put("statusLabel", LABELS.get(transfer.get("status").asText()));
    }

    /** The document with its two locations and their names; the same one twice is refused. */
    private ObjectNode placed(ObjectNode doc, JsonNode asked) {
        JsonNode from = store.need("/api/inventory/locations/" + asked.path("fromLocationId").asText());
        JsonNode to = store.need("/api/inventory/locations/" + asked.path("toLocationId").asText());
        if (from.equals(to)) throw new Refusal(400, "Избери два различни обекта.");
        return doc.put("fromLocationId", from.path("id").asText()).put("fromLocationName", from.path("name").asText())
                .put("toLocationId", to.path("id").asText()).put("toLocationName", to.path("name").asText());
    }

    /** A transfer's lines of the articles asked for, valued at the batches they were drawn from, and its totals. */
    private ObjectNode lined(ObjectNode transfer, JsonNode asked) {
        if (asked.isEmpty()) throw new Refusal(400, "Прехвърлянето няма нито един ред.");
        ArrayNode lines = ServicesStandIn.JSON.createArrayNode();
        BigDecimal quantity = BigDecimal.ZERO, cost = BigDecimal.ZERO;
        for (JsonNode one : asked) {
            JsonNode article = store.need("/api/products/" + one.path("articleId").asText());
            ObjectNode line = one.has("id") ? (ObjectNode) one : ServicesStandIn.JSON.createObjectNode()
                    .put("id", UUID.randomUUID().toString()).put("articleId", article.path("id").asText())
                    .put("articleName", article.path("name").asText()).put("unitLabel", article.path("unitOfMeasure").asText(null))
                    .put("quantity", one.path("quantity").decimalValue()).put("unitCost", article.path("purchasePrice").decimalValue());
            if (!line.has("drawnBatches")) line.putArray("drawnBatches");
            line.put("lineCost", line.path("unitCost").decimalValue().multiply(line.path("quantity").decimalValue())
                    .setScale(2, RoundingMode.HALF_UP));
            lines.add(line);
            quantity = quantity.add(line.path("quantity").decimalValue());
            cost = cost.add(line.path("lineCost").decimalValue());
        }
        transfer.set("lines", lines);
        return transfer.put("lineCount", lines.size()).put("totalQuantity", quantity).put("totalCost", cost);
    }

    /** Takes the line's quantity from the source's batches, soonest expiring first; its cost is what they cost. */
    private void drawn(ObjectNode line, String locationId) {
        BigDecimal left = line.path("quantity").decimalValue(), cost = BigDecimal.ZERO;
        ArrayNode drawn = line.putArray("drawnBatches");
        for (JsonNode batch : office.stockLevel(line.path("articleId").asText(), locationId).path("activeBatches")) {
            if (left.signum() <= 0) break;
            BigDecimal taken = left.min(batch.path("remainingQuantity").decimalValue());
            ObjectNode one = drawn.addObject().put("quantity", taken);
            for (String field : List.of("batchNumber", "expiryDate", "purchasePrice", "supplierId")) one.set(field, batch.get(field));
            cost = cost.add(taken.multiply(batch.path("purchasePrice").decimalValue()));
            left = left.subtract(taken);
        }
        if (left.signum() < line.path("quantity").decimalValue().signum()) {
            // What no batch held is valued at the average of what was drawn.
            BigDecimal sent = line.path("quantity").decimalValue().subtract(left);
            line.put("unitCost", cost.divide(sent, 4, RoundingMode.HALF_UP));
        }
    }

    /** The transfer's note: what went from where to where, signed by who handed it over and who took it. */
    private BinaryNode note(JsonNode transfer) {
        List<List<String>> rows = new ArrayList<>();
        for (JsonNode line : transfer.path("lines")) {
            rows.add(List.of(String.valueOf(rows.size() + 1), line.path("articleName").asText(), line.path("unitLabel").asText(""),
                    plain(line.get("quantity")), plain(line.get("receivedQuantity")), plain(line.get("unitCost")),
                    plain(line.get("lineCost"))));
        }
        return BinaryNode.valueOf(OperationsPdf.table("Стокова разписка " + transfer.path("number").asText(),
                List.of("От: " + transfer.path("fromLocationName").asText() + "   До: " + transfer.path("toLocationName").asText(),
                        "Съставено от " + transfer.path("createdBy").asText() + " на " + day(transfer.get("createdAt"))
                                + (transfer.hasNonNull("sentAt") ? ", изпратено на " + day(transfer.get("sentAt")) : ""),
                        transfer.path("note").asText("")),
                List.of("№", "Артикул", "МЕ", "Изпратено", "Получено", "Ед. цена", "Стойност"), rows,
                List.of("Общо: " + plain(transfer.get("totalQuantity")) + ", стойност " + plain(transfer.get("totalCost")) + " €",
                        "Предал: ....................        Превозил: ....................        Приел: ....................")));
    }

    // ---- locations ----

    private JsonNode location(Call call) {
        Matcher m = LOCATION.matcher(call.path());
        if (call.method().equals("POST") && call.path().equals("/api/inventory/locations")) {
            for (String p : store.under(call.path())) {
                if (store.get(p).path("code").asText().equalsIgnoreCase(call.body().path("code").asText())) {
                    throw new Refusal(409, "Обект с код " + call.body().path("code").asText() + " вече има.");
                }
            }
            ObjectNode place = ((ObjectNode) call.body().deepCopy()).put("active", true)
                    .put("isDefault", store.under(call.path()).isEmpty());
            return store.post(call.path(), place.put("kindLabel", KINDS.get(place.path("kind").asText())));
        }
        if (!m.matches()) return null;
        ObjectNode place = store.need(m.group(1));
        switch (call.method()) {
            case "PUT" -> place.setAll((ObjectNode) call.body());
            case "DELETE" -> place.put("active", false);
            default -> place.put("active", true);
        }
        return place.put("kindLabel", KINDS.get(place.path("kind").asText()));
    }

    // ---- stock takes after counting ----

    private JsonNode stockTake(Call call, String by, String now) {
        String path = call.path();
        Map<String, String> query = call.query();
        if (path.equals("/api/inventory/stock-takes") && call.method().equals("GET")) {
            return list(path, take -> (!query.containsKey("status") || take.path("status").asText().equals(query.get("status")))
                    && (!query.containsKey("code") || take.path("code").asText().equalsIgnoreCase(query.get("code"))));
        }
        if (path.equals("/api/inventory/stock-takes/cycle-count/due")) return due();
        if (path.equals("/api/inventory/stock-takes/cycle-count") && call.method().equals("POST")) {
            // A cycle count is a stock take of the articles due, the most overdue first.
            ArrayNode ids = ServicesStandIn.JSON.createArrayNode();
            List<JsonNode> due = new ArrayList<>();
            due().forEach(due::add);
            due.sort(Comparator.comparing((JsonNode row) -> row.path("overdueDays").asLong()).reversed());
            int limit = call.body().path("limit").asInt(due.size());
            due.stream().limit(limit).forEach(row -> ids.add(row.get("articleId")));
            if (ids.isEmpty()) throw new Refusal(409, "Няма артикули за броене по график.");
            ObjectNode start = ServicesStandIn.JSON.createObjectNode();
            start.set("notes", call.body().get("notes"));
            start.set("articleIds", ids);
            start.set("locationId", call.body().get("locationId"));
            return office.answer(new Call("POST", "/api/inventory/stock-takes", Map.of(), start, call.user()));
        }
        Matcher m = TAKE.matcher(path);
        if (!m.matches()) return null;
        ObjectNode take = store.need(m.group(1));
        String what = m.group(2);
        ArrayNode lines = (ArrayNode) take.get("lines");
        if (m.group(3) != null) {
            for (int i = 0; i < lines.size(); i++) {
                if (!lines.get(i).path("articleId").asText().equals(m.group(3))) continue;
                if (call.method().equals("DELETE")) {
                    if (lines.get(i).path("counted").asBoolean()) throw new Refusal(409, "Преброен ред не се маха.");
                    lines.remove(i);
                } else {
                    String reason = call.body().path("reasonCode").asText(null);
                    ((ObjectNode) lines.get(i)).put("reasonCode", reason).put("reasonLabel", reason == null ? null : REASONS.get(reason))
                            .set("note", call.body().get("note"));
                }
                return BackOffice.counts(take);
            }
            throw ServicesStandIn.notFound(path);
        }
        if (m.group(4) != null) {
            ArrayNode batches = ServicesStandIn.JSON.createArrayNode();
            for (JsonNode batch : office.stockLevel(m.group(4), office.location(take)).path("activeBatches")) {
                batches.addObject().put("batchId", batch.path("id").asText()).put("deliveryDate", batch.path("deliveryDate").asText(null))
                        .put("expiryDate", batch.path("expiryDate").asText(null))
                        .put("batchNumber", batch.path("batchNumber").asText(null))
                        .putNull("supplierBatchReference");
            }
            return batches;
        }
        return switch (what) {
            case "report" -> report(take);
            case "report/csv" -> csv(report(take));
            case "report/pdf" -> reportPdf(report(take));
            case "sheet/pdf" -> sheet(take);
            case "counts/import" -> imported(take, call.body(), by, now);
            case "take-over" -> {
                JsonNode here = store.get("/api/cluster/info");
                yield take.set("nodeId", here == null ? null : here.get("nodeId"));
            }
            default -> returned(take, call.body(), by, now);
        };
    }

    /** The take goes back to counting, all of it or the lines asked; their first count is kept beside the new one. */
    private ObjectNode returned(ObjectNode take, JsonNode asked, String by, String now) {
        if (!take.path("status").asText().equals("IN_REVIEW")) throw new Refusal(409, "Описът не чака одобрение.");
        for (JsonNode one : take.path("lines")) {
            ObjectNode line = (ObjectNode) one;
            boolean all = asked.path("articleIds").isEmpty();
            if (!all && !asked.get("articleIds").toString().contains(line.path("articleId").asText())) continue;
            line.put("recountRequired", true).put("recountDone", false).putNull("recountedBy")
                    .set("firstCountedQuantity", line.get("countedQuantity"));
            line.set("firstCountedBy", line.get("countedBy"));
        }
        take.put("status", "IN_PROGRESS").put("returnedBy", by).put("returnedAt", now).set("returnReason", asked.get("reason"));
        return BackOffice.counts(take);
    }

    /** Counts read from a file, a code (barcode or PLU) and a quantity a row, optionally a zone; a code twice adds up. */
    private ObjectNode imported(ObjectNode take, JsonNode asked, String by, String now) {
        if (!take.path("status").asText().equals("IN_PROGRESS")) throw new Refusal(409, "Описът не се брои.");
        List<String> problems = new ArrayList<>();
        java.util.Set<String> articles = new java.util.HashSet<>();
        int skipped = 0, row = 0;
        for (String text : asked.path("content").asText("").split("\\R")) {
            row++;
            if (text.isBlank()) continue;
            String[] cells = text.split("[;,\t]");
            JsonNode article = cells.length < 2 ? null : byCode(cells[0].strip());
            BigDecimal quantity;
            try {
                quantity = new BigDecimal(cells.length < 2 ? "" : cells[1].strip().replace(',', '.'));
            } catch (NumberFormatException e) {
                quantity = null;
            }
            if (article == null || quantity == null || quantity.signum() < 0) {
                skipped++;
                problems.add("Ред " + row + ": " + (article == null
                        ? "няма артикул с код „" + cells[0].strip() + "“" : "неясно количество"));
                continue;
            }
            ObjectNode count = ServicesStandIn.JSON.createObjectNode().put("articleId", article.path("id").asText())
                    .put("countedQuantity", quantity).put("add", articles.contains(article.path("id").asText()));
            count.put("zone", cells.length > 2 && !cells[2].isBlank() ? cells[2].strip() : asked.path("zone").asText(null));
            office.count(take, count, by, now);
            articles.add(article.path("id").asText());
        }
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode().put("importedArticles", articles.size()).put("skippedRows", skipped);
        problems.forEach(answer.putArray("problems")::add);
        if (problems.isEmpty()) answer.putArray("problems");
        return (ObjectNode) answer.set("stockTake", BackOffice.counts(take));
    }

    private JsonNode byCode(String code) {
        for (String p : store.under("/api/products")) {
            JsonNode article = store.get(p);
            if (article.path("barcodes").toString().contains("\"" + code + "\"") || article.path("pluCode").asText().equals(code)) {
                return article;
            }
        }
        return null;
    }

    /** The take's report: its counted lines with their differences and what they come to. */
    private ObjectNode report(ObjectNode take) {
        BackOffice.counts(take);
        ObjectNode report = ServicesStandIn.JSON.createObjectNode().put("stockTakeId", take.path("id").asText())
                .put("documentNumber", take.path("code").asText());
        for (String field : List.of("groupId", "startedBy", "startedAt", "completedBy", "completedAt", "notes", "shortageValue",
                "surplusValue", "submittedBy", "submittedAt", "orderNumber", "commissionChairman", "commissionMembers")) {
            report.set(field, take.get(field));
        }
        report.set("totalDifferenceValue", take.get("netValue"));
        ArrayNode lines = report.putArray("lines");
        for (JsonNode line : take.path("lines")) {
            if (!line.path("counted").asBoolean()) continue;
            ObjectNode row = lines.addObject();
            for (String field : List.of("articleId", "articleName", "pluCode", "barcode", "unitPrice", "systemQuantity",
                    "countedQuantity", "difference", "differenceValue", "countedBy", "groupName", "reasonCode", "reasonLabel",
                    "note", "firstCountedQuantity", "firstCountedBy", "recountedBy")) {
                row.set(field, line.get(field));
            }
            row.set("unitOfMeasure", line.get("unit"));
        }
        return report;
    }

    private static final List<String> REPORT_COLUMNS = List.of("Артикул", "МЕ", "Цена", "По наличност", "Преброено",
            "Разлика", "Стойност", "Причина");

    private static List<List<String>> reportRows(JsonNode report) {
        List<List<String>> rows = new ArrayList<>();
        for (JsonNode line : report.path("lines")) {
            rows.add(List.of(line.path("articleName").asText(), line.path("unitOfMeasure").asText(""), plain(line.get("unitPrice")),
                    plain(line.get("systemQuantity")), plain(line.get("countedQuantity")), plain(line.get("difference")),
                    plain(line.get("differenceValue")), line.path("reasonLabel").asText("")));
        }
        return rows;
    }

    private static BinaryNode csv(JsonNode report) {
        StringBuilder text = new StringBuilder("\uFEFF").append(String.join(";", REPORT_COLUMNS)).append("\r\n");
        for (List<String> row : reportRows(report)) {
            text.append(String.join(";", row.stream().map(cell -> cell.replace(";", ",")).toList())).append("\r\n");
        }
        return BinaryNode.valueOf(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static BinaryNode reportPdf(JsonNode report) {
        return BinaryNode.valueOf(OperationsPdf.table("Инвентаризационен опис " + report.path("documentNumber").asText(),
                List.of(report.path("notes").asText(""), "Започнат от " + report.path("startedBy").asText() + " на "
                        + day(report.get("startedAt")) + (report.hasNonNull("completedAt") ? ", одобрен от "
                        + report.path("completedBy").asText() + " на " + day(report.get("completedAt")) : ""),
                        "Заповед: " + report.path("orderNumber").asText("-") + "   Комисия: "
                        + report.path("commissionChairman").asText("-") + ", " + report.path("commissionMembers").asText("-")),
                REPORT_COLUMNS, reportRows(report),
                List.of("Липси: " + plain(report.get("shortageValue")) + " €   Излишъци: " + plain(report.get("surplusValue"))
                        + " €   Общо: " + plain(report.get("totalDifferenceValue")) + " €",
                        "Председател: ....................        Членове: ....................")));
    }

    /** The counting sheet: the take's articles by group with an empty column to write the count in. */
    private static BinaryNode sheet(JsonNode take) {
        List<JsonNode> lines = new ArrayList<>();
        take.path("lines").forEach(lines::add);
        lines.sort(Comparator.comparing((JsonNode line) -> line.path("groupName").asText(""))
                .thenComparing(line -> line.path("articleName").asText()));
        List<List<String>> rows = new ArrayList<>();
        for (JsonNode line : lines) {
            rows.add(List.of(line.path("groupName").asText(""), line.path("articleName").asText(),
                    line.path("barcode").asText(line.path("pluCode").asText("")), line.path("unit").asText(""), ""));
        }
        return BinaryNode.valueOf(OperationsPdf.table("Бланка за броене " + take.path("code").asText(),
                List.of(take.path("notes").asText(""),
                        "Започнат от " + take.path("startedBy").asText() + " на " + day(take.get("startedAt"))),
                List.of("Група", "Артикул", "Код", "МЕ", "Преброено"), rows, List.of("Преброил: ....................")));
    }

    /**
     * The articles due for counting: each is classed by its sales value in the last 90 days (A the first 80%, B the
     * next 15%, C the rest) and due when its class's days have passed since it was last counted, or never was.
     */
    private ArrayNode due() {
        Map<String, BigDecimal> sold = new LinkedHashMap<>();
        String since = Instant.now().minus(Duration.ofDays(90)).toString();
        store.under("/api/products").forEach(p -> sold.put(store.get(p).path("id").asText(), BigDecimal.ZERO));
        for (JsonNode move : office.ledger()) {
            String id = move.path("articleId").asText();
            boolean recent = move.path("occurredAt").asText().compareTo(since) >= 0;
            if (!move.path("type").asText().equals("SALE") || !recent || !sold.containsKey(id)) continue;
            BigDecimal price = store.get("/api/products/" + id).path("salePrice").decimalValue();
            sold.merge(id, move.path("quantity").decimalValue().negate().multiply(price), BigDecimal::add);
        }
        Map<String, String> counted = new LinkedHashMap<>();
        for (String p : store.under("/api/inventory/stock-takes")) {
            for (JsonNode line : store.get(p).path("lines")) {
                if (line.hasNonNull("countedAt")) counted.merge(line.path("articleId").asText(), line.get("countedAt").asText(),
                        (a, b) -> a.compareTo(b) > 0 ? a : b);
            }
        }
        BigDecimal total = sold.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add), running = BigDecimal.ZERO;
        ArrayNode due = ServicesStandIn.JSON.createArrayNode();
        List<Map.Entry<String, BigDecimal>> ranked = new ArrayList<>(sold.entrySet());
        ranked.sort(Map.Entry.<String, BigDecimal>comparingByValue().reversed());
        for (Map.Entry<String, BigDecimal> one : ranked) {
            JsonNode article = store.get("/api/products/" + one.getKey());
            running = running.add(one.getValue());
            BigDecimal share = total.signum() == 0 ? BigDecimal.ONE : running.divide(total, 4, RoundingMode.HALF_UP);
            String abc = total.signum() == 0 || one.getValue().signum() == 0 ? "C"
                    : share.compareTo(new BigDecimal("0.80")) <= 0 ? "A" : share.compareTo(new BigDecimal("0.95")) <= 0 ? "B" : "C";
            int days = CYCLE_DAYS.get(abc);
            String last = counted.get(one.getKey());
            long overdue = last == null ? 0 : Duration.between(Instant.parse(last), Instant.now()).toDays() - days;
            if (!article.path("active").asBoolean() || overdue < 0) continue;
            due.addObject().put("articleId", one.getKey()).put("articleName", article.path("name").asText()).put("abcClass", abc)
                    .put("salesValue", one.getValue().setScale(2, RoundingMode.HALF_UP)).put("frequencyDays", days)
                    .put("lastCountedAt", last).put("overdueDays", overdue);
        }
        return due;
    }

    // ---- partners ----

    private JsonNode partners(Call call, String by, String now) {
        String path = call.path();
        JsonNode body = call.body();
        Matcher m;
        if (path.startsWith("/api/partners/by-eik/")) {
            JsonNode found = byEik(path.substring(path.lastIndexOf('/') + 1));
            if (found == null) throw ServicesStandIn.notFound(path);
            return found;
        }
        if (path.startsWith("/api/partners/lookup/")) return lookup(path.substring(path.lastIndexOf('/') + 1));
        if (path.equals("/api/partners/customers")) return list("/api/partners", p -> p.path("customer").asBoolean());
        if (path.equals("/api/partners/directory-consent") && call.method().equals("GET")) {
            return store.get(path) == null ? ServicesStandIn.JSON.createObjectNode() : store.get(path);
        }
        if (path.equals("/api/partners/from-eik")) return fromEik(body, now);
        if ((m = CANDIDATE.matcher(path)).matches()) {
            ObjectNode partner = store.need(m.group(1));
            if (m.group(2) == null) {
                store.collection(path);
                return list(path, candidate -> true);
            }
            ObjectNode candidate = store.need(path.substring(0, path.lastIndexOf('/')));
            if (m.group(4).equals("accept")) partner.set(candidate.path("field").asText(), candidate.get("value"));
            candidate.put("status", m.group(4).equals("accept") ? "ACCEPTED" : "REJECTED").put("decidedBy", by);
            return partner.put("updatedAt", now);
        }
        if (path.matches("/api/partners/" + ID + "/apply-lookup")) {
            // No register answers here: nothing new is offered beside the card.
            store.need(path.substring(0, path.lastIndexOf('/')));
            return list(path.replace("/apply-lookup", "/candidates"), candidate -> candidate.path("status").asText().equals("NEW"));
        }
        return null;
    }

    private ObjectNode byEik(String eik) {
        for (String p : store.under("/api/partners")) {
            if (store.get(p).path("eik").asText().equals(eik)) return (ObjectNode) store.get(p);
        }
        return null;
    }

    /** What is known of a company by its EIK: no register can be asked here, so only the shop's own card of it. */
    private ObjectNode lookup(String eik) {
        ObjectNode card = byEik(eik);
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode().put("eik", eik).put("found", card != null)
                .put("fetchedAt", Instant.now().toString()).put("fromCache", false).put("partial", card == null);
        answer.putArray("answered");
        if (card == null) {
            answer.putArray("notes").add("Регистрите не са достъпни - въведи името на фирмата.");
            return answer;
        }
        ObjectNode sources = answer.putObject("sources");
        for (String field : List.of("name", "legalForm", "registeredAddress", "city", "vatNumber", "phone", "email", "website",
                "correspondenceAddress", "address", "phoneSecond", "bankAccount", "bankName", "bic", "foodAgencyNumber")) {
            if (card.hasNonNull(field)) {
                answer.set(field, card.get(field));
                sources.put(field, "карта в магазина");
            }
        }
        answer.set("status", card.get("registryStatus"));
        answer.set("vatValid", card.get("vatValid"));
        if (card.hasNonNull("managerName")) answer.putArray("managers").add(card.get("managerName").asText());
        answer.putArray("notes");
        return answer;
    }

    /** A supplier made from its EIK and what was typed or accepted; a card with that EIK already kept becomes a supplier. */
    private ObjectNode fromEik(JsonNode asked, String now) {
        String eik = asked.path("eik").asText();
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode();
        ArrayNode filled = answer.putArray("filled");
        answer.putArray("offered");
        answer.putArray("notes");
        answer.putArray("verdicts");
        ObjectNode partner = byEik(eik);
        answer.put("existing", partner != null).put("registersAnswered", false);
        if (partner != null) {
            partner.put("supplier", true).put("customer", partner.path("customer").asBoolean() || asked.path("customer").asBoolean());
            return (ObjectNode) answer.set("partner", partner.put("updatedAt", now));
        }
        Map<String, String> values = new LinkedHashMap<>();
        asked.path("typed").properties().forEach(field -> values.put(field.getKey(), field.getValue().asText()));
        for (JsonNode offer : asked.path("acceptedOffers")) values.put(offer.path("field").asText(), offer.path("value").asText());
        if (values.getOrDefault("name", "").isBlank()) throw new Refusal(400, "Няма име на фирмата.");
        ObjectNode card = ServicesStandIn.JSON.createObjectNode().put("type", "COMPANY")
                .put("supplier", !asked.path("customer").asBoolean())
                .put("customer", asked.path("customer").asBoolean()).put("eik", eik).put("active", true).put("updatedAt", now);
        card.set("notes", asked.get("notes"));
        values.forEach((field, value) -> {
            card.put(field, value);
            filled.addObject().put("field", field).put("label", field.equals("name") ? "Име" : field).put("value", value)
                    .put("source", "въведено");
        });
        return (ObjectNode) answer.set("partner", store.post("/api/partners", card));
    }

    // ---- purchases ----

    /** The invoice beside the order: per ordered article how much came before, on this delivery and what is left. */
    private ObjectNode compared(ObjectNode invoice, JsonNode order) {
        ArrayNode rows = invoice.putArray("orderComparison");
        for (JsonNode line : order.path("lines")) {
            String id = line.path("articleId").asText();
            BigDecimal before = BigDecimal.ZERO, now = BigDecimal.ZERO;
            for (String p : store.under("/api/purchase-invoices")) {
                JsonNode other = store.get(p);
                if (!other.path("purchaseOrderId").asText().equals(order.path("id").asText())) continue;
                for (JsonNode got : other.path("lines")) {
                    if (!got.path("articleId").asText().equals(id)) continue;
                    if (other == invoice) now = now.add(got.path("quantity").decimalValue());
                    else if (other.path("status").asText().equals("RESOLVED")) before = before.add(got.path("quantity").decimalValue());
                }
            }
            BigDecimal left = line.path("quantity").decimalValue().subtract(before).subtract(now);
            rows.addObject().put("articleId", id).put("articleName", line.path("articleName").asText())
                    .put("orderedQuantity", line.path("quantity").decimalValue()).put("previouslyReceived", before)
                    .put("onThisDelivery", now).put("outstandingAfter", left.max(BigDecimal.ZERO))
                    .put("status", left.signum() > 0 ? "PARTIAL" : left.signum() == 0 ? "COMPLETE" : "OVER");
        }
        return invoice;
    }

    private static BinaryNode orderDocument(JsonNode order, boolean pdf) {
        List<String> columns = List.of("№", "Артикул", "Баркод", "МЕ", "Количество", "Ед. цена без ДДС", "Сума без ДДС");
        List<List<String>> rows = new ArrayList<>();
        for (JsonNode line : order.path("lines")) {
            rows.add(List.of(String.valueOf(rows.size() + 1), line.path("articleName").asText(), line.path("barcode").asText(""),
                    line.path("unit").asText(""), plain(line.get("quantity")), plain(line.get("unitPriceExclVat")),
                    plain(line.get("lineTotalExclVat"))));
        }
        if (!pdf) {
            StringBuilder text = new StringBuilder("\uFEFF").append(String.join(";", columns)).append("\r\n");
            rows.forEach(row -> text.append(String.join(";", row.stream().map(cell -> cell.replace(";", ",")).toList())).append("\r\n"));
            return BinaryNode.valueOf(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        return BinaryNode.valueOf(OperationsPdf.table("Заявка за доставка № " + order.path("orderNumber").asText(),
                List.of("До: " + order.path("supplierName").asText() + " (ЕИК " + order.path("supplierEik").asText("-") + ")",
                        "Дата: " + day(order.get("createdAt")) + (order.hasNonNull("expectedDate")
                                ? "   Очаквана доставка: " + order.get("expectedDate").asText() : ""),
                        order.path("note").asText("")),
                columns, rows, List.of("Общо без ДДС: " + plain(order.get("totalExclVat")) + " €",
                        "Заявил: " + order.path("createdBy").asText())));
    }

    private static BinaryNode returnProtocol(JsonNode doc) {
        List<List<String>> rows = new ArrayList<>();
        for (JsonNode line : doc.path("lines")) {
            rows.add(List.of(String.valueOf(rows.size() + 1), line.path("articleName").asText(), line.path("unit").asText(""),
                    plain(line.get("quantity")), plain(line.get("unitPriceExclVat")), plain(line.get("lineTotalExclVat")),
                    line.path("reason").asText("")));
        }
        return BinaryNode.valueOf(OperationsPdf.table("Протокол за връщане на стока № " + doc.path("protocolNumber").asText("-"),
                List.of("Доставчик: " + doc.path("supplierName").asText() + " (ЕИК " + doc.path("supplierEik").asText("-") + ")",
                        "Фактура: " + doc.path("invoiceNumber").asText("-") + "   Причина: " + doc.path("reason").asText("-"),
                        doc.path("note").asText("")),
                List.of("№", "Артикул", "МЕ", "Количество", "Ед. цена без ДДС", "Сума без ДДС", "Причина"), rows,
                List.of("Общо с ДДС: " + plain(doc.get("totalInclVat")) + " €",
                        "Предал: ....................        Приел: ....................")));
    }

    /** The merged article's stock, its documents' lines and limits, become the kept article's. */
    private ObjectNode merge(JsonNode asked) {
        String keep = store.need("/api/products/" + asked.path("keepId").asText()).path("id").asText();
        String gone = asked.path("mergedId").asText();
        Map<String, String> kinds = Map.of("/api/purchase-invoices", "доставки", "/api/inventory/stock-takes", "инвентаризации",
                "/api/inventory/write-offs", "бракувания", "/api/supplier-returns", "връщания", "/api/purchase-orders", "заявки",
                "/api/inventory/transfers", "прехвърляния", "/api/inventory/internal-orders", "вътрешни заявки",
                "/api/inventory/production", "производство");
        ObjectNode moved = ServicesStandIn.JSON.createObjectNode();
        kinds.forEach((collection, name) -> {
            int rows = 0;
            for (String p : store.under(collection)) {
                ObjectNode doc = (ObjectNode) store.get(p);
                if (doc.path("articleId").asText().equals(gone)) {
                    doc.put("articleId", keep);
                    rows++;
                }
                for (JsonNode line : doc.path(doc.has("lines") ? "lines" : "consumed")) {
                    if (line.path("articleId").asText().equals(gone)) {
                        ((ObjectNode) line).put("articleId", keep);
                        rows++;
                    }
                }
            }
            if (rows > 0) moved.put(name, rows);
        });
        return (ObjectNode) ServicesStandIn.JSON.createObjectNode().set("moved", moved);
    }

    private static String plain(JsonNode number) {
        return number == null || number.isNull() ? "" : number.decimalValue().stripTrailingZeros().toPlainString().replace('.', ',');
    }

    private static String day(JsonNode instant) {
        return instant == null || instant.isNull() ? "-"
                : LocalDate.ofInstant(Instant.parse(instant.asText()), ZoneId.systemDefault()).toString();
    }
}
