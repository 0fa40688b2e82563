/*
 * Serves one route from a JDK HttpServer on a free local port and points the ctrl36.gateway
 * property at it before any ApiClient is built. The tests check that ApiClient turns a 409 reply
 * into an ApiException carrying the status and the body's message field, and that a call nobody
 * answers becomes status 0.
 */
package bg.market.desktop.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ApiClientTest {

    private static HttpServer server() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"message\":\"Сметката е приключена.\"}".getBytes(StandardCharsets.UTF_8);
            // The length must be the byte count, which is why it comes from the UTF-8 encoding;
            // the Cyrillic text takes more bytes than characters.
            exchange.sendResponseHeaders(409, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    @Test
    void aRefusalCarriesTheStatusAndTheServicesMessage() throws Exception {
        HttpServer server = server();
        try {
            ApiException e = assertThrows(ApiException.class,
                    () -> new ApiClient().post("/api/sales/1/complete", null, String.class));
            assertEquals(409, e.statusCode());
            assertEquals("Сметката е приключена.", e.getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void noAnswerIsStatusZero() throws Exception {
        // The server stops before the call, so nothing listens on the port the property names and
        // the client gets no answer at all.
        server().stop(0);
        ApiException e = assertThrows(ApiException.class, () -> new ApiClient().get("/api/x", String.class));
        assertEquals(0, e.statusCode());
    }
}
