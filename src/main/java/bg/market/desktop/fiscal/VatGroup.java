package bg.market.desktop.fiscal;

import java.math.BigDecimal;
import java.util.Optional;

/**
 * Maps VAT rates and labels to the fiscal device's VAT group letters.
 */
public final class VatGroup {

    /**
     * The two strings are aligned by position: the letter at index i in one corresponds to index i
     * in the other, so both must keep the same length and order.
     */
    private static final String LATIN = "ABCDEFGH";
    private static final String CYRILLIC = "АБВГДЕЖЗ";

    private VatGroup() {
    }

    /** Preferred letter for a product rate, or empty when the rate is not mapped. */
    public static Optional<Character> ofRate(BigDecimal percent) {
        if (percent == null) {
            return Optional.empty();
        }
        // compareTo ignores scale, so 20, 20.0 and 20.00 all map to 'B'.
        if (percent.compareTo(BigDecimal.ZERO) == 0) {
            return Optional.of('A');
        }
        if (percent.compareTo(new BigDecimal("20")) == 0) {
            return Optional.of('B');
        }
        if (percent.compareTo(new BigDecimal("9")) == 0) {
            return Optional.of('D');
        }
        return Optional.empty();
    }

    /**
     * Letter for a VAT group label; a Cyrillic letter maps to its Latin counterpart.
     */
    public static Optional<Character> fromLabel(String label) {
        if (label == null || label.isBlank()) {
            return Optional.empty();
        }
        // Only the first non-space character counts, so "Б 20%" gives 'B'.
        char c = Character.toUpperCase(label.trim().charAt(0));
        int cyrillic = CYRILLIC.indexOf(c);
        if (cyrillic >= 0) {
            return Optional.of(LATIN.charAt(cyrillic));
        }
        // Letters past H and anything non-Latin give empty.
        return LATIN.indexOf(c) >= 0 ? Optional.of(c) : Optional.empty();
    }

    /** Cyrillic form of a Latin group letter; other characters come back unchanged. */
    public static char cyrillic(char latin) {
        int index = LATIN.indexOf(Character.toUpperCase(latin));
        return index >= 0 ? CYRILLIC.charAt(index) : latin;
    }
}
