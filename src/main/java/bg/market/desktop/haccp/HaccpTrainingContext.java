package bg.market.desktop.haccp;

import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.HaccpDtos;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General building, equipment and the training plan, plus the mentor and exam
 * fields of a briefing record.
 */
public final class HaccpTrainingContext {
    private HaccpTrainingContext() {}

    /** General building, equipment and the training plan. */
    static void generalAndTrainingContext(HaccpTemplates.Context c, HaccpData data, LocalDate today,
                                          HaccpDocuments.Briefing briefing, HaccpTemplates templates) {
        HaccpAnswers a = data.answers;
        boolean plan = c.flags.contains("plan");
        HaccpTexts.put(c, "binder.sck.kind", plan
            ? "Общи положения, програми"
            : "Общи положения, оборудване, програми"
        );
        HaccpTexts.put(c, "lighting", sentence(a.lighting));
        HaccpTexts.put(c, "ventilation", sentence(a.ventilation));
        HaccpTexts.put(c, "buildingSurfaces", sentence(a.buildingSurfaces));
        HaccpTexts.put(c, "previousSystem", a.previousSystem);
        // The year of the previous system: one right after a colon first.
        if (!HaccpTexts.blank(a.previousSystem)) {
            c.flags.add("previousSystem");
            // The colon-anchored year wins over any other year in the text, so "since 2008: 2015"
            // gives 2015; the second pattern's lookarounds keep 12019 from yielding 2019.
            Matcher year = Pattern.compile(":\\s*((?:19|20)\\d{2})\\b").matcher(a.previousSystem);
            // Otherwise any 19xx/20xx number that is not part of a longer one.
            Matcher any = Pattern.compile("(?<!\\d)((?:19|20)\\d{2})(?!\\d)").matcher(a.previousSystem);
            if (year.find()) HaccpTexts.put(c, "previousSystem.year", year.group(1));
            else if (any.find()) HaccpTexts.put(c, "previousSystem.year", any.group(1));
        }
        // A missing, zero or negative period counts as one month, and only a one-month period
        // raises the monthly flag.
        int period = a.trainingPeriodMonths != null && a.trainingPeriodMonths >= 1
            ? a.trainingPeriodMonths : 1;
        HaccpTexts.put(c, "trainingPeriodMonths", String.valueOf(period));
        if (period == 1) c.flags.add("training.monthly");

        // The induction period as a number and as text.
        int inductionDays = HaccpInduction.days(a);
        HaccpTexts.put(c, "inductionMaxDays", String.valueOf(inductionDays));
        HaccpTexts.put(c, "inductionMaxDaysText",
            inductionDays == 1 ? "1 ден" : inductionDays + " дена"
        );

        if (!HaccpTexts.blank(a.waterSource)) c.flags.add("water." + a.waterSource.trim());
        if (!HaccpTexts.blank(a.sewage)) c.flags.add("sewage." + a.sewage.trim());
        if (!HaccpTexts.blank(a.preparedBy)) c.flags.add("preparedBy");

        // Cold points and equipment with the same name, room and purpose are
        // counted together as one row.
        Map<List<String>, Integer> counted = new LinkedHashMap<>();
        for (HaccpData.ColdPoint point : data.coldPoints()) {
            HaccpDtos.ColdUnitDto d = point.data();
            counted.merge(
                Arrays.asList(
                    point.name(),
                    d == null ? null : data.roomName(d.roomId()),
                    d == null ? null : HaccpCodes.label(HaccpCodes.COLD_PURPOSES, d.purpose())
                ), 1, Integer::sum
            );
        }
        for (HaccpDtos.EquipmentDto e : data.equipment) {
            String kind = HaccpCodes.label(HaccpCodes.EQUIPMENT_KINDS, e.kind());
            // A blank purpose falls back to the kind's label, except for OTHER, which gets no
            // purpose rather than a label repeating the kind.
            String purpose = !HaccpTexts.blank(e.purpose()) ? e.purpose().trim()
                : "OTHER".equals(e.kind()) ? null : kind;
            counted.merge(
                Arrays.asList(
                    HaccpTexts.blank(e.name()) ? kind : e.name().trim(),
                    data.roomName(e.roomId()), purpose
                ), e.quantity() == null ? 1 : Math.max(1, e.quantity()), Integer::sum
            );
        }
        List<Map<String, String>> equipmentList = new ArrayList<>();
        counted.forEach((k, n) -> equipmentList.add(
            HaccpTexts.row("kind", k.get(0), "room", k.get(1), "purpose", k.get(2), "quantity", String.valueOf(n))
        ));
        c.tables.put("generalEquipment", equipmentList);

        List<String> topics = trainingTopics(a);
        List<Map<String, String>> months = new ArrayList<>();
        // Exactly twelve months; topics always has twelve entries, so index m - 1 is in range.
        for (int m = 1; m <= 12; m++) {
            // The quarter label goes on the first month of each quarter only.
            months.add(HaccpTexts.row(
                "quarter", (m - 1) % 3 == 0 ? HaccpDocuments.QUARTERS.get((m - 1) / 3) : null,
                "month", HaccpDocuments.MONTHS.get(m - 1),
                "topic", topics.get(m - 1)
            ));
        }
        c.tables.put("trainingPlan", months);
        HaccpTexts.put(c, "training.planYear",
            String.valueOf(a.trainingPlanYear != null ? a.trainingPlanYear : today.getYear()));

        int minutes = trainingMinutes(a);
        HaccpTexts.put(c, "training.defaultMinutes", String.valueOf(minutes));
        List<Map<String, String>> present = new ArrayList<>();
        if (briefing == null) {
            HaccpTexts.put(c, "training.minutes", String.valueOf(minutes));
        } else {
            HaccpTexts.put(c, "training.date",
                briefing.date() == null ? null : HaccpDocuments.DAY.format(briefing.date()));
            HaccpTexts.put(c, "training.minutes",
                String.valueOf(briefing.minutes() != null && briefing.minutes() >= 1 ? briefing.minutes() : minutes));
            String topic = briefing.topic();
            // The document title stands in for the topic only when the key names an existing
            // template.
            if (HaccpTexts.blank(topic) && !HaccpTexts.blank(briefing.documentKey())
                && templates.documentKeys().contains(briefing.documentKey())) {
                topic = templates.title(briefing.documentKey());
            }
            HaccpTexts.put(c, "training.topic", topic);
            HaccpTexts.put(c, "training.trainer", briefing.trainer());
            // An instruction briefing is flagged as an extraordinary one.
            c.flags.add("training." + (briefing.kind() == HaccpDocuments.Kind.INSTRUCTION
                ? HaccpDocuments.Kind.EXTRAORDINARY : briefing.kind()).name()
            );
            for (UUID id : briefing.employeeIds() == null ? List.<UUID>of() : briefing.employeeIds()) {
                present.add(HaccpTexts.row("name", data.employeeName(id), "position", data.positionOf(id)));
            }
            // Without its own exam date the exam falls after the induction
            // period, 7 days when none is given.
            HaccpTexts.put(c, "briefing.mentor",
                briefing.mentorId() == null ? null : data.employeeName(briefing.mentorId()));
            // A briefing without a date and without an exam date gets no exam date at all; a date
            // of 1 March with no induction limit gives 8 March.
            LocalDate exam = briefing.examDate() != null ? briefing.examDate()
                : briefing.date() == null ? null
                    : briefing.date().plusDays(a.inductionMaxDays == null ? 7 : a.inductionMaxDays);
            HaccpTexts.put(c, "briefing.examDate",
                exam == null ? null : HaccpDocuments.DAY.format(exam));
        }
        // The roster and the blank roster have at least seven rows.
        while (present.size() < 7) present.add(new LinkedHashMap<>());
        c.tables.put("trainingPeople", present);
        List<Map<String, String>> blankRows = new ArrayList<>();
        for (int i = 0; i < 7; i++) blankRows.add(new LinkedHashMap<>());
        c.tables.put("trainingBlank", blankRows);

        for (String table : List.of("generalEquipment", "trainingPlan", "trainingPeople", "trainingBlank")) {
            if (!c.tables.get(table).isEmpty()) c.flags.add("has." + table);
        }
    }

