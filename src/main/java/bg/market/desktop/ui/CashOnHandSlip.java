package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.fiscal.DeviceCash;
import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.fiscal.FiscalResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The cash-on-hand check: reads the cash in the till from the fiscal device
 * and prints it on a slip.
 */
final class CashOnHandSlip {

    static final String TITLE = "Наличност в касата";

    static final String BLIND =
        "При сляпо броене наличността в касата не се показва и не се печата.";

    static final String IN_REPAIR =
        "Касовият апарат е в ремонт - наличността според него не може да се прочете.";

    static final String NO_DEVICE =
        "Няма свързан касов апарат - наличността според касовия апарат не може да се покаже.";

    static final String READING = "Чете се наличността от касовия апарат…";

    static final String NOT_READ = "Касовият апарат не даде наличността: ";

    static final String DRAWER_QUESTION =
        "Този апарат може да отвори чекмеджето при четене. Продължи?";

    static final String NOT_AGREED =
        "Наличността не е прочетена - чекмеджето не трябва да се отваря.";

    private CashOnHandSlip() {
    }

    /** Line width of the slip, in columns. */
    private static final int WIDTH = 30;

    static String text(BigDecimal deviceCash, String register, LocalDateTime now) {
        var slip = new StringBuilder("НАЛИЧНОСТ В КАСАТА\n");
        if (register != null && !register.isBlank()) {
            // The register name is stripped and cut to the slip width. A blank name leaves out the
            // line completely.
            slip.append(cut(register.strip())).append('\n');
        }
        slip.append(now.format(WHEN)).append('\n');
        slip.append("ПО КАСОВИЯ АПАРАТ\n");
        // row() always ends with a newline, so the slip is never empty and the trailing cut below
        // is always valid.
        slip.append(row("НАЛИЧНО EUR", deviceCash));
        // Drop the trailing newline.
        return slip.substring(0, slip.length() - 1);
    }

    /**
     * One line of the slip: the label, then the amount right-aligned to
     * {@link #WIDTH} columns. A line longer than that is cut.
     */
    static String row(String label, BigDecimal amount) {
        // A missing amount prints as 0.00. HALF_UP rounds a half upward, so 1.005 prints as 1.01.
        String sum = (amount == null ? BigDecimal.ZERO : amount)
                .setScale(2, RoundingMode.HALF_UP).toPlainString();
        // The gap is at least one space. With "НАЛИЧНО EUR" (11 columns) and "12.50" (5), the gap
        // is 14 and the line fills exactly 30 columns.
        int gap = Math.max(1, WIDTH - label.length() - sum.length());
        // When the label and sum together exceed the width, the cut drops the rightmost
        // characters, which are the end of the sum.
        return cut(label + " ".repeat(gap) + sum) + "\n";
    }

    private static String cut(String line) {
        return line.length() > WIDTH ? line.substring(0, WIDTH) : line;
    }

    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    /**
     * Reads the cash on hand from the active device and prints it, unless
     * counting is blind.
     *
     * <p>A device whose reading may open the drawer is confirmed once before
     * the first reading; the answer is remembered per device.
     */
    static void print(String register, boolean blind, BiConsumer<String, Boolean> status,
            Consumer<Consumer<FiscalPrinterService>> device, Runnable drawerOpened,
            BooleanSupplier askDrawer) {
        if (blind) {
            status.accept(BLIND, true);
            return;
        }
        var printer = FiscalPrinterService.get();
        String serial = printer.activeDevice() == null ? null : printer.activeDevice().serialNumber();
        // The drawer can only open on a real reading, so a device in repair or a simulated one is
        // never asked about the drawer.
        boolean mayOpen = !printer.settings().deviceInService()
                && !printer.isSimulating() && printer.cashReadMayOpenDrawer();
        // A reading is still pending: don't ask about the drawer again meanwhile.
        if (mayOpen && ON_ITS_WAY.busy(System.nanoTime())) {
            status.accept(STILL_READING, false);
            return;
        }
        // The assent is saved exempt from simulation.
        if (!drawerAgreed(mayOpen, printer.settings().cashReadDrawerAccepted(serial), askDrawer,
                () -> SimulationGuard.exempt(() -> {
            printer.settings().acceptCashReadDrawer(serial);
            return null;
        }))) {
            status.accept(NOT_AGREED, false);
            return;
        }
        print(register, printer.settings().deviceInService(), printer.isSimulating(), status,
                answer -> device.accept(on -> on.readCashOnHand(answer)),
                (text, printed) -> device.accept(on -> on.printTestSlip(text, printed)),
                drawerOpened);
    }

