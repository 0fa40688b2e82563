package bg.market.desktop.ui.till;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A reference to a colour — either a palette number, or an exact hex value.
 *
 * @param number palette slot, or {@code 0} when {@code hex} is set
 * @param hex    {@code #RRGGBB} for an exact colour, or {@code null} for a palette reference
 */
public record ColourRef(int number, String hex) {

    private static final Pattern HEX    = Pattern.compile("#?[0-9a-fA-F]{6}");
    private static final Pattern NUMBER = Pattern.compile("#?[0-9]{1,2}");

    public ColourRef {
        if (hex == null && number <= 0) {
            throw new IllegalArgumentException("Цвят без номер и без стойност.");
        }
        if (hex != null) {
            hex    = normaliseHex(hex);
            // Zeroing the number makes equality and hashing of exact colours depend on the hex
            // alone.
            number = 0;     // a hex colour has no palette number
        }
    }

    /** A palette slot. */
    public static ColourRef palette(int number) {
        return new ColourRef(number, null);
    }

    /** An exact colour. */
    public static ColourRef exact(String hex) {
        return new ColourRef(0, hex);
    }

    /**
     * Parse a typed colour.
     *
     * <p>“3” resolves to palette slot 3; a literal colour is written in the
     * {@code #RRGGBB} form.
     *
     * @throws IllegalArgumentException when it is neither a palette slot nor {@code #RRGGBB}
     */
    @JsonCreator
    public static ColourRef parse(String s) {
        if (s == null) {
            throw new IllegalArgumentException("Липсва цвят.");
        }
        String in = s.trim();
        // HEX is tried before NUMBER, so six digits such as "123456" always read as an exact
        // colour, never as a palette slot.
        if (HEX.matcher(in).matches()) {
            return exact(in);
        }
        // NUMBER also takes a leading '#', so "#3" is palette slot 3. With one or two digits,
        // slots run 1 to 99.
        if (NUMBER.matcher(in).matches()) {
            int n = Integer.parseInt(in.startsWith("#") ? in.substring(1) : in);
            // "0" and "00" match NUMBER but fail this check and reach the throw below.
            if (n > 0) {
                return palette(n);
            }
        }
        throw new IllegalArgumentException("Невалиден цвят: „" + s
                + "“ - номер от палитрата (напр. 3) или #RRGGBB.");
    }

    /** {@code true} when {@link #parse} would accept {@code s}, without throwing. */
    public static boolean isValid(String s) {
        try {
            parse(s);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean isPaletteNumber() {
        return hex == null;
    }

    /**
     * The persisted form: {@code "3"} for a palette slot, {@code "#RRGGBB"} for an exact colour.
     */
    @JsonValue
    @Override
    public String toString() {
        // This output parses back to an equal value, so the persisted form round-trips through
        // parse.
        return hex == null ? Integer.toString(number) : hex;
    }

    /** {@code #RRGGBB}, upper case, with the {@code #}. */
    static String normaliseHex(String s) {
        String in = s.trim();
        if (!HEX.matcher(in).matches()) {
            throw new IllegalArgumentException("Невалиден цвят: „" + s + "“.");
        }
        String body = in.startsWith("#") ? in.substring(1) : in;
        // Locale.ROOT keeps the case mapping independent of the default locale. "ab12cd" and
        // "#AB12CD" both become "#AB12CD" and so compare equal.
        return "#" + body.toUpperCase(Locale.ROOT);
    }
}
