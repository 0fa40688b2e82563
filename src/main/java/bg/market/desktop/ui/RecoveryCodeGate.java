package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * Shows the backup recovery code when the agent reports that it is due, and
 * reports back once the user has confirmed it is stored safely.
 *
 * <p>The code is only displayed; the user can print it or save it to a file.
 */
public final class RecoveryCodeGate {

    private RecoveryCodeGate() { }

    /**
     * Asks the agent whether the recovery code is due and, if so, shows it.
     * Blocks until the dialog is closed, so it must not run on the FX thread.
     */
    public static void enforceIfDue(ApiClient api, Supplier<Window> owner) {
        // Any agent error, including a not-due answer, ends the check silently; the dialog is
        // never shown without a successful state reply.
        JsonNode state;
        try {
            state = api.agent("GET", "/agent/backup/code/state", null, 15);
        } catch (ApiException notDueYet) {
            return;
        }
        // A missing or non-boolean "shouldShow" counts as false, so only an explicit true opens
        // the dialog.
        if (!state.path("shouldShow").asBoolean(false)) return;

        String code;
        try {
            code = api.agent("GET", "/agent/backup/code", null, 15).path("code").asText();
        } catch (ApiException e) {
            return;
        }
        // A missing "code" field gives an empty string rather than null, so the blank check is
        // what stops an empty dialog.
        if (code == null || code.isBlank()) return;

        // The dialog must be built and shown on the FX thread, while this method waits on the
        // calling thread; join() blocks until the user closes it, which is why the caller must not
        // be the FX thread.
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Platform.runLater(() -> result.complete(showDialog(code, owner.get())));
        boolean confirmed = result.join();
        // "По-късно" or closing the window leaves the state unconfirmed, so the agent can report
        // the code as due again.
        if (!confirmed) return;
        try {
            api.agent("POST", "/agent/backup/code/confirm", null, 15);
        } catch (ApiException ignored) {
            // confirmation is best effort
        }
    }

    /** @return {@code true} if the user pressed "Продължи" with the box ticked, false otherwise. */
    private static boolean showDialog(String code, Window owner) {
        // Closing the window with no button gives an empty result, which counts as not confirmed.
        return buildDialog(code, owner).showAndWait().orElse(false);
    }

    static Dialog<Boolean> buildDialog(String code, Window owner) {
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle("Код за възстановяване на архива");
        dialog.setHeaderText("Запиши този код, преди да продължиш");
        if (owner != null) dialog.initOwner(owner);
        dialog.initModality(Modality.APPLICATION_MODAL);

        // Read-only but selectable, so the code can be copied.
        TextField codeField = new TextField(code);
        codeField.setEditable(false);
        codeField.setFont(Font.font("Consolas", 18));
        codeField.setPrefColumnCount(40);

        Label status = new Label();
        status.setWrapText(true);
        status.setMaxWidth(560);

        Button print = new Button("Печат");
        Button saveToFile = new Button("Запиши на флашка");
        print.setOnAction(e -> {
            if (printSheet(code, owner)) {
                status.setText("Изпратено към принтера.");
            }
        });
        saveToFile.setOnAction(e -> {
            Path saved = saveToFile(code, owner);
            if (saved != null) status.setText("Записано в " + saved + ".");
        });

        // Wraps the explanation at the dialog's width.
        TextFlow explanation = explanationFlow(560);

        CheckBox understood = new CheckBox(
                "Записах го на сигурно място");

        VBox body = new VBox(10,
                codeField,
                new HBox(10, print, saveToFile),
                status,
                explanation,
                understood);
        body.setPadding(new Insets(12));
        dialog.getDialogPane().setContent(body);

        ButtonType go = new ButtonType("Продължи", ButtonBar.ButtonData.OK_DONE);
        ButtonType later = new ButtonType("По-късно", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(go, later);

        // "Продължи" stays disabled until the box is ticked.
        Button goButton = (Button) dialog.getDialogPane().lookupButton(go);
        // The binding disables the button, but the result converter checks the box again, so the
        // result is true only for "Продължи" with the box ticked.
        goButton.disableProperty().bind(understood.selectedProperty().not());

        dialog.setResultConverter(b -> b == go && understood.isSelected());
        return dialog;
    }

    private static TextFlow explanationFlow(double wrapWidth) {
        Text text = new Text(explanation());
        TextFlow flow = new TextFlow(text);
        flow.setMaxWidth(wrapWidth);
        flow.setPrefWidth(wrapWidth);
        return flow;
    }

    /** What the code is for and where it should be kept. */
    static String explanation() {
        return "С този код се отварят архивите на тази каса на нов компютър, ако този "
                + "се повреди или бъде откраднат. Без него - не, дори от доставчика: "
                + "сървърът пази само криптирани файлове. Пази го на хартия или на "
                + "флашка, извън магазина - не по имейл или чат.\n\n"
                + "Архивите на тази каса се правят във всяко издание. На сървъра на доставчика "
                + "(за да се вземат от съвсем нов компютър) се пазят само при платен "
                + "абонамент.";
    }

    /** Text written to the file saved by the user. */
    static String fileContent(String code) {
        // The saved file repeats the explanation so the code stays understandable away from the
        // program.
        return "Код за възстановяване на архива на CTRL36\n\n"
                + code + "\n\n"
                + explanation() + "\n";
    }

    /** @return the saved path, or null when nothing was chosen or writing failed. */
    private static Path saveToFile(String code, Window owner) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Запис на кода за възстановяване");
        chooser.setInitialFileName("CTRL36-kod-za-vazstanovyavane.txt");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Текстов файл", "*.txt"));
        File file = chooser.showSaveDialog(owner);
        // A cancelled chooser returns null; nothing is written and the status text keeps its
        // previous value.
        if (file == null) return null;
        try {
            Files.writeString(file.toPath(), fileContent(code), StandardCharsets.UTF_8);
        } catch (IOException e) {
            new Alert(Alert.AlertType.ERROR,
                    "Файлът не може да се запише: " + e.getMessage()).showAndWait();
            return null;
        }
        // The warning comes after a successful write, so the file stays where the user put it.
        if (onThisComputer(file.toPath())) {
            new Alert(Alert.AlertType.WARNING,
                    "Този файл е на същия компютър - при загуба на компютъра "
                            + "ще се загуби и той. Избери флашка.").showAndWait();
        }
        return file.toPath();
    }

