package bg.market.desktop.fiscal;

import bg.market.desktop.Edition;
import bg.market.desktop.SimulationGuard;
import bg.market.desktop.TillHome;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Properties;

/**
 * The fiscal-device link, persisted per computer (one {@code fiscal.properties} per install).
 *
 * <p>Fresh install: {@link FiscalProtocol#SIMULATION} until a device is remembered.
 */
public final class FiscalSettings {

    /**
     * One file per install, resolved under the till home folder; tests and callers may pass
     * another path instead.
     */
    private static final Path FILE = TillHome.file("fiscal.properties");

    private final Properties properties = new Properties();
    private final Path file;

    public FiscalSettings() { this(FILE); }

    public FiscalSettings(Path file) {
        this.file = file;
        load();
    }

    /**
     * A missing file leaves the properties empty, so every getter returns its default and
     * protocol() gives SIMULATION.
     */
    private void load() {
        if (!Files.exists(file)) return;
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException ignored) {
            // Unreadable settings mean "no device configured" - Simulation stays selected.
        }
    }

    /**
     * Creates the parent folder first so the first save on a fresh install does not fail; the
     * whole file is rewritten on every save.
     */
    public void save() {
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, "CTRL36 - fiscal device settings");
            }
        } catch (IOException ignored) {
            // Settings that cannot be saved still work for this session.
        }
    }

    public String port() {
        return properties.getProperty("port", "");
    }

    /**
     * A missing or non-numeric value both fall back to 115200.
     */
    public int baudRate() {
        try {
            return Integer.parseInt(properties.getProperty("baudRate", "115200"));
        } catch (NumberFormatException invalid) {
            return 115200;
        }
    }

    /**
     * A name this version does not know falls back to SIMULATION rather than failing;
     * unknownProtocol() reports such a name.
     */
    public FiscalProtocol protocol() {
        try {
            return FiscalProtocol.valueOf(
                    properties.getProperty("protocol", FiscalProtocol.SIMULATION.name()));
        } catch (IllegalArgumentException unknown) {
            return FiscalProtocol.SIMULATION;
        }
    }

    /**
     * The stored protocol name when it no longer names anything this version knows.
     *
     * <p>{@link #protocol()} falls back to SIMULATION in that case.
     */
    public Optional<String> unknownProtocol() {
        return UnknownProtocolKept.name(properties.getProperty("protocol"));
    }

    /**
     * An unknown or missing kind falls back to SERIAL.
     */
    public ConnectionKind connectionKind() {
        try {
            return ConnectionKind.valueOf(
                    properties.getProperty("connectionKind", ConnectionKind.SERIAL.name()));
        } catch (IllegalArgumentException unknown) {
            return ConnectionKind.SERIAL;
        }
    }

    /**
     * Remembers a device that an operator found themselves.
     *
     * <p>Does NOT set {@link #deviceInService()}.
     */
    public void rememberDevice(FiscalDeviceInfo device) {
        // Every setter returns early when SimulationGuard refuses, so nothing is stored or saved
        // in that case.
        if (SimulationGuard.refuses()) return;
        properties.setProperty("connectionKind", device.kind().name());
        // A null port is stored as an empty string, because Properties does not accept null
        // values.
        properties.setProperty("port", device.port() == null ? "" : device.port());
        properties.setProperty("baudRate", String.valueOf(device.baudRate()));
        properties.setProperty("protocol", device.protocol().name());
        save();
    }

    /** The whole connection at one moment, so a caller can put it back exactly as it was. */
    public record Connection(String connectionKind, String port, String baudRate, String protocol) {}

    /**
     * Raw values, null where a key is absent, so restoreConnection can remove those keys again
     * instead of writing defaults.
     */
    public Connection connection() {
        return new Connection(properties.getProperty("connectionKind"), properties.getProperty("port"),
                properties.getProperty("baudRate"), properties.getProperty("protocol"));
    }

    /**
     * Restores a connection {@link #connection() captured} earlier, keys and all - including the ones
     * that were absent.
     */
    public void restoreConnection(Connection previous) {
        if (SimulationGuard.refuses()) return;
        put("connectionKind", previous.connectionKind());
        put("port", previous.port());
        put("baudRate", previous.baudRate());
        put("protocol", previous.protocol());
        save();
    }

    /**
     * A null value removes the key, so a later read gets the getter's default again.
     */
    private void put(String key, String value) {
        if (value == null) properties.remove(key); else properties.setProperty(key, value);
    }

    public String networkHost() {
        return properties.getProperty("networkHost", "");
    }

    /**
     * A missing or non-numeric value both fall back to 8000.
     */
    public int networkPort() {
        try {
            return Integer.parseInt(properties.getProperty("networkPort", String.valueOf(TcpTransport.DEFAULT_PORT)));
        } catch (NumberFormatException invalid) {
            return TcpTransport.DEFAULT_PORT;
        }
    }

    public void setNetworkAddress(String host, int port) {
        if (SimulationGuard.refuses()) return;
        // A null host is stored as an empty string.
        properties.setProperty("networkHost", host == null ? "" : host);
        properties.setProperty("networkPort", String.valueOf(port));
        save();
    }

    /** Whether the till may look for the printer by itself. Defaults to on. */
    public boolean autoDetect() {
        return Boolean.parseBoolean(properties.getProperty("autoDetect", "true"));
    }

    public void setAutoDetect(boolean value) {
        if (SimulationGuard.refuses()) return;
        properties.setProperty("autoDetect", String.valueOf(value));
        save();
    }

    /** Whether the device has been put in service. */
    public boolean deviceInService() {
        // Off by default, and always off in the free edition.
        return Boolean.parseBoolean(properties.getProperty("deviceInService", "false")) && !Edition.free();
    }

    /**
     * The stored flag is still overruled by deviceInService() in the free edition.
     */
    public void setDeviceInService(boolean value) {
        if (SimulationGuard.refuses()) return;
        properties.setProperty("deviceInService", String.valueOf(value));
        save();
    }

    /**
     * Whether every sale prints its fiscal receipt automatically.
     *
     * <p>Defaults to on.
     */
    public boolean printOnSale() {
        return Boolean.parseBoolean(properties.getProperty("printOnSale", "true"));
    }

    public void setPrintOnSale(boolean value) {
        if (SimulationGuard.refuses()) return;
        properties.setProperty("printOnSale", String.valueOf(value));
        save();
    }

    // --- operator / till-number ----------------------------------------
    public String operatorCode() {
        return properties.getProperty("operatorCode", "1");
    }

    public void setOperatorCode(String value) {
        if (SimulationGuard.refuses()) return;
        // Properties rejects null, so a null value here throws rather than storing anything.
        properties.setProperty("operatorCode", value);
        save();
    }

    public String operatorPassword() {
        return properties.getProperty("operatorPassword", "0000");
    }

    public void setOperatorPassword(String value) {
        if (SimulationGuard.refuses()) return;
        properties.setProperty("operatorPassword", value);
        save();
    }

    public String tillNumber() {
        return properties.getProperty("tillNumber", "1");
    }

    public void setTillNumber(String value) {
        if (SimulationGuard.refuses()) return;
        properties.setProperty("tillNumber", value);
        save();
    }

    // --- which contradiction the owner has already accepted ------------
    /**
     * True when the owner has already accepted the cash-read drawer behaviour of the device with
     * this serial number. Kept keyed on the printer's serial number.
     */
    public boolean cashReadDrawerAccepted(String serial) {
        // A null or blank serial is never accepted, so no shared empty key can mark every device.
        return serial != null && !serial.isBlank()
                && properties.containsKey("cashReadDrawerAccepted." + serial);
    }

    public void acceptCashReadDrawer(String serial) {
        // A null or blank serial is ignored, which matches the check in cashReadDrawerAccepted.
        if (SimulationGuard.refuses() || serial == null || serial.isBlank()) return;
        properties.setProperty("cashReadDrawerAccepted." + serial, "1");
        save();
    }

    /**
     * The stored old-program UNP figure of the device with this serial number.
     *
     * <p>Empty without a serial number, when nothing is stored, or when the stored value is unreadable.
     */
    public OptionalLong oldProgramUnp(String serial) {
        // The value is trimmed before parsing, so " 42 " reads as 42.
        String value = serial == null ? null : properties.getProperty("oldProgramUnp." + serial);
        try {
            return value == null || value.isBlank()
                    ? OptionalLong.empty()
                    : OptionalLong.of(Long.parseLong(value.trim()));
        } catch (NumberFormatException unreadable) {
            // Showing "unknown" is honest. Showing an invented reading is not.
            return OptionalLong.empty();
        }
    }

    public void setOldProgramUnp(String serial, long last) {
        // A null serial stores nothing; a blank one is still stored, under the bare prefix.
        if (SimulationGuard.refuses() || serial == null) return;
        properties.setProperty("oldProgramUnp." + serial, String.valueOf(last));
        save();
    }

    public char defaultVatGroup() {
        String value = properties.getProperty("defaultVatGroup", "B");
        // An empty stored value falls back to 'B'; only the first character of a longer value
        // counts.
        return value.isEmpty() ? 'B' : value.charAt(0);
    }

    public void setDefaultVatGroup(char value) {
        if (SimulationGuard.refuses()) return;
        properties.setProperty("defaultVatGroup", String.valueOf(value));
        save();
    }

    public boolean customerDisplay() {
        return Boolean.parseBoolean(properties.getProperty("customerDisplay", "true"));
    }

    public void setCustomerDisplay(boolean value) {
        if (SimulationGuard.refuses()) return;
        properties.setProperty("customerDisplay", String.valueOf(value));
        save();
    }

    // --- receipt content -----------------------------------------------
    // On by default.

    /** Whether the receipt carries its number line. */
    public boolean receiptNumberLine() {
        return Boolean.parseBoolean(properties.getProperty("receipt.numberLine", "true"));
    }

    public void setReceiptNumberLine(boolean value) {
        setReceiptProperty("receipt.numberLine", String.valueOf(value));
    }

    /** Up to six free footer lines, in the order the operator wrote them. */
    public List<String> receiptEndLines() {
        // Reading stops at the first missing index, so lines after a gap are not returned.
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            String line = properties.getProperty("receipt.end." + i);
            if (line == null) break;
            lines.add(line);
        }
        return lines;
    }

    public void setReceiptEndLines(List<String> lines) {
        if (SimulationGuard.refuses()) return;
        // All six keys are cleared first so a shorter list leaves no stale lines behind.
        for (int i = 1; i <= 6; i++) properties.remove("receipt.end." + i);
        int i = 1;
        // A null list clears the footer; lines beyond the sixth are dropped and null lines are
        // kept as empty strings.
        for (String line : lines == null ? List.<String>of() : lines) {
            if (i > 6) break;
            // Numbering is contiguous from 1, which receiptEndLines relies on.
            properties.setProperty("receipt.end." + i++, line == null ? "" : line);
        }
        save();
    }

    public boolean receiptDetailed() {
        return Boolean.parseBoolean(properties.getProperty("receipt.detailed", "true"));
    }

    public void setReceiptDetailed(boolean value) { setReceiptProperty("receipt.detailed", String.valueOf(value)); }

    public boolean receiptVatSummary() {
        return Boolean.parseBoolean(properties.getProperty("receipt.vatSummary", "true"));
    }

    public void setReceiptVatSummary(boolean value) { setReceiptProperty("receipt.vatSummary", String.valueOf(value)); }

    /** Whether the given library finding was already reported; stored under the hash of its text. */
    public boolean libraryReported(String what) {
        // Keyed on String.hashCode, so two texts with the same hash count as the same finding; a
        // null text throws.
        return properties.containsKey("library.reported." + Integer.toHexString(what.hashCode()));
    }

    public void setLibraryReported(String what) {
        if (SimulationGuard.refuses()) return;
        properties.setProperty("library.reported." + Integer.toHexString(what.hashCode()), "1");
        save();
    }

    /**
     * Shared setter for the receipt flags, with the same SimulationGuard check as every other
     * setter.
     */
    private void setReceiptProperty(String key, String value) {
        if (SimulationGuard.refuses()) return;
        properties.setProperty(key, value);
        save();
    }

    public static Path file() {
        return FILE;
    }
}
