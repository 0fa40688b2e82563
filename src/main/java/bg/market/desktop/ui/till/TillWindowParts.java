package bg.market.desktop.ui.till;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

/**
 * The parts of a till window that a designer can restyle, move and hide: naming them, finding
 * them and applying a layout's settings to them.
 */
public final class TillWindowParts {

    /** The prefix of a part's settings keys, with '|' between the part id and the setting name. */
    public static final String PREFIX = "part:";

    /**
     * Kept apart from any part id, since idOf and settingOf split a key at its last bar; an id
     * holding a bar still resolves, as the setting name never holds one.
     */
    private static final char BAR = '|';

    public static final String X = "x";
    public static final String Y = "y";
    /** The font size, scaled by the zoom factor when applied. */
    public static final String SIZE = "size";
    /**
     * The bounds a designer's font size is expected to stay within, before the zoom factor.
     */
    public static final double LEAST_LETTERS = 6, MOST_LETTERS = 96;
    public static final String BOLD = "bold";
    public static final String COLOUR = "colour";
    public static final String GROUND = "ground";
    /** A width, resolved against the window's width. */
    public static final String WIDTH = "width";
    /** A height, resolved against the window's height. */
    public static final String HEIGHT = "height";
    public static final String HIDDEN = "hidden";
    /** On which side of its box a part stands, one of {@link #ALIGNS}. */
    public static final String ALIGN = "align";
    public static final List<String> ALIGNS = List.of("left", "center", "right");
    /** Marks a part whose grid alignment was set by a pass, so a later pass can reset it. */
    private static final String ALIGNED = "till.part.aligned";

    /** The settings a part can have. */
    public static final List<String> SETTINGS = List.of(X, Y, SIZE, BOLD,
            COLOUR, GROUND, WIDTH, HEIGHT, HIDDEN, ALIGN);

    /** Marks a field the form cannot do without, so it is never hidden. */
    public static final String REQUIRED = "till.part.required";
    /** The style the part's own code set, before any pass touched it. */
    private static final String CODE_STYLE = "till.part.codeStyle";
    /** The style the last pass set on the part. */
    private static final String OWN_STYLE = "till.part.ownStyle";
    /** The window's parts as found by the last pass. */
    private static final String PARTS = "till.parts";

    /** Marks a node as the window's keyboard, taken as one part. */
    public static final String KEYBOARD = "till.part.keyboard";
    /** The height a keyboard asks for, before the zoom factor. */
    public static final String KEYBOARD_ROOM = "till.part.keyboard.room";
    /** A keyboard is never scaled below this factor. */
    static final double KEYS_LEAST = 0.8;

    /** The kind, and id, of a keyboard part. */
    public static final String KEYBOARD_KIND = "keyboard";
    /**
     * A property key under the till.keys prefix, kept with the other keyboard markers.
     */
    public static final String SHOWED = "till.keys.showed";

    /** A part's free place, as shares of the window's width and height. */
    private static final String FREE_AT = "till.part.freeAt";
    /** The largest share counted when working out the window's room. */
    private static final double FARTHEST = 0.9;
    /** The gap a moved part keeps below the parts it steps under. */
    private static final double CLEAR_GAP = 6;

    /** Marks a part hidden by its settings. */
    static final String HID = "till.part.hidden";

    /** A named part of a window and its node. */
    public record Part(String id, Node node, String kind, String words, boolean keep) {}

    private TillWindowParts() {
    }

    // ---- names and settings ----

    /** A readable name for a part id: its kind, followed by its words or its number. */
    public static String label(String id) {
        // Ids come in three shapes, "kind", "kind#n" and "kind:words"; the colon test tells a
        // worded id from the rest.
        int colon = id.indexOf(':');
        // Without a colon the kind is whatever stands before a '#', so "button#2" gives "button".
        String kind = colon < 0 ? id.replaceAll("#.*", "") : id.substring(0, colon);
        String words = colon < 0 ? null : id.substring(colon + 1);
        // An unknown kind falls to the default name, the same as a label's.
        String name = switch (kind) {
            case "button" -> "\u0431\u0443\u0442\u043e\u043d";
            case "field" -> "\u043f\u043e\u043b\u0435";
            case "choice" -> "\u0438\u0437\u0431\u043e\u0440";
            case "check" -> "\u043e\u0442\u043c\u0435\u0442\u043a\u0430";
            case KEYBOARD_KIND -> "\u043a\u043b\u0430\u0432\u0438\u0430\u0442\u0443\u0440\u0430";
            default -> "\u043d\u0430\u0434\u043f\u0438\u0441";
        };
        // Ids without words show their number when they have one, so a repeated unnamed part can
        // be told apart.
        if (words == null) {
            int hash = id.indexOf('#');
            return hash < 0 ? name : name + " " + id.substring(hash + 1);
        }
        return name + " \u201e" + words + "\u201c";
    }

