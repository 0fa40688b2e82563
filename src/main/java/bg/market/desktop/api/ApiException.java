package bg.market.desktop.api;

/** A refused or failed call; the status is the HTTP status, 0 when no answer came. */
public class ApiException extends RuntimeException {

    private final int statusCode;

    public ApiException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }

    /** Whether the gateway gave up waiting for the service. */
    public boolean timedOut() {
        return statusCode == 504 || statusCode == 408;
    }
}
