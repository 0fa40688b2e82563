/*
 * Shows an employee's month schedule as a Monday-first calendar of day buttons, lets two taps mark
 * a leave period, asks the server how many days that period takes, and posts the request. State is
 * shared across methods: month is the shown month, me is the last schedule answer, from/to is the
 * pick, count is the day count, and countAsked tags count requests. Every server call goes through
 * call, which runs the work on a daemon thread and hands the result back on the JavaFX thread. An
 * answer is dropped if its month or pick is no longer current. load redraws the calendar, the
 * request list and the send button; pick and send refresh parts of them and then load again.
 */
package bg.market.desktop.ui.staff;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.StaffDtos;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * Dialog where an employee picks a leave period on a month calendar, sees
 * how many days it takes from the balance and sends the request to the
 * manager.
 */
public final class LeaveRequestDialog {

  /**
   * Locale for the month names in the title and in daysText.
   */
  private static final Locale BG = Locale.forLanguageTag("bg");
  /**
   * Order of the kind combo items; build preselects PAID.
   */
  static final List<String> KINDS = List.of("PAID", "UNPAID", "TRAINING", "OTHER");
  /**
   * Fill for days in the period that the last count answer counts, drawn with white bold text.
   */
  static final String TAKEN_BG = "#2F6FDB";
  /**
   * Fill for days inside the picked period that the count does not take, or every period day while
   * the count is still pending.
   */
  static final String PERIOD_BG = "#D6E2F8";
  /** More counted days than this are not named one by one. */
  static final int NAMED_DAYS_MAX = 12;

  private final ApiClient api;

  /**
   * Rebuilt from scratch on each drawCalendar: row 0 holds the weekday headings and rows 1 and up
   * hold the days.
   */
  private final GridPane calendar = new GridPane();
  private final Label monthTitle = new Label();
  private final Label who = new Label();
  private final Label chosen = new Label("Докоснете първия и последния ден от отпуска.");
  private final Label counted = new Label(" ");
  private final Label message = new Label(" ");

  private final ComboBox<String> kind = new ComboBox<>();
  private final TextField note = new TextField();
  private final Button send = new Button("Изпрати заявката");
  private final VBox requests = new VBox(4);

  /**
   * Read by load at call time, so showMonth must set it before loading.
   */
  private YearMonth month = YearMonth.now();
  /**
   * Null until the first load answer arrives; calendar buttons and send stay disabled while it is
   * null or has no employee id.
   */
  private StaffDtos.Me me;
  /**
   * Null means nothing is picked; when set with to still null, the pick is the single day from.
   */
  private LocalDate from;
  private LocalDate to;
  /**
   * Reset on every pick and set again only when the matching count answer arrives.
   */
  private StaffDtos.LeaveCount count;
  /** Increments per count request so a slow answer can't repaint an old pick. */
  private int countAsked;

  private LeaveRequestDialog(ApiClient api) {
    this.api = api;
  }

  /**
   * build runs before load so the labels and grid exist when the answer lands. show does not
   * block, so the dialog appears while the first load is still running.
   */
  public static void show(Window owner, ApiClient api) {
    LeaveRequestDialog screen = new LeaveRequestDialog(api);
    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.setTitle("Заявка за отпуск");
    dialog.setHeaderText(null);
    Region body = screen.build();
    dialog.getDialogPane().setContent(body);
    dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    ((Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE)).setText("Затвори");
    dialog.setResizable(true);
    if (owner != null) {
      dialog.initOwner(owner);
    }
    screen.load();
    dialog.show();
  }

