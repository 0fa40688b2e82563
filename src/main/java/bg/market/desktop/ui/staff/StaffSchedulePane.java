/*
 * Shows one month's staff schedule as a table with a row per employee, a trailing per-day
 * head-count row, one column per day and total columns. load fetches the month through ui.call,
 * and render rebuilds every column and row from the reply. shown keeps the last rendered schedule,
 * and day cells read it for the head-count and to decide whether editing is allowed. Each edit
 * (shift toggle, hours, revert to regime, leave, regime) is a server call whose success handler,
 * changed, reports status, reloads the month and runs afterChange. Callers use show to pick a
 * month and actions for the toolbar buttons.
 */
package bg.market.desktop.ui.staff;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.StaffDtos;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Месечен график на служителите: смени, почивни дни и отпуски.
 */
public final class StaffSchedulePane extends VBox {
    /**
     * Gives the Bulgarian weekday and month names used in headers, tooltips and the state text.
     */
    private static final Locale BG = Locale.forLanguageTag("bg");

    /** Цветове на клетките в графика. */
    static final String SHIFT_BG = "#E3F1E6";
    static final String LEAVE_BG = "#FCEBC8";
    static final String HOLIDAY_BG = "#F6D5D5";
    static final String WEEKEND_BG = "#EEEEEE";
    /**
     * Text colour for days changed by hand (cell.written()), always paired with bold in DayCell.
     */
    static final String WRITTEN_FG = "#1F4E9A";

    private final StaffUi ui;
    /**
     * Read afresh each time a leave dialog opens, so the list reflects employees added since the
     * pane was built.
     */
    private final Supplier<List<ExpenseDtos.EmployeeResponse>> people;
    private final TableView<StaffDtos.Row> table = new TableView<>();
    private final Label state = new Label();
    private final Button approve = new Button("Утвърди графика");
    private final Button print = new Button("Печат");
    private final Button regime = new Button("Режим…");
    private final Button newLeave = new Button("+ Отпуск");

    /**
     * Set only by show; print, approve/reopen, load and the leave start date all use it.
     */
    private YearMonth month = YearMonth.now();
    /**
     * Null until the first render, and then approveOrOpen does nothing and day cells offer no
     * edits.
     */
    private StaffDtos.MonthSchedule shown;
    /**
     * A no-op default lets changed run it without a null check.
     */
    private Runnable afterChange = () -> { };

    /**
     * @param people списъкът на служителите
     */
    public StaffSchedulePane(ApiClient api, BiConsumer<String, Boolean> status,
                             Supplier<List<ExpenseDtos.EmployeeResponse>> people) {
        // 8 pixels of spacing between the state label and the table.
        super(8);
        this.ui = new StaffUi(api, status);
        this.people = people;

        table.setPlaceholder(new Label(
                "Още няма служители.\nДобавете ги в „Заплати“ с „+ Нов служител“."));
        // Без растягане: дните са по-широки от видимата площ и ползват
        // хоризонталния скрол.
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.setFixedCellSize(36);
        state.setWrapText(true);
        state.getStyleClass().add("text-muted");

        approve.setOnAction(e -> approveOrOpen());
        // YearMonth prints as yyyy-MM, which forms both the PDF path and the suggested file name.
        print.setOnAction(e -> ui.openPdf("/api/staff/schedule/" + month + "/pdf",
                "grafik-" + month, "Графикът е отворен за печат."));
        print.setTooltip(new Tooltip(
                "Графикът за месеца за подпис: „Утвърждавам“ и „Запознати“"));
        regime.setOnAction(e -> {
            StaffDtos.Row selected = table.getSelectionModel().getSelectedItem();
            // The head-count row has a null employeeId, so selecting it is rejected like no
            // selection.
            if (selected == null || selected.employeeId() == null) {
                ui.status.accept("Изберете служител в графика.", true);
                return;
            }
            editRegime(selected);
        });
        newLeave.setOnAction(e -> {
            StaffDtos.Row selected = table.getSelectionModel().getSelectedItem();
            // With nothing selected the dialog gets a null employee, and the leave starts on the
            // first day of the shown month.
            newLeave(selected == null ? null : selected.employeeId(), month.atDay(1));
        });

        getChildren().addAll(state, table);
        // The table takes all vertical space left under the state label.
        VBox.setVgrow(table, Priority.ALWAYS);
    }

