/*
 * Checks ArticleView.PriceRounding, which only raises prices: FOUR_SIX_NINE takes 1.201 to 1.24
 * and 1.27 to 1.29. ZERO_FIVE takes 1.21 to 1.25 and leaves 1.20 unchanged, and NONE keeps 1.213
 * with its three decimals.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class PriceRoundingTest {

    @Test
    void pricesRoundUpOnly() {
        assertEquals(new BigDecimal("1.24"), ArticleView.PriceRounding.FOUR_SIX_NINE.apply(new BigDecimal("1.201")));
        assertEquals(new BigDecimal("1.29"), ArticleView.PriceRounding.FOUR_SIX_NINE.apply(new BigDecimal("1.27")));
        assertEquals(new BigDecimal("1.25"), ArticleView.PriceRounding.ZERO_FIVE.apply(new BigDecimal("1.21")));
        assertEquals(new BigDecimal("1.20"), ArticleView.PriceRounding.ZERO_FIVE.apply(new BigDecimal("1.20")));
        assertEquals(new BigDecimal("1.213"), ArticleView.PriceRounding.NONE.apply(new BigDecimal("1.213")));
    }
}
