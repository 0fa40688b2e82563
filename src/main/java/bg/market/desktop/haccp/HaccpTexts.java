package bg.market.desktop.haccp;

import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.dto.JournalResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Small shared text helpers: parsing what the keyboard typed, limits, dates, journal
 *  names and template values. */
public final class HaccpTexts {
    private HaccpTexts() { }

    /** A typed number ("85", "8,5") rounded half-up to a whole, or null. */
    static Integer wholeNumber(String text) {
        if (blank(text)) return null;
        try {
            // Comma and dot both count as the decimal mark: "8,5" rounds half-up to 9 and "-8,5"
            // to -9.
            return new BigDecimal(text.trim().replace(',', '.'))
                    .setScale(0, RoundingMode.HALF_UP)
                    .intValueExact();
        } catch (ArithmeticException | NumberFormatException notANumber) {
            return null;
        }
    }

    static String nzTrim(String text) { return text == null ? "" : text.trim(); }

    /** Parts joined by a separator, blanks dropped — null when nothing is left to say. */
    static String joined(String separator, String... parts) {
        var out = Arrays.stream(parts).filter(p -> !blank(p))
                .map(String::trim).collect(Collectors.joining(separator));
        return out.isEmpty() ? null : out;
    }

    /** A product's limits in words, e.g. "до 8 °C". */
    static String limits(BigDecimal min, BigDecimal max) {
        if (min == null && max == null) return "без граници";
        if (min == null) return "до " + plain(max) + " \u00b0C";
        if (max == null) return "от " + plain(min) + " \u00b0C";
        return plain(min) + " до " + plain(max) + " \u00b0C";
    }

    /** A position lowercased to sit inside a sentence. */
    static String inSentence(String position) {
        if (position == null || position.isBlank()) return position;
        var p = position.trim();
        // A second capital letter marks an abbreviation: leave it alone.
        if (p.length() > 1 && Character.isUpperCase(p.charAt(1))) return p;
        return Character.toLowerCase(p.charAt(0)) + p.substring(1);
    }

    /** Weekly hours as one line, only the days that are filled in. */
    static String hours(HaccpAnswers a) {
        var parts = new ArrayList<String>();
        if (!blank(a.hoursWeekdays)) parts.add("делнични дни " + a.hoursWeekdays.trim());
        if (!blank(a.hoursSaturday)) parts.add("събота " + a.hoursSaturday.trim());
        if (!blank(a.hoursSunday)) parts.add("неделя " + a.hoursSunday.trim());
        // Returns an empty string, not null, when no day is filled in.
        return String.join("; ", parts);
    }

    /** Hand sinks / tool sinks ("-" when unknown), null when both are unknown. */
    static String sinks(HaccpDtos.RoomDto r) {
        if (r.handSinks() == null && r.toolSinks() == null) return null;
        return (r.handSinks() == null ? "-" : r.handSinks()) + " / " + (r.toolSinks() == null ? "-" : r.toolSinks());
    }

    /** A journal's own name, or the fallback when it is missing. */
    static String journalName(HaccpData data, String kind, String fallback) {
        JournalResponse j = data.journalOfKind(kind);
        return j == null ? fallback : j.name();
    }

    /** A number for display with a decimal comma and trailing zeros stripped
     *  ("7.00" -> "7", "7.30" -> "7,3"). */
    static String plain(BigDecimal number) {
        if (number == null) return null;
        var v = number.stripTrailingZeros();
        // stripTrailingZeros turns "700" into 7E+2; setting scale 0 keeps toPlainString at "700".
        if (v.scale() < 0) v = v.setScale(0);
        return v.toPlainString().replace('.', ',');
    }

    static String day(String iso) {
        var y = HaccpChecks.date(iso);
        // Text that does not parse as a date is returned unchanged.
        return y == null ? iso : HaccpDocuments.DAY.format(y);
    }

    /** Newline-separated entries, blanks dropped. */
    static List<String> lines(String text) {
        return text == null || text.isBlank() ? List.of()
                : Arrays.stream(text.split("\\R")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    /** Ordered row from name/value pairs, skipping null values. */
    static Map<String, String> row(String... pairs) {
        var m = new LinkedHashMap<String, String>();
        // A trailing name without a value is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /** A typed field as a template value, trimmed; blanks are left out. */
    static void put(HaccpTemplates.Context c, String key, String value) {
        var v = HaccpTemplates.typed(value);
        if (v != null && !v.isBlank()) c.values.put(key, v.trim());
    }

    /** Adds a template flag when it is on. */
    static void flag(HaccpTemplates.Context c, String flag, boolean on) {
        if (on) c.flags.add(flag);
    }

    /** An unmodifiable ordered map from name/value pairs. */
    static Map<String, String> orderedMap(String... pairs) {
        var m = new LinkedHashMap<String, String>();
        // Unlike row, null values are kept, and a repeated name keeps its first position but takes
        // the later value.
        for (int i = 0; i + 1 < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
        return Collections.unmodifiableMap(m);
    }

    static boolean blank(String s) { return s == null || s.isBlank(); }
}
