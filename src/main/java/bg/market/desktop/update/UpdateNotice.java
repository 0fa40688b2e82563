package bg.market.desktop.update;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * <strong>The till's notice of a coming desktop update.</strong>
 *
 * <p>Shows a card with the version and the latest install time, and lets the
 * operator postpone the update through the agent.
 */
public final class UpdateNotice {

    /** The longest postponement of a regular update, in days. */
    public static final int MAX_DAYS = 14;

    /** The longest postponement of a security update, in days. */
    public static final int SECURITY_MAX_DAYS = 3;

    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM 'в' HH:mm")
            .withZone(SOFIA);

    private UpdateNotice() {}

    /** The postpone choices, in days. */
    static final List<Integer> CHOICES = List.of(1, 3, 7, 14);

    /**
     * The furthest postponement one notice may be answered with: the kind's cap, or
     * the agent's own cap when that is tighter.
     */
    public static int maxDays(boolean security, int agentMaxDays) {
        int cap = security ? SECURITY_MAX_DAYS : MAX_DAYS;
        // An agent cap of zero or less means the agent sets none.
        return agentMaxDays > 0 ? Math.min(cap, agentMaxDays) : cap;
    }

    /** The choices offered for one notice, never above {@link #maxDays(boolean, int)}. */
    public static List<Integer> choices(boolean security, int agentMaxDays) {
        int max = maxDays(security, agentMaxDays);
        List<Integer> offered = new java.util.ArrayList<>();
        for (int days : CHOICES) {
            if (days <= max) {
                offered.add(days);
            }
        }
        // The cap itself is always offered.
        if (!offered.contains(max)) {
            offered.add(max);
        }
        return offered;
    }

    /** {@code now + days}, with the days clamped into 1..{@link #maxDays}. */
    public static Instant postponeUntil(Instant now, int days, boolean security, int agentMaxDays) {
        int max = maxDays(security, agentMaxDays);
        // Clamped to at least one day, so zero or negative days still postpone by a day.
        return now.plus(Duration.ofDays(Math.max(1, Math.min(days, max))));
    }

    /**
     * The settings body that moves the delay and keeps the mode; any mode other than
     * {@code closedOnly} or {@code off} is sent as {@code auto}.
     */
    public static Map<String, Object> settings(String currentMode, Instant postponeUntil) {
        Map<String, Object> body = new java.util.LinkedHashMap<>();
        // Any unknown or null mode is replaced by auto rather than sent back as it stands.
        body.put("mode", "closedOnly".equals(currentMode) || "off".equals(currentMode)
                ? currentMode : "auto");
        body.put("postponeUntil", postponeUntil == null ? null : postponeUntil.toString());
        return body;
    }

    /** The caption of one postpone choice. */
    public static String choiceText(int days) {
        String count = days == 1 ? "1 ден" : days + " дни";
        // "със" before 7, "с" otherwise.
        return (days == 7 ? "със " : "с ") + count;
    }

    public static String title(TillLink.Notice notice) {
        return notice.security() ? "Обновление за сигурност" : "Обновление на касата";
    }

    /** The version, the latest install time, and what happens if no quiet moment comes. */
    public static String text(TillLink.Notice notice) {
        // A notice without a deadline reads "до ден".
        String when = notice.at() == null ? "до ден"
                : "най-късно на " + WHEN.format(notice.at());
        return "Версия " + notice.version() + " ще се инсталира сама "
                + when + " – когато магазинът е затворен или никой не продава. "
                + "Ако такъв момент не дойде, касата ще изчака празна сметка и ще спре за кратко.";
    }

    /** The postponement limit to state, or null when there is none to state. */
    public static String limitText(TillLink.Notice notice) {
        if (!notice.canPostpone()) {
            return "Не може да се отлага повече.";
        }
        // The text states 3 days, matching SECURITY_MAX_DAYS; changing the constant needs this
        // text changed too.
        return notice.security() ? "Обновление за сигурност – отлага се най-много с 3 дни." : null;
    }

    /** The notice's identity: version and deadline. */
    public static String key(TillLink.Notice notice) {
        // Version plus deadline: a notice with a new deadline counts as a new notice, so a closed
        // card reappears.
        return notice.version() + "@" + notice.at();
    }

    /** Builds the notice card. */
    public static VBox card(TillLink.Notice notice, IntConsumer onPostpone, Runnable onClose) {
        Label title = new Label(title(notice));
        title.getStyleClass().add("title-4");
        Label body = new Label(text(notice));
        body.setWrapText(true);
        VBox card = new VBox(10, title, body);

        String limit = limitText(notice);
        if (limit != null) {
            Label muted = new Label(limit);
            muted.setWrapText(true);
            muted.getStyleClass().add("text-muted");
            card.getChildren().add(muted);
        }

        HBox buttons = new HBox(8);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        if (notice.canPostpone()) {
            MenuButton postpone = new MenuButton("Отложи");
            // The agent cap is not passed here (0), so the menu offers the kind's cap;
            // postponeUntil also clamps with 0.
            for (int days : choices(notice.security(), 0)) {
                MenuItem item = new MenuItem(choiceText(days));
                item.setOnAction(event -> onPostpone.accept(days));
                postpone.getItems().add(item);
            }
            buttons.getChildren().add(postpone);
        }
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button ok = new Button("Добре");
        ok.getStyleClass().add("accent");
        ok.setOnAction(event -> onClose.run());
        buttons.getChildren().addAll(spacer, ok);
        card.getChildren().add(buttons);

        card.getStyleClass().add("update-notice");
        card.setPadding(new Insets(16));
        card.setStyle("-fx-background-color: white; -fx-background-radius: 8;"
                + " -fx-border-color: " + (notice.security() ? "#c0392b" : "#D4A000") + ";"
                + " -fx-border-width: 2; -fx-border-radius: 8;"
                + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.25), 14, 0, 0, 3);");
        card.setPrefWidth(420);
        card.setMaxWidth(420);
        card.setMaxHeight(Region.USE_PREF_SIZE);
        StackPane.setAlignment(card, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(card, new Insets(0, 16, 16, 0));
        return card;
    }

