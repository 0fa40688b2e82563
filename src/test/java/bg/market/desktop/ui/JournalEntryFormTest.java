/*
 * Checks JournalEntryForm.problem for a required number field, a temperature limited to 0 to 4 °C.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bg.market.desktop.dto.FoodSafetyDtos;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

class JournalEntryFormTest {

    private static final FoodSafetyDtos.JournalField TEMP = new FoodSafetyDtos.JournalField("temp", "Температура", "NUMBER",
            true, BigDecimal.ZERO, BigDecimal.valueOf(4), "°C", List.of(), List.of());

    @Test
    void aReadingOutsideTheLimitsNeedsACorrectiveAction() {
        // 3,5 is read with a decimal comma and lies inside the limits, so no action is needed. 6
        // lies above 4, so a blank action text gives the message and any real text clears it. A
        // missing value is reported even when the action is null.
        assertNull(JournalEntryForm.problem(List.of(TEMP), Set.of(TEMP), Map.of("temp", "3,5"), ""));
        assertEquals("Има отклонение - опиши коригиращото действие.",
                JournalEntryForm.problem(List.of(TEMP), Set.of(TEMP), Map.of("temp", "6"), " "));
        assertNull(JournalEntryForm.problem(List.of(TEMP), Set.of(TEMP), Map.of("temp", "6"), "Стоката е преместена."));
        assertEquals("Попълни „Температура“.", JournalEntryForm.problem(List.of(TEMP), Set.of(TEMP), Map.of(), null));
    }
}
