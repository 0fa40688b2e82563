package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.MarkdownDtos;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Списък на кодовете на стикерите с активно намаление, опресняван периодично от сървъра. Докато
 * списъкът е свеж, код извън него не се пита на сървъра; иначе всеки код се пита с кратко време.
 */
final class TillLiveStickerCodes {

    static final String PATH = "/api/inventory/markdowns/live-codes";
    /** През колко време се опреснява списъкът. */
    static final Duration REFRESH_EVERY = Duration.ofSeconds(60);
    /** Колко дълго след успешно опресняване се вярва на списъка. */
    static final Duration FRESH_FOR = Duration.ofSeconds(90);
    /** Време за питане по код, когато списъкът не е свеж. */
    static final Duration SHORT_TIMEOUT = Duration.ofMillis(1500);
    /** Време за самото опресняване. */
    static final Duration FETCH_TIMEOUT = Duration.ofSeconds(5);

    private static volatile TillLiveStickerCodes shared;

    /** Какво да направи сканерът с този код. */
    enum Route {
        /** Кодът е в свежия списък - питай сървъра. */
        ASK,
        /** Кодът не е в свежия списък - не питай. */
        SKIP,
        /** Няма свеж списък - питай сървъра с кратко време. */
        ASK_SHORT
    }

    /** Откъде се тегли списъкът. */
    @FunctionalInterface
    interface Source {
        MarkdownDtos.LiveCodes fetch();
    }

    private final Clock clock;
    /** Изпълнява опресняването веднага след добавен код. */
    private final Executor soon;
    private volatile Source source;
    /** API-то, от което се тегли списъкът. */
    private volatile ApiClient sourceApi;
    /** Кодовете от последното опресняване заедно с добавените тук. */
    private volatile Set<String> codes = Set.of();
    /** Кога е завършило последното успешно опресняване (по {@code clock}). */
    private volatile Instant fetchedAt;
    /**
     * Кодове, добавени тук, с момента на добавяне. Пазят се в списъка, докато опресняване, започнало
     * след добавянето им, не ги върне.
     */
    private final Map<String, Instant> madeHere = new HashMap<>();
    /** Кога е започнало последното приложено опресняване. */
    private Instant appliedStart;
    private ScheduledExecutorService timer;

    TillLiveStickerCodes(Clock clock, Executor soon) {
        this.clock = clock;
        this.soon = soon;
    }

    /** Общият списък; създава се при първото извикване. */
    static TillLiveStickerCodes shared() {
        TillLiveStickerCodes set = shared;
        if (set == null) {
            // Double-checked creation: the volatile field plus the lock make two threads share one
            // instance.
            synchronized (TillLiveStickerCodes.class) {
                if (shared == null) {
                    // The "soon" executor starts a new daemon thread for each task, so a refresh
                    // after added() does not wait for the timer.
                    shared = new TillLiveStickerCodes(Clock.systemUTC(), task -> {
                        Thread thread = new Thread(task, "live-sticker-codes-now");
                        thread.setDaemon(true);
                        thread.start();
                    });
                }
                set = shared;
            }
        }
        return set;
    }

    /** Заменя общия списък. */
    static void useShared(TillLiveStickerCodes set) {
        shared = set;
    }

    /** Време за питането по код. null оставя стандартното на API-то. */
    static Duration byCodeTimeout(Route route) {
        return route == Route.ASK_SHORT ? SHORT_TIMEOUT : null;
    }

    /** Дали статусът значи, че сървърът не поддържа списъка. */
    static boolean olderServer(int status) {
        return status == 404 || status == 403 || status == 405;
    }

    /** Какво да направи сканерът с кода. */
    Route route(String code) {
        Instant at = fetchedAt;
        // A list older than FRESH_FOR (90 s), or none at all, cannot rule a code out, so every
        // code is asked with the short timeout.
        if (at == null || Duration.between(at, clock.instant()).compareTo(FRESH_FOR) > 0) {
            return Route.ASK_SHORT;
        }
        // Only a fresh list may return SKIP; a code missing from it never reaches the server.
        return codes.contains(code) ? Route.ASK : Route.SKIP;
    }

    void use(Source from) {
        source = from;
    }

    /**
     * Закачва списъка за {@code api} и го опреснява веднага, после през {@link #REFRESH_EVERY}.
     * Таймерът се пуска само веднъж.
     */
    void start(ApiClient api) {
        // A new ApiClient replaces the source even when the timer is already running; the next
        // refresh uses it.
        if (api != sourceApi) {
            sourceApi = api;
            use(() -> api.get(PATH, MarkdownDtos.LiveCodes.class, FETCH_TIMEOUT));
        }
        // The lock ensures only one timer is created, even if start() is called again or from
        // several threads.
        synchronized (this) {
            if (timer != null) {
                return;
            }
            timer = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "live-sticker-codes");
                thread.setDaemon(true);
                return thread;
            });
        }
        // An initial delay of 0 fetches at once, then waits 60 s after each finished run; a slow
        // fetch delays the next one instead of overlapping it.
        timer.scheduleWithFixedDelay(this::refresh, 0, REFRESH_EVERY.toSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Тегли списъка наново.
     *
     * @return дали опресняването е успяло
     */
    boolean refresh() {
        Source from = source;
        if (from == null) {
            return false;
        }
        // The time is taken before the fetch; codes added during the fetch are newer and are kept.
        Instant started = clock.instant();
        try {
            MarkdownDtos.LiveCodes live = from.fetch();
            Set<String> fetched = new HashSet<>();
            if (live != null && live.codes() != null) {
                live.codes().stream().filter(code -> code != null && !code.isBlank()).forEach(fetched::add);
            }
            synchronized (this) {
                // По-ново опресняване вече е приложено - този по-стар отговор не го заменя.
                if (appliedStart != null && started.isBefore(appliedStart)) {
                    return true;
                }
                appliedStart = started;
                // Кодове, добавени преди началото на това теглене, вече трябва да са в отговора.
                madeHere.entrySet().removeIf(mark -> mark.getValue().isBefore(started));
                fetched.addAll(madeHere.keySet());
                codes = Set.copyOf(fetched);
                fetchedAt = clock.instant();
            }
            return true;
        } catch (ApiException failure) {
            // Only 404, 403 or 405 clear the list. Other failures keep the old list until it goes
            // stale after FRESH_FOR.
            if (olderServer(failure.statusCode())) {
                // Сървърът не поддържа списъка - без свеж списък всеки код се пита.
                synchronized (this) {
                    codes = Set.of();
                    fetchedAt = null;
                }
            }
            return false;
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /** Записва кода на току-що създаден стикер и веднага опреснява списъка. */
    void added(String code) {
        if (code == null || code.isBlank()) {
            return;
        }
        synchronized (this) {
            // The code is added to the live list at once, so a scan of the new sticker is never
            // skipped before the next refresh.
            madeHere.put(code, clock.instant());
            Set<String> more = new HashSet<>(codes);
            more.add(code);
            codes = Set.copyOf(more);
        }
        soon.execute(this::refresh);
    }
}
