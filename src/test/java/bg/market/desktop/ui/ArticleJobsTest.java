/*
 * Drives the back office's article work end to end against the services started by
 * ServicesStandIn. Each test creates its own articles through one shared, signed-in ApiClient. It
 * then checks the result through REST calls or through the JavaFX views and helpers the tests
 * build. signIn starts the services, points the gateway and agent properties at them, logs in once
 * and starts the JavaFX toolkit, so every test runs against the same growing data and gives its
 * articles distinct barcodes. View code is built and read inside onFx, and asynchronous loads are
 * awaited with waitFor.
 */
package bg.market.desktop.ui;

import static bg.market.desktop.ui.LoginViewTest.onFx;
import static bg.market.desktop.ui.LoginViewTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.ImageCompression;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ArticleCreateRequest;
import bg.market.desktop.dto.ArticleGroupCreateRequest;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticleMergeDtos;
import bg.market.desktop.dto.ArticlePriceUpdateRequest;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.MarkupGroupDtos;
import bg.market.desktop.dto.PagedResponse;
import bg.market.desktop.dto.PriceHistoryResponse;
import bg.market.desktop.dto.TaxGroupResponse;
import bg.market.desktop.catalogue.Catalogue;
import com.fasterxml.jackson.databind.JsonNode;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServicesStandIn;

/** The article jobs of the back office, each through the program's own calls, against the stand-in. */
class ArticleJobsTest {

    /**
     * Fixed id sent as the second field of every article request built here, both in article and
     * in NewArticleDialog.request.
     */
    static final UUID TAX = UUID.fromString("30000000-0000-4000-8000-000000000001");
    /**
     * Created and given a bearer token in signIn; every test reuses it, so data made by one test
     * stays visible to the others in the same run.
     */
    static ApiClient api;

