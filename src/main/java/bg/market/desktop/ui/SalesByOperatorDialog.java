/*
 * Builds and runs a read-only window of sales totals per operator, for either the open shift or a
 * span of days. A Period picks which server endpoint is read, and the static helpers turn the
 * returned report into table rows, a period line, a note on unfiscalised bills, a report-log entry
 * or an error message. Parts holds the controls. show wires the buttons to one load function that
 * fetches on a background thread and applies the result on the FX thread. A generation counter
 * lets only the newest request touch the window. While blind counting is on and a shift in the
 * report is still open, the cash figures are blanked.
 */
package bg.market.desktop.ui;

import bg.market.desktop.ReportLog;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ReportDtos;
import bg.market.desktop.dto.ShiftResponse;
import bg.market.desktop.ui.till.TillWindowFrame;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * "Продажби по оператори" - a read-only window with per-operator totals, either for the
 * open shift or for a span of days.
 */
public final class SalesByOperatorDialog {

    /**
     * Used both as the dialog's title and as the prefix of every report-log title built by
     * title().
     */
    static final String TITLE = "Продажби по оператори";

    /** The table, left to right. */
    static final List<String> COLUMNS = List.of(
            "Оператор", "Бонове", "В брой", "С карта", "Ваучер", "Върнато", "Нето");

    /** Shown on a bare 403, 404 or 405: the server has no operator report yet. */
    static final String NOT_UPDATED = "Сървърът още няма отчета по оператори - услугите не са обновени.";

    /** Shown on a 403 that the server explained itself. */
    static final String ONLY_MANAGER = "Продажбите по оператори са само за управител и склад.";

    /** Shown on a bare 403 while the login token has expired. */
    static final String LOGIN_EXPIRED = "Входът изтече (важи 8 часа) - влез отново, за да продължиш.";

    /**
     * A message equal to this text is treated like an empty body, so failure() replaces it with a
     * status-based message.
     */
    private static final String BLANK_ERROR = "Неизвестна грешка от сървъра.";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /**
     * Separator that days() puts between the first and last day of a span.
     */
    private static final String RANGE = "–";

    /** No open shift and no manager: there is nothing to load. */
    static final String NO_SHIFT = "Няма отворена смяна. Справката по дати е за управителя.";

    /** Either a shift (shiftId set) or a span of days. */
    record Period(UUID shiftId, Instant openedAt, String openedBy, LocalDate from, LocalDate to) {

        /** The given shift. */
        static Period shift(ShiftResponse shift) {
            // from and to stay null, so isShift() depends only on the shift id being present.
            return new Period(shift.id(), shift.openedAt(), shift.openedBy(), null, null);
        }

        /** First to last, swapped if keyed backwards; a missing day is today. */
        static Period days(LocalDate a, LocalDate b) {
            LocalDate today = LocalDate.now();
            LocalDate first = a == null ? today : a;
            LocalDate last = b == null ? today : b;
            // Example: picking the 10th as the first day and the 3rd as the last gives a span from
            // the 3rd to the 10th; two nulls give today to today.
            return last.isBefore(first) ? new Period(null, null, null, last, first)
                    : new Period(null, null, null, first, last);
        }

        boolean isShift() {
            return shiftId != null;
        }
    }

    private SalesByOperatorDialog() {
    }

    /** Shift and day reports read different endpoints. */
    static String path(Period p, UUID registerId) {
        if (p.isShift()) {
            // Shift reports ignore registerId.
            return "/api/shifts/" + p.shiftId() + "/operators";
        }
        // LocalDate prints as ISO year-month-day in the query. The register filter is added only
        // when an id is given.
        return "/api/sales/reports/operators?from=" + p.from() + "&to=" + p.to()
                + (registerId == null ? "" : "&registerId=" + registerId);
    }

    static ReportDtos.OperatorReport fetch(ApiClient api, Period p, UUID registerId) {
        // In show this runs on the worker thread, not the FX thread, and any RuntimeException it
        // raises is turned into a message by failure().
        return api.get(path(p, registerId), ReportDtos.OperatorReport.class);
    }

