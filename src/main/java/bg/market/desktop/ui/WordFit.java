package bg.market.desktop.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Breaks text into lines at word boundaries so that every line fits a given width.
 *
 * <p>A word is never split across two lines. A word wider than the whole line is cut by
 * characters and ends with an ellipsis; when the allowed lines run out, the last line
 * ends with an ellipsis.</p>
 */
public final class WordFit {

    /** The ellipsis a cut word or line ends with. */
    public static final String ELLIPSIS = "…";

    private WordFit() {
    }

    /**
     * The text cut into at most {@code maxLines} lines so that every line fits {@code width}
     * as {@code measure} measures it. A word too wide for one line is cut with an ellipsis
     * and ends the result; if words are left after the last allowed line, that line ends
     * with an ellipsis.
     */
    public static List<String> lines(String text, double width, int maxLines,
            ToDoubleFunction<String> measure) {
        // Null or all-whitespace text gives no words and an empty result; a maxLines of 0 or less
        // gives an empty result too.
        List<String> words = text == null
                ? List.of()
                : Arrays.stream(text.trim().split("\\s+")).filter(w -> !w.isEmpty()).toList();
        List<String> lines = new ArrayList<>();
        int i = 0;
        while (i < words.size() && lines.size() < maxLines) {
            // A word wider than the line is cut with an ellipsis and ends the text.
            String word = words.get(i);
            // Cutting a word ends the result even when more lines are allowed, so the words after
            // it are dropped with no further marker.
            if (measure.applyAsDouble(word) > width) {
                lines.add(cut(word, width, measure));
                break;
            }
            int j = i + 1;
            String line = word;
            // Greedily takes words while the joined line still fits; the first word always fits
            // here because the check above already passed.
            while (j < words.size() && measure.applyAsDouble(line + " " + words.get(j)) <= width) {
                line = line + " " + words.get(j);
                j++;
            }
            // Only the last allowed line with words still left over gets an ellipsis; a last line
            // that ends the text is kept as is.
            if (lines.size() == maxLines - 1 && j < words.size()) {
                // the last allowed line and words are left - it ends with an ellipsis
                lines.add(withEllipsis(words.subList(i, j), width, measure));
                break;
            }
            lines.add(line);
            i = j;
        }
        return lines;
    }

    /**
     * The joined text {@code first + joiner + second} on up to two lines when it fits
     * without an ellipsis; otherwise each part on a line of its own.
     */
    public static List<String> twoParts(String first, String joiner, String second,
            double width, ToDoubleFunction<String> measure) {
        List<String> whole = lines(first + joiner + second, width, 2, measure);
        // Any ellipsis means the joined text lost something, so each part is given its own single
        // line instead.
        if (whole.stream().noneMatch(l -> l.endsWith(ELLIPSIS))) {
            return whole;
        }
        List<String> apart = new ArrayList<>();
        apart.addAll(lines(first, width, 1, measure));
        apart.addAll(lines(second, width, 1, measure));
        return apart;
    }

    /**
     * The width of the widest single word over a set of texts.
     */
    public static double widestWord(Collection<String> texts, ToDoubleFunction<String> measure) {
        double widest = 0;
        for (String text : texts) {
            if (text == null) {
                continue;
            }
            for (String word : text.trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    widest = Math.max(widest, measure.applyAsDouble(word));
                }
            }
        }
        return widest;
    }

    /** The longest run of words that still fits, with an ellipsis after it. */
    private static String withEllipsis(List<String> words, double width,
            ToDoubleFunction<String> measure) {
        // Drops words from the end until one prefix plus the ellipsis fits, for example "a b c"
        // becomes "a b…".
        for (int n = words.size(); n > 0; n--) {
            String candidate = String.join(" ", words.subList(0, n)) + ELLIPSIS;
            if (measure.applyAsDouble(candidate) <= width) {
                return candidate;
            }
        }
        // not even one word with an ellipsis fits - cut the first word instead
        return cut(words.get(0), width, measure);
    }

    /** The longest prefix of the word that, together with an ellipsis, fits the width. */
    private static String cut(String word, double width, ToDoubleFunction<String> measure) {
        // Starts at length-1, so even a word that fits as a whole still loses at least one
        // character; when no prefix fits, only the ellipsis is returned, even if it is wider than
        // the width.
        for (int len = word.length() - 1; len > 0; len--) {
            String candidate = word.substring(0, len) + ELLIPSIS;
            if (measure.applyAsDouble(candidate) <= width) {
                return candidate;
            }
        }
        return ELLIPSIS;
    }
}
