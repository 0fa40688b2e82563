/*
 * Checks the module look validator on an empty ARTICLES look that changes only the node for NAME.
 * Hiding that field gives exactly one error with a fixed message. A width of 4 is an error, and a
 * width of 1200 gives a single finding that is not an error.
 */
package bg.market.desktop.ui.looks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ModuleLookValidatorTest {

    static final LookKey NAME = LookKey.of("main", "_", "Field", "Име:");

    /**
     * Applies the edit to the NAME node of an empty ARTICLES look and returns every finding for
     * the result, so an assertion on the whole list also proves that nothing else was reported.
     */
    static List<ModuleLookValidator.Finding> check(java.util.function.UnaryOperator<com.fasterxml.jackson.databind.node.ObjectNode> edit) {
        return ModuleLookValidator.check(ModuleLookDoc.empty("ARTICLES").withNode(NAME, edit));
    }

    @Test
    void aRequiredArticleFieldIsNeverHidden() {
        assertEquals(List.of(new ModuleLookValidator.Finding(true, "„Име:“ е задължително поле - не се скрива.")),
                check(n -> n.put("hidden", true)));
    }

    @Test
    void aSizeUnderEightIsRefusedAndOverAThousandOnlyWarned() {
        assertTrue(check(n -> n.put("w", 4)).get(0).error());
        assertEquals(List.of(false), check(n -> n.put("w", 1200)).stream().map(ModuleLookValidator.Finding::error).toList());
    }
}
