/*
 * Shows a module page inside an unmanaged holder that a Translate and a Scale place on the canvas,
 * so a page point p lands at shift + zoom·p. Above it sits a mouse-transparent layer, drawn in
 * plain canvas pixels, which holds the pick frame, hover box, handles, hints, guides, drop line
 * and status label. Event filters catch mouse, wheel and key input before the page's controls see
 * it. A press picks the kind of drag, each drag event updates a preview, and the release or click
 * reports to the Events listener. show lends the page in and release hands it back; each
 * requestLayout rebuilds the marks from the pick and the hinted, ghosted and flagged suppliers,
 * and while simulating the filters let input reach the page.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.SplitMemory;
import bg.market.desktop.ui.looks.LookApplier;
import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.LookKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.util.Duration;

/**
 * The module page drawn at a chosen screen size and zoom, with the picked thing framed and its
 * handles: click picks, Ctrl+click picks several, dragging ✥ moves, the side handles size, a
 * split's divider slides, empty space pans. While simulating the page gets its own input.
 */
final class ModuleCanvas extends Region {

    /** What the canvas tells the editor. */
    interface Events {
        void picked(Object target);
        void delete();
        void undo();
        void redo();
        /**
         * committed is false for each drag step and true once, on release.
         */
        void divider(SplitPane split, double fraction, boolean committed);
        /**
         * place is whatever ModuleMoves.nearest last returned, so it can be null when no place was
         * near.
         */
        void moved(Node node, ModuleMoves.Place place);
        /**
         * Only the dragged side carries a value; the other is null.
         */
        void sized(Object target, Double w, Double h);
        void settle();
        void stepPlace(int delta);
        void nudge(double dx, double dy);
        void hop(int delta);
        /**
         * Asked both when deciding whether the move handle shows and when choosing a free drag
         * over an ordinary move.
         */
        boolean free(Node node);
        void freeMoved(Node node, double x, double y);
        void freeNudge(double dx, double dy);
        void pickedMany(List<Object> picked);
        boolean editable();
        void stopSimulating();
        /**
         * Called just before a click is passed on to switch a tab or open or close a titled pane.
         */
        void passingOn();
        /**
         * Receives false on every mouse move and true on every press.
         */
        void capture(boolean onCanvas);
    }

    /** A screen the page can be shown at. */
    record Screen(String label, double width, double height) {
        /**
         * Anything that shows the record through toString shows only its label.
         */
        @Override public String toString() { return label; }
    }

    /**
     * The gesture the current press began; NONE also after a release, while simulating, or once a
     * move is refused.
     */
    private enum Drag { NONE, PAN, MOVE, FREE, SIZE, DIVIDER }

    /**
     * Gap in canvas pixels that fit leaves around the page, and the page's top offset after a fit.
     */
    private static final double MARGIN = 12;
    /**
     * Side of a handle square in layer pixels, so handles keep their size at any zoom.
     */
    private static final double HANDLE = 12;
    private static final Color PICK = Color.web("#FF7A00");
    private static final Color BLUE = Color.web("#2F6BFF");

    /**
     * Transforms apply as shift after scale, which is what zoom and fit rely on when they work out
     * shift.
     */
    private final Pane holder = new Pane();
    private final Translate shift = new Translate();
    private final Scale scale = new Scale(1, 1, 0, 0);
    private final Pane layer = new Pane();
    /**
     * The one lasting box for the main pick; hover, ghost, drop line and status stay hidden until
     * a gesture shows them.
     */
    private final Rectangle frame = box(PICK, 2.5);
    private final Rectangle hover = box(BLUE, 1.5);
    private final Rectangle ghost = box(BLUE, 1.5);
    private final Rectangle dropLine = new Rectangle();
    private final Label status = new Label();
    private final Tooltip hintTip = new Tooltip();
    private final ModuleFreeDrag freeDrag = new ModuleFreeDrag();
    /**
     * When it runs out, the guide target is cleared and the next layout draws no guide lines.
     */
    private final PauseTransition guideTime = new PauseTransition(Duration.seconds(1.2));

    private Events events;
    /**
     * Empty suppliers let layoutChildren run before the editor sets them; they are asked again on
     * every layout.
     */
    private Supplier<List<Object>> hinted = List::of;
    private Supplier<List<Node>> ghosted = List::of;
    private Supplier<List<Node>> flagged = List::of;
    private ModulePage page;
    /**
     * The screen size in page units, used until screen is called.
     */
    private double pageWidth = 1280;
    private double pageHeight = 680;
    private double zoom = 1;
    private boolean simulating;
    /**
     * When pickedAll is empty there is a single pick or none; selectAll and multi-pick clicks keep
     * picked equal to pickedAll's first entry.
     */
    private Object picked;
    private final List<Object> pickedAll = new ArrayList<>();
    /**
     * Nodes put on the layer by the last layout, removed and rebuilt on the next one.
     */
    private final List<Node> marks = new ArrayList<>();
    private Node guides;

