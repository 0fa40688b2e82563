/*
 * Holds a screen size as width and height in pixels, with a fixed ordered list of six standard
 * sizes and a label joining both numbers with a multiplication sign.
 */
package bg.market.desktop.ui.till;

import java.util.List;

public record ResolutionProfile(int width, int height) {

    public static final List<ResolutionProfile> STANDARD = List.of(
            new ResolutionProfile(1024, 768),
            new ResolutionProfile(1280, 680),
            new ResolutionProfile(1280, 720),
            new ResolutionProfile(1366, 768),
            new ResolutionProfile(1600, 900),
            new ResolutionProfile(1920, 1080));

    public String label() {
        return width + "×" + height;
    }
}