    @BeforeAll
    static void signIn() throws Exception {
        // The two ports given to start reappear below as the gateway URL and the agent port; the
        // properties are set before the first ApiClient is built.
        ServicesStandIn.start(18110, 19110, Path.of("stubs/seed.json"));
        System.setProperty("market.gateway", "http://127.0.0.1:18110");
        System.setProperty("market.agentPort", "19110");
        api = new ApiClient();
        // The login answer is read as a plain JsonNode and only its token field is kept.
        api.setBearerToken(api.post("/api/auth/login", Map.of("username", "admin", "password", "admin123"),
                JsonNode.class).path("token").asText());
        // Platform.startup throws IllegalStateException when the toolkit is already running, for
        // example when another test class in the same JVM started it first, so that case is
        // ignored.
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    /**
     * Only the properties are cleared; the started services are left running.
     */
    @AfterAll
    static void leave() {
        System.clearProperty("market.gateway");
        System.clearProperty("market.agentPort");
    }

    /**
     * Creates one article with a single barcode and the purchase price given as text, so the
     * BigDecimal keeps the scale written by the caller; the 20 beside it and the unit "бр." are
     * the same for every call, and most remaining fields are null.
     */
    static ArticleResponse article(String name, String barcode, String purchasePrice) {
        return api.post("/api/products", new ArticleCreateRequest(name, TAX, null, List.of(), null, null,
                new BigDecimal(purchasePrice), new BigDecimal("20"), false, null, null, null, List.of(barcode), "Администратор",
                "бр.", null, null, null, null, null, null, null, null, null, null, null, null, null), ArticleResponse.class);
    }

    @Test
    void aPhotoUploadedIsShownAgainAfterARestart(@TempDir Path dir) throws Exception {
        ArticleResponse bread = article("Питка", "3800000002014", "0.80");
        File picture = dir.resolve("photo.png").toFile();
        // A new BufferedImage starts all black, which is enough for a readable 40 × 30 PNG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The picture is compressed to JPEG with ImageCompression before upload, and the
        // compressed bytes are what the server receives.
        api.postFile("/api/products/" + bread.id() + "/image", ImageCompression.toCompressedJpeg(picture),
                "photo.jpg", "image/jpeg", ArticleResponse.class);

        // A second client with its own token reads the article back, so only what the server
        // stored can make the photo appear.
        ApiClient restarted = new ApiClient();
        restarted.setBearerToken(api.post("/api/auth/login", Map.of("username", "admin", "password", "admin123"),
                JsonNode.class).path("token").asText());
        ArticleResponse again = restarted.get("/api/products/" + bread.id(), ArticleResponse.class);
        // The Host answers without any UI: no owner window, messages dropped, confirmations
        // accepted, and call runs the work at once on the calling thread and hands its result on.
        ArticlePhotoBox box = onFx(() -> new ArticlePhotoBox(restarted, new ArticlePhotoBox.Host() {
            @Override public UUID articleId() { return bread.id(); }
            @Override public Window window() { return null; }
            @Override public void say(String text, boolean error) {}
            @Override public boolean confirm(String question) { return true; }
            @Override public <T> void call(Supplier<T> work, Consumer<T> onSuccess, Consumer<String> onError) {
                onSuccess.accept(work.get());
            }
        }));
        // load runs inside onFx, so the synchronous call above also runs on the FX thread and the
        // photo is in place before hasPhoto is read.
        onFx(() -> {
            box.load(bread.id(), again.hasImage());
            return null;
        });
        assertTrue(onFx(box::hasPhoto));
    }

    @Test
    void anEditedArticleKeepsItsGroupsAndAGroupTakesAnother() {
        ArticleGroupResponse group = api.post("/api/article-groups",
                new ArticleGroupCreateRequest("Тестени", null, false, null, false, null), ArticleGroupResponse.class);
        ArticleResponse first = article("Баница", "3800000002021", "1.50");
        ArticleResponse second = article("Кифла", "3800000002038", "0.40");
        api.post("/api/products/" + first.id() + "/groups/" + group.id(), null, ArticleResponse.class);
        // After the first assignment the article's group list must be exactly this one name.
        assertEquals(List.of("Тестени"), api.get("/api/products/" + first.id(), ArticleResponse.class).groupNames());

        api.post("/api/products/" + second.id() + "/groups/" + group.id(), null, ArticleResponse.class);
        // constructCollectionType builds the generic List<ArticleResponse> type that a Class
        // literal cannot express.
        List<ArticleResponse> members = api.get("/api/products/by-group/" + group.id(),
                api.objectMapper().getTypeFactory().constructCollectionType(List.class, ArticleResponse.class));
        // The names are compared as a set, so the order in which the server lists group members
        // does not matter.
        assertEquals(Set.of("Баница", "Кифла"), Set.copyOf(members.stream().map(ArticleResponse::name).toList()));
    }

    @Test
    void aPriceChangedTwiceShowsBothChangesInItsHistory() {
        ArticleResponse cheese = article("Кашкавал", "3800000002045", "10.00");
        // Two successive price updates; the second starts from the price set by the first.
        api.patch("/api/products/" + cheese.id() + "/price",
                new ArticlePriceUpdateRequest(null, new BigDecimal("12.50"), "Администратор", "Нова доставка"), ArticleResponse.class);
        api.patch("/api/products/" + cheese.id() + "/price",
                new ArticlePriceUpdateRequest(null, new BigDecimal("13.90"), "Администратор", "Поскъпване"), ArticleResponse.class);
        // constructParametricType gives Jackson the PagedResponse<PriceHistoryResponse> type; a
        // page of 20 covers the two entries made here.
        PagedResponse<PriceHistoryResponse> history = api.get("/api/products/price-history/by-article/" + cheese.id()
                + "?page=0&size=20", api.objectMapper().getTypeFactory().constructParametricType(PagedResponse.class,
                PriceHistoryResponse.class));
        // The expected first old price, 12.00, is the 10.00 purchase price raised by the 20 passed
        // in article. The lines are sorted as strings, so page order does not matter: "12.00 …"
        // sorts before "12.50 …".
        assertEquals(List.of("12.00 → 12.50 Нова доставка", "12.50 → 13.90 Поскъпване"), history.items().stream()
                .map(h -> h.oldPrice() + " → " + h.newPrice() + " " + h.reason()).sorted().toList());
    }

    @Test
    void aMarkupGroupRepricesItsNewMember() {
        ArticleResponse oil = article("Олио", "3800000002052", "3.00");
        MarkupGroupDtos.MarkupGroupResponse group = api.post("/api/markup-groups",
                new MarkupGroupDtos.MarkupGroupRequest("Надценка 40", new BigDecimal("40"), null, null, null),
                MarkupGroupDtos.MarkupGroupResponse.class);
        // The response counts the articles repriced now and carries the group with its new member
        // count.
        MarkupGroupDtos.MembersResponse added = api.post("/api/markup-groups/" + group.id() + "/articles",
                new MarkupGroupDtos.MembersRequest(List.of(oil.id()), true, "Администратор"), MarkupGroupDtos.MembersResponse.class);
        assertEquals(1, added.repricedNow());
        assertEquals(1, added.group().articleCount());
        // 3.00 with a 40 % markup: 3.00 × 1.40 = 4.20. BigDecimal.equals is used, so the returned
        // price must also have two decimals.
        assertEquals(new BigDecimal("4.20"), api.get("/api/products/" + oil.id(), ArticleResponse.class).salePrice());
    }

    @Test
    void twoDuplicatesMergeIntoOneWithBothBarcodes() {
        // Same name, different barcodes, so the two articles form a duplicate pair.
        article("Брашно тип 500 1 кг", "3800000002069", "1.00");
        article("Брашно тип 500 1 кг", "3800000002076", "1.00");
        // The whole catalogue is streamed and parsed by Catalogue.read before duplicates are
        // searched.
        List<ArticleResponse> all = api.getStreamed("/api/products/catalogue",
                body -> Catalogue.read(body, api.objectMapper())).articles();
        // Articles from other tests may form pairs too, so the pair is picked by name prefix; an
        // empty set is passed as the second argument.
        DuplicatePairs.Pair pair = DuplicatePairs.find(all, Set.of()).stream()
                .filter(p -> p.first().name().startsWith("Брашно")).findFirst().orElseThrow();
        // The merger sends its requests through api::post; the checks below show the first article
        // of the pair is kept and the second deactivated. outcome.report becomes the assertion
        // message if the merge is incomplete.
        ArticleMerger.Outcome outcome = new ArticleMerger(api::post).merge(pair.first().id(), pair.second().id(), "Администратор");
        assertTrue(outcome.complete(), outcome.report());

        ArticleResponse kept = api.get("/api/products/" + pair.first().id(), ArticleResponse.class);
        assertEquals(Set.of("3800000002069", "3800000002076"), Set.copyOf(kept.barcodes()));
        assertFalse(api.get("/api/products/" + pair.second().id(), ArticleResponse.class).active());
        // These two checks assume no other merge ran on this server: nothing is left unfinished
        // and exactly one merge is recorded.
        assertEquals(List.of(), api.get("/api/products/merges/unfinished", List.class));
        assertEquals(1, api.get("/api/products/merges", ArticleMergeDtos.MergeResponse[].class).length);
    }

    @Test
    void anArticleFoundInTheSharedLibraryByBarcodeIsTakenIntoTheShop() throws Exception {
        // The agent's shared-library lookup is called directly, with 10 as the last argument.
        JsonNode answer = api.agent("GET", "/agent/articles/lookup?barcode=3800000001024", null, 10);
        assertTrue(answer.path("found").asBoolean());
        TextField name = new TextField();
        ComboBox<String> brand = new ComboBox<>();
        TextField size = new TextField();
        TextField specification = new TextField();
        TextField percent = new TextField();
        // fillFromSharedLibrary writes into controls, so it runs on the FX thread; the Label
        // passed last is a throwaway.
        onFx(() -> {
            NewArticleDialog.fillFromSharedLibrary(answer.path("article"), name, brand, size, specification, percent, new Label());
            return null;
        });
        assertEquals("Сирене", name.getText());
        // The article is created from the filled name, brand and size joined by single spaces,
        // under the barcode the library knew.
        article(name.getText() + " " + brand.getValue() + " " + size.getText(), "3800000001024", "8.00");
        ArticleResponse taken = api.get("/api/products/by-barcode/3800000001024", ArticleResponse.class);
        assertEquals("Сирене Маджаров 400 г", taken.name());
    }

    @Test
    void aNewArticlesBarcodeOwnedByNoArticleIsLookedUpInTheSharedLibrary() throws Exception {
        // The view needs a Scene so that applyCss and layout give its controls their children.
        // After the new-article button is fired, the barcode combo and the full-name field are
        // found among those children by prompt text.
        TextField name = onFx(() -> {
            ArticleView view = new ArticleView(api, null, new AuthSession());
            new Scene(view);
            LicenseServerViewTest.button(view, "+ Нов артикул").fire();
            view.applyCss();
            view.layout();
            @SuppressWarnings("unchecked")
            ComboBox<String> barcode = LicenseServerViewTest.all(view, ComboBox.class,
                    c -> c.getPromptText() != null && c.getPromptText().startsWith("Баркод")).get(0);
            // Both the editor text and the value are set, so whichever one the dialog reacts to
            // sees the barcode.
            barcode.getEditor().setText("3800000001017");
            barcode.setValue("3800000001017");
            return LicenseServerViewTest.all(view, TextField.class,
                    f -> f.getPromptText() != null && f.getPromptText().startsWith("Пълното име")).get(0);
        });
        // The lookup answers asynchronously; waitFor polls until the name field is filled, and the
        // text is then read on the FX thread.
        waitFor(() -> !name.getText().isEmpty());
        assertEquals("КИСЕЛО МЛЯКО", onFx(name::getText));
    }

    @Test
    void aNewArticleSizedInMillilitresIsStoredInMillilitres() {
        String size = "250 мл";
        // weight and weightUnit parse the size text "250 мл", and their results go into the create
        // request.
        ArticleResponse milk = api.post("/api/products", NewArticleDialog.request("Прясно мляко", TAX, List.of(), null,
                new BigDecimal("1.20"), new BigDecimal("20"), List.of("3800000002083"), "Администратор", "PIECE", null, null,
                NewArticleDialog.weight(size), NewArticleDialog.weightUnit(size)), ArticleResponse.class);
        // The unit comes back as the server's constant MILLILITER.
        assertEquals("MILLILITER", api.get("/api/products/" + milk.id(), ArticleResponse.class).weightUnit());
    }

    @Test
    void aPluThatIsNoNumberStopsTheSaveWithAMessage() throws Exception {
        ArticleView view = onFx(() -> {
            ArticleView v = new ArticleView(api, null, new AuthSession());
            new Scene(v);
            LicenseServerViewTest.button(v, "+ Нов артикул").fire();
            v.applyCss();
            v.layout();
            return v;
        });
        // Saving is tried only after a tax group has loaded into a combo, so the stop seen comes
        // from the PLU field.
        waitFor(() -> !LicenseServerViewTest.all(view, ComboBox.class, c -> c.getValue() instanceof TaxGroupResponse).isEmpty());
        onFx(() -> {
            LicenseServerViewTest.all(view, TextField.class,
                    f -> f.getPromptText() != null && f.getPromptText().startsWith("Пълното име")).get(0).setText("Боза");
            // "12а" ends in a letter, so it is not a whole number, and the save must stop with the
            // message checked below.
            LicenseServerViewTest.all(view, TextField.class, f -> "По избор".equals(f.getPromptText())).get(0).setText("12а");
            LicenseServerViewTest.button(view, "Запази").fire();
            return null;
        });
        assertTrue(onFx(() -> view.banner().getText().contains("PLU кодът трябва да е цяло число.")));
    }
}
