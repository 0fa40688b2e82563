/*
 * Works out how complete one object's HACCP record is, as a mark for each step and as a list of
 * warnings for the summary. Step fixes the order of the pages and their numbering, and only counts
 * the plan-only steps when the activities call for a plan. mark() and warnings() read the same
 * HaccpData and take the same reference day, so both answers depend on when they are asked. The
 * summary's own mark is worked out from warnings(), and both mark() and warnings() use
 * planWarnings(). A record may be half filled, so a null or blank answer counts as not entered.
 */
package bg.market.desktop.haccp;

import bg.market.desktop.dto.HaccpDtos;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Completeness checks for one object's HACCP record: the mark of each step and the warnings
 * listed in the summary.
 */
public final class HaccpChecks {

    /**
     * Holds static checks only and is never instantiated.
     */
    private HaccpChecks() {}

    /** The steps, in the order they are shown. */
    public enum Step {
        START("Начало", false, false),
        OBJECT("Обект"),
        ACTIVITIES("Дейности"),
        FOOD_GROUPS("Групи храни"),
        PRODUCTS("Собствено производство", true, true),
        ROOMS("Помещения"),
        COLD("Хладилно оборудване"),
        EQUIPMENT("Друго оборудване"),
        WATER("Вода и отпадъци"),
        STAFF("Персонал"),
        SUPPLIERS("Доставчици"),
        PEST("ДДД"),
        PAPERS("Документи и договори"),
        CLEANING("Почистване и хигиена"),
        LIMITS("Критични граници и срокове"),
        /** Only shown when the activities call for a HACCP plan. */
        PLAN("HACCP план", true, true),
        SUMMARY("Обобщение"),
        // Unnumbered pages after the questions.
        JOURNALS("Проверка на дневниците", false, false),
        DOCUMENTS("Документи", false, false),
        EDITIONS("Версии", false, false),
        REVIEW("Преглед и промени", false, false);

        /**
         * Running count of the numbered steps created so far; an enum constructor cannot use the
         * enum's own static fields.
         */
        private static final class Counted {
            /**
             * Incremented only by the Step constructor as each numbered, non-plan constant is
             * built, so it ends at 13.
             */
            static int before;
        }

        public final String title;
        /**
         * The bare question name; title and title(answers) put a number in front of it.
         */
        private final String heading;
        private final boolean numbered;
        /**
         * A plan-only step drops out of both the shown list and the numbering unless the
         * activities call for a HACCP plan.
         */
        private final boolean planOnly;

        /**
         * Most steps are numbered and always shown.
         */
        Step(String heading) { this(heading, true, false); }

        Step(String heading, boolean numbered, boolean planOnly) {
            this.heading = heading;
            this.numbered = numbered;
            this.planOnly = planOnly;
            // The fallback title for callers without answers: plan-only steps are not counted.
            var n = Counted.before + 1;
            if (numbered && !planOnly) Counted.before++;
            title = numbered ? n + ". " + heading : heading;
        }

        /** The step's title, numbered among the steps shown for these answers. */
        public String title(HaccpAnswers answers) {
            // EDITIONS takes its title from EditionWords even when answers is null; the other
            // unnumbered steps and a null answers fall back to the fixed title.
            if (this == EDITIONS) return EditionWords.of(answers).pluralCapital();
            if (answers == null || !numbered) return title;
            // The count starts at 1 and adds one for each numbered step shown before this one.
            // With a plan, PRODUCTS is counted and ROOMS becomes "5."; without one, ROOMS is "4.".
            var n = 1;
            for (var s : values()) {
                if (s == this) break;
                if (s.numbered && s.shown(answers)) n++;
            }
            return n + ". " + heading;
        }

        /** Whether this step is part of the record for these answers. */
        public boolean shown(HaccpAnswers answers) {
            // Steps that are not plan-only are shown even for null answers; a plan-only step needs
            // answers whose activities call for a plan.
            return !planOnly || (answers != null && HaccpCodes.plan(answers.activities));
        }

