/*
 * Request record for creating an article group with its loyalty-card exclusion and markup
 * settings. The group is placed under a parent group or at the root.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record ArticleGroupCreateRequest(
        String name,
        String description,
        boolean excludedFromLoyaltyCardDiscount,
        java.math.BigDecimal defaultMarkupPercent,
        boolean fixedMarkup,
        java.math.BigDecimal maxMarkupPercent,
        /** Непразна стойност → подгрупа на това родителско; null → коренова. */
        java.util.UUID parentId
) {
    /** Коренов елемент (без родител). */
    public ArticleGroupCreateRequest(String name, String description,
                                     boolean excludedFromLoyaltyCardDiscount,
                                     java.math.BigDecimal defaultMarkupPercent, boolean fixedMarkup,
                                     java.math.BigDecimal maxMarkupPercent) {
        // Passes null as parentId, so a group built through this constructor is created as a root
        // group.
        this(name, description, excludedFromLoyaltyCardDiscount, defaultMarkupPercent, fixedMarkup, maxMarkupPercent, null);
    }
}
