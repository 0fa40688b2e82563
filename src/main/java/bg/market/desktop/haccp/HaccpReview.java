/*
 * Works out when the yearly review or internal audit of the self-control system is due and what
 * state it is in, and builds the protocol that records it. window() turns the configured day-month
 * range into dates for one year. status() picks which year's window applies on a given day and
 * matches it against the stored audits, and statusText() renders that state. checkList(),
 * recordRows(), contracts() and reasons() each produce rows that approve() assembles, in that
 * order, into one Audit, using ids that also key the user's draft ticks, notes and actions.
 * withAudit() merges the finished audit into the stored list.
 */
package bg.market.desktop.haccp;

import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.HaccpDtos;

import java.time.Instant;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Годишният преглед и вътрешният одит на системата за самоконтрол: прозорец
 * на срока, състояние, чеклисти, причини за извънреден преглед и протокол.
 */
public final class HaccpReview {

    /**
     * NONE means no audit is stored and no missed window counts. DUE covers the reminder month and
     * the window itself, and OVERDUE a missed window. DONE and UNAPPROVED come from a stored audit
     * and are split by unapproved().
     */
    public enum State { NONE, DUE, OVERDUE, DONE, UNAPPROVED }

    /**
     * Every Instant in this class is turned into a calendar date in this zone. An approval or
     * change shortly after local midnight therefore counts for the Sofia day, not the UTC one.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Parses and prints the window bounds. MonthDay has no year, so window() attaches one.
     */
    private static final DateTimeFormatter DAY_MONTH = DateTimeFormatter.ofPattern("dd.MM");

    /** Прозорецът по подразбиране - целият декември. */
    static final String DEFAULT_WINDOW = "01.12-31.12";

    public static final String AUDIT_TITLE = "Протокол от вътрешен одит на системата за самоконтрол";
    public static final String REVIEW_TITLE = "Годишен преглед на системата за самоконтрол";

    /**
     * from and to are the window bounds in the given year. amberFrom is one month before from and
     * marks where the reminder starts, e.g. 01.11 for the default December window.
     */
    public record Window(int year, LocalDate from, LocalDate to, LocalDate amberFrom) {
        /** Например "01.12-31.12.2026". */
        public String text() {
            // Only the end carries the year, since both bounds share it.
            return DAY_MONTH.format(from) + "-" + DAY.format(to);
        }
    }

    /**
     * audit is set only for DONE and UNAPPROVED and is null for the other states, so callers must
     * check the state before reading it.
     */
    public record Status(State state, Window window, HaccpAnswers.Audit audit) {
        public int year() {
            return window.year();
        }
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private HaccpReview() {
    }

    // ---- Прозорец ------------------------------------------------------------

    public static Window window(HaccpAnswers answers, int year) {
        // With no answers the December default is used; otherwise the profile value is used, and
        // it may be null.
        String raw = answers == null ? DEFAULT_WINDOW
                : HaccpLimits.value(answers, "internalAuditWindow");
        // A null value gives an empty array, so parts[0] below throws and falls into the default.
        // The same happens to a value without a dash, where parts[1] is missing, and to a
        // malformed day-month.
        String[] parts = raw == null ? new String[0] : raw.split("-");
        MonthDay from;
        MonthDay to;
        try {
            from = MonthDay.parse(parts[0].trim(), DAY_MONTH);
            to = MonthDay.parse(parts[1].trim(), DAY_MONTH);
        } catch (RuntimeException broken) {
            from = MonthDay.of(12, 1);
            to = MonthDay.of(12, 31);
        }
        // MonthDay.atYear moves 29.02 to 28.02 in a non-leap year, so a leap-day bound still
        // yields a valid date.
        LocalDate start = from.atYear(year);
        return new Window(year, start, to.atYear(year), start.minusMonths(1));
    }

    // ---- Състояние -----------------------------------------------------------

