package bg.market.desktop.ui;

import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.ui.till.TillSideEffects;
import bg.market.desktop.ui.till.TillWindowFrame;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * The "Отчети по дати" prompt and its date handling. The fiscal memory report it asks for is printed
 * by the fiscal printer; the day is not closed.
 */
final class PeriodReportDialog {

  /** DD.MM.YYYY. */
  static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

  private static final String[] MONTHS =
      {"Януари", "Февруари", "Март", "Април", "Май", "Юни", "Юли", "Август",
       "Септември", "Октомври", "Ноември", "Декември"};

  static final int MONTHS_BACK = 24;

  private PeriodReportDialog() {}

  /** What the dialog asked for: the period itself, and whether the detailed report is printed. */
  record Choice(LocalDate from, LocalDate to, boolean detailed) {
    /** The line shown for what will be printed. */
    String describe() {
      String kind = detailed ? "подробен" : "кратък";
      return kind + " отчет на фискалната памет за " + from.format(DAY)
          + (from.equals(to) ? "" : " - " + to.format(DAY));
    }
  }

  /** The whole months offered as shortcuts, newest first. */
  static List<YearMonth> months(LocalDate today) {
    List<YearMonth> months = new ArrayList<>();
    YearMonth at = YearMonth.from(today);
    // Index 0 is the current month, so the list holds it plus the 23 before it, newest first;
    // minusMonths crosses year boundaries.
    for (int i = 0; i < MONTHS_BACK; i++) months.add(at.minusMonths(i));
    return months;
  }

  /** "Юни 2026" - month name and year. */
  static String monthName(YearMonth month) {
    // getMonthValue() is 1 for January, hence the offset into the zero-based array of names.
    return MONTHS[month.getMonthValue() - 1] + " " + month.getYear();
  }

  /** The dated report's entry: ask, then print through the fiscal printer. */
  static void print(TillSideEffects effects, Supplier<Window> owner, Runnable focusEntry,
                    BiConsumer<String, Consumer<FiscalPrinterService>> fiscal,
                    BiConsumer<String, Boolean> showStatus) {
    // When this effect is not allowed, nothing is asked, nothing is printed and focus is not
    // moved.
    if (!effects.allows(TillSideEffects.Effect.DIALOG, "period report")) return;
    Optional<Choice> choice = ask(owner.get(), LocalDate.now());
    // The dialog owns focus while it is open; put it back on the entry.
    focusEntry.run();
    choice.ifPresent(asked -> fiscal.accept("period report", printer -> {
      // The status is shown before the printer is asked, so the user sees that printing is under
      // way until the result arrives.
      showStatus.accept("Касовият апарат печата " + asked.describe() + "…", false);
      printer.printPeriodReport(asked.from(), asked.to(), asked.detailed(),
          result -> showStatus.accept(result.ok() ? result.message()
              : "Отчет по дати: " + result.message(), !result.ok()));
    }));
  }

