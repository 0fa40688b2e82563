/*
 * Checks WarehouseForms' text helpers: parsing typed numbers, showing quantities and money with a
 * decimal comma, building CSV cells, and URL encoding.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class WarehouseFormsTest {

    @Test
    void parseTakesACommaOrADotAndDropsSpaces() {
        // Spaces, including the thousands gap, are dropped and the comma is read as the decimal
        // point. Blank or non-numeric text gives null.
        assertEquals(0, new BigDecimal("1234.5").compareTo(WarehouseForms.parse(" 1 234,5 ")));
        assertNull(WarehouseForms.parse("  "));
        assertNull(WarehouseForms.parse("12a"));
    }

    @Test
    void numbersShowWithADecimalComma() {
        // Trailing zeros are dropped and exponent form is written out, so 1E+2 shows as 100.
        assertEquals("12,5", WarehouseForms.qty(new BigDecimal("12.500")));
        assertEquals("100", WarehouseForms.qty(new BigDecimal("1E+2")));
        // Money keeps two places, so 3.456 becomes 3,46.
        assertEquals("3,46", WarehouseForms.money(new BigDecimal("3.456")));
        // Positive quantities gain a plus, and negatives keep their minus.
        assertEquals("+8", WarehouseForms.signedQty(new BigDecimal("8")));
        assertEquals("-5", WarehouseForms.signedQty(new BigDecimal("-5")));
    }

    @Test
    void csvQuotesOnlyWhatNeedsIt() {
        assertEquals("мляко", WarehouseForms.csv("мляко"));
        // A cell holding a quote or a semicolon is wrapped in quotes with its own quotes doubled,
        // and null becomes empty.
        assertEquals("\"a\"\"b;c\"", WarehouseForms.csv("a\"b;c"));
        assertEquals("", WarehouseForms.csv(null));
    }

    @Test
    void encodeWritesSpacesAsPercentTwenty() {
        // Non-ASCII letters are written as percent-escaped UTF-8 bytes, and a space as %20 rather
        // than a plus.
        assertEquals("%D0%B0%20b", WarehouseForms.encode("а b"));
    }
}
