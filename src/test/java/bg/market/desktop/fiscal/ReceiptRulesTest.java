/*
 * Fixes the FiscalReceipt arithmetic and the driver helpers that turn a receipt into device text:
 * how lines, discount and payments add up, when a receipt counts as empty, and how wrapping, VAT
 * signs, money and quantity text, refusal messages and cash readings come out.
 */
package bg.market.desktop.fiscal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The rules of a receipt that the drivers rest on. */
class ReceiptRulesTest {

    private static FiscalReceipt receipt() {
        return new FiscalReceipt("Иван", "Каса 1");
    }

    @Test
    void eachLineIsRoundedToTheCentBeforeTheTotal() {
        FiscalReceipt receipt = receipt();
        // 3 × 0.335 = 1.005, rounded to 1.01 on the line itself; adding the 0.10 line gives 1.11.
        receipt.addLine("Бонбони", new BigDecimal("3"), new BigDecimal("0.335"), 'B');
        receipt.addLine("Дъвка", new BigDecimal("1"), new BigDecimal("0.10"), 'B');
        assertEquals(new BigDecimal("1.11"), receipt.total());
    }

    @Test
    void theDiscountComesOffTheDueButNotBelowZero() {
        FiscalReceipt receipt = receipt();
        receipt.addLine("Хляб", BigDecimal.ONE, new BigDecimal("1.20"), 'B');
        receipt.discount(new BigDecimal("0.50"));
        assertEquals(new BigDecimal("0.70"), receipt.due());
        // A 5.00 discount against 1.20 would go below zero; due() stops at 0.00 and keeps two
        // decimals.
        receipt.discount(new BigDecimal("5"));
        assertEquals(new BigDecimal("0.00"), receipt.due());
    }

    @Test
    void aReceiptWithoutPaymentIsPaidInCashInFull() {
        FiscalReceipt receipt = receipt();
        receipt.addLine("Хляб", new BigDecimal("2"), new BigDecimal("1.20"), 'B');
        // With no payment recorded, payments() gives a single CASH payment of the whole 2 × 1.20 =
        // 2.40.
        assertEquals(List.of(new FiscalReceipt.Payment(FiscalReceipt.PaymentType.CASH, new BigDecimal("2.40"))),
                receipt.payments());
        assertFalse(receipt.isMixed());
    }

    @Test
    void aReceiptOfSubtotalsOnlyIsEmptyAndRefusedBeforeTheDevice() {
        FiscalReceipt receipt = receipt();
        receipt.addSubtotal(BigDecimal.ZERO, BigDecimal.ZERO);
        // The connection supplier returns null and the first argument is null, yet the result
        // carries the empty-receipt message, so the empty check runs before anything reaches the
        // device.
        FiscalResult result = new DatecsDriver(() -> null, 700).printReceipt(null, receipt);
        assertTrue(receipt.isEmpty());
        assertEquals("Няма артикули за печат.", result.message());
    }

    @Test
    void endTextIsWrappedAtSpacesAndALongWordIsCut() {
        // At width 10 words are packed up to ten characters per line, an empty line stays empty,
        // and a word longer than the width is cut into a ten-character piece and the rest.
        assertEquals(List.of("Благодарим", "Ви!", "", "www.exampl", "e.bg"),
                ReceiptFeatures.wrap(List.of("Благодарим Ви!", "", "www.example.bg"), 10));
    }

    @Test
    void vatGroupsReachTheDeviceAsItsOwnSigns() {
        FiscalReceipt.Line line = new FiscalReceipt.Line("Хляб", new BigDecimal("2"), new BigDecimal("1.2"), 'B');
        // The price 1.2 is sent with two decimals as 1.20, fields are separated by tabs, and the
        // trailing empty fields are kept.
        assertEquals("Хляб\t2\t1.20\t2\t\t\t\t", new DatecsXDialect().saleLine(line));
        // DatecsDialect sends the group as the Cyrillic letter Б for the Latin B.
        assertEquals('Б', DatecsDialect.cyrillicTaxGroup('B'));
        assertEquals(Optional.of('D'), VatGroup.ofRate(new BigDecimal("9.00")));
    }

    @Test
    void amountsRoundHalfUpAndQuantitiesDropTrailingZeros() {
        // 12.345 becomes 12.35, rounding half up where half-even would give 12.34.
        assertEquals("12.35", DatecsDriver.money(new BigDecimal("12.345")));
        // A quantity of 2.5000 is written as 2.5.
        assertEquals("2.5", DatecsDriver.quantity(new BigDecimal("2.5000")));
    }

    @Test
    void aDatecsXRefusalTellsANapBlockOnlyWhenItNamesIt() {
        // Only a refusal whose text names НАП gives true; another refusal gives false, and a
        // message that is not a refusal gives empty.
        assertEquals(Optional.of(true), DatecsXDialect.napBlockedFrom("Апаратът отказа бона: блокиран от НАП."));
        assertEquals(Optional.of(false), DatecsXDialect.napBlockedFrom("Апаратът отказа бона: грешка -111016."));
        assertEquals(Optional.empty(), DatecsXDialect.napBlockedFrom("Апаратът не отговаря."));
    }

    @Test
    void aCashReadingThatMayPulseTheDrawerSaysSo() {
        // The two-argument result marks a reading that may have opened the drawer; the
        // one-argument form does not.
        assertTrue(DeviceCash.drawerMayHaveOpened(DeviceCash.result("12.30", true)));
        assertFalse(DeviceCash.drawerMayHaveOpened(DeviceCash.result("12.30")));
    }
}
