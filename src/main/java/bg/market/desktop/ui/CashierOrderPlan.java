package bg.market.desktop.ui;

import bg.market.desktop.dto.InternalOrderDtos;
import bg.market.desktop.dto.OrderPlanningDtos;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One cashier's order plan for a delivery date.
 *
 * <p>It keeps only what the cashier TYPED; the server's proposal is the
 * fallback. So:
 * <ul>
 *   <li>a line the cashier did not touch always follows the server;</li>
 *   <li>saving removes exactly the rows it sent - changes made meanwhile
 *       stay for the next save.</li>
 * </ul>
 */
final class CashierOrderPlan {
    /** A line is addressed by its supplier and article. */
    record Key(UUID supplierId, UUID articleId) {
        static Key of(OrderPlanningDtos.DayLine line) {
            return new Key(line.supplierId(), line.articleId());
        }
    }

    private final OrderPlanningDtos.DayOrders day;
    /**
     * Holds only the typed numbers, keyed by supplier and article. A key that is missing means the
     * line follows the server's proposal.
     */
    private final Map<Key, BigDecimal> changed = new HashMap<>();

    /** @param day the server's proposal - never mutated here. */
    CashierOrderPlan(OrderPlanningDtos.DayOrders day) {
        this.day = day;
    }

    OrderPlanningDtos.DayOrders day() {
        return day;
    }

    /** Records the cashier's number; a null or negative one stores zero. */
    void change(OrderPlanningDtos.DayLine line, BigDecimal quantity) {
        // Example: -3 and null are both stored as 0. A typed zero still counts as a change when
        // the proposal is non-zero, and it removes the line from the order.
        BigDecimal typed = quantity == null || quantity.signum() < 0
                ? BigDecimal.ZERO : quantity;
        // Typing the proposal's own number is no change at all, so the line
        // is not counted as touched and keeps following the server.
        if (line.quantity() != null && line.quantity().compareTo(typed) == 0) {
            changed.remove(Key.of(line));
            return;
        }
        changed.put(Key.of(line), typed);
    }

    /** Whether the cashier typed a number for this line. */
    boolean isChanged(OrderPlanningDtos.DayLine line) {
        return changed.containsKey(Key.of(line));
    }

    int changedCount() {
        return changed.size();
    }

    /** The line's number - the cashier's if any, the server's otherwise. */
    BigDecimal quantity(OrderPlanningDtos.DayLine line) {
        BigDecimal mine = changed.get(Key.of(line));
        // A line that is untouched and has a null proposal reads as zero.
        return mine != null ? mine : line.quantity() == null
                ? BigDecimal.ZERO : line.quantity();
    }

    /** Whether the finished order would carry the line. */
    boolean ordered(OrderPlanningDtos.DayLine line) {
        // A touched line is ordered only with a positive number. An untouched line keeps the
        // server's toOrder verdict even when its quantity is zero.
        return isChanged(line) ? quantity(line).signum() > 0 : line.toOrder();
    }

    /**
     * The day as it stands for the cashier: the server's rows with the
     * typed numbers applied. With {@code onlyOrdered}, only lines to order
     * or touched by the cashier.
     */
    List<OrderViews.Entry> entries(boolean onlyOrdered) {
        List<OrderViews.Entry> all = new ArrayList<>();
        for (OrderViews.Entry entry : OrderViews.entries(day, line -> true)) {
            OrderPlanningDtos.DayLine line = asLeft(entry.line());
            // A line the cashier touched stays listed even when set to zero, so it can be seen and
            // undone.
            if (onlyOrdered && !line.toOrder() && !isChanged(entry.line())) continue;
            all.add(new OrderViews.Entry(entry.firm(), line));
        }
        return all;
    }

    /** The lines without a supplier. */
    List<OrderPlanningDtos.DayLine> withoutFirm(boolean onlyOrdered) {
        List<OrderPlanningDtos.DayLine> lines = new ArrayList<>();
        for (OrderViews.Entry entry : entries(onlyOrdered)) {
            if (entry.firm() == null) lines.add(entry.line());
        }
        return lines;
    }

    /**
     * The order's lines for the warehouse: quantities of one article under
     * several suppliers added up, so each article appears once. Empty when
     * nothing is ordered.
     */
    List<InternalOrderDtos.OrderLineRequest> warehouseLines() {
        // The map is a LinkedHashMap, so articles keep the order of their first appearance.
        // Example: 2 from one supplier plus 3 from another gives a single line of 5.
        var lines = new LinkedHashMap<UUID, BigDecimal>();
        for (OrderViews.Entry entry : entries(true)) {
            BigDecimal quantity = entry.line().quantity();
            if (quantity != null && quantity.signum() > 0) {
                lines.merge(entry.line().articleId(), quantity, BigDecimal::add);
            }
        }
        var request = new java.util.ArrayList<InternalOrderDtos.OrderLineRequest>();
        lines.forEach((article, quantity) ->
                request.add(new InternalOrderDtos.OrderLineRequest(article, quantity)));
        return request;
    }

    /** The note a sent warehouse order carries. */
    static String warehouseNote(LocalDate delivery) {
        return "Доставка: " + OrdersText.shortDay(delivery.getDayOfWeek())
                + " " + OrdersText.fullDay(delivery) + " - от прогнозата";
    }

