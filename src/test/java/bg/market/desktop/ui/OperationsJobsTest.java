/*
 * Runs warehouse jobs through ApiClient against services started in-process by ServicesStandIn
 * with stubs/seed.json: a delivery paid in cash from the till, a stock transfer between locations,
 * a stock take with its report, and a supplier made from its EIK through the dialog. signIn runs
 * once before all tests and logs in as admin. It stores the token on the shared static api, so
 * every test and helper uses the same authenticated client. Tests make their own suppliers with
 * distinct EIKs and share the fixed shop, register and article ids. The dialog test reuses
 * LoginViewTest's onFx and waitFor to work on the FX thread.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.AddInvoiceLineRequest;
import bg.market.desktop.dto.CancelCashWithdrawalRequest;
import bg.market.desktop.dto.CashWithdrawalResponse;
import bg.market.desktop.dto.FromEikDtos;
import bg.market.desktop.dto.LocationDtos;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.LoginResponse;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.PurchaseInvoiceResponse;
import bg.market.desktop.dto.PurchaseInvoiceStatus;
import bg.market.desktop.dto.StockLevelResponse;
import bg.market.desktop.dto.StockTakeDtos;
import bg.market.desktop.dto.TransferDtos;
import bg.market.desktop.fiscal.FiscalResult;
import com.fasterxml.jackson.databind.JavaType;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

/** The warehouse's jobs against the services' stand-in: cash paid for a delivery, a transfer, a stock take, a supplier by EIK. */
class OperationsJobsTest {

    /**
     * Fixed shop, register and article ids used across the tests; the assertions rely on the
     * started services knowing them.
     */
    private static final UUID SHOP = UUID.fromString("30000000-0000-4000-8000-000000000001");
    private static final UUID REGISTER = UUID.fromString("10000000-0000-4000-8000-000000000001");
    private static final UUID BREAD = UUID.fromString("40000000-0000-4000-8000-000000000001");
    /**
     * Set once in signIn and used by every test and helper after that.
     */
    private static ApiClient api;

