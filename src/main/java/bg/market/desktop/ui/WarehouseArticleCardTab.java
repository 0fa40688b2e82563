/*
 * Builds and drives the article card of the warehouse view: a search and period toolbar, a
 * minimum/maximum settings row with write-off and register buttons, and subtabs for movements,
 * batches, deliveries and traceability. All controls and card state live on the owning
 * WarehouseView, such as cardArticleId, stockSettingsArticle, loadedMin, loadedMax and the
 * saleLabels cache, and this class reads and writes them there. buildCardPane must run first to
 * set up columns and handlers. showArticle then records the article, selects the card tab and
 * calls loadCard, which sends separate requests for movements, stock, stock settings and delivery
 * history and fills each part as its reply arrives. The write-off dialog offers the batches that
 * still have stock and posts the write-off, and saving min/max sends a PUT and then reconciles the
 * fields with anything typed while it ran.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleDeliveryHistoryEntryResponse;
import bg.market.desktop.dto.ArticleStockSettingsResponse;
import bg.market.desktop.dto.PagedResponse;
import bg.market.desktop.dto.TraceabilityDtos;
import bg.market.desktop.dto.UpdateArticleStockSettingsRequest;
import bg.market.desktop.dto.WarehouseDtos;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/** The article card subtab of the warehouse view. */
final class WarehouseArticleCardTab {

    /** Owning warehouse view. */
    private final WarehouseView view;

    /**
     * Constructs the card tab bound to the given warehouse view.
     *
     * @param view owning warehouse view
     */
    WarehouseArticleCardTab(WarehouseView view) {
        // Only the view reference is kept; every control and every piece of card state used below
        // is a field of that view.
        this.view = view;
    }

