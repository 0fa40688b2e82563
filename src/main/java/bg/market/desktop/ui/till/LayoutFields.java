/*
 * Builds, once during class initialisation, an ordered catalogue of every till-layout setting the
 * editor exposes. Each Field record carries its part, a dotted path, a control kind, a label,
 * numeric bounds and step, any allowed choices and a scales flag. The of, all and at methods read
 * this list by part, in full or by path. defaultOf separately supplies fallback values for some
 * panel paths without consulting the catalogue.
 */
package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.List;

/**
 * Каталог на всичко, което Оформлението на касата настройва, на едно
 * място: част, път, тип, етикет и граници на всяко поле.
 */
public final class LayoutFields {

    private LayoutFields() {}

    /**
     * These three part names are the values stored in Field.part and the argument expected by
     * of(); a different string matches no field.
     */
    public static final String LAYOUT = "layout";
    public static final String TILES = "tiles";
    public static final String PANEL = "panel";

    /** Вид на контрола за полето. */
    public enum Kind {
        /**
         * In the catalogue, every CHOICE and NUMBER_CHOICE entry has a non-empty choices list,
         * while STYLE, COLOUR, FLAG and TEXT entries leave choices empty and bounds at zero.
         */
        COLOUR, NUMBER, PERCENT, FLAG, TEXT, NUMBER_CHOICE, STYLE, CHOICE
    }

    /**
     * Non-numeric entries pass zero for min, max and step; for TEXT entries, max is 80 and step is
     * zero.
     */
    public record Field(String part, String path, Kind kind, String label,
                        double min, double max, double step,
                        List<String> choices, boolean scales) {

        /** Последната част на пътя след точката. */
        public String key() {
            // Takes the text after the last dot, so "metrics.gap" gives "gap" and "tiles.priceBg"
            // gives "priceBg"; a path without a dot, such as "name", is returned whole.
            int dot = path.lastIndexOf('.');
            return dot < 0 ? path : path.substring(dot + 1);
        }
    }

    /**
     * Must be declared before the static block, because static initialisers run in textual order
     * and add() would otherwise find this list still null.
     */
    private static final List<Field> ALL = new ArrayList<>();

