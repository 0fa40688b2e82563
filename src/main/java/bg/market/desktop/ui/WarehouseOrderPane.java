/*
 * Builds a form that raises an internal order from the till's location to an active warehouse
 * location, and shows that location's own orders beneath it with a cancel button. The constructor
 * picks the target warehouses, finds the till's location and, through blockedReason, disables
 * sending with a reason shown when no order can be raised. forTill builds the pane and then calls
 * load. send and cancelPicked each hand a server call to Background.run with a success and an
 * error callback, then reload the list. All feedback goes to one shared message label, and the
 * cancel button's state is always recomputed through cancellable.
 */
package bg.market.desktop.ui;

import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.InternalOrderDtos.CreateInternalOrderRequest;
import bg.market.desktop.dto.InternalOrderDtos.InternalOrderResponse;
import bg.market.desktop.dto.InternalOrderDtos.OrderLineRequest;
import bg.market.desktop.dto.LocationDtos.LocationResponse;
import bg.market.desktop.ui.till.TillSideEffects;

import com.fasterxml.jackson.databind.type.TypeFactory;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * A cashier raising internal orders from the till's location towards a
 * warehouse.
 *
 * <p>Lines are fixed once an order is sent; a wrong order is cancelled while it
 * is still OPEN and raised again. The location's own orders are listed below
 * the form, with cancelling offered only where it can work.
 */
public final class WarehouseOrderPane extends VBox {

    public static final String TITLE = "Заявка";
    /** The reason given on screen for why sent lines cannot be edited. */
    static final String FIXED_LINES = "Редовете не се променят след изпращане."
            + " Сгрешена заявка: откажи я и направи нова.";

    /**
     * Shows day.month and hour:minute in the machine's default time zone, with no year.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault());

    private final ApiClient api;
    /**
     * Compared with each order's createdById in cancellable; when it is null, no order counts as
     * cancellable.
     */
    private final UUID me;
    /**
     * The sending location. When it is null, load does nothing, the editor gets no stock location,
     * and here resolves to null, so sending is blocked.
     */
    private final UUID shop;

    private final ComboBox<LocationResponse> warehouse = new ComboBox<>();
    private final ArticleLinesEditor editor;
    private final TextField note = new TextField();
    private final Button send = new Button("Изпрати към склада");

    private final TableView<InternalOrderResponse> orders = new TableView<>();
    private final Button cancel = new Button("Откажи заявката");
    private final Label message = new Label(" ");

    WarehouseOrderPane(ApiClient api, UUID me, UUID shop, List<LocationResponse> places) {
        super(10);
        this.api = api;
        this.me = me;
        this.shop = shop;
        this.editor = new ArticleLinesEditor(api);

        // Only active locations of kind WAREHOUSE become targets. The first one is preselected, so
        // a till with a single warehouse needs no choice.
        List<LocationResponse> warehouses = places.stream()
                .filter(p -> p.active() && "WAREHOUSE".equals(p.kind()))
                .toList();
        warehouse.getItems().setAll(warehouses);
        if (!warehouses.isEmpty()) {
            warehouse.setValue(warehouses.get(0));
        }
        // Null when shop is null or is not among places, since equals(null) is false. The label
        // then shows "?" and blockedReason blocks sending.
        LocationResponse here = places.stream()
                .filter(p -> p.id().equals(shop))
                .findFirst().orElse(null);
        Label from = new Label("От „" + (here == null ? "?" : here.name()) + "“ към:");
        HBox route = new HBox(8, from, warehouse);
        route.setAlignment(Pos.CENTER_LEFT);

        note.setPromptText("бележка за склада (по желание)");
        note.setPrefWidth(400);

        if (shop != null) {
            editor.withStockAt(shop);
        }

        Label fixed = new Label(FIXED_LINES);
        fixed.getStyleClass().add("text-muted");
        fixed.setWrapText(true);

        send.getStyleClass().add("accent");
        send.setOnAction(e -> send());
        HBox sendRow = new HBox(8, note, send);
        sendRow.setAlignment(Pos.CENTER_LEFT);

        orders.getColumns().add(column("Номер", 140, InternalOrderResponse::number));
        orders.getColumns().add(column("Състояние", 150, InternalOrderResponse::statusLabel));
        orders.getColumns().add(column("Направил", 160, InternalOrderResponse::createdBy));
        orders.getColumns().add(column("Кога", 100, o -> o.createdAt() == null ? "" : WHEN.format(o.createdAt())));
        orders.getColumns().add(column("Редове", 70, o -> String.valueOf(o.lineCount())));
        orders.setPrefHeight(170);
        orders.setPlaceholder(new Label("Още няма заявки от този обект."));
        // Each selection change re-decides whether cancelling is offered. Picking nothing, or
        // another user's order, disables the button.
        orders.getSelectionModel().selectedItemProperty().addListener((obs, old, picked) ->
                cancel.setDisable(!cancellable(picked)));
        // Starts disabled because nothing is selected yet.
        cancel.setDisable(true);
        cancel.setOnAction(e -> cancelPicked());

        message.setWrapText(true);

        // A blocked pane keeps send disabled for its whole life. The reason stays in the message
        // label until another message replaces it.
        String blocked = blockedReason(here, warehouses);
        if (blocked != null) {
            send.setDisable(true);
            say(blocked, true);
        }

        getChildren().addAll(route, editor, fixed, sendRow,
                new Label("Заявките на обекта:"), orders, cancel, message);
    }