    /**
     * Състоянието към дата today: избира се прозорецът, чието подсещане вече е
     * започнало (от следващата година назад).
     */
    public static Status status(HaccpData data, LocalDate today) {
        HaccpAnswers answers = data.answers;
        // Tries next year's window first and steps back while today is still before that window's
        // reminder start. Example with the default window and today 10.11.2026: 2027's reminder
        // starts 01.11.2027, which is too late, and 2026's starts 01.11.2026, so 2026 is chosen.
        // On 15.01.2027 it steps back twice to 2026, whose window has already ended.
        Window chosen = window(answers, today.getYear() + 1);
        if (today.isBefore(chosen.amberFrom())) {
            chosen = window(answers, today.getYear());
            if (today.isBefore(chosen.amberFrom())) {
                chosen = window(answers, today.getYear() - 1);
            }
        }
        // Одит, направен по-рано за следващия прозорец, има предимство пред
        // този за избрания.
        for (Window r : List.of(next(chosen), chosen)) {
            HaccpAnswers.Audit audit = audit(answers, r.year());
            if (audit != null) {
                // The returned Status carries the window of the year whose audit was found, which
                // may be next(chosen) rather than chosen.
                return new Status(unapproved(data, audit) ? State.UNAPPROVED : State.DONE,
                        r, audit);
            }
        }
        // No audit exists for either year. After the window end the state is OVERDUE or NONE;
        // during the reminder month or inside the window it is DUE.
        if (today.isAfter(chosen.to())) {
            LocalDate first = firstApproval(data);
            // Пропуснат е само прозорец, започнал след първата утвърдена версия.
            boolean missed = chosen.year() >= FIRST_AUDIT_YEAR
                    && first != null && first.isBefore(chosen.from());
            // NONE also covers years before FIRST_AUDIT_YEAR and businesses with no approved
            // edition, where first is null. Example: first approval 20.12.2026, window
            // 01.12-31.12.2026, today 05.01.2027 gives NONE, since that approval was not before
            // 01.12.2026.
            return new Status(missed ? State.OVERDUE : State.NONE, chosen, null);
        }
        return new Status(State.DUE, chosen, null);
    }

    /** Напомнянето се показва само когато вече има версия на документа. */
    public static boolean dueShown(HaccpData data, Status status) {
        // A DUE state is computed but not shown while no edition exists, that is, while
        // lastEditionNumber is 0.
        return status.state() == State.DUE && data.lastEditionNumber() > 0;
    }

    /**
     * Одитът е неодобрен, ако няма версия или версията му е по-нова от
     * последната версия на документа.
     */
    public static boolean unapproved(HaccpData data, HaccpAnswers.Audit audit) {
        // Example: an audit saved with edition 3 while the last edition is 2 is UNAPPROVED, and it
        // becomes DONE once edition 3 exists. A null audit is never unapproved.
        return audit != null && (audit.edition == null
                || audit.edition > data.lastEditionNumber());
    }

    /**
     * За коя година се отваря одитът: годината на текущото състояние, а без
     * такова - следващата, ако прозорецът за тази година е минал.
     */
    public static int yearFor(HaccpData data, LocalDate today) {
        Status status = status(data, today);
        // Example: with state NONE for the 2026 window and today 15.01.2027, the 2027 window ends
        // 31.12.2027 and today is not after it, so 2027 is returned.
        return status.state() != State.NONE ? status.year()
                : today.isAfter(window(data.answers, today.getYear()).to())
                ? today.getYear() + 1 : today.getYear();
    }

    /** Одитът за годината - последният записан, ако има повече. */
    public static HaccpAnswers.Audit audit(HaccpAnswers answers, int year) {
        // reduce keeps the second of each pair, so the last matching entry in list order wins.
        // Null entries are skipped, and a missing list gives null.
        return answers == null || answers.audits == null ? null : answers.audits.stream()
                .filter(a -> a != null && a.year == year)
                .reduce((first, second) -> second)
                .orElse(null);
    }

    /** Датата на най-ранната утвърдена версия. */
    static LocalDate firstApproval(HaccpData data) {
        // Editions without approvedAt are ignored. The result is null when none is approved, which
        // status() treats as nothing missed.
        return data.editions.stream()
                .map(HaccpDtos.EditionResponse::approvedAt)
                .filter(Objects::nonNull)
                .map(instant -> instant.atZone(SOFIA).toLocalDate())
                .min(LocalDate::compareTo)
                .orElse(null);
    }

    // ---- Текстове ------------------------------------------------------------

    /** Текстът за състоянието на прегледа или одита. */
    public static String statusText(Status status, boolean plan, LocalDate today) {
        // Delegates with the default wording for the document version.
        return statusText(status, plan, today, EditionWords.VERSION);
    }

    /** Същото, с дадените думи за версията на документа. */
    public static String statusText(Status status, boolean plan, LocalDate today,
                                    EditionWords words) {
        // plan switches the wording between internal audit and yearly review; the texts for each
        // state otherwise match.
        String subject = plan ? "Вътрешният одит" : "Годишният преглед";
        return switch (status.state()) {
            // DONE shows the audit's stored date through day(), so an unreadable date is shown as
            // stored.
            case DONE -> subject + " за " + status.year() + " г. е утвърден на "
                    + day(status.audit().date) + ".";
            case UNAPPROVED -> subject + " за " + status.year() + " г. е записан, но "
                    + words.the() + " не е " + words.approved() + ".";
            case OVERDUE -> subject + " за " + status.year() + " г. не е направен - "
                    + "срокът беше " + status.window().text() + ".";
            // Before from the text says upcoming, and from from onward it says running.
            case DUE -> subject + " за " + status.year() + " г. "
                    + (today.isBefore(status.window().from()) ? "предстои" : "тече")
                    + ": " + status.window().text() + ".";
            // For NONE the window after the chosen one is named, because the chosen window has
            // passed or does not count.
            case NONE -> "Следващият "
                    + (plan ? "вътрешен одит" : "годишен преглед")
                    + ": " + next(status.window()).text() + ".";
        };
    }