        /**
         * Keeps the declared order, so callers can use the list's order as the page order.
         */
        public static List<Step> shownFor(HaccpAnswers answers) {
            var out = new ArrayList<Step>();
            for (var s : values()) if (s.shown(answers)) out.add(s);
            return out;
        }

        /** The question's name, without its place in the list. */
        public String heading() { return heading; }

        /** The steps between the opening screen and the summary. */
        public boolean isQuestion() { return this != START && ordinal() < SUMMARY.ordinal(); }
    }

    /**
     * The state shown beside a step. of() picks DONE, PARTIAL or EMPTY, and NONE is for steps that
     * should show nothing.
     */
    public enum Mark {
        DONE("✓"),
        PARTIAL("●"),
        EMPTY("○"),
        /** No mark shown. */
        NONE("");

        public final String sign;
        Mark(String sign) { this.sign = sign; }
    }

    /**
     * One line of the checklist and of the summary.
     *
     * @param serious {@code true} for the red warnings, the ones an inspector would stop on
     */
    public record Warning(Step step, String text, boolean serious) {}

    // --- Required fields, by answer key ----------------------------------------------------------

    /** Fields the object step requires. */
    public static final List<String> OBJECT_REQUIRED = List.of(
            "objectType", "objectAddress", "registrationNumber", "registrationDate",
            "operatorName", "operatorEik", "operatorAddress", "managerName");

    /**
     * Lists "wasteCollectionKind" but not "wasteCollection", so only the kind is required for the
     * water step to count as done.
     */
    public static final List<String> WATER_REQUIRED = List.of("waterSource", "sewage", "wasteCollectionKind");

    /** Which of these keys has nothing entered. */
    public static List<String> blankOf(HaccpAnswers a, List<String> keys) {
        // The result keeps the order of keys. a must not be null.
        var out = new ArrayList<String>();
        for (var key : keys) {
            // A key missing from this switch maps to null and is therefore always reported as
            // blank.
            var value = switch (key) {
                case "objectType" -> a.objectType;
                case "objectAddress" -> a.objectAddress;
                case "registrationNumber" -> a.registrationNumber;
                case "registrationDate" -> a.registrationDate;
                case "operatorName" -> a.operatorName;
                case "operatorEik" -> a.operatorEik;
                case "operatorAddress" -> a.operatorAddress;
                case "managerName" -> a.managerName;
                case "waterSource" -> a.waterSource;
                case "sewage" -> a.sewage;
                case "wasteCollection" -> a.wasteCollection;
                case "wasteCollectionKind" -> a.wasteCollectionKind;
                default -> null;
            };
            if (!filled(value)) out.add(key);
        }
        return out;
    }

    // --- Step marks ------------------------------------------------------------------------------

