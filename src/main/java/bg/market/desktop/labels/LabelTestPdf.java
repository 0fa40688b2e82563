package bg.market.desktop.labels;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;

/**
 * Prints labels into a PDF file instead of a printer, each page rendered as a picture.
 */
public final class LabelTestPdf {

    /// The system property holding the PDF file to write to.
    public static final String PROPERTY = "label.test.pdfFile";

    // how many pixels per point the page is rasterized at before it is laid on the page
    static final int SCALE = 4;

    private LabelTestPdf() {
    }

    static Path target() {
        String value = System.getProperty(PROPERTY);
        return value != null && !value.isBlank() ? Paths.get(value.trim()) : null;
    }

    /// Writes the labels into the file, one sheet per page. {@code firstServed} is 1-based: on a
    /// grid, the first page leaves the cells before it blank.
    static LabelPrintJob.Outcome write(LabelTemplate template, List<LabelData> labels, int firstServed, Path file) {
        // points per millimetre
        double ppm = LabelRenderer.PRINT_PX_PER_MM;
        boolean a4 = template.sheet().a4();
        double pageW = (a4 ? LabelTemplate.A4_WIDTH_MM : template.widthMm()) * ppm;
        double pageH = (a4 ? LabelTemplate.A4_HEIGHT_MM : template.heightMm()) * ppm;
        int perPage = template.sheet().perPage();
        // The skip is capped at one less than a page, so at least one label lands on the first
        // page; firstServed 5 on a 3 × 8 grid leaves cells 0 to 3 blank.
        int skip = a4 ? Math.min(perPage - 1, Math.max(0, firstServed - 1)) : 0;
        int pages = LabelPrintJob.pagesFor(labels.size(), perPage, skip);

        try {
            // A bare file name has no parent, and createDirectories would fail on null.
            if (file.toAbsolutePath().getParent() != null) {
                Files.createDirectories(file.toAbsolutePath().getParent());
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                // Zero margins, so the picture placed at 0, 0 covers the whole page.
                Document document = new Document(new Rectangle((float) pageW, (float) pageH), 0, 0, 0, 0);
                PdfWriter.getInstance(document, out);
                document.open();

                int next = 0;
                for (int page = 0; page < pages; page++) {
                    Pane sheet = new Pane();
                    sheet.setPrefSize(pageW, pageH);
                    sheet.setMinSize(pageW, pageH);
                    sheet.setMaxSize(pageW, pageH);
                    sheet.setStyle("-fx-background-color: white;");
                    // Only the first page starts at the skipped cell; the loop also stops when the
                    // labels run out, leaving the last page partly blank.
                    for (int cell = page == 0 ? skip : 0; cell < perPage && next < labels.size(); cell++) {
                        // Each label is laid out in page points, so the snapshot below matches the
                        // PDF page one to one before scaling.
                        sheet.getChildren().add(LabelPrintJob.place(template, labels.get(next++), cell, 0, 0, pageW, pageH, 0));
                    }
                    Image picture = snapshot(sheet, (int) Math.ceil(pageW), (int) Math.ceil(pageH));
                    // the picture carries SCALE times the pixels of the page; scaling it back to
                    // the page size keeps that resolution in the PDF
                    picture.scaleAbsolute((float) pageW, (float) pageH);
                    picture.setAbsolutePosition(0, 0);
                    // Document.open already begins the first page, so a new page is only started
                    // for the second sheet on.
                    if (page > 0) document.newPage();
                    document.add(picture);
                }
                // Closing the document before the stream finishes the PDF; the try-with-resources
                // then closes the stream.
                document.close();
            }
        } catch (IOException e) {
            // The message is in Bulgarian because it reaches the user.
            throw new IllegalStateException("PDF файлът не се записа: " + e.getMessage(), e);
        }

        return new LabelPrintJob.Outcome(labels.size(), pages,
                "PDF файл " + file.getFileName(),
                Math.round(pageW / ppm) + " × " + Math.round(pageH / ppm) + " мм");
    }

    /// Rasterizes the sheet on the FX thread, drops the alpha and returns it as one RGB image.
    private static Image snapshot(Pane sheet, int width, int height) {
        AtomicReference<Image> result = new AtomicReference<>();
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        Runnable work = () -> {
            try {
                // Laid out in a scene of its own, as MarkdownLabels lays out its page and a printer
                // job its sheet, so that the labels have their skins, and with them their text.
                Group holder = new Group(sheet);
                new Scene(holder);
                holder.applyCss();
                holder.layout();
                SnapshotParameters parameters = new SnapshotParameters();
                // Rendering at SCALE times the point size gives 4 pixels per point, about 288 dpi.
                parameters.setTransform(new Scale(SCALE, SCALE));
                parameters.setFill(Color.WHITE);
                int w = width * SCALE;
                int h = height * SCALE;
                WritableImage image = sheet.snapshot(parameters, new WritableImage(w, h));
                PixelReader reader = image.getPixelReader();
                // Three bytes per pixel; an A4 page at 595 × 842 points and SCALE 4 takes about 24
                // MB here.
                byte[] rgb = new byte[w * h * 3];
                int at = 0;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int argb = reader.getArgb(x, y);
                        int alpha = argb >>> 24;
                        // flattened against the paper, not against black
                        rgb[at++] = (byte) over((argb >> 16) & 0xFF, alpha);
                        rgb[at++] = (byte) over((argb >> 8) & 0xFF, alpha);
                        rgb[at++] = (byte) over(argb & 0xFF, alpha);
                    }
                }
                // Raw 8-bit RGB with 3 components and no alpha, so PDF viewers cannot show
                // transparent areas as black.
                result.set(Image.getInstance(w, h, 3, 8, rgb));
            } catch (RuntimeException e) {
                failure.set(e);
            }
        };
        // Running directly on the FX thread avoids waiting on a latch that thread itself would
        // have to release.
        if (Platform.isFxApplicationThread()) {
            work.run();
        } else {
            CountDownLatch done = new CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    work.run();
                } finally {
                    // Counting down in finally releases the caller even if the work throws
                    // something that is not a RuntimeException.
                    done.countDown();
                }
            });
            try {
                // a stuck FX thread must not hang the caller forever
                if (!done.await(30, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("Етикетът не се нарисува за 30 секунди.");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        // A failure on the FX thread is thrown again here, in the caller's thread.
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    private static int over(int channel, int alpha) {
        // Blends a channel over white: full alpha keeps the channel, zero alpha gives 255, and
        // half alpha on black gives 127.
        return (channel * alpha + 255 * (255 - alpha)) / 255;
    }
}
