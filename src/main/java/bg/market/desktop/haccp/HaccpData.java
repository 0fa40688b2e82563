package bg.market.desktop.haccp;

import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.CompanyProfileResponse;
import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.dto.JournalResponse;
import bg.market.desktop.dto.LocationDtos;
import bg.market.desktop.dto.PartnerResponse;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.Collator;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Everything the HACCP wizard and its checks read, held in one place so they all see the same picture.
 */
public final class HaccpData {

    // --- Questionnaire ---------------------------------------------------------------------
    public HaccpAnswers answers = new HaccpAnswers();
    /** The questionnaire as last saved, as raw JSON; null when not available. */
    public ObjectNode savedAnswers;

    // --- Company profile and editions --------------------------------------------------------
    public List<HaccpDtos.EditionResponse> editions = new ArrayList<>();
    /** Changes exist that the latest edition does not include (see {@link #isDraft()}). */
    public boolean pendingChanges;
    public Instant lastChangeAt;
    public Instant profileUpdatedAt;
    public String profileUpdatedBy;
    public List<HaccpDtos.PersonResponse> people = new ArrayList<>();
    public List<HaccpDtos.RoomDto> rooms = new ArrayList<>();
    public List<HaccpDtos.EquipmentDto> equipment = new ArrayList<>();
    public List<HaccpDtos.ColdUnitDto> coldUnits = new ArrayList<>();
    public List<HaccpDtos.FoodGroupMapDto> foodGroupMap = new ArrayList<>();
    public List<HaccpDtos.SupplierResponse> supplierMarks = new ArrayList<>();
    public List<HaccpDtos.ProductDto> products = new ArrayList<>();
    public List<HaccpDtos.HazardRowDto> hazardRows = new ArrayList<>();
    public boolean medicalVisible;
    public boolean serverReady;
    public boolean approvesEditions = true;
    public HaccpDtos.JournalCheckResponse journalCheck;

    public List<HaccpDtos.DocumentResponse> documents = new ArrayList<>();
    /** Whether the document list was loaded; when it was not, {@link #documentsError} says why. */
    public boolean documentsReady;
    public String documentsError;
    /** Whether {@link #journalCheck} has been filled in. */
    public boolean journalCheckReady;

    // --- Document data -----------------------------------------------------------------------
    public CompanyProfileResponse company;
    public List<LocationDtos.LocationResponse> locations = List.of();
    public List<ExpenseDtos.EmployeeResponse> employees = List.of();
    public List<JournalResponse> journals = List.of();
    public List<PartnerResponse> suppliers = List.of();
    public List<ArticleGroupResponse> articleGroups = List.of();

    /** Pest-control summary; may be null. */
    public PestInfo pest;

    /** Each employee's initial briefing. */
    public List<HaccpInduction.Briefing> initialBriefings = List.of();

    public Optional<HaccpDtos.EditionResponse> latestEdition() {
        // Picks the highest edition number, not the last one in the list; an empty list gives an
        // empty Optional.
        return editions.stream().max((a, b) -> Integer.compare(a.edition(), b.edition()));
    }

    public int lastEditionNumber() {
        // With no editions this is 0, so the next edition is number 1.
        return latestEdition().map(HaccpDtos.EditionResponse::edition).orElse(0);
    }

    /**
     * True when no edition exists yet, or when {@link #pendingChanges} says the latest edition is out of date.
     */
    public boolean isDraft() {
        return latestEdition().isEmpty() || pendingChanges;
    }

    /**
     * The answered system year; otherwise the year of the first edition's day, and failing that the year
     * of {@code today}.
     */
    public int systemYear(LocalDate today) {
        if (answers.systemYear != null) return answers.systemYear;
        LocalDate first = HaccpPrefill.editionDay(this, 1);
        // Only reached when no year was answered; with no first edition day either, the year of
        // today is used.
        return (first != null ? first : today).getYear();
    }

    /** Active staff sorted by name, so the responsible-people combos do not jump around. */
    public List<ExpenseDtos.EmployeeResponse> activeEmployees() {
        // Collator for Bulgarian so Cyrillic names sort alphabetically instead of by raw char
        // code.
        Collator byName = Collator.getInstance(Locale.forLanguageTag("bg-BG"));
        return employees.stream()
                .filter(ExpenseDtos.EmployeeResponse::active)
                .sorted((a, b) -> byName.compare(String.valueOf(a.fullName()), String.valueOf(b.fullName())))
                .toList();
    }

    public HaccpDtos.PersonResponse person(UUID employeeId) {
        // Returns null when the employee has no HACCP person record; callers must check.
        return people.stream().filter(p -> p.employeeId().equals(employeeId)).findFirst().orElse(null);
    }

    public ExpenseDtos.EmployeeResponse employee(UUID employeeId) {
        return employees.stream().filter(e -> e.id().equals(employeeId)).findFirst().orElse(null);
    }

    public String employeeName(UUID employeeId) {
        ExpenseDtos.EmployeeResponse e = employee(employeeId);
        // An unknown employee prints as an empty string, never null.
        return e == null ? "" : display(e.fullName());
    }

    /** The HACCP position when set, otherwise the position taken from the employee's note. */
    public String positionOf(UUID employeeId) {
        HaccpDtos.PersonResponse p = person(employeeId);
        // A blank HACCP position counts as unset and falls through to the note.
        if (p != null && p.position() != null && !p.position().isBlank()) return p.position();
        ExpenseDtos.EmployeeResponse e = employee(employeeId);
        return e == null ? null : HaccpPrefill.positionFromNote(e.note());
    }