    /** Length of one training in minutes, 40 when none is given. */
    public static int trainingMinutes(HaccpAnswers a) {
        // Zero or negative minutes are treated as unset.
        return a.trainingMinutes != null && a.trainingMinutes >= 1 ? a.trainingMinutes : 40;
    }

    /** The trimmed text ending in exactly one period, or null when it is blank. */
    static String sentence(String text) {
        if (HaccpTexts.blank(text)) return null;
        String t = text.trim();
        while (t.endsWith(".")) t = t.substring(0, t.length() - 1).trim();
        return t.isEmpty() ? null : t + ".";
    }

    /** The twelve scheduled topics: the managed plan, or the defaults when none was proposed. */
    public static List<String> trainingTopics(HaccpAnswers a) {
        List<String> topics = new ArrayList<>(Collections.nCopies(12, (String) null));
        boolean any = false;
        for (HaccpAnswers.TrainingTopic t : a.trainingPlan == null
            ? List.<HaccpAnswers.TrainingTopic>of() : a.trainingPlan) {
            // Entries outside months 1 to 12 are ignored and do not count as a proposed plan; a
            // later entry for the same month overwrites an earlier one.
            if (t != null && t.month >= 1 && t.month <= 12) {
                any = true;
                topics.set(t.month - 1, HaccpTexts.blank(t.topic) ? null : t.topic.trim());
            }
        }
        // A plan whose entries all fall outside 1 to 12 still returns the defaults.
        return any ? topics : new ArrayList<>(HaccpPrefill.TRAINING_TOPICS);
    }

    // ----- Orders -----

