package bg.market.desktop.fiscal;

import java.io.IOException;

/**
 * A byte channel to a fiscal device - a serial port, or a raw-TCP socket.
 *
 * <p>The {@link #open} factory picks the right implementation for the connection kind.
 */
public interface FiscalTransport extends AutoCloseable {

    void write(byte[] data) throws IOException;

    byte[] readUntil(byte delimiter, int quietMillis) throws IOException;

    void discardInput();

    @Override
    void close();

    /** Opens the transport for a discovered device, over whichever kind it was found on. */
    static FiscalTransport open(FiscalDeviceInfo device, int timeoutMillis) throws IOException {
        // The device's port and baud rate map onto the target's address and parameter, so a
        // NETWORK device carries its TCP port in the baud-rate field.
        return open(new FiscalTarget(device.kind(), device.port(), device.baudRate()), timeoutMillis);
    }

    /**
     * Opens the transport for a connection target.
     *
     * <p>The opening goes through {@link ProbeRecorder}.
     */
    static FiscalTransport open(FiscalTarget target, int timeoutMillis) throws IOException {
        // Every open goes through ProbeRecorder, failed ones included.
        return ProbeRecorder.watch(target, () -> openUnwatched(target, timeoutMillis));
    }

    private static FiscalTransport openUnwatched(FiscalTarget target, int timeoutMillis) throws IOException {
        return switch (target.kind()) {
            case SERIAL -> SerialTransport.open(target.address(), target.parameter(), timeoutMillis);
            case NETWORK -> TcpTransport.open(target.address(), target.parameter(), timeoutMillis);
            // HTTP and printer targets have no byte channel; open fails with an IOException
            // instead of returning null.
            case HTTP -> throw new IOException(
                    "HTTP устройствата не се управляват през байтов транспорт (виж ZfpLabDriver).");
            // A printer is reached through the spooler, not over bytes.
            case PRINTER -> throw new IOException(
                    "Windows принтърът се управлява през spooler-а (виж EscPosDriver).");
        };
    }
}
