/*
 * Holds the records for listing, creating and editing users and for changing a password; the
 * response and update records keep shorter constructors that chain to the full ones, with defaults
 * for the later fields.
 */
package bg.market.desktop.dto;

import java.time.Instant;
import java.util.UUID;

public final class UserDtos {

    private UserDtos() {}

    public record UserResponse(UUID id, String username, String fullName, String role,
                               boolean active, boolean hasPhoto, String permissions, Instant createdAt,
                               String operatorCode, boolean operatorCodeShared, Instant lockedUntil) {
        /** Без код на оператор и заключване. */
        public UserResponse(UUID id, String username, String fullName, String role,
                            boolean active, boolean hasPhoto, String permissions, Instant createdAt) {
            // Chains through the ten-argument constructor below, which adds a null lockedUntil, so
            // operatorCode is null and operatorCodeShared is false.
            this(id, username, fullName, role, active, hasPhoto, permissions, createdAt, null, false);
        }

        public UserResponse(UUID id, String username, String fullName, String role,
                            boolean active, boolean hasPhoto, String permissions, Instant createdAt,
                            String operatorCode, boolean operatorCodeShared) {
            this(id, username, fullName, role, active, hasPhoto, permissions, createdAt, operatorCode, operatorCodeShared, null);
        }
    }

    public record CreateUserRequest(String username, String password, String fullName, String role) {}

    public record UpdateUserRequest(String fullName, String role, boolean active, String permissions, String operatorCode) {
        /** Без код на оператор. */
        public UpdateUserRequest(String fullName, String role, boolean active, String permissions) {
            // Passes null as operatorCode, so the record alone cannot tell a cleared code from one
            // that was left out.
            this(fullName, role, active, permissions, null);
        }
    }

    public record ChangePasswordRequest(String newPassword) {}
}