    /**
     * Builds the card pane: search line, period, settings row and the card subtabs.
     *
     * @return the card tab content
     */
    Node buildCardPane() {
        view.cardSearch.setPromptText("Баркод, PLU или име + Enter");
        view.cardSearch.setPrefWidth(260);
        // Enter passes the typed text to the view's lookup, and the id of the article it finds
        // goes to showArticle, which also switches to the card tab.
        view.cardSearch.setOnAction(e -> view.findArticle(view.cardSearch.getText(), a -> showArticle(a.id())));

        view.cardFrom.setPrefWidth(130);
        view.cardTo.setPrefWidth(130);
        Button show = new Button("Покажи");
        // The button reloads the card with the current period only after an article has been
        // chosen; while cardArticleId is null the click does nothing.
        show.setOnAction(e -> {
            if (view.cardArticleId != null) {
                loadCard(view.cardArticleId);
            }
        });
        HBox toolbar = new HBox(8,
                view.cardSearch,
                new Label("Период от:"), view.cardFrom,
                new Label("до:"), view.cardTo,
                show);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        view.cardTitle.getStyleClass().add("detail-title");
        view.cardNumbers.setWrapText(true);
        view.cardNumbers.setMinHeight(Region.USE_PREF_SIZE);

        view.minField.setPromptText("мин.");
        view.minField.setPrefWidth(80);
        view.maxField.setPromptText("макс.");
        view.maxField.setPrefWidth(80);
        view.saveSettingsButton.setOnAction(e -> saveStockSettings());
        // Save and write-off are enabled or disabled once, from canEdit, when the pane is built;
        // this class does not check the permission again later.
        view.saveSettingsButton.setDisable(!view.canEdit());
        Button writeOffButton = new Button("Брак…");
        writeOffButton.setDisable(!view.canEdit());
        writeOffButton.setOnAction(e -> openWriteOffDialog());
        Button registerButton = new Button("Регистър за проследимост…");
        // The register window gets the view's window as its owner when the view is attached to a
        // scene, and null when it is not.
        registerButton.setOnAction(e -> TraceabilityRegisterPane.openWindow(
                view.getScene() == null ? null : view.getScene().getWindow(), view.api));
        HBox settingsRow = new HBox(8, new Label("Минимум:"), view.minField,
                new Label("Максимум:"), view.maxField, view.minMaxAutoBadge, view.saveSettingsButton,
                new Separator(javafx.geometry.Orientation.VERTICAL),
                writeOffButton, registerButton);
        settingsRow.setAlignment(Pos.CENTER_LEFT);

        // setAll replaces the column list instead of appending to it. Batches with no expiry date
        // show a dash in the last column.
        view.batchTable.getColumns().setAll(List.of(
                WarehouseForms.col("Партида", 150, b -> WarehouseForms.nullToDash(b.batchNumber())),
                WarehouseForms.num("Остатък", 80, b -> WarehouseForms.qty(b.remainingQuantity())),
                WarehouseForms.num("Получено", 80, b -> WarehouseForms.qty(b.receivedQuantity())),
                WarehouseForms.num("Дост. цена", 80, b -> WarehouseForms.money(b.purchasePrice())),
                WarehouseForms.col("Доставена", 110, b -> WarehouseForms.format(b.deliveryDate())),
                WarehouseForms.col("Годна до", 90, b -> b.expiryDate() == null ? "-" : WarehouseView.DAY.format(b.expiryDate()))));
        view.batchTable.setPlaceholder(new Label("Няма активни партиди."));
        view.batchTable.setPrefHeight(140);

        view.movementTable.getColumns().setAll(List.of(
                WarehouseForms.col("Кога", 110, m -> WarehouseForms.format(m.occurredAt())),
                WarehouseForms.col("Движение", 150, m -> WarehouseForms.nullToDash(m.typeLabel())),
                WarehouseForms.num("Количество", 85, m -> WarehouseForms.signedQty(m.quantity())),
                WarehouseForms.num("Наличност", 85, m -> WarehouseForms.qty(m.runningBalance())),
                WarehouseForms.col("Партида", 120, m -> WarehouseForms.nullToDash(m.batchNumber())),
                WarehouseForms.num("Цена", 70, m -> WarehouseForms.money(m.purchasePrice())),
                WarehouseForms.col("Документ", 220, m -> ArticleTraceabilityPane.movementDocument(
                        m.type(), m.reference(), m.note(), view.saleLabels)),
                WarehouseForms.col("Бележка", 150, m -> WarehouseForms.nullToDash(m.note())),
                WarehouseForms.col("Кой", 130, m -> WarehouseForms.nullToDash(m.performedBy()))));
        // Index 2 is the quantity column in the list above, and the sign colouring is bound to it
        // by position, so reordering those columns means changing this index too.
        WarehouseForms.colorBySign(view.movementTable.getColumns().get(2), WarehouseDtos.Movement::quantity);
        view.movementTable.setPlaceholder(new Label("Няма движения в периода."));

        // Deliveries whose status is the literal PENDING get a suffix after the invoice number;
        // calling equals on the literal keeps a null status from throwing.
        view.deliveryTable.getColumns().setAll(List.of(
                WarehouseForms.col("Кога", 110, d -> WarehouseForms.format(d.addedAt())),
                WarehouseForms.col("Фактура", 120, d -> WarehouseForms.nullToDash(d.invoiceNumber())
                        + ("PENDING".equals(d.status()) ? " (чакаща)" : "")),
                WarehouseForms.col("Доставчик", 180, d -> WarehouseForms.nullToDash(d.supplierName())),
                WarehouseForms.num("Количество", 85, d -> WarehouseForms.qty(d.quantity())),
                WarehouseForms.num("Цена без ДДС", 90, d -> WarehouseForms.money(d.unitPriceExclVat())),
                WarehouseForms.num("Цена с ДДС", 90, d -> WarehouseForms.money(d.unitPriceInclVat())),
                WarehouseForms.col("Партида", 120, d -> WarehouseForms.nullToDash(d.batchNumber())),
                WarehouseForms.col("Годна до", 90, d -> d.expiryDate() == null ? "-" : WarehouseView.DAY.format(d.expiryDate()))));
        view.deliveryTable.setPlaceholder(new Label("Няма доставки."));
        view.deliveryTable.setPrefHeight(140);

        view.traceabilityPane = new ArticleTraceabilityPane(view.api);
        view.cardTraceTab = new Tab("Проследимост", view.traceabilityPane);
        // The traceability pane loads lazily, only when its tab becomes selected; deselecting also
        // fires this handler, and the isSelected check skips that case.
        view.cardTraceTab.setOnSelectionChanged(e -> {
            if (view.cardTraceTab.isSelected()) {
                view.traceabilityPane.showArticle(view.cardArticleId);
            }
        });

        TabPane cardTabs = new TabPane(new Tab("Движения", view.movementTable),
                new Tab("Партиди", view.batchTable),
                new Tab("Доставки", view.deliveryTable),
                view.cardTraceTab);
        cardTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        cardTabs.getStyleClass().add("sub-tabs");

        // The body is assembled here but not yet shown: cardArea starts with the cardEmpty
        // placeholder, and the first successful movements reply in loadCard swaps the body in.
        view.cardBody.getChildren().setAll(view.cardTitle, view.cardNumbers, settingsRow, cardTabs);
        VBox.setVgrow(cardTabs, Priority.ALWAYS);

        view.cardArea.getChildren().setAll(view.cardEmpty);
        VBox pane = new VBox(8, toolbar, view.cardArea);
        VBox.setVgrow(view.cardArea, Priority.ALWAYS);
        return pane;
    }

