package bg.market.desktop.ui.till;

/**
 * Следи дали хранилището с изгледи се е променило между {@link #begin()} и {@link #end()}.
 */
public final class TillLayoutWatch {

    private final TillLayoutRepository repository;
    private final TillLayoutRepository.Cursor cursor;
    private boolean running;
    private boolean disposed;

    public TillLayoutWatch(TillLayoutRepository repository) {
        this.repository = repository;
        this.cursor = repository.cursor();
    }

    public TillLayoutRepository repository() {
        return repository;
    }

    /** true, ако наблюдението започва сега; false, ако вече тече или е прекратено. */
    public boolean begin() {
        if (!running && !disposed) {
            // One watch runs at a time; begin() returns false while running or after dispose().
            running = true;
            return true;
        }
        return false;
    }

    /** Край на наблюдението; true, ако не е прекратено и има промени. */
    public boolean end() {
        running = false;
        // After dispose() this always reports no changes, but running is still reset.
        return !disposed && cursor.changed();
    }

    public void dispose() {
        disposed = true;
    }

    public boolean disposed() {
        return disposed;
    }
}
