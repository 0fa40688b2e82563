/*
 * Shows leave requests from the staff API in a table and lets a manager approve or reject pending
 * ones through modal dialogs. reload() fetches the list, with the "decided" checkbox choosing
 * whether answered requests are included, then replaces the table rows and reports the pending
 * count through the onCount callback. Approve comes from the toolbar button or a double-click, and
 * reject comes from its button; both open a dialog and post a Decision. On success each reports
 * through the status callback and reloads. The constructor does not load anything, so the table
 * stays empty until reload() is called.
 */
package bg.market.desktop.ui.staff;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.StaffDtos;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/// Leave-request inbox for the manager. Pending requests are approved (with
/// the counted days, an order number and a note) or rejected with an optional
/// reason; the "decided" checkbox also lists requests already answered.
public final class LeaveRequestsReviewPane extends VBox {

  /**
   * Also the base of sectionTitle, so the page label and the count badge share one word.
   */
  public static final String TITLE = "Отпуски";

  /// Request times are shown in Sofia local time.
  private static final DateTimeFormatter WHEN =
      DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.of("Europe/Sofia"));

  private final StaffUi ui;
  private final TableView<StaffDtos.LeaveRequestResponse> table = new TableView<>();
  /**
   * Toggling it reloads at once; when selected, the query asks for all=true instead of only
   * pending requests.
   */
  private final CheckBox decided = new CheckBox("и решените");
  private final Button approve = new Button("Одобри");
  private final Button reject = new Button("Откажи");
  /**
   * Starts as a no-op so reload() can always call it, even before a listener is registered.
   */
  private IntConsumer onCount = n -> {};

  /**
   * The constructor wires handlers that call this pane's methods before construction finishes,
   * which is what the this-escape lint reports.
   */
  @SuppressWarnings("this-escape")
  public LeaveRequestsReviewPane(ApiClient api, BiConsumer<String, Boolean> status) {
    // 8 is the vertical spacing between the hint label and the table.
    super(8);
    this.ui = new StaffUi(api, status);

    table.setPlaceholder(new Label(
        "Няма заявки за отпуск, които чакат.\n"
            + "Служителите ги подават от касата: Функции → Действия → „Заявка за отпуск“."));
    table.getColumns().setAll(List.of(
        col("Служител", 170, StaffDtos.LeaveRequestResponse::employeeName),
        col("Вид", 140, e -> StaffUi.kindName(e.kind())),
        col("От", 90, e -> StaffUi.day(e.from())),
        col("До", 90, e -> StaffUi.day(e.to())),
        col("Дни", 60, e -> String.valueOf(e.countedDays())),
        col("Остатък", 80, e -> e.available() + " дни"),
        col("Бележка", 220, e -> e.note() == null ? "" : e.note()),
        col("Подадена", 100, e -> e.requestedAt() == null ? "" : WHEN.format(e.requestedAt())),
        col("Решение", 220, LeaveRequestsReviewPane::decision)));
    // Pending paid requests for more days than the balance are tinted;
    // decided requests are dimmed.
    table.setRowFactory(tv -> {
      TableRow<StaffDtos.LeaveRequestResponse> row = new TableRow<>() {
        @Override protected void updateItem(StaffDtos.LeaveRequestResponse item, boolean empty) {
          super.updateItem(item, empty);
          // Only pending paid requests can be flagged; e.g. 12 counted days against 10 available
          // is tinted, while 10 against 10 is not.
          boolean over = item != null && "PENDING".equals(item.status())
              && "PAID".equals(item.kind()) && item.countedDays() > item.available();
          // Empty rows reset the style to "" so a reused row does not keep an old tint;
          // non-pending rows are dimmed before the over-balance check is considered.
          setStyle(item == null ? "" : !"PENDING".equals(item.status())
              ? "-fx-opacity: 0.6;" : over ? "-fx-background-color: #FCEBC8;" : "");
        }
      };
      // Double-click approves a pending request.
      row.setOnMouseClicked(e -> {
        // Empty rows and already decided rows ignore double-clicks, so only pending requests reach
        // approve().
        if (e.getClickCount() == 2 && row.getItem() != null
            && "PENDING".equals(row.getItem().status())) {
          approve(row.getItem());
        }
      });
      return row;
    });

    // Both buttons act on the table selection and share the pending-only check in withSelected.
    approve.setOnAction(e -> withSelected(this::approve));
    reject.setOnAction(e -> withSelected(this::reject));
    decided.setOnAction(e -> reload());

    Label hint = new Label(
        "Жълто - заявката е за повече дни от остатъка. Двоен клик - одобряване. "
            + "Одобреният отпуск се вижда в Разходи → Отпуски и График, с молба и "
            + "заповед за печат.");
    hint.setWrapText(true);
    hint.getStyleClass().add("text-muted");
    getChildren().addAll(hint, table);
    VBox.setVgrow(table, Priority.ALWAYS);
  }

  /// Buttons for the page's toolbar.
  public Node[] actions() {
    return new Node[] {approve, reject, decided};
  }

  /// Receives the PENDING count on every load.
  public void onCount(IntConsumer count) {
    // Passing null restores the no-op rather than storing null, which would break reload().
    this.onCount = count == null ? n -> {} : count;
  }

  /// The page label with the count of waiting requests.
  public static String sectionTitle(int pending) {
    // E.g. 3 gives "Отпуски (3)", while 0 or a negative count gives just "Отпуски".
    return pending <= 0 ? TITLE : TITLE + " (" + pending + ")";
  }

  public void reload() {
    // The checkbox is read once, so the query reflects its state at the moment reload() starts.
    boolean includeAll = decided.isSelected();
    // ui.call runs the fetch and hands the list to the second lambda; the cast is unchecked
    // because listOf only describes the element type.
    ui.call(() -> (List<StaffDtos.LeaveRequestResponse>) ui.api.get("/api/staff/requests?all=" + includeAll,
            ui.listOf(StaffDtos.LeaveRequestResponse.class)),
        list -> {
          table.getItems().setAll(list);
          // Counts only PENDING rows even when decided ones are listed, e.g. 2 pending among 7
          // shown reports 2.
          onCount.accept((int) list.stream().filter(r -> "PENDING".equals(r.status())).count());
        });
  }

  static String decision(StaffDtos.LeaveRequestResponse r) {
    // A null status is mapped to "" so the string switch does not throw, and it then falls to the
    // default branch.
    return switch (r.status() == null ? "" : r.status()) {
      case "PENDING" -> "чака";
      case "APPROVED" -> "одобрена" + (r.decidedBy() == null ? "" : " от " + r.decidedBy());
      case "REJECTED" -> "отказана" + (r.decisionNote() == null ? "" : ": " + r.decisionNote());
      case "WITHDRAWN" -> "оттеглена от служителя";
      default -> r.status();
    };
  }

  private void approve(StaffDtos.LeaveRequestResponse r) {
    // "Дни:" starts at the requested count.
    Dialog<ButtonType> dialog = dialog("Одобряване на отпуск",
        r.employeeName() + ": " + StaffUi.kindName(r.kind())
            + " отпуск от " + StaffUi.day(r.from()) + " до " + StaffUi.day(r.to())
            + ". Остатък: " + r.available() + " дни."
            + (r.warnings() == null || r.warnings().isEmpty()
            ? "" : "\n⚠ " + String.join(" ", r.warnings())));
    // The spinner allows 0 to 366 days and starts at the request's counted days.
    Spinner<Integer> days =
        new Spinner<>(0, 366, r.countedDays());
    days.setEditable(true);
    days.setPrefWidth(80);
    TextField orderNo = new TextField();
    orderNo.setPromptText("номер на заповедта");
    TextField note = new TextField(r.note() == null ? "" : r.note());
    note.setPrefWidth(300);
    GridPane grid = new GridPane();
    grid.setHgap(8);
    grid.setVgap(8);
    grid.addRow(0, new Label("Дни:"), days);
    grid.addRow(1, new Label("Заповед №:"), orderNo);
    grid.addRow(2, new Label("Бележка:"), note);
    dialog.getDialogPane().setContent(grid);
    ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText("Одобри");
    // Closing the dialog without pressing a button yields an empty result, which is treated as
    // cancel.
    if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
      return;
    }
    StaffDtos.Decision body = new StaffDtos.Decision(
        // The day count is sent only when it differs from the request.
        days.getValue().intValue() == r.countedDays() ? null : days.getValue(),
        blank(orderNo.getText()), blank(note.getText()));
    ui.call(() -> ui.api.post("/api/staff/requests/" + r.id() + "/approve", body,
            StaffDtos.DecisionResult.class),
        out -> {
          // Warnings come from the saved leave in the result; a missing leave or a null list adds
          // nothing to the message.
          var warnings = out.leave() == null ? List.<String>of() : out.leave().warnings();
          ui.status.accept("Отпускът на " + r.employeeName() + " е одобрен и записан."
              + (warnings == null || warnings.isEmpty() ? "" : " ⚠ " + String.join(" ", warnings)),
              false);
          // Reloading removes the now-decided request from the pending view and updates the count.
          reload();
        });
  }

  private void reject(StaffDtos.LeaveRequestResponse r) {
    Dialog<ButtonType> dialog = dialog("Отказ на отпуск",
        r.employeeName() + ": " + StaffUi.day(r.from()) + " - " + StaffUi.day(r.to())
            + ". Причината се вижда в календара на касата.");
    TextField reason = new TextField();
    reason.setPromptText("причина (по желание)");
    reason.setPrefWidth(340);
    dialog.getDialogPane().setContent(reason);
    ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText("Откажи");
    if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
      return;
    }
    // A rejection carries only the optional reason; the day count and order number stay null.
    StaffDtos.Decision body = new StaffDtos.Decision(null, null, blank(reason.getText()));
    ui.call(() -> ui.api.post("/api/staff/requests/" + r.id() + "/reject", body,
            StaffDtos.DecisionResult.class),
        out -> {
          ui.status.accept("Заявката на " + r.employeeName() + " е отказана.", false);
          reload();
        });
  }

  private void withSelected(Consumer<StaffDtos.LeaveRequestResponse> action) {
    StaffDtos.LeaveRequestResponse r = table.getSelectionModel().getSelectedItem();
    // Covers both no selection and a selected request that was already decided; the true flag
    // marks this message, while success messages pass false.
    if (r == null || !"PENDING".equals(r.status())) {
      ui.status.accept("Изберете чакаща заявка.", true);
      return;
    }
    action.accept(r);
  }

  private Dialog<ButtonType> dialog(String title, String text) {
    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.setTitle(title);
    dialog.setHeaderText(text);
    // The dialog gets an owner window only when the pane is already shown in a scene; otherwise it
    // opens unowned.
    javafx.stage.Window owner = getScene() == null ? null : getScene().getWindow();
    if (owner != null) {
      dialog.initOwner(owner);
    }
    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Назад");
    return dialog;
  }

  private static <T> TableColumn<T, String> col(
      String title, double width, java.util.function.Function<T, String> value) {
    TableColumn<T, String> c = new TableColumn<>(title);
    c.setPrefWidth(width);
    // Each cell's text comes from the given function, wrapped as a read-only value.
    c.setCellValueFactory(p -> new ReadOnlyObjectWrapper<>(value.apply(p.getValue())));
    return c;
  }

  private static String blank(String value) {
    // E.g. "  12/3 " becomes "12/3", and "   " or null becomes null.
    return value == null || value.isBlank() ? null : value.trim();
  }

  /**
   * Package-private access to the table for code in the same package.
   */
  TableView<StaffDtos.LeaveRequestResponse> table() {
    return table;
  }
}
