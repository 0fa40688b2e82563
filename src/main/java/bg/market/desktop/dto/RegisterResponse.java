/*
 * A cash register with machine pairing, last activity, address and location.
 */
package bg.market.desktop.dto;

import java.time.Instant;
import java.util.UUID;

public record RegisterResponse(UUID id, String name, boolean active, Instant createdAt,
                               String machineId, Instant pairedAt, Instant lastSeenAt,
                               String address, UUID locationId) {}