    /** The report's title, as written to the report log. */
    static String title(Period p, ZoneId zone) {
        if (p.isShift()) {
            // Without an opening time the title falls back to a generic "this shift" suffix.
            return TITLE + (p.openedAt() == null ? " (тази смяна)"
                    : " (смяна от " + when(p.openedAt(), zone) + ")");
        }
        return TITLE + " за " + days(p);
    }

    /**
     * Which shifts this report counts. A shift is described by when and by whom it was
     * opened; a span of days by its dates and the number of shifts in it.
     */
    static String periodLine(Period p, ReportDtos.OperatorReport r) {
        if (p.isShift()) {
            // Needs no report, so show can print it before the fetch finishes. The time uses the
            // system zone and the opener is left out when blank.
            return "Смяна на тази каса"
                    + (p.openedAt() == null ? "" : " от " + when(p.openedAt(), ZoneId.systemDefault()))
                    + (p.openedBy() == null || p.openedBy().isBlank() ? "" : ", отворена от " + p.openedBy());
        }
        // True when the span ends today or later. The text then also mentions the currently open
        // shift.
        boolean reachesToday = !p.to().isBefore(LocalDate.now());
        return "Смени на тази каса, отворени " + days(p)
                + (reachesToday ? ", и отворената сега" : "") + ": " + (r == null ? 0 : r.shifts());
    }

    /** One row per operator, then the total row. */
    static List<List<String>> rows(ReportDtos.OperatorReport r, boolean hideCash) {
        List<List<String>> rows = new ArrayList<>();
        // An empty list leaves the table showing its placeholder.
        if (r == null) {
            return rows;
        }
        if (r.operators() != null) {
            for (ReportDtos.OperatorTotals o : r.operators()) {
                rows.add(row(o, hideCash));
            }
        }
        if (r.total() != null) {
            // The total goes last so the row factory in Parts can bold it as the final row.
            rows.add(row(r.total(), hideCash));
        }
        return rows;
    }

    /** Cash, returns and net are blanked while blind, so the grid keeps its shape. */
    private static List<String> row(ReportDtos.OperatorTotals o, boolean hideCash) {
        // Missing amounts count as zero. Example: cash returns 5.00, card returns null and voucher
        // returns 2.00 give 7.00.
        BigDecimal returned = n(o.cashReturns()).add(n(o.cardReturns())).add(n(o.voucherReturns()));
        // Always seven cells, one per entry of COLUMNS. Card and voucher sales stay visible while
        // blind, and only the cash, returned and net cells are blanked.
        return List.of(
                o.operator() == null ? "-" : o.operator(),
                String.valueOf(o.bills()),
                hideCash ? "" : CashMovementsDialog.money(o.cashSales()),
                CashMovementsDialog.money(o.cardSales()),
                CashMovementsDialog.money(o.voucherSales()),
                hideCash ? "" : CashMovementsDialog.money(returned),
                hideCash ? "" : CashMovementsDialog.money(o.net()));
    }

    /** The bills still waiting to be fiscalised, listed apart from the grid; empty when there were none. */
    static String nonFiscalText(ReportDtos.OperatorReport r) {
        // The total's count decides whether anything is shown. Operators are then listed only when
        // their own count is above zero.
        if (r == null || r.total() == null || r.total().nonFiscalCount() == 0) {
            return "";
        }
        StringBuilder text = new StringBuilder("Нефискализирани (чакат бон) - само наличност, не са в касата:");
        if (r.operators() != null) {
            for (ReportDtos.OperatorTotals o : r.operators()) {
                if (o.nonFiscalCount() > 0) {
                    text.append('\n').append(o.operator()).append(": ").append(o.nonFiscalCount())
                            .append(" за ").append(CashMovementsDialog.money(o.nonFiscalTotal())).append(" €");
                }
            }
        }
        return text.toString();
    }

