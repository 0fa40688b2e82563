package bg.market.desktop.ui;

import bg.market.desktop.dto.ForecastDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Bulgarian renderings of the forecast screen's words and numbers: demand
 * classes, model names, confidence, effects, weekday lines and banners.
 */
final class ForecastText {

  static final String NONE = "—";
  /** Shown beside the model name whenever the same-day profile is in force. */
  static final String SAME_DAY_SUFFIX =
      " + по същия ден от седмицата";

  private ForecastText() {}

  /** Min / max pair ("2 / 8"); a missing side shows as a dash. */
  static String pair(BigDecimal min, BigDecimal max) {
    if (min == null && max == null) return NONE;
    return (min == null ? NONE : OrdersText.qty(min))
        + " / " + (max == null ? NONE : OrdersText.qty(max));
  }

  /** A number with one tenth, dropping a zero decimal ("1" not "1,0"). */
  static String number(double value) {
    BigDecimal scaled =
        BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros();
    // stripTrailingZeros turns whole tens such as 10,0 into 1E+1 (negative scale); rescaling to 0
    // makes toPlainString print "10", not "1E+1".
    if (scaled.scale() < 0) scaled = scaled.setScale(0);
    String text = scaled.toPlainString().replace('.', ',');
    // A small negative such as -0.04 rounds to a signed zero that prints as "-0"; it is shown as
    // "0" so no minus appears on a value that rounds away.
    return text.equals("-0") ? "0" : text;
  }

  /** A multiplier as plain {@code ×0,88}. */
  static String factor(double value) {
    return "×" + number(value);
  }

