/*
 * Drives the till's cash-box dialogs (withdrawals, deposits and the cash-on-hand reading), all
 * built in JavaFX and backed by REST calls through the Host's ApiClient. The fetches that fill
 * these dialogs, the deposit post and the supplier payment go through Host.async, and their
 * success or error callbacks update controls or the status line. A withdrawal other than a
 * supplier payment is posted synchronously from the OK press, so a refusal can be shown inside the
 * dialog while it is still open. A refusal that mentions the manager role leads to askManagerLogin
 * and then a retry through managerCall with the manager's token. Recorded withdrawals and deposits
 * go to ServiceCashOnDevice with the status and fiscal hooks, and the Host also supplies the
 * scene, the register, the role check and event reporting.
 */
package bg.market.desktop.ui;

import bg.market.desktop.AppSettings;
import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.CashReasonResponse;
import bg.market.desktop.dto.CashWithdrawalCategory;
import bg.market.desktop.dto.CashWithdrawalResponse;
import bg.market.desktop.dto.CreateCashDepositRequest;
import bg.market.desktop.dto.CreateCashWithdrawalRequest;
import bg.market.desktop.dto.ExpenseDtos;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.RegisterResponse;
import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.ui.till.TillSideEffects;

import com.fasterxml.jackson.databind.JavaType;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

// The till's cash-box actions: service withdrawals (supplier payment, salary, bonus, other
// reason), service deposits and the cash-on-hand slip. Everything shared with the rest of the
// till is reached through the Host hooks.
final class TillCashActions {

    // Everything the actions need, as explicit hooks.
    record Host(
            ApiClient api, ApiClient plainApi, AuthSession session, TillSideEffects effects,
            Async async,
            java.util.function.BiConsumer<String, Boolean> status,
            java.util.function.BiConsumer<String, java.util.function.Consumer<FiscalPrinterService>> fiscal,
            java.util.function.BiFunction<String, String, java.util.Optional<LoginRequest>> askManagerLogin,
            // managerCall(login, what, call) — runs the call with a manager's token.
            ManagerCall managerCall,
            java.util.function.BooleanSupplier isManager,
            java.util.function.Supplier<RegisterResponse> register,
            java.util.function.BiConsumer<String, String> tillEvent,
            java.util.function.Supplier<javafx.scene.Scene> scene) {}

    // Runs a backend call and hands over its result, or the error message.
    interface Async {
        <T> void run(java.util.function.Supplier<T> backendCall,
                     java.util.function.Consumer<T> onSuccess,
                     java.util.function.Consumer<String> onError);
    }

    /**
     * Takes manager credentials, a label for what is being approved, and a function that turns a
     * token string into a result. It is generic so one hook serves any response type;
     * tryWithdrawal uses it to post a CashWithdrawalResponse.
     */
    interface ManagerCall {
        <T> T call(LoginRequest credentials, String what, java.util.function.Function<String, T> call);
    }

    /**
     * The whole Host is kept so the hooks not copied into the fields below (async, status, fiscal,
     * scene and the others) can be reached through the thin wrappers at the end of the class.
     */
    private final Host host;
    private final ApiClient api;
    /**
     * A second client, used only by previousPayouts, which calls it directly from the OK handler
     * while the withdrawal dialog is open. All other calls go through api.
     */
    private final ApiClient plainApi;
    private final AuthSession session;
    private final TillSideEffects effects;

    /**
     * Copies the four most-used components into fields once. The remaining hooks are read from
     * host each time they are needed.
     */
    TillCashActions(Host host) {
        this.host = host;
        this.api = host.api();
        this.plainApi = host.plainApi();
        this.session = host.session();
        this.effects = host.effects();
    }

    // ---- Service withdrawal: every outflow needs a recorded reason — a payment to a supplier,
    // a salary or bonus payout to an employee, or a free-text reason. The dialog's radios switch
    // between them ----
    void recordCashWithdrawal() {
        // The dialog is built only after the reasons call answers, with either result.
        // showCashWithdrawalDialog gets the reason rows and maps them to their text itself.
        runAsync(() -> api.get("/api/cash-reasons?direction=WITHDRAWAL", listType(CashReasonResponse.class)),
                this::showCashWithdrawalDialog,
                // The reasons could not be loaded — the dialog still opens, with an empty list.
                error -> showCashWithdrawalDialog(java.util.List.of()));
    }

