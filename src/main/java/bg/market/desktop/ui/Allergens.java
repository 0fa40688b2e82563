package bg.market.desktop.ui;

import bg.market.desktop.KeptValues;
import bg.market.desktop.haccp.HaccpCodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Кодове на алергени: разпознаване в текста на състава и текст за показване.
 */
final class Allergens {
  private Allergens() {}

  private static final Map<String, Pattern> WORDS = new LinkedHashMap<>();
  static {
    words("GLUTEN", "пшени", "ръж", "ечемик", "овес", "овесен", "овесени", "спелта",
          "лимец", "камут", "глутен", "wheat", "gluten", "barley", "rye", "oat");
    words("CRUSTACEANS", "ракообразн", "скарид", "омар", "лангуст", "раци", "рак ", "shrimp", "crustacean");
    words("EGGS", "яйц", "яйчен", "яйчн", "egg");
    words("FISH", "риба", "рибн", "рибе", "сьомг", "скумри", "сардин", "хамси", "аншоа", "треск", "fish");
    words("PEANUTS", "фъстъ", "peanut");
    words("SOY", "соя", "соев", "соеви", "soy", "soja");
    words("MILK", "мляко", "млечн", "мляч", "сметан", "сирене", "кашкавал", "суроватк", "лактоз", "казеин",
          "краве масло", "масло от краве", "milk", "lactose", "whey", "cream");
    words("NUTS", "ядк", "бадем", "лешни", "орех", "кашу", "пекан", "макадами", "шамфъстък", "шам фъстък", "nuts", "almond", "hazelnut", "walnut", "cashew", "pistachio");
    words("CELERY", "целин", "celery");
    words("MUSTARD", "синап", "горчиц", "mustard");
    words("SESAME", "сусам", "тахан", "sesame");
    words("SULPHITES", "сулфит", "серен диоксид", "е220", "е221", "е222", "е223", "е224", "е226", "е227", "е228", "e220", "e221", "e222", "e223", "e224", "e226", "e227", "e228", "sulphite", "sulfite");
    words("LUPIN", "лупин", "lupin");
    words("MOLLUSCS", "мекотел", "миди", "мида", "калмар", "октопод", "сепия", "охлюв", "стрид", "mollusc");
  }

  /**
   * Думите се търсят в началото на дума; завършилите с интервал
   * трябва и да свършват там.
   */
  private static void words(String code, String... starts) {
    List<String> parts = new ArrayList<>();
    // A start ending in a space must not be followed by a letter. So "рак " matches "рак" and
    // "рак," but not "ракия". Other starts are prefixes, so "яйц" also matches "яйца".
    for (String s : starts) parts.add(Pattern.quote(s.trim()) + (s.endsWith(" ") ? "(?![\\p{L}])" : ""));
    WORDS.put(code, Pattern.compile(
        "(?iu)(?<![\\p{L}\\p{Nd}])(?:" + String.join("|", parts) + ")"));
  }

  /** Кои алергени се споменават в текста на състава. */
  static Set<String> detect(String composition) {
    Set<String> found = new LinkedHashSet<>();
    // Null or blank text finds nothing and returns an empty set.
    if (composition == null || composition.isBlank()) return found;
    String text = composition.toLowerCase(Locale.ROOT) + " ";
    // Walking ALLERGENS keeps the result in its fixed order. A code with no pattern is never
    // reported.
    for (String code : HaccpCodes.ALLERGENS.keySet()) {
      Pattern p = WORDS.get(code);
      if (p != null && p.matcher(text).find()) found.add(code);
    }
    return found;
  }

  /** Кратките имена на познатите кодове, със запетаи. */
  static String shortText(String csv) {
    List<String> names = new ArrayList<>();
    for (String code : parse(csv)) {
      names.add(HaccpCodes.ALLERGENS_SHORT.getOrDefault(code, code));
    }
    return String.join(", ", names);
  }

  /** Познатите кодове от списъка, в реда на HaccpCodes.ALLERGENS. */
  static Set<String> parse(String csv) {
    Set<String> out = new LinkedHashSet<>();
    if (csv == null) return out;
    Set<String> given = new LinkedHashSet<>();
    // The separators can be commas, semicolons or whitespace, mixed. For example, "milk;
    // gluten,milk" gives GLUTEN, MILK in ALLERGENS order. Duplicates collapse and unknown codes
    // are dropped.
    for (String part : csv.split("[,;\\s]+")) {
      if (!part.isBlank()) given.add(part.trim().toUpperCase(Locale.ROOT));
    }
    for (String code : HaccpCodes.ALLERGENS.keySet()) {
      if (given.contains(code)) out.add(code);
    }
    return out;
  }

  /** Кодовете за запис: отметнатите заедно с пазените непознати от stored. */
  static String kept(String stored, Collection<String> ticked) {
    String codes = KeptValues.codes(stored, String.join(",", ticked), HaccpCodes.ALLERGENS.keySet());
    // A null result from KeptValues becomes "", so getCodes() never returns null.
    return codes == null ? "" : codes;
  }

  /** Кодовете от списъка, които тази версия не познава. */
  static List<String> unknown(String csv) {
    return KeptValues.unknown(csv, HaccpCodes.ALLERGENS.keySet());
  }

  /** Съобщение, ако кодовете надхвърлят MAX_CHARS знака, иначе null. */
  static String tooLong(String codes) {
    // Null counts as fitting. A 201-character value gets the message; 200 characters passes.
    return codes != null && codes.length() > MAX_CHARS
        ? "Алергените не се побират в " + MAX_CHARS + " знака заедно с пазените от по-нова версия - махни отметка."
        : null;
  }

  /** Най-много знаци за записаните кодове. */
  static final int MAX_CHARS = 200;

  /** Текст за показване: кратките имена, после пазените непознати кодове. */
  static String shownText(String codes) {
    String known = shortText(codes);
    List<String> kept = unknown(codes);
    if (kept.isEmpty()) return known;
    // Known short names come first, then "; " and the kept unknown codes. With no known names,
    // only the unknown part is shown.
    return (known.isEmpty() ? "" : known + "; ")
        + "от по-нова версия (" + (kept.size() == 1 ? "пази се" : "пазят се")
        + "): " + String.join(", ", kept);
  }

  /** Ред за менюто с непознатите кодове; празен, ако няма такива. */
  static String keptNote(List<String> newer) {
    // Null is accepted here; keptTip expects a non-null list.
    if (newer == null || newer.isEmpty()) return "";
    return "От по-нова версия на програмата: " + String.join(", ", newer)
        + (newer.size() == 1 ? " - пази се, както е" : " - пазят се, както са");
  }

  /** Допълнение към подсказката за непознатите кодове. */
  static String keptTip(List<String> newer) {
    return newer.size() == 1
        ? "Алергенът от по-нова версия на програмата няма отметка тук - пази се, както е."
        : "Алергените от по-нова версия на програмата нямат отметка тук - пазят се, както са.";
  }
}
