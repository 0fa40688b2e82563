package bg.market.desktop.ui;

import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.JournalResponse;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;
import java.util.UUID;

/**
 * Values for the journal editor when a journal carries kinds, field types or schedule days
 * this build does not know. Such values are passed through exactly as stored.
 */
final class JournalEditorValues {

    static final String KEPT_NOTE = "от по-нова версия на програмата - пази се, както е";
    static final String KEPT_NOTE_MANY = "от по-нова версия на програмата - пазят се, както са";

    private JournalEditorValues() {
    }

    /** The kind code the record carries — {@code kind_code} preferred, {@code kind} as fallback. */
    static String storedKind(JournalResponse reading) {
        if (reading == null) return null;
        // A blank kindCode falls back to kind, which may itself be null or blank.
        return reading.kindCode() != null && !reading.kindCode().isBlank()
                ? reading.kindCode() : reading.kind();
    }

    /**
     * The note to put in the field label, or {@code null} when the kind is empty or one this
     * build already knows.
     */
    static String newerKind(String stored) {
        if (stored == null || stored.isBlank()) return null;
        return FoodSafetyDtos.Kind.known(stored) == null
                ? stored.trim() + " - вид от по-нова версия на програмата, пази се, както е"
                : null;
    }

    /**
     * What Save will send for {@code kind}.
     *
     * <p>An unchanged kind goes back as it was stored, so a kind this build has no enum constant
     * for survives untouched. A changed kind goes through the enum, with
     * {@link FoodSafetyDtos.Kind#CUSTOM} when nothing was picked.</p>
     */
    static String kindToSend(String stored, FoodSafetyDtos.Kind picked) {
        if (stored != null && !stored.isBlank()
                && (picked == null || picked == FoodSafetyDtos.Kind.known(stored))) {
            return stored;
        }
        // With no stored kind and no pick, CUSTOM is sent.
        return (picked != null ? picked : FoodSafetyDtos.Kind.CUSTOM).name();
    }

    /**
     * Can this build offer this field's type for editing? A missing field or type counts as
     * editable.
     */
    static boolean editable(FoodSafetyDtos.JournalField read) {
        return read == null || read.type() == null
                || FoodSafetyDtos.FIELD_TYPES.contains(read.type());
    }

    /** The note for a type this build does not have. */
    static String newerType(FoodSafetyDtos.JournalField read) {
        return "по-нов вид: " + read.type();
    }

    /**
     * One sentence naming the fields this build cannot edit, or {@code null} when every field
     * is understood.
     */
    static String newerFieldsNote(List<FoodSafetyDtos.JournalField> fields) {
        // Labels are quoted in Bulgarian „…“ marks; a null list counts as having no newer fields.
        List<String> names = fields == null ? List.<String>of() : fields.stream()
                .filter(f -> !JournalEditorValues.editable(f))
                .map(f -> "„" + f.label() + "“")
                .toList();
        if (names.isEmpty()) return null;
        if (names.size() == 1) {
            return "Полето " + names.get(0) + " е от по-нова версия на програмата - пази се, "
                    + "както е, и се променя на каса с по-новата версия.";
        }
        return "Полетата " + String.join(", ", names) + " са от по-нова версия на програмата - "
                + "пазят се, както са, и се променят на каса с по-новата версия.";
    }

    /**
     * The field Save stores: a field of an unknown type is returned unchanged; otherwise it is
     * built from the form's values, keeping the read field's key and other data.
     */
    static FoodSafetyDtos.JournalField field(FoodSafetyDtos.JournalField read, String label,
                                             String type, boolean required, BigDecimal min, BigDecimal max,
                                             String unit, List<String> options,
                                             List<String> deviationValues) {
        // A field of an unknown type is returned as the same object, and the form's edits to it
        // are ignored.
        if (!editable(read)) return read;
        return new FoodSafetyDtos.JournalField(read == null ? null : read.key(),
                label, type, required, min, max, unit, options, deviationValues,
                read == null ? null : read.other());
    }

    /**
     * The note for schedule days {@code read} carries that this build does not understand, or
     * {@code null} when there are none.
     */
    static String newerDays(FoodSafetyDtos.JournalScheduleDto read) {
        // Assumes otherDays() is never null once read is present.
        if (read == null || read.otherDays().isEmpty()) return null;
        return "+ " + String.join(", ", read.otherDays()) + " ("
                + (read.otherDays().size() == 1 ? KEPT_NOTE : KEPT_NOTE_MANY) + ")";
    }

    /**
     * The {@link FoodSafetyDtos.JournalScheduleDto} Save stores for this line: the read row's id
     * and unknown days are kept, and a new row gets a fresh id.
     */
    static FoodSafetyDtos.JournalScheduleDto time(FoodSafetyDtos.JournalScheduleDto read,
                                                  LocalTime at, List<DayOfWeek> known) {
        // A row read with no id gets a fresh one as well, so every saved row has an id.
        UUID id = read != null && read.id() != null ? read.id() : UUID.randomUUID();
        return new FoodSafetyDtos.JournalScheduleDto(at, known,
                read == null ? List.<String>of() : read.otherDays(), id);
    }

}
