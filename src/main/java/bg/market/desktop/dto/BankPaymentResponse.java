/*
 * Bank payment of an invoice as shown to the client, with creditor and IBAN details, payment and
 * drop metadata and a version counter. The predicates compare status with fixed codes. paidPath
 * builds the endpoint for marking the payment paid and adds the version as a query parameter only
 * when it is positive.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

/**
 * Банково плащане по фактура. {@code status} е един от OPEN/PAID/CANCELLED/DECLINED/NO_IBAN.
 */
public record BankPaymentResponse(
        UUID id, UUID invoiceId, String status, String statusLabel,
        BigDecimal amount, String currency, String creditorName, String creditorIban,
        String ibanGrouped, String invoiceNumber, LocalDate invoiceDate,
        String remittance, String initiator, Instant createdAt, Instant paidAt, String paidBy,
        String paidFromDevice, String hint, String readIban, int version,
        Instant droppedAt, String droppedBy
) {
    /** Без version/droppedAt/droppedBy → 0/null/null. */
    public BankPaymentResponse(UUID id, UUID invoiceId, String status, String statusLabel, BigDecimal amount,
                               String currency, String creditorName, String creditorIban, String ibanGrouped,
                               String invoiceNumber, LocalDate invoiceDate, String remittance, String initiator,
                               Instant createdAt, Instant paidAt, String paidBy, String paidFromDevice,
                               String hint, String readIban) {
        // Sets version to 0 and leaves droppedAt and droppedBy null. With version 0, paidPath
        // omits the version parameter.
        this(id, invoiceId, status, statusLabel, amount, currency, creditorName, creditorIban, ibanGrouped,
                invoiceNumber, invoiceDate, remittance, initiator, createdAt, paidAt, paidBy, paidFromDevice,
                hint, readIban, 0, null, null);
    }

    /**
     * Each check calls equals on the constant, so a null status makes every predicate false rather
     * than throwing; an unrecognised status also makes all five false.
     */
    public boolean open() { return "OPEN".equals(status); }
    public boolean paid() { return "PAID".equals(status); }
    public boolean noIban() { return "NO_IBAN".equals(status); }
    public boolean cancelled() { return "CANCELLED".equals(status); }
    public boolean declined() { return "DECLINED".equals(status); }

    /**
     * Пътят за отбелязване на плащането като платено; версията се добавя само при {@code version > 0}.
     */
    public String paidPath() {
        // Example: version 3 gives /api/bank-payments/{id}/paid?version=3, while version 0 or a
        // negative one gives no query string. A null id appears as the text "null" in the path.
        return "/api/bank-payments/" + id + "/paid" + (version > 0 ? "?version=" + version : "");
    }
}
