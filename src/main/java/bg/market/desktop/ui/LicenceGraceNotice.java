package bg.market.desktop.ui;

import bg.market.desktop.LocalPreferences;
import bg.market.desktop.update.TillLink;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/** The licence grace-period notice: shown at most once per Sofia day on this workstation, with the
 *  day remembered in {@link LocalPreferences}. It does not block. */
public final class LicenceGraceNotice {

    static final String KEY = "licence.graceNotice.day";

    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    private LicenceGraceNotice() {
    }

    /** Shows the notice when the licence is in its grace period and it has not been shown today. */
    public static void showIfDue(Window owner, TillLink.Licence licence) {
        // The date is taken in Sofia so the once-a-day rule follows local midnight, not the
        // machine zone.
        String words = dueToday(licence, LocalDate.now(SOFIA),
                key -> LocalPreferences.get(key, null), LocalPreferences::set);
        if (words == null) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.INFORMATION, words, ButtonType.OK);
        alert.setTitle("Лиценз");
        alert.setHeaderText(licence.daysLeft() == 1
                ? "Платените модули работят до края на деня"
                : "Платените модули работят още " + licence.daysLeft() + " дни");
        // Non-blocking: show() returns immediately.
        if (owner != null && owner.isShowing()) {
            alert.initOwner(owner);
        }
        alert.show();
    }

    /** The words to show today, or null. When words are returned, today is recorded through
     *  {@code write}, so later calls on the same day return null. */
    static String dueToday(TillLink.Licence licence, LocalDate today,
                           Function<String, String> read,
                           BiConsumer<String, String> write) {
        // Without words there is nothing to show and the day is not recorded, so a later call that
        // day can still show them.
        if (licence == null || !licence.inGrace() || licence.words() == null) {
            return null;
        }
        // The day is stored as an ISO date string, so for example 2024-03-05 compares equal only
        // on that same Sofia day.
        if (today.toString().equals(read.apply(KEY))) {
            return null; // already shown today
        }
        // Recorded before the words are returned, so a failing dialog is not retried the same day.
        write.accept(KEY, today.toString());
        return licence.words();
    }

    /** The short line for the sidebar strip, or null when the licence is not in its grace period. */
    public static String stripText(TillLink.Licence licence) {
        if (licence == null || !licence.inGrace()) {
            return null;
        }
        return licence.daysLeft() == 1
                ? "Лиценз: последен ден"
                : "Лиценз: още " + licence.daysLeft() + " дни";
    }
}
