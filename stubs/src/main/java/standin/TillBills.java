// Stands in for what the sales and shift services work out for a sale's invoice, UNP, fiscal state, discounts and
// parked bills, over the data in ServicesStandIn's store: a bill's discount, parking and cancelled payment; the
// parked bills; the sales waiting on a fiscal receipt; the invoice and its PDF; the UNP; a shift's Z record and its
// sums by operator; the sales looked up by id; the last sale of each article; an article merge in the sales.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import standin.ServicesStandIn.Call;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TillBills implements ServicesStandIn.Part {

    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final Pattern SALE_ACTION = Pattern.compile("(/api/sales/" + ID + ")/(discount|park|cancel-payment|"
            + "invoice|invoice\\.pdf|unp|fiscal-state)");
    private static final Pattern SHIFT_ACTION = Pattern.compile("(/api/shifts/(" + ID + "))/(fiscal-z|operators)");
    private static final String[] METHODS = {"CASH", "CARD", "VOUCHER"};

    private final ServicesStandIn store;
    private final TillSums sums;

    TillBills(ServicesStandIn store) {
        this.store = store;
        this.sums = new TillSums(store);
    }

    @Override
    public JsonNode answer(Call call) {
        String path = call.path();
        JsonNode body = call.body();
        String method = call.method();
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        String now = Instant.now().toString();
        Matcher m;
        if (method.equals("GET") && path.startsWith("/api/sales/parked")) {
            long hours = Long.parseLong(call.query().getOrDefault("olderThanHours", "0"));
            String register = call.query().get("registerId");
            ArrayNode parked = ServicesStandIn.JSON.createArrayNode();
            for (String p : store.under("/api/sales")) {
                JsonNode sale = store.get(p);
                if (sale.path("status").asText().equals("PARKED")
                        && (register == null || sale.path("registerId").asText().equals(register))
                        && (!path.endsWith("/stale") || Instant.parse(sale.path("parkedAt").asText())
                        .isBefore(Instant.now().minus(Duration.ofHours(hours))))) {
                    parked.add(sums.view(p, sale));
                }
            }
            return parked;
        }
        if (method.equals("GET") && path.equals("/api/sales/fiscal-pending")) {
            ArrayNode waiting = ServicesStandIn.JSON.createArrayNode();
            for (String p : store.under("/api/sales")) {
                JsonNode sale = sums.view(p, store.get(p));
                if (sale.path("fiscalPending").asBoolean()
                        && sale.path("registerId").asText().equals(call.query().get("registerId"))) {
                    waiting.addObject().put("saleId", sale.path("id").asText())
                            .put("completedAt", sale.path("completedAt").asText(null))
                            .put("totalAmount", sale.path("totalAmount").decimalValue())
                            .put("receiptNumber", sale.path("receiptNumber").asText(null));
                }
            }
            return waiting;
        }
        if (method.equals("GET") && path.equals("/api/sales/capabilities")) {
            // The stand-in prices a line by its markdown sticker (TillSums).
            return ServicesStandIn.JSON.createObjectNode().put("markdowns", true);
        }
        if (method.equals("GET") && path.equals("/api/sales/articles/last-sold")) {
            ObjectNode last = ServicesStandIn.JSON.createObjectNode();
            for (String p : store.under("/api/sales")) {
                JsonNode sale = sums.view(p, store.get(p));
                if (!sale.path("status").asText().equals("COMPLETED")) continue;
                for (JsonNode line : sale.path("lines")) {
                    String article = line.path("articleId").asText(), at = sale.path("completedAt").asText();
                    if (!line.path("removed").asBoolean() && (!last.has(article)
                            || Instant.parse(last.get(article).asText()).isBefore(Instant.parse(at)))) {
                        last.put(article, at);
                    }
                }
            }
            return last;
        }
        if (method.equals("POST") && path.equals("/api/sales/lookup")) {
            ArrayNode headers = ServicesStandIn.JSON.createArrayNode();
            for (JsonNode id : body.path("ids")) {
                JsonNode sale = store.get("/api/sales/" + id.asText());
                if (sale == null) continue;
                ObjectNode header = (ObjectNode) sums.view("/api/sales/" + id.asText(), sale);
                JsonNode register = store.get("/api/registers/" + sale.path("registerId").asText());
                if (register != null) {
                    header.set("registerName", register.get("name"));
                    header.set("locationId", register.get("locationId"));
                }
                header.remove("lines");
                headers.add(header);
            }
            return headers;
        }
        if (method.equals("POST") && path.equals("/api/sales/article-merges")) {
            int moved = 0;
            for (String p : store.under("/api/sales")) {
                for (String l : store.under(p + "/lines")) {
                    ObjectNode line = store.need(l);
                    if (line.path("articleId").asText().equals(body.path("mergedId").asText())) {
                        line.put("articleId", body.path("keepId").asText());
                        moved++;
                    }
                }
            }
            ObjectNode result = ServicesStandIn.JSON.createObjectNode();
            result.putObject("moved").put("saleLines", moved);
            return result;
        }
        if ((m = SALE_ACTION.matcher(path)).matches()) {
            ObjectNode sale = store.need(m.group(1));
            switch (m.group(2)) {
                case "discount" -> {
                    if (method.equals("DELETE")) {
                        for (String field : new String[]{"manualDiscountPercent", "manualDiscountAmount",
                                "manualDiscountReason", "manualDiscountBy"}) sale.remove(field);
                    } else {
                        pending(sale);
                        sale.put("manualDiscountBy", body.path("requestedBy").asText(by));
                        sale.set("manualDiscountPercent", body.get("percent"));
                        sale.set("manualDiscountAmount", body.get("amount"));
                        sale.set("manualDiscountReason", body.get("reason"));
                    }
                }
                case "park" -> {
                    pending(sale).put("status", "PARKED").put("parkedAt", now).put("parkedBy", by)
                            .put("parkedLabel", body.path("clearLabel").asBoolean() ? null : body.path("label").asText(null));
                }
                case "cancel-payment" -> pending(sale).withArray("cancelledPayments").add(body);
                case "invoice" -> {
                    if (sale.hasNonNull("invoiceNumber")) {
                        throw new ServicesStandIn.Refusal(409, "Бонът вече е фактуриран с № "
                                + sale.get("invoiceNumber").asText() + ".");
                    }
                    long issued = store.under("/api/sales").stream().filter(p -> store.get(p).hasNonNull("invoiceNumber")).count();
                    JsonNode partner = store.get("/api/partners/" + body.path("partnerId").asText());
                    sale.put("invoiceNumber", String.format("%010d", issued + 1)).put("invoiceIssuedAt", now)
                            .put("buyerPartnerId", body.path("partnerId").asText(null))
                            .put("buyerName", body.path("name").asText(partner == null ? null : partner.path("name").asText(null)))
                            .put("buyerReceiver", body.path("receiver").asText(null))
                            .put("buyerIdType", body.path("idType").asText(null))
                            .put("buyerIdNumber", body.path("idNumber").asText(null))
                            .put("buyerVatNumber", body.path("vatNumber").asText(null))
                            .put("buyerAddress", body.path("address").asText(null));
                }
                case "invoice.pdf" -> {
                    if (!sale.hasNonNull("invoiceNumber")) throw ServicesStandIn.notFound(path);
                    return BinaryNode.valueOf(invoicePdf(sums.view(m.group(1), sale)));
                }
                case "unp" -> {
                    if (!sale.hasNonNull("unp")) {
                        String serial = body.path("fiscalDeviceSerial").asText();
                        long next = Math.max(body.path("lastElsewhere").asLong(0), body.path("deviceFloor").asLong(0));
                        for (String p : store.under("/api/sales")) {
                            String unp = store.get(p).path("unp").asText("");
                            if (unp.startsWith(serial + "-")) next = Math.max(next, Long.parseLong(unp.substring(unp.lastIndexOf('-') + 1)));
                        }
                        sale.put("unp", String.format("%s-%04d-%07d", serial,
                                Integer.parseInt(body.path("fiscalOperatorCode").asText("1")), next + 1));
                        sale.put("fiscalDeviceSerial", serial);
                    }
                }
                default -> {
                    // fiscal-state: a sale waits on its receipt; lifted, its money goes to its register's open shift.
                    JsonNode shift = null;
                    for (String p : store.under("/api/shifts")) {
                        JsonNode one = store.get(p);
                        if (one.path("status").asText().equals("OPEN")
                                && one.path("registerId").asText().equals(sale.path("registerId").asText())) shift = one;
                    }
                    boolean pending = body.path("pending").asBoolean() || shift == null;
                    sale.put("fiscalPending", pending);
                    if (!pending) sale.set("moneyShiftId", shift.get("id"));
                    ObjectNode state = ServicesStandIn.JSON.createObjectNode().put("saleId", sale.path("id").asText())
                            .put("pending", pending);
                    return state.set("moneyShiftId", sale.get("moneyShiftId"));
                }
            }
            return sums.view(m.group(1), sale.put("lastActivityAt", now));
        }
        if ((m = SHIFT_ACTION.matcher(path)).matches()) {
            ObjectNode shift = store.need(m.group(1));
            if (m.group(3).equals("fiscal-z") && method.equals("POST")) {
                shift.set("fiscalZNumber", body.get("zNumber"));
                shift.set("fiscalZAt", body.get("zAt"));
                shift.set("fiscalDeviceSerial", body.get("deviceSerial"));
                ObjectNode z = ServicesStandIn.JSON.createObjectNode().put("shiftId", m.group(2));
                z.set("fiscalZNumber", shift.get("fiscalZNumber"));
                z.set("fiscalZAt", shift.get("fiscalZAt"));
                return z.set("fiscalDeviceSerial", shift.get("fiscalDeviceSerial"));
            }
            if (m.group(3).equals("operators") && method.equals("GET")) return operators(shift, m.group(2));
        }
        return null;
    }

    /** The sale, refused unless it is an open bill. */
    private static ObjectNode pending(ObjectNode sale) {
        if (!sale.path("status").asText().equals("PENDING")) {
            throw new ServicesStandIn.Refusal(409, "Сметката не е отворена.");
        }
        return sale;
    }

    /** The shift's sales and returns by cashier and payment method, and their sum. */
    private ObjectNode operators(JsonNode shift, String id) {
        Map<String, ObjectNode> rows = new LinkedHashMap<>();
        ObjectNode total = row("Общо");
        for (String p : store.under("/api/sales")) {
            JsonNode sale = sums.view(p, store.get(p));
            String status = sale.path("status").asText();
            boolean sold = sale.path("shiftId").asText().equals(id) && (status.equals("COMPLETED") || status.equals("RETURNED"));
            boolean back = sale.path("returnShiftId").asText().equals(id) && status.equals("RETURNED");
            if (!sold && !back) continue;
            ObjectNode row = rows.computeIfAbsent(sale.path("cashierName").asText(), TillBills::row);
            for (ObjectNode into : new ObjectNode[]{row, total}) {
                if (sold) {
                    into.put("bills", into.path("bills").asInt() + 1);
                    add(into, "Sales", sale, BigDecimal.ONE);
                    if (sale.path("fiscalReceiptNumber").asText("").isEmpty()) {
                        into.put("nonFiscalCount", into.path("nonFiscalCount").asInt() + 1).put("nonFiscalTotal",
                                into.path("nonFiscalTotal").decimalValue().add(sale.path("totalAmount").decimalValue()));
                    }
                }
                if (back) add(into, "Returns", sale, BigDecimal.ONE.negate());
            }
        }
        ObjectNode report = ServicesStandIn.JSON.createObjectNode();
        report.put("from", shift.path("openedAt").asText().substring(0, 10));
        report.put("to", shift.path("closedAt").asText(Instant.now().toString()).substring(0, 10));
        report.put("shifts", 1).put("openShifts", shift.path("status").asText().equals("OPEN") ? 1 : 0);
        report.putArray("operators").addAll(rows.values());
        return report.set("total", total);
    }

    private static ObjectNode row(String operator) {
        ObjectNode row = ServicesStandIn.JSON.createObjectNode().put("operator", operator).put("bills", 0)
                .put("net", BigDecimal.ZERO).put("nonFiscalCount", 0).put("nonFiscalTotal", BigDecimal.ZERO);
        for (String method : METHODS) {
            row.put(method.toLowerCase() + "Sales", BigDecimal.ZERO).put(method.toLowerCase() + "Returns", BigDecimal.ZERO);
        }
        return row;
    }

    /** Adds the sale's payments to the row's sales or returns by method, and to its net with the sign. */
    private static void add(ObjectNode row, String kind, JsonNode sale, BigDecimal sign) {
        JsonNode parts = sale.path("payments");
        Map<String, BigDecimal> paid = new LinkedHashMap<>();
        if (parts.isArray() && !parts.isEmpty()) {
            parts.forEach(part -> paid.merge(part.path("method").asText(), part.path("amount").decimalValue(), BigDecimal::add));
        } else {
            paid.put(sale.path("paymentMethod").asText("CASH"), sale.path("totalAmount").decimalValue());
        }
        paid.forEach((method, amount) -> {
            String field = method.toLowerCase() + kind;
            if (row.has(field)) row.put(field, row.path(field).decimalValue().add(amount));
            row.put("net", row.path("net").decimalValue().add(amount.multiply(sign)));
        });
    }

    /** The invoice of a sale as a PDF: number, date, buyer, lines and total. */
    private static byte[] invoicePdf(JsonNode sale) {
        try {
            String fontFile = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
            BaseFont base = new File(fontFile).isFile() ? BaseFont.createFont(fontFile, BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
                    : BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
            Font font = new Font(base, 10f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Document document = new Document();
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph("Фактура № " + sale.path("invoiceNumber").asText() + " от "
                    + sale.path("invoiceIssuedAt").asText().substring(0, 10), new Font(base, 14f, Font.BOLD)));
            document.add(new Paragraph("Получател: " + sale.path("buyerName").asText("") + ", ЕИК "
                    + sale.path("buyerIdNumber").asText("") + ", " + sale.path("buyerAddress").asText(""), font));
            for (JsonNode line : sale.path("lines")) {
                if (line.path("removed").asBoolean()) continue;
                document.add(new Paragraph(line.path("articleName").asText() + "  " + line.path("quantity").asText()
                        + " x " + line.path("unitPrice").asText() + " = " + line.path("lineTotal").asText(), font));
            }
            document.add(new Paragraph("Общо: " + sale.path("totalAmount").asText() + " €", new Font(base, 12f, Font.BOLD)));
            document.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
