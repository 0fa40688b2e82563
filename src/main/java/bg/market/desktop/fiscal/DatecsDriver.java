/*
 * Drives Datecs fiscal cash registers. probe opens a short-timeout transport, tries each
 * DatecsFraming with the diagnostic query, and caches the dialect of the first framing that
 * answers, keyed by connection kind, address and parameter. Each operation first gets the dialect
 * through dialectFor, which probes on a cache miss. It then opens a fresh transport with the
 * longer operation timeout, drops stale input and hands the dialect a DatecsLink built on the
 * shared frame sequence. Failures other than device refusals remove the cached dialect so the next
 * call probes again, while cashReadMayOpenDrawer, receiptFeatures and requiresUnp read only the
 * cache and fall back to cautious defaults.
 */
package bg.market.desktop.fiscal;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Driver for Datecs cash registers. {@link #probe} identifies the device and
 * caches the negotiated {@link DatecsDialect} keyed by connection; receipt and
 * service commands then speak that dialect with the configured operator code,
 * password and till number.
 */
public final class DatecsDriver implements FiscalDriver {
    /** Timeout used while probing the framings. */
    private static final int PROBE_TIMEOUT_MS = 700;
    /** Timeout used for fiscal operations. */
    private static final int OPERATION_TIMEOUT_MS = 3_000;
    /**
     * The supplier is called on each receipt, so the settings getters run at print time rather
     * than once when the driver is built.
     */
    private final Supplier<DatecsDialect.Operator> operator;
    /**
     * Set by the package-private constructor, so it can differ from PROBE_TIMEOUT_MS.
     */
    private final int probeTimeoutMs;
    /** Frame sequence shared by all links of this driver. */
    private final DatecsLink.Sequence sequence = new DatecsLink.Sequence();
    /**
     * Dialects per connection key built by key(). A missing entry means the device is unknown and
     * makes dialectFor probe. The concurrent map lets separate calls read and update entries
     * without external locking.
     */
    private final Map<String, DatecsDialect> dialects = new ConcurrentHashMap<>();

    /**
     * Public entry point that builds the operator from settings lazily and uses the standard probe
     * timeout.
     */
    public DatecsDriver(FiscalSettings settings) {
        this(() -> new DatecsDialect.Operator(settings.operatorCode(), settings.operatorPassword(),
                settings.tillNumber()), PROBE_TIMEOUT_MS);
    }

    DatecsDriver(Supplier<DatecsDialect.Operator> operator, int probeTimeoutMs) {
        this.operator = operator;
        this.probeTimeoutMs = probeTimeoutMs;
    }

    @Override
    public FiscalProtocol protocol() {
        return FiscalProtocol.DATECS;
    }

    @Override
    public FiscalDeviceInfo probe(FiscalTarget target) {
        // The transport is closed by try-with-resources whichever framing matches, including when
        // none does.
        try (FiscalTransport transport = FiscalTransport.open(target, probeTimeoutMs)) {
            // The order of DatecsFraming.values() decides which framing wins when more than one
            // could answer.
            for (DatecsFraming framing : DatecsFraming.values()) {
                DatecsIdentity identity = identify(transport, framing);
                if (identity != null) {
                    // Stored under the target's address and parameter; dialectFor builds its
                    // target from port and baud rate, so later lookups with those values hit this
                    // entry.
                    dialects.put(key(target.kind(), target.address(), target.parameter()), identity.dialect());
                    return new FiscalDeviceInfo(target.kind(), target.address(), target.parameter(),
                            FiscalProtocol.DATECS, identity.manufacturer(), identity.model(),
                            identity.serial(), identity.fiscalMemory(), identity.firmware());
                }
            }
            // No framing answered: nothing is cached, and callers treat null as an unreachable
            // device.
            return null;
        } catch (IOException | RuntimeException e) {
            // Open or transport failures are also folded into null rather than propagated.
            return null;
        }
    }

    /** Sends the diagnostic query (5Ah) in the given framing and reads the identity from the answer. */
    private DatecsIdentity identify(FiscalTransport transport, DatecsFraming framing) {
        try {
            // Bytes left over from an earlier framing attempt would otherwise be read as part of
            // this answer.
            transport.discardInput();
            DatecsLink link = new DatecsLink(transport, framing, sequence, 1);
            // The X framing sends the parameter followed by a tab; the classic framing sends it
            // bare.
            DatecsAnswer answer = link.exchange(0x5A, framing == DatecsFraming.X ? "1\t" : "1");
            // An empty or blank answer means the device did not understand this framing, so the
            // next one is tried.
            if (answer.data() == null || answer.data().isBlank()) {
                return null;
            }
            // In X framing the first field must be 0, otherwise the answer is rejected.
            if (framing == DatecsFraming.X && !"0".equals(answer.field('\t', 0))) {
                return null;
            }
            return DatecsIdentity.of(framing, answer);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public FiscalResult printReceipt(FiscalDeviceInfo device, FiscalReceipt receipt) {
        // An empty receipt is rejected before any device contact or probe.
        if (receipt.isEmpty()) {
            return FiscalResult.error("Няма артикули за печат.");
        }
        DatecsDialect dialect = dialectFor(device);
        if (dialect == null) {
            // nothingIssued rather than error, because no exchange with the device has happened
            // yet.
            return FiscalResult.nothingIssued("Фискалното устройство на " + device.connectionText()
                    + " не отговаря.");
        }
        FiscalTransport transport;
        try {
            transport = openFor(device);
        } catch (IOException | RuntimeException e) {
            // Open failed, not the receipt: the cash register printed nothing.
            return FiscalResult.nothingIssued("Няма връзка с фискалното устройство: " + e.getMessage());
        }
        // The transport is opened outside this try so an open failure can be reported as
        // nothingIssued; this statement only makes sure it is closed.
        try (transport) {
            transport.discardInput();
            FiscalResult result = DatecsReceiptFlow.print(new DatecsLink(transport, dialect.framing(), sequence),
                    dialect, operator.get(), receipt);
            if (!result.ok()) {
                forget(device); // the next action probes the device again
            }
            return result;
        } catch (RuntimeException e) {
            return FiscalResult.error("Грешка при връзката с фискалното устройство: " + e.getMessage());
        }
    }

    @Override
    public FiscalResult printXReport(FiscalDeviceInfo device) {
        return run(device, (link, dialect) -> {
            // report(false) asks for the X report; printZReport passes true for the Z report,
            // which closes the fiscal day.
            dialect.send(link, DatecsDialect.CMD_REPORT, dialect.report(false), "X отчета");
            return FiscalResult.ok("X отчетът е отпечатан.");
        });
    }

    @Override
    public FiscalResult printZReport(FiscalDeviceInfo device) {
        return run(device, (link, dialect) -> {
            dialect.send(link, DatecsDialect.CMD_REPORT, dialect.report(true), "Z отчета");
            return FiscalResult.ok("Z отчетът е отпечатан, фискалният ден е затворен.");
        });
    }

    @Override
    public FiscalResult printPeriodReport(FiscalDeviceInfo device, LocalDate from, LocalDate to, boolean detailed) {
        return run(device, (link, dialect) -> {
            DatecsDialect.Command report = dialect.periodReport(from, to, detailed);
            dialect.send(link, report.code(), report.data(), "отчета по дати");
            return FiscalResult.ok("Отчетът на фискалната памет е отпечатан.");
        });
    }

    @Override
    public FiscalResult printServiceCash(FiscalDeviceInfo device, BigDecimal amount) {
        return run(device, (link, dialect) -> {
            DatecsDialect.Command cash = dialect.serviceCash(amount);
            DatecsAnswer answer = dialect.send(link, cash.code(), cash.data(), "служебната сума");
            dialect.checkServiceCash(answer);
            // The sign picks the wording and the absolute value is printed, e.g. -12.5 gives
            // "Служебно изведени 12.50 €".
            return FiscalResult.ok((amount.signum() < 0 ? "Служебно изведени " : "Служебно въведени ")
                    + money(amount.abs()) + " € в касовия апарат.");
        });
    }

    @Override
    public boolean cashReadMayOpenDrawer(FiscalDeviceInfo device) {
        if (device == null) {
            return false;
        }
        // Without a cached dialect, assume the read may open the drawer.
        DatecsDialect known = dialects.get(key(device.kind(), device.port(), device.baudRate()));
        return known == null || known.cashReadMayPulseDrawer();
    }

    @Override
    public FiscalResult readCashOnHand(FiscalDeviceInfo device) {
        return run(device, (link, dialect) -> DeviceCash.result(dialect.cashOnHand(link),
                dialect.cashReadMayPulseDrawer()));
    }

    @Override
    public ReceiptFeatures receiptFeatures(FiscalDeviceInfo device) {
        // Uses only the cached dialect; no probe here.
        DatecsDialect dialect = device == null ? null
                : dialects.get(key(device.kind(), device.port(), device.baudRate()));
        // Without a cached dialect, a 30-column width is assumed; DatecsEcrDialect, for one,
        // reports 40.
        int width = dialect == null ? 30 : dialect.textWidth();
        return new ReceiptFeatures(width, false, List.of(), List.of(), 0, false, 0, false, false, 0, "");
    }

    @Override
    public FiscalResult openDrawer(FiscalDeviceInfo device) {
        return run(device, (link, dialect) -> {
            dialect.send(link, DatecsDialect.CMD_OPEN_DRAWER, dialect.drawer(), "да отвори чекмеджето");
            return FiscalResult.ok("Чекмеджето е отворено.");
        });
    }

    @Override
    public FiscalResult printDuplicate(FiscalDeviceInfo device) {
        return run(device, (link, dialect) -> {
            dialect.send(link, DatecsDialect.CMD_DUPLICATE, dialect.duplicate(), "дубликата");
            return FiscalResult.ok("Дубликатът е отпечатан.");
        });
    }

    @Override
    public FiscalResult showOnCustomerDisplay(FiscalDeviceInfo device, String upperLine, String lowerLine) {
        return run(device, (link, dialect) -> {
            // Only when both lines are null is the display cleared; otherwise both rows are always
            // written.
            if (upperLine == null && lowerLine == null) {
                dialect.send(link, DatecsDialect.CMD_CLEAR_DISPLAY, "", "изчистването на дисплея");
                return FiscalResult.ok("Дисплеят е изчистен.");
            }
            dialect.send(link, DatecsDialect.CMD_DISPLAY_UPPER, dialect.displayLine(upperLine), "горния ред на дисплея");
            dialect.send(link, DatecsDialect.CMD_DISPLAY_LOWER, dialect.displayLine(lowerLine), "долния ред на дисплея");
            return FiscalResult.ok("Дисплеят е обновен.");
        });
    }

    @Override
    public FiscalResult printTestSlip(FiscalDeviceInfo device, String text) {
        return run(device, (link, dialect) -> {
            dialect.send(link, DatecsDialect.CMD_OPEN_NON_FISCAL, "", "да отвори служебен бон");
            // The finally block sends the close command even when a text line fails, so the device
            // is not left with an open non-fiscal receipt.
            try {
                // String.split drops trailing empty strings: "a\n\n" prints one line "a", while ""
                // still prints one empty line.
                for (String line : text.split("\n")) {
                    dialect.send(link, DatecsDialect.CMD_NON_FISCAL_TEXT, dialect.nonFiscalText(line), "текста");
                }
            } finally {
                dialect.send(link, DatecsDialect.CMD_CLOSE_NON_FISCAL, "", "да приключи служебния бон");
            }
            return FiscalResult.ok("Тестовият (служебен) бон е отпечатан.");
        });
    }

    @Override
    public OptionalLong lastUnpFloor(FiscalDeviceInfo device) {
        // May probe the device when no dialect is cached.
        DatecsDialect dialect = dialectFor(device);
        if (dialect == null) {
            return OptionalLong.empty();
        }
        try (FiscalTransport transport = openFor(device)) {
            transport.discardInput();
            return dialect.lastUnpFloor(new DatecsLink(transport, dialect.framing(), sequence));
        } catch (IOException | RuntimeException e) {
            // Here the cached dialect is kept even on failure.
            return OptionalLong.empty(); // unreadable floor is reported as unknown
        }
    }

    @Override
    public boolean requiresUnp(FiscalDeviceInfo device) {
        if (device == null) {
            return true; // unknown device: require a UNP
        }
        DatecsDialect known = dialects.get(key(device.kind(), device.port(), device.baudRate()));
        // A UNP is required unless a cached dialect says it is optional.
        return known == null || !known.unpOptional();
    }

    @Override
    public Optional<LocalDateTime> readClock(FiscalDeviceInfo device) {
        // The pattern binds the X dialect so its readClock can be called; dialectFor may probe
        // first.
        if (device == null || !(dialectFor(device) instanceof DatecsXDialect x)) {
            return Optional.empty(); // only the X dialect reads the clock
        }
        try (FiscalTransport transport = openFor(device)) {
            transport.discardInput();
            return x.readClock(new DatecsLink(transport, x.framing(), sequence));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Boolean> napBlocked(FiscalDeviceInfo device, FiscalResult refusal) {
        if (device == null || refusal == null || !(dialectFor(device) instanceof DatecsXDialect)) {
            return Optional.empty(); // only the X dialect reports this
        }
        // Parsed from the refusal text alone, with no device I/O.
        return DatecsXDialect.napBlockedFrom(refusal.message());
    }

    @Override
    public FiscalResult status(FiscalDeviceInfo device) {
        return run(device, (link, dialect) -> {
            // The diagnostic answer is parsed with the same DatecsIdentity.of used by probing.
            DatecsAnswer answer = dialect.send(link, DatecsDialect.CMD_DIAGNOSTIC, dialect.diagnosticRequest(), "диагностиката");
            DatecsIdentity identity = DatecsIdentity.of(dialect.framing(), answer);
            // trim removes the leading space when the manufacturer is empty; a null model adds
            // nothing.
            String name = (identity.manufacturer() + (identity.model() == null ? "" : " " + identity.model())).trim();
            return FiscalResult.ok(name
                    + (identity.serial() == null ? "" : ", № " + identity.serial())
                    + (identity.fiscalMemory() == null ? "" : ", ФП " + identity.fiscalMemory())
                    + " (" + (dialect.framing() == DatecsFraming.X ? "протокол X" : "класически протокол")
                    + "): " + dialect.statusSummary(answer) + ".");
        });
    }

    /**
     * Runs one operation on a fresh connection. A refusal from the device becomes an
     * error result; any other failure also drops the cached dialect so the next call
     * probes the device again.
     */
    private FiscalResult run(FiscalDeviceInfo device, Operation operation) {
        // A cache miss triggers a probe here, before the operation transport is opened.
        DatecsDialect dialect = dialectFor(device);
        if (dialect == null) {
            return FiscalResult.error("Фискалното устройство на " + device.connectionText()
                    + " не отговаря.");
        }
        try (FiscalTransport transport = openFor(device)) {
            transport.discardInput();
            return operation.run(new DatecsLink(transport, dialect.framing(), sequence), dialect);
        } catch (DatecsRefusal refused) {
            return FiscalResult.error(refused.getMessage());
        } catch (IOException | RuntimeException e) {
            // Any other failure may mean the device or its settings changed, so the next call
            // probes it again.
            forget(device);
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    /** Probes the connection when no dialect is cached for it yet. */
    private DatecsDialect dialectFor(FiscalDeviceInfo device) {
        // Built from port and baud rate, matching the key probe stores from the target's address
        // and parameter.
        String key = key(device.kind(), device.port(), device.baudRate());
        DatecsDialect known = dialects.get(key);
        if (known != null) {
            return known;
        }
        // probe's return value is ignored; whether it succeeded is seen by looking in the cache
        // again.
        probe(new FiscalTarget(device.kind(), device.port(), device.baudRate()));
        return dialects.get(key);
    }

    private void forget(FiscalDeviceInfo device) {
        dialects.remove(key(device.kind(), device.port(), device.baudRate()));
    }

    private static String key(ConnectionKind kind, String address, int parameter) {
        // For example, address COM3 and parameter 115200 give the kind's name followed by
        // "|COM3|115200".
        return kind + "|" + address + "|" + parameter;
    }

    private FiscalTransport openFor(FiscalDeviceInfo device) throws IOException {
        // Operations use the longer timeout because printing takes longer than answering a probe.
        return FiscalTransport.open(device, OPERATION_TIMEOUT_MS);
    }

    static String cut(String value, int max) {
        return DatecsDialect.cut(value, max);
    }

    static String money(BigDecimal value) {
        // Null counts as zero; 12.345 rounds HALF_UP to "12.35" and null gives "0.00".
        BigDecimal amount = value == null ? BigDecimal.ZERO : value;
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String quantity(BigDecimal value) {
        // Null means one unit. Rounding to three places then stripping zeros gives 2.5000 → "2.5"
        // and 10 → "10", since toPlainString avoids the "1E+1" form that stripTrailingZeros
        // produces.
        BigDecimal amount = value == null ? BigDecimal.ONE : value;
        return amount.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Body of one run call. It may throw IOException so dialect sends can fail through to run's
     * catch blocks.
     */
    private interface Operation {
        FiscalResult run(DatecsLink link, DatecsDialect dialect) throws IOException;
    }
}
