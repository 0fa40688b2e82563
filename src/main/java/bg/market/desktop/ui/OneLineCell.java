package bg.market.desktop.ui;

import java.util.function.Function;

import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;

/**
 * Клетка на списък, чийто текст идва от функция; непразният текст се показва и като подсказка.
 *
 * <p>Държи една своя {@link Tooltip}, която се преизползва при всяко обновяване.
 */
class OneLineCell<T> extends ListCell<T> {

  private final Function<T, String> text;
  private final Tooltip tip = new Tooltip();

  OneLineCell(Function<T, String> text) {
    this.text = text;
    // Клетката да може да се свие под ширината на текста.
    setPrefWidth(0);
  }

  @Override
  protected void updateItem(T item, boolean empty) {
    // Cells are reused, so the text and tooltip are set again on every update, including when the
    // cell turns empty.
    super.updateItem(item, empty);
    String shown = empty || item == null ? null : text.apply(item);
    setText(shown);
    // A blank text removes the tooltip, so no empty tooltip pops up.
    if (shown != null && !shown.isBlank()) {
      tip.setText(shown);
      setTooltip(tip);
    } else {
      setTooltip(null);
    }
  }
}
