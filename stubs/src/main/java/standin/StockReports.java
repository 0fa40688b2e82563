// Stands in for the losses, expiry and markdown, bought-together and notification services, over the data in
// ServicesStandIn's store: the losses of a period are its write-offs and the shortages of its approved stock takes,
// valued at their batch's delivered price, with what the tax laws make of each; a loss protocol numbers write-offs;
// the stock takes' differences by month, group and article. Expiry and markdowns are in Markdowns, bought-together
// in BoughtTogether, notifications in Notices.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class StockReports implements ServicesStandIn.Part {

    private static final Map<String, String> CATEGORIES = Map.of("EXPIRED", "Изтекъл срок", "SPOILED", "Развален",
            "DAMAGED", "Повреден / счупен", "OTHER", "Друго", "SHORTAGE", "Липса при инвентаризация");
    static final Map<String, String> DISPOSALS = Map.of("WASTE", "Изхвърлен като отпадък",
            "ABP", "Предаден на фирма за странични животински продукти", "OTHER", "Друго");
    private static final Map<String, String> ZKPO = Map.of("BASKET", "В кошницата (до 0,25 % от оборота)",
            "RECOGNISED", "Признат разход", "NON_DEDUCTIBLE", "Непризнат разход");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final ServicesStandIn store;
    private final Markdowns markdowns;
    private final BoughtTogether together;
    private final Notices notices;

    StockReports(ServicesStandIn store) {
        this.store = store;
        this.markdowns = new Markdowns(store);
        this.together = new BoughtTogether(store);
        this.notices = new Notices(store, markdowns);
    }

    @Override
    public JsonNode answer(Call call) {
        Map<String, String> query = call.query();
        JsonNode answer = switch (call.path()) {
            case "/api/inventory/reports/losses" -> losses(query.get("from"), query.get("to"), query.get("locationId"));
            case "/api/inventory/reports/losses/protocol" -> protocol(call.body());
            case "/api/inventory/shrinkage/summary" -> shrinkage(query.get("from"), query.get("to"));
            case "/api/inventory/alerts/frequent-shrinkage" -> frequentShrinkage();
            default -> null;
        };
        if (answer == null) answer = markdowns.answer(call);
        if (answer == null) answer = together.answer(call);
        return answer != null ? answer : notices.answer(call);
    }

    /** The write-offs and approved stock-take shortages of the period, each valued and placed under the tax laws. */
    private ObjectNode losses(String from, String to, String locationId) {
        ObjectNode report = ServicesStandIn.JSON.createObjectNode().put("from", from).put("to", to).put("locationId", locationId)
                .put("locationName", locationId == null ? null
                        : store.need("/api/inventory/locations/" + locationId).path("name").asText());
        ArrayNode rows = report.putArray("rows");
        BigDecimal surplus = BigDecimal.ZERO;
        for (String p : store.under("/api/inventory/write-offs")) {
            JsonNode writeOff = store.get(p);
            if (within(writeOff.get("createdAt"), from, to) && at(writeOff, locationId)) rows.add(writeOffRow(writeOff));
        }
        for (JsonNode take : approvedTakes(from, to)) {
            if (!at(take, locationId)) continue;
            for (JsonNode line : take.path("lines")) {
                BigDecimal difference = line.path("difference").decimalValue();
                if (difference.signum() < 0) rows.add(shortageRow(take, line));
                if (difference.signum() > 0) surplus = surplus.add(difference.multiply(cost(line.path("articleId").asText(), null)));
            }
        }
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        int estimated = 0;
        for (JsonNode row : rows) {
            sums.merge("total", row.path("value").decimalValue(), BigDecimal::add);
            sums.merge(row.path("zkpo").asText(), row.path("value").decimalValue(), BigDecimal::add);
            sums.merge("inputVat", row.path("inputVat").decimalValue(), BigDecimal::add);
            sums.merge("vatToCharge", row.path("vatToCharge").decimalValue(), BigDecimal::add);
            if (row.path("costEstimated").asBoolean()) estimated++;
        }
        ArrayNode returned = report.putArray("returnedToSupplier");
        BigDecimal returnedValue = BigDecimal.ZERO;
        for (String p : store.under("/api/supplier-returns")) {
            JsonNode doc = store.get(p);
            if (!doc.path("status").asText().equals("CONFIRMED") || !within(doc.get("confirmedAt"), from, to)) continue;
            for (JsonNode line : doc.path("lines")) {
                returned.addObject().put("source", "SUPPLIER_RETURN").put("sourceId", doc.path("id").asText())
                        .put("at", doc.path("confirmedAt").asText()).put("articleId", line.path("articleId").asText())
                        .put("articleName", line.path("articleName").asText()).put("quantity", line.path("quantity").decimalValue())
                        .put("unitCost", line.path("unitPriceExclVat").decimalValue())
                        .put("value", line.path("lineTotalExclVat").decimalValue()).put("supplierId", doc.path("supplierId").asText())
                        .put("protocolNumber", doc.path("protocolNumber").asText(null));
                returnedValue = returnedValue.add(line.path("lineTotalExclVat").decimalValue());
            }
        }
        ArrayNode warnings = report.putArray("warnings");
        if (estimated > 0) warnings.add(estimated + " реда са оценени по доставната цена на артикула - без партида.");
        BigDecimal zero = BigDecimal.ZERO.setScale(2);
        return report.put("totalValue", sums.getOrDefault("total", zero)).put("basketValue", sums.getOrDefault("BASKET", zero))
                .put("recognisedValue", sums.getOrDefault("RECOGNISED", zero))
                .put("nonDeductibleValue", sums.getOrDefault("NON_DEDUCTIBLE", zero)).put("outsideValue", zero)
                .put("inputVat", sums.getOrDefault("inputVat", zero)).put("vatToCharge", sums.getOrDefault("vatToCharge", zero))
                .put("returnedToSupplierValue", returnedValue)
                .put("stockTakeSurplusValue", surplus.setScale(2, RoundingMode.HALF_UP))
                .put("estimatedRows", estimated).put("vatRateUnknownRows", 0);
    }

    /**
     * A write-off: scrapped for its date, spoiled or broken and proven by a protocol, its cost is an expense and no
     * tax is charged on it (ЗДДС чл. 80, ал. 2); without a protocol, or for another reason, it is not an expense
     * and the tax is charged (чл. 79).
     */
    private ObjectNode writeOffRow(JsonNode writeOff) {
        String articleId = writeOff.path("articleId").asText();
        JsonNode batch = writeOff.hasNonNull("batchId") ? markdowns.batch(writeOff.get("batchId").asText()) : null;
        String category = writeOff.path("category").asText(writeOff.path("reason").asText("OTHER"));
        boolean proven = writeOff.hasNonNull("protocolNumber");
        boolean ground = !category.equals("OTHER");
        ObjectNode row = row("WRITE_OFF", writeOff, writeOff.get("createdAt"), articleId, category,
                writeOff.path("quantity").decimalValue(), batch, ground && proven ? "RECOGNISED" : "NON_DEDUCTIBLE",
                !(ground && proven), proven);
        row.put("document", writeOff.path("reference").asText(null)).put("notes", writeOff.path("notes").asText(null))
                .put("protocolNumber", writeOff.path("protocolNumber").asText(null))
                .put("protocolDate", writeOff.path("protocolDate").asText(null))
                .put("disposalMethod", writeOff.path("disposalMethod").asText(null))
                .put("disposalLabel", DISPOSALS.get(writeOff.path("disposalMethod").asText()))
                .put("performedBy", writeOff.path("performedBy").asText(null))
                .put("protocolBlocked", proven ? "Вече е в протокол № " + writeOff.get("protocolNumber").asText() : null);
        if (batch != null) {
            row.put("batchId", batch.path("id").asText()).put("batchNumber", batch.path("batchNumber").asText(null))
                    .put("supplierLot", batch.path("supplierLot").asText(null))
                    .put("supplierId", batch.path("invoice").path("supplierId").asText(null))
                    .put("supplierDocument", batch.path("invoice").path("invoiceNumber").asText(null))
                    .put("deliveryDate", batch.path("invoice").path("resolvedAt").asText(null))
                    .put("expiryDate", batch.path("expiryDate").asText(null));
        }
        return row;
    }

    /** A shortage found by an approved stock take: goods on free access, a loss in the basket, its tax charged. */
    private ObjectNode shortageRow(JsonNode take, JsonNode line) {
        ObjectNode row = row("STOCK_TAKE", take, take.get("completedAt"), line.path("articleId").asText(), "SHORTAGE",
                line.path("difference").decimalValue().negate(), null, "BASKET", true, true);
        return row.put("document", take.path("code").asText(null)).put("notes", line.path("reasonLabel").asText(null))
                .put("performedBy", line.path("countedBy").asText(null));
    }

    private ObjectNode row(String source, JsonNode doc, JsonNode at, String articleId, String category, BigDecimal quantity,
            JsonNode batch, String zkpo, boolean vatCharged, boolean proven) {
        JsonNode article = store.need("/api/products/" + articleId);
        BigDecimal unitCost = cost(articleId, batch);
        BigDecimal value = quantity.multiply(unitCost).setScale(2, RoundingMode.HALF_UP);
        BigDecimal vat = article.path("vatPercent").decimalValue();
        BigDecimal inputVat = value.multiply(vat).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        JsonNode location = doc.hasNonNull("locationId") ? store.get("/api/inventory/locations/" + doc.get("locationId").asText()) : null;
        return ServicesStandIn.JSON.createObjectNode().put("source", source).put("sourceId", doc.path("id").asText())
                .put("at", at.asText()).put("locationId", doc.path("locationId").asText(null))
                .put("locationName", location == null ? null : location.path("name").asText())
                .put("category", category).put("categoryLabel", CATEGORIES.getOrDefault(category, category))
                .put("articleId", articleId).put("articleName", article.path("name").asText())
                .put("barcode", article.path("barcodes").path(0).asText(null)).put("unit", article.path("unitOfMeasure").asText(null))
                .put("quantity", quantity).put("unitCost", unitCost).put("value", value).put("costEstimated", batch == null)
                .put("costSource", batch == null ? "ARTICLE" : "BATCH").put("vatPercent", vat).put("vatRateUnknown", false)
                .put("inputVat", inputVat).put("zkpo", zkpo).put("zkpoLabel", ZKPO.get(zkpo))
                .put("zkpoGround", zkpo.equals("NON_DEDUCTIBLE") ? "ЗКПО чл. 26, т. 2 - без документ за брака"
                        : zkpo.equals("BASKET") ? "ЗКПО чл. 26, т. 7 - липси на стока на свободен достъп"
                        : "ЗКПО чл. 10 - документиран брак")
                .put("vatCharged", vatCharged)
                .put("zddsGround", vatCharged ? "ЗДДС чл. 79, ал. 3 - начислява се" : "ЗДДС чл. 80, ал. 2 - доказан брак")
                .put("vatToCharge", vatCharged ? inputVat : BigDecimal.ZERO.setScale(2)).put("proven", proven);
    }

    /** The batch's delivered price, else the article's. */
    private BigDecimal cost(String articleId, JsonNode batch) {
        return batch != null ? batch.path("unitPriceExclVat").decimalValue()
                : store.need("/api/products/" + articleId).path("purchasePrice").decimalValue();
    }

    /** Numbers the write-offs in one protocol, dated today, and says whose tax period they fall in. */
    private ObjectNode protocol(JsonNode asked) {
        List<ObjectNode> writeOffs = new ArrayList<>();
        for (JsonNode id : asked.path("writeOffIds")) {
            ObjectNode writeOff = store.need("/api/inventory/write-offs/" + id.asText());
            if (writeOff.hasNonNull("protocolNumber")) {
                throw new ServicesStandIn.Refusal(409, "Бракът вече е в протокол № " + writeOff.get("protocolNumber").asText() + ".");
            }
            writeOffs.add(writeOff);
        }
        if (writeOffs.isEmpty()) throw new ServicesStandIn.Refusal(400, "Няма избран брак.");
        long made = store.under("/api/inventory/write-offs").stream().map(store::get)
                .map(w -> w.path("protocolNumber").asText(null)).filter(n -> n != null).distinct().count();
        String number = String.format("%06d", made + 1);
        LocalDate today = LocalDate.now(Markdowns.SOFIA);
        String earliest = writeOffs.stream().map(w -> Markdowns.day(w.get("createdAt"))).min(String::compareTo).orElseThrow();
        ObjectNode protocol = ServicesStandIn.JSON.createObjectNode().put("protocolNumber", number)
                .put("protocolDate", today.toString()).put("taxPeriod", earliest.substring(0, 7))
                .put("afterTaxPeriod", earliest.substring(0, 7).compareTo(today.toString().substring(0, 7)) < 0);
        ArrayNode ids = protocol.putArray("writeOffIds");
        for (ObjectNode writeOff : writeOffs) {
            writeOff.put("protocolNumber", number).put("protocolDate", today.toString());
            ids.add(writeOff.get("id"));
        }
        return protocol;
    }

    /** The stock takes approved in the period (all when no period is given), oldest first. */
    private List<JsonNode> approvedTakes(String from, String to) {
        List<JsonNode> takes = new ArrayList<>();
        for (String p : store.under("/api/inventory/stock-takes")) {
            JsonNode take = store.get(p);
            if (take.path("status").asText().equals("COMPLETED") && within(take.get("completedAt"), from, to)) takes.add(take);
        }
        return takes;
    }

    /** The differences the approved stock takes found, in all and by month, group and article. */
    private ObjectNode shrinkage(String from, String to) {
        Map<String, BigDecimal[]> months = new TreeMap<>(), groups = new TreeMap<>();
        Map<String, ObjectNode> articles = new LinkedHashMap<>();
        // Each: shortage, surplus, stock takes, lines with a difference.
        BigDecimal[] all = sums();
        List<JsonNode> takes = approvedTakes(from, to);
        for (JsonNode take : takes) {
            BigDecimal[] month = months.computeIfAbsent(Markdowns.day(take.get("completedAt")).substring(0, 7), m -> sums());
            month[2] = month[2].add(BigDecimal.ONE);
            for (JsonNode line : take.path("lines")) {
                BigDecimal value = line.path("differenceValue").decimalValue();
                if (line.path("difference").decimalValue().signum() == 0) continue;
                int kind = value.signum() < 0 ? 0 : 1;
                for (BigDecimal[] sum : List.of(all, month, groups.computeIfAbsent(line.path("groupName").asText("-"), g -> sums()))) {
                    sum[kind] = sum[kind].add(value);
                    sum[3] = sum[3].add(BigDecimal.ONE);
                }
                ObjectNode article = articles.computeIfAbsent(line.path("articleId").asText(), id -> ServicesStandIn.JSON
                        .createObjectNode().put("articleId", id).put("articleName", line.path("articleName").asText())
                        .put("groupName", line.path("groupName").asText(null)).put("shortageValue", BigDecimal.ZERO)
                        .put("surplusValue", BigDecimal.ZERO).put("stockTakes", 0).put("shortages", 0).put("reasons", ""));
                String field = kind == 0 ? "shortageValue" : "surplusValue";
                article.put(field, article.get(field).decimalValue().add(value)).put("stockTakes", article.get("stockTakes").asInt() + 1)
                        .put("shortages", article.get("shortages").asInt() + (kind == 0 ? 1 : 0));
                String reasons = article.get("reasons").asText();
                if (line.hasNonNull("reasonLabel") && !reasons.contains(line.get("reasonLabel").asText())) {
                    article.put("reasons", (reasons.isEmpty() ? "" : reasons + ", ") + line.get("reasonLabel").asText());
                }
            }
        }
        ObjectNode summary = ServicesStandIn.JSON.createObjectNode().put("shortageValue", all[0]).put("surplusValue", all[1])
                .put("stockTakes", takes.size()).put("linesWithDifference", all[3].intValue());
        ArrayNode byMonth = summary.putArray("months"), byGroup = summary.putArray("groups");
        months.forEach((month, s) -> byMonth.addObject().put("month", month).put("shortageValue", s[0])
                .put("surplusValue", s[1]).put("stockTakes", s[2].intValue()).put("linesWithDifference", s[3].intValue()));
        // Groups and articles with the biggest loss first.
        groups.entrySet().stream().sorted(Comparator.comparing(g -> g.getValue()[0])).forEach(g -> byGroup.addObject()
                .put("groupName", g.getKey()).put("shortageValue", g.getValue()[0]).put("surplusValue", g.getValue()[1])
                .put("linesWithDifference", g.getValue()[3].intValue()));
        articles.values().stream().sorted(Comparator.comparing(a -> a.get("shortageValue").decimalValue()))
                .forEach(summary.putArray("articles")::add);
        return summary;
    }

    /** The articles short in at least two approved stock takes and in at least half of those that counted them. */
    private ArrayNode frequentShrinkage() {
        Map<String, int[]> counted = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        for (JsonNode take : approvedTakes(null, null)) {
            for (JsonNode line : take.path("lines")) {
                if (!line.path("counted").asBoolean()) continue;
                int[] seen = counted.computeIfAbsent(line.path("articleId").asText(), id -> new int[2]);
                seen[0]++;
                if (line.path("difference").decimalValue().signum() < 0) seen[1]++;
                names.put(line.path("articleId").asText(), line.path("articleName").asText());
            }
        }
        ArrayNode alerts = ServicesStandIn.JSON.createArrayNode();
        counted.forEach((id, seen) -> {
            if (seen[1] >= 2 && seen[1] * 2 >= seen[0]) {
                alerts.addObject().put("articleId", id).put("articleName", names.get(id)).put("totalStockTakes", seen[0])
                        .put("shortageCount", seen[1]).put("shortageRatio", (double) seen[1] / seen[0]);
            }
        });
        return alerts;
    }

    private static BigDecimal[] sums() {
        return new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
    }

    /** Whether the instant falls on a day of the period; either end may be absent. */
    private static boolean within(JsonNode at, String from, String to) {
        if (at == null || !at.isTextual()) return false;
        String day = Markdowns.day(at);
        return (from == null || day.compareTo(from) >= 0) && (to == null || day.compareTo(to) <= 0);
    }

    /** Whether the document is at the location asked, or no location is asked. */
    private static boolean at(JsonNode doc, String locationId) {
        return locationId == null || !doc.hasNonNull("locationId") || doc.get("locationId").asText().equals(locationId);
    }
}
