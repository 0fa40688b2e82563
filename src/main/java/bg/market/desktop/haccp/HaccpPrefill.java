package bg.market.desktop.haccp;

import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.CompanyProfileResponse;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.dto.LocationDtos;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/** Fills a draft of the questionnaire from the shop's own data, and the stock values the steps offer. */
public final class HaccpPrefill {

    private HaccpPrefill() {}

    /**
     * Keys the prefill fills from the shop's data. A cleared one is saved as an explicit null, so the
     * next load does not fill it again.
     */
    public static final Set<String> KEPT_BLANK = Set.of("operatorName", "operatorEik", "operatorAddress",
            "managerName", "contactPhone", "contactEmail", "registrationNumber", "objectName", "objectAddress",
            "objectTitle", "responsibleByPosition", "foodGroups", "trainingPlan");

    /** The default topic of each month's training, January to December. */
    public static final List<String> TRAINING_TOPICS = List.of(
            "Лична хигиена и здравословно състояние на персонала",
            "Хигиена на ръцете",
            "Приемане на храни и входящ контрол",
            "Съхранение на храни и контрол на температурите",
            "Почистване и дезинфекция",
            "Безопасна употреба на миещи и дезинфекциращи препарати",
            "Контрол на вредителите",
            "Отпадъци и странични животински продукти",
            "Алергени и информация за потребителите",
            "Проследимост и изтегляне на храни от пазара",
            "Питейна вода",
            "Преглед на системата за самоконтрол");

    private static final String COMPANY = "профила на фирмата";
    private static final String SHOP = "основния обект от „Склад“";
    private static final String BY_TYPE = "по вида на обекта";

    /**
     * Takes today in the Sofia zone. The date only sets the training plan's year, and only when
     * that year is still empty.
     */
    public static Map<String, String> apply(HaccpData data) {
        return apply(data, LocalDate.now(HaccpDocuments.SOFIA));
    }

    /**
     * Fills the blank answers the shop's data knows and the suggested limits; gives the filled keys
     * with where each came from. A key the saved answers hold, even as null, is left alone.
     */
    public static Map<String, String> apply(HaccpData data, LocalDate today) {
        // The answers are changed in place. The returned map keeps keys in the order they were
        // filled.
        HaccpAnswers a = data.answers;
        Map<String, String> sources = new LinkedHashMap<>();
        CompanyProfileResponse company = data.company;
        if (company != null) {
            fill(data, sources, "operatorName", a.operatorName, company.name(), v -> a.operatorName = v, COMPANY);
            fill(data, sources, "operatorEik", a.operatorEik, company.eik(), v -> a.operatorEik = v, COMPANY);
            fill(data, sources, "operatorAddress", a.operatorAddress, HaccpTexts.joined(", ", company.city(), company.address()),
                    v -> a.operatorAddress = v, COMPANY);
            fill(data, sources, "managerName", a.managerName, company.managerName(), v -> a.managerName = v, COMPANY);
            fill(data, sources, "contactPhone", a.contactPhone, company.phone(), v -> a.contactPhone = v, COMPANY);
            fill(data, sources, "contactEmail", a.contactEmail, company.email(), v -> a.contactEmail = v, COMPANY);
            fill(data, sources, "registrationNumber", a.registrationNumber, company.foodAgencyNumber(),
                    v -> a.registrationNumber = v, COMPANY);
        }
        LocationDtos.LocationResponse shop = data.mainShop();
        if (shop != null) {
            fill(data, sources, "objectName", a.objectName, shop.name(), v -> a.objectName = v, SHOP);
            fill(data, sources, "objectAddress", a.objectAddress, shop.address(), v -> a.objectAddress = v, SHOP);
        }
        // With no type chosen, objectTitle is not tried. The position line below is always
        // offered, because byPosition never returns null.
        if (a.objectType != null) {
            fill(data, sources, "objectTitle", a.objectTitle, objectTitle(a.objectType), v -> a.objectTitle = v, BY_TYPE);
        }
        fill(data, sources, "responsibleByPosition", a.responsibleByPosition, byPosition(a.objectType),
                v -> a.responsibleByPosition = v, BY_TYPE);
        // A list counts as blank when it is null or empty. If the article groups give no food
        // group, neither the answer nor a source is set, so the next load tries again.
        if ((a.foodGroups == null || a.foodGroups.isEmpty()) && free(data, "foodGroups")) {
            List<String> groups = foodGroupsFromArticleGroups(data);
            if (!groups.isEmpty()) {
                // Copied because Stream.toList gives an unmodifiable list, and the answer has to
                // stay editable.
                a.foodGroups = new ArrayList<>(groups);
                sources.put("foodGroups", "групите артикули");
            }
        }
        if ((a.trainingPlan == null || a.trainingPlan.isEmpty()) && free(data, "trainingPlan")) {
            a.trainingPlan = new ArrayList<>();
            // Month m takes topic m - 1, so TRAINING_TOPICS must hold exactly twelve entries. With
            // fewer, month 12 throws IndexOutOfBoundsException.
            for (int m = 1; m <= 12; m++) a.trainingPlan.add(new HaccpAnswers.TrainingTopic(m, TRAINING_TOPICS.get(m - 1)));
            if (a.trainingPlanYear == null) a.trainingPlanYear = today.getYear();
            sources.put("trainingPlan", "по образеца - провери");
        }
        // Runs last, after every other key is filled, and shares the same sources map.
        HaccpLimits.suggest(a, sources);
        return sources;
    }

