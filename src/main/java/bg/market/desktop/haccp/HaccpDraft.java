package bg.market.desktop.haccp;

import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.HaccpDtos;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks which answers and food-group mappings were changed or are still unconfirmed suggestions, and
 * collects the changes for saving.
 */
public final class HaccpDraft {
    private final HaccpData data;
    private final ObjectMapper json;

    /** The answers as last saved. */
    private ObjectNode saved;
    /** The food-group mapping as last saved. */
    private Map<UUID, String> savedMap;

    /** Keys changed since the last save. Values come from {@link #data}; this records that they changed. */
    private final Set<String> changed = new LinkedHashSet<>();
    private final Set<UUID> changedRows = new LinkedHashSet<>();

    /** Keys filled in by the programme and not yet confirmed. */
    private final Map<String, String> sources;
    /** Groups whose mapping was suggested and not yet confirmed. */
    private final Set<UUID> suggestedRows = new LinkedHashSet<>();

    /** The orders date last set by {@link #confirmAll(LocalDate)}, or null once the user edits it. */
    private String approvalDay;
    private static final String ORDERS_DATE = "ordersDate";

    /** What one save round-trip takes; a failure hands it back through {@link #failed}. */
    public record Pending(ObjectNode answers, Set<String> keys,
                          List<HaccpDtos.FoodGroupMapDto> map, Set<UUID> rows) {
        public boolean isEmpty() { return answers == null && map == null; }
    }

    private HaccpDraft(HaccpData data, ObjectMapper json, ObjectNode saved,
                       Map<String, String> sources, Map<UUID, String> savedMap) {
        this.data = data;
        this.json = json;
        this.saved = saved;
        this.sources = sources;
        this.savedMap = savedMap;
    }

    public static HaccpDraft start(HaccpData data, ObjectMapper json) {
        // A deep copy so that later patches do not alter data.savedAnswers; with nothing saved,
        // the current answers serve as the baseline.
        ObjectNode saved = data.savedAnswers != null ? data.savedAnswers.deepCopy()
                : (ObjectNode) json.valueToTree(data.answers);
        Map<UUID, String> savedMap = new LinkedHashMap<>();
        for (HaccpDtos.FoodGroupMapDto row : data.foodGroupMap) savedMap.put(row.articleGroupId(), row.foodGroup());

        // The prefilled keys start as unconfirmed suggestions; copied into a mutable map since
        // entries are removed later.
        HaccpDraft draft = new HaccpDraft(data, json, saved, new LinkedHashMap<>(HaccpPrefill.apply(data)), savedMap);
        // Mappings are suggested only when nothing is mapped at all, so a partly mapped set is
        // left alone.
        if (data.foodGroupMap.isEmpty()) {
            for (ArticleGroupResponse g : data.articleGroups) draft.suggestMapping(g.id(), FoodGroups.suggest(g.name()));
        }
        return draft;
    }

    /** Keys whose value still rests on the programme's suggestion rather than on a confirmation. */
    public Map<String, String> sources() { return Collections.unmodifiableMap(sources); }

    /** Note that {@code key} now holds the user's own value. */
    public void changed(String key) {
        changed.add(key);
        sources.remove(key);
        // Clearing approvalDay stops confirmAll(LocalDate) from overwriting a date the user typed.
        if (ORDERS_DATE.equals(key)) approvalDay = null;   // a hand edit replaces the approved date
    }

    /**
     * Confirms one step: every suggested key of the step is dropped from {@link #sources} and marked as
     * changed, so it is saved. For the food-groups step the suggested mappings are confirmed as well.
     */
    public void confirm(HaccpChecks.Step step) {
        for (String key : keysOf(step)) {
            // Only keys that were still suggestions are marked changed; keys already confirmed or
            // edited are untouched.
            if (sources.remove(key) != null) changed.add(key);
        }
        if (step == HaccpChecks.Step.FOOD_GROUPS) {
            changedRows.addAll(suggestedRows);
            suggestedRows.clear();
        }
    }

    /**
     * Confirms everything (see {@link #confirmAll()}). Before that the orders date is set to {@code validFrom}
     * when it is blank, still suggested, or still the date set by a previous call; a date the user picked
     * is kept.
     */
    public void confirmAll(LocalDate validFrom) {
        String day = data.answers.ordersDate;
        // A null validFrom leaves the date as it is; a date equal to approvalDay was set by a
        // previous call and may be moved.
        if (validFrom != null && (day == null || day.isBlank()
                || sources.containsKey(ORDERS_DATE) || day.equals(approvalDay))) {
            data.answers.ordersDate = validFrom.toString();
            changed(ORDERS_DATE);
            // Set after changed(), which clears approvalDay, so the record of this call survives.
            approvalDay = data.answers.ordersDate;
        }
        // Also confirms ordersDate, since changed() already removed it from sources.
        confirmAll();
    }

