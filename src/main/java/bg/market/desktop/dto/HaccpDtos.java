package bg.market.desktop.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * DTOs for the HACCP self-check screen.
 */
public final class HaccpDtos {
    /**
     * Holder of nested records only; the private constructor keeps it from being instantiated.
     */
    private HaccpDtos() {
    }

    // -- Questionnaire answers -------------------------------------------------
    //
    // {@code answers} is the raw answer bundle, sent as a plain object rather
    // than a typed per-question field.

    public record ProfileResponse(JsonNode answers, Instant updatedAt, String updatedBy) {
    }

    /**
     * Typed as Object rather than JsonNode so any serialisable answer bundle can be sent as it is.
     */
    public record ProfileRequest(Object answers) {
    }

    // -- Edition history -------------------------------------------------------

    /**
     * One approved edition, with the documents it covers, the date it takes
     * effect from and the documents it invalidates.
     */
    public record EditionResponse(UUID id, int edition, Instant approvedAt, String approvedBy, String reason,
            List<String> documents, LocalDate effectiveFrom, List<String> invalidated,
            UUID declarationFile, LocalDate declarationSignedAt) {

        /** Normalise null lists to empty. */
        public EditionResponse {
            // Null lists become List.of(), which is immutable; a non-null list is kept as passed,
            // not copied.
            documents = documents == null ? List.of() : documents;
            invalidated = invalidated == null ? List.of() : invalidated;
        }

        public EditionResponse(UUID id, int edition, Instant approvedAt, String approvedBy, String reason,
                List<String> documents) {
            // Delegates with invalidated as List.of() but documents passed through, so a null
            // documents list is still normalised by the compact constructor.
            this(id, edition, approvedAt, approvedBy, reason, documents, null, List.of(), null, null);
        }

        /**
         * The date the edition applies from: the effective date when there is
         * one, otherwise the day of approval in Sofia time, or null if neither.
         */
        public LocalDate validFrom() {
            // The effective date wins even when it is earlier than approval; the fallback uses the
            // Sofia zone, so an approval at 22:30 UTC on 31 March counts as 1 April.
            return effectiveFrom != null ? effectiveFrom
                    : approvedAt == null ? null : approvedAt.atZone(java.time.ZoneId.of("Europe/Sofia")).toLocalDate();
        }
    }

    public record EditionRequest(String reason, List<String> documents, LocalDate effectiveFrom,
            List<String> invalidated) {
        /** No effective date, nothing invalidated. */
        public EditionRequest(String reason, List<String> documents) {
            // Passing null for invalidated is fine here because the canonical constructor of this
            // record does no normalising; the receiver sees null, not an empty list.
            this(reason, documents, null, null);
        }
    }

    // -- People ----------------------------------------------------------------

    /**
     * HACCP data about an employee. {@code employeeId} identifies the person.
     */
    public record PersonResponse(UUID employeeId, String position, boolean handlesUnpacked, List<String> roles,
            String medicalDocKind, LocalDate medicalValidUntil, LocalDate inductionDate, LocalDate lastTrainingDate,
            Instant updatedAt, String updatedBy, String homeAddress, String phone, String skills, LocalDate hiredOn) {
        /** Normalise a null role list to empty. */
        public PersonResponse {
            // Only roles is normalised; every other field, including the dates, may stay null.
            roles = roles == null ? List.of() : roles;
        }

        /** Without the hire date. */
        public PersonResponse(UUID employeeId, String position, boolean handlesUnpacked, List<String> roles,
                String medicalDocKind, LocalDate medicalValidUntil, LocalDate inductionDate, LocalDate lastTrainingDate,
                Instant updatedAt, String updatedBy, String homeAddress, String phone, String skills) {
            // Older eleven-argument callers get a null hire date.
            this(employeeId, position, handlesUnpacked, roles, medicalDocKind, medicalValidUntil, inductionDate,
                    lastTrainingDate, updatedAt, updatedBy, homeAddress, phone, skills, null);
        }

        /** Without address, phone, skills and hire date. */
        public PersonResponse(UUID employeeId, String position, boolean handlesUnpacked, List<String> roles,
                String medicalDocKind, LocalDate medicalValidUntil, LocalDate inductionDate, LocalDate lastTrainingDate,
                Instant updatedAt, String updatedBy) {
            // Delegates straight to the canonical constructor, so roles is still normalised on
            // this path.
            this(employeeId, position, handlesUnpacked, roles, medicalDocKind, medicalValidUntil, inductionDate,
                    lastTrainingDate, updatedAt, updatedBy, null, null, null, null);
        }
    }

