package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The bands a point of sale can have.
 *
 *  This says what a band of each type has got and what sort of thing each
 *  property is, so that an editor knows whether to show a colour swatch, a
 *  number, a choice or a picture picker for it. */
public final class BandSpec {

    /** The band types. */
    public static final String HEADER = "HEADER";
    public static final String BILL_TITLES = "BILL_TITLES";
    public static final String BILL_LIST = "BILL_LIST";
    public static final String DARK_BAND = "DARK_BAND";
    public static final String ENTRY = "ENTRY";
    public static final String TOTAL = "TOTAL";
    public static final String ICON_STRIP = "ICON_STRIP";
    public static final String GROUP_STRIP = "GROUP_STRIP";
    public static final String BODY = "BODY";

    /** The columns a band can sit in. */
    public static final String LEFT = "left";
    public static final String RIGHT = "right";

    /** How group tabs are laid out. */
    public static final String GROUPS_UNDER_SQUARES = "underSquares";
    public static final String GROUPS_ARROWS = "arrows";

    /** The key of the property saying which views a band takes part in. */
    public static final String SHOW_IN = "showIn";

    /** How a picture fills its space, and when the glow around the bill is lit. */
    public static final String FIT_COVER = "cover";
    public static final String FIT_CONTAIN = "contain";
    public static final String FIT_TILE = "tile";
    public static final String FIT_CENTRE = "center";
    public static final String GLOW_WHILE_PAYING = "whilePaying";
    public static final String GLOW_WITH_LINES = "withLines";
    public static final String GLOW_ALWAYS = "always";

    /** What a property's value is. */
    public enum Kind {
        /** A colour, written as a palette number or a hex code. */
        COLOUR,
        /** A number, with the range it accepts. */
        NUMBER,
        /** On or off. */
        FLAG,
        /** Words on the band. */
        TEXT,
        /** One of a short list of choices. */
        CHOICE,
        /** A picture. */
        PICTURE
    }

    /** One thing a band can have. [fallback] is the value it takes when the
     *  band does not keep it. [scales] marks sizes rather than plain numbers.
     *  [choices] lists what a {@link Kind#CHOICE} property may be set to. */
    public record Prop(String key, Kind kind, Object fallback,
                       double min, double max, List<String> choices,
                       String label, boolean scales) {}

    /** What a band of this type looks like: the column it sits in, the height
     *  modes and range it allows, whether it has slots, whether it can be
     *  hidden, and its properties. */
    public record Type(String type, String label, String column,
                       Set<Height.Mode> heights, int minHeight, int maxHeight,
                       boolean slots, boolean hideable, List<Prop> props) {

        /** The property with this key, or null. */
        public Prop prop(String key) {
            // This is a linear search that returns the first match. It returns null for an unknown
            // key, and fallback() relies on that.
            for (Prop p : props) if (p.key().equals(key)) return p;
            return null;
        }
    }

    /**
     * A LinkedHashMap keeps the order of the add calls below, and all() and the editor rely on it.
     * A second add with the same type string would replace the first entry but keep its original
     * place.
     */
    private static final Map<String, Type> TYPES = new LinkedHashMap<>();

