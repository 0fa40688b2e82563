/*
 * Finds recent hires who still lack an initial briefing and builds the texts that report them.
 * open(HaccpData, today) gathers hire facts, active employees, journal briefings, the first
 * approval day and the deadline length into Inputs, then open(Inputs) filters and sorts the
 * still-open hires. A hire counts as briefed either by its own induction date or by a journal
 * briefing, built by initialBriefings, whose participants text contains the employee's name as
 * whole words. The three text builders format such lists and show at most MAX_NAMES entries, with
 * a count of the rest.
 */
package bg.market.desktop.haccp;

import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.dto.JournalEntryResponse;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Initial (induction) briefings for newly hired employees: which hires still lack one,
 * and the texts that report them.
 */
public final class HaccpInduction {
    /**
     * Used when the configured deadline is missing or outside 1..MAX_DAYS.
     */
    public static final int DEFAULT_DAYS = 7;
    /**
     * Hires more than this many days before today are ignored, and half of it is how far before
     * the earliest hire briefingsFrom reaches.
     */
    public static final int WINDOW_DAYS = 120;
    static final int MAX_DAYS = 60;
    /**
     * Most names a report text lists before it summarises the rest as a count.
     */
    static final int MAX_NAMES = 4;
    /**
     * Turns createdAt instants into local calendar days, so the day used does not depend on the
     * machine's zone.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Accepts typed dates whose day and month have one or two digits, while DAY always prints two.
     */
    private static final DateTimeFormatter TYPED_DAY = DateTimeFormatter.ofPattern("d.M.yyyy");
    private static final Locale BG = Locale.forLanguageTag("bg");

    /**
     * late is true only when today is strictly after deadline, so on the deadline day itself the
     * hire is still due.
     */
    public record Open(UUID employeeId, String name, LocalDate hiredOn, LocalDate deadline, boolean late) {}
    public record Briefing(LocalDate day, String participants) {}
    public record People(List<ExpenseDtos.EmployeeResponse> employees, List<Briefing> briefings) {
        /**
         * Null lists become empty and both lists are copied into unmodifiable ones, so later
         * changes to the caller's lists have no effect.
         */
        public People {
            employees = employees == null ? List.of() : List.copyOf(employees);
            briefings = briefings == null ? List.of() : List.copyOf(briefings);
        }
    }
    public record Inputs(List<HaccpDtos.HireFact> hires, People people, LocalDate approvedOn, int days, LocalDate today) {}

    private HaccpInduction() {}

    /**
     * For example, a null answers object, a null value, 0 or 61 all give DEFAULT_DAYS, while 1
     * through 60 are kept.
     */
    public static int days(HaccpAnswers answers) {
        Integer value = answers == null ? null : answers.inductionMaxDays;
        return value != null && value >= 1 && value <= MAX_DAYS ? value : DEFAULT_DAYS;
    }

    public static List<Open> open(Inputs in) {
        // Any missing input means nothing is reported rather than a failure.
        if (in == null || in.approvedOn() == null || in.today() == null || in.hires() == null || in.people() == null) return List.of();
        // Only active employees with an id get an entry, so hires of inactive or unknown employees
        // are skipped below.
        Map<UUID, String> working = new HashMap<>();
        for (ExpenseDtos.EmployeeResponse employee : in.people().employees())
            if (employee != null && employee.id() != null && employee.active()) working.put(employee.id(), HaccpData.display(employee.fullName()));
        List<Open> out = new ArrayList<>();
        for (HaccpDtos.HireFact hire : in.hires()) {
            if (hire == null || hire.employeeId() == null || hire.hiredOn() == null || !working.containsKey(hire.employeeId())) continue;
            LocalDate hired = hire.hiredOn();
            // Keeps hires from today minus WINDOW_DAYS through today, both ends inclusive, and
            // skips hires dated in the future.
            if (hired.isAfter(in.today()) || hired.isBefore(in.today().minusDays(WINDOW_DAYS))) continue;
            String name = working.get(hire.employeeId());
            if (briefed(hired, hire.inductionDate(), name, in.people().briefings(), in.days())) continue;
            LocalDate deadline = hired.plusDays(in.days());
            // A hire whose deadline fell before the first approval is not reported, because the
            // deadline was already over when the plan took effect.
            if (deadline.isBefore(in.approvedOn())) continue;
            out.add(new Open(hire.employeeId(), name, hired, deadline, in.today().isAfter(deadline)));
        }
        // Earliest deadline first, then by name, with a null name sorted as empty text.
        out.sort(Comparator.comparing(Open::deadline).thenComparing(open -> open.name() == null ? "" : open.name()));
        return out;
    }

