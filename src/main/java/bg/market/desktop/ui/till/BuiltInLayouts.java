package bg.market.desktop.ui.till;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * The built-in order-list looks as complete layouts, read from resources bundled with the
 * application. They are marked as built in.
 */
public final class BuiltInLayouts {

    /** Order-list look 1. */
    public static final UUID LOOK_1_ID =
            UUID.fromString("00000000-0000-4000-8000-00000000a001");

    /** Order-list look 2. */
    public static final UUID LOOK_2_ID =
            UUID.fromString("00000000-0000-4000-8000-00000000a002");

    /** The dark look, which is also the standard one. */
    public static final UUID LOOK_DARK_ID =
            UUID.fromString("00000000-0000-4000-8000-00000000a003");

    /** Another id that is also accepted as a choice of the dark look. */
    static final String OWNERS_DARK_ID = "b37270ca-5c1b-45dc-ba70-b74c079f149d";

    /**
     * These are lazily loaded caches; two threads may both load the same file, but the results are
     * equal and the last write wins.
     */
    private static volatile TillLayout one;
    private static volatile TillLayout two;
    private static volatile TillLayout dark;

    private BuiltInLayouts() {}

    public static TillLayout one() {
        if (one == null) one = load("/till-layouts/look-1.json", LOOK_1_ID);
        return one;
    }

    public static TillLayout two() {
        if (two == null) two = load("/till-layouts/look-2.json", LOOK_2_ID);
        return two;
    }

    /** The dark look, renamed and marked as built in. */
    public static TillLayout dark() {
        if (dark == null) {
            TillLayout inside = load("/till-layouts/look-dark.json", LOOK_DARK_ID);
            // Only the dark look is given a fresh name and re-marked as built in; the other two
            // are used as they are read.
            dark = inside.withIdentity(LOOK_DARK_ID, "Начален изглед",
                    inside.description(), true);
        }
        return dark;
    }

    /** The layout used when none is chosen. */
    public static TillLayout standard() {
        return dark();
    }

    /** The built-in layouts offered, the dark one first. */
    public static List<TillLayout> all() {
        // Look 1 is not offered, because a choice of it resolves to the dark look.
        return List.of(dark(), two());
    }

    /** Looks 1 and 2, without the dark one. */
    public static List<TillLayout> handBuilt() {
        return List.of(one(), two());
    }

    public static boolean isBuiltIn(UUID id) {
        return LOOK_1_ID.equals(id) || LOOK_2_ID.equals(id) || LOOK_DARK_ID.equals(id);
    }

    /**
     * The built-in layout a preference value stands for, or null when it stands for none.
     * Look 1 and its id resolve to the dark look.
     */
    public static TillLayout byChoice(String choice) {
        if (choice == null) return null;
        // Choices are compared after trimming and, except the digits, case-insensitively.
        String v = choice.trim();
        if (v.equals("2") || v.equalsIgnoreCase(LOOK_2_ID.toString())) return two();
        if (v.equals("1") || v.equalsIgnoreCase(LOOK_1_ID.toString())
                || v.equalsIgnoreCase("dark")
                || v.equalsIgnoreCase(LOOK_DARK_ID.toString())
                || v.equalsIgnoreCase(OWNERS_DARK_ID)) return dark();
        return null;
    }

    /** The value a layout choice is stored under; look 1 and the dark look are both stored as "dark". */
    public static String choiceOf(TillLayout layout) {
        if (LOOK_2_ID.equals(layout.id())) return "2";
        // Look 1 is stored as "dark" too, so saving and reading a choice of look 1 gives back the
        // dark look.
        if (LOOK_DARK_ID.equals(layout.id()) || LOOK_1_ID.equals(layout.id())) return "dark";
        return layout.id().toString();
    }

    private static TillLayout load(String resource, UUID expectedId) {
        try (InputStream in = BuiltInLayouts.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("The built-in till layout " + resource
                        + " is missing from the jar");
            }
            TillLayout layout = TillLayoutJson.read(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A file whose id does not match, or that is not marked built in, is refused, so
            // isBuiltIn and the stored choices always agree with the ids.
            if (!expectedId.equals(layout.id()) || !layout.builtIn()) {
                throw new IllegalStateException("The built-in till layout " + resource
                        + " has the wrong id");
            }
            return layout;
        } catch (IOException | TillLayoutJson.LayoutFormatException e) {
            throw new IllegalStateException("The built-in till layout " + resource
                    + " cannot be read: " + e.getMessage(), e);
        }
    }
}
