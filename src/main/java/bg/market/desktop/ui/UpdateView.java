package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Update screen:
 * <ul>
 *   <li><b>every till</b> - the current version, one button to look for a new
 *       one, one button to install a validated one;
 *   <li><b>this computer only</b> (shown just where a release key exists) - the
 *       form that ships a version: it signs it and uploads it to the server,
 *       which the tills then collect.
 * </ul>
 */
public class UpdateView extends BorderPane implements ModuleSection {

    /** The release signing key on this machine; the shipping card appears only
     *  where this file exists. */
    static final Path RELEASE_KEY = Path.of(System.getProperty("user.home"),
            ".market-vendor", "release-signing-private.pem");

    /** The explanation shown under the shipping form. */
    static final String VENDOR_CARD_TEXT =
            "Ключът за подписване е на тази машина и никъде другаде, затова само оттук може "
                    + "да се пуска версия. „Прати ъпдейт“ сглобява текущия код, проверява го на пробна "
                    + "каса, подписва го и го качва на сървъра. Първо го получават магазините от ранния "
                    + "списък на таблото, останалите - след 48 часа или с „Към всички“.";

    /** How a line of the release script starts when it refused to ship; the rest
     *  of the line is the reason. */
    static final String REFUSAL_PREFIX = "ОТКАЗ:";

    private final ApiClient api;

    // the till's own version
    private final Label versionLine = new Label();
    private final Label notesLine = new Label();
    private final StatusBanner banner = new StatusBanner();
    private final Button installButton = new Button("Обнови сега");

    // the vendor's shipping form
    private final TextField versionField = new TextField();
    private final TextField notesField = new TextField();
    private final Button sendButton = new Button("Прати ъпдейт");
    private final TextArea sendLog = new TextArea();

    /** While this tab is on screen the agent's status is read again every few
     *  seconds, so a freshly found update shows up without pressing anything;
     *  it stops when the tab is left. */
    private final PauseTransition refreshTimer = new PauseTransition(Duration.seconds(6));
    private final WhileShown polling = new WhileShown(
            this::refresh, refreshTimer::playFromStart, refreshTimer::stop);

    private JsonNode last;
    private boolean running;

    public UpdateView(ApiClient api) {
        this.api = api;

        versionLine.getStyleClass().add("kpi");
        versionLine.setWrapText(true);
        notesLine.setWrapText(true);
        notesLine.getStyleClass().add("text-muted");

        Button check = new Button("Провери за нова версия");
        check.setOnAction(e -> call("POST", "/agent/update/check", Map.of(), 300, s -> {
            refresh();
            say(UpdateCardText.checkAnswer(s), s.hasNonNull("lastError"));
        }));

        installButton.setDisable(true);
        installButton.getStyleClass().add("accent");
        installButton.setOnAction(e -> install());

        VBox shop = new VBox(8,
                heading("Версия на касата"),
                versionLine,
                notesLine,
                new HBox(8, check, installButton),
                muted("Новата версия се сваля сама и се приема само ако е подписана от доставчика. "
                        + "Инсталира се сама, когато никой не продава, или веднага с бутона; "
                        + "ако не тръгне, касата се връща на предишната. Кога и до кога да се отложи - "
                        + "в Лиценз и сървър → Обновления."));
        shop.getStyleClass().add("card");
        shop.setPadding(new Insets(10));

        var center = new VBox(10, shop);
        if (Files.isRegularFile(RELEASE_KEY)) {
            center.getChildren().add(vendorCard());
        }
        setCenter(center);

        refresh();
        // Each run re-arms the timer only while the tab is shown; after hidden() the chain ends on
        // the next finish.
        refreshTimer.setOnFinished(e -> {
            if (polling.isShown()) {
                refresh();
                refreshTimer.playFromStart();
            }
        });
        // Leaving the scene counts as hidden, so polling stops even without onSectionHidden.
        sceneProperty().addListener((o, old, scene) -> {
            if (scene == null) {
                polling.hidden();
            }
        });
    }

    @Override
    public StatusBanner sectionBanner() {
        return banner;
    }

    @Override
    public void onSectionShown() {
        polling.shown();
    }

    @Override
    public void onSectionHidden() {
        polling.hidden();
    }

