/*
 * Lists the warnings the server reports in a table and lets the user mark one done with a note,
 * snooze it, return it to the list, run a scan now, or edit the scan settings. Every server call
 * goes through runAsync, which runs it on its own background thread and hands the result or error
 * message back on the JavaFX thread. load() fetches the list and the summary as two independent
 * requests. The list fills rows, which applyFilter narrows by type label for the table. The
 * summary updates the headline, the tooltip and the onSummary listener. Every successful change or
 * scan ends by calling load() again, so the table always shows the server's state.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.NotificationDtos;

import com.fasterxml.jackson.databind.JavaType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Известия: списък с предупреждения, които сървърът открива при проверка. Потребителят може
 * да маркира известие като "готово" (с бележка), да го отложи или да го върне в списъка.
 */
public final class NotificationsView extends ModulePage {

    /**
     * Passed to ModulePage so the page is registered under this key.
     */
    static final String MODULE_KEY = "notifications";

    /**
     * Shown as the table placeholder whenever the table's current items are empty, including when
     * the type filter hides every row.
     */
    static final String EMPTY_TEXT = """
            Нищо за правене - всичко е наред.
            Известия се появяват сами: срок на годност, въведен при доставка; минимално количество на артикул (Операции → Склад); изпратена поръчка към доставчик, която закъснее.""";

    /**
     * Fixed zone used both for formatting times and for computing the snooze date, so results do
     * not depend on the machine's default zone.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    /**
     * Carries the Sofia zone so lastScanAt is printed in that zone; it is used only for the
     * headline's check time.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(SOFIA);
    /**
     * Has no zone of its own, so callers convert timestamps to a LocalDate in SOFIA before
     * formatting.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final double HEADLINE_MIN_WIDTH = 120;

    /** Тип известие, което се преглежда в друг екран и затова не се показва тук. */
    static final String STOCK_TAKE_REVIEW = "STOCK_TAKE_REVIEW";

    /**
     * Used both for requests and for its objectMapper, which builds the generic list type in
     * listType.
     */
    private final ApiClient api;
    private final TableView<NotificationDtos.Notification> table = new TableView<>();
    /**
     * Unfiltered backing list for the last load, minus stock-take reviews; the table holds either
     * this list or a filtered view of it.
     */
    private final ObservableList<NotificationDtos.Notification> rows = FXCollections.observableArrayList();

    private final Label headline = new Label("Зареждане…");

    /**
     * Грешката на проверката, за която вече сме съобщили - да не я повтаряме при
     * всяко обновяване.
     */
    private String reportedScanError;

    /**
     * Choices are compared exactly with each row's typeLabel, so apart from the first they must
     * match the labels the server sends.
     */
    private final ComboBox<String> typeFilter = new ComboBox<>();
    private final CheckBox showHandled = new CheckBox("Покажи и готовите");

    private final Button doneButton = new Button("Готово");
    private final Button snoozeButton = new Button("Отложи…");
    private final Button reopenButton = new Button("Върни");
    private final Button settingsButton = new Button("Настройки…");

    /**
     * Starts as a no-op so showSummary can call it without a null check.
     */
    private Consumer<NotificationDtos.Summary> onSummary = summary -> {};

