/*
 * Lets the operator pick a day and write or change that day's note for the current location, and
 * lists the notes from 28 days before to 28 days after today. load fetches that window in the
 * background and passes it to show, which keeps it in notes, rebuilds the list and refills the
 * text box for the picked day. Picking another day refills the text from the kept notes without
 * asking the server. save sends the picked day and text, then calls load so the list and the box
 * match the server. A failed load disables the card until a later show re-enables it.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ForecastDtos;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** A card for reading and writing the notes of a day. */
final class DayNoteCard extends VBox {

  /** How many days before and after today are listed below. */
  static final int LISTED_DAYS = 28;

  static final String PROMPT = "напр. панаир в центъра, мач, ремонт на улицата, затворен съсед, болен служител";

  private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

  private final OrdersApi api;
  private final StatusBanner banner;
  private final Supplier<LocalDate> today;
  private final Supplier<UUID> location;
  private final DatePicker day = new DatePicker();
  private final TextArea text = new TextArea();
  private final Button save = new Button("Запази бележката");
  private final VBox recent = new VBox(4);

  /**
   * The last list read. It starts empty, so the text box is blank until the first successful load.
   */
  private List<ForecastDtos.DayNote> notes = List.of();

  /**
   * today and location are suppliers, read again at every load and save, so a change of date or
   * location is picked up by the next call.
   */
  DayNoteCard(OrdersApi api, StatusBanner banner,
              Supplier<LocalDate> today, Supplier<UUID> location) {
    super(6);
    this.api = api;
    this.banner = banner;
    this.today = today;
    this.location = location;

    Label title = new Label("Бележка за деня");
    title.getStyleClass().add("title-4");
    Label what = new Label("Какво се е случило в деня, което продажбите не казват. Заявките "
        + "не се променят от нея - AI я чете, когато търси причината за ден извън обичайното, "
        + "и тя стои до дните в „Разбор по дни“.");
    what.setWrapText(true);
    what.setMinHeight(Region.USE_PREF_SIZE);
    what.getStyleClass().add("text-muted");

    // Accepts dates typed without separators, and reads an unreadable entry as no date.
    day.setConverter(DateBoxes.lenient());
    day.setPromptText("дд.мм.гггг");
    day.setPrefWidth(140);
    // The picker starts on today.
    day.setValue(today.get());
    // The box shows the saved note of the day asked about, not the previous day's.
    day.valueProperty().addListener((observable, oldValue, newValue) -> showNoteOf(newValue));
    text.setPromptText(PROMPT);
    text.setPrefRowCount(2);
    text.setWrapText(true);
    save.getStyleClass().add("accent");
    save.setOnAction(event -> save());
    HBox row = new HBox(8, new Label("Ден:"), day, save);
    row.setAlignment(Pos.CENTER_LEFT);

    getChildren().setAll(title, what, row, text, recent);
    getStyleClass().add("card");
  }

  /** Puts the picker on {@code picked}; null leaves it as it is. */
  void pick(LocalDate picked) {
    // Setting the value fires the listener above, which fills the text box with that day's kept
    // note.
    if (picked != null) day.setValue(picked);
  }

  /** Reads the notes around today from the server. */
  void load() {
    // The window is fixed from today's date at the moment of the call and spans LISTED_DAYS on
    // either side.
    LocalDate to = today.get();
    Background.run(
        () -> api.dayNotes(to.minusDays(LISTED_DAYS), to.plusDays(LISTED_DAYS), location.get()),
        this::show,
        // A server without day notes: say so plainly and disable the card.
        error -> {
          setDisable(true);
          recent.getChildren().setAll(
              muted("Сървърът на касата още няма бележки за деня."));
        });
  }

  /**
   * A null list is treated as no notes, so the list shows the empty message.
   */
  void show(List<ForecastDtos.DayNote> read) {
    setDisable(false);   // re-enabled after an earlier failed load
    notes = read == null ? List.of() : read;
    recent.getChildren().clear();
    for (ForecastDtos.DayNote note : notes) recent.getChildren().add(muted(listed(note)));
    if (notes.isEmpty()) {
      recent.getChildren().add(muted("Няма бележки за последните седмици."));
    }
    showNoteOf(day.getValue());   // refresh the text for the day on screen
  }

  /**
   * Short weekday, date, text, then the writer in parentheses only when a non-blank name is
   * present, e.g. "<short day> 10.10.2025: мач (Мария)".
   */
  static String listed(ForecastDtos.DayNote note) {
    return OrdersText.shortDay(note.day().getDayOfWeek()) + " " + DAY.format(note.day())
        + ": " + note.text()
        + (note.writtenBy() == null || note.writtenBy().isBlank()
        ? "" : " (" + note.writtenBy() + ")");
  }

  /**
   * If the list has two notes for the picked day, the later one wins. A day without a note clears
   * the box instead of keeping the previous day's text.
   */
  private void showNoteOf(LocalDate picked) {
    String saved = null;
    for (ForecastDtos.DayNote note : notes) {
      if (note.day().equals(picked)) saved = note.text();
    }
    text.setText(saved == null ? "" : saved);
  }

  /**
   * With no picked day, nothing is sent and the banner asks for one.
   */
  private void save() {
    LocalDate picked = day.getValue();
    if (picked == null) {
      banner.error("Избери деня на бележката.");
      return;
    }
    String typed = text.getText();
    // Kept disabled until the request ends either way, so a second click cannot send the same note
    // twice.
    save.setDisable(true);
    Background.run(
        () -> api.saveDayNote(picked, typed, location.get()),
        saved -> {
          save.setDisable(false);
          // A null result is reported as a deleted note, any other result as a saved one.
          banner.ok(saved == null
              ? "Бележката за " + DAY.format(picked) + " е изтрита."
              : "Бележката за " + DAY.format(picked) + " е записана.");
          // Reloads so the list and the text box show what the server now holds.
          load();
        },
        error -> {
          save.setDisable(false);
          banner.error("Бележката не се записа: " + error);
        });
  }

  TextArea text() {
    return text;
  }

  DatePicker day() {
    return day;
  }

  /**
   * Wrapping and a minimum height equal to the preferred size let a long note wrap onto more lines
   * rather than being cut off.
   */
  private static Label muted(String words) {
    Label label = new Label(words);
    label.setWrapText(true);
    label.setMinHeight(Region.USE_PREF_SIZE);
    label.getStyleClass().add("text-muted");
    return label;
  }
}