    /** The report-log line: bill counts while blind, net sums otherwise. */
    static String logResult(ReportDtos.OperatorReport r, boolean hideCash) {
        // An empty operator list is logged as no sales, even when a total is present.
        if (r == null || r.operators() == null || r.operators().isEmpty()) {
            return "няма продажби";
        }
        List<String> parts = new ArrayList<>();
        for (ReportDtos.OperatorTotals o : r.operators()) {
            // While blind, bill counts replace money. Exactly one bill uses the singular word and
            // any other count the plural.
            parts.add(o.operator() + " " + (hideCash
                    ? o.bills() + (o.bills() == 1 ? " бон" : " бона")
                    : CashMovementsDialog.money(o.net()) + " €"));
        }
        String result = String.join(", ", parts);
        if (r.total() != null && r.total().nonFiscalCount() > 0) {
            // While blind, the unfiscalised count is still logged but its amount is left out.
            result += "; нефискални " + r.total().nonFiscalCount()
                    + (hideCash ? "" : " за " + CashMovementsDialog.money(r.total().nonFiscalTotal()) + " €");
        }
        return result;
    }

    /** The message shown when the report could not be loaded. */
    static String failure(RuntimeException e, boolean loginExpired) {
        if (e instanceof ApiException api) {
            // A null message is treated as empty, so it counts as bare.
            String message = api.getMessage() == null ? "" : api.getMessage().trim();
            // Bodies that start like JSON or HTML count as bare, like an empty text, because they
            // are not meant for the user.
            boolean bare = message.isEmpty() || message.startsWith("{") || message.startsWith("<")
                    || message.equals(BLANK_ERROR);
            // The order of checks matters. Example: a bare 403 while the token has expired gives
            // LOGIN_EXPIRED. A bare 403 otherwise gives NOT_UPDATED. A 403 with readable text
            // gives ONLY_MANAGER.
            if (bare && api.statusCode() == 403 && loginExpired) {
                return LOGIN_EXPIRED;
            }
            if (bare && (api.statusCode() == 404 || api.statusCode() == 403 || api.statusCode() == 405)) {
                return NOT_UPDATED;
            }
            if (api.statusCode() == 403) {
                return ONLY_MANAGER;
            }
            // Example: a 500 whose body starts with "<" reports the status 500. A readable message
            // is shown as the server wrote it.
            return bare ? "Отчетът не се зареди: сървърът отговори с грешка " + api.statusCode() + "." : message;
        }
        // Errors that are not ApiException fall back to the class's simple name when they carry no
        // message.
        return "Отчетът не се зареди: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
    }

    /** What the window opens on: the open shift, else today for a manager, else nothing. */
    static Period firstPeriod(ShiftResponse shift, boolean manager) {
        // A null result means the window opens with nothing to load and shows NO_SHIFT.
        return shift != null ? Period.shift(shift) : (manager ? Period.days(LocalDate.now(), LocalDate.now()) : null);
    }

    /** Blind counting hides the cash figures while a shift in the report is still open. */
    static boolean hideCash(boolean blind, ReportDtos.OperatorReport r) {
        // A span that contains only closed shifts shows cash even while blind.
        return blind && r != null && r.openShifts() > 0;
    }

    /** The window's controls, built without a server behind them. */
    static final class Parts {

        final Button thisShift = new Button("Тази смяна");
        final DatePicker from = PeriodReportDialog.datePicker(LocalDate.now());
        final DatePicker to = PeriodReportDialog.datePicker(LocalDate.now());
        final Button find = new Button("Покажи");
        final Button today = new Button("Днес");
        final Label fromWord = new Label("От");
        final Label toWord = new Label("до");
        /**
         * Row of period controls, built in the constructor from the buttons and the labelled date
         * pickers.
         */
        final FlowPane period;
        final Label line = TillReportParts.note(new Label());
        final TableView<List<String>> table = new TableView<>();
        /** The voucher column, kept so it can be hidden when the report has no voucher movement. */
        final TableColumn<List<String>, String> voucher;
        final Label footer = TillReportParts.note(new Label());
        final Label nonFiscal = TillReportParts.note(new Label());
        final Label state = TillReportParts.note(new Label());
        final VBox root;

