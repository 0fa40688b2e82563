/*
 * Starts local services with ServicesStandIn on ports 18160 and 19160, seeded from
 * stubs/seed.json, and points ctrl36.agentPort at the second. begin() must put
 * RestorePhoneController into WAITING with a six-digit code that the QR text contains and an
 * expiry at least nine whole minutes ahead. A poll() and start(false) with no phone answering must
 * leave a snapshot equal to the first.
 */
package bg.market.desktop.firststart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

class RestorePhoneControllerTest {

    @Test
    void aNewTillWaitsForThePhoneWithASixDigitCodeUntilItExpires() throws Exception {
        ServicesStandIn.start(18160, 19160, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.agentPort", "19160");
        var controller = new RestorePhoneController(RestorePhoneClient.standard());
        controller.begin();
        var waiting = controller.snapshot();
        assertEquals(RestorePhoneController.Phase.WAITING, waiting.phase());
        assertTrue(waiting.digits().matches("\\d{6}") && waiting.qr().contains(waiting.digits()), waiting.toString());
        // toMinutes truncates, so this passes for any expiry nine or more whole minutes away at
        // the moment of the check.
        assertTrue(Duration.between(Instant.now(), waiting.expiresAt()).toMinutes() >= 9);
        // No phone answers: polling and starting again keep the same code.
        controller.poll();
        controller.start(false);
        assertEquals(waiting, controller.snapshot());
    }
}
