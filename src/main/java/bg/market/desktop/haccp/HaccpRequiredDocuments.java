/*
 * Lists the papers an object is asked to keep, sets how much each one is needed from the object's
 * answers, and matches the object's attached copies to them. The path runs from rows, which starts
 * from the fixed catalogue and changes only the need, to the per-row status, which collects the
 * copies whose kind matches the row and takes their latest validity date. A state and a display
 * text come out of that. The rows keep the catalogue order, and missing keeps only the required
 * rows that have no copy.
 */
package bg.market.desktop.haccp;

import bg.market.desktop.dto.HaccpDtos;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** The copies an inspector of the food agency asks for, and which of them the object holds. */
public final class HaccpRequiredDocuments {

    private HaccpRequiredDocuments() {}

    /** How much an object needs a copy. */
    public enum Need { REQUIRED, OPTIONAL, NOT_APPLICABLE, LINKED }

    /**
     * The state the per-row status gives a row, together with its display text.
     */
    public enum State { ATTACHED, EXPIRED, MISSING, OPTIONAL_MISSING, LINKED, NOT_APPLICABLE }

    /**
     * @param linked the step that keeps this paper instead of an attached copy, or null
     */
    public record Row(String kind, String title, String why, Need need, boolean expires, boolean several,
                      HaccpChecks.Step linked) {
        public boolean required() { return need == Need.REQUIRED; }

        /**
         * Records are immutable, so ROWS is never changed. Each call to rows starts again from the
         * catalogue needs.
         */
        Row with(Need need) { return new Row(kind, title, why, need, expires, several, linked); }
    }

    /** A row, the copies filed under it and what they amount to. */
    public record Status(Row row, State state, List<HaccpDtos.DocumentResponse> files, LocalDate validUntil,
                         String text) {}

    /**
     * The kind is the key that copies are matched on through DocumentResponse.kind. This order is
     * the order of OVERVIEW and of every status list. The needs here are the defaults before the
     * answers are applied.
     */
    private static final List<Row> ROWS = List.of(
            new Row("REGISTRATION", "Удостоверение за регистрация на обекта",
                    "По чл. 26 от Закона за храните - първото, което инспекторът иска.", Need.REQUIRED, false, false, null),
            new Row("PREMISES", "Документ за ползване на помещението",
                    "Нотариален акт, договор за наем или за безвъзмездно ползване.", Need.REQUIRED, false, false, null),
            new Row("PEST", "Договор за ДДД",
                    "Дезинсекция, дератизация и дезинфекция от регистрирана фирма.", Need.REQUIRED, true, false, null),
            new Row("WATER", "Протокол от изследване на водата",
                    "При собствен водоизточник - изследване от акредитирана лаборатория.", Need.REQUIRED, true, true, null),
            new Row("SEPTIC", "Договор за изпразване на септичната яма", null, Need.REQUIRED, true, false, null),
            new Row("WASTE", "Договор за извозване на отпадъците",
                    "При общинско сметосъбиране - документ от общината, ако има.", Need.REQUIRED, true, false, null),
            new Row("ABP", "Договор за странични животински продукти",
                    "С обект, регистриран за събиране на СЖП.", Need.REQUIRED, true, false, null),
            new Row("OIL", "Договор за отпадъчно олио", null, Need.OPTIONAL, true, false, null),
            new Row("MEDICAL", "Здравни книжки на персонала",
                    "Водят се при всеки служител в стъпка „Персонал“.", Need.LINKED, false, true, HaccpChecks.Step.STAFF),
            new Row("TRAINING", "Удостоверения за обучение по хигиена и HACCP", null, Need.OPTIONAL, false, true, null),
            new Row("CALIBRATION", "Протоколи от проверка на термометрите", null, Need.OPTIONAL, true, true, null));

    /** One line per paper, for the opening page. */
    public static final List<String> OVERVIEW = ROWS.stream()
            .map(r -> r.title() + (r.why() == null ? "" : " - " + r.why())).toList();