    private Drag drag = Drag.NONE;
    /**
     * Becomes true only once the pointer passes Snap.isDrag's distance from the press; until then
     * a release counts as a click.
     */
    private boolean dragged;
    private double pressX;
    private double pressY;
    /**
     * shift at press time; a pan sets shift to these plus the pointer's total travel, so steps do
     * not add up.
     */
    private double panX;
    private double panY;
    private Node moving;
    /**
     * Candidate drop places, computed once when a move drag starts.
     */
    private List<ModuleMoves.Place> places = List.of();
    private ModuleMoves.Place dropAt;
    private SplitPane split;
    private double fraction;
    /**
     * Exactly one of these is true for a size drag, from the handle that was pressed.
     */
    private boolean sizeAcross;
    private boolean sizeDown;
    /**
     * The last sizes worked out during a size drag, null for the side not dragged, sent on
     * release.
     */
    private Double sizedW;
    private Double sizedH;

    ModuleCanvas() {
        getStyleClass().add("module-canvas");
        setStyle("-fx-background-color: #D5DAE1;");
        setFocusTraversable(true);
        // Unmanaged, so the canvas's own layout leaves it alone and layoutChildren sizes it.
        holder.setManaged(false);
        holder.getTransforms().setAll(shift, scale);
        layer.setManaged(false);
        // Picking looks at the page beneath; the "?" hint labels are hit-tested by bounds in click
        // instead.
        layer.setMouseTransparent(true);
        hover.setFill(Color.web("#2F6BFF", 0.08));
        hover.getStrokeDashArray().setAll(6d, 4d);
        ghost.setFill(Color.web("#2F6BFF", 0.15));
        dropLine.setFill(BLUE);
        status.setStyle("-fx-background-color: #1F2937; -fx-text-fill: white; -fx-font-size: 11px;"
                + " -fx-padding: 1 5 1 5; -fx-background-radius: 3;");
        for (Node node : List.of(hover, ghost, dropLine, status)) node.setVisible(false);
        // Layer order matters: layoutChildren inserts marks at index 1, so the frame, ghost, drop
        // line and status stay above them.
        layer.getChildren().addAll(hover, frame, ghost, dropLine, status);
        getChildren().addAll(holder, layer);
        // A clip bound to the canvas size stops a zoomed or panned page from painting past the
        // canvas edges.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);
        guideTime.setOnFinished(e -> {
            guides = null;
            requestLayout();
        });
        // Filters run before the page's own handlers, which lets the canvas consume events the
        // page should not get.
        addEventFilter(MouseEvent.ANY, this::mouse);
        addEventFilter(ScrollEvent.SCROLL, this::wheel);
        addEventFilter(KeyEvent.KEY_PRESSED, this::key);
    }

    void events(Events events) { this.events = events; }

    void hinted(Supplier<List<Object>> hinted) { this.hinted = hinted; }

    void ghosted(Supplier<List<Node>> ghosted) { this.ghosted = ghosted; }

    void flagged(Supplier<List<Node>> flagged) { this.flagged = flagged; }

    // ---- the page ---------------------------------------------------------

    /** Draws the lent page on the canvas, fitted. */
    void show(ModulePage page) {
        // Releasing first hands back any earlier page before the new one is held.
        release();
        this.page = page;
        // Unmanaged, so the holder does not size it and layoutPage can give it the chosen screen
        // size.
        page.setManaged(false);
        holder.getChildren().setAll(page);
        layoutPage();
        fit();
    }

    /** Lets go of the page so it can go back to its tab. */
    void release() {
        if (page != null) {
            holder.getChildren().remove(page);
            // Managed again, so whichever parent takes it back lays it out.
            page.setManaged(true);
        }
        // The pick and drag are cleared too, so nothing still points at nodes of the old page.
        page = null;
        picked = null;
        pickedAll.clear();
        drag = Drag.NONE;
        requestLayout();
    }

    void dispose() {
        release();
        // Stopping the timer keeps its finish handler from asking for a layout afterwards.
        guideTime.stop();
    }

    Parent page() { return page; }

    double pageWidth() { return pageWidth; }

    double pageHeight() { return pageHeight; }

    /** The screen size the page is laid out at. */
    void screen(double width, double height) {
        pageWidth = width;
        pageHeight = height;
        layoutPage();
        requestLayout();
    }

