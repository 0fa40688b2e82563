/*
 * Builds a supplier delivery-schedule screen: a table of suppliers with per-weekday marks beside
 * an editor panel, held together by a ListDetailSplit. Selecting a row calls show, which fills the
 * editor from that ScheduleView and stores it as current. save, saveCover, forget and detect each
 * send a request through Background.run and, on success, call refresh, which reloads the rows and
 * reselects the same supplier by id. Weekdays travel as 7-bit masks with Monday in bit 0, in both
 * the table cells and the manual checkboxes. The static helpers build the shown sentences and the
 * update payloads and hold no state.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.OrderPlanningDtos;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * The delivery-day schedule in a table with weekday columns ({@code ✓} is a
 * day in force, {@code •} a day seen in the deliveries) and the editor to the
 * right - the delivery-days card text, what the deliveries show, which source
 * is in force, the order cover window and the manual weekdays, which outrank
 * the card. {@link #refresh()} reloads the table and keeps the selection.
 */
final class OrdersScheduleSection extends BorderPane implements ModuleSection {

    /** Split key - the table/detail divider survives restarts. */
    static final String SPLIT_KEY = "orders.split.schedule";

    /** The table side gets 60% of the width; the detail panel keeps the
     * rest. */
    static final double TABLE_SHARE = 0.6;

    /** Minimum width of the table side. */
    static final double TABLE_MIN_WIDTH = 540;

    /**
     * GREEN marks weekdays in force in the table; MUTED marks weekdays only seen in the
     * deliveries.
     */
    private static final String GREEN = "#1B7A45";
    private static final String MUTED = "#6b7280";

    /** Cover days the order has to reach; 0 = the schedule decides. */
    static final java.util.List<Integer> COVER_DAYS =
            java.util.List.of(0, 1, 2, 3, 4, 5, 6, 7, 14);
    /**
     * Index i of this list is the label for COVER_DAYS index i. show and saveCover convert between
     * the two lists by index, so both must keep the same length and order.
     */
    static final java.util.List<String> COVER_CHOICES =
            COVER_DAYS.stream().map(OrdersScheduleSection::coverChoice).toList();

    /**
     * 0 gives the automatic label and 1 the singular form. Any other count gives the number with
     * the plural word, for example 14 gives "14 дни".
     */
    static String coverChoice(int days) {
        if (days == 0) return "Авто (по графика)";
        return days + (days == 1 ? " ден" : " дни");
    }

    /** The plain-language line on how far the next order reaches. */
    static String coverNote(OrderPlanningDtos.ScheduleView row, LocalDate today) {
        // A schedule counts as present when rhythmText is non-blank. That flag chooses between the
        // "по графика" and "без график" wordings below.
        boolean card = row.rhythmText() != null && !row.rhythmText().isBlank();
        // When lastsUntil is null no trailing sentence is added. Otherwise a sentence naming that
        // day relative to today is appended to every variant.
        String seen = row.lastsUntil() == null ? ""
                : " Следващата заявка трябва да стигне до "
                + OrdersText.dayFrom(row.lastsUntil(), today) + ".";
        // Zero or a negative value means automatic cover, with three wordings. With a schedule,
        // the order reaches the next delivery. Without one, a typical gap of 10 gives "по
        // обичайния интервал (10 дни)". With no gap either, the order covers a week.
        if (row.coverDays() <= 0) {
            String base = card ? "По графика - до следващата доставка."
                    : row.typicalGapDays() > 0
                    ? "Без график - заявката стига до следващата по обичайния интервал ("
                    + row.typicalGapDays() + " дни)."
                    : "Без график - заявката стига за седмица.";
            return base + seen;
        }
        // For coverDays 3, body is "3 дни". With a schedule the order lasts at least that long, up
        // to the first scheduled delivery after it. Without a schedule it lasts exactly that long.
        String body = coverChoice(row.coverDays());
        String base = card
                ? "Поне " + body + " - до първата доставка по графика след тях "
                + "(фирма, която ще почива, се оставя на 7 или 14)."
                : "Без график - заявката стига точно " + body + ".";
        return base + seen;
    }

