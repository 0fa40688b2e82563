package bg.market.desktop.ui;

import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillWindowFit;
import bg.market.desktop.ui.till.TillWindowLook;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Brings an on-screen keyboard into a dialog whose window covers the till's digit
 * keys, below the dialog's own content, and takes it out again.
 */
public final class TillWindowKeys {

    /**
     * Share of the digits' height a window has to overlap to count as covering them.
     */
    static final double COVERED = .25;

    /**
     * Share of the window's height given to the keys.
     */
    static final double SHARE = .40;

    /**
     * Property key marking the box that holds the dialog's content and the keys;
     * its value is the dialog's original content.
     */
    private static final String SHOWED = "till.keys.showed";

    /**
     * Property key holding the window height at which the keys did not fit.
     */
    private static final String NO_ROOM = "till.keys.noRoom";

    private TillWindowKeys() {}

    /**
     * True when the window overlaps at least half the digits' width and a quarter
     * of their height.
     */
    public static boolean covers(Rectangle2D window, Bounds digits) {
        if (window == null || digits == null || digits.getWidth() <= 0 || digits.getHeight() <= 0) {
            return false;
        }
        double across = Math.min(window.getMaxX(), digits.getMaxX()) - Math.max(window.getMinX(), digits.getMinX());
        double down = Math.min(window.getMaxY(), digits.getMaxY()) - Math.max(window.getMinY(), digits.getMinY());
        return across >= digits.getWidth() / 2 && down >= digits.getHeight() * COVERED;
    }

    /**
     * Puts the keys below the dialog's content when the window is covered and the
     * dialog has a field, keeps their height in step with the window, or takes
     * them out again.
     */
    public static void follow(DialogPane pane, boolean covered, TillLayout layout,
                              Window owner, double height) {
        if (pane == null) {
            return;
        }
        StackPane mine = keysOf(pane);
        // The keys only go in when the window covers the digits, the dialog has a field, and this
        // height is not one already found too small; the height is rounded to a Long so it matches
        // the value roomFor stored.
        boolean fits = covered && TillKeyboard.hasField(pane)
            && !Long.valueOf(Math.round(height)).equals(pane.getProperties().get(NO_ROOM));
        if (fits && mine != null) {
            // Already there: just track how much room the window leaves the keys.
            double room = Math.max(1, height * SHARE);
            // Comparing with the stored room skips setting the same height again on every call.
            if (!Double.valueOf(room).equals(mine.getProperties().get("till.part.keyboard.room"))) {
                mine.setPrefHeight(room);
                mine.getProperties().put("till.part.keyboard.room", room);
            }
            return;
        }
        // Reached only when fits and the keys agree after the first check, that is when the keys
        // are neither wanted nor present.
        if (fits == (mine != null)) {
            return;
        }
        if (!fits) {
            takeOut(pane);
            return;
        }

        // The current content may be null; an empty StackPane then stands in its slot in the VBox,
        // while null is what takeOut puts back.
        Node showed = pane.getContent();
        StackPane holder = new StackPane();
        TillKeyboard keyboard = TillKeyboard.inside(owner, layout, () -> enter(owner), () -> {
            takeOut(pane);
            // Keys closed: fit the window again without them.
            if (owner instanceof Stage stage && layout != null) {
                TillWindowLook.fit(stage, layout);
            }
        });
        holder.getChildren().add(keyboard.keys());
        holder.getProperties().put("till.part.keyboard", keyboard);
        holder.setPrefHeight(Math.max(1, height * TillWindowKeys.SHARE));
        holder.getProperties().put("till.part.keyboard.room", Math.max(1, height * TillWindowKeys.SHARE));
        holder.setMinHeight(0);
        holder.setMinWidth(0);
        // The keyboard is resized to whatever space the holder actually gets, not only to its
        // preferred height.
        InvalidationListener resize = o -> keyboard.fitInto(holder.getWidth(), holder.getHeight());
        holder.widthProperty().addListener(resize);
        holder.heightProperty().addListener(resize);

        VBox with = new VBox(8, showed == null ? new StackPane() : showed, holder);
        // NEVER keeps the holder at its preferred height, so extra room goes to nothing and the
        // content above is not squeezed by the keys.
        VBox.setVgrow(holder, Priority.NEVER);
        // Keep the original content so takeOut can put it back.
        with.getProperties().put(SHOWED, showed);
        pane.setContent(with);
    }