    /** The settings-map key a part's own setting stands under. */
    public static String key(String id, String setting) {
        return PREFIX + id + BAR + setting;
    }

    /** The part a settings-map key belongs to, {@code null} when it belongs to no part. */
    public static String idOf(String key) {
        // The last bar is taken, so the words in an id may hold bars of their own.
        int bar = key.lastIndexOf(BAR);
        // The bar has to come after at least one id character; "part:|x" belongs to no part.
        return key.startsWith(PREFIX) && bar > PREFIX.length()
                ? key.substring(PREFIX.length(), bar) : null;
    }

    /** The setting a part settings-map key holds, the text after its last bar. */
    public static String settingOf(String key) {
        // A key without a bar gives the whole key back, as lastIndexOf yields -1.
        return key.substring(key.lastIndexOf(BAR) + 1);
    }

    // ---- room and placement ----

    /**
     * The width and height the window needs so that every shown free-placed part fits at its
     * shares.
     */
    public static double[] room(Parent root) {
        // Zero in both when no shown part is free-placed, leaving the window's own size to decide.
        double width = 0;
        double height = 0;
        for (Part part : known(root)) {
            Node node = part.node();
            // Hidden, sizeless and flow-placed parts do not set the room.
            if (!visible(node) || !(node.getProperties().get(FREE_AT) instanceof double[] at)) {
                continue;
            }
            double w = node.prefWidth(-1);
            // A part at share s needs a width w / (1 - s) so it ends at the edge: at s = 0.5 and w
            // = 100 the window needs 200. Shares are capped at FARTHEST so a part at 1.0 cannot
            // ask for an endless width (100 / 0.1 = 1000 at most).
            width = Math.max(width, w / (1 - Math.min(at[0], FARTHEST)));
            // Height is worked the same way, from the preferred height at the preferred width.
            height = Math.max(height, node.prefHeight(w) / (1 - Math.min(at[1], FARTHEST)));
        }
        return new double[] {width, height};
    }

    /**
     * The parts found by the last {@link #apply} pass, or freshly collected when there was none.
     */
    static List<Part> known(Parent root) {
        // The list is cached on the dialog pane, not on the root, so both a scene root and its
        // pane find it.
        Parent pane = paneOf(root);
        return pane.getProperties().get(PARTS) instanceof List<?> parts
                ? (List<Part>) parts : of(root);
    }

    // ---- the window's parts ----

    /**
     * Every part of the window in tree order, followed by the dialog's own buttons. A part is
     * named by its kind and words; repeated names are numbered, and a keyboard is named by its
     * kind alone.
     */
    public static List<Part> of(Parent root) {
        // Parts are looked for inside the dialog pane when the root holds one.
        Parent pane = paneOf(root);
        List<Node> nodes = new ArrayList<>();
        collect(pane, nodes);
        if (pane instanceof DialogPane dialog) {
            for (ButtonType type : dialog.getButtonTypes()) {
                // Button bar buttons may not sit in the tree walked above yet, so they are added
                // from the button types; those already found are not added twice.
                if (dialog.lookupButton(type) instanceof Button button && !nodes.contains(button)) {
                    nodes.add(button);
                }
            }
        }
        Map<String, Integer> seen = new HashMap<>();
        List<Part> parts = new ArrayList<>();
        for (Node node : nodes) {
            String kind = kindOf(node);
            // A choice's shown value changes with the user's pick, so its words are left out to
            // keep its id steady.
            String words = node instanceof ComboBoxBase<?>
                    ? null : TillWindowTexts.programOf(node);
            String name = words == null || words.isBlank() ? kind
                    : kind + ":" + words.replace('\n', ' ').strip();
            // Counts every name, so the second "button:OK" becomes "button:OK#2" while the first
            // keeps its bare name.
            int count = seen.merge(name, 1, Integer::sum);
            // A keyboard always has the id "keyboard", so a window is taken to have at most one. A
            // part with no words is always numbered, the first too: "field#1".
            String id = KEYBOARD_KIND.equals(kind) ? kind
                    : count == 1 && !name.equals(kind) ? name : name + '#' + count;
            parts.add(new Part(id, node, kind, words, keep(node)));
        }
        return parts;
    }