    static {
        // Heights are allowed from 26 to 200 in PX mode; ALIGN is also permitted. The slots and
        // hideable flags are both false.
        add(new Type(HEADER, "Жълта лента", "left",
                Set.of(Height.Mode.ALIGN, Height.Mode.PX), 26, 200, false, false, List.of(
                flag("bold", true, "Удебелен текст"),
                flag("photo", true, "Снимка на оператора"),
                colour("photoFill", "11", "Кръг за снимката"),
                colour("photoStroke", "11", "Кант на кръга"),
                size("photoSize", 34, 16, 190, "Големина на снимката (px)"),
                // The look menu button and the system message in this band.
                flag("lookMenu", true, "Бутон „Изглед ▾“"),
                colour("lookMenuBg", "6", "Фон на бутона „Изглед ▾“"),
                colour("lookMenuText", "11", "Текст на бутона „Изглед ▾“"),
                colour("messageBg", "27", "Фон на системното съобщение"),
                colour("messageText", "28", "Текст на системното съобщение"))));
        add(new Type(BILL_TITLES, "Заглавия на сметката", "left",
                Set.of(Height.Mode.PX), 16, 80, false, true, List.of(
                size("fontSize", 12, 9, 24, "Размер на шрифта"),
                colour("divider", "25", "Делители между заглавията"),
                text("qtyTitle", "Брой", 20, "Заглавие на количеството"),
                text("nameTitle", "Име", 20, "Заглавие на името"),
                text("priceTitle", "Цена", 20, "Заглавие на цената"))));
        // FILL is the only height mode here, so the 0..0 height range is not used for this band.
        add(new Type(BILL_LIST, "Сметката", "left",
                Set.of(Height.Mode.FILL), 0, 0, false, false, List.of(
                size("fontSize", 16, 12, 40, "Размер на текста в сметката"),
                flag("perUnit", true, "Втори ред „цена x брой“"),
                size("perUnitSize", 11, 9, 18, "Шрифт на втория ред"),
                colour("perUnitColour", "20", "Цвят на втория ред"),
                size("thumb", 30, 16, 48, "Снимка в реда (px)"),
                colour("thumbBg", "11", "Фон на снимката"),
                colour("thumbBorder", "29", "Кант на снимката"),
                colour("hintText", "30", "Подсказка за количество"),
                colour("rowBg", "11", "Подложка на редовете"),
                number("rowOpacity", 100, 0, 100, "Плътност на подложката (%)"),
                size("rowRadius", 0, 0, 12, "Заобляне на подложката (px)"),
                colour("rowText", "13", "Текст на редовете"),
                colour("stText", "#667085", "Текст на междинните суми (ST)"),
                colour("tenderText", "13", "Текст на Дадени / Ресто"),
                size("tenderSize", 0, 0, 60, "Размер на Дадени / Ресто (0 = като редовете)"),
                colour("discountText", "13", "Текст на отстъпката"),
                colour("refusedText", "#C0392B", "Текст на отказан ред"),
                colour("markerLine", "#D0D7DE", "Линия над сумите"),
                number("rowHeight", 0, 0, 90, "Височина на подложката (px)"),
                number("rowGap", 1, 0, 12, "Разстояние между подложките (px)"),
                number("rowMargin", 0, 0, 24, "Отстъп на подложката отстрани (px)"),
                number("rowPadding", 4, 0, 16, "Отстъп на текста в подложката (px)"),
                flag("rowTextFit", true, "Текстът следва подложката"),
                picture("picture", "Снимка на полето"),
                choice("pictureFit", FIT_COVER, List.of(FIT_COVER, FIT_CONTAIN, FIT_TILE, FIT_CENTRE),
                        "Снимката"),
                number("pictureOpacity", 100, 0, 100, "Плътност на снимката (%)"),
                number("pictureX", 50, 0, 100, "Снимката: хоризонтално (%)"),
                number("pictureY", 50, 0, 100, "Снимката: вертикално (%)"),
                number("pictureZoom", 100, 100, 400, "Увеличение на снимката (%)"),
                flag("glow", false, "Неонова лампа около сметката"),
                choice("glowWhen", GLOW_WHILE_PAYING, List.of(GLOW_WHILE_PAYING, GLOW_WITH_LINES, GLOW_ALWAYS),
                        "Кога свети лампата"),
                // Seconds without action before the lamp lights while the bill has lines.
                number("glowIdle", 30, 0, 600, "Докато има артикули: свети след … секунди без действие (0 - веднага)"),
                colour("glowColour", "#00E5FF", "Цвят на лампата"),
                // How the lamp moves, and how fast.
                choice("glowMode", "run", List.of("run", "pulse", "steady"), "Движение на лампата"),
                number("glowSpeed", 3, 0.5, 10, "Обиколка / пулс за (секунди)"),
                number("glowWidth", 3, 1, 6, "Дебелина на светлата линия (px)"),
                number("glowSpread", 12, 0, 30, "Разливане на светлината (px)"),
                number("glowFade", 0.8, 0, 3, "Плавно светване (секунди, 0 = веднага)"))));
        // This band and ICON_STRIP are the only ones with slots set to true.
        add(new Type(DARK_BAND, "Черна лента", "left",
                Set.of(Height.Mode.PX), 26, 80, true, true, List.of(
                size("slotWidth", 34, 26, 120, "Ширина на малките клавиши"),
                flag("priceCheck", true, "Поле „проверка на цена“"),
                colour("fieldBg", "22", "Фон на полето"),
                colour("fieldBorder", "23", "Кант на полето"),
                colour("fieldPrompt", "24", "Подсказка в полето"),
                colour("fieldText", "11", "Текст в полето"),
                colour("fieldSelection", "12", "Маркиран текст в полето"))));
        add(new Type(ENTRY, "Поле за баркод", "left",
                Set.of(Height.Mode.PX), 26, 80, false, false, List.of(
                size("fontSize", 15, 11, 28, "Размер на шрифта"),
                colour("prompt", "32", "Подсказка"),
                colour("sumPrompt", "31", "Подсказка „сума от клиент“"))));
        add(new Type(TOTAL, "Сумата", "left",
                Set.of(Height.Mode.PX), 26, 160, false, false, List.of(
                colour("parkedBg", "16", "Фон при резервна сметка"),
                text("caption", "ЗА ПЛАЩАНЕ", 30, "Надпис"),
                colour("captionColour", "15", "Цвят на надписа"),
                size("captionSize", 13, 9, 30, "Размер на надписа"),
                colour("valueColour", "14", "Цвят на сумата"),
                size("valueSize", 26, 18, 60, "Размер на сумата"),
                flag("badgeShown", true, "Съобщение при приключване"),
                colour("badgeText", "15", "Съобщение: цвят на текста"),
                size("badgeSize", 13, 9, 30, "Съобщение: размер на текста"),
                colour("badgeBg", "11", "Съобщение: фон"),
                number("badgeBgOpacity", 55, 0, 100, "Съобщение: плътност на фона (%)"),
                colour("badgeBorder", "15", "Съобщение: кант"),
                number("badgeBorderWidth", 1, 0, 6, "Съобщение: дебелина на канта (px)"),
                number("badgeRadius", 4, 0, 30, "Съобщение: заобляне (px)"),
                number("badgeSeconds", 15, 2, 120, "Съобщение: стои на екрана (секунди)"))));
        // Which views each of these strips takes part in.
        add(new Type(ICON_STRIP, "Сини квадрати", "right",
                Set.of(Height.Mode.PX), 26, 160, true, true,
                List.of(choice(SHOW_IN, "both", ColumnAssembler.VIEWS,
                        "Показва се"))));
        // The arrow width's minimum equals its fallback of 26, so the arrows can only be widened.
        add(new Type(GROUP_STRIP, "Групи", "right",
                Set.of(Height.Mode.PX), 26, 160, false, false, List.of(
                choice("mode", GROUPS_UNDER_SQUARES, List.of(GROUPS_UNDER_SQUARES, GROUPS_ARROWS),
                        "Подредба на групите"),
                number("perPage", 5, 3, 8, "Групи на страница"),
                colour("tab", "3", "Неизбрана група"),
                colour("picked", "5", "Избрана група"),
                size("fontSize", 12, 9, 28, "Размер на шрифта"),
                flag("bold", false, "Удебелен текст"),
                size("arrowWidth", 26, 26, 80, "Ширина на стрелките"),
                choice("showIn", "tiles", ColumnAssembler.VIEWS, "Показва се"))));
        // "swap" is the only mode that can be chosen.
        add(new Type(BODY, "Плочки / клавиатура", "right",
                Set.of(Height.Mode.FILL), 0, 0, false, false, List.of(
                choice("mode", "swap", List.of("swap"), "Плочки и клавиатура"),
                // Whether the tiles take the whole screen instead of the bill.
                flag("tilesFullScreen", true, "Плочките на цял екран вместо сметката"),
                colour("doneBg", "#1565C0", "„Сметката е приключена“: фон"),
                colour("doneText", "#FFFFFF", "„Сметката е приключена“: текст"),
                size("doneFontSize", 64, 16, 200, "„Сметката е приключена“: размер на текста"),
                text("busyWords", "Приключва…", 40, "Текст, докато апаратът отговори"),
                text("doneWords", "Сметката е приключена", 40, "Текст след отпечатан бон"),
                text("refusedWords", "Сметката НЕ е приключена", 40, "Текст при отказ"),
                colour("refusedBg", "#C62828", "Отказ: фон"),
                colour("refusedText", "#FFFFFF", "Отказ: текст"),
                flag("cardFullScreen", false, "„Чакаща карта“ на цял екран"))));
    }

