/*
 * Editing surface for a label: it keeps a mutable list of elements measured in millimetres and
 * rebuilds the whole view through LabelRenderer after every change. A dashed selection frame and a
 * corner handle are drawn on a mouse-transparent overlay above the page. A mouse press picks
 * resize, move or plain selection. Each drag replaces the selected element with a snapped, clamped
 * copy, and release reports the result. Keys nudge or delete. Callers receive index updates
 * through onSelect and edits through onChange, with -1 meaning nothing is selected.
 */
package bg.market.desktop.ui.labels;

import bg.market.desktop.labels.LabelData;
import bg.market.desktop.labels.LabelElement;
import bg.market.desktop.labels.LabelRenderer;
import bg.market.desktop.labels.LabelTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * The label editing surface. Rendering is delegated to {@link LabelRenderer}.
 *
 * <p>Interaction: click selects, drag moves, a handle on the selected element's
 * corner resizes it, arrow keys nudge. Geometry is kept in millimetres; pixels
 * are derived from the zoom. Every change is reported through {@link #onChange}.
 */
public final class LabelCanvas extends StackPane {

  /** Snapping grid, millimetres. */
  public static final double SNAP_MM = 0.5;

  /**
   * Side of the drawn handle square, in pixels. onHandle also uses it as the hit tolerance on each
   * side of the corner, so the clickable area is a 16 px square.
   */
  private static final double HANDLE = 8.0;
  /**
   * Matches the insets set in the constructor. mmX, mmY and onHandle subtract or add it to convert
   * between event coordinates and page coordinates.
   */
  static final double PADDING = 12.0;

  private enum Drag {
    NONE, MOVE, RESIZE
  }

  private final Pane board = new Pane();
  private final Pane overlay = new Pane();
  private final List<LabelElement> elements = new ArrayList<>();

  private LabelTemplate template = LabelTemplate.blank("", 58, 40);
  private LabelData data = LabelData.sample();
  private double pxPerMm = 11.338582677165356;
  private double pictureDotMm = 0.1251231527093596;
  /**
   * Index into elements, or -1 when nothing is selected.
   */
  private int selected = -1;

  private Consumer<Integer> onSelect;
  private Runnable onChange;

  private Drag drag = Drag.NONE;
  private double pressX, pressY;
  private LabelElement pressed;
  /**
   * Set only when a drag actually replaced an element, so a plain click never fires onChange on
   * release.
   */
  private boolean moved;

  public LabelCanvas() {
    setAlignment(Pos.TOP_LEFT);
    setPadding(new Insets(PADDING));
    setStyle("-fx-background-color: #d9dde3;");

    // Presses must pass through the selection frame to this pane's own handlers.
    overlay.setMouseTransparent(true);
    overlay.setPrefSize(0, 0);
    getChildren().addAll(board, overlay);

    // Key events only arrive while the canvas has focus, and pressed requests it.
    setFocusTraversable(true);
    addEventHandler(MouseEvent.MOUSE_PRESSED, this::pressed);
    addEventHandler(MouseEvent.MOUSE_DRAGGED, this::dragged);
    addEventHandler(MouseEvent.MOUSE_RELEASED, e -> released());
    addEventHandler(KeyEvent.KEY_PRESSED, this::keyPressed);
  }

  public void onSelect(Consumer<Integer> listener) {
    this.onSelect = listener;
  }

  public void onChange(Runnable listener) {
    this.onChange = listener;
  }

  public void show(LabelTemplate value) {
    this.template = value;
    this.elements.clear();
    this.elements.addAll(value.elements());
    // The index is kept when it is still in range, but onSelect is not notified here.
    if (selected >= elements.size()) {
      selected = -1;
    }
    redraw();
  }

  public void setData(LabelData value) {
    this.data = value == null ? LabelData.sample() : value;
    redraw();
  }

  public void setPictureDot(double dotMm) {
    this.pictureDotMm = LabelRenderer.pictureDot(dotMm);
    redraw();
  }

  public void setZoom(double value) {
    this.pxPerMm = Math.max(1, value);
    redraw();
  }

  public List<LabelElement> elements() {
    // Callers get an unmodifiable snapshot, not the live list.
    return List.copyOf(elements);
  }

  public LabelElement selected() {
    return selected < 0 ? null : elements.get(selected);
  }

  public void select(int index) {
    this.selected = index >= 0 && index < elements.size() ? index : -1;
    redraw();
    if (onSelect != null) {
      onSelect.accept(selected);
    }
  }

  public void add(LabelElement element) {
    elements.add(element);
    // Selecting fires onSelect before onChange.
    select(elements.size() - 1);
    changed();
  }

  /** Replace the selected element wholesale. */
  public void replaceSelected(LabelElement element) {
    if (selected < 0) {
      return;
    }
    elements.set(selected, element);
    redraw();
    changed();
  }

  public void deleteSelected() {
    if (selected < 0) {
      return;
    }
    elements.remove(selected);
    select(-1);
    changed();
  }

  public void reorderSelected(boolean forward) {
    if (selected < 0) {
      return;
    }
    // Moves the element one place in paint order, and later elements are drawn above. For example,
    // index 2 of 4 forward becomes 3; the ends are left unchanged.
    int to = forward ? selected + 1 : selected - 1;
    if (to < 0 || to >= elements.size()) {
      return;
    }
    LabelElement moving = elements.remove(selected);
    elements.add(to, moving);
    select(to);
    changed();
  }

  private void changed() {
    if (onChange != null) {
      onChange.run();
    }
  }

  private void redraw() {
    // The whole node tree is rebuilt on each call from the edited list, not from the template's
    // stored elements.
    Pane page = LabelRenderer.render(template.withElements(elements), data, pxPerMm, pictureDotMm);
    // A faint 5 mm grid beneath the elements.
    page.getChildren().add(0, grid());
    board.getChildren().setAll(page);

    overlay.getChildren().clear();
    LabelElement e = selected();
    if (e != null) {
      Rectangle frame = new Rectangle(
          e.xMm() * pxPerMm, e.yMm() * pxPerMm, e.wMm() * pxPerMm, e.hMm() * pxPerMm);
      frame.setFill(Color.TRANSPARENT);
      frame.setStroke(Color.web("#2563eb"));
      frame.setStrokeWidth(1.5);
      frame.getStrokeDashArray().setAll(4.0, 3.0);

      // Centred on the frame's bottom-right corner.
      Rectangle handle = new Rectangle(
          frame.getX() + frame.getWidth() - HANDLE / 2, frame.getY() + frame.getHeight() - HANDLE / 2, HANDLE, HANDLE);
      handle.setFill(Color.web("#2563eb"));

      overlay.getChildren().addAll(frame, handle);
    }
  }

  private Node grid() {
    Group lines = new Group();
    double w = template.widthMm() * pxPerMm;
    double h = template.heightMm() * pxPerMm;
    // For a 58 mm width, lines fall at 5 to 55 mm. Lines at multiples of 10 get the darker stroke,
    // and the edge itself is excluded.
    for (double mm = 5; mm < template.widthMm(); mm += 5) {
      Line line = new Line(mm * pxPerMm, 0, mm * pxPerMm, h);
      line.setStroke(Color.web(mm % 10 == 0 ? "#d1d5db" : "#eceff3"));
      lines.getChildren().add(line);
    }
    for (double mm = 5; mm < template.heightMm(); mm += 5) {
      Line line = new Line(0, mm * pxPerMm, w, mm * pxPerMm);
      line.setStroke(Color.web(mm % 10 == 0 ? "#d1d5db" : "#eceff3"));
      lines.getChildren().add(line);
    }
    return lines;
  }

  private double mmX(MouseEvent e) {
    return (e.getX() - PADDING) / pxPerMm;
  }

  private double mmY(MouseEvent e) {
    return (e.getY() - PADDING) / pxPerMm;
  }

  private void pressed(MouseEvent e) {
    requestFocus();
    double x = mmX(e);
    double y = mmY(e);
    pressX = x;
    pressY = y;
    moved = false;

    LabelElement current = selected();
    // The handle is tested before the hit test so it still works where it pokes outside the
    // element or overlaps another one.
    if (current != null && onHandle(current, e)) {
      drag = Drag.RESIZE;
      pressed = current;
      return;
    }

    int hit = hit(x, y);
    select(hit);
    pressed = selected();
    // Pressing empty space clears the selection and disables dragging.
    drag = pressed == null ? Drag.NONE : Drag.MOVE;
  }

  private boolean onHandle(LabelElement current, MouseEvent e) {
    double hx = PADDING + (current.xMm() + current.wMm()) * pxPerMm;
    double hy = PADDING + (current.yMm() + current.hMm()) * pxPerMm;
    return Math.abs(e.getX() - hx) <= HANDLE && Math.abs(e.getY() - hy) <= HANDLE;
  }

  /** Topmost element under the point, or -1. Later elements are drawn above. */
  int hit(double x, double y) {
    // Searching from the end finds the element painted on top first.
    for (int i = elements.size() - 1; i >= 0; i--) {
      if (elements.get(i).contains(x, y)) {
        return i;
      }
    }
    return -1;
  }

  private void dragged(MouseEvent e) {
    if (drag == Drag.NONE || pressed == null || selected < 0) {
      return;
    }
    double dx = mmX(e) - pressX;
    // Offsets are measured from the press point and applied to pressed, the element as it was at
    // press time, so snapping never accumulates across drag events.
    double dy = mmY(e) - pressY;
    // Resize example: width 20 with dx 3.26 snaps to 23.5, then is clamped between 1 (0.2 for line
    // heights) and the space left to the template edge.
    LabelElement changed = drag == Drag.MOVE
        ? moved(pressed, dx, dy)
        : pressed.sized(
            clamp(snap(pressed.wMm() + dx), 1, template.widthMm() - pressed.xMm()),
            clamp(snap(pressed.hMm() + dy), pressed.kind() == LabelElement.Kind.LINE ? 0.2 : 1,
                template.heightMm() - pressed.yMm()));

    // Redraw only when the snapped value actually changed.
    if (!changed.equals(elements.get(selected))) {
      elements.set(selected, changed);
      moved = true;
      redraw();
    }
  }

  private LabelElement moved(LabelElement from, double dx, double dy) {
    return from.at(
        clamp(snap(from.xMm() + dx), 0, Math.max(0, template.widthMm() - from.wMm())),
        clamp(snap(from.yMm() + dy), 0, Math.max(0, template.heightMm() - from.hMm())));
  }

  private void released() {
    // Captured before the drag state is reset.
    boolean report = moved;
    drag = Drag.NONE;
    pressed = null;
    moved = false;
    if (report) {
      if (onSelect != null) {
        onSelect.accept(selected);
      }
      changed();
    }
  }

  private void keyPressed(KeyEvent e) {
    if (selected < 0) {
      return;
    }
    // Shift nudges by 2 mm, otherwise by 0.5 mm. Because moved also snaps, x 1.3 nudged right
    // becomes snap(1.8) = 2.0.
    double step = e.isShiftDown() ? 2.0 : SNAP_MM;
    LabelElement current = selected();
    LabelElement changed = switch (e.getCode()) {
      case LEFT -> moved(current, -step, 0);
      case RIGHT -> moved(current, step, 0);
      case UP -> moved(current, 0, -step);
      case DOWN -> moved(current, 0, step);
      // DELETE and other keys yield null, and DELETE is handled separately below.
      default -> null;
    };
    if (e.getCode() == KeyCode.DELETE) {
      deleteSelected();
      e.consume();
      return;
    }
    if (changed != null) {
      elements.set(selected, changed);
      redraw();
      if (onSelect != null) {
        onSelect.accept(selected);
      }
      changed();
      // Consumed so parent nodes do not process the arrow key again.
      e.consume();
    }
  }

  static double snap(double mm) {
    // Rounds to the nearest multiple of 0.5. For example, 3.26 becomes 3.5, and halves round up,
    // so 1.25 becomes 1.5.
    return Math.round(mm / SNAP_MM) * SNAP_MM;
  }

  static double clamp(double v, double min, double max) {
    // When min exceeds max, min wins. This can happen in resize when the element already reaches
    // past the template edge.
    return Math.max(min, Math.min(max, v));
  }
}
