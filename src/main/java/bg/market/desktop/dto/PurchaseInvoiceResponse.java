/*
 * Represents an incoming supplier invoice with its lines, an optional purchase-order link and
 * comparison, the attached document, payment data and incoming-control state. The shorter
 * constructors form a chain. The 22-argument one adds five nulls to reach the 27-argument one,
 * which adds false for invoiceDateEntered before calling the canonical constructor.
 * incomingJournalLine() and incomingJournalFailed() both read incomingJournalState. The failure
 * flag is true for exactly the two states whose line shows the note.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * String states, the note and bankPayment may be null. The totals amount, linesTotalInclVat and
 * remainingToMatch are stored as given, with no check here that they agree with each other or with
 * lines.
 */
public record PurchaseInvoiceResponse(
        UUID id, UUID supplierId, String supplierName, String supplierEik,
        BigDecimal amount, BigDecimal linesTotalInclVat, BigDecimal remainingToMatch,
        String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate,
        String transportType, String registrationNumber,
        PurchaseInvoiceStatus status,
        String createdBy, Instant createdAt, String resolvedBy, Instant resolvedAt,
        List<PurchaseInvoiceLineResponse> lines,
        UUID purchaseOrderId, String purchaseOrderNumber,
        List<WarehouseDtos.OrderComparisonLine> orderComparison,
        String documentFile,
        String documentType, String paymentMethod,
        // Състояние на входящия контрол: RETRYING, REFUSED или GAVE_UP.
        String incomingJournalState, String incomingJournalNote,
        BankPaymentResponse bankPayment,
        boolean invoiceDateEntered
) {
    /** Без данни за документ, плащане и входящ контрол. */
    public PurchaseInvoiceResponse(UUID id, UUID supplierId, String supplierName, String supplierEik,
                                   BigDecimal amount, BigDecimal linesTotalInclVat, BigDecimal remainingToMatch,
                                   String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate,
                                   String transportType, String registrationNumber,
                                   PurchaseInvoiceStatus status, String createdBy, Instant createdAt,
                                   String resolvedBy, Instant resolvedAt, List<PurchaseInvoiceLineResponse> lines,
                                   UUID purchaseOrderId, String purchaseOrderNumber,
                                   List<WarehouseDtos.OrderComparisonLine> orderComparison,
                                   String documentFile) {
        // Leaves documentType, paymentMethod, incomingJournalState, incomingJournalNote and
        // bankPayment null. With a null state, incomingJournalLine() returns null and
        // incomingJournalFailed() returns false.
        this(id, supplierId, supplierName, supplierEik, amount, linesTotalInclVat, remainingToMatch,
                invoiceNumber, invoiceDate, deliveryDate, transportType, registrationNumber, status,
                createdBy, createdAt, resolvedBy, resolvedAt, lines, purchaseOrderId, purchaseOrderNumber,
                orderComparison, documentFile, null, null, null, null, null);
    }

    /** Датата на фактурата се счита за невъведена. */
    public PurchaseInvoiceResponse(UUID id, UUID supplierId, String supplierName, String supplierEik,
                                   BigDecimal amount, BigDecimal linesTotalInclVat, BigDecimal remainingToMatch,
                                   String invoiceNumber, LocalDate invoiceDate, LocalDate deliveryDate,
                                   String transportType, String registrationNumber,
                                   PurchaseInvoiceStatus status, String createdBy, Instant createdAt,
                                   String resolvedBy, Instant resolvedAt, List<PurchaseInvoiceLineResponse> lines,
                                   UUID purchaseOrderId, String purchaseOrderNumber,
                                   List<WarehouseDtos.OrderComparisonLine> orderComparison,
                                   String documentFile,
                                   String documentType, String paymentMethod, String incomingJournalState,
                                   String incomingJournalNote, BankPaymentResponse bankPayment) {
        // Fixes invoiceDateEntered to false whatever invoiceDate holds. Only the canonical
        // constructor can mark the date as entered.
        this(id, supplierId, supplierName, supplierEik, amount, linesTotalInclVat, remainingToMatch,
                invoiceNumber, invoiceDate, deliveryDate, transportType, registrationNumber, status,
                createdBy, createdAt, resolvedBy, resolvedAt, lines, purchaseOrderId, purchaseOrderNumber,
                orderComparison, documentFile, documentType, paymentMethod,
                incomingJournalState, incomingJournalNote, bankPayment, false);
    }

    /**
     * Текст за състоянието на входящия контрол или null, когато няма какво да се покаже.
     */
    public String incomingJournalLine() {
        // This check must come before the switch, because switching on a null String throws
        // NullPointerException.
        if (incomingJournalState == null) return null;
        return switch (incomingJournalState) {
            case "RETRYING" -> "Входящ контрол: дневникът още не е получил доставката - ще бъде изпратена пак.";
            // Uses the note only when it is non-null and not blank. For example, GAVE_UP with note
            // "  " yields the prefix followed by the fixed fallback text. REFUSED with note
            // "damaged" yields the prefix followed by "damaged".
            case "REFUSED", "GAVE_UP" -> "Входящ контрол: "
                    + (incomingJournalNote != null && !incomingJournalNote.isBlank()
                    ? incomingJournalNote : "не е записан");
            // Any other value, including a differently cased "retrying", produces no line.
            // Matching is exact and case-sensitive.
            default -> null;
        };
    }

    /** Входящият контрол е отказан или изоставен. */
    public boolean incomingJournalFailed() {
        // The constant-first equals calls are null-safe, so a null state returns false without a
        // separate check.
        return "REFUSED".equals(incomingJournalState) || "GAVE_UP".equals(incomingJournalState);
    }
}
