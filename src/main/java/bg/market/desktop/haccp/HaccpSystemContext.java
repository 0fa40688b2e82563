/*
 * Fills one shared HaccpTemplates.Context (its values, flags, tables and lists) from the
 * operator's answers, recorded journals and cold points in HaccpData, and from the templates'
 * documents, marks and laws. systemContext sets the activity, plan, fryer, cold-storage and
 * journal flags and names. planFlags, planTextContext and programmesContext read those flags, so
 * they only give full results after systemContext has run. Helpers turn free text into data:
 * forbiddenDegrees reads fry-degree letters, and ownersTemplates matches custom journals to
 * templates by name and fields. Each method writes under its own key prefixes, such as journal.*,
 * ccp.*, cleaning.* and cold.*.
 */
package bg.market.desktop.haccp;

import bg.market.desktop.dto.JournalResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The HACCP system - its editions, its legal basis, its document list, the
 * activities it covers and the day-to-day programmes that run alongside it.
 */
public final class HaccpSystemContext {

    /**
     * Only static members; no instance is ever created.
     */
    private HaccpSystemContext() {
    }

    /**
     * The change lists built from every document's change marks, split into module
     * and owner changes. Documents of binder C are left out.
     */
    static void marksContext(HaccpTemplates.Context c, HaccpTemplates templates) {
        // Rows are appended in the order HaccpDocuments.documents yields binders and their keys,
        // so each change list follows binder and document order.
        List<Map<String, String>> module = new java.util.ArrayList<>();
        List<Map<String, String>> owner = new java.util.ArrayList<>();
        // With no templates both tables are still stored, but empty, and neither has.* flag is
        // set.
        if (templates != null) {
            HaccpDocuments.documents(c, templates).forEach((b, keys) -> {
                // This return only leaves the lambda for binder C; the other binders are still
                // walked.
                if (b == HaccpDocuments.Binder.C) return;
                for (String key : keys)
                    for (Map<String, String> mark : marks(key, c, templates)) {
                        // Only the origin "MODULE" goes to the module list; any other origin, null
                        // included, lands in the owner list.
                        List<Map<String, String>> bucket = "MODULE".equals(mark.get("origin")) ? module : owner;
                        // Two marks in one document share the code; print it once.
                        Map<String, String> last = bucket.isEmpty() ? null : bucket.get(bucket.size() - 1);
                        // Only the previous row of the same bucket is checked. A document's marks
                        // are appended back to back, so its second and later rows in a bucket get
                        // the marker character instead of the code. For example, two owner marks
                        // of key "x" give the code on the first row and the marker on the second.
                        String doc = last != null && key.equals(last.get("key"))
                                ? "\ue004" : mark.get("doc");
                        bucket.add(HaccpTexts.row("key", key, "doc", doc, "text", mark.get("text")));
                    }
            });
        }
        // Both tables are always stored; the flags exist only for non-empty lists, so templates
        // can test for their presence.
        c.tables.put("changes.module", module);
        c.tables.put("changes.owner", owner);
        if (!module.isEmpty()) c.flags.add("has.changes.module");
        if (!owner.isEmpty()) c.flags.add("has.changes.owner");
    }

    /** One document's marks as {@code origin/doc/text} rows. */
    static List<Map<String, String>> marks(String key, HaccpTemplates.Context c,
                                           HaccpTemplates templates) {
        // The label is the document code only when the code is non-blank and the number is blank.
        // For example, code "P/PP-02" with number "" gives the code, and number "3" gives the
        // title.
        HaccpTemplates.DocumentAttrs attrs = templates.attrs(key, c);
        String title = templates.title(key, c);
        String doc = !HaccpTexts.blank(attrs.code()) && attrs.number().isBlank()
                ? attrs.code() : title;
        // A document whose own origin is MODULE yields exactly one row saying it is new to the
        // adopted system; its individual template marks are not listed.
        if ("MODULE".equals(attrs.origin())) {
            return List.of(HaccpTexts.row("origin", "MODULE", "doc", doc,
                    "text", "Нов документ „" + title + "“ - няма го в приетата система."));
        }
        // Otherwise each template mark becomes one row that keeps that mark's own origin, which
        // decides its bucket in marksContext.
        return templates.marks(key, c).stream()
                .map(m -> HaccpTexts.row("origin", m.origin(), "doc", doc, "text", m.text())).toList();
    }

    // ---------------------------------------------------------------------
    // Plan flags
    // ---------------------------------------------------------------------

    // The fry degrees in order. The allowed text names them as ranges
    // ("от А до Г", "А - Д") or as single letters.
    static final List<String> FRY_DEGREES = List.of("А", "Б", "В", "Г", "Д");
    /**
     * The Latin A and B are accepted because they look the same as the Cyrillic А and В; degree()
     * maps a Latin A to А and a Latin B to В.
     */
    static final String DEGREE = "[АБВГДабвгдAaBb]";
    // A Latin A/B counts as the Cyrillic letter.
    static final java.util.regex.Pattern FRY_RANGE = java.util.regex.Pattern.compile(
            "(?iu)(?<!\\p{L})(?:от\\s+)?(" + DEGREE + ")\\s*(?:-|–|—|до)\\s*(" + DEGREE + ")(?!\\p{L})");
    /**
     * Text such as "преди Г" is only removed before the single-letter pass, so the letter after
     * "преди" is never counted as allowed.
     */
    static final java.util.regex.Pattern FRY_BEFORE = java.util.regex.Pattern.compile(
            "(?iu)(?<!\\p{L})преди\\s+(" + DEGREE + ")(?!\\p{L})");
    /**
     * The letter lookarounds make only a free-standing letter match, so an "А" or "В" inside a
     * longer word is not read as a degree.
     */
    static final java.util.regex.Pattern FRY_ONE = java.util.regex.Pattern.compile(
            "(?<!\\p{L})(" + DEGREE + ")(?!\\p{L})");