    /**
     * The part a node stands under, the node itself or the closest parent that is a part,
     * {@code null} when none is.
     */
    public static Part partAt(Parent root, Node node) {
        List<Part> parts = known(root);
        // The walk stops at the root, so a click on the root itself or outside every part gives
        // null.
        for (Node at = node; at != null && at != root; at = at.getParent()) {
            for (Part part : parts) {
                if (part.node() == at) {
                    return part;
                }
            }
        }
        return null;
    }

    /**
     * The shown parts whose boxes, shrunk by {@link #inset}, meet the box of another shown part.
     */
    public static List<Node> overlapping(Parent root) {
        List<Node> shown = new ArrayList<>();
        for (Part part : known(root)) {
            if (visible(part.node())) {
                shown.add(part.node());
            }
        }
        List<Node> over = new ArrayList<>();
        // Each pair is compared once; a part meeting several others is still listed only once.
        for (int i = 0; i < shown.size(); i++) {
            Bounds first = inset(shown.get(i).localToScene(shown.get(i).getLayoutBounds()));
            for (int j = i + 1; j < shown.size(); j++) {
                if (first.intersects(
                        inset(shown.get(j).localToScene(shown.get(j).getLayoutBounds())))) {
                    if (!over.contains(shown.get(i))) {
                        over.add(shown.get(i));
                    }
                    if (!over.contains(shown.get(j))) {
                        over.add(shown.get(j));
                    }
                }
            }
        }
        return over;
    }

    /** A box shrunk past a hairline, so one touching another only at its edge meets nothing. */
    private static Bounds inset(Bounds bounds) {
        // One pixel off each side, so parts that only share an edge are not reported; widths under
        // 2 keep a zero size rather than going negative.
        return new BoundingBox(bounds.getMinX() + 1, bounds.getMinY() + 1,
                Math.max(0, bounds.getWidth() - 2), Math.max(0, bounds.getHeight() - 2));
    }

    /**
     * A place near {@code at} for the node that keeps clear of the other shown parts and of the
     * free-placed parts that come before it.
     */
    static Point2D clear(Node node, Region window, Point2D at) {
        List<Bounds> others = new ArrayList<>();
        List<Node> free = new ArrayList<>();
        for (Part part : known(window)) {
            Node other = part.node();
            // Free-placed parts, this node too, are left out of the fixed obstacles; their spaces
            // are laid down in their own order below.
            if (other.getProperties().get(FREE_AT) instanceof double[]) {
                free.add(other); // free parts are placed in turn below
            } else if (other != node && visible(other)
                    && !within(other, node) && !within(node, other)) {
                Bounds b = window.sceneToLocal(other.localToScene(other.getLayoutBounds()));
                // sceneToLocal can give null, and such a box is skipped.
                if (b != null) {
                    others.add(b);
                }
            }
        }
        // free parts placed before this one take their space first
        for (Node before : free) {
            if (before == node) {
                break;
            }
            // Only the part's own visibility is checked here, not its parents'.
            if (!(before.getProperties().get(FREE_AT) instanceof double[] share) || !before.isVisible()) {
                continue;
            }
            double w = before.prefWidth(-1);
            double h = before.prefHeight(w);
            Point2D p = clearOf(others, w, h, window,
                    new Point2D(share[0] * window.getWidth(), share[1] * window.getHeight()));
            others.add(new javafx.geometry.BoundingBox(p.getX(), p.getY(), w, h));
        }
        double width = node.prefWidth(-1);
        return clearOf(others, width, node.prefHeight(width), window, at);
    }