    /**
     * The pane for the till's own location, already loaded.
     */
    public static WarehouseOrderPane forTill(ApiClient api, UUID me) {
        WarehouseOrderPane pane = new WarehouseOrderPane(api, me,
                TillContext.locationId(), TillContext.activeLocations());
        pane.load();
        return pane;
    }

    /**
     * Opens the order window on demand, unless the side-effect policy vetoes
     * the dialog.
     */
    static Runnable opener(Node anchor, ApiClient api, UUID me, TillSideEffects effects) {
        return () -> {
            if (effects.allows(TillSideEffects.Effect.DIALOG, "warehouse order")) {
                CashierOrderWindow.show(anchor.getScene() == null ? null
                        : anchor.getScene().getWindow(), api, me);
            }
        };
    }

    /**
     * The "Заявка" menu item running the given opener.
     */
    static MenuItem menuItem(Runnable open) {
        MenuItem item = new MenuItem(TITLE);
        item.setOnAction(e -> open.run());
        return item;
    }

    /**
     * What stops an order being raised from this till, so the cashier knows why
     * sending is disabled.
     *
     * <p>Null when raising one is allowed.
     */
    static String blockedReason(LocationResponse here, List<LocationResponse> warehouses) {
        // The checks run in order and the first match wins. For example, a till inside a warehouse
        // while no warehouses exist gets the warehouse message, not the missing-warehouse one.
        if (here == null) {
            return "Касата не знае в кой обект е - попитай управителя (Настройки → Каси).";
        }
        if ("WAREHOUSE".equals(here.kind())) {
            return "Тази каса е в склада - заявки към склада се правят от магазините.";
        }
        if (warehouses.isEmpty()) {
            return "Няма централен склад (Настройки → Обекти) - няма към кого да се прати заявка.";
        }
        return null;
    }

    /**
     * Replaces the table contents with the location's orders. The server is asked by locationId,
     * and the result is filtered again to orders whose fromLocationId is this shop, so orders
     * where the shop is not the sender are never listed.
     */
    public void load() {
        if (shop == null) {
            return;
        }
        Background.run(() -> (List<InternalOrderResponse>) api.get(
                        "/api/inventory/internal-orders?locationId=" + shop,
                        TypeFactory.defaultInstance().constructCollectionType(
                                List.class, InternalOrderResponse.class)),
                list -> {
                    orders.getItems().setAll(list.stream()
                            .filter(o -> shop.equals(o.fromLocationId()))
                            .toList());
                    // A reloaded order may have changed status, so the current selection is
                    // re-checked, not trusted from before the load.
                    cancel.setDisable(!cancellable(orders.getSelectionModel().getSelectedItem()));
                },
                error -> say("Заявките не се прочетоха: " + error, true));
    }