    /**
     * Whether a reading may go ahead.
     *
     * <p>Only a device that may open the drawer on the reading is asked, and only
     * when it was not agreed before; a yes is remembered.
     */
    static boolean drawerAgreed(boolean mayOpen, boolean alreadyAgreed,
            BooleanSupplier ask, Runnable remember) {
        // No question is needed when the drawer cannot open or the answer is already known; this
        // lets the reading go ahead.
        if (!mayOpen || alreadyAgreed) {
            return true;
        }
        if (!ask.getAsBoolean()) {
            return false;
        }
        // The yes is saved only after the user agrees. A no is not saved, so the question comes
        // again on the next reading.
        remember.run();
        return true;
    }

    // How long a pending reading blocks a new one.
    private static final Duration ON_ITS_WAY_FOR = Duration.ofSeconds(90);

    static final String STILL_READING =
        "Наличността още се чете от касовия апарат…";

    /**
     * Is a reading still on its way?
     *
     * <p>Only one reading runs at a time; one older than the limit no longer
     * counts as pending.
     */
    static final OnItsWay ON_ITS_WAY = new OnItsWay(ON_ITS_WAY_FOR);

    static final class OnItsWay {
        private final long limitNanos;
        private long since;
        private boolean busy;

        OnItsWay(Duration limit) {
            this.limitNanos = limit.toNanos();
        }

        /** {@code false} while another reading is pending. */
        synchronized boolean start(long now) {
            // A reading older than the limit no longer blocks: its answer may never come, so after
            // 90 seconds a new reading takes over even if done() was never called.
            if (busy && now - since < limitNanos) {
                return false;
            }
            busy = true;
            since = now;
            return true;
        }

        /** Whether a reading is pending, without starting one. */
        synchronized boolean busy(long now) {
            // Same test as start(), but it leaves the state untouched, so the drawer question is
            // not asked while a reading is pending.
            return busy && now - since < limitNanos;
        }

        synchronized void done() {
            busy = false;
        }
    }

    static void print(String register, boolean inRepair, boolean noDevice,
            BiConsumer<String, Boolean> status, Consumer<Consumer<FiscalResult>> read,
            BiConsumer<String, Consumer<FiscalResult>> print, Runnable drawerOpened) {
        if (inRepair) {
            status.accept(IN_REPAIR, true);
            return;
        }
        if (noDevice) {
            status.accept(NO_DEVICE, true);
            return;
        }
        // Only one reading at a time.
        if (!ON_ITS_WAY.start(System.nanoTime())) {
            status.accept(STILL_READING, false);
            return;
        }
        status.accept(READING, false);
        read.accept(result -> {
            // Report a drawer that may have opened, whatever the answer.
            if (DeviceCash.drawerMayHaveOpened(result)) {
                drawerOpened.run();
            }
            var cash = amount(result);
            if (cash == null) {
                // The pending mark is cleared before the error is shown. Otherwise every later
                // reading would be refused until the 90-second limit ran out.
                ON_ITS_WAY.done();
                status.accept(NOT_READ + (result != null && result.ok()
                        ? "отговорът му не е сума."
                        : message(result)), true);
                return;
            }
            String said = "В касата според касовия апарат: " + euro(cash) + " €";
            status.accept(said + " - печата се…", false);
            print.accept(text(cash, register, LocalDateTime.now()), printed -> {
                // The mark is cleared only when printing answers, so a second reading cannot start
                // while the slip is still printing.
                ON_ITS_WAY.done();
                status.accept(printed.ok() ? said + " - отпечатано."
                    : said + ". Касовият апарат не го отпечата: " + printed.message(),
                    !printed.ok());
            });
        });
    }

    private static String message(FiscalResult result) {
        return result == null ? "не отговори." : result.message();
    }

    /** The sum the device sent back, or {@code null} when it sent none that parses. */
    static BigDecimal amount(FiscalResult result) {
        // The device returns the sum in the document-number field. A failed or empty answer gives
        // null, which the caller shows as "not read".
        if (result == null || !result.ok() || result.documentNumber() == null) {
            return null;
        }
        try {
            // Surrounding spaces are stripped first. Any other text that is not a plain number
            // falls to the catch and gives null.
            return new BigDecimal(result.documentNumber().strip());
        } catch (NumberFormatException notASum) {
            return null;
        }
    }

    static String euro(BigDecimal amount) {
        // Same rounding as the slip, but with a decimal comma for the on-screen status: 12.5 shows
        // as "12,50".
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }
}