    /** Датата на одита. */
    public static String statusDay(HaccpAnswers.Audit audit) {
        // audit must not be null here, while day() does handle a null date.
        return day(audit.date);
    }

    /**
     * Shifts every bound by one year. plusYears turns 29.02 into 28.02 when the target year is not
     * a leap year.
     */
    public static Window next(Window window) {
        return new Window(window.year() + 1, window.from().plusYears(1),
                window.to().plusYears(1), window.amberFrom().plusYears(1));
    }

    // ---- Чеклистите ----------------------------------------------------------

    public record Point(String id, String section, String text) {
    }

    /**
     * section holds one of the id constants below, and approve() copies it onto each finding.
     */
    public record Section(String section, String title, List<Point> points) {
    }

    /**
     * Section ids copied verbatim into each AuditFinding built by approve().
     */
    public static final String VALIDATION = "VALIDATION";
    public static final String AUDIT = "AUDIT";
    public static final String REVIEW = "REVIEW";
    public static final String PROGRAMMES = "PROGRAMMES";
    public static final String RECORDS = "RECORDS";
    public static final String CONTRACTS = "CONTRACTS";
    public static final String REASONS = "REASONS";

    /** Редовете от проверката на дневниците с еднозначни id-та. */
    public static List<Map.Entry<String, HaccpDtos.JournalCheckRow>>
            recordRows(HaccpDtos.JournalCheckResponse check) {
        // The ids built here are the keys approve() looks up in the draft, so the same check must
        // always produce the same ids.
        List<Map.Entry<String, HaccpDtos.JournalCheckRow>> rows = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // RECORDS_FAILED не е ред от дневник - отразява се само чрез recordsChecked.
        for (HaccpDtos.JournalCheckRow row : JournalCheckTexts.recordRows(check)) {
            if ("RECORDS_FAILED".equals(row.code())) {
                continue;
            }
            // Повтарящо се id получава пореден номер.
            String base = "R." + row.code() + "."
                    + (row.journalId() == null ? "" : row.journalId());
            String id = base;
            int n = 2;
            // seen.add returns false for an id already taken, so n climbs until a free suffix is
            // found.
            while (!seen.add(id)) {
                id = base + "." + n;
                n++;
            }
            rows.add(Map.entry(id, row));
        }
        return rows;
    }

    /** Колонка "Резултат" за ред от проверката на дневниците. */
    public static String recordResult(HaccpDtos.JournalCheckRow row) {
        // The level word alone forms the result column, and approve() stores it with ok false.
        return JournalCheckTexts.levelWord(row.level());
    }

