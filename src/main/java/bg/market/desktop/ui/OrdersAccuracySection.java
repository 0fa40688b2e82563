/*
 * Shows a per-article forecast accuracy scoreboard with a detail card for the selected row. The
 * flow runs from refresh, which asks OrdersApi for the summary, to show, which stores it in the
 * shown field and fills the header labels, to applyFilter, which rebuilds the table rows from that
 * field. A change of table selection calls pick, which builds the detail content and hands it to
 * the ListDetailSplit. The static card method renders a card from one row and a post-mortem list.
 * It can be called without the section itself.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ForecastDtos;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * "Точност": per-article forecast accuracy scoreboard, with a detail card
 * for the picked article.
 */
final class OrdersAccuracySection extends BorderPane implements ModuleSection {

    /** Preference key of the list/detail split. */
    static final String SPLIT_KEY = "orders.split.accuracy";
    /** Share of the width given to the scoreboard list. */
    static final double LIST_SHARE = 0.58;
    /**
     * Smallest width the scoreboard list keeps inside the split, passed to ListDetailSplit in the
     * constructor.
     */
    static final double LIST_MIN_WIDTH = 400.0;

    /**
     * Source of the accuracy summary, the post-mortem lines and the manual accuracy run.
     */
    private final OrdersApi api;
    private final StatusBanner banner;
    /**
     * Called with the article id when the detail pane's profile button is pressed.
     */
    private final Consumer<UUID> openProfile;

    /**
     * Free-text filter over article names; every edit re-runs applyFilter.
     */
    private final TextField search = new TextField();
    /**
     * Filter that keeps only rows whose reliable flag is set; toggling it re-runs applyFilter.
     */
    private final CheckBox reliableOnly = new CheckBox("само с достатъчно данни");
    /** The summary sentence plus the last-night suffix. */
    private final Label summary = new Label();
    /** The weather accuracy line, hidden while empty. */
    private final Label weatherLine = new Label();
    /**
     * Holds only the rows that pass the filter, never the full list; the full list stays in shown.
     */
    private final TableView<ForecastDtos.Accuracy> table = new TableView<>();
    /**
     * Hosts the list on one side and either the detail pane or its empty-state text on the other.
     */
    private final ListDetailSplit split;
    /**
     * Exposed through sectionActions; its enabled state follows thisTillPlans of the last summary
     * and is also switched off while a run is in progress.
     */
    private final Button runNow = new Button("Провери сега");
    /** Detail pane, reused; its content swaps on pick. */
    private final VBox detail = new VBox(10);

    /**
     * Last summary received from the API, or null before the first load. applyFilter treats null
     * as no rows.
     */
    private ForecastDtos.AccuracySummary shown;

    /**
     * Hands the run button to whatever hosts this section, so it is not placed inside the
     * section's own layout.
     */
    @Override
    public List<Node> sectionActions() {
        return List.of(runNow);
    }

    /**
     * Reloads the summary each time the section becomes visible, so figures are not cached across
     * visits.
     */
    @Override
    public void onSectionShown() {
        refresh();
    }