    /**
     * Reads the act.*, fryer and plan flags and the journal names that systemContext and
     * journalsContext set, so it must run after them.
     */
    static void planFlags(HaccpTemplates.Context c, HaccpData data) {
        // How each journal's name reads inside a sentence and on its own line;
        // a name that already starts with "дневник" is only quoted.
        for (String kind : JOURNAL_NAMES.keySet()) {
            // Names come from c.values, where journalsContext has put either the recorded name or
            // the fallback from JOURNAL_NAMES.
            String name = c.values.get("journal." + kind + ".name");
            if (HaccpTexts.blank(name)) continue;
            // Lower-cased with the Bulgarian locale so the Cyrillic prefix check is not thrown off
            // by capitals.
            boolean dnevnik = name.trim().toLowerCase(BG).startsWith("дневник");
            // For the name "Почистване и дезинфекция" the sentence form is "дневника „Почистване и
            // дезинфекция“" and the line form is "Дневник „Почистване и дезинфекция“". A name
            // starting "Дневник за …" is only quoted in both forms.
            HaccpTexts.put(c, "journal." + kind + ".inSentence",
                    dnevnik ? "„" + name + "“" : "дневника „" + name + "“");
            HaccpTexts.put(c, "journal." + kind + ".line",
                    dnevnik ? "„" + name + "“" : "Дневник „" + name + "“");
        }

        // One hour gives "1 час" and any other count gets "часа", e.g. 2 gives "2 часа". The two
        // flags below are set only for exactly 1 or 2 hours.
        int hours = HaccpLimits.number(data.answers, "hotHoldMaxHours");
        HaccpTexts.put(c, "hotHoldMaxHoursText", hours + (hours == 1 ? " час" : " часа"));
        HaccpTexts.flag(c, "hotHold.hours1", hours == 1);
        HaccpTexts.flag(c, "hotHold.hours2", hours == 2);

        // The core-temperature journal names the heating operations this place runs.
        List<String> stage = new java.util.ArrayList<>();
        // The stages are joined in a fixed order: ПЕЧЕНЕ, ПЪРЖЕНЕ, ВАРЕНЕ. With none of these
        // activities the value is an empty string.
        if (c.flags.contains("act.GRILL") || c.flags.contains("act.BAKE_OFF")) stage.add("ПЕЧЕНЕ");
        if (c.flags.contains("fryer")) stage.add("ПЪРЖЕНЕ");
        if (c.flags.contains("act.COOKING")) stage.add("ВАРЕНЕ");
        HaccpTexts.put(c, "jor.core.stage", String.join(", ", stage));

        if (c.flags.contains("plan")) {
            // Builds the plan from the shipped catalog filled with this context. c.flags.add is
            // true only the first time, so only the first CCP tied to each journal records its
            // number under ccp.core.no or ccp.hotHold.no.
            for (HaccpCatalog.CcpRow ccp : HaccpPlan.of(HaccpCatalog.shipped().fill(c), c.flags, data.hazardRows).ccps()) {
                String which = "CORE_TEMPERATURE".equals(ccp.journal()) ? "ccp.core"
                        : "HOT_HOLDING".equals(ccp.journal()) ? "ccp.hotHold" : null;
                if (which != null && c.flags.add(which)) HaccpTexts.put(c, which + ".no", ccp.ccp());
            }
        }
        // Whether the core-temperature journal's name already cites a CCP.
        HaccpTexts.flag(c, "ccp.core.named", c.values.getOrDefault("journal.CORE_TEMPERATURE.name", "").contains("ККТ"));
        // Depends on the ccp.core flag set just above; moving this line earlier would always give
        // the plain "ГРАНИЦА" label.
        HaccpTexts.put(c, "jor.core.limitLabel", c.flags.contains("ccp.core") ? "КРИТИЧНА ГРАНИЦА" : "ГРАНИЦА");
    }

    /** The catalog tables rendered as paragraphs, the forbidden-degree notice and
     *  the corrective actions document code. */
    static void planTextContext(HaccpTemplates.Context c, HaccpData data,
                                HaccpTemplates templates) {
        // The allowed-degree text is stored earlier under fryDegreeAllowed; this writes whatever
        // forbiddenDegrees returns, null included.
        HaccpTexts.put(c, "fryDegreeForbidden", forbiddenDegrees(c.values.get("fryDegreeAllowed")));
        // The corrective-actions code is looked up only when the templates contain that document.
        if (templates.documentKeys().contains("pr-corrective"))
            HaccpTexts.put(c, "prCorrective.code", templates.attrs("pr-corrective", c).code());

        // Without the plan flag none of the plan.* tables are stored.
        if (!c.flags.contains("plan")) return;
        HaccpCatalog catalog = HaccpCatalog.shipped().fill(c);
        HaccpCatalog.Verification v = catalog.verification();
        List<Map<String, String>> sections = new java.util.ArrayList<>();
        for (HaccpCatalog.Section s : v.sections()) {
            // A Roman heading with no space after its dot gets one, e.g. "II.Контрол" becomes "II.
            // Контрол". A heading that already has the space is left unchanged.
            String title = unhyphened(s.title()
                    .replaceFirst("^([IVX]+)\\.(?=\\S)", "$1. "));
            // The subtitle goes on a second line of the same cell. Each item is prefixed with a
            // bullet and singularised, and the items are joined one per line.
            sections.add(HaccpTexts.row("section",
                    HaccpTexts.blank(s.subtitle()) ? title : title + "\n" + unhyphened(s.subtitle()),
                    "items", String.join("\n", s.items().stream().map(i -> "•  " + plural(unhyphened(i))).toList())));
        }
        c.tables.put("plan.verification", sections);

        List<Map<String, String>> schedule = new java.util.ArrayList<>();
        for (List<String> row : v.schedule()) {
            // The cell helper pads short rows, so a row with three entries leaves responsibility
            // and reviewer as "".
            List<String> r = row.stream().map(HaccpSystemContext::unhyphened).toList();
            schedule.add(HaccpTexts.row("no", cell(r, 0), "activity", cell(r, 1),
                    "frequency", cell(r, 2), "responsibility", cell(r, 3),
                    "reviewer", cell(r, 4)));
        }
        c.tables.put("plan.schedule", schedule);

        // The records column is taken from a plan.ccps table if the context already has one.
        // Without it the map is empty, records stay null and the cell later gets filler lines.
        Map<String, String> records = new java.util.HashMap<>();
        for (Map<String, String> row : c.tables.getOrDefault("plan.ccps", List.of()))
            records.put(row.get("ccp"), row.get("records"));
        // The limits text is wrapped in this marker character on both sides. Blank limits stay
        // null so they get filler lines.
        String strong = String.valueOf('\ue003');
        List<Map<String, String>> summary = new java.util.ArrayList<>();
        for (HaccpCatalog.CcpRow ccp : HaccpPlan.of(catalog, c.flags, data.hazardRows).ccps()) {
            String limits = String.join("\n", ccp.summaryLimits());
            // After the row is built, each of the five listed cells is either replaced with three
            // dotted filler lines when blank, or singularised with its " °C" space turned into
            // HaccpPlanContext.NBSP. For example, "75 °C" keeps its number and unit joined. The
            // stage, hazard and ccp cells get neither treatment.
            Map<String, String> row = HaccpTexts.row(
                    "stage", ccp.summaryStepLabel(),
                    "hazard", ccp.summaryText(),
                    "ccp", ccp.printedCcp(),
                    "limits", HaccpTexts.blank(limits) ? null : strong + limits + strong,
                    "monitoring", ccp.monitoring(),
                    "corrections", String.join("\n", ccp.corrections()),
                    "records", records.get(ccp.printedCcp()),
                    "verification", String.join("\n\n", ccp.verification()));
            // An empty summary cell gets filler lines.
            for (String cell : List.of("limits", "monitoring", "corrections", "records", "verification"))
                row.compute(cell, (k, v2) -> HaccpTexts.blank(v2) ? "……………\n……………\n……………"
                        : plural(v2).replace(" °C", HaccpPlanContext.NBSP + "°C"));
            summary.add(row);
        }
        c.tables.put("plan.summary", summary);
    }

