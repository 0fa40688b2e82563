/*
 * Turns a till window's look settings (a TillLayout) into a generated CSS sheet plus node
 * adjustments for dialogs and windows opened from the till, and works out the rectangle such a
 * window should occupy. PROPS and KEYBOARD_PROPS catalogue every key with its kind, fallback and
 * range; value, colour, number, flag and text read a layout's own entry and fall back to that
 * catalogue. style resolves the per-window view, scales it, marks the root, swaps in a fresh
 * data-URL sheet recorded under a property, then runs the width, text and part passes in a fixed
 * order. install styles each new window owned by the till or by an already styled window, so the
 * recorded sheet property also serves as the "styled" marker. windowRect places a window either by
 * a size share or by explicit placement keys, and set keeps those two modes mutually exclusive.
 */
package bg.market.desktop.ui.till;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.animation.PauseTransition;
import javafx.collections.ListChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class TillWindowLook {

    /**
     * mark adds this class to the root and to an inner dialog pane, and every selector emitted by
     * css is scoped under it, so the generated sheet only reaches marked nodes.
     */
    public static final String STYLE_CLASS = "till-window";
    /**
     * Style class for menu buttons that carry their arrow in their own text; css zeroes the arrow
     * button's padding and background for them, as sample does with "PLU ▾".
     */
    public static final String ARROW_IN_WORDS = "arrow-in-words";
    /**
     * Property key under which the current sheet URL is stored, so a restyle removes the previous
     * sheet instead of stacking another; fromTill also reads its presence on an owner's scene as
     * proof that the owner was styled.
     */
    private static final String SHEET = "till.windowLook.sheet";

    /**
     * Catalogue of window look keys, searched by prop before KEYBOARD_PROPS. windowSize is built
     * directly because size() only takes an int fallback and this one needs 0.5. For windowLeft
     * and windowTop, -1 means "not placed"; for windowWidth and windowHeight, 0 means "take the
     * area's size".
     */
    public static final List<BandSpec.Prop> PROPS = List.of(
        colour("bg", "#FFFFFF", "Фон на прозореца"),
        colour("headerBg", "#F6F8FA", "Фон на заглавието"),
        colour("headerText", "#24292F", "Текст на заглавието"),
        size("headerSize", 15, 9, 36, "Размер на заглавието"),
        size("headerHeight", 0, 0, 200, "Височина на заглавието (px, 0 - колкото текста)"),
        colour("text", "#24292F", "Цвят на надписите"),
        size("labelSize", 14, 9, 36, "Размер на надписите"),
        flag("labelBold", true, "Удебелени надписи"),
        colour("fieldBg", "#FFFFFF", "Фон на полетата"),
        colour("fieldText", "#24292F", "Текст в полетата"),
        colour("fieldBorder", "#D0D7DE", "Кант на полетата"),
        size("fieldSize", 15, 9, 36, "Размер на текста в полетата"),
        size("fieldHeight", 38, 22, 90, "Височина на полетата"),
        colour("buttonBg", "#E8EBEF", "Фон на бутоните"),
        colour("buttonText", "#24292F", "Текст на бутоните"),
        colour("okBg", "#0969DA", "Фон на основния бутон"),
        colour("okText", "#FFFFFF", "Текст на основния бутон"),
        size("buttonSize", 14, 9, 36, "Размер на текста на бутоните"),
        size("buttonHeight", 38, 22, 100, "Височина на бутоните"),
        size("padding", 16, 0, 60, "Отстъп от ръба на прозореца (px)"),
        size("radius", 6, 0, 30, "Заобляне на полета и бутони"),
        new BandSpec.Prop("windowSide", BandSpec.Kind.CHOICE, "left", 0, 0, List.of("left", "right"),
            "Страна на прозорците", false),
        new BandSpec.Prop("windowSize", BandSpec.Kind.NUMBER, 0.5, 0.1, 1, List.of(),
            "Големина (1 - цялата дясна страна, 0,5 - горните бутони)", false),
        size("windowWidth", 0, 0, 3000, "Ширина на прозореца (0 - над бутоните)"),
        size("windowHeight", 0, 0, 2000, "Височина на прозореца (0 - над бутоните)"),
        size("windowLeft", -1, -1, 4000, "Отляво, px от касата (-1 - над бутоните)"),
        size("windowTop", -1, -1, 3000, "Отгоре, px от касата (-1 - над бутоните)"),
        size("fieldWidth", 0, 0, 1200, "Ширина на полетата (0 - както са)")
    );

    /**
     * Groups the PROPS keys under the part names that partOf returns, in a fixed insertion order.
     */
    public static final Map<String, List<String>> PARTS = parts();

    /**
     * Display names for the same part keys used by PARTS and partOf.
     */
    public static final Map<String, String> PART_NAMES = Map.of("window", "Прозорец", "header",
        "Заглавие", "labels", "Надписи", "fields", "Полета", "buttons", "Бутони", "ok",
        "Основен бутон");

    public static final String SIZE = "windowSize";
    public static final String SIDE = "windowSide";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";

    /**
     * LinkedHashMap keeps the part order from window through ok; the unmodifiable wrapper stops
     * callers from changing the shared map.
     */
    private static Map<String, List<String>> parts() {
        var parts = new LinkedHashMap<String, List<String>>();
        parts.put("window", List.of("bg", "padding", "windowSide", "windowSize", "windowWidth",
            "windowHeight", "windowLeft", "windowTop", "radius"));
        parts.put("header", List.of("headerBg", "headerText", "headerSize", "headerHeight"));
        parts.put("labels", List.of("text", "labelSize", "labelBold"));
        parts.put("fields", List.of("fieldBg", "fieldText", "fieldBorder", "fieldSize",
            "fieldHeight", "fieldWidth"));
        parts.put("buttons", List.of("buttonBg", "buttonText", "buttonSize", "buttonHeight"));
        parts.put("ok", List.of("okBg", "okText"));
        return Collections.unmodifiableMap(parts);
    }

    // Walks up from the node; a control found on the way outranks a plain label.
    public static String partOf(Node node) {
        String found = null;
        // The walk goes up to the root unless a header panel is met, and a header panel anywhere
        // above wins at once, even over a button inside it.
        for (var at = node; at != null; at = at.getParent()) {
            if (at.getStyleClass().contains("header-panel")) {
                return "header";
            }
            // Only an empty or "labels" result may be replaced, so the first control nearest the
            // node sticks. For example, a Label inside a default Button gives "labels" first, then
            // "ok" from the button.
            if (found == null || "labels".equals(found)) {
                if (at instanceof Button pushed) {
                    found = pushed.isDefaultButton() ? "ok" : "buttons";
                } else if (at instanceof MenuButton) {
                    found = "buttons";
                } else if (at instanceof TextInputControl || at instanceof ComboBoxBase<?>) {
                    found = "fields";
                } else if (found == null && (at instanceof Label || at instanceof CheckBox)) {
                    found = "labels";
                }
            }
        }
        // A node with no recognised ancestor belongs to the window itself.
        return found == null ? "window" : found;
    }

    /**
     * Defaults to placement mode rather than size mode.
     */
    public static Rectangle2D windowRect(TillLayout layout, Bounds area, Bounds room) {
        return windowRect(layout, area, room, false);
    }

    /**
     * In size mode the area is used as given, shrunk to the room's size and shifted so it stays
     * inside the room. For example, area x=900 w=600 in a room spanning 0..1280 keeps w=600 and
     * moves x to min(900, 680)=680. Otherwise width, height, left and top come from the layout's
     * keys.
     */
    public static Rectangle2D windowRect(TillLayout layout, Bounds area, Bounds room,
        boolean bySize) {
        if (bySize) {
            var w = room == null ? area.getWidth() : Math.min(area.getWidth(), room.getWidth());
            var h = room == null ? area.getHeight() : Math.min(area.getHeight(), room.getHeight());
            var x = room == null ? area.getMinX() : Math.max(room.getMinX(),
                Math.min(area.getMinX(), room.getMaxX() - w));
            var y = room == null ? area.getMinY() : Math.max(room.getMinY(),
                Math.min(area.getMinY(), room.getMaxY() - h));
            return new Rectangle2D(x, y, w, h);
        }
        // The room's length is passed so that a shared placement can resolve against it; without a
        // room, 0 is passed.
        var width = placeOf(layout, "windowWidth", room == null ? 0 : room.getWidth());
        var height = placeOf(layout, "windowHeight", room == null ? 0 : room.getHeight());
        // A positive width is capped at the room width (2000 in a 1280 room gives 1280); zero
        // falls back to the area's width.
        var w = width > 0 ? Math.min(width, room == null ? width : room.getWidth())
            : area.getWidth();
        var h = height > 0 ? Math.min(height, room == null ? height : room.getHeight())
            : area.getHeight();
        var left = placeOf(layout, "windowLeft", room == null ? 0 : room.getWidth());
        var top = placeOf(layout, "windowTop", room == null ? 0 : room.getHeight());
        // Both left and top must be non-negative and a room must exist; a -1 fallback in either
        // one drops back to positioning from the area.
        var placed = left >= 0 && top >= 0 && room != null;
        // Unplaced windows are centred horizontally over the area and aligned to its top. For
        // example, area minX 640 and width 640 with w 400 gives x = 640 + 120 = 760.
        var x = placed ? room.getMinX() + left : area.getMinX() + (area.getWidth() - w) / 2;
        var y = placed ? room.getMinY() + top : area.getMinY();
        if (room != null) {
            // max is applied after min, so a window wider than the room ends up pinned to the
            // room's left edge rather than its right.
            x = Math.max(room.getMinX(), Math.min(x, room.getMaxX() - w));
            y = Math.max(room.getMinY(), Math.min(y, room.getMaxY() - h));
        }
        return new Rectangle2D(x, y, w, h);
    }

    /**
     * True unless the window has been dragged into explicit placement while not in size mode, or
     * its side resolves to "right".
     */
    public static boolean onLeftHalf(TillLayout layout, String who, String window) {
        var view = TillWindows.view(layout, who, window);
        boolean dragged = !bySize(layout, who, window)
            && view != null && view.windows() != null
            && PLACE.stream().anyMatch(key -> view.windows().get(key) != null);
        // windowSide falls back to "left" through PROPS, and a missing view compares null, so only
        // an explicit "right" moves a window off the left half.
        return !dragged && !RIGHT.equals(view == null ? null : value(view, "windowSide"));
    }

    /**
     * The width is floored, so a 1281px room gives a 640px half.
     */
    public static Rectangle2D leftHalf(Bounds room) {
        return new Rectangle2D(room.getMinX(), room.getMinY(), Math.floor(room.getWidth() / 2),
            room.getHeight());
    }

    /**
     * The explicit placement keys: set clears them, along with their share companions, when
     * windowSize is set, and bySize and onLeftHalf check them.
     */
    public static final List<String> PLACE =
        List.of("windowWidth", "windowHeight", "windowLeft", "windowTop");

    /**
     * When the window has any entry of its own, either a size or a placement key, that window's
     * own windowSize alone decides. Otherwise the layout-wide windowSize decides. For example, an
     * own windowLeft plus a global windowSize gives false.
     */
    public static boolean bySize(TillLayout layout, String who, String window) {
        if (layout == null || layout.windows() == null) {
            return false;
        }
        var own = TillWindows.own(layout, who, window, SIZE) != null
            || PLACE.stream().anyMatch(key -> TillWindows.own(layout, who, window, key) != null);
        return own ? TillWindows.own(layout, who, window, SIZE) != null
            : layout.windows().get(SIZE) != null;
    }

    // Size and explicit placement exclude each other: setting one clears the other.
    public static TillLayout set(TillLayout layout, String who, String window, String key,
        Object value) {
        var set = TillWindows.set(layout, who, window, key, value);
        // Clearing a key never touches its counterpart, so removing a size does not bring back an
        // earlier placement.
        if (value == null) {
            return set;
        }
        if (SIZE.equals(key)) {
            // The new size is written first, then each placement key is cleared together with its
            // "share:" and "share:…@" entries, so no stale shared placement can win later in
            // placeOf.
            for (var place : PLACE) {
                set = TillWindows.set(set, who, window, place, null);
                set = TillWindows.set(set, who, window, "share:" + place, null);
                set = TillWindows.set(set, who, window, "share:" + place + "@", null);
            }
        } else if (PLACE.contains(key)) {
            // Any explicit placement drops the window's size share.
            set = TillWindows.set(set, who, window, SIZE, null);
        }
        return set;
    }

    /**
     * Choices for kb.layout; letters treats any name outside this list as the first one.
     */
    public static final List<String> KEYBOARDS = List.of("traditional", "phonetic", "bds", "en");

    public static final Map<String, String> KEYBOARD_NAMES = Map.of(
        "traditional", "БГ традиционна фонетична",
        "phonetic", "БГ фонетична (БДС 5237:2006)",
        "bds", "БГ БДС (машинописна)",
        "en", "Английска (EN)");

    /**
     * Choices for kb.span.
     */
    public static final List<String> SPANS = List.of("window", "screen");

    public static final Map<String, String> CHOICE_NAMES = choiceNames();

    /**
     * Merges the keyboard names with the span and side names; Map.copyOf returns an immutable map
     * that does not keep insertion order.
     */
    private static Map<String, String> choiceNames() {
        var names = new LinkedHashMap<String, String>(KEYBOARD_NAMES);
        names.put("window", "Под прозореца (както досега)");
        names.put("screen", "На целия екран");
        names.put("left", "Цялата лява половина");
        names.put("right", "Дясната страна (Големина)");
        return Map.copyOf(names);
    }

    /**
     * Returns three rows of key letters; a null or unrecognised layout name gets the default rows.
     */
    public static String[] letters(String layout) {
        return switch (layout == null ? "traditional" : layout) {
            case "phonetic" ->
                new String[] {"ЧШЕРТЪУИОПЯЩ", "АСДФГХЙКЛЮ", "ЗЖЦВБНМЬ"};
            case "bds" -> new String[] {"УЕИШЩКСДЗЦ", "ЬЯАОЖГТНВМЧ", "ЮЙЪФХПРЛБ"};
            case "en" -> new String[] {"QWERTYUIOP/@", "ASDFGHJKL&\"", "ZXCVBNM"};
            default -> new String[] {"ЯВЕРТЪУИОПШЩ", "АСДФГХЙКЛЧЮ", "ЗЬЦЖБНМ"};
        };
    }

    /**
     * The TEXT entries take a max of 12 through text(); all other entries follow the same helpers
     * as PROPS.
     */
    public static final List<BandSpec.Prop> KEYBOARD_PROPS = List.of(
        new BandSpec.Prop("kb.layout", BandSpec.Kind.CHOICE, "traditional", 0, 0, KEYBOARDS,
            "Подредба на буквите", false),
        new BandSpec.Prop("kb.span", BandSpec.Kind.CHOICE, "window", 0, 0, SPANS,
            "Дължина на клавиатурата", false),
        size("kb.width", 0, 0, 3000, "Ширина на клавиатурата (0 - колкото прозореца)"),
        size("kb.keyHeight", 0, 0, 200, "Размер на клавиш - квадрат (px, 0 - по ширината)"),
        size("kb.gap", 4, 0, 30, "Разстояние между клавишите"),
        size("kb.fontSize", 0, 0, 60, "Размер на буквите (0 - по клавишите)"),
        size("kb.radius", 5, 0, 30, "Заобляне на клавишите"),
        colour("kb.bg", "#2B2F36", "Фон на клавиатурата"),
        colour("kb.keyBg", "#EEF0F3", "Фон на буквите"),
        colour("kb.keyText", "#1F2328", "Цвят на буквите"),
        colour("kb.controlBg", "#5A6270", "Фон на служебните клавиши"),
        colour("kb.controlText", "#FFFFFF", "Текст на служебните клавиши"),
        text("kb.cap.enter", "Enter", "Надпис: Enter"),
        text("kb.cap.space", "Интервал", "Надпис: интервал"),
        text("kb.cap.back", "⌫", "Надпис: назад"),
        text("kb.cap.shift", "⇧", "Надпис: главни/малки"),
        text("kb.cap.left", "◀", "Надпис: наляво"),
        text("kb.cap.right", "▶", "Надпис: надясно"),
        text("kb.cap.hide", "Скрий", "Надпис: скрий"),
        text("kb.cap.latin", "EN", "Надпис: към латиница"),
        text("kb.cap.cyrillic", "БГ", "Надпис: към кирилица")
    );

    /**
     * True as soon as the layout holds any "kb."-prefixed key at its top level.
     */
    public static boolean keyboardSet(TillLayout layout) {
        return layout != null && layout.windows() != null
            && layout.windows().keySet().stream().anyMatch(key -> key.startsWith("kb."));
    }

    /**
     * A non-string or blank value falls back to the catalogue; the key must be catalogued, because
     * the fallback is read from prop(key).
     */
    public static String text(TillLayout layout, String key) {
        var value = value(layout, key);
        return value instanceof String text && !text.isBlank() ? text
            : String.valueOf(prop(key).fallback());
    }

    private TillWindowLook() {}

    /**
     * The layout's own entry wins; an uncatalogued key with no entry yields null.
     */
    public static Object value(TillLayout layout, String key) {
        var own = layout == null || layout.windows() == null ? null : layout.windows().get(key);
        var prop = prop(key);
        return own != null ? own : prop == null ? null : prop.fallback();
    }

    /**
     * A non-string value, or a string that ColourRef.isValid rejects, is replaced by the catalogue
     * colour.
     */
    public static ColourRef colour(TillLayout layout, String key) {
        var value = value(layout, key);
        return value instanceof String hex && ColourRef.isValid(hex) ? ColourRef.parse(hex)
            : ColourRef.parse((String) prop(key).fallback());
    }

    /**
     * Only a Number counts; any other type (a string "12", for example) gives the catalogue
     * fallback.
     */
    public static double number(TillLayout layout, String key) {
        var value = value(layout, key);
        return value instanceof Number number ? number.doubleValue()
            : ((Number) prop(key).fallback()).doubleValue();
    }

    // A shared placement, when one resolves, wins over the plain number.
    static double placeOf(TillLayout layout, String key, double room) {
        // With a null layout the share lookup is skipped and number returns the catalogue
        // fallback.
        var resolved = layout == null ? null
            : TillWindowShares.resolved(layout.windows(), key, room);
        return resolved != null ? resolved : number(layout, key);
    }

    /**
     * Only a Boolean value counts; otherwise the result is true only when the fallback is
     * Boolean.TRUE.
     */
    public static boolean flag(TillLayout layout, String key) {
        return value(layout, key) instanceof Boolean on ? on
            : Boolean.TRUE.equals(prop(key).fallback());
    }

    /**
     * Linear search with PROPS ahead of KEYBOARD_PROPS, so the first match wins; an unknown key
     * gives null.
     */
    public static BandSpec.Prop prop(String key) {
        return Stream.concat(PROPS.stream(), KEYBOARD_PROPS.stream())
            .filter(prop -> prop.key().equals(key)).findFirst().orElse(null);
    }

    /**
     * Scene property set on the first remember call so that a scene is catalogued at most once.
     */
    private static final String CATALOGUED = "till.window.catalogued";

    /**
     * Pairs each text colour key with the background colour key listed beside it, such as
     * headerText with headerBg.
     */
    public static final Map<String, String> GROUNDS =
        Map.of("headerText", "headerBg", "text", "bg", "fieldText", "fieldBg", "buttonText",
            "buttonBg", "okText", "okBg");

    public static void style(Scene scene, TillLayout all) {
        if (scene == null || scene.getRoot() == null || all == null) {
            return;
        }
        // The stage title names the window and the root's id names the owner; together they select
        // the per-window view.
        var title = scene.getWindow() instanceof Stage window ? window.getTitle() : null;
        var who = TillWindowFrame.idOf(scene.getRoot());
        // The view is scaled by the factor read from the scene's properties, which fit stores
        // before restyling.
        var layout = TillWindowFit.scaled(TillWindows.view(all, who, title),
            TillWindowFit.factor(scene.getProperties()));
        // Marking comes before the sheet is added so that the scoped selectors match from the
        // first pulse.
        mark(scene.getRoot());
        var sheet = sheet(layout);
        // put returns the previous URL, which is removed so that exactly one generated sheet
        // stays. An unchanged layout encodes to the same URL, which is removed and then added
        // again.
        var was = scene.getProperties().put(SHEET, sheet);
        if (was instanceof String old) {
            scene.getStylesheets().remove(old);
        }
        scene.getStylesheets().add(sheet);
        fieldWidths(scene.getRoot(), layout);
        TillWindowFit.wholeWords(scene.getRoot());
        TillWindowFit.unfold(scene.getRoot());
        TillWindowTexts.apply(scene.getRoot(), layout);
        TillWindowParts.apply(scene.getRoot(), layout, TillWindowFit.factor(scene.getProperties()));
        // Runs last because it calls applyCss and measures buttons with every other change already
        // in place.
        buttonWidths(scene.getRoot());
        remember(scene, who, title);
    }

    public static void fit(Stage stage, TillLayout all) {
        var scene = stage.getScene();
        if (all == null || scene == null || !(scene.getRoot() instanceof Region root)) {
            return;
        }
        // Takes the smaller of the scene and stage sizes so decorations cannot make the fit area
        // larger than the visible content.
        var width = Math.min(scene.getWidth(), stage.getWidth());
        var height = Math.min(scene.getHeight(), stage.getHeight());
        TillWindowFit.fit(root, width, height, factor -> {
            // Stores the chosen factor in the scene's properties and restyles the whole scene with
            // it.
            scene.getProperties().put("till.window.fit", factor);
            style(scene, all);
        });
    }

    private static void remember(Scene scene, String who, String window) {
        var stage = scene.getWindow();
        // Only scenes tied to an owner id or a window title are catalogued.
        var tied = who != null && !who.isBlank() || window != null && !window.isBlank();
        if (stage == null || !tied
            || scene.getProperties().put(CATALOGUED, Boolean.TRUE) != null) {
            return;
        }
        Runnable keep = () -> {
            // The dialog pane is catalogued when there is one, whether it is the root or nested
            // inside it; otherwise the root is used.
            var pane = scene.getRoot() instanceof DialogPane ? scene.getRoot()
                : scene.getRoot().lookup(".dialog-pane");
            TillWindowCatalog.seen(who, window, pane instanceof Parent dialog ? dialog : scene.getRoot());
        };
        // Lets the window settle before it is catalogued.
        var settle = new PauseTransition(Duration.millis(400));
        settle.setOnFinished(settled -> keep.run());
        settle.play();
    }

    static void fieldWidths(Parent root, TillLayout layout) {
        // The fallback 0, or any non-positive width, leaves fields at their own preferred widths.
        double width = number(layout, "fieldWidth");
        if (width <= 0 || root == null) {
            return;
        }
        for (var node : root.lookupAll(".text-field")) {
            if (node instanceof Region field) {
                field.setPrefWidth(width);
            }
        }
    }

    /**
     * Gives every uniform-size button in a bar the width of that bar's widest one. For example,
     * buttons measuring 80 and 120 both become 120. Other buttons are left alone.
     */
    static void buttonWidths(Parent root) {
        if (root == null) {
            return;
        }
        var bars = new ArrayList<List<Button>>();
        for (var node : root.lookupAll(".button-bar")) {
            if (node instanceof ButtonBar bar) {
                var same = bar.getButtons().stream()
                    .filter(button -> button instanceof Button
                        && ButtonBar.isButtonUniformSize(button))
                    .map(Button.class::cast).toList();
                // Resetting to the computed size (-1) first lets a button shrink again when the
                // new sheet uses smaller text.
                same.forEach(button -> button.setPrefWidth(-1));
                bars.add(same);
            }
        }
        if (bars.isEmpty()) {
            return;
        }
        // One CSS pass over the whole root makes the preferred widths reflect the sheet just
        // installed.
        root.applyCss();
        for (var same : bars) {
            double widest = same.stream().mapToDouble(button -> button.prefWidth(-1)).max()
                .orElse(0);
            // An empty bar has a widest of 0 and is skipped.
            if (widest > 0) {
                same.forEach(button -> button.setPrefWidth(widest));
            }
        }
    }

    /**
     * The same pipeline for a node that does not own its scene: there is no view lookup, no unfold
     * and no cataloguing, and the sheet is tracked in the node's own properties.
     */
    public static void style(Parent node, TillLayout look) {
        if (node == null || look == null) {
            return;
        }
        var layout = TillWindowFit.scaled(look, TillWindowFit.factor(node.getProperties()));
        mark(node);
        var sheet = sheet(layout);
        var was = node.getProperties().put(SHEET, sheet);
        if (was instanceof String old) {
            node.getStylesheets().remove(old);
        }
        node.getStylesheets().add(sheet);
        fieldWidths(node, layout);
        TillWindowFit.wholeWords(node);
        TillWindowTexts.apply(node, layout);
        TillWindowParts.apply(node, layout, TillWindowFit.factor(node.getProperties()));
        buttonWidths(node);
    }

    public static Runnable install(Supplier<Window> till, BooleanSupplier ready,
        Supplier<TillLayout> layout) {
        // The suppliers are read at each event, so the current till, readiness and layout apply;
        // windows already open before install are never visited.
        ListChangeListener<Window> styler = change -> {
            while (change.next()) {
                for (var added : change.getAddedSubList()) {
                    if (fromTill(added, till.get()) && ready.getAsBoolean()) {
                        // A window without a scene reaches style as null and is skipped there.
                        style(added.getScene(), layout.get());
                    }
                }
            }
        };
        Window.getWindows().addListener(styler);
        // The returned Runnable detaches this exact listener.
        return () -> Window.getWindows().removeListener(styler);
    }

    static boolean fromTill(Window window, Window till) {
        // Popups never count, and only a Stage's owner is considered.
        if (till == null || window == null || window instanceof PopupWindow) {
            return false;
        }
        Window owner = window instanceof Stage stage ? stage.getOwner() : null;
        if (owner == till) {
            return true;
        }
        // Windows owned by an already styled window count as the till's too.
        return owner != null && owner.getScene() != null
            && owner.getScene().getProperties().containsKey(SHEET);
    }

    /**
     * Builds a detached new-article dialog for previewing the look; its inputs are made
     * non-focus-traversable so the preview does not take focus.
     */
    public static DialogPane sample() {
        var dialog = new DialogPane();
        var header = new VBox(6,
            TillWindowFrame.bar("Нов артикул", () -> {}));
        header.getStyleClass().add("header-panel");
        dialog.setHeader(header);
        dialog.getButtonTypes().addAll(
            new ButtonType("Създай и маркирай", ButtonBar.ButtonData.OK_DONE),
            new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE));
        var barcode = sampleField("баркод (по желание)", 300);
        var plu = sampleField("PLU", 90);
        // The PLU field is limited to 5 digits, as in the real form.
        TillWindowFit.keepDigits(plu, 5);
        var pluMenu = new MenuButton("PLU ▾");
        pluMenu.getStyleClass().add(ARROW_IN_WORDS);
        var vat = new ComboBox<String>();
        vat.getItems().add("Стандартна ставка 20% (20 %)");
        vat.setValue("Стандартна ставка 20% (20 %)");
        vat.setMaxWidth(Double.MAX_VALUE);
        var name = sampleField("напр. БОЗА 1 Л", 300);
        var price = sampleField("0,00", 300);
        dialog.setContent(TillNewArticleForm.content(barcode, plu, pluMenu, name, price, vat,
            new CheckBox("Продава се на тегло (цената е за 1 кг)"),
            new Label()));
        for (var node : List.of(barcode, plu, pluMenu, vat, name, price)) {
            node.setFocusTraversable(false);
        }
        return dialog;
    }

    private static TextField sampleField(String prompt, double width) {
        var field = new TextField();
        field.setPromptText(prompt);
        field.setPrefWidth(width);
        field.setFocusTraversable(false);
        return field;
    }

    private static void mark(Parent root) {
        if (!root.getStyleClass().contains(STYLE_CLASS)) {
            root.getStyleClass().add(STYLE_CLASS);
        }
        // A root that is not itself a dialog pane also marks its inner .dialog-pane, so the
        // direct-child selectors for content, the button bar and the header match there.
        var pane = root instanceof DialogPane ? null : root.lookup(".dialog-pane");
        if (pane instanceof Parent dialog && !dialog.getStyleClass().contains(STYLE_CLASS)) {
            dialog.getStyleClass().add(STYLE_CLASS);
        }
    }

    /**
     * Embedding the CSS as a base64 data URL means no file is needed; UTF-8 carries any non-ASCII
     * text through the encoding.
     */
    private static String sheet(TillLayout layout) {
        return "data:text/css;base64," + Base64.getEncoder()
            .encodeToString(css(layout).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The ">" rules reach only direct children of a marked node. Fields are drawn as two
     * background layers: the border colour at inset 0 and the field colour at inset 1. On focus
     * the outer layer takes okBg and the inset grows to 2, giving a thicker ring.
     */
    public static String css(TillLayout layout) {
        var radius = px(number(layout, "radius"));
        var fieldHeight = px(number(layout, "fieldHeight"));
        var buttonHeight = px(number(layout, "buttonHeight"));
        var okBg = c(layout, "okBg");
        var fieldBg = c(layout, "fieldBg");
        var pad = px(number(layout, "padding"));
        // Vertical padding that centres the text inside the configured height. With the defaults
        // (38 high, size 15) this gives 7.875px.
        var fieldInside = px(inside(number(layout, "fieldHeight"), number(layout, "fieldSize")));
        var buttonInside = px(inside(number(layout, "buttonHeight"), number(layout, "buttonSize")));
        return ".till-window { -fx-background-color: " + c(layout, "bg") + "; }\n"
            + ".till-window > .content { -fx-background-color: transparent; -fx-padding: 12 " + pad
            + " 8 " + pad + "; }\n" + ".till-window > .button-bar { -fx-padding: 4 " + pad + " 12 "
            + pad + "; }\n" + ".till-window .label, .till-window .check-box," + " .till-window"
            + " .radio-button { -fx-text-fill: " + c(layout, "text") + "; -fx-font-size: "
            + px(number(layout, "labelSize")) + "; -fx-font-weight: "
            + (flag(layout, "labelBold") ? "bold" : "normal") + "; }\n"
            + ".till-window > .header-panel { -fx-background-color: " + c(layout, "headerBg")
            + "; -fx-padding: 8 " + pad + " 8 " + pad + ";"
            + (number(layout, "headerHeight") > 0
                ? " -fx-min-height: " + px(number(layout, "headerHeight"))
                    + "; -fx-pref-height: " + px(number(layout, "headerHeight")) + ";"
                : "")
            + " }\n"
            + ".till-window > .header-panel .label { -fx-text-fill: "
            + c(layout, "headerText") + "; -fx-font-size: " + px(number(layout, "headerSize")) + ";"
            + " -fx-font-weight: bold; }\n"
            + ".till-window .text-field, .till-window .password-field,"
            + " .till-window .combo-box, .till-window .date-picker { -fx-font-size: "
            + px(number(layout, "fieldSize")) + "; -fx-pref-height: " + fieldHeight
            + "; -fx-min-height: " + fieldHeight + "; -fx-background-color: "
            + c(layout, "fieldBorder") + ", " + fieldBg + "; -fx-background-insets: 0, 1;"
            + " -fx-background-radius: " + radius + ", " + radius + "; -fx-text-fill: "
            + c(layout, "fieldText") + "; }\n"
            + ".till-window .text-field, .till-window .password-field,"
            + " .till-window .combo-box > .list-cell { -fx-padding: " + fieldInside + " 12 "
            + fieldInside + " 12; }\n" + ".till-window .text-field:focused,"
            + " .till-window .combo-box:focused { -fx-background-color: " + okBg + ", " + fieldBg
            + "; -fx-background-insets: 0, 2; }\n" + ".till-window .combo-box .list-cell"
            + " { -fx-text-fill: " + c(layout, "fieldText") + "; -fx-background-color: transparent;"
            + " }\n"
            + ".till-window .text-area { -fx-font-size: " + px(number(layout, "fieldSize")) + "; }\n"
            + ".till-window .button, .till-window .menu-button,"
            + " .till-window .toggle-button { -fx-font-size: " + px(number(layout, "buttonSize"))
            + "; -fx-pref-height: " + buttonHeight + "; -fx-min-height: " + buttonHeight
            + "; -fx-background-color: " + c(layout, "buttonBg") + "; -fx-text-fill: "
            + c(layout, "buttonText") + "; -fx-background-radius: " + radius
            + "; -fx-border-color: transparent; -fx-padding: 0 14 0 14; }\n"
            + ".till-window .menu-button > .label { -fx-text-fill: "
            + c(layout, "buttonText") + "; -fx-font-size: " + px(number(layout, "buttonSize"))
            + "; -fx-padding: " + buttonInside + " 12 " + buttonInside + " 12; }\n"
            + ".till-window .menu-button > .arrow-button"
            + " { -fx-padding: " + buttonInside + " 12 " + buttonInside + " 0; }\n"
            + ".till-window ." + ARROW_IN_WORDS + " > .arrow-button { -fx-padding: 0; }\n"
            + ".till-window ." + ARROW_IN_WORDS
            + " > .arrow-button > .arrow { -fx-padding: 0; -fx-background-color: transparent; }\n"
            + ".till-window .button:default { -fx-background-color: " + okBg + "; -fx-text-fill: "
            + c(layout, "okText") + "; }\n"
            + ".till-window .button:hover, .till-window .menu-button:hover { -fx-opacity: 0.88; }\n"
            + ".till-window .button:pressed { -fx-opacity: 0.75; }\n"
            + ".till-window > .header-panel .till-close { -fx-background-color: transparent; -fx-text-fill: "
            + c(layout, "headerText") + "; -fx-font-size: " + px(number(layout, "headerSize"))
            + "; -fx-padding: 0 6 0 6; -fx-pref-height: -1; -fx-min-height: 0; }\n";
    }

    private static String c(TillLayout layout, String key) {
        // Colour formatting is delegated to the layout, after colour has already replaced invalid
        // values with fallbacks.
        return layout.css(colour(layout, key));
    }

    private static String px(double size) {
        // Locale.ROOT keeps a decimal point in every locale; for example, 14 becomes "14.0px",
        // never "14,0px", which CSS would reject.
        return String.format(Locale.ROOT, "%.1fpx", size);
    }

    // Vertical padding that centres a line of the given font size, capped at 8px.
    static double inside(double height, double font) {
        // The line height is taken as 1.35 times the font plus 2px. Height 38 with font 15 gives
        // (38 - 22.25) / 2 = 7.875; height 22 gives 0, and height 90 is capped at 8.
        double leading = font * 1.35 + 2;
        return Math.max(0, Math.min(8, (height - leading) / 2));
    }

    private static BandSpec.Prop colour(String key, String fallback, String hint) {
        // Colour entries have no range, so min and max stay 0.
        return new BandSpec.Prop(key, BandSpec.Kind.COLOUR, fallback, 0, 0, List.of(), hint,
            false);
    }

    private static BandSpec.Prop size(String key, int fallback, double min, double max,
        String hint) {
        // The int fallback is boxed as an Integer, which number() reads through Number.
        return new BandSpec.Prop(key, BandSpec.Kind.NUMBER, fallback, min, max, List.of(), hint,
            false);
    }

    private static BandSpec.Prop text(String key, String fallback, String hint) {
        // Every text entry shares the same 0 to 12 range.
        return new BandSpec.Prop(key, BandSpec.Kind.TEXT, fallback, 0, 12, List.of(), hint,
            false);
    }

    private static BandSpec.Prop flag(String key, boolean fallback, String hint) {
        // Flag entries keep a boolean fallback, which flag() compares with Boolean.TRUE.
        return new BandSpec.Prop(key, BandSpec.Kind.FLAG, fallback, 0, 0, List.of(), hint, false);
    }
}
