// Stands in for the staff service over the data in ServicesStandIn's store: each employee's work regime and the month's
// schedule worked out from it, the days changed by hand and the leaves; leaves counted in the days the schedule (or,
// without one, the calendar) has as working; the paid-leave balance by year; an employee's own requests and the
// manager's decisions on them; the schedule's approval; the schedule, leave request and leave order as PDFs.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Staff {

    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final String LEAVES = "/api/staff/leaves";
    private static final String REQUESTS = "/api/staff/requests";
    private static final Pattern LEAVE = Pattern.compile("(" + LEAVES + "/" + ID + ")(/cancel|/request\\.pdf|/order\\.pdf)?");
    private static final Pattern REQUEST = Pattern.compile("(" + REQUESTS + "/" + ID + ")/(approve|reject|withdraw)");
    private static final Pattern DAY = Pattern.compile("/api/staff/schedule/(" + ID + ")/(\\d{4}-\\d{2}-\\d{2})");
    private static final Pattern MONTH = Pattern.compile("/api/staff/schedule/(\\d{4}-\\d{2})/(approve|reopen|pdf)");
    private static final Pattern REGIME = Pattern.compile("/api/staff/regimes/(" + ID + ")");
    private static final Pattern YEAR = Pattern.compile("/api/staff/balances/(" + ID + ")/(\\d{4})");
    /** The public holidays on fixed days, and the days around Orthodox Easter, with their names. */
    private static final Map<MonthDay, String> HOLIDAYS = Map.of(MonthDay.of(1, 1), "Нова година",
            MonthDay.of(3, 3), "Освобождението на България", MonthDay.of(5, 1), "Ден на труда",
            MonthDay.of(5, 6), "Гергьовден", MonthDay.of(5, 24), "Ден на славянската писменост",
            MonthDay.of(9, 6), "Съединението", MonthDay.of(9, 22), "Независимостта",
            MonthDay.of(12, 24), "Бъдни вечер", MonthDay.of(12, 25), "Рождество Христово",
            MonthDay.of(12, 26), "Рождество Христово");
    /** The paid leave days a year by law, unless the regime says more. */
    private static final int LEGAL_DAYS = 20;

    private final ServicesStandIn store;

    Staff(ServicesStandIn store) {
        this.store = store;
        store.collection(LEAVES);
        store.collection(REQUESTS);
    }

    JsonNode answer(Call call) {
        String path = call.path();
        String method = call.method();
        JsonNode body = call.body();
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        String now = Instant.now().toString();
        Matcher m;
        if ((m = REGIME.matcher(path)).matches()) {
            if (method.equals("GET")) {
                JsonNode regime = store.get(path);
                return regime != null ? regime : ServicesStandIn.JSON.createObjectNode().put("employeeId", m.group(1))
                        .put("holidaysOff", true).put("leaveDaysPerYear", LEGAL_DAYS);
            }
            ObjectNode regime = body.deepCopy();
            if (!regime.hasNonNull("leaveDaysPerYear")) regime.put("leaveDaysPerYear", LEGAL_DAYS);
            regime.put("employeeId", m.group(1)).put("holidaysOff", regime.path("holidaysOff").asBoolean(true))
                    .put("text", text(regime)).put("updatedBy", by).put("updatedAt", now);
            return store.put(path, regime);
        }
        if ((m = DAY.matcher(path)).matches() && !method.equals("GET")) {
            JsonNode month = store.get("/api/staff/schedule/" + m.group(2).substring(0, 7));
            if (month != null && month.path("approved").asBoolean()) {
                throw new ServicesStandIn.Refusal(409, "Графикът за месеца е утвърден - отворете го, за да сменяте дни.");
            }
            return null;
        }
        if ((m = MONTH.matcher(path)).matches()) {
            YearMonth month = YearMonth.parse(m.group(1));
            if (m.group(2).equals("pdf")) return BinaryNode.valueOf(schedulePdf(month));
            ObjectNode state = ServicesStandIn.JSON.createObjectNode().put("approved", m.group(2).equals("approve"));
            if (state.get("approved").asBoolean()) state.put("approvedBy", by).put("approvedAt", now);
            store.put("/api/staff/schedule/" + month, state);
            return schedule(month, employees());
        }
        if (path.equals("/api/staff/schedule") && method.equals("GET")) {
            return schedule(YearMonth.parse(call.query().get("month")), employees());
        }
        if (path.equals(LEAVES + "/count")) {
            return count(call.query().get("employeeId"), LocalDate.parse(call.query().get("from")),
                    LocalDate.parse(call.query().get("to")), null);
        }
        if (path.equals(LEAVES) && method.equals("POST")) {
            return saved(store.post(LEAVES, leave(body.deepCopy(), by)));
        }
        if (path.equals(LEAVES) && method.equals("GET")) {
            int year = Integer.parseInt(call.query().getOrDefault("year", String.valueOf(LocalDate.now().getYear())));
            ArrayNode list = ServicesStandIn.JSON.createArrayNode();
            for (ObjectNode leave : leaves(null, true)) {
                if (LocalDate.parse(leave.path("from").asText()).getYear() <= year
                        && LocalDate.parse(leave.path("to").asText()).getYear() >= year) {
                    list.add(view(leave));
                }
            }
            return list;
        }
        if ((m = LEAVE.matcher(path)).matches()) {
            ObjectNode leave = store.need(m.group(1));
            if (m.group(2) == null && method.equals("PUT")) {
                ObjectNode changed = body.deepCopy();
                changed.put("createdBy", leave.path("createdBy").asText()).set("createdAt", leave.get("createdAt"));
                changed.put("id", leave.path("id").asText());
                return saved((ObjectNode) store.put(m.group(1), leave(changed, by)));
            }
            if (m.group(2) == null) return view(leave);
            if (m.group(2).equals("/cancel")) {
                return view(leave.put("cancelled", true).put("cancelledBy", by).put("cancelledAt", now));
            }
            return BinaryNode.valueOf(leavePdf(leave, m.group(2).equals("/order.pdf")));
        }
        if (path.equals("/api/staff/balances") && method.equals("GET")) {
            ArrayNode list = ServicesStandIn.JSON.createArrayNode();
            employees().forEach(e -> list.add(balance(e)));
            return list;
        }
        if ((m = YEAR.matcher(path)).matches() && method.equals("PUT")) {
            store.put(path, body.deepCopy());
            return balance(store.need("/api/employees/" + m.group(1)));
        }
        if (path.equals("/api/staff/me") || path.equals("/api/staff/me/count")) {
            JsonNode me = me(call.user());
            if (path.endsWith("/count")) {
                if (me == null) throw new ServicesStandIn.Refusal(404, "Не сте в списъка на служителите.");
                return count(me.path("id").asText(), LocalDate.parse(call.query().get("from")),
                        LocalDate.parse(call.query().get("to")), null);
            }
            YearMonth month = call.query().containsKey("month") ? YearMonth.parse(call.query().get("month")) : YearMonth.now();
            ObjectNode answer = ServicesStandIn.JSON.createObjectNode().put("name", call.user().path("fullName").asText());
            if (me == null) {
                answer.put("available", 0).putArray("pools");
                answer.putArray("requests");
                return answer;
            }
            ObjectNode balance = balance(me);
            answer.put("employeeId", me.path("id").asText()).put("name", me.path("fullName").asText())
                    .set("month", schedule(month, List.of(me)));
            answer.put("available", balance.get("available").asInt()).set("pools", balance.get("pools"));
            ArrayNode requests = answer.putArray("requests");
            requests(me.path("id").asText()).forEach(requests::add);
            return answer;
        }
        if (path.equals(REQUESTS) && method.equals("POST")) {
            JsonNode me = me(call.user());
            if (me == null) throw new ServicesStandIn.Refusal(409, "Не сте в списъка на служителите.");
            LocalDate from = LocalDate.parse(body.path("from").asText()), to = LocalDate.parse(body.path("to").asText());
            ObjectNode request = body.deepCopy();
            request.put("employeeId", me.path("id").asText()).put("employeeName", me.path("fullName").asText())
                    .put("status", "PENDING").put("requestedBy", by).put("requestedAt", now)
                    .put("countedDays", count(me.path("id").asText(), from, to, null).get("days").asInt());
            return view(store.post(REQUESTS, request));
        }
        if (path.equals(REQUESTS) && method.equals("GET")) {
            boolean all = call.query().getOrDefault("all", "false").equals("true");
            ArrayNode list = ServicesStandIn.JSON.createArrayNode();
            for (ObjectNode request : requests(null)) {
                if (all || request.path("status").asText().equals("PENDING")) list.add(request);
            }
            return list;
        }
        if ((m = REQUEST.matcher(path)).matches()) {
            ObjectNode request = store.need(m.group(1));
            if (!request.path("status").asText().equals("PENDING")) {
                throw new ServicesStandIn.Refusal(409, "Заявката вече е решена.");
            }
            if (m.group(2).equals("withdraw")) return view(request.put("status", "WITHDRAWN"));
            boolean approve = m.group(2).equals("approve");
            request.put("status", approve ? "APPROVED" : "REJECTED").put("decidedBy", by).put("decidedAt", now)
                    .put("decisionNote", body.path("note").asText(null));
            ObjectNode result = ServicesStandIn.JSON.createObjectNode();
            if (approve) {
                ObjectNode leave = ServicesStandIn.JSON.createObjectNode().put("employeeId", request.path("employeeId").asText())
                        .put("kind", request.path("kind").asText()).put("from", request.path("from").asText())
                        .put("to", request.path("to").asText()).put("orderNo", body.path("orderNo").asText(null))
                        .put("note", body.path("note").asText(request.path("note").asText(null)));
                leave.set("countedDays", body.get("countedDays"));
                ObjectNode saved = saved(store.post(LEAVES, leave(leave, by)));
                request.put("leaveId", saved.path("leave").path("id").asText());
                result.set("leave", saved);
            }
            return result.set("request", view(request));
        }
        return null;
    }

    /** The active employees, in the order stored. */
    private List<JsonNode> employees() {
        List<JsonNode> list = new ArrayList<>();
        store.under("/api/employees").forEach(p -> { if (store.get(p).path("active").asBoolean()) list.add(store.get(p)); });
        return list;
    }

    /** The signed-in user's employee card: linked by user id, else by the same name. */
    private JsonNode me(JsonNode user) {
        for (JsonNode employee : employees()) {
            if (employee.path("userId").asText().equals(user.path("id").asText())) return employee;
        }
        for (JsonNode employee : employees()) {
            if (employee.path("fullName").asText().equalsIgnoreCase(user.path("fullName").asText())) return employee;
        }
        return null;
    }

    // ---- the schedule ----

    private static String text(JsonNode regime) {
        String hours = regime.hasNonNull("shiftStart") ? " " + regime.get("shiftStart").asText().substring(0, 5) + "-"
                + regime.path("shiftEnd").asText("").replaceAll("^(\\d\\d:\\d\\d).*", "$1") : "";
        if (regime.path("kind").asText().equals("CYCLE")) {
            return regime.path("workDays").asInt() + " на " + regime.path("restDays").asInt() + hours
                    + (regime.path("summed").asBoolean() ? ", сумирано" : "");
        }
        String[] names = {"", "пн", "вт", "ср", "чт", "пт", "сб", "нд"};
        List<String> days = new ArrayList<>();
        for (String d : regime.path("weekdays").asText("").split(",")) {
            if (d.trim().matches("[1-7]")) days.add(names[Integer.parseInt(d.trim())]);
        }
        return String.join(", ", days) + hours;
    }

    static String holiday(LocalDate day) {
        String fixed = HOLIDAYS.get(MonthDay.from(day));
        if (fixed != null) return fixed;
        // Orthodox Easter: the Julian computus, moved to the Gregorian calendar.
        int y = day.getYear(), a = y % 4, b = y % 7, c = y % 19, d = (19 * c + 15) % 30, e = (2 * a + 4 * b - d + 34) % 7;
        int month = (d + e + 114) / 31, dayOf = (d + e + 114) % 31 + 1;
        LocalDate easter = LocalDate.of(y, month, dayOf).plusDays(13);
        long from = ChronoUnit.DAYS.between(easter, day);
        return from >= -2 && from <= 1 ? "Великден" : null;
    }

    /** A weekday that is no holiday: a working day where no schedule says otherwise. */
    private static boolean calendarWorkday(LocalDate day) {
        return day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY && holiday(day) == null;
    }

    /** The employee's day: changed by hand, else by the regime (null kind when neither plans it); and any leave on it. */
    private ObjectNode cell(String employeeId, LocalDate day, JsonNode regime, List<ObjectNode> leaves) {
        ObjectNode cell = ServicesStandIn.JSON.createObjectNode().put("day", day.toString());
        JsonNode written = store.get("/api/staff/schedule/" + employeeId + "/" + day);
        if (written != null) {
            cell.put("kind", written.path("kind").asText()).put("written", true);
            cell.set("starts", written.get("starts"));
            cell.set("ends", written.get("ends"));
            cell.set("note", written.get("note"));
        } else if (regime != null && regime.hasNonNull("kind")) {
            boolean work;
            if (regime.path("kind").asText().equals("CYCLE")) {
                int on = regime.path("workDays").asInt(), off = regime.path("restDays").asInt();
                LocalDate start = LocalDate.parse(regime.path("cycleStart").asText(day.withDayOfMonth(1).toString()));
                work = on + off > 0 && Math.floorMod(ChronoUnit.DAYS.between(start, day), on + off) < on;
            } else {
                work = List.of(regime.path("weekdays").asText("").replace(" ", "").split(","))
                        .contains(String.valueOf(day.getDayOfWeek().getValue()))
                        && !(regime.path("holidaysOff").asBoolean(true) && holiday(day) != null);
            }
            cell.put("kind", work ? "WORK" : "REST").put("written", false);
            if (work) {
                cell.set("starts", regime.get("shiftStart"));
                cell.set("ends", regime.get("shiftEnd"));
            }
        } else {
            cell.putNull("kind");
            cell.put("written", false);
        }
        for (ObjectNode leave : leaves) {
            if (!day.isBefore(LocalDate.parse(leave.path("from").asText())) && !day.isAfter(LocalDate.parse(leave.path("to").asText()))) {
                cell.put("leave", leave.path("kind").asText());
            }
        }
        return cell;
    }

    private ObjectNode schedule(YearMonth month, List<JsonNode> people) {
        JsonNode state = store.get("/api/staff/schedule/" + month);
        ObjectNode schedule = ServicesStandIn.JSON.createObjectNode().put("month", month.toString())
                .put("approved", state != null && state.path("approved").asBoolean());
        if (state != null) {
            schedule.set("approvedBy", state.get("approvedBy"));
            schedule.set("approvedAt", state.get("approvedAt"));
        }
        ArrayNode days = schedule.putArray("days");
        ObjectNode holidays = schedule.putObject("holidays");
        int[] working = new int[month.lengthOfMonth()];
        for (LocalDate day = month.atDay(1); !day.isAfter(month.atEndOfMonth()); day = day.plusDays(1)) {
            days.add(day.toString());
            if (holiday(day) != null) holidays.put(day.toString(), holiday(day));
        }
        ArrayNode rows = schedule.putArray("rows");
        for (JsonNode employee : people) {
            String id = employee.path("id").asText();
            JsonNode regime = store.get("/api/staff/regimes/" + id);
            List<ObjectNode> leaves = leaves(id, false);
            ObjectNode row = rows.addObject().put("employeeId", id).put("name", employee.path("fullName").asText())
                    .put("hasRegime", regime != null).put("regimeText", regime == null ? "" : regime.path("text").asText());
            ArrayNode cells = row.putArray("cells");
            int work = 0, leaveDays = 0;
            long minutes = 0;
            for (int i = 0; i < working.length; i++) {
                ObjectNode cell = cell(id, month.atDay(i + 1), regime, leaves);
                cells.add(cell);
                boolean shift = cell.path("kind").asText().equals("WORK");
                if (cell.hasNonNull("leave")) {
                    if (shift || !cell.hasNonNull("kind") && calendarWorkday(month.atDay(i + 1))) leaveDays++;
                } else if (shift) {
                    work++;
                    working[i]++;
                    if (cell.hasNonNull("starts") && cell.hasNonNull("ends")) {
                        long length = Duration.between(LocalTime.parse(cell.get("starts").asText()),
                                LocalTime.parse(cell.get("ends").asText())).toMinutes();
                        minutes += length < 0 ? length + 24 * 60 : length;
                    }
                }
            }
            row.put("workDays", work).put("workMinutes", minutes).put("leaveDays", leaveDays);
        }
        ArrayNode perDay = schedule.putArray("workingPerDay");
        for (int n : working) perDay.add(n);
        return schedule;
    }

    // ---- leaves and balances ----

    /** The employee's leaves (or everyone's), cancelled ones only when asked. */
    private List<ObjectNode> leaves(String employeeId, boolean cancelled) {
        List<ObjectNode> list = new ArrayList<>();
        for (String p : store.under(LEAVES)) {
            if (!(store.get(p) instanceof ObjectNode leave)) continue;
            if ((employeeId == null || leave.path("employeeId").asText().equals(employeeId))
                    && (cancelled || !leave.path("cancelled").asBoolean())) {
                list.add(leave);
            }
        }
        list.sort(Comparator.comparing(l -> l.path("from").asText()));
        return list;
    }

    /** The days of the period the leave takes: the schedule's working days, or the calendar's where it has none. */
    private ObjectNode count(String employeeId, LocalDate from, LocalDate to, String leaveId) {
        JsonNode regime = store.get("/api/staff/regimes/" + employeeId);
        ObjectNode count = ServicesStandIn.JSON.createObjectNode();
        ArrayNode counted = count.putArray("countedDays"), unplanned = count.putArray("unplannedDays");
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            ObjectNode cell = cell(employeeId, day, regime, List.of());
            if (!cell.hasNonNull("kind")) {
                unplanned.add(day.toString());
                if (calendarWorkday(day)) counted.add(day.toString());
            } else if (cell.path("kind").asText().equals("WORK")) {
                counted.add(day.toString());
            }
        }
        JsonNode employee = store.get("/api/employees/" + employeeId);
        int available = employee == null ? 0 : balance(employee, leaveId).get("available").asInt();
        return count.put("days", counted.size()).put("availableBefore", available)
                .put("rule", unplanned.isEmpty() ? "работните дни по графика" : unplanned.size() > ChronoUnit.DAYS.between(from, to)
                        ? "работните дни по календара" : "работните дни по графика и календара");
    }

    /** The leave as stored: its employee's name, its days counted (or as given), who entered it. */
    private ObjectNode leave(ObjectNode leave, String by) {
        JsonNode employee = store.need("/api/employees/" + leave.path("employeeId").asText());
        ObjectNode count = count(leave.path("employeeId").asText(), LocalDate.parse(leave.path("from").asText()),
                LocalDate.parse(leave.path("to").asText()), leave.path("id").asText(null));
        leave.put("employeeName", employee.path("fullName").asText()).put("countedAuto", count.get("days").asInt())
                .put("cancelled", leave.path("cancelled").asBoolean());
        if (!leave.hasNonNull("countedDays")) leave.put("countedDays", count.get("days").asInt());
        if (!leave.hasNonNull("createdBy")) leave.put("createdBy", by);
        ArrayNode days = leave.putArray("days");
        days.addAll(count.withArray("countedDays"));
        return leave;
    }

    /** The leave with the days it takes by year and how far it goes over the balance. */
    private ObjectNode view(ObjectNode leave) {
        if (leave.has("status")) {
            // A request: the balance it would take from, and a warning when it goes over.
            JsonNode employee = store.get("/api/employees/" + leave.path("employeeId").asText());
            int available = employee == null ? 0 : balance(employee).get("available").asInt();
            ObjectNode view = leave.deepCopy().put("available", available);
            ArrayNode warnings = view.putArray("warnings");
            if (leave.path("kind").asText().equals("PAID") && leave.path("countedDays").asInt() > available
                    && leave.path("status").asText().equals("PENDING")) {
                warnings.add("Над остатъка с " + (leave.path("countedDays").asInt() - available) + " дни.");
            }
            return view;
        }
        ObjectNode view = leave.deepCopy();
        Map<Integer, Integer> byYear = new TreeMap<>();
        List<JsonNode> days = new ArrayList<>();
        leave.path("days").forEach(days::add);
        // Days given by hand instead of the count are taken in the leave's first year.
        int given = leave.path("countedDays").asInt() - days.size();
        for (JsonNode day : days) byYear.merge(LocalDate.parse(day.asText()).getYear(), 1, Integer::sum);
        byYear.merge(LocalDate.parse(leave.path("from").asText()).getYear(), given, Integer::sum);
        ObjectNode taken = view.putObject("takenByYear");
        byYear.forEach((year, n) -> taken.put(String.valueOf(year), n));
        JsonNode employee = store.get("/api/employees/" + leave.path("employeeId").asText());
        view.put("overBalance", employee == null ? 0 : balance(employee).path("over").path(leave.path("id").asText()).asInt());
        view.remove("days");
        return view;
    }

    private ObjectNode saved(ObjectNode leave) {
        ObjectNode saved = ServicesStandIn.JSON.createObjectNode();
        ObjectNode view = view(leave);
        saved.set("leave", view);
        ArrayNode warnings = saved.putArray("warnings");
        if (view.path("overBalance").asInt() > 0) warnings.add("Над остатъка с " + view.get("overBalance").asInt() + " дни.");
        return saved;
    }

    private ObjectNode balance(JsonNode employee) {
        return balance(employee, null);
    }

    /**
     * The paid leave by year: the days carried in from before and the year's days (the regime's or the law's unless
     * written for the year), each year's used oldest first by the paid leaves, expiring two years after its end.
     * A leave left out (when it is being counted again) does not take from them.
     */
    private ObjectNode balance(JsonNode employee, String without) {
        String id = employee.path("id").asText();
        JsonNode regime = store.get("/api/staff/regimes/" + id);
        int defaultDays = regime != null && regime.hasNonNull("leaveDaysPerYear") ? regime.get("leaveDaysPerYear").asInt() : LEGAL_DAYS;
        int thisYear = LocalDate.now().getYear();
        List<ObjectNode> leaves = new ArrayList<>();
        int first = thisYear;
        for (ObjectNode leave : leaves(id, false)) {
            if (!leave.path("kind").asText().equals("PAID") || leave.path("id").asText().equals(without)) continue;
            leaves.add(leave);
            first = Math.min(first, LocalDate.parse(leave.path("from").asText()).getYear());
        }
        List<ObjectNode> pools = new ArrayList<>();
        for (int year = first; year <= thisYear; year++) {
            JsonNode written = store.get("/api/staff/balances/" + id + "/" + year);
            if (written != null && written.path("carriedInDays").asInt() > 0) {
                pools.add(pool(year - 1, true, written.path("carriedInDays").asInt(), true, written.path("note").asText(null)));
            }
            pools.add(pool(year, false, written != null ? written.path("entitledDays").asInt() : defaultDays, written != null,
                    written == null ? null : written.path("note").asText(null)));
        }
        Map<String, Integer> over = new HashMap<>();
        for (ObjectNode leave : leaves) {
            LocalDate from = LocalDate.parse(leave.path("from").asText());
            int need = leave.path("countedDays").asInt();
            for (ObjectNode pool : pools) {
                if (need == 0) break;
                if (pool.get("year").asInt() > from.getYear() || LocalDate.parse(pool.get("expires").asText()).isBefore(from)) continue;
                int take = Math.min(need, pool.get("remaining").asInt());
                pool.put("used", pool.get("used").asInt() + take).put("remaining", pool.get("remaining").asInt() - take);
                need -= take;
            }
            if (need > 0) over.put(leave.path("id").asText(), need);
        }
        LocalDate today = LocalDate.now();
        int available = 0, expiring = 0, expired = 0;
        ArrayNode list = ServicesStandIn.JSON.createArrayNode();
        for (ObjectNode pool : pools) {
            LocalDate expires = LocalDate.parse(pool.get("expires").asText());
            if (expires.isBefore(today)) {
                expired += pool.get("remaining").asInt();
            } else {
                available += pool.get("remaining").asInt();
                if (expires.getYear() == today.getYear()) expiring += pool.get("remaining").asInt();
            }
            list.add(pool);
        }
        int overBalance = over.values().stream().mapToInt(Integer::intValue).sum();
        ObjectNode balance = ServicesStandIn.JSON.createObjectNode().put("employeeId", id)
                .put("name", employee.path("fullName").asText()).put("defaultDays", defaultDays)
                .put("available", available).put("expiringThisYear", expiring).put("expired", expired)
                .put("overBalance", overBalance);
        balance.set("pools", list);
        if (without == null) {
            ObjectNode byLeave = ServicesStandIn.JSON.createObjectNode();
            over.forEach(byLeave::put);
            balance.set("over", byLeave);
        }
        return balance;
    }

    private static ObjectNode pool(int year, boolean carried, int days, boolean written, String note) {
        return ServicesStandIn.JSON.createObjectNode().put("year", year).put("carried", carried).put("days", days)
                .put("used", 0).put("remaining", days).put("expires", LocalDate.of(year + 2, 12, 31).toString())
                .put("written", written).put("note", note);
    }

    /** The employee's requests, or everyone's, newest first. */
    private List<ObjectNode> requests(String employeeId) {
        List<ObjectNode> list = new ArrayList<>();
        for (String p : store.under(REQUESTS)) {
            if (store.get(p) instanceof ObjectNode r && (employeeId == null || r.path("employeeId").asText().equals(employeeId))) {
                list.add(view(r));
            }
        }
        list.sort(Comparator.comparing((ObjectNode r) -> r.path("requestedAt").asText()).reversed());
        return list;
    }

    // ---- documents ----

    private byte[] schedulePdf(YearMonth month) {
        ObjectNode schedule = schedule(month, employees());
        List<String> lines = new ArrayList<>();
        lines.add("Утвърждавам: " + schedule.path("approvedBy").asText("................"));
        for (JsonNode row : schedule.get("rows")) {
            StringBuilder days = new StringBuilder();
            for (JsonNode cell : row.get("cells")) {
                days.append(cell.hasNonNull("leave") ? "О" : cell.path("kind").asText().equals("WORK") ? "Р" : "-");
            }
            lines.add(row.path("name").asText() + " (" + row.path("regimeText").asText() + "): " + days + "  смени "
                    + row.path("workDays").asInt() + ", отпуск " + row.path("leaveDays").asInt());
        }
        lines.add("Запознати: ................");
        return ControlAndStaffPdf.of("График за " + month, lines);
    }

    private byte[] leavePdf(JsonNode leave, boolean order) {
        String period = "от " + leave.path("from").asText() + " до " + leave.path("to").asText() + ", "
                + leave.path("countedDays").asInt() + " работни дни";
        if (order) {
            return ControlAndStaffPdf.of("Заповед" + (leave.hasNonNull("orderNo") ? " № " + leave.get("orderNo").asText() : ""),
                    List.of("Разрешавам на " + leave.path("employeeName").asText() + " отпуск (" + leave.path("kind").asText()
                            + ") " + period + ".", " ", "Управител: ................"));
        }
        return ControlAndStaffPdf.of("Молба за отпуск", List.of("От " + leave.path("employeeName").asText(),
                "Моля да ми бъде разрешен отпуск (" + leave.path("kind").asText() + ") " + period + ".",
                leave.path("note").asText(""), " ", "Подпис: ................"));
    }
}
