package bg.market.desktop.ui.till;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
