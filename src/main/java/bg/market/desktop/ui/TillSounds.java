package bg.market.desktop.ui;

import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillLayouts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-layout sound toggle. A layout can carry a {@code sounds} flag in its
 * {@code other} bag to silence the till's beeps.
 */
public final class TillSounds {
    public static final String KEY = "sounds";

    /** The till's sound events. */
    public enum Event { UNKNOWN_BARCODE, SALE_CLOSED, SHIFT_END, LOCK, WARNING }

    private TillSounds() {}

    /** Sounds are audible unless the layout explicitly turns them off. */
    public static boolean on(TillLayout layout) {
        // Only an explicit Boolean.FALSE silences; a missing key, null, true, or any non-Boolean
        // value such as the string "false" leaves sounds on.
        return layout == null || layout.other() == null
                || !Boolean.FALSE.equals(layout.other().get(KEY));
    }

    /** A copy of {@code layout} with sounds on/off in its {@code other} bag. */
    public static TillLayout withSounds(TillLayout layout, boolean on) {
        // Copies the bag so the source layout is never mutated; a null bag becomes an empty map.
        Map<String, Object> other = new LinkedHashMap<>(layout.other() == null ? Map.of() : layout.other());
        // Turning sounds on removes the key instead of storing true, so an enabled layout's other
        // bag matches one that never had the flag.
        if (on) other.remove(KEY); else other.put(KEY, false);
        return new TillLayout(layout.schema(), layout.id(), layout.name(), layout.description(),
                layout.builtIn(), layout.scale(), layout.metrics(), layout.frame(), layout.palette(),
                layout.columns(), layout.tiles(), layout.panel(), layout.buttonStyles(), layout.logo(),
                layout.windows(), other);
    }

    /** Plays {@code event} for {@code layout} — a no-op when its sounds are off. */
    public static void play(TillLayout layout, Event event) {
        if (!on(layout)) return;
        switch (event) {
            case UNKNOWN_BARCODE -> Beeper.unknownBarcode();
            case SALE_CLOSED     -> Beeper.saleClosed();
            case SHIFT_END       -> Beeper.shiftEnd();
            // LOCK has no tone of its own and shares the error beep.
            case LOCK            -> Beeper.error();
            case WARNING         -> Beeper.notice();
        }
    }

    /** Plays {@code event} for the stored layout. */
    public static void playStored(Event event) {
        // Re-resolves the stored layout on every call, so a toggle saved since takes effect
        // without a restart.
        play(TillLayouts.resolveStored().layout(), event);
    }
}