    public static List<Open> open(HaccpData data, LocalDate today) {
        // data must be non-null, since its fields are read directly.
        return open(new Inputs(hires(data), new People(data.employees, data.initialBriefings), HaccpReview.firstApproval(data), days(data.answers), today));
    }

    /**
     * People without a hiring day are left out, and the induction date may stay null.
     */
    public static List<HaccpDtos.HireFact> hires(HaccpData data) {
        List<HaccpDtos.HireFact> out = new ArrayList<>();
        for (HaccpDtos.PersonResponse person : data.people)
            if (person != null && person.hiredOn() != null) out.add(new HaccpDtos.HireFact(person.employeeId(), person.hiredOn(), person.inductionDate()));
        return out;
    }

    /** First day from which briefings are needed: 60 days before the earliest recent hire without a recorded induction, or null if there is none. */
    public static LocalDate briefingsFrom(List<HaccpDtos.HireFact> hires, LocalDate today) {
        // today must be non-null. Unlike briefed, an induction dated before the hiring day counts
        // as missing here.
        LocalDate earliest = null;
        for (HaccpDtos.HireFact hire : hires == null ? List.<HaccpDtos.HireFact>of() : hires)
            if (hire != null && hire.hiredOn() != null && !hire.hiredOn().isAfter(today) && !hire.hiredOn().isBefore(today.minusDays(WINDOW_DAYS))
                    && (hire.inductionDate() == null || hire.inductionDate().isBefore(hire.hiredOn())))
                earliest = earliest == null || hire.hiredOn().isBefore(earliest) ? hire.hiredOn() : earliest;
        // For example, if the earliest such hire was 100 days ago, briefings are needed from 160
        // days ago.
        return earliest == null ? null : earliest.minusDays(WINDOW_DAYS / 2);
    }

    public static List<Briefing> initialBriefings(List<JournalEntryResponse> entries) {
        List<Briefing> out = new ArrayList<>();
        for (JournalEntryResponse entry : entries == null ? List.<JournalEntryResponse>of() : entries) {
            // Pending entries are not yet final, so they do not count as briefings.
            if (entry == null || entry.pending()) continue;
            String kind = entry.values().get("kind");
            // The kind must begin with a fixed prefix after trimming and lowercasing with
            // Bulgarian rules.
            if (kind == null || !kind.trim().toLowerCase(BG).startsWith("\u043f\u0440\u0438 \u043f\u043e\u0441\u0442\u044a\u043f\u0432\u0430\u043d\u0435")) continue;
            LocalDate given = typedDay(entry.values().get("date"));
            // A typed date in the entry takes precedence, and a missing or unparseable one falls
            // back to the entry's own date.
            LocalDate day = given != null ? given : entry.entryDate();
            // participants may be null; such a briefing can never match a name in briefed.
            if (day != null) out.add(new Briefing(day, entry.values().get("participants")));
        }
        return out;
    }

    /**
     * Lists active employees added on or after the first approval day whose person record has
     * neither a hiring day nor an induction date, so open can never see them. With no approval the
     * list is empty.
     */
    public static List<ExpenseDtos.EmployeeResponse> withoutHiringDay(HaccpData data) {
        LocalDate approved = HaccpReview.firstApproval(data);
        if (approved == null) return List.of();
        List<ExpenseDtos.EmployeeResponse> out = new ArrayList<>();
        for (ExpenseDtos.EmployeeResponse employee : data.activeEmployees())
            if (employee.createdAt() != null && !employee.createdAt().atZone(SOFIA).toLocalDate().isBefore(approved)) {
                HaccpDtos.PersonResponse person = data.person(employee.id());
                if (person == null || (person.hiredOn() == null && person.inductionDate() == null)) out.add(employee);
            }
        return out;
    }

    public static String lateText(List<Open> late) {
        List<String> names = new ArrayList<>();
        for (Open open : late) names.add(name(open) + " (\u043d\u0430\u0437\u043d\u0430\u0447\u0430\u0432\u0430\u043d\u0435 \u043d\u0430 " + DAY.format(open.hiredOn()) + ", \u0441\u0440\u043e\u043a\u044a\u0442 \u0438\u0437\u0442\u0435\u0447\u0435 \u043d\u0430 " + DAY.format(open.deadline()) + ")");
        return "\u041d\u0430\u0447\u0430\u043b\u043d\u0438\u044f\u0442 \u0438\u043d\u0441\u0442\u0440\u0443\u043a\u0442\u0430\u0436 \u0435 \u0437\u0430\u043a\u044a\u0441\u043d\u044f\u043b: " + listed(names) + ".";
    }

