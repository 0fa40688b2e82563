package bg.market.desktop.ui.till;

import java.util.Locale;

/**
 * WCAG contrast maths.
 */
public final class Contrast {

    /** WCAG AA - running normal text. */
    public static final double TEXT  = 4.5;
    /** WCAG AA - large text (18pt+, or 14pt bold+). */
    public static final double LARGE = 3.0;

    private Contrast() {
    }

    /**
     * The contrast ratio between two colours, 1.0 - 21.0.
     *
     * @param hexA one colour, {@code #RRGGBB}
     * @param hexB the other
     */
    public static double ratio(String hexA, String hexB) {
        double l1 = luminance(hexA);
        double l2 = luminance(hexB);
        double lighter = Math.max(l1, l2);
        double darker  = Math.min(l1, l2);
        // The 0.05 term bounds the ratio: white against black gives 1.05 / 0.05 = 21, and
        // identical colours give 1.
        return (lighter + 0.05) / (darker + 0.05);
    }

    /**
     * The relative luminance of a colour, per WCAG.
     *
     * <p>{@code L = 0.2126R + 0.7152G + 0.0722B}, over linearised channels.
     */
    public static double luminance(String hex) {
        // normaliseHex accepts lower case and a missing '#', and throws IllegalArgumentException
        // on anything that is not six hex digits.
        String body = ColourRef.normaliseHex(hex).substring(1);
        double r = channel(Integer.parseInt(body.substring(0, 2), 16));
        double g = channel(Integer.parseInt(body.substring(2, 4), 16));
        double b = channel(Integer.parseInt(body.substring(4, 6), 16));
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    /**
     * A channel out of sRGB and into linear light.
     *
     * <p>Below the breakpoint it is a straight scale; above it is the gamma curve.
     */
    private static double channel(int rgb) {
        double v = rgb / 255.0;
        // At or below 0.03928 the channel is scaled linearly, which avoids the steep start of the
        // power curve near black.
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    /**
     * Does this text count as LARGE for the AA thresholds?
     *
     * <p>The same pair gets a different minimum: 4.5:1 for body text, 3:1 for large text.
     *
     * @param sizePx the font size, in CSS pixels
     * @param bold   whether the text is bold
     */
    public static boolean large(double sizePx, boolean bold) {
        // At 1pt = 4/3 CSS px, 24px is 18pt and 18.66px is about 14pt.
        return sizePx >= 24 || (bold && sizePx >= 18.66);
    }

    /**
     * The RGB distance between two colours, 0 - ~441.7.
     */
    public static double distance(String hexA, String hexB) {
        String a = ColourRef.normaliseHex(hexA).substring(1);
        String b = ColourRef.normaliseHex(hexB).substring(1);
        double sum = 0;
        for (int i = 0; i < 6; i += 2) {
            double d = Integer.parseInt(a.substring(i, i + 2), 16)
                     - Integer.parseInt(b.substring(i, i + 2), 16);
            sum += d * d;
        }
        // The maximum is sqrt(3 × 255²), about 441.67, for black against white.
        return Math.sqrt(sum);
    }

    /**
     * {@code top} painted at {@code opacity} over {@code ground}, flattened to one colour.
     *
     * @param opacity fraction, clamped to 0-1
     */
    public static String over(String topHex, double opacity, String groundHex) {
        String top    = ColourRef.normaliseHex(topHex).substring(1);
        String ground = ColourRef.normaliseHex(groundHex).substring(1);
        double a = Math.max(0, Math.min(1, opacity));
        StringBuilder hex = new StringBuilder("#");
        for (int i = 0; i < 6; i += 2) {
            int t = Integer.parseInt(top.substring(i, i + 2), 16);
            int u = Integer.parseInt(ground.substring(i, i + 2), 16);
            // Example: #FF0000 at 0.5 over #000000 gives 127.5 for red, which rounds to 128 and is
            // written "80".
            hex.append(String.format(Locale.ROOT, "%02X", (int) Math.round(t * a + u * (1 - a))));
        }
        return hex.toString();
    }

    /**
     * The figure as the user sees it, one decimal with a comma: {@code 4,5:1}.
     */
    public static String format(double ratio) {
        // Locale.ROOT guarantees a '.' to replace. 4.46 becomes "4,5:1".
        return String.format(Locale.ROOT, "%.1f", ratio).replace('.', ',') + ":1";
    }
}