    public record PersonRequest(String position, boolean handlesUnpacked, List<String> roles, String medicalDocKind,
            LocalDate medicalValidUntil, LocalDate inductionDate, LocalDate lastTrainingDate,
            String homeAddress, String phone, String skills, LocalDate hiredOn) {
        /** Without the hire date. */
        public PersonRequest(String position, boolean handlesUnpacked, List<String> roles, String medicalDocKind,
                LocalDate medicalValidUntil, LocalDate inductionDate, LocalDate lastTrainingDate, String homeAddress,
                String phone, String skills) {
            this(position, handlesUnpacked, roles, medicalDocKind, medicalValidUntil, inductionDate, lastTrainingDate,
                    homeAddress, phone, skills, null);
        }

        /** The seven-field shape, without address, phone, skills and hire date. */
        public PersonRequest(String position, boolean handlesUnpacked, List<String> roles, String medicalDocKind,
                LocalDate medicalValidUntil, LocalDate inductionDate, LocalDate lastTrainingDate) {
            // All four later fields are sent as null, not as empty strings.
            this(position, handlesUnpacked, roles, medicalDocKind, medicalValidUntil, inductionDate, lastTrainingDate,
                    null, null, null, null);
        }
    }

    /**
     * A briefing: who attended, on which date, and whether it was the initial one.
     */
    public record BriefingRequest(List<UUID> employeeIds, LocalDate date, boolean initial) {
    }

    // -- Rooms and equipment ---------------------------------------------------

    public record RoomDto(UUID id, String name, String purpose, BigDecimal areaM2,
            String surfaces, Integer handSinks, Integer toolSinks, String note) {
    }

    /**
     * quantity/purpose may be null.
     */
    public record EquipmentDto(UUID id, String kind, String name, UUID roomId,
            LocalDate lastCheck, String note, Integer quantity, String purpose) {
        /** The six-field shape, without quantity and purpose. */
        public EquipmentDto(UUID id, String kind, String name, UUID roomId,
                LocalDate lastCheck, String note) {
            // Quantity and purpose stay null rather than zero or empty, so callers must null-check
            // them.
            this(id, kind, name, roomId, lastCheck, note, null, null);
        }
    }

    // -- Products and hazard analysis ------------------------------------------

    public record ProductDto(UUID id, String name, String process, String characteristics,
            String useText, String packaging, String storageConditions, String shelfLife,
            String labelling, String specialRequirements, List<String> allergens,
            List<String> allergensModule) {
        public ProductDto {
            // Unlike the other records, these lists are defensively copied: later changes to the
            // caller's list do not show here, and List.copyOf throws on a null element.
            allergens = allergens == null ? List.of() : List.copyOf(allergens);
            allergensModule = allergensModule == null ? List.of() : List.copyOf(allergensModule);
        }
    }

    /**
     * One hazard analysis row. {@code id}, {@code updatedAt} and
     * {@code updatedBy} are null on rows that have not been saved yet.
     */
    public record HazardRowDto(UUID id, String product, String step, String hazard,
            String likelihood, String severity, String control,
            String outcome, String ccpNo, String reasoning, Boolean enabled,
            String origin, Instant updatedAt, String updatedBy) {

        /** An unsaved row: no id and no audit fields. */
        public HazardRowDto(String product, String step, String hazard, String likelihood,
                String severity, String control, String outcome, String ccpNo, String reasoning,
                boolean enabled, String origin) {
            // The primitive boolean is boxed into enabled, so rows built here never have a null
            // enabled.
            this(null, product, step, hazard, likelihood, severity, control, outcome, ccpNo,
                    reasoning, enabled, origin, null, null);
        }

        /** A null {@link #enabled} counts as switched on. */
        public boolean switchedOn() {
            // Only an explicit false switches a row off; rows stored before the flag existed
            // arrive as null and stay on.
            return enabled == null || enabled;
        }

        /**
         * Whether this row has the given product, step and hazard.
         */
        public boolean sameKey(String product, String step, String hazard) {
            // Objects.equals makes two null parts match each other, so rows with a missing step
            // still compare equal.
            return java.util.Objects.equals(this.product, product)
                    && java.util.Objects.equals(this.step, step)
                    && java.util.Objects.equals(this.hazard, hazard);
        }
    }