  /**
   * Ends with updateSend, which leaves send disabled because from and me are still null.
   */
  Region build() {
    Button back = new Button("◀");
    back.setOnAction(e -> showMonth(month.minusMonths(1)));
    Button forward = new Button("▶");
    forward.setOnAction(e -> showMonth(month.plusMonths(1)));
    monthTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
    monthTitle.setMinWidth(150);
    monthTitle.setAlignment(Pos.CENTER);
    HBox nav = new HBox(8, back, monthTitle, forward);
    nav.setAlignment(Pos.CENTER_LEFT);

    calendar.setHgap(3);
    calendar.setVgap(3);

    Label legend = new Label(
        "синьо - дните от отпуска · светлосиньо - почивни дни в периода · "
            + "Р - ваша смяна · буква - отпуск · ? - чакаща заявка · червено - празник");
    legend.setStyle("-fx-font-size: 11px;");
    legend.getStyleClass().add("text-muted");
    legend.setWrapText(true);
    legend.setMaxWidth(466.0);
    VBox left = new VBox(8, nav, calendar, legend);

    who.setStyle("-fx-font-weight: bold;");
    kind.getItems().setAll(KINDS);
    kind.setValue("PAID");
    // Only the display direction is defined: a code such as PAID shows as its kind name followed
    // by the word for leave, and null shows as empty.
    kind.setConverter(new StringConverter<>() {
      @Override
      public String toString(String code) {
        return code == null ? "" : StaffUi.kindName(code) + " отпуск";
      }

      @Override
      public String fromString(String s) {
        return null;
      }
    });
    kind.setMaxWidth(Double.MAX_VALUE);
    note.setPromptText("бележка за управителя (по желание)");
    chosen.setWrapText(true);
    counted.setWrapText(true);
    message.setWrapText(true);
    send.setDefaultButton(true);
    send.setMaxWidth(Double.MAX_VALUE);
    send.setOnAction(e -> send());

    Label mine = new Label("Моите заявки");
    mine.getStyleClass().add("title-4");
    VBox right = new VBox(8, who,
        new Label("Вид:"), kind, chosen, counted, note, send, message, mine, requests);
    right.setPrefWidth(300);
    right.setMinWidth(260);

    HBox rootPane = new HBox(16, left, right);
    rootPane.setPadding(new Insets(4));
    HBox.setHgrow(right, Priority.ALWAYS);
    rootPane.setPrefSize(820, 500);
    rootPane.setMinHeight(460);
    updateSend();
    return rootPane;
  }

  /**
   * Keeps from/to, so a period started in one month can be finished after paging to another.
   */
  void showMonth(YearMonth target) {
    month = target;
    load();
  }

