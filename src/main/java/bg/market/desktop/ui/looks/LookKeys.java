package bg.market.desktop.ui.looks;

import bg.market.desktop.ui.EmptyState;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.ModuleSection;
import bg.market.desktop.ui.SplitMemory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.Chart;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Computes and caches the {@link LookKey}s of UI elements: a full key built
 * from kind and caption, a structural key built from the position path, and
 * legacy keys computed the old way and kept as aliases.
 */
public final class LookKeys {

    public static final String KEY = "look.key";

    /** The structural key - kind plus position path, no caption. */
    public static final String STRUCT = "look.struct";

    /** The element's text as built, stored at first capture. */
    public static final String BUILT = "look.built";

    /** The position path, written once at first capture. */
    static final String REF = "look.ref";

    /** The position path computed the legacy way; only written when it differs from REF. */
    static final String OLD_REF = "look.ref.old";

    /** Legacy keys the element is also known by. */
    static final String ALIASES = "look.aliases";

    /** The legacy full key, when it differs from the current one. */
    static final String OLD_KEY = "look.key.old";

    /** Caption length limit; longer text gets a hash suffix. */
    private static final int CUT = 40;

    /** A trailing counter like " (3)". */
    private static final Pattern COUNT = Pattern.compile("\\s*\\(\\d+\\)$");
    private static final Pattern FIGURE = Pattern.compile("\\d");

    private LookKeys() {
    }

    /** The key stored on the target, or null. */
    public static LookKey key(Object target) {
        ObservableMap<Object, Object> p = properties(target);
        return p != null && p.get(KEY) instanceof LookKey k ? k : null;
    }

    /**
     * The first input directly inside a group pane, or one level down; null if
     * there is none or the argument is not a pane.
     */
    public static Node inputOf(Object group) {
        if (!(group instanceof Pane box)) return null;
        for (Node child : box.getChildren()) {
            if (isInput(key(child))) return child;
            if (child instanceof Pane row) {
                for (Node sub : row.getChildren()) {
                    if (isInput(key(sub))) return sub;
                }
            }
        }
        return null;
    }

    /** Every input directly inside a group pane or one level down. */
    public static List<Node> inputsOf(Object group) {
        List<Node> out = new ArrayList<>();
        if (!(group instanceof Pane box)) return out;
        for (Node child : box.getChildren()) {
            // An input child is not searched further, and deeper panes are never entered.
            if (isInput(key(child))) { out.add(child); continue; }
            if (child instanceof Pane row) {
                // Only one level down is searched.
                for (Node sub : row.getChildren()) {
                    if (isInput(key(sub))) out.add(sub);
                }
            }
        }
        return out;
    }

    /** Whether the key names an input kind. */
    public static boolean isInput(LookKey k) {
        return k != null && ("Field".equals(k.k()) || "Area".equals(k.k())
                || "Combo".equals(k.k()) || "Date".equals(k.k()));
    }

    /** The structural key stored on the target, or null. */
    public static LookKey structural(Object target) {
        ObservableMap<Object, Object> p = properties(target);
        return p != null && p.get(STRUCT) instanceof LookKey k ? k : null;
    }

    /** The structural key for data elements without a UI mark, otherwise the full key. */
    public static LookKey keyFor(Object target) {
        LookKey own = key(target);
        // Elements with a UI mark always keep their full key, as the mark is stable.
        if (own == null || UiKey.of(target) != null) return own;
        if (isData(target)) {
            LookKey s = structural(target);
            return s != null ? s : own;
        }
        return own;
    }

    /** True when the built text holds figures, or the current code text differs from it. */
    public static boolean isData(Object target) {
        ObservableMap<Object, Object> p = properties(target);
        Object built = p == null ? null : p.get(BUILT);
        if (!(built instanceof String b)) return false;
        // Digits outside a trailing counter mark live data, so such elements are keyed by
        // position, not caption.
        if (hasFigures(b)) return true;
        String now = LookApplier.codeText(target);
        return now != null && !now.equals(b);
    }