    /** Lays the page out at the screen size now. */
    void layoutPage() {
        if (page == null) return;
        // CSS and layout are applied at once, so drawn() reads correct bounds before the next
        // pulse.
        page.resizeRelocate(0, 0, pageWidth, pageHeight);
        page.applyCss();
        page.layout();
    }

    double factor() { return zoom; }

    /** Zooms about the middle of the canvas. */
    void zoom(double factor) {
        // Clamped to 0.1–4, and shift is rescaled so the page point under the canvas centre stays
        // put: with cx 500, shift.x 100 and zoom 1→2, page x 400 sits at the centre, the new
        // shift.x is 500 − 400·2 = −300, and −300 + 400·2 = 500.
        double next = Math.max(0.1, Math.min(4, factor));
        double cx = getWidth() / 2;
        double cy = getHeight() / 2;
        shift.setX(cx - (cx - shift.getX()) * next / zoom);
        shift.setY(cy - (cy - shift.getY()) * next / zoom);
        zoom = next;
        requestLayout();
    }

    /** The whole page inside the canvas. */
    void fit() {
        // Before the canvas has a size, 960×600 is assumed.
        double width = getWidth() > 0 ? getWidth() : 960;
        double height = getHeight() > 0 ? getHeight() : 600;
        // The smaller of the two axis ratios wins: on a 960×600 canvas a 1280×680 page gives
        // 936/1280 = 0.73125 against 576/680 ≈ 0.847, so zoom is 0.73125 and shift.x is round((960
        // − 936)/2) = 12.
        zoom = Math.max(0.1, Math.min((width - 2 * MARGIN) / pageWidth, (height - 2 * MARGIN) / pageHeight));
        shift.setX(Math.round((width - pageWidth * zoom) / 2));
        shift.setY(MARGIN);
        requestLayout();
    }

    /** Brings the target into view. */
    void panTo(Object target) {
        // Bounds are in canvas pixels, so each axis is recentred on the target only when the
        // target crosses that axis's edge.
        Bounds at = drawn(target);
        if (at == null) return;
        if (at.getMinX() < 0 || at.getMaxX() > getWidth()) {
            shift.setX(shift.getX() + getWidth() / 2 - at.getCenterX());
        }
        if (at.getMinY() < 0 || at.getMaxY() > getHeight()) {
            shift.setY(shift.getY() + getHeight() / 2 - at.getCenterY());
        }
        requestLayout();
    }

    void simulate(boolean on) {
        simulating = on;
        // The layer is hidden and any gesture in progress is dropped, so a half-made drag cannot
        // go on.
        layer.setVisible(!on);
        if (on) {
            hover.setVisible(false);
            drag = Drag.NONE;
        }
        requestLayout();
    }

    boolean simulating() { return simulating; }

    boolean dragging() { return drag != Drag.NONE && dragged; }

    // ---- the pick ---------------------------------------------------------

    Object picked() { return picked; }

    List<Object> pickedAll() {
        // Either way a new list is returned, so callers cannot change the canvas's own list.
        return pickedAll.isEmpty() && picked != null ? List.of(picked) : List.copyOf(pickedAll);
    }

    void select(Object target) {
        picked = target;
        pickedAll.clear();
        requestLayout();
    }

    void selectAll(List<Node> nodes) {
        pickedAll.clear();
        pickedAll.addAll(nodes);
        // picked becomes the first node, or null for an empty list.
        picked = nodes.isEmpty() ? null : nodes.get(0);
        requestLayout();
    }

    Pane layer() { return layer; }

    /** The node that stands for the target on the page: itself, its tab header or column header. */
    Node nodeOf(Object target) {
        if (target instanceof Node node) return node;
        if (target instanceof Tab tab && tab.getTabPane() != null) {
            // A tab header is found through its Tab.class property; if none matches, the whole tab
            // pane stands in for the tab.
            for (Node header : tab.getTabPane().lookupAll(".tab")) {
                if (header.getProperties().get(Tab.class) == tab) return header;
            }
            return tab.getTabPane();
        }
        if (target instanceof TableColumn<?, ?> column && column.getTableView() != null) {
            // Likewise a column falls back to its table when no header claims it, and a menu item
            // to its popup's owner node.
            for (Node header : column.getTableView().lookupAll(".column-header")) {
                if (header instanceof TableColumnHeader own && own.getTableColumn() == column) return own;
            }
            return column.getTableView();
        }
        if (target instanceof MenuItem item && item.getParentPopup() != null) {
            return item.getParentPopup().getOwnerNode();
        }
        return null;
    }