    public static Mark mark(Step step, HaccpData data, LocalDate today) {
        // data.answers is read without a null check, so every step, START included, needs answers
        // to be present.
        var a = data.answers;
        return switch (step) {
            case START -> Mark.NONE;
            case OBJECT -> {
                // The step is DONE when nothing is missing, PARTIAL while at least one of the
                // eight fields is filled, and EMPTY only when all eight are blank. For example,
                // three blanks give miss=3, which is below 8, so the mark is PARTIAL.
                var miss = blankOf(a, OBJECT_REQUIRED).size();
                yield of(miss == 0, miss < OBJECT_REQUIRED.size());
            }
            // With started always false, this step can only be DONE or EMPTY. The same holds for
            // ROOMS and EQUIPMENT.
            case ACTIVITIES -> of(a.activities != null && !a.activities.isEmpty(), false);
            // Choosing groups is enough for PARTIAL. DONE also needs every article group to
            // resolve to a food group.
            case FOOD_GROUPS -> of(
                    a.foodGroups != null && !a.foodGroups.isEmpty() && unmappedGroups(data) == 0,
                    a.foodGroups != null && !a.foodGroups.isEmpty());
            // Returns NONE when no plan is needed, matching Step.shown, which hides this page
            // then.
            case PRODUCTS -> !HaccpCodes.plan(a.activities)
                    ? Mark.NONE  // the step is not shown
                    : of(!data.products.isEmpty(), false);
            case ROOMS -> of(!data.rooms.isEmpty(), false);
            case COLD -> {
                // With no points at all the mark is EMPTY, and one complete point out of several
                // gives PARTIAL.
                var all = data.coldPoints();
                // A point is complete once it has a room and a purpose.
                var complete = all.stream().filter(p ->
                        p.data() != null
                                && p.data().roomId() != null
                                && p.data().purpose() != null).count();
                yield all.isEmpty()
                        ? Mark.EMPTY
                        : of(complete == all.size(), complete > 0);
            }
            case EQUIPMENT -> of(!data.equipment.isEmpty(), false);
            case WATER -> of(
                    blankOf(a, WATER_REQUIRED).isEmpty(),
                    filled(a.waterSource) || filled(a.sewage));
            case STAFF -> {
                // With no active employees the mark is EMPTY even if a lead is set. For example,
                // three employees, a lead and data for two of them give PARTIAL.
                var staff = data.activeEmployees();
                var hasLead = !data.withRole("FS_LEAD").isEmpty();
                // Done needs both a food-safety lead and data for every employee.
                var withData = staff.stream().filter(e -> data.person(e.id()) != null).count();
                yield staff.isEmpty()
                        ? Mark.EMPTY
                        : of(hasLead && withData == staff.size(), hasLead || withData > 0);
            }
            case SUPPLIERS -> {
                // allMatch is true for an empty stream, so the !approved.isEmpty() test stops an
                // empty supplier list from being marked DONE.
                var approved = data.approvedSuppliers();
                var isCounted = approved.stream().allMatch(p -> filled(p.foodAgencyNumber()));
                yield of(!approved.isEmpty() && isCounted, !approved.isEmpty());
            }
            case PEST -> {
                // A contract valid through today still counts as DONE. A date that cannot be
                // parsed gives null, so a filled company can reach only PARTIAL.
                var until = date(a.pestValidUntil);
                yield of(filled(a.pestCompany) && until != null && !until.isBefore(today), filled(a.pestCompany));
            }
            // Only the required papers count; no mark until the documents are loaded.
            case PAPERS -> {
                // Without the loaded documents the state of the papers is unknown, so NONE is
                // shown instead of an EMPTY that would mislead.
                if (!data.documentsReady) yield Mark.NONE;
                var rows = HaccpRequiredDocuments.status(data, today).stream()
                        .filter(st -> st.row().required()).toList();
                // With no required rows, filed and rows.size() are both 0, and the step counts as
                // DONE.
                var filed = rows.stream().filter(st -> st.state() == HaccpRequiredDocuments.State.ATTACHED).count();
                var owned = rows.stream().filter(st -> !st.files().isEmpty()).count();
                yield of(filed == rows.size(), owned > 0);
            }
            case CLEANING -> {
                // agents() is used without a null check, while zones() is checked for null first.
                var agents = !a.agents().isEmpty();
                var zones = a.zones() != null && !a.zones().isEmpty();
                yield of(agents && zones, agents || zones);
            }
            case LIMITS -> {
                var keys = HaccpLimits.shown(a);
                // A blank string counts as unanswered just like null; with no limits shown for
                // these answers, 0 == 0 gives DONE.
                var done = keys.stream().map(k -> HaccpLimits.answer(a, k))
                        .filter(v -> v != null && !(v instanceof String s && s.isBlank()))
                        .count();
                yield of(done == keys.size(), done > 0);
            }
            // Marked only when the plan has something to report.
            case PLAN -> planWarnings(data, today).isEmpty() ? Mark.NONE : Mark.PARTIAL;
            case SUMMARY -> {
                var w = warnings(data, today);
                // Any warning at all gives PARTIAL whether or not it is serious; DONE means the
                // warnings list is empty.
                yield w.stream().anyMatch(Warning::serious)
                        ? Mark.PARTIAL
                        : w.isEmpty() ? Mark.DONE : Mark.PARTIAL;
            }
            case JOURNALS -> JournalCheckTexts.mark(data.journalCheck);
            case DOCUMENTS, EDITIONS -> Mark.NONE;
            case REVIEW -> {
                // Only a DUE review that HaccpReview says to show is marked PARTIAL; otherwise the
                // due state stays unmarked.
                var status = HaccpReview.status(data, today);
                yield switch (status.state()) {
                    case DONE -> Mark.DONE;
                    case DUE -> HaccpReview.dueShown(data, status)
                            ? Mark.PARTIAL : Mark.NONE;
                    case OVERDUE, UNAPPROVED -> Mark.PARTIAL;
                    case NONE -> Mark.NONE;
                };
            }
        };
    }

