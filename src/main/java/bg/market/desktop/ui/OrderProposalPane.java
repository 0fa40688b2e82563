/*
 * Shows one order proposal in detail and lets the user act on it. show() fills the header labels,
 * the warning and sent strips, the table, the totals row and the button states from a Proposal,
 * and it stores that proposal in current. Each action takes current into a local and calls
 * OrdersApi through Background.run. On success it re-renders the answer with show() only if the
 * same proposal is still on screen, then passes the answer to the onChanged or onSent listener. On
 * failure it shows the error and reloads the proposal from the server. Width and height listeners
 * switch a compact layout that shortens the warning strip and hides the min/max editor behind a
 * toggle.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.OrderPlanningDtos.Line;
import bg.market.desktop.dto.OrderPlanningDtos.LineQuantity;
import bg.market.desktop.dto.OrderPlanningDtos.Proposal;
import bg.market.desktop.dto.OrderPlanningDtos.SendResult;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * One order proposal in detail: its lines, the stock check, and the actions on it
 * (add an article, recalculate, dismiss or reopen, send, print).
 */
final class OrderProposalPane extends VBox {

    /**
     * Inline text colours: RED for negative-stock and overdue notes and for a differing system
     * stock, AMBER for other line notes, MUTED for the checked-by caption.
     */
    private static final String RED = "#c0392b";
    private static final String AMBER = "#9a5b00";
    private static final String MUTED = "#6b7280";
    /**
     * Background for quantity fields of lines marked as edited by hand.
     */
    private static final String EDITED_FILL = "#E5E7EB";
    /**
     * Base inline style of every quantity field. It ends with a space so further declarations can
     * be appended. When QuantityCell appends a background for edited lines, the later declaration
     * overrides the white one here.
     */
    private static final String FIELD = "-fx-font-size: 13px; -fx-padding: 2 6 2 6; -fx-background-color: white; -fx-border-color: #C9D1DB; -fx-border-radius: 4; -fx-background-radius: 4; ";
    /**
     * Right alignment that text() gives any column that has no style of its own yet;
     * package-visible so other code can reuse it.
     */
    static final String RIGHT = "-fx-alignment: CENTER-RIGHT;";

    /** Below this table width the confidence and min/max columns hide. */
    static final double NARROW_TABLE = 760;

    /** Below this pane width the layout goes compact. */
    static final double COMPACT_WIDTH = 860;

    /** Below this pane height the layout goes compact as well. */
    static final double COMPACT_HEIGHT = 500;

    /**
     * All server calls go through api and all user feedback goes through banner. today supplies
     * the current date so show() can word delivery and timestamp days relative to it.
     */
    private final OrdersApi api;
    private final StatusBanner banner;
    private final Supplier<LocalDate> today;
    /**
     * The system zone, used with OrdersText.when to render server timestamps as local times.
     */
    private final ZoneId zone = ZoneId.systemDefault();

    private final Label title = new Label();
    private final Label details = new Label();
    private final Label negative = new Label();
    private final Label sentInfo = new Label();
    private final Label why = new Label();
    /**
     * The table is not added to the layout directly; the pane built by TotalsRow.under(table) in
     * the constructor holds it.
     */
    private final TableView<Line> table = new TableView<>();
    private final TotalsRow<Line> totals;
    /**
     * The article, stock and quantity columns carry the whole Line as their cell value, so their
     * cells can build multi-part graphics from several fields.
     */
    private final TableColumn<Line, Line> articleColumn = new TableColumn<>("Артикул");
    private final TableColumn<Line, Line> stockColumn = new TableColumn<>("Наличност");
    private final TableColumn<Line, String> minMaxColumn = new TableColumn<>("Мин/Макс");
    private final TableColumn<Line, String> onOrderColumn = new TableColumn<>("На път");
    private final TableColumn<Line, String> recommendedColumn = new TableColumn<>("Препоръка");
    private final TableColumn<Line, Line> quantityColumn = new TableColumn<>("Поръчай");
    private final TableColumn<Line, String> confidenceColumn = new TableColumn<>("Сиг.");
    private final TableColumn<Line, String> totalColumn = new TableColumn<>("Сума");

    private final CheckBox checked = new CheckBox("Проверих наличностите");
    private final Label checkedBy = new Label();
    private final Button add = new Button("+ Артикул");
    private final Button recalculate = new Button("Преизчисли");
    private final Button dismiss = new Button("Няма нужда");
    private final Button send = new Button("Изпрати");
    private final Button print = new Button("Печат");
    private final ToggleButton minMaxToggle = new ToggleButton("Мин./макс.");
    /** Editor for the article's manual minimum and maximum; null when no API was given. */
    private final MinMaxEditor minMax;

    /**
     * The proposal on screen; it is null until the first show(). Every action copies it into a
     * local before its server call, so the callback can tell whether the pane still shows the
     * proposal the call was made for.
     */
    private Proposal current;
    /** Guard: setting {@link CheckBox#setSelected} from {@link #show} must not send a request back. */
    private boolean rendering;
    /** True while the pane is below {@link #COMPACT_WIDTH} or {@link #COMPACT_HEIGHT}. */
    private boolean compact;
    /** Proposals already told of an opening this session - see {@link #tellOpened}. */
    private final java.util.Set<java.util.UUID> toldOpened = new java.util.HashSet<>();

