/*
 * A JavaFX pane that shows the change log as a table, with a text search and a kind filter above
 * it. Loading goes through Background.run on api::changes each time the section is shown or its
 * reload button is pressed. The result arrives in show, which keeps the whole list in the lines
 * field. applyFilter then rebuilds the table rows and the summary from that stored list only, so
 * typing or picking a filter never calls the API again.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ForecastDtos;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Секцията „Дневник" – историята на промените: минимумите, правилата, календарът, включванията и
 * проверките на точността, най-новите отгоре.
 *
 * Как работи:
 *  - Бутонът Обнови и показването на секцията зареждат дневника наново.
 *  - Търсачката и типовият филтър не правят повторни заявки: работят по вече заредения списък.
 */
final class OrdersLogSection extends BorderPane implements ModuleSection {
    /**
     * Display labels for the combo box. applyFilter maps the chosen label to FILTER_KINDS by its
     * index, so both lists must keep the same order and length.
     */
    static final List<String> FILTERS = List.of("Всичко",
            "Минимуми", "Правила",
            "Календар",
            "Авто минимум",
            "Точност", "История",
            "Разбор");
    /** Видовете записи за всеки филтър, със същия индекс като в FILTERS; празно значи всички. */
    static final List<String> FILTER_KINDS = List.of("", "MINIMUM", "RULE", "MOVED_DAY,HOLIDAY_ANSWER", "SWITCH",
            "ACCURACY", "HISTORY", "POSTMORTEM,PROPOSAL,LEARNED,LESSON");
    private final OrdersApi api;
    private final StatusBanner banner;
    /**
     * Read on every cell value computation of the "when" column, so relative day texts follow
     * whatever date the supplier currently returns.
     */
    private final Supplier<LocalDate> today;

