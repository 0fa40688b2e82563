package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

/**
 * Binds the scanned pages of one document into a single PDF and files it in the document folder.
 */
public final class PagesPdf {

    private PagesPdf() {}

    /** The pictures as one PDF, each centred on its own A4 sheet. Null when there is nothing to bind
     *  or a picture cannot be read. */
    public static byte[] build(List<byte[]> pictures) {
        // Null or empty input gives null, not an empty PDF.
        if (pictures == null || pictures.isEmpty()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = null;
        try {
            for (byte[] picture : pictures) {
                Image image = Image.getInstance(picture);
                // A4 upright for tall pictures, lying down for wide ones.
                Rectangle sheet = image.getWidth() > image.getHeight() ? PageSize.A4.rotate() : PageSize.A4;
                // The document is created from the first picture, so the first sheet already has
                // that picture's orientation; later sheets change size before the new page.
                if (document == null) {
                    // Zero margins, so the scaled picture can use the whole sheet.
                    document = new Document(sheet, 0, 0, 0, 0);
                    PdfWriter.getInstance(document, out);
                    document.open();
                } else {
                    document.setPageSize(sheet);
                    document.newPage();
                }
                // Scales keeping the aspect ratio; a 2000x1000 picture on a rotated A4 of 842x595
                // becomes about 842x421 and is offset 87 points from the bottom.
                image.scaleToFit(sheet.getWidth(), sheet.getHeight());
                image.setAbsolutePosition(
                        (sheet.getWidth() - image.getScaledWidth()) / 2f,
                        (sheet.getHeight() - image.getScaledHeight()) / 2f);
                document.add(image);
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable picture yields no PDF at all.
            return null;
        } finally {
            // Closing writes the PDF into the buffer, so it must happen before the bytes are
            // taken; it also runs when a later picture fails.
            if (document != null && document.isOpen()) document.close();
        }
        return out.toByteArray();
    }

    /**
     * Writes the PDF over the document's current file when that is an existing PDF inside the document
     * folder, otherwise files it as a new named document. Null when there is no PDF or the simulation
     * guard refuses.
     */
    public static Path file(byte[] pdf, String currentFile, LocalDate documentDate, String supplierName, String kind) {
        if (pdf == null || pdf.length == 0 || SimulationGuard.refuses()) return null;
        Path folder = DocumentFiling.folder();
        try {
            if (currentFile != null && !currentFile.isBlank() && folder != null
                    && currentFile.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                Path existing = Paths.get(currentFile).toAbsolutePath().normalize();
                // Overwrites only an existing regular file inside the normalized document folder;
                // a path that climbs out with ".." or a missing file goes to a new filing instead.
                if (existing.startsWith(folder.toAbsolutePath().normalize()) && Files.isRegularFile(existing)) {
                    Files.write(existing, pdf);
                    return existing;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Fall through to filing a new named document.
        }
        return DocumentFiling.file(pdf, documentDate, supplierName, kind, "pdf");
    }
}
