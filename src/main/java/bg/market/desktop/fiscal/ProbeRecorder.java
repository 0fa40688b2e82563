package bg.market.desktop.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Records what the cash register was actually asked, and what it answered,
 * for every transport opened through {@link #watch} on the recording thread.
 */
public final class ProbeRecorder {

    /** Only the first bytes of each direction are kept in a probe. */
    static final int MAX_SENT = 48;
    static final int MAX_RECEIVED = 96;

    /** One exchange against one device, as it happened. */
    public record Probe(String target, String driver, String sent, String received, String error) {}

    @FunctionalInterface
    interface Opener {
        FiscalTransport open() throws IOException;
    }

    /**
     * One recorder per thread: transports opened on other threads are not recorded.
     */
    private static final ThreadLocal<ProbeRecorder> ACTIVE = new ThreadLocal<>();

    /**
     * Plain list, unsynchronised: only the recording thread is expected to add to it.
     */
    private final List<Probe> probes = new ArrayList<>();
    private String driver = "";

    private ProbeRecorder() {
    }

    /**
     * Starts a recording for the calling thread. Only what happens on this
     * thread is recorded.
     */
    public static ProbeRecorder start() {
        ProbeRecorder recorder = new ProbeRecorder();
        // Replaces any recording already active on this thread; that earlier one stops receiving
        // probes.
        ACTIVE.set(recorder);
        return recorder;
    }

    /** Ends the recording and yields what it saw. */
    public List<Probe> stop() {
        // Only removes itself, so stopping an older, replaced recorder leaves the newer one
        // active.
        if (ACTIVE.get() == this) {
            ACTIVE.remove();
        }
        return List.copyOf(probes);
    }

    static void driver(String name) {
        ProbeRecorder recorder = ACTIVE.get();
        if (recorder != null) {
            // Applies to transports opened after this call; an open Recording keeps the name it
            // captured.
            recorder.driver = name;
        }
    }

    /**
     * Opens the transport, wrapping it in a recording one while a recording
     * is active on this thread.
     */
    static FiscalTransport watch(FiscalTarget target, Opener opener) throws IOException {
        ProbeRecorder recorder = ACTIVE.get();
        if (recorder == null) {
            return opener.open();
        }
        try {
            return recorder.new Recording(target, opener.open());
        } catch (IOException | RuntimeException e) {
            // A port that could not be opened is recorded with nothing sent or received.
            recorder.probes.add(new Probe(
                    target.toString(), recorder.driver, "", "", String.valueOf(e.getMessage())));
            // The open failure is rethrown after recording, so callers see the same exception as
            // without a recording.
            throw e;
        }
    }

    private final class Recording implements FiscalTransport {

        private final FiscalTarget target;
        private final FiscalTransport inner;
        /**
         * Captured at construction, so a later driver(...) call does not relabel this transport's
         * probe.
         */
        private final String driverName = driver;
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private String error = "";

        Recording(FiscalTarget target, FiscalTransport inner) {
            this.target = target;
            this.inner = inner;
        }

        @Override
        public void write(byte[] frame) throws IOException {
            // Keeps only up to MAX_SENT bytes in total: with 40 kept, a 20-byte frame adds 8; once
            // full, 0. The whole frame is still sent.
            sent.write(frame, 0, Math.min(frame.length, Math.max(0, MAX_SENT - sent.size())));
            try {
                inner.write(frame);
            } catch (IOException | RuntimeException e) {
                // Only the latest error is kept; the probe carries the last failure before close.
                error = String.valueOf(e.getMessage());
                throw e;
            }
        }

        @Override
        public byte[] readUntil(byte terminator, int maxBytes) throws IOException {
            try {
                byte[] answer = inner.readUntil(terminator, maxBytes);
                // Only successful reads are recorded, capped at MAX_RECEIVED in total; the full
                // answer is still returned.
                received.write(answer, 0, Math.min(answer.length, Math.max(0, MAX_RECEIVED - received.size())));
                return answer;
            } catch (IOException | RuntimeException e) {
                error = String.valueOf(e.getMessage());
                throw e;
            }
        }

        @Override
        public void discardInput() {
            inner.discardInput();
        }

        @Override
        public void close() {
            inner.close();
            // The probe is added only on close; a transport never closed leaves no probe.
            probes.add(new Probe(target.toString(), driverName,
                    hex(sent.toByteArray()), hex(received.toByteArray()), error));
        }
    }

    /** Space-separated upper-case hex. */
    static String hex(byte[] bytes) {
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
    }
}
