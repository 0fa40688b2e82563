package bg.market.desktop.ui;

import bg.market.desktop.fiscal.FiscalSettings;

import java.util.OptionalLong;
import java.util.function.BiConsumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Ред за въвеждане на <b>последния УНП, отпечатан от старата програма</b> на апарата.
 * Записва се през {@code FiscalSettings.setOldProgramUnp(serial, …)} и, ако има,
 * в споделения {@code UnpFloors}.
 */
final class OldProgramUnpRow {
    private OldProgramUnpRow() {
    }

    /**
     * Строи реда с поле, бутон „Запази“ и пояснение; резултатът се подава на {@code status}.
     */
    static VBox build(String serial, FiscalSettings fiscalSettings, BiConsumer<String, Boolean> status) {
        Label prompt = new Label("Последен УНП от старата програма:");
        TextField field = new TextField();
        field.setPromptText("напр. 0001234 или целия УНП");
        field.setPrefWidth(230);
        // показва вече записания номер, ако има такъв
        OptionalLong kept = fiscalSettings.oldProgramUnp(serial);
        if (kept.isPresent()) {
            // Stored number is shown zero-padded to seven digits, e.g. 1234 as 0001234, the same
            // form the prompt asks for.
            field.setText(String.format("%07d", kept.getAsLong()));
        }
        Button save = new Button("Запази");
        save.setOnAction(e -> {
            String msg = save(field.getText(), serial, fiscalSettings);
            // The error flag depends on the message prefix, so the text returned by save for
            // invalid input must keep starting with "Невалиден".
            status.accept(msg, msg.startsWith("Невалиден"));
        });
        HBox row = new HBox(6, prompt, field, save);
        row.setAlignment(Pos.CENTER_LEFT);
        Label hint = new Label("Ако апаратът е печатал УНП с друга програма преди CTRL36 - "
                + "CTRL36 продължава след този номер.");
        hint.setWrapText(true);
        hint.getStyleClass().add("text-muted");
        return new VBox(2, row, hint);
    }

    /**
     * Проверява {@code typed} чрез {@code UnpFloors.parseTyped} и при успех го записва.
     * Връща съобщение за статуса; при грешка то започва с „Невалиден“.
     */
    static String save(String typed, String serial, FiscalSettings fiscalSettings) {
        OptionalLong last = UnpFloors.parseTyped(typed, serial);
        if (last.isEmpty()) {
            return "Невалиден номер - въведи последните 7 цифри на УНП (напр. 0001234) "
                    + "или целия УНП на този апарат.";
        }
        // Kept in the settings per device serial first; the shared UnpFloors, when present, is
        // updated as well so the new floor applies without a reload.
        fiscalSettings.setOldProgramUnp(serial, last.getAsLong());
        UnpFloors floors = UnpFloors.shared();
        // When no shared instance is set, only the settings are written.
        if (floors != null) {
            floors.typed(serial, last.getAsLong());
        }
        return "Запазено: следващият УНП на " + serial + " ще е след "
                + String.format("%07d", last.getAsLong()) + ".";
    }
}
