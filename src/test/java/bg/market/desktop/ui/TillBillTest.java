/*
 * Drives the till screen, SalesView, in a real JavaFX stage against a ServicesStandIn server,
 * logged in once for the class. Before each test a fresh till opens on REGISTER, and after it the
 * view is disposed and the stage closed. The tests act as a cashier would: scan fills the barcode
 * field and fires it, run queues a quick action, answer fills and confirms whatever dialog is
 * waiting, and waitFor polls the screen until the expected total or node shows. All reading and
 * touching of nodes goes through onFx, which runs the work on the FX thread and waits up to 10
 * seconds.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.AppSettings;
import bg.market.desktop.ShiftBoard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.api.TillSession;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.LoginResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

/** The till screen against the services' stand-in: the bill's discount, parking, weighed tiles, deleted lines, the lock, the tasks. */
class TillBillTest {

    /**
     * The register on which the till starts entry in every test.
     */
    static final UUID REGISTER = UUID.fromString("10000000-0000-4000-8000-000000000001");
    static ApiClient api;
    static AuthSession session;
    SalesView view;
    Stage stage;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The server uses ports 18121 and 19121, and the gateway and agent properties below name
        // the same two.
        ServicesStandIn.start(18121, 19121, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:18121");
        System.setProperty("ctrl36.agentPort", "19121");
        // Platform.startup throws IllegalStateException when the toolkit is already running, as it
        // is if another test class started it first, so that case is ignored.
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        // Without this the FX thread would end when the last window closes, and closeTill closes
        // the only stage after every test.
        Platform.setImplicitExit(false);
        api = new ApiClient();
        // The one login feeds both the client's bearer token and the AuthSession the view is built
        // with.
        LoginResponse kasa = api.post("/api/auth/login", new LoginRequest("kasa", "kasa123"), LoginResponse.class);
        api.setBearerToken(kasa.token());
        session = new AuthSession();
        session.set(kasa);
        AppSettings.staleLockDisabled = true;
    }

    @BeforeEach
    void openTill() throws Exception {
        // The view is built, shown and started on the FX thread. The stage field is set inside the
        // lambda and later used by the node helpers.
        view = onFx(() -> {
            SalesView till = new SalesView(api, session, () -> {}, () -> {}, null);
            stage = new Stage();
            stage.setScene(new Scene(till, 1280, 720));
            stage.show();
            till.startEntry(new TillSession(REGISTER, "Каса 1"), () -> {});
            return till;
        });
        // Gives the till time to load. If it then shows a dialog, answering 0 clears it so the
        // test starts with none waiting.
        Thread.sleep(1500);
        if (dialog() != null) answer("0");
    }

    @AfterEach
    void closeTill() throws Exception {
        // Closing each test's stage keeps its windows out of dialog() and popupBox, which scan
        // every showing window.
        onFx(() -> {
            view.dispose();
            stage.close();
            return null;
        });
    }

    @Test
    void aDiscountChangesTheBillsTotalAndGoesAgain() throws Exception {
        // The two scans give 1,30 € and 2,00 €, so 3,30 € together. Taking 10% off gives 2,97 €.
        scan("3800000000010");
        scan("3800000000027");
        waitFor(() -> total().equals("3,30 €"));
        run("sale.discount");
        answer("10%");
        waitFor(() -> total().equals("2,97 €"));
        assertEquals("2,97 €", onFx(this::total));
        // Removing the discount brings the total back to 3,30 €.
        run("sale.removeDiscount");
        waitFor(() -> total().equals("3,30 €"));
        assertEquals("3,30 €", onFx(this::total));
    }

    @Test
    void aParkedBillIsKeptAndTakenUpAgain() throws Exception {
        scan("3800000000027");
        waitFor(() -> total().equals("2,00 €"));
        // Parking asks for a name. Afterwards the bill is empty and shows 0,00 €.
        run("sale.park");
        answer("Иван");
        waitFor(() -> total().equals("0,00 €"));
        assertEquals(0, onFx(() -> bill().getItems().size()));
        // Parking on the empty bill brings up a dialog again. answer(null) keeps its offered
        // choice, and the parked bill returns with its one line and 2,00 €.
        run("sale.park");
        answer(null);
        waitFor(() -> total().equals("2,00 €"));
        assertEquals(1, onFx(() -> bill().getItems().size()));
    }

    @Test
    void aWeighedTileAsksItsWeight() throws Exception {
        waitFor(() -> tile("Банани") != null);
        onFx(() -> {
            // Firing is queued with runLater so this onFx step ends before the weight dialog
            // opens, and answer can then find it.
            Platform.runLater(tile("Банани")::fire);
            return null;
        });
        // A weight of 0,5, written with a decimal comma, makes the total 1,40 €.
        answer("0,5");
        waitFor(() -> total().equals("1,40 €"));
        assertEquals("1,40 €", onFx(this::total));
    }

