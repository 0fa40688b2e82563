/*
 * Drives FiscalPrinterService from end to end. Each service call takes a callback, and answer()
 * turns that into a value by completing a CompletableFuture and waiting up to 60 seconds. The
 * simulation case uses a fixed clock so the document number and the day's file name are known in
 * advance. The device cases start FiscalDeviceStandIn.java as a separate Java process, read its
 * port from the first line it prints, connect over TCP and check which protocol the probe settled
 * on. An underpaid receipt then shows how each protocol reports a receipt the device will not
 * close.
 */
package bg.market.desktop.fiscal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A sale's receipt through the service: to the simulation, and over TCP to the stand-in device. */
class FiscalPrinterServiceTest {

    /**
     * JUnit gives each test a fresh directory; it holds the settings file and the simulation's
     * receipt files.
     */
    @TempDir
    Path dir;

    /**
     * Set only by connected(); the cleanup checks for null because the simulation test never
     * starts a process.
     */
    private Process standIn;

    @AfterEach
    void stopStandIn() {
        // destroy() ends the device process so it does not outlive the test that started it.
        if (standIn != null) standIn.destroy();
    }

    @Test
    void receiptGoesToTheSimulationFile() throws Exception {
        // A fixed instant makes the date in the document number and in the file name predictable,
        // read in UTC.
        Clock clock = Clock.fixed(Instant.parse("2025-03-05T10:00:00Z"), ZoneId.of("UTC"));
        FiscalPrinterService service = service(new SimulationDriver(dir, clock));

        FiscalResult result = answer(done -> service.printReceipt(sale(), done));

        assertTrue(result.ok(), result.message());
        // The first receipt on the clock's day comes out as SIM- followed by that date and 0001.
        assertEquals("SIM-2025-03-05-0001", result.documentNumber());
        // 3.90 is sale()'s due amount: 2 × 1.20 + 2.00 = 4.40, less the 0.50 discount.
        assertTrue(Files.readString(dir.resolve("2025-03-05.txt")).contains("ОБЩО: 3.90 EUR"));
    }

    @Test
    void receiptAndCashTakenOutGoThroughDatecsToTheStandIn() throws Exception {
        FiscalPrinterService service = connected("datecs", FiscalProtocol.DATECS);

        FiscalResult result = answer(done -> service.printReceipt(sale(), done));

        assertTrue(result.ok(), result.message());
        assertEquals("1", result.documentNumber());
        // -2.00 takes cash out; after the 3.90 cash receipt the reading is 3.90 - 2.00 = 1.90,
        // returned in the documentNumber field.
        FiscalResult out = answer(done -> service.printServiceCash(new BigDecimal("-2.00"), done));
        assertTrue(out.ok(), out.message());
        FiscalResult onHand = answer(done -> service.readCashOnHand(done));
        assertEquals("1.90", onHand.documentNumber(), onHand.message());
    }

    @Test
    void receiptGoesThroughTremolToTheStandIn() throws Exception {
        FiscalPrinterService service = connected("tremol", FiscalProtocol.TREMOL);

        FiscalResult result = answer(done -> service.printReceipt(sale(), done));

        assertTrue(result.ok(), result.message());
        assertEquals("1", result.documentNumber());
    }

    @Test
    void datecsCancelsAReceiptTheDeviceWillNotClose() throws Exception {
        FiscalPrinterService service = connected("datecs", FiscalProtocol.DATECS);
        FiscalReceipt underpaid = sale();
        // An explicit 1.00 cash payment against 3.90 due leaves the receipt unpaid, so the device
        // will not close it.
        underpaid.payment(FiscalReceipt.PaymentType.CASH, new BigDecimal("1.00"));

        FiscalResult result = answer(done -> service.printReceipt(underpaid, done));

        assertFalse(result.ok());
        // Datecs answers the refusal by cancelling the receipt, and the message says the device
        // accepted the cancellation.
        assertTrue(result.message().contains("Апаратът прие анулирането"), result.message());
    }

    @Test
    void tremolReportsAReceiptTheDeviceWillNotClose() throws Exception {
        FiscalPrinterService service = connected("tremol", FiscalProtocol.TREMOL);
        FiscalReceipt underpaid = sale();
        underpaid.payment(FiscalReceipt.PaymentType.CASH, new BigDecimal("1.00"));

        FiscalResult result = answer(done -> service.printReceipt(underpaid, done));

        assertFalse(result.ok());
        // Tremol reports the refusal without that cancellation message; its message names the
        // amount still left to pay.
        assertTrue(result.message().contains("остатък за плащане"), result.message());
    }

    /** Two loaves and a half-priced drink: 3.90 due, paid in cash unless a payment is added. */
    private static FiscalReceipt sale() {
        FiscalReceipt receipt = new FiscalReceipt("Иван", "Каса 1");
        receipt.addLine("Хляб", new BigDecimal("2"), new BigDecimal("1.20"), 'B');
        receipt.addLine("Вода", new BigDecimal("1"), new BigDecimal("2.00"), 'B');
        receipt.discount(new BigDecimal("0.50"));
        return receipt;
    }

    private FiscalPrinterService service(SimulationDriver simulation) {
        // Runnable::run runs each task handed to the service straight away on the calling thread.
        return new FiscalPrinterService(new FiscalSettings(dir.resolve("fiscal.properties")), simulation, Runnable::run);
    }

    /** Starts the stand-in device and connects the service to it through the network probe. */
    private FiscalPrinterService connected(String mode, FiscalProtocol expected) throws Exception {
        // The java launcher runs the single source file directly, with 0 as the port argument and
        // the mode as the protocol to speak; stderr is merged into stdout so the first line read
        // is whatever the process prints first.
        standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/fiscal-device/FiscalDeviceStandIn.java", "0", mode).redirectErrorStream(true).start();
        String first = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        // The first line must be "listening on " followed by the port; any other first line makes
        // the substring or the parse throw and the test fails here.
        int port = Integer.parseInt(first.substring("listening on ".length()));
        FiscalPrinterService service = service(new SimulationDriver(dir, Clock.systemDefaultZone()));
        FiscalResult connected = answer(done -> service.connectNetwork("127.0.0.1", port, done));
        assertTrue(connected.ok(), connected.message());
        // The network probe chooses the protocol itself, so this checks it matched the mode the
        // process was started in.
        assertEquals(expected, service.activeDevice().protocol());
        return service;
    }

    private static <T> T answer(Consumer<Consumer<T>> call) throws Exception {
        CompletableFuture<T> answer = new CompletableFuture<>();
        // complete is the callback, so the future finishes whenever and on whatever thread the
        // service answers; get waits at most 60 seconds and throws TimeoutException after that.
        call.accept(answer::complete);
        return answer.get(60, TimeUnit.SECONDS);
    }
}
