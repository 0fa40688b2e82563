package bg.market.desktop.ui.layout;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

/**
 * Undo / Redo на изгледа.
 * <p>
 * Паметта е на снимки, не на команди: всяко ново състояние измества текущото в гърба, а undo и redo
 * връщат цялото състояние наведнъж.
 */
public final class EditHistory<D> {

    /** Най-много стъпки назад. */
    public static final int CAP = 200;

    private final Deque<D> back = new ArrayDeque<>();
    private final Deque<D> ahead = new ArrayDeque<>();
    private D current;

    public EditHistory(D start) {
        this.current = Objects.requireNonNull(start, "start");
    }

    public D current() { return current; }

    /** Запазва новото състояние. Същото като текущото не се записва. */
    public boolean push(D next) {
        Objects.requireNonNull(next, "next");
        // Equal snapshots are skipped so that repeated identical edits do not leave empty undo
        // steps.
        if (next.equals(current)) return false;
        back.push(current);
        while (back.size() > CAP) back.removeLast();
        // A new edit after an undo drops the redo branch.
        ahead.clear();
        current = next;
        return true;
    }

    /** Връща предишното състояние, или null ако паметта е празна. */
    public D undo() {
        if (back.isEmpty()) return null;
        ahead.push(current);
        current = back.pop();
        return current;
    }

    /** Връща отмененото състояние, или null. */
    public D redo() {
        if (ahead.isEmpty()) return null;
        back.push(current);
        current = ahead.pop();
        return current;
    }

    public boolean canUndo() { return !back.isEmpty(); }

    public boolean canRedo() { return !ahead.isEmpty(); }

    /** Изчиства паметта и започва от {@code start}. */
    public void reset(D start) {
        back.clear();
        ahead.clear();
        current = Objects.requireNonNull(start, "start");
    }
}
