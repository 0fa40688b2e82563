package bg.market.desktop.fiscal;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One device reported by Windows, parsed from a tab-separated scan line.
 */
public record UsbDevice(
        String instanceId,
        String name,
        String manufacturer,
        String pnpClass,
        String service,
        int problemCode,
        String comPort,
        List<String> hardwareIds,
        List<String> compatibleIds) {

    /**
     * Accepts both & and + between VID and PID; only upper-case hex matches, so callers upper-case
     * the id first.
     */
    private static final Pattern VID_PID = Pattern.compile("VID_([0-9A-F]{4})[&+]PID_([0-9A-F]{4})");

    /** Windows problem codes that mean the device has no working driver. */
    private static final List<Integer> NO_DRIVER = List.of(1, 10, 18, 28, 31, 37, 39);

    private static final List<String> UNKNOWN_OR_SERIAL_CLASSES = List.of(
            "", "OTHER", "UNKNOWN", "PORTS", "USB", "MODEM");

    private static final List<String> FISCAL_WORDS = List.of(
            " DATECS", " TREMOL", " DAISY", " ELTRADE", " INCOTEX", " ZIT ",
            "FISCAL", "ФИСК", "CASH REGISTER", " ECR ");

    /** Parses one script line, or null for a line that is not a device record. */
    public static UsbDevice parse(String line) {
        // The limit -1 keeps trailing empty fields, so a record with empty last columns still has
        // its full field count.
        String[] f = line.split("\t", -1);
        // At least nine fields are required; the tenth, with compatible ids, is optional.
        if (f.length < 9 || !"DEVICE".equals(f[0])) return null;
        int problem;
        try {
            problem = Integer.parseInt(f[6].trim());
        } catch (NumberFormatException e) {
            // An unreadable problem code is taken as 0, which is not in NO_DRIVER.
            problem = 0;
        }
        return new UsbDevice(
                f[1], f[2], f[3], f[4], f[5], problem,
                f[7].trim().toUpperCase(Locale.ROOT),
                ids(f[8]),
                f.length > 9 ? ids(f[9]) : List.of());
    }

    private static List<String> ids(String joined) {
        if (joined.isBlank()) return List.of();
        // Ids are separated by "|"; blank pieces are dropped.
        return Arrays.stream(joined.split("\\|"))
                .map(String::strip)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    /** {@code VVVV:PPPP}, or null when neither id names a device. */
    public String vidPid() {
        // Hardware ids are checked before the instance id.
        for (String id : hardwareIds) {
            Matcher m = VID_PID.matcher(id.toUpperCase(Locale.ROOT));
            // The first hardware id with a VID/PID wins, e.g. "USB\\VID_0403&PID_6001" gives
            // "0403:6001".
            if (m.find()) return m.group(1) + ":" + m.group(2);
        }
        Matcher m = VID_PID.matcher(instanceId.toUpperCase(Locale.ROOT));
        return m.find() ? m.group(1) + ":" + m.group(2) : null;
    }

    public String vendorId() {
        String vp = vidPid();
        // The first four characters of "VVVV:PPPP" are the vendor id.
        return vp == null ? null : vp.substring(0, 4);
    }

    /** True for devices enumerated under the USB or FTDIBUS bus. */
    public boolean isPluggedIn() {
        String id = instanceId.toUpperCase(Locale.ROOT);
        return id.startsWith("USB\\") || id.startsWith("FTDIBUS\\");
    }

    public boolean hasPort() {
        return comPort != null && comPort.startsWith("COM");
    }

    public boolean needsDriver() {
        return NO_DRIVER.contains(problemCode);
    }

    /** {@code USB\Class_02&SubClass_02}: Windows drives the port itself (usbser). */
    public boolean isCdcSerial() {
        return compatibleIds.stream()
                .anyMatch(id -> id.toUpperCase(Locale.ROOT).startsWith("USB\\CLASS_02&SUBCLASS_02"));
    }

    /** A generic {@code USB\COMPOSITE} parent device. */
    public boolean isCompositeParent() {
        return compatibleIds.stream().anyMatch(id -> id.equalsIgnoreCase("USB\\COMPOSITE"));
    }

    /**
     * A device that could plausibly be a fiscal printer: it has a COM port, a known
     * USB serial chip, a CDC serial interface or a fiscal-sounding name; otherwise a
     * non-composite device without a driver in an unknown or serial class.
     */
    public boolean isCandidate() {
        // Any one strong sign is enough, even for a composite parent.
        if (hasPort() || UsbSerialChips.byVendorId(vendorId()) != null
                || isCdcSerial() || nameSaysFiscal()) {
            return true;
        }
        // Composite parents are excluded only from the weaker no-driver test.
        if (isCompositeParent()) return false;
        // The empty string in the class list means a device reporting no class at all still
        // qualifies.
        return needsDriver() && UNKNOWN_OR_SERIAL_CLASSES.contains(pnpClass.strip().toUpperCase(Locale.ROOT));
    }

    /** The same question, also accepting any device whose VID:PID is in the given set. */
    public boolean isCandidate(Set<String> fiscalVidPids) {
        String vp = vidPid();
        return isCandidate() || (vp != null && fiscalVidPids.contains(vp));
    }

    private boolean nameSaysFiscal() {
        // Punctuation becomes spaces and the text is padded, so words with leading spaces like "
        // ZIT " match only whole words and not parts of other names.
        String upper = " " + (name + " " + manufacturer).toUpperCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", " ")
                + " ";
        return FISCAL_WORDS.stream().anyMatch(upper::contains);
    }

    /** The name Windows prints, with the COM suffix removed. */
    public String plainName() {
        // Removes only a trailing "(COMn)", e.g. "USB Serial Port (COM3)" becomes "USB Serial
        // Port".
        return name.replaceAll("\\s*\\(COM\\d+\\)\\s*$", "").strip();
    }

    /** One-line description of the device for the user. */
    public String describe() {
        UsbSerialChips.Chip chip = UsbSerialChips.byVendorId(vendorId());
        StringBuilder sb = new StringBuilder(plainName().isBlank()
                ? "Неизвестно устройство"
                : plainName());
        if (chip != null) sb.append(" - ").append(chip.displayName());
        else if (isCdcSerial()) sb.append(" - USB сериен порт (вграден драйвер)");
        if (vidPid() != null) sb.append(" [").append(vidPid()).append(']');
        // A missing driver is reported instead of the port, since such a device usually has no
        // usable port.
        if (needsDriver()) {
            sb.append(" - драйверът се подготвя автоматично (код ").append(problemCode).append(')');
        } else if (hasPort()) {
            sb.append(" - ").append(comPort);
        }
        return sb.toString();
    }
}
