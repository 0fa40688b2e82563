/*
 * Shows cash deposits and withdrawals for a date range in a non-blocking dialog. show builds the
 * Parts widgets and wires both buttons to one shared load runnable, which it also runs once before
 * opening the dialog. load normalises the dates and fetches both lists on a background thread,
 * where merge combines them into rows. It then hands the rows to the JavaFX thread, where
 * Parts.fill sets the table and the footer text from totals and totalsText. Any runtime failure
 * replaces the footer with the error message instead.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.CashDepositResponse;
import bg.market.desktop.dto.CashWithdrawalResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Lists the cash deposits and withdrawals of a period in one table, with who
 * performed each movement, when, and how much, plus totals in and out.
 */
public final class CashMovementsDialog {

    /** One row; {@code in} is true for a deposit, false for a withdrawal. */
    record Movement(Instant at, boolean in, String what, BigDecimal amount, String who) {
    }

    /**
     * Uses a 24-hour clock; the time column applies it after converting each Instant to the system
     * default zone.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private CashMovementsDialog() {
    }

    /** Merges deposits and withdrawals, newest first, rows without a time last. */
    static List<Movement> merge(List<CashDepositResponse> deposits,
                                List<CashWithdrawalResponse> withdrawals) {
        List<Movement> all = new ArrayList<>();
        for (CashDepositResponse d : deposits) {
            // A missing or blank deposit reason becomes "-", so the text column never shows an
            // empty string.
            all.add(new Movement(d.performedAt(), true, dash(d.reason()), d.amount(), d.performedBy()));
        }
        for (CashWithdrawalResponse w : withdrawals) {
            // A supplier name takes precedence over an employee name. For example, with no
            // supplier, a blank reason and employee E, the text is "- - E".
            String what = w.supplierName() != null ? "Плащане към " + w.supplierName()
                    : w.employeeName() != null ? dash(w.reason()) + " - " + w.employeeName()
                    : dash(w.reason());
            // The description gets the text from DeliveryCashActions.cancelledNote appended for
            // this withdrawal.
            all.add(new Movement(w.performedAt(), false,
                    what + DeliveryCashActions.cancelledNote(w), w.amount(), w.performedBy()));
        }
        // Reverse natural order puts the newest Instant first, and nullsLast sends rows without a
        // time to the end. List.sort is stable, so rows with equal times keep deposits ahead of
        // withdrawals.
        all.sort(Comparator.comparing(Movement::at, Comparator.nullsLast(Comparator.reverseOrder())));
        return all;
    }

    /** {total in, total out} for the footer. */
    static BigDecimal[] totals(List<Movement> movements) {
        BigDecimal in = BigDecimal.ZERO;
        BigDecimal out = BigDecimal.ZERO;
        for (Movement m : movements) {
            // A null amount counts as zero instead of throwing during the addition.
            BigDecimal a = m.amount() == null ? BigDecimal.ZERO : m.amount();
            if (m.in()) {
                in = in.add(a);
            } else {
                out = out.add(a);
            }
        }
        // Rounding happens once, on the sums, not on each row. For example, 10.004 + 0.001 gives
        // 10.005, which becomes 10.01 with HALF_UP.
        return new BigDecimal[]{in.setScale(2, RoundingMode.HALF_UP),
                out.setScale(2, RoundingMode.HALF_UP)};
    }

    static String money(BigDecimal value) {
        // A null value prints as "0,00". toPlainString avoids exponent notation and adds no
        // grouping, so 1234.5 prints as "1234,50".
        return (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP)
                .toPlainString().replace('.', ',');
    }

    private static String dash(String s) {
        return s == null || s.isBlank() ? "-" : s;
    }

    static String totalsText(BigDecimal[] in) {
        // Expects a two-element array of {in, out}. The difference uses the already rounded
        // totals, so 100.00 in and 30.50 out gives "69,50".
        return "Въведено: " + money(in[0]) + " €   ·   Изведено: " + money(in[1])
                + " €   ·   Разлика: " + money(in[0].subtract(in[1])) + " €";
    }

    /**
     * Holds every widget of the dialog so it can be built and filled apart from the loading code
     * in show.
     */
    static final class Parts {
        /**
         * Both pickers start on today's date, so the first load covers just today.
         */
        final DatePicker from =
                TillReportParts.dateWide(PeriodReportDialog.datePicker(LocalDate.now()));
        final DatePicker to =
                TillReportParts.dateWide(PeriodReportDialog.datePicker(LocalDate.now()));
        final Button find = new Button("Покажи");
        final Button today = new Button("Днес");
        final Label fromWord = new Label("От");
        final Label toWord = new Label("до");
        final TableView<Movement> table = new TableView<>();
        final Label totals = TillReportParts.note(new Label());
        final VBox root;

