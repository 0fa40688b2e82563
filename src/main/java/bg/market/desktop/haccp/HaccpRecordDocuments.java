/*
 * Builds the printable protocols for journal entries and audits. recordDocument maps an entry's
 * kind, and for deliveries its decision, to a template key. renderRecord and renderAudit check
 * that the templates provide that key, build a base context with HaccpDocuments.context, fill it
 * in, and render. recordsContext sets the fields every record shares, then hands off to refusal,
 * write-off or training fillers. All fillers write into the same Context values, flags and tables,
 * so they must run after the base context exists. The two file-name methods strip characters that
 * file systems reject.
 */
package bg.market.desktop.haccp;

import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.JournalEntryResponse;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** Printable protocols for journal entries and audits. */
public final class HaccpRecordDocuments {
    /**
     * The two order keys are returned by recordDocument and matched again in the switch in
     * recordsContext, so they must also be keys the templates know.
     */
    public static final String ORD_REFUSAL = "ord-refusal";
    public static final String ORD_WRITEOFF = "ord-writeoff";

    private HaccpRecordDocuments() {}

    /** The delivery decisions that turn into a refusal protocol. */
    static final Set<String> REFUSED = Set.of("Върната", "Приета частично");

    /** Refusal reason phrases mapped to the protocol's tick boxes; the
     * first phrase found in the chosen reason wins. */
    static final Map<String, String> REFUSAL_REASONS = HaccpTexts.orderedMap(
            "невъзможност за осигуряване", "DOCS",
            "неотговарящи условия на транспорт", "TRANSPORT",
            "разкъсани транспортни опаковки", "PACKAGING",
            "лоша хигиена в транспортното средство", "HYGIENE");

    /**
     * Pattern for 24-hour clock times, used for the completion time or the scheduled time of a
     * record.
     */
    static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    /** The protocol an entry prints as. A returned or partly accepted
     * delivery is a refusal protocol; unfit food is a write-off protocol;
     * a training is a training record; everything else carries no document. */
    public static String recordDocument(JournalEntryResponse entry) {
        // Null, pending and kind-less entries have no document; renderRecord relies on this null
        // to refuse printing.
        if (entry == null || entry.pending() || entry.kind() == null) {
            return null;
        }
        return switch (entry.kind()) {
            // Only the trimmed decisions in REFUSED give a refusal, so " Върната " qualifies but a
            // fully accepted delivery prints nothing.
            case "INCOMING_CONTROL" ->
                    REFUSED.contains(HaccpTexts.nzTrim(entry.values().get("decision")))
                            ? ORD_REFUSAL : null;
            case "UNFIT_FOOD" -> ORD_WRITEOFF;
            case "TRAINING" -> "rec-training";
            default -> null;
        };
    }

    /** The protocol of an entry with the journal entry's own values filled
     * in. Throws when the entry carries no document. */
    public static HaccpTemplates.Rendered renderRecord(JournalEntryResponse entry,
                                                       HaccpData data, LocalDate today,
                                                       HaccpTemplates templates) {
        // A key is rejected both when the entry has no document and when the loaded templates lack
        // it, so an entry kind can become unprintable just by its template being absent.
        String key = recordDocument(entry);
        if (key == null || !templates.documentKeys().contains(key)) {
            throw new IllegalArgumentException("От този запис не се печата протокол.");
        }
        // The base context is built first so that the record-specific values put afterwards land
        // on top of it.
        HaccpTemplates.Context c = HaccpDocuments.context(data, today, null, templates);
        recordsContext(c, key, entry, data);
        return templates.render(key, c);
    }

    /** The file name for an entry's protocol: the document title and the
     * date of the entry. */
    public static String recordFileName(JournalEntryResponse entry, HaccpTemplates templates) {
        String key = recordDocument(entry);
        // Falls back to the word for protocol when the entry maps to no template, and drops the
        // date suffix when the entry has no date.
        String document = key == null ? "Протокол" : templates.title(key);
        String date = entry.entryDate() == null ? ""
                : " - " + HaccpDocuments.DAY.format(entry.entryDate());
        // A slash becomes a hyphen instead of vanishing, and the other characters Windows forbids
        // in file names are removed, e.g. "A/B: x" gives "A-B x".
        return (document + date).replace('/', '-').replaceAll("[\\\\:*?\"<>|]", "");
    }

    /** The protocol of an audit, rendered for printing. Throws when there
     * is none. */
    public static HaccpTemplates.Rendered renderAudit(HaccpAnswers.Audit audit, HaccpData data,
                                                      LocalDate today, HaccpTemplates templates) {
        if (audit == null || !templates.documentKeys().contains("audit-protocol")) {
            throw new IllegalArgumentException("Няма протокол от одит за печат.");
        }
        HaccpTemplates.Context c = HaccpDocuments.context(data, today, null, templates);
        auditContext(c, audit, data);
        return templates.render("audit-protocol", c);
    }