    static {
        // Име и описание.
        add(new Field(LAYOUT, "name", Kind.TEXT, "Име", 0, 80, 0, List.of(), false));
        add(new Field(LAYOUT, "description", Kind.TEXT, "Описание", 0, 80, 0, List.of(), false));

        // Фуги и фон.
        add(new Field(LAYOUT, "metrics.gap", Kind.NUMBER_CHOICE, "Фуга (px)", 0, 0, 0, List.of("1", "1.5", "2", "3"), false));
        add(new Field(LAYOUT, "metrics.footSeam", Kind.NUMBER, "Фуга между лентите под сметката (px)", 0, 3, 0.5, List.of(), false));
        add(new Field(LAYOUT, "metrics.seam", Kind.COLOUR, "Цвят на фугите", 0, 0, 0, List.of(), false));
        add(new Field(LAYOUT, "metrics.background", Kind.COLOUR, "Фон зад касата", 0, 0, 0, List.of(), false));

        // Рамка.
        add(new Field(LAYOUT, "frame.colour", Kind.COLOUR, "Рамка", 0, 0, 0, List.of(), false));
        // scales is true on only four entries, all pixel sizes: frame.width, frame.gutter,
        // tiles.minWidth and tiles.fontSize; other pixel fields such as footSeam or photoRadius
        // leave it false.
        add(new Field(LAYOUT, "frame.width", Kind.NUMBER, "Дебелина на рамката (px)", 0, 12, 1, List.of(), true));
        add(new Field(LAYOUT, "frame.gutter", Kind.NUMBER, "Процеп между половините (px)", 0, 24, 1, List.of(), true));

        // Колони.
        add(new Field(LAYOUT, "columns.billSide", Kind.CHOICE, "Сметката", 0, 0, 0, List.of("left", "right"), false));
        add(new Field(LAYOUT, "columns.billShare", Kind.PERCENT, "Ширина на сметката (%)", 30, 60, 0.5, List.of(), false));

        // Плочки.
        add(new Field(TILES, "tiles.minColumns", Kind.NUMBER, "Най-малко колони", 1, 10, 1, List.of(), false));
        add(new Field(TILES, "tiles.maxColumns", Kind.NUMBER, "Най-много колони", 1, 10, 1, List.of(), false));
        add(new Field(TILES, "tiles.minWidth", Kind.NUMBER, "Най-тясна плочка (px)", 60, 400, 2, List.of(), true));
        // With a step of 0.05 between 0.5 and 2.5, the ratio has 41 settable values.
        add(new Field(TILES, "tiles.aspect", Kind.NUMBER, "Височина / ширина", 0.5, 2.5, 0.05, List.of(), false));
        add(new Field(TILES, "tiles.photo", Kind.PERCENT, "Снимка (% от височината)", 20, 95, 1, List.of(), false));
        add(new Field(TILES, "tiles.face", Kind.COLOUR, "Цвят на плочката", 0, 0, 0, List.of(), false));
        add(new Field(TILES, "tiles.text", Kind.COLOUR, "Текст", 0, 0, 0, List.of(), false));
        add(new Field(TILES, "tiles.bold", Kind.FLAG, "Удебелено име", 0, 0, 0, List.of(), false));
        // Stepping by 5 from 0 to 100 allows 21 opacity settings.
        add(new Field(TILES, "tiles.photoOpacity", Kind.NUMBER, "Плътност на снимките (%, 100 = непрозрачни)", 0, 100, 5, List.of(), false));
        add(new Field(TILES, "tiles.photoRadius", Kind.NUMBER, "Заобляне на ъглите на снимките (px)", 0, 60, 1, List.of(), false));
        add(new Field(TILES, "tiles.fontSize", Kind.NUMBER, "Размер на текста (px)", 8, 40, 0.5, List.of(), true));
        add(new Field(TILES, "tiles.empty", Kind.COLOUR, "Празна плочка", 0, 0, 0, List.of(), false));
        add(new Field(TILES, "tiles.photoFace", Kind.COLOUR, "Квадрат без снимка", 0, 0, 0, List.of(), false));
        // Цена.
        add(new Field(TILES, "tiles.priceBg", Kind.COLOUR, "Фон на цената", 0, 0, 0, List.of(), false));
        add(new Field(TILES, "tiles.priceText", Kind.COLOUR, "Цвят на текста на цената", 0, 0, 0, List.of(), false));
        add(new Field(TILES, "tiles.priceBorder", Kind.COLOUR, "Кант на цената", 0, 0, 0, List.of(), false));
        add(new Field(TILES, "tiles.editBorder", Kind.COLOUR, "Рамка при редактиране", 0, 0, 0, List.of(), false));

        // Панел.
        add(new Field(PANEL, "panel.chosenStyle", Kind.STYLE,
                "Избраният начин на плащане", 0, 0, 0, List.of(), false));
        add(new Field(PANEL, "panel.blink", Kind.COLOUR,
                "Мигане на Задачи / Съобщения", 0, 0, 0, List.of(), false));
        // Неоновата лампа.
        add(new Field(PANEL, "panel.glow", Kind.FLAG,
                "Неонова лампа по „Приключи“ при избрано плащане", 0, 0, 0, List.of(), false));
        add(new Field(PANEL, "panel.glowColour", Kind.COLOUR,
                "Цвят на лампата", 0, 0, 0, List.of(), false));
        add(new Field(PANEL, "panel.glowMode", Kind.CHOICE,
                "Движение на лампата", 0, 0, 0, List.of("run", "pulse", "steady"), false));
        add(new Field(PANEL, "panel.glowSpeed", Kind.NUMBER,
                "Обиколка / пулс за (секунди)", 0.5, 10, 0.5, List.of(), false));
        add(new Field(PANEL, "panel.glowWidth", Kind.NUMBER,
                "Дебелина на светлата линия (px)", 1, 6, 0.5, List.of(), false));
        add(new Field(PANEL, "panel.glowFade", Kind.NUMBER,
                "Плавно светване (секунди, 0 = веднага)", 0, 3, 0.1, List.of(), false));
        add(new Field(PANEL, "panel.glowSpread", Kind.NUMBER,
                "Разливане на светлината (px)", 0, 30, 1, List.of(), false));
        // Начините на плащане и падащите менюта.
        add(new Field(PANEL, "panel.payments", Kind.CHOICE,
                "Начини на плащане върху „Приключи“",
                0, 0, 0, List.of("auto", "square", "column", "row"), false));
        // The choices are the animation map's keys, copied in that map's iteration order when this
        // class initialises, so CompositeParts must be usable at that point.
        add(new Field(PANEL, "panel.paymentsAnimation", Kind.CHOICE,
                "Анимация на начините на плащане",
                0, 0, 0, List.copyOf(CompositeParts.ANIMATIONS.keySet()), false));
        // The range 0.05 to 4 in steps of 0.05 gives 80 values and contains the 1.0 default that
        // defaultOf returns for this path.
        add(new Field(PANEL, "panel.paymentsSpeed", Kind.NUMBER,
                "Скорост на анимацията (пъти)", 0.05, 4, 0.05, List.of(), false));
        add(new Field(PANEL, "panel.paymentsSeam", Kind.COLOUR,
                "Фуга между начините на плащане", 0, 0, 0, List.of(), false));
        add(new Field(PANEL, "panel.paymentsGround", Kind.COLOUR,
                "Основа под начините на плащане при анимация", 0, 0, 0, List.of(), false));
        add(new Field(PANEL, "panel.menusAnimation", Kind.CHOICE,
                "Анимация на падащите менюта",
                0, 0, 0, List.copyOf(CompositeParts.ANIMATIONS.keySet()), false));
        add(new Field(PANEL, "panel.menusSpeed", Kind.NUMBER,
                "Скорост на падащите менюта (пъти)", 0.05, 4, 0.05, List.of(), false));
        // "auto" is listed first and is also the default that defaultOf returns for this path.
        add(new Field(PANEL, "panel.menusFont", Kind.CHOICE,
                "Шрифт на падащите менюта",
                0, 0, 0, List.of("auto", "Segoe UI", "Arial", "Verdana", "Tahoma",
                        "Calibri", "Georgia", "Times New Roman", "Consolas", "Courier New"), false));
        // The lower bound of 0 is also the default that defaultOf returns for this path.
        add(new Field(PANEL, "panel.menusFontSize", Kind.NUMBER,
                "Размер на шрифта в падащите менюта (px, 0 = по височината)", 0, 60, 0.5, List.of(), false));
        add(new Field(PANEL, "panel.menusBold", Kind.FLAG,
                "Удебелен шрифт в падащите менюта", 0, 0, 0, List.of(), false));
    }

