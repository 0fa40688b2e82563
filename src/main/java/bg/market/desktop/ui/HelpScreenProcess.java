package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.AWTException;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The help flow: once access is granted, a worker pings the local agent and, while the agent
 * wants frames, captures the screen and posts it, blacking out the bill while one is open.
 */
public final class HelpScreenProcess {

    /** Scale the capture down to this width. */
    private static final int SCALE_WIDTH = 1280;

    /** JPEG quality. */
    private static final float QUALITY = 0.6f;

    /** The "nothing to show" reason sent instead of a frame. */
    static final String EMPTY_FRAME = "emptyFrame";

    private final Supplier<Capturer> capturerFactory;
    private final Poster poster;
    private final long pingMs;
    private final long captureMs;

    /** The real capturer, or a test double. */
    public interface Capturer {
        BufferedImage capture(Rectangle screenBounds) throws AWTException;
    }

    /** The single HTTP call of the loop: post a frame (or the absence of one), get the state back. */
    public interface Poster {
        JsonNode post(int agentPort, Map<String, Object> body) throws IOException;
    }

    /** Permission is gone; stop for good. (403: the agent has no valid frame token.) */
    public static final class HelpRefused extends IOException {
        public HelpRefused(String message) {
            super(message);
        }
    }

    /** The agent refused this frame. */
    public static final class FrameRefused extends IOException {
        private final int status;

        public FrameRefused(int status, String message) {
            super(message);
            this.status = status;
        }

        public int status() {
            return status;
        }
    }

    /**
     * Told when a frame is refused, once per streak of refusals. The loop goes back to pinging
     * instead of stopping.
     */
    public interface RefusalNotice {
        void tell(int status, String message);
    }

    /**
     * Starts as already-cancelled so stop() before any grant is harmless; onAllowed swaps in a
     * fresh flag per loop, so each worker keeps watching only its own flag.
     */
    private volatile AtomicBoolean cancelled = new AtomicBoolean(true);

    /** Lets stop() interrupt the loop's sleep instead of waiting the interval out. */
    private final Object sleepLock = new Object();
    private volatile RefusalNotice refusalNotice = (status, message) -> {};

    private volatile Rectangle screenBounds;
    private volatile Rectangle billRect;
    private volatile BooleanSupplier openBillCheck = () -> true;

    private Capturer capturer; // created lazily on first capture

    public HelpScreenProcess() {
        this(RealCapturer::new, new HttpPoster(), 5_000L, 1_500L);
    }

    HelpScreenProcess(Supplier<Capturer> capturerFactory, Poster poster, long pingMs, long captureMs) {
        this.capturerFactory = capturerFactory;
        this.poster = poster;
        this.pingMs = pingMs;
        this.captureMs = captureMs;
    }

    /** Replaces the open-bill check, for tests. */
    void openBillCheckForTest(BooleanSupplier check) {
        openBillCheck = check;
    }

    /**
     * Wire the process to the app: it starts capturing when access is granted, stops when access
     * ends. The agent port is read from ApiClient's configuration at grant time.
     *
     * @param openBillCheck an immediate check with the Cashier — true while a bill is open
     */
    public void wireTo(BooleanSupplier openBillCheck) {
        this.openBillCheck = openBillCheck;
        HelpAccess.onAllowed(answer -> onAllowed(answer, agentPort()));
        HelpAccess.onStopped(this::stop);
    }

    /** Something to tell the cashier when a frame is refused mid-help. No listener, no noise. */
    public void onFrameRefused(RefusalNotice notice) {
        refusalNotice = notice == null ? (status, message) -> {} : notice;
    }

    private static int agentPort() {
        try {
            return new URI(ApiClient.agentUrl()).getPort();
        } catch (URISyntaxException e) {
            return -1;
        }
    }

