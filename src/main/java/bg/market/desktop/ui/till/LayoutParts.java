package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The register's parts and the names readers see: every band type of the layout in question,
 * the body's tiles and panel, styles, the logo, the windows and the keyboard.
 */
public final class LayoutParts {

    public static final String LAYOUT = "layout";

    public static final String PALETTE = "palette";

    public static final String TILES = "tiles";

    public static final String PANEL = "panel";

    public static final String STYLES = "styles";

    public static final String LOGO = "logo";

    public static final String WINDOWS = "windows";

    public static final String WINDOWS_PREFIX = "windows:";

    public static final String KEYBOARD = "keyboard";

    /** The editor's id grammar. */
    public static final String SLOT_PREFIX = "slot:";

    public static final String STYLE_PREFIX = "style:";

    public static final String GRID_PREFIX = "grid:";

    public static final String COLUMN_PREFIX = "column:";

    /** TRUE for the windows entry and any per-part windows id. */
    public static boolean isWindows(String id) {

        return WINDOWS.equals(id) || id != null && id.startsWith(WINDOWS_PREFIX);
    }

    private LayoutParts() {}

    /** One part for the dialogs: the wire id and the reader's name. */
    public record Part(String id, String label) {}

    /** The full table for the built-in layout. */
    public static List<Part> all() {

        return all(BuiltInLayouts.one());
    }

    /** The same for an ACTUAL layout: the band types of its columns first, then the remaining known
     * types. Types deduplicate by their wire code; the body stands for its tiles and panel. */
    public static List<Part> all(TillLayout layout) {

        List<Part> parts = new ArrayList<>();

        parts.add(new Part(LAYOUT, "Цялата каса"));

        parts.add(new Part(PALETTE, "Палитра"));

        java.util.Set<String> listed = new java.util.LinkedHashSet<>();


        if (layout != null && layout.columns() != null) {

            for (List<TillLayout.Band> column : List.of(layout.columns().left(), layout.columns().right())) {

                for (TillLayout.Band band : column) {

                    BandSpec.Type type = band == null ? null : BandSpec.of(band.type());

                    // A null band, an unknown type or a type already listed is skipped, so each
                    // type appears once, in first-seen order across left then right.
                    if (type == null || !listed.add(type.type())) {

                        continue;
                    }
                    // The body is offered as its two editable parts rather than as a band.
                    if ("BODY".equals(type.type())) {

                        parts.add(new Part(TILES, "Плочки"));

                        parts.add(new Part(PANEL, "Панел с бутони"));
                    } else {

                        parts.add(new Part(type.type(), type.label()));
                    }
                }
            }
        }

        // Adds the known types the layout does not use, after the layout's own, with the same
        // dedup set so nothing repeats.
        for (BandSpec.Type type : BandSpec.all()) {

            if (!listed.add(type.type())) {

                continue;
            }
            if ("BODY".equals(type.type())) {

                parts.add(new Part(TILES, "Плочки"));

                parts.add(new Part(PANEL, "Панел с бутони"));
            } else {

                parts.add(new Part(type.type(), type.label()));
            }
        }
        parts.add(new Part(STYLES, "Готови стилове"));
        parts.add(new Part(LOGO, "Лого"));
        parts.add(new Part(WINDOWS, "Прозорци"));
        parts.add(new Part(KEYBOARD, "Виртуална клавиатура"));
        return parts;
    }

    /** The reader's name for a wire id (the id itself for an unknown part). */
    public static String label(String id) {

        // Checked before the general "windows:" prefix because it also starts with it and needs
        // the window-part label lookup.
        if (id != null && id.startsWith("windows:part:")) {

            return "Прозорци - " + TillWindowParts.label(id.substring("windows:part:".length()));
        }
        if (id != null && id.startsWith(WINDOWS_PREFIX)) {

            // An unknown window part name falls back to the full id.
            return "Прозорци - "
                    + TillWindowLook.PART_NAMES.getOrDefault(id.substring(WINDOWS_PREFIX.length()), id);
        }
        if (isSlot(id)) {

            return "Бутон „" + slotId(id) + "“";
        }
        // An own-button style reads as that button's label, not as a style.
        if (isStyle(id) && LayoutEdits.isOwnStyle(styleName(id))) {

            // собствен стил на бутон: показва се като самия бутон
            return label(SLOT_PREFIX + LayoutEdits.ownSlotId(styleName(id)));
        }
        if (isStyle(id)) {
            // етикетът на бутоните, а не името на стила
            String buttons = TillLayoutValidator.buttons(styleName(id));

            return "Стил: " + buttons;
        }
        // Searches the built-in table, so a band type only present in some other layout's table
        // still resolves if BandSpec knows it; unknown ids are returned as they are.
        for (Part part : all()) {

            if (part.id().equals(id)) {
                return part.label();
            }
        }
        return id;
    }