    /** Confirms every suggested value and mapping as it stands. */
    public void confirmAll() {
        // Limits are recomputed first so the values confirmed are the current ones.
        refreshLimits();   // bring the suggested limits up to date before they are confirmed
        changed.addAll(sources.keySet());
        sources.clear();
        changedRows.addAll(suggestedRows);
        suggestedRows.clear();
    }

    /** Recomputes the suggested limit answers (see {@link HaccpLimits#suggest}). */
    public void refreshLimits() {
        HaccpLimits.suggest(data.answers, sources, changed);
    }

    /** Steps that still carry unconfirmed programme values, in step order. */
    public List<HaccpChecks.Step> unconfirmedSteps() {
        List<HaccpChecks.Step> out = new ArrayList<>();
        for (HaccpChecks.Step s : HaccpChecks.Step.values()) {
            boolean pending = keysOf(s).stream().anyMatch(sources::containsKey)
                    || s == HaccpChecks.Step.FOOD_GROUPS && !suggestedRows.isEmpty();
            if (pending) out.add(s);
        }
        return out;
    }

    /** A note listing the steps that still hold unconfirmed programme values. */
    public static String unconfirmedNote(List<HaccpChecks.Step> steps, EditionWords words) {
        return unconfirmedNote(steps, words, null);
    }

    /** As above; {@code answers} may be null and is passed on to each step's title. */
    public static String unconfirmedNote(List<HaccpChecks.Step> steps, EditionWords words, HaccpAnswers answers) {
        return "Попълнено от програмата и още непотвърдено: "
                + String.join(", ", steps.stream().map(s -> s.title(answers)).toList()) + ". "
                + "„Утвърди " + words.one() + "“ го записва така, както е в документите.";
    }

    public boolean answersChanged() { return !changed.isEmpty(); }

    /** Which questionnaire keys each step's inputs write to. */
    public static List<String> keysOf(HaccpChecks.Step step) {
        // A step with no keys listed gives an empty list.
        return STEP_KEYS.getOrDefault(step, List.of());
    }

    // --- Food-group mapping -----------------------------------------------------------------

    /** Put down a choice the user made. */
    public void setMapping(UUID articleGroupId, String foodGroup) {
        put(articleGroupId, foodGroup);
        changedRows.add(articleGroupId);
        suggestedRows.remove(articleGroupId);   // no longer a suggestion
    }

    /**
     * Propose a mapping for a group nobody has mapped. Returns true when a proposal went in; a mapping
     * already on record is never overwritten.
     */
    public boolean suggestMapping(UUID articleGroupId, String foodGroup) {
        // No proposal for a null group or for a group that already has a mapping, suggested or
        // chosen.
        if (foodGroup == null || data.foodGroupOf(articleGroupId) != null) return false;
        put(articleGroupId, foodGroup);
        suggestedRows.add(articleGroupId);
        return true;
    }

    /** How many of the mapped groups were suggested rather than chosen. */
    public int suggestedMappings() { return suggestedRows.size(); }

    public boolean mapChanged() { return !changedRows.isEmpty(); }

    private void put(UUID articleGroupId, String foodGroup) {
        // Removes any old row first so each group holds at most one mapping.
        data.foodGroupMap.removeIf(m -> m.articleGroupId().equals(articleGroupId));
        if (foodGroup != null) {
            data.foodGroupMap.add(new HaccpDtos.FoodGroupMapDto(articleGroupId, foodGroup));
        }
    }

