package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Wire DTOs of the batch-traceability endpoints. Money and quantities
 * are BigDecimal.
 */
public final class TraceabilityDtos {

    /**
     * Only a holder for nested record types; it is never instantiated.
     */
    private TraceabilityDtos() {}

    // --- The article screen: every lot of the article ---

    public record ArticleTrace(
        UUID articleId,
        String articleName,
        String unit,
        Instant generatedAt,
        List<LotTrace> lots,
        List<BusinessSale> businessSales,
        List<WriteOffLine> writeOffs,
        List<ReturnLine> returns,
        Untraceable untraceable,
        List<String> warnings) {}

    /** One lot's ledger row + its documentary source. */
    public record LotTrace(
        UUID batchId,
        String batchNumber,
        String supplierLot,
        UUID locationId,
        String locationName,
        String status,
        String statusLabel,
        String origin,
        String originLabel,
        LocalDate expiryDate,
        Instant deliveryDate,
        BigDecimal unitCost,
        BigDecimal received,
        BigDecimal sold,
        BigDecimal soldToBusinesses,
        BigDecimal writtenOff,
        BigDecimal returnedToSupplier,
        BigDecimal transferredOut,
        BigDecimal consumedInProduction,
        BigDecimal stockTakeSurplus,
        BigDecimal stockTakeShortage,
        BigDecimal remaining,
        Source source,
        /** The lot this one originates from. */
        UUID originBatchId,
        String originBatchNumber,
        String originLocationName,
        /** The document the lot arrived with. */
        String arrivedWith,
        long movementCount,
        Instant lastMovementAt) {

        /** Stock-take surplus minus stock-take shortage minus production
         *  consumption; missing values count as zero. */
        public BigDecimal corrections() {
            // Each null part counts as zero, so the result is never null. Example: surplus 5,
            // shortage 2, production null gives 5 − 2 − 0 = 3.
            return nz(stockTakeSurplus).subtract(nz(stockTakeShortage))
                    .subtract(nz(consumedInProduction));
        }
    }

    /** Origin of a lot: the document and the supplier it came with. */
    public record Source(
        String kind,
        String label,
        UUID purchaseInvoiceId,
        UUID purchaseLineId,
        String documentType,
        String documentNumber,
        LocalDate documentDate,
        LocalDate deliveryDate,
        /** When the goods were booked in. */
        Instant bookedInAt,
        UUID supplierId,
        String supplierName,
        String supplierEik,
        String supplierAddress,
        String supplierFoodAgencyNumber,
        String producerName,
        String producerLocation,
        String countryOfOrigin,
        /** A stored scan of the supplier's document. */
        String documentFile,
        /** The goods-intake control record. */
        IncomingControl control,
        /** True when the lot was matched by its batch number. */
        boolean matchedByBatchNumber) {}

    /** The goods-intake control record: temperature, packaging and label
     *  checks, the accompanying document and the acceptance. */
    public record IncomingControl(
        java.math.BigDecimal receivedTemperature,
        Boolean packagingOk,
        Boolean labelOk,
        String accompanyingDocument,
        String note,
        String acceptedBy,
        Instant acceptedAt,
        /** The control journal. */
        String journal) {

        /** Form without a journal. */
        public IncomingControl(
            java.math.BigDecimal receivedTemperature, Boolean packagingOk, Boolean labelOk,
            String accompanyingDocument, String note, String acceptedBy, Instant acceptedAt) {
            // The journal is set to null; all other control fields are passed through unchanged.
            this(receivedTemperature, packagingOk, labelOk, accompanyingDocument,
                note, acceptedBy, acceptedAt, null);
        }
    }

    /** A business sale that includes the article, with its buyer. */
    public record BusinessSale(
        UUID saleId,
        Instant soldAt,
        String label,
        String status,
        String buyerName,
        String buyerIdNumber,
        String buyerVatNumber,
        String buyerAddress,
        BigDecimal quantity,
        /** The sold quantity split by lot. */
        List<LotShare> lots) {}

    /**
     * One lot's part of a quantity, used by business sales, outgoing rows and the candidate lots
     * of anonymous returns.
     */
    public record LotShare(
        UUID batchId,
        String batchNumber,
        String supplierLot,
        LocalDate expiryDate,
        BigDecimal quantity) {}

    /** One write-off. */
    public record WriteOffLine(
        UUID id,
        Instant at,
        UUID batchId,
        String batchNumber,
        LocalDate expiryDate,
        BigDecimal quantity,
        String reason,
        String reasonLabel,
        String disposal,
        String disposalLabel,
        String reference,
        String notes,
        String performedBy,
        String locationName) {}

    /** A return to the supplier. */
    public record ReturnLine(
        UUID supplierReturnId,
        String protocolNumber,
        Instant confirmedAt,
        String supplierName,
        String supplierEik,
        UUID batchId,
        String batchNumber,
        BigDecimal quantity,
        String reason,
        String invoiceNumber) {}

    /** Movements that cannot be traced to a lot. */
    public record Untraceable(
        /** Sales without a recorded lot. */
        List<BackorderSale> backorderSales,
        /** Returns with an unknown lot. */
        List<AnonymousReturn> anonymousReturns) {}

