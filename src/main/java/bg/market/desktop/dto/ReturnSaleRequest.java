/*
 * Return request for a sale at a register, with reason.
 */
package bg.market.desktop.dto;

import java.util.UUID;

public record ReturnSaleRequest(UUID registerId, String reason, String requestedBy) {
    public ReturnSaleRequest(UUID registerId, String reason) {
        this(registerId, reason, null);
    }
}
