package bg.market.desktop.fiscal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Unpaired device: when device setup gives up, the till sends one HELP_DEVICE
 * request carrying the device report.
 *
 * Retry policy: one ask per stuck picture, re-sent every AGAIN until it is taken,
 * a newer ask supersedes it, or MAX_ATTEMPTS failed sends stop it.
 */
public final class HelpRequest {

    /** The request type sent in every help body. */
    public static final String TYPE = "HELP_DEVICE";

    /**
     * With MAX_ATTEMPTS = 60, a request that is never taken stops after roughly an hour of
     * one-minute retries.
     */
    static final Duration AGAIN = Duration.ofMinutes(1);
    static final int MAX_ATTEMPTS = 60; // reliability cap — a stuck sender must not poll forever
    static final int MAX_MESSAGE = 4000;
    static final int MAX_REPORT = 19000;
    static final int MAX_PROBES = 60;

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern VID_PID = Pattern.compile("VID_([0-9A-F]{4})[&+]PID_([0-9A-F]{4})");

    /** Delivers one HELP_DEVICE body. */
    public interface Sender {
        /** False when not taken; the request waits and asks again. */
        boolean send(Map<String, Object> body);
    }

    /** Runs a task after the given delay. */
    public interface Later {
        void run(Runnable task, Duration after);
    }

    public enum State { NONE, SENDING, WAITING, SENT, STOPPED }

    /** The shared instance for the tills, created on first use. */
    private static volatile HelpRequest tills;

