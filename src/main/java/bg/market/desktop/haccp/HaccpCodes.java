/*
 * Holds the code tables of the questionnaire steps, each a map from a stored code to its Bulgarian
 * label, plus static helpers that translate between the two. label turns a code into text and
 * codeOf turns a label back into a code. choices and codeKeeping let a stored code that no map
 * knows survive a round trip through a box: it first appears as an extra choice, then is kept
 * while the box still shows it. plan and thermal test activity codes against PLAN and THERMAL.
 * allergensInOrder sorts allergen codes by the ALLERGENS table.
 */
package bg.market.desktop.haccp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The code lists the HACCP steps offer: code → label, in the order they are shown. */
public final class HaccpCodes {

    private HaccpCodes() {}

    /**
     * Each orderedMap call takes alternating code and label arguments; the code is what gets
     * stored, the label is what a box shows.
     */
    public static final Map<String, String> OBJECT_TYPES = HaccpTexts.orderedMap(
            "SHOP", "Магазин за хранителни стоки",
            "MIXED", "Смесен магазин",
            "SUPERMARKET", "Супермаркет",
            "KIOSK", "Павилион",
            "DELI", "Магазин с кулинарен щанд");

    /**
     * Every code in PLAN and THERMAL is a key here; BULK and THAWING are in neither set, so
     * ticking only those makes plan() false.
     */
    public static final Map<String, String> ACTIVITIES = HaccpTexts.orderedMap(
            "BULK", "Продажба на неопаковани храни",
            "SLICING", "Нарязване на колбаси и сирена",
            "THAWING", "Размразяване",
            "BAKE_OFF", "Изпичане на замразени тестени изделия",
            "GRILL", "Печене на скара",
            "FRYER", "Пържене",
            "COOKING", "Готвене",
            "SANDWICHES", "Приготвяне на сандвичи",
            "SALADS", "Приготвяне на салати",
            "HOT_DISPLAY", "Топла витрина");

    /** Activities that cut, prepare or heat food and so call for a HACCP plan. */
    static final Set<String> PLAN = Set.of("SLICING", "BAKE_OFF", "GRILL", "FRYER", "COOKING",
            "SANDWICHES", "SALADS", "HOT_DISPLAY");
    /** Activities with a heat treatment. */
    static final Set<String> THERMAL = Set.of("BAKE_OFF", "GRILL", "FRYER", "COOKING");

    public static final Map<String, String> PROCESSES = HaccpTexts.orderedMap(
            "SLICING", "Нарязване и пакетиране",
            "BAKE_OFF", "Изпичане",
            "GRILL", "Печене на скара",
            "FRYER", "Пържене",
            "COOKING", "Готвене",
            "SANDWICHES", "Сандвичи",
            "SALADS", "Салати без термична обработка");

    public static final Map<String, String> ALLERGENS = HaccpTexts.orderedMap(
            "GLUTEN", "Зърнени култури, съдържащи глутен (пшеница, ръж, ечемик, овес, спелта, камут)",
            "CRUSTACEANS", "Ракообразни и продукти от тях",
            "EGGS", "Яйца и продукти от тях",
            "FISH", "Риба и рибни продукти",
            "PEANUTS", "Фъстъци и продукти от тях",
            "SOY", "Соя и соеви продукти",
            "MILK", "Мляко и млечни продукти (включително лактоза)",
            "NUTS", "Ядки (бадеми, лешници, орехи, кашу, пекан, бразилски орехи, шамфъстък, макадамия)",
            "CELERY", "Целина и продукти от нея",
            "MUSTARD", "Синап и продукти от него",
            "SESAME", "Сусамово семе и продукти от него",
            "SULPHITES", "Серен диоксид и сулфити с концентрация над 10 mg/kg или 10 mg/l",
            "LUPIN", "Лупина и продукти от нея",
            "MOLLUSCS", "Мекотели и продукти от тях");

