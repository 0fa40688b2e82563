/*
 * Prepares an uploaded PNG or JPEG for storage by checking its size and dimensions, decoding it
 * through LogoScaler, and re-encoding it until the bytes fit in 1024 KB. Pictures with any
 * non-opaque pixel are kept as ARGB and written as PNG, and all others are flattened to RGB and
 * written as JPEG at QUALITY. For JPEG input the EXIF Orientation is read from the raw bytes by a
 * small marker and TIFF walker. Each pass shrinks to the current side, applies that orientation
 * and encodes, and if the result is still too large the side is cut by a quarter and the pass
 * repeats.
 */
package bg.market.desktop.ui.layout;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Смалява и прекодира снимка: прозрачните остават PNG, останалите стават JPEG, докато
 * резултатът не стане до 1024 KB.
 */
public final class PictureScaler {

    /** Начална страна при смаляване, в пиксели. */
    public static final int TARGET_SIDE = 1600;

    /** Качество при JPEG. */
    public static final float QUALITY = 0.85f;

    /**
     * Only static members are used, so instances are never created.
     */
    private PictureScaler() {
    }

    /** Готова снимка - байтовете, видът и размерите ѝ. */
    public record Picture(byte[] bytes, String mediaType, int width, int height) {}

    /**
     * Смалява и прекодира изходния файл.
     *
     * @throws LogoScaler.LogoException кратко обяснение за потребителя
     */
    public static Picture prepare(byte[] source) throws LogoScaler.LogoException {
        if (source == null || source.length == 0) {
            throw new LogoScaler.LogoException("Файлът е празен.");
        }
        // 20 MB is 20971520 bytes, and the message reports whole megabytes using integer division.
        if (source.length > 20 * 1024 * 1024) {
            throw new LogoScaler.LogoException("Файлът е " + source.length / (1024 * 1024)
                    + " MB - най-много 20 MB.");
        }
        String type = LogoScaler.mediaTypeOf(source);
        if (type == null) {
            throw new LogoScaler.LogoException("Снимката може да е само PNG или JPG.");
        }

        LogoScaler.Header header = LogoScaler.inspect(source);
        // The product is taken as long before it is compared with the 60 million pixel cap, for
        // example 8000 x 8000 = 64000000, which is rejected even though each side is within 20000.
        if (header.width() < 1 || header.height() < 1
                || header.width() > 20000
                || header.height() > 20000
                || (long) header.width() * header.height() > 60000000L) {
            throw new LogoScaler.LogoException("Картинката е " + header.width() + " x "
                    + header.height() + " px - твърде голяма, за да се отвори.");
        }

        // Прозрачните снимки остават PNG, останалите стават JPEG.
        BufferedImage original = LogoScaler.decode(source, header);
        // A single pixel with alpha below 255 is enough to keep the whole picture on the PNG path.
        boolean transparent = seeThrough(original);
        BufferedImage base = transparent ? LogoScaler.argb(original) : original;

        // EXIF завъртането се чете само от JPEG.
        int orientation = "image/jpeg".equals(header.mediaType()) ? orientation(source) : 1;

        int side = TARGET_SIDE;
        while (true) {
            BufferedImage shrunk = transparent
                    ? LogoScaler.shrink(base, side)
                    : rgb(LogoScaler.shrink(base, side, BufferedImage.TYPE_INT_RGB));
            // The rotation runs on the shrunk image rather than the original, and the target type
            // matches the encoder chosen below.
            shrunk = oriented(shrunk, orientation, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);

            byte[] out = transparent ? png(shrunk) : jpeg(shrunk);
            if (out.length <= 1024 * 1024) {
                return new Picture(out, transparent ? "image/png" : "image/jpeg",
                        shrunk.getWidth(), shrunk.getHeight());
            }
            // Не се побира - страната намалява с една четвърт и се опитва пак.
            if (side <= 64) {
                throw new LogoScaler.LogoException("Снимката не може да се смали под 1024 KB.");
            }
            // From 1600 the sides tried are 1200, 900, 675, 506, 379, 284, 213, 159, 119, 89, 66
            // and 49, which makes thirteen attempts in all, and the exception is thrown after the
            // 49 pass still fails because 49 <= 64.
            side = side * 3 / 4;
        }
    }

