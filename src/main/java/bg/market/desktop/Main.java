package bg.market.desktop;

import bg.market.desktop.api.ApiClient;

/** Entry point for the packaged app: the crash reporter is installed before
 * the app starts. */
public final class Main {

    public static void main(String[] args) {
        // The reporter is installed first so that failures during startup are caught too.
        new CrashReporter(new ApiClient()).install();
        DesktopApp.main(args);
    }

    private Main() {
    }
}
