/*
 * Builds a JavaFX calendar screen: a year's day table sits on the list side, and a detail column
 * holds cards for the picked day, its note, proposed rules, the store's day rules with an edit
 * form, and Council of Ministers decisions with their own form. Every request goes to OrdersApi
 * through Background.run. refresh fetches the calendar for the chosen year and the proposals for
 * the current location, then show and showProposals load the results into the tables and restore
 * the previous selection by id or date. Selecting a rule row calls edit, which fills the form, and
 * ruleUpdate reads the form back into a RuleUpdate by mapping labels to codes through parallel
 * lists. Each successful save, delete, proposal decision or restore ends by calling refresh, so
 * the screen is rebuilt from the server's answer. Without admin rights both forms are disabled and
 * the action buttons are placed through OwnerOnly.
 */
package bg.market.desktop.ui;

import bg.market.desktop.KeptCodes;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.ForecastDtos;
import bg.market.desktop.ui.looks.LookApplier;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

/**
 * "Календар" - holidays with optional rule days, the Council of Ministers
 * decisions, the store's day rules (list + form) and the proposed rules.
 */
final class OrdersCalendarSection extends BorderPane implements ModuleSection {

    /**
     * Key handed to the ListDetailSplit built at the end of the constructor, together with
     * LIST_SHARE.
     */
    static final String SPLIT_KEY = "orders.split.calendar";
    /** Initial list share. */
    static final double LIST_SHARE = 0.5;

    /**
     * Labels of the decision form's kind box. save() sends WORK only when the second entry is
     * chosen and REST for anything else, so the order of the two entries matters.
     */
    static final List<String> KINDS = List.of(
            "Почивен ден", "Работен ден (отработване)");
    /**
     * Subtracted from the list width to get the wrap width of text in both the decisions list and
     * the declined-proposals list. For example, a list 300 pixels wide wraps its text at 264.
     */
    static final double DECISION_CELL_INSET = 36;

    /** Видът на ред, добавен от правило. */
    static final String RULE_KIND = "RULE";

    /**
     * Shown labels for the rule kind, paired by index with RULE_KIND_CODES, which holds the codes
     * sent to the server. labelled joins the two lists by position, so they must keep the same
     * length and order.
     */
    static final List<String> RULE_KINDS = List.of(
            "Заплата", "Пенсии", "Ваканция", "Собствено");
    /**
     * The fourth code, OWN, is the default kind for a new rule in edit(null), matching the fourth
     * label preselected in the constructor.
     */
    static final List<String> RULE_KIND_CODES = List.of(
            "PAYDAY", "PENSION", "SCHOOL", "OWN");

    /**
     * Labels for when a rule applies, paired by index with WHEN_TYPE_CODES. Every code except
     * PENSION_POST gets its own input row in whenRows, and PENSION_POST reuses the bank row in
     * showWhenRows.
     */
    static final List<String> WHEN_TYPES = List.of(
            "число от месеца", "всяка година на дата", "период от - до",
            "дни от седмицата", "дни спрямо Великден", "пенсии по банка",
            "пенсии по поща");
    static final List<String> WHEN_TYPE_CODES = List.of(
            "MONTH_DAY", "YEARLY", "DATE_RANGE", "WEEKDAYS", "EASTER",
            "PENSION_BANK", "PENSION_POST");

    /**
     * Weekend-shift labels, paired by index with SHIFT_CODES. edit() translates a stored code into
     * a label, and code() translates the chosen label back.
     */
    static final List<String> SHIFTS = List.of(
            "остава", "предния работен ден", "следващия работен ден");
    static final List<String> SHIFT_CODES = List.of(
            "NONE", "PREVIOUS_WORKING", "NEXT_WORKING");

    /**
     * Scope labels, paired by index with SCOPE_CODES. GROUP shows the group-name field and ARTICLE
     * shows the article search row; ALL shows neither.
     */
    static final List<String> SCOPES = List.of(
            "всички артикули", "група", "артикул");
    static final List<String> SCOPE_CODES = List.of(
            "ALL", "GROUP", "ARTICLE");

    /**
     * Effect labels, paired by index with EFFECT_CODES. showEffectRows and showLearnHint compare
     * the box value against these labels directly, so the first entry means learning and the
     * second means a fixed factor.
     */
    static final List<String> EFFECTS = List.of(
            "научава се от продажбите", "множител ×");
    static final List<String> EFFECT_CODES = List.of("LEARN", "FIXED");
    /** Ширина на колоната с ефекта. */
    static final double EFFECT_COLUMN_WIDTH = 96;

    /**
     * Month names in calendar order. ruleUpdate sends indexOf + 1 as the month number, so the
     * entry at index 2 is sent as 3.
     */
    static final List<String> MONTHS = List.of(
            "януари", "февруари", "март", "април", "май", "юни",
            "юли", "август", "септември", "октомври", "ноември", "декември");

    /**
     * One day format shared by the table, the day card, the banners and the decision lines.
     */
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final OrdersApi api;
    private final StatusBanner banner;
    /**
     * Read for the default year at construction, and again by refresh when the year box holds no
     * value.
     */
    private final Supplier<LocalDate> today;

    /**
     * Offers only the previous, current and next year relative to today. Picking one reloads
     * everything through refresh.
     */
    private final ComboBox<Integer> year = new ComboBox<>();
    private final Label easter = new Label();
    private final CheckBox withRuleDays = new CheckBox("и дните по правилата");
    private final TableView<ForecastDtos.CalendarDay> table = new TableView<>();
    private final ListDetailSplit split;
    private final Label dayTitle = new Label();
    private final Label dayText = new Label();
    private final Label dayRules = new Label();
    private final Label daySource = new Label();
    /**
     * Hidden until a day is picked. Its managed flag follows visibility, so it takes no space
     * while hidden.
     */
    private final VBox dayCard;
    private final DayNoteCard dayNoteCard;
    private final Label decisionsTitle = new Label();
    private final ListView<ForecastDtos.MovedDay> decisions = new ListView<>();
    private final Button remove = new Button("Изтрий решението");

    private final DatePicker date = new DatePicker();
    private final ComboBox<String> kind = new ComboBox<>();
    private final TextField note = new TextField();
    private final TextField source = new TextField();
    private final Button save = new Button("Запази решението");

    private final TableView<ForecastDtos.Rule> rules = new TableView<>();
    private final Button newRule = new Button("Ново правило");
    private final Button deleteRule = new Button("Изтрий правилото");
    private final Label ruleFormTitle = new Label();
    private final TextField ruleName = new TextField();
    private final ComboBox<String> ruleKind = new ComboBox<>();
    private final ComboBox<String> whenType = new ComboBox<>();
    /**
     * The range starts at 0 because 0 is the value the form's hint assigns to the last day of the
     * month.
     */
    private final Spinner<Integer> dayOfMonth = new Spinner<>(0, 31, 1);
    private final Spinner<Integer> yearlyDay = new Spinner<>(1, 31, 15);
    private final ComboBox<String> month = new ComboBox<>();
    private final DatePicker fromDay = new DatePicker();
    private final DatePicker toDay = new DatePicker();
    /**
     * Seven boxes; the box at index i matches bit i of a rule's weekdays mask in both edit and
     * ruleUpdate.
     */
    private final List<CheckBox> weekdays = new ArrayList<>();
    /**
     * Offsets in days from Easter, negative before it and positive after. The defaults cover from
     * 48 days before up to the day before.
     */
    private final Spinner<Integer> easterFrom = new Spinner<>(-100, 100, -48);
    private final Spinner<Integer> easterTo = new Spinner<>(-100, 100, -1);
    private final Spinner<Integer> pensionStart = new Spinner<>(1, 31, 7);
    private final Spinner<Integer> pensionEnd = new Spinner<>(1, 31, 20);
    private final Spinner<Integer> bankDays = new Spinner<>(1, 14, 3);
    private final ComboBox<String> shift = new ComboBox<>();
    private final Spinner<Integer> beforeDays = new Spinner<>(0, 14, 0);
    private final Spinner<Integer> afterDays = new Spinner<>(0, 14, 0);
    private final ComboBox<String> scope = new ComboBox<>();
    private final TextField scopeKey = new TextField();
    private final ComboBox<ArticleResponse> scopeArticle = new ComboBox<>();
    private final Button findArticle = new Button("Намери");
    private final ComboBox<String> effect = new ComboBox<>();
    private final TextField factor = new TextField();
    private final CheckBox active = new CheckBox("активно");
    private final TextField ruleSource = new TextField();
    private final Button saveRule = new Button("Запази правилото");
    /** Какво и откъде учи правилото. */
    private final Label learnHint = new Label();
    /** Бележката за ученето на записаното правило, когато има такава. */
    private final Label fewDaysNote = new Label();
    /** Линия в формата, която пояснява предложено от Заявки правило. */
    private final Label proposalNote = new Label();
    /**
     * Gives the location whose proposals are loaded, and is also handed to DayNoteCard. The
     * shorter constructors pass a supplier that returns null.
     */
    private final java.util.function.Supplier<UUID> location;

