// Stands in for the order planning service, over the data in ServicesStandIn's store. A supplier delivers on the
// weekdays named on its card ("вторник и петък"), those seen in its deliveries, or those set by hand; it delivers
// the articles of its deliveries and orders. An article's order for a delivery day is what sells until the
// delivery and until the next one (the daily sales of the stored history), raised to its minimum, less what is on
// hand (BackOffice's stock) and already ordered. Proposals, settings, day notes and the rest are kept in the store;
// a sent proposal becomes an order to the supplier through BackOffice.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OrderPlanning {

    static final String BASE = "/api/order-planning";
    private static final String PROPOSALS = BASE + "/proposals";
    private static final Pattern PROPOSAL = Pattern.compile(PROPOSALS + "/([0-9a-f-]{36})(/[a-z-]+)?");
    private static final Pattern SCHEDULE = Pattern.compile(BASE + "/schedule/([0-9a-f-]{36})(/holidays/([0-9-]+))?");
    /** The weekdays as the cards write them, Monday first: the stem of each name and its short form. */
    private static final List<List<String>> DAYS = List.of(List.of("понеделн", "пон"), List.of("вторн", "вт"),
            List.of("сряда", "ср"), List.of("четвърт", "чет"), List.of("петък", "пет"), List.of("събот", "съб"),
            List.of("неделя", "нед"));
    private static final Map<String, String> LABELS = Map.of("PREPARED", "Подготвена", "REVIEWED", "Прегледана",
            "SENT", "Изпратена", "DISMISSED", "Няма нужда", "NOT_PREPARED", "Неподготвена");

    private final ServicesStandIn store;
    private final BackOffice office;
    private final Forecasts forecasts;

    OrderPlanning(ServicesStandIn store) {
        this.store = store;
        this.office = new BackOffice(store);
        this.forecasts = new Forecasts(store, this);
    }

    JsonNode answer(Call call) {
        String path = call.path();
        String method = call.method();
        Map<String, String> query = call.query();
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        Matcher m;
        if (method.equals("GET") && path.equals(BASE + "/schedule")) {
            ArrayNode rows = ServicesStandIn.JSON.createArrayNode();
            for (JsonNode supplier : suppliers()) rows.add(schedule(supplier));
            return rows;
        }
        if ((m = SCHEDULE.matcher(path)).matches() && !method.equals("GET")) {
            ObjectNode kept = kept(BASE + "/schedule/" + m.group(1), by);
            if (m.group(3) == null) {
                call.body().properties().forEach(field -> kept.set(field.getKey(), field.getValue()));
                if (!call.body().hasNonNull("manualWeekdays")) kept.putNull("manualWeekdays");
            } else if (method.equals("DELETE")) {
                kept.withObject("holidays").remove(m.group(3));
            } else {
                kept.withObject("holidays").set(m.group(3), ((ObjectNode) call.body().deepCopy())
                        .put("answeredBy", by).put("answeredAt", Instant.now().toString()));
            }
            return schedule(store.need("/api/partners/" + m.group(1)));
        }
        if (method.equals("POST") && path.equals(BASE + "/schedule/detect")) {
            int changed = 0;
            for (JsonNode supplier : suppliers()) {
                if (detected(supplier.path("id").asText()) != 0) changed++;
            }
            return ServicesStandIn.JSON.createObjectNode().put("changed", changed);
        }
        if (method.equals("GET") && path.equals(BASE + "/upcoming")) return upcoming(query.get("locationId"));
        if (method.equals("GET") && path.equals(BASE + "/day")) {
            return day(LocalDate.parse(query.get("date")), query.get("locationId"));
        }
        if (method.equals("POST") && path.equals(PROPOSALS + "/prepare")) {
            JsonNode body = call.body();
            return prepare(body.path("supplierId").asText(), LocalDate.parse(body.path("deliveryDate").asText()),
                    body.path("locationId").asText(null), by);
        }
        if ((m = PROPOSAL.matcher(path)).matches()) return proposal(call, m.group(1), m.group(2), by);
        if (path.equals(BASE + "/settings")) {
            ObjectNode settings = settings();
            if (method.equals("PUT")) {
                JsonNode body = call.body();
                if (body.hasNonNull("planHere")) settings.put("thisTillPlans", body.get("planHere").asBoolean())
                        .put("plannerChosen", true);
                for (String field : List.of("serviceLevel", "prepareHour", "refreshHour")) {
                    if (body.hasNonNull(field)) settings.set(field, body.get(field));
                }
                settings.put("updatedAt", Instant.now().toString()).put("updatedBy", by);
                store.put(BASE + "/settings", settings);
            }
            return settings;
        }
        return forecasts.answer(call, by);
    }

    // ---- suppliers and their days -------------------------------------------------------------------

    List<JsonNode> suppliers() {
        List<JsonNode> suppliers = new ArrayList<>();
        for (String p : store.under("/api/partners")) {
            if (store.get(p).path("supplier").asBoolean() && store.get(p).path("active").asBoolean(true)) {
                suppliers.add(store.get(p));
            }
        }
        return suppliers;
    }

    /** The weekdays named in the card's text, as bits (Monday the lowest). */
    static int cardWeekdays(String text) {
        int mask = 0;
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (String word : lower.split("[^\\p{L}]+")) {
            for (int i = 0; i < DAYS.size(); i++) {
                if (!word.isEmpty() && (word.startsWith(DAYS.get(i).get(0)) || word.equals(DAYS.get(i).get(1)))) {
                    mask |= 1 << i;
                }
            }
        }
        if (lower.contains("всеки ден") || lower.contains("ежедневно")) mask = 0x7f;
        return mask;
    }

    /** The weekdays the supplier's completed deliveries came on. */
    private int detected(String supplierId) {
        int mask = 0;
        for (JsonNode delivery : deliveries(supplierId)) {
            mask |= 1 << (local(delivery.path("resolvedAt").asText()).getDayOfWeek().getValue() - 1);
        }
        return mask;
    }

    private List<JsonNode> deliveries(String supplierId) {
        List<JsonNode> found = new ArrayList<>();
        for (String p : store.under("/api/purchase-invoices")) {
            JsonNode doc = store.get(p);
            if (doc.path("supplierId").asText().equals(supplierId) && doc.path("status").asText().equals("RESOLVED")) {
                found.add(doc);
            }
        }
        return found;
    }

    /** The weekdays in force: set by hand, else the card's, else those of the deliveries; and where from. */
    private Object[] weekdays(JsonNode supplier) {
        String id = supplier.path("id").asText();
        JsonNode kept = store.get(BASE + "/schedule/" + id);
        if (kept != null && kept.hasNonNull("manualWeekdays")) return new Object[] {kept.get("manualWeekdays").asInt(), "MANUAL"};
        int card = cardWeekdays(supplier.path("deliveryDays").asText(null));
        if (card != 0) return new Object[] {card, "CARD"};
        int seen = detected(id);
        return seen != 0 ? new Object[] {seen, "DETECTED"} : new Object[] {0, "NONE"};
    }

    /** The first day from {@code from} on that the supplier delivers, or null: a holiday it said it skips is left
     *  out, or moved by the days it gave. */
    LocalDate nextDelivery(JsonNode supplier, LocalDate from) {
        int mask = (int) weekdays(supplier)[0];
        JsonNode kept = store.get(BASE + "/schedule/" + supplier.path("id").asText());
        JsonNode holidays = kept == null ? NullNode.getInstance() : kept.path("holidays");
        LocalDate next = null;
        for (LocalDate day = from.minusDays(7); mask != 0 && day.isBefore(from.plusDays(14)); day = day.plusDays(1)) {
            if ((mask & 1 << (day.getDayOfWeek().getValue() - 1)) == 0) continue;
            JsonNode answer = holidays.path(day.toString());
            LocalDate comes = !answer.has("delivers") || answer.path("delivers").asBoolean() ? day
                    : answer.hasNonNull("days") ? day.plusDays(answer.get("days").asInt()) : null;
            if (comes != null && !comes.isBefore(from) && (next == null || comes.isBefore(next))) next = comes;
        }
        return next;
    }

    /** Whether the supplier delivers on the day by its weekdays and has not yet said so for the holiday it is. */
    private ObjectNode holidayQuestion(JsonNode supplier, LocalDate delivery) {
        String holiday = forecasts.holiday(delivery);
        JsonNode kept = store.get(BASE + "/schedule/" + supplier.path("id").asText());
        if (holiday == null || kept != null && kept.path("holidays").has(delivery.toString())) return null;
        return ServicesStandIn.JSON.createObjectNode().put("day", delivery.toString()).put("holidayName", holiday)
                .put("kind", "DELIVERY").put("supplierId", supplier.path("id").asText())
                .put("supplierName", supplier.path("name").asText()).put("orderDelivery", delivery.toString());
    }

    private int orderOffset(String supplierId) {
        JsonNode kept = store.get(BASE + "/schedule/" + supplierId);
        return kept == null ? 1 : kept.path("orderOffsetDays").asInt(1);
    }

    private ObjectNode schedule(JsonNode supplier) {
        String id = supplier.path("id").asText();
        LocalDate today = LocalDate.now();
        Object[] inForce = weekdays(supplier);
        int mask = (int) inForce[0], card = cardWeekdays(supplier.path("deliveryDays").asText(null)), seen = detected(id);
        JsonNode kept = store.get(BASE + "/schedule/" + id);
        LocalDate next = nextDelivery(supplier, today.plusDays(1));
        List<JsonNode> deliveries = deliveries(id);
        ObjectNode row = ServicesStandIn.JSON.createObjectNode().put("supplierId", id)
                .put("supplierName", supplier.path("name").asText()).put("cardText", supplier.path("deliveryDays").asText(null))
                .put("cardWeekdays", card).put("cardCadenceDays", card == 0 ? 0 : 7).put("cardUnderstood", card != 0)
                .put("cardOnDemand", supplier.path("deliveryDays").asText("").toLowerCase(Locale.ROOT).contains("заявка"))
                .put("detectedWeekdays", seen).put("detectedCadenceDays", seen == 0 ? 0 : 7)
                .put("detectedConfidence", deliveries.size() >= 4 ? 0.9 : deliveries.isEmpty() ? 0 : 0.5)
                .put("detectedWeeks", Math.min(12, deliveries.size())).put("detectedDeliveries", deliveries.size())
                .put("lastDelivery", deliveries.isEmpty() ? null
                        : local(deliveries.get(deliveries.size() - 1).path("resolvedAt").asText()).toString())
                .put("typicalGapDays", Integer.bitCount(mask) == 0 ? 0 : 7 / Integer.bitCount(mask))
                .put("manualCadenceDays", kept == null ? 0 : kept.path("manualCadenceDays").asInt())
                .put("orderOffsetDays", orderOffset(id)).put("source", (String) inForce[1])
                .put("weekdays", mask).put("cadenceDays", mask == 0 ? 0 : 7)
                .put("rhythmText", rhythm(mask)).put("nextDelivery", next == null ? null : next.toString())
                .put("nextOrderDay", next == null ? null : next.minusDays(orderOffset(id)).toString())
                .put("mismatch", card != 0 && seen != 0 && (seen & ~card) != 0
                        ? "Доставките идват и в дни, които картата не назовава." : null)
                .put("coverDays", kept == null ? 0 : kept.path("coverDays").asInt());
        row.set("manualWeekdays", kept == null ? null : kept.get("manualWeekdays"));
        ArrayNode answers = row.putArray("holidayAnswers");
        if (kept != null) kept.path("holidays").properties().forEach(answer -> answers.addObject()
                .put("day", answer.getKey()).put("delivers", answer.getValue().path("delivers").asBoolean())
                .put("holidayName", forecasts.holiday(LocalDate.parse(answer.getKey())))
                .put("nextDelivery", answer.getValue().hasNonNull("days") ? LocalDate.parse(answer.getKey())
                        .plusDays(answer.getValue().get("days").asInt()).toString() : null)
                .put("answeredBy", answer.getValue().path("answeredBy").asText(null))
                .put("answeredAt", answer.getValue().path("answeredAt").asText(null)));
        return row;
    }

    static String rhythm(int mask) {
        if (mask == 0) return "без график";
        if (mask == 0x7f) return "всеки ден";
        List<String> names = new ArrayList<>();
        for (DayOfWeek day : DayOfWeek.values()) {
            if ((mask & 1 << (day.getValue() - 1)) != 0) {
                names.add(day.getDisplayName(java.time.format.TextStyle.FULL, Locale.forLanguageTag("bg")));
            }
        }
        return String.join(", ", names);
    }

    /** The shop's day of a moment the services wrote. */
    static LocalDate local(String instant) {
        return Instant.parse(instant).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
    }

    // ---- what to order ---------------------------------------------------------------------------

    /** The articles each supplier delivered or was ordered, by supplier id. */
    private Map<String, Set<String>> supplied() {
        Map<String, Set<String>> supplied = new LinkedHashMap<>();
        for (String collection : List.of("/api/purchase-invoices", "/api/purchase-orders")) {
            for (String p : store.under(collection)) {
                JsonNode doc = store.get(p);
                for (JsonNode line : doc.path("lines")) {
                    supplied.computeIfAbsent(doc.path("supplierId").asText(), id -> new LinkedHashSet<>())
                            .add(line.path("articleId").asText());
                }
            }
        }
        return supplied;
    }

    /** Per article: the quantity sold by day, from the completed sales. */
    Map<String, Map<LocalDate, BigDecimal>> sales() {
        Map<String, Map<LocalDate, BigDecimal>> sold = new LinkedHashMap<>();
        for (String p : store.under("/api/sales")) {
            JsonNode sale = store.get(p);
            if (!sale.path("status").asText().equals("COMPLETED") || !sale.hasNonNull("completedAt")) continue;
            LocalDate day = local(sale.get("completedAt").asText());
            for (String l : store.under(p + "/lines")) {
                JsonNode line = store.get(l);
                if (line.path("removed").asBoolean()) continue;
                sold.computeIfAbsent(line.path("articleId").asText(), id -> new LinkedHashMap<>())
                        .merge(day, line.path("quantity").decimalValue(), BigDecimal::add);
            }
        }
        return sold;
    }

    /** The article's daily sales over the history kept (at most the settings' days), and the days it spans. */
    Object[] daily(Map<LocalDate, BigDecimal> sold) {
        LocalDate today = LocalDate.now();
        int history = settings().path("historyDays").asInt(56);
        LocalDate first = today;
        BigDecimal total = BigDecimal.ZERO;
        for (var day : (sold == null ? Map.<LocalDate, BigDecimal>of() : sold).entrySet()) {
            if (day.getKey().isBefore(today.minusDays(history - 1))) continue;
            if (day.getKey().isBefore(first)) first = day.getKey();
            total = total.add(day.getValue());
        }
        long days = ChronoUnit.DAYS.between(first, today) + 1;
        return new Object[] {total.divide(BigDecimal.valueOf(days), 3, RoundingMode.HALF_UP), days, total};
    }

    private BigDecimal onHand(String articleId) {
        JsonNode stock = office.answer(new Call("GET", "/api/inventory/articles/" + articleId + "/stock", Map.of(),
                NullNode.getInstance(), null));
        return stock.path("totalQuantity").decimalValue();
    }

    /** What sent orders still bring of the article. */
    private BigDecimal onOrder(String articleId) {
        BigDecimal total = BigDecimal.ZERO;
        for (String p : store.under("/api/purchase-orders")) {
            JsonNode order = store.get(p);
            if (!order.path("status").asText().equals("SENT")) continue;
            for (JsonNode line : order.path("lines")) {
                if (line.path("articleId").asText().equals(articleId)) {
                    total = total.add(line.path("outstandingQuantity").decimalValue());
                }
            }
        }
        return total;
    }

    /** The order line for the article delivered on {@code delivery}, lasting until {@code next}. */
    private ObjectNode line(String articleId, LocalDate delivery, LocalDate next, Map<String, Map<LocalDate, BigDecimal>> sold) {
        JsonNode article = store.need("/api/products/" + articleId);
        JsonNode limits = store.get("/api/inventory/articles/" + articleId + "/stock-settings");
        Object[] daily = daily(sold.get(articleId));
        BigDecimal rate = (BigDecimal) daily[0];
        long lead = Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), delivery));
        long cover = Math.max(1, ChronoUnit.DAYS.between(delivery, next));
        BigDecimal forecastLead = rate.multiply(BigDecimal.valueOf(lead)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal forecastTotal = rate.multiply(BigDecimal.valueOf(cover)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal min = limits == null || !limits.hasNonNull("minQuantity") ? null : limits.get("minQuantity").decimalValue();
        BigDecimal max = limits == null || !limits.hasNonNull("maxQuantity") ? null : limits.get("maxQuantity").decimalValue();
        BigDecimal held = onHand(articleId), ordered = onOrder(articleId);
        boolean floor = min != null && min.compareTo(forecastTotal) > 0;
        BigDecimal target = floor ? min : forecastTotal;
        BigDecimal need = target.add(forecastLead).subtract(held).subtract(ordered);
        if (max != null) need = need.min(max.add(forecastLead).subtract(held).subtract(ordered));
        BigDecimal recommended = need.max(BigDecimal.ZERO).setScale(0, RoundingMode.CEILING);
        BigDecimal price = article.path("purchasePrice").decimalValue();
        long days = (long) daily[1];
        ObjectNode line = ServicesStandIn.JSON.createObjectNode().put("id", UUID.randomUUID().toString())
                .put("articleId", articleId).put("articleName", article.path("name").asText())
                .put("unit", article.path("unitOfMeasure").asText(null))
                .put("groupName", article.path("groupNames").path(0).asText(null)).put("onHand", held)
                .put("negativeStock", held.signum() < 0).put("onOrder", ordered).put("minQty", min).put("maxQty", max)
                .put("manualMin", min).put("manualMax", max).put("forecastLead", forecastLead)
                .put("forecastTotal", forecastTotal).put("recommended", recommended).put("quantity", recommended)
                .put("confidence", days >= 42 ? "HIGH" : days >= 14 ? "MEDIUM" : "LOW").put("manualFloor", floor)
                .put("edited", false).put("unitPrice", price)
                .put("lineTotal", price.multiply(recommended).setScale(2, RoundingMode.HALF_UP))
                .put("mainGroup", article.path("groupNames").path(0).asText(null)).put("grouped", false);
        line.put("explanation", "продава се по " + rate.stripTrailingZeros().toPlainString() + " на ден ("
                + ((BigDecimal) daily[2]).stripTrailingZeros().toPlainString() + " за " + days + " дни); до доставката "
                + forecastLead.stripTrailingZeros().toPlainString() + ", за " + cover + " дни до следващата "
                + forecastTotal.stripTrailingZeros().toPlainString() + (floor ? ", вдигнато до минимума " + min : "")
                + "; налични " + held.stripTrailingZeros().toPlainString() + ", поръчани "
                + ordered.stripTrailingZeros().toPlainString() + " → " + recommended.toPlainString() + ".");
        return line;
    }

    /** The lines of the supplier's order for the day, or of the articles no supplier delivers when id is null. */
    private List<ObjectNode> lines(String supplierId, LocalDate delivery, LocalDate next) {
        Map<String, Set<String>> supplied = supplied();
        Map<String, Map<LocalDate, BigDecimal>> sold = sales();
        Set<String> articles = new LinkedHashSet<>();
        if (supplierId != null) {
            articles.addAll(supplied.getOrDefault(supplierId, Set.of()));
        } else {
            for (String p : store.under("/api/products")) articles.add(store.get(p).path("id").asText());
            supplied.values().forEach(articles::removeAll);
            articles.removeIf(id -> !sold.containsKey(id)
                    && store.get("/api/inventory/articles/" + id + "/stock-settings") == null);
        }
        List<ObjectNode> lines = new ArrayList<>();
        for (String id : articles) {
            if (store.get("/api/products/" + id) != null) lines.add(line(id, delivery, next, sold));
        }
        return lines;
    }

    // ---- proposals -------------------------------------------------------------------------------

    private ObjectNode findProposal(String supplierId, LocalDate delivery) {
        for (String p : store.under(PROPOSALS)) {
            ObjectNode proposal = (ObjectNode) store.get(p);
            if (proposal.path("supplierId").asText().equals(supplierId)
                    && proposal.path("deliveryDate").asText().equals(delivery.toString())) {
                return proposal;
            }
        }
        return null;
    }

    private ObjectNode prepare(String supplierId, LocalDate delivery, String locationId, String by) {
        ObjectNode proposal = findProposal(supplierId, delivery);
        if (proposal != null) return proposal;
        JsonNode supplier = store.need("/api/partners/" + supplierId);
        LocalDate next = nextDelivery(supplier, delivery.plusDays(1));
        boolean scheduled = delivery.equals(nextDelivery(supplier, delivery));
        proposal = ServicesStandIn.JSON.createObjectNode().put("supplierId", supplierId)
                .put("supplierName", supplier.path("name").asText()).put("locationId", locationId)
                .put("deliveryDate", delivery.toString()).put("nextDeliveryDate", (next == null ? delivery.plusDays(7) : next).toString())
                .put("orderDate", delivery.minusDays(orderOffset(supplierId)).toString())
                .put("kind", scheduled ? null : "AD_HOC").put("revision", 0)
                .put("preparedAt", Instant.now().toString()).put("preparedBy", by);
        proposal.set("serviceLevel", settings().get("serviceLevel"));
        proposal.putArray("lines");
        store.post(PROPOSALS, proposal);
        return calculate(proposal, "PREPARED");
    }

    /** Works the lines out again, keeping the quantities set by hand; the proposal takes the state and a new revision. */
    private ObjectNode calculate(ObjectNode proposal, String status) {
        Map<String, JsonNode> edited = new LinkedHashMap<>();
        for (JsonNode line : proposal.path("lines")) {
            if (line.path("edited").asBoolean()) edited.put(line.path("articleId").asText(), line);
        }
        ArrayNode lines = proposal.putArray("lines");
        for (ObjectNode line : lines(proposal.path("supplierId").asText(),
                LocalDate.parse(proposal.path("deliveryDate").asText()), LocalDate.parse(proposal.path("nextDeliveryDate").asText()))) {
            JsonNode mine = edited.remove(line.path("articleId").asText());
            if (mine != null) quantity(line, mine.path("quantity").decimalValue());
            lines.add(line);
        }
        edited.values().forEach(lines::add);
        return totals(proposal.put("status", status));
    }

    private static void quantity(ObjectNode line, BigDecimal quantity) {
        line.put("quantity", quantity).put("edited", true)
                .put("lineTotal", line.path("unitPrice").decimalValue().multiply(quantity).setScale(2, RoundingMode.HALF_UP));
    }

    private ObjectNode totals(ObjectNode proposal) {
        int count = 0, negative = 0;
        BigDecimal total = BigDecimal.ZERO;
        for (JsonNode line : proposal.path("lines")) {
            if (line.path("quantity").decimalValue().signum() > 0) count++;
            if (line.path("negativeStock").asBoolean()) negative++;
            total = total.add(line.path("lineTotal").decimalValue());
        }
        boolean late = LocalDate.now().isAfter(LocalDate.parse(proposal.path("orderDate").asText()))
                && !proposal.path("status").asText().equals("SENT");
        return proposal.put("revision", proposal.path("revision").asInt() + 1).put("lineCount", count)
                .put("negativeCount", negative).put("total", total).put("late", late)
                .put("statusLabel", LABELS.get(proposal.path("status").asText()));
    }

    private JsonNode proposal(Call call, String id, String action, String by) {
        ObjectNode proposal = store.need(PROPOSALS + "/" + id);
        if (action == null) return call.method().equals("GET") ? proposal : null;
        String now = Instant.now().toString();
        JsonNode body = call.body();
        boolean closed = List.of("SENT", "DISMISSED").contains(proposal.path("status").asText());
        if ((action.equals("/lines") || action.equals("/stock-checked")) && body.path("revision").asInt() != proposal.path("revision").asInt()) {
            throw new ServicesStandIn.Refusal(409, "Заявката е променена междувременно - отвори я наново.");
        }
        if (closed && !List.of("/opened", "/reopen").contains(action)) {
            throw new ServicesStandIn.Refusal(409, "Заявката е „" + proposal.path("statusLabel").asText() + "“ - не се променя.");
        }
        switch (action) {
            case "/opened" -> {
                return proposal.put("openedBy", by).put("openedAt", now);
            }
            case "/recalculate" -> {
                return calculate(proposal, proposal.path("status").asText());
            }
            case "/reopen" -> {
                return calculate(proposal.put("sentBy", (String) null), "PREPARED");
            }
            case "/dismiss" -> {
                return totals(proposal.put("status", "DISMISSED"));
            }
            case "/stock-checked" -> {
                if (body.path("checked").asBoolean()) proposal.put("stockCheckedBy", by).put("stockCheckedAt", now);
                else proposal.putNull("stockCheckedBy").putNull("stockCheckedAt");
                return totals(proposal);
            }
            case "/lines" -> {
                ArrayNode lines = (ArrayNode) proposal.get("lines");
                boolean negative = false;
                for (JsonNode asked : body.path("lines")) {
                    ObjectNode line = null;
                    for (JsonNode one : lines) {
                        if (one.path("articleId").asText().equals(asked.path("articleId").asText())) line = (ObjectNode) one;
                    }
                    if (line == null) {
                        line = line(asked.path("articleId").asText(), LocalDate.parse(proposal.path("deliveryDate").asText()),
                                LocalDate.parse(proposal.path("nextDeliveryDate").asText()), sales());
                        line.remove("explanation");
                        lines.add(line);
                        negative |= line.path("negativeStock").asBoolean();
                    }
                    quantity(line, asked.path("quantity").decimalValue());
                }
                // A negative stock on a line the check did not see drops the tick.
                if (negative) proposal.putNull("stockCheckedBy").putNull("stockCheckedAt");
                return totals(proposal.put("status", "REVIEWED"));
            }
            case "/send" -> {
                return send(proposal, call, by, now);
            }
            default -> {
                return null;
            }
        }
    }

    /** The proposal's lines with a quantity become an order to the supplier, sent. */
    private ObjectNode send(ObjectNode proposal, Call call, String by, String now) {
        ObjectNode order = ServicesStandIn.JSON.createObjectNode().put("supplierId", proposal.path("supplierId").asText())
                .put("expectedDate", proposal.path("deliveryDate").asText()).put("note", "Заявка за "
                        + proposal.path("deliveryDate").asText());
        ArrayNode lines = order.putArray("lines");
        for (JsonNode line : proposal.path("lines")) {
            if (line.path("quantity").decimalValue().signum() > 0) {
                lines.addObject().put("articleId", line.path("articleId").asText()).set("quantity", line.get("quantity"));
            }
        }
        if (lines.isEmpty()) throw new ServicesStandIn.Refusal(400, "Няма редове с количество.");
        JsonNode made = office.answer(new Call("POST", "/api/purchase-orders", Map.of(), order, call.user()));
        office.answer(new Call("POST", "/api/purchase-orders/" + made.path("id").asText() + "/send", Map.of(),
                NullNode.getInstance(), call.user()));
        totals(proposal.put("status", "SENT").put("sentBy", by).put("sentAt", now)
                .put("purchaseOrderId", made.path("id").asText()));
        ObjectNode result = ServicesStandIn.JSON.createObjectNode().put("purchaseOrderId", made.path("id").asText())
                .put("purchaseOrderNumber", made.path("orderNumber").asText());
        return result.set("proposal", proposal);
    }

    // ---- the day and what comes ------------------------------------------------------------------

    private ObjectNode upcomingRow(JsonNode supplier, LocalDate delivery, boolean scheduled) {
        String id = supplier.path("id").asText();
        ObjectNode proposal = findProposal(id, delivery);
        LocalDate orderDay = delivery.minusDays(orderOffset(id));
        ObjectNode row = ServicesStandIn.JSON.createObjectNode().put("supplierId", id)
                .put("supplierName", supplier.path("name").asText()).put("deliveryDate", delivery.toString())
                .put("orderDate", orderDay.toString()).put("scheduled", scheduled)
                .put("status", proposal == null ? "NOT_PREPARED" : proposal.path("status").asText())
                .put("statusLabel", LABELS.get(proposal == null ? "NOT_PREPARED" : proposal.path("status").asText()))
                .put("lateDelivery", false);
        if (proposal != null) {
            row.put("proposalId", proposal.path("id").asText()).set("kind", proposal.get("kind"));
            row.put("lineCount", proposal.path("lineCount").asInt()).put("negativeCount", proposal.path("negativeCount").asInt())
                    .set("total", proposal.get("total"));
        } else {
            row.put("lineCount", 0).put("negativeCount", 0).put("total", BigDecimal.ZERO);
        }
        return row.put("late", LocalDate.now().isAfter(orderDay) && !row.path("status").asText().equals("SENT"));
    }

    private ArrayNode upcoming(String locationId) {
        ArrayNode rows = ServicesStandIn.JSON.createArrayNode();
        LocalDate today = LocalDate.now();
        for (JsonNode supplier : suppliers()) {
            for (LocalDate day = nextDelivery(supplier, today.plusDays(1)); day != null && day.isBefore(today.plusDays(8));
                 day = nextDelivery(supplier, day.plusDays(1))) {
                rows.add(upcomingRow(supplier, day, true));
            }
        }
        return rows;
    }

    private ObjectNode day(LocalDate delivery, String locationId) {
        ObjectNode day = ServicesStandIn.JSON.createObjectNode().put("deliveryDate", delivery.toString())
                .put("locationId", locationId);
        ArrayNode firms = day.putArray("firms"), others = day.putArray("otherDays");
        ArrayNode late = day.putArray("lateDeliveries");
        // Orders sent for an earlier day that no delivery from the supplier has answered since.
        for (String p : store.under(PROPOSALS)) {
            JsonNode sent = store.get(p);
            LocalDate due = LocalDate.parse(sent.path("deliveryDate").asText());
            String supplierId = sent.path("supplierId").asText();
            if (!sent.path("status").asText().equals("SENT") || !due.isBefore(delivery) || !due.isBefore(LocalDate.now())
                    || deliveries(supplierId).stream().anyMatch(d -> !local(d.path("resolvedAt").asText()).isBefore(due))) {
                continue;
            }
            late.add(upcomingRow(store.need("/api/partners/" + supplierId), due, true).put("lateDelivery", true));
        }
        int count = 0, negative = 0;
        BigDecimal total = BigDecimal.ZERO;
        Map<String, Set<String>> supplied = supplied();
        for (JsonNode supplier : suppliers()) {
            String id = supplier.path("id").asText();
            ObjectNode proposal = findProposal(id, delivery);
            boolean scheduled = delivery.equals(nextDelivery(supplier, delivery));
            Object[] inForce = weekdays(supplier);
            if (!scheduled && proposal == null) {
                LocalDate next = nextDelivery(supplier, delivery);
                others.addObject().put("supplierId", id).put("supplierName", supplier.path("name").asText())
                        .put("rhythmText", rhythm((int) inForce[0])).put("nextDelivery", next == null ? null : next.toString())
                        .put("articleCount", supplied.getOrDefault(id, Set.of()).size());
                continue;
            }
            LocalDate next = nextDelivery(supplier, delivery.plusDays(1));
            List<ObjectNode> lines = new ArrayList<>();
            if (proposal != null) {
                proposal.path("lines").forEach(line -> lines.add((ObjectNode) line.deepCopy()));
            } else {
                lines.addAll(lines(id, delivery, next == null ? delivery.plusDays(7) : next));
            }
            ObjectNode firm = firms.addObject().put("supplierId", id).put("supplierName", supplier.path("name").asText())
                    .put("scheduled", scheduled).put("source", (String) inForce[1]).put("rhythmText", rhythm((int) inForce[0]))
                    .put("nextDeliveryDate", next == null ? null : next.toString()).put("saved", proposal != null)
                    .put("stockChecked", proposal != null && proposal.hasNonNull("stockCheckedAt"));
            firm.set("state", upcomingRow(supplier, delivery, scheduled));
            firm.set("holidayQuestion", scheduled ? holidayQuestion(supplier, delivery) : null);
            int[] sums = dayLines(firm.putArray("lines"), lines, supplier);
            BigDecimal sum = BigDecimal.ZERO;
            for (JsonNode line : firm.get("lines")) sum = sum.add(line.path("lineTotal").decimalValue());
            firm.put("lineCount", sums[0]).put("negativeCount", sums[1]).put("total", sum);
            count += sums[0];
            negative += sums[1];
            total = total.add(sum);
        }
        List<ObjectNode> loose = lines(null, delivery, delivery.plusDays(1));
        ObjectNode without = day.putObject("withoutSupplier").put("nextDeliveryDate", delivery.toString());
        int[] sums = dayLines(without.putArray("lines"), loose, null);
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonNode line : without.get("lines")) sum = sum.add(line.path("lineTotal").decimalValue());
        without.put("lineCount", sums[0]).put("negativeCount", sums[1]).put("total", sum);
        return day.put("lineCount", count).put("negativeCount", negative).put("total", total);
    }

    /** The day's rows of a firm's lines; the count of those to order and of those with negative stock. */
    private static int[] dayLines(ArrayNode into, List<ObjectNode> lines, JsonNode supplier) {
        int[] sums = new int[2];
        for (ObjectNode line : lines) {
            boolean order = line.path("quantity").decimalValue().signum() > 0;
            if (order) sums[0]++;
            if (line.path("negativeStock").asBoolean()) sums[1]++;
            ObjectNode row = into.addObject();
            for (String field : List.of("articleId", "articleName", "unit", "groupName", "onHand", "negativeStock",
                    "onOrder", "overdueQuantity", "recommended", "quantity", "packSize", "packLabel", "unitPrice",
                    "lineTotal", "confidence", "flag", "edited", "explanation", "flagNote", "mainGroup", "subgroup", "grouped")) {
                row.set(field, line.get(field));
            }
            row.put("toOrder", order);
            if (supplier != null) row.put("supplierId", supplier.path("id").asText()).put("supplierName", supplier.path("name").asText());
        }
        return sums;
    }

    // ---- kept documents --------------------------------------------------------------------------

    ObjectNode settings() {
        if (store.get(BASE + "/settings") instanceof ObjectNode kept) return kept;
        ObjectNode settings = ServicesStandIn.JSON.createObjectNode().put("plannerNodeId", (String) null)
                .put("thisTillPlans", true).put("plannerChosen", false).put("serviceLevel", new BigDecimal("0.95"))
                .put("prepareHour", 6).put("refreshHour", 14).put("historyDays", 56);
        store.put(BASE + "/settings", settings);
        return settings;
    }

    /** The document kept at the path, made empty on first use, with who changed it when. */
    ObjectNode kept(String path, String by) {
        ObjectNode doc = store.get(path) instanceof ObjectNode found ? found : ServicesStandIn.JSON.createObjectNode();
        store.put(path, doc.put("updatedBy", by).put("updatedAt", Instant.now().toString()));
        return doc;
    }
}
