package bg.market.desktop.ui;

import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillWindowFrame;
import bg.market.desktop.ui.till.TillWindowLook;
import bg.market.desktop.ui.till.TillWindows;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * Places every window opened from the till over the till's keys area and, where
 * the window covers the digits, brings an on-screen keyboard into it.
 */

final class TillWindowPlacer {

    /**
     * Smallest region size that counts as a place for a window.
     */
    static final double LEAST_WIDTH = 120, LEAST_HEIGHT = 60;

    /**
     * Where a region sat relative to the till window, and the till's size when
     * it was measured.
     */
    record Place(double dx, double dy, double width, double height,
                 double tillWidth, double tillHeight) {
        /**
         * The region's screen bounds on the till, or null once the till's size
         * has changed by more than a pixel.
         */
        Bounds on(Window till) {
            // A saved place is only good for the till size it was measured at; one pixel of slack
            // allows for rounding.
            if (Math.abs(till.getWidth() - tillWidth) > 1 || Math.abs(till.getHeight() - tillHeight) > 1) {
                return null;
            }
            return new BoundingBox(till.getX() + dx, till.getY() + dy, width, height);
        }
    }

    private TillWindowPlacer() {
    }

    /**
     * The current till layout; gives null while none is set.
     */
    private static Supplier<TillLayout> look = () -> null;

    /** The till's own view, whose bounds are the area for left-half windows. */
    private static Supplier<Region> tillView = () -> null;

    /** Stage property: whether the window is typed into beside the till, without keys inside it. */
    private static final String TYPED = "till.window.typed";

    /** How many times settle waits for the scene to reach its size. */
    static final int SETTLE_TRIES = 50;

    /**
     * Sets where the layout comes from; the returned step clears it again if it
     * is still the current one.
     */
    static Runnable lookFrom(Supplier<TillLayout> layout) {
        Supplier<TillLayout> mine = layout == null ? (() -> null) : layout;
        // Each call replaces the last supplier; the returned step clears only its own, so a later
        // install is not undone by an earlier one.
        look = mine;
        return () -> {
            if (look == mine) {
                look = () -> null;
            }
        };
    }

    static Runnable install(Supplier<Window> owner,
                            BooleanSupplier shown,
                            Supplier<Region> view,
                            Supplier<Region> keys,
                            Supplier<Region> digits,
                            Supplier<Region> tiles) {
        return install(owner, shown, view, keys, digits, tiles, null, null);
    }