    private BandSpec() {}

    /**
     * Types are keyed by their type string, so each constant above may be added only once.
     */
    private static void add(Type t) { TYPES.put(t.type(), t); }

    /** The spec for a band type, or null when there is none. */
    public static Type of(String type) {
        // A null type returns null at once instead of reaching the map lookup, so callers get one
        // answer for an unknown or a missing type.
        return type == null ? null : TYPES.get(type);
    }

    /** Every declared band type, in the order they were added. */
    public static List<Type> all() {
        // The values are copied before they are wrapped, so the caller gets a snapshot in
        // insertion order and cannot change TYPES through it.
        return Collections.unmodifiableList(new ArrayList<>(TYPES.values()));
    }

    /** The value a property takes when the band keeps none. Null when the
     *  spec does not know the type or the property. */
    public static Object fallback(String type, String key) {
        // Any type or key the spec does not know gives null rather than an exception.
        Type t = of(type);
        Prop p = t == null ? null : t.prop(key);
        return p == null ? null : p.fallback();
    }

    /** A bill's text colour for [key], falling back to [rowText] when the band
     *  keeps no value of its own for it. */
    public static ColourRef billText(TillLayout.Band bill, String key) {
        // This checks whether the key is present, not what its value is. A key kept with any value
        // wins over rowText, even when that value equals rowText's.
        return bill.props().containsKey(key) ? bill.colour(key) : bill.colour("rowText");
    }