  void load() {
    // Captured so an answer for a month the user has already paged away from is ignored by the
    // check below.
    YearMonth shownMonth = month;
    monthTitle.setText(shownMonth.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, BG)
        + " " + shownMonth.getYear());
    call(() -> api.get("/api/staff/me?month=" + shownMonth, StaffDtos.Me.class), me -> {
      if (!shownMonth.equals(month)) {
        return;
      }
      this.me = me;
      // Without an employee id only the name is shown and an error is said; dayButton and
      // updateSend then keep picking and sending off.
      if (me.employeeId() == null) {
        who.setText(me.name() == null ? "" : me.name());
        say("Програмата не ви знае като служител - помолете управителя да ви добави "
            + "в Разходи → Заплати със същото име, с което влизате в касата.", true);
      } else {
        who.setText(me.name() + " · платен отпуск за ползване: "
            + me.available() + " дни");
      }
      drawCalendar();
      drawRequests();
      updateSend();
    });
  }

  private void drawCalendar() {
    calendar.getChildren().clear();
    String[] days = {"пн", "вт", "ср", "чт", "пт", "сб", "нд"};
    for (int i = 0; i < 7; i++) {
      Label d = new Label(days[i]);
      d.setMinWidth(64);
      d.setAlignment(Pos.CENTER);
      d.setStyle("-fx-font-weight: bold;" + (i >= 5 ? "-fx-text-fill: #666666;" : ""));
      calendar.add(d, i, 0);
    }
    Map<LocalDate, StaffDtos.Cell> mine = new HashMap<>();
    // Only the first row of the month is used as the employee's own cells.
    StaffDtos.Row myRow = me == null || me.month() == null || me.month().rows().isEmpty()
        ? null : me.month().rows().get(0);
    if (myRow != null) {
      myRow.cells().forEach(c -> mine.put(c.day(), c));
    }
    Map<LocalDate, String> holidays = me == null || me.month() == null
        ? Map.of() : me.month().holidays();

    LocalDate first = month.atDay(1);
    // Monday-first column: a month starting on a Wednesday (value 3) puts day 1 in column 2.
    int col = first.getDayOfWeek().getValue() - 1;
    int row = 1;
    LocalDate today = LocalDate.now();
    // Columns wrap after Sunday to the next row; a 31-day month starting on Sunday fills rows 1 to
    // 6.
    for (LocalDate day = first; !day.isAfter(month.atEndOfMonth()); day = day.plusDays(1)) {
      Button cell = dayButton(day, mine.get(day), holidays.get(day), pendingOn(day), today);
      calendar.add(cell, col, row);
      col++;
      if (col == 7) {
        col = 0;
        row++;
      }
    }
  }

  /**
   * A leave letter wins over the work mark, and a pending request adds "?" to whichever mark is
   * there.
   */
  private Button dayButton(LocalDate day, StaffDtos.Cell cell, String holiday,
                           boolean hasPending, LocalDate today) {
    String mark = "";
    if (cell != null) {
      if (cell.leave() != null) {
        mark = StaffUi.letter(cell.leave());
      } else if ("WORK".equals(cell.kind())) {
        mark = "Р" + (cell.starts() == null ? "" : " " + StaffUi.time(cell.starts()));
      }
    }
    if (hasPending) {
      mark = mark.isEmpty() ? "?" : mark + " ?";
    }
    Label num = new Label(String.valueOf(day.getDayOfMonth()));
    num.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: inherit;");
    Label letter = new Label(mark);
    letter.setStyle("-fx-font-size: 10px; -fx-text-fill: inherit;");
    // Day number above its mark, centred with no gap.
    VBox content = new VBox(0, num, letter);
    content.setAlignment(Pos.CENTER);

    Button cellButton = new Button();
    cellButton.setGraphic(content);
    cellButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    cellButton.setMinSize(64, 50);
    cellButton.setPrefSize(64, 50);
    cellButton.setStyle(dayStyle(day, cell, holiday, hasPending));
    // Past days stay clickable-looking but disabled, as do all days when no employee is known.
    cellButton.setDisable(day.isBefore(today) || me == null || me.employeeId() == null);
    if (holiday != null) {
      cellButton.setTooltip(new Tooltip(holiday));
    }
    cellButton.setOnAction(e -> pick(day));
    return cellButton;
  }

  /**
   * The fill chain's first match wins: counted, then in period, leave, pending, work shift,
   * holiday, weekend, and finally white. So a counted holiday shows blue and loses its red text.
   */
  private String dayStyle(LocalDate day, StaffDtos.Cell cell, String holiday, boolean hasPending) {
    boolean inPeriod = from != null && !day.isBefore(from)
        && !day.isAfter(to == null ? from : to);
    boolean counted = inPeriod && takes(day);
    String fill = counted ? TAKEN_BG
        : inPeriod ? PERIOD_BG
        : cell != null && cell.leave() != null ? "#FCEBC8"
        : hasPending ? "#E6E0F8"
        : cell != null && "WORK".equals(cell.kind()) ? "#E3F1E6"
        : holiday != null ? "#F6D5D5"
        : day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY
            ? "#EEEEEE" : "white";
    return "-fx-background-color: " + fill +
        "; -fx-border-color: #C8CDD3; -fx-border-radius: 4; -fx-background-radius: 4" +
        "; -fx-text-alignment: center; -fx-font-size: 12px;" +
        // Fixed cell height.
        "-fx-min-height: 46px; -fx-pref-height: 46px;" +
        (counted ? "-fx-text-fill: white; -fx-font-weight: bold;"
            : holiday == null ? "" : "-fx-text-fill: #A61B1B;");
  }

  /**
   * False for every day until the count answer for the current pick arrives.
   */
  boolean takes(LocalDate day) {
    return count != null && count.countedDays() != null && count.countedDays().contains(day);
  }

  private boolean pendingOn(LocalDate day) {
    if (me == null) {
      return false;
    }
    for (StaffDtos.LeaveRequestResponse r : me.requests()) {
      // Request ranges are inclusive at both ends.
      if ("PENDING".equals(r.status()) && !day.isBefore(r.from()) && !day.isAfter(r.to())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Two-tap state machine. With from=7 July and no to, tapping 10 July sets to=10; tapping 12 July
   * next starts over with from=12 and to=null. A tap before from also starts over.
   */
  void pick(LocalDate day) {
    if (from == null || to != null || day.isBefore(from)) {
      from = day;
      to = null;
    } else {
      to = day;
    }
    count = null;
    // Each pick gets a new number; the stillWanted check drops count answers whose number is
    // stale.
    int ask = ++countAsked;
    drawCalendar();
    // Copies taken because the lambdas need effectively final values.
    LocalDate first = from;
    LocalDate last = to == null ? from : to;
    chosen.setText("От " + StaffUi.day(first) + " до " + StaffUi.day(last)
        + (to == null ? " (докоснете последния ден)" : ""));
    counted.setText(" ");
    call(() -> api.get("/api/staff/me/count?from=" + first + "&to=" + last,
        StaffDtos.LeaveCount.class), c -> {
      count = c;
      drawCalendar();
      counted.setText(countText(c, first, last));
    }, () -> ask == countAsked);
    updateSend();
  }

  /**
   * For 7–10 July, period is 4. Four unplanned days means the whole schedule is missing, while two
   * gives the "2 of the days" wording. A days value of 1 takes the singular noun.
   */
  static String countText(StaffDtos.LeaveCount c, LocalDate first, LocalDate last) {
    String days = c.countedDays() == null ? "" : daysText(c.countedDays());
    StringBuilder text = new StringBuilder()
        .append("Взима ").append(c.days()).append(c.days() == 1 ? " ден" : " дни")
        .append(" от отпуска").append(days.isEmpty() ? "" : ": " + days)
        .append(" - ").append(c.rule())
        .append(". Остатък преди него: ").append(c.availableBefore()).append(" дни.");
    int unplanned = c.unplannedDays() == null ? 0 : c.unplannedDays().size();
    if (unplanned > 0) {
      long period = ChronoUnit.DAYS.between(first, last) + 1;
      text.append(unplanned >= period
          ? " Графикът ви за тези дни още не е направен" : " За "
              + unplanned + " от дните още няма график")
          .append(" - броени са работните дни по календара; управителят ще ги провери.");
    }
    return text.toString();
  }

  /** "7, 8, 9 и 10 юли" - the named days, or "" for a long taking. */
  static String daysText(List<LocalDate> days) {
    // Returns empty for no days or more than NAMED_DAYS_MAX, so countText then leaves out the day
    // list.
    if (days.isEmpty() || days.size() > NAMED_DAYS_MAX) {
      return "";
    }
    List<String> parts = new ArrayList<>();
    for (int i = 0; i < days.size(); i++) {
      LocalDate d = days.get(i);
      // The month name follows only the last day of each same-month run: 30 July, 31 July, 1
      // August gives "30, 31 юли и 1 август".
      boolean monthEnd = i == days.size() - 1
          || !YearMonth.from(days.get(i + 1)).equals(YearMonth.from(d));
      parts.add(d.getDayOfMonth()
          + (monthEnd ? " " + d.getMonth().getDisplayName(TextStyle.FULL, BG) : ""));
    }
    if (parts.size() == 1) {
      return parts.get(0);
    }
    return String.join(", ", parts.subList(0, parts.size() - 1))
        + " и " + parts.get(parts.size() - 1);
  }

  private void updateSend() {
    send.setDisable(from == null || me == null || me.employeeId() == null);
  }

  /**
   * A pick with no second tap is sent as the single day from; a blank note is sent as null.
   */
  private void send() {
    if (from == null) {
      return;
    }
    StaffDtos.LeaveRequestCreate body = new StaffDtos.LeaveRequestCreate(
        kind.getValue(), from, to == null ? from : to,
        note.getText() == null || note.getText().isBlank() ? null : note.getText().trim());
    // Kept off while posting. On failure, call's error path runs updateSend to turn it back on; on
    // success from is cleared, so it stays off.
    send.setDisable(true);
    call(() -> api.post("/api/staff/requests", body, StaffDtos.LeaveRequestResponse.class), sent -> {
      from = null;
      to = null;
      count = null;
      // Invalidates any count request still running for the sent pick.
      countAsked++;
      note.clear();
      chosen.setText("Докоснете първия и последния ден от отпуска.");
      counted.setText(" ");
      say("Заявката е изпратена на управителя (Контрол и телефона): "
          + StaffUi.day(sent.from()) + " - " + StaffUi.day(sent.to())
          + ", " + sent.countedDays() + " дни."
          + (sent.warnings() == null || sent.warnings().isEmpty()
              ? "" : " " + String.join(" ", sent.warnings())), false);
      // Reload so the new request appears in the list and as pending on the calendar.
      load();
    });
  }

  private void drawRequests() {
    requests.getChildren().clear();
    if (me == null || me.requests().isEmpty()) {
      Label none = new Label("Още нямате заявки.");
      none.getStyleClass().add("text-muted");
      requests.getChildren().add(none);
      return;
    }
    // Shows at most the first six requests, in the order the server returned them.
    for (StaffDtos.LeaveRequestResponse r : me.requests().stream().limit(6).toList()) {
      Label line = new Label(StaffUi.day(r.from()) + " - " + StaffUi.day(r.to())
          + ", " + r.countedDays() + " дни · " + statusText(r));
      line.setWrapText(true);
      line.setStyle(switch (r.status()) {
        case "APPROVED" -> "-fx-text-fill: #1B7A45;";
        case "REJECTED" -> "-fx-text-fill: #A61B1B;";
        default -> "";
      });
      HBox entry = new HBox(6, line);
      entry.setAlignment(Pos.CENTER_LEFT);
      HBox.setHgrow(line, Priority.ALWAYS);
      // Only pending requests get a withdraw button; a successful withdraw reloads the dialog.
      if ("PENDING".equals(r.status())) {
        Button withdraw = new Button("Оттегли");
        withdraw.setMinWidth(Region.USE_PREF_SIZE);
        withdraw.setOnAction(e -> call(() -> api.post(
            "/api/staff/requests/" + r.id() + "/withdraw", null, StaffDtos.LeaveRequestResponse.class),
            done -> {
              say("Заявката е оттеглена.", false);
              load();
            }));
        entry.getChildren().add(withdraw);
      }
      requests.getChildren().add(entry);
    }
  }

  /** "чака управителя" / "одобрена от X" / "отказана: бележка". */
  static String statusText(StaffDtos.LeaveRequestResponse r) {
    return switch (r.status() == null ? "" : r.status()) {
      case "PENDING" -> "чака управителя";
      case "APPROVED" -> "одобрена" + (r.decidedBy() == null ? "" : " от " + r.decidedBy());
      case "REJECTED" -> "отказана" + (r.decisionNote() == null ? "" : ": " + r.decisionNote());
      case "WITHDRAWN" -> "оттеглена";
      default -> r.status();
    };
  }

  /**
   * Error text is red, success text green; the label keeps the last message until the next say.
   */
  private void say(String text, boolean error) {
    message.setText(text);
    message.setStyle(error ? "-fx-text-fill: #A61B1B;" : "-fx-text-fill: #1B7A45;");
  }

  private <T> void call(Supplier<T> work, Consumer<T> then) {
    // Always delivers: the answer is never treated as stale.
    call(work, then, () -> true);
  }

  /** Drops a slow answer when {@code stillWanted} has gone false meanwhile. */
  private <T> void call(Supplier<T> work, Consumer<T> then, BooleanSupplier stillWanted) {
    Thread thread = new Thread(() -> {
      try {
        // Runs off the JavaFX thread, so every UI change below goes through Platform.runLater.
        T result = work.get();
        Platform.runLater(() -> {
          if (stillWanted.getAsBoolean()) {
            then.accept(result);
          }
        });
      } catch (ApiException e) {
        // Shows the API's own message and refreshes send so a failed post can be retried.
        Platform.runLater(() -> {
          if (stillWanted.getAsBoolean()) {
            say(e.getMessage(), true);
            updateSend();
          }
        });
      } catch (RuntimeException e) {
        // Any other runtime failure is shown with its exception text behind a generic prefix.
        Platform.runLater(() -> {
          if (stillWanted.getAsBoolean()) {
            say("Неочаквана грешка: " + e, true);
            updateSend();
          }
        });
      }
    }, "leave-request");
    // Daemon, so a call still running does not keep the application alive after exit.
    thread.setDaemon(true);
    thread.start();
  }

  // ── test seams ──────────────────────────────────────────────────────────

  GridPane calendar() {
    return calendar;
  }

  Label counted() {
    return counted;
  }

  Label message() {
    return message;
  }

  Button sendButton() {
    return send;
  }

  /**
   * Builds an instance with no Dialog and no load; tests call build and load themselves, as show
   * does.
   */
  static LeaveRequestDialog forTest(ApiClient api) {
    return new LeaveRequestDialog(api);
  }
}
