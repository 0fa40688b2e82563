/*
 * Shows paid annual leave in two JavaFX tables: the top one holds each employee's balance as of
 * today, and the bottom one holds the leaves of a chosen year, which can be created, changed,
 * cancelled or printed. Data enters through load(), which fetches both lists through the StaffUi
 * call helper and fills the tables. Each leave save or cancel and each year edit calls load()
 * again; leave saves and cancels also run the afterChange callback. Dialogs come from
 * StaffDialogs, which read employees from the people supplier and ask the server for counted days
 * through count.
 */
package bg.market.desktop.ui.staff;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ExpenseDtos.EmployeeResponse;
import bg.market.desktop.dto.StaffDtos;
import bg.market.desktop.dto.StaffDtos.BalanceResponse;
import bg.market.desktop.dto.StaffDtos.LeaveCount;
import bg.market.desktop.dto.StaffDtos.LeaveRequest;
import bg.market.desktop.dto.StaffDtos.LeaveResponse;
import bg.market.desktop.dto.StaffDtos.LeaveSaved;
import bg.market.desktop.dto.StaffDtos.PoolResponse;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Paid annual leave: the balance of each employee and the leaves of a year.
 */
public final class StaffLeavesPane extends VBox {

    /**
     * Wraps the API client and the status sink; every server request and status message in this
     * pane goes through it.
     */
    private final StaffUi ui;
    /**
     * Asked on each dialog opening, so dialogs see the employee list as it is at that moment
     * rather than one captured at construction.
     */
    private final Supplier<List<EmployeeResponse>> people;

    private final TableView<BalanceResponse> balances = new TableView<>();
    private final TableView<LeaveResponse> leaves = new TableView<>();
    private final Label leavesTitle = new Label();
    private final CheckBox cancelled = new CheckBox("и отменените");
    private final Button newLeave = new Button("+ Отпуск");

    /**
     * The year whose leaves are listed; show(int) changes it, while the balance table does not
     * depend on it.
     */
    private int year = LocalDate.now().getYear();
    /**
     * Last leave list fetched for year, cancelled ones included; showLeaves filters this cache, so
     * toggling the checkbox needs no new request.
     */
    private List<LeaveResponse> all = List.of();
    /**
     * Starts as a no-op so it can be run without a null check.
     */
    private Runnable afterChange = () -> {};

