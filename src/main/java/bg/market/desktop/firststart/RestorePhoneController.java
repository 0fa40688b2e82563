package bg.market.desktop.firststart;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

/**
 * Drives the restore-from-phone screen against the agent -- a plain object with no
 * screen, network or timer of its own.
 */
public final class RestorePhoneController {

    private final RestorePhoneClient client;

    /** Where the restore stands. */
    public enum Phase {

        /** Nothing started yet. */
        IDLE,

        /** Another till's live state is reported -- join instead. */
        JOIN_INSTEAD,

        /** Waiting for the phone. */
        WAITING,

        /** The agent is restoring. */
        RESTORING,

        /** The restore is done. */
        DONE,

        /** Done, without the archive. */
        DONE_NO_ARCHIVE,

        /** A licence is needed. */
        LICENCE_NEEDED,

        /** The session expired. */
        EXPIRED,

        /** Failed; the error code and message say why. */
        FAILED,

        /** The agent is not answering. */
        UNREACHABLE
    }

    /** Everything the screen needs from one answer. */
    public record Snapshot(
        Phase phase,
        String qr,
        String digits,
        Instant expiresAt,
        String liveTill,
        String errorCode,
        String message) {

        static Snapshot of(Phase phase) {
            return new Snapshot(phase, null, null, null, null, null, null);
        }

        static Snapshot joinInstead(String liveTill) {
            return new Snapshot(Phase.JOIN_INSTEAD, null, null, null, liveTill, null, null);
        }

        static Snapshot failed(String code, String message) {
            return new Snapshot(Phase.FAILED, null, null, null, null, code, message);
        }
    }

    /**
     * Volatile because calls may run off the screen thread while the screen reads the last answer.
     */
    private volatile Snapshot snapshot = Snapshot.of(Phase.IDLE);

    private java.util.function.Consumer<Snapshot> listener = s -> {
    };

    public RestorePhoneController(RestorePhoneClient client) {
        this.client = client;
    }

    /** The last answer. */
    public Snapshot snapshot() {
        return snapshot;
    }

    /** Sets where the answers go and hands it the current one at once. */
    public void listen(java.util.function.Consumer<Snapshot> listener) {
        this.listener = listener;
        // The listener gets the current answer at once, so a screen that starts listening late
        // still draws the present phase.
        listener.accept(snapshot);
    }

    /** Reads the agent's state and starts a session when it is idle. */
    public void begin() {
        apply(interpret(client.get()));
        // A session is started only when the agent is idle with no live till; a live till gives
        // JOIN_INSTEAD, which is left to the user.
        if (snapshot.phase == Phase.IDLE) {
            start(false);
        }
    }

    /** Starts a session -- or, on a {@code JOIN_INSTEAD} refusal, reads the agent's state instead. */
    public void start(boolean ignoreLiveState) {
        RestorePhoneClient.Result result = client.start(ignoreLiveState);
        // A refusal with this code means another till holds live state; re-reading the state shows
        // that till, not a failure.
        if (!result.ok() && "JOIN_INSTEAD".equals(result.code())) {
            apply(interpret(client.get()));
            return;
        }
        apply(interpret(result));
    }

    /** Asks the agent to go on. */
    public void resume() {
        apply(interpret(client.resume()));
    }

    /** Re-reads the state while waiting or restoring; otherwise does nothing. */
    public void poll() {
        // Other phases are settled or wait on the user, so polling them would only repeat the same
        // answer.
        if (snapshot.phase == Phase.WAITING || snapshot.phase == Phase.RESTORING) {
            apply(interpret(client.get()));
        }
    }

    private void apply(Snapshot next) {
        this.snapshot = next;
        listener.accept(next);
    }

    /**
     * Turns the agent's answer into a snapshot; only a call that got no answer reads as unreachable.
     */
    static Snapshot interpret(RestorePhoneClient.Result result) {
        if (result.status() == 0) {
            return Snapshot.of(Phase.UNREACHABLE);
        }
        if (!result.ok()) {
            String code = result.code();
            // A JOIN_INSTEAD refusal reads as idle.
            if ("JOIN_INSTEAD".equals(code)) {
                // The agent's refusal code is mapped to IDLE here, not JOIN_INSTEAD, so the screen
                // waits for a state read to supply the live till.
                return Snapshot.of(Phase.IDLE);
            }
            return Snapshot.failed(code, result.message());
        }
        JsonNode body = result.body();
        String liveTill = body.hasNonNull("liveTill") ? body.path("liveTill").asText() : null;
        // A body without a state reads as IDLE, and a state this enum lacks reads as FAILED with
        // no error code.
        String state = body.path("state").asText("IDLE");
        Phase phase;
        try {
            phase = Phase.valueOf(state);
        } catch (IllegalArgumentException unknown) {
            phase = Phase.FAILED;
        }
        // An idle agent that reports a live till means join instead.
        if (phase == Phase.IDLE && liveTill != null) {
            return Snapshot.joinInstead(liveTill);
        }
        String qr = body.hasNonNull("qr") ? body.path("qr").asText() : null;
        String digits = body.hasNonNull("digits") ? body.path("digits").asText() : null;
        // An unparsable expiry becomes null and does not fail the whole answer.
        Instant expiresAt = body.hasNonNull("expiresAt") ? instant(body.path("expiresAt").asText()) : null;
        String errorCode = body.hasNonNull("error") ? body.path("error").asText() : null;
        String message = body.hasNonNull("message") ? body.path("message").asText() : null;
        return new Snapshot(phase, qr, digits, expiresAt, liveTill, errorCode, message);
    }

    private static Instant instant(String text) {
        try {
            return Instant.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