    /** True when the text holds a digit outside a trailing counter. */
    public static boolean hasFigures(String text) {
        return text != null && FIGURE.matcher(withoutCount(text)).find();
    }

    static String withoutCount(String text) {
        // The text is stripped first, so a counter followed by trailing spaces is still removed.
        return text == null ? null : COUNT.matcher(text.strip()).replaceAll("");
    }

    /** The trailing counter such as " (3)", or "". */
    static String countOf(String text) {
        if (text == null) return "";
        String s = text.strip();
        java.util.regex.Matcher m = COUNT.matcher(s);
        return m.find() ? s.substring(m.start()) : "";
    }

    /**
     * Every key the target is known by - the full key, the structural key and
     * any legacy aliases.
     */
    public static Set<LookKey> keys(Object target) {
        Set<LookKey> out = new LinkedHashSet<>();
        LookKey own = key(target);
        if (own != null) out.add(own);
        LookKey struct = structural(target);
        if (struct != null) out.add(struct);
        ObservableMap<Object, Object> p = properties(target);
        if (p != null && p.get(ALIASES) instanceof List<?> aliases) {
            for (Object a : aliases) if (a instanceof LookKey k) out.add(k);
        }
        return out;
    }

    // ---- capture (once per walk) -----------------------------------------

    /** The key of a section tab, created and stored on first use. */
    public static LookKey captureSectionTab(Tab tab, String section) {
        LookKey k = key(tab);
        if (k == null) {
            k = LookKey.of(section, "_", "Tab", section);
            tab.getProperties().put(KEY, k);
            tab.getProperties().put(STRUCT, k);
            tab.getProperties().put(BUILT, LookApplier.codeText(tab));
        }
        return k;
    }

    /** Captures the keys of all visits in one pass. */
    static void capture(List<LookWalk.Visit> visits) {
        // Labels that name an input through labelFor.
        Map<Node, Label> labelFor = null;
        for (LookWalk.Visit v : visits) {
            if (v.target() instanceof Label l && l.getLabelFor() != null) {
                if (labelFor == null) labelFor = new HashMap<>();
                labelFor.putIfAbsent(l.getLabelFor(), l);
            }
        }
        // Targets captured in this pass; children of these need no deduplication against siblings.
        Set<Object> built = Collections.newSetFromMap(new IdentityHashMap<>());
        // labelFor is filled over all visits first, so an input visited before its label still
        // finds it.
        for (LookWalk.Visit v : visits) capture(v, labelFor == null ? Map.of() : labelFor, built);
    }

    private static void capture(LookWalk.Visit v, Map<Node, Label> labelFor, Set<Object> built) {
        Object target = v.target();
        ObservableMap<Object, Object> p = properties(target);
        // Targets without properties, or already captured, are skipped.
        if (p == null || p.containsKey(REF)) return;
        built.add(target);
        Object parent = v.parent();
        // The current and legacy kinds are both worked out here, since the legacy path segment
        // uses the legacy kind, or the class name when that is null.
        String kind = kind(target, v.placeholder(), parent, false);
        String okind = kind(target, v.placeholder(), parent, true);
        String seg = (okind != null ? okind : className(target)) + v.index();
        String parentRef = parent == null ? "" : Objects.toString(refOf(parent, REF), "");
        String oparent = parent == null ? "" : Objects.toString(refOf(parent, OLD_REF), "");
        String anchor = UiKey.of(target);
        // A UI mark replaces the position path.
        String ref = anchor != null ? cap("^" + anchor) : cap(parentRef + "/" + seg);
        String oref = cap(oparent + "/" + seg);
        // Under a parent captured earlier, refs are made unique among its children.
        if (parent != null && !built.contains(parent)) {
            ref = unique(parent, target, ref, REF);
            oref = unique(parent, target, oref, OLD_REF);
        }
        p.put(REF, ref);
        // OLD_REF is only written when it differs; refOf falls back to REF, so children still see
        // the right legacy parent path.
        if (!oref.equals(ref)) p.put(OLD_REF, oref);
        // Targets with no kind still get a ref, so their children can build paths under them, but
        // they get no key.
        if (kind == null) return;

        String anc = v.ctx().anchor().value();
        String area = v.ctx().section();
        LookKey struct = LookKey.of(area, anc, kind, "@" + ref);
        String sig = signature(target, kind, parent, labelFor, false);
        // With no readable caption the full key is the structural key, so both properties hold the
        // same value.
        LookKey full = sig == null ? struct : LookKey.of(area, anc, kind, sig);
        p.put(STRUCT, struct);
        p.put(KEY, full);
        if (okind != null) {
            LookKey oStruct = LookKey.of(area, anc, okind, "@" + oref);
            String osig = signature(target, okind, parent, labelFor, true);
            LookKey oFull = osig == null ? oStruct : LookKey.of(area, anc, okind, osig);
            List<LookKey> aliases = new ArrayList<>(2);
            // Legacy keys equal to a current key, or to each other, are dropped, so ALIASES holds
            // at most two distinct extra keys.
            for (LookKey a : List.of(oFull, oStruct)) {
                if (!a.equals(full) && !a.equals(struct) && !aliases.contains(a)) aliases.add(a);
            }
            if (!aliases.isEmpty()) p.put(ALIASES, List.copyOf(aliases));
            if (!oFull.equals(full)) p.put(OLD_KEY, oFull);
        }
        String built2 = textOf(target);
        if (built2 != null) p.put(BUILT, built2);
    }