    @BeforeAll
    static void signIn() throws Exception {
        // Starts the services on two fixed ports; the first one is the gateway that the property
        // below points the client at.
        ServicesStandIn.start(18131, 19131, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:18131");
        api = new ApiClient();
        // The admin login's token becomes the bearer token for every later call on api.
        api.setBearerToken(api.post("/api/auth/login", new LoginRequest("admin", "admin123", null, null),
                LoginResponse.class).token());
    }

    /**
     * Posts an EIK with only a name given and returns the partner from the answer; each test
     * passes its own EIK.
     */
    private static PartnerResponse supplier(String eik) {
        return api.post("/api/partners/from-eik", new FromEikDtos.Request(eik, Map.of("name", "Доставчик " + eik), null, null,
                List.of(), false, false, null), FromEikDtos.Response.class).partner();
    }

    /**
     * Builds a List-of-type JavaType from the client's own ObjectMapper, so a JSON array is read
     * into typed records instead of maps.
     */
    private static <T> List<T> list(String path, Class<T> type) {
        JavaType listed = api.objectMapper().getTypeFactory().constructCollectionType(List.class, type);
        return api.get(path, listed);
    }

    @Test
    void aDeliveryPaidFromTheTillOpensItsPendingDocumentOnce() {
        UUID supplierId = supplier("121212121").id();
        // The device always reports ready and always prints successfully, so the outcome depends
        // only on the server. The server side maps check, record and cancel directly onto the
        // cash-withdrawal endpoints.
        DeliveryCashPayment payment = new DeliveryCashPayment(new DeliveryCashPayment.Device() {
            public boolean ready() { return true; }
            public FiscalResult print(BigDecimal signedAmount) { return FiscalResult.ok("printed"); }
        }, new DeliveryCashPayment.Server() {
            public void check(bg.market.desktop.dto.CreateCashWithdrawalRequest request) {
                api.post("/api/cash-withdrawals/check", request, Void.class);
            }
            public CashWithdrawalResponse record(bg.market.desktop.dto.CreateCashWithdrawalRequest request) {
                return api.post("/api/cash-withdrawals", request, CashWithdrawalResponse.class);
            }
            public CashWithdrawalResponse cancel(UUID id, UUID registerId, boolean check) {
                return api.post("/api/cash-withdrawals/" + id + "/cancel", new CancelCashWithdrawalRequest(registerId, check),
                        CashWithdrawalResponse.class);
            }
        });

        // No invoice id is given; the recorded withdrawal names the purchase invoice that the next
        // lines fetch.
        DeliveryCashPayment.Outcome paid = payment.pay(new BigDecimal("42.50"), supplierId, null, SHOP, REGISTER);

        // said() supplies the failure message if the payment was not done.
        assertTrue(paid.done(), paid.said());
        assertNotNull(paid.withdrawal().performedAt());
        PurchaseInvoiceResponse opened = api.get("/api/purchase-invoices/" + paid.withdrawal().purchaseInvoiceId(),
                PurchaseInvoiceResponse.class);
        assertEquals(PurchaseInvoiceStatus.PENDING, opened.status());
        // compareTo is used instead of equals, so a difference in scale, such as 42.5 against
        // 42.50, still matches.
        assertEquals(0, new BigDecimal("42.50").compareTo(opened.amount()));
        assertTrue(list("/api/purchase-invoices/pending", PurchaseInvoiceResponse.class).stream()
                .anyMatch(invoice -> invoice.id().equals(opened.id())));
        // The same document is not paid twice from the till, until the first payment is cancelled.
        assertFalse(payment.pay(BigDecimal.TEN, supplierId, opened.id(), SHOP, REGISTER).done());
        assertTrue(payment.cancel(paid.withdrawal(), REGISTER).done());
        assertTrue(payment.pay(BigDecimal.TEN, supplierId, opened.id(), SHOP, REGISTER).done());
    }

    @Test
    void aTransferMovesStockBetweenLocationsAndKeepsWhatWentMissing() {
        // A new warehouse location to transfer into.
        UUID store = api.post("/api/inventory/locations", new LocationDtos.LocationRequest("W1", "Склад", "WAREHOUSE", null),
                LocationDtos.LocationResponse.class).id();
        // A free delivery of 10 bread, batch П1, completed so the stock is at the shop before the
        // transfer.
        PurchaseInvoiceResponse delivery = api.post("/api/purchase-invoices/free",
                new PurchaseView.FreeDelivery(supplier("131313131").id(), SHOP), PurchaseInvoiceResponse.class);
        api.post("/api/purchase-invoices/" + delivery.id() + "/lines", new AddInvoiceLineRequest(BREAD, "П1", BigDecimal.TEN,
                BigDecimal.ONE, null, false, null, null, null, null), PurchaseInvoiceResponse.class);
        api.post("/api/purchase-invoices/" + delivery.id() + "/complete", null, PurchaseInvoiceResponse.class);

        // A draft transfer of 4 from SHOP to the new store. Sending draws batches, and the first
        // batch drawn must be the П1 just delivered.
        TransferDtos.TransferResponse draft = api.post("/api/inventory/transfers", new TransferDtos.CreateTransferRequest(SHOP,
                store, null, List.of(new TransferDtos.TransferLineRequest(BREAD, new BigDecimal("4")))),
                TransferDtos.TransferResponse.class);
        TransferDtos.TransferResponse sent = api.post("/api/inventory/transfers/" + draft.id() + "/send", null,
                TransferDtos.TransferResponse.class);
        assertEquals("П1", sent.lines().get(0).drawnBatches().get(0).batchNumber());
        // Only 3 of the 4 sent are received, so the line keeps a shortage of 1.
        TransferDtos.TransferResponse received = api.post("/api/inventory/transfers/" + draft.id() + "/receive",
                new TransferDtos.ReceiveTransferRequest(List.of(new TransferDtos.ReceivedLine(sent.lines().get(0).id(),
                        new BigDecimal("3"))), null), TransferDtos.TransferResponse.class);

        assertEquals("RECEIVED", received.status());
        assertEquals(0, BigDecimal.ONE.compareTo(received.lines().get(0).shortage()));
        // 10 delivered less 4 sent leaves 6 at the shop. The store holds only the 3 received; the
        // missing 1 is in neither location.
        assertEquals(0, new BigDecimal("6").compareTo(stock(SHOP)));
        assertEquals(0, new BigDecimal("3").compareTo(stock(store)));
        // A transfer that was already received cannot be sent again; the services answer with an
        // error status.
        assertThrows(ApiException.class, () -> api.post("/api/inventory/transfers/" + draft.id() + "/send", null,
                TransferDtos.TransferResponse.class));
        // The PDF note is checked only by its %PDF header. ISO-8859-1 maps each byte to one char,
        // so the binary body decodes without loss.
        assertTrue(new String(api.getBytes("/api/inventory/transfers/" + draft.id() + "/note/pdf"), StandardCharsets.ISO_8859_1)
                .startsWith("%PDF"));
    }

    /**
     * Reads the bread article's total quantity at one location.
     */
    private static BigDecimal stock(UUID location) {
        return api.get("/api/inventory/articles/" + BREAD + "/stock?locationId=" + location, StockLevelResponse.class)
                .totalQuantity();
    }

    @Test
    void aStockTakesReportShowsWhatTheCountFoundAfterItsReview() {
        // Starts a stock take of only the bread article at SHOP; systemQuantity is what the
        // services held before the count.
        StockTakeDtos.Detail take = api.post("/api/inventory/stock-takes", new StockTakeDtos.StartRequest(List.of(BREAD), null,
                null, "Хляб", null, null, null, null, null, SHOP), StockTakeDtos.Detail.class);
        BigDecimal held = take.lines().get(0).systemQuantity();
        // Each line is code;count. The first code comes twice, with 2 and 1, adding up to the 3
        // asserted below, and the last line's code matches no article.
        api.post("/api/inventory/stock-takes/" + take.id() + "/counts/import", new StockTakeDtos.ImportRequest(
                "3800000000010;2\n3800000000010;1\nнищо;5", null), StockTakeDtos.ImportResponse.class);
        // The steps run submit, then setting the line's reason, then complete; the report is read
        // from the completed take.
        api.post("/api/inventory/stock-takes/" + take.id() + "/submit", null, StockTakeDtos.Detail.class);
        StockTakeDtos.Detail noted = api.patch("/api/inventory/stock-takes/" + take.id() + "/lines/" + BREAD,
                new StockTakeDtos.UpdateLineRequest("THEFT", null), StockTakeDtos.Detail.class);
        // The THEFT code comes back with its Bulgarian label, the same text that must appear in
        // the CSV export.
        assertEquals("Кражба", noted.lines().get(0).reasonLabel());
        api.post("/api/inventory/stock-takes/" + take.id() + "/complete", null, StockTakeDtos.Detail.class);

        StockTakeDtos.Report report = api.get("/api/inventory/stock-takes/" + take.id() + "/report", StockTakeDtos.Report.class);

        StockTakeDtos.ReportLine line = report.lines().get(0);
        assertEquals(0, new BigDecimal("3").compareTo(line.countedQuantity()));
        // The difference is counted minus held; for example, 3 counted against 5 held gives -2.
        assertEquals(0, new BigDecimal("3").subtract(held).compareTo(line.difference()));
        assertEquals(take.code(), report.documentNumber());
        assertTrue(new String(api.getBytes("/api/inventory/stock-takes/" + take.id() + "/report/csv"), StandardCharsets.UTF_8)
                .contains("Кражба"));
    }

    @Test
    void aSupplierMadeFromItsEikIsFoundByItAgain() throws Exception {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        // The dialog closes when done; the toolkit stays for the next one.
        Platform.setImplicitExit(false);
        CompletableFuture<NewSupplierByEikDialog.Outcome> made = new CompletableFuture<>();
        // The stage is fetched on the FX thread, and made completes when the dialog reports its
        // outcome.
        Stage first = LoginViewTest.onFx(() -> NewSupplierByEikDialog.show(null, api, "175074752", made::complete).stage());
        // The name field is looked up among all the stage's text fields by the start of its prompt
        // text.
        TextField name = (TextField) first.getScene().getRoot().lookupAll(".text-field").stream()
                .filter(field -> ((TextField) field).getPromptText().startsWith("името")).findFirst().orElseThrow();
        // No register answers here: the dialog asks for the name.
        LoginViewTest.waitFor(() -> name.getParent().isVisible());
        LoginViewTest.onFx(() -> {
            name.setText("Мелница Запад ООД");
            button(first, "Запиши доставчика").fire();
            return null;
        });
        // created() is true because this first run saved a new partner.
        assertTrue(made.get(10, TimeUnit.SECONDS).created());

        CompletableFuture<NewSupplierByEikDialog.Outcome> found = new CompletableFuture<>();
        // Same EIK again: the supplier saved above should now be found and offered through the
        // "Избери него" button.
        Stage again = LoginViewTest.onFx(() -> NewSupplierByEikDialog.show(null, api, "175074752", found::complete).stage());
        LoginViewTest.waitFor(() -> button(again, "Избери него").isVisible());
        LoginViewTest.onFx(() -> {
            button(again, "Избери него").fire();
            return null;
        });
        // Choosing it yields the partner made before, with created false.
        assertEquals(made.get().partner().id(), found.get(10, TimeUnit.SECONDS).partner().id());
        assertFalse(found.get().created());
    }

    /**
     * Finds a button anywhere under the stage's root by its exact text; orElseThrow fails the test
     * if no button has it.
     */
    private static Button button(Stage stage, String text) {
        return (Button) stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(node -> text.equals(((Button) node).getText())).findFirst().orElseThrow();
    }
}