    /**
     * The tills' own request — delivered through the setup's advisor, with
     * retries scheduled on a single background thread.
     */
    public static HelpRequest tills(DeviceSetup setup) {
        // Double-checked locking. The volatile field makes a fully built instance visible to other
        // threads, so all tills share one instance and one retry thread.
        HelpRequest help = tills;
        if (help == null) {
            synchronized (HelpRequest.class) {
                help = tills;
                if (help == null) {
                    // Daemon thread dies with the app; a plain
                    // single-thread executor would keep the JVM alive.
                    ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
                        Thread t = new Thread(r, "help-request");
                        t.setDaemon(true);
                        return t;
                    });
                    help = new HelpRequest(
                            body -> {
                                var advisor = setup.advisor();
                                // No advisor yet counts as a refusal, so the request waits and
                                // tries again.
                                if (advisor == null) return false;
                                try {
                                    return advisor.help(body);
                                } catch (Exception notNow) {
                                    return false;
                                }
                            },
                            (task, after) -> thread.schedule(task, after.toMillis(), TimeUnit.MILLISECONDS)
                    );
                    tills = help;
                }
            }
        }
        return help;
    }

    /** Help is offered only after an unpaired outcome, with no setup running and no active device. */
    public static boolean offered(DeviceSetup.Outcome last, boolean running, FiscalDeviceInfo active) {
        // Any one of these being false hides the help offer. A null outcome means setup has never
        // finished.
        return last != null && !last.paired() && !running && active == null;
    }

    private final Sender sender;
    private final Later later;

    /** Guards pending/generation/attempts — ask() and scheduled retries may run
     *  on different threads. */
    private final Object lock = new Object();
    private Map<String, Object> pending;
    private int generation;
    private int attempts;
    private volatile State state = State.NONE;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public HelpRequest(Sender sender, Later later) {
        this.sender = sender;
        this.later = later;
    }

    /**
     * Sends a help request for the given outcome and report. A newer ask
     * supersedes any earlier one and resets the attempt count.
     */
    public void ask(DeviceSetup.Outcome last, Map<String, Object> report) {
        Map<String, Object> body = body(last, report);
        int mine;
        synchronized (lock) {
            pending = body;
            // Raising the generation invalidates every retry already scheduled for an earlier ask.
            mine = ++generation;
            // Each new ask gets a fresh budget of MAX_ATTEMPTS.
            attempts = 0;
        }
        attempt(mine);
    }

    /**
     * Background form: marks SENDING at once and runs the whole ask through
     * the Later executor, off the caller's thread.
     */
    public void askLater(DeviceSetup.Outcome last, Map<String, Object> report) {
        set(State.SENDING);
        // State is SENDING before the task runs, so listeners react at once even though body
        // building and sending happen later on the background thread.
        later.run(() -> ask(last, report), Duration.ZERO);
    }

    public State state() { return state; }

    /** Listeners run on every state entry and may run more than once per state. */
    public void addListener(Runnable listener) { listeners.add(listener); }

    public void removeListener(Runnable listener) { listeners.remove(listener); }

    public int listenerCount() { return listeners.size(); }

    private void attempt(int mine) {
        Map<String, Object> body;
        synchronized (lock) {
            // Both checks are needed: a stale generation means a newer ask owns the request, and a
            // null pending means it was already taken or stopped. Either way this run must not
            // send.
            if (mine != generation || pending == null) return; // superseded or settled
            body = pending;
        }
        set(State.SENDING);
        boolean taken;
        try {
            taken = sender.send(body);
        } catch (RuntimeException notNow) {
            taken = false; // treated the same as a refusal
        }
        boolean giveUp = false;
        synchronized (lock) {
            // A newer ask took over during the send. Return without touching state or attempts,
            // because the newer attempt now owns both.
            if (mine != generation) return; // superseded while the send ran
            if (taken) {
                pending = null;
            } else {
                // After MAX_ATTEMPTS failed sends the request stops for good.
                attempts++;
                if (attempts >= MAX_ATTEMPTS) {
                    pending = null;
                    giveUp = true;
                }
            }
        }
        if (taken) {
            set(State.SENT);
        } else if (giveUp) {
            set(State.STOPPED);
        } else {
            set(State.WAITING);
            // The retry keeps this generation's number. If ask() runs again before it fires, the
            // check at the top turns it into a no-op, so old chains die out without being
            // cancelled.
            later.run(() -> attempt(mine), AGAIN);
        }
    }

    /** State never changes without its listeners learning it — they run
     *  synchronously on the entering thread. */
    private void set(State next) {
        state = next;
        // Listeners run on whichever thread changed the state, often the retry thread. Anything
        // touching UI must hand off itself.
        listeners.forEach(Runnable::run);
    }

    /** The request body: `{type, message, stackTrace, wait}`. */
    static Map<String, Object> body(DeviceSetup.Outcome last, Map<String, Object> report) {
        var body = new LinkedHashMap<String, Object>();
        body.put("type", TYPE);
        body.put("message", message(last, report));
        body.put("stackTrace", reportText(report));
        body.put("wait", true);
        return body;
    }

    /** The headline: outcome message, devices and details, cut to MAX_MESSAGE. */
    static String message(DeviceSetup.Outcome last, Map<String, Object> report) {
        var text = new StringBuilder("HELP_DEVICE: касата не успя да настрои апарата сама.");
        if (last != null && last.message() != null && !last.message().isBlank()) {
            text.append('\n').append(last.message().strip());
        }
        for (var device : list(report == null ? null : report.get("devices"))) {
            if (!(device instanceof Map<?, ?> d)) continue;
            var vidPid = vidPid(list(d.get("hardwareIds")));
            text.append("\nУстройство: ").append(word(d.get("name")));
            appendIfAny(text, word(d.get("manufacturer")));
            appendIfAny(text, vidPid == null ? "" : vidPid);
            appendIfAny(text, word(d.get("comPort")));
            // A zero or missing problem code adds nothing to the line.
            if (d.get("problemCode") instanceof Number code && code.intValue() != 0)
                text.append(", код ").append(code.intValue());
        }
        if (last != null) {
            for (String detail : last.details()) text.append("\n- ").append(detail);
        }
        // A hard cut at MAX_MESSAGE characters, which may end mid-line. For example, a
        // 4500-character text keeps its first 4000.
        return text.length() <= MAX_MESSAGE ? text.toString() : text.substring(0, MAX_MESSAGE);
    }

    /** The report as JSON, size-bounded. Probes that received a response go
     *  first, and probes are dropped from the tail until the text fits
     *  MAX_REPORT; if it still does not fit, an empty devices/probes report
     *  is sent instead. */
    static String reportText(Map<String, Object> report) {
        // Probes are replaced only in this copy, and the caller's map is left as it was. A null
        // report is treated as empty.
        var copy = new LinkedHashMap<String, Object>(report == null ? Map.of() : report);
        var kept = new ArrayList<Object>();
        var dropped = new ArrayList<Object>();
        for (Object p : list(copy.get("probes"))) {
            (p instanceof Map<?, ?> probe && !word(probe.get("received")).isEmpty() ? kept : dropped).add(p);
        }
        kept.addAll(dropped); // responders first: a size-capped report must show them
        while (kept.size() > MAX_PROBES) kept.remove(kept.size() - 1);
        copy.put("probes", kept);
        String text = write(copy);
        // kept is the same list stored in copy, so each removal shows up in the next write.
        // Responders were put first, so they are the last to go.
        while (text.length() > MAX_REPORT && !kept.isEmpty()) {
            kept.remove(kept.size() - 1);
            text = write(copy);
        }
        // If even zero probes do not fit, for example because the devices list alone is too large,
        // a minimal report is sent so the body stays within MAX_REPORT.
        return text.length() <= MAX_REPORT ? text : write(Map.of("devices", List.of(), "probes", List.of()));
    }

    private static String write(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // A report that cannot be serialised is sent as an empty object rather than failing
            // the request.
            return "{}";
        }
    }

    private static List<?> list(Object value) {
        return value instanceof List<?> l ? l : List.of();
    }

    private static String word(Object value) {
        return value == null ? "" : String.valueOf(value).strip();
    }

    private static void appendIfAny(StringBuilder text, String part) {
        if (!part.isEmpty()) text.append(", ").append(part); // no dangling commas
    }

    private static String vidPid(List<?> hardwareIds) {
        for (Object id : hardwareIds) {
            // Upper-casing lets lower-case ids match. For example, "usb\vid_0403&pid_6001" gives
            // "0403:6001". The first id that matches wins.
            var m = VID_PID.matcher(word(id).toUpperCase(Locale.ROOT));
            if (m.find()) return m.group(1) + ":" + m.group(2);
        }
        return null;
    }
}
