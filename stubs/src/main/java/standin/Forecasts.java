// Stands in for the forecast side of the order planning service, over the data in ServicesStandIn's store and
// OrderPlanning's sales: day notes; the year's calendar (the official holidays, Orthodox Easter, days moved by
// decision) with the shop's own rules; the automatic minimums worked out from the daily sales beside the manual
// ones and their switches; an article's profile; the accuracy of the plain daily-mean forecast against what sold,
// day by day; the log of changes; the working week of each location.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.MonthDay;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Forecasts {

    private static final String BASE = OrderPlanning.BASE;
    private static final String NOTES = BASE + "/day-notes";
    private static final String RULES = BASE + "/calendar/rules";
    private static final String MOVED = BASE + "/calendar/moved-days";
    private static final String CHANGES = BASE + "/forecast/changes";
    private static final String SWITCHES = BASE + "/forecast/switches";
    private static final String WEEKS = "/api/sales/working-week/locations";
    private static final String HISTORY = BASE + "/demand-history";
    private static final Pattern ARTICLE = Pattern.compile(BASE + "/forecast/articles/([0-9a-f-]{36})/(profile|postmortems)");
    /** The official holidays on fixed days. */
    private static final Map<MonthDay, String> HOLIDAYS = new LinkedHashMap<>();
    private static final int MIN_WEEKS = 4;

    static {
        HOLIDAYS.put(MonthDay.of(1, 1), "Нова година");
        HOLIDAYS.put(MonthDay.of(3, 3), "Освобождението на България");
        HOLIDAYS.put(MonthDay.of(5, 1), "Ден на труда");
        HOLIDAYS.put(MonthDay.of(5, 6), "Гергьовден");
        HOLIDAYS.put(MonthDay.of(5, 24), "Ден на просветата и културата");
        HOLIDAYS.put(MonthDay.of(9, 6), "Съединението на България");
        HOLIDAYS.put(MonthDay.of(9, 22), "Независимостта на България");
        HOLIDAYS.put(MonthDay.of(12, 24), "Бъдни вечер");
        HOLIDAYS.put(MonthDay.of(12, 25), "Коледа");
        HOLIDAYS.put(MonthDay.of(12, 26), "Коледа");
    }

    private final ServicesStandIn store;
    private final OrderPlanning planning;

    Forecasts(ServicesStandIn store, OrderPlanning planning) {
        this.store = store;
        this.planning = planning;
    }

    JsonNode answer(Call call, String by) {
        String path = call.path(), method = call.method();
        Map<String, String> query = call.query();
        JsonNode body = call.body();
        boolean get = method.equals("GET");
        String now = Instant.now().toString();
        Matcher m;
        if (get && path.equals(NOTES)) {
            ArrayNode notes = ServicesStandIn.JSON.createArrayNode();
            LocalDate from = LocalDate.parse(query.get("from")), to = LocalDate.parse(query.get("to"));
            for (String p : store.under(NOTES)) {
                JsonNode note = store.get(p);
                LocalDate day = LocalDate.parse(note.path("day").asText());
                if (!day.isBefore(from) && !day.isAfter(to) && same(note, query.get("locationId"))) notes.add(note);
            }
            return notes;
        }
        if (method.equals("PUT") && path.startsWith(NOTES + "/")) {
            String day = path.substring(NOTES.length() + 1);
            String key = NOTES + "/" + day + (query.containsKey("locationId") ? "@" + query.get("locationId") : "");
            String text = body.path("text").asText("").strip();
            if (text.isEmpty()) {
                store.remove(key);
                return null;
            }
            ObjectNode note = ServicesStandIn.JSON.createObjectNode().put("day", day).put("text", text)
                    .put("writtenBy", by).put("writtenAt", now).put("locationId", query.get("locationId"));
            store.put(key, note);
            return note;
        }
        if (get && path.equals(BASE + "/calendar")) return calendar(Integer.parseInt(query.get("year")));
        if (get && path.equals(RULES)) return list(RULES);
        if (method.equals("PUT") && path.equals(RULES)) {
            ObjectNode rule = body.hasNonNull("id") && store.get(RULES + "/" + body.get("id").asText()) instanceof ObjectNode old
                    ? old : store.post(RULES, ServicesStandIn.JSON.createObjectNode());
            body.properties().forEach(field -> {
                if (!field.getKey().equals("id") && !field.getValue().isNull()) rule.set(field.getKey(), field.getValue());
            });
            if (!rule.has("active")) rule.put("active", true);
            rule.put("source", rule.path("source").asText("OWN")).put("updatedBy", by).put("updatedAt", now)
                    .put("whenText", rule.hasNonNull("fromDay") ? rule.path("fromDay").asText() + " - "
                            + rule.path("toDay").asText(rule.path("fromDay").asText()) : rule.path("whenType").asText())
                    .put("effectText", rule.hasNonNull("factor") ? "× " + rule.get("factor").asText() : rule.path("effect").asText());
            change("RULE", null, "Правило „" + rule.path("name").asText() + "“ е записано.", by);
            return rule;
        }
        if (method.equals("PUT") && path.equals(MOVED)) {
            ObjectNode day = ((ObjectNode) body.deepCopy()).put("updatedBy", by).put("updatedAt", now);
            day.put("id", java.util.UUID.nameUUIDFromBytes(day.path("day").asText().getBytes()).toString());
            store.collection(MOVED);
            store.put(MOVED + "/" + day.path("day").asText(), day);
            change("CALENDAR", null, "Ден " + day.path("day").asText() + " е отбелязан като "
                    + ("WORK".equals(day.path("kind").asText()) ? "работен." : "почивен."), by);
            return day;
        }
        if (method.equals("DELETE") && (path.startsWith(MOVED + "/") || path.startsWith(RULES + "/"))) {
            if (store.remove(path) == null) throw ServicesStandIn.notFound(path);
            change(path.startsWith(RULES) ? "RULE" : "CALENDAR", null, "Изтрито: " + path.substring(path.lastIndexOf('/') + 1), by);
            return null;
        }
        if (get && path.equals(BASE + "/forecast/proposals")) return list(BASE + "/forecast/proposals");
        if (get && path.equals(CHANGES)) {
            ArrayNode changes = ServicesStandIn.JSON.createArrayNode();
            List<String> kept = store.under(CHANGES);
            for (int i = kept.size() - 1; i >= 0; i--) changes.add(store.get(kept.get(i)));
            return changes;
        }
        if (get && path.equals(BASE + "/forecast/auto-min")) return autoMin();
        if (method.equals("PUT") && path.equals(SWITCHES)) {
            ObjectNode switches = planning.kept(SWITCHES, by);
            String key = body.path("scope").asText() + ":" + body.path("key").asText("");
            switches.withObject("on").put(key, body.path("enabled").asBoolean());
            change("SWITCH", null, "Автоматичният минимум е " + (body.path("enabled").asBoolean() ? "включен" : "изключен")
                    + " за " + ("ALL".equals(body.path("scope").asText()) ? "всички" : body.path("key").asText()) + ".", by);
            return autoMin();
        }
        if (method.equals("POST") && path.equals(BASE + "/forecast/auto-min/run")) {
            int articles = autoMin().path("rows").size();
            planning.kept(BASE + "/forecast/auto-min/last", by).put("day", LocalDate.now().toString());
            return ServicesStandIn.JSON.createObjectNode().put("articles", articles).put("written", 0)
                    .put("unchanged", articles).put("finished", true).put("day", LocalDate.now().toString());
        }
        if (get && path.equals(BASE + "/forecast/accuracy")) return accuracy();
        if (method.equals("POST") && path.equals(BASE + "/forecast/accuracy/run")) {
            planning.kept(BASE + "/forecast/accuracy/last", by).put("day", LocalDate.now().toString());
            return ServicesStandIn.JSON.createObjectNode().put("locations", 1)
                    .put("articles", planning.sales().size()).put("day", LocalDate.now().toString());
        }
        if (get && (m = ARTICLE.matcher(path)).matches()) {
            return m.group(2).equals("profile") ? profile(m.group(1))
                    : postMortems(m.group(1), Integer.parseInt(query.getOrDefault("days", "14")));
        }
        if (path.equals(BASE + "/sharing") || path.equals(BASE + "/sharing/erase")) {
            ObjectNode sharing = store.get(BASE + "/sharing") instanceof ObjectNode found ? found
                    : (ObjectNode) store.put(BASE + "/sharing", ServicesStandIn.JSON.createObjectNode().put("enabled", false)
                            .put("licensed", false).put("minInstallations", 5).put("tookPart", false));
            if (method.equals("PUT")) {
                sharing.put("enabled", body.path("enabled").asBoolean()).put("changedBy", by).put("changedAt", now);
            } else if (method.equals("POST")) {
                sharing.put("enabled", false).put("eraseRequestedBy", by).put("eraseRequestedAt", now).put("withdrawnAt", now);
            }
            return sharing.put("thisTillPlans", planning.settings().path("thisTillPlans").asBoolean());
        }
        if (path.equals(BASE + "/weather")) {
            ObjectNode weather = store.get(BASE + "/weather") instanceof ObjectNode found ? found
                    : (ObjectNode) store.put(BASE + "/weather", ServicesStandIn.JSON.createObjectNode().put("enabled", false)
                            .put("observedDays", 0).put("text", "Няма измерено време за обекта - прогнозата не го взема предвид."));
            if (method.equals("PUT")) {
                if (body.hasNonNull("enabled")) weather.put("enabled", body.get("enabled").asBoolean());
                if (body.hasNonNull("town")) weather.put("town", body.get("town").asText()).put("place", body.get("town").asText());
                weather.put("changedBy", by).put("changedAt", now);
            }
            return weather;
        }
        if (method.equals("POST") && path.equals(HISTORY)) return imported(body, by, now);
        if (get && path.equals(HISTORY + "/last-sales")) {
            ObjectNode last = ServicesStandIn.JSON.createObjectNode();
            for (String p : store.under(HISTORY)) {
                for (JsonNode article : store.get(p).path("articles")) {
                    for (var day : days(article).entrySet()) {
                        String id = article.path("articleId").asText();
                        if (day.getValue() > 0 && day.getKey().toString().compareTo(last.path(id).asText("")) > 0) {
                            last.put(id, day.getKey().toString());
                        }
                    }
                }
            }
            return last;
        }
        if (method.equals("POST") && path.equals(BASE + "/article-merges")) return merge(body);
        if (get && path.equals("/api/sales/working-week")) return week(query.get("locationId"));
        if (get && path.equals(WEEKS)) {
            ArrayNode weeks = ServicesStandIn.JSON.createArrayNode();
            for (String p : store.under(WEEKS)) {
                JsonNode kept = store.get(p);
                weeks.addObject().put("locationId", p.substring(WEEKS.length() + 1))
                        .put("updatedAt", kept.path("updatedAt").asText()).put("updatedBy", kept.path("updatedBy").asText())
                        .set("week", week(p.substring(WEEKS.length() + 1)));
            }
            return weeks;
        }
        if (path.startsWith(WEEKS + "/") && (method.equals("PUT") || method.equals("DELETE"))) {
            if (method.equals("PUT")) {
                store.put(path, ((ObjectNode) body.deepCopy()).put("updatedBy", by).put("updatedAt", now));
            } else {
                store.remove(path);
            }
            return week(path.substring(WEEKS.length() + 1));
        }
        return null;
    }

    private static boolean same(JsonNode doc, String locationId) {
        return locationId == null || doc.path("locationId").isNull() || doc.path("locationId").asText().equals(locationId);
    }

    private ArrayNode list(String collection) {
        ArrayNode items = ServicesStandIn.JSON.createArrayNode();
        for (String p : store.under(collection)) items.add(store.get(p));
        return items;
    }

    private void change(String kind, String articleId, String text, String by) {
        store.post(CHANGES, ServicesStandIn.JSON.createObjectNode().put("at", Instant.now().toString()).put("kind", kind)
                .put("articleId", articleId).put("text", text).put("changedBy", by));
    }

    // ---- the calendar ------------------------------------------------------------------------------

    /** Orthodox Easter of the year (the Julian computus, in the Gregorian calendar). */
    static LocalDate easter(int year) {
        int a = year % 4, b = year % 7, c = year % 19, d = (19 * c + 15) % 30, e = (2 * a + 4 * b - d + 34) % 7;
        int month = (d + e + 114) / 31, day = (d + e + 114) % 31 + 1;
        return LocalDate.of(year, month, day).plusDays(13);
    }

    private ObjectNode calendar(int year) {
        LocalDate easter = easter(year);
        TreeMap<LocalDate, String> off = new TreeMap<>();
        HOLIDAYS.forEach((day, name) -> off.put(day.atYear(year), name));
        off.put(easter.minusDays(2), "Велики петък");
        off.put(easter.minusDays(1), "Велика събота");
        off.put(easter, "Великден");
        off.put(easter.plusDays(1), "Великден");
        ObjectNode calendar = ServicesStandIn.JSON.createObjectNode().put("year", year).put("easter", easter.toString());
        ArrayNode days = calendar.putArray("days");
        TreeMap<LocalDate, ObjectNode> rows = new TreeMap<>();
        LocalDate free = null;
        for (var holiday : off.entrySet()) {
            LocalDate day = holiday.getKey();
            rows.put(day, day(day, "HOLIDAY", holiday.getValue(), day.equals(easter), holiday.getValue(), true));
            // A fixed holiday on a weekend gives the next working day off.
            if (HOLIDAYS.containsKey(MonthDay.from(day)) && day.getDayOfWeek().getValue() >= 6) {
                free = day.plusDays(day.getDayOfWeek() == DayOfWeek.SATURDAY ? 2 : 1);
                while (off.containsKey(free) || rows.containsKey(free)) free = free.plusDays(1);
                rows.put(free, day(free, "MOVED", holiday.getValue(), false, "Почивен ден вместо " + holiday.getValue(), true)
                        .put("transferFrom", day.toString()).put("moved", "LAW"));
            }
        }
        for (LocalDate day : List.copyOf(rows.keySet())) {
            LocalDate before = day.minusDays(1);
            if (!rows.containsKey(before) && before.getDayOfWeek().getValue() < 6 && before.getYear() == year) {
                rows.put(before, day(before, "PRE_HOLIDAY", rows.get(day).path("holiday").asText(), false,
                        "Предпразничен ден", false).put("preHoliday", true));
            }
        }
        ArrayNode moved = calendar.putArray("moved");
        for (String p : store.under(MOVED)) {
            JsonNode decision = store.get(p);
            LocalDate day = LocalDate.parse(decision.path("day").asText());
            if (day.getYear() != year) continue;
            moved.add(decision);
            boolean work = "WORK".equals(decision.path("kind").asText());
            rows.put(day, day(day, work ? "WORK" : "MOVED", null, false, decision.path("note").asText(work
                    ? "Работен ден по решение" : "Почивен ден по решение"), !work).put("moved", "DECISION")
                    .put("source", decision.path("source").asText(null)));
        }
        rows.values().forEach(days::add);
        ArrayNode rules = calendar.putArray("rules"), ruleDays = calendar.putArray("ruleDays");
        TreeMap<LocalDate, ArrayNode> named = new TreeMap<>();
        for (String p : store.under(RULES)) {
            JsonNode rule = store.get(p);
            rules.add(rule);
            if (!rule.hasNonNull("fromDay") || !rule.path("active").asBoolean(true)) continue;
            LocalDate from = LocalDate.parse(rule.get("fromDay").asText());
            LocalDate to = rule.hasNonNull("toDay") ? LocalDate.parse(rule.get("toDay").asText()) : from;
            for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
                if (day.getYear() == year) named.computeIfAbsent(day, d -> ServicesStandIn.JSON.createArrayNode())
                        .add(rule.path("name").asText());
            }
        }
        named.forEach((day, names) -> ruleDays.addObject().put("day", day.toString()).set("names", names));
        return calendar;
    }

    /** The name of the holiday the day is off for, or null on a working day. */
    String holiday(LocalDate day) {
        for (JsonNode row : calendar(day.getYear()).path("days")) {
            if (row.path("day").asText().equals(day.toString()) && row.path("nonWorking").asBoolean()) {
                return row.path("holiday").asText(row.path("label").asText());
            }
        }
        return null;
    }

    private static ObjectNode day(LocalDate day, String kind, String holiday, boolean easter, String label, boolean nonWorking) {
        return ServicesStandIn.JSON.createObjectNode().put("day", day.toString()).put("kind", kind).put("holiday", holiday)
                .put("easter", easter).put("nonWorking", nonWorking).put("preHoliday", false).put("label", label)
                .put("source", "LAW");
    }

    // ---- minimums, profiles, accuracy ----------------------------------------------------------------

    private boolean switchedOn(String articleId) {
        JsonNode on = store.get(SWITCHES) == null ? ServicesStandIn.JSON.createObjectNode() : store.get(SWITCHES).path("on");
        if (on.has("ARTICLE:" + articleId)) return on.get("ARTICLE:" + articleId).asBoolean();
        return on.path("ALL:").asBoolean(false);
    }

    /** The article's row: the manual limits, and the automatic ones from its daily sales (two days' and a week's). */
    private ObjectNode autoMinRow(String articleId, Map<String, Map<LocalDate, BigDecimal>> sold) {
        JsonNode article = store.need("/api/products/" + articleId);
        JsonNode limits = store.get("/api/inventory/articles/" + articleId + "/stock-settings");
        Object[] daily = planning.daily(sold.get(articleId));
        BigDecimal rate = (BigDecimal) daily[0];
        int weeks = (int) ((long) daily[1] / 7);
        boolean eligible = weeks >= MIN_WEEKS, on = switchedOn(articleId);
        BigDecimal shadowMin = rate.multiply(BigDecimal.valueOf(2)).setScale(0, RoundingMode.CEILING);
        BigDecimal shadowMax = rate.multiply(BigDecimal.valueOf(7)).setScale(0, RoundingMode.CEILING);
        JsonNode manualMin = limits == null ? null : limits.get("minQuantity");
        JsonNode manualMax = limits == null ? null : limits.get("maxQuantity");
        boolean auto = eligible && on;
        ObjectNode row = ServicesStandIn.JSON.createObjectNode().put("articleId", articleId)
                .put("name", article.path("name").asText()).put("group", article.path("groupNames").path(0).asText(null))
                .put("unit", article.path("unitOfMeasure").asText(null)).put("mode", auto ? "AUTO" : "MANUAL")
                .put("shadowMin", shadowMin).put("shadowMax", shadowMax).put("weeksOfData", weeks)
                .put("eligible", eligible).put("active", auto)
                .put("state", auto ? "AUTO" : eligible ? "SHADOW_OFF" : "SHADOW_YOUNG")
                .put("stateText", auto ? "в сила" : eligible ? "изчислен, изключен" : "под " + MIN_WEEKS + " седмици продажби")
                .put("switchScope", "ARTICLE").put("switchOn", on).put("model", "среден дневен")
                .put("reason", "по " + rate.stripTrailingZeros().toPlainString() + " на ден: 2 дни минимум, седмица максимум");
        row.set("manualMin", manualMin);
        row.set("manualMax", manualMax);
        row.set("effectiveMin", auto ? row.get("shadowMin") : manualMin);
        row.set("effectiveMax", auto ? row.get("shadowMax") : manualMax);
        JsonNode last = store.get(BASE + "/forecast/auto-min/last");
        return row.put("computedOn", last == null ? null : last.path("day").asText());
    }

    private ObjectNode autoMin() {
        Map<String, Map<LocalDate, BigDecimal>> sold = planning.sales();
        ObjectNode overview = ServicesStandIn.JSON.createObjectNode();
        ArrayNode rows = overview.putArray("rows");
        int inForce = 0, shadow = 0;
        for (String p : store.under("/api/products")) {
            String id = store.get(p).path("id").asText();
            if (!sold.containsKey(id) && store.get("/api/inventory/articles/" + id + "/stock-settings") == null) continue;
            ObjectNode row = autoMinRow(id, sold);
            rows.add(row);
            if (row.path("active").asBoolean()) inForce++; else shadow++;
        }
        ArrayNode switches = overview.putArray("switches");
        JsonNode kept = store.get(SWITCHES);
        if (kept != null) kept.path("on").properties().forEach(s -> switches.addObject()
                .put("scope", s.getKey().substring(0, s.getKey().indexOf(':')))
                .put("key", s.getKey().substring(s.getKey().indexOf(':') + 1)).put("enabled", s.getValue().asBoolean())
                .put("label", s.getKey().startsWith("ALL") ? "Всички артикули" : s.getKey())
                .put("updatedBy", kept.path("updatedBy").asText()).put("updatedAt", kept.path("updatedAt").asText()));
        JsonNode last = store.get(BASE + "/forecast/auto-min/last");
        return overview.put("allOn", switchedOn("-")).put("minWeeks", MIN_WEEKS)
                .put("lastComputed", last == null ? null : last.path("day").asText())
                .put("thisTillPlans", planning.settings().path("thisTillPlans").asBoolean()).put("inForce", inForce)
                .put("shadow", shadow);
    }

    private ObjectNode profile(String articleId) {
        JsonNode article = store.need("/api/products/" + articleId);
        Map<String, Map<LocalDate, BigDecimal>> sold = planning.sales();
        Map<LocalDate, BigDecimal> days = sold.getOrDefault(articleId, Map.of());
        Object[] daily = planning.daily(days);
        double perDay = ((BigDecimal) daily[0]).doubleValue();
        ObjectNode profile = ServicesStandIn.JSON.createObjectNode().put("articleId", articleId)
                .put("name", article.path("name").asText()).put("group", article.path("groupNames").path(0).asText(null))
                .put("unit", article.path("unitOfMeasure").asText(null))
                .put("tier", days.isEmpty() ? 0 : 1).put("tierText", days.isEmpty() ? "без продажби" : "среден дневен");
        profile.putObject("basic").put("historyDays", planning.settings().path("historyDays").asInt(56))
                .put("seenDays", (long) daily[1]).put("observedDays", days.size()).put("sold", ((BigDecimal) daily[2]).doubleValue())
                .put("perDay", perDay).put("perWeek", perDay * 7).put("adi", days.isEmpty() ? 0 : (double) (long) daily[1] / days.size())
                .put("demandClass", days.size() * 2 >= (long) daily[1] ? "SMOOTH" : "INTERMITTENT").put("model", "среден дневен")
                .put("confidence", (long) daily[1] >= 42 ? "HIGH" : (long) daily[1] >= 14 ? "MEDIUM" : "LOW")
                .put("text", "Продадени " + ((BigDecimal) daily[2]).stripTrailingZeros().toPlainString() + " за "
                        + daily[1] + " дни - по " + daily[0] + " на ден.");
        double[] sums = new double[7];
        int[] counts = new int[7];
        days.forEach((day, quantity) -> {
            sums[day.getDayOfWeek().getValue() - 1] += quantity.doubleValue();
            counts[day.getDayOfWeek().getValue() - 1]++;
        });
        ArrayNode weekdays = profile.putArray("weekdays"), closed = profile.putArray("closedWeekdays");
        for (int i = 0; i < 7; i++) {
            weekdays.add(perDay == 0 || counts[i] == 0 ? 1.0 : sums[i] / counts[i] / perDay);
            closed.add(false);
        }
        profile.putObject("holidays").put("text", "Няма продажби в празнични дни, от които да се учи.");
        ArrayNode ahead = profile.putArray("ahead");
        for (int i = 1; i <= 7; i++) {
            LocalDate day = LocalDate.now().plusDays(i);
            ahead.addObject().put("day", day.toString()).put("kind", "DAY").put("factor", 1.0).put("mean", perDay);
        }
        profile.set("autoMin", autoMinRow(articleId, sold));
        profile.putArray("changes");
        profile.putArray("rules");
        profile.putArray("perHoliday");
        return profile;
    }

    /** Each day of the last {@code days} that the article sold: what the mean of the days before it expected. */
    private ArrayNode postMortems(String articleId, int days) {
        ArrayNode lines = ServicesStandIn.JSON.createArrayNode();
        TreeMap<LocalDate, BigDecimal> sold = new TreeMap<>(planning.sales().getOrDefault(articleId, Map.of()));
        if (sold.isEmpty()) return lines;
        LocalDate first = sold.firstKey();
        for (LocalDate day = LocalDate.now().minusDays(days - 1); !day.isAfter(LocalDate.now()); day = day.plusDays(1)) {
            if (!day.isAfter(first)) continue;
            double before = 0;
            for (BigDecimal q : sold.headMap(day).values()) before += q.doubleValue();
            double expected = before / (day.toEpochDay() - first.toEpochDay());
            double actual = sold.getOrDefault(day, BigDecimal.ZERO).doubleValue();
            boolean exception = Math.abs(actual - expected) > Math.max(1, expected / 2);
            JsonNode note = store.get(NOTES + "/" + day);
            lines.addObject().put("day", day.toString()).put("expected", expected).put("actual", actual)
                    .put("exception", exception).put("cause", exception ? (actual > expected ? "HIGH" : "LOW") : null)
                    .put("text", exception ? (actual > expected ? "продадено повече от очакваното" : "продадено по-малко от очакваното")
                            : "както се очакваше").put("dayNote", note == null ? null : note.path("text").asText());
        }
        return lines;
    }

    private ObjectNode accuracy() {
        ObjectNode summary = ServicesStandIn.JSON.createObjectNode();
        ArrayNode rows = summary.putArray("rows");
        double allError = 0, allActual = 0, allForecast = 0;
        int reliable = 0;
        for (var article : planning.sales().entrySet()) {
            if (store.get("/api/products/" + article.getKey()) == null) continue;
            double error = 0, actual = 0, forecast = 0;
            int origins = 0;
            for (JsonNode line : postMortems(article.getKey(), 56)) {
                error += Math.abs(line.path("actual").asDouble() - line.path("expected").asDouble());
                actual += line.path("actual").asDouble();
                forecast += line.path("expected").asDouble();
                origins++;
            }
            if (origins == 0) continue;
            JsonNode a = store.get("/api/products/" + article.getKey());
            boolean sure = origins >= 14;
            if (sure) reliable++;
            Double wape = actual == 0 ? null : error / actual, bias = actual == 0 ? null : (forecast - actual) / actual;
            rows.addObject().put("articleId", article.getKey()).put("name", a.path("name").asText())
                    .put("group", a.path("groupNames").path(0).asText(null)).put("weekEnding", LocalDate.now().toString())
                    .put("origins", Math.max(1, origins / 7)).put("wape", wape).put("bias", bias).put("actualSum", actual)
                    .put("forecastSum", forecast).put("reliable", sure).put("model", "среден дневен")
                    .put("grade", wape == null ? null : wape < 0.2 ? "GOOD" : wape < 0.5 ? "FAIR" : "POOR")
                    .put("text", origins + " дни сравнени с прогнозата").put("ordersOrigins", 0).put("ordersReliable", false)
                    .put("altOrdersOrigins", 0);
            allError += error;
            allActual += actual;
            allForecast += forecast;
        }
        JsonNode last = store.get(BASE + "/forecast/accuracy/last");
        return summary.put("lastComputed", last == null ? null : last.path("day").asText())
                .put("thisTillPlans", planning.settings().path("thisTillPlans").asBoolean()).put("articles", rows.size())
                .put("reliable", reliable).put("wape", allActual == 0 ? null : allError / allActual)
                .put("bias", allActual == 0 ? null : (allForecast - allActual) / allActual)
                .put("text", rows.isEmpty() ? "Още няма дни, в които прогнозата да се сравни с продажбите."
                        : rows.size() + " артикула сравнени с продажбите");
    }

    // ---- history from the old program, merged articles ---------------------------------------------

    /** An article's imported days: listed, or as offsets from its first day with their quantities. */
    private static Map<LocalDate, Double> days(JsonNode article) {
        Map<LocalDate, Double> days = new TreeMap<>();
        for (JsonNode day : article.path("days")) days.put(LocalDate.parse(day.path("day").asText()), day.path("quantity").asDouble());
        if (article.hasNonNull("from")) {
            LocalDate from = LocalDate.parse(article.get("from").asText());
            for (int i = 0; i < article.path("offsets").size(); i++) {
                days.merge(from.plusDays(article.path("offsets").get(i).asInt()), article.path("quantities").path(i).asDouble(), Double::sum);
            }
        }
        return days;
    }

    /** Keeps the old program's sales history and sums it up. */
    private ObjectNode imported(JsonNode upload, String by, String now) {
        ObjectNode kept = store.post(HISTORY, ((ObjectNode) upload.deepCopy()).put("importedBy", by).put("importedAt", now));
        TreeMap<LocalDate, Boolean> open = new TreeMap<>();
        upload.path("openDays").forEach(day -> open.put(LocalDate.parse(day.asText()), true));
        BigDecimal total = BigDecimal.ZERO;
        for (JsonNode article : upload.path("articles")) {
            for (var day : days(article).entrySet()) {
                open.put(day.getKey(), true);
                total = total.add(BigDecimal.valueOf(day.getValue()));
            }
        }
        return ServicesStandIn.JSON.createObjectNode().put("source", upload.path("source").asText(null))
                .put("sourceName", upload.path("note").asText(null)).put("locationId", upload.path("locationId").asText(null))
                .put("firstDay", open.isEmpty() ? null : open.firstKey().toString())
                .put("lastDay", open.isEmpty() ? null : open.lastKey().toString()).put("openDays", open.size())
                .put("articles", upload.path("articles").size()).put("total", total).put("importedBy", by)
                .put("importedAt", kept.path("importedAt").asText())
                .put("text", upload.path("articles").size() + " артикула, " + open.size() + " дни с продажби");
    }

    /** The merged article's lines in deliveries, orders, proposals and imported history go to the kept one. */
    private ObjectNode merge(JsonNode asked) {
        String kept = asked.path("keepId").asText(), merged = asked.path("mergedId").asText();
        ObjectNode moved = ServicesStandIn.JSON.createObjectNode();
        for (String collection : List.of("/api/purchase-invoices", "/api/purchase-orders", BASE + "/proposals", HISTORY)) {
            int count = 0;
            for (String p : store.under(collection)) {
                for (JsonNode line : store.get(p).path(collection.equals(HISTORY) ? "articles" : "lines")) {
                    if (line.path("articleId").asText().equals(merged)) {
                        ((ObjectNode) line).put("articleId", kept);
                        count++;
                    }
                }
            }
            moved.put(collection.substring(collection.lastIndexOf('/') + 1), count);
        }
        return ServicesStandIn.JSON.createObjectNode().set("moved", moved);
    }

    // ---- the working week ------------------------------------------------------------------------

    /** The location's week as set for it, or the general one; each day's text "08:00-20:00" or a word for closed. */
    private ObjectNode week(String locationId) {
        JsonNode own = locationId == null ? null : store.get(WEEKS + "/" + locationId);
        JsonNode kept = own != null ? own : store.get("/api/sales/working-week");
        ObjectNode week = ServicesStandIn.JSON.createObjectNode().put("own", own != null);
        ArrayNode days = week.putArray("days");
        boolean filled = false;
        for (DayOfWeek day : DayOfWeek.values()) {
            String text = kept == null ? "" : kept.path("days").path(day.name()).asText("").strip();
            Matcher hours = Pattern.compile("(\\d{1,2}[:.]\\d{2})\\s*-\\s*(\\d{1,2}[:.]\\d{2})").matcher(text);
            ObjectNode row = days.addObject().put("dayOfWeek", day.name()).put("text", text.isEmpty() ? null : text);
            if (hours.find()) {
                row.put("state", "OPEN").put("opens", hours.group(1).replace('.', ':')).put("closes", hours.group(2).replace('.', ':'));
            } else {
                row.put("state", text.isEmpty() ? "UNKNOWN" : "CLOSED");
            }
            filled |= !text.isEmpty();
        }
        return week.put("filled", filled);
    }
}
