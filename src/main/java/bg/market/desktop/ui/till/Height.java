/*
 * Holds a row height that is a fixed pixel count, fill or align, and converts it to and from JSON
 * through Jackson's creator and value hooks.
 */
package bg.market.desktop.ui.till;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** Височина на ред: брой пиксели, fill или align. */
public record Height(Height.Mode mode, int px) {
    public enum Mode { PX, FILL, ALIGN }

    public static final Height FILL = new Height(Mode.FILL, 0);

    public static final Height ALIGN = new Height(Mode.ALIGN, 0);

    public Height {
        if (mode == null) throw new IllegalArgumentException("Липсва височина.");
        // Any mode other than PX drops the pixel count to 0, so every FILL or ALIGN height equals
        // its shared constant under record equality.
        if (mode != Mode.PX) px = 0;
    }

    public static Height px(int px) {
        return new Height(Mode.PX, px);
    }

    /**
     * Чете височина от JSON: цяло число, "fill", "align" или число като текст.
     */
    @JsonCreator
    public static Height of(Object json) {
        if (json instanceof Number n) {
            double v = n.doubleValue();
            // Only whole values pass: 12.0 becomes px 12, while 12.5 is rejected.
            if (v != Math.rint(v)) throw new IllegalArgumentException("Височината е в цели пиксели: " + v);
            return px((int) v);
        }
        if (json instanceof String s) {
            String t = s.trim();
            if (t.equalsIgnoreCase("fill")) return FILL;
            if (t.equalsIgnoreCase("align")) return ALIGN;
            // A numeric string such as " 40 " is trimmed and becomes px 40; other text and null
            // fall through to the error.
            try { return px(Integer.parseInt(t)); } catch (NumberFormatException ignored) {}
        }
        throw new IllegalArgumentException("Невалидна височина: „" + json + "“ - брой пиксели, fill или align.");
    }

    public boolean isPx() { return mode == Mode.PX; }

    @JsonValue
    public Object json() {
        return switch (mode) {
            // PX is written as a JSON number and the other modes as the words of() reads back.
            case PX    -> (Object) px;
            case FILL  -> "fill";
            case ALIGN -> "align";
        };
    }
}
