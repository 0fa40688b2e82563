package bg.market.desktop.ui.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.StaffDtos;
import com.fasterxml.jackson.databind.JsonNode;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import javafx.application.Platform;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

class LeaveRequestDialogTest {

    /**
     * Runs work on the FX thread and blocks the caller until it returns, for at most ten seconds.
     * If work throws, the future is never completed, so the caller gets a TimeoutException after
     * those ten seconds instead of the original error.
     */
    static <T> T onFx(Supplier<T> work) throws Exception {
        var done = new CompletableFuture<T>();
        Platform.runLater(() -> done.complete(work.get()));
        return done.get(10, TimeUnit.SECONDS);
    }

    /**
     * Checks the condition on the FX thread up to 100 times, 100 ms apart, about ten seconds in
     * all. It returns quietly when time runs out, so the assertion that follows is what reports
     * the failure.
     */
    static void waitFor(Supplier<Boolean> seen) throws Exception {
        for (int i = 0; i < 100 && !onFx(seen); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Logs in and uses the "token" field of the JSON reply as the bearer token; if that field is
     * missing, path and asText give an empty token rather than throwing.
     */
    static ApiClient signedIn(String user, String password) {
        ApiClient api = new ApiClient();
        api.setBearerToken(api.post("/api/auth/login", Map.of("username", user, "password", password), JsonNode.class)
                .path("token").asText());
        return api;
    }

    @Test
    void aLeaveAskedAtTheTillAndApprovedShowsInTheScheduleAndTheBalance() throws Exception {
        ServicesStandIn.start(18172, 19172, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:18172");
        // Platform.startup throws IllegalStateException when the toolkit is already running in
        // this JVM, for example after another test started it, so that case is ignored.
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        try {
            ApiClient manager = signedIn("admin", "admin123");
            ExpenseDtos.EmployeeResponse cashier = manager.post("/api/employees", new ExpenseDtos.EmployeeRequest(
                    "Касиер", new BigDecimal("1000"), null, null, true), ExpenseDtos.EmployeeResponse.class);
            // Working days "1,2,3,4,5" (Monday to Friday); the final 20 is the figure the balance
            // assertion below subtracts the approved days from.
            manager.put("/api/staff/regimes/" + cashier.id(), new StaffDtos.RegimeRequest("WEEKDAYS", null, null, null,
                    "1,2,3,4,5", true, null, null, false, 20), StaffDtos.RegimeResponse.class);

            LeaveRequestDialog asking = LeaveRequestDialog.forTest(signedIn("kasa", "kasa123"));
            onFx(() -> asking.build());
            asking.load();
            waitFor(() -> asking.calendar().getChildren().stream().anyMatch(n -> !n.isDisabled() && n instanceof javafx.scene.control.Button));
            // Takes the first Monday on or after the date 14 days ahead, so picking it and first+2
            // spans Monday to Wednesday, all working days under the regime.
            LocalDate first = LocalDate.now().plusDays(14).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
            onFx(() -> {
                asking.pick(first);
                asking.pick(first.plusDays(2));
                return null;
            });
            waitFor(() -> !asking.counted().getText().isBlank());
            onFx(() -> {
                asking.sendButton().fire();
                return null;
            });
            waitFor(() -> asking.message().getText().contains("изпратена"));

            List<StaffDtos.LeaveRequestResponse> waiting = manager.get("/api/staff/requests?all=false",
                    manager.objectMapper().getTypeFactory().constructCollectionType(List.class, StaffDtos.LeaveRequestResponse.class));
            // The counted days come from the services rather than an assumed three, so the later
            // checks compare against whatever the services counted.
            int days = waiting.get(0).countedDays();
            assertTrue(days > 0);
            // The second Decision field, "7", is what the leaves table later shows as orderNo.
            manager.post("/api/staff/requests/" + waiting.get(0).id() + "/approve", new StaffDtos.Decision(null, "7", null),
                    StaffDtos.DecisionResult.class);

            // The employee supplier returns only the cashier, so row 0 of each table belongs to
            // the cashier; the message sink ignores every text.
            StaffSchedulePane schedule = onFx(() -> new StaffSchedulePane(manager, (text, error) -> { }, () -> List.of(cashier)));
            StaffLeavesPane leaves = onFx(() -> new StaffLeavesPane(manager, (text, error) -> { }, () -> List.of(cashier)));
            onFx(() -> {
                schedule.show(YearMonth.from(first));
                leaves.show(first.getYear());
                return null;
            });
            waitFor(() -> !schedule.table().getItems().isEmpty() && !leaves.balances().getItems().isEmpty()
                    && !leaves.leaves().getItems().isEmpty());
            assertEquals(days, onFx(() -> schedule.table().getItems().get(0).leaveDays()));
            assertEquals(20 - days, onFx(() -> leaves.balances().getItems().get(0).available()));
            assertEquals("7", onFx(() -> leaves.leaves().getItems().get(0).orderNo()));
        } finally {
            System.clearProperty("ctrl36.gateway");
        }
    }
}