    /** Turns "1 часа" and "1 месеца" into the singular. */
    static String plural(String text) {
        // The lookbehind skips a 1 that follows a digit, comma or dot, so "11 часа" and "2,1 часа"
        // stay unchanged, while "1 часа" becomes "1 час". A null input stays null.
        return text == null ? null : text
                .replaceAll("(?<![\\d,.])1 часа", "1 час")
                .replaceAll("(?<![\\d,.])1 месеца", "1 месец");
    }

    /** Replaces "HACCP-" before a Cyrillic word with "HACCP ". */
    static String unhyphened(String text) {
        // Only a hyphen followed by a Cyrillic letter is replaced: "HACCP-система" becomes "HACCP
        // система", while "HACCP-plan" is left as it is.
        return text == null ? null : text.replaceAll("HACCP-(?=\\p{IsCyrillic})", "HACCP ");
    }

    /**
     * Returns "" for a missing column instead of throwing, so short catalog rows still fill every
     * schedule field.
     */
    static String cell(List<String> row, int i) {
        return i < row.size() ? row.get(i) : "";
    }

    /**
     * Upper-cases with the Bulgarian locale and then maps a Latin A to А and a Latin B to В, so
     * "a" and "А" both give 0. Any letter outside FRY_DEGREES gives -1.
     */
    static int degree(String letter) {
        String l = letter.toUpperCase(BG).replace('A', 'А').replace('B', 'В');
        return FRY_DEGREES.indexOf(l);
    }

    /**
     * The degrees not named in the allowed text, in degree order; null when the
     * text names no degree or names all of them.
     */
    static String forbiddenDegrees(String allowed) {
        // A null text is read as empty: nothing matches, the set stays empty and the result is
        // null.
        String text = allowed == null ? "" : allowed;
        Set<Integer> allowedIdx = new java.util.TreeSet<>();
        java.util.regex.Matcher range = FRY_RANGE.matcher(text);
        while (range.find()) {
            // A range works in either order, so "Г - А" allows indexes 0 to 3, the same as "А -
            // Г".
            int a = degree(range.group(1)), b = degree(range.group(2));
            for (int i = Math.min(a, b); i <= Math.max(a, b); i++) allowedIdx.add(i);
        }
        // Ranges and "преди" phrases are blanked out first, so the single-letter pass only sees
        // letters standing on their own. For example, "от А до В" allows А, Б and В and returns
        // "Г, Д", while "А, Б" returns "В, Г, Д".
        text = FRY_RANGE.matcher(text).replaceAll(" ");
        text = FRY_BEFORE.matcher(text).replaceAll(" ");
        java.util.regex.Matcher one = FRY_ONE.matcher(text);
        while (one.find()) allowedIdx.add(degree(one.group(1)));

        // Text such as "всички степени" contains no degree letter and gives null rather than
        // declaring every degree forbidden.
        if (allowedIdx.isEmpty()) return null;   // nothing read as a degree: assert nothing
        List<String> rest = new java.util.ArrayList<>();
        for (int i = 0; i < FRY_DEGREES.size(); i++)
            if (!allowedIdx.contains(i)) rest.add(FRY_DEGREES.get(i));
        // When every degree is allowed, e.g. "А-Д", nothing is left and null is returned as well.
        return rest.isEmpty() ? null : String.join(", ", rest);
    }

    /** The printed code of each journal, keyed by the journal it codes. */
    static final Map<String, String> JOURNAL_CODES = HaccpTexts.orderedMap(
            "CLEANING", "P/PP-02/CHL-1",
            "STAFF_HEALTH", "P/PP-03/JOR-1",
            "WASTE", "P/PP-05/CHL-1",
            "SIGNALS", "P/PP-06/JOR-1",
            "PEST_CONTROL", "P/PP-08/JOR-1",
            "TEMPERATURE", "P/PP-10/JOR-1",
            "CORE_TEMPERATURE", "P/HACCP/JOR-1");

    /**
     * The name of each journal a template can prescribe. It is only a fallback;
     * the recorded journal's name wins.
     */
    static final Map<String, String> JOURNAL_NAMES = HaccpTexts.orderedMap(
            "TEMPERATURE", "Температура на хладилните съоръжения",
            "INCOMING_CONTROL", "Входящ контрол на доставките",
            "CLEANING", "Почистване и дезинфекция",
            "UNFIT_FOOD", "Негодни храни и храни с изтекъл срок",
            "STAFF_HEALTH", "Лична хигиена и здравословно състояние на персонала",
            "TRAINING", "Обучение на персонала по хигиена",
            "PEST_CONTROL", "ДДД - дезинсекция, дератизация, дезинфекция",
            "HOT_HOLDING", "Дневник за ККТ № 1Б и ККТ № 2Б - термична обработка и съхранение на готов продукт",
            "CORE_TEMPERATURE", "Дневник термична обработка - Чек лист № 1 (ККТ № 1Б)",
            "OIL_CHANGE", "Дневник за състояние и годност на фритюрна мазнина",
            "SLICER_CLEANING", "Почистване на слайсера",
            "SIGNALS", "Дневник за постъпили сигнали, рекламации и регистрация на иззети продукти от пазара",
            "WASTE", "Чек лист отстраняване на отпадъци",
            "CLEANING_AGENTS", "Списък на закупени миещи и дезинфекциращи средства",
            "LAB_TESTS", "Лабораторни протоколи (отривки)");

