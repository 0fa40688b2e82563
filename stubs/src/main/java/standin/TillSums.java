// Stands in for what the product, sales and shift services work out from what the till sent, over the data in
// ServicesStandIn's store: an article's sale price, tax and state; a sale's lines priced from the stored
// articles and its total; its state as it is completed, cancelled, reopened or returned, and its fiscal receipt;
// a bill's discount; a line priced by its markdown sticker;
// a shift's open and closed state and its totals from its sales, returns and the drawer's cash;
// an audit event's time, operator and the name of its kind.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TillSums {

    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final Pattern ARTICLE = Pattern.compile("(/api/products/" + ID + ")(/price)?");
    private static final Pattern SALE = Pattern.compile("/api/sales/" + ID);
    private static final Pattern SALE_LINE = Pattern.compile("(/api/sales/" + ID + ")/lines(/" + ID + ")?");
    private static final Pattern SALE_END = Pattern.compile("(/api/sales/" + ID + ")/(complete|cancel|reopen|return|fiscal-receipt)");
    private static final Pattern SHIFT = Pattern.compile("(/api/shifts/" + ID + ")/(close|report|cash-counts)");
    /** The names the control log shows for the kinds of events the till reports. */
    private static final Map<String, String> EVENTS = Map.of("SIGN_IN", "Вход", "SIGN_OUT", "Изход",
            "PROGRAM_CLOSED", "Затворена програма", "FISCAL_REPORT", "Фискален отчет", "REPORT", "Пуснат отчет");

    private final ServicesStandIn store;

    TillSums(ServicesStandIn store) {
        this.store = store;
    }

    /** The computed answer to the call, or null when the store's own answer stands. */
    JsonNode answer(Call call) {
        String path = call.path();
        JsonNode body = call.body();
        boolean post = call.method().equals("POST");
        boolean change = call.method().equals("PUT") || call.method().equals("PATCH");
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        Matcher m;
        if (path.equals("/api/products/catalogue")) {
            ArrayNode articles = ServicesStandIn.JSON.createArrayNode();
            store.under("/api/products").forEach(p -> articles.add(store.get(p)));
            return ServicesStandIn.JSON.createObjectNode().set("articles", articles);
        }
        if (post && path.equals("/api/products")) {
            ObjectNode article = store.post(path, body.deepCopy());
            return priced(article.put("priceManual", article.hasNonNull("salePrice")).put("active", true));
        }
        if (change && (m = ARTICLE.matcher(path)).matches()) {
            ObjectNode article = store.need(m.group(1));
            if (m.group(2) == null) {
                article.setAll((ObjectNode) body);
            } else if (body.hasNonNull("manualSalePrice")) {
                article.put("priceManual", true).set("salePrice", body.get("manualSalePrice"));
            } else {
                article.put("priceManual", false).set("markupPercent", body.get("newMarkupPercent"));
            }
            return priced(article);
        }
        if (post && (path.equals("/api/cash-withdrawals") || path.equals("/api/cash-deposits"))) {
            ObjectNode move = body.deepCopy();
            JsonNode shift = openShift(move.path("registerId").asText());
            if (shift != null) move.set("shiftId", shift.get("id"));
            return store.post(path, move);
        }
        if (post && path.equals("/api/audit-events")) {
            ObjectNode event = body.deepCopy();
            String type = event.path("type").asText();
            return store.post(path, event.put("occurredAt", Instant.now().toString()).put("performedBy", by)
                    .put("typeLabel", EVENTS.getOrDefault(type, type)));
        }
        if (post && path.equals("/api/sales")) {
            ObjectNode sale = store.post(path, body.deepCopy());
            JsonNode shift = openShift(sale.path("registerId").asText());
            sale.put("status", "PENDING").put("cashierName", by).set("lastActivityAt", sale.get("createdAt"));
            if (shift != null) sale.set("shiftId", shift.get("id"));
            return view(path + "/" + sale.get("id").asText(), sale);
        }
        if ((m = SALE_LINE.matcher(path)).matches() && !call.method().equals("GET")) {
            ObjectNode sale = store.need(m.group(1)).put("lastActivityAt", Instant.now().toString());
            if (m.group(2) == null) {
                ObjectNode article = store.need("/api/products/" + body.path("articleId").asText());
                ObjectNode line = ServicesStandIn.JSON.createObjectNode().put("articleId", article.path("id").asText())
                        .put("articleName", body.path("articleNameOverride").asText(article.path("name").asText()))
                        .put("weighted", article.path("weighted").asBoolean())
                        .put("discountEligible", article.path("loyaltyDiscountEligible").asBoolean())
                        .put("removed", false);
                line.set("unitPrice", article.get("salePrice"));
                line.set("vatPercent", article.get("vatPercent"));
                line.set("clientLineId", body.get("clientLineId"));
                markdown(line, body.path("markdownCode").asText(null));
                store.post(path, line(line, body.path("quantity").decimalValue()));
            } else if (call.method().equals("DELETE")) {
                store.need(path).put("removed", true);
            } else {
                line(store.need(path), body.path("quantity").decimalValue());
            }
            return view(m.group(1), sale);
        }
        if ((post || change) && (m = SALE_END.matcher(path)).matches()) {
            ObjectNode sale = store.need(m.group(1));
            String now = Instant.now().toString();
            if (m.group(2).equals("complete")) {
                sale.put("status", "COMPLETED").put("completedAt", now).set("paymentMethod", body.get("paymentMethod"));
                if (body.path("payments").isArray()) sale.set("payments", body.get("payments"));
            } else if (m.group(2).equals("reopen")) {
                sale.put("status", body.path("park").asBoolean() ? "PARKED" : "PENDING");
            } else if (m.group(2).equals("return")) {
                JsonNode shift = openShift(body.path("registerId").asText());
                sale.put("status", "RETURNED").put("returnedAt", now).put("returnedBy", by)
                        .set("returnReason", body.get("reason"));
                if (shift != null) sale.set("returnShiftId", shift.get("id"));
            } else if (m.group(2).equals("fiscal-receipt")) {
                sale.setAll((ObjectNode) body);
            } else {
                sale.put("status", "CANCELLED").put("cancelledAt", now).put("cancelledBy", by)
                        .set("cancelReason", body.get("reason"));
            }
            return view(m.group(1), sale);
        }
        if (post && path.equals("/api/shifts")) {
            ObjectNode shift = body.deepCopy();
            return store.post(path, shift.put("status", "OPEN").put("openedBy", by).put("openedAt", Instant.now().toString()));
        }
        if (path.equals("/api/shifts/current")) {
            JsonNode shift = openShift(call.query().get("registerId"));
            if (shift == null) throw ServicesStandIn.notFound(path);
            return shift;
        }
        if ((m = SHIFT.matcher(path)).matches() && (post || m.group(2).equals("report"))) {
            ObjectNode report = report(m.group(1));
            if (m.group(2).equals("report")) return report;
            BigDecimal counted = body.path("countedCashAmount").decimalValue();
            BigDecimal expected = report.path("expectedCashAmount").decimalValue();
            String now = Instant.now().toString();
            if (m.group(2).equals("close")) {
                return store.need(m.group(1)).put("status", "CLOSED").put("closedBy", by).put("closedAt", now)
                        .put("countedCashAmount", counted).put("cashDifference", counted.subtract(expected));
            }
            ObjectNode count = ServicesStandIn.JSON.createObjectNode().put("countedAt", now).put("countedBy", by)
                    .put("expectedCashAmount", expected).put("countedCashAmount", counted)
                    .put("difference", counted.subtract(expected));
            store.post(path, count.set("note", body.get("note")));
            return report(m.group(1));
        }
        return null;
    }

    /** A stored resource as the services answer it: a sale with its lines and total. */
    JsonNode view(String path, JsonNode doc) {
        if (!SALE.matcher(path).matches() || !doc.isObject()) return doc;
        ObjectNode sale = doc.deepCopy();
        ArrayNode lines = sale.putArray("lines");
        BigDecimal total = BigDecimal.ZERO;
        for (String p : store.under(path + "/lines")) {
            JsonNode line = store.get(p);
            lines.add(line);
            if (!line.path("removed").asBoolean()) total = total.add(line.path("lineTotal").decimalValue());
        }
        // A discount on the bill: a percent of the lines or an amount, never above their sum.
        BigDecimal off = sale.hasNonNull("manualDiscountPercent") ? total.multiply(sale.get("manualDiscountPercent")
                .decimalValue()).movePointLeft(2).setScale(2, RoundingMode.HALF_UP)
                : sale.path("manualDiscountAmount").decimalValue().min(total);
        if (off.signum() > 0) sale.put("manualDiscountApplied", off).put("discountAmount", off);
        return sale.put("totalAmount", total.subtract(off));
    }

    /** Prices a line by the markdown sticker scanned for it, when one with that code is stored. */
    private void markdown(ObjectNode line, String code) {
        for (String p : store.under("/api/inventory/markdowns")) {
            JsonNode markdown = store.get(p);
            if (code != null && code.equals(markdown.path("stickerCode").asText())) {
                line.set("markdownPreviousPrice", line.get("unitPrice"));
                line.set("unitPrice", markdown.get("newPrice"));
                line.set("markdownId", markdown.get("id"));
            }
        }
    }

    /** The sale price from the purchase price and markup, unless set by hand; tax from the tax group. */
    private ObjectNode priced(ObjectNode article) {
        JsonNode tax = store.get("/api/tax-groups/" + article.path("taxGroupId").asText());
        if (tax != null) {
            article.set("taxGroupName", tax.get("name"));
            article.set("vatPercent", tax.get("vatPercent"));
        }
        if (!article.path("priceManual").asBoolean() && article.hasNonNull("purchasePrice")
                && article.hasNonNull("markupPercent")) {
            BigDecimal markup = article.get("markupPercent").decimalValue().add(BigDecimal.valueOf(100));
            article.put("salePrice", article.get("purchasePrice").decimalValue().multiply(markup).movePointLeft(2)
                    .setScale(2, RoundingMode.HALF_UP));
        }
        return article;
    }

    private static ObjectNode line(ObjectNode line, BigDecimal quantity) {
        return line.put("quantity", quantity).put("lineTotal",
                line.path("unitPrice").decimalValue().multiply(quantity).setScale(2, RoundingMode.HALF_UP));
    }

    private JsonNode openShift(String registerId) {
        JsonNode open = null;
        for (String p : store.under("/api/shifts")) {
            JsonNode shift = store.get(p);
            if (shift.path("status").asText().equals("OPEN") && shift.path("registerId").asText().equals(registerId)) {
                open = shift;
            }
        }
        return open;
    }

    /**
     * The shift with its sales and its returns by payment method, the cash taken out and put in, and the expected
     * cash.
     */
    private ObjectNode report(String path) {
        ObjectNode report = store.need(path).deepCopy();
        String id = report.path("id").asText();
        Map<String, BigDecimal> paid = new HashMap<>(), back = new HashMap<>();
        for (String p : store.under("/api/sales")) {
            JsonNode sale = view(p, store.get(p));
            String status = sale.path("status").asText();
            if (sale.path("shiftId").asText().equals(id) && (status.equals("COMPLETED") || status.equals("RETURNED"))) {
                byMethod(sale, paid);
            }
            if (sale.path("returnShiftId").asText().equals(id) && status.equals("RETURNED")) byMethod(sale, back);
        }
        BigDecimal out = moved("/api/cash-withdrawals", id);
        BigDecimal in = moved("/api/cash-deposits", id);
        BigDecimal cash = paid.getOrDefault("CASH", BigDecimal.ZERO).subtract(back.getOrDefault("CASH", BigDecimal.ZERO));
        ArrayNode counts = report.putArray("cashCounts");
        store.under(path + "/cash-counts").forEach(p -> counts.add(store.get(p)));
        return report.put("shiftId", id).put("cashSalesTotal", paid.getOrDefault("CASH", BigDecimal.ZERO))
                .put("cardSalesTotal", paid.getOrDefault("CARD", BigDecimal.ZERO))
                .put("voucherSalesTotal", paid.getOrDefault("VOUCHER", BigDecimal.ZERO))
                .put("cashReturnsTotal", back.getOrDefault("CASH", BigDecimal.ZERO))
                .put("cardReturnsTotal", back.getOrDefault("CARD", BigDecimal.ZERO))
                .put("voucherReturnsTotal", back.getOrDefault("VOUCHER", BigDecimal.ZERO))
                .put("cashWithdrawalsTotal", out).put("cashDepositsTotal", in)
                .put("expectedCashAmount", report.path("startingCashAmount").decimalValue().add(cash).subtract(out).add(in));
    }

    /** Adds the sale's payments, or its total under its one payment method, to the sums by method. */
    private static void byMethod(JsonNode sale, Map<String, BigDecimal> sums) {
        JsonNode parts = sale.path("payments");
        if (parts.isArray() && !parts.isEmpty()) {
            parts.forEach(part -> sums.merge(part.path("method").asText(), part.path("amount").decimalValue(), BigDecimal::add));
        } else {
            sums.merge(sale.path("paymentMethod").asText(), sale.path("totalAmount").decimalValue(), BigDecimal::add);
        }
    }

    private BigDecimal moved(String collection, String shiftId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (String p : store.under(collection)) {
            JsonNode move = store.get(p);
            // A cancelled payment's cash went back into the drawer.
            if (move.path("shiftId").asText().equals(shiftId) && !move.hasNonNull("cancelledAt")) {
                sum = sum.add(move.path("amount").decimalValue());
            }
        }
        return sum;
    }
}
