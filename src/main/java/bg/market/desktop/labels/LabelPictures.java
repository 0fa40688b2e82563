package bg.market.desktop.labels;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

/**
 * A picture on a label design, as it prints.
 *
 * <p>The picture is stored as a base64 gray PNG ({@code LabelPicture}); the
 * printer needs it as rows of dots. This class imports a file into that form
 * (decode, composite transparency onto white, fit to the size caps) and turns
 * the stored form back into dot rows at the printed size, binarized by the
 * picture's mode and threshold.
 *
 * <p>Decoded pictures and dot rows are kept in a cache bounded by points
 * (array lengths), not by entries, so the same design is not decoded and
 * resampled again for every label or repaint.
 */
public final class LabelPictures {

    /** The longest side in px of an imported picture. */
    public static final int MAX_SIDE_PX = 400;

    /** The largest encoded PNG of an imported picture, in bytes. */
    public static final int MAX_PNG_BYTES = 12 * 1024;

    /** Below this a photo has no usable resolution left to cut to. */
    static final int MIN_SIDE_PX = 48;

    /** The default dot width in mm (203 dpi), used when no printer dot width is given. */
    public static final double DEFAULT_DOT_MM = 0.1251231527093596;

    /** The most dots a picture is resampled to; larger grids are shrunk to fit. */
    static final int MAX_DOTS = 2_500_000;

    private LabelPictures() {
    }

    /** Import a picture from a file -> fitted base64 PNG. */
    public static String fromFile(Path file) {
        try {
            return fromBytes(Files.readAllBytes(file));
        } catch (IOException e) {
            throw new IllegalArgumentException("Файлът не може да се прочете: " + e.getMessage(), e);
        }
    }

