package bg.market.desktop.ui;

import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillWindowLook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * <p>An on-screen keyboard for a touch till: a popup under a window that
 * holds an editable field, under the till window itself, or keys embedded
 * in another window.</p>
 *
 * <p>It switches between cyrillic and latin letters and has a row of
 * digits. The layout's {@code kb.*} settings style it when they are set;
 * otherwise the built-in look is used.</p>
 */
public final class TillKeyboard {

    static final String BACK = "⌫", ENTER = "Enter", SHIFT = "⇧",
            SPACE = "Интервал", LEFT = "◀", RIGHT = "▶", HIDE = "Скрий",
            TO_LATIN = "EN", TO_CYRILLIC = "БГ";
    private static final Set<String> CONTROL = Set.of(BACK, ENTER, SHIFT,
            SPACE, LEFT, RIGHT, HIDE, TO_LATIN, TO_CYRILLIC);
    /** The least band height under a window; below it the keyboard starts
     *  at the middle of the till window instead. */
    static final double LEAST_HEIGHT = 180;
    static final String DIGITS = "1234567890";
    static final String[] CYRILLIC = {"ЯВЕРТЪУИОПШЩ", "АСДФГХЙКЛЧЮ", "ЗЬЦЖБНМ"};
    static final String[] LATIN = {"QWERTYUIOP/@", "ASDFGHJKL&\"", "ZXCVBNM"};

    /** Supplies the layout that styles keyboards opened without one. */
    private static Supplier<TillLayout> look = () -> null;

    static Runnable lookFrom(java.util.function.Supplier<TillLayout> layout) {
        Supplier<TillLayout> mine = layout == null ? () -> null : layout;
        look = mine;
        // Identity: only clears the supplier while it is still this one.
        return () -> { if (look == mine) look = () -> null; };
    }

    private final Window owner;
    private final Popup popup = new Popup();
    private final VBox rows = new VBox(4);
    private final TillLayout layout;
    private final boolean styled;
    private boolean cyrillic = true;
    private boolean upper = true;
    private Runnable enter, hider;
    /** Padding around the keys, both sides together. */
    static final double PAD = 12;
    static final int ROWS = 5;
    /** One key's side in pixels. */
    private double side;

    /** Property key of a button's base style, before sizing is added. */
    private static final String OWN_STYLE = "till.keyboard.style";
    /** Property key of a row's key widths, in key units. */
    private static final String WEIGHTS = "kb.weights";

    private TillKeyboard(Window owner) {
        this(owner, look.get());
    }

    private TillKeyboard(Window owner, TillLayout layout) {
        this.owner = owner;
        this.layout = layout;
        this.styled = TillWindowLook.keyboardSet(layout);
        // Any kb.layout other than "en" starts in cyrillic, including the default "traditional".
        this.cyrillic = !"en".equals(choice());
        rows.setPadding(new Insets(6));
        rows.setSpacing(gap());
        rows.setStyle("-fx-background-color: " + ground()
                + "; -fx-background-radius: 6;");
        popup.getContent().add(rows);
        // Autohide, escape and autofix are off so the keyboard stays where it is placed while keys
        // take clicks.
        popup.setAutoHide(false);
        popup.setHideOnEscape(false);
        popup.setAutoFix(false);
        build();
    }

    /**
     * <p>Shows a keyboard for every stage that opens from the till window
     * while the till is shown and the keyboard is wanted.</p>
     *
     * @param till          the till window
     * @param shown         false while the till screen is not there
     * @param whetherWanted asked per opened window
     * @return removes the listener
     */
    static Runnable install(Supplier<Window> till, BooleanSupplier shown,
            BooleanSupplier whetherWanted) {
        ListChangeListener<Window> open = change -> {
            while (change.next()) {
                for (Window addition : change.getAddedSubList()) {
                    // Looked up per window: the till window can change.
                    var mine = till.get();
                    if (addition instanceof Stage stage
                            && mine != null
                            && TillWindowPlacer.opensFromTill(
                            stage, mine)
                            && shown.getAsBoolean()
                            && whetherWanted.getAsBoolean()) {
                        // Deferred so the new stage has shown and has its scene before the
                        // keyboard checks it for a field.
                        Platform.runLater(
                                () -> TillKeyboardCall.under(stage, mine));
                    }
                }
            }
        };
        Window.getWindows().addListener(open);
        return () -> Window.getWindows().removeListener(open);
    }

