/*
 * Builds and drives the purchase-order section of the warehouse screen: a filterable order list on
 * the left and a detail pane on the right, with all controls, flags and the API client held on the
 * shared WarehouseView v. Selecting an order fetches it through openOrder and renders it with
 * showOrder, which gives drafts an editor backed by v.orderEditRows and gives other orders a
 * read-only table. Save, send, cancel, close and create calls go to the REST API through
 * v.runAsync, and their callbacks re-render with showOrder and then call loadOrders with the
 * order's id so the list reselects it. A separate flow fetches reorder suggestions, resolves
 * supplier names once per partner and creates one draft per supplier. buildOrdersPane must run
 * before showOrder or openNewOrder, because it assigns v.ordersSplit, which both use.
 */
package bg.market.desktop.ui;

import static bg.market.desktop.ui.WarehouseArticleCardTab.sameNumber;
import static bg.market.desktop.ui.WarehouseForms.blankToNull;
import static bg.market.desktop.ui.WarehouseForms.col;
import static bg.market.desktop.ui.WarehouseForms.colorBySign;
import static bg.market.desktop.ui.WarehouseForms.format;
import static bg.market.desktop.ui.WarehouseForms.money;
import static bg.market.desktop.ui.WarehouseForms.nullToDash;
import static bg.market.desktop.ui.WarehouseForms.nullToEmpty;
import static bg.market.desktop.ui.WarehouseForms.num;
import static bg.market.desktop.ui.WarehouseForms.parse;
import static bg.market.desktop.ui.WarehouseForms.qty;
import static bg.market.desktop.ui.WarehouseForms.unitLabel;
import static bg.market.desktop.ui.WarehouseView.DETAIL_PADDING;

import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.WarehouseDtos.CreatePurchaseOrder;
import bg.market.desktop.dto.WarehouseDtos.OrderLineRequest;
import bg.market.desktop.dto.WarehouseDtos.PurchaseOrder;
import bg.market.desktop.dto.WarehouseDtos.PurchaseOrderLine;
import bg.market.desktop.dto.WarehouseDtos.ReorderSuggestion;
import bg.market.desktop.dto.WarehouseDtos.UpdatePurchaseOrderLines;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Holds no state besides the view reference, so every flag it sets (currentOrder, orderDirty,
 * refillingOrders, fillingOrderRows) lives on WarehouseView and is shared with whatever else reads
 * it there.
 */
final class WarehouseOrdersTab {
    private final WarehouseView v;

    WarehouseOrdersTab(WarehouseView view) {
        v = view;
    }

