/*
 * Turns a day's order plan into lists for display, using a stateless set of functions. entries()
 * flattens supplier lines and supplier-less lines into firm/line pairs that pass a filter.
 * byArticle() sorts those pairs by name, and byGroup() buckets the sorted pairs into groups and
 * subgroups. ordered() and total() summarize any entry list, counting only lines marked to order.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.OrderPlanningDtos;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

final class OrderViews {

    /**
     * Names sort by Bulgarian collation rules rather than by raw character codes.
     */
    private static final Collator BULGARIAN = Collator.getInstance(Locale.forLanguageTag("bg"));

    static final String NO_GROUP = "Без група";

    private OrderViews() {}

    record Entry(OrderPlanningDtos.DayFirm firm, OrderPlanningDtos.DayLine line) {}

    record Place(String group, String subgroup) {
        /**
         * Lines marked as grouped use their main group and subgroup, while other lines use
         * groupName with no subgroup.
         */
        static Place of(OrderPlanningDtos.DayLine line) {
            return line.grouped()
                    ? new Place(line.mainGroup(), line.subgroup())
                    : new Place(line.groupName(), null);
        }
    }

    record Part(String subgroup, List<Entry> entries) {}

    record Group(String group, List<Part> parts) {
        List<Entry> entries() {
            List<Entry> all = new ArrayList<>();
            parts.forEach(part -> all.addAll(part.entries()));
            return all;
        }
    }

    /**
     * day.firms() is iterated directly, but null line lists count as empty. Supplier-less lines
     * are skipped once placedWith is set, and the entries made for them have a null firm.
     */
    static List<Entry> entries(OrderPlanningDtos.DayOrders day,
                               Predicate<OrderPlanningDtos.DayLine> shown) {
        List<Entry> entries = new ArrayList<>();
        for (OrderPlanningDtos.DayFirm firm : day.firms()) {
            for (OrderPlanningDtos.DayLine line : firm.lines() == null ? List.<OrderPlanningDtos.DayLine>of() : firm.lines()) {
                if (shown.test(line)) entries.add(new Entry(firm, line));
            }
        }
        OrderPlanningDtos.DayGroup without = day.withoutSupplier();
        for (OrderPlanningDtos.DayLine line : without == null || without.lines() == null
                ? List.<OrderPlanningDtos.DayLine>of() : without.lines()) {
            if (line.placedWith() == null && shown.test(line)) entries.add(new Entry(null, line));
        }
        return entries;
    }

    /**
     * The sort keys are article name, then supplier name (empty when there is no firm), then the
     * article id as text to break ties. Null names sort as empty.
     */
    static List<Entry> byArticle(List<Entry> entries) {
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator
                .comparing((Entry e) -> nz(e.line().articleName()), BULGARIAN)
                .thenComparing(e -> e.firm() == null ? "" : nz(e.firm().supplierName()), BULGARIAN)
                .thenComparing(e -> String.valueOf(e.line().articleId())));
        return sorted;
    }

    /**
     * Entries are sorted by article first, and the linked maps keep that insertion order, so each
     * part lists its articles in order. Blank names become null, and a subgroup equal to its group
     * collapses to null. The null group sorts last, while the null subgroup (entries directly
     * under the group) sorts first.
     */
    static List<Group> byGroup(List<Entry> entries, Function<OrderPlanningDtos.DayLine, Place> placeOf) {
        Map<String, Map<String, List<Entry>>> groups = new LinkedHashMap<>();
        for (Entry entry : byArticle(entries)) {
            Place place = placeOf.apply(entry.line());
            String group = blank(place.group()) ? null : place.group();
            String subgroup = blank(place.subgroup()) || Objects.equals(place.subgroup(), group)
                    ? null : place.subgroup();
            groups.computeIfAbsent(group, g -> new LinkedHashMap<>())
                    .computeIfAbsent(subgroup, s -> new ArrayList<>())
                    .add(entry);
        }
        List<String> names = new ArrayList<>(groups.keySet());
        names.sort(Comparator.nullsLast(BULGARIAN::compare));
        List<Group> result = new ArrayList<>();
        for (String name : names) {
            Map<String, List<Entry>> subgroups = groups.get(name);
            List<String> subs = new ArrayList<>(subgroups.keySet());
            subs.sort(Comparator.nullsFirst(BULGARIAN::compare));
            List<Part> parts = new ArrayList<>();
            for (String sub : subs) parts.add(new Part(sub, List.copyOf(subgroups.get(sub))));
            result.add(new Group(name, List.copyOf(parts)));
        }
        return result;
    }

    /**
     * The result counts lines marked toOrder, whether or not they have a total.
     */
    static int ordered(List<Entry> entries) {
        int count = 0;
        for (Entry entry : entries) if (entry.line().toOrder()) count++;
        return count;
    }

    static BigDecimal total(List<Entry> entries) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Entry entry : entries) {
            if (entry.line().toOrder() && entry.line().lineTotal() != null) {
                sum = sum.add(entry.line().lineTotal());
            }
        }
        return sum;
    }

    /**
     * For example, ("Напитки", "Сокове") gives "Напитки › Сокове", and a null group falls back to
     * NO_GROUP.
     */
    static String name(String group, String subgroup) {
        String top = group == null ? NO_GROUP : group;
        return subgroup == null ? top : top + " › " + subgroup;
    }

    private static boolean blank(String text) {
        return text == null || text.isBlank();
    }

    private static String nz(String text) {
        return text == null ? "" : text;
    }
}
