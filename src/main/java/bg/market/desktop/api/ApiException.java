package bg.market.desktop.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

/** A refused or failed call; the status is the HTTP status, 0 when no answer came. */
public class ApiException extends RuntimeException {

    private final int statusCode;
    /** The services' JSON error body, or a missing node. */
    private final JsonNode body;

    public ApiException(String message, int statusCode) {
        this(message, statusCode, MissingNode.getInstance());
    }

    ApiException(String message, int statusCode, JsonNode body) {
        super(message);
        this.statusCode = statusCode;
        this.body = body;
    }

    public int statusCode() {
        return statusCode;
    }

    /** Whether the gateway gave up waiting for the service. */
    public boolean timedOut() {
        // 408 and 504 both count, so a timeout reported by either the service or the gateway reads
        // the same.
        return statusCode == 504 || statusCode == 408;
    }

    /** A number the error body carries, e.g. {@code attemptsLeft}; null without one. */
    public Long number(String field) {
        JsonNode value = body.path(field);
        // A missing field and a non-numeric one, such as a quoted number, both give null rather
        // than 0.
        return value.isNumber() ? value.asLong() : null;
    }

    /** The services refused because the sale is already completed. */
    public boolean alreadyCompleted() {
        // A missing field reads as false.
        return body.path("alreadyCompleted").asBoolean(false);
    }
}
