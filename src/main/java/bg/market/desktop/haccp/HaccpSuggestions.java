/*
 * Builds starter rooms, equipment and products for the steps to offer. Each starts from a fixed
 * base, or from nothing for products, and adds one entry for each activity code that
 * HaccpAnswers.has reports as ticked. Each call returns a fresh ArrayList in a fixed order, so the
 * caller may add to it or trim it.
 */
package bg.market.desktop.haccp;

import bg.market.desktop.dto.HaccpDtos;

import java.util.ArrayList;
import java.util.List;

/** Typical rooms, equipment and products for the ticked activities, for the steps to offer. */
public final class HaccpSuggestions {

    private HaccpSuggestions() {}

    /** Rooms as {name, purpose}. */
    public static List<String[]> typicalRooms(HaccpAnswers a) {
        // List.of alone is immutable. Copying it into an ArrayList lets the preparation room be
        // added.
        List<String[]> out = new ArrayList<>(List.of(
                new String[] {"Търговска зала", "продажба на храни"},
                new String[] {"Склад", "съхранение на пакетирани храни"},
                new String[] {"Санитарен възел", "лична хигиена на персонала"}));
        // The preparation room is added only when HaccpCodes.plan accepts the ticked activities.
        if (HaccpCodes.plan(a.activities)) out.add(new String[] {"Помещение за приготвяне", "приготвяне на храни"});
        return out;
    }

    /** Equipment as {kind, name}. */
    public static List<String[]> typicalEquipment(HaccpAnswers a) {
        // The scale and the hand sink are offered to every object. Each ticked code appends its
        // own entry in the order below.
        List<String[]> out = new ArrayList<>();
        out.add(new String[] {"SCALE", "Електронна везна"});
        out.add(new String[] {"SINK", "Мивка за ръце"});
        if (a.has("SLICING")) out.add(new String[] {"SLICER", "Слайсер"});
        if (a.has("BAKE_OFF")) out.add(new String[] {"OVEN", "Фурна"});
        if (a.has("GRILL")) out.add(new String[] {"GRILL", "Скара"});
        if (a.has("FRYER")) out.add(new String[] {"FRYER", "Фритюрник"});
        if (a.has("COOKING")) out.add(new String[] {"COOKER", "Котлон"});
        if (a.has("HOT_DISPLAY")) out.add(new String[] {"HOT_DISPLAY", "Топла витрина"});
        return out;
    }

    /** One typical product for each ticked process. */
    public static List<HaccpDtos.ProductDto> typicalProducts(HaccpAnswers a) {
        // With no matching code ticked, the result is an empty list. Each code gives exactly one
        // product.
        List<HaccpDtos.ProductDto> out = new ArrayList<>();
        if (a.has("SLICING")) out.add(product("Нарязани колбаси", "SLICING", "Колбаси, нарязани и опаковани в обекта",
                "до 4 °C", "3 дни", List.of("MILK", "SOY")));
        if (a.has("BAKE_OFF")) out.add(product("Тестени изделия", "BAKE_OFF", "Изпечени от замразени тестени полуфабрикати",
                "стайна температура", "24 часа", List.of("GLUTEN", "EGGS", "MILK")));
        if (a.has("GRILL")) out.add(product("Кебапчета на скара", "GRILL", "Кайма, изпечена на скара",
                "топла витрина, над 63 °C", "3 часа", List.of()));
        if (a.has("FRYER")) out.add(product("Пържени картофи", "FRYER", "Картофи, изпържени във фритюрник",
                "консумация веднага", "2 часа", List.of()));
        if (a.has("COOKING")) out.add(product("Готвено ястие", "COOKING", "Ястие, сготвено в обекта",
                "топла витрина, над 63 °C", "3 часа", List.of("CELERY")));
        if (a.has("SANDWICHES")) out.add(product("Сандвич", "SANDWICHES", "Хляб с колбас, сирене и зеленчуци",
                "до 4 °C", "24 часа", List.of("GLUTEN", "MILK", "MUSTARD")));
        if (a.has("SALADS")) out.add(product("Зелена салата", "SALADS", "Салата от пресни зеленчуци",
                "до 4 °C", "12 часа", List.of()));
        return out;
    }

    private static HaccpDtos.ProductDto product(String name, String process, String characteristics, String storage,
                                                String shelfLife, List<String> allergens) {
        // Every suggestion shares the same intended-use and packaging text. The first slot and two
        // slots near the end are null, and the last list is empty.
        return new HaccpDtos.ProductDto(null, name, process, characteristics, "За директна консумация",
                "в съд за еднократна употреба или хартиен плик", storage, shelfLife, null, null, allergens, List.of());
    }
}
