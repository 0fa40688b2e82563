/*
 * Declares every client call for order proposals, delivery schedules and holidays, forecasts, the
 * calendar, statistics sharing, working hours, locations and day notes, and offers one factory,
 * over, that turns each call into an HTTP request on an ApiClient. Twenty-one methods have default
 * bodies; twenty throw UnsupportedOperationException with a user-facing message, and opened falls
 * back to proposal. An implementation that lacks those methods therefore fails only when that
 * feature is used. The class returned by over overrides every default and keeps no state besides
 * the captured client and a path prefix; each method builds a path, an optional query string and
 * body, and has the client map the JSON reply to a DTO or a list.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.ForecastDtos;
import bg.market.desktop.dto.LocationDtos;
import bg.market.desktop.dto.OrderPlanningDtos;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Заявките към сървъра за следващи доставки - списък на доставки, план на
 * един ден, предложение за поръчка (преглед, количества, пускане) и графика
 * на доставките с празниците.
 */
public interface OrdersApi {

    /** Предстоящи доставки за таблото. */
    List<OrderPlanningDtos.Upcoming> upcoming(UUID locationId);

    /** Предложенията за поръчка за един ден на доставка. */
    default OrderPlanningDtos.DayOrders day(LocalDate deliveryDate, UUID locationId) {
        // The exception carries text meant for the operator instead of an empty plan, so a caller
        // that does not catch UnsupportedOperationException lets it propagate to the screen.
        throw new UnsupportedOperationException(
                "Сървърът на касата няма общата заявка за деня - обнови програмата.");
    }

    /** Зарежда едно предложение за поръчка. */
    OrderPlanningDtos.Proposal proposal(UUID id);

    /**
     * Казва на сървъра, че предложението е отворено на екрана. По подразбиране
     * само го зарежда.
     */
    default OrderPlanningDtos.Proposal opened(UUID id) {
        // Fallback for an implementation with no notification call: the proposal is still loaded
        // and returned, so the screen can open it, and only the "opened" signal to the server is
        // lost.
        return proposal(id);
    }

    /** Подготвя проект поръчка за един доставчик и дата. */
    OrderPlanningDtos.Proposal prepare(UUID supplierId, LocalDate deliveryDate, UUID locationId);

    /** Преизчислява проекта. */
    OrderPlanningDtos.Proposal recalculate(UUID id);

    /** Записва коригирани количества, ако редакцията още е актуална. */
    OrderPlanningDtos.Proposal updateLines(UUID id, int revision, List<OrderPlanningDtos.LineQuantity> lines);

    /** Пази дали операторът е проверил запаса. */
    OrderPlanningDtos.Proposal stockChecked(UUID id, int revision, boolean checked);

    /** Скрива предложение без да пуска поръчка. */
    OrderPlanningDtos.Proposal dismiss(UUID id);

    /** Връща скрито предложение отново. */
    OrderPlanningDtos.Proposal reopen(UUID id);

    /** Праща поръчката на доставчика. */
    OrderPlanningDtos.SendResult send(UUID id);

    /** Всички доставчици, графици и известени почивни дни за панела. */
    List<OrderPlanningDtos.ScheduleView> schedule();

    /** Записва графика на доставчика. */
    OrderPlanningDtos.ScheduleView updateSchedule(UUID supplierId, OrderPlanningDtos.ScheduleUpdate update);

    /**
     * Отговаря дали доставчикът доставя на празничния ден; броят дни се
     * праща само когато не доставя.
     */
    default OrderPlanningDtos.ScheduleView answerHoliday(
            UUID supplierId, LocalDate day, boolean delivers, Integer days) {
        // The message is shared with forgetHoliday, because both calls depend on the same holiday
        // questions.
        throw new UnsupportedOperationException(
                "Сървърът на касата не пита за празниците - обнови програмата.");
    }

    /**
     * Counterpart of answerHoliday that drops the stored answer for one supplier and day; over
     * sends a DELETE on the same path and returns the updated schedule view.
     */
    default OrderPlanningDtos.ScheduleView forgetHoliday(UUID supplierId, LocalDate day) {
        throw new UnsupportedOperationException(
                "Сървърът на касата не пита за празниците - обнови програмата.");
    }

