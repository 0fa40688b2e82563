/*
 * Shows a filterable table of per-article automatic minimums, and beside it a detail card for the
 * selected article, built from that article's forecast profile. Data comes from OrdersApi calls
 * run through Background.run. refresh and show load the overview into a field, and applyFilter
 * copies the matching rows into the table. The table's selection listener calls pick, which loads
 * the profile and hands it to showProfile to rebuild the card. Switch changes and rule decisions
 * write through the API and then re-show the overview or reload the card. The loading and shown
 * ids keep late profile replies from overwriting a newer selection.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ForecastDtos;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * The Forecast section - the automatic minimums per article.
 *
 * <p>The list gives one row per article: the quantity in force now, the automatic minimum and
 * the state. Selecting a row opens the card beside it: the minimum and its switches, the basic
 * numbers, accuracy, weekday and season profiles, weather, events, learning, holidays, rules and
 * the recent changes.
 */
final class OrdersForecastSection extends BorderPane implements ModuleSection {

    /**
     * Key and starting share handed to ListDetailSplit in the constructor; LIST_MIN_WIDTH becomes
     * the split's list minimum width.
     */
    static final String SPLIT_KEY = "orders.split.forecast";
    static final double LIST_SHARE = 0.46;
    static final double LIST_MIN_WIDTH = 380;

    /**
     * Order matters: passes() maps the chosen label to its index, so index 0 keeps every row and
     * indexes 1 to 3 keep specific states; reordering or renaming the labels changes which rows
     * each choice keeps.
     */
    static final List<String> FILTERS = List.of(
            "Всички", "Авто в сила", "Сенчести", "Ръчни след включване");

    /**
     * Formats change timestamps in changesCard as day.month hour:minute after conversion to the
     * system time zone.
     */
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm");
    private static final String BAR_COLOUR = "#2f6fb3";

    private final OrdersApi api;
    private final StatusBanner banner;
    /**
     * Read on every profile load, so each card uses the location current at the moment of the
     * click.
     */
    private final Supplier<UUID> location;

    private final TextField search = new TextField();
    private final ComboBox<String> filter = new ComboBox<>();
    private final Label summary = new Label();
    /**
     * Holds only the rows of the loaded overview that pass the search text and the state filter.
     */
    private final TableView<ForecastDtos.AutoMinRow> table = new TableView<>();
    private final ListDetailSplit split;
    private final Button runNow = new Button("Изчисли сега");
    private final Button allSwitch = new Button("Авто за всички: включи");
    /** The switch for all articles - owner business only, so wrapped for non-admins. */
    private final Node allSwitchInRow;
    private final boolean admin;
    private final VBox detail = new VBox(10);

    /**
     * Last overview from the server; null until the first load succeeds. applyFilter,
     * currentSwitch and the all-articles button all read it.
     */
    private ForecastDtos.AutoMinOverview overview;
    /**
     * Id of the article whose profile was requested last; replies for any other id are dropped in
     * pick.
     */
    private UUID loading;
    /**
     * Id of the article whose card is on screen; show() reselects it by id after each reload.
     */
    private UUID shown;
    /** The row whose card is shown - reloaded after a proposal is decided. */
    private ForecastDtos.AutoMinRow shownRow;
    /** Filling a card's switch boxes must not be mistaken for the user setting one. */
    private boolean filling;

    /**
     * Callers that pass no flag get the admin layout, with every owner-only control active.
     */
    OrdersForecastSection(OrdersApi api, StatusBanner banner, Supplier<UUID> location) {
        this(api, banner, location, true);
    }