    /**
     * The CTRL36 logo bundled with the program, as a label picture value
     * (the same import as any other picture).
     */
    public static String ctrl36Logo() {
        try (var in = LabelPictures.class.getResourceAsStream("/brand/mark-256.png")) {
            if (in == null) throw new IllegalStateException("Логото на CTRL36 липсва в програмата.");
            return fromBytes(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Import a picture from raw bytes -> fitted base64 gray PNG. Anything that
     * cannot be decoded is refused with one message.
     */
    public static String fromBytes(byte[] bytes) {
        BufferedImage image;
        try {
            image = read(bytes);
        } catch (IOException | RuntimeException e) {
            // A format without a reader is refused the same way as garbage.
            image = null;
        }
        if (image == null)
            throw new IllegalArgumentException("Файлът не е картинка, която програмата чете - PNG, JPG, GIF или BMP.");
        return Base64.getEncoder().encodeToString(fit(gray(image)));
    }

    /**
     * Decode the first image, subsampled by the reader when the longer side is
     * at least twice {@link #MAX_SIDE_PX}, so a big photo is never read whole.
     * Null = not an image.
     */
    static BufferedImage read(byte[] bytes) throws IOException {
        try (var in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            var readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) return null;
            var reader = readers.next();
            try {
                // Seek-forward-only lets the stream drop what it has passed, and ignoring metadata
                // skips parsing that the gray levels do not need.
                reader.setInput(in, true, true);    // seek forward only, ignore metadata
                int longer = Math.max(reader.getWidth(0), reader.getHeight(0));
                var param = reader.getDefaultReadParam();
                // Integer division gives the subsampling step: a 1000 px side yields 1000 / 800 =
                // 1, read whole; 1700 px yields 2, so the reader keeps every second pixel and the
                // longer side arrives as 850, later scaled under the cap by fit.
                int step = Math.max(1, longer / (MAX_SIDE_PX * 2));
                if (step > 1) param.setSourceSubsampling(step, step, 0, 0);
                return reader.read(0, param);
            } finally {
                // Disposing in finally releases the reader's native state even when reading
                // throws; the stream itself is closed by the outer try.
                reader.dispose();
            }
        }
    }

    /**
     * The picture flattened to gray 0..255 on white: transparent pixels
     * composite onto white. Binarization happens later.
     *
     * <p>8-bit gray input (with or without alpha) is read raw from the raster,
     * so its levels are kept as they are; everything else goes through the
     * BT.601 luma of its ARGB pixels.
     */
    static Gray gray(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] v = new int[w * h];
        var model = image.getColorModel();
        // Only an 8-bit gray model with one or two bands is read raw; 16-bit gray or indexed
        // images fall through to the ARGB path, where getRGB converts them.
        if (model.getColorSpace().getType() == java.awt.color.ColorSpace.TYPE_GRAY
                && model.getComponentSize(0) == 8
                && image.getRaster().getNumBands() <= 2) {    // gray, with or without alpha (GA)
            var raster = image.getRaster();
            boolean alpha = raster.getNumBands() == 2;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int grey = raster.getSample(x, y, 0);
                    int a = alpha ? raster.getSample(x, y, 1) : 255;
                    // Alpha composites onto white.
                    v[y * w + x] = (grey * a + 255 * (255 - a)) / 255;
                }
            return new Gray(w, h, v);
        }
        // ITU-R BT.601 luma.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                int a = argb >>> 24;
                int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
                // Weights sum to 1000, so pure white stays 255 and pure black 0; pure red gives
                // 255 * 299 / 1000 = 76.
                int luma = (r * 299 + g * 587 + b * 114) / 1000;
                // A transparent pixel composites onto white, not black.
                v[y * w + x] = (luma * a + 255 * (255 - a)) / 255;
            }
        return new Gray(w, h, v);
    }

    /**
     * Shrink to fit both caps: the longest side under {@link #MAX_SIDE_PX}, then
     * the encoded gray PNG under {@link #MAX_PNG_BYTES}, cutting by 0.8 until it
     * fits or the longer side reaches {@link #MIN_SIDE_PX}.
     */
    static byte[] fit(Gray picture) {
        Gray g = picture;
        int longer = Math.max(g.w(), g.h());
        // One proportional scale brings the longer side to exactly MAX_SIDE_PX, so a 1200 x 600
        // picture becomes 400 x 200 before any PNG is encoded.
        if (longer > MAX_SIDE_PX) g = scaled(g, MAX_SIDE_PX / (double) longer);
        byte[] png = png(g);
        // Each cut takes 80% of both sides, so the pixel count, and roughly the PNG size, drops to
        // about 64%; the loop stops once the longer side is at or under MIN_SIDE_PX even if the
        // size still fails.
        while (png.length > MAX_PNG_BYTES && Math.max(g.w(), g.h()) > MIN_SIDE_PX) {
            g = scaled(g, 0.8);
            png = png(g);
        }
        // Reached only when the picture is already at the minimum side and still too large, so the
        // refusal means too much detail rather than too many pixels.
        if (png.length > MAX_PNG_BYTES)
            throw new IllegalArgumentException("Картинката е твърде подробна, за да се побере в шаблона - избери по-проста (лого, рисунка) или я изрежи.");
        return png;
    }

    private static Gray scaled(Gray g, double factor) {
        // Each side is clamped to at least 1 so a very thin strip never rounds to a zero-width
        // image.
        return resample(g, Math.max(1, (int) Math.round(g.w() * factor)), Math.max(1, (int) Math.round(g.h() * factor)));
    }

    /** Gray rows -> 8-bit gray PNG (TYPE_BYTE_GRAY). */
    static byte[] png(Gray g) {
        var image = new BufferedImage(g.w(), g.h(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < g.h(); y++)
            for (int x = 0; x < g.w(); x++)
                image.getRaster().setSample(x, y, 0, g.v()[y * g.w() + x]);
        var out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /* -------- resample + binarize (also the live preview in the box) -------- */

    /** Gray rows: w x h levels 0..255, row by row. */
    public record Gray(int w, int h, int[] v) {
    }

    /** Dot rows as ARGB, and the size in mm they print at. */
    public record Dots(int w, int h, int[] argb, double widthMm, double heightMm) {
    }

    /** Box-average resample to exactly w x h (area weighting). */
    static Gray resample(Gray g, int w, int h) {
        // Returning the same instance when the size already matches keeps GRAY mode's levels as
        // the source array itself, not a copy.
        if (w == g.w() && h == g.h()) return g;
        double sx = g.w() / (double) w, sy = g.h() / (double) h;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            double y0 = y * sy, y1 = y0 + sy;
            for (int x = 0; x < w; x++) {
                double x0 = x * sx, x1 = x0 + sx, sum = 0, area = 0;
                // Each output pixel covers the source span [y0, y1) and [x0, x1); partly covered
                // edge pixels count by their covered fraction. When shrinking 3 px to 2, output 0
                // covers source 0 fully and half of source 1.
                for (int yy = (int) y0; yy < Math.min(g.h(), Math.ceil(y1)); yy++) {
                    double fy = Math.min(y1, yy + 1) - Math.max(y0, yy);
                    if (fy <= 0) continue;
                    for (int xx = (int) x0; xx < Math.min(g.w(), Math.ceil(x1)); xx++) {
                        double fx = Math.min(x1, xx + 1) - Math.max(x0, xx);
                        if (fx <= 0) continue;
                        sum += g.v()[yy * g.w() + xx] * fx * fy;
                        area += fx * fy;
                    }
                }
                // An output pixel with no covered source area comes out white.
                out[y * w + x] = area == 0 ? 255 : (int) Math.round(sum / area);
            }
        }
        return new Gray(w, h, out);
    }

    /** Threshold: everything darker than the line is a dot. */
    static int[] blackWhite(int[] v, int threshold) {
        // Threshold is a percentage clamped to 0..100: 50 gives round(127.5) = 128, so levels
        // 0..127 become dots; 0 prints nothing and 100 prints everything below 255.
        int limit = Math.round(255f * Math.max(0, Math.min(100, threshold)) / 100f);
        int[] out = new int[v.length];
        for (int i = 0; i < v.length; i++) out[i] = v[i] < limit ? 0 : 255;
        return out;
    }

    /** Floyd-Steinberg error diffusion. */
    static int[] dither(Gray g) {
        int w = g.w(), h = g.h();
        float[] err = new float[w * h];
        for (int i = 0; i < err.length; i++) err[i] = g.v()[i];
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float old = err[i];
                int now = old < 128 ? 0 : 255;
                out[i] = now;
                // The quantization error goes to the right and next-row neighbours with weights 7,
                // 3, 5, 1 out of 16; weights at the picture edge are dropped, not redistributed.
                float e = old - now;
                if (x + 1 < w) err[i + 1] += e * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) err[i + w - 1] += e * 3 / 16;
                    err[i + w] += e * 5 / 16;
                    if (x + 1 < w) err[i + w + 1] += e * 1 / 16;
                }
            }
        return out;
    }

    /** The print result as ARGB: BW shows its dots, gray its shades, dither its noise. */
    public static Dots dots(LabelPicture picture, double boxWMm, double boxHMm, double dotMm) {
        Gray source = picture == null ? null : decode(picture.png());
        if (source == null || boxWMm <= 0 || boxHMm <= 0) return null;
        // The picture fits the box keeping its ratio; the grid is in whole
        // printer dots of the given width.
        double dot = dotMm > 0 ? dotMm : DEFAULT_DOT_MM;
        // The smaller of the two mm-per-pixel scales fits the box while keeping the ratio, so one
        // side of the result may be shorter than the box.
        double scale = Math.min(boxWMm / source.w(), boxHMm / source.h());
        int w = Math.max(1, (int) Math.round(source.w() * scale / dot));
        int h = Math.max(1, (int) Math.round(source.h() * scale / dot));
        if ((long) w * h > MAX_DOTS) {          // too many dots: shrink the grid
            // The square-root factor shrinks both sides by the same ratio: a 2000 x 2500 grid
            // (5,000,000 dots) shrinks by sqrt(0.5) ≈ 0.707 to 1414 x 1767.
            double shrink = Math.sqrt(MAX_DOTS / (double) ((long) w * h));
            w = Math.max(1, (int) (w * shrink));
            h = Math.max(1, (int) (h * shrink));
            // After shrinking, each dot is wider than a printer dot, so the printed size w * dot
            // still matches the box fit instead of shrinking with the grid.
            dot = source.w() * scale / w;       // the dot width the shrunk grid covers
        }
        var mode = picture.printMode();
        // The key holds the whole base64 text, mode, threshold and grid size, so any change to one
        // of them resamples again; the threshold is part of the key even in modes that ignore it.
        var key = new Key(picture.png(), mode.name(), picture.threshold(), w, h);
        Object cached = CACHE.get(key);
        if (cached instanceof int[] argb) return new Dots(w, h, argb, w * dot, h * dot);
        Gray grid = resample(source, w, h);
        int[] levels = switch (mode) {
            case BW -> blackWhite(grid.v(), picture.threshold());
            case DITHER -> dither(grid);
            case GRAY -> grid.v();
        };
        int[] argbOut = new int[levels.length];
        for (int i = 0; i < levels.length; i++) {
            int value = levels[i];
            // Each level becomes an opaque gray ARGB pixel with equal red, green and blue.
            argbOut[i] = 0xFF000000 | (value << 16) | (value << 8) | value;
        }
        CACHE.put(key, argbOut);
        return new Dots(w, h, argbOut, w * dot, h * dot);
    }

    /* -------- geometry helpers shared with the panel -------- */

    /** The picture's width / height; 1 when there is no readable picture. */
    public static double ratio(LabelPicture picture) {
        var g = picture == null ? null : decode(picture.png());
        return g == null ? 1 : g.w() / (double) g.h();
    }

    /** Encoded size of the picture. */
    public static int bytes(LabelPicture picture) {
        // Counts base64 characters, about 4/3 of the PNG bytes, not the decoded size.
        return picture == null ? 0 : picture.png().length();   // base64 characters
    }

    /* -------- decode cache: the same design is cut over and over (rows and preview) -------- */

    private record Key(String png, String what, int threshold, int w, int h) {
    }

    /** The cache's budget, in points. */
    static final long CACHE_POINTS = 6_000_000L;

    private static final Map<Key, Object> CACHE = new Cache();

    /**
     * Point-budgeted LRU: a count cap cannot tell small logos from a big photo,
     * so the cache is held to a weight instead. Access-ordered.
     */
    private static final class Cache extends LinkedHashMap<Key, Object> {
        private long points;

        Cache() {
            // The true flag orders by access, so get moves an entry to the newest end and the
            // iterator starts at the least recently used.
            super(32, 0.75f, true);
        }

        /* LinkedHashMap is not thread-safe: every operation is synchronized. */
        @Override
        public synchronized Object get(Object key) {
            return super.get(key);
        }

        @Override
        public synchronized Object put(Key key, Object value) {
            Object old = super.put(key, value);
            // Replacing a key subtracts the old value's weight, so points always equal the total
            // length of stored arrays.
            points += weight(value) - weight(old);
            // Evict from the least-recently-used end while over budget; the
            // newest entry is kept even if it alone is over budget.
            var eldest = entrySet().iterator();
            // size() > 1 keeps the entry just put, which as the newest is last in iteration order.
            while (points > CACHE_POINTS && size() > 1 && eldest.hasNext()) {
                var e = eldest.next();
                points -= weight(e.getValue());
                eldest.remove();
            }
            return old;
        }

        /** Cost of an entry, in points. */
        private static long weight(Object value) {
            return value instanceof int[] a ? a.length
                    : value instanceof Gray g ? g.v().length : 0;
        }
    }

    /** Points in the cache now. */
    static long cachedPoints() {
        // Locks the same monitor as the synchronized get and put, so the read sees a settled
        // total.
        synchronized (CACHE) {
            return ((Cache) CACHE).points;
        }
    }

    /** Preview images, one per dot row set. */
    private static final Map<int[], WritableImage> IMAGES = new WeakHashMap<>();

    /** The preview image for dot rows - one image per row set, reused across repaints. */
    public static WritableImage image(Dots dots) {
        // The lock is not held while the image is built; two threads may build one image for the
        // same array, and the later put wins.
        synchronized (IMAGES) {
            var made = IMAGES.get(dots.argb());
            if (made != null) return made;
        }
        var image = new WritableImage(dots.w(), dots.h());
        image.getPixelWriter().setPixels(0, 0, dots.w(), dots.h(),
                PixelFormat.getIntArgbInstance(), dots.argb(), 0, dots.w());
        synchronized (IMAGES) {
            IMAGES.put(dots.argb(), image);
        }
        return image;
    }

    /** Cached decode of a base64 picture to gray rows; null when blank or not a picture. */
    public static Gray decode(String base64) {
        if (base64 == null || base64.isBlank()) return null;
        // The "gray" tag and zero size keep the decoded picture apart from dot-row keys of the
        // same PNG.
        var key = new Key(base64, "gray", 0, 0, 0);
        Object cached = CACHE.get(key);
        if (cached instanceof Gray g) return g;
        try {
            var image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            if (image == null) return null;
            Gray g = gray(image);
            CACHE.put(key, g);
            return g;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

}
