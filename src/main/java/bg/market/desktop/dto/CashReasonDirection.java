package bg.market.desktop.dto;

/**
 * Посока на основанието за касова операция.
 */
public enum CashReasonDirection {
    /**
     * Direction of a cash reason: money out or money in.
     */
    WITHDRAWAL, DEPOSIT
}
