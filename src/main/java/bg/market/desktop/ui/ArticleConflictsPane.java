/*
 * A JavaFX panel that lists articles with problems. `load()` reads the service's conflict notes on
 * a background thread and adds its own checks for negative stock and for missing or old sales. It
 * then builds one row per listed article plus a count per problem kind, and hands everything to
 * the FX thread in a single `Platform.runLater`. `show()` refilters the loaded rows whenever the
 * selected filter or the search text changes. `note()` renders the problem column from that same
 * selection and the shared `labels` map. Double-clicking a row passes its id to the `openArticle`
 * callback.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.WarehouseDtos;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Списък на артикулите с проблем: бележките от
 * {@code /api/products/conflicts} плюс собствените проверки за
 * наличност и продажби, с филтри по вид проблем отляво.
 */
final class ArticleConflictsPane extends VBox {
    static final String ABOUT =
            "Артикули с проблем - баркодове, които скенерът или общата "
            + "библиотека не приемат, цени под доставната, един артикул "
            + "записан различно, отрицателна наличност, непродавани.";
    /**
     * Sentinel filter kind meaning "at least one note". `show()` and `note()` test for it before
     * treating a kind as a key into a row's notes.
     */
    private static final String ALL = "ALL";
    /** Ярлиците на проверките, които се правят тук. */
    private static final Map<String, String> OWN = new LinkedHashMap<>();
    static {
        OWN.put("NEGATIVE_STOCK", "Отрицателна наличност");
        OWN.put("NEVER_SOLD", "Никога непродаван");
        OWN.put("NOT_SOLD_YEAR", "Непродаван над година");
    }

    private final ApiClient api;
    /**
     * May be null; the double-click handler checks it before calling.
     */
    private final Consumer<UUID> openArticle;

    /** Един ред = един артикул с бележките му по вид проблем. */
    record Row(UUID id, String name, Integer plu, String barcodes,
               BigDecimal sale, BigDecimal cost,
               Map<String, String> notes) {}

    /** Един филтър отляво с броя артикули в него. */
    record Filter(String kind, String label, int count) {}

    private final ListView<Filter> filters = new ListView<>();
    private final TableView<Row> table = new TableView<>();
    private final TextField search = new TextField();
    private final Label state = new Label();
    /** Всички редове от последното зареждане. */
    private List<Row> rows = List.of();
    /** Ярлиците от услугата плюс собствените. */
    private final Map<String, String> labels = new LinkedHashMap<>();

    ArticleConflictsPane(ApiClient api, Consumer<UUID> openArticle) {
        this.api = api;
        this.openArticle = openArticle;
        setSpacing(8);
        setPadding(new Insets(4));

        Button refresh = new Button("Опресни");
        refresh.setOnAction(e -> load());
        search.setPromptText("търси в списъка - име или баркод");
        // Every keystroke refilters the already loaded rows; nothing is fetched again.
        search.textProperty().addListener((o, was, now) -> show());
        HBox top = new HBox(8, search, refresh, state);
        HBox.setHgrow(search, Priority.ALWAYS);
        state.getStyleClass().add("text-muted");

        filters.setPrefWidth(300);
        filters.setMinWidth(260);
        filters.setCellFactory(v -> new ListCell<>() {
            @Override
            protected void updateItem(Filter f, boolean empty) {
                super.updateItem(f, empty);
                // The list shows the label with its article count, such as "Отрицателна наличност
                // (4)".
                setText(empty || f == null ? null
                        : f.label() + "  (" + f.count() + ")");
                // The style is reset to empty for non-ALL items because cells are reused, so bold
                // would otherwise stay on whichever cell last showed ALL.
                setStyle(f != null && ALL.equals(f.kind())
                        ? "-fx-font-weight: bold;" : "");
            }
        });
        // Changing the filter also changes what `note()` returns for the problem column, and
        // `show()` re-sets the table items so those cells are recomputed.
        filters.getSelectionModel().selectedItemProperty()
                .addListener((o, was, now) -> show());

        table.getColumns().setAll(List.of(
                column("Име", 260, Row::name),
                column("PLU", 60, r -> r.plu() == null ? ""
                        : String.valueOf(r.plu())),
                column("Баркодове", 170, Row::barcodes),
                column("Продажна", 80, r -> money(r.sale())),
                column("Доставна", 80, r -> money(r.cost())),
                column("Проблем", 360, this::note)));
        table.setColumnResizePolicy(
                TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label("Избери филтър вляво."));
        table.setRowFactory(t -> {
            TableRow<Row> r = new TableRow<>();
            r.setOnMouseClicked(e -> {
                // Empty filler rows have no item, so without the `isEmpty` check `getItem().id()`
                // would fail.
                if (e.getClickCount() == 2 && !r.isEmpty()
                        && openArticle != null) {
                    openArticle.accept(r.getItem().id());
                }
            });
            r.setTooltip(new Tooltip("Двоен клик - отваря артикула."));
            return r;
        });
        HBox body = new HBox(8, filters, table);
        HBox.setHgrow(table, Priority.ALWAYS);
        VBox.setVgrow(body, Priority.ALWAYS);
        filters.setMaxHeight(Double.MAX_VALUE);

        getChildren().addAll(top, body);
    }

