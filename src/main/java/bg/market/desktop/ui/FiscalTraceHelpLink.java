package bg.market.desktop.ui;

import bg.market.desktop.fiscal.FiscalErrorLog;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Connects the help-access events to the fiscal error log: an allowed help opens it
 * (with its deadline, if readable), a stopped help closes it.
 */
public final class FiscalTraceHelpLink {

    private static final AtomicBoolean WIRED = new AtomicBoolean();

    /**
     * Kept as fixed instances so the remove calls in unwireForTest match the very objects
     * registered.
     */
    private static final Consumer<JsonNode> ON_ALLOWED = FiscalTraceHelpLink::allowed;
    private static final Runnable ON_STOPPED = () -> FiscalErrorLog.get().helpClosed();
    private static final Consumer<JsonNode> ON_STATE = FiscalTraceHelpLink::stateSeen;

    private FiscalTraceHelpLink() {
    }

    /** Registers the handlers; only the first call has an effect. */
    public static void wireOnce() {
        // Only one caller passes the compare-and-set, so handlers are never registered twice even
        // under concurrent calls.
        if (!WIRED.compareAndSet(false, true)) return;
        HelpAccess.onAllowed(ON_ALLOWED);
        HelpAccess.onStopped(ON_STOPPED);
        HelpAccess.onState(ON_STATE);
    }

    /**
     * Unregister every handler and close the help in the error log, so one test's state
     * does not leak into the next.
     */
    static void unwireForTest() {
        HelpAccess.removeAllowed(ON_ALLOWED);
        HelpAccess.removeStopped(ON_STOPPED);
        HelpAccess.removeState(ON_STATE);
        // Cleared after removal, so wireOnce can register again in the next test.
        WIRED.set(false);
        FiscalErrorLog.get().helpClosed();
    }

    /** A state frame — opens or closes help by its {@code allowed} flag; ignored without one. */
    static void stateSeen(JsonNode state) {
        if (state == null || state.isMissingNode() || !state.has("allowed")) return;
        // A present but non-boolean "allowed" reads as false and closes help.
        if (state.path("allowed").asBoolean(false)) {
            allowed(state);
        } else {
            FiscalErrorLog.get().helpClosed();
        }
    }

    /** A grant frame — opens help until its {@code until} time, if one is given. */
    static void allowed(JsonNode answer) {
        Instant until = null;
        try {
            // A missing or null until gives an empty text, which opens help with no end.
            String text = answer == null ? "" : answer.path("until").asText("");
            if (!text.isEmpty()) {
                until = Instant.parse(text);
            }
        } catch (RuntimeException unreadable) {
            // An unreadable deadline still opens help, without an end.
            until = null;
        }
        FiscalErrorLog.get().helpOpened(until);
    }
}