    public record ColdUnitDto(UUID journalId, String unitName, UUID roomId, String purpose,
            String thermometer, LocalDate thermometerChecked, String note) {
    }

    public record FoodGroupMapDto(UUID articleGroupId, String foodGroup) {
    }

    /**
     * An entry of the supplier list. {@code contractRef} may be null.
     */
    public record SupplierResponse(UUID partnerId, boolean approved, List<String> foodGroups, String note,
            Instant approvedAt, String approvedBy, String contractRef) {
        public SupplierResponse {
            // Only foodGroups is normalised; contractRef and the approval fields may be null.
            foodGroups = foodGroups == null ? List.of() : foodGroups;
        }

        /** Without the contract reference. */
        public SupplierResponse(UUID partnerId, boolean approved, List<String> foodGroups, String note,
                Instant approvedAt, String approvedBy) {
            this(partnerId, approved, foodGroups, note, approvedAt, approvedBy, null);
        }
    }

    public record SupplierRequest(boolean approved, List<String> foodGroups, String note, String contractRef) {
        public SupplierRequest(boolean approved, List<String> foodGroups, String note) {
            // A request without a contract reference sends null for it.
            this(approved, foodGroups, note, null);
        }
    }

    /**
     * Everything the self-check panel needs in one round trip.
     */
    public record SystemResponse(ProfileResponse profile, List<EditionResponse> editions,
            boolean pendingChanges, Instant lastChangeAt, List<PersonResponse> people,
            List<RoomDto> rooms, List<EquipmentDto> equipment, List<ColdUnitDto> coldUnits,
            List<FoodGroupMapDto> foodGroupMap, List<SupplierResponse> suppliers,
            boolean medicalVisible, Boolean approvesEditions,
            List<ProductDto> products, List<HazardRowDto> hazardRows) {
        /**
         * Normalise every nullable list to empty so the screen never branches
         * on null.
         */
        public SystemResponse {
            // Every list field is replaced when null; profile, lastChangeAt and approvesEditions
            // are left as they arrive.
            products = products == null ? List.of() : products;
            hazardRows = hazardRows == null ? List.of() : hazardRows;
            editions = editions == null ? List.of() : editions;
            people = people == null ? List.of() : people;
            rooms = rooms == null ? List.of() : rooms;
            equipment = equipment == null ? List.of() : equipment;
            coldUnits = coldUnits == null ? List.of() : coldUnits;
            foodGroupMap = foodGroupMap == null ? List.of() : foodGroupMap;
            suppliers = suppliers == null ? List.of() : suppliers;
        }

        /**
         * Nothing to show yet: an empty profile, empty lists and no flags set.
         */
        public static SystemResponse empty() {
            // Profile is a non-null record with all-null fields, so callers can read
            // profile().answers() without a null check on profile.
            return new SystemResponse(new ProfileResponse(null, null, null), List.of(),
                    false, null, List.of(), List.of(), List.of(), List.of(), List.of(),
                    List.of(), false, null, List.of(), List.of());
        }
    }

    // -- Journal checks --------------------------------------------------------

    /** The result of checking the journals: counts by level and the rows found. */
    public record JournalCheckResponse(Instant checkedAt, boolean activitiesKnown, Integer edition,
            int serious, int legal, int warnings, List<JournalCheckRow> rows, Boolean recordsChecked) {
        public JournalCheckResponse {
            // Only rows is normalised; edition and recordsChecked are boxed and may be null.
            rows = rows == null ? List.of() : rows;
        }

        /** Without the records-checked flag. */
        public JournalCheckResponse(Instant checkedAt, boolean activitiesKnown, Integer edition,
                int serious, int legal, int warnings, List<JournalCheckRow> rows) {
            // recordsChecked stays null, which is distinct from false.
            this(checkedAt, activitiesKnown, edition, serious, legal, warnings, rows, null);
        }
    }

    public record JournalCheckRow(String code, String level, String title, String why,
            UUID journalId, String journalName, String step, boolean journals, JournalCheckFix fix,
            String source) {
        /** Source of a row measured against what the journal actually holds. */
        public static final String RECORDS = "RECORDS";

        /** Without a source. */
        public JournalCheckRow(String code, String level, String title, String why,
                UUID journalId, String journalName, String step, boolean journals, JournalCheckFix fix) {
            this(code, level, title, why, journalId, journalName, step, journals, fix, null);
        }

        /** True when this row was measured against records. */
        public boolean fromRecords() {
            // Constant-first equals, so a null source gives false instead of throwing.
            return RECORDS.equals(source);
        }
    }