    /** Открива графиците автоматично. Връща колко доставчика са променени, или 0. */
    int detect();

    /** Настройки за автоматичните проекти. */
    OrderPlanningDtos.Settings settings();

    /** Пази настройките за автоматичните проекти. */
    OrderPlanningDtos.Settings updateSettings(OrderPlanningDtos.SettingsUpdate update);

    /** Търси артикули по име или баркод. */
    List<ArticleResponse> searchArticles(String text);

    /** Обобщение за автоматичния минимален запас. */
    ForecastDtos.AutoMinOverview autoMin();

    /** Запазва избора на запаса за артикул. */
    ForecastDtos.AutoMinOverview setSwitch(ForecastDtos.SwitchUpdate update);

    /** Пуска изчислението на минимумите веднага. */
    ForecastDtos.AutoMinRun runAutoMin();

    /** Профилът на един артикул. */
    ForecastDtos.Profile profile(UUID articleId, UUID locationId);

    /** Календарът за цялата година. */
    ForecastDtos.CalendarYear calendar(int year);

    /** Записва ръчно преместен ден. */
    ForecastDtos.MovedDay saveMovedDay(ForecastDtos.MovedDayUpdate update);

    /**
     * The moved day is identified by the date it was moved from; over sends a DELETE with that
     * date in ISO form in the path and expects no result.
     */
    void deleteMovedDay(LocalDate originalDate);

    /** Правилата в календара. */
    List<ForecastDtos.Rule> rules();

    /**
     * The path carries no id; the whole update travels in the body of a PUT to the rules
     * collection, and the saved rule comes back.
     */
    ForecastDtos.Rule saveRule(ForecastDtos.RuleUpdate update);

    /**
     * Sends a DELETE for the rule id and returns nothing, so success is known only from the
     * absence of an exception from the client.
     */
    void deleteRule(UUID id);

    /** Обобщение на точността на прогнозата. */
    ForecastDtos.AccuracySummary accuracy();

    /** Пуска проверката на точността веднага. */
    ForecastDtos.AccuracyRun runAccuracy();

    /** Промените в прогнозата. */
    List<ForecastDtos.ChangeLine> changes();

    /** Състоянието на общата статистика. */
    default OrderPlanningDtos.SharingStatus sharing() {
        // All three sharing calls throw by default, so a screen can reach sharing only when the
        // implementation overrides them, as over does.
        throw new UnsupportedOperationException("Сървърът на касата няма обща статистика.");
    }

    /** Включва или изключва споделянето. */
    default OrderPlanningDtos.SharingStatus updateSharing(boolean enabled) {
        throw new UnsupportedOperationException("Сървърът на касата няма обща статистика.");
    }

    /** Трие споделените данни. */
    default OrderPlanningDtos.SharingStatus eraseSharing() {
        throw new UnsupportedOperationException("Сървърът на касата не може да изтрие данните още.");
    }

    /** Работното време на обекта. */
    default OrderPlanningDtos.WorkingWeek workingWeek(UUID locationId) {
        // A null locationId is allowed in over, which then leaves out the query parameter.
        throw new UnsupportedOperationException("Сървърът на касата не чете работното време.");
    }

    /** Работното време на всички собствени обекти. */
    default List<OrderPlanningDtos.LocationWeek> ownWorkingWeeks() {
        throw new UnsupportedOperationException("Сървърът на касата няма работно време по обекти.");
    }

    /**
     * Each weekday maps to a string that over sends unchanged inside a WorkingWeekRequest; the
     * working week of that location comes back.
     */
    default OrderPlanningDtos.WorkingWeek saveWorkingWeek(UUID locationId, Map<DayOfWeek, String> days) {
        throw new UnsupportedOperationException("Сървърът на касата няма работно време по обекти.");
    }

