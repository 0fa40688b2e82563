/*
 * Exercises HelpScreenProcess together with HelpAccess, first against the agent started by
 * ServicesStandIn, then with its capture and posting replaced by lambdas.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

class HelpScreenProcessTest {

    @Test
    void helpAllowedSendsTheScreenToTheAgentUntilItIsStopped() throws Exception {
        ServicesStandIn.start(18163, 19163, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.agentPort", "19163");
        ApiClient api = new ApiClient();
        // HelpAccess sends its agent calls through this lambda, with 15 as the last argument of
        // api.agent.
        HelpAccess.set((method, path, body) -> api.agent(method, path, body, 15), "ADMIN");
        assertTrue(HelpAccess.offered(HelpAccess.state()));
        var process = new HelpScreenProcess();
        process.wireTo(() -> false);
        // A 320 × 200 area is set for capture before help is allowed.
        process.update(new Rectangle(0, 0, 320, 200), null);
        HelpAccess.allow(1, "view");
        String reason = null;
        // Polls the agent's state up to 50 times, 200 ms apart (about 10 s), until it reports a
        // frame or a reason for sending none.
        for (int i = 0; i < 50 && reason == null; i++) {
            Thread.sleep(200);
            var state = HelpAccess.state();
            reason = state.path("frames").asInt() > 0 ? "frame" : state.path("noFrameReason").asText(null);
        }
        // A blank display sends no picture but says so; a drawn one sends the frame.
        assertTrue("frame".equals(reason) || HelpScreenProcess.EMPTY_FRAME.equals(reason), String.valueOf(reason));
        // After both stops, the agent must no longer report help as allowed.
        HelpAccess.stop();
        process.stop();
        assertEquals(false, HelpAccess.state().path("allowed").asBoolean());
    }

    @Test
    void anAnswerWithoutAFrameTokenIsPostedWithANullToken() throws Exception {
        var posted = new CompletableFuture<Map<String, Object>>();
        // The capture returns a 1 × 1 image for any bounds. The poster records the body before
        // refusing, so the test sees what was sent even though the post fails.
        var process = new HelpScreenProcess(() -> bounds -> new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB),
                (port, body) -> {
                    posted.complete(body);
                    throw new HelpScreenProcess.HelpRefused("no token");
                }, 10, 10);
        // The node given to onAllowed has no token field at all.
        process.onAllowed(new ObjectMapper().createObjectNode(), 1);
        Map<String, Object> body = posted.get(5, TimeUnit.SECONDS);
        // The body must hold the token key with a null value rather than leave the key out.
        assertTrue(body.containsKey("token") && body.get("token") == null, body.toString());
    }
}