        Parts(boolean hasShift, boolean manager) {
            // The shift button works only when a shift was passed in.
            thisShift.setDisable(!hasShift);
            TillReportParts.dateWide(from);
            TillReportParts.dateWide(to);
            period = TillReportParts.keys(thisShift, today,
                    TillReportParts.together(fromWord, from),
                    TillReportParts.together(toWord, to),
                    find);

            // Reports by date are for managers only.
            for (Node daysOnly : List.of(fromWord, from, toWord, to, find, today)) {
                daysOnly.setDisable(!manager);
            }

            // Found by its header text, so fill() depends on COLUMNS keeping an entry spelled
            // exactly "Ваучер".
            TableColumn<List<String>, String> voucherColumn = null;
            for (int i = 0; i < COLUMNS.size(); i++) {
                // A per-iteration copy of the index, so each cell factory captures its own column.
                int column = i;
                TableColumn<List<String>, String> c = new TableColumn<>(COLUMNS.get(i));
                c.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().get(column)));
                c.setSortable(false);
                c.setReorderable(false);
                // The operator column is widest, the bill count narrowest, and the money columns
                // share one width.
                c.setPrefWidth(i == 0 ? 140 : i == 1 ? 75 : 90);
                if (i == 0) {
                    TillReportParts.wrapping(c);
                } else {
                    c.setStyle("-fx-alignment: CENTER-RIGHT;");
                }
                if (COLUMNS.get(i).equals("Ваучер")) {
                    voucherColumn = c;
                }
                table.getColumns().add(c);
            }
            voucher = voucherColumn;
            // The last row is the total and is shown bold.
            table.setRowFactory(t -> new TableRow<>() {
                @Override
                protected void updateItem(List<String> item, boolean empty) {
                    super.updateItem(item, empty);
                    // Rows are reused as the table scrolls, so every update resets the style.
                    // Without that, a reused row could keep the bold of an earlier total.
                    boolean last = !empty && item != null && getIndex() == getTableView().getItems().size() - 1;
                    setStyle(last ? "-fx-font-weight: bold;" : "");
                }
            });
            TillReportParts.columnsShare(table, 540, 300);

            footer.setStyle("-fx-font-weight: bold;");