    /**
     * Help was just granted: the previous loop is stopped and a new one starts on a worker
     * thread with the answer's frame token.
     */
    public void onAllowed(JsonNode answer, int agentPort) {
        // The new flag is made before the old one is signalled, so the old loop and the new loop
        // never share a flag and a late stop of the old one cannot kill the new one.
        AtomicBoolean cancel = new AtomicBoolean(false);
        // This signals the flag still in the field, which belongs to the previous loop; it has to
        // run before the field is replaced.
        signalStop(); // an old, superseded process stops at its next breath
        cancelled = cancel;
        // A missing frameToken becomes null and is posted as such; the agent's 403 then ends the
        // loop through HelpRefused.
        String token = answer.path("frameToken").asText(null);
        Thread thread = new Thread(() -> runLoop(token, agentPort, cancel), "help-screen-process");
        thread.setDaemon(true);
        thread.start();
    }

    /** Reposition. Volatile fields: the loop reads them at its next breath. */
    public void update(Rectangle screenBounds, Rectangle billRect) {
        this.screenBounds = screenBounds;
        this.billRect = billRect;
    }

    /** Help expired or was closed: this process stops. */
    public void stop() {
        signalStop();
    }

    private void signalStop() {
        cancelled.set(true);
        synchronized (sleepLock) {
            sleepLock.notifyAll();
        }
    }

    private void runLoop(String token, int agentPort, AtomicBoolean cancel) {
        boolean wanted = false;
        boolean reported = false;
        while (!cancel.get()) {
            try {
                // The loop has two states: pinging until the agent answers want=true, then
                // capturing until it answers false. Any error drops it back to pinging.
                wanted = wanted
                        ? captureAndPost(token, agentPort)
                        : ping(token, agentPort);
                reported = false; // a success ends the streak of refusals worth telling about
                sleepUnless(cancel, wanted ? captureMs : pingMs);
            } catch (HelpRefused refused) {
                // Only this path ends the loop without stop(): the flag is set, so the while test
                // fails on the next pass.
                cancel.set(true); // the token is dead; no retry helps
            } catch (FrameRefused refused) {
                // Report only the first refusal of a streak, then go back to pinging.
                if (!reported) {
                    reported = true;
                    System.err.println("[help] a frame was refused (" + refused.status()
                            + "): " + refused.getMessage());
                    refusalNotice.tell(refused.status(), refused.getMessage());
                }
                wanted = false;
                // The wait after a refusal is the long ping interval, not the capture interval, so
                // a refusing agent is asked at most once per pingMs.
                sleepUnless(cancel, pingMs);
            } catch (IOException networkTrouble) {
                wanted = false; // ping again
                sleepUnless(cancel, pingMs);
            }
        }
    }

