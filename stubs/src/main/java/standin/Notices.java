// Stands in for the notification service, over ServicesStandIn's store: a scan (asked for, or due after the
// settings' minutes when the list is read) finds what needs attention - articles below their minimum or out of
// stock, batches expiring or expired, orders to suppliers late - and keeps one notification for each under
// /api/notifications, opened, refreshed or gone as the scans find them; done, snoozed and reopened by hand.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Notices {

    private static final String PATH = "/api/notifications";
    private static final String SETTINGS = PATH + "/settings";
    private static final String LAST_SCAN = PATH + "/last-scan";
    private static final Pattern ACTION = Pattern.compile(PATH + "/([^/]+)/(done|snooze|reopen)");
    /** The kinds in the order the screen's filter names them, with its names. */
    private static final Map<String, String> TYPES = new LinkedHashMap<>(Map.of("EXPIRED", "Изтекъл срок",
            "EXPIRING", "Изтичащ срок", "LOW_STOCK", "Ниска наличност", "OUT_OF_STOCK", "Свършила стока",
            "BACKORDER", "Забавена поръчка"));
    private static final Map<String, String> SEVERITIES = Map.of("CRITICAL", "Спешно", "WARNING", "Внимание");
    private static final Map<String, String> STATES = Map.of("OPEN", "Ново", "SNOOZED", "Отложено", "DONE", "Готово",
            "GONE", "Отпаднало");

    private final ServicesStandIn store;
    private final Markdowns markdowns;
    private final BackOffice office;

    Notices(ServicesStandIn store, Markdowns markdowns) {
        this.store = store;
        this.markdowns = markdowns;
        this.office = new BackOffice(store);
    }

    JsonNode answer(Call call) {
        String path = call.path();
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        Matcher action = ACTION.matcher(path);
        if (path.equals(SETTINGS)) {
            if (call.method().equals("PUT")) {
                store.put(SETTINGS, ((ObjectNode) call.body().deepCopy()).put("updatedAt", Instant.now().toString())
                        .put("updatedBy", by));
            }
            return settings();
        }
        if (path.equals(PATH + "/scan")) return scan();
        if (path.equals(PATH + "/summary")) return summary();
        if (path.equals(PATH) && call.method().equals("GET")) {
            ArrayNode rows = ServicesStandIn.JSON.createArrayNode();
            boolean all = Boolean.parseBoolean(call.query().getOrDefault("all", "false"));
            for (ObjectNode notice : notices()) {
                if (all || notice.path("status").asText().equals("OPEN")) rows.add(notice);
            }
            return rows;
        }
        if (action.matches()) {
            ObjectNode notice = store.need(PATH + "/" + action.group(1));
            String now = Instant.now().toString();
            switch (action.group(2)) {
                case "done" -> state(notice, "DONE").put("handledBy", by).put("handledAt", now)
                        .put("handledNote", call.body().path("note").asText(null));
                case "snooze" -> state(notice, "SNOOZED").put("snoozedUntil", LocalDate.now(Markdowns.SOFIA)
                        .plusDays(call.body().path("days").asInt(1)).atStartOfDay(Markdowns.SOFIA).toInstant().toString());
                default -> state(notice, "OPEN").putNull("snoozedUntil").putNull("handledBy").putNull("handledAt")
                        .putNull("handledNote");
            }
            return notice;
        }
        return null;
    }

    private JsonNode settings() {
        if (store.get(SETTINGS) != null) return store.get(SETTINGS);
        return ServicesStandIn.JSON.createObjectNode().put("expiryDays", 7).put("expiryCriticalDays", 2)
                .put("expiryEnabled", true).put("lowStockEnabled", true).put("backorderEnabled", true)
                .put("backorderGraceDays", 2).put("backorderDaysWithoutDate", 14).put("scanMinutes", 60)
                .putNull("updatedAt").putNull("updatedBy");
    }

    private static ObjectNode state(ObjectNode notice, String status) {
        return notice.put("status", status).put("statusLabel", STATES.get(status));
    }

    /** The stored notifications, snoozed ones whose time has come open again, after a scan when one is due. */
    private List<ObjectNode> notices() {
        JsonNode last = store.get(LAST_SCAN);
        if (last == null || Instant.parse(last.path("scannedAt").asText()).plus(Duration.ofMinutes(settings()
                .path("scanMinutes").asInt(60))).isBefore(Instant.now())) {
            scan();
        }
        List<ObjectNode> notices = new ArrayList<>();
        for (String p : store.under(PATH)) {
            if (!(store.get(p) instanceof ObjectNode notice) || !notice.has("type")) continue;
            if (notice.path("status").asText().equals("SNOOZED")
                    && Instant.parse(notice.path("snoozedUntil").asText()).isBefore(Instant.now())) {
                state(notice, "OPEN");
            }
            notices.add(notice);
        }
        notices.sort(Comparator.comparing((ObjectNode n) -> !n.path("severity").asText().equals("CRITICAL"))
                .thenComparing(n -> n.path("firstSeenAt").asText()));
        return notices;
    }

    private ObjectNode summary() {
        Map<String, int[]> counts = new LinkedHashMap<>();
        int total = 0, urgent = 0;
        for (ObjectNode notice : notices()) {
            if (!notice.path("status").asText().equals("OPEN")) continue;
            boolean critical = notice.path("severity").asText().equals("CRITICAL");
            int[] count = counts.computeIfAbsent(notice.path("type").asText(), type -> new int[2]);
            count[0]++;
            total++;
            if (critical) {
                count[1]++;
                urgent++;
            }
        }
        ObjectNode summary = ServicesStandIn.JSON.createObjectNode().put("total", total).put("urgent", urgent);
        ArrayNode byType = summary.putArray("byType");
        counts.forEach((type, count) -> byType.addObject().put("type", type).put("label", TYPES.getOrDefault(type, type))
                .put("count", count[0]).put("urgent", count[1]));
        JsonNode last = store.get(LAST_SCAN);
        return summary.put("lastScanAt", last.path("scannedAt").asText()).putNull("lastScanError");
    }

    /** Finds what needs attention now; keeps a notification for each, and marks gone the ones no longer found. */
    private ObjectNode scan() {
        JsonNode settings = settings();
        Map<String, ObjectNode> found = new LinkedHashMap<>();
        LocalDate today = LocalDate.now(Markdowns.SOFIA);
        if (settings.path("lowStockEnabled").asBoolean()) {
            for (String p : store.under("/api/products")) {
                JsonNode article = store.get(p);
                String id = article.path("id").asText();
                JsonNode limits = store.get("/api/inventory/articles/" + id + "/stock-settings");
                if (limits == null || !limits.hasNonNull("minQuantity")) continue;
                BigDecimal min = limits.get("minQuantity").decimalValue();
                BigDecimal held = office.answer(new Call("GET", "/api/inventory/articles/" + id + "/stock", Map.of(),
                        NullNode.getInstance(), null)).path("totalQuantity").decimalValue();
                if (held.compareTo(min) >= 0) continue;
                boolean out = held.signum() <= 0;
                found.put((out ? "OUT_OF_STOCK:" : "LOW_STOCK:") + id, notice(out ? "OUT_OF_STOCK" : "LOW_STOCK",
                        out ? "CRITICAL" : "WARNING", (out ? "Свърши: „" : "Под минимума: „") + article.path("name").asText() + "“",
                        "Наличност " + held.stripTrailingZeros().toPlainString() + ", минимум "
                                + min.stripTrailingZeros().toPlainString())
                        .put("articleId", id).put("articleName", article.path("name").asText()).put("quantity", held)
                        .put("unit", article.path("unitOfMeasure").asText(null)));
            }
        }
        if (settings.path("expiryEnabled").asBoolean()) {
            for (ObjectNode lot : markdowns.lots()) {
                if (!lot.hasNonNull("expiryDate")) continue;
                LocalDate expiry = LocalDate.parse(lot.get("expiryDate").asText());
                long left = ChronoUnit.DAYS.between(today, expiry);
                if (left > settings.path("expiryDays").asInt()) continue;
                JsonNode article = lot.get("article");
                String type = left < 0 ? "EXPIRED" : "EXPIRING";
                BigDecimal remaining = lot.path("remainingQuantity").decimalValue();
                found.put(type + ":" + lot.path("id").asText(), notice(type,
                        left <= settings.path("expiryCriticalDays").asInt() ? "CRITICAL" : "WARNING",
                        (left < 0 ? "Изтекъл срок: „" : "Изтича срокът: „") + article.path("name").asText() + "“",
                        "Партида " + lot.path("batchNumber").asText("-") + ", остатък " + remaining.stripTrailingZeros().toPlainString()
                                + (left < 0 ? ", изтекла преди " + -left + " дни" : ", остават " + left + " дни"))
                        .put("articleId", article.path("id").asText()).put("articleName", article.path("name").asText())
                        .put("referenceId", lot.path("id").asText()).put("referenceLabel", lot.path("batchNumber").asText(null))
                        .put("quantity", remaining).put("unit", article.path("unitOfMeasure").asText(null))
                        .put("amount", remaining.multiply(lot.path("purchasePrice").decimalValue()).setScale(2, RoundingMode.HALF_UP))
                        .put("dueDate", expiry.toString()));
            }
        }
        if (settings.path("backorderEnabled").asBoolean()) {
            for (String p : store.under("/api/purchase-orders")) {
                JsonNode order = store.get(p);
                String status = order.path("status").asText();
                if (!status.equals("SENT") && !status.equals("PARTIALLY_RECEIVED") || !order.hasNonNull("sentAt")) continue;
                LocalDate due = order.hasNonNull("expectedDate")
                        ? LocalDate.parse(order.get("expectedDate").asText()).plusDays(settings.path("backorderGraceDays").asInt())
                        : LocalDate.parse(Markdowns.day(order.get("sentAt"))).plusDays(settings.path("backorderDaysWithoutDate").asInt());
                if (!due.isBefore(today)) continue;
                found.put("BACKORDER:" + order.path("id").asText(), notice("BACKORDER", "WARNING",
                        "Поръчка № " + order.path("orderNumber").asText() + " към „" + order.path("supplierName").asText()
                                + "“ закъснява", order.hasNonNull("expectedDate") ? "Обещана за " + order.get("expectedDate").asText()
                                : "Изпратена на " + Markdowns.day(order.get("sentAt")) + " без обещана дата")
                        .put("referenceId", order.path("id").asText())
                        .put("referenceLabel", "Поръчка № " + order.path("orderNumber").asText())
                        .put("amount", order.path("totalExclVat").decimalValue()).put("dueDate", due.toString()));
            }
        }
        String now = Instant.now().toString();
        int created = 0, updated = 0, gone = 0;
        for (String p : store.under(PATH)) {
            if (!(store.get(p) instanceof ObjectNode kept) || !kept.has("type") || kept.path("status").asText().equals("GONE")) continue;
            ObjectNode fresh = found.remove(kept.path("key").asText());
            if (fresh != null) {
                fresh.remove(List.of("status", "statusLabel", "firstSeenAt"));
                kept.setAll(fresh);
                updated++;
            } else if (!kept.path("status").asText().equals("DONE")) {
                state(kept, "GONE");
                gone++;
            }
        }
        for (var fresh : found.entrySet()) {
            store.post(PATH, state(fresh.getValue(), "OPEN").put("key", fresh.getKey()).put("firstSeenAt", now)
                    .put("lastSeenAt", now));
            created++;
        }
        store.put(LAST_SCAN, ServicesStandIn.JSON.createObjectNode().put("scannedAt", now));
        return ServicesStandIn.JSON.createObjectNode().put("found", created + updated).put("created", created)
                .put("updated", updated).put("gone", gone).put("scannedAt", now).putNull("error");
    }

    private static ObjectNode notice(String type, String severity, String title, String details) {
        return ServicesStandIn.JSON.createObjectNode().put("type", type).put("typeLabel", TYPES.get(type))
                .put("severity", severity).put("severityLabel", SEVERITIES.get(severity)).put("title", title)
                .put("details", details).put("lastSeenAt", Instant.now().toString());
    }
}
