/*
 * One line of a sale: article, quantity, prices, discount, promotion, and optional VAT and
 * markdown data. The 13-argument constructor adds a null vatPercent and hands off to the
 * 14-argument one. That one adds null markdownId and markdownPreviousPrice before calling the
 * canonical constructor.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record SaleLineResponse(UUID id, UUID articleId, String articleName, boolean weighted,
                               BigDecimal quantity, BigDecimal unitPrice, BigDecimal lineTotal,
                               boolean discountEligible,
                               BigDecimal discountAmount, DiscountSource discountSource,
                               boolean removed, BigDecimal promotionPercent,
                               UUID clientLineId,
                               BigDecimal vatPercent,
                               UUID markdownId, BigDecimal markdownPreviousPrice) {

    /** Без ДДС и без намаление на цената. */
    public SaleLineResponse(UUID id, UUID articleId, String articleName, boolean weighted,
                            BigDecimal quantity, BigDecimal unitPrice, BigDecimal lineTotal,
                            boolean discountEligible, BigDecimal discountAmount,
                            DiscountSource discountSource, boolean removed,
                            BigDecimal promotionPercent, UUID clientLineId) {
        // Chains through the 14-argument overload, so a call here leaves vatPercent, markdownId
        // and markdownPreviousPrice all null.
        this(id, articleId, articleName, weighted, quantity, unitPrice, lineTotal, discountEligible,
                discountAmount, discountSource, removed, promotionPercent, clientLineId, null);
    }

    /** Без намаление на цената. */
    public SaleLineResponse(UUID id, UUID articleId, String articleName, boolean weighted,
                            BigDecimal quantity, BigDecimal unitPrice, BigDecimal lineTotal,
                            boolean discountEligible, BigDecimal discountAmount,
                            DiscountSource discountSource, boolean removed,
                            BigDecimal promotionPercent, UUID clientLineId, BigDecimal vatPercent) {
        // This overload can only leave markdownId and markdownPreviousPrice null together. Setting
        // one or both needs the canonical constructor.
        this(id, articleId, articleName, weighted, quantity, unitPrice, lineTotal, discountEligible,
                discountAmount, discountSource, removed, promotionPercent, clientLineId, vatPercent, null, null);
    }
}
