/*
 * Checks that the three shipped till looks validate with no errors and that the standard look
 * keeps its fixed name. It also checks that copying a look with an 80-character name gives a
 * shortened name with a number, and that a too-long label still lets the missing sale.finish
 * action be reported.
 */
package bg.market.desktop.ui.till;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class BuiltInLayoutsTest {

    @Test
    void theShippedLooksOpenWithoutFaults() {
        for (TillLayout look : List.of(BuiltInLayouts.one(), BuiltInLayouts.two(), BuiltInLayouts.dark())) {
            assertEquals(List.of(), TillLayoutValidator.errors(look), look.name());
        }
        assertEquals("Начален изглед", BuiltInLayouts.standard().name());
    }

    @Test
    void aCopyOfALookWithAFullLengthNameGetsANumber() {
        // "Изглед " is 7 characters, so 12 copies make 84, cut here to 80; the expected copy is
        // the first 78 characters trimmed plus " 2". The timeout stops the test if uniqueName
        // never finds a name that fits.
        String name = "Изглед ".repeat(12).substring(0, 80);
        String copy = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> LayoutEdits.uniqueName(name, List.of(name)));
        assertEquals(name.substring(0, 78).trim() + " 2", copy);
    }

    @Test
    void aTooLongLabelDoesNotLetALookWithoutFinishOpen() {
        TillLayout look = BuiltInLayouts.one();
        List<TillLayout.Slot> slots = new ArrayList<>();
        for (TillLayout.Slot slot : look.panel().functions().slots()) {
            // Drops the sale.finish slot and gives pay.cash a 41-character label, so the look has
            // two faults at once and the finish error must still be among them.
            if ("sale.finish".equals(slot.action())) continue;
            slots.add("pay.cash".equals(slot.action()) ? slot.withLabel("Б".repeat(41)) : slot);
        }
        TillLayout broken = look.withPanel(look.panel().withFunctions(look.panel().functions().withSlots(slots)));
        assertTrue(TillLayoutValidator.errors(broken).stream().anyMatch(f -> f.code().equals("action.sale.finish")));
    }
}
