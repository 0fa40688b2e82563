/*
 * Checks how StartRoute.choose picks the first screen from the role, the version string, the set
 * of available modules and two flags, and how isDeveloperMachine, wmsOnly and showsShell agree
 * with it. Role names match whatever their case, a version ending in -SNAPSHOT overrides the
 * wms-only flag, and a resumed start screen or a module set of only REPORTS sends the user to
 * HOME.
 */
package bg.market.desktop;

import static bg.market.desktop.StartRoute.Target.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import org.junit.jupiter.api.Test;

class StartRouteTest {

    /**
     * Every module in ShellModules.DEFAULT_ORDER as an immutable set, so in these cases the module
     * check never stands in the way of a role's own screen.
     */
    private static final Set<String> ALL = Set.copyOf(ShellModules.DEFAULT_ORDER);

    @Test
    void eachRoleHasItsRoute() {
        assertEquals(CASHIER_TILL, StartRoute.choose("cashier", "1.4", ALL, false, false));
        assertEquals(ADMIN_REPORTS, StartRoute.choose("ADMIN", "1.4", ALL, false, false));
        assertEquals(WAREHOUSE_OPERATIONS, StartRoute.choose("WAREHOUSE", "1.4", ALL, false, false));
        // A role outside the three known ones gives UNKNOWN_ROLE, not some default screen.
        assertEquals(UNKNOWN_ROLE, StartRoute.choose("GUEST", "1.4", ALL, false, false));
    }

    @Test
    void aDeveloperMachineStartsOnTheStartScreen() {
        assertTrue(StartRoute.isDeveloperMachine("1.0-SNAPSHOT"));
        assertEquals(HOME, StartRoute.choose("CASHIER", "1.0-SNAPSHOT", ALL, false, true));
        // The snapshot version turns the wms-only flag off, which is why choose above gives HOME
        // with the flag set instead of refusing the cashier.
        assertFalse(StartRoute.wmsOnly(true, "1.0-SNAPSHOT"));
    }

    @Test
    void aWmsOnlyMachineRefusesTheCashier() {
        assertTrue(StartRoute.wmsOnly(true, "1.4"));
        assertEquals(WMS_ONLY_REFUSED, StartRoute.choose("CASHIER", "1.4", ALL, false, true));
        assertEquals(WMS, StartRoute.choose("WAREHOUSE", "1.4", ALL, false, true));
        assertFalse(StartRoute.showsShell(WMS));
    }

    @Test
    void aResumedStartScreenOrAMissingModuleGivesTheStartScreen() {
        assertEquals(HOME, StartRoute.choose("ADMIN", "1.4", ALL, true, false));
        assertEquals(HOME, StartRoute.choose("CASHIER", "1.4", Set.of("REPORTS"), false, false));
        assertTrue(StartRoute.showsShell(HOME));
    }
}
