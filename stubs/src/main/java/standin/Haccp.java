// Stands in for the HACCP service over the data in ServicesStandIn's store: the food-safety system's answers, rooms,
// equipment, cold units, products, hazards, approved suppliers, people and their briefings, editions with their signed
// declaration, stored documents, and the check of the journals against the system, the journals' records and the
// deliveries.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Call;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Haccp {

    private static final String HACCP = "/api/haccp";
    /** The grids saved whole, and the id each row keeps (null: kept as sent). */
    private static final Map<String, String> GRIDS = Map.of("rooms", "id", "equipment", "id", "products", "id",
            "hazard-rows", "id", "cold-units", "", "food-group-map", "");
    /** The journals every food business keeps, by kind. */
    private static final Map<String, String> NEEDED = new LinkedHashMap<>();
    /** The system's step each kind of journal follows from. */
    private static final Map<String, String> STEPS = Map.of("INCOMING_CONTROL", "SUPPLIERS", "TEMPERATURE", "COLD",
            "CLEANING", "CLEANING", "STAFF_HEALTH", "STAFF", "TRAINING", "STAFF", "PEST_CONTROL", "PEST");
    static {
        NEEDED.put("INCOMING_CONTROL", "Входящ контрол на доставките");
        NEEDED.put("TEMPERATURE", "Температура на хладилните съоръжения");
        NEEDED.put("CLEANING", "Почистване и дезинфекция");
        NEEDED.put("STAFF_HEALTH", "Лична хигиена и здравословно състояние на персонала");
        NEEDED.put("TRAINING", "Обучение на персонала по хигиена");
        NEEDED.put("PEST_CONTROL", "ДДД - дезинсекция, дератизация, дезинфекция");
    }
    private static final Pattern DECLARATION = Pattern.compile(HACCP + "/editions/(\\d+)/declaration");
    private static final Pattern DOCUMENT = Pattern.compile(HACCP + "/documents/(" + FoodSafety.ID + ")(/file)?");

    private final ServicesStandIn store;
    private final FoodSafety journals;

    Haccp(ServicesStandIn store, FoodSafety journals) {
        this.store = store;
        this.journals = journals;
    }

    JsonNode answer(Call call) {
        String path = call.path(), method = call.method();
        String by = call.user() == null ? null : call.user().path("fullName").asText();
        boolean admin = call.user() != null && call.user().path("role").asText().equalsIgnoreCase("ADMIN");
        String now = Instant.now().toString();
        String part = path.startsWith(HACCP + "/") ? path.substring(HACCP.length() + 1) : "";
        Matcher m;
        if (method.equals("GET") && path.equals(HACCP)) return system(admin);
        if (method.equals("PUT") && part.equals("profile")) {
            changed(now);
            ObjectNode profile = ServicesStandIn.JSON.createObjectNode().put("updatedAt", now).put("updatedBy", by);
            profile.set("answers", call.body().path("answers"));
            return store.put(path, profile);
        }
        if (method.equals("PUT") && GRIDS.containsKey(part)) {
            changed(now);
            ArrayNode rows = call.body().deepCopy();
            for (JsonNode row : rows) {
                if (part.equals("hazard-rows")) ((ObjectNode) row).put("updatedAt", now).put("updatedBy", by);
                if (!GRIDS.get(part).isEmpty() && !row.hasNonNull("id")) ((ObjectNode) row).put("id", UUID.randomUUID().toString());
            }
            return store.put(path, rows);
        }
        if (method.equals("PUT") && part.startsWith("suppliers/")) {
            ObjectNode supplier = ((ObjectNode) call.body().deepCopy()).put("partnerId", part.substring("suppliers/".length()));
            JsonNode old = store.get(path);
            boolean approvedBefore = old != null && old.path("approved").asBoolean();
            if (supplier.path("approved").asBoolean() && !approvedBefore) supplier.put("approvedAt", now).put("approvedBy", by);
            else if (supplier.path("approved").asBoolean()) {
                supplier.set("approvedAt", old.get("approvedAt"));
                supplier.set("approvedBy", old.get("approvedBy"));
            }
            // Only what the system prints marks it changed; a note does not.
            if (old == null || !old.path("approved").equals(supplier.path("approved"))
                    || !old.path("foodGroups").equals(supplier.path("foodGroups"))
                    || !old.path("contractRef").equals(supplier.path("contractRef"))) changed(now);
            return store.put(path, supplier);
        }
        if (method.equals("PUT") && part.startsWith("people/")) {
            changed(now);
            return store.put(path, ((ObjectNode) call.body().deepCopy()).put("employeeId", part.substring("people/".length()))
                    .put("updatedAt", now).put("updatedBy", by));
        }
        if (method.equals("POST") && part.equals("people/briefings")) return briefings(call.body(), by, now);
        if (method.equals("POST") && part.equals("editions")) return edition(call.body(), by, now);
        if (method.equals("POST") && (m = DECLARATION.matcher(path)).matches()) {
            return declaration(Integer.parseInt(m.group(1)), call);
        }
        if (method.equals("POST") && part.equals("documents")) return document(call, by, now);
        if (part.equals("documents") && method.equals("GET")) {
            ArrayNode all = ServicesStandIn.JSON.createArrayNode();
            store.under(path).forEach(p -> all.add(store.get(p)));
            return all;
        }
        if ((m = DOCUMENT.matcher(path)).matches()) {
            if (m.group(2) != null) return journals.file(m.group(1));
            if (method.equals("DELETE")) {
                store.need(path);
                store.remove(path);
                store.remove(FoodSafety.FILES + m.group(1));
                return null;
            }
            return null;
        }
        if (part.equals("journal-check")) return check();
        if (part.equals("journal-check/status")) return status();
        if (part.equals("journal-check/fix")) return fix(call.body().path("fixId").asText(), by);
        return null;
    }

    /** Marks the system changed since its last approved edition. */
    private void changed(String now) {
        store.put(HACCP + "/changed", ServicesStandIn.JSON.createObjectNode().put("at", now));
    }

    private ArrayNode rows(String path) {
        return store.get(path) instanceof ArrayNode rows ? rows : ServicesStandIn.JSON.createArrayNode();
    }

    private List<JsonNode> under(String path) {
        List<JsonNode> all = new ArrayList<>();
        store.under(path).forEach(p -> all.add(store.get(p)));
        return all;
    }

    private List<JsonNode> editions() {
        List<JsonNode> all = under(HACCP + "/editions");
        all.sort(Comparator.comparing(e -> e.path("edition").asInt()));
        return all;
    }

    private ObjectNode system(boolean admin) {
        ObjectNode system = ServicesStandIn.JSON.createObjectNode();
        JsonNode profile = store.get(HACCP + "/profile");
        system.set("profile", profile != null ? profile : ServicesStandIn.JSON.createObjectNode());
        ArrayNode editions = system.putArray("editions");
        editions().forEach(editions::add);
        JsonNode changed = store.get(HACCP + "/changed");
        String last = editions.isEmpty() ? null : editions.get(editions.size() - 1).path("approvedAt").asText();
        system.put("pendingChanges", changed != null && (last == null || changed.path("at").asText().compareTo(last) > 0));
        system.set("lastChangeAt", changed == null ? null : changed.get("at"));
        ArrayNode people = system.putArray("people");
        under(HACCP + "/people").forEach(people::add);
        system.set("rooms", rows(HACCP + "/rooms"));
        system.set("equipment", rows(HACCP + "/equipment"));
        system.set("coldUnits", rows(HACCP + "/cold-units"));
        system.set("foodGroupMap", rows(HACCP + "/food-group-map"));
        system.set("products", rows(HACCP + "/products"));
        system.set("hazardRows", rows(HACCP + "/hazard-rows"));
        ArrayNode suppliers = system.putArray("suppliers");
        under(HACCP + "/suppliers").forEach(suppliers::add);
        return system.put("medicalVisible", admin).put("approvesEditions", admin);
    }

    /** The people briefed that day: their induction on an initial briefing, and their last training. */
    private ArrayNode briefings(JsonNode asked, String by, String now) {
        ArrayNode out = ServicesStandIn.JSON.createArrayNode();
        for (JsonNode id : asked.path("employeeIds")) {
            String path = HACCP + "/people/" + id.asText();
            ObjectNode person = store.get(path) instanceof ObjectNode kept ? kept
                    : ServicesStandIn.JSON.createObjectNode().put("employeeId", id.asText()).put("handlesUnpacked", false);
            if (asked.path("initial").asBoolean()) person.set("inductionDate", asked.get("date"));
            person.set("lastTrainingDate", asked.get("date"));
            out.add(store.put(path, person.put("updatedAt", now).put("updatedBy", by)));
        }
        return out;
    }

    /** A new approved edition, numbered after the last. */
    private ObjectNode edition(JsonNode asked, String by, String now) {
        ObjectNode edition = ((ObjectNode) asked.deepCopy()).put("edition", editions().size() + 1)
                .put("approvedAt", now).put("approvedBy", by);
        if (!edition.hasNonNull("effectiveFrom")) edition.put("effectiveFrom", FoodSafety.today().toString());
        return store.post(HACCP + "/editions", edition);
    }

    private JsonNode declaration(int number, Call call) {
        ObjectNode edition = (ObjectNode) editions().stream().filter(e -> e.path("edition").asInt() == number)
                .findFirst().orElseThrow(() -> ServicesStandIn.notFound("редакция " + number));
        String id = UUID.randomUUID().toString();
        store.put(FoodSafety.FILES + id, BinaryNode.valueOf(bytes(call.body())));
        return edition.put("declarationFile", id)
                .put("declarationSignedAt", call.query().getOrDefault("signedAt", FoodSafety.today().toString()));
    }

    private static byte[] bytes(JsonNode body) {
        try {
            byte[] bytes = body.path("file").path("bytes").binaryValue();
            if (bytes != null) return bytes;
        } catch (IOException e) {
            // falls to the refusal
        }
        throw new ServicesStandIn.Refusal(400, "Няма файл.");
    }

    private ObjectNode document(Call call, String by, String now) {
        JsonNode body = call.body(), file = body.path("file");
        byte[] bytes = bytes(body);
        ObjectNode doc = ServicesStandIn.JSON.createObjectNode().put("kind", body.path("kind").asText())
                .put("title", body.path("title").asText(file.path("fileName").asText()))
                .put("fileName", file.path("fileName").asText()).put("mediaType", file.path("contentType").asText())
                .put("sizeBytes", bytes.length).put("issuedOn", body.path("issuedOn").asText(null))
                .put("validUntil", body.path("validUntil").asText(null)).put("uploadedAt", now).put("uploadedBy", by)
                .put("source", "HACCP").put("sha256", FoodSafety.sha256(bytes));
        store.post(HACCP + "/documents", doc);
        store.put(FoodSafety.FILES + doc.get("id").asText(), BinaryNode.valueOf(bytes));
        return doc;
    }

    // ---- the journal check ----

    private List<JsonNode> activeJournals() {
        return under(FoodSafety.JOURNALS).stream().filter(j -> j.path("active").asBoolean()).toList();
    }

    /** The journals measured against what every food business keeps and the system's cold units, and their
     *  records: checks missed in the last week and deliveries left without an incoming control. */
    private ObjectNode check() {
        ArrayNode rows = ServicesStandIn.JSON.createArrayNode();
        List<JsonNode> active = activeJournals();
        NEEDED.forEach((kind, title) -> {
            if (active.stream().noneMatch(j -> j.path("kind").asText().equals(kind))) {
                row(rows, "MISSING_" + kind, "LEGAL", "Няма включен дневник „" + title + "“",
                        "Обектът за храни води този дневник по закон.", STEPS.get(kind), null, null, true, null)
                        .putObject("fix").put("id", "create:" + kind).put("label", "Създай дневника")
                        .put("confirm", "Ще се създаде и включи дневник „" + title + "“.");
            }
        });
        JsonNode cold = active.stream().filter(j -> j.path("kind").asText().equals("TEMPERATURE")).findFirst().orElse(null);
        for (JsonNode unit : rows(HACCP + "/cold-units")) {
            String name = unit.path("unitName").asText();
            if (cold != null && !cold.path("units").toString().contains("\"" + name + "\"")) {
                row(rows, "COLD_UNIT", "WARNING", "„" + name + "“ не се отчита в „" + cold.path("name").asText() + "“",
                        "Хладилното съоръжение е в системата, но дневникът не го измерва.", "COLD",
                        cold.path("id").asText(), cold.path("name").asText(), false, null);
            }
        }
        LocalDate today = FoodSafety.today();
        for (JsonNode journal : active) {
            int missed = 0;
            for (LocalDate day = today.minusDays(7); day.isBefore(today); day = day.plusDays(1)) {
                for (JsonNode journalDay : journals.day(day).path("journals")) {
                    if (!journalDay.path("journalId").equals(journal.get("id"))) continue;
                    for (JsonNode o : journalDay.path("occurrences")) missed += o.path("status").asText().equals("MISSED") ? 1 : 0;
                }
            }
            if (missed > 0) {
                row(rows, "MISSED", "LEGAL", missed + " пропуснати проверки в „" + journal.path("name").asText() + "“",
                        "Проверките по график през последните 7 дни не са попълнени.", null,
                        journal.path("id").asText(), journal.path("name").asText(), false, "RECORDS");
            }
        }
        int delivered = 0, controlled = 0;
        for (String p : store.under("/api/purchase-invoices")) {
            JsonNode invoice = store.get(p);
            if (invoice.path("status").asText().equals("RESOLVED")
                    && invoice.path("resolvedAt").asText().compareTo(today.minusDays(7).toString()) >= 0) delivered++;
        }
        for (JsonNode entry : journals.allEntries()) {
            if (entry.path("kind").asText().equals("INCOMING_CONTROL") && !entry.path("pending").asBoolean()
                    && entry.path("entryDate").asText().compareTo(today.minusDays(7).toString()) >= 0) controlled++;
        }
        if (delivered > controlled) {
            row(rows, "DELIVERIES", "WARNING", (delivered - controlled) + " доставки без входящ контрол",
                    "Доставките от последните 7 дни са повече от записите във входящия контрол.",
                    null, null, null, true, "RECORDS");
        }
        int serious = 0, legal = 0, warnings = 0;
        for (JsonNode row : rows) {
            switch (row.path("level").asText()) {
                case "SERIOUS" -> serious++;
                case "LEGAL" -> legal++;
                default -> warnings++;
            }
        }
        List<JsonNode> editions = editions();
        JsonNode profile = store.get(HACCP + "/profile");
        ObjectNode check = ServicesStandIn.JSON.createObjectNode().put("checkedAt", Instant.now().toString())
                .put("activitiesKnown", profile != null && !profile.path("answers").isEmpty())
                .put("serious", serious).put("legal", legal).put("warnings", warnings).put("recordsChecked", true);
        check.set("edition", editions.isEmpty() ? null : editions.getLast().get("edition"));
        check.set("rows", rows);
        return check;
    }

    private static ObjectNode row(ArrayNode rows, String code, String level, String title, String why, String step,
                                  String journalId, String journalName, boolean toJournals, String source) {
        return rows.addObject().put("code", code).put("level", level).put("title", title).put("why", why)
                .put("journalId", journalId).put("journalName", journalName).put("step", step)
                .put("journals", toJournals).put("source", source);
    }

    private ObjectNode status() {
        ObjectNode check = check();
        ObjectNode status = ServicesStandIn.JSON.createObjectNode();
        for (String field : List.of("checkedAt", "activitiesKnown", "serious", "legal", "warnings")) {
            status.set(field, check.get(field));
        }
        JsonNode profile = store.get(HACCP + "/profile");
        status.put("top", check.path("rows").path(0).path("title").asText(null)).put("profileSaved", profile != null);
        ArrayNode records = status.putArray("records");
        for (JsonNode row : check.path("rows")) {
            if (row.path("source").asText().equals("RECORDS")) records.add(row);
        }
        status.putArray("reminders");
        ObjectNode review = status.putObject("review");
        review.set("answers", profile == null ? null : profile.get("answers"));
        List<JsonNode> editions = editions();
        review.set("edition", check.get("edition"));
        review.set("firstApprovedAt", editions.isEmpty() ? null : editions.getFirst().get("approvedAt"));
        ArrayNode documents = review.putArray("documents");
        for (JsonNode doc : under(HACCP + "/documents")) {
            documents.addObject().put("kind", doc.path("kind").asText()).set("validUntil", doc.get("validUntil"));
        }
        ArrayNode hires = review.putArray("hires");
        for (JsonNode person : under(HACCP + "/people")) {
            if (person.hasNonNull("hiredOn")) {
                hires.addObject().put("employeeId", person.path("employeeId").asText()).set("hiredOn", person.get("hiredOn"));
                ((ObjectNode) hires.get(hires.size() - 1)).set("inductionDate", person.get("inductionDate"));
            }
        }
        return status;
    }

    /** Creates and switches on the missing journal the fix names; the temperature journal measures the cold units. */
    private ObjectNode fix(String id, String by) {
        if (!id.startsWith("create:") || !NEEDED.containsKey(id.substring(7))) {
            throw new ServicesStandIn.Refusal(400, "Непозната поправка: " + id);
        }
        String kind = id.substring(7);
        ObjectNode journal = ServicesStandIn.JSON.createObjectNode().put("name", NEEDED.get(kind)).put("kind", kind)
                .put("active", true).put("inTasks", true).put("onDemand", true);
        ArrayNode units = journal.putArray("units");
        if (kind.equals("TEMPERATURE")) {
            for (JsonNode unit : rows(HACCP + "/cold-units")) units.addObject().set("name", unit.get("unitName"));
        }
        journal.putArray("schedule");
        journal.putArray("fields");
        ObjectNode created = (ObjectNode) journals.answer(new Call("POST", FoodSafety.JOURNALS, Map.of(), journal, null));
        ObjectNode done = ServicesStandIn.JSON.createObjectNode()
                .put("message", "Създаден е дневник „" + created.path("name").asText() + "“.");
        done.set("check", check());
        return done;
    }
}