    private void sleepUnless(AtomicBoolean cancel, long ms) {
        // Checking the flag and waiting inside the same lock as signalStop's notifyAll means a
        // stop cannot slip in between the check and the wait and be missed.
        synchronized (sleepLock) {
            if (!cancel.get()) {
                try {
                    sleepLock.wait(ms);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored rather than swallowed; the loop itself ends
                    // only through the cancel flag.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** No frame: the platform only wants to know whether to start. */
    private boolean ping(String token, int agentPort) throws IOException {
        JsonNode response = poster.post(agentPort, java.util.Collections.singletonMap("token", token));
        return response.path("want").asBoolean(false);
    }

    /**
     * One frame: capture → black out if a bill is open → scale → JPEG → post. A capture that
     * fails or sees nothing is posted as {@code noFrameReason} instead.
     */
    private boolean captureAndPost(String token, int agentPort) throws IOException {
        // Read once into a local, because update() may change the volatile field halfway through
        // the frame.
        Rectangle screen = screenBounds;
        if (screen == null) {
            return ping(token, agentPort); // nowhere to look yet
        }
        // Sample the check before and after the capture; black out if EITHER says open.
        boolean openBefore = openBillCheck.getAsBoolean();
        BufferedImage raw;
        try {
            raw = capturer().capture(screen);
        } catch (AWTException | HeadlessException | SecurityException cannotCapture) {
            // A capture that cannot run on this system still answers the agent, so it learns there
            // is nothing rather than timing out.
            return postNoFrame(token, agentPort, EMPTY_FRAME);
        }
        if (HelpScreenCapture.uniform(raw)) {
            // A capture that sees nothing is no frame.
            return postNoFrame(token, agentPort, EMPTY_FRAME);
        }
        boolean blackedOut = openBefore || openBillCheck.getAsBoolean();
        // The bill rectangle is mapped into the captured image's own pixels, since the raw image
        // may not share the screen's coordinates.
        Rectangle rect = HelpScreenCapture.relativeRect(billRect, screen, raw.getWidth(), raw.getHeight());
        // Blackening happens before scaling, so no full-resolution bill pixels reach the JPEG.
        BufferedImage shown = blackedOut ? HelpScreenCapture.blacken(raw, rect) : raw;
        byte[] jpeg = HelpScreenCapture.toJpeg(HelpScreenCapture.scaleToWidth(shown, SCALE_WIDTH), QUALITY);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("token", token);
        body.put("frame", Base64.getEncoder().encodeToString(jpeg));
        body.put("blackedOut", blackedOut);
        JsonNode response = poster.post(agentPort, body);
        return response.path("want").asBoolean(false);
    }

    /**
     * Returns the agent's want flag like a real frame does, so the loop keeps capturing as long as
     * the agent asks.
     */
    private boolean postNoFrame(String token, int agentPort, String reason) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("token", token);
        body.put("noFrameReason", reason);
        JsonNode response = poster.post(agentPort, body);
        return response.path("want").asBoolean(false);
    }

    /**
     * Built on the first capture, so a session that only pings never creates the capturer. Only
     * the worker thread calls this.
     */
    private Capturer capturer() {
        if (capturer == null) {
            capturer = capturerFactory.get();
        }
        return capturer;
    }

    /** Builds the Robot once and reuses it. */
    private static final class RealCapturer implements Capturer {
        private Robot robot;

        @Override
        public BufferedImage capture(Rectangle screenBounds) throws AWTException {
            if (robot == null) {
                robot = new Robot();
            }
            return robot.createScreenCapture(screenBounds);
        }
    }

    /** Talks to the agent's localhost port. */
    private static final class HttpPoster implements Poster {
        private static final ObjectMapper JSON = new ObjectMapper();
        private final HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(2)).build();

        @Override
        public JsonNode post(int agentPort, Map<String, Object> body) throws IOException {
            try {
                HttpRequest request = HttpRequest.newBuilder(
                                URI.create("http://127.0.0.1:" + agentPort + "/agent/help/frame"))
                        .timeout(Duration.ofSeconds(5))
                        .header("Content-Type", "application/json; charset=UTF-8")
                        .header("Accept", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body), StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> response = http.send(request,
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // 403 is checked first because it means the token is gone for good. Every other
                // non-200 status is a refusal of this one frame.
                if (response.statusCode() == 403) {
                    throw new HelpRefused("Помощникът няма валиден токен за кадри.");
                }
                if (response.statusCode() != 200) {
                    throw new FrameRefused(response.statusCode(), messageOf(response.body()));
                }
                String text = response.body();
                // A 200 with an empty body becomes an empty object, so want reads false and the
                // loop goes back to pinging.
                return text == null || text.isBlank() ? JSON.createObjectNode() : JSON.readTree(text);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupted send is reported as a plain IOException, which the loop treats as
                // network trouble.
                throw new IOException("Прекъснато.", e);
            }
        }

        /** Our own envelope's "message", or a plain sentence. Never the status text. */
        private static String messageOf(String body) {
            try {
                String message = body == null ? null
                        : JSON.readTree(body).path("message").asText(null);
                // The fixed sentence is used when the body has no usable message; the HTTP reason
                // text is never shown.
                return message == null || message.isBlank() ? "Агентът не прие кадъра." : message;
            } catch (RuntimeException | IOException notJson) {
                return "Агентът не прие кадъра.";
            }
        }
    }
}