    /**
     * Defaults are no-ops so callers never need a null check; passing null to onChanged(...) or
     * onSent(...) restores the no-op.
     */
    private java.util.function.Consumer<Proposal> onChanged = p -> {
    };
    /** Fired after a proposal is sent. */
    private java.util.function.Consumer<SendResult> onSent = r -> {
    };

    /** Print handler; when null, the proposal is opened as a PDF directly. */
    private java.util.function.Consumer<Proposal> onPrint;

    /** @param apiForMinMax nullable; without it there is no min/max editor */
    OrderProposalPane(OrdersApi api, ApiClient apiForMinMax, StatusBanner banner,
                      Supplier<LocalDate> today) {
        // Six pixels of vertical spacing between the stacked children.
        super(6);
        this.api = api;
        this.banner = banner;
        this.today = today;
        getStyleClass().add("order-proposal");
        setPadding(ListDetailSplit.DETAIL_PADDING);

        title.getStyleClass().add("detail-title");
        title.setWrapText(true);
        title.setMinHeight(Region.USE_PREF_SIZE);
        details.getStyleClass().add("text-muted");
        details.setWrapText(true);
        details.setMinHeight(Region.USE_PREF_SIZE);

        // Both strips start hidden and take no space while hidden, because managed follows
        // visible; show() and showNegativeStrip decide when they appear.
        for (Label strip : List.of(negative, sentInfo)) {
            strip.setWrapText(true);
            strip.setMinHeight(Region.USE_PREF_SIZE);
            strip.setMaxWidth(Double.MAX_VALUE);
            strip.managedProperty().bind(strip.visibleProperty());
            strip.setVisible(false);
        }
        negative.getStyleClass().add("banner-warn");
        sentInfo.getStyleClass().add("banner-ok");

        buildTable();
        totals = TotalsRow.under(table);
        // The totals pane is what goes into the layout and takes the spare height; the table sits
        // inside it.
        VBox tableBox = totals.pane();
        VBox.setVgrow(tableBox, Priority.ALWAYS);

        // Keeps a few table rows visible when the pane is short, instead of letting the other
        // children squeeze the table away.
        tableBox.setMinHeight(160);

        why.getStyleClass().add("text-muted");
        why.setWrapText(true);
        why.setMinHeight(Region.USE_PREF_SIZE);
        why.setMaxWidth(Double.MAX_VALUE);
        why.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        why.managedProperty().bind(why.visibleProperty());
        // Without a separate ApiClient there is no editor at all, so every later use of minMax
        // first checks for null. Editor messages are routed to banner.show.
        minMax = apiForMinMax == null ? null : new MinMaxEditor(apiForMinMax, banner::show);
        if (minMax != null) {
            minMax.managedProperty().bind(minMax.visibleProperty());
        }
        // The toggle is shown only in compact mode, where the editor is hidden until asked for.
        minMaxToggle.setTooltip(new Tooltip(
                "Ръчният минимум и максимум на артикула, до препоръката на модула."));
        minMaxToggle.setMinWidth(Region.USE_PREF_SIZE);
        minMaxToggle.managedProperty().bind(minMaxToggle.visibleProperty());
        minMaxToggle.setVisible(false);
        // Selecting or clearing the toggle re-runs applyCompact, which is what actually shows or
        // hides the editor.
        minMaxToggle.selectedProperty().addListener((obs, was, now) -> applyCompact());

        // Only a user action should reach tick(). While show() is updating the checkbox the
        // rendering flag is set and the event is ignored.
        checked.setOnAction(e -> {
            if (!rendering) {
                tick(checked.isSelected());
            }
        });
        checked.setMinWidth(Region.USE_PREF_SIZE);
        checkedBy.setStyle("-fx-font-size: 11px; -fx-text-fill: " + MUTED + ";");
        checkedBy.managedProperty().bind(checkedBy.visibleProperty());
        // The checkbox stacked above its small "checked by" caption.
        VBox tick = new VBox(1, checked, checkedBy);
        tick.setAlignment(Pos.CENTER_LEFT);

        send.getStyleClass().add("accent");
        print.getStyleClass().add("accent");
        // Buttons keep their full text instead of being ellipsized.
        for (Button button : List.of(add, recalculate, dismiss, send, print)) {
            button.setMinWidth(Region.USE_PREF_SIZE);
        }
        add.setOnAction(e -> addArticle());
        recalculate.setOnAction(e -> recalculate());
        dismiss.setOnAction(e -> dismissOrReopen());
        send.setOnAction(e -> send());
        print.setOnAction(e -> print());
        add.setTooltip(new Tooltip("Добави артикул, който не е в заявката - по име или баркод."));
        recalculate.setTooltip(new Tooltip(
                "Смята заявката наново с наличностите сега. Редовете, променени на ръка, остават."));
        // The send button is not shown in this pane.
        send.setVisible(false);
        send.setManaged(false);

        // The action row: add, recalculate, dismiss, the hidden send and print on the right; the
        // stock-check tick and the compact-only min/max toggle on the left.
        HBox buttons = new HBox(6, add, recalculate, dismiss, send, print);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        HBox left = new HBox(10, tick, minMaxToggle);
        left.setAlignment(Pos.CENTER_LEFT);
        BorderPane actions = new BorderPane();
        actions.setLeft(left);
        actions.setRight(buttons);
        BorderPane.setAlignment(left, Pos.CENTER_LEFT);
        // Top-to-bottom order: header, details, the two strips, the table with totals, the
        // explanation line, the optional editor, and the action row last.
        getChildren().setAll(title, details, negative, sentInfo,
                tableBox, why);
        if (minMax != null) {
            getChildren().add(minMax);
        }
        getChildren().add(actions);

        // Compact mode depends on both width and height.
        widthProperty().addListener((obs, old, now) -> applyCompact());
        heightProperty().addListener((obs, old, now) -> applyCompact());
    }

