/*
 * Builds and runs the warehouse tab that lists stock lots whose expiry falls within a chosen
 * number of days, including lots that have already expired. buildPane wires the toolbar, menu,
 * table and law notes, and it must run before load, because load clears the totals row that
 * buildPane creates. load fetches the report into rows. applyFilter narrows rows into visible with
 * a predicate, and the table shows visible through a SortedList bound to the header comparator, so
 * filtering and sorting combine. The markdown, write-off, date-type and rules actions reload the
 * table after they finish, and the CSV export writes only the lots that are currently visible.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.MarkdownDtos;
import bg.market.desktop.labels.LabelPrintJob;
import bg.market.desktop.labels.LabelTemplate;
import bg.market.desktop.labels.LabelTemplates;
import bg.market.desktop.labels.MarkdownLabels;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Warehouse - "Изтичащи срокове" (expiring lots): the lot table, markdowns,
 * write-offs, stickers, the shelf sign, the move list and the CSV export.
 */
final class WarehouseExpiryTab {
    /**
     * Choices offered in the day-range box; the chosen value is sent as the days query parameter
     * of the report request.
     */
    static final List<Integer> DAYS = List.of(3, 7, 14, 30, 60, 90);
    /**
     * Set as the box's initial value in buildPane, and used by load whenever the box has no value.
     */
    static final int DEFAULT_DAYS = 14;

    /** "Какво казва законът" - static notes shown under the table. */
    static final List<String> LAW = List.of(
            "„Използвай до“: след датата стоката НЕ се продава - нито намалена, нито на отделен рафт (Рег. 1169/2011 чл. 24, Рег. 178/2002 чл. 14). Само брак.",
            "„Най-добър до“: след датата - само ако стоката е безопасна, опаковката е цяла и е съхранявана според указанията (Рег. 1169/2011 чл. 7); потвърдете с БАБХ при съмнение.",
            "Намалените стоки - на отделно, обозначено място „Намалени цени“, с предварително обявяване (ЗЗП чл. 6 т. 4); различни цени на една стока в обекта иначе са забранени (чл. 19 ал. 5).",
            "Обявата: новата цена в €, зачертаната предишна цена, процентът от предишната цена, срокът и цената за кг/л (ЗЗП чл. 63-65). Предишна цена = най-ниската за последните 30 дни (7 за бързо развалящи се - потвърдете с КЗП/счетоводителя).",
            "Намалението важи не по-малко от 1 работен ден и не повече от 1 месец (ЗЗП чл. 66; по сайта на КЗП не важи за бързо развалящи се храни - потвърдете с КЗП/счетоводителя).",
            "Брак на храни от животински произход - странични животински продукти категория 3 (Рег. 1069/2009), не обикновен отпадък.",
            "Дарение - само на оператор на хранителна банка, регистриран в БАБХ, с документ; без ДДС до 1 % от облагаемите доставки на храни за миналата година (ЗДДС чл. 6 ал. 4 т. 4) - потвърдете със счетоводителя.");

    /**
     * Owning view that supplies the API client, the async runner, the status line, the location
     * selection and the card tab this tab hands work to.
     */
    private final WarehouseView view;

    /**
     * Full lot list from the last load; each load replaces it wholesale, and nothing edits it in
     * place.
     */
    private final ObservableList<MarkdownDtos.ExpiringLot> rows = FXCollections.observableArrayList();
    /**
     * Filtered view over rows whose predicate applyFilter replaces; it feeds both the table,
     * through a SortedList, and the CSV export.
     */
    private final FilteredList<MarkdownDtos.ExpiringLot> visible = new FilteredList<>(rows);
    private final TableView<MarkdownDtos.ExpiringLot> table = new TableView<>();
    private final ComboBox<Integer> daysBox = new ComboBox<>(FXCollections.observableArrayList(DAYS));
    private final CheckBox onlyUnsold = new CheckBox("Само „няма да се продаде“");
    private final TextField filter = new TextField();
    private final Label summary = new Label();
    /**
     * Created in buildPane. applyFilter checks it for null but load does not, so load must not run
     * before buildPane.
     */
    private TotalsRow<MarkdownDtos.ExpiringLot> totals;
    /**
     * Kept as fields so applyFilter can write the visible risk sum and the lot count into the
     * totals row under these two columns.
     */
    private TableColumn<MarkdownDtos.ExpiringLot, String> atRiskColumn;
    private TableColumn<MarkdownDtos.ExpiringLot, String> remainingColumn;
    /**
     * Returned by actions() for the caller to place; buildPane attaches their style classes and
     * handlers.
     */
    private final Button markdownButton = new Button("Намали цената…");
    private final Button writeOffButton = new Button("Бракувай…");
    private final Button stickerButton = new Button("Стикер…");
    private final MenuButton moreButton = new MenuButton("Още ▾");

