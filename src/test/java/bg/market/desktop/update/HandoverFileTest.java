/*
 * Checks that a handover file written to a folder can be claimed only under the right conditions.
 * A file can be claimed once, and only before its expiry time. The owner check passed to claim
 * must accept the file, and the nonce asked for must match the handover inside the file.
 */
package bg.market.desktop.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HandoverFileTest {

    /**
     * A fixed instant, so the creation time, the expiry and the fixed clocks all agree from run to
     * run.
     */
    static final Instant NOW = Instant.parse("2025-03-01T10:00:00Z");

    @TempDir
    Path dir;

    /**
     * A handover created at NOW that expires at NOW plus TTL, names the tab "REPORTS" and points
     * at gateway port 8080 with versions "1.0" and "1.1"; HandoverTakeoverTest reuses it.
     */
    static HandoverFile.Handover handover(String nonce) {
        return new HandoverFile.Handover(1, nonce, NOW, NOW.plus(HandoverFile.TTL), 42, null,
                "http://127.0.0.1:8080", "1.0", "1.1", null, null, null, null, "REPORTS", false, null);
    }

    static Clock at(Instant instant) {
        return Clock.fixed(instant, ZoneOffset.UTC);
    }

    @Test
    void aHandoverIsTakenOnceOnly() throws Exception {
        String nonce = HandoverFile.newNonce();
        HandoverFile.write(dir, handover(nonce));
        // A second claim of the same nonce must be refused, so a successful claim leaves nothing
        // that can be claimed again.
        HandoverFile.Handover taken = HandoverFile.claim(dir, nonce, at(NOW), HandoverFile.Owners.system());
        assertEquals("REPORTS", taken.tab());
        assertThrows(HandoverFile.Refused.class,
                () -> HandoverFile.claim(dir, nonce, at(NOW), HandoverFile.Owners.system()));
    }

    @Test
    void aHandoverPastItsTimeIsRefused() throws Exception {
        HandoverFile.write(dir, handover("a1"));
        // One second past NOW plus TTL is refused even though the owner check accepts every file.
        assertThrows(HandoverFile.Refused.class, () -> HandoverFile.claim(dir, "a1",
                at(NOW.plus(HandoverFile.TTL).plusSeconds(1)), file -> true));
    }

    @Test
    void aFileOfAnotherUserOrNonceIsRefused() throws Exception {
        HandoverFile.write(dir, handover("a1"));
        // The copy under the name b2 still holds the handover for a1. Claiming a1 with an owner
        // check that rejects the file is refused, and claiming b2 is refused even with an owner
        // check that accepts it.
        Files.copy(HandoverFile.file(dir, "a1"), HandoverFile.file(dir, "b2"));
        assertThrows(HandoverFile.Refused.class, () -> HandoverFile.claim(dir, "a1", at(NOW), file -> false));
        assertThrows(HandoverFile.Refused.class, () -> HandoverFile.claim(dir, "b2", at(NOW), file -> true));
    }
}
