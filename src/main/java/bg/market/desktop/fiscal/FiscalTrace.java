package bg.market.desktop.fiscal;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The wire of every exchange with a fiscal device, written as hex while the
 * {@link FiscalTraceSwitch} is on.
 *
 * <p>Passwords in sent frames are masked before they are written. The log stops growing once it
 * reaches {@link #CEILING_BYTES}, after one final {@link #CEILING_LINE}.
 */
final class FiscalTrace {

    /** Name of the file whose presence switches the trace on. */
    static final String MARKER_NAME = "ctrl36-fiscal-trace.on";

    static final String LOG_NAME = "ctrl36-fiscal-trace.log";

    /** Twenty mebibytes. */
    static final long CEILING_BYTES = 20L * 1024 * 1024;

    /** The last line the file will ever hold. */
    static final String CEILING_LINE = "таванът е достигнат - дневникът спира";

    /**
     * Frames are decoded as windows-1251 to find the passwords; response bytes are written
     * unmasked.
     */
    private static final Charset CP1251 = Charset.forName("windows-1251");

    /**
     * Shared across the process, so the ceiling notice is written once per run and not once per
     * call.
     */
    private static final AtomicBoolean CEILING_WRITTEN = new AtomicBoolean();

    private FiscalTrace() {}

    /** One request, passwords masked. */
    static void frame(byte[] sent) {
        // Masking happens before hex encoding, so the password never reaches the file.
        write("> " + hex(masked(sent, CP1251)));
    }

    static void response(byte[] received) {
        write("< " + hex(received));
    }

    /** The frame with the known passwords masked. */
    static byte[] masked(byte[] frame, Charset charset) {
        return FiscalFrameMask.password(frame, charset);
    }

    private static void write(String line) {
        write(FiscalTraceSwitch.forThisComputer(), CEILING_BYTES, CEILING_WRITTEN, line);
    }

    /** Appends the line to the switch's log when the switch is on. */
    static void write(FiscalTraceSwitch traceSwitch, long ceiling,
            AtomicBoolean ceilingWritten, String line) {
        // The switch is checked on every line, so creating or removing the marker takes effect at
        // once.
        if (!traceSwitch.isOn()) return;
        append(traceSwitch.log(), ceiling, ceilingWritten, line);
    }

    /**
     * Appends a timestamped line; once the file has reached the ceiling, writes the ceiling notice
     * once and nothing after it.
     */
    static void append(Path file, long ceiling, AtomicBoolean ceilingWritten, String line) {
        try {
            String out;
            // The size is checked before writing, so the file can go past the ceiling by the
            // length of one line.
            if (Files.exists(file) && Files.size(file) >= ceiling) {
                // Only the first caller past the ceiling writes the notice; later lines are
                // dropped until the process restarts.
                if (!ceilingWritten.compareAndSet(false, true)) return;
                out = CEILING_LINE;
            } else out = line;
            Files.writeString(file, LocalDateTime.now() + " " + out + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ignored) {
            // A failed trace write is never worth a crash.
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 3);
        // Each byte becomes two hex digits and a space, e.g. {0x02, 0x1B} gives "02 1B"; strip
        // drops the trailing space.
        for (byte b : bytes) out.append(String.format("%02X ", b));
        return out.toString().strip();
    }
}