    /**
     * Wires the two filter chips, the list cell rendering and the selection listener into a
     * ListDetailSplit, which it stores on the view and returns.
     */
    Node buildOrdersPane() {
        // Чипове: отворени заявки по подразбиране
        ToggleGroup which = new ToggleGroup();
        v.openOrdersToggle.setToggleGroup(which);
        v.allOrdersToggle.setToggleGroup(which);
        v.openOrdersToggle.setSelected(true);
        // Clicking an already selected toggle in a ToggleGroup deselects it, so each handler
        // reselects its own chip; one chip therefore stays on and loadOrders always has a filter
        // to read.
        v.openOrdersToggle.setOnAction(e -> {
            v.openOrdersToggle.setSelected(true);
            loadOrders(null);
        });
        v.allOrdersToggle.setOnAction(e -> {
            v.allOrdersToggle.setSelected(true);
            loadOrders(null);
        });
        HBox chips = new HBox(4, v.openOrdersToggle, v.allOrdersToggle);
        chips.getStyleClass().add("chips");

        v.orderList.setPlaceholder(new Label("Няма заявки."));
        // Each cell draws the order as three wrapping labels in a VBox: number and supplier,
        // coloured status, then date and net total.
        v.orderList.setCellFactory(lv -> new WrappingCell<>() {
            @Override
            protected void updateItem(PurchaseOrder order, boolean empty) {
                super.updateItem(order, empty);
                if (empty || order == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                // трите реда на заявката не се режат в стесен панел
                Label head = new Label(order.orderNumber() + "  " + order.supplierName());
                head.getStyleClass().add("kpi");
                head.setWrapText(true);
                // Open orders also get a progress suffix, e.g. 3 of 5 lines fully received gives
                // "… · получени 3 от 5 реда"; non-open orders show the status label alone.
                Label status = new Label(order.statusLabel()
                        + (order.open() ? " · получени " + order.linesFullyReceived()
                                + " от " + order.lineCount() + " реда" : ""));
                status.setStyle("-fx-text-fill: " + orderColor(order.status()) + ";");
                status.setWrapText(true);
                Label info = new Label(format(order.createdAt())
                        + " · " + money(order.totalExclVat()) + " € без ДДС");
                info.getStyleClass().add("text-muted");
                info.setStyle("-fx-font-size: 11px;");
                info.setWrapText(true);
                setGraphic(new VBox(1, head, status, info));
                setText(null);
            }
        });
        // Ignores changes while loadOrders is refilling with refillingOrders set. Otherwise it
        // opens the order only when the new selection has a different id from the previous one or
        // nothing was selected before, so swapping in a fresh object with the same id does not
        // refetch.
        v.orderList.getSelectionModel().selectedItemProperty().addListener((obs, was, order) -> {
            if (v.refillingOrders) {
                return;
            }
            if (order != null && (was == null || !was.id().equals(order.id()))) {
                openOrder(order.id());
            }
        });

        // Fields on the view are reset on close so that a later openNewOrder or showOrder starts
        // without the previous order's supplier, lines or dirty flag.
        v.ordersSplit = new ListDetailSplit("warehouse.split.orders", ListPane.of(null, v.orderList).header(chips));
        v.ordersSplit.setEmptyText("Избери заявка от списъка отляво\nили натисни „+ Нова заявка“ или „От предложенията…“ горе вдясно.");
        v.ordersSplit.setOnClose(() -> {
            v.orderList.getSelectionModel().clearSelection();
            v.currentOrder = null;
            v.orderSupplier = null;
            v.orderEditRows.clear();
            v.orderDirty = false;
        });
        return v.ordersSplit;
    }

    /**
     * True only when the reload is asked to reselect the very order on screen and that order is a
     * draft with unsaved edits. loadOrders uses it to mute the selection listener so reselecting
     * cannot refetch the order and discard the edits. For example, the same id and a draft that is
     * not dirty gives false.
     */
    static boolean keepsOpenDraft(
            UUID selectedOrderId,
            UUID visibleOrderId,
            boolean visibleOrderIsDraft,
            boolean visibleOrderHasUnsavedEdits) {
        return selectedOrderId != null && selectedOrderId.equals(visibleOrderId)
            && visibleOrderIsDraft
            && visibleOrderHasUnsavedEdits;
    }

    /**
     * Tells whether a committed value may replace the text in a cell. A different article or
     * identical text (null counted as empty) gives true. Otherwise the typed text must parse and
     * sameNumber must report it equal to the committed value. Unparseable typed text yields null
     * from parse and so false, which keeps what the user typed.
     */
    static boolean overwritesTyped(boolean sameArticle, String cellText, String committedText) {
        String typed = cellText == null ? "" : cellText;
        String committed = committedText == null ? "" : committedText;
        if (!sameArticle || typed.equals(committed)) {
            return true;
        }
        BigDecimal typedValue = parse(typed);
        BigDecimal committedValue = parse(committed);
        return typedValue != null && sameNumber(typedValue, committedValue);
    }

    /**
     * Pads Regions with the shared detail padding and passes other nodes through unchanged, so it
     * can wrap any detail content inline.
     */
    static Node detail(Node node) {
        if (node instanceof Region region) {
            region.setPadding(DETAIL_PADDING);
        }
        return node;
    }

    /**
     * Uses an 8 px horizontal and 6 px vertical gap; being a FlowPane, the buttons wrap onto a new
     * line when the pane is narrow instead of being clipped.
     */
    static FlowPane buttonRow(Node... nodes) {
        FlowPane row = new FlowPane(8, 6, nodes);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Pins the minimum width to the preferred width so an HBox that runs out of space shrinks the
     * text fields rather than truncating this label or button.
     */
    static <T extends Region> T keepWidth(T node) {
        node.setMinWidth(Region.USE_PREF_SIZE);
        return node;
    }

    /**
     * A null status is mapped to the empty string so the switch cannot throw, and it falls to the
     * default grey like any unlisted status. Statuses that share a case share a colour, e.g.
     * PARTIALLY_RECEIVED is coloured like SENT.
     */
    static String orderColor(String status) {
        return switch (status == null ? "" : status) {
            case "RECEIVED", "CLOSED" -> "#1B7A45";
            case "SENT", "PARTIALLY_RECEIVED" -> "#2b6cb0";
            case "CANCELLED" -> "#c0392b";
            case "DRAFT" -> "#b7791f";
            default -> "#555";
        };
    }

    /**
     * Picks the open-only or the full endpoint from the chip state, then replaces the list items
     * with the result. When selectId is given, it selects the matching order; if that id is not in
     * the fetched list, nothing is selected.
     */
    void loadOrders(UUID selectId) {
        String url = v.openOrdersToggle.isSelected() ? "/api/purchase-orders?openOnly=true" : "/api/purchase-orders";
        v.runAsync(() -> (List<PurchaseOrder>) v.api.get(url, v.listOf(PurchaseOrder.class)), list -> {
            UUID openOrderId = v.currentOrder == null ? null : v.currentOrder.id();
            // Computed before setAll, because replacing the items can change the selection and
            // fire the listener. The finally block clears the flag even if refilling throws, so
            // the listener is never left muted.
            v.refillingOrders = keepsOpenDraft(
                selectId,
                openOrderId,
                v.currentOrder != null && v.currentOrder.draft(),
                v.orderDirty
            );
            try {
                v.orderList.getItems().setAll(list);
                if (selectId != null) {
                    list.stream()
                            .filter(order -> order.id().equals(selectId))
                            .findFirst()
                            .ifPresent(order -> v.orderList.getSelectionModel().select(order));
                }
            } finally {
                v.refillingOrders = false;
            }
        });
    }

    /**
     * Fetches the full order, with its lines, by id in the background and passes the result to
     * showOrder.
     */
    void openOrder(UUID id) {
        v.runAsync(() -> v.api.get("/api/purchase-orders/" + id, PurchaseOrder.class), this::showOrder);
    }

    /**
     * Makes the given order current and clears the dirty flag, then builds the whole detail pane
     * from scratch. The date and note fields are editable only for drafts; the lines area is the
     * shared editor for editable drafts and a read-only table otherwise.
     */
    void showOrder(PurchaseOrder order) {
        v.currentOrder = order;
        v.orderDirty = false;
        boolean draft = order.draft();

        Label orderTitle = new Label("Заявка " + order.orderNumber() + "  ·  " + order.statusLabel());
        orderTitle.getStyleClass().add("detail-title");
        Label supplierLabel = new Label("Доставчик: " + order.supplierName()
                + (order.supplierEik() == null ? "" : "  (ЕИК " + order.supplierEik() + ")"));
        // кой кога я е направил, изпратил и приключил
        Label auditInfo = new Label("Направена от " + nullToDash(order.createdBy()) + ", "
                + format(order.createdAt())
                + (order.sentAt() == null ? "" : "  ·  изпратена от "
                        + nullToDash(order.sentBy()) + ", " + format(order.sentAt()))
                + (order.closedAt() == null ? "" : "  ·  приключена от "
                        + nullToDash(order.closedBy()) + ", " + format(order.closedAt())));
        auditInfo.getStyleClass().add("text-muted");
        // пренася се по ширината на панела, не разширява останалото съдържание
        auditInfo.setWrapText(true);
        // Lets the wrapped audit text grow to as many lines as it needs instead of being clipped
        // to a single row.
        auditInfo.setMinHeight(Region.USE_PREF_SIZE);

        // информативни полета - запазват се с „Запази“
        DatePicker expected = new DatePicker(order.expectedDate());
        expected.setPrefWidth(130);
        expected.setDisable(!draft);
        TextField note = new TextField(nullToEmpty(order.note()));
        note.setPromptText("Забележка към доставчика");
        note.setPrefWidth(320);
        note.setDisable(!draft);
        HBox meta = new HBox(8, keepWidth(new Label("Желана дата:")), expected, keepWidth(new Label("Забележка:")), note);
        meta.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(8, orderTitle, supplierLabel, auditInfo, meta);

        Node block;
        if (draft && v.canEdit()) {
            // Черновата се редактира с редактора на редове
            v.orderSupplier = null;
            v.fillingOrderRows = true;
            try {
                v.orderEditRows.setAll(order.lines().stream()
                        .map(l -> new WarehouseView.EditLine(l.articleId(), l.articleName(), l.unit(),
                                l.orderedQuantity(), l.unitPriceExclVat()))
                        .toList());
            } finally {
                v.fillingOrderRows = false;
            }
            // These listeners are attached after the controls already hold the order's values, so
            // building the pane does not mark it dirty; only later user edits do.
            expected.valueProperty().addListener((o, a, b) -> v.orderDirty = true);
            note.textProperty().addListener((o, a, b) -> v.orderDirty = true);
            block = buildOrderEditor();
        } else {
            // Read-only view for non-drafts or users who cannot edit, built from the server's line
            // totals and received and outstanding quantities.
            TableView<PurchaseOrderLine> lines = new TableView<>(FXCollections.observableArrayList(order.lines()));
            lines.getColumns().setAll(List.of(
                    col("Артикул", 260, PurchaseOrderLine::articleName),
                    col("PLU", 60, l -> l.pluCode() == null ? "-" : String.valueOf(l.pluCode())),
                    col("МЕ", 50, l -> nullToDash(l.unit())),
                    num("Заявено", 80, l -> qty(l.orderedQuantity())),
                    num("Получено", 80, l -> qty(l.receivedQuantity())),
                    num("Остава", 80, l -> qty(l.outstandingQuantity())),
                    num("Ед. цена", 80, l -> money(l.unitPriceExclVat())),
                    num("Стойност", 90, l -> money(l.lineTotalExclVat()))));
            // колоната „Остава“ се оцветява по знака
            colorBySign((TableColumn<PurchaseOrderLine, ?>) lines.getColumns().get(5), PurchaseOrderLine::outstandingQuantity);
            lines.setPlaceholder(new Label("Няма редове."));
            // A double-click on a line opens that article's card tab.
            lines.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && lines.getSelectionModel().getSelectedItem() != null) {
                    v.cardTab.showArticle(lines.getSelectionModel().getSelectedItem().articleId());
                }
            });
            block = new VBox(6, lines,
                    minMaxFor(lines, PurchaseOrderLine::articleId, PurchaseOrderLine::articleName));
            VBox.setVgrow(lines, Priority.ALWAYS);
        }
        content.getChildren().add(block);
        VBox.setVgrow(block, Priority.ALWAYS);

