/*
 * Checks the new program's side of a handover. mismatch gives null only when both the gateway
 * address and this program's version match the handover. After ready writes the READY signal, the
 * old program's GO signal runs the callback, and the device counts as released.
 * Relaunch.portOffset keeps a port offset only when the gateway and the agent have moved by the
 * same amount.
 */
package bg.market.desktop.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Clock;
import java.util.OptionalInt;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HandoverTakeoverTest {

    @TempDir
    Path dir;

    @Test
    void aHandoverForOtherServicesOrAnotherVersionIsNotTaken() {
        var handover = HandoverFileTest.handover("a1");
        // Version "1.1" matches the handover's second version; a gateway on 8180 or a program at
        // version "1.0" must each give a reason not to take the handover.
        var self = new TillProgram.Self(dir.resolve("desktop-app.jar"), dir, dir, "1.1");
        assertNull(HandoverTakeover.mismatch(handover, "http://127.0.0.1:8080", self));
        assertNotNull(HandoverTakeover.mismatch(handover, "http://127.0.0.1:8180", self));
        assertNotNull(HandoverTakeover.mismatch(handover,
                "http://127.0.0.1:8080", new TillProgram.Self(null, dir, dir, "1.0")));
    }

    @Test
    void goFromTheOldProgramShowsTheNewOneWithTheDeviceLetGo() throws Exception {
        // The process check always says alive, and Runnable::run runs any handed-off task on the
        // calling thread.
        var takeover = new HandoverTakeover(dir, HandoverFileTest.handover("a1"), Clock.systemUTC(),
                pid -> true, Runnable::run, new SelfUpdateLog(dir));
        var go = new CountDownLatch(1);
        takeover.ready(go::countDown, () -> {});
        assertTrue(HandoverFile.read(dir, "a1", HandoverFile.Signal.READY).isPresent());
        // The GO signal carries "released", after which deviceReleased must be true.
        HandoverFile.signal(dir, "a1", HandoverFile.Signal.GO, "released");
        assertTrue(go.await(5, TimeUnit.SECONDS));
        assertTrue(takeover.deviceReleased());
        takeover.finish();
    }

    @Test
    void theNewProgramKeepsThePortsOnlyWhenGatewayAndAgentMoveTogether() {
        // The expected values fit base ports 8080 and 8998. A gateway on 8180 and an agent on 9098
        // are both 100 higher, so the offset is 100. Both unset gives 0. A gateway on 8180 with
        // the agent left on 8998 moves only one of them, so there is no common offset.
        assertEquals(OptionalInt.of(100), Relaunch.portOffset("http://127.0.0.1:8180", 9098));
        assertEquals(OptionalInt.of(0), Relaunch.portOffset(null, null));
        assertEquals(OptionalInt.empty(), Relaunch.portOffset("http://127.0.0.1:8180", 8998));
    }
}