    /**
     * Removes the location's own working week through a DELETE and returns the working week the
     * server reports afterwards.
     */
    default OrderPlanningDtos.WorkingWeek removeWorkingWeek(UUID locationId) {
        throw new UnsupportedOperationException("Сървърът на касата няма работно време по обекти.");
    }

    /** Всички обекти. */
    default List<LocationDtos.LocationResponse> locations() {
        // Unlike the other defaults, this message does not ask the user to update the program.
        throw new UnsupportedOperationException("Обектите не се прочетоха."); }

    /** Дневните бележки за един обхват. */
    default List<ForecastDtos.DayNote> dayNotes(
            java.time.LocalDate from, java.time.LocalDate to, UUID locationId) {
        // The same message is used by saveDayNote, so both note calls fail together on an
        // implementation without notes.
        throw new UnsupportedOperationException(
                "Сървърът на касата няма бележки за деня.");
    }

    /** Пази бележка за ден. */
    default ForecastDtos.DayNote saveDayNote(
            java.time.LocalDate day, String note, UUID locationId) {
        throw new UnsupportedOperationException(
                "Сървърът на касата няма бележки за деня.");
    }

    /** Настройките за времето в прогнозата. */
    default ForecastDtos.WeatherSettings weather() {
        throw new UnsupportedOperationException(
                "Сървърът на касата няма времето в прогнозата.");
    }

    /** Записва настройките за времето. */
    default ForecastDtos.WeatherSettings updateWeather(
            ForecastDtos.WeatherSettingsUpdate update) {
        throw new UnsupportedOperationException(
                "Сървърът на касата няма времето в прогнозата.");
    }

    /** Предложените правила, чакащи решение. */
    default List<ForecastDtos.RuleProposal> proposals(UUID locationId) {
        // This message is shared with acceptRule, declineRule and restoreProposal, so the four
        // proposal calls fail together.
        throw new UnsupportedOperationException(
                "Сървърът на касата няма предложени правила - обнови програмата.");
    }

    /** Приема предложеното правило и връща самото правило. */
    default ForecastDtos.Rule acceptRule(UUID id, boolean fixed) {
        throw new UnsupportedOperationException(
                "Сървърът на касата няма предложени правила - обнови програмата.");
    }

    /**
     * Rejects a proposed rule; over posts to the decline path and discards whatever JSON comes
     * back.
     */
    default void declineRule(UUID id) {
        throw new UnsupportedOperationException(
                "Сървърът на касата няма предложени правила - обнови програмата.");
    }

    /** Възстановява предложение обратно в чакащите. */
    default ForecastDtos.RuleProposal restoreProposal(UUID id) {
        throw new UnsupportedOperationException(
                "Сървърът на касата няма предложени правила - обнови програмата.");
    }

    /** Разборът по дни за един артикул за последните дни. */
    default List<ForecastDtos.PostMortemLine> postMortems(UUID articleId, UUID locationId, int days) {
        // The days argument is sent as is in over, so its range is decided only by the server.
        throw new UnsupportedOperationException(
                "Сървърът на касата няма разбор на деня - обнови програмата.");
    }

