/*
 * Lists USB-to-serial chips keyed by four-hex-digit vendor id. byVendorId finds an entry by that
 * id. driverWords turns a family code into driver wording for the user, taken from the table for
 * chip families.
 */
package bg.market.desktop.fiscal;

import java.util.List;

/**
 * Known USB-to-serial bridge chips, by vendor ID.
 */
public final class UsbSerialChips {

    public record Chip(String family, String vendorId, String displayName, String windowsDriver) { }

    public static final List<Chip> CHIPS = List.of(
            new Chip("FTDI", "0403", "FTDI USB-сериен чип", "FTDI VCP (FTDIBUS / FTSER2K)"),
            new Chip("PROLIFIC", "067B", "Prolific PL2303", "Prolific USB-to-Serial (Ser2pl)"),
            new Chip("SILABS", "10C4", "Silicon Labs CP210x", "Silicon Labs CP210x (silabser)"),
            new Chip("WCH", "1A86", "WCH CH340/CH341", "WCH CH341SER"),
            new Chip("MICROCHIP", "04D8", "Microchip USB-сериен", "вграденият usbser на Windows"));

    private UsbSerialChips() { }

    public static Chip byVendorId(String vendorId) {
        if (vendorId == null) return null;
        // Matching ignores case, so "10c4" finds the same chip as "10C4"; an unknown id gives
        // null.
        return CHIPS.stream().filter(c -> c.vendorId().equalsIgnoreCase(vendorId)).findFirst().orElse(null);
    }

    /** Names the driver a device family needs, in words for the user. */
    public static String driverWords(String family) {
        if (family == null) return "";
        return switch (family) {
            case "CDC" -> "вграденият в Windows драйвер за USB сериен порт (usbser)";
            case "MANUFACTURER" -> "собственият драйвер на производителя на устройството";
            // "NONE" and empty mean no driver is needed and give an empty text, as does an unknown
            // family.
            case "NONE", "" -> "";
            // Family names match case-sensitively, unlike the vendor-id lookup.
            default -> CHIPS.stream().filter(c -> c.family().equals(family))
                    .findFirst().map(c -> "драйвер " + c.windowsDriver()).orElse("");
        };
    }
}