    /** Дали запис от вида kind минава през филтъра; празен или липсващ филтър пропуска всичко. */
    static boolean shows(String filterKinds, String kind) {
        // One filter entry may list several kinds separated by commas, and the kind must equal one
        // part exactly, case included. For example, filter "MOVED_DAY,HOLIDAY_ANSWER" with kind
        // "HOLIDAY_ANSWER" splits into two parts and matches the second. A null kind equals no
        // part, so any non-empty filter hides it.
        if (filterKinds != null && !filterKinds.isEmpty()) {
            for (String one : filterKinds.split(",")) {
                if (one.equals(kind)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private final TextField search = new TextField();
    private final ComboBox<String> filter = new ComboBox<>();
    private final Label summary = new Label();
    private final TableView<ForecastDtos.ChangeLine> table = new TableView<>();
    private final Button reload = new Button("Обнови");
    /**
     * The last loaded list, which is never null because show swaps null for an empty list. Search
     * and filter always work on this list.
     */
    private List<ForecastDtos.ChangeLine> lines = List.of();

    OrdersLogSection(OrdersApi api, StatusBanner banner, Supplier<LocalDate> today) {
        this.api = api;
        this.banner = banner;
        this.today = today;
        search.setPromptText("Търси артикул, текст, човек…");
        // Each keystroke refilters the stored list at once.
        search.textProperty().addListener((obs, old, value) -> applyFilter());
        HBox.setHgrow(search, Priority.ALWAYS);
        filter.getItems().setAll(FILTERS);
        // Starts on the first label, whose kind string is empty, so every line shows until the
        // user picks another.
        filter.setValue(FILTERS.get(0));
        filter.setOnAction(e -> applyFilter());
        HBox tools = new HBox(6.0, search, filter);
        tools.setAlignment(Pos.CENTER_LEFT);
        summary.getStyleClass().add("text-muted");
        summary.setWrapText(true);
        // Double.NEGATIVE_INFINITY is the value JavaFX uses for "use preferred size", so the
        // wrapped summary keeps its full height instead of being cut.
        summary.setMinHeight(Double.NEGATIVE_INFINITY);
        table.setPlaceholder(new Label("Още няма промени."));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        TableColumn<ForecastDtos.ChangeLine, String> when = new TableColumn<>("Кога");
        // OrdersText.when formats the change time relative to today.get(), in the system time
        // zone.
        when.setCellValueFactory(c -> new ReadOnlyStringWrapper(OrdersText.when(c.getValue().at(), today.get(),
                ZoneId.systemDefault())));
        when.setPrefWidth(90.0);
        when.setMinWidth(80.0);
        TableColumn<ForecastDtos.ChangeLine, String> kind = new TableColumn<>("Какво");
        kind.setCellValueFactory(c -> new ReadOnlyStringWrapper(ForecastText.changeKind(c.getValue().kind())));
        kind.setPrefWidth(96.0);
        kind.setMinWidth(90.0);
        TableColumn<ForecastDtos.ChangeLine, String> article = new TableColumn<>("Артикул");
        // A missing article is shown as an empty string.
        article.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().article() == null ? ""
                : c.getValue().article()));
        article.setCellFactory(OrdersLogSection::wrapping);
        article.setPrefWidth(170.0);
        TableColumn<ForecastDtos.ChangeLine, String> text = new TableColumn<>("Промяна");
        text.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().text()));
        text.setCellFactory(OrdersLogSection::wrapping);
        text.setPrefWidth(360.0);
        TableColumn<ForecastDtos.ChangeLine, String> who = new TableColumn<>("Кой");
        who.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().changedBy() == null ? ""
                : c.getValue().changedBy()));
        who.setCellFactory(OrdersLogSection::wrapping);
        who.setPrefWidth(120.0);
        table.getColumns().setAll(List.of(when, kind, article, text, who));
        VBox list = new VBox(6.0, tools, summary, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        list.setPadding(new Insets(0.0, 12.0, 0.0, 0.0));
        setCenter(list);
        // The button is created here but placed by the host, which receives it from
        // sectionActions.
        reload.setOnAction(e -> refresh());
    }

    /** Клетка, чийто текст се пренася по ширината на колоната. */
    private static TableCell<ForecastDtos.ChangeLine, String> wrapping(TableColumn<ForecastDtos.ChangeLine, String> column) {
        return new TableCell<ForecastDtos.ChangeLine, String>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Clearing the text leaves only the graphic to show the value.
                setText(null);
                if (!empty && value != null) {
                    Text text = new Text(value);
                    // The Text is bound to the column width minus 16, so it reflows whenever the
                    // column is resized.
                    text.wrappingWidthProperty().bind(column.widthProperty().subtract(16));
                    setGraphic(text);
                    return;
                }
                // Empty rows and null values drop the graphic, so a reused cell does not keep an
                // old row's text.
                setGraphic(null);
            }
        };
    }

    @Override
    public List<Node> sectionActions() {
        return List.of(reload);
    }

    @Override
    public void onSectionShown() {
        refresh();
    }

    void refresh() {
        // The API call runs in the background. Success goes to show, and failure only reports to
        // the banner, so the previously loaded lines stay on screen.
        Background.run(api::changes, this::show,
                error -> banner.error("Дневникът не се зареди: "
                + error));
    }

    void show(List<ForecastDtos.ChangeLine> fresh) {
        lines = fresh == null ? List.of() : fresh;
        applyFilter();
    }

    void applyFilter() {
        // Trimmed and lowercased with Locale.ROOT, the same way matches lowercases each field.
        String text = search.getText() == null ? "" : search.getText().trim().toLowerCase(Locale.ROOT);
        // indexOf gives -1 for a value that is not in FILTERS, such as null, and Math.max turns it
        // into 0, the show-all entry.
        String kind = FILTER_KINDS.get(Math.max(0, FILTERS.indexOf(filter.getValue())));
        List<ForecastDtos.ChangeLine> visible = new ArrayList<>();
        for (ForecastDtos.ChangeLine line : lines) {
            // A line is kept only if its kind passes the filter and, when the search text is not
            // empty, matches also accepts it.
            if (!shows(kind, line.kind()) || !text.isEmpty() && !matches(line, text)) {
                continue;
            }
            visible.add(line);
        }
        table.getItems().setAll(visible);
        // Singular form for exactly one line. The total is added only while something is hidden: 3
        // of 10 visible gives "3 промени от 10", and all 10 visible gives "10 промени".
        summary.setText(visible.size() + (visible.size() == 1 ? " промяна"
                : " промени")
                + (visible.size() == lines.size() ? "" : " от " + lines.size())
                + " · минимумите, правилата, календарът, включванията и проверките на точността, най-новите отгоре.");
    }

    /** Търсеният текст (вече с малки букви) се среща в артикула, текста или автора на промяната. */
    static boolean matches(ForecastDtos.ChangeLine line, String text) {
        // Null fields are skipped, and the first field that contains the text returns true.
        for (String field : new String[]{line.article(), line.text(), line.changedBy()}) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(text)) {
                return true;
            }
        }
        return false;
    }

    TableView<ForecastDtos.ChangeLine> table() {
        return table;
    }
}
