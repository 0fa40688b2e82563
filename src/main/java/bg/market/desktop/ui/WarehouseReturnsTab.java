/*
 * Builds the supplier-returns part of the warehouse screen: a list of return protocols on the left
 * and a detail pane on the right. All shared state lives on WarehouseView: the list, the split,
 * the current protocol, the chosen supplier and the edit rows of a new return. Selecting a list
 * item fetches that protocol by id, and showReturn renders it. Confirm, cancel and create post to
 * the server, render the protocol the server returns, then reload the list and select it again.
 * showReturn and openNewReturn put their content into view.returnsSplit, which buildReturnsPane
 * creates.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.PurchaseInvoiceResponse;
import bg.market.desktop.dto.WarehouseDtos;

import java.math.BigDecimal;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import static bg.market.desktop.ui.WarehouseForms.blankToNull;
import static bg.market.desktop.ui.WarehouseForms.col;
import static bg.market.desktop.ui.WarehouseForms.format;
import static bg.market.desktop.ui.WarehouseForms.money;
import static bg.market.desktop.ui.WarehouseForms.nullToDash;
import static bg.market.desktop.ui.WarehouseForms.num;
import static bg.market.desktop.ui.WarehouseForms.parse;
import static bg.market.desktop.ui.WarehouseForms.qty;
import static bg.market.desktop.ui.WarehouseOrdersTab.buttonRow;
import static bg.market.desktop.ui.WarehouseOrdersTab.detail;
import static bg.market.desktop.ui.WarehouseOrdersTab.keepWidth;

final class WarehouseReturnsTab {

    /**
     * The owning view holds every piece of state this class reads and writes; the class keeps no
     * state of its own.
     */
    private final WarehouseView view;

    WarehouseReturnsTab(WarehouseView view) {
        this.view = view;
    }

    // ======================================================================== ВРЪЩАНИЯ КЪМ ДОСТАВЧИЦИ

    Node buildReturnsPane() {
        view.returnList.setPlaceholder(new Label("Няма протоколи."));
        // Each protocol is drawn as three wrapped labels: the number, or the draft label while it
        // has none, with the supplier; the status and gross total, colored by returnColor; and the
        // creation time with the optional reason.
        view.returnList.setCellFactory(lv -> new WrappingCell<>() {
            @Override protected void updateItem(WarehouseDtos.SupplierReturn item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty cell must drop its graphic; otherwise an earlier
                // protocol's labels would stay on a blank row.
                if (empty || item == null) { setGraphic(null); setText(null); return; }
                Label head = new Label((item.protocolNumber() == null ? "Чернова" : item.protocolNumber())
                        + "  " + item.supplierName());
                head.getStyleClass().add("kpi");
                head.setWrapText(true);
                Label sub = new Label(item.statusLabel() + " · " + money(item.totalInclVat()) + " € с ДДС");
                sub.setStyle("-fx-text-fill: " + returnColor(item.status()) + ";");
                sub.setWrapText(true);
                Label det = new Label(format(item.createdAt())
                        + (item.reason() == null ? "" : " · " + item.reason()));
                det.getStyleClass().add("text-muted");
                det.setStyle("-fx-font-size: 11px;");
                det.setWrapText(true);
                setGraphic(new VBox(1, head, sub, det));
                setText(null);
            }
        });
        view.returnList.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> {
            // A fetch runs when there was no previous selection or the id changed. Selecting a
            // different object with the same id as the previous selection does not refetch.
            if (sel != null && (old == null || !old.id().equals(sel.id()))) openReturn(sel.id());
        });
        // The split is stored on the view so showReturn and openNewReturn can place their detail
        // content into it.
        view.returnsSplit = new ListDetailSplit("warehouse.split.returns",
                ListPane.of(null, view.returnList));
        view.returnsSplit.setEmptyText("Избери протокол от списъка отляво\n"
                + "или натисни „+ Ново връщане“ горе вдясно.");
        // Closing the detail resets the selection, the current protocol, the chosen supplier and
        // the edit rows. Because the selection is cleared, picking the same protocol again sees a
        // null old value and fetches it anew.
        view.returnsSplit.setOnClose(() -> {
            view.returnList.getSelectionModel().clearSelection();
            view.currentReturn = null;
            view.returnSupplier = null;
            view.returnEditRows.clear();
        });
        return view.returnsSplit;
    }

    /** Цвят на текста за статуса на протокола в списъка. */
    static String returnColor(String status) {
        // A null status is mapped to an empty string, because a switch on a null String throws.
        // Empty and unknown statuses fall to the gray default.
        return switch (status == null ? "" : status) {
            case "CONFIRMED" -> "#1B7A45";
            case "CANCELLED" -> "#c0392b";
            case "DRAFT" -> "#b7791f";
            default -> "#555";
        };
    }

    /**
     * Replaces the list with the server's list. When selectAfter is given, it then selects the
     * entry with that id, which the selection listener may use to open it. With null, no entry is
     * selected.
     */
    void loadReturns(java.util.UUID selectAfter) {
        // The cast is needed because api.get with a listOf type is not typed as a List here.
        view.runAsync(() -> (List<WarehouseDtos.SupplierReturn>) view.api.get("/api/supplier-returns",
                view.listOf(WarehouseDtos.SupplierReturn.class)), list -> {
            view.returnList.getItems().setAll(list);
            if (selectAfter != null) {
                list.stream().filter(r -> r.id().equals(selectAfter)).findFirst()
                        .ifPresent(r -> view.returnList.getSelectionModel().select(r));
            }
        });
    }

    void openReturn(java.util.UUID id) {
        // On success the fetched protocol goes to showReturn. The call runs through view.runAsync.
        view.runAsync(() -> view.api.get("/api/supplier-returns/" + id,
                WarehouseDtos.SupplierReturn.class), this::showReturn);
    }

    void showReturn(WarehouseDtos.SupplierReturn r) {
        // The detail pane is rebuilt from scratch on every call, so it always reflects exactly the
        // protocol passed in.
        view.currentReturn = r;
        Label head = new Label((r.protocolNumber() == null
                ? "Протокол за връщане (чернова)" : "Протокол за връщане " + r.protocolNumber())
                + "  ·  " + r.statusLabel());
        head.getStyleClass().add("detail-title");
        Label supplier = new Label("Доставчик: " + r.supplierName()
                + (r.supplierEik() == null ? "" : "  (ЕИК " + r.supplierEik() + ")")
                + (r.invoiceNumber() == null ? "" : "  ·  по фактура № " + r.invoiceNumber()));
        Label reasonLine = new Label("Основание: " + nullToDash(r.reason())
                + (r.note() == null ? "" : "  ·  " + r.note()));
        reasonLine.setWrapText(true);
        Label audit = new Label("Направен от " + nullToDash(r.createdBy()) + ", "
                + format(r.createdAt())
                + (r.confirmedAt() == null ? "" : "  ·  потвърден от " + nullToDash(r.confirmedBy())
                + ", " + format(r.confirmedAt())));
        audit.getStyleClass().add("text-muted");
        audit.setWrapText(true);
        // Keeping the minimum height at the preferred size stops the VBox from squashing the
        // wrapped lines when the table claims the extra space.
        reasonLine.setMinHeight(Region.USE_PREF_SIZE);
        audit.setMinHeight(Region.USE_PREF_SIZE);

        // The table works on a new observable list copied from r.lines(), not on the protocol's
        // own list.
        TableView<WarehouseDtos.SupplierReturnLine> table = new TableView<>(
                FXCollections.observableArrayList(r.lines()));
        table.getColumns().setAll(List.of(
                col("Артикул", 240, WarehouseDtos.SupplierReturnLine::articleName),
                col("Партида", 120, l -> l.batchNumber() == null ? "по FEFO" : l.batchNumber()),
                num("Количество", 85, l -> qty(l.quantity())),
                num("Ед. цена", 80, l -> money(l.unitPriceExclVat())),
                num("ДДС %", 60, l -> qty(l.vatPercent())),
                num("Без ДДС", 85, l -> money(l.lineTotalExclVat())),
                num("С ДДС", 85, l -> money(l.lineTotalInclVat())),
                col("Причина", 180, l -> nullToDash(l.reason()))));
        table.setPlaceholder(new Label("Няма редове."));
        // The credit-note amount is appended only when the protocol carries one.
        Label totals = new Label("Общо без ДДС " + money(r.totalExclVat()) + " €  ·  с ДДС "
                + money(r.totalInclVat()) + " €"
                + (r.creditAmount() == null ? "" : "  ·  за кредитно известие "
                + money(r.creditAmount()) + " €"));
        totals.getStyleClass().add("kpi");

        FlowPane actions = buttonRow(totals);
        // Confirm and cancel appear only for drafts and only when view.canEdit() allows it. Any
        // other protocol gets just the PDF button.
        if (r.draft() && view.canEdit()) {
            Button confirm = new Button("Потвърди (стоката излиза от склада)");
            confirm.getStyleClass().add("accent");
            confirm.setOnAction(e -> {
                // If the user declines the dialog, nothing is posted.
                if (!view.confirm("Потвърждаване", "Стоката по протокола ще бъде извадена от "
                        + "наличността, а протоколът ще получи номер. Продължаваш ли?")) return;
                returnAction(r.id(), "confirm", "Протоколът е потвърден - стоката е извадена от склада.");
            });
            Button cancel = new Button("Откажи");
            cancel.setOnAction(e -> returnAction(r.id(), "cancel", "Черновата е отказана."));
            actions.getChildren().addAll(confirm, cancel);
        }
        // The PDF button is added for every status, drafts included.
        Button pdf = new Button("Протокол PDF");
        pdf.setOnAction(e -> view.openPdf("/api/supplier-returns/" + r.id() + "/protocol/pdf",
                "protokol-vrashtane-"));
        actions.getChildren().add(pdf);

        VBox content = new VBox(8, head, supplier, reasonLine, audit, table, new Separator(),
                actions);
        // The table takes any extra vertical space; the header labels keep their size.
        VBox.setVgrow(table, Priority.ALWAYS);
        view.returnsSplit.show(detail(content));
    }

    /**
     * Posts with no body to the protocol's action path; for example, action "confirm" gives
     * /api/supplier-returns/{id}/confirm. On success it shows the message, renders the protocol
     * the server returned, and reloads the list with that id selected.
     */
    void returnAction(java.util.UUID id, String action, String doneMessage) {
        view.runAsync(() -> view.api.post("/api/supplier-returns/" + id + "/" + action, null,
                WarehouseDtos.SupplierReturn.class), r -> {
            view.showStatus(doneMessage, false);
            showReturn(r);
            loadReturns(r.id());
        });
    }

    void openNewReturn() {
        // Resets the same state as the close handler, so the form starts with no supplier and an
        // empty line table, and no unrelated protocol stays selected.
        view.returnList.getSelectionModel().clearSelection();
        view.currentReturn = null;
        view.returnSupplier = null;
        view.returnEditRows.clear();
        Label head = new Label("Ново връщане към доставчик");
        head.getStyleClass().add("detail-title");

        Label sup = new Label("Доставчик: (не е избран)");
        ComboBox<PurchaseInvoiceResponse> invoiceBox = new ComboBox<>();
        invoiceBox.setPromptText("По коя доставка (по избор)");
        invoiceBox.setPrefWidth(320);
        // The converter only formats items for display. fromString returns null because the box is
        // not edited as text.
        invoiceBox.setConverter(new StringConverter<>() {
            @Override public String toString(PurchaseInvoiceResponse i) {
                if (i == null) return "";
                return (i.invoiceNumber() == null ? "(без номер)" : "№ " + i.invoiceNumber())
                        + " · " + (i.deliveryDate() == null ? format(i.createdAt())
                        : WarehouseView.DAY.format(i.deliveryDate()))
                        + " · " + money(i.amount()) + " €";
            }
            @Override public PurchaseInvoiceResponse fromString(String s) { return null; }
        });
        Button pick = new Button("Избери доставчик");
        // If no supplier is picked, nothing changes. Otherwise all purchase invoices are loaded
        // and filtered on the client to those whose supplierId equals the picked supplier's id.
        pick.setOnAction(e -> view.pickSupplier().ifPresent(s -> {
            view.returnSupplier = s;
            sup.setText("Доставчик: " + s.name() + (s.eik() == null ? "" : "  (ЕИК " + s.eik() + ")"));
            view.runAsync(() -> (List<PurchaseInvoiceResponse>) view.api.get("/api/purchase-invoices",
                    view.listOf(PurchaseInvoiceResponse.class)), all ->
                    invoiceBox.getItems().setAll(all.stream()
                            .filter(i -> s.id().equals(i.supplierId())).toList()));
        }));
        HBox supRow = new HBox(8, keepWidth(sup), keepWidth(pick), invoiceBox);
        supRow.setAlignment(Pos.CENTER_LEFT);

        TextField reason = new TextField();
        reason.setPromptText("Основание - изтекъл срок, повредена опаковка, грешна доставка…");
        reason.setPrefWidth(360);
        TextField note = new TextField();
        note.setPromptText("Забележка");
        note.setPrefWidth(260);
        HBox reasonRow = new HBox(8, keepWidth(new Label("Основание:")), reason, note);
        reasonRow.setAlignment(Pos.CENTER_LEFT);

        TextField search = new TextField();
        search.setPromptText("Баркод, PLU или име + Enter");
        search.setPrefWidth(220);
        ComboBox<WarehouseDtos.Batch> batchBox = new ComboBox<>();
        batchBox.setPromptText("Партида (по FEFO)");
        batchBox.setPrefWidth(200);
        batchBox.setConverter(new StringConverter<>() {
            @Override public String toString(WarehouseDtos.Batch b) {
                if (b == null) return "по FEFO";
                return nullToDash(b.batchNumber()) + " · " + qty(b.remainingQuantity())
                        + (b.expiryDate() == null ? "" : " · до " + WarehouseView.DAY.format(b.expiryDate()));
            }
            @Override public WarehouseDtos.Batch fromString(String s) { return null; }
        });
        TextField qtyField = new TextField("1");
        qtyField.setPrefWidth(70);
        TextField priceField = new TextField();
        priceField.setPromptText("цена без ДДС");
        priceField.setPrefWidth(100);
        TextField lineReason = new TextField();
        lineReason.setPromptText("причина за реда");
        lineReason.setPrefWidth(150);
        Label found = new Label();
        found.getStyleClass().add("text-muted");

        // A one-element array lets the lambdas below replace the found article, since a captured
        // local variable must be effectively final.
        ArticleResponse[] foundArticle = new ArticleResponse[1];
        // When an article is found, its name is shown and its purchase price becomes the default
        // price. Its active batches are then loaded into the batch box.
        search.setOnAction(e -> view.findArticle(search.getText(), a -> {
            foundArticle[0] = a;
            found.setText(a.name());
            // Цената по подразбиране е доставната цена на артикула.
            if (a.purchasePrice() != null) priceField.setText(money(a.purchasePrice()));
            // The batch box is emptied before the async stock call, so the previous article's
            // batches are not offered while loading. A null activeBatches becomes an empty list.
            batchBox.getItems().clear();
            view.runAsync(() -> view.api.get("/api/inventory/articles/" + a.id() + "/stock",
                    WarehouseDtos.StockLevel.class), s ->
                    batchBox.getItems().setAll(s.activeBatches() == null ? List.of() : s.activeBatches()));
            // Selecting all the text in the quantity field lets typing replace the default "1"
            // straight away.
            qtyField.requestFocus();
            qtyField.selectAll();
        }));
        Button addLine = new Button("Добави ред");
        // A line needs a found article and a quantity that parses to a value above zero. For
        // example, "0", "-2" or text that does not parse are rejected with a status message. The
        // price may stay null and is then shown as the catalog price. A batch left empty is shown
        // as FEFO.
        Runnable addAction = () -> {
            if (foundArticle[0] == null) { view.showStatus("Първо намери артикула.", true); return; }
            BigDecimal quantity = parse(qtyField.getText());
            if (quantity == null || quantity.signum() <= 0) {
                view.showStatus("Количеството трябва да е положително число.", true);
                return;
            }
            ArticleResponse a = foundArticle[0];
            WarehouseView.EditLine line = new WarehouseView.EditLine(a.id(), a.name(),
                    WarehouseForms.unitLabel(a), quantity, parse(priceField.getText()));
            line.batch = batchBox.getValue();
            line.reason = blankToNull(lineReason.getText());
            view.returnEditRows.add(line);
            // After a line is added, every entry field is reset and focus returns to the search
            // box, ready for the next article.
            foundArticle[0] = null;
            found.setText("");
            search.clear();
            batchBox.getItems().clear();
            batchBox.setValue(null);
            qtyField.setText("1");
            priceField.clear();
            lineReason.clear();
            search.requestFocus();
        };
        addLine.setOnAction(e -> addAction.run());
        // Pressing Enter in the quantity field adds the line just as the button does.
        qtyField.setOnAction(e -> addAction.run());
        HBox entry = new HBox(8, search, found, batchBox, keepWidth(new Label("Кол.:")), qtyField,
                priceField, lineReason, keepWidth(addLine));
        entry.setAlignment(Pos.CENTER_LEFT);

        // The table is backed directly by view.returnEditRows, so adding and removing rows shows
        // at once.
        TableView<WarehouseView.EditLine> table = new TableView<>(view.returnEditRows);
        table.getColumns().setAll(List.of(
                col("Артикул", 260, l -> l.name),
                col("Партида", 140, l -> l.batch == null ? "по FEFO" : nullToDash(l.batch.batchNumber())),
                num("Количество", 90, l -> qty(l.quantity)),
                num("Ед. цена без ДДС", 110, l -> l.price == null ? "(по каталог)" : money(l.price)),
                col("Причина", 200, l -> nullToDash(l.reason))));
        table.setPlaceholder(new Label("Добави артикули с полето горе."));
        Button remove = new Button("Премахни реда");
        remove.setOnAction(e -> {
            WarehouseView.EditLine line = table.getSelectionModel().getSelectedItem();
            // With nothing selected, the button does nothing.
            if (line != null) view.returnEditRows.remove(line);
        });
        Button save = new Button("Създай протокола (чернова)");
        save.getStyleClass().add("accent");
        // Saving needs a supplier and at least one row; the invoice is optional. Blank reason and
        // note become null. Each row becomes a ReturnLineRequest with its batch id, or null when
        // no batch was chosen.
        save.setOnAction(e -> {
            if (view.returnSupplier == null) { view.showStatus("Избери доставчик.", true); return; }
            if (view.returnEditRows.isEmpty()) { view.showStatus("Добави поне един артикул.", true); return; }
            PurchaseInvoiceResponse invoice = invoiceBox.getValue();
            WarehouseDtos.CreateSupplierReturn req = new WarehouseDtos.CreateSupplierReturn(
                    view.returnSupplier.id(), invoice == null ? null : invoice.id(),
                    blankToNull(reason.getText()), blankToNull(note.getText()),
                    view.returnEditRows.stream()
                            .map(l -> new WarehouseDtos.ReturnLineRequest(l.articleId,
                                    l.batch == null ? null : l.batch.id(), l.quantity, l.price, l.reason))
                            .toList());
            // The server creates the draft. Its response is rendered like any opened protocol, and
            // the list is reloaded with the new id selected.
            view.runAsync(() -> view.api.post("/api/supplier-returns", req,
                    WarehouseDtos.SupplierReturn.class), r -> {
                view.showStatus("Черновата е създадена - потвърди я, когато стоката тръгне.", false);
                showReturn(r);
                loadReturns(r.id());
            });
        });
        FlowPane actions = buttonRow(remove, save);

        VBox content = new VBox(8, head, supRow, reasonRow, entry, table, actions);
        VBox.setVgrow(table, Priority.ALWAYS);
        view.returnsSplit.show(detail(content));
    }


}
