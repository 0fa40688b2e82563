package bg.market.desktop.dto;

/** Origin of the discount on a sale line. */
public enum DiscountSource {
    /**
     * No discount applied.
     */
    NONE,
    /**
     * Discount comes from a promotion.
     */
    PROMOTION,
    /**
     * Discount comes from the loyalty card.
     */
    LOYALTY
}
