package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.PaymentMethod;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.SaleStatus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Lists the fiscalized sales of a chosen period, loaded day by day off the FX
 * thread, with totals by payment method under the table. A double click on a
 * row hands the sale over to the bill.
 */
public final class FiscalizedSalesDialog {

    private FiscalizedSalesDialog() {
    }

    /** The longest period read in one go, in days. */
    static final int MAX_DAYS = 31;

    /** The most sales requested for one day. */
    static final int DAY_LIMIT = 500;

    /** Date and time as shown in the table. */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    /** Fallback width of the vertical scroll bar when the table has none yet. */
    private static final double SCROLL_BAR = 16;

    /**
     * A COMPLETED sale whose fiscal receipt number was filled.
     */
    static boolean fiscalized(SaleResponse sale) {
        // A receipt number that is only whitespace counts as not fiscalized.
        return sale != null && sale.status() == SaleStatus.COMPLETED
                && sale.fiscalReceiptNumber() != null && !sale.fiscalReceiptNumber().isBlank();
    }

    /**
     * The sales summed by how they were paid. A sale without a payment method
     * counts as cash, a missing amount as zero.
     */
    static Map<PaymentMethod, BigDecimal> totals(List<SaleResponse> sales) {
        // EnumMap iterates in the enum's declaration order, which fixes the order of the
        // per-method parts in totalsText. Only methods that occur get an entry.
        Map<PaymentMethod, BigDecimal> byWay = new EnumMap<>(PaymentMethod.class);
        for (SaleResponse sale : sales) {
            // Missing methods and amounts are folded in here, so the grand total always equals the
            // sum of the per-method lines.
            PaymentMethod way = sale.paymentMethod() == null ? PaymentMethod.CASH : sale.paymentMethod();
            byWay.merge(way, sale.totalAmount() == null ? BigDecimal.ZERO : sale.totalAmount(),
                    BigDecimal::add);
        }
        return byWay;
    }

