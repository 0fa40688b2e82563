package bg.market.desktop.dto;

import java.util.UUID;

/**
 * Login response. {@code defaultPassword} marks an account still using its
 * default password.
 */
public record LoginResponse(String token, long expiresInMinutes, UUID userId, String username,
                            String fullName, String role, boolean defaultPassword) {

    /**
     * Without the default-password flag, which is then false.
     */
    public LoginResponse(String token, long expiresInMinutes, UUID userId, String username, String fullName,
                         String role) {
        // Callers that omit the flag get false.
        this(token, expiresInMinutes, userId, username, fullName, role, false);
    }
}
