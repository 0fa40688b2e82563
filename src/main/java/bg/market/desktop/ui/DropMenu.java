/*
 * Builds a till drop-down as a Popup holding a column of full-width buttons under its key. An
 * entry with children opens another DropMenu beside it, and the two are linked through beside and
 * under. Only the root menu adds scene-wide filters for presses and Escape, and they are removed
 * when its popup hides. Picking a plain entry climbs to the root and closes the whole chain, while
 * hold makes every shown level run one step instead.
 */
package bg.market.desktop.ui;

import bg.market.desktop.ui.till.TillLayout;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

/**
 * A till drop-down: a column of entries under its key, each either running an action or opening
 * its own entries beside it. A press outside the menu or Escape closes it; while held, a pick
 * runs the hold's step instead of the entry.
 */
final class DropMenu {

    /** One entry; {@code children} are the entries it opens instead of running an action. */
    record Entry(String label, boolean enabled, Runnable action, Node icon, Consumer<Button> paint,
                 Boolean checked, List<Entry> children, String animation, Double speed) {

        /**
         * The short form of an entry: no icon, no paint of its own, no check mark, no children,
         * and the menu's animation and speed.
         */
        Entry(String label, boolean enabled, Runnable action) {
            this(label, enabled, action, null, null, null, List.of(), null, null);
        }

        boolean opens() {
            return children != null && !children.isEmpty();
        }
    }

    private final Region key;
    private final Popup popup = new Popup();
    private final VBox column = new VBox(1);
    private final String animation;
    private final double rate;
    /**
     * The submenu currently open from this menu, if any.
     */
    private DropMenu beside;
    /**
     * The menu this one was opened from; null for the root.
     */
    private DropMenu under;
    private Runnable held;
    /**
     * Set once closing starts, so further closes return early and isOpen reports false during the
     * closing animation.
     */
    private boolean closing;
    /**
     * The scene holding the filters. Only open sets it, and null means the filters are already
     * removed.
     */
    private Scene owner;
    private final EventHandler<MouseEvent> elsewhere;
    private final EventHandler<KeyEvent> escape = e -> {
        if (e.getCode() == KeyCode.ESCAPE) {
            e.consume();
            close(null);
        }
    };

    private DropMenu(Region key, String animation, Double speed) {
        this.key = key;
        this.animation = animation;
        // Speed is clamped to 0.05–4.0, so 10 becomes 4.0; null means 1.0.
        this.rate = speed == null ? 1.0 : Math.max(0.05, Math.min(4.0, speed));
        // A press on the key is left to the key, which closes the menu itself.
        this.elsewhere = e -> {
            // Presses elsewhere are consumed, so such a press only closes the menu and does not
            // reach what lies under it.
            if (!(e.getTarget() instanceof Node at) || !within(at, key)) {
                e.consume();
                close(null);
            }
        };
    }

    /** Opens the entries under the key; null when the key is not on screen. */
    static DropMenu open(Region key, List<Entry> entries, Consumer<Button> paint, boolean upper,
                         String animation, Double speed, TillLayout.Panel panel) {
        // No scene or no screen position means the key is not shown, so no menu is made.
        Bounds at = key.getScene() == null ? null : key.localToScreen(key.getLayoutBounds());
        if (at == null) return null;
        DropMenu menu = new DropMenu(key, animation, speed);
        // Entries are as wide as the key, but at least 180 px.
        menu.fill(entries, paint, upper, panel, Math.max(180, at.getWidth()));
        menu.popup.setAutoFix(true);
        menu.popup.getContent().add(menu.column);
        menu.owner = key.getScene();
        menu.owner.addEventFilter(MouseEvent.MOUSE_PRESSED, menu.elsewhere);
        menu.owner.addEventFilter(KeyEvent.KEY_PRESSED, menu.escape);
        // Removing the filters on hide covers every way the popup goes away, including dismiss.
        menu.popup.setOnHidden(e -> menu.stopListening());
        menu.popup.show(key.getScene().getWindow(), at.getMinX(), at.getMaxY());
        PaymentChooser.animate(menu.column, animation, menu.rate, true, null);
        return menu;
    }

