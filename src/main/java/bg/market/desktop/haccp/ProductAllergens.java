package bg.market.desktop.haccp;

import bg.market.desktop.KeptValues;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reading and keeping the allergen codes a product carries, including codes
 * this version of the program does not know.
 */
public final class ProductAllergens {
    /** The most characters each joined list of allergen codes may take. */
    public static final int MAX_CHARS = 500;

    private ProductAllergens() {}

    /**
     * The codes to keep, from the stored and the ticked ones.
     */
    public static List<String> kept(List<String> stored, List<String> ticked) {
        // A missing stored list counts as empty; the known codes are the allergen table's keys.
        return KeptValues.codes(
            stored == null ? List.of() : stored,
            ticked,
            HaccpCodes.ALLERGENS.keySet()
        );
    }

    /**
     * The module's stored codes that are still among the kept ones, in their own order.
     */
    public static List<String> keptByModule(List<String> storedModule, List<String> kept) {
        List<String> stored = storedModule == null ? List.of() : storedModule;
        // Codes compare trimmed and regardless of case.
        Set<String> keys = kept.stream()
            .map(ProductAllergens::key)
            .collect(Collectors.toSet());
        List<String> still = stored.stream()
            .filter(c -> c != null && keys.contains(key(c)))
            .toList();
        return KeptValues.codes(stored, still, HaccpCodes.ALLERGENS.keySet());
    }

    /** Whether the list holds the code, ignoring case and surrounding spaces. */
    public static boolean has(List<String> codes, String code) {
        return codes != null && codes.stream()
            .anyMatch(c -> c != null && key(c).equals(key(code)));
    }

    /** The codes that the program does not know. */
    public static List<String> unknown(List<String> codes) {
        // The codes are joined with commas before being split again, so a code that itself holds a
        // comma reads as two.
        return codes == null ? List.of()
            : KeptValues.unknown(String.join(",", codes), HaccpCodes.ALLERGENS.keySet());
    }

    /**
     * The words behind the screen's read-only note, or nothing.
     */
    public static String note(List<String> codes) {
        List<String> newer = unknown(codes);
        // An empty string, not null, means there is nothing to show.
        if (newer.isEmpty()) return "";
        return "От по-нова версия на програмата: " + String.join(", ", newer)
            + (newer.size() == 1
                ? " - тук няма отметка и се пази, както е."
                : " - тук нямат отметка и се пазят, както са.");
    }

    /**
     * The refusal, or nothing, for a set of codes past the storage's width.
     */
    public static String tooLong(String product, List<String> allergens, List<String> byModule) {
        // Each list is checked on its own joined length, commas included; null means both fit.
        if (String.join(",", allergens).length() <= MAX_CHARS
            && String.join(",", byModule).length() <= MAX_CHARS) return null;
        return "Алергените на „" + product + "“ не се побират в 500 знака "
            + "заедно с пазените от по-нова версия - махни отметка.";
    }

    private static String key(String code) {
        // Code must not be null; callers filter nulls before calling.
        return code.trim().toUpperCase(Locale.ROOT);
    }
}