    /**
     * What the HACCP plan still leaves open: CCPs without catalogue limits, decisions for
     * activities or products the object no longer has, and decisions without a justification.
     */
    public static List<Warning> planWarnings(HaccpData data, LocalDate today) {
        // Without a plan or without hazard rows there is nothing to check, and the HaccpPlan is
        // not built.
        if (!HaccpCodes.plan(data.answers.activities) || data.hazardRows.isEmpty())
            return List.of();
        // The plan is built from the shipped templates, so a CCP counts as blank against that
        // catalogue and not against any edited copy.
        var plan = HaccpPlan.of(data, today, HaccpTemplates.shipped());
        var out = new ArrayList<Warning>();
        // One non-serious line for each blank CCP, naming it and its step.
        for (var row : plan.blankCcps())
            out.add(new Warning(Step.PLAN,
                    "ККТ " + row.ccp() + " („" + row.stepLabel() + "“) е решение на управителя - "
                            + "каталогът няма критични граници и мониторинг за нея; документите "
                            + "ще ги оставят празни за попълване на ръка.", false));
        // Unused decisions are reported together in one line; the count picks the singular or
        // plural wording, for example 3 gives "3 решения ... са".
        var idle = plan.unused();
        if (!idle.isEmpty())
            out.add(new Warning(Step.PLAN,
                    (idle.size() == 1 ? "1 решение на управителя е" : idle.size() + " решения на управителя са")
                            + " за дейности или продукти, които обектът вече няма - изчисти ги в „"
                            + Step.PLAN.heading() + "“.", false));
        // The only serious plan warning: a decision without a justifying sentence, reported once
        // for each line of product, stage and hazard.
        for (var line : HaccpPlan.withoutSentence(plan))
            out.add(new Warning(Step.PLAN,
                    "Решение без изречение обосновка: „" + line.productLabel() + "“, етап „" + line.row().label()
                            + "“ - " + line.hazard().text() + ".", true));
        return out;
    }

