/*
 * Builds everything needed to print the self-control folder from one HaccpData snapshot and a day.
 * context() fills a HaccpTemplates.Context with values, lists, tables and flags. documents()
 * combines that context with the BINDER map to decide which keys each binder carries. render,
 * folder and binders then turn those keys into rendered pages grouped under per-binder headers.
 * The header methods derive the issue, version, status and valid-from date from the editions
 * recorded in the data and from whether it is a draft, while linesInForce and editionDocuments
 * describe what an edition adds or cancels. All members are static, and the methods that render or
 * list documents build their own context first.
 */
package bg.market.desktop.haccp;

import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.dto.PartnerResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static bg.market.desktop.haccp.HaccpTexts.blank;
import static bg.market.desktop.haccp.HaccpTexts.put;

/**
 * Assembles the document set of the self-control system: the template context, the documents
 * per binder, the page headers and the edition lists.
 */
public final class HaccpDocuments {

    /**
     * Every printed day in this class goes through this pattern, which pads day and month to two
     * digits and shows a four-digit year.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /** Instants are shown in the Sofia zone rather than the host clock zone. */
    static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    /** The binders of the folder. */
    public enum Binder {
        /**
         * Each constant carries a Latin id used in template attributes and lookups, a Cyrillic
         * print letter and a title. The declaration order is the order EnumMap iteration follows,
         * so moving a constant reorders document maps and folder files.
         */
        A("A", "А", "Заповеди"),
        B("B", "Б", "Система за самоконтрол"),
        C("C", "В", "HACCP план"),
        D("D", "Г", "Култура на безопасност на храните"),
        /**
         * LOOSE has a word id rather than a single letter. It is also where documents() puts
         * unlisted template keys whose binder attribute is missing or unknown.
         */
        LOOSE("LOOSE", "Д", "Свободни листове");

        public final String id;
        /** The printed binder letter. */
        public final String letter;
        public final String title;

        Binder(String id, String letter, String title) {
            this.id = id;
            this.letter = letter;
            this.title = title;
        }

        /** "А. Заповеди". */
        public String label() {
            return letter + ". " + title;
        }

        /** The file name: "А - Заповеди.pdf". */
        public String fileName() {
            return letter + " - " + title + ".pdf";
        }

        /**
         * Matches the trimmed id ignoring case, so " a " yields A. Null becomes an empty string,
         * which matches no id. Any unknown id returns null, which callers here map to B or LOOSE.
         */
        public static Binder of(final String id) {
            for (Binder b : values()) {
                if (b.id.equalsIgnoreCase(id == null ? "" : id.trim())) {
                    return b;
                }
            }
            return null;
        }
    }

    /**
     * Only two kinds change behaviour here: initial() tests INITIAL, and problem() words its topic
     * message differently for INSTRUCTION.
     */
    public enum Kind {
        INITIAL,
        PERIODIC,
        EXTRAORDINARY,
        INSTRUCTION
    }