    /**
     * Flags every active journal by its template key or kind and records its name.
     * A custom journal without a template id is matched to templates by its name
     * and fields.
     */
    static void journalsContext(HaccpTemplates.Context c, HaccpData data) {
        // Every journal kind a template may prescribe.
        java.util.Set<String> templateKeys = new java.util.LinkedHashSet<>(JOURNAL_NAMES.keySet());
        // The union keeps JOURNAL_NAMES order first and drops the duplicates coming from
        // JOURNAL_CODES.
        templateKeys.addAll(JOURNAL_CODES.keySet());
        java.util.List<JournalResponse> owners = new java.util.ArrayList<>();
        for (JournalResponse j : data.journals) {
            // Inactive journals set no flag and record no name.
            if (!j.active()) continue;
            // A journal is a template journal when its id equals the name-based id that
            // templateJournal derives from a template key.
            String template = templateKeys.stream()
                    .filter(k -> templateJournal(k).equals(j.id())).findFirst().orElse(null);
            // Custom journals without a template id are matched below.
            if (template == null && "CUSTOM".equals(j.kind())) {
                // Custom journals without a template id are held back and matched by their form
                // after the loop.
                owners.add(j);
                continue;
            }
            // Other journals are flagged under the template key, or else under their trimmed kind.
            // A blank kind gives null, which flagJournal ignores.
            flagJournal(c, template != null ? template
                    : (HaccpTexts.blank(j.kind()) ? null : j.kind().trim()), j);
        }
        // Only custom journals without units are matched by their form.
        for (JournalResponse j : owners)
            if (j.units().isEmpty())
                ownersTemplates(j.kind(), j.name(), j.fields()).forEach(t -> flagJournal(c, t, j));

        // Journals without a recorded name keep the template's.
        JOURNAL_NAMES.forEach((kind, name) -> c.values.putIfAbsent("journal." + kind + ".name", name));
    }

    private static void flagJournal(HaccpTemplates.Context c, String kind, JournalResponse j) {
        // c.flags.add is false for a kind already flagged, so only the first journal of each kind
        // sets its name; later ones are skipped.
        if (kind == null || !c.flags.add("journal." + kind)) return;
        HaccpTexts.put(c, "journal." + kind + ".name", j.name());
    }

    /** The stable id of the template journal with this key. */
    public static UUID templateJournal(String key) {
        // A name-based UUID from "haccp-journal|" plus the key in UTF-8. The same key always gives
        // the same id, which is what lets journalsContext recognise template journals.
        return UUID.nameUUIDFromBytes(("haccp-journal|" + key).getBytes(StandardCharsets.UTF_8));
    }

    /** Field keys that together mark a form as a hot-holding batch journal. */
    private static final java.util.List<String> BATCH_KEYS = java.util.List.of("batch", "temp1h", "temp2h");

    /** Words in a journal's name that point to each template. */
    private static final java.util.List<Map.Entry<String, java.util.List<String>>> TEMPLATE_WORDS = java.util.List.of(
        Map.entry("HOT_HOLDING", java.util.List.of("горещо задържане", "топла витрина",
                "ккт № 2б", "ккт 2б", "готов продукт")),
        Map.entry("CORE_TEMPERATURE", java.util.List.of("термична обработка", "температура в центъра",
                "ккт № 1б", "ккт 1б")),
        Map.entry("OIL_CHANGE", java.util.List.of("пърженото масло", "пържено масло", "фритюр")),
        Map.entry("SLICER_CLEANING", java.util.List.of("слайсер")),
        Map.entry("SIGNALS", java.util.List.of("сигнал", "рекламац")),
        Map.entry("WASTE", java.util.List.of("отпадъц", "сжп")),
        Map.entry("CLEANING_AGENTS", java.util.List.of("миещи и дезинфек", "закупени препарати",
                "закупени средства")),
        Map.entry("LAB_TESTS", java.util.List.of("лаборатор", "отривк"))
    );

    /** Templates that also need a temperature field. */
    private static final java.util.Set<String> MEASURING = java.util.Set.of(
            "HOT_HOLDING", "CORE_TEMPERATURE", "OIL_CHANGE");

    /**
     * Used for every case change here, so Cyrillic names and labels are lower- or upper-cased by
     * Bulgarian rules.
     */
    private static final Locale BG = Locale.forLanguageTag("bg");

    /** @see #ownersTemplates(String, String, java.util.List) */
    public static String ownersTemplate(String kind, String name,
                                        java.util.List<bg.market.desktop.dto.FoodSafetyDtos.JournalField> form) {
        // The first fit wins: HOT_HOLDING from the batch keys comes first, then templates in
        // TEMPLATE_WORDS order.
        java.util.List<String> fits = ownersTemplates(kind, name, form);
        return fits.isEmpty() ? null : fits.get(0);
    }

    /** The templates a custom journal fits, judged by its field keys, name and fields. */
    static java.util.List<String> ownersTemplates(String kind, String name,
                                                  java.util.List<bg.market.desktop.dto.FoodSafetyDtos.JournalField> form) {
        // Only CUSTOM journals are matched; any other kind, null included, gets an empty list.
        if (!"CUSTOM".equals(kind)) return java.util.List.of();
        java.util.List<bg.market.desktop.dto.FoodSafetyDtos.JournalField> fields =
                form == null ? java.util.List.of() : form;
        java.util.Set<String> keys = new java.util.LinkedHashSet<>();
        fields.forEach(f -> keys.add(f.key()));

        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        // Having all three batch field keys is enough for HOT_HOLDING, whatever the name says.
        if (keys.containsAll(BATCH_KEYS)) out.add("HOT_HOLDING");

        // Every template whose words and fields fit is added. The ordered set keeps HOT_HOLDING
        // from being listed twice when both the keys and the name point to it.
        for (Map.Entry<String, java.util.List<String>> t : TEMPLATE_WORDS)
            if (fits(t, name, fields)) out.add(t.getKey());
        return java.util.List.copyOf(out);
    }

