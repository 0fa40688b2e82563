/*
 * Records an employee with a salary, an electricity expense and a completed cash sale, then opens
 * ExpensesView and checks its expense table and the month's summary band. The band's turnover,
 * cost and net profit draw on all three records. The test therefore checks how the view takes
 * expenses without tax and the salary away from the sale's margin. The gateway property is cleared
 * in finally.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.LoginResponse;
import com.fasterxml.jackson.databind.JsonNode;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

class ExpensesViewTest {

    @Test
    void anExpenseAndASalaryShowInTheMonthAndTakeFromItsProfit() throws Exception {
        ServicesStandIn.start(18171, 19171, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:18171");
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        try {
            ApiClient api = new ApiClient();
            LoginResponse login = api.post("/api/auth/login", Map.of("username", "admin", "password", "admin123"),
                    LoginResponse.class);
            api.setBearerToken(login.token());
            // The view gets a session holding the same login as the client.
            AuthSession session = new AuthSession();
            session.set(login);
            api.post("/api/employees", new ExpenseDtos.EmployeeRequest("Мария Петрова", new BigDecimal("1000"),
                    null, null, true), ExpenseDtos.EmployeeResponse.class);
            // The category's label comes back as "Ток", separate from the free description "ток"
            // sent here.
            ExpenseDtos.ExpenseResponse saved = api.post("/api/expenses", new ExpenseDtos.ExpenseRequest(LocalDate.now(),
                    ExpenseDtos.ExpenseCategory.ELECTRICITY, "ток", new BigDecimal("120.50"), new BigDecimal("20"), null),
                    ExpenseDtos.ExpenseResponse.class);
            assertEquals("Ток", saved.categoryLabel());
            String sale = api.post("/api/sales", Map.of("registerId", "10000000-0000-4000-8000-000000000001"),
                    JsonNode.class).path("id").asText();
            api.post("/api/sales/" + sale + "/lines", Map.of("articleId", "40000000-0000-4000-8000-000000000001",
                    "quantity", 2), JsonNode.class);
            // Completing the sale with cash is what puts its turnover and cost into the month.
            api.post("/api/sales/" + sale + "/complete", Map.of("paymentMethod", "CASH"), JsonNode.class);

            ExpensesView view = LoginViewTest.onFx(() -> new ExpensesView(api.retirable(), session));
            @SuppressWarnings("unchecked")
            TableView<ExpenseDtos.ExpenseResponse> expenses = (TableView<ExpenseDtos.ExpenseResponse>)
                    ((Parent) view.section("expenses").orElseThrow().content()).lookup(".table-view");
            // The table loads asynchronously; once it has a row, the amount is compared with
            // compareTo so the scale of the returned number does not matter.
            LoginViewTest.waitFor(() -> !expenses.getItems().isEmpty());
            assertEquals(0, new BigDecimal("120.50").compareTo(LoginViewTest.onFx(() -> expenses.getItems().get(0).amount())));
            // Two loaves at 1,30 bring 2,17 without tax for 2,00 of cost; 120,50 with 20 % tax is 100,42 without
            // it, and the salary is 1000: the month loses 1100,25.
            String band = LoginViewTest.onFx(() -> ((Label) view.band()).getText());
            // The turnover of 2,60 is the two loaves at 1,30 with tax included; the net profit is
            // the total worked out above.
            assertTrue(band.contains("оборот 2,60 € · себестойност 2,00 €") && band.contains("нетна печалба -1100,25 €"), band);
        } finally {
            System.clearProperty("ctrl36.gateway");
        }
    }
}