    /** A bill with [rowText] set to one colour; the tender and discount colours
     *  that matched the old row text follow it. */
    public static TillLayout.Band withRowText(TillLayout.Band bill, String colour) {
        // Each tender or discount colour is compared against the bill's old row text, not the new
        // one, so only the keys that matched the old colour are moved along. A key the band does
        // not keep is left unset, because billText already makes it follow rowText.
        TillLayout.Band out = bill.withProp("rowText", colour);
        for (String k : new String[]{"tenderText", "discountText"})
            if (bill.props().containsKey(k)
                    && bill.colour(k).equals(bill.colour("rowText")))
                out = out.withProp(k, colour);
        return out;
    }

    private static Prop colour(String key, String fallback, String label) {
        return new Prop(key, Kind.COLOUR, fallback, 0, 0, List.of(), label, false);
    }

    private static Prop number(String key, double fallback, double min, double max, String label) {
        return new Prop(key, Kind.NUMBER, whole(fallback), min, max, List.of(), label, false);
    }

    /**
     * This differs from number only in that scales is true, which marks the value as a size.
     */
    private static Prop size(String key, double fallback, double min, double max, String label) {
        return new Prop(key, Kind.NUMBER, whole(fallback), min, max, List.of(), label, true);
    }

    /** Whole numbers are kept as Integer, others as Double. */
    private static Object whole(double v) {
        // Whole values are stored as Integer so a fallback compares and prints like a stored whole
        // number: 34.0 becomes Integer 34, while 0.8 or 0.5 stay Double. The cast to Object on
        // both branches stops the conditional from promoting the int back to double.
        return v == Math.rint(v) ? (Object) (int) v : (Object) v;
    }

    private static Prop flag(String key, boolean fallback, String label) {
        return new Prop(key, Kind.FLAG, fallback, 0, 0, List.of(), label, false);
    }

    /**
     * For TEXT the max field holds the longest text allowed, and min stays 0.
     */
    private static Prop text(String key, String fallback, int maxLength, String label) {
        return new Prop(key, Kind.TEXT, fallback, 0, maxLength, List.of(), label, false);
    }

    private static Prop choice(String key, String fallback, List<String> options, String label) {
        // The choices are copied into an immutable list, so later changes to the list passed in,
        // such as ColumnAssembler.VIEWS, do not reach the spec. The fallback is not checked
        // against the options.
        return new Prop(key, Kind.CHOICE, fallback, 0, 0, List.copyOf(options), label, false);
    }

    private static Prop picture(String key, String label) {
        // A picture falls back to the empty string when the band keeps none.
        return new Prop(key, Kind.PICTURE, "", 0, 0, List.of(), label, false);
    }
}
