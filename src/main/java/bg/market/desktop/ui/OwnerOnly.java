package bg.market.desktop.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * The shared look of an owner-only control: disabled, with the same
 * explanation everywhere.
 */
final class OwnerOnly {

    /** The explanation shown on owner-only controls. */
    static final String TEXT = "Само собственикът може да променя това.";

    private OwnerOnly() {
    }

    /**
     * The control, disabled, inside a holder that shows the explanation on
     * hover.
     */
    static Node wrap(Node control) {
        // A disabled node gets no mouse events, so its own tooltip would never show; the holder
        // carries it instead.
        control.setDisable(true);
        HBox holder = new HBox(control);
        holder.setAlignment(Pos.CENTER_LEFT);
        // Without this the holder's empty area around the control would not trigger the tooltip.
        holder.setPickOnBounds(true); // the holder takes the hover over its whole area
        Tooltip.install(holder, new Tooltip(TEXT));
        return holder;
    }

    /** Installs the owner-only explanation on a container. */
    static void mark(Node container) {
        Tooltip.install(container, new Tooltip(TEXT));
    }
}