  /**
   * The prompt itself. Two ways of naming the period - a whole month, or an exact pair of dates -
   * and a choice between the brief and the detailed report.
   *
   * <p>Empty means "do not print" - Отказ or a closed window.
   */
  static Optional<Choice> ask(Window owner, LocalDate today) {
    Dialog<ButtonType> dialog = new Dialog<>();
    if (owner != null) TillWindowFrame.own(dialog, owner, "period-report");
    dialog.setTitle("Отчети по дати");
    dialog.setHeaderText("Отчет на фискалната памет - касовият апарат го печата; денят не се затваря");
    ButtonType print = new ButtonType("Печатай", ButtonBar.ButtonData.OK_DONE);
    ButtonType cancel = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
    dialog.getDialogPane().getButtonTypes().addAll(print, cancel);

    // Prefilled with the current month.
    Choice start = month(YearMonth.from(today), today, false);
    DatePicker from = datePicker(start.from());
    DatePicker to = datePicker(start.to());

    ComboBox<YearMonth> month = new ComboBox<>(FXCollections.observableArrayList(months(today)));
    month.setCellFactory(list -> new MonthCell());
    month.setButtonCell(new MonthCell());
    month.setValue(YearMonth.from(today));
    month.setMaxWidth(Double.MAX_VALUE);
    month.setStyle("-fx-font-size: 15px;");
    month.valueProperty().addListener((obs, old, picked) -> {
      // Setting the picker values here does not touch the combo box, so editing a date afterwards
      // leaves the shown month unchanged.
      if (picked != null) { // a picked month fills both dates; they stay editable
        Choice whole = month(picked, today, false);
        from.setValue(whole.from());
        to.setValue(whole.to());
      }
    });

    ToggleGroup kind = new ToggleGroup();
    RadioButton brief = new RadioButton("Кратък - сумите за периода");
    RadioButton detailed = new RadioButton("Подробен - всеки Z отчет в периода");
    brief.setToggleGroup(kind);
    detailed.setToggleGroup(kind);
    brief.setSelected(true);
    brief.setStyle("-fx-font-size: 14px;");
    detailed.setStyle("-fx-font-size: 14px;");

    GridPane form = new GridPane();
    form.setHgap(10);
    form.setVgap(8);
    form.addRow(0, label("За месец"), month);
    form.addRow(1, label("От дата"), from);
    form.addRow(2, label("До дата"), to);
    Label problem = new Label();
    problem.setStyle("-fx-text-fill: #9B1C1C; -fx-font-weight: bold;");
    problem.setWrapText(true);
    VBox content = new VBox(10, form, new HBox(16, brief, detailed), problem);
    content.setPadding(new Insets(4, 0, 0, 0));
    dialog.getDialogPane().setContent(content);

    // The dates are validated only when Печатай is pressed; a bad period keeps the dialog open.
    Button printButton = (Button) dialog.getDialogPane().lookupButton(print);
    // An event filter runs before the dialog's own button handler, so consuming the event here
    // keeps the dialog open with the message shown instead of closing it with an unchecked period.
    printButton.addEventFilter(ActionEvent.ACTION, e -> {
      // Text typed into a picker's editor becomes its value only on commit, so pressing Печатай
      // right after typing would otherwise check and print the previous date.
      commit(from);
      commit(to);
      String wrong = problem(from.getValue(), to.getValue(), today);
      if (wrong != null) {
        problem.setText(wrong);
        e.consume();
      }
    });

    // Deferred until the dialog is showing, because a control cannot take focus before its window
    // is on screen.
    Platform.runLater(month::requestFocus);
    // Closing the window without a button gives an empty or cancel result, and both are filtered
    // out, so only Печатай yields a Choice.
    return dialog.showAndWait()
        .filter(print::equals)
        .map(b -> new Choice(from.getValue(), to.getValue(), detailed.isSelected()));
  }

  /** A date picker that shows and reads DD.MM.YYYY. */
  static DatePicker datePicker(LocalDate value) {
    DatePicker picker = new DatePicker(value);
    picker.setConverter(new StringConverter<>() {
      @Override public String toString(LocalDate date) { return date == null ? "" : date.format(DAY); }
      @Override public LocalDate fromString(String text) { return parse(text); }
    });
    picker.setStyle("-fx-font-size: 15px;");
    picker.setPrefWidth(200);
    return picker;
  }

  /** DD.MM.YYYY (also with a two-digit year), or null when it is not a date. */
  static LocalDate parse(String text) {
    if (text == null || text.isBlank()) return null;
    // The four-digit pattern goes first so that "05.06.2026" is not read through the two-digit
    // one; "5.6.26" matches only the second and resolves into the 2000-2099 base of the yy
    // pattern.
    for (String pattern : List.of("d.M.yyyy", "d.M.yy")) {
      try { return LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern(pattern)); }
      catch (DateTimeParseException ignored) { /* try the next shape */ }
    }
    return null;
  }

  /** Reads a half-typed date back into the picker, or leaves its value alone. */
  static void commit(DatePicker picker) {
    // Unparseable or blank text leaves the last good value in place rather than clearing it, so a
    // typo never empties a date that was already chosen.
    LocalDate typed = parse(picker.getEditor().getText());
    if (typed != null) picker.setValue(typed);
  }

  /** null when the period can be printed, otherwise the one line that says why it cannot. */
  static String problem(LocalDate from, LocalDate to, LocalDate today) {
    if (from == null || to == null) return "Избери началната и крайната дата.";
    // A single-day period (from equal to to) is allowed, and describe() then names just that one
    // date.
    if (from.isAfter(to)) return "Началната дата е след крайната.";
    // Only the end date is compared with today; a start that is not after the end cannot be in the
    // future either.
    if (to.isAfter(today)) return "Крайната дата е в бъдещето.";
    return null;
  }

  /** The whole month, clipped to today. */
  static Choice month(YearMonth month, LocalDate today, boolean detailed) {
    LocalDate last = month.atEndOfMonth();
    // The end is clipped so the prefilled current month never fails the check against future
    // dates; on 14.06.2026 June gives 01.06.2026 - 14.06.2026.
    return new Choice(month.atDay(1), last.isAfter(today) ? today : last, detailed);
  }

  private static Node label(String text) {
    Label label = new Label(text);
    label.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
    return label;
  }

  private static final class MonthCell extends ListCell<YearMonth> {
    @Override protected void updateItem(YearMonth item, boolean empty) {
      super.updateItem(item, empty);
      // Cells are reused, so an empty or null cell must clear its text or it would keep the name
      // of a previous month.
      setText(empty || item == null ? null : monthName(item));
    }
  }
}