    /**
     * Warnings are appended in the order of the checks below, so the plan's lines come right after
     * PRODUCTS, ahead of the rooms. Serious marks the red ones, and summaryHeading counts every
     * line.
     */
    public static List<Warning> warnings(HaccpData data, LocalDate today) {
        var out = new ArrayList<Warning>();
        var a = data.answers;

        // --- "Обект" --------------------------------------------------------------------------
        if (!filled(a.registrationNumber))
            out.add(new Warning(Step.OBJECT,
                    "Няма регистрационен № на обекта по чл. 26 от Закона за храните.", true));
        // The registration number and the operator's name are the only serious object warnings;
        // the other missing fields are flagged but not red.
        if (!filled(a.operatorName))
            out.add(new Warning(Step.OBJECT, "Няма името на оператора (фирмата).", true));
        if (!filled(a.objectType))
            out.add(new Warning(Step.OBJECT, "Не е избран видът на обекта.", false));
        // The date of the certificate is asked for only once a registration number is entered, so
        // an empty number does not produce a second line.
        if (filled(a.registrationNumber) && !filled(a.registrationDate))
            out.add(new Warning(Step.OBJECT, "Няма датата на удостоверението за регистрация.", false));
        if (!filled(a.objectAddress)) out.add(new Warning(Step.OBJECT, "Няма адреса на обекта.", false));
        if (!filled(a.operatorEik)) out.add(new Warning(Step.OBJECT, "Няма ЕИК на фирмата.", false));
        if (!filled(a.operatorAddress))
            out.add(new Warning(Step.OBJECT, "Няма седалището на фирмата (адрес на управление).", false));
        if (!filled(a.managerName))
            out.add(new Warning(Step.OBJECT, "Няма името на управителя - то се печата под документите.", false));
        // Only needed when the working-hours order is among the included documents.
        if (!filled(a.hoursWeekdays) && hoursOrderIncluded(data))
            out.add(new Warning(Step.OBJECT,
                    "Не е попълнено работното време - нужно е за заповедта за работното време.",
                    false));

        // --- "Дейности" -----------------------------------------------------------------------
        if (a.activities == null || a.activities.isEmpty())
            out.add(new Warning(Step.ACTIVITIES, "Не са отбелязани дейностите на обекта.", true));

        // HaccpPrefill decides this case. The warning is advisory only, a role that does not match
        // the activities marked.
        if (HaccpPrefill.staffCooks(data))
            out.add(new Warning(Step.ACTIVITIES,
                    "Има служители с длъжност „Готвач“, а не е отбелязано нито печене на скара, "
                            + "нито готвене, нито пържене.", false));

        // --- "Групи храни" --------------------------------------------------------------------
        if (a.foodGroups == null || a.foodGroups.isEmpty())
            out.add(new Warning(Step.FOOD_GROUPS, "Не са отбелязани групите храни, за които е регистриран обектът.", true));
        // Uses the same count as the FOOD_GROUPS mark, so the mark and this line agree. The count
        // picks the singular or plural wording.
        var unmapped = unmappedGroups(data);
        if (unmapped > 0)
            out.add(new Warning(Step.FOOD_GROUPS, unmapped
                    + (unmapped == 1 ? " група артикули не е съпоставена" : " групи артикули не са съпоставени")
                    + " с група храни.", false));

        // --- "Собствено производство" ---------------------------------------------------------
        if (HaccpCodes.plan(a.activities) && data.products.isEmpty())
            out.add(new Warning(Step.PRODUCTS,
                    "Няма въведени продукти от собственото производство - HACCP планът описва "
                            + "всеки от тях.", true));

        // --- HACCP plan -----------------------------------------------------------------------
        out.addAll(planWarnings(data, today));

        // --- "Помещения" ----------------------------------------------------------------------
        if (data.rooms.isEmpty())
            out.add(new Warning(Step.ROOMS, "Няма въведени помещения.", true));

        // --- "Хладилно оборудване" ------------------------------------------------------------
        var points = data.coldPoints();
        // Once the journal check has run, it reports the cold points itself; once it also knows
        // the activities, it reports on the temperature journals too.
        var checked = data.journalCheckReady && data.journalCheck != null;
        // byTheCheck is the narrower case: the check must have run, and it must also know the
        // activities.
        var byTheCheck = checked && data.journalCheck.activitiesKnown();
        // The missing-journal warning is left to the check when byTheCheck; a journal that has no
        // points is flagged either way.
        if (data.temperatureJournals().isEmpty()) {
            if (!byTheCheck)
                out.add(new Warning(Step.COLD,
                        "Няма дневник „Температура“ - хладилните съоръжения са неговите точки.",
                        true));
        } else if (points.isEmpty()) {
            out.add(new Warning(Step.COLD,
                    "Дневникът „Температура“ няма точки - хладилниците се добавят в раздел „Дневници“.",
                    true));
        }
        // Disabled temperature journals are reported here only while the journal check does not
        // cover them, so no line appears twice.
        if (!byTheCheck) for (var journal : data.temperatureJournals()) {
            if (!journal.active()) out.add(new Warning(Step.COLD,
                    "Дневникът „" + journal.name() + "“ е изключен.", true));
        }
        // Checks each point and the orphan units only before the journal check has run; after that
        // the check reports them itself.
        if (!checked) {
            for (var point : points) {
                // Serious only when the journal gives neither a lower nor an upper bound; one
                // bound alone is enough.
                if (point.unit().minValue() == null && point.unit().maxValue() == null)
                    out.add(new Warning(Step.COLD, "„" + point.name() + "“ няма температурни граници в дневника.", true));
                if (point.data() == null || point.data().roomId() == null)
                    out.add(new Warning(Step.COLD, "„" + point.name() + "“ не е в нито едно помещение.", false));
            }
            // Cold-point data whose unit has no point in the journal any more; each one gets a
            // non-serious line asking to move or drop it.
            for (var orphan : data.orphanColdUnits()) {
                out.add(new Warning(Step.COLD, "„" + orphan.unitName()
                        + "“ вече няма точка в дневника - прехвърли данните към новото име или ги премахни.", false));
            }
        }

        // --- "Вода и отпадъци" ----------------------------------------------------------------
        if (!filled(a.waterSource) || !filled(a.sewage))
            out.add(new Warning(Step.WATER, "Не е посочено водоснабдяването или отпадните води.", false));

        // --- "Персонал" -----------------------------------------------------------------------
        var staff = data.activeEmployees();
        // An empty staff list and a missing food-safety lead are two separate serious lines, so
        // both can appear together.
        if (staff.isEmpty())
            out.add(new Warning(Step.STAFF, "Няма служители - добавят се от Разходи → Заплати.", true));
        if (data.withRole("FS_LEAD").isEmpty())
            out.add(new Warning(Step.STAFF, "Не е определен отговорник по безопасността на храните.", true));
        // Employees already reported as late for their briefing are not counted again.
        var lateBriefings = HaccpInduction.open(data, today).stream()
                .filter(HaccpInduction.Open::late).toList();
        var lateOnes = new HashSet<UUID>();
        lateBriefings.forEach(o -> lateOnes.add(o.employeeId()));
        // Counts employees with no person record or no induction date, skipping those already in
        // lateOnes, so nobody is reported twice.
        var noInduction = staff.stream().filter(e -> {
            var person = data.person(e.id());
            return (person == null || person.inductionDate() == null)
                    && !lateOnes.contains(e.id());
        }).count();
        if (noInduction > 0)
            out.add(new Warning(Step.STAFF, noInduction
                    + (noInduction == 1 ? " служител без начален инструктаж." : " служители без начален инструктаж."),
                    false));
        if (!lateBriefings.isEmpty())
            out.add(new Warning(Step.STAFF, HaccpInduction.lateText(lateBriefings), false));
        var undated = HaccpInduction.withoutHiringDay(data);
        if (!undated.isEmpty())
            out.add(new Warning(Step.STAFF, HaccpInduction.withoutHiringDayText(undated, data), false));

        // Medical documents are checked only when that column is shown.
        if (data.medicalVisible) {
            // unknown counts employees with no medical expiry date, including those with no person
            // record; they are summed into one serious line and not listed by name.
            var unknown = 0;
            for (var e : staff) {
                var person = data.person(e.id());
                var due = person == null ? null : person.medicalValidUntil();
                if (due == null) {
                    unknown++;
                    continue;
                }
                // Expired means strictly before today, so a document whose last valid day is today
                // falls into the expiring branch.
                if (due.isBefore(today)) {
                    out.add(new Warning(Step.STAFF,
                            "Медицинският документ на " + data.employeeName(e.id()) + " е изтекъл на "
                                    + DAY.format(due) + ".", true));
                }
                else if (due.isBefore(today.plusDays(30)))
                    out.add(new Warning(Step.STAFF,
                            "Медицинският документ на " + data.employeeName(e.id()) + " изтича на "
                                    + DAY.format(due) + ".", false));
            }
            if (unknown > 0)
                out.add(new Warning(Step.STAFF, unknown
                        + (unknown == 1 ? " служител без" : " служители без")
                        + " медицински документ с валидност.", true));
        }

        // --- "Доставчици" ---------------------------------------------------------------------
        var suppliers = data.approvedSuppliers();
        if (suppliers.isEmpty())
            out.add(new Warning(Step.SUPPLIERS, "Няма одобрени доставчици.", false));
        // Suppliers without a registration number are counted into one serious line; an empty
        // supplier list gets the non-serious line above.
        var noRegNo = suppliers.stream().filter(p -> !filled(p.foodAgencyNumber())).count();
        if (noRegNo > 0)
            out.add(new Warning(Step.SUPPLIERS, noRegNo
                    + (noRegNo == 1 ? " одобрен доставчик е" : " одобрени доставчици са")
                    + " без рег. № по БАБХ.", true));

        // --- "ДДД" ----------------------------------------------------------------------------
        var validUntil = date(a.pestValidUntil);
        // Only the first matching case is reported: no company, then no date, then expired, then
        // expiring within 30 days.
        if (!filled(a.pestCompany))
            out.add(new Warning(Step.PEST, "Няма фирма за ДДД.", true));
        else if (validUntil == null)
            out.add(new Warning(Step.PEST, "Не е посочено до кога е валиден договорът за ДДД.", false));
        else if (validUntil.isBefore(today))
            out.add(new Warning(Step.PEST, "Договорът за ДДД е изтекъл на " + DAY.format(validUntil) + ".", true));
        else if (validUntil.isBefore(today.plusDays(30))) {
            // The number of whole days from today to the expiry date; a date 12 days ahead gives
            // 12 and the plural "дни".
            var left = ChronoUnit.DAYS.between(today, validUntil);
            out.add(new Warning(Step.PEST,
                    "Договорът за ДДД изтича след " + left + (left == 1 ? " ден." : " дни."), false));
        }

        // --- "Документи и договори" -----------------------------------------------------------
        paperWarnings(data, today, out);

        // --- "Почистване и хигиена" -----------------------------------------------------------
        if (a.agents().isEmpty())
            out.add(new Warning(Step.CLEANING, "Не са посочени препаратите за почистване и дезинфекция.", false));

        // --- Animal by-products ---------------------------------------------------------------
        programmeWarnings(a, today, out);

        return out;
    }

