package bg.market.desktop;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.TillSession;
import bg.market.desktop.dto.ControlDtos.RecordAuditEvent;
import bg.market.desktop.dto.LoginResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tells the control log what happened on this till: sign-ins and -outs, reports, closing. Events
 * that could not be sent yet wait and go with the next one, and move with a handover.
 */
public final class TillEventReporter {

    /** What a handover carries over. */
    record State(UUID registerId, boolean signedIn, List<RecordAuditEvent> unsent) {}

    private static final ObjectMapper JSON = new ObjectMapper();

    private final ApiClient api;
    private final ArrayDeque<RecordAuditEvent> unsent = new ArrayDeque<>();
    /** One sender at a time, so no event goes twice. */
    private final Object sending = new Object();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "till-events");
        t.setDaemon(true);
        return t;
    });
    private volatile UUID registerId;
    private volatile boolean signedIn;

    public TillEventReporter(ApiClient api) {
        this.api = api;
    }

    public void signedIn(LoginResponse login, TillSession till) {
        registerId = till == null ? null : till.registerId();
        signedIn = true;
        report("SIGN_IN", login.fullName() != null && !login.fullName().isBlank() ? login.fullName() : login.username());
    }

    public void signingOut() {
        if (!signedIn) return;
        report("SIGN_OUT", null);
        signedIn = false;
    }

    /** The program closes: told at once, with whatever still waits. */
    public void closing() {
        if (signedIn) add("PROGRAM_CLOSED", null);
        send();
    }

    /** A report began on the fiscal device. */
    public void reportStarted(String report) {
        report("FISCAL_REPORT", report);
    }

    /** A report was run on this till, with its result. */
    public void reportRan(String report, String result) {
        report("REPORT", result == null || result.isBlank() ? report : report + ": " + result);
    }

    public synchronized JsonNode snapshot() {
        return JSON.valueToTree(new State(registerId, signedIn, List.copyOf(unsent)));
    }

    public void resume(JsonNode events) {
        if (events == null || events.isNull()) return;
        State state = JSON.convertValue(events, State.class);
        registerId = state.registerId();
        signedIn = state.signedIn();
        synchronized (this) {
            if (state.unsent() != null) unsent.addAll(state.unsent());
        }
        sender.execute(this::send);
    }

    private void report(String type, String details) {
        add(type, details);
        sender.execute(this::send);
    }

    private synchronized void add(String type, String details) {
        unsent.add(new RecordAuditEvent(type, registerId, details));
    }

    /** Sends in order; stops at the first that does not go through, to try again with the next event. */
    private void send() {
        synchronized (sending) {
            try {
                for (RecordAuditEvent next; (next = first()) != null; ) {
                    api.post("/api/audit-events", next, Void.class);
                    synchronized (this) {
                        unsent.poll();
                    }
                }
            } catch (RuntimeException notNow) {
                // Kept for the next event.
            }
        }
    }

    private synchronized RecordAuditEvent first() {
        return unsent.peek();
    }
}
