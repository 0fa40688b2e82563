/*
 * Panel offered when the till cannot set up its fiscal device by itself. It lets the user send a
 * help request and shows the request's progress. offeredFor builds the panel only when
 * HelpRequest.offered accepts the last setup outcome, and returns null otherwise. The panel
 * listens to the request only while it sits in a window, and each change is redrawn on the FX
 * thread through showState.
 */
package bg.market.desktop.ui;

import bg.market.desktop.fiscal.DeviceSetup;
import bg.market.desktop.fiscal.FiscalDeviceInfo;
import bg.market.desktop.fiscal.HelpRequest;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Панел за повикване на помощ, когато касата не успее да настрои апарата сама.
 */
final class HelpRequestPane extends VBox {

    static final String TEXT = "Касата не успя да настрои апарата сама. Натисни „Повикай "
            + "помощ“ - заявката с данните за апарата стига до разработчика.";
    static final String BUTTON = "Повикай помощ";

    private final HelpRequest help;
    private final Label state = new Label();
    /**
     * Request listeners may fire on any thread, so the refresh is posted to the FX thread.
     */
    private final Runnable follow = () -> Platform.runLater(this::showState);

    /** Панелът или null, ако помощ не се предлага. */
    static HelpRequestPane offeredFor(
            DeviceSetup setup, FiscalDeviceInfo active, BooleanSupplier simulated) {
        DeviceSetup.Outcome last = setup.lastOutcome();
        return HelpRequest.offered(last, setup.running(), active)
                ? new HelpRequestPane(
                        HelpRequest.tills(setup), setup::lastOutcome, setup::lastReport, simulated)
                : null;
    }

    HelpRequestPane(HelpRequest help, Supplier<DeviceSetup.Outcome> last,
            Supplier<Map<String, Object>> report, BooleanSupplier simulated) {
        super(6);
        this.help = help;
        Label text = new Label(TEXT);
        text.setWrapText(true);
        Button call = new Button(BUTTON);
        call.getStyleClass().add("accent");
        call.setOnAction(e -> {
            // In simulated mode the button does nothing.
            if (simulated.getAsBoolean()) {
                return;
            }
            help.askLater(last.get(), report.get());
        });
        state.setWrapText(true);
        state.getStyleClass().add("text-muted");
        getChildren().addAll(text, call, state, HelpAllowDialog.button());
        showState();
        // Следи заявката само докато панелът е в прозорец.
        window.addListener((obs, was, now) -> {
            if (now == null) {
                help.removeListener(follow);
                following = false;
            } else if (!following) {
                following = true;
                help.addListener(follow);
                showState();
            }
        });
    }

    /**
     * Null while the panel has no scene or its scene has no window.
     */
    private final ObservableValue<Window> window = sceneProperty().flatMap(Scene::windowProperty);
    private boolean following;

    private void showState() {
        String words = switch (help.state()) {
            case NONE -> "";
            case SENDING -> "Заявката се изпраща…";
            case WAITING -> "Сървърът на разработчика не отговори - касата ще опита пак след минута.";
            case SENT -> "Заявката е изпратена на разработчика.";
            case STOPPED -> "Сървърът на разработчика не прие заявката цял час - натисни "
                    + "„Повикай помощ“ пак по-късно.";
        };
        state.setText(words);
        // An empty text (the NONE state) hides the label and removes it from layout.
        state.setVisible(!words.isEmpty());
        state.setManaged(!words.isEmpty());
    }
}
