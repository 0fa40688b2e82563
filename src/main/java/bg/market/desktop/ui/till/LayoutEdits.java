package bg.market.desktop.ui.till;

import bg.market.desktop.ui.till.TillLayout.Band;
import bg.market.desktop.ui.till.TillLayout.ButtonStyle;
import bg.market.desktop.ui.till.TillLayout.Columns;
import bg.market.desktop.ui.till.TillLayout.Frame;
import bg.market.desktop.ui.till.TillLayout.Grid;
import bg.market.desktop.ui.till.TillLayout.Logo;
import bg.market.desktop.ui.till.TillLayout.PaletteColour;
import bg.market.desktop.ui.till.TillLayout.Panel;
import bg.market.desktop.ui.till.TillLayout.Slot;
import bg.market.desktop.ui.till.TillLayout.Tiles;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Every change the layout designer goes through — path based edits of one
 * layout, the bands, the palette, the button styles, the slots and copying.
 *
 * <p>Without a single JavaFX import: the designer window paints and asks here
 * what a choice means. Every function returns the resulting layout, the same
 * object when nothing changed.
 */
public final class LayoutEdits {
    public static final double SCALE_STEP = 1.05;

    private LayoutEdits() {
    }

    // ---- path based edits of one layout ---------------------------------

    /**
     * The value at a dotted path of the authored document.
     *
     * @return the {@link Number}, {@link Boolean}, {@link String} or {@code null}
     */
    public static Object get(final TillLayout layout, final String path) {
        JsonNode node = TillLayoutJson.tree(layout);
        for (final String part : path.split("\\.")) {
            // A missing step along the path makes every later step null, so an unknown path gives
            // null rather than an exception.
            node = node == null ? null : node.get(part);
        }
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        if (node.isNumber()) {
            return node.numberValue();
        }
        // Anything other than null, a boolean or a number, including an object or array node,
        // comes back as its asText() text.
        return node.asText();
    }

