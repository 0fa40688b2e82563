/*
 * Exercises the static simulation guard: without an owner nothing is refused; with one, refuses,
 * check and checkFile each count a refusal, work inside exempt sees none, and the simulation lasts
 * until every distinct owner calls off.
 */
package bg.market.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.SimulationRefusedException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SimulationGuardTest {

    private final Object owner = new Object();

    @AfterEach
    void end() {
        // Clearing here keeps the static state from leaking into later tests.
        SimulationGuard.clear();
    }

    @Test
    void nothingIsRefusedWithoutASimulation() {
        long before = SimulationGuard.refusals();
        assertFalse(SimulationGuard.refuses());
        SimulationGuard.check();
        SimulationGuard.checkFile();
        assertEquals(before, SimulationGuard.refusals());
    }

    @Test
    void aSimulationRefusesAndCountsEachRefusal() {
        SimulationGuard.on(owner);
        long before = SimulationGuard.refusals();
        assertTrue(SimulationGuard.refuses());
        assertThrows(SimulationRefusedException.class, SimulationGuard::check);
        assertThrows(SimulationRefusedException.class, SimulationGuard::checkFile);
        // Three refusals: refuses returning true counts once, and check and checkFile count one
        // each.
        assertEquals(before + 3, SimulationGuard.refusals());
    }

    @Test
    void exemptWorkIsNotRefused() {
        SimulationGuard.on(owner);
        // Inside exempt the guard reports no refusal, while outside it still refuses.
        assertFalse(SimulationGuard.exempt(SimulationGuard::refuses));
        assertTrue(SimulationGuard.refuses());
    }

    @Test
    void theSimulationEndsWhenItsLastOwnerLeaves() {
        Object other = new Object();
        long born = SimulationGuard.bornSoFar();
        SimulationGuard.on(owner);
        SimulationGuard.on(owner);
        SimulationGuard.on(other);
        // Repeating on with the same owner adds it only once, so two owners give two births.
        assertEquals(born + 2, SimulationGuard.bornSoFar());
        assertEquals(2, SimulationGuard.count());
        SimulationGuard.off(owner);
        assertTrue(SimulationGuard.active());
        // A single off drops the owner even though it called on twice.
        assertFalse(SimulationGuard.simulating(owner));
        SimulationGuard.off(other);
        assertFalse(SimulationGuard.active());
    }
}
