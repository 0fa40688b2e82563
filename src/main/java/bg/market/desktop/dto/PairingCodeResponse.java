/*
 * A pairing code with its expiry instant, the seconds remaining and its location.
 */
package bg.market.desktop.dto;

import java.time.Instant;
import java.util.UUID;

public record PairingCodeResponse(
        String code,
        Instant validUntil,
        long secondsRemaining,
        UUID locationId
) {
}
