/*
 * Drives LoginView against a local in-process HTTP server that answers the gateway's cluster, auth
 * and user endpoints, so the sign-in flow can be checked end to end. serve starts that server,
 * points the ctrl36.gateway system property at its port and starts the JavaFX toolkit, before the
 * view and its ApiClient are built. After that, every read or change of the view goes through
 * onFx, which runs the work on the FX thread and blocks the test thread for its result. waitFor
 * polls a condition the same way so a test can wait for background loads. Each test stops its
 * server and clears the property in finally.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.api.TillSession;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

class LoginViewTest {

    /**
     * One random register id per run; the login-info handlers return it and the signed-in
     * TillSession is compared against it.
     */
    static final UUID REGISTER = UUID.randomUUID();

    /**
     * The length sent in the headers is the UTF-8 byte count, not the character count, which
     * differs for the Cyrillic text in these answers; closing the exchange ends the response.
     */
    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The future carries the result from the FX thread back to the calling thread. If work throws,
     * complete is never reached and get fails with a TimeoutException after ten seconds.
     */
    static <T> T onFx(Supplier<T> work) throws Exception {
        var done = new CompletableFuture<T>();
        Platform.runLater(() -> done.complete(work.get()));
        return done.get(10, TimeUnit.SECONDS);
    }

    /**
     * Checks seen on the FX thread up to 100 times, sleeping 100 ms between tries. It returns
     * quietly when time runs out, so the assertion that follows is what reports a condition that
     * never came true.
     */
    static void waitFor(Supplier<Boolean> seen) throws Exception {
        for (int i = 0; i < 100 && !onFx(seen); i++) {
            Thread.sleep(100);
        }
    }

    /** Starts the server as the gateway the view's client talks to, and the FX toolkit. */
    static void serve(HttpServer server) {
        server.start();
        // The server was bound to port 0, so the system chose a free port; it is read back here so
        // the client reaches this server.
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // Platform.startup may succeed only once per JVM and throws IllegalStateException
            // after that, so the error is ignored and tests can share one toolkit.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    @Test
    void aWrongPasswordIsRefusedAndTheRightPinSignsInByItselfAtThisRegister() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/cluster/login-info", ex -> answer(ex, 200,
                "{\"registerId\":\"" + REGISTER + "\",\"registerName\":\"Каса 1\"}"));
        server.createContext("/api/cluster/login-users", ex -> answer(ex, 200,
                "[{\"username\":\"ivan\",\"passwordLength\":9}]"));
        // Only a body containing the password right-one gets 200 and a token; any other password
        // gets 401 with a message and attemptsLeft 2.
        server.createContext("/api/auth/login", ex -> {
            boolean right = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .contains("\"password\":\"right-one\"");
            answer(ex, right ? 200 : 401, right
                    ? "{\"token\":\"t\",\"userId\":\"" + UUID.randomUUID() + "\",\"username\":\"ivan\",\"role\":\"CASHIER\"}"
                    : "{\"message\":\"Грешна парола.\",\"attemptsLeft\":2}");
        });
        // Any path under /api/users/ gets the same permissions answer, whatever follows the slash.
        server.createContext("/api/users/", ex -> answer(ex, 200, "{\"permissions\":\"SALES\"}"));
        serve(server);
        try {
            var session = new AuthSession();
            var signedIn = new CompletableFuture<TillSession>();
            // The callback completes signedIn with the till the view hands over, so the test
            // thread can wait for sign-in without polling.
            LoginView view = onFx(() -> new LoginView(new ApiClient(), session, (login, till) -> signedIn.complete(till)));
            // Children are found by position: 1 and 2 take the user name and password, 3 shows a
            // hint, 4 is waited on to become visible, 5 is the sign-in button and 6 the message. A
            // change to the view's child order breaks these casts.
            Label message = (Label) view.getChildren().get(6);
            Runnable signIn = ((Button) view.getChildren().get(5))::fire;
            waitFor(() -> view.getChildren().get(4).isVisible());
            onFx(() -> {
                ((TextField) view.getChildren().get(1)).setText("ivan");
                ((TextField) view.getChildren().get(2)).setText("wrong");
                signIn.run();
                return null;
            });
            waitFor(() -> !message.getText().isEmpty());
            // The 401 answer shows as LoginPassword.WRONG followed by a sentence built from
            // attemptsLeft 2.
            assertEquals(LoginPassword.WRONG + " Остават 2 опита до заключване.", onFx(message::getText));
            // The hint is built from passwordLength 9 of the one offered user.
            assertEquals("Влиза сам при 9 знака", onFx(((Label) view.getChildren().get(3))::getText));
            // Only the text changes here and nothing is fired. right-one has 9 characters, the
            // announced length, and per the test's name that alone starts the sign-in.
            onFx(() -> {
                ((TextField) view.getChildren().get(2)).setText("right-one");
                return null;
            });
            // The till comes from login-info and the role from the login answer.
            assertEquals(new TillSession(REGISTER, "Каса 1"), signedIn.get(10, TimeUnit.SECONDS));
            assertEquals("CASHIER", session.role());
        } finally {
            server.stop(0);
            System.clearProperty("ctrl36.gateway");
        }
    }

    @Test
    void aFailedRegisterReadIsAskedAgainAtSignInSoTheTillIsKept() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        var reads = new AtomicInteger();
        // The first login-info read fails with 500 and every later read succeeds, so the view
        // starts with no register and has to read it again.
        server.createContext("/api/cluster/login-info", ex -> answer(ex, reads.getAndIncrement() == 0 ? 500 : 200,
                "{\"registerId\":\"" + REGISTER + "\",\"registerName\":\"Каса 1\"}"));
        server.createContext("/api/auth/login", ex -> answer(ex, 200,
                "{\"token\":\"t\",\"userId\":\"" + UUID.randomUUID() + "\",\"username\":\"ivan\",\"role\":\"CASHIER\"}"));
        server.createContext("/api/users/", ex -> answer(ex, 200, "{\"permissions\":\"SALES\"}"));
        serve(server);
        try {
            var signedIn = new CompletableFuture<TillSession>();
            LoginView view = onFx(() -> new LoginView(new ApiClient(), new AuthSession(), (login, till) -> signedIn.complete(till)));
            Runnable signIn = ((Button) view.getChildren().get(5))::fire;
            // The failed first read puts text in label 6, which marks that the read has happened.
            waitFor(() -> !((Label) view.getChildren().get(6)).getText().isEmpty());
            onFx(() -> {
                ((TextField) view.getChildren().get(1)).setText("ivan");
                ((TextField) view.getChildren().get(2)).setText("right-one");
                signIn.run();
                return null;
            });
            // After the first fire, the test waits for node 4 to show and then fires again. The
            // till handed over must carry the register from the later, successful read.
            waitFor(() -> view.getChildren().get(4).isVisible());
            onFx(() -> {
                signIn.run();
                return null;
            });
            assertEquals(new TillSession(REGISTER, "Каса 1"), signedIn.get(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
            System.clearProperty("ctrl36.gateway");
        }
    }
}