    /** Makes a ref unique among its siblings' refs by appending "~1", "~2"... */
    private static String unique(Object parent, Object target, String ref, String prop) {
        Set<String> taken = new HashSet<>();
        for (Object s : LookWalk.children(parent)) {
            if (s == null || s == target) continue;
            if (refOf(s, prop) instanceof String r) taken.add(r);
        }
        String out = ref;
        int n = 1;
        while (taken.contains(out)) out = ref + "~" + n++;
        return out;
    }

    /** A target's ref, or null; asking for the old ref falls back to the current one. */
    private static String refOf(Object target, String prop) {
        ObservableMap<Object, Object> p = properties(target);
        if (p == null) return null;
        Object r = p.get(prop);
        // An element with no OLD_REF had the same legacy and current ref, so REF stands for both.
        if (r == null && OLD_REF.equals(prop)) r = p.get(REF);
        return (String) r;
    }

    /**
     * The kind label of a target, or null when it gets no key. With
     * {@code oldKey} the legacy kinds are computed.
     */
    static String kind(Object t, boolean placeholder, Object parent, boolean oldKey) {
        if (placeholder || t instanceof EmptyState) return "Placeholder";
        if (t instanceof Tab) return "Tab";
        if (t instanceof TableColumnBase<?, ?>) return "Column";
        if (t instanceof SeparatorMenuItem) return null;
        if (t instanceof MenuItem) return "Menu";
        if (t instanceof MenuButton) return "Menu";
        // Checks, radios and toggles must be tested before ButtonBase, which they all extend.
        if (t instanceof CheckBox || t instanceof RadioButton || t instanceof ToggleButton) return "Check";
        if (t instanceof ButtonBase) return "Button";
        if (t instanceof TitledPane) return "Box";
        // TitledPane is Labeled, so it has to be matched above to stay a Box.
        if (t instanceof Labeled || t instanceof Text) return "Label";
        if (t instanceof TextArea) return "Area";              // before TextInputControl
        if (t instanceof TextInputControl || t instanceof Spinner) return "Field";
        if (t instanceof DatePicker) return "Date";            // before ComboBoxBase
        if (t instanceof ComboBoxBase || t instanceof ChoiceBox) return "Combo";
        if (t instanceof Separator) return "Sep";
        if (t instanceof SplitPane) return "Split";
        // Groups are tested before the plain box kinds, since a group is itself a VBox or HBox.
        if (t instanceof Pane && isGroup((Pane) t, oldKey)) return "Group";
        if (t instanceof VBox || t instanceof HBox || t instanceof FlowPane || t instanceof GridPane
                || t instanceof TilePane || t instanceof ToolBar) return "Box";
        // Legacy kinds stop here, so tables, lists, charts and other plain nodes got no legacy key
        // unless they carry a UI mark.
        if (oldKey) return UiKey.of(t) != null ? "Box" : null;
        if (t instanceof TableView<?> || t instanceof TreeTableView<?>) return "Table";
        if (t instanceof ListView || t instanceof TreeView<?>) return "List";
        if (t instanceof Chart) return "Chart";
        if (UiKey.of(t) != null) return "Box";
        return (t instanceof Node && !(t instanceof ModulePage) && parent instanceof Pane) ? "Node" : null;
    }

