/*
 * Read-only record for one delivery of an article. It holds the purchase invoice and supplier the
 * delivery came on, the quantity, unit prices with and without VAT, batch and expiry data, and the
 * document status, type and timestamps. It also carries ids linking the entry to its inventory
 * batch, location and document line.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

/**
 * The record has no checks or defaults, so every reference component may be null. The Instant
 * fields are points in time, while the LocalDate fields carry no time or zone.
 */
public record ArticleDeliveryHistoryEntryResponse(
        UUID purchaseInvoiceId,
        String invoiceNumber,
        String supplierName,
        LocalDate invoiceDate,
        BigDecimal quantity,
        BigDecimal unitPriceExclVat,
        BigDecimal unitPriceInclVat,
        String batchNumber,
        LocalDate expiryDate,
        /** Кога артикулът е добавен към документа. */
        java.time.Instant addedAt,
        /** Обобщен статус на документа. */
        String status,
        /** Дата на доставка. */
        LocalDate deliveryDate,
        /** Тип документ. */
        String documentType,

        UUID supplierId,
        String supplierEik,
        UUID inventoryBatchId,
        UUID locationId,
        UUID lineId,
        String supplierLot,
        String producerName,
        String countryOfOrigin,

        /** Кога документът е приключен. */
        java.time.Instant resolvedAt,

        String documentFile
) {}
