package bg.market.desktop.ui.layout;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.ui.SalesView;
import bg.market.desktop.ui.TillKeyboard;
import bg.market.desktop.ui.TillWindowKeys;
import bg.market.desktop.ui.till.BandSpec;
import bg.market.desktop.ui.till.BillPicture;
import bg.market.desktop.ui.till.ButtonMoves;
import bg.market.desktop.ui.till.ButtonSizes;
import bg.market.desktop.ui.till.ColumnAssembler;
import bg.market.desktop.ui.till.FreePlace;
import bg.market.desktop.ui.till.LayoutEdits;
import bg.market.desktop.ui.till.LayoutParts;
import bg.market.desktop.ui.till.PanelGridEdits;
import bg.market.desktop.ui.till.ResolutionProfile;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillLayoutAssets;
import bg.market.desktop.ui.till.TillSideEffects;
import bg.market.desktop.ui.till.TillWindowCatalog;
import bg.market.desktop.ui.till.TillWindowFit;
import bg.market.desktop.ui.till.TillWindowLook;
import bg.market.desktop.ui.till.TillWindowParts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Scale;
import javafx.util.Duration;

/**
 * The preview face of the layout editor: the real till drawn at the profile's size and scaled
 * into the canvas, with a marquee over the picked part and handles for dragging bands, slots,
 * the divider, the bill picture and the sampled window's parts. Input over the till is held
 * back unless the till is being simulated.
 */
final class LayoutCanvas extends Region {

    /** The screen sizes the preview can be drawn at. */
    static final List<ResolutionProfile>
            PROFILES = List.of(new ResolutionProfile(1024, 768),
            new ResolutionProfile(1280, 720),
            new ResolutionProfile(1280, 680),
            new ResolutionProfile(1920, 1080));

    /** The default profile. */
    static final ResolutionProfile SHOP = PROFILES.get(1);

    /** The profile of a till in a window. */
    static final ResolutionProfile SHOP_IN_A_WINDOW = PROFILES.get(2);

    /** The strip of grey kept around the till at every zoom. */
    private static final double MARGIN = 6;

    /** Where a move is allowed. */
    private static final Color ALLOWED = Color.web("#2F6BFF");

    /** Where it is not. */
    private static final Color REFUSED = Color.web("#C0392B");

    /** Shown over the band handle. */
    static final String BAND_HANDLE_TIP
            = "Влачи лентата на друго място - в тази половина или в другата";

    /** Shown over the span handle. */
    static final String SPAN_HANDLE_TIP = "Влачи, за да разпънеш бутона върху повече клетки;"
            + " със Shift - големината му в клетката";

    /** Shown over the picture handle. */
    static final String PICTURE_HANDLE_TIP = "Влачи - мести снимката, колелце - увеличение";

    /** How long the wheel must rest before a zoom is committed. */
    private static final Duration WHEEL_REST = Duration.millis(400);

    /** Which gesture a press has started, if any. */
    private enum Drag {NONE, BAND, DIVIDER, SLOT, SPAN, PICTURE, WINDOW, PART}

    /** Drags the window sample. */
    private final WindowSampleDrag windowDrag = new WindowSampleDrag();
    /** Which control within a window is being dragged. */
    private final WindowPartDrag partDrag = new WindowPartDrag();
    /** Sizes a button within its cell - the span handle dragged with Shift. */
    private final SlotSizeDrag sizeDrag = new SlotSizeDrag();


    private final ApiClient api;
    private final AuthSession session;
    private final Editing editing;

    /** The preview's side effects, simulated on demand - see {@link SimulationGuard}. */
    private final TillSideEffects.Recorder effects = TillSideEffects.preview();

    /** Holds the scaled till and the samples. Never managed. */
    private final Pane host = new Pane();

    /** Where the marquee and the handles are drawn, above the till. */
    private final Pane layer = new Pane();

    private final Rectangle frame = new Rectangle();
    private final Rectangle hoverFrame = new Rectangle();
    private final Label hoverLabel = new Label();
    private final Label waiting = new Label("Касата се подготвя…");
    private final Scale scale = new Scale(1, 1, 0, 0);

    /** Keeps the overlays tracking the till after every layout pulse. */
    private final Runnable afterLayout = () -> {
        // Runs after every layout pulse, so the frames follow the till even when it changes size
        // by itself.
        placeFrames();
        // the till's menu does not stay open once the canvas is no longer on screen
        if (this.till != null && !shownNow()) this.till.previewCloseMenu();
    };

    /** What follows a drag to a band or to a grid. */
    private final Rectangle ghost = new Rectangle();
    private final Label ghostLabel = new Label();
    private final Rectangle dropLine = new Rectangle();
    /** The grid cells a dragged slot would cover. */
    private final Rectangle cellHighlight = new Rectangle();
    /** The strip the divider hovers on, and the line it would move to. */
    private final Rectangle dividerStrip = new Rectangle();
    private final Rectangle dividerLine = new Rectangle();
    /** Describes the drop while dragging. */
    private final Label dragLabel = new Label();
    /** Grip for moving the picked band. */
    private final StackPane bandHandle = handle("⠿");
    /** Grip on the picked slot's corner for spanning or sizing it. */
    private final StackPane spanHandle = handle("◢");
    /** Grip for moving and zooming the bill picture. */
    private final StackPane pictureHandle = handle("✥");

    private SalesView till;

    /** The sampled window, drawn for real against the till. */
    private DialogPane windowSample;
    /** The catalogue name of the sampled window. */
    private String sampleWindow = "";

    /** The keyboard sample under the window sample. */
    private Region keyboardSample;
    /** The layout the till is showing. */
    private TillLayout shown;
    private ResolutionProfile profile = SHOP;
    private boolean parked;
    private boolean machineButtons;
    private String picked = "layout";
    private String hovered;

    /** Told of every part picked on the canvas. */
    private Consumer<String> onPick = part -> {

    };
    private Scene watchedScene;
    private ContextMenu menu;

    // One drag at a time.

    private Drag candidate = Drag.NONE;
    private Drag dragging = Drag.NONE;
    private double pressX;
    private double pressY;
    private String dragBand;
    private String dragSlot;

    /** The dragged part's bounds on the layer at press. */
    private Bounds dragBounds;
    private String dropSide;

    /** {@code null} for "to the end of the column". */
    private String dropBefore;
    private boolean dropAllowed;

    /** The divider share this would set, or {@code NaN} for "nowhere yet". */
    private double dropShare = Double.NaN;

    /** The cell a slot drag is over, or {@code null} for "not over a grid". */
    private int[] dropCell;

    /** The size a slot drag would give it, in whole cells. */
    private int[] dropSpan;

    /** {@code functions} or {@code keys}. */
    private String dropGrid;

    /** Which band, and before which slot - {@code null} for the end. */
    private String dropBand;
    private int dropIndex = -1;

    /** Where the picture was, where it is, and how far it may travel in this frame. */
    private double[] pictureWas;
    private double[] pictureTravel;
    private double[] pictureNow;

    /** The zoom the wheel asks for, held until it stops - see {@link #WHEEL_REST}. */
    private double wheelZoom = Double.NaN;
    private final PauseTransition wheelRest = new PauseTransition(WHEEL_REST);

    /** Takes the focus back whenever it lands in the till while not simulating. */
    private final ChangeListener<Node> focusGuard = (obs, was, now) -> {
        // Focus in the till is taken back only when not simulating.
        if (now != null && !effects.simulating() && inTill(now)) requestFocus();
    };

    LayoutCanvas(ApiClient api, AuthSession session, Editing editing) {
        this.api = api;
        this.session = session;
        // A null editor is replaced by one that ignores every change, so callers never need to
        // check it.
        this.editing = editing == null ? change -> {

        } : editing;
        getStyleClass().add("layout-canvas");
        setStyle("-fx-background-color: #D5DAE1;");
        setFocusTraversable(false);

        // Host and layer are unmanaged and sized by hand in layoutChildren, so the till's own size
        // never sets the canvas size.
        host.setManaged(false);
        layer.setManaged(false);
        host.setClip(new Rectangle());
        layer.setClip(new Rectangle());

        frame.setFill(Color.TRANSPARENT);
        frame.setStroke(Color.web("#FF7A00"));
        frame.setStrokeWidth(2.5);
        frame.setMouseTransparent(true);
        hoverFrame.setFill(Color.web("#2F6BFF", 0.08));
        hoverFrame.setStroke(ALLOWED);
        hoverFrame.setStrokeWidth(1.5);
        hoverFrame.getStrokeDashArray().setAll(6d, 4d);
        hoverFrame.setMouseTransparent(true);
        hoverFrame.setVisible(false);
        hoverLabel.setMouseTransparent(true);
        hoverLabel.setVisible(false);
        hoverLabel.setStyle(bubbleStyle("#2F6BFF"));
        waiting.getStyleClass().add("text-muted");

        ghost.setFill(Color.web("#2F6BFF", 0.22));
        ghost.setStroke(ALLOWED);
        ghost.setStrokeWidth(1.5);
        ghost.setMouseTransparent(true);
        ghost.setVisible(false);
        ghostLabel.setMouseTransparent(true);
        ghostLabel.setVisible(false);
        ghostLabel.setStyle(bubbleStyle("#2F6BFF"));
        dropLine.setHeight(3);
        dropLine.setFill(ALLOWED);
        dropLine.setMouseTransparent(true);
        dropLine.setVisible(false);
        cellHighlight.setFill(Color.web("#2F6BFF", 0.25));
        cellHighlight.setStroke(ALLOWED);
        cellHighlight.setStrokeWidth(2.0);
        cellHighlight.setMouseTransparent(true);
        cellHighlight.setVisible(false);
        dividerStrip.setFill(Color.web("#2F6BFF", 0.1));
        dividerStrip.setMouseTransparent(true);
        dividerStrip.setVisible(false);
        dividerLine.setWidth(2.0);
        dividerLine.setFill(ALLOWED);
        dividerLine.setMouseTransparent(true);
        dividerLine.setVisible(false);
        dragLabel.setMouseTransparent(true);
        dragLabel.setVisible(false);
        dragLabel.setStyle(bubbleStyle("#1F2937"));
        bandHandle.setVisible(false);
        spanHandle.setVisible(false);
        pictureHandle.setVisible(false);

        wheelRest.setOnFinished(e -> setWheelZoom());
        // The order of children is the drawing order: the labels last, so they stay above the
        // handles.
        layer.getChildren().addAll(hoverFrame, frame, dividerStrip, cellHighlight, dropLine,
                dividerLine, ghost, bandHandle, spanHandle, pictureHandle, ghostLabel, dragLabel, hoverLabel);
        overlapMarks.setMouseTransparent(true);
        // The overlap marks go at index 1, above the hover frame but under the picked frame and
        // every handle.
        layer.getChildren().add(1, overlapMarks);   // under every handle
        getChildren().addAll(host, layer, waiting);

        wireInput();
        sceneProperty().addListener((obs, was, scene) -> watch(scene));
    }