    // ---- per-kind identity -----------------------------------------------

    /** The caption part of a key, or null when the key falls back to the position path. */
    private static String signature(Object t, String kind, Object parent, Map<Node, Label> labelFor,
            boolean oldKey) {
        String anc = UiKey.of(t);
        if (anc != null) return anc;
        switch (kind) {
            case "Tab": return LookWalk.tabName((Tab) t);
            case "Column": {
                String n = blankToNull(normalise(LookApplier.codeText(t)));
                if (n != null) return n;
                return blankToNull(((TableColumnBase<?, ?>) t).getId()); // falls back to the column id
            }
            case "Menu":
                // A menu item is prefixed with its owner's caption.
                if (t instanceof MenuItem mi) {
                    LookKey pk = key(parent);
                    // The legacy key used the live text.
                    String own = oldKey ? mi.getText() : LookApplier.codeText(mi);
                    String leaf = blankToNull(normalise(own));
                    // For example, an owner captioned "File" and an item "Open" give "File>Open".
                    return leaf == null ? null : cap((pk == null ? "" : pk.t()) + ">" + leaf);
                }
                return blankToNull(normalise(LookApplier.codeText(t)));
            case "Field": case "Area": case "Combo": case "Date":
                return caption((Node) t, labelFor, oldKey);
            case "Group": {
                // Safe to take child 0: isGroup only accepts panes with two or three children.
                Node cap = ((Pane) t).getChildren().get(0);
                // The legacy form used the first child's code text.
                return blankToNull(normalise(oldKey ? LookApplier.codeText(cap) : captionText(cap, false)));
            }
            case "Sep":
                return "after=" + before((Node) t, oldKey);
            case "Split":
                return SplitMemory.key((SplitPane) t);
            case "Box":
                // Only a TitledPane carries a caption.
                return t instanceof TitledPane tp ? blankToNull(normalise(LookApplier.codeText(tp))) : null;
            case "Table": case "List": case "Chart": case "Node":
                return null;
            default:
                return blankToNull(normalise(LookApplier.codeText(t)));
        }
    }

    /** The kind and caption of the nearest keyed sibling before a separator, or "". */
    private static String before(Node sep, boolean oldKey) {
        Parent parent = sep.getParent();
        if (parent == null) return "";
        List<Node> sibs = parent.getChildrenUnmodifiable();
        for (int i = sibs.indexOf(sep) - 1; i >= 0; i--) {
            Node s = sibs.get(i);
            LookKey sk = oldKey && s.getProperties().get(OLD_KEY) instanceof LookKey ok
                    ? ok : key(s);
            // Siblings of kinds in NEW_KINDS are skipped, so a separator's key does not shift when
            // such kinds are added in front of it.
            if (sk == null || LookKey.NEW_KINDS.contains(sk.k())) continue;
            return cap(sk.k() + ":" + sk.t());
        }
        return "";
    }