    // A name word must match; measuring templates also need a temperature field,
    // and the oil template a mention of oil in the name or a field label.
    private static boolean fits(Map.Entry<String, java.util.List<String>> t, String name,
                                java.util.List<bg.market.desktop.dto.FoodSafetyDtos.JournalField> fields) {
        // A null name becomes "", so no word matches and the template is rejected.
        String lower = name == null ? "" : name.toLowerCase(BG);
        // Words are matched as lower-case substrings, so "Фритюр" in a name matches "фритюр", and
        // a stem like "рекламац" matches its endings.
        if (t.getValue().stream().noneMatch(lower::contains)) return false;
        // Measuring templates need a temperature field. OIL_CHANGE also needs oil in the name or
        // in some field label; a name "Фритюр" alone is not enough, since "фритюр" holds none of
        // the oil stems.
        if (MEASURING.contains(t.getKey())) {
            return fields.stream().anyMatch(HaccpSystemContext::temperatureField)
                    && (!"OIL_CHANGE".equals(t.getKey()) || aboutOil(name)
                    || fields.stream().anyMatch(f -> aboutOil(f.label())));
        }
        // Other templates need at least one field that is neither a PERSON field nor a temperature
        // field. A journal whose only field is a person therefore never fits.
        return fields.stream().anyMatch(f -> !"PERSON".equals(f.type())
                && !temperatureField(f));
    }

    private static boolean temperatureField(bg.market.desktop.dto.FoodSafetyDtos.JournalField f) {
        // A NUMBER field counts when its trimmed unit is exactly "°C", or when its label contains
        // "температур" in any case.
        return "NUMBER".equals(f.type())
                && ("°C".equals(f.unit() == null ? null : f.unit().trim())
                    || (f.label() != null && f.label().toLowerCase(BG).contains("температур")));
    }

    private static boolean aboutOil(String text) {
        String t = text == null ? "" : text.toLowerCase(BG);
        // Matches the stems "мазнин", "масл" and "олио" in lower case; null text is read as "".
        return t.contains("мазнин") || t.contains("масл") || t.contains("олио");
    }

    // Food group codes that count as produce and as drinks.
    static final java.util.Set<String> PRODUCE_GROUPS = java.util.Set.of("10", "11");
    /**
     * Codes are strings compared against what FoodGroups.groupsTouched returns for the answered
     * food groups.
     */
    static final java.util.Set<String> DRINK_GROUPS = java.util.Set.of("15", "16", "17", "18", "19");

    static void systemContext(HaccpTemplates.Context c, HaccpData data, java.time.LocalDate today,
                              HaccpTemplates templates) {
        HaccpAnswers a = data.answers;
        // The header supplies version, issue, status and object kind for the edition values below.
        HaccpPdf.Header h = HaccpDocuments.header(data, today);
        HaccpTexts.put(c, "system.year", HaccpDocuments.systemYear(data, today));
        HaccpTexts.put(c, "edition.version", String.valueOf(h.version()));
        HaccpTexts.put(c, "edition.issue", String.valueOf(h.issue()));
        HaccpTexts.put(c, "edition.status", h.statusText());
        HaccpTexts.put(c, "edition.word", EditionWords.of(a).one());
        // The printed number is the issue when the edition words use issues, and the version
        // otherwise.
        HaccpTexts.put(c, "edition.number",
                String.valueOf(EditionWords.of(a).issue() ? h.issue() : h.version()));
        HaccpTexts.put(c, "object.kindUpper", HaccpTrainingContext.upper(h.objectKind()));
        HaccpTexts.put(c, "object.addressUpper", HaccpTrainingContext.upper(a.objectAddress));
        HaccpTexts.put(c, "operator.managerUpper", HaccpTrainingContext.upper(a.managerName));
        HaccpTexts.put(c, "operator.nameQuoted", HaccpPdf.quoted(a.operatorName));

        // Laws, journal codes and then journals are written in this order; journalsContext fills
        // fallback names only where no name is set yet.
        templates.laws().forEach((name, text) -> HaccpTexts.put(c, "law." + name, text));
        JOURNAL_CODES.forEach((kind, code) -> HaccpTexts.put(c, "journal." + kind + ".code", code));
        journalsContext(c, data);

        // Null activities are read as none, so no act.* flag is set and the plan and thermal
        // checks get an empty list.
        List<String> acts = a.activities == null ? List.of() : a.activities;
        for (String act : acts) c.flags.add("act." + act);
        if (a.objectType != null) c.flags.add("object." + a.objectType);

        for (String key : a.includedDocuments == null ? List.<String>of() : a.includedDocuments)
            c.flags.add("include." + key);
        if (HaccpDocuments.byIssue(a)) c.flags.add("editionScheme.ISSUE");

        // Flags set from here on (plan, thermal, fryer, coldStorage and others) are read later by
        // planFlags, planTextContext and programmesContext.
        HaccpTexts.flag(c, "plan", HaccpCodes.plan(acts));
        HaccpTexts.flag(c, "thermal", HaccpCodes.thermal(acts));
        HaccpTexts.flag(c, "hotHold", a.has("HOT_DISPLAY"));
        HaccpTexts.flag(c, "fryer", a.has("FRYER"));
        HaccpTexts.flag(c, "salads", a.has("SALADS"));
        HaccpTexts.flag(c, "sandwiches", a.has("SANDWICHES"));
        HaccpTexts.flag(c, "thawing", a.has("THAWING"));

        // Cold storage counts only the points that keep food.
        List<HaccpData.ColdPoint> food = data.coldPoints().stream().filter(HaccpSystemContext::keepsFood).toList();
        HaccpTexts.flag(c, "coldStorage", !food.isEmpty());
        HaccpTexts.flag(c, "frozen", food.stream().anyMatch(HaccpSystemContext::frozen));
        // Group membership is judged on the groups touched by the answered food groups, not on the
        // raw answer.
        List<String> groups = FoodGroups.bfsa().groupsTouched(a.foodGroups);
        HaccpTexts.flag(c, "produce", groups.stream().anyMatch(PRODUCE_GROUPS::contains));
        HaccpTexts.flag(c, "drinks", groups.stream().anyMatch(DRINK_GROUPS::contains));
        HaccpTexts.flag(c, "group.01", groups.contains("01"));
        HaccpTexts.flag(c, "group.03", groups.contains("03"));
        HaccpTexts.flag(c, "abp", a.animalByProducts);
    }

