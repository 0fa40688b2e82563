/*
 * Imports the bundled example backup through DataImportView as the "tremol" format and checks both
 * the report and the server. The report TextArea fills asynchronously, so the test waits for
 * "Създадени" before reading it. It expects all three articles created, each listed with its price
 * in comma-decimal euros, and then finds the coffee article by barcode through the search
 * endpoint.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.scene.control.TextArea;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

class DataImportViewTest {

    @Test
    void theExampleExportOfTheOldProgramCreatesItsArticles() throws Exception {
        ServicesStandIn.start(18164, 19164, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:18164");
        System.setProperty("ctrl36.agentPort", "19164");
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        ApiClient api = new ApiClient();
        api.setBearerToken(api.post("/api/auth/login", Map.of("username", "admin", "password", "admin123"),
                bg.market.desktop.dto.LoginResponse.class).token());
        DataImportView view = LoginViewTest.onFx(() -> new DataImportView(api));
        view.runImport("tremol", new File("stubs/import/TremolPos_example.bak"));
        TextArea report = LicenseServerViewTest.all(view, TextArea.class, t -> true).get(0);
        LicenseServerViewTest.waitFor(() -> report.getText().contains("Създадени"));
        String text = LoginViewTest.onFx(report::getText);
        assertTrue(text.contains("Създадени 3 от 3 артикула"), text);
        assertTrue(text.contains("Кафе мляно 250 г  8,40 €") && text.contains("Захар кристална 1 кг  2,60 €")
                && text.contains("Сирене краве  14,90 €"), text);
        // Reading into a raw List.class leaves each item as a Map, so the name is taken by key.
        List<?> made = api.get("/api/products/search-by-name-or-barcode?q=3800000101017", List.class);
        assertTrue(made.size() == 1 && ((Map<?, ?>) made.get(0)).get("name").toString().startsWith("Кафе мляно"));
    }
}
