// Stands in for the traceability service over the data in ServicesStandIn's store: an article's lots are the lines
// of its booked deliveries, with their supplier and document; what left the shop (sales, write-offs, returns to the
// supplier) is taken from the soonest expiring lot first, so each lot shows where it went. The register lists what
// came in and what went to businesses, back to suppliers or was written off in a period; each view also as a PDF.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Traceability {

    private static final String TRACE = "/api/traceability";

    private final ServicesStandIn store;

    Traceability(ServicesStandIn store) {
        this.store = store;
    }

    JsonNode answer(Call call) {
        if (!call.method().equals("GET")) return null;
        String[] parts = call.path().split("/");
        if (call.path().matches(TRACE + "/articles/" + FoodSafety.ID)) return article(parts[4]);
        if (call.path().matches(TRACE + "/articles/" + FoodSafety.ID + "/pdf")) return articlePdf(article(parts[4]));
        if (call.path().matches(TRACE + "/lots/" + FoodSafety.ID)) return lot(parts[4], call.query());
        if (call.path().equals(TRACE + "/register")) return register(call.query().get("from"), call.query().get("to"));
        if (call.path().equals(TRACE + "/register/pdf")) return registerPdf(register(call.query().get("from"), call.query().get("to")));
        return null;
    }

    /** One lot being traced: its row and its events. */
    private record Lot(ObjectNode row, List<ObjectNode> events) {}

    private ObjectNode partner(String id) {
        return store.get("/api/partners/" + id) instanceof ObjectNode partner ? partner : ServicesStandIn.JSON.createObjectNode();
    }

    /** The article's lots from its booked deliveries, each outgoing move taken from them soonest expiring first;
     *  what found no lot is kept aside. */
    private Map<String, Lot> lots(String articleId, List<ObjectNode> aside) {
        Map<String, Lot> lots = new LinkedHashMap<>();
        List<ObjectNode> outs = new ArrayList<>();
        for (String p : store.under("/api/purchase-invoices")) {
            JsonNode invoice = store.get(p);
            if (!invoice.path("status").asText().equals("RESOLVED")) continue;
            for (JsonNode line : invoice.path("lines")) {
                if (!line.path("articleId").asText().equals(articleId)) continue;
                lots.put(line.path("id").asText(), delivered(invoice, line));
            }
        }
        for (String p : store.under("/api/sales")) {
            JsonNode sale = store.get(p);
            if (!sale.path("status").asText().equals("COMPLETED")) continue;
            for (String l : store.under(p + "/lines")) {
                JsonNode line = store.get(l);
                if (line.path("removed").asBoolean() || !line.path("articleId").asText().equals(articleId)) continue;
                boolean business = sale.hasNonNull("buyerName");
                ObjectNode event = event(sale.path("completedAt").asText(), "SALE", business ? "Продажба на фирма" : "Продажба",
                        line.path("quantity").decimalValue(), (business ? "Фактура към " + sale.get("buyerName").asText()
                                : "Касова бележка") + (sale.hasNonNull("fiscalReceiptNumber")
                                ? " № " + sale.get("fiscalReceiptNumber").asText() : ""),
                        sale.path("fiscalReceiptNumber").asText(null), sale.path("cashierName").asText(null),
                        sale.path("buyerName").asText(null));
                outs.add(event.put("saleId", sale.path("id").asText()).put("business", business));
            }
        }
        for (String p : store.under("/api/inventory/write-offs")) {
            JsonNode off = store.get(p);
            if (!off.path("articleId").asText().equals(articleId)) continue;
            outs.add(event(off.path("createdAt").asText(), "WRITE_OFF", "Брак", off.path("quantity").decimalValue(),
                    "Брак: " + off.path("reason").asText(""), off.path("protocolNumber").asText(null),
                    off.path("performedBy").asText(null),
                    StockReports.DISPOSALS.get(off.path("disposalMethod").asText()))
                    .put("batchId", off.path("batchId").asText(null))
                    .put("note", off.path("notes").asText(null)));
        }
        for (String p : store.under("/api/supplier-returns")) {
            JsonNode back = store.get(p);
            if (!back.path("status").asText().equals("CONFIRMED")) continue;
            for (JsonNode line : back.path("lines")) {
                if (!line.path("articleId").asText().equals(articleId)) continue;
                outs.add(event(back.path("confirmedAt").asText(), "SUPPLIER_RETURN", "Връщане към доставчик",
                        line.path("quantity").decimalValue(), "Върнато на " + back.path("supplierName").asText(),
                        back.path("protocolNumber").asText(null), back.path("confirmedBy").asText(null),
                        back.path("supplierName").asText(null)).put("batchId", line.path("batchId").asText(null)));
            }
        }
        outs.sort(Comparator.comparing(e -> e.path("at").asText()));
        List<Lot> order = new ArrayList<>(lots.values());
        order.sort(Comparator.comparing((Lot l) -> l.row().path("expiryDate").asText("9999"))
                .thenComparing(l -> l.row().path("deliveryDate").asText()));
        for (ObjectNode out : outs) {
            BigDecimal left = out.path("quantity").decimalValue();
            Lot named = lots.get(out.path("batchId").asText());
            for (Lot lot : named != null ? List.of(named) : order) {
                if (left.signum() <= 0) break;
                if (lot.row().path("deliveryDate").asText().compareTo(out.path("at").asText()) > 0) continue;
                BigDecimal taken = named != null ? left : left.min(lot.row().path("remaining").decimalValue());
                if (taken.signum() <= 0) continue;
                took(lot, out, taken);
                left = left.subtract(taken);
            }
            if (left.signum() > 0) aside.add(out.deepCopy().put("quantity", left));
        }
        for (Lot lot : lots.values()) {
            boolean left = lot.row().path("remaining").decimalValue().signum() > 0;
            lot.row().put("status", left ? "ACTIVE" : "DEPLETED").put("statusLabel", left ? "Налична" : "Изчерпана")
                    .put("movementCount", lot.events().size())
                    .put("lastMovementAt", lot.events().getLast().path("at").asText());
        }
        return lots;
    }

    /** What the shop holds of the article: what its lots still hold, less what left without a lot. */
    BigDecimal onHand(String articleId) {
        List<ObjectNode> aside = new ArrayList<>();
        BigDecimal held = BigDecimal.ZERO;
        for (Lot lot : lots(articleId, aside).values()) held = held.add(lot.row().path("remaining").decimalValue());
        for (ObjectNode out : aside) held = held.subtract(out.path("quantity").decimalValue());
        return held;
    }

    /** A lot of a delivered line, with where it came from. */
    private Lot delivered(JsonNode invoice, JsonNode line) {
        ObjectNode supplier = partner(invoice.path("supplierId").asText());
        ObjectNode row = ServicesStandIn.JSON.createObjectNode().put("batchId", line.path("id").asText())
                .put("batchNumber", line.path("batchNumber").asText(null))
                .put("supplierLot", line.path("supplierLot").asText(null))
                .put("locationId", invoice.path("locationId").asText(null))
                .put("locationName", store.get("/api/inventory/locations/" + invoice.path("locationId").asText()) instanceof ObjectNode
                        place ? place.path("name").asText(null) : null).put("origin", "DELIVERY")
                .put("originLabel", "Доставка").put("expiryDate", line.path("expiryDate").asText(null))
                .put("deliveryDate", invoice.path("resolvedAt").asText());
        row.set("unitCost", line.get("unitPriceExclVat"));
        BigDecimal received = line.path("quantity").decimalValue();
        row.put("received", received).put("remaining", received);
        for (String field : List.of("sold", "soldToBusinesses", "writtenOff", "returnedToSupplier", "transferredOut",
                "consumedInProduction", "stockTakeSurplus", "stockTakeShortage")) {
            row.put(field, BigDecimal.ZERO);
        }
        ObjectNode source = row.putObject("source").put("kind", "DELIVERY")
                .put("label", "Фактура" + (invoice.hasNonNull("invoiceNumber") ? " № " + invoice.get("invoiceNumber").asText() : ""))
                .put("purchaseInvoiceId", invoice.path("id").asText()).put("purchaseLineId", line.path("id").asText())
                .put("documentType", invoice.path("documentType").asText("INVOICE"))
                .put("documentNumber", invoice.path("invoiceNumber").asText(null))
                .put("documentDate", invoice.path("invoiceDate").asText(null))
                .put("deliveryDate", invoice.path("resolvedAt").asText().substring(0, 10))
                .put("bookedInAt", invoice.path("resolvedAt").asText())
                .put("supplierId", invoice.path("supplierId").asText(null))
                .put("supplierName", invoice.path("supplierName").asText(supplier.path("name").asText(null)))
                .put("supplierEik", supplier.path("eik").asText(null)).put("supplierAddress", supplier.path("address").asText(null))
                .put("supplierFoodAgencyNumber", supplier.path("foodAgencyNumber").asText(null))
                .put("matchedByBatchNumber", false);
        for (String field : List.of("producerName", "producerLocation", "countryOfOrigin")) source.set(field, line.get(field));
        if (line.hasNonNull("receivedTemperature") || line.hasNonNull("packagingOk") || line.hasNonNull("labelOk")) {
            // The control on the spot as the delivery's line recorded it.
            ObjectNode control = source.putObject("control").put("acceptedBy", invoice.path("resolvedBy").asText(null))
                    .put("acceptedAt", invoice.path("resolvedAt").asText(null)).put("note", line.path("controlNote").asText(null));
            for (String field : List.of("receivedTemperature", "packagingOk", "labelOk", "accompanyingDocument")) {
                control.set(field, line.get(field));
            }
        }
        List<ObjectNode> events = new ArrayList<>();
        events.add(event(invoice.path("resolvedAt").asText(), "DELIVERY", "Доставка", received,
                "Доставка от " + source.path("supplierName").asText() + ", документ " + source.path("documentNumber").asText("-"),
                invoice.path("invoiceNumber").asText(null), invoice.path("resolvedBy").asText(null),
                source.path("supplierName").asText(null)));
        return new Lot(row, events);
    }

    private static ObjectNode event(String at, String type, String label, BigDecimal quantity, String text,
                                    String reference, String by, String counterparty) {
        return ServicesStandIn.JSON.createObjectNode().put("at", at).put("type", type).put("typeLabel", label)
                .put("quantity", quantity).put("label", text).put("reference", reference).put("performedBy", by)
                .put("counterparty", counterparty);
    }

    /** Takes the quantity of the outgoing move from the lot. */
    private static void took(Lot lot, ObjectNode out, BigDecimal taken) {
        ObjectNode row = lot.row();
        String field = switch (out.path("type").asText()) {
            case "SALE" -> "sold";
            case "WRITE_OFF" -> "writtenOff";
            default -> "returnedToSupplier";
        };
        row.put(field, row.get(field).decimalValue().add(taken));
        if (out.path("business").asBoolean()) row.put("soldToBusinesses", row.get("soldToBusinesses").decimalValue().add(taken));
        row.put("remaining", row.get("remaining").decimalValue().subtract(taken));
        ObjectNode share = out.withArray("lots").addObject().put("batchId", row.path("batchId").asText())
                .put("batchNumber", row.path("batchNumber").asText(null)).put("supplierLot", row.path("supplierLot").asText(null))
                .put("expiryDate", row.path("expiryDate").asText(null)).put("quantity", taken);
        ObjectNode event = out.deepCopy().put("quantity", taken.negate());
        event.putArray("lots").add(share);
        lot.events().add(event);
    }

    private ObjectNode article(String articleId) {
        JsonNode article = store.need("/api/products/" + articleId);
        List<ObjectNode> aside = new ArrayList<>();
        Map<String, Lot> lots = lots(articleId, aside);
        ObjectNode trace = ServicesStandIn.JSON.createObjectNode().put("articleId", articleId)
                .put("articleName", article.path("name").asText()).put("unit", article.path("unitOfMeasure").asText(null))
                .put("generatedAt", Instant.now().toString());
        ArrayNode rows = trace.putArray("lots");
        lots.values().forEach(lot -> rows.add(lot.row()));
        ArrayNode business = trace.putArray("businessSales"), offs = trace.putArray("writeOffs"),
                returns = trace.putArray("returns");
        List<ObjectNode> moves = new ArrayList<>();
        lots.values().forEach(lot -> moves.addAll(lot.events()));
        moves.sort(Comparator.comparing(e -> e.path("at").asText()));
        for (ObjectNode move : moves) {
            JsonNode share = move.path("lots").path(0);
            switch (move.path("type").asText()) {
                case "SALE" -> {
                    if (!move.path("business").asBoolean()) continue;
                    JsonNode sale = store.get("/api/sales/" + move.path("saleId").asText());
                    ObjectNode row = business.addObject().put("saleId", move.path("saleId").asText())
                            .put("soldAt", move.path("at").asText()).put("label", move.path("label").asText())
                            .put("status", sale.path("status").asText()).put("buyerName", sale.path("buyerName").asText(null))
                            .put("buyerIdNumber", sale.path("buyerIdNumber").asText(null))
                            .put("buyerVatNumber", sale.path("buyerVatNumber").asText(null))
                            .put("buyerAddress", sale.path("buyerAddress").asText(null))
                            .put("quantity", move.path("quantity").decimalValue().negate());
                    row.putArray("lots").add(share);
                }
                case "WRITE_OFF" -> offs.addObject().put("at", move.path("at").asText())
                        .put("quantity", move.path("quantity").decimalValue().negate()).put("reason", move.path("label").asText())
                        .put("reference", move.path("reference").asText(null)).put("notes", move.path("note").asText(null))
                        .put("performedBy", move.path("performedBy").asText(null))
                        .put("batchNumber", share.path("batchNumber").asText(null))
                        .put("expiryDate", share.path("expiryDate").asText(null)).set("batchId", share.get("batchId"));
                case "SUPPLIER_RETURN" -> returns.addObject().put("confirmedAt", move.path("at").asText())
                        .put("protocolNumber", move.path("reference").asText(null))
                        .put("supplierName", move.path("counterparty").asText(null))
                        .put("quantity", move.path("quantity").decimalValue().negate()).set("batchId", share.get("batchId"));
                default -> { }
            }
        }
        ObjectNode untraceable = trace.putObject("untraceable");
        ArrayNode backorders = untraceable.putArray("backorderSales");
        untraceable.putArray("anonymousReturns");
        for (ObjectNode out : aside) {
            backorders.addObject().put("quantity", out.path("quantity").decimalValue()).put("firstAt", out.path("at").asText())
                    .put("lastAt", out.path("at").asText()).put("settled", BigDecimal.ZERO)
                    .put("open", out.path("quantity").decimalValue());
        }
        ArrayNode warnings = trace.putArray("warnings");
        if (!aside.isEmpty()) warnings.add("Част от изписаното не е намерило партида - продадено е преди доставката.");
        return trace;
    }

    /** A lot's events, a page at a time, newest first. */
    private ObjectNode lot(String batchId, Map<String, String> query) {
        String articleId = query.get("articleId");
        if (articleId == null) {
            for (String p : store.under("/api/purchase-invoices")) {
                for (JsonNode line : store.get(p).path("lines")) {
                    if (line.path("id").asText().equals(batchId)) articleId = line.path("articleId").asText();
                }
            }
        }
        Lot lot = articleId == null ? null : lots(articleId, new ArrayList<>()).get(batchId);
        if (lot == null) throw ServicesStandIn.notFound(TRACE + "/lots/" + batchId);
        List<ObjectNode> events = new ArrayList<>(lot.events().reversed());
        int page = Integer.parseInt(query.getOrDefault("page", "0")), size = Integer.parseInt(query.getOrDefault("size", "50"));
        ObjectNode out = ServicesStandIn.JSON.createObjectNode().put("batchId", batchId).put("articleId", articleId)
                .put("batchNumber", lot.row().path("batchNumber").asText(null));
        ArrayNode shown = out.putArray("events");
        for (int i = page * size; i < Math.min(events.size(), (page + 1) * size); i++) {
            ObjectNode event = events.get(i).deepCopy();
            event.remove(List.of("lots", "business", "batchId"));
            shown.add(event);
        }
        return out.put("hasMore", (page + 1) * size < events.size()).put("totalEvents", events.size()).put("page", page);
    }

    /** What came in and what went to businesses, back to suppliers or was written off in the period. */
    private ObjectNode register(String from, String to) {
        String start = from == null ? "0000" : from, end = to == null ? "9999" : to;
        ObjectNode register = ServicesStandIn.JSON.createObjectNode().put("from", from).put("to", to)
                .put("generatedAt", Instant.now().toString());
        JsonNode company = store.get("/api/company-profile");
        ObjectNode firm = register.putObject("company");
        if (company != null) {
            firm.put("name", company.path("name").asText(null)).put("eik", company.path("eik").asText(null))
                    .put("address", company.path("address").asText(null))
                    .put("foodAgencyNumber", company.path("foodAgencyNumber").asText(null));
        }
        ArrayNode incoming = register.putArray("incoming"), outgoing = register.putArray("outgoing");
        List<String> articles = new ArrayList<>();
        for (String p : store.under("/api/purchase-invoices")) {
            JsonNode invoice = store.get(p);
            if (!invoice.path("status").asText().equals("RESOLVED")) continue;
            String day = invoice.path("resolvedAt").asText().substring(0, 10);
            for (JsonNode line : invoice.path("lines")) {
                if (!articles.contains(line.path("articleId").asText())) articles.add(line.path("articleId").asText());
                if (day.compareTo(start) < 0 || day.compareTo(end) > 0) continue;
                JsonNode source = delivered(invoice, line).row().path("source");
                ObjectNode row = incoming.addObject().put("date", day).put("documentLabel", "Фактура")
                        .put("articleId", line.path("articleId").asText()).put("articleName", line.path("articleName").asText())
                        .put("quantity", line.path("quantity").decimalValue())
                        .put("batchNumber", line.path("batchNumber").asText(null))
                        .put("supplierLot", line.path("supplierLot").asText(null))
                        .put("expiryDate", line.path("expiryDate").asText(null))
                        .put("inventoryBatchId", line.path("id").asText());
                for (String field : List.of("documentType", "documentNumber", "documentDate", "purchaseInvoiceId",
                        "supplierId", "supplierName", "supplierEik", "supplierAddress", "supplierFoodAgencyNumber",
                        "producerName", "countryOfOrigin", "control")) {
                    row.set(field, source.get(field));
                }
            }
        }
        for (String articleId : articles) {
            JsonNode article = store.get("/api/products/" + articleId);
            for (Lot lot : lots(articleId, new ArrayList<>()).values()) {
                for (ObjectNode event : lot.events()) {
                    String day = event.path("at").asText().substring(0, 10);
                    boolean business = event.path("business").asBoolean();
                    if (!business && !List.of("SUPPLIER_RETURN", "WRITE_OFF").contains(event.path("type").asText())
                            || day.compareTo(start) < 0 || day.compareTo(end) > 0) continue;
                    JsonNode sale = business ? store.get("/api/sales/" + event.path("saleId").asText()) : null;
                    ObjectNode row = outgoing.addObject().put("at", event.path("at").asText())
                            .put("kind", event.path("type").asText()).put("kindLabel", event.path("typeLabel").asText())
                            .put("document", event.path("label").asText())
                            .put("recipientName", event.path("counterparty").asText(null))
                            .put("recipientEik", sale == null ? null : sale.path("buyerIdNumber").asText(null))
                            .put("recipientAddress", sale == null ? null : sale.path("buyerAddress").asText(null))
                            .put("articleId", articleId).put("articleName", article.path("name").asText())
                            .put("quantity", event.path("quantity").decimalValue().negate())
                            .put("note", event.path("note").asText(null));
                    row.set("lots", event.path("lots"));
                }
            }
        }
        register.putArray("manualLegacyEntries");
        ArrayNode warnings = register.putArray("warnings");
        if (company == null) warnings.add("Данните за фирмата не са попълнени.");
        return register;
    }

    private static String text(JsonNode node, String field) {
        return node.path(field).asText("-");
    }

    private static BinaryNode articlePdf(ObjectNode trace) {
        List<String> lines = new ArrayList<>();
        for (JsonNode lot : trace.path("lots")) {
            lines.add("Партида " + text(lot, "batchNumber") + ", годна до " + text(lot, "expiryDate") + ", доставена "
                    + text(lot, "deliveryDate") + " от " + text(lot.path("source"), "supplierName") + ", документ "
                    + text(lot.path("source"), "documentNumber") + ": получено " + text(lot, "received") + ", продадено "
                    + text(lot, "sold") + ", брак " + text(lot, "writtenOff") + ", остатък " + text(lot, "remaining"));
        }
        return BinaryNode.valueOf(FoodSafety.pdf("Проследимост: " + trace.path("articleName").asText(), lines));
    }

    private static BinaryNode registerPdf(ObjectNode register) {
        List<String> lines = new ArrayList<>(List.of("Входящи:"));
        for (JsonNode row : register.path("incoming")) {
            lines.add(text(row, "date") + " " + text(row, "articleName") + " " + text(row, "quantity") + ", партида "
                    + text(row, "batchNumber") + ", " + text(row, "supplierName") + ", документ " + text(row, "documentNumber"));
        }
        lines.add("Изходящи:");
        for (JsonNode row : register.path("outgoing")) {
            lines.add(text(row, "at") + " " + text(row, "kindLabel") + " " + text(row, "articleName") + " "
                    + text(row, "quantity") + " - " + text(row, "recipientName"));
        }
        return BinaryNode.valueOf(FoodSafety.pdf("Регистър на проследимостта " + text(register, "from") + " - "
                + text(register, "to"), lines));
    }
}