    /** Missing required papers and expired copies; the PEST and ABP contracts are warned about elsewhere. */
    private static void paperWarnings(HaccpData data, LocalDate today, List<Warning> out) {
        // Before the documents are loaded, nothing is reported about the papers, matching the NONE
        // mark for PAPERS.
        if (!data.documentsReady) return;
        for (var s : HaccpRequiredDocuments.status(data, today)) {
            // A MISSING row is reported whether or not it is marked required.
            if (s.state() == HaccpRequiredDocuments.State.MISSING) {
                out.add(new Warning(Step.PAPERS, HaccpRequiredDocuments.missingText(s.row()), false));
            } else if (s.state() == HaccpRequiredDocuments.State.EXPIRED
                    && s.row().required()
                    && !"PEST".equals(s.row().kind())
                    && !"ABP".equals(s.row().kind())) {
                out.add(new Warning(Step.PAPERS,
                        "Копието „" + s.row().title() + "“ е изтекло на " + DAY.format(s.validUntil())
                                + " - прикачи новото.", false));
            }
        }
    }

    /** The animal by-products contract: missing, expired, or expiring within 30 days. */
    private static void programmeWarnings(HaccpAnswers a, LocalDate today, List<Warning> out) {
        // Runs only when animal by-products are ticked; its warnings are filed under the WATER
        // step.
        if (!a.animalByProducts) return;
        var abp = a.abp();
        // Without a receiving company there is nothing to date, so the method returns after a
        // single warning.
        if (abp == null || !filled(abp.company)) {
            out.add(new Warning(Step.WATER, "Отбелязани са СЖП, а няма фирма, която ги приема.", false));
            return;
        }
        var until = date(abp.validUntil);
        // A missing or unparseable date gives no warning at all. An expired contract is serious,
        // and one expiring within 30 days is not.
        if (until != null && until.isBefore(today)) {
            out.add(new Warning(Step.WATER,
                    "Договорът за СЖП е изтекъл на " + DAY.format(until) + ".", true));
        } else if (until != null && until.isBefore(today.plusDays(30))) {
            var left = ChronoUnit.DAYS.between(today, until);
            // When the contract expires today, the day count is 0 and the message says so rather
            // than giving a count.
            out.add(new Warning(Step.WATER, left == 0
                    ? "Договорът за СЖП изтича днес."
                    : "Договорът за СЖП изтича след " + left + (left == 1 ? " ден." : " дни."), false));
        }
    }