    /** Whether a cold point keeps food: not animal by-products, hot holding or
     *  ambient storage, and an OTHER point only when it has limits. */
    static boolean keepsFood(HaccpData.ColdPoint point) {
        // A point without data has a null purpose, which none of the exclusions match, so it keeps
        // food.
        String p = point.data() == null ? null : point.data().purpose();
        // A point has limits when either bound is set.
        boolean limits = point.unit().minValue() != null || point.unit().maxValue() != null;
        // An OTHER point with a maximum of 8 is kept, while an OTHER point with no bounds is left
        // out, as are ABP, HOT_HOLD and AMBIENT points.
        return !"ABP".equals(p) && !"HOT_HOLD".equals(p) && !"AMBIENT".equals(p)
                && (!"OTHER".equals(p) || limits);
    }

    /** The explicit purpose decides; without one, a maximum of -15 or colder
     *  counts as frozen. */
    static boolean frozen(HaccpData.ColdPoint point) {
        String p = point.data() == null ? null : point.data().purpose();
        // Any non-blank purpose decides alone: a point with a maximum of -20 and a purpose other
        // than FROZEN is not frozen.
        if (!HaccpTexts.blank(p)) return "FROZEN".equals(p);
        java.math.BigDecimal max = point.unit().maxValue();
        // A maximum of -15 or -20 counts as frozen; -14.5 or no maximum does not.
        return max != null && max.compareTo(java.math.BigDecimal.valueOf(-15)) <= 0;
    }

    /**
     * Uses the same keepsFood test as the coldStorage flag in systemContext, so both agree.
     */
    public static boolean coldStorage(HaccpData data) {
        return data.coldPoints().stream().anyMatch(HaccpSystemContext::keepsFood);
    }

    // ---------------------------------------------------------------------
    // Day-to-day programmes
    // ---------------------------------------------------------------------