    /**
     * An input's caption: a label naming it through labelFor, its grid row's
     * label, a caption before it within three parent levels, or else its prompt
     * text. Null when none is readable.
     */
    static String caption(Node input, Map<Node, Label> labelFor, boolean oldKey) {
        Label l = labelFor.get(input);
        if (l != null && blankToNull(LookApplier.codeText(l)) != null) return normalise(LookApplier.codeText(l));
        int climbed = 0;
        // The climb stops after three pane levels, or at the first parent that is not a Pane.
        for (Node cur = input; climbed < 3 && cur.getParent() instanceof Pane p; cur = p, climbed++) {
            // In a grid only the row's first-column label counts.
            if (p instanceof GridPane g) {
                String grid = gridCaption(g, cur);
                if (grid != null) return grid;
                // Inside a grid the search ends at the grid even when the row has no label; it
                // then falls to the prompt.
                break;
            }
            Before b = labelBefore(p, cur, oldKey);
            if (b.label() != null) return normalise(b.label());
            // Another input in between owns the caption.
            if (b.blocked()) break;
        }
        // Falls back to the prompt text.
        Object code = input.getProperties().get("look.orig.prompt");
        String prompt = code instanceof String s ? s
                : input instanceof TextInputControl tc ? tc.getPromptText()
                : input instanceof ComboBoxBase<?> cb ? cb.getPromptText() : null;
        String p = blankToNull(normalise(prompt));
        // The "p=" prefix keeps a prompt caption apart from a label caption with the same words.
        return p == null ? null : cap("p=" + p);
    }

    private record Before(String label, boolean blocked) {}

    /**
     * The nearest caption before {@code cur} in the pane; blocked when an
     * input comes first.
     */
    private static Before labelBefore(Pane p, Node cur, boolean oldKey) {
        List<Node> sibs = p.getChildren();
        for (int i = sibs.indexOf(cur) - 1; i >= 0; i--) {
            Node n = sibs.get(i);
            String direct = oldKey ? n instanceof Label nl ? blankToNull(LookApplier.codeText(nl)) : null
                    : captionText(n, false);
            if (direct != null) return new Before(direct, false);
            // An input found within two levels before the label means the caption belongs to that
            // input.
            if (inputs(n, 2) > 0) return new Before(null, true);
        }
        return new Before(null, false);
    }

    /**
     * A Label's text, or, outside legacy mode, the first Label of an HBox whose
     * other children are only labels, images and plain regions.
     */
    public static String captionText(Node c, boolean oldKey) {
        if (c instanceof Label l) return blankToNull(LookApplier.codeText(l));
        if (!oldKey && c instanceof HBox row && row.getChildren().size() >= 2
                && row.getChildren().get(0) instanceof Label cap) {
            for (Node rest : row.getChildren().subList(1, row.getChildren().size())) {
                if (!(rest instanceof Label) && !(rest instanceof ImageView)
                        && rest.getClass() != Region.class) return null;
            }
            return blankToNull(LookApplier.codeText(cap));
        }
        return null;
    }

    /**
     * The text of the first-column Label in the cell's row; null for cells in
     * the first column.
     */
    private static String gridCaption(GridPane g, Node cell) {
        // A null column index means column 0, as GridPane itself reads it.
        int row = GridOrder.codeRow(cell), col = index(GridPane.getColumnIndex(cell));
        if (col == 0) return null; // the Label column names rows
        for (Node n : g.getChildren()) {
            if (n == cell || !(n instanceof Label l)) continue;
            if (GridOrder.codeRow(n) == row && index(GridPane.getColumnIndex(n)) == 0
                    && blankToNull(LookApplier.codeText(l)) != null) {
                return normalise(LookApplier.codeText(l));
            }
        }
        return null;
    }

    private static int index(Integer c) { return c == null ? 0 : c; }

    /** A VBox/HBox pairing a caption with one input, or with a row of inputs. */
    static boolean isGroup(Pane p, boolean oldKey) {
        if (!(p instanceof VBox) && !(p instanceof HBox)) return false;
        if (!oldKey && p instanceof ModuleSection) return false;
        List<Node> kids = p.getChildren();
        // Only two or three children may form a group: the caption and one or two more.
        if (kids.size() < 2 || kids.size() > 3) return false;
        if (captionText(kids.get(0), oldKey) == null) return false;
        int inputs = 0;
        for (int i = 1; i < kids.size(); i++) {
            inputs += inputs(kids.get(i), 2);
        }
        if (oldKey) return inputs == 1;
        // A sibling holding a group, or buttons without any input, makes it content.
        for (int i = 1; i < kids.size(); i++) {
            if (kids.get(i) instanceof Pane s
                    && (holdsGroup(s, 1) || inputs(s, 2) == 0 && controls(s, 2) > 0)) return false;
        }
        if (inputs == 1) return true;
        // Row: caption + a row of inputs and labels.
        return kids.size() == 2 && kids.get(1) instanceof HBox row && inputRow(row);
    }

