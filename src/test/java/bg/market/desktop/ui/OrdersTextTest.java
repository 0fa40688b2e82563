/*
 * Checks OrdersText's Bulgarian wording and its sending rules on order-planning records built by
 * hand, with no server. line and proposal set only the fields these checks read and leave the rest
 * null or fixed.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import bg.market.desktop.dto.OrderPlanningDtos;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class OrdersTextTest {

    /**
     * A line whose only varying value is the quantity to order.
     */
    private static OrderPlanningDtos.Line line(String quantity) {
        return new OrderPlanningDtos.Line(UUID.randomUUID(), UUID.randomUUID(), "Мляко", "бр.", null,
                BigDecimal.ONE, false, null, null, null, null, null, null, null, null,
                new BigDecimal(quantity), null, null, null, false, false, null, null, null);
    }

    /**
     * negative is the proposal's count of negative-stock lines and checked is when stock was
     * ticked as checked; the line count equals the number of quantities given.
     */
    private static OrderPlanningDtos.Proposal proposal(int negative, Instant checked, String... quantities) {
        return new OrderPlanningDtos.Proposal(UUID.randomUUID(), UUID.randomUUID(), "Фирма", null,
                LocalDate.of(2024, 5, 17), null, null, "REVIEW", "PREPARED", "Подготвена", null, 1,
                quantities.length, negative, BigDecimal.TEN, null, checked, null, null, null, null, null, null,
                java.util.Arrays.stream(quantities).map(OrdersTextTest::line).toList());
    }

    @Test
    void countsTakeTheBulgarianForms() {
        // A count of 1 takes the singular form, and larger counts take the plural.
        assertEquals("1 артикул", OrdersText.lines(1));
        assertEquals("5 артикула", OrdersText.lines(5));
        assertEquals("1 фирма", OrdersText.firms(1));
        assertEquals("3 групи", OrdersText.groups(3));
    }

    @Test
    void wholePacksAreShownBesideTheQuantity() {
        // 24 is two whole packs of 12, so the breakdown is added; 25 is not a whole number of
        // packs and is shown alone.
        assertEquals("24 (2 × 12)", OrdersText.quantityWithPacks(new BigDecimal("24"), new BigDecimal("12")));
        assertEquals("25", OrdersText.quantityWithPacks(new BigDecimal("25"), new BigDecimal("12")));
        // Money is shown to two decimals with a comma and the euro sign; 74.875 becomes 74,88.
        assertEquals("74,88 €", OrdersText.money(new BigDecimal("74.875")));
    }

    @Test
    void nearDaysAreNamedFromToday() {
        LocalDate today = LocalDate.of(2024, 5, 16);
        // The next day is named as tomorrow plus the short weekday and date. Four days ahead gets
        // only the weekday and date, and dayWord says how many days away it is.
        assertEquals("утре (пт 17.05)", OrdersText.dayFrom(today.plusDays(1), today));
        assertEquals("пн 20.05", OrdersText.dayFrom(today.plusDays(4), today));
        assertEquals("След 4 дни", OrdersText.dayWord(today.plusDays(4), today));
    }

    @Test
    void onlyLinesWithAQuantityAreOrdered() {
        // A zero-quantity line is not counted, and a proposal with nothing to order returns a
        // reason that blocks sending.
        assertEquals(1, OrdersText.linesToOrder(proposal(0, null, "0", "3")));
        assertNotNull(OrdersText.sendBlocked(proposal(0, null, "0")));
    }

    @Test
    void negativeStockBlocksSendingUntilTicked() {
        assertNotNull(OrdersText.sendBlocked(proposal(1, null, "3")));
        assertNull(OrdersText.sendBlocked(proposal(1, Instant.now(), "3")));
        // A tick made when one line was negative is dropped once a second negative line appears.
        assertEquals(true, OrdersText.tickDropped(proposal(1, Instant.now(), "3"), proposal(2, null, "3")));
    }

    @Test
    void negativeStockShowsAsZeroWithTheSystemFigureBelow() {
        OrderPlanningDtos.DayLine negative = new OrderPlanningDtos.DayLine(UUID.randomUUID(), "Хляб", "бр.", null,
                null, null, new BigDecimal("-3"), true, null, null, null, BigDecimal.ONE, null, null, null, null,
                null, null, false, null, true, null);
        // Negative system stock shows as 0, and the real figure is given in a second text.
        assertEquals("0", OrdersText.stock(negative));
        assertEquals("по система -3", OrdersText.systemStock(negative));
        // A day with no firms has no firms waiting.
        assertEquals(List.of(), OrdersText.firmsWaiting(new OrderPlanningDtos.DayOrders(null, null, List.of(),
                null, List.of(), List.of(), 0, 0, BigDecimal.ZERO)));
    }
}