    /**
     * Точките на чеклиста: при вътрешен одит - първите два раздела от
     * каталога, иначе - прегледът; накрая и в двата случая предпоставъчните
     * програми.
     */
    public static List<Section> checkList(boolean plan) {
        List<Section> out = new ArrayList<>();
        if (plan) {
            // Only the first two sections of the shipped catalog's verification part are used; if
            // the catalog has fewer, fewer sections are produced.
            List<HaccpCatalog.Section> groups = HaccpCatalog.shipped().verification().sections();
            String[] ids = {VALIDATION, AUDIT};
            String[] prefixes = {"I", "II"};
            for (int g = 0; g < 2 && g < groups.size(); g++) {
                HaccpCatalog.Section group = groups.get(g);
                List<Point> points = new ArrayList<>();
                for (int i = 0; i < group.items().size(); i++) {
                    // Point ids are I.n and II.n, numbered from 1 by position. approve() matches
                    // draft entries by these ids, so reordering catalog items moves saved ticks to
                    // other points.
                    points.add(new Point(prefixes[g] + "." + (i + 1), ids[g],
                            HaccpSystemContext.unhyphened(group.items().get(i))));
                }
                // "I.Проверка...:" -> "I. Проверка...".
                String heading = HaccpSystemContext.unhyphened(group.title()
                        .replaceFirst("^([IVX]+)\\.(?=\\S)", "$1. "))
                        .replaceAll(":\\s*$", "");
                // The section id, not the cleaned heading, is what approve() stores on each
                // finding.
                out.add(new Section(ids[g], heading, points));
            }
        } else {
            // The review has a fixed list S.1 to S.5 under the REVIEW id, and these ids key the
            // draft in the same way.
            out.add(new Section(REVIEW, "Преглед на системата за самоконтрол", List.of(
                    new Point("S.1", REVIEW, "Преглед на промените в системата за самоконтрол и "
                            + "причините за тези промени"),
                    new Point("S.2", REVIEW, "Преглед на протоколите от минали прегледи"),
                    new Point("S.3", REVIEW, "Преглед за информацията за оплаквания на консуматори"),
                    new Point("S.4", REVIEW, "Проверка дали дейностите по мониторинга, коригиращите "
                            + "действия, процедурите за документирането им и съхраняването им "
                            + "са подходящи и съответстващи на системата за самоконтрол"),
                    new Point("S.5", REVIEW, "Проверка дали при отклонения от установените граници "
                            + "засегнатият продукт е бил контролиран и дали са били предприети "
                            + "съответни коригиращи действия"))));
        }
        // PP.1 and PP.2 close both lists, so every checklist ends with the prerequisite
        // programmes.
        out.add(new Section(PROGRAMMES, "Предпоставъчни програми", List.of(
                new Point("PP.1", PROGRAMMES, "Преглед на предпоставъчните програми и свързаната "
                        + "с тях документация - констатирани пропуски или несъответствия"),
                new Point("PP.2", PROGRAMMES, "Преглед за изменения в изискванията, въведени "
                        + "чрез нов или актуализиран нормативен акт"))));
        return out;
    }

    /**
     * Texts shared with callers. approve() writes the same wording for the no-reasons line and for
     * the result of each reason.
     */
    public static final String REASONS_TITLE = "Причини за извънреден преглед";
    public static final String NO_REASONS = "Няма причини за извънреден преглед.";
    public static final String FOR_REVIEW = "за преглед";
    public static final String REASONS_CHECK_NOT_READ = "Проверката на дневниците "
            + "не е прочетена - причините от нея (групи храни, дейности, отклонения) "
            + "не са проверени";
    public static final String RECORDS_NOT_CHECKED = "Проверката на дневниците "
            + "по записите не е направена";
    public static final String REASONS_CHECK_NOT_MADE = "Проверката на дневниците "
            + "по записите не е направена - причините от нея (отклонения, инструктажи) "
            + "не са проверени";
    /**
     * Result texts for a checklist point, chosen by the draft tick.
     */
    public static final String CHECKED = "проверено";
    public static final String NOT_CHECKED = "не е проверено";
    /**
     * Result strings produced by contract(). contracts() and reasons() compare a result against
     * the expired wording literally, so the two must stay identical.
     */
    public static final String IN_TIME = "в срок";
    public static final String EXPIRED = "изтекъл";

    public static final String NO_DATE = "няма срок";
    /**
     * Result given to an expired optional document, which contracts() marks ok. Contract.note()
     * detects it by this exact string.
     */
    public static final String OPTIONAL_EXPIRED = "изтекъл - по желание";

    /** Първата година, за която одитът може да е пропуснат. */
    public static final int FIRST_AUDIT_YEAR = 2026;
    /**
     * Prefix of the document-row ids in contracts(), which builds them from the same literal.
     */
    public static final String DOCUMENT_PREFIX = "C.DOC.";

    /**
     * id keys the draft action in approve(). ok false marks an unmet row, including a row with no
     * date.
     */
    public record Contract(String id, String text, String result, boolean ok) {
        public boolean note() {
            return OPTIONAL_EXPIRED.equals(result);
        }
    }

    private static LocalDate later(LocalDate first, LocalDate second) {
        // Returns the later of two dates, treating null as absent; the result is null only when
        // both are.
        return first == null ? second : second == null ? first
                : first.isAfter(second) ? first : second;
    }

    private static String firm(String company) {
        // A blank company gives an empty suffix; otherwise the trimmed name is put in brackets.
        return company == null || company.isBlank() ? "" : " (" + company.trim() + ")";
    }

