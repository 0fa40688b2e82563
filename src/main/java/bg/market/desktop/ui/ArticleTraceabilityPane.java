/*
 * Builds a JavaFX card that shows one article's lots in an upper table, the movements of the
 * selected lot in a lower table, a summary line, and a notice of untraceable sales, returns and
 * server warnings. showArticle fetches the article trace through runAsync, and render fills the
 * lot table and selects the first row. The selection listener then calls showLot, which starts a
 * paged events load that renderEvents displays. Every request takes a new value of the shared
 * generation counter, and a completion is applied only if that counter is unchanged, so replies to
 * superseded requests are dropped. Static helpers format quantities, dates, source and control
 * blocks, sale labels and movement documents, and lookupSaleLabels resolves sale ids for callers
 * in batches.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.TraceabilityDtos.AnonymousReturn;
import bg.market.desktop.dto.TraceabilityDtos.ArticleTrace;
import bg.market.desktop.dto.TraceabilityDtos.BackorderSale;
import bg.market.desktop.dto.TraceabilityDtos.IncomingControl;
import bg.market.desktop.dto.TraceabilityDtos.LotEvent;
import bg.market.desktop.dto.TraceabilityDtos.LotEvents;
import bg.market.desktop.dto.TraceabilityDtos.LotTrace;
import bg.market.desktop.dto.TraceabilityDtos.SaleHeader;
import bg.market.desktop.dto.TraceabilityDtos.SaleLookupRequest;
import bg.market.desktop.dto.TraceabilityDtos.Source;

import java.awt.Desktop;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * "Проследяемост" – the card for the currently selected article: every lot of the
 * article with its source document, supplier, producer/origin and incoming-control
 * data, where it is and how its quantity left; the events of each lot as a separate
 * paged call; and the sales and returns that cannot be traced to a lot.
 *
 * The data is fetched from the server's traceability API. All calls are
 * asynchronous: the FX thread never waits on the network. A request completion is
 * applied only while its generation is the newest one.
 *
 * {@link Asked} keeps the asked article id; a new request for the same article is
 * a no-op until the held result is invalidated or the user presses refresh.
 */
public final class ArticleTraceabilityPane extends VBox {

    /**
     * Instants are shown in this zone. DAY has no zone, so it is applied either to a LocalDate or
     * to an Instant already converted with atZone(SOFIA).
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * DAY_TIME and SHORT carry the zone, so they can format an Instant directly, as for event
     * times and sale completion times.
     */
    private static final DateTimeFormatter DAY_TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(SOFIA);
    private static final DateTimeFormatter SHORT =
            DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(SOFIA);

    private static final String RED = "#c0392b";
    private static final String GREEN = "#1B7A45";
    private static final String AMBER = "#b7791f";
    /**
     * Number of events asked for per page. It is sent as the size query parameter and is also the
     * step behind the 'Зареди още' button.
     */
    private static final int EVENTS_PAGE = 100;

    private final ApiClient api;
    private final Label summary = new Label();
    private final Label notice = new Label();
    private final TableView<LotTrace> lots = new TableView<>();
    private final Label lotDetail = new Label();
    private final TableView<LotEvent> events = new TableView<>();
    /**
     * Hidden until a page reports hasMore. Each press asks for the page after eventsPage and
     * appends it.
     */
    private final Button moreEvents = new Button("Зареди още");
    private final Button originalButton = new Button("Оригинал на документа");
    private final Button pdfButton = new Button("PDF");
    private final Button refreshButton = new Button("Обнови");

    /** The two "asked for…" facts the card's refresh decisions hang on. */
    static final class Asked {

        /**
         * The last id passed to ask, including null. Refresh reloads this one.
         */
        private UUID articleId;
        /**
         * The id whose load was started and not invalidated since; a repeated ask for it returns
         * false. Example: ask(A) gives true, ask(A) again gives false, then forget() followed by
         * ask(A) gives true again.
         */
        private UUID heldArticleId;

        /** Ask for an article; true if a FRESH load must start, false = no-op. */
        boolean ask(UUID id) {
            // Stored before the checks, so shown() reflects even an ask that changes nothing.
            articleId = id;
            // A null id also drops the held id, so asking for the same article afterwards starts a
            // fresh load.
            if (id == null) {
                heldArticleId = null;
                return false;
            }
            if (id.equals(heldArticleId)) {
                return false;
            }
            // Marked as held as soon as the load starts, not when it succeeds. The error path in
            // showArticle calls forget to undo this.
            heldArticleId = id;
            return true;
        }

        /** The held result went stale (data changed) - next ask must reload. */
        void forget() {
            heldArticleId = null;
        }

        UUID shown() {
            return articleId;
        }
    }

    private final Asked asked = new Asked();
    /**
     * The trace currently rendered, or null after clear. setNewestFirst and openPdf read it.
     */
    private ArticleTrace trace;
    /**
     * Set by the lot-table selection listener through showLot. loadEvents and openOriginal act on
     * it.
     */
    private LotTrace selectedLot;
    /**
     * Index of the last events page rendered. The next 'more' request asks for this value plus
     * one.
     */
    private int eventsPage;
    /**
     * Shared request counter for article and event loads. Each request captures the incremented
     * value, and its callbacks act only while that value is still current. Because loadEvents also
     * increments it, starting an events load discards any article or events reply still pending.
     */
    private long generation;
    /**
     * Row order of the lot table; newest first by default.
     */
    private boolean newestFirst = true;

