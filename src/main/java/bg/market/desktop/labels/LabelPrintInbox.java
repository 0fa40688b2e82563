package bg.market.desktop.labels;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.LabelPrintDtos;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Label print jobs sent from a phone: this desktop takes them from the server,
 * prints them on its label printer and answers each job with the result.
 *
 * <p>Polling runs on its own daemon thread: every {@link #BUSY_MS} while there
 * is work or unanswered results, every {@link #QUIET_MS} after
 * {@link #QUIET_AFTER} empty passes. Results whose answer failed are kept and
 * answered again on later passes.
 */
public final class LabelPrintInbox {

    /** Delay while there is work. */
    static final long BUSY_MS = 4_000;
    /** Delay after {@code QUIET_AFTER} empty passes. */
    static final long QUIET_MS = 10_000;
    static final int QUIET_AFTER = 3;
    /** How many failed answers a result is kept for before it is given up. */
    static final int ANSWER_TRIES = 30;

    /** Prints a label; production prints silently with the default template. */
    interface Printing {
        LabelPrintDtos.Result print(LabelData label, int copies);
    }

    /** The server, opened once per pass. */
    interface Server {
        Ask ask();
    }

    /** The calls of one pass. */
    interface Ask {
        List<LabelPrintDtos.Job> take();

        ArticleResponse article(UUID id);

        void answer(UUID id, LabelPrintDtos.Result result);
    }

    private final Server server;
    private final Printing printing;
    private final ScheduledExecutorService thread;
    // Printed jobs whose answer did not reach the server, in order.
    private final Map<UUID, Unanswered> unanswered = new LinkedHashMap<>();
    private int emptyInARow;
    private volatile boolean disposed;
    private boolean failureSaid;

    /** A result still to be answered, with the number of failed answers so far. */
    private record Unanswered(LabelPrintDtos.Result result, int tries) {
    }

    LabelPrintInbox(Server server, Printing printing, ScheduledExecutorService thread) {
        this.server = server;
        this.printing = printing;
        this.thread = thread;
    }

    /** Start polling for the given API; call {@link #dispose()} to stop. */
    public static LabelPrintInbox start(ApiClient api) {
        var thread = Executors.newSingleThreadScheduledExecutor(r -> {
            var t = new Thread(r, "label-prints-from-phone");
            t.setDaemon(true);
            return t;
        });
        // Production prints through SilentLabelPrint with the shared default template; the test
        // constructor takes any Printing.
        var inbox = new LabelPrintInbox(over(api), (label, copies) -> SilentLabelPrint.print(
                bg.market.desktop.labels.LabelTemplates.shared().defaultTemplate(), label, copies), thread);
        inbox.schedule(BUSY_MS);
        return inbox;
    }

    /** Stop polling: no new pass is scheduled. */
    public void dispose() {
        disposed = true;
        if (thread != null) thread.shutdown();
    }

    private void schedule(long delayMs) {
        if (disposed) return;
        try {
            // Each pass schedules the next one itself, so passes never overlap on the single
            // thread.
            thread.schedule(this::run, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException dropped) {
            // shut down between the check and the schedule
        }
    }

    void run() {
        // A pass that throws still schedules the next one, using the quiet delay.
        long next = QUIET_MS;
        try {
            next = tick();
        } catch (Throwable unexpected) {
            // Only the first unexpected failure is written, so a lasting fault does not flood
            // stderr every pass.
            if (!failureSaid) {
                failureSaid = true;
                System.err.println("Label prints from the phone: " + unexpected);
            }
        } finally {
            schedule(next);
        }
    }

    /**
     * One pass: answer kept results again, then take and print jobs until the
     * server has none. Returns the delay to the next pass.
     */
    long tick() {
        // While a simulation is active, nothing is taken or printed, and the pass waits the quiet
        // delay.
        if (disposed || SimulationGuard.active()) return QUIET_MS;
        Ask ask;
        try {
            ask = server.ask();
        } catch (RuntimeException signedOut) {
            return QUIET_MS;
        }
        // Earlier results are answered before new jobs are taken, so kept answers go out in the
        // order they were kept.
        answerAgain(ask);
        // Take and print until a take comes back empty.
        int printed = 0;
        while (!disposed && !SimulationGuard.active()) {
            List<LabelPrintDtos.Job> jobs;
            try {
                jobs = ask.take();
            } catch (RuntimeException unreachable) {
                // Server not reachable: go quiet.
                emptyInARow = QUIET_AFTER;
                return QUIET_MS;
            }
            // A null take is treated like an empty one and ends the loop.
            if (jobs == null || jobs.isEmpty()) break;
            for (var job : jobs) {
                answer(ask, job.id(), printOne(ask, job));
                printed++;
            }
        }
        if (printed > 0) {
            emptyInARow = 0;
            return BUSY_MS;
        }
        // The count stops at QUIET_AFTER, so it cannot overflow over a long idle time.
        emptyInARow = Math.min(QUIET_AFTER, emptyInARow + 1);
        // Quiet only after enough empty passes and with nothing left to answer.
        return emptyInARow >= QUIET_AFTER && unanswered.isEmpty() ? QUIET_MS : BUSY_MS;
    }

    private void answer(Ask ask, UUID id, LabelPrintDtos.Result result) {
        try {
            ask.answer(id, result);
            unanswered.remove(id);
        } catch (RuntimeException lost) {
            // The first failure stores tries 1; a later failure keeps the original result and adds
            // one, so after ANSWER_TRIES failures the result is dropped on the next pass.
            unanswered.merge(id, new Unanswered(result, 1),
                    (was, now) -> new Unanswered(was.result(), was.tries() + 1));
        }
    }

    /** Answer kept results again; those that failed {@link #ANSWER_TRIES} times are dropped. */
    private void answerAgain(Ask ask) {
        // Iterates a copy because answer and remove change the map during the loop.
        for (var e : List.copyOf(unanswered.entrySet())) {
            if (e.getValue().tries() >= ANSWER_TRIES) {
                unanswered.remove(e.getKey());
                continue;
            }
            answer(ask, e.getKey(), e.getValue().result());
        }
    }

    /** Read the job's article and print it; any failure becomes a failed result. */
    private LabelPrintDtos.Result printOne(Ask ask, LabelPrintDtos.Job job) {
        ArticleResponse article;
        try {
            article = ask.article(job.articleId());
        } catch (RuntimeException e) {
            return LabelPrintDtos.Result.failed("Касата не прочете артикула „" + job.articleName() + "“: "
                    + e.getMessage());
        }
        try {
            // Copies below 1, including zero or negative values, print as one copy.
            return printing.print(LabelData.of(article), Math.max(1, job.copies()));
        } catch (RuntimeException e) {
            return LabelPrintDtos.Result.failed("Етикетът не се отпечата: " + e.getMessage());
        }
    }

    /** Production: the server over the API. */
    static Server over(ApiClient api) {
        return () -> {
            // Every call of this pass goes through the client held to the
            // token current when the pass started.
            var held = api.heldToCurrentToken().tillOwn();
            return new Ask() {
                @Override
                public List<LabelPrintDtos.Job> take() {
                    var taken = held.post("/api/products/label-prints/take", null,
                            LabelPrintDtos.Job[].class);
                    return taken == null ? List.of() : Arrays.asList(taken);
                }

                @Override
                public ArticleResponse article(UUID id) {
                    return held.get("/api/products/" + id, ArticleResponse.class);
                }

                @Override
                public void answer(UUID id, LabelPrintDtos.Result result) {
                    held.post("/api/products/label-prints/" + id + "/result",
                            result, Void.class);
                }
            };
        };
    }
}