    private final OrdersApi api;
    private final StatusBanner banner;
    /**
     * Read on each show and coverNote call, so relative day wording follows the current date
     * rather than the date the section was built.
     */
    private final Supplier<LocalDate> today;

    private final TableView<OrderPlanningDtos.ScheduleView> table = new TableView<>();
    private final ListDetailSplit split;
    private final Button detect = new Button("Открий от доставките");

    private final Label title = new Label();
    private final Label card = new Label();
    private final Label found = new Label();
    private final Label mismatch = new Label();
    private final Label inForce = new Label();
    /**
     * Filled in DayOfWeek order, so checkbox index i stands for bit 1 << i of the manual mask,
     * with index 0 as Monday.
     */
    private final List<CheckBox> days = new ArrayList<>();
    private final ComboBox<String> rhythm = new ComboBox<>();
    /**
     * Range 0 to 7 with a starting value of 1. show overwrites the value with the selected row's
     * order offset.
     */
    private final Spinner<Integer> offset = new Spinner<>(0, 7, 1);
    private final ComboBox<String> cover = new ComboBox<>();
    private final Label coverNote = new Label();
    /** Standing holiday answers of the selected supplier - hidden when
     * there are none. */
    private final VBox holidays = new VBox(4);
    /** Guard: programmatic fills must never be written back as user
     * intent. */
    private boolean filling;
    private final Button save = new Button("Запази");
    private final Button clear = new Button("Изчисти ръчното");
    /**
     * Built once in the constructor and handed to the split by every show call. Only its contents
     * change between rows.
     */
    private final VBox editor;

    /**
     * The row last passed to show, or null when nothing is selected. save and saveCover do nothing
     * while it is null, and refresh takes its supplier id to reselect after reloading.
     */
    private OrderPlanningDtos.ScheduleView current;

