package bg.market.desktop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pickers over a map of code -> label that keep a stored code even when the
 * map does not know it: such a code is shown with the {@link #NEWER} prefix
 * and read back unchanged, so leaving the picker alone leaves the value alone.
 */
public final class KeptCodes {

    /** Prefix of the label shown for an unknown code. */
    public static final String NEWER = "от по-нова версия: ";

    private KeptCodes() {
    }

    /** The label for a code, or "" for no code. */
    public static String shown(Map<String, String> known, String code) {
        // A blank code shows as an empty label and never counts as unknown.
        if (code == null || code.isBlank()) {
            return "";
        }
        String label = known.get(code);
        // Prefixing the raw code lets codeKeeping recognise this label later and return the code
        // itself.
        return label != null ? label : NEWER + code;
    }

    /** Every known label, plus the label of the current code when it is unknown. */
    public static List<String> choices(Map<String, String> known, String current) {
        List<String> out = new ArrayList<>(known.values());
        if (unknown(known, current)) {
            out.add(shown(known, current));
        }
        return out;
    }

    /** Whether the code is set but not in the map. */
    public static boolean unknown(Map<String, String> known, String current) {
        return current != null && !current.isBlank() && !known.containsKey(current);
    }

    /** The code of a known label, or null. */
    public static String codeOf(Map<String, String> known, String label) {
        if (label == null) {
            return null;
        }
        // With two codes sharing a label, the first in map order is returned.
        return known.entrySet().stream()
                .filter(entry -> entry.getValue().equals(label))
                .map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }

    /**
     * The code of a picked label; when the label is the current code itself or
     * its shown form, the current code is kept.
     */
    public static String codeKeeping(Map<String, String> known, String label, String current) {
        String code = codeOf(known, label);
        // Only when no known label matches is the current code kept, so choosing a known label
        // always replaces it.
        if (code == null && current != null
                && (current.equals(label) || shown(known, current).equals(label))) {
            return current;
        }
        return code;
    }
}
