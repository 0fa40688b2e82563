/*
 * Checks HaccpRequiredDocuments against a fixed TODAY: whether a row applies to the answers, how
 * attached copies and their validity dates set its state, and that missing() reports nothing until
 * documentsReady says the copies have been read. state() picks the row by kind and throws
 * NoSuchElementException if there is none. copy() builds a document response in which only the
 * kind and the valid-until date vary.
 */
package bg.market.desktop.haccp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.dto.HaccpDtos;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.UUID;

class HaccpRequiredDocumentsTest {

    private static final LocalDate TODAY = LocalDate.of(2026, 3, 10);

    private static HaccpRequiredDocuments.State state(HaccpData data, String kind) {
        return HaccpRequiredDocuments.status(data, TODAY).stream()
                .filter(s -> s.row().kind().equals(kind)).findFirst().orElseThrow().state();
    }

    private static HaccpDtos.DocumentResponse copy(String kind, LocalDate validUntil) {
        return new HaccpDtos.DocumentResponse(UUID.randomUUID(), kind, null, "f.pdf", "application/pdf", 1, null,
                validUntil, null, null, null, HaccpDtos.DocumentResponse.HACCP, null);
    }

    @Test
    void waterProtocolIsRequiredOnlyForAnOwnSource() {
        HaccpData data = new HaccpData();
        data.answers.waterSource = "PUBLIC";
        // A public water source makes the water row not applicable rather than missing.
        assertEquals(HaccpRequiredDocuments.State.NOT_APPLICABLE, state(data, "WATER"));
        data.answers.waterSource = "OWN";
        assertEquals(HaccpRequiredDocuments.State.MISSING, state(data, "WATER"));
    }

    @Test
    void aCopyPastItsDateIsExpiredAndTheLatestCopyCounts() {
        HaccpData data = new HaccpData();
        data.documents.add(copy("PEST", TODAY.minusDays(1)));
        // A copy that expired the day before gives EXPIRED on its own.
        assertEquals(HaccpRequiredDocuments.State.EXPIRED, state(data, "PEST"));
        data.documents.add(copy("PEST", TODAY.plusMonths(6)));
        // Adding a copy valid for six more months gives ATTACHED and that later date from
        // validUntil, so the newer copy decides rather than the first one added.
        assertEquals(HaccpRequiredDocuments.State.ATTACHED, state(data, "PEST"));
        assertEquals(TODAY.plusMonths(6), HaccpRequiredDocuments.validUntil(data, "PEST"));
    }

    @Test
    void nothingIsMissingUntilTheCopiesAreRead() {
        HaccpData data = new HaccpData();
        assertTrue(HaccpRequiredDocuments.missing(data, TODAY).isEmpty());
        data.documentsReady = true;
        // Once documentsReady is set, a blank HaccpData has three required documents missing.
        assertEquals(3, HaccpRequiredDocuments.missing(data, TODAY).size());
    }
}
