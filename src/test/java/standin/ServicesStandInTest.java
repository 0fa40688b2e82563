package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.AddSaleLineRequest;
import bg.market.desktop.dto.CompleteSaleRequest;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.LoginResponse;
import bg.market.desktop.dto.OpenShiftRequest;
import bg.market.desktop.dto.PagedResponse;
import bg.market.desktop.dto.PaymentMethod;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.ShiftReportResponse;
import bg.market.desktop.dto.ShiftResponse;
import bg.market.desktop.dto.StartSaleRequest;
import com.fasterxml.jackson.databind.JsonNode;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServicesStandInTest {

    static final UUID REGISTER = UUID.fromString("10000000-0000-4000-8000-000000000001");
    static final UUID BREAD = UUID.fromString("40000000-0000-4000-8000-000000000001");
    static final UUID BANANAS = UUID.fromString("40000000-0000-4000-8000-000000000003");
    static ServicesStandIn standIn;
    static int gateway;

    @BeforeAll
    static void start() throws Exception {
        int agent;
        try (var one = new ServerSocket(0); var two = new ServerSocket(0)) {
            gateway = one.getLocalPort();
            agent = two.getLocalPort();
        }
        standIn = ServicesStandIn.start(gateway, agent, Path.of("stubs/seed.json"));
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    static ApiClient client() {
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:" + gateway);
        try {
            return new ApiClient();
        } finally {
            System.clearProperty("ctrl36.gateway");
        }
    }

    static ApiClient signedIn(String user, String password) {
        ApiClient api = client();
        api.setBearerToken(api.post("/api/auth/login", new LoginRequest(user, password), LoginResponse.class).token());
        return api;
    }

    @Test
    void signInChecksTheSeedUsersAndOtherCallsNeedIt() {
        ApiClient api = client();
        ApiException wrong = assertThrows(ApiException.class,
                () -> api.post("/api/auth/login", new LoginRequest("admin", "wrong1"), LoginResponse.class));
        assertEquals(401, wrong.statusCode());
        assertEquals("Грешно потребителско име или парола.", wrong.getMessage());
        assertEquals(401, assertThrows(ApiException.class, () -> api.get("/api/products", JsonNode.class)).statusCode());
        LoginResponse admin = api.post("/api/auth/login", new LoginRequest("admin", "admin123"), LoginResponse.class);
        assertEquals("ADMIN", admin.role());
        api.setBearerToken(admin.token());
        assertEquals(admin.userId().toString(), api.tokenSubject());
        assertEquals(3, api.get("/api/products", JsonNode.class).size());
    }

    @Test
    void aStoredResourceIsReadBackListedByPageAndGoneAfterDelete() {
        ApiClient api = signedIn("sklad", "sklad123");
        String id = api.post("/api/partners", Map.of("name", "Доставчик ООД"), JsonNode.class).path("id").asText();
        assertEquals("Доставчик ООД", api.get("/api/partners/" + id, JsonNode.class).path("name").asText());
        PagedResponse<JsonNode> page = api.get("/api/partners?page=0&size=1", api.objectMapper().getTypeFactory()
                .constructParametricType(PagedResponse.class, JsonNode.class));
        assertEquals(1, page.totalCount());
        api.delete("/api/partners/" + id);
        assertEquals(404, assertThrows(ApiException.class, () -> api.get("/api/partners/" + id, JsonNode.class)).statusCode());
        assertEquals(404, assertThrows(ApiException.class, () -> api.get("/api/never-stored", JsonNode.class)).statusCode());
    }

    @Test
    void aSaleIsPricedFromTheStoredArticlesAndCountsInItsShift() {
        ApiClient api = signedIn("kasa", "kasa123");
        ShiftResponse shift = api.post("/api/shifts", new OpenShiftRequest(REGISTER, new BigDecimal("50.00")), ShiftResponse.class);
        SaleResponse sale = api.post("/api/sales", new StartSaleRequest(REGISTER), SaleResponse.class);
        api.post("/api/sales/" + sale.id() + "/lines", new AddSaleLineRequest(BREAD, new BigDecimal("3"), null), SaleResponse.class);
        sale = api.post("/api/sales/" + sale.id() + "/lines", new AddSaleLineRequest(BANANAS, new BigDecimal("0.755"), null),
                SaleResponse.class);
        assertEquals(new BigDecimal("2.11"), sale.lines().get(1).lineTotal());
        assertEquals(new BigDecimal("6.01"), sale.totalAmount());
        api.post("/api/sales/" + sale.id() + "/complete", new CompleteSaleRequest(PaymentMethod.CASH, null), SaleResponse.class);
        ShiftReportResponse report = api.get("/api/shifts/" + shift.id() + "/report", ShiftReportResponse.class);
        assertEquals(new BigDecimal("6.01"), report.cashSalesTotal());
        assertEquals(new BigDecimal("56.01"), report.expectedCashAmount());
    }
}
