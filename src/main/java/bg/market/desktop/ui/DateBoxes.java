package bg.market.desktop.ui;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.util.StringConverter;

/** Date boxes that understand how a Bulgarian operator types a date. */
public final class DateBoxes {

  static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

  private DateBoxes() {}

  /** A converter that shows дд.мм.гггг and reads what a till operator actually presses: `10102025`, `101025`,
      `10.10.2025` - digits alone when the separator was skipped. */
  public static StringConverter<LocalDate> lenient() {
    return new StringConverter<>() {
      @Override public String toString(LocalDate date) {
        return date == null ? "" : DAY.format(date);
      }
      @Override public LocalDate fromString(String text) {
        if (text == null || text.isBlank()) return null;
        // Every non-digit is removed first, so "10/10/2025" and "10-10-2025" both read as eight
        // digits.
        String digits = text.replaceAll("[^0-9]", "");
        try {
          if (digits.length() == 8) {
            return LocalDate.parse(digits, DateTimeFormatter.ofPattern("ddMMyyyy"));
          }
          if (digits.length() == 6) {
            // With yy, "101025" reads as 10.10.2025, because two-digit years fall in 2000-2099.
            return LocalDate.parse(digits, DateTimeFormatter.ofPattern("ddMMyy"));
          }
          // Any other digit count falls back to strict dd.MM.yyyy on the trimmed text, so
          // "1.10.2025" gives null.
          return LocalDate.parse(text.trim(), DAY);
        } catch (DateTimeParseException expected) {
          return null;   // an unreadable date reads as no date
        }
      }
    };
  }
}
