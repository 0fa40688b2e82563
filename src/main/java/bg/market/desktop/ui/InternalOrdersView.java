/*
 * Shows the chain's internal orders to the warehouse in a table with a detail pane, and lets a
 * permitted user make a transfer from the selected open order. refresh loads the list through
 * Background.run and the API; selecting a row calls show, which fills the detail and sets the
 * transfer button; and makeTransfer posts the transfer and then calls refresh. The field current
 * holds the order on show, read by refresh to keep the selection and by makeTransfer to know which
 * order to use.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.InternalOrderDtos.InternalOrderResponse;
import bg.market.desktop.dto.InternalOrderDtos.OrderLineResponse;
import bg.market.desktop.dto.TransferDtos;

import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.List;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Заявките на магазините към склада за цялата верига: списък, редовете на избраната и
 * прехвърляне по нея, което после се изпраща от „Прехвърляния“.
 */
public final class InternalOrdersView extends BorderPane implements ModuleSection {

    private final ApiClient api;
    private final AuthSession session;
    private final StatusBanner banner;
    private final ToggleButton openOnly = new ToggleButton("Само отворени");
    private final TableView<InternalOrderResponse> table = new TableView<>();
    private final TableView<OrderLineResponse> lines = new TableView<>();
    private final Label title = new Label();
    private final Label details = new Label();
    private final Button transfer = new Button("Прехвърляне по заявката");
    private final ListDetailSplit split;
    private final VBox detail;
    private InternalOrderResponse current;

    public InternalOrdersView(ApiClient api, AuthSession session, StatusBanner banner) {
        this.api = api;
        this.session = session;
        this.banner = banner;
        // The toggle starts selected, so a refresh asks only for orders with status OPEN until the
        // user turns it off; every toggle reloads at once.
        openOnly.setSelected(true);
        openOnly.setOnAction(e -> refresh());

        table.getColumns().setAll(List.of(
                WarehouseForms.col("№", 130, InternalOrderResponse::number),
                WarehouseForms.col("От", 140, InternalOrderResponse::fromLocationName),
                WarehouseForms.col("Към", 140, InternalOrderResponse::toLocationName),
                WarehouseForms.col("Състояние", 110, InternalOrderResponse::statusLabel),
                WarehouseForms.num("Редове", 60, o -> String.valueOf(o.lineCount())),
                WarehouseForms.col("Кога", 120, o -> WarehouseForms.format(o.createdAt()))));
        table.setPlaceholder(new Label("Няма заявки към склада."));
        // Every selection change goes through show, including a cleared selection, which gives
        // null.
        table.getSelectionModel().selectedItemProperty().addListener((obs, old, picked) -> show(picked));

        lines.getColumns().setAll(List.of(
                WarehouseForms.col("Артикул", 280, OrderLineResponse::articleName),
                WarehouseForms.col("МЕ", 50, l -> Units.label(l.unitLabel())),
                WarehouseForms.num("Заявено", 80, l -> WarehouseForms.qty(l.requestedQuantity())),
                WarehouseForms.num("Дадено", 80, l -> WarehouseForms.qty(l.suppliedQuantity()))));
        lines.setPlaceholder(new Label("Няма редове."));

        title.getStyleClass().add("detail-title");
        details.getStyleClass().add("text-muted");
        details.setWrapText(true);
        transfer.getStyleClass().add("accent");
        transfer.setOnAction(e -> makeTransfer());
        detail = new VBox(6, title, details, lines, transfer);
        VBox.setVgrow(lines, Priority.ALWAYS);
        detail.setPadding(new Insets(0, 12, 0, 12));

        split = new ListDetailSplit("warehouse.split.internalOrders", table, 0.6);
        split.setEmptyText("Избери заявка от таблицата отляво.");
        // Closing the detail clears the table selection, and the listener then calls show(null).
        split.setOnClose(() -> table.getSelectionModel().clearSelection());
        HBox top = new HBox(8, openOnly);
        top.setPadding(new Insets(0, 0, 6, 0));
        setTop(top);
        setCenter(split);
        // Starts in the empty state; the constructor loads nothing, so the table stays empty until
        // refresh is called.
        show(null);
    }

    public void refresh() {
        // The id is taken before reloading and the new list is searched by id, because the
        // reloaded rows are new objects; if the order is no longer listed, for example once it is
        // closed while only open ones are shown, nothing is reselected.
        UUID selected = current == null ? null : current.id();
        // The generic List type is built with TypeFactory so Jackson returns InternalOrderResponse
        // records.
        Background.run(() -> api.<List<InternalOrderResponse>>get("/api/inventory/internal-orders"
                        + (openOnly.isSelected() ? "?status=OPEN" : ""),
                        TypeFactory.defaultInstance().constructCollectionType(List.class, InternalOrderResponse.class)),
                list -> {
                    table.getItems().setAll(list);
                    list.stream().filter(o -> o.id().equals(selected)).findFirst()
                            .ifPresent(o -> table.getSelectionModel().select(o));
                },
                error -> banner.error("Заявките към склада не се заредиха: " + error));
    }

    private void show(InternalOrderResponse order) {
        // current is set before the null check, so makeTransfer sees no order once the selection
        // is cleared.
        current = order;
        if (order == null) {
            lines.getItems().clear();
            split.showEmpty();
            return;
        }
        title.setText(order.number() + "   ·   " + order.fromLocationName() + "  →  "
                + order.toLocationName() + "   ·   " + order.statusLabel());
        details.setText("Направена от " + WarehouseForms.nullToDash(order.createdBy()) + " на "
                + WarehouseForms.format(order.createdAt())
                + (order.transferNumber() == null ? "" : "  ·  прехвърляне " + order.transferNumber())
                + (order.note() == null || order.note().isBlank() ? "" : "\n" + order.note()));
        // A null lines list from the server shows as an empty table.
        lines.getItems().setAll(order.lines() == null ? List.of() : order.lines());
        // Прехвърляне се прави веднъж, само по отворена заявка и само с право на склад.
        transfer.setDisable(!"OPEN".equals(order.status()) || order.transferId() != null || !canEdit());
        split.show(detail);
    }

    private boolean canEdit() {
        // No session or no role gives false; the role is compared without regard to case against
        // ADMIN and WAREHOUSE.
        String role = session == null ? null : session.role();
        return "ADMIN".equalsIgnoreCase(role) || "WAREHOUSE".equalsIgnoreCase(role);
    }

    private void makeTransfer() {
        // The order is captured here so both callbacks name the order that was clicked, even if
        // the selection changes while the request runs.
        InternalOrderResponse order = current;
        if (order == null) {
            return;
        }
        // The button is disabled before the request so a second click cannot post twice; only the
        // error path enables it again, while on success refresh and show set it from the reloaded
        // order.
        transfer.setDisable(true);
        Background.run(() -> api.post("/api/inventory/internal-orders/" + order.id() + "/transfer", null,
                        TransferDtos.TransferResponse.class),
                made -> {
                    banner.ok("Прехвърляне " + made.number() + " е направено по заявка " + order.number()
                            + " - изпрати го от „Прехвърляния“.");
                    refresh();
                },
                error -> {
                    transfer.setDisable(false);
                    banner.error("Прехвърлянето не се направи: " + error);
                });
    }
}
