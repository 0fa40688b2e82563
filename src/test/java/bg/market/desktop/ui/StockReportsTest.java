/*
 * Exercises the stock screens' server calls against a ServicesStandIn server. It logs in once,
 * then each test makes its own product, stocks or sells it through the deliver and sell helpers,
 * and reads a report back filtered to that product. Four reports are checked: expiring lots,
 * losses with their protocol number, bought-together pairs after a count, and low-stock
 * notifications. The tests share one ApiClient and one server, so every check looks only at rows
 * for the article it made or uses an at-least count.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.AddInvoiceLineRequest;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.LoginResponse;
import bg.market.desktop.dto.LossDtos;
import bg.market.desktop.dto.MarkdownDtos;
import bg.market.desktop.dto.NotificationDtos;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.PurchaseInvoiceResponse;
import bg.market.desktop.dto.StatisticsDtos;
import bg.market.desktop.dto.StockTakeDtos;
import com.fasterxml.jackson.databind.JsonNode;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

/** Warehouse expiry, the losses, bought-together and notifications, asked as their screens ask, of the stand-in. */
class StockReportsTest {

    /**
     * A seeded article's id. The bought-together test sells it with new milk and expects its name,
     * "Хляб бял 500 г", on the pane's second line.
     */
    static final UUID BREAD = UUID.fromString("40000000-0000-4000-8000-000000000001");
    static ApiClient api;