    public NotificationsView(ApiClient api) {
        super(MODULE_KEY);
        this.api = api;

        headline.getStyleClass().add("kpi");
        headline.setMinWidth(HEADLINE_MIN_WIDTH);

        typeFilter.getItems().addAll("Всички", "Изтекъл срок", "Изтичащ срок",
                "Ниска наличност", "Свършила стока", "Забавена поръчка");
        // Starting on the first entry means the table shows every row until the user picks a type.
        typeFilter.getSelectionModel().selectFirst();
        typeFilter.setOnAction(e -> applyFilter());
        // Toggling this reloads instead of filtering locally, because the server decides whether
        // handled items are included through the all parameter.
        showHandled.setOnAction(e -> load());

        Button refresh = new Button("Обнови");
        refresh.setOnAction(e -> load());
        Button scan = new Button("Провери сега");
        scan.getStyleClass().add("accent");
        scan.setOnAction(e -> scanNow());
        doneButton.setOnAction(e -> markDone());
        snoozeButton.setOnAction(e -> snooze());
        reopenButton.setOnAction(e -> reopen());
        settingsButton.setOnAction(e -> openSettings());
        // The per-item buttons stay disabled until the selection listener below finds a row they
        // apply to.
        doneButton.setDisable(true);
        snoozeButton.setDisable(true);
        reopenButton.setDisable(true);

        var filter = new HBox(6, new Label("Вид:"), typeFilter, showHandled);
        var perItem = new HBox(6, doneButton, snoozeButton, reopenButton);
        var whole = new HBox(6, refresh, scan, settingsButton);
        for (var group : List.of(filter, perItem, whole)) {
            group.setAlignment(Pos.CENTER_LEFT);
        }
        setActions(headline, perItem, whole);

        table.setItems(rows);
        // Each column turns a notification into a string through col; null details, due dates and
        // amounts show as empty cells.
        table.getColumns().setAll(List.of(
                col("", 34, n -> n.urgent() ? "⚠" : ""),
                col("Вид", 130, NotificationDtos.Notification::typeLabel),
                col("Какво", 430, NotificationDtos.Notification::title),
                col("Подробности", 380, n -> n.details() == null ? "" : n.details()),
                col("До кога", 90, n -> n.dueDate() == null ? "" : n.dueDate().format(DAY)),
                col("Стойност", 90, n -> n.amount() == null ? "" : money(n.amount()) + " €"),
                col("Състояние", 110, this::stateText)));
        EmptyState empty = EmptyState.of(EMPTY_TEXT);
        empty.setMaxWidth(560);
        table.setPlaceholder(empty);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // Styles are chosen in order: DONE or GONE rows are dimmed even if urgent, then urgent
        // rows are tinted, then WARNING rows get a lighter tint. Empty or reused cells reset the
        // style so a recycled row keeps no old tint.
        table.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(NotificationDtos.Notification n, boolean empty) {
                super.updateItem(n, empty);
                if (empty || n == null) {
                    setStyle("");
                } else if ("DONE".equals(n.status()) || "GONE".equals(n.status())) {
                    setStyle("-fx-opacity: 0.55;");
                } else if (n.urgent()) {
                    setStyle("-fx-background-color: #fde8e8;");
                } else if ("WARNING".equals(n.severity())) {
                    setStyle("-fx-background-color: #fff6e5;");
                } else {
                    setStyle("");
                }
            }
        });
        // Done and Snooze are enabled for any selected row that is not DONE, including SNOOZED and
        // GONE. Return is enabled for any row that is not OPEN. A SNOOZED row therefore enables
        // all three, and an OPEN row enables only Done and Snooze.
        table.getSelectionModel().selectedItemProperty().addListener((obs, old, row) -> {
            boolean open = row != null && !"DONE".equals(row.status());
            doneButton.setDisable(!open);
            snoozeButton.setDisable(!open);
            reopenButton.setDisable(row == null || "OPEN".equals(row.status()));
        });

        VBox body = new VBox(6, filter, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        setBody(body);
        // The first load is handed to StartupLoads instead of running directly in the constructor.
        StartupLoads.later(this::load);
    }

    /**
     * Passing null restores the no-op listener instead of storing null.
     */
    public void onSummary(Consumer<NotificationDtos.Summary> listener) {
        this.onSummary = listener == null ? summary -> {
        } : listener;
    }

    public void refresh() {
        load();
    }

    private void load() {
        // Read here on the JavaFX thread, before the background request starts.
        final boolean all = showHandled.isSelected();
        // The list and the summary are two separate requests and may finish in either order. The
        // list request uses the default error handler, so its failure only reaches the banner.
        this.<List<NotificationDtos.Notification>>runAsync(
                () -> api.get("/api/notifications?all=" + all, listType(NotificationDtos.Notification.class)),
                rows -> {
                    // Stock-take reviews are dropped before storing. applyFilter is then run again
                    // so the table points at a view of the new contents.
                    this.rows.setAll(rows.stream().filter(n -> !reviewedElsewhere(n.type())).toList());
                    applyFilter();
                });
        // If the summary fails, the headline and its tooltip are cleared so old counts are not
        // left on screen.
        runAsync(
                () -> api.get("/api/notifications/summary", NotificationDtos.Summary.class),
                summary -> showSummary(withoutReviews(summary)),
                error -> {
                    headline.setText("");
                    headline.setTooltip(null);
                    showStatus(error, true);
                });
    }

    /** Прегледите на инвентаризации се обработват в друг екран. */
    static boolean reviewedElsewhere(String type) {
        return STOCK_TAKE_REVIEW.equals(type);
    }

    /**
     * Изважда прегледите на инвентаризации от обобщението - от броя по тип и от общия и
     * спешния брой.
     */
    static NotificationDtos.Summary withoutReviews(NotificationDtos.Summary summary) {
        // A null summary, or one without a per-type breakdown, is returned unchanged, counts
        // included.
        if (summary == null || summary.byType() == null) {
            return summary;
        }
        int total = summary.total();
        int urgent = summary.urgent();
        List<NotificationDtos.TypeCount> kept = new ArrayList<>();
        for (NotificationDtos.TypeCount entry : summary.byType()) {
            if (reviewedElsewhere(entry.type())) {
                total -= entry.count();
                urgent -= entry.urgent();
                continue;
            }
            kept.add(entry);
        }
        // Subtracted totals are clamped at zero. Example: total 5 and urgent 1 with a review entry
        // of count 2 and urgent 0 gives total 3 and urgent 1. An entry larger than the total gives
        // 0 instead of a negative number.
        return new NotificationDtos.Summary(
                Math.max(0, total),
                Math.max(0, urgent),
                kept,
                summary.lastScanAt(),
                summary.lastScanError());
    }

    private void showSummary(NotificationDtos.Summary summary) {
        // The listener receives the summary already stripped of reviews, the same one the headline
        // shows.
        onSummary.accept(summary);

        // A null scan time leaves checkedAt null, which headlineText treats as never checked.
        String checked = summary.lastScanAt() == null ? null : WHEN.format(summary.lastScanAt());
        headline.setText(headlineText(summary.total(), summary.urgent(), checked, summary.lastScanError() != null));
        String breakdown = byTypeText(summary.byType());
        // The tooltip repeats the headline and adds the per-type breakdown and the raw scan error,
        // each on its own line when present.
        headline.setTooltip(new Tooltip(headline.getText()
                + (breakdown.isEmpty() ? "" : "\n" + breakdown)
                + (summary.lastScanError() == null ? "" : "\n⚠ " + summary.lastScanError())));

        // Each distinct scan error is reported in the banner only once.
        if (summary.lastScanError() != null && !summary.lastScanError().equals(reportedScanError)) {
            showStatus("Последната проверка не успя: " + summary.lastScanError(), true);
        }
        // Stored even when null, so a success clears the memory. Errors A, A give one banner;
        // errors A, null, A give two.
        reportedScanError = summary.lastScanError();
    }

    /**
     * Overload for callers with no scan-failure flag; it never adds the failure note.
     */
    static String headlineText(int total, int urgent, String checkedAt) {
        return headlineText(total, urgent, checkedAt, false);
    }

    /**
     * The urgent count is shown only when the total is not zero. Singular wording is used only for
     * exactly one. Example: headlineText(1, 0, null, true) gives "1 известие · ⚠ проверката не
     * успя". A failed scan takes priority over the plain check time.
     */
    static String headlineText(int total, int urgent, String checkedAt, boolean scanFailed) {
        StringBuilder text = new StringBuilder();
        if (total == 0) {
            text.append("Няма нищо за правене");
        } else {
            text.append(total).append(total == 1 ? " известие" : " известия");
            if (urgent > 0) {
                text.append(", от които ").append(urgent).append(" спешни");
            }
        }
        if (scanFailed) {
            text.append(checkedAt != null
                    ? " · ⚠ проверката в " + checkedAt + " не успя"
                    : " · ⚠ проверката не успя");
        } else if (checkedAt != null) {
            text.append(" · проверено в ").append(checkedAt);
        }
        return text.toString();
    }

    /**
     * Joins every entry as its lowercased label, a colon and its count. Two entries labelled X
     * with 2 and Y with 1 give "x: 2, y: 1". A null or empty list gives an empty string, which
     * showSummary uses to skip the breakdown line.
     */
    static String byTypeText(List<NotificationDtos.TypeCount> byType) {
        if (byType == null || byType.isEmpty()) {
            return "";
        }
        return String.join(
                ", ", byType.stream().map(c -> c.label().toLowerCase() + ": " + c.count()).toList());
    }

    /**
     * A null choice or the first choice shows rows directly. Any other choice shows a new filtered
     * view of rows, which follows later changes to rows until the next call replaces it.
     */
    private void applyFilter() {
        String choice = typeFilter.getValue();
        if (choice == null || "Всички".equals(choice)) {
            table.setItems(rows);
        } else {
            table.setItems(rows.filtered(n -> choice.equals(n.typeLabel())));
        }
    }

    /**
     * A scan result carrying an error is shown as an error banner in place of the counts. The list
     * is reloaded either way once the call itself succeeds.
     */
    private void scanNow() {
        runAsync(
                () -> api.post("/api/notifications/scan", Map.of(), NotificationDtos.ScanResult.class),
                result -> {
                    showStatus(
                            result.error() != null
                                    ? result.error()
                                    : "Проверено: " + result.found() + " намерени, " + result.created() + " нови, "
                                            + result.gone() + " отпаднали.",
                            result.error() != null);
                    load();
                });
    }

    private void markDone() {
        NotificationDtos.Notification selected =
                table.getSelectionModel().getSelectedItem();
        // Guards against the button being triggered with no row selected.
        if (selected == null) {
            return;
        }
        TextInputDialog ask = new TextInputDialog();
        ask.setTitle("Готово");
        ask.setHeaderText(selected.title());
        ask.setContentText("Бележка (по избор):");
        // Cancelling the dialog sends nothing. Accepting with an empty field sends an empty note,
        // since the dialog's result is never null, which Map.of requires.
        ask.showAndWait().ifPresent(note -> runAsync(
                () -> api.post(
                        "/api/notifications/" + selected.id() + "/done",
                        Map.of("note", note),
                        NotificationDtos.Notification.class),
                updated -> {
                    showStatus("Отбелязано като готово.", false);
                    load();
                }));
    }

    /**
     * Hides the selected notification for a chosen number of days.
     */
    private void snooze() {
        NotificationDtos.Notification selected =
                table.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        ChoiceDialog<String> ask = new ChoiceDialog<>(
                "До утре", List.of("До утре", "За 3 дни", "За една седмица", "За месец"));
        ask.setTitle("Отлагане");
        ask.setHeaderText(selected.title());
        ask.setContentText("Скрий до:");
        ask.showAndWait().ifPresent(choice -> {
            // Any choice not matched below, including the default "До утре", maps to one day.
            // Example: "За една седмица" sends days = 7.
            int days =
                    switch (choice) {
                        case "За 3 дни" -> 3;
                        case "За една седмица" -> 7;
                        case "За месец" -> 30;
                        default -> 1;
                    };
            runAsync(
                    () -> api.post(
                            "/api/notifications/" + selected.id() + "/snooze",
                            Map.of("days", days),
                            NotificationDtos.Notification.class),
                    updated -> {
                        // The date in the message is worked out locally as today in Sofia plus the
                        // chosen days, not read from the server's reply.
                        showStatus("Отложено до " + LocalDate.now(SOFIA).plusDays(days).format(DAY) + ".", false);
                        load();
                    });
        });
    }

    /**
     * Asks the server to return the selected notification to the list without any dialog, then
     * reloads.
     */
    private void reopen() {
        NotificationDtos.Notification selected =
                table.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        runAsync(
                () -> api.post(
                        "/api/notifications/" + selected.id() + "/reopen",
                        Map.of(),
                        NotificationDtos.Notification.class),
                updated -> {
                    showStatus("Върнато в списъка.", false);
                    load();
                });
    }

    private void openSettings() {
        // Current settings are fetched first, so the dialog opens only after that request
        // succeeds, and it opens on the JavaFX thread.
        runAsync(
                () -> api.get("/api/notifications/settings", NotificationDtos.Settings.class),
                current -> {
                    Dialog<ButtonType> dialog = new Dialog<>();
                    dialog.setTitle("Настройки на известията");
                    dialog.setHeaderText("Какво да следи касата и колко често");

                    CheckBox expiry = new CheckBox("Изтичащ срок");
                    expiry.setSelected(current.expiryEnabled());
                    // Spinner bounds limit what the user can pick: for example 1 to 90 warning
                    // days and 0 to 30 critical days.
                    Spinner<Integer> expiryDays = new Spinner<>(1, 90, current.expiryDays());
                    Spinner<Integer> criticalDays = new Spinner<>(0, 30, current.expiryCriticalDays());
                    CheckBox lowStock = new CheckBox("Ниска наличност");
                    lowStock.setSelected(current.lowStockEnabled());
                    CheckBox backorder = new CheckBox("Забавена поръчка");
                    backorder.setSelected(current.backorderEnabled());
                    Spinner<Integer> grace = new Spinner<>(0, 30, current.backorderGraceDays());
                    Spinner<Integer> noDate = new Spinner<>(1, 90, current.backorderDaysWithoutDate());
                    Spinner<Integer> minutes = new Spinner<>(1, 720, current.scanMinutes());
                    for (Spinner<Integer> s : List.of(expiryDays, criticalDays, grace, noDate, minutes)) {
                        s.setPrefWidth(90);
                    }

                    GridPane grid = new GridPane();
                    grid.setHgap(10);
                    grid.setVgap(8);
                    grid.setPadding(new Insets(8));
                    // r advances after each finished grid row. Check boxes and separators span
                    // both columns, while labelled spinners take one row with the label in column
                    // 0.
                    int r = 0;
                    grid.add(expiry, 0, r++, 2, 1);
                    grid.add(new Label("Предупреждавай дни преди срока:"), 0, r);
                    grid.add(expiryDays, 1, r++);
                    grid.add(new Label("Спешно под дни:"), 0, r);
                    grid.add(criticalDays, 1, r++);
                    grid.add(new Separator(), 0, r++, 2, 1);
                    grid.add(lowStock, 0, r++, 2, 1);
                    grid.add(new Separator(), 0, r++, 2, 1);
                    grid.add(backorder, 0, r++, 2, 1);
                    grid.add(new Label("Търпи закъснение дни:"), 0, r);
                    grid.add(grace, 1, r++);
                    grid.add(new Label("Без обещана дата - след дни:"), 0, r);
                    grid.add(noDate, 1, r++);
                    grid.add(new Separator(), 0, r++, 2, 1);
                    grid.add(new Label("Проверявай на всеки минути:"), 0, r);
                    grid.add(minutes, 1, r++);
                    dialog.getDialogPane().setContent(grid);
                    dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

                    // Any result other than OK, such as Cancel or closing the window, leaves the
                    // settings untouched.
                    if (dialog.showAndWait().filter(b -> b == ButtonType.OK).isEmpty()) {
                        return;
                    }
                    // Keys are sent as written and must match the server's settings field names.
                    // Eight pairs fit within Map.of's limit of ten.
                    Map<String, Object> request = Map.of(
                            "expiryEnabled",
                            expiry.isSelected(),
                            "expiryDays",
                            expiryDays.getValue(),
                            "expiryCriticalDays",
                            criticalDays.getValue(),
                            "lowStockEnabled",
                            lowStock.isSelected(),
                            "backorderEnabled",
                            backorder.isSelected(),
                            "backorderGraceDays",
                            grace.getValue(),
                            "backorderDaysWithoutDate",
                            noDate.getValue(),
                            "scanMinutes",
                            minutes.getValue());
                    // After a successful save a scan runs straight away, and its own reload then
                    // shows the list under the new rules.
                    runAsync(
                            () -> api.put("/api/notifications/settings", request, NotificationDtos.Settings.class),
                            saved -> {
                                showStatus(
                                        "Запазено. Следващата проверка ще ползва новите правила.", false);
                                scanNow();
                            });
                });
    }

    /**
     * SNOOZED shows the snooze end as a Sofia date, or "?" if missing. DONE adds the handler's
     * name when known. Any other state uses the server's label, or an empty string for null.
     */
    private String stateText(NotificationDtos.Notification n) {
        if ("SNOOZED".equals(n.status())) {
            return "до "
                    + (n.snoozedUntil() == null
                            ? "?"
                            : DAY.format(n.snoozedUntil().atZone(SOFIA).toLocalDate()));
        }
        if ("DONE".equals(n.status())) {
            return "готово" + (n.handledBy() == null ? "" : " · " + n.handledBy());
        }
        return n.statusLabel() == null ? "" : n.statusLabel();
    }

    /**
     * Builds a column whose cell value is computed by the given function each time the cell asks
     * for it. It does not follow later changes to the row object.
     */
    private static <T> TableColumn<T, String> col(
            String title, double width, Function<T, String> value) {
        var column = new TableColumn<T, String>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(cell -> new SimpleStringProperty(value.apply(cell.getValue())));
        return column;
    }

    private static String money(BigDecimal value) {
        // Rounds half-up to two decimals and uses a comma separator: 12.345 gives "12,35", 5 gives
        // "5,00", null gives "0,00".
        return value == null ? "0,00" : value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * Jackson needs an explicit collection type to read a JSON array into a List of the given
     * record type instead of untyped maps.
     */
    private <T> JavaType listType(Class<T> itemType) {
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, itemType);
    }

    /**
     * Default error handling just shows the message as an error in the banner.
     */
    private <T> void runAsync(Supplier<T> call, Consumer<T> onSuccess) {
        runAsync(call, onSuccess, error -> showStatus(error, true));
    }

    /**
     * Each call gets its own daemon thread, so a hung request cannot keep the application from
     * exiting. Both outcomes are passed back through Platform.runLater, because the callbacks
     * touch JavaFX controls.
     */
    private <T> void runAsync(Supplier<T> call, Consumer<T> onSuccess, Consumer<String> onError) {
        Thread worker = new Thread(
                () -> {
                    try {
                        T result = call.get();
                        Platform.runLater(() -> onSuccess.accept(result));
                    } catch (ApiException e) {
                        // ApiException messages are shown as they are. Any other runtime exception
                        // is shown with a generic prefix and its text. Errors that are not
                        // exceptions are not caught here.
                        Platform.runLater(() -> onError.accept(e.getMessage()));
                    } catch (RuntimeException e) {
                        Platform.runLater(() -> onError.accept("Неочаквана грешка: " + e));
                    }
                },
                "notifications-api");
        worker.setDaemon(true);
        worker.start();
    }

    /** Показва съобщение в банера на страницата. */
    private void showStatus(String message, boolean isError) {
        banner().show(message, isError);
    }
}
