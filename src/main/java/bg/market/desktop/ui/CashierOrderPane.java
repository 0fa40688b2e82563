/*
 * Lets a cashier edit the quantities of one delivery day's order plan and send the result onward
 * without prices. The constructor builds the controls, keeps the active warehouses and asks
 * WarehouseOrderPane.blockedReason whether one can take the order; that answer (noWarehouse) fixes
 * the mode for the pane's life. load fetches the day in the background and replaces the shared
 * plan. show rebuilds the table from plan for the active sub-tab, and QuantityCell writes typed
 * quantities back into plan. send then either posts an internal request to the chosen warehouse or
 * writes the edits into each firm's proposal and prints the sheet that sheet() builds.
 */
package bg.market.desktop.ui;

import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.InternalOrderDtos;
import bg.market.desktop.dto.LocationDtos;
import bg.market.desktop.dto.OrderPlanningDtos;
import bg.market.desktop.printing.OrderSheetPdf;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The cashier's own order for a delivery day: quantities only, never a price. The edited
 * plan goes either to a warehouse as an internal request or, when no warehouse can take it,
 * into the firms' orders for the day, which are then printed.
 */
@SuppressWarnings({"PMD.GodClass", "PMD.CouplingBetweenObjects", "PMD.AvoidCatchingGenericException",
        "PMD.TooManyMethods", "PMD.AvoidReassigningParameters", "PMD.AssignmentInOperand",
        "PMD.DataflowAnomalyAnalysis", "PMD.AvoidInstantiatingObjectsInLoops", "PMD.EmptyCatchBlock",
        "PMD.ConfusingTernary", "PMD.ImmutableField", "PMD.DoNotUseThreads", "PMD.AccessorMethodGeneration",
        "PMD.CyclomaticComplexity", "PMD.CognitiveComplexity"})
final class CashierOrderPane extends VBox {

    static final String TITLE = "Предложение";
    // rows() and sheet() pick their layout by comparing the selected tab's text with these
    // constants, so a tab label and its constant must stay equal.
    static final String BY_ARTICLE = "По артикули";
    static final String BY_GROUP = "По групи";
    static final String BY_FIRM = "По фирми";

    /** One table line; a null {@code entry} is a heading. */
    record Row(String heading, OrderViews.Entry entry) {
    }

    private final OrdersApi orders;
    private final ApiClient api;
    private final UUID shop;
    // Run only after a warehouse request was created.
    private final Runnable sentToWarehouse;

    private final DatePicker picker = new DatePicker();
    private final Button refresh = new Button("Обнови");
    private final CheckBox onlyOrdered = new CheckBox("Само за поръчване");
    private final TabPane tabs = new TabPane();
    private final TableView<Row> table = new TableView<>();
    private final ComboBox<LocationDtos.LocationResponse> warehouse = new ComboBox<>();
    private final Button send = new Button();
    private final Button print = new Button("Печат");
    private final StatusBanner message = new StatusBanner();

    // Only active locations of kind WAREHOUSE; the chooser offers these.
    private final List<LocationDtos.LocationResponse> warehouses;
    // Null when a warehouse can take the order; otherwise the reason text. Non-null switches send
    // to the firm path and locks quantity boxes of closed firm proposals.
    private final String noWarehouse;

    // Null until the first answer arrives, and set back to null when the picked day differs from
    // the plan's day.
    private CashierOrderPlan plan;
    // Request counter: each load takes the next number and its callbacks act only if no newer load
    // started. Loading day A (1) then day B (2) means a late answer for 1 is dropped.
    private int asked;
    // Default opens the sheet through OrdersPrint and reports into the banner; printWith swaps it.
    private Consumer<OrderSheetPdf.Sheet> printer
            = sheet -> OrdersPrint.open(sheet, "zayavka", message);

