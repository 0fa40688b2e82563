package bg.market.desktop.firststart;

/// One reading of all services at once.
@FunctionalInterface
public interface StartupStatus {

    /**
     * Each call returns a new reading; the screen repaints from it.
     */
    StartupSnapshot read();
}
