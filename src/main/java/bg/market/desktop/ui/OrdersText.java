/*
 * Turns the orders module's numbers, dates, proposals, day summaries, supplier tabs and holiday
 * questions into Bulgarian display text. Numbers get a decimal comma and no trailing zeros, and
 * amounts get two places and a euro sign. Relative days are worked out against a today the caller
 * passes in, so the caller controls the clock. Many helpers return null for "nothing to say",
 * which callers use to hide a line. Weekday names come from WorkingWeekCard.DAYS, indexed from the
 * ISO day of the week.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.OrderPlanningDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Думите и числата на модул „Заявки“: дни, количества, суми, състояния и въпросите за празници. */
final class OrdersText {

    /** През колко дни след празника може да е следващата доставка. */
    static final List<Integer> HOLIDAY_DAYS = List.of(1, 2, 3, 4, 5, 6, 7);

    /**
     * DateTimeFormatter is immutable, so the three patterns are shared by every call; DAY serves
     * short dates inside sentences, and FULL is for places where the year matters.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM");
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    private OrdersText() {
    }

    // ---- числа ---------------------------------------------------------------------------

    /** Без крайните нули, със запетая: 12.500 → „12,5“; липсващо → празно. */
    static String qty(BigDecimal value) {
        // toPlainString keeps the stripped value out of exponent notation: 100 becomes 1E+2 after
        // stripTrailingZeros, yet still prints as "100".
        return value == null ? "" : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** Сума „74,88 €“; празно при липса. */
    static String money(BigDecimal value) {
        // Rounded half up to two places, e.g. 74.875 gives "74,88 €".
        return value == null ? "" : value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " €";
    }

    /** Количество с цели опаковки: 24 при опаковка 12 → „24 (2 × 12)“. */
    static String quantityWithPacks(BigDecimal quantity, BigDecimal packSize) {
        // Missing values, pack sizes of 1 or less, and zero or negative quantities fall back to
        // the plain quantity.
        if (quantity == null || packSize == null || packSize.compareTo(BigDecimal.ONE) <= 0
                || quantity.signum() <= 0) {
            return qty(quantity);
        }
        // divideAndRemainder gives the whole packs and the remainder: 24 by 12 is [2, 0], so the
        // packs are shown; 25 by 12 leaves 1, so only "25" is shown.
        BigDecimal[] packs = quantity.divideAndRemainder(packSize);
        return packs[1].signum() != 0 ? qty(quantity)
                : qty(quantity) + " (" + qty(packs[0]) + " × " + qty(packSize) + ")";
    }

    static String lines(int count) {
        // Only exactly 1 takes the singular; 0 and every other count take the plural.
        return count + (count == 1 ? " артикул" : " артикула");
    }

    static String firms(int count) {
        return count + (count == 1 ? " фирма" : " фирми");
    }

    static String groups(int count) {
        return count + (count == 1 ? " група" : " групи");
    }

    // ---- дни -----------------------------------------------------------------------------

    static String shortDay(DayOfWeek day) {
        // ISO DayOfWeek runs 1 for Monday to 7 for Sunday, so minus one gives a zero-based index
        // with Monday at 0.
        return WorkingWeekCard.DAYS[day.getValue() - 1];
    }

    /** „16.05“; липсваща дата → „-“. */
    static String day(LocalDate date) {
        return date == null ? "-" : DAY.format(date);
    }

    static String fullDay(LocalDate date) {
        return date == null ? "-" : FULL.format(date);
    }

    /** Денят спрямо днес: „Днес“, „Утре“, „Вдругиден“, „След 5 дни“, „Преди 2 дни“. */
    static String dayWord(LocalDate date, LocalDate today) {
        // between(today, date) is negative for past dates: with today 14.05, 19.05 gives 5 ("След
        // 5 дни") and 12.05 gives -2 ("Преди 2 дни").
        long days = ChronoUnit.DAYS.between(today, date);
        if (days == 0) return "Днес";
        if (days == 1) return "Утре";
        if (days == 2) return "Вдругиден";
        if (days == -1) return "Вчера";
        return days > 0 ? "След " + days + " дни" : "Преди " + (-days) + " дни";
    }

    /** „утре (пт 16.05)“ за близките дни, иначе „пн 26.05“. */
    static String dayFrom(LocalDate date, LocalDate today) {
        if (date == null) return "-";
        String day = shortDay(date.getDayOfWeek()) + " " + day(date);
        long days = ChronoUnit.DAYS.between(today, date);
        // Only dates 0 to 2 days ahead get the lower-cased day word in front; past dates and dates
        // 3 or more days ahead show just the weekday and date.
        return days >= 0 && days <= 2 ? dayWord(date, today).toLowerCase(Locale.ROOT) + " (" + day + ")" : day;
    }

    /** Кога е станало нещо: „днес 14:05“, „вчера 09:10“ или „12.05 08:00“. */
    static String when(Instant at, LocalDate today, ZoneId zone) {
        if (at == null) return "-";
        // The instant is placed in the given zone before its date is compared with today, so a
        // time shortly after local midnight counts for the local day.
        ZonedDateTime local = at.atZone(zone);
        LocalDate date = local.toLocalDate();
        String time = TIME.format(local);
        // Anything that is neither today nor yesterday, including a future time, falls to the
        // day.month form.
        return date.equals(today) ? "днес " + time
                : date.equals(today.minusDays(1)) ? "вчера " + time
                : DAY.format(date) + " " + time;
    }

    // ---- редове --------------------------------------------------------------------------

    /** Показаната наличност: отрицателната се показва като 0. */
    static String stock(OrderPlanningDtos.Line line) {
        // The negativeStock flag decides, not the sign of onHand; Line and DayLine are separate
        // types, so each gets the same rule.
        return line.negativeStock() ? "0" : qty(line.onHand());
    }

    static String stock(OrderPlanningDtos.DayLine line) {
        return line.negativeStock() ? "0" : qty(line.onHand());
    }

    /** Числото по система под показаната 0; null, когато наличността не е отрицателна. */
    static String systemStock(OrderPlanningDtos.Line line) {
        // Pairs with stock: where stock shows "0", this gives the real figure from the system to
        // show beneath it.
        return line.negativeStock() ? "по система " + qty(line.onHand()) : null;
    }

    static String systemStock(OrderPlanningDtos.DayLine line) {
        return line.negativeStock() ? "по система " + qty(line.onHand()) : null;
    }

    static String lineNote(OrderPlanningDtos.Line line) {
        return lineNote(line.overdueQuantity(), line.flagNote());
    }

    static String lineNote(OrderPlanningDtos.DayLine line) {
        return lineNote(line.overdueQuantity(), line.flagNote());
    }

    /** Бележката под името: недоставеното от предишна заявка, иначе бележката на сървъра. */
    private static String lineNote(BigDecimal overdue, String flagNote) {
        // An overdue quantity takes precedence over the server's note, and a blank note counts as
        // none.
        if (overdue != null) return "не е доставено " + qty(overdue) + " от предишна заявка";
        return flagNote == null || flagNote.isBlank() ? null : flagNote;
    }

    /** Мин. / макс. в сила: ръчните, ако ги има, иначе изчислените. */
    static String minMax(OrderPlanningDtos.Line line) {
        // Min and max are chosen separately, so a manual minimum can show next to a computed
        // maximum.
        return ForecastText.pair(line.manualMin() != null ? line.manualMin() : line.minQty(),
                line.manualMax() != null ? line.manualMax() : line.maxQty());
    }

    static String recommended(OrderPlanningDtos.Line line) {
        return quantityWithPacks(line.recommended(), line.packSize());
    }

    /** Сигурността като точки: ●●● висока, ●●○ средна, ●○○ ниска. */
    static String confidence(String confidence) {
        if (confidence == null) return "";
        // The match ignores case; any value other than HIGH or MEDIUM, unknown ones included, gets
        // the single dot.
        return switch (confidence.toUpperCase(Locale.ROOT)) {
            case "HIGH" -> "●●●";
            case "MEDIUM" -> "●●○";
            default -> "●○○";
        };
    }

    static String confidenceWords(String confidence) {
        // Same three-way split as confidence, followed by how much sales history stands behind
        // that level.
        return "(сигурност " + confidence(confidence) + " " + switch (confidence.toUpperCase(Locale.ROOT)) {
            case "HIGH" -> "- шест седмици и повече собствени продажби)";
            case "MEDIUM" -> "- две седмици и повече собствени продажби)";
            default -> "- нов или рядък артикул)";
        };
    }

    // ---- заявка --------------------------------------------------------------------------

    /** Редовете с количество над нула. */
    static int linesToOrder(OrderPlanningDtos.Proposal proposal) {
        int count = 0;
        // A null line list counts as empty, and lines with a null or zero quantity are not
        // counted.
        for (OrderPlanningDtos.Line line : proposal.lines() == null ? List.<OrderPlanningDtos.Line>of() : proposal.lines()) {
            if (line.quantity() != null && line.quantity().signum() > 0) count++;
        }
        return count;
    }

    /** Защо заявката не може да се изпрати; null, когато може. */
    static String sendBlocked(OrderPlanningDtos.Proposal proposal) {
        // The checks run in order and the first match is the reason: a sent proposal with no lines
        // reports "already sent", not "no lines".
        if (proposal == null) return "Няма отворена заявка.";
        if (OrderPlanningDtos.SENT.equals(proposal.status())) return "Заявката вече е изпратена.";
        if (OrderPlanningDtos.DISMISSED.equals(proposal.status())) return "Заявката е с „Няма нужда“ - върни я, за да се изпрати.";
        if (proposal.newerState()) return "Заявката е в състояние, което тази версия на програмата не познава.";
        if (linesToOrder(proposal) == 0) return "Няма редове с количество - няма какво да се изпрати.";
        // Negative stock blocks sending only while the "stock checked" tick is unset.
        if (proposal.negativeCount() > 0 && proposal.stockCheckedAt() == null) {
            return "Има артикули с отрицателна наличност - провери ги и отметни „Проверих наличностите“.";
        }
        return null;
    }

    /** Отметката „Проверих наличностите“ е паднала при промяната. */
    static boolean tickDropped(OrderPlanningDtos.Proposal before, OrderPlanningDtos.Proposal after) {
        // True only for the change from ticked to unticked between the two snapshots; a tick that
        // was never set does not count.
        return before.stockCheckedAt() != null && after.stockCheckedAt() == null;
    }

    /** Касата я смята сама наново, докато е отворена и никой не я е отварял. */
    static boolean refreshedByItself(OrderPlanningDtos.Proposal proposal) {
        return !proposal.closed() && proposal.openedAt() == null;
    }

    static String lateNote(OrderPlanningDtos.Proposal proposal) {
        // Null when the proposal is not late, so the caller can hide the line.
        return proposal.late() ? "Закъсняла - денят за поръчка беше " + day(proposal.orderDate()) + "." : null;
    }

    static String negativeBanner(int count) {
        // A count of zero or less gives null, so no banner is shown.
        return count <= 0 ? null : lines(count) + " с отрицателна наличност - количеството им е препоръчително;"
                + " провери наличността и отметни „Проверих наличностите“.";
    }

    static String negativeBannerShort(int count) {
        return count <= 0 ? null : lines(count) + " с отрицателна наличност";
    }

    // ---- ден в обекта --------------------------------------------------------------------

    static String daySummary(OrderPlanningDtos.DayOrders day, int firms, LocalDate today) {
        // The negative-stock part is added only when the day has at least one such line.
        return "Доставка " + dayFrom(day.deliveryDate(), today) + " · " + firms(firms)
                + " · " + lines(day.lineCount()) + " за поръчка · " + money(day.total())
                + (day.negativeCount() > 0 ? " · " + day.negativeCount() + " с отрицателна наличност" : "");
    }

    static String lateDeliveries(List<OrderPlanningDtos.Upcoming> late) {
        if (late == null || late.isEmpty()) return null;
        List<String> parts = new ArrayList<>();
        for (OrderPlanningDtos.Upcoming u : late) {
            // Each late delivery names its supplier and date, and a warning is added when
            // catchesUp is false.
            parts.add("„" + u.supplierName() + "“ за " + day(u.deliveryDate())
                    + (u.catchesUp() ? "" : " - наличностите няма да стигнат"));
        }
        return "Закъсняла доставка: " + String.join(", ", parts);
    }

    static String otherDays(List<OrderPlanningDtos.OtherDayFirm> others) {
        if (others == null || others.isEmpty()) return null;
        List<String> parts = new ArrayList<>();
        for (OrderPlanningDtos.OtherDayFirm o : others) {
            // A firm without a next delivery date is listed as "без ден".
            parts.add("„" + o.supplierName() + "“ - " + (o.nextDelivery() == null ? "без ден"
                    : shortDay(o.nextDelivery().getDayOfWeek()) + " " + day(o.nextDelivery())));
        }
        return "В друг ден: " + String.join(", ", parts) + ".";
    }

    static String nothingToOrder(List<String> firms) {
        return firms == null || firms.isEmpty() ? null : "Нищо за поръчка: " + String.join(", ", firms) + ".";
    }

    static String groupTab(OrderPlanningDtos.DayGroup group) {
        // A null group, or one with no lines, shows the bare label without a count.
        return group == null || group.lineCount() == 0 ? "Без фирма" : "Без фирма (" + group.lineCount() + ")";
    }

    static String firmTab(OrderPlanningDtos.DayFirm firm) {
        return firm.lineCount() == 0 ? firm.supplierName() : firm.supplierName() + " (" + firm.lineCount() + ")";
    }

    /** Цветът на точката в таба; null, когато няма какво да се каже. */
    static String firmColor(OrderPlanningDtos.DayFirm firm, boolean lateDelivery, LocalDate today) {
        OrderPlanningDtos.Upcoming state = firm.state();
        // The checks' order sets the priority: a late delivery beats sent, sent beats an order day
        // already reached, and the plain colour marks any other firm with lines; a firm with
        // nothing to order gets null.
        if (lateDelivery) return "#c0392b";
        if (state != null && OrderPlanningDtos.SENT.equals(state.status())) return "#1B7A45";
        // The order day counts as reached when it is today or earlier and the firm still has lines
        // to order.
        if (state != null && state.orderDate() != null && !state.orderDate().isAfter(today)
                && firm.lineCount() > 0) return "#b7791f";
        return firm.lineCount() > 0 ? "#2b6cb0" : null;
    }

    /** Редът под табовете: график, състояние, кога се поръчва и колко. */
    static String firmState(OrderPlanningDtos.DayFirm firm, LocalDate today) {
        OrderPlanningDtos.Upcoming state = firm.state();
        // The server's rhythm text wins; without it the scheduled flag picks one of two fixed
        // words.
        String rhythm = firm.rhythmText() == null || firm.rhythmText().isBlank()
                ? (firm.scheduled() ? "по график" : "извън график") : firm.rhythmText();
        // A firm not yet saved reads "не е подготвена" whatever its state; a saved one shows its
        // lower-cased status label, or nothing.
        String status = !firm.saved() ? "не е подготвена"
                : state == null || state.statusLabel() == null ? "" : state.statusLabel().toLowerCase(Locale.ROOT);
        // The order day is left out once the order is sent, and when there is no state or date.
        String order = state == null || state.orderDate() == null || OrderPlanningDtos.SENT.equals(state.status())
                ? "" : " · поръчка " + dayFrom(state.orderDate(), today);
        return rhythm + (status.isEmpty() ? "" : " · " + status) + order + " · " + lines(firm.lineCount()) + " за поръчка";
    }

    /** Доставчикът по графика, по картата, по доставките или ръчно. */
    static String source(String source) {
        // Null is treated as NONE, and an unknown code is shown as it came.
        return switch (source == null ? "NONE" : source) {
            case "MANUAL" -> "Ръчно";
            case "CARD" -> "По картата";
            case "DETECTED" -> "По доставките";
            case "ON_DEMAND" -> "По заявка";
            case "NONE" -> "Без график";
            default -> source;
        };
    }

    static String workingWeekText(OrderPlanningDtos.WorkingWeek week) {
        if (!week.filled()) {
            // Without a filled week, every day counts as a working day.
            return "Работното време на обекта не е попълнено - заявките броят всеки ден като работен.";
        }
        List<String> parts = new ArrayList<>();
        for (OrderPlanningDtos.WorkingDay d : week.days() == null ? List.<OrderPlanningDtos.WorkingDay>of() : week.days()) {
            // A day's free text wins over opens-closes; with neither, the hours read "не е
            // казано".
            String hours = d.text() != null && !d.text().isBlank() ? d.text()
                    : d.opens() != null && d.closes() != null ? d.opens() + "-" + d.closes() : "не е казано";
            parts.add(shortDay(d.dayOfWeek()) + " " + hours);
        }
        return (week.own() ? "Свое работно време: " : "Общото работно време: ") + String.join(" · ", parts);
    }

    // ---- празници ------------------------------------------------------------------------

    private static String holiday(OrderPlanningDtos.HolidayQuestion q) {
        // A question without a holiday name falls back to a generic "rest day" wording.
        return (q.holidayName() == null ? "почивния ден" : q.holidayName())
                + " (" + shortDay(q.day().getDayOfWeek()) + " " + day(q.day()) + ")";
    }

    static String holidayAsk(OrderPlanningDtos.HolidayQuestion q) {
        // The HOLIDAY_NEXT kind asks whether the next delivery that lands on the holiday happens;
        // every other kind asks directly about delivering on that day.
        return OrderPlanningDtos.HOLIDAY_NEXT.equals(q.kind())
                ? "Следващата доставка от „" + q.supplierName() + "“ се пада на " + holiday(q) + ". Ще доставят ли тогава?"
                : "Доставя ли „" + q.supplierName() + "“ на " + holiday(q) + "?";
    }

    static String holidayWhy(OrderPlanningDtos.HolidayQuestion q) {
        return OrderPlanningDtos.HOLIDAY_NEXT.equals(q.kind())
                ? "Денят е официален почивен. Ако фирмата не доставя, заявката за " + day(q.orderDelivery())
                        + " трябва да стигне до по-следващата доставка и се смята за повече дни."
                : "Денят е официален почивен. Ако фирмата не доставя, заявката се мести за деня на следващата доставка.";
    }

    static String holidayNextAsk(OrderPlanningDtos.HolidayQuestion q) {
        return "Кога е следващата доставка от „" + q.supplierName() + "“ след " + holiday(q) + "?";
    }

    /** Изборът „след 2 дни - ср 03.03“ от датата на празника. */
    static String holidayChoice(LocalDate holiday, int days) {
        // Days are counted from the holiday date itself, and 1 takes the singular "1 ден".
        LocalDate next = holiday.plusDays(days);
        return (days == 1 ? "1 ден" : days + " дни") + " - " + shortDay(next.getDayOfWeek()) + " " + day(next);
    }

    static String holidaySaved(OrderPlanningDtos.HolidayQuestion q, boolean delivers, Integer days) {
        // The gap to the next delivery is added only when the firm does not deliver and a day
        // count was given.
        return "Записано: „" + q.supplierName() + "“ " + (delivers ? "доставя" : "не доставя") + " на " + holiday(q)
                + (delivers || days == null ? "." : " - следващата доставка е след " + (days == 1 ? "1 ден." : days + " дни."));
    }

    static String holidaySavedNotShown(String error) {
        return "Отговорът е записан, но заявката не се показа: " + error;
    }

    static String holidayWaiting(OrderPlanningDtos.HolidayQuestion q) {
        return "чака отговор за " + holiday(q);
    }

    /** Фирмите от деня, които чакат отговор за празник. */
    static List<String> firmsWaiting(OrderPlanningDtos.DayOrders day) {
        List<String> names = new ArrayList<>();
        // Firms are taken in the day's own order, and only those that carry a holiday question are
        // listed.
        for (OrderPlanningDtos.DayFirm firm : day.firms()) {
            if (firm.holidayQuestion() != null) names.add(firm.supplierName());
        }
        return names;
    }

    static String holidayWaitingFirms(List<String> firms) {
        // An empty list gives null, so no waiting line is shown.
        return firms.isEmpty() ? null
                : "Чакат отговор за официален почивен ден: " + String.join(", ", firms) + " - отвори таба на фирмата.";
    }

    static String holidayAnswerLine(OrderPlanningDtos.HolidayAnswer answer) {
        // The next-delivery part is joined inside the "не доставя" branch, so it appears only for
        // answers where the firm does not deliver.
        return (answer.holidayName() == null ? "" : answer.holidayName() + " ")
                + shortDay(answer.day().getDayOfWeek()) + " " + day(answer.day()) + ": "
                + (answer.delivers() ? "доставя" : "не доставя"
                        + (answer.nextDelivery() == null ? "" : " - следваща доставка " + day(answer.nextDelivery())))
                + (answer.answeredBy() == null ? "" : " (" + answer.answeredBy() + ")");
    }
}