    /** Where the target is drawn, in the layer's space; null when it is not on the page. */
    Bounds drawn(Object target) {
        Node node = target == null ? null : nodeOf(target);
        // Null unless the node is in a scene and sits at or under the page.
        if (node == null || node.getScene() == null || page == null || !within(node)) return null;
        // Layout bounds are carried to scene space and back into the layer, so the result already
        // includes zoom and shift.
        Bounds scene = node.localToScene(node.getLayoutBounds());
        return scene == null ? null : layer.sceneToLocal(scene);
    }

    /** Where the target is drawn when it can be seen on the canvas, else null. */
    Bounds onLayer(Object target) {
        Bounds at = drawn(target);
        Node node = target == null ? null : nodeOf(target);
        // node cannot be null here because drawn already returned bounds; the target also counts
        // as unseen when look rules hide it or it lies wholly outside the canvas.
        if (at == null || !node.isVisible() || LookApplier.hidden(node)) return null;
        return at.intersects(0, 0, getWidth(), getHeight()) ? at : null;
    }

    /** The handles drawn around the target, in the layer's space. */
    List<Bounds> handlesOf(Object target) {
        List<Bounds> out = new ArrayList<>();
        for (char one : new char[] {'M', 'W', 'H'}) {
            Bounds square = handle(target, one);
            if (square != null) out.add(square);
        }
        return out;
    }

    /** One handle of the picked thing: M moves, W sizes the width, H the height. */
    private Bounds handle(Object target, char which) {
        // Handles show only for the current pick and only when it is a Node, so a picked tab or
        // column gets none.
        Bounds at = target == picked && target instanceof Node ? drawn(target) : null;
        if (at == null) return null;
        if (which == 'M') {
            Node node = (Node) target;
            // The move handle shows when ModuleMoves reports no refusal or the listener calls the
            // node free, and sits outside the top-left corner with a 2 px gap.
            boolean movable = ModuleMoves.refusal(node) == null || events != null && events.free(node);
            return movable ? square(at.getMinX() - HANDLE - 2, at.getMinY() - HANDLE - 2) : null;
        }
        // Size handles sit on the size target's bounds, W mid-right and H mid-bottom: for x
        // 100–300 and y 50–90, W is at (300, 64) and H at (194, 90).
        Bounds sized = drawn(sizeTarget(target));
        if (sized == null || !sizable(target, which == 'W')) return null;
        return which == 'W' ? square(sized.getMaxX(), sized.getCenterY() - HANDLE / 2)
                : square(sized.getCenterX() - HANDLE / 2, sized.getMaxY());
    }

    /**
     * Checked in the order M, W, H; the char 0 means no handle is under the point.
     */
    private char handleAt(Point2D at) {
        for (char one : new char[] {'M', 'W', 'H'}) {
            Bounds square = handle(picked, one);
            if (square != null && square.contains(at)) return one;
        }
        return 0;
    }

    private static Bounds square(double x, double y) {
        return new BoundingBox(x, y, HANDLE, HANDLE);
    }

    /** Flashes the pick frame. */
    void flash() {
        // Four auto-reversed 160 ms cycles fade the frame to 0.2 and back twice, ending fully
        // opaque.
        FadeTransition blink = new FadeTransition(Duration.millis(160), frame);
        blink.setFromValue(1);
        blink.setToValue(0.2);
        blink.setCycleCount(4);
        blink.setAutoReverse(true);
        blink.play();
    }

    /** Lines along the node's edges for a moment. */
    void showGuides(Node node) {
        guides = node;
        // Restarting the timer means each new call keeps the guides for another full 1.2 s.
        guideTime.playFromStart();
        requestLayout();
    }

    // ---- drawing -----------------------------------------------------------

