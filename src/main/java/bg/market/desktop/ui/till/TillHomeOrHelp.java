/*
 * Switches two behaviours on the edition flag. Outside the customer edition, the menu gets a
 * home-screen entry and leaving goes home through the stored action. In the customer edition, the
 * menu gets the help button and leaving runs the caller's sign-out instead.
 */
package bg.market.desktop.ui.till;

import bg.market.desktop.ui.HelpAllowDialog;

import javafx.scene.Node;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuItem;

public final class TillHomeOrHelp {

    public static final TillHomeOrHelp NONE = new TillHomeOrHelp(null, false);

    private final Runnable onHomeScreen;
    private final boolean customerEdition;

    public TillHomeOrHelp(Runnable onHomeScreen, boolean customerEdition) {
        // A null action becomes a no-op, so NONE and any other caller can use menuItem and
        // exitHome without null checks.
        this.onHomeScreen = onHomeScreen != null ? onHomeScreen : () -> {};
        this.customerEdition = customerEdition;
    }

    public MenuItem menuItem() {
        if (!customerEdition) {
            MenuItem item = new MenuItem("Начален екран");
            item.setOnAction(e -> onHomeScreen.run());
            return item;
        }
        Node help = HelpAllowDialog.button();
        MenuItem item = new CustomMenuItem(help, false);
        // The menu entry is hidden whenever the help button itself is hidden.
        item.visibleProperty().bind(help.visibleProperty());
        return item;
    }

    public void exitHome(Runnable signOut) {
        (customerEdition ? signOut : onHomeScreen).run();
    }
}
