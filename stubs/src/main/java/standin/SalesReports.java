// Stands in for the sales reports the services work out from the sales in ServicesStandIn's store: a period's
// completed bills with their revenue, tax, cost at the article's delivered price and profit - in all, by payment,
// operator, day, hour, article and group; the net revenue (sold less returned) by tax rate; each operator's sales
// and returns by payment.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers a call by its path. It returns null for paths it does not serve. The summary and
 * by-article reports share one pass over completed sales whose Sofia date falls between the
 * query's from and to, compared as text. That pass skips removed lines and prices each line's cost
 * from the article's purchasePrice. It feeds add, which keeps per-key five-slot totals that margin
 * and average later read. The net revenue and operator reports each make their own pass, also
 * taking returned sales and dating them through day and within. Several summary fields are fixed
 * at zero, and every article row is marked costEstimated.
 */
final class SalesReports {

    private static final Map<String, String> PAID = Map.of("CASH", "В брой", "CARD", "С карта", "VOUCHER", "Ваучер");
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final ServicesStandIn store;

    SalesReports(ServicesStandIn store) {
        this.store = store;
    }

    /** The report asked for, or null when the call is not for one. */
    JsonNode answer(Call call) {
        if (call.path().equals("/api/sales/reports/net-revenue")) return netRevenue(call.query());
        if (call.path().equals("/api/sales/reports/operators")) return operators(call.query());
        boolean summary = call.path().equals("/api/sales/reports/summary");
        if (!summary && !call.path().equals("/api/sales/reports/by-article")) return null;
        String from = call.query().get("from"), to = call.query().get("to");
        // Each total: bills, revenue, quantity, cost, revenue without tax.
        Map<String, BigDecimal[]> all = new TreeMap<>(), paid = new TreeMap<>(), cashiers = new TreeMap<>(),
                days = new TreeMap<>(), hours = new TreeMap<>(), articles = new LinkedHashMap<>(), groups = new TreeMap<>();
        int lines = 0;
        for (String p : store.under("/api/sales")) {
            JsonNode sale = store.get(p);
            if (!sale.path("status").asText().equals("COMPLETED")) continue;
            ZonedDateTime at = Instant.parse(sale.path("completedAt").asText()).atZone(SOFIA);
            if (at.toLocalDate().toString().compareTo(from) < 0 || at.toLocalDate().toString().compareTo(to) > 0) continue;
            BigDecimal bill = BigDecimal.ZERO, cost = BigDecimal.ZERO, net = BigDecimal.ZERO;
            for (String l : store.under(p + "/lines")) {
                JsonNode line = store.get(l);
                if (line.path("removed").asBoolean()) continue;
                JsonNode article = store.get("/api/products/" + line.path("articleId").asText());
                BigDecimal total = line.path("lineTotal").decimalValue(), quantity = line.path("quantity").decimalValue();
                BigDecimal lineCost = quantity.multiply(article.path("purchasePrice").decimalValue())
                        .setScale(2, RoundingMode.HALF_UP);
                BigDecimal exclVat = total.multiply(HUNDRED)
                        .divide(line.path("vatPercent").decimalValue().add(HUNDRED), 2, RoundingMode.HALF_UP);
                add(articles, line.path("articleId").asText(), 1, total, quantity, lineCost, exclVat);
                add(groups, article.path("groupNames").path(0).asText("-"), 0, total, quantity, lineCost, exclVat);
                bill = bill.add(total);
                cost = cost.add(lineCost);
                net = net.add(exclVat);
                lines++;
            }
            add(all, "", 1, bill, BigDecimal.ZERO, cost, net);
            add(cashiers, sale.path("cashierName").asText(), 1, bill, BigDecimal.ZERO, cost, net);
            add(days, at.toLocalDate().toString(), 1, bill, BigDecimal.ZERO, cost, net);
            add(hours, String.format("%02d", at.getHour()), 1, bill, BigDecimal.ZERO, cost, net);
            if (sale.path("payments").isEmpty()) {
                add(paid, sale.path("paymentMethod").asText(), 1, bill, BigDecimal.ZERO, cost, net);
            }
            for (JsonNode part : sale.path("payments")) {
                add(paid, part.path("method").asText(), 1, part.path("amount").decimalValue(), BigDecimal.ZERO, cost, net);
            }
        }
        BigDecimal[] sum = all.getOrDefault("", new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO});
        ObjectNode report = ServicesStandIn.JSON.createObjectNode().put("from", from).put("to", to)
                .put("revenue", sum[1]).put("cost", sum[3]).put("profit", sum[4].subtract(sum[3]))
                .put("marginPercent", margin(sum)).put("linesWithoutCost", lines)
                .put("locationId", call.query().get("locationId"));
        if (!summary) {
            report.put("articles", articles.size()).set("byArticle", articleTotals(articles, null));
            ArrayNode byGroup = report.putArray("byGroup");
            groups.forEach((name, g) -> byGroup.addObject().put("groupName", name).put("articles", articles.keySet().stream()
                    .filter(id -> store.get("/api/products/" + id).path("groupNames").path(0).asText("-").equals(name)).count())
                    .put("quantity", g[2]).put("revenue", g[1]).put("cost", g[3]).put("profit", g[4].subtract(g[3]))
                    .put("marginPercent", margin(g)));
            return report;
        }
        report.put("bills", sum[0].intValue()).put("gross", sum[1]).put("discounts", BigDecimal.ZERO)
                .put("averageBill", average(sum)).put("returns", 0).put("returnsValue", BigDecimal.ZERO)
                .put("outputVat", sum[1].subtract(sum[4])).put("revenueExclVat", sum[4]).put("linesWithoutVat", 0);
        ArrayNode byPayment = report.putArray("byPayment"), byCashier = report.putArray("byCashier");
        ArrayNode byDay = report.putArray("byDay"), byHour = report.putArray("byHour");
        paid.forEach((method, t) -> byPayment.addObject().put("method", method)
                .put("label", PAID.getOrDefault(method, method))
                .put("bills", t[0].intValue()).put("amount", t[1]));
        cashiers.forEach((name, t) -> byCashier.addObject().put("cashier", name).put("bills", t[0].intValue())
                .put("revenue", t[1]).put("averageBill", average(t)));
        days.forEach((day, t) -> byDay.addObject().put("day", day).put("bills", t[0].intValue()).put("revenue", t[1]));
        hours.forEach((hour, t) -> byHour.addObject().put("hour", Integer.parseInt(hour)).put("bills", t[0].intValue())
                .put("revenue", t[1]));
        report.set("topByRevenue", articleTotals(articles, Comparator.comparing(t -> t[1])));
        report.set("topByQuantity", articleTotals(articles, Comparator.comparing(t -> t[2])));
        return report;
    }

    private static void add(Map<String, BigDecimal[]> totals, String key, int bills, BigDecimal revenue, BigDecimal quantity,
            BigDecimal cost, BigDecimal exclVat) {
        BigDecimal[] t = totals.computeIfAbsent(key, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        t[0] = t[0].add(BigDecimal.valueOf(bills));
        t[1] = t[1].add(revenue);
        t[2] = t[2].add(quantity);
        t[3] = t[3].add(cost);
        t[4] = t[4].add(exclVat);
    }

    /** The articles' totals, or the ten with the most of what {@code top} compares. */
    private ArrayNode articleTotals(Map<String, BigDecimal[]> articles, Comparator<BigDecimal[]> top) {
        ArrayNode rows = ServicesStandIn.JSON.createArrayNode();
        List<Map.Entry<String, BigDecimal[]>> shown = top == null ? List.copyOf(articles.entrySet())
                : articles.entrySet().stream().sorted(Map.Entry.<String, BigDecimal[]>comparingByValue(top).reversed())
                        .limit(10).toList();
        for (var entry : shown) {
            JsonNode article = store.get("/api/products/" + entry.getKey());
            BigDecimal[] t = entry.getValue();
            rows.addObject().put("articleId", entry.getKey()).put("articleName", article.path("name").asText())
                    .put("groupName", article.path("groupNames").path(0).asText(null)).put("quantity", t[2])
                    .put("bills", t[0].intValue()).put("revenue", t[1]).put("cost", t[3]).put("profit", t[4].subtract(t[3]))
                    .put("marginPercent", margin(t)).put("costEstimated", true);
        }
        return rows;
    }

    /** The profit (revenue without tax less cost) in percent of the revenue. */
    private static BigDecimal margin(BigDecimal[] t) {
        return t[1].signum() == 0 ? BigDecimal.ZERO
                : t[4].subtract(t[3]).multiply(HUNDRED).divide(t[1], 1, RoundingMode.HALF_UP);
    }

    private static BigDecimal average(BigDecimal[] t) {
        return t[0].signum() == 0 ? BigDecimal.ZERO : t[1].divide(t[0], 2, RoundingMode.HALF_UP);
    }

    /** The day of a stored instant in Sofia, or null. */
    private static String day(JsonNode at) {
        return at == null || !at.isTextual() ? null : Instant.parse(at.asText()).atZone(SOFIA).toLocalDate().toString();
    }

    private static boolean within(String day, Map<String, String> query) {
        return day != null && day.compareTo(query.get("from")) >= 0 && day.compareTo(query.get("to")) <= 0;
    }

    /** What the period's bills sold less what was returned in it, with the tax in it, in all and by rate. */
    private ObjectNode netRevenue(Map<String, String> query) {
        // By rate: sold, returned.
        Map<BigDecimal, BigDecimal[]> rates = new TreeMap<>();
        int bills = 0, returns = 0, withoutVat = 0;
        for (String p : store.under("/api/sales")) {
            JsonNode sale = store.get(p);
            String status = sale.path("status").asText();
            boolean sold = (status.equals("COMPLETED") || status.equals("RETURNED")) && within(day(sale.get("completedAt")), query);
            boolean returned = status.equals("RETURNED") && within(day(sale.get("returnedAt")), query);
            if (sold) bills++;
            if (returned) returns++;
            if (!sold && !returned) continue;
            for (String l : store.under(p + "/lines")) {
                JsonNode line = store.get(l);
                if (line.path("removed").asBoolean()) continue;
                if (!line.hasNonNull("vatPercent")) withoutVat++;
                BigDecimal[] rate = rates.computeIfAbsent(line.path("vatPercent").decimalValue().setScale(2),
                        r -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                if (sold) rate[0] = rate[0].add(line.path("lineTotal").decimalValue());
                if (returned) rate[1] = rate[1].add(line.path("lineTotal").decimalValue());
            }
        }
        BigDecimal sold = BigDecimal.ZERO, returned = BigDecimal.ZERO, excl = BigDecimal.ZERO;
        ObjectNode report = ServicesStandIn.JSON.createObjectNode().put("locationId", query.get("locationId"))
                .put("from", query.get("from")).put("to", query.get("to")).put("bills", bills).put("returns", returns);
        ArrayNode byRate = report.putArray("byRate");
        for (var rate : rates.entrySet()) {
            BigDecimal net = rate.getValue()[0].subtract(rate.getValue()[1]);
            BigDecimal netExcl = net.multiply(HUNDRED).divide(rate.getKey().add(HUNDRED), 2, RoundingMode.HALF_UP);
            byRate.addObject().put("rate", rate.getKey()).put("sold", rate.getValue()[0]).put("returned", rate.getValue()[1])
                    .put("netExclVat", netExcl).put("vat", net.subtract(netExcl));
            sold = sold.add(rate.getValue()[0]);
            returned = returned.add(rate.getValue()[1]);
            excl = excl.add(netExcl);
        }
        return report.put("sold", sold).put("returned", returned).put("net", sold.subtract(returned))
                .put("vat", sold.subtract(returned).subtract(excl)).put("netExclVat", excl).put("linesWithoutVat", withoutVat);
    }

    /**
     * Per operator of the period (at one register when asked): bills and sales by payment, returns, the bills without a
     * fiscal receipt.
     */
    private ObjectNode operators(Map<String, String> query) {
        String register = query.get("registerId");
        Map<String, ObjectNode> rows = new TreeMap<>();
        ObjectNode total = totals("Общо");
        for (String p : store.under("/api/sales")) {
            ObjectNode sale = store.get(p).deepCopy();
            BigDecimal bill = BigDecimal.ZERO;
            for (String l : store.under(p + "/lines")) {
                if (!store.get(l).path("removed").asBoolean()) bill = bill.add(store.get(l).path("lineTotal").decimalValue());
            }
            sale.put("totalAmount", bill);
            String status = sale.path("status").asText();
            if (register != null && !register.equals(sale.path("registerId").asText())) continue;
            if ((status.equals("COMPLETED") || status.equals("RETURNED")) && within(day(sale.get("completedAt")), query)) {
                for (ObjectNode row : List.of(rows.computeIfAbsent(sale.path("cashierName").asText(), SalesReports::totals), total)) {
                    row.put("bills", row.get("bills").asInt() + 1);
                    paid(sale, row, "Sales", BigDecimal.ONE);
                    if (!sale.hasNonNull("fiscalReceiptNumber")) {
                        row.put("nonFiscalCount", row.get("nonFiscalCount").asInt() + 1).put("nonFiscalTotal",
                                row.get("nonFiscalTotal").decimalValue().add(sale.path("totalAmount").decimalValue()));
                    }
                }
            }
            if (status.equals("RETURNED") && within(day(sale.get("returnedAt")), query)) {
                for (ObjectNode row : List.of(rows.computeIfAbsent(sale.path("returnedBy").asText(), SalesReports::totals), total)) {
                    paid(sale, row, "Returns", BigDecimal.ONE.negate());
                }
            }
        }
        int shifts = 0, open = 0;
        for (String p : store.under("/api/shifts")) {
            JsonNode shift = store.get(p);
            if ((register == null || register.equals(shift.path("registerId").asText())) && within(day(shift.get("openedAt")), query)) {
                shifts++;
                if (shift.path("status").asText().equals("OPEN")) open++;
            }
        }
        ObjectNode report = ServicesStandIn.JSON.createObjectNode().put("from", query.get("from")).put("to", query.get("to"))
                .put("shifts", shifts).put("openShifts", open);
        report.putArray("operators").addAll(rows.values());
        return report.set("total", total);
    }

    private static ObjectNode totals(String operator) {
        ObjectNode row = ServicesStandIn.JSON.createObjectNode().put("operator", operator).put("bills", 0);
        for (String field : List.of("cashSales", "cardSales", "voucherSales", "cashReturns", "cardReturns", "voucherReturns", "net")) {
            row.put(field, BigDecimal.ZERO);
        }
        return row.put("nonFiscalCount", 0).put("nonFiscalTotal", BigDecimal.ZERO);
    }

    /** Adds the bill's payments, or its total under its one method, to the row's sales or returns and to its net. */
    private static void paid(JsonNode sale, ObjectNode row, String kind, BigDecimal sign) {
        Map<String, BigDecimal> parts = new LinkedHashMap<>();
        if (sale.path("payments").isArray() && !sale.path("payments").isEmpty()) {
            sale.path("payments").forEach(part -> parts.merge(part.path("method").asText(), part.path("amount").decimalValue(),
                    BigDecimal::add));
        } else {
            parts.put(sale.path("paymentMethod").asText(), sale.path("totalAmount").decimalValue());
        }
        parts.forEach((method, amount) -> {
            String field = method.toLowerCase(java.util.Locale.ROOT) + kind;
            if (row.has(field)) row.put(field, row.get(field).decimalValue().add(amount));
            row.put("net", row.get("net").decimalValue().add(amount.multiply(sign)));
        });
    }
}
