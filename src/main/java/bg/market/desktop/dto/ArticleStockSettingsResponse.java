package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Настройки за минимално/максимално количество на артикул — ръчни, ефективни и автоматични граници.
 */
public record ArticleStockSettingsResponse(
        UUID articleId,
        BigDecimal minQuantity,
        BigDecimal maxQuantity,
        BigDecimal effectiveMin,
        BigDecimal effectiveMax,
        String mode,
        BigDecimal autoMin,
        BigDecimal autoMax,
        String autoReason
) {

    /** Само ръчните граници, без режим. */
    public ArticleStockSettingsResponse(UUID articleId, BigDecimal minQuantity, BigDecimal maxQuantity) {
        // Leaves mode null, so shownMin() and shownMax() return the manual limits given here.
        this(articleId, minQuantity, maxQuantity, null, null, null, null, null, null);
    }

    /**
     * Matches only the exact string "AUTO". A null or different-case mode returns false.
     */
    public boolean auto() {
        return "AUTO".equals(mode);
    }

    /** Показваните граници: ръчните при липсващ режим, иначе ефективните. */
    public BigDecimal shownMin() {
        // Any non-null mode, not only "AUTO", switches to effectiveMin, even if that value is
        // null.
        return mode == null ? minQuantity : effectiveMin;
    }

    /**
     * Same rule as shownMin(): a null mode means the manual maximum, otherwise effectiveMax.
     */
    public BigDecimal shownMax() {
        return mode == null ? maxQuantity : effectiveMax;
    }
}
