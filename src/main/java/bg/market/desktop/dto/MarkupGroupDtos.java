/*
 * Records for markup groups: the request fields for a group, its response with article and pending
 * counts, and the request and result for adding member articles.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public final class MarkupGroupDtos {
    private MarkupGroupDtos() {
    }

    public record MarkupGroupRequest(
            String name, BigDecimal markupPercent, BigDecimal minMarkupPercent,
            BigDecimal maxMarkupPercent, Boolean applyNow) {
    }

    public record MarkupGroupResponse(
            UUID id, String name, BigDecimal markupPercent, BigDecimal minMarkupPercent,
            BigDecimal maxMarkupPercent, String rule, long articleCount, long pendingCount) {
        /**
         * True only when markupPercent is set; a null one gives false whatever the min and max
         * bounds hold.
         */
        public boolean exact() {
            return markupPercent != null;
        }
    }

    public record MembersRequest(List<UUID> articleIds, boolean applyNow, String changedBy) {
    }

    public record MembersResponse(
            MarkupGroupResponse group, int added, int repricedNow, int waitingForDelivery) {
    }
}
