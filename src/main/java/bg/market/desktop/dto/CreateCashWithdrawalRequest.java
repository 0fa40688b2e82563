package bg.market.desktop.dto;

import bg.market.desktop.TillContext;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * The constructors chain: 4-, 5- and 6-argument forms fill locationId from TillContext, then the
 * 7-argument form fills registerId, then the 8-argument form nulls clientRequestId and
 * purchaseInvoiceId.
 */
public record CreateCashWithdrawalRequest(BigDecimal amount, CashWithdrawalCategory category,
                                          UUID supplierId, String reason, String requestedBy,
                                          UUID employeeId, UUID locationId, UUID registerId,
                                          UUID clientRequestId,
                                          UUID purchaseInvoiceId) {

    /** Variant without client request id and purchase invoice. */
    public CreateCashWithdrawalRequest(BigDecimal amount, CashWithdrawalCategory category,
                                       UUID supplierId, String reason, String requestedBy,
                                       UUID employeeId, UUID locationId, UUID registerId) {
        // Both trailing ids are null, so withdrawals built this way are linked to no purchase
        // invoice.
        this(amount, category, supplierId, reason, requestedBy, employeeId, locationId,
                registerId, null, null);
    }

    /** Explicit-location variant; the register comes from the till context. */
    public CreateCashWithdrawalRequest(BigDecimal amount, CashWithdrawalCategory category,
                                       UUID supplierId, String reason, String requestedBy,
                                       UUID employeeId, UUID locationId) {
        // registerId is read from TillContext at construction time, not when the request is sent.
        this(amount, category, supplierId, reason, requestedBy, employeeId, locationId,
                TillContext.registerId());
    }

    /** Variant without requester and employee; the location comes from the till context. */
    public CreateCashWithdrawalRequest(BigDecimal amount, CashWithdrawalCategory category,
                                       UUID supplierId, String reason) {
        // requestedBy and employeeId are both null here.
        this(amount, category, supplierId, reason, null, null,
                TillContext.locationId());
    }

    /** Variant without employee; the location comes from the till context. */
    public CreateCashWithdrawalRequest(BigDecimal amount, CashWithdrawalCategory category,
                                       UUID supplierId, String reason, String requestedBy) {
        // employeeId is null, and the location and register both come from TillContext.
        this(amount, category, supplierId, reason, requestedBy, null,
                TillContext.locationId());
    }

    /** Variant without location; the location comes from the till context. */
    public CreateCashWithdrawalRequest(BigDecimal amount, CashWithdrawalCategory category,
                                       UUID supplierId, String reason, String requestedBy,
                                       UUID employeeId) {
        // Both context values are taken at construction.
        this(amount, category, supplierId, reason, requestedBy, employeeId,
                TillContext.locationId());
    }

    /**
     * Copy of this request with {@code requestedBy} replaced.
     */
    public CreateCashWithdrawalRequest requestedBy(String cashier) {
        // Keeps every other component, including clientRequestId and purchaseInvoiceId, so a copy
        // stays tied to the same invoice.
        return new CreateCashWithdrawalRequest(amount, category, supplierId, reason, cashier,
                employeeId, locationId, registerId, clientRequestId, purchaseInvoiceId);
    }
}
