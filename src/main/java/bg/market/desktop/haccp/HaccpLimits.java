package bg.market.desktop.haccp;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Limits and defaults for the HACCP answers: which ones are shown, their bounds and labels, and
 * how typed answers are normalised and checked.
 */
public final class HaccpLimits {

    public static final int COLD_CHECKS = 2;
    public static final int COLD_CHECKS_PLAN = 3;
    static final int FREEZER = -18;
    static final String CELSIUS = " °C";

    static final Range ZERO_TO_FOUR = new Range(BigDecimal.ZERO, BigDecimal.valueOf(4));
    static final Range DAIRY = new Range(BigDecimal.valueOf(2), BigDecimal.valueOf(6));

    /** Default thawing instruction. */
    public static final String THAWING =
            "Размразяването на замразените месни продукти и замразени тестени изделия да става постепенно на стайна температура. "
            + "Замразените зеленчуци и полуфабрикати не се размразяват, а се подлагат на термична обработка.";

    /** Default answer per key, in the order the keys are built. */
    public static final Map<String, Object> DEFAULTS;

    static {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("coldChecksPerDay", 3);
        defaults.put("receptionTempChilledMax", 4);
        defaults.put("receptionTempFrozenMax", -18);
        defaults.put("calibrationMonths", 12);
        defaults.put("reviewMonths", 12);
        defaults.put("coreTempMin", 75);
        defaults.put("grillTempMin", 200);
        defaults.put("grillMinutes", "5-45");
        defaults.put("fryTempMax", 175);
        defaults.put("fryMinutes", "3-10");
        defaults.put("fryOilTempMin", 160);
        defaults.put("fryOilTempMax", 175);
        defaults.put("fryDegreeAllowed", "А, Б преди В");
        defaults.put("hotHoldMinTemp", 63);
        defaults.put("hotHoldMaxHours", 3);
        defaults.put("reheatTemp", 75);
        defaults.put("saladShelfHours", 12);
        defaults.put("saladTempMax", 4);
        defaults.put("thawingMethod", THAWING);
        defaults.put("internalAuditWindow", "01.12-31.12");
        DEFAULTS = Collections.unmodifiableMap(defaults);
    }

    public static final List<String> KEYS = List.copyOf(
            List.of("coldChecksPerDay", "receptionTempChilledMax", "receptionTempFrozenMax", "calibrationMonths", "reviewMonths",
                    "coreTempMin", "grillTempMin", "grillMinutes",
                    "fryTempMax", "fryMinutes", "fryOilTempMin", "fryOilTempMax", "fryDegreeAllowed",
                    "hotHoldMinTemp", "hotHoldMaxHours", "reheatTemp",
                    "saladShelfHours", "saladTempMax", "thawingMethod", "internalAuditWindow"));

    /** Shown regardless of the chosen activities. */
    public static final List<String> ALWAYS = List.of("coldChecksPerDay", "receptionTempChilledMax",
            "receptionTempFrozenMax", "calibrationMonths", "reviewMonths");
    static final List<String> GRILL = List.of("grillTempMin", "grillMinutes");
    static final List<String> FRYER = List.of("fryTempMax", "fryMinutes", "fryOilTempMin", "fryOilTempMax", "fryDegreeAllowed");
    static final List<String> HOT_HOLD = List.of("hotHoldMinTemp", "hotHoldMaxHours", "reheatTemp");
    static final List<String> SALADS = List.of("saladShelfHours", "saladTempMax");

    private static final List<String> OIL = List.of("fryOilTempMin", "fryOilTempMax");
    static final Set<String> MINUTES = Set.of("grillMinutes", "fryMinutes");

    /** Allowed whole-number range per numeric key. */
    public static final Map<String, int[]> BOUNDS;

