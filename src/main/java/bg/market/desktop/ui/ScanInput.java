package bg.market.desktop.ui;

import java.math.BigDecimal;

/**
 * What one scanned line means. A bare code is just the code; a line of the
 * form {@code quantity*code} (for example {@code 6*4770000245665}) carries a
 * quantity before the multiplication sign.
 */
public record ScanInput(String code, BigDecimal quantity) {

    /**
     * The line as it was scanned. Null if the line is empty, or if it has a
     * quantity that is not a positive number or no code after the sign.
     */
    public static ScanInput parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.isEmpty()) {
            return null;
        }
        int star = value.indexOf('*');
        // The star must have something on both sides; "*123" and "123*" fall through and are taken
        // whole as a code, star included.
        if (star > 0 && star < value.length() - 1) {
            BigDecimal quantity = parseQuantity(value.substring(0, star));
            String code = value.substring(star + 1).trim();
            // A zero or negative quantity, such as "0*123", is refused instead of read as a bare
            // code.
            if (quantity == null || quantity.signum() <= 0 || code.isEmpty()) {
                return null;
            }
            return new ScanInput(code, quantity);
        }
        return new ScanInput(value, null);
    }

    /** The quantity half of a scanned line; spaces are dropped and a comma counts as the decimal point. */
    public static BigDecimal parseQuantity(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            // "1,5" becomes 1.5 and "1 000" becomes 1000; anything BigDecimal rejects gives null
            // rather than an exception.
            return new BigDecimal(text.trim().replace(" ", "").replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether the code is all digits, one to twenty of them. */
    public boolean numeric() {
        return code.matches("\\d{1,20}");
    }
}
