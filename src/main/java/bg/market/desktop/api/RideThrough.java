package bg.market.desktop.api;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Tells while the till's own calls wait for a lost connection to come back. */
public final class RideThrough {

    public record State(boolean waiting, String message) {
    }

    /** How long a call waits for the connection before it fails. */
    static final Duration LIMIT = Duration.ofSeconds(60);

    private static final RideThrough TILL = new RideThrough();

    private final List<Consumer<State>> listeners = new CopyOnWriteArrayList<>();
    private volatile Supplier<String> message = () -> null;
    /**
     * How many calls wait right now; guarded by this object's lock.
     */
    private int waiting;

    private RideThrough() {
    }

    /** The process's one tracker for the till's calls. */
    public static RideThrough till() {
        return TILL;
    }

    public void setMessage(Supplier<String> message) {
        this.message = message;
    }

    /** The message's source changed: a waiting state is told again. */
    public void messageChanged() {
        if (isWaiting()) tell(true);
    }

    public void addListener(Consumer<State> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<State> listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isWaiting() {
        return waiting > 0;
    }

    public String message() {
        return message.get();
    }

    /** A call starts or stops waiting; listeners hear when the first starts and the last stops. */
    void waiting(boolean start) {
        boolean changed;
        synchronized (this) {
            waiting += start ? 1 : -1;
            // Only the 0 to 1 and 1 to 0 steps report. With two calls waiting, the second start
            // makes 2 and tells nothing, so listeners hear one start and one stop.
            changed = waiting == (start ? 1 : 0);
        }
        // Listeners run outside the lock, so they can call back into this tracker without holding
        // it.
        if (changed) tell(start);
    }

    private void tell(boolean now) {
        // The message is asked for only when waiting; a stop carries null.
        State state = new State(now, now ? message() : null);
        listeners.forEach(listener -> listener.accept(state));
    }
}
