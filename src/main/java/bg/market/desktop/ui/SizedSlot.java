package bg.market.desktop.ui;

import bg.market.desktop.ui.till.ButtonSizes;
import bg.market.desktop.ui.till.TillLayout;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Holds one node inside a slot of a till layout: the node gets the slot's
 * width and height shares of the pane and is aligned as the slot says.
 */
final class SizedSlot extends Pane {

    private final Node content;
    private final double widthShare;
    private final double heightShare;
    private final String align;

    SizedSlot(Node content, TillLayout.Slot slot) {
        this.content = content;
        this.widthShare = slot.widthShare();
        this.heightShare = slot.heightShare();
        this.align = slot.align();
        // Snapping is off so that fractional share sizes are not rounded, which would make slots
        // drift apart.
        setSnapToPixel(false);
        setMinSize(0.0, 0.0);
        // The min and max bounds let the parent shrink or grow the slot freely, with the share
        // deciding the content size.
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // only the content itself takes clicks, not the empty slack around it
        setPickOnBounds(false);
        // The slot follows the content's transparency, so a node that does not take clicks stays
        // transparent inside its slot as well.
        setMouseTransparent(content.isMouseTransparent());
        getChildren().add(content);
    }

    @Override
    protected double computePrefWidth(double height) {
        // the width at which the content's share equals its own pref width
        return content.prefWidth(-1) / widthShare;
    }

    @Override
    protected double computePrefHeight(double width) {
        return content.prefHeight(-1) / heightShare;
    }

    @Override
    protected void layoutChildren() {
        // The result holds x, y, width and height in that order, in the slot's own coordinates.
        var box = ButtonSizes.placeIn(
                getWidth(), getHeight(), widthShare, heightShare, align);
        content.resizeRelocate(box[0], box[1], box[2], box[3]);
    }
}