    static void ordersContext(HaccpTemplates.Context c, HaccpData data, LocalDate today, HaccpTemplates templates) {
        HaccpAnswers a = data.answers;
        for (String role : HaccpCodes.ROLES.keySet()) {
            String prefix = "role." + role;
            List<Map<String, String>> rows = new ArrayList<>();
            List<ExpenseDtos.EmployeeResponse> holders = data.withRole(role);
            // One row per holder; a role nobody holds falls back to the
            // responsible named in the answers.
            HaccpTexts.flag(c, prefix, !holders.isEmpty());
            for (ExpenseDtos.EmployeeResponse e : holders) {
                rows.add(roleRow(data.employeeName(e.id()), data.positionOf(e.id()), false));
            }
            // Roles in BY_NAME_ONLY never fall back to the profile's responsible and stay empty
            // when unheld.
            if (rows.isEmpty() && !HaccpDocuments.BY_NAME_ONLY.contains(role)) {
                Map<String, String> byPosition = unheld(a, role);
                if (byPosition != null) rows.add(byPosition);
            }
            // The role as a table, with the first row also given as scalars.
            c.tables.put(prefix, rows);
            if (!rows.isEmpty()) rows.get(0).forEach((k, v) -> HaccpTexts.put(c, prefix + "." + k, v));
            // Address and phone of the first holder, for roles that carry contact details.
            HaccpDtos.PersonResponse first = holders.isEmpty() ? null : data.person(holders.get(0).id());
            if (first != null && HaccpDocuments.WITH_CONTACT.contains(role)
                && (!HaccpTexts.blank(first.homeAddress()) || !HaccpTexts.blank(first.phone()))) {
                HaccpTexts.put(c, prefix + ".homeAddress", first.homeAddress());
                HaccpTexts.put(c, prefix + ".phone", first.phone());
                c.flags.add(prefix + ".contact");
            }
        }
        // Orders are numbered in sequence, starting from the first number in the answers.
        int number = a.ordersFirstNumber == null ? 1 : Math.max(1, a.ordersFirstNumber);
        for (String key : HaccpDocuments.ORDERS) {
            // Only orders that have a template and are included get a number.
            if (templates.documentKeys().contains(key) && templates.included(key, c)) {
                HaccpTexts.put(c, "order.number." + orderId(key),
                    String.format(Locale.ROOT, "%02d", number++));
            }
        }
        HaccpTexts.put(c, "order.date",
            HaccpTexts.blank(a.ordersDate) ? HaccpDocuments.editionDate(data, today) : HaccpTexts.day(a.ordersDate));
    }

    /** The id of an order key: its two-digit number, or the rest with dashes as underscores. */
    public static String orderId(String key) {
        // The key must start with "order-"; shorter keys throw. "order-03-hygiene" gives "03",
        // "order-pest-control" gives "pest_control".
        String rest = key.substring("order-".length());
        return rest.matches("\\d\\d-.*") ? rest.substring(0, 2) : rest.replace('-', '_');
    }

    /**
     * The responsible named in the profile, for a role nobody on file holds.
     */
    static Map<String, String> unheld(HaccpAnswers a, String role) {
        String byRole = a.responsibleByPositionByRole == null ? null : a.responsibleByPositionByRole.get(role);
        // Only when the profile names nobody for this role specifically; a general responsible
        // does not stop the manager from being used.
        if (HaccpTexts.blank(byRole) && "RESP_LECTURER".equals(role) && !HaccpTexts.blank(a.managerName)) {
            // Without a named lecturer, the manager is the lecturer.
            return roleRow(HaccpData.display(a.managerName), "Управител", false);
        }
        String position = byPosition(a, role);
        return position == null ? null : roleRow(position, null, true);
    }

    /** Who the profile names for a role with nobody on file behind it. */
    static String byPosition(HaccpAnswers a, String role) {
        String byRole = a.responsibleByPositionByRole == null ? null : a.responsibleByPositionByRole.get(role);
        // A role-specific entry wins over the general one.
        return !HaccpTexts.blank(byRole) ? byRole.trim()
            : HaccpTexts.blank(a.responsibleByPosition) ? null : a.responsibleByPosition.trim();
    }

    static Map<String, String> roleRow(String name, String position, boolean byPosition) {
        // With a position, line is like "NAME - POSITION"; a blank position leaves the name alone.
        String line = HaccpTexts.blank(position)
            ? upper(name)
            : upper(name) + " - " + upper(position);
        // A by-position row holds a position in name, so the whole name takes the sentence form.
        String sentence = byPosition
            ? HaccpTexts.inSentence(name)
            : HaccpTexts.blank(position)
                ? name
                : name + ", " + HaccpTexts.inSentence(position);
        return HaccpTexts.row(
            "name", name, "position", position,
            "nameUpper", upper(name), "positionUpper", upper(position),
            "line", line,
            // The same identity in two forms: the heading form and the sentence form.
            "inSentence", sentence
        );
    }

    static String upper(String text) {
        return HaccpTexts.blank(text) ? null : text.trim().toUpperCase(HaccpDocuments.BG);
    }
}
