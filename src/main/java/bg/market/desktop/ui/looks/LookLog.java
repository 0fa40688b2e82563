package bg.market.desktop.ui.looks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reports each distinct failure to apply a look once, and counts them.
 */
public final class LookLog {

    /**
     * A concurrent set lets reports come from any thread; add reports a tag only once.
     */
    private static final Set<String> SAID = ConcurrentHashMap.newKeySet();

    private LookLog() {
    }

    /** The number of distinct failures reported so far. */
    public static int failures() {
        return SAID.size();
    }

    static void once(String module, LookKey key, Throwable cause) {
        // The key is part of the tag, so the same failure on different elements is reported for
        // each.
        String tag = module + " " + key + " " + cause.getClass().getName();
        if (SAID.add(tag)) {
            System.err.println("[looks] " + module + ": "
                    + (key == null ? "?" : key.toJson())
                    + " left as built - " + cause);
        }
    }
}
