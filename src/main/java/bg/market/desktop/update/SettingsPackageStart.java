package bg.market.desktop.update;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;

/**
 * Starts the settings package work of the till: putting restored
 * settings back and the regular sync of the settings package.
 */
public final class SettingsPackageStart {

    private SettingsPackageStart() {}

    /**
     * Puts restored settings back right away; any failure counts as nothing applied.
     */
    public static RestoredSettingsApplier.Result applyNow(TillLink link, Path home) {
        try {
            // A reply that is not ok becomes null, which apply() treats as nothing to restore.
            return new RestoredSettingsApplier(home, () -> {
                TillLink.Reply<JsonNode> answer = link.restoredSettings();
                return answer.ok() ? answer.value() : null;
            }, link::restoredApplied).apply();
        } catch (RuntimeException e) {
            return new RestoredSettingsApplier.Result(false, false);
        }
    }

    /**
     * Starts the sync on its own daemon thread, after an optional device search.
     */
    public static void startSync(TillLink link, Path home, String appVersion,
                                 boolean searchDevice, Runnable searchForDevice) {
        // The device search can take a long time, so it runs here and not on the caller's thread.
        Thread starter = new Thread(() -> {
            if (searchDevice) {
                // The device is searched for before the sync starts.
                try {
                    searchForDevice.run();
                } catch (RuntimeException ignore) {
                    // A device that does not come up is no reason to keep the till from coming up.
                }
            }
            new SettingsPackageSync(
                    () -> new SettingsPackageBuilder(home, Clock.systemUTC(), appVersion),
                    link::settingsPackage,
                    Instant::now).start();
        }, "settings-package-start");
        // As a daemon thread it does not keep the program running when it exits.
        starter.setDaemon(true);
        starter.start();
    }
}