    /**
     * Sets the value at a dotted path of the authored document and parses the
     * result back. A whole {@link Number} is written as an integer, any other
     * as a double, {@code null} removes the setting. The layout's id and
     * built-in flag are kept.
     *
     * @throws IllegalArgumentException when a part of the path is not a group
     *     of settings
     */
    public static TillLayout set(final TillLayout layout, final String path, final Object value) {
        final var root = TillLayoutJson.tree(layout);
        final String[] parts = path.split("\\.");
        var node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            final var child = node.get(parts[i]);
            // Every part but the last must already be an object; set never creates a missing
            // group, so a path into an absent section fails instead of adding one.
            if (!(child instanceof ObjectNode object)) {
                throw new IllegalArgumentException("Няма такава настройка: " + path);
            }
            node = object;
        }
        final String leaf = parts[parts.length - 1];
        switch (value) {
            case null -> node.remove(leaf);     // back to the default
            case Boolean flag -> node.put(leaf, flag);
            // Integer gets its own case ahead of Number so it is written as is, without the trip
            // through double.
            case Integer whole -> node.put(leaf, whole);
            case Number number -> {
                final double d = number.doubleValue();
                // A double holding a whole value below 1e9 is written as an integer, so 12.0 is
                // stored as 12; the bound keeps the (int) cast clear of overflow, and anything
                // larger stays a double.
                if (d == Math.rint(d) && Math.abs(d) < 1e9) {
                    node.put(leaf, (int) d);
                } else {
                    node.put(leaf, d);
                }
            }
            // Any other type is stored as its toString text.
            default -> node.put(leaf, value.toString());
        }
        // The whole edited tree is parsed again, so any value the parser rejects surfaces here.
        // The id and builtIn of the parsed result are replaced by the old layout's, so an edit
        // through a path can never change them; the name and description from the tree are kept.
        final TillLayout changed = TillLayoutJson.fromTree(root);
        return changed.withIdentity(layout.id(), changed.name(), changed.description(),
                layout.builtIn());
    }

    // ---- bands ----------------------------------------------------------

    /** The band with the given type, wherever it lives, changed by {@code change}. */
    public static TillLayout band(final TillLayout layout, final String type,
                                  final UnaryOperator<Band> change) {
        return keepHeaderHeight(layout, bandOnly(layout, type, change));
    }

    /** {@link #band} without the HEADER height protection. */
    private static TillLayout bandOnly(final TillLayout layout, final String type,
                                       final UnaryOperator<Band> change) {
        final Columns columns = layout.columns();
        final var left = new ArrayList<>(columns.left());
        final var right = new ArrayList<>(columns.right());
        // The right column is tried only when the left does not hold the band, thanks to the
        // short-circuit &&.
        if (!replace(left, type, change) && !replace(right, type, change)) {
            return layout;                      // the band does not sit in a column
        }
        return withColumns(layout, columns.withBands(left, right));
    }

    /** Moves the band {@code places} units up (negative) or down inside its column. */
    public static TillLayout moveBand(final TillLayout layout, final String type, final int places) {
        final Columns columns = layout.columns();
        final var left = new ArrayList<>(columns.left());
        final var right = new ArrayList<>(columns.right());
        if (!move(left, type, places) && !move(right, type, places)) {
            return layout;
        }
        // move() returns true for a band clamped at the edge without changing the list, so the
        // lists are compared to return the same object when nothing changed.
        if (left.equals(columns.left()) && right.equals(columns.right())) {
            return layout;                      // the band sits at the edge already
        }
        return keepHeaderHeight(layout, withColumns(layout, columns.withBands(left, right)));
    }

    /** Shows or hides the band; a shown band drops the setting. */
    public static TillLayout showBand(final TillLayout layout, final String type, final boolean shown) {
        return band(layout, type, b -> b.withVisible(shown ? null : Boolean.FALSE));
    }

    /**
     * When a change leaves an aligned HEADER unable to align while it could
     * before, the header keeps the height it had as a fixed pixel height.
     */
    private static TillLayout keepHeaderHeight(final TillLayout before, final TillLayout after) {
        // After a move or a band change, an ALIGN header that could align before but no longer can
        // is pinned at the height it had. Otherwise the header would silently lose its height.
        final Band header = after.band("HEADER");
        if (header == null || header.height() == null
                || header.height().mode() != Height.Mode.ALIGN) {
            return after;
        }
        final BandSpec.Type type = BandSpec.of("HEADER");
        // Nothing is pinned when the header still aligns, or when it could not align before
        // either; only a change that breaks alignment triggers the fallback.
        if (alignable(ColumnAssembler.alignedHeightExact(after), type)
                || !alignable(ColumnAssembler.alignedHeightExact(before), type)) {
            return after;
        }
        final int height = ColumnAssembler.heightOf(before, before.band("HEADER"));
        // bandOnly is used, not band, so pinning the header does not run keepHeaderHeight again.
        return bandOnly(after, "HEADER", band -> band.withHeight(Height.px(height)));
    }

    /** A measured height that lets the column align (exists and inside the type's range). */
    private static boolean alignable(final double exact, final BandSpec.Type type) {
        // NaN means no measured height exists; the height must also lie inside the HEADER type's
        // min–max range.
        return !Double.isNaN(exact) && exact >= type.minHeight() && exact <= type.maxHeight();
    }

    /** Whether moving the band by {@code places} would change the layout. */
    public static boolean canMove(final TillLayout layout, final String type, final int places) {
        // Relies on moveBand returning an equal layout when nothing moves; the whole move is
        // computed only to find that out.
        return !moveBand(layout, type, places).equals(layout);
    }

    /**
     * Drag and drop: the band lands on the target's side and takes the
     * target's place.
     */
    public static TillLayout moveBandTo(final TillLayout layout, final String type,
                                        final String target) {
        final List<Band> source = columnOf(layout, type);
        final List<Band> targetColumn = columnOf(layout, target);
        if (source == null || targetColumn == null || type.equals(target)) {
            return layout;                      // nothing on a side — nothing dropped
        }
        // Across columns the row position is not used: moveBandBefore inserts before the target in
        // the target's column.
        if (source != targetColumn) {           // across the border: the side decides
            return moveBandBefore(layout, type, sideOf(layout, target), target);
        }
        final var units = units(source);
        final int from = unitIndex(units, type);
        final int to = unitIndex(units, target);
        if (from < 0 || to < 0) {
            return layout;
        }
        // Within one column the distance is counted in units, so a BILL_TITLES and BILL_LIST pair
        // counts as one place.
        return moveBand(layout, type, to - from);
    }

    /**
     * The dragged band lands in the chosen column before the band of type
     * {@code before}, {@code null} meaning the end of the column.
     */
    public static TillLayout moveBandBefore(final TillLayout layout, final String type,
                                            final String side, final String before) {
        if (type == null || type.equals(before)
                || (!"left".equals(side) && !"right".equals(side))) {
            return layout;
        }
        final Columns columns = layout.columns();
        final var left = new ArrayList<>(columns.left());
        final var right = new ArrayList<>(columns.right());
        // Identity (==) is used to compare columnOf's result with the layout's own lists; that
        // works because columnOf returns those very list objects.
        final List<Band> from = columnOf(layout, type) == columns.left() ? left
                : columnOf(layout, type) == columns.right() ? right : null;
        final List<Band> to = "left".equals(side) ? left : right;
        // A band whose unit holds a FILL band may be reordered within its column but never taken
        // across.
        if (from == null || (from != to && !mayCross(layout, type))) {
            return layout;
        }
        final var fromUnits = units(from);
        // The whole unit is removed, so dragging BILL_LIST also takes the BILL_TITLES above it.
        final var unit = fromUnits.remove(unitIndex(fromUnits, type));
        // When moving within one column, the same unit list is used, with the unit already
        // removed, so the insertion index is counted after the removal.
        final var toUnits = from == to ? fromUnits : units(to);
        // A null before means the end of the column; a target missing from that column gives -1
        // and the drop is refused.
        final int at = before == null ? toUnits.size() : unitIndex(toUnits, before);
        if (at < 0) {
            return layout;                      // the target is not in the chosen column
        }
        toUnits.add(at, unit);
        from.clear();
        // The columns are rebuilt from the units; the original lists were copied earlier, so the
        // layout itself is not touched.
        fromUnits.forEach(from::addAll);
        if (from != to) {
            to.clear();
            toUnits.forEach(to::addAll);
        }
        if (left.equals(columns.left()) && right.equals(columns.right())) {
            return layout;
        }
        return keepHeaderHeight(layout, withColumns(layout, columns.withBands(left, right)));
    }

    /**
     * Whether the band may move to the other column — not when any band of its
     * unit fills its column's height. The unit is judged as a whole.
     */
    public static boolean mayCross(final TillLayout layout, final String type) {
        final List<Band> column = columnOf(layout, type);
        if (column == null) {
            return false;
        }
        for (final var unit : units(column)) {
            if (unit.stream().anyMatch(band -> band != null && type.equals(band.type()))) {
                // If any band of the unit fills the column height, the whole unit stays in its
                // column, including a title band paired with a FILL list.
                return unit.stream().noneMatch(band -> band != null && band.height() != null
                        && band.height().mode() == Height.Mode.FILL);
            }
        }
        return false;
    }

    /** The side the band sits on — {@code left}, {@code right} or {@code null}. */
    public static String sideOf(final TillLayout layout, final String type) {
        final List<Band> column = columnOf(layout, type);
        // Identity against the left list; any other column found is taken to be the right one.
        return column == null ? null : column == layout.columns().left() ? "left" : "right";
    }

    /** The bill column's share of the width, kept between 0.30 and 0.60. */
    public static TillLayout billShare(final TillLayout layout, final double share) {
        // The share is clamped, e.g. 0.72 → 0.60, then rounded to six decimals so slider noise
        // does not make a new layout; a difference under 1e-9 returns the same object.
        final double clamped = Math.max(TillLayoutValidator.MIN_BILL_SHARE, Math.min(TillLayoutValidator.MAX_BILL_SHARE, share));
        final double rounded = Math.round(clamped * 1_000_000.0) / 1_000_000.0;  // six decimals
        final Columns columns = layout.columns();
        if (Math.abs(rounded - columns.billShare()) < 1e-9) {
            return layout;
        }
        return withColumns(layout, new Columns(columns.billSide(), rounded,
                columns.left(), columns.right(), columns.other()));
    }

    /** The side the bill stands on — {@code left} or {@code right}. */
    public static TillLayout billSide(final TillLayout layout, final String side) {
        if (!"left".equals(side) && !"right".equals(side)) {
            throw new IllegalArgumentException("Сметката стои вляво или вдясно.");
        }
        final Columns columns = layout.columns();
        if (side.equals(columns.billSide())) {
            return layout;
        }
        return withColumns(layout, new Columns(side, columns.billShare(),
                columns.left(), columns.right(), columns.other()));
    }

    /** Moves one unit and reports whether the band is in the list. Mutates the list. */
    private static boolean move(final List<Band> bands, final String type, final int places) {
        final var units = units(bands);
        final int at = unitIndex(units, type);
        if (at < 0) {
            return false;
        }
        // The target is clamped to the column, so a large places value moves the unit to the first
        // or last place.
        final int target = Math.max(0, Math.min(units.size() - 1, at + places));
        if (target == at) {
            // True here means the band was found even though nothing moved; callers compare the
            // lists to tell the two apart.
            return true;
        }
        final var unit = units.remove(at);
        units.add(target, unit);
        bands.clear();
        units.forEach(bands::addAll);
        return true;
    }

    /** Column bands grouped so a BILL_TITLES and the BILL_LIST under it move as one. */
    private static List<List<Band>> units(final List<Band> bands) {
        final var units = new ArrayList<List<Band>>();
        // A BILL_TITLES followed directly by a BILL_LIST forms one unit; a BILL_LIST anywhere
        // else, or a title without a list under it, stands alone. Null bands become single units
        // of their own.
        for (int i = 0; i < bands.size(); i++) {
            final Band band = bands.get(i);
            final var unit = new ArrayList<Band>();
            unit.add(band);
            if (band != null && "BILL_TITLES".equals(band.type())
                    && i + 1 < bands.size() && bands.get(i + 1) != null
                    && "BILL_LIST".equals(bands.get(i + 1).type())) {
                // ++i consumes the list band, so it is not also made a unit of its own.
                unit.add(bands.get(++i));
            }
            units.add(unit);
        }
        return units;
    }

    /** The index of the unit holding the band of this type, {@code -1} when none. */
    private static int unitIndex(final List<List<Band>> units, final String type) {
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).stream().anyMatch(band -> band != null && type.equals(band.type()))) {
                return i;
            }
        }
        return -1;
    }

    private static List<Band> columnOf(final TillLayout layout, final String type) {
        for (final var column : List.of(layout.columns().left(), layout.columns().right())) {
            if (column.stream().anyMatch(band -> band != null && type.equals(band.type()))) {
                return column;
            }
        }
        return null;
    }

    private static boolean replace(final List<Band> bands, final String type,
                                   final UnaryOperator<Band> change) {
        for (int i = 0; i < bands.size(); i++) {
            if (bands.get(i) != null && type.equals(bands.get(i).type())) {
                // Only the first band of the type is changed; types are expected to be unique in a
                // layout.
                bands.set(i, change.apply(bands.get(i)));
                return true;
            }
        }
        return false;
    }

    // ---- palette --------------------------------------------------------

    /** Sets one palette entry, adding it when the number is new, kept sorted. */
    public static TillLayout paletteColour(final TillLayout layout, final int number,
                                           final String hex) {
        final var palette = new ArrayList<PaletteColour>();
        boolean found = false;
        for (final PaletteColour colour : layout.palette()) {
            if (colour.number() == number) {
                // The existing name and extra data are kept; only the hex changes.
                palette.add(new PaletteColour(number, hex, colour.name(), colour.other()));
                found = true;
            } else {
                palette.add(colour);
            }
        }
        if (!found) {
            // A new entry gets a default name built from its number.
            palette.add(new PaletteColour(number, hex, "Цвят " + number));
        }
        return withPalette(layout, palette);
    }

    /**
     * Adds the neon colours the palette does not have yet on free numbers, so a
     * second call adds nothing twice.
     */
    public static TillLayout addNeonColours(final TillLayout layout) {
        TillLayout result = layout;
        for (final String[] neon : NEON_COLOURS) {
            final String hex = ColourRef.normaliseHex(neon[0]);
            // The check is against the current result, so a neon colour already in the palette, or
            // added by an earlier pass of this loop, is not added again.
            final boolean there = result.palette().stream().anyMatch(c -> hex.equals(c.hex()));
            final int free = freePaletteNumber(result);
            // When all 40 numbers are taken (free is 0), the remaining neon colours are skipped
            // without an error.
            if (!there && free != 0) {
                final var palette = new ArrayList<>(result.palette());
                palette.add(new PaletteColour(free, hex, neon[1]));
                result = withPalette(result, palette);
            }
        }
        return result;
    }

    public static final List<String[]> NEON_COLOURS = List.of(
            new String[] {"#00E5FF", "Неон – циан"},
            new String[] {"#FF2BD6", "Неон – розов"},
            new String[] {"#39FF14", "Неон – зелен"},
            new String[] {"#FFF200", "Неон – жълт"},
            new String[] {"#FF6A00", "Неон – оранжев"},
            new String[] {"#B026FF", "Неон – лилав"});

    /** Renames a palette entry, keeping its number. */
    public static TillLayout paletteName(final TillLayout layout, final int number,
                                         final String name) {
        final var palette = new ArrayList<PaletteColour>();
        for (final PaletteColour colour : layout.palette()) {
            palette.add(colour.number() == number
                    ? new PaletteColour(number, colour.hex(), name, colour.other()) : colour);
        }
        return withPalette(layout, palette);
    }

    /** The lowest free palette number, {@code 0} when all forty are taken. */
    public static int freePaletteNumber(final TillLayout layout) {
        final Set<Integer> used = layout.palette().stream().map(PaletteColour::number)
                .collect(Collectors.toSet());
        // Numbers run from 1 to 40; 0 therefore can serve as the "none free" answer.
        for (int number = 1; number <= 40; number++) {
            if (!used.contains(number)) {
                return number;
            }
        }
        return 0;
    }

    // ---- colour uses -----------------------------------------------------

    /** The places that use the palette colour. */
    public static List<String> uses(final TillLayout layout, final int number) {
        final var ref = ColourRef.palette(number);
        final var uses = new ArrayList<String>();
        for (final var band : layout.bands()) {
            final var type = band == null ? null : BandSpec.of(band.type());
            if (type == null) {
                continue;
            }
            if (ref.equals(band.bg())) {
                uses.add(type.label() + ": фон");
            }
            if (ref.equals(band.text())) {
                uses.add(type.label() + ": текст");
            }
            for (final BandSpec.Prop prop : type.props()) {
                if (prop.kind() == BandSpec.Kind.COLOUR && ref.equals(band.colour(prop.key()))) {
                    uses.add(type.label() + ": " + prop.label());
                }
            }
        }
        for (final LayoutFields.Field field : LayoutFields.all()) {
            if (field.kind() == LayoutFields.Kind.COLOUR
                    && String.valueOf(number).equals(String.valueOf(get(layout, field.path())))) {
                uses.add(LayoutParts.label(field.part()) + ": " + field.label());
            }
        }
        layout.buttonStyles().forEach((name, style) -> {
            final String buttons = isOwnStyle(name)
                    ? "Бутон „" + TillLayoutValidator.buttonName(layout, ownSlotId(name)) + "“"
                    : TillLayoutValidator.buttons(name);
            // Capitalises the first letter of the buttons' name; an empty name would throw here.
            final String label = Character.toUpperCase(buttons.charAt(0)) + buttons.substring(1);
            if (style != null && ref.equals(style.bg())) {
                uses.add(label + ": фон");
            }
            if (style != null && ref.equals(style.text())) {
                uses.add(label + ": текст");
            }
        });
        return uses;
    }

    // ---- scale ------------------------------------------------------------

    /**
     * Scales the pixel band heights, the scalable band properties, the frame,
     * the tile sizes, the button styles and the logo by the factor, each value
     * kept inside its range. A value the rounding would leave unchanged moves
     * by one in the factor's direction.
     *
     * @return the scaled layout, or the layout itself when the factor is at
     *     most 0 or exactly 1
     */
    public static TillLayout scaleAll(final TillLayout layout, final double factor) {
        // A factor of zero or below would flip or erase sizes, and 1 would still move every value
        // by one through the nudge in scaled, so both return the layout unchanged.
        if (factor <= 0.0 || factor == 1.0) {
            return layout;
        }
        final Columns columns = layout.columns();
        final Columns scaledColumns = columns.withBands(
                scaleBands(columns.left(), factor), scaleBands(columns.right(), factor));
        final Frame frame = layout.frame();
        // Frame width 0–12 and gutter 0–24 are truncated to int after scaling; since scaled
        // already rounds, the cast drops nothing.
        final Frame scaledFrame = new Frame(frame.colour(),
                (int) scaled(frame.width(), factor, 0, 12),
                (int) scaled(frame.gutter(), factor, 0, 24),
                frame.other());
        final Tiles t = layout.tiles();
        final Tiles scaledTiles = new Tiles(t.minColumns(), t.maxColumns(),
                scaled(t.minWidth(), factor, 60, 400), t.aspect(), t.photo(), t.face(),
                t.text(), t.bold(), t.empty(), t.photoFace(), t.priceBg(), t.priceBorder(),
                t.editBorder(),
                t.fontSize() == null ? null : scaled(t.fontSize(), factor, 8, 40),
                t.photoOpacity(),
                t.photoRadius() == null ? null : scaled(t.photoRadius(), factor, 0, 60),
                t.other());
        final var styles = new LinkedHashMap<String, ButtonStyle>();
        layout.buttonStyles().forEach((name, s) -> styles.put(name, s == null ? null
                : new ButtonStyle(s.bg(), s.text(), scaled(s.size(), factor, 8, 40),
                        (int) scaled(s.minHeight(), factor, 26, 160), s.upper(), s.icon(),
                        s.other())));
        TillLayout scaled = new TillLayout(layout.schema(), layout.id(), layout.name(),
                layout.description(), layout.builtIn(), layout.scale(), layout.metrics(),
                scaledFrame, layout.palette(), scaledColumns, scaledTiles, layout.panel(),
                styles, layout.logo(), layout.windows(), layout.other());
        final Logo logo = layout.logo();
        if (logo != null) {
            // The logo is scaled last against the scaled layout, so its limit is the new header or
            // TOTAL height; max(12, …) keeps the range valid when the strip limit is 0 or very
            // small.
            final int height = (int) scaled(logo.height(), factor, 12,
                    Math.max(12, logoMaxHeight(scaled, logo.place())));
            scaled = scaled.withLogo(logo.withHeight(height));
        }
        return scaled;
    }

    /** The tallest a logo may be in the strip it stands in, {@code 0} when unknown. */
    public static int logoMaxHeight(final TillLayout layout, final String place) {
        if ("HEADER".equals(place)) {
            // Four pixels less than the strip, leaving room around the logo.
            return LayoutGeometry.headerHeight(layout) - 4;
        }
        if ("TOTAL".equals(place)) {
            final Band total = layout.band("TOTAL");
            return total == null ? 0 : total.px() - 4;
        }
        return 0;
    }

    // ---- logo -----------------------------------------------------------

    /**
     * A new logo in the header, its height between 12 and 48 pixels, fitting
     * the header and the room {@link #logoRoom} gives its width.
     */
    public static Logo newLogo(final TillLayout layout, final UUID asset,
                               final double ratio) {
        // E.g. a 40 px header gives 36; a ratio of 4 with 120 px of room then lowers the height to
        // 30, and never below 12 even if the logo is then wider than the room.
        int height = Math.max(12, Math.min(48, logoMaxHeight(layout, "HEADER")));
        final double room = logoRoom(layout);
        if (ratio > 0 && height * ratio > room) {
            height = Math.max(12, (int) Math.floor(room / ratio));
        }
        return new Logo(asset, "HEADER", height, "left", ratio);
    }

    /** The widest a logo may be: four tenths of the bill column's design width. */
    public static double logoRoom(final TillLayout layout) {
        // E.g. a 1280 design width × 0.40 share × 0.4 = 204.8, floored to 204.
        return Math.floor(layout.scale().designWidth() * layout.columns().billShare() * Logo.MAX_SHARE);
    }

    /**
     * Moves the logo to another place and fits its height into the strip of
     * the new place, when that strip's height is known.
     */
    public static TillLayout logoPlace(final TillLayout layout, final String place) {
        final Logo logo = layout.logo();
        if (logo == null) {
            return layout;
        }
        final int max = logoMaxHeight(layout, place);
        // An unknown strip (0 or less) keeps the logo's height; otherwise it is shrunk to fit the
        // strip but never below 12 and never enlarged.
        final int height = max <= 0 ? logo.height()
                : Math.max(12, Math.min(logo.height(), max));
        return layout.withLogo(logo.withPlace(place).withHeight(height));
    }

    // ---- buttons ---------------------------------------------------------

    /** The style changed by {@code change}; the value it returns becomes the style. */
    public static TillLayout style(final TillLayout layout, final String name,
                                   final UnaryOperator<ButtonStyle> change) {
        final ButtonStyle style = layout.style(name);
        if (style == null) {
            return layout;
        }
        final var styles = new LinkedHashMap<>(layout.buttonStyles());
        styles.put(name, change.apply(style));
        return layout.withButtonStyles(styles);
    }

    /**
     * Adds a copy of the style {@code from} (or of {@code dark}) under the
     * lowest free name «стил N».
     *
     * @return the changed layout and the new style's name
     */
    public static Map.Entry<TillLayout, String> addStyle(final TillLayout layout, final String from) {
        ButtonStyle source = layout.style(from);
        if (source == null) {
            source = layout.style("dark");          // fall back to the dark style
        }
        if (source == null) {
            throw new IllegalArgumentException("Няма стил, от който да се направи нов.");
        }
        int n = 1;
        // Finds the lowest free number, e.g. with «стил 1» and «стил 3» taken the new style is
        // «стил 2».
        while (layout.buttonStyles().containsKey("стил " + n)) {
            n++;
        }
        final String name = "стил " + n;
        final var styles = new LinkedHashMap<>(layout.buttonStyles());
        // The source style object itself is shared under the new name; ButtonStyle is treated as
        // immutable here.
        styles.put(name, source);
        return Map.entry(layout.withButtonStyles(styles), name);
    }

    /** What uses the named style — slot ids and the panel's settings. */
    public static List<String> styleUses(final TillLayout layout, final String name) {
        final var uses = new ArrayList<String>();
        for (final Slot slot : allSlots(layout)) {
            if (name.equals(slot.style())) {
                uses.add(slot.id());
            }
        }
        if (layout.panel() != null && name.equals(layout.panel().chosenStyle())) {
            uses.add("избраният начин на плащане");
        }
        // The digit keys use the «digit» style implicitly, so that style counts as used only while
        // the digits are shown.
        if (layout.panel() != null && layout.panel().keys() != null
                && layout.panel().keys().digits() && "digit".equals(name)) {
            uses.add("цифрите");
        }
        return uses;
    }

    /**
     * Removes a style nothing uses.
     *
     * @throws IllegalArgumentException naming the users when the style is in use
     */
    public static TillLayout removeStyle(final TillLayout layout, final String name) {
        final List<String> uses = styleUses(layout, name);
        if (!uses.isEmpty()) {
            throw new IllegalArgumentException("Стилът се ползва от: "
                    + String.join(", ", uses) + ".");
        }
        final var styles = new LinkedHashMap<>(layout.buttonStyles());
        styles.remove(name);
        return layout.withButtonStyles(styles);
    }

    // ---- the one look of a button ---------------------------------------
    //
    // A button's own look is kept in a style named own.<slot id>, which only
    // that slot uses; it never appears among the ready styles.

    /** The name of the slot's own style. */
    public static String ownStyleName(final String slotId) {
        return OWN_PREFIX + slotId;
    }

    /** Whether the style is a button's own one by its name. */
    public static boolean isOwnStyle(final String name) {
        // "own." alone is not an own style; a slot id of at least one character is required.
        return name != null && name.startsWith(OWN_PREFIX) && name.length() > OWN_PREFIX.length();
    }

    /** The slot an own style belongs to. Pre: the style is own — see {@link #isOwnStyle}. */
    public static String ownSlotId(final String ownStyle) {
        return ownStyle.substring(OWN_PREFIX.length());
    }

    /** The ready styles — every style that is not a button's own. */
    public static List<String> readyStyles(final TillLayout layout) {
        return layout.buttonStyles().keySet().stream()
                .filter(name -> !isOwnStyle(name)).toList();
    }

    /** The slot's button style — the set's {@code dark}, where the slot has none. */
    public static ButtonStyle lookOf(final TillLayout layout, final String slotId) {
        final Slot slot = findSlot(layout, slotId);
        final ButtonStyle style = slot == null ? null : layout.style(slot.style());
        return style != null ? style : layout.style("dark");
    }

    /**
     * Paints one button through its own style, created from its current look
     * when missing. A change that would not alter the look changes nothing.
     */
    public static TillLayout slotLook(final TillLayout layout, final String slotId,
                                      final UnaryOperator<ButtonStyle> change) {
        final Slot slot = findSlot(layout, slotId);
        if (slot == null) {
            return layout;
        }
        final String own = ownStyleName(slotId);
        // When the slot already has its own style, that style is edited in place; otherwise one is
        // created from the slot's current look.
        if (own.equals(slot.style()) && layout.style(own) != null) {
            return style(layout, own, change);
        }
        final ButtonStyle from = lookOf(layout, slotId);
        if (from == null) {
            throw new IllegalArgumentException("Няма стил, от който да се направи видът на бутона.");
        }
        final ButtonStyle changed = change.apply(from);
        // No-op changes are dropped, so clicking a look that matches the current one does not fork
        // an own style.
        if (changed.equals(from)) {
            return layout;
        }
        // Pruning removes the own style the slot held before, if it is now unused.
        return pruneOwnStyles(withOwnLook(layout, slotId, changed));
    }

    /** Puts the look on the slot's own style (created when missing) and on the slot. */
    static TillLayout withOwnLook(final TillLayout layout, final String slotId,
                                  final ButtonStyle look) {
        final String own = ownStyleName(slotId);
        final var styles = new LinkedHashMap<>(layout.buttonStyles());
        styles.put(own, look);
        return slot(layout.withButtonStyles(styles), slotId, s -> s.withStyle(own));
    }

    /**
     * Gives the slot a ready style out of the shared set; own styles no longer
     * used are dropped.
     */
    public static TillLayout useStyle(final TillLayout layout, final String slotId,
                                      final String readyStyle) {
        if (layout.style(readyStyle) == null || isOwnStyle(readyStyle)) {
            throw new IllegalArgumentException("Няма готов стил „" + readyStyle + "“.");
        }
        return pruneOwnStyles(slot(layout, slotId, s -> s.withStyle(readyStyle)));
    }

    /**
     * Copies the source button's look to the target buttons as their own looks.
     *
     * @return the layout with the changed own styles
     */
    public static TillLayout copyLook(final TillLayout layout, final String fromSlot,
                                      final Collection<String> toSlots) {
        final ButtonStyle look = findSlot(layout, fromSlot) == null
                ? null : lookOf(layout, fromSlot);
        if (look == null) {
            return layout;
        }
        TillLayout next = layout;
        for (final String id : toSlots) {
            // Targets that are null, the source itself, missing, or already showing the same look
            // are skipped.
            if (id != null && !id.equals(fromSlot) && findSlot(next, id) != null
                    && !look.equals(lookOf(next, id))) {
                next = withOwnLook(next, id, look);
            }
        }
        // Pruning runs only when something changed, so an unchanged layout keeps its identity.
        return next == layout ? layout : pruneOwnStyles(next);
    }

    /**
     * Drops the own styles nothing names any more — slot styles, the panel's
     * chosen one and own names anywhere else in the document count as use.
     */
    public static TillLayout pruneOwnStyles(final TillLayout layout) {
        final Set<String> used = new HashSet<>();
        for (final Slot slot : allSlots(layout)) {
            // A slot's null style may be added; the own-name check below ignores it.
            used.add(slot.style());
        }
        if (layout.panel() != null) {
            used.add(layout.panel().chosenStyle());
        }
        used.addAll(namedAnywhere(layout));
        final var styles = new LinkedHashMap<String, ButtonStyle>();
        layout.buttonStyles().forEach((name, style) -> {
            if (!isOwnStyle(name) || used.contains(name)) {
                styles.put(name, style);
            }
        });
        return styles.size() == layout.buttonStyles().size() ? layout
                : layout.withButtonStyles(styles);
    }

    /** All {@code own.} names referenced anywhere outside the styles block. */
    private static Set<String> namedAnywhere(final TillLayout layout) {
        final Set<String> named = new HashSet<>();
        final var tree = TillLayoutJson.tree(layout);
        // The styles block is left out, or every own style would count as used just by its own
        // key.
        tree.remove("buttonStyles");
        collectOwnNames(tree, named);
        return named;
    }

    private static void collectOwnNames(final JsonNode node, final Set<String> into) {
        if (node == null) {
            return;
        }
        if (node.isTextual() && isOwnStyle(node.asText())) {
            into.add(node.asText());
        } else if (node.isContainerNode()) {
            node.forEach(child -> collectOwnNames(child, into));
        }
    }

    /** The one grid changed by {@code change} — «functions», any other name meaning «keys». */
    public static TillLayout grid(final TillLayout layout, final String which,
                                  final UnaryOperator<Grid> change) {
        final Panel panel = layout.panel();
        // Any name other than «functions» goes to keys, including a typo; the panel is assumed
        // non-null here.
        return layout.withPanel(FUNCTIONS.equals(which)
                ? panel.withFunctions(change.apply(panel.functions()))
                : panel.withKeys(change.apply(panel.keys())));
    }

    /**
     * The split of the panel between the two grids, written as one pair that
     * sums to 100.
     */
    public static TillLayout functionsShare(final TillLayout layout, final double percent) {
        // E.g. 33.33 → 33.3 and keys 66.7; both are rounded again so the pair sums to 100 without
        // floating tails.
        final double functions = Math.round(percent * 10) / 10.0;   // one decimal
        final double keys = Math.round((100 - functions) * 10) / 10.0;
        return layout.withPanel(layout.panel().withShares(List.of(functions, keys)));
    }

    /** How much of the panel the functions get now, in percent with one decimal. */
    public static double functionsPercent(final TillLayout layout) {
        final List<Double> shares = layout.panel().shares();
        final double total = shares.stream().mapToDouble(Double::doubleValue).sum();
        // Shares are normalised by their sum, so 1 / 3 gives 25.0; anything other than two
        // positive shares reports 50.
        return shares.size() == 2 && total > 0
                ? Math.round(shares.get(0) / total * 1000) / 10.0 : 50.0;
    }

    /** The shares on one line — {@code 32 / 32 / 36}, whole numbers without a tail. */
    public static String formatShares(final List<Double> shares) {
        final List<String> parts = new ArrayList<>();
        for (final Double share : shares) {
            final double value = share == null ? 0.0 : share;
            // Whole values print without decimals; others use one decimal with a comma, e.g. 32.55
            // → "32,6" (HALF_UP through String.format).
            parts.add(value == Math.rint(value) ? Long.toString((long) value)
                    : String.format(Locale.ROOT, "%.1f", value).replace('.', ','));
        }
        return String.join(" / ", parts);
    }

    /**
     * The shares back — a slash, a space or a semicolon between them, both
     * dots and commas as the decimal mark; one to eight shares, each above 0
     * and at most 1000.
     *
     * @throws IllegalArgumentException with a message for the user
     */
    public static List<Double> parseShares(final String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Напиши дяловете на редовете, напр. 32 / 32 / 36.");
        }
        final var shares = new ArrayList<Double>();
        // The text is trimmed first, so no leading empty part is produced; the isEmpty check below
        // is a second guard.
        for (final String part : text.trim().split("[/;\\s]+")) {
            if (part.isEmpty()) {
                continue;
            }
            final double value;
            try {
                value = Double.parseDouble(part.replace(',', '.'));
            } catch (final NumberFormatException e) {
                throw new IllegalArgumentException("„" + part + "“ не е число.");
            }
            // Written as !(value > 0) so NaN, which Double.parseDouble accepts, is refused as
            // well; "Infinity" is caught by the 1000 limit.
            if (!(value > 0.0) || value > 1000) {
                throw new IllegalArgumentException("Всеки дял е число над 0.");
            }
            shares.add(value);
        }
        if (shares.isEmpty() || shares.size() > 8) {
            throw new IllegalArgumentException("Дяловете са от 1 до 8.");
        }
        return shares;
    }

    // ---- slots -----------------------------------------------------------

    /** The slot with the id, wherever it lives, or {@code null}. */
    public static Slot findSlot(final TillLayout layout, final String id) {
        for (final Slot slot : allSlots(layout)) {
            if (id.equals(slot.id())) {
                return slot;
            }
        }
        return null;
    }

    /** Which panel grid holds the id: {@code functions}, {@code keys} or {@code null}. */
    public static String gridOf(final TillLayout layout, final String id) {
        final Panel panel = layout.panel();
        if (panel == null) {
            return null;
        }
        if (panel.functions() != null && panel.functions().slots().stream()
                .anyMatch(s -> s != null && id.equals(s.id()))) {
            return FUNCTIONS;
        }
        if (panel.keys() != null && panel.keys().slots().stream()
                .anyMatch(s -> s != null && id.equals(s.id()))) {
            return KEYS;
        }
        return null;
    }

    /** Changes one slot wherever it sits — band, function grid or key grid. */
    public static TillLayout slot(final TillLayout layout, final String id,
                                  final UnaryOperator<Slot> change) {
        final Columns columns = layout.columns();
        final var left = new ArrayList<Band>();
        final var right = new ArrayList<Band>();
        // A one-element array, so the helper methods can report a hit while also returning a
        // value.
        final boolean[] found = {false};
        for (final Band band : columns.left()) {
            left.add(withSlotChanged(band, id, change, found));
        }
        for (final Band band : columns.right()) {
            right.add(withSlotChanged(band, id, change, found));
        }
        // The columns are rebuilt even when no band held the slot; found decides at the end
        // whether this layout or the original is returned.
        final TillLayout changed = layout.withColumns(columns.withBands(left, right));
        final Panel panel = changed.panel();
        final Grid functions = withSlotChanged(panel.functions(), id, change, found);
        final Grid keys = withSlotChanged(panel.keys(), id, change, found);
        // Only the first slot with the id in each band or grid is not special: every slot with
        // that id is changed, in bands and in both grids.
        return found[0] ? changed.withPanel(panel.withFunctions(functions).withKeys(keys)) : layout;
    }

    private static Band withSlotChanged(final Band band, final String id,
                                        final UnaryOperator<Slot> change, final boolean[] found) {
        if (band == null || band.slots().stream().noneMatch(s -> s != null && id.equals(s.id()))) {
            return band;
        }
        found[0] = true;
        return band.withSlots(band.slots().stream()
                .map(s -> s != null && id.equals(s.id()) ? change.apply(s) : s).toList());
    }

    private static Grid withSlotChanged(final Grid grid, final String id,
                                        final UnaryOperator<Slot> change, final boolean[] found) {
        if (grid == null || grid.slots().stream().noneMatch(s -> s != null && id.equals(s.id()))) {
            return grid;
        }
        found[0] = true;
        return grid.withSlots(grid.slots().stream()
                .map(s -> s != null && id.equals(s.id()) ? change.apply(s) : s).toList());
    }

    /** Every slot of the layout — bands, function grid and key grid. */
    public static List<Slot> allSlots(final TillLayout layout) {
        final var slots = new ArrayList<Slot>();
        for (final Band band : layout.bands()) {
            if (band != null) {
                band.slots().stream().filter(Objects::nonNull).forEach(slots::add);
            }
        }
        if (layout.panel() != null) {
            if (layout.panel().functions() != null) {
                layout.panel().functions().slots().stream().filter(Objects::nonNull).forEach(slots::add);
            }
            if (layout.panel().keys() != null) {
                layout.panel().keys().slots().stream().filter(Objects::nonNull).forEach(slots::add);
            }
        }
        return slots;
    }

    // ---- scaling helpers --------------------------------------------------

    private static List<Band> scaleBands(final List<Band> bands, final double factor) {
        final var scaled = new ArrayList<Band>();
        for (final Band band : bands) {
            final var type = band == null ? null : BandSpec.of(band.type());
            if (type == null) {
                scaled.add(band);
                continue;
            }
            Band next = band;
            if (band.height() != null && band.height().isPx()) {
                // Only fixed pixel heights are scaled; ALIGN and FILL heights follow from other
                // bands.
                next = next.withHeight(Height.px(
                        (int) scaled(band.px(), factor, type.minHeight(), type.maxHeight())));
            }
            for (final BandSpec.Prop prop : type.props()) {
                // Properties that are not plain numbers are left alone.
                if (prop.scales() && band.prop(prop.key()) instanceof Number) {
                    next = next.withProp(prop.key(), scaled(band.number(prop.key()), factor,
                            prop.min(), prop.max()));
                }
            }
            scaled.add(next);
        }
        return scaled;
    }

    /**
     * One scaled value: rounded to a whole pixel, pushed by one when it would
     * not move at all, kept between the two limits.
     */
    static double scaled(final double value, final double factor, final double min, final double max) {
        // Rounding first, then the nudge: 10 × 1.05 = 10.5 rounds to 11 and stays, but 5 × 1.05 =
        // 5.25 rounds back to 5, so it becomes 6; shrinking 5 by 0.95 gives 4.75 → 5 → 4. Without
        // the nudge, repeated small steps would never move small values.
        double next = Math.round(value * factor);
        if (next == value) {
            next += factor > 1.0 ? 1 : -1;
        }
        // The clamp comes after the nudge, so a value already at its limit stays there instead of
        // crossing it.
        return Math.max(min, Math.min(max, next));
    }

    // ---- copying ----------------------------------------------------------

    /**
     * A copy of the layout with a new id, a name unique among the taken ones,
     * and never built in ({@link LayoutLock#asCopy}).
     *
     * @param takenNames the names already used, the copy's name being unique
     *                   among them
     */
    public static TillLayout copy(final TillLayout from, final Collection<String> takenNames) {
        final String base = from.name() == null || from.name().isBlank()
                ? "Изглед" : from.name().trim();
        // The new id, the unique name and builtIn = false are applied after asCopy, so they hold
        // whatever asCopy returns.
        return LayoutLock.asCopy(from).withIdentity(
                UUID.randomUUID(),
                uniqueName(base + " (копие)", takenNames),
                copyDescription(from),
                false);
    }

    /**
     * The description a copy takes: the original's own text, empty for a
     * built-in layout.
     */
    public static String copyDescription(final TillLayout from) {
        // Both the flag and the built-in registry are checked, so a layout whose flag was cleared
        // but whose id is still a built-in one also gives an empty description.
        return !from.builtIn() && !BuiltInLayouts.isBuiltIn(from.id())
                ? from.description() : "";
    }

    /**
     * The name not used by any of the taken ones, compared trimmed and without
     * case. A name ending in a parenthesis gets the number inside it —
     * «Изглед (копие 2)» — and a number already there counts on. Names are cut
     * to 80 characters.
     */
    public static String uniqueName(final String name, final Collection<String> takenNames) {
        final Set<String> taken = takenNames.stream().filter(Objects::nonNull)
                .map(String::trim).map(n -> n.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        String candidate = cut(name);
        String base = name;
        int n = 2;
        // Matches a name ending in a space and up to four digits inside parentheses, e.g. «Изглед
        // (копие 2)»: group 1 is «Изглед (копие», group 2 is «2», and counting resumes at 3.
        final Matcher numbered = Pattern
                .compile("^(.*\\(.*\\S) (\\d{1,4})\\)$").matcher(name);
        if (numbered.matches()) {
            // The closing parenthesis is put back so the loop below can insert the number before
            // it again.
            base = numbered.group(1) + ")";
            n = Integer.parseInt(numbered.group(2)) + 1;
        }
        // Comparison is by lower case against trimmed, lower-cased taken names; the candidate
        // itself is not trimmed, so surrounding spaces in the name can make it miss a match.
        while (taken.contains(candidate.toLowerCase(Locale.ROOT))) {
            // A name ending in ")" gets the number inside the parentheses: «Изглед (копие)» →
            // «Изглед (копие 2)»; any other name gets it appended: «Каса» → «Каса 2».
            final boolean inside = candidate.endsWith(")") && base.endsWith(")");
            final String head = inside ? base.substring(0, base.length() - 1) : base;
            final String tail = inside ? " " + n + ")" : " " + n;
            // The part before the number is cut so the number always fits within 80 characters;
            // the loop keeps counting until a candidate is free.
            final int room = Math.max(0, 80 - tail.length());
            candidate = cut((head.length() <= room ? head : head.substring(0, room).trim()) + tail);
            n++;
        }
        return candidate;
    }

    private static String cut(final String name) {
        // Trimmed only after cutting, so a cut that ends on a space does not leave a trailing
        // space.
        return name.length() <= 80 ? name : name.substring(0, 80).trim();
    }

    // ---- immutable building blocks ------------------------------------------

    private static TillLayout withColumns(final TillLayout layout, final Columns columns) {
        return layout.withColumns(columns);
    }

    /** The layout with the palette, which is sorted by number in place. */
    static TillLayout withPalette(final TillLayout layout, final List<PaletteColour> palette) {
        palette.sort(Comparator.comparingInt(PaletteColour::number));
        return new TillLayout(layout.schema(), layout.id(), layout.name(), layout.description(),
                layout.builtIn(), layout.scale(), layout.metrics(), layout.frame(), palette,
                layout.columns(), layout.tiles(), layout.panel(), layout.buttonStyles(),
                layout.logo(), layout.windows(), layout.other());
    }
    public static final String OWN_PREFIX = "own.";

    public static final String FUNCTIONS = "functions";

    public static final String KEYS = "keys";
}