    /**
     * Builds the whole withdrawal form and starts background loads that fill controls when they
     * arrive: the employees, the suppliers, and each employee's salary status once that employee
     * is picked. It then blocks in showAndWait, while the OK filter decides whether the dialog may
     * close.
     */
    private void showCashWithdrawalDialog(java.util.List<CashReasonResponse> reasons) {
        TextField amountField = new TextField();
        amountField.setPromptText("0,00");

        // What the cash goes to: a supplier, another reason, a salary or a bonus.
        javafx.scene.control.RadioButton toSupplier =
                new javafx.scene.control.RadioButton("Плащане към доставчик");
        javafx.scene.control.RadioButton otherReason =
                new javafx.scene.control.RadioButton("Друго основание");
        // Salary and bonus say WHOM the money is going to.
        javafx.scene.control.RadioButton salaryKind =
                new javafx.scene.control.RadioButton("Заплата");
        javafx.scene.control.RadioButton bonusKind =
                new javafx.scene.control.RadioButton("Бонус (с одобрение от управител)");
        // One ToggleGroup makes the four kinds mutually exclusive. Supplier starts selected, so
        // syncKind shows the supplier pane first.
        javafx.scene.control.ToggleGroup kind = new javafx.scene.control.ToggleGroup();
        toSupplier.setToggleGroup(kind);
        otherReason.setToggleGroup(kind);
        salaryKind.setToggleGroup(kind);
        bonusKind.setToggleGroup(kind);
        toSupplier.setSelected(true);

        javafx.scene.control.ComboBox<ExpenseDtos.EmployeeResponse> employeeBox =
                new javafx.scene.control.ComboBox<>();
        employeeBox.setPrefWidth(320);
        employeeBox.setPromptText("избери служител");
        // The month's running state for the chosen employee.
        javafx.scene.control.Label salaryInfo = new javafx.scene.control.Label();
        salaryInfo.setWrapText(true);
        salaryInfo.getStyleClass().add("text-muted");
        // Until this call answers, the employee combo is empty and no pick is possible. An empty
        // answer leaves a hint naming where staff are added.
        runAsync(
                () -> (java.util.List<ExpenseDtos.EmployeeResponse>) api.get("/api/employees?activeOnly=true",
                        listType(ExpenseDtos.EmployeeResponse.class)),
                list -> {
                    employeeBox.getItems().setAll(list);
                    if (list.isEmpty()) {
                        salaryInfo.setText("Няма въведени служители - "
                                + "управителят ги добавя в Разходи и печалба → Заплати.");
                    }
                },
                error -> salaryInfo.setText("Служителите не се заредиха: " + error));
        // Each new pick sends its own salary-status request. Clearing the pick only blanks the
        // label.
        employeeBox.valueProperty().addListener((obs, was, chosen) -> {
            if (chosen == null) {
                salaryInfo.setText("");
                return;
            }
            salaryInfo.setText("Проверка какво остава за месеца...");
            runAsync(
                    () -> api.get("/api/employees/" + chosen.id() + "/salary-status",
                            ExpenseDtos.SalaryStatus.class),
                    status -> {
                        // Ignore a stale response if the cashier changed the pick meanwhile.
                        if (employeeBox.getValue() != chosen) {
                            return;
                        }
                        // Paid and remaining always appear. The bonus clause is added only when
                        // bonuses is above zero: a value of 0 drops it, and any positive value
                        // adds it.
                        salaryInfo.setText(chosen.fullName() + ": изплатени " + amount(status.paid())
                                + " €, остават " + amount(status.remaining()) + " € за месеца"
                                + (status.bonuses().signum() > 0
                                ? ", бонуси досега " + amount(status.bonuses()) + " €" : "")
                                + ".");
                    },
                    error -> salaryInfo.setText("Остатъкът за месеца не се прочете: " + error));
        });

        // Supplier picker: live filter over the directory by name / EIK.
        javafx.scene.control.TextField supplierSearch = new javafx.scene.control.TextField();
        supplierSearch.setPromptText("търсене на доставчик: име / ЕИК");
        javafx.scene.control.ListView<PartnerResponse> supplierList =
                new javafx.scene.control.ListView<>();
        // A fixed 30-pixel cell with a 186-pixel height leaves room for six rows (6 × 30 = 180)
        // with a few pixels spare.
        supplierList.setFixedCellSize(30);
        supplierList.setPrefHeight(186);
        supplierList.setMinHeight(186);
        supplierList.setPlaceholder(new javafx.scene.control.Label("Зареждане..."));
        // Shows the name, with the EIK in brackets only when it is present and not blank. Empty
        // cells must clear their text because cells are reused.
        supplierList.setCellFactory(view -> new javafx.scene.control.ListCell<>() {
            @Override
            protected void updateItem(PartnerResponse item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null
                        : item.name() + (item.eik() != null && !item.eik().isBlank()
                        ? "   (" + item.eik() + ")" : ""));
            }
        });
        // The full directory is kept apart from the list's items. Each filter pass then rebuilds
        // the visible rows from the complete set instead of narrowing an already filtered list.
        java.util.List<PartnerResponse> allSuppliers = new java.util.ArrayList<>();
        Runnable filterSuppliers = () -> {
            // The query is trimmed and lower-cased once, then matched against both name and EIK. A
            // blank query keeps every supplier.
            String query = supplierSearch.getText() == null ? "" : supplierSearch.getText().trim().toLowerCase();
            supplierList.getItems().setAll(allSuppliers.stream()
                    .filter(p -> query.isEmpty()
                            || contains(p.name(), query)
                            || contains(p.eik(), query))
                    .collect(Collectors.toList()));
        };
        runAsync(
                () -> (java.util.List<PartnerResponse>) api.get("/api/partners/suppliers",
                        listType(PartnerResponse.class)),
                suppliers -> {
                    // The placeholder changes from loading to no-match only after the data
                    // arrives, so an empty list from then on means the filter found nothing.
                    allSuppliers.addAll(suppliers);
                    supplierList.setPlaceholder(new javafx.scene.control.Label("Няма съвпадение."));
                    filterSuppliers.run();
                },
                error -> supplierList.setPlaceholder(
                        new javafx.scene.control.Label("Доставчиците не се заредиха: " + error)));
        // Text typed before the suppliers arrive filters an empty set. The success callback runs
        // the filter again with the current text.
        supplierSearch.textProperty().addListener((obs, was, now) -> filterSuppliers.run());