    public static String dueText(List<Open> due) {
        List<String> names = new ArrayList<>();
        for (Open open : due) names.add(name(open) + " - \u0434\u043e " + DAY.format(open.deadline()) + " (\u043d\u0430\u0437\u043d\u0430\u0447\u0430\u0432\u0430\u043d\u0435 \u043d\u0430 " + DAY.format(open.hiredOn()) + ")");
        return "\u041d\u0430\u0447\u0430\u043b\u0435\u043d \u0438\u043d\u0441\u0442\u0440\u0443\u043a\u0442\u0430\u0436: " + listed(names) + ".";
    }

    public static String withoutHiringDayText(List<ExpenseDtos.EmployeeResponse> people, HaccpData data) {
        List<String> names = new ArrayList<>();
        // createdAt is non-null for every employee that withoutHiringDay returns.
        for (ExpenseDtos.EmployeeResponse employee : people) names.add(data.employeeName(employee.id()) + " (\u0432 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u0430\u0442\u0430 \u043e\u0442 " + DAY.format(employee.createdAt().atZone(SOFIA).toLocalDate()) + ")");
        return "\u201e\u041d\u0430\u0437\u043d\u0430\u0447\u0435\u043d \u043d\u0430\u201c \u043d\u0435 \u0435 \u043f\u043e\u043f\u044a\u043b\u043d\u0435\u043d \u0437\u0430: " + listed(names) + " - \u0431\u0435\u0437 \u043d\u0435\u0433\u043e \u0437\u0430\u043a\u044a\u0441\u043d\u0435\u043b\u0438\u044f\u0442 \u043d\u0430\u0447\u0430\u043b\u0435\u043d \u0438\u043d\u0441\u0442\u0440\u0443\u043a\u0442\u0430\u0436 \u043d\u0435 \u0441\u0435 \u0432\u0438\u0436\u0434\u0430.";
    }

    /**
     * An induction on or after hired minus days counts, however late it is. With days 7, an
     * induction 7 days before hiring counts and one 8 days before does not.
     */
    static boolean briefed(LocalDate hired, LocalDate inductionDate, String name, List<Briefing> briefings, int days) {
        LocalDate from = hired.minusDays(days);
        if (inductionDate != null && !inductionDate.isBefore(from)) return true;
        // Without a name, journal briefings cannot be matched.
        if (name == null || name.isBlank()) return false;
        Pattern whole = wholeName(name);
        // A journal briefing counts under the same earliest-day rule, when its participants text
        // contains the name.
        for (Briefing briefing : briefings) if (briefing != null && briefing.day() != null && !briefing.day().isBefore(from) && briefing.participants() != null && whole.matcher(briefing.participants()).find()) return true;
        return false;
    }

    /** Matches the name as whole words, case-insensitively, with any whitespace between the words. */
    static Pattern wholeName(String name) {
        // For example, "  Ana  Ro " gives the words Ana and Ro; the pattern finds "ana ro" in "x,
        // ana ro" but not in "Ana Rosa", because a letter follows.
        String[] words = name.trim().split("\\s+");
        StringBuilder text = new StringBuilder("(?<![\\p{L}\\p{N}])");
        // Pattern.quote makes dots, brackets and other regex characters in names match literally.
        for (int word = 0; word < words.length; word++) text.append(word == 0 ? "" : "\\s+").append(Pattern.quote(words[word]));
        text.append("(?![\\p{L}\\p{N}])");
        return Pattern.compile(text.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    static LocalDate typedDay(String text) {
        if (text == null || text.isBlank()) return null;
        String trimmed = text.trim();
        // ISO text is tried first, then the d.M.yyyy form, and text that fits neither gives null.
        try { return LocalDate.parse(trimmed); } catch (DateTimeParseException ignored) {}
        try { return LocalDate.parse(trimmed, TYPED_DAY); } catch (DateTimeParseException ignored) {}
        return null;
    }

    /**
     * Blank or missing names are replaced by a fixed label.
     */
    private static String name(Open open) { return open.name() != null && !open.name().isBlank() ? open.name() : "\u0441\u043b\u0443\u0436\u0438\u0442\u0435\u043b"; }
    /**
     * With 6 names, the first 4 are joined by commas and a suffix with the count 2 is added; with
     * 4 or fewer there is no suffix.
     */
    private static String listed(List<String> names) { return String.join(", ", names.subList(0, Math.min(MAX_NAMES, names.size()))) + (names.size() > MAX_NAMES ? " \u0438 \u043e\u0449\u0435 " + (names.size() - MAX_NAMES) : ""); }
}