    /** True when both paths share the same file-system root, e.g. the same drive letter. */
    static boolean onThisComputer(Path chosen, Path here) {
        // A relative path is resolved against the working directory first, so it always gets that
        // directory's root.
        Path chosenRoot = chosen.toAbsolutePath().getRoot();
        Path thisRoot = here.toAbsolutePath().getRoot();
        // A path without a root never counts as local. On systems with a single root such as "/",
        // every absolute path matches.
        return chosenRoot != null && chosenRoot.equals(thisRoot);
    }

    private static boolean onThisComputer(Path chosen) {
        // The working directory's drive stands in for "this computer".
        return onThisComputer(chosen, Path.of(System.getProperty("user.dir")));
    }

    private static boolean printSheet(String code, Window owner) {
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job == null) {
            new Alert(Alert.AlertType.ERROR, "Няма наличен принтер на тази машина.")
                    .showAndWait();
            return false;
        }
        // Cancelling the print dialog is not an error, so no alert is shown.
        if (!job.showPrintDialog(owner)) return false;
        // Sized to the job's printable area so the text is not clipped.
        PageLayout layout = job.getJobSettings().getPageLayout();
        VBox sheet = sheetNode(code, layout.getPrintableWidth(), layout.getPrintableHeight());
        // endJob runs only when printPage succeeded; any failure cancels the job so it is not left
        // open.
        boolean printed = job.printPage(layout, sheet) && job.endJob();
        if (!printed) job.cancelJob();
        return printed;
    }

    /** The printed sheet: title, code and explanation. */
    static VBox sheetNode(String code, double width, double height) {
        Label heading = new Label("Код за възстановяване на архива на CTRL36");
        heading.setFont(Font.font("Arial", FontWeight.BOLD, 20));
        heading.setWrapText(true);
        // 40 leaves room for the sheet's 24px padding on each side. For example, a 500pt printable
        // width gives 460 for the text.
        heading.setMaxWidth(width - 40);
        Label codeLine = new Label(code);
        codeLine.setFont(Font.font("Consolas", 22));
        TextFlow description = explanationFlow(width - 40);

        VBox sheet = new VBox(18, heading, codeLine, description);
        sheet.setPadding(new Insets(24));
        sheet.setPrefSize(width, height);
        return sheet;
    }
}