    /**
     * Opens the card subtab and loads the card for the article.
     */
    public void showArticle(UUID articleId) {
        // The id is stored before loading so the show, write-off and save actions target this
        // article even while its data is still arriving.
        view.cardArticleId = articleId;
        view.selectTab("card");
        loadCard(articleId);
    }

    /**
     * Loads the card for the article and renders its block.
     *
     * @param articleId article identifier
     */
    void loadCard(UUID articleId) {
        // The period comes from the two pickers, and either end may be empty. With both set the
        // range reads from=A&to=B, with only the end set it reads to=B without an ampersand, and
        // with neither it is empty.
        LocalDate from = view.cardFrom.getValue();
        LocalDate to = view.cardTo.getValue();
        // Only the chosen ends of the period are sent.
        String range = (from == null ? "" : "from=" + from)
                + (to == null ? "" : (from == null ? "" : "&") + "to=" + to);
        // The flag passed to locationParam depends on whether a query string has already begun:
        // true when there is no range, false when ?range already starts the query.
        String withLocation = range.isEmpty()
                ? view.locationParam(true)
                : "?" + range + view.locationParam(false);
        view.runAsync(() -> view.api.get("/api/inventory/articles/" + articleId + "/movements" + withLocation,
                        WarehouseDtos.ArticleMovements.class),
                m -> {
                    // Only the first successful load replaces the placeholder; later loads find
                    // the body already in place and leave the children alone.
                    if (!view.cardArea.getChildren().contains(view.cardBody)) {
                        view.cardArea.getChildren().setAll(view.cardBody);
                    }
                    view.cardTitle.setText(WarehouseForms.nullToDash(m.articleName()));
                    // The summary uses the period dates from the reply (m.from and m.to), not the
                    // picker values, so a period with an open end still shows concrete dates.
                    view.cardNumbers.setText(
                            "Начална наличност " + WarehouseForms.qty(m.openingQuantity())
                                    + " (" + WarehouseView.DAY.format(m.from()) + ")"
                                    + "  ·  крайна " + WarehouseForms.qty(m.closingQuantity())
                                    + " (" + WarehouseView.DAY.format(m.to()) + ")"
                                    + "  ·  в момента " + WarehouseForms.qty(m.currentQuantity())
                                    + "  ·  движения в периода: " + m.movements().size());
                    view.movementTable.getItems().setAll(m.movements());
                    // One batched lookup for whatever sale references the
                    // period contains that are not cached yet.
                    List<UUID> sales = m.movements().stream()
                            .map(mv -> ArticleTraceabilityPane.saleIdOf(mv.type(), mv.reference()))
                            .filter(java.util.Objects::nonNull)
                            .filter(id -> !view.saleLabels.containsKey(id.toString()))
                            .toList();
                    // saleIdOf yields null for movements that are not tied to a sale, and those
                    // are dropped. The cache is keyed by the id's string form. Returned labels are
                    // merged into the shared cache and the table is refreshed so the document
                    // column redraws with them.
                    ArticleTraceabilityPane.lookupSaleLabels(view.api, sales, labels -> {
                        view.saleLabels.putAll(labels);
                        view.movementTable.refresh();
                    });
                });

        // The traceability tab reloads when the user opens it.
        if (view.traceabilityPane != null) {
            // The pane is invalidated on every card load so its next selection fetches the new
            // article. If the tab is already open, no selection change will fire, so it is
            // reloaded here at once.
            view.traceabilityPane.invalidate();
            if (view.cardTraceTab.isSelected()) {
                view.traceabilityPane.showArticle(articleId);
            }
        }

        // Active batches.
        view.runAsync(() -> view.api.get("/api/inventory/articles/" + articleId + "/stock"
                        + view.locationParam(true), WarehouseDtos.StockLevel.class),
                s -> view.batchTable.getItems().setAll(s.activeBatches() == null
                        ? List.of() : s.activeBatches()));

        // Stock settings fill the min/max fields. sameArticle is true when the settings already in
        // the fields were loaded for this same article, and it goes to the overwritesTyped check
        // together with each field's current text and the text last loaded into it.
        view.runAsync(() -> view.api.get("/api/inventory/articles/" + articleId + "/stock-settings",
                        ArticleStockSettingsResponse.class),
                s -> {
                    boolean sameArticle = articleId.equals(view.stockSettingsArticle);
                    // A missing shown value becomes an empty string, and that empty string is also
                    // what is recorded as the loaded text.
                    String min = s.shownMin() == null ? "" : WarehouseForms.qty(s.shownMin());
                    String max = s.shownMax() == null ? "" : WarehouseForms.qty(s.shownMax());
                    AutoMinimumNote.show(view.minMaxAutoBadge, s);
                    if (WarehouseOrdersTab.overwritesTyped(sameArticle, view.minField.getText(), view.loadedMin)) {
                        view.minField.setText(min);
                    }
                    if (WarehouseOrdersTab.overwritesTyped(sameArticle, view.maxField.getText(), view.loadedMax)) {
                        view.maxField.setText(max);
                    }
                    // Recording the article and the loaded texts after updating the fields means
                    // the next reply for this article is compared against these values.
                    view.stockSettingsArticle = articleId;
                    view.loadedMin = min;
                    view.loadedMax = max;
                },
                error -> {
                    // On failure the fields are cleared only when another article is shown.
                    if (!articleId.equals(view.stockSettingsArticle)) {
                        // After a failed load the fields are emptied and the article is recorded
                        // with empty loaded texts, so a later reply for it counts as the same
                        // article.
                        view.minField.clear();
                        view.maxField.clear();
                        view.stockSettingsArticle = articleId;
                        view.loadedMin = "";
                        view.loadedMax = "";
                    }
                });

        // Only the first page, of at most 50 entries, is requested, and only its items are shown.
        // The parametric type built from the view's ObjectMapper tells Jackson the generic page
        // type, and the cast restores it for the callback.
        view.runAsync(() -> (PagedResponse<ArticleDeliveryHistoryEntryResponse>) view.api.get("/api/purchase-invoices/by-article/" + articleId + "?page=0&size=50",
                        view.api.objectMapper().getTypeFactory().constructParametricType(
                                PagedResponse.class, ArticleDeliveryHistoryEntryResponse.class)),
                page -> view.deliveryTable.getItems().setAll(page.items()));
    }