    /**
     * Takes the keys out when the window is scaled down too far or its content no
     * longer fits the available size, remembers the height that was too small,
     * and fits the window again.
     *
     * @param factor the scene's scale factor
     * @param refit  fits the window again once the keys are gone
     * @return true when the keys were taken out
     */
    public static boolean roomFor(DialogPane pane, Region root, double width, double height,
                                  double factor, Runnable refit) {
        StackPane kb = pane == null ? null : keysOf(pane);
        if (kb == null || !(kb.getProperties().get("till.part.keyboard.room") instanceof Double room)) {
            return false;
        }
        // A scale factor at or below 0.555, or NaN, counts as cramped, as does content that does
        // not fit the given size.
        boolean cramped = !(factor > 0.555) || !TillWindowFit.fits(root, width, height);
        if (!cramped) {
            return false;
        }
        // The stored room divided by SHARE gives back the window height the keys were added for;
        // 200 / 0.40 = 500. follow then will not add them again at that height.
        pane.getProperties().put(NO_ROOM, Math.round(room / TillWindowKeys.SHARE));
        takeOut(pane);
        // The keys must be out before refitting, or the fit would still measure them.
        refit.run();
        return true;
    }

    /** The same, measured against the window's current scene. */
    public static boolean roomFor(Stage window, TillLayout layout) {
        Scene scene = window.getScene();
        if (layout == null || scene == null || !(scene.getRoot() instanceof Region root)) {
            return false;
        }
        // The smaller of scene and window size is used, so a scene still larger than its stage is
        // not counted as room.
        return roomFor(paneOf(root), root,
            Math.min(scene.getWidth(), window.getWidth()), Math.min(scene.getHeight(), window.getHeight()),
            TillWindowFit.factor(scene.getProperties()),
            () -> TillWindowLook.fit(window, layout));
    }

    /** True while this dialog carries the keys below its content. */
    public static boolean inside(DialogPane pane) {
        return pane != null && keysOf(pane) != null;
    }

    /** The keys this dialog carries, or null. */
    static StackPane keysOf(DialogPane pane) {
        // Only a VBox carrying the SHOWED property counts, so content that merely happens to be a
        // VBox is left alone.
        if (pane.getContent() instanceof VBox with
            && with.hasProperties() && with.getProperties().containsKey(SHOWED)) {
            for (Node item : with.getChildren()) {
                if (item instanceof StackPane holder
                    && holder.hasProperties() && holder.getProperties().containsKey("till.part.keyboard")) {
                    return holder;
                }
            }
        }
        return null;
    }

    /** Removes the keys and puts the dialog's original content back. */
    private static void takeOut(DialogPane pane) {
        if (pane.getContent() instanceof VBox with
            && with.hasProperties() && with.getProperties().containsKey(SHOWED)) {
            Node showed = (Node) with.getProperties().get(SHOWED);
            // Clearing the children detaches the original content from the VBox before setContent
            // uses it again, since a node can have only one parent.
            with.getChildren().clear();
            pane.setContent(showed);
        }
    }

    /** The dialog a root belongs to, whether the root is the dialog or holds it. */
    static DialogPane paneOf(Parent root) {
        if (root instanceof DialogPane pane) {
            return pane;
        }
        Node held = root == null ? null : root.lookup(".dialog-pane");
        return held instanceof DialogPane pane ? pane : null;
    }

    /** Moves focus to the next field, or sends Enter when there is none. */
    static void enter(Window owner) {
        if (owner == null || owner.getScene() == null) {
            return;
        }
        Node at = owner.getScene().getFocusOwner();
        TextInputControl next = next(owner.getScene().getRoot(), at);
        if (next != null) {
            next.requestFocus();
            next.selectAll();
            return;
        }
        // No next field: pass Enter on to the focused node.
        TillKeyboard.type(at, "Enter", true);
    }

    /** The field after {@code at} in document order, or null when it is the last. */
    static TextInputControl next(Parent root, Node at) {
        if (!(at instanceof TextInputControl)) {
            return null;
        }
        List<TextInputControl> fields = new ArrayList<>();
        fields(root, fields);
        int here = fields.indexOf(at);
        // Gives null when the focused node was not collected, for example when it is hidden,
        // disabled or read-only.
        return here >= 0 && here + 1 < fields.size() ? fields.get(here + 1) : null;
    }

    private static void fields(Node node, List<TextInputControl> into) {
        // Hidden or disabled nodes are skipped together with everything below them.
        if (!node.isVisible() || node.isDisabled()) {
            return;
        }
        if (node instanceof TextInputControl field) {
            if (field.isEditable() && field.isFocusTraversable()) {
                into.add(field);
            }
            // The search does not go inside a text control, so its inner nodes are never
            // collected.
            return;
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                fields(child, into);
            }
        }
    }
}