        Label total = new Label("Общо без ДДС: " + money(order.totalExclVat()) + " €");
        total.getStyleClass().add("kpi");
        FlowPane actions = buttonRow(total);
        // State-changing buttons appear only for users who can edit; the PDF and CSV buttons below
        // are added for everyone.
        if (v.canEdit()) {
            if (draft) {
                Button save = new Button("Запази");
                // Passing null as the follow-up makes saveOrderLines show its own status and
                // reload after saving.
                save.setOnAction(e -> saveOrderLines(order.id(), expected.getValue(), note.getText(), null));
                // Изпращането включва записа на редовете и забележките
                Button send = new Button("Изпрати на доставчика");
                send.getStyleClass().add("accent");
                // Send first saves the lines, date and note, and only in the save callback posts
                // the send action, so the server sends the version currently on screen.
                send.setOnAction(e -> saveOrderLines(order.id(), expected.getValue(), note.getText(),
                        () -> orderAction(order.id(), "send",
                                "Заявката е изпратена - от тук нататък доставките се приемат по нея.")));
                actions.getChildren().addAll(save, send);
            }
            // Cancel is offered for drafts and SENT orders; close is offered whenever the order
            // reports itself open, and both ask for confirmation first.
            if (draft || "SENT".equals(order.status())) {
                Button cancel = new Button("Откажи");
                cancel.setOnAction(e -> {
                    if (v.confirm("Отказ на заявка", "Заявка " + order.orderNumber()
                            + " ще бъде отказана. Продължаваш ли?")) {
                        orderAction(order.id(), "cancel", "Заявката е отказана.");
                    }
                });
                actions.getChildren().add(cancel);
            }
            if (order.open()) {
                Button closeAction = new Button("Приключи (остатъкът няма да дойде)");
                closeAction.setOnAction(e -> {
                    if (v.confirm("Приключване", "Заявка " + order.orderNumber()
                            + " ще бъде приключена - недоставеното по нея не се очаква. Продължаваш ли?")) {
                        orderAction(order.id(), "close", "Заявката е приключена.");
                    }
                });
                actions.getChildren().add(closeAction);
            }
        }
        Button docPdf = new Button("Документ PDF");
        docPdf.setOnAction(e -> v.openPdf("/api/purchase-orders/" + order.id() + "/document/pdf", "zayavka-"));
        Button docCsv = new Button("Файл за доставчика (CSV)");
        // The file name replaces every run of characters outside 0-9A-Za-z with one dash, e.g.
        // order number "PO/17 A" gives "zayavka-PO-17-A.csv".
        docCsv.setOnAction(e -> v.saveBytes("/api/purchase-orders/" + order.id() + "/document/csv",
                "zayavka-" + order.orderNumber().replaceAll("[^0-9A-Za-z]+", "-") + ".csv", "CSV", "*.csv"));
        actions.getChildren().addAll(docPdf, docCsv);

