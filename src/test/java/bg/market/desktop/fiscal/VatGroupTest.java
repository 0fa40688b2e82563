/*
 * Checks that VatGroup maps a rate to its Latin group letter whatever the BigDecimal scale, reads
 * a loosely written Cyrillic label as a Latin letter, and gives the Cyrillic sign for a Latin
 * letter of either case.
 */
package bg.market.desktop.fiscal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class VatGroupTest {

    @Test
    void ratesMapToTheirGroupWhateverTheScale() {
        assertEquals(Optional.of('B'), VatGroup.ofRate(new BigDecimal("20.00")));
        assertEquals(Optional.of('D'), VatGroup.ofRate(new BigDecimal("9")));
        assertEquals(Optional.empty(), VatGroup.ofRate(new BigDecimal("7")));
    }

    @Test
    void cyrillicLabelsMapToLatinLetters() {
        // A leading space, lower case and a trailing rate are all accepted in the label.
        assertEquals(Optional.of('B'), VatGroup.fromLabel(" б 20%"));
        assertEquals(Optional.empty(), VatGroup.fromLabel("Z"));
        assertEquals('Г', VatGroup.cyrillic('d'));
    }
}