            root = new VBox(10, period, line, table, footer, nonFiscal, state);
            root.setFillWidth(true);
        }

        void fill(ReportDtos.OperatorReport r, boolean hideCash) {
            // Replaces the whole item list on each load rather than editing rows in place.
            table.setItems(FXCollections.observableArrayList(rows(r, hideCash)));
            // With no voucher movement the voucher column is dead width.
            voucher.setVisible(anyVoucher(r));
        }
    }

    /** Any voucher sale or return on the report's total. */
    static boolean anyVoucher(ReportDtos.OperatorReport r) {
        // Only the total is checked, and missing amounts count as zero, so a null total hides the
        // column.
        return r != null && r.total() != null
                && (n(r.total().voucherSales()).signum() != 0 || n(r.total().voucherReturns()).signum() != 0);
    }

    public static void show(Window owner, ApiClient api, ShiftResponse shift, UUID registerId, boolean blind,
                            boolean manager) {
        ZoneId zone = ZoneId.systemDefault();
        // The controls are enabled from whether a shift exists and whether the user is a manager.
        // The fields are then copied to locals for the lambdas below.
        Parts ui = new Parts(shift != null, manager);
        Button thisShift = ui.thisShift;
        DatePicker from = ui.from;
        DatePicker to = ui.to;
        Button find = ui.find;
        Button today = ui.today;
        Label line = ui.line;
        TableView<List<String>> table = ui.table;
        Label footer = ui.footer;
        Label nonFiscal = ui.nonFiscal;
        Label state = ui.state;

        // Only the latest load may update the window.
        AtomicInteger generation = new AtomicInteger();
        Consumer<Period> load = p -> {
            // Taking a new number here makes every earlier request stale. If the user presses
            // Today and then This shift quickly, the slower reply is dropped.
            int mine = generation.incrementAndGet();
            // A day span's line needs the shift count from the report, so it stays blank until the
            // reply arrives.
            line.setText(p.isShift() ? periodLine(p, null) : "");
            footer.setText(p.isShift()
                    ? "Общо = X отчета на смяната"
                    : "Общо = сборът от X/Z отчетите на тези смени");
            state.setText("Зареждане…");
            table.setPlaceholder(new Label("Зареждане…"));
            Thread worker = new Thread(() -> {
                try {
                    ReportDtos.OperatorReport r = fetch(api, p, registerId);
                    // UI changes are posted to the FX thread. The stale check runs there so it
                    // sees the latest generation.
                    Platform.runLater(() -> {
                        if (mine != generation.get()) {
                            return;
                        }
                        boolean hide = hideCash(blind, r);
                        ui.fill(r, hide);
                        line.setText(periodLine(p, r));
                        nonFiscal.setText(hide ? "" : nonFiscalText(r));
                        state.setText(hide ? "Сляпо броене: сумите в брой се показват след преброяване на касата." : "");
                        // Logged only for a result that is actually shown, using the same hidden
                        // state as the window.
                        ReportLog.ran(title(p, zone), logResult(r, hide));
                    });
                } catch (RuntimeException e) {
                    // The message is built on the worker thread, including the token-expiry check,
                    // before anything is posted.
                    String why = failure(e, api.tokenExpired());
                    Platform.runLater(() -> {
                        if (mine != generation.get()) {
                            return;
                        }
                        // On failure the grid, footer and note are cleared and the reason is shown
                        // both as the placeholder and in the state label.
                        table.setItems(FXCollections.observableArrayList());
                        table.setPlaceholder(new Label(why));
                        footer.setText("");
                        nonFiscal.setText("");
                        state.setText(why);
                    });
                }
            }, "sales-by-operator");
            // A daemon thread does not keep the application running if the window closes while a
            // request is in flight.
            worker.setDaemon(true);
            worker.start();
        };

        // Typed dates are committed before they are read.
        Runnable days = () -> {
            PeriodReportDialog.commit(from);
            PeriodReportDialog.commit(to);
            // Period.days then orders the two days and puts today in place of an empty picker.
            load.accept(Period.days(from.getValue(), to.getValue()));
        };

        thisShift.setOnAction(e -> {
            // Repeats the check behind the disabled button, so Period.shift is never called with
            // null.
            if (shift != null) {
                load.accept(Period.shift(shift));
            }
        });
        find.setOnAction(e -> days.run());
        today.setOnAction(e -> {
            // The pickers are set first, so the shown dates match the period that is loaded.
            from.setValue(LocalDate.now());
            to.setValue(LocalDate.now());
            days.run();
        });

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(TITLE);
        dialog.setHeaderText(null);
        dialog.getDialogPane().setContent(ui.root);
        dialog.getDialogPane().getButtonTypes().add(TillReportParts.CLOSE);
        dialog.setResizable(true);
        if (owner != null) {
            // Without an owner the dialog is simply left unowned.
            TillWindowFrame.own(dialog, owner, "sales-by-operator");
        }

        Period first = firstPeriod(shift, manager);
        if (first != null) {
            load.accept(first);
        } else {
            table.setPlaceholder(new Label(NO_SHIFT));
            state.setText(NO_SHIFT);
        }
        // Opened with show rather than showAndWait, so this method returns while the first load
        // may still be running.
        dialog.show();
    }

    private static String days(Period p) {
        // A one-day span prints one date. A longer one prints first and last joined by RANGE.
        return p.from().equals(p.to()) ? p.from().format(DAY) : p.from().format(DAY) + RANGE + p.to().format(DAY);
    }

    private static String when(Instant at, ZoneId zone) {
        return at.atZone(zone).format(WHEN);
    }

    private static BigDecimal n(BigDecimal value) {
        // Lets the money sums and the signum checks treat a missing amount as zero.
        return value == null ? BigDecimal.ZERO : value;
    }
}