    private static String bubbleStyle(String colour) {
        return "-fx-background-color: " + colour + "; -fx-text-fill: white;"
                + " -fx-font-size: 11px; -fx-padding: 1 5 1 5; -fx-background-radius: 3;";
    }

    private static StackPane handle(String glyph) {
        Label label = new Label(glyph);
        label.setStyle("-fx-text-fill: white; -fx-font-size: 13px;");
        StackPane pane = new StackPane(label);
        pane.setStyle("-fx-background-color: #FF7A00; -fx-background-radius: 4;");
        pane.setAlignment(Pos.CENTER);
        pane.setMinSize(24, 24);
        pane.setPrefSize(24, 24);
        pane.setMaxSize(28, 28);
        pane.setMouseTransparent(true);
        pane.setOpacity(0.92);
        return pane;
    }

    // ---- the dialog's side of the pick ----

    void onPick(Consumer<String> listener) {
        onPick = listener == null ? part -> {

        } : listener;
    }

    /** The live till, once shown. */
    SalesView till() {
        return till;
    }

    TillLayout shown() {
        return shown;
    }

    /** Hands the till a model to draw, building the till on the first call. */
    void show(TillLayout layout) {
        shown = layout;
        if (till == null) {
            till = SalesView.preview(api, session, layout, effects);
            till.setManaged(false);
            till.getTransforms().setAll(scale);
            host.getChildren().setAll(till);
            waiting.setVisible(false);
            till.showPreview();
            // The toggles set before the till existed are applied once it is built.
            if (machineButtons) till.previewMachineButtons(true);
            if (parked) till.previewParked(true);
        } else {
            till.previewLayout(layout);
        }
        // Every rebuild can add focusable controls, so they are turned off again each time.
        noCaretInside(till);
        // The sample's look is refreshed at once for the new layout.
        if (windowSample != null) TillWindowLook.style(windowSample, TillWindowCatalog.view(layout, sampleWindow));
        // The one that is showing is built against the OLD model.
        if (keyboardSample != null) keyboardSample.getProperties().put("for", null);
        requestLayout();
    }

    void profile(ResolutionProfile next) {
        profile = next;
        requestLayout();
    }

    /** Switches the preview between the panel and the tiles. */
    void showPanel(boolean keypad) {
        if (till != null) {
            till.previewPanel(keypad);
            noCaretInside(till);
        }
    }

    boolean showsPanel() {
        return till != null && till.previewShowsPanel();
    }

    /** Shows or hides the parked bills in the preview. */
    void showParked(boolean parked) {
        this.parked = parked;
        if (till != null) till.previewParked(parked);
    }

    /** Shows or hides the machine buttons in the preview. */
    void showMachineButtons(boolean machine) {
        machineButtons = machine;
        if (till != null) {
            till.previewMachineButtons(machine);
            noCaretInside(till);
        }
    }

    /** Moves the marquee without re-picking, so the tree calling this does not loop back. */
    void select(String part) {
        picked = part == null ? "layout" : part;
        placeFrames();
    }

    // ---- simulating ----------------------------------------------------------

    /**
     * Lets the till be used rather than picked from, with its side effects simulated - see
     * {@link SimulationGuard}.
     */
    void simulate(boolean on) {
        // Asking for the current state is a no-op, so SimulationGuard is never entered or left
        // twice.
        if (on == effects.simulating()) return;
        effects.simulate(on);
        // While simulating, the overlays are hidden and stop catching input, so the till gets its
        // own clicks.
        layer.setVisible(!on);
        layer.setMouseTransparent(on);
        if (on) {
            SimulationGuard.on(this);
            if (till != null) till.previewReleaseMenu();   // the run's own handlers
        } else {
            SimulationGuard.off(this);
            // Back in editing, the till's menu picks the part instead of running its action.
            if (till != null) till.previewHoldMenu(part -> {
                picked = part;
                placeFrames();
                onPick.accept(part);
            });
            // Focus is taken back from whatever the simulated till held.
            requestFocus();
        }
    }

    boolean simulating() {
        return effects.simulating();
    }

    /** Closes the till's menu. */
    void closeMenu() {
        if (till != null) till.previewCloseMenu();
    }

    /** Whether the canvas is on a showing window and visible all the way up. */
    private boolean shownNow() {
        if (getScene() == null || getScene().getWindow() == null
                || !getScene().getWindow().isShowing()) return false;
        for (Node n = this; n != null; n = n.getParent())
            if (!n.isVisible()) return false;
        return true;
    }

    /** Releases the till, the wheel timer and the scene listeners. Call before the window is let go. */
    void dispose() {
        if (till != null) till.previewCloseMenu();
        // A simulation left running is stopped and the guard released before the till is disposed.
        if (effects.simulating()) {
            effects.simulate(false);
            SimulationGuard.off(this);
        }
        wheelRest.stop();
        if (till != null) till.dispose();
        // Watching null removes the pulse and focus listeners from the scene.
        watch(null);
    }

    // ---- layout: free resize, so the host and the layer are laid out by hand

    @Override
    protected void layoutChildren() {
        double width = getWidth();
        double height = getHeight();
        host.resizeRelocate(0, 0, width, height);
        layer.resizeRelocate(0, 0, width, height);
        ((Rectangle) host.getClip()).setWidth(width);
        ((Rectangle) host.getClip()).setHeight(height);
        ((Rectangle) layer.getClip()).setWidth(width);
        ((Rectangle) layer.getClip()).setHeight(height);

        waiting.autosize();
        waiting.relocate((width - waiting.getWidth()) / 2, (height - waiting.getHeight()) / 2);

        if (till != null) {
            // The zoom fits the profile inside the canvas less the margin on both sides, and is
            // never below 0.05. A 1280x720 profile in a 652x372 canvas gives min(0.5, 0.5) = 0.5.
            double factor = Math.max(0.05,
                    Math.min((width - 2 * MARGIN) / profile.width(), (height - 2 * MARGIN) / profile.height()));
            scale.setX(factor);
            scale.setY(factor);
            // The till is laid out at the profile's full size and only the scale shrinks it, so it
            // lays itself out as at that resolution; the offset is rounded to whole pixels to keep
            // edges sharp.
            till.resizeRelocate(Math.round((width - profile.width() * factor) / 2),
                    Math.round((height - profile.height() * factor) / 2), profile.width(), profile.height());
        }
    }

    /** The zoom at which the till is drawn. */
    double factor() {
        return scale.getX();
    }

    @Override
    protected double computePrefWidth(double height) {
        return 640;
    }

    @Override
    protected double computePrefHeight(double width) {
        return 360;
    }

    // ---- input -----------------------------------------------------------

