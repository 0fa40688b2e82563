/*
 * Checks that ControlExtraSignals.pricesBack reports an article whose price was changed and then
 * set back.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import org.junit.jupiter.api.Test;

class ControlExtraSignalsTest {

    @Test
    void aPriceChangedAndChangedBackIsASignal() {
        Instant t = Instant.parse("2024-05-16T08:00:00Z");
        // Кафе goes from 5.00 to 1.00 and ten minutes later back to 5, while Чай changes once.
        // Only Кафе gives a signal, dated at the second change. 5 and 5.00 differ in scale, so the
        // return must be recognised by value rather than by BigDecimal.equals.
        List<ControlExtraSignals.PriceChange> changes = List.of(
                new ControlExtraSignals.PriceChange("Кафе", new BigDecimal("5.00"), new BigDecimal("1.00"), "Ана", t),
                new ControlExtraSignals.PriceChange("Чай", new BigDecimal("2.00"), new BigDecimal("3.00"), "Ана", t),
                new ControlExtraSignals.PriceChange("Кафе", new BigDecimal("1.00"), new BigDecimal("5"), "Ана",
                        t.plusSeconds(600)));

        List<ControlExtraSignals.Signal> signals = ControlExtraSignals.pricesBack(changes);

        assertEquals(1, signals.size());
        assertEquals("PRICE_BACK", signals.get(0).kind());
        assertEquals(t.plusSeconds(600), signals.get(0).at());
    }
}
