/*
 * Shows a startup holding card: a heading and hint chosen by `firstStart`, a progress bar with its
 * percentage, a grid with one name/state row per service, a hidden stuck message with an exit
 * button, and the elapsed time. Each `show` call repaints everything from one snapshot, reusing
 * the row labels while the number of services stays the same. The window is refitted only when the
 * card's height can change, which happens when rows are rebuilt or when `showStuck` reveals its
 * two nodes. The accessors at the end report what is currently painted, not the snapshot itself.
 */
package bg.market.desktop.firststart;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/// The holding screen the till shows while its services start: a `.login-view` card with a progress
/// bar and one status line per service. [show] paints a [StartupSnapshot], [showStuck] reveals the
/// stuck message and the exit button.
public final class StartupProgressView extends StackPane {

    public static final String FIRST_TITLE = "Програмата се подготвя за първото пускане";
    public static final String AGAIN_TITLE = "Програмата се подготвя за работа";
    static final String FIRST_HINT =
            "Базата данни и услугите се вдигат. Това не е грешка - само изчакайте. Първото пускане"
            + " на нов компютър отнема до 10 минути; касата ще покаже входа сама.";
    static final String AGAIN_HINT =
            "Базата данни и услугите се вдигат. Това не е грешка - само изчакайте; касата ще покаже"
            + " входа сама.";

    private final String title;
    private final ProgressBar bar = new ProgressBar(0.0);
    private final Label percent = new Label("0 %");
    private final Label elapsed = new Label();
    private final GridPane rows = new GridPane();
    /**
     * Each entry is the {name, state} label pair for grid row i, in the same order as
     * `snapshot.parts()`.
     */
    private final List<Label[]> rowLabels = new ArrayList<>();
    public static final String STUCK_MESSAGE = "Услугите не тръгнаха за 3 минути";
    private final Label stuck = new Label(STUCK_MESSAGE);
    private final Button exit = new Button("Изход");
    /**
     * Holds the last `percentNow` passed to `show`, so it stays 0 until the first call.
     */
    private int shownPercent;

    public StartupProgressView(boolean firstStart) {
        getStyleClass().add("login-view");
        title = firstStart ? FIRST_TITLE : AGAIN_TITLE;

        Label heading = new Label(title);
        heading.getStyleClass().add("title-2");
        heading.setWrapText(true);

        Label hint = new Label(firstStart ? FIRST_HINT : AGAIN_HINT);
        hint.getStyleClass().add("text-muted");
        hint.setWrapText(true);

        bar.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(bar, Priority.ALWAYS);
        percent.getStyleClass().add("kpi");
        // A fixed minimum width keeps the bar from shifting as the text grows from "0 %" to "100
        // %".
        percent.setMinWidth(60);
        HBox line = new HBox(10, bar, percent);

        rows.setHgap(16);
        rows.setVgap(4);

        elapsed.getStyleClass().add("text-muted");

        stuck.getStyleClass().add("error-text");
        stuck.setWrapText(true);
        // Making the nodes both invisible and unmanaged means they take no layout space until
        // `showStuck`.
        hideStuck();

        VBox card = new VBox(12, heading, hint, line, rows, stuck, exit, elapsed);
        card.setPadding(new Insets(24));
        card.setPrefWidth(460);
        card.setMaxWidth(460);
        getChildren().add(card);
    }

    /// Paints a snapshot: the bar, the percentage, one state line per service and the elapsed time.
    public void show(StartupSnapshot snapshot, int percentNow, Duration took) {
        // Rows are rebuilt only when the part count differs, for example going from 3 parts to 4.
        // With an equal count, the old labels are reused and the loop below overwrites their text.
        boolean rowsChanged = rowLabels.size() != snapshot.parts().size();
        if (rowsChanged) {
            rows.getChildren().clear();
            rowLabels.clear();
            for (int i = 0; i < snapshot.parts().size(); i++) {
                Label name = new Label();
                Label state = new Label();
                rows.add(name, 0, i);
                rows.add(state, 1, i);
                rowLabels.add(new Label[] {name, state});
            }
        }
        for (int i = 0; i < snapshot.parts().size(); i++) {
            StartupPart part = snapshot.parts().get(i);
            Label[] row = rowLabels.get(i);
            row[0].setText(part.label());
            row[1].setText(part.state().label());
            // All three state classes are removed first, so a row that moves from STARTING to
            // READY does not keep `accent-text` next to `success-text`.
            row[1].getStyleClass().removeAll("text-muted", "accent-text", "success-text");
            // This switch expression must cover every `StartupState` constant, so adding a
            // constant will not compile until it gets a style here.
            row[1].getStyleClass().add(switch (part.state()) {
                case WAITING -> "text-muted";
                case STARTING -> "accent-text";
                case READY -> "success-text";
            });
        }
        shownPercent = percentNow;
        // `ProgressBar` expects a value from 0 to 1, so 42 becomes 0.42. The value is not clamped.
        bar.setProgress(percentNow / 100.0);
        percent.setText(percentNow + " %");
        long seconds = took.toSeconds();
        // Worked example: 135 s gives 135 / 60 = 2 minutes and 135 % 60 = 15 seconds.
        elapsed.setText("Изминаха " + (seconds / 60) + " мин " + (seconds % 60) + " с");
        // Text-only updates keep the card's size, so the window is resized only after the grid has
        // gained or lost rows.
        if (rowsChanged) {
            StartupWindowFit.refit(this);
        }
    }

    /// Shows the stuck message and the exit button, which then runs `onExit`.
    public void showStuck(Runnable onExit) {
        // This replaces any earlier handler, so after repeated calls only the last `onExit` runs.
        exit.setOnAction(e -> onExit.run());
        stuck.setVisible(true);
        stuck.setManaged(true);
        exit.setVisible(true);
        exit.setManaged(true);
        // Both nodes have just become managed and now take space, so the window must grow to show
        // them.
        StartupWindowFit.refit(this);
    }

    private void hideStuck() {
        stuck.setVisible(false);
        stuck.setManaged(false);
        exit.setVisible(false);
        exit.setManaged(false);
    }

    public String stuckMessage() {
        // Returns an empty string while the message is hidden, so callers can tell whether the
        // stuck state is showing.
        return stuck.isVisible() ? stuck.getText() : "";
    }

    public Button exitButton() {
        return exit;
    }

    public String title() {
        return title;
    }

    public int percent() {
        return shownPercent;
    }

    /**
     * Produces one "name - state" string per painted row, and an empty list before the first
     * `show`.
     */
    public List<String> rowTexts() {
        List<String> texts = new ArrayList<>();
        for (Label[] row : rowLabels) {
            texts.add(row[0].getText() + " - " + row[1].getText());
        }
        return texts;
    }
}
