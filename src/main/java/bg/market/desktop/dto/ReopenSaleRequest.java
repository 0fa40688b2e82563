/*
 * Request to reopen a sale. park is boxed, so it may be null.
 */
package bg.market.desktop.dto;

import java.util.UUID;

public record ReopenSaleRequest(String reason, Boolean park, UUID registerId) {}