    /** Бутоните за лентата: Отпуск, Режим, Утвърди/Отвори, Печат. */
    public Node[] actions() {
        return new Node[] {newLeave, regime, approve, print};
    }

    /** Задава действие след всяка промяна в графика. */
    public void onChange(Runnable afterChange) {
        // Passing null resets to a no-op rather than storing null.
        this.afterChange = afterChange == null ? () -> { } : afterChange;
    }

    /** Показва графика за дадения месец. */
    public void show(YearMonth month) {
        this.month = month;
        load();
    }

    private void load() {
        // The month is captured before the request, and the reply is rendered only if the pane
        // still shows that month, so a slow answer for an earlier month cannot overwrite a later
        // one.
        YearMonth m = month;
        ui.call(() -> ui.api.get("/api/staff/schedule?month=" + m,
                StaffDtos.MonthSchedule.class), schedule -> {
            if (m.equals(month)) {
                render(schedule);
            }
        });
    }

    /**
     * Replaces all columns and rows on every call, so cell factories always see the current
     * schedule's days and holidays.
     */
    void render(StaffDtos.MonthSchedule schedule) {
        this.shown = schedule;
        boolean approved = schedule.approved();
        // approveOrOpen later reads shown.approved() to choose between the approve and reopen
        // endpoints, matching this label.
        approve.setText(approved ? "Отвори графика" : "Утвърди графика");
        state.setText(approved
                ? "Графикът за " + monthName() + " е утвърден"
                        + (schedule.approvedBy() == null ? "" : " от "
                        + schedule.approvedBy())
                        + " - дните не се сменят, докато не го отворите отново (\u201eОтвори графика\u201c)."
                : "Р - смяна, празно - почивен ден, буква - отпуск (О платен, Н неплатен, Б болничен, М майчинство, С обучение, Д друг). Двоен клик сменя смяна/почивка; десен бутон - часове, отпуск, \u201eкакто е по режима\u201c. Удебелените дни са сменени на ръка.");

        List<TableColumn<StaffDtos.Row, ?>> columns = new ArrayList<>();
        TableColumn<StaffDtos.Row, StaffDtos.Row> name = new TableColumn<>("Служител");
        name.setPrefWidth(160);
        name.setSortable(false);
        // The value is the whole row, so NameCell can read the name, regime and id together.
        name.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        name.setCellFactory(c -> new NameCell());
        columns.add(name);

        // Column i shows cells().get(i) and workingPerDay().get(i), so all three lists are
        // expected to follow days() order.
        for (int i = 0; i < schedule.days().size(); i++) {
            columns.add(dayColumn(schedule, i));
        }
        // The summary columns stay blank on the head-count row.
        columns.add(sum("Смени", r -> r.employeeId() == null ? ""
                : String.valueOf(r.workDays())));
        columns.add(sum("Часа", r -> r.employeeId() == null ? ""
                : StaffUi.hours(r.workMinutes())));
        // Leave days are also left blank when zero, so only employees with leave show a number.
        columns.add(sum("Отп.", r -> r.employeeId() == null || r.leaveDays() == 0
                ? "" : String.valueOf(r.leaveDays())));
        table.getColumns().setAll(columns);

        List<StaffDtos.Row> rows = new ArrayList<>(schedule.rows());
        // The head-count row is added only when there are employee rows, so an empty month still
        // shows the placeholder; it has a null id, no cells and zero totals.
        if (!rows.isEmpty()) {
            // Последният ред показва колко души са на смяна всеки ден.
            rows.add(new StaffDtos.Row(null, "На смяна", false, "",
                    List.of(), 0, 0, 0));
        }
        table.getItems().setAll(rows);
    }