    /**
     * Builds the fixed layout: a top bar, the hidden notice, and a vertical split with the lots
     * above and the selected lot's banner, events and 'more' button below. No data is loaded until
     * showArticle is called.
     */
    public ArticleTraceabilityPane(ApiClient api) {
        this.api = api;
        setSpacing(6);
        setPadding(new Insets(6, 2, 2, 2));
        getStyleClass().add("traceability-pane");
        // The stylesheet is optional. When the resource is absent, the pane keeps only its inline
        // styles.
        var css = ArticleTraceabilityPane.class.getResource("/traceability.css");
        if (css != null) {
            getStylesheets().add(css.toExternalForm());
        }

        summary.getStyleClass().add("text-muted");
        HBox.setHgrow(summary, Priority.ALWAYS);
        summary.setMaxWidth(Double.MAX_VALUE);
        // The buttons keep their preferred width, so the growing summary label cannot squeeze
        // their captions.
        for (Button b : List.of(originalButton, pdfButton, refreshButton)) {
            b.setMinWidth(Region.USE_PREF_SIZE);
        }
        // Both document buttons start disabled. render and showLot enable them once an article id
        // or a source file is known.
        originalButton.setDisable(true);
        originalButton.setOnAction(e -> openOriginal());
        pdfButton.setDisable(true);
        pdfButton.setOnAction(e -> openPdf());
        refreshButton.setOnAction(e -> refresh());
        HBox top = new HBox(8, summary, originalButton, pdfButton, refreshButton);
        top.setAlignment(Pos.CENTER_LEFT);

        notice.setWrapText(true);
        notice.setStyle("-fx-text-fill: #b7791f;");
        // Hidden and unmanaged, so the notice takes no layout space until render or an error gives
        // it text.
        notice.setVisible(false);
        notice.setManaged(false);

        setupLotsTable();
        setupEventsTable();
        lotDetail.setWrapText(true);
        lotDetail.setMaxWidth(Double.MAX_VALUE);
        lotDetail.setStyle("-fx-font-size: 12px;");
        lotDetail.setMinHeight(Region.USE_PREF_SIZE);
        lotDetail.setText("Избери партида, за да видиш какво е станало с нея.");
        lotDetail.getStyleClass().add("text-muted");
        moreEvents.setVisible(false);
        moreEvents.setManaged(false);
        // Passing false means continue: loadEvents asks for eventsPage + 1, and the result is
        // appended.
        moreEvents.setOnAction(e -> loadEvents(false));
        VBox lower = new VBox(4, lotDetail, events, moreEvents);
        VBox.setVgrow(events, Priority.ALWAYS);
        SplitPane split = new SplitPane(lots, lower);
        split.setOrientation(Orientation.VERTICAL);
        // The divider sits a little below the top half, giving the lot table 46 percent of the
        // height.
        split.setDividerPositions(0.46);
        VBox.setVgrow(split, Priority.ALWAYS);

        getChildren().addAll(top, notice, split);
        lots.setPlaceholder(new Label("Няма избран артикул."));
        events.setPlaceholder(new Label(""));
    }

    /** Load the traceability of one article. Idempotent for the same id. */
    public void showArticle(UUID articleId) {
        // ask returns false both for null and for the id already held. Only null clears the
        // screen; a repeated id leaves the shown data as it is.
        if (!asked.ask(articleId)) {
            if (articleId == null) {
                // Bumping the generation makes any in-flight article or events reply stale, so it
                // cannot repaint the cleared card.
                generation++;
                clear("Няма избран артикул.");
            }
            return;
        }
        // This request's generation. The callbacks compare it with the field on the FX thread.
        long mine = ++generation;
        // The tables are cleared at once, and the placeholder shows loading text until the reply
        // arrives.
        clear("Зарежда се…");
        runAsync(
                () -> api.get(
                        "/api/traceability/articles/" + articleId,
                        ArticleTrace.class),
                result -> {
                    if (mine == generation) {
                        render(result);
                    }
                },
                error -> {
                    if (mine == generation) {
                        // Forgetting the held id lets the next showArticle for the same article
                        // retry instead of doing nothing.
                        asked.forget();
                        clear("Проследимостта не се зареди: " + error);
                    }
                });
    }

    /**
     * A data-changed signal arrived: the held trace is stale. The shown data
     * stays on screen; the NEXT {@link #showArticle} actually reloads.
     */
    public void invalidate() {
        // Only clears the held id. Nothing is fetched or redrawn until showArticle or refresh is
        // called.
        asked.forget();
    }

    /** Explicit refresh (the user's 'Обнови' button): always a real reload. */
    public void refresh() {
        // Forgetting first makes ask return true. The exception is when no article was asked or
        // the last ask was null; then the card is cleared instead.
        invalidate();
        showArticle(asked.shown());
    }