    private static void fill(HaccpData data, Map<String, String> sources, String key, String now, String value,
                             Consumer<String> set, String source) {
        // A blank offered value never sets anything. A value that is set is trimmed first, e.g. "
        // 123 " becomes "123".
        if (HaccpTexts.blank(now) && !HaccpTexts.blank(value) && free(data, key)) {
            set.accept(value.trim());
            sources.put(key, source);
        }
    }

    /** Whether the saved answers leave the key to the prefill. */
    private static boolean free(HaccpData data, String key) {
        // With no saved answers, every key is free. A key saved as null still counts as taken,
        // which keeps a cleared KEPT_BLANK field blank.
        return data.savedAnswers == null || !data.savedAnswers.has(key);
    }

    /** The title block's kind for an object type, in capitals; null for none. */
    public static String objectTitle(String objectType) {
        // An unknown type gives null, and fill then skips the key. Upper-casing uses the Bulgarian
        // locale.
        return objectType == null || !HaccpCodes.OBJECT_TYPES.containsKey(objectType) ? null
                : HaccpCodes.OBJECT_TYPES.get(objectType).toUpperCase(HaccpDocuments.BG);
    }

    /** Who answers for a role nobody on the staff holds. */
    public static String byPosition(String objectType) {
        // Every type but KIOSK, null included, gets the manager.
        return "KIOSK".equals(objectType) ? "Продавачът в павилиона" : "Управителят на обекта";
    }

    /** The day edition {@code number} applies from, or null. */
    public static LocalDate editionDay(HaccpData data, int number) {
        // Takes the first edition with that number. Gives null when there is none, or when its
        // validFrom is null.
        return data.editions.stream().filter(e -> e.edition() == number).findFirst()
                .map(HaccpDtos.EditionResponse::validFrom).orElse(null);
    }

    /** The longest known position the employee's note names, or null. */
    public static String positionFromNote(String note) {
        if (note == null) return null;
        // Note and positions are lowered with the same locale, so case does not matter. The
        // longest match wins, so a longer position that contains a shorter one is preferred.
        String lower = note.toLowerCase(HaccpDocuments.BG);
        return HaccpCodes.POSITIONS.stream().filter(p -> lower.contains(p.toLowerCase(HaccpDocuments.BG)))
                .max(Comparator.comparingInt(String::length)).orElse(null);
    }

    /** Staff with a cook's position while no grill, cooking or frying is ticked. */
    public static boolean staffCooks(HaccpData data) {
        HaccpAnswers a = data.answers;
        // Any ticked hot process accounts for the cooks, so this is false whatever the staff.
        if (a.has("GRILL") || a.has("COOKING") || a.has("FRYER")) return false;
        // Substring match, so any position containing the word counts. Employees with no position
        // are skipped.
        return data.activeEmployees().stream().map(e -> data.positionOf(e.id()))
                .anyMatch(p -> p != null && p.toLowerCase(HaccpDocuments.BG).contains("готвач"));
    }

    /** The food groups the article groups are mapped or suggested to, in catalogue order. */
    public static List<String> foodGroupsFromArticleGroups(HaccpData data) {
        // A group with no mapped code takes a code suggested from its name. The set drops
        // duplicates, and the final filter drops anything not in the catalogue and puts the rest
        // in catalogue order.
        FoodGroups groups = FoodGroups.bfsa();
        Set<String> found = new LinkedHashSet<>();
        for (ArticleGroupResponse g : data.articleGroups) {
            String code = data.foodGroupOf(g.id());
            found.add(code != null ? code : FoodGroups.suggest(g.name()));
        }
        return groups.groups().stream().map(FoodGroups.Group::code).filter(found::contains).toList();
    }

