package bg.market.desktop;

import bg.market.desktop.ui.HelpScreenCapture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Turns a picture file into a small JPEG for upload. */
public final class ImageCompression {

    static final int MAX_SIDE = 1024;
    static final float QUALITY = 0.8f;

    private ImageCompression() {}

    /** The picture scaled down to at most {@link #MAX_SIDE} pixels a side, as JPEG; throws when the file is no picture. */
    public static byte[] toCompressedJpeg(File file) throws IOException {
        BufferedImage source = ImageIO.read(file);
        if (source == null) throw new IOException("Not a readable image: " + file);
        double scale = Math.min(1.0, (double) MAX_SIDE / Math.max(source.getWidth(), source.getHeight()));
        return HelpScreenCapture.toJpeg(HelpScreenCapture.scaleToWidth(source,
                (int) Math.round(source.getWidth() * scale)), QUALITY);
    }
}