    /**
     * Only stores the view; no control is configured until buildPane runs.
     */
    WarehouseExpiryTab(WarehouseView view) {
        this.view = view;
    }

    /** The tab's action buttons. */
    List<Node> actions() { return List.of(markdownButton, writeOffButton, stickerButton, moreButton); }

    /**
     * Changing the day range or pressing refresh reloads from the server, while the unsold
     * checkbox and the search text only refilter rows that are already loaded.
     */
    Node buildPane() {
        // The value is set before the handler is attached, so this initial value cannot start a
        // load before the table and totals exist.
        daysBox.setValue(DEFAULT_DAYS);
        daysBox.setOnAction(e -> load());
        onlyUnsold.setOnAction(e -> applyFilter());
        filter.setPromptText("Търси артикул или партида…");
        filter.setPrefWidth(220);
        // Every keystroke refilters locally; no request is made.
        filter.textProperty().addListener((o, a, b) -> applyFilter());
        Button refresh = new Button("Обнови");
        refresh.setOnAction(e -> load());
        HBox toolbar = new HBox(8, new Label("Срок до"), daysBox, new Label("дни напред (и изтеклите)"),
                onlyUnsold, filter, refresh);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        markdownButton.getStyleClass().add("accent");
        // Markdown, write-off, sticker, date-type and card actions need a selected lot;
        // withSelected shows a status message instead when nothing is selected.
        markdownButton.setOnAction(e -> withSelected(this::openMarkdownDialog));
        writeOffButton.getStyleClass().add("danger");
        writeOffButton.setOnAction(e -> withSelected(this::openWriteOff));
        stickerButton.setOnAction(e -> withSelected(this::printStickers));
        MenuItem dateType = new MenuItem("Вид срок на артикула…");
        dateType.setOnAction(e -> withSelected(this::changeDateType));
        MenuItem sign = new MenuItem("Табела „Намалени цени“ за рафта (A4)");
        // The shelf sign, move list, export and rules items do not depend on the selection.
        sign.setOnAction(e -> printSign());
        MenuItem moveList = new MenuItem("Списък „преместете на рафт Намалени цени“");
        moveList.setOnAction(e -> printMoveList());
        MenuItem exportCsv = new MenuItem("Свали като CSV…");
        exportCsv.setOnAction(e -> exportCsv());
        MenuItem card = new MenuItem("Карта на артикула");
        card.setOnAction(e -> withSelected(lot -> view.cardTab.showArticle(lot.articleId())));
        MenuItem rules = new MenuItem("Правила за намаленията…");
        // Fetches the current rules and shows them in a modal dialog, with editing controlled by
        // isAdmin, then reloads once the dialog closes so the table reflects any changed rules.
        rules.setOnAction(e -> view.runAsync(() ->
                view.api.get("/api/inventory/markdowns/settings", MarkdownDtos.MarkdownRules.class), r -> {
                    new MarkdownRulesDialog(view, r, view.isAdmin()).showAndWait();
                    load();
                }));
        moreButton.getItems().setAll(dateType, sign, moveList, exportCsv, card, rules);
        summary.getStyleClass().add("kpi");
        summary.setWrapText(true);
        // Keep the label at its preferred height so the law pane below cannot squeeze it away.
        summary.setMinHeight(Region.USE_PREF_SIZE);

        // The table is built first because TotalsRow.under takes it, and the pane TotalsRow
        // returns is what goes into the layout.
        buildTable();
        totals = TotalsRow.under(table);
        VBox law = new VBox(4);
        // Each law note becomes its own wrapped, bulleted, muted label.
        for (String point : LAW) {
            Label line = new Label("• " + point);
            line.setWrapText(true);
            line.getStyleClass().add("text-muted");
            law.getChildren().add(line);
        }
        TitledPane lawPane = new TitledPane("Какво казва законът за изтичащите срокове и намаленията", law);
        // Starts collapsed; with animation off, expanding resizes the layout at once.
        lawPane.setExpanded(false);
        lawPane.setAnimated(false);
        VBox tableWithTotals = totals.pane();
        VBox pane = new VBox(8, toolbar, summary, tableWithTotals, lawPane);
        // Only the table with its totals grows, so the toolbar, summary and law pane keep their
        // preferred heights.
        VBox.setVgrow(tableWithTotals, Priority.ALWAYS);
        return pane;
    }