    OrdersAccuracySection(OrdersApi api, StatusBanner banner, Consumer<UUID> openProfile) {
        this.api = api;
        this.banner = banner;
        this.openProfile = openProfile;

        search.setPromptText("Търси артикул…");
        // Any change to the search text, including clearing it, re-filters at once from the stored
        // summary without calling the API.
        search.textProperty().addListener((o, a, b) -> applyFilter());
        javafx.scene.layout.HBox.setHgrow(search, Priority.ALWAYS);
        reliableOnly.setOnAction(e -> applyFilter());
        HBox tools = new HBox(8, search, reliableOnly);
        tools.setAlignment(Pos.CENTER_LEFT);

        summary.getStyleClass().add("text-muted");
        summary.setWrapText(true);
        // Wrapped labels grow in height instead of clipping their text.
        summary.setMinHeight(Region.USE_PREF_SIZE);
        weatherLine.getStyleClass().add("text-muted");
        weatherLine.setWrapText(true);
        weatherLine.setMinHeight(Region.USE_PREF_SIZE);
        // Starts hidden and unmanaged so it takes no layout space until show supplies a non-empty
        // weather text.
        weatherLine.setVisible(false);
        weatherLine.setManaged(false);

        table.setPlaceholder(new Label("Точността още не е проверена."));
        // The scoreboard fits its pane without horizontal scrolling;
        // the long name wraps within its own column.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        TableColumn<ForecastDtos.Accuracy, String> name = new TableColumn<>("Артикул");
        // Each column wraps the row's value in a read-only string property, so cells show
        // formatted text and do not track later changes to the row.
        name.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().name()));
        // Name cells draw a Text node as the graphic instead of plain cell text, so long names
        // wrap instead of being cut off.
        name.setCellFactory(c -> new TableCell<ForecastDtos.Accuracy, String>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(null);
                if (empty || value == null) {
                    setGraphic(null);
                } else {
                    Text t = new Text(value);
                    // Binding the wrapping width to the column width minus 16 leaves room for cell
                    // padding and makes the text re-wrap when the column is resized.
                    t.wrappingWidthProperty().bind(
                            c.widthProperty().subtract(16));
                    setGraphic(t);
                }
            }
        });
        name.setPrefWidth(190);
        name.setMinWidth(120);
        TableColumn<ForecastDtos.Accuracy, String> error = new TableColumn<>("Грешка");
        // The error column shows WAPE formatted by ForecastText.percent; bias and coverage below
        // are formatted through ForecastText the same way.
        error.setCellValueFactory(c -> new ReadOnlyStringWrapper(ForecastText.percent(c.getValue().wape())));
        error.setPrefWidth(66);
        error.setStyle("-fx-alignment: CENTER-RIGHT;");
        TableColumn<ForecastDtos.Accuracy, String> bias = new TableColumn<>("Изместване");
        bias.setCellValueFactory(c -> new ReadOnlyStringWrapper(ForecastText.bias(c.getValue().bias())));
        bias.setPrefWidth(86);
        bias.setStyle("-fx-alignment: CENTER-RIGHT;");
        TableColumn<ForecastDtos.Accuracy, String> covered = new TableColumn<>("95 %");
        covered.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                ForecastText.covered(c.getValue().coverage95(), c.getValue().origins())));
        covered.setPrefWidth(70);
        covered.setMinWidth(56);
        covered.setStyle("-fx-alignment: CENTER-RIGHT;");
        TableColumn<ForecastDtos.Accuracy, String> grade = new TableColumn<>("Оценка");
        grade.setCellValueFactory(c -> new ReadOnlyStringWrapper(ForecastText.grade(c.getValue().grade())));
        // The grade colour depends on the raw grade code of the row, not on the displayed text, so
        // the row item is read from the table row.
        grade.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                // A cell can exist before it is attached to a row; with no row item the style
                // falls back to empty.
                ForecastDtos.Accuracy row = getTableRow() == null ? null : getTableRow().getItem();
                // The style is set on every update, including the empty case, because cells are
                // reused and a colour left from an earlier row would otherwise remain.
                setStyle(row == null ? "" : "POOR".equals(row.grade())
                        ? "-fx-text-fill: #b3261e; -fx-font-weight: bold;"
                        : "GOOD".equals(row.grade()) ? "-fx-text-fill: #1B7A45;" : "");
            }
        });
        grade.setPrefWidth(90);
        table.getColumns().setAll(List.of(name, error, bias, covered, grade));
        // Every selection change, including clearing it, goes to pick; a null item shows the empty
        // text.
        table.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> pick(b));

        VBox list = new VBox(6, tools, summary, weatherLine, table);
        VBox.setVgrow(table, Priority.ALWAYS);

        detail.setPadding(ListDetailSplit.DETAIL_PADDING);
        split = new ListDetailSplit(SPLIT_KEY, list, LIST_SHARE);
        split.setListMinWidth(LIST_MIN_WIDTH);
        split.setEmptyText(
                "Избери артикул отляво - как се е представила прогнозата му през "
                        + "последните 8 седмици.\nГрешка: с колко процента сме грешили общо. "
                        + "Изместване: + прогнозираме повече, − по-малко. "
                        + "„95 %“: в колко от седмиците количеството за 95 % сигурност е било "
                        + "достатъчно. Вдясно - и как се е представил моделът на заявките "
                        + "до по-следващата доставка.");
        // Closing the detail pane clears the selection, which sends null through the selection
        // listener to pick and shows the empty state.
        split.setOnClose(() -> table.getSelectionModel().clearSelection());
        setCenter(split);

        runNow.setTooltip(new Tooltip(
                "Проверява прогнозите върху последните 8 седмици сега - "
                        + "на касата, която подготвя заявките."));
        // This tooltip holds only until the first summary arrives; show replaces it according to
        // thisTillPlans.
        runNow.setOnAction(e -> runNow());
    }

    void refresh() {
        // Hands api.accuracy to Background.run with show as the success callback and a banner
        // error as the failure callback.
        Background.run(api::accuracy, this::show,
                e -> banner.error("Точността не се зареди: " + e));
    }

    void show(ForecastDtos.AccuracySummary fresh) {
        // The summary is stored before anything else because applyFilter at the end of this method
        // reads its rows from this field.
        shown = fresh;
        // The summary sentence, then the last-night suffix.
        summary.setText((fresh.text() == null ? "" : fresh.text())
                + ForecastText.nightSuffix(fresh.lastNight()));
        // The weather line is hidden while its text is empty.
        String weather = ForecastText.weatherAccuracy(fresh.weather());
        weatherLine.setText(weather);
        // Visibility and managed state are switched together, so a hidden weather line also gives
        // up its layout space.
        weatherLine.setVisible(!weather.isEmpty());
        weatherLine.setManaged(!weather.isEmpty());
        // The run button is enabled only when the summary says this till plans the orders.
        runNow.setDisable(!fresh.thisTillPlans());
        runNow.setTooltip(new Tooltip(fresh.thisTillPlans()
                ? "Проверява прогнозите върху последните 8 седмици сега."
                : "Точността се проверява на касата, която подготвя заявките "
                + "(Настройки)."));
        // Re-filters with the current search text and checkbox, so a reload keeps what the user
        // has typed.
        applyFilter();
    }

    void applyFilter() {
        // A missing summary or a null row list gives an empty table instead of an exception.
        List<ForecastDtos.Accuracy> rows = shown != null && shown.rows() != null ? shown.rows() : List.of();
        // The query is trimmed and lower-cased with Locale.ROOT; the names are lower-cased the
        // same way, so the match is case-insensitive regardless of the default locale.
        String text = search.getText() == null ? "" : search.getText().trim().toLowerCase(Locale.ROOT);
        List<ForecastDtos.Accuracy> visible = new java.util.ArrayList<>();
        for (ForecastDtos.Accuracy row : rows) {
            // With a non-empty query, rows with a null name are dropped; an empty query keeps
            // every row, including those with a null name.
            if (!text.isEmpty() && !(row.name() != null && row.name().toLowerCase(Locale.ROOT).contains(text))) {
                continue;
            }
            // Both filters must pass; for example the query "мляко" with the checkbox ticked keeps
            // only reliable rows whose name contains that text.
            if (reliableOnly.isSelected() && !row.reliable()) {
                continue;
            }
            visible.add(row);
        }
        // The selection is read before the items are replaced, so it can be restored afterwards.
        ForecastDtos.Accuracy selected = table.getSelectionModel().getSelectedItem();
        table.getItems().setAll(visible);
        if (selected != null) {
            // The row is found again by articleId, not by identity, because a reload delivers new
            // row objects; if the article no longer passes the filter, nothing is reselected.
            visible.stream().filter(r -> r.articleId().equals(selected.articleId())).findFirst()
                    .ifPresent(r -> table.getSelectionModel().select(r));
        }
    }

    /**
     * The detail pane: the article's title and group, its accuracy card and a
     * button into the article's profile.
     */
    private void pick(ForecastDtos.Accuracy row) {
        // A null row comes from a cleared selection and shows the split's empty text.
        if (row == null) {
            split.showEmpty();
            return;
        }
        List<Node> content = new java.util.ArrayList<>();
        Label heading = new Label(row.name());
        heading.getStyleClass().add("detail-title");
        heading.setWrapText(true);
        heading.setMinHeight(Region.USE_PREF_SIZE);
        content.add(heading);
        // The subtitle shows the group, or a no-group text when it is null, and adds the
        // week-ending day only when one is present.
        content.add(muted((row.group() == null ? "без група" : "Група „" + row.group() + "“")
                + (row.weekEnding() == null ? ""
                : " · до " + OrdersText.day(row.weekEnding()))));
        // The card is painted at once; missing post-mortem lines are fetched in
        // the background and the card is re-rendered if the row is still selected.
        VBox cardHolder = new VBox(card(row, row.postMortems()));
        content.add(cardHolder);
        // A fetch happens only when the row came without post-mortem lines but has learning or
        // helps text; otherwise the card drawn first is final.
        if (row.postMortems() == null && hasPostMortems(row)) {
            Background.run(
                    () -> api.postMortems(row.articleId(), row.locationId(), 14),
                    lines -> {
                        // The identity check drops results for a row that is no longer selected,
                        // including one replaced by a reload, so a late answer cannot overwrite
                        // another article's card.
                        if (table.getSelectionModel().getSelectedItem() == row) {
                            // A null result is shown as an empty list, giving the nothing-found
                            // text instead of the loading text.
                            cardHolder.getChildren().setAll(card(
                                    row, lines == null ? List.of() : lines));
                        }
                    },
                    e -> {
                        if (table.getSelectionModel().getSelectedItem() == row) {
                            // On failure the card is redrawn with an empty list, which replaces
                            // the loading text with the nothing-found text.
                            cardHolder.getChildren().setAll(card(row, List.of()));
                        }
                    });
        }
        Button profile = new Button("Профил на артикула");
        profile.setOnAction(e -> openProfile.accept(row.articleId()));
        content.add(profile);
        // The same detail VBox is reused; its children are replaced on every pick.
        detail.getChildren().setAll(content);
        split.show(detail);
    }

    /** Whether the row carries post-mortem text (learning or helps). */
    static boolean hasPostMortems(ForecastDtos.Accuracy row) {
        // Returns false for a null row; otherwise true when either the learning text or the helps
        // text is present.
        return row != null && (row.learningText() != null || row.helpsText() != null);
    }

    /** Card with the row's own post-mortem lines. */
    static VBox card(ForecastDtos.Accuracy row) {
        // Uses the row's own post-mortem list, so a null list there renders the loading text.
        return card(row, row.postMortems());
    }

    /**
     * The accuracy card: the forecast's grade, error, bias and interval
     * coverage, the order-side figures when scored, the winning model and,
     * when present, the post-mortem section.
     *
     * <p>{@code postMortems} = {@code null} means "not fetched yet" → the card
     * says {@code зареждат се…}; an empty list means "fetched, nothing found",
     * rendered plainly.
     */
    static VBox card(ForecastDtos.Accuracy row,
            List<ForecastDtos.PostMortemLine> postMortems) {
        // A two-column grid: labels on the left, values on the right.
        javafx.scene.layout.GridPane grid = new javafx.scene.layout.GridPane();
        grid.setHgap(10);
        grid.setVgap(4);
        // The label column sizes to its content and never shrinks; the value
        // column absorbs slack and wraps.
        javafx.scene.layout.ColumnConstraints labels = new javafx.scene.layout.ColumnConstraints();
        labels.setMinWidth(Region.USE_PREF_SIZE);
        labels.setHgrow(Priority.NEVER);
        javafx.scene.layout.ColumnConstraints values = new javafx.scene.layout.ColumnConstraints();
        values.setHgrow(Priority.ALWAYS);
        values.setMinWidth(0);
        values.setMaxWidth(Double.MAX_VALUE);
        grid.getColumnConstraints().setAll(labels, values);
        // Rows 0 to 6 are always present; optional rows are added after them using the counter r.
        grid.addRow(0, muted("Оценка:"), bold(ForecastText.grade(row.grade())));
        grid.addRow(1, muted("Грешка (WAPE):"),
                new Label(ForecastText.percent(row.wape())
                        + (row.mape() == null ? "" : " · средно по седмици "
                        + ForecastText.percent(row.mape()))));
        grid.addRow(2, muted("Изместване:"), new Label(ForecastText.bias(row.bias())));
        grid.addRow(3, muted("95 % стигна:"),
                new Label(ForecastText.covered(row.coverage95(), row.origins())
                        + " седмици"));
        grid.addRow(4, muted("90 % стигна:"),
                new Label(ForecastText.covered(row.coverage90(), row.origins())
                        + " седмици"));
        grid.addRow(5, muted("Продадени / очаквани:"),
                new Label(ForecastText.number(row.actualSum()) + " / "
                        + ForecastText.number(row.forecastSum())));
        grid.addRow(6, muted("Модел:"), wrap(ForecastText.model(row.model())));
        // The next free grid row after the seven fixed rows.
        int r = 7;
        // The order-side block is drawn only when at least one order origin was scored; it adds a
        // heading across both columns and three value rows.
        if (row.ordersOrigins() > 0) {
            // The order-side forecast (to the delivery after next), with its
            // average horizon in the header when known.
            javafx.scene.control.Label ordersHeading = bold(
                    "Заявките (до по-следващата доставка"
                            + (row.ordersHorizonDays() == null ? ""
                            : ", средно " + ForecastText.number(
                                    row.ordersHorizonDays().doubleValue()) + " дни")
                            + ")");
            ordersHeading.setWrapText(true);
            ordersHeading.setMinHeight(Region.USE_PREF_SIZE);
            // The heading spans both columns and advances r by one row.
            grid.add(ordersHeading, 0, r++, 2, 1);
            grid.addRow(r++, muted("Грешка:"),
                    new Label(ForecastText.percent(row.ordersWape())
                            + " · " + ForecastText.bias(row.ordersBias())));
            grid.addRow(r++, muted("95 % стигна:"), new Label(ordersCovered(
                    row.ordersCoverage95(), row.ordersOrigins())));
            grid.addRow(r++, muted("90 % стигна:"), new Label(ordersCovered(
                    row.ordersCoverage90(), row.ordersOrigins())));
        }
        // The winning model and, if any, the alternative.
        if (row.altModel() != null || row.winner() != null) {
            grid.addRow(r++, muted("Печели:"),
                    wrap(ForecastText.winner(row)));
            String running = ForecastText.alternative(row);
            if (!running.isEmpty()) {
                grid.addRow(r++, muted("Алтернатива:"), wrap(running));
            }
        }
        // The post-mortem section appears only under the same condition that starts the background
        // fetch in pick.
        if (hasPostMortems(row)) {
            javafx.scene.control.Label diffHeading = bold("Разбор на деня");
            diffHeading.setWrapText(true);
            diffHeading.setMinHeight(Region.USE_PREF_SIZE);
            grid.add(diffHeading, 0, r++, 2, 1);
            VBox lines = new VBox(2);
            lines.setMaxWidth(Double.MAX_VALUE);
            // A null list is the not-yet-fetched state; an empty list is the
            // fetched-but-nothing-found state.
            if (postMortems == null) {
                lines.getChildren().add(muted("зареждат се…"));
            } else if (!postMortems.isEmpty()) {
                int shown = 0;
                for (ForecastDtos.PostMortemLine line : postMortems) {
                    // The counter is tested before it is incremented, so at most POSTMORTEM_LINES
                    // lines are shown; with 20 lines, the first 14 appear.
                    if (shown++ >= POSTMORTEM_LINES) {
                        break;
                    }
                    lines.getChildren().add(wrap(ForecastText.postMortemLine(line)));
                }
            } else {
                lines.getChildren().add(muted(
                        "няма дни извън обичайното през последните седмици"));
            }
            javafx.scene.control.Label linesLabel = muted("Разбор по дни:");
            // Aligning the label to the top keeps it level with the first post-mortem line when
            // the lines take several rows.
            javafx.scene.layout.GridPane.setValignment(
                    linesLabel, javafx.geometry.VPos.TOP);
            grid.addRow(r++, linesLabel, lines);
            if (row.learningText() != null) {
                javafx.scene.control.Label learningLabel = muted(
                        "Поправка от разборите:");
                javafx.scene.layout.GridPane.setValignment(
                        learningLabel, javafx.geometry.VPos.TOP);
                javafx.scene.control.Label learningLbl = wrap(row.learningText());
                learningLbl.setMaxWidth(Double.MAX_VALUE);
                grid.addRow(r++, learningLabel, learningLbl);
            }
            if (row.helpsText() != null) {
                javafx.scene.control.Label helpsLabel = muted("Какво помага:");
                javafx.scene.layout.GridPane.setValignment(
                        helpsLabel, javafx.geometry.VPos.TOP);
                javafx.scene.control.Label helpsLbl =
                        wrap(ForecastText.helps(row.helpsText()));
                helpsLbl.setMaxWidth(Double.MAX_VALUE);
                grid.addRow(r++, helpsLabel, helpsLbl);
            }
            // The closing note is placed at r without incrementing it, so it is always the last
            // grid row.
            grid.add(muted("Оценките са без поправките от разборите; поправките се оценяват "
                            + "отделно (по-горе)."),
                    0, r, 2, 1);
        }
        VBox card = new VBox(6,
                heading("Точност за " + row.origins()
                        + (row.origins() == 1 ? " седмица" : " седмици")),
                grid,
                wrap(row.text() == null ? "" : row.text()));
        card.getStyleClass().add("card");
        return card;
    }

    /** Order-side coverage with a count suffix, or the empty coverage text when unknown. */
    static String ordersCovered(Double coverage95, int ordersOrigins) {
        // A null coverage or a non-positive origin count gives the plain unknown coverage text
        // with no count word.
        if (coverage95 == null || ordersOrigins <= 0) {
            return ForecastText.covered(null, 0);
        }
        // Appends the singular count word for exactly one origin and the plural for any other
        // count; for example, coverage with 3 origins gets the plural word.
        return ForecastText.covered(coverage95, ordersOrigins)
                + (ordersOrigins == 1 ? " път" : " пъти");
    }

    /** Maximum number of post-mortem lines shown in the card. */
    static final int POSTMORTEM_LINES = 14;

    private void runNow() {
        banner.progress("Точността на прогнозите се проверява…");
        // Disabled while the run is in progress; on success it is not re-enabled here, because
        // refresh calls show, which sets it again from thisTillPlans.
        runNow.setDisable(true);
        Background.run(api::runAccuracy, run -> {
            // A null run result gives a fixed message; otherwise the message includes the number
            // of checked articles.
            banner.ok(run == null ? "Точността е проверена тази седмица."
                    : "Проверени са " + run.articles() + " артикула.");
            refresh();
        }, e -> {
            // Only the failure path re-enables the button directly, since no new summary arrives
            // to set its state.
            runNow.setDisable(false);
            banner.error("Точността не се провери: " + e);
        });
    }

    static Label heading(String text) {
        javafx.scene.control.Label label = new javafx.scene.control.Label(text);
        label.getStyleClass().add("title-4");
        return label;
    }

    static Label muted(String text) {
        Label label = wrap(text);
        label.getStyleClass().add("text-muted");
        return label;
    }

    static Label bold(String text) {
        javafx.scene.control.Label label = new javafx.scene.control.Label(text);
        label.setStyle("-fx-font-weight: bold;");
        return label;
    }

    /**
     * The minimum height is set to the preferred height so a wrapped label grows taller instead of
     * cutting off lines; heading, muted and bold build on plain labels the same way, with muted
     * reusing this one.
     */
    static Label wrap(String text) {
        javafx.scene.control.Label label = new javafx.scene.control.Label(text);
        label.setWrapText(true);
        label.setMinHeight(Region.USE_PREF_SIZE);
        label.setPadding(javafx.geometry.Insets.EMPTY);
        return label;
    }

    /**
     * Returns the live table itself, not a copy, for use by code in the same package.
     */
    TableView<ForecastDtos.Accuracy> table() {
        return table;
    }
}
