package bg.market.desktop.ui.looks;

import bg.market.desktop.ui.EmptyState;
import bg.market.desktop.ui.ModulePage;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableMap;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Control;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Puts one node's authored look on the live node - hidden, texts, size,
 * layout, picture and free place - and gives the code's values back when the
 * look goes. What the look holds is kept in the node's properties, so the
 * questions below can be asked of any node.
 */
public final class LookApplier {

    /** The {@link Held} state of a target. */
    static final String HELD = "look.held";
    static final String ORIG_TEXT = "look.orig.text";
    static final String ORIG_PROMPT = "look.orig.prompt";
    /** The page property holding its {@link ModuleLookBinding}. */
    static final String BINDING = "look.binding";
    private static final String GROW = "look.grow";
    /** The smallest a button or field gets, so it can still be pressed with a finger. */
    static final double TOUCH = 26;

    private LookApplier() {
    }

    /** Something the look asks of a node that the node cannot take. */
    public record Problem(LookKey key, String reason) {}

    /** A size the look holds on one side of a region or table column. */
    public static final class Hold {
        private final Prop pref;
        private final Prop max;
        private final Property<?> least;
        private Prop min;
        private double want;
        private final Pane room;

        private Hold(Property<?> pref, Property<?> max, Property<?> least, Pane room) {
            this.pref = new Prop(pref);
            this.max = max == null ? null : new Prop(max);
            this.least = least;
            this.room = room;
        }

        /** The size the look asks for. */
        public double want() { return want; }

        /** The row or column that has to make room for the size; null when none does. */
        public Pane room() { return room; }

        private void want(double size) {
            want = size;
            pref.want(size);
            if (max != null) max.want(size);
            // Only a minimum the code set above the size is lowered; a computed one still wins.
            if (min == null && least != null && ((Number) least.getValue()).doubleValue() > size) {
                min = new Prop(least);
            }
            if (min != null) min.want(size);
        }

        private void release() {
            pref.release();
            if (max != null) max.release();
            if (min != null) min.release();
        }
    }

    /** The growth a layout gives a node in its row, with the code's own growth to give back. */
    public static final class GrowHold {
        private final Priority code;

        private GrowHold(Priority code) {
            this.code = code;
        }

        /** Lets the node grow (or not) in its row; null gives the code's growth back. */
        static void look(Node node, Priority grow) {
            Object was = node.getProperties().get(GROW);
            if (grow == null) {
                if (was instanceof GrowHold held) {
                    node.getProperties().remove(GROW);
                    HBox.setHgrow(node, held.code);
                }
                return;
            }
            // The code's growth is captured only on the first look, so later looks never record
            // the look's own growth as the code's.
            if (!(was instanceof GrowHold)) node.getProperties().put(GROW, new GrowHold(HBox.getHgrow(node)));
            HBox.setHgrow(node, grow);
        }
    }

    /** One grid column's width and alignment as the look sets them, with the code's to give back. */
    public static final class GridColumns {
        private final GridPane grid;
        private final ColumnConstraints column;
        private final double min;
        private final double pref;
        private final double max;
        private final HPos halign;
        private boolean held = true;

        private GridColumns(GridPane grid, ColumnConstraints column) {
            this.grid = grid;
            this.column = column;
            min = column.getMinWidth();
            pref = column.getPrefWidth();
            max = column.getMaxWidth();
            halign = column.getHalignment();
        }

        /**
         * The column's current values are captured as the code's values to give back.
         */
        static GridColumns held(GridPane grid, ColumnConstraints column) {
            return new GridColumns(grid, column);
        }

        boolean isHeld() { return held; }

        /** Sets the width (at least 8) and alignment; both null gives the code's values back. */
        void line(Double w, HPos align) {
            // Each call first puts back the code's column, so a width or alignment from an earlier
            // look never lingers. When both arguments are null the column is the code's again and
            // the hold counts as idle.
            column.setMinWidth(min);
            column.setPrefWidth(pref);
            column.setMaxWidth(max);
            column.setHalignment(halign);
            held = w != null || align != null;
            if (w != null) {
                double at = Math.max(ModuleLookValidator.MIN_SIZE_PX, w);
                column.setPrefWidth(at);
                column.setMaxWidth(at);
                // The code's minimum is lowered only when it sits above the new width. With a code
                // minimum of 120 and a width of 80 it becomes 80; a code minimum of 40 stays 40.
                if (min > at) column.setMinWidth(at);
            }
            if (align != null) column.setHalignment(align);
            grid.requestLayout();
        }
    }

    /** One property the look sets; a change by the code becomes the value given back. */
    private static class Prop extends LookLayout.Slot {
        final Property<Object> property;
        final ChangeListener<Object> watch = (obs, was, now) -> heard(now);