    /** Employees flagged for a given role, for prefilling responsibility lists. */
    public List<ExpenseDtos.EmployeeResponse> withRole(String role) {
        // Built on activeEmployees, so inactive staff are never listed and the result keeps the
        // by-name order.
        return activeEmployees().stream()
                .filter(e -> {
                    HaccpDtos.PersonResponse p = person(e.id());
                    return p != null && p.roles().contains(role);
                })
                .toList();
    }

    /**
     * A name as it is printed. An ALL-CAPS name is recased word by word to title case; any other name is
     * only trimmed. Null or blank gives an empty string.
     */
    public static String display(String name) {
        if (name == null || name.isBlank()) return "";
        String trimmed = name.trim();
        // Names already in mixed case are left as they are.
        if (!trimmed.equals(trimmed.toUpperCase(Locale.ROOT))) return trimmed;
        StringBuilder out = new StringBuilder();
        // Lowercased with Bulgarian rules, split on runs of whitespace; e.g. "ИВАН  ПЕТРОВ"
        // becomes "Иван Петров".
        for (String word : trimmed.toLowerCase(Locale.forLanguageTag("bg")).split("\\s+")) {
            if (!out.isEmpty()) out.append(' ');
            // Only the first char of each word is raised, so "ПЕТРОВА-ИВАНОВА" gives
            // "Петрова-иванова".
            out.append(word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return out.toString();
    }

    public HaccpDtos.RoomDto room(UUID id) {
        // A null id gives null without searching.
        return id == null ? null : rooms.stream().filter(r -> id.equals(r.id())).findFirst().orElse(null);
    }

    public String roomName(UUID id) {
        HaccpDtos.RoomDto r = room(id);
        return r == null ? "" : r.name();
    }

    /** Journals that log temperatures. */
    public List<JournalResponse> temperatureJournals() {
        return journals.stream().filter(j -> "TEMPERATURE".equals(j.kind())).toList();
    }

    public JournalResponse journalOfKind(String kind) {
        // Returns the first journal of that kind when several exist; null when none.
        return journals.stream().filter(j -> kind.equals(j.kind())).findFirst().orElse(null);
    }

    /** One temperature unit of a journal, with its saved cold-unit data (or null). */
    public record ColdPoint(JournalResponse journal, FoodSafetyDtos.JournalUnitDto unit, HaccpDtos.ColdUnitDto data) {
        public String name() { return unit.name(); }
    }

    /** Every unit of every temperature journal, with its saved cold-unit data attached. */
    public List<ColdPoint> coldPoints() {
        List<ColdPoint> points = new ArrayList<>();
        for (JournalResponse j : temperatureJournals()) {
            for (FoodSafetyDtos.JournalUnitDto u : j.units()) {
                // Each unit is paired with its saved data, which is null when none was saved.
                points.add(new ColdPoint(j, u, coldData(j.id(), u.name())));
            }
        }
        return points;
    }

    public HaccpDtos.ColdUnitDto coldData(UUID journalId, String unitName) {
        return coldUnits.stream()
                .filter(c -> c.journalId().equals(journalId) && sameName(c.unitName(), unitName))
                .findFirst().orElse(null);
    }

    /** Saved cold-unit data whose unit no longer exists in its journal. */
    public List<HaccpDtos.ColdUnitDto> orphanColdUnits() {
        Set<String> live = new HashSet<>();
        // The key joins journal id and trimmed unit name, matching how sameName compares them.
        for (ColdPoint p : coldPoints()) live.add(p.journal().id() + "|" + p.name().trim());
        return coldUnits.stream()
                .filter(c -> !live.contains(c.journalId() + "|" + c.unitName().trim()))
                .toList();
    }

    public String journalName(UUID journalId) {
        return journals.stream()
                .filter(j -> j.id().equals(journalId)).map(JournalResponse::name).findFirst().orElse("");
    }

    public HaccpDtos.SupplierResponse supplierMark(UUID partnerId) {
        return supplierMarks.stream().filter(s -> s.partnerId().equals(partnerId)).findFirst().orElse(null);
    }

    public List<PartnerResponse> activeSuppliers() {
        Collator byName = Collator.getInstance(Locale.forLanguageTag("bg-BG"));
        return suppliers.stream()
                .filter(PartnerResponse::active)
                .sorted((a, b) -> byName.compare(String.valueOf(a.name()), String.valueOf(b.name())))
                .toList();
    }

    public List<PartnerResponse> approvedSuppliers() {
        return activeSuppliers().stream()
                .filter(p -> {
                    HaccpDtos.SupplierResponse s = supplierMark(p.id());
                    return s != null && s.approved();
                })
                .toList();
    }

    public String foodGroupOf(UUID articleGroupId) {
        return foodGroupMap.stream()
                .filter(m -> m.articleGroupId().equals(articleGroupId))
                .map(HaccpDtos.FoodGroupMapDto::foodGroup).findFirst().orElse(null);
    }

    public LocationDtos.LocationResponse mainShop() {
        // Prefers the active default location; failing that, the first active SHOP; null when
        // neither exists.
        return locations.stream().filter(l -> l.active() && l.isDefault()).findFirst()
                .or(() -> locations.stream().filter(l -> l.active() && "SHOP".equals(l.kind())).findFirst())
                .orElse(null);
    }

    static boolean sameName(String a, String b) {
        // Two null names count as equal here.
        return Objects.equals(a == null ? null : a.trim(), b == null ? null : b.trim());
    }

    /** The pest-control summary. */
    public record PestInfo(String contractTitle, LocalDate validUntil, LocalDate lastProtocol,
                           String lastCompany, String journalName, boolean journalActive) {}
}