    static {
        Map<String, int[]> bounds = new LinkedHashMap<>();
        bounds.put("coldChecksPerDay", new int[] { 1, 24 });
        bounds.put("receptionTempChilledMax", new int[] { -2, 10 });
        bounds.put("receptionTempFrozenMax", new int[] { -30, -10 });
        bounds.put("calibrationMonths", new int[] { 1, 120 });
        bounds.put("reviewMonths", new int[] { 1, 120 });
        bounds.put("coreTempMin", new int[] { 40, 100 });
        bounds.put("grillTempMin", new int[] { 100, 300 });
        bounds.put("fryTempMax", new int[] { 100, 300 });
        bounds.put("fryOilTempMin", new int[] { 100, 250 });
        bounds.put("fryOilTempMax", new int[] { 100, 250 });
        bounds.put("hotHoldMinTemp", new int[] { 40, 100 });
        bounds.put("hotHoldMaxHours", new int[] { 1, 72 });
        bounds.put("reheatTemp", new int[] { 40, 100 });
        bounds.put("saladShelfHours", new int[] { 1, 72 });
        bounds.put("saladTempMax", new int[] { 0, 10 });
        BOUNDS = Collections.unmodifiableMap(bounds);
    }

    /** Field labels, also quoted in the problem messages. */
    public static final Map<String, String> LABELS;

    static {
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("coldChecksPerDay", "Проверка на хладилниците, пъти на ден");
        labels.put("receptionTempChilledMax", "Прием на охладени храни, до °C");
        labels.put("receptionTempFrozenMax", "Прием на замразени храни, при °C");
        labels.put("calibrationMonths", "Калибриране на термометрите, на месеца");
        labels.put("reviewMonths", "Преразглеждане на инструкциите, на месеца");
        labels.put("coreTempMin", "В центъра на продукта, минимум °C");
        labels.put("grillTempMin", "Температура на печене, над °C");
        labels.put("grillMinutes", "Време на печене, минути");
        labels.put("fryTempMax", "Температура на пържене, до °C");
        labels.put("fryMinutes", "Време на пържене, минути");
        labels.put("fryOilTempMin", "Мазнината, от °C");
        labels.put("fryOilTempMax", "Мазнината, до °C");
        labels.put("fryDegreeAllowed", "Степен на изпържване");
        labels.put("hotHoldMinTemp", "Топло съхранение, минимум °C");
        labels.put("hotHoldMaxHours", "До часа от приготвяне");
        labels.put("reheatTemp", "Допълнително затопляне, минимум °C");
        labels.put("saladShelfHours", "Срок, до часа от заготвяне");
        labels.put("saladTempMax", "Съхранение, до °C");
        labels.put("thawingMethod", "Начин");
        labels.put("internalAuditWindow", "Вътрешен одит веднъж годишно, от-до");
        LABELS = Collections.unmodifiableMap(labels);
    }

    /** The frying degree scale. */
    static final List<String> FRY_DEGREES = List.of("А", "Б", "В", "Г", "Д");

    /** Words and hyphens of a frying degree answer. */
    private static final java.util.regex.Pattern DEGREE_TOKEN =
            java.util.regex.Pattern.compile("\\p{L}+|-");

    private HaccpLimits() {}

    /** Keys asked for the chosen activities, in printed order. */
    public static List<String> shown(final HaccpAnswers answers) {
        List<String> keys = new ArrayList<>(ALWAYS);
        List<String> activities = answers.activities == null ? List.of() : answers.activities;
        if (HaccpCodes.thermal(activities)) keys.add("coreTempMin");
        if (answers.has("GRILL")) keys.addAll(GRILL);
        if (answers.has("FRYER")) keys.addAll(FRYER);
        if (answers.has("HOT_DISPLAY")) keys.addAll(HOT_HOLD);
        if (answers.has("SALADS")) keys.addAll(SALADS);
        if (answers.has("THAWING")) keys.add("thawingMethod");
        if (HaccpCodes.plan(activities)) keys.add("internalAuditWindow");
        return keys;
    }

    /** The number of cold checks depends on whether a plan is made; the rest come from DEFAULTS. */
    public static Object defaultOf(final String key, final HaccpAnswers answers) {
        if ("coldChecksPerDay".equals(key)) {
            // The cold-check default follows the plan choice: 3 with a plan, 2 without, so it is
            // not taken from DEFAULTS, whose 3 is only the fallback order entry.
            return HaccpCodes.plan(answers.activities) ? COLD_CHECKS_PLAN : COLD_CHECKS;
        }
        return DEFAULTS.get(key);
    }

