package bg.market.desktop.labels;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Единният списък с <b>полета</b> за етикетите - какво може да се поставя върху тях, и стойността
 * на всяко поле по {@code LabelData}.
 *
 * Полетата се идентифицират с ключ, а не с показваното име.
 */
public final class LabelFields {

    public static final String NAME = "name";
    public static final String PRODUCT = "product";
    public static final String PRICE = "price";
    public static final String PRICE_VALUE = "priceValue";
    public static final String PRICE_PER_KG = "pricePerKg";
    public static final String BARCODE = "barcode";
    public static final String PLU = "plu";
    public static final String SKU = "sku";
    public static final String BRAND = "brand";
    public static final String MANUFACTURER = "manufacturer";
    public static final String COUNTRY = "country";
    public static final String WEIGHT = "weight";
    public static final String UNIT = "unit";
    public static final String PERCENT = "percent";
    public static final String COMPOSITION = "composition";
    public static final String ALLERGENS = "allergens";
    public static final String EXPIRY = "expiry";
    public static final String BATCH = "batch";
    public static final String GROUP = "group";
    public static final String DATE = "date";
    public static final String PREVIOUS_PRICE = "previousPrice";
    public static final String MARKDOWN_PERCENT = "markdownPercent";
    public static final String VALID_UNTIL = "validUntil";
    public static final String STICKER_CODE = "stickerCode";

    /**
     * Едно поле: {@code key} е стабилното ID, {@code title} е показваното име, {@code alias} е
     * кратката дума в текстовия шаблон ({@code {alias}}).
     */
    public record Field(String key, String title, String alias) {}

    /** Всички полета, в реда, в който се показват. */
    public static final List<Field> ALL = List.of(
            new Field(NAME, "Име (екранно)", "име"),
            new Field(PRODUCT, "Продукт (пълно име)", "продукт"),
            new Field(PRICE, "Цена (1,29 €)", "цена"),
            new Field(PRICE_VALUE, "Цена - само числото", "цена_число"),
            new Field(PRICE_PER_KG, "Цена за кг (3,23 €/кг)", "цена_кг"),
            new Field(BARCODE, "Баркод", "баркод"),
            new Field(PLU, "PLU код", "плу"),
            new Field(SKU, "Код (SKU)", "код"),
            new Field(BRAND, "Марка", "марка"),
            new Field(MANUFACTURER, "Производител", "производител"),
            new Field(COUNTRY, "Държава", "държава"),
            new Field(WEIGHT, "Тегло / обем (400 г)", "тегло"),
            new Field(UNIT, "Мярка (бр., кг)", "мярка"),
            new Field(PERCENT, "Процент (3,6 %)", "процент"),
            new Field(COMPOSITION, "Състав", "състав"),
            new Field(ALLERGENS, "Алергени", "алергени"),
            new Field(EXPIRY, "Годен до", "годен_до"),
            new Field(BATCH, "Партида", "партида"),
            new Field(GROUP, "Група", "група"),
            new Field(DATE, "Днешна дата", "дата"),
            new Field(PREVIOUS_PRICE, "Предишна цена - зачертана (намаление)", "предишна_цена"),
            new Field(MARKDOWN_PERCENT, "Процент намаление (-30 %)", "намаление"),
            new Field(VALID_UNTIL, "Намалението важи до", "важи_до"),
            new Field(STICKER_CODE, "Баркод на стикера за намаление", "код_намаление"));

    /** Ключ -> поле и кратка дума -> поле. */
    private static final Map<String, Field> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, Field> BY_ALIAS = new LinkedHashMap<>();

    static {
        // Later entries would overwrite earlier ones on a repeated key or alias, so every key and
        // alias in ALL must be unique.
        for (Field f : ALL) {
            BY_KEY.put(f.key(), f);
            // Aliases must be stored in lower case, because fill lowercases the name before it
            // looks here.
            BY_ALIAS.put(f.alias(), f);
        }
    }

    /** Плейсхолдер в текстовия шаблон: {@code {ключ}} или {@code {дума}}. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)}");

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private LabelFields() {}

    /** Има ли поле с такъв ключ. */
    public static boolean isField(String key) {
        return key != null && BY_KEY.containsKey(key);
    }

    /** Показваното име на полето; за непознат ключ - самият ключ. */
    public static String title(String key) {
        Field f = BY_KEY.get(key);
        // String.valueOf gives "null" for a null key, so callers never receive null back.
        return f == null ? String.valueOf(key) : f.title();
    }