    /**
     * Compact when either dimension is below its limit; a size of zero (not laid out yet)
     * does not count.
     */
    static boolean compactFor(double width, double height) {
        // Example: width 700 and height 900 is compact because 700 < 860. Width 0 and height 400
        // is compact through the height alone. Width 0 and height 0 is not compact, since neither
        // size counts before layout.
        return (width > 0 && width < COMPACT_WIDTH) || (height > 0 && height < COMPACT_HEIGHT);
    }

    /**
     * Re-evaluated on every width or height change. The explanation wrapping and the negative
     * strip text change only when the compact state flips. The toggle and editor visibility are
     * reapplied every time, because the toggle selection can change without the compact state
     * changing.
     */
    private void applyCompact() {
        boolean now = compactFor(getWidth(), getHeight());
        if (now != compact) {
            compact = now;
            // In compact mode the explanation stays on one line.
            why.setWrapText(!compact);
            why.setMinHeight(compact ? javafx.scene.layout.Region.USE_COMPUTED_SIZE
                    : javafx.scene.layout.Region.USE_PREF_SIZE);
            // Before the first show() there is no proposal, so the strip text cannot be rebuilt
            // yet.
            if (current != null) {
                showNegativeStrip(current);
            }
        }
        minMaxToggle.setVisible(compact && minMax != null);
        if (minMax != null) {
            // In wide mode the editor is always visible. In compact mode it is visible only while
            // the toggle is selected.
            minMax.setVisible(!compact || minMaxToggle.isSelected());
        }
    }

    /**
     * The listener receives every proposal the server returns after an action, an opening notice
     * or a reload.
     */
    void onChanged(java.util.function.Consumer<Proposal> listener) {
        onChanged = listener == null ? p -> {
        } : listener;
    }

    void onSent(java.util.function.Consumer<SendResult> listener) {
        onSent = listener == null ? r -> {
        } : listener;
    }

    /**
     * Null is kept as null here, unlike the other listeners; print() then falls back to opening a
     * PDF itself.
     */
    void onPrint(java.util.function.Consumer<Proposal> listener) {
        onPrint = listener;
    }

    /**
     * Printing needs a proposal with at least one line to order. Otherwise only a warning is shown
     * and no document is built.
     */
    private void print() {
        Proposal proposal = current;
        if (proposal == null || OrdersText.linesToOrder(proposal) == 0) {
            banner.warn("Няма редове с количество - няма какво да се отпечата.");
            return;
        }
        if (onPrint != null) {
            onPrint.accept(proposal);
        } else {
            // Without a handler, the document is built through OrdersPrint and opened at once,
            // with problems reported through the banner.
            OrdersPrint.open(OrdersPrint.proposal(proposal, null), "zayavka", banner);
        }
    }

    Proposal current() {
        return current;
    }