    /** Opens the write-off dialog for the shown article. */
    void openWriteOffDialog() {
        // The id is read once here, so the reload after the write-off targets the article that was
        // shown at click time. The card title serves as the article name, and no lot, location,
        // reason or quantity is preset.
        UUID articleId = view.cardArticleId;
        if (articleId == null) {
            view.showStatus("Първо избери артикул.", true);
            return;
        }
        openWriteOffDialog(articleId, view.cardTitle.getText(), null, null, null, null,
                () -> loadCard(articleId));
    }

    /**
     * Write-off of an article from a chosen batch (partida);
     * {@code preset} selects the reason automatically, {@code preselectedLotId} the batch.
     */
    void openWriteOffDialog(UUID articleId, String articleName,
            UUID preselectedLotId, UUID preselectedLocationId,
            WriteOffChoices.Choice preset, BigDecimal preselectedQty, Runnable afterwards) {
        // A preselected location wins; otherwise the location box's current value is used, or null
        // when nothing is picked there.
        UUID locationId = preselectedLocationId != null ? preselectedLocationId
                : (view.locationBox.getValue() == null ? null : view.locationBox.getValue().id());
        // With a preselected location the stock query is pinned to it, so the listed batches and
        // the location sent with the write-off refer to the same place.
        String stockPath = preselectedLocationId != null
                ? "?locationId=" + preselectedLocationId
                : view.locationParam(true);
        view.runAsync(() -> view.api.get("/api/inventory/articles/" + articleId + "/stock" + stockPath,
                        WarehouseDtos.StockLevel.class),
                stock -> {
                    // Only batches with a non-null, positive remainder are offered, and a null
                    // batch list counts as none. For example, remainders 5, 0 and null leave just
                    // the batch holding 5.
                    List<WarehouseDtos.Batch> batches = stock.activeBatches() == null
                            ? List.<WarehouseDtos.Batch>of()
                            : stock.activeBatches().stream()
                            .filter(v -> v.remainingQuantity() != null && v.remainingQuantity().signum() > 0)
                            .toList();
                    if (batches.isEmpty()) {
                        view.showStatus("Няма партида с наличност, от която да се бракува.", true);
                        return;
                    }
                    // A preselected lot that no longer has stock ends the call with a status
                    // message instead of quietly picking a different batch.
                    if (preselectedLotId != null
                            && batches.stream().noneMatch(v -> v.id().equals(preselectedLotId))) {
                        view.showStatus("Партидата вече няма наличност в обекта ти - обнови списъка.", true);
                        return;
                    }

                    Dialog<ButtonType> dialog = new Dialog<>();
                    dialog.setTitle("Брак");
                    dialog.setHeaderText("Брак на " + "\u201e" + articleName + "\u201c от партида");
                    if (view.getScene() != null) {
                        dialog.initOwner(view.getScene().getWindow());
                    }

                    ComboBox<WarehouseDtos.Batch> batchBox = new ComboBox<>(FXCollections.observableArrayList(batches));
                    // The converter is display only; fromString returns null because the box is
                    // not made editable here.
                    batchBox.setConverter(new StringConverter<>() {
                        @Override
                        public String toString(WarehouseDtos.Batch v) {
                            return v == null ? "" : WarehouseForms.nullToDash(v.batchNumber())
                                    + "  ·  остатък " + WarehouseForms.qty(v.remainingQuantity())
                                    + (v.expiryDate() == null ? ""
                                    : "  ·  годна до " + WarehouseView.DAY.format(v.expiryDate()))
                                    + (v.expiryDate() != null && v.expiryDate().isBefore(java.time.LocalDate.now())
                                    ? "  (ИЗТЕКЛА)" : "");
                        }

                        @Override
                        public WarehouseDtos.Batch fromString(String string) {
                            return null;
                        }
                    });
                    // The starting batch is the preselected lot when it is in the list, otherwise
                    // the first batch; with no preselected lot, equals(null) is false and the
                    // first batch is chosen. The list was checked to be non-empty above, so get(0)
                    // has an element to return.
                    WarehouseDtos.Batch initialBatch = batches.stream()
                            .filter(v -> v.id().equals(preselectedLotId))
                            .findFirst()
                            .orElse(batches.get(0));
                    batchBox.getSelectionModel().select(initialBatch);
                    batchBox.setPrefWidth(380);

                    TextField qtyField = new TextField();
                    qtyField.setPromptText("количество");
                    qtyField.setMaxWidth(140);
                    // A preset quantity is filled in only when the starting batch is the
                    // preselected lot, and it is capped at that batch's remainder: a preset of 12
                    // against a remainder of 8 fills in 8.
                    if (preselectedQty != null && initialBatch.id().equals(preselectedLotId)) {
                        qtyField.setText(WarehouseForms.qty(preselectedQty.min(initialBatch.remainingQuantity())));
                    }

                    ComboBox<WriteOffChoices.Choice> reasonBox = new ComboBox<>(
                            FXCollections.observableArrayList(WriteOffChoices.CATEGORIES));
                    // A preset reason wins; otherwise WriteOffChoices picks one from the starting
                    // batch's expiry date and today.
                    reasonBox.setValue(preset != null ? preset
                            : WriteOffChoices.preselected(initialBatch.expiryDate(), java.time.LocalDate.now()));
                    ComboBox<WriteOffChoices.Disposal> disposalBox = new ComboBox<>(
                            FXCollections.observableArrayList(WriteOffChoices.DISPOSALS));
                    // The disposal method starts at the first entry of the list.
                    disposalBox.getSelectionModel().select(0);
                    reasonBox.setPrefWidth(380);
                    disposalBox.setPrefWidth(380);

                    Label hint = new Label();
                    hint.getStyleClass().add("text-muted");
                    hint.setWrapText(true);
                    hint.setMaxWidth(380);
                    // rehint recomputes the hint from the current reason, the disposal method and
                    // the chosen batch's expiry. Each of the three listeners below calls it, and
                    // it also runs once before the dialog opens.
                    Runnable rehint = () -> hint.setText(WriteOffChoices.hint(
                            reasonBox.getValue(), disposalBox.getValue(),
                            batchBox.getValue() == null ? null : batchBox.getValue().expiryDate()));
                    // Picking an expired batch switches the reason to expired.
                    batchBox.valueProperty().addListener((o, old, v) -> {
                        // Picking an expired batch forces the reason, but picking a fresh batch
                        // afterwards leaves whatever reason is already set.
                        if (v != null && v.expiryDate() != null
                                && v.expiryDate().isBefore(java.time.LocalDate.now())) {
                            reasonBox.setValue(WriteOffChoices.EXPIRED);
                        }
                        rehint.run();
                    });
                    reasonBox.valueProperty().addListener((o, old, v) -> rehint.run());
                    disposalBox.valueProperty().addListener((o, old, v) -> rehint.run());
                    rehint.run();

                    TextField protocolField = new TextField();
                    protocolField.setPromptText("по избор - напр. № на протокола за брак");
                    TextField noteField = new TextField();
                    noteField.setPromptText("по избор");

                    // Rows 0 to 6 pair labels with inputs; the hint sits under the inputs in
                    // column 1, and the error label spans both columns in row 7.
                    GridPane form = new GridPane();
                    form.setHgap(10);
                    form.setVgap(8);
                    form.addRow(0, new Label("Партида:"), batchBox);
                    form.addRow(1, new Label("Количество:"), qtyField);
                    form.addRow(2, new Label("Причина:"), reasonBox);
                    form.addRow(3, new Label("Начин на унищожаване:"), disposalBox);
                    form.add(hint, 1, 4);
                    form.addRow(5, new Label("Протокол:"), protocolField);
                    form.addRow(6, new Label("Бележка:"), noteField);
                    Label errorLabel = new Label();
                    errorLabel.setStyle("-fx-text-fill: #c0392b;");
                    form.add(errorLabel, 0, 7, 2, 1);

                    dialog.getDialogPane().setContent(form);
                    ButtonType writeOffType = new ButtonType("Бракувай", ButtonBar.ButtonData.OK_DONE);
                    dialog.getDialogPane().getButtonTypes().addAll(writeOffType,
                            new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE));
                    Button okButton = (Button) dialog.getDialogPane().lookupButton(writeOffType);
                    okButton.getStyleClass().add("danger");
                    // The filter validates before the dialog can close, and consuming the event
                    // keeps the dialog open with the message shown. Checks run in this order: a
                    // batch is chosen, then a positive number is entered, then the number is not
                    // above the remainder. With a remainder of 3, entering 4 reports that only 3
                    // are left, while 0 or unparsable text asks for a positive number.
                    okButton.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
                        BigDecimal quantity = WarehouseForms.parse(qtyField.getText());
                        WarehouseDtos.Batch chosen = batchBox.getValue();
                        String problem = chosen == null ? "Избери партида."
                                : (quantity == null || quantity.signum() <= 0)
                                ? "Въведи количество (положително число)."
                                : quantity.compareTo(chosen.remainingQuantity()) > 0
                                ? "Партидата има само " + WarehouseForms.qty(chosen.remainingQuantity()) + "." : null;
                        if (problem != null) {
                            errorLabel.setText(problem);
                            event.consume();
                        }
                    });
                    // Focus is requested on a later pulse so that it lands once the dialog is
                    // showing.
                    Platform.runLater(qtyField::requestFocus);