    /**
     * Договорите, документите със срок и здравните книжки с резултата им към
     * дата today.
     */
    public static List<Contract> contracts(HaccpData data, LocalDate today) {
        HaccpAnswers answers = data.answers;
        // The list order is pest, animal by-products, other documents, then health books, and it
        // becomes the order of the contract rows in the protocol.
        List<Contract> out = new ArrayList<>();
        // Срокът е по-късният от записания в профила и от качения документ.
        out.add(contract("C.PEST", "Договор за ДДД" + firm(answers.pestCompany),
                later(HaccpChecks.date(answers.pestValidUntil),
                        HaccpRequiredDocuments.validUntil(data, "PEST")), today, false));
        // The animal by-products contract is listed only when that activity is ticked. A missing
        // abp record still yields a row, without a date.
        if (answers.animalByProducts) {
            HaccpAnswers.AbpContract abp = answers.abp();
            out.add(contract("C.ABP", "Договор за СЖП"
                            + firm(abp == null ? null : abp.company),
                    later(abp == null ? null : HaccpChecks.date(abp.validUntil),
                            HaccpRequiredDocuments.validUntil(data, "ABP")), today, false));
        }
        // Останалите изтичащи документи - само тези с посочен срок.
        for (HaccpRequiredDocuments.Row row : HaccpRequiredDocuments.rows(data)) {
            // Skips documents without expiry, the two contracts already listed, and documents that
            // are not applicable or linked.
            if (!row.expires() || "PEST".equals(row.kind()) || "ABP".equals(row.kind())
                    || row.need() == HaccpRequiredDocuments.Need.NOT_APPLICABLE
                    || row.need() == HaccpRequiredDocuments.Need.LINKED) {
                continue;
            }
            LocalDate until = HaccpRequiredDocuments.validUntil(data, row.kind());
            // Unlike the two contracts, a document without a date is left out rather than reported
            // as missing.
            if (until == null) {
                continue;
            }
            Contract line = contract("C.DOC." + row.kind(), row.title(), until, today, false);
            // Изтекъл документ по желание е бележка, не неизпълнение.
            if (row.need() == HaccpRequiredDocuments.Need.OPTIONAL
                    && "изтекъл".equals(line.result())) {
                // The row stays in the list but counts as ok, with the result that Contract.note()
                // recognises.
                line = new Contract(line.id(), line.text() + " (по желание)",
                        OPTIONAL_EXPIRED, true);
            }
            out.add(line);
        }
        // Здравните книжки на активните служители, ако са видими.
        if (data.medicalVisible) {
            for (ExpenseDtos.EmployeeResponse employee : data.activeEmployees()) {
                HaccpDtos.PersonResponse record = data.person(employee.id());
                // Health books use the labelled wording. An employee without a person record or
                // without a date gets a row that is not ok.
                out.add(contract("C.HEALTH." + employee.id(),
                        "Здравна книжка - " + data.employeeName(employee.id()),
                        record == null ? null : record.medicalValidUntil(), today, true));
            }
        }
        return out;
    }

    private static Contract contract(String id, String name, LocalDate until,
                                     LocalDate today, boolean labelled) {
        if (until == null) {
            return new Contract(id, name + " - "
                    + (labelled ? "няма дата на валидност" : "не е посочен срок"), NO_DATE, false);
        }
        // A date equal to today still counts as in time; the document is expired from the next
        // day.
        boolean ok = !until.isBefore(today);
        return new Contract(id,
                name + " - " + (labelled
                        ? (ok ? "валидна до " : "изтекла на ")
                        : (ok ? "валиден до " : "изтекъл на ")) + DAY.format(until),
                ok ? "в срок" : "изтекъл", ok);
    }

    /** Причина за извънреден преглед: от кога е и дали се откроява. */
    public record Reason(String id, String text, LocalDate since, boolean red) {
    }

    /** Кодовете от проверката на дневниците, които сами са причина за преглед. */
    static final List<String> LEGAL_REASONS =
            List.of("NOTIFY_FOOD_GROUPS", "NOTIFY_VEHICLES",
                    "REGISTER_ACTIVITY", "REGISTER_ADDRESS");

    /** Колко имена се изброяват в причината за нови служители. */
    static final int MAX_NAMES = 4;

    /** Най-дългият текст на бележка или действие. */
    public static final int MAX_TEXT = 500;

