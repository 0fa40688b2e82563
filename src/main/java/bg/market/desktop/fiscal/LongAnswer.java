package bg.market.desktop.fiscal;

import java.io.IOException;
import java.util.Arrays;

/// Waits for the answer to commands that take long, such as reports.
final class LongAnswer {

    static final long PERIOD_REPORT_MILLIS = 600_000L;
    static final long DAILY_REPORT_MILLIS = 300_000L;

    /// Empty reads in a row after which the wait gives up.
    static final int SILENT_READS = 5;

    private LongAnswer() {}

    /// Reads until an answer other than busy bytes arrives, until [#SILENT_READS] reads
    /// in a row bring nothing, or until `maxMillis` pass; an empty array means no answer.
    static byte[] await(FiscalTransport transport, byte terminator, byte busy,
                        long maxMillis) throws IOException {
        // maxMillis is turned into nanoseconds to match nanoTime; 300_000 ms gives a deadline
        // 3×10¹¹ ns ahead.
        long deadline = System.nanoTime() + maxMillis * 1_000_000L;
        int silentReads = 0;
        while (System.nanoTime() < deadline) {
            byte[] read = transport.readUntil(terminator, 4096);
            if (read.length == 0) {
                // Only empty reads count toward the limit. A read that holds only busy bytes
                // resets the count and keeps waiting until the deadline.
                if (++silentReads < SILENT_READS) continue;
                return new byte[0];
            }
            silentReads = 0;
            // a read made only of busy bytes means the printer is still working
            byte[] answer = withoutBusy(read, busy);
            if (answer.length > 0) return answer;
        }
        return new byte[0];
    }

    /// Drops the leading busy bytes.
    static byte[] withoutBusy(byte[] read, byte busy) {
        int from = 0;
        while (from < read.length && read[from] == busy) from++;
        // Only the leading busy bytes are dropped; busy bytes after the first other byte are kept.
        // An all-busy read gives an empty array.
        return java.util.Arrays.copyOfRange(read, from, read.length);
    }
}
