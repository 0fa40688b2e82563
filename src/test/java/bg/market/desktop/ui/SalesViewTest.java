/*
 * Checks SalesView's static helpers for showing and reading amounts, and for the message that
 * blocks leaving the sales screen.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class SalesViewTest {

    @Test
    void amountsHaveTwoDecimalsRoundedHalfUp() {
        // Null shows as 0.00, and 1.005 becomes 1.01, so a tie rounds up.
        assertEquals("0.00", SalesView.amount(null));
        assertEquals("2.50", SalesView.amount(new BigDecimal("2.5")));
        assertEquals("1.01", SalesView.amount(new BigDecimal("1.005")));
    }

    @Test
    void typedAmountsTakeACommaAndIgnoreSpaces() {
        assertEquals(new BigDecimal("12.50"), SalesView.parseOrNull("12,50"));
        // Spaces anywhere are dropped and a comma works as the decimal point; any other text,
        // blank input or null gives null.
        assertEquals(new BigDecimal("1000.5"), SalesView.parseOrNull(" 1 000.5 "));
        assertNull(SalesView.parseOrNull("12 лв"));
        assertNull(SalesView.parseOrNull(" "));
        assertNull(SalesView.parseOrNull(null));
    }

    @Test
    void leavingIsBlockedByTheFirstOpenMatter() {
        // The four flags are open matters checked in order. With all four true, the first message
        // wins, and each later message shows only when the flags before it are false.
        assertNull(SalesView.leaveBlocker(false, false, false, false));
        assertTrue(SalesView.leaveBlocker(true, true, true, true).contains("приключва"));
        assertTrue(SalesView.leaveBlocker(false, true, false, true).contains("Z отчет"));
        assertTrue(SalesView.leaveBlocker(false, false, true, true).contains("записват"));
        assertTrue(SalesView.leaveBlocker(false, false, false, true).contains("отворена сметка"));
    }
}
