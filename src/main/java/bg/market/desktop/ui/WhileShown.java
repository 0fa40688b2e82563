package bg.market.desktop.ui;

/**
 * A tab's behaviour while it is on screen: on showing, catch up and start; on hiding, stop.
 *
 * <p>The <b>first</b> showing only starts, without the catch-up; every later return runs
 * the catch-up before starting again.</p>
 */
final class WhileShown {

    private final Runnable catchUp;
    private final Runnable start;
    private final Runnable stop;
    private boolean shown;
    private boolean everShown;

    WhileShown(Runnable catchUp, Runnable start, Runnable stop) {
        this.catchUp = catchUp;
        this.start = start;
        this.stop = stop;
    }

    /**
     * Calling this again while already shown does nothing, so start never runs twice without a
     * stop between.
     */
    void shown() {
        if (shown) {
            return;
        }
        shown = true;
        // The first showing skips the catch-up because there is nothing yet to catch up on.
        if (everShown) {
            catchUp.run();
        }
        everShown = true;
        start.run();
    }

    /**
     * Does nothing unless shown, so stop runs only after a start.
     */
    void hidden() {
        if (!shown) {
            return;
        }
        shown = false;
        stop.run();
    }

    boolean isShown() {
        return shown;
    }
}
