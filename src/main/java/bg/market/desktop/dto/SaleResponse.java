/*
 * Holds a full sale: status and timestamps for completion, return, void, cancellation and parking;
 * buyer data for invoicing; lines; the manual discount with its approver; individual payments; and
 * receipt, fiscal and invoice numbers. Two shorter constructors cover callers without the fiscal
 * tail, and each calls the canonical constructor directly. The 44-argument one passes null for
 * both unp and fiscalDeviceSerial; the 45-argument one passes null only for fiscalDeviceSerial.
 * hasManualDiscount() derives its flag from manualDiscountApplied alone.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * All forty-six components are positional, and many neighbours share a type. Examples are the
 * by/at/reason triples for return, void and cancel, and the three manual-discount BigDecimals. A
 * swapped argument still compiles, so keep every constructor call in exactly this order.
 */
public record SaleResponse(
        UUID id,
        String cashierName,
        SaleStatus status,
        BigDecimal totalAmount,
        Instant createdAt,
        Instant lastActivityAt,
        Instant completedAt,
        String returnedBy, Instant returnedAt, String returnReason,
        String voidedBy, Instant voidedAt, String voidReason,
        String cancelledBy, Instant cancelledAt, String cancelReason,
        PaymentMethod paymentMethod,
        UUID shiftId,
        UUID returnShiftId,
        UUID loyaltyCardId,
        BigDecimal discountPercent,
        BigDecimal discountAmount,
        Instant parkedAt,
        String parkedBy,
        String parkedLabel,
        UUID buyerPartnerId,
        String buyerName,
        String buyerReceiver,
        String buyerIdType,
        String buyerIdNumber,
        String buyerVatNumber,
        String buyerAddress,
        List<SaleLineResponse> lines,
        BigDecimal manualDiscountPercent,
        BigDecimal manualDiscountAmount,
        BigDecimal manualDiscountApplied,
        String manualDiscountReason,
        String manualDiscountBy,
        String manualDiscountApprovedBy,
        List<SaleResponse.PaymentResponse> payments,
        String fiscalReceiptNumber,
        String receiptNumber,
        String invoiceNumber,
        Instant invoiceIssuedAt,
        String unp,
        String fiscalDeviceSerial
) {

    /** Без УНП и сериен номер на фискалното устройство. */
    public SaleResponse(UUID id, String cashierName, SaleStatus status, BigDecimal totalAmount,
                        Instant createdAt, Instant lastActivityAt, Instant completedAt,
                        String returnedBy, Instant returnedAt, String returnReason,
                        String voidedBy, Instant voidedAt, String voidReason,
                        String cancelledBy, Instant cancelledAt, String cancelReason,
                        PaymentMethod paymentMethod, UUID shiftId, UUID returnShiftId,
                        UUID loyaltyCardId, BigDecimal discountPercent, BigDecimal discountAmount,
                        Instant parkedAt, String parkedBy, String parkedLabel,
                        UUID buyerPartnerId, String buyerName, String buyerReceiver,
                        String buyerIdType, String buyerIdNumber, String buyerVatNumber,
                        String buyerAddress, List<SaleLineResponse> lines,
                        BigDecimal manualDiscountPercent, BigDecimal manualDiscountAmount,
                        BigDecimal manualDiscountApplied, String manualDiscountReason,
                        String manualDiscountBy, String manualDiscountApprovedBy,
                        List<PaymentResponse> payments, String fiscalReceiptNumber,
                        String receiptNumber, String invoiceNumber, Instant invoiceIssuedAt) {
        // Gives a sale with neither UNP nor device serial; both trailing components are null.
        this(id, cashierName, status, totalAmount, createdAt, lastActivityAt, completedAt,
                returnedBy, returnedAt, returnReason, voidedBy, voidedAt, voidReason,
                cancelledBy, cancelledAt, cancelReason, paymentMethod, shiftId, returnShiftId,
                loyaltyCardId, discountPercent, discountAmount, parkedAt, parkedBy, parkedLabel,
                buyerPartnerId, buyerName, buyerReceiver, buyerIdType, buyerIdNumber,
                buyerVatNumber, buyerAddress, lines, manualDiscountPercent, manualDiscountAmount,
                manualDiscountApplied, manualDiscountReason, manualDiscountBy,
                manualDiscountApprovedBy, payments, fiscalReceiptNumber, receiptNumber,
                invoiceNumber, invoiceIssuedAt, null, null);
    }

    /** Без сериен номер на фискалното устройство. */
    public SaleResponse(UUID id, String cashierName, SaleStatus status, BigDecimal totalAmount,
                        Instant createdAt, Instant lastActivityAt, Instant completedAt,
                        String returnedBy, Instant returnedAt, String returnReason,
                        String voidedBy, Instant voidedAt, String voidReason,
                        String cancelledBy, Instant cancelledAt, String cancelReason,
                        PaymentMethod paymentMethod, UUID shiftId, UUID returnShiftId,
                        UUID loyaltyCardId, BigDecimal discountPercent, BigDecimal discountAmount,
                        Instant parkedAt, String parkedBy, String parkedLabel,
                        UUID buyerPartnerId, String buyerName, String buyerReceiver,
                        String buyerIdType, String buyerIdNumber, String buyerVatNumber,
                        String buyerAddress, List<SaleLineResponse> lines,
                        BigDecimal manualDiscountPercent, BigDecimal manualDiscountAmount,
                        BigDecimal manualDiscountApplied, String manualDiscountReason,
                        String manualDiscountBy, String manualDiscountApprovedBy,
                        List<PaymentResponse> payments, String fiscalReceiptNumber,
                        String receiptNumber, String invoiceNumber, Instant invoiceIssuedAt,
                        String unp) {
        // Only fiscalDeviceSerial is null here; unp is kept as passed.
        this(id, cashierName, status, totalAmount, createdAt, lastActivityAt, completedAt,
                returnedBy, returnedAt, returnReason, voidedBy, voidedAt, voidReason,
                cancelledBy, cancelledAt, cancelReason, paymentMethod, shiftId, returnShiftId,
                loyaltyCardId, discountPercent, discountAmount, parkedAt, parkedBy, parkedLabel,
                buyerPartnerId, buyerName, buyerReceiver, buyerIdType, buyerIdNumber,
                buyerVatNumber, buyerAddress, lines, manualDiscountPercent, manualDiscountAmount,
                manualDiscountApplied, manualDiscountReason, manualDiscountBy,
                manualDiscountApprovedBy, payments, fiscalReceiptNumber, receiptNumber,
                invoiceNumber, invoiceIssuedAt, unp, null);
    }

    /**
     * One payment of a sale. The payments list can hold several, separate from the sale-level
     * paymentMethod.
     */
    public record PaymentResponse(PaymentMethod method, BigDecimal amount) {}

    /** Има приложена положителна ръчна отстъпка. */
    public boolean hasManualDiscount() {
        // Null-safe and based only on the sign. Null, 0, 0.00 or a negative applied amount gives
        // false; 0.01 gives true. signum ignores scale, so 0.00 counts as zero.
        // manualDiscountPercent and manualDiscountAmount are not consulted, so a requested
        // discount that was never applied does not count.
        return manualDiscountApplied != null && manualDiscountApplied.signum() > 0;
    }
}