    /**
     * Everything changed since the last take. Answers and mapping are taken separately; each part is null
     * when it has no changes.
     */
    public Pending take() {
        ObjectNode patch = null;
        Set<String> keys = Set.of();
        if (!changed.isEmpty()) {
            // A copy is taken before clearing so failed() can re-arm exactly these keys.
            keys = new LinkedHashSet<>(changed);
            changed.clear();

            // Start from the last saved answers and apply only the changed keys.
            ObjectNode now = (ObjectNode) json.valueToTree(data.answers);
            // Starts from the last saved answers so keys not changed keep their saved values, not
            // current in-memory ones.
            patch = saved.deepCopy();
            for (String key : keys) {
                JsonNode value = now.get(key);
                // A JSON null counts as missing, so the key is either set to null explicitly or
                // dropped.
                if (value != null && !value.isNull()) {
                    patch.set(key, value.deepCopy());
                } else if (HaccpPrefill.KEPT_BLANK.contains(key)) {
                    // These keys keep an explicit null when cleared.
                    patch.putNull(key);
                } else {
                    patch.remove(key);
                }
            }
            // The patch becomes the new baseline at once; if the save fails, failed() re-marks the
            // keys and the next take re-applies them.
            saved = patch.deepCopy();
        }

        List<HaccpDtos.FoodGroupMapDto> map = null;
        Set<UUID> rows = Set.of();
        if (!changedRows.isEmpty()) {
            rows = new LinkedHashSet<>(changedRows);
            changedRows.clear();

            // Start from the last saved mapping and apply the changed rows.
            Map<UUID, String> out = new LinkedHashMap<>(savedMap);
            for (UUID id : rows) {
                // A group whose mapping was removed is dropped from the saved map.
                String group = data.foodGroupOf(id);
                if (group == null) out.remove(id);
                else out.put(id, group);
            }
            map = out.entrySet().stream()
                    .map(e -> new HaccpDtos.FoodGroupMapDto(e.getKey(), e.getValue())).toList();
            // Like the answers, the baseline moves forward before the server replies.
            savedMap = out;
        }
        // Parts with no changes stay null, so Pending.isEmpty() is true when nothing changed.
        return new Pending(patch, keys, map, rows);
    }

    /** Re-arm a part that did not reach the server, so the next save tries again. */
    public void failed(Pending left) {
        // Re-marks keys and rows only; the values are read again from data on the next take.
        changed.addAll(left.keys());
        changedRows.addAll(left.rows());
    }

    // --- Mapping from questionnaire keys to steps -------------------------------------------

    private static final Map<HaccpChecks.Step, List<String>> STEP_KEYS = new EnumMap<>(HaccpChecks.Step.class);
    static {
        STEP_KEYS.put(HaccpChecks.Step.OBJECT, List.of(
                "objectType", "objectName", "objectAddress", "registrationNumber", "registrationDate",
                "salesArea", "storageArea", "storageCapacity", "hoursWeekdays", "hoursSaturday", "hoursSunday",
                "distanceSelling", "ownTransport", "vehicles",
                "operatorName", "operatorEik", "operatorAddress", "managerName", "preparedBy",
                "objectTitle", "systemYear", "systemIssue", "editionScheme", "previousSystem", "watermark", "logoPng",
                "lighting", "ventilation", "buildingSurfaces",
                "odbhName", "odbhAddress", "odbhPhone", "odbhEmail", "contactPhone", "contactEmail",
                "premisesTenure", "premisesOwner"));
        STEP_KEYS.put(HaccpChecks.Step.ACTIVITIES, List.of("activities"));
        STEP_KEYS.put(HaccpChecks.Step.FOOD_GROUPS, List.of("foodGroups"));
        STEP_KEYS.put(HaccpChecks.Step.WATER, List.of(
                "waterSource", "waterOperator", "sewage",
                "wasteCollection", "wasteCollectionKind", "animalByProducts", "animalByProductsCompany",
                    "usedOilCompany", "waterDisinfectant", "reserveWater", "reserveWaterWhere",
                "wasteContainers", "bioWasteBags", "bioWasteCompany", "abpContract", "powerCompany", "fridgeTechnician",
                "powerOutageHoursChilled", "powerOutageHoursFrozen"));
        STEP_KEYS.put(HaccpChecks.Step.STAFF, List.of(
                "responsibleByPosition", "responsibleByPositionByRole", "ordersFirstNumber", "ordersDate",
                "trainingPlanYear", "trainingPlan", "trainingMinutes", "trainingPeriodMonths",
                "inductionMaxDays"));
        STEP_KEYS.put(HaccpChecks.Step.PEST, List.of(
                "pestCompany", "pestContract", "pestValidUntil", "pestFrequency", "pestBaitPoints", "pestInsectLamps"));
        STEP_KEYS.put(HaccpChecks.Step.CLEANING, List.of(
                "cleaningAgents", "cleaningSchedule", "cleaningResponsible", "workwear", "cleaningAgentRows",
                "cleaningZones", "dishwashingWaterTemp", "soapRefillTimes", "workwearProvidedBy",
                "workwearLaundry", "occupationalMedicine", "laboratory", "swabsFrequency", "auxiliaryMaterials", "packagingSupplier",
                "recordsRetentionYears"));
        // The limits step uses the keys HaccpLimits defines, so its list stays in one place.
        STEP_KEYS.put(HaccpChecks.Step.LIMITS, HaccpLimits.KEYS);
        STEP_KEYS.put(HaccpChecks.Step.DOCUMENTS, List.of("includedDocuments"));
        STEP_KEYS.put(HaccpChecks.Step.REVIEW, List.of("audits"));
    }
}