        content.getChildren().addAll(new Separator(), actions);
        v.ordersSplit.show(detail(content));
    }

    /**
     * Posts to /api/purchase-orders/{id}/{action} with no body and uses the returned order to
     * redraw the detail, then reloads the list asking it to reselect that order.
     */
    void orderAction(UUID id, String action, String message) {
        v.runAsync(() -> v.api.post("/api/purchase-orders/" + id + "/" + action, null, PurchaseOrder.class), o -> {
            v.showStatus(message, false);
            showOrder(o);
            loadOrders(o.id());
        });
    }

    /** Записва редовете, желаната дата и забележката; после изпълнява then, ако е подаден. */
    void saveOrderLines(UUID id, LocalDate expectedDate, String note, Runnable then) {
        if (v.orderEditRows.isEmpty()) {
            v.showStatus("Заявката трябва да има поне един ред.", true);
            return;
        }
        UpdatePurchaseOrderLines body = new UpdatePurchaseOrderLines(
                v.orderEditRows.stream().map(l -> new OrderLineRequest(l.articleId, l.quantity, l.price)).toList(),
                expectedDate, blankToNull(note));
        v.runAsync(() -> v.api.put("/api/purchase-orders/" + id + "/lines", body, PurchaseOrder.class), o -> {
            if (then != null) {
                then.run();
            } else {
                v.showStatus("Заявката е записана.", false);
                showOrder(o);
                loadOrders(o.id());
            }
        });
    }

    /** Редактор на редовете на заявка с търсене по баркод, PLU или име. */
    Node buildOrderEditor() {
        TextField search = new TextField();
        search.setPromptText("Баркод, PLU или име + Enter");
        search.setPrefWidth(240);
        TextField quantity = new TextField("1");
        quantity.setPrefWidth(70);
        TextField price = new TextField();
        price.setPromptText("цена без ДДС");
        price.setPrefWidth(100);
        Label picked = new Label();
        picked.getStyleClass().add("text-muted");
        ArticleResponse[] chosen = new ArticleResponse[1];
        // Enter in the search field looks up the article and moves focus to the quantity. The
        // article's purchase price is filled in only when the price field is blank, so a price the
        // user typed is kept.
        search.setOnAction(e -> v.findArticle(search.getText(), a -> {
            chosen[0] = a;
            picked.setText(a.name() + (a.pluCode() == null ? "" : "  PLU " + a.pluCode()));
            if (price.getText().isBlank() && a.purchasePrice() != null) {
                price.setText(money(a.purchasePrice())); // предлага покупната цена на артикула
            }
            quantity.requestFocus();
            quantity.selectAll();
        }));
        Button add = new Button("Добави ред");
        // Needs a found article and a quantity that parses to more than zero, so "0" or "-2" is
        // rejected. The price may fail to parse and become null, giving a line with no price and
        // an empty value cell.
        Runnable addLine = () -> {
            if (chosen[0] == null) {
                v.showStatus("Първо намери артикула.", true);
                return;
            }
            BigDecimal quantityValue = parse(quantity.getText());
            if (quantityValue == null || quantityValue.signum() <= 0) {
                v.showStatus("Количеството трябва да е положително число.", true);
                return;
            }
            BigDecimal priceValue = parse(price.getText());
            ArticleResponse article = chosen[0];
            // Keeps one line per article: adding an article already listed replaces its quantity
            // and price and moves it to the end, e.g. A×5 followed by A×3 leaves a single A×3.
            v.orderEditRows.removeIf(line -> line.articleId.equals(article.id()));
            v.orderEditRows.add(new WarehouseView.EditLine(article.id(), article.name(), unitLabel(article),
                    quantityValue, priceValue));
            // Resets the fields to the defaults (quantity 1) and returns focus to the search box
            // for the next article.
            chosen[0] = null;
            picked.setText("");
            search.clear();
            quantity.setText("1");
            price.clear();
            search.requestFocus();
        };
        // Enter in the quantity or price field adds the line just like the button.
        add.setOnAction(e -> addLine.run());
        quantity.setOnAction(e -> addLine.run());
        price.setOnAction(e -> addLine.run());
        HBox addBox = new HBox(8, search, picked,
                keepWidth(new Label("Кол.:")), quantity, price, keepWidth(add));
        addBox.setAlignment(Pos.CENTER_LEFT);

        // The table shows v.orderEditRows directly, so adding or removing rows appears immediately
        // without rebuilding the editor.
        TableView<WarehouseView.EditLine> table = new TableView<>(v.orderEditRows);
        table.getColumns().setAll(List.of(
                col("Артикул", 300, l -> l.name),
                col("МЕ", 50, l -> nullToDash(l.unit)),
                num("Количество", 90, l -> qty(l.quantity)),
                // цената винаги е без ДДС
                num("Ед. цена без ДДС", 110, l -> money(l.price)),
                num("Стойност", 90, l -> l.price == null ? "" : money(l.price.multiply(l.quantity)))));
        table.setPlaceholder(new Label("Добави артикули с полето горе."));
        Button remove = new Button("Премахни реда");
        remove.setOnAction(e -> {
            WarehouseView.EditLine line = table.getSelectionModel().getSelectedItem();
            if (line != null) {
                v.orderEditRows.remove(line);
            }
        });
        // Quantity is changed by assigning a plain field of the line, which the list is not
        // notified about, so table.refresh() is what redraws the cells; the change also marks the
        // order dirty.
        Button editQty = new Button("Промени количеството");
        editQty.setOnAction(e -> {
            WarehouseView.EditLine line = table.getSelectionModel().getSelectedItem();
            if (line != null) {
                v.askNumber("Количество", line.name, line.quantity).ifPresent(newQty -> {
                    line.quantity = newQty;
                    v.orderDirty = true;
                    table.refresh();
                });
            }
        });
        FlowPane tableActions = buttonRow(remove, editQty);
        VBox editor = new VBox(6, addBox, table,
                minMaxFor(table, l -> l.articleId, l -> l.name), tableActions);
        VBox.setVgrow(table, Priority.ALWAYS);
        return editor;
    }

    /** Едитор на мин./макс. под таблицата, зареден по селекцията. */
    <T> MinMaxEditor minMaxFor(TableView<T> table, Function<T, UUID> articleId,
            Function<T, String> articleName) {
        MinMaxEditor strip = new MinMaxEditor(v.api, v::showStatus);
        table.getSelectionModel().selectedItemProperty().addListener((obs, o, line) -> {
            if (line == null) {
                strip.clear();
            } else {
                strip.showArticle(articleId.apply(line), articleName.apply(line));
            }
        });
        return strip;
    }

    /**
     * Starts a new order with the same state reset as closing the detail, then builds a form of
     * supplier, date, note and the shared line editor.
     */
    void openNewOrder() {
        v.orderList.getSelectionModel().clearSelection();
        v.currentOrder = null;
        v.orderSupplier = null;
        v.orderEditRows.clear();
        v.orderDirty = false;
        Label titleLabel = new Label("Нова заявка");
        titleLabel.getStyleClass().add("detail-title");
        Label supplierLabel = new Label("Доставчик: (не е избран)");
        Button pickSupplier = new Button("Избери доставчик");
        pickSupplier.setOnAction(e -> v.pickSupplier().ifPresent(s -> {
            v.orderSupplier = s;
            supplierLabel.setText("Доставчик: " + s.name() + (s.eik() == null ? "" : "  (ЕИК " + s.eik() + ")"));
        }));
        HBox header = new HBox(8, keepWidth(supplierLabel), keepWidth(pickSupplier));
        header.setAlignment(Pos.CENTER_LEFT);
        DatePicker expected = new DatePicker();
        expected.setPrefWidth(130);
        TextField note = new TextField();
        note.setPromptText("Забележка към доставчика");
        note.setPrefWidth(320);
        HBox meta = new HBox(8, keepWidth(new Label("Желана дата:")), expected, keepWidth(new Label("Забележка:")), note);
        meta.setAlignment(Pos.CENTER_LEFT);
        Node editor = buildOrderEditor();
        Button create = new Button("Създай заявката (чернова)");
        create.getStyleClass().add("accent");
        // Creation needs a chosen supplier and at least one line. On success, the list is switched
        // to all orders before reloading, so loadOrders uses the unfiltered URL when it selects
        // the new draft. setSelected fires no action event, so the chip handler does not reload a
        // second time.
        create.setOnAction(e -> {
            if (v.orderSupplier == null) {
                v.showStatus("Избери доставчик.", true);
                return;
            }
            if (v.orderEditRows.isEmpty()) {
                v.showStatus("Добави поне един артикул.", true);
                return;
            }
            CreatePurchaseOrder body = new CreatePurchaseOrder(v.orderSupplier.id(), expected.getValue(),
                    blankToNull(note.getText()), v.orderEditRows.stream()
                    .map(l -> new OrderLineRequest(l.articleId, l.quantity, l.price)).toList());
            v.runAsync(() -> v.api.post("/api/purchase-orders", body, PurchaseOrder.class), o -> {
                v.showStatus("Заявка " + o.orderNumber() + " е създадена като чернова - провери я и я изпрати.", false);
                v.allOrdersToggle.setSelected(true);
                showOrder(o);
                loadOrders(o.id());
            });
        });
        VBox content = new VBox(8, titleLabel, header, meta, editor, create);
        VBox.setVgrow(editor, Priority.ALWAYS);
        v.ordersSplit.show(detail(content));
    }

    /**
     * Runs in two background stages. The first fetches the suggestions and stops with a message
     * when there are none. The second asks for each distinct last supplier only once. For
     * instance, rows with suppliers A, A, B, none, B make two partner requests, and a failed
     * lookup records "?" instead of aborting the rest.
     */
    void suggestOrders() {
        v.runAsync(() -> (List<ReorderSuggestion>) v.api.get("/api/inventory/reorder-suggestions" + v.locationParam(true),
                v.listOf(ReorderSuggestion.class)), list -> {
            if (list.isEmpty()) {
                v.showStatus("Няма артикули под минимума - няма какво да се поръчва.", false);
                return;
            }
            List<WarehouseView.SuggestionRow> rows = list.stream().map(WarehouseView.SuggestionRow::new).toList();
            // доставчиците вадим един път за всички различни партньори от списъка
            Map<UUID, String> partnerNames = new HashMap<>();
            v.runAsync(() -> {
                for (WarehouseView.SuggestionRow row : rows) {
                    UUID partnerId = row.suggestion.lastSupplierId();
                    if (partnerId != null && !partnerNames.containsKey(partnerId)) {
                        try {
                            partnerNames.put(partnerId, v.api.get("/api/partners/" + partnerId, PartnerResponse.class).name());
                        } catch (Exception e) {
                            partnerNames.put(partnerId, "?");
                        }
                    }
                }
                return partnerNames;
            }, names -> {
                // Rows with no last supplier keep a null name, which the dialog shows as "(няма -
                // ще избереш)".
                for (WarehouseView.SuggestionRow row : rows) {
                    row.supplierName = row.suggestion.lastSupplierId() == null ? null
                            : names.get(row.suggestion.lastSupplierId());
                }
                showSuggestionsDialog(rows);
            });
        });
    }

    /**
     * Shows the suggestions in a modal dialog, owned by the view's window when the view is in a
     * scene, and after confirmation creates one draft per supplier from the ticked rows.
     */
    void showSuggestionsDialog(List<WarehouseView.SuggestionRow> rows) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Предложения за поръчка");
        dialog.setHeaderText("Артикулите под своя минимум. Махни отметката на тези, които не искаш; "
                + "за всеки доставчик се прави отделна чернова.");
        if (v.getScene() != null) {
            dialog.initOwner(v.getScene().getWindow());
        }

        TableView<WarehouseView.SuggestionRow> table = new TableView<>(FXCollections.observableArrayList(rows));
        // CheckBoxTableCell toggles only when both the table and the column are editable; the
        // value factory returns the row's own selected property, so ticking writes straight back
        // to the row.
        table.setEditable(true);
        // колона с отметка за избор на реда
        TableColumn<WarehouseView.SuggestionRow, Boolean> mark = new TableColumn<>("");
        mark.setPrefWidth(36);
        mark.setCellValueFactory(d -> d.getValue().selected);
        mark.setCellFactory(CheckBoxTableCell.forTableColumn(mark));
        mark.setEditable(true);
        table.getColumns().add(mark);
        table.getColumns().addAll(List.of(
                col("Артикул", 220, r -> r.suggestion.articleName()),
                col("Група", 110, r -> nullToDash(r.suggestion.groupName())),
                num("Наличност", 80, r -> qty(r.suggestion.stock())),
                num("Мин.", 60, r -> qty(r.suggestion.minQuantity())),
                num("Макс.", 60, r -> qty(r.suggestion.maxQuantity())),
                num("Дни до изчерпване", 110, r -> r.suggestion.daysOfStockLeft() == null
                        ? "-" : qty(r.suggestion.daysOfStockLeft())),
                num("Да се поръча", 90, r -> qty(r.suggestion.suggestedQuantity())),
                col("Доставчик", 160, r -> r.supplierName == null
                        ? "(няма - ще избереш)" : r.supplierName),
                num("Посл. цена", 80, r -> money(r.suggestion.lastPurchasePrice()))));
        table.setPrefSize(1080, 420);
        dialog.getDialogPane().setContent(table);
        ButtonType create = new ButtonType("Създай заявките", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(create, ButtonType.CANCEL);
        // Any result other than the create button, including closing the dialog, leaves without
        // creating anything.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != create) {
            return;
        }

        // групираме по доставчик; без известен доставчик се пита
        List<WarehouseView.SuggestionRow> checked = rows.stream().filter(r -> r.selected.get()).toList();
        if (checked.isEmpty()) {
            v.showStatus("Нищо не е отметнато.", true);
            return;
        }
        // A LinkedHashMap keeps suppliers in the order their first ticked row appears, which fixes
        // which draft is created first and later selected. Rows without a last supplier are
        // collected separately.
        Map<UUID, List<WarehouseView.SuggestionRow>> byPartner = new LinkedHashMap<>();
        List<WarehouseView.SuggestionRow> unknown = new ArrayList<>();
        for (WarehouseView.SuggestionRow row : checked) {
            if (row.suggestion.lastSupplierId() == null) {
                unknown.add(row);
            } else {
                byPartner.computeIfAbsent(row.suggestion.lastSupplierId(), key -> new ArrayList<>()).add(row);
            }
        }
        if (!unknown.isEmpty()) {
            v.banner.warn(unknown.size() + " артикула нямат доставчик от последна доставка - избери от кого да се поръчат.");
            // One supplier is picked for all rows without a last supplier. If it matches an
            // existing group, they merge; for example, 2 such rows assigned to supplier B, which
            // already has 3 rows, give one draft of 5 lines. Cancelling the pick creates nothing.
            Optional<PartnerResponse> fallback = v.pickSupplier();
            if (fallback.isEmpty()) {
                return;
            }
            byPartner.computeIfAbsent(fallback.get().id(), key -> new ArrayList<>()).addAll(unknown);
        }

        // по една чернова на доставчик, с последната покупна цена
        Map<UUID, List<WarehouseView.SuggestionRow>> finalGroups = byPartner;
        // Drafts are posted one at a time within a single background task. Each has no expected
        // date, a fixed note, the suggested quantity and the last purchase price. If one post
        // throws, the loop stops, and any drafts posted before it already exist on the server.
        v.runAsync(() -> {
            List<PurchaseOrder> created = new ArrayList<>();
            for (Map.Entry<UUID, List<WarehouseView.SuggestionRow>> group : finalGroups.entrySet()) {
                CreatePurchaseOrder body = new CreatePurchaseOrder(group.getKey(), null,
                        "От предложенията за поръчка", group.getValue().stream()
                        .map(r -> new OrderLineRequest(r.suggestion.articleId(), r.suggestion.suggestedQuantity(),
                                r.suggestion.lastPurchasePrice()))
                        .toList());
                created.add(v.api.post("/api/purchase-orders", body, PurchaseOrder.class));
            }
            return created;
        }, created -> {
            v.showStatus("Създадени " + created.size() + " чернови - провери ги и ги изпрати.", false);
            v.allOrdersToggle.setSelected(true);
            // Switches to all orders and reloads, selecting the first created draft, or nothing
            // when the list is empty.
            loadOrders(created.isEmpty() ? null : created.get(0).id());
        });
    }
}
