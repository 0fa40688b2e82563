/*
 * Carries a new markup or manual sale price with who changed it and why.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;

public record ArticlePriceUpdateRequest(
        BigDecimal newMarkupPercent,
        BigDecimal manualSalePrice,
        String changedBy,
        String reason
) {
}
