/*
 * Builds the settings block that turns the fiscal exchange log on or off: a heading, a checkbox
 * that starts from traceSwitch.markerSet(), and a hint naming the log file. The checkbox handler
 * is the only place that changes the switch, and it reports each outcome through say, whose flag
 * is true for the failure message and false otherwise.
 */
package bg.market.desktop.ui;

import bg.market.desktop.fiscal.FiscalTraceSwitch;
import bg.market.desktop.ui.looks.UiKey;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/** The switch of the fiscal exchange log on this computer, in the fiscal-device settings. */
final class FiscalTraceSection {

    private FiscalTraceSection() {}

    /**
     * @param layoutOnly while this is true the switch changes nothing
     */
    static VBox build(FiscalTraceSwitch traceSwitch, BiConsumer<String, Boolean> say, BooleanSupplier layoutOnly) {
        Label heading = new Label("Дневник на обмена с апарата");
        heading.getStyleClass().add("title-4");
        CheckBox on = new CheckBox("Записвай всичко, което касата праща на апарата и което той отговаря");
        on.setSelected(traceSwitch.markerSet());
        on.setOnAction(e -> {
            // While layoutOnly holds, the click is undone by reading the marker again, so the box
            // never drifts from the real state.
            if (layoutOnly.getAsBoolean()) {
                on.setSelected(traceSwitch.markerSet());
                return;
            }
            boolean wanted = on.isSelected();
            // When setOn returns false, the box is flipped back so it still shows the state that
            // did not change.
            if (!traceSwitch.setOn(wanted)) {
                on.setSelected(!wanted);
                say.accept("Дневникът не може да се " + (wanted ? "включи" : "изключи") + " в " + traceSwitch.folder(), true);
                return;
            }
            say.accept(wanted ? "Дневникът се пише в " + traceSwitch.log() : "Дневникът е изключен.", false);
        });
        Label hint = new Label("Паролите не се записват. Дневникът се пише и докато помощта е отворена, и спира сам при "
                + "20 MB. Файл: " + traceSwitch.log());
        hint.setWrapText(true);
        hint.getStyleClass().add("text-muted");
        UiKey.mark(hint, "fiscal.trace");
        return new VBox(6, heading, on, hint);
    }
}
