// Stands in for the inventory service's expiring lots and markdowns, over ServicesStandIn's store: the delivered
// batches still in stock (BackOffice's stock) whose expiry falls within the days asked, what they will sell by then
// at the recent daily sales, and the markdowns on them with their "28…" sticker codes, kept under
// /api/inventory/markdowns; the rules under /api/inventory/markdowns/settings, the services' defaults until saved.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Markdowns {

    static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    static final String PATH = "/api/inventory/markdowns";
    private static final String RULES = PATH + "/settings";
    private static final Pattern CODE = Pattern.compile(PATH + "/by-code/([^/]+)");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /** The services' rules until the manager saves others. */
    private static final String DEFAULT_RULES = """
            {"categories":[
              {"key":"DAIRY","title":"Мляко и млечни","groups":["Млечни","Мляко"],"warnDays":5,"redDays":2,
               "steps":[{"daysLeft":3,"percent":20},{"daysLeft":1,"percent":40}],"manual":false,"perishable":true},
              {"key":"BREAD","title":"Хляб и тестени","groups":["Хляб","Тестени"],"warnDays":2,"redDays":1,
               "steps":[{"daysLeft":1,"percent":30},{"daysLeft":0,"percent":50}],"manual":false,"perishable":true},
              {"key":"MEAT","title":"Месо и риба","groups":["Месо","Риба"],"warnDays":4,"redDays":2,
               "steps":[{"daysLeft":2,"percent":30},{"daysLeft":1,"percent":50}],"manual":false,"perishable":true}],
             "useByDefault":{"key":"USE_BY","title":"Други „Използвай до“","groups":[],"warnDays":7,"redDays":3,
               "steps":[{"daysLeft":3,"percent":20},{"daysLeft":1,"percent":40}],"manual":false,"perishable":false},
             "bestBeforeDefault":{"key":"BEST_BEFORE","title":"Други „Най-добър до“","groups":[],"warnDays":30,"redDays":7,
               "steps":[{"daysLeft":14,"percent":20},{"daysLeft":7,"percent":30}],"manual":false,"perishable":false},
             "salesLookbackDays":28,"previousPriceWindowDays":30,"perishableWindowDays":7,
             "perishableRuleChange":"2027-02-05","perishableWindowDaysAfterChange":7,"perishableMaxShelfLifeDays":30,
             "minDaysOnMarket":1,"borderlineShare":0.8,"bestBeforeReviewMaxDays":30,"bestBeforeAfterDateValidityDays":3}""";

    private final ServicesStandIn store;
    private final BackOffice office;

    Markdowns(ServicesStandIn store) {
        this.store = store;
        this.office = new BackOffice(store);
    }

    JsonNode answer(Call call) {
        String path = call.path();
        Map<String, String> query = call.query();
        boolean get = call.method().equals("GET");
        Matcher code = CODE.matcher(path);
        if (path.equals("/api/inventory/reports/expiring-lots")) {
            return report(Integer.parseInt(query.getOrDefault("days", "14")), query.get("locationId"));
        }
        if (path.equals(RULES)) {
            if (!get) store.put(RULES, call.body());
            return rules();
        }
        if (path.equals(PATH + "/quote")) return quote(query);
        if (path.equals(PATH) && !get) return create(call);
        if (path.equals(PATH) && get) {
            ArrayNode live = ServicesStandIn.JSON.createArrayNode();
            for (ObjectNode markdown : live()) {
                if (!query.containsKey("locationId") || !markdown.hasNonNull("locationId")
                        || markdown.get("locationId").asText().equals(query.get("locationId"))) {
                    live.add(markdown);
                }
            }
            return live;
        }
        if (path.equals(PATH + "/live-codes")) {
            ObjectNode codes = ServicesStandIn.JSON.createObjectNode();
            ArrayNode list = codes.putArray("codes");
            live().forEach(markdown -> list.add(markdown.path("stickerCode").asText()));
            return codes;
        }
        if (code.matches()) return sticker(code.group(1));
        if (path.equals(PATH + "/clash")) return clash(Integer.parseInt(query.get("plu")), query.get("format"));
        if (path.equals(PATH + "/sales")) return sales(query.get("from"), query.get("to"), query.get("locationId"));
        return null;
    }

    JsonNode rules() {
        try {
            return store.get(RULES) != null ? store.get(RULES) : ServicesStandIn.JSON.readTree(DEFAULT_RULES);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every batch still in stock, its article's stock answer's batch with the article beside it. */
    List<ObjectNode> lots() {
        List<ObjectNode> lots = new ArrayList<>();
        for (String p : store.under("/api/products")) {
            JsonNode article = store.get(p);
            JsonNode stock = office.answer(new Call("GET", "/api/inventory/articles/" + article.path("id").asText()
                    + "/stock", Map.of(), NullNode.getInstance(), null));
            for (JsonNode batch : stock.path("activeBatches")) {
                ObjectNode lot = batch.deepCopy();
                lot.set("article", article);
                lots.add(lot);
            }
        }
        return lots;
    }

    /** The batches expiring within {@code days} days (and those expired) with what they will not sell by then. */
    private ObjectNode report(int days, String locationId) {
        JsonNode rules = rules();
        LocalDate today = LocalDate.now(SOFIA);
        int lookback = rules.path("salesLookbackDays").asInt(28);
        Map<String, BigDecimal> sold = sold(today.minusDays(lookback), today);
        ObjectNode report = ServicesStandIn.JSON.createObjectNode().put("today", today.toString()).put("days", days)
                .put("locationId", locationId).put("salesLookbackDays", lookback);
        ArrayNode rows = report.putArray("rows");
        BigDecimal atRisk = BigDecimal.ZERO;
        List<ObjectNode> live = live();
        for (ObjectNode lot : lots()) {
            if (!lot.hasNonNull("expiryDate")) continue;
            LocalDate expiry = LocalDate.parse(lot.get("expiryDate").asText());
            long left = ChronoUnit.DAYS.between(today, expiry);
            if (left > days) continue;
            ObjectNode row = row(lot, left, rules, live, sold.getOrDefault(lot.path("articleId").asText(), BigDecimal.ZERO)
                    .divide(BigDecimal.valueOf(lookback), 3, RoundingMode.HALF_UP));
            atRisk = atRisk.add(row.path("valueAtRisk").decimalValue());
            rows.add(row);
        }
        return report.put("totalAtRisk", atRisk);
    }

    private ObjectNode row(ObjectNode lot, long left, JsonNode rules, List<ObjectNode> live, BigDecimal perDay) {
        JsonNode article = lot.get("article");
        String type = dateType(article);
        JsonNode category = category(article, type, rules);
        BigDecimal remaining = lot.path("remainingQuantity").decimalValue();
        BigDecimal price = lot.path("purchasePrice").decimalValue();
        BigDecimal expected = perDay.multiply(BigDecimal.valueOf(Math.max(left, 0))).setScale(3, RoundingMode.HALF_UP);
        BigDecimal surplus = remaining.subtract(expected).max(BigDecimal.ZERO);
        String verdict = surplus.signum() == 0 ? "YES"
                : expected.compareTo(remaining.multiply(BigDecimal.valueOf(rules.path("borderlineShare").asDouble(0.8)))) >= 0
                        ? "BORDERLINE" : "NO";
        String level = left < 0 ? "EXPIRED" : left <= category.path("redDays").asInt() ? "RED"
                : left <= category.path("warnDays").asInt() ? "WARN" : "OK";
        ObjectNode markdown = null;
        for (ObjectNode one : live) {
            if (one.path("batchId").asText().equals(lot.path("id").asText())) markdown = one;
        }
        String status = markdown != null ? "REDUCED" : left < 0 && type.equals("USE_BY") ? "TO_SCRAP"
                : left < 0 && type.equals("BEST_BEFORE") ? "REVIEW" : "REGULAR";
        ObjectNode row = ServicesStandIn.JSON.createObjectNode().put("batchId", lot.path("id").asText())
                .put("batchNumber", lot.path("batchNumber").asText(null)).put("articleId", article.path("id").asText())
                .put("articleName", article.path("name").asText()).put("barcode", article.path("barcodes").path(0).asText(null))
                .put("unit", article.path("unitOfMeasure").asText(null)).put("weighted", article.path("weighted").asBoolean())
                .put("dateType", type).put("dateTypeChosen", chosenType(article) != null)
                .put("dateTypeStored", chosenType(article)).put("category", category.path("key").asText())
                .put("deliveryDate", day(lot.path("deliveryDate")))
                .put("expiryDate", lot.path("expiryDate").asText()).put("daysLeft", left).put("level", level)
                .put("remainingQuantity", remaining).put("purchasePrice", price)
                .put("valueAtRisk", surplus.multiply(price).setScale(2, RoundingMode.HALF_UP))
                .put("regularPrice", article.path("salePrice").decimalValue()).put("salesPerDay", perDay)
                .put("expectedSales", expected).put("surplus", surplus).put("verdict", verdict).put("status", status);
        row.set("plu", article.get("pluCode"));
        row.set("pricePerKg", article.get("pricePerKg"));
        row.set("markdown", markdown);
        Integer percent = verdict.equals("YES") || status.equals("TO_SCRAP") ? null : step(category, left);
        if (percent != null) {
            BigDecimal reduced = reduced(article.path("salePrice").decimalValue(), percent);
            BigDecimal net = reduced.multiply(HUNDRED).divide(article.path("vatPercent").decimalValue().add(HUNDRED),
                    4, RoundingMode.HALF_UP);
            row.put("suggestedPercent", percent).put("suggestedPrice", reduced).put("suggestedMargin", net.signum() == 0
                    ? BigDecimal.ZERO : net.subtract(price).multiply(HUNDRED).divide(net, 1, RoundingMode.HALF_UP));
        }
        if (status.equals("TO_SCRAP")) row.put("note", "Срокът „Използвай до“ изтече - само брак.");
        return row;
    }

    /** The day of an instant in Sofia, or null. */
    static String day(JsonNode instant) {
        return instant.isTextual() ? Instant.parse(instant.asText()).atZone(SOFIA).toLocalDate().toString() : null;
    }

    /** The article's date type as chosen for it, or null when it takes the default. */
    private String chosenType(JsonNode article) {
        JsonNode stored = store.get("/api/products/" + article.path("id").asText() + "/expiry-date-type");
        JsonNode type = article.hasNonNull("expiryDateType") ? article.get("expiryDateType")
                : stored == null ? null : stored.get("expiryDateType");
        return type == null || type.isNull() ? null : type.asText();
    }

    /** The chosen date type, else "use by" for what is kept cold or belongs to a perishable category. */
    private String dateType(JsonNode article) {
        String chosen = chosenType(article);
        if (chosen != null) return chosen;
        for (JsonNode category : rules().path("categories")) {
            if (inGroups(article, category) && category.path("perishable").asBoolean()) return "USE_BY";
        }
        return article.path("storageTemperatureRegime").isTextual() ? "USE_BY" : "BEST_BEFORE";
    }

    private static boolean inGroups(JsonNode article, JsonNode category) {
        for (JsonNode group : category.path("groups")) {
            for (JsonNode name : article.path("groupNames")) {
                if (name.asText().equalsIgnoreCase(group.asText())) return true;
            }
        }
        return false;
    }

    private static JsonNode category(JsonNode article, String type, JsonNode rules) {
        for (JsonNode category : rules.path("categories")) {
            if (inGroups(article, category)) return category;
        }
        return type.equals("BEST_BEFORE") ? rules.path("bestBeforeDefault") : rules.path("useByDefault");
    }

    /** The percent of the category's step for the days left: the step with the fewest days not under them. */
    private static Integer step(JsonNode category, long left) {
        Integer percent = null;
        int at = Integer.MAX_VALUE;
        for (JsonNode step : category.path("steps")) {
            if (step.path("daysLeft").asInt() >= left && step.path("daysLeft").asInt() < at) {
                at = step.path("daysLeft").asInt();
                percent = step.path("percent").asInt();
            }
        }
        return category.path("manual").asBoolean() ? null : percent;
    }

    private static BigDecimal reduced(BigDecimal price, int percent) {
        return price.multiply(BigDecimal.valueOf(100 - percent)).divide(HUNDRED, 2, RoundingMode.HALF_UP);
    }

    /** Per article: the quantity sold on the completed bills of the days. */
    Map<String, BigDecimal> sold(LocalDate from, LocalDate to) {
        Map<String, BigDecimal> sold = new HashMap<>();
        for (JsonNode line : soldLines(from, to)) {
            sold.merge(line.path("articleId").asText(), line.path("quantity").decimalValue(), BigDecimal::add);
        }
        return sold;
    }

    /** The lines of the bills completed in the days, each with the day it was sold on as {@code day}. */
    List<ObjectNode> soldLines(LocalDate from, LocalDate to) {
        List<ObjectNode> lines = new ArrayList<>();
        for (String p : store.under("/api/sales")) {
            JsonNode sale = store.get(p);
            if (!sale.path("status").asText().equals("COMPLETED")) continue;
            LocalDate day = Instant.parse(sale.path("completedAt").asText()).atZone(SOFIA).toLocalDate();
            if (day.isBefore(from) || day.isAfter(to)) continue;
            for (String l : store.under(p + "/lines")) {
                if (store.get(l).path("removed").asBoolean()) continue;
                lines.add(((ObjectNode) store.get(l).deepCopy()).put("day", day.toString()).put("saleId", sale.path("id").asText()));
            }
        }
        return lines;
    }

    private ObjectNode lot(String batchId) {
        for (ObjectNode lot : lots()) {
            if (lot.path("id").asText().equals(batchId)) return lot;
        }
        throw new ServicesStandIn.Refusal(404, "Партидата няма наличност.");
    }

    /** The markdowns in force today on batches that still hold stock, with what is left of each. */
    List<ObjectNode> live() {
        List<ObjectNode> live = new ArrayList<>();
        String today = LocalDate.now(SOFIA).toString();
        Map<String, BigDecimal> left = new HashMap<>();
        List<String> paths = store.under(PATH);
        if (paths.isEmpty()) return live;
        lots().forEach(lot -> left.put(lot.path("id").asText(), lot.path("remainingQuantity").decimalValue()));
        for (String p : paths) {
            ObjectNode markdown = (ObjectNode) store.get(p);
            if (!markdown.path("status").asText().equals("ACTIVE") || markdown.path("validUntil").asText().compareTo(today) < 0
                    || !left.containsKey(markdown.path("batchId").asText())) {
                continue;
            }
            live.add(markdown.deepCopy().put("remainingQuantity", left.get(markdown.path("batchId").asText())));
        }
        return live;
    }

    /** The lowest price the article sold at over the window, and its shelf price, whichever is lower. */
    private BigDecimal previousPrice(JsonNode article, int window) {
        LocalDate today = LocalDate.now(SOFIA);
        BigDecimal lowest = article.path("salePrice").decimalValue();
        for (JsonNode line : soldLines(today.minusDays(window), today)) {
            if (line.path("articleId").asText().equals(article.path("id").asText()) && line.hasNonNull("unitPrice")
                    && line.path("markdownId").isMissingNode()) {
                lowest = lowest.min(line.get("unitPrice").decimalValue());
            }
        }
        return lowest;
    }

    /** The price a markdown of the batch would take: by percent, by new price or by the rules' step. */
    private ObjectNode quote(Map<String, String> asked) {
        JsonNode rules = rules();
        ObjectNode lot = lot(asked.get("batchId"));
        JsonNode article = lot.get("article");
        String type = dateType(article);
        JsonNode category = category(article, type, rules);
        LocalDate today = LocalDate.now(SOFIA);
        LocalDate expiry = lot.hasNonNull("expiryDate") ? LocalDate.parse(lot.get("expiryDate").asText()) : null;
        long left = expiry == null ? Long.MAX_VALUE : ChronoUnit.DAYS.between(today, expiry);
        boolean perishable = category.path("perishable").asBoolean();
        int window = perishable ? rules.path("perishableWindowDays").asInt(7) : rules.path("previousPriceWindowDays").asInt(30);
        BigDecimal previous = previousPrice(article, window);
        Integer suggested = step(category, left);
        Integer percent = asked.containsKey("percent") ? Integer.valueOf(asked.get("percent")) : null;
        BigDecimal price = asked.containsKey("newPrice") ? new BigDecimal(asked.get("newPrice")) : null;
        if (percent == null && price == null) percent = suggested;
        if (price == null && percent != null) price = reduced(previous, percent);
        if (percent == null && price != null && previous.signum() > 0) {
            percent = previous.subtract(price).multiply(HUNDRED).divide(previous, 0, RoundingMode.HALF_UP).intValue();
        }
        LocalDate until = asked.containsKey("validUntil") ? LocalDate.parse(asked.get("validUntil"))
                : expiry == null || expiry.isBefore(today) ? today.plusDays(rules.path("bestBeforeAfterDateValidityDays").asInt(3))
                : expiry;
        List<String> warnings = new ArrayList<>();
        String refusal = null;
        if (left < 0 && type.equals("USE_BY")) {
            refusal = "Срокът „Използвай до“ изтече - стоката не се продава дори намалена.";
        } else if (price != null && price.compareTo(previous) >= 0) {
            refusal = "Новата цена трябва да е под предишната " + previous + " €.";
        } else if (until.isBefore(today) || until.isAfter(today.plusMonths(1))) {
            refusal = "Намалението важи от 1 ден до 1 месец.";
        }
        if (expiry != null && until.isAfter(expiry) && type.equals("USE_BY")) {
            warnings.add("Краят на намалението е след срока „Използвай до“ - стоката се маха от рафта на " + expiry + ".");
        }
        if (ChronoUnit.DAYS.between(today, until) + 1 < rules.path("minDaysOnMarket").asInt(1)) {
            warnings.add("Намалението е по-кратко от " + rules.path("minDaysOnMarket").asInt() + " работен ден.");
        }
        if (left < 0 && type.equals("BEST_BEFORE")) {
            warnings.add("Срокът „Най-добър до“ мина - продава се само ако е безопасна; потвърдете с БАБХ при съмнение.");
        }
        ObjectNode quote = ServicesStandIn.JSON.createObjectNode().put("batchId", lot.path("id").asText())
                .put("articleName", article.path("name").asText()).put("batchNumber", lot.path("batchNumber").asText(null))
                .put("dateType", type).put("expiryDate", expiry == null ? null : expiry.toString())
                .put("regularPrice", article.path("salePrice").decimalValue()).put("previousPrice", previous)
                .put("previousPriceRule", "ЗЗП чл. 65: "
                        + (perishable ? "бързо развалящи се храни" : "най-ниската цена преди намалението"))
                .put("windowDays", window).put("perishable", perishable).put("suggestedPercent", suggested)
                .put("newPrice", price).put("percent", percent).put("validUntil", until.toString()).put("refusal", refusal);
        if (price != null && previous.signum() > 0) {
            quote.put("realPercent", previous.subtract(price).multiply(HUNDRED).divide(previous, 1, RoundingMode.HALF_UP));
        }
        for (ObjectNode markdown : live()) {
            if (markdown.path("batchId").asText().equals(lot.path("id").asText())) quote.set("currentReduced", markdown.get("newPrice"));
        }
        warnings.forEach(quote.putArray("warnings")::add);
        return quote;
    }

    /** A markdown of the batch at the quoted price: the one before it on the batch ends, a new sticker code. */
    private ObjectNode create(Call call) {
        JsonNode body = call.body();
        Map<String, String> asked = new HashMap<>(Map.of("batchId", body.path("batchId").asText()));
        if (body.hasNonNull("percent")) asked.put("percent", body.get("percent").asText());
        if (body.hasNonNull("newPrice")) asked.put("newPrice", body.get("newPrice").decimalValue().toPlainString());
        if (body.hasNonNull("validUntil")) asked.put("validUntil", body.get("validUntil").asText());
        ObjectNode quote = quote(asked);
        if (quote.hasNonNull("refusal")) throw new ServicesStandIn.Refusal(400, quote.get("refusal").asText());
        ObjectNode lot = lot(body.path("batchId").asText());
        JsonNode article = lot.get("article");
        String first = null;
        for (String p : store.under(PATH)) {
            ObjectNode before = (ObjectNode) store.get(p);
            if (!before.path("batchId").asText().equals(lot.path("id").asText())) continue;
            if (first == null) first = before.path("id").asText();
            before.put("status", "REPLACED");
        }
        BigDecimal percent = BigDecimal.valueOf(quote.path("percent").asInt());
        ObjectNode markdown = ServicesStandIn.JSON.createObjectNode().put("batchId", lot.path("id").asText())
                .put("batchNumber", lot.path("batchNumber").asText(null)).put("articleId", article.path("id").asText())
                .put("articleName", article.path("name").asText()).put("locationId", body.path("locationId").asText(null))
                .put("percent", percent).put("unit", article.path("unitOfMeasure").asText(null))
                .put("validFrom", LocalDate.now(SOFIA).toString()).put("expiryDateType", quote.path("dateType").asText())
                .put("stickerCode", stickerCode(store.under(PATH).size() + 1)).put("firstMarkdownId", first)
                .put("status", "ACTIVE").put("createdBy", call.user().path("fullName").asText());
        for (String field : List.of("regularPrice", "previousPrice", "previousPriceRule", "newPrice", "validUntil", "expiryDate")) {
            markdown.set(field, quote.get(field));
        }
        markdown.set("unitPrice", article.path("weighted").asBoolean() ? quote.get("newPrice") : null);
        store.post(PATH, markdown);
        ObjectNode created = ServicesStandIn.JSON.createObjectNode();
        created.set("markdown", markdown.deepCopy().put("remainingQuantity", lot.path("remainingQuantity").decimalValue()));
        created.set("warnings", quote.get("warnings"));
        return created;
    }

    /** An EAN-13 "28" code with the serial and its check digit. */
    static String stickerCode(int serial) {
        String digits = "28" + String.format("%010d", serial);
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return digits + (10 - sum % 10) % 10;
    }

    /** The sticker of the code: usable while its markdown is in force and the batch may still be sold. */
    private ObjectNode sticker(String code) {
        ObjectNode markdown = null;
        for (String p : store.under(PATH)) {
            if (store.get(p).path("stickerCode").asText().equals(code)) markdown = (ObjectNode) store.get(p);
        }
        if (markdown == null) throw ServicesStandIn.notFound(PATH + "/by-code/" + code);
        LocalDate today = LocalDate.now(SOFIA);
        boolean inForce = false;
        for (ObjectNode one : live()) {
            if (one.path("id").asText().equals(markdown.path("id").asText())) {
                inForce = true;
                markdown = one;
            }
        }
        boolean past = markdown.hasNonNull("expiryDate") && LocalDate.parse(markdown.get("expiryDate").asText()).isBefore(today);
        boolean useBy = markdown.path("expiryDateType").asText().equals("USE_BY");
        String refusal = !inForce ? "Намалението не е в сила." : past && useBy ? "Срокът „Използвай до“ изтече - не се продава." : null;
        ObjectNode sticker = ServicesStandIn.JSON.createObjectNode().put("code", code).put("usable", refusal == null)
                .put("refusal", refusal).put("pastBestBefore", past && !useBy)
                .put("confirmText", past && !useBy ? "Срокът „Най-добър до“ на „" + markdown.path("articleName").asText()
                        + "“ мина. Стоката безопасна ли е?" : null);
        sticker.set("markdown", markdown);
        return sticker;
    }

    /** Whether the live stickers read in the scale label format give the PLU, which the till would read as theirs. */
    private ObjectNode clash(int plu, String format) {
        Matcher parts = Pattern.compile("[A-Z]+_(2X?)_PLU(\\d).*").matcher(format);
        if (!parts.matches()) throw new ServicesStandIn.Refusal(400, "Непознат формат: " + format);
        int from = parts.group(1).length(), digits = Integer.parseInt(parts.group(2));
        String label = "2" + String.format("%0" + digits + "d", plu);
        int stickers = 0;
        for (ObjectNode markdown : live()) {
            if (Integer.parseInt(markdown.path("stickerCode").asText().substring(from, from + digits)) == plu) stickers++;
        }
        boolean overlaps = from == 1 && label.startsWith("28");
        return ServicesStandIn.JSON.createObjectNode().put("plu", plu).put("format", format).put("stickers", stickers)
                .put("warning", stickers == 0 && !overlaps ? null : "Теглови етикети с PLU " + plu
                        + " започват като стикерите „Намаление“ (28…)" + (stickers == 0 ? "" : " - " + stickers
                        + " активни стикера се четат като този PLU") + ". Изберете друг PLU или формат.");
    }

    /** What was sold at a markdown sticker in the period, by day: at the markdown and at the price before it. */
    private ObjectNode sales(String from, String to, String locationId) {
        Map<String, JsonNode> markdowns = new HashMap<>();
        for (String p : store.under(PATH)) {
            markdowns.put(store.get(p).path("id").asText(), store.get(p));
            markdowns.put(store.get(p).path("stickerCode").asText(), store.get(p));
        }
        Map<String, BigDecimal[]> days = new java.util.TreeMap<>();
        for (JsonNode line : soldLines(LocalDate.parse(from), LocalDate.parse(to))) {
            JsonNode markdown = markdowns.get(line.path(line.hasNonNull("markdownId") ? "markdownId" : "markdownCode").asText());
            if (markdown == null || locationId != null && !locationId.equals(markdown.path("locationId").asText(locationId))) continue;
            BigDecimal quantity = line.path("quantity").decimalValue();
            BigDecimal[] day = days.computeIfAbsent(line.path("day").asText(), d -> new BigDecimal[] {BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal cost = lotCost(markdown.path("batchId").asText());
            day[0] = day[0].add(BigDecimal.ONE);
            day[1] = day[1].add(quantity);
            day[2] = day[2].add(line.path("lineTotal").decimalValue());
            day[3] = day[3].add(quantity.multiply(markdown.path("previousPrice").decimalValue()).setScale(2, RoundingMode.HALF_UP));
            if (cost == null) day[5] = day[5].add(BigDecimal.ONE);
            else day[4] = day[4].add(quantity.multiply(cost).setScale(2, RoundingMode.HALF_UP));
        }
        ObjectNode report = ServicesStandIn.JSON.createObjectNode().put("locationId", locationId).put("from", from).put("to", to);
        ArrayNode list = report.putArray("days");
        BigDecimal[] all = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        days.forEach((day, t) -> {
            list.addObject().put("day", day).put("lines", t[0].intValue()).put("quantity", t[1]).put("revenue", t[2])
                    .put("atPrevious", t[3]).put("markdownLoss", t[3].subtract(t[2])).put("cost", t[4])
                    .put("linesWithoutCost", t[5].intValue());
            for (int i = 0; i < all.length; i++) all[i] = all[i].add(t[i]);
        });
        return report.put("lines", all[0].intValue()).put("quantity", all[1]).put("revenue", all[2]).put("atPrevious", all[3])
                .put("markdownLoss", all[3].subtract(all[2])).put("cost", all[4]).put("linesWithoutCost", all[5].intValue());
    }

    /** The delivered price of the batch, or null when it was not delivered on an invoice or made here. */
    BigDecimal lotCost(String batchId) {
        JsonNode source = batch(batchId);
        return source == null ? null : source.path("unitPriceExclVat").decimalValue();
    }

    /** The delivery line (with its invoice as {@code invoice}) that brought the batch in, or null. */
    ObjectNode batch(String batchId) {
        for (String p : store.under("/api/purchase-invoices")) {
            for (JsonNode line : store.get(p).path("lines")) {
                if (line.path("id").asText().equals(batchId)) {
                    ObjectNode found = line.deepCopy();
                    found.set("invoice", store.get(p));
                    return found;
                }
            }
        }
        return null;
    }
}
