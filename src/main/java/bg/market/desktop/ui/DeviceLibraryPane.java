/*
 * Builds the Devices-screen panel that lists fiscal printer models fetched from the agent and
 * shows a detail text for the selected model. The panel holds a refresh button, a status label, a
 * list and a detail label. The refresh action runs load on a daemon thread and hands the result
 * back through Platform.runLater, which replaces the list items, placeholder and status text.
 * Selecting a model renders describe into the detail label, and each successful load selects the
 * first model so its details appear without a click.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.fiscal.DeviceLibrary;
import bg.market.desktop.ui.looks.UiKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The read-only device library view of the Devices screen: the fiscal printer
 * models the tills have connected to, with each model's connection ways.
 *
 * <p>The roster fills by itself from real till-to-device connections, so it
 * stays empty until a till is paired with a device.
 */
final class DeviceLibraryPane {

    /**
     * Holds only static members, so no instances are made.
     */
    private DeviceLibraryPane() {
    }

    /** Fetches the model roster; an absent answer gives an empty list. */
    static List<DeviceLibrary.Model> load(ApiClient api) {
        var body = api.agent("POST", "/agent/devices/library", Map.of(), 25);
        // A null body becomes an empty List.of(); otherwise the parsed models are copied into an
        // ArrayList.
        return body == null ? List.of() : new ArrayList<>(
                DeviceLibrary.parseModels(body.path("models")));
    }

    /**
     * Each call builds its own controls and starts the first load at once, so every returned panel
     * fetches independently.
     */
    static VBox pane(ApiClient api) {
        var state = new Label("""
                Библиотеката на фискалните устройства се пълни сама - от всяко истинско свързване на каса с апарат.
                """.strip());
        state.setWrapText(true);
        state.getStyleClass().add("text-muted");

        var list = new ListView<DeviceLibrary.Model>();
        list.setPrefHeight(300);
        VBox.setVgrow(list, Priority.ALWAYS);
        // Shown until the first result or error replaces the placeholder.
        list.setPlaceholder(new Label("Зареждане..."));
        list.setCellFactory(v -> new ListCell<>() {
            @Override protected void updateItem(DeviceLibrary.Model m, boolean empty) {
                // Reused cells must clear their text when empty, or a cell would keep a previous
                // model's summary; counts of exactly 1 take the singular, so paired 3 and working
                // 1 read "3 каси" and "1 каса".
                super.updateItem(m, empty);
                // Single-line summary; the procedure is the selection detail.
                setText(empty || m == null ? null
                        : m.name() + "   ·   свързан в " + m.paired()
                        + (m.paired() == 1 ? " каса" : " каси")
                        + "   ·   работи в " + m.working()
                        + (m.working() == 1 ? " каса" : " каси"));
            }
        });
        var details = new Label();
        details.setWrapText(true);
        details.setMinHeight(110);
        UiKey.mark(details, "libraries.device-details");
        // Replacing the items clears the selection and the listener gets null, which blanks the
        // details until a model is selected again.
        list.getSelectionModel().selectedItemProperty()
                .addListener((o, was, m) -> details.setText(
                        m == null ? "" : describe(m)));

        var refresh = new Button("Обнови");
        // Disables the button while a load runs so a second click cannot start an overlapping
        // thread; every outcome branch enables it again.
        Runnable go = () -> {
            state.setText("Зареждане...");
            refresh.setDisable(true);
            // The network call stays off the JavaFX thread, and controls are only touched inside
            // runLater.
            var t = new Thread(() -> {
                try {
                    var models = load(api);
                    Platform.runLater(() -> {
                        refresh.setDisable(false);
                        list.setItems(FXCollections.observableArrayList(models));
                        // Replace the loading placeholder so an empty roster
                        // shows a real message instead of "Зареждане...".
                        list.setPlaceholder(new Label("""
                                В библиотеката още няма апарати - появяват се, щом каса се свърже с апарат.\
                                """.strip()));
                        // Only a count of exactly 1 takes "модел."; 0 or 5 read "0 модела." and "5
                        // модела.".
                        state.setText(models.size()
                                + (models.size() == 1 ? " модел." : " модела.")
                                + " Каса с такъв апарат опитва първо тези начини и показва какво може моделът.");
                        // Selecting the first model fills the details at once; an empty roster
                        // leaves them blank.
                        if (!models.isEmpty()) list.getSelectionModel().select(0);
                    });
                } catch (ApiException e) {
                    // An API error shows its own message, while the fallback branch below adds a
                    // fixed prefix for any other runtime failure.
                    Platform.runLater(() -> {
                        refresh.setDisable(false);
                        list.setPlaceholder(new Label("Библиотеката не може да се зареди."));
                        state.setText("⚠ " + e.getMessage());
                    });
                } catch (RuntimeException e) {
                    Platform.runLater(() -> {
                        refresh.setDisable(false);
                        list.setPlaceholder(new Label("Библиотеката не може да се зареди."));
                        state.setText("⚠ Библиотеката не може да се зареди: " + e.getMessage());
                    });
                }
            }, "device-library");
            // As a daemon, a load still in flight does not keep the application running on exit.
            t.setDaemon(true);
            t.start();
        };
        refresh.setOnAction(e -> go.run());
        go.run();

        var top = new HBox(8, refresh);
        var box = new VBox(8, top, state, list, details);
        box.setPadding(new Insets(4, 0, 0, 0));
        return box;
    }

    /** Multi-line description of a model: pairing counts, connection ways, firmware and features. */
    static String describe(DeviceLibrary.Model m) {
        // Each connection way becomes one bullet line: SERIAL gives protocol, baud rate, the USB
        // id or a COM port and a non-blank driver; HTTP and every other kind add the TCP port only
        // when present, e.g. a way of kind "TCP" reads "<protocol> по мрежата, порт <port>".
        var sb = new StringBuilder(m.name());
        sb.append("\nСвързан в ").append(m.paired())
                .append(m.paired() == 1 ? " каса" : " каси")
                .append(", работи (издаден фискален бон) в ").append(m.working())
                .append(m.working() == 1 ? " каса." : " каси.");
        sb.append("\nКак се свързва:");
        for (var w : m.ways()) {
            var line = switch (w.kind()) {
                case "SERIAL" -> w.protocol() + " @ " + w.baudRate() + " bps"
                        + (w.vidPid() == null ? ", COM порт" : ", USB " + w.vidPid())
                        + (w.service() == null || w.service().isBlank()
                        ? "" : ", драйвер " + w.service());
                case "HTTP" -> w.protocol() + " през програмата на производителя"
                        + (w.tcpPort() == null ? "" : ", порт " + w.tcpPort());
                default -> w.protocol() + " по мрежата"
                        + (w.tcpPort() == null ? "" : ", порт " + w.tcpPort());
            };
            sb.append("\n  • ").append(line)
                    .append("   (").append(w.paired())
                    .append(w.paired() == 1 ? " каса)" : " каси)");
        }
        // An empty firmware list omits the versions line.
        if (!m.firmware().isEmpty()) {
            sb.append("\nВерсии: ").append(String.join(", ", m.firmware()));
        }
        var features = DeviceLibrary.featureWords(m.features());
        // Blank feature words are replaced by the pending-confirmation message rather than an
        // empty line.
        sb.append("\nКакво може: ").append(features.isBlank()
                ? "ще се покаже, щом поне 2 каси го потвърдят или доставчикът го одобри."
                : features + ".");
        if (!m.note().isBlank()) {
            sb.append("\nБележка: ").append(m.note());
        }
        return sb.toString();
    }
}
