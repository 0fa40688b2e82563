// Stands in for the AI service that reads invoices from photos. No model can be had here: the photo is read for
// real with ZXing, and a QR code in it carries the invoice as JSON:
//   {"supplier":"…","eik":"…","number":"…","date":"2026-12-12",
//    "lines":[{"barcode":"…","name":"…","quantity":10,"price":0.95,"vat":20}]}
// (price without VAT). The draft is matched against the stored suppliers and articles; a photo without a readable
// code is kept FAILED with a message. Approving makes the delivery (purchase invoice) through BackOffice.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import standin.ServicesStandIn.Call;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AiScans {

    private static final String SCANS = "/api/ai/scans";
    private static final Pattern ACTION = Pattern.compile(SCANS + "/([^/]+)/(approve|reject)");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final ServicesStandIn store;
    private final BackOffice office;

    AiScans(ServicesStandIn store) {
        this.store = store;
        this.office = new BackOffice(store);
    }

    JsonNode answer(Call call) {
        String path = call.path();
        boolean get = call.method().equals("GET");
        if (get && path.equals("/api/ai/status")) return status();
        if (get && path.equals("/api/ai/barcode-search")) return barcodes(call.query());
        if (get && path.equals(SCANS)) {
            store.collection(SCANS);
            ArrayNode list = ServicesStandIn.JSON.createArrayNode();
            String status = call.query().get("status");
            for (String p : store.under(SCANS)) {
                if (status == null || store.get(p).path("status").asText().equals(status)) list.add(store.get(p));
            }
            return list;
        }
        if (call.method().equals("POST") && path.equals(SCANS)) return read(call);
        Matcher m = ACTION.matcher(path);
        if (call.method().equals("POST") && m.matches()) {
            ObjectNode scan = store.need(SCANS + "/" + m.group(1));
            if (!scan.path("status").asText().equals("RECOGNIZED")) {
                throw new ServicesStandIn.Refusal(409, "Документът вече е " + scan.path("status").asText() + ".");
            }
            if (m.group(2).equals("reject")) {
                return scan.put("status", "REJECTED").put("note", call.body().path("reason").asText(null));
            }
            return approve(scan, call);
        }
        return null;
    }

    private ObjectNode status() {
        String month = LocalDate.now().toString().substring(0, 7);
        long scans = store.under(SCANS).stream()
                .filter(p -> store.get(p).path("scannedAt").asText().startsWith(month)).count();
        return ServicesStandIn.JSON.createObjectNode().put("mode", "QR").put("configured", true)
                .put("model", "ZXing QR").put("scansThisMonth", scans).put("monthlyScanLimit", 0)
                .put("message", "Чете QR кода с данните на фактурата от снимката.").put("pageCheckLimit", 0);
    }

    /** Reads the photo's QR code into a draft, or keeps the scan FAILED with why. */
    private ObjectNode read(Call call) {
        JsonNode file = call.body().path("file");
        ObjectNode scan = ServicesStandIn.JSON.createObjectNode().put("scannedAt", Instant.now().toString())
                .put("scannedBy", call.user().path("fullName").asText())
                .put("source", call.body().path("source").asText("PHOTO")).put("provider", "stand-in")
                .put("model", "ZXing QR").put("originalName", file.path("fileName").asText(null)).put("pageNo", 1)
                .put("edited", false);
        try {
            String text = qr(file.path("bytes").binaryValue());
            JsonNode invoice;
            try {
                invoice = ServicesStandIn.JSON.readTree(text);
            } catch (IOException e) {
                throw new IOException("QR кодът на снимката не носи фактура.");
            }
            scan.set("draft", draft(invoice));
            scan.put("status", "RECOGNIZED");
        } catch (ReaderException e) {
            scan.put("status", "FAILED").put("error", "На снимката няма четим QR код с фактура.");
        } catch (IOException | RuntimeException e) {
            scan.put("status", "FAILED").put("error", e.getMessage());
        }
        ObjectNode stored = store.post(SCANS, scan);
        stored.putArray("pages").addObject().put("scanId", stored.path("id").asText()).put("pageNo", 1)
                .put("originalName", stored.path("originalName").asText(null)).put("hasImage", true);
        return stored;
    }

    private static String qr(byte[] photo) throws IOException, ReaderException {
        BufferedImage image = photo == null ? null : ImageIO.read(new ByteArrayInputStream(photo));
        if (image == null) throw new IOException("Файлът не е снимка.");
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        try {
            return new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, true)).getText();
        } catch (ReaderException e) {
            // A code drawn straight onto the picture (a screenshot, a printed page scanned flat) reads as a pure one.
            return new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        }
    }

    /** The invoice as read, its supplier and lines matched to the stored cards. */
    private ObjectNode draft(JsonNode read) {
        ObjectNode draft = ServicesStandIn.JSON.createObjectNode().put("supplierName", read.path("supplier").asText(null))
                .put("supplierEik", read.path("eik").asText(null)).put("invoiceNumber", read.path("number").asText(null))
                .put("invoiceDate", read.path("date").asText(null)).put("deliveryDate", read.path("date").asText(null))
                .put("currency", "EUR").put("documentType", "INVOICE").put("confidence", "high");
        ArrayNode suppliers = draft.putArray("supplierCandidates");
        for (String p : store.under("/api/partners")) {
            JsonNode partner = store.get(p);
            boolean same = partner.path("eik").asText().equals(read.path("eik").asText("-"))
                    || partner.path("name").asText().equalsIgnoreCase(read.path("supplier").asText());
            if (same && !draft.hasNonNull("supplierId")) {
                draft.put("supplierId", partner.path("id").asText()).put("supplierMatch", "EXACT")
                        .put("matchedSupplierName", partner.path("name").asText());
            }
            if (partner.path("supplier").asBoolean()) {
                suppliers.addObject().put("id", partner.path("id").asText()).put("name", partner.path("name").asText())
                        .put("detail", partner.path("eik").asText(null)).put("score", same ? 1.0 : 0.0);
            }
        }
        if (!draft.hasNonNull("supplierId")) draft.put("supplierMatch", "NONE");
        ArrayNode lines = draft.putArray("lines");
        ArrayNode warnings = draft.putArray("warnings");
        BigDecimal excl = BigDecimal.ZERO, incl = BigDecimal.ZERO;
        for (JsonNode item : read.path("lines")) {
            BigDecimal quantity = item.path("quantity").decimalValue(), price = item.path("price").decimalValue();
            BigDecimal vat = item.path("vat").decimalValue();
            BigDecimal net = quantity.multiply(price).setScale(2, RoundingMode.HALF_UP);
            BigDecimal gross = net.multiply(vat.add(HUNDRED)).divide(HUNDRED, 2, RoundingMode.HALF_UP);
            ObjectNode line = lines.addObject().put("index", lines.size()).put("name", item.path("name").asText())
                    .put("barcode", item.path("barcode").asText(null)).put("quantity", quantity)
                    .put("unit", item.path("unit").asText("бр.")).put("unitPriceExclVat", price).put("vatPercent", vat)
                    .put("lineTotalInclVat", gross).put("lineNo", String.valueOf(lines.size()));
            match(line);
            excl = excl.add(net);
            incl = incl.add(gross);
        }
        if (lines.isEmpty()) warnings.add("В кода няма редове.");
        if (draft.path("supplierMatch").asText().equals("NONE")) {
            warnings.add("Доставчикът „" + draft.path("supplierName").asText() + "“ няма карта.");
        }
        return draft.put("totalExclVat", excl).put("totalVat", incl.subtract(excl)).put("totalInclVat", incl)
                .put("linesTotalInclVat", incl);
    }

    /** The line's article by barcode or name; otherwise the articles whose names share a word with it. */
    private void match(ObjectNode line) {
        ArrayNode candidates = line.putArray("candidates");
        String name = line.path("name").asText().toLowerCase(Locale.ROOT);
        for (String p : store.under("/api/products")) {
            JsonNode article = store.get(p);
            String own = article.path("name").asText().toLowerCase(Locale.ROOT);
            boolean same = article.path("barcodes").toString().contains("\"" + line.path("barcode").asText("-") + "\"")
                    || own.equals(name);
            if (same && !line.hasNonNull("articleId")) {
                line.put("articleId", article.path("id").asText()).put("articleName", article.path("name").asText())
                        .put("match", "EXACT").set("registeredPurchasePrice", article.get("purchasePrice"));
                line.set("articleVatPercent", article.get("vatPercent"));
            }
            for (String word : name.split("\\s+")) {
                if (word.length() > 2 && own.contains(word)) {
                    candidates.addObject().put("id", article.path("id").asText())
                            .put("name", article.path("name").asText())
                            .put("detail", article.path("barcodes").path(0).asText(null)).put("score", same ? 1.0 : 0.5);
                    break;
                }
            }
        }
        ArrayNode warnings = line.putArray("warnings");
        if (!line.hasNonNull("articleId")) {
            line.put("match", candidates.isEmpty() ? "NONE" : "SUGGESTED");
            warnings.add("Артикулът не е познат");
        }
    }

    /** The delivery from the approved lines: a free invoice with them, completed; the scan APPROVED. */
    private ObjectNode approve(ObjectNode scan, Call call) {
        JsonNode asked = call.body();
        for (String p : store.under("/api/purchase-invoices")) {
            JsonNode invoice = store.get(p);
            if (!asked.path("confirmDuplicate").asBoolean()
                    && invoice.path("supplierId").asText().equals(asked.path("supplierId").asText())
                    && invoice.path("invoiceNumber").asText().equals(asked.path("invoiceNumber").asText())) {
                throw new ServicesStandIn.Refusal(409, "Фактурата вече е въведена.");
            }
        }
        BigDecimal amount = scan.path("draft").path("totalInclVat").decimalValue();
        ObjectNode free = ServicesStandIn.JSON.createObjectNode().put("amount", amount).put("documentFile",
                scan.path("documentFile").asText(null));
        for (String field : new String[] {"supplierId", "invoiceNumber", "invoiceDate", "deliveryDate", "documentType",
                "paymentMethod", "locationId"}) {
            free.set(field, asked.path(field).isMissingNode() ? NullNode.getInstance() : asked.get(field));
        }
        JsonNode invoice = office.answer(new Call("POST", "/api/purchase-invoices/free", Map.of(), free, call.user()));
        String path = "/api/purchase-invoices/" + invoice.path("id").asText();
        store.need(path).put("amount", amount).put("documentFile", free.path("documentFile").asText(null));
        for (JsonNode line : asked.path("lines")) {
            office.answer(new Call("POST", path + "/lines", Map.of(), line, call.user()));
        }
        office.answer(new Call("POST", path + "/complete", Map.of(), NullNode.getInstance(), call.user()));
        return scan.put("status", "APPROVED").put("purchaseInvoiceId", invoice.path("id").asText())
                .put("approvedBy", call.user().path("fullName").asText()).put("approvedAt", Instant.now().toString());
    }

    /** Barcodes printed on the invoices read so far whose line names hold the asked name. */
    private ObjectNode barcodes(Map<String, String> query) {
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        ObjectNode answer = ServicesStandIn.JSON.createObjectNode().put("query", query.get("q"))
                .put("brand", query.get("brand")).put("model", "ZXing QR");
        ArrayNode found = answer.putArray("candidates");
        for (String p : store.under(SCANS)) {
            JsonNode draft = store.get(p).path("draft");
            for (JsonNode line : draft.path("lines")) {
                if (line.hasNonNull("barcode") && line.path("name").asText().toLowerCase(Locale.ROOT).contains(q)
                        && !found.toString().contains("\"" + line.get("barcode").asText() + "\"")) {
                    found.addObject().put("code", line.get("barcode").asText()).put("name", line.path("name").asText())
                            .put("shop", "фактура № " + draft.path("invoiceNumber").asText() + " от "
                                    + draft.path("supplierName").asText()).put("certainty", "sure");
                }
            }
        }
        return answer.put("note", found.isEmpty() ? "Няма прочетена фактура с такъв артикул." : null)
                .put("scansThisMonth", status().path("scansThisMonth").asLong()).put("monthlyScanLimit", 0);
    }
}
