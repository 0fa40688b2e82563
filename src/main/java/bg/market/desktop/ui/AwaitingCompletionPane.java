/*
 * Shows the products the server lists as awaiting completion and lets the user filter and open
 * them. load() fetches the JSON list on a daemon thread and turns each element into a Row. Back on
 * the FX thread it replaces rows, updates the status label, reports the count through onCount and
 * calls show(). show() filters rows by the origin combo and the search text into the table; both
 * controls refilter on each change without fetching again. A double-click hands the row's id to
 * openArticle. The constructor loads nothing, so the list stays empty until load() is called.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Артикулите, създадени на касата или от доставка, които още чакат да бъдат допълнени.
 *  Списъкът идва от сървъра ({@code /api/products/awaiting-completion}); двоен клик отваря артикула.
 */
final class AwaitingCompletionPane extends VBox {

    static final String ABOUT =
            "Артикули, създадени на касата или от доставка, които още не са допълнени - "
            + "отвори всеки с двоен клик и го запази в Артикли.";

    /**
     * These strings are both the combo choices and the values stored in Row.from. show() compares
     * them directly, so a Row's origin must be one of these exact constants.
     */
    static final String ALL = "Всички";
    static final String TILL = "От касата";
    static final String DELIVERY = "От доставка";

    /** Един ред от списъка - ровим се в JSON-а веднъж и връщаме чисто. */
    record Row(UUID id, String name, String barcodes,
               BigDecimal cost, BigDecimal sale,
               String from, String createdBy, Instant createdAt) {}

    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private final ApiClient api;
    private final java.util.function.Consumer<UUID> openArticle;
    private final java.util.function.Consumer<Integer> onCount;
    private final TableView<Row> table = new TableView<>();
    private final TextField search = new TextField();
    private final ComboBox<String> origin = new ComboBox<>(FXCollections.observableArrayList(
            ALL, TILL, DELIVERY));
    private final Label state = new Label();

    /**
     * Holds the full result of the last successful load, and is only assigned on the FX thread.
     * The table always shows a filtered copy of it, never the list itself.
     */
    private List<Row> rows = List.of();

