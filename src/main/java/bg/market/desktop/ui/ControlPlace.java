package bg.market.desktop.ui;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

/** Which object a control screen covers, and how its texts say so. */
final class ControlPlace {

  /** The one chain-wide explainer, on the toggle of every chain-scoped control screen. */
  static final String TOOLTIP =
      "Контрол по обект: дневникът от касите, операторите и сигналите от касите и от склада. "
          + "Входовете, цените, внесените и изведените суми, резервните сметки и дневниците БАБХ "
          + "са на цялата верига. Оператор на каси в два обекта се показва и в двата - това са цифрите на всеки обект, не дублиране.";

  private ControlPlace() {}

  /** The asked object, if every row belongs to it; otherwise null. */
  static UUID applied(UUID asked, Collection<UUID> rowPlaces) {
    // With no asked object, no object is applied.
    if (asked == null) return null;
    // An empty collection returns the asked object. A single null or different place returns null.
    for (UUID place : rowPlaces) {
      if (!asked.equals(place)) return null;
    }
    return asked;
  }

  /** The asked object, if both places are it; otherwise null. */
  static UUID both(UUID asked, UUID one, UUID other) {
    // A null one or other never matches, so the result is null.
    return asked != null && asked.equals(one) && asked.equals(other) ? asked : null;
  }

  /** Prefixes the text with the place's name when the whole chain is shown. */
  static String text(String text, UUID place, boolean wholeChain, Function<UUID, String> nameOf) {
    // The prefix is added only when the whole chain is shown. A blank or missing name leaves the
    // text as it is.
    if (wholeChain && place != null) {
      String name = nameOf.apply(place);
      return name != null && !name.isBlank() ? name + ": " + text : text;
    }
    return text;
  }

  /** The sentence shown when the server reads the whole chain instead of the asked object. */
  static String ignored(String askedName) {
    // A null name prints as empty quotes, never as "null".
    return "Цялата верига, не само „"
        + Objects.requireNonNullElse(askedName, "")
        + "“: сървърът е от по-стара версия и не разделя Контрол по обект.";
  }
}
