/*
 * Runs invoice reading against the services started by ServicesStandIn. signIn logs in as admin
 * once for the class, sets the bearer token and creates the supplier that INVOICE names. photo()
 * draws a QR code of the invoice JSON onto a white PNG and prepares it with PhotoScaler, and
 * read() uploads it to /api/ai/scans. The tests follow a scan to an approved purchase invoice and
 * a scan with no code to a failure. They check how orientation is fixed, and take the scanner path
 * through AiView. The gateway property is set before the ApiClient is built and cleared after all
 * tests.
 */
package bg.market.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.AiDtos;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.LoginResponse;
import bg.market.desktop.dto.PurchaseInvoiceResponse;
import bg.market.desktop.dto.PurchaseInvoiceStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ServicesStandIn;

class AiViewTest {

    /**
     * One invoice line in JSON with %s for the invoice number, so each test fills in its own
     * number.
     */
    static final String INVOICE = "{\"supplier\":\"Мелница Тест ООД\",\"eik\":\"200000017\",\"number\":\"%s\","
            + "\"date\":\"2026-12-10\",\"lines\":[{\"barcode\":\"3800000000010\",\"name\":\"Хляб бял 500 г\","
            + "\"quantity\":20,\"price\":0.95,\"vat\":20}]}";
    /**
     * Shared by all tests and built in signIn, after the gateway property is set.
     */
    static ApiClient api;
    /**
     * Holds the login result; the scanner test hands it to AiView along with api.
     */
    static final AuthSession session = new AuthSession();

    @BeforeAll
    static void signIn() throws Exception {
        // The seed file has to hold the admin login and the article that barcode 3800000000010
        // resolves to, whose id the first test checks.
        ServicesStandIn.start(19180, 19181, Path.of("stubs/seed.json"));
        System.setProperty("ctrl36.gateway", "http://127.0.0.1:19180");
        api = new ApiClient();
        LoginResponse login = api.post("/api/auth/login", new LoginRequest("admin", "admin123", null, null),
                LoginResponse.class);
        session.set(login);
        api.setBearerToken(login.token());
        // The supplier's name and EIK match those in INVOICE; the JsonNode reply is not used.
        api.post("/api/partners", Map.of("name", "Мелница Тест ООД", "eik", "200000017", "supplier", true), JsonNode.class);
    }

    @org.junit.jupiter.api.AfterAll
    static void signOut() {
        System.clearProperty("ctrl36.gateway");
    }

