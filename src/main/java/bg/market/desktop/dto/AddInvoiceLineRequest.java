/*
 * Request to add a line to an invoice. It carries the article, batch, quantity, prices excluding
 * and including VAT, a price-change confirmation flag, expiry date and origin details, plus
 * optional receiving-control fields. The shorter constructor serves callers that do not record
 * receiving control.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

/**
 * packagingOk and labelOk are boxed, so null can mean "not checked", distinct from false.
 */
public record AddInvoiceLineRequest(
        UUID articleId,
        String batchNumber,
        BigDecimal quantity,
        BigDecimal unitPriceExclVat,
        BigDecimal unitPriceInclVat,
        boolean confirmPriceChange,
        java.time.LocalDate expiryDate,
        String producerName,
        String producerLocation,
        String countryOfOrigin,
        String supplierLot,
        java.math.BigDecimal receivedTemperature,
        Boolean packagingOk,
        Boolean labelOk,
        String accompanyingDocument,
        String controlNote
) {

    /** Leaves the receiving-control fields unset. */
    public AddInvoiceLineRequest(UUID articleId, String batchNumber, BigDecimal quantity,
                                 BigDecimal unitPriceExclVat, BigDecimal unitPriceInclVat,
                                 boolean confirmPriceChange, java.time.LocalDate expiryDate,
                                 String producerName, String producerLocation,
                                 String countryOfOrigin) {
        // Passes null for the six control fields, in order from supplierLot through controlNote.
        this(articleId, batchNumber, quantity, unitPriceExclVat, unitPriceInclVat,
                confirmPriceChange, expiryDate, producerName, producerLocation, countryOfOrigin,
                null, null, null, null, null, null);
    }
}