    OrdersScheduleSection(OrdersApi api, StatusBanner banner, Supplier<LocalDate> today) {
        this.api = api;
        this.banner = banner;
        this.today = today;

        table.setPlaceholder(new Label("Няма активни доставчици."));
        // Columns fill the table width and shrink with it.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        TableColumn<OrderPlanningDtos.ScheduleView, String> name = new TableColumn<>("Доставчик");
        name.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().supplierName()));
        name.setCellFactory(ignored -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // The text is cleared because the name is drawn as a wrapping Text graphic
                // instead.
                setText(null);
                if (empty || value == null) {
                    setGraphic(null);
                    return;
                }
                // Long names wrap to the column width.
                Text text = new Text(value);
                // The binding keeps the wrap width following the column as it is resized, so long
                // names reflow rather than clip.
                text.wrappingWidthProperty().bind(name.widthProperty().subtract(18));
                setGraphic(text);
            }
        });
        name.setPrefWidth(190);
        name.setMinWidth(120);
        table.getColumns().add(name);
        // One column per weekday, Monday first. The cell value is the whole row, so DayCell can
        // read both masks and the shares list.
        for (DayOfWeek day : DayOfWeek.values()) {
            TableColumn<OrderPlanningDtos.ScheduleView, OrderPlanningDtos.ScheduleView> col =
                    new TableColumn<>(OrdersText.shortDay(day));
            col.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
            col.setCellFactory(ignored -> new DayCell(day));
            // Narrow fixed-size weekday columns.
            col.setPrefWidth(34);
            col.setMinWidth(34);
            col.setSortable(false);
            col.setStyle("-fx-alignment: CENTER;");
            table.getColumns().add(col);
        }
        TableColumn<OrderPlanningDtos.ScheduleView, String> source =
                new TableColumn<>("В сила");
        source.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                OrdersText.source(c.getValue().source())));
        source.setPrefWidth(114);
        source.setMinWidth(112);
        table.getColumns().add(source);
        TableColumn<OrderPlanningDtos.ScheduleView, String> next = new TableColumn<>("Следваща");
        next.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                OrdersText.day(c.getValue().nextDelivery())));
        next.setPrefWidth(94);
        next.setMinWidth(92);
        table.getColumns().add(next);
        // Every selection change, including a cleared selection that yields null, goes through
        // show. That makes the table selection the single driver of the editor.
        table.getSelectionModel().selectedItemProperty().addListener((obs, oldRow, row) -> show(row));

        title.getStyleClass().add("detail-title");
        // Full sentences wrap instead of clipping to one line; the minimum
        // height follows the wrapped height.
        for (Label sentence : List.of(title, card, found, inForce, mismatch)) {
            sentence.setWrapText(true);
            sentence.setMinHeight(Region.USE_PREF_SIZE);
        }
        card.getStyleClass().add("text-muted");
        found.getStyleClass().add("text-muted");
        mismatch.getStyleClass().add("banner-warn");
        // A hidden warning takes no room.
        mismatch.setMaxWidth(Double.MAX_VALUE);
        mismatch.managedProperty().bind(mismatch.visibleProperty());
        inForce.setStyle("-fx-font-weight: bold;");

        // Manual schedule: the weekday checkboxes, the rhythm (how often)
        // and the offset - the distance order → delivery.
        FlowPane dayBoxes = new FlowPane(10, 6);
        for (DayOfWeek day : DayOfWeek.values()) {
            CheckBox box = new CheckBox(OrdersText.shortDay(day));
            days.add(box);
            dayBoxes.getChildren().add(box);
        }
        // These presets are only the starting list; show replaces the items per row so a cadence
        // without a preset can be listed.
        rhythm.getItems().setAll(RHYTHMS);
        rhythm.setValue(RHYTHMS[0]);
        offset.setPrefWidth(70);
        offset.setEditable(true);

        save.getStyleClass().add("accent");
        // Both buttons go through save. Only clear passes true, which skips the empty-mask check
        // and sends no weekdays.
        save.setOnAction(e -> save(false));
        clear.setOnAction(e -> save(true));
        clear.setTooltip(new Tooltip(
                "Маха ръчно зададените дни - в сила остават тези от картата "
                + "или от доставките."));

        Label handTitle = new Label("Ръчно зададени дни");
        handTitle.getStyleClass().add("title-4");
        HBox rhythmRow = new HBox(8, new Label("Ритъм:"), rhythm);
        rhythmRow.setAlignment(Pos.CENTER_LEFT);
        HBox offsetRow = new HBox(8, new Label("Заявката се дава"), offset,
                new Label("дни преди доставката"));
        offsetRow.setAlignment(Pos.CENTER_LEFT);
        FlowPane buttons = new FlowPane(6, 6, save, clear);

        Label handNote = new Label("Ръчните дни имат предимство пред картата "
                + "на доставчика и пред доставките.");
        handNote.getStyleClass().add("text-muted");
        handNote.setWrapText(true);
        handNote.setMinHeight(Region.USE_PREF_SIZE);
        // How many days one order has to cover; saved right on change.
        cover.getItems().setAll(COVER_CHOICES);
        cover.setValue(COVER_CHOICES.get(0));
        // Without the flag check, the programmatic setValue in show would fire this handler and
        // re-save the value just loaded.
        cover.setOnAction(e -> { if (!filling) saveCover(); });
        cover.setTooltip(new Tooltip(
                "Колко дни трябва да стигне заявката към фирмата. Без график - "
                + "точно толкова; с график - поне толкова (за фирма, която ще "
                + "почива). „Авто“ - по графика, без него - седмица."));
        HBox coverRow = new HBox(8, new Label("Заявка до следващата:"), cover);
        coverRow.setAlignment(Pos.CENTER_LEFT);
        coverNote.getStyleClass().add("text-muted");
        coverNote.setWrapText(true);
        coverNote.setMinHeight(Region.USE_PREF_SIZE);
        holidays.managedProperty().bind(holidays.visibleProperty());
        holidays.setVisible(false);

        editor = new VBox(8, title, card, found, mismatch, inForce, coverRow, coverNote, holidays,
                new Separator(), handTitle, dayBoxes, rhythmRow, offsetRow, handNote, buttons);
        editor.setPadding(ListDetailSplit.DETAIL_PADDING);

        detect.setOnAction(e -> detect());
        detect.setTooltip(new Tooltip(
                "Чете дните на доставка от доставките за последните 12 седмици - "
                + "сега, без да чака нощната проверка."));

        split = new ListDetailSplit(SPLIT_KEY, table, TABLE_SHARE);
        split.setListMinWidth(TABLE_MIN_WIDTH);
        split.setEmptyText("Избери доставчик от таблицата отляво.\n"
                + "✓ - дни в сила, • - дни, в които доставя по доставките.");
        // Clearing the selection makes the listener call show(null), which sets current to null
        // and shows the empty text.
        split.setOnClose(() -> table.getSelectionModel().clearSelection());
        setCenter(split);
    }

    /** Weekday cell - days in force in green, days only seen in the
     * deliveries in gray, the rest blank. The tooltip tells in what share
     * of the weeks the day was seen. */
    private static final class DayCell extends TableCell<OrderPlanningDtos.ScheduleView,
            OrderPlanningDtos.ScheduleView> {
        private final DayOfWeek day;

        DayCell(DayOfWeek day) {
            this.day = day;
            setAlignment(Pos.CENTER);
        }

        @Override
        protected void updateItem(OrderPlanningDtos.ScheduleView row, boolean empty) {
            super.updateItem(row, empty);
            if (empty || row == null) {
                setText(null);
                setTooltip(null);
                return;
            }
            // Monday has getValue 1, so it maps to bit 1. Thursday has 4, so it maps to bit 8.
            // This matches the checkbox order used in save.
            int bit = 1 << (day.getValue() - 1);
            // A day in force shows the check mark even if it was also seen in deliveries. The dot
            // appears only for days that are seen but not in force.
            boolean inForce = (row.weekdays() & bit) != 0;
            boolean seen = (row.detectedWeekdays() & bit) != 0;
            setText(inForce ? "✓" : seen ? "•" : "");
            setStyle(inForce ? "-fx-text-fill: " + GREEN + "; -fx-font-weight: bold;"
                    : "-fx-text-fill: " + MUTED + ";");
            // A null shares list, or one shorter than 7 entries, gives a share of 0 instead of an
            // index error.
            double share = row.detectedShares() != null && row.detectedShares().size() >= 7
                    ? row.detectedShares().get(day.getValue() - 1) : 0;
            // No tooltip is shown when no weeks were scanned. Otherwise a share of 0.75 over 8
            // weeks reads "75% от 8 седмици".
            setTooltip(row.detectedWeeks() == 0 ? null : new Tooltip(
                    "По доставките: " + Math.round(share * 100) + "% от "
                    + row.detectedWeeks() + " седмици"));
        }
    }

    @Override
    public List<Node> sectionActions() {
        // The detect button is handed to the host as this section's action rather than placed in
        // the editor.
        return List.of(detect);
    }

    @Override
    public void onSectionShown() {
        // The rows are reloaded every time the section comes into view.
        refresh();
    }

    void refresh() {
        // The id is taken before reloading, because the reloaded rows are new objects and the old
        // selection cannot be matched by identity.
        UUID keep = current == null ? null : current.supplierId();
        Background.run(api::schedule,
                rows -> showRows(rows, keep),
                error -> banner.error("Графикът не се зареди: " + error));
    }

    void showRows(List<OrderPlanningDtos.ScheduleView> rows, UUID keep) {
        // Replacing all items resets the list with the reloaded rows.
        table.getItems().setAll(rows);
        if (keep != null) {
            // Selecting the matching row fires the listener, so show refills the editor with fresh
            // data. If no row has that id, nothing is selected here.
            rows.stream().filter(r -> r.supplierId().equals(keep)).findFirst()
                    .ifPresent(r -> table.getSelectionModel().select(r));
        }
    }

    private void show(OrderPlanningDtos.ScheduleView row) {
        current = row;
        if (row == null) {
            split.showEmpty();
            return;
        }
        title.setText(row.supplierName());
        // The card text is shown as written; understood phrases get the
        // "→ days" translation after it.
        String raw = row.cardText();
        // The text is trimmed for display, and a blank or null card is treated as absent. The
        // checks then go in order: absent, on demand, understood, not understood.
        String shownCard = raw == null || raw.isBlank() ? null : raw.trim();
        if (shownCard == null) {
            card.setText("По картата: нищо не е вписано в „Дни на доставка“.");
        } else if (row.cardOnDemand()) {
            // Delivery on demand - no fixed days.
            card.setText("По картата: „" + shownCard + "“ - по заявка, без определени дни.");
        } else if (row.cardUnderstood()) {
            card.setText("По картата: „" + shownCard + "“ → "
                    + daysText(row.cardWeekdays(), row.cardCadenceDays()) + ".");
        } else {
            card.setText("По картата: „" + shownCard + "“ - не се разбира като дни.");
        }
        found.setText(foundText(row));
        // The warning text and its visibility are set together. Because managed follows visible, a
        // row without a mismatch leaves no gap.
        mismatch.setText(row.mismatch() == null ? "" : "⚠ " + row.mismatch());
        mismatch.setVisible(row.mismatch() != null);
        // The line is built from the source, then the rhythm text if non-blank, then the next
        // delivery. The next order day is appended only when a next delivery exists.
        StringBuilder force = new StringBuilder("В сила: ").append(OrdersText.source(row.source()));
        if (row.rhythmText() != null && !row.rhythmText().isBlank()) {
            force.append(" - ").append(row.rhythmText());
        }
        if (row.nextDelivery() != null) {
            // Next delivery and next order day in one line.
            force.append(" · следваща доставка ")
                    .append(OrdersText.dayFrom(row.nextDelivery(), today.get()));
            if (row.nextOrderDay() != null) {
                force.append(", заявка ")
                        .append(OrdersText.dayFrom(row.nextOrderDay(), today.get()));
            }
        }
        inForce.setText(force.toString());
        // A null manual mask shows all seven boxes unchecked, the same as a mask of 0.
        int manual = row.manualWeekdays() == null ? 0 : row.manualWeekdays();
        for (int i = 0; i < 7; i++) {
            // With a mask of 9 (bits 1 and 8), only the first and fourth boxes, Monday and
            // Thursday, are checked.
            days.get(i).setSelected((manual & (1 << i)) != 0);
        }
        // A cadence without a preset is shown as is instead of being
        // dropped to weekly.
        rhythm.getItems().setAll(rhythms(row.manualCadenceDays()));
        rhythm.setValue(rhythmShown(row.manualCadenceDays()));
        offset.getValueFactory().setValue(row.orderOffsetDays());
        // Fill, not act: without the guard this line would save the cover
        // choice again.
        filling = true;
        try {
            // A cover value missing from COVER_DAYS, such as 10, gives -1 and displays as the
            // automatic choice. The guard keeps that fallback from being saved.
            int at = COVER_DAYS.indexOf(row.coverDays());
            cover.setValue(COVER_CHOICES.get(at < 0 ? 0 : at));
        } finally {
            filling = false;
        }
        coverNote.setText(coverNote(row, today.get()));
        showHolidays(row);
        // Nothing manual to clear - the button is disabled.
        clear.setDisable(row.manualWeekdays() == null);
        split.show(editor);
    }

    /** The standing holiday answers, each with a "Забрави" button that
     * drops the answer so it is asked again. */
    private void showHolidays(OrderPlanningDtos.ScheduleView row) {
        // The old entries are removed first so reselecting rows does not stack them up. The box is
        // rebuilt from scratch for each row.
        holidays.getChildren().clear();
        java.util.List<OrderPlanningDtos.HolidayAnswer> answers = row.answers();
        if (answers.isEmpty()) {
            holidays.setVisible(false);
            return;
        }
        Label head = new Label("Празници");
        head.getStyleClass().add("title-4");
        holidays.getChildren().add(head);
        for (OrderPlanningDtos.HolidayAnswer answer : answers) {
            Label line = new Label(OrdersText.holidayAnswerLine(answer));
            line.setWrapText(true);
            line.setMinHeight(Region.USE_PREF_SIZE);
            line.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(line, Priority.ALWAYS);
            Button forget = new Button("Забрави");
            forget.setMinWidth(Region.USE_PREF_SIZE);
            forget.setTooltip(new Tooltip(
                    "Отговорът се маха - програмата ще пита пак, щом отвориш "
                    + "заявката на фирмата."));
            // Each button captures its own row and answer, so it drops exactly the answer it sits
            // beside.
            forget.setOnAction(e -> forget(row, answer));
            HBox entry = new HBox(8, line, forget);
            entry.setAlignment(Pos.CENTER_LEFT);
            holidays.getChildren().add(entry);
        }
        Label note = new Label("Отговорите се питат, когато заявка на фирмата "
                + "зависи от официален почивен ден.");
        note.getStyleClass().add("text-muted");
        note.setWrapText(true);
        note.setMinHeight(Region.USE_PREF_SIZE);
        holidays.getChildren().add(note);
        holidays.setVisible(true);
    }

    private void forget(OrderPlanningDtos.ScheduleView row,
                        OrderPlanningDtos.HolidayAnswer answer) {
        Background.run(() -> api.forgetHoliday(row.supplierId(), answer.day()),
                saved -> {
                    banner.ok("Отговорът за " + OrdersText.day(answer.day())
                            + " на „" + row.supplierName() + "“ е забравен - програмата "
                            + "ще пита пак. Вече подготвена заявка се смята наново "
                            + "с „Преизчисли“.");
                    // The reload rebuilds this box, so the forgotten answer disappears once the
                    // server confirms the change.
                    refresh();
                },
                error -> banner.error("Отговорът не се махна: " + error));
    }

    VBox holidaysBox() {
        // Returns the live holiday box rather than a copy.
        return holidays;
    }

    /** «По доставките» with the coverage and the shown days. */
    static String foundText(OrderPlanningDtos.ScheduleView row) {
        // Zero deliveries short-circuits before the week count and day breakdown are built.
        if (row.detectedDeliveries() == 0) {
            return "По доставките: още няма доставки за последните 12 седмици.";
        }
        StringBuilder text = new StringBuilder("По доставките ("
                + row.detectedWeeks() + " седм.): ");
        // An empty detected mask means no clear weekday pattern. The text then shows the delivery
        // count and, when known, the typical gap.
        if (row.detectedWeekdays() == 0) {
            text.append("няма ясен ритъм (").append(row.detectedDeliveries()).append(" доставки");
            if (row.typicalGapDays() > 0) {
                text.append(", обикновено през ").append(row.typicalGapDays()).append(" дни");
            }
            text.append(")");
        } else if (row.detectedCadenceDays() == 14) {
            text.append(daysText(row.detectedWeekdays(), 14));
        } else {
            // Each detected day shows its short name and its share rounded to a whole percent, so
            // 0.875 shows as 88%. A missing or short shares list shows 0%.
            List<String> parts = new ArrayList<>();
            for (DayOfWeek d : DayOfWeek.values()) {
                if ((row.detectedWeekdays() & (1 << (d.getValue() - 1))) != 0) {
                    double share = row.detectedShares() != null && row.detectedShares().size() >= 7
                            ? row.detectedShares().get(d.getValue() - 1) : 0;
                    parts.add(OrdersText.shortDay(d) + " " + Math.round(share * 100) + "%");
                }
            }
            text.append(String.join(", ", parts));
        }
        if (row.lastDelivery() != null) {
            text.append(" · последна доставка ").append(OrdersText.day(row.lastDelivery()));
        }
        return text.toString();
    }

    static String daysText(int weekdays, int cadenceDays) {
        // A cadence of 2 returns before the mask is read, so the weekday bits are ignored for
        // every-other-day schedules.
        if (cadenceDays == 2) return "през ден";
        List<String> parts = new ArrayList<>();
        for (DayOfWeek d : DayOfWeek.values()) {
            if ((weekdays & (1 << (d.getValue() - 1))) != 0) {
                parts.add(OrdersText.shortDay(d));
            }
        }
        // All seven bits (mask 127) collapse to "всеки ден"; any other set lists the short names
        // joined by commas.
        String days = parts.size() == 7 ? "всеки ден" : String.join(", ", parts);
        // Only cadence 14 adds the biweekly suffix. Cadence 0, or any other value, returns the day
        // list alone.
        return cadenceDays == 14 ? days + " през седмица" : days;
    }

    private void save(boolean clearManual) {
        OrderPlanningDtos.ScheduleView row = current;
        if (row == null) {
            return;
        }
        // Checkbox i sets bit 1 << i, so Monday plus Thursday gives 1 | 8 = 9.
        int mask = 0;
        for (int i = 0; i < 7; i++) {
            if (days.get(i).isSelected()) {
                mask |= 1 << i;
            }
        }
        // An empty manual set is refused - it would hide the card and the
        // deliveries as sources.
        if (!clearManual && mask == 0) {
            banner.warn("Отметни поне един ден - или „Изчисти ръчното“, за да важат картата или доставките.");
            return;
        }
        // The rhythm and offset are read from the controls at click time, not from the row.
        OrderPlanningDtos.ScheduleUpdate update =
                scheduleUpdate(row, clearManual, mask, rhythm.getValue(), offset.getValue());
        // The request captures row and update up front, so a selection change while it runs does
        // not change what is sent.
        Background.run(() -> api.updateSchedule(row.supplierId(), update),
                saved -> {
                    // The message is built from the saved row the server returns, not from the
                    // edited values.
                    banner.ok(clearManual
                            ? "Ръчните дни на „" + saved.supplierName() + "“ са махнати - в сила: "
                            + OrdersText.source(saved.source()).toLowerCase() + "."
                            : "Дните на доставка на „" + saved.supplierName() + "“ са записани: "
                            + saved.rhythmText() + ".");
                    // Reloading reselects the supplier, so the editor shows the stored state
                    // rather than the edited controls.
                    refresh();
                },
                error -> banner.error("Дните не се записаха: " + error));
    }

    /** The rhythm choices in the editor: weekly / biweekly / every other
     * day. */
    private static final String[] RHYTHMS = {"всяка седмица", "през седмица", "през ден"};

    /** The preset rhythms plus, for a cadence without a preset, an extra
     * item showing it. */
    static List<String> rhythms(int cadenceDays) {
        // A fresh mutable list is built on each call so that adding the extra item never touches
        // RHYTHMS.
        List<String> rhythms = new ArrayList<>(List.of(RHYTHMS));
        if (newerCadence(cadenceDays)) {
            rhythms.add(newerRhythm(cadenceDays));
        }
        return rhythms;
    }

    /**
     * The mapping is 0 to weekly, 14 to biweekly and 2 to every other day. Any other cadence, such
     * as 21, shows its extra label.
     */
    static String rhythmShown(int cadenceDays) {
        return switch (cadenceDays) {
            case 0 -> RHYTHMS[0];
            case 14 -> RHYTHMS[1];
            case 2 -> RHYTHMS[2];
            default -> newerRhythm(cadenceDays);
        };
    }

    /** Cadences the editor has no preset for. */
    static boolean newerCadence(int cadenceDays) {
        // The three values excluded here must stay the ones handled by rhythmShown, or a preset
        // could get a duplicate extra item.
        return cadenceDays != 0 && cadenceDays != 14 && cadenceDays != 2;
    }

    static String newerRhythm(int cadenceDays) {
        return "от по-нова версия: на " + cadenceDays + " дни";
    }

    static OrderPlanningDtos.ScheduleUpdate scheduleUpdate(OrderPlanningDtos.ScheduleView row,
                                                           boolean clearManual, int mask,
                                                           String rhythmShown, int offsetShown) {
        // The offset is sent only when changed. A row offset of 1 with the spinner at 1 sends
        // null, while a spinner at 3 sends 3.
        Integer offsetSent = offsetShown == row.orderOffsetDays() ? null : offsetShown;
        if (clearManual) {
            // Clearing sends no weekdays and no cadence but keeps a changed offset.
            return new OrderPlanningDtos.ScheduleUpdate(null, null, offsetSent);
        }
        // A cadence without a preset ("от по-нова версия") is not sent back:
        // it goes as null.
        int at = List.of(RHYTHMS).indexOf(rhythmShown);
        Integer cadenceSent = null;
        if (at >= 0) {
            // Preset index 1 maps to 14, index 2 to 2, and index 0 to 0. The extra item is not in
            // RHYTHMS, so its index of -1 leaves the cadence null.
            cadenceSent = switch (at) {
                case 1 -> 14;
                case 2 -> 2;
                default -> 0;
            };
        }
        return new OrderPlanningDtos.ScheduleUpdate(mask, cadenceSent, offsetSent);
    }

    /** Cover days only - the manual weekdays go back unchanged, cadence and
     * offset as null. */
    static OrderPlanningDtos.ScheduleUpdate coverUpdate(OrderPlanningDtos.ScheduleView row, int days) {
        // This uses the four-argument form, so only the cover days change, while the current
        // manual weekdays are sent back as they are.
        return new OrderPlanningDtos.ScheduleUpdate(row.manualWeekdays(), null, null, days);
    }

    private void saveCover() {
        OrderPlanningDtos.ScheduleView row = current;
        // The combo label is mapped back through COVER_CHOICES, and an unknown label gives -1, so
        // nothing is sent.
        int at = COVER_CHOICES.indexOf(cover.getValue());
        if (row == null || at < 0) {
            return;
        }
        // The same index picks the day count; "7 дни" sits at index 7 and maps to 7.
        int days = COVER_DAYS.get(at);
        OrderPlanningDtos.ScheduleUpdate update = coverUpdate(row, days);
        Background.run(() -> api.updateSchedule(row.supplierId(), update),
                saved -> {
                    banner.ok((days == 0
                            ? "Заявките към „" + saved.supplierName() + "“ са по графика."
                            : "Заявките към „" + saved.supplierName() + "“ стигат поне "
                                    + coverChoice(days) + ".")
                            + " Вече подготвена заявка се смята наново с „Преизчисли“.");
                    refresh();
                },
                error -> {
                    banner.error("Изборът не се записа: " + error);
                    refresh();      // the choice returns to the saved value
                });
    }

    private void detect() {
        // The progress message is shown before the call so the user sees that work has started.
        banner.progress("Дните на доставка се четат от доставките…");
        Background.run(api::detect,
                changed -> {
                    // changed is the number of suppliers whose detected days changed. Zero gets
                    // its own message, one gets the singular word and any other count the plural.
                    banner.ok(changed == 0
                            ? "Дните на доставка са проверени - няма промени."
                            : "Дните на доставка са открити наново за " + changed + (changed == 1
                            ? " доставчик." : " доставчика."));
                    refresh();
                },
                error -> banner.error("Проверката не мина: " + error));
    }

    /** The grid. */
    TableView<OrderPlanningDtos.ScheduleView> table() {
        // Returns the live table, so callers see and can change its current items and selection.
        return table;
    }
}