    /** The rows with the need the object's answers give them. */
    public static List<Row> rows(HaccpData data) {
        HaccpAnswers a = data.answers;
        // Waste oil counts only when grill, fryer or cooking is ticked.
        boolean oil = a.has("GRILL") || a.has("FRYER") || a.has("COOKING");
        return ROWS.stream().map(r -> switch (r.kind()) {
            // A null or different water source fails the equals test and gives NOT_APPLICABLE.
            // Only "OWN" keeps the row required.
            case "WATER" -> "OWN".equals(a.waterSource) ? r : r.with(Need.NOT_APPLICABLE);
            case "SEPTIC" -> "SEPTIC".equals(a.sewage) ? r : r.with(Need.NOT_APPLICABLE);
            // Without a contracted firm the paper is still listed, but it becomes optional and
            // never shows as missing.
            case "WASTE" -> "FIRM".equals(a.wasteCollectionKind) ? r : r.with(Need.OPTIONAL);
            case "ABP" -> a.animalByProducts ? r : r.with(Need.NOT_APPLICABLE);
            case "OIL" -> oil ? r : r.with(Need.NOT_APPLICABLE);
            default -> r;
        }).toList();
    }

    public static List<Status> status(HaccpData data, LocalDate today) {
        return rows(data).stream().map(r -> status(r, data, today)).toList();
    }

    /**
     * NOT_APPLICABLE and LINKED are checked before the copies, so they win even when copies are
     * attached. The files are still carried along for display.
     */
    private static Status status(Row row, HaccpData data, LocalDate today) {
        List<HaccpDtos.DocumentResponse> files = data.documents.stream()
                .filter(d -> row.kind().equals(d.kind())).toList();
        // This is computed before any branch, so NOT_APPLICABLE and LINKED rows carry the date
        // too. The missing branches report null instead.
        LocalDate until = validUntil(data, row.kind());
        if (row.need() == Need.NOT_APPLICABLE) return new Status(row, State.NOT_APPLICABLE, files, until, "не се отнася за обекта");
        if (row.need() == Need.LINKED) {
            // Each LINKED row in ROWS names a step, so linked() is not null here.
            return new Status(row, State.LINKED, files, until, "води се в стъпка „" + row.linked().heading() + "“");
        }
        if (files.isEmpty()) {
            // An empty required row is MISSING. An empty optional row is OPTIONAL_MISSING, so
            // missing leaves it out.
            return row.required() ? new Status(row, State.MISSING, files, null, "липсва")
                    : new Status(row, State.OPTIONAL_MISSING, files, null, "няма - по желание");
        }
        // isBefore is strict, so a copy valid until today still counts as attached. A row that
        // does not expire is never EXPIRED, whatever date its copies carry.
        if (row.expires() && until != null && until.isBefore(today)) {
            return new Status(row, State.EXPIRED, files, until, "изтекъл на " + HaccpDocuments.DAY.format(until));
        }
        return new Status(row, State.ATTACHED, files, until,
                row.expires() && until != null ? "прикачен, валиден до " + HaccpDocuments.DAY.format(until) : "прикачен");
    }

    /** The required papers with no copy; nothing while the copies are not read. */
    public static List<Status> missing(HaccpData data, LocalDate today) {
        // Until the copies have been read, an empty list keeps every required row from being
        // reported as missing.
        if (!data.documentsReady) return List.of();
        return status(data, today).stream().filter(s -> s.state() == State.MISSING).toList();
    }

    public static String missingText(Row row) {
        return "Няма копие: " + row.title() + ".";
    }

    /** The latest validity among the copies of a kind, or null. */
    public static LocalDate validUntil(HaccpData data, String kind) {
        // The latest date among all copies of the kind decides. One lapsed copy and one current
        // copy give the current date. Copies with no date are skipped. If none has a date the
        // result is null, and then the row is never EXPIRED and reads plain "прикачен".
        return data.documents.stream().filter(d -> kind.equals(d.kind()))
                .map(HaccpDtos.DocumentResponse::validUntil).filter(Objects::nonNull)
                .max(Comparator.naturalOrder()).orElse(null);
    }
}
