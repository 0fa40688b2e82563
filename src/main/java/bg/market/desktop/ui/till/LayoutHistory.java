package bg.market.desktop.ui.till;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

/**
 * Undo/redo за оформлението. Промените се сравняват през {@code equals}.
 */
public final class LayoutHistory {

    public static final int CAP = 200;

    /**
     * The top of each deque is the most recent step, since both push and pop use the head.
     */
    private final Deque<TillLayout> back = new ArrayDeque<>();
    private final Deque<TillLayout> ahead = new ArrayDeque<>();
    private TillLayout current;

    public LayoutHistory(TillLayout start) {
        this.current = Objects.requireNonNull(start, "start");
    }

    public TillLayout current() {
        return current;
    }

    /** Записва нов ход и връща {@code true}, ако той се различава от текущото. */
    public boolean push(TillLayout next) {
        Objects.requireNonNull(next, "next");
        // Непроменено оформление не е нов ход.
        if (next.equals(current)) return false;

        back.push(current);
        while (back.size() > CAP) back.removeLast();
        // Any new change discards the redo path.
        ahead.clear();
        current = next;
        return true;
    }

    /** null, ако няма какво да върна. */
    public TillLayout undo() {
        if (back.isEmpty()) return null;
        // The current layout moves to the redo stack so redo can bring it back.
        ahead.push(current);
        current = back.pop();
        return current;
    }

    public TillLayout redo() {
        if (ahead.isEmpty()) return null;
        back.push(current);
        current = ahead.pop();
        return current;
    }

    public boolean canUndo() {
        return !back.isEmpty();
    }

    public boolean canRedo() {
        return !ahead.isEmpty();
    }

    /** Брой стъпки назад. */
    public int undoSteps() {
        return back.size();
    }

    /** Изчиства историята и започва от start. */
    public void reset(TillLayout start) {
        back.clear();
        ahead.clear();
        current = Objects.requireNonNull(start, "start");
    }
}
