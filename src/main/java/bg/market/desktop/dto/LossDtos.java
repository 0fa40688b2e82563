/*
 * Loss-report data for one location and date range. A LossReport holds LossRow lines, totals per
 * category, VAT per rate, value splits into basket, recognised, non-deductible and outside
 * amounts, input VAT, VAT to charge, returns to supplier, stock-take surplus and warnings.
 * ProtocolRequest sends chosen write-off ids. ProtocolResponse returns a protocol number, date,
 * tax period and an afterTaxPeriod flag. NetRevenue reports sold minus returned, with a breakdown
 * per VAT rate.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Loss report DTOs.
 */
public final class LossDtos {
    /**
     * A private constructor keeps this holder from being instantiated.
     */
    private LossDtos() {
    }

    /**
     * Totals arrive ready-made from the sender and are not recomputed here from rows or
     * categories.
     */
    public record LossReport(LocalDate from, LocalDate to, UUID locationId, String locationName,
                             List<LossRow> rows, List<CategoryTotal> categories, List<VatByRate> vatByRate,
                             BigDecimal totalValue, BigDecimal basketValue, BigDecimal recognisedValue,
                             BigDecimal nonDeductibleValue, BigDecimal outsideValue, BigDecimal inputVat,
                             BigDecimal vatToCharge, List<LossRow> returnedToSupplier,
                             BigDecimal returnedToSupplierValue, BigDecimal stockTakeSurplusValue,
                             // Counts of rows with an estimated cost and rows with an unknown VAT rate.
                             int estimatedRows, int vatRateUnknownRows,
                             List<String> warnings) {
    }

    /**
     * Each row keeps its source kind and id, article, batch and supplier trace, quantity, unit
     * cost and value. It also carries costEstimated with costSource, VAT percent with
     * vatRateUnknown, protocol and disposal details, and the zkpo and zdds fields as they stand.
     */
    public record LossRow(String source, UUID sourceId, Instant at, UUID locationId, String locationName,
                          String category, String categoryLabel, UUID articleId, String articleName, String barcode,
                          String unit, BigDecimal quantity, BigDecimal unitCost, BigDecimal value,
                          boolean costEstimated, String costSource,
                          BigDecimal vatPercent, boolean vatRateUnknown, BigDecimal inputVat,
                          UUID batchId, String batchNumber, String supplierLot, UUID supplierId, String supplierDocument,
                          Instant deliveryDate, LocalDate expiryDate,
                          String document, String protocolNumber, LocalDate protocolDate, String disposalMethod,
                          String disposalLabel, String notes, String performedBy,
                          String zkpo, String zkpoLabel, String zkpoGround, boolean vatCharged,
                          String zddsGround, BigDecimal vatToCharge, boolean proven, String protocolBlocked) {
        /**
         * Whether this row is a write-off, judged by its {@link #source}.
         */
        public boolean writeOff() {
            // The constant sits on the left, so a null source gives false instead of throwing.
            return "WRITE_OFF".equals(source);
        }
    }

    public record CategoryTotal(String category, String label, int rows, BigDecimal value,
                                BigDecimal basketValue, BigDecimal recognisedValue, BigDecimal nonDeductibleValue,
                                BigDecimal outsideValue, BigDecimal inputVat, BigDecimal vatToCharge) {
    }

    /**
     * Holds one VAT rate with its base amount and the VAT on it.
     */
    public record VatByRate(BigDecimal rate, BigDecimal base, BigDecimal vat) {
    }

    /**
     * Holds the write-off ids to be placed together under the single protocol number the response
     * returns.
     */
    public record ProtocolRequest(List<UUID> writeOffIds) {
    }

    /**
     * Echoes the write-off ids back with the assigned protocol number and date, so the caller can
     * match them to its rows.
     */
    public record ProtocolResponse(String protocolNumber, LocalDate protocolDate, List<UUID> writeOffIds,
                                   String taxPeriod, boolean afterTaxPeriod) {
    }

    // -- Net revenue -----------------------------------------------------------

    /** Net revenue for one VAT rate. */
    public record NetRevenueByRate(BigDecimal rate, BigDecimal sold, BigDecimal returned,
                                   BigDecimal netExclVat, BigDecimal vat) {
    }

    /**
     * Net revenue for a location and period: sold minus returned, with VAT and
     * the amount excluding VAT, and a breakdown by rate in {@link #byRate()}.
     */
    public record NetRevenue(UUID locationId, LocalDate from, LocalDate to, int bills, int returns,
                             BigDecimal sold, BigDecimal returned, BigDecimal net,
                             BigDecimal vat, BigDecimal netExclVat, List<NetRevenueByRate> byRate,
                             int linesWithoutVat) {
    }
}
