package bg.market.desktop.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Food-safety journal DTOs. */
public final class FoodSafetyDtos {

    /**
     * Holder of nested records only; never instantiated.
     */
    private FoodSafetyDtos() {
    }

    /** Journal kinds, each with its display title. */
    public enum Kind {
        /**
         * The constant names are the wire and storage values; title is display text only.
         */
        TEMPERATURE("Температура на хладилните съоръжения"),
        INCOMING_CONTROL("Входящ контрол на доставките"),
        CLEANING("Почистване и дезинфекция"),
        UNFIT_FOOD("Негодни храни и храни с изтекъл срок"),
        STAFF_HEALTH("Лична хигиена и здравословно състояние на персонала"),
        TRAINING("Обучение на персонала по хигиена"),
        PEST_CONTROL("ДДД - дезинсекция, дератизация, дезинфекция"),
        TRACEABILITY("Проследимост"),
        /**
         * For user-defined journals that match no built-in kind.
         */
        CUSTOM("Друг дневник");

        public final String title;

        Kind(String title) {
            this.title = title;
        }

        /**
         * Returns null, never throws, for an unknown or null name, unlike valueOf. Callers must
         * handle null.
         */
        public static Kind known(String name) {
            for (Kind kind : values()) {
                if (kind.name().equals(name)) {
                    return kind;
                }
            }
            // Any string that is not a constant name, including titles and lowercase names, ends
            // up here.
            return null;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /** Wire values of {@link JournalField#type}. */
    public static final List<String> FIELD_TYPES =
            List.of("NUMBER", "TEXT", "BOOL", "DATE", "CHOICE", "PERSON");

    /**
     * One field of a journal's form.
     *
     * <p>{@code other} keeps any properties beyond this contract so they are
     * not dropped when the form is serialized again.
     */
    public record JournalField(String key, String label, String type,
                               boolean required, BigDecimal min, BigDecimal max,
                               String unit, List<String> choices,
                               List<String> deviationValues,
                               @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {
        /**
         * Normalizes every component, so equals and serialization see the same form whether or not
         * a property was sent.
         */
        public JournalField {
            // Removes null entries and makes the list immutable. A null list becomes empty, so
            // callers never null-check.
            choices = choices == null ? List.of() : choices.stream().filter(Objects::nonNull).toList();
            deviationValues = deviationValues == null ? List.of() :
                    deviationValues.stream().filter(Objects::nonNull).toList();
            // Copies and wraps the map, so later changes to the caller's map do not leak in. An
            // empty map becomes Map.of().
            other = other == null || other.isEmpty() ? Map.of()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(other));
        }

        /** Constructs a field without extra properties. */
        public JournalField(String key, String label, String type,
                            boolean required, BigDecimal min, BigDecimal max,
                            String unit, List<String> choices,
                            List<String> deviationValues) {
            // null goes through the canonical constructor and becomes an empty map.
            this(key, label, type, required, min, max, unit, choices, deviationValues, null);
        }

        /**
         * Jackson collects unknown JSON properties into other and writes them back flattened on
         * output. Because the map is unmodifiable, the setter path relies on Jackson building the
         * record through its constructor.
         */
        @JsonAnySetter
        @JsonAnyGetter
        public Map<String, Object> other() {
            return other;
        }
    }

    /**
     * A unit of measure with its allowed range.
     */
    public record JournalUnitDto(String name, BigDecimal minValue, BigDecimal maxValue) {
    }

    /**
     * One scheduled time of a journal and the days it applies to.
     */
    public record JournalScheduleDto(LocalTime time, List<DayOfWeek> days,
                                     List<String> otherDays, UUID id) {
        /**
         * Only otherDays is normalized. days may still be null, and a null days list makes nothing
         * apply.
         */
        public JournalScheduleDto {
            otherDays = otherDays == null ? List.of() : otherDays.stream()
                    .filter(Objects::nonNull).toList();
        }

        /**
         * A schedule with no extra days and no id yet, as for a new unsaved entry.
         */
        public JournalScheduleDto(LocalTime time, List<DayOfWeek> days) {
            this(time, days, List.of(), null);
        }
    }

    /** One value of a record, labelled for display and flagged when off-limits. */
    public record EntryValue(String key, String label, String value, boolean deviation) {
    }

    /**
     * One line of a delivery intake.
     */
    public record DeliveryGoods(String article, BigDecimal quantity,
                                String lot, LocalDate expiry, String storage) {

        /** Variant without storage. */
        public DeliveryGoods(String article, BigDecimal quantity,
                             String lot, LocalDate expiry) {
            this(article, quantity, lot, expiry, null);
        }
    }

    /** A later step of a record and when it is due. */
    public record LaterStepDue(String key, String label, String title,
                               LocalDateTime dueAt, boolean open, boolean due,
                               boolean done) {
    }

    /** A file attached to a journal or a record. */
    public record AttachmentResponse(UUID id, UUID journalId, UUID entryId,
                                     String fileName, String mediaType,
                                     long sizeBytes, String sha256,
                                     String title, LocalDate validUntil,
                                     Instant uploadedAt, String uploadedBy) {
    }

    /**
     * One scheduled occurrence of a journal for the day and its status.
     */
    public record Occurrence(LocalTime time, String status, UUID entryId,
                             Instant completedAt, String completedBy,
                             boolean deviation) {
    }

    /** One journal's day: its form, occurrences and entries. */
    public record JournalDay(UUID journalId, String name, String kind,
                             boolean active, boolean inTasks, boolean onDemand,
                             List<JournalField> form,
                             List<Occurrence> occurrences,
                             List<JournalEntryResponse> entries,
                             int unfilled,
                             int deviations) {
    }

    /** The status of all journals for one day. */
    public record DayStatus(LocalDate date, boolean today,
                            List<JournalDay> journals,
                            List<ArchiveResponse> archives) {
    }

    /**
     * version counts archives made for the same day. sizeBytes is an int, unlike the attachment's
     * long.
     */
    public record ArchiveResponse(UUID id, LocalDate archiveDate, int version,
                                  String fileName, int sizeBytes,
                                  String pdfSha256,
                                  String contentFingerprint, int entriesCount,
                                  int missedCount, int deviationsCount,
                                  String reason, Instant generatedAt,
                                  String generatedBy) {
    }

    /**
     * Result of creating an archive: whether it was created and a message.
     */
    public record ArchiveResult(boolean created, String message,
                                ArchiveResponse archive) {
    }
}
