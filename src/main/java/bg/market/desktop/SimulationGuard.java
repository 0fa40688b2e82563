package bg.market.desktop;

import bg.market.desktop.api.SimulationRefusedException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Simulation mode: while any owner simulates, real-world side effects (saving, printing, sending,
 * writing files) are refused, except for work run through {@link #exempt}.
 */
public final class SimulationGuard {

    static final String REFUSED = "Симулация в „Изглед“ - нищо не се записва.";
    static final String FILE_REFUSED = "Симулация в „Изглед“ - файлове не се записват.";

    private static final Set<Object> OWNERS = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final ThreadLocal<Integer> EXEMPT = ThreadLocal.withInitial(() -> 0);
    private static long refusals;
    private static long born;

    private SimulationGuard() {}

    /** Starts a simulation for {@code owner}; starting one twice counts once. */
    public static synchronized void on(Object owner) {
        if (OWNERS.add(owner)) born++;
    }

    public static synchronized void off(Object owner) {
        OWNERS.remove(owner);
    }

    /** Ends every simulation. */
    public static synchronized void clear() {
        OWNERS.clear();
    }

    public static synchronized boolean active() {
        return !OWNERS.isEmpty();
    }

    public static synchronized boolean simulating(Object owner) {
        return OWNERS.contains(owner);
    }

    /** How many simulations run now. */
    public static synchronized int count() {
        return OWNERS.size();
    }

    /** How many simulations were started since the program began. */
    public static synchronized long bornSoFar() {
        return born;
    }

    /** How many side effects were refused since the program began. */
    public static synchronized long refusals() {
        return refusals;
    }

    /** Whether a side effect must be skipped now; each such answer counts as a refusal. */
    public static synchronized boolean refuses() {
        if (OWNERS.isEmpty() || EXEMPT.get() > 0) return false;
        refusals++;
        return true;
    }

    /** Throws when a side effect is refused now. */
    public static void check() {
        if (refuses()) throw new SimulationRefusedException(REFUSED);
    }

    /** Throws when writing a file is refused now. */
    public static void checkFile() {
        if (refuses()) throw new SimulationRefusedException(FILE_REFUSED);
    }

    /** Runs {@code work} on this thread with nothing refused, even during a simulation. */
    public static <T> T exempt(Supplier<T> work) {
        EXEMPT.set(EXEMPT.get() + 1);
        try {
            return work.get();
        } finally {
            EXEMPT.set(EXEMPT.get() - 1);
        }
    }
}
