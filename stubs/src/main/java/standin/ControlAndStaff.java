// Stands in for the control log, expenses and staff services, over the data in ServicesStandIn's store. The control
// log records what it sees happen (a sale line deleted, a bill voided, a storno, a sale under its cost, a shift opened,
// counted or closed, a sign-in tried; price changes are kept by Articles) and answers the events, operators, signals and stale parked
// bills of a period from them and the stored sales and shifts; the expenses and staff routes are in Expenses and Staff.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ControlAndStaff implements ServicesStandIn.Part {

    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final Pattern LINE = Pattern.compile("/api/sales/(" + ID + ")/lines/(" + ID + ")");
    private static final Pattern SALE_END = Pattern.compile("/api/sales/(" + ID + ")/(cancel|return)");
    private static final Pattern SALE_DONE = Pattern.compile("/api/sales/(" + ID + ")/complete");
    private static final Pattern SHIFT = Pattern.compile("(?:(/api/shifts/" + ID + ")/(close|cash-counts))|/api/shifts");
    private static final String EVENTS = "/api/audit-events";
    private static final String ATTEMPTS = "/api/auth/login-attempts";

    private final ServicesStandIn store;
    private final Expenses expenses;
    private final Staff staff;

    ControlAndStaff(ServicesStandIn store) {
        this.store = store;
        this.expenses = new Expenses(store);
        this.staff = new Staff(store);
        store.collection(EVENTS);
        store.collection(ATTEMPTS);
        // The services' own limits until the manager saves others.
        store.put(EVENTS + "/settings", ServicesStandIn.JSON.createObjectNode().put("cashHigh", 1000)
                .put("implausibleMin", 50).put("stockThreshold", 100).put("oldReturnHours", 24)
                .put("backupMaxHours", 48).put("syncMaxMinutes", 30).put("diskLowMb", 1024));
    }

    @Override
    public JsonNode answer(Call call) {
        if (!call.method().equals("GET")) return or(expenses.answer(call), call);
        String path = call.path();
        switch (path) {
            case EVENTS:
                return inPeriod(EVENTS, "occurredAt", call);
            case ATTEMPTS: {
                ArrayNode attempts = inPeriod(ATTEMPTS, "attemptedAt", call);
                if (!call.query().getOrDefault("failedOnly", "false").equals("true")) return attempts;
                ArrayNode failed = ServicesStandIn.JSON.createArrayNode();
                attempts.forEach(a -> { if (!a.path("succeeded").asBoolean()) failed.add(a); });
                return failed;
            }
            case EVENTS + "/operators":
                return operators(call);
            case EVENTS + "/signals":
                return signals(call);
            case "/api/sales/parked/stale":
                return stale(Integer.parseInt(call.query().getOrDefault("olderThanHours", "2")));
            default:
                return or(expenses.answer(call), call);
        }
    }

    private JsonNode or(JsonNode answer, Call call) {
        return answer != null ? answer : staff.answer(call);
    }

    @Override
    public void seen(Call call, JsonNode answer) {
        String path = call.path();
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        Matcher m;
        if (path.equals("/api/auth/login")) {
            ObjectNode attempt = ServicesStandIn.JSON.createObjectNode().put("username", call.body().path("username").asText())
                    .put("succeeded", answer != null && answer.has("token")).put("attemptedAt", Instant.now().toString());
            store.post(ATTEMPTS, attempt.put("reason", attempt.get("succeeded").asBoolean() ? null
                    : "Грешно потребителско име или парола."));
        } else if (call.method().equals("DELETE") && (m = LINE.matcher(path)).matches()) {
            JsonNode sale = store.get("/api/sales/" + m.group(1));
            JsonNode line = store.get(path);
            if (line != null) {
                record("LINE_REMOVED", "Изтрит ред", by, sale, line.path("articleName").asText(null), line.get("quantity"),
                        line.get("lineTotal"), "ред от отворена сметка").set("articleId", line.get("articleId"));
            }
        } else if (call.method().equals("POST") && (m = SALE_END.matcher(path)).matches() && answer != null) {
            boolean cancel = m.group(2).equals("cancel");
            String reason = call.body().path("reason").asText("");
            record(cancel ? "BILL_CANCELLED" : "STORNO", cancel ? "Изтрита сметка" : "Сторно", by, answer, null, null,
                    answer.get("totalAmount"), reason.isBlank() ? "" : "причина: " + reason);
        } else if (call.method().equals("POST") && (m = SALE_DONE.matcher(path)).matches() && answer != null) {
            for (JsonNode line : answer.path("lines")) {
                JsonNode article = store.get("/api/products/" + line.path("articleId").asText());
                if (line.path("removed").asBoolean() || article == null || !article.hasNonNull("purchasePrice")
                        || article.get("purchasePrice").decimalValue().compareTo(line.path("unitPrice").decimalValue()) <= 0) {
                    continue;
                }
                record("BELOW_COST", "Продажба под себестойност", by, answer, line.path("articleName").asText(null),
                        line.get("quantity"), line.get("lineTotal"), "продадено по " + money(line.path("unitPrice").decimalValue())
                                + " € при доставна " + money(article.get("purchasePrice").decimalValue()) + " €");
            }
        } else if (call.method().equals("POST") && (m = SHIFT.matcher(path)).matches() && answer != null) {
            String shiftPath = m.group(1) != null ? m.group(1) : "/api/shifts/" + answer.path("id").asText();
            JsonNode shift = store.get(shiftPath);
            ObjectNode event;
            if (m.group(2) == null) {
                event = record("SHIFT_OPENED", "Отворена смяна", by, null, null, null, shift.get("startingCashAmount"),
                        "в касата " + money(shift.path("startingCashAmount").decimalValue()) + " €");
            } else if (m.group(2).equals("close")) {
                BigDecimal difference = shift.path("cashDifference").decimalValue();
                event = record("SHIFT_CLOSED", "Затворена смяна", by, null, null, null, shift.get("cashDifference"),
                        difference.signum() == 0 ? "касата е точна" : (difference.signum() < 0 ? "липса " : "излишък ")
                                + money(difference.abs()) + " €");
            } else {
                List<String> counts = store.under(shiftPath + "/cash-counts");
                JsonNode count = store.get(counts.get(counts.size() - 1));
                BigDecimal difference = count.path("difference").decimalValue();
                String note = count.path("note").asText("");
                event = record("CASH_COUNTED", "Междинно преброяване на касата", by, null, null, null, count.get("difference"),
                        (difference.signum() == 0 ? "касата е точна" : (difference.signum() < 0 ? "липса " : "излишък ")
                                + money(difference.abs()) + " €") + "; преброени " + money(count.path("countedCashAmount").decimalValue())
                                + " €, очаквани " + money(count.path("expectedCashAmount").decimalValue()) + " €"
                                + (note.isBlank() ? "" : "; " + note));
                event.set("occurredAt", count.get("countedAt"));
            }
            event.put("shiftId", shift.path("id").asText()).set("registerId", shift.get("registerId"));
            JsonNode register = store.get("/api/registers/" + shift.path("registerId").asText());
            if (register != null) event.set("locationId", register.get("locationId"));
        }
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /** Stores an event of the sale, as the services record it when it happens. */
    private ObjectNode record(String type, String label, String by, JsonNode sale, String article, JsonNode quantity,
                              JsonNode amount, String details) {
        ObjectNode event = ServicesStandIn.JSON.createObjectNode().put("occurredAt", Instant.now().toString())
                .put("type", type).put("typeLabel", label).put("performedBy", by).put("articleName", article)
                .put("details", details);
        if (sale != null) {
            event.set("saleId", sale.get("id"));
            event.set("registerId", sale.get("registerId"));
            event.set("shiftId", sale.get("shiftId"));
            JsonNode register = store.get("/api/registers/" + sale.path("registerId").asText());
            if (register != null) event.set("locationId", register.get("locationId"));
        }
        event.set("quantity", quantity);
        event.set("amount", amount);
        return store.post(EVENTS, event);
    }

    /** The items of the collection whose time falls in the days from..to (and at the place asked, if they have one). */
    private ArrayNode inPeriod(String collection, String field, Call call) {
        ArrayNode found = ServicesStandIn.JSON.createArrayNode();
        String place = call.query().get("locationId");
        for (String p : store.under(collection)) {
            JsonNode item = store.get(p);
            if (!item.isObject() || !within(item.path(field).asText(null), call)) continue;
            if (place != null && item.hasNonNull("locationId") && !item.path("locationId").asText().equals(place)) continue;
            found.add(item);
        }
        return found;
    }

    /** Whether the time falls in the period asked ({@code from}, {@code to} or {@code date}, days in this zone). */
    static boolean within(String at, Call call) {
        if (at == null) return false;
        LocalDate day = day(at);
        String from = call.query().getOrDefault("from", call.query().get("date"));
        String to = call.query().getOrDefault("to", from);
        return (from == null || !day.isBefore(LocalDate.parse(from))) && (to == null || !day.isAfter(LocalDate.parse(to)));
    }

    static LocalDate day(String at) {
        return Instant.parse(at).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** One line per operator: bills, turnover, removed lines, voided bills, stornos, closed shifts and counts. */
    private ArrayNode operators(Call call) {
        Map<String, ObjectNode> rows = new LinkedHashMap<>();
        for (String p : store.under("/api/sales")) {
            JsonNode sale = store.get(p);
            String status = sale.path("status").asText();
            String done = sale.path(status.equals("CANCELLED") ? "cancelledAt" : "completedAt").asText(null);
            if (!within(done, call)) continue;
            BigDecimal total = total(p);
            if (status.equals("CANCELLED")) {
                add(row(rows, sale.path("cancelledBy").asText(sale.path("cashierName").asText())), "cancelledBills", "cancelledValue", total);
            } else if (status.equals("COMPLETED") || status.equals("RETURNED")) {
                add(row(rows, sale.path("cashierName").asText()), "bills", "revenue", total);
            }
        }
        for (JsonNode event : inPeriod(EVENTS, "occurredAt", call)) {
            switch (event.path("type").asText()) {
                case "LINE_REMOVED" -> add(row(rows, event.path("performedBy").asText()), "linesRemoved", "linesRemovedValue",
                        event.path("amount").decimalValue());
                case "STORNO" -> add(row(rows, event.path("performedBy").asText()), "returns", "returnsValue",
                        event.path("amount").decimalValue());
                case "BELOW_COST" -> {
                    ObjectNode row = row(rows, event.path("performedBy").asText());
                    row.put("belowCostSales", row.path("belowCostSales").asInt() + 1);
                }
                default -> { }
            }
        }
        for (String p : store.under("/api/shifts")) {
            JsonNode shift = store.get(p);
            if (shift.path("status").asText().equals("CLOSED") && within(shift.path("closedAt").asText(null), call)) {
                add(row(rows, shift.path("closedBy").asText()), "shiftsClosed", "cashDifferenceTotal",
                        shift.path("cashDifference").decimalValue());
            }
            for (String c : store.under(p + "/cash-counts")) {
                JsonNode count = store.get(c);
                if (!within(count.path("countedAt").asText(null), call)) continue;
                ObjectNode row = row(rows, count.path("countedBy").asText());
                BigDecimal difference = count.path("difference").decimalValue();
                row.put("cashCounts", row.path("cashCounts").asInt() + 1);
                if (difference.signum() < 0) {
                    row.put("cashCountsShort", row.path("cashCountsShort").asInt() + 1);
                    if (difference.negate().compareTo(row.path("largestCountShortage").decimalValue()) > 0) {
                        row.put("largestCountShortage", difference.negate());
                    }
                }
            }
        }
        ArrayNode list = ServicesStandIn.JSON.createArrayNode();
        rows.values().forEach(list::add);
        return list;
    }

    private ObjectNode row(Map<String, ObjectNode> rows, String operator) {
        return rows.computeIfAbsent(operator, name -> {
            ObjectNode row = ServicesStandIn.JSON.createObjectNode().put("operator", name);
            for (String count : new String[] {"bills", "linesRemoved", "quantityChanges", "cancelledBills",
                    "paymentsCancelled", "returns", "quickReturns", "voids", "discounts", "drawerOpenings",
                    "belowCostSales", "shiftsClosed", "cashCounts", "cashCountsShort"}) {
                row.put(count, 0);
            }
            for (String sum : new String[] {"revenue", "linesRemovedValue", "cancelledValue", "returnsValue",
                    "discountsValue", "cashDifferenceTotal", "largestCountShortage", "hoursWorked"}) {
                row.put(sum, BigDecimal.ZERO);
            }
            row.putArray("alerts");
            return row;
        });
    }

    private static void add(ObjectNode row, String count, String sum, BigDecimal amount) {
        row.put(count, row.path(count).asInt() + 1).put(sum, row.path(sum).decimalValue().add(amount));
    }

    /** The signals by the saved limits: a storno of a bill older than the limit, a count off by more than the limit. */
    private ArrayNode signals(Call call) {
        JsonNode limits = store.get(EVENTS + "/settings");
        ArrayNode signals = ServicesStandIn.JSON.createArrayNode();
        for (JsonNode event : inPeriod(EVENTS, "occurredAt", call)) {
            JsonNode sale = store.get("/api/sales/" + event.path("saleId").asText());
            if (!event.path("type").asText().equals("STORNO") || sale == null || !sale.hasNonNull("completedAt")) continue;
            Duration age = Duration.between(Instant.parse(sale.get("completedAt").asText()), Instant.parse(event.path("occurredAt").asText()));
            if (age.toHours() >= limits.path("oldReturnHours").asInt()) {
                signal(signals, "warn", "OLD_RETURN", "сторно на бон от преди " + age.toHours() + " ч ("
                        + event.path("performedBy").asText() + ").", event);
            }
        }
        for (String s : store.under("/api/shifts")) {
            for (String c : store.under(s + "/cash-counts")) {
                JsonNode count = store.get(c);
                if (!within(count.path("countedAt").asText(null), call)) continue;
                if (count.path("difference").decimalValue().abs().compareTo(limits.path("implausibleMin").decimalValue()) >= 0) {
                    ObjectNode at = ServicesStandIn.JSON.createObjectNode().put("occurredAt", count.path("countedAt").asText());
                    at.set("registerId", store.get(s).get("registerId"));
                    signal(signals, "bad", "IMPLAUSIBLE_COUNT", "преброяване с разлика " + money(count.path("difference").decimalValue())
                            + " € (" + count.path("countedBy").asText() + ").", at);
                }
            }
        }
        return signals;
    }

    private void signal(ArrayNode signals, String level, String kind, String text, JsonNode of) {
        ObjectNode signal = signals.addObject().put("level", level).put("kind", kind).put("text", text);
        signal.set("registerId", of.get("registerId"));
        JsonNode register = store.get("/api/registers/" + of.path("registerId").asText());
        if (register != null) signal.set("locationId", register.get("locationId"));
        signal.set("at", of.get("occurredAt"));
    }

    /** The sale's total over its lines not removed. */
    private BigDecimal total(String sale) {
        BigDecimal total = BigDecimal.ZERO;
        for (String l : store.under(sale + "/lines")) {
            if (!store.get(l).path("removed").asBoolean()) total = total.add(store.get(l).path("lineTotal").decimalValue());
        }
        return total;
    }

    /** The parked bills left longer than the hours asked. */
    private ArrayNode stale(int hours) {
        ArrayNode stale = ServicesStandIn.JSON.createArrayNode();
        Instant before = Instant.now().minus(Duration.ofHours(hours));
        for (String p : store.under("/api/sales")) {
            JsonNode sale = store.get(p);
            String since = sale.path("parkedAt").asText(sale.path("lastActivityAt").asText(null));
            if (sale.path("status").asText().equals("PARKED") && since != null && Instant.parse(since).isBefore(before)) {
                stale.add(((ObjectNode) sale.deepCopy()).put("totalAmount", total(p)));
            }
        }
        return stale;
    }
}