    /**
     * Collects reasons for an extraordinary review in six fixed groups. Each group adds zero or
     * more Reason rows, and none of them stops the others.
     */
    public static List<Reason> reasons(HaccpData data, LocalDate today) {
        List<Reason> out = new ArrayList<>();
        EditionWords words = EditionWords.of(data.answers);
        int edition = data.lastEditionNumber();
        // approved is null when there is no edition or the latest one is not approved, and this
        // skips the new-employee reason.
        Instant approved = data.latestEdition()
                .map(HaccpDtos.EditionResponse::approvedAt).orElse(null);
        // (1) Неутвърдени промени след последната версия.
        if (edition > 0 && data.pendingChanges) {
            // The last change date becomes the reason's since, and it appears in the text when
            // known.
            LocalDate last = data.lastChangeAt == null ? null
                    : data.lastChangeAt.atZone(SOFIA).toLocalDate();
            out.add(new Reason("X.CHANGES",
                    "Системата е променена след " + words.one() + " " + edition
                            + (last == null ? "" : " (последна промяна на "
                            + DAY.format(last) + ")")
                            + " - промените в профила, помещенията, оборудването или "
                            + "персонала още не са утвърдени.",
                    last, false));
        }
        // (2) Кодовете от проверката на дневниците, които сами са причина.
        List<HaccpDtos.JournalCheckRow> rows =
                data.journalCheck == null ? List.of() : data.journalCheck.rows();
        // Iterating LEGAL_REASONS rather than the rows groups the reasons by code in this list's
        // order. Each matching row adds its own red reason.
        for (String code : LEGAL_REASONS) {
            rows.stream().filter(r -> code.equals(r.code()))
                    .forEach(r -> out.add(new Reason("X." + code,
                            sentence(JournalCheckTexts.title(r)), null, true)));
        }
        // (3) Нови служители след последната утвърдена версия - един общ ред.
        if (edition > 0 && approved != null) {
            newEmployees(out, data, approved, words, edition);
        }
        // (4) Просрочен начален инструктаж - причина от деня след срока.
        List<HaccpInduction.Open> late = HaccpInduction.open(data, today).stream()
                .filter(HaccpInduction.Open::late).toList();
        if (!late.isEmpty()) {
            out.add(new Reason("X.INDUCTION_LATE", HaccpInduction.lateText(late),
                    late.get(0).deadline().plusDays(1), false));
        }
        // (5) Изтекъл договор за ДДД.
        for (Contract c : contracts(data, today)) {
            // The date shown and since come from the profile field alone. Without that date no
            // reason is added, even if the contract row is expired.
            LocalDate until = HaccpChecks.date(data.answers.pestValidUntil);
            if ("C.PEST".equals(c.id()) && "изтекъл".equals(c.result()) && until != null) {
                out.add(new Reason("X.PEST_CONTRACT",
                        "Договорът за ДДД" + firm(data.answers.pestCompany)
                                + " е изтекъл на " + DAY.format(until) + ".",
                        until.plusDays(1), true));
            }
        }
        // (6) Повтарящи се отклонения.
        rows.stream().filter(r -> "REPEATED_DEVIATIONS".equals(r.code()))
                .forEach(r -> out.add(new Reason("X.REPEATED_DEVIATIONS",
                sentence(JournalCheckTexts.title(r)), null, false)));
        return out;
    }

    /** Причината за служители, добавени след утвърждаването на последната версия. */
    private static void newEmployees(List<Reason> out, HaccpData data, Instant approved,
                              EditionWords words, int edition) {
        // names collects one entry per new employee. first ends up as the earliest add date and
        // becomes since.
        List<String> names = new ArrayList<>();
        LocalDate first = null;
        boolean unbriefed = false;
        for (ExpenseDtos.EmployeeResponse e : data.activeEmployees()) {
            // Employees created before the approval instant, or with no creation time, are
            // skipped. One created at the exact approval instant counts as new.
            if (e.createdAt() == null || e.createdAt().isBefore(approved)) {
                continue;
            }
            LocalDate added = e.createdAt().atZone(SOFIA).toLocalDate();
            // Датата на назначаване, ако е известна, иначе - на добавяне в програмата.
            HaccpDtos.PersonResponse person = data.person(e.id());
            // An employee is briefed once a person record with an induction date exists. A single
            // unbriefed employee is enough to append the induction rule.
            boolean briefed = person != null && person.inductionDate() != null;
            unbriefed |= !briefed;
            String when = person != null && person.hiredOn() != null
                    ? "назначаване на " + DAY.format(person.hiredOn())
                    : "в програмата от " + DAY.format(added);
            names.add(data.employeeName(e.id()) + " ("
                    + when + (briefed ? "" : ", без начален инструктаж") + ")");
            first = first == null || added.isBefore(first) ? added : first;
        }
        if (names.isEmpty()) {
            return;
        }
        // Example: with six names and MAX_NAMES 4, the first four are shown, followed by и още 2.
        int shown = Math.min(MAX_NAMES, names.size());
        String list = String.join(", ", names.subList(0, shown))
                + (names.size() > shown ? " и още " + (names.size() - shown) : "");
        out.add(new Reason("X.NEW_EMPLOYEES",
                (names.size() == 1 ? "Нов служител" : "Нови служители") + " след " + words.one() + " " + edition + ": "
                        + list + "." + (unbriefed ? " Началният инструктаж се "
                        + "провежда до " + HaccpInduction.days(data.answers)
                        + " дни от постъпването (ПП 07)." : ""),
                first, false));
    }

