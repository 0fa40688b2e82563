package bg.market.desktop.ui;

import bg.market.desktop.ui.till.ColourRef;
import bg.market.desktop.ui.till.TillLayout;

import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * The price tag on a quick-pick tile, styled from the live {@link TillLayout}.
 */
final class TilePrice {

    /** Tile property key under which the price label is stored. */
    static final String KEY = "tile.price";

    /**
     * The price tag style: the layout's price background and border colours in a rounded box,
     * bold text, and the layout's price text colour when one is set.
     */
    static String style(TillLayout layout) {
        // The price text colour is optional; when it is null the label keeps its inherited text
        // fill.
        ColourRef words = TillLayout.Tiles.priceText(layout.tiles());
        return "-fx-background-color: " + layout.css(layout.tiles().priceBg()) + ";"
             + " -fx-background-radius: 6px; -fx-border-radius: 6px;"
             + " -fx-border-color: " + layout.css(layout.tiles().priceBorder()) + ";"
             + " -fx-border-width: 1; -fx-padding: 2px 6px 2px 6px; -fx-font-weight: bold;"
             + (words == null ? "" : " -fx-text-fill: " + layout.css(words) + ";");
    }

    /** Re-style a tile's price tag after a palette change; a tile without one is left untouched. */
    static void restyle(Node tile, TillLayout layout) {
        // The pattern match also ignores a stored value that is not a Label, so restyling never
        // throws a ClassCastException.
        if (tile.getProperties().get(KEY) instanceof Label price) {
            price.setStyle(style(layout));
        }
    }

    private TilePrice() {
    }
}
