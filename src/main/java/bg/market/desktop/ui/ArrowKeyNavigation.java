package bg.market.desktop.ui;

import bg.market.desktop.ui.looks.LookApplier;
import bg.market.desktop.ui.looks.LookMoved;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

/**
 * Lets the arrow keys move between the given boxes of a screen — but not
 * while they are needed for editing. A caret inside a text, an open
 * drop-down or a list that can still move its selection keep their arrows.
 */
public final class ArrowKeyNavigation {

    // Boxes whose centres are within this many pixels vertically are treated as
    // the same row, so they can be ordered left to right.
    private static final double SAME_ROW_TOLERANCE = 12;

    private ArrowKeyNavigation() {
    }

    public static void install(Parent root, List<Node> boxes) {
        install(root, boxes, false);
    }

    public static void install(Parent root, List<Node> boxes, boolean enterMovesToNextBox) {
        State state = new State(root, boxes, enterMovesToNextBox);
        root.addEventFilter(KeyEvent.KEY_PRESSED, state::handleKeyPressed);
        root.addEventFilter(MouseEvent.MOUSE_PRESSED, state::handleMousePressed);
    }

    private static final class State {
        private final Parent root;
        private final List<Node> boxes;
        private final boolean enterMovesToNextBox;
        private Node manualEditBox;

        State(Parent root, List<Node> boxes, boolean enterMovesToNextBox) {
            this.root = root;
            this.boxes = boxes;
            this.enterMovesToNextBox = enterMovesToNextBox;
        }

        private void handleMousePressed(MouseEvent event) {
            if (event.getTarget() instanceof Node target) {
                // A click on something outside every box sets this to null, which ends edit mode.
                manualEditBox = findBox(target);
            }
        }

        private void handleKeyPressed(KeyEvent event) {
            // A root that is not yet in a scene has no focus owner, so keys are ignored.
            Node focusOwner = root.getScene() == null ? null : root.getScene().getFocusOwner();
            if (focusOwner == null) {
                return;
            }

            if (event.getCode() == KeyCode.ENTER) {
                Node entered = findBox(focusOwner);
                if (entered instanceof CheckBox checkBox) {
                    checkBox.fire();
                    event.consume();
                    return;
                }
                if (enterMovesToNextBox) {
                    // ENTER on a button both fires it and moves on; other boxes only move.
                    if (entered instanceof ButtonBase button) {
                        button.fire();
                        event.consume();
                    }
                    if (entered != null) {
                        // indexOf yields -1 for a box not in the list; neighbour then returns
                        // null.
                        Node next = neighbour(boxes.indexOf(entered), 1);
                        if (next != null) {
                            // Edit mode is cleared before the deferred focus change, so the next
                            // key already sees the new box in choosing mode.
                            manualEditBox = null;
                            // Move once the current key event has been handled.
                            Platform.runLater(() -> {
                                next.requestFocus();
                                selectWholeContent(next);
                            });
                        }
                    }
                    return;
                }
                // Toggle, do not set — ENTER again returns to choosing.
                manualEditBox = entered != null && entered == manualEditBox ? null : entered;
                return;
            }
            if (event.getCode() == KeyCode.ESCAPE) {
                manualEditBox = null;
                return;
            }
            boolean forward = event.getCode() == KeyCode.RIGHT || event.getCode() == KeyCode.DOWN;
            boolean backward = event.getCode() == KeyCode.LEFT || event.getCode() == KeyCode.UP;
            if (!forward && !backward) {
                return;
            }
            boolean vertical = event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN;

            Node box = findBox(focusOwner);
            if (box == null) {
                return;
            }
            // An open drop-down uses every arrow for its own menu.
            if (box instanceof ComboBoxBase<?> combo && combo.isShowing()) {
                return;
            }
            if (box instanceof MenuButton menu && menu.isShowing()) {
                return;
            }
            // ENTER or a click made this box ready for writing; left and right
            // belong to the caret until ESCAPE cancels that mode, and a
            // drop-down keeps up and down as well.
            if (box == manualEditBox && (!vertical || box instanceof ComboBoxBase)) {
                return;
            }
            // While a focused list can still move its selection, vertical
            // arrows belong to the list.
            if (vertical && focusOwner instanceof ListView<?> list) {
                int size = list.getItems().size();
                int selectedIndex = list.getSelectionModel().getSelectedIndex();
                // With no selection the index is -1, so DOWN stays in the list, while UP at -1
                // lets the arrow leave the list.
                boolean canMoveWithinList = forward
                        ? selectedIndex < size - 1
                        : selectedIndex > 0;
                if (size > 0 && canMoveWithinList) {
                    return;
                }
            }

            if (focusOwner instanceof TextInputControl text) {
                // An empty text never counts as wholly selected, so in that case the caret rules
                // below apply, and they let every arrow through.
                boolean wholeTextSelected = text.getLength() > 0
                        && text.getSelection().getStart() == 0
                        && text.getSelection().getEnd() == text.getLength();
                boolean multiLine = text instanceof TextArea;
                // Unless the whole text is selected, horizontal arrows (and all
                // arrows in a text area) follow the caret until it reaches the edge.
                boolean respectCaret = !wholeTextSelected && (multiLine || !vertical);
                if (respectCaret) {
                    // With part of the text selected, the arrow first collapses the selection, so
                    // navigation waits.
                    if (text.getSelection().getLength() > 0) {
                        return;
                    }
                    if (backward && text.getCaretPosition() > 0) {
                        return;
                    }
                    if (forward && text.getCaretPosition() < text.getLength()) {
                        return;
                    }
                }
            }
            Node next = vertical
                    ? verticalNeighbour(box, forward)
                    : neighbour(boxes.indexOf(box), forward ? 1 : -1);
            if (next != null) {
                // Leaving a box by arrow always ends its edit mode, so the new box starts in
                // choosing mode.
                manualEditBox = null;
                next.requestFocus();
                selectWholeContent(next);
                // Consumed only when a move happened; with no reachable neighbour the arrow falls
                // through to the focused control.
                event.consume();
            }
        }

