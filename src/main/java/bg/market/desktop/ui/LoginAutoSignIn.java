package bg.market.desktop.ui;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.util.Duration;

/**
 * Signs in without a button press once the password field has just
 * reached the PIN length, after a short pause that any further
 * keystroke cancels.
 *
 * <p>No length is invented: when the supplier gives none, nothing
 * happens automatically.</p>
 */
final class LoginAutoSignIn {

    /**
     * How long the completed PIN has to stay untouched before the
     * sign-in goes.
     */
    static final long PAUSE_MILLIS = 500;

    /** Runs something after a delay. */
    @FunctionalInterface
    interface Pause {
        /**
         * @param millis how long may pass before {@code then} runs
         * @return a way to take it back, called if something is
         *         typed or the wait is cancelled before it ends
         */
        Runnable start(long millis, Runnable then);
    }

    private final Supplier<Integer> length;
    private final BooleanSupplier busy;
    private final Runnable signIn;
    private final Pause pause;

    private Runnable waiting;

    LoginAutoSignIn(Supplier<Integer> length, BooleanSupplier busy,
                    Runnable signIn, Pause pause) {
        this.length = length;
        this.busy = busy;
        this.signIn = signIn;
        this.pause = pause;
    }

    /** A pause backed by a JavaFX {@link PauseTransition}. */
    static Pause onScreen() {
        return (millis, then) -> {
            PauseTransition wait = new PauseTransition(Duration.millis(millis));
            wait.setOnFinished(e -> then.run());
            wait.play();
            // Stopping a transition that has not finished keeps its onFinished handler from
            // running.
            return wait::stop;
        };
    }

    /** One keystroke has landed in the password field. */
    void typed(String was, String now) {
        // Any keystroke first drops a pending sign-in, so only the latest completed PIN can fire.
        cancel();
        if (!busy.getAsBoolean() && LoginPassword.signsInNow(length.get(), was, now)) {
            // The returned Runnable is kept so a later keystroke or cancel can stop this countdown
            // before it fires.
            waiting = pause.start(PAUSE_MILLIS, this::ends);
        }
    }

    /**
     * Forget anything that was waiting, so no sign-in is still
     * counting down afterwards.
     */
    void cancel() {
        // Clearing the field before running the stop means a re-entrant typed or cancel during
        // stop sees nothing pending.
        Runnable stop = waiting;
        waiting = null;
        if (stop != null) {
            stop.run();
        }
    }

    private void ends() {
        // The pause has already run out, so its stop is no longer needed.
        waiting = null;
        // Busy is checked again at the end because a sign-in may have started during the pause.
        if (!busy.getAsBoolean()) {
            signIn.run();
        }
    }

    /**
     * The text under the field: {@code "Влиза сам при 4 знака"},
     * or nothing at all when there is no PIN length.
     */
    static String captionText(Integer pinLength) {
        // Zero or a negative length counts as no length, matching signsInNow.
        return pinLength == null || pinLength <= 0
                ? null
                : "Влиза сам при " + pinLength + " знака";
    }
}
