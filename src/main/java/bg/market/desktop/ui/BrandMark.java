package bg.market.desktop.ui;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

/** The program's mark as window icon. */
public final class BrandMark {

    static final String RESOURCE = "/brand/mark-256.png";

    private static List<Image> icons;

    private BrandMark() {}

    /** The mark in the sizes the window systems pick from. */
    public static synchronized List<Image> windowIcons() {
        // Built once and shared by every stage. The method is synchronized so concurrent first
        // calls build only one list.
        if (icons == null) {
            // If the resource is missing, getResource returns null and this line throws.
            String url = BrandMark.class.getResource(RESOURCE).toExternalForm();
            // Three sizes scaled with proportions kept and smoothing on, plus the image at its own
            // size.
            icons = List.of(new Image(url, 16, 16, true, true), new Image(url, 32, 32, true, true),
                    new Image(url, 48, 48, true, true), new Image(url));
        }
        return icons;
    }

    /** Every stage opened from now on that has no icon of its own gets the mark. */
    public static void onEveryWindow() {
        // Only windows added after this call are handled. Windows already open are left as they
        // are.
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next())
                for (Window window : change.getAddedSubList())
                    if (window instanceof Stage stage && stage.getIcons().isEmpty())
                        stage.getIcons().setAll(windowIcons());
        });
    }
}