    static TillKeyboard under(Stage window, Window till) {
        // Windows that are hidden, have no scene or hold no visible editable field get no
        // keyboard, and the call returns null.
        if (!window.isShowing() || window.getScene() == null
                || !hasField(window.getScene().getRoot())) {
            return null;
        }
        TillKeyboard keyboard = new TillKeyboard(window);
        // A window on the left gets the till's right half; any other the
        // band under its visible part.
        var slot = new java.util.function.Supplier<Rectangle2D>() {
            public Rectangle2D get() {
                return TillWindowPlacer.onLeft(window)
                        ? rightHalf(till)
                        : keyboard.spanned(
                        belowSeen(window, till), till);
            }
        };
        // Follows the window and the till as they move or resize.
        var follow = (InvalidationListener) event ->
                keyboard.place(slot.get());
        // Without a till only the window's own position and size are followed.
        var followed = till == null
                ? List.of(window.xProperty(), window.yProperty(),
                window.widthProperty(), window.heightProperty())
                : List.of(window.xProperty(), window.yProperty(),
                window.widthProperty(), window.heightProperty(),
                till.xProperty(), till.yProperty(),
                till.widthProperty(), till.heightProperty());
        followed.forEach(p -> p.addListener(follow));
        // Listeners are removed once the popup hides, so a closed keyboard no longer follows the
        // windows.
        keyboard.popup.setOnHidden(e -> followed.forEach(
                p -> p.removeListener(follow)));
        keyboard.show(slot.get());
        return keyboard;
    }

    /**
     * <p>The band under the right half of the till area, or under the whole
     * till window when its area is unknown.</p>
     */
    static Rectangle2D rightHalf(Window till) {
        Bounds area = TillWindowPlacer.tillArea(till);
        if (area == null) {
            return below(till.getX(), till.getY(),
                    till.getWidth(), till);
        }
        double half = Math.floor(area.getWidth() / 2);
        return below(area.getMinX() + half, area.getMinY(),
                area.getWidth() - half, till);
    }

    /**
     * <p>The band under the visible part of the window.</p>
     */
    static Rectangle2D belowSeen(Window window, Window till) {
        Rectangle2D seen = TillWindowPlacer.seen(window);
        return below(seen.getMinX(), seen.getMaxY(),
                seen.getWidth(), till);
    }

    /**
     * <p>A keyboard under the till window, or under the given bounds when
     * there are any.</p>
     */
    static TillKeyboard forTill(Window till, Bounds seen) {
        TillKeyboard keyboard = new TillKeyboard(till);
        keyboard.show(keyboard.spanned(seen == null
                ? below(till.getX(), till.getY() + till.getHeight(),
                till.getWidth(), till)
                : below(seen.getMinX(), seen.getMaxY(),
                seen.getWidth(), till), till));
        return keyboard;
    }

    /**
     * <p>The one keyboard of the till window, shown and hidden by a
     * toggle.</p>
     */
    static final class OnTill {

        private TillKeyboard tillKeyboard;

        void toggle(Supplier<Window> till,
                Supplier<Bounds> seen) {
            // Read before hide(), which clears it; a second toggle closes the keyboard instead of
            // opening a new one.
            boolean shown = tillKeyboard != null
                    && tillKeyboard.isShowing();
            hide();
            Window window = till.get();
            if (!shown && window != null) {
                tillKeyboard = forTill(window, seen.get());
            }
        }

        void hide() {
            if (tillKeyboard != null) {
                tillKeyboard.hide();
                tillKeyboard = null;
            }
        }
    }

    /**
     * <p>Keys without a popup, to be embedded in a window. Enter and hiding
     * go to the given callbacks.</p>
     */
    static TillKeyboard inside(Window window,
            TillLayout layout, Runnable enter, Runnable hide) {
        TillKeyboard keyboard = new TillKeyboard(window, layout);
        // The popup is emptied so the rows can be placed in another window; a node has only one
        // parent.
        keyboard.popup.getContent().clear();
        keyboard.enter = enter;
        keyboard.hider = hide;
        return keyboard;
    }