        javafx.scene.control.ComboBox<String> reasonBox = new javafx.scene.control.ComboBox<>();
        // Editable so a reason can be typed even when the server list is empty or failed to load.
        // The combo's value, not a list pick, is what tryWithdrawal reads.
        reasonBox.setEditable(true);
        reasonBox.setPrefWidth(320);
        reasonBox.getItems().setAll(reasons.stream().map(CashReasonResponse::text).collect(Collectors.toList()));
        reasonBox.setPromptText(reasons.isEmpty()
                ? "въведи основание (списъкът е празен)"
                : "избери или въведи основание");

        // The three pickers, shown one at a time.
        javafx.scene.layout.VBox supplierBox =
                new javafx.scene.layout.VBox(4, supplierSearch, supplierList);
        javafx.scene.layout.VBox reasonPane = new javafx.scene.layout.VBox(4, reasonBox);
        javafx.scene.control.TextField bonusReason = new javafx.scene.control.TextField();
        bonusReason.setPromptText("за какво е бонусът (по желание)");
        bonusReason.setPrefWidth(320);
        javafx.scene.layout.VBox employeePane =
                new javafx.scene.layout.VBox(4, employeeBox, salaryInfo, bonusReason);
        // Visible and managed are set together, so hidden panes also give up their layout space.
        // Salary and bonus share the employee pane, and only bonus shows the free-text bonus
        // field.
        Runnable syncKind = () -> {
            boolean isSupplier = toSupplier.isSelected();
            boolean isSalary = salaryKind.isSelected() || bonusKind.isSelected();
            supplierBox.setVisible(isSupplier);
            supplierBox.setManaged(isSupplier);
            reasonPane.setVisible(!isSupplier && !isSalary);
            reasonPane.setManaged(!isSupplier && !isSalary);
            employeePane.setVisible(isSalary);
            employeePane.setManaged(isSalary);
            bonusReason.setVisible(bonusKind.isSelected());
            bonusReason.setManaged(bonusKind.isSelected());
        };
        kind.selectedToggleProperty().addListener((obs, old, now) -> syncKind.run());
        // Run once up front so the first layout matches the default supplier selection before the
        // dialog is shown.
        syncKind.run();

