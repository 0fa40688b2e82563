package bg.market.desktop.ui;

import bg.market.desktop.OperatorMemory;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Function;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.SplitPane;
import javafx.scene.input.MouseEvent;

/**
 * Remember + ALWAYS APPLY each {@link SplitPane}'s divider share.
 *
 * <p>The wanted position is held in an intent property and
 * {@linkplain SplitPane#setDividerPositions written straight on the pane itself}.
 * A listener on the intent and a listener on the pane's height (vertical) or width
 * (horizontal) re-apply it whenever layout drifts, and a mouse-release filter on the
 * pane's own divider records the user's drags.
 *
 * <p>Remembered positions are stored through {@link Memory} (by default
 * {@link OperatorMemory}) under a key that carries the revision of the key's shop
 * (see {@link #memoryKey}), so a shop with a changed position starts from its new
 * default instead of a stale stored one.
 */
public final class SplitMemory {

    /**
     * Style class JavaFX gives a SplitPane's divider nodes; onOwnDivider matches on it to tell a
     * drag on this pane's divider from one on a nested pane's.
     */
    private static final String DIVIDER = "split-pane-divider";

    /** Pane property holding the pane's base memory key. */
    private static final String KEY = "split.key";
    /**
     * Pane property holding the intent DoubleProperty that every re-apply reads.
     */
    private static final String WISH = "split.wish";
    /**
     * Pane property holding the share passed to remember or keep; wishFor and byDefault fall back
     * to 0.5 when it is absent.
     */
    private static final String DEFAULT = "split.default";
    /**
     * Pane property that is TRUE only for panes set up through remember, so only their positions
     * are recalled and stored.
     */
    private static final String REMEMBERED = "split.remembered";

    /** A shop's divider position and the revision of that position. */
    public record Shop(double pos, long rev) {}

    /**
     * Volatile, so a lookup installed from another thread is seen by the next read; the default
     * answers null for every key.
     */
    private static volatile Function<String, Shop> shop = key -> null;

    /**
     * Installs the lookup that supplies each key's shop position and revision;
     * {@code null} resets it to one that knows no shop.
     */
    public static void shop(Function<String, Shop> lookup) {
        shop = lookup == null ? key -> null : lookup;
    }

    /** Detaches a lookup, but only if it is still the installed one. */
    public static void unshop(Function<String, Shop> lookup) {
        // Reference comparison: a caller that already lost its slot to a newer lookup cannot
        // remove that newer one.
        if (shop == lookup) {
            shop = key -> null;
        }
    }

    /**
     * Re-derives the wanted position of every live pane under {@code key}, e.g. after
     * the shop's position has changed at runtime.
     */
    public static void reshop(String key) {
        // Iterates a copy, because the weak map may drop collected panes while it is being walked.
        for (SplitPane s : new ArrayList<>(LIVE.keySet())) {
            if (!Objects.equals(key, key(s))) {
                continue;
            }
            DoubleProperty w = wish(s);
            if (w != null) {
                w.set(wishFor(s));
            }
        }
    }

    /** Where split sizes are remembered. */
    interface Memory {
        double recall(String key, double fallback);
        void remember(String key, double value);
    }

    private static final Memory OPERATOR = new Memory() {
        @Override public double recall(String key, double fallback) {
            return OperatorMemory.recall(key, fallback);
        }
        @Override public void remember(String key, double value) {
            OperatorMemory.remember(key, value);
        }
    };

    private static Memory memory = OPERATOR;

    /**
     * Every pane under management &mdash; held weakly, so a closed window's panes
     * simply drop out. Only {@link #reshop} walks the set.
     */
    private static final Map<SplitPane, Boolean> LIVE = new WeakHashMap<>();

    /** Suffix of the slot that records the last shop revision seen for a key. */
    private static final String SEEN = "#seen";

