package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Current stock of one article.
 */
public record StockLevelResponse(
    UUID articleId,
    BigDecimal totalQuantity) {
}