    public void setNewestFirst(boolean newestFirst) {
        // The order is unchanged, so there is nothing to re-sort.
        if (this.newestFirst == newestFirst) {
            return;
        }
        this.newestFirst = newestFirst;
        if (trace != null) {
            // The selection is captured before setAll replaces the items, so the same lot object
            // can be selected again in its new position.
            LotTrace keep = selectedLot;
            lots.getItems().setAll(ordered(trace.lots(), newestFirst));
            if (keep != null) {
                lots.getSelectionModel().select(keep);
            }
        }
    }

    public boolean isNewestFirst() {
        return newestFirst;
    }

    /** The lot table's row order: by delivery date, then last movement; unknown dates last. */
    static List<LotTrace> ordered(List<LotTrace> lots, boolean newestFirst) {
        // Null and empty lists both give an immutable empty list.
        if (lots == null || lots.isEmpty()) {
            return List.of();
        }
        // One direction-aware comparator serves both keys; it flips with newestFirst.
        Comparator<Instant> when = newestFirst
                ? Comparator.<Instant>reverseOrder()
                : Comparator.<Instant>naturalOrder();
        // nullsLast wraps the directed comparator, so lots without a delivery date, or ties
        // without a last movement, go to the end in either direction. Example, newest first: lots
        // delivered on the 5th, on the 2nd and with no date are ordered 5th, 2nd, undated. Oldest
        // first gives 2nd, 5th, undated.
        Comparator<LotTrace> order = Comparator
                .comparing(LotTrace::deliveryDate, Comparator.nullsLast(when))
                .thenComparing(LotTrace::lastMovementAt, Comparator.nullsLast(when));
        // Returns a new list; the trace's own list is not reordered.
        return lots.stream().sorted(order).toList();
    }

    /**
     * Fills the card from a loaded trace on the FX thread. A null trace.lots() becomes an empty
     * table through ordered.
     */
    public void render(ArticleTrace trace) {
        this.trace = trace;
        List<LotTrace> rows = ordered(trace.lots(), newestFirst);
        lots.getItems().setAll(rows);
        lots.setPlaceholder(new Label(
                "Артикулът няма нито една партида - не е доставян и не е продаван."));
        summary.setText(summaryOf(trace));
        String untraceable = noticeOf(trace);
        notice.setText(untraceable);
        notice.setVisible(!untraceable.isEmpty());
        notice.setManaged(!untraceable.isEmpty());
        // The PDF is requested by article id, so the button stays disabled when the trace carries
        // none.
        pdfButton.setDisable(trace.articleId() == null);
        // Selecting row 0 fires the selection listener, which calls showLot and starts the first
        // events load. With no rows, showLot(null) resets the lower half instead.
        if (!rows.isEmpty()) {
            lots.getSelectionModel().select(0);
        } else {
            showLot(null);
        }
    }

    /** Renders a page of one lot's events. */
    public void renderEvents(LotEvents page, boolean append) {
        // With append, a following page is added below the rows already shown; otherwise the page
        // replaces them.
        if (append) {
            events.getItems().addAll(page.events());
        } else {
            events.getItems().setAll(page.events());
        }
        events.setPlaceholder(new Label("Партидата няма движения."));
        // The count uses the rows now in the table. For example, after two pages of 100 with 250
        // events in all, it reads 200 of 250.
        moreEvents.setText("Зареди още (" + events.getItems().size()
                + " от " + page.totalEvents() + ")");
        moreEvents.setVisible(page.hasMore());
        moreEvents.setManaged(page.hasMore());
        // Remembered so the next 'more' press asks for page + 1.
        eventsPage = page.page();
    }

    private void setupLotsTable() {
        // Each column formats one value of the LotTrace, with null or blank text shown as a dash.
        // The Продадено cell appends the quantity sold to businesses in parentheses only when it
        // is positive.
        lots.getColumns().setAll(List.of(
                text("Партида", 92, l -> dash(l.batchNumber())),
                text("Лот на доставчика", 124, l -> dash(l.supplierLot())),
                text("Годен до", 78, l -> date(l.expiryDate())),
                text("Доставена", 74, l -> l.deliveryDate() == null
                        ? "-" : DAY.format(l.deliveryDate().atZone(SOFIA))),
                text("Документ", 156, ArticleTraceabilityPane::documentOf),
                text("Доставчик", 102, l -> l.source() == null
                        ? "-" : dash(l.source().supplierName())),
                number("Получено", 70, l -> qty(l.received())),
                number("Продадено", 78, l -> qty(l.sold())
                        + (positive(l.soldToBusinesses())
                                ? " (" + qty(l.soldToBusinesses()) + " ф.)" : "")),
                number("Брак", 44, l -> qty(l.writtenOff())),
                number("Върнато", 64, l -> qty(l.returnedToSupplier())),
                number("Прехвърлено", 88, l -> qty(l.transferredOut())),
                number("Корекции", 72, l -> signed(l.corrections())),
                remainingColumn(),
                text("Обект", 90, l -> dash(l.locationName()))));
        // Rows are a fixed 26 pixels high, in both tables.
        lots.setFixedCellSize(26);
        lots.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // Rows are reused by the table, so each update clears the style and tooltip for empty rows
        // and recomputes both for a filled one.
        lots.setRowFactory(table -> new TableRow<>() {
            @Override
            protected void updateItem(LotTrace lot, boolean empty) {
                super.updateItem(lot, empty);
                if (empty || lot == null) {
                    setStyle("");
                    setTooltip(null);
                    return;
                }
                // Lots with status DEPLETED or WRITTEN_OFF are drawn faded; every other status
                // keeps full opacity.
                boolean closed = "DEPLETED".equals(lot.status())
                        || "WRITTEN_OFF".equals(lot.status());
                setStyle(closed ? "-fx-opacity: 0.72;" : "");
                // The tooltip combines the status and origin labels. When the lot has a source, it
                // adds the same supplier and control block that the banner shows.
                setTooltip(new Tooltip(dash(lot.statusLabel()) + " · "
                        + dash(lot.originLabel())
                        + (lot.source() == null ? "" : "\n" + sourceDetails(lot.source()))));
            }
        });
        // Every selection change goes through showLot, including the programmatic ones in render
        // and setNewestFirst.
        lots.getSelectionModel().selectedItemProperty().addListener((obs, old, lot) -> showLot(lot));
    }