    private void refresh() {
        call("GET", "/agent/status", null, 10, s -> {
            last = s;
            var u = s.path("update");
            versionLine.setText(UpdateCardText.versionLine(s));

            String notes = u.path("notes").asText("");
            notesLine.setText(notes.isBlank() ? "" : "Какво ново: " + notes);
            notesLine.setVisible(!notes.isBlank());
            notesLine.setManaged(!notes.isBlank());

            // without a canInstall flag, a prepared package counts as installable
            boolean canInstall = u.has("canInstall") ? u.path("canInstall").asBoolean() : u.hasNonNull("prepared");
            boolean applying = UpdateCardText.applying(u.path("phase").asText(null));
            // Disabled also while an install runs or the phase counts as applying, so a second
            // install cannot be asked for mid-change.
            installButton.setDisable(!canInstall || u.path("installing").asBoolean() || applying);

            // the next version suggested for the shipping form
            if (versionField.getText().isBlank()) {
                versionField.setText(nextVersion(u.path("current").asText("")));
            }
        }, err -> versionLine.setText("Агентът на тази каса не отговаря: " + err));
    }

    private void install() {
        // which version this run will install - the prepared one if there is
        // one, otherwise the ready one
        JsonNode u = last == null ? null : last.path("update");
        // Falls back to "" when nothing has been read yet; asText on a missing ready field gives
        // "" as well.
        String version = u == null ? "" : u.hasNonNull("prepared") ? u.path("prepared").asText() : u.path("ready").asText();

        // ask first when the install stops services, or when nothing is known yet
        boolean force = u == null || UpdateCardText.stopsServices(u);
        if (force && !LicenseServerView.confirmInstall(this, version)) {
            return;
        }
        install(version, force, false);
    }

    private void install(String version, boolean force, boolean offline) {
        // The offline flag is sent only on the repeat after the operator agreed.
        var body = offline ? Map.of("confirmOffline", true) : Map.of();
        call("POST", "/agent/update/install", body, 40, s -> {
            // On the repeat no question is asked again, so the flow cannot loop.
            var question = offline ? null : UpdateCardText.offlineQuestion(s);
            if (question != null) {
                if (LicenseServerView.confirmOffline(this, question)) {
                    install(version, force, true);
                }
                return;
            }
            say(force ? "Инсталирането започна." : "Версия " + version + " е приета - програмата на касата се сменя сама, "
                    + "щом касата е свободна.", false);
            refresh();
        });
    }

    // ---- the vendor's shipping form -----------------------------------

    private VBox vendorCard() {
        versionField.setPromptText("напр. 0.3.1");
        versionField.setPrefWidth(120);
        notesField.setPromptText("Какво ново - това го четат магазините");
        HBox.setHgrow(notesField, Priority.ALWAYS);

        sendButton.getStyleClass().add("accent");
        sendButton.setOnAction(e -> send());

        sendLog.setEditable(false);
        sendLog.setPrefRowCount(10);
        sendLog.setStyle("-fx-font-family: 'Consolas', monospace; -fx-font-size: 11px;");
        sendLog.setVisible(false);
        sendLog.setManaged(false);

        HBox form = new HBox(8, new Label("Версия:"), versionField, notesField, sendButton);
        form.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(8,
                heading("Издаване на нова версия (само на този компютър)"),
                form,
                sendLog,
                muted(VENDOR_CARD_TEXT));
        card.getStyleClass().add("card");
        card.setPadding(new Insets(10));
        return card;
    }