        Parts() {
            FlowPane dates = TillReportParts.keys(
                    TillReportParts.together(fromWord, from),
                    TillReportParts.together(toWord, to),
                    find, today);
            TableColumn<Movement, String> when = new TableColumn<>("Дата и час");
            // Rows without a time show an empty cell rather than failing on the null Instant.
            when.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                    c.getValue().at() == null ? "" : c.getValue().at()
                            .atZone(ZoneId.systemDefault()).format(WHEN)));
            when.setPrefWidth(110);
            TillReportParts.wrapping(when);
            TableColumn<Movement, String> kind = new TableColumn<>("Вид");
            kind.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                    c.getValue().in() ? "Въведена" : "Изведена"));
            kind.setPrefWidth(85);
            TableColumn<Movement, String> what = new TableColumn<>("За какво");
            what.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().what()));
            what.setPrefWidth(170);
            TillReportParts.wrapping(what);
            TableColumn<Movement, String> sum = new TableColumn<>("Сума €");
            // The sign comes from the direction and the digits from money, so a withdrawal of 5
            // shows "-5,00".
            sum.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                    (c.getValue().in() ? "+" : "-") + money(c.getValue().amount())));
            sum.setStyle("-fx-alignment: CENTER-RIGHT;");
            sum.setPrefWidth(90);
            TableColumn<Movement, String> who = new TableColumn<>("Оператор");
            who.setCellValueFactory(c -> new ReadOnlyStringWrapper(dash(c.getValue().who())));
            who.setPrefWidth(110);
            TillReportParts.wrapping(who);
            table.getColumns().add(when);
            table.getColumns().add(kind);
            table.getColumns().add(what);
            table.getColumns().add(sum);
            table.getColumns().add(who);
            TillReportParts.columnsShare(table, 740, 380);
            table.setPlaceholder(TillReportParts.note(
                    new Label("Няма въведени или изведени суми за този период.")));
            totals.setStyle("-fx-font-weight: bold;");
            root = new VBox(10, dates, table, totals);
        }

        /**
         * Must run on the JavaFX thread. It replaces the table items with a new list and
         * recomputes the footer from the same rows.
         */
        void fill(List<Movement> all) {
            table.setItems(FXCollections.observableArrayList(all));
            totals.setText(totalsText(totals(all)));
        }
    }

    public static void show(Window owner, ApiClient api) {
        Parts ui = new Parts();
        DatePicker from = ui.from;
        DatePicker to = ui.to;
        Label totals = ui.totals;

        Runnable load = () -> {
            // An empty "from" date means today, and an empty "to" date means the same day as
            // "from". A reversed range is swapped, so the 10th to the 3rd queries the 3rd to the
            // 10th, while the pickers keep showing what the user entered.
            LocalDate f = from.getValue() == null ? LocalDate.now() : from.getValue();
            LocalDate t = to.getValue() == null ? f : to.getValue();
            if (t.isBefore(f)) {
                LocalDate swap = f;
                f = t;
                t = swap;
            }
            // LocalDate.toString gives ISO yyyy-MM-dd, so the query reads like
            // ?from=2024-01-03&to=2024-01-10.
            String period = "?from=" + f + "&to=" + t;
            totals.setText("Зареждане…");
            // The two requests run one after the other off the JavaFX thread. If either request
            // throws a RuntimeException, no rows are shown and only the error text appears.
            Thread worker = new Thread(() -> {
                try {
                    List<CashDepositResponse> deposits = api.get("/api/cash-deposits" + period,
                            api.objectMapper().getTypeFactory().constructCollectionType(
                                    List.class, CashDepositResponse.class));
                    List<CashWithdrawalResponse> withdrawals = api.get("/api/cash-withdrawals" + period,
                            api.objectMapper().getTypeFactory().constructCollectionType(
                                    List.class, CashWithdrawalResponse.class));
                    List<Movement> all = merge(deposits, withdrawals);
                    // Widgets may only be changed on the JavaFX thread, so the merged rows are
                    // passed back through runLater.
                    Platform.runLater(() -> ui.fill(all));
                } catch (RuntimeException ex) {
                    Platform.runLater(() -> totals.setText("Сумите не се заредиха: " + ex.getMessage()));
                }
            }, "cash-movements");
            // A daemon thread does not keep the application alive if a request is still pending
            // when the app exits.
            worker.setDaemon(true);
            worker.start();
        };

        ui.find.setOnAction(e -> load.run());
        ui.today.setOnAction(e -> {
            // Sets both pickers to today before loading, because load reads its range from the
            // pickers.
            from.setValue(LocalDate.now());
            to.setValue(LocalDate.now());
            load.run();
        });

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Въведени/изведени суми");
        dialog.setHeaderText(null);
        dialog.getDialogPane().setContent(ui.root);
        dialog.getDialogPane().getButtonTypes().add(TillReportParts.CLOSE);
        dialog.setResizable(true);
        if (owner != null) {
            dialog.initOwner(owner);
        }
        // Starts the first fetch before the window appears, so the footer shows the loading text
        // at once. show() is non-modal and returns immediately.
        load.run();
        dialog.show();
    }
}
