package bg.market.desktop.dto;

/** A sale's lifecycle state, as reported by the API. */
public enum SaleStatus {

    /** In the cashier's basket — lines can still be added or removed. */
    PENDING,

    /** Finished sale. */
    COMPLETED,

    /** Returned as a whole. */
    RETURNED,

    /** Voided as a whole. */
    VOIDED,

    /** Cancelled without being executed. */
    CANCELLED,

    /** Set aside, awaiting completion or return. */
    PARKED
}
