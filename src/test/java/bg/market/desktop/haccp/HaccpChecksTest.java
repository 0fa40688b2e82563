/*
 * Checks which HACCP wizard steps are shown for the chosen activities, and how HaccpChecks.mark
 * grades the pest-control and journal steps against the fixed TODAY. It also checks which pairs of
 * ratings send a hazard to the decision tree.
 */
package bg.market.desktop.haccp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.dto.HaccpDtos;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

class HaccpChecksTest {

    private static final LocalDate TODAY = LocalDate.of(2026, 3, 10);

    @Test
    void theHaccpPlanStepsShowOnlyForActivitiesThatPrepareFood() {
        HaccpAnswers a = new HaccpAnswers();
        a.activities.add("BULK");
        // BULK alone does not show the plan step; adding GRILL does, so one activity that prepares
        // food is enough.
        assertFalse(HaccpChecks.Step.PLAN.shown(a));
        a.activities.add("GRILL");
        assertTrue(HaccpChecks.Step.PLAN.shown(a));
        // With GRILL chosen, the products step is titled as step 4.
        assertEquals("4. Собствено производство", HaccpChecks.Step.PRODUCTS.title(a));
    }

    @Test
    void thePestStepIsDoneOnlyWhileTheContractHolds() {
        HaccpData data = new HaccpData();
        data.answers.pestCompany = "Дезинфекта ООД";
        data.answers.pestValidUntil = "09.03.2026";
        // A contract that ended the day before TODAY gives PARTIAL.
        assertEquals(HaccpChecks.Mark.PARTIAL, HaccpChecks.mark(HaccpChecks.Step.PEST, data, TODAY));
        data.answers.pestValidUntil = "2026-03-10";
        // An end date equal to TODAY gives DONE, so the contract still holds on its last day.
        assertEquals(HaccpChecks.Mark.DONE, HaccpChecks.mark(HaccpChecks.Step.PEST, data, TODAY));
    }

    @Test
    void theJournalCheckIsDoneWithNothingToFixAndKnownActivities() {
        HaccpData data = new HaccpData();
        data.journalCheck = new HaccpDtos.JournalCheckResponse(Instant.now(), true, 1, 0, 1, 0, List.of());
        // The two responses differ only in the fifth argument, 1 here and 0 below; only with it at
        // 0 is the step DONE.
        assertEquals(HaccpChecks.Mark.PARTIAL, HaccpChecks.mark(HaccpChecks.Step.JOURNALS, data, TODAY));
        data.journalCheck = new HaccpDtos.JournalCheckResponse(Instant.now(), true, 1, 0, 0, 0, List.of());
        assertEquals(HaccpChecks.Mark.DONE, HaccpChecks.mark(HaccpChecks.Step.JOURNALS, data, TODAY));
    }

    @Test
    void aHazardGoesOnTheTreeWhenItsRatingIsHighEnough() {
        // Of these four pairs, С with В and Н with В go on the tree, while Н with С and О with В
        // do not.
        assertTrue(HaccpCatalog.toTree("С", "В"));
        assertTrue(HaccpCatalog.toTree("Н", "В"));
        assertFalse(HaccpCatalog.toTree("Н", "С"));
        assertFalse(HaccpCatalog.toTree("О", "В"));
    }
}