    static void auditContext(HaccpTemplates.Context c, HaccpAnswers.Audit audit, HaccpData data) {
        HaccpAnswers a = data.answers;
        c.flags.add("audit");
        HaccpTexts.flag(c, "audit.plan", audit.plan);
        HaccpTexts.put(c, "audit.year", String.valueOf(audit.year));
        HaccpTexts.put(c, "audit.date", HaccpReview.day(audit.date));
        HaccpTexts.put(c, "audit.object", HaccpTexts.joined(", ", a.objectName, a.objectAddress));
        // Reads system.year from the values already placed by the base context; when it is absent
        // the field stays null instead of printing a bare prefix.
        HaccpTexts.put(c, "audit.system",
                c.values.get("system.year") == null ? null : "ССК:" + c.values.get("system.year"));
        // The edition is left out while HaccpReview.unapproved reports the audit as unapproved.
        HaccpTexts.put(c, "audit.edition", HaccpReview.unapproved(data, audit) ? null
                : EditionWords.of(a).one() + " " + audit.edition);
        // The next review is the window that follows the one for this audit's year.
        HaccpReview.Window next = HaccpReview.next(HaccpReview.window(a, audit.year));
        HaccpTexts.put(c, "audit.next", next.text());
        HaccpTexts.put(c, "audit.nextWhat", audit.plan ? "вътрешен одит" : "годишен преглед");
        for (HaccpReview.Section s : HaccpReview.checkList(audit.plan)) {
            HaccpTexts.put(c, "audit.section." + s.section(), s.title());
        }
        List<Map<String, String>> team = new ArrayList<>();
        // Null team members are skipped, so the team table can be shorter than audit.team.
        for (HaccpAnswers.AuditMember m : audit.team) {
            if (m != null) {
                team.add(HaccpTexts.row("name", m.name, "position", m.position, "role", m.role));
            }
        }
        c.tables.put("auditTeam", team);

        // Maps finding section codes to template table names in a fixed order; findings with any
        // other section are not printed.
        Map<String, String> tables = HaccpTexts.orderedMap(
                "VALIDATION", "auditValidation", "AUDIT", "auditAudit",
                "REVIEW", "auditReview", "PROGRAMMES", "auditProgrammes",
                "RECORDS", "auditRecords", "CONTRACTS", "auditContracts",
                "REASONS", "auditReasons");
        // Every section table starts as an empty list, so the get at the row-adding step never
        // returns null and templates always see a list.
        tables.values().forEach(t -> c.tables.put(t, new ArrayList<>()));
        // This flag counts any REASONS finding, including the placeholder text skipped below, so
        // it can be set while auditReasons stays empty.
        HaccpTexts.flag(c, "audit.reasons",
                audit.findings.stream().anyMatch(finding ->
                        finding != null && "REASONS".equals(finding.section)));
        for (HaccpAnswers.AuditFinding f : audit.findings) {
            String table = f == null ? null : tables.get(f.section);
            // Skips null findings, the placeholder sentence saying there are no reasons for an
            // extraordinary review, unknown sections and blank texts.
            if (f == null || ("REASONS".equals(f.section)
                    && "Няма причини за извънреден преглед.".equals(f.text))
                    || table == null || HaccpTexts.blank(f.text)) {
                continue;
            }
            c.tables.get(table).add(HaccpTexts.row("text", f.text, "result", f.result,
                    "note", f.note, "action", f.action));
        }
        // The has.* flags are computed only after all findings have been sorted into their tables.
        for (String table : tables.values()) {
            HaccpTexts.flag(c, "has." + table, !c.tables.get(table).isEmpty());
        }
        HaccpTexts.flag(c, "has.auditTeam", !team.isEmpty());
    }

    /** The audit protocol's file name, without characters unfit for files. */
    public static String auditFileName(HaccpAnswers.Audit audit) {
        return HaccpReview.fileName(audit).replace('/', '-').replaceAll("[\\\\:*?\"<>|]", "");
    }