    /**
     * Wraps the given client in an anonymous implementation; every call goes through api, and no
     * caching or retrying happens here.
     */
    static OrdersApi over(ApiClient api) {
        return new OrdersApi() {
            // Prefix for most paths; searchArticles, the working-week calls and locations use
            // their own absolute paths instead.
            private static final String BASE = "/api/order-planning";

            public List<OrderPlanningDtos.Upcoming> upcoming(UUID locationId) {
                // A null locationId leaves out the query string entirely, giving
                // "/api/order-planning/upcoming", otherwise "?locationId=" plus the UUID. The
                // collection type is built at runtime because List<Upcoming>.class cannot be
                // written in Java.
                return api.get(BASE + "/upcoming" + (locationId == null ? "" : "?locationId=" + locationId),
                        TypeFactory.defaultInstance().constructCollectionType(List.class, OrderPlanningDtos.Upcoming.class));
            }

            public OrderPlanningDtos.DayOrders day(LocalDate deliveryDate, UUID locationId) {
                // The date is written through LocalDate.toString, which yields ISO yyyy-MM-dd;
                // locationId is joined with "&" because "date" already opened the query string.
                return api.get(BASE + "/day?date=" + deliveryDate
                        + (locationId == null ? "" : "&locationId=" + locationId),
                        OrderPlanningDtos.DayOrders.class);
            }

            public OrderPlanningDtos.Proposal proposal(UUID id) {
                // Every proposal call puts the id straight into the path, since a UUID's text form
                // needs no URL encoding.
                return api.get(BASE + "/proposals/" + id, OrderPlanningDtos.Proposal.class);
            }

            @Override
            public OrderPlanningDtos.Proposal opened(UUID id) {
                // Overrides the fallback so that opening a proposal is a POST with no body, and
                // the server's copy of the proposal comes back.
                return api.post(BASE + "/proposals/" + id + "/opened", null,
                        OrderPlanningDtos.Proposal.class);
            }

            public OrderPlanningDtos.Proposal prepare(UUID supplierId, LocalDate deliveryDate, UUID locationId) {
                // Supplier, date and location travel in the PrepareRequest body rather than the
                // path, so a null locationId reaches the server inside the body.
                return api.post(BASE + "/proposals/prepare",
                        new OrderPlanningDtos.PrepareRequest(supplierId, deliveryDate, locationId),
                        OrderPlanningDtos.Proposal.class);
            }

            public OrderPlanningDtos.Proposal recalculate(UUID id) {
                // A POST without a body; the result is the recalculated proposal, which the caller
                // should use in place of its old copy.
                return api.post(BASE + "/proposals/" + id + "/recalculate", null, OrderPlanningDtos.Proposal.class);
            }

            public OrderPlanningDtos.Proposal updateLines(UUID id, int revision,
                                                          List<OrderPlanningDtos.LineQuantity> lines) {
                // The revision goes with the lines in one LinesUpdate body, so the server can
                // compare it against the current proposal before applying the quantities.
                return api.put(BASE + "/proposals/" + id + "/lines",
                        new OrderPlanningDtos.LinesUpdate(revision, lines), OrderPlanningDtos.Proposal.class);
            }

            public OrderPlanningDtos.Proposal stockChecked(UUID id, int revision, boolean checked) {
                // Sends the same revision with the flag, as in updateLines, so a stale screen
                // cannot mark a changed proposal as checked.
                return api.post(BASE + "/proposals/" + id + "/stock-checked",
                        new OrderPlanningDtos.StockCheck(revision, checked), OrderPlanningDtos.Proposal.class);
            }

            public OrderPlanningDtos.Proposal dismiss(UUID id) {
                // Dismiss, reopen and send are all POSTs without a body, differing only in the
                // last path segment.
                return api.post(BASE + "/proposals/" + id + "/dismiss", null, OrderPlanningDtos.Proposal.class);
            }

            public OrderPlanningDtos.Proposal reopen(UUID id) {
                return api.post(BASE + "/proposals/" + id + "/reopen", null, OrderPlanningDtos.Proposal.class);
            }

            public OrderPlanningDtos.SendResult send(UUID id) {
                // The result is a SendResult, not a Proposal, so the caller has to reload the
                // proposal if it needs its new state.
                return api.post(BASE + "/proposals/" + id + "/send", null, OrderPlanningDtos.SendResult.class);
            }

            public List<OrderPlanningDtos.ScheduleView> schedule() {
                // Returns one view per supplier; the list type is built the same way as in
                // upcoming.
                return api.get(BASE + "/schedule", TypeFactory.defaultInstance().constructCollectionType(
                        List.class, OrderPlanningDtos.ScheduleView.class));
            }

            public OrderPlanningDtos.ScheduleView updateSchedule(UUID supplierId,
                                                                 OrderPlanningDtos.ScheduleUpdate update) {
                // The update is sent as the body of a PUT, and the supplier's refreshed view is
                // returned.
                return api.put(BASE + "/schedule/" + supplierId, update,
                        OrderPlanningDtos.ScheduleView.class);
            }

            public OrderPlanningDtos.ScheduleView answerHoliday(
                    UUID supplierId, LocalDate day, boolean delivers, Integer days) {
                // The day count is forced to null whenever the supplier delivers: delivers=true
                // with days=3 sends (true, null), while delivers=false with days=3 sends (false,
                // 3).
                return api.put(BASE + "/schedule/" + supplierId + "/holidays/" + day,
                        new OrderPlanningDtos.HolidayAnswerRequest(delivers, delivers ? null : days),
                        OrderPlanningDtos.ScheduleView.class);
            }

            public OrderPlanningDtos.ScheduleView forgetHoliday(UUID supplierId, LocalDate day) {
                // Uses the four-argument delete with a null body so the updated schedule view can
                // be read, unlike the two-argument delete used for moved days and rules.
                return api.delete(BASE + "/schedule/" + supplierId + "/holidays/" + day, null,
                        OrderPlanningDtos.ScheduleView.class);
            }

            public int detect() {
                // The reply is read as a raw JSON tree because only one field is needed.
                var answer = api.post(BASE + "/schedule/detect", null, JsonNode.class);
                // A null reply or a missing "changed" field yields 0; for {"changed":4} the result
                // is 4, and a JSON null or a non-numeric value gives 0 through asInt.
                return answer != null && answer.get("changed") != null ? answer.get("changed").asInt() : 0;
            }

            public OrderPlanningDtos.Settings settings() {
                return api.get(BASE + "/settings", OrderPlanningDtos.Settings.class);
            }

            public OrderPlanningDtos.Settings updateSettings(OrderPlanningDtos.SettingsUpdate update) {
                // Saves the settings with a PUT and returns what the server stored, which the
                // screen should show instead of its local copy.
                return api.put(BASE + "/settings", update, OrderPlanningDtos.Settings.class);
            }

            public List<ArticleResponse> searchArticles(String text) {
                // Free text is the only value in this file that is URL-encoded; with UTF-8 form
                // encoding a space becomes "+" and Cyrillic letters become percent-escaped bytes.
                return api.get("/api/products/search-by-name-or-barcode?q="
                        + URLEncoder.encode(text, StandardCharsets.UTF_8),
                        TypeFactory.defaultInstance().constructCollectionType(
                                List.class, ArticleResponse.class));
            }

            public ForecastDtos.AutoMinOverview autoMin() {
                return api.get(BASE + "/forecast/auto-min", ForecastDtos.AutoMinOverview.class);
            }

            public ForecastDtos.AutoMinOverview setSwitch(ForecastDtos.SwitchUpdate update) {
                // Saving one switch returns the whole overview, so the caller can redraw the list
                // from one reply.
                return api.put(BASE + "/forecast/switches", update, ForecastDtos.AutoMinOverview.class);
            }

            public ForecastDtos.AutoMinRun runAutoMin() {
                // Uses the four-argument post with 330, the same value runAccuracy passes; every
                // other post here uses the three-argument form.
                return api.post(BASE + "/forecast/auto-min/run", null, ForecastDtos.AutoMinRun.class, 330);
            }

            public ForecastDtos.Profile profile(UUID articleId, UUID locationId) {
                // With a location the path ends in "?locationId=" plus the UUID; without one the
                // server is called with no location parameter.
                return api.get(BASE + "/forecast/articles/" + articleId + "/profile"
                        + (locationId == null ? "" : "?locationId=" + locationId),
                        ForecastDtos.Profile.class);
            }

            public ForecastDtos.CalendarYear calendar(int year) {
                // The year is written as a plain integer in the query string, so a year of 2 is
                // sent as "year=2".
                return api.get(BASE + "/calendar?year=" + year, ForecastDtos.CalendarYear.class);
            }

            public ForecastDtos.MovedDay saveMovedDay(ForecastDtos.MovedDayUpdate update) {
                // Moved days are saved with a PUT to the collection path, with the update as the
                // whole body.
                return api.put(BASE + "/calendar/moved-days", update, ForecastDtos.MovedDay.class);
            }

            public void deleteMovedDay(LocalDate originalDate) {
                api.delete(BASE + "/calendar/moved-days/" + originalDate);
            }

            public List<ForecastDtos.Rule> rules() {
                // The list type is built at runtime for the same reason as in upcoming.
                return api.get(BASE + "/calendar/rules", TypeFactory.defaultInstance()
                        .constructCollectionType(List.class, ForecastDtos.Rule.class));
            }

            public ForecastDtos.Rule saveRule(ForecastDtos.RuleUpdate update) {
                return api.put(BASE + "/calendar/rules", update, ForecastDtos.Rule.class);
            }

            public void deleteRule(UUID id) {
                api.delete(BASE + "/calendar/rules/" + id);
            }

            public ForecastDtos.AccuracySummary accuracy() {
                // Reads the stored summary only; runAccuracy is the call that starts a new check.
                return api.get(BASE + "/forecast/accuracy", ForecastDtos.AccuracySummary.class);
            }

            public ForecastDtos.AccuracyRun runAccuracy() {
                return api.post(BASE + "/forecast/accuracy/run", null,
                        ForecastDtos.AccuracyRun.class, 330);
            }

            public List<ForecastDtos.ChangeLine> changes() {
                // The changes list is read with a runtime-built collection type, like the other
                // list calls.
                return api.get(BASE + "/forecast/changes", TypeFactory.defaultInstance()
                        .constructCollectionType(List.class, ForecastDtos.ChangeLine.class));
            }

            public OrderPlanningDtos.SharingStatus sharing() {
                return api.get(BASE + "/sharing", OrderPlanningDtos.SharingStatus.class);
            }

            @Override
            public OrderPlanningDtos.SharingStatus updateSharing(boolean enabled) {
                // The flag is wrapped in a SharingUpdate body; the new status comes back.
                return api.put(BASE + "/sharing", new OrderPlanningDtos.SharingUpdate(enabled),
                        OrderPlanningDtos.SharingStatus.class);
            }

            public OrderPlanningDtos.SharingStatus eraseSharing() {
                // Erasing is a POST to its own path, not a DELETE, and it returns the sharing
                // status after the erase.
                return api.post(BASE + "/sharing/erase", null, OrderPlanningDtos.SharingStatus.class);
            }

            @Override
            public ForecastDtos.WeatherSettings weather() {
                return api.get(BASE + "/weather", ForecastDtos.WeatherSettings.class);
            }

            @Override
            public OrderPlanningDtos.WorkingWeek workingWeek(UUID locationId) {
                // Working hours live under the sales path, not BASE; a null locationId drops the
                // query string.
                return api.get("/api/sales/working-week"
                        + (locationId == null ? "" : "?locationId=" + locationId),
                        OrderPlanningDtos.WorkingWeek.class);
            }

            @Override
            public java.util.List<OrderPlanningDtos.LocationWeek> ownWorkingWeeks() {
                // Returns one entry per location, read with a runtime-built list type.
                return api.get("/api/sales/working-week/locations",
                        com.fasterxml.jackson.databind.type.TypeFactory.defaultInstance()
                                .constructCollectionType(java.util.List.class,
                                        OrderPlanningDtos.LocationWeek.class));
            }

            @Override
            public OrderPlanningDtos.WorkingWeek saveWorkingWeek(
                    UUID locationId, java.util.Map<java.time.DayOfWeek, String> days) {
                // The location id goes into the path, and the day map is wrapped in a
                // WorkingWeekRequest body.
                return api.put("/api/sales/working-week/locations/" + locationId,
                        new OrderPlanningDtos.WorkingWeekRequest(days),
                        OrderPlanningDtos.WorkingWeek.class);
            }

            @Override
            public OrderPlanningDtos.WorkingWeek removeWorkingWeek(UUID locationId) {
                // Uses the DELETE overload with a null body so the resulting working week can be
                // read back.
                return api.delete("/api/sales/working-week/locations/" + locationId,
                        null, OrderPlanningDtos.WorkingWeek.class);
            }

            @Override
            public java.util.List<bg.market.desktop.dto.LocationDtos.LocationResponse> locations() {
                // The fixed query "all=true" asks the inventory path for every location rather
                // than a filtered list.
                return api.get("/api/inventory/locations?all=true",
                        com.fasterxml.jackson.databind.type.TypeFactory.defaultInstance()
                                .constructCollectionType(java.util.List.class,
                                        bg.market.desktop.dto.LocationDtos.LocationResponse.class));
            }

            @Override
            public ForecastDtos.WeatherSettings updateWeather(
                    ForecastDtos.WeatherSettingsUpdate update) {
                // Same path as weather, with a PUT that carries the update and returns the saved
                // settings.
                return api.put(BASE + "/weather", update, ForecastDtos.WeatherSettings.class);
            }

            @Override
            public java.util.List<ForecastDtos.RuleProposal> proposals(UUID locationId) {
                // A null locationId drops the query string, as in upcoming and profile.
                return api.get(BASE + "/forecast/proposals"
                        + (locationId == null ? "" : "?locationId=" + locationId),
                        com.fasterxml.jackson.databind.type.TypeFactory.defaultInstance()
                                .constructCollectionType(java.util.List.class,
                                        ForecastDtos.RuleProposal.class));
            }

            @Override
            public ForecastDtos.Rule acceptRule(UUID id, boolean fixed) {
                // The boolean is written as "true" or "false" in the query string, and the
                // accepted rule is returned.
                return api.post(BASE + "/calendar/rules/" + id + "/accept?fixed=" + fixed,
                        null, ForecastDtos.Rule.class);
            }

            @Override
            public void declineRule(UUID id) {
                // The reply is read as a JsonNode only so the client has a type to map to; it is
                // then discarded.
                api.post(BASE + "/calendar/rules/" + id + "/decline", null,
                        JsonNode.class);
            }

            @Override
            public ForecastDtos.RuleProposal restoreProposal(UUID id) {
                // Restoring goes through the proposals path, while accepting and declining go
                // through the rules path, and it returns the proposal that is pending again.
                return api.post(BASE + "/forecast/proposals/" + id + "/restore", null,
                        ForecastDtos.RuleProposal.class);
            }

            @Override
            public java.util.List<ForecastDtos.DayNote> dayNotes(
                    java.time.LocalDate from, java.time.LocalDate to, UUID locationId) {
                // Both range ends are written as ISO dates, and the location is added with "&"
                // after them; the code does not check that from comes before to.
                return api.get(BASE + "/day-notes?from=" + from + "&to=" + to
                                + (locationId == null ? "" : "&locationId=" + locationId),
                        com.fasterxml.jackson.databind.type.TypeFactory.defaultInstance()
                                .constructCollectionType(java.util.List.class,
                                        ForecastDtos.DayNote.class));
            }

            @Override
            public ForecastDtos.DayNote saveDayNote(
                    java.time.LocalDate day, String note, UUID locationId) {
                // The note text travels in the body, so it needs no URL encoding, while the day is
                // in the path and the location is a query parameter.
                return api.put(BASE + "/day-notes/" + day
                                + (locationId == null ? "" : "?locationId=" + locationId),
                        new ForecastDtos.DayNoteRequest(note),
                        ForecastDtos.DayNote.class);
            }

            @Override
            public java.util.List<ForecastDtos.PostMortemLine> postMortems(UUID articleId, UUID locationId, int days) {
                // "days" always opens the query string, so locationId follows with "&"; for days=7
                // and no location the path ends in "/postmortems?days=7".
                return api.get(BASE + "/forecast/articles/" + articleId + "/postmortems?days=" + days
                                + (locationId == null ? "" : "&locationId=" + locationId),
                        com.fasterxml.jackson.databind.type.TypeFactory.defaultInstance()
                                .constructCollectionType(java.util.List.class, ForecastDtos.PostMortemLine.class));
            }
        };
    }
}
