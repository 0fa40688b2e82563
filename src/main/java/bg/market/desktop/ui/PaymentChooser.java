/*
 * Covers a key-sized Region with a popup grid of buttons, plays them in, and on a pick, an outside
 * press or Escape plays them out and restores the key. open builds the grid through content, shows
 * it at the key's screen bounds, hides the key two pulses later and adds event filters to the
 * owner scene. close reverses the part animations, then reform animates the key back using a
 * snapshot in a second popup. Steps share state through string keys in the popup's and grid's
 * property maps. dismiss stops all of it at once and puts the key back at rest.
 */
package bg.market.desktop.ui;

import bg.market.desktop.ui.till.CompositeParts;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.util.Duration;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
final class PaymentChooser {
    /**
     * Used both as the grid's cell gap and as the extra distance that puts a sliding part fully
     * outside the area before it enters.
     */
    static final double SEAM = 1.5;
    /**
     * Duration of the plain grow animation made by growing.
     */
    static final Duration OPEN = Duration.millis(140);
    /**
     * Button property keys for a per-part animation kind and speed; in animateParts they override
     * the popup-wide kind and rate.
     */
    private static final String OWN_KIND = "composite.part.kind";
    private static final String OWN_RATE = "composite.part.rate";
    /**
     * Used only for key lookups; any kind not found here is treated as "grow".
     */
    static final java.util.Map<String, String> ANIMATIONS = CompositeParts.ANIMATIONS;
    /**
     * A Double stored under this key in a button's properties replaces the fitted font size (see
     * ownOr). Because the paint callback runs before the style is written, it can set this value
     * there.
     */
    public static final String OWN_FONT = "part-own-font";
    /**
     * paint, icon, animation and speed may each be null; a null paint means the grid-wide paint is
     * used, and null animation or speed means the popup-wide values apply.
     */
    record Entry(String label, Runnable action, Consumer<Button> paint,
                 Node icon, String animation, Double speed) {
        Entry(String label, Runnable action) { this(label, action, null, null, null, null); }
        Entry(String label, Runnable action, Consumer<Button> paint, Node icon) { this(label, action, paint, icon, null, null); }
    }

    /**
     * Popup property keys: NODE is the shown StackPane, KEY the covered region, KIND and RATE the
     * closing animation, CLOSING marks a close already under way, COMEBACK a supplier for the
     * return animation, STOP_LISTENING removes the scene filters, DISMISSED makes every pending
     * step do nothing.
     */
    private static final String NODE = "composite.node", KEY = "composite.key",
            KIND = "composite.kind", RATE = "composite.rate", CLOSING = "composite.closing",
            COMEBACK = "composite.comeback", STOP_LISTENING = "composite.stopListening",
            DISMISSED = "composite.dismissed";

    private PaymentChooser() {}

    enum Arrangement { ROW, COLUMN, SQUARE }

    /**
     * An explicit "square", "column" or "row" wins; any other value, including null, falls back to
     * the key's shape.
     */
    static Arrangement arrangement(String chosen, double w, double h) {
        if ("square".equals(chosen)) return Arrangement.SQUARE;
        if ("column".equals(chosen)) return Arrangement.COLUMN;
        if ("row".equals(chosen)) return Arrangement.ROW;
        return arrangement(w, h);
    }

    /**
     * The ratio test is strict. For example, 300x100 gives 300 > 220, so ROW; 100x300 gives
     * COLUMN; 200x150 and an exact 2.2 ratio both give SQUARE.
     */
    static Arrangement arrangement(double w, double h) {
        if (w > 2.2 * h) return Arrangement.ROW;
        if (h > 2.2 * w) return Arrangement.COLUMN;
        return Arrangement.SQUARE;
    }

    /**
     * Row count follows from this: in a SQUARE, five entries need (5 + 2 - 1) / 2 = 3 rows.
     */
    static int columns(Arrangement a) {
        return switch (a) { case ROW -> 4; case COLUMN -> 1; case SQUARE -> 2; };
    }

    static GridPane content(double w, double h, List<Entry> entries,
                            Consumer<Button> paint, boolean upper,
                            Consumer<Runnable> picked) {
        return content(null, w, h, entries, paint, upper, picked);
    }

