package bg.market.desktop.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** The picture work on a screen frame for remote help: blackening the bill, scaling, JPEG. */
public final class HelpScreenCapture {

    private HelpScreenCapture() {}

    /** Whether every pixel has the same colour, as a frame that sees nothing. */
    public static boolean uniform(BufferedImage image) {
        // The top-left pixel is the reference; the scan stops at the first pixel that differs from
        // it.
        int first = image.getRGB(0, 0);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) != first) return false;
        return true;
    }

    /** {@code rect}, given in screen coordinates, in the pixels of a {@code width}x{@code height} capture of {@code screen}; null for null. */
    public static Rectangle relativeRect(Rectangle rect, Rectangle screen, int width, int height) {
        if (rect == null) return null;
        // Scale factors from screen points to capture pixels, e.g. a 1920-wide screen captured 960
        // wide gives sx = 0.5.
        double sx = (double) width / screen.width;
        double sy = (double) height / screen.height;
        // The start is floored and the end ceiled, so a partly covered pixel is included. With
        // screen.x = 1920, sx = 0.5 and rect x = 2000, width = 101: x = floor(40) = 40, end =
        // ceil(90.5) = 91, width 51.
        int x = (int) Math.floor((rect.x - screen.x) * sx);
        int y = (int) Math.floor((rect.y - screen.y) * sy);
        return new Rectangle(x, y, (int) Math.ceil((rect.x + rect.width - screen.x) * sx) - x,
                (int) Math.ceil((rect.y + rect.height - screen.y) * sy) - y);
    }

    /** A copy with {@code rect} painted black; without a rect the whole frame is black. */
    public static BufferedImage blacken(BufferedImage image, Rectangle rect) {
        BufferedImage copy = rgb(image, image.getWidth(), image.getHeight());
        Graphics2D g = copy.createGraphics();
        g.setColor(Color.BLACK);
        // A null rect blackens the whole frame.
        g.fill(rect == null ? new Rectangle(0, 0, copy.getWidth(), copy.getHeight()) : rect);
        g.dispose();
        return copy;
    }

    /** An RGB copy no wider than {@code width}, scaled down when the image is wider. */
    public static BufferedImage scaleToWidth(BufferedImage image, int width) {
        // The width is never above the image's own width and never below 1. The height keeps the
        // aspect ratio, e.g. 1920x1080 at width 800 gives 800x450.
        int w = Math.max(1, Math.min(width, image.getWidth()));
        return rgb(image, w, Math.max(1, (int) Math.round((double) image.getHeight() * w / image.getWidth())));
    }

    public static byte[] toJpeg(BufferedImage image, float quality) throws IOException {
        // next() throws when no JPEG writer is registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Quality is applied only in explicit mode; setCompressionQuality rejects values outside 0
        // to 1.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            // The writer is released even when writing fails.
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** The image drawn at the given size on white, without transparency, as JPEG needs. */
    private static BufferedImage rgb(BufferedImage image, int width, int height) {
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The white background fills transparent pixels, since TYPE_INT_RGB has no alpha.
        g.drawImage(image, 0, 0, width, height, Color.WHITE, null);
        g.dispose();
        return rgb;
    }
}
