/*
 * Checks which write-off category is chosen in advance from a batch's expiry date and today's
 * date.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import org.junit.jupiter.api.Test;

class WriteOffChoicesTest {

    @Test
    void anExpiredBatchIsPreselectedAsExpired() {
        LocalDate today = LocalDate.of(2024, 5, 16);
        // Only an expiry before today counts as expired. On the expiry day itself, or with no
        // date, DAMAGED is chosen.
        assertEquals(WriteOffChoices.EXPIRED, WriteOffChoices.preselected(today.minusDays(1), today));
        assertEquals(WriteOffChoices.DAMAGED, WriteOffChoices.preselected(today, today));
        assertEquals(WriteOffChoices.DAMAGED, WriteOffChoices.preselected(null, today));
    }
}