    /**
     * Same fourteen keys in the same order as ALLERGENS, with one-word lower-case names; a key
     * added to one map needs adding to the other.
     */
    public static final Map<String, String> ALLERGENS_SHORT = HaccpTexts.orderedMap(
            "GLUTEN", "глутен", "CRUSTACEANS", "ракообразни", "EGGS", "яйца", "FISH", "риба",
            "PEANUTS", "фъстъци", "SOY", "соя", "MILK", "мляко", "NUTS", "ядки", "CELERY", "целина",
            "MUSTARD", "синап", "SESAME", "сусам", "SULPHITES", "сулфити", "LUPIN", "лупина",
            "MOLLUSCS", "мекотели");

    public static final Map<String, String> PREMISES_TENURE = HaccpTexts.orderedMap(
            "OWN", "собствено",
            "RENT", "наето",
            "FREE_USE", "предоставено за безвъзмездно ползване");

    public static final Map<String, String> COLD_PURPOSES = HaccpTexts.orderedMap(
            "CHILLED", "Охладени храни",
            "DAIRY_2_8", "Млечни продукти",
            "FROZEN", "Замразени храни",
            "PRODUCE", "Плодове и зеленчуци",
            "DRINKS", "Напитки",
            "HOT_HOLD", "Топло съхранение",
            "ABP", "Странични животински продукти",
            "AMBIENT", "Стайна температура",
            "OTHER", "Друго");

    /**
     * Codes are unique only within one map: GRILL is "Скара, грил" here but "Печене на скара" in
     * ACTIVITIES, so every lookup must be given the map the code came from.
     */
    public static final Map<String, String> EQUIPMENT_KINDS = HaccpTexts.orderedMap(
            "SCALE", "Везна",
            "SLICER", "Слайсер",
            "OVEN", "Фурна",
            "GRILL", "Скара, грил",
            "FRYER", "Фритюрник",
            "COOKER", "Котлон, печка",
            "HOT_DISPLAY", "Топла витрина",
            "SINK", "Мивка",
            "OTHER", "Друго");

    public static final Map<String, String> WATER_SOURCES = HaccpTexts.orderedMap(
            "PUBLIC", "обществения водопровод",
            "OWN", "собствен водоизточник");

    public static final Map<String, String> SEWAGE = HaccpTexts.orderedMap(
            "PUBLIC", "обществената канализация",
            "SEPTIC", "септична яма");

    public static final Map<String, String> WASTE_COLLECTION = HaccpTexts.orderedMap(
            "MUNICIPAL", "общинското сметосъбиране",
            "FIRM", "фирма по договор");

    public static final Map<String, String> ROLES = HaccpTexts.orderedMap(
            "TEAM_LEAD", "Ръководител на HACCP екипа",
            "TEAM", "Член на HACCP екипа",
            "FS_LEAD", "Отговорник по безопасността на храните в обекта",
            "FS_DEPUTY", "Заместник на отговорника",
            "RESP_WATER", "Отговорник за водоснабдяването",
            "RESP_CLEANING", "Отговорник за почистването и дезинфекцията",
            "RESP_CHEMICALS", "Отговорник за миещите и дезинфекциращите препарати",
            "RESP_WASTE", "Отговорник за отпадъците",
            "RESP_LECTURER", "Лектор по хигиена",
            "RESP_PEST", "Отговорник за контрола на вредителите",
            "RESP_RECEIVING", "Отговорник за приемането на храни",
            "RESP_STORAGE", "Отговорник за съхранението",
            "RESP_MONITORING", "Отговорник за мониторинга",
            "RESP_TECHNOLOGY", "Отговорник за технологичната обработка");

    /**
     * Plain position names, not codes. positionFromNote matches them case-insensitively inside a
     * note and keeps the longest, so a note saying "помощник-готвач" yields "Помощник-готвач"
     * rather than "Готвач".
     */
    public static final List<String> POSITIONS = List.of(
            "Управител", "Продавач-консултант", "Касиер", "Готвач", "Помощник-готвач",
            "Складов работник", "Хигиенист");

