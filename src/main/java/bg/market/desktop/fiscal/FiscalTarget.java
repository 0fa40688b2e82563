package bg.market.desktop.fiscal;

/** Where the till is attached to the fiscal device - a serial port, a network address or a printer. */
public record FiscalTarget(ConnectionKind kind, String address, int parameter) {

    /** A serial target - {@code address} is the port, {@code parameter} the baud rate. */
    public static FiscalTarget serial(String portName, int baudRate) {
        // The record itself does not check anything; a null port or a zero baud rate is passed on
        // as given.
        return new FiscalTarget(ConnectionKind.SERIAL, portName, baudRate);
    }

    /** A raw-TCP target - {@code parameter} is the TCP port. */
    public static FiscalTarget network(String host, int tcpPort) {
        return new FiscalTarget(ConnectionKind.NETWORK, host, tcpPort);
    }

    /**
     * An HTTP target - {@code parameter} is the port.
     *
     * <p>There is no byte transport for it: {@link FiscalTransport#open(FiscalTarget, int)} refuses
     * this kind.
     */
    public static FiscalTarget http(String host, int tcpPort) {
        return new FiscalTarget(ConnectionKind.HTTP, host, tcpPort);
    }

    /**
     * A named Windows printer - {@code address} is the printer name, {@code parameter} is unused.
     *
     * <p>Like {@link ConnectionKind#HTTP} there is no {@link FiscalTransport}: the printer is
     * reached through the spooler.
     */
    public static FiscalTarget printer(String printerName) {
        // The parameter is 0, so toString shows the printer name followed by ":0".
        return new FiscalTarget(ConnectionKind.PRINTER, printerName, 0);
    }

    @Override
    public String toString() {
        // Serial targets print as "COM3 @ 115200 bps", every other kind as "host:port".
        return kind == ConnectionKind.SERIAL ? address + " @ " + parameter + " bps" : address + ":" + parameter;
    }
}