    /** The card that answers a postponement, or reports its failure. */
    static VBox answer(String title, String body, boolean bad, Runnable onClose) {
        // The reused card shape uses canPostpone false, so no postpone menu is shown; security=bad
        // gives a failure the red border.
        TillLink.Notice shape = new TillLink.Notice("deadline", null, "", bad, false);
        VBox card = card(shape, days -> {}, onClose);
        ((Label) card.getChildren().get(0)).setText(title);
        ((Label) card.getChildren().get(1)).setText(body);
        // Without this, a security-shaped failure card would keep the security limit line.
        card.getChildren().removeIf(node -> node instanceof Label label
                && label.getStyleClass().contains("text-muted"));
        return card;
    }

    // ==================================================== On screen

    /** A blocking call to the agent. */
    @FunctionalInterface
    public interface Agent {
        JsonNode call(String method, String path, Object body, int timeoutSeconds);
    }

    /**
     * Mounts a {@linkplain #card card} on the given root while there is a notice,
     * the operator may see it, and it has not been closed.
     */
    public static final class OnScreen {

        private final Agent agent;
        private final Clock clock;
        private VBox card;
        private StackPane shownOn;
        private String shownKey;
        private String closedKey;

        public OnScreen(Agent agent, Clock clock) {
            this.agent = agent;
            this.clock = clock;
        }

        /** Shows, replaces, or removes the card. */
        public void show(TillLink.UpdateInfo info, StackPane root, boolean allowed) {
            TillLink.Notice notice = info == null ? null : info.notice();
            String key = notice == null ? null : key(notice);
            // A notice the operator closed stays hidden until its key changes.
            boolean wanted = notice != null && allowed && root != null && !key.equals(closedKey);
            // A moved root or a new key takes the old card down before the new one is mounted.
            if (card != null && (!wanted || shownOn != root || !key.equals(shownKey))) {
                takeDown();
            }
            if (!wanted || card != null) {
                return;
            }
            put(root, key, card(notice,
                    days -> postpone(notice, key, days), () -> close(key)));
        }

        public boolean shown() {
            return card != null;
        }

        private void put(StackPane root, String key, VBox freshCard) {
            takeDown();
            card = freshCard;
            shownOn = root;
            shownKey = key;
            root.getChildren().add(card);
        }

        private void close(String key) {
            closedKey = key;
            takeDown();
        }

        private void takeDown() {
            if (card != null && shownOn != null) {
                shownOn.getChildren().remove(card);
            }
            card = null;
            shownOn = null;
            shownKey = null;
        }

        private void postpone(TillLink.Notice notice, String key, int days) {
            // The root is captured now; the callback compares keys, so a later replacement makes
            // the answer drop.
            StackPane root = shownOn;
            // Captured now, before the round trip.
            Instant until = postponeUntil(clock.instant(), days, notice.security(), 0);
            Thread worker = new Thread(() -> {
                String title;
                String body;
                boolean bad = false;
                try {
                    // The stored mode is sent back along with the new delay.
                    String mode = agent.call("GET", "/agent/status", null, 10)
                            .path("update").path("mode").asText("auto");
                    JsonNode answer = agent.call("POST", "/agent/update/settings",
                            settings(mode, until), 15);
                    Instant agreed = answer.hasNonNull("postponeUntil")
                            ? parse(answer.path("postponeUntil").asText()) : until;
                    title = "Обновлението е отложено";
                    body = "Версия " + notice.version() + " няма да се инсталира преди "
                            + DateTimeFormatter.ofPattern("dd.MM.yyyy")
                            .withZone(SOFIA).format(agreed == null ? until : agreed)
                            + ". Промени се от Настройки → Лиценз и сървър → Обновления.";
                } catch (RuntimeException ex) {
                    title = "Обновлението не е отложено";
                    body = ex.getMessage();
                    bad = true;
                }
                String t = title;
                String b = body;
                boolean failed = bad;
                // The UI is touched only on the FX thread; the worker only talks to the agent.
                Platform.runLater(() -> {
                    if (root == null || !key.equals(shownKey)) {
                        // The notice was replaced meanwhile; the answer is dropped.
                        return;
                    }
                    if (!failed) {
                        // After a successful postponement, the answer card's close hides this
                        // notice for good; a failure leaves it able to return.
                        closedKey = key;
                    }
                    put(root, key, answer(t, b, failed, () -> close(key)));
                });
            }, "update-postpone");
            // A daemon thread, so a hung agent call does not keep the JVM alive at exit.
            worker.setDaemon(true);
            worker.start();
        }

        private static Instant parse(String text) {
            try {
                return Instant.parse(text);
            } catch (RuntimeException ex) {
                return null;
            }
        }
    }
}
