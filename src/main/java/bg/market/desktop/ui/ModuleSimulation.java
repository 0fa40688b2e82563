package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs a module in simulation: every stage opened while a simulation runs gets a marked title,
 * and the windows opened since it began are closed when it ends.
 */
public final class ModuleSimulation {

    public static final String WINDOW_TITLE = "СИМУЛАЦИЯ - нищо не се записва · ";

    /** The windows open when the simulation began; null when none runs. */
    private static Set<Window> before;

    /**
     * Prefixes each new stage once; a title already carrying the prefix is not marked twice.
     */
    private static final ListChangeListener<Window> MARK = change -> {
        while (change.next()) for (Window window : change.getAddedSubList()) {
            if (!(window instanceof Stage stage)) continue;
            if (stage.getTitle() == null || !stage.getTitle().startsWith(WINDOW_TITLE))
                stage.setTitle(WINDOW_TITLE + (stage.getTitle() == null ? "" : stage.getTitle()));
        }
    };

    private ModuleSimulation() { }

    /** Starts a simulation for {@code owner}; the first one starts watching new windows. */
    public static void begin(Object owner) {
        if (before == null) {
            // Identity is used so windows that compare equal are still told apart.
            before = Collections.newSetFromMap(new IdentityHashMap<>());
            before.addAll(Window.getWindows());
            // Only the first simulation records the open windows and starts marking; later ones
            // share that record.
            Window.getWindows().addListener(MARK);
        }
        SimulationGuard.on(owner);
    }

    /**
     * Ends the simulation of {@code owner}, or every simulation for null, after the page has let
     * go of its simulated work.
     */
    public static void end(Object owner, ModulePage page) {
        // With no matching simulation there is nothing to release; stale windows are still closed
        // when no simulation is active at all.
        if (!(owner == null ? SimulationGuard.active() : SimulationGuard.simulating(owner))) {
            if (!SimulationGuard.active()) closeWindows();
            return;
        }
        try {
            if (page != null) {
                page.moduleHidden();
                page.simulationEnded();
            }
        } catch (RuntimeException e) {
            System.err.println("[simulation] the module did not drop everything: " + e);
        } finally {
            // The windows close only when the last running simulation ends.
            if (owner == null || SimulationGuard.count() <= 1) closeWindows();
            if (owner == null) SimulationGuard.clear();
            else SimulationGuard.off(owner);
        }
    }

    private static void closeWindows() {
        if (before == null) return;
        // Marking stops before closing, so windows opened while closing are left unmarked.
        Window.getWindows().removeListener(MARK);
        List<Window> opened = new ArrayList<>();
        for (Window window : Window.getWindows())
            if (!before.contains(window) && !HelpStripOverlay.isOurs(window)) opened.add(window);
        // Cleared before the windows close, so a later begin records a new set of open windows.
        before = null;
        for (Window window : opened)
            try {
                // Stages are closed; other windows can only be hidden.
                if (window instanceof Stage stage) stage.close();
                else window.hide();
            } catch (RuntimeException e) {
                System.err.println("[simulation] a window did not close: " + e);
            }
    }
}
