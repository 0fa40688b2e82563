package bg.market.desktop.fiscal;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Predicate;

/**
 * Holds back a driver whose protocol still needs approval: until the device
 * is approved, every sale, report and cash operation is refused with a fixed
 * Bulgarian message instead of reaching the device.
 *
 * <p>When the approval cannot be looked up, the device counts as still pending.
 */
public final class PendingDriver {

    /** Exactly what a sale's status line shows while the receipt is held back. */
    public static final String MESSAGE =
            "Апаратът чака проверка от разработчика - докато той не го "
            + "разреши за тази каса, касата не издава бележки с него.";

    /** Whose say-so counts. */
    public interface Approvals {
        boolean approved(FiscalDeviceInfo device);
    }

    private final Predicate<FiscalProtocol> requiresApproval;
    private final Approvals approvals;

    public PendingDriver(Approvals approvals) {
        this(FiscalProtocol::requiresApproval, approvals);
    }

    /**
     * Package-private so the protocol rule can be replaced by a predicate independent of the
     * protocol's own flag.
     */
    PendingDriver(Predicate<FiscalProtocol> requiresApproval, Approvals approvals) {
        this.requiresApproval = requiresApproval;
        this.approvals = approvals;
    }

    /** Whether the device is parsed by a protocol somebody still has to approve. */
    public boolean pending(FiscalDeviceInfo device) {
        // A null device, a device with no protocol, or a protocol that needs no approval is never
        // pending, so its driver passes through untouched.
        if (device == null || device.protocol() == null
                || !requiresApproval.test(device.protocol())) {
            return false;
        }
        try {
            // Asked on every call, so an approval granted while the program runs takes effect on
            // the next sale without a restart.
            return !approvals.approved(device);
        } catch (RuntimeException noAnswer) {
            // Any runtime failure of the lookup counts as not approved; only an explicit true
            // releases the device.
            return true; // no verdict: the driver has not been released
        }
    }

    /** The driver every sale path talks to: refusing while pending, passed through once released. */
    public FiscalDriver driverFor(FiscalDriver driver, FiscalDeviceInfo device) {
        // A null driver is returned as null rather than wrapped, so callers keep their own
        // handling of a missing driver.
        return driver != null && pending(device) ? new Refusing(driver) : driver;
    }

    /**
     * Pairing, probing, status, the test slip and stored-line formatting still
     * go through to the real driver; everything else is refused or answers empty.
     */
    static final class Refusing implements FiscalDriver {

        private final FiscalDriver driver;

        Refusing(FiscalDriver driver) {
            this.driver = driver;
        }

        /**
         * Every refused operation returns the same error text, so the status line always shows
         * MESSAGE whatever was attempted.
         */
        private static FiscalResult no() {
            return FiscalResult.error(MESSAGE);
        }

        @Override public FiscalProtocol protocol() {
            return driver.protocol();
        }

        @Override public FiscalDeviceInfo probe(FiscalTarget target) {
            return driver.probe(target);
        }

        @Override public boolean supports(ConnectionKind kind) {
            return driver.supports(kind);
        }

        @Override public FiscalResult status(FiscalDeviceInfo device) {
            return driver.status(device);
        }

        @Override public FiscalResult printTestSlip(FiscalDeviceInfo device, String text) {
            return driver.printTestSlip(device, text);
        }

        /**
         * Passed through because it only formats text and never reaches the device.
         */
        @Override public String storedLineAsSent(String text) {
            return driver.storedLineAsSent(text);
        }

        @Override public FiscalResult printReceipt(FiscalDeviceInfo device, FiscalReceipt receipt) {
            return no();
        }

        /**
         * Answering false instead of an error keeps callers from offering a storno at all while
         * pending.
         */
        @Override public boolean supportsStorno(FiscalDeviceInfo device) {
            return false;
        }

        @Override public FiscalResult printStornoReceipt(
                FiscalDeviceInfo device, FiscalReceipt receipt, Storno storno) {
            return no();
        }

        @Override public FiscalResult printXReport(FiscalDeviceInfo device) {
            return no();
        }

        @Override public FiscalResult printZReport(FiscalDeviceInfo device) {
            return no();
        }

        @Override public FiscalResult printPeriodReport(
                FiscalDeviceInfo device, LocalDate from, LocalDate to, boolean detailed) {
            return no();
        }

        @Override public FiscalResult printServiceCash(FiscalDeviceInfo device, BigDecimal amount) {
            return no();
        }

        /**
         * Reads answer empty rather than an error, so callers treat the value as unknown, not as a
         * failure with MESSAGE.
         */
        @Override public Optional<LocalDateTime> readClock(FiscalDeviceInfo device) {
            return Optional.empty();
        }

        @Override public Optional<Boolean> napBlocked(FiscalDeviceInfo device) {
            return Optional.empty();
        }

        @Override public Optional<Boolean> napBlocked(FiscalDeviceInfo device, FiscalResult refusal) {
            return Optional.empty();
        }

        @Override public FiscalResult openDrawer(FiscalDeviceInfo device) {
            return no();
        }

        @Override public FiscalResult printDuplicate(FiscalDeviceInfo device) {
            return no();
        }

        @Override public FiscalResult readDailyTotal(FiscalDeviceInfo device) {
            return no();
        }

        @Override public FiscalResult readCashOnHand(FiscalDeviceInfo device) {
            return no();
        }

        /**
         * False so no cash read is expected to open the drawer while every cash read is refused
         * anyway.
         */
        @Override public boolean cashReadMayOpenDrawer(FiscalDeviceInfo device) {
            return false;
        }

        @Override public Optional<LastReceipt> readLastReceipt(FiscalDeviceInfo device) {
            return Optional.empty();
        }

        /**
         * NONE keeps receipt building from relying on any feature of a device that cannot print
         * receipts yet.
         */
        @Override public ReceiptFeatures receiptFeatures(FiscalDeviceInfo device) {
            return ReceiptFeatures.NONE;
        }

        @Override public FiscalResult readStoredLine(FiscalDeviceInfo device, int line) {
            return no();
        }

        @Override public FiscalResult programStoredLine(FiscalDeviceInfo device, int line, String text) {
            return no();
        }

        @Override public FiscalResult setLogoPrinting(FiscalDeviceInfo device, boolean on) {
            return no();
        }

        @Override public OptionalLong lastUnpFloor(FiscalDeviceInfo device) {
            return OptionalLong.empty();
        }

        /**
         * False so no caller stops to ask for a UNP before a sale that will be refused anyway.
         */
        @Override public boolean requiresUnp(FiscalDeviceInfo device) {
            return false;
        }

        @Override public FiscalResult showOnCustomerDisplay(
                FiscalDeviceInfo device, String upperLine, String lowerLine) {
            return no();
        }
    }

}
