package bg.market.desktop.update;

import javafx.animation.PauseTransition;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.util.Duration;

/**
 * <strong>A short-lived note that the till was updated.</strong>
 *
 * <p>The note names the new version and clears itself after {@link #SHOWN_FOR}.
 */
public final class UpdatedNotice {

    /** How long the note stays. */
    public static final Duration SHOWN_FOR = Duration.seconds(60);

    /**
     * Shared by the whole process; there is one note at a time.
     */
    private static final ReadOnlyStringWrapper NOTE = new ReadOnlyStringWrapper();
    private static PauseTransition timer;

    private UpdatedNotice() {
    }

    /** {@code "Обновено до <version>"}. */
    public static String text(String version) {
        return "Обновено до " + version;
    }

    public static ReadOnlyStringProperty noteProperty() {
        return NOTE.getReadOnlyProperty();
    }

    public static String current() {
        return NOTE.get();
    }

    /**
     * Shows the note for {@link #SHOWN_FOR}; a blank version is ignored.
     *
     * <p>Called again while a note is shown, it restarts the timer.
     */
    public static void show(String version) {
        if (version == null || version.isBlank()) {
            return;
        }
        // The previous timer is stopped, or its finish would clear the new note early.
        if (timer != null) {
            timer.stop();
        }
        NOTE.set(text(version.strip()));
        // A PauseTransition is JavaFX animation, so show and clear are expected on the FX thread.
        timer = new PauseTransition(SHOWN_FOR);
        timer.setOnFinished(event -> NOTE.set(null));
        timer.play();
    }

    /** Clears the note at once. */
    public static void clear() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        NOTE.set(null);
    }
}