    /** What to write beside a suggested number so the review shows where it came from. */
    static String sourceOf(final String key, final HaccpAnswers answers) {
        // Without a plan the cold-check count is a customary figure rather than the template's, so
        // the review note says so; every other key is marked as taken from the template.
        return "coldChecksPerDay".equals(key) && !HaccpCodes.plan(answers.activities)
                ? "обичайно - провери" : "по образеца - провери";
    }

    /** Reads the answer field named by the key. */
    public static Object answer(final HaccpAnswers answers, final String key) {
        try {
            return field(key).get(answers);
        } catch (IllegalAccessException caught) {
            throw new IllegalStateException(caught);
        }
    }

    private static void set(final HaccpAnswers answers, final String key, final Object value) {
        try {
            field(key).set(answers, value);
        } catch (IllegalAccessException caught) {
            throw new IllegalStateException(caught);
        }
    }

    private static Field field(final String key) {
        try {
            // Keys map to public fields of HaccpAnswers by exact name; a key without a field
            // throws IllegalArgumentException.
            return HaccpAnswers.class.getField(key);
        } catch (NoSuchFieldException missing) {
            throw new IllegalArgumentException(key, missing);
        }
    }

    /** The answer to print; falls back to the default when it is invalid or the oil band is reversed. */
    public static String value(final HaccpAnswers a, final String key) {
        // Both oil keys fall back together when the band is reversed: each side is first resolved
        // on its own (invalid or blank gives the default), so a printed "from" never exceeds the
        // printed "to" only because both revert to the defaults 160 and 175.
        if (OIL.contains(key) && Integer.parseInt(single(a, OIL.get(0))) > Integer.parseInt(single(a, OIL.get(1)))) {
            return String.valueOf(defaultOf(key, a));
        }
        return single(a, key);
    }

    private static String single(final HaccpAnswers a, final String key) {
        Object answer = answer(a, key);
        if (answer instanceof String text && !text.isBlank()) {
            String normalised = normalise(key, text);
            // An invalid typed answer never reaches the printout; the default is printed in its
            // place, so problem(HaccpAnswers) must be checked first if the operator is to see the
            // error.
            return problem(key, normalised) == null ? normalised : String.valueOf(defaultOf(key, a));
        }
        // A stored Integer is rechecked against its bounds; any other type, null or an
        // out-of-range number prints the default instead.
        return String.valueOf(answer instanceof Integer whole && problem(key, String.valueOf(whole)) == null
                ? whole : defaultOf(key, a));
    }

    public static int number(final HaccpAnswers a, final String key) {
        return Integer.parseInt(value(a, key));
    }

    /** "5 -  45  МИНУТИ" and "5–45" are one band and must read the same afterwards. */
    public static String normalise(final String key, final String typed) {
        if (typed == null || typed.isBlank()) return null;
        String value = typed.trim();
        if (MINUTES.contains(key)) {
            // A trailing "мин", "мин." or "минути" in any case is dropped and dashes are joined
            // without spaces, so "5 -  45  МИНУТИ" becomes "5-45".
            value = value.replaceAll("(?iu)\\s*мин(ути|\\.)?\\s*$", "")
                    .replaceAll("\\s*[-–—]\\s*", "-").trim();
        } else if ("internalAuditWindow".equals(key)) {
            value = value.replaceAll("\\s*[-–—]\\s*", "-");
            // "1.5-31.5." becomes "01.05-31.05": days and months padded, trailing dots dropped.
            java.util.regex.Matcher dates = java.util.regex.Pattern
                    .compile("(\\d{1,2})\\.(\\d{1,2})\\.?-(\\d{1,2})\\.(\\d{1,2})\\.?").matcher(value);
            // Text that is not two day.month dates is left as typed for problem() to reject.
            if (dates.matches()) {
                value = two(dates.group(1)) + "." + two(dates.group(2)) + "-"
                        + two(dates.group(3)) + "." + two(dates.group(4));
            }
        }
        return value;
    }