    private void send() {
        String version = versionField.getText() == null ? "" : versionField.getText().trim();
        if (!version.matches("\\d+(\\.\\d+){1,3}(-[A-Za-z0-9.]+)?")) {
            say("Версията се пише като 0.3.1.", true);
            return;
        }
        // Checked after validation so a badly written version still gets its hint while a run is
        // going.
        if (running) {
            return;
        }
        Path script = releaseScript();
        if (script == null) {
            say("Скриптът tools/send-update.sh не е намерен - това не е машината с кода.", true);
            return;
        }

        Alert confirm = sendConfirmation(version);
        // Without a scene the dialog has no owner window.
        if (getScene() != null) {
            confirm.initOwner(getScene().getWindow());
        }
        boolean yes = confirm.showAndWait()
                .map(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                .orElse(false);
        if (!yes) {
            return;
        }
        run(script, version, notesField.getText() == null ? "" : notesField.getText().trim());
    }

    // ---- what the operator reads before pressing, and after -----------

    /** The question, in words a cashier can answer with a real yes or no. */
    static String sendConfirmationHeader(String version) {
        return "Да пратя ли версия " + version + "? Първо я получава ранният списък.";
    }

    static String sendConfirmationText(String version) {
        return "Версия " + version + " ще бъде сглобена, проверена на пробна каса до работещата, "
                + "подписана и качена на сървъра.\n\n"
                + "Първо я получават само магазините от ранния списък на таблото; останалите - след "
                + "48 часа или когато натиснеш „Към всички“. Ако ранният списък е празен или никой "
                + "от него не получава обновления, нищо не се праща.\n\n"
                + "Касите я свалят сами и я инсталират при пускане или с „Обнови сега“. "
                + "Отнема няколко минути.";
    }

    /** The confirmation dialog before shipping; it grows to fit its text. */
    static Alert sendConfirmation(String version) {
        var confirm = new Alert(Alert.AlertType.CONFIRMATION, sendConfirmationText(version),
                new ButtonType("Прати", ButtonBar.ButtonData.OK_DONE),
                new ButtonType("Откажи", ButtonBar.ButtonData.CANCEL_CLOSE));
        confirm.setHeaderText(sendConfirmationHeader(version));
        // Keeps the dialog from shrinking below its preferred height so the long text is not cut
        // off.
        confirm.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        return confirm;
    }

    /** The reason a script refused, or null if this line is not such a report. */
    static String refusalIn(String line) {
        if (line == null) {
            return null;
        }
        // Leading spaces are stripped first, so an indented refusal line still counts.
        String s = line.strip();
        if (!s.startsWith(REFUSAL_PREFIX)) {
            return null;
        }
        // "ОТКАЗ:   no key" gives "no key"; a prefix with nothing after it gives null, and the
        // line is not a refusal.
        String reason = s.substring(REFUSAL_PREFIX.length()).strip();
        return reason.isEmpty() ? null : reason;
    }

    /** True when a script line reports shipping to everybody at once
     *  (ALLOW_ALL_AT_ONCE=1), so the outcome can name it. */
    static boolean toEverybodyIn(String line) {
        return line != null && line.contains("ALLOW_ALL_AT_ONCE=1:");
    }

    /** What the script did, said plainly: 0 is the only success; otherwise a
     *  refusal reported by the script is shown as is, exit 3 is a release held
     *  because the early list is empty, exit 4 is a refusal by the server, and
     *  any other code is reported as an unknown failure. */
    static String sendOutcome(String version, int exitCode, String refusal, boolean toEverybody) {
        if (exitCode == 0) {
            return toEverybody
                    ? "Версия " + version + " е качена и издадена към всички магазини наведнъж "
                            + "(ALLOW_ALL_AT_ONCE=1)."
                    : "Версия " + version + " е качена - първо я получават магазините от ранния "
                            + "списък, останалите след 48 часа или с „Към всички“ на таблото.";
        }
        // A refusal printed by the script takes precedence over the meaning of exit codes 3 and 4.
        if (refusal != null) {
            return "Версия " + version + " не е издадена: " + refusal;
        }
        return switch (exitCode) {
            case 3 -> "Версия " + version + " не е издадена: ранният списък на канала е празен "
                    + "или никой от него не получава обновления - добави приятелски магазин на таблото "
                    + "(Обновления по канали → Ранен списък…) и прати пак.";
            case 4 -> "Сървърът не издаде версия " + version + " - причината е в изхода под „Прати ъпдейт“.";
            default -> "Изпращането не успя (код " + exitCode + ") - виж изхода под „Прати ъпдейт“.";
        };
    }

    /** Looks for tools/send-update.sh under the working directory or its parent. */
    static Path releaseScript() {
        // The parent is null at a filesystem root, hence the skip below; the working directory is
        // tried first.
        for (Path root : new Path[]{Path.of("").toAbsolutePath(),
                Path.of("").toAbsolutePath().getParent()}) {
            if (root == null) {
                continue;
            }
            Path script = root.resolve("tools").resolve("send-update.sh");
            if (Files.isRegularFile(script)) {
                return script;
            }
        }
        return null;
    }

    private void run(Path script, String version, String notes) {
        running = true;
        sendButton.setDisable(true);
        sendLog.clear();
        sendLog.setVisible(true);
        sendLog.setManaged(true);
        append("== праща се версия " + version + " ...\n");

        Thread worker = new Thread(() -> {
            // Stays -1 when the process could not start or the wait was interrupted, which
            // sendOutcome reports as an unknown failure unless a refusal line was already read.
            int code = -1;
            String refusal = null;
            boolean toEverybody = false;
            try {
                // Runs before any process is started; if it throws, nothing is launched and the
                // exception leaves the worker thread without reaching the outcome below, so the
                // send button stays disabled.
                SimulationGuard.checkFile();
                // Version and notes go as separate arguments, not through a shell line, so spaces
                // or quotes in the notes reach the script as one argument.
                var pb = new ProcessBuilder(bash().toString(), script.toString(), version, notes);
                // The script sits in tools/, so its grandparent is the root it was found under;
                // the script runs from there.
                pb.directory(script.getParent().getParent().toFile());
                // Merging stderr into stdout lets one reader drain everything; the refusal and
                // ALLOW_ALL_AT_ONCE lines are searched for in both streams alike.
                pb.redirectErrorStream(true);
                Process p = pb.start();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        String out = line;
                        String why = refusalIn(out);
                        if (why != null) {
                            // A later refusal line replaces an earlier one, so the last reason
                            // printed is the one reported.
                            refusal = why;
                        }
                        // Once any line names shipping to everybody it stays true for the rest of
                        // the run.
                        toEverybody |= toEverybodyIn(out);
                        // Captured into the effectively final out because the lambda runs later on
                        // the FX thread.
                        Platform.runLater(() -> append(out + "\n"));
                    }
                }
                // Read only after the output has been drained to its end.
                code = p.waitFor();
            } catch (IOException | InterruptedException ex) {
                String m = ex.getMessage();
                Platform.runLater(() -> append("!! " + m + "\n"));
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }

            int exit = code;
            String outcome = sendOutcome(version, exit, refusal, toEverybody);
            Platform.runLater(() -> {
                // Cleared on the FX thread, the same thread that checks it in send(), so no second
                // run can start in between.
                running = false;
                sendButton.setDisable(false);
                if (exit == 0) {
                    append("== готово\n");
                }
                say(outcome, exit != 0);
            });
        }, "send-update");
        worker.setDaemon(true);
        worker.start();
    }

    static Path bash() {
        // Known Git for Windows locations are tried first; otherwise plain "bash" is looked up on
        // PATH.
        for (String p : new String[]{"C:/Program Files/Git/bin/bash.exe",
                "C:/Program Files (x86)/Git/bin/bash.exe"}) {
            if (Files.isRegularFile(Path.of(p))) {
                return Path.of(p);
            }
        }
        return Path.of("bash");
    }

    /** The version after the current one: "0.2.2" becomes "0.2.3".
     *  A suggestion to fill in, not a decision - the field stays editable. */
    static String nextVersion(String current) {
        // Only plain numeric versions qualify; one with a suffix such as 0.3.1-rc gives "" and the
        // field stays empty.
        if (current == null || !current.matches("\\d+(\\.\\d+){1,3}")) {
            return "";
        }
        int dot = current.lastIndexOf('.');
        try {
            // "0.2.2" becomes "0.2.3" and "1.9" becomes "1.10"; a last part too large for an int
            // ends in the catch below.
            return current.substring(0, dot + 1) + (Integer.parseInt(current.substring(dot + 1)) + 1);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    private void append(String s) {
        sendLog.appendText(s);
    }

    private void say(String text, boolean error) {
        banner.show(text, error);
    }

    // ---- helpers --------------------------------------------------------

    private void call(String method, String path, Object body, int timeoutSeconds, Consumer<JsonNode> ok) {
        call(method, path, body, timeoutSeconds, ok, err -> say(err, true));
    }

    /** Asks this till's agent on a worker thread; the answer or the error
     *  message comes back on the FX thread. */
    private void call(String method, String path, Object body, int timeoutSeconds,
                      Consumer<JsonNode> ok, Consumer<String> fail) {
        // The agent call blocks up to the timeout, so it runs off the FX thread; results come back
        // through runLater.
        Thread t = new Thread(() -> {
            try {
                JsonNode s = api.agent(method, path, body, timeoutSeconds);
                Platform.runLater(() -> ok.accept(s));
            } catch (RuntimeException ex) {
                String m = ex.getMessage();
                Platform.runLater(() -> fail.accept(m));
            }
        }, "agent-call");
        t.setDaemon(true);
        t.start();
    }

    private static Label heading(String text) {
        var l = new Label(text);
        l.getStyleClass().add("title-4");
        return l;
    }

    private static Label muted(String text) {
        var l = new Label(text);
        l.setWrapText(true);
        l.getStyleClass().add("text-muted");
        return l;
    }
}
