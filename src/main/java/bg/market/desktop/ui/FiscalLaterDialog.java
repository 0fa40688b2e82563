/*
 * Builds and shows a non-modal dialog listing completed sales that still have no fiscal receipt
 * number, starting from the ids that FiscalLater reports as waiting. Each load runs on a daemon
 * thread: it fetches every sale from the API, drops the sales that are no longer waiting, and
 * classifies the rest against the FiscalJournal into a Kind. It then hands the rows, button states
 * and a status text to the FX thread. The Kind map is shared by that thread, the table cells and
 * the button handlers. Printing goes through the supplied callback and is followed by a reload,
 * and while receipts are printing the list reloads itself until the dialog is hidden.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.SaleStatus;
import bg.market.desktop.fiscal.FiscalJournal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Диалог с продажбите, които чакат фискален бон.
 */
public final class FiscalLaterDialog {

    /**
     * Приключена продажба без фискален номер.
     */
    static boolean stillWaiting(SaleResponse sale) {
        // A null sale never counts as waiting, and a blank receipt number counts the same as a
        // missing one, so a COMPLETED sale with number "  " is still waiting.
        return sale != null
                && sale.status() == SaleStatus.COMPLETED
                && (sale.fiscalReceiptNumber() == null || sale.fiscalReceiptNumber().isBlank());
    }

    /**
     * Formats the completion instant in the system time zone, as day.month.year and then
     * hours:minutes.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /** Пауза преди ново зареждане, докато има бонове в печат. */
    private static final Duration WHILE_PRINTING = Duration.seconds(5);

    /**
     * Every member is static, so no instance is ever made.
     */
    private FiscalLaterDialog() {
    }

    /** Състоянието на една продажба спрямо тефтера на фискалните бонове. */
    enum Kind {
        /** Може да се печата направо. */
        WAITING,
        /** Бонът се печата в момента. */
        PRINTING,
        /** Не се знае дали бонът е излязъл - трябва проверка в апарата. */
        CHECK,
        /** Отпечатан само в симулация. */
        SIMULATED,
        /** Издаден на ръка. */
        HAND,
        /** Вече отпечатан. */
        PRINTED
    }

    /**
     * Without a journal every sale is WAITING and can be printed directly. The verdict comes from
     * decide() with the sale's current receipt number and no extra evidence. The entry lookup
     * matters only for ALREADY_PRINTED: a missing entry, or one not reprintable on word, gives
     * PRINTED, which the load removes from the list. Otherwise the entry splits into SIMULATED or
     * HAND.
     */
    static Kind kindOf(FiscalJournal journal, FiscalLater later, SaleResponse sale, Instant now) {
        // без тефтер няма какво да се провери
        if (journal == null) return Kind.WAITING;
        FiscalJournal.Verdict verdict = journal.decide(sale.id(), sale.fiscalReceiptNumber(), Optional.empty()).verdict();
        FiscalJournal.Entry entry = journal.find(sale.id()).orElse(null);
        return switch (verdict) {
            case PRINT -> Kind.WAITING;
            case PRINTING_NOW -> Kind.PRINTING;
            case ALREADY_PRINTED -> entry == null || !entry.reprintableOnWord()
                    ? Kind.PRINTED
                    : (entry.printedOnlyInSimulation() ? Kind.SIMULATED : Kind.HAND);
            // An ASK verdict is downgraded to WAITING only for a sale that the journal has never
            // seen and that has waited for less than 13 days; any other ASK needs a check on the
            // device.
            case ASK -> noTraceYet(journal, later, sale.id(), now)
                    ? Kind.WAITING
                    : Kind.CHECK;
        };
    }

    /**
     * Продажбата няма запис в тефтера и чака фискализиране от по-малко от 13 дни.
     */
    static boolean noTraceYet(FiscalJournal journal, FiscalLater later, UUID saleId, Instant now) {
        // A null FiscalLater, or a sale with no waiting-since instant, makes this false. For
        // example, waiting since 12 days before now gives true, and since 14 days before now gives
        // false, so kindOf returns CHECK.
        Instant since = later == null ? null : later.waitingSince(saleId);
        return journal.find(saleId).isEmpty()
                && since != null
                && since.isAfter(now.minus(java.time.Duration.ofDays(13)));
    }

