package bg.market.desktop.ui.till;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A LOCKED layout cannot be edited or deleted.
 * A flag "locked": true in the JSON "other" map: it travels with the layout, and files without it
 * simply read as not locked. Built-in layouts are ALWAYS locked.
 */
public final class LayoutLock {

    public static final String KEY = "locked";

    /** The roles allowed to change the lock. */
    public static final Set<String> ROLES = Set.of("ADMIN");

    public static boolean allowed(String role) {
        // Case-insensitive with the root locale, so "admin" matches ADMIN in any system locale; a
        // null role is refused.
        return role != null && ROLES.contains(role.toUpperCase(java.util.Locale.ROOT));
    }

    /** The lock button's labels. */
    public static final String LOCKED_TEXT = "🔒 Заключена";

    public static final String UNLOCKED_TEXT = "🔓 Отключена";

    /** The refusal message for a change to a locked theme. */
    public static final String REFUSED = "Темата е заключена.";

    private LayoutLock() {}

    /** Built-in: always. Otherwise - the flag from "other". */
    public static boolean locked(TillLayout layout) {

        // Built-in layouts count as locked whatever "other" holds, so removing the flag never
        // unlocks them; only a Boolean TRUE counts, so a string "true" or a number reads as not
        // locked.
        return layout != null && (layout.builtIn() || BuiltInLayouts.isBuiltIn(layout.id())
                || layout.other() != null && Boolean.TRUE.equals(layout.other().get(KEY)));
    }

    /** The layout with the flag set or removed. The flag sits in "other"; false is never written
     * explicitly - the absence of the field IS "not locked". */
    public static TillLayout with(TillLayout layout, boolean locked) {

        // Works on a fresh copy so the caller's layout map is never changed; a null "other"
        // becomes an empty map.
        Map<String, Object> other = new LinkedHashMap<>(layout.other() == null ? Map.of() : layout.other());

        if (locked) {

            other.put(KEY, true);
        } else {

            // Unlocking removes the key rather than writing false, so an unlocked layout looks
            // like a file that never had the flag.
            other.remove(KEY);
        }
        return new TillLayout(layout.schema(), layout.id(), layout.name(), layout.description(),
                layout.builtIn(), layout.scale(), layout.metrics(), layout.frame(),
                layout.palette(), layout.columns(), layout.tiles(), layout.panel(),
                layout.buttonStyles(), layout.logo(), layout.windows(), other);
    }

    /** TRUE only when the two layouts differ in nothing but the lock flag: both are compared with
     * the flag removed. */
    public static boolean onlyTheLock(TillLayout stored, TillLayout next) {

        // Both sides are compared with the lock removed and the shop-default flag set to false, so
        // toggling the lock or the shop default alone still counts as "only the lock"; either side
        // null gives false.
        return stored != null && next != null
                && TillLayouts.withShopDefault(with(stored, false), false)
                        .equals(TillLayouts.withShopDefault(with(next, false), false));
    }

    /** An ordinary editable copy of a (possibly locked) layout, lock off. The base of "save as copy". */
    public static TillLayout asCopy(TillLayout layout) {
        // Clears the lock and the shop-default flag, so a copy never inherits either.
        return TillLayouts.withShopDefault(with(layout, false), false);
    }
}
