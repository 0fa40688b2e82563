package bg.market.desktop.fiscal;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A {@link FiscalTransport} over a physical serial port (RS-232), through the
 * {@code jSerialComm} library.
 */
public final class SerialTransport implements FiscalTransport {

    /** Baud rates fiscal devices commonly use. */
    public static final int[] COMMON_BAUD_RATES = {115200, 9600, 19200, 38400, 57600};

    private final SerialPort port;

    private SerialTransport(SerialPort port) {
        this.port = port;
    }

    /**
     * Opens the given port for 8 data bits, no parity, 1 stop bit (8N1).
     *
     * @param portName          OS port name, for example {@code COM3} or {@code /dev/ttyUSB0}
     * @param baudRate          line speed in bits per second
     * @param readTimeoutMillis how long a single read waits before giving up
     */
    public static SerialTransport open(String portName, int baudRate, int readTimeoutMillis) throws IOException {
        SerialPort port = SerialPort.getCommPort(portName);
        // 8N1 with the given baud; settings are applied before the port is opened.
        port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        port.setComPortTimeouts(
                SerialPort.TIMEOUT_READ_SEMI_BLOCKING, readTimeoutMillis, readTimeoutMillis);
        if (!port.openPort()) {
            throw new IOException(
                    "Портът " + portName + " не може да се отвори (зает от друга програма?).");
        }
        // A port that fails to open is not wrapped, so no close is owed for it.
        return new SerialTransport(port);
    }

    /** The OS names of all serial ports on this machine. */
    public static String[] listPortNames() {
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] names = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            names[i] = ports[i].getSystemPortName();
        }
        return names;
    }

    /**
     * Human-readable name of a port as the OS reports it — e.g.
     * {@code "USB-SERIAL CH340 (COM4)"}. Returns the plain name when unknown.
     */
    public static String describePort(String portName) {
        for (SerialPort port : SerialPort.getCommPorts()) {
            if (port.getSystemPortName().equals(portName)) {
                return port.getDescriptivePortName();
            }
        }
        return portName;
    }

    @Override
    public void write(byte[] frame) throws IOException {
        int written = port.writeBytes(frame, frame.length);
        // A short or failed write is reported as an error rather than retried; the device may have
        // received part of the frame.
        if (written != frame.length) {
            throw new IOException("Неуспешно изпращане към устройството (изпратени "
                    + written + " от " + frame.length + " байта).");
        }
    }

    /**
     * Reads one byte at a time until {@code terminator} arrives, capped at {@code maxBytes}. The read
     * timeout set in {@link #open} bounds the wait: when the device goes silent the read returns, and
     * whatever arrived so far is what gets returned.
     */
    @Override
    public byte[] readUntil(byte terminator, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] one = new byte[1];
        // The terminator byte is included in the result; a maxBytes of zero or less returns an
        // empty array without reading.
        while (out.size() < maxBytes) {
            int read = port.readBytes(one, 1);
            if (read <= 0) {
                break; // timed out or port error — nothing more is coming
            }
            out.write(one[0]);
            if (one[0] == terminator) {
                break;
            }
        }
        return out.toByteArray();
    }

    /** Drains whatever the device has already queued. */
    @Override
    public void discardInput() {
        byte[] buf = new byte[256];
        while (port.bytesAvailable() > 0) {
            int read = port.readBytes(buf, Math.min(buf.length, port.bytesAvailable()));
            // Stops on a failed read so a port error cannot spin this loop.
            if (read <= 0) {
                return;
            }
        }
    }

    @Override
    public void close() {
        port.closePort();
    }
}