        @SuppressWarnings("unchecked")
        Prop(Property<?> property) {
            this.property = (Property<Object>) property;
            // Captured before any look writes, so this is the code's value to give back.
            code = property.getValue();
            this.property.addListener(watch);
        }

        @Override Object read() { return property.getValue(); }

        @Override void write(Object value) { property.setValue(value); }

        @Override void unwatch() { property.removeListener(watch); }
    }

    /** A text the look writes over the code's: its own words, or the code's with a part replaced. */
    private static final class TextProp extends Prop {
        final ObservableMap<Object, Object> properties;
        final String key;
        String text;
        ModuleLookDoc.Replace replace;

        TextProp(Property<?> property, ObservableMap<Object, Object> properties, String key) {
            super(property);
            this.properties = properties;
            this.key = key;
        }

        void want(String text, ModuleLookDoc.Replace replace) {
            this.text = text;
            this.replace = replace;
            put();
        }

        @Override void put() {
            // A null code text counts as "", so replacing still works and the stored original is
            // always a String.
            String code = this.code == null ? "" : this.code.toString();
            // Stored on every put, so codeText follows the code's latest text even while the look
            // shows other words.
            properties.put(key, code);
            String shown = text != null ? text : code;
            // The replacement runs on the look's own words when there are any, otherwise on the
            // code's. For example, code "Save file" with "file" replaced by "all" shows "Save
            // all".
            want = replace == null ? shown : shown.replace(replace.from(), replace.to());
            super.put();
        }

        @Override void release() {
            super.release();
            properties.remove(key);
        }
    }

    /** Everything the look holds on one target. */
    private static final class Held {
        final Object target;
        TextProp text;
        TextProp prompt;
        Prop tip;
        Tooltip tooltip;
        Prop visible;
        Prop managed;
        Hold w;
        Hold h;
        LookLayout.Hold layout;
        LookImage.Hold img;
        LookFree.Hold free;

        Held(Object target) {
            this.target = target;
        }

        void apply(ModuleLookDoc.NodeLook look, String kind, List<Problem> problems) {
            LookKey key = look.key();
            hidden(Boolean.TRUE.equals(look.hidden()), key, problems);
            // A placeholder target takes its words from the placeholder field, not the text field.
            String words = "Placeholder".equals(kind) ? look.placeholder() : look.text();
            Property<?> textProperty = textProperty(target);
            if ((words != null || look.replace() != null) && textProperty != null) {
                // A node marked "look.fixed" refuses new words and reports a problem. A bound text
                // property also reports one, while a bound prompt or tip is skipped without a
                // problem.
                if (LookKeys.properties(target).containsKey("look.fixed")) {
                    problems.add(new Problem(key, "fixed"));
                } else if (textProperty.isBound()) {
                    problems.add(new Problem(key, "bound"));
                } else {
                    if (text == null) text = new TextProp(textProperty, LookKeys.properties(target), ORIG_TEXT);
                    text.want(words, look.replace());
                }
            } else if (text != null) {
                text.release();
                text = null;
            }
            Property<?> promptProperty = target instanceof TextInputControl field ? field.promptTextProperty()
                    : target instanceof ComboBoxBase<?> combo ? combo.promptTextProperty() : null;
            if (look.prompt() != null && promptProperty != null && !promptProperty.isBound()) {
                if (prompt == null) prompt = new TextProp(promptProperty, LookKeys.properties(target), ORIG_PROMPT);
                prompt.want(look.prompt(), null);
            } else if (prompt != null) {
                prompt.release();
                prompt = null;
            }
            Property<?> tipProperty = target instanceof Control control ? control.tooltipProperty()
                    : target instanceof Tab tab ? tab.tooltipProperty() : null;
            if (look.tip() != null && tipProperty != null && !tipProperty.isBound()) {
                if (tip == null) {
                    // One Tooltip is made per target and kept; later looks only change its text.
                    tip = new Prop(tipProperty);
                    tooltip = new Tooltip();
                }
                tooltip.setText(look.tip());
                tip.want(tooltip);
            } else if (tip != null) {
                tip.release();
                tip = null;
            }
            w = size(look.w(), true, w, key, problems);
            h = size(look.h(), false, h, key, problems);
            layout = LookLayout.apply(target, layout, look.layout(), look.w() != null, key, problems);
            img = LookImage.apply(target, img, look.img(), key, problems);
            free = LookFree.apply(target, free, look.free(), key, problems);
        }