    public StaffLeavesPane(ApiClient api, BiConsumer<String, Boolean> status,
                           Supplier<List<EmployeeResponse>> people) {
        super(8);
        this.ui = new StaffUi(api, status);
        this.people = people;

        balances.setPlaceholder(new Label("Още няма служители."));
        // "За годината" falls back to defaultDays when the employee has no non-carried pool for
        // today's calendar year, which is not necessarily the year field.
        balances.getColumns().setAll(List.of(
                col("Служител", 200, BalanceResponse::name),
                col("Може да ползва", 130, b -> b.available() + " дни"),
                col("Изтича до 31.12", 130,
                        b -> b.expiringThisYear() == 0 ? "" : b.expiringThisYear() + " дни"),
                col("Над остатъка", 120,
                        b -> b.overBalance() == 0 ? "" : b.overBalance() + " дни"),
                col("За годината", 100,
                        b -> thisYear(b) == null ? b.defaultDays() + " дни"
                                : thisYear(b).days() + " дни"),
                col("По години", 420, StaffLeavesPane::byYears)));
        // Double-clicking a balance opens the year-days dialog; clicks on empty filler rows have a
        // null item and are ignored.
        balances.setRowFactory(t -> {
            TableRow<BalanceResponse> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && row.getItem() != null) editYear(row.getItem());
            });
            return row;
        });
        balances.setPrefHeight(190);

        leaves.setPlaceholder(new Label(
                "Няма отпуски за годината. „+ Отпуск“ в реда горе."));
        // The days column adds the automatic count in brackets only when it differs, e.g. counted
        // 6 and auto 5 shows "6 (бр. 5)"; the note column prefixes a warning when the leave
        // exceeds the balance.
        leaves.getColumns().setAll(List.of(
                col("Служител", 180, LeaveResponse::employeeName),
                col("Вид", 160, l -> StaffUi.kindName(l.kind())),
                col("От", 90, l -> StaffUi.day(l.from())),
                col("До", 90, l -> StaffUi.day(l.to())),
                col("Дни", 70, l -> l.countedDays()
                        + (l.countedDays() != l.countedAuto()
                        ? " (бр. " + l.countedAuto() + ")" : "")),
                col("Заповед", 80, l -> l.orderNo() == null ? "" : l.orderNo()),
                col("Бележка", 220, l -> (l.overBalance() > 0
                        ? "⚠ над остатъка с " + l.overBalance() + " дни. "
                        : "") + (l.note() == null ? "" : l.note())),
                col("Състояние", 140, l -> l.cancelled()
                        ? "отменен" + (l.cancelledBy() == null ? ""
                        : " от " + l.cancelledBy()) : "")));
        // Rows are reused for different items as the table scrolls, so the style is reset to empty
        // for any item that is not cancelled.
        leaves.setRowFactory(t -> {
            TableRow<LeaveResponse> row = new TableRow<>() {
                @Override protected void updateItem(LeaveResponse item, boolean empty) {
                    super.updateItem(item, empty);
                    setStyle(item != null && item.cancelled() ? "-fx-opacity: 0.55;" : "");
                }
            };
            // A double-click opens editing only for leaves that are not cancelled.
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && row.getItem() != null && !row.getItem().cancelled())
                    editLeave(row.getItem());
            });
            return row;
        });

        // Re-filters the cached list only; nothing is fetched.
        cancelled.setOnAction(e -> showLeaves());
        // The dialog starts with the employee selected in the balance table, or with none.
        newLeave.setOnAction(e -> {
            BalanceResponse selected = balances.getSelectionModel().getSelectedItem();
            newLeave(selected == null ? null : selected.employeeId());
        });

        Button change = new Button("Промени");
        change.setOnAction(e -> withLeave(this::editLeave));
        Button cancel = new Button("Отмени");
        cancel.setOnAction(e -> withLeave(this::cancelLeave));
        Button request = new Button("Молба");
        request.setTooltip(new Tooltip("Молбата за отпуск за подпис от служителя"));
        // Both PDFs are addressed by the selected leave's id; the success message is passed along
        // for the status line.
        request.setOnAction(e -> withLeave(l ->
                ui.openPdf("/api/staff/leaves/" + l.id() + "/request.pdf", "molba",
                        "Молбата е отворена за печат.")));
        Button order = new Button("Заповед");
        order.setTooltip(new Tooltip("Заповедта за отпуск за подпис от управителя"));
        order.setOnAction(e -> withLeave(l ->
                ui.openPdf("/api/staff/leaves/" + l.id() + "/order.pdf", "zapoved",
                        "Заповедта е отворена за печат.")));

        Button days = new Button("Дни за годината…");
        days.setOnAction(e -> {
            BalanceResponse selected = balances.getSelectionModel().getSelectedItem();
            if (selected == null) {
                ui.status.accept("Изберете служител в горната таблица.", true);
                return;
            }
            editYear(selected);
        });

        Label balanceTitle = new Label("Остатък от платения годишен отпуск днес");
        balanceTitle.getStyleClass().add("title-4");
        leavesTitle.getStyleClass().add("title-4");
        HBox balanceBar = new HBox(8, balanceTitle, days);
        balanceBar.setAlignment(Pos.CENTER_LEFT);
        HBox leaveBar = new HBox(8, leavesTitle, change, cancel, request, order, cancelled);
        leaveBar.setAlignment(Pos.CENTER_LEFT);

        Label hint = new Label("Първо се ползват най-старите дни; дните на една година "
                + "изтичат две години след края ѝ. Двоен клик на служител - дни за годината; "
                + "на отпуск - промяна.");
        hint.setWrapText(true);
        hint.getStyleClass().add("text-muted");

        // Only the leave table grows with the pane; the balance table keeps its preferred height
        // of 190.
        getChildren().addAll(balanceBar, balances, hint, leaveBar, leaves);
        VBox.setVgrow(leaves, Priority.ALWAYS);
    }

    /** Buttons placed outside the pane, in the action row. */
    public Node[] actions() {
        return new Node[]{newLeave};
    }

    /** Runs after a leave is saved or cancelled. */
    public void onChange(Runnable afterChange) {
        // A null callback becomes a no-op, keeping afterChange non-null.
        this.afterChange = afterChange == null ? () -> {} : afterChange;
    }

    public void show(int year) {
        this.year = year;
        load();
    }

    void load() {
        // The year is captured so the leave reply can be matched against the year that was current
        // when it was requested.
        int y = year;
        leavesTitle.setText("Отпуски за " + y);
        // The two requests are independent and may finish in either order; the balance reply is
        // always applied.
        ui.call(() -> (List<BalanceResponse>) ui.api.get("/api/staff/balances", ui.listOf(BalanceResponse.class)),
                list -> balances.getItems().setAll(list));
        ui.call(() -> (List<LeaveResponse>) ui.api.get("/api/staff/leaves?year=" + y,
                        ui.listOf(LeaveResponse.class)),
                list -> {
                    // Drops a reply for a year that show() has since replaced, so a slow older
                    // response cannot overwrite the newer list.
                    if (y == year) {
                        all = list;
                        showLeaves();
                    }
                });
    }

    private void showLeaves() {
        leaves.getItems().setAll(all.stream()
                .filter(l -> cancelled.isSelected() || !l.cancelled())
                .toList());
    }

    /**
     * Returns the first non-carried pool of today's calendar year, or null when the employee has
     * none.
     */
    private PoolResponse thisYear(BalanceResponse b) {
        return b.pools().stream()
                .filter(p -> p.year() == LocalDate.now().getYear() && !p.carried())
                .findFirst().orElse(null);
    }

    /** Remaining days of every pool still valid today, then the expired days. */
    static String byYears(BalanceResponse b) {
        // All checks compare against today, not against the year field.
        LocalDate today = LocalDate.now();
        StringBuilder text = new StringBuilder();
        for (PoolResponse p : b.pools()) {
            // Skips pools that have already expired and pools for future years.
            if (p.expires().isBefore(today) || p.year() > today.getYear()) continue;
            if (!text.isEmpty()) text.append(" · ");
            // Carried pools are labelled "от преди" instead of a year; a non-carried pool with 3
            // of 20 days left reads as its year followed by ": 3 от 20".
            text.append(p.carried() ? "от преди" : String.valueOf(p.year()))
                    .append(": ").append(p.remaining()).append(" от ").append(p.days());
            // The expiry date is shown only when days remain and the pool expires within the
            // current calendar year.
            if (p.remaining() > 0 && p.expires().getYear() == today.getYear())
                text.append(" (до ").append(StaffUi.day(p.expires())).append(')');
        }
        // Expired days are summed into one trailing figure rather than listed per pool.
        if (b.expired() > 0) text.append(" · изтекли ").append(b.expired());
        return text.toString();
    }

    /**
     * Only active employees are offered for a new leave.
     */
    private void newLeave(UUID employeeId) {
        List<EmployeeResponse> list = people.get().stream()
                .filter(EmployeeResponse::active).toList();
        LeaveRequest request = null;
        // The dialog reports invalid input by throwing IllegalArgumentException; its message goes
        // to the status line and nothing is sent.
        try {
            request = StaffDialogs.leave(owner(), list, null, employeeId,
                    LocalDate.now(), this::count).orElse(null);
        } catch (IllegalArgumentException e) {
            ui.status.accept(e.getMessage(), true);
            return;
        }
        // A null request means the dialog was closed without saving.
        if (request != null) {
            // Copied into a local that is never reassigned, because request is assigned inside the
            // try and cannot be captured by the lambda.
            LeaveRequest body = request;
            ui.call(() -> ui.api.post("/api/staff/leaves", body, LeaveSaved.class),
                    this::saved);
        }
    }

    private void editLeave(LeaveResponse existing) {
        LeaveRequest request;
        try {
            // Passes the full employee list, unlike newLeave, and opens at the leave's own
            // employee and start date.
            request = StaffDialogs.leave(owner(), people.get(), existing,
                    existing.employeeId(), existing.from(), this::count).orElse(null);
        } catch (IllegalArgumentException e) {
            ui.status.accept(e.getMessage(), true);
            return;
        }
        if (request != null) {
            LeaveRequest body = request;
            ui.call(() -> ui.api.put("/api/staff/leaves/" + existing.id(), body,
                    LeaveSaved.class), this::saved);
        }
    }

    /**
     * Asks for confirmation first; on success reloads both tables and runs afterChange like a
     * save.
     */
    private void cancelLeave(LeaveResponse leave) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Да се отмени " + StaffUi.kindName(leave.kind()).toLowerCase() + " отпуск на "
                        + leave.employeeName() + " от " + StaffUi.day(leave.from())
                        + " до " + StaffUi.day(leave.to())
                        + "? Дните му се връщат в остатъка; отпускът остава в списъка "
                        + "като отменен.", ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Отмяна на отпуск");
        confirm.setHeaderText(null);
        // An owner is set only once the pane is in a window.
        if (owner() != null) confirm.initOwner(owner());
        // Closing the alert without an answer counts as NO.
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) return;
        ui.call(() -> ui.api.post("/api/staff/leaves/" + leave.id() + "/cancel", null,
                LeaveResponse.class), done -> {
            ui.status.accept("Отпускът е отменен.", false);
            load();
            afterChange.run();
        });
    }

    private void editYear(BalanceResponse balance) {
        // Always edits the current calendar year, whatever year the leave table shows.
        int y = LocalDate.now().getYear();
        StaffDtos.YearRequest request =
                StaffDialogs.year(owner(), balance, y).orElse(null);
        if (request != null) {
            ui.call(() -> ui.api.put(
                    "/api/staff/balances/" + balance.employeeId() + "/" + y,
                    request, BalanceResponse.class), saved -> {
                // The status reports the available days from the server's updated balance.
                ui.status.accept(saved.name() + ": може да ползва " + saved.available()
                        + " дни.", false);
                load();
            });
        }
    }

    /**
     * The status is flagged as an error when the saved text contains the warning sign.
     */
    private void saved(LeaveSaved saved) {
        String text = StaffSchedulePane.savedText(saved);
        ui.status.accept(text, text.contains("⚠"));
        load();
        afterChange.run();
    }

    /**
     * Passed to the dialogs as a callback; the answer arrives asynchronously through ui.call, and
     * the dates go into the query in LocalDate's ISO form.
     */
    private void count(UUID employeeId, LocalDate from, LocalDate to,
                       Consumer<LeaveCount> answer) {
        ui.call(() -> ui.api.get("/api/staff/leaves/count?employeeId=" + employeeId
                + "&from=" + from + "&to=" + to, LeaveCount.class), answer);
    }

    /**
     * Runs the action on the selected leave, or asks the user to select one when none is selected.
     */
    private void withLeave(Consumer<LeaveResponse> action) {
        LeaveResponse selected = leaves.getSelectionModel().getSelectedItem();
        if (selected == null) {
            ui.status.accept("Изберете отпуск от списъка.", true);
            return;
        }
        action.accept(selected);
    }

    /**
     * Builds a read-only text column whose value is computed from the row item by the given
     * function.
     */
    private static <T> TableColumn<T, String> col(String title, double width,
                                                  Function<T, String> value) {
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(value.apply(c.getValue())));
        return column;
    }

    /**
     * Null until the pane is attached to a scene with a window.
     */
    private Window owner() {
        return getScene() == null ? null : getScene().getWindow();
    }

    TableView<BalanceResponse> balances() {
        return balances;
    }

    TableView<LeaveResponse> leaves() {
        return leaves;
    }
}