    /**
     * Sends the editor's lines as article id and quantity only. A missing warehouse is reported
     * before empty lines, so with both problems the cashier first sees "Избери склад."
     */
    private void send() {
        LocationResponse to = warehouse.getValue();
        List<OrderLineRequest> lines = editor.lines().stream()
                .map(l -> new OrderLineRequest(l.articleId(), l.quantity()))
                .toList();
        if (to == null || lines.isEmpty()) {
            say(to == null ? "Избери склад." : "Заявката няма нито един ред - добави артикул и количество.", true);
            return;
        }
        // Disabled while the request is pending so a second click cannot send a duplicate. Both
        // callbacks re-enable it.
        send.setDisable(true);
        CreateInternalOrderRequest request =
                new CreateInternalOrderRequest(shop, to.id(), note.getText(), lines);
        Background.run(() -> api.post("/api/inventory/internal-orders", request, InternalOrderResponse.class),
                created -> {
                    send.setDisable(false);
                    // The lines and note are cleared only on success, so a failed send keeps the
                    // cashier's input for another try.
                    editor.setLines(List.of());
                    note.clear();
                    say("Заявка " + created.number() + " е изпратена към „"
                            + created.toLocationName() + "“ - " + created.statusLabel() + ".", false);
                    // Reloads so the new order appears in the list.
                    load();
                },
                error -> {
                    send.setDisable(false);
                    say(error, true);
                });
    }

    /**
     * Cancels the selected order through its cancel endpoint with an empty body.
     */
    private void cancelPicked() {
        InternalOrderResponse picked = orders.getSelectionModel().getSelectedItem();
        // Guards against the button firing when the selection does not qualify.
        if (!cancellable(picked)) {
            return;
        }
        // Disabled while the request runs. On success, load re-enables it if the selection still
        // qualifies; on failure, the state is recomputed from whatever is selected at that moment.
        cancel.setDisable(true);
        Background.run(() -> api.post("/api/inventory/internal-orders/" + picked.id() + "/cancel",
                        null, InternalOrderResponse.class),
                done -> {
                    say("Заявка " + done.number() + " е отказана.", false);
                    load();
                },
                error -> {
                    cancel.setDisable(!cancellable(orders.getSelectionModel().getSelectedItem()));
                    say(error, true);
                });
    }

    /**
     * Only ever the sender's own OPEN order, so a button that cannot work is
     * not offered.
     */
    boolean cancellable(InternalOrderResponse order) {
        // True only for a non-null order in status OPEN whose createdById equals me. Any null
        // along the way gives false rather than an exception.
        return order != null
                && "OPEN".equals(order.status())
                && me != null
                && me.equals(order.createdById());
    }

    private void say(String text, boolean error) {
        message.setText(text);
        // Red for errors, green for confirmations. Each call overwrites the previous text, so only
        // the latest message is visible.
        message.setStyle(error ? "-fx-text-fill: #B3261E;" : "-fx-text-fill: #1E6B30;");
    }

    private static TableColumn<InternalOrderResponse, String> column(
            String title, double width, Function<InternalOrderResponse, String> value) {
        TableColumn<InternalOrderResponse, String> column = new TableColumn<>(title);
        // The wrapper holds a value computed from the row at that time and does not follow later
        // changes to the order. New values appear when load replaces the items.
        column.setCellValueFactory(c -> new ReadOnlyStringWrapper(value.apply(c.getValue())));
        column.setPrefWidth(width);
        return column;
    }

    /**
     * This and the accessors below give code in the same package direct access to the pane's
     * controls.
     */
    Button sendButton() {
        return send;
    }

    Button cancelButton() {
        return cancel;
    }

    Label message() {
        return message;
    }

    TableView<InternalOrderResponse> orders() {
        return orders;
    }

    ArticleLinesEditor editor() {
        return editor;
    }
}