    /**
     * The layer takes every mouse and touch event over the till. Scrolling is handed on to the
     * till node under the pointer, and keys aimed at the till are consumed unless simulating.
     */
    private void wireInput() {
        layer.setPickOnBounds(true);

        layer.addEventHandler(MouseEvent.MOUSE_MOVED, e -> hover(e.getSceneX(), e.getSceneY()));
        layer.addEventHandler(MouseEvent.MOUSE_EXITED, e -> hover(Double.NaN, Double.NaN));

        layer.addEventHandler(MouseEvent.MOUSE_PRESSED, this::pressed);
        layer.addEventHandler(MouseEvent.MOUSE_DRAGGED, this::draggedTo);
        layer.addEventHandler(MouseEvent.MOUSE_RELEASED, this::released);
        layer.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.SECONDARY) {
                // A right button that moved does not open the menu.
                if (e.isStillSincePress()) showMenu(e);
                return;
            }
            // A primary click that moved since the press was a drag, not a pick.
            if (e.getButton() == MouseButton.PRIMARY && !e.isStillSincePress()) return;
            String part = partAt(e.getSceneX(), e.getSceneY());
            if (part != null) {
                select(part);
                onPick.accept(part);
            }
        });
        layer.addEventHandler(ScrollEvent.ANY, e -> {
            if (pictureHandle.isVisible()
                    && pictureHandle.getBoundsInParent().contains(layer.sceneToLocal(e.getSceneX(), e.getSceneY()))) {
                // Each 40 units of wheel delta count as one notch, with at least one per event: a
                // delta of -120 gives -3.
                if (e.getDeltaY() != 0) zoomPicture((int) Math.signum(e.getDeltaY())
                        * Math.max(1, (int) Math.round(Math.abs(e.getDeltaY()) / 40)));
                e.consume();
                return;
            }
            // Outside the picture handle, scrolling goes to the till node under the pointer, so
            // lists inside the till still scroll while the layer holds back the input.
            Node target = till == null ? null : deepest(till, e.getSceneX(), e.getSceneY());
            if (target != null) Event.fireEvent(target, e.copyFor(target, target));
            e.consume();
        });
        // Touch events are consumed outright so they never reach the till.
        layer.addEventHandler(TouchEvent.ANY, Event::consume);
        addEventFilter(KeyEvent.ANY, e -> {
            // The filter sits on the canvas, so keys aimed at the till are stopped before the till
            // sees them; while simulating they pass.
            if (!effects.simulating() && e.getTarget() instanceof Node node && inTill(node)) e.consume();
        });
    }

    private void hover(double sceneX, double sceneY) {
        if (dragging != Drag.NONE) return;
        Point2D at = Double.isNaN(sceneX) ? null : layer.sceneToLocal(sceneX, sceneY);
        String part = at == null ? null : partAt(sceneX, sceneY);
        hovered = part;
        boolean onSpan = at != null && spanHandle.isVisible() && spanHandle.getBoundsInParent().contains(at);
        boolean onHandle = at != null && bandHandle.isVisible() && bandHandle.getBoundsInParent().contains(at);
        boolean onPicture = at != null && pictureHandle.isVisible() && pictureHandle.getBoundsInParent().contains(at);
        // The divider loses to any handle under the pointer.
        boolean onDivider = at != null && !onSpan && !onHandle && !onPicture && onDivider(at.getX(), at.getY());
        Cursor onSample = at == null ? null : WindowSampleDrag.cursorAt(windowSample, sceneX, sceneY);
        layer.setCursor(onSample != null ? onSample
                : onSpan ? Cursor.SE_RESIZE
                : onHandle || onPicture ? Cursor.MOVE
                : onDivider ? Cursor.H_RESIZE
                : part == null ? Cursor.DEFAULT : Cursor.HAND);
        dividerStrip.setFill(Color.web("#2F6BFF", onDivider ? 0.28 : 0.1));

        String tip = onSpan ? SPAN_HANDLE_TIP : onHandle ? BAND_HANDLE_TIP : onPicture ? PICTURE_HANDLE_TIP
                : onDivider ? "Делител: " + Divider.label(shown.columns().billShare()) + " за сметката" : null;
        // A tip replaces the part label, and the hover frame is not drawn while a tip shows.
        Bounds bounds = part == null || tip != null ? null : partBounds(part);
        boolean show = bounds != null && !part.equals(picked);
        hoverFrame.setVisible(show);
        hoverLabel.setVisible(bounds != null || tip != null);
        if (bounds != null || tip != null) {
            if (bounds != null) {
                place(hoverFrame, bounds);
                hoverLabel.setText(LayoutParts.label(part));
            } else {
                hoverLabel.setText(tip);
            }
            hoverLabel.autosize();
            // The label sits below and to the right of the pointer, kept 2 px inside the layer on
            // every side.
            double x = Math.min(at.getX() + 12, layer.getWidth() - hoverLabel.getWidth() - 2);
            double y = Math.min(at.getY() + 16, layer.getHeight() - hoverLabel.getHeight() - 2);
            hoverLabel.relocate(Math.max(2, x), Math.max(2, y));
        }
    }

    /** The part under a scene point, or {@code null} when nothing of the till is there. */
    String partAt(double sceneX, double sceneY) {
        String sample = samplePartAt(sceneX, sceneY);
        if (sample != null) return sample;
        List<String> marks = marksAt(sceneX, sceneY);
        if (marks == null) return null;
        // A point on the digit block of the keys grid picks the digit style rather than the grid.
        if (!marks.isEmpty() && "grid:keys".equals(marks.get(0)) && onDigits(sceneX, sceneY)) return DIGITS_PART;
        // A point on the till with no mark at all picks the whole layout.
        return marks.isEmpty() ? "layout" : LayoutParts.forMark(marks.get(0), shown);
    }

    /** Whether the point is on the digit block of the keys grid. */
    private boolean onDigits(double sceneX, double sceneY) {
        Object[] grid = gridNamed("keys");
        if (grid == null || !((TillLayout.Grid) grid[1]).digits()) return false;
        Point2D local = ((Region) grid[0]).sceneToLocal(sceneX, sceneY);
        // sceneToLocal may return null for a transform that cannot be inverted; that counts as no
        // cell.
        int[] cell = local == null ? null : ((PanelGridEdits.Cells) grid[2]).at(local.getX(), local.getY());
        return cell != null && "digits".equals(PanelGridEdits.occupant(
                (TillLayout.Grid) grid[1], cell[0], cell[1]));
    }

    /** The digit block's bounds on the layer: three columns by four rows from the grid's corner. */
    private Bounds digitsBounds() {
        Object[] grid = gridNamed("keys");
        if (grid == null || !((TillLayout.Grid) grid[1]).digits()) return null;
        // The block is three columns by four rows from cell 0,0.
        double[] area = ((PanelGridEdits.Cells) grid[2]).bounds(0, 0, 3, 4);
        return layer.sceneToLocal(((Region) grid[0]).localToScene(new BoundingBox(area[0], area[1], area[2], area[3])));
    }

    private Bounds partBounds(String part) {
        if (DIGITS_PART.equals(part)) return digitsBounds();
        if (part != null && part.startsWith("windows:")) {
            Node sampled = sampleNodeOf(part);
            return sampled == null ? null : boundsOnLayer(sampled);
        }
        if ("keyboard".equals(part)) {
            return keyboardSample != null && keyboardSample.isVisible() ? boundsOnLayer(keyboardSample) : null;
        }
        Node node = markedNode(part);
        return node == null ? null : boundsOnLayer(node);
    }

    /** The till marks under a point, from the deepest node up to the host. */
    private List<String> marksAt(double sceneX, double sceneY) {
        if (till == null) return null;
        Node node = deepest(till, sceneX, sceneY);
        if (node == null) return null;
        List<String> marks = new ArrayList<>();
        // The walk stops at the host, so only till marks are collected, the innermost first.
        for (Node n = node; n != null && n != host; n = n.getParent())
            if (n.getProperties().get("till.part") instanceof String mark) marks.add(mark);
        return marks;
    }

    /**
     * The deepest visible, mouse-aware node under a scene point, honouring clips. A parent
     * answers only where no child does and its own layout bounds hold the point.
     */
    static Node deepest(Node node, double sceneX, double sceneY) {
        if (!node.isVisible() || node.isMouseTransparent()) return null;
        Point2D local = node.sceneToLocal(sceneX, sceneY);
        // A Parent is tested against its local bounds, which take in children outside its layout
        // box; a leaf is tested against its layout bounds.
        if (local == null || !(node instanceof Parent ? node.getBoundsInLocal()
                : node.getLayoutBounds()).contains(local)) return null;
        if (node.getClip() != null && !node.getClip().contains(local)) return null;
        if (node instanceof Parent parent) {
            var children = parent.getChildrenUnmodifiable();
            // Children are searched last to first, since later children are drawn on top.
            for (int i = children.size() - 1; i >= 0; i--) {
                Node hit = deepest(children.get(i), sceneX, sceneY);
                if (hit != null) return hit;
            }
            // A parent answers only if no child did and the point is inside its own layout box, so
            // gaps around children that stick out are not claimed.
            return node.getLayoutBounds().contains(local) ? node : null;
        }
        return node;
    }

    // ---- dragging --------------------------------------------------------

    private void pressed(MouseEvent e) {
        candidate = Drag.NONE;
        dragging = Drag.NONE;
        requestFocus();
        // Only a primary press on a built and shown till can start a drag; the candidate was
        // cleared first, so any other press starts nothing.
        if (e.getButton() != MouseButton.PRIMARY || till == null || shown == null) return;
        Point2D at = layer.sceneToLocal(e.getSceneX(), e.getSceneY());
        pressX = at.getX();
        pressY = at.getY();

        TillWindowParts.Part onPart = samplePart(e.getSceneX(), e.getSceneY());
        // A press on a sample part drags that part, except on the sample's resize corner, which
        // belongs to the window drag below.
        if (onPart != null && WindowSampleDrag.cursorAt(windowSample, e.getSceneX(), e.getSceneY())
                != Cursor.SE_RESIZE) {
            partDrag.press(windowSample, onPart.node(), onPart.id(), e.getSceneX(), e.getSceneY());
            candidate = Drag.PART;
            return;
        }
        if (windowSample != null && windowSample.isVisible()
                && windowDrag.press(windowSample, till, e.getSceneX(), e.getSceneY())) {
            candidate = Drag.WINDOW;
            return;
        }
        // Any other press on a sample does nothing, so the till under it is never dragged by
        // mistake.
        if (samplePartAt(e.getSceneX(), e.getSceneY()) != null) return;

        // The span handle belongs to the picked slot.
        if (spanHandle.isVisible() && spanHandle.getBoundsInParent().contains(at) && LayoutParts.isSlot(picked)) {
            candidate = Drag.SPAN;
            dragSlot = LayoutParts.slotId(picked);
            sizeDrag.press(e.isShiftDown(), e.getSceneX(), e.getSceneY());
            return;
        }

        if (pictureHandle.isVisible() && pictureHandle.getBoundsInParent().contains(at)
                && till.billPictureTravel() != null) {
            TillLayout.Band bill = shown.band("BILL_LIST");
            candidate = Drag.PICTURE;
            pictureWas = new double[] {bill.number("pictureX"), bill.number("pictureY"), bill.number("pictureZoom")};
            pictureTravel = till.billPictureTravel();
            pictureNow = pictureWas.clone();
            return;
        }

        if (bandHandle.isVisible() && bandHandle.getBoundsInParent().contains(at)) {
            String band = bandOfPart(picked);
            if (band != null) {
                candidate = Drag.BAND;
                dragBand = band;
                // The ghost keeps the picked part's size and its offset from the pointer.
                dragBounds = boundsOnLayer(markedNode(picked));
                return;
            }
        }
        if (onDivider(pressX, pressY)) {
            candidate = Drag.DIVIDER;
            return;
        }

        List<String> marks = marksAt(e.getSceneX(), e.getSceneY());
        if (marks == null || marks.isEmpty()) return;
        String part = LayoutParts.forMark(marks.get(0), shown);
        // A slot outside any zone cannot be moved, so the press goes on to find a band it belongs
        // to.
        if (LayoutParts.isSlot(part) && ButtonMoves.zoneOf(shown, LayoutParts.slotId(part)) != null) {
            candidate = Drag.SLOT;
            dragSlot = LayoutParts.slotId(part);
            dragBounds = boundsOnLayer(markedNode(part));
            return;
        }
        // Marks run from the innermost outwards, so the smallest band holding the point is
        // dragged.
        for (String mark : marks) {
            String band = bandOfPart(LayoutParts.forMark(mark, shown));
            if (band != null) {
                candidate = Drag.BAND;
                dragBand = band;
                dragBounds = boundsOnLayer(markedNode(LayoutParts.forMark(mark, shown)));
                return;
            }
        }
    }

    private void draggedTo(MouseEvent e) {
        if (candidate == Drag.NONE || till == null) return;
        Point2D at = layer.sceneToLocal(e.getSceneX(), e.getSceneY());
        if (dragging == Drag.NONE) {
            // Under the threshold the user was picking, not moving.
            if (!Snap.isDrag(pressX, pressY, at.getX(), at.getY())) return;
            dragging = candidate;
            // The dragged part becomes the picked one, so the tree follows the drag.
            hoverFrame.setVisible(false);
            hoverLabel.setVisible(false);
            if (dragging == Drag.BAND) {
                // A body drag picks the panel or the tiles, whichever is showing.
                String part = "BODY".equals(dragBand) ? (showsPanel() ? "panel" : "tiles") : dragBand;
                if (!part.equals(picked)) {
                    select(part);
                    onPick.accept(part);
                }
            } else if (dragging == Drag.PART) {
                String part = "windows:part:" + partDrag.id();
                if (!part.equals(picked)) {
                    select(part);
                    onPick.accept(part);
                }
            } else if (dragging == Drag.SLOT) {
                String part = "slot:" + dragSlot;
                if (!part.equals(picked)) {
                    select(part);
                    onPick.accept(part);
                }
            }
        }
        switch (dragging) {
            case BAND -> dragBandTo(at, e.getSceneX(), e.getSceneY());
            case DIVIDER -> dragDividerTo(at, e.isAltDown());
            case SLOT -> dragSlotTo(at, e.getSceneX(), e.getSceneY());
            case SPAN -> {
                if (sizeDrag.on()) dragSizeTo(e.getSceneX(), e.getSceneY());
                else dragSpanTo(e.getSceneX(), e.getSceneY());
            }
            case PICTURE -> dragPictureTo(at);
            case WINDOW -> windowDrag.dragTo(windowSample, till, e.getSceneX(), e.getSceneY());
            case PART -> partDrag.dragTo(e.getSceneX(), e.getSceneY());
            default -> {
            }
        }
        e.consume();
    }

    private void released(MouseEvent e) {
        // The drag is read before the state is reset, so the release acts on the gesture that just
        // ended.
        Drag done = dragging;
        candidate = Drag.NONE;
        dragging = Drag.NONE;
        ghost.setVisible(false);
        ghostLabel.setVisible(false);
        dropLine.setVisible(false);
        cellHighlight.setVisible(false);
        dividerLine.setVisible(false);
        dragLabel.setVisible(false);
        // A release with no real drag is left unconsumed, so the click handler still sees it.
        if (done == Drag.NONE) return;
        e.consume();
        switch (done) {
            case BAND -> {
                if (dropAllowed && dropSide != null) {
                    // The drop fields are copied into locals because the fields are cleared below,
                    // before or after the edit runs.
                    String band = dragBand;
                    String side = dropSide;
                    String before = dropBefore;
                    editing.change(l -> LayoutEdits.moveBandBefore(l, band, side, before));
                }
            }
            case DIVIDER -> {
                if (!Double.isNaN(dropShare)) {
                    double share = dropShare;
                    editing.change(l -> LayoutEdits.billShare(l, share));
                }
            }
            case SPAN -> {
                if (sizeDrag.on()) {
                    var sized = sizeDrag.drop(dragSlot);
                    if (sized != null) editing.change(sized);
                    // A Shift size drag ends here; the span path below is not taken.
                    break;
                }
                if (dropSpan != null && dropAllowed) {
                    String id = dragSlot;
                    int cols = dropSpan[0];
                    int rows = dropSpan[1];
                    editing.change(l -> PanelGridEdits.spanSlot(l, id, cols, rows));
                }
            }
            case PICTURE -> {
                double[] now = pictureNow;
                // Only a change of position is saved; the zoom is left alone here and is set by
                // the wheel.
                if (now != null && (now[0] != pictureWas[0] || now[1] != pictureWas[1]))
                    editing.change(l -> LayoutEdits.band(l, "BILL_LIST",
                            b -> b.withProp("pictureX", now[0]).withProp("pictureY", now[1])));
                // The live preview is ended whether or not an edit was made.
                till.endBillPicturePreview();
                pictureNow = null;
            }
            // A window drop is always passed to the editor; what it does with an unmoved window is
            // up to the drop.
            case WINDOW -> editing.change(
                    windowDrag.drop(sampleWindow, TillWindowCatalog.titleOf(sampleWindow)));
            case PART -> editing.change(partDrag.drop(partWindow(), TillWindowCatalog.titleOf(partWindow())));
            case SLOT -> {
                String id = dragSlot;
                if (dropAllowed && dropGrid != null && dropCell != null) {
                    String which = dropGrid;
                    int col = dropCell[0];
                    int row = dropCell[1];
                    editing.change(l -> ButtonMoves.moveToGrid(l, id, which, col, row));
                } else if (dropAllowed && dropBand != null && dropIndex >= 0) {
                    String band = dropBand;
                    int index = dropIndex;
                    editing.change(l -> ButtonMoves.moveToBand(l, id, band, index));
                }
            }
            default -> {
            }
        }
        dropSide = null;
        dropBefore = null;
        dropCell = null;
        dropSpan = null;
        dropGrid = null;
        dropBand = null;
        dropIndex = -1;
        dropAllowed = false;
        dropShare = Double.NaN;
        // Every drop field is reset after each drag, so the next one starts from nothing.
        sizeDrag.reset();
        // Refresh the hover for where the pointer is now.
        hover(e.getSceneX(), e.getSceneY());
    }

    /**
     * Follows the pointer across the picture's travel, and says what is about to be kept.
     * The pointer's travel on the layer is divided by the zoom to get design units.
     */
    private void dragPictureTo(Point2D at) {
        // The zoom is held at 0.05 or more, matching layoutChildren, so the division cannot blow
        // up. At a zoom of 0.5, a 10 px drag is 20 design units.
        double factor = Math.max(0.05, scale.getX());
        pictureNow = new double[] {
                BillPicture.moved(pictureWas[0], (at.getX() - pressX) / factor, pictureTravel[0]),
                BillPicture.moved(pictureWas[1], (at.getY() - pressY) / factor, pictureTravel[1]),
                pictureWas[2]};
        till.previewBillPicture(pictureNow[0], pictureNow[1], pictureNow[2]);

        dragLabel.setText("Снимка: " + percent(pictureNow[0]) + " % хоризонтално, " + percent(pictureNow[1])
                + " % вертикално");
        dragLabel.autosize();
        dragLabel.relocate(Math.max(2, Math.min(at.getX() + 14, layer.getWidth() - dragLabel.getWidth() - 2)),
                Math.max(2, at.getY() + 14));
        dragLabel.setVisible(true);
    }

    /** A percentage as a person reads it: {@code 0} not {@code 0.0}, {@code -15} not {@code -15.0}. */
    private static String percent(double value) {
        // Whole values are printed without the decimal, e.g. -15 rather than -15.0; other values
        // print as the JVM formats doubles.
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /**
     * Zooms the picture live by wheel notches; the edit is made once, when the wheel rests
     * (see {@link #setWheelZoom}), so one undo restores the whole spin.
     */
    private void zoomPicture(int notches) {
        if (till == null || shown == null) return;
        TillLayout.Band bill = shown.band("BILL_LIST");
        // Zooming again before the wheel rests builds on the zoom still pending, not on the model,
        // so fast spins add up.
        double was = Double.isNaN(wheelZoom) ? bill.number("pictureZoom") : wheelZoom;
        wheelZoom = BillPicture.zoomed(was, notches);
        till.previewBillPicture(bill.number("pictureX"), bill.number("pictureY"), wheelZoom);
        // Every notch restarts the 400 ms wait, so only one edit follows a continuous spin.
        wheelRest.playFromStart();
    }

    private void setWheelZoom() {
        double zoom = wheelZoom;
        wheelZoom = Double.NaN;
        // Nothing is edited when the zoom came back to the model's own value.
        if (!Double.isNaN(zoom) && shown != null
                && zoom != shown.band("BILL_LIST").number("pictureZoom"))
            editing.change(l -> LayoutEdits.band(l, "BILL_LIST", b -> b.withProp("pictureZoom", zoom)));
        if (till != null) till.endBillPicturePreview();
    }

    /** The band a dragged part picks up, whether or not it is one itself. */
    private static String bandOfPart(String part) {
        if ("tiles".equals(part) || "panel".equals(part)) return "BODY";
        return LayoutParts.isBand(part) ? part : null;
    }

    private void dragBandTo(Point2D at, double sceneX, double sceneY) {
        if (dragBounds != null) {
            ghost.setX(at.getX() - (pressX - dragBounds.getMinX()));
            ghost.setY(at.getY() - (pressY - dragBounds.getMinY()));
            ghost.setWidth(dragBounds.getWidth());
            ghost.setHeight(dragBounds.getHeight());
            ghost.setVisible(true);
        }
        // a BODY drag is labelled as the tiles
        ghostLabel.setText(LayoutParts.label("BODY".equals(dragBand) ? "tiles" : dragBand));
        ghostLabel.autosize();
        ghostLabel.relocate(at.getX() + 14, at.getY() + 14);
        ghostLabel.setVisible(true);

        // Which side, then which band it would land before, then where the line is drawn.
        String side = sideAt(at.getX());
        Bounds column = side == null ? null : columnBounds(side);
        if (column == null) {
            dropSide = null;
            dropLine.setVisible(false);
            return;
        }
        List<Object[]> extents = bandExtents(side, dragBand);
        List<double[]> ys = new ArrayList<>();
        for (Object[] extent : extents) ys.add(new double[] {(Double) extent[1], (Double) extent[2]});
        // The insertion index counts the extents above the pointer; an index equal to the size
        // means the end of the column.
        int index = Snap.insertionIndex(ys, at.getY());
        dropSide = side;
        dropBefore = index < extents.size() ? (String) extents.get(index)[0] : null;

        // A band may stay on its own side; crossing to the other is allowed only where the model says so.
        String ownSide = LayoutEdits.sideOf(shown, dragBand);
        // Dropping on its own side is always allowed; the other side is allowed only where the
        // model permits the crossing.
        dropAllowed = side.equals(ownSide) || LayoutEdits.mayCross(shown, dragBand);
        double y = Snap.dropLine(ys, index, column.getMinY());
        dropLine.setHeight(3);
        dropLine.setX(column.getMinX());
        dropLine.setWidth(column.getWidth());
        dropLine.setY(y - dropLine.getHeight() / 2);
        dropLine.setFill(dropAllowed ? ALLOWED : REFUSED);
        ghost.setStroke(dropAllowed ? ALLOWED : REFUSED);
        dropLine.setVisible(true);

        dragLabel.setText(dropAllowed
                ? (dropBefore == null ? "в края на "
                        : "над „" + LayoutParts.label(labelOf(dropBefore)) + "“ в ")
                        + ("left".equals(side) ? "половината на сметката" : "половината на плочките")
                : "Сметката и плочките не минават в другата половина");
        dragLabel.autosize();
        dragLabel.relocate(Math.max(2, Math.min(column.getMinX(), layer.getWidth() - dragLabel.getWidth() - 2)),
                Math.max(2, y - dragLabel.getHeight() - 4));
        dragLabel.setVisible(true);
    }

    private static String labelOf(String type) {
        return "BODY".equals(type) ? "tiles" : type;
    }

    private String sideAt(double x) {
        Bounds left = columnBounds("left");
        Bounds right = columnBounds("right");
        // With only one column shown, every x belongs to it; with none, there is no side.
        if (left == null || right == null) return left != null ? "left" : right == null ? null : "right";
        double toLeft = Math.abs(x - (left.getMinX() + left.getMaxX()) / 2);
        double toRight = Math.abs(x - (right.getMinX() + right.getMaxX()) / 2);
        // A tie between the two centres goes to the left.
        return toLeft <= toRight ? "left" : "right";
    }

    private Bounds columnBounds(String side) {
        Node node = till == null ? null : find(till, "column:" + side, true);
        return node == null ? null : boundsOnLayer(node);
    }

    /**
     * The visible bands of a side as {@code [type, top, bottom]}, in the order the till's own
     * assembler shows them, measured where the till drew them. The bill titles are folded into
     * the bill list that follows them.
     */
    private List<Object[]> bandExtents(String side, String except) {
        // Each entry is {type, top, bottom}; the caller casts by position, so the order of the
        // entries matters.
        List<Object[]> extents = new ArrayList<>();
        ColumnAssembler.Column column = ColumnAssembler.assemble(shown, side);
        // The two bill bands move together, so dragging either leaves both out of the targets.
        boolean exceptBill = "BILL_LIST".equals(except) || "BILL_TITLES".equals(except);
        Bounds titles = null;
        for (var placed : column.shown(showsPanel())) {
            String type = placed.type();
            if (type.equals(except) || exceptBill && ("BILL_LIST".equals(type) || "BILL_TITLES".equals(type))) continue;
            String part = "BODY".equals(type) ? (showsPanel() ? "panel" : "tiles") : type;
            Node node = markedNode(part);
            Bounds bounds = node == null ? null : boundsOnLayer(node);
            if (bounds == null) continue;
            // A bill-titles band is held back and merged into the bill list that comes next, so
            // the two form one target; titles with no list after them are added on their own at
            // the end.
            if ("BILL_TITLES".equals(type)) { titles = bounds; continue; }
            double top = "BILL_LIST".equals(type) && titles != null ? titles.getMinY() : bounds.getMinY();
            extents.add(new Object[] {type, top, bounds.getMaxY()});
            // Titles are cleared after each other band, so they only merge into a bill list that
            // directly follows them.
            titles = null;
        }
        if (titles != null) extents.add(new Object[] {"BILL_TITLES", titles.getMinY(), titles.getMaxY()});
        return extents;
    }

    /** Whether a point is on the seam between the two columns, away from the visible handles. */
    private boolean onDivider(double x, double y) {
        double[] gutter = gutter();
        if (gutter == null || y < gutter[2] || y > gutter[3]) return false;
        List<Bounds> handles = new ArrayList<>(2);
        if (bandHandle.isVisible()) handles.add(bandHandle.getBoundsInParent());
        if (spanHandle.isVisible()) handles.add(spanHandle.getBoundsInParent());
        return Divider.hits(x, y, gutter[0], gutter[1], handles);
    }

    /**
     * Where the two columns meet: the two edges between which the seam runs and the columns'
     * vertical extent, or {@code null} when the columns are not shown.
     */
    private double[] gutter() {
        Bounds a = columnBounds("left");
        Bounds b = columnBounds("right");
        if (a == null || b == null) return null;
        // The columns are ordered by their left edges, so the gap is measured correctly whichever
        // side holds the bill.
        Bounds left = a.getMinX() <= b.getMinX() ? a : b;
        Bounds right = left == a ? b : a;
        return new double[] {left.getMaxX(), right.getMinX(), Math.min(a.getMinY(), b.getMinY()),
                Math.max(a.getMaxY(), b.getMaxY())};
    }

    private void dragDividerTo(Point2D at, boolean free) {
        Bounds tillBounds = boundsOnLayer(till);
        if (tillBounds == null) return;
        String side = shown.columns().billSide();
        // The share is worked out across the whole till width; with Alt held it is not snapped to
        // steps.
        double share = Divider.share(at.getX(), tillBounds.getMinX(), tillBounds.getWidth(), side, free,
                shown.scale().designWidth());
        dropShare = share;

        // The line sits on the edge being set, not where the pointer is.
        double x = Divider.edgeX(share, tillBounds.getMinX(), tillBounds.getWidth(), side);
        dividerLine.setX(x - 1);
        dividerLine.setY(tillBounds.getMinY());
        dividerLine.setHeight(tillBounds.getHeight());
        dividerLine.setVisible(true);

        dragLabel.setText("Сметката: " + Divider.label(share) + (free ? " (без стъпка)" : ""));
        dragLabel.autosize();
        dragLabel.relocate(Math.max(2, Math.min(x + 8, layer.getWidth() - dragLabel.getWidth() - 2)),
                Math.max(2, Math.min(at.getY() - dragLabel.getHeight() - 6, layer.getHeight() - dragLabel.getHeight() - 2)));
        dragLabel.setVisible(true);
    }

    /** The grid a slot lives on, as {@link #gridNamed} gives it, or {@code null}. */
    private Object[] gridOfSlot(String id) {
        String which = LayoutEdits.gridOf(shown, id);
        return which == null ? null : gridNamed(which);
    }

    /**
     * A shown grid by its name, as {@code {region, model, cells, name}}, or {@code null} when it
     * is not drawn.
     */
    private Object[] gridNamed(String which) {
        Node node = till == null ? null : find(till, "grid:" + which, true);
        // A grid that is hidden anywhere up to the canvas is treated as not drawn, so drags and
        // highlights never measure an invisible grid.
        if (!(node instanceof Region grid) || !visibleUpTo(grid)) return null;
        TillLayout.Grid model = PanelGridEdits.grid(shown, which);
        // The cell geometry is computed from the grid's current size on screen, so it follows
        // resizes and the profile without any caching.
        PanelGridEdits.Cells cells = PanelGridEdits.cells(model, grid.getWidth(), grid.getHeight(),
                shown.metrics().gap(), grid.getInsets().getBottom());
        return new Object[] {grid, model, cells, which};
    }

    /**
     * Whether the pointer is over a grid cell, a band that takes slots, or neither. Grids are
     * asked first; a drop that finds neither is refused.
     */
    private void dragSlotTo(Point2D at, double sceneX, double sceneY) {
        if (dragBounds != null) {
            ghost.setX(at.getX() - (pressX - dragBounds.getMinX()));
            ghost.setY(at.getY() - (pressY - dragBounds.getMinY()));
            ghost.setWidth(dragBounds.getWidth());
            ghost.setHeight(dragBounds.getHeight());
            ghost.setVisible(true);
        }
        dropCell = null;
        dropGrid = null;
        dropBand = null;
        dropIndex = -1;
        dropAllowed = false;
        cellHighlight.setVisible(false);
        dropLine.setVisible(false);
        dragLabel.setVisible(false);

        // The functions grid is asked before the keys grid, and both grids are asked before the
        // bands; the first hit wins.
        for (String which : List.of("functions", "keys")) {
            Object[] grid = gridNamed(which);
            if (grid == null) continue;
            Region gridNode = (Region) grid[0];
            PanelGridEdits.Cells cells = (PanelGridEdits.Cells) grid[2];
            Point2D local = gridNode.sceneToLocal(sceneX, sceneY);
            // The pointer must be inside the grid's layout bounds as well as in a cell, so a point
            // in the padding never counts as a cell.
            int[] cell = local == null || !gridNode.getLayoutBounds().contains(local) ? null
                    : cells.at(local.getX(), local.getY());
            if (cell != null) {
                dropOnGrid(which, gridNode, (TillLayout.Grid) grid[1], cells, cell);
                return;
            }
        }
        for (String type : List.of("DARK_BAND", "ICON_STRIP")) {
            Bounds band = boundsOnLayer(markedNode(type));
            if (band != null && band.contains(at)) { dropOnBand(type, band, at.getX()); return; }
        }
        // Reaching this point means no grid cell and no band lies under the pointer; all drop
        // fields were cleared above, so a release here changes nothing.
        ghost.setStroke(REFUSED);
    }

    /** Shows what a drop on a grid cell would do. */
    private void dropOnGrid(String which, Region gridNode, TillLayout.Grid model,
            PanelGridEdits.Cells cells, int[] cell) {
        TillLayout.Slot slot = LayoutEdits.findSlot(shown, dragSlot);
        String there = PanelGridEdits.occupant(model, cell[0], cell[1]);
        boolean ownGrid = which.equals(LayoutEdits.gridOf(shown, dragSlot));

        dropGrid = which;
        dropCell = cell;
        String refusal = ButtonMoves.moveToGridRefusal(shown, dragSlot, which, cell[0], cell[1]);
        dropAllowed = refusal == null;

        // Within its own grid the slot keeps its span, or shows the neighbour it would swap with;
        // on another grid the highlight is where the move would place it, or a single cell if refused.
        double[] area;
        if (ownGrid) {
            // Dropping on its own grid over another slot shows that slot's area, since the two
            // would swap; over an empty cell, the digits or itself, the slot keeps its own span
            // from the pointed cell.
            area = there != null && !"digits".equals(there) && !there.equals(dragSlot)
                    ? slotArea(cells, LayoutEdits.findSlot(shown, there))
                    : cells.bounds(cell[0], cell[1], slot.columns(), slot.lines());
        } else if (dropAllowed) {
            // The move is run on the shown model only to read where it would really put the slot,
            // which can differ from the cell under the pointer.
            TillLayout.Slot placed = LayoutEdits.findSlot(ButtonMoves.moveToGrid(shown, dragSlot, which, cell[0], cell[1]), dragSlot);
            area = slotArea(cells, placed);
        } else {
            area = cells.bounds(cell[0], cell[1], 1, 1);
        }
        Bounds onLayer = layer.sceneToLocal(gridNode.localToScene(
                new BoundingBox(area[0], area[1], area[2], area[3])));
        place(cellHighlight, onLayer);
        cellHighlight.setStroke(dropAllowed ? ALLOWED : REFUSED);
        cellHighlight.setFill(Color.web(dropAllowed ? "#2F6BFF" : "#C0392B", 0.25));
        cellHighlight.setVisible(true);
        ghost.setStroke(dropAllowed ? ALLOWED : REFUSED);

        // Columns and rows are shown counting from 1, while cells count from 0.
        String where = "Колона " + (cell[0] + 1) + ", ред " + (cell[1] + 1)
                + (ownGrid ? "" : " - " + ButtonMoves.ZONES.get(which));
        dragLabel.setText(!dropAllowed ? withoutFullStop(refusal)
                : there != null && !there.equals(dragSlot) ? "Разменя се с „" + there + "“" : where);
        showDragLabel(onLayer.getMinX(), onLayer.getMinY());
    }

    private void dropOnBand(String type, Bounds band, double x) {
        List<double[]> xs = new ArrayList<>();
        for (TillLayout.Slot slot : shown.band(type).slots()) {
            // Slots with no drawn node are left out, so the index counts only visible keys.
            Bounds key = slot == null ? null : boundsOnLayer(find(till, "slot:" + slot.id(), true));
            if (key != null) xs.add(new double[] {key.getMinX(), key.getMaxX()});
        }
        int index = Snap.insertionIndex(xs, x);
        dropBand = type;
        dropIndex = index;
        String refusal = ButtonMoves.moveToBandRefusal(shown, dragSlot, type, index);
        dropAllowed = refusal == null;

        // With no keys in the band the line falls at the band's left edge plus 2.
        double lineX = Snap.dropLine(xs, index, band.getMinX() + 2);
        dropLine.setX(lineX - 1.5);
        dropLine.setWidth(3);
        dropLine.setY(band.getMinY());
        dropLine.setHeight(Math.max(4, band.getHeight()));
        dropLine.setFill(dropAllowed ? ALLOWED : REFUSED);
        dropLine.setVisible(true);
        ghost.setStroke(dropAllowed ? ALLOWED : REFUSED);

        String name = BandSpec.of(type) == null ? type : BandSpec.of(type).label();
        dragLabel.setText(!dropAllowed ? withoutFullStop(refusal)
                : (index < xs.size() ? "Място " + (index + 1) : "В края") + " - " + name);
        showDragLabel(lineX, band.getMinY());
    }

    private void showDragLabel(double x, double top) {
        dragLabel.autosize();
        dragLabel.relocate(Math.max(2, Math.min(x, layer.getWidth() - dragLabel.getWidth() - 2)),
                Math.max(2, top - dragLabel.getHeight() - 4));
        dragLabel.setVisible(true);
    }

    /** The slot's rectangle in its own grid's coordinates. */
    private static double[] slotArea(PanelGridEdits.Cells cells, TillLayout.Slot slot) {
        return cells.bounds(slot.column(), slot.line(), slot.columns(), slot.lines());
    }

    /** A message without its closing full stop. */
    static String withoutFullStop(String message) {
        return message != null && message.endsWith(".") ? message.substring(0, message.length() - 1) : message;
    }

    /** The span a drag would give a slot, and what that does to the preview. */
    private void dragSpanTo(double sceneX, double sceneY) {
        Object[] grid = gridOfSlot(dragSlot);
        dropSpan = null;
        dropAllowed = false;
        cellHighlight.setVisible(false);
        dragLabel.setVisible(false);
        if (grid == null) return;
        Region gridNode = (Region) grid[0];
        PanelGridEdits.Cells cells = (PanelGridEdits.Cells) grid[2];
        TillLayout.Slot slot = LayoutEdits.findSlot(shown, dragSlot);
        Point2D local = gridNode.sceneToLocal(sceneX, sceneY);
        int[] cell = local == null ? null : cells.at(local.getX(), local.getY());
        if (cell == null || slot == null) return;

        // The span reaches from the slot's own top-left corner to the cell under the pointer, and
        // the highlight below always starts at that corner.
        int[] span = PanelGridEdits.spanTo(slot, cell[0], cell[1]);
        int cols = span[0];
        int rows = span[1];
        dropSpan = span;
        String refusal = PanelGridEdits.spanRefusal(shown, dragSlot, cols, rows);
        dropAllowed = refusal == null;

        // The whole prospective rectangle, not just the cell under the pointer.
        double[] area = cells.bounds(slot.column(), slot.line(), cols, rows);
        Bounds onLayer = layer.sceneToLocal(gridNode.localToScene(
                new BoundingBox(area[0], area[1], area[2], area[3])));
        place(cellHighlight, onLayer);
        cellHighlight.setStroke(dropAllowed ? ALLOWED : REFUSED);
        cellHighlight.setFill(Color.web(dropAllowed ? "#2F6BFF" : "#C0392B", 0.25));
        cellHighlight.setVisible(true);

        // The size is shown even when refused, with the refusal appended.
        dragLabel.setText(cols + " x " + rows + (dropAllowed ? "" : " - " + withoutFullStop(refusal)));
        dragLabel.autosize();
        dragLabel.relocate(Math.max(2, Math.min(onLayer.getMinX(), layer.getWidth() - dragLabel.getWidth() - 2)),
                Math.max(2, onLayer.getMinY() - dragLabel.getHeight() - 4));
        dragLabel.setVisible(true);
    }

    /** The size within its cell a Shift-drag of the span handle would give a slot. */
    private void dragSizeTo(double sceneX, double sceneY) {
        Object[] grid = gridOfSlot(dragSlot);
        cellHighlight.setVisible(false);
        dragLabel.setVisible(false);
        TillLayout.Slot slot = LayoutEdits.findSlot(shown, dragSlot);
        if (grid == null || slot == null) return;
        Region gridNode = (Region) grid[0];
        double[] start = sizeDrag.start();
        Point2D from = gridNode.sceneToLocal(start[0], start[1]);
        Point2D to = gridNode.sceneToLocal(sceneX, sceneY);
        if (from == null || to == null) return;
        double[] area = slotArea((PanelGridEdits.Cells) grid[2], slot);
        // Sizes come back as whole percentages of the cell, hence the division by 100 for placing
        // the box.
        int[] size = sizeDrag.dragged(slot, area[2], area[3], to.getX() - from.getX(), to.getY() - from.getY());

        double[] box = ButtonSizes.placeIn(area[2], area[3], size[0] / 100.0, size[1] / 100.0, slot.align());
        Bounds onLayer = layer.sceneToLocal(gridNode.localToScene(
                new BoundingBox(area[0] + box[0], area[1] + box[1], box[2], box[3])));
        place(cellHighlight, onLayer);
        cellHighlight.setStroke(ALLOWED);
        cellHighlight.setFill(Color.web("#2F6BFF", 0.25));
        cellHighlight.setVisible(true);

        dragLabel.setText(size[0] + " % x " + size[1] + " % от клетката");
        showDragLabel(onLayer.getMinX(), onLayer.getMinY());
    }

    // ---- the context menu ---------------------------------------------------

    private void showMenu(MouseEvent e) {
        if (menu != null) menu.hide();
        ContextMenu built = menuAt(e.getSceneX(), e.getSceneY());
        if (built == null) return;
        menu = built;
        menu.show(layer, e.getScreenX(), e.getScreenY());
    }

    /** Built but not shown, so the menu's contents can be asked for. */
    ContextMenu menuAt(double sceneX, double sceneY) {
        if (till == null || shown == null) return null;
        List<String> marks = marksAt(sceneX, sceneY);
        if (marks == null) return null;
        String slot = null;
        String grid = null;
        String band = null;
        for (String mark : marks) {
            if (slot == null && LayoutParts.isSlot(mark)) slot = LayoutParts.slotId(mark);
            if (grid == null && mark.startsWith("grid:"))
                grid = mark.substring("grid:".length());
            if (band == null && ("DARK_BAND".equals(mark) || "ICON_STRIP".equals(mark))) band = mark;
        }
        // A slot whose node carries no grid or band mark is resolved from the model.
        if (slot != null && grid == null && band == null) {
            String zone = ButtonMoves.zoneOf(shown, slot);
            grid = LayoutEdits.gridOf(shown, slot);
            band = grid == null ? zone : null;
        }

        ContextMenu built = new ContextMenu();
        if (grid != null) gridMenu(built, grid, slot, sceneX, sceneY);
        else if (band != null) bandMenu(built, band, slot, sceneX, sceneY);
        // An empty menu is returned as null, so showMenu opens nothing.
        return built.getItems().isEmpty() ? null : built;
    }

    private void gridMenu(ContextMenu built, String grid, String slot, double sceneX, double sceneY) {
        Node gridNode = find(till, "grid:" + grid, true);
        TillLayout.Grid model = PanelGridEdits.grid(shown, grid);

        int[] cell = null;
        if (gridNode instanceof Region region) {
            PanelGridEdits.Cells cells = PanelGridEdits.cells(model, region.getWidth(), region.getHeight(),
                    shown.metrics().gap(), region.getInsets().getBottom());
            Point2D local = region.sceneToLocal(sceneX, sceneY);
            cell = local == null ? null : cells.at(local.getX(), local.getY());
        }
        TillLayout.Slot button = slot == null ? null : LayoutEdits.findSlot(shown, slot);

        if (button != null) {
            String id = slot;
            MenuItem copy = item("Дублирай", () -> duplicateSlot(id));
            // The duplicate is tried on the shown model just to see whether it throws; the copy it
            // makes is thrown away.
            if (refused(l -> ButtonMoves.duplicateSlot(l, id).getKey())) {
                copy.setText("Дублирай (няма свободна клетка)");
                copy.setDisable(true);
            }
            built.getItems().add(copy);
            built.getItems().add(item(REMOVE_TEXT, () -> removeSlot(id)));
        } else if (cell != null && PanelGridEdits.occupant(model, cell[0], cell[1]) == null) {
            int col = cell[0];
            int row = cell[1];
            built.getItems().add(item(NEW_HERE_TEXT, () -> {
                // The added slot is picked once it exists.
                String[] made = new String[1];
                editing.change(l -> {
                    Map.Entry<TillLayout, String> added = PanelGridEdits.addSlot(l, grid, col, row);
                    made[0] = added.getValue();
                    return added.getKey();
                });
                // Picking happens only after the edit, once the new slot exists in the shown
                // model.
                if (made[0] != null) pickAfter("slot:" + made[0]);
            }));
        }

        // Neither on a slot nor on a cell: only the grid as a whole.
        if (cell == null && button == null) {
            built.getItems().add(edit("Добави колона вдясно", l -> PanelGridEdits.addColumn(l, grid)));
            built.getItems().add(edit("Добави ред отдолу", l -> PanelGridEdits.addRow(l, grid)));
            return;
        }

        // On a slot the insert positions hug its whole span; on an empty cell they hug that one
        // cell. For a slot at column 2 spanning 3, left is 2 and right is 5.
        int left = button != null ? button.column() : cell[0];
        int right = button != null ? button.column() + button.columns() : cell[0] + 1;
        int top = button != null ? button.line() : cell[1];
        int bottom = button != null ? button.line() + button.lines() : cell[1] + 1;
        // Column and row deletion use the cell under the pointer when there is one, so a
        // right-click on the second cell of a wide slot deletes that column rather than the slot's
        // first.
        int column = cell != null ? cell[0] : left;
        int row = cell != null ? cell[1] : top;

        if (!built.getItems().isEmpty()) built.getItems().add(new SeparatorMenuItem());
        built.getItems().add(edit("Вмъкни колона вляво", l -> PanelGridEdits.insertColumn(l, grid, left)));
        built.getItems().add(edit("Вмъкни колона вдясно", l -> PanelGridEdits.insertColumn(l, grid, right)));
        built.getItems().add(edit("Вмъкни ред отгоре", l -> PanelGridEdits.insertRow(l, grid, top)));
        built.getItems().add(edit("Вмъкни ред отдолу", l -> PanelGridEdits.insertRow(l, grid, bottom)));
        built.getItems().add(edit("Махни колоната", l -> PanelGridEdits.deleteColumn(l, grid, column)));
        built.getItems().add(edit("Махни реда", l -> PanelGridEdits.deleteRow(l, grid, row)));
    }

    /** The menu of the full-width bands: a new button at the gap under the pointer, and the slot's own items. */
    private void bandMenu(ContextMenu built, String band, String slot, double sceneX, double sceneY) {
        double pointX = layer.sceneToLocal(sceneX, sceneY).getX();
        int index = bandIndexAt(band, pointX);
        MenuItem add = item(NEW_HERE_TEXT, () -> {
            // The added slot is picked once it exists.
            String[] made = new String[1];
            editing.change(l -> {
                Map.Entry<TillLayout, String> added = ButtonMoves.addSlotToBand(l, band, index);
                made[0] = added.getValue();
                return added.getKey();
            });
            if (made[0] != null) pickAfter("slot:" + made[0]);
        });
        add.setDisable(refused(l -> ButtonMoves.addSlotToBand(l, band, index).getKey()));
        built.getItems().add(add);
        if (slot != null && LayoutEdits.findSlot(shown, slot) != null) {
            String id = slot;
            MenuItem copy = item("Дублирай", () -> duplicateSlot(id));
            copy.setDisable(refused(l -> ButtonMoves.duplicateSlot(l, id).getKey()));
            built.getItems().add(copy);
            MenuItem remove = item(REMOVE_TEXT, () -> removeSlot(id));
            remove.setDisable(refused(l -> PanelGridEdits.removeSlot(l, id)));
            built.getItems().add(remove);
        }
    }

    /** The gap in a band that a layer x falls into. */
    private int bandIndexAt(String band, double x) {
        List<double[]> xs = new ArrayList<>();
        for (TillLayout.Slot slot : shown.band(band).slots()) {
            Bounds key = slot == null ? null : boundsOnLayer(find(till, "slot:" + slot.id(), true));
            if (key != null) xs.add(new double[] {key.getMinX(), key.getMaxX()});
        }
        return Snap.insertionIndex(xs, x);
    }

    private static MenuItem item(String text, Runnable action) {
        MenuItem item = new MenuItem(text);
        item.setOnAction(e -> action.run());
        return item;
    }

    private MenuItem edit(String text, UnaryOperator<TillLayout> change) {
        MenuItem item = item(text, () -> editing.change(change));
        item.setDisable(refused(change));
        return item;
    }

    /**
     * A change counts as refused when it throws IllegalArgumentException against the shown layout;
     * any other exception is not caught here and reaches the caller.
     */
    private boolean refused(UnaryOperator<TillLayout> change) {
        try {
            change.apply(shown);
            return false;
        } catch (IllegalArgumentException refused) {
            return true;
        }
    }

    static final String DIGITS_PART = "style:digit";

    /** The text of the "new button here" item. */
    static final String NEW_HERE_TEXT = "Нов бутон тук";

    /** The text of the "remove button" item. */
    static final String REMOVE_TEXT = "Махни бутона";

    /** The text of the "duplicate" item. */
    static final String DUPLICATE_TEXT = "Дублирай";

    static final String WINDOW_PART = "part:";

    /** Duplicates a slot and picks the copy. */
    void duplicateSlot(String id) {
        if (shown == null || LayoutEdits.findSlot(shown, id) == null) return;
        String[] made = new String[1];
        editing.change(l -> {
            Map.Entry<TillLayout, String> copy = ButtonMoves.duplicateSlot(l, id);
            made[0] = copy.getValue();
            return copy.getKey();
        });
        if (made[0] != null) pickAfter("slot:" + made[0]);
    }

    void removeSlot(String id) {
        if (shown == null || LayoutEdits.findSlot(shown, id) == null) return;
        // Where to pick afterwards is taken before the edit, while the slot still exists.
        String back = LayoutParts.listed("slot:" + id, shown);
        // The refusal is tested on the current model first, so a refused removal picks nothing new
        // while the edit is still handed on.
        boolean refused = refused(l -> PanelGridEdits.removeSlot(l, id));
        editing.change(l -> PanelGridEdits.removeSlot(l, id));
        if (!refused) pickAfter(back);
    }

    /** Moves a slot one cell, or one place in its band. Returns whether it moved. */
    boolean nudge(String id, int dx, int dy) {
        if (shown == null) return false;
        TillLayout.Slot slot = LayoutEdits.findSlot(shown, id);
        String zone = slot == null ? null : ButtonMoves.zoneOf(shown, id);
        if (zone == null) return false;
        String grid = LayoutEdits.gridOf(shown, id);
        if (grid != null) {
            int col = slot.column() + dx;
            int row = slot.line() + dy;
            // Checked first, so a refused move changes nothing.
            if (PanelGridEdits.moveRefusal(shown, id, col, row) != null) return false;
            editing.change(l -> PanelGridEdits.moveSlot(l, id, col, row));
            return true;
        }
        if (dy != 0 || dx == 0) return false;   // bands step sideways only
        int at = 0;
        List<TillLayout.Slot> slots = ButtonMoves.slotsOf(shown, zone);
        while (at < slots.size() && !id.equals(slots.get(at).id())) at++;
        // Band indices count the slot itself, so moving right must skip past both the slot and its
        // right neighbour: a slot at 2 moving right inserts before index 4, a slot moving left
        // inserts before index 1.
        int index = dx < 0 ? at - 1 : at + 2;   // moving left inserts before its left neighbour
        // An index of slots.size() means the end of the band, so it is allowed; anything beyond it
        // is past the end.
        if (index < 0 || index > slots.size()) return false;
        if (ButtonMoves.moveToBandRefusal(shown, id, zone, index) != null) return false;
        editing.change(l -> ButtonMoves.moveToBand(l, id, zone, index));
        return true;
    }

    /** Picks a part and tells the listener. */
    private void pickAfter(String part) {
        select(part);
        onPick.accept(part);
    }

    // ---- the window sample -----------------------------------------------

    /** Sets which catalogue window is sampled; a different one is built afresh. */
    void sampleWindow(String title) {
        String next = title == null ? "" : title;
        if (next.equals(sampleWindow)) return;
        sampleWindow = next;
        if (windowSample != null) {
            host.getChildren().remove(windowSample);
            windowSample = null;
        }
        placeFrames();
    }

    /**
     * Draws the window sample, and the keyboard sample under it, where the till would show the
     * window for the picked part.
     */
    private void placeWindowSample() {
        // During a window drag the drag places the sample, so it is not moved back here.
        if (dragging == Drag.WINDOW) return;   // the drag is placing it
        boolean keyboard = "keyboard".equals(picked);
        boolean wanted = (LayoutParts.isWindows(picked) || keyboard) && till != null && shown != null;
        boolean bySize = wanted && TillWindowLook.bySize(shown, sampleWindow,
                TillWindowCatalog.titleOf(sampleWindow));
        TillLayout sampleView = wanted ? TillWindowCatalog.view(shown, sampleWindow) : null;
        // With no size set by the window, half is asked for.
        Bounds keys = wanted ? till.previewWindowArea(bySize ? TillWindowLook.number(sampleView,
                "windowSize") : 0.5) : null;
        if (keys == null) {
            if (windowSample != null) windowSample.setVisible(false);
            if (keyboardSample != null) keyboardSample.setVisible(false);
            return;
        }

        boolean left = TillWindowLook.onLeftHalf(shown, sampleWindow, TillWindowCatalog.titleOf(sampleWindow));
        Rectangle2D at = left ? TillWindowLook.leftHalf(
                new BoundingBox(0, 0, till.getWidth(), till.getHeight()))
                : TillWindowLook.windowRect(sampleView, keys, new BoundingBox(0, 0, till.getWidth(), till.getHeight()),
                        bySize);
        Bounds area = new BoundingBox(Math.round(at.getMinX()), Math.round(at.getMinY()),
                Math.round(at.getWidth()), Math.round(at.getHeight()));

        if (windowSample == null) {
            windowSample = TillWindowCatalog.sample(sampleWindow);
            windowSample.setManaged(false);
            windowSample.getTransforms().setAll(scale);
            windowSample.setEffect(new DropShadow(14, Color.rgb(0, 0, 0, 0.35)));
            TillWindowLook.style(windowSample, TillWindowCatalog.view(shown, sampleWindow));
            WindowSampleStyle.asTheTill(windowSample);
            host.getChildren().add(windowSample);
            noCaretInside(windowSample);
        }
        windowSample.setVisible(true);
        WindowSampleDrag.put(windowSample, till,
                new Rectangle2D(area.getMinX(), area.getMinY(), area.getWidth(), area.getHeight()));
        boolean ownKeys = !left && TillWindowKeys.covers(at, till.previewDigitsArea());
        TillWindowKeys.follow(windowSample, ownKeys, sampleView, null, area.getHeight());

        // Fitted again whenever the layout, the window, the rectangle or the keys change.
        List<Object> fitFor = List.of(shown, sampleWindow, Math.round(area.getWidth()),
                Math.round(area.getHeight()), ownKeys);
        // The fit is heavy, so it runs only when the layout, the window, the rounded size or the
        // key area differs from the last fit.
        if (!fitFor.equals(windowSample.getProperties().get("look.fitFor"))) {
            windowSample.getProperties().put("look.fitFor", fitFor);
            TillLayout view = TillWindowCatalog.view(shown, sampleWindow);
            DialogPane sample = windowSample;
            Runnable fit = () -> TillWindowFit.fit(sample, area.getWidth(), area.getHeight(), factor -> {
                sample.getProperties().put("till.window.fit", factor);
                sample.resize(area.getWidth(), area.getHeight());
                // The look is styled again because the fit factor feeds into it.
                TillWindowLook.style(sample, view);   // the factor may have changed, and it sizes the look
                sample.applyCss();
                sample.layout();
                FreePlace.placeAll(sample);
            });
            fit.run();
            // The fit is passed in so it can run again once room is made for the keys.
            TillWindowKeys.roomFor(sample, sample, area.getWidth(), area.getHeight(),
                    TillWindowFit.factor(sample.getProperties()), fit);
        }

        // The keyboard sample sits under the window, in the room left below it on the till.
        double below = till.getHeight() - area.getMaxY();
        // The keyboard sample is drawn only when at least one pixel of till is left below the
        // window; a NaN room also keeps it hidden, which is why the test is negated rather than
        // written as below > 1.
        if (keyboard && !(below <= 1)) {
            boolean across = TillKeyboard.acrossTheTill(shown);
            double from = across ? 0 : area.getMinX();
            double room = across ? till.getWidth() : area.getWidth();
            // Rebuilt for a new layout or a new width.
            if (keyboardSample == null
                    || keyboardSample.getProperties().get("for") != shown
                    || !Double.valueOf(room).equals(keyboardSample.getProperties().get("w"))) {
                host.getChildren().remove(keyboardSample);
                keyboardSample = TillKeyboard.sample(shown, room, below);
                keyboardSample.getProperties().put("for", shown);
                keyboardSample.getProperties().put("w", room);
                keyboardSample.setManaged(false);
                keyboardSample.getTransforms().setAll(scale);
                host.getChildren().add(keyboardSample);
                noCaretInside(keyboardSample);
            }
            keyboardSample.setVisible(true);
            double w = keyboardSample.getPrefWidth();
            double h = keyboardSample.getPrefHeight();
            double x = from + (room - w) / 2;
            // Under the window, or up against the till's bottom when there is not room for it.
            double y = h > below ? till.getHeight() - h : area.getMaxY();
            // The till position is turned into host coordinates, which include the till's offset;
            // the scale is applied on the sample's own transform.
            Point2D kb = till.localToParent(x, y);
            keyboardSample.relocate(kb.getX(), kb.getY());
            keyboardSample.resize(w, h);
            return;
        }
        if (keyboardSample != null) keyboardSample.setVisible(false);
    }

    /** The part under a scene point when a sample is what is under it, else {@code null}. */
    private String samplePartAt(double sceneX, double sceneY) {
        if (keyboardSample != null && keyboardSample.isVisible()
                && keyboardSample.localToScene(keyboardSample.getLayoutBounds()).contains(sceneX, sceneY))
            return "keyboard";

        if (windowSample == null || !windowSample.isVisible()) return null;
        if (!windowSample.localToScene(windowSample.getLayoutBounds()).contains(sceneX, sceneY)) return null;

        Node node = deepest(windowSample, sceneX, sceneY);
        TillWindowParts.Part own = samplePart(sceneX, sceneY);
        // A movable part wins over the style part of the deepest node.
        if (own != null) return "windows:part:" + own.id();
        return "windows:" + TillWindowLook.partOf(node == null ? windowSample : node);
    }

    /**
     * Which movable part of the sample is under a point: a freely placed part first, else the
     * part holding the deepest node there.
     */
    private TillWindowParts.Part samplePart(double sceneX, double sceneY) {
        if (windowSample == null || !windowSample.isVisible()) return null;
        if (!windowSample.localToScene(windowSample.getLayoutBounds()).contains(sceneX, sceneY)) return null;
        for (TillWindowParts.Part part : TillWindowParts.of(windowSample))
            if (FreePlace.held(part.node()) && part.node().isVisible()
                    && part.node().localToScene(part.node().getLayoutBounds()).contains(sceneX, sceneY))
                return part;
        Node node = deepest(windowSample, sceneX, sceneY);
        return node == null ? null : TillWindowParts.partAt(windowSample, node);
    }

    /** Which window a part belongs to - the sampled one, else the new-article window. */
    private String partWindow() {
        // With no window sampled, parts belong to the new-article window.
        return "".equals(sampleWindow) ? "new-article" : sampleWindow;
    }

    /** Marks over the sample's parts that overlap one another. */
    private final Group overlapMarks = new Group();

    private void markOverlaps() {
        overlapMarks.getChildren().clear();
        // Nothing is marked when no window is sampled or the sample is hidden.
        if ("".equals(sampleWindow) || windowSample == null || !windowSample.isVisible()) return;
        for (Node node : TillWindowParts.overlapping(windowSample)) {
            Bounds b = boundsOnLayer(node);
            if (b == null) continue;
            var mark = new Rectangle(b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight());
            mark.setFill(Color.web("#E53935", 0.12));
            mark.setStroke(Color.web("#E53935"));
            mark.setStrokeWidth(1.5);
            mark.getStrokeDashArray().setAll(5d, 3d);
            overlapMarks.getChildren().add(mark);
        }
    }

    boolean nudgeWindowPart(String part, KeyCode code, boolean shift) {
        if (part == null || !part.startsWith("windows:part:") || windowSample == null) return false;
        // Shift moves ten units instead of one.
        double step = shift ? 10 : 1;
        double dx = code == KeyCode.LEFT ? -step : code == KeyCode.RIGHT ? step : 0;
        double dy = code == KeyCode.UP ? -step : code == KeyCode.DOWN ? step : 0;
        Node node = sampleNodeOf(part);
        // Non-arrow keys, parts that are not found and the sample as a whole are not nudged.
        if ((dx == 0 && dy == 0) || node == null || node == windowSample) return false;
        String id = part.substring("windows:part:".length());
        editing.change(WindowPartDrag.nudge(windowSample, node, partWindow(), TillWindowCatalog.titleOf(partWindow()), id, dx, dy));
        return true;
    }

    double[] tillSize() {
        return till == null || till.getWidth() <= 0 ? null
                : new double[] {till.getWidth(), till.getHeight()};
    }

    /** Where a window part is on the sample, and how big the sample is. */
    double[] windowPartPlace(String id) {
        if (windowSample == null || !windowSample.isVisible()) return null;
        TillWindowParts.Part part = TillWindowParts.find(windowSample, id);
        if (part == null) return null;
        Point2D at = WindowPartDrag.placeOf(windowSample, part.node());
        return new double[] {at.getX(), at.getY(), windowSample.getWidth(), windowSample.getHeight()};
    }

    /** The node a part id names on the sample - for measuring, not for driving. */
    private Node sampleNodeOf(String part) {
        if (windowSample == null || !windowSample.isVisible()) return null;
        String id = part.substring("windows:".length());
        if (id.startsWith("part:")) {
            TillWindowParts.Part p = TillWindowParts.find(windowSample,
                    id.substring("part:".length()));
            // An unknown part id falls back to the whole sample.
            return p == null ? windowSample : p.node();
        }
        if ("window".equals(id)) return windowSample;
        for (Node node : windowSample.lookupAll("*"))
            if (node != windowSample && id.equals(TillWindowLook.partOf(node))
                    && (!"header".equals(id) || node.getStyleClass().contains("header-panel")))
                return node;
        return windowSample;
    }

    // ---- the marquee -------------------------------------------------------

    /** Places the marquee, the handles and the divider strip over the picked part. */
    private void placeFrames() {
        // The sample is placed first because the picked part may be inside it, and the overlap
        // marks follow its new position.
        placeWindowSample();
        markOverlaps();
        Bounds bounds = partBounds(picked);
        frame.setVisible(bounds != null);
        if (bounds != null) place(frame, bounds);

        // The hover frame is not drawn over the picked part.
        if (hovered != null && hovered.equals(picked)) hoverFrame.setVisible(false);

        boolean band = bounds != null && bandOfPart(picked) != null;
        bandHandle.setVisible(band);
        if (band) {
            double side = Snap.handleSide(bounds.getWidth(), bounds.getHeight());
            bandHandle.resizeRelocate(bounds.getMinX() + 2, bounds.getMinY() + 2, side, side);
        }
        boolean slot = bounds != null && LayoutParts.isSlot(picked)
                && shown != null && LayoutEdits.gridOf(shown, LayoutParts.slotId(picked)) != null;
        spanHandle.setVisible(slot);
        if (slot) {
            // sized to the button, in its bottom-right corner
            double side = Snap.handleSide(bounds.getWidth(), bounds.getHeight());
            spanHandle.resizeRelocate(bounds.getMaxX() - side - 2, bounds.getMaxY() - side - 2, side, side);
        }

        // only when the bill list has a picture
        boolean picture = bounds != null && "BILL_LIST".equals(picked) && shown != null
                && TillLayoutAssets.picture(shown.band("BILL_LIST"), "picture") != null;
        pictureHandle.setVisible(picture);
        if (picture) {
            double side = Snap.handleSide(bounds.getWidth(), bounds.getHeight());
            pictureHandle.resizeRelocate(
                    bounds.getMinX() + (bounds.getWidth() - side) / 2,
                    bounds.getMinY() + (bounds.getHeight() - side) / 2, side, side);
        }
        double[] gutter = gutter();
        // hidden mid-drag
        dividerStrip.setVisible(gutter != null && dragging == Drag.NONE);
        if (gutter != null) {
            // at least 24 wide, centred on the gap between the columns
            double half = Math.max(24, gutter[1] - gutter[0]) / 2;
            double centre = (gutter[0] + gutter[1]) / 2;
            dividerStrip.setX(centre - half);
            dividerStrip.setWidth(2 * half);
            dividerStrip.setY(gutter[2]);
            dividerStrip.setHeight(gutter[3] - gutter[2]);
        }
    }

    private static void place(Rectangle rectangle, Bounds bounds) {
        rectangle.setX(bounds.getMinX());
        rectangle.setY(bounds.getMinY());
        // Width and height are held at 1 or more so an empty part still shows.
        rectangle.setWidth(Math.max(1, bounds.getWidth()));
        rectangle.setHeight(Math.max(1, bounds.getHeight()));
    }

    private Bounds boundsOnLayer(Node node) {
        // Nodes off the scene or hidden anywhere up to the canvas have no bounds here.
        if (node == null || node.getScene() == null || !visibleUpTo(node)) return null;
        Bounds inScene = node.localToScene(node.getLayoutBounds());
        return inScene == null ? null : layer.sceneToLocal(inScene);
    }

    /** The till node marked for a part, or null. */
    Node markedNode(String part) {
        // The layout and the palette have no node of their own in the till.
        if (till == null || part == null || "layout".equals(part) || "palette".equals(part)) return null;
        return find(till, part, false);
    }

    private Node find(Node node, String wanted, boolean raw) {
        // Hidden subtrees are skipped, so only a shown node answers.
        if (!node.isVisible()) return null;
        Object mark = node.getProperties().get("till.part");
        if (mark instanceof String text) {
            // Raw searches match the mark itself; others match the part the mark stands for in the
            // shown layout.
            String part = raw ? text : LayoutParts.forMark(text, shown);
            if (wanted.equals(part)) return node;
        }
        if (node instanceof Parent parent)
            for (Node child : parent.getChildrenUnmodifiable()) {
                Node found = find(child, wanted, raw);
                if (found != null) return found;
            }
        return null;
    }

    /** Whether the node and every ancestor up to the canvas are visible. */
    private boolean visibleUpTo(Node node) {
        for (Node n = node; n != null && n != this; n = n.getParent()) if (!n.isVisible()) return false;
        return true;
    }

    /** Whether a node is inside the till. */
    private boolean inTill(Node node) {
        for (Node n = node; n != null; n = n.getParent()) if (n == till) return true;
        return false;
    }

    private static void noCaretInside(Node node) {
        // Only focus traversal is turned off; the controls still take clicks.
        if (node instanceof Control control) control.setFocusTraversable(false);
        if (node instanceof Parent parent)
            for (Node child : parent.getChildrenUnmodifiable()) noCaretInside(child);
    }

    private void watch(Scene scene) {
        if (watchedScene != null) {
            watchedScene.removePostLayoutPulseListener(afterLayout);
            watchedScene.focusOwnerProperty().removeListener(focusGuard);
        }
        // The till's menu is closed when the canvas leaves its scene.
        if (scene == null && till != null) till.previewCloseMenu();
        watchedScene = scene;
        if (scene != null) {
            scene.addPostLayoutPulseListener(afterLayout);
            scene.focusOwnerProperty().addListener(focusGuard);
        }
    }
}
