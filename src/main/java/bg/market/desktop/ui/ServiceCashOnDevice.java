package bg.market.desktop.ui;

import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.fiscal.FiscalResult;

import java.math.BigDecimal;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A service cash movement played through the fiscal device. Money in is sent
 * as a positive sum, money out as a negative one. When the device is in repair
 * or absent, the sum stays only in the program and the status says so.
 */
final class ServiceCashOnDevice {

    static final String PRINTED =
            " Отпечатано на касовия апарат.";
    static final String IN_REPAIR =
            " Касовият апарат е в ремонт - сумата е само в програмата.";
    static final String NO_DEVICE =
            " Няма свързан касов апарат - сумата е само в програмата.";
    static final String REFUSED =
            " Касовият апарат не я отпечата - сумата е само в програмата: ";

    private ServiceCashOnDevice() {
    }

    /** The movement with the device state read from the printer service now. */
    static void record(BigDecimal amount, boolean in, String said,
            BiConsumer<String, Boolean> status,
            Consumer<Consumer<FiscalPrinterService>> device) {
        FiscalPrinterService printer = FiscalPrinterService.get();
        // The same status consumer reports both the immediate line and the device's later answer.
        record(amount, in, said, status,
                printer.settings().deviceInService(), printer.isSimulating(),
                signed -> device.accept(on -> on.printServiceCash(signed, answer(said, status))));
    }

    /** The movement with a given device state; a missing or non-positive amount only reports {@code said}. */
    static void record(BigDecimal amount, boolean in, String said,
            BiConsumer<String, Boolean> status,
            boolean inRepair, boolean noDevice,
            Consumer<BigDecimal> device) {
        // This check comes first, so a bad amount is never reported as in repair or absent.
        if (amount == null || amount.signum() <= 0) {
            status.accept(said, false);
            return;
        }
        if (inRepair) {
            status.accept(said + IN_REPAIR, false);
            return;
        }
        if (noDevice) {
            status.accept(said + NO_DEVICE, false);
            return;
        }
        // The plain status shows at once; the device's answer later adds the printed or refused
        // text.
        status.accept(said, false);
        // The device takes the sign as the direction: 50 in is sent as 50, 50 out as -50.
        device.accept(in ? amount : amount.negate());
    }

    /** The device's answer as a status line; a refusal is reported as an error. */
    static Consumer<FiscalResult> answer(
            String said, BiConsumer<String, Boolean> status) {
        return result -> {
            if (result.ok()) {
                status.accept(said + PRINTED, false);
            } else {
                // The true flag marks the line as an error; the device's message is appended after
                // the fixed text.
                status.accept(said + REFUSED + result.message(), true);
            }
        };
    }
}
