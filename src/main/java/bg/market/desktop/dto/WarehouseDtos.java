/*
 * Collects the warehouse records for stock levels and batches, valuation, period turnover and
 * per-article movements, reorder suggestions, production runs, purchase orders to suppliers and
 * supplier returns. Most records only carry data. The logic lives in three places: TurnoverLine
 * totals its incoming and outgoing columns and treats null as zero. PurchaseOrder and
 * SupplierReturn check their status by comparing the status string with fixed codes.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * DTO-та за търговския склад: наличности и стойност, оборот, производство,
 * поръчки към доставчици и връщания.
 */
public final class WarehouseDtos {

    /**
     * Private so the class acts only as a container for the nested records.
     */
    private WarehouseDtos() {}

    // ===== СТОКОВ ОБОРОТ =====

    /**
     * Оборотна ведомост за период: начално салдо + постъпления − разходи = крайно салдо.
     * Постъпления: доставка, върнато от клиент, излишък, производство;
     * разходи: продажба, отписано, липса, консумация.
     */
    public record Turnover(java.time.LocalDate from, java.time.LocalDate to,
                           int articles, BigDecimal closingPurchaseValue, List<TurnoverLine> lines) {}

    /**
     * One row of the turnover statement; closing is stored as given and is not recomputed from
     * opening, totalIn() and totalOut().
     */
    public record TurnoverLine(UUID articleId, String articleName, String groupName, String unit,
                               BigDecimal opening, BigDecimal deliveries, BigDecimal saleReturns,
                               BigDecimal surpluses, BigDecimal production,
                               BigDecimal sales, BigDecimal writeOffs, BigDecimal shortages,
                               BigDecimal consumption, BigDecimal closing,
                               BigDecimal closingPurchaseValue) {

        /**
         * Adds the four incoming columns; for example, deliveries 10, saleReturns null, surpluses
         * 1.5 and production 0 give 11.5.
         */
        public BigDecimal totalIn() {
            return sum(deliveries, saleReturns, surpluses, production);
        }

        /**
         * Adds the four outgoing columns the same way, so a row whose outgoing columns are all
         * null reports ZERO rather than null.
         */
        public BigDecimal totalOut() {
            return sum(sales, writeOffs, shortages, consumption);
        }

        /**
         * Shared by both totals: null entries are skipped, and an empty argument list returns
         * ZERO.
         */
        private static BigDecimal sum(BigDecimal... values) {
            // Starts from ZERO, which has scale 0; add() keeps the larger scale, so 2 plus 1.50
            // yields 3.50.
            BigDecimal total = BigDecimal.ZERO;
            for (BigDecimal v : values) {
                // Skipping nulls lets absent columns count as zero instead of throwing
                // NullPointerException inside add().
                if (v != null) total = total.add(v);
            }
            return total;
        }
    }

    /**
     * Движенията на артикул за период, със салдото след всяко движение
     * и началното/крайното количество.
     */
    public record ArticleMovements(UUID articleId, String articleName,
                                   java.time.LocalDate from, java.time.LocalDate to,
                                   BigDecimal openingQuantity, BigDecimal closingQuantity,
                                   BigDecimal currentQuantity, List<Movement> movements) {}

    public record Movement(Instant occurredAt, String type, String typeLabel, BigDecimal quantity,
                           BigDecimal runningBalance, String batchNumber, BigDecimal purchasePrice,
                           String reference, String note, String performedBy) {}

    /**
     * Предложение за поръчка: артикул с препоръчително количество, средни дневни
     * продажби, оставащи дни и последна доставка.
     */
    public record ReorderSuggestion(UUID articleId, String articleName, String groupName, String unit,
                                    BigDecimal stock, BigDecimal minQuantity, BigDecimal maxQuantity,
                                    BigDecimal suggestedQuantity, BigDecimal dailySales,
                                    BigDecimal daysOfStockLeft, UUID lastSupplierId,
                                    BigDecimal lastPurchasePrice) {}

    /** Текуща наличност на артикул с оставащите му партиди. */
    public record StockLevel(UUID articleId, BigDecimal totalQuantity, List<Batch> activeBatches) {}

    public record Batch(UUID id, UUID articleId, String batchNumber, UUID supplierId,
                        BigDecimal purchasePrice, BigDecimal receivedQuantity,
                        BigDecimal remainingQuantity, Instant deliveryDate,
                        java.time.LocalDate expiryDate, String status) {}

    // ===== ПРОИЗВОДСТВО =====

    /** Задание за производство. */
    public record ProductionRequest(UUID articleId, BigDecimal quantity, String batchNumber,
                                    java.time.LocalDate expiryDate, String note) {}

    /** Резултат от произведена партида с изразходваните съставки. */
    public record Production(UUID batchId, UUID articleId, String articleName, String batchNumber,
                             BigDecimal quantity, java.time.LocalDate expiryDate,
                             BigDecimal unitCost, BigDecimal totalCost,
                             String producedBy, Instant producedAt,
                             List<ConsumedIngredient> consumed) {}

    /**
     * One consumed ingredient, with its quantity and cost, as listed in Production.consumed.
     */
    public record ConsumedIngredient(UUID articleId, String articleName, BigDecimal quantity, BigDecimal cost) {}