    Region keys() {
        return rows;
    }

    /**
     * <p>Sizes the keys to fit the given width and height, no larger than
     * {@code kb.keyHeight} when the look sets one.</p>
     */
    void fitInto(double width, double height) {
        double gap = gap();
        double across = units(), most = mostKeys();
        // The width limit takes the most keys' gaps but the widest row's units, so a wide row with
        // few keys still fits. Example: width 700, gap 4, 13 keys, 13.5 units: (700 - 12 - 48) /
        // 13.5 gives about 47.4, floored to 47.
        double side = Math.min((width - PAD - (most - 1) * gap) / across,
                (height - PAD - (ROWS - 1) * gap) / ROWS);
        if (styled && number("kb.keyHeight") > 0) {
            side = Math.min(side, number("kb.keyHeight"));
        }
        // Never below 8 pixels, so a tiny or negative area still gives usable keys; the keyboard
        // may then be larger than the area.
        this.side = Math.max(8, Math.floor(side));
        size(new Rectangle2D(0, 0,
                across * this.side + (most - 1) * gap + PAD,
                ROWS * this.side + (ROWS - 1) * gap + PAD));
    }

    void hide() {
        popup.hide();
    }

    /**
     * @param done run whenever the keyboard hides
     */
    void onHidden(Runnable done) {
        popup.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> done.run());
    }

    boolean isShowing() {
        return popup.isShowing();
    }

    static Rectangle2D below(double x, double top, double width,
            Window till) {
        // From top down to the till's bottom; a band shorter than
        // LEAST_HEIGHT starts at the middle of the till window instead.
        double bottom = bottomOf(till);
        double space = bottom - top;
        // A band below LEAST_HEIGHT is replaced by one from the till's middle. Example: till at y
        // 0 and 800 high, top 700: space 100, so y becomes 400.
        double y = space < LEAST_HEIGHT ? till.getY() + till.getHeight() / 2
                : top;
        // Width and height stay at least 1, since the later fit and screen lookups expect a
        // non-empty rectangle.
        return new Rectangle2D(x, y, Math.max(1, width),
                Math.max(1, bottom - y));
    }

    /**
     * @return the window's bottom, no lower than the bottom of the first
     *         screen it is on
     */
    static double bottomOf(Window window) {
        double bottom = window.getY() + window.getHeight();
        List<javafx.stage.Screen> on = Screen.getScreensForRectangle(
                window.getX(), window.getY(),
                Math.max(1, window.getWidth()),
                Math.max(1, window.getHeight()));
        // With no screen under the window its own bottom is used; otherwise the first screen found
        // caps it.
        return on.isEmpty() ? bottom
                : Math.min(bottom, on.get(0).getBounds().getMaxY());
    }

    /**
     * <p>Keys sized for the given area, for the editor's preview.</p>
     */
    public static Region sample(TillLayout layout,
            double width, double height) {
        TillKeyboard sample = new TillKeyboard(null, layout);
        Rectangle2D room = sample.fit(new Rectangle2D(0, 0,
                Math.max(1, width), Math.max(1, height)));
        sample.size(room);
        sample.popup.getContent().clear();
        return sample.rows;
    }

    /**
     * <p>Sizes the keys for the area and centres the keyboard across it; a
     * keyboard taller than the area ends at the area's bottom.</p>
     *
     * @return the bounds
     */
    Rectangle2D fit(Rectangle2D room) {
        double gap = gap();
        double across = units(), most = mostKeys();
        double width = styled && number("kb.width") > 0
                ? Math.min(number("kb.width"), room.getWidth())
                : room.getWidth();
        // A fixed key height is limited only by the primary screen's width.
        double side;
        // With a fixed key height the area's height is not used at all; a keyboard taller than the
        // area is then moved up so it ends at the area's bottom.
        if (styled && number("kb.keyHeight") > 0) {
            double screen = Screen.getPrimary().getVisualBounds().getWidth();
            double fromScreen = (screen - PAD - (most - 1) * gap) / across;
            side = Math.min(number("kb.keyHeight"), fromScreen);
        } else {
            double height = room.getHeight();
            side = Math.min((width - PAD - (most - 1) * gap) / across,
                    (height - PAD - (ROWS - 1) * gap) / ROWS);
        }
        side = Math.max(8, Math.floor(side));
        this.side = side;
        double w = across * side + (most - 1) * gap + PAD;
        double h = ROWS * side + (ROWS - 1) * gap + PAD;
        // The x is centred even when the keyboard is wider than the area, so it then sticks out on
        // both sides equally.
        double x = room.getMinX() + (room.getWidth() - w) / 2;
        // A keyboard taller than its area keeps its bottom edge on the area's bottom and grows
        // upward, so it never hangs below the till.
        double y = h > room.getHeight()
                ? room.getMaxY() - h : room.getMinY();
        return new Rectangle2D(x, y, Math.max(1, w), Math.max(1, h));
    }

    /**
     * <p>Where {@code kb.span} is {@code "screen"}, widens the area to the
     * till window's full width.</p>
     *
     * @param room the keyboard's area
     * @param till the till window
     * @return the area, widened or as given
     */
    Rectangle2D spanned(Rectangle2D room, Window till) {
        // The spanned area keeps its own top and height and only takes the till's x and width.
        if (till != null && "screen".equals(span())) {
            return new Rectangle2D(till.getX(), room.getMinY(),
                    till.getWidth(), room.getHeight());
        }
        return room;
    }

    private String span() {
        return styled && TillWindowLook.value(layout, "kb.span")
                instanceof String span ? span : "window";
    }

    /** Whether the layout spans the keyboard across the till window. */
    public static boolean acrossTheTill(TillLayout layout) {
        return TillWindowLook.keyboardSet(layout)
                && "screen".equals(
                TillWindowLook.value(layout, "kb.span"));
    }

    private void show(Rectangle2D room) {
        Rectangle2D place = fit(room);
        size(place);
        popup.show(owner, place.getMinX(), place.getMinY());
    }

    /**
     * <p>Refits and moves a showing keyboard to the wanted area; does
     * nothing while it is hidden.</p>
     */
    private void place(Rectangle2D room) {
        // Listeners may still fire after hiding, before they are removed; a hidden popup must not
        // be reshown or moved.
        if (!popup.isShowing()) {
            return;
        }
        Rectangle2D place = fit(room);
        size(place);
        popup.setX(place.getMinX());
        popup.setY(place.getMinY());
    }

    /**
     * <p>Applies the current key side to the keyboard, its rows, columns
     * and buttons, and sizes the captions to fit their keys.</p>
     */
    private void size(Rectangle2D room) {
        rows.setMinSize(room.getWidth(), room.getHeight());
        rows.setPrefSize(room.getWidth(), room.getHeight());
        rows.setMaxSize(room.getWidth(), room.getHeight());
        for (Node row : rows.getChildren()) {
            // Only grid rows carrying their weights are sized; anything else in the box is left as
            // it is.
            if (!(row instanceof GridPane pad)
                    || !(pad.getProperties().get(WEIGHTS) instanceof List<?> w)) {
                continue;
            }
            double gap = gap(), across = 0;
            for (int column = 0; column < w.size()
                    && column < pad.getColumnConstraints().size(); ++column) {
                double weight = ((Number) w.get(column)).doubleValue();
                // A key of weight w covers w sides plus the w - 1 gaps it swallows, so wide keys
                // line up with the narrow ones. Example: weight 1.5, side 40, gap 4 gives 60 + 2 =
                // 62.
                double width = weight * side + (weight - 1) * gap;
                var able = pad.getColumnConstraints().get(column);
                able.setMinWidth(width);
                able.setPrefWidth(width);
                able.setMaxWidth(width);
                across += width;
            }
            // Gaps between columns are added once per pair, matching the grid's hgap.
            across += gap * Math.max(0, w.size() - 1);
            var high = pad.getRowConstraints().get(0);
            high.setMinHeight(side);
            high.setPrefHeight(side);
            high.setMaxHeight(side);
            pad.setMinSize(across, side);
            pad.setPrefSize(across, side);
            pad.setMaxSize(across, side);
        }
        // The look's font size, otherwise one that grows with the keys.
        double font = number("kb.fontSize") > 0 && styled
                ? number("kb.fontSize")
                : Math.max(12, Math.min(30, side * 0.4));
        rows.setStyle("-fx-background-color: " + ground()
                + "; -fx-background-radius: 6;"
                + " -fx-font-size: " + Math.round(font) + "px;");
        // Locale.ROOT keeps a dot as the decimal mark; a comma from another locale would break the
        // CSS.
        String held = String.format(Locale.ROOT,
                " -fx-min-height: %.1fpx; -fx-pref-height: %.1fpx;"
                        + " -fx-max-height: %.1fpx; -fx-font-size: ",
                side, side, side);
        for (Node node : rows.getChildren()) {
            if (!(node instanceof Parent row)) {
                continue;
            }
            List<?> w = row.getProperties().get(WEIGHTS)
                    instanceof List<?> all ? all : List.of();
            for (Node key : row.getChildrenUnmodifiable()) {
                if (!(key instanceof Button button)
                        || !(button.getProperties().get(OWN_STYLE) instanceof String own)) {
                    continue;
                }
                Integer at = GridPane.getColumnIndex(button);
                int column = at == null ? 0 : at;
                double weight = column < w.size()
                        ? ((Number) w.get(column)).doubleValue() : 1;
                double width = weight * side + (weight - 1) * gap();
                // The base style is kept in the button's properties so each resize starts from it
                // and does not pile up height and font rules.
                button.setStyle(own + held
                        + Math.round(fitted(button.getText(),
                        font, width)) + "px;");
            }
        }
    }

    /**
     * <p>Shrinks the font size until the bold caption fits the key's
     * width.</p>
     *
     * @return the given size when it fits, otherwise a smaller one, at
     *         least 6
     */
    static double fitted(String text, double size, double width) {
        var sizer = new Text(
                text == null ? "" : text);
        sizer.setFont(Font.font(Font.getDefault().getFamily(),
                FontWeight.BOLD, size));
        // Six pixels are added for the key's edges, since the buttons have no padding of their
        // own.
        double held = sizer.getLayoutBounds().getWidth()
                + 6;
        if (held <= width) {
            return size;
        }
        // The font shrinks in proportion to the overflow. Example: size 20, width 50, caption 94
        // plus 6 gives floor(20 * 50 / 100) = 10.
        return Math.max(6, Math.floor(size * width / held));
    }


    /** One key's side in pixels. */
    double side() {
        return side;
    }

    /**
     * <p>The container of the keys.</p>
     */
    Region popupContent() {
        return rows;
    }

    /**
     * @return the widest row's width in key units, 12 when there is none
     */
    private double units() {
        double most = 0;
        for (Node row : rows.getChildren()) {
            if (row.getProperties().get(WEIGHTS) instanceof List<?> w) {
                most = Math.max(most, w.stream().mapToDouble(
                        x -> ((Number) x).doubleValue()).sum());
            }
        }
        // Twelve units are used before any row is built, so early sizing has a width to divide by.
        return most > 0 ? most : 12;
    }

    /**
     * @return the most keys in one row, at least 1
     */
    private int mostKeys() {
        int most = 1;
        for (Node row : rows.getChildren()) {
            if (row.getProperties().get(WEIGHTS) instanceof List<?> w) {
                most = Math.max(most, w.size());
            }
        }
        return most;
    }

    private void build() {
        // A styled cyrillic layout comes from the look; its "en" choice
        // falls back to "traditional".
        String[] letters = cyrillic
                ? (styled ? TillWindowLook.letters(
                "en".equals(choice()) ? "traditional" : choice())
                : CYRILLIC)
                : LATIN;
        List<GridPane> grid = new ArrayList<>();
        grid.add(row(keys(DIGITS), key(BACK, 1.5)));
        grid.add(row(keys(letters[0])));
        grid.add(row(keys(letters[1]), key(ENTER, 1.5)));
        List<Key> third = new ArrayList<>();
        third.add(key(SHIFT, 1.5));
        third.addAll(keys(letters[2]));
        // The comma, dot and dash follow the letters in the third row in both alphabets.
        third.addAll(keys(",.-"));
        grid.add(row(third));
        grid.add(row(List.of(key(cyrillic ? TO_LATIN : TO_CYRILLIC, 1.5),
                key(LEFT, 1.0), key(SPACE, 6.0), key(RIGHT, 1.0),
                key(HIDE, 1.5))));
        rows.setAlignment(Pos.TOP_CENTER);
        rows.getChildren().setAll(grid);
        // A keyboard that was sized before sizes its new keys at once.
        if (side > 0) {
            size(new Rectangle2D(0, 0, rows.getPrefWidth(),
                    rows.getPrefHeight()));
        }
    }

    /** A key and how much room it has: control keys span more than one. */
    private record Key(String text, double weight) {
    }

    private static Key key(String text, double weight) {
        return new Key(text, weight);
    }

    /** One key per code point of the string. */
    private static List<Key> keys(String chars) {
        List<Key> keys = new ArrayList<>();
        chars.codePoints().forEach(
                c -> keys.add(key(new String(Character.toChars(c)), 1)));
        return keys;
    }

    private GridPane row(List<Key> keys, Key... more) {
        List<Key> all = new ArrayList<>(keys);
        all.addAll(List.of(more));
        GridPane pad = new GridPane();
        pad.setHgap(gap());
        RowConstraints height = new RowConstraints();
        height.setFillHeight(true);
        pad.getRowConstraints().add(height);
        pad.getProperties().put(WEIGHTS,
                all.stream().map(Key::weight).toList());
        for (int column = 0; column < all.size(); ++column) {
            var width = new ColumnConstraints();
            width.setFillWidth(true);
            pad.getColumnConstraints().add(width);
            pad.add(button(all.get(column).text()), column, 0);
        }
        return pad;
    }

    private Button button(String key) {
        boolean special = CONTROL.contains(key);
        Button button = new Button(special ? caption(key)
                : (upper ? key : key.toLowerCase()));
        // Keys take no focus, so pressing one leaves the focus on the field being typed into.
        button.setFocusTraversable(false);
        button.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        button.setMinSize(0, 0);
        String style;
        if (styled) {
            style = "-fx-font-weight: bold; -fx-padding: 0;"
                    + " -fx-background-radius: " + number("kb.radius")
                    + "; -fx-background-color: "
                    + colour(special ? "kb.controlBg" : "kb.keyBg")
                    + "; -fx-text-fill: "
                    + colour(special ? "kb.controlText" : "kb.keyText")
                    + ";" + (SHIFT.equals(key) && !upper
                    ? " -fx-opacity: 0.7;" : "");
        } else {
            style = "-fx-font-weight: bold; -fx-background-radius: 5;"
                    + " -fx-padding: 0;" + (special
                    ? "-fx-background-color: #5a6270; -fx-text-fill: white;"
                    : "-fx-background-color: #eef0f3;"
                    + " -fx-text-fill: #1f2328;") + (
                    SHIFT.equals(key) && !upper
                            ? "-fx-background-color: #8a93a3;" : "");
        }
        button.getProperties().put(OWN_STYLE, style);
        button.setStyle(style);
        // Each button passes its key string, not its caption, so typing and control handling do
        // not depend on the look's captions.
        button.setOnAction(e -> press(key));
        return button;
    }

    /**
     * @return the look's caption for a control key when styled, the key
     *         itself otherwise
     */
    private String caption(String key) {
        if (!styled) {
            return key;
        }
        String setting = switch (key) {
            case BACK -> "kb.cap.back";
            case ENTER -> "kb.cap.enter";
            case SHIFT -> "kb.cap.shift";
            case SPACE -> "kb.cap.space";
            case LEFT -> "kb.cap.left";
            case RIGHT -> "kb.cap.right";
            case HIDE -> "kb.cap.hide";
            case TO_LATIN -> "kb.cap.latin";
            case TO_CYRILLIC -> "kb.cap.cyrillic";
            default -> null;
        };
        return setting == null ? key
                : TillWindowLook.text(layout, setting);
    }

    private String choice() {
        Object value = TillWindowLook.value(layout, "kb.layout");
        return value instanceof String text ? text : "traditional";
    }

    private double number(String key) {
        return TillWindowLook.number(layout, key);
    }

    private double gap() {
        return styled ? number("kb.gap") : 4;
    }

    private String ground() {
        return styled ? colour("kb.bg") : "#2b2f36";
    }

    private String colour(String key) {
        return layout.css(TillWindowLook.colour(layout, key));
    }

    void press(String key) {
        switch (key) {
            case SHIFT -> {
                // Shift toggles and stays set; it is not reset after one letter.
                upper = !upper;
                build();
            }
            case TO_LATIN, TO_CYRILLIC -> {
                cyrillic = !cyrillic;
                build();
            }
            case HIDE -> {
                if (hider != null) {
                    hider.run();
                } else {
                    hide();
                }
            }
            case ENTER -> {
                if (enter != null) {
                    enter.run();
                } else {
                    // Without an enter callback Enter goes to the focused node of the owner window
                    // as key events.
                    type(owner != null && owner.getScene() != null
                            ? owner.getScene().getFocusOwner() : null,
                            key, upper);
                }
            }
            default -> type(owner != null && owner.getScene() != null
                    ? owner.getScene().getFocusOwner() : null, key, upper);
        }
    }

    /**
     * @param target the focused node of the window the keyboard belongs to
     * @param key    the pressed key
     * @param upper  whether the keyboard types upper case
     */
    static void type(Node target, String key, boolean upper) {
        if (target == null) {
            return;
        }
        if (ENTER.equals(key)) {
            // Pressed and released are both fired so handlers on either event see Enter.
            Event.fireEvent(target,
                    enter(KeyEvent.KEY_PRESSED));
            Event.fireEvent(target,
                    enter(KeyEvent.KEY_RELEASED));
            return;
        }
        // Keys for a node that is not an editable field are dropped.
        if (goReal(target, key, upper)) {
            return;
        }
    }

    /**
     * <p>Applies the key to an editable text field: deletes, moves the
     * caret or types.</p>
     *
     * @return false when the target is no editable text field
     */
    private static boolean goReal(Node target, String key, boolean upper) {
        if (!(target instanceof TextInputControl control)
                || !control.isEditable()) {
            return false;
        }
        switch (key) {
            case BACK -> {
                // A selection is deleted as a whole; only without one does the char before the
                // caret go.
                if (control.getSelection().getLength() > 0) {
                    control.replaceSelection("");
                } else {
                    control.deletePreviousChar();
                }
            }
            case LEFT -> control.backward();
            case RIGHT -> control.forward();
            case SPACE -> control.replaceSelection(" ");
            default -> control.replaceSelection(
                    upper ? key : key.toLowerCase());
        }
        return true;
    }

    private static KeyEvent enter(EventType<KeyEvent> type) {
        return new KeyEvent(type, "\r", "\r", KeyCode.ENTER,
                false, false, false, false);
    }

    /**
     * @return whether the tree under the root holds a visible, editable
     *         text field
     */
    static boolean hasField(Parent root) {
        if (root == null) {
            return false;
        }
        for (Node node : root.getChildrenUnmodifiable()) {
            // Only visible editable fields count; a field inside a hidden parent can still match,
            // since only the field's own visibility is checked.
            if (node instanceof TextInputControl field
                    && field.isEditable() && field.isVisible()) {
                return true;
            }
            if (node instanceof Parent parent && hasField(parent)) {
                return true;
            }
        }
        return false;
    }

    List<List<String>> keyTexts() {
        List<List<String>> texts = new ArrayList<>();
        for (Node row : rows.getChildren()) {
            // Assumes every row is a grid of buttons, as build() makes them.
            texts.add(((GridPane) row).getChildren().stream()
                    .map(n -> ((Button) n).getText()).toList());
        }
        return texts;
    }

    Rectangle2D bounds() {
        // The size is the preferred size set by the last sizing, not the measured size.
        return new Rectangle2D(popup.getX(), popup.getY(),
                rows.getPrefWidth(), rows.getPrefHeight());
    }
}
