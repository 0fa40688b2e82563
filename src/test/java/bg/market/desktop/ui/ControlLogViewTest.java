/*
 * Makes a cashier delete a sale line and take cash out of the register through the API. It then
 * opens ControlLogView and checks that both events appear in its log table with a time, the
 * article, the operator and the reason. The services run on their own ports, and the gateway
 * property set here is cleared in the finally block.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.scene.control.TableView;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

class ControlLogViewTest {

    @Test
    void aDeletedSaleLineAndACashWithdrawalShowInTheLogWithTheirTime() throws Exception {
        ServicesStandIn.start(18170, 19170, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:18170");
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        try {
            ApiClient api = new ApiClient();
            // The cashier account makes both changes; the log is expected to show the operator as
            // "Касиер".
            api.setBearerToken(api.post("/api/auth/login", Map.of("username", "kasa", "password", "kasa123"),
                    JsonNode.class).path("token").asText());
            String register = "10000000-0000-4000-8000-000000000001";
            // A sale on the fixed register gets one line of quantity 2; the line's id is taken
            // from the first entry of the returned lines, and that line is then deleted.
            String sale = api.post("/api/sales", Map.of("registerId", register), JsonNode.class).path("id").asText();
            JsonNode line = api.post("/api/sales/" + sale + "/lines", Map.of("articleId",
                    "40000000-0000-4000-8000-000000000001", "quantity", 2), JsonNode.class).path("lines").get(0);
            api.delete("/api/sales/" + sale + "/lines/" + line.path("id").asText());
            // The reason text sent here is what the withdrawal row's details must contain.
            api.post("/api/cash-withdrawals", Map.of("amount", 20, "category", "OTHER", "reason", "за разнос",
                    "registerId", register), JsonNode.class);

            ControlLogView view = LoginViewTest.onFx(() -> new ControlLogView(api.retirable()));
            // The log table is found by the .table-view style class inside the content of the LOG
            // section.
            @SuppressWarnings("unchecked")
            TableView<ControlLogView.Row> log = (TableView<ControlLogView.Row>)
                    ((javafx.scene.Parent) view.section(ControlLogView.LOG).orElseThrow().content())
                            .lookup(".table-view");
            // The view loads its rows asynchronously, so the test waits for at least the two rows
            // made here and copies them on the FX thread before reading them.
            LoginViewTest.waitFor(() -> log.getItems().size() >= 2);
            List<ControlLogView.Row> rows = LoginViewTest.onFx(() -> List.copyOf(log.getItems()));
            ControlLogView.Row removed = rows.stream().filter(r -> r.event().equals("Изтрит ред")).findFirst().orElseThrow();
            ControlLogView.Row out = rows.stream().filter(r -> r.event().equals("Изведена сума")).findFirst().orElseThrow();
            assertNotNull(removed.at());
            assertTrue(removed.article().startsWith("Хляб") && removed.operator().equals("Касиер"));
            assertNotNull(out.at());
            assertTrue(out.details().contains("за разнос"));
        } finally {
            System.clearProperty("ctrl36.gateway");
        }
    }
}