    /** The remaining-quantity column: bold, red when the lot went negative. */
    private static TableColumn<LotTrace, String> remainingColumn() {
        // The cell value is formatted text, so the sign is read from the row's LotTrace rather
        // than from the string.
        TableColumn<LotTrace, String> column = number("Остатък", 64, l -> qty(l.remaining()));
        column.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                // getTableRow can be null while the cell is not attached to a row. No lot is known
                // then, and the red colour is not applied.
                LotTrace lot = empty || getTableRow() == null
                        ? null : getTableRow().getItem();
                boolean negative = lot != null && lot.remaining() != null
                        && lot.remaining().signum() < 0;
                // The whole style is rewritten on each update because cells are reused for other
                // rows.
                setStyle("-fx-alignment: CENTER-RIGHT; -fx-font-weight: bold;"
                        + (negative ? " -fx-text-fill: " + RED + ";" : ""));
            }
        });
        return column;
    }

    private void showLot(LotTrace lot) {
        // The old lot's events are dropped before the new ones load. The 'more' button stays
        // hidden until the first page says there is more.
        selectedLot = lot;
        events.getItems().clear();
        moreEvents.setVisible(false);
        moreEvents.setManaged(false);
        Source source = lot == null ? null : lot.source();
        // The original can be opened only when the source names a non-blank document file.
        originalButton.setDisable(source == null || source.documentFile() == null
                || source.documentFile().isBlank());
        if (lot == null) {
            lotDetail.setText("Избери партида, за да видиш какво е станало с нея.");
            lotDetail.setTooltip(null);
            events.setPlaceholder(new Label(""));
            return;
        }
        lotDetail.setText(lotDetailOf(lot));
        // The banner text is repeated as a tooltip, since the label may be cut off.
        lotDetail.setTooltip(new Tooltip(lotDetail.getText()));
        events.setPlaceholder(new Label("Зарежда се…"));
        // Passing true asks for page 0 and replaces the events table.
        loadEvents(true);
    }

    private void loadEvents(boolean first) {
        LotTrace lot = selectedLot;
        // Nothing is requested when no lot is selected or the lot has no batch id.
        if (lot == null || lot.batchId() == null) {
            return;
        }
        // Example: eventsPage 1 with first false gives page 2; first true always gives page 0.
        int page = first ? 0 : eventsPage + 1;
        long mine = ++generation;
        // The article id is added as an extra query parameter when one is known.
        UUID articleId = asked.shown();
        String query = "?page=" + page + "&size=" + EVENTS_PAGE
                + (articleId == null ? "" : "&articleId=" + articleId);
        runAsync(
                () -> api.get(
                        "/api/traceability/lots/" + lot.batchId() + query,
                        LotEvents.class),
                result -> {
                    // The reply is used only if no newer request started and the same lot object
                    // is still selected. Because the check is by identity, a lot from an earlier
                    // trace counts as different after a new trace is rendered.
                    if (mine == generation && lot == selectedLot) {
                        // Passing !first appends follow-up pages and replaces the table for page
                        // 0.
                        renderEvents(result, !first);
                    }
                },
                error -> {
                    if (mine == generation && lot == selectedLot) {
                        events.setPlaceholder(new Label(
                                "Движенията на партидата не се заредиха: " + error));
                    }
                });
    }

    private void setupEventsTable() {
        // Quantities show their sign, for example +5 for an income and -3 for an outcome.
        TableColumn<LotEvent, String> quantity = number("Количество", 86, e -> signed(e.quantity()));
        quantity.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                LotEvent event = empty || getTableRow() == null
                        ? null : getTableRow().getItem();
                // Positive quantities are green, negative ones red, and zero or unknown ones keep
                // the default colour. The sign comes from the row's LotEvent because the cell
                // holds text.
                String color = event == null || event.quantity() == null
                        || event.quantity().signum() == 0 ? null
                        : event.quantity().signum() > 0 ? GREEN : RED;
                setStyle("-fx-alignment: CENTER-RIGHT;"
                        + (color == null ? "" : " -fx-text-fill: " + color + ";"));
            }
        });
        // The description column is the widest one.
        TableColumn<LotEvent, String> label = text("Какво", 560, e -> dash(e.label()));
        events.getColumns().setAll(List.of(
                text("Кога", 118, e -> e.at() == null ? "-" : DAY_TIME.format(e.at())),
                text("Движение", 150, e -> dash(e.typeLabel())),
                label,
                quantity,
                text("Кой", 130, e -> dash(e.performedBy()))));
        // The last column, Кой, absorbs leftover width.
        events.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        events.setFixedCellSize(26);
    }

    private void openOriginal() {
        // Reads the selected lot's source at click time.
        Source source = selectedLot == null ? null : selectedLot.source();
        if (source == null || source.documentFile() == null) {
            return;
        }
        // DocumentFiling.open reports failure by returning false. The notice then names the file
        // reference that could not be opened.
        if (!DocumentFiling.open(source.documentFile())) {
            notice.setText("Оригиналът не се намери: " + source.documentFile());
            notice.setVisible(true);
            notice.setManaged(true);
        }
    }

    private void openPdf() {
        // Uses the rendered trace's article id, not the asked one, so the PDF matches what is on
        // screen.
        UUID id = trace == null ? null : trace.articleId();
        if (id == null) {
            return;
        }
        // Disabled during the download so a second press cannot start a parallel request. Both
        // callbacks enable it again.
        pdfButton.setDisable(true);
        runAsync(
                () -> {
                    // A failing download throws outside the try, so runAsync reports it through
                    // readable.
                    byte[] bytes = api.getBytes("/api/traceability/articles/" + id + "/pdf");
                    // Any failure while writing or opening the file, including one from
                    // SimulationGuard.checkFile, becomes an ApiException with status 0. readable
                    // then shows its non-empty message as it is.
                    try {
                        SimulationGuard.checkFile();
                        // Each request writes a new temporary file, and deleteOnExit removes it
                        // when the JVM exits.
                        Path file = Files.createTempFile("proslediemost-", ".pdf");
                        Files.write(file, bytes);
                        file.toFile().deleteOnExit();
                        // Desktop.open runs on the worker thread, so the FX thread does not wait
                        // while the file is being opened.
                        Desktop.getDesktop().open(file.toFile());
                        return file;
                    } catch (Exception e) {
                        throw new ApiException("PDF-ът не може да се отвори: " + e.getMessage(), 0);
                    }
                },
                file -> pdfButton.setDisable(false),
                error -> {
                    pdfButton.setDisable(false);
                    notice.setText("PDF-ът не се получи: " + error);
                    notice.setVisible(true);
                    notice.setManaged(true);
                });
    }

    private void clear(String placeholder) {
        // Resets the shown data and the selection but not the Asked state, so callers decide
        // whether the held id stays.
        trace = null;
        selectedLot = null;
        lots.getItems().clear();
        events.getItems().clear();
        lots.setPlaceholder(new Label(placeholder));
        events.setPlaceholder(new Label(""));
        summary.setText("");
        notice.setVisible(false);
        notice.setManaged(false);
        lotDetail.setText("Избери партида, за да видиш какво е станало с нея.");
        moreEvents.setVisible(false);
        moreEvents.setManaged(false);
        pdfButton.setDisable(true);
        originalButton.setDisable(true);
    }

    /** One summary sentence. */
    static String summaryOf(ArticleTrace trace) {
        // A null lot list counts as zero lots.
        List<LotTrace> rows = trace.lots() == null ? List.of() : trace.lots();
        // Lots in stock are those with a positive remaining quantity; a null remaining counts as
        // not in stock.
        long inStock = rows.stream().filter(l -> positive(l.remaining())).count();
        // Null quantities are skipped in the sums. Example: remaining 5, 0 and null with sold 2, 3
        // and null gives 3 lots, 1 in stock, остатък 5 and продадени 5.
        BigDecimal left = rows.stream().map(LotTrace::remaining).filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal sold = rows.stream().map(LotTrace::sold).filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        int businesses = trace.businessSales() == null ? 0 : trace.businessSales().size();
        int writeOffs = trace.writeOffs() == null ? 0 : trace.writeOffs().size();
        int returns = trace.returns() == null ? 0 : trace.returns().size();
        // The wording is singular only for a count of 1. Counts of business sales, write-offs and
        // returns appear only when non-zero.
        return rows.size() + (rows.size() == 1 ? " партида" : " партиди")
                + " · " + inStock + " в наличност"
                + " · остатък " + qty(left) + (trace.unit() == null ? "" : " " + trace.unit())
                + " · продадени " + qty(sold)
                + (businesses == 0 ? ""
                        : " · " + businesses + (businesses == 1 ? " продажба на фирма"
                                : " продажби на фирми"))
                + (writeOffs == 0 ? "" : " · брак " + times(writeOffs))
                + (returns == 0 ? "" : " · върнато на доставчик " + times(returns));
    }

    private static String times(int count) {
        // Example: 1 gives '1 път', and 3 gives '3 пъти'.
        return count + (count == 1 ? " път" : " пъти");
    }

    /**
     * The notice under the lot table: sales WITHOUT a lot (backorders),
     * anonymous returns and the server's warnings.
     */
    static String noticeOf(ArticleTrace trace) {
        // Each untraceable item becomes one part, and the parts are joined with '; ' behind a
        // single heading.
        List<String> parts = new java.util.ArrayList<>();
        if (trace.untraceable() != null) {
            List<BackorderSale> ahead = trace.untraceable().backorderSales() == null
                    ? List.of() : trace.untraceable().backorderSales();
            // All backorder sales are summed into one part. The unsettled quantity is appended
            // only when it is positive.
            if (!ahead.isEmpty()) {
                BigDecimal sold = ahead.stream().map(BackorderSale::quantity)
                        .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal open = ahead.stream().map(BackorderSale::open)
                        .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
                parts.add("продадено преди заприхождаване " + qty(sold)
                        + (positive(open) ? " (неуравнено " + qty(open) + ")" : ""));
            }
            List<AnonymousReturn> back = trace.untraceable().anonymousReturns() == null
                    ? List.of() : trace.untraceable().anonymousReturns();
            // Each anonymous return is listed separately. The candidate-lot count is added only
            // when the sale took from two or more lots; for example, 3 adds a note naming 3 lots.
            for (AnonymousReturn r : back) {
                parts.add("върнати " + qty(r.quantity())
                        + (r.returnedAt() == null ? "" : " на " + DAY_TIME.format(r.returnedAt()))
                        + (r.candidateLots() != null && r.candidateLots().size() >= 2
                                ? " - от продажба, взела от " + r.candidateLots().size() + " партиди" : ""));
            }
        }
        // An empty string means no notice, and render then hides the label.
        String text = parts.isEmpty() ? ""
                : "Непроследимо до партида: " + String.join("; ", parts) + ".";
        if (trace.warnings() != null && !trace.warnings().isEmpty()) {
            // Warnings follow the untraceable part after two spaces, or stand alone when there is
            // none.
            text += (text.isEmpty() ? "" : "  ") + "Внимание: "
                    + String.join("; ", trace.warnings()) + ".";
        }
        return text;
    }

    /** The document cell: filed note plus the arrival channel when known. */
    static String documentOf(LotTrace lot) {
        // Example: source label 'INV-12' and arrivedWith 'T-5' give 'INV-12 · T-5'. No source
        // gives '-' followed by any arrival.
        Source s = lot.source();
        String text = s == null ? "-" : dash(s.label());
        if (lot.arrivedWith() != null) {
            text += " · " + lot.arrivedWith();
        }
        return text;
    }

    /** The lot banner: identity, location, status, expiry, transfer origin and source. */
    static String lotDetailOf(LotTrace lot) {
        // The first line is always present. Transfer and source details each start a new line only
        // when they are known.
        StringBuilder text = new StringBuilder("Партида ").append(dash(lot.batchNumber()));
        if (lot.supplierLot() != null) {
            text.append(" (лот на доставчика ").append(lot.supplierLot()).append(')');
        }
        text.append(" · ").append(dash(lot.locationName())).append(" · ")
                .append(dash(lot.statusLabel()));
        if (lot.expiryDate() != null) {
            text.append(" · годна до ").append(date(lot.expiryDate()));
        }
        if (lot.arrivedWith() != null) {
            // A non-null arrivedWith adds the transfer line, with the origin location appended
            // when the trace names it.
            text.append("\nПрехвърлена с ").append(lot.arrivedWith())
                    .append(lot.originLocationName() == null
                            ? "" : " от " + lot.originLocationName());
        }
        if (lot.source() != null) {
            text.append('\n').append(sourceDetails(lot.source()));
        }
        return text.toString();
    }

    /** The supplier / producer-origin / incoming-control block shown under the banner. */
    static String sourceDetails(Source s) {
        StringBuilder text = new StringBuilder(dash(s.label()));
        // The EIK, the food-agency number and the address are printed only together with a
        // supplier name.
        if (s.supplierName() != null) {
            text.append(" · ").append(s.supplierName());
            if (s.supplierEik() != null) {
                text.append(", ЕИК ").append(s.supplierEik());
            }
            if (s.supplierFoodAgencyNumber() != null) {
                text.append(", рег. № БАБХ ").append(s.supplierFoodAgencyNumber());
            }
            if (s.supplierAddress() != null) {
                text.append(", ").append(s.supplierAddress());
            }
        }
        // join drops null or blank parts, so only the known producer, location and country appear.
        String origin = join(", ", s.producerName(), s.producerLocation(), s.countryOfOrigin());
        if (!origin.isEmpty()) {
            text.append(" · производител/произход: ").append(origin);
        }
        String control = controlOf(s.control());
        if (!control.isEmpty()) {
            text.append("\nВходящ контрол: ").append(control);
        }
        // Adds a note when the source was matched by batch number and supplier rather than by a
        // recorded origin.
        if (s.matchedByBatchNumber()) {
            text.append("\n(свързана с доставката по номер на партида и доставчик - "
                    + "прехвърлянето е отпреди запис на произхода)");
        }
        return text.toString();
    }

    /** The incoming-control values packed into one line; empty when nothing was entered. */
    static String controlOf(IncomingControl c) {
        // No control record gives an empty string, which sourceDetails treats as nothing to show.
        if (c == null) {
            return "";
        }
        // Each absent field becomes null and is skipped by join. The Boolean checks print either
        // the positive or the negated wording. Example: temperature 4.0, packagingOk true and
        // labelOk null give '4 °C, опаковка цяла'.
        return join(", ",
                c.receivedTemperature() == null ? null
                        : qty(c.receivedTemperature()) + " °C",
                c.packagingOk() == null ? null
                        : "опаковка " + (c.packagingOk() ? "цяла" : "НЕ е цяла"),
                c.labelOk() == null ? null
                        : "етикет " + (c.labelOk() ? "четлив" : "НЕ е четлив"),
                c.accompanyingDocument(),
                c.note(),
                c.acceptedBy() == null ? null
                        : "приел " + c.acceptedBy()
                                + (c.acceptedAt() == null ? "" : " на " + DAY_TIME.format(c.acceptedAt())),
                c.journal() == null ? null : "дневник: " + c.journal());
    }

    /**
     * The short name of one sale: time, cash register, cashier, fiscal-receipt
     * number, invoice buyer and whether it was returned or voided.
     */
    public static String saleLabel(SaleHeader sale) {
        // Parts are added in a fixed order, and each missing or blank field is left out. Status
        // RETURNED or VOIDED adds a marker; any other status adds nothing.
        StringBuilder text = new StringBuilder("Бон");
        if (sale.completedAt() != null) {
            // SHORT shows day, month and time in Sofia time, without the year.
            text.append(' ').append(SHORT.format(sale.completedAt()));
        }
        if (sale.registerName() != null && !sale.registerName().isBlank()) {
            text.append(" · ").append(sale.registerName());
        }
        if (sale.cashierName() != null && !sale.cashierName().isBlank()) {
            text.append(" · ").append(sale.cashierName());
        }
        if (sale.fiscalReceiptNumber() != null && !sale.fiscalReceiptNumber().isBlank()) {
            text.append(" · ФБ № ").append(sale.fiscalReceiptNumber());
        }
        if (sale.buyerName() != null && !sale.buyerName().isBlank()) {
            text.append(" · фактура за ").append(sale.buyerName());
        }
        if ("RETURNED".equals(sale.status())) {
            text.append(" · сторнирана");
        } else if ("VOIDED".equals(sale.status())) {
            text.append(" · анулирана");
        }
        return text.toString();
    }

    /**
     * The Документ cell of a movement: names its source document. A sale or
     * sale-return reference is a sale id - without a resolved label (see
     * {@link #lookupSaleLabels}) it is shown shortened to its first 8 characters.
     */
    public static String movementDocument(String type, String reference, String note,
            Map<String, String> saleLabels) {
        // A null type is treated as empty and falls to the default branches.
        String t = type == null ? "" : type;
        // Without a reference, only write-offs and transfer shortages get a fixed name; everything
        // else is a dash.
        if (reference == null || reference.isBlank()) {
            return switch (t) {
                case "WRITE_OFF" -> "Брак";
                case "TRANSFER_SHORTAGE" -> "Липса при прехвърляне";
                default -> "-";
            };
        }
        return switch (t) {
            case "SALE", "SALE_RETURN" -> {
                // A label resolved by lookupSaleLabels is preferred. Otherwise the id is cut to 8
                // characters, so 'abcdef12-3456-…' becomes 'Бон abcdef12'.
                String sale = saleLabels == null ? null : saleLabels.get(reference);
                String name = sale != null ? sale
                        : "Бон " + (reference.length() > 8 ? reference.substring(0, 8) : reference);
                // Returns get the same sale name behind an Сторно prefix.
                yield "SALE_RETURN".equals(t) ? "Сторно · " + name : name;
            }
            // The literal reference 'delivery' shows the generic word; any other reference is
            // shown as a document number.
            case "DELIVERY" -> "delivery".equals(reference)
                    ? "Доставка" : "Документ " + reference;
            case "STOCK_TAKE_SURPLUS", "STOCK_TAKE_SHORTAGE" -> "Инвентаризация";
            // Example: reference 'production 42' becomes 'Производство 42'.
            case "PRODUCTION" -> reference.startsWith("production ")
                    ? "Производство " + reference.substring("production ".length())
                    : "Производство";
            case "PRODUCTION_CONSUMPTION" -> reference.startsWith("production ")
                    ? "Производство " + reference.substring("production ".length())
                    : note != null && note.startsWith("За партида ")
                            ? "Производство · " + note.substring("За ".length())
                            : "Производство";
            case "WRITE_OFF" -> "Протокол " + reference;
            default -> reference;
        };
    }

    /**
     * The labels of sales: {@code SaleId -> short name}, fetched in batches off
     * the FX thread. A failed call leaves the map partial or empty - the
     * Документ column then stays generic.
     */
    public static void lookupSaleLabels(ApiClient api, java.util.Collection<UUID> saleIds,
            java.util.function.Consumer<Map<String, String>> onDone) {
        // Duplicates are removed while keeping first-seen order. With no ids, the method returns
        // without ever calling onDone.
        List<UUID> ids = new java.util.ArrayList<>(new java.util.LinkedHashSet<>(saleIds));
        if (ids.isEmpty()) {
            return;
        }
        Thread worker = new Thread(() -> {
            Map<String, String> labels = new java.util.HashMap<>();
            try {
                // ask for at most 500 sales per request
                for (int i = 0; i < ids.size(); i += 500) {
                    // Example: 1200 ids are sent as indexes 0-499, 500-999 and 1000-1199.
                    List<UUID> chunk = ids.subList(i, Math.min(ids.size(), i + 500));
                    // The sub-list view is copied into a new list for the request body.
                    SaleHeader[] headers = api.post("/api/sales/lookup",
                            new SaleLookupRequest(new java.util.ArrayList<>(chunk)),
                            SaleHeader[].class);
                    if (headers != null) {
                        for (SaleHeader h : headers) {
                            // Keys are the sale ids in UUID string form, the form movementDocument
                            // looks up by reference.
                            labels.put(h.id().toString(), saleLabel(h));
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                // labels stay generic without it
            }
            // onDone runs on the FX thread once the worker finishes, with whatever labels were
            // collected. A failure stops the remaining batches but keeps the labels from earlier
            // ones.
            Platform.runLater(() -> onDone.accept(labels));
        }, "sale-labels");
        // A daemon thread does not keep the JVM alive on exit.
        worker.setDaemon(true);
        worker.start();
    }

    /** The sale id a movement points at, or null (not a sale event/not an id). */
    public static UUID saleIdOf(String type, String reference) {
        // Only SALE and SALE_RETURN movements carry a sale id.
        if (!("SALE".equals(type) || "SALE_RETURN".equals(type)) || reference == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed. A reference that is not a UUID yields null
            // instead of an exception.
            return UUID.fromString(reference.trim());
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }

    private static <S> TableColumn<S, String> text(
            String title, double width, Function<S, String> value) {
        TableColumn<S, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        // The value function runs only for non-null rows; empty rows get an empty string.
        column.setCellValueFactory(
                cell -> new SimpleStringProperty(
                        cell.getValue() == null ? "" : value.apply(cell.getValue())));
        return column;
    }

    private static <S> TableColumn<S, String> number(
            String title, double width, Function<S, String> value) {
        TableColumn<S, String> column = text(title, width, value);
        // Right-aligns the column. remainingColumn and the events quantity column override the
        // cell style with their own, which repeat the alignment.
        column.setStyle("-fx-alignment: CENTER-RIGHT;");
        return column;
    }

    private static boolean positive(BigDecimal value) {
        // Null counts as not positive.
        return value != null && value.signum() > 0;
    }

    /** Bulgarian decimal comma, trailing zeros stripped. */
    static String qty(BigDecimal value) {
        // Example: 12.500 gives '12,5', 100 gives '100' because toPlainString avoids exponent
        // form, and null gives '-'.
        return value == null
                ? "-"
                : value.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** A signed quantity: + always shown on incomes, - always on outcomes. */
    private static String signed(BigDecimal value) {
        if (value == null) {
            return "-";
        }
        // Negative values already carry their minus from qty, and zero gets no sign. Example: 3
        // gives '+3', and -2.50 gives '-2,5'.
        return (value.signum() > 0 ? "+" : "") + qty(value);
    }

    private static String date(java.time.LocalDate date) {
        return date == null ? "-" : DAY.format(date);
    }

    private static String dash(String value) {
        // Null, empty and whitespace-only text all show as a dash.
        return value == null || value.isBlank() ? "-" : value;
    }

    /**
     * Skips null and blank parts and trims the rest before joining, so no leading or doubled
     * separators appear. All-empty input gives an empty string.
     */
    private static String join(String separator, String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            if (!text.isEmpty()) {
                text.append(separator);
            }
            text.append(part.trim());
        }
        return text.toString();
    }

    /**
     * Plain-Bulgarian load errors: the server's own message when it is readable
     * text, otherwise a note from the status code (404 means the server has no
     * traceability API yet).
     */
    static String readable(ApiException e) {
        // A missing message is treated as empty.
        String message = e.getMessage() == null ? "" : e.getMessage().trim();
        // Text that starts with '{' or '<' is not shown; the status code is used instead.
        if (!message.isEmpty() && !message.startsWith("{") && !message.startsWith("<")) {
            return message;
        }
        // Example: an empty message with status 404 gives the note about the missing traceability
        // service, and status 500 gives the generic error naming 500.
        return e.statusCode() == 404
                ? "сървърът още няма проследимост - услугите не са обновени."
                : "сървърът отговори с грешка " + e.statusCode() + ".";
    }

    private <T> void runAsync(
            java.util.function.Supplier<T> call,
            java.util.function.Consumer<T> onSuccess,
            java.util.function.Consumer<String> onError) {
        // Each call gets its own thread, so the FX thread only starts work and receives results.
        Thread worker = new Thread(
                () -> {
                    try {
                        T result = call.get();
                        // The success and error callbacks are both posted with Platform.runLater,
                        // so they may touch JavaFX nodes and the shared fields.
                        Platform.runLater(() -> onSuccess.accept(result));
                    } catch (ApiException e) {
                        // API failures become readable text. Any other exception is reported with
                        // its toString behind an unexpected-error prefix.
                        Platform.runLater(() -> onError.accept(readable(e)));
                    } catch (Exception e) {
                        Platform.runLater(
                                () -> onError.accept("Неочаквана грешка: " + e));
                    }
                },
                "traceability-api-call");
        // Daemon workers do not keep the application running after the window closes.
        worker.setDaemon(true);
        worker.start();
    }
}