    /** Зарежда проблемите във фонова нишка и обновява изгледа. */
    void load() {
        // Touches a label before starting the worker, so `load()` has to be called on the FX
        // thread.
        state.setText("Проверявам артикулите…");
        Thread t = new Thread(() -> {
            // --- 1. Бележките от услугата ----------------------------
            JsonNode conflicts;
            try {
                // If this call fails, the load stops here and the previous rows, filters and
                // selection stay on screen, with only the warning shown.
                conflicts = api.get("/api/products/conflicts",
                        JsonNode.class);
            } catch (RuntimeException e) {
                String msg = e.getMessage();
                Platform.runLater(() -> state.setText(
                        "⚠ Артикулите не се прочетоха: " + msg));
                return;
            }
            Map<String, String> kinds = new LinkedHashMap<>();
            // A missing `kinds` node yields no fields, so the map simply starts empty.
            conflicts.path("kinds").fields().forEachRemaining(
                    e -> kinds.put(e.getKey(), e.getValue().asText()));
            // Own kinds are added after the service's, so they come last, and a service kind with
            // the same key takes the local label.
            kinds.putAll(OWN);

            // --- 2а. Наличностите (отрицателна) ----------------------
            List<String> unread = new ArrayList<>();
            Map<UUID, BigDecimal> stock = new HashMap<>();
            try {
                WarehouseDtos.Valuation v = api.get(
                        "/api/inventory/reports/valuation",
                        WarehouseDtos.Valuation.class);
                // Lines with a null quantity are skipped, so those articles never get a
                // negative-stock note; a repeated article id keeps the last line's quantity.
                for (WarehouseDtos.ValuationLine line : v.lines()) {
                    if (line.quantity() != null) {
                        stock.put(line.articleId(), line.quantity());
                    }
                }
            } catch (RuntimeException e) {
                unread.add("наличностите");
                // Without stock data the kind is removed, so it gets no filter and the check at
                // the row step is skipped.
                kinds.remove("NEGATIVE_STOCK");
            }

            // --- 2б. Последни продажби (никога/годишна) --------------
            // Взема се по-късната дата от новите продажби и от
            // историята на старата програма.
            Map<UUID, LocalDate> lastSold = new HashMap<>();
            // Only the new-sales endpoint decides this flag; losing the old history alone keeps
            // both sales checks active.
            boolean salesRead = true;
            try {
                JsonNode here = api.get(
                        "/api/sales/articles/last-sold", JsonNode.class);
                // Timestamps become dates in the system time zone, and `merge` keeps the later
                // date when an article already has one.
                here.fields().forEachRemaining(e -> lastSold.merge(
                        UUID.fromString(e.getKey()),
                        Instant.parse(e.getValue().asText())
                                .atZone(ZoneId.systemDefault()).toLocalDate(),
                        (a, b) -> a.isAfter(b) ? a : b));
            } catch (RuntimeException e) {
                salesRead = false;
            }
            try {
                JsonNode old = api.get(
                        "/api/order-planning/demand-history/last-sales",
                        JsonNode.class);
                // The old history already holds plain ISO dates, merged with the same
                // keep-the-later rule, so whichever source saw the latest sale wins.
                old.fields().forEachRemaining(e -> lastSold.merge(
                        UUID.fromString(e.getKey()),
                        LocalDate.parse(e.getValue().asText()),
                        (a, b) -> a.isAfter(b) ? a : b));
            } catch (RuntimeException e) {
                // без историята на старата програма се продължава само
                // с новите продажби.
            }
            if (!salesRead) {
                unread.add("продажбите");
                kinds.remove("NEVER_SOLD");
                kinds.remove("NOT_SOLD_YEAR");
            }
            // A sale exactly one year ago is not before `yearAgo` and is not flagged; one day
            // earlier is.
            LocalDate yearAgo = LocalDate.now().minusYears(1);

            // --- 3. Редовете: артикулите с нашите бележки ------------
            List<Row> read = new ArrayList<>();
            // Rows come only from the service's article list, so the local checks never add an
            // article the service did not return. A missing `articles` node gives no rows.
            for (JsonNode n : conflicts.path("articles")) {
                UUID id = UUID.fromString(n.path("id").asText());
                Map<String, String> notes = new LinkedHashMap<>();
                n.path("notes").fields().forEachRemaining(
                        e -> notes.put(e.getKey(), e.getValue().asText()));

                BigDecimal onHand = stock.get(id);
                if (kinds.containsKey("NEGATIVE_STOCK")
                        && onHand != null && onHand.signum() < 0) {
                    notes.put("NEGATIVE_STOCK",
                            "наличност " + onHand.stripTrailingZeros()
                            .toPlainString());
                }
                if (salesRead) {
                    LocalDate last = lastSold.get(id);
                    // With no date from either source the article is treated as never sold.
                    if (last == null) {
                        notes.put("NEVER_SOLD",
                                "няма продажба нито тук, нито в старата "
                                        + "програма");
                    } else if (last.isBefore(yearAgo)) {
                        notes.put("NOT_SOLD_YEAR",
                                "последна продажба "
                                + String.format("%02d.%02d.%d",
                                        last.getDayOfMonth(),
                                        last.getMonthValue(), last.getYear()));
                    }
                }
                List<String> codes = new ArrayList<>();
                n.path("barcodes").forEach(c -> codes.add(c.asText()));
                read.add(new Row(id, n.path("name").asText(),
                        n.hasNonNull("pluCode")
                                ? n.path("pluCode").asInt() : null,
                        String.join(", ", codes),
                        decimal(n.path("salePrice")),
                        decimal(n.path("purchasePrice")), notes));
            }

            // --- 4. Филтрите: „всички“ и по един за всеки вид --------
            List<Filter> list = new ArrayList<>();
            // The first filter counts rows with any note. It is always present, so `list.get(0)`
            // below is never out of range.
            list.add(new Filter(ALL, "Всички с проблем",
                    (int) read.stream().filter(r -> !r.notes().isEmpty())
                            .count()));
            // Every remaining kind gets a filter, even one with zero matching rows.
            kinds.forEach((kind, label) -> list.add(new Filter(kind, label,
                    (int) read.stream().filter(r -> r.notes().containsKey(kind))
                            .count())));

            int total = read.size();
            // `labels`, `rows` and the filter list are replaced together on the FX thread, so
            // `show()` and `note()` never mix data from two loads.
            Platform.runLater(() -> {
                labels.clear();
                labels.putAll(kinds);
                rows = read;
                Filter was = filters.getSelectionModel().getSelectedItem();
                filters.setItems(FXCollections.observableArrayList(list));
                // Filters are records with counts, so a new instance differs from the old one. The
                // previous selection is found again by kind, falling back to ALL when that kind
                // disappeared.
                Filter again = was == null ? list.get(0) : list.stream()
                        .filter(f -> f.kind().equals(was.kind()))
                        .findFirst().orElse(list.get(0));
                filters.getSelectionModel().select(again);
                state.setText(total + " артикула проверени"
                        + (unread.isEmpty() ? ""
                        : " · не се прочетоха " + String.join(" и ", unread)));
                // Called explicitly so the table shows the new rows whether or not the selection
                // change above fired the listener.
                show();
            });
        }, "article-conflicts");
        // A daemon thread does not keep the application alive if a request is still pending on
        // exit.
        t.setDaemon(true);
        t.start();
    }