    public record JournalCheckFix(String id, String label, String confirm) {
    }

    public record JournalFixRequest(String fixId) {
    }

    public record JournalFixResponse(String message, JournalCheckResponse check) {
    }

    /**
     * The check result across all journals, with {@code top} as the one
     * sentence to show.
     */
    public record JournalCheckStatus(Instant checkedAt, boolean activitiesKnown, int serious, int legal,
            int warnings, String top, boolean profileSaved, List<JournalCheckRow> records,
            List<JournalCheckRow> reminders, ReviewFacts review) {
        public JournalCheckStatus {
            records = records == null ? List.of() : records;
            reminders = reminders == null ? List.of() : reminders;
        }

        /** Without records, reminders and review facts. */
        public JournalCheckStatus(Instant checkedAt, boolean activitiesKnown,
                int serious, int legal, int warnings, String top, boolean profileSaved) {
            // Chains through the eight-argument constructor, which supplies empty reminders and a
            // null review.
            this(checkedAt, activitiesKnown, serious, legal, warnings, top, profileSaved, List.of());
        }

        /** Without reminders and review facts. */
        public JournalCheckStatus(Instant checkedAt, boolean activitiesKnown,
                int serious, int legal, int warnings, String top, boolean profileSaved,
                List<JournalCheckRow> records) {
            // Review facts stay null; callers must check review() before use.
            this(checkedAt, activitiesKnown, serious, legal, warnings, top, profileSaved, records,
                    List.of(), null);
        }
    }

    /** Facts needed for the review beyond the findings themselves. */
    public record ReviewFacts(JsonNode answers, Integer edition, Instant firstApprovedAt,
            List<DocumentFact> documents, List<HireFact> hires) {
        /** Without documents and hires. */
        public ReviewFacts(JsonNode answers, Integer edition, Instant firstApprovedAt) {
            // Documents and hires stay null here; this record does no normalising.
            this(answers, edition, firstApprovedAt, null, null);
        }

        /** Without hires. */
        public ReviewFacts(JsonNode answers, Integer edition, Instant firstApprovedAt,
                List<DocumentFact> documents) {
            this(answers, edition, firstApprovedAt, documents, null);
        }
    }

    /**
     * An employee's hire date together with the induction date.
     */
    public record HireFact(UUID employeeId, LocalDate hiredOn, LocalDate inductionDate) {
    }

    /** One uploaded document, by kind and validity. */
    public record DocumentFact(String kind, LocalDate validUntil) {
    }

    // -- Uploaded documents ----------------------------------------------------

    /**
     * One uploaded document. {@link #filePath()} is relative to the server base.
     */
    public record DocumentResponse(UUID id, String kind, String title, String fileName, String mediaType,
            long sizeBytes, LocalDate issuedOn, LocalDate validUntil, String note,
            Instant uploadedAt, String uploadedBy, String source, UUID journalId,
            String sha256, String message) {
        /** A document uploaded to the HACCP documents. */
        public static final String HACCP = "HACCP";
        /** A document attached to a journal. */
        public static final String JOURNAL = "JOURNAL";

        /** Without checksum and message. */
        public DocumentResponse(UUID id, String kind, String title, String fileName,
                String mediaType, long sizeBytes, LocalDate issuedOn, LocalDate validUntil,
                String note, Instant uploadedAt, String uploadedBy, String source, UUID journalId) {
            this(id, kind, title, fileName, mediaType, sizeBytes, issuedOn, validUntil,
                    note, uploadedAt, uploadedBy, source, journalId, null, null);
        }

        /** Relative to the server base; journal documents are served as journal attachments. */
        public String filePath() {
            // Any source other than JOURNAL, including null, is treated as a HACCP document; the
            // path embeds the id, so a null id gives a path ending in "null".
            return JOURNAL.equals(source)
                    ? "/api/journals/attachments/" + id
                    : "/api/haccp/documents/" + id + "/file";
        }

        /** True when this document is attached to a journal. */
        public boolean fromJournal() {
            // Null source returns false.
            return JOURNAL.equals(source);
        }
    }
}