                    // Cancel or closing the window gives something other than the write-off button
                    // type, and then nothing is sent.
                    if (dialog.showAndWait().orElse(null) != writeOffType) {
                        return;
                    }
                    // The values are read again after the dialog closes; the filter has already
                    // ensured a batch and a valid quantity. DAMAGED and OTHER are used only if the
                    // reason or disposal box is empty.
                    WarehouseDtos.Batch chosen = batchBox.getValue();
                    BigDecimal quantity = WarehouseForms.parse(qtyField.getText());
                    WriteOffChoices.Choice choice = reasonBox.getValue() == null
                            ? WriteOffChoices.DAMAGED : reasonBox.getValue();
                    String disposal = disposalBox.getValue() == null
                            ? "OTHER" : disposalBox.getValue().code();
                    // The request carries both the choice's legacy reason and its code. A blank
                    // note or protocol is sent as null, and the location may be null.
                    TraceabilityDtos.WriteOffRequest payload = new TraceabilityDtos.WriteOffRequest(
                            articleId, chosen.id(), quantity,
                            choice.legacyReason(), WarehouseForms.blankToNull(noteField.getText()),
                            locationId, WarehouseForms.blankToNull(protocolField.getText()),
                            disposal, choice.code());
                    view.runAsync(() -> view.api.post("/api/inventory/write-offs", payload, Void.class),
                            done -> {
                                // The disposal text is lowercased with Locale.ROOT so the result
                                // does not depend on the default locale. afterwards runs only from
                                // this success callback.
                                view.showStatus("Бракувани " + WarehouseForms.qty(quantity)
                                        + " от партида " + WarehouseForms.nullToDash(chosen.batchNumber())
                                        + " (" + choice.label() + ", "
                                        + String.valueOf(disposalBox.getValue()).toLowerCase(java.util.Locale.ROOT)
                                        + ").", false);
                                afterwards.run();
                            });
                });
    }

    /**
     * Sends the minimum/maximum for the shown article.
     */
    void saveStockSettings() {
        // With no article shown, nothing is saved and no message appears.
        if (view.cardArticleId == null) {
            return;
        }
        BigDecimal min = WarehouseForms.parse(view.minField.getText());
        BigDecimal max = WarehouseForms.parse(view.maxField.getText());
        // A blank field passes with a null value in the request, but non-blank text that does not
        // parse stops the save with a status message.
        if ((min == null && !view.minField.getText().isBlank())
                || (max == null && !view.maxField.getText().isBlank())) {
            view.showStatus("Минимум и максимум трябва да са числа.", true);
            return;
        }
        // The id is captured so the reply can be checked against whatever article the card shows
        // by the time it arrives.
        UUID id = view.cardArticleId;
        view.runAsync(() -> view.api.put("/api/inventory/articles/" + id + "/stock-settings",
                        new UpdateArticleStockSettingsRequest(min, max), ArticleStockSettingsResponse.class),
                s -> {
                    view.showStatus("Минимум/максимум записани.", false);
                    // The success message is shown in every case, but the fields change only if
                    // the card still shows this article and the loaded settings belong to it.
                    if (!id.equals(view.cardArticleId) || !id.equals(view.stockSettingsArticle)) {
                        return;
                    }
                    // The confirmed values become the new loaded texts before each field is
                    // reconciled through fieldAfterSave.
                    view.loadedMin = WarehouseForms.qty(s.shownMin());
                    view.loadedMax = WarehouseForms.qty(s.shownMax());
                    AutoMinimumNote.show(view.minMaxAutoBadge, s);
                    view.minField.setText(fieldAfterSave(view.minField.getText(), min, view.loadedMin));
                    view.maxField.setText(fieldAfterSave(view.maxField.getText(), max, view.loadedMax));
                });
    }

    /**
     * What to put in a number box after saving it: the confirmed value when
     * what is shown is still what was sent, and what the operator typed while
     * the save ran otherwise.
     */
    static String fieldAfterSave(String shown, BigDecimal sent, String saved) {
        // The shown text is compared by number, not by string. If 10 was sent and the field still
        // reads 10 or 10.0, it is replaced by the saved text; if 12 was typed meanwhile, 12 stays.
        // If null was sent and the text still parses to null, the saved text replaces it.
        return sameNumber(WarehouseForms.parse(shown), sent) ? saved : shown;
    }

    /**
     * compareTo ignores scale, so 2.0 and 2.00 count as the same number, and null matches only
     * null.
     */
    static boolean sameNumber(BigDecimal a, BigDecimal b) {
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }

}
