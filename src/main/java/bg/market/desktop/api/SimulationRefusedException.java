package bg.market.desktop.api;

/** A side effect refused because a simulation runs (see {@code SimulationGuard}). */
public class SimulationRefusedException extends ApiException {

    public SimulationRefusedException(String message) {
        // Status 0: no HTTP answer stands behind the refusal, so timedOut() is false.
        super(message, 0);
    }

    public static boolean is(Throwable e) {
        return e instanceof SimulationRefusedException;
    }
}
