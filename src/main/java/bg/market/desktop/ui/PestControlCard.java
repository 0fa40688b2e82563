package bg.market.desktop.ui;

import bg.market.desktop.dto.AiDtos;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Texts for a scanned pest-control (ДДД) protocol. Such a protocol is filed in Дневници БАБХ and is
 * not a delivery, so nothing is received into stock. The heading, queue line, report rows and
 * the delete notice are kept here as pure static functions.
 */
final class PestControlCard {

  /** The short tag the queue shows. */
  static final String TAG = "ДДД";

  /** Heading for a protocol filed the first time. */
  static final String HEADING = "Протокол - записан в Дневници БАБХ";

  /** Heading when the same protocol was scanned a second time. */
  static final String DUPLICATE_HEADING = "Протокол - вече записан в Дневници БАБХ (снимка втори път)";

  /** Title of a filed protocol. */
  static final String TITLE = "ДДД протокол - записан в Дневници БАБХ";

  /** Label of the button that opens Дневници БАБХ → ДДД. */
  static final String OPEN_BUTTON = "Отвори Дневници БАБХ → ДДД";

  /** State line for a filed protocol. */
  static final String STATE = "записан в Дневници БАБХ";

  /** State line for a repeated scan of a filed protocol. */
  static final String DUPLICATE_STATE = "вече в Дневници БАБХ (копие)";

  /** Why a filed protocol's recognition is not deleted here. */
  static final String DELETE_OFF = "Протоколът е записан в Дневници БАБХ / ДДД - разпознаването му не се изтрива оттук. "
      + "Ако е прочетен грешно, поправи или изтрий записа в Дневници БАБХ → ДДД.";

  private PestControlCard() {}

  /** True when the server reports this scan as an already filed copy. */
  static boolean duplicate(AiDtos.ScanResponse scan) {
    // Each link may be null; a missing filed part counts as a first filing, not as a copy.
    return scan != null && scan.filed() != null && scan.filed().duplicate();
  }

  /** The heading for a lap: {@link #DUPLICATE_HEADING} for the second face, {@link #HEADING} otherwise. */
  static String heading(AiDtos.ScanResponse scan) {
    return duplicate(scan) ? DUPLICATE_HEADING : HEADING;
  }

  /** The queue's state word for a lap: the copy names itself everywhere it appears. */
  static String state(AiDtos.ScanResponse scan) {
    return duplicate(scan) ? DUPLICATE_STATE : STATE;
  }

  /**
   * The queue entry for a protocol filed in the journal: the heading, then treatment, company and
   * date, then {@code scannedLine} (may be null) and that nothing is left to approve. Null when the
   * scan is not filed in the journal.
   */
  static String queueLine(AiDtos.ScanResponse scan, String scannedLine) {
    // Only scans filed in the journal get a line; every other scan returns null and needs a line
    // from elsewhere.
    if (scan == null || !scan.filedInJournal()) return null;
    AiDtos.PestControlProtocol p = scan.draft() == null ? null : scan.draft().pestControl();
    StringBuilder second = new StringBuilder();
    if (p != null) {
      if (p.treatmentType() != null && !p.treatmentType().isBlank()) second.append(p.treatmentType());
      if (p.contractorName() != null && !p.contractorName().isBlank()) {
        // The separator goes in only after a part already written, so a missing treatment type
        // never leaves a leading " · ".
        second.append(second.length() == 0 ? "" : " · ").append(p.contractorName());
      }
      if (p.date() != null) {
        second.append(second.length() == 0 ? "" : " · ").append(DAY.format(p.date()));
      }
    }
    // When the protocol gives no treatment, company or date, this fallback keeps the second line
    // from being empty.
    if (second.length() == 0) second.append("протокол за ДДД обработка");
    return TAG + " · " + heading(scan) + "\n" + second + "\n"
        + (scannedLine == null ? "" : scannedLine + " · ") + "нищо за одобряване";
  }

  /**
   * The waiting-documents count, with {@code parts} (may be null) in brackets, and on a second line
   * how many protocols were filed in Дневници БАБХ when there are any.
   */
  static String countLine(long waiting, List<String> parts, long filed) {
    // Zero or a negative count both read as "няма", and then the parts list is dropped even when
    // it is given.
    String count = waiting <= 0
        ? "Чакащи документи: няма"
        : "Чакащи документи: " + waiting
            + (parts == null || parts.isEmpty() ? "" : " (" + String.join(", ", parts) + ")");
    if (filed <= 0) return count;
    // Singular for exactly one and the other form for the rest, e.g. 1 gives "ДДД протокол" and 3
    // give "ДДД протокола".
    return count + "\n" + filed + (filed == 1
        ? " ДДД протокол в Дневници БАБХ"
        : " ДДД протокола в Дневници БАБХ");
  }

  /**
   * A separate copy of the dd.MM.yyyy pattern, so dates here read the same way as in the period
   * report dialog.
   */
  private static final java.time.format.DateTimeFormatter DAY =
      java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy");

  /** Label/value rows of what the protocol says; blank values are left out. */
  static List<String[]> rows(AiDtos.PestControlProtocol p) {
    List<String[]> rows = new ArrayList<>();
    if (p == null) return rows;
    row(rows, "Дата на обработката", p.date() == null ? null : DAY.format(p.date()));
    row(rows, "Вид обработка", p.treatmentType());
    row(rows, "Фирма",
        p.contractorName() == null ? null
            : p.contractorName() + (p.contractorEik() == null ? "" : " · ЕИК " + p.contractorEik()));
    row(rows, "Протокол №", p.protocolNumber());
    row(rows, "Обработени помещения", p.treatedAreas());
    row(rows, "Използвани препарати", p.preparations());
    row(rows, "Следваща обработка", p.nextVisitDate() == null ? null : DAY.format(p.nextVisitDate()));
    row(rows, "Бележки", p.notes());
    return rows;
  }

  /**
   * What to say after the protocol is filed: the server's {@code filed.sentence()} when it has one,
   * otherwise a fixed sentence saying nothing was received into stock.
   */
  static String sentence(AiDtos.ScanResponse scan) {
    String said = scan == null || scan.filed() == null ? null : scan.filed().sentence();
    // A blank server sentence counts as missing, so the fixed text is always something that says
    // no stock was received.
    return said != null && !said.isBlank()
        ? said
        : TITLE + ". Нищо не е заприходено - това не е доставка.";
  }

  private static void row(List<String[]> rows, String label, String value) {
    // Values are trimmed only when they are kept, so a value made of spaces never becomes an empty
    // row.
    if (value != null && !value.isBlank()) rows.add(new String[]{label, value.trim()});
  }
}
