package bg.market.desktop.dto;

/** Fiscal device data for a sale's UNP. */
public record SaleUnpRequest(
    String fiscalDeviceSerial,
    String fiscalOperatorCode,
    /** The last receipt number issued on other devices, when entered. */
    Long lastElsewhere,
    /** The per-receipt "first receipt of that device" floor, when entered. */
    Long deviceFloor) {
    /** Without last-elsewhere and device floor. */
    public SaleUnpRequest(String fiscalDeviceSerial, String fiscalOperatorCode) {
        // Both optional values stay null, so a request built this way carries only the device
        // serial and operator code.
        this(fiscalDeviceSerial, fiscalOperatorCode, null, null);
    }

    /** With a last-elsewhere value, without a device floor. */
    public SaleUnpRequest(String fiscalDeviceSerial, String fiscalOperatorCode, Long lastElsewhere) {
        this(fiscalDeviceSerial, fiscalOperatorCode, lastElsewhere, null);
    }

    /** A copy carrying the given last-elsewhere. */
    public SaleUnpRequest withLastElsewhere(Long last) {
        // Records are immutable, so this returns a new instance and keeps the device floor; the
        // receiver is left unchanged.
        return new SaleUnpRequest(fiscalDeviceSerial, fiscalOperatorCode, last, deviceFloor);
    }

    /** A copy carrying the given device floor. */
    public SaleUnpRequest withDeviceFloor(Long floor) {
        // Keeps the last-elsewhere value and replaces only the floor; passing null clears it.
        return new SaleUnpRequest(fiscalDeviceSerial, fiscalOperatorCode, lastElsewhere, floor);
    }
}