    /** TRUE for a known band type; excludes the body, whose tiles and panel are not bands. */
    public static boolean isBand(String id) {

        return id != null && BandSpec.of(id) != null && !"BODY".equals(id);
    }

    public static boolean isSlot(String id) {

        // A bare prefix with nothing after it is not a slot id.
        return id != null && id.startsWith(SLOT_PREFIX) && id.length() > SLOT_PREFIX.length();
    }

    public static boolean isStyle(String id) {

        return id != null && id.startsWith(STYLE_PREFIX) && id.length() > STYLE_PREFIX.length();
    }

    public static String slotId(String id) {

        return id.substring(SLOT_PREFIX.length());
    }

    public static String styleName(String id) {

        return id.substring(STYLE_PREFIX.length());
    }

    /** The id the editor's list selects for any part id: a window part highlights under the "windows"
     * entry, a button highlights its BAND, a style the styles entry; the rest highlight themselves. */
    public static String listed(String id, TillLayout layout) {

        // Own-button styles are mapped to their button first, so they highlight the button's band
        // rather than the styles entry.
        id = ownLookAsButton(id);

        if (id != null && id.startsWith(WINDOWS_PREFIX)) {

            return WINDOWS;
        }
        if (isSlot(id)) {

            return bandOfSlot(slotId(id), layout);
        }
        if (isStyle(id)) {

            return STYLES;
        }
        return id;
    }

    /** Maps an own-button style id to the button's slot id; anything else unchanged. */
    public static String ownLookAsButton(String id) {

        return isStyle(id) && LayoutEdits.isOwnStyle(styleName(id))
                ? SLOT_PREFIX + LayoutEdits.ownSlotId(styleName(id)) : id;
    }

    /** The id an editor mark maps to: structure marks map to the whole layout, BODY to its tiles,
     * grids to the panel, everything else to itself. */
    public static String forMark(String mark, TillLayout layout) {

        // A null mark and any column mark both select the whole layout.
        if (mark == null || mark.startsWith(COLUMN_PREFIX)) {

            return LAYOUT;
        }
        if ("BODY".equals(mark)) {

            return TILES;
        }
        if (mark.startsWith(GRID_PREFIX)) {

            return PANEL;
        }
        return mark;
    }

    /** The id a lock finding jumps to: buttons and styles keep their own ids when present in the
     * layout (otherwise their band or the styles entry), BODY points at tiles, known parts keep
     * themselves, and anything unknown lands on "layout". */
    public static String forFinding(String findingPart, TillLayout layout) {

        if (findingPart == null) {

            return LAYOUT;
        }
        findingPart = ownLookAsButton(findingPart);

        if (isSlot(findingPart)) {

            // A button missing from the layout falls back to its band, or to the panel when no
            // band holds it either.
            return layout != null && LayoutEdits.findSlot(layout, slotId(findingPart)) != null
                    ? findingPart : bandOfSlot(slotId(findingPart), layout);
        }

        if (isStyle(findingPart)) {

            // A style missing from the layout falls back to the styles entry.
            return layout != null && layout.style(styleName(findingPart)) != null ? findingPart : STYLES;
        }

        if ("BODY".equals(findingPart)) {

            return TILES;
        }

        // Only known part ids pass through; anything else, including "layout" itself and window
        // sub-ids, goes to the layout entry.
        if (isBand(findingPart) || PALETTE.equals(findingPart) || TILES.equals(findingPart) || PANEL.equals(findingPart)
                || STYLES.equals(findingPart) || LOGO.equals(findingPart) || WINDOWS.equals(findingPart)
                || KEYBOARD.equals(findingPart)) {

            return findingPart;
        }

        return LAYOUT;
    }

    /**
     * Returns the type of the first band holding the slot; slots found in no band are taken to sit
     * on the panel.
     */
    private static String bandOfSlot(String slotId, TillLayout layout) {

        if (layout != null) {

            for (TillLayout.Band band : layout.bands()) {

                if (band != null && band.slots().stream()
                        .anyMatch(slot -> slot != null && slotId.equals(slot.id()))) {
                    return band.type();
                }
            }
        }
        return PANEL;
    }
}