    private static String two(final String digits) {
        return digits.length() == 1 ? "0" + digits : digits;
    }

    /** Null means it prints; anything else says what to fix in the operator's own language. */
    public static String problem(final String key, final String normalised) {
        if (normalised == null) return null;
        // Unknown keys are quoted by their own name rather than failing.
        String name = "„" + LABELS.getOrDefault(key, key) + "“";
        int[] bounds = BOUNDS.get(key);
        if (bounds != null) {
            Integer value = integer(normalised);
            return value == null || value < bounds[0] || value > bounds[1]
                    ? name + " - цяло число от " + bounds[0] + " до " + bounds[1] + "." : null;
        }
        if (MINUTES.contains(key)) {
            // The -1 limit keeps empty trailing parts, so "5-" splits into two parts and fails on
            // the empty one instead of passing as one part.
            String[] band = normalised.split("-", -1);
            Integer from = band.length == 2 ? integer(band[0]) : null;
            Integer to = band.length == 2 ? integer(band[1]) : null;
            // The band must start at zero or above and strictly rise; "5-5" is rejected.
            return from == null || to == null || from < 0 || from >= to
                    ? name + " - от-до в минути, напр. 5-45, първото по-малко." : null;
        }
        if ("fryDegreeAllowed".equals(key)) {
            return fryDegrees(normalised) != null ? null
                    : name + " - степените от скалата А-Д на кирилица: букви („А, Б“), обхват („А-Б“, „от А до Б“, „до Б“) и границата, която не се достига („А, Б преди В“).";
        }
        if ("internalAuditWindow".equals(key)) {
            String[] window = normalised.split("-", -1);
            // dd.MM needs two digits each, which is why normalise pads them first; "31.02" fails
            // to parse and is reported.
            java.time.MonthDay start = window.length == 2 ? monthDay(window[0]) : null;
            java.time.MonthDay end = window.length == 2 ? monthDay(window[1]) : null;
            // The window may not wrap over the new year.
            return start == null || end == null || start.isAfter(end)
                    ? name + " - два дни дд.мм-дд.мм, напр. 01.12-31.12, първият не след втория." : null;
        }
        return null;
    }

    /** The first problem among the shown answers, then a reversed oil band. */
    public static String problem(final HaccpAnswers a) {
        List<String> shown = shown(a);
        for (String key : shown) {
            Object answer = answer(a, key);
            // Stored Integers are turned back into text so numeric and typed answers go through
            // the same normalise and problem checks.
            String normalised = answer == null ? null : normalise(key, String.valueOf(answer));
            String wrong = problem(key, normalised);
            if (wrong != null) return wrong;
        }
        // The oil band is compared only after every answer passed, so both sides parse as integers
        // here.
        if (shown.contains("fryOilTempMin")
                && Integer.parseInt(single(a, OIL.get(0))) > Integer.parseInt(single(a, OIL.get(1)))) {
            return "Мазнината - „от“ не може да е над „до“.";
        }
        return null;
    }

