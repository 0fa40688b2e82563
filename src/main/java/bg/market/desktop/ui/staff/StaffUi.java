/*
 * Provides shared helpers for the staff panels, built around an API client and a status callback.
 * `call` runs a backend supplier on a daemon thread and uses `Platform.runLater` to return either
 * the result or an error message to the FX thread. `openPdf` builds on `call` to fetch bytes,
 * write them to a temporary file and open it in the system viewer. Static helpers format dates,
 * times and minute counts, parse typed times, and caption absence kinds.
 */
package bg.market.desktop.ui.staff;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;

import com.fasterxml.jackson.databind.JavaType;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * Small plumbing shared by the staff panels: the async call wrapper, JSON type helpers,
 * PDF opening, and the Bulgarian captions for absence kinds.
 */
final class StaffUi {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * These are the codes `letter` and `kindName` translate; `kindName` also captions ABSENT,
     * which is not in this list.
     */
    static final List<String> KINDS = List.of("PAID", "UNPAID", "SICK", "PARENTAL", "TRAINING", "OTHER");

    final ApiClient api;
    /**
     * Takes a message and an error flag: true for failures, false for progress and completion
     * notes.
     */
    final BiConsumer<String, Boolean> status;

    StaffUi(ApiClient api, BiConsumer<String, Boolean> status) {
        this.api = api;
        this.status = status;
    }

    /** Runs a backend call off the FX thread and hands the result back on it. */
    <T> void call(Supplier<T> backend, Consumer<T> onSuccess) {
        Thread worker = new Thread(() -> {
            try {
                T result = backend.get();
                // `onSuccess` runs on the FX thread, so it may update controls.
                Platform.runLater(() -> onSuccess.accept(result));
            } catch (ApiException e) {
                // `ApiException` is caught first, so its message is shown without the generic
                // prefix added below.
                Platform.runLater(() -> status.accept(e.getMessage(), true));
            } catch (RuntimeException e) {
                Platform.runLater(() -> status.accept("Неочаквана грешка: " + e, true));
            }
        }, "staff-api-call");
        // As a daemon thread, a pending call does not keep the application alive on exit.
        worker.setDaemon(true);
        worker.start();
    }

    <T> JavaType listOf(Class<T> item) {
        // Gives Jackson the element type of a list, e.g. List of `item`, which a plain `Class`
        // cannot express.
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, item);
    }

    /** Fetches a PDF and opens it in the OS viewer. */
    void openPdf(String path, String fileName, String done) {
        status.accept("Подготвяне на документа…", false);
        call(() -> {
            // This runs outside the try, so a fetch failure reaches `call` as the client's own
            // exception rather than the wrapped one below.
            byte[] bytes = api.getBytes(path);
            try {
                SimulationGuard.checkFile();
                Path file = Files.createTempFile(fileName + "-", ".pdf");
                Files.write(file, bytes);
                // The temporary file is removed only when the JVM exits, so the viewer can still
                // read it meanwhile.
                file.toFile().deleteOnExit();
                Desktop.getDesktop().open(file.toFile());
                return file;
            } catch (Exception e) {
                throw new ApiException("Документът не може да се отвори: " + e.getMessage(), 0);
            }
        }, file -> status.accept(done, false));
    }

    /** One letter per absence kind. */
    static String letter(String kind) {
        // Null becomes an empty string so the switch does not throw; unknown codes fall to the
        // default letter.
        return switch (kind == null ? "" : kind) {
            case "PAID" -> "О";
            case "UNPAID" -> "Н";
            case "SICK" -> "Б";
            case "PARENTAL" -> "М";
            case "TRAINING" -> "С";
            case "OTHER" -> "Д";
            default -> "Х";
        };
    }

    static String kindName(String kind) {
        return switch (kind == null ? "" : kind) {
            case "PAID" -> "Платен годишен";
            case "UNPAID" -> "Неплатен";
            case "SICK" -> "Болничен";
            case "PARENTAL" -> "Майчинство / бащинство";
            case "TRAINING" -> "Обучение / служебен";
            case "OTHER" -> "Друг";
            case "ABSENT" -> "Отсъства";
            // Unknown codes are returned as they are; null yields the text "null".
            default -> String.valueOf(kind);
        };
    }

    static String day(LocalDate day) {
        return day == null ? "" : DAY.format(day);
    }

    static String time(LocalTime time) {
        // Seconds are dropped: 7:05:59 is shown as "07:05".
        return time == null ? "" : String.format("%02d:%02d", time.getHour(), time.getMinute());
    }

    /**
     * Parses a wall-clock time the way a person types it: {@code 7}, {@code 7:00},
     * {@code 07.00}, {@code 19:30}. Empty input is "not given" (null), never an error.
     */
    static LocalTime parseTime(String text) {
        if (text == null || text.isBlank()) return null;
        // A dot is treated as a colon, so "07.30" is read as "07:30".
        String t = text.trim().replace('.', ':');
        try {
            String[] parts = t.split(":");
            int h = Integer.parseInt(parts[0]);
            // A bare hour such as "7" means 7:00; an out-of-range value such as 25 throws inside
            // the try and becomes the readable message below.
            int m = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            // 24:00 is read as midnight.
            return LocalTime.of(h == 24 ? 0 : h, m);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Часът е като 07:00 или 19:30, не „" + text.trim() + "“.");
        }
    }

    static String hours(long minutes) {
        // For example, 120 minutes gives "2" and 90 minutes gives "1:30".
        return minutes % 60 == 0 ? String.valueOf(minutes / 60)
                : (minutes / 60) + ":" + String.format("%02d", minutes % 60);
    }
}
