package bg.market.desktop.labels;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One element of a label: geometry in MILLIMETRES of the stock, so the design is independent of
 * the preview's pixels and of the printer's dots — both scale from it.
 *
 * <p>For a {@link Kind#FIELD} the {@link #text()} is a <i>field key</i> (see {@link LabelFields}),
 * not the words printed: the words are whatever the data holds for the article.
 */
public record LabelElement(
        @JsonIgnore Kind kind,
        double xMm,
        double yMm,
        double wMm,
        double hMm,
        String text,
        double fontPt,
        boolean bold,
        @JsonIgnore Align align,
        /** Whether to print the code itself under the bars (barcodes only). */
        boolean showText,
        /**
         * Whatever the keys above did not name — kept so the template survives THIS version
         * opening and re-saving a file written by a NEWER one.
         */
        @JsonIgnore Map<String, JsonNode> extra,
        @JsonInclude(JsonInclude.Include.NON_NULL) LabelPicture picture) {

    /** The smallest width and height of an element, in mm. */
    public static final double MIN_MM = 1.0;

    /**
     * These defaults also apply to JSON that omits fields, so a sparse template still yields
     * drawable elements.
     */
    public LabelElement {
        if (kind == null) {
            kind = Kind.TEXT;
        }
        if (align == null) {
            align = Align.LEFT;
        }
        if (text == null) {
            text = "";
        }
        // The minimum size keeps every element visible and clickable on the canvas.
        wMm = Math.max(MIN_MM, wMm);
        // A line may be as thin as 0.2 mm.
        hMm = Math.max(kind == Kind.LINE ? 0.2 : MIN_MM, hMm);
        if (fontPt <= 0) {
            fontPt = 10;
        }
        // The extra map is copied so the record stays immutable whatever the caller later does
        // with its map.
        extra = extra == null || extra.isEmpty() ? Map.of() : Map.copyOf(extra);
        // An image carries a picture and no text; every other kind the reverse.
        if (kind == Kind.IMAGE) {
            text = "";
        } else {
            picture = null;
        }
    }

    /** Without a picture — every ordinary element. */
    public LabelElement(Kind kind, double xMm, double yMm, double wMm, double hMm, String text, double fontPt,
                        boolean bold, Align align, boolean showText) {
        // An ordinary element starts with no extra fields and no picture.
        this(kind, xMm, yMm, wMm, hMm, text, fontPt, bold, align, showText, Map.of(), null);
    }

    /** A picture as an element — the one way to build an {@link Kind#IMAGE}. */
    public static LabelElement picture(LabelPicture ref, double xMm, double yMm, double wMm, double hMm) {
        // Text is empty because the constructor clears it for images anyway.
        return new LabelElement(Kind.IMAGE, xMm, yMm, wMm, hMm, "", 7, false, Align.CENTER, false, Map.of(), ref);
    }

    /*
     * The kind and alignment arrive as strings and are matched by name here, so a name this build
     * does not know is kept in the extra fields instead of failing the whole template.
     */
    @JsonCreator
    static LabelElement fromJson(@JsonProperty("kind") String kindName, @JsonProperty("xMm") double xMm,
                                 @JsonProperty("yMm") double yMm, @JsonProperty("wMm") double wMm,
                                 @JsonProperty("hMm") double hMm, @JsonProperty("text") String text,
                                 @JsonProperty("fontPt") double fontPt, @JsonProperty("bold") boolean bold,
                                 @JsonProperty("align") String alignName,
                                 @JsonProperty("showText") boolean showText,
								 @JsonProperty("picture") LabelPicture picture,
                                 @JsonAnySetter Map<String, JsonNode> extra) {
        // Unknown keys collected by Jackson are copied into a mutable map so the unknown kind,
        // alignment and picture can be added.
        Map<String, JsonNode> all = new LinkedHashMap<>(extra == null ? Map.of() : extra);
        // An unknown kind passes null to the constructor and is drawn as TEXT. Its real name
        // survives in all.
        Kind knownKind = known(Kind.class, kindName);
        if (knownKind == null && kindName != null) {
            all.put("kind", new TextNode(kindName));
        }
        Align knownAlign = known(Align.class, alignName);
        if (knownAlign == null && alignName != null) {
            all.put("align", new TextNode(alignName));
        }
        // A picture on an element that is not an image is dropped by the constructor; kept here
        // so it is written back.
        if (knownKind != Kind.IMAGE && picture != null) {
            // The picture is stored as a JSON tree because extra holds only JsonNode values.
            all.put("picture", LabelTemplates.JSON.valueToTree(picture));
        }
        return new LabelElement(knownKind, xMm, yMm, wMm, hMm, text, fontPt, bold, knownAlign, showText, all, picture);
    }

    /** The member of {@code type} a name spells, or {@code null} for one this build does not know. */
    private static <E extends Enum<E>> E known(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        for (E value : type.getEnumConstants()) {
            // Matching is case-insensitive and ignores surrounding whitespace, so hand-edited
            // templates still load.
            if (value.name().equalsIgnoreCase(name.strip())) {
                return value;
            }
        }
        return null;
    }

    /** The kind to <b>write</b> — an unknown one is given back BY NAME, never as the substitute. */
    @JsonGetter("kind")
    String kindName() {
        JsonNode kept = extra.get("kind");
        // Reading the kept name back first ensures a save never replaces an unknown kind with the
        // TEXT substitute.
        return kept != null && kept.isTextual() ? kept.asText() : kind.name();
    }

    /**
     * Same rule as kindName(): an unknown alignment is written under its original name, not as
     * LEFT.
     */
    @JsonGetter("align")
    String alignName() {
        JsonNode kept = extra.get("align");
        return kept != null && kept.isTextual() ? kept.asText() : align.name();
    }

    /** Everything else, written as {@link #fromJson} read it — {@code kind/align} belong BY NAME only. */
    @JsonAnyGetter
    Map<String, JsonNode> extraFields() {
        if (extra.isEmpty()) {
            return Map.of();
        }
        // The kind and alignment keys are removed here because the getters above already write
        // them. Otherwise the keys would appear twice.
        Map<String, JsonNode> rest = new LinkedHashMap<>(extra);
        rest.remove("kind");
        rest.remove("align");
        return rest;
    }

    /** A fresh element of a kind, with its defaults. {@code xMm/yMm} is where the user dropped it. */
    public static LabelElement fresh(Kind kind, double xMm, double yMm) {
        return switch (kind) {
            case TEXT -> new LabelElement(kind, xMm, yMm, 30, 6, "Текст", 10, false, Align.LEFT, false);
            case FIELD -> new LabelElement(kind, xMm, yMm, 30, 6, "name", 10, false, Align.LEFT, false);
            case BARCODE -> new LabelElement(kind, xMm, yMm, 36, 14, "barcode", 7, false, Align.CENTER, true);
            case QR -> new LabelElement(kind, xMm, yMm, 14, 14, "barcode", 7, false, Align.CENTER, false);
            // The 0.4 mm height is above the 0.2 mm floor the constructor allows for lines.
            case LINE -> new LabelElement(kind, xMm, yMm, 30, 0.4, "", 7, false, Align.LEFT, false);
            case RECT -> new LabelElement(kind, xMm, yMm, 30, 15, "", 7, false, Align.LEFT, false);
            // Empty until a picture is chosen.
            case IMAGE -> LabelElement.picture(null, xMm, yMm, 20, 20);
        };
    }

    /** A move — only the POSITION changes. */
    public LabelElement at(double toX, double toY) {
        // The extra fields and picture carry through every edit, so data from a newer version
        // survives moves and edits.
        return new LabelElement(kind, toX, toY, wMm, hMm, text, fontPt, bold, align, showText, extra, picture);
    }

    public LabelElement sized(double newW, double newH) {
        return new LabelElement(kind, xMm, yMm, newW, newH, text, fontPt, bold, align, showText, extra, picture);
    }

    /** A change of words, everything else kept. */
    public LabelElement withText(String newText) {
        return new LabelElement(kind, xMm, yMm, wMm, hMm, newText, fontPt, bold, align, showText, extra, picture);
    }

    /** Geometry, words, font and alignment changed as ONE edit. */
    public LabelElement edited(double toX, double toY, double newW, double newH, String newText,
                               double newFont, boolean newBold, Align newAlign, boolean show) {
        return new LabelElement(kind, toX, toY, newW, newH, newText, newFont, newBold, newAlign, show, extra, picture);
    }

    /** The same element with another picture. */
    public LabelElement withPicture(LabelPicture ref) {
        return new LabelElement(kind, xMm, yMm, wMm, hMm, text, fontPt, bold, align, showText, extra, ref);
    }

    /** Whether a point — the canvas's — falls inside this element; a line gets a margin around it. */
    public boolean contains(double px, double py) {
        // A thin line would be hard to hit, so it gets a MIN_MM margin on all sides.
        double slop = kind == Kind.LINE ? MIN_MM : 0;
        return px >= xMm - slop && px <= xMm + wMm + slop && py >= yMm - slop && py <= yMm + hMm + slop;
    }

    /** A short label for the elements list — what this element IS, in a word. */
    public String describe() {
        // An unknown kind is only named.
        if (extra.containsKey("kind")) {
            // An element with an unknown kind is drawn as TEXT, but the list names it by its real
            // kind and marks it as coming from a newer version.
            return kindName().toLowerCase(Locale.ROOT) + " (от по-нова версия)";
        }
        return switch (kind) {
            case TEXT -> kind.title() + ": " + (text.isBlank() ? "(празен)" : text);
            case FIELD -> kind.title() + ": " + LabelFields.title(text);
            // A barcode whose text is a field key shows the field's title. Literal contents are
            // shown verbatim.
            case BARCODE, QR -> kind.title() + (LabelFields.isField(text)
                    ? " (" + LabelFields.title(text) + ")" : ": " + text);
            case LINE, RECT, IMAGE -> kind.title();
        };
    }

    /** What this element IS. */
    public enum Kind {
        TEXT("Текст"), FIELD("Поле"), BARCODE("Баркод"), QR("QR код"), LINE("Линия"), RECT("Рамка"),
        IMAGE("Картинка");

        private final String title;

        Kind(String title) {
            this.title = title;
        }

        public String title() {
            return title;
        }
    }

    public enum Align {
        LEFT("Вляво"), CENTER("В средата"), RIGHT("Вдясно");

        private final String title;

        Align(String title) {
            this.title = title;
        }

        public String title() {
            return title;
        }
    }
}