    /** Whether the journal check has something to fix; it counts as one more line of the summary. */
    public static boolean summaryShowsCheck(HaccpDtos.JournalCheckResponse check) {
        // Any item left to fix counts; the check then adds exactly one line to the summary,
        // however many items it has.
        return JournalCheckTexts.toFix(check) > 0;
    }

    public static String summaryHeading(List<Warning> warnings, HaccpDtos.JournalCheckResponse check) {
        // For example, two warnings plus a check with items to fix give 3 and the plural wording;
        // zero lines gives the ready message.
        var written = warnings.size() + (summaryShowsCheck(check) ? 1 : 0);
        return written == 0 ? "Готово за документите."
                : written + (written == 1 ? " нещо за довършване" : " неща за довършване")
                        + " - червените би спрял инспектор.";
    }

    // --- Shared reads ----------------------------------------------------------------------------

    /** Whether the working-hours order is among the included documents. */
    static boolean hoursOrderIncluded(HaccpData data) {
        // A null list of included documents counts as not included, so the working-hours warning
        // is left out.
        return data.answers.includedDocuments != null
                && data.answers.includedDocuments.contains("order-hours");
    }

    /**
     * An article group counts as unmapped only when it has no food group of its own and FoodGroups
     * suggests none from its name.
     */
    public static int unmappedGroups(HaccpData data) {
        return (int) data.articleGroups.stream()
                .filter(g -> data.foodGroupOf(g.id()) == null && FoodGroups.suggest(g.name()) == null)
                .count();
    }