    /** The day-to-day programmes' values from the operator's answers; every
     *  non-blank value also sets the flag {@code set.<name>}. */
    static void programmesContext(HaccpTemplates.Context c, HaccpData data) {
        // Reads the coldStorage and plan flags, so it must run after systemContext.
        HaccpAnswers a = data.answers;
        List<String> set = new java.util.ArrayList<>();
        // Each value goes into the context at once, while its set.* flag is only added at the end,
        // for non-blank values.
        java.util.function.BiConsumer<String, String> value = (name, v) -> {
            HaccpTexts.put(c, name, v);
            if (!HaccpTexts.blank(v)) set.add(name);
        };
        // A missing number falls back to the given default: 60 for dishwashing water, 3 for
        // retention years, 6 and 12 for outage hours.
        java.util.function.BiFunction<Integer, Integer, String> number =
                (v, fallback) -> String.valueOf(v == null ? fallback : v);
        java.util.function.UnaryOperator<String> trim = s -> HaccpTexts.blank(s) ? null : s.trim();

        List<Map<String, String>> agents = new java.util.ArrayList<>();
        List<String> agentLines = new java.util.ArrayList<>();
        for (HaccpAnswers.CleaningAgent ca : a.agents()) {
            // Null agents and agents without a name are skipped in both the table and the list.
            if (ca == null || HaccpTexts.blank(ca.name)) continue;
            String act = ca.action == null ? null : ca.action.trim();
            // COMBINED sets both the detergent and the disinfectant wording.
            boolean det = "DETERGENT".equals(act) || "COMBINED".equals(act);
            boolean dis = "DISINFECTANT".equals(act) || "COMBINED".equals(act);
            // For example, "2%" and "5 мин" give "2% / 5 мин", and a single value gives just that
            // value. Neither gives "", which trim turns into null.
            String use = java.util.stream.Stream.of(ca.concentration, ca.exposure)
                    .filter(s -> !HaccpTexts.blank(s)).map(String::trim).collect(java.util.stream.Collectors.joining(" / "));
            agents.add(HaccpTexts.row(
                    "name", ca.name.trim(),
                    "action", act == null ? null : HaccpAnswers.AGENT_ACTIONS.get(act),
                    "detergent", det ? "миещо действие" : null,
                    "disinfectant", dis ? "дезинфекциращо действие" : null,
                    "concentration", trim.apply(ca.concentration),
                    "exposure", trim.apply(ca.exposure),
                    "concentrationExposure", trim.apply(use),
                    "purpose", trim.apply(ca.purpose),
                    "antidote", trim.apply(ca.antidote)));
            // The plain list line is name, purpose and concentration joined by " - ", with blank
            // parts dropped.
            agentLines.add(java.util.stream.Stream.of(ca.name, ca.purpose, ca.concentration)
                    .filter(s -> !HaccpTexts.blank(s)).map(String::trim).collect(java.util.stream.Collectors.joining(" - ")));
        }
        c.tables.put("cleaning.agents", agents);
        c.lists.put("cleaningAgents", agentLines);

        // Without recorded zones, the default zones follow cold storage and the plan.
        List<HaccpAnswers.CleaningZone> zones = a.zones() != null ? a.zones()
                : HaccpPrefill.cleaningZones(c.flags.contains("coldStorage"), c.flags.contains("plan"));
        List<Map<String, String>> zoneRows = new java.util.ArrayList<>();
        List<String> schedule = new java.util.ArrayList<>();
        for (HaccpAnswers.CleaningZone z : zones) {
            // Rows with neither a zone nor a frequency are skipped and add nothing to the table or
            // the schedule.
            if (z == null || (HaccpTexts.blank(z.zone) && HaccpTexts.blank(z.frequency))) continue;
            // For example, zone "Подове", frequency "ежедневно" and extras "след смяна" give
            // "Подове - ежедневно (след смяна)". Without a zone the line starts at the frequency.
            String line = (HaccpTexts.blank(z.zone) ? "" : z.zone.trim() + " - ")
                    + (HaccpTexts.blank(z.frequency) ? "" : z.frequency.trim())
                    + (HaccpTexts.blank(z.extras) ? "" : " (" + z.extras.trim() + ")");
            zoneRows.add(HaccpTexts.row("code", trim.apply(z.code), "zone", trim.apply(z.zone),
                    "frequency", trim.apply(z.frequency), "extras", trim.apply(z.extras), "line", trim.apply(line)));
            schedule.add(line);
            // The first row with a given zone code sets that zone's values.
            String code = HaccpTexts.blank(z.code) ? null : z.code.trim();
            // The flag doubles as a seen-marker, so a duplicate zone code later in the list cannot
            // overwrite the first row's values.
            if (code != null && !c.flags.contains("cleaning.zone." + code)) {
                c.flags.add("cleaning.zone." + code);
                value.accept("cleaning.zone." + code + ".frequency", z.frequency);
                value.accept("cleaning.zone." + code + ".extras", z.extras);
            }
        }
        c.tables.put("cleaning.zones", zoneRows);
        // When cleaningZones is recorded, any earlier schedule value is dropped and rebuilt from
        // the zones. Otherwise the joined schedule is written only when the cleaningSchedule
        // answer is blank.
        if (a.cleaningZones != null) c.values.remove("cleaning.schedule");
        if (!schedule.isEmpty() && (a.cleaningZones != null || HaccpTexts.blank(a.cleaningSchedule)))
            HaccpTexts.put(c, "cleaning.schedule", String.join("; ", schedule));

        value.accept("dishwashingWaterTemp", number.apply(a.dishwashingWaterTemp, 60));
        value.accept("soapRefillTimes", a.soapRefillTimes);
        value.accept("water.disinfectant", a.waterDisinfectant);
        value.accept("reserveWaterWhere", a.reserveWaterWhere);
        // Without a place for reserve water, a general phrase is written instead, so this value is
        // always non-blank and always flagged as set.
        value.accept("reserveWater", HaccpTexts.blank(a.reserveWaterWhere)
                ? "достатъчно количество резервна питейна вода" : a.reserveWaterWhere);
        HaccpTexts.flag(c, "reserveWater", a.reserveWater);
        // The defaulted numbers are never blank, so their set.* flags are always on.
        value.accept("recordsRetentionYears", number.apply(a.recordsRetentionYears, 3));
        value.accept("wasteContainers", a.wasteContainers);
        value.accept("bioWasteBags", a.bioWasteBags);
        value.accept("bioWasteCompany", a.bioWasteCompany);
        value.accept("waste.containers", a.wasteContainers);
        value.accept("waste.bioBags", a.bioWasteBags);
        value.accept("waste.bioCompany", a.bioWasteCompany);
        // Used oil applies only where grilling, frying or cooking runs.
        HaccpTexts.flag(c, "usedOil", a.has("GRILL") || a.has("FRYER") || a.has("COOKING"));

        HaccpAnswers.AbpContract abp = a.abp();
        // Without animal by-products any waste.abp value is removed. With them but no contract
        // recorded, no abp.* value is written.
        if (!a.animalByProducts) {
            c.values.remove("waste.abp");
        } else if (abp != null) {
            value.accept("abp.company", abp.company);
            value.accept("abp.contractNumber", abp.contractNumber);
            // Dates are trimmed and passed through HaccpTexts.day; blank dates stay null.
            value.accept("abp.contractDate", HaccpTexts.blank(abp.contractDate) ? null : HaccpTexts.day(abp.contractDate.trim()));
            value.accept("abp.validUntil", HaccpTexts.blank(abp.validUntil) ? null : HaccpTexts.day(abp.validUntil.trim()));
            value.accept("abp.storage", abp.storage);
            value.accept("abp.pickupWindow", abp.pickupWindow);
            value.accept("abp.bagSpec", abp.bagSpec);
            value.accept("abp.minKg", abp.minKg == null ? null : String.valueOf(abp.minKg));
            value.accept("abp.subcontractor", abp.subcontractor);
            // The contract as number, date, or both.
            String contract = (HaccpTexts.blank(abp.contractNumber) ? "" : "№ " + abp.contractNumber.trim())
                    + (HaccpTexts.blank(abp.contractDate) ? ""
                    : (HaccpTexts.blank(abp.contractNumber) ? "от " : " от ") + HaccpTexts.day(abp.contractDate.trim()));
            // Number "12" plus a date gives "№ 12 от <day>", a date alone gives "от <day>", and
            // neither gives "", which does not count as set.
            value.accept("abp.contract", contract);
            // Written directly, so waste.abp gets no set.* flag.
            HaccpTexts.put(c, "waste.abp", HaccpTexts.blank(abp.company) ? "да" : "да - " + abp.company.trim());
        }

        value.accept("powerCompany", a.powerCompany);
        value.accept("fridgeTechnician", a.fridgeTechnician);
        value.accept("powerOutageHoursChilled", number.apply(a.powerOutageHoursChilled, 6));
        value.accept("powerOutageHoursFrozen", number.apply(a.powerOutageHoursFrozen, 12));
        // The same values under the power.* names.
        value.accept("power.company", a.powerCompany);
        value.accept("power.technician", a.fridgeTechnician);
        // Read back from c.values so the power.* copies carry the 6 and 12 hour defaults too.
        value.accept("power.hoursChilled", c.values.get("powerOutageHoursChilled"));
        value.accept("power.hoursFrozen", c.values.get("powerOutageHoursFrozen"));

        value.accept("pestBaitPoints", a.pestBaitPoints == null ? null : String.valueOf(a.pestBaitPoints));
        value.accept("pestInsectLamps", a.pestInsectLamps == null ? null : String.valueOf(a.pestInsectLamps));
        // The flags need a positive count; null or zero leaves them false.
        HaccpTexts.flag(c, "pest.baits", a.pestBaitPoints != null && a.pestBaitPoints > 0);
        HaccpTexts.flag(c, "pest.lamps", a.pestInsectLamps != null && a.pestInsectLamps > 0);

        value.accept("workwearProvidedBy", a.workwearProvidedBy);
        value.accept("workwearLaundry", a.workwearLaundry);
        value.accept("occupationalMedicine", a.occupationalMedicine);
        value.accept("laboratory", a.laboratory);
        value.accept("swabsFrequency", a.swabsFrequency);
        value.accept("auxiliaryMaterials", a.auxiliaryMaterials);
        value.accept("packagingSupplier", a.packagingSupplier);
        // Always a number, so trainingMinutes is always flagged as set.
        value.accept("trainingMinutes", String.valueOf(HaccpTrainingContext.trainingMinutes(a)));

        // The contact parts are kept in a fixed order (name, address, phone, e-mail) and joined by
        // ", "; with none of them the value is blank and not flagged.
        List<String> odbh = new java.util.ArrayList<>();
        if (!HaccpTexts.blank(a.odbhName)) odbh.add(a.odbhName.trim());
        if (!HaccpTexts.blank(a.odbhAddress)) odbh.add(a.odbhAddress.trim());
        if (!HaccpTexts.blank(a.odbhPhone)) odbh.add("тел. " + a.odbhPhone.trim());
        if (!HaccpTexts.blank(a.odbhEmail)) odbh.add("ел. поща " + a.odbhEmail.trim());
        value.accept("contact.odbh", String.join(", ", odbh));
        value.accept("contact.occupationalMedicine", a.occupationalMedicine);
        value.accept("contact.laboratory", a.laboratory);
        value.accept("contact.power", a.powerCompany);
        value.accept("contact.technician", a.fridgeTechnician);

        // Flags are added after all values, so set.<name> reflects each accept call whose value
        // was non-blank.
        set.forEach(name -> c.flags.add("set." + name));
    }