    /**
     * Builds a grid exactly w by h, with equal percentage cells filled row by row; each button
     * hands its action to picked rather than running it.
     */
    static GridPane content(String chosen, double w, double h, List<Entry> entries,
                            Consumer<Button> paint, boolean upper,
                            Consumer<Runnable> picked) {
        Arrangement a = arrangement(chosen, w, h);
        int cols = columns(a);
        int rows = (entries.size() + cols - 1) / cols;

        GridPane grid = new GridPane();
        // Off so the 1.5 gaps and percentage cell sizes are not rounded to whole pixels.
        grid.setSnapToPixel(false);
        grid.setHgap(SEAM);
        grid.setVgap(SEAM);
        // Min, pref and max all equal the key size, so the grid covers exactly the key's area.
        grid.setMinSize(w, h);
        grid.setPrefSize(w, h);
        grid.setMaxSize(w, h);
        for (int c = 0; c < cols; c++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(100.0 / cols);
            grid.getColumnConstraints().add(col);
        }
        for (int r = 0; r < rows; r++) {
            RowConstraints row = new RowConstraints();
            row.setPercentHeight(100.0 / rows);
            grid.getRowConstraints().add(row);
        }

        // Counts characters of the labels as given, before any upper-casing.
        int longest = entries.stream()
                .mapToInt(e -> e.label().length()).max().orElse(1);
        // Cell size is the area minus the gaps. Example: 300x100 as ROW has 4 columns and 1 row,
        // so cells are (300 - 3 * 1.5) / 4 = 73.875 wide and 100 high.
        double fontSize = fontSize(
                (w - (cols - 1) * SEAM) / cols,
                (h - (rows - 1) * SEAM) / rows, longest);

        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            Button b = new Button(
                    upper ? entry.label().toUpperCase(Locale.ROOT) : entry.label());
            // Buttons never take keyboard focus; keys go to the owner scene's Escape filter
            // installed in open.
            b.setFocusTraversable(false);
            b.setWrapText(false);
            b.setAlignment(Pos.CENTER);
            (entry.paint() != null ? entry.paint() : paint).accept(b);
            if (entry.icon() != null) {
                b.setGraphic(entry.icon());
                // A null or empty label shows only the icon; otherwise the icon sits above the
                // text.
                b.setContentDisplay(entry.label() == null || entry.label().isEmpty()
                        ? ContentDisplay.GRAPHIC_ONLY : ContentDisplay.TOP);
                b.setGraphicTextGap(2);
            }
            // Appends to any style the paint set. Zero minimums and very large preferred sizes
            // make the button fill its percentage cell. Locale.ROOT keeps a dot as the decimal
            // mark in the CSS value.
            b.setStyle(b.getStyle()
                    + " -fx-min-width: 0; -fx-min-height: 0; -fx-pref-width: 10000px; "
                    + "-fx-pref-height: 10000px; -fx-padding: 0; -fx-font-size: "
                    + String.format(Locale.ROOT, "%.1f", ownOr(b, fontSize))
                    + "px;");
            b.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            GridPane.setFillWidth(b, true);
            GridPane.setFillHeight(b, true);
            // Adds the hover and press brightness effects.
            pressLook(b);
            // In open, picked is close(popup, action), so the action runs while the parts play
            // out.
            b.setOnAction(e -> picked.accept(entry.action()));
            // Stored on the button so animateParts can give this part its own kind and speed.
            if (entry.animation() != null)
                b.getProperties().put(OWN_KIND, entry.animation());
            if (entry.speed() != null)
                b.getProperties().put(OWN_RATE, entry.speed());
            // Row-major placement: with 2 columns, index 5 goes to column 1, row 2.
            grid.add(b, i % cols, i / cols);
        }
        return grid;
    }

    /**
     * Only a Double value counts; any other type under OWN_FONT falls back to the fitted size.
     */
    static double ownOr(Button b, double fitted) {
        return b.getProperties().get(OWN_FONT) instanceof Double own ? own : fitted;
    }

    /**
     * Takes the smaller of a width fit (6 px margin, about 0.68 em per character) and 42% of the
     * cell height, clamped to 7..18. Example: a 73.875 px cell with an 8-character word gives
     * 67.875 / 5.44 = 12.48 against 42, so 12.5 px.
     */
    static double fontSize(double cellWidth, double cellHeight, int longestWord) {
        double byWidth = (cellWidth - 6) / (Math.max(1, longestWord) * 0.68);
        double byHeight = cellHeight * 0.42;
        return Math.max(7.0, Math.min(18.0, Math.min(byWidth, byHeight)));
    }

    /**
     * Returns null and shows nothing when the key has no window, has zero size or has no screen
     * position; callers must allow for that. The speed is clamped, e.g. 10 becomes 4 and 0.01
     * becomes 0.05.
     */
    static Popup open(Region key, String chosen, String animation, Double speed,
                      Color seam, Color ground,
                      List<Entry> entries, Consumer<Button> paint, boolean upper) {
        double rate = speed == null ? 1.0 : Math.max(0.05, Math.min(4.0, speed));
        if (key.getScene() == null || key.getScene().getWindow() == null
                || key.getWidth() <= 0 || key.getHeight() <= 0) return null;
        Bounds onScreen = key.localToScreen(key.getLayoutBounds());
        if (onScreen == null) return null;

        Popup popup = new Popup();
        Transitions.seeThrough(popup);
        // Auto-hide and hide-on-escape are off because the scene filters below drive closing, so
        // the closing animation can play first.
        popup.setAutoHide(false);
        popup.setHideOnEscape(false);
        popup.setAutoFix(false);
        // With CONTENT_TOP_LEFT, the show coordinates place the content's top-left corner on the
        // key's screen top-left corner.
        popup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);

        GridPane grid = content(chosen, key.getWidth(), key.getHeight(), entries, paint, upper,
                action -> close(popup, action));
        Color seamColour = seam != null ? seam : Color.WHITE;
        Color groundColour = ground != null ? ground : Color.web("#2B2B2B");
        // animateParts reads these: the ground shows while parts move, and the seam colour
        // replaces it once opening finishes, so it appears in the gaps.
        grid.getProperties().put("composite.seam", seamColour);
        grid.getProperties().put("composite.ground", groundColour);
        grid.setBackground(fill(groundColour));
        StackPane scaled = new StackPane(grid);
        scaled.setSnapToPixel(false);
        scaled.setBackground(fill(groundColour));
        // localToScreen includes any scaling of the key and its ancestors. Example: a key 100 wide
        // that covers 150 on screen gives 1.5, so the grid is laid out at key size and scaled
        // about its top-left corner.
        double scaleX = onScreen.getWidth() / key.getWidth();
        double scaleY = onScreen.getHeight() / key.getHeight();
        if (scaleX != 1 || scaleY != 1) {
            grid.getTransforms().add(new Scale(scaleX, scaleY, 0, 0));
        }
        // The clip hides parts while they are still outside the area during slide-ins.
        Rectangle inside = new Rectangle(onScreen.getWidth(), onScreen.getHeight());
        scaled.setClip(inside);

        popup.getContent().add(scaled);
        // close reads these entries back.
        popup.getProperties().put(NODE, scaled);
        popup.getProperties().put(KEY, key);
        popup.getProperties().put(KIND, animation);
        popup.getProperties().put(RATE, rate);

        javafx.scene.Scene owner = key.getScene();
        // Clicks on the popup's buttons belong to the popup's own scene, so only presses on the
        // owner scene reach this filter; it consumes them and closes without an action.
        javafx.event.EventHandler<MouseEvent> elsewhere = e -> { e.consume();
            close(popup, null); };
        javafx.event.EventHandler<KeyEvent> escape = e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) { e.consume();
                close(popup, null); } };
        owner.addEventFilter(MouseEvent.MOUSE_PRESSED, elsewhere);
        owner.addEventFilter(KeyEvent.KEY_PRESSED, escape);
        // Runs from close and again on hide; removing a filter that is already gone has no effect.
        Runnable stopListening = () -> {
            owner.removeEventFilter(MouseEvent.MOUSE_PRESSED, elsewhere);
            owner.removeEventFilter(KeyEvent.KEY_PRESSED, escape);
        };
        popup.getProperties().put(STOP_LISTENING, stopListening);
        popup.setOnHidden(e -> stopListening.run());

        popup.show(key.getScene().getWindow(), onScreen.getMinX(), onScreen.getMinY());
        // fresh is true, so each part is first put in its starting state, avoiding a one-frame
        // flash at full size.
        animateParts(grid, animation, rate, true, null);
        // The key is hidden only after two pulses, once the popup has drawn over it. It is skipped
        // if a close or dismiss began in the meantime.
        afterFrames(2, () -> {
            if (popup.isShowing()
                    && !Boolean.TRUE.equals(popup.getProperties().get(DISMISSED))
                    && !Boolean.TRUE.equals(popup.getProperties().get(CLOSING)))
                key.setVisible(false);
        });
        return popup;
    }

    private static javafx.scene.layout.Background fill(Color colour) {
        return new javafx.scene.layout.Background(new BackgroundFill(colour, null, null));
    }

    /**
     * The supplier should return {String kind, Double speed}; close reads it when the key comes
     * back and uses it in place of the popup's kind and rate.
     */
    static void comeback(Popup popup, Supplier<Object[]> own) {
        if (popup != null) popup.getProperties().put(COMEBACK, own);
    }

    /**
     * On a popup that is not showing, then runs at once unless the popup was dismissed. A second
     * close while one is under way, or after dismiss, does nothing.
     */
    static void close(Popup popup, Runnable then) {
        if (popup == null || !popup.isShowing()) {
            if (then != null && (popup == null || !Boolean.TRUE.equals(popup.getProperties().get(DISMISSED))))
                then.run();
            return;
        }
        if (Boolean.TRUE.equals(popup.getProperties().get(CLOSING))
                || Boolean.TRUE.equals(popup.getProperties().get(DISMISSED))) return;
        // Set before anything else, so a nested call from the filters or from the action returns
        // early.
        popup.getProperties().put(CLOSING, Boolean.TRUE);
        if (popup.getProperties().get(STOP_LISTENING) instanceof Runnable stopListening)
            stopListening.run();
        Region node = (Region) popup.getProperties().get(NODE);
        Region key = (Region) popup.getProperties().get(KEY);
        String kind = (String) popup.getProperties().get(KIND);
        double rate = popup.getProperties().get(RATE) instanceof Double r ? r : 1.0;
        // The grid is the first child of the StackPane made in open; without it the whole node is
        // animated as one.
        GridPane grid = node instanceof StackPane holder && !holder.getChildren().isEmpty()
                && holder.getChildren().get(0) instanceof GridPane g ? g : null;
        // Runs once the parts are out. With no key it just hides the popup; otherwise reform
        // brings the key back and hides this popup along the way.
        Runnable comeBack = () -> {
            if (Boolean.TRUE.equals(popup.getProperties().get(DISMISSED))) return;
            if (key == null) popup.hide();
            if (key != null) {
                String backKind = kind;
                double backRate = rate;
                // A result that is not a two-element array, or has elements of the wrong types,
                // leaves the popup's own kind and rate; a supplied speed is clamped like in open.
                if (popup.getProperties().get(COMEBACK) instanceof Supplier<?> comeback
                        && comeback.get() instanceof Object[] own && own.length == 2) {
                    if (own[0] instanceof String k) backKind = k;
                    if (own[1] instanceof Double s) backRate = Math.max(0.05, Math.min(4.0, s));
                }
                // Passed on so the snapshot popup in reform shows the same background.
                Color under = grid != null
                        && grid.getProperties().get("composite.ground") instanceof Color g
                        ? g : null;
                reform(key, backKind, backRate, under, popup);
            }
        };
        // One-element arrays let the lambdas update these flags. If the closing animation finishes
        // during then (for example with kind "none", where every part finishes at once), done only
        // sets back, and comeBack runs after then returns. Otherwise done calls it directly.
        final boolean[] picking = {then != null};
        final boolean[] back = {false};
        Runnable done = () -> { back[0] = true; if (!picking[0]) comeBack.run(); };
        if (grid == null) {
            animate(node, kind, rate, false, done);
        } else {
            animateParts(grid, kind, rate, false, done);
        }
        // finally ensures the key comes back even if the action throws.
        if (then != null) {
            try {
                then.run();
            } finally {
                picking[0] = false;
                if (back[0]) comeBack.run();
            }
        }
    }

    private static final String RUNNING = "composite.running";

    /**
     * Plays every grid child in or out and runs then once, after the last part finishes. Returns
     * the per-part animations in child order, with null for "none" parts.
     */
    static java.util.List<Animation> animateParts(GridPane grid, String kind, double rate,
                                                  boolean opening, Runnable then) {
        // Copied so the loop works on a fixed list of children.
        java.util.List<Node> buttons = new java.util.ArrayList<>(grid.getChildren());
        Color seam = grid.getProperties().get("composite.seam") instanceof Color s ? s : null;
        Color ground = grid.getProperties().get("composite.ground")
                instanceof Color g ? g : null;
        // Ground shows behind moving parts; after a finished opening, oneDone swaps in the seam
        // colour.
        if (ground != null) grid.setBackground(fill(ground));
        // Counts parts still moving; then runs only when it reaches zero.
        int[] left = {buttons.size()};
        Runnable oneDone = () -> {
            if (--left[0] == 0) {
                if (opening && seam != null) grid.setBackground(fill(seam));
                if (then != null) then.run();
            }
        };
        java.util.List<Animation> playing = new java.util.ArrayList<>();
        // With no children, the counter is set to 1 so this single call reaches zero and runs then
        // immediately.
        if (buttons.isEmpty()) { left[0] = 1; oneDone.run(); return playing; }
        // On closing, the animations stored by the opening are reused when the counts match, so a
        // part still entering reverses from where it is.
        java.util.List<Animation> were = opening ? null : running(grid);
        for (int i = 0; i < buttons.size(); i++) {
            Region button = (Region) buttons.get(i);
            String own = button.getProperties().get(OWN_KIND) instanceof String s
                    ? s : kind;
            double speed = button.getProperties().get(OWN_RATE) instanceof Double d
                    ? Math.max(0.05, Math.min(4.0, d)) : rate;
            String how = own != null && ANIMATIONS.containsKey(own) ? own : "grow";
            // A "none" part counts as done at once; the null placeholder keeps list indexes
            // matched to the buttons for a later close.
            if ("none".equals(how)) { playing.add(null); oneDone.run(); continue; }
            Animation one = were != null && were.size() == buttons.size()
                    ? were.get(i) : null;
            // fresh is false when closing, so the parts' current state is left as it is.
            if (one == null) one = partAnimation(button, how, i, opening);
            playing.add(one);
            // Replaces any earlier handler, so a reused opening animation now reports to this
            // closing counter.
            one.setOnFinished(e -> oneDone.run());
            if (opening) playWay(one, true, speed); else goBack(one, speed);
        }
        // Stored for a later close and for dismiss.
        grid.getProperties().put(RUNNING, playing);
        return playing;
    }

    @SuppressWarnings("unchecked")
    static java.util.List<Animation> running(GridPane grid) {
        return grid.getProperties().get(RUNNING) instanceof java.util.List<?> list
                ? (java.util.List<Animation>) list : null;
    }

    /**
     * A stopped animation is jumped to its end and played backwards; one still running just turns
     * round from its current time.
     */
    static void back(Animation one, double speed) {
        if (one.getStatus() == Animation.Status.STOPPED) playWay(one, false, speed);
        else {
            one.setRate(-Math.abs(speed));
            one.play();
        }
    }

    static final Duration CLOSE_AT_MOST = Duration.millis(260);

    /**
     * Plays the animation backwards, sped up so the reverse takes at most 260 ms. Example: 200 ms
     * at speed 0.5 would take 400 ms, so share is 0.65 and the rate becomes 0.769, giving 260 ms.
     */
    static void goBack(Animation one, double speed) {
        double way; double delay;
        // A stopped animation reverses its full length plus its delay. Example: a cascade part
        // with 220 ms delay and 140 ms length at rate 1 takes 360 ms, so share is 0.722, the rate
        // is 1.385 and the delay is 158.9 ms: 158.9 + 101.1 = 260 ms.
        if (one.getStatus() == Animation.Status.STOPPED) {
            way = one.getTotalDuration().toMillis();
            delay = one.getDelay().toMillis();
        } else {
            way = one.getCurrentTime().toMillis();
            delay = 0;
            // At time zero there is nothing to undo, so the finish handler is called by hand to
            // keep the parts counter moving.
            if (way <= 0) {
                one.stop();
                if (one.getOnFinished() != null)
                    one.getOnFinished().handle(new javafx.event.ActionEvent(one, null));
                return;
            }
        }
        double rate = Math.abs(speed);
        double takes = delay + way / rate;
        if (takes > CLOSE_AT_MOST.toMillis()) {
            double share = CLOSE_AT_MOST.toMillis() / takes;
            rate /= share;
            if (delay > 0) one.setDelay(Duration.millis(delay * share));
        }
        back(one, rate);
    }

    /**
     * Counts AnimationTimer pulses and runs then on the given pulse (on the first pulse for values
     * of 1 or less), then stops the timer.
     */
    static void afterFrames(int frames, Runnable then) {
        new javafx.animation.AnimationTimer() {
            private int pulses;
            @Override public void handle(long now) {
                if (++pulses >= frames) { stop(); then.run(); }
            }
        }.start();
    }

    enum Edge { TOP, BOTTOM, LEFT, RIGHT }
    static final Duration SLIDE = Duration.millis(200);
    static final Duration WAVE = Duration.millis(160);

    /**
     * Gives the edge a part enters from; "wave" rises from the bottom like "slideUp", and other
     * names give null.
     */
    static Edge edgeOf(String how) {
        Edge edge = null;
        edge = switch (how) {
            case "slideDown" -> Edge.TOP;
            case "slideUp", "wave" -> Edge.BOTTOM;
            case "slideLeft" -> Edge.RIGHT;
            case "slideRight" -> Edge.LEFT;
            default -> null;
        };
        return edge;
    }

    /**
     * Slides a part in from just beyond one edge of the area. Size falls back to bounds when the
     * part is not laid out yet, and is at least 1.
     */
    static Animation fromEdge(Region node, Edge edge, double areaWidth, double areaHeight,
                              Duration time, boolean fresh) {
        double w = Math.max(1.0,
                node.getWidth() > 0 ? node.getWidth() : node.getBoundsInLocal().getWidth());
        double h = Math.max(1.0,
                node.getHeight() > 0 ? node.getHeight() : node.getBoundsInLocal().getHeight());
        double x = node.getLayoutX();
        double y = node.getLayoutY();
        double right = Math.max(areaWidth, x + w);
        double bottom = Math.max(areaHeight, y + h);
        // The start lies just past the area. Example: a part at x 75.4, 73.9 wide, entering from
        // LEFT starts at -(75.4 + 73.9 + 1.5) = -150.8. right and bottom cover a part that reaches
        // past the area.
        double fromX = edge == Edge.LEFT ? -(x + w + SEAM)
                : edge == Edge.RIGHT ? (right - x + SEAM) : 0;
        double fromY = edge == Edge.TOP ? -(y + h + SEAM)
                : edge == Edge.BOTTOM ? (bottom - y + SEAM) : 0;
        // Parts nearer the entry edge get a lower view order and are drawn in front of parts that
        // slide past them.
        node.setViewOrder(switch (edge) {
            case TOP -> y;
            case BOTTOM -> -y;
            case LEFT -> x;
            case RIGHT -> -x;
        });
        TranslateTransition slide = new TranslateTransition(time, node);
        slide.setFromX(fromX);
        slide.setFromY(fromY);
        slide.setToX(0);
        slide.setToY(0);
        slide.setInterpolator(Interpolator.EASE_OUT);
        // Moves the part to its start at once, so it does not show in place before the first
        // frame.
        if (fresh) {
            node.setTranslateX(fromX);
            node.setTranslateY(fromY);
        }
        return slide;
    }

    /**
     * Per-part animation. The delay grows by 55 ms per index, so index 3 starts 165 ms late. Area
     * size comes from the parent and is 0 when the parent is not a Region.
     */
    static Animation partAnimation(Region button, String how, int index, boolean fresh) {
        Duration stagger = Duration.millis(55L * index);
        double areaWidth = button.getParent() instanceof Region area ? area.getWidth() : 0;
        double areaHeight = button.getParent() instanceof Region area ? area.getHeight() : 0;
        return switch (how) {
            case "cascade" -> {
                Animation grow = growing(button, true);
                grow.setDelay(stagger);
                if (fresh) {
                    button.setScaleX(0.01);
                    button.setScaleY(0.01);
                }
                yield grow;
            }
            // Wave uses the shorter 160 ms rise with the stagger; the four slides move all parts
            // together with no delay.
            case "wave" -> {
                Animation rise = fromEdge(button, Edge.BOTTOM, areaWidth, areaHeight,
                        WAVE, fresh);
                rise.setDelay(stagger);
                yield rise;
            }
            case "slideDown", "slideUp", "slideLeft", "slideRight" ->
                    fromEdge(button, edgeOf(how), areaWidth, areaHeight, SLIDE, fresh);
            // Every other name uses the whole-node animations, unstaggered.
            default -> opening(button, how, fresh);
        };
    }

    /**
     * Whole-node version of animateParts, used when the popup has no grid; unknown kinds become
     * "grow", and "none" just runs then.
     */
    static void animate(Region node, String kind, double rate, boolean opening, Runnable then) {
        String how = kind != null && ANIMATIONS.containsKey(kind) ? kind : "grow";
        if ("none".equals(how)) { if (then != null) then.run(); return; }
        Animation open = opening(node, how, opening);
        if (then != null) open.setOnFinished(e -> then.run());
        if (opening) playWay(open, true, rate); else goBack(open, rate);
    }

    /**
     * Builds the animation for a kind; when fresh is true it also puts the node in its start
     * state. Slides here move by the node's own size, not to the area's edge.
     */
    static Animation opening(Region node, String how, boolean fresh) {
        double w = Math.max(1.0,
                node.getWidth() > 0 ? node.getWidth() : node.getBoundsInLocal().getWidth());
        double h = Math.max(1.0,
                node.getHeight() > 0 ? node.getHeight() : node.getBoundsInLocal().getHeight());
        Duration time = Duration.millis(200);
        return switch (how) {
            case "fade" -> {
                FadeTransition fade = new FadeTransition(time, node);
                fade.setFromValue(0);
                fade.setToValue(1);
                if (fresh) node.setOpacity(0);
                yield fade;
            }
            case "slideDown", "slideUp", "slideLeft", "slideRight" -> {
                TranslateTransition slide = new TranslateTransition(time, node);
                double fromX = "slideLeft".equals(how) ? w : "slideRight".equals(how) ? -w : 0;
                double fromY = "slideDown".equals(how) ? -h : "slideUp".equals(how) ? h : 0;
                slide.setFromX(fromX);
                slide.setFromY(fromY);
                slide.setToX(0);
                slide.setToY(0);
                slide.setInterpolator(Interpolator.EASE_OUT);
                if (fresh) {
                    node.setTranslateX(fromX);
                    node.setTranslateY(fromY);
                }
                yield slide;
            }
            // Overshoots to 1.08 at 170 ms and settles to 1 at 260 ms, so it is longer than the
            // 200 ms of the other kinds.
            case "pop" -> {
                if (fresh) {
                    node.setScaleX(0.01);
                    node.setScaleY(0.01);
                }
                yield new Timeline(
                        new KeyFrame(Duration.ZERO,
                                new KeyValue(node.scaleXProperty(), 0.01),
                                new KeyValue(node.scaleYProperty(), 0.01)),
                        new KeyFrame(Duration.millis(170),
                                new KeyValue(node.scaleXProperty(), 1.08, Interpolator.EASE_OUT),
                                new KeyValue(node.scaleYProperty(), 1.08, Interpolator.EASE_OUT)),
                        new KeyFrame(Duration.millis(260),
                                new KeyValue(node.scaleXProperty(), 1, Interpolator.EASE_IN),
                                new KeyValue(node.scaleYProperty(), 1, Interpolator.EASE_IN)));
            }
            case "unfold" -> {
                ScaleTransition unfold = new ScaleTransition(time, node);
                unfold.setFromY(0.01);
                unfold.setToY(1);
                unfold.setInterpolator(Interpolator.EASE_OUT);
                if (fresh) node.setScaleY(0.01);
                yield unfold;
            }
            // Turns about the X axis from edge-on (90 degrees) to flat.
            case "flip" -> {
                RotateTransition flip = new RotateTransition(time, node);
                flip.setAxis(Rotate.X_AXIS);
                flip.setFromAngle(90);
                flip.setToAngle(0);
                flip.setInterpolator(Interpolator.EASE_OUT);
                if (fresh) {
                    node.setRotationAxis(Rotate.X_AXIS);
                    node.setRotate(90);
                }
                yield flip;
            }
            // A half-turn and a grow run together under one easing.
            case "spin" -> {
                RotateTransition spin = new RotateTransition(time, node);
                spin.setFromAngle(-180);
                spin.setToAngle(0);
                ScaleTransition grow = new ScaleTransition(time, node);
                grow.setFromX(0.01);
                grow.setFromY(0.01);
                grow.setToX(1);
                grow.setToY(1);
                ParallelTransition both = new ParallelTransition(spin, grow);
                both.setInterpolator(Interpolator.EASE_OUT);
                if (fresh) {
                    node.setScaleX(0.01);
                    node.setScaleY(0.01);
                }
                yield both;
            }
            default -> growing(node, fresh);
        };
    }

    /**
     * Marks the popup dismissed first, so pending hide-the-key, close and come-back steps do
     * nothing. Then it stops part and snapshot animations, hides the snapshot popup, puts the key
     * back at rest and hides the popup. Stopping an animation does not call its finish handler.
     */
    static void dismiss(Popup popup) {
        if (popup == null) return;
        popup.getProperties().put(DISMISSED, Boolean.TRUE);
        Region node = (Region) popup.getProperties().get(NODE);
        if (node instanceof StackPane holder && !holder.getChildren().isEmpty()
                && holder.getChildren().get(0) instanceof GridPane grid
                && running(grid) != null)
            for (Animation one : running(grid)) if (one != null) one.stop();
        if (popup.getProperties().get("composite.pictureMove") instanceof Animation move) move.stop();
        if (popup.getProperties().get("composite.picture") instanceof Popup picture)
            picture.hide();
        if (popup.getProperties().get(KEY) instanceof Region key) {
            key.setVisible(true);
            key.setOpacity(1);
            key.setScaleX(1);
            key.setScaleY(1);
            key.setTranslateX(0);
            key.setTranslateY(0);
            key.setRotate(0);
        }
        popup.hide();
    }

    /**
     * Going backwards jumps to the end first, since a negative rate from time zero has nothing to
     * play.
     */
    static void playWay(Animation animation, boolean forwards, double speed) {
        if (forwards) {
            animation.setRate(speed);
            animation.play();
        } else {
            animation.setRate(-speed);
            animation.jumpTo(animation.getTotalDuration());
            animation.play();
        }
    }

    /**
     * Brings the key back after a close. under is hidden two pulses after the key or its snapshot
     * is visible, so its area is never left empty.
     */
    static void reform(Region key, String kind, double rate, Color ground, Popup under) {
        Runnable gone = () -> { if (under != null) under.hide(); };
        String how = kind != null && ANIMATIONS.containsKey(kind) ? kind : "grow";
        // Restores every transform the animations use, including the default Z rotation axis.
        Runnable settle = () -> {
            key.setOpacity(1);
            key.setScaleX(1);
            key.setScaleY(1);
            key.setTranslateX(0);
            key.setTranslateY(0);
            key.setRotate(0);
            key.setRotationAxis(Rotate.Z_AXIS);
        };
        if ("none".equals(how)) {
            settle.run();
            key.setVisible(true);
            afterFrames(2, gone);
            return;
        }
        // The key is put at rest and made visible before the snapshot, so the picture shows it
        // unmoved.
        settle.run();
        key.setVisible(true);
        Bounds onScreen = key.getScene() == null ? null
                : key.localToScreen(key.getLayoutBounds());
        javafx.scene.image.WritableImage picture = null;
        if (onScreen != null && key.getWidth() > 0 && key.getHeight() > 0) {
            SnapshotParameters clear = new SnapshotParameters();
            clear.setFill(Color.TRANSPARENT);
            picture = key.snapshot(clear, null);
        }
        // With no picture (no scene, zero size or no screen position), the key itself grows back,
        // and under is hidden at once.
        if (picture == null) {
            key.setScaleX(0.01);
            key.setScaleY(0.01);
            gone.run();
            Animation back = growing(key, true);
            // 0.55 slows the return; at rate 1 a 200 ms animation takes about 364 ms.
            back.setRate(rate * 0.55);
            back.setOnFinished(e -> settle.run());
            back.play();
            return;
        }
        javafx.scene.image.ImageView view = new javafx.scene.image.ImageView(picture);
        view.setFitWidth(onScreen.getWidth());
        view.setFitHeight(onScreen.getHeight());
        StackPane moving = new StackPane(view);
        moving.setMinSize(onScreen.getWidth(), onScreen.getHeight());
        moving.setPrefSize(onScreen.getWidth(), onScreen.getHeight());
        moving.setMaxSize(onScreen.getWidth(), onScreen.getHeight());
        moving.resize(onScreen.getWidth(), onScreen.getHeight());
        // The snapshot moves inside a clipped pane the key's size, over the ground colour, in a
        // second popup at the key's screen spot while the key stays hidden.
        Pane place = new Pane(moving);
        place.setPrefSize(onScreen.getWidth(), onScreen.getHeight());
        place.setClip(new Rectangle(onScreen.getWidth(), onScreen.getHeight()));
        if (ground != null) place.setBackground(fill(ground));
        Popup show = new Popup();
        Transitions.seeThrough(show);
        show.setAutoFix(false);
        show.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
        show.getContent().add(place);
        key.setVisible(false);
        show.show(key.getScene().getWindow(), onScreen.getMinX(), onScreen.getMinY());
        afterFrames(2, gone);
        // Per-part kinds have no grid here, so cascade becomes pop and wave becomes slideUp.
        String picked = "cascade".equals(how) ? "pop" : "wave".equals(how) ? "slideUp" : how;
        Animation back = opening(moving, picked, true);
        // Stored on under so dismiss can stop the move and hide the picture.
        if (under != null) {
            under.getProperties().put("composite.picture", show);
            under.getProperties().put("composite.pictureMove", back);
        }
        back.setRate(rate * 0.55);
        // The key shows again before the picture goes; the picture popup is hidden two pulses
        // later, after the key has been drawn.
        back.setOnFinished(e -> {
            key.setVisible(true);
            settle.run();
            gone.run();
            afterFrames(2, show::hide);
        });
        back.play();
    }

    /**
     * Grows from 1% to full size in OPEN, easing out; fresh sets the 1% scale at once.
     */
    static Animation growing(Region node, boolean fresh) {
        ScaleTransition scale = new ScaleTransition(OPEN, node);
        scale.setFromX(0.01);
        scale.setFromY(0.01);
        scale.setToX(1);
        scale.setToY(1);
        scale.setInterpolator(Interpolator.EASE_OUT);
        if (fresh) { node.setScaleX(0.01); node.setScaleY(0.01); }
        return scale;
    }

    /**
     * Hover brightens by 0.18 and press darkens by 0.18; on release the hover look returns only if
     * the pointer is still over the button.
     */
    private static void pressLook(Button b) {
        ColorAdjust lighter = new ColorAdjust(); lighter.setBrightness(0.18);
        ColorAdjust darker = new ColorAdjust(); darker.setBrightness(-0.18);
        b.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> b.setEffect(lighter));
        b.addEventHandler(MouseEvent.MOUSE_EXITED, e -> b.setEffect(null));
        b.armedProperty().addListener((obs, was, armed) ->
                b.setEffect(armed ? darker : (b.isHover() ? lighter : null)));
    }
}