    /**
     * Places every stage opened from the till once it is shown, and tells the
     * till frame when keys sit beside it. The returned step undoes both.
     */
    static Runnable install(Supplier<Window> owner,
                            BooleanSupplier shown,
                            Supplier<Region> view,
                            Supplier<Region> keys,
                            Supplier<Region> digits,
                            Supplier<Region> tiles,
                            BooleanSupplier panelShown,
                            Consumer<Boolean> showPanel) {
        Supplier<Region> mine = view == null ? (() -> null) : view;
        tillView = mine;
        AtomicReference<Place> rows = new AtomicReference<>();
        AtomicReference<Place> pad = new AtomicReference<>();
        ListChangeListener<Window> placer = change -> {
            while (change.next()) {
                for (Window added : change.getAddedSubList()) {
                    Window till = owner.get();
                    // Windows shown while the till itself is not shown, and the till window
                    // itself, are not placed.
                    if (!(added instanceof Stage stage) || till == null
                        || !opensFromTill(stage, till) || !shown.getAsBoolean()) {
                        continue;
                    }
                    if (beside(stage)) {
                        // A dialog beside the till is announced to the input handling as soon as
                        // it appears, before it is placed.
                        TillWindowInput.opened(stage, till);
                    }
                    // runLater waits until the shown stage and the till have finished their
                    // current layout pass, so the bounds measured are current.
                    stage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
                      @Override
                      public void handle(WindowEvent e) {
                        stage.removeEventHandler(WindowEvent.WINDOW_SHOWN, this);
                        Platform.runLater(() -> {
                        // Without a usable measure, show the panel just long enough
                        // to measure the regions.
                        Runnable back = measured(rows, till) && measured(pad, till)
                            ? null : panelForAMoment(mine.get(), panelShown, showPanel);
                        Bounds over;
                        Bounds side;
                        try {
                            over = target(till, keys.get(), tiles.get(), rows);
                            side = kept(till, digits.get(), pad);
                        } finally {
                            if (back != null) {
                                back.run();
                            }
                        }
                        place(stage, over, side);
                        });
                      }
                    });
                }
            }
        };
        Window.getWindows().addListener(placer);
        BiPredicate<Window, String> beside = (from, id) -> {
            Window till = owner.get();
            TillLayout all = look.get();
            return till != null && from == till && all != null && shown.getAsBoolean();
        };
        TillWindowFrame.keysBeside = beside;
        return () -> {
            Window.getWindows().removeListener(placer);
            // As in lookFrom, the clear-up step resets only the values this call set.
            if (tillView == mine) {
                tillView = () -> null;
            }
            if (TillWindowFrame.keysBeside == beside) {
                TillWindowFrame.keysBeside = (from, id) -> false;
            }
        };
    }

    /** Whether the layout puts this stage on the till's left half. */
    static boolean onLeft(Stage stage) {
        TillLayout all = look.get();
        String id = stage.getScene() == null ? null : TillWindowFrame.idOf(stage.getScene().getRoot());
        return all != null && TillWindowLook.onLeftHalf(all, id, stage.getTitle());
    }

    /** A non-modal dialog marked to sit beside the till. */
    static boolean beside(Stage stage) {
        return stage.getModality() == Modality.NONE && stage.getScene() != null
            && TillWindowKeys.paneOf(stage.getScene().getRoot()) instanceof DialogPane pane
            && pane.getProperties().containsKey("till.window.beside");
    }

    /** Whether the stage was last placed to be typed into beside the till. */
    static boolean typedBeside(Stage stage) {
        return Boolean.TRUE.equals(stage.getProperties().get(TYPED));
    }

    /**
     * Whether a kept place still fits the till's current size.
     */
    private static boolean measured(AtomicReference<Place> place, Window till) {
        Place kept = place.get();
        return kept != null && kept.on(till) != null;
    }

    /**
     * Shows the hidden panel and lays the till out again; the returned step hides
     * it again. Null when nothing had to be shown.
     */
    private static Runnable panelForAMoment(
            Region till, BooleanSupplier panelShown, Consumer<Boolean> showPanel) {
        if (till == null || panelShown == null || showPanel == null || panelShown.getAsBoolean()) {
            return null;
        }
        showPanel.accept(true);
        till.applyCss();
        till.layout();
        return () -> {
            showPanel.accept(false);
            till.applyCss();
            till.layout();
        };
    }

    /** Owned by the till, directly or through other stages, or an unowned modal. */
    static boolean opensFromTill(Stage stage, Window till) {
        if (stage == till) {
            return false;
        }
        // Walks the owner chain, so a dialog opened from a dialog of the till still counts.
        for (Window at = stage.getOwner(); at != null; at = at instanceof Stage s ? s.getOwner() : null) {
            if (at == till) {
                return true;
            }
        }
        // An unowned stage counts only when it is modal.
        return stage.getOwner() == null && stage.getModality() != Modality.NONE;
    }

    /**
     * The keys' bounds, measured now or remembered from the last measure at the
     * same till size, or else the tiles' bounds.
     */
    static Bounds target(Window till, Region keys, Region tiles,
                         AtomicReference<Place> rows) {
        Place now = measure(till, keys);
        if (now != null) {
            rows.set(now);
        }
        Place kept = rows.get();
        Bounds there = kept == null ? null : kept.on(till);
        // When the keys cannot be measured and no saved place suits this till size, the tiles'
        // current bounds are used.
        return there != null ? there : bounds(tiles);
    }

    /** The area's bounds, measured now or remembered, or null. */
    static Bounds kept(Window till, Region area,
                       AtomicReference<Place> place) {
        Place now = measure(till, area);
        if (now != null) {
            place.set(now);
        }
        Place kept = place.get();
        return kept == null ? null : kept.on(till);
    }

    /** The region's place relative to the till, or null when it is not on the till's scene or too small. */
    static Place measure(Window till, Region keys) {
        if (till == null || keys == null || keys.getScene() == null
            || keys.getScene().getWindow() != till) {
            return null;
        }
        Bounds b = bounds(keys);
        // Stored as an offset from the till's corner, so the place stays right after the till
        // window moves at the same size.
        return b == null ? null : new Place(b.getMinX() - till.getX(), b.getMinY() - till.getY(),
            b.getWidth(), b.getHeight(), till.getWidth(), till.getHeight());
    }

    /** The keys when they are laid out and visible, else the tiles. */
    static Region area(Region keys, Region tiles) {
        return keys != null && keys.getScene() != null && keys.getWidth() > 0
            && visibleUpward(keys) ? keys : tiles;
    }

    /**
     * Moves and sizes the stage to its spot over the till, bringing the keys into
     * it when it covers the digits.
     */
    static void place(Stage stage, Bounds b, Bounds digits) {
        // Nothing is done when no area was found or the stage closed before the deferred call ran.
        if (b == null || !stage.isShowing()) {
            return;
        }
        Window owner = tillOf(stage);
        Bounds room = owner == null ? null
            : new BoundingBox(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
        TillLayout all = look.get();
        String id = stage.getScene() == null ? null : TillWindowFrame.idOf(stage.getScene().getRoot());
        TillLayout view = TillWindows.view(all, id, stage.getTitle());
        boolean bySize = TillWindowLook.bySize(all, id, stage.getTitle());
        Bounds area = bySize ? TillWindowSpan.area(b, digits, TillWindowLook.number(view, "windowSize")) : b;
        // Left-half windows take the left half of the till's area.
        Bounds till = tillArea(owner);
        boolean left = all != null && till != null && TillWindowLook.onLeftHalf(all, id, stage.getTitle());
        Rectangle2D at = left ? TillWindowLook.leftHalf(till)
            : TillWindowLook.windowRect(view, area, room, bySize);
        // A dialog beside the till is typed into directly when it sits on the left
        // half or leaves the digits free.
        boolean beside = beside(stage);
        // Typed means it is filled in through the till's own keys, so no keyboard is put inside
        // it.
        boolean typed = beside && (left || !TillWindowKeys.covers(at, digits));
        stage.getProperties().put(TYPED, typed);
        boolean tillCalls = beside && TillWindowInput.keyboardKeySeen(owner, at);
        TillWindowKeys.follow(stage.getScene() == null ? null
                    : TillWindowKeys.paneOf(stage.getScene().getRoot()),
            all != null && !typed && !tillCalls && (left || TillWindowKeys.covers(at, digits)), all, stage,
            at.getHeight());
        if (beside) {
            TillWindowInput.opened(stage, owner);
        }
        Insets hidden = hiddenEdges(stage);
        // The frame's size, so the scene size the stage should reach can be checked.
        double frameWidth = stage.getScene() == null ? 0 : stage.getWidth() - stage.getScene().getWidth();
        double frameHeight = stage.getScene() == null ? 0 : stage.getHeight() - stage.getScene().getHeight();
        // Moving out by the invisible borders makes the visible frame land exactly on the target
        // rectangle.
        stage.setX(at.getMinX() - hidden.getLeft());
        stage.setY(at.getMinY() - hidden.getTop());
        stage.setWidth(at.getWidth() + hidden.getLeft() + hidden.getRight());
        stage.setHeight(at.getHeight() + hidden.getTop() + hidden.getBottom());
        if (all != null) {
            // The window is fitted only after the scene has reached its new size, since the stage
            // size updates before the scene size does.
            settle(stage, all, stage.getWidth() - frameWidth, stage.getHeight() - frameHeight, SETTLE_TRIES);
        }
    }

    /** The till the stage opens from, found through the till view, else the stage's owner. */
    private static Window tillOf(Stage stage) {
        Region view = tillView.get();
        Window till = view == null || view.getScene() == null ? null : view.getScene().getWindow();
        return till != null && opensFromTill(stage, till) ? till : stage.getOwner();
    }

    /**
     * Screen bounds of the till view when it is laid out on the till's scene,
     * else of the scene's root; null when the till has no scene.
     */
    static Bounds tillArea(Window till) {
        if (till == null || till.getScene() == null || till.getScene().getRoot() == null) {
            return null;
        }
        Region view = tillView.get();
        // The till view is used only while it sits on the till's own scene and has been laid out.
        Parent root = view != null && view.getScene() == till.getScene() && view.getWidth() > 0
            ? view : till.getScene().getRoot();
        return root.localToScreen(root.getLayoutBounds());
    }

    /**
     * Waits, up to {@code tries} times, for the scene to reach the requested size,
     * then fits the window and, once sized, checks there is room for the keys.
     */
    private static void settle(Stage stage, TillLayout all,
                               double width, double height, int tries) {
        PauseTransition wait = new PauseTransition(Duration.millis(60));
        wait.setOnFinished(e -> {
            Scene scene = stage.getScene();
            if (!stage.isShowing() || scene == null) {
                return;
            }
            boolean sized = Math.abs(scene.getWidth() - width) <= 1 && Math.abs(scene.getHeight() - height) <= 1;
            // 50 tries of 60 ms each wait at most about three seconds; after that the window is
            // fitted anyway, but the room check runs only when the size was reached.
            if (!sized && tries > 1) {
                settle(stage, all, width, height, tries - 1);
                return;
            }
            TillWindowLook.fit(stage, all);
            if (sized) {
                TillWindowKeys.roomFor(stage, all);
            }
        });
        wait.play();
    }

    /**
     * Windows 10 and later draw invisible borders outside a decorated window's
     * visible frame.
     */
    private static final boolean HIDDEN_EDGES = hidesEdges(
        System.getProperty("os.name"), System.getProperty("os.version"));

    static boolean hidesEdges(String os, String version) {
        if (os == null || !os.startsWith("Windows") || version == null) {
            return false;
        }
        // Only the major version counts: "10.0" and "10" both give 10.
        int dot = version.indexOf('.');
        try {
            return Integer.parseInt((dot < 0 ? version : version.substring(0, dot)).trim()) >= 10;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The invisible borders of a decorated stage; the top has none. */
    static Insets hiddenEdges(Stage stage) {
        Scene scene = stage.getScene();
        if (!HIDDEN_EDGES || scene == null || stage.getStyle() == StageStyle.UNDECORATED
            || stage.getStyle() == StageStyle.TRANSPARENT) {
            return Insets.EMPTY;
        }
        // Decorated windows on these systems have invisible borders; one pixel of each side is
        // kept as the visible edge.
        double left = Math.max(0, scene.getX() - 1);
        double right = Math.max(0, stage.getWidth() - scene.getX() - scene.getWidth() - 1);
        double bottom = Math.max(0, stage.getHeight() - scene.getY() - scene.getHeight() - 1);
        return new Insets(0, right, bottom, left);
    }

    /** The visible part of a window on screen, without its invisible borders. */
    static Rectangle2D seen(Window window) {
        Insets hidden = window instanceof Stage stage ? hiddenEdges(stage) : Insets.EMPTY;
        return new Rectangle2D(window.getX() + hidden.getLeft(), window.getY() + hidden.getTop(),
            Math.max(1, window.getWidth() - hidden.getLeft() - hidden.getRight()),
            Math.max(1, window.getHeight() - hidden.getTop() - hidden.getBottom()));
    }

    /** Screen bounds of a visible region, or null when it is smaller than the least size. */
    static Bounds bounds(Region area) {
        if (area == null || area.getScene() == null || !visibleUpward(area)) {
            return null;
        }
        Bounds b = area.localToScreen(area.getLayoutBounds());
        // Regions smaller than 120 by 60 are not used as a place.
        return b == null || b.getWidth() < LEAST_WIDTH || b.getHeight() < LEAST_HEIGHT ? null : b;
    }

    /** Whether the node and all its parents are visible. */
    static boolean visibleUpward(Node node) {
        for (Node at = node; at != null; at = at.getParent()) {
            if (!at.isVisible()) {
                return false;
            }
        }
        return true;
    }
}