    /** The limits of every programme: the printed values, their spoken ranges,
     *  and the storage limits taken from the registered cold points. */
    static void limitsContext(HaccpTemplates.Context c, HaccpData data) {
        HaccpAnswers a = data.answers;
        // Each key in HaccpLimits.KEYS is copied as-is; the *Text values below are their spoken
        // forms.
        for (String key : HaccpLimits.KEYS) HaccpTexts.put(c, key, HaccpLimits.value(a, key));
        HaccpTexts.put(c, "grillMinutesText", HaccpLimits.range(HaccpLimits.value(a, "grillMinutes")));
        HaccpTexts.put(c, "fryMinutesText", HaccpLimits.range(HaccpLimits.value(a, "fryMinutes")));
        HaccpTexts.put(c, "internalAuditWindowText", HaccpLimits.range(HaccpLimits.value(a, "internalAuditWindow")));
        HaccpTexts.put(c, "receptionTempChilledText", HaccpLimits.reception(HaccpLimits.number(a, "receptionTempChilledMax")));
        HaccpTexts.put(c, "receptionTempFrozenText", HaccpLimits.frozen(HaccpLimits.number(a, "receptionTempFrozenMax")));
        // The chilled limits are the ranges the registered food cold points take.
        List<HaccpLimits.Range> chilled = new java.util.ArrayList<>();
        // Stays null when no food-keeping frozen point has a maximum.
        Integer freezer = null;                          // the warmest freezer maximum
        for (HaccpData.ColdPoint p : data.coldPoints()) {
            if (!keepsFood(p)) continue;
            String purpose = p.data() == null ? null : p.data().purpose();
            java.math.BigDecimal lo = p.unit().minValue(), hi = p.unit().maxValue();
            if (frozen(p)) {
                if (hi != null) {
                    // FLOOR rounds towards colder values: -17.5 becomes -18 and -18.2 becomes -19.
                    int warmest = hi.setScale(0, java.math.RoundingMode.FLOOR).intValue();
                    // Math.max keeps the warmest maximum: freezers at -20 and -22 give -20.
                    freezer = freezer == null ? warmest : Math.max(freezer, warmest);
                }
                continue;
            }
            // Produce and drinks points are left out; a point without limits takes
            // the dairy band or the general one.
            if ("PRODUCE".equals(purpose) || "DRINKS".equals(purpose)) continue;
            // A point with no bounds takes DAIRY for DAIRY_2_8 and ZERO_TO_FOUR otherwise. A point
            // with one bound gets a Range with the other bound null.
            chilled.add(lo == null && hi == null
                    ? ("DAIRY_2_8".equals(purpose) ? HaccpLimits.DAIRY : HaccpLimits.ZERO_TO_FOUR)
                    : new HaccpLimits.Range(lo, hi));
        }
        // The frozen limit is -18, or colder when even the warmest freezer is colder.
        int frozenLimit = freezer == null ? HaccpLimits.FREEZER : Math.min(freezer, HaccpLimits.FREEZER);
        // The frozen limit is the colder of the warmest freezer maximum and HaccpLimits.FREEZER,
        // falling back to FREEZER alone when there is no freezer maximum. The chilled ranges are
        // rendered with false and with true.
        HaccpTexts.put(c, "cold.chilledLimits", HaccpLimits.chilled(chilled, false));
        HaccpTexts.put(c, "cold.chilledLimitsText", HaccpLimits.chilled(chilled, true));
        // Both frozen keys get the same HaccpLimits.frozen text.
        HaccpTexts.put(c, "cold.frozenLimit", HaccpLimits.frozen(frozenLimit));
        HaccpTexts.put(c, "cold.frozenLimitText", HaccpLimits.frozen(frozenLimit));
    }

    // ---------------------------------------------------------------------
    // Binder
    // ---------------------------------------------------------------------

    /** Flags every document the templates queue for this customer and builds the
     *  contents table from the documents of the contents page's binder. */
    static void documentsContext(HaccpTemplates.Context c, HaccpTemplates templates) {
        // Flags are added for every binder's documents, binder C included, unlike marksContext.
        Map<HaccpDocuments.Binder, List<String>> docs = HaccpDocuments.documents(c, templates);
        docs.values().forEach(keys -> keys.forEach(k -> c.flags.add("doc." + k)));

        List<Map<String, String>> toc = new java.util.ArrayList<>();
        // Without a contents template the table stays empty and has.contents is not set.
        if (templates.documentKeys().contains("contents")) {
            HaccpDocuments.Binder b = HaccpDocuments.binderOf("contents");
            // The table lists the binder that holds the contents page, or binder B when binderOf
            // gives null.
            for (String k : docs.getOrDefault(b == null ? HaccpDocuments.Binder.B : b, List.of())) {
                HaccpTemplates.DocumentAttrs a = templates.attrs(k, c);
                toc.add(HaccpTexts.row("key", k, "title", templates.title(k, c),
                        "code", a.code(), "page", HaccpTemplates.pageOf(k)));
            }
        }
        // Titles are also stored as a plain list under the same name, and the flag is only set for
        // a non-empty table.
        c.tables.put("contents", toc);
        c.lists.put("contents", toc.stream().map(row -> row.get("title")).toList());
        if (!toc.isEmpty()) c.flags.add("has.contents");
    }
}