    private void buildTable() {
        table.setPlaceholder(new Label(
                "Няма нужда от поръчка - наличностите стигат до следващата доставка.\n"
                        + "„+ Артикул“ добавя ред на ръка."));
        // With this policy the columns share the table's width: preferred widths act as
        // proportions and minimum widths as floors.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        articleColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        articleColumn.setCellFactory(c -> new javafx.scene.control.TableCell<>() {
            @Override protected void updateItem(Line line, boolean empty) {
                super.updateItem(line, empty);
                setText(null);
                // Cells are reused while scrolling, so an empty cell must drop the graphic and
                // tooltip of the line it showed before.
                if (empty || line == null) {
                    setGraphic(null);
                    setTooltip(null);
                    return;
                }
                Text name = new Text(line.articleName());
                // The wrapping width follows the column width less 18 pixels, so long names wrap
                // inside the cell as the column is resized.
                name.wrappingWidthProperty().bind(articleColumn.widthProperty().subtract(18));
                VBox box = new VBox(0, name);
                if (line.negativeStock()) {
                    box.getChildren().add(note("препоръчително – провери наличността", RED));
                }
                String other = OrdersText.lineNote(line);
                if (other != null) {
                    // A note is red when the line has an overdue quantity and amber otherwise.
                    box.getChildren().add(note(other, line.overdueQuantity() != null ? RED : AMBER));
                }
                // With no notes the bare name is shown rather than a box holding a single child.
                setGraphic(box.getChildren().size() == 1 ? name : box);
                setTooltip(line.explanation() == null ? null : new Tooltip(line.explanation()));
            }
        });
        articleColumn.setPrefWidth(230);
        articleColumn.setMinWidth(150);
        stockColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        stockColumn.setCellFactory(c -> new javafx.scene.control.TableCell<>() {
            @Override protected void updateItem(Line line, boolean empty) {
                super.updateItem(line, empty);
                setText(null);
                if (empty || line == null) {
                    setGraphic(null);
                    return;
                }
                Label value = new Label(OrdersText.stock(line));
                // A non-null systemStock means there is a second figure to show. The main value
                // then turns bold red, with that figure in small red text beneath it.
                String system = OrdersText.systemStock(line);
                if (system == null) {
                    setGraphic(value);
                } else {
                    value.setStyle("-fx-text-fill: " + RED + "; -fx-font-weight: bold;");
                    Label under = new Label(system);
                    under.setStyle("-fx-font-size: 10.5px; -fx-text-fill: " + RED + ";");
                    VBox box = new VBox(0, value, under);
                    box.setAlignment(Pos.CENTER_RIGHT);
                    setGraphic(box);
                }
                setAlignment(Pos.CENTER_RIGHT);
            }
        });
        stockColumn.setStyle(RIGHT);
        stockColumn.setPrefWidth(106);
        stockColumn.setMinWidth(104);

        // text() installs the string value, the widths and the default right alignment; this
        // column is also not sortable.
        text(minMaxColumn, OrdersText::minMax, 96, 94);
        minMaxColumn.setSortable(false);

        // A null or zero quantity on order shows as blank, so only real quantities appear.
        text(onOrderColumn, l -> l.onOrder() == null || l.onOrder().signum() == 0
                ? "" : OrdersText.qty(l.onOrder()), 72, 70);

        text(recommendedColumn, OrdersText::recommended, 108, 106);

        quantityColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        quantityColumn.setCellFactory(c -> new QuantityCell());
        quantityColumn.setStyle(RIGHT);
        quantityColumn.setPrefWidth(90);
        quantityColumn.setMinWidth(88);
        quantityColumn.setSortable(false);

        text(confidenceColumn, l -> OrdersText.confidence(l.confidence()), 58, 56);
        // text() has already given this column the right alignment, because it had no style then;
        // centring is set afterwards and replaces it.
        confidenceColumn.setStyle("-fx-alignment: CENTER;");

        text(totalColumn, l -> OrdersText.money(l.lineTotal()), 86, 84);

        // The recommended amount stays visible next to the quantity to order.
        table.getColumns().setAll(List.of(articleColumn, stockColumn, minMaxColumn, onOrderColumn,
                recommendedColumn, quantityColumn, confidenceColumn, totalColumn));
        // All columns but the article one are resizable.
        for (TableColumn<Line, ?> column : table.getColumns()) {
            if (column != articleColumn) {
                column.setResizable(true);
            }
        }
        // The header text becomes a Label graphic so that the header can carry the tooltip
        // explaining the dot levels.
        tip(confidenceColumn,
                "●●● шест седмици и повече собствени продажби · ●●○ две седмици и повече · "
                        + "●○○ нов или рядък артикул");
        // Selecting a row fills the explanation line and the min/max editor through showLine.
        table.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, line) -> showLine(line));
        // Example: a table 700 wide hides the confidence and min/max columns; at 760 or more both
        // are shown. This runs only when the table width changes.
        table.widthProperty().addListener((obs, old, width) -> {
            boolean wide = width.doubleValue() >= NARROW_TABLE;
            confidenceColumn.setVisible(wide);
            minMaxColumn.setVisible(wide);
        });
    }

    /**
     * A small coloured note under the article name that wraps with the article column, like the
     * name itself.
     */
    private javafx.scene.text.Text note(String text, String color) {
        javafx.scene.text.Text note = new javafx.scene.text.Text(text);
        note.setStyle("-fx-font-size: 11px; -fx-fill: " + color + ";");
        note.wrappingWidthProperty().bind(articleColumn.widthProperty().subtract(18));
        return note;
    }

    /**
     * Reads the column's current text and then clears it, so it must run once, after the text is
     * set.
     */
    private static <T> void tip(TableColumn<Line, T> column, String text) {
        Label header = new Label(column.getText());
        header.setTooltip(new Tooltip(text));
        column.setText(null);
        column.setGraphic(header);
    }

    /**
     * The function is applied to each row's Line when its cell value is needed. Right alignment is
     * added only when no style is set yet, so a style set after this call wins.
     */
    private static void text(TableColumn<Line, String> column,
                             java.util.function.Function<Line, String> value,
                             double width, double min) {
        column.setCellValueFactory(c -> new ReadOnlyStringWrapper(value.apply(c.getValue())));
        column.setPrefWidth(width);
        column.setMinWidth(min);
        if (column.getStyle() == null || column.getStyle().isBlank()) {
            column.setStyle(RIGHT);
        }
    }

    /**
     * Inline quantity editor; a changed, valid value is saved on Enter or when the field
     * loses focus.
     */
    private final class QuantityCell extends javafx.scene.control.TableCell<Line, Line> {

        /**
         * One text field per cell. It is reused for whichever line updateItem hands to this cell.
         */
        private final TextField field = new TextField();
        private Line line;
        /** The last value saved from this cell, so the same value is not sent twice. */
        private BigDecimal sent;

        /**
         * Both Enter and loss of focus call commit(). The equality and sent checks there stop the
         * second call from saving the same value again.
         */
        QuantityCell() {
            field.setPrefColumnCount(4);
            field.setAlignment(Pos.CENTER_RIGHT);
            field.setOnAction(e -> commit());
            field.focusedProperty().addListener((obs, was, focused) -> {
                if (!focused) {
                    commit();
                }
            });
            setAlignment(Pos.CENTER_RIGHT);
        }

        @Override
        protected void updateItem(Line item, boolean empty) {
            super.updateItem(item, empty);
            // sent is reset on every update, so a cell reused for another line, or for a refreshed
            // copy of the same line, can save again.
            line = empty ? null : item;
            sent = null;
            setText(null);
            if (line == null) {
                setGraphic(null);
                return;
            }
            field.setText(OrdersText.qty(line.quantity()));
            // The field is read-only when there is no proposal or the proposal is closed; commit()
            // checks the same condition.
            field.setDisable(current == null || current.closed());
            // Lines marked as edited get the grey fill and italics appended to the base field
            // style.
            field.setStyle(line.edited() ? FIELD + "-fx-background-color: " + EDITED_FILL + "; -fx-font-style: italic;" : FIELD);
            field.setTooltip(new Tooltip(line.edited()
                    ? "Променено на ръка - преизчисляването не го пипа."
                    : "Препоръката на модула."));
            setGraphic(field);
        }

        /**
         * The value is saved only if it is a number of 0 or more, differs from the line's quantity
         * and differs from the last value this cell sent. An invalid entry restores the line's
         * quantity and shows an error.
         */
        private void commit() {
            if (line == null || current == null || current.closed()) {
                return;
            }
            // Example: "-2" parses to a negative value, so the field is reset and an error shown.
            // "12" on a line whose quantity is 12 returns without a request. "15" goes on to save.
            BigDecimal typed = MinMaxEditor.parse(field.getText());
            if (typed == null || typed.signum() < 0) {
                field.setText(OrdersText.qty(line.quantity()));
                banner.error("Количеството трябва да е число, 0 или повече.");
                return;
            }
            if (line.quantity() != null && typed.compareTo(line.quantity()) == 0) {
                return;
            }
            // Example: Enter saves 5 and records it in sent. The focus loss that follows also
            // reads 5 and stops here, before show() has replaced the line.
            if (sent != null && typed.compareTo(sent) == 0) {
                return;
            }
            // sent is recorded before the request starts, so a repeat commit during the call is
            // already filtered out.
            sent = typed;
            save(List.of(new LineQuantity(line.articleId(), typed)),
                    "Количеството на „" + line.articleName() + "“ е записано: "
                            + OrdersText.qty(typed) + ".");
        }
    }

    /** Shows one proposal, keeping the selected line if it is still there. */
    void show(Proposal proposal) {
        // The selected article is captured before the table items are replaced, since replacing
        // them loses the selection.
        UUID selected = table.getSelectionModel().getSelectedItem() == null
                ? null : table.getSelectionModel().getSelectedItem().articleId();
        this.current = proposal;
        // rendering stays true for the whole render and is cleared in finally, so an exception
        // while formatting cannot leave the checkbox muted.
        this.rendering = true;
        try {
            LocalDate now = today.get();
            title.setText(proposal.supplierName()
                    + "   ·   доставка " + OrdersText.dayFrom(proposal.deliveryDate(), now));

            StringBuilder about = new StringBuilder();
            String late = OrdersText.lateNote(proposal);
            if (late != null) {
                about.append(late).append(" ");
            }
            // Proposals of kind AD_HOC get an "outside the schedule" marker before the status
            // label.
            if ("AD_HOC".equals(proposal.kind())) {
                about.append("Извън график · ");
            }
            about.append(proposal.statusLabel());
            if (proposal.preparedAt() != null) {
                about.append(" ").append(OrdersText.when(proposal.preparedAt(), now, zone));
                if (proposal.preparedBy() != null) {
                    about.append(" от ").append(proposal.preparedBy());
                }
            }
            about.append(" · стига до следващата доставка ")
                    .append(OrdersText.day(proposal.nextDeliveryDate()));
            // The pending holiday question is mentioned only while the proposal is open.
            if (proposal.holidayQuestion() != null && !proposal.closed()) {
                about.append(" · ").append(OrdersText.holidayWaiting(proposal.holidayQuestion()));
            }
            // Example: a service level of 0.95 becomes 95 after movePointRight(2), and is shown as
            // 95 followed by the percent wording.
            if (proposal.serviceLevel() != null) {
                // The service level is a fraction; it is shown as a percent.
                about.append(" · ")
                        .append(OrdersText.qty(proposal.serviceLevel().movePointRight(2)))
                        .append("% сигурност");
            }
            details.setText(about.toString());
            // A late, open proposal gets amber details text; otherwise the style is cleared.
            details.setStyle(late != null && !proposal.closed() ? "-fx-text-fill: #9a5b00;" : "");
            // The tooltip chooses between three texts: the proposal is still recalculated by
            // itself, it is closed (its status label is shown), or only "recalculate" will refresh
            // it now.
            details.setTooltip(new Tooltip(OrdersText.refreshedByItself(proposal)
                    ? "Докато никой не я отвори, касата, която подготвя заявките, я смята наново "
                    + "с наличностите на деня."
                    : proposal.closed() ? proposal.statusLabel()
                    : "Касата, която подготвя заявките, вече не я смята сама - „Преизчисли“ я смята "
                    + "с наличностите сега."));

            showNegativeStrip(proposal);
            // The confirmation strip appears only for status SENT, with sender and time when the
            // server supplied them.
            if ("SENT".equals(proposal.status())) {
                sentInfo.setText("✓ Изпратена"
                        + (proposal.sentBy() == null ? "" : " от " + proposal.sentBy())
                        + (proposal.sentAt() == null ? ""
                        : " в " + OrdersText.when(proposal.sentAt(), now, zone))
                        + " - заявката към доставчика е в Операции → Склад → Заявки"
                        + " (PDF и CSV са там).");
                sentInfo.setVisible(true);
            } else {
                sentInfo.setVisible(false);
            }

            // Missing lines are treated as an empty list, which makes the table show its
            // placeholder.
            List<Line> lines = proposal.lines() == null ? List.of() : proposal.lines();
            table.getItems().setAll(lines);
            // The on-order column shows only when some line has a quantity on order.
            onOrderColumn.setVisible(lines.stream().anyMatch(l ->
                    l.onOrder() != null && l.onOrder().signum() > 0));
            // The totals row shows the count of lines to order under the article column and the
            // proposal total under the sum column.
            totals.set(articleColumn, OrdersText.lines(OrdersText.linesToOrder(proposal))
                    + " за поръчка");
            totals.set(totalColumn, OrdersText.money(proposal.total()));

            // This is the programmatic update the rendering guard protects.
            checked.setSelected(proposal.stockCheckedAt() != null);
            checked.setDisable(proposal.closed());
            // Shown only when it is relevant: a proposal with nothing negative needs no tick.
            checked.setVisible(proposal.negativeCount() > 0 || proposal.stockCheckedAt() != null);
            // managed is set by hand here because, unlike the strips, the checkbox has no
            // managed-to-visible binding.
            checked.setManaged(checked.isVisible());
            checkedBy.setText(proposal.stockCheckedAt() == null ? ""
                    : "отметнато от " + proposal.stockCheckedBy()
                    + " в " + OrdersText.when(proposal.stockCheckedAt(), now, zone));
            // The caption appears only once a tick time exists; stockCheckedBy is shown as sent by
            // the server.
            checkedBy.setVisible(proposal.stockCheckedAt() != null);

            boolean closed = proposal.closed();
            add.setDisable(closed);
            recalculate.setDisable(closed);
            dismiss.setText("DISMISSED".equals(proposal.status()) ? "Върни" : "Няма нужда");
            // The same button dismisses or reopens depending on status. It is disabled for a sent
            // proposal and when newerState() reports true.
            dismiss.setDisable("SENT".equals(proposal.status()) || proposal.newerState());

            // sendBlocked returns the reason sending is blocked, or null; that reason becomes the
            // tooltip.
            String blocked = OrdersText.sendBlocked(proposal);
            send.setDisable(blocked != null);
            send.setTooltip(new Tooltip(blocked != null ? blocked
                    : "Прави заявка към доставчика и я изпраща - после е в Склад → Заявки."));
            // A dismissed or empty proposal cannot be printed; the tooltip says why.
            boolean nothing = OrdersText.linesToOrder(proposal) == 0;
            boolean dismissed = "DISMISSED".equals(proposal.status());
            print.setDisable(nothing || dismissed);
            print.setTooltip(new Tooltip(dismissed
                    ? "Заявката е с „Няма нужда“ - върни я, за да се отпечата."
                    : nothing ? "Няма редове с количество - няма какво да се отпечата."
                    : "Заявката на A4 (PDF за печат) - не се изпраща и не прави поръчка в Склад → Заявки."));

            // Keep the previously selected line selected across the refresh.
            Line keep = selected == null ? null : lines.stream()
                    .filter(l -> l.articleId().equals(selected)).findFirst().orElse(null);
            // Selecting the kept line fires the selection listener, which calls showLine. When
            // nothing is kept, showLine(null) is called explicitly, because clearing an already
            // empty selection fires no change.
            if (keep != null) {
                table.getSelectionModel().select(keep);
            } else {
                table.getSelectionModel().clearSelection();
                showLine(null);
            }
        } finally {
            rendering = false;
        }
        // Runs after rendering is reset and outside the try, so a server answer here is handled
        // like any other update.
        tellOpened(proposal);
    }

    /**
     * Called from show() and from applyCompact(). Compact mode uses the short text, but the
     * tooltip always holds the full one. The strip hides when there is no warning or the proposal
     * is closed.
     */
    private void showNegativeStrip(Proposal proposal) {
        String warn = compact ? OrdersText.negativeBannerShort(proposal.negativeCount())
                : OrdersText.negativeBanner(proposal.negativeCount());
        negative.setText(warn == null ? "" : "⚠ " + warn);
        negative.setTooltip(warn == null ? null
                : new Tooltip(OrdersText.negativeBanner(proposal.negativeCount())));
        // Closed proposals don't show the warning strip.
        negative.setVisible(warn != null && !proposal.closed());
    }

    /** Tells the server, once per session, that an open proposal was viewed. */
    private void tellOpened(Proposal proposal) {
        // The notice is skipped for a missing or closed proposal, or one with openedAt already
        // set. toldOpened.add returns false for an id already told this session, which also skips
        // it.
        if (proposal == null || proposal.closed() || proposal.openedAt() != null
                || !toldOpened.add(proposal.id())) {
            return;
        }
        // On success current is replaced and the listener notified, but nothing is re-rendered.
        // The answer is used only if the same id and revision are still current. On error the id
        // is removed from toldOpened, so the next show() of that proposal tries again.
        Background.run(() -> api.opened(proposal.id()), opened -> {
            // Adopt the answer only while the same revision of this proposal is shown.
            if (current != null && opened != null && current.id().equals(opened.id())
                    && current.revision() == opened.revision()) {
                current = opened;
                onChanged.accept(opened);
            }
        }, error -> toldOpened.remove(proposal.id()));
    }

    /**
     * Fills the explanation line and the min/max editor for the selected line. With no selection
     * it clears them.
     */
    private void showLine(Line line) {
        if (line == null) {
            // Nothing selected: the min/max editor is cleared and the hint shows only without it.
            why.setText("Избери ред, за да видиш защо е такова количеството.");
            // The hint is shown only when there is no editor; with an editor the empty editor
            // stands in its place.
            why.setVisible(minMax == null);
            if (minMax != null) {
                minMax.clear();
            }
            return;
        }
        why.setVisible(true);
        // A line without an explanation is described as added by hand. The confidence wording is
        // appended when the line has a confidence value.
        why.setText("Защо: " + (line.explanation() == null
                ? "добавен на ръка." : line.explanation())
                + (line.confidence() == null ? "" : "  " + OrdersText.confidenceWords(line.confidence())));
        // The full text also goes into a tooltip, because in compact mode the label is cut to one
        // line with an ellipsis.
        Tooltip whole = new Tooltip(why.getText());
        whole.setWrapText(true);
        whole.setMaxWidth(520);
        why.setTooltip(whole);
        if (minMax != null) {
            // The editor loads this article and is handed the module's minimum and maximum for the
            // line as its recommendation.
            minMax.showArticle(line.articleId(), line.articleName());
            minMax.setRecommendation(line.minQty(), line.maxQty());
        }
    }

    /** Sends the changed lines with the shown revision and shows the server's result. */
    private void save(List<LineQuantity> lines, String done) {
        // The proposal is taken at click time. The callbacks compare against it, since current may
        // change before the server answers.
        Proposal proposal = current;
        if (proposal == null) {
            return;
        }
        Background.run(() -> api.updateLines(proposal.id(), proposal.revision(), lines),
                updated -> {
                    // The answer is re-rendered only if the user still views this proposal. The
                    // listener gets it either way, so other views can update.
                    if (showing(proposal)) {
                        show(updated);
                    }
                    onChanged.accept(updated);
                    // Compares the state before the edit with the server's answer to choose
                    // between the success message and the tick warning.
                    done(proposal, updated, done);
                },
                error -> failed(proposal, error));
    }

    /** Warns when the update cleared the stock-check tick, otherwise reports success. */
    private void done(Proposal before, Proposal after, String message) {
        // tickDropped compares the two states; the warning replaces the success message rather
        // than adding to it.
        if (OrdersText.tickDropped(before, after)) {
            banner.warn("Появи се нов ред с отрицателна наличност - отметката „Проверих наличностите“ "
                    + "е махната. Провери го и отметни пак.");
        } else {
            banner.ok(message);
        }
    }

    /**
     * Sends the new tick state with the shown revision; the server's answer is then rendered like
     * any other update.
     */
    private void tick(boolean value) {
        Proposal proposal = current;
        if (proposal == null) {
            return;
        }
        Background.run(() -> api.stockChecked(proposal.id(), proposal.revision(), value),
                updated -> {
                    if (showing(proposal)) {
                        show(updated);
                    }
                    onChanged.accept(updated);
                    banner.ok(value ? "Отметнато: наличностите са проверени."
                            : "Отметката „Проверих наличностите“ е махната.");
                },
                error -> failed(proposal, error));
    }

    private void recalculate() {
        Proposal proposal = current;
        if (proposal == null) {
            return;
        }
        // A progress message is shown first, before the request starts.
        banner.progress("Заявката се смята наново…");
        Background.run(() -> api.recalculate(proposal.id()),
                updated -> {
                    if (showing(proposal)) {
                        show(updated);
                    }
                    onChanged.accept(updated);
                    done(proposal, updated, "Заявката е сметната наново с наличностите сега.");
                },
                error -> failed(proposal, error));
    }

    private void dismissOrReopen() {
        Proposal proposal = current;
        if (proposal == null) {
            return;
        }
        // Whether to reopen or dismiss is decided from the status at click time, not when the
        // answer arrives.
        boolean reopen = "DISMISSED".equals(proposal.status());
        Background.run(() -> reopen ? api.reopen(proposal.id()) : api.dismiss(proposal.id()),
                updated -> {
                    if (showing(proposal)) {
                        show(updated);
                    }
                    onChanged.accept(updated);
                    banner.ok(reopen ? "Заявката е върната и сметната наново."
                            : "Отбелязано: няма нужда от заявка за тази доставка.");
                },
                error -> failed(proposal, error));
    }

    /**
     * Sending requires no blocking reason from sendBlocked and an explicit confirmation. The
     * server result holds the updated proposal and, possibly, a purchase order number.
     */
    private void send() {
        Proposal proposal = current;
        String blocked = OrdersText.sendBlocked(proposal);
        if (blocked != null) {
            banner.warn(blocked);
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Изпрати заявката");
        confirm.setHeaderText("Да се изпрати ли заявката към „" + proposal.supplierName() + "“?");
        confirm.setContentText(OrdersText.lines(OrdersText.linesToOrder(proposal))
                + ", " + OrdersText.money(proposal.total())
                + " - доставка " + OrdersText.fullDay(proposal.deliveryDate()) + ".");
        ButtonType yes = new ButtonType("Изпрати", ButtonBar.ButtonData.OK_DONE);
        confirm.getButtonTypes().setAll(yes, new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE));
        // When the pane is in a scene, the dialog is owned by its window.
        if (getScene() != null) {
            confirm.initOwner(getScene().getWindow());
        }
        // Any answer other than the send button, including closing the dialog, cancels without a
        // request.
        if (confirm.showAndWait().orElse(null) != yes) {
            return;
        }
        Background.run(() -> api.send(proposal.id()),
                result -> {
                    if (showing(proposal)) {
                        // The result carries the updated proposal, which is rendered if it is
                        // still on screen.
                        show(result.proposal());
                    }
                    // A send goes to the onSent listener instead of onChanged.
                    onSent.accept(result);
                    banner.ok("Заявка " + (result.purchaseOrderNumber() == null ? ""
                            : result.purchaseOrderNumber() + " ")
                            + "е изпратена към „" + proposal.supplierName()
                            + "“ - в Операции → Склад → Заявки.");
                },
                error -> failed(proposal, error));
    }

    /** Shows the error and reloads the proposal from the server. */
    private void failed(Proposal proposal, String error) {
        // After showing the error, the proposal is reloaded so the pane shows the server's current
        // state. A failing reload is ignored without a message.
        banner.error(error);
        Background.run(() -> api.proposal(proposal.id()), fresh -> {
            if (showing(proposal)) {
                show(fresh);
            }
            onChanged.accept(fresh);
        }, ignored -> {
        });
    }

    /** True while the pane still shows the given proposal. */
    private boolean showing(Proposal proposal) {
        // Only the id is compared, so a newer revision of the same proposal still counts as shown.
        return current != null && current.id().equals(proposal.id());
    }

    /**
     * Opens a dialog to search for an article and enter a quantity. On confirmation the article is
     * saved as one line through the same path as a quantity edit.
     */
    private void addArticle() {
        Proposal proposal = current;
        if (proposal == null || proposal.closed()) {
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Добави артикул");
        dialog.setHeaderText("Артикул към заявката за „" + proposal.supplierName() + "“");

        TextField search = new TextField();
        search.setPromptText("име или баркод, Enter търси");
        ListView<ArticleResponse> found = new ListView<>();
        found.setPrefSize(420, 200);
        found.setPlaceholder(new Label("Напиши и натисни Enter."));
        found.setCellFactory(c -> new ListCell<>() {
            @Override protected void updateItem(ArticleResponse article, boolean empty) {
                super.updateItem(article, empty);
                setText(empty || article == null ? null
                        : article.name()
                        + (article.pluCode() == null ? "" : "  · PLU " + article.pluCode()));
            }
        });
        // The search runs on Enter only; blank text is ignored. The first hit is preselected so
        // the user can confirm at once.
        search.setOnAction(e -> {
            String text = search.getText() == null ? "" : search.getText().trim();
            if (text.isEmpty()) {
                return;
            }
            Background.run(() -> api.searchArticles(text), list -> {
                found.getItems().setAll(list);
                if (!list.isEmpty()) {
                    found.getSelectionModel().select(0);
                }
            }, error -> banner.error("Търсенето не мина: " + error));
        });

        TextField quantity = new TextField();
        quantity.setPromptText("количество");

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, new Label("Артикул:"), search);
        grid.add(found, 1, 1);
        grid.addRow(2, new Label("Количество:"), quantity);
        grid.setPadding(new Insets(4));
        dialog.getDialogPane().setContent(grid);
        ButtonType addType = new ButtonType("Добави", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(addType, ButtonType.CANCEL);
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        if (dialog.showAndWait().orElse(null) != addType) {
            return;
        }
        // Checked only after the dialog closes. Unlike an inline edit, an added article needs a
        // quantity above 0, so 0 is refused here.
        ArticleResponse article = found.getSelectionModel().getSelectedItem();
        BigDecimal amount = MinMaxEditor.parse(quantity.getText());
        if (article == null || amount == null || amount.signum() <= 0) {
            banner.error("Избери артикул и впиши количество над 0.");
            return;
        }
        save(List.of(new LineQuantity(article.id(), amount)),
                "„" + article.name() + "“ е добавен към заявката: " + OrdersText.qty(amount) + ".");
    }

    /**
     * Package-visible access to controls that other code uses directly.
     */
    Button sendButton() {
        return send;
    }

    Button printButton() {
        return print;
    }

    TableView<Line> table() {
        return table;
    }

    Label negativeStrip() {
        return negative;
    }
}
