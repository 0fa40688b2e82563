package bg.market.desktop.wms;

import bg.market.desktop.ui.StatusBanner;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * Пуска мрежовите извиквания на WMS на отделна нишка и връща резултата
 * на JavaFX нишката.
 *
 * <p>При успех редът за състояние се изчиства. При неуспех в него се
 * показва съобщението на изключението.
 */
public final class WmsAsync {

    private WmsAsync() {
    }

    /**
     * Пуска {@code call} на отделна нишка и връща управлението веднага.
     *
     * @param onDone получава резултата на FX нишката
     */
    public static <T> void run(StatusBanner banner, String progress,
                               Supplier<T> call, Consumer<T> onDone) {
        // A null progress leaves whatever the banner already shows until the call ends.
        if (progress != null) {
            banner.progress(progress);
        }
        // Only RuntimeException is caught; an Error thrown by the call ends the thread and the
        // banner is never updated.
        Thread worker = new Thread(() -> {
            try {
                T result = call.get();
                Platform.runLater(() -> {
                    banner.clear();
                    onDone.accept(result);
                });
            } catch (RuntimeException e) {
                // A blank or missing message falls back to toString, so the banner always gets the
                // exception type at least.
                String words = e.getMessage() != null && !e.getMessage().isBlank()
                        ? e.getMessage() : e.toString();
                Platform.runLater(() -> banner.error(words));
            }
        }, "wms-office");
        // Daemon, so an unfinished call never keeps the application from exiting.
        worker.setDaemon(true);
        worker.start();
    }
}
