/*
 * Builds the inspector rows for placing a picked node freely. It resolves the node that actually
 * moves with LookFree.freeTarget, reads that node's stored Free look through panel.host, and
 * always offers an on/off toggle unless the node is refused and not already free. Only an
 * already-free node also gets X/Y fields and a hint. Edits go back through panel.host.free and
 * panel.host.freeAt, and the returned flag tells the caller whether the position rows were added.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.looks.LookFree;
import bg.market.desktop.ui.looks.ModuleLookDoc;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Inspector rows for a node's free placement: the "свободно" toggle over the
 * shared free target, then X/Y fields for its position.
 */
final class ModuleFreeRows {

    /**
     * Label of the toggle; FREE_TIP is its tooltip, and TOGETHER is appended to it when the free
     * target is not the picked node itself.
     */
    static final String FREE = "\u0421\u0432\u043e\u0431\u043e\u0434\u043d\u043e (\u043d\u0430\u0434 \u0440\u0435\u0434\u043e\u0432\u0435\u0442\u0435)";
    static final String FREE_TIP = "\u0421\u0442\u043e\u0438 \u043a\u044a\u0434\u0435\u0442\u043e \u0433\u043e \u0441\u043b\u043e\u0436\u0438\u0448 \u0438 \u043d\u0435 \u0437\u0430\u0435\u043c\u0430 \u043c\u044f\u0441\u0442\u043e - \u0440\u0435\u0434\u043e\u0432\u0435\u0442\u0435 \u043e\u043a\u043e\u043b\u043e \u043d\u0435\u0433\u043e \u043d\u0435 \u0441\u0435 \u043f\u0440\u043e\u043c\u0435\u043d\u044f\u0442";
    static final String TOGETHER = "\u043c\u0435\u0441\u0442\u0438 \u0441\u0435 \u0446\u044f\u043b\u0430\u0442\u0430 \u043a\u0443\u0442\u0438\u044f - \u0441\u043d\u0438\u043c\u043a\u0430\u0442\u0430 \u0437\u0430\u0435\u0434\u043d\u043e \u0441 \u0431\u0443\u0442\u043e\u043d\u0438\u0442\u0435 \u045d";
    /**
     * Hint shown under the X/Y fields in the place row.
     */
    static final String FREE_HINT = "\u0412\u043b\u0430\u0447\u0438 \u2725 - \u0442\u043e\u0447\u043d\u043e \u0434\u043e \u0442\u043e\u0447\u043a\u0430\u0442\u0430 (\u043f\u0440\u0438\u043b\u0435\u043f\u0432\u0430 \u043a\u044a\u043c \u043a\u0440\u0430\u0438\u0449\u0430\u0442\u0430 "
            + "\u043d\u0430 \u0441\u044a\u0441\u0435\u0434\u0438\u0442\u0435, Alt - \u0431\u0435\u0437 \u043f\u0440\u0438\u043b\u0435\u043f\u0432\u0430\u043d\u0435); "
            + "\u0441\u0442\u0440\u0435\u043b\u043a\u0438 - \u0441 1 \u0442., Shift+\u0441\u0442\u0440\u0435\u043b\u043a\u0430 - \u0441 10.";

    /**
     * Static helpers only; never instantiated.
     */
    private ModuleFreeRows() {
    }

    /** Renders the section; returns whether the position rows were added. */
    static boolean rows(NodeLookPanel panel, Node picked) {
        // Every read and write below uses this target, which may be an ancestor of the picked node
        // rather than the picked node itself.
        Node node = LookFree.freeTarget(picked);
        ModuleLookDoc.NodeLook look = panel.host.look(node);
        // A null Free means the target is not placed freely now.
        ModuleLookDoc.Free free = look == null ? null : look.free();
        // Nodes that cannot be freed and are not free yet get no section.
        if (free == null && panel.host.freeRefusal(node) != null) {
            return false;
        }
        CheckBox freeToggle = new CheckBox(FREE);
        freeToggle.setSelected(free != null);
        freeToggle.setFocusTraversable(false);
        // The longer tooltip marks that the whole target, not just the picked node, will move.
        freeToggle.setTooltip(new Tooltip(node == picked ? FREE_TIP : FREE_TIP + " - " + TOGETHER));
        // Passes the new selected state to the host; the rows built here are not changed by this
        // handler.
        freeToggle.setOnAction(e -> panel.host.free(node, freeToggle.isSelected()));
        panel.addRow("", freeToggle);
        // A node that is not free yet gets only the toggle.
        if (free == null) {
            return false;
        }
        // The shown position rounded to half a unit; the stored one when the
        // node has no shown position.
        Point2D shown = LookFree.where(node, free.in());
        // Halving after rounding twice the value gives half-unit steps, e.g. 10.3 becomes
        // round(20.6)=21 and then 10.5, while 10.2 becomes 20 and then 10.0.
        double nowX = shown == null ? free.x() : Math.round(shown.getX() * 2) / 2.0;
        double nowY = shown == null ? free.y() : Math.round(shown.getY() * 2) / 2.0;
        TextField xField = NodeLookPanel.tagged(
                new TextField(PropertyPanel.number(nowX)), "free:x");
        TextField yField = NodeLookPanel.tagged(
                new TextField(PropertyPanel.number(nowY)), "free:y");
        // Each field writes its own parsed value and keeps the other axis at nowX or nowY captured
        // when the rows were built, not the other field's current text.
        for (TextField field : List.of(xField, yField)) {
            field.setPrefColumnCount(5);
            NodeLookPanel.commit(field, text -> {
                Double value = PropertyPanel.parse(text);
                // Text that cannot be parsed writes nothing.
                if (value != null) {
                    panel.host.freeAt(node,
                            field == xField ? value : nowX,
                            field == yField ? value : nowY);
                }
            });
        }
        Label freeHint = new Label(FREE_HINT);
        freeHint.getStyleClass().add("text-muted");
        freeHint.setWrapText(true);
        VBox placeRow = new VBox(4,
                new HBox(4, new Label("X"), xField, new Label("Y"), yField),
                freeHint);
        panel.addRow("\u041c\u044f\u0441\u0442\u043e", placeRow);
        // Tells the caller that the position rows were added.
        return true;
    }
}