    /** Предложени правила. */
    private final TableView<ForecastDtos.RuleProposal> proposals = new TableView<>();
    private final Button acceptLearn = new Button("Приеми (научава се)");
    private final Button acceptFixed = new Button("Добави с множител");
    /** Бутонът с множител, както стои в картата (може да е обвит). */
    private Node acceptFixedNode;
    private final Button declineProposal = new Button("Откажи");
    /** Отказаните и оттеглените - скрити от списъка, но възстановими. */
    private final ListView<ForecastDtos.RuleProposal> declined = new ListView<>();
    private final TitledPane declinedPane = new TitledPane();
    private final javafx.scene.control.Button restoreProposal =
            new javafx.scene.control.Button("Върни като предложение");
    private final VBox proposalsCard;
    /**
     * Maps a when-type code to its input row. showWhenRows walks every entry and toggles its
     * visibility.
     */
    private final Map<String, HBox> whenRows = new HashMap<>();
    private final HBox shiftRow;
    private final HBox groupRow;
    private final HBox articleRow;
    private final HBox factorRow;
    private final VBox detail;

    /**
     * Fixed at construction. It decides whether buttons get selection-bound disabling or go
     * through OwnerOnly, and whether both forms are disabled.
     */
    private final boolean admin;

    /**
     * The last calendar passed to show. fillTable and ruleNames read it, and before the first
     * load, while it is still null, both return early.
     */
    private ForecastDtos.CalendarYear shown;
    /**
     * The rule the form was filled from, or null for a new rule. ruleUpdate sends its id, and
     * code() uses its stored codes when a box label does not map to a known code.
     */
    private ForecastDtos.Rule editing;
    private boolean filling;
    /** Вътрешните полета на клетка. */
    static final double CELL_PADDING = 16;

    /**
     * Defaults to admin rights and, through the next constructor, to a location supplier that
     * returns null.
     */
    OrdersCalendarSection(OrdersApi api, StatusBanner banner, Supplier<LocalDate> today) {
        this(api, banner, today, true);
    }

    OrdersCalendarSection(OrdersApi api, StatusBanner banner, Supplier<LocalDate> today, boolean admin) {
        this(api, banner, today, admin, () -> null);
    }

