package bg.market.desktop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Lists of codes that keep the stored codes the known set does not contain,
 * so saving does not silently drop them. Codes compare trimmed and
 * case-insensitively.
 */
public final class KeptValues {

    private static final Pattern SEPARATORS = Pattern.compile("[,;\\s]+");

    private KeptValues() {
    }

    /**
     * The codes to save: stored codes that are unknown or still picked, then
     * the picked ones, each once and trimmed.
     */
    public static List<String> codes(Collection<String> stored, Collection<String> picked, Collection<String> known) {
        Set<String> knownKeys = keys(known);
        Set<String> pickedKeys = keys(picked);
        Map<String, String> out = new LinkedHashMap<>();
        for (String code : stored == null ? List.<String>of() : stored) {
            if (code == null || code.isBlank()) {
                continue;
            }
            // A known stored code that was unpicked is dropped; an unknown stored code is always
            // kept because the picker could not show it.
            if (!knownKeys.contains(key(code)) || pickedKeys.contains(key(code))) {
                // The first spelling seen is kept: stored "abc" and picked "ABC" save as "abc".
                out.putIfAbsent(key(code), code.trim());
            }
        }
        for (String code : picked == null ? List.<String>of() : picked) {
            if (code != null && !code.isBlank()) {
                out.putIfAbsent(key(code), code.trim());
            }
        }
        // Stored codes come first in their stored order, then newly picked ones.
        return List.copyOf(out.values());
    }

    /**
     * The text form of {@link #codes}, or null when nothing is left. When the
     * codes are unchanged, the stored text is returned as it was; otherwise
     * the codes joined with commas.
     */
    public static String codes(String stored, String picked, Collection<String> known) {
        List<String> before = split(stored);
        List<String> codes = codes(before, split(picked), known);
        if (codes.isEmpty()) {
            return null;
        }
        // Returning the stored text unchanged keeps its original separators and spacing; for
        // example "A; B" stays as it is and does not turn into "A,B".
        return sameCodes(before, codes) ? stored : String.join(",", codes);
    }

    /** The stored codes that are not in the known set, each once. */
    public static List<String> unknown(String stored, Collection<String> known) {
        Set<String> knownKeys = keys(known);
        Map<String, String> out = new LinkedHashMap<>();
        for (String code : split(stored)) {
            if (!knownKeys.contains(key(code))) {
                out.putIfAbsent(key(code), code);
            }
        }
        return List.copyOf(out.values());
    }

    /** Splits a line of codes on commas, semicolons and whitespace. */
    public static List<String> split(String line) {
        if (line == null || line.isBlank()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String code : SEPARATORS.split(line.trim())) {
            if (!code.isEmpty()) {
                out.add(code);
            }
        }
        return out;
    }

    /** Whether the stored codes have no duplicates and equal the new codes. */
    private static boolean sameCodes(List<String> stored, List<String> codes) {
        List<String> once = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String code : stored) {
            if (seen.add(key(code))) {
                once.add(code);
            }
        }
        // A stored list containing duplicates is never the same, so it gets rewritten in its
        // deduplicated form.
        return once.size() == stored.size() && once.equals(codes);
    }

    private static Set<String> keys(Collection<String> codes) {
        return codes == null ? Set.of()
                : codes.stream().filter(code -> code != null && !code.isBlank())
                .map(KeptValues::key).collect(Collectors.toUnmodifiableSet());
    }

    private static String key(String code) {
        // Locale.ROOT keeps upper-casing independent of the machine's language.
        return code.trim().toUpperCase(Locale.ROOT);
    }
}
