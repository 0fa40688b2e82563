package bg.market.desktop.dto;

/**
 * Login request. {@code clientId} and {@code clientName} identify the device
 * and may be null.
 */
public record LoginRequest(String username, String password, String clientId, String clientName) {

    /** For callers that do not bind a device. */
    public LoginRequest(String username, String password) {
        // Both device fields are sent as null.
        this(username, password, null, null);
    }
}