    /** EXIF Orientation от JPEG байтовете - 1, ако няма такъв указател. */
    static int orientation(byte[] jpeg) {
        // A JPEG must begin with the FF D8 start-of-image marker; anything else is treated as
        // having no orientation.
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return 1;
        }
        int i = 2;
        // Four bytes are needed to read a marker and its two-byte length.
        while (i + 4 <= jpeg.length) {
            if ((jpeg[i] & 0xFF) != 0xFF) {
                return 1;
            }
            int marker = jpeg[i + 1] & 0xFF;
            if (marker == 0xFF) {   // запълваща единица преди следващ маркер - пропуска се
                i++;
                continue;
            }
            if (marker == 0xDA || marker == 0xD9) {  // SOS / EOI
                return 1;
            }
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                i += 2;  // самостоятелни маркери, без дължина
                continue;
            }
            // JPEG segment lengths are big-endian and include their own two bytes, so a length
            // under 2 is invalid and the next marker sits at i + 2 + len.
            int len = u16(jpeg, i + 2, false);
            if (len < 2 || i + 2 + len > jpeg.length) {
                return 1;
            }
            // An APP1 segment whose payload starts with "Exif" and two zero bytes holds a TIFF
            // block that begins at i + 10 and ends with the segment.
            if (marker == 0xE1 && len >= 16 && jpeg[i + 4] == 'E' && jpeg[i + 5] == 'x'
                    && jpeg[i + 6] == 'i' && jpeg[i + 7] == 'f' && jpeg[i + 8] == 0 && jpeg[i + 9] == 0) {
                return tiffOrientation(jpeg, i + 10, i + 2 + len);
            }
            i += 2 + len;
        }
        return 1;
    }

    private static int tiffOrientation(byte[] b, int tiff, int end) {
        boolean le;
        // The two-byte "II" or "MM" prefix sets little- or big-endian reading for every later
        // field.
        if (b[tiff] == 'I' && b[tiff + 1] == 'I') {
            le = true;
        } else if (b[tiff] == 'M' && b[tiff + 1] == 'M') {
            le = false;
        } else {
            return 1;
        }
        if (u16(b, tiff + 2, le) != 42) {
            return 1;
        }
        long ifd = u32(b, tiff + 4, le);
        // The first directory offset is relative to the TIFF start and must leave room for its
        // two-byte entry count before end.
        if (ifd < 8 || ifd > end - tiff - 2) {
            return 1;
        }
        int dir = tiff + (int) ifd;
        int entries = u16(b, dir, le);
        for (int i = 0; i < entries; i++) {
            // Each directory entry is 12 bytes long, made of a tag, a type, a count and a
            // four-byte value field.
            int at = dir + 2 + i * 12;
            if (at + 12 > end) {
                return 1;
            }
            if (u16(b, at, le) == 0x0112) {   // Orientation
                // Only type 3 (a 16-bit SHORT) is accepted, and its value is read from the first
                // two bytes of the value field, which holds for both byte orders.
                int value = u16(b, at + 2, le) == 3 ? u16(b, at + 8, le) : 1;
                return value < 1 || value > 8 ? 1 : value;
            }
        }
        return 1;
    }

    private static int u16(byte[] b, int at, boolean le) {
        int x = b[at] & 0xFF;
        int y = b[at + 1] & 0xFF;
        return le ? x | (y << 8) : (x << 8) | y;
    }

    private static long u32(byte[] b, int at, boolean le) {
        // In little-endian order the high half is the second pair of bytes, so for bytes 01 00 00
        // 00 the result is 1.
        long x = u16(b, le ? at + 2 : at, le);
        long y = u16(b, le ? at : at + 2, le);
        return (x << 16) | y;
    }

    /** Завърта и/или обръща снимката според EXIF Orientation. */
    static BufferedImage oriented(BufferedImage image, int orientation, int type) {
        // Orientation 1 and any invalid value return the same instance with no copy made.
        if (orientation < 2 || orientation > 8) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // Orientations 5 to 8 transpose the axes, so a 400 x 300 source yields a 300 x 400 result.
        boolean swap = orientation >= 5;
        BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, type);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                switch (orientation) {
                    case 2 -> out.setRGB(w - 1 - x, y, rgb);
                    case 3 -> out.setRGB(w - 1 - x, h - 1 - y, rgb);
                    case 4 -> out.setRGB(x, h - 1 - y, rgb);
                    case 5 -> out.setRGB(y, x, rgb);
                    // Case 6 turns the picture clockwise, so for w=4 and h=2 the top-left pixel
                    // (0,0) lands at (1,0), the top-right corner of the output.
                    case 6 -> out.setRGB(h - 1 - y, x, rgb);
                    case 7 -> out.setRGB(h - 1 - y, w - 1 - x, rgb);
                    default -> out.setRGB(y, w - 1 - x, rgb);   // 8
                }
            }
        }
        return out;
    }

    /** Дали има поне един не съвсем плътен пиксел. */
    static boolean seeThrough(BufferedImage image) {
        // Without an alpha channel no pixel can be see-through, so the pixel scan is skipped.
        if (!image.getColorModel().hasAlpha()) {
            return false;
        }
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) >>> 24) < 255) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Копие без алфа - за JPEG кодировчика. */
    private static BufferedImage rgb(BufferedImage image) {
        // An image that is already TYPE_INT_RGB is returned as the same object.
        if (image.getType() == BufferedImage.TYPE_INT_RGB) {
            return image;
        }
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        try {
            // Drawing onto a TYPE_INT_RGB image discards alpha, because JPEG cannot store it.
            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    private static byte[] jpeg(BufferedImage image) throws LogoScaler.LogoException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new LogoScaler.LogoException("Снимката не може да се запише като JPG.");
        }
        ImageWriter writer = writers.next();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(buffer)) {
                writer.setOutput(out);
                ImageWriteParam param = writer.getDefaultWriteParam();
                // Explicit mode is needed for setCompressionQuality to take effect.
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(QUALITY);
                writer.write(null, new IIOImage(image, null, null), param);
            }
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new LogoScaler.LogoException("Снимката не може да се запише като JPG.");
        } finally {
            // The writer is disposed on both success and failure.
            writer.dispose();
        }
    }

    private static byte[] png(BufferedImage image) throws LogoScaler.LogoException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // ImageIO.write returns false when no PNG writer is available, and that case gets the
            // same message as an I/O failure.
            if (!ImageIO.write(image, "png", buffer)) {
                throw new LogoScaler.LogoException("Снимката не може да се запише като PNG.");
            }
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new LogoScaler.LogoException("Снимката не може да се запише като PNG.");
        }
    }
}
