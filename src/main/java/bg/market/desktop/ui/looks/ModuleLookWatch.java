/*
 * Polls the look store at a fixed delay on a timer thread and hands each non-empty refresh result
 * to a screen executor. On that executor it records the replacement notices and passes the set of
 * changed modules to every registered listener. Once a refresh fails in a way
 * ModuleLookStore.oldService recognises, every later round stops without calling the store.
 * dispose stops the timer, and any result already queued for the screen is then dropped.
 */
package bg.market.desktop.ui.looks;

import bg.market.desktop.ShellModules;

import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;

public final class ModuleLookWatch {

    /**
     * Delay measured from the end of one round to the start of the next, because start uses
     * scheduleWithFixedDelay.
     */
    public static final Duration EVERY = Duration.ofSeconds(60);

    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private final ModuleLookStore store;
    private final ScheduledExecutorService timer;
    private final Executor screen;

    /**
     * Copy-on-write lets a listener add or remove listeners while being notified without
     * disturbing the loop in round.
     */
    private final List<Consumer<Set<String>>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Changed only inside the task round queues on the screen executor; notices() returns a
     * snapshot copy.
     */
    private final List<ModuleLookRepository.Replaced> notices = new ArrayList<>();

    private volatile boolean disposed;

    /**
     * Set once when the server looks too old and never cleared, so polling stays off for the life
     * of this object.
     */
    private volatile boolean oldService;

    public ModuleLookWatch(ModuleLookStore store, ScheduledExecutorService timer, Executor screen) {
        this.store = store;
        this.timer = timer;
        this.screen = screen;
    }

    public static ModuleLookWatch onThisTill(ModuleLookStore store) {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "module-looks");
            thread.setDaemon(true);
            return thread;
        });
        return new ModuleLookWatch(store, timer, Platform::runLater);
    }

    public ModuleLookStore store() {
        return store;
    }

    public void start() {
        if (disposed) {
            return;
        }
        // The first round runs right away, then every EVERY after each round ends.
        timer.scheduleWithFixedDelay(this::round, 0, EVERY.toMillis(), TimeUnit.MILLISECONDS);
    }

    public void roundNow() {
        if (disposed) {
            return;
        }
        // With the single-thread timer from onThisTill, this extra round queues behind any round
        // already running instead of overlapping it.
        timer.execute(this::round);
    }

    public void onChange(Consumer<Set<String>> listener) {
        listeners.add(listener);
    }

    public void offChange(Consumer<Set<String>> listener) {
        listeners.remove(listener);
    }

    public List<ModuleLookRepository.Replaced> notices() {
        return List.copyOf(notices);
    }

    public boolean oldService() {
        return oldService;
    }

    void round() {
        if (disposed || oldService) {
            return;
        }
        ModuleLookRepository.Refreshed refreshed;
        try {
            refreshed = store.refresh();
        } catch (Exception e) {
            if (ModuleLookStore.oldService(e)) {
                oldService = true;
            }
            return;
        }
        if (refreshed.isEmpty()) {
            return;
        }
        screen.execute(() -> {
            // Checked again because dispose may run after the task was queued but before the
            // screen executor runs it.
            if (disposed) {
                return;
            }
            // Notices are kept even when no module changed; listeners are called only for a
            // non-empty changed set.
            notices.addAll(refreshed.replaced());
            if (refreshed.changed().isEmpty()) {
                return;
            }
            for (Consumer<Set<String>> listener : listeners) {
                listener.accept(refreshed.changed());
            }
        });
    }

    public void dispose() {
        disposed = true;
        timer.shutdownNow();
    }

    public boolean disposed() {
        return disposed;
    }

    /**
     * Builds a one-line notice: a blank till name becomes "друга каса", and the user name appears
     * only inside the parentheses, so with at null it is left out even when set; the time is
     * formatted in the system zone as dd.MM.yyyy HH:mm.
     */
    public static String describe(ModuleLookRepository.Replaced replaced) {
        String on = replaced.on() == null || replaced.on().isBlank()
                ? "друга каса"
                : "каса „" + replaced.on() + "“";
        String by = replaced.by() == null || replaced.by().isBlank()
                ? ""
                : ", " + replaced.by();
        String at = replaced.at() == null ? ""
                : " (" + WHEN.format(replaced.at().atZone(ZoneId.systemDefault())) + by + ")";
        return "Промените по " + ShellModules.shortTitle(replaced.module())
                + " от тази каса бяха заменени с тези от " + on + at + ".";
    }
}