    /**
     * The key a pane's position is stored and looked up under: revisioned by the
     * shop's current revision when a shop answers for the key, otherwise by the last
     * revision seen for it, or the plain key when none was ever seen.
     */
    static String memoryKey(String key) {
        Shop s = shopOf(key);
        if (s != null) {
            // Writes only on a change, so repeated lookups do not rewrite the store. A revision is
            // held as a double, so it is exact only up to 2^53.
            if (memory.recall(key + SEEN, Double.NaN) != s.rev()) {
                memory.remember(key + SEEN, s.rev());   // record the current revision
            }
            // For example key "orders" with revision 3 becomes "orders#r3", so a value stored
            // under revision 2 is no longer read.
            return key + "#r" + s.rev();
        }
        double seen = memory.recall(key + SEEN, Double.NaN);
        if (Double.isNaN(seen)) {
            return key;
        }
        // With no shop answering, the last seen revision still picks the slot; a seen value of 3.0
        // gives "orders#r3". A position kept under "orders#x3" (where drags with no shop answering
        // went before) is still read while "orders#r3" holds none.
        String slot = key + "#r" + (long) seen;
        String kept = key + "#x" + (long) seen;
        return Double.isNaN(memory.recall(slot, Double.NaN))
                && !Double.isNaN(memory.recall(kept, Double.NaN)) ? kept : slot;
    }

    /** The shop record behind a key, or {@code null} when none can answer. */
    private static Shop shopOf(String key) {
        try {
            Function<String, Shop> f = shop;
            return f == null ? null : f.apply(key);
        } catch (RuntimeException ex) {
            return null;     // a failing lookup counts as no shop
        }
    }

    /** Swaps the store; {@code null} restores the operator's. */
    static void memory(Memory where) {
        memory = where == null ? OPERATOR : where;
    }

    static boolean onOwnDivider(Node node, Parent split) {
        for (Node n = node; n != null && n != split; n = n.getParent()) {
            // Only a divider that is a direct child of this pane counts; a divider belonging to a
            // nested SplitPane has a different parent.
            if (n.getParent() == split && n.getStyleClass().contains(DIVIDER)) {
                return true;
            }
        }
        return false;
    }

    private SplitMemory() {
    }