        private void hidden(boolean hide, LookKey key, List<Problem> problems) {
            // A section's tab is hidden by its page, through the binding.
            boolean sectionTab = target instanceof Tab tab && tab.getProperties().get(ModulePage.PAGE_OF_TAB) != null;
            Property<?> shown = target instanceof Node node ? node.visibleProperty()
                    : target instanceof TableColumnBase<?, ?> column ? column.visibleProperty()
                    : target instanceof MenuItem item ? item.visibleProperty() : null;
            if (hide && !sectionTab) {
                // A tab cannot be hidden from here and is reported.
                if (target instanceof Tab) {
                    problems.add(new Problem(key, "tab"));
                } else if (shown == null || shown.isBound() && visible == null) {
                    problems.add(new Problem(key, "bound"));
                } else {
                    if (visible == null) visible = new Prop(shown);
                    visible.want(false);
                    // Unmanaging the node means a hidden node takes no space. If managed is bound,
                    // the node is hidden but still keeps its place.
                    if (target instanceof Node node && managed == null && !node.managedProperty().isBound()) {
                        managed = new Prop(node.managedProperty());
                    }
                    if (managed != null) managed.want(false);
                }
                return;
            }
            if (visible != null) visible.release();
            if (managed != null) managed.release();
            visible = null;
            managed = null;
        }

        private Hold size(Double size, boolean across, Hold hold, LookKey key, List<Problem> problems) {
            // A table column takes only a width, and not under a constrained resize policy. A
            // target that is neither a column nor a region takes no size.
            String refused = size == null ? null
                    : target instanceof TableColumnBase<?, ?> column ? (across ? constrained(column) : "size")
                    : target instanceof Region region ? unsizable(region, across) : "size";
            if (refused != null) problems.add(new Problem(key, refused));
            // No size or a refused one gives back what an earlier look held on this side.
            if (size == null || refused != null) {
                if (hold != null) hold.release();
                return null;
            }
            Hold now = hold;
            if (now == null && target instanceof TableColumnBase<?, ?> column) {
                // A column holds only its preferred width: no max, no min and no row to make room.
                now = new Hold(column.prefWidthProperty(), null, null, null);
            } else if (now == null) {
                Region region = (Region) target;
                Parent parent = region.getParent();
                // Width is held against an HBox parent and height against a VBox parent. Any other
                // parent gives no room.
                now = across ? new Hold(region.prefWidthProperty(), region.maxWidthProperty(),
                        region.minWidthProperty(), parent instanceof HBox row ? row : null)
                        : new Hold(region.prefHeightProperty(), region.maxHeightProperty(),
                        region.minHeightProperty(), parent instanceof VBox column ? column : null);
            }
            // The size never drops below the touch size or the smallest size. For example, 20 on a
            // button becomes 26.
            now.want(Math.max(least(target), size));
            return now;
        }

        void release() {
            // These five are all slots, given back in one pass; nulls are skipped.
            for (LookLayout.Slot slot : new LookLayout.Slot[] {text, prompt, tip, visible, managed}) {
                if (slot != null) slot.release();
            }
            if (w != null) w.release();
            if (h != null) h.release();
            if (layout != null) layout.release();
            LookImage.release(img);
            LookFree.release(free);
        }

        /**
         * Managed is left out because it is only held together with visible.
         */
        boolean idle() {
            return text == null && prompt == null && tip == null && visible == null && w == null
                    && h == null && layout == null && img == null && free == null;
        }
    }

    private static String constrained(TableColumnBase<?, ?> column) {
        TableView<?> table = column instanceof TableColumn<?, ?> c ? c.getTableView() : null;
        // A column outside a TableView (including any other column kind) counts as unconstrained.
        return table != null && table.getColumnResizePolicy() != TableView.UNCONSTRAINED_RESIZE_POLICY
                ? "constrained" : null;
    }

    /** Puts the look on the target, or gives everything back when {@code look} is null. */
    static void apply(Object target, ModuleLookDoc.NodeLook look, List<Problem> problems) {
        ObservableMap<Object, Object> properties = LookKeys.properties(target);
        // A target with no property map cannot keep state and is left alone.
        if (properties == null) return;
        Held held = properties.get(HELD) instanceof Held h ? h : null;
        if (look == null) {
            release(target);
            return;
        }
        if (held == null) {
            held = new Held(target);
            properties.put(HELD, held);
        }
        LookKey own = LookKeys.key(target);
        // A failing step is logged once for the key. Steps before it stay applied and the ones
        // after it are skipped for this call.
        try {
            held.apply(look, own == null ? "" : own.k(), problems);
        } catch (RuntimeException failed) {
            LookLog.once("apply", look.key(), failed);
        }
        // A target that holds nothing keeps no state, so the queries below see it as untouched.
        if (held.idle()) properties.remove(HELD);
    }

    /** Gives the target everything the look took. */
    static void release(Object target) {
        ObservableMap<Object, Object> properties = LookKeys.properties(target);
        if (properties != null && properties.remove(HELD) instanceof Held held) held.release();
    }

    private static Held held(Object target) {
        ObservableMap<Object, Object> properties = LookKeys.properties(target);
        return properties != null && properties.get(HELD) instanceof Held held ? held : null;
    }

