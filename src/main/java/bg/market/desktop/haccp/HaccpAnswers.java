/*
 * Holds a site's food-safety (HACCP) system answers as a Jackson-bound data object, where each
 * public field maps to a JSON property of the same name. The top-level object and each nested row
 * type, except the two audit draft types, collect JSON properties they do not declare into a
 * private map, so those properties are written back on save. The copy and edited methods on the
 * row types build new rows and pass those maps through kept(), so a copy does not share the map
 * with its source. The agents(), zones() and abp() accessors prefer the structured fields and fall
 * back to parsing the older free-text fields with DASH and actionOf().
 */
package bg.market.desktop.haccp;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Попълнените отговори за ХАСАП системата на обекта. Непознатите полета от JSON се пазят в
 * {@link #other()} и се записват обратно непроменени.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class HaccpAnswers {

    public String objectType;
    public String objectName;
    public String objectAddress;
    public String registrationNumber;
    public String registrationDate;
    public String salesArea;
    public String storageArea;
    public String storageCapacity;
    public String hoursWeekdays;
    public String hoursSaturday;
    public String hoursSunday;
    public boolean distanceSelling;
    public boolean ownTransport;
    public String vehicles;
    public String operatorName;
    public String operatorEik;
    public String operatorAddress;
    public String managerName;
    public String preparedBy;
    public String objectTitle;
    /**
     * Boxed numbers stay null when the JSON lacks them, and null values are left out of the output
     * by the class-level NON_EMPTY rule.
     */
    public Integer systemYear;
    public Integer systemIssue;
    /** Ключ от {@link #EDITION_SCHEMES}: {@code "VERSION"} или {@code "ISSUE"}. */
    public String editionScheme;
    public String previousSystem;
    /**
     * Jackson builds the object with the no-arg constructor, so a file without this key keeps the
     * initial value true.
     */
    public boolean watermark = true;
    public String logoPng;
    public String lighting;
    public String ventilation;
    public String buildingSurfaces;
    public String odbhName;
    public String odbhAddress;
    public String odbhPhone;
    public String odbhEmail;
    public String contactPhone;
    public String contactEmail;
    public String premisesTenure;
    public String premisesOwner;
    public String wasteCollectionKind;
    /**
     * The initializer covers a missing key, but an explicit JSON null still sets this list to null
     * because it has no null handling, which is why has() checks for null.
     */
    public List<String> activities = new ArrayList<>();
    public List<String> foodGroups = new ArrayList<>();
    public String waterSource;
    public String waterOperator;
    public String sewage;
    public String wasteCollection;
    public boolean animalByProducts;
    public String animalByProductsCompany;
    public String usedOilCompany;
    public String responsibleByPosition;
    /**
     * A LinkedHashMap keeps the roles in the order they were read or inserted, so they are written
     * back in the same order.
     */
    public Map<String, String> responsibleByPositionByRole = new LinkedHashMap<>();
    public Integer ordersFirstNumber;
    public String ordersDate;
    public Integer trainingPlanYear;
    public List<TrainingTopic> trainingPlan = new ArrayList<>();
    public Integer trainingMinutes;
    public Integer trainingPeriodMonths;
    public Integer inductionMaxDays;
    public String pestCompany;
    public String pestContract;
    public String pestValidUntil;
    public String pestFrequency;
    // Текстови полета; структурираните им варианти са cleaningAgentRows и cleaningZones.
    public String cleaningAgents;
    public String cleaningSchedule;
    public String cleaningResponsible;
    public String workwear;
    public List<String> includedDocuments = new ArrayList<>();
    public Integer coldChecksPerDay;
    public Integer receptionTempChilledMax;
    public Integer receptionTempFrozenMax;
    public Integer calibrationMonths;
    public Integer reviewMonths;
    public Integer coreTempMin;
    public Integer grillTempMin;
    public String grillMinutes;
    public Integer fryTempMax;
    public String fryMinutes;
    public Integer fryOilTempMin;
    public Integer fryOilTempMax;
    public String fryDegreeAllowed;
    public Integer hotHoldMinTemp;
    public Integer hotHoldMaxHours;
    public Integer reheatTemp;
    public Integer saladShelfHours;
    public Integer saladTempMax;
    public String thawingMethod;
    public String internalAuditWindow;

    /**
     * Receives every JSON property without a matching field and emits them again at the same
     * level. It is private, so outside code reads it only through the read-only view from other().
     */
    @JsonAnySetter
    @JsonAnyGetter
    private Map<String, Object> other = new LinkedHashMap<>();

    /** Схеми за номериране на изданието: ключ → описание. */
    public static final Map<String, String> EDITION_SCHEMES;

    public String waterDisinfectant;
    public boolean reserveWater;
    public String reserveWaterWhere;
    public String wasteContainers;
    public String bioWasteBags;
    public String bioWasteCompany;
    public AbpContract abpContract;
    public String powerCompany;
    public String fridgeTechnician;
    public Integer powerOutageHoursChilled;
    public Integer powerOutageHoursFrozen;
    public Integer pestBaitPoints;
    public Integer pestInsectLamps;
    /**
     * There is no initializer, so a missing key leaves this null and makes agents() parse the text
     * field. An explicit null becomes an empty list.
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<CleaningAgent> cleaningAgentRows;
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<CleaningZone> cleaningZones;
    public Integer dishwashingWaterTemp;
    public String soapRefillTimes;
    public String workwearProvidedBy;
    public String workwearLaundry;
    public String occupationalMedicine;
    public String laboratory;
    public String swabsFrequency;
    public String auxiliaryMaterials;
    public String packagingSupplier;
    public Integer recordsRetentionYears;

    /** Действие на препарат: ключ → текст за документа. */
    public static final Map<String, String> AGENT_ACTIONS;

    /** Непознатите полета от JSON, само за четене. */
    public Map<String, Object> other() { return Collections.unmodifiableMap(other); }

    /** Отделно копие на непознатите полета; при null — празна карта. */
    static Map<String, Object> kept(Map<String, Object> other) {
        // The copy is a new map, so adding or removing keys on one row does not affect the other,
        // but the values inside are the same objects.
        return other == null ? new LinkedHashMap<>() : new LinkedHashMap<>(other);
    }

    /** Тема за обучение за един месец от годината. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class TrainingTopic {

        /**
         * Nothing here limits the range of this value.
         */
        public int month;
        public String topic;

        public TrainingTopic() { }

        public TrainingTopic(int month, String topic) {
            this.month = month;
            this.topic = topic;
        }

        @JsonAnySetter @JsonAnyGetter private Map<String, Object> other = new LinkedHashMap<>();

        public Map<String, Object> other() { return Collections.unmodifiableMap(other); }
    }

    /**
     * Matches with list equality, so the text must be identical, including case. A null list gives
     * false.
     */
    public boolean has(String activity) {
        return activities != null && activities.contains(activity);
    }

    /** Почистващ или дезинфекциращ препарат. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class CleaningAgent {

        public String name;
        /**
         * When parsed from text by parseAgents, this is DETERGENT, DISINFECTANT or null, never
         * COMBINED.
         */
        public String action;        // DETERGENT / DISINFECTANT / COMBINED
        public String concentration;
        public String exposure;
        public String purpose;
        public String antidote;

        public CleaningAgent() { }

        public CleaningAgent(String name, String action, String concentration, String exposure,
                             String purpose, String antidote) {
            this.name = name;
            this.action = action;
            this.concentration = concentration;
            this.exposure = exposure;
            this.purpose = purpose;
            this.antidote = antidote;
        }

        /** Копие заедно с непознатите полета. */
        public CleaningAgent copy() {
            // Passes the current values, so the result equals this row, including its unknown
            // fields.
            return edited(name, action, concentration, exposure, purpose, antidote);
        }

        /** Нов ред с дадените стойности; непознатите полета се пренасят. */
        public CleaningAgent edited(String name, String action, String concentration, String exposure,
                                    String purpose, String antidote) {
            CleaningAgent c = new CleaningAgent(name, action, concentration, exposure, purpose, antidote);
            // Takes the unknown fields from this row, not from the new values, so editing a row
            // never drops them.
            c.other = HaccpAnswers.kept(other);
            return c;
        }

        @JsonAnySetter @JsonAnyGetter private Map<String, Object> other = new LinkedHashMap<>();

        public Map<String, Object> other() { return Collections.unmodifiableMap(other); }
    }

    /** Зона от графика за почистване. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class CleaningZone {

        public String code;
        public String zone;
        public String frequency;
        public String extras;

        public CleaningZone() { }

        public CleaningZone(String code, String zone, String frequency, String extras) {
            this.code = code;
            this.zone = zone;
            this.frequency = frequency;
            this.extras = extras;
        }

        public CleaningZone copy() {
            // The code is not a parameter of edited(), which always reuses this row's code.
            return edited(zone, frequency, extras);
        }

        /** Нов ред с дадените стойности; кодът и непознатите полета се пренасят. */
        public CleaningZone edited(String zone, String frequency, String extras) {
            CleaningZone c = new CleaningZone(code, zone, frequency, extras);
            c.other = HaccpAnswers.kept(other);
            return c;
        }

        @JsonAnySetter @JsonAnyGetter private Map<String, Object> other = new LinkedHashMap<>();

        public Map<String, Object> other() { return Collections.unmodifiableMap(other); }
    }

    /** Договор с фирма за странични животински продукти. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class AbpContract {

        public String company;
        public String contractNumber;
        public String contractDate;
        public String validUntil;
        public String storage;
        public String pickupWindow;
        public String bagSpec;
        public Integer minKg;
        public String subcontractor;

        public AbpContract copy() {
            // Copies each field by hand, so a field added to this class has to be added here or
            // copies will lose it.
            AbpContract c = new AbpContract();
            c.company = company;
            c.contractNumber = contractNumber;
            c.contractDate = contractDate;
            c.validUntil = validUntil;
            c.storage = storage;
            c.pickupWindow = pickupWindow;
            c.bagSpec = bagSpec;
            c.minKg = minKg;
            c.subcontractor = subcontractor;
            c.other = HaccpAnswers.kept(other);
            return c;
        }

        @JsonAnySetter @JsonAnyGetter private Map<String, Object> other = new LinkedHashMap<>();

        public Map<String, Object> other() { return Collections.unmodifiableMap(other); }
    }

    /**
     * An explicit JSON null becomes an empty list, and an empty list is left out when writing.
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<Audit> audits = new ArrayList<>();

    /** Тире (-, – или —) с интервали от двете страни — разделител между частите на ред. */
    private static final Pattern DASH = Pattern.compile("\\s+[-–—]\\s+");

    static {
        // Insertion order is kept, so iteration lists VERSION before ISSUE and DETERGENT,
        // DISINFECTANT, COMBINED in that order.
        Map<String, String> schemes = new LinkedHashMap<>();
        schemes.put("VERSION", "Издание 1, Версия 1, 2, 3… (както в образеца)");
        schemes.put("ISSUE", "Издание 1, 2, 3…, Версия 1");
        EDITION_SCHEMES = Collections.unmodifiableMap(schemes);
        Map<String, String> actions = new LinkedHashMap<>();
        actions.put("DETERGENT", "миещо");
        actions.put("DISINFECTANT", "дезинфекциращо");
        actions.put("COMBINED", "миещо и дезинфекциращо");
        AGENT_ACTIONS = Collections.unmodifiableMap(actions);
    }

    /** Вътрешна проверка за дадена година. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class Audit {
        public int year;
        public String date;
        public boolean plan;
        public Integer edition;
        /**
         * Null lists from JSON become empty lists, so code reading an audit can iterate them
         * without a null check.
         */
        @JsonSetter(nulls = Nulls.AS_EMPTY) public List<AuditMember> team = new ArrayList<>();
        @JsonSetter(nulls = Nulls.AS_EMPTY) public List<AuditFinding> findings = new ArrayList<>();
        @JsonSetter(nulls = Nulls.AS_EMPTY) public List<String> signedBy = new ArrayList<>();
        @JsonAnySetter @JsonAnyGetter private Map<String, Object> other = new LinkedHashMap<>();
        public Map<String, Object> other() { return Collections.unmodifiableMap(other); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class AuditMember {
        public String name, position, role;
        public AuditMember() { }
        public AuditMember(String name, String position, String role) {
            this.name = name; this.position = position; this.role = role;
        }
        @JsonAnySetter @JsonAnyGetter private Map<String, Object> other = new LinkedHashMap<>();
        public Map<String, Object> other() { return Collections.unmodifiableMap(other); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class AuditFinding {
        public String section;
        public String text;
        public String result;
        public boolean checked;
        public String note;
        public String action;
        public AuditFinding() { }
        public AuditFinding(String section, String text, String result,
                            boolean checked, String note, String action) {
            this.section = section; this.text = text; this.result = result;
            this.checked = checked; this.note = note; this.action = action;
        }
        @JsonAnySetter @JsonAnyGetter private Map<String, Object> other = new LinkedHashMap<>();
        public Map<String, Object> other() { return Collections.unmodifiableMap(other); }
    }

    /** Незавършена проверка за дадена година. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class AuditDraft {
        /**
         * Unlike the other nested types, the draft has no map for unknown properties, and
         * ignoreUnknown discards them on read.
         */
        public int year;
        /**
         * Keyed by string, in insertion order. Nothing here restricts which keys are used.
         */
        public Map<String, AuditDraftItem> items = new LinkedHashMap<>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class AuditDraftItem {
        public boolean checked;
        public String note, action;
    }

    /** Препаратите: структурираните редове или, ако ги няма, разчетени от текстовото поле. */
    public List<CleaningAgent> agents() {
        // Returns the stored list itself, not a copy, so edits to the result change this object.
        // An explicit JSON null becomes an empty list, so an empty list does not fall back to the
        // text field. The field is written even when empty, so an empty list stays empty after a
        // save and reload.
        return cleaningAgentRows != null ? cleaningAgentRows : parseAgents(cleaningAgents);
    }

    /**
     * Зоните за почистване: структурираните редове или, ако ги няма, разчетени от текстовия график;
     * null, когато няма нищо.
     */
    public List<CleaningZone> zones() {
        // An empty list is returned as is, so clearing the structured rows is respected while the
        // object stays in memory. As in agents(), an empty list is also kept across a save and
        // reload.
        if (cleaningZones != null) return cleaningZones;
        // A null or blank schedule produces no rows, which is turned into null so callers can tell
        // that nothing is set. For example, "  " gives null rather than an empty list.
        List<CleaningZone> old = parseZones(cleaningSchedule);
        return old.isEmpty() ? null : old;
    }

    /** Договорът за странични животински продукти; при липса — само фирмата от старото поле. */
    public AbpContract abp() {
        // A stored contract is returned even if all its fields are empty.
        if (abpContract != null) return abpContract;
        if (animalByProductsCompany != null && !animalByProductsCompany.isBlank()) {
            // A new object is built on every call and is never stored, so changes to it are lost
            // unless it is assigned to abpContract.
            AbpContract c = new AbpContract();
            c.company = animalByProductsCompany.trim();
            return c;
        }
        return null;
    }

    // Ред от текстовото поле: „име — цел — концентрация“.
    static List<CleaningAgent> parseAgents(String text) {
        List<CleaningAgent> rows = new ArrayList<>();
        if (text == null) return rows;
        // Splits on any line-break sequence, so CRLF and LF text parse the same.
        for (String line : text.split("\\R")) {
            if (line.isBlank()) continue;
            // The limit of 3 keeps extra dashes in the last part, so "A — B — 2% — C" gives a
            // concentration of "2% — C".
            String[] parts = DASH.split(line.trim(), 3);
            String purpose = parts.length > 1 ? parts[1].trim() : null;
            // The action is guessed from the whole line, including the name and concentration. For
            // example, "Хлорин — дезинфекция на повърхности — 1%" gives name Хлорин, purpose
            // "дезинфекция на повърхности", concentration 1% and action DISINFECTANT, with
            // exposure and antidote left null.
            rows.add(new CleaningAgent(parts[0].trim(), actionOf(line),
                    parts.length > 2 ? parts[2].trim() : null, null, purpose, null));
        }
        return rows;
    }

    // Част от графика (по ред или „;“): „зона — честота — допълнително“; само честота — обща зона.
    static List<CleaningZone> parseZones(String text) {
        List<CleaningZone> rows = new ArrayList<>();
        if (text == null) return rows;
        // Line breaks and semicolons both separate entries. For example, "ежедневно; Под — два
        // пъти дневно" gives two rows.
        for (String part : text.split("\\R|;")) {
            if (part.isBlank()) continue;
            String[] parts = DASH.split(part.trim(), 3);
            // A part without a dash is treated as a frequency for the generic zone, so "ежедневно"
            // becomes the zone "Помещения и оборудване" with frequency "ежедневно". Parsed rows
            // always have a null code.
            if (parts.length == 1) {
                rows.add(new CleaningZone(null, "Помещения и оборудване", parts[0].trim(), null));
            } else {
                rows.add(new CleaningZone(null, parts[0].trim(), parts[1].trim(),
                        parts.length > 2 ? parts[2].trim() : null));
            }
        }
        return rows;
    }

    /**
     * Действието на препарата по думите в описанието: само дезинфекция — DISINFECTANT, само миене —
     * DETERGENT, двете или нито едно — null.
     */
    static String actionOf(String words) {
        // Lower-casing with the Bulgarian locale lets upper-case Cyrillic match the stems below.
        // The argument must not be null, and parseAgents always passes a non-null line.
        String w = words.toLowerCase(Locale.forLanguageTag("bg"));
        boolean disinfects = w.contains("дезинф");
        boolean washes = w.contains("миене") || w.contains("миещ") || w.contains("измив")
                || w.contains("сапун") || w.contains("перилн");
        // Both or neither stem gives null, so "миещо и дезинфекциращо" yields null, not COMBINED,
        // because it matches both "миещ" and "дезинф".
        return disinfects == washes ? null : disinfects ? "DISINFECTANT" : "DETERGENT";
    }
}
