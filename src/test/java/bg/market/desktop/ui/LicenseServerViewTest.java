/*
 * Exercises LicenseServerView and RecoveryCodeGate against the agent started by ServicesStandIn,
 * whose home is a JUnit temporary folder. The static helpers here walk a JavaFX node tree to find
 * controls by type, text or prompt, and wait for asynchronous updates; ArticleJobsTest uses them
 * too. Checks on nodes run on the FX thread through onFx, while the test thread sleeps between
 * polls.
 */
package bg.market.desktop.ui;

import static bg.market.desktop.ui.LoginViewTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServicesStandIn;

/** Настройки → „Лиценз и сървър“ against the agent's stand-in: the unpaid licence, a refused key, a backup
 *  made and listed, and the recovery code it is sealed with shown at sign-in until it is confirmed. */
class LicenseServerViewTest {

    /**
     * Static so that start can point standin.home at it before the services start; the backup test
     * later counts the files under it.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("standin.home", home.toString());
        ServicesStandIn.start(18161, 19161, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.agentPort", "19161");
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart, reading the condition on the FX thread, then asserts it
     * once more so that a timeout fails the test.
     */
    static void waitFor(Supplier<Boolean> seen) throws Exception {
        for (int i = 0; i < 100 && !onFx(seen); i++) {
            Thread.sleep(100);
        }
        assertTrue(onFx(seen));
    }

    /** The nodes under root (a scroll pane's content too) that pass the test. */
    static <T extends Node> List<T> all(Node root, Class<T> type, Predicate<T> test) {
        // Depth-first: root is tested before its descendants, so the results come in tree order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && test.test(type.cast(root))) found.add(type.cast(root));
        // A scroll pane's content is reached through getContent, other parents through their
        // unmodifiable children list, and any other node has no children.
        List<Node> under = root instanceof ScrollPane pane ? List.of(pane.getContent())
                : root instanceof Parent parent ? parent.getChildrenUnmodifiable() : List.of();
        under.forEach(child -> found.addAll(all(child, type, test)));
        return found;
    }

    static Button button(Node root, String text) {
        // Matches the exact text and takes the first hit; get(0) throws when no such button
        // exists.
        return all(root, Button.class, b -> b.getText().equals(text)).get(0);
    }

    static boolean shows(Node root, String text) {
        // Labeled covers labels, buttons and check boxes; a null text is skipped.
        return !all(root, Labeled.class, l -> l.getText() != null && l.getText().contains(text)).isEmpty();
    }

    @Test
    void theLicenceStaysUnpaidAndAKeyIsRefused() throws Exception {
        LicenseServerView view = onFx(() -> new LicenseServerView(new ApiClient()));
        // The licence state loads asynchronously, so the free-version text is awaited before the
        // form is touched.
        waitFor(() -> shows(view, "Няма въведен лиценз - това е безплатната версия."));
        onFx(() -> {
            // The key goes into the field with the "lic_..." prompt and is saved and checked in
            // one step.
            all(view, TextField.class, f -> "lic_...".equals(f.getPromptText())).get(0).setText("lic_0123456789");
            button(view, "Запази и провери").fire();
            return null;
        });
        // The refusal appears in the section banner, and the free-version text must still be shown
        // afterwards.
        waitFor(() -> view.sectionBanner().getText().contains("Ключът не е приет: сървърът на доставчика не го потвърди"));
        assertTrue(onFx(() -> shows(view, "безплатната версия")));
    }

    @Test
    void aBackupIsMadeAndListedAndItsCodeIsShownUntilConfirmed() throws Exception {
        LicenseServerView view = onFx(() -> new LicenseServerView(new ApiClient()));
        onFx(() -> {
            button(view, "Архивирай сега").fire();
            return null;
        });
        // Exactly one table must show a first row mentioning "на касата".
        waitFor(() -> all(view, TableView.class, t -> !t.getItems().isEmpty()
                && t.getItems().get(0).toString().contains("на касата")).size() == 1);
        // Files.list is closed by try-with-resources; exactly one archive must be in the backups
        // folder under the temporary home.
        try (var archives = Files.list(home.resolve("market-agent/backups"))) {
            assertEquals(1, archives.count());
        }
        ApiClient api = new ApiClient();
        // enforceIfDue runs on a virtual thread so the test thread stays free to find and answer
        // the window it opens; the thread is joined once the window is confirmed.
        Thread gate = Thread.ofVirtual().start(() -> RecoveryCodeGate.enforceIfDue(api, () -> null));
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null
                && shows(w.getScene().getRoot(), "Записах го на сигурно място")));
        onFx(() -> {
            Parent pane = Window.getWindows().stream().map(w -> w.getScene().getRoot())
                    .filter(root -> shows(root, "Записах го на сигурно място")).findFirst().orElseThrow();
            // Every text field in the window must hold a code of six groups of four capitals or
            // digits joined by dashes.
            all(pane, TextField.class, f -> true).forEach(f -> assertTrue(f.getText().matches("[A-Z0-9]{4}(-[A-Z0-9]{4}){5}")));
            // Ticking the first check box and pressing Продължи confirms that the code was noted.
            all(pane, CheckBox.class, c -> true).get(0).setSelected(true);
            button(pane, "Продължи").fire();
            return null;
        });
        // join waits at most 10 s; after that the agent must no longer ask for the code to be
        // shown.
        gate.join(10_000);
        assertEquals(false, api.agent("GET", "/agent/backup/code/state", null, 5).path("shouldShow").asBoolean());
    }
}