    @Test
    void deletingOneOfTwoLinesLeavesTheOther() throws Exception {
        scan("3800000000010");
        scan("3800000000027");
        waitFor(() -> total().equals("3,30 €"));
        onFx(() -> {
            // Index 0 is the first scanned line, the 1,30 € one, so voiding it leaves the 2,00 €
            // line.
            bill().getSelectionModel().select(0);
            return null;
        });
        run("sale.voidLine");
        waitFor(() -> total().equals("2,00 €"));
        assertEquals(1, onFx(() -> bill().getItems().size()));
    }

    @Test
    void deletingALineStillBeingSavedKeepsTheSavedOne() throws Exception {
        scan("3800000000010");
        waitFor(() -> total().equals("1,30 €"));
        // Entering the second code and voiding the last line happen in one FX step with no pause.
        // The void therefore meets the line right after it is entered, before its save is waited
        // for.
        onFx(() -> {
            TextField entry = (TextField) nodes(stage.getScene().getRoot()).stream().filter(n -> n instanceof TextField f
                    && "Баркод, код или брой*код".equals(f.getPromptText())).findFirst().orElseThrow();
            entry.setText("3800000000027");
            entry.fireEvent(new ActionEvent());
            bill().getSelectionModel().selectLast();
            view.runQuickAction("sale.voidLine");
            return null;
        });
        // After the wait no pending line may remain, and both lines stand with a total of 3,30 €.
        Thread.sleep(1500);
        waitFor(() -> bill().getItems().stream().noneMatch(i -> i instanceof OptimisticBill.PendingLine));
        assertEquals("3,30 €", onFx(this::total));
        assertEquals(2, onFx(() -> bill().getItems().size()));
    }