    CashierOrderPane(OrdersApi orders, ApiClient api, UUID shop,
            List<LocationDtos.LocationResponse> places, LocalDate today,
            Runnable sentToWarehouse) {
        super(8);
        this.orders = orders;
        this.api = api;
        this.shop = shop;
        this.sentToWarehouse = sentToWarehouse;
        this.warehouses = places.stream()
                .filter(p -> p.active() && "WAREHOUSE".equals(p.kind())).toList();
        // Null when the shop is not among the places; it is passed on to blockedReason as is.
        LocationDtos.LocationResponse here = places.stream()
                .filter(p -> p.id().equals(shop)).findFirst().orElse(null);
        this.noWarehouse = WarehouseOrderPane.blockedReason(here, warehouses);

        picker.setConverter(DateBoxes.lenient());
        picker.setPrefWidth(112);
        // Days before today are greyed out in the popup; this only affects clicking, not typed
        // text.
        picker.setDayCellFactory(p -> new DateCell() {
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                setDisable(empty || item == null || item.isBefore(today));
            }
        });
        // Defaults to tomorrow, set before the listener below exists, so it does not trigger a
        // load; the constructor loads once at its end.
        picker.setValue(today.plusDays(1));
        picker.valueProperty().addListener((obs, old, now) -> {
            // Reloads only when the day really changes to a non-null value.
            if (now != null && !now.equals(old)) {
                load();
            }
        });
        refresh.setOnAction(e -> load());
        onlyOrdered.setSelected(true);
        // The filter only re-renders from the current plan; nothing is fetched.
        onlyOrdered.selectedProperty().addListener((obs, old, now) -> show());
        Label delivery = new Label("Доставка:");
        delivery.setMinWidth(Double.NEGATIVE_INFINITY);
        HBox top = new HBox(8, delivery, picker, refresh, onlyOrdered);
        top.setAlignment(Pos.CENTER_LEFT);

        // The fourth tab (index 3) gets its text rewritten with a count by show(), so its text
        // stops matching a constant and rows() and sheet() reach it through their final else
        // branches.
        for (String name : List.of(BY_ARTICLE, BY_GROUP, BY_FIRM, "Без фирма")) {
            Tab tab = new Tab(name);
            tab.setClosable(false);
            tabs.getTabs().add(tab);
        }
        tabs.getStyleClass().add("sub-tabs");
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Opens on the BY_FIRM tab, index 2.
        tabs.getSelectionModel().select(2);
        tabs.getSelectionModel().selectedItemProperty().addListener((obs, old, now) -> show());

        buildTable();
        VBox.setVgrow(table, Priority.ALWAYS);

        warehouse.getItems().setAll(warehouses);
        if (!warehouses.isEmpty()) {
            warehouse.setValue(warehouses.get(0));
        }
        // The chooser is shown only on the warehouse path with more than one warehouse; with
        // exactly one, it stays preselected and is used unseen. Managed follows visible so the
        // hidden box takes no space.
        warehouse.setVisible(noWarehouse == null && warehouses.size() > 1);
        warehouse.setManaged(warehouse.isVisible());

        send.setText(noWarehouse == null ? "Изпрати към склада" : "Запази и печатай");
        send.getStyleClass().add("accent");
        send.setOnAction(e -> send());
        print.setOnAction(e -> print());

        Label how = new Label(noWarehouse == null
                ? "Заявката отива в склада на обекта - без цени. "
                + "Виждаш я в „Мои заявки към склада“."
                : noWarehouse + " Поправките се записват в заявките на фирмите "
                + "за деня и заявката се печата.");
        how.getStyleClass().add("text-muted");
        how.setWrapText(true);