    OrdersCalendarSection(OrdersApi api, StatusBanner banner, Supplier<LocalDate> today, boolean admin,
                          java.util.function.Supplier<UUID> location) {
        this.api = api;
        this.banner = banner;
        this.today = today;
        this.admin = admin;
        this.location = location;

        // Worked example: if today falls in year N, the year box offers N-1, N and N+1 and starts
        // on N.
        int now = today.get().getYear();
        year.getItems().setAll(now - 1, now, now + 1);
        year.setValue(now);
        year.setOnAction(e -> refresh());
        easter.getStyleClass().add("text-muted");
        // Toggling only rebuilds the rows from the calendar already held in shown; no new request
        // is made.
        withRuleDays.selectedProperty().addListener((obs, was, on) -> fillTable());
        HBox top = new HBox(8, new Label("Година:"), year, easter, withRuleDays);
        top.setAlignment(Pos.CENTER_LEFT);

        table.setPlaceholder(new Label("Няма празници за годината."));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        TableColumn<ForecastDtos.CalendarDay, String> day =
                new TableColumn<>("Дата");
        // Shows the short weekday name from OrdersText followed by the full date, built again for
        // each row.
        day.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                OrdersText.shortDay(c.getValue().day().getDayOfWeek()) + " "
                        + FULL.format(c.getValue().day())));
        day.setPrefWidth(104);
        day.setMinWidth(100);
        TableColumn<ForecastDtos.CalendarDay, String> what =
                new TableColumn<>("Какво");
        what.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().label()));
        // Draws the label as a Text that wraps at the column width minus CELL_PADDING, so long
        // holiday names grow the row height instead of being cut off.
        what.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(null);
                if (empty || value == null) {
                    setGraphic(null);
                    return;
                }
                Text text = new Text(value);
                text.wrappingWidthProperty().bind(column.widthProperty().subtract(CELL_PADDING));
                setGraphic(text);
            }
        });
        what.setPrefWidth(300);
        table.getColumns().setAll(List.of(day, what));
        // HOLIDAY rows are bold and RULE rows use a muted text colour. Every other kind, and empty
        // rows, get an empty style, which also clears the style a reused row had before.
        table.setRowFactory(t -> new javafx.scene.control.TableRow<>() {
            @Override
            protected void updateItem(ForecastDtos.CalendarDay item, boolean empty) {
                super.updateItem(item, empty);
                setStyle(empty || item == null ? ""
                        : "HOLIDAY".equals(item.kind()) ? "-fx-font-weight: bold;"
                        : "RULE".equals(item.kind()) ? "-fx-text-fill: #5b6570;" : "");
            }
        });
        // Picking a day fills the day card. Clearing the selection reaches showDay(null), which
        // hides the card and empties the split.
        table.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, row) -> showDay(row));

        VBox list = new VBox(6, top, table);
        VBox.setVgrow(table, Priority.ALWAYS);

        dayTitle.getStyleClass().add("detail-title");
        for (Label label : List.of(dayText, dayRules, daySource)) {
            label.setWrapText(true);
            label.setMinHeight(Label.USE_PREF_SIZE);
        }
        daySource.getStyleClass().add("text-muted");
        // Binding managed to visible lets setVisible(false) also free the space the node took. The
        // same pattern is used for the other hideable nodes below.
        dayRules.managedProperty().bind(dayRules.visibleProperty());
        dayCard = new VBox(4, dayTitle, dayText, dayRules, daySource);
        dayCard.getStyleClass().add("card");
        dayCard.managedProperty().bind(dayCard.visibleProperty());
        dayCard.setVisible(false);

        Label rulesTitle = new Label("Заплати, пенсии, ваканции и собствени правила");
        rulesTitle.getStyleClass().add("title-4");
        rules.setPlaceholder(new Label(
                "Няма правила - сървърът е по-стар или са изтрити."));
        rules.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        rules.setPrefHeight(210);
        rules.setMinHeight(TableView.USE_PREF_SIZE);
        TableColumn<ForecastDtos.Rule, String> ruleNameColumn =
                new TableColumn<>("Правило");
        // Rule names come from ForecastText.ruleName rather than straight from the record.
        ruleNameColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                ForecastText.ruleName(c.getValue())));
        ruleNameColumn.setCellFactory(OrdersCalendarSection::wrapping);
        ruleNameColumn.setPrefWidth(150);
        TableColumn<ForecastDtos.Rule, String> whenColumn =
                new TableColumn<>("Кога");
        whenColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                c.getValue().whenText()));
        whenColumn.setCellFactory(OrdersCalendarSection::wrapping);
        whenColumn.setPrefWidth(220);
        TableColumn<ForecastDtos.Rule, String> effectColumn =
                new TableColumn<>("Ефект");
        effectColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                c.getValue().effectText()));
        effectColumn.setPrefWidth(EFFECT_COLUMN_WIDTH);
        effectColumn.setMinWidth(EFFECT_COLUMN_WIDTH);
        TableColumn<ForecastDtos.Rule, String> scopeColumn =
                new TableColumn<>("За");
        scopeColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                c.getValue().scopeLabel()));
        scopeColumn.setCellFactory(OrdersCalendarSection::wrapping);
        scopeColumn.setPrefWidth(120);
        scopeColumn.setMinWidth(100);
        rules.getColumns().setAll(List.of(ruleNameColumn, whenColumn,
                effectColumn, scopeColumn));
        // Inactive rules stay listed but are drawn italic and greyed; active rules and empty rows
        // get no style.
        rules.setRowFactory(t -> new javafx.scene.control.TableRow<>() {
            @Override
            protected void updateItem(ForecastDtos.Rule item, boolean empty) {
                super.updateItem(item, empty);
                setStyle(empty || item == null || item.active() ? ""
                        : "-fx-text-fill: #8a929b; -fx-font-style: italic;");
            }
        });
        // A null row is ignored here, so clearing the selection leaves the form as it is. Callers
        // that want a blank form call edit(null) themselves.
        rules.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, row) -> {
                    if (row != null) {
                        edit(row);
                    }
                });
        // The selection is cleared first, so that choosing the same rule again later counts as a
        // change and refills the form. Because the listener ignores null, edit(null) has to be
        // called explicitly.
        newRule.setOnAction(e -> {
            rules.getSelectionModel().clearSelection();
            edit(null);
        });
        deleteRule.setOnAction(e -> deleteRule());
        Node deleteInCard = deleteRule;
        Node newInCard = newRule;
        // With admin rights the delete button is enabled only while a rule is selected. Otherwise
        // both buttons go into the card through OwnerOnly.wrap and get no selection binding.
        if (admin) {
            deleteRule.disableProperty().bind(Bindings.isNull(
                    rules.getSelectionModel().selectedItemProperty()));
        } else {
            deleteInCard = OwnerOnly.wrap(deleteRule);
            newInCard = OwnerOnly.wrap(newRule);
        }
        Label rulesNote = new Label("Дните по правило се учат от продажбите на "
                + "всеки артикул (свито към групата и магазина) или получават "
                + "зададен множител. Пенсиите са по правилото на НОИ от 27.07.2026 "
                + "г. (месеците преди септември 2026 - по старото), ваканциите - "
                + "по графика на МОН; всяка учебна година датите се въвеждат наново"
                + (admin ? "." : " - само собственикът."));
        rulesNote.setWrapText(true);
        rulesNote.setMinHeight(Label.USE_PREF_SIZE);
        rulesNote.getStyleClass().add("text-muted");
        javafx.scene.layout.FlowPane ruleButtons = new javafx.scene.layout.FlowPane(
                /* hgap= */ 8, /* vgap= */ 6, newInCard, deleteInCard);
        VBox rulesCard = new VBox(6, rulesTitle, rules, ruleButtons,
                rulesNote);
        rulesCard.getStyleClass().add("card");

        Label proposalsTitle = new Label("Предложени правила");
        proposalsTitle.getStyleClass().add("title-4");
        proposals.setPlaceholder(new Label("Няма предложени правила."));
        proposals.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        proposals.setPrefHeight(150);
        proposals.setMinHeight(TableView.USE_PREF_SIZE);
        TableColumn<ForecastDtos.RuleProposal, String> proposalName =
                new TableColumn<>("Правило");
        proposalName.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().name()));
        // Proposal name, evidence and scope cells wrap their text. The effect column instead keeps
        // the fixed EFFECT_COLUMN_WIDTH.
        proposalName.setCellFactory(OrdersCalendarSection::wrappingProposal);
        proposalName.setPrefWidth(160);
        TableColumn<ForecastDtos.RuleProposal, String> evidenceColumn =
                new TableColumn<>("Доказателство");
        evidenceColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().evidenceText()));
        evidenceColumn.setCellFactory(OrdersCalendarSection::wrappingProposal);
        evidenceColumn.setPrefWidth(240);
        TableColumn<ForecastDtos.RuleProposal, String> proposalEffectColumn =
                new TableColumn<>("Ефект");
        proposalEffectColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                ForecastText.proposalEffect(c.getValue())));
        proposalEffectColumn.setPrefWidth(EFFECT_COLUMN_WIDTH);
        proposalEffectColumn.setMinWidth(EFFECT_COLUMN_WIDTH);
        TableColumn<ForecastDtos.RuleProposal, String> proposalScope =
                new TableColumn<>("За");
        proposalScope.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().scopeLabel()));
        proposalScope.setCellFactory(OrdersCalendarSection::wrappingProposal);
        proposalScope.setPrefWidth(120);
        proposals.getColumns().setAll(List.of(proposalName, evidenceColumn,
                proposalEffectColumn, proposalScope));
        // Текстът на бутоните следва избраното предложение.
        proposals.getSelectionModel().selectedItemProperty().addListener((obs, old, row) -> {
            acceptLearn.setText(ForecastText.proposalAcceptButton(row));
            acceptFixed.setText(ForecastText.proposalFixedButton(row));
            // При смяна на правило бутонът с множител се скрива.
            boolean switching = ForecastText.proposalSwitch(row);
            // acceptFixedNode is the wrapper node when the user is not admin, so the wrapper is
            // hidden along with the button. The field is set later in this constructor, before any
            // selection can fire this listener.
            acceptFixedNode.setVisible(!switching);
            acceptFixedNode.setManaged(!switching);
        });
        // The flags map onto decide: accept without a factor, accept with a factor, and decline.
        acceptLearn.setOnAction(e -> decide(/* accept= */ true, /* withFactor= */ false));
        acceptFixed.setOnAction(e -> decide(true, true));
        declineProposal.setOnAction(e -> decide(false, false));
        restoreProposal.setOnAction(e -> restore());
        declined.setPrefHeight(90);
        declined.setMinHeight(ListView.USE_PREF_SIZE);
        declined.setPlaceholder(new Label("Няма отказани или оттеглени предложения."));
        // Each cell keeps one Text that wraps at the list width minus DECISION_CELL_INSET. A
        // preferred width of 0 lets the list width, not the text length, size the cell.
        declined.setCellFactory(v -> new ListCell<>() {
            private final Text text = new Text();
            {
                text.wrappingWidthProperty().bind(v.widthProperty().subtract(DECISION_CELL_INSET));
                setPrefWidth(0);
            }

            @Override
            protected void updateItem(ForecastDtos.RuleProposal item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                text.setText(ForecastText.proposalLine(item));
                setGraphic(text);
            }
        });
        Node acceptLearnInCard = acceptLearn;
        Node acceptFixedInCard = acceptFixed;
        Node declineInCard = declineProposal;
        Node restoreInCard = restoreProposal;
        // All four proposal buttons are enabled only while there is a selection in their own list.
        // For a non-admin user each one is wrapped instead.
        if (admin) {
            acceptLearn.disableProperty().bind(Bindings.isNull(
                    proposals.getSelectionModel().selectedItemProperty()));
            acceptFixed.disableProperty().bind(Bindings.isNull(
                    proposals.getSelectionModel().selectedItemProperty()));
            declineProposal.disableProperty().bind(Bindings.isNull(
                    proposals.getSelectionModel().selectedItemProperty()));
            restoreProposal.disableProperty().bind(Bindings.isNull(
                    declined.getSelectionModel().selectedItemProperty()));
        } else {
            acceptLearnInCard = OwnerOnly.wrap(acceptLearn);
            acceptFixedInCard = OwnerOnly.wrap(acceptFixed);
            declineInCard = OwnerOnly.wrap(declineProposal);
            restoreInCard = OwnerOnly.wrap(restoreProposal);
        }
        acceptFixedNode = acceptFixedInCard;
        javafx.scene.layout.FlowPane proposalButtons = new javafx.scene.layout.FlowPane(
                8, 6, acceptLearnInCard, acceptFixedInCard, declineInCard);
        // Отказаните и оттеглените стоят сгънати.
        declinedPane.setText("Отказани и оттеглени");
        declinedPane.setContent(new VBox(6, declined, restoreInCard));
        declinedPane.setExpanded(false);
        declinedPane.setAnimated(false);

        Label proposalsNote = new Label("Заявки ги предложиха от разборите на "
                + "деня - нищо не се променя, докато не кажеш. \u201EПриеми (научава "
                + "се)\u201C - множителят се учи от продажбите; \u201EДобави с ×…\u201C - "
                + "с измерения множител; \u201EОткажи\u201C - не се предлага отново, "
                + "докато не го върнеш от \u201EОтказани и оттеглени\u201C (правило "
                + "за един артикул от разборите - след 90 дни)"
                + (admin ? "." : " - само собственикът."));
        proposalsNote.setWrapText(true);
        proposalsNote.setMinHeight(Label.USE_PREF_SIZE);
        proposalsNote.getStyleClass().add("text-muted");
        proposalsCard = new VBox(6, proposalsTitle, proposalsNote, proposals,
                proposalButtons, declinedPane);
        proposalsCard.getStyleClass().add("card");
        // The card stays hidden until showProposals finds at least one open, declined or withdrawn
        // proposal.
        proposalsCard.managedProperty().bind(proposalsCard.visibleProperty());
        proposalsCard.setVisible(false);
        ruleFormTitle.getStyleClass().add("title-4");

        ruleName.setPromptText("напр. Пазарен ден четвъртък, Събор 15.08");
        ruleKind.getItems().setAll(RULE_KINDS);
        // The defaults match edit(null): the OWN kind, the day-of-month when type, and the eighth
        // month entry for the yearly row.
        ruleKind.setValue(RULE_KINDS.get(3));
        whenType.getItems().setAll(WHEN_TYPES);
        whenType.setValue(WHEN_TYPES.get(0));
        whenType.setOnAction(e -> showWhenRows());
        month.getItems().setAll(MONTHS);
        month.setValue(MONTHS.get(7));
        // Each date picker in this class uses DateBoxes.lenient as its converter. save() and
        // picked() also run that converter over the raw editor text.
        fromDay.setConverter(DateBoxes.lenient());
        fromDay.setPromptText("дд.мм.гггг");
        fromDay.setPrefWidth(130);
        toDay.setConverter(DateBoxes.lenient());
        toDay.setPromptText("дд.мм.гггг");
        toDay.setPrefWidth(130);
        HBox weekdayBoxes = new HBox(6);
        for (int i = 0; i < 7; i++) {
            CheckBox box = new CheckBox(ForecastText.weekday(i));
            weekdays.add(box);
            weekdayBoxes.getChildren().add(box);
        }
        // Editable spinners accept typed numbers in addition to the arrow buttons; the range given
        // at construction still applies.
        for (Spinner<Integer> spinner : List.of(dayOfMonth, yearlyDay, easterFrom,
                easterTo, pensionStart, pensionEnd, bankDays, beforeDays, afterDays)) {
            spinner.setPrefWidth(72);
            spinner.setEditable(true);
        }
        shift.getItems().setAll(SHIFTS);
        shift.setValue(SHIFTS.get(0));
        scope.getItems().setAll(SCOPES);
        scope.setValue(SCOPES.get(0));
        scope.setOnAction(e -> showScopeRows());
        scopeKey.setPromptText("името на групата");
        scopeArticle.setPromptText("намери артикул...");
        scopeArticle.setPrefWidth(220);
        scopeArticle.setEditable(true);
        // The editable article box needs a converter that maps typed text back to an item.
        // fromString returns the current item whose articleName equals the text exactly, or null
        // when none matches, for example before a search has filled the items.
        scopeArticle.setConverter(new StringConverter<>() {
            @Override
            public String toString(ArticleResponse article) {
                return article == null ? "" : articleName(article);
            }

            @Override
            public ArticleResponse fromString(String text) {
                for (ArticleResponse article : scopeArticle.getItems()) {
                    if (articleName(article).equals(text)) {
                        return article;
                    }
                }
                return null;
            }
        });
        findArticle.setOnAction(e -> findArticle());
        effect.getItems().setAll(EFFECTS);
        effect.setValue(EFFECTS.get(0));
        effect.setOnAction(e -> showEffectRows());
        learnHint.getStyleClass().add("text-muted");
        learnHint.setWrapText(true);
        learnHint.setMinHeight(Label.USE_PREF_SIZE);
        learnHint.managedProperty().bind(learnHint.visibleProperty());

        fewDaysNote.getStyleClass().add("banner-warn");
        fewDaysNote.setWrapText(true);
        fewDaysNote.setMinHeight(Label.USE_PREF_SIZE);
        fewDaysNote.setMaxWidth(Double.MAX_VALUE);
        fewDaysNote.managedProperty().bind(fewDaysNote.visibleProperty());
        fewDaysNote.setVisible(false);

        proposalNote.getStyleClass().add("text-muted");
        proposalNote.setWrapText(true);
        proposalNote.setMinHeight(Label.USE_PREF_SIZE);
        proposalNote.setMaxWidth(Double.MAX_VALUE);
        proposalNote.managedProperty().bind(proposalNote.visibleProperty());
        proposalNote.setVisible(false);

        // The learn hint depends on the kind, the when type and the date range, so changes to any
        // of them recompute it; showWhenRows and showEffectRows call it as well.
        ruleKind.setOnAction(e -> showLearnHint());
        fromDay.valueProperty().addListener((obs, old, picked) -> showLearnHint());
        toDay.valueProperty().addListener((obs, old, picked) -> showLearnHint());
        factor.setPromptText("напр. 1,5 (0 - затворено)");
        factor.setPrefWidth(110);
        active.setSelected(true);
        ruleSource.setPromptText("откъде е правилото (по избор)");
        saveRule.getStyleClass().add("accent");
        saveRule.setOnAction(e -> saveRule());

        VBox form = new VBox(6);
        form.getChildren().add(row("Име:", ruleName));
        form.getChildren().add(row("Вид:", ruleKind, new Label("Кога:"), whenType));
        // The PENSION_POST code has no row of its own; showWhenRows shows the PENSION_BANK row for
        // it.
        whenRows.put("MONTH_DAY", row("Число:", dayOfMonth,
                hint("0 - последният ден на месеца")));
        whenRows.put("YEARLY", row("Ден:", yearlyDay, new Label("месец:"), month));
        whenRows.put("DATE_RANGE", row("От:", fromDay, new Label("до:"), toDay));
        whenRows.put("WEEKDAYS", row("Дни:", weekdayBoxes));
        whenRows.put("EASTER", row("Спрямо Великден от:", easterFrom,
                new Label("до:"), easterTo, hint("дни; - преди, + след")));
        whenRows.put("PENSION_BANK", row("Начало:", pensionStart, new Label("край:"),
                pensionEnd, new Label("дни по банка:"), bankDays));
        // Adds the when rows in the order of WHEN_TYPE_CODES rather than the hash order of
        // whenRows. Codes without a row are skipped, and the contains check stops a row being
        // added twice.
        for (String code : WHEN_TYPE_CODES) {
            HBox whenRow = whenRows.get(code);
            if (whenRow != null && !form.getChildren().contains(whenRow)) {
                form.getChildren().add(whenRow);
            }
        }
        shiftRow = row("При почивен ден:", shift);
        form.getChildren().add(shiftRow);
        form.getChildren().add(row("Дни преди:", beforeDays,
                new Label("след:"), afterDays));
        groupRow = row("Група:", scopeKey);
        articleRow = row("Артикул:", scopeArticle, findArticle);
        form.getChildren().add(row("За:", scope));
        form.getChildren().add(groupRow);
        form.getChildren().add(articleRow);
        factorRow = row("Множител:", factor);
        form.getChildren().add(row("Ефект:", effect));
        form.getChildren().add(factorRow);
        form.getChildren().add(learnHint);
        form.getChildren().add(fewDaysNote);
        form.getChildren().add(proposalNote);
        form.getChildren().add(row("Източник:", ruleSource));
        form.getChildren().add(row("", active));
        VBox ruleFormCard = new VBox(6, ruleFormTitle, form, new javafx.scene.layout.FlowPane(saveRule));
        ruleFormCard.getStyleClass().add("card");
        // ruleFormNodes lists the controls to disable. The title and hint labels stay enabled, and
        // the card is additionally marked through OwnerOnly.mark.
        if (!admin) {
            // Без права формата само се гледа.
            for (Node node : ruleFormNodes()) {
                node.setDisable(true);
            }
            OwnerOnly.mark(ruleFormCard);
        }
        // Формата стартира като "ново правило".
        edit(null);

        decisionsTitle.getStyleClass().add("title-4");
        decisions.setPrefHeight(96);
        decisions.setMinHeight(ListView.USE_PREF_SIZE);
        decisions.setPlaceholder(new Label("Няма вписани решения за годината."));
        // Same wrapping cell as the declined list, but the text is built with decisionText.
        decisions.setCellFactory(v -> new ListCell<>() {
            private final javafx.scene.text.Text text = new javafx.scene.text.Text();
            {
                text.wrappingWidthProperty().bind(v.widthProperty().subtract(DECISION_CELL_INSET));
                setPrefWidth(0);
            }

            @Override
            protected void updateItem(ForecastDtos.MovedDay item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                text.setText(decisionText(item));
                setGraphic(text);
            }
        });
        remove.setOnAction(e -> delete());
        Node removeInCard = remove;
        // The remove button follows the decision selection for admins; for other users it is
        // wrapped instead.
        if (admin) {
            remove.disableProperty().bind(Bindings.isNull(decisions.getSelectionModel().selectedItemProperty()));
        } else {
            removeInCard = OwnerOnly.wrap(remove);
        }
        Label lawNote = new Label("Официалните празници (КТ чл. 154, ал. 1), "
                + "Великден и почивните дни, които законът мести при празник в "
                + "събота или неделя (ал. 2), се смятат сами. Тук се вписват само "
                + "решенията на Министерския съвет (ал. 3)"
                + (admin ? "." : " - само собственикът."));
        lawNote.setWrapText(true);
        lawNote.setMinHeight(Label.USE_PREF_SIZE);
        lawNote.getStyleClass().add("text-muted");
        VBox decisionsCard = new VBox(6, decisionsTitle, decisions, removeInCard, lawNote);
        decisionsCard.getStyleClass().add("card");

        // The decision date can be typed in the lenient format; save() reads the raw editor text
        // before it falls back to the committed value.
        date.setConverter(DateBoxes.lenient());
        date.setPromptText("дд.мм.гггг");
        date.setPrefWidth(140);
        kind.getItems().setAll(KINDS);
        kind.setValue(KINDS.get(0));
        note.setPromptText("напр. Мост между празниците");
        source.setPromptText("напр. Решение № 808 от 19.11.2025 г. на МС");
        save.getStyleClass().add("accent");
        save.setOnAction(e -> save());
        // Letting the note and source columns grow gives the free-text fields the spare width of
        // the grid.
        GridPane decisionForm = new GridPane();
        decisionForm.setHgap(8);
        decisionForm.setVgap(6);
        decisionForm.addRow(0, new Label("Дата:"), date);
        decisionForm.addRow(1, new Label("Вид:"), kind);
        decisionForm.addRow(2, new Label("Бележка:"), note);
        decisionForm.addRow(3, new Label("Източник:"), source);
        GridPane.setHgrow(note, Priority.ALWAYS);
        GridPane.setHgrow(source, Priority.ALWAYS);
        Label formTitle = new Label(admin ? "Ново решение на МС" : "Ново решение на МС (само собственикът)");
        formTitle.getStyleClass().add("title-4");
        VBox formCard = new VBox(6, formTitle, decisionForm, new javafx.scene.layout.FlowPane(save));
        formCard.getStyleClass().add("card");
        // The same view-only treatment as the rule form, using the controls listed in formNodes.
        if (!admin) {
            for (Node node : formNodes()) {
                node.setDisable(true);
            }
            OwnerOnly.mark(formCard);
        }

        // Бележка на избрания ден.
        dayNoteCard = new DayNoteCard(api, banner, today, location);
        // Card order in the detail column, top to bottom: day, day note, proposals, rules list,
        // rule form, decisions, decision form.
        detail = new VBox(10, dayCard, dayNoteCard, proposalsCard,
                rulesCard, ruleFormCard, decisionsCard, formCard);
        detail.setPadding(ListDetailSplit.DETAIL_PADDING);

        // The detail column is also set as the split's empty content, so the rule and decision
        // cards stay reachable even when no day is selected.
        split = new ListDetailSplit(SPLIT_KEY, list, LIST_SHARE);
        split.setListMinWidth(360);
        // Closing the detail side clears the table selection, which through the selection listener
        // hides the day card.
        split.setOnClose(() -> table.getSelectionModel().clearSelection());
        split.setEmptyContent(detail);
        setCenter(split);
    }

    // Таблица на правилата - клетка, която пренася думите си.
    private static javafx.scene.control.TableCell<ForecastDtos.Rule, String> wrapping(
            TableColumn<ForecastDtos.Rule, String> column) {
        // Each time a cell is updated it measures every row's value in its column through
        // fitWidestWord. Because the column's minimum width only ever grows, it ends up fitting
        // the longest single word across all rules.
        return new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(null);
                if (empty || value == null) {
                    setGraphic(null);
                    return;
                }
                javafx.scene.text.Text text = new javafx.scene.text.Text(value);
                text.wrappingWidthProperty().bind(column.widthProperty().subtract(CELL_PADDING));
                // The row item is looked up so an inactive rule's text can be styled separately;
                // the row factory's text fill does not reach a Text graphic.
                ForecastDtos.Rule row = getTableRow() == null ? null
                        : getTableRow().getItem();
                // Неактивните правила остават видими, с по-светъл цвят.
                text.setStyle(row != null && !row.active()
                        ? "-fx-fill: #8a929b; -fx-font-style: italic;" : "");
                setGraphic(text);
                // Колоната да побира най-дългата дума от всичките си редове.
                List<String> all = new ArrayList<>();
                // Collects the column's text for every rule in the table, not just the visible
                // ones, so scrolling does not change the result.
                for (ForecastDtos.Rule item : getTableView().getItems()) {
                    all.add(column.getCellData(item));
                }
                fitWidestWord(column, text, all);
            }
        };
    }

    /** Пренасяща клетка за таблицата с предложенията. */
    private static javafx.scene.control.TableCell<ForecastDtos.RuleProposal, String> wrappingProposal(
            TableColumn<ForecastDtos.RuleProposal, String> column) {
        // Wraps like the rule cell, but without inactive styling or word-width fitting, so
        // proposal columns keep their set minimum widths.
        return new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(null);
                if (empty || value == null) {
                    setGraphic(null);
                    return;
                }
                javafx.scene.text.Text text = new javafx.scene.text.Text(value);
                text.wrappingWidthProperty().bind(column.widthProperty().subtract(CELL_PADDING));
                setGraphic(text);
            }
        };
    }

    /** Ниският праг на колоната да побира най-дългата дума без насилствен пренос. */
    static void fitWidestWord(TableColumn<?, ?> column, javafx.scene.text.Text text, List<String> values) {
        // CSS is applied only while the Text is in a scene, so that getFont reflects the
        // stylesheet. A detached Text keeps its default font for measuring.
        if (text.getScene() != null) {
            text.applyCss();
        }
        javafx.scene.text.Font font = text.getFont();
        // Each word is measured with a fresh probe Text in the same font; WordFit.widestWord picks
        // the largest width.
        double widest = WordFit.widestWord(values, word -> {
            javafx.scene.text.Text probe = new javafx.scene.text.Text(word);
            probe.setFont(font);
            return probe.getLayoutBounds().getWidth();
        });
        // +16 вътрешните полета на клетката, +4 резерв.
        double needed = Math.ceil(widest + CELL_PADDING + 4);
        // Worked example: a widest word of 83.2 pixels gives ceil(83.2 + 16 + 4) = 104. A column
        // whose minimum is 100 is raised to 104, while a column already at 120 is left alone.
        if (needed > column.getMinWidth()) {
            column.setMinWidth(needed);
        }
    }

    /** Ред "етикет: поле" за формата на правилото. */
    private static HBox row(String label, Node... nodes) {
        // An empty label adds no caption, as in the row that holds only the active checkbox. Text
        // fields get all the spare width, and the row's managed flag follows visibility so hidden
        // rows collapse.
        HBox row = new HBox(8);
        row.setAlignment(Pos.CENTER_LEFT);
        if (!label.isEmpty()) {
            Label caption = new Label(label);
            caption.setMinWidth(Label.USE_PREF_SIZE);
            row.getChildren().add(caption);
        }
        for (Node node : nodes) {
            row.getChildren().add(node);
            if (node instanceof TextField) {
                HBox.setHgrow(node, Priority.ALWAYS);
            }
        }
        row.managedProperty().bind(row.visibleProperty());
        return row;
    }

    /**
     * Muted helper text placed after inputs in a form row.
     */
    private static Label hint(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        return label;
    }

    @Override
    public void onSectionShown() {
        // Each time the section is shown, the year and proposals are reloaded and the note card
        // loads its own data.
        refresh();
        dayNoteCard.load();
    }

    void refresh() {
        // A null year value falls back to today's year; proposals are reloaded on every refresh as
        // well.
        Integer which = year.getValue();
        int y = which == null ? today.get().getYear() : which;
        Background.run(
                () -> api.calendar(y),
                this::show,
                error -> banner.error(
                        "Календарът не се зареди: " + error));
        loadProposals();
    }

    /** Зарежда предложените правила за текущия обект. */
    void loadProposals() {
        // location.get() may return null through the shorter constructors; that value is passed to
        // the API unchanged.
        Background.run(
                () -> api.proposals(location.get()),
                this::showProposals,
                // Провалът се приема като "няма предложения".
                error -> showProposals(null));
    }

    /**
     * Sorts proposals by status: PROPOSED goes to the table, DECLINED and WITHDRAWN go to the
     * folded list, and null entries or any other status are dropped. A null list shows as empty
     * and hides the card.
     */
    void showProposals(List<ForecastDtos.RuleProposal> all) {
        List<ForecastDtos.RuleProposal> open = new ArrayList<>();
        List<ForecastDtos.RuleProposal> decided = new ArrayList<>();
        if (all != null) {
            for (ForecastDtos.RuleProposal proposal : all) {
                if (proposal == null) {
                    continue;
                }
                if ("PROPOSED".equals(proposal.status())) {
                    open.add(proposal);
                } else if ("DECLINED".equals(proposal.status())
                        || "WITHDRAWN".equals(proposal.status())) {
                    decided.add(proposal);
                }
            }
        }
        ForecastDtos.RuleProposal selected =
                proposals.getSelectionModel().getSelectedItem();
        proposals.getItems().setAll(open);
        // Изборът се запазва след презареждане.
        if (selected != null) {
            // The reloaded items are new objects, so the earlier selection is found again by id.
            // If it is no longer open, nothing is selected.
            open.stream().filter(p -> p.id().equals(selected.id())).findFirst()
                    .ifPresent(p -> proposals.getSelectionModel().select(p));
        }
        declined.getItems().setAll(decided);
        // Worked example: two decided proposals give the title "Отказани и оттеглени (2)"; with
        // none, the count is left off.
        declinedPane.setText(
                "Отказани и оттеглени" + (decided.isEmpty() ? "" : " (" + decided.size() + ")"));
        proposalsCard.setVisible(!open.isEmpty() || !decided.isEmpty());
    }

    /** Приема/отказва избраното предложение и обновява списъка. */
    private void decide(boolean accept, boolean withFactor) {
        // Without a selection the call does nothing. Accepting and declining are keyed by ruleId,
        // while restore uses the proposal's own id.
        ForecastDtos.RuleProposal row = proposals.getSelectionModel().getSelectedItem();
        if (row == null) {
            return;
        }
        // The loader returns the proposal it acted on, so the banner can name it once the call
        // succeeds.
        Background.run(() -> {
                    if (accept) {
                        api.acceptRule(row.ruleId(), withFactor);
                    } else {
                        api.declineRule(row.ruleId());
                    }
                    return row;
                },
                done -> {
                    banner.ok(accept
                            ? ForecastText.proposalAcceptedBanner(done)
                            : ForecastText.proposalDeclinedBanner(done));
                    refresh();
                },
                error -> banner.error("Предложението не се записа: " + error));
    }

    private void restore() {
        // Sends the selected declined or withdrawn proposal back to the proposed state, then
        // refreshes so it moves between the two lists.
        ForecastDtos.RuleProposal row = declined.getSelectionModel().getSelectedItem();
        if (row == null) {
            return;
        }
        Background.run(() -> api.restoreProposal(row.id()),
                done -> {
                    banner.ok("Предложението „" + done.name()
                            + "“ е върнато - чака думата ти.");
                    refresh();
                },
                error -> banner.error("Предложението не се върна: " + error));
    }

    void show(ForecastDtos.CalendarYear calendar) {
        // calendar.easter() must be non-null, since DateTimeFormatter.format rejects null. shown
        // is set first because fillTable reads it.
        shown = calendar;
        easter.setText("Великден: " + FULL.format(calendar.easter()));
        fillTable();
        decisionsTitle.setText("Решения на Министерския съвет за "
                + calendar.year());
        decisions.getItems().setAll(calendar.moved());
        ForecastDtos.Rule selected =
                rules.getSelectionModel().getSelectedItem();
        // A null rule list from the server is shown as an empty table with its placeholder.
        rules.getItems().setAll(calendar.rules() == null
                ? List.of() : calendar.rules());
        // setAll drops the selection, and re-selecting by id fires the rule listener, so edit()
        // refills the form with the freshly loaded copy. Unsaved changes to a selected rule are
        // replaced by the server's version.
        if (selected != null) {
            rules.getItems().stream().filter(r -> r.id().equals(selected.id()))
                    .findFirst().ifPresent(r -> rules.getSelectionModel().select(r));
        }
        // Redraws the day card from the current table selection, so its rule names match the new
        // calendar.
        showDay(table.getSelectionModel().getSelectedItem());
    }

    /** Пълни таблицата - с дните по правилата, когато е включено и ги има. */
    void fillTable() {
        // Before the first load there is nothing to show, so the table is left unchanged.
        if (shown == null) {
            return;
        }
        ForecastDtos.CalendarDay selected =
                table.getSelectionModel().getSelectedItem();
        table.getItems().setAll(rows(shown, withRuleDays.isSelected()));
        if (selected != null) {
            // Days are matched by date, because the rebuilt rows are new objects whose labels may
            // have changed.
            table.getItems().stream().filter(d -> d.day().equals(selected.day()))
                    .findFirst().ifPresent(d -> table.getSelectionModel().select(d));
        }
    }

    /**
     * Редовете на календара. Денят, за който има и правила, получава имената
     * им към надписа; с withRules се добавят и дните само по правило.
     */
    static List<ForecastDtos.CalendarDay> rows(ForecastDtos.CalendarYear calendar,
                                               boolean withRules) {
        // Rule names are keyed by date; if two RuleDay entries share a date, the later one
        // replaces the earlier.
        Map<LocalDate, List<String>> names = new HashMap<>();
        if (calendar.ruleDays() != null) {
            for (ForecastDtos.RuleDay ruleDay : calendar.ruleDays()) {
                names.put(ruleDay.day(), ruleDay.names());
            }
        }
        List<ForecastDtos.CalendarDay> rows = new ArrayList<>();
        for (ForecastDtos.CalendarDay day : calendar.days()) {
            // remove both fetches the names for a listed day and takes them out of the map, so
            // only days covered by rules alone remain for the RULE rows below.
            List<String> of = names.remove(day.day());
            // Worked example: a holiday labelled L with rule names A and B becomes a copy labelled
            // "L · A, B", with every other field kept; an empty name list leaves the day
            // unchanged.
            rows.add(of == null || of.isEmpty() ? day
                    : new ForecastDtos.CalendarDay(day.day(), day.kind(), day.holiday(),
                    day.easter(), day.transferFrom(), day.moved(), day.nonWorking(),
                    day.preHoliday(), day.label() + " · " + String.join(", ", of), day.source()));
        }
        // Days covered only by rules get kind RULE, no holiday or source, and the joined names as
        // their label; they are added only when withRules is true.
        if (withRules) {
            names.forEach((day, of) -> rows.add(new ForecastDtos.CalendarDay(day, "RULE",
                    null, false, null, null, false, false, String.join(", ", of), null)));
        }
        // Merged and added rows are sorted by date, so RULE rows fall between holidays in order.
        rows.sort(java.util.Comparator.comparing(ForecastDtos.CalendarDay::day));
        return rows;
    }

    private void showDay(ForecastDtos.CalendarDay row) {
        // A null row hides the day card and switches the split back to its empty content.
        if (row == null) {
            dayCard.setVisible(false);
            split.showEmpty();
            return;
        }
        dayTitle.setText(OrdersText.shortDay(row.day().getDayOfWeek()) + " "
                + FULL.format(row.day()));
        // Ред, добавен от правило, не е празник - не се подписва като такъв.
        boolean ruleOnly = "RULE".equals(row.kind());
        // RULE rows are described as ordinary days; other rows show their label, plus a
        // non-working note when nonWorking is true.
        dayText.setText(ruleOnly ? "Обикновен ден по закона"
                : row.label() + (row.nonWorking() ? " · неработен ден" : ""));
        // Правилата, които падат в този ден.
        List<String> names = ruleNames(row.day());
        dayRules.setText(names.isEmpty() ? ""
                : "По правило: " + String.join(", ", names) + ".");
        dayRules.setVisible(!names.isEmpty());
        // Source priority: the row's own source, then the labour-code paragraph 2 text when
        // transferFrom is set, then paragraph 1 when holiday is set, and otherwise none.
        daySource.setText(row.source() != null
                ? "Източник: " + row.source()
                : row.transferFrom() != null
                ? "Източник: Кодекс на труда, чл. 154, ал. 2."
                : row.holiday() != null
                ? "Източник: Кодекс на труда, чл. 154, ал. 1." : "");
        daySource.setVisible(!String.valueOf(LookApplier.codeText(daySource)).isEmpty());
        dayCard.setVisible(true);
        // The note card follows the picked date before the split reveals the detail column.
        dayNoteCard.pick(row.day());
        split.show(detail);
    }

    /** Имената на правилата за този ден - от последно заредения календар. */
    List<String> ruleNames(LocalDate day) {
        // Does a linear search of the loaded rule days and returns the first match's names, or an
        // empty list when nothing has loaded or nothing matches.
        if (shown == null || shown.ruleDays() == null) {
            return List.of();
        }
        for (ForecastDtos.RuleDay ruleDay : shown.ruleDays()) {
            if (ruleDay.day().equals(day)) {
                return ruleDay.names();
            }
        }
        return List.of();
    }

    private void save() {
        // Typed text that has not yet been committed to the picker's value is parsed first; the
        // committed value is used only when the text yields no date.
        LocalDate day = date.getConverter().fromString(date.getEditor().getText());
        if (day == null) {
            day = date.getValue();
        }
        if (day == null) {
            banner.warn("Напиши датата на решението.");
            return;
        }
        // The note and source text are sent as typed, even when empty.
        ForecastDtos.MovedDayUpdate update = new ForecastDtos.MovedDayUpdate(day,
                KINDS.get(1).equals(kind.getValue()) ? "WORK" : "REST",
                note.getText(), source.getText());
        LocalDate saved = day;
        Background.run(
                () -> api.saveMovedDay(update),
                row -> {
                    banner.ok("Решението за " + FULL.format(saved)
                            + " е записано - профилът на артикула го показва "
                            + "веднага, заявките при следващата си подготовка.");
                    note.clear();
                    source.clear();
                    date.setValue(null);
                    // The year box jumps to the decision's year only when that year is one of the
                    // three offered; otherwise the current year stays.
                    if (year.getItems().contains(saved.getYear())) {
                        year.setValue(saved.getYear());
                    }
                    refresh();
                },
                error -> banner.error(
                        "Решението не се записа: " + error));
    }

    private void delete() {
        // The loader returns the deleted row so the banner can name its date.
        ForecastDtos.MovedDay row = decisions.getSelectionModel().getSelectedItem();
        if (row == null) {
            return;
        }
        Background.run(
                () -> {
                    api.deleteMovedDay(row.day());
                    return row;
                },
                done -> {
                    banner.ok("Решението за " + FULL.format(done.day())
                            + " е изтрито.");
                    refresh();
                },
                error -> banner.error(
                        "Решението не се изтри: " + error));
    }

    /** Попълва формата за подаденото правило; null = ново. */
    void edit(ForecastDtos.Rule rule) {
        filling = true;
        try {
            // editing is set before the boxes are filled, because code() and showLearnHint read it
            // while the form is refilled.
            editing = rule;
            ruleFormTitle.setText(rule == null
                    ? (admin ? "Ново правило" : "Ново правило (само собственикът)")
                    : "Правило „" + rule.name() + "“"
                    + (rule.seeded() ? " (начални данни)"
                    : ForecastText.proposed(rule) ? " (предложено от Заявки)" : ""));
            // Предложеното правило пояснява откъде идва.
            boolean proposed = ForecastText.proposed(rule);
            proposalNote.setText(proposed
                    ? "Предложено от Заявки: "
                    + (rule.proposalText() == null ? "" : rule.proposalText())
                    + " Приеми го или го откажи в картата „Предложени правила“ по-горе; "
                    + "„активно“ тук го включва както е и го приема."
                    : "");
            proposalNote.setVisible(proposed);
            ruleName.setText(rule == null ? "" : rule.name());
            // box() fills each combo from the stored code, falling back to the default code for a
            // new rule.
            box(ruleKind, RULE_KINDS, RULE_KIND_CODES,
                    rule == null ? "OWN" : rule.kind());
            box(whenType, WHEN_TYPES, WHEN_TYPE_CODES,
                    rule == null ? "MONTH_DAY" : rule.whenType());
            dayOfMonth.getValueFactory().setValue(rule == null ? 1 : rule.dayOfMonth());
            // The yearly day, the pension start and the day of month all read the same dayOfMonth
            // field. A value of 0 or less, which for MONTH_DAY means the last day, is replaced
            // here with 15, and with 7 for the pension start.
            yearlyDay.getValueFactory().setValue(
                    rule == null || rule.dayOfMonth() <= 0 ? 15 : rule.dayOfMonth());
            // Months 1 to 12 map to indices 0 to 11, so month 3 shows the third name. Anything out
            // of range shows the eighth entry.
            month.setValue(MONTHS.get(rule == null || rule.month() < 1
                    || rule.month() > 12 ? 7 : rule.month() - 1));
            fromDay.setValue(rule == null ? null : rule.fromDay());
            toDay.setValue(rule == null ? null : rule.toDay());
            // Worked example: a mask of 5 has bits 0 and 2 set, so boxes 0 and 2 are ticked and
            // the rest cleared; a new rule ticks none.
            for (int i = 0; i < 7; i++) {
                weekdays.get(i).setSelected(rule != null
                        && (rule.weekdays() & (1 << i)) != 0);
            }
            easterFrom.getValueFactory().setValue(rule == null ? -48 : rule.easterFrom());
            easterTo.getValueFactory().setValue(rule == null ? -1 : rule.easterTo());
            // Pension end and bank-day counts of 0 or less fall back to the defaults 20 and 3.
            pensionStart.getValueFactory().setValue(
                    rule == null || rule.dayOfMonth() <= 0 ? 7 : rule.dayOfMonth());
            pensionEnd.getValueFactory().setValue(
                    rule == null || rule.endDay() <= 0 ? 20 : rule.endDay());
            bankDays.getValueFactory().setValue(
                    rule == null || rule.bankDays() <= 0 ? 3 : rule.bankDays());
            box(shift, SHIFTS, SHIFT_CODES,
                    rule == null ? "NONE" : rule.shift());
            beforeDays.getValueFactory().setValue(rule == null ? 0 : rule.beforeDays());
            afterDays.getValueFactory().setValue(rule == null ? 0 : rule.afterDays());
            box(scope, SCOPES, SCOPE_CODES,
                    rule == null ? "ALL" : rule.scope());
            scopeKey.setText(rule != null && "GROUP".equals(rule.scope()) ? rule.scopeKey() : "");
            // Артикулът се пази по id; тук се показва само името му.
            scopeArticle.getItems().clear();
            scopeArticle.setValue(null);
            // The items are cleared, so the box has no value, and only the stored label is shown
            // as text. ruleUpdate then falls back to the rule's stored scopeKey unless a new
            // article is searched and picked.
            scopeArticle.getEditor().setText(rule != null && "ARTICLE".equals(rule.scope())
                    ? rule.scopeLabel() : "");
            box(effect, EFFECTS, EFFECT_CODES,
                    rule == null ? "LEARN" : rule.effect());
            factor.setText(rule == null || rule.factor() == null ? ""
                    : OrdersText.qty(rule.factor()));
            active.setSelected(rule == null || rule.active());
            ruleSource.setText(rule == null ? "" : rule.source() == null ? "" : rule.source());
            // The visibility of the rows and the hint is recomputed from the values just set.
            showWhenRows();
            showScopeRows();
            showEffectRows();
        } finally {
            filling = false;
        }
    }

    private void showWhenRows() {
        // Worked example: PENSION_POST shows the PENSION_BANK row, and WEEKDAYS shows both the
        // weekday boxes and the from–to dates row.
        String code = whenCode();
        for (Map.Entry<String, HBox> entry : whenRows.entrySet()) {
            boolean on = entry.getKey().equals(code)
                    || "PENSION_BANK".equals(entry.getKey()) && "PENSION_POST".equals(code)
                    || "DATE_RANGE".equals(entry.getKey()) && "WEEKDAYS".equals(code);
            entry.getValue().setVisible(on);
        }
        // The weekend-shift choice is shown only for the day-of-month, yearly and two pension when
        // types.
        shiftRow.setVisible("MONTH_DAY".equals(code) || "YEARLY".equals(code)
                || "PENSION_BANK".equals(code) || "PENSION_POST".equals(code));
        showLearnHint();
    }

    /** Бележката до множителя: какво учи правилото и с колко данни. */
    private void showLearnHint() {
        // The hint and the warning note are shown only while the effect is the learning label. The
        // learn key comes from the rule being edited, so a new rule always falls back to deriving
        // the key from the form.
        boolean learned = EFFECTS.get(0).equals(effect.getValue());
        String kindCode = code(ruleKind, RULE_KINDS, RULE_KIND_CODES, ForecastDtos.Rule::kind);
        String key = editing == null ? null : editing.learnKey();
        learnHint.setText(learnText(kindCode, whenCode(), fromDay.getValue(), toDay.getValue(), key));
        learnHint.setVisible(learned);
        String few = learned ? fewDaysText(editing) : null;
        fewDaysNote.setText(few == null ? "" : few);
        fewDaysNote.setVisible(few != null);
    }

    /** Видимата бележка за записаното правило, или null - няма какво да се каже. */
    static String fewDaysText(ForecastDtos.Rule rule) {
        // A missing rule, a null note or a blank note all mean no warning note.
        if (rule == null || rule.learnNote() == null || rule.learnNote().isBlank()) {
            return null;
        }
        return "Записаното правило: " + rule.learnNote();
    }

    static String learnText(String kindCode, String whenCode,
                                    LocalDate from, LocalDate to, String learnKey) {
        // A stored learn key always wins; the form's values are consulted only when there is no
        // stored key.
        String key = learnKey;
        if (key == null || key.isBlank()) {
            // Без записан ключ той се извежда от вида и датите във формата.
            if ("SCHOOL".equals(kindCode) && "DATE_RANGE".equals(whenCode)
                    && from != null && to != null) {
                // Worked example: a four-day range starting in October gives 3 + 1 = 4 days, under
                // 30, and month 10 is neither 6 nor 7, so the key is SCHOOL. Any range of 30 days
                // or more, or one starting in June or July, gives SCHOOL_SUMMER.
                boolean summer = java.time.temporal.ChronoUnit.DAYS.between(from, to) + 1 >= 30
                        || from.getMonthValue() == 6 || from.getMonthValue() == 7;
                key = summer ? "SCHOOL_SUMMER" : "SCHOOL";
            } else if ("PENSION".equals(kindCode)
                    && ("PENSION_BANK".equals(whenCode) || "PENSION_POST".equals(whenCode))) {
                key = whenCode;
            }
        }
        // With no stored or derived key the rule is described as learned alone, with the fallback
        // for rules that have fewer than eight days a year.
        if (key == null || key.isBlank()) {
            return "Учи се като отделен вид ден - от собствените си дни в продажбите; "
                    + "с по-малко от 8 такива дни в годината - от всички артикули заедно "
                    + "(групата, магазина), като празниците.";
        }
        return switch (key) {
            case "SCHOOL" -> "Учи се заедно с кратките ученически ваканции (есенна, "
                    + "коледна, междусрочна, пролетни).";
            case "SCHOOL_SUMMER" -> "Учи се заедно с лятната ваканция.";
            case "PENSION_BANK" -> "Учи се заедно с дните на пенсиите по банка.";
            case "PENSION_POST" -> "Учи се заедно с дните на пенсиите по пощата.";
            // Worked example: key PAYDAY_25 gives "заплата на 25-о число". Any other unknown key
            // is quoted back as a rule kind.
            default -> key.startsWith("PAYDAY_")
                    ? "Учи се като заплата на " + key.substring("PAYDAY_".length()) + "-о число."
                    : "Учи се заедно с правилата с вид „" + key + "“.";
        };
    }

    private void showScopeRows() {
        String code = scopeCode();
        // Group and article rows are mutually exclusive, and the ALL scope shows neither.
        groupRow.setVisible("GROUP".equals(code));
        articleRow.setVisible("ARTICLE".equals(code));
    }

    private void showEffectRows() {
        // The factor row appears only for the second effect label, and the learn hint is
        // re-evaluated because it depends on the effect.
        factorRow.setVisible(EFFECTS.get(1).equals(effect.getValue()));
        showLearnHint();
    }

    // Записаният код се пази в избора, дори ако този клиент не го познава.
    private static void box(ComboBox<String> box, List<String> labels,
                            List<String> codes, String code) {
        // The items come from KeptCodes.choices for the code-to-label map and the stored code. A
        // null or blank code selects the first label, and any other code is shown through
        // KeptCodes.shown.
        Map<String, String> map = labelled(codes, labels);
        box.getItems().setAll(KeptCodes.choices(map, code));
        box.setValue(code == null || code.isBlank() ? labels.get(0) : KeptCodes.shown(map, code));
    }

    private String code(ComboBox<String> box, List<String> labels,
                        List<String> codes, java.util.function.Function<ForecastDtos.Rule, String> stored) {
        // KeptCodes.codeKeeping turns the shown label back into a code, given the code stored on
        // the rule being edited; a null result falls back to the first code in the list.
        String code = KeptCodes.codeKeeping(labelled(codes, labels), box.getValue(),
                editing == null ? null : stored.apply(editing));
        return code == null ? codes.get(0) : code;
    }

    /** Код → текст, в реда на комбо-бокса. */
    static Map<String, String> labelled(List<String> codes, List<String> labels) {
        // Insertion order follows the code list, so the map keeps the combo box order. The label
        // list must be at least as long as the code list, or get(i) fails.
        Map<String, String> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < codes.size(); i++) {
            map.put(codes.get(i), labels.get(i));
        }
        return map;
    }

    private String whenCode() {
        return code(whenType, WHEN_TYPES, WHEN_TYPE_CODES, ForecastDtos.Rule::whenType);
    }

    private String scopeCode() {
        return code(scope, SCOPES, SCOPE_CODES, ForecastDtos.Rule::scope);
    }

    private void findArticle() {
        // An empty or blank search field only shows a warning; the trimmed text is sent.
        String text = scopeArticle.getEditor().getText();
        if (text == null || text.isBlank()) {
            banner.warn("Напиши част от името или баркода на артикула.");
            return;
        }
        Background.run(
                () -> api.searchArticles(text.trim()),
                found -> {
                    // The first result is selected and the popup opened, so the user sees all
                    // matches; an empty result leaves the box with no items.
                    scopeArticle.getItems().setAll(found);
                    if (found.isEmpty()) {
                        banner.warn("Няма такъв артикул.");
                    } else {
                        scopeArticle.setValue(found.get(0));
                        scopeArticle.show();
                    }
                },
                error -> banner.error("Търсенето не мина: " + error));
    }

    ForecastDtos.RuleUpdate ruleUpdate() {
        String code = whenCode();
        String scopeC = scopeCode();
        String key = null;
        // A group scope needs a non-blank trimmed group name. On failure a warning is shown and
        // null is returned, which saveRule treats as a stop.
        if ("GROUP".equals(scopeC)) {
            key = scopeKey.getText() == null ? "" : scopeKey.getText().trim();
            if (key.isEmpty()) {
                banner.warn("Напиши групата.");
                return null;
            }
        } else if ("ARTICLE".equals(scopeC)) {
            ArticleResponse picked = scopeArticle.getValue();
            // When an existing ARTICLE rule is saved without a new search, its stored scope key is
            // kept. Otherwise a picked article's id becomes the key.
            if (picked == null && editing != null && "ARTICLE".equals(editing.scope())) {
                key = editing.scopeKey();
            } else if (picked == null) {
                banner.warn("Намери и избери артикула.");
                return null;
            } else {
                key = picked.id().toString();
            }
        }
        String effectCode = code(effect, EFFECTS, EFFECT_CODES, ForecastDtos.Rule::effect);
        boolean fixed = "FIXED".equals(effectCode);
        BigDecimal factorValue = null;
        if (fixed) {
            // A comma is accepted as the decimal mark, so "1,5" becomes 1.5. Empty or non-numeric
            // text fails parsing, and the rule is not saved.
            try {
                factorValue = new BigDecimal((factor.getText() == null ? "" : factor.getText())
                        .trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                banner.warn("Напиши множителя - число като 1,5 (0 - затворено).");
                return null;
            }
        }
        // The reverse of edit(): each ticked box i sets bit i, so ticking boxes 0 and 2 gives 5.
        int mask = 0;
        for (int i = 0; i < 7; i++) {
            if (weekdays.get(i).isSelected()) {
                mask |= 1 << i;
            }
        }
        boolean pension = "PENSION_BANK".equals(code) || "PENSION_POST".equals(code);
        // One day field carries the yearly day, the pension start or the day of month, depending
        // on the when type.
        int day = "YEARLY".equals(code) ? yearlyDay.getValue()
                : pension ? pensionStart.getValue() : dayOfMonth.getValue();
        // Dates are sent only for date-range and weekday rules. Typed text is parsed before the
        // picker's committed value.
        LocalDate from = "DATE_RANGE".equals(code) || "WEEKDAYS".equals(code) ? picked(fromDay) : null;
        LocalDate to = "DATE_RANGE".equals(code) || "WEEKDAYS".equals(code) ? picked(toDay) : null;
        String name = ruleName.getText() == null ? "" : ruleName.getText().trim();
        String kindCode = code(ruleKind, RULE_KINDS, RULE_KIND_CODES, ForecastDtos.Rule::kind);
        String shiftCode = code(shift, SHIFTS, SHIFT_CODES, ForecastDtos.Rule::shift);
        // Непознат за клиента вид: полетата за датата не се пращат.
        if (KeptCodes.unknown(labelled(WHEN_TYPE_CODES, WHEN_TYPES), code)) {
            // For a when type this client does not list, every date field is sent as null, while
            // the kind, shift, scope, effect and flags are still sent.
            return new ForecastDtos.RuleUpdate(editing == null ? null : editing.id(),
                    kindCode, name, code, null, null, null, null,
                    null, null, null, null,
                    null,
                    shiftCode, beforeDays.getValue(), afterDays.getValue(),
                    scopeC, key, effectCode, factorValue, null,
                    active.isSelected(), ruleSource.getText());
        }
        // Fields that do not apply to the when type are sent as 0 (month, pension end, bank days),
        // while the weekday mask and Easter offsets are always sent. Worked example: for YEARLY
        // with the third month name, the month is 2 + 1 = 3.
        return new ForecastDtos.RuleUpdate(editing == null ? null : editing.id(),
                kindCode, name, code, day,
                "YEARLY".equals(code) ? MONTHS.indexOf(month.getValue()) + 1 : 0,
                pension ? pensionEnd.getValue() : 0, pension ? bankDays.getValue() : 0,
                from, to, mask,
                easterFrom.getValue(), easterTo.getValue(),
                shiftCode, beforeDays.getValue(), afterDays.getValue(),
                scopeC, key, effectCode, factorValue, null, active.isSelected(), ruleSource.getText());
    }

    static String articleName(ArticleResponse article) {
        if (article == null) {
            return "";
        }
        // The display name is used when it is not blank, then the plain name, and finally the id
        // as text.
        return article.displayName() != null && !article.displayName().isBlank() ? article.displayName()
                : article.name() == null ? String.valueOf(article.id()) : article.name();
    }

    private static LocalDate picked(DatePicker picker) {
        // The same typed-first reading as the decision date: the editor text is tried first, then
        // the committed value.
        LocalDate typed = picker.getConverter().fromString(picker.getEditor().getText());
        return typed != null ? typed : picker.getValue();
    }

    private void saveRule() {
        // A null update means ruleUpdate has already warned, so nothing more is done here.
        ForecastDtos.RuleUpdate update = ruleUpdate();
        if (update == null) {
            return;
        }
        if (update.name().isEmpty()) {
            banner.warn("Напиши името на правилото.");
            return;
        }
        Background.run(
                () -> api.saveRule(update),
                saved -> {
                    String done = "Правилото „" + saved.name()
                            + "“ е записано - профилът на артикула го показва "
                            + "веднага, заявките при следващата си подготовка.";
                    // When the server returns a learn note, the success message is shown as a
                    // warning with the note appended.
                    if (saved.learnNote() == null || saved.learnNote().isBlank()) {
                        banner.ok(done);
                    } else {
                        banner.warn(done + " " + saved.learnNote());
                    }
                    refresh();
                    // Only a newly created rule resets the form. An edited rule stays in the form,
                    // where refresh re-selects it and reloads it from the server.
                    if (update.id() == null) {
                        edit(null);
                    }
                },
                error -> banner.error("Правилото не се записа: " + error));
    }

    private void deleteRule() {
        // Without a selected rule nothing happens; the loader returns the row so the banner can
        // name it.
        ForecastDtos.Rule row = rules.getSelectionModel().getSelectedItem();
        if (row == null) {
            return;
        }
        Background.run(
                () -> {
                    api.deleteRule(row.id());
                    return row;
                },
                done -> {
                    banner.ok("Правилото „" + done.name() + "“ е изтрито.");
                    // The selection is cleared before edit(null) because the deleted rule vanishes
                    // on refresh, and the selection listener ignores null.
                    rules.getSelectionModel().clearSelection();
                    edit(null);
                    refresh();
                },
                error -> banner.error(
                        "Правилото не се изтри: " + error));
    }

    static String decisionText(ForecastDtos.MovedDay item) {
        // Worked example: a WORK decision with note N reads "dd.MM.yyyy · работен · N". Any other
        // kind reads as "почивен", and a blank note is left off.
        return FULL.format(item.day()) + " · "
                + ("WORK".equals(item.kind()) ? "работен" : "почивен")
                + (item.note() == null || item.note().isBlank() ? "" : " · " + item.note());
    }

    /**
     * The accessors below return the live controls held in these fields, not copies.
     */
    javafx.scene.control.TableView<ForecastDtos.CalendarDay> table() {
        return table;
    }

    javafx.scene.control.TableView<ForecastDtos.Rule> rules() {
        return rules;
    }

    List<Node> formNodes() {
        // These are the decision-form controls that the constructor disables for users without
        // admin rights.
        return List.of(date, kind, note, source, save);
    }

    List<Node> ruleFormNodes() {
        // The rule-form controls that are disabled for non-admin users, with the seven weekday
        // boxes added last. The new and delete rule buttons are not in this list; they are wrapped
        // instead.
        List<Node> nodes = new ArrayList<>(List.of(ruleName, ruleKind, whenType,
                dayOfMonth, yearlyDay, month, fromDay, toDay, easterFrom,
                easterTo, pensionStart, pensionEnd, bankDays, shift, beforeDays,
                afterDays, scope, scopeKey, scopeArticle, findArticle, effect,
                factor, active, ruleSource, saveRule));
        nodes.addAll(weekdays);
        return nodes;
    }

    javafx.scene.control.Button removeButton() {
        return remove;
    }

    javafx.scene.control.Button deleteRuleButton() {
        return deleteRule;
    }

    javafx.scene.control.Button newRuleButton() {
        return newRule;
    }

    javafx.scene.control.TableView<ForecastDtos.RuleProposal> proposalsTable() {
        return proposals;
    }

    javafx.scene.control.ListView<ForecastDtos.RuleProposal> declinedList() {
        return declined;
    }

    javafx.scene.control.ComboBox<String> ruleKindBox() {
        return ruleKind;
    }

    javafx.scene.control.ComboBox<String> whenTypeBox() {
        return whenType;
    }

    VBox proposalsCard() {
        return proposalsCard;
    }

    javafx.scene.control.Button acceptFixedButton() {
        return acceptFixed;
    }

    javafx.scene.control.Button acceptLearnButton() {
        return acceptLearn;
    }

    javafx.scene.control.Button restoreProposalButton() {
        return restoreProposal;
    }

    TitledPane declinedPane() {
        return declinedPane;
    }
    Label proposalNoteLabel() {
        return proposalNote;
    }
}
