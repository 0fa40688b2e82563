/*
 * Request and response shapes for internal orders between two locations. A create request carries
 * the source and target location ids, a note and a list of article-and-quantity lines. The
 * response returns the order with its number, a status code plus display label, any linked
 * transfer, the creator as name and id, timestamps, and per-line requested against supplied
 * quantities.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Internal orders as the desktop sees them.
 */
public final class InternalOrderDtos {
    /**
     * A private constructor keeps this holder from being instantiated, so it serves only to group
     * the nested records.
     */
    private InternalOrderDtos() {
    }

    /** One requested article and quantity. */
    public record OrderLineRequest(UUID articleId, BigDecimal quantity) {
    }

    public record CreateInternalOrderRequest(UUID fromLocationId, UUID toLocationId,
                                             String note, List<OrderLineRequest> lines) {
    }

    public record OrderLineResponse(UUID id, UUID articleId, String articleName,
                                    String unitLabel, BigDecimal requestedQuantity,
                                    BigDecimal suppliedQuantity) {
    }

    /**
     * lineCount and totalRequested arrive as their own fields and are not computed here from
     * lines.
     */
    public record InternalOrderResponse(UUID id, String number,
                                        UUID fromLocationId, String fromLocationName,
                                        UUID toLocationId, String toLocationName,
                                        String status, String statusLabel,
                                        UUID transferId, String transferNumber,
                                        String note, String createdBy,
                                        Instant createdAt, Instant closedAt,
                                        int lineCount, BigDecimal totalRequested,
                                        List<OrderLineResponse> lines,
                                        UUID createdById) {
    }
}