    /**
     * A sale of quantity with no recorded lot; settled and open split that quantity into the
     * already settled part and the part still open.
     */
    public record BackorderSale(
        UUID batchId,
        String batchNumber,
        String locationName,
        BigDecimal quantity,
        Instant firstAt,
        Instant lastAt,
        /** Part already settled. */
        BigDecimal settled,
        /** Part still open. */
        BigDecimal open) {}

    /**
     * A return whose lot is unknown; candidateLots lists the lots it may belong to.
     */
    public record AnonymousReturn(
        UUID batchId,
        String batchNumber,
        String locationName,
        BigDecimal quantity,
        Instant returnedAt,
        UUID saleId,
        String saleLabel,
        /** Candidate lots for the return. */
        List<LotShare> candidateLots) {}

    // --- The per-lot screen: the lot's events, paged ---

    public record LotEvents(
        UUID batchId,
        UUID articleId,
        String batchNumber,
        List<LotEvent> events,
        boolean hasMore,
        long totalEvents,
        int page) {}

    /**
     * One movement of a lot; quantity, counterparty and saleId may be null depending on the event
     * type.
     */
    public record LotEvent(
        Instant at,
        String type,
        String typeLabel,
        BigDecimal quantity,
        String label,
        String reference,
        String performedBy,
        String counterparty,
        UUID saleId,
        String note) {}

    // --- The register of incoming and outgoing goods ---

    public record Register(
        LocalDate from,
        LocalDate to,
        Instant generatedAt,
        Company company,
        List<RegisterIncoming> incoming,
        List<RegisterOutgoing> outgoing,
        /** Manually entered entries. */
        List<ManualLegacyEntry> manualLegacyEntries,
        List<String> warnings) {}

    /** A manually entered register row. */
    public record ManualLegacyEntry(
        LocalDate entryDate,
        String goods,
        String batchNumber,
        String supplierName,
        String documentNumber,
        String receivedDate,
        String expiryDate,
        String destination,
        String completedBy) {}

    /** The company the register belongs to. */
    public record Company(String name, String eik, String address, String foodAgencyNumber) {}

    /** One incoming register row of a purchase line. */
    public record RegisterIncoming(
        LocalDate date,
        String documentLabel,
        String documentType,
        String documentNumber,
        /** Date of the line's document. */
        LocalDate documentDate,
        UUID purchaseInvoiceId,
        UUID supplierId,
        String supplierName,
        String supplierEik,
        String supplierAddress,
        String supplierFoodAgencyNumber,
        UUID articleId,
        String articleName,
        BigDecimal quantity,
        String batchNumber,
        String supplierLot,
        LocalDate expiryDate,
        String producerName,
        String countryOfOrigin,
        /** The goods-intake control record. */
        IncomingControl control,
        UUID inventoryBatchId) {}

    /** One outgoing register row with its recipient and lots. */
    public record RegisterOutgoing(
        Instant at,
        String kind,
        String kindLabel,
        String document,
        /** The recipient. */
        String recipientName,
        String recipientEik,
        String recipientAddress,
        UUID articleId,
        String articleName,
        BigDecimal quantity,
        List<LotShare> lots,
        String note) {}

    // --- The sale record ---

    /** One sale's header with its buyer and fiscal data. */
    public record SaleHeader(
        UUID id,
        String status,
        Instant createdAt,
        Instant completedAt,
        String cashierName,
        UUID shiftId,
        UUID registerId,
        String registerName,
        /** The store the sale was rung up on. */
        UUID locationId,
        BigDecimal totalAmount,
        String paymentMethod,
        UUID buyerPartnerId,
        String buyerName,
        String buyerReceiver,
        String buyerIdType,
        String buyerIdNumber,
        String buyerVatNumber,
        String buyerAddress,
        /** Returned/voided by. */
        String returnedBy,
        Instant returnedAt,
        String voidedBy,
        Instant voidedAt,
        /** Фискален бон №. */
        String fiscalReceiptNumber,
        /** Сериен номер на фискалното устройство. */
        String fiscalDeviceSerial) {}

    // --- requests ---

    /** Lookup of sales by id. */
    public record SaleLookupRequest(List<UUID> ids) {}

    /** The fiscal receipt data of a sale. */
    public record FiscalReceiptRequest(
        String fiscalReceiptNumber,
        String fiscalDeviceSerial) {}

    /** Records a write-off. */
    public record WriteOffRequest(
        UUID articleId,
        UUID batchId,
        BigDecimal quantity,
        String reason,
        String notes,
        UUID locationId,
        String reference,
        String disposalMethod,
        String category) {}

    /**
     * Null-to-zero helper for the sums in LotTrace.corrections, so a missing amount never throws.
     */
    private static BigDecimal nz(BigDecimal value) {
        // Returns the given value itself when not null, and the shared ZERO constant otherwise;
        // BigDecimal is immutable, so sharing it is harmless.
        return value == null ? BigDecimal.ZERO : value;
    }
}