    /** A briefing of employees; a missing kind counts as periodic. */
    public record Briefing(Kind kind, LocalDate date, String trainer, String topic, Integer minutes, String documentKey,
                           UUID mentorId, LocalDate examDate, List<UUID> employeeIds) {
        /**
         * Normalising in the compact constructor means every construction path, the hours-based
         * one included, ends with a non-null kind, so initial() and problem() compare without null
         * checks.
         */
        public Briefing {
            kind = kind == null ? Kind.PERIODIC : kind;
        }

        /** Duration given in hours, as typed (a comma is accepted as decimal separator). */
        public Briefing(boolean initial, LocalDate date, String trainer, String topic, String hours,
                        List<UUID> employeeIds) {
            // The typed hours become minutes through minutesOf, and the document key, mentor and
            // exam date stay null; e.g. initial true with hours "1,5" gives Kind.INITIAL and 90
            // minutes.
            this(initial ? Kind.INITIAL : Kind.PERIODIC, date, trainer, topic, minutesOf(hours), null, null, null,
                    employeeIds);
        }

        public boolean initial() {
            return kind == Kind.INITIAL;
        }

        /** The first thing that keeps the briefing from being recorded, or null when it is complete. */
        public String problem() {
            // The checks run in a fixed order (employees, then duration, then topic), so only the
            // first missing item is reported. A briefing with no employees and no topic gets the
            // employee message.
            if (employeeIds != null && !employeeIds.isEmpty()) {
                if (minutes != null && minutes >= 1) {
                    if (topic != null && !topic.isBlank()) {
                        return null;
                    }
                    return kind == Kind.INSTRUCTION
                            ? "Избери инструкцията или напиши темата."
                            : "Напиши темата - програмата за този месец няма тема.";
                }
                return "Напиши продължителността - поне 1 минута.";
            }
            return "Избери поне един служител.";
        }

        /** The duration in hours with two decimals, or null without a duration. */
        public String hours() {
            // Divides at scale 2 with half-up rounding: 90 minutes gives 1.50, 50 minutes gives
            // 0.83, and 1 minute gives 0.02. toPlainString keeps exponent notation out of the
            // printed value.
            return minutes != null && minutes >= 1
                    ? BigDecimal.valueOf(minutes).divide(BigDecimal.valueOf(60L), 2, RoundingMode.HALF_UP)
                    .toPlainString() : null;
        }

        private static Integer minutesOf(String hours) {
            if (hours != null && !hours.isBlank()) {
                try {
                    // Commas become dots so "1,5" parses as 1.5, and the hours are multiplied by
                    // 60 and rounded: 0.01 hours gives 1 minute, and 0.005 hours gives 0, which is
                    // rejected. Results below 1 or above 100000 minutes, negatives included,
                    // become null, as does text that does not parse.
                    long minutes = Math.round(Double.parseDouble(hours.trim().replace(',', '.')) * 60.0);
                    return minutes >= 1L && minutes <= 100000L ? Integer.valueOf((int) minutes) : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }
    }

    /** The orders of binder A, in binder order. */
    public static final List<String> ORDERS = List.of(
            "order-01-team", "order-02-water", "order-03-cleaning", "order-04-hygiene",
            "order-05-chemicals", "order-06-waste", "order-07-crisis", "order-08-lecturer",
            "order-09-pest", "order-10-receiving", "order-11-storage", "order-12-monitoring",
            "order-13-technology", "order-journals-deputy", "order-introduce", "order-hours");

    /** The registered document keys, binder by binder, in binder order. */
    public static final Map<Binder, List<String>> BINDER = binderMap();

    /** Forms that are not listed as documents of an edition. */
    static final Set<String> FORMS = Set.of("rec-training", "briefing-initial");

    /** Per-person documents, not rendered into the binders. */
    static final Set<String> PER_PERSON = Set.of("briefing-initial");

    /**
     * This key is listed under LOOSE and also in ON_DEMAND, so documents() drops it from the
     * produced set. It reaches pages only when a caller asks for it by key, for example through
     * render(List, …).
     */
    public static final String AUDIT_PROTOCOL = "audit-protocol";

    /** Documents generated only on demand, not rendered into the binders. */
    public static final Set<String> ON_DEMAND = Set.of("audit-protocol");

    static final Set<String> BY_NAME_ONLY = Set.of("TEAM_LEAD", "TEAM");

    static final Set<String> WITH_CONTACT = Set.of("FS_LEAD", "FS_DEPUTY");

    static final Locale BG = Locale.forLanguageTag("bg");

    /**
     * Appears in both FORMS and PER_PERSON, so although BINDER places it in LOOSE it is neither
     * rendered into a binder nor listed among the documents of an edition.
     */
    public static final String BRIEFING_INITIAL = "briefing-initial";
    public static final String REC_TRAINING = "rec-training";
    public static final String PLN_TRAINING = "pln-training";
    public static final String BRIEFING_PERIODIC = "rec-training";
    static final int PROTOCOL_ROWS = 7;

    static final String SCK_KIND = "Общи положения, оборудване, програми";
    static final String SCK_KIND_PLAN = "Общи положения, програми";

    /**
     * Runs once during class initialisation. ORDERS must be declared above BINDER because static
     * fields initialise in text order; otherwise binder A would be mapped to null. The result is
     * unmodifiable and backed by an EnumMap, so it iterates in Binder declaration order.
     */
    private static Map<Binder, List<String>> binderMap() {
        Map<Binder, List<String>> m = new EnumMap<>(Binder.class);
        m.put(Binder.A, ORDERS);
        m.put(Binder.B, List.of(
                "title", "contents", "general",
                "pp-01", "wi-water", "form-nonconformity",
                "pp-02", "wi-clean-sanitary", "wi-clean-sales", "wi-clean-equipment",
                "wi-clean-utensils", "wi-clean-rooms", "wi-clean-cold", "wi-clean-prep",
                "reg-agents-bought", "reg-agents-used",
                "pp-03", "wi-hands",
                "pp-04",
                "pp-05", "wi-waste",
                "pp-06", "wi-recall",
                "pp-07",
                "pp-08",
                "pr-pests",
                "pp-09", "wi-receiving-food", "wi-receiving-materials",
                "ord-refusal", "ord-writeoff",
                "pr-corrective",
                "pp-10", "pp-11",
                // The annexes close the binder.
                "description", "legal-basis", "changes"));
        // The HACCP plan documents: documents() drops this whole list when the context lacks the
        // plan flag, before any per-key check.
        m.put(Binder.C, List.of(
                "plan-title", "plan-contents", "plan-team", "plan-products", "plan-ingredients",
                "plan-flow", "plan-flow-check", "plan-hazards", "plan-ccp-tree", "plan-ccp-table",
                "plan-verification", "plan-verification-schedule", "plan-summary",
                "pr-fryer-oil", "pr-fryer-scale", "jor-core", "jor-ccp"));
        m.put(Binder.D, List.of("pr-culture"));
        // Of these listed keys, briefing-initial is filtered out as per-person and audit-protocol
        // as on-demand. Only the other four can reach a folder's loose binder, followed by any
        // unlisted template keys placed here.
        m.put(Binder.LOOSE, List.of(
                "acquaintance", "rec-training", "pln-training", "jor-incoming",
                "briefing-initial", "audit-protocol"));
        return Collections.unmodifiableMap(m);
    }

    private HaccpDocuments() {
    }

    static final List<String> QUARTERS = List.of("I-во тримесечие", "II-ро тримесечие", "III-то тримесечие", "IV-то тримесечие");
    static final List<String> MONTHS = List.of("Януари", "Февруари", "Март", "Април", "Май", "Юни",
            "Юли", "Август", "Септември", "Октомври", "Ноември", "Декември");

    /** Whether the object numbers its system by issues rather than by versions. */
    public static boolean byIssue(HaccpAnswers a) {
        return EditionWords.of(a).issue();
    }

    /** The template mark, or the template version when no mark is set. */
    public static String mark(HaccpTemplates templates) {
        // A blank mark falls back to a fixed prefix followed by the template version. mark() must
        // not return null, since isBlank is called on it directly.
        return templates.mark().isBlank() ? "шаблон НАССР " + templates.version() : templates.mark();
    }

    public static HaccpPdf.Header header(HaccpData data, LocalDate today) {
        // The draft state comes from the data here, while the overload with an explicit flag lets
        // binders() decide it differently.
        return header(data, today, data.isDraft());
    }

    static HaccpPdf.Header header(HaccpData data, LocalDate today, boolean draft) {
        HaccpAnswers a = data.answers;
        // Fills defaults before delegating: issue 1 when unset, the VERSION scheme when the scheme
        // is blank, and no year when systemYear is unset, so systemYear() falls back to the first
        // edition or today. The logo bytes come from HaccpLogo for the stored logo.
        return header(data, today,
                a.objectTitle,
                a.systemIssue == null ? 1 : a.systemIssue,
                blank(a.editionScheme) ? "VERSION" : a.editionScheme,
                a.systemYear == null ? null : String.valueOf(a.systemYear),
                HaccpLogo.bytes(a.logoPng), a.watermark, draft);
    }

    static HaccpPdf.Header header(HaccpData data, LocalDate today,
                                  String objectTitle, int systemIssue, String editionScheme,
                                  String systemYear, byte[] logo, boolean watermark, boolean draft) {
        HaccpAnswers a = data.answers;
        // A draft shows the edition it will become; never less than 1.
        int next = Math.max(1, draft ? data.lastEditionNumber() + 1 : data.lastEditionNumber());
        // Any scheme other than ISSUE, compared ignoring case, counts as the version scheme.
        boolean byIssue = "ISSUE".equalsIgnoreCase(editionScheme);
        // A typed object title wins; otherwise the object type code is printed as its label.
        String kind = blank(objectTitle)
                ? HaccpCodes.label(HaccpCodes.OBJECT_TYPES, a.objectType)
                : objectTitle.trim();
        // Example: with ISSUE and next 4 the header reads issue 4, version 1; with VERSION,
        // systemIssue 2 and next 4 it reads issue 2, version 4. A draft carries no valid-from
        // date, while regular pages take the latest edition's date or today.
        return new HaccpPdf.Header(a.operatorName, kind, a.objectAddress,
                "СИСТЕМА ЗА САМОКОНТРОЛ",
                "ССК:" + systemYear(data, today, systemYear),
                draft ? "Проект" : "Редовна експлоатация",
                // With the issue scheme the edition counts as the issue and the version stays 1.
                byIssue ? next : Math.max(1, systemIssue),
                byIssue ? 1 : next,
                draft ? null : editionDate(data, today, false),
                logo, watermark);
    }

    /**
     * The year of the «ССК:…» code: the stated year if any, otherwise the year of the first
     * edition, otherwise the year of today.
     */
    static String systemYear(HaccpData data, LocalDate today, String systemYear) {
        // A stated year is trimmed and used as typed, even if it is not numeric. Otherwise
        // HaccpPrefill supplies the day of edition 1, and its year is used.
        if (!blank(systemYear)) {
            return systemYear.trim();
        }
        LocalDate first = HaccpPrefill.editionDay(data, 1);
        return String.valueOf((first != null ? first : today).getYear());
    }

    /**
     * Takes the year from HaccpData.systemYear instead of the stated-year and first-edition chain
     * above. This form feeds the codes of binders A, C and D.
     */
    static String systemYear(HaccpData data, LocalDate today) {
        return String.valueOf(data.systemYear(today));
    }

    /** The header of the orders binder; an object with a HACCP plan uses the P/HACCP-01 code. */
    public static HaccpPdf.Header ordersHeader(HaccpData data, LocalDate today) {
        return ordersHeader(data, today, data.isDraft());
    }

    static HaccpPdf.Header ordersHeader(HaccpData data, LocalDate today, boolean draft) {
        HaccpPdf.Header h = header(data, today, draft);
        // Only objects whose activities HaccpCodes.plan accepts get the replaced binder name and
        // the P/HACCP-01 code; otherwise binder A shares the main header unchanged.
        return !HaccpCodes.plan(data.answers.activities) ? h : lettered(h, "НАССР СИСТЕМА", "P/HACCP-01:" + systemYear(data, today));
    }

    /** The page header of one binder; a missing binder counts as binder B. */
    public static HaccpPdf.Header header(Binder b, HaccpData data, LocalDate today) {
        return header(b, data, today, data.isDraft());
    }

    static HaccpPdf.Header header(Binder b, HaccpData data, LocalDate today, boolean draft) {
        // Null is mapped to B before switching, because switching on null throws. The switch has
        // no default, so a new Binder constant will not compile until it gets a case.
        return switch (b == null ? Binder.B : b) {
            case A -> ordersHeader(data, today, draft);
            case B, LOOSE -> header(data, today, draft);
            case C -> lettered(header(data, today, draft), "НАССР ПЛАН", "P/HACCP-01:" + systemYear(data, today));
            case D -> lettered(header(data, today, draft), "НАССР СИСТЕМА", "PR:" + systemYear(data, today));
        };
    }

    /** A copy of the header with another binder name and code. */
    static HaccpPdf.Header lettered(HaccpPdf.Header h, String binder, String code) {
        // Only the binder name and code change. Status, issue, version, validity, logo and
        // watermark are carried over, so every binder variant agrees with the main header.
        return new HaccpPdf.Header(
                h.operator(), h.objectKind(), h.objectAddress(), binder, code,
                h.status(), h.issue(), h.version(), h.validFrom(), h.logo(), h.watermark());
    }

    /** Groups rendered documents into binders, each with its page header. */
    public static List<HaccpPdf.Binder> binders(List<HaccpTemplates.Rendered> documents,
                                                HaccpData data, LocalDate today) {
        // Passing false means the draft state is simply the data's own.
        return binders(documents, data, today, false);
    }

    /** With {@code approved}, the pages count as a draft only while no edition exists. */
    public static List<HaccpPdf.Binder> binders(List<HaccpTemplates.Rendered> documents,
                                                HaccpData data, LocalDate today, boolean approved) {
        // With approved, one recorded edition is enough for regular headers even if the data
        // reports a draft. With no edition recorded, the pages stay draft.
        boolean draft = approved ? data.latestEdition().isEmpty() : data.isDraft();
        // The grouping keeps the order in which the documents arrive.
        Map<String, List<HaccpTemplates.Rendered>> byBinder = new LinkedHashMap<>();
        // Groups are keyed by the raw binder attribute string, so "a" and "A" form separate groups
        // that share binder A's header. Unknown ids form their own groups under binder B's header.
        documents.forEach(r -> byBinder.computeIfAbsent(r.attrs().binder(), b -> new ArrayList<>()).add(r));
        // Caching headers per Binder means header() runs once per binder, and groups that map to
        // the same binder share one instance.
        Map<Binder, HaccpPdf.Header> headers = new EnumMap<>(Binder.class);
        return byBinder.entrySet().stream()
                .map(e -> {
                    Binder b = Binder.of(e.getKey());
                    return new HaccpPdf.Binder(
                            headers.computeIfAbsent(b == null ? Binder.B : b,
                                    x -> header(x, data, today, draft)),
                            e.getValue());
                })
                .toList();
    }

    /** The binder of one registered key, if any. */
    public static Binder binderOf(String key) {
        // Scans BINDER in binder order and returns the first binder that lists the key. A key that
        // no binder lists gives null, which documents() treats as an unlisted template key.
        for (Map.Entry<Binder, List<String>> e : BINDER.entrySet()) {
            if (e.getValue().contains(key)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Document keys per binder, in binder order, limited to the documents actually produced. */
    public static Map<Binder, List<String>> documents(HaccpData data, LocalDate today, HaccpTemplates templates) {
        // Builds a full context without a briefing only to decide which keys are produced.
        return documents(context(data, today, null, templates), templates);
    }

    /**
     * Documents per binder for the given context. Keys the templates know but no binder lists go
     * to the binder their attributes name, or to the loose sheets. Binder C is dropped without a
     * plan; per-person, on-demand and excluded documents are left out.
     */
    public static Map<Binder, List<String>> documents(HaccpTemplates.Context c, HaccpTemplates templates) {
        List<String> known = templates.documentKeys();
        Map<Binder, List<String>> keys = new EnumMap<>(Binder.class);
        // Listed keys the templates do not know are dropped, keeping binder order. The copies are
        // mutable because the loop below appends unlisted keys to the end of a binder's list.
        BINDER.forEach((b, list) -> keys.put(b, new ArrayList<>(list.stream().filter(known::contains).toList())));
        for (String key : known) {
            if (binderOf(key) == null) {
                Binder b = Binder.of(templates.attrs(key, c).binder());
                // An unlisted key with a missing or unknown binder attribute goes to LOOSE, after
                // the listed loose keys; e.g. a template naming binder "c" joins the end of binder
                // C.
                keys.get(b == null ? Binder.LOOSE : b).add(key);
            }
        }
        Map<Binder, List<String>> out = new EnumMap<>(Binder.class);
        keys.forEach((b, list) -> {
            // Binder C empties entirely without the plan flag; other keys must also pass the
            // per-person, on-demand and templates.included checks. Binders left with no keys are
            // omitted, so callers see only binders with something to print.
            List<String> made = b == Binder.C && !c.flags.contains("plan")
                    ? List.of()
                    : list.stream()
                    .filter(k -> !PER_PERSON.contains(k) && !ON_DEMAND.contains(k)
                            && templates.included(k, c))
                    .toList();
            if (!made.isEmpty()) {
                out.put(b, made);
            }
        });
        return out;
    }

    /** The edition date, dd.MM.yyyy. */
    static String editionDate(HaccpData data, LocalDate today) {
        return editionDate(data, today, data.isDraft());
    }

    /** The edition label of the cover, e.g. "Проект на … 2 · dd.MM.yyyy". */
    public static String editionLabel(HaccpData data, LocalDate today) {
        // Example: with last edition 2, a draft label shows number 3 and today's day, while
        // regular data shows number 2 and the latest edition's valid-from day. The edition words
        // come from EditionWords for these answers.
        EditionWords w = EditionWords.of(data.answers);
        return data.isDraft()
                ? "Проект на " + w.one() + " " + (data.lastEditionNumber() + 1) + " · " + today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                : w.oneCapital() + " " + data.lastEditionNumber() + " от " + editionDate(data, today);
    }

    /** A draft is dated today; otherwise the latest edition's effective date, or today without one. */
    static String editionDate(HaccpData data, LocalDate today, boolean draft) {
        // Regular data with no edition falls back to today, so the date is never empty.
        if (draft) {
            return DAY.format(today);
        }
        return data.latestEdition()
                .map(e -> DAY.format(e.validFrom()))
                .orElse(DAY.format(today));
    }

    /** The template context: values, lists, tables and flags the documents are rendered from. */
    public static HaccpTemplates.Context context(HaccpData data, LocalDate today, Briefing briefing,
                                                 HaccpTemplates templates) {
        // The sections fill in this order because later steps read what earlier ones put. The
        // has.* loop only covers tables present when it runs. The closing plan sentence needs
        // previousSystem.year, which this method never sets itself.
        HaccpTemplates.Context c = new HaccpTemplates.Context();
        HaccpAnswers a = data.answers;
        // One food-group catalogue serves both the printable food groups and the supplier group
        // titles further down.
        FoodGroups groups = FoodGroups.bfsa();

        // --- operator / object ---
        put(c, "operator.name", a.operatorName);
        put(c, "operator.eik", a.operatorEik);
        put(c, "operator.address", a.operatorAddress);
        put(c, "operator.manager", a.managerName);
        put(c, "object.name", a.objectName);
        put(c, "object.type", HaccpCodes.label(HaccpCodes.OBJECT_TYPES, a.objectType));
        put(c, "object.address", a.objectAddress);
        put(c, "object.registration", a.registrationNumber);
        put(c, "object.registrationDate", HaccpTexts.day(a.registrationDate));
        put(c, "object.salesArea", a.salesArea);
        put(c, "object.storageArea", a.storageArea);
        put(c, "object.capacity", a.storageCapacity);
        put(c, "object.distanceSelling", a.distanceSelling ? "да" : "не");
        // Example: ownTransport with vehicles " van " prints the yes word, a dash and "van".
        // Without own transport it prints the no word even if vehicles are filled.
        put(c, "object.transport", a.ownTransport ? "да" + (blank(a.vehicles) ? "" : " - " + a.vehicles.trim()) : "не");
        put(c, "hours.weekdays", a.hoursWeekdays);
        put(c, "hours.saturday", a.hoursSaturday);
        put(c, "hours.sunday", a.hoursSunday);
        put(c, "hours.all", HaccpTexts.hours(a));
        put(c, "preparedBy", a.preparedBy);
        put(c, "workwear", a.workwear);

        // --- edition ---
        // A draft states the edition it will become.
        boolean draft = data.isDraft();
        // Unlike header(), no floor of 1 applies to this number. While drafting, the text also
        // carries the draft marker; e.g. last edition 2 gives "3 (проект)".
        int next = draft ? data.lastEditionNumber() + 1 : data.lastEditionNumber();
        put(c, "edition.number", draft ? next + " (проект)" : String.valueOf(next));
        put(c, "edition.date", editionDate(data, today));
        put(c, "edition.label", editionLabel(data, today));
        put(c, "today", DAY.format(today));
        if (draft) {
            c.flags.add("draft");
        }
        HaccpSystemContext.systemContext(c, data, today, templates);

        // --- food-safety lead and deputy, found by role ---
        List<ExpenseDtos.EmployeeResponse> leads = data.withRole("FS_LEAD");
        List<ExpenseDtos.EmployeeResponse> deputies = data.withRole("FS_DEPUTY");
        if (!leads.isEmpty()) {
            put(c, "fsLead.name", data.employeeName(leads.get(0).id()));
            put(c, "fsLead.position", HaccpTexts.inSentence(data.positionOf(leads.get(0).id())));
        }
        if (!deputies.isEmpty()) {
            put(c, "fsDeputy.name", data.employeeName(deputies.get(0).id()));
            put(c, "fsDeputy.position", HaccpTexts.inSentence(data.positionOf(deputies.get(0).id())));
            c.flags.add("has.deputy");
        }

        // --- activities and food groups ---
        c.lists.put("activities", (a.activities == null ? List.<String>of() : a.activities)
                .stream().map(code -> HaccpCodes.label(HaccpCodes.ACTIVITIES, code)).toList());
        c.lists.put("foodGroups", groups.printable(a.foodGroups));

        HaccpTrainingContext.ordersContext(c, data, today, templates);

        // --- water, waste, pest control, cleaning ---
        put(c, "water.source", HaccpCodes.label(HaccpCodes.WATER_SOURCES, a.waterSource));
        put(c, "water.operator", a.waterOperator);
        put(c, "water.sewage", HaccpCodes.label(HaccpCodes.SEWAGE, a.sewage));
        // A stated collector wins over the municipal choice.
        put(c, "waste.collection", blank(a.wasteCollection) && "MUNICIPAL".equals(a.wasteCollectionKind)
                ? "общинското сметосъбиране" : a.wasteCollection);
        // With animal by-products the yes word is printed, followed by the company after a dash
        // when one is named.
        put(c, "waste.abp", a.animalByProducts
                ? (blank(a.animalByProductsCompany) ? "да" : "да - " + a.animalByProductsCompany.trim()) : "не");
        put(c, "waste.usedOil", a.usedOilCompany);
        put(c, "pest.company", a.pestCompany);
        put(c, "pest.contract", a.pestContract);
        put(c, "pest.validUntil", HaccpTexts.day(a.pestValidUntil));
        put(c, "pest.frequency", a.pestFrequency);
        put(c, "cleaning.schedule", a.cleaningSchedule);
        put(c, "cleaning.responsible", a.cleaningResponsible);
        c.lists.put("cleaningAgents", HaccpTexts.lines(a.cleaningAgents));

        HaccpSystemContext.programmesContext(c, data);

        // --- journal names, with defaults ---
        put(c, "journal.temperature", HaccpTexts.journalName(data, "TEMPERATURE", "Температура на хладилните съоръжения"));
        put(c, "journal.incoming", HaccpTexts.journalName(data, "INCOMING_CONTROL", "Входящ контрол на доставките"));
        put(c, "journal.cleaning", HaccpTexts.journalName(data, "CLEANING", "Почистване и дезинфекция"));
        put(c, "journal.health", HaccpTexts.journalName(data, "STAFF_HEALTH", "Лична хигиена и здравословно състояние на персонала"));
        put(c, "journal.training", HaccpTexts.journalName(data, "TRAINING", "Обучение на персонала по хигиена"));
        put(c, "journal.pest", HaccpTexts.journalName(data, "PEST_CONTROL", "ДДД - дезинсекция, дератизация, дезинфекция"));

        // --- staff, one row per active employee, and the team of those with roles ---
        List<Map<String, String>> staff = new ArrayList<>();
        List<Map<String, String>> team = new ArrayList<>();
        int withUnpacked = 0;
        for (ExpenseDtos.EmployeeResponse e : data.activeEmployees()) {
            HaccpDtos.PersonResponse p = data.person(e.id());
            boolean unpacked = p != null && p.handlesUnpacked();
            if (unpacked) {
                withUnpacked++;
            }
            staff.add(HaccpTexts.row("name", data.employeeName(e.id()), "position",
                    data.positionOf(e.id()), "unpacked", unpacked ? "да" : "не"));
            if (p != null) {
                // Role codes become labels and are joined with semicolons in a single team cell.
                List<String> roles = p.roles().stream().map(r -> HaccpCodes.label(HaccpCodes.ROLES, r)).toList();
                if (!roles.isEmpty()) {
                    team.add(HaccpTexts.row("name", data.employeeName(e.id()), "position",
                            data.positionOf(e.id()), "role", String.join("; ", roles)));
                }
            }
        }
        c.tables.put("staff", staff);
        c.tables.put("team", team);
        HaccpTexts.put(c, "staff.count", String.valueOf(staff.size()));
        HaccpTexts.put(c, "staff.unpacked", String.valueOf(withUnpacked));

        // --- editions, rooms, cold points, equipment, suppliers ---
        List<Map<String, String>> editions = new ArrayList<>();
        // Sorting a copy leaves data.editions untouched. Approval instants become a Sofia calendar
        // day, so the printed day does not depend on the host clock zone.
        List<HaccpDtos.EditionResponse> byNumber = new ArrayList<>(data.editions);
        byNumber.sort((x, y) -> Integer.compare(x.edition(), y.edition()));
        for (HaccpDtos.EditionResponse e : byNumber) {
            editions.add(HaccpTexts.row("edition", String.valueOf(e.edition()),
                    "date", DAY.format(e.approvedAt().atZone(SOFIA).toLocalDate()),
                    "effectiveFrom", DAY.format(e.validFrom()),
                    "reason", e.reason(),
                    "documents", String.join(", ", e.documents()),
                    "invalidated", String.join(", ", e.invalidated()),
                    "approvedBy", e.approvedBy()));
        }
        c.tables.put("editions", editions);

        List<Map<String, String>> rooms = new ArrayList<>();
        for (HaccpDtos.RoomDto r : data.rooms) {
            rooms.add(HaccpTexts.row("name", r.name(), "purpose", r.purpose(),
                    "area", HaccpTexts.plain(r.areaM2()), "surfaces", r.surfaces(),
                    "sinks", HaccpTexts.sinks(r)));
        }
        c.tables.put("rooms", rooms);
        List<Map<String, String>> cold = new ArrayList<>();
        // A cold point without its data still gets a row with name, journal and limits. Its room,
        // purpose, thermometer and check day are then null.
        for (HaccpData.ColdPoint point : data.coldPoints()) {
            HaccpDtos.ColdUnitDto d = point.data();
            cold.add(HaccpTexts.row("name", point.name(), "journal", point.journal().name(),
                    "room", d == null ? null : data.roomName(d.roomId()),
                    "purpose", d == null ? null : HaccpCodes.label(HaccpCodes.COLD_PURPOSES, d.purpose()),
                    "limits", HaccpTexts.limits(point.unit().minValue(), point.unit().maxValue()),
                    "thermometer", d == null ? null : d.thermometer(),
                    "checked", d == null || d.thermometerChecked() == null ? null : DAY.format(d.thermometerChecked())));
        }
        c.tables.put("cold", cold);
        List<Map<String, String>> equipment = new ArrayList<>();
        // Equipment without a last check gets a null lastCheck cell rather than a formatted day.
        for (HaccpDtos.EquipmentDto e : data.equipment) {
            equipment.add(HaccpTexts.row("name", e.name(), "kind", HaccpCodes.label(HaccpCodes.EQUIPMENT_KINDS, e.kind()),
                    "room", data.roomName(e.roomId()),
                    "lastCheck", e.lastCheck() == null ? null : DAY.format(e.lastCheck()), "note", e.note()));
        }
        c.tables.put("equipment", equipment);
        List<Map<String, String>> approved = new ArrayList<>();
        // Only approved suppliers are tabled, and their group titles come from groupsTouched of
        // the supplier mark, or null without a mark. suppliers.count counts all active suppliers,
        // so it can exceed suppliers.approved.
        for (PartnerResponse p : data.approvedSuppliers()) {
            HaccpDtos.SupplierResponse mark = data.supplierMark(p.id());
            approved.add(HaccpTexts.row("name", p.name(), "eik", p.eik(),
                    "registration", p.foodAgencyNumber(),
                    "groups", mark == null ? null : String.join(", ",
                            groups.groupsTouched(mark.foodGroups()).stream()
                                    .map(code -> groups.group(code).title()).toList())));
        }
        c.tables.put("approvedSuppliers", approved);
        HaccpTexts.put(c, "suppliers.count", String.valueOf(data.activeSuppliers().size()));
        HaccpTexts.put(c, "suppliers.approved", String.valueOf(approved.size()));

        // --- the briefing, when one is given ---
        if (briefing != null) {
            HaccpTexts.put(c, "briefing.date", briefing.date() == null ? null : DAY.format(briefing.date()));
            HaccpTexts.put(c, "briefing.trainer", briefing.trainer());
            HaccpTexts.put(c, "briefing.topic", briefing.topic());
            HaccpTexts.put(c, "briefing.hours", briefing.hours());
            List<Map<String, String>> people = new ArrayList<>();
            for (UUID id : briefing.employeeIds() == null ? List.<UUID>of() : briefing.employeeIds()) {
                people.add(HaccpTexts.row("name", data.employeeName(id),
                        "position", data.positionOf(id)));
            }
            c.tables.put("briefingPeople", people);
        }

        // "has.X" is set for every non-empty table filled so far.
        for (Map.Entry<String, List<Map<String, String>>> t : c.tables.entrySet()) {
            if (!t.getValue().isEmpty()) {
                c.flags.add("has." + t.getKey());
            }
        }

        HaccpTrainingContext.generalAndTrainingContext(c, data, today, briefing, templates);
        HaccpSystemContext.limitsContext(c, data);
        HaccpSystemContext.planFlags(c, data);
        HaccpSystemContext.documentsContext(c, templates);

        // The plan flag tested below is present only if a helper set it, since this method never
        // adds it itself.
        HaccpPlanContext.planContext(c, data, templates);
        HaccpSystemContext.planTextContext(c, data, templates);
        HaccpSystemContext.marksContext(c, templates);
        // Example: with the plan flag on and both system.year and previousSystem.year set, the
        // sentence states that the new P/HACCP-01 code replaces the previous one.
        if (c.flags.contains("plan") && !blank(c.values.get("previousSystem.year"))) {
            HaccpTexts.put(c, "previousSystem.plan", "; HACCP планът P/HACCP-01:" + c.values.get("system.year")
                    + " заменя P/HACCP-01:" + c.values.get("previousSystem.year"));
        }

        return c;
    }

    /**
     * The document lines in force: the editions are replayed by number, each first removing the
     * lines it invalidates and then adding its own.
     */
    public static Set<String> linesInForce(List<HaccpDtos.EditionResponse> editions) {
        // Example: edition 1 adds X and Y, and edition 2 invalidates X and adds Z, leaving Y then
        // Z. A line invalidated and re-added by the same edition stays in force because removal
        // runs first. The input order does not matter, and the stable sort keeps list order for
        // equal numbers.
        Set<String> inForce = new LinkedHashSet<>();
        editions.stream().sorted((x, y) -> Integer.compare(x.edition(), y.edition())).forEach(e -> {
            e.invalidated().forEach(inForce::remove);
            inForce.addAll(e.documents());
        });
        return inForce;
    }

    /** One document of an edition: its label and the line recorded for it. */
    public record EditionDocument(String label, String line) { }

    /** The documents of a new edition; the orders are summarised in a single line by their numbers. */
    public static List<EditionDocument> editionDocuments(HaccpData data, LocalDate today, HaccpTemplates templates) {
        // Orders are collected through their order.number.<id> values, and a missing number
        // becomes an empty string. Forms are skipped, and every other document uses its title as
        // both label and line.
        HaccpTemplates.Context c = context(data, today, null, templates);
        List<EditionDocument> out = new ArrayList<>();
        List<String> orders = new ArrayList<>();
        for (List<String> keys : documents(c, templates).values()) {
            for (String key : keys) {
                if (ORDERS.contains(key)) {
                    orders.add(c.values.getOrDefault("order.number." + HaccpTrainingContext.orderId(key), ""));
                } else if (!FORMS.contains(key)) {
                    out.add(new EditionDocument(templates.title(key, c), templates.title(key, c)));
                }
            }
        }
        if (!orders.isEmpty()) {
            // The first and last numbers follow binder order, not numeric order; e.g. three orders
            // numbered 1, 2 and 5 give the label count 3 and the line range 1-5.
            String first = orders.get(0);
            String last = orders.get(orders.size() - 1);
            out.add(new EditionDocument(
                    "Заповеди (" + orders.size() + ")",
                    orders.size() == 1 ? "Заповед № " + first : "Заповеди № " + first + "-" + last));
        }
        return out;
    }

    /** Renders the given document keys that the context includes. */
    public static List<HaccpTemplates.Rendered> render(List<String> keys, HaccpData data,
                                                       LocalDate today, Briefing briefing, HaccpTemplates templates) {
        // Keys render in the given order if the context includes them. No binder, per-person or
        // on-demand filter applies, so keys such as briefing-initial or audit-protocol can be
        // rendered here, with the briefing in the context.
        HaccpTemplates.Context context = context(data, today, briefing, templates);
        return keys.stream()
                .filter(key -> templates.included(key, context))
                .map(key -> templates.render(key, context))
                .toList();
    }

    /** Renders the documents of one binder, in binder order. */
    public static List<HaccpTemplates.Rendered> render(Binder binder, HaccpData data,
                                                       LocalDate today, HaccpTemplates templates) {
        // Inclusion and order come from documents(), so a binder with nothing produced, such as
        // binder C without a plan, renders as an empty list.
        HaccpTemplates.Context context = context(data, today, null, templates);
        return documents(context, templates).getOrDefault(binder, List.of()).stream()
                .map(key -> templates.render(key, context))
                .toList();
    }

    /** One binder as a file. */
    public record FolderFile(Binder binder, String fileName, HaccpPdf.Binder pages) { }

    /** The whole folder, one file per binder, in binder order. */
    public static List<FolderFile> folder(HaccpData data, LocalDate today, HaccpTemplates templates) {
        // Files follow the EnumMap order of documents(). Headers use the data's own draft state,
        // not the approved variant of binders().
        HaccpTemplates.Context context = context(data, today, null, templates);
        List<FolderFile> files = new ArrayList<>();
        documents(context, templates).forEach((binder, keys) -> files.add(
                new FolderFile(binder, binder.fileName(), new HaccpPdf.Binder(
                        header(binder, data, today),
                        keys.stream().map(key -> templates.render(key, context)).toList()))));
        return files;
    }

    public static HaccpInspectionFolder.Folder inspectionFolder(HaccpData data, LocalDate today,
                                                                HaccpTemplates templates,
                                                                HaccpInspectionFolder.Inputs attachments) {
        // Composition is left entirely to HaccpInspectionFolder.compose, with the same inputs.
        return HaccpInspectionFolder.compose(data, today, templates, attachments);
    }

}