        HBox bottom = new HBox(8, warehouse, send, print);
        bottom.setAlignment(Pos.CENTER_LEFT);
        message.setWrapText(true);
        getChildren().addAll(top, tabs, table, how, bottom, message);
        // First fetch, for tomorrow.
        load();
    }

    private void buildTable() {
        table.setEditable(true);
        table.setPlaceholder(new Label("Няма какво да се поръча за този ден."));

        // Heading rows fill only this column; every other column yields an empty string when entry
        // is null.
        table.getColumns().add(text("Артикул", 260,
                r -> r.heading() != null ? r.heading() : r.entry().line().articleName()));
        table.getColumns().add(text("Фирма", 160, r -> r.entry() == null ? ""
                : r.entry().firm() == null ? "Без фирма" : r.entry().firm().supplierName()));
        table.getColumns().add(text("Наличност", 85,
                r -> r.entry() == null ? "" : OrdersText.stock(r.entry().line())));
        table.getColumns().add(text("На път", 70,
                r -> r.entry() == null ? "" : OrdersText.qty(r.entry().line().onOrder())));

        TableColumn<Row, Row> quantity = new TableColumn<>("Поръчай");
        quantity.setPrefWidth(95);
        // The cell value is the whole Row, so QuantityCell can reach both the line and its firm.
        quantity.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        quantity.setCellFactory(c -> new QuantityCell());
        table.getColumns().add(quantity);

        table.getColumns().add(text("М.ед.", 55, r -> r.entry() == null ? "" : r.entry().line().unit()));
        table.getColumns().add(text("Защо", 320, r -> r.entry() == null ? "" : why(r.entry().line())));

        TillReportParts.columnsShare(table, 940, 380);

        table.setRowFactory(t -> new TableRow<>() {
            @Override
            protected void updateItem(Row item, boolean empty) {
                super.updateItem(item, empty);
                // Rows are reused by the table, so the style is reset to empty for non-heading
                // rows.
                setStyle(!empty && item != null && item.heading() != null
                        ? "-fx-font-weight: bold; -fx-background-color: #EEF1F5;" : "");
            }
        });
    }

    /** Editable quantity box; disabled for a closed firm proposal when there is no warehouse. */
    private final class QuantityCell extends TableCell<Row, Row> {

        private final TextField box = new TextField();
        /**
         * Null for heading and empty rows; the listeners do nothing then.
         */
        private OrderPlanningDtos.DayLine line;
        /**
         * True while updateItem sets the text, so that programmatic text is not taken as a user
         * edit.
         */
        private boolean filling;

        QuantityCell() {
            box.setAlignment(Pos.CENTER_RIGHT);
            box.textProperty().addListener((obs, was, now) -> {
                // Each edit that parses and differs from the plan's current quantity is stored at
                // once; unparseable text is ignored here and reported only on commit.
                if (filling || line == null || plan == null) {
                    return;
                }
                BigDecimal typed = parse(now);
                if (typed != null && typed.compareTo(plan.quantity(line)) != 0) {
                    // The plan is changed through the day's unedited line with the same key, not
                    // through the row's line.
                    plan.change(original(CashierOrderPlan.Key.of(line)), typed);
                }
            });
            // Enter and focus loss both commit.
            box.setOnAction(e -> commit());
            box.focusedProperty().addListener((obs, was, now) -> {
                if (!now) {
                    commit();
                }
            });
        }

        @Override
        protected void updateItem(Row item, boolean empty) {
            super.updateItem(item, empty);
            line = empty || item == null || item.entry() == null ? null : item.entry().line();
            if (line == null) {
                setGraphic(null);
                return;
            }
            filling = true;
            // Before any plan exists the line's own quantity is shown.
            box.setText(OrdersText.qty(plan == null ? line.quantity() : plan.quantity(line)));
            filling = false;
            box.setStyle(plan != null && plan.isChanged(line)
                    ? "-fx-font-weight: bold;" : "");
            // Locked only on the firm path, where a closed proposal could not take the change.
            box.setDisable(noWarehouse != null && closed(item.entry().firm()));
            setGraphic(box);
        }

        private void commit() {
            if (line == null || plan == null) {
                return;
            }
            BigDecimal typed = parse(box.getText());
            if (typed == null) {
                say("„" + box.getText() + "“ не е количество.", true);
                box.setText(OrdersText.qty(plan.quantity(line)));
                return;
            }
            // Compares with the row's line, not the plan; on a difference the row is swapped for
            // the plan's fresh entry so it renders the edited state. entries(false) is unfiltered,
            // so a line edited to zero is still found.
            if (typed.compareTo(line.quantity()) != 0) {
                // Replace the row with the plan's updated entry for the same line.
                CashierOrderPlan.Key key = CashierOrderPlan.Key.of(line);
                int index = getIndex();
                plan.entries(false).stream().filter(e -> CashierOrderPlan.Key.of(e.line()).equals(key))
                        .findFirst().ifPresent(e -> table.getItems().set(index, new Row(null, e)));
            }
        }
    }

    private OrderPlanningDtos.DayLine original(CashierOrderPlan.Key key) {
        // Throws if no line of the day has the key; callers pass keys taken from shown rows.
        return OrderViews.entries(plan.day(), l -> CashierOrderPlan.Key.of(l).equals(key))
                .get(0).line();
    }

    static boolean closed(OrderPlanningDtos.DayFirm firm) {
        String status = firm == null || firm.state() == null ? null : firm.state().status();
        // A missing firm, state or status counts as open; any status other than the three listed
        // counts as closed.
        return status != null && !List.of("NOT_PREPARED", "PREPARED", "REVIEWED").contains(status);
    }

    static String why(OrderPlanningDtos.DayLine line) {
        String note = OrdersText.lineNote(line);
        // The line note from OrdersText wins; otherwise the explanation, or an empty string.
        return note != null ? note
                : line.explanation() == null ? "" : line.explanation();
    }

    static BigDecimal parse(String text) {
        // Trims, turns a comma into a dot and drops plain spaces: "1 234,5" becomes 1234.5.
        String plain = text == null ? "" : text.trim().replace(',', '.').replace(" ", "");
        if (plain.isEmpty()) {
            // Empty or null text means zero.
            return BigDecimal.ZERO;
        }
        try {
            BigDecimal value = new BigDecimal(plain);
            // Negative values and non-numbers give null, which callers treat as invalid.
            return value.signum() < 0 ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Loud load: announces the calculation and clears the banner when done.
    void load() {
        load(true);
    }

    private void load(boolean loud) {
        LocalDate day = picker.getValue();
        if (day == null) {
            return;
        }
        int mine = ++asked;
        // On a day change the old plan is dropped and the table emptied at once, so the previous
        // day cannot be edited while the new one loads.
        if (plan != null && !day.equals(plan.day().deliveryDate())) {
            plan = null;
            show();
        }
        if (loud) {
            say("Предложението за " + OrdersText.fullDay(day) + " се смята…", false);
        }
        Background.run(() -> orders.day(day, shop), answer -> {
            if (mine != asked) {
                return;
            }
            CashierOrderPlan fresh = new CashierOrderPlan(answer);
            // On a reload of the same day the previous plan is handed to keep on the new one.
            if (plan != null && plan.day().deliveryDate().equals(answer.deliveryDate())) {
                fresh.keep(plan);
            }
            plan = fresh;
            // A quiet load, as after saving to firms, leaves the result message in place.
            if (loud) {
                message.clear();
            }
            show();
        }, error -> {
            if (mine == asked) {
                say("Предложението не се зареди: " + error, true);
            }
        });
    }

    /** The rows the active sub-tab shows, built from the (edited) plan again every time. */
    List<Row> rows() {
        // Before the first answer there is nothing to show.
        if (plan == null) {
            return List.of();
        }
        boolean only = onlyOrdered.isSelected();
        String tab = tabs.getSelectionModel().getSelectedItem().getText();
        List<OrderViews.Entry> entries = plan.entries(only);
        List<Row> rows = new ArrayList<>();

        if (BY_ARTICLE.equals(tab)) {
            OrderViews.byArticle(entries).forEach(e -> rows.add(new Row(null, e)));
        } else if (BY_GROUP.equals(tab)) {
            for (OrderViews.Group group : OrderViews.byGroup(entries, OrderViews.Place::of)) {
                for (OrderViews.Part part : group.parts()) {
                    rows.add(new Row(OrderViews.name(group.group(), part.subgroup()), null));
                    part.entries().forEach(e -> rows.add(new Row(null, e)));
                }
            }
        } else if (BY_FIRM.equals(tab)) {
            // Compared by identity: a heading is added whenever the firm object changes, so a
            // firm's entries must come together to get one heading. Entries without a firm are
            // skipped in this view.
            OrderPlanningDtos.DayFirm current = null;
            for (OrderViews.Entry entry : entries) {
                if (entry.firm() == null) {
                    continue;
                }
                if (entry.firm() != current) {
                    rows.add(new Row(entry.firm().supplierName(), null));
                    current = entry.firm();
                }
                rows.add(new Row(null, entry));
            }
        } else {
            // The last tab lists only entries without a firm.
            entries.stream().filter(e -> e.firm() == null)
                    .forEach(e -> rows.add(new Row(null, e)));
        }
        return rows;
    }

    private void show() {
        table.getItems().setAll(rows());
        // The count uses withoutFirm(true) whatever the check box says.
        tabs.getTabs().get(3).setText("Без фирма" + (plan == null ? ""
                : " (" + plan.withoutFirm(true).size() + ")"));
    }

    private void send() {
        if (plan == null) {
            return;
        }
        // The mode chosen in the constructor decides the path.
        if (noWarehouse == null) {
            toWarehouse();
        } else {
            toFirms();
        }
    }

    private void toWarehouse() {
        LocationDtos.LocationResponse to = warehouse.getValue();
        List<InternalOrderDtos.OrderLineRequest> lines = plan.warehouseLines();
        // Nothing is sent without a chosen warehouse or at least one line.
        if (to == null || lines.isEmpty()) {
            say(to == null ? "Избери склад." : "Няма нито един ред за поръчка.", true);
            return;
        }
        // Plan and its changes are captured now, so a reload that replaces plan meanwhile does not
        // change what is marked saved.
        CashierOrderPlan sent = plan;
        Map<CashierOrderPlan.Key, BigDecimal> changes = sent.changes();
        // Locks input while the request runs; error paths unlock too.
        busy(true);
        InternalOrderDtos.CreateInternalOrderRequest request = new InternalOrderDtos.CreateInternalOrderRequest(
                shop, to.id(), CashierOrderPlan.warehouseNote(sent.day().deliveryDate()), lines);
        Background.run(() -> api.post(
                "/api/inventory/internal-orders", request,
                InternalOrderDtos.InternalOrderResponse.class), created -> {
                    busy(false);
                    // Only a sent request marks the changes as saved; on a failure they stay.
                    sent.saved(changes);
                    show();
                    say("Заявка " + created.number() + " е изпратена към „"
                            + created.toLocationName() + "“ - " + created.statusLabel() + ".", false);
                    sentToWarehouse.run();
                }, error -> {
                    busy(false);
                    say(error, true);
                });
    }

    private void toFirms() {
        CashierOrderPlan sent = plan;
        Map<CashierOrderPlan.Key, BigDecimal> changes = sent.changes();
        // Edited quantities grouped by firm; each group becomes one proposal update.
        Map<OrderPlanningDtos.DayFirm, List<OrderPlanningDtos.LineQuantity>> byFirm
                = sent.firmChanges();
        LocalDate day = sent.day().deliveryDate();
        // The sheet is built before the background work, from the tab and filter as they are at
        // click time.
        OrderSheetPdf.Sheet sheet = sheet();
        List<String> closedFirms = new ArrayList<>();
        busy(true);
        Background.run(() -> {
            int written = 0;
            for (var firm : byFirm.entrySet()) {
                // A saved firm with a proposal id reopens that proposal; otherwise a proposal is
                // prepared for the supplier, day and shop.
                UUID id = firm.getKey().state() == null ? null : firm.getKey().state().proposalId();
                OrderPlanningDtos.Proposal order = id != null && firm.getKey().saved()
                        ? orders.proposal(id)
                        : orders.prepare(firm.getKey().supplierId(), day, shop);
                // Closed proposals are listed for the message and left unchanged.
                if (order.closed()) {
                    closedFirms.add(firm.getKey().supplierName());
                    continue;
                }
                // The update carries the proposal's revision as read just above.
                orders.updateLines(order.id(), order.revision(), firm.getValue());
                written++;
            }
            return written;
        }, written -> {
            busy(false);
            // Changes are marked saved even when some firms were skipped as closed.
            sent.saved(changes);
            String text = written == 0 ? "Нищо не е записано в заявка на фирма."
                    : "Поправките са записани в " + written
                    + (written == 1 ? " заявка" : " заявки") + " на фирмите.";
            if (!closedFirms.isEmpty()) {
                // Some firms' orders were closed and left untouched, so nothing is printed.
                say(text + " Не са записани (заявката е изпратена или „Няма нужда“): "
                        + String.join(", ", closedFirms)
                        + ". Провери и натисни отново за печат.", true);
            } else {
                printer.accept(sheet);
                say(text + " Заявката е отворена за печат.", false);
            }
            // Quiet reload so the firms' new state shows without hiding the message.
            load(false);
        }, error -> {
            busy(false);
            say("Не се записа: " + error, true);
        });
    }

    private void busy(boolean running) {
        // The warehouse chooser, print button and tabs stay usable while busy.
        send.setDisable(running);
        picker.setDisable(running);
        refresh.setDisable(running);
        table.setDisable(running);
    }

    /** The sheet laid out as the active sub-tab shows it, without prices. */
    OrderSheetPdf.Sheet sheet() {
        // Built from plan.printable(), so plan must be non-null; print() checks this, toFirms runs
        // only after send() did.
        OrderPlanningDtos.DayOrders day = plan.printable();
        // With the filter on, only lines marked toOrder are printed.
        Predicate<OrderPlanningDtos.DayLine> shown = onlyOrdered.isSelected()
                ? OrderPlanningDtos.DayLine::toOrder : line -> true;
        String where = TillContext.nameOf(shop);
        String tab = tabs.getSelectionModel().getSelectedItem().getText();
        OrderSheetPdf.Sheet sheet;
        if (BY_ARTICLE.equals(tab)) {
            sheet = OrdersPrint.byArticle(day, shown, where);
        } else if (BY_GROUP.equals(tab)) {
            sheet = OrdersPrint.byGroup(day, shown, OrderViews.Place::of, where);
        } else if (BY_FIRM.equals(tab)) {
            // The firm view prints every firm of the day through the general layout.
            sheet = OrdersPrint.general(day, day.firms(), shown, where);
        } else {
            // The fourth tab prints through OrdersPrint.group.
            sheet = OrdersPrint.group(day, shown, where);
        }
        // Prices are removed whatever layout was chosen.
        return sheet.withoutPrices();
    }

    private void print() {
        if (plan != null) {
            printer.accept(sheet());
        }
    }

    private void say(String text, boolean error) {
        if (error) {
            message.error(text);
        } else {
            message.ok(text);
        }
    }

    private static TableColumn<Row, String> text(String title, double width,
            Function<Row, String> value) {
        TableColumn<Row, String> column = new TableColumn<>(title);
        // The value function runs for each cell, so the text follows the Row it is given.
        column.setCellValueFactory(c -> new ReadOnlyStringWrapper(value.apply(c.getValue())));
        column.setPrefWidth(width);
        column.setEditable(false);
        return column;
    }

    // These accessors give package code direct access to the controls and the current plan.
    TabPane tabs() {
        return tabs;
    }

    CheckBox onlyOrdered() {
        return onlyOrdered;
    }

    Button sendButton() {
        return send;
    }

    StatusBanner message() {
        return message;
    }

    CashierOrderPlan plan() {
        return plan;
    }

    /** Replaces what is done with a sheet to be printed. */
    void printWith(Consumer<OrderSheetPdf.Sheet> printer) {
        this.printer = printer;
    }

    TableView<Row> table() {
        return table;
    }
}