    /** Keeps {@code split} at its remembered position ({@code byDefault} when none) and remembers the user's drags. */
    public static void remember(SplitPane split, String key, double byDefault) {
        hold(split, key, byDefault, true);
        // Single-element array, so both filter lambdas can share and change the press position.
        double[] pressedAt = {Double.NaN};
        split.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getTarget() instanceof Node target && onOwnDivider(target, split)) {
                // Only the first divider is tracked; with more dividers only index 0 is
                // remembered.
                pressedAt[0] = split.getDividerPositions()[0];
            }
        });
        split.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (!(e.getTarget() instanceof Node target) || !onOwnDivider(target, split)) {
                return;
            }
            double now = split.getDividerPositions()[0];
            // A release with no recorded press counts as a drag. Moves of 0.0005 or less count as
            // clicks and are not stored.
            boolean dragged = Double.isNaN(pressedAt[0])
                    || Math.abs(now - pressedAt[0]) > 0.0005;
            // Reset on every release, so the next release without a press does not compare against
            // an old position.
            pressedAt[0] = Double.NaN;
            if (dragged) {
                chosen(split, now);
            }
        });
    }

    /** Keep a programmatically chosen divider without treating it as a remembered drag. */
    public static void keep(SplitPane split, double share) {
        keep(split, null, share);
    }

    /**
     * Like {@link #keep(SplitPane, double)}, but tagged with {@code key}, so the key's
     * shop position applies and {@link #reshop} reaches the pane. Drags are not stored.
     */
    public static void keep(SplitPane split, String key, double share) {
        hold(split, key, share, false);
    }

    private static void hold(SplitPane split, String key, double byDefault, boolean remembered) {
        // A blank key leaves no KEY property, so the pane is neither recalled nor stored nor
        // reached by reshop.
        if (key != null && !key.isBlank()) {
            split.getProperties().put(KEY, key);
        }
        split.getProperties().put(DEFAULT, byDefault);
        split.getProperties().put(REMEMBERED, remembered);

        // The wish is computed after DEFAULT and REMEMBERED are stored, because wishFor reads
        // both.
        DoubleProperty wish = new SimpleDoubleProperty(wishFor(split));
        split.getProperties().put(WISH, wish);
        // Registered weakly, so reshop can find the pane without keeping a closed window's panes
        // alive.
        LIVE.put(split, Boolean.TRUE);

        // Applied at once and again on every wish change. The size listener below re-applies it,
        // because SplitPane can move dividers while it is first laid out.
        split.setDividerPositions(wish.get());
        wish.addListener((o, was, now) -> split.setDividerPositions(now.doubleValue()));

        boolean vertical = split.getOrientation() == Orientation.VERTICAL;
        (vertical ? split.heightProperty() : split.widthProperty()).addListener((o, was, now) -> {
            if (now.doubleValue() > 0) {
                // re-apply once the pane has a real size
                split.setDividerPositions(wish.get());
            }
        });
    }

    static void chosen(SplitPane split, double position) {
        DoubleProperty wish = wish(split);
        // A change within 0.0005 of the current wish is ignored, so small layout jitter is never
        // written to the store.
        if (wish == null || Math.abs(position - wish.get()) <= 0.0005) {
            return;
        }
        wish.set(position);
        String key = key(split);
        if (key != null && Boolean.TRUE.equals(split.getProperties().get(REMEMBERED))) {
            memory.remember(memoryKey(key), position);
        }
    }

    private static double wishFor(SplitPane split) {
        String key = key(split);
        double byDefault = split.getProperties().get(DEFAULT) instanceof Double d ? d : 0.5;
        Shop s = key == null ? null : shopOf(key);
        // a shop's own position replaces the default; a remembered position wins over both
        double fallback = s == null ? byDefault : s.pos();
        if (key != null && Boolean.TRUE.equals(split.getProperties().get(REMEMBERED))) {
            // A stored value wins; the shop's position or the default is used only when nothing is
            // stored under the revisioned key.
            return memory.recall(memoryKey(key), fallback);
        }
        return fallback;
    }

    public static String key(SplitPane split) {
        return split.getProperties().get(KEY) instanceof String key ? key : null;
    }

    public static DoubleProperty wish(SplitPane split) {
        return split.getProperties().get(WISH) instanceof DoubleProperty wish ? wish : null;
    }

    /**
     * The divider's legal travel, measured on the pane rather than assumed to be
     * {@code 0..1}: with minimum sizes on both sides the real range is narrower. The
     * split is pushed to both ends and its own positions are restored afterwards;
     * without dividers or a size, {@code 0.02..0.98} is returned.
     */
    public static double[] range(SplitPane split) {
        // Fallback range when nothing can be measured; it also caps the measured ends to
        // 0.02..0.98.
        double[] fixed = {0.02, 0.98};
        boolean vertical = split.getOrientation() == Orientation.VERTICAL;
        if (split.getDividers().isEmpty()
                || (vertical ? split.getHeight() : split.getWidth()) <= 0) {
            return fixed;
        }
        double[] was = split.getDividerPositions();
        try {
            // Pushing to 0 and then to 1 with a layout pass lets the pane clamp to its children's
            // minimum sizes, so the clamped positions are the real limits.
            split.setDividerPositions(0.0);
            split.layout();
            double least = split.getDividerPositions()[0];
            split.setDividerPositions(1.0);
            split.layout();
            double most = split.getDividerPositions()[0];
            // Rounded to three decimals, for example 0.12345 becomes 0.123.
            return new double[]{
                    Math.max(0.02, Math.round(least * 1000) / 1000.0),
                    Math.min(0.98, Math.round(most * 1000) / 1000.0)};
        } finally {
            // Restores every divider, not just the first, even when measuring throws.
            split.setDividerPositions(was);
            split.layout();
        }
    }

    /** The default share the pane was set up with. */
    public static double byDefault(SplitPane split) {
        return split.getProperties().get(DEFAULT) instanceof Double d ? d : 0.5;
    }
}