    /**
     * Defines the columns with their colouring and tooltips, the row styling, and the
     * sorted-over-filtered item chain.
     */
    private void buildTable() {
        TableColumn<MarkdownDtos.ExpiringLot, String> days = WarehouseForms.num("Дни", 50, l -> String.valueOf(l.daysLeft()));
        // The day count is coloured and bold by level: RED and EXPIRED share one colour, WARN has
        // another, and OK or unknown levels stay uncoloured.
        days.setCellFactory(c -> coloured(l -> levelColour(l.level()), true));

        // Quantity followed by its unit; a null unit leaves a trailing space rather than the word
        // null.
        remainingColumn = WarehouseForms.num("Остатък", 75, l -> WarehouseForms.qty(l.remainingQuantity()) + " " + nullToEmpty(l.unit()));
        atRiskColumn = WarehouseForms.num("В риск €", 80, l -> WarehouseForms.money(l.valueAtRisk()));

        TableColumn<MarkdownDtos.ExpiringLot, String> verdict = WarehouseForms.col("Ще се продаде?", 118, l -> verdictLabel(l.verdict()));
        // Verdict text takes the verdictColour of its code, in bold; a null or unknown verdict
        // shows a dash with no colour.
        verdict.setCellFactory(c -> coloured(l -> verdictColour(l.verdict()), true));

        // A trailing * marks a date type that is the default, not one chosen for the article.
        TableColumn<MarkdownDtos.ExpiringLot, String> dateType = WarehouseForms.col("Вид срок", 118,
                l -> MarkdownDtos.dateTypeLabel(l.dateType()) + (l.dateTypeChosen() ? "" : " *"));

        TableColumn<MarkdownDtos.ExpiringLot, String> status = WarehouseForms.col("Статус", 170, WarehouseExpiryTab::statusLabel);
        // Only TO_SCRAP and REDUCED lots get a colour here, and without bold; every other status
        // keeps the default text.
        status.setCellFactory(c -> coloured(l -> "TO_SCRAP".equals(l.status()) ? "#c0392b"
                : "REDUCED".equals(l.status()) ? "#1B7A45" : null, false));

        // This order is the order users see. exportCsv writes its own header and fields in the
        // same seventeen-column order, so keep both in step when adding a column.
        table.getColumns().setAll(List.of(
                WarehouseForms.col("Артикул", 210, MarkdownDtos.ExpiringLot::articleName),
                WarehouseForms.col("Баркод", 110, l -> WarehouseForms.nullToDash(l.barcode())),
                dateType,
                WarehouseForms.col("Партида", 110, l -> WarehouseForms.nullToDash(l.batchNumber())),
                WarehouseForms.col("Доставка", 82, l -> l.deliveryDate() == null ? "-" : WarehouseView.DAY.format(l.deliveryDate())),
                WarehouseForms.col("Годна до", 85, l -> l.expiryDate() == null ? "-" : WarehouseView.DAY.format(l.expiryDate())),
                days, remainingColumn,
                WarehouseForms.num("Дост. цена", 82, l -> WarehouseForms.money(l.purchasePrice())),
                atRiskColumn,
                WarehouseForms.num("Ред. цена", 80, l -> WarehouseForms.money(l.regularPrice())),
                WarehouseForms.num("Прод./ден", 78, l -> WarehouseForms.qty(l.salesPerDay())),
                WarehouseForms.num("Очакв. продажби", 112, l -> WarehouseForms.qty(l.expectedSales())),
                WarehouseForms.num("Излишък", 78, l -> WarehouseForms.qty(l.surplus())),
                verdict,
                WarehouseForms.col("Предложение", 190, WarehouseExpiryTab::suggestionLabel),
                status));

        // Replaces the plain cell of the date-type column so that a defaulted type also gets a
        // tooltip pointing to the menu item that sets it.
        dateType.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                // The lot is read from the row because the cell value is only the rendered string.
                MarkdownDtos.ExpiringLot lot = empty || getTableRow() == null ? null
                        : getTableRow().getItem();
                setTooltip(lot == null || lot.dateTypeChosen() ? null : new Tooltip(
                        "По подразбиране (по групата и съхранението) - „Още ▾ → Вид срок на артикула…“"));
            }
        });

        // Row colour = the lot's level.
        table.setRowFactory(t -> new TableRow<>() {
            @Override protected void updateItem(MarkdownDtos.ExpiringLot lot, boolean empty) {
                super.updateItem(lot, empty);
                // Rows are reused, so style and tooltip are reset for empty rows; otherwise a
                // recycled row would keep a previous lot's background or note.
                setStyle(empty || lot == null ? "" : rowStyle(lot.level()));
                // The lot's note, when present, becomes the row tooltip.
                setTooltip(empty || lot == null || lot.note() == null ? null : new Tooltip(lot.note()));
            }
        });

        // The sorted view wraps the filtered one, so clicking a column header still sorts.
        SortedList<MarkdownDtos.ExpiringLot> sorted = new SortedList<>(visible);
        // Binding to the table comparator lets header clicks reorder the SortedList without
        // reordering rows or visible.
        sorted.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sorted);
        table.setPlaceholder(new Label("Няма партиди с наличност, чийто срок изтича в избраните дни."));
        // Double-clicking a selected row opens the markdown dialog. Unlike the button, a
        // double-click with nothing selected does nothing and shows no message.
        table.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && table.getSelectionModel().getSelectedItem() != null) {
                openMarkdownDialog(table.getSelectionModel().getSelectedItem());
            }
        });
    }

    /** A cell whose text takes the colour given for its row, optionally in bold. */
    private static TableCell<MarkdownDtos.ExpiringLot, String> coloured(
            Function<MarkdownDtos.ExpiringLot, String> colour, boolean bold) {
        // Cells are reused too, so the style is rebuilt on every update, including empty ones,
        // where the colour resolves to null.
        return new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                MarkdownDtos.ExpiringLot lot = empty || getTableRow() == null ? null
                        : getTableRow().getItem();
                String c = lot == null ? null : colour.apply(lot);
                // Keep the column's own style; setStyle() would replace it.
                String colAlign = getTableColumn() == null || getTableColumn().getStyle() == null
                        ? "" : getTableColumn().getStyle();
                // The result is the column style, then an optional text-fill, then bold only if a
                // colour was found. With no column style and a null colour, the result is the
                // empty string, which clears any earlier colour.
                setStyle(colAlign + (c == null ? "" : " -fx-text-fill: " + c + ";")
                        + (bold && c != null ? " -fx-font-weight: bold;" : ""));
            }
        };
    }

    /** Cell colour for the level - null for OK (no colour). */
    static String levelColour(String level) {
        // Null maps to the empty string because a switch on a null String throws; every level
        // except RED, EXPIRED and WARN gets no colour.
        return switch (level == null ? "" : level) {
            case "RED", "EXPIRED" -> "#c0392b";
            case "WARN" -> "#b7791f";
            default -> null;
        };
    }

    /** Row background for the level. */
    static String rowStyle(String level) {
        // EXPIRED uses the RED base colour at alpha 0.22, while RED uses it at 0.12; WARN uses the
        // base of its text colour at 0.12.
        return switch (level == null ? "" : level) {
            case "EXPIRED" -> "-fx-background-color: rgba(192, 57, 43, 0.22);";
            case "RED" -> "-fx-background-color: rgba(192, 57, 43, 0.12);";
            case "WARN" -> "-fx-background-color: rgba(183, 121, 31, 0.12);";
            default -> "";
        };
    }

    /**
     * Turns the verdict code into table and CSV text; null or unknown codes become a dash.
     */
    static String verdictLabel(String verdict) {
        return switch (verdict == null ? "" : verdict) {
            case "YES" -> "да";
            case "BORDERLINE" -> "на ръба";
            case "NO" -> "няма";
            default -> "-";
        };
    }

    /**
     * Same three codes as verdictLabel; unknown codes get no colour, so the cell keeps the column
     * style only.
     */
    static String verdictColour(String verdict) {
        return switch (verdict == null ? "" : verdict) {
            case "NO" -> "#c0392b";
            case "BORDERLINE" -> "#b7791f";
            case "YES" -> "#1B7A45";
            default -> null;
        };
    }

    /**
     * Without a suggested percent the whole cell is a dash, even if a price is present. For
     * percent 30 and margin 12.50 with no price, the text is -30 % (марж 12,5 %): trailing zeros
     * are dropped and the decimal point becomes a comma.
     */
    static String suggestionLabel(MarkdownDtos.ExpiringLot l) {
        if (l.suggestedPercent() == null) {
            return "-";
        }
        return "-" + l.suggestedPercent() + " %"
                + (l.suggestedPrice() == null ? "" : " → " + WarehouseForms.money(l.suggestedPrice()) + " €")
                + (l.suggestedMargin() == null ? "" : " (марж " + l.suggestedMargin().stripTrailingZeros()
                .toPlainString().replace('.', ',') + " %)");
    }

    /**
     * REDUCED shows the percent and end date when markdown details exist, ? for a missing end
     * date, and the bare word without details. Null or unknown statuses count as regular price.
     */
    static String statusLabel(MarkdownDtos.ExpiringLot l) {
        return switch (l.status() == null ? "" : l.status()) {
            case "REDUCED" -> l.markdown() == null ? "Намалена"
                    : "Намалена -" + plain(l.markdown().percent()) + " % до "
                    + (l.markdown().validUntil() == null ? "?" : WarehouseView.DAY.format(l.markdown().validUntil()));
            case "TO_SCRAP" -> "За брак";
            case "REVIEW" -> "Преглед - само ако е безопасна";
            default -> "Редовна цена";
        };
    }

    /**
     * Drops trailing zeros and uses a decimal comma, so 25.00 becomes 25 and 12.50 becomes 12,5;
     * null becomes empty text.
     */
    private static String plain(BigDecimal value) {
        return value == null ? "" : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /**
     * Requests the report for the chosen range and location, then replaces rows, refilters and
     * rewrites the summary line.
     */
    void load() {
        int days = daysBox.getValue() == null ? DEFAULT_DAYS : daysBox.getValue();
        // The lot table is replaced wholesale - clear the totals left from the previous load.
        totals.clear();
        view.runAsync(() -> view.api.get("/api/inventory/reports/expiring-lots?days=" + days
                        + view.locationParam(false),
                MarkdownDtos.ExpiringLotsReport.class), report -> {
            // A null row list becomes empty so the counts below still work. setAll does not update
            // the totals row, so applyFilter is called to recompute it.
            rows.setAll(report.rows() == null ? List.of() : report.rows());
            applyFilter();
            // These counts use every loaded row, so the summary ignores the search and the unsold
            // filter, while the totals row follows them.
            long unsold = rows.stream().filter(r -> "NO".equals(r.verdict())).count();
            long toScrap = rows.stream().filter(r -> "TO_SCRAP".equals(r.status())).count();
            long reduced = rows.stream().filter(r -> "REDUCED".equals(r.status())).count();
            // The range end is the report's own today plus its days, so it comes from the server's
            // date, not the client clock.
            summary.setText(rows.size() + " партиди до " + WarehouseView.DAY.format(report.today().plusDays(report.days()))
                    + " · стойност в риск " + WarehouseForms.money(report.totalAtRisk())
                    + " € (излишъкът по доставна цена) · няма да се продадат: " + unsold
                    + " · намалени: " + reduced + " · за брак: " + toScrap
                    + " · продажби/ден от последните " + report.salesLookbackDays() + " дни, по дни от седмицата; * = вид срок по подразбиране");
        });
    }

    /**
     * Replaces the predicate from the current search text and checkbox, then recomputes the totals
     * from the lots that remain visible.
     */
    private void applyFilter() {
        // Trimmed and lower-cased with the root locale so that matching does not depend on the
        // default locale; an empty term matches every lot.
        String term = filter.getText() == null ? "" : filter.getText().trim().toLowerCase(Locale.ROOT);
        boolean unsold = onlyUnsold.isSelected();
        // A lot passes when the box is off or its verdict is NO, and also the term is empty or
        // found in the name, batch or barcode; the barcode is compared as stored, without
        // lower-casing.
        visible.setPredicate(l -> (!unsold || "NO".equals(l.verdict()))
                && (term.isEmpty()
                || nullToEmpty(l.articleName()).toLowerCase(Locale.ROOT).contains(term)
                || nullToEmpty(l.batchNumber()).toLowerCase(Locale.ROOT).contains(term)
                || nullToEmpty(l.barcode()).contains(term)));
        // Lots with no value at risk are skipped, so a visible set holding only nulls, or no lots
        // at all, sums to zero.
        BigDecimal risk = visible.stream().map(MarkdownDtos.ExpiringLot::valueAtRisk)
                .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (totals != null) { // null until buildPane() has created it
            totals.set(atRiskColumn, WarehouseForms.money(risk));
            totals.set(remainingColumn, visible.size() + " партиди");
        }
    }

    /**
     * Runs the action on the selected lot, or reports an error status and does nothing when no lot
     * is selected.
     */
    private void withSelected(Consumer<MarkdownDtos.ExpiringLot> action) {
        MarkdownDtos.ExpiringLot lot = table.getSelectionModel().getSelectedItem();
        if (lot == null) {
            view.showStatus("Първо избери партида от списъка.", true);
            return;
        }
        action.accept(lot);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** The owner window for every print/save dialog this tab opens. */
    private Window owner() {
        // Null while the view is not in a scene, in which case dialogs open without an owner
        // window.
        return view.getScene() == null ? null : view.getScene().getWindow();
    }

    /**
     * Refuses expired use-by lots outright; for any other lot it fetches a quote and opens the
     * markdown dialog with it.
     */
    void openMarkdownDialog(MarkdownDtos.ExpiringLot lot) {
        // The refusal needs all three conditions: TO_SCRAP status, the USE_BY date type and a
        // negative day count. A lot at 0 days, or an expired lot of another date type, goes on to
        // the quote.
        if ("TO_SCRAP".equals(lot.status()) && "USE_BY".equals(lot.dateType()) && lot.daysLeft() < 0) {
            view.showStatus("„" + lot.articleName() + "“: срокът „Използвай до“ изтече - не се продава дори намалена. Бракувайте я.", true);
            return;
        }
        // The quote is fetched by batch id; the callback given to the dialog receives the created
        // result and reloads the table before reporting it.
        view.runAsync(() -> view.api.get("/api/inventory/markdowns/quote?batchId=" + lot.batchId(),
                MarkdownDtos.Quote.class), quote -> new MarkdownDialog(view, lot, quote, created -> {
            TillLiveStickerCodes.shared().added(created.markdown().stickerCode());
            // Reloading here brings in the new REDUCED status and markdown details for this lot.
            load();
            view.showStatus("„" + lot.articleName() + "“ е намалена на "
                    + WarehouseForms.money(created.markdown().newPrice()) + " € (-"
                    + plain(created.markdown().percent()) + " %) до "
                    + WarehouseView.DAY.format(created.markdown().validUntil())
                    + ". Сложете стикерите и я преместете на рафт „Намалени цени“.", false);
            // The markdown is already saved; sticker printing reports its own failures.
            printStickers(created.markdown());
        }).showAndWait());
    }

    /**
     * Delegates to the card tab's dialog with the lot's ids, location and remaining quantity, and
     * passes load as the callback. A lot at -1 days preselects EXPIRED; one at 0 days leaves the
     * reason unset.
     */
    void openWriteOff(MarkdownDtos.ExpiringLot lot) {
        // The lot is already known - preselect it; an expired lot preselects the expired reason.
        view.cardTab.openWriteOffDialog(lot.articleId(), lot.articleName(), lot.batchId(),
                lot.locationId(), lot.daysLeft() < 0 ? WriteOffChoices.EXPIRED : null, lot.remainingQuantity(), this::load);
    }

    /** Prints the markdown's stickers - refuses a lot that is not marked down. */
    void printStickers(MarkdownDtos.ExpiringLot lot) {
        if (lot.markdown() == null) {
            view.showStatus("Партидата не е намалена - първо „Намали цената…“.", true);
            return;
        }
        printStickers(lot.markdown());
    }

    /** Asks for the count and prints the stickers; a failure here never touches the saved markdown. */
    void printStickers(MarkdownDtos.Markdown markdown) {
        // The default text is the count that MarkdownLabels.stickersFor gives for this markdown.
        TextInputDialog count = new TextInputDialog(String.valueOf(MarkdownLabels.stickersFor(markdown)));
        count.setTitle("Стикер „Намаление“");
        count.setHeaderText("Колко стикера за „" + markdown.articleName() + "“ (партида "
                + WarehouseForms.nullToDash(markdown.batchNumber()) + ")?\n"
                + "Шаблонът „Намаление“ се променя в Настройки → Етикети.");
        count.setContentText("Брой:");
        count.initOwner(owner());
        String typed = count.showAndWait().orElse(null);
        // Cancelling yields null and ends without printing.
        if (typed == null) {
            return;
        }
        int n;
        try {
            // Clamped to 1..500, so 0 or -3 prints 1 sticker and 900 prints 500; non-numeric text
            // is rejected below.
            n = Math.max(1, Math.min(500, Integer.parseInt(typed.trim())));
        } catch (NumberFormatException e) {
            view.showStatus("Броят стикери трябва да е цяло число.", true);
            return;
        }
        LabelTemplates store = LabelTemplates.shared();
        MarkdownLabels.offerToDesigner(store);
        LabelTemplate template = MarkdownLabels.template(store);
        try {
            // Prints n identical copies of the same label data with the chosen template; a null
            // outcome leaves the status line unchanged.
            LabelPrintJob.Outcome outcome = LabelPrintJob.print(template,
                    Collections.nCopies(n, MarkdownLabels.data(markdown)), 1, owner());
            if (outcome != null) {
                view.showStatus("Стикери „Намаление“: " + outcome.text(), false);
            }
        } catch (RuntimeException e) {
            view.showStatus("Стикерите не се отпечатаха: " + e.getMessage(), true);
        }
    }

    /**
     * Prints the fixed shelf sign; it is independent of the selection and of the loaded rows.
     */
    void printSign() {
        try {
            MarkdownLabels.printPage(MarkdownLabels.shelfSign(), owner(), true);
        } catch (RuntimeException e) {
            view.showStatus("Табелата не се отпечата: " + e.getMessage(), true);
        }
    }

    void printMoveList() {
        // Location name printed on the list; empty when no location is chosen.
        String place = view.locationBox.getValue() == null ? "" : view.locationBox.getValue().name();
        // Lists the current markdowns with locationParam(true), whereas the report uses false. An
        // empty list prints nothing and only reports that no lots are marked down.
        view.runAsync(() -> (List<MarkdownDtos.Markdown>) view.api.get("/api/inventory/markdowns" + view.locationParam(true),
                view.listOf(MarkdownDtos.Markdown.class)), list -> {
            if (list.isEmpty()) {
                view.showStatus("Няма намалени партиди в момента.", false);
                return;
            }
            try {
                // The list is dated with the client's current date.
                MarkdownLabels.printPage(MarkdownLabels.moveList(list, place, LocalDate.now()), owner(), false);
            } catch (RuntimeException e) {
                view.showStatus("Списъкът не се отпечата: " + e.getMessage(), true);
            }
        });
    }

    /** Lets the user set the article's expiry date type. */
    void changeDateType(MarkdownDtos.ExpiringLot lot) {
        // ExpiryKindChoice supplies the dialog's start value, choices and header, and turns the
        // pick into an optional request body.
        ExpiryKindChoice choice = ExpiryKindChoice.of(lot);
        ChoiceDialog<String> dialog = new ChoiceDialog<>(choice.start(), choice.choices());
        dialog.setTitle("Вид срок");
        dialog.setHeaderText(choice.header());
        dialog.initOwner(owner());
        String picked = dialog.showAndWait().orElse(null);
        // A cancelled dialog gives null here; whenever request returns empty, the method stops
        // without sending anything.
        Map<String, Object> body = choice.request(picked).orElse(null);
        if (body == null) {
            return;                                        // nothing to save - no request
        }
        // Sends the body to the article's date-type endpoint, then reports the pick and reloads so
        // the Вид срок column and its default marker reflect the saved type.
        view.runAsync(() -> view.api.put("/api/products/" + lot.articleId() + "/expiry-date-type", body, ArticleResponse.class),
                saved -> {
                    view.showStatus("„" + lot.articleName() + "“: " + picked + ".", false);
                    load();
                });
    }

    /**
     * Writes the currently visible lots to a semicolon-separated file chosen by the user;
     * cancelling the chooser writes nothing.
     */
    void exportCsv() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Изтичащи срокове - CSV");
        // LocalDate.toString gives the ISO form, so exported file names sort by date.
        chooser.setInitialFileName("izticashti-srokove-" + LocalDate.now() + ".csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        File file = chooser.showSaveDialog(owner());
        if (file == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add(String.join(";", "Артикул", "Баркод", "Вид срок", "Партида", "Доставена", "Годна до", "Дни",
                "Остатък", "Доставна цена", "Стойност в риск", "Редовна цена",
                "Продажби на ден", "Очаквани продажби до срока", "Излишък", "Ще се продаде", "Предложение", "Статус"));
        // Iterates visible rather than the SortedList, so rows come out in load order, filtered
        // but not in the table's sorted order.
        for (MarkdownDtos.ExpiringLot l : visible) {
            lines.add(String.join(";",
                    WarehouseForms.csv(l.articleName()),
                    WarehouseForms.csv(l.barcode()),
                    WarehouseForms.csv(MarkdownDtos.dateTypeLabel(l.dateType())),
                    WarehouseForms.csv(l.batchNumber()),
                    l.deliveryDate() == null ? "" : WarehouseView.DAY.format(l.deliveryDate()),
                    l.expiryDate() == null ? "" : WarehouseView.DAY.format(l.expiryDate()),
                    String.valueOf(l.daysLeft()),
                    WarehouseForms.qty(l.remainingQuantity()),
                    WarehouseForms.money(l.purchasePrice()),
                    WarehouseForms.money(l.valueAtRisk()),
                    WarehouseForms.money(l.regularPrice()),
                    WarehouseForms.qty(l.salesPerDay()),
                    WarehouseForms.qty(l.expectedSales()),
                    WarehouseForms.qty(l.surplus()),
                    verdictLabel(l.verdict()),
                    WarehouseForms.csv(suggestionLabel(l)),
                    WarehouseForms.csv(statusLabel(l))));
        }
        try {
            // Starts with a UTF-8 byte order mark and joins lines with CRLF, with no break after
            // the last row. Files.write creates the file or truncates an existing one.
            Files.write(file.toPath(), ("\ufeff" + String.join("\r\n", lines)).getBytes(StandardCharsets.UTF_8));
            view.showStatus("Записано: " + file.getName(), false);
        } catch (IOException e) {
            view.showStatus("Файлът не се записа: " + e.getMessage(), true);
        }
    }

    /**
     * Returns the table itself, whose items are the sorted view, not rows.
     */
    TableView<MarkdownDtos.ExpiringLot> table() {
        return table;
    }
}