    private static Property<?> textProperty(Object target) {
        // An EmptyState's words are those of its first child when that child is a label.
        if (target instanceof EmptyState empty && !empty.getChildren().isEmpty()
                && empty.getChildren().get(0) instanceof Labeled label) return label.textProperty();
        if (target instanceof Labeled labeled) return labeled.textProperty();
        if (target instanceof Text text) return text.textProperty();
        if (target instanceof Tab tab) return tab.textProperty();
        if (target instanceof TableColumnBase<?, ?> column) return column.textProperty();
        // Checked before the MenuItem case, since a custom item is a MenuItem too but shows its
        // content's label.
        if (target instanceof CustomMenuItem custom && custom.getContent() instanceof Labeled inner) {
            return inner.textProperty();
        }
        return target instanceof MenuItem item ? item.textProperty() : null;
    }

    /** The text the code gave the target, whatever the look shows in its place. */
    public static String codeText(Object target) {
        ObservableMap<Object, Object> properties = LookKeys.properties(target);
        // When the look never wrote text, the live text is the code's.
        return properties != null && properties.get(ORIG_TEXT) instanceof String code
                ? code : LookKeys.textOf(target);
    }

    /** Whether the look hides this very node. */
    public static boolean hiddenHere(Node node) {
        Held held = node == null ? null : held(node);
        return held != null && held.visible != null;
    }

    /** Whether the look hides the node or anything around it. */
    public static boolean hidden(Node node) {
        // Walks up through the parents: any ancestor the look hides hides this node too.
        for (Node at = node; at != null; at = at.getParent()) {
            if (hiddenHere(at)) return true;
        }
        return false;
    }

    /** What the look holds on one side of the node, or null. */
    public static Hold hold(Node node, boolean across) {
        Held held = node == null ? null : held(node);
        return held == null ? null : across ? held.w : held.h;
    }

    public static boolean holds(Node node, boolean across) {
        return hold(node, across) != null;
    }

    /** The width the look gives the label, or null when it gives none. */
    public static Double heldWidth(Node label) {
        Hold hold = hold(label, true);
        return hold == null ? null : hold.want;
    }

    /** The size the code gives the node on one side: {@code now} unless the look holds it. */
    public static double codeSize(Region node, boolean across, double now) {
        Hold hold = hold(node, across);
        // The code's preferred size, updated when the code changes it, stands in for the held one.
        return hold == null || !(hold.pref.code instanceof Double code) ? now : code;
    }

    /** The free-place state the look holds on the node, or null. */
    public static Object freeHold(Node node) {
        Held held = node == null ? null : held(node);
        return held == null ? null : held.free;
    }

    /** The least size the look gives: a button or field stays big enough to press. */
    public static double least(Object target) {
        return target instanceof ButtonBase || target instanceof TextInputControl
                || target instanceof ComboBoxBase<?> || target instanceof ChoiceBox<?>
                || target instanceof Spinner<?> ? TOUCH : ModuleLookValidator.MIN_SIZE_PX;
    }

    /** The split pane the region is a side of, or null. */
    public static SplitPane splitSide(Region region) {
        for (Parent up = region.getParent(); up != null; up = up.getParent()) {
            // Only the nearest split pane counts, and only when the region is one of its items; a
            // region deeper inside gets null.
            if (up instanceof SplitPane split) return split.getItems().contains(region) ? split : null;
        }
        return null;
    }

    /** Why the region cannot take a size on that side, or null when it can. */
    public static String unsizable(Region region, boolean across) {
        if (splitSide(region) != null) return "split";
        if (across ? region.minWidthProperty().isBound() || region.prefWidthProperty().isBound()
                || region.maxWidthProperty().isBound()
                : region.minHeightProperty().isBound() || region.prefHeightProperty().isBound()
                || region.maxHeightProperty().isBound()) return "boundSize";
        if (across && region.getParent() instanceof GridPane grid) {
            Integer at = GridPane.getColumnIndex(region);
            // A region with no column index sits in column 0.
            int column = at == null ? 0 : at;
            // A column sized by percent decides the width itself, so a fixed width is refused.
            if (column < grid.getColumnConstraints().size()
                    && grid.getColumnConstraints().get(column).getPercentWidth() > 0) return "column";
        }
        return null;
    }

    /** Finishes what depends on the laid-out page: grid cells, free places; then lays it out. */
    public static void settle(Parent page) {
        // Grid cells settle before free places are placed. CSS is applied before layout so the
        // pass uses the current styles.
        if (page.getProperties().get(BINDING) instanceof ModuleLookBinding binding) binding.settle();
        LookFree.placeAll(page);
        page.applyCss();
        page.layout();
    }

    /** The layout the look holds on the target, for re-seating grid cells. */
    static LookLayout.Hold layoutHold(Object target) {
        Held held = held(target);
        return held == null ? null : held.layout;
    }
}
