package bg.market.desktop.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Scales photos down before they are used, and turns them upright according to their EXIF orientation.
 *
 * Never enlarges, and leaves an image untouched when it is already small enough, already upright
 * and already in a kept format (JPEG or PNG).
 */
public final class PhotoScaler {

    /** JPEG quality for every re-encoded image. */
    public static final float QUALITY = 0.92f;

    private PhotoScaler() {}

    /**
     * The bytes to use for a photo: {@code original} untouched when it is already small enough, upright
     * and in a kept format, a re-encoded JPEG copy otherwise, and {@code null} when the bytes are not a
     * readable image at all.
     */
    public static byte[] prepare(byte[] original, int maxPx) {
        // Null or empty input gives null, the same answer as bytes that are not an image.
        if (original == null || original.length == 0) return null;
        final int width;
        final int height;
        final String format;
        // Only the header is read here, so size and format are known without decoding any pixels.
        // Any failure in this pass means "not an image".
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(original))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                width = reader.getWidth(0);
                height = reader.getHeight(0);
                format = reader.getFormatName().toLowerCase(Locale.ROOT);
            } finally {
                // The reader is disposed in finally so it is released even when the header read
                // throws.
                reader.dispose();
            }
        } catch (IOException | RuntimeException bad) {
            return null;
        }

        // Format names are lowercased above; readers may report JPEG as either "jpeg" or "jpg".
        boolean formatWeShip = format.equals("jpeg") || format.equals("jpg") || format.equals("png");
        // Only a JPEG can carry an orientation here; a PNG or anything else gives 1.
        int orientation = exifOrientation(original);
        // Bytes pass through unchanged only when the format is kept, there is no rotation to apply
        // and the image is within the bound; everything else is decoded, turned upright and re-encoded.
        if (formatWeShip && orientation == 1 && (maxPx <= 0 || Math.max(width, height) <= maxPx)) {
            return original;
        }
        try {
            // The pixels are decoded in a second pass because the header pass kept none. A null
            // result means no reader could decode them.
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(original));
            if (decoded == null) return null;
            BufferedImage upright = upright(decoded, orientation);
            // The bound is checked on the upright size because a quarter turn swaps width and
            // height.
            boolean alreadyRight = maxPx <= 0 || Math.max(upright.getWidth(), upright.getHeight()) <= maxPx;
            return encode(alreadyRight ? upright : shrunk(upright, maxPx), QUALITY);
        } catch (IOException | RuntimeException bad) {
            return null;
        }
    }

    /**
     * The photo's EXIF orientation, 1 when there is none we can read.
     *
     * Parsed straight off the JPEG markers; the walk stops at the compressed data, so only the header
     * is read.
     */
    static int exifOrientation(byte[] jpeg) {
        // Anything not starting with the FF D8 start marker counts as having no orientation.
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) return 1;
        int at = 2;
        // Each segment is FF, a marker byte and a two-byte big-endian length. The length counts
        // itself but not the marker, so the next segment starts at at + 2 + length. The walk stops
        // at the first byte that is not FF.
        while (at + 4 <= jpeg.length && (jpeg[at] & 0xff) == 0xff) {
            int marker = jpeg[at + 1] & 0xff;
            if (marker == 0xda || marker == 0xd9) break; // compressed data, or end of file
            int length = ((jpeg[at + 2] & 0xff) << 8) | (jpeg[at + 3] & 0xff);
            if (marker == 0xe1 && at + 10 <= jpeg.length
                    && jpeg[at + 4] == 'E' && jpeg[at + 5] == 'x' && jpeg[at + 6] == 'i'
                    && jpeg[at + 7] == 'f' && jpeg[at + 8] == 0 && jpeg[at + 9] == 0) {
                // The end is clipped to the array, so a length field claiming more than the file
                // holds cannot take reads past it.
                return orientationInTiff(jpeg, at + 10, Math.min(jpeg.length, at + 2 + length));
            }
            at += 2 + length;
        }
        return 1;
    }

    /** TIFF entry 0x0112 (274), the orientation tag. Reads are bounds-checked. */
    private static int orientationInTiff(byte[] data, int tiff, int end) {
        // The TIFF header needs 8 bytes: byte order (2), magic (2) and the first IFD offset (4).
        if (tiff + 8 > end) return 1;
        boolean little;
        if (data[tiff] == 'I' && data[tiff + 1] == 'I') little = true;
        else if (data[tiff] == 'M' && data[tiff + 1] == 'M') little = false;
        else return 1;
        // The IFD offset counts from the TIFF header start; an offset of 8 puts the IFD at tiff +
        // 8.
        long ifd = exifNumber(data, tiff + 4, 4, little);
        long entries = exifNumber(data, tiff + (int) ifd, 2, little);
        int e = tiff + (int) ifd + 2;
        // Each entry is 12 bytes: tag 2, type 2, count 4, value 4. The loop also stops at the
        // segment end.
        for (int i = 0; i < entries && e + 12 <= end; i++, e += 12) {
            if (exifNumber(data, e, 2, little) != 0x0112) continue;
            // Orientation is a two-byte value held in the first bytes of the value field.
            long value = exifNumber(data, e + 8, 2, little);
            return value >= 1 && value <= 8 ? (int) value : 1;
        }
        return 1;
    }

    private static long exifNumber(byte[] data, int at, int bytes, boolean little) {
        // An out-of-range read gives 0, so a bad offset yields zero entries or tag 0 rather than
        // an exception.
        if (at < 0 || at + bytes > data.length) return 0;
        long n = 0;
        for (int i = 0; i < bytes; i++) {
            // Little-endian reads from the last byte backwards, so the first byte read is the most significant.
            n = (n << 8) | (data[at + (little ? bytes - 1 - i : i)] & 0xff);
        }
        return n;
    }

    /**
     * Applies the transform the EXIF orientation describes. Values outside 2..8 return the image unchanged.
     */
    static BufferedImage upright(BufferedImage image, int exifOrientation) {
        // 2 mirrors left-right, 4 flips top-bottom, and 5 and 7 mirror before turning. Each case
        // undoes the stored orientation.
        return switch (exifOrientation) {
            case 2 -> flip(image, true);
            case 3 -> rotate(image, 180);
            case 4 -> flip(image, false);
            case 5 -> rotate(flip(image, true), 270);
            case 6 -> rotate(image, 90);
            case 7 -> rotate(flip(image, true), 90);
            case 8 -> rotate(image, 270);
            default -> image;
        };
    }

    private static BufferedImage rotate(BufferedImage image, int degreesClockwise) {
        BufferedImage source = rgb(image);
        int w = source.getWidth();
        int h = source.getHeight();
        // Only 90, 180 and 270 are passed in; a quarter turn swaps width and height.
        boolean quarter = degreesClockwise != 180;
        BufferedImage out = new BufferedImage(quarter ? h : w, quarter ? w : h, BufferedImage.TYPE_INT_RGB);
        AffineTransform at = new AffineTransform();
        // These steps apply bottom-up: the source centre moves to the origin, is turned, then
        // moves to the output centre. This keeps the turned image inside the output.
        at.translate(out.getWidth() / 2.0, out.getHeight() / 2.0);
        at.rotate(Math.toRadians(degreesClockwise));
        at.translate(-w / 2.0, -h / 2.0);
        new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR).filter(source, out);
        return out;
    }

    private static BufferedImage flip(BufferedImage image, boolean horizontal) {
        BufferedImage source = rgb(image);
        int w = source.getWidth();
        int h = source.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        AffineTransform at = horizontal
                ? new AffineTransform(-1, 0, 0, 1, w, 0)
                : new AffineTransform(1, 0, 0, -1, 0, h);
        // A flip maps pixels exactly onto pixels, so nearest neighbour loses nothing.
        new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(source, out);
        return out;
    }

    /** The image as TYPE_INT_RGB, copied only when it is of another type. */
    private static BufferedImage rgb(BufferedImage image) {
        // Any other type, including ones with alpha, is drawn onto a fresh RGB image. Transparent
        // areas then land on the new image's black pixels.
        if (image.getType() == BufferedImage.TYPE_INT_RGB) return image;
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * The photo's media type, read from the magic bytes: PNG when they say so, JPEG otherwise.
     */
    public static String mediaType(byte[] bytes) {
        // Needs at least 5 bytes. Null, short or any non-PNG bytes are reported as JPEG.
        boolean png = bytes != null && bytes.length > 4
                && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        return png ? "image/png" : "image/jpeg";
    }

    /**
     * Re-encodes an already-decoded image as a JPEG, at most {@code maxPx} on a side ({@code 0} keeps the size).
     */
    public static byte[] toJpeg(javafx.scene.image.Image image, int maxPx, float quality) {
        // Null, failed or zero-width images give null.
        if (image == null || image.isError() || image.getWidth() <= 0) return null;
        BufferedImage src = toBuffered(image);
        return encode(maxPx <= 0 ? src : shrunk(src, maxPx), quality);
    }

    /**
     * Decodes the image down to {@code maxPx} at load time instead of at full resolution. {@code 0}
     * decodes at full size.
     */
    public static javafx.scene.image.Image load(String url, int maxPx) {
        // With a bound, the image fits a maxPx by maxPx box, keeping its ratio and smoothing.
        return maxPx <= 0 ? new javafx.scene.image.Image(url)
                : new javafx.scene.image.Image(url, maxPx, maxPx, true, true);
    }

    /** Copies a JavaFX image into an RGB BufferedImage, row by row. */
    static BufferedImage toBuffered(javafx.scene.image.Image image) {
        // JavaFX sizes are doubles and are rounded to whole pixels.
        int w = (int) Math.round(image.getWidth());
        int h = (int) Math.round(image.getHeight());
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        javafx.scene.image.PixelReader reader = image.getPixelReader();
        // Without a pixel reader, a black image of the same size is returned.
        if (reader == null) return out;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha is dropped: a JPEG has none.
                row[x] = reader.getArgb(x, y) | 0xFF000000;
            }
            out.setRGB(0, y, w, 1, row, 0, w);
        }
        return out;
    }

    /**
     * Halves while the image is more than twice the target, then does the last step directly.
     */
    static BufferedImage shrunk(BufferedImage src, int maxPx) {
        int w = src.getWidth();
        int h = src.getHeight();
        int longSide = Math.max(w, h);
        // The ratio is capped at 1, so the image never grows. For example, 4000x3000 with maxPx
        // 1000 gives 0.25 and a target of 1000x750.
        double ratio = Math.min(1.0, (double) maxPx / longSide);
        int targetW = Math.max(1, (int) Math.round(w * ratio));
        int targetH = Math.max(1, (int) Math.round(h * ratio));

        BufferedImage current = src;
        // Halving steps never go below the target. In the example above: 4000 -> 2000 -> 1000
        // wide, with no final step needed.
        while (current.getWidth() > targetW * 2 || current.getHeight() > targetH * 2) {
            current = resized(current, Math.max(targetW, current.getWidth() / 2),
                    Math.max(targetH, current.getHeight() / 2));
        }
        // The last redraw is skipped when the size is already exact and the type is already RGB.
        return (current.getWidth() == targetW && current.getHeight() == targetH
                && current.getType() == BufferedImage.TYPE_INT_RGB)
                ? current : resized(current, targetW, targetH);
    }

    private static BufferedImage resized(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // The white fill puts transparent source pixels on white.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(src, 0, 0, w, h, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    static byte[] encode(BufferedImage image, float quality) {
        try {
            // Non-RGB images, such as ones with alpha, are redrawn onto white RGB first for the
            // JPEG writer.
            BufferedImage rgb = image.getType() == BufferedImage.TYPE_INT_RGB
                    ? image : resized(image, image.getWidth(), image.getHeight());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
                writer.setOutput(out);
                writer.write(null, new IIOImage(rgb, null, null), param);
            } finally {
                writer.dispose();
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            // A write failure gives null, the same as prepare's failure answer.
            return null;
        }
    }
}
