package bg.market.desktop.fiscal;

/** Открита и разпозната фискална машина. */
public record FiscalDeviceInfo(ConnectionKind kind, String port, int baudRate,
                               FiscalProtocol protocol,
                               String manufacturer, String model,
                               String serialNumber, String fiscalMemoryNumber,
                               String firmware,
                               /** Сертификат на устройството; може да е null. */
                               String certificate) {

    /** Без сертификат. */
    public FiscalDeviceInfo(ConnectionKind kind, String port, int baudRate,
                            FiscalProtocol protocol, String manufacturer, String model,
                            String serialNumber, String fiscalMemoryNumber, String firmware) {
        // This constructor sets certificate to null.
        this(kind, port, baudRate, protocol, manufacturer, model,
                serialNumber, fiscalMemoryNumber, firmware, null);
    }

    /** Хостът за NETWORK (същото поле, в което живее COM името за SERIAL). */
    public String host() {
        // port is shared by connection kinds: the COM name for SERIAL, the host for NETWORK, and
        // the printer name for PRINTER.
        return port;
    }

    /** TCP портът за NETWORK (същото поле, което има baudRate за SERIAL). */
    public int tcpPort() {
        // baudRate doubles as the TCP port for NETWORK. It is 0 for a Windows printer.
        return baudRate;
    }

    /** Име за показване: производител, модел и връзка, напр. "Datecs DP-25 (COM3)". */
    public String displayName() {
        // A null or blank manufacturer or model is skipped, so no stray spaces appear.
        String name = (manufacturer == null || manufacturer.isBlank()
                        ? ""
                        : manufacturer + " ")
                + (model == null || model.isBlank() ? "" : model);
        if (name.isBlank()) {
            // When both manufacturer and model are missing, the protocol's display name is used
            // instead.
            name = protocol.displayName();
        }
        return name.trim() + " (" + connectionText() + ")";
    }

    /** Връзката като текст: "COM3" или "192.168.1.50:9220". */
    public String connectionText() {
        // Only SERIAL omits the suffix. Every other kind appends ":" plus baudRate, so a Windows
        // printer shows as its name followed by ":0".
        return kind == ConnectionKind.SERIAL
                ? port
                : port + ":" + baudRate;
    }
}