    /**
     * Closing the alert without choosing counts as NO, and the owner window is set only when the
     * table is already in a scene.
     */
    private static boolean confirmed(TableView<?> over, String header, String text) {
        Alert ask = new Alert(Alert.AlertType.CONFIRMATION, text, ButtonType.YES, ButtonType.NO);
        ask.setHeaderText(header);
        if (over.getScene() != null) ask.initOwner(over.getScene().getWindow());
        return ask.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    /**
     * Null becomes zero, and HALF_UP rounding to two places with a comma separator turns 12.345
     * into "12,35" and null into "0,00"; toPlainString keeps exponent notation out.
     */
    static String money(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value)
                .setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * cannotPrint returns null when printing is allowed and otherwise a reason to show. fiscalize
     * gets each sale plus a flag telling whether the user confirmed printing sales that were not
     * WAITING. toBill returns null on success, which closes the dialog, and otherwise a message
     * for the status label.
     */
    public static void show(Window owner, ApiClient api, FiscalLater later,
                            BiConsumer<SaleResponse, Boolean> fiscalize,
                            Supplier<String> cannotPrint,
                            Function<SaleResponse, String> toBill) {
        FiscalJournal journal = FiscalJournal.get();
        // попълва се от фоновата нишка, чете се от таблицата
        Map<UUID, Kind> kinds = new ConcurrentHashMap<>();
        TableView<SaleResponse> table = new TableView<>();
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        TableColumn<SaleResponse, String> when = new TableColumn<>("Приключена");
        // A sale without a completion time shows an empty cell instead of failing.
        when.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                c.getValue().completedAt() == null ? "" : c.getValue().completedAt()
                        .atZone(ZoneId.systemDefault()).format(WHEN)));
        when.setPrefWidth(130);
        TableColumn<SaleResponse, String> number = new TableColumn<>("№");
        number.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                c.getValue().receiptNumber() == null ? "" : c.getValue().receiptNumber()));
        number.setPrefWidth(110);
        TableColumn<SaleResponse, String> sum = new TableColumn<>("Сума €");
        sum.setCellValueFactory(c -> new ReadOnlyStringWrapper(money(c.getValue().totalAmount())));
        sum.setStyle("-fx-alignment: CENTER-RIGHT;");
        sum.setPrefWidth(90);
        TableColumn<SaleResponse, String> paid = new TableColumn<>("Плащане");
        paid.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                c.getValue().paymentMethod() == null ? "" : switch (c.getValue().paymentMethod()) {
                    case CASH -> "в брой";
                    case CARD -> "с карта";
                    case VOUCHER -> "ваучер";
                    case MIXED -> "смесено";
                }));
        paid.setPrefWidth(90);
        TableColumn<SaleResponse, String> who = new TableColumn<>("Касиер");
        who.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().cashierName() == null
                        ? "" : c.getValue().cashierName()));
        who.setPrefWidth(150);
        TableColumn<SaleResponse, String> how = new TableColumn<>("Състояние");
        // Only WAITING, CHECK, SIMULATED and HAND sales are put in the table by the load, so the
        // PRINTING and PRINTED labels are fallbacks. A sale not yet in the map reads as WAITING.
        how.setCellValueFactory(c -> new ReadOnlyStringWrapper(switch (
                kinds.getOrDefault(c.getValue().id(), Kind.WAITING)) {
            case WAITING -> "чака";
            case CHECK -> "провери апарата";
            case SIMULATED -> "само в симулация";
            case HAND -> "издаден на ръка";
            case PRINTING -> "чака";
            case PRINTED -> "чака";
        }));
        how.setPrefWidth(130);
        table.getColumns().add(when);
        table.getColumns().add(number);
        table.getColumns().add(sum);
        table.getColumns().add(paid);
        table.getColumns().add(who);
        table.getColumns().add(how);
        table.setPrefSize(750, 360);
        table.setPlaceholder(new Label(
                "Няма продажби, които чакат фискализиране."));

        Label state = new Label();
        state.setWrapText(true);
        state.setStyle("-fx-font-weight: bold;");

        Button all = new Button("Фискализирай всички");
        all.getStyleClass().add("accent");
        Button picked = new Button("Фискализирай избраните");
        Button out = new Button("Бонът е излязъл");
        Button refresh = new Button("Опресни");

        // Single-element arrays let the lambdas change them: open is cleared when the dialog hides
        // and stops the self-reloading, and load holds the Runnable so it can schedule itself
        // again.
        final boolean[] open = {true};
        Runnable[] load = new Runnable[1];
        load[0] = () -> {
            state.setText("Зареждане…");
            // The id list is taken on the FX thread before the worker starts, so each load works
            // on a fixed snapshot.
            List<UUID> ids = later.waiting();
            Thread worker = new Thread(() -> {
                List<SaleResponse> listed = new ArrayList<>();
                int printing = 0;
                int failed = 0;
                for (UUID id : ids) {
                    try {
                        SaleResponse sale = api.get("/api/sales/" + id, SaleResponse.class);
                        // A sale that left the waiting state is told to FiscalLater:
                        // fiscalizedLater if it now carries a number, done otherwise, and it is
                        // not shown.
                        if (!stillWaiting(sale)) {
                            if (sale.fiscalReceiptNumber() != null && !sale.fiscalReceiptNumber().isBlank()) {
                                later.fiscalizedLater(id);
                            } else {
                                later.done(id);
                            }
                            continue;
                        }
                        Kind kind = kindOf(journal, later, sale, Instant.now());
                        kinds.put(id, kind);
                        // PRINTING sales are only counted for the status text and the auto-reload.
                        // PRINTED sales are recorded as fiscalized later and disappear, and every
                        // other kind becomes a row.
                        switch (kind) {
                            case PRINTING -> printing++;
                            case PRINTED -> later.fiscalizedLater(id);
                            default -> listed.add(sale);
                        }
                    } catch (RuntimeException e) {
                        // продажбата се пропуска, ще се опита при следващото зареждане
                        failed++;
                    }
                }
                // The total and the "all" button cover only WAITING rows, and toCheck counts the
                // CHECK, SIMULATED and HAND rows; sales with a null amount add nothing to the sum.
                List<SaleResponse> waiting = listed.stream()
                        .filter(s -> kinds.get(s.id()) == Kind.WAITING)
                        .toList();
                long toCheck = listed.size() - waiting.size();
                BigDecimal total = waiting.stream().map(SaleResponse::totalAmount)
                        .filter(Objects::nonNull)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // Effectively final copies of the counters, needed because the lambda passed to
                // runLater cannot capture the loop variables.
                int stillPrinting = printing;
                int notLoaded = failed;
                Platform.runLater(() -> {
                    table.setItems(FXCollections.observableArrayList(listed));
                    String blocked = cannotPrint.get();
                    // "All" stays enabled only when printing is allowed and some row is WAITING.
                    // "Picked" only needs some row, because it can also print unsure rows after a
                    // confirmation.
                    boolean relax = blocked != null || waiting.isEmpty();
                    all.setDisable(relax);
                    picked.setDisable(blocked != null || listed.isEmpty());

                    // The parts are joined by single spaces. For example, 3 waiting sales of 10
                    // and 35.5 plus 1 printing give "3 продажби за 45,50 € чакат фискализиране. 1
                    // бона се печатат в момента…". With no part at all, the all-fiscalized
                    // sentence is used.
                    StringBuilder said = new StringBuilder();
                    if (!waiting.isEmpty()) {
                        said.append(waiting.size()).append(" продажби за ").append(money(total))
                                .append(" € чакат фискализиране.");
                    }
                    if (stillPrinting > 0) {
                        said.append(said.isEmpty() ? "" : " ").append(stillPrinting)
                                .append(" бона се печатат в момента…");
                    }
                    if (toCheck > 0) {
                        said.append(said.isEmpty() ? "" : " ").append(toCheck)
                                .append(" чакат проверка (виж „Състояние“): ")
                                .append("погледни последните бонове в апарата - ")
                                .append("ако бонът е там, „Бонът е излязъл“; ")
                                .append("ако го няма, „Фискализирай избраните“.");
                    }
                    if (notLoaded > 0) {
                        said.append(said.isEmpty() ? "" : " ").append(notLoaded)
                                .append(" продажби не се заредиха - натисни „Опресни“.");
                    }
                    if (said.isEmpty()) {
                        said.append("Всички бонове са фискализирани.");
                    }
                    // The reason printing is blocked is appended only when there are rows it would
                    // affect.
                    if (blocked != null && !listed.isEmpty()) {
                        said.append(" ").append(blocked);
                    }
                    state.setText(said.toString());
                    // докато има бонове в печат, списъкът се опреснява сам
                    if (stillPrinting > 0 && open[0]) {
                        // Each load schedules at most one further reload. open is checked both
                        // when scheduling and when the pause ends, so nothing reloads after the
                        // dialog is hidden.
                        PauseTransition again = new PauseTransition(WHILE_PRINTING);
                        again.setOnFinished(e -> {
                            if (open[0]) load[0].run();
                        });
                        again.play();
                    }
                });
            }, "fiscal-later");
            worker.setDaemon(true);
            worker.start();
        };

        // The block is checked again at click time. Both buttons are disabled while the fiscalize
        // calls run on the FX thread, and the reload 3 seconds later sets them again from the new
        // state.
        BiConsumer<List<SaleResponse>, Boolean> print = (sales, confirmed) -> {
            if (sales.isEmpty() || cannotPrint.get() != null) {
                return;
            }
            all.setDisable(true);
            picked.setDisable(true);
            state.setText("Печатат се " + sales.size() + " бона…");
            sales.forEach(sale -> fiscalize.accept(sale, confirmed));
            PauseTransition again = new PauseTransition(Duration.seconds(3));
            again.setOnFinished(e -> load[0].run());
            again.play();
        };

        // "All" never prints unsure rows and passes false as the confirmation flag.
        all.setOnAction(e -> print.accept(table.getItems().stream()
                .filter(s -> kinds.get(s.id()) == Kind.WAITING).toList(), false));
        picked.setOnAction(e -> {
            List<SaleResponse> chosen = new ArrayList<>(table.getSelectionModel().getSelectedItems());
            // Any selected row that is not WAITING requires an explicit YES, and the flag passed
            // on is true only in that case.
            long unsure = chosen.stream().filter(s -> kinds.get(s.id()) != Kind.WAITING).count();
            if (unsure > 0 && !confirmed(table, "Провери апарата", unsure
                    + " от избраните чакат проверка: печат, чийто край касата не видя, "
                    + "или такъв само в симулация, или бон, издаден на ръка. "
                    + "Погледни последните бонове в апарата. Да се отпечатат ли сега "
                    + "фискални бонове за тях?")) {
                return;
            }
            print.accept(chosen, unsure > 0);
        });
        out.setOnAction(e -> {
            // Only CHECK rows can be marked as out. SIMULATED and HAND rows in the selection are
            // ignored, and a selection without CHECK rows just shows a hint.
            List<SaleResponse> found = table.getSelectionModel().getSelectedItems().stream()
                    .filter(s -> kinds.get(s.id()) == Kind.CHECK).toList();
            if (found.isEmpty()) {
                state.setText("Избери продажбите със „провери апарата“, чийто бон видя в апарата.");
                return;
            }
            if (!confirmed(table, "Бонът е излязъл", "Отбелязваш, че бонът на "
                    + found.size() + " продажби е в апарата. Те излизат от списъка и парите им влизат "
                    + "в касата. Да се отбележат ли?")) {
                return;
            }
            for (SaleResponse sale : found) {
                // The sale is recorded as PRINTED in the journal and as fiscalized in FiscalLater,
                // so the reload that follows drops it.
                journal.decided(sale.id(), "PRINTED");
                later.fiscalizedLater(sale.id());
            }
            load[0].run();
        });
        refresh.setOnAction(e -> load[0].run());

        // Created before the row factory because the double-click handler closes it.
        Dialog<ButtonType> dialog = new Dialog<>();

        // двоен клик прехвърля продажбата в сметката
        table.setRowFactory(view -> {
            TableRow<SaleResponse> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Reacts only to a primary-button double click on a row that holds a sale.
                if (e.getButton() != MouseButton.PRIMARY || e.getClickCount() != 2 || row.isEmpty()) {
                    return;
                }
                String why = toBill.apply(row.getItem());
                if (why == null) {
                    dialog.close();
                } else {
                    state.setText(why);
                }
            });
            return row;
        });

        dialog.setTitle("Нефискализирани продажби");
        dialog.setHeaderText("Продажбите без фискален бон - апаратът беше в ремонт " +
                "или не се знае дали бонът излезе\n" +
                "Двоен клик - продажбата в сметката, „Край на плащането“ издава бона й");
        dialog.getDialogPane().setContent(new VBox(10, table, state,
                new HBox(8, all, picked, out, refresh)));
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.setResizable(true);
        // Hiding the dialog by any route clears the flag that the auto-reload checks.
        dialog.setOnHidden(e -> open[0] = false);
        if (owner != null) dialog.initOwner(owner);
        // The first load starts before the dialog appears. show() does not block, so show returns
        // while the worker is still fetching.
        load[0].run();
        dialog.show();
    }
}