    /** A sum with a comma and two decimals: 181.00 -> "181,00". */
    static String money(BigDecimal amount) {
        // A null amount prints as "0,00". Rounding is half up at two decimals, so 2.345 becomes
        // "2,35".
        return (amount == null ? BigDecimal.ZERO : amount)
                .setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /** How it was paid, in one word. */
    static String paid(PaymentMethod way) {
        if (way == null) {
            return "";
        }
        return switch (way) {
            case CASH -> "в брой";
            case CARD -> "с карта";
            case VOUCHER -> "ваучер";
            case MIXED -> "смесено";
        };
    }

    /**
     * The count and grand total of the shown sales, followed by the total per
     * payment method.
     */
    static String totalsText(List<SaleResponse> shown) {
        Map<PaymentMethod, BigDecimal> byWay = totals(shown);
        BigDecimal all = byWay.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        StringBuilder words = new StringBuilder(
                shown.size() + " бона за " + money(all) + " €");
        byWay.forEach((way, amount) -> words.append("   ·   ")
                .append(paid(way)).append(": ").append(money(amount)).append(" €"));
        return words.toString();
    }

    /**
     * The dialog's controls and table, kept apart from the loading.
     */
    static final class Parts {
        final DatePicker from = TillReportParts.dateWide(PeriodReportDialog.datePicker(LocalDate.now()));
        final DatePicker to = TillReportParts.dateWide(PeriodReportDialog.datePicker(LocalDate.now()));
        final Button find = new Button("Покажи");
        final Button today = new Button("Днес");
        // Labels before each date, so the row reads: from [date] to [date].
        final Label fromWord = new Label("От");
        final Label toWord = new Label("до");
        /** Shows only the sales that were fiscalized later than they were sold. */
        final CheckBox onlyLater = new CheckBox("Само фискализираните по-късно (след ремонт)");
        final TableView<SaleResponse> table = new TableView<>();
        /**
         * The only column that is switched on and off: the time a sale was
         * fiscalized later, if it was.
         */
        final TableColumn<SaleResponse, String> lateCol = new TableColumn<>("Фискализирана по-късно");
        final Label totals = TillReportParts.note(new Label());
        final Label refused = TillReportParts.note(
                new Label("Двоен клик - продажбата в сметката."));
        final VBox root;
        /** Tells when a sale was fiscalized later, or null. */
        private final FiscalLater later;
        /**
         * Whether the "Фискализирана по-küsno" column fits beside the others;
         * false until the table has a width.
         */
        private boolean roomForLate;

        Parts(FiscalLater later) {
            this.later = later;
            FlowPane dates = TillReportParts.keys(
                    TillReportParts.together(fromWord, from),
                    TillReportParts.together(toWord, to),
                    find, today);
            onlyLater.setWrapText(true);
            onlyLater.setMinHeight(Region.USE_PREF_SIZE);

            TableColumn<SaleResponse, String> when = new TableColumn<>("Продадена");
            // Without room for the late column, the later fiscalization time
            // goes on a second line under the sale time.
            when.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                    sold(c.getValue(), later, !roomForLate)));
            when.setPrefWidth(100);
            TillReportParts.wrapping(when);

            TableColumn<SaleResponse, String> fiscal = new TableColumn<>("Фискален бон №");
            fiscal.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().fiscalReceiptNumber()));
            fiscal.setPrefWidth(80);
            TableColumn<SaleResponse, String> number = new TableColumn<>("Бон №");
            number.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                    c.getValue().receiptNumber() == null ? "" : c.getValue().receiptNumber()));
            number.setPrefWidth(85);
            TableColumn<SaleResponse, String> sum = new TableColumn<>("Сума €");
            sum.setCellValueFactory(c -> new ReadOnlyStringWrapper(money(c.getValue().totalAmount())));
            sum.setStyle("-fx-alignment: CENTER-RIGHT;");
            sum.setPrefWidth(80);
            TableColumn<SaleResponse, String> how = new TableColumn<>("Плащане");
            how.setCellValueFactory(c -> new ReadOnlyStringWrapper(paid(c.getValue().paymentMethod())));
            how.setPrefWidth(85);
            TableColumn<SaleResponse, String> who = new TableColumn<>("Касиер");
            who.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                    c.getValue().cashierName() == null ? "" : c.getValue().cashierName()));
            who.setPrefWidth(100);
            TillReportParts.wrapping(who);
            lateCol.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                    at(later.fiscalizedLaterAt(c.getValue().id()))));
            lateCol.setPrefWidth(130);
            TillReportParts.wrapping(lateCol);
            // Shown only when it fits and some listed sale was fiscalized later.
            lateCol.setVisible(false);
            table.getColumns().add(when);
            table.getColumns().add(fiscal);
            table.getColumns().add(number);
            table.getColumns().add(sum);
            table.getColumns().add(how);
            table.getColumns().add(who);
            table.getColumns().add(lateCol);
            // The fit is checked again whenever the width changes, a layout
            // pass finishes or a column's minimum width changes.
            table.widthProperty().addListener(o -> recheck());
            table.needsLayoutProperty().addListener((o, was, now) -> {
                if (!now) {
                    recheck();
                }
            });
            // A minimum-width listener goes only on the columns present now, so a column added
            // later is not watched.
            for (TableColumn<SaleResponse, ?> column : table.getColumns()) {
                column.minWidthProperty().addListener(o -> recheck());
            }
            TillReportParts.columnsShare(table, 840, 400);
            table.setPlaceholder(TillReportParts.note(new Label(
                    "Няма фискализирани продажби за този период.")));

            totals.setStyle("-fx-font-weight: bold;");
            root = new VBox(10, dates, onlyLater, table, totals, refused);
        }

        /**
         * Puts the given sales in the table and their totals under it.
         */
        void fill(List<SaleResponse> shown) {
            table.setItems(FXCollections.observableArrayList(shown));
            totals.setText(totalsText(shown));
            // The fit is rechecked before deciding visibility because the late texts of the new
            // rows change the width the late column asks for.
            recheck();
            // This sets visibility even when room() saw no change in the fit, since a new set of
            // rows can gain or lose late sales.
            lateCol.setVisible(roomForLate && anyLate());
        }

        /**
         * Checks whether the late column fits the current table width; skipped
         * while the table has no width yet.
         */
        private void recheck() {
            if (table.getWidth() > 0) {
                // The 0.5 slack keeps the column from flickering off when the width and the
                // required width differ only by rounding. The answer is only recomputed once the
                // table has a positive width, so roomForLate stays false until the first layout.
                room(table.getWidth() + 0.5 >= lateColumnFrom());
            }
        }

        /**
         * Applies a new fit answer only when it changed: shows or hides the
         * late column and redraws the rows.
         */
        private void room(boolean room) {
            // The change test keeps table.refresh() from running on every layout pass. The refresh
            // re-evaluates the "Продадена" cells, which move the late time between the column and
            // a second line.
            if (room != roomForLate) {
                roomForLate = room;
                lateCol.setVisible(room && anyLate());
                table.refresh();
            }
        }

        private boolean anyLate() {
            return table.getItems().stream()
                    .anyMatch(s -> later.fiscalizedLaterAt(s.id()) != null);
        }

        /**
         * The table width from which the late column fits: the minimum widths
         * of the other columns, the width the late column would ask for its
         * texts, the vertical scroll bar and the table insets.
         */
        double lateColumnFrom() {
            double others = 0;
            for (TableColumn<SaleResponse, ?> column : table.getColumns()) {
                // The late column itself is left out here, and its width comes from its texts
                // below. Its current minimum does not count.
                others += column == lateCol ? 0 : column.getMinWidth();
            }
            // Only non-empty late times count, so a table with no late sales asks only for the
            // column's own header and minimum.
            List<String> lateTimes = table.getItems().stream()
                    .map(s -> at(later.fiscalizedLaterAt(s.id())))
                    .filter(time -> !time.isEmpty())
                    .toList();
            Insets frame = table.getInsets();
            return others + TillReportParts.wouldAsk(table, lateCol, lateTimes)
                    + scrollBarWidth() + frame.getLeft() + frame.getRight();
        }

        /**
         * The width of the table's vertical scroll bar, or a standard width
         * when none is found.
         */
        private double scrollBarWidth() {
            for (Node n : table.lookupAll(".scroll-bar")) {
                if (n instanceof ScrollBar bar
                        && bar.getOrientation() == Orientation.VERTICAL) {
                    // A scroll bar may not be laid out yet and have zero width, so its preferred
                    // width is the floor.
                    return Math.max(bar.getWidth(), bar.prefWidth(-1));
                }
            }
            return SCROLL_BAR;
        }
    }

    /** Opens the dialog over the given owner (or with no owner). */
    public static void show(Window owner, ApiClient api, FiscalLater later,
                            Function<SaleResponse, String> toBill) {
        Parts ui = new Parts(later);
        DatePicker from = ui.from, to = ui.to;
        CheckBox onlyLater = ui.onlyLater;
        TableView<SaleResponse> table = ui.table;
        Label totals = ui.totals, refused = ui.refused;

        // Everything fetched for the period; the check box only filters it.
        // Touched only on the FX thread (the worker hands over via runLater).
        List<SaleResponse> loaded = new ArrayList<>();
        // Counts the loads started, so only the newest one may fill the table. Touched only on
        // the FX thread.
        int[] loads = {0};
        // Filters from the full loaded list each time, so clearing the check box brings back every
        // loaded sale without a new fetch.
        Runnable show = () -> ui.fill(loaded.stream()
                .filter(s -> !onlyLater.isSelected() || later.fiscalizedLaterAt(s.id()) != null)
                .toList());
        Runnable load = () -> {
            // With no start date it uses today. With no end date the period is the start day
            // alone.
            LocalDate first = from.getValue() == null ? LocalDate.now() : from.getValue();
            LocalDate last = to.getValue() == null ? first : to.getValue();
            if (last.isBefore(first)) { // swapped - correct silently, no modals
                LocalDate swap = first;
                first = last;
                last = swap;
            }
            // Clamps the period to at most MAX_DAYS days by moving the start, never the end, and
            // writes the new start back into the picker. With 31 days, a choice of 01.03 to 15.04
            // becomes 16.03 to 15.04. A period of exactly 31 days passes unchanged.
            if (first.plusDays(MAX_DAYS - 1L).isBefore(last)) {
                first = last.minusDays(MAX_DAYS - 1L);
                from.setValue(first);
            }
            LocalDate start = first;
            LocalDate end = last;
            int mine = ++loads[0];
            totals.setText("Зареждане…");
            // Loaded day by day off the FX thread.
            Thread worker = new Thread(() -> {
                List<SaleResponse> found = new ArrayList<>();
                try {
                    // One request per day, both ends included. Each day's list is capped at
                    // DAY_LIMIT sales before filtering, so a busier day is cut short.
                    for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
                        List<SaleResponse> daySales = api.get(
                                "/api/sales/search?day=" + day + "&limit=" + DAY_LIMIT,
                                api.objectMapper().getTypeFactory()
                                        .constructCollectionType(List.class, SaleResponse.class));
                        daySales.stream()
                                .filter(FiscalizedSalesDialog::fiscalized)
                                .forEach(found::add);
                    }
                    // Newest completed first. Sales with no completion time go last instead of
                    // throwing in the comparator.
                    found.sort(Comparator.comparing(SaleResponse::completedAt,
                            Comparator.nullsLast(Comparator.reverseOrder())));
                    // The result is handed over in one runLater, so the table never shows a
                    // half-loaded period. If any day's request throws, nothing is replaced and the
                    // previous rows stay with the error text under them.
                    Platform.runLater(() -> {
                        if (mine != loads[0]) {
                            return;
                        }
                        loaded.clear();
                        loaded.addAll(found);
                        show.run();
                    });
                } catch (RuntimeException e) {
                    Platform.runLater(() -> {
                        if (mine == loads[0]) {
                            totals.setText("Продажбите не се заредиха: " + e.getMessage());
                        }
                    });
                }
            }, "fiscalized-sales");
            // As a daemon, a fetch still running does not keep the application alive after the
            // windows close.
            worker.setDaemon(true);
            worker.start();
        };
        ui.find.setOnAction(e -> load.run());
        ui.today.setOnAction(e -> {
            from.setValue(LocalDate.now());
            to.setValue(LocalDate.now());
            load.run();
        });

        // Re-filters what is already loaded, without fetching again.
        onlyLater.selectedProperty().addListener((o, was, now) -> show.run());

        Dialog<ButtonType> dialog = new Dialog<>();
        table.setRowFactory(view -> {
            TableRow<SaleResponse> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // A double click on an empty filler row is ignored. A null answer from toBill
                // means the sale was taken and the dialog closes. Any other string is shown as the
                // reason it was not.
                if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && !row.isEmpty()) {
                    String throughBill = toBill.apply(row.getItem());
                    if (throughBill == null) {
                        dialog.close();
                    } else {
                        refused.setText(throughBill);
                    }
                }
            });
            return row;
        });

        dialog.setTitle("Фискализирани продажби");
        dialog.setHeaderText(null);
        dialog.getDialogPane().setContent(ui.root);
        dialog.getDialogPane().getButtonTypes().add(TillReportParts.CLOSE);
        dialog.setResizable(true);
        if (owner != null) {
            dialog.initOwner(owner);
        }
        // Loads before the dialog is shown. Both pickers start at today, so the first load covers
        // today only.
        load.run(); // today's sales at once, without a press of "Покажи"
        dialog.show();
    }

    /**
     * The time a sale was completed, with the later fiscalization time on a
     * second line when there is one.
     *
     * @param lateUnder whether to add the later fiscalization time - true
     *                  whenever the "Фискализирана по-късно" column has no room
     */
    static String sold(SaleResponse sale, FiscalLater later, boolean lateUnder) {
        Instant late = lateUnder ? later.fiscalizedLaterAt(sale.id()) : null;
        return at(sale.completedAt()) + (late == null ? "" : "\nфиск. по-късно " + at(late));
    }

    private static String at(Instant instant) {
        return instant == null ? ""
                : instant.atZone(ZoneId.systemDefault()).format(WHEN);
    }
}