    static void recordsContext(HaccpTemplates.Context c, String key, JournalEntryResponse entry,
                               HaccpData data) {
        Map<String, String> v = entry.values();
        c.flags.add("record");
        // A UUID's text form is always 36 characters, so the first 8 are safe to take, e.g.
        // "3f2a9c1e-…" prints as "3F2A9C1E".
        HaccpTexts.put(c, "record.number", entry.id() == null ? null
                : entry.id().toString().substring(0, 8).toUpperCase(Locale.ROOT));
        HaccpTexts.put(c, "record.date", entry.entryDate() == null ? null
                : HaccpDocuments.DAY.format(entry.entryDate()));
        // The actual completion time, shown in the Sofia zone, wins over the scheduled time; with
        // neither, no time is printed.
        HaccpTexts.put(c, "record.time", entry.completedAt() != null
                ? HH_MM.format(entry.completedAt().atZone(HaccpDocuments.SOFIA))
                : entry.scheduledTime() == null ? null : HH_MM.format(entry.scheduledTime()));
        HaccpTexts.put(c, "record.by", entry.completedBy());
        HaccpTexts.put(c, "record.journal", entry.journalName());
        HaccpTexts.put(c, "record.place", data.answers.objectAddress);
        // The corrective action comes before the note in the joined text.
        HaccpTexts.put(c, "record.note",
                HaccpTexts.joined("; ", entry.correctiveAction(), entry.note()));

        switch (key) {
            case ORD_REFUSAL -> {
                HaccpTexts.put(c, "record.supplier", v.get("supplier"));
                HaccpTexts.put(c, "record.decision", v.get("decision"));
                HaccpTexts.put(c, "record.vehicle", v.get("vehicle"));
                // The receiver named in the entry signs, or else the user who completed it.
                HaccpTexts.put(c, "record.signedBy", HaccpTexts.blank(v.get("receivedBy"))
                        ? entry.completedBy() : v.get("receivedBy"));
                // chosen is never null here, so the isEmpty and toLowerCase calls below cannot
                // fail.
                String chosen = HaccpTexts.nzTrim(v.get("refusalReason"));
                // Deviating checklist items other than the decision itself
                // describe the cause when no listed reason was chosen.
                String found = entry.items().stream()
                        .filter(i -> i.deviation()
                                && !Set.of("decision", "refusalReason").contains(i.key())
                                && !HaccpTexts.blank(i.value()))
                        .map(i -> i.label() + ": " + i.value().trim())
                        .collect(Collectors.joining("; "));
                // Matching is by substring on the lower-cased reason in map order, so "Разкъсани
                // транспортни опаковки, мокри" ticks PACKAGING.
                String tick = REFUSAL_REASONS.entrySet().stream()
                        .filter(e -> chosen.toLowerCase(HaccpDocuments.BG).contains(e.getKey()))
                        .map(Map.Entry::getValue).findFirst().orElse(null);
                // Without a tick, OTHER is marked only if a reason was chosen or deviations were
                // found; its text is the chosen reason unless it is "друго", then the deviations,
                // then the note.
                if (tick != null) c.flags.add("record.reason." + tick);
                else if (!chosen.isEmpty() || !found.isEmpty()) {
                    c.flags.add("record.reason.OTHER");
                    HaccpTexts.put(c, "record.reasonOther",
                            !chosen.isEmpty() && !"друго".equalsIgnoreCase(chosen) ? chosen
                                    : !found.isEmpty() ? found : entry.note());
                }
                // The general reason prefers the deviations over the chosen reason, the reverse of
                // the OTHER text, and falls back to the note and corrective action.
                HaccpTexts.put(c, "record.reason", !found.isEmpty() ? found
                        : !chosen.isEmpty() && !"друго".equalsIgnoreCase(chosen) ? chosen
                        : HaccpTexts.joined("; ", entry.note(), entry.correctiveAction()));
                // A blank article prints as "стока", and a blank lot or a missing expiry leaves
                // that cell empty.
                List<Map<String, String>> goods = new ArrayList<>();
                for (FoodSafetyDtos.DeliveryGoods g : entry.goods()) {
                    goods.add(HaccpTexts.row("article",
                            HaccpTexts.blank(g.article()) ? "стока" : g.article().trim(),
                            "quantity", HaccpTexts.plain(g.quantity()),
                            "lot", HaccpTexts.blank(g.lot()) ? null : g.lot().trim(),
                            "expiry", g.expiry() == null ? null
                                    : HaccpDocuments.DAY.format(g.expiry())));
                }
                c.tables.put("recordGoods", goods);
                HaccpTexts.flag(c, "has.recordGoods", !goods.isEmpty());
                // The product comes from the entry's goods value, or else from its kind value.
                HaccpTexts.put(c, "record.product", !HaccpTexts.blank(v.get("goods"))
                        ? v.get("goods") : v.get("kind"));
                // One goods row gives its quantity directly; e.g. three rows give "по списъка
                // по-долу (3 реда)", and no rows give nothing.
                HaccpTexts.put(c, "record.quantity", goods.size() == 1 ? goods.get(0).get("quantity")
                        : goods.size() > 1 ? "по списъка по-долу (" + goods.size() + " реда)" : null);
            }
            case ORD_WRITEOFF -> {
                // The person named in the entry signs, or else the user who completed it.
                HaccpTexts.put(c, "record.signedBy", HaccpTexts.blank(v.get("person"))
                        ? entry.completedBy() : v.get("person"));
                // A quantity of "2.5" with measure "кг" prints as "2,5 кг"; a blank quantity drops
                // the measure too.
                String quantity = HaccpTexts.blank(v.get("quantity")) ? null
                        : v.get("quantity").trim().replace('.', ',')
                        + (HaccpTexts.blank(v.get("measure")) ? "" : " " + v.get("measure").trim());
                // A write-off is printed as a single-row item table built from the entry's values.
                c.tables.put("recordItems", List.of(HaccpTexts.row(
                        "product", v.get("goods"), "batch", v.get("batch"), "quantity", quantity,
                        "reason", v.get("reason"), "disposal", v.get("disposal"))));
            }
            case "rec-training" -> trainingFromRecord(c, entry, data);
            // Any other key gets only the common record fields set above.
            default -> { }
        }
    }

