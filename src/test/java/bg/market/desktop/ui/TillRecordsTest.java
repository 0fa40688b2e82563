/*
 * Opens one shift on a seeded register as the cashier account and shares it, and soldBread, across
 * the tests, which check what the services and till helpers make of completed sales. soldBread is
 * the common setup: it starts a sale, adds one loaf and completes it in cash, so each call adds
 * one bill to the shift. The tests cover the by-operator report for that shift, how a report table
 * column renders numbers, issuing an invoice for an already completed receipt through
 * OldReceiptInvoiceFlow with scripted screens, and FiscalStateLink passing a sale's
 * waiting-on-receipt flag from one till's local state to another's through the services.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.AddSaleLineRequest;
import bg.market.desktop.dto.CompleteSaleRequest;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.LoginResponse;
import bg.market.desktop.dto.OpenShiftRequest;
import bg.market.desktop.dto.PaymentMethod;
import bg.market.desktop.dto.ReportDtos;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.ShiftResponse;
import bg.market.desktop.dto.StartSaleRequest;
import java.math.BigDecimal;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.SetSaleBuyerRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

/** What the services keep of the till's sales: a shift's sums by operator, an old receipt's invoice, a sale waiting on its receipt. */
class TillRecordsTest {

    /**
     * Register and article ids expected to exist in the seed data.
     */
    static final UUID REGISTER = UUID.fromString("10000000-0000-4000-8000-000000000001");
    static final UUID BREAD = UUID.fromString("40000000-0000-4000-8000-000000000001");
    static ApiClient api;
    static ShiftResponse shift;

    @BeforeAll
    static void startStandIn() throws Exception {
        ServicesStandIn.start(18122, 19122, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:18122");
        api = new ApiClient();
        api.setBearerToken(api.post("/api/auth/login", new LoginRequest("kasa", "kasa123"), LoginResponse.class).token());
        // Opened once before any test, with zero opening cash; the report test reads this shift.
        shift = api.post("/api/shifts", new OpenShiftRequest(REGISTER, BigDecimal.ZERO), ShiftResponse.class);
    }

    static SaleResponse soldBread() {
        SaleResponse sale = api.post("/api/sales", new StartSaleRequest(REGISTER), SaleResponse.class);
        api.post("/api/sales/" + sale.id() + "/lines", new AddSaleLineRequest(BREAD, BigDecimal.ONE, null), SaleResponse.class);
        return api.post("/api/sales/" + sale.id() + "/complete", new CompleteSaleRequest(PaymentMethod.CASH, null, null),
                SaleResponse.class);
    }

    @Test
    void aShiftsSalesAreSummedByItsOperators() {
        soldBread();
        // Other tests also sell bread in this shift and test order is not fixed, hence bills is
        // only checked as at least 1. With one cashier and cash-only sales, the cashier's cash
        // sales equal the report's net total, and every bill counts as non-fiscal.
        ReportDtos.OperatorReport report = SalesByOperatorDialog.fetch(api, SalesByOperatorDialog.Period.shift(shift), REGISTER);
        ReportDtos.OperatorTotals cashier = report.operators().get(0);
        assertEquals("Касиер", cashier.operator());
        assertTrue(cashier.bills() >= 1);
        assertEquals(0, cashier.cashSales().compareTo(report.total().net()));
        assertEquals(cashier.bills(), cashier.nonFiscalCount());
    }

    @Test
    void aReportColumnOfNumbersShowsEachNumber() throws Exception {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        String shown = TillBillTest.onFx(() -> {
            TableView<Integer> table = new TableView<>(FXCollections.observableArrayList(7));
            TableColumn<Integer, Integer> bills = new TableColumn<>("Сметки");
            bills.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
            table.getColumns().add(bills);
            // The 200 and 100 passed here match the scene size below.
            TillReportParts.columnsShare(table, 200, 100);
            // A scene plus applyCss and layout are needed before the table creates its cells; the
            // value must then be found as a Text graphic, not only as cell text.
            new Scene(table, 200, 100);
            table.applyCss();
            table.layout();
            return table.lookupAll(".table-cell").stream().map(c -> ((TableCell<?, ?>) c).getGraphic())
                    .filter(Text.class::isInstance).map(t -> ((Text) t).getText()).findFirst().orElse("");
        });
        assertEquals("7", shown);
    }

    @Test
    void anOldReceiptGetsItsInvoiceAndThePdfToPrint() {
        SaleResponse sold = soldBread();
        List<String> said = new ArrayList<>();
        List<byte[]> printed = new ArrayList<>();
        // Scripted answers: pick the sale just made, accept it being late, decline any reprint,
        // record each message and choose a company buyer with an EIK.
        OldReceiptInvoiceFlow.Screens screens = new OldReceiptInvoiceFlow.Screens() {
            @Override public Optional<SaleResponse> pickSale() { return Optional.of(sold); }
            @Override public boolean confirmLate(SaleResponse sale, long days) { return true; }
            @Override public boolean confirmReprint(SaleResponse sale, String number) { return false; }
            @Override public void say(String message, boolean error) { said.add(message); }

            @Override
            public InvoiceBuyerChooser.Choice chooseBuyer(SaleResponse sale, List<PartnerResponse> customers) {
                return new InvoiceBuyerChooser.Choice(true, new SetSaleBuyerRequest(null, "Фирма ООД", null, "EIK",
                        "123456789", null, "София"));
            }
        };
        // Both executors are Runnable::run, so the flow completes on this thread and start()
        // returns with the message and PDF already recorded.
        new OldReceiptInvoiceFlow(api, REGISTER, screens, (pdf, number) -> printed.add(pdf), Runnable::run, Runnable::run,
                Clock.systemDefaultZone()).start();
        // Number 0000000001 expects this to be the first invoice the services have issued.
        assertEquals("Фактура № 0000000001 е издадена и е отворена за печат.", said.get(0));
        // The first four bytes read as ISO-8859-1 must be the PDF header.
        assertEquals("%PDF", new String(printed.get(0), 0, 4, StandardCharsets.ISO_8859_1));
    }

    @Test
    void aSaleWaitingOnItsReceiptIsPutAsideOnAnotherTillUntilItIsLifted(@org.junit.jupiter.api.io.TempDir Path dir)
            throws Exception {
        UUID sale = soldBread().id();
        // Each link gets its own FiscalLater folder and state folder, so a till can only learn
        // another's waiting sales through the services.
        FiscalStateLink here = new FiscalStateLink(api, new FiscalLater(dir.resolve("later-here")), dir.resolve("here"));
        here.told(sale, true);
        // Waits up to 50 × 100 ms, 5 seconds, for the link to have no untold reports left, meaning
        // the waiting flag reached the services.
        for (int i = 0; i < 50 && !here.untold().isEmpty(); i++) Thread.sleep(100);
        FiscalLater there = new FiscalLater(dir.resolve("later-there"));
        // A fresh till catching up on the register must list the sale as waiting.
        new FiscalStateLink(api, there, dir.resolve("there")).catchUp(REGISTER);
        assertTrue(there.waiting().contains(sale));
        // Clearing the flag and catching up on yet another fresh till must leave the sale off its
        // waiting list.
        here.told(sale, false);
        for (int i = 0; i < 50 && !here.untold().isEmpty(); i++) Thread.sleep(100);
        FiscalLater later = new FiscalLater(dir.resolve("later-later"));
        new FiscalStateLink(api, later, dir.resolve("later")).catchUp(REGISTER);
        assertTrue(!later.waiting().contains(sale));
    }
}
