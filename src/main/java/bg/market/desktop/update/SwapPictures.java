package bg.market.desktop.update;

import bg.market.desktop.RenamedSetting;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.animation.PauseTransition;
import javafx.scene.Scene;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

/**
 * Test-only pictures of the screen during a swap.
 *
 * <p>They are written only when {@code SANDBOX_PICTURES} names an existing
 * folder; if it is unset, nothing is written and nothing else happens.
 */
public final class SwapPictures {

    /** The setting naming the folder, read through {@link RenamedSetting}. */
    public static final String VARIABLE = "SANDBOX_PICTURES";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    private SwapPictures() {}

    /** The folder for this run, or {@code null} — "do not take a picture". */
    static Path folder() {
        String named = RenamedSetting.env(VARIABLE);
        if (named == null || named.isBlank()) {
            return null;
        }
        Path folder = Path.of(named.strip());
        // A name that is not an existing folder turns pictures off; no folder is ever created.
        return Files.isDirectory(folder) ? folder : null;
    }

    /**
     * Writes the scene as it stands right now as a PNG into the folder.
     */
    public static void take(Scene scene, String what) {
        Path folder = folder();
        if (folder == null || scene == null || scene.getRoot() == null) {
            return;
        }
        try {
            // A snapshot must be taken on the JavaFX application thread, so callers run this
            // there.
            WritableImage image = scene.snapshot(null);
            int w = (int) image.getWidth();
            int h = (int) image.getHeight();
            BufferedImage png = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            PixelReader pixels = image.getPixelReader();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    png.setRGB(x, y, pixels.getArgb(x, y));
                }
            }
            // The process id and the time down to the second keep names apart between tills, but
            // two pictures with the same "what" in the same second overwrite each other.
            ImageIO.write(png, "png", folder
                    .resolve("till-" + ProcessHandle.current().pid() + "-" + what + "-"
                            + TIME.format(LocalTime.now()) + ".png")
                    .toFile());
        } catch (Exception | LinkageError e) {
            // A picture that fails is a pity, not a reason to stop the till.
        }
    }

    /**
     * Takes the picture after the given number of seconds, using a one-shot pause transition.
     */
    public static void later(Scene scene, String what, double seconds) {
        // The folder is checked up front so no timer is started when pictures are off, and checked
        // again when the picture is taken.
        if (folder() == null) {
            return;
        }
        PauseTransition wait = new PauseTransition(Duration.seconds(seconds));
        wait.setOnFinished(e -> take(scene, what));
        wait.play();
    }
}
