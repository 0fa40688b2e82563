// Stands in for the food-safety journals service over the data in ServicesStandIn's store: a journal's form from
// its points and fields, a day's checks from the journals' schedules and the entries made that day, entries with who
// and when and their deviations from the form's limits, attachments, and the day's archive as a PDF. HACCP,
// traceability and the WMS office are asked from here too (Haccp, Traceability, Wms).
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
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FoodSafety implements ServicesStandIn.Part {

    static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    static final String JOURNALS = "/api/journals";
    /** Where the bytes of uploaded files are kept, out of reach of the store's own answers. */
    static final String FILES = "files:";
    private static final Map<String, String> KINDS = Map.of("TEMPERATURE", "Температура на хладилните съоръжения",
            "INCOMING_CONTROL", "Входящ контрол на доставките", "CLEANING", "Почистване и дезинфекция",
            "UNFIT_FOOD", "Негодни храни и храни с изтекъл срок",
            "STAFF_HEALTH", "Лична хигиена и здравословно състояние на персонала",
            "TRAINING", "Обучение на персонала по хигиена", "PEST_CONTROL", "ДДД - дезинсекция, дератизация, дезинфекция",
            "TRACEABILITY", "Проследимост", "CUSTOM", "Друг дневник");
    private static final Pattern JOURNAL = Pattern.compile(JOURNALS + "/(" + ID + ")");
    private static final Pattern ENTRIES = Pattern.compile(JOURNALS + "/(" + ID + ")/entries(/(" + ID + "))?");
    private static final Pattern ATTACH = Pattern.compile(JOURNALS + "/(" + ID + ")/attachments");

    private final ServicesStandIn store;
    private final Haccp haccp;
    private final Traceability traceability;
    private final Wms wms;

    FoodSafety(ServicesStandIn store) {
        this.store = store;
        this.haccp = new Haccp(store, this);
        this.traceability = new Traceability(store);
        this.wms = new Wms(store, traceability);
    }

    @Override
    public JsonNode answer(Call call) {
        String path = call.path(), method = call.method();
        if (path.startsWith("/api/haccp")) return haccp.answer(call);
        if (path.startsWith("/api/traceability")) return traceability.answer(call);
        JsonNode office = wms.answer(call);
        if (office != null || !path.startsWith(JOURNALS)) return office;
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        Matcher m;
        if (method.equals("POST") && path.equals(JOURNALS)) {
            return journal(store.post(path, ServicesStandIn.JSON.createObjectNode()), call.body(), true);
        }
        if (method.equals("PUT") && (m = JOURNAL.matcher(path)).matches()) {
            return journal(store.need(path), call.body(), !store.need(path).path("active").asBoolean());
        }
        if ((m = ENTRIES.matcher(path)).matches() && !method.equals("GET")) {
            ObjectNode journal = store.need(JOURNALS + "/" + m.group(1));
            return viewed(m.group(3) == null ? entry(journal, call.body(), by)
                    : filled(journal, store.need(path), call.body(), by));
        }
        if ((m = ATTACH.matcher(path)).matches()) {
            if (method.equals("POST")) return attach(m.group(1), call, by);
            store.need(JOURNALS + "/" + m.group(1));
            ArrayNode files = ServicesStandIn.JSON.createArrayNode();
            store.under(path).forEach(p -> files.add(store.get(p)));
            return files;
        }
        if (path.startsWith(JOURNALS + "/attachments/") && method.equals("GET")) {
            return file(path.substring((JOURNALS + "/attachments/").length()));
        }
        if (path.equals(JOURNALS + "/day")) return day(date(call.query().get("date")));
        if (path.matches(JOURNALS + "/day/[0-9-]+/pdf")) return dayPdf(date(path.split("/")[4]), by);
        if (path.equals(JOURNALS + "/entries")) return entries(call.query());
        if (path.matches(JOURNALS + "/archive/[0-9-]+/generate")) return archive(date(path.split("/")[4]), by);
        if (path.equals(JOURNALS + "/archive")) return archives(call.query().get("from"), call.query().get("to"));
        if (path.matches(JOURNALS + "/archive/" + ID + "/pdf")) return file(path.split("/")[4]);
        return null;
    }

    private static LocalDate date(String text) {
        return text == null || text.isBlank() ? LocalDate.now(SOFIA) : LocalDate.parse(text);
    }

    /** A delivery booked in waits in the incoming control journal for its check on the spot, with its goods. */
    @Override
    public void seen(Call call, JsonNode answer) {
        if (!call.method().equals("POST") || !call.path().matches("/api/purchase-invoices/" + ID + "/complete")) return;
        for (String j : store.under(JOURNALS)) {
            JsonNode journal = store.get(j);
            if (!journal.path("active").asBoolean() || !journal.path("kind").asText().equals("INCOMING_CONTROL")) continue;
            ObjectNode entry = ServicesStandIn.JSON.createObjectNode().put("journalId", journal.path("id").asText())
                    .put("journalName", journal.path("name").asText()).put("kind", "INCOMING_CONTROL")
                    .put("entryDate", today().toString()).put("pending", true).put("deviation", false)
                    .put("sourceKind", "DELIVERY").put("sourceId", answer.path("id").asText());
            entry.putObject("values").put("supplier", answer.path("supplierName").asText()
                            + (answer.hasNonNull("supplierEik") ? " · ЕИК " + answer.get("supplierEik").asText() : ""))
                    .put("document", "Фактура № " + answer.path("invoiceNumber").asText("-")
                            + (answer.hasNonNull("invoiceDate") ? " от " + answer.get("invoiceDate").asText() : ""));
            entry.putArray("items");
            ArrayNode goods = entry.putArray("goods");
            for (JsonNode line : answer.path("lines")) {
                goods.addObject().put("article", line.path("articleName").asText()).put("quantity", line.path("quantity").decimalValue())
                        .put("lot", line.path("batchNumber").asText(null)).put("expiry", line.path("expiryDate").asText(null));
            }
            store.post(j + "/entries", entry);
            return;
        }
    }

    static LocalDate today() {
        return LocalDate.now(SOFIA);
    }

    // ---- journals ----

    /** The journal with what was sent, its kind's title, ids on its times, keys on its fields and its form. */
    private ObjectNode journal(ObjectNode journal, JsonNode sent, boolean activated) {
        journal.setAll((ObjectNode) sent.deepCopy());
        String kind = journal.path("kind").asText("CUSTOM");
        journal.put("kind", kind).put("kindCode", kind).put("kindTitle", KINDS.getOrDefault(kind, kind));
        if (!journal.hasNonNull("sortOrder")) journal.put("sortOrder", store.under(JOURNALS).size());
        if (activated && journal.path("active").asBoolean()) journal.put("activeSince", Instant.now().toString());
        for (JsonNode time : journal.withArray("schedule")) {
            if (!time.hasNonNull("id")) ((ObjectNode) time).put("id", UUID.randomUUID().toString());
        }
        ArrayNode form = journal.putArray("form");
        boolean cold = kind.equals("TEMPERATURE");
        int n = 0;
        for (JsonNode unit : journal.withArray("units")) {
            ObjectNode field = form.addObject().put("key", "unit:" + unit.path("name").asText())
                    .put("label", unit.path("name").asText()).put("type", "NUMBER").put("required", true);
            field.set("min", unit.get("minValue"));
            field.set("max", unit.get("maxValue"));
            field.put("unit", cold ? "°C" : null);
        }
        for (JsonNode field : journal.withArray("fields")) {
            n++;
            if (!field.hasNonNull("key")) ((ObjectNode) field).put("key", "f" + n + "-" + UUID.randomUUID().toString().substring(0, 4));
            form.add(field);
        }
        return journal;
    }

    /** A new entry of the journal, by who and now; one sent again under the same client id is the stored one. */
    private ObjectNode entry(ObjectNode journal, JsonNode sent, String by) {
        String under = JOURNALS + "/" + journal.path("id").asText() + "/entries";
        for (String p : store.under(under)) {
            if (sent.hasNonNull("clientId") && store.get(p).path("clientId").equals(sent.get("clientId"))) {
                return (ObjectNode) store.get(p);
            }
        }
        ObjectNode entry = ServicesStandIn.JSON.createObjectNode().put("journalId", journal.path("id").asText())
                .put("journalName", journal.path("name").asText()).put("kind", journal.path("kind").asText());
        entry.set("scheduledTime", sent.get("scheduledTime"));
        entry.put("entryDate", sent.hasNonNull("entryDate") ? sent.get("entryDate").asText() : today().toString());
        entry.set("clientId", sent.get("clientId"));
        entry.set("registerId", sent.get("registerId"));
        store.post(under, entry);
        return filled(journal, entry, sent, by);
    }

    /** The entry with the values sent, labelled from the journal's form, its deviations, who and when. */
    private ObjectNode filled(ObjectNode journal, ObjectNode entry, JsonNode sent, String by) {
        ObjectNode values = entry.with("values");
        sent.path("values").properties().forEach(v -> values.set(v.getKey(), v.getValue()));
        for (String field : List.of("correctiveAction", "note")) {
            if (sent.hasNonNull(field)) entry.set(field, sent.get(field));
        }
        ArrayNode items = entry.putArray("items");
        boolean deviation = false;
        for (JsonNode field : journal.path("form")) {
            String value = values.path(field.path("key").asText()).asText(null);
            if (value == null) continue;
            boolean off = false;
            if (field.path("type").asText().equals("NUMBER")) {
                try {
                    BigDecimal number = new BigDecimal(value.replace(',', '.').trim());
                    off = field.hasNonNull("min") && number.compareTo(field.get("min").decimalValue()) < 0
                            || field.hasNonNull("max") && number.compareTo(field.get("max").decimalValue()) > 0;
                } catch (NumberFormatException notNumber) {
                    off = false;
                }
            }
            for (JsonNode bad : field.path("deviationValues")) off |= bad.asText().equalsIgnoreCase(value);
            deviation |= off;
            items.addObject().put("key", field.path("key").asText()).put("label", field.path("label").asText())
                    .put("value", value + (field.hasNonNull("unit") ? " " + field.get("unit").asText() : ""))
                    .put("deviation", off);
        }
        // A batch's entry stays waiting until its last measurement is sent.
        return entry.put("deviation", deviation).put("pending", sent.path("finished").isBoolean()
                        && !sent.get("finished").asBoolean())
                .put("completedAt", Instant.now().toString()).put("completedBy", by);
    }

    /** The entry with its attachments. */
    private ObjectNode viewed(JsonNode entry) {
        ObjectNode shown = (ObjectNode) entry.deepCopy();
        ArrayNode files = shown.putArray("attachments");
        for (String p : store.under(JOURNALS + "/" + entry.path("journalId").asText() + "/attachments")) {
            if (store.get(p).path("entryId").asText().equals(entry.path("id").asText())) files.add(store.get(p));
        }
        return shown;
    }

    /** Every entry of every journal, oldest first. */
    List<JsonNode> allEntries() {
        List<JsonNode> all = new ArrayList<>();
        for (String j : store.under(JOURNALS)) {
            for (String p : store.under(j + "/entries")) all.add(store.get(p));
        }
        all.sort(Comparator.comparing(e -> e.path("completedAt").asText()));
        return all;
    }

    /** The entries asked for by journal, kind and days, newest first. */
    private ArrayNode entries(Map<String, String> query) {
        ArrayNode out = ServicesStandIn.JSON.createArrayNode();
        String from = query.getOrDefault("from", "0000"), to = query.getOrDefault("to", "9999");
        for (JsonNode entry : allEntries().reversed()) {
            String day = entry.path("entryDate").asText();
            if (query.containsKey("journalId") && !entry.path("journalId").asText().equals(query.get("journalId"))) continue;
            if (query.containsKey("kind") && !entry.path("kind").asText().equals(query.get("kind"))) continue;
            if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0) out.add(viewed(entry));
        }
        return out;
    }

    /** The day's journals: the checks their times ask for that day, done by the entries made for them, and the
     *  day's entries; a journal switched off shows only when it has entries that day. */
    ObjectNode day(LocalDate date) {
        ObjectNode day = ServicesStandIn.JSON.createObjectNode().put("date", date.toString()).put("today", date.equals(today()));
        ArrayNode journals = day.putArray("journals");
        List<JsonNode> all = new ArrayList<>();
        store.under(JOURNALS).forEach(p -> all.add(store.get(p)));
        all.sort(Comparator.comparing(j -> j.path("sortOrder").asInt()));
        LocalTime now = LocalTime.now(SOFIA);
        for (JsonNode journal : all) {
            List<JsonNode> made = new ArrayList<>();
            for (String p : store.under(JOURNALS + "/" + journal.path("id").asText() + "/entries")) {
                if (store.get(p).path("entryDate").asText().equals(date.toString())) made.add(viewed(store.get(p)));
            }
            // A journal asks for nothing on the days before it was switched on.
            boolean active = journal.path("active").asBoolean() && (!journal.hasNonNull("activeSince")
                    || !date.isBefore(LocalDate.ofInstant(Instant.parse(journal.get("activeSince").asText()), SOFIA)));
            if (!active && made.isEmpty()) continue;
            ObjectNode shown = journals.addObject().put("journalId", journal.path("id").asText())
                    .put("name", journal.path("name").asText()).put("kind", journal.path("kind").asText())
                    .put("active", journal.path("active").asBoolean()).put("inTasks", journal.path("inTasks").asBoolean())
                    .put("onDemand", journal.path("onDemand").asBoolean());
            shown.set("form", journal.path("form"));
            ArrayNode occurrences = shown.putArray("occurrences");
            int unfilled = 0, deviations = 0;
            List<JsonNode> times = new ArrayList<>();
            for (JsonNode time : journal.path("schedule")) {
                if (active && time.hasNonNull("time") && time.path("days").toString().contains(date.getDayOfWeek().name())) {
                    times.add(time);
                }
            }
            times.sort(Comparator.comparing(t -> t.path("time").asText()));
            for (JsonNode time : times) {
                LocalTime at = LocalTime.parse(time.path("time").asText());
                ObjectNode occurrence = occurrences.addObject().put("time", at.toString());
                JsonNode done = made.stream().filter(e -> e.hasNonNull("scheduledTime")
                        && LocalTime.parse(e.get("scheduledTime").asText()).equals(at)).findFirst().orElse(null);
                String status = done != null ? "DONE" : date.isBefore(today()) ? "MISSED" : date.isAfter(today())
                        || now.isBefore(at) ? "UPCOMING" : now.isBefore(at.plusHours(1)) ? "DUE" : "OVERDUE";
                occurrence.put("status", status).put("deviation", done != null && done.path("deviation").asBoolean());
                if (done != null) {
                    occurrence.set("entryId", done.get("id"));
                    occurrence.set("completedAt", done.get("completedAt"));
                    occurrence.set("completedBy", done.get("completedBy"));
                }
                if (!status.equals("DONE") && !status.equals("UPCOMING")) unfilled++;
            }
            ArrayNode entries = shown.putArray("entries");
            for (JsonNode entry : made) {
                entries.add(entry);
                if (entry.path("pending").asBoolean()) unfilled++;
                if (entry.path("deviation").asBoolean()) deviations++;
            }
            shown.put("unfilled", unfilled).put("deviations", deviations);
        }
        ArrayNode archives = day.putArray("archives");
        List<JsonNode> kept = archivesOf(date.toString(), date.toString());
        kept.reversed().forEach(archives::add);
        return day;
    }

    // ---- attachments ----

    private JsonNode attach(String journalId, Call call, String by) {
        store.need(JOURNALS + "/" + journalId);
        JsonNode file = call.body().path("file");
        byte[] bytes;
        try {
            bytes = file.path("bytes").binaryValue();
        } catch (IOException e) {
            throw new ServicesStandIn.Refusal(400, "Няма файл.");
        }
        if (bytes == null) throw new ServicesStandIn.Refusal(400, "Няма файл.");
        ObjectNode kept = ServicesStandIn.JSON.createObjectNode().put("journalId", journalId)
                .put("entryId", call.query().get("entryId")).put("fileName", file.path("fileName").asText())
                .put("mediaType", file.path("contentType").asText()).put("sizeBytes", bytes.length)
                .put("sha256", sha256(bytes)).put("title", call.query().get("title"))
                .put("validUntil", call.query().get("validUntil")).put("uploadedAt", Instant.now().toString())
                .put("uploadedBy", by);
        store.post(JOURNALS + "/" + journalId + "/attachments", kept);
        store.put(FILES + kept.get("id").asText(), BinaryNode.valueOf(bytes));
        return kept;
    }

    /** The bytes kept under the id, or 404. */
    JsonNode file(String id) {
        JsonNode bytes = store.get(FILES + id);
        if (bytes == null) throw ServicesStandIn.notFound(id);
        return bytes;
    }

    // ---- the day's archive ----

    private List<JsonNode> archivesOf(String from, String to) {
        List<JsonNode> kept = new ArrayList<>();
        for (String p : store.under(JOURNALS + "/archive")) {
            String day = store.get(p).path("archiveDate").asText();
            if (day.compareTo(from == null ? "0000" : from) >= 0 && day.compareTo(to == null ? "9999" : to) <= 0) {
                kept.add(store.get(p));
            }
        }
        return kept;
    }

    private ArrayNode archives(String from, String to) {
        ArrayNode out = ServicesStandIn.JSON.createArrayNode();
        List<JsonNode> kept = archivesOf(from, to);
        kept.sort(Comparator.comparing((JsonNode a) -> a.path("archiveDate").asText())
                .thenComparing(a -> a.path("version").asInt()).reversed());
        kept.forEach(out::add);
        return out;
    }

    /** The day's journals as lines of text: each check, each entry with its values. */
    private List<String> dayLines(ObjectNode day) {
        List<String> lines = new ArrayList<>();
        for (JsonNode journal : day.path("journals")) {
            lines.add("");
            lines.add(journal.path("name").asText());
            for (JsonNode o : journal.path("occurrences")) {
                lines.add("  " + o.path("time").asText() + " " + o.path("status").asText()
                        + (o.hasNonNull("completedBy") ? " - " + o.get("completedBy").asText() : ""));
            }
            for (JsonNode e : journal.path("entries")) {
                StringBuilder line = new StringBuilder("  " + e.path("completedAt").asText() + " " + e.path("completedBy").asText());
                for (JsonNode item : e.path("items")) {
                    line.append("; ").append(item.path("label").asText()).append(": ").append(item.path("value").asText())
                            .append(item.path("deviation").asBoolean() ? " (!)" : "");
                }
                if (e.hasNonNull("correctiveAction")) line.append("; ").append(e.get("correctiveAction").asText());
                lines.add(line.toString());
            }
        }
        return lines;
    }

    private JsonNode dayPdf(LocalDate date, String by) {
        return BinaryNode.valueOf(pdf("Дневници БАБХ - " + date, dayLines(day(date))));
    }

    /** Archives the day as it is now; a day unchanged since its last version is not archived again. */
    private ObjectNode archive(LocalDate date, String by) {
        ObjectNode day = day(date);
        List<String> lines = dayLines(day);
        String fingerprint = sha256(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        List<JsonNode> kept = archivesOf(date.toString(), date.toString());
        ObjectNode result = ServicesStandIn.JSON.createObjectNode();
        if (!kept.isEmpty() && kept.getLast().path("contentFingerprint").asText().equals(fingerprint)) {
            result.put("created", false).put("message", "Денят не е променян след версия "
                    + kept.getLast().path("version").asInt() + " - нов архив не е нужен.");
            return (ObjectNode) result.set("archive", kept.getLast());
        }
        int entries = 0, missed = 0, deviations = 0;
        for (JsonNode journal : day.path("journals")) {
            entries += journal.path("entries").size();
            deviations += journal.path("deviations").asInt();
            for (JsonNode o : journal.path("occurrences")) missed += o.path("status").asText().equals("MISSED") ? 1 : 0;
        }
        byte[] pdf = pdf("Дневници БАБХ - " + date + " (версия " + (kept.size() + 1) + ")", lines);
        ObjectNode archive = ServicesStandIn.JSON.createObjectNode().put("archiveDate", date.toString()).put("version", kept.size() + 1)
                .put("fileName", "dnevnici-babh-" + date + "-v" + (kept.size() + 1) + ".pdf").put("sizeBytes", pdf.length)
                .put("pdfSha256", sha256(pdf)).put("contentFingerprint", fingerprint).put("entriesCount", entries)
                .put("missedCount", missed).put("deviationsCount", deviations)
                .put("reason", kept.isEmpty() ? "Архив на деня" : "Промени след версия " + kept.size())
                .put("generatedAt", Instant.now().toString()).put("generatedBy", by);
        store.post(JOURNALS + "/archive", archive);
        store.put(FILES + archive.get("id").asText(), BinaryNode.valueOf(pdf));
        result.put("created", true).put("message", "Денят е архивиран - версия " + archive.get("version").asInt() + ".");
        return (ObjectNode) result.set("archive", archive);
    }

    // ---- shared ----

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PDF of a title and lines of text, in a font with Cyrillic where the machine has one. */
    static byte[] pdf(String title, List<String> lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        try {
            String dejaVu = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
            BaseFont base = new File(dejaVu).isFile() ? BaseFont.createFont(dejaVu, BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
                    : BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
            document.add(new Paragraph(title, new Font(base, 14, Font.BOLD)));
            Font font = new Font(base, 9);
            for (String line : lines) document.add(new Paragraph(line.isEmpty() ? " " : line, font));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        document.close();
        return out.toByteArray();
    }
}
