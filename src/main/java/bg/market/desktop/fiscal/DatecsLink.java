package bg.market.desktop.fiscal;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The byte-level talk with a Datecs device - send a command, hear its answer -
 * in a form every Datecs driver uses the same way.
 *
 * <p>Handled here: the time window in which an answer is awaited, the fixed
 * number of sends, skipping the flow-control bytes on the line, and matching
 * the answer to the command that was sent.
 */
final class DatecsLink {

    /** How many times the same frame is sent by default. */
    private static final int SENDS = 3;

    /**
     * This is the time spent waiting for one answer, 600 seconds, during which SYN bytes keep the
     * wait alive.
     */
    private static final long BUSY_NANOS = 600_000_000_000L;

    private static final int READ_LIMIT = 4096;

    /** The sequence counter shared by everything that talks to one device. */
    static final class Sequence {

        /**
         * The counter starts at a random value so that answers meant for an earlier session are
         * unlikely to match the first new sequence.
         */
        private final AtomicInteger next =
            new AtomicInteger(
                ThreadLocalRandom.current()
                    .nextInt(0x20, 0x80));

        /** Cycles through 0x20..0x7F. */
        int next() {
            // After 0x7F the counter wraps to 0x20, so sequence numbers stay in 0x20..0x7F.
            return next.getAndUpdate(n -> n >= 0x7F ? 0x20 : n + 1);
        }
    }

    private final FiscalTransport transport;
    private final DatecsFraming framing;
    private final Sequence sequence;
    private final int sends;

    DatecsLink(FiscalTransport transport, DatecsFraming framing,
               Sequence sequence) {
        this(transport, framing, sequence, SENDS);
    }

    /**
     * @param sends how many times the frame is sent before giving up
     */
    DatecsLink(FiscalTransport transport, DatecsFraming framing,
               Sequence sequence, int sends) {
        this.transport = transport;
        this.framing = framing;
        this.sequence = sequence;
        this.sends = sends;
    }

    DatecsFraming framing() {
        return framing;
    }

    /**
     * Sends the command and waits for its answer, resending the same frame
     * up to the configured number of times. Only a complete, valid frame with
     * the sent sequence number and command counts as the answer.
     */
    DatecsAnswer exchange(int command, String payload) throws IOException {
        // One sequence number is taken per exchange, and every resend carries the same frame so a
        // late answer to an earlier send still matches.
        int expected = sequence.next();
        byte[] frame = framing.request(
            expected, command, payload.getBytes(DatecsFraming.CP1251));

        for (int attempt = 0; attempt < sends; attempt++) {
            transport.write(frame);
            DatecsAnswer answer = awaitAnswer(expected, command);
            if (answer != null) {
                return answer;
            }
        }
        throw new IOException("апаратът не отговаря");
    }

    /** Reads bytes until it catches one frame belonging to the send, or {@code null}. */
    private DatecsAnswer awaitAnswer(int wantedSequence, int wantedCommand)
        throws IOException {
        long deadline = System.nanoTime() + BUSY_NANOS;
        while (System.nanoTime() < deadline) {
            // This reads a single byte to decide what follows; an empty read counts as no answer
            // for this send.
            byte[] chunk = transport.readUntil(DatecsFraming.TERMINATOR, 1);
            if (chunk.length == 0) {
                return null;
            }
            switch (chunk[0]) {
                case DatecsFraming.SYN -> {
                    // The device is busy: keep reading.
                }
                case DatecsFraming.NAK -> {
                    // The device rejected the frame: send it again.
                    return null;
                }
                case DatecsFraming.PREAMBLE -> {
                    byte[] rest = transport.readUntil(
                        DatecsFraming.TERMINATOR, READ_LIMIT);
                    // A read that stops at the limit, or without the terminator, is dropped and
                    // the frame is sent again.
                    if (rest.length == 0
                        || rest[rest.length - 1] != DatecsFraming.TERMINATOR) {
                        return null;
                    }
                    byte[] whole = new byte[rest.length + 1];
                    whole[0] = DatecsFraming.PREAMBLE;
                    System.arraycopy(rest, 0, whole, 1, rest.length);
                    DatecsAnswer answer = parsed(whole);
                    if (answer == null) {
                        // A garbled frame: skip it and keep listening.
                        continue;
                    }
                    if (answer.sequence() != wantedSequence
                        || answer.command() != wantedCommand) {
                        // An answer to another request: keep listening for ours.
                        continue;
                    }
                    return answer;
                }
                default -> {
                    // Any other byte is skipped.
                }
            }
        }
        return null;
    }

    /** The answer, or {@code null} for a frame that cannot be unwrapped. */
    private DatecsAnswer parsed(byte[] whole) {
        try {
            return framing.parse(whole);
        } catch (IOException broken) {
            return null;
        }
    }
}
