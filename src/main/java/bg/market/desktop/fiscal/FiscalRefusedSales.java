package bg.market.desktop.fiscal;

import bg.market.desktop.TillHome;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * The sale lines a Tremol device refused, with the article text as it was sent, so the article
 * behind a refused receipt can be found and mended.
 */
public final class FiscalRefusedSales {

    private static final FiscalRefusedSales TILL = new FiscalRefusedSales(TillHome.file("fiscal-refused-sales.log"));

    private static final Charset CP1251 = Charset.forName("windows-1251");

    /** The sale command of the Tremol protocol. */
    private static final int SALE = 0x31;

    private final Path file;

    FiscalRefusedSales(Path file) {
        this.file = file;
    }

    public static FiscalRefusedSales get() {
        return TILL;
    }

    /** Writes down a refused sale frame ("name;VAT;price*quantity"); other frames are passed over. Never throws. */
    void record(byte[] frame, byte[] reply) {
        if (frame == null || frame.length < 7 || (frame[3] & 0xFF) != SALE || !FiscalErrorLog.refused(reply)) return;
        String sale = new String(frame, 4, frame.length - 7, CP1251);
        try {
            Files.writeString(file, Instant.now() + " " + sale + "  <  " + FiscalErrorLog.line(frame, reply)
                    + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException notWritten) {
            // Only a note for support; the receipt goes on.
        }
    }
}
