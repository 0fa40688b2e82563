package bg.market.desktop.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * Is there a newer till program to restart onto, and may the restart be promised?
 *
 * <p>The agent is asked first; when it names a desktop version, that answer is used
 * ({@link #fromAgent}). Otherwise the pending target is derived locally
 * ({@link TillProgram#pending}).
 */
public final class TillUpdateProbe {

    /**
     * The probe's answer.
     *
     * @param target             what the till should run next; null = nothing
     * @param servicesReachable  the services have answered steadily for {@code STEADY}
     * @param servicesRestarting the agent reports an update in progress
     * @param takesHandover      the target's jar contains {@link HandoverTakeover}
     *                           (true when there is no target)
     */
    public record Result(TillProgram.Target target, boolean servicesReachable,
                         boolean servicesRestarting, boolean takesHandover) {

        /**
         * Without an explicit value, the target is taken to accept a handover.
         */
        public Result(TillProgram.Target target, boolean servicesReachable, boolean servicesRestarting) {
            this(target, servicesReachable, servicesRestarting, true);
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private final TillProgram.Self self;
    private final String agentUrl;
    private final java.util.function.BooleanSupplier servicesAnswer;
    private final java.time.Clock clock;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2)).build();
    /**
     * Start of the current unbroken run of answers from the services; null while they are not
     * answering.
     */
    private Instant answeringSince;

    /** How long the services must have answered straight before a restart may be promised. */
    static final java.time.Duration STEADY = java.time.Duration.ofSeconds(30);

    public TillUpdateProbe(TillProgram.Self self, String agentUrl,
                           java.util.function.BooleanSupplier servicesAnswer) {
        this(self, agentUrl, servicesAnswer, Clock.systemUTC());
    }

    public TillUpdateProbe(TillProgram.Self self, String agentUrl,
                           java.util.function.BooleanSupplier servicesAnswer, Clock clock) {
        this.self = self;
        this.agentUrl = agentUrl;
        this.servicesAnswer = servicesAnswer;
        this.clock = clock;
    }

    /** One probe; never throws. */
    public Result probe() {
        Optional<JsonNode> agent = askAgent();
        boolean restarting = false;
        TillProgram.Target target;
        // The agent's answer is used only when it names a desktop version; an agent answer without
        // one falls through to the local files.
        if (agent.isPresent() && agent.get().hasNonNull("desktopVersion")) {
            // An agent answer reporting nothing pending yields no target, even if the local
            // pointer files name one.
            target = fromAgent(agent.get(), self).orElse(null);
            restarting = agent.get().path("updatingNow").asBoolean(false);
        } else {
            target = TillProgram.pending(self).orElse(null);
        }
        // Without a target the steady window is reset.
        boolean reachable = target == null ? steady(null) : steady(servicesAnswer.getAsBoolean());
        // No target counts as takesHandover, so that case never blocks a restart.
        return new Result(target, reachable, restarting,
                target == null || TillProgram.takesHandover(target.jar()));
    }

    /**
     * Have the services answered straight for {@code STEADY}? Any non-answer
     * restarts the window.
     */
    boolean steady(Boolean answers) {
        if (answers == null || !answers) {
            answeringSince = null;
            return false;
        }
        Instant now = clock.instant();
        if (answeringSince == null) {
            answeringSince = now;
        }
        // With STEADY at 30 s, answers at t=0 and t=29 s return false, and one at t=30 s returns
        // true.
        return java.time.Duration.between(answeringSince, now).compareTo(STEADY) >= 0;
    }

    /**
     * The agent's answer, if it reports a pending desktop build other than this one.
     * The jar is taken from the local target when its version matches; otherwise only
     * the version is known.
     */
    static Optional<TillProgram.Target> fromAgent(JsonNode answer, TillProgram.Self self) {
        String version = answer.path("desktopVersion").asText("");
        if (!answer.path("desktopPending").asBoolean(false) || version.isBlank()
                || version.equals(self.version())) {
            return Optional.empty();
        }
        TillProgram.Target files = TillProgram.target(self);
        // The local jar is used only when its version.txt matches the agent's version exactly;
        // otherwise the jar stays null.
        return Optional.of(version.equals(files.version())
                ? files : new TillProgram.Target(null, version));
    }

    private Optional<JsonNode> askAgent() {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(agentUrl + "/agent/till/update"))
                    .timeout(Duration.ofSeconds(3))
                    .header("Accept", "application/json")
                    .header("X-Market-Till", "1")
                    .GET().build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // A non-200 status or an empty body is treated as no agent answer, which falls back to
            // local detection.
            if (response.statusCode() != 200 || response.body().isBlank()) {
                return Optional.empty();
            }
            return Optional.of(JSON.readTree(response.body()));
        } catch (Exception ex) {
            // Any failure means no answer.
            if (ex instanceof InterruptedException) {
                // The interrupt flag is restored so the caller's thread can still see the
                // interrupt.
                Thread.currentThread().interrupt();
            }
            return Optional.empty();
        }
    }
}