    private static Mark of(boolean done, boolean started) {
        // done wins over started, so a DONE test that is true hides the PARTIAL test.
        return done ? Mark.DONE : started ? Mark.PARTIAL : Mark.EMPTY;
    }

    /**
     * Blank text made only of whitespace counts as not filled, just like null.
     */
    static boolean filled(String s) { return s != null && !s.isBlank(); }

    /** Parses an ISO date, or one written as d.M.yyyy; {@code null} when neither fits. */
    public static LocalDate date(String raw) {
        // Blank or null input gives null without trying either format.
        if (raw == null || raw.isBlank()) return null;
        try {
            // ISO form first, yyyy-MM-dd, on the trimmed text. The d.M.yyyy pattern is tried only
            // when that fails; it accepts one or two digits for the day and month but needs four
            // for the year.
            return LocalDate.parse(raw.trim());
        } catch (DateTimeParseException iso) {
            try {
                return LocalDate.parse(raw.trim(), DateTimeFormatter.ofPattern("d.M.yyyy"));
            } catch (DateTimeParseException bg) {
                // A string neither format can parse is treated as no date, so callers cannot tell
                // it apart from a blank one.
                return null;
            }
        }
    }

    /**
     * Zero-padded day and month for the message texts; date() also reads this form back through
     * its d.M.yyyy branch.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
}
