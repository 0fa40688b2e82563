/*
 * Checks operator and register settings through ApiClient against services started by
 * ServicesStandIn on fixed ports. start signs in once as admin for the shared api client. signIn
 * uses a new client with no token, so the login call on its own is tested. assertThrowsApi turns a
 * refusal into its HTTP status, so tests can assert 400 or 401.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ClusterDtos;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.LoginResponse;
import bg.market.desktop.dto.UserDtos;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

/** Operators and registers, asked as OperatorsView, LoginView and RegistersView ask, of the stand-in. */
class SettingsJobsTest {

    /**
     * Admin client used for the settings calls; set in start before any test.
     */
    static ApiClient api;

    @BeforeAll
    static void start() throws Exception {
        ServicesStandIn.start(18151, 19151, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:18151");
        api = new ApiClient();
        api.setBearerToken(signIn("admin", "admin123").token());
    }

    @AfterAll
    static void stop() {
        // Clears the gateway property so that later test classes set their own.
        System.clearProperty("ctrl36.gateway");
    }

    static LoginResponse signIn(String username, String password) {
        // A new client without a bearer token, so only the credentials decide the answer.
        return new ApiClient().post("/api/auth/login", new LoginRequest(username, password, null, null), LoginResponse.class);
    }

    @Test
    void aNewOperatorIsActiveAndSignsInWithThePasswordGivenThenWithTheChangedOne() {
        UserDtos.UserResponse made = api.post("/api/users",
                new UserDtos.CreateUserRequest("ivan", "123456", "Иван Петров", "CASHIER"), UserDtos.UserResponse.class);
        assertTrue(made.active());
        assertEquals("CASHIER", signIn("ivan", "123456").role());
        // After the change, the old password gets 401 and the new one signs in as the same user
        // id.
        api.put("/api/users/" + made.id() + "/password", new UserDtos.ChangePasswordRequest("654321"), UserDtos.UserResponse.class);
        assertEquals(401, assertThrowsApi(() -> signIn("ivan", "123456")));
        assertEquals(made.id(), signIn("ivan", "654321").userId());
        ClusterDtos.LoginUser[] offered = new ApiClient().get("/api/cluster/login-users", ClusterDtos.LoginUser[].class);
        // The new operator is offered on the login list with length 6, the length of both
        // passwords set.
        assertTrue(java.util.Arrays.asList(offered).contains(new ClusterDtos.LoginUser("ivan", "Иван Петров", "CASHIER", 6)));
    }

    @Test
    void theRegistersShowThisTillAndATillJoinsOnlyWithTheCodeShown() {
        ClusterDtos.ClusterInfo info = api.get("/api/cluster/info", ClusterDtos.ClusterInfo.class);
        assertEquals("Каса 1", info.registerName());
        String code = api.get("/api/registers/pairing-code", bg.market.desktop.dto.PairingCodeResponse.class).code();
        // Any code other than the one shown is refused with 400; the wrong code is chosen so it
        // always differs from the real one.
        assertEquals(400, assertThrowsApi(() -> api.post("/api/cluster/join",
                new ClusterDtos.JoinRequest("127.0.0.1", "000000".equals(code) ? "111111" : "000000", "Каса 2", true),
                ClusterDtos.JoinResult.class)));
        api.post("/api/cluster/join", new ClusterDtos.JoinRequest("127.0.0.1", code, "Каса 2", true), ClusterDtos.JoinResult.class);
        // After a join with the right code, the new till is the first peer listed.
        assertEquals("Каса 2", api.get("/api/cluster/info", ClusterDtos.ClusterInfo.class).peers().get(0).registerName());
    }

    /**
     * Returns the status of the ApiException that call throws; if call succeeds, an AssertionError
     * fails the test.
     */
    static int assertThrowsApi(Runnable call) {
        try {
            call.run();
        } catch (ApiException refused) {
            return refused.statusCode();
        }
        throw new AssertionError("not refused");
    }
}
