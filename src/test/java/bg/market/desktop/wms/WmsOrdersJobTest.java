package bg.market.desktop.wms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.LoginResponse;
import bg.market.desktop.dto.WmsOfficeDtos;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A store's order collected into an order to the supplier, and the delivery shared among the stores, as the WMS
 *  screens ask the services, against the stand-in. */
class WmsOrdersJobTest {

    /**
     * The article id used on every order and invoice line below.
     */
    private static final String BREAD = "40000000-0000-4000-8000-000000000001";

    @Test
    void aStoresOrderIsCollectedForItsSupplierAndTheDeliveryAllocated() throws Exception {
        ServicesStandIn.start(18191, 19191, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:18191");
        ApiClient api = new ApiClient();
        api.setBearerToken(api.post("/api/auth/login", new LoginRequest("admin", "admin123"), LoginResponse.class).token());
        // WmsOffice makes its calls through api.retirable() instead of using the client directly.
        WmsOffice office = new WmsOffice(api.retirable());
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Partners are posted as plain maps, and the new id is read from the "id" field of the
        // reply map.
        String supplier = api.post("/api/partners", Map.of("name", "Мелница ООД", "supplier", true), Map.class)
                .get("id").toString();
        String firm = api.post("/api/partners", Map.of("name", "Верига ЕООД", "customer", true), Map.class)
                .get("id").toString();
        // The store belongs to the firm created above and has the code "M1".
        WmsOfficeDtos.Store shop = office.createStore(new WmsOfficeDtos.StoreRequest(UUID.fromString(firm), "M1", 1,
                "00:00", (short) 1, null, false, null, true, "Магазин 1"));
        // The store's order, as the store sends it.
        api.post("/api/inventory/wms/orders", Map.of("storeId", shop.id().toString(), "deliveryDate", tomorrow.toString(),
                "lines", List.of(Map.of("articleId", BREAD, "requestedQuantity", 12))), Map.class);
        // The earlier invoice completes 2 from the supplier before collecting, which is what
        // reduces the ordered quantity from 12 to 10.
        String earlier = api.post("/api/purchase-invoices/free", Map.of("supplierId", supplier), Map.class).get("id").toString();
        api.post("/api/purchase-invoices/" + earlier + "/lines", Map.of("articleId", BREAD, "quantity", 2), Map.class);
        api.post("/api/purchase-invoices/" + earlier + "/complete", null, Map.class);

        WmsOfficeDtos.Collection collection = office.collect(tomorrow);
        assertEquals(1, collection.orders().size());
        assertEquals("Мелница ООД", collection.orders().get(0).supplierName());
        // compareTo instead of equals, because BigDecimal.equals also compares scale, so 10 and
        // 10.00 would not be equal.
        assertEquals(0, BigDecimal.TEN.compareTo(collection.orders().get(0).lines().get(0).orderedQuantity()));

        String delivery = api.post("/api/purchase-invoices/free", Map.of("supplierId", supplier), Map.class).get("id").toString();
        api.post("/api/purchase-invoices/" + delivery + "/lines", Map.of("articleId", BREAD, "quantity", 10), Map.class);
        api.post("/api/purchase-invoices/" + delivery + "/complete", null, Map.class);
        WmsOfficeDtos.Allocation allocation = office.allocate(tomorrow);
        assertEquals(1, allocation.orders());
        // 12 allocated is the 2 received earlier plus the 10 just delivered.
        assertEquals(0, BigDecimal.valueOf(12).compareTo(allocation.lines().get(0).allocated()));
        assertEquals("ALLOCATED", office.orders(tomorrow).get(0).status());
    }
}
