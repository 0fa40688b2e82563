/*
 * Checks that HaccpLimits.shown grows with the chosen activities. HaccpPrefill picks a different
 * default count of cold checks once SLICING is chosen, and an answered core temperature appears in
 * the limits of the plan's first critical control point.
 */
package bg.market.desktop.haccp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.Map;

class HaccpLimitsTest {

    @Test
    void theLimitsAskedFollowTheActivities() {
        HaccpAnswers a = new HaccpAnswers();
        // With no activities chosen, coreTempMin is not asked.
        assertFalse(HaccpLimits.shown(a).contains("coreTempMin"));
        a.activities.add("FRYER");
        assertTrue(HaccpLimits.shown(a).containsAll(HaccpLimits.FRYER));
        assertTrue(HaccpLimits.shown(a).contains("coreTempMin"));
        assertTrue(HaccpLimits.shown(a).contains("internalAuditWindow"));
    }

    @Test
    void thePrefillSuggestsTheColdChecksOfThePlan() {
        HaccpData data = new HaccpData();
        Map<String, String> sources = HaccpPrefill.apply(data, LocalDate.of(2026, 3, 10));
        assertEquals(HaccpLimits.COLD_CHECKS, data.answers.coldChecksPerDay);
        // apply returns a map whose keys include each field it filled in, here coldChecksPerDay.
        assertTrue(sources.containsKey("coldChecksPerDay"));

        HaccpData plan = new HaccpData();
        plan.answers.activities.add("SLICING");
        HaccpPrefill.apply(plan, LocalDate.of(2026, 3, 10));
        assertEquals(HaccpLimits.COLD_CHECKS_PLAN, plan.answers.coldChecksPerDay);
    }

    @Test
    void theCcpTableCarriesTheAnsweredCoreTemperature() {
        HaccpData data = new HaccpData();
        data.answers.activities.add("GRILL");
        data.answers.coreTempMin = 80;
        HaccpPlan.Plan plan = HaccpPlan.of(data, LocalDate.of(2026, 3, 10), HaccpTemplates.shipped());
        HaccpCatalog.CcpRow ccp = plan.ccps().get(0);
        assertEquals("1Б", ccp.ccp());
        // The 80 set above must reach the text of the first limit of the first CCP, which is
        // labelled 1Б.
        assertTrue(ccp.limits().get(0).contains("80 °C"));
    }
}