    /** Ключът на поле по показваното му име; null, ако го няма. */
    public static String keyOf(String title) {
        // This is a linear search over ALL; titles are assumed to be unique, and the first match
        // wins.
        for (Field f : ALL) {
            if (f.title().equals(title)) {
                return f.key();
            }
        }
        return null;
    }

    /** Стойността на полето за този етикет; празно при непознат ключ. */
    public static String value(String key, LabelData d) {
        if (d == null || key == null) {
            return "";
        }
        return switch (key) {
            case NAME -> nz(d.name());
            case PRODUCT -> nz(d.product());
            case PRICE -> money(d.price(), " €");
            case PRICE_VALUE -> money(d.price(), "");
            case PRICE_PER_KG -> money(d.pricePerKg(), " €/кг");
            case BARCODE -> nz(d.barcode());
            // Uses String.valueOf rather than nz, because plu is not read as a string here.
            case PLU -> d.plu() == null ? "" : String.valueOf(d.plu());
            case SKU -> nz(d.sku());
            case BRAND -> nz(d.brand());
            case MANUFACTURER -> nz(d.manufacturer());
            case COUNTRY -> nz(d.country());
            case WEIGHT -> weight(d.weight(), d.weightUnit());
            case UNIT -> nz(d.unit());
            // Prints 3.60 as "3,6 %", because trailing zeros are stripped first.
            case PERCENT -> d.percent() == null ? "" : plain(d.percent()) + " %";
            case COMPOSITION -> nz(d.composition());
            case ALLERGENS -> nz(d.allergens());
            case EXPIRY -> d.expiry() == null ? "" : DAY.format(d.expiry());
            case BATCH -> nz(d.batch());
            case GROUP -> nz(d.group());
            // This is read from the system clock on every call, so two labels printed on either
            // side of midnight carry different dates.
            case DATE -> DAY.format(LocalDate.now());
            case PREVIOUS_PRICE -> money(d.previousPrice(), " €");
            case MARKDOWN_PERCENT ->
                    d.markdownPercent() == null ? "" : "-" + plain(d.markdownPercent()) + " %";
            case VALID_UNTIL -> d.validUntil() == null ? "" : DAY.format(d.validUntil());
            case STICKER_CODE -> nz(d.stickerCode());
            // Any key not listed above, including a valid key whose case has been changed,
            // produces an empty value rather than an error.
            default -> "";
        };
    }

    /** Трябва ли стойността на това поле да се зачертава (предишната цена). */
    public static boolean struck(String key) {
        return PREVIOUS_PRICE.equals(key);
    }

    /**
     * Попълва шаблон със стойностите на етикета.
     *
     * Заменя само плейсхолдери, които съвпадат с ключ на поле или с кратката му дума (думата -
     * без значение от главни и малки букви). Всичко друго между фигурните скоби остава буквално.
     */
    public static String fill(String t, LabelData d) {
        // Without any "{" there is nothing to replace, so the text is returned as is, with null
        // turned into "".
        if (t == null || t.indexOf('{') < 0) {
            return nz(t);
        }
        Matcher m = PLACEHOLDER.matcher(t);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // Surrounding spaces inside the braces are ignored, so "{ цена }" is filled like
            // "{цена}".
            String name = m.group(1).strip();
            Field f = BY_KEY.get(name);
            if (f == null) {
                // Aliases are matched in lower case, so "{Цена}" resolves to "цена"; keys must
                // match exactly, and "{PRICE}" matches neither, so it stays literal.
                f = BY_ALIAS.get(name.toLowerCase());
            }
            // Unknown placeholders are written back as matched, braces included, so stray text
            // like "{xyz}" survives unchanged; quoteReplacement keeps "$" and "\" in values from
            // being read as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(
                    f == null ? m.group() : value(f.key(), d)));
        }
        m.appendTail(out);
        return out.toString();
    }

    static String money(BigDecimal v, String suffix) {
        // Rounds half-up to two places, then uses a decimal comma: 1.285 gives "1,29", and 3 gives
        // "3,00" with the suffix appended.
        return v == null ? "" : v.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + suffix;
    }

    static String weight(BigDecimal v, String unit) {
        if (v == null) {
            return "";
        }
        // The strip removes the trailing space when the unit is null or empty: 400 with no unit
        // gives "400".
        return (plain(v) + " " + nz(unit)).strip();
    }

    /** 400.00 -> "400", 3.6 -> "3,6" - без научен запис и без излишни нули. */
    static String plain(BigDecimal v) {
        // The input must not be null; the callers check it first. Without toPlainString, stripping
        // 400.00 would print as "4E+2".
        return v.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