    @Override
    protected void layoutChildren() {
        // The layer spans the whole canvas unscaled, while the holder is page-sized and scaled by
        // its transforms.
        layer.resizeRelocate(0, 0, getWidth(), getHeight());
        scale.setX(zoom);
        scale.setY(zoom);
        if (page != null) holder.resizeRelocate(0, 0, pageWidth, pageHeight);
        layer.getChildren().removeAll(marks);
        marks.clear();
        // The frame is placed before the early return, so it is hidden when nothing is picked even
        // without a page.
        place(frame, picked == null ? null : drawn(picked));
        if (page == null || simulating) return;
        // Ghosted nodes get dashed grey boxes, flagged ones solid red, and extra multi-picks the
        // pick colour.
        for (Node node : ghosted.get()) mark(drawn(node), Color.GREY, true);
        for (Node node : flagged.get()) mark(drawn(node), Color.web("#C0392B"), false);
        for (Object target : pickedAll) if (target != picked) mark(drawn(target), PICK, false);
        for (Bounds handle : handlesOf(picked)) {
            Rectangle square = new Rectangle(handle.getMinX(), handle.getMinY(), HANDLE, HANDLE);
            square.setFill(PICK);
            marks.add(square);
        }
        // Each hinted target gets a "?" at its top-right corner; userData keeps the target for
        // click.
        for (Object target : hinted.get()) {
            Bounds at = drawn(target);
            if (at == null) continue;
            Label hint = new Label("?");
            hint.setStyle("-fx-background-color: #2F6BFF; -fx-text-fill: white; -fx-font-size: 10px;"
                    + " -fx-padding: 0 4 0 4; -fx-background-radius: 7;");
            hint.relocate(at.getMaxX() - 8, at.getMinY() - 6);
            hint.setUserData(target);
            marks.add(hint);
        }
        Bounds guide = guides == null ? null : drawn(guides);
        if (guide != null) {
            // Guides are 1 px lines through the node's four edges, across the full canvas.
            for (double x : new double[] {guide.getMinX(), guide.getMaxX()}) marks.add(line(x, 0, 1, getHeight()));
            for (double y : new double[] {guide.getMinY(), guide.getMaxY()}) marks.add(line(0, y, getWidth(), 1));
        }
        // Inserted after hover, at index 1, below the frame and the drag previews.
        layer.getChildren().addAll(1, marks);
    }

    private static Rectangle box(Color colour, double width) {
        Rectangle box = new Rectangle();
        box.setFill(Color.TRANSPARENT);
        box.setStroke(colour);
        box.setStrokeWidth(width);
        return box;
    }

    private static Rectangle line(double x, double y, double w, double h) {
        Rectangle line = new Rectangle(x, y, w, h);
        line.setFill(Color.web("#2F6BFF", 0.6));
        return line;
    }

    private void mark(Bounds at, Color colour, boolean dashed) {
        if (at == null) return;
        Rectangle box = box(colour, 2);
        if (dashed) box.getStrokeDashArray().setAll(5d, 4d);
        place(box, at);
        marks.add(box);
    }

    private static void place(Rectangle box, Bounds at) {
        // A null bounds simply hides the box.
        box.setVisible(at != null);
        if (at == null) return;
        box.setX(at.getMinX());
        box.setY(at.getMinY());
        box.setWidth(at.getWidth());
        box.setHeight(at.getHeight());
    }

    private boolean within(Node node) {
        // True only when the page is the node itself or one of its ancestors.
        for (Node at = node; at != null; at = at.getParent()) {
            if (at == page) return true;
        }
        return false;
    }

    // ---- input -------------------------------------------------------------

