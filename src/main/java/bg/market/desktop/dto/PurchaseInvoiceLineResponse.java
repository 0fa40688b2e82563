package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

/**
 * Ред във входяща фактура.
 */
public record PurchaseInvoiceLineResponse(UUID id, UUID articleId, String articleName,
                                          String batchNumber, BigDecimal quantity,
                                          BigDecimal unitPriceExclVat, BigDecimal unitPriceInclVat,
                                          BigDecimal vatPercent,
                                          BigDecimal lineTotalExclVat, BigDecimal lineTotalInclVat,
                                          boolean priceChanged, BigDecimal previousPurchasePrice,
                                          LocalDate expiryDate, UUID inventoryBatchId, Instant addedAt,
                                          String supplierLot, BigDecimal receivedTemperature,
                                          Boolean packagingOk, Boolean labelOk,
                                          String accompanyingDocument, String controlNote,
                                          String acceptedBy, Instant acceptedAt,
                                          String producerName, String producerLocation,
                                          String countryOfOrigin) {}
