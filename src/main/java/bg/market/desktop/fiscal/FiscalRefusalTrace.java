package bg.market.desktop.fiscal;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.util.ArrayDeque;

/**
 * The bytes of the last exchanges before a refusal, passwords masked, written to a file in the
 * folder once one is given - what support needs to see why the device refused.
 */
final class FiscalRefusalTrace {

    static final String FILE_NAME = "fiscal-refusal-trace.log";

    /** Exchanges kept before a refusal, the refused one included. */
    static final int BEFORE = 6;

    private static final Charset CP1251 = Charset.forName("windows-1251");

    private final Clock clock;
    private final ArrayDeque<String> recent = new ArrayDeque<>();
    private volatile Path folder;

    FiscalRefusalTrace(Clock clock) {
        this.clock = clock;
    }

    void keepIn(Path folder) {
        this.folder = folder;
    }

    /** Keeps the exchange; on a refusal writes the kept exchanges out and starts over. */
    synchronized void record(byte[] sent, byte[] received, boolean refused) {
        recent.addLast("> " + ProbeRecorder.hex(sent == null ? new byte[0] : FiscalTrace.masked(sent, CP1251))
                + System.lineSeparator() + "< " + ProbeRecorder.hex(received == null ? new byte[0] : received));
        while (recent.size() > BEFORE) recent.removeFirst();
        Path to = folder;
        if (!refused || to == null) return;
        try {
            Files.writeString(to.resolve(FILE_NAME), "== " + clock.instant() + System.lineSeparator()
                    + String.join(System.lineSeparator(), recent) + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            recent.clear();
        } catch (IOException | RuntimeException notWritten) {
            // The trace helps support only; the kept exchanges wait for the next refusal.
        }
    }
}
