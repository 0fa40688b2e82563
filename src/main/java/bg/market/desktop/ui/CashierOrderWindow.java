package bg.market.desktop.ui;

import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.ui.till.TillWindowFrame;

import java.time.LocalDate;
import java.util.UUID;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Window;

/**
 * Builds the cashier's order window: the proposal tab and the tab with the
 * cashier's own orders to the warehouse.
 */
final class CashierOrderWindow {

    private CashierOrderWindow() {
    }

    /**
     * The order window's tabs: the proposal first, the own warehouse orders
     * second. Once the proposal is sent, the warehouse tab is reloaded and
     * selected.
     */
    static TabPane tabs(ApiClient api, UUID me) {
        WarehouseOrderPane warehouse = WarehouseOrderPane.forTill(api, me);
        TabPane tabs = new TabPane();
        Tab ours = new Tab(WAREHOUSE_TAB, warehouse);
        // The callback runs only after the proposal is sent. It refers to the tab pane and to the
        // warehouse tab, so both must exist before this pane is built.
        CashierOrderPane proposal = new CashierOrderPane(
                OrdersApi.over(api), api, TillContext.locationId(),
                TillContext.activeLocations(), LocalDate.now(), () -> {
            // The order is sent: refresh the warehouse tab and move the
            // cashier there.
            warehouse.load();
            tabs.getSelectionModel().select(ours);
        });
        // The proposal tab is placed first and is selected on open. The tabs cannot be closed, so
        // the callback's reference to the warehouse tab stays valid.
        tabs.getTabs().setAll(new Tab("Предложение", proposal), ours);
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        return tabs;
    }

    /**
     * Shows the order as a dialog, framed by {@link TillWindowFrame} when an
     * owner is given.
     */
    static void show(Window owner, ApiClient api, UUID me) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Заявка");
        dialog.setHeaderText(null);
        TabPane tabs = tabs(api, me);
        tabs.setPrefSize(960, 600);
        dialog.getDialogPane().setContent(tabs);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE))
                .setText("Затвори");
        dialog.setResizable(true);
        // Without an owner, the dialog opens as a plain unframed dialog.
        if (owner != null) {
            TillWindowFrame.own(dialog, owner, "cashier-order");
        }
        dialog.show();
    }

    /** The warehouse tab's caption. */
    static final String WAREHOUSE_TAB = "Мои заявки към склада";
}