    /** The allowed degrees in scale order, or null when the text is not understood. */
    public static List<String> fryDegrees(final String text) {
        if (text == null || text.isBlank()) return null;
        // Only Latin capital A is mapped to Cyrillic А; any other Latin letter or a digit left
        // after this rejects the whole answer below.
        String latinView = text.trim().toUpperCase(java.util.Locale.forLanguageTag("bg"))
                .replace('A', 'А').replaceAll("[–—]", "-");
        // Latin letters or digits are not on the Cyrillic scale.
        if (latinView.matches("(?s).*[A-Z0-9].*")) return null;
        List<String> tokens = new ArrayList<>();
        java.util.regex.Matcher scan = DEGREE_TOKEN.matcher(latinView);
        while (scan.find()) tokens.add(scan.group());

        // Indexes rather than letters are collected so the result follows scale order, not typing
        // order.
        java.util.Set<Integer> degrees = new java.util.TreeSet<>();
        int i = 0;
        while (i < tokens.size()) {
            String word = tokens.get(i);
            int grade = FRY_DEGREES.indexOf(word);
            if (grade >= 0) {
                // "А-В" is read as a range only when a scale letter follows the hyphen; otherwise
                // the letter counts alone and the stray hyphen is rejected on the next pass.
                if (i + 2 < tokens.size() && tokens.get(i + 1).equals("-")
                        && FRY_DEGREES.contains(tokens.get(i + 2))) {
                    if (!degreeRange(degrees, grade, FRY_DEGREES.indexOf(tokens.get(i + 2)))) return null;
                    i += 3;
                } else {
                    degrees.add(grade);
                    i++;
                }
            } else if (word.equals("ОТ") && i + 3 < tokens.size() && FRY_DEGREES.contains(tokens.get(i + 1))
                    && tokens.get(i + 2).equals("ДО") && FRY_DEGREES.contains(tokens.get(i + 3))) {
                if (!degreeRange(degrees, FRY_DEGREES.indexOf(tokens.get(i + 1)),
                        FRY_DEGREES.indexOf(tokens.get(i + 3)))) return null;
                i += 4;
            } else if (word.equals("ДО") && i + 1 < tokens.size() && FRY_DEGREES.contains(tokens.get(i + 1))) {
                // "до Б" always starts at А, so the range can never run backwards and the result
                // is not checked.
                degreeRange(degrees, 0, FRY_DEGREES.indexOf(tokens.get(i + 1)));
                i += 2;
            } else if (word.equals("ПРЕДИ") && i + 2 == tokens.size() && FRY_DEGREES.contains(tokens.get(i + 1))) {
                // With no degrees listed before it, everything below the limit is allowed.
                if (degrees.isEmpty()) {
                    int stop = FRY_DEGREES.indexOf(tokens.get(i + 1));
                    if (stop == 0) return null;
                    degreeRange(degrees, 0, stop - 1);
                }
                i += 2;
            } else if (word.equals("И")) {
                i++;
            } else {
                return null;
            }
        }
        // A TreeSet keeps the indexes sorted and unique, so "Б, А, Б" comes back as А, Б.
        return degrees.isEmpty() ? null : degrees.stream().map(FRY_DEGREES::get).toList();
    }

    /** A band run backwards is not a band. */
    private static boolean degreeRange(final java.util.Set<Integer> into, final int from, final int to) {
        if (from > to) return false;
        for (int degree = from; degree <= to; degree++) into.add(degree);
        return true;
    }

    /** Stores an already normalised answer; bounded keys are stored as integers. */
    public static void put(final HaccpAnswers a, final String key, final String value) {
        set(a, key, value == null ? null : BOUNDS.containsKey(key) ? Integer.valueOf(value) : value);
    }

    /** Null when the text is not a whole number of up to four digits. */
    private static Integer integer(final String text) {
        try {
            // Up to four digits with an optional minus fits any int, so the overflow catch only
            // guards the parse; five digits are rejected as not a number.
            return text != null && text.matches("-?\\d{1,4}") ? Integer.valueOf(text) : null;
        } catch (NumberFormatException overflow) {
            return null;
        }
    }

    /** Null when the text is not a dd.MM day. */
    private static java.time.MonthDay monthDay(final String date) {
        try {
            return java.time.MonthDay.parse(date, java.time.format.DateTimeFormatter.ofPattern("dd.MM"));
        } catch (java.time.format.DateTimeParseException invalid) {
            return null;
        }
    }

    /**
     * Fills shown answers that are blank or still hold an earlier suggestion with the default and
     * records its source; suggested answers of hidden keys are cleared. Keys in touched are left alone.
     */
    public static void suggest(final HaccpAnswers a, final Map<String, String> sources,
            final java.util.Collection<String> touched) {
        List<String> shown = shown(a);
        for (String key : KEYS) {
            if (touched.contains(key)) continue;
            Object now = answer(a, key);
            boolean empty = now == null || now instanceof String text && text.isBlank();
            if (!shown.contains(key)) {
                // Only answers that were filled by a suggestion are cleared when their key is
                // hidden; an answer the operator typed stays in the field for when the key is
                // shown again.
                if (sources.remove(key) != null) set(a, key, null);
                continue;
            }
            // A filled value without a source was typed or confirmed by the operator and is kept,
            // as is a suggestion that still equals the default. A value that still has a source but
            // differs from the default is a stale suggestion and is refreshed, so a changed source
            // text, such as the cold-check count after the plan choice changes, takes effect.
            if (!empty && (!sources.containsKey(key) || java.util.Objects.equals(now, defaultOf(key, a)))) continue;
            set(a, key, defaultOf(key, a));
            sources.put(key, sourceOf(key, a));
        }
    }

