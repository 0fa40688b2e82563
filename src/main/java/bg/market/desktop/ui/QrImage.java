/*
 * Encodes a text as a QR code with ZXing in UTF-8 and paints it into a JavaFX image. Each matrix
 * cell becomes a scale-by-scale block of black or white pixels.
 */
package bg.market.desktop.ui;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/** A QR code of a text, drawn {@code scale} pixels per module with its quiet zone. */
public final class QrImage {

    private QrImage() {}

    public static Image of(String text, int scale) {
        BitMatrix matrix;
        try {
            // Asking for width and height 0 lets the writer pick its smallest size, one matrix
            // cell per module.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            // ZXing's checked WriterException, thrown for example for text too long for a QR code,
            // is rethrown unchecked with the cause kept.
            throw new IllegalArgumentException("QR code not made: " + e.getMessage(), e);
        }
        WritableImage image = new WritableImage(matrix.getWidth() * scale, matrix.getHeight() * scale);
        PixelWriter pixels = image.getPixelWriter();
        // Integer division maps each pixel back to its cell: with scale 4, pixels 0 to 3 all read
        // cell 0.
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                pixels.setColor(x, y, matrix.get(x / scale, y / scale) ? Color.BLACK : Color.WHITE);
        return image;
    }
}
