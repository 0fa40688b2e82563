package bg.market.desktop.ui.till;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * The shape of a till layout, everything the till is drawn from, gathered
 * into one value.
 *
 * <p>Every record here keeps the fields it does not know in a catch-all
 * ({@code other}), so a round trip through this build loses none of them.</p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TillLayout(
		int schema,
		UUID id,
		String name,
		String description,
		boolean builtIn,
		Scale scale,
		Metrics metrics,
		Frame frame,
		List<PaletteColour> palette,
		Columns columns,
		Tiles tiles,
		Panel panel,
		/** Named colour schemes for buttons. */
		Map<String, ButtonStyle> buttonStyles,
		/** The business logo, {@code null} when nothing is shown. */
		Logo logo,
		/**
		 * Saved dialog windows by key. {@code null} when none is set; an absent
		 * key keeps the dialog's own default.
		 */
		Map<String, Object> windows,
		@JsonAnySetter @JsonAnyGetter Map<String, Object> other) {

	/** The schema version this build writes and understands. */
	public static final int SCHEMA = 1;

	public TillLayout {
		// Copies are taken so a caller's later change to its own list or map cannot reach into
		// this layout; the LinkedHashMap copy keeps key order for writing.
		palette = palette == null ? List.of() : List.copyOf(palette);
		buttonStyles = buttonStyles == null ? Map.of()
				: Collections.unmodifiableMap(new LinkedHashMap<>(buttonStyles));
		// An empty map is kept as null, like no map, so NON_NULL leaves the field out and a layout
		// with no windows equals one read back without them.
		windows = (windows == null || windows.isEmpty()) ? null
				: Collections.unmodifiableMap(new LinkedHashMap<>(windows));
		other = kept(other);
	}

	/** A layout without dialog windows. */
	public TillLayout(int schema, UUID id, String name, String description, boolean builtIn,
	                  Scale scale, Metrics metrics, Frame frame, List<PaletteColour> palette,
	                  Columns columns, Tiles tiles, Panel panel,
	                  Map<String, ButtonStyle> buttonStyles, Logo logo) {
		this(schema, id, name, description, builtIn, scale, metrics, frame, palette,
				columns, tiles, panel, buttonStyles, logo, null);
	}

	/** A layout without unknown extra fields. */
	public TillLayout(int schema, UUID id, String name, String description, boolean builtIn,
	                  Scale scale, Metrics metrics, Frame frame, List<PaletteColour> palette,
	                  Columns columns, Tiles tiles, Panel panel,
	                  Map<String, ButtonStyle> buttonStyles, Logo logo,
	                  Map<String, Object> windows) {
		this(schema, id, name, description, builtIn, scale, metrics, frame, palette,
				columns, tiles, panel, buttonStyles, logo, windows, null);
	}

	/** {@code other} as it is kept: unmodifiable, or {@code null} when there is nothing. */
	static Map<String, Object> kept(Map<String, Object> other) {
		// Empty and null both become null so the any-getter writes nothing and two layouts that
		// differ only in an empty versus absent catch-all still compare equal.
		return (other == null || other.isEmpty()) ? null
				: Collections.unmodifiableMap(new LinkedHashMap<>(other));
	}

	// ---- lookups ----------------------------------------------------------

	/** This layout with one dialog window set, or, when {@code box} is {@code null}, dropped. */
	public TillLayout withWindow(String key, Object box) {
		// Windows are held as null when there are none, so the copy starts from an empty map.
		Map<String, Object> next = new LinkedHashMap<>(windows == null ? Map.of() : windows);
		// A null box removes the window so the dialog keeps its own default.
		if (box == null) {
			next.remove(key);
		} else {
			next.put(key, box);
		}
		return withWindows(next);
	}

	public TillLayout withWindows(Map<String, Object> next) {
		return new TillLayout(schema, id, name, description, builtIn, scale, metrics, frame,
				palette, columns, tiles, panel, buttonStyles, logo, next, other);
	}

	/** The band with this type, or {@code null} when the layout has not got one. */
	public Band band(String type) {
		// With duplicate types the first in reading order, the left column first, is returned.
		for (Band b : bands()) {
			// The type must not be null here.
			if (type.equals(b.type())) {
				return b;
			}
		}
		return null;
	}

	/** Every band, in reading order: left column first. */
	public List<Band> bands() {
		List<Band> all = new ArrayList<>();
		// No columns gives an empty list; the returned list is a fresh copy the caller may change.
		if (columns != null) {
			all.addAll(columns.left());
			all.addAll(columns.right());
		}
		return all;
	}

	/** The palette entry with this number, or {@code null}. */
	public PaletteColour paletteColour(int index) {
		// The palette is searched in order, so with duplicate numbers the first entry wins.
		for (PaletteColour p : palette) {
			if (p.number() == index) {
				return p;
			}
		}
		return null;
	}

	/** Whether this ref can be drawn: an exact colour, or a number this palette has. */
	public boolean resolves(ColourRef ref) {
		// A null ref never resolves; an exact colour always does; a palette number does only when
		// this palette has that number.
		return ref != null && (!ref.isPaletteNumber() || paletteColour(ref.number()) != null);
	}

	/** The hex for this ref; a missing ref or a number that resolves nowhere falls to black. */
	public String css(ColourRef ref) {
		if (ref == null) {
			return "#000000";
		}
		if (!ref.isPaletteNumber()) {
			return ref.hex();
		}
		// A palette number missing from this palette draws black rather than failing.
		PaletteColour entry = paletteColour(ref.number());
		return entry == null ? "#000000" : entry.hex();
	}

	/** The hex of a band's colour property {@code key}. */
	public String css(Band band, String key) {
		return css(band.colour(key));
	}

	/** The button style with this name, or {@code null}. */
	public ButtonStyle style(String key) {
		// A null name gives no style instead of a map lookup.
		return key == null ? null : buttonStyles.get(key);
	}

	// ---- the few small changes the editor needs ---------------------------

	/** A copy with the identity replaced. */
	public TillLayout withIdentity(UUID newId, String newName, String newDescription, boolean b) {
		return new TillLayout(schema, newId, newName, newDescription, b, scale, metrics, frame,
				palette, columns, tiles, panel, buttonStyles, logo, windows, other);
	}

	/** A copy with the logo replaced, {@code null} shows none. */
	public TillLayout withLogo(Logo newLogo) {
		return new TillLayout(schema, id, name, description, builtIn, scale, metrics, frame,
				palette, columns, tiles, panel, buttonStyles, newLogo, windows, other);
	}

	/** A copy with the button styles replaced. */
	public TillLayout withButtonStyles(Map<String, ButtonStyle> next) {
		return new TillLayout(schema, id, name, description, builtIn, scale, metrics, frame,
				palette, columns, tiles, panel, next, logo, windows, other);
	}

	/** A copy with the panel replaced. */
	public TillLayout withPanel(Panel newPanel) {
		return new TillLayout(schema, id, name, description, builtIn, scale, metrics, frame,
				palette, columns, tiles, newPanel, buttonStyles, logo, windows, other);
	}

	/** A copy with the columns replaced. */
	public TillLayout withColumns(Columns newColumns) {
		return new TillLayout(schema, id, name, description, builtIn, scale, metrics, frame,
				palette, newColumns, tiles, panel, buttonStyles, logo, windows, other);
	}

	@JsonAnySetter
	@JsonAnyGetter
	public Map<String, Object> other() {
		return other;
	}

	// =========================================================================
	// Nested records. Each gathers the fields it does not know into a
	// catch-all, so a round trip keeps them.
	// =========================================================================

	/** The design width and the range the scale factor is kept in. */
	public record Scale(double designWidth, double minScale, double maxScale,
			@JsonAnySetter @JsonAnyGetter Map<String, Object> other) {
		public Scale {
			other = kept(other);
		}

		public Scale(double designWidth, double minScale, double maxScale) {
			this(designWidth, minScale, maxScale, null);
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}

	/** Layout metrics: the gap, the foot seam and its colour, the till background. */
	public record Metrics(double gap, double footSeam, ColourRef seam, ColourRef background,
			@JsonAnySetter @JsonAnyGetter Map<String, Object> other) {
		public Metrics {
			other = kept(other);
		}

		public Metrics(double gap, double footSeam, ColourRef seam, ColourRef background) {
			this(gap, footSeam, seam, background, null);
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}

	/** The frame: its colour, its width, and the gutter around it. */
	public record Frame(ColourRef colour, int width, int gutter,
			@JsonAnySetter @JsonAnyGetter Map<String, Object> other) {
		public Frame {
			other = kept(other);
		}

		public Frame(ColourRef colour, int width, int gutter) {
			this(colour, width, gutter, null);
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}

	/** One palette entry: the number, the colour at the number, the name shown against it. */
	public record PaletteColour(int number, String hex, String name,
			@JsonAnySetter @JsonAnyGetter Map<String, Object> other) {
		public PaletteColour {
			// The hex is normalised on construction so two spellings of the same colour compare
			// equal.
			hex = ColourRef.normaliseHex(hex);
			other = kept(other);
		}

		public PaletteColour(int number, String hex, String name) {
			this(number, hex, name, null);
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}

	/**
	 * The two columns: which side the bill is on, its share of the width, and the
	 * bands each column holds, in order.
	 */
	public record Columns(String billSide, double billShare, List<Band> left, List<Band> right,
			@JsonAnySetter @JsonAnyGetter Map<String, Object> other) {
		public Columns {
			// Absent band lists become empty, so bands() can add both without null checks.
			left = left == null ? List.of() : List.copyOf(left);
			right = right == null ? List.of() : List.copyOf(right);
			other = kept(other);
		}

		public Columns(String billSide, double billShare, List<Band> left, List<Band> right) {
			this(billSide, billShare, left, right, null);
		}

		/** A copy with the bands of both columns replaced. */
		public Columns withBands(List<Band> left, List<Band> right) {
			return new Columns(billSide, billShare, left, right, other);
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}

	/**
	 * A band of the till, found by its {@link #type}. Its tune settings ride in
	 * {@link #props}; a missing one falls back to {@link BandSpec}'s default.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public record Band(String type, Boolean visible, Height height, ColourRef bg, ColourRef text,
			List<Slot> slots, Map<String, Object> props,
			@JsonAnySetter @JsonAnyGetter Map<String, Object> other) {

		public Band(String type, Boolean visible, Height height, ColourRef bg, ColourRef text,
		            List<Slot> slots, Map<String, Object> props) {
			this(type, visible, height, bg, text, slots, props, null);
		}

		public Band {
			other = kept(other);
			// An absent slots list is held as empty.
			slots = slots == null ? List.of() : List.copyOf(slots);
			// Null keys and values are dropped and whole-number doubles become
			// Integers, so a band read back equals itself.
			Map<String, Object> kept = new LinkedHashMap<>();
			// Null keys and null values are dropped, so a null value means the same as an absent
			// key and prop() falls back to the default.
			if (props != null) {
				props.forEach((key, value) -> {
					if (key != null && value != null) {
						kept.put(key, canonical(value));
					}
				});
			}
			// The props map is always present and unmodifiable, even when none were given.
			props = Collections.unmodifiableMap(kept);
		}

		/** Shown unless the file says otherwise. */
		public boolean shown() {
			// A missing visible flag counts as shown.
			return visible == null || visible;
		}

		/** The band's pixel height, or 0 when it has none. */
		public int px() {
			// A height that is not a pixel height gives 0.
			return height != null && height.isPx() ? height.px() : 0;
		}

		// ---- the tune settings ----------------------------------------------

		/** The value of one tune setting, or its default from {@link BandSpec#fallback}. */
		public Object prop(String key) {
			// A stored prop always wins; only a missing key falls back to the band type's default.
			Object v = props.get(key);
			return v != null ? v : BandSpec.fallback(type, key);
		}

		/** A numeric setting, 0 for one that is not there. */
		public double number(String key) {
			// A non-numeric or missing setting reads as 0, never throws.
			return prop(key) instanceof Number n ? n.doubleValue() : 0;
		}

		public boolean flag(String key) {
			// Only a Boolean true counts; a string "true" is off.
			return prop(key) instanceof Boolean b && b;
		}

		/** A setting as text, empty for one that is not there. */
		public String text(String key) {
			Object v = prop(key);
			// A missing setting is empty text rather than the word "null".
			return v == null ? "" : v.toString();
		}

		/** A colour setting. A corrupt or absent one falls to {@code #000000}. */
		public ColourRef colour(String key) {
			Object v = prop(key);
			// Only a string that ColourRef accepts is parsed; anything else, including a missing
			// setting, draws as black.
			return v instanceof String s && ColourRef.isValid(s) ? ColourRef.parse(s) : ColourRef.exact("#000000");
		}

		public Band withProp(String key, Object value) {
			Map<String, Object> next = new LinkedHashMap<>(props);
			// A null value removes the setting so it falls back to its default.
			if (value == null) {
				next.remove(key);
			} else {
				next.put(key, value);
			}
			return new Band(type, visible, height, bg, text, slots, next, other);
		}

		public Band withHeight(Height h) {
			return new Band(type, visible, h, bg, text, slots, props, other);
		}

		public Band withVisible(Boolean v) {
			return new Band(type, v, height, bg, text, slots, props, other);
		}

		public Band withSlots(List<Slot> next) {
			return new Band(type, visible, height, bg, text, next, props, other);
		}

		public Band withBg(ColourRef c) {
			return new Band(type, visible, height, c, text, slots, props, other);
		}

		public Band withText(ColourRef c) {
			return new Band(type, visible, height, bg, c, slots, props, other);
		}

		/** Canonical form of a prop value: a whole non-Integer number below 1e9 becomes an {@code Integer}, any other number a {@code Double}. */
		private static Object canonical(Object value) {
			// Integers pass through untouched; every other Number, Long and Float included, is
			// narrowed here so equality does not hang on the boxed type.
			if (value instanceof Number n && !(value instanceof Integer)) {
				double d = n.doubleValue();
				// A whole value whose size is under 1e9 becomes an Integer, so 3.0 and 3L both
				// read back as 3 and a band compares equal to its reread self. The bound keeps the
				// cast inside int range; 2.5 or 5e9 stay Doubles.
				if (d == Math.rint(d) && Math.abs(d) < 1e9) {
					return (int) d;
				}
				return d;
			}
			return value;
		}

		public ColourRef bg() {
			return bg;
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}

	/**
	 * One button placed in a band or grid. A slot is either a plain button,
	 * {@code parts == null}, or it opens its {@code parts}.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record Slot(String id, Integer col, Integer row, Integer colSpan, Integer rowSpan,
			String action, String style, String label, String icon, Integer iconSize,
			String textMode, List<Part> parts, String partsLayout,
			String animation, Double animationSpeed, ColourRef partsSeam, ColourRef partsGround,
			Total total, Boolean dropDown, Map<String, Part> options,
			Integer width, Integer height, String align,
			@JsonAnySetter @JsonAnyGetter Map<String, Object> other) {

		/** Smallest size, % of the cell. */
		public static final int MIN_SIZE = 20;
		/** Largest, the whole cell. */
		public static final int MAX_SIZE = 100;
		/** Centred, the default alignment. */
		public static final String CENTRE = "center";
		/** The alignments inside the cell. */
		public static final List<String> ALIGNS = List.of(
				CENTRE, "top", "bottom", "left", "right",
				"top-left", "top-right", "bottom-left", "bottom-right");
		public static final double MIN_SPEED = 0.05;
		public static final double MAX_SPEED = 4.0;
		/** The fewest parts a composite slot carries. */
		public static final int MIN_PARTS = 2;
		/** The most parts a composite slot carries. */
		public static final int MAX_PARTS = 8;
		/** The most parts a drop-down composite slot carries. */
		public static final int MAX_DROP_PARTS = 99;
		/** The action of a part that does nothing. */
		public static final String NO_ACTION = "none";
		/** Characters a label may have, line breaks not counted. */
		public static final int MAX_LABEL = 40;
		/** Lines a label may have. */
		public static final int MAX_LINES = 4;
		public static final int MIN_ICON_SIZE = 8;
		public static final int MAX_ICON_SIZE = 96;
		public static final String TEXT_TURNED = "turn";
		public static final String TEXT_STACKED = "stack";
		public static final String TEXT_TURNED_BACK = "turnBack";

		/** A slot with the default size and alignment. */
		public Slot(String id, Integer col, Integer row, Integer colSpan, Integer rowSpan,
		            String action, String style, String label, String icon, Integer iconSize,
		            String textMode, List<Part> parts, String partsLayout, String animation,
		            Double animationSpeed, ColourRef partsSeam, ColourRef partsGround, Total total,
		            Boolean dropDown, Map<String, Part> options, Map<String, Object> other) {
			this(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize, textMode, parts,
					partsLayout, animation, animationSpeed, partsSeam, partsGround, total, dropDown, options,
					null, null, null, other);
		}

		public Slot {
			// A blank label becomes null, but a non-blank one is kept untrimmed so its inner line
			// breaks and spacing survive; withLabel trims before it gets here.
			label = (label == null || label.isBlank()) ? null : label;
			icon = (icon == null || icon.isBlank()) ? null : icon.trim();
			textMode = (textMode == null || textMode.isBlank()) ? null : textMode.trim();
			// An empty list is stored as no list.
			parts = (parts == null || parts.isEmpty()) ? null : List.copyOf(parts);
			partsLayout = (partsLayout == null || partsLayout.isBlank()) ? null : partsLayout.trim();
			animation = (animation == null || animation.isBlank()) ? null : animation.trim();
			// Empty options are stored as null, matching how option() and withOption() treat no
			// options.
			options = (options == null || options.isEmpty())
					? null
					: Collections.unmodifiableMap(new LinkedHashMap<>(options));
			// 100 is the default, the full cell, and is stored as null.
			width = (width == null || width == 100) ? null : width;
			height = (height == null || height == 100) ? null : height;
			// Centre is the default alignment and is stored as null, so "center" and no alignment
			// compare equal.
			align = (align == null || align.isBlank() || CENTRE.equals(align.trim())) ? null : align.trim();
			other = kept(other);
		}

		public Slot(String id, Integer col, Integer row, Integer colSpan, Integer rowSpan,
		            String action, String style, String label, String icon, Integer iconSize,
		            String textMode, List<Part> parts, String partsLayout, String animation,
		            Double animationSpeed, ColourRef partsSeam, ColourRef partsGround, Total total,
		            Boolean dropDown, Map<String, Part> options) {
			this(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize, textMode, parts,
					partsLayout, animation, animationSpeed, partsSeam, partsGround, total, dropDown, options, null);
		}

		/** A slot without options. */
		public Slot(String id, Integer col, Integer row, Integer colSpan, Integer rowSpan,
		            String action, String style, String label, String icon, Integer iconSize,
		            String textMode, List<Part> parts, String partsLayout, String animation,
		            Double animationSpeed, ColourRef partsSeam, ColourRef partsGround, Total total,
		            Boolean dropDown) {
			this(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize, textMode, parts,
					partsLayout, animation, animationSpeed, partsSeam, partsGround, total, dropDown, null);
		}

		/** A plain slot without parts. */
		public Slot(String id, Integer col, Integer row, Integer colSpan, Integer rowSpan,
		            String action, String style, String label, String icon, Integer iconSize,
		            String textMode) {
			this(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize, textMode, null,
					null, null, null, null, null, null, null);
		}

		/** A slot with parts but without animation, colours, total or drop-down. */
		public Slot(String id, Integer col, Integer row, Integer colSpan, Integer rowSpan,
		            String action, String style, String label, String icon, Integer iconSize,
		            String textMode, List<Part> parts, String partsLayout) {
			this(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize, textMode, parts,
					partsLayout, null, null, null, null, null, null);
		}

		/** A slot without a text mode. */
		public Slot(String id, Integer col, Integer row, Integer colSpan, Integer rowSpan,
		            String action, String style, String label, String icon, Integer iconSize) {
			this(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize, null);
		}

		/** A slot without an icon. */
		public Slot(String id, Integer col, Integer row, Integer colSpan, Integer rowSpan,
		            String action, String style, String label) {
			this(id, col, row, colSpan, rowSpan, action, style, label, null, null, null);
		}

		/** A slot without a label. */
		public Slot(String id, Integer col, Integer row, Integer colSpan, Integer rowSpan,
		            String action, String style) {
			this(id, col, row, colSpan, rowSpan, action, style, null, null, null, null);
		}

		// ---- the size, a share of its own cell --------------------------------

		/** A copy with the width, {@code null} (or 100) for the full cell. */
		public Slot withWidth(Integer v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, v, height, align, other);
		}

		/** A copy with the height, {@code null} (or 100) for the full cell. */
		public Slot withHeight(Integer v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, width, v, align, other);
		}

		/** A copy with the alignment, {@code null} or {@code "center"} for the middle. */
		public Slot withAlign(String v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, width, height, v, other);
		}

		/** Width as a share of the cell, clamped to 0.2..1. */
		public double widthShare() {
			// The width is clamped to 20..100 before the division, so 150 gives 1.0, 10 gives 0.2
			// and 50 gives 0.5.
			return width == null ? 1 : Math.max(MIN_SIZE, Math.min(MAX_SIZE, width)) / 100.0;
		}

		public double heightShare() {
			return height == null ? 1 : Math.max(MIN_SIZE, Math.min(MAX_SIZE, height)) / 100.0;
		}

		/** Whether a width or height is set; {@code false} means the full cell. */
		public boolean sized() {
			return width != null || height != null;
		}

		/** Whether a label is too long, has too many lines, or contains a carriage return. */
		public static boolean badLabel(String raw) {
			// A missing label is never bad.
			if (raw == null) {
				return false;
			}
			// Line breaks do not count towards the 40 characters, and split with -1 keeps trailing
			// empty lines, so "a\n\n\n\n" is five lines and too many.
			return raw.replace("\n", "").trim().length() > MAX_LABEL
					|| raw.split("\n", -1).length > MAX_LINES
					|| raw.contains("\r");
		}

		// ---- the options ------------------------------------------------------

		/** The option with this name, or {@code null}. */
		public Part option(String key) {
			// No options or no key gives null.
			return (options == null || key == null) ? null : options.get(key);
		}

		/**
		 * A copy with one option changed. A result that is {@code null}, or plain
		 * with nothing extra, removes the option.
		 */
		public Slot withOption(String key, UnaryOperator<Part> change) {
			// Options are held as null when empty, so the copy starts from an empty map in that
			// case.
			Map<String, Part> next = new LinkedHashMap<>(options == null ? Map.of() : options);
			// A missing option starts as an empty part, so the change function never receives
			// null.
			Part now = next.getOrDefault(key, new Part(null, null, null, null, null));
			Part changed = change.apply(now);
			// A part with only an action and no unknown fields is the same as no option, so it is
			// removed rather than stored; this keeps the options map free of do-nothing entries.
			if (changed == null || (changed.plain() && changed.other() == null)) {
				next.remove(key);
			} else {
				next.put(key, changed);
			}
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, next, width, height, align, other);
		}

		/** A copy with the animation changed, null for none. */
		public Slot withAnimation(String v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, parts, partsLayout, v, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, width, height, align, other);
		}

		/** A copy that drops down (true) or not (false). */
		public Slot withDropDown(boolean v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					v ? Boolean.TRUE : null, options, width, height, align, other);
		}

		/** The most parts this slot may carry: more when it drops down. */
		public int maxParts() {
			// A drop-down slot may carry up to 99 parts; any other may carry 8.
			return Boolean.TRUE.equals(dropDown) ? MAX_DROP_PARTS : MAX_PARTS;
		}

		/** Whether this slot has parts and drops down. */
		public boolean dropsDown() {
			// A drop-down flag has no effect on a slot without parts.
			return composite() && Boolean.TRUE.equals(dropDown);
		}

		/** A copy with the total replaced. */
		public Slot withTotal(Total v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, v,
					dropDown, options, width, height, align, other);
		}

		/** A copy with the parts seam colour, null for the default. */
		public Slot withPartsSeam(ColourRef v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, v, partsGround, total,
					dropDown, options, width, height, align, other);
		}

		/** A copy with the parts ground colour, null for the default. */
		public Slot withPartsGround(ColourRef v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, v, total,
					dropDown, options, width, height, align, other);
		}

		/** A copy with the animation speed, null for the default. */
		public Slot withAnimationSpeed(Double v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, parts, partsLayout, animation, v, partsSeam, partsGround, total,
					dropDown, options, width, height, align, other);
		}

		/** Whether this slot opens parts. */
		public boolean composite() {
			// Parts are never stored empty, so this is the same as a non-null check.
			return parts != null && !parts.isEmpty();
		}

		/** A copy with the parts replaced; empty makes it a plain button. */
		public Slot withParts(List<Part> v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, v, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, width, height, align, other);
		}

		/** A copy with the parts layout replaced. */
		public Slot withPartsLayout(String v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, parts, v, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, width, height, align, other);
		}

		/** The grid column the slot is placed in (0 when not placed). */
		public int column() {
			// An unplaced slot reads as column 0, the same as one placed at column 0.
			return col == null ? 0 : col;
		}

		/** The grid line the slot is placed in (0 when not placed). */
		public int line() {
			return row == null ? 0 : row;
		}

		/** How many grid columns the slot spans (1 when not set). */
		public int columns() {
			return colSpan == null ? 1 : colSpan;
		}

		/** How many grid lines the slot spans (1 when not set). */
		public int lines() {
			return rowSpan == null ? 1 : rowSpan;
		}

		/** A copy with the action changed. */
		public Slot withAction(String v) {
			return new Slot(id, col, row, colSpan, rowSpan, v, style, label, icon, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, width, height, align, other);
		}

		/** A copy with the button style changed, null for the default. */
		public Slot withStyle(String v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, v, label, icon, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, width, height, align, other);
		}

		/** A copy with the label, trimmed; null for none. */
		public Slot withLabel(String v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, v == null ? null : v.trim(), icon,
					iconSize, textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround,
					total, dropDown, options, width, height, align, other);
		}

		/** A copy with the icon, null for none. */
		public Slot withIcon(String v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, v, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, width, height, align, other);
		}

		/** A copy with the text mode, null for the default. */
		public Slot withTextMode(String v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					v, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, width, height, align, other);
		}

		/** A copy with the icon size, null for the default. */
		public Slot withIconSize(Integer v) {
			return new Slot(id, col, row, colSpan, rowSpan, action, style, label, icon, v,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, width, height, align, other);
		}

		/** A copy under a new id. */
		public Slot withId(String v) {
			return new Slot(v, col, row, colSpan, rowSpan, action, style, label, icon, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, width, height, align, other);
		}

		/** A copy placed at a grid column/line with spans; a span of 1 is stored as null. */
		public Slot withCell(int column, int line, int columns, int lines) {
			// A span of 1 is the default and is stored as null; column and line are always
			// written.
			return new Slot(id, column, line, columns == 1 ? null : columns,
					lines == 1 ? null : lines,
					action, style, label, icon, iconSize, textMode, parts, partsLayout,
					animation, animationSpeed, partsSeam, partsGround, total, dropDown, options, width, height,
					align, other);
		}

		/** A copy with no grid position or spans. */
		public Slot inBand() {
			return new Slot(id, null, null, null, null, action, style, label, icon, iconSize,
					textMode, parts, partsLayout, animation, animationSpeed, partsSeam, partsGround, total,
					dropDown, options, width, height, align, other);
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}

	/** The total tile: its label, icon, style, animation and text mode. */
	public record Total(String label, String icon, Integer iconSize, String style, String animation,
	                    Double speed, String textMode,
	                    @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {
		public Total(String label, String icon, Integer iconSize, String style, String animation,
		             Double speed, String textMode) {
			this(label, icon, iconSize, style, animation, speed, textMode, null);
		}

		public Total(String label, String icon, Integer iconSize, String style, String animation,
		             Double speed) {
			this(label, icon, iconSize, style, animation, speed, null);
		}

		public Total {
			// Blank texts become null and others are trimmed, so an empty label falls back to
			// DEFAULT_LABEL in words().
			label = (label == null || label.isBlank()) ? null : label.trim();
			icon = (icon == null || icon.isBlank()) ? null : icon.trim();
			style = (style == null || style.isBlank()) ? null : style.trim();
			animation = (animation == null || animation.isBlank()) ? null : animation.trim();
			textMode = (textMode == null || textMode.isBlank()) ? null : textMode.trim();
			other = kept(other);
		}

		/** The label shown when none is set. */
		public static final String DEFAULT_LABEL = "TOTAL";

		/** A total with nothing set. */
		public static Total none() {
			return new Total(null, null, null, null, null, null);
		}

		/** The label the tile shows: the set one, or the default. */
		public String words() {
			return label == null ? DEFAULT_LABEL : label;
		}

		public Total withLabel(String v) {
			return new Total(v, icon, iconSize, style, animation, speed, textMode, other);
		}

		public Total withIcon(String v) {
			return new Total(label, v, iconSize, style, animation, speed, textMode, other);
		}

		public Total withIconSize(Integer v) {
			return new Total(label, icon, v, style, animation, speed, textMode, other);
		}

		public Total withStyle(String v) {
			return new Total(label, icon, iconSize, v, animation, speed, textMode, other);
		}

		public Total withAnimation(String v) {
			return new Total(label, icon, iconSize, style, v, speed, textMode, other);
		}

		public Total withSpeed(Double v) {
			return new Total(label, icon, iconSize, style, animation, v, textMode, other);
		}

		public Total withTextMode(String v) {
			return new Total(label, icon, iconSize, style, animation, speed, v, other);
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}

	/**
	 * One part of a slot that opens ({@link Slot#parts}). Its own {@code parts}
	 * are the next menu level.
	 */
	public record Part(String action, String label, String icon, Integer iconSize, String style,
	                   String animation, Double animationSpeed, Integer fontSize, String textMode,
	                   List<Part> parts,
	                   @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {
		public Part(String action, String label, String icon, Integer iconSize, String style,
		            String animation, Double animationSpeed, Integer fontSize, String textMode,
		            List<Part> parts) {
			this(action, label, icon, iconSize, style, animation, animationSpeed, fontSize, textMode,
					parts, null);
		}

		public Part(String action, String label, String icon, Integer iconSize, String style,
		            String animation, Double animationSpeed, Integer fontSize, String textMode) {
			this(action, label, icon, iconSize, style, animation, animationSpeed, fontSize, textMode, null);
		}

		public Part(String action, String label, String icon, Integer iconSize, String style,
		            String animation, Double animationSpeed, Integer fontSize) {
			this(action, label, icon, iconSize, style, animation, animationSpeed, fontSize, null);
		}

		public Part(String action, String label, String icon, Integer iconSize, String style,
		            String animation, Double animationSpeed) {
			this(action, label, icon, iconSize, style, animation, animationSpeed, null);
		}

		public Part(String action, String label, String icon, Integer iconSize, String style) {
			this(action, label, icon, iconSize, style, null, null);
		}

		public static final int MIN_FONT = 8;
		public static final int MAX_FONT = 40;

		/** How many menu levels parts may open. */
		public static final int MAX_MENU_LEVELS = 4;

		/** Blank texts and an empty parts list are stored as {@code null}. */
		public Part {
			label = (label == null || label.isBlank()) ? null : label.trim();
			icon = (icon == null || icon.isBlank()) ? null : icon.trim();
			style = (style == null || style.isBlank()) ? null : style.trim();
			animation = (animation == null || animation.isBlank()) ? null : animation.trim();
			textMode = (textMode == null || textMode.isBlank()) ? null : textMode.trim();
			// An empty parts list is stored as null, so opens() and plain() agree on a part with
			// no submenu.
			parts = (parts == null || parts.isEmpty()) ? null : List.copyOf(parts);
			other = kept(other);
		}

		/** Whether this part opens a menu of its own. */
		public boolean opens() {
			return parts != null && !parts.isEmpty();
		}

		public Part withAction(String v) {
			return new Part(v, label, icon, iconSize, style, animation, animationSpeed, fontSize, textMode, parts, other);
		}

		public Part withLabel(String v) {
			return new Part(action, v, icon, iconSize, style, animation, animationSpeed, fontSize, textMode, parts, other);
		}

		/** A copy with the part's own text size, null for the default. */
		public Part withFontSize(Integer v) { return new Part(action, label, icon, iconSize, style, animation, animationSpeed, v, textMode, parts, other); }

		public Part withIcon(String v) {
			return new Part(action, label, v, iconSize, style, animation, animationSpeed, fontSize, textMode, parts, other);
		}

		public Part withIconSize(Integer v) {
			return new Part(action, label, icon, v, style, animation, animationSpeed, fontSize, textMode, parts, other);
		}

		public Part withStyle(String v) {
			return new Part(action, label, icon, iconSize, v, animation, animationSpeed, fontSize, textMode, parts, other);
		}

		public Part withAnimation(String v) {
			return new Part(action, label, icon, iconSize, style, v, animationSpeed, fontSize, textMode, parts, other);
		}

		public Part withAnimationSpeed(Double v) {
			return new Part(action, label, icon, iconSize, style, animation, v, fontSize, textMode, parts, other);
		}

		/** A copy with the parts it opens, {@code null} or empty for a plain button. */
		public Part withParts(List<Part> v) {
			return new Part(action, label, icon, iconSize, style, animation, animationSpeed, fontSize, textMode, v, other);
		}

		/** A copy with the text mode, null for the default. */
		public Part withTextMode(String v) {
			return new Part(action, label, icon, iconSize, style, animation, animationSpeed, fontSize, v, parts, other);
		}

		/** Whether nothing but the action is set. */
		public boolean plain() {
			// Unknown fields in other are not looked at here; withOption checks them apart.
			return label == null && icon == null && iconSize == null && style == null
					&& animation == null && animationSpeed == null && fontSize == null && textMode == null
					&& parts == null;
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}

	/** The product tiles: their grid, sizes, colours and photo settings. */
	public record Tiles(int minColumns, int maxColumns, double minWidth, double aspect, double photo,
	                    ColourRef face, ColourRef text, boolean bold,
	                    ColourRef empty, ColourRef photoFace, ColourRef priceBg,
	                    ColourRef priceBorder, ColourRef editBorder, Double fontSize,
	                    Double photoOpacity, Double photoRadius,
	                    @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {

		/** Where {@link #photoRadius} stops. */
		public static final double MAX_PHOTO_RADIUS = 60.0;

		public Tiles {
			other = kept(other);
		}

		public Tiles(int minColumns, int maxColumns, double minWidth, double aspect, double photo,
		             ColourRef face, ColourRef text, boolean bold,
		             ColourRef empty, ColourRef photoFace, ColourRef priceBg,
		             ColourRef priceBorder, ColourRef editBorder, Double fontSize, Double photoOpacity,
		             Double photoRadius) {
			this(minColumns, maxColumns, minWidth, aspect, photo, face, text, bold, empty, photoFace, priceBg,
					priceBorder, editBorder, fontSize, photoOpacity, photoRadius, null);
		}

		/** Tiles without a photo radius. */
		public Tiles(int minColumns, int maxColumns, double minWidth, double aspect, double photo,
		             ColourRef face, ColourRef text, boolean bold,
		             ColourRef empty, ColourRef photoFace, ColourRef priceBg,
		             ColourRef priceBorder, ColourRef editBorder, Double fontSize, Double photoOpacity) {
			this(minColumns, maxColumns, minWidth, aspect, photo, face, text, bold, empty, photoFace, priceBg,
					priceBorder, editBorder, fontSize, photoOpacity, null);
		}

		/** Tiles without a photo opacity. */
		public Tiles(int minColumns, int maxColumns, double minWidth, double aspect, double photo,
		             ColourRef face, ColourRef text, boolean bold,
		             ColourRef empty, ColourRef photoFace, ColourRef priceBg,
		             ColourRef priceBorder, ColourRef editBorder, Double fontSize) {
			this(minColumns, maxColumns, minWidth, aspect, photo, face, text, bold, empty, photoFace, priceBg,
					priceBorder, editBorder, fontSize, null);
		}

		/** Tiles without a name font size. */
		public Tiles(int minColumns, int maxColumns, double minWidth, double aspect, double photo,
		             ColourRef face, ColourRef text, boolean bold,
		             ColourRef empty, ColourRef photoFace, ColourRef priceBg,
		             ColourRef priceBorder, ColourRef editBorder) {
			this(minColumns, maxColumns, minWidth, aspect, photo, face, text, bold, empty, photoFace, priceBg,
					priceBorder, editBorder, null, null);
		}

		/** The key of the price text colour in {@link #other}. */
		public static final String PRICE_TEXT = "priceText";

		/** The name font size when none is set. */
		public static final double DEFAULT_NAME_SIZE = 12.0;

		/** The stored price text colour, or {@code null} when there is none or it is invalid. */
		public static ColourRef priceText(Tiles t) {
			// The price text colour has no field of its own; it lives in the catch-all under
			// PRICE_TEXT and is used only when it is a valid colour string.
			return (t != null && t.other() != null && t.other().get(PRICE_TEXT) instanceof String s
					&& ColourRef.isValid(s)) ? ColourRef.parse(s) : null;
		}

		/** The photo corner radius, clamped to 0..{@link #MAX_PHOTO_RADIUS}; 0 when unset. */
		public double photoRounding() {
			// A negative radius gives 0 and one over 60 gives 60.
			return photoRadius == null ? 0.0 : Math.max(0.0, Math.min(MAX_PHOTO_RADIUS, photoRadius));
		}

		/** The photo opacity as 0..1, clamped; fully solid when unset. */
		public double photoSolid() {
			// The stored opacity is a percentage: 75 gives 0.75, and values outside 0..100 are
			// clamped, so 140 gives 1.0.
			return photoOpacity == null ? 1.0 : Math.max(0, Math.min(100, photoOpacity)) / 100.0;
		}

		/** The tile name's font size, {@link #DEFAULT_NAME_SIZE} when unset. */
		public double nameSize() {
			return fontSize == null ? DEFAULT_NAME_SIZE : fontSize;
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}

	/**
	 * The panel: its grids, the proceed button's glow, the payments strip and
	 * the open menus.
	 */
	public record Panel(List<Double> shares, Grid functions, Grid keys,
	                    String chosenStyle, ColourRef blink,
	                    Boolean glow, ColourRef glowColour, String glowMode,
	                    Double glowSpeed, Double glowWidth, Double glowSpread,
	                    Double glowFade, String payments, String paymentsAnimation,
	                    Double paymentsSpeed, ColourRef paymentsSeam, ColourRef paymentsGround,
	                    String menusAnimation, Double menusSpeed, Double menusFontSize,
	                    Boolean menusBold, String menusFont,
	                    @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {

		public Panel {
			// Shares are copied so the caller's list cannot change this panel.
			shares = shares == null ? List.of() : List.copyOf(shares);
			other = kept(other);
		}

		public Panel(List<Double> shares, Grid functions, Grid keys,
		             String chosenStyle, ColourRef blink, Boolean glow, ColourRef glowColour,
		             String glowMode, Double glowSpeed, Double glowWidth, Double glowSpread, Double glowFade,
		             String payments, String paymentsAnimation, Double paymentsSpeed,
		             ColourRef paymentsSeam, ColourRef paymentsGround, String menusAnimation, Double menusSpeed,
		             Double menusFontSize, Boolean menusBold, String menusFont) {
			this(shares, functions, keys, chosenStyle, blink, glow, glowColour, glowMode, glowSpeed, glowWidth,
					glowSpread, glowFade, payments, paymentsAnimation, paymentsSpeed, paymentsSeam, paymentsGround,
					menusAnimation, menusSpeed, menusFontSize, menusBold, menusFont, null);
		}

		/** A panel without glow, payments or menu settings. */
		public Panel(List<Double> shares, Grid functions, Grid keys,
		             String chosenStyle, ColourRef blink) {
			this(shares, functions, keys, chosenStyle, blink,
					null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null, null);
		}

		/** A panel without payments or menu settings. */
		public Panel(List<Double> shares, Grid functions, Grid keys,
		             String chosenStyle, ColourRef blink, Boolean glow, ColourRef glowColour,
		             String glowMode, Double glowSpeed, Double glowWidth, Double glowSpread, Double glowFade) {
			this(shares, functions, keys, chosenStyle, blink, glow, glowColour,
					glowMode, glowSpeed, glowWidth, glowSpread, glowFade,
					null, null, null, null, null, null, null, null, null, null);
		}

		public static final String GLOW_RUN = "run";

		public static final double MAX_MENUS_FONT = 60.0;

		public static final String GLOW_PULSE = "pulse";

		public static final String GLOW_STEADY = "steady";

		public static final String MENUS_FONT_AUTO = "auto";

		// ---- the payments strip ---------------------------------------------

		public static final String PAYMENTS_AUTO = "auto";

		public static final String PAYMENTS_COLUMN = "column";

		public static final String PAYMENTS_ROW = "row";

		public static final String PAYMENTS_SQUARE = "square";

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() { return other; }

		public Panel withShares(List<Double> v) {
			return new Panel(v, functions, keys, chosenStyle, blink,
					glow, glowColour, glowMode, glowSpeed, glowWidth, glowSpread, glowFade,
					payments, paymentsAnimation, paymentsSpeed, paymentsSeam, paymentsGround, menusAnimation,
					menusSpeed, menusFontSize, menusBold, menusFont, other);
		}

		/** The menu font size, 0 when unset. */
		public double menusFontPx() {
			// 0 means unset.
			return menusFontSize == null ? 0.0 : menusFontSize;
		}

		public boolean menusBoldOn() {
			// Bold is off unless set to true.
			return menusBold != null && menusBold;
		}

		/** The menu font family, {@code null} when unset, blank or {@link #MENUS_FONT_AUTO}. */
		public String menusFamily() {
			// "auto", blank and unset all mean no chosen family.
			return menusFont == null || menusFont.isBlank() || MENUS_FONT_AUTO.equals(menusFont)
					? null : menusFont;
		}

		public boolean glowOn() {
			// The glow is off unless set to true.
			return glow != null && glow;
		}

		public Panel withFunctions(Grid next) {
			return new Panel(shares, next, keys, chosenStyle, blink,
					glow, glowColour, glowMode, glowSpeed, glowWidth, glowSpread, glowFade,
					payments, paymentsAnimation, paymentsSpeed, paymentsSeam, paymentsGround, menusAnimation,
					menusSpeed, menusFontSize, menusBold, menusFont, other);
		}

		public Panel withKeys(Grid next) {
			return new Panel(shares, functions, next, chosenStyle, blink,
					glow, glowColour, glowMode, glowSpeed, glowWidth, glowSpread, glowFade,
					payments, paymentsAnimation, paymentsSpeed, paymentsSeam, paymentsGround, menusAnimation,
					menusSpeed, menusFontSize, menusBold, menusFont, other);
		}
	}

	/**
	 * A grid: column count, row sizes, whether it is a digits keypad, the placed
	 * slots, and optional column sizes ({@code cols}, left out when empty).
	 */
	public record Grid(int columns, List<Double> rows, boolean digits, List<Slot> slots,
	                   @JsonInclude(JsonInclude.Include.NON_EMPTY) List<Double> cols,
	                   @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {

		public Grid {
			rows = rows == null ? List.of() : List.copyOf(rows);
			slots = slots == null ? List.of() : List.copyOf(slots);
			// An absent cols list is held as empty, and NON_EMPTY keeps an empty one out of the
			// file.
			cols = cols == null ? List.of() : List.copyOf(cols);
			other = kept(other);
		}

		public Grid(int columns, List<Double> rows, boolean digits, List<Slot> slots) {
			this(columns, rows, digits, slots, null, null);
		}

		public Grid withColumns(int v) {
			return new Grid(v, rows, digits, slots, cols, other);
		}

		public Grid withRows(List<Double> v) {
			return new Grid(columns, v, digits, slots, cols, other);
		}

		public Grid withSlots(List<Slot> v) {
			return new Grid(columns, rows, digits, v, cols, other);
		}

		public Grid withCols(List<Double> v) {
			return new Grid(columns, rows, digits, slots, v, other);
		}

		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		public List<Double> cols() {
			return cols;
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}

	/** One button style: background, text colour, text size, minimum height, upper case, icon. */
	public record ButtonStyle(ColourRef bg, ColourRef text, double size,
	                          int minHeight, boolean upper, boolean icon,
	                          @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {
		public ButtonStyle {
			other = kept(other);
		}

		public ButtonStyle(ColourRef bg, ColourRef text, double size,
		                   int minHeight, boolean upper, boolean icon) {
			this(bg, text, size, minHeight, upper, icon, null);
		}

		public ButtonStyle withBg(ColourRef v) {
			return new ButtonStyle(v, text, size, minHeight, upper, icon, other);
		}

		public ButtonStyle withText(ColourRef v) {
			return new ButtonStyle(bg, v, size, minHeight, upper, icon, other);
		}

		public ButtonStyle withSize(double v) {
			return new ButtonStyle(bg, text, v, minHeight, upper, icon, other);
		}

		public ButtonStyle withMinHeight(int v) {
			return new ButtonStyle(bg, text, size, v, upper, icon, other);
		}

		public ButtonStyle withUpper(boolean v) {
			return new ButtonStyle(bg, text, size, minHeight, v, icon, other);
		}

		public ButtonStyle withIcon(boolean v) {
			return new ButtonStyle(bg, text, size, minHeight, upper, v, other);
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}

	/**
	 * The business logo: which stored picture, where it sits, how tall it is, how
	 * it is aligned, and its width-to-height ratio.
	 */
	public record Logo(UUID asset, String place, int height, String align, double ratio,
	                   @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {

		/** Most of the column a logo may take. */
		public static final double MAX_SHARE = 0.4;

		public static final String HEADER = "HEADER";
		public static final String TOTAL = "TOTAL";
		public static final String LEFT = "left";
		public static final String CENTRE = "center";
		public static final String RIGHT = "right";

		public Logo {
			other = kept(other);
		}

		/** A logo without unknown extra fields. */
		public Logo(UUID asset, String place, int height, String align, double ratio) {
			this(asset, place, height, align, ratio, null);
		}

		/** A logo without a ratio. */
		public Logo(UUID asset, String place, int height, String align) {
			// A ratio of 0 means unknown.
			this(asset, place, height, align, 0.0);
		}

		/** The width at this height, or 0 when the ratio is unknown. */
		public double naturalWidth() {
			// A height of 80 at ratio 2.5 gives 200; with no ratio the width is 0.
			return ratio > 0 ? Math.round(height * ratio) : 0;
		}

		// Tolerant read: a bad asset id, a fractional height or an out-of-range
		// ratio falls back to null or 0 instead of failing the whole layout.
		@JsonCreator
		static Logo read(@JsonProperty("asset") Object asset,
		                 @JsonProperty("place") Object place,
		                 @JsonProperty("height") Object height,
		                 @JsonProperty("align") Object align,
		                 @JsonProperty("ratio") Object ratio,
		                 @JsonAnySetter Map<String, Object> other) {
			UUID id = null;
			if (asset != null) {
				// An asset that is not a valid UUID is read as no asset instead of failing the
				// whole layout.
				try { id = UUID.fromString(asset.toString()); } catch (IllegalArgumentException ignored) { }
			}
			// Only a whole number is taken as the height.
			int px = (height instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue()))
					? n.intValue() : 0;
			// Only a ratio strictly between 0 and 100 is kept; 0, a negative, 100 or more, or a
			// non-number all become 0, which naturalWidth reads as unknown.
			double proportion = ratio instanceof Number n && n.doubleValue() > 0 && n.doubleValue() < 100
					? n.doubleValue() : 0;
			return new Logo(id, place == null ? null : place.toString(),
					px, align == null ? null : align.toString(), proportion, other);
		}

		public Logo withPlace(String v) {
			return new Logo(asset, v, height, align, ratio, other);
		}

		public Logo withHeight(int v) {
			return new Logo(asset, place, v, align, ratio, other);
		}

		public Logo withAlign(String v) {
			return new Logo(asset, place, height, v, ratio, other);
		}

		public Logo withPicture(UUID id, double proportion) {
			return new Logo(id, place, height, align, proportion, other);
		}

		@JsonAnySetter
		@JsonAnyGetter
		public Map<String, Object> other() {
			return other;
		}
	}
}
