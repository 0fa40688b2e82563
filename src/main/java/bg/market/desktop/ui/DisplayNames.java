package bg.market.desktop.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builds product display names for fiscal receipt lines, abbreviating
 * Cyrillic words so the name fits a fixed length.
 */
final class DisplayNames {
    /** Longest display name. */
    static final int MAX_LENGTH = 27;

    /** Names up to this length are never abbreviated. */
    static final int ABBREVIATE_THRESHOLD = 17;

    private static final String CYRILLIC_VOWELS = "аъоуиеюя";

    private DisplayNames() {
    }

    /** Mixed-case full name with brand, grade, specification and weight. */
    static String full(String name, String brand, String weight, String unit,
                       String gradePercent, String specColor) {
        var words = new ArrayList<String>();
        var mayShorten = new ArrayList<Boolean>();
        words(words, mayShorten, name, brand, weight, unit, gradePercent, specColor);
        return String.join(" ", words).trim();
    }

    /**
     * Uppercase display name, with the name's own words abbreviated to fit.
     *
     * @param name         the product name; only its words may be shortened
     * @param brand        optional brand
     * @param weight       decimal weight or content; empty means unit only
     * @param unit         unit code
     * @param gradePercent optional percentage such as "7.5"
     * @param specColor    optional specification
     */
    static String compose(String name, String brand, String weight, String unit,
                          String gradePercent, String specColor) {
        var words = new ArrayList<String>();
        var mayShorten = new ArrayList<Boolean>();
        words(words, mayShorten, name, brand, weight, unit, gradePercent, specColor);
        // Uppercasing happens after abbreviation, so lengths are measured on the mixed-case words.
        // Locale.ROOT keeps the result the same on every system locale.
        return abbreviateToFit(words, mayShorten).toUpperCase(Locale.ROOT);
    }

    static void words(List<String> words, List<Boolean> mayShorten,
                      String name, String brand, String weight, String unit,
                      String gradePercent, String specColor) {
        append(words, mayShorten, name, true);
        append(words, mayShorten, brand, false);
        // For example, "7.5" becomes "7,5 %".
        var grade = gradePercent == null || gradePercent.isBlank()
                ? "" : gradePercent.trim().replace('.', ',') + " %";
        append(words, mayShorten, grade, false);
        append(words, mayShorten, specColor, false);
        append(words, mayShorten, weightWithUnit(weight, unit), false);
    }

    /**
     * Content with its unit, decimal comma instead of point. A missing content
     * gives only the unit.
     */
    static String weightWithUnit(String weight, String unit) {
        var hasWeight = weight != null && !weight.isBlank();
        var u = unitLabel(unit);
        if (!hasWeight) return u;
        var w = weight.trim().replace('.', ',');
        return u.isEmpty() ? w : w + " " + u;
    }

    /** Fixed code to its Bulgarian short label (an absent code has none, an unknown one stays as is). */
    static String unitLabel(String code) {
        if (code == null || code.isBlank()) return "";
        return switch (code) {
            case "LITER" -> "л.";
            case "MILLILITER" -> "мл.";
            case "GRAM" -> "гр.";
            case "KILOGRAM" -> "кг.";
            case "PIECE" -> "бр.";
            case "PACK" -> "стек";
            case "CARTON" -> "кашон";
            case "METER" -> "м.";
            default -> code;
        };
    }

    private static void append(List<String> words, List<Boolean> mayShorten,
                               String text, boolean canShorten) {
        if (text == null || text.isBlank()) return;
        var split = text.trim().split("\\s+");
        for (var word : split) {
            words.add(word);
            mayShorten.add(canShorten);
        }
    }

    /**
     * Keeps the full name when it is short enough. Otherwise shortens the
     * longest abbreviatable word, repeatedly, until the name fits; if it still
     * does not fit, keeps the trailing words with digits and cuts the head,
     * or finally truncates the whole name.
     */
    static String abbreviateToFit(List<String> wordList, List<Boolean> mayShorten) {
        var words = wordList.toArray(new String[0]);
        var joined = String.join(" ", words);
        // Names of 17 characters or fewer are returned untouched. A name of up to 27 also comes
        // out unchanged, because the loop below only runs above MAX_LENGTH.
        if (joined.length() <= ABBREVIATE_THRESHOLD) return joined;

        var locked = new boolean[words.length];
        for (int i = 0; i < words.length; i++) {
            // Brand, grade, specification and weight words are never shortened. Neither are words
            // with digits or words of three characters or fewer.
            if (!mayShorten.get(i) || words[i].chars().anyMatch(Character::isDigit)
                    || words[i].length() <= 3) {
                locked[i] = true;
            }
        }

        // Each pass shortens the longest unlocked word. Ties go to the earliest word.
        while (String.join(" ", words).length() > MAX_LENGTH) {
            int chosen = -1;
            for (int i = 0; i < words.length; i++) {
                if (!locked[i] && (chosen == -1 || words[i].length() > words[chosen].length())) {
                    chosen = i;
                }
            }
            // No shortenable word is left, so the suffix-keeping fallback below takes over.
            if (chosen == -1) break;
            var original = words[chosen];
            var base = original.endsWith(".") ? original.substring(0, original.length() - 1) : original;
            // Drop two characters but keep at least three. For example, "шоколад" (7) becomes
            // "шокол." and then, on a later pass, "шок.".
            var targetLength = Math.max(3, base.length() - 2);
            // A base of three characters or fewer cannot shrink further. Locking it stops the loop
            // from choosing it again.
            if (targetLength >= base.length()) {
                locked[chosen] = true;
                continue;
            }

            // An abbreviation does not end in a vowel.
            var prefix = base.substring(0, targetLength);
            // Trailing vowels are stripped, but at least two characters are kept. For example,
            // "мля" becomes "мл".
            while (prefix.length() > 2
                    && CYRILLIC_VOWELS.indexOf(Character.toLowerCase(
                    prefix.charAt(prefix.length() - 1))) >= 0) {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            words[chosen] = prefix + ".";
            // Once a word is down to three characters or fewer it is final.
            if (prefix.length() <= 3) locked[chosen] = true;
        }

        var result = String.join(" ", words);
        if (result.length() <= MAX_LENGTH) return result;

        // Still too long: keep the last one or two words from the first one
        // with digits (weight, percentage) and cut the words before them.
        int suffixStart = words.length;
        // Only the last two words are checked. suffixStart ends at the earliest of them that holds
        // a digit, and stays at words.length when neither does.
        for (int i = words.length - 1; i >= Math.max(0, words.length - 2); i--) {
            if (words[i].chars().anyMatch(Character::isDigit)) suffixStart = i;
        }
        var suffix = String.join(" ", Arrays.copyOfRange(words, suffixStart, words.length));
        // One character is reserved for the space between the cut head and the suffix.
        int room = MAX_LENGTH - suffix.length() - 1;
        // The suffix is used only if there is a digit word, it is not the whole name, and at least
        // three characters of head fit.
        if (!suffix.isEmpty() && suffixStart != 0 && room >= 3) {
            var prefix = String.join(" ", Arrays.copyOfRange(words, 0, suffixStart));
            return prefix.substring(0, Math.min(prefix.length(), room)).trim() + " " + suffix;
        }
        // Last resort: a hard cut at MAX_LENGTH, which may split a word.
        return result.substring(0, MAX_LENGTH);
    }
}
