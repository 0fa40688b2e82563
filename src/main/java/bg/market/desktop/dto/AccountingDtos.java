/*
 * Groups the records exchanged for accounting. One pair records a fiscal Z report against a
 * register and returns the matching shift. The other is the monthly summary for the accountant,
 * which combines lists of per-VAT-rate totals, document counts, check findings and notes. The
 * records hold data only and perform no validation.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class AccountingDtos {

    /**
     * Never instantiated; the class only serves as a namespace for the nested records.
     */
    private AccountingDtos() {
    }

    /**
     * Carries the Z report's number, time and fiscal device serial, together with the register it
     * belongs to.
     */
    public record FiscalZRequest(String zNumber, Instant zAt, String deviceSerial, UUID registerId) {
    }

    /**
     * Identifies a shift together with its fiscal Z number, Z time and fiscal device serial.
     */
    public record FiscalZResponse(UUID shiftId, String fiscalZNumber, Instant fiscalZAt,
                                  String fiscalDeviceSerial) {
    }

    /** Amounts per VAT rate of the accounting summary. */
    public record RateTotal(BigDecimal vatPercent, String group, BigDecimal gross,
                            BigDecimal base, BigDecimal vat) {
    }

    /** One finding of the summary's checks. */
    public record Check(String code, String severity, java.time.LocalDate date, String document,
                        String description, BigDecimal amount) {
    }

    /** The month's summary for the accountant. */
    public record Summary(
            String month,
            java.time.LocalDate from,
            java.time.LocalDate to,
            UUID locationId,
            boolean preliminary,
            boolean salesAvailable,
            String companyName,
            String companyEik,
            String companyVatNumber,
            String currency,
            List<RateTotal> turnover,
            List<RateTotal> invoiced,
            List<RateTotal> withoutInvoice,
            List<RateTotal> creditNotesDue,
            List<RateTotal> purchases,
            BigDecimal purchasesWithoutCredit,
            BigDecimal expensesVat,
            int devices,
            int zReports,
            int receipts,
            int invoices,
            int returns,
            int deliveries,
            int deliveriesInLedger,
            int expensesWithVat,
            int errors,
            int warnings,
            List<Check> checks,
            List<String> notes,
            String fileName,
            Instant generatedAt
    ) {
    }
}
