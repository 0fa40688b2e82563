package bg.market.desktop.firststart;

import bg.market.desktop.ui.QrImage;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * First-start step that restores a phone backup. It renders the state screen straight from
 * {@link RestorePhoneController}'s listener, polls the controller every two seconds while the scan is
 * on screen, and always keeps a way to skip to entering the code by hand.
 *
 * <p>It shows markup only ({@link #render}); the decisions live in the controller. The UI timer comes in
 * as the injectable {@link FirstStartFlow.Ticker}. {@link #render} runs on the {@code screen} executor;
 * controller calls run on the {@code background} executor.
 */
public final class RestorePhoneView extends VBox {

    static final String TITLE = "Възстанови с телефона";

    static final String DONE_MESSAGE = "Готово. Свържи телефоните наново: "
            + "Настройки → Лиценз и сървър → Телефон извън магазина "
            + "(одобрените телефони не пътуват).";

    static final String NO_AUTO_RESTART_HINT =
            "Рестартирайте касата, за да се върнат настройките (касовият апарат, бутоните).";

    private final RestorePhoneController controller;
    private final Executor background;
    private final Executor screen;
    private final FirstStartFlow.Ticker ticker;
    private final BooleanSupplier restartTill;
    /** Runs when the user skips, joins or continues - the wizard owns that transition. */
    private final Runnable onJoinOrSkip;

    private final Label heading = new Label(TITLE);
    private final StackPane qrBox = new StackPane();
    private final ImageView qrView = new ImageView();
    private final Label digitsLabel = new Label();
    private final Label countdownLabel = new Label();
    private final Label messageLabel = new Label();
    private final HBox buttons = new HBox(8);
    // Always shown except after restore success (where "Продължи" leaves the step anyway).
    private final Label manualHint = new Label("Нямаш телефон под ръка? Пропусни и въведи кода на ръка "
            + "по-късно от Настройки → Възстанови от архив.");

    /** The poll ticker - present only while the scan is on screen. */
    private FirstStartFlow.Ticker.Cancel polling;
    /** The session's expiry deadline, for the countdown (display only). */
    private Instant expiresAt;

    public RestorePhoneView(RestorePhoneController controller, Executor background, Executor screen,
                            FirstStartFlow.Ticker ticker, BooleanSupplier restartTill,
                            Runnable onJoinOrSkip) {
        this.controller = controller;
        this.background = background;
        this.screen = screen;
        this.ticker = ticker;
        this.restartTill = restartTill;
        this.onJoinOrSkip = onJoinOrSkip;

        getStyleClass().add("login-view");

        heading.getStyleClass().add("title-2");

        messageLabel.setWrapText(true);
        messageLabel.setMaxWidth(380);

        digitsLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 30));
        countdownLabel.getStyleClass().add("text-muted");

        qrView.setFitWidth(220);
        qrView.setFitHeight(220);
        qrBox.getChildren().add(qrView);

        manualHint.getStyleClass().add("text-muted");
        manualHint.setWrapText(true);
        manualHint.setMaxWidth(380);

        VBox card = new VBox(10, heading, qrBox, digitsLabel, countdownLabel, messageLabel, buttons,
                manualHint);
        card.setPadding(new Insets(24));
        card.setPrefWidth(400);
        card.setMaxWidth(400);
        getChildren().add(card);

        // Leaving the scene stops the polling loop.
        sceneProperty().addListener((obs, old, scene) -> {
            // A null scene means the view was removed; without this the ticker would keep polling
            // the controller after the step is gone.
            if (scene == null) {
                stopPolling();
            }
        });

        // The listener may fire from any thread, so every snapshot is handed to the screen
        // executor before it touches a control. The session starts on the background executor only
        // after the listener is registered, so no early snapshot is lost.
        controller.listen(snap -> screen.execute(() -> render(snap)));
        background.execute(controller::begin);
    }

    // ------------------------------------------------------------------
    //  Rendering
    // ------------------------------------------------------------------

    private void render(RestorePhoneController.Snapshot snap) {
        // Each render rebuilds the buttons and clears the message, so a phase never inherits
        // buttons or text from the one before.
        buttons.getChildren().clear();
        messageLabel.setText("");

        var ph = snap.phase();
        // The QR + digits show while a scan can happen (WAITING) and while restoring (RESTORING).
        boolean showScan = ph == RestorePhoneController.Phase.WAITING
                || ph == RestorePhoneController.Phase.RESTORING;
        qrBox.setVisible(showScan);
        qrBox.setManaged(showScan);
        digitsLabel.setVisible(showScan);
        digitsLabel.setManaged(showScan);
        countdownLabel.setVisible(showScan);
        countdownLabel.setManaged(showScan);

        if (showScan) {
            // A null QR keeps the previously drawn image rather than blanking it.
            if (snap.qr() != null) {
                qrView.setImage(QrImage.of(snap.qr(), 6));
            }
            digitsLabel.setText(grouped(snap.digits()));
            // The deadline is taken from every scan snapshot, so the countdown follows a renewed
            // session without restarting the ticker.
            expiresAt = snap.expiresAt();
            updateCountdown();
            // Repeated WAITING or RESTORING snapshots reuse the running ticker; ensurePolling
            // starts at most one.
            ensurePolling();
        } else {
            stopPolling();
        }

        switch (ph) {
            case IDLE, UNREACHABLE -> {
                messageLabel.setText(ph == RestorePhoneController.Phase.UNREACHABLE
                        ? "Агентът на касата не отговаря - възстановяването ще изчака услугите."
                        : "Проверява мрежата...");
                // Before the first verdict the user can still skip this step.
                addButton("Пропусни", onJoinOrSkip, false);
            }
            case WAITING -> {
                messageLabel.setText("Сканирай с CTRL36 Управител. Сравни 6-те цифри с телефона.");
                addButton("Пропусни", onJoinOrSkip, false);
            }
            case RESTORING -> messageLabel.setText("Възстановява се...");
            case JOIN_INSTEAD -> {
                messageLabel.setText("В мрежата има каса на магазина: " + snap.liveTill() + ". "
                        + "Присъедини тази каса към нея от Регистри, след като влезеш - "
                        + "възстановяването от архив би върнало стари данни в живата група.");
                addButton("Присъедини", onJoinOrSkip, true);
                // Passing true asks the controller to restore even though a live till was found.
                addButton("Възстанови въпреки това",
                        () -> background.execute(() -> controller.start(true)), false);
            }
            case LICENCE_NEEDED -> {
                messageLabel.setText("Ключът на лиценза: помолете доставчика да го изпрати, "
                        + "после „Опитай пак“. Или влезте и го въведете в Настройки → Възстанови от архив.");
                addButton("Опитай пак", () -> background.execute(controller::resume), true);
                addButton("Пропусни", onJoinOrSkip, false);
            }
            case EXPIRED -> {
                messageLabel.setText("Кодът изтече (10 минути) - сканирай наново.");
                addButton("Сканирай наново", () -> background.execute(() -> controller.start(false)), true);
                addButton("Пропусни", onJoinOrSkip, false);
            }
            case DONE -> {
                messageLabel.setText(DONE_MESSAGE);
                // Tries to restart the till; if that fails, the message asks for a manual restart.
                addButton("Продължи", () -> background.execute(() -> {
                    boolean restarted = restartTill.getAsBoolean();
                    screen.execute(() -> {
                        // The hint is set before onJoinOrSkip runs, so a manual restart is still
                        // requested if the wizard keeps this view visible.
                        if (!restarted) {
                            messageLabel.setText(DONE_MESSAGE + "\n\n" + NO_AUTO_RESTART_HINT);
                        }
                        onJoinOrSkip.run();
                    });
                }), true);
            }
            case DONE_NO_ARCHIVE -> {
                messageLabel.setText("Няма архив на сървъра - касата започва празна.");
                addButton("Продължи", onJoinOrSkip, true);
            }
            case FAILED -> {
                messageLabel.setText(failedMessage(snap));
                // No retry for NOT_EMPTY or BUSY.
                if (!"NOT_EMPTY".equals(snap.errorCode()) && !"BUSY".equals(snap.errorCode())) {
                    addButton("Опитай пак", () -> background.execute(() -> controller.start(false)), true);
                }
                addButton("Пропусни", onJoinOrSkip, false);
            }
            // Phases with no case here show only the cleared message and no buttons.
            default -> {
            }
        }
        // The manual-key hint shows everywhere but the success screens.
        boolean terminal = ph == RestorePhoneController.Phase.DONE
                || ph == RestorePhoneController.Phase.DONE_NO_ARCHIVE;
        manualHint.setVisible(!terminal);
        manualHint.setManaged(!terminal);
    }

    /** The failure names its cause - "error code NOT_EMPTY" is not a sentence the user can act on. */
    private static String failedMessage(RestorePhoneController.Snapshot snap) {
        // NOT_EMPTY always gets the fixed text, even when the snapshot carries its own message.
        if ("NOT_EMPTY".equals(snap.errorCode())) {
            return "Тази инсталация вече има данни - не се възстановява.";
        }
        if (snap.message() != null && !snap.message().isBlank()) {
            return snap.message();
        }
        return "Възстановяването не успя.";
    }

    private void addButton(String text, Runnable action, boolean primary) {
        Button button = new Button(text);
        if (primary) {
            button.getStyleClass().add("accent");
            // Only one primary button is added per phase, so at most one default button answers
            // Enter.
            button.setDefaultButton(true);
        }
        button.setOnAction(e -> action.run());
        buttons.getChildren().add(button);
    }

    private static String grouped(String digits) {
        // Six digits show as 3+3 so they are comparable at a glance.
        if (digits != null && digits.length() == 6) {
            return digits.substring(0, 3) + " " + digits.substring(3);
        }
        // Strings of any other length are shown ungrouped; null shows as empty.
        return digits == null ? "" : digits;
    }

    // ------------------------------------------------------------------
    //  Polling + countdown
    // ------------------------------------------------------------------

    private void ensurePolling() {
        // Poll every 2 s while the scan is on screen.
        if (polling == null) {
            // The returned handle is the only way to stop the ticker, so it must be kept until
            // stopPolling.
            polling = ticker.every(Duration.ofSeconds(2), this::tick);
        }
    }

    private void stopPolling() {
        if (polling != null) {
            polling.cancel();
            // Clearing the handle lets a later scan phase start polling again.
            polling = null;
        }
    }

    private void tick() {
        // The countdown is refreshed on the UI side each tick; the poll itself runs on the
        // background executor and reports back through the listener.
        updateCountdown();
        background.execute(controller::poll);
    }

    /** Upper bound for the countdown: a session lasts ten minutes. */
    private static final Duration SESSION_LIFE = Duration.ofMinutes(10);

    private void updateCountdown() {
        if (expiresAt == null) {
            countdownLabel.setText("");
            return;
        }
        long seconds = Duration.between(Instant.now(), expiresAt).toSeconds();
        // Clamped to 0..600 s, so a past deadline shows 0:00 and clock skew never shows more than
        // ten minutes. For example, 125 s left shows as 2:05.
        seconds = Math.max(0, Math.min(seconds, SESSION_LIFE.toSeconds()));
        countdownLabel.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
    }

    // ------------------------------------------------------------------
    //  Inspection
    // ------------------------------------------------------------------

    /** The current message. */
    public String shownMessage() {
        return messageLabel.getText();
    }

    public boolean qrShown() {
        return qrBox.isVisible();
    }

    public String digitsShown() {
        return digitsLabel.getText();
    }

    /** The labels of the buttons on screen, in order. */
    public List<String> buttonLabels() {
        // Every child of the button row is a Button, since only addButton fills it.
        return buttons.getChildren().stream().map(n -> ((Button) n).getText()).toList();
    }

    /** Presses the button with this label. */
    public void fireButton(String label) {
        // The first button with a matching label is fired; an absent label throws rather than
        // passing silently.
        buttons.getChildren().stream().map(n -> (Button) n)
                .filter(b -> label.equals(b.getText()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("няма бутон „" + label + "“"))
                .fire();
    }
}
