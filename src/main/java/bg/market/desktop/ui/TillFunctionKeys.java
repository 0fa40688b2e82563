package bg.market.desktop.ui;

import bg.market.desktop.fiscal.FiscalPrinterService;

import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.animation.PauseTransition;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

/**
 * The F5 to F10 payment, finish and fiscal repair keys for the till that is showing.
 */
final class TillFunctionKeys {

    /** The till the function keys act on. */
    interface Till {
        boolean shownIn(Scene scene);

        /** Run the named till action. */
        boolean run(String key);

        /** Whether a payment method is chosen for the sale. */
        boolean paymentChosen();
    }

    /**
     * Volatile so any thread reads the latest installed till; the keys themselves are handled on
     * the FX thread.
     */
    private static volatile Till till;

    /** Set by the first F5; until then the payment keys are swallowed. */
    private static boolean armed;

    private TillFunctionKeys() {
    }

    /** Route the function keys to the given till; the returned hook releases it unless another
     * till took over meanwhile. */
    static Runnable install(Till on) {
        till = on;
        // Each new till starts disarmed, so its first F5 arms it again.
        armed = false;
        return () -> {
            // A newer install is not undone by an older till's release hook.
            if (till == on) {
                till = null;
            }
        };
    }

    /** Handle an unmodified function key on the shown till; true when the key is consumed. */
    static boolean handle(Scene scene, KeyEvent event) {
        Till on = till;
        if (on == null || event.getEventType() != KeyEvent.KEY_PRESSED || event.isControlDown()
                || event.isAltDown() || event.isShiftDown() || event.isMetaDown()
                || !on.shownIn(scene) || TillWindowInput.target() != null) {
            return false;
        }
        KeyCode code = event.getCode();
        boolean handled;
        switch (code) {
            case F9 -> handled = finish(on);
            case F5 -> {
                if (armed) {
                    handled = on.run("pay.cash");
                } else {
                    // The first F5 only arms the keys; cash is paid from the second F5 on.
                    armed = true;
                    // Without a chosen payment the first F5 starts finishing the sale.
                    if (!on.paymentChosen()) {
                        on.run("sale.finish");
                    }
                    handled = true;
                }
            }
            case F6 -> handled = choose(on, "pay.card");
            case F7 -> handled = choose(on, "pay.voucher");
            case F8 -> handled = choose(on, "pay.mixed");
            // Before arming and with no payment chosen, F10 is swallowed.
            case F10 -> handled = armed || on.paymentChosen() ? repairOnce(on) : true;
            case ESCAPE -> {
                armed = false;
                // Escape disarms but is still passed on.
                handled = false;
            }
            default -> handled = false;
        }
        return handled;
    }

    /** Payment keys act only once armed; before that they are swallowed. */
    private static boolean choose(Till on, String key) {
        return !armed || on.run(key);
    }

    /** Finish the sale; disarms when a payment method was chosen. */
    private static boolean finish(Till on) {
        if (armed || on.paymentChosen()) {
            // Read before finishing, since finishing can clear the chosen payment.
            boolean chosen = on.paymentChosen();
            boolean ok = on.run("sale.finish");
            if (chosen) {
                armed = false;
            }
            return ok;
        }
        // Not armed and nothing chosen: the key is swallowed.
        return true;
    }

    /** Disarm, run the fiscal repair and finish the sale, then wait for the device to come back. */
    private static boolean repairOnce(Till on) {
        // Disarm first, so that every path out of the repair leaves the keys disarmed.
        armed = false;
        // Already in repair: just finish the sale.
        if (inRepair()) {
            return on.run("sale.finish");
        }
        if (!on.paymentChosen()) {
            // Repair needs a chosen payment; cash is chosen when none is.
            on.run("pay.cash");
        }
        // Finishing and the watch run only when the repair mode really turned on.
        if (on.paymentChosen() && on.run("fiscal.repair") && inRepair()) {
            on.run("sale.finish");
            backWhenDone(on, 0);
            return true;
        }
        return true;
    }

    /** Check every half second; once the payment is gone or the tries run out, toggle the repair back. */
    private static void backWhenDone(Till on, int tries) {
        PauseTransition wait = new PauseTransition(Duration.millis(500));
        wait.setOnFinished(e -> {
            // If repair has already ended elsewhere, the watch stops without toggling.
            if (!inRepair()) {
                return;
            }
            // Up to 1200 checks of half a second, about ten minutes, before the repair is switched
            // back anyway.
            if (on.paymentChosen() && tries < 1200) {
                backWhenDone(on, tries + 1);
            } else {
                on.run("fiscal.repair");
            }
        });
        wait.play();
    }

    private static boolean inRepair() {
        // Repair means the fiscal device is put in service, as the other callers read it.
        return FiscalPrinterService.get().settings().deviceInService();
    }

    /** Whether the node and all its parents are visible. */
    static boolean seen(Node node) {
        for (Node at = node; at != null; at = at.getParent()) {
            if (!at.isVisible()) {
                return false;
            }
        }
        return true;
    }

    static Till of(Predicate<Scene> shown, Function<String, Boolean> run,
                   BooleanSupplier chosen) {
        return new Till() {
            @Override
            public boolean shownIn(Scene scene) {
                return shown.test(scene);
            }

            @Override
            public boolean run(String key) {
                return run.apply(key);
            }

            @Override
            public boolean paymentChosen() {
                return chosen.getAsBoolean();
            }
        };
    }
}