        private Node findBox(Node focusOwner) {
            for (Node node = focusOwner; node != null; node = node.getParent()) {
                if (boxes.contains(node)) {
                    return node;
                }
            }
            return null;
        }

        private Node neighbour(int fromIndex, int step) {
            if (fromIndex < 0) {
                return null;
            }
            // When a look has moved boxes, follow their on-screen reading order.
            List<Node> order = boxes;
            boolean byScreen = movedByLook();
            if (byScreen) {
                Node from = boxes.get(fromIndex);
                order = readingOrder();
                // The reading order holds the same nodes, so the index must be looked up again in
                // the sorted list.
                fromIndex = order.indexOf(from);
                if (fromIndex < 0) {
                    return null;
                }
            }
            int size = order.size();
            // Move one step in the chosen order and carry on, wrapping around,
            // through any hidden or disabled box until one is reachable.
            for (int i = 1; i <= size; i++) {
                // floorMod keeps a negative step in range: going back from index 0 of 5 boxes
                // picks index 4.
                Node candidate = order.get(Math.floorMod(fromIndex + i * step, size));
                if (candidate.isVisible() && !candidate.isDisabled() && candidate.isFocusTraversable()
                        && (!byScreen || !LookApplier.hiddenHere(candidate))) {
                    return candidate;
                }
            }
            return null;
        }

        /** True when a look has taken at least one box away from where it belongs. */
        private boolean movedByLook() {
            for (Node box : boxes) {
                // Checked on every move rather than once, since a look can change while the screen
                // is open.
                if (LookMoved.within(box, root)) {
                    return true;
                }
            }
            return false;
        }