    /**
     * Moves a box of this size, kept inside the window, down under whatever it meets with
     * {@link #CLEAR_GAP} below it; falls back to {@code at} itself when the box would run off
     * the window's bottom.
     */
    private static Point2D clearOf(List<Bounds> others, double width, double height,
            Region window, Point2D at) {
        // Clamped so the box stays within the window, and to 0 when the box is wider than the
        // window.
        double x = Math.max(0, Math.min(at.getX(), window.getWidth() - width));
        double y = Math.max(0, Math.min(at.getY(), window.getHeight() - height));
        // Each round steps under at least one box, so others.size() + 1 rounds are enough for
        // every box to be stepped past once.
        for (int round = 0; round < others.size() + 1; round++) {
            double under = -1;
            for (Bounds bounds : others) {
                if (bounds.intersects(x, y, width, height)) {
                    // Steps below the lowest of all the boxes it meets, not just the first one.
                    under = Math.max(under, bounds.getMaxY() + CLEAR_GAP);
                }
            }
            if (under < 0) {
                return new Point2D(x, y);
            }
            // When there is no room below, the asked place is given back unclamped, even if parts
            // overlap there.
            if (under + height > window.getHeight()) {
                return at;
            }
            y = under; // stepped under one part, possibly still in the way of another
        }
        // Reached only when the rounds run out; the box may still meet another.
        return new Point2D(x, y);
    }

    /** True when the node is the holder or stands inside it. */
    private static boolean within(Node node, Node holder) {
        for (Node at = node; at != null; at = at.getParent()) {
            if (at == holder) {
                return true;
            }
        }
        return false;
    }

    /** True when the node and all its parents are visible and the node has a size. */
    private static boolean visible(Node node) {
        for (Node at = node; at != null; at = at.getParent()) {
            if (!at.isVisible()) {
                return false;
            }
        }
        // A visible node of zero size, such as one not laid out yet, counts as not shown.
        return node.getLayoutBounds().getWidth() > 0 && node.getLayoutBounds().getHeight() > 0;
    }

    /** The part of the window carrying that id, {@code null} when the window shows none. */
    public static Part find(Parent root, String id) {
        return known(root).stream().filter(part -> part.id().equals(id)).findFirst().orElse(null);
    }

    // ---- how a part is drawn ----

    /**
     * Applies the layout's part settings to the window: the rows first, then every part's
     * style, keyboard height, free place and hiding.
     */
    public static void apply(Parent root, TillLayout layout, double factor) {
        // A null root is ignored. A null layout, or one without window settings, applies no
        // settings, which resets every part to its code's style and shows it again.
        if (root == null) {
            return;
        }
        // Rows go first, as they may hide or move nodes the parts pass then finds.
        TillWindowRows.apply(root, layout, factor);
        Map<String, Object> settings =
                layout != null && layout.windows() != null ? layout.windows() : Map.of();
        List<Part> parts = of(root);
        // Later lookups through known() use these parts until the next pass.
        paneOf(root).getProperties().put(PARTS, parts);
        for (Part part : parts) {
            Node node = part.node();
            style(node, part.id(), settings, layout, factor,
                    paneOf(root) instanceof Region pane ? pane : null);
            if (node.getProperties().get(KEYBOARD_ROOM) instanceof Double room
                    && node instanceof Region keys) {
                // The keyboard shrinks with the zoom but never below KEYS_LEAST of its room, and
                // is at least 1 pixel: a room of 200 at factor 0.5 gives 160.
                keys.setPrefHeight(Math.max(1, room * Math.max(factor, KEYS_LEAST)));
            }
            // a part with both x and y set is held at that place, clear of the others
            if (settings.get(key(part.id(), X)) instanceof Number x
                    && settings.get(key(part.id(), Y)) instanceof Number y
                    && paneOf(root) instanceof Region window) {
                // Shares are clamped to 0..1 so a stored value off the window still lands inside
                // it.
                double sx = clamp(x.doubleValue());
                double sy = clamp(y.doubleValue());
                node.getProperties().put(FREE_AT, new double[] {sx, sy});
                // The place is worked out again from the window's size each time, so the part
                // follows a resize.
                FreePlace.hold(node, window, (w, h) ->
                        clear(node, window, new Point2D(sx * w, sy * h)));
            } else {
                node.getProperties().remove(FREE_AT);
                FreePlace.release(node);
            }
            // Parts that must be kept ignore a hidden setting.
            hide(node, !part.keep() && Boolean.TRUE.equals(settings.get(key(part.id(), HIDDEN))));
        }
    }