    /** Защо причините не са проверени, или null, ако проверката е направена. */
    public static String reasonsNotChecked(HaccpData data) {
        // With no check loaded at all, the not-read text is returned. A loaded check without
        // successful record checking gets the not-made text.
        if (data.journalCheck == null) {
            return REASONS_CHECK_NOT_READ;
        }
        return recordsChecked(data.journalCheck)
                ? null : REASONS_CHECK_NOT_MADE;
    }

    /** Текстът без крайни интервали и с точка накрая. */
    private static String sentence(String text) {
        // null becomes empty, and empty text gets no period.
        String trimmed = text == null ? "" : text.trim();
        return trimmed.isEmpty() || trimmed.endsWith(".") ? trimmed : trimmed + ".";
    }

    // ---- Одитният протокол ---------------------------------------------------

    /**
     * Одитният екип по роли. Без такъв - отговорникът по безопасност на храните
     * (само при вътрешен одит), а накрая управителят.
     */
    public static List<HaccpAnswers.AuditMember> team(HaccpData data, boolean plan) {
        // seen keeps an employee who holds both roles from appearing twice, and the label of the
        // first role found is kept.
        List<HaccpAnswers.AuditMember> out = new ArrayList<>();
        Set<UUID> seen = new LinkedHashSet<>();
        for (String role : plan ? List.of("TEAM_LEAD", "TEAM") : List.of("FS_LEAD", "FS_DEPUTY")) {
            for (ExpenseDtos.EmployeeResponse e : data.withRole(role)) {
                if (seen.add(e.id())) {
                    out.add(new HaccpAnswers.AuditMember(data.employeeName(e.id()),
                            data.positionOf(e.id()), HaccpCodes.label(HaccpCodes.ROLES, role)));
                }
            }
        }
        // Fallback for the internal audit only: the food safety lead alone.
        if (out.isEmpty() && plan) {
            for (ExpenseDtos.EmployeeResponse e : data.withRole("FS_LEAD")) {
                out.add(new HaccpAnswers.AuditMember(data.employeeName(e.id()),
                        data.positionOf(e.id()), HaccpCodes.label(HaccpCodes.ROLES, "FS_LEAD")));
            }
        }
        // Last fallback in both modes is the manager's name from the profile, with position
        // Управител and no role label. If that name is blank too, an empty list is returned.
        if (out.isEmpty() && data.answers.managerName != null && !data.answers.managerName.isBlank()) {
            out.add(new HaccpAnswers.AuditMember(data.answers.managerName.trim(), "Управител", null));
        }
        return out;
    }

    /** Дали проверката на дневниците по записите е направена без грешка. */
    public static boolean recordsChecked(HaccpDtos.JournalCheckResponse check) {
        // The flag must be exactly TRUE, so a null flag fails, and no RECORDS_FAILED row may
        // appear among the record rows.
        return check != null && Boolean.TRUE.equals(check.recordsChecked())
                && JournalCheckTexts.recordRows(check).stream()
                .noneMatch(row -> "RECORDS_FAILED".equals(row.code()));
    }

