package bg.market.desktop.ui;

import javafx.scene.Node;
import javafx.scene.control.ListCell;

/** A list cell that wraps its content to the list's width instead of stretching the list sideways.
 * Its height is measured from the graphic at the width the list gives it. */
abstract class WrappingCell<T> extends ListCell<T> {

  /**
   * Subclasses are expected to set the graphic; the height below is measured from it.
   */
  WrappingCell() {
    // No preferred width: the cell takes the width of the list, and the list does not take the
    // text's.
    setPrefWidth(0);
    getStyleClass().add("wrapping-cell");
  }

  @Override
  protected double computePrefHeight(double width) {
    Node graphic = getGraphic();
    // Without a graphic or a width to compute at, the default height applies.
    if (graphic == null || width <= 0) {
      return super.computePrefHeight(width);
    }
    // The cell's padding is around the graphic; leaving it out leaves the last line cut off.
    double inside = width - snappedLeftInset() - snappedRightInset();
    return snappedTopInset() + graphic.prefHeight(inside) + snappedBottomInset();
  }
}
