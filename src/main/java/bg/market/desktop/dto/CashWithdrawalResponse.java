/*
 * Carries one cash withdrawal: its amount, category and reason, the supplier, purchase invoice and
 * employee it relates to, who requested, approved and performed it, the register, and any
 * cancellation.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * Each component is a plain value with no checks, so any of them may be null. A null cancelledAt
 * and cancelledBy simply leave the cancellation unset.
 */
public record CashWithdrawalResponse(UUID id, BigDecimal amount, CashWithdrawalCategory category,
                                     String reason, UUID supplierId, String supplierName,
                                     String supplierEik, UUID purchaseInvoiceId,
                                     String performedBy, Instant performedAt,
                                     String requestedBy, String approvedBy,
                                     UUID employeeId, String employeeName, UUID registerId,
                                     Instant cancelledAt, String cancelledBy) {

    /**
     * Constructor without the register and cancellation fields; they default to null.
     */
    public CashWithdrawalResponse(UUID id, BigDecimal amount, CashWithdrawalCategory category,
                                  String reason, UUID supplierId, String supplierName,
                                  String supplierEik, UUID purchaseInvoiceId,
                                  String performedBy, Instant performedAt,
                                  String requestedBy, String approvedBy,
                                  UUID employeeId, String employeeName) {
        // Passes the fourteen given values through in the same order and fills registerId,
        // cancelledAt and cancelledBy with null, so callers without register or cancellation data
        // need not supply them.
        this(id, amount, category, reason, supplierId, supplierName, supplierEik,
                purchaseInvoiceId, performedBy, performedAt, requestedBy, approvedBy,
                employeeId, employeeName, null, null, null);
    }
}