    /**
     * admin decides whether owner-only controls are used as they are or wrapped and disabled
     * through OwnerOnly.
     */
    OrdersForecastSection(OrdersApi api, StatusBanner banner, Supplier<UUID> location,
                          boolean admin) {
        this.api = api;
        this.banner = banner;
        this.location = location;
        this.admin = admin;

        search.setPromptText("Търси артикул…");
        // Each keystroke re-filters the already loaded overview locally; no server call is made.
        search.textProperty().addListener((obs, old, text) -> applyFilter());
        HBox.setHgrow(search, Priority.ALWAYS);
        filter.getItems().setAll(FILTERS);
        // Starts on index 0, for which passes() lets every row through.
        filter.setValue(FILTERS.get(0));
        filter.setOnAction(e -> applyFilter());
        HBox tools = new HBox(6, search, filter);
        tools.setAlignment(Pos.CENTER_LEFT);

        summary.getStyleClass().add("text-muted");
        summary.setWrapText(true);
        summary.setMinHeight(Region.USE_PREF_SIZE);

        table.setPlaceholder(new Label("Автоматичните минимуми още не са изчислени."));
        // Columns fit the visible width; text wraps.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        TableColumn<ForecastDtos.AutoMinRow, String> name = new TableColumn<>("Артикул");
        // The row record is a plain value, so each column wraps its field in a read-only string
        // property.
        name.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                c.getValue().name()));
        // A Text graphic replaces the cell text so long names wrap with the column; a 200 px
        // column wraps at 184 px because of the 16 px subtracted.
        name.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused while scrolling, so the text and graphic are reset on every
                // update; otherwise an emptied cell could keep an old name.
                setText(null);
                if (empty || value == null) {
                    setGraphic(null);
                } else {
                    Text text = new Text(value);
                    text.wrappingWidthProperty().bind(column.widthProperty().subtract(16));
                    setGraphic(text);
                }
            }
        });
        name.setPrefWidth(200);
        name.setMinWidth(120);
        TableColumn<ForecastDtos.AutoMinRow, String> inForce = new TableColumn<>("В сила");
        // ForecastText.pair formats the min and max into one string; the automatic column below
        // does the same with the shadow values.
        inForce.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                ForecastText.pair(c.getValue().effectiveMin(), c.getValue().effectiveMax())));
        inForce.setPrefWidth(72);
        inForce.setMinWidth(64);
        inForce.setStyle("-fx-alignment: CENTER-RIGHT;");
        TableColumn<ForecastDtos.AutoMinRow, String> automatic = new TableColumn<>("Авто");
        automatic.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                ForecastText.pair(c.getValue().shadowMin(), c.getValue().shadowMax())));
        automatic.setPrefWidth(72);
        automatic.setMinWidth(64);
        automatic.setStyle("-fx-alignment: CENTER-RIGHT;");
        TableColumn<ForecastDtos.AutoMinRow, String> state = new TableColumn<>("Състояние");
        state.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                ForecastText.state(c.getValue())));
        state.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(null);
                if (empty || value == null) {
                    setGraphic(null);
                    return;
                }
                // The cell value is only the display text, so the row is taken from the table row
                // to test the raw state. AUTO rows get bold green text; the empty style resets a
                // reused cell.
                ForecastDtos.AutoMinRow row = getTableRow() == null ? null
                        : getTableRow().getItem();
                Text text = new Text(value);
                text.wrappingWidthProperty().bind(column.widthProperty().subtract(16));
                text.setStyle(row != null && "AUTO".equals(row.state())
                        ? "-fx-fill: #1B7A45; -fx-font-weight: bold;" : "");
                setGraphic(text);
            }
        });
        state.setPrefWidth(120);
        state.setMinWidth(96);
        table.getColumns().setAll(List.of(name, inForce, automatic, state));
        // Selecting a row drives the card; a cleared selection reaches pick as null and shows the
        // empty text.
        table.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, row) -> pick(row));

        VBox list = new VBox(6, tools, summary, table);
        VBox.setVgrow(table, Priority.ALWAYS);

        detail.setPadding(ListDetailSplit.DETAIL_PADDING);
        split = new ListDetailSplit(SPLIT_KEY, list, LIST_SHARE);
        split.setListMinWidth(LIST_MIN_WIDTH);
        split.setEmptyText("Избери артикул отляво - минимумът му, защо е такъв, и "
                + "профилът му по продажбите.\n"
                + "„Авто“ е това, което моделът изчислява всяка нощ. То влиза в сила едва когато "
                + "собственикът го включи (за артикула, групата или всички) и артикулът има поне "
                + "8 седмици данни.");
        // Closing the card clears the selection, and through the listener pick(null) resets shown
        // and loading.
        split.setOnClose(() -> table.getSelectionModel().clearSelection());
        setCenter(split);

        runNow.setTooltip(new Tooltip("Изчислява автоматичните минимуми сега, без да чака "
                + "нощта - на касата, която подготвя заявките."));
        runNow.setOnAction(e -> runNow());
        allSwitch.setTooltip(new Tooltip(
                "Включва или изключва автоматичния минимум за всички артикули (само собственикът). "
                        + "Артикулите и групите с отделен избор го запазват. Включването важи от "
                        + "следващото изчисляване, изключването - от сега."));
        // Sends the opposite of the overview's allOn, with scope ALL and key "*"; with no overview
        // loaded yet it sends true.
        allSwitch.setOnAction(e -> {
            boolean on = overview != null && overview.allOn();
            setSwitch(new ForecastDtos.SwitchUpdate("ALL", "*", !on), "за всички");
        });
        // Admins get the button as it is; for others it is wrapped by OwnerOnly, and that wrapper
        // is what sectionActions returns.
        allSwitchInRow = admin ? allSwitch : OwnerOnly.wrap(allSwitch);
    }

    @Override
    public List<Node> sectionActions() {
        return List.of(allSwitchInRow, runNow);
    }

    @Override
    public void onSectionShown() {
        refresh();
    }

    /**
     * Runs api.autoMin off the UI thread through Background.run and passes the result to show; on
     * failure only an error banner appears and the old overview stays.
     */
    void refresh() {
        Background.run(api::autoMin, this::show,
                error -> banner.error("Минимумите не се заредиха: " + error));
    }

    /**
     * Applies a new overview everywhere it is used: the label of the all-articles button, the run
     * button's state and tooltip, the summary line, the filtered table and the reselected card.
     */
    void show(ForecastDtos.AutoMinOverview fresh) {
        overview = fresh;
        allSwitch.setText(fresh.allOn()
                ? "Авто за всички: изключи" : "Авто за всички: включи");
        // Only the till that prepares the orders computes the minimums.
        runNow.setDisable(!fresh.thisTillPlans());
        // The tooltip is replaced on every show so it always matches the current disabled state.
        runNow.setTooltip(new Tooltip(fresh.thisTillPlans()
                ? "Изчислява автоматичните минимуми сега, без да чака нощта."
                : "Минимумите се изчисляват на касата, която подготвя заявките (Настройки)."));
        // Builds one line of counts; a null lastComputed switches the date part to the
        // not-yet-computed wording.
        summary.setText("Авто в сила: " + fresh.inForce()
                + " · сенчести: " + fresh.shadow()
                + (fresh.lastComputed() == null
                        ? " · още не са изчислени"
                        : " · изчислени на " + OrdersText.day(fresh.lastComputed()))
                + ". Нужни са " + fresh.minWeeks()
                + " седмици данни и включване от собственика.");
        applyFilter();
        // The new overview brings new row objects, so the shown article is found again by id; when
        // it is filtered out, nothing is selected.
        if (shown != null) {
            UUID keep = shown;
            table.getItems().stream().filter(r -> r.articleId().equals(keep)).findFirst()
                    .ifPresent(r -> table.getSelectionModel().select(r));
        }
    }

    /**
     * Rebuilds the visible rows from the overview. The search is a trimmed, lower-cased substring
     * test on the name: "  Milk " matches "Fresh milk 1l". Rows with a null name are hidden only
     * while search text is entered. No overview gives an empty table.
     */
    void applyFilter() {
        List<ForecastDtos.AutoMinRow> rows = overview == null
                ? List.of() : overview.rows();
        String text = search.getText() == null ? "" : search.getText().trim().toLowerCase(Locale.ROOT);
        String which = filter.getValue() == null ? FILTERS.get(0) : filter.getValue();
        List<ForecastDtos.AutoMinRow> visible = new ArrayList<>();
        for (ForecastDtos.AutoMinRow row : rows) {
            if (!text.isEmpty()
                    && (row.name() == null || !row.name().toLowerCase(Locale.ROOT).contains(text))) {
                continue;
            }
            if (!passes(row, which)) {
                continue;
            }
            visible.add(row);
        }
        // The selection is captured before setAll, so the same article can be reselected by id
        // among the new row objects. If it no longer passes the filters, it stays unselected.
        ForecastDtos.AutoMinRow selected =
                table.getSelectionModel().getSelectedItem();
        table.getItems().setAll(visible);
        if (selected != null) {
            visible.stream().filter(r -> r.articleId().equals(selected.articleId())).findFirst()
                    .ifPresent(r -> table.getSelectionModel().select(r));
        }
    }

    /**
     * Maps the filter label to its position in FILTERS: 1 keeps AUTO, 2 keeps SHADOW_OFF and
     * SHADOW_YOUNG, 3 keeps MANUAL_AFTER_SWITCH. Index 0, or an unknown label giving -1, lets
     * every row through.
     */
    static boolean passes(ForecastDtos.AutoMinRow row, String filter) {
        return switch (FILTERS.indexOf(filter)) {
            case 1 -> "AUTO".equals(row.state());
            case 2 -> "SHADOW_OFF".equals(row.state()) || "SHADOW_YOUNG".equals(row.state());
            case 3 -> "MANUAL_AFTER_SWITCH".equals(row.state());
            default -> true;
        };
    }

    /**
     * Null clears the card and both ids. Otherwise the article id is recorded as the latest
     * request before the profile loads. Click A then B quickly: A's reply finds loading equal to B
     * and is dropped, so only B's card appears.
     */
    private void pick(ForecastDtos.AutoMinRow row) {
        if (row == null) {
            shown = null;
            loading = null;
            split.showEmpty();
            return;
        }
        UUID id = row.articleId();
        loading = id;
        Background.run(() -> api.profile(id, location.get()), profile -> {
            if (id.equals(loading)) {
                shown = id;
                showProfile(profile, row);
            }
        }, error -> {
            if (id.equals(loading)) {
                shown = id;
                showProfile(null, row);
                banner.warn("Профилът не се зареди: " + error);
            }
        });
    }

    /**
     * The header and minimum card use the profile's own autoMin when present, since it comes with
     * the profile, and fall back to the listed row. shownRow keeps the listed row so decide() can
     * reload the same article. Without a profile, only the title, group line and minimum card are
     * shown.
     */
    void showProfile(ForecastDtos.Profile profile, ForecastDtos.AutoMinRow listed) {
        ForecastDtos.AutoMinRow row = profile == null || profile.autoMin() == null
                ? listed : profile.autoMin();
        shownRow = listed;
        List<Node> nodes = new ArrayList<>();
        Label title = new Label(row.name());
        title.getStyleClass().add("detail-title");
        title.setWrapText(true);
        title.setMinHeight(Region.USE_PREF_SIZE);
        nodes.add(title);
        Label sub = muted((row.group() == null ? "без група" : "Група „" + row.group() + "“")
                + (profile == null ? "" : " · " + profile.tierText()));
        nodes.add(sub);

        nodes.add(minimumCard(row));
        if (profile != null) {
            nodes.add(basicCard(profile));
            nodes.add(accuracyCard(profile));
            nodes.add(weekdayCard(profile));
            nodes.add(seasonCard(profile));
            nodes.add(weatherCard(profile));
            nodes.add(sameDayCard(profile));
            // eventCard returns null when the profile has neither an event nor same-day data, so
            // it is added only when built.
            Node eventCard = eventCard(profile);
            if (eventCard != null) {
                nodes.add(eventCard);
            }
            nodes.add(learningCard(profile));
            nodes.add(holidayCard(profile));
            nodes.add(rulesCard(profile));
            // The changes card appears only when there is at least one change.
            if (profile.changes() != null && !profile.changes().isEmpty()) {
                nodes.add(changesCard(profile.changes()));
            }
        }
        // The old card is replaced wholesale, so switchBoxes only ever finds this article's boxes.
        detail.getChildren().setAll(nodes);
        split.show(detail);
    }

    /** The accuracy check's grade and text for the article. */
    private Node accuracyCard(ForecastDtos.Profile profile) {
        // A null accuracy means no weekly check has run yet for the article, and a placeholder
        // card is shown instead of a grade.
        ForecastDtos.Accuracy accuracy = profile.accuracy();
        if (accuracy == null) {
            VBox card = new VBox(4, heading("Точност"),
                    muted("Проверява се веднъж седмично на касата, която подготвя заявките - още "
                            + "няма проверка за артикула."));
            card.getStyleClass().add("card");
            return card;
        }
        // The heading uses the singular week word only when origins is exactly 1.
        VBox card = new VBox(4,
                heading("Точност за " + accuracy.origins()
                        + (accuracy.origins() == 1 ? " седмица" : " седмици") + ": "
                        + ForecastText.grade(accuracy.grade())),
                wrap(accuracy.text() == null ? "" : accuracy.text()));
        card.getStyleClass().add("card");
        return card;
    }

    /** The calendar rules that apply to the article, with their factors. */
    private Node rulesCard(ForecastDtos.Profile profile) {
        // Each rule line prefers the effect's own text and falls back to its name and formatted
        // factor when the text is null or blank.
        List<Node> lines = new ArrayList<>();
        lines.add(heading("Заплати, пенсии, ваканции и правила"));
        if (profile.rules() == null || profile.rules().isEmpty()) {
            lines.add(muted("Няма правила за артикула - добавят се в „Календар“."));
        } else {
            for (ForecastDtos.RuleEffect effect : profile.rules()) {
                lines.add(wrap(effect.text() != null && !effect.text().isBlank()
                        ? effect.text()
                        : effect.name() + ": " + ForecastText.factor(effect.factor())));
            }
            lines.add(muted("×1 - като обикновен ден. Наученият множител е свит към групата, "
                    + "докато данните са малко; с по-малко от 8 такива дни е този на групата."));
        }
        VBox card = new VBox(4, lines.toArray(new Node[0]));
        card.getStyleClass().add("card");
        return card;
    }

    /** Opens one article's card from outside. */
    void open(UUID articleId) {
        // With no overview loaded yet, it loads first, and the selection follows.
        Runnable pick = () -> table.getItems().stream()
                .filter(r -> r.articleId().equals(articleId)).findFirst().ifPresentOrElse(
                        r -> table.getSelectionModel().select(r),
                        () -> banner.warn("Артикулът не е в списъка на минимумите."));
        // With an overview loaded, search and filter are reset first; both fire applyFilter, so
        // the article is not hidden by an earlier search before pick runs. On a fresh load the
        // current search and filter stay, and pick may warn that the article is missing.
        if (overview == null) {
            Background.run(api::autoMin, fresh -> {
                show(fresh);
                pick.run();
            }, error -> banner.error("Минимумите не се заредиха: " + error));
        } else {
            search.clear();
            filter.setValue(FILTERS.get(0));
            pick.run();
        }
    }

    /**
     * Builds the minimum card as four grid rows: the value in force, marked auto when mode is AUTO
     * and manual otherwise; the manual pair; the shadow pair with its computation day; and the
     * state with the weeks of data.
     */
    private Node minimumCard(ForecastDtos.AutoMinRow row) {
        Label heading = heading("Минимум");
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(4);
        String unit = ForecastText.unit(row.unit());
        grid.addRow(0, muted("В сила:"),
                bold(ForecastText.pair(row.effectiveMin(), row.effectiveMax()) + " " + unit
                        + ("AUTO".equals(row.mode()) ? " (авто)" : " (ръчен)")));
        grid.addRow(1, muted("Ръчен:"),
                new Label(ForecastText.pair(row.manualMin(), row.manualMax())));
        grid.addRow(2, muted("Авто:"),
                new Label(ForecastText.pair(row.shadowMin(), row.shadowMax())
                        + (row.computedOn() == null ? "" : " · от " + OrdersText.day(row.computedOn()))));
        grid.addRow(3, muted("Състояние:"),
                new Label(ForecastText.state(row) + " · " + row.weeksOfData() + " седм. данни"));
        Label switchLine = muted(ForecastText.switchLine(row));
        // A null or blank reason shows the not-yet-computed wording.
        Label why = wrap("Защо: " + (row.reason() == null || row.reason().isBlank()
                ? "още не е изчислен." : row.reason()));

        // One switch for the article and, when it has a group, one for the group; the switch
        // for all articles sits among the section actions.
        ComboBox<String> forArticle = switchBox(
                currentSwitch("ARTICLE", row.articleId().toString()));
        // Sends scope ARTICLE with the article id as key, and true, false or null from choice().
        // setSwitch then shows the returned overview, which reselects the article and rebuilds
        // this card.
        forArticle.setOnAction(e -> {
            if (!filling) {
                Boolean choice = choice(forArticle.getValue());
                setSwitch(new ForecastDtos.SwitchUpdate("ARTICLE",
                        row.articleId().toString(), choice), "за „" + row.name() + "“");
            }
        });
        FlowPane switches = new FlowPane(8, 6);
        switches.getChildren().addAll(new Label("Авто за артикула:"), forArticle);
        // The group box appears only for a non-blank group; a null or blank group leaves the
        // article box alone.
        if (row.group() != null && !row.group().isBlank()) {
            ComboBox<String> forGroup = switchBox(currentSwitch("GROUP", row.group()));
            forGroup.setOnAction(e -> {
                if (!filling) {
                    Boolean choice = choice(forGroup.getValue());
                    setSwitch(new ForecastDtos.SwitchUpdate("GROUP", row.group(),
                            choice), "за група „" + row.group() + "“");
                }
            });
            switches.getChildren().addAll(new Label("за групата:"), forGroup);
        }
        switches.setAlignment(Pos.CENTER_LEFT);
        // For non-admins every combo box in the row is disabled, an owner-only note is added and
        // the pane is marked through OwnerOnly.
        if (!admin) {
            for (Node node : switches.getChildren()) {
                if (node instanceof ComboBox<?> box) {
                    box.setDisable(true);
                }
            }
            switches.getChildren().add(muted("(само собственикът)"));
            OwnerOnly.mark(switches);
        }
        VBox card = new VBox(6, heading, grid, switchLine, switches, why);
        card.getStyleClass().add("card");
        return card;
    }

    /**
     * The three options keep a fixed order, and choice() maps them back by text. filling is true
     * only while the starting value is set, so the action handlers skip that value.
     */
    private ComboBox<String> switchBox(String value) {
        ComboBox<String> box = new ComboBox<>();
        box.getItems().setAll("по групата / общото", "включен", "изключен");
        filling = true;
        box.setValue(value);
        filling = false;
        return box;
    }

    /** The level's own setting, as the card's combo box names it. */
    String currentSwitch(String scope, String key) {
        // Scans the overview's switches for an exact scope and key match; the first match gives
        // the on or off label. No overview, no switch list or no match gives the inherit label.
        if (overview != null && overview.switches() != null) {
            for (ForecastDtos.Switch sw : overview.switches()) {
                if (scope.equals(sw.scope()) && key.equals(sw.key())) {
                    return sw.enabled() ? "включен" : "изключен";
                }
            }
        }
        return "по групата / общото";
    }

    /** The combo box name back to the API's value - null leaves it to the group / all setting. */
    static Boolean choice(String value) {
        // Turns a box label back into the API value: the on label gives TRUE, the off label FALSE,
        // and the inherit label, null or any other text gives null.
        if ("включен".equals(value)) {
            return Boolean.TRUE;
        }
        return "изключен".equals(value) ? Boolean.FALSE : null;
    }

    /**
     * Lists the basic numbers: the server text, the sales line, a line with the observed, seen and
     * history day counts and the confidence, the data notes, and the import text when present.
     */
    private Node basicCard(ForecastDtos.Profile profile) {
        ForecastDtos.Basic basic = profile.basic();
        String unit = ForecastText.unit(profile.unit());
        List<Node> lines = new ArrayList<>();
        lines.add(heading("Основни числа"));
        lines.add(wrap(basic.text()));
        lines.add(wrap(ForecastText.sells(basic, unit, profile.sameDay())));
        lines.add(muted("Данни: " + basic.observedDays() + " дни с наличност от " + basic.seenDays()
                + " видени (гледат се последните " + basic.historyDays() + " дни). Сигурност на "
                + "прогнозата: " + ForecastText.confidence(basic.confidence()) + "."));
        for (String note : ForecastText.dataNotes(basic, unit)) {
            lines.add(wrap(note));
        }
        // The imported line needs both the import record and its text to be present.
        if (profile.imported() != null && profile.imported().text() != null) {
            lines.add(muted(profile.imported().text()));
        }
        VBox card = new VBox(4, lines.toArray(new Node[0]));
        card.getStyleClass().add("card");
        return card;
    }

    /**
     * Index 0 is January, matching the zero-based month computed in seasonCard.
     */
    static final List<String> MONTHS =
            List.of("яну", "фев", "мар", "апр", "май", "юни",
                    "юли", "авг", "сеп", "окт", "ное", "дек");
    /** Weather days shown in the card's list. */
    static final int WEATHER_DAYS_SHOWN = 7;
    /** Post-mortem lines shown in the learning card. */
    static final double LEARNING_SAID = 0.05;
    /** A learned factor at least this far from ×1 counts as a move. */
    static final int LEARNING_LINES_SHOWN = 7;

    /** The season card: 12 month bars, this month in green. */
    Node seasonCard(ForecastDtos.Profile profile) {
        // Needs at least 12 monthly values; extra values are ignored. Bars scale to the largest
        // month, which gets 44 px, with at least 3 px for the others: with a maximum of 1.4, a
        // month at 0.7 gets 22 px. When every value is zero or below, each bar is 2 px.
        Label heading = heading("Сезон по месеци");
        ForecastDtos.Season season = profile.season();
        if (season == null || season.months() == null || season.months().size() < 12) {
            VBox card = new VBox(4, heading,
                    muted("Годишната крива идва с 2 години продажби - на артикула, на групата му "
                            + "или на магазина (историята от старата програма също се брои)."));
            card.getStyleClass().add("card");
            return card;
        }
        double max = 0;
        for (double m : season.months()) {
            max = Math.max(max, m);
        }
        HBox bars = new HBox(4);
        bars.setAlignment(Pos.BOTTOM_LEFT);
        // The current month comes from the system clock, made zero-based to index MONTHS and the
        // loop.
        int thisMonth = LocalDate.now().getMonthValue() - 1;
        for (int i = 0; i < 12; i++) {
            double m = season.months().get(i);
            Region bar = new Region();
            double height = max <= 0 ? 2 : Math.max(3, 44 * m / max);
            bar.setMinSize(18, height);
            bar.setPrefSize(18, height);
            bar.setMaxSize(18, height);
            bar.setStyle("-fx-background-color: " + (i == thisMonth ? "#1B7A45" : BAR_COLOUR)
                    + "; -fx-background-radius: 2;");
            Label value = small(ForecastText.number2(m));
            Label month = small(MONTHS.get(i));
            VBox column = new VBox(2, value, bar, month);
            column.setAlignment(Pos.BOTTOM_CENTER);
            column.setMinWidth(28);
            bars.getChildren().add(column);
        }
        VBox card = new VBox(6, heading, bars,
                wrap(season.text() == null ? "" : season.text()),
                muted("Колко се продава в месеца спрямо средния месец на годината (1 - средно); "
                        + "в зелено - текущият."));
        card.getStyleClass().add("card");
        return card;
    }

    /** The weather card: how the weather moves the article, and the days ahead where it does. */
    Node weatherCard(ForecastDtos.Profile profile) {
        Label heading = heading("Времето");
        ForecastDtos.WeatherProfile weather = profile.weather();
        // A null weather profile means weather is not part of the forecast, and only the settings
        // hint is shown.
        if (weather == null) {
            VBox card = new VBox(4, heading,
                    muted("Времето не е в прогнозата - включва се в Настройки → „Времето в прогнозата“."));
            card.getStyleClass().add("card");
            return card;
        }
        List<Node> lines = new ArrayList<>();
        lines.add(heading);
        lines.add(wrap(weather.text() == null ? "" : weather.text()));
        if (weather.ahead() != null && !weather.ahead().isEmpty()) {
            // Only days where the weather moves the article by at least 3% are listed.
            List<String> days = new ArrayList<>();
            for (ForecastDtos.WeatherDay day : weather.ahead()) {
                // A day is listed only when it moves the article by at least 3 percent, and only
                // the first seven such days: 1.02 is skipped, while 0.96 and 1.05 are listed.
                if (Math.abs(day.factor() - 1) >= 0.03 && days.size() < WEATHER_DAYS_SHOWN) {
                    days.add(ForecastText.weatherDay(day));
                }
            }
            // When days are given but none qualifies, a no-effect line is shown; when no days are
            // given at all, neither line appears.
            if (days.isEmpty()) {
                lines.add(muted("Прогнозата" + (weather.place() == null ? "" : " за " + weather.place())
                        + " за следващите дни не мести продажбите му."));
            } else {
                lines.add(muted("Напред по прогнозата"
                        + (weather.place() == null ? "" : " за " + weather.place()) + ":"));
                for (String day : days) {
                    lines.add(wrap(day));
                }
            }
        }
        lines.add(muted("Спрямо нормалното за деня време тук. Прогнозата се взема за толкова, "
                + "колкото се е сбъдвала: за ден напред почти изцяло, за седмица - малко, след "
                + "10 дни - не; несигурната прогноза добавя малко запас."));
        VBox card = new VBox(4, lines.toArray(new Node[0]));
        card.getStyleClass().add("card");
        return card;
    }

    /** By the same days of the week: the note first, then one line per weekday. */
    Node sameDayCard(ForecastDtos.Profile profile) {
        // Lists the note when it is not blank, then one line per weekday entry, skipping null
        // entries, then a fixed explanation.
        Label heading = heading("По еднаквите дни от седмицата");
        ForecastDtos.SameDayProfile sameDay = profile.sameDay();
        if (sameDay == null) {
            VBox card = new VBox(4, heading,
                    muted("Още няма сметка по еднаквите дни от седмицата - идва с обновения сървър, "
                            + "за артикул със собствени продажби."));
            card.getStyleClass().add("card");
            return card;
        }
        List<Node> lines = new ArrayList<>();
        lines.add(heading);
        if (sameDay.note() != null && !sameDay.note().isBlank()) {
            lines.add(wrap(sameDay.note()));
        }
        if (sameDay.weekdays() != null) {
            for (ForecastDtos.SameDayWeekday day : sameDay.weekdays()) {
                if (day == null) {
                    continue;
                }
                // When closedWeekdays has exactly seven flags, the day's flag decides, and a
                // weekday outside 0 to 6 counts as open. Otherwise a day that is not in force and
                // has a model number of zero or below counts as closed.
                boolean closed = profile.closedWeekdays() != null
                        && profile.closedWeekdays().size() == 7
                        ? day.weekday() >= 0 && day.weekday() < 7
                        && profile.closedWeekdays().get(day.weekday())
                        : !day.inForce() && day.modelNumber() <= 0;
                lines.add(wrap(ForecastText.sameDayLine(day, closed)));
            }
        }
        lines.add(muted("Числата са преди празниците, правилата и времето за деня; „слаб“ и "
                + "„силен“ са разсейването на самите еднакви дни. Заявката се поръчва по средния."));
        VBox card = new VBox(4, lines.toArray(new Node[0]));
        card.getStyleClass().add("card");
        return card;
    }

    /** The event of the recent days; null when the profile has neither an event nor same-day data. */
    Node eventCard(ForecastDtos.Profile profile) {
        // Same-day data without an event still produces the card with its ordinary-days line. When
        // there is an event, its text is preferred, with the factor to two places as the fallback.
        ForecastDtos.EventProfile event = profile.event();
        ForecastDtos.SameDayProfile sameDay = profile.sameDay();
        if (event == null && sameDay == null) {
            return null;
        }
        Label heading = heading("Събитие в последните дни");
        List<Node> lines = new ArrayList<>();
        lines.add(heading);
        if (event == null) {
            lines.add(muted("Последните дни продаваха обичайно - няма събитие, което да мести "
                    + "заявката."));
        } else {
            lines.add(wrap(event.text() != null && !event.text().isBlank()
                    ? event.text() : "Събитие: ×" + ForecastText.number2(event.factor())));
            lines.add(muted("Три и повече необичайни дни поред вдигат или свалят заявката и минимума "
                    + "за около седмица (най-много ×2 / ×0,5); такива редове са „за преглед“."));
        }
        VBox card = new VBox(4, lines.toArray(new Node[0]));
        card.getStyleClass().add("card");
        return card;
    }

    /** Learning from errors: per-weekday factors, state, post-mortems and proposed rules. */
    Node learningCard(ForecastDtos.Profile profile) {
        // Shows, in order: the weekday bars when there are at least seven values, the state and
        // bias, the server texts, up to seven recent post-mortems, the proposals with their
        // buttons, and the closing explanation.
        Label heading = heading("Учене от грешките");
        ForecastDtos.LearningProfile learning = profile.learning();
        if (learning == null) {
            VBox card = new VBox(4, heading,
                    muted("Разборите идват с новата версия на сървъра."));
            card.getStyleClass().add("card");
            return card;
        }
        List<Node> lines = new ArrayList<>();
        lines.add(heading);
        if (learning.weekday() != null && learning.weekday().size() >= 7) {
            // Bar heights are clamped to ×0,5 .. ×1,5; a missing value counts as ×1.
            HBox bars = new HBox(10);
            bars.setAlignment(Pos.BOTTOM_LEFT);
            for (int i = 0; i < 7; i++) {
                Double value = learning.weekday().get(i);
                // A null weekday value is drawn as ×1.
                double c = value == null ? 1 : value;
                Region bar = new Region();
                // Clamps the factor to 0.5 to 1.5 and scales 1.5 to 44 px: 1.0 draws about 29 px,
                // while 0.3 draws like 0.5, about 15 px.
                double height = Math.max(3, 44 * Math.max(0.5, Math.min(1.5, c)) / 1.5);
                bar.setMinSize(22, height);
                bar.setPrefSize(22, height);
                bar.setMaxSize(22, height);
                // Moving factors are coloured by direction, one colour below 1 and green above;
                // the rest are grey.
                boolean moves = Math.abs(c - 1) >= LEARNING_SAID;
                bar.setStyle("-fx-background-color: " + (moves
                        ? (c < 1 ? "#b3261e" : "#1B7A45") : "#c8ccd2") + "; -fx-background-radius: 2;");
                Label text = small("×" + ForecastText.number2(c));
                Label day = small(ForecastText.weekday(i));
                VBox column = new VBox(2, text, bar, day);
                column.setAlignment(Pos.BOTTOM_CENTER);
                column.setMinWidth(34);
                bars.getChildren().add(column);
            }
            lines.add(bars);
        }
        // The overall bias is added only when it moves by at least LEARNING_SAID.
        lines.add(wrap("Състояние: " + ForecastText.learningState(learning.state())
                + (Math.abs(learning.bias() - 1) >= LEARNING_SAID
                   ? " · общо ×" + ForecastText.number2(learning.bias()) : "")));
        if (learning.text() != null && !learning.text().isBlank()) {
            lines.add(wrap(learning.text()));
        }
        if (learning.helpedText() != null && !learning.helpedText().isBlank()) {
            lines.add(wrap(learning.helpedText()));
        }
        if (learning.recent() != null && !learning.recent().isEmpty()) {
            lines.add(muted("Последни разбори:"));
            // The counter is tested before it is incremented, so exactly LEARNING_LINES_SHOWN
            // lines are shown at most.
            int shownLines = 0;
            for (ForecastDtos.PostMortemLine line : learning.recent()) {
                if (shownLines++ >= LEARNING_LINES_SHOWN) {
                    break;
                }
                lines.add(wrap(ForecastText.postMortemLine(line)));
            }
        } else {
            lines.add(muted("Още няма дни извън обичайното за артикула."));
        }
        if (learning.proposals() != null && !learning.proposals().isEmpty()) {
            // Each proposed rule can be decided right here.
            lines.add(muted("Предложени правила - чакат думата ти "
                    + "(Календар → Правила ги показва всички):"));
            for (ForecastDtos.RuleProposal proposal : learning.proposals()) {
                lines.add(wrap(ForecastText.proposalLine(proposal)));
                lines.add(proposalButtons(proposal));
            }
        }
        lines.add(muted("Поправката е върху дните напред (най-много ×0,5 / ×1,5), отслабва, "
                + "ако грешките спрат, и се спира сама, ако увеличава грешката. Правило се "
                + "прилага само след твоята дума."));
        VBox card = new VBox(6, lines.toArray(new Node[0]));
        card.getStyleClass().add("card");
        return card;
    }

    /** Accept / accept fixed / decline for one proposal. */
    private Node proposalButtons(ForecastDtos.RuleProposal proposal) {
        // The three buttons map to decide(accept, fixed) as (true, false), (true, true) and
        // (false, false).
        Button learn = new Button(ForecastText.proposalAcceptButton(proposal));
        Button fixed = new Button(ForecastText.proposalFixedButton(proposal));
        Button decline = new Button("Откажи");
        learn.setOnAction(e -> decide(proposal, true, false));
        fixed.setOnAction(e -> decide(proposal, true, true));
        decline.setOnAction(e -> decide(proposal, false, false));
        FlowPane row = new FlowPane(8, 6);
        // Switch proposals get no "fixed" button.
        boolean switching = ForecastText.proposalSwitch(proposal);
        // For non-admins each button is wrapped by OwnerOnly.
        if (admin) {
            row.getChildren().addAll(switching
                    ? List.of(learn, decline) : List.of(learn, fixed, decline));
        } else {
            row.getChildren().addAll(switching
                    ? List.of(OwnerOnly.wrap(learn), OwnerOnly.wrap(decline))
                    : List.of(OwnerOnly.wrap(learn), OwnerOnly.wrap(fixed), OwnerOnly.wrap(decline)));
        }
        return row;
    }

    /**
     * The shown row is captured when the button is clicked, so the reload targets the card the
     * button sat on. The API call runs in the background and returns the proposal for the banner
     * text. Then pick re-fetches the profile so the decided proposal's new state appears. On
     * failure only a banner is shown.
     */
    private void decide(ForecastDtos.RuleProposal proposal, boolean accept, boolean fixed) {
        ForecastDtos.AutoMinRow row = shownRow;
        Background.run(() -> {
            if (accept) {
                api.acceptRule(proposal.ruleId(), fixed);
            } else {
                api.declineRule(proposal.ruleId());
            }
            return proposal;
        }, done -> {
            banner.ok(accept ? ForecastText.proposalAcceptedBanner(done)
                    : ForecastText.proposalDeclinedBanner(done));
            if (row != null) {
                pick(row); // reloads the card
            }
        }, error -> banner.error("Предложението не се записа: " + error));
    }

    /** Seven bars - how much the sales move by weekday. */
    private Node weekdayCard(ForecastDtos.Profile profile) {
        // Needs at least seven weekday values. Bars scale to the largest value as in the season
        // card; a closed day, or a maximum of zero or below, gives a 2 px bar. Closed days still
        // count toward the maximum.
        Label heading = heading("Дни от седмицата");
        if (profile.weekdays() == null || profile.weekdays().size() < 7) {
            VBox card = new VBox(4, heading,
                    muted("Показват се, щом артикулът има 4 седмици данни с наличност."));
            card.getStyleClass().add("card");
            return card;
        }
        double max = 0;
        for (double m : profile.weekdays()) {
            max = Math.max(max, m);
        }
        HBox bars = new HBox(10);
        bars.setAlignment(Pos.BOTTOM_LEFT);
        for (int i = 0; i < 7; i++) {
            // Closed days are honoured only when the profile gives exactly seven flags; otherwise
            // every day is drawn as open.
            boolean closed = profile.closedWeekdays() != null
                    && profile.closedWeekdays().size() == 7
                    && profile.closedWeekdays().get(i);
            double m = profile.weekdays().get(i);
            Region bar = new Region();
            double height = closed || max <= 0 ? 2 : Math.max(3, 44 * m / max);
            bar.setMinSize(22, height);
            bar.setPrefSize(22, height);
            bar.setMaxSize(22, height);
            bar.setStyle("-fx-background-color: " + (closed ? "#c8ccd2" : BAR_COLOUR)
                    + "; -fx-background-radius: 2;");
            Label value = small(closed ? "затв." : ForecastText.factor(m));
            Label day = small(ForecastText.weekday(i));
            VBox column = new VBox(2, value, bar, day);
            column.setAlignment(Pos.BOTTOM_CENTER);
            column.setMinWidth(34);
            bars.getChildren().add(column);
        }
        VBox card = new VBox(6, heading, bars,
                muted("Колко се продава в деня спрямо обикновения ден (×1 - средно)."));
        card.getStyleClass().add("card");
        return card;
    }

    /**
     * Shows the overall holiday text, or a placeholder when it is missing. Per-holiday lines
     * prefer their text and fall back to the name.
     */
    private Node holidayCard(ForecastDtos.Profile profile) {
        Label heading = heading("Празници");
        List<Node> lines = new ArrayList<>();
        lines.add(heading);
        String unit = ForecastText.unit(profile.unit());
        if (profile.holidays() == null) {
            lines.add(muted("Ефектът на празниците се показва, щом артикулът има 8 седмици данни "
                    + "и празник в тях."));
        } else {
            lines.add(wrap(profile.holidays().text()));
        }
        if (profile.perHoliday() != null && !profile.perHoliday().isEmpty()) {
            lines.add(muted("По празници (научени отделно, щом празникът е видян в 2 години):"));
            for (ForecastDtos.HolidayEffect effect : profile.perHoliday()) {
                lines.add(wrap(effect.text() == null ? effect.name() : effect.text()));
            }
        }
        if (profile.ahead() != null && !profile.ahead().isEmpty()) {
            lines.add(muted("Напред (празници и дни по правило):"));
            int shownAhead = 0;
            for (ForecastDtos.Ahead ahead : profile.ahead()) {
                // The counter is tested before it is incremented, so at most eight upcoming days
                // are listed, each as day, label and factor, then an approximate mean in the
                // article's unit.
                if (shownAhead++ >= 8) {
                    break;
                }
                lines.add(wrap(OrdersText.day(ahead.day()) + " · " + ahead.label()
                        + ForecastText.aheadFactor(ahead.kind(), ahead.label(), ahead.factor())
                        + " → ~" + ForecastText.number(ahead.mean()) + " " + unit));
            }
        }
        VBox card = new VBox(4, lines.toArray(new Node[0]));
        card.getStyleClass().add("card");
        return card;
    }

    /** The last five changes of the minimum. */
    private Node changesCard(List<ForecastDtos.Change> changes) {
        // Takes the first five changes in list order. A null time leaves the time part empty, the
        // note is preferred over the kind, and the person who made the change is added when known.
        List<Node> lines = new ArrayList<>();
        lines.add(heading("Промени на минимума"));
        int count = 0;
        for (ForecastDtos.Change change : changes) {
            if (count++ >= 5) {
                break;
            }
            String when = change.changedAt() == null ? ""
                    : DAY_TIME.format(change.changedAt().atZone(ZoneId.systemDefault()));
            lines.add(wrap(when + " · " + ForecastText.pair(change.oldMin(), change.oldMax()) + " → "
                    + ForecastText.pair(change.newMin(), change.newMax()) + " · "
                    + (change.note() == null ? change.kind() : change.note())
                    + (change.changedBy() == null ? "" : " (" + change.changedBy() + ")")));
        }
        VBox card = new VBox(4, lines.toArray(new Node[0]));
        card.getStyleClass().add("card");
        return card;
    }

    /** Writes the new setting, then shows the overview the server returns. */
    private void setSwitch(ForecastDtos.SwitchUpdate update, String what) {
        // The server answers with a fresh overview, which show() applies without another fetch. A
        // negative takenOutOfForce gives a warning banner; null, zero or positive gives an ok
        // banner.
        Background.run(() -> api.setSwitch(update), fresh -> {
            Integer moved = fresh.takenOutOfForce();
            String done = ForecastText.switchSaved(what, update.enabled(), moved);
            if (moved != null && moved < 0) {
                banner.warn(done);
            } else {
                banner.ok(done);
            }
            show(fresh);
        }, error -> {
            banner.error("Изборът не се записа: " + error);
            // After a failed write, the card and the table are re-read so the switch boxes match
            // what the server holds.
            refresh(); // re-read what the server has
        });
    }

    /**
     * Disables the button while the run goes on. On success it is not re-enabled here; refresh
     * then show sets it from thisTillPlans. Only a failure re-enables it directly.
     */
    private void runNow() {
        banner.progress("Автоматичните минимуми се изчисляват…");
        runNow.setDisable(true);
        Background.run(api::runAutoMin, run -> {
            // A null run means today's computation already happened. An unfinished run says the
            // rest is left for the next round.
            banner.ok(run == null ? "Минимумите вече са изчислени днес."
                    : "Изчислени са минимумите на " + run.articles() + " артикула ("
                            + run.written() + " с промяна)"
                            + (run.finished() ? "." : " - останалите довършва следващият кръг."));
            refresh();
        }, error -> {
            runNow.setDisable(false);
            banner.error("Минимумите не се изчислиха: " + error);
        });
    }

    private static Label heading(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("title-4");
        return label;
    }

    /**
     * Builds on wrap, so muted text also wraps and grows in height.
     */
    private static Label muted(String text) {
        Label label = wrap(text);
        label.getStyleClass().add("text-muted");
        return label;
    }

    private static Label bold(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold;");
        return label;
    }

    /**
     * The minimum width equals the preferred width, so short bar labels such as month names keep
     * their full text in narrow columns.
     */
    private static Label small(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-size: 11px;");
        label.setMinWidth(Region.USE_PREF_SIZE);
        return label;
    }

    /**
     * The minimum height equals the preferred height, so wrapped text makes the label taller
     * instead of being cut off.
     */
    private static Label wrap(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMinHeight(Region.USE_PREF_SIZE);
        label.setPadding(Insets.EMPTY);
        return label;
    }

    TableView<ForecastDtos.AutoMinRow> table() {
        return table;
    }

    /** Every switch box on the open card. */
    List<ComboBox<?>> switchBoxes() {
        // Walks the whole card tree from detail, so boxes nested in grids and flow panes are found
        // too.
        List<ComboBox<?>> boxes = new ArrayList<>();
        collect(detail, boxes);
        return boxes;
    }

    /**
     * Depth-first in child order. A ComboBox is collected without descending into its own
     * children; any other Parent is searched recursively.
     */
    private static void collect(Node node, List<ComboBox<?>> boxes) {
        if (node instanceof ComboBox<?> box) {
            boxes.add(box);
        } else if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collect(child, boxes);
            }
        }
    }
}