    @BeforeAll
    static void start() throws Exception {
        // The gateway property set below has to name the same port, 18141, that the server starts
        // on.
        ServicesStandIn.start(18141, 19141, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:18141");
        api = new ApiClient();
        // Logs in and keeps the returned token as the bearer for every later call of the shared
        // client.
        api.setBearerToken(api.post("/api/auth/login", new LoginRequest("admin", "admin123", null, null),
                LoginResponse.class).token());
    }

    /** A delivery of the article in lot L1 expiring in the days given; its invoice completed. */
    static void deliver(UUID article, String lot, int expiresIn, String quantity) {
        // Every call makes a fresh supplier partner, so deliveries never reuse one.
        PartnerResponse supplier = api.post("/api/partners", Map.of("name", "Доставчик", "supplier", true), PartnerResponse.class);
        PurchaseInvoiceResponse invoice = api.post("/api/purchase-invoices/free", Map.of("supplierId", supplier.id()),
                PurchaseInvoiceResponse.class);
        // One invoice line. The quantity is parsed from the text given, and the lot expires
        // expiresIn days from today, so 5 gives today plus 5.
        api.post("/api/purchase-invoices/" + invoice.id() + "/lines", new AddInvoiceLineRequest(article, lot,
                new BigDecimal(quantity), BigDecimal.ONE, null, false, LocalDate.now().plusDays(expiresIn), null, null, null),
                PurchaseInvoiceResponse.class);
        // The invoice is completed only after its line is added. The tests then expect the lot and
        // its quantity in the stock reports.
        api.post("/api/purchase-invoices/" + invoice.id() + "/complete", null, PurchaseInvoiceResponse.class);
    }

    /**
     * Rings up one bill holding one unit of each article given and pays it in cash. Each call is
     * one basket for the bought-together count.
     */
    static void sell(UUID... articles) {
        // Each bill gets a random register id. The sale's id is read from the JSON reply for the
        // line and complete calls.
        JsonNode sale = api.post("/api/sales", Map.of("registerId", UUID.randomUUID()), JsonNode.class);
        for (UUID article : articles) {
            api.post("/api/sales/" + sale.path("id").asText() + "/lines", Map.of("articleId", article, "quantity", 1), JsonNode.class);
        }
        api.post("/api/sales/" + sale.path("id").asText() + "/complete", Map.of("paymentMethod", "CASH"), JsonNode.class);
    }

    @Test
    void aDeliveredLotShowsAmongTheExpiringOnlyWithinTheDaysAsked() {
        // The product's id comes back as JSON text and is turned into a UUID with
        // String.transform.
        UUID article = api.post("/api/products", Map.of("name", "Кисело мляко", "purchasePrice", 1, "salePrice", 2,
                "vatPercent", 20), JsonNode.class).path("id").asText().transform(UUID::fromString);
        deliver(article, "L-7", 5, "10");
        // The report lists other lots too, so it is filtered to this article. orElseThrow fails
        // the test if the lot is absent.
        MarkdownDtos.ExpiringLot lot = api.get("/api/inventory/reports/expiring-lots?days=7",
                MarkdownDtos.ExpiringLotsReport.class).rows().stream().filter(r -> r.articleId().equals(article)).findFirst().orElseThrow();
        assertEquals("L-7", lot.batchNumber());
        // The lot was delivered with an expiry five days out, so it has 5 days left, and all 10
        // units are still there.
        assertEquals(5, lot.daysLeft());
        assertEquals(0, new BigDecimal("10").compareTo(lot.remainingQuantity()));
        // A 3-day window leaves out the lot with 5 days left, while the 7-day window took it in.
        assertTrue(api.get("/api/inventory/reports/expiring-lots?days=3", MarkdownDtos.ExpiringLotsReport.class).rows().stream()
                .noneMatch(r -> r.articleId().equals(article)));
    }

    @Test
    void theLossesShowAWriteOffAndAnApprovedStockTakesShortage() {
        UUID article = api.post("/api/products", Map.of("name", "Сирене", "purchasePrice", 4, "salePrice", 6,
                "vatPercent", 20), JsonNode.class).path("id").asText().transform(UUID::fromString);
        // Stock goes from 5 delivered to 4 after the write-off of 1. The take then counts 2, a
        // shortage of 2.
        deliver(article, "S-1", 30, "5");
        api.post("/api/inventory/write-offs", Map.of("articleId", article, "quantity", 1, "category", "DAMAGED",
                "reason", "DAMAGED"), Void.class);
        // The stock take is opened for this article alone, then counted, submitted and completed
        // in that order. The shortage is expected among the losses afterwards.
        StockTakeDtos.Detail take = api.post("/api/inventory/stock-takes", Map.of("articleIds", List.of(article)),
                StockTakeDtos.Detail.class);
        api.post("/api/inventory/stock-takes/" + take.id() + "/counts", Map.of("articleId", article, "countedQuantity", 2),
                StockTakeDtos.Detail.class);
        api.post("/api/inventory/stock-takes/" + take.id() + "/submit", Map.of(), StockTakeDtos.Detail.class);
        api.post("/api/inventory/stock-takes/" + take.id() + "/complete", Map.of(), StockTakeDtos.Detail.class);
        // A from/to range covering today alone, reused for both reads of the losses.
        String today = "?from=" + LocalDate.now() + "&to=" + LocalDate.now();
        List<LossDtos.LossRow> rows = api.get("/api/inventory/reports/losses" + today, LossDtos.LossReport.class).rows()
                .stream().filter(r -> r.articleId().equals(article)).toList();
        // The write-off row comes before the stock-take row.
        assertEquals(List.of("WRITE_OFF", "STOCK_TAKE"), rows.stream().map(LossDtos.LossRow::source).toList());
        // At 4.00 a unit, the one written-off unit is worth 4.00 and the shortage of 2 is worth
        // 8.00.
        assertEquals(0, new BigDecimal("4.00").compareTo(rows.get(0).value()));
        assertEquals(0, new BigDecimal("8.00").compareTo(rows.get(1).value()));
        // A protocol is made for the write-off row alone, by its source id.
        LossDtos.ProtocolResponse protocol = api.post("/api/inventory/reports/losses/protocol",
                new LossDtos.ProtocolRequest(List.of(rows.get(0).sourceId())), LossDtos.ProtocolResponse.class);
        // Read again, the write-off row now carries the number the protocol reply gave.
        assertEquals(protocol.protocolNumber(), api.get("/api/inventory/reports/losses" + today, LossDtos.LossReport.class)
                .rows().stream().filter(r -> r.sourceId().equals(rows.get(0).sourceId())).findFirst().orElseThrow().protocolNumber());
    }

    @Test
    void twoArticlesSoldTogetherInThreeBillsAreRankedOnceCounted() {
        // A new article with only a sale price and VAT set.
        UUID milk = api.post("/api/products", Map.of("name", "Мляко", "salePrice", 2, "vatPercent", 20), JsonNode.class)
                .path("id").asText().transform(UUID::fromString);
        // Three bills, each holding bread and milk, so the pair should count 3 baskets.
        for (int i = 0; i < 3; i++) {
            sell(BREAD, milk);
        }
        String period = "from=" + LocalDate.now() + "&to=" + LocalDate.now();
        // Before a count runs, today's ranking is expected to be empty even though the three bills
        // exist.
        assertEquals(List.of(), api.get("/api/statistics/pairs/ranking?limit=50&" + period,
                api.objectMapper().getTypeFactory().constructCollectionType(List.class, StatisticsDtos.RankedPair.class)));
        // The count may take in more bills than these three, so only a floor of 3 is checked.
        assertTrue(api.post("/api/statistics/count", Map.of(), StatisticsDtos.CountResult.class).baskets() >= 3);
        List<StatisticsDtos.RankedPair> ranking = api.get("/api/statistics/pairs/ranking?limit=50&" + period,
                api.objectMapper().getTypeFactory().constructCollectionType(List.class, StatisticsDtos.RankedPair.class));
        // The pair is matched with its two ids in either order and exactly 3 baskets together.
        assertTrue(ranking.stream().anyMatch(p -> List.of(p.firstArticleId(), p.secondArticleId()).containsAll(List.of(BREAD, milk))
                && p.basketsTogether() == 3));
        // Milk's companions over the same day range, at most 10.
        StatisticsDtos.Companions with = api.get("/api/statistics/bought-together/" + milk + "/companions?limit=10&" + period,
                StatisticsDtos.Companions.class);
        // BoughtTogetherPane.lines builds the rows the pane shows, and bread is expected on the
        // second of them.
        assertEquals("Хляб бял 500 г", BoughtTogetherPane.lines(with).get(1).name());
    }

    @Test
    void aScanFindsAnArticleBelowItsMinimumAndDoneTakesItOffTheList() {
        UUID article = api.post("/api/products", Map.of("name", "Олио", "salePrice", 3, "vatPercent", 20), JsonNode.class)
                .path("id").asText().transform(UUID::fromString);
        // Only 2 units are delivered, so the minimum of 5 set next puts the article below it.
        deliver(article, "O-1", 300, "2");
        api.put("/api/inventory/articles/" + article + "/stock-settings", Map.of("minQuantity", 5, "maxQuantity", 20), JsonNode.class);
        // The scan may raise notes for other articles as well, so at least one new note is
        // expected.
        assertTrue(api.post("/api/notifications/scan", Map.of(), NotificationDtos.ScanResult.class).created() >= 1);
        var listType = api.objectMapper().getTypeFactory().constructCollectionType(List.class, NotificationDtos.Notification.class);
        // all=false asks for the open notes. The note for this article carries the low-stock
        // label.
        List<NotificationDtos.Notification> open = api.get("/api/notifications?all=false", listType);
        NotificationDtos.Notification low = open.stream().filter(n -> article.equals(n.articleId())).findFirst().orElseThrow();
        assertEquals("Ниска наличност", low.typeLabel());
        // Marking the note done with an empty note text takes it off the open list read just
        // after.
        api.post("/api/notifications/" + low.id() + "/done", Map.of("note", ""), NotificationDtos.Notification.class);
        assertTrue(api.<List<NotificationDtos.Notification>>get("/api/notifications?all=false", listType).stream()
                .noneMatch(n -> n.id().equals(low.id())));
    }
}
