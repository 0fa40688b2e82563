/*
 * Checks order planning through OrdersApi against services started by ServicesStandIn. The test
 * makes a supplier whose delivery day is tomorrow's weekday, delivers 10 bread and sells 6. It
 * then checks tomorrow's proposed quantity, the revision check on edits, and sending the proposal
 * as a purchase order. The weekday name is produced in the Bulgarian locale so that it is written
 * as the partner's deliveryDays value.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.LoginResponse;
import bg.market.desktop.dto.OrderPlanningDtos;
import com.fasterxml.jackson.databind.JsonNode;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

class OrdersApiTest {

    /**
     * The bread article id as a String, since it goes into JSON maps and request paths and is
     * parsed to a UUID only where a typed record needs it.
     */
    static final String BREAD = "40000000-0000-4000-8000-000000000001";

    @Test
    void tomorrowsOrderIsProposedFromTheSalesAndStockAndSentAsAnOrder() throws Exception {
        ServicesStandIn.start(19182, 19183, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:19182");
        ApiClient api = new ApiClient();
        api.setBearerToken(api.post("/api/auth/login", new LoginRequest("admin", "admin123", null, null),
                LoginResponse.class).token());
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // The full weekday name in Bulgarian, for example the word for Friday when tomorrow is a
        // Friday.
        String day = tomorrow.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.forLanguageTag("bg"));
        UUID supplier = UUID.fromString(api.post("/api/partners", Map.of("name", "Пекарна Тест", "supplier", true,
                "deliveryDays", day), JsonNode.class).path("id").asText());
        // 10 loaves delivered, 6 sold today: 4 on hand, 6 a day.
        String delivery = api.post("/api/purchase-invoices/free", Map.of("supplierId", supplier, "invoiceNumber", "1"),
                JsonNode.class).path("id").asText();
        api.post("/api/purchase-invoices/" + delivery + "/lines", Map.of("articleId", BREAD, "quantity", 10), JsonNode.class);
        api.post("/api/purchase-invoices/" + delivery + "/complete", null, JsonNode.class);
        String sale = api.post("/api/sales", Map.of(), JsonNode.class).path("id").asText();
        api.post("/api/sales/" + sale + "/lines", Map.of("articleId", BREAD, "quantity", 6), JsonNode.class);
        api.post("/api/sales/" + sale + "/complete", Map.of("paymentMethod", "CASH"), JsonNode.class);

        OrdersApi orders = OrdersApi.over(api);
        // Tomorrow's day view. Its first firm should be the supplier made above, scheduled because
        // tomorrow is one of its delivery days.
        OrderPlanningDtos.DayFirm firm = orders.day(tomorrow, null).firms().get(0);
        assertTrue(firm.scheduled());
        // Until the next delivery a week on: 6 until tomorrow and 42 for the week, less the 4 on hand.
        assertEquals(new BigDecimal("44"), firm.lines().get(0).quantity());

        OrderPlanningDtos.Proposal proposal = orders.prepare(supplier, tomorrow, null);
        // updateLines is given the revision being edited, and the proposal it returns is at a
        // newer revision.
        proposal = orders.updateLines(proposal.id(), proposal.revision(),
                List.of(new OrderPlanningDtos.LineQuantity(UUID.fromString(BREAD), new BigDecimal("50"))));
        UUID id = proposal.id();
        // One below the current revision is out of date, so stockChecked is refused with 409
        // Conflict.
        int stale = proposal.revision() - 1;
        assertEquals(409, assertThrows(ApiException.class, () -> orders.stockChecked(id, stale, true)).statusCode());
        // recalculate keeps the 50 set by hand rather than going back to the proposed 44.
        assertEquals(new BigDecimal("50"), orders.recalculate(proposal.id()).lines().get(0).quantity());

        // send makes a purchase order and returns its id, and the order is read straight from the
        // purchase-orders endpoint to confirm its status and quantity.
        OrderPlanningDtos.SendResult sent = orders.send(proposal.id());
        assertEquals(OrderPlanningDtos.SENT, sent.proposal().status());
        JsonNode order = api.get("/api/purchase-orders/" + sent.purchaseOrderId(), JsonNode.class);
        assertEquals("SENT", order.path("status").asText());
        assertEquals(0, new BigDecimal("50").compareTo(order.path("lines").path(0).path("quantity").decimalValue()));
        // upcoming lists this proposal first, with status SENT.
        assertEquals(OrderPlanningDtos.SENT, orders.upcoming(null).get(0).status());
        System.clearProperty("ctrl36.gateway");
    }
}
