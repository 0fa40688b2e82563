package bg.market.desktop.haccp;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

/** The logo of the title block, kept in the answers as a Base64 PNG. */
public final class HaccpLogo {

    private HaccpLogo() {}

    /** The largest logo kept, in pixels. */
    static final int MAX_W = 600, MAX_H = 240;

    /** The PNG bytes of a stored logo; null when there is none or it does not decode. */
    public static byte[] bytes(String stored) {
        // No logo and an empty one are treated alike.
        if (stored == null || stored.isBlank()) return null;
        try {
            // Trimmed first, so stored whitespace around the text does not break decoding. The
            // decoded bytes are not checked to be an image.
            return Base64.getDecoder().decode(stored.trim());
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
    }

    /** The image shrunk to fit {@link #MAX_W} × {@link #MAX_H}, as a stored logo. */
    public static String fit(BufferedImage image) throws IOException {
        // Capped at 1, so a small image is never enlarged. 1200×300 gives min(0.5, 0.8) = 0.5,
        // hence 600×150.
        double scale = Math.min(1, Math.min((double) MAX_W / image.getWidth(), (double) MAX_H / image.getHeight()));
        // At least one pixel, so a very thin image cannot round to a zero size.
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        // ARGB keeps the image's transparency in the PNG.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