    /**
     * Filters in insertion order and returns an unmodifiable list; an unknown part yields an empty
     * list.
     */
    public static List<Field> of(String part) {
        return ALL.stream().filter(f -> f.part().equals(part)).toList();
    }

    public static List<Field> all() {
        // List.copyOf returns an unmodifiable snapshot, so callers cannot add to or reorder the
        // catalogue.
        return List.copyOf(ALL);
    }

    /** Полето по път или null, ако няма такова. */
    public static Field at(String path) {
        // Linear scan with the first match returned; every path in the catalogue appears once, so
        // the first match is the only one.
        for (Field f : ALL) {
            if (f.path().equals(path)) return f;
        }
        return null;
    }

    /**
     * Стойност по подразбиране за някои полета на панела; null за
     * останалите.
     */
    public static Object defaultOf(String path) {
        // Returns typed objects: strings for choice paths, a boxed Double for speeds and font
        // size, and a Boolean for the bold flag; any other path, including catalogue paths outside
        // this list, gets null.
        return switch (path) {
            case "panel.menusAnimation" -> "slideDown";
            case "panel.paymentsAnimation" -> "grow";
            case "panel.menusSpeed", "panel.paymentsSpeed" -> 1.0;
            case "panel.menusFont" -> "auto";
            case "panel.menusFontSize" -> 0.0;
            case "panel.menusBold" -> Boolean.FALSE;
            default -> null;
        };
    }

    /**
     * Only the static block calls this method, so the catalogue is complete once the class has
     * loaded.
     */
    private static void add(Field f) {
        ALL.add(f);
    }
}