    /** Only the rows the cashier touched, grouped by supplier. */
    Map<OrderPlanningDtos.DayFirm, List<OrderPlanningDtos.LineQuantity>> firmChanges() {
        var byFirm = new LinkedHashMap<OrderPlanningDtos.DayFirm,
                List<OrderPlanningDtos.LineQuantity>>();
        for (OrderViews.Entry entry : OrderViews.entries(day, line -> true)) {
            // Lines without a supplier are never sent through here, even when they were edited.
            if (entry.firm() == null || !isChanged(entry.line())) continue;
            byFirm.computeIfAbsent(entry.firm(), f -> new ArrayList<>())
                    .add(new OrderPlanningDtos.LineQuantity(entry.line().articleId(),
                            quantity(entry.line())));
        }
        return byFirm;
    }

    /**
     * Drops from the plan the rows that were just sent: a row whose number
     * is still the one that went out is done; one retyped in the meantime
     * is not.
     */
    void saved(Map<Key, BigDecimal> sent) {
        // The two-argument remove drops an entry only if it still maps to the sent quantity.
        // Example: if 4 was sent and 6 has been typed since, 6 stays for the next save.
        sent.forEach((key, quantity) -> changed.remove(key, quantity));
    }

    /** Carries the cashier's numbers over from an earlier plan. */
    void keep(CashierOrderPlan before) {
        for (OrderViews.Entry entry : OrderViews.entries(day, line -> true)) {
            BigDecimal typed = before.changed.get(Key.of(entry.line()));
            // Numbers go through change() again. A number that now equals the new proposal stops
            // counting as touched, and keys that are no longer in the day are dropped.
            if (typed != null) change(entry.line(), typed);
        }
    }

    Map<Key, BigDecimal> changes() {
        // This is an immutable snapshot. A later save can pass it to saved() even after further
        // edits.
        return Map.copyOf(changed);
    }

    /** The order as it stands for printing: the cashier's numbers applied. */
    OrderPlanningDtos.DayOrders printable() {
        List<OrderPlanningDtos.DayFirm> firms = new ArrayList<>();
        for (OrderPlanningDtos.DayFirm firm : day.firms()) {
            firms.add(new OrderPlanningDtos.DayFirm(firm.supplierId(),
                    firm.supplierName(), firm.scheduled(), firm.source(),
                    firm.rhythmText(), firm.nextDeliveryDate(), firm.saved(),
                    firm.stockChecked(), firm.state(), count(firm.lines()),
                    firm.negativeCount(), null, lines(firm.lines()), null));
        }
        OrderPlanningDtos.DayGroup without = day.withoutSupplier();
        OrderPlanningDtos.DayGroup group = without == null ? null
                : new OrderPlanningDtos.DayGroup(without.nextDeliveryDate(),
                count(without.lines()), without.negativeCount(), null,
                lines(without.lines()));
        int count = 0;
        // The total is the firms' ordered lines plus those lines without a supplier that are to be
        // ordered and are not yet placed with anyone.
        for (OrderPlanningDtos.DayFirm firm : firms) count += firm.lineCount();
        for (OrderPlanningDtos.DayLine line :
                group == null ? List.<OrderPlanningDtos.DayLine>of() : group.lines()) {
            // This uses group.lines(), which already have the cashier's numbers applied through
            // asLeft, so toOrder here is the value from ordered().
            if (line.placedWith() == null && line.toOrder()) count++;
        }
        return new OrderPlanningDtos.DayOrders(day.deliveryDate(),
                day.locationId(), firms, group, day.otherDays(), List.of(),
                count, day.negativeCount(), null);
    }

    private int count(List<OrderPlanningDtos.DayLine> lines) {
        int count = 0;
        for (OrderPlanningDtos.DayLine line :
                lines == null ? List.<OrderPlanningDtos.DayLine>of() : lines) {
            if (ordered(line)) count++;
        }
        return count;
    }

    private List<OrderPlanningDtos.DayLine> lines(List<OrderPlanningDtos.DayLine> lines) {
        List<OrderPlanningDtos.DayLine> left = new ArrayList<>();
        for (OrderPlanningDtos.DayLine line :
                lines == null ? List.<OrderPlanningDtos.DayLine>of() : lines) {
            left.add(asLeft(line));
        }
        return left;
    }

    /** The server's line with the cashier's number applied. */
    private OrderPlanningDtos.DayLine asLeft(OrderPlanningDtos.DayLine source) {
        boolean mine = isChanged(source);
        return new OrderPlanningDtos.DayLine(source.articleId(), source.articleName(),
                source.unit(), source.groupName(),
                source.supplierId(), source.supplierName(),
                source.onHand(), source.negativeStock(), source.onOrder(),
                source.overdueQuantity(), source.recommended(),
                quantity(source), source.packSize(),
                source.packLabel(), null, null,
                source.confidence(), source.flag(),
                source.edited() || mine, source.explanation(), ordered(source),
                source.placedWith(), source.flagNote(),
                source.mainGroup(), source.subgroup(), source.grouped());
    }
}