    /** Показва редовете за избрания филтър и търсенето. */
    private void show() {
        Filter f = filters.getSelectionModel().getSelectedItem();
        // With no filter selected the table is emptied instead of showing every row.
        if (f == null) {
            table.getItems().clear();
            return;
        }
        // The query is trimmed and upper-cased with `Locale.ROOT`. Names are upper-cased the same
        // way, but barcodes are matched as stored against the upper-cased query.
        String q = search.getText() == null ? ""
                : search.getText().trim().toUpperCase(Locale.ROOT);
        List<Row> shown = rows.stream()
                .filter(r -> ALL.equals(f.kind())
                        ? !r.notes().isEmpty() : r.notes().containsKey(f.kind()))
                .filter(r -> q.isEmpty() || r.name().toUpperCase(Locale.ROOT).contains(q)
                        || r.barcodes().contains(q))
                .toList();
        table.setItems(FXCollections.observableArrayList(shown));
        // The placeholder wording depends on whether the empty result is for all problems or for
        // one kind.
        table.setPlaceholder(new Label(ALL.equals(f.kind())
                ? "Няма артикули с проблем." : "Няма артикули с този проблем."));
    }

    /** Клетката „Проблем“: бележката за избрания вид или всички с ярлиците им. */
    private String note(Row r) {
        Filter f = filters.getSelectionModel().getSelectedItem();
        // With a specific kind selected, the cell shows just that note, or empty if the row lacks
        // it.
        if (f != null && !ALL.equals(f.kind())) {
            return r.notes().getOrDefault(f.kind(), "");
        }
        List<String> parts = new ArrayList<>();
        // For ALL, each note is prefixed with its label, or with the raw kind if no label is
        // known, and joined with " · ". For example: "Отрицателна наличност: наличност -2 · Никога
        // непродаван: …".
        r.notes().forEach((kind, text) -> parts.add(
                labels.getOrDefault(kind, kind) + ": " + text));
        return String.join(" · ", parts);
    }

    private static TableColumn<Row, String> column(String title, double width,
                                                   Function<Row, String> value) {
        TableColumn<Row, String> col = new TableColumn<>(title);
        // The value function runs each time a cell is updated, so the problem column follows the
        // filter selected at that moment.
        col.setCellValueFactory(d -> new SimpleStringProperty(value.apply(d.getValue())));
        col.setPrefWidth(width);
        return col;
    }

    /** Сума с два знака след запетаята и знак за евро. */
    private static String money(BigDecimal value) {
        // HALF_UP rounding to two places turns 1.005 into "1.01 €" and 2 into "2.00 €"; null gives
        // an empty cell.
        return value == null ? "" : value.setScale(2, RoundingMode.HALF_UP)
                .toPlainString() + " €";
    }

    /** Число от JSON или {@code null} при липса. */
    private static BigDecimal decimal(JsonNode n) {
        // `path()` returns a missing node instead of null for absent fields, so both missing and
        // JSON null prices become null and show as empty.
        return n == null || n.isNull() || n.isMissingNode()
                ? null : n.decimalValue();
    }
}
