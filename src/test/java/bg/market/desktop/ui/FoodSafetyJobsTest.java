/*
 * Signs in once as admin against services that ServicesStandIn starts from a seed file, then
 * drives the same REST calls the food-safety and HACCP views make and checks what the services
 * send back. All tests share the static client and the server's data, so records one test posts
 * (profile, employees, partners, stock) stay for the others. Several checks read the first element
 * of a returned list, so they rely on the seed data putting nothing ahead of the record the test
 * created. JavaFX is started once so view classes can build controls, and the staff-page test runs
 * on the FX thread through TillBillTest.onFx.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.FoodSafetyDtos;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.dto.JournalCreateRequest;
import bg.market.desktop.dto.JournalEntryRequest;
import bg.market.desktop.dto.JournalEntryResponse;
import bg.market.desktop.dto.JournalResponse;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.LoginResponse;
import bg.market.desktop.dto.TraceabilityDtos;
import bg.market.desktop.haccp.HaccpAnswers;
import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The food-safety jobs as the views call the services, against the stand-in. */
class FoodSafetyJobsTest {

    private static final String BREAD = "40000000-0000-4000-8000-000000000001";
    private static ApiClient api;

    @BeforeAll
    static void signIn() throws Exception {
        ServicesStandIn.start(18190, 19190, Path.of("stubs/seed.json"));
        // The gateway URL matches the first port given to start, and it is set before the client
        // below is constructed.
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:18190");
        api = new ApiClient();
        // The login token becomes the bearer token for every later call in this class.
        api.setBearerToken(api.post("/api/auth/login", new LoginRequest("admin", "admin123"), LoginResponse.class).token());
        // Platform.startup throws IllegalStateException when the toolkit is already running, for
        // example after another test class in the same JVM, so that case is ignored.
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    @Test
    void anEntryFilledForTheDaysCheckShowsItDoneWithItsDeviation() {
        LocalTime at = LocalTime.of(8, 0);
        // One unit allowed from 0 to 4 and one check at 08:00 on all seven weekdays, so today
        // always has exactly one scheduled occurrence for this journal.
        JournalResponse fridges = api.post("/api/journals", new JournalCreateRequest("Хладилници", "TEMPERATURE", true,
                true, false, null, null, List.of(new FoodSafetyDtos.JournalUnitDto("Витрина", BigDecimal.ZERO,
                BigDecimal.valueOf(4))), List.of(new FoodSafetyDtos.JournalScheduleDto(at, List.of(DayOfWeek.values()))),
                List.of()), JournalResponse.class);
        // The key of the first form field addresses the entry's value in the map below.
        String key = fridges.form().get(0).key();
        // Taken in FoodSafetyView.SOFIA so the date asked for is the same day the view would ask
        // for.
        LocalDate today = LocalDate.now(FoodSafetyView.SOFIA);
        // The value 6 lies above the unit's upper bound of 4, which is what should mark the entry
        // as a deviation.
        JournalEntryResponse saved = api.post("/api/journals/" + fridges.id() + "/entries", new JournalEntryRequest(at,
                null, UUID.randomUUID(), Map.of(key, "6"), "Стоката е преместена.", null, null), JournalEntryResponse.class);

        FoodSafetyDtos.JournalDay day = api.get("/api/journals/day?date=" + today, FoodSafetyDtos.DayStatus.class)
                .journals().get(0);
        FoodSafetyDtos.Occurrence check = day.occurrences().get(0);
        assertEquals("DONE", check.status());
        assertEquals(saved.id(), check.entryId());
        assertEquals("Администратор", check.completedBy());
        assertTrue(check.deviation());
        // One deviating entry gives a count of 1, and the stored "6" comes back formatted with its
        // unit as "6 °C".
        assertEquals(1, day.deviations());
        assertEquals("6 °C", day.entries().get(0).items().get(0).value());
    }

    @Test
    void savedHaccpAnswersAreReadBackByANewView() {
        // Only the weekday hours are filled, and the room goes with a null id so the server
        // assigns one, which the reload must return unchanged.
        HaccpAnswers answers = new HaccpAnswers();
        answers.hoursWeekdays = "07:00-21:00";
        api.put("/api/haccp/profile", new HaccpDtos.ProfileRequest(answers), Object.class);
        HaccpDtos.RoomDto[] rooms = api.put("/api/haccp/rooms", List.of(new HaccpDtos.RoomDto(null, "Склад", "съхранение",
                null, null, null, null, null)), HaccpDtos.RoomDto[].class);

        // forRecords loads answers and rooms from the services, so these checks prove the saved
        // values round-trip and that the pane marks itself server-ready.
        var again = HaccpPane.forRecords(api);
        assertEquals("07:00-21:00", again.answers.hoursWeekdays);
        assertEquals(rooms[0].id(), again.rooms.get(0).id());
        assertTrue(again.serverReady);
    }

    @Test
    void clearedCleaningRowsStayClearedAfterSaving() {
        // The free-text agents field is filled while the row and zone lists are sent empty; after
        // reloading, agents() and zones() must still be empty, so the text does not bring the rows
        // back.
        HaccpAnswers answers = new HaccpAnswers();
        answers.cleaningAgents = "Савекс — подове — 2%";
        answers.cleaningAgentRows = new java.util.ArrayList<>();
        answers.cleaningZones = new java.util.ArrayList<>();
        api.put("/api/haccp/profile", new HaccpDtos.ProfileRequest(answers), Object.class);

        var again = HaccpPane.forRecords(api);
        assertEquals(List.of(), again.answers.agents());
        assertEquals(List.of(), again.answers.zones());
    }

    @Test
    void leavingAnEditedStaffCardForAnotherRowWarnsThatItIsNotSaved() throws Exception {
        // Two employees give the staff table at least two rows, so the selection can move from row
        // 0 to row 1.
        for (String name : List.of("Иван Петров", "Мария Колева"))
            api.post("/api/employees", new ExpenseDtos.EmployeeRequest(name, BigDecimal.TEN, null, null, true), Object.class);
        var data = HaccpPane.forRecords(api);
        // Selecting the first row, typing a position into the combo editor and then selecting the
        // second row without saving must leave a warning naming the first employee in the banner.
        String said = TillBillTest.onFx(() -> {
            var pane = new HaccpPane(api, null, new StatusBanner());
            pane.data = data;
            var page = new HaccpStaffStep(pane).staffPage();
            var table = (TableView<?>) page.lookup(".table-view");
            table.getSelectionModel().select(0);
            ((ComboBox<?>) page.lookup(".combo-box")).getEditor().setText("Касиер");
            table.getSelectionModel().select(1);
            return pane.banner.getText();
        });
        assertEquals("⚠ Промените по „Иван Петров“ не са записани - избери служителя и натисни „Запиши служителя“.", said);
    }

    @Test
    void aLotIsTracedFromItsDeliveryToTheSale() {
        // Supplier, free purchase invoice, a line of 10 loaves in batch L-17 expiring in 3 days,
        // then completion puts the lot into stock.
        String supplier = api.post("/api/partners", Map.of("name", "Мелница ООД", "supplier", true, "eik", "123456789"),
                Map.class).get("id").toString();
        String invoice = api.post("/api/purchase-invoices/free", Map.of("supplierId", supplier, "invoiceNumber", "0000000042"),
                Map.class).get("id").toString();
        api.post("/api/purchase-invoices/" + invoice + "/lines", Map.of("articleId", BREAD, "quantity", 10,
                "batchNumber", "L-17", "expiryDate", LocalDate.now().plusDays(3).toString()), Map.class);
        api.post("/api/purchase-invoices/" + invoice + "/complete", null, Map.class);
        // Selling 3 of the 10 loaves gives sold 3 and remaining 7 below; compareTo is used so the
        // BigDecimal scale does not matter.
        String sale = api.post("/api/sales", Map.of(), Map.class).get("id").toString();
        api.post("/api/sales/" + sale + "/lines", Map.of("articleId", BREAD, "quantity", 3), Map.class);
        api.post("/api/sales/" + sale + "/complete", Map.of("paymentMethod", "CASH"), Map.class);

        TraceabilityDtos.LotTrace lot = api.get("/api/traceability/articles/" + BREAD, TraceabilityDtos.ArticleTrace.class)
                .lots().get(0);
        assertEquals("L-17", lot.batchNumber());
        assertEquals("Мелница ООД", lot.source().supplierName());
        assertEquals(0, BigDecimal.valueOf(3).compareTo(lot.sold()));
        assertEquals(0, BigDecimal.valueOf(7).compareTo(lot.remaining()));
        // The lot's events come newest first, so the sale is listed before the delivery.
        List<TraceabilityDtos.LotEvent> events = api.get("/api/traceability/lots/" + lot.batchId() + "?page=0&size=50&articleId="
                + BREAD, TraceabilityDtos.LotEvents.class).events();
        assertEquals(List.of("SALE", "DELIVERY"), events.stream().map(TraceabilityDtos.LotEvent::type).toList());
        assertEquals(UUID.fromString(sale), events.get(0).saleId());
        // Writing off 1 loaf as expired waste must appear in the outgoing register as a WRITE_OFF
        // row whose recipient text describes the disposal and whose note is the given notes.
        api.post("/api/inventory/write-offs", Map.of("articleId", BREAD, "batchId", lot.batchId(), "quantity", 1,
                "reason", "EXPIRED", "disposalMethod", "WASTE", "notes", "Мухлясал"), Void.class);
        assertEquals(List.of("WRITE_OFF Изхвърлен като отпадък Мухлясал"), api.get("/api/traceability/register",
                TraceabilityDtos.Register.class).outgoing().stream()
                .filter(r -> r.articleId().equals(UUID.fromString(BREAD)))
                .map(r -> r.kind() + " " + r.recipientName() + " " + r.note()).toList());
    }
}