    /** Произведена партида за списъка с произведеното. */
    public record ProductionRecord(UUID batchId, UUID articleId, String articleName, String batchNumber,
                                   BigDecimal quantity, BigDecimal remainingQuantity,
                                   BigDecimal unitCost, java.time.LocalDate expiryDate,
                                   String producedBy, Instant producedAt) {}

    /**
     * Totals over the whole stock at asOf, with the figures also split per article in lines and
     * per group in groups.
     */
    public record Valuation(Instant asOf, int articles, BigDecimal purchaseValue, BigDecimal retailValue,
                            BigDecimal potentialProfit, List<ValuationLine> lines,
                            List<GroupValuation> groups) {}

    public record ValuationLine(UUID articleId, String articleName, String groupName, String unit,
                                BigDecimal quantity, BigDecimal averagePurchasePrice, BigDecimal purchaseValue,
                                BigDecimal salePrice, BigDecimal retailValue) {}

    public record GroupValuation(String groupName, int articles,
                                 BigDecimal purchaseValue, BigDecimal retailValue) {}

    // ===== ПОРЪЧКИ КЪМ ДОСТАВЧИЦИ =====

    public record PurchaseOrder(UUID id, String orderNumber,
                                UUID supplierId, String supplierName, String supplierEik,
                                String status, String statusLabel, java.time.LocalDate expectedDate, String note,
                                String createdBy, Instant createdAt,
                                String sentBy, Instant sentAt, String closedBy, Instant closedAt,
                                BigDecimal totalExclVat, int lineCount, int linesFullyReceived,
                                List<PurchaseOrderLine> lines) {
        /**
         * Status codes are compared case-sensitively, and a null status makes both checks false.
         */
        public boolean draft() { return "DRAFT".equals(status); }
        /**
         * Treats both SENT and PARTIALLY_RECEIVED as open; DRAFT and every other code are not
         * open.
         */
        public boolean open() { return "SENT".equals(status) || "PARTIALLY_RECEIVED".equals(status); }
    }

    /**
     * outstandingQuantity is carried as its own field next to the ordered and received quantities,
     * not computed here.
     */
    public record PurchaseOrderLine(UUID id, UUID articleId, String articleName, Integer pluCode,
                                    String barcode, String unit,
                                    BigDecimal orderedQuantity, BigDecimal receivedQuantity,
                                    BigDecimal outstandingQuantity,
                                    BigDecimal unitPriceExclVat, BigDecimal lineTotalExclVat) {}

    /**
     * Shares OrderLineRequest with UpdatePurchaseOrderLines; expectedDate and note belong to the
     * order, not to its lines.
     */
    public record CreatePurchaseOrder(UUID supplierId, java.time.LocalDate expectedDate, String note,
                                      List<OrderLineRequest> lines) {}

    /**
     * Has no supplier field, unlike CreatePurchaseOrder, so an edit through this record cannot
     * change the supplier.
     */
    public record UpdatePurchaseOrderLines(List<OrderLineRequest> lines,
                                           java.time.LocalDate expectedDate, String note) {}

    /**
     * Used both when creating an order and when replacing its lines.
     */
    public record OrderLineRequest(UUID articleId, BigDecimal quantity, BigDecimal unitPriceExclVat) {}

    /** Връзване на доставна фактура към поръчка. */
    public record LinkOrder(UUID purchaseOrderId) {}

    /** Ред от сравнението поръчка ↔ фактура. */
    public record OrderComparisonLine(UUID articleId, String articleName,
                                      BigDecimal orderedQuantity, BigDecimal previouslyReceived,
                                      BigDecimal onThisDelivery, BigDecimal outstandingAfter,
                                      String status) {}

    // ===== ВРЪЩАНЕ КЪМ ДОСТАВЧИК =====

    public record SupplierReturn(UUID id, String protocolNumber,
                                 UUID supplierId, String supplierName, String supplierEik,
                                 UUID purchaseInvoiceId, String invoiceNumber,
                                 String status, String statusLabel, String reason, String note,
                                 BigDecimal totalExclVat, BigDecimal totalInclVat, BigDecimal creditAmount,
                                 String createdBy, Instant createdAt, String confirmedBy, Instant confirmedAt,
                                 List<SupplierReturnLine> lines) {
        /**
         * Same case-sensitive check as PurchaseOrder.draft(); a null status counts as not a draft.
         */
        public boolean draft() { return "DRAFT".equals(status); }
    }

    /**
     * Each line can name a batch as well as an article, and keeps its VAT percent and its totals
     * both without and with VAT.
     */
    public record SupplierReturnLine(UUID id, UUID articleId, String articleName,
                                     UUID batchId, String batchNumber, BigDecimal quantity,
                                     BigDecimal unitPriceExclVat, BigDecimal vatPercent,
                                     BigDecimal lineTotalExclVat, BigDecimal lineTotalInclVat,
                                     String reason) {}

    /**
     * purchaseInvoiceId ties the return to one supplier invoice, while each ReturnLineRequest may
     * name a batch of its own.
     */
    public record CreateSupplierReturn(UUID supplierId, UUID purchaseInvoiceId,
                                       String reason, String note, List<ReturnLineRequest> lines) {}

    /**
     * A reason can be given per line as well as once for the whole return in CreateSupplierReturn.
     */
    public record ReturnLineRequest(UUID articleId, UUID batchId, BigDecimal quantity,
                                    BigDecimal unitPriceExclVat, String reason) {}
}
