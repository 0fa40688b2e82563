/*
 * Article group as returned for display, with its markup settings, optional parent and ordering.
 * The short constructor builds a root group, and isSubgroup tells root groups and subgroups apart.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record ArticleGroupResponse(
        UUID id,
        String name,
        String description,
        boolean excludedFromLoyaltyCardDiscount,
        java.math.BigDecimal defaultMarkupPercent,
        boolean fixedMarkup,
        java.math.BigDecimal maxMarkupPercent,
        /** За дърво/подгрупи; null → коренова група. */
        java.util.UUID parentId,
        /** Подредба на групата. */
        Integer sortOrder
) {
    /** Коренова група без parentId/sortOrder. */
    public ArticleGroupResponse(UUID id, String name, String description, boolean excludedFromLoyaltyCardDiscount,
                                java.math.BigDecimal defaultMarkupPercent, boolean fixedMarkup,
                                java.math.BigDecimal maxMarkupPercent) {
        // Both parentId and sortOrder become null, so such a group carries no position in the
        // ordering.
        this(id, name, description, excludedFromLoyaltyCardDiscount, defaultMarkupPercent, fixedMarkup,
                maxMarkupPercent, null, null);
    }

    /** Подгрупа (има родител)? */
    public boolean isSubgroup() {
        // The answer depends only on parentId; sortOrder plays no part.
        return parentId != null;
    }
}