  /**
   * The multiplier note for the days ahead. The label's "×" marks count the
   * named factors: none gives the plain factor (or nothing at ×1), a single
   * one on a rule already says it, more give the overall factor in brackets.
   */
  static String aheadFactor(String kind, String label, double factor) {
    String text = label == null ? "" : label;
    // Counts the "×" marks in the label, so a label "a ×1,1 · b ×0,9" gives parts = 2 and the note
    // becomes " (общо ×0,99)".
    int parts = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '×') parts++;
    }
    // Without named factors the plain multiplier stands alone, but an exact ×1 adds nothing and
    // gives an empty note.
    if (parts == 0) return factor == 1 ? "" : " " + factor(factor);
    // A single named factor on a rule is the rule's own factor, which the label already shows, so
    // repeating it would say the same number twice.
    if (parts == 1 && "RULE".equals(kind)) return "";
    return " (общо " + factor(factor) + ")";
  }

  /** A factor with two places and no trailing zeros ("0,9" not "0,90"). */
  static String number2(double value) {
    BigDecimal scaled =
        BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
    // As in number: after stripping, 100,00 has a negative scale, and setScale(0) keeps it from
    // printing as "1E+2".
    if (scaled.scale() < 0) scaled = scaled.setScale(0);
    String text = scaled.toPlainString().replace('.', ',');
    // -0.004 rounds to "-0" at two places; that is shown as plain "0".
    return text.equals("-0") ? "0" : text;
  }

  /** The engine's own state text, or "not computed" when it has none. */
  static String state(ForecastDtos.AutoMinRow row) {
    return row.stateText() == null || row.stateText().isBlank()
        ? "Не е изчислен"
        : row.stateText();
  }

  /** The demand classes, named for what they mean in ordering. */
  static String demandClass(String demandClass) {
    return switch (demandClass == null ? "" : demandClass) {
      case "SMOOTH" -> "почти всеки ден, равномерно";
      case "ERRATIC" -> "почти всеки ден, неравномерно";
      case "INTERMITTENT" -> "рядко, по сходни количества";
      case "LUMPY" -> "рядко и на пресекулки";
      default -> "няма продажби";
    };
  }

  /** The forecasting model in plain words. */
  static String model(String model) {
    return switch (model == null ? "" : model) {
      case "SBA" -> "Кростън/SBA (за рядко продавани)";
      case "TSB" -> "TSB (рядко продаван, който затихва)";
      default -> "средно, последните дни с по-голяма тежест";
    };
  }

  static String model(String model, ForecastDtos.SameDayProfile sameDay) {
    return model(model) + (inForceAnywhere(sameDay) ? SAME_DAY_SUFFIX : "");
  }

  static boolean inForceAnywhere(ForecastDtos.SameDayProfile sameDay) {
    if (sameDay == null || sameDay.weekdays() == null) return false;
    for (ForecastDtos.SameDayWeekday day : sameDay.weekdays()) {
      if (day != null && day.inForce()) return true;
    }
    return false;
  }

  /**
   * The demand rhythm in plain numbers: how often a day carries a sale, and
   * how big that sale is. Empty when ADI is below 1,32 (essentially every day
   * sells) or there is no sale size.
   */
  static String howOften(ForecastDtos.Basic basic, String unit) {
    // An ADI below 1,32 counts as selling nearly every day, so no "once in N days" line is given.
    // A zero or negative mean size would give a meaningless quantity, so that case is dropped as
    // well.
    if (basic == null
        || basic.adi() < 1.32
        || basic.meanSize() <= 0) {
      return "";
    }
    return "веднъж на " + number(basic.adi()) + " дни по " + number(basic.meanSize())
        + " " + unit(unit);
  }

  /** How the article sells and how it is computed, in one sentence. */
  static String sells(ForecastDtos.Basic basic, String unit) {
    return sells(basic, unit, null);
  }

  /** As {@link #sells(ForecastDtos.Basic, String)}, naming the same-day profile when it is in force. */
  static String sells(
      ForecastDtos.Basic basic, String unit, ForecastDtos.SameDayProfile sameDay) {
    String often = howOften(basic, unit);
    String text =
        "Как се продава: "
            + demandClass(basic == null ? null : basic.demandClass())
            + (often.isEmpty() ? "" : " - " + often);
    // Adds a full stop only if the demand text does not already end with one, so the sentence
    // never gets a double full stop.
    return text
        + (text.endsWith(".") ? "" : ".")
        + " Изчислява се: "
        + model(basic == null ? null : basic.model(), sameDay)
        + ".";
  }

  static final String[] WEEKDAY_BARE =
      {"понеделници", "вторници", "среди", "четвъртъци", "петъци", "съботи", "недели"};
  static final String[] WEEKDAY_COUNTED =
      {
        "понеделника",
        "вторника",
        "среди",
        "четвъртъка",
        "петъка",
        "съботи",
        "недели",
      };
  static final String[] WEEKDAY_ONE =
      {"понеделник", "вторник", "сряда", "четвъртък", "петък", "събота", "неделя"};
  /** How many analog dates a same-day line names. */
  static final int SAME_DAY_SAID_DATES = 4;
  static final String FOLLOW = "по групата / общото";
  static final String ON = "включен";
  static final String OFF = "изключен";
  static final String HONESTY_NOTE =
      "Оценките са без поправките от разборите; поправките се оценяват отделно (по-горе).";
  static final String AI_GUESS = "предположение на AI";
  static final double SWITCH_MARGIN = 0.1;
  static final String WEATHER_NOTE =
      "Спрямо нормалното за деня време тук. Прогнозата се взема за толкова, колкото се е"
          + " сбъдвала: за ден напред почти изцяло, за седмица - малко, след 10 дни - не;"
          + " несигурната прогноза добавя малко запас.";

  /**
   * One weekday's line: closed, the model's number when too few same
   * weekdays exist, or the analog dates and sales behind the figure.
   */
  static String sameDayLine(ForecastDtos.SameDayWeekday day, boolean closed) {
    // Clamps the weekday to 0..6 so an out-of-range value from the engine still indexes the three
    // weekday arrays without an exception.
    int w = Math.max(0, Math.min(6, day.weekday()));
    String name = weekday(w) + ": ";
    if (closed) return name + "затворено";
    List<ForecastDtos.SameDayAnalog> analogs =
        day.analogs() == null ? List.of() : day.analogs();
    // Not in force means the model's number is used; the wording depends on how many same weekdays
    // there are, because the Bulgarian noun changes form for one, for two, and for a bare plural.
    if (!day.inForce()) {
      if (analogs.isEmpty())
        return name + "няма " + WEEKDAY_BARE[w]
            + " - по модела " + number(day.modelNumber());
      if (analogs.size() == 1)
        return name + "само 1 " + WEEKDAY_ONE[w]
            + " - по модела " + number(day.modelNumber());
      if (analogs.size() == 2)
        return name + "само 2 " + WEEKDAY_COUNTED[w]
            + " - по модела " + number(day.modelNumber());
      return name + "по модела " + number(day.modelNumber())
          + " (" + analogs.size() + " " + WEEKDAY_COUNTED[w] + ")";
    }
    // Names at most SAME_DAY_SAID_DATES analogs; with 6 analogs only the first 4 are named.
    int said = Math.min(SAME_DAY_SAID_DATES, analogs.size());
    java.util.List<String> dates = new java.util.ArrayList<>();
    java.util.List<String> values = new java.util.ArrayList<>();
    // Walks the named analogs from the last to the first, so with analogs [a, b, c, d] the line
    // reads d, c, b, a. Dates and values are filled in the same loop and stay in step by position.
    for (int k = said - 1; k >= 0; k--) {
      ForecastDtos.SameDayAnalog analog = analogs.get(k);
      // SHORT_DATE is declared further down, but as a static field it is set when the class loads,
      // before any call reaches this line.
      dates.add(SHORT_DATE.format(analog.day()));
      // "taken" appears only when the engine used a value other than what was sold, for example a
      // day that ran out of stock.
      values.add(number(analog.sold())
          + (analog.taken() == null
              ? ""
              : " (взет като " + number(analog.taken().doubleValue()) + ")"));
    }
    String text =
        name
            + "по "
            + String.join(", ", dates)
            + " ("
            + String.join(", ", values)
            + ") → "
            + number(day.number())
            + " (модел "
            + number(day.modelNumber())
            + "; слаб "
            + number(day.low())
            + " - силен "
            + number(day.high())
            + ")";
    // The expected weather, when there is one.
    return day.weather() == null || day.weather().isBlank()
        ? text
        : text + " · очаква се " + day.weather();
  }

  private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("dd.MM");

  static String unit(String unit) {
    return unit == null || unit.isBlank() ? "бр." : unit;
  }

  /** Plain Bulgarian confidence — the API's code never reaches the screen. */
  static String confidence(String confidence) {
    // Case-folds with Locale.ROOT so a locale-specific upper-casing rule cannot change the code
    // before the match. Any unknown or missing value reads as low.
    return switch (confidence == null ? "" : confidence.toUpperCase(Locale.ROOT)) {
      case "HIGH" -> "висока";
      case "MEDIUM" -> "средна";
      default -> "ниска";
    };
  }

  /** Plain Bulgarian lines describing the series' defects. */
  static List<String> dataNotes(ForecastDtos.Basic basic, String unit) {
    List<String> notes = new ArrayList<>();
    if (basic == null) return notes;
    if (basic.censoredDays() > 0) {
      notes.add(
          basic.censoredDays()
              + (basic.censoredDays() == 1 ? " ден" : " дни")
              + " без наличност - не са броени като нулеви"
              + (basic.missed() > 0.05
                  ? " (по модела щяха да се продадат ~"
                      + number(basic.missed())
                      + " "
                      + unit(unit)
                      + ")"
                  : "")
              + ".");
    }
    if (basic.partialDays() > 0) {
      notes.add(
          basic.partialDays()
              + (basic.partialDays() == 1 ? " ден свършил" : " дни свършвал")
              + " през деня - допълнен"
              + (basic.partialDays() == 1 ? "" : "и")
              + " до цял ден.");
    }
    if (basic.negativeDays() > 0) {
      notes.add(
          basic.negativeDays()
              + (basic.negativeDays() == 1 ? " ден" : " дни")
              + " с продажби при нулева или отрицателна наличност - провери наличността.");
    }
    return notes;
  }

  static String weekday(int index) { // 0 = Mon..6 = Sun
    // DayOfWeek numbers Monday as 1, so index 0..6 maps to Mon..Sun. An index outside that range
    // throws here.
    return OrdersText.shortDay(java.time.DayOfWeek.of(index + 1));
  }

  static String scope(String scope) {
    return switch (scope == null ? "" : scope) {
      case "ARTICLE" -> "за артикула";
      case "GROUP" -> "за групата";
      case "ALL" -> "за всички";
      default -> "не е включен";
    };
  }

  /** The current auto-minimum setting and its scope. */
  static String switchLine(ForecastDtos.AutoMinRow row) {
    // A missing scope, or the scope NONE, is treated as "not switched on" whatever switchOn holds.
    if (row == null || row.switchScope() == null || "NONE".equals(row.switchScope())) {
      return "Авто минимум: не е включен.";
    }
    return "Авто минимум: "
        + (row.switchOn() ? "включен " : "изключен ")
        + scope(row.switchScope())
        + ".";
  }

  /**
   * The banner after an auto-minimum choice is saved. A negative
   * {@code takenOutOfForce} means the stock was not written now and the
   * change waits for the next computation.
   */
  static String switchSaved(String what, Boolean choice, Integer takenOutOfForce) {
    // Only a negative count means the write is pending. A null count or a count of zero or more
    // counts as applied now.
    boolean pending = takenOutOfForce != null && takenOutOfForce < 0;
    // A null choice means the item has no choice of its own. Switching off then applies now or
    // later, while switching on always waits for the next computation.
    if (choice == null) {
      // No own choice: the group / overall choice applies.
      return "Изборът "
          + what
          + " е записан - важи изборът за групата / общото: изключен - "
          + (pending ? "при следващото изчисляване (складът не се записа)" : "от сега")
          + ", включен - от следващото изчисляване.";
    }
    if (choice) {
      return "Автоматичният минимум е включен "
          + what
          + " - влиза в сила при следващото изчисляване за артикулите с 8 седмици данни.";
    }
    return pending
        ? "Автоматичният минимум е изключен "
            + what
            + " - влиза в сила при следващото изчисляване (складът не се записа)."
        : "Автоматичният минимум е изключен "
            + what
            + " - ръчните минимуми важат от сега.";
  }

  static String switchSaved(String what, Boolean choice) {
    return switchSaved(what, choice, null);
  }

  static String kind(String kind) {
    return switch (kind == null ? "" : kind) {
      case "HOLIDAY" -> "Празник / почивен";
      case "PRE_HOLIDAY" -> "Предпразничен";
      case "RULE" -> "По правило";
      default -> "";
    };
  }

  static String ruleKind(String kind) {
    return switch (kind == null ? "" : kind) {
      case "PAYDAY" -> "Заплата";
      case "PENSION" -> "Пенсии";
      case "SCHOOL" -> "Ваканция";
      default -> "Собствено";
    };
  }

  /** The rules list line: name, when, effect, scope, and proposed or inactive state. */
  static String ruleLine(ForecastDtos.Rule r) {
    return r.name()
        + " · "
        + r.whenText()
        + " · "
        + r.effectText()
        + " · "
        + r.scopeLabel()
        + (proposed(r) ? " · предложено от Заявки" : r.active() ? "" : " · изключено");
  }

  /** A rule's title, marked when it is only proposed. */
  static String ruleName(ForecastDtos.Rule r) {
    return r.name() + (proposed(r) ? " · предложено" : "");
  }

  /** A rule that was proposed and is not active yet. */
  static boolean proposed(ForecastDtos.Rule r) {
    // A proposed rule that is already active is no longer shown as proposed, so an accepted
    // proposal loses its mark.
    return r != null && Boolean.TRUE.equals(r.proposed()) && !r.active();
  }

  /**
   * The calendar row's post-mortem tail: misses against the chance
   * expectation, corrections and proposals. Empty without a post-mortem day.
   */
  static String nightSuffix(ForecastDtos.PostMortemNight night) {
    if (night == null || night.day() == null) return "";
    String text =
        " · разбор на "
            + OrdersText.day(night.day())
            + ": "
            + night.misses()
            + " извън обичайното (случайно ~"
            + night.chance()
            + "), "
            + night.corrections()
            + (night.corrections() == 1 ? " поправка" : " поправки");
    if (night.proposals() > 0)
      text +=
          ", "
              + night.proposals()
              + (night.proposals() == 1 ? " предложение" : " предложения");
    return text;
  }

  /**
   * One post-mortem line: its own text or expected against sold, marked for
   * review when exceptional, with the day note and the AI guess beneath.
   */
  static String postMortemLine(ForecastDtos.PostMortemLine p) {
    if (p == null) return "";
    String text =
        p.text() != null && !p.text().isBlank()
            ? p.text()
            : OrdersText.day(p.day())
                + ": очаквани "
                + number(p.expected())
                + (p.actual() == null
                    ? ""
                    : ", продадени " + number(p.actual().doubleValue()));
    // The review prefix goes on before the note and the AI lines are added, so it marks only the
    // first line.
    text = p.exception() ? "за преглед: " + text : text;
    if (p.dayNote() != null && !p.dayNote().isBlank())
      text += "\n   бележка за деня: " + p.dayNote().strip();
    if (p.aiCause() != null && !p.aiCause().isBlank())
      text +=
          "\n   предположение на AI"
              + (p.aiConfidence() == null ? "" : " (" + p.aiConfidence() + ")")
              + ": "
              + p.aiCause().strip();
    return text;
  }

  /** "Какво помага" without the panel's own label. */
  static String helps(String helpsText) {
    if (helpsText == null) return "";
    String head = "Какво помага: ";
    // Strips the panel's own label only when it is an exact prefix. Any other text passes through
    // unchanged.
    return helpsText.startsWith(head) ? helpsText.substring(head.length()) : helpsText;
  }

  /** The learning state in plain words. */
  static String learningState(String state) {
    return switch (state == null ? "" : state) {
      case "ON" -> "учи от грешките";
      case "PAUSED" -> "спряно от самопроверката";
      default -> "още няма поука";
    };
  }

  /** The proposed effect: a fixed factor, or learned. */
  static String proposalEffect(ForecastDtos.RuleProposal p) {
    // A FIXED effect without a factor falls back to "learned" instead of showing an empty
    // multiplier.
    if (p != null && "FIXED".equals(p.effect()) && p.factor() != null)
      return "×" + number2(p.factor().doubleValue());
    return "научава се";
  }

  /** The fixed-factor button's label; without a factor it names no number. */
  static String proposalFixedButton(ForecastDtos.RuleProposal p) {
    return p != null && p.factor() != null
        ? "Добави с ×" + number2(p.factor().doubleValue())
        : "Добави с множител";
  }

  /** Whether the proposal is an ON / OFF switch. */
  static boolean proposalSwitch(ForecastDtos.RuleProposal p) {
    return p != null && ("ON".equals(p.kind()) || "OFF".equals(p.kind()));
  }

  /** The accept button names what acceptance does for the proposal's kind. */
  static String proposalAcceptButton(ForecastDtos.RuleProposal p) {
    if (p != null && "ON".equals(p.kind())) return "Включи";
    if (p != null && "OFF".equals(p.kind())) return "Изключи";
    return "Приеми (научава се)";
  }

  /** The banner after a proposal is accepted. */
  static String proposalAcceptedBanner(ForecastDtos.RuleProposal p) {
    String name = p == null ? "" : p.name();
    if (p != null && "OFF".equals(p.kind()))
      return "Правилото „"
          + name
          + "“ е изключено - заявките при следващата си подготовка са без него.";
    if (p != null && "ON".equals(p.kind()))
      return "Правилото „"
          + name
          + "“ е включено - профилът на артикула го показва веднага, заявките при следващата си подготовка.";
    return "Правилото „"
        + name
        + "“ е прието - профилът на артикула го показва веднага, заявките при следващата си подготовка.";
  }

  /**
   * The banner after a proposal is declined: a proposal with a kind key is
   * not proposed again for 90 days, any other one never, with the place to
   * bring it back.
   */
  static String proposalDeclinedBanner(ForecastDtos.RuleProposal p) {
    String name = p == null ? "" : p.name();
    // A blank kind key counts the same as no key, so the banner says the proposal will never
    // return.
    if (p != null && p.kindKey() != null && !p.kindKey().isBlank())
      return "Предложението „"
          + name
          + "“ е отказано - няма да се предлага отново 90 дни.";
    return "Предложението „"
        + name
        + "“ е отказано - няма да се предлага отново (можеш да го върнеш от „Отказани и оттеглени“ в Календар → Правила).";
  }

  /** Plain status of a proposal. */
  static String proposalStatus(String status) {
    return switch (status == null ? "" : status) {
      case "ACCEPTED" -> "прието";
      case "DECLINED" -> "отказано";
      case "WITHDRAWN" -> "оттеглено";
      default -> "предложено";
    };
  }

  /** One proposal card's summary: what, when, the effect, the evidence and the decision. */
  static String proposalLine(ForecastDtos.RuleProposal p) {
    if (p == null) return "";
    String text =
        p.name() + " · " + (p.whenText() == null ? "?" : p.whenText()) + " · " + proposalEffect(p);
    if (p.evidenceText() != null && !p.evidenceText().isBlank())
      text += " · " + p.evidenceText();
    // An unknown or missing status that is not PROPOSED still gets a tail, and proposalStatus
    // renders it as "proposed".
    if (!"PROPOSED".equals(p.status()))
      text +=
          " · "
              + proposalStatus(p.status())
              + (p.decidedBy() == null || p.decidedBy().isBlank()
                      ? ""
                      : " от " + p.decidedBy());
    return text;
  }

  /** A share as a percent, or "—" when there is none. */
  static String percent(Double share) {
    return share == null ? "—" : number(share * 100) + " %";
  }

  /** Signed bias — the direction of the usual miss, not a magnitude alone. */
  static String bias(Double bias) {
    return bias == null
        ? "—"
        : (bias > 0 ? "+" : bias < 0 ? "−" : "") + number(Math.abs(bias) * 100) + " %";
  }

  /** The accuracy grade's plain word. */
  static String grade(String grade) {
    return switch (grade == null ? "" : grade) {
      case "GOOD" -> "добра";
      case "FAIR" -> "средна";
      case "POOR" -> "слаба";
      default -> "малко данни";
    };
  }

  /** How many of the origins landed inside the band. */
  static String covered(Double coverage, int origins) {
    if (coverage == null || origins <= 0) return "—";
    // Turns the share back into a count: coverage 0,875 over 8 origins gives 7.
    long inside = Math.round(coverage * origins);
    return inside + " от " + origins;
  }

  /** A candidate model by its plain name. */
  static String candidate(String model) {
    if ("OWN_DAYS".equals(model)) return "по еднаквите дни";
    return "CLASSIC".equals(model) ? "по модела" : "—";
  }

  /** The winning model in one line, with why it holds. */
  static String winner(ForecastDtos.Accuracy row) {
    if (row == null || row.winner() == null) return "—";
    String text = candidate(row.winner());
    if (row.winnerMargin() == null)
      return text + " (малко данни за сравнение)";
    // The winner matching altModel means the other model displaced the current one, and the margin
    // is how much less it erred.
    boolean beatTheIncumbent = row.altModel() != null && row.altModel().equals(row.winner());
    if (beatTheIncumbent)
      return text
          + " (грешката с "
          + number(row.winnerMargin() * 100)
          + " % по-малка)";
    // The other model erred less by at least the margin but covered 95 % less often.
    if (row.winnerMargin() >= 0.099999999) {
      return text
          + " (другият греши с "
          + number(row.winnerMargin() * 100)
          + " % по-малко, но 95 % стига по-рядко)";
    }
    return text + " (другият не е с 10 % по-добър)";
  }

  /** The other model's scoreboard line: error and coverage at 95 %. */
  static String alternative(ForecastDtos.Accuracy row) {
    if (row == null || row.altModel() == null) return "";
    String text =
        candidate(row.altModel())
            + ": грешка "
            + percent(row.altWape())
            + " · 95 % "
            + covered(row.altCoverage95(), row.origins());
    // The order-based scores are shown only when there are order origins to cover.
    if (row.altOrdersOrigins() > 0) {
      text +=
          " · заявките: грешка "
              + percent(row.altOrdersWape())
              + ", 95 % "
              + covered(row.altOrdersCoverage95(), row.altOrdersOrigins());
    }
    return text;
  }

  /** Plain Bulgarian for the change-log's kind codes. */
  static String changeKind(String kind) {
    return switch (kind == null ? "" : kind) {
      case "MINIMUM" -> "Минимум";
      case "RULE" -> "Правило";
      case "MOVED_DAY" -> "Календар";
      case "SWITCH" -> "Авто минимум";
      case "ACCURACY" -> "Точност";
      case "HISTORY" -> "История";
      case "WEATHER" -> "Времето";
      case "MODEL" -> "Модел";
      case "POSTMORTEM" -> "Разбор";
      case "PROPOSAL" -> "Предложение";
      case "LEARNED" -> "Поправка";
      case "LESSON" -> "За преглед";
      case "HOLIDAY_ANSWER" -> "Празник";
      // An unknown code is shown as it stands, not hidden.
      default -> kind == null ? "" : kind;
    };
  }

  /** One weather day: the weather, how far ahead it was forecast, how much it is trusted, the factor. */
  static String weatherDay(ForecastDtos.WeatherDay d) {
    String lead =
        d.lead() == 0
            ? "прогноза за днес"
            : "прогноза " + d.lead() + (d.lead() == 1 ? " ден" : " дни") + " напред";
    return OrdersText.day(d.day())
        + " · "
        + (d.label() == null ? "~" + Math.round(d.temperature()) + "°" : d.label())
        + " · "
        + lead
        + ", взема се ~"
        + Math.round(d.reliability() * 100)
        + "% → ×"
        + number2(d.factor());
  }

  /**
   * The weather accuracy note: its text plus, for up to eight leads with
   * data, the mean absolute error and the trust.
   */
  static String weatherAccuracy(ForecastDtos.WeatherAccuracy w) {
    if (w == null) return "";
    java.util.List<String> leads = new java.util.ArrayList<>();
    if (w.leads() != null) {
      for (ForecastDtos.WeatherLead lead : w.leads()) {
        // Skips leads with no pairs or no error value. Once eight entries are listed, the rest of
        // the list is skipped too.
        if (lead.pairs() <= 0 || lead.meanAbsError() == null || leads.size() >= 8) continue;
        String when =
            lead.lead() == 0 ? "Днес" : lead.lead() + (lead.lead() == 1 ? " ден" : " дни");
        leads.add(
            when + " ±" + number(lead.meanAbsError().doubleValue()) + "° (~"
                + Math.round(lead.reliability() * 100) + "%)");
      }
    }
    String text = w.text() == null ? "" : w.text();
    return leads.isEmpty() ? text : text + "\n" + String.join(" · ", leads);
  }
}