    private void mouse(MouseEvent e) {
        // No editing while simulating or without a page or listener, and the event then passes on
        // unconsumed.
        if (simulating || page == null || events == null) return;
        if (e.getEventType() == MouseEvent.MOUSE_MOVED) {
            events.capture(false);
            Object target = targetAt(e.getSceneX(), e.getSceneY());
            // No hover box is drawn over the current pick.
            place(hover, target == null || target == picked ? null : drawn(target));
        } else if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
            pressed(e);
        } else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            draggedTo(e);
        } else if (e.getEventType() == MouseEvent.MOUSE_RELEASED) {
            released(e);
        } else if (e.getEventType() == MouseEvent.MOUSE_EXITED_TARGET) {
            hover.setVisible(false);
        }
        // The page takes no clicks while it is being edited.
        if (e.getEventType() != MouseEvent.MOUSE_EXITED_TARGET && e.getEventType() != MouseEvent.MOUSE_ENTERED_TARGET) {
            e.consume();
        }
    }

    private void pressed(MouseEvent e) {
        // Focus lets the key filter receive arrows, Delete and undo keys after a click.
        requestFocus();
        events.settle();
        events.capture(true);
        drag = Drag.NONE;
        dragged = false;
        pressX = e.getSceneX();
        pressY = e.getSceneY();
        // The shift at press time is kept for a later pan.
        panX = shift.getX();
        panY = shift.getY();
        // The middle button always pans, whatever lies under it.
        if (e.getButton() == MouseButton.MIDDLE) {
            drag = Drag.PAN;
            return;
        }
        if (e.getButton() != MouseButton.PRIMARY) return;
        // Handles are tested before anything else, so a handle over another node wins.
        char handle = handleAt(layer.sceneToLocal(pressX, pressY));
        if (handle == 'M') {
            moving = (Node) picked;
            // A free drag is used only when the listener calls the node free and freeDrag.start
            // accepts it; otherwise it is an ordinary move.
            drag = events.free(moving) && freeDrag.start(moving) ? Drag.FREE : Drag.MOVE;
            return;
        }
        if (handle != 0) {
            sizeAcross = handle == 'W';
            sizeDown = handle == 'H';
            drag = Drag.SIZE;
            return;
        }
        split = dividerAt(e.getSceneX(), e.getSceneY());
        // A divider counts only when placeable, otherwise the press falls through to picking.
        if (split != null && placeable(split)) {
            drag = Drag.DIVIDER;
            return;
        }
        Object target = targetAt(pressX, pressY);
        // Empty space pans; pressing a target that is not the pick starts nothing, and the release
        // then picks it as a click.
        if (target == null) {
            drag = Drag.PAN;
        } else if (target == picked && target instanceof Node node && events.editable()) {
            moving = node;
            drag = events.free(node) && freeDrag.start(node) ? Drag.FREE : Drag.MOVE;
        }
    }

    private void draggedTo(MouseEvent e) {
        if (drag == Drag.NONE) return;
        // Until the pointer passes the drag distance nothing happens; the first event past it
        // decides.
        if (!dragged && !Snap.isDrag(pressX, pressY, e.getSceneX(), e.getSceneY())) return;
        // A refused move ends the gesture with dragged still false, so the release is treated as a
        // click.
        if (!dragged && drag == Drag.MOVE && (!events.editable() || ModuleMoves.refusal(moving) != null)) {
            drag = Drag.NONE;
            return;
        }
        if (!dragged && drag == Drag.MOVE) {
            // Places are gathered once, at the start, and reused on every later drag event.
            places = ModuleGridDrop.places(moving, ModuleMoves.places(moving, true));
        }
        dragged = true;
        switch (drag) {
            case PAN -> {
                shift.setX(panX + e.getSceneX() - pressX);
                shift.setY(panY + e.getSceneY() - pressY);
                requestLayout();
            }
            case MOVE -> {
                // The nearest place gets the drop line at its mark, and the status says whether
                // there is none, it is the current place, or it is a drop.
                dropAt = ModuleMoves.nearest(places, e.getSceneX(), e.getSceneY());
                Bounds line = dropAt == null ? null : layer.sceneToLocal(dropAt.mark());
                place(dropLine, line);
                tell(dropAt == null ? ModuleMoves.NO_PLACE
                        : ModuleMoves.here(moving, dropAt) ? ModuleMoves.HERE : ModuleMoves.DROP, e);
            }
            case FREE -> tell(freeDrag.dragTo(moving, pressX, pressY, e.getSceneX(), e.getSceneY(),
                    zoom, e.isAltDown()), e);
            case SIZE -> {
                Node node = nodeOf(sizeTarget(picked));
                Point2D corner = node.sceneToLocal(e.getSceneX(), e.getSceneY());
                // The size is the pointer's position in the node's own units, rounded, floored at
                // LookApplier.least: at local x 187.6 with least 40 it is 188, and at zoom 0.5 the
                // ghost is 94 px wide.
                sizedW = sizeAcross ? (double) Math.round(Math.max(LookApplier.least(node), corner.getX())) : null;
                sizedH = sizeDown ? (double) Math.round(Math.max(LookApplier.least(node), corner.getY())) : null;
                Bounds at = drawn(sizeTarget(picked));
                place(ghost, new BoundingBox(at.getMinX(), at.getMinY(),
                        sizedW == null ? at.getWidth() : sizedW * zoom,
                        sizedH == null ? at.getHeight() : sizedH * zoom));
                // The status names the dragged side with its size in points.
                tell((sizedW == null ? "Височина " + Math.round(sizedH) : "Ширина " + Math.round(sizedW)) + " т.", e);
            }
            case DIVIDER -> {
                Point2D in = split.sceneToLocal(e.getSceneX(), e.getSceneY());
                boolean across = split.getOrientation() == Orientation.HORIZONTAL;
                double size = across ? split.getWidth() : split.getHeight();
                // Kept within 0.02–0.98; on a 400 px wide horizontal split, a pointer at x 100
                // gives 0.25, and a zero size gives 0.5.
                fraction = size <= 0 ? 0.5 : Math.max(0.02, Math.min(0.98, (across ? in.getX() : in.getY()) / size));
                events.divider(split, fraction, false);
            }
            default -> { }
        }
    }

    private void released(MouseEvent e) {
        // The kind is kept and reset before any callback, so a callback sees no drag in progress.
        Drag was = drag;
        drag = Drag.NONE;
        for (Node node : List.of(dropLine, ghost, status)) node.setVisible(false);
        if (!dragged) {
            // With no real drag, a started free drag is ended without effect, and a primary
            // release is a click.
            if (was == Drag.FREE) freeDrag.end(moving, false);
            if (e.getButton() == MouseButton.PRIMARY) click(e);
            return;
        }
        dragged = false;
        switch (was) {
            case MOVE -> events.moved(moving, dropAt);
            case FREE -> {
                double[] at = freeDrag.end(moving, true);
                // A null from end means no free move is reported.
                if (at != null) events.freeMoved(moving, at[0], at[1]);
            }
            case SIZE -> events.sized(picked, sizedW, sizedH);
            case DIVIDER -> events.divider(split, fraction, true);
            default -> { }
        }
        requestLayout();
    }

    private void click(MouseEvent e) {
        Point2D at = layer.sceneToLocal(e.getSceneX(), e.getSceneY());
        // A click on a "?" hint shows its tip, or a code prompt when the tip is blank, and leaves
        // the pick unchanged.
        for (Node mark : marks) {
            if (mark instanceof Label hint && mark.getBoundsInParent().contains(at)) {
                Object target = hint.getUserData();
                String tip = LookNames.tip(target);
                hintTip.setText(tip != null && !tip.isBlank() ? tip : LookNames.codePrompt(target));
                hintTip.show(this, e.getScreenX(), e.getScreenY() + 12);
                return;
            }
        }
        Object target = targetAt(e.getSceneX(), e.getSceneY());
        // Tabs and titled panes react before the pick changes.
        passThrough(target, e);
        // The shortcut toggles the target: with A picked alone, clicking B gives [A, B] with A as
        // picked, and clicking A again gives [B] with B as picked.
        if (e.isShortcutDown() && target != null) {
            List<Object> all = new ArrayList<>(pickedAll());
            if (!all.remove(target)) all.add(target);
            pickedAll.clear();
            pickedAll.addAll(all);
            picked = all.isEmpty() ? null : all.get(0);
            events.pickedMany(List.copyOf(all));
        } else {
            // A plain click replaces the pick; clicking empty space clears it.
            select(target);
            events.picked(target);
        }
        requestLayout();
    }

    /** Tabs switch and titled panes open under a click, as the page itself would do. */
    private void passThrough(Object target, MouseEvent e) {
        if (target instanceof Tab tab && tab.getTabPane() != null && !tab.isSelected()) {
            events.passingOn();
            tab.getTabPane().getSelectionModel().select(tab);
        } else if (target instanceof TitledPane titled) {
            Node title = titled.lookup(".title");
            Bounds head = title == null ? null : title.localToScene(title.getLayoutBounds());
            // A titled pane toggles only when the click lands inside its title.
            if (head != null && head.contains(e.getSceneX(), e.getSceneY())) {
                events.passingOn();
                titled.setExpanded(!titled.isExpanded());
            }
        }
    }

    private void wheel(ScrollEvent e) {
        // Zooms only with the shortcut held, by ×1.1 or ÷1.1 a notch about the canvas centre;
        // other scrolls go on to the page.
        if (simulating || page == null || !e.isShortcutDown()) return;
        zoom(zoom * (e.getDeltaY() > 0 ? 1.1 : 1 / 1.1));
        e.consume();
    }

    private void key(KeyEvent e) {
        if (events == null) return;
        // Escape works in both modes: it stops simulating, or clears the pick.
        if (e.getCode() == KeyCode.ESCAPE) {
            if (simulating) events.stopSimulating();
            else {
                select(null);
                events.picked(null);
            }
            e.consume();
            return;
        }
        if (simulating || page == null) return;
        // Arrows on a free node nudge 1 or, with Shift, 10; Alt with Up or Down hops; Shift nudges
        // 2; otherwise Left and Up step back and Right and Down step on.
        boolean free = picked instanceof Node node && events.free(node);
        int dx = e.getCode() == KeyCode.LEFT ? -1 : e.getCode() == KeyCode.RIGHT ? 1 : 0;
        int dy = e.getCode() == KeyCode.UP ? -1 : e.getCode() == KeyCode.DOWN ? 1 : 0;
        if (e.getCode() == KeyCode.DELETE) events.delete();
        else if (e.isShortcutDown() && e.getCode() == KeyCode.Z) events.undo();
        else if (e.isShortcutDown() && e.getCode() == KeyCode.Y) events.redo();
        else if (dx == 0 && dy == 0) return;
        else if (free) events.freeNudge(dx * (e.isShiftDown() ? 10 : 1), dy * (e.isShiftDown() ? 10 : 1));
        else if (e.isAltDown() && dy != 0) events.hop(dy < 0 ? -1 : 1);
        else if (e.isShiftDown()) events.nudge(dx * 2, dy * 2);
        else events.stepPlace(dx + dy < 0 ? -1 : 1);
        // Only handled keys get here, since other keys returned earlier without being consumed.
        e.consume();
    }

    private void tell(String text, MouseEvent e) {
        status.setText(text);
        // Null or blank text hides the label.
        status.setVisible(text != null && !text.isBlank());
        Point2D at = layer.sceneToLocal(e.getSceneX(), e.getSceneY());
        status.autosize();
        status.relocate(at.getX() + 14, at.getY() + 16);
    }

    /** The keyed thing under a scene point: a tab, a column header or a node of the page. */
    private Object targetAt(double sceneX, double sceneY) {
        // Walks up from the deepest node under the point, stopping at the page, and returns the
        // first keyed tab, keyed column or keyed node; the page itself is never returned.
        Node hit = page == null ? null : LayoutCanvas.deepest(page, sceneX, sceneY);
        for (Node at = hit; at != null && at != page; at = at.getParent()) {
            if (at.getProperties().get(Tab.class) instanceof Tab tab && LookKeys.key(tab) != null) return tab;
            if (at instanceof TableColumnHeader header && header.getTableColumn() != null
                    && LookKeys.key(header.getTableColumn()) != null) return header.getTableColumn();
            if (LookKeys.key(at) != null) return at;
        }
        return null;
    }

    private SplitPane dividerAt(double sceneX, double sceneY) {
        Node hit = page == null ? null : LayoutCanvas.deepest(page, sceneX, sceneY);
        for (Node at = hit; at != null && at != page; at = at.getParent()) {
            // A divider resolves to the nearest SplitPane above it.
            if (at.getStyleClass().contains("split-pane-divider")) {
                for (Parent up = at.getParent(); up != null; up = up.getParent()) {
                    if (up instanceof SplitPane found) return found;
                }
            }
        }
        return null;
    }

    // ---- what can be done to a thing ----------------------------------------

    /** Whether a look kind is an input. */
    static boolean isInput(String kind) {
        return "Field".equals(kind) || "Area".equals(kind) || "Combo".equals(kind) || "Date".equals(kind);
    }

    /** What a size is put on: a group's input, else the thing itself. */
    static Object sizeTarget(Object target) {
        LookKey key = LookKeys.key(target);
        // A Group is sized through its input when it has one; anything else is sized itself.
        Node input = key != null && "Group".equals(key.k()) ? LookKeys.inputOf(target) : null;
        return input != null ? input : target;
    }

    /** Whether the thing takes a size on that side. */
    static boolean sizable(Object target, boolean across) {
        Object sized = sizeTarget(target);
        // Columns take only a width.
        if (sized instanceof TableColumnBase<?, ?>) return across;
        LookKey key = LookKeys.key(sized);
        if (key == null || !(sized instanceof Region region) || sized instanceof ModulePage
                || List.of("Tab", "Sep", "Split", "Placeholder").contains(key.k())) return false;
        return LookApplier.unsizable(region, across) == null;
    }

    /** Whether the split's divider can be placed from here. */
    static boolean placeable(SplitPane split) {
        return SplitMemory.key(split) != null && SplitMemory.wish(split) != null;
    }

    /** The group around an input, or null. */
    static Node enclosingGroup(Node node, LookKey key) {
        if (key == null || !isInput(key.k())) return null;
        Node at = node.getParent();
        // Only the parent and grandparent are checked.
        for (int i = 0; i < 2 && at != null; i++, at = at.getParent()) {
            LookKey around = LookKeys.key(at);
            if (around != null && "Group".equals(around.k())) return at;
        }
        return null;
    }

    /** Scrolls every scroll pane around the node so the node shows. */
    static void scrollTo(Node node) {
        for (Node at = node.getParent(); at != null; at = at.getParent()) {
            if (!(at instanceof ScrollPane scroll) || scroll.getContent() == null) continue;
            Bounds content = scroll.getContent().getLayoutBounds();
            Bounds in = scroll.getContent().sceneToLocal(node.localToScene(node.getLayoutBounds()));
            Bounds view = scroll.getViewportBounds();
            if (in == null) continue;
            double free = content.getHeight() - view.getHeight();
            // Scroll values are fractions of the spare room: content 1000 tall in a 400 tall
            // viewport leaves 600, so a node at y 300 gives 0.5; each enclosing pane is set,
            // innermost first.
            if (free > 0) scroll.setVvalue(Math.max(0, Math.min(1, (in.getMinY() - content.getMinY()) / free)));
            double wide = content.getWidth() - view.getWidth();
            if (wide > 0) scroll.setHvalue(Math.max(0, Math.min(1, (in.getMinX() - content.getMinX()) / wide)));
        }
    }
}