    /** A photo of the text's QR code, as a phone would give it. */
    static byte[] photo(String text) throws Exception {
        BufferedImage image = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        // A new image's graphics draw in white by default, so this clears the whole picture to
        // white before the code is drawn.
        g.fillRect(0, 0, 600, 600);
        // A null text leaves the image blank, which gives the photo without a code for the FAILED
        // case.
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 500, 500,
                    Map.of(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int x = 0; x < 500; x++) {
                for (int y = 0; y < 500; y++) {
                    // Set modules are painted black, RGB 0, with a 50-pixel margin around the
                    // 500-pixel code.
                    if (code.get(x, y)) image.setRGB(50 + x, 50 + y, 0);
                }
            }
        }
        var out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        // The PNG goes through PhotoScaler.prepare with AiView's own MAX_PX limit.
        return PhotoScaler.prepare(out.toByteArray(), AiView.MAX_PX);
    }

    static AiDtos.ScanResponse read(byte[] photo) {
        // The media type comes from PhotoScaler looking at the bytes, not from the .jpg file name.
        return api.postFile("/api/ai/scans", "file", photo, "invoice.jpg", PhotoScaler.mediaType(photo),
                AiDtos.ScanResponse.class, PaidCalls.REREAD_WAIT_SECONDS);
    }

    @Test
    void aPhotoOfAnInvoiceCodeBecomesADraftAndApprovedADelivery() throws Exception {
        AiDtos.ScanResponse scan = read(photo(INVOICE.formatted("0000000101")));
        assertEquals(AiDtos.ScanStatus.RECOGNIZED, scan.status());
        AiDtos.DraftLine line = scan.draft().lines().get(0);
        assertEquals(UUID.fromString("40000000-0000-4000-8000-000000000001"), line.articleId());
        // The approval sends back the draft's supplier, number, dates and document type, with its
        // one line as it was read.
        var request = new AiDtos.ApproveRequest(scan.draft().supplierId(), scan.draft().invoiceNumber(),
                scan.draft().invoiceDate(), scan.draft().deliveryDate(), List.of(new AiDtos.ApproveLine(line.articleId(),
                line.quantity(), line.unitPriceExclVat(), null, null)), null, null, false, scan.draft().documentType());
        AiDtos.ScanResponse done = api.post("/api/ai/scans/" + scan.id() + "/approve", request, AiDtos.ScanResponse.class);
        assertEquals(AiDtos.ScanStatus.APPROVED, done.status());
        PurchaseInvoiceResponse delivery = api.get("/api/purchase-invoices/" + done.purchaseInvoiceId(),
                PurchaseInvoiceResponse.class);
        assertEquals("0000000101", delivery.invoiceNumber());
        assertEquals(PurchaseInvoiceStatus.RESOLVED, delivery.status());
        assertEquals(1, delivery.lines().size());
        // compareTo ignores scale, so the amount may be 22.8 or 22.80: 20 × 0.95 = 19.00, plus 20%
        // VAT gives 22.80.
        assertEquals(0, new java.math.BigDecimal("22.80").compareTo(delivery.amount()));
    }

    @Test
    void aMirroredTurnedPhotoIsStoodUpright() {
        // A 3×2 image with red at the top left and green at the top right; both orientations below
        // give a result 2 wide and 3 tall.
        BufferedImage stored = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        stored.setRGB(0, 0, 0xFF0000);
        stored.setRGB(2, 0, 0x00FF00);
        // Orientation 5 is a transpose: the top-left corner stays, the top-right goes bottom-left.
        BufferedImage upright = PhotoScaler.upright(stored, 5);
        assertEquals(0xFF0000, upright.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x00FF00, upright.getRGB(0, 2) & 0xFFFFFF);
        // Orientation 7 is the other diagonal: the top-left corner goes bottom-right.
        assertEquals(0xFF0000, PhotoScaler.upright(stored, 7).getRGB(1, 2) & 0xFFFFFF);
    }

    @Test
    void aPhotoWithoutACodeComesBackFailed() throws Exception {
        AiDtos.ScanResponse scan = read(photo(null));
        assertEquals(AiDtos.ScanStatus.FAILED, scan.status());
        assertEquals("На снимката няма четим QR код с фактура.", scan.error());
    }

    @Test
    void scannedPagesAreReadAndFiledAsOnePdf(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // The helper is copied into the temp directory and marked executable, and
        // ctrl36.scannerHelper points AiView at it.
        Path helper = dir.resolve("MarketScan.exe");
        Files.copy(Path.of("stubs/scanner/MarketScan.exe"), helper);
        helper.toFile().setExecutable(true);
        // pages/ sits next to the helper and holds one page with an invoice code and one blank
        // page.
        Files.createDirectories(dir.resolve("pages"));
        Files.write(dir.resolve("pages/1.jpg"), photo(INVOICE.formatted("0000000202")));
        Files.write(dir.resolve("pages/2.jpg"), photo(null));
        System.setProperty("ctrl36.scannerHelper", helper.toString());
        try {
            // Starting JavaFX a second time throws IllegalStateException, which here just means
            // another test already started it.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        AiView view = LoginViewTest.onFx(() -> new AiView(api, session));
        @SuppressWarnings("unchecked")
        ListView<AiDtos.ScanResponse> queue = (ListView<AiDtos.ScanResponse>) view.getLeft();
        LoginViewTest.onFx(() -> {
            // Finds the button by its text containing Сканирай, so renaming the button breaks this
            // lookup.
            view.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> b.getText().contains("Сканирай")).findFirst().orElseThrow().fire();
            return null;
        });
        // The wait ends once the queue holds a scan with the second invoice number and SCANNER as
        // its source.
        LoginViewTest.waitFor(() -> queue.getItems().stream()
                .anyMatch(s -> "0000000202".equals(s.draft().invoiceNumber()) && "SCANNER".equals(s.source())));
        // The filed name is the invoice date, the supplier and the word фактура, looked up through
        // TillHome.file under documents.
        Path pdf = bg.market.desktop.TillHome.file("documents", "2026-12-10 Мелница Тест ООД фактура.pdf");
        try {
            // The bytes are read as Latin-1 so none can fail to decode; /Count 2 in the page tree
            // means both pages, the blank one included, went into one PDF.
            assertTrue(Files.readString(pdf, java.nio.charset.StandardCharsets.ISO_8859_1).contains("/Count 2"));
        } finally {
            // The PDF and the property are removed even when the check fails.
            Files.deleteIfExists(pdf);
            System.clearProperty("ctrl36.scannerHelper");
        }
    }
}