    @Test
    void theTillStaysLockedUntilTheCashiersPassword() throws Exception {
        // Locking opens a password dialog, and a wrong password leaves it open.
        run("screen.lock");
        answer("wrong");
        Thread.sleep(500);
        assertTrue(dialog() != null, "still locked");
        // Escape on the dialog and a close request on its window are both sent, yet the dialog is
        // expected to still be showing.
        onFx(() -> {
            Window lock = dialog().getScene().getWindow();
            dialog().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
            lock.fireEvent(new WindowEvent(lock, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        Thread.sleep(500);
        assertTrue(dialog() != null, "still locked after Escape and the window's close");
        // The cashier's own password closes the lock.
        answer("kasa123");
        waitFor(() -> dialog() == null);
        assertEquals(null, dialog());
    }

    @Test
    void aTaskFromOperationsIsTickedOffUnderTheKeyChosenForIt() throws Exception {
        // ShiftBoard.tasks is static and shared, so the task is added here and taken off again
        // later in the test.
        ShiftBoard.ShiftTask task = new ShiftBoard.ShiftTask("Зареди хладилника");
        onFx(() -> ShiftBoard.tasks.add(task));
        // The screen.buttons calls come in pairs around each key choice. Pressing "Х отчет"
        // between them opens a dialog in which "Задачи" is picked.
        run("screen.buttons");
        Thread.sleep(300);
        onFx(() -> {
            Platform.runLater(button("Х отчет")::fire);
            return null;
        });
        answer("Задачи");
        run("screen.buttons");
        Thread.sleep(300);
        onFx(() -> {
            // The key now reads "Задачи", and pressing it outside that mode opens the task list.
            button("Задачи").fire();
            return null;
        });
        waitFor(() -> popupBox("Зареди хладилника") != null);
        onFx(() -> {
            // Ticking the task's box in the popup marks the task done.
            popupBox("Зареди хладилника").fire();
            return null;
        });
        assertTrue(task.done().get());
        // The task is taken off the shared list, and the key is set back the same way by choosing
        // "Както е в изгледа".
        onFx(() -> ShiftBoard.tasks.remove(task));
        run("screen.buttons");
        Thread.sleep(300);
        onFx(() -> {
            Platform.runLater(button("Задачи")::fire);
            return null;
        });
        answer("Както е в изгледа");
        run("screen.buttons");
    }

    // ---- helpers ----

    void scan(String code) throws Exception {
        // The entry field is found by its prompt text. Firing an ActionEvent on it enters the code
        // as Enter would.
        onFx(() -> {
            TextField entry = (TextField) nodes(stage.getScene().getRoot()).stream().filter(n -> n instanceof TextField f
                    && "Баркод, код или брой*код".equals(f.getPromptText())).findFirst().orElseThrow();
            entry.setText(code);
            entry.fireEvent(new ActionEvent());
            return null;
        });
        // A short pause so the scanned line is sent before the next step.
        Thread.sleep(300);
    }

    void run(String action) {
        // Queued and not waited for, since the action may open a dialog, which the test then
        // handles with answer.
        Platform.runLater(() -> view.runQuickAction(action));
    }

    /** Answers the dialog that waits: types the text, or picks the choice, or keeps what it offers, and presses OK. */
    void answer(String text) throws Exception {
        // waitFor gives up quietly after about 10 seconds. If no dialog appears, the null pane
        // makes the step below throw and the test fails.
        waitFor(() -> dialog() != null);
        onFx(() -> {
            DialogPane pane = dialog();
            // The first text field gets the text, even when it is null.
            nodes(pane).stream().filter(n -> n instanceof TextField).findFirst()
                    .ifPresent(f -> ((TextField) f).setText(text));
            nodes(pane).stream().filter(n -> n instanceof javafx.scene.control.ComboBox<?>).findFirst()
                    .ifPresent(c -> {
                        @SuppressWarnings("unchecked")
                        var choice = (javafx.scene.control.ComboBox<String>) c;
                        // The first choice that starts with the text is selected. With null text
                        // or no match, the combo keeps its current choice.
                        choice.getItems().stream().filter(i -> text != null && i.startsWith(text)).findFirst()
                                .ifPresent(choice.getSelectionModel()::select);
                    });
            // OK is pressed through runLater so this onFx step returns before any dialog that
            // follows opens.
            Platform.runLater(((Button) pane.lookupButton(ButtonType.OK))::fire);
            return null;
        });
        Thread.sleep(300);
    }

    /** The dialog that waits, read on the screen's thread. */
    static DialogPane dialog() {
        // On the FX thread, it returns the first showing window whose scene root is a DialogPane,
        // or null. Off that thread, it calls itself there through onFx and wraps any failure, such
        // as the 10-second timeout, in IllegalStateException.
        if (Platform.isFxApplicationThread()) {
            return Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene() == null ? null : w.getScene().getRoot())
                    .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r).findFirst().orElse(null);
        }
        try {
            return onFx(TillBillTest::dialog);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String total() {
        // The amount is the label ending in " €" that shares a parent with a "ЗА ПЛАЩАНЕ" label.
        // With none found it returns "", so total checks just fail until the label shows.
        return nodes(stage.getScene().getRoot()).stream().filter(n -> n instanceof Label l && l.getText() != null
                && l.getText().endsWith(" €") && l.getParent().getChildrenUnmodifiable().stream()
                .anyMatch(s -> s instanceof Label c && "ЗА ПЛАЩАНЕ".equals(c.getText())))
                .map(n -> ((Label) n).getText()).findFirst().orElse("");
    }

    @SuppressWarnings("unchecked")
    ListView<Object> bill() {
        // The first ListView in the scene is taken as the bill.
        return (ListView<Object>) nodes(stage.getScene().getRoot()).stream().filter(n -> n instanceof ListView<?>)
                .findFirst().orElseThrow();
    }

    Button tile(String name) {
        // A tile is a button whose graphic holds a label with the name. It returns null when
        // absent, so waitFor can poll for it.
        return (Button) nodes(stage.getScene().getRoot()).stream().filter(n -> n instanceof Button b
                && b.getGraphic() instanceof Parent face && nodes(face).stream()
                .anyMatch(l -> l instanceof Label t && name.equals(t.getText()))).findFirst().orElse(null);
    }

    Button button(String words) {
        return (Button) nodes(stage.getScene().getRoot()).stream().filter(n -> n instanceof Button b
                && words.equals(b.getText())).findFirst().orElseThrow();
    }

    static CheckBox popupBox(String words) {
        // Walks a copy of the window list, so windows opening or closing meanwhile do not change
        // the list in the loop. It returns the first box with the text in any showing window.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (!window.isShowing() || window.getScene() == null) continue;
            for (Node n : nodes(window.getScene().getRoot())) {
                if (n instanceof CheckBox box && words.equals(box.getText())) return box;
            }
        }
        return null;
    }

    static List<Node> nodes(Node from) {
        // Walks depth first, listing the node itself before its children.
        List<Node> all = new ArrayList<>(List.of(from));
        if (from instanceof Parent parent) parent.getChildrenUnmodifiable().forEach(child -> all.addAll(nodes(child)));
        // A ScrollPane's content is walked too, so nodes inside it are found even when they are
        // not among its children.
        if (from instanceof javafx.scene.control.ScrollPane scroll && scroll.getContent() != null) {
            all.addAll(nodes(scroll.getContent()));
        }
        return all;
    }

    static <T> T onFx(Supplier<T> work) throws Exception {
        // A RuntimeException from the work reaches the caller wrapped by get in an
        // ExecutionException. Work not done within 10 seconds ends in a TimeoutException.
        var done = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                done.complete(work.get());
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        return done.get(10, TimeUnit.SECONDS);
    }

    static void waitFor(Supplier<Boolean> seen) throws Exception {
        // Polls up to 100 times, 100 ms apart, with each check on the FX thread. If the condition
        // never holds it returns quietly, and the assertions after it fail instead.
        for (int i = 0; i < 100 && !onFx(seen); i++) {
            Thread.sleep(100);
        }
    }
}