    /** Съставя одита за годината от чеклиста, проверката, договорите и причините. */
    public static HaccpAnswers.Audit approve(HaccpData data, LocalDate today, int year,
                                             int edition, HaccpAnswers.AuditDraft draft) {
        // The plan flag comes from the current activities, not from the caller, so the audit's
        // checklist matches the current profile.
        boolean plan = HaccpCodes.plan(data.answers.activities);
        HaccpAnswers.Audit audit = new HaccpAnswers.Audit();
        // A draft for another year, or one without items, is ignored, and every point then starts
        // unticked with no notes.
        Map<String, HaccpAnswers.AuditDraftItem> items =
                draft == null || draft.year != year || draft.items == null ? Map.of() : draft.items;
        audit.year = year;
        // Stored as ISO yyyy-MM-dd through LocalDate.toString; day() reformats it for display.
        audit.date = today.toString();
        audit.plan = plan;
        // The edition passed in decides, through unapproved(), whether this audit counts as DONE.
        audit.edition = edition;
        audit.team = team(data, plan);
        // Every team member is listed as a signer, by name.
        audit.signedBy = audit.team.stream().map(m -> m.name).toList();
        // Findings are added in a fixed order: checklist, missing records check, journal rows,
        // contracts, then reasons.
        for (Section section : checkList(plan)) {
            for (Point point : section.points()) {
                HaccpAnswers.AuditDraftItem d = items.get(point.id());
                // A point counts as checked only with an explicit tick. Note and action are
                // trimmed and capped by trimmed().
                boolean checked = d != null && d.checked;
                audit.findings.add(new HaccpAnswers.AuditFinding(section.section(),
                        point.text(), checked ? CHECKED : NOT_CHECKED, checked,
                        trimmed(d == null ? null : d.note),
                        trimmed(d == null ? null : d.action)));
            }
        }
        // Липсващата проверка на дневниците е отделен ред в протокола.
        if (!recordsChecked(data.journalCheck)) {
            audit.findings.add(new HaccpAnswers.AuditFinding(RECORDS,
                    "Проверката на дневниците по записите не е направена",
                    NOT_CHECKED, false, null, null));
        }
        // Journal rows take only the action from the draft, keyed by the ids from recordRows(),
        // and they never count as ok.
        for (Map.Entry<String, HaccpDtos.JournalCheckRow> entry : recordRows(data.journalCheck)) {
            HaccpAnswers.AuditDraftItem d = items.get(entry.getKey());
            audit.findings.add(new HaccpAnswers.AuditFinding(RECORDS,
                    JournalCheckTexts.title(entry.getValue()),
                    recordResult(entry.getValue()), false, null,
                    trimmed(d == null ? null : d.action)));
        }
        for (Contract pick : contracts(data, today)) {
            // Contract rows keep their own ok and result. The draft supplies only an action, keyed
            // by the contract id.
            HaccpAnswers.AuditDraftItem d = items.get(pick.id());
            audit.findings.add(new HaccpAnswers.AuditFinding(CONTRACTS, pick.text(),
                    pick.result(), pick.ok(), null,
                    trimmed(d == null ? null : d.action)));
        }
        List<Reason> reasons = reasons(data, today);
        // Без проверка на дневниците не може да се каже, че няма причини.
        String notChecked = reasonsNotChecked(data);
        // When the check is missing, the not-checked row replaces the no-reasons line, and any
        // reasons found are still listed after it.
        if (notChecked != null) {
            audit.findings.add(new HaccpAnswers.AuditFinding(REASONS, notChecked,
                    NOT_CHECKED, false, null, null));
        } else if (reasons.isEmpty()) {
            audit.findings.add(new HaccpAnswers.AuditFinding(REASONS,
                    "Няма причини за извънреден преглед.", null, false, null, null));
        }
        for (Reason reason : reasons) {
            audit.findings.add(new HaccpAnswers.AuditFinding(REASONS,
                    reason.text(), "за преглед", false, null, null));
        }
        return audit;
    }

    private static String trimmed(String text) {
        // Blank text becomes null. Longer text is trimmed and cut to MAX_TEXT characters; for
        // example, 620 characters keep the first 500.
        return text == null || text.isBlank() ? null
                : text.trim().length() > MAX_TEXT ? text.trim().substring(0, MAX_TEXT) : text.trim();
    }

    /** Одитите, в които новият замества този за същата година, подредени по година. */
    public static List<HaccpAnswers.Audit> withAudit(List<HaccpAnswers.Audit> audits,
                                                     HaccpAnswers.Audit audit) {
        List<HaccpAnswers.Audit> out = new ArrayList<>();
        // Null entries and the earlier audit for the same year are dropped. The incoming list is
        // not changed, and a new list is returned.
        for (HaccpAnswers.Audit kept : audits == null ? List.<HaccpAnswers.Audit>of() : audits) {
            if (kept != null && kept.year != audit.year) {
                out.add(kept);
            }
        }
        out.add(audit);
        // Sorted by ascending year.
        out.sort(Comparator.comparingInt(a -> a.year));
        return out;
    }

    /** Кратко описание на одита с годината му. */
    public static String reason(HaccpAnswers.Audit audit) {
        // plan picks the wording, as in title().
        return (audit.plan ? "Вътрешен одит на системата за самоконтрол"
                : "Годишен преглед на системата за самоконтрол") + " за " + audit.year + " г.";
    }

    /** Заглавието на протокола. */
    public static String title(HaccpAnswers.Audit audit) {
        // These are the same strings as AUDIT_TITLE and REVIEW_TITLE.
        return audit.plan
                ? "Протокол от вътрешен одит на системата за самоконтрол"
                : "Годишен преглед на системата за самоконтрол";
    }

    /** Името на файла на протокола. */
    public static String fileName(HaccpAnswers.Audit audit) {
        // The year is appended after a dash, giving the title, then " - ", then the year.
        return title(audit) + " - " + audit.year;
    }

    static String day(String date) {
        LocalDate parsed = HaccpChecks.date(date);
        // A date that HaccpChecks.date can read is shown as dd.MM.yyyy. Otherwise the raw text is
        // shown, or an empty string for null.
        return parsed == null ? date == null ? "" : date : DAY.format(parsed);
    }
}