    /** The dialog pane inside the root, or the root itself when it is one or holds none. */
    static Parent paneOf(Parent root) {
        // Gives the root when it is a dialog pane itself, or when lookup finds no pane below it.
        return root instanceof DialogPane || !(root.lookup(".dialog-pane") instanceof Parent pane)
                ? root : pane;
    }

    /**
     * Whether a part may never be hidden: default and cancel buttons, and fields or choices that
     * are marked required or whose grid caption ends with '*'.
     */
    static boolean keep(Node node) {
        if (node instanceof Button button) {
            return button.isDefaultButton() || button.isCancelButton();
        }
        if (!(node instanceof TextInputControl) && !(node instanceof ComboBoxBase<?>)) {
            return false;
        }
        if (Boolean.TRUE.equals(node.getProperties().get(REQUIRED))) {
            return true;
        }
        // Only the nearest grid is searched; the caption has to share the row of the child that
        // holds the field.
        for (Node at = node; at != null && at.getParent() != null; at = at.getParent()) {
            if (at.getParent() instanceof GridPane grid) {
                // A child with no row index gives null, and so matches captions with none either.
                Integer row = GridPane.getRowIndex(at);
                for (Node other : grid.getChildren()) {
                    if (other != at && other instanceof Label caption
                            && Objects.equals(GridPane.getRowIndex(other), row)) {
                        String words = TillWindowTexts.programOf(caption);
                        if (words != null && words.strip().endsWith("*")) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /** A part's kind, as used in its id. */
    private static String kindOf(Node node) {
        if (node.hasProperties()
                && node.getProperties().containsKey(TillWindowParts.KEYBOARD)) {
            return KEYBOARD_KIND;
        }
        if (node instanceof CheckBox) {
            return "check";
        }
        if (node instanceof ButtonBase) {
            return "button";
        }
        if (node instanceof TextInputControl) {
            return "field";
        }
        if (node instanceof ComboBoxBase<?>) {
            return "choice";
        }
        return "label";
    }

    /**
     * Collects the nodes that are parts: labelled controls, fields, choices and whole keyboards,
     * without looking inside them.
     */
    private static void collect(Node node, List<Node> into) {
        // Checked first, so even a labelled title or close button is never a part.
        if (node.getStyleClass().contains("till-title")
                || node.getStyleClass().contains("till-close")) {
            return; // the window's title bar and close button are not parts
        }
        // A keyboard is taken whole, and its keys are not parts of their own.
        if (node.hasProperties() && node.getProperties().containsKey(KEYBOARD)) {
            into.add(node);
            return;
        }
        // A labelled or input control ends the walk, so controls inside it are not parts apart.
        if (node instanceof Labeled || node instanceof TextInputControl
                || node instanceof ComboBoxBase<?>) {
            into.add(node);
            return;
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collect(child, into);
            }
        }
    }

    // ---- hiding ----

    private static void hide(Node node, boolean hide) {
        if (hide) {
            node.getProperties().put(HID, Boolean.TRUE);
            node.setVisible(false);
            node.setManaged(false);
        } else if (node.getProperties().remove(HID) != null
                && !node.getProperties().containsKey("till.text.hidden")
                && !node.getProperties().containsKey("till.row.hidden")) {
            // shown again only when nothing else still hides it
            node.setVisible(true);
            node.setManaged(true);
        }
    }

    /**
     * Builds the part's style from the style its code set plus its settings, and sets or resets
     * its alignment in a grid.
     */
    private static void style(Node node, String id, Map<String, Object> settings,
            TillLayout layout, double factor, Region pane) {
        // keep the code's own style apart from what earlier passes added; a style the code set
        // since the last pass is taken over into it
        Object shown = node.getProperties().get(OWN_STYLE);
        // The style the code set is found by comparing it with OWN_STYLE, the style this pass set
        // last time.
        String now = node.getStyle() == null ? "" : node.getStyle();
        if (shown == null) {
            node.getProperties().put(CODE_STYLE, now);
        } else if (!shown.equals(now)) {
            String code = (String) node.getProperties().get(CODE_STYLE);
            node.getProperties().put(CODE_STYLE,
                    now.startsWith((String) shown) ? code + now.substring(((String) shown).length()) : now);
        }
        StringBuilder own = new StringBuilder(
                (String) node.getProperties().get(CODE_STYLE));
        if (settings.get(key(id, SIZE)) instanceof Number size) {
            own.append(" -fx-font-size: ").append(px(size.doubleValue() * factor)).append(';');
        }
        if (settings.get(key(id, BOLD)) instanceof Boolean bold) {
            own.append(" -fx-font-weight: ").append(bold ? "bold" : "normal").append(';');
        }
        String colour = colour(layout, settings.get(key(id, COLOUR)));
        if (colour != null) {
            own.append(" -fx-text-fill: ").append(colour).append(';');
        }
        String ground = colour(layout, settings.get(key(id, GROUND)));
        if (ground != null) {
            own.append(" -fx-background-color: ").append(ground).append(';');
        }
        Double width = TillWindowShares.resolved(settings, key(id, WIDTH),
                pane == null ? 0 : pane.getWidth());
        Double height = TillWindowShares.resolved(settings, key(id, HEIGHT),
                pane == null ? 0 : pane.getHeight());
        double fontSize = settings.get(key(id, SIZE)) instanceof Number size
                ? size.doubleValue() * factor : -1;
        // A width is widened where the node's words need more room at the font size, and stays -1
        // when no width is set.
        double across = width != null && width > 0 ? TillWindowWords.leastWidth(node, width * factor, fontSize) : -1;
        // Called even with no width, so words wrapped by an earlier pass can be unwrapped.
        TillWindowWords.wrapIfNarrow(node, across, fontSize);
        if (across > 0) {
            // min, pref and max alike, so the layout cannot stretch or squeeze it
            String w = px(across);
            own.append(" -fx-min-width: ").append(w).append("; -fx-pref-width: ").append(w)
                    .append("; -fx-max-width: ").append(w).append(';');
        }
        if (height != null && height > 0) {
            String h = px(TillWindowWords.leastHeight(node, height * factor, across, fontSize));
            own.append(" -fx-min-height: ").append(h).append("; -fx-pref-height: ").append(h)
                    .append("; -fx-max-height: ").append(h).append(';');
        }
        // in a grid, the alignment is set when asked for and reset once a pass had set it
        String align = settings.get(key(id, ALIGN)) instanceof String alignValue && ALIGNS.contains(alignValue)
                ? alignValue : null;
        if (node.getParent() instanceof GridPane
                && (align != null || node.getProperties().containsKey(ALIGNED))) {
            // A null alignment clears the grid constraint; ALIGNED keeps a pass from clearing one
            // set by the code itself.
            GridPane.setHalignment(node, align == null ? null
                    : "left".equals(align) ? HPos.LEFT : "right".equals(align) ? HPos.RIGHT : HPos.CENTER);
            if (align == null) {
                node.getProperties().remove(ALIGNED);
            } else {
                node.getProperties().put(ALIGNED, Boolean.TRUE);
            }
        }
        // Only labelled and text controls take -fx-alignment here.
        if (align != null && (node instanceof Labeled || node instanceof TextInputControl)) {
            own.append(" -fx-alignment: ")
                    .append("left".equals(align) ? "center-left" : "right".equals(align) ? "center-right" : "center")
                    .append(';');
        }
        String style = own.toString().strip();
        // The style is set only when it has changed, so no needless restyle takes place.
        if (!style.equals(node.getStyle())) {
            node.setStyle(style);
        }
        node.getProperties().put(OWN_STYLE, style);
    }

    /**
     * The CSS for a valid colour setting, resolved through the layout when there is one;
     * {@code null} for anything else.
     */
    private static String colour(TillLayout layout, Object value) {
        // An invalid or missing colour adds no rule, so the code style's colour stands.
        return value instanceof String text && ColourRef.isValid(text)
                ? layout == null ? text : layout.css(ColourRef.parse(text)) : null;
    }

    private static double clamp(double share) {
        return Math.max(0, Math.min(1, share));
    }

    private static String px(double value) {
        // Locale.ROOT keeps a dot as the decimal mark, which CSS needs: 12.0px, not 12,0px.
        return String.format(Locale.ROOT, "%.1fpx", value);
    }
}