        /** The boxes sorted top to bottom, then left to right — the order the eye sees. */
        private List<Node> readingOrder() {
            List<Node> shown = new ArrayList<>(boxes);
            Map<Node, Bounds> at = new IdentityHashMap<>();
            for (Node box : shown) {
                at.put(box, box.localToScene(box.getBoundsInLocal()));
            }
            // List.sort is stable, so boxes with equal centre heights keep their list order before
            // the row sort by left edge.
            shown.sort(Comparator.comparingDouble(box -> at.get(box).getCenterY()));
            List<Node> order = new ArrayList<>();
            List<Node> row = new ArrayList<>();
            double rowY = 0;
            for (Node box : shown) {
                double y = at.get(box).getCenterY();
                // The row is measured from its first box, not the previous one, so a slow slope of
                // boxes does not chain into one long row. For example, centres at 100, 108 and 116
                // give two rows: 100 and 108, then 116.
                if (!row.isEmpty() && y - rowY > SAME_ROW_TOLERANCE) {
                    // The row is finished: order it left to right and start the next one.
                    row.sort(Comparator.comparingDouble(one -> at.get(one).getMinX()));
                    order.addAll(row);
                    row.clear();
                }
                if (row.isEmpty()) {
                    rowY = y;
                }
                row.add(box);
            }
            // The last row is never closed inside the loop, so it is added here.
            row.sort(Comparator.comparingDouble(one -> at.get(one).getMinX()));
            order.addAll(row);
            return order;
        }

        /**
         * The nearest box that is substantially below (or above) the given one,
         * preferring the nearest row and, within it, the closest horizontally.
         */
        private Node verticalNeighbour(Node from, boolean down) {
            Bounds fromBounds = from.localToScene(from.getBoundsInLocal());
            double fromCentreX = (fromBounds.getMinX() + fromBounds.getMaxX()) / 2.0;
            double fromCentreY = (fromBounds.getMinY() + fromBounds.getMaxY()) / 2.0;
            Node best = null;
            double bestRowY = 0;
            double bestHorizontalGap = 0;
            for (Node candidate : boxes) {
                if (candidate == from || !candidate.isVisible() || candidate.isDisabled()
                        || !candidate.isFocusTraversable()) {
                    continue;
                }
                Bounds bounds = candidate.localToScene(candidate.getBoundsInLocal());
                double centreY = (bounds.getMinY() + bounds.getMaxY()) / 2.0;
                // Positive gaps point down, because scene coordinates grow downwards.
                double verticalGap = centreY - fromCentreY;
                boolean inDirection = down
                        ? verticalGap > SAME_ROW_TOLERANCE
                        : verticalGap < -SAME_ROW_TOLERANCE;
                if (!inDirection) {
                    continue;
                }
                double horizontalGap = Math.abs((bounds.getMinX() + bounds.getMaxX()) / 2.0 - fromCentreX);
                // Unlike neighbour, vertical movement never wraps: with no box in the direction,
                // null keeps the focus where it is.
                if (best == null) {
                    best = candidate;
                    bestRowY = centreY;
                    bestHorizontalGap = horizontalGap;
                    continue;
                }
                boolean nearerRow = down
                        ? centreY < bestRowY - SAME_ROW_TOLERANCE
                        : centreY > bestRowY + SAME_ROW_TOLERANCE;
                boolean sameRowButCloser = Math.abs(centreY - bestRowY) <= SAME_ROW_TOLERANCE
                        && horizontalGap < bestHorizontalGap;
                if (nearerRow || sameRowButCloser) {
                    best = candidate;
                    bestRowY = centreY;
                    bestHorizontalGap = horizontalGap;
                }
            }
            return best;
        }

        // Selects the content of a newly focused box so typing replaces it;
        // a list without a selection gets its first row selected.
        private void selectWholeContent(Node box) {
            if (box instanceof TextInputControl text) {
                text.selectAll();
            } else if (box instanceof ComboBox<?> combo && combo.isEditable()) {
                combo.getEditor().selectAll();
            } else if (box instanceof DatePicker datePicker && datePicker.isEditable()) {
                datePicker.getEditor().selectAll();
            } else if (box instanceof ListView<?> list
                    && list.getSelectionModel().isEmpty() && !list.getItems().isEmpty()) {
                // An empty list gets no selection, so the vertical-arrow rule above lets arrows
                // leave it at once.
                list.getSelectionModel().select(0);
            }
        }
    }
}
