package bg.market.desktop.ui.layout;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Pixel maths for the store logo (no Swing):
 *
 *  <ul>
 *    <li>{@link #inspect} (fast, header-only) - the real pixel size WITHOUT decoding
 *        the picture, so an oversized picture stops early;</li>
 *    <li>{@link #prepare} - read the picture through ImageIO's source subsampling so the
 *        working buffer stays bounded, then shrink it and re-encode as PNG until the
 *        stored PNG fits under the cap.</li>
 *  </ul>
 *
 *  The output is {@code TYPE_INT_ARGB}, so alpha and transparent areas survive. */
public final class LogoScaler {

    /** Per-side cap for a KEPT logo. */
    public static final int MAX_SIDE = 2048;
    /** Longer-side target for a prepared logo. */
    public static final int TARGET_SIDE = 1024;
    /** Stored-PNG cap. */
    public static final int MAX_BYTES = 1024 * 1024;

    /** Reject an original over this many raw bytes before ANY decode/read. */
    public static final int MAX_SOURCE_BYTES = 20 * 1024 * 1024;
    /** Per-axis guard over the real pixel size. */
    public static final int MAX_SOURCE_SIDE = 20000;
    /** Guard over the total pixel count of the original. */
    public static final long MAX_SOURCE_PIXELS = 60_000_000L;

    private LogoScaler() {}

    /** A displayable failure with a Bulgarian, user-facing message. */
    public static final class LogoException extends Exception {
        public LogoException(String message) { super(message); }
    }

    /** Media type + the REAL pixel size, without having decoded the picture. */
    public record Header(String mediaType, int width, int height) {}
    /** A ready-to-upload picture and its final pixel size. */
    public record Picture(byte[] png, int width, int height) {}

    /** Media type by the PNG or JPEG signature; null for anything else. */
    public static String mediaTypeOf(byte[] bytes) {
        // Bytes are signed in Java, so 0x89 and 0xff are masked before comparing. The eight bytes
        // are the full PNG signature.
        if (bytes != null && bytes.length >= 8
                && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
                && bytes[4] == 0x0d && bytes[5] == 0x0a && bytes[6] == 0x1a && bytes[7] == 0x0a) {
            return "image/png";
        }
        // JPEG is recognised by its first three bytes, the SOI marker followed by the start of the
        // next marker.
        if (bytes != null && bytes.length >= 3
                && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff)
            return "image/jpeg";
        return null;
    }

    /** Read the real pixel size WITHOUT decoding. Throws when the header is unreadable
     *  or carries no dimensions. */
    public static Header inspect(byte[] bytes) throws LogoException {
        String mediaType = mediaTypeOf(bytes);
        if (mediaType == null) throw new LogoException("Логото може да е само PNG или JPG картинка.");
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext())
                throw new LogoException("Картинката не може да се прочете.");
            ImageReader reader = readers.next();
            try {
                // Forward-only, metadata ignored. Only the header is needed here, and getWidth(0)
                // and getHeight(0) do not decode pixels.
                reader.setInput(in, true, true);
                return new Header(mediaType, reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            // A RuntimeException from a codec on malformed bytes is caught too, so callers only
            // ever see LogoException.
            throw new LogoException("Картинката е повредена и не може да се прочете.");
        }
    }

    /** Cap check for a KEPT logo: size first (cheap), then the header only (no decode). */
    public static Header checkKept(byte[] bytes) throws LogoException {
        if (bytes == null || bytes.length == 0) throw new LogoException("Картинката е празна.");
        // The byte-size cap is checked before any ImageIO work, so an oversized file is never
        // parsed.
        if (bytes.length > MAX_BYTES)
            throw new LogoException("Картинката е " + bytes.length / 1024 + " KB - най-много "
                    + MAX_BYTES / 1024 + " KB.");
        Header h = inspect(bytes);
        // Zero or negative sides are rejected together with oversized ones.
        if (h.width() < 1 || h.height() < 1 || h.width() > MAX_SIDE || h.height() > MAX_SIDE)
            throw new LogoException("Картинката е " + h.width() + " x " + h.height()
                    + " px - най-много " + MAX_SIDE + " px на страна.");
        return h;
    }

    /** Produces the upload picture: shrink the longer side to {@link #TARGET_SIDE} px, then -
     *  while the PNG is over {@link #MAX_BYTES} - shrink that side by a quarter
     *  (down to a floor of 64) and re-encode until it fits. PNG output, alpha preserved;
     *  the result may be rectangular. */
    public static Picture prepare(byte[] original) throws LogoException {
        if (original == null || original.length == 0) throw new LogoException("Файлът е празен.");
        // The raw-size check comes before inspect, so the header of a too-large file is never
        // read.
        if (original.length > MAX_SOURCE_BYTES)
            throw new LogoException("Файлът е " + original.length / (1024 * 1024) + " MB - най-много "
                    + MAX_SOURCE_BYTES / (1024 * 1024) + " MB.");
        Header head = inspect(original);
        if (head.width() < 1 || head.height() < 1
                || head.width() > MAX_SOURCE_SIDE || head.height() > MAX_SOURCE_SIDE
                || (long) head.width() * head.height() > MAX_SOURCE_PIXELS)
            throw new LogoException("Картинката е " + head.width() + " x " + head.height()
                    + " px - твърде голяма, за да се отвори.");

        // Converting to ARGB once, outside the loop, means each retry re-shrinks the same
        // full-size source. Sizes are not shrunk from a previous, smaller result.
        BufferedImage src = argb(decode(original, head));
        int side = TARGET_SIDE;
        while (true) {
            // If src is already at or under side, shrink returns it unchanged, so the first try
            // encodes at the decoded size.
            BufferedImage out = shrink(src, side);
            byte[] png = png(out);
            // This is the only exit with a result, so a returned PNG is always at most MAX_BYTES.
            if (png.length <= MAX_BYTES)
                return new Picture(png, out.getWidth(), out.getHeight());
            if (side <= 64)
                throw new LogoException("Картинката не може да се смали под 1024 KB.");
            // Integer maths, so 1024 -> 768 -> 576 -> 432 -> 324 -> 243 -> 182 -> 136 -> 102 -> 76
            // -> 57. The floor check runs before this step, so the last size tried can fall below
            // 64 (57 here) before the method gives up.
            side = side * 3 / 4;   // 1024 -> 768 -> 576 -> 432 ...
        }
    }

    /** The source-subsampling divisor that keeps the longer side of the decoded
     *  working buffer at most {@link #MAX_SIDE} px. */
    static int step(int longerSide) {
        // Rounded up, so the subsampled longer side never exceeds MAX_SIDE. For example, 5000 px
        // gives ceil(5000 / 2048) = 3, so about 1667 px are decoded. Any side up to 2048 gives 1,
        // which means no subsampling.
        return Math.max(1, (int) Math.ceil(longerSide / (double) MAX_SIDE));
    }

    /** Decodes with ImageIO's source subsampling by {@link #step}, so a large original
     *  comes to RAM already decimated. The step is the same on both axes, so the aspect
     *  ratio is kept. Throws when the codec cannot read the bytes. */
    static BufferedImage decode(byte[] original, Header head) throws LogoException {
        int step = step(Math.max(head.width(), head.height()));
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(original))) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext())
                throw new LogoException("Картинката не може да се прочете.");
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true);
                ImageReadParam param = reader.getDefaultReadParam();
                // Offsets 0,0 start the grid at the top-left pixel. The decoded size on each axis
                // is then ceil(side / step), for example 5000 / 3 -> 1667.
                if (step > 1) param.setSourceSubsampling(step, step, 0, 0);
                BufferedImage decoded = reader.read(0, param);
                if (decoded == null) throw new LogoException("Картинката не може да се прочете.");
                return decoded;
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            throw new LogoException("Картинката не може да се прочете.");
        }
    }

    /** Repaint into a TYPE_INT_ARGB buffer, so whatever the decoder returned
     *  (palette, CMYK, bilevel) can be written out as PNG with an alpha channel. */
    static BufferedImage argb(BufferedImage in) {
        // Returns the same instance. Other types are repainted, and an opaque source comes out
        // fully opaque.
        if (in.getType() == BufferedImage.TYPE_INT_ARGB) return in;   // already exact - keep it
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try { g.drawImage(in, 0, 0, null); } finally { g.dispose(); }
        return out;
    }

    /** Shrinks so the longer side is exactly {@code maxSide}, halving step by step toward
     *  the target. Every step is drawn into a buffer of the given type
     *  ({@code TYPE_INT_ARGB} by default). An image already small enough comes back as-is. */
    static BufferedImage shrink(BufferedImage in, int maxSide) {
        return shrink(in, maxSide, BufferedImage.TYPE_INT_ARGB);
    }

    static BufferedImage shrink(BufferedImage in, int maxSide, int type) {
        int w = in.getWidth(), h = in.getHeight();
        int longer = Math.max(w, h);
        // The caller gets the same instance back, not a copy.
        if (longer <= maxSide) return in;
        // Both targets use the same ratio, so the aspect ratio is kept. For example, 3000 x 1500
        // with maxSide 1024 gives 1024 x 512. The max(1, ...) keeps a very thin image at least 1
        // px wide.
        int tw = Math.max(1, (int) Math.round(w * (double) maxSide / longer));
        int th = Math.max(1, (int) Math.round(h * (double) maxSide / longer));
        BufferedImage src = in;
        int sw = w, sh = h;
        while (true) {
            // Halve toward (never below) the target - each step at most a 2x2 -> 1 average.
            int nw = Math.max(tw, sw / 2), nh = Math.max(th, sh / 2);
            BufferedImage dst = new BufferedImage(nw, nh, type);
            Graphics2D g = dst.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(src, 0, 0, nw, nh, null);
            } finally { g.dispose(); }
            src = dst; sw = nw; sh = nh;
            // Both axes must match, because one axis can reach its target a step before the other.
            if (nw == tw && nh == th) return src;
        }
    }

    private static byte[] png(BufferedImage img) throws LogoException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO.write returns false when no PNG writer accepts the image. That case is
            // turned into an error instead of returning empty bytes.
            if (!ImageIO.write(img, "png", out))
                throw new LogoException("Картинката не може да се запише като PNG.");   // not silent
            return out.toByteArray();
        } catch (IOException e) {
            throw new LogoException("Картинката не може да се запише като PNG.");
        }
    }
}
