package bg.market.desktop.ui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * Runs a server call off the FX thread and hands the outcome back on it.
 * Errors are handed back as plain text.
 */
final class Background {

    private Background() {}

    /**
     * Runs {@code call} off the FX thread, then hands the result back to {@code onSuccess}
     * on it. A runtime failure - in the call or while painting - lands in {@code onError}.
     */
    static <T> void run(Supplier<T> call, Consumer<T> onSuccess, Consumer<String> onError) {
        Thread worker = new Thread(() -> {
            try {
                T result = call.get();
                // The result is handed to the FX thread; a failure while showing it is caught
                // there, because it can no longer reach the outer catch.
                Platform.runLater(() -> {
                    try {
                        onSuccess.accept(result);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        onError.accept("Грешка при показване: " + e.getMessage());
                    }
                });
            } catch (RuntimeException e) {
                // Some exceptions carry no message; toString() at least gives the exception class.
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                Platform.runLater(() -> onError.accept(message));
            }
        }, "background-call");
        // A daemon worker never keeps the application alive after the window closes.
        worker.setDaemon(true);
        worker.start();
    }
}
