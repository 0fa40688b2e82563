package bg.market.desktop.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * {@link FiscalTransport} over a TCP socket, for fiscal printers reached on a network
 * port (8000 by default) instead of a COM port.
 */
public final class TcpTransport implements FiscalTransport {

    public static final int DEFAULT_PORT = 8000;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    private TcpTransport(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    /** The same timeout bounds the connect and each read. */
    public static TcpTransport open(String host, int port, int timeoutMs) throws IOException {
        // The socket is created unconnected so the connect timeout can be given separately.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            socket.setTcpNoDelay(true); // protocol frames are short; do not wait to coalesce
            return new TcpTransport(socket);
        } catch (IOException e) {
            // Closes the half-opened socket so a failed connect or option call leaks no handle.
            try { socket.close(); } catch (IOException ignored) { }
            throw e;
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    @Override
    public byte[] readUntil(byte terminator, int maxBytes) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Stops at maxBytes even without a terminator, so a device that never sends one cannot
        // grow the buffer without limit.
        while (buffer.size() < maxBytes) {
            int b;
            try {
                b = in.read();
            } catch (SocketTimeoutException e) {
                // A read timeout ends the read normally, so callers must check for the terminator
                // themselves; an empty array means nothing arrived within the timeout.
                break; // no more data is coming; hand back whatever arrived
            }
            if (b < 0) break; // connection closed
            buffer.write(b);
            // The cast compares the low byte, so terminators above 0x7F match.
            if ((byte) b == terminator) break;
        }
        return buffer.toByteArray();
    }

    @Override
    public void discardInput() {
        try {
            // Drains only what is already buffered and never blocks waiting for more; read errors
            // are ignored.
            while (in.available() > 0 && in.read() >= 0) {
                // draining
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