    /** For callers that have no draft to protect. */
    static void suggest(final HaccpAnswers a, final Map<String, String> sources) {
        suggest(a, sources, java.util.Set.of());
    }

    /** Puts a plus sign in front of positive temperatures. */
    static String signed(final BigDecimal degrees) {
        String magnitude = HaccpTexts.plain(degrees);
        return degrees.signum() > 0 ? "+" + magnitude : magnitude;
    }

    /**
     * Writes "a-b" as "от a до b". Hyphen and en dash are one range written twice; anything
     * unmatched is left as the operator typed it.
     */
    static String range(final String text) {
        if (text == null) return null;
        // The limit of 2 splits at the first hyphen or en dash only, so "5-10-15" becomes "от 5 до
        // 10-15"; an empty side leaves the text as typed.
        String[] parts = text.trim().split("\\s*[-–]\\s*", 2);
        return parts.length == 2 && (!parts[0].isEmpty() && !parts[1].isEmpty())
                ? "от " + parts[0] + " до " + parts[1] : text.trim();
    }

    static String reception(final int max) {
        // A positive limit prints as a band from zero, e.g. 4 gives "от 0 до +4 °C"; zero or below
        // prints as "до -18 °C".
        return max > 0 ? "от 0 до +" + max + " °C" : "до " + max + " °C";
    }

    /** A temperature band; either bound may be open. */
    record Range(BigDecimal min, BigDecimal max) {

        String compact() {
            if (min == null) return "до " + HaccpTexts.plain(max) + " °C";
            if (max == null) return "от " + HaccpTexts.plain(min) + " °C";
            // A negative lower bound is written with words, since "-2--1" would be unreadable;
            // non-negative bands use the short "2-6 °C" form.
            return min.signum() < 0
                    ? "от " + HaccpTexts.plain(min) + " до " + HaccpTexts.plain(max) + " °C"
                    : HaccpTexts.plain(min) + "-" + HaccpTexts.plain(max) + " °C";
        }

        String sentence() {
            if (min == null) return "до " + signed(max) + " °C";
            if (max == null) return "от " + signed(min) + " °C";
            return "от " + signed(min) + " до " + signed(max) + " °C";
        }
    }

    /** Joins the distinct bands in ascending order; with none given, 0-4 °C. */
    static String chilled(final Collection<Range> sources, final boolean leadIn) {
        List<Range> ranges = new ArrayList<>(
                new java.util.LinkedHashSet<>(sources.isEmpty() ? List.of(ZERO_TO_FOUR) : sources));
        java.util.Comparator<BigDecimal> nullsFirst = java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder());
        // Open lower bounds sort first and open upper bounds last, so "до" bands lead and "от"
        // bands close the list.
        ranges.sort(java.util.Comparator.comparing(Range::min, nullsFirst)
                .thenComparing(Range::max, java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())));
        List<String> parts = new ArrayList<>();
        for (Range source : ranges) {
            String part = leadIn ? source.sentence() : source.compact();
            // Different BigDecimal scales such as 4 and 4.0 are distinct records but may print the
            // same, so the text is checked again.
            if (!parts.contains(part)) parts.add(part);
        }
        if (parts.size() == 1) return parts.get(0);
        // Three bands print as "a, b и/или c".
        return String.join(", ", parts.subList(0, parts.size() - 1))
                + " и/или " + parts.get(parts.size() - 1);
    }

    static String frozen(final int max) {
        return max + CELSIUS;
    }
}
