package bg.market.desktop.dto;

import java.util.UUID;

/**
 * Request to start a new sale in a register.
 */
public record StartSaleRequest(
    UUID registerId) {
}
