package bg.market.desktop.labels;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;
import java.util.Map;

/**
 * Изображението върху етикета заедно с режима на печат и прага. Непознатите свойства се пазят в
 * {@code extra}.
 */
public record LabelPicture(String png, String mode, int threshold,
        @JsonAnySetter @JsonAnyGetter Map<String, JsonNode> extra) {

    /** Прагът по подразбиране. */
    public static final int DEFAULT_THRESHOLD = 50;

    public LabelPicture {
        png = png == null ? "" : png;
        // The mode is stored in normalized upper-case form, but it is not checked against Mode
        // here, so an unknown value is kept as is and only read as BW through printMode.
        mode = (mode == null || mode.isBlank()) ? Mode.BW.name() : mode.strip().toUpperCase(Locale.ROOT);
        // The threshold is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        threshold = Math.max(0, Math.min(100, threshold));
        // The copy is immutable, and an empty or null map always becomes the shared Map.of().
        // Map.copyOf rejects null keys and values.
        extra = extra == null || extra.isEmpty() ? Map.of() : Map.copyOf(extra);
    }

    /** Само снимка, при подразбираните режим и праг. */
    public static LabelPicture of(String png) {
        return new LabelPicture(png, Mode.BW.name(), DEFAULT_THRESHOLD, Map.of());
    }

    /** Режимът като елемент от изброен тип; непознат стринг пада на черно-бяло. */
    public Mode printMode() {
        return Mode.of(mode);
    }

    /** Същата снимка и праг, с друг режим. */
    public LabelPicture withMode(Mode value) {
        // The value must not be null, otherwise value.name() throws.
        return new LabelPicture(png, value.name(), threshold, extra);
    }

    public LabelPicture withThreshold(int value) {
        return new LabelPicture(png, mode, value, extra);
    }

    public LabelPicture withPng(String value) {
        return new LabelPicture(value, mode, threshold, extra);
    }

    /**
     * Jackson sends unknown JSON properties through this map and writes them back out flattened at
     * the top level, so they survive a round trip.
     */
    @JsonAnySetter
    @JsonAnyGetter
    public Map<String, JsonNode> extra() {
        return extra;
    }

    /** Как да мине снимката през принтера. */
    public enum Mode {
        /** Твърдо черно-бяло - лого, текст. Подразбиращият се режим. */
        BW("Черно-бяло (лого, текст)"),
        /** Точков растер - снимка. */
        DITHER("Точков растер (снимка)"),
        /** Сиви тонове - лазерен, мастилен. */
        GRAY("Сиви тонове (лазерен, мастилен)");

        private final String title;

        Mode(String title) {
            this.title = title;
        }

        /** Името, което вижда човекът. */
        public String title() {
            return title;
        }

        /** Режим по име, без значение от главни и малки букви; иначе черно-бяло. */
        public static Mode of(String name) {
            if (name != null) {
                for (Mode m : values()) {
                    // The name is stripped before comparing, so " dither " resolves to DITHER;
                    // empty or unknown names fall back to BW.
                    if (m.name().equalsIgnoreCase(name.strip())) {
                        return m;
                    }
                }
            }
            return BW;
        }
    }
}