    private TableColumn<StaffDtos.Row, StaffDtos.Cell> dayColumn(
            StaffDtos.MonthSchedule schedule, int index) {
        LocalDate day = schedule.days().get(index);
        TableColumn<StaffDtos.Row, StaffDtos.Cell> column = new TableColumn<>();
        String weekday = day.getDayOfWeek().getDisplayName(TextStyle.SHORT, BG);
        Label header = new Label(day.getDayOfMonth() + "\n"
                + weekday.substring(0, Math.min(2, weekday.length())));
        header.setAlignment(javafx.geometry.Pos.CENTER);
        header.setTextOverrun(OverrunStyle.CLIP);
        header.setMinWidth(Label.USE_PREF_SIZE);
        header.setStyle("-fx-text-alignment: center; -fx-font-size: 10px; -fx-padding: 0;");
        // The holidays map is keyed by date; a holiday header turns red and bold with the holiday
        // name as tooltip, and that takes precedence over the grey weekend colour.
        String holiday = schedule.holidays().get(day);
        if (holiday != null) {
            // Appending keeps the base font and alignment style set above.
            header.setStyle(header.getStyle() + "-fx-text-fill: #A61B1B; -fx-font-weight: bold;");
            header.setTooltip(new Tooltip(holiday));
        } else if (weekend(day)) {
            header.setStyle(header.getStyle() + "-fx-text-fill: #666666;");
        }
        column.setGraphic(header);
        column.setPrefWidth(30);
        column.setMinWidth(26);
        column.setSortable(false);
        column.setReorderable(false);
        // The head-count row and any row with fewer cells than this index get a null value;
        // DayCell draws the head-count from shown instead.
        column.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(
                c.getValue().employeeId() == null || index >= c.getValue().cells().size()
                        ? null : c.getValue().cells().get(index)));
        // Each cell of the column shares this index, date and holiday flag, fixed when the column
        // is built.
        column.setCellFactory(c -> new DayCell(index, day, holiday != null));
        return column;
    }

    private final class NameCell extends TableCell<StaffDtos.Row, StaffDtos.Row> {
        @Override
        protected void updateItem(StaffDtos.Row row, boolean empty) {
            super.updateItem(row, empty);
            setOnMouseClicked(null);
            // Cells are reused for other rows while scrolling, so handlers and menus are cleared
            // first; otherwise a recycled cell could keep another employee's actions.
            setContextMenu(null);
            if (empty || row == null) {
                setGraphic(null);
                setText(null);
                return;
            }
            Label who = new Label(row.name());
            who.setStyle("-fx-font-weight: bold;");
            // The head-count row shows only its bold label, with no regime line, double-click or
            // menu.
            if (row.employeeId() == null) {
                setGraphic(who);
                return;
            }
            // An employee without a regime gets a red hint in place of the regime text.
            Label how = new Label(row.hasRegime()
                    ? row.regimeText() : "без режим - натиснете два пъти");
            how.setStyle("-fx-font-size: 10px;"
                    + (row.hasRegime() ? "" : "-fx-text-fill: #A61B1B;"));
            setGraphic(new VBox(0, who, how));
            setText(null);
            // Двоен клик отваря режима на служителя.
            setOnMouseClicked(e -> {
                if (e.getClickCount() == 2) {
                    editRegime(row);
                }
            });
            MenuItem regimeItem = new MenuItem("Режим на работа…");
            regimeItem.setOnAction(e -> editRegime(row));
            MenuItem leaveItem = new MenuItem("Отпуск…");
            // The month is read when the item is clicked, so it follows later calls to show.
            leaveItem.setOnAction(e -> newLeave(row.employeeId(),
                    StaffSchedulePane.this.month.atDay(1)));
            setContextMenu(new ContextMenu(regimeItem, leaveItem));
        }
    }

    private final class DayCell extends TableCell<StaffDtos.Row, StaffDtos.Cell> {
        private final int index;
        private final LocalDate day;
        private final boolean holiday;

        DayCell(int index, LocalDate day, boolean holiday) {
            this.index = index;
            this.day = day;
            this.holiday = holiday;
            setAlignment(javafx.geometry.Pos.CENTER);
        }

        @Override
        protected void updateItem(StaffDtos.Cell cell, boolean empty) {
            super.updateItem(cell, empty);
            setOnMouseClicked(null);
            setContextMenu(null);
            setTooltip(null);
            // The row comes from the table row because the cell value is null on the head-count
            // row.
            StaffDtos.Row row = getTableRow() == null ? null : getTableRow().getItem();
            if (empty || row == null) {
                setText(null);
                setStyle("");
                return;
            }
            if (row.employeeId() == null) {
                // Редът „На смяна“: брой служители на смяна за деня.
                int count = shown != null && index < shown.workingPerDay().size()
                        ? shown.workingPerDay().get(index) : 0;
                setText(String.valueOf(count));
                setStyle("-fx-font-weight: bold;"
                        + (count == 0 ? "-fx-background-color: " + HOLIDAY_BG + ";" : ""));
                return;
            }
            if (cell == null) {
                setText(null);
                setStyle("");
                return;
            }
            boolean work = "WORK".equals(cell.kind());
            // A leave letter wins over the shift mark; a rest day without leave stays empty.
            setText(cell.leave() != null ? StaffUi.letter(cell.leave()) : work ? "Р" : "");
            // Priority runs leave, shift, holiday, weekend: a leave on a holiday gets LEAVE_BG, a
            // Saturday rest that is no holiday gets WEEKEND_BG, and a weekday rest gets no
            // background.
            String background = cell.leave() != null ? LEAVE_BG
                    : work ? SHIFT_BG
                    : holiday ? HOLIDAY_BG
                    : weekend(day) ? WEEKEND_BG : null;
            // The 1-pixel inset leaves a gap between coloured cells; hand-changed days are bold in
            // WRITTEN_FG.
            setStyle((background == null ? ""
                    : "-fx-background-color: " + background + "; -fx-background-insets: 1;")
                    + (cell.written()
                    ? "-fx-font-weight: bold; -fx-text-fill: " + WRITTEN_FG + ";" : ""));
            setTooltip(new Tooltip(tooltip(row, cell)));

            // An approved or not yet loaded month keeps the tooltip but gets no double-click or
            // menu.
            if (shown == null || shown.approved()) {
                return;
            }
            setOnMouseClicked(e -> {
                if (e.getClickCount() == 2) {
                    // Double-click toggles: a WORK day becomes REST and any other kind becomes
                    // WORK, both sent with no hours.
                    setShift(row, day, work ? "REST" : "WORK",
                            null, null);
                }
            });
            setContextMenu(menu(row, cell));
        }
    }

    private String tooltip(StaffDtos.Row row, StaffDtos.Cell cell) {
        // The first line holds name, full weekday and date; a shift shows its hours only when
        // starts is set.
        StringBuilder text = new StringBuilder(row.name()).append(", ")
                .append(cell.day().getDayOfWeek().getDisplayName(TextStyle.FULL, BG))
                .append(' ').append(StaffUi.day(cell.day())).append('\n');
        if ("WORK".equals(cell.kind())) {
            text.append("смяна")
                    .append(cell.starts() == null ? ""
                            : " " + StaffUi.time(cell.starts())
                            + "-" + StaffUi.time(cell.ends()));
        } else {
            text.append("почивен ден");
        }
        if (cell.leave() != null) {
            text.append("\n").append(StaffUi.kindName(cell.leave())).append(" отпуск");
        }
        // The holiday name is looked up in shown, since the cell carries only its date.
        if (shown != null && shown.holidays().containsKey(cell.day())) {
            text.append("\n").append(shown.holidays().get(cell.day()));
        }
        if (cell.written()) {
            text.append("\nсменен на ръка").append(cell.note() == null ? "" : ": " + cell.note());
        }
        return text.toString();
    }

    private ContextMenu menu(StaffDtos.Row row, StaffDtos.Cell cell) {
        MenuItem work = new MenuItem("Смяна");
        work.setOnAction(e -> setShift(row, cell.day(), "WORK", null, null));
        MenuItem hours = new MenuItem("Смяна с часове…");
        hours.setOnAction(e -> askHours(row, cell));
        MenuItem rest = new MenuItem("Почивен ден");
        rest.setOnAction(e -> setShift(row, cell.day(), "REST", null, null));
        MenuItem byRegime = new MenuItem("Както е по режима");
        // Reverting is offered only for hand-changed days; the DELETE removes that employee's
        // override for the day.
        byRegime.setDisable(!cell.written());
        byRegime.setOnAction(e -> ui.call(() -> {
            ui.api.delete("/api/staff/schedule/" + row.employeeId() + "/" + cell.day());
            // The value only gives ui.call a result to pass on; the handler ignores it.
            return Boolean.TRUE;
        }, done -> changed("Денят е както е по режима.")));
        MenuItem leave = new MenuItem("Отпуск от този ден…");
        leave.setOnAction(e -> newLeave(row.employeeId(), cell.day()));
        return new ContextMenu(work, hours, rest, byRegime, new SeparatorMenuItem(), leave);
    }

    private void askHours(StaffDtos.Row row, StaffDtos.Cell cell) {
        // With no start time the dialog suggests 07:00-19:00, otherwise the cell's current hours.
        TextInputDialog dialog = new TextInputDialog(cell.starts() == null
                ? "07:00-19:00"
                : StaffUi.time(cell.starts()) + "-" + StaffUi.time(cell.ends()));
        dialog.setTitle("Смяна");
        dialog.setHeaderText(row.name() + ", " + StaffUi.day(cell.day())
                + " - часовете на смяната (от-до).");
        if (owner() != null) {
            dialog.initOwner(owner());
        }
        dialog.showAndWait().ifPresent(text -> {
            // Splitting on "-" turns "08:00-16:00" into from 08:00 and to 16:00, while "08:00"
            // alone leaves to null; an IllegalArgumentException thrown while parsing is shown as
            // an error status.
            String[] parts = text.split("-");
            try {
                java.time.LocalTime from = StaffUi.parseTime(parts[0]);
                java.time.LocalTime to = parts.length > 1 ? StaffUi.parseTime(parts[1]) : null;
                setShift(row, cell.day(), "WORK", from, to);
            } catch (IllegalArgumentException e) {
                ui.status.accept(e.getMessage(), true);
            }
        });
    }

    private void setShift(StaffDtos.Row row, LocalDate day, String kind,
                          java.time.LocalTime from, java.time.LocalTime to) {
        StaffDtos.ShiftRequest request = new StaffDtos.ShiftRequest(kind, from, to, null);
        ui.call(() -> {
            // PUT to /api/staff/schedule/{employeeId}/{day}; on success the message names the
            // employee, the date and whether it became a shift or a rest day.
            ui.api.put("/api/staff/schedule/" + row.employeeId() + "/" + day, request,
                    Void.class);
            return Boolean.TRUE;
        }, done -> changed(row.name() + ", " + StaffUi.day(day) + ": "
                + ("WORK".equals(kind) ? "смяна." : "почивен ден.")));
    }

    private void approveOrOpen() {
        if (shown == null) {
            return;
        }
        // Captured before the call so the message matches the action taken, even though render
        // replaces shown.
        boolean open = shown.approved();
        String path = "/api/staff/schedule/" + month + (open ? "/reopen" : "/approve");
        ui.call(() -> ui.api.post(path, null, StaffDtos.MonthSchedule.class), schedule -> {
            // The returned schedule is rendered directly, without reload or afterChange.
            render(schedule);
            ui.status.accept(open
                    ? "Графикът за " + monthName() + " е отворен за промени."
                    : "Графикът за " + monthName() + " е утвърден. Отпечатайте го за подпис с \u201eПечат\u201c.",
                    false);
        });
    }

    private void editRegime(StaffDtos.Row row) {
        // The current regime is fetched first so the dialog starts from it; the edited result is
        // then saved with a PUT.
        ui.call(() -> ui.api.get("/api/staff/regimes/" + row.employeeId(),
                StaffDtos.RegimeResponse.class), existing -> {
            StaffDtos.RegimeRequest request;
            try {
                // An IllegalArgumentException from the dialog is reported as an error; cancelling
                // gives an empty result, so nothing is saved.
                request = StaffDialogs.regime(owner(), row.name(), existing).orElse(null);
            } catch (IllegalArgumentException e) {
                ui.status.accept(e.getMessage(), true);
                return;
            }
            if (request == null) {
                return;
            }
            ui.call(() -> ui.api.put("/api/staff/regimes/" + row.employeeId(), request,
                    StaffDtos.RegimeResponse.class),
                    saved -> changed(row.name() + ": " + saved.text() + "."));
        });
    }

    void newLeave(UUID employeeId, LocalDate from) {
        // Only active employees are offered in the leave dialog.
        List<ExpenseDtos.EmployeeResponse> list = people.get().stream()
                .filter(ExpenseDtos.EmployeeResponse::active).toList();
        StaffDtos.LeaveRequest request;
        try {
            // this::count lets the dialog ask the server how many days a range counts for before
            // saving.
            request = StaffDialogs.leave(owner(), list, null, employeeId, from,
                    this::count).orElse(null);
        } catch (IllegalArgumentException e) {
            ui.status.accept(e.getMessage(), true);
            return;
        }
        if (request == null) {
            return;
        }
        ui.call(() -> ui.api.post("/api/staff/leaves", request, StaffDtos.LeaveSaved.class),
                saved -> changed(savedText(saved)));
    }

    void count(UUID employeeId, LocalDate from, LocalDate to,
               Consumer<StaffDtos.LeaveCount> answer) {
        // The query carries employeeId, from and to; the answer consumer gets the server's
        // LeaveCount through ui.call.
        ui.call(() -> ui.api.get("/api/staff/leaves/count?employeeId=" + employeeId
                + "&from=" + from + "&to=" + to, StaffDtos.LeaveCount.class), answer);
    }

    static String savedText(StaffDtos.LeaveSaved saved) {
        String text = StaffUi.kindName(saved.leave().kind()) + " отпуск на "
                + saved.leave().employeeName() + " от "
                + StaffUi.day(saved.leave().from()) + " до "
                + StaffUi.day(saved.leave().to()) + ": "
                + saved.leave().countedDays() + " дни.";
        // Warnings follow a ⚠ mark: text plus two warnings w1 and w2 gives "text ⚠ w1 w2".
        return saved.warnings() == null || saved.warnings().isEmpty() ? text
                : text + " ⚠ " + String.join(" ", saved.warnings());
    }

    private void changed(String message) {
        // A message containing ⚠ is reported with the error flag, so saved leaves with warnings
        // stand out; the month is then reloaded and the listener notified.
        ui.status.accept(message, message.contains("⚠"));
        load();
        afterChange.run();
    }

    private static boolean weekend(LocalDate day) {
        return day.getDayOfWeek() == DayOfWeek.SATURDAY
                || day.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    private static TableColumn<StaffDtos.Row, String> sum(
            String title, Function<StaffDtos.Row, String> value) {
        TableColumn<StaffDtos.Row, String> column = new TableColumn<>(title);
        column.setPrefWidth(60);
        column.setSortable(false);
        column.setStyle("-fx-alignment: CENTER;");
        // The text is computed per row when the cell value is requested.
        column.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(value.apply(c.getValue())));
        return column;
    }

    private String monthName() {
        // The standalone month name plus the year is used in the state text and approval messages.
        return month.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, BG)
                + " " + month.getYear();
    }

    private Window owner() {
        // Null when the pane is not in a scene, and then the dialogs in askHours are shown without
        // an owner.
        return getScene() == null ? null : getScene().getWindow();
    }

    TableView<StaffDtos.Row> table() {
        return table;
    }
}