        // A refused withdrawal is shown INSIDE the open dialog, so the cashier loses nothing and
        // fixes the fault in place.
        javafx.scene.control.Label problem = new javafx.scene.control.Label();
        problem.setWrapText(true);
        problem.setMaxWidth(520);
        // Hidden and unmanaged until the first refusal, so it takes no room in a fresh dialog.
        problem.setVisible(false);
        problem.setManaged(false);
        // What this employee has already been paid, in the same dialog — filled on a refusal.
        javafx.scene.control.Label history = new javafx.scene.control.Label();
        history.setWrapText(true);
        history.setMaxWidth(520);
        history.getStyleClass().add("text-muted");
        history.setVisible(false);
        history.setManaged(false);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Служебно изведена сума");
        dialog.setHeaderText("Колко излиза от касата, и по какъв повод.");
        dialog.getDialogPane().setContent(new javafx.scene.layout.VBox(8,
                labelledRow("Сума:", amountField),
                new javafx.scene.control.Separator(),
                toSupplier, otherReason, salaryKind, bonusKind,
                supplierBox, reasonPane, employeePane,
                problem, history));
        // Today's withdrawals so far — time, reason or supplier, amount and operator.
        javafx.scene.control.Button todayButton = new javafx.scene.control.Button(
                "Изведени суми днес…");
        // Opens the day list on top while this dialog stays open.
        todayButton.setOnAction(event -> showTodaysWithdrawals());
        ((javafx.scene.layout.VBox) dialog.getDialogPane().getContent()).getChildren().add(todayButton);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setMinWidth(500);
        // Room for the supplier list.
        dialog.getDialogPane().setMinHeight(620);
        dialog.setResizable(true);
        // Without a scene there is no window to own the dialog, so owning is skipped and the
        // dialog is shown on its own.
        if (getScene() != null) {
            bg.market.desktop.ui.till.TillWindowFrame.own(
                    dialog, getScene().getWindow(), "cash-out");
        }
        // Looked up after the button types are added. The OK Button node is needed both as a focus
        // target for the keys and for the event filter below.
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);

        wireWithdrawalKeys(dialog, amountField, toSupplier, salaryKind, bonusKind,
                supplierSearch, supplierList, reasonBox, employeeBox, bonusReason, okButton);

        // An event filter on OK's ACTION runs before the dialog's own handling. Consuming the
        // event keeps the dialog open; letting it pass lets OK close the dialog with the record
        // already made.
        okButton.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
            // For salary, bonus and other reasons, the backend post happens inside this call, so
            // the refusal text is known before the event is consumed or let through.
            String refusal = tryWithdrawal(amountField, toSupplier,
                    salaryKind, bonusKind, supplierList, reasonBox, bonusReason, employeeBox);
            if (refusal == null) {
                return;                     // recorded — let OK close the dialog
            }
            event.consume();
            Beeper.error();
            problem.setText("\u26a0 " + refusal);
            // Both banner classes are removed first, so repeated refusals do not stack style
            // classes.
            problem.getStyleClass().removeAll("banner-ok", "banner-error");
            problem.getStyleClass().add("banner-error");
            problem.setVisible(true);
            problem.setManaged(true);
            // For salary or bonus, the employee's earlier payouts of that same category are
            // fetched synchronously to help the cashier. For a supplier or other reason the
            // history is hidden.
            String paid = (salaryKind.isSelected() || bonusKind.isSelected())
                    ? previousPayouts(employeeBox.getValue(), salaryKind.isSelected()
                    ? CashWithdrawalCategory.SALARY : CashWithdrawalCategory.BONUS) : null;
            history.setText(paid == null ? "" : paid);
            history.setVisible(paid != null);
            history.setManaged(paid != null);
            // Resizes the window to fit the banner and history that just appeared.
            dialog.getDialogPane().getScene().getWindow().sizeToScene();
        });
        // Blocks until a successful OK or a cancel.
        dialog.showAndWait();
    }

    // Keyboard flow: Enter hands the dialog to the next field; ↓ in the filter drops into the
    // supplier list; Enter in the list moves to OK.
    private void wireWithdrawalKeys(Dialog<ButtonType> dialog,
            TextField amountField, javafx.scene.control.RadioButton toSupplier,
            javafx.scene.control.RadioButton salaryKind, javafx.scene.control.RadioButton bonusKind,
            javafx.scene.control.TextField supplierSearch,
            javafx.scene.control.ListView<PartnerResponse> supplierList,
            javafx.scene.control.ComboBox<String> reasonBox,
            javafx.scene.control.ComboBox<ExpenseDtos.EmployeeResponse> employeeBox,
            javafx.scene.control.TextField bonusReason, Button okButton) {
        // Focuses the first input of the selected kind, so Enter in the amount field lands where
        // the cashier must type next.
        Runnable toFirstFieldOfKind = () -> {
            if (toSupplier.isSelected()) {
                supplierSearch.requestFocus();
            } else if (salaryKind.isSelected() || bonusKind.isSelected()) {
                employeeBox.requestFocus();
            } else {
                reasonBox.getEditor().requestFocus();
            }
        };
        // Moves into the list only when the filter left something to pick. It selects and reveals
        // the top row so Enter can confirm it at once.
        Runnable toFirstFirm = () -> {
            if (!supplierList.getItems().isEmpty()) {
                supplierList.requestFocus();
                supplierList.getSelectionModel().select(0);
                supplierList.scrollTo(0);
            }
        };
        // Filters catch the key before the control's own handling. Consuming Enter keeps it from
        // reaching the dialog's default OK button and submitting early.
        amountField.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == javafx.scene.input.KeyCode.ENTER) {
                event.consume();
                toFirstFieldOfKind.run();
            }
        });
        supplierSearch.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == javafx.scene.input.KeyCode.ENTER
                    || event.getCode() == javafx.scene.input.KeyCode.DOWN) {
                event.consume();
                toFirstFirm.run();
            }
        });
        // UP on the first row (index 0) or with nothing selected (index -1) goes back to the
        // search field. Any other UP moves within the list as usual.
        supplierList.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == javafx.scene.input.KeyCode.ENTER) {
                event.consume();
                okButton.requestFocus();
            } else if (event.getCode() == javafx.scene.input.KeyCode.UP
                    && supplierList.getSelectionModel().getSelectedIndex() <= 0) {
                event.consume();
                supplierSearch.requestFocus();
            }
        });
        // The reason is an EDITABLE combo: Enter in its editor moves on to OK, unless the
        // dropdown is open.
        reasonBox.getEditor().addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == javafx.scene.input.KeyCode.ENTER && !reasonBox.isShowing()) {
                event.consume();
                okButton.requestFocus();
            }
        });
        // An open popup means the cashier is still choosing; otherwise Enter moves on to the
        // bonus reason or to OK.
        employeeBox.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == javafx.scene.input.KeyCode.ENTER && !employeeBox.isShowing()) {
                event.consume();
                (bonusKind.isSelected() ? bonusReason : okButton).requestFocus();
            }
        });
        // Enter in the bonus text only moves focus to OK; it does not submit directly.
        bonusReason.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == javafx.scene.input.KeyCode.ENTER) {
                event.consume();
                okButton.requestFocus();
            }
        });
        // Focus the amount once the dialog is on screen.
        dialog.setOnShown(event -> Platform.runLater(() -> {
            amountField.requestFocus();
            amountField.selectAll();
        }));
    }

    /**
     * "Изведени суми днес…" — the whole day's withdrawals in one read-only table: the time, what
     * for or to which supplier, the amount and who operated the till. Cancelled lines stay
     * visible and marked, with their amounts left out of the total.
     */
    void showTodaysWithdrawals() {
        // LocalDate.now() prints as year-month-day, so the query asks for the machine's current
        // local date.
        runAsync(
                () -> (java.util.List<CashWithdrawalResponse>) api.get(
                        "/api/cash-withdrawals?date=" + java.time.LocalDate.now(),
                        listType(CashWithdrawalResponse.class)),
                withdrawals -> {
                    javafx.scene.control.TableView<CashWithdrawalResponse> table =
                            new javafx.scene.control.TableView<>(
                                    FXCollections.observableArrayList(withdrawals));
                    java.time.format.DateTimeFormatter time =
                            java.time.format.DateTimeFormatter.ofPattern("HH:mm");
                    javafx.scene.control.TableColumn<CashWithdrawalResponse, String> when =
                            new javafx.scene.control.TableColumn<>("Час");
                    // performedAt is moved into the machine's default zone before formatting, so
                    // the times match the till's clock.
                    when.setCellValueFactory(c -> new javafx.beans.property.ReadOnlyStringWrapper(
                            c.getValue().performedAt().atZone(java.time.ZoneId.systemDefault())
                                    .toLocalTime().format(time)));
                    when.setPrefWidth(60);
                    javafx.scene.control.TableColumn<CashWithdrawalResponse, String> what =
                            new javafx.scene.control.TableColumn<>("За какво / към коя фирма");
                    // A supplier name takes precedence over the reason. cancelledNote appends
                    // whatever marks a cancelled row.
                    what.setCellValueFactory(c -> new javafx.beans.property.ReadOnlyStringWrapper(
                            (c.getValue().supplierName() != null
                                    ? "Плащане към " + c.getValue().supplierName()
                                    : nullToDash(c.getValue().reason()))
                                    + DeliveryCashActions.cancelledNote(c.getValue())));
                    what.setPrefWidth(330);
                    javafx.scene.control.TableColumn<CashWithdrawalResponse, String> sum =
                            new javafx.scene.control.TableColumn<>("Сума €");
                    sum.setCellValueFactory(c -> new javafx.beans.property.ReadOnlyStringWrapper(
                            amount(c.getValue().amount())));
                    sum.setStyle("-fx-alignment: CENTER-RIGHT;");
                    sum.setPrefWidth(90);
                    javafx.scene.control.TableColumn<CashWithdrawalResponse, String> who =
                            new javafx.scene.control.TableColumn<>("Оператор");
                    who.setCellValueFactory(c -> new javafx.beans.property.ReadOnlyStringWrapper(
                            nullToDash(c.getValue().performedBy())));
                    who.setPrefWidth(130);
                    table.getColumns().add(when);
                    table.getColumns().add(what);
                    table.getColumns().add(sum);
                    table.getColumns().add(who);
                    table.setPlaceholder(new javafx.scene.control.Label(
                            "Днес още не е изведена сума."));
                    table.setPrefSize(640, 360);
                    // Rows with cancelledAt set are left out of the total but still counted in the
                    // size shown beside it. For example, rows of 10, 20 and a cancelled 5 give a
                    // total of 30 over 3 withdrawals.
                    BigDecimal total = withdrawals.stream()
                            .filter(w -> w.cancelledAt() == null)
                            .map(CashWithdrawalResponse::amount)
                            .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
                    javafx.scene.control.Label totalLabel = new javafx.scene.control.Label(
                            "Общо изведено днес: " + amount(total) + " €  ("
                                    + withdrawals.size() + " извеждания)");
                    totalLabel.setStyle("-fx-font-weight: bold;");
                    Dialog<ButtonType> dialog = new Dialog<>();
                    dialog.setTitle("Изведени суми за деня");
                    dialog.setHeaderText(null);
                    dialog.getDialogPane().setContent(
                            new javafx.scene.layout.VBox(8, table, totalLabel));
                    dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
                    dialog.setResizable(true);
                    if (getScene() != null) {
                        bg.market.desktop.ui.till.TillWindowFrame.own(
                                dialog, getScene().getWindow(), "cash-outs-today");
                    }
                    // A non-blocking show, so the success callback returns at once.
                    dialog.show();
                },
                error -> showStatus("Изведените суми не се заредиха: " + error, true));
    }

    /**
     * Both null and blank values show as "-".
     */
    private static String nullToDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    /**
     * One OK press = one record attempt; returns null on success, or the refusal text to show
     * INSIDE the dialog. A supplier pick goes through payDelivery; the other kinds record a
     * SALARY / BONUS / OTHER withdrawal.
     */
    private String tryWithdrawal(TextField amountField, javafx.scene.control.RadioButton toSupplier,
            javafx.scene.control.RadioButton salaryKind,
            javafx.scene.control.RadioButton bonusKind,
            javafx.scene.control.ListView<PartnerResponse> supplierList,
            javafx.scene.control.ComboBox<String> reasonBox,
            javafx.scene.control.TextField bonusReason,
            javafx.scene.control.ComboBox<ExpenseDtos.EmployeeResponse> employeeBox) {
        // Text that parseOrNull cannot read comes back null. Zero and negative values are refused
        // too, so "0" and "-5" get the same message.
        var amount = parseOrNull(amountField.getText() == null ? "" : amountField.getText().trim());
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            return "Въведи сума (положително число).";
        }
        // The supplier branch returns payDelivery's answer directly. A null answer lets the dialog
        // close while the payment goes on in the background.
        if (toSupplier.isSelected()) {
            PartnerResponse supplier = supplierList.getSelectionModel().getSelectedItem();
            if (supplier == null) {
                return "Избери доставчик от списъка.";
            }
            return payDelivery(amount, supplier);
        }
        CreateCashWithdrawalRequest request;
        if (salaryKind.isSelected() || bonusKind.isSelected()) {
            ExpenseDtos.EmployeeResponse employee = employeeBox.getValue();
            if (employee == null) {
                return "Избери служител - заплата или бонус се извежда за конкретен човек.";
            }
            // Bonus text is sent only for the bonus kind and only when it is not blank, so a
            // salary never carries a reason from this form.
            String bonusText = bonusKind.isSelected() && bonusReason.getText() != null
                    && !bonusReason.getText().isBlank() ? bonusReason.getText().trim() : null;
            request = new CreateCashWithdrawalRequest(amount,
                    salaryKind.isSelected() ? CashWithdrawalCategory.SALARY : CashWithdrawalCategory.BONUS,
                    null, bonusText, null, employee.id());
        } else {
            // The editable combo's value is trimmed, so whitespace alone counts as no reason.
            String reasonText = reasonBox.getValue() == null ? "" : reasonBox.getValue().trim();
            if (reasonText.isEmpty()) {
                return "Основанието е задължително при служебно извеждане.";
            }
            request = new CreateCashWithdrawalRequest(amount, CashWithdrawalCategory.OTHER, null, reasonText);
        }
        // An effectively final copy, so the retry lambda below can capture it.
        CreateCashWithdrawalRequest asked = request;
        try {
            // Sent with the session's own client. On success, withdrawn records the cash movement
            // on the device, and returning null lets the dialog close.
            CashWithdrawalResponse created = api.post("/api/cash-withdrawals", asked,
                    bg.market.desktop.dto.CashWithdrawalResponse.class);
            withdrawn(created);
            return null;
        } catch (bg.market.desktop.api.ApiException e) {
            String refusedBecause = e.getMessage();
            // A refusal naming the manager role asks for a manager's login and retries with the
            // manager's token.
            if (refusedBecause != null && refusedBecause.contains("управител")) {
                // The label names the bonus when the refused request was a bonus, and the
                // withdrawal otherwise. It goes both to the login prompt and to managerCall.
                String what = asked.category() == CashWithdrawalCategory.BONUS
                        ? "бонуса" : "извеждането";
                java.util.Optional<LoginRequest> login =
                        askManagerLogin(refusedBecause, what);
                // If the manager login is cancelled, the original refusal stays in the dialog.
                if (login.isEmpty()) {
                    return refusedBecause;
                }
                // requestedBy stamps the cashier's full name onto the request sent under the
                // manager's token. A refusal of this second attempt replaces the first message.
                try {
                    // Posted with the manager's token, on behalf of the logged-in cashier.
                    withdrawn(managerCall(login.get(), what, token ->
                            api.postAs(token, "/api/cash-withdrawals",
                                    asked.requestedBy(session.fullName()),
                                    CashWithdrawalResponse.class)));
                    return null;
                } catch (bg.market.desktop.api.ApiException approvalRefused) {
                    return approvalRefused.getMessage();
                }
            }
            // Refusals that do not mention the manager role are shown exactly as the server sent
            // them.
            return refusedBecause;
        }
    }

    /**
     * "Плащане към доставчик" — checked first by DeliveryCashPayment.before; a refused check
     * returns the cause INSIDE the dialog (same contract as tryWithdrawal). Otherwise the
     * payment runs through runAsync and its outcome goes to the status line.
     */
    private String payDelivery(BigDecimal amount, PartnerResponse supplier) {
        // A new DeliveryCashPayment is made for each press, wired to the same fiscal hook as the
        // rest of the till.
        DeliveryCashPayment payment = DeliveryCashPayment.of(api, host.fiscal());
        UUID registerId = TillContext.registerId();
        UUID pointOfSale = TillContext.locationId();
        // before() checks an INVOICE_PAYMENT request for this supplier, point of sale and register
        // without paying. A non-null answer is a refusal shown inside the dialog.
        String allowed = payment.before(new CreateCashWithdrawalRequest(
                amount, CashWithdrawalCategory.INVOICE_PAYMENT, supplier.id(),
                null, null, null, pointOfSale, registerId, null, null));
        if (allowed != null) {
            return allowed;
        }
        // Past this point the dialog closes because null is returned, while the payment runs. Its
        // result appears only on the status line, and an outcome with done false is shown as an
        // error.
        showStatus("Плащане към доставчика през касовия апарат…", false);
        runAsync(
                () -> payment.pay(amount, supplier.id(),
                        null, pointOfSale, registerId),
                outcome -> showStatus(outcome.said(), !outcome.done()),
                error -> showStatus(error, true));
        return null;
    }

    /**
     * Builds the status text, adding who approved the withdrawal when approvedBy is present. It
     * passes false as the deposit flag, which the deposit path sets to true.
     */
    private void withdrawn(CashWithdrawalResponse created) {
        ServiceCashOnDevice.record(created.amount(), false,
                "Изведени " + amount(created.amount()) + " € от касата - " + created.reason()
                        + (created.approvedBy() == null ? "" : " (одобрено от " + created.approvedBy() + ")")
                        + ".", this::showStatus, use -> fiscal("service cash out", use));
    }

    /**
     * The employee's payouts of the same kind since the 1st of the previous month: line by line
     * date / amount / reason, with a total. Null when no employee is picked or the lookup itself
     * failed (advisory — the record must not be blocked by an unreachable ledger).
     */
    private String previousPayouts(ExpenseDtos.EmployeeResponse employee, CashWithdrawalCategory category) {
        if (employee == null) {
            return null;
        }
        java.time.LocalDate today = java.time.LocalDate.now();
        // The range starts on the 1st of the previous month. Any day in month 5 starts on the 1st
        // of month 4, and a January date goes back to December of the year before.
        java.time.LocalDate from = today.minusMonths(1).withDayOfMonth(1);
        try {
            // A synchronous call on plainApi, made from the OK filter while the dialog waits.
            java.util.List<CashWithdrawalResponse> previous = plainApi.get(
                    "/api/cash-withdrawals?from=" + from + "&to=" + today
                            + "&employeeId=" + employee.id() + "&category=" + category.name(),
                    listType(CashWithdrawalResponse.class));
            // An empty answer still produces text, so the history label says nothing was paid
            // since the start of the range.
            if (previous.isEmpty()) {
                return "Досега няма изведени суми за " + employee.fullName()
                        + " по това основание от " + from.format(
                        java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")) + ".";
            }
            StringBuilder text = new StringBuilder(
                    "Изведено досега за " + employee.fullName() + ":");
            BigDecimal total = BigDecimal.ZERO;
            // Lines follow the order the server returned. The total adds every returned amount, so
            // 300 and 150 give a total of 450.
            for (CashWithdrawalResponse payout : previous) {
                text.append("\n  • ")
                        .append(payout.performedAt().atZone(java.time.ZoneId.systemDefault())
                                .toLocalDate().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                        .append(" - ").append(amount(payout.amount())).append(" €")
                        .append(payout.reason() != null && !payout.reason().isBlank()
                                ? " (" + payout.reason() + ")" : "");
                total = total.add(payout.amount());
            }
            text.append("\n  Общо: ").append(amount(total)).append(" €");
            return text.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- "Наличност в касата": prints the cash-on-hand slip; blind mode applies to
    // non-manager sessions when blind cash counting is on ----
    void printCashOnHand() {
        // Checked before anything else, so a till that forbids use of the fiscal device shows
        // nothing and prints nothing.
        if (!effects.allows(TillSideEffects.Effect.FISCAL_DEVICE, "cash on hand")) {
            return;
        }
        // The register name is null when there is no current register. Blind mode needs both the
        // blind-count setting and a non-manager session.
        CashOnHandSlip.print(currentRegister() == null ? null : currentRegister().name(),
                AppSettings.blindCashCount && !isManager(),
                this::showStatus,
                use -> fiscal("cash on hand", use),
                // Logged as a possible drawer opening.
                () -> reportTillEvent("DRAWER_OPENED",
                        "може да се е отворило при „Наличност в касата“ - апаратът го"
                                + " отваря с команда 70, ако опцията му е включена"),
                this::agreesToOpenDrawer);
    }

    /**
     * Confirm before the reading: this device may open the drawer while reading. Declining (or
     * closing) the question returns false.
     */
    private boolean agreesToOpenDrawer() {
        // No dialog allowed — treated as declined.
        if (!effects.allows(TillSideEffects.Effect.DIALOG, "cash read drawer")) {
            return false;
        }
        // A custom button with OK_DONE data. Only that exact button counts as agreement.
        ButtonType go = new ButtonType("Продължи", ButtonBar.ButtonData.OK_DONE);
        Alert ask = new Alert(Alert.AlertType.CONFIRMATION,
                "Този апарат може да отвори чекмеджето при четене. Продължи?",
                go, ButtonType.CANCEL);
        ask.setTitle("Наличност в касата");
        ask.setHeaderText(null);
        if (getScene() != null) {
            bg.market.desktop.ui.till.TillWindowFrame.own(
                    ask, getScene().getWindow(), "cash-read-drawer");
        }
        // Closing the alert or pressing Cancel leaves the filtered Optional empty, which gives
        // false.
        return ask.showAndWait().filter(go::equals).isPresent();
    }

    // ---- Service deposit: money put into the till, with a required reason from the list or
    // typed in ----
    void recordCashDeposit() {
        // Same pattern as the withdrawal, but with DEPOSIT reasons. A failed fetch still opens the
        // dialog with an empty list.
        runAsync(() -> api.get("/api/cash-reasons?direction=DEPOSIT", listType(CashReasonResponse.class)),
                this::showCashDepositDialog,
                error -> showCashDepositDialog(java.util.List.of()));
    }

    /**
     * Unlike the withdrawal dialog, this one validates after it has closed. A bad amount or a
     * missing reason only reaches the status line, and the entry must be made again.
     */
    private void showCashDepositDialog(java.util.List<CashReasonResponse> reasons) {
        TextField amountField = new TextField();
        amountField.setPromptText("0,00");
        javafx.scene.control.ComboBox<String> reasonBox = new javafx.scene.control.ComboBox<>();
        reasonBox.setEditable(true);
        reasonBox.setPrefWidth(320);
        reasonBox.getItems().setAll(reasons.stream().map(CashReasonResponse::text).collect(Collectors.toList()));
        reasonBox.setPromptText(reasons.isEmpty()
                ? "въведи основание (списъкът е празен)"
                : "избери или въведи основание");
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Служебно въведена сума");
        dialog.setHeaderText("Колко влиза в касата, и по какъв повод.");
        dialog.getDialogPane().setContent(new javafx.scene.layout.VBox(8,
                labelledRow("Сума:", amountField),
                labelledRow("Основание:", reasonBox)));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setMinWidth(440);
        if (getScene() != null) {
            bg.market.desktop.ui.till.TillWindowFrame.own(
                    dialog, getScene().getWindow(), "cash-in");
        }
        // Anything other than OK, including closing the window, ends here with nothing recorded.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        var amount = parseOrNull(amountField.getText() == null ? "" : amountField.getText().trim());
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            showStatus("Въведи сума (положително число).", true);
            return;
        }
        String reason = reasonBox.getValue() == null ? "" : reasonBox.getValue().trim();
        if (reason.isEmpty()) {
            showStatus("Основанието е задължително при служебно въвеждане.", true);
            return;
        }
        // The post runs through runAsync. On success the deposit is recorded on the device with
        // true as the deposit flag.
        runAsync(() -> api.post("/api/cash-deposits", new CreateCashDepositRequest(amount, reason),
                bg.market.desktop.dto.CashDepositResponse.class),
                created -> {
                    ServiceCashOnDevice.record(created.amount(), true,
                            "Въведени " + amount(created.amount()) + " € в касата - "
                                    + created.reason() + ".", this::showStatus,
                            use -> fiscal("service cash in", use));
                },
                error -> showStatus("Неуспешно въвеждане: " + error, true));
    }

    /**
     * A 90-pixel label column keeps the rows lined up, with the field 6 pixels after it.
     */
    private HBox labelledRow(String text, javafx.scene.Node field) {
        javafx.scene.control.Label label = new javafx.scene.control.Label(text);
        label.setPrefWidth(90);
        HBox row = new HBox(6, label, field);
        row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        return row;
    }

    // ---- shared wiring ----

    private <T> void runAsync(java.util.function.Supplier<T> backendCall,
                              java.util.function.Consumer<T> onSuccess,
                              java.util.function.Consumer<String> onError) {
        // Every fetch that fills a dialog, the deposit post and the supplier payment run under
        // whatever threading Host.async provides.
        host.async().run(backendCall, onSuccess, onError);
    }

    private void showStatus(String message, boolean isError) {
        host.status().accept(message, isError);
    }

    private void fiscal(String what, java.util.function.Consumer<FiscalPrinterService> use) {
        host.fiscal().accept(what, use);
    }

    private java.util.Optional<LoginRequest> askManagerLogin(String serverMessage, String what) {
        return host.askManagerLogin().apply(serverMessage, what);
    }

    /**
     * Passes the credentials and label straight through. Any ApiException the hook throws reaches
     * tryWithdrawal, which turns it into the dialog's refusal text.
     */
    private <T> T managerCall(LoginRequest credentials, String what,
                              java.util.function.Function<String, T> call) {
        return host.managerCall().call(credentials, what, call);
    }

    private boolean isManager() {
        return host.isManager().getAsBoolean();
    }

    private void reportTillEvent(String operation, String detail) {
        host.tillEvent().accept(operation, detail);
    }

    /**
     * May return null. printCashOnHand calls it twice and checks for null before reading the name.
     */
    private bg.market.desktop.dto.RegisterResponse currentRegister() {
        return host.register().get();
    }

    /**
     * Null before the till window has a scene, which each dialog checks before setting an owner.
     */
    private javafx.scene.Scene getScene() {
        return host.scene().get();
    }

    /**
     * Builds a List-of-itemType JavaType from the api client's ObjectMapper, so generic lists are
     * read with the right element type.
     */
    private <T> JavaType listType(Class<T> itemType) {
        return api.objectMapper().getTypeFactory().constructCollectionType(List.class, itemType);
    }

    /**
     * Formatting, parsing and matching are taken from SalesView, so this class shows and reads
     * amounts the same way SalesView does.
     */
    private static String amount(BigDecimal value) {
        return bg.market.desktop.ui.SalesView.amount(value);
    }

    private static BigDecimal parseOrNull(String text) {
        return bg.market.desktop.ui.SalesView.parseOrNull(text);
    }

    private static boolean contains(String value, String lowercaseQuery) {
        return bg.market.desktop.ui.SalesView.contains(value, lowercaseQuery);
    }
}