    /** The zones of the cleaning instructions; cold equipment and a preparation area only where there are. */
    public static List<HaccpAnswers.CleaningZone> cleaningZones(boolean coldStorage, boolean plan) {
        // The five base zones always come first, then COLD and then PREP when asked for. The list
        // is an ArrayList so they can be appended.
        List<HaccpAnswers.CleaningZone> zones = new ArrayList<>(List.of(
                new HaccpAnswers.CleaningZone("SALES", "Търговска зала", "ежедневно в края на работния ден", null),
                new HaccpAnswers.CleaningZone("ROOMS", "Складови помещения", "ежеседмично", "и при нужда"),
                new HaccpAnswers.CleaningZone("EQUIPMENT", "Оборудване и работни повърхности", "ежедневно", null),
                new HaccpAnswers.CleaningZone("UTENSILS", "Съдове и инструменти", "след всяка употреба", null),
                new HaccpAnswers.CleaningZone("SANITARY", "Санитарни помещения", "ежедневно", "и при нужда")));
        if (coldStorage) {
            zones.add(new HaccpAnswers.CleaningZone("COLD", "Хладилни съоръжения", "ежеседмично",
                    "размразяване - по указанията на производителя"));
        }
        if (plan) {
            zones.add(new HaccpAnswers.CleaningZone("PREP", "Зона за приготвяне", "след всяка смяна на продукта",
                    "и в края на деня"));
        }
        return zones;
    }

    /**
     * Must list every code cleaningZones can produce. A code missing here would count as newer and
     * appear twice after byInstructions.
     */
    private static final Set<String> ZONE_CODES = Set.of("SALES", "ROOMS", "EQUIPMENT", "UTENSILS", "SANITARY", "COLD", "PREP");

    /** A zone whose code this version does not know. */
    public static boolean newerZone(HaccpAnswers.CleaningZone zone) {
        // A zone with a null code never counts as newer, so byInstructions drops it.
        return zone.code != null && !ZONE_CODES.contains(zone.code);
    }

    public static boolean sameZone(HaccpAnswers.CleaningZone a, HaccpAnswers.CleaningZone b) {
        // Codes are compared as they are. Text fields are compared after HaccpTexts.nzTrim, so
        // surrounding spaces do not make zones differ.
        return Objects.equals(a.code, b.code) && Objects.equals(HaccpTexts.nzTrim(a.zone), HaccpTexts.nzTrim(b.zone))
                && Objects.equals(HaccpTexts.nzTrim(a.frequency), HaccpTexts.nzTrim(b.frequency))
                && Objects.equals(HaccpTexts.nzTrim(a.extras), HaccpTexts.nzTrim(b.extras));
    }

    /** The instructions' zones, keeping the zones of a newer version that the table holds. */
    public static List<HaccpAnswers.CleaningZone> byInstructions(List<HaccpAnswers.CleaningZone> current,
                                                                 List<HaccpAnswers.CleaningZone> defaults) {
        // Every zone is copied, so the result shares no objects with either list. Current zones
        // with known codes are replaced by the defaults, and edits to them are dropped. Newer
        // zones follow the defaults in their current order.
        List<HaccpAnswers.CleaningZone> out = new ArrayList<>(defaults.stream().map(HaccpAnswers.CleaningZone::copy).toList());
        current.stream().filter(HaccpPrefill::newerZone).map(HaccpAnswers.CleaningZone::copy).forEach(out::add);
        return out;
    }

    /** The usual agents, to be renamed to the shop's own. */
    public static List<HaccpAnswers.CleaningAgent> usualAgents() {
        return List.of(
                new HaccpAnswers.CleaningAgent("Универсален миещ препарат", "DETERGENT", "по етикета", null,
                        "подове, стени, повърхности", null),
                new HaccpAnswers.CleaningAgent("Препарат за съдове", "DETERGENT", "по етикета", null,
                        "съдове и инструменти", null),
                new HaccpAnswers.CleaningAgent("Дезинфектант на хлорна основа", "DISINFECTANT", "0,5 %", "5 минути",
                        "работни повърхности, санитарни помещения", "при поглъщане - вода и лекар"),
                new HaccpAnswers.CleaningAgent("Течен сапун с дезинфектант", "COMBINED", null, null, "ръце", null));
    }
}
