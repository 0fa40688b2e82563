/*
 * Prints a full sample label and a barcode-only copy of it to PDF through LabelPrintJob, which the
 * LabelTestPdf.PROPERTY system property sends to a file. It then counts dark bytes in the first
 * image on each page. The full label must have more than one and a half times the dark count of
 * the bare barcode, which shows that the name and price were drawn too.
 */
package bg.market.desktop.labels;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import javafx.application.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LabelTestPdfTest {

    @Test
    void aLabelPrintedToPdfShowsItsNameAndPriceBesideItsBarcode(@TempDir Path dir) throws IOException {
        try {
            // JavaFX can be started only once per JVM; a second startup throws
            // IllegalStateException, which here just means it is already running.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        LabelData full = LabelData.sample();
        // Every field but the barcode is null, so this print holds the barcode alone.
        LabelData barcodeOnly = new LabelData(null, null, null, null, full.barcode(), null, null, null, null, null,
                null, null, null, null, null, null, null, null, null);
        long withText = darkPixels(printed(full, dir.resolve("full.pdf")));
        long bars = darkPixels(printed(barcodeOnly, dir.resolve("bars.pdf")));
        assertTrue(bars > 0, "the barcode is printed");
        // bars * 3 / 2 is integer arithmetic: with 1000 dark bytes for the barcode, the full label
        // needs more than 1500.
        assertTrue(withText > bars * 3 / 2, "the name and the price are printed too: " + withText + " against " + bars);
    }

    private static Path printed(LabelData label, Path file) {
        System.setProperty(LabelTestPdf.PROPERTY, file.toString());
        try {
            LabelPrintJob.print(LabelTemplates.starters().get(0), List.of(label), 1, null);
        } finally {
            System.clearProperty(LabelTestPdf.PROPERTY);
        }
        return file;
    }

    /** The dark pixels of the page's picture. */
    private static long darkPixels(Path pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf.toString());
        PdfDictionary pictures = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        // Takes the first key among the page's XObject resources and reads that stream's decoded
        // bytes.
        byte[] rgb = PdfReader.getStreamBytes((PRStream) PdfReader.getPdfObject(pictures.get(pictures.getKeys().iterator().next())));
        long dark = 0;
        for (byte b : rgb) {
            // Each byte is one colour channel, and a channel below 100 out of 255 counts as dark,
            // so one dark pixel can count up to three times.
            if ((b & 0xFF) < 100) dark++;
        }
        reader.close();
        return dark;
    }
}
