package bg.market.desktop.dto;

/**
 * Категория на тегленето на пари в брой.
 */
public enum CashWithdrawalCategory {
    /** Касово плащане на фактура. */
    INVOICE_PAYMENT,
    /**
     * The remaining categories besides invoice payment.
     */
    OTHER,
    SALARY,
    BONUS
}
