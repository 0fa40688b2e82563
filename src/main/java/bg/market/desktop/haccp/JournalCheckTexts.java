/*
 * Turns a journal-check result into the words and marks the journals step shows. The server's
 * counts of serious, legal and warning findings feed a summary, a one-line status and the step
 * mark. Its rows are split by whether they came from records, and each row gets an icon, a level
 * word and a title. Times are shown in HaccpDocuments.SOFIA as "днес" or a date, followed by the
 * hour. Several methods accept a null check, but summary does not.
 */
package bg.market.desktop.haccp;

import bg.market.desktop.dto.HaccpDtos;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** The words of the journal check: summary, marks, row texts and dates. */
public final class JournalCheckTexts {

    private JournalCheckTexts() {}

    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    /** A row that informs and asks for nothing. */
    public static boolean note(HaccpDtos.JournalCheckRow row) {
        // A null level compares unequal, so that row is not a note.
        return "INFO".equals(row.level());
    }

    /** The count of things to fix: serious, legal and warnings. */
    public static int toFix(HaccpDtos.JournalCheckResponse check) {
        // INFO rows have no count here, so notes never add to the number to fix.
        return check == null ? 0 : check.serious() + check.legal() + check.warnings();
    }

    /** The mark of the journals step. */
    public static HaccpChecks.Mark mark(HaccpDtos.JournalCheckResponse check) {
        if (check == null) return HaccpChecks.Mark.NONE;
        // DONE needs both zero findings and known activities. Zero findings with unknown
        // activities give PARTIAL.
        return toFix(check) == 0 && check.activitiesKnown() ? HaccpChecks.Mark.DONE : HaccpChecks.Mark.PARTIAL;
    }

    public static String summary(HaccpDtos.JournalCheckResponse check) {
        // The check must not be null here. Only the empty count string switches to the all-clear
        // sentence.
        String counts = counts(check.serious(), check.legal(), check.warnings());
        String head = counts.isEmpty() ? "Дневниците отговарят на дейностите на обекта." : "За поправка: " + counts + ".";
        return check.activitiesKnown() ? head
                : head + " Дейностите на обекта не са отбелязани - проверени са само общите изисквания.";
    }

    /** The line over the day journals; the top item is added when there is one. */
    public static String todayLine(HaccpDtos.JournalCheckStatus status) {
        String counts = counts(status.serious(), status.legal(), status.warnings());
        String line = "Проверка на дневниците: " + (counts.isEmpty() ? "всичко е наред" : counts);
        // A null or blank top item just closes the line with a period. Otherwise the trimmed item
        // follows " - ".
        return status.top() == null || status.top().isBlank() ? line + "." : line + " - " + status.top().trim();
    }

    /** The line is shown once the system is saved. */
    public static boolean todayLineShown(HaccpDtos.JournalCheckStatus status) {
        return status != null && status.profileSaved();
    }

    /**
     * Each nonzero count gets the singular or plural word. For example, 1, 0, 3 gives "1 сериозно
     * несъответствие, 3 препоръки". When all three are zero or less the result is empty, and
     * callers test for that.
     */
    private static String counts(int serious, int legal, int warnings) {
        List<String> parts = new ArrayList<>();
        if (serious > 0) parts.add(serious + (serious == 1 ? " сериозно несъответствие" : " сериозни несъответствия"));
        if (legal > 0) parts.add(legal + (legal == 1 ? " законово изискване" : " законови изисквания"));
        if (warnings > 0) parts.add(warnings + (warnings == 1 ? " препоръка" : " препоръки"));
        return String.join(", ", parts);
    }

    public static String checkedAt(Instant at, LocalDate today) {
        return at == null ? "" : "проверено " + when(at, today);
    }

    public static String recordsCheckedOn(Instant at, LocalDate today) {
        return at == null ? "записите още не са проверени" : "записите - към " + when(at, today);
    }

    private static String when(Instant at, LocalDate today) {
        ZonedDateTime t = at.atZone(HaccpDocuments.SOFIA);
        // The day is compared after converting to the zone, so today must be a date in that zone.
        // An instant just after midnight there already counts as the new day.
        return (t.toLocalDate().equals(today) ? "днес" : "на " + HaccpDocuments.DAY.format(t)) + " в " + HH_MM.format(t);
    }

    /** The rows measured against the journals' settings. */
    public static List<HaccpDtos.JournalCheckRow> definitionRows(HaccpDtos.JournalCheckResponse check) {
        // This and recordRows split the rows on fromRecords, so together they hold every row once.
        return check == null ? List.of() : check.rows().stream().filter(r -> !r.fromRecords()).toList();
    }

    /** The rows measured against what the journals hold. */
    public static List<HaccpDtos.JournalCheckRow> recordRows(HaccpDtos.JournalCheckResponse check) {
        return check == null ? List.of() : check.rows().stream().filter(HaccpDtos.JournalCheckRow::fromRecords).toList();
    }

    public static String recordsEmpty(HaccpDtos.JournalCheckResponse check) {
        // recordsChecked has three states. Null means the server does not check records. True
        // means the records were checked and nothing was found. False means the records are not
        // checked yet.
        if (check == null || check.recordsChecked() == null) return "Сървърът още не проверява записите в дневниците.";
        return check.recordsChecked() ? "По записите няма забележки."
                : "Записите още не са проверени - натисни „Провери отново“.";
    }

    /** Which edition the check measured against. */
    public static String planNote(Integer edition, EditionWords words) {
        // With no edition, the words for the approved edition fill the sentence. Otherwise the
        // edition number is cited.
        return edition == null
                ? "Проверката е по записаните отговори - още няма " + words.approved() + " " + words.one() + "."
                : "Проверката е по " + words.one() + " " + edition + " на системата за самоконтрол.";
    }

    public static String icon(String level) {
        // A null level is mapped to "" so the switch does not throw. Any unknown level falls to
        // the warning icon, and likewise to "препоръка" below.
        return switch (level == null ? "" : level) {
            case "SERIOUS" -> "✖";
            case "LEGAL" -> "§";
            case "INFO" -> "ℹ";
            default -> "!";
        };
    }

    public static String levelWord(String level) {
        return switch (level == null ? "" : level) {
            case "SERIOUS" -> "сериозно несъответствие";
            case "LEGAL" -> "законово изискване";
            case "INFO" -> "бележка";
            default -> "препоръка";
        };
    }

    public static String tooltip(HaccpDtos.JournalCheckRow row) {
        return EditionWords.capital(levelWord(row.level()));
    }

    /** The row's title, with its journal when it names one. */
    public static String title(HaccpDtos.JournalCheckRow row) {
        String title = row.title() == null ? "" : row.title().trim();
        // The journal prefix is skipped when the name is null or blank, or when the untrimmed name
        // already appears in the title. The prefix itself uses the trimmed name.
        return row.journalName() == null || row.journalName().isBlank() || title.contains(row.journalName())
                ? title : "„" + row.journalName().trim() + "“: " + title;
    }

    /** The step a row points to, or null for one this version does not know. */
    public static HaccpChecks.Step stepOf(String step) {
        // Steps are matched by exact enum name. A null or unknown name gives null, and the caller
        // must handle that.
        for (HaccpChecks.Step s : HaccpChecks.Step.values()) if (s.name().equals(step)) return s;
        return null;
    }
}