    /** Whether the pane, or a pane below it within the given depth, is a group. */
    private static boolean holdsGroup(Pane p, int DEPTH) {
        if (isGroup(p, false)) return true;
        if (DEPTH > 0) for (Node c : p.getChildren()) {
            if (c instanceof Pane cp && holdsGroup(cp, DEPTH - 1)) return true;
        }
        return false;
    }

    private static boolean inputRow(HBox row) {
        int inputs = 0;
        for (Node c : row.getChildren()) {
            if (isInput(c)) {
                inputs++;
            } else if (!(c instanceof Label)) {
                return false;   // anything but inputs and labels -> not a pairing
            }
        }
        // A single input in a row does not count here; that case is taken by the inputs == 1 test.
        return inputs >= 2;
    }

    static boolean isInput(Node c) {
        return c instanceof TextInputControl || c instanceof ComboBoxBase
                || c instanceof ChoiceBox || c instanceof Spinner;
    }

    private static int inputs(Node n, int DEPTH) {
        if (isInput(n)) return 1;
        if (DEPTH == 0 || !(n instanceof Pane p)) return 0;
        int total = 0;
        for (Node c : p.getChildren()) total += inputs(c, DEPTH - 1);
        return total;
    }

    private static int controls(Node n, int DEPTH) {
        if (n instanceof ButtonBase) return 1;
        if (DEPTH == 0 || !(n instanceof Pane p)) return 0;
        int total = 0;
        for (Node c : p.getChildren()) total += controls(c, DEPTH - 1);
        return total;
    }

    /** The text the target displays, or null. */
    static String textOf(Object t) {
        if (t instanceof EmptyState e) return e.getText();
        if (t instanceof Labeled l) return l.getText();
        if (t instanceof Text x) return x.getText();
        if (t instanceof Tab tab) return tab.getText();
        if (t instanceof TableColumnBase<?, ?> c) return c.getText();
        if (t instanceof CustomMenuItem cmi && cmi.getContent() instanceof Labeled inner) return inner.getText();
        if (t instanceof MenuItem mi) return mi.getText();
        return null;
    }

    /** The target's property map, or null for types without one. */
    public static ObservableMap<Object, Object> properties(Object target) {
        if (target instanceof Node n) return n.getProperties();
        if (target instanceof Tab tab) return tab.getProperties();
        if (target instanceof TableColumnBase<?, ?> tc) return tc.getProperties();
        if (target instanceof MenuItem mi) return mi.getProperties();
        return null;
    }

    /**
     * Strips a trailing counter, turns digit runs into "#" and collapses
     * whitespace, so "3 minutes" and "5 minutes" both become "# minutes".
     * {@link #cap} then bounds the length. Null gives "".
     */
    public static String normalise(String text) {
        if (text == null) return "";
        String t = text.strip()
                .replaceAll("\\s*\\(\\d+\\)$", "")  // a trailing counter is not the word
                .replaceAll("\\d+", "#")
                .replaceAll("\\s+", " ");
        return cap(t);
    }

    /** At most {@code CUT} chars; longer text is cut and gets a SHA-256 prefix appended. */
    static String cap(String t) {
        if (t.length() <= CUT) return t;
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(t.getBytes(StandardCharsets.UTF_8));
            // The first four hash bytes, as eight hex digits, tell apart long texts sharing the
            // first 40 chars, so a capped value is at most 48 chars.
            return t.substring(0, CUT) + HexFormat.of().formatHex(h, 0, 4); // 8 hex chars
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is mandated to exist
        }
    }

    /** A target's class name; anonymous subclasses report their supertype. */
    static String className(Object target) {
        Class<?> cls = target.getClass();
        while (cls.isAnonymousClass() && cls.getSuperclass() != null) cls = cls.getSuperclass();
        return cls.getSimpleName();
    }

    private static String blankToNull(String s) {
        return (s == null || s.isBlank()) ? null : s;
    }
}