    /** The training protocol out of a training journal entry: date,
     * duration, topic, trainer, kind and participants come from the entry's
     * values; each participant matching an employee gets that employee's
     * position. The participant table is padded to seven rows. */
    static void trainingFromRecord(HaccpTemplates.Context c, JournalEntryResponse entry,
                                   HaccpData data) {
        Map<String, String> v = entry.values();
        // The training date falls back to the entry date, then to today in Sofia.
        LocalDate date = HaccpChecks.date(v.get("date"));
        HaccpTexts.put(c, "training.date", HaccpDocuments.DAY.format(date != null ? date
                : entry.entryDate() != null ? entry.entryDate() : LocalDate.now(HaccpDocuments.SOFIA)));
        // Explicit minutes win over the hours text.
        Integer minutes = HaccpTexts.wholeNumber(v.get("minutes"));
        if (minutes == null && !HaccpTexts.blank(v.get("hours"))) {
            try {
                // Hours text such as "1,5" is read as 1.5 and rounded to 90 minutes; text that is
                // not a number yields no duration.
                minutes = (int) Math.round(new BigDecimal(v.get("hours").trim()
                        .replace(',', '.')).doubleValue() * 60);
            } catch (NumberFormatException notANumber) { minutes = null; }
        }
        // Any minutes left by the base context are removed, so only a positive value derived here
        // is printed.
        c.values.remove("training.minutes");
        if (minutes != null && minutes > 0) {
            HaccpTexts.put(c, "training.minutes", String.valueOf(minutes));
        }
        HaccpTexts.put(c, "training.topic", v.get("topic"));
        HaccpTexts.put(c, "training.trainer", v.get("trainer"));

        // The kind is matched by lower-cased prefix, and a kind that matches none of the prefixes
        // sets no kind flag.
        String kind = HaccpTexts.nzTrim(v.get("kind")).toLowerCase(HaccpDocuments.BG);
        HaccpDocuments.Kind held = kind.startsWith("при постъпване") ? HaccpDocuments.Kind.INITIAL
                : kind.startsWith("периодич") ? HaccpDocuments.Kind.PERIODIC
                : (kind.startsWith("извънред") || kind.startsWith("инструктаж"))
                ? HaccpDocuments.Kind.EXTRAORDINARY : null;
        if (held != null) c.flags.add("training." + held.name());

        List<Map<String, String>> present = new ArrayList<>();
        // Participants are split on commas, semicolons and newlines; blank pieces and the "…"
        // placeholder are skipped.
        for (String name : HaccpTexts.nzTrim(v.get("participants")).split("[,;\\n]")) {
            if (name.isBlank() || "…".equals(name.trim())) continue;
            String n = name.trim();
            // A name matches an employee case-insensitively, and the first match supplies the
            // position; unmatched names print without one.
            UUID id = data.employees.stream()
                    .filter(e -> n.equalsIgnoreCase(data.employeeName(e.id())))
                    .map(ExpenseDtos.EmployeeResponse::id).findFirst().orElse(null);
            present.add(HaccpTexts.row("name", n,
                    "position", id == null ? null : data.positionOf(id)));
        }
        while (present.size() < 7) present.add(new LinkedHashMap<>());
        c.tables.put("trainingPeople", present);
        // The table is always padded to seven rows, so this flag is set unconditionally.
        c.flags.add("has.trainingPeople");
    }

}