    /** Whether the activities call for a HACCP plan. */
    public static boolean plan(List<String> activities) {
        // A null or empty list gives false; one activity in PLAN is enough, e.g. [BULK, SLICING]
        // gives true.
        return activities != null && activities.stream().anyMatch(PLAN::contains);
    }

    /** Whether any activity heats food. */
    public static boolean thermal(List<String> activities) {
        // THERMAL is a subset of PLAN, so a true result here always comes with a true plan() for
        // the same list.
        return activities != null && activities.stream().anyMatch(THERMAL::contains);
    }

    /** The label of a code; an unknown code is shown as it is. */
    public static String label(Map<String, String> codes, String code) {
        // A null code stays null. A code absent from the map comes back unchanged:
        // label(OBJECT_TYPES, "KIOSK") is "Павилион" while "MARKET" stays "MARKET".
        return code == null ? null : codes.getOrDefault(code, code);
    }

    /** What a box shows for a stored code; a code from a newer version stays as stored. */
    public static String shown(Map<String, String> codes, String code) {
        return label(codes, code);
    }

    /** The code of a label, or null. */
    public static String codeOf(Map<String, String> codes, String label) {
        if (label == null) return null;
        // Linear scan of the entries; a label found in no entry gives null, and if two codes
        // shared a label the first in iteration order would win.
        return codes.entrySet().stream().filter(e -> e.getValue().equals(label))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The labels, plus the stored code when this version does not know it. */
    public static List<String> choices(Map<String, String> codes, String stored) {
        List<String> out = new ArrayList<>(codes.values());
        // Null and blank stored codes are not unknown, so they add no empty choice; stored
        // "MARKET" with OBJECT_TYPES gives the five labels, then "MARKET".
        if (unknown(codes, stored)) out.add(stored);
        return out;
    }

    /** The code of what a box shows; a stored unknown code shown as it is stays. */
    public static String codeKeeping(Map<String, String> codes, String shown, String stored) {
        String code = codeOf(codes, shown);
        // A label match wins. Otherwise the stored code is kept only when it is unknown and the
        // box still shows it verbatim: stored "MARKET" shown as "MARKET" gives "MARKET". Any other
        // text, a null shown included, gives null.
        return code != null ? code : unknown(codes, stored) && stored.equals(shown) ? stored : null;
    }

    /** Whether a stored code is one this version does not know. */
    public static boolean unknown(Map<String, String> codes, String code) {
        // Blank codes count as known, so an empty answer never becomes an extra choice; nothing is
        // trimmed, so " KIOSK" counts as unknown.
        return code != null && !code.isBlank() && !codes.containsKey(code);
    }

    /** Allergen codes in the order of {@link #ALLERGENS}, unknown ones after them, each once. */
    public static List<String> allergensInOrder(Collection<String> codes) {
        Set<String> given = new LinkedHashSet<>();
        // Nulls and blanks are dropped before trimming, and trimming lets " MILK " match MILK; a
        // null collection yields an empty list.
        if (codes != null) codes.stream().filter(c -> c != null && !c.isBlank()).map(String::trim).forEach(given::add);
        // Known codes follow ALLERGENS order whatever the input order; toList is unmodifiable,
        // hence the ArrayList, so unknown codes can be appended.
        List<String> out = new ArrayList<>(ALLERGENS.keySet().stream().filter(given::contains).toList());
        // Unknown codes follow in first-given order, each once: ["MILK", "X", " GLUTEN", "MILK"]
        // gives given {MILK, X, GLUTEN} and the result [GLUTEN, MILK, X].
        given.stream().filter(c -> !ALLERGENS.containsKey(c)).forEach(out::add);
        return out;
    }
}