    AwaitingCompletionPane(ApiClient api, java.util.function.Consumer<UUID> openArticle,
                           java.util.function.Consumer<Integer> onCount) {
        this.api = api;
        this.openArticle = openArticle;
        this.onCount = onCount;
        setSpacing(8);
        setPadding(new Insets(4));

        Button refresh = new Button("Опресни");
        refresh.setOnAction(e -> load());

        search.setPromptText("търси в списъка - име или баркод");
        // Refiltering is local on every keystroke; there is no server call.
        search.textProperty().addListener((o, a, b) -> show());
        origin.getSelectionModel().select(ALL);
        origin.valueProperty().addListener((o, a, b) -> show());

        HBox top = new HBox(8, search, origin, refresh, state);
        HBox.setHgrow(search, Priority.ALWAYS);
        state.getStyleClass().add("text-muted");

        table.getColumns().setAll(List.of(
                column("Откъде", 100, Row::from),
                column("Име", 280, Row::name),
                column("Баркод", 150, Row::barcodes),
                column("Доставна", 80, r -> money(r.cost())),
                column("Продажна", 80, r -> money(r.sale())),
                column("Създаден от", 140, r -> r.createdBy() == null ? "" : r.createdBy()),
                column("Кога", 130, r -> r.createdAt() == null ? "" :
                        WHEN.format(r.createdAt().atZone(ZoneId.systemDefault())))));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label("Няма артикули, които чакат корекция."));
        table.setRowFactory(t -> {
            TableRow<Row> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Empty filler rows have no item, so they are skipped. If openArticle is null, a
                // double-click does nothing.
                if (e.getClickCount() == 2 && !row.isEmpty() && openArticle != null) {
                    openArticle.accept(row.getItem().id());
                }
            });
            row.setTooltip(new Tooltip(
                    "Двоен клик - отваря артикула. Запази го, за да излезе от списъка."));
            return row;
        });

        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().addAll(top, table);
    }

    /** Дърпа списъка от сървъра във фонова нишка и го показва. */
    void load() {
        // Set before the worker starts. On failure it is replaced by the error text, and the rows
        // and table keep whatever they showed before.
        state.setText("Чета…");
        Thread worker = new Thread(() -> {
            JsonNode list;
            try {
                list = api.get("/api/products/awaiting-completion", JsonNode.class);
            } catch (RuntimeException e) {
                Platform.runLater(() -> state.setText("⚠ Списъкът не се прочете: "
                        + e.getMessage()));
                return;
            }
            List<Row> read = new ArrayList<>();
            for (JsonNode n : list) {
                List<String> codes = new ArrayList<>();
                n.path("barcodes").forEach(c -> codes.add(c.asText()));
                // Uses displayName when it is present and not blank, otherwise name.
                String shown = n.hasNonNull("displayName") && !n.path("displayName").asText().isBlank()
                        ? n.path("displayName").asText() : n.path("name").asText();
                // Any origin other than "DELIVERY", including a missing one, is labelled as coming
                // from the till.
                read.add(new Row(
                        UUID.fromString(n.path("id").asText()),
                        shown,
                        String.join(", ", codes),
                        decimal(n.path("purchasePrice")),
                        decimal(n.path("salePrice")),
                        "DELIVERY".equals(n.path("from").asText()) ? DELIVERY : TILL,
                        n.hasNonNull("createdBy") ? n.path("createdBy").asText() : null,
                        instant(n.path("createdAt"))));
            }
            // All UI and field updates happen here on the FX thread, so show() reads rows on the
            // thread that writes it.
            Platform.runLater(() -> {
                rows = read;
                // The count is the full list size, not the filtered one, and it is blank when
                // nothing is waiting.
                state.setText(read.isEmpty() ? "" : read.size() + " чакат корекция");
                if (onCount != null) {
                    onCount.accept(read.size());
                }
                show();
            });
        }, "awaiting-completion");
        // As a daemon, the worker does not keep the JVM alive when the application exits.
        worker.setDaemon(true);
        worker.start();
    }

    private void show() {
        // Names are upper-cased the same way as the query, so the name match ignores case.
        // Barcodes are searched as stored, against the upper-cased query.
        String q = search.getText() == null ? "" : search.getText().trim().toUpperCase(Locale.ROOT);
        // A null combo value acts as ALL.
        String from = origin.getValue() == null ? ALL : origin.getValue();
        table.setItems(FXCollections.observableArrayList(rows.stream()
                .filter(r -> ALL.equals(from) || from.equals(r.from()))
                .filter(r -> q.isEmpty()
                        || r.name().toUpperCase(Locale.ROOT).contains(q)
                        || r.barcodes().contains(q))
                .toList()));
    }

    private static TableColumn<Row, String> column(String title, double width,
                                                   java.util.function.Function<Row, String> value) {
        TableColumn<Row, String> col = new TableColumn<>(title);
        // The getter is wrapped once per cell request. The property is not linked to the record,
        // which is immutable anyway.
        col.setCellValueFactory(d -> new SimpleStringProperty(value.apply(d.getValue())));
        col.setPrefWidth(width);
        return col;
    }

    private static String money(BigDecimal v) {
        // Rounds half-up to two places; for example, 1.005 becomes "1.01 €". A null price shows as
        // an empty cell.
        return v == null ? "" : v.setScale(2, RoundingMode.HALF_UP).toPlainString() + " €";
    }

    private static Instant instant(JsonNode n) {
        // Only a textual node is parsed as an ISO-8601 instant. Other nodes and parse failures
        // yield null, which the "Кога" column shows as empty.
        try { return n != null && n.isTextual() ? Instant.parse(n.asText()) : null; }
        catch (RuntimeException e) { return null; }
    }

    private static BigDecimal decimal(JsonNode n) {
        // Null and missing nodes give null, so a price that is absent shows blank instead of zero.
        return n == null || n.isNull() || n.isMissingNode() ? null : n.decimalValue();
    }
}