    private void fill(List<Entry> entries, Consumer<Button> paint, boolean upper, TillLayout.Panel panel,
                      double width) {
        // Panel font settings become inline CSS; for example, 18 px and bold give " -fx-font-size:
        // 18px; -fx-font-weight: bold;".
        String font = (panel != null && panel.menusFontPx() > 0 ? " -fx-font-size: " + panel.menusFontPx() + "px;" : "")
                + (panel != null && panel.menusBoldOn() ? " -fx-font-weight: bold;" : "")
                + (panel != null && panel.menusFamily() != null ? " -fx-font-family: '" + panel.menusFamily() + "';" : "");
        for (Entry entry : entries) {
            // A checked entry gets a tick in front, and an entry that opens others gets "▸" after
            // its label.
            String words = (Boolean.TRUE.equals(entry.checked()) ? "✓ " : "")
                    + (entry.opens() ? entry.label() + "  ▸" : entry.label());
            Button face = new Button(upper ? words.toUpperCase(Locale.ROOT) : words);
            face.setFocusTraversable(false);
            face.setMaxWidth(Double.MAX_VALUE);
            face.setMinWidth(width);
            face.setDisable(!entry.enabled());
            (entry.paint() != null ? entry.paint() : paint).accept(face);
            // An entry's own paint wins over the menu's. Alignment and font are added after the
            // paint, so they are appended to the style it leaves.
            face.setStyle(face.getStyle() + " -fx-alignment: CENTER_LEFT;" + font);
            if (entry.icon() != null) {
                face.setGraphic(entry.icon());
                face.setContentDisplay(ContentDisplay.LEFT);
            }
            face.setOnAction(e -> pick(face, entry, paint, upper, panel, width));
            column.getChildren().add(face);
        }
    }

    private void pick(Button face, Entry entry, Consumer<Button> paint, boolean upper, TillLayout.Panel panel,
                      double width) {
        // While held, any pick runs the hold's step and neither opens nor closes anything.
        if (held != null) {
            held.run();
            return;
        }
        // Any pick first dismisses an open sibling submenu.
        if (beside != null) beside.dismiss();
        if (entry.opens()) {
            beside = new DropMenu(face, entry.animation(), entry.speed());
            beside.under = this;
            beside.fill(entry.children(), paint, upper, panel, width);
            beside.popup.getContent().add(beside.column);
            beside.popup.setAutoFix(true);
            Bounds at = face.localToScreen(face.getLayoutBounds());
            // The submenu is owned by this popup and placed at the entry's right edge. It sets no
            // owner, so it adds no filters of its own.
            beside.popup.show(popup, at.getMaxX(), at.getMinY());
            PaymentChooser.animate(beside.column, entry.animation(), beside.rate, true, null);
            return;
        }
        // A plain pick closes from the root, so the submenus are dismissed and the root's filters
        // removed in one call.
        DropMenu root = this;
        while (root.under != null) root = root.under;
        root.close(entry.action());
    }

    boolean isOpen() {
        return popup.isShowing() && !closing;
    }

    Region key() {
        return key;
    }

    /** Closes at once, without animation and without running anything. */
    void dismiss() {
        if (beside != null) beside.dismiss();
        popup.hide();
    }

    /** Plays the closing animation, then runs {@code then} (which may be null). */
    void close(Runnable then) {
        // The guard makes a second close, or a close after hiding, do nothing.
        if (closing || !popup.isShowing()) return;
        closing = true;
        stopListening();
        if (beside != null) beside.dismiss();
        PaymentChooser.animate(column, animation, rate, false, popup::hide);
        // then is called right after the animation is started with popup::hide as its ending.
        if (then != null) then.run();
    }

    /** Keeps the menu open; a pick runs {@code onPick} instead of the entry. */
    void hold(Runnable onPick) {
        held = onPick;
        // Hold and release pass down the chain of open submenus, so every shown level behaves
        // alike.
        if (beside != null) beside.hold(onPick);
    }

    void release() {
        held = null;
        if (beside != null) beside.release();
    }

    private void stopListening() {
        if (owner == null) return;
        owner.removeEventFilter(MouseEvent.MOUSE_PRESSED, elsewhere);
        owner.removeEventFilter(KeyEvent.KEY_PRESSED, escape);
        owner = null;
    }

    private static boolean within(Node node, Node ancestor) {
        // Walks up the parents; true when node is ancestor itself or lies inside it.
        for (Node at = node; at != null; at = at.getParent()) {
            if (at == ancestor) return true;
        }
        return false;
    }
}
