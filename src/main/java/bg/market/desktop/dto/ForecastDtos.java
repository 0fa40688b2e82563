/*
 * Declares, as records nested in one holder class, the data passed to and from the forecasts
 * screen. This covers calendar days and plans, min/max switches and rows, per-article profiles,
 * accuracy figures, weather results and post-mortem results, next to a set of string code
 * constants. None of the records has logic beyond its components. Several add shorter constructors
 * that chain down to the full one and fill the trailing components with null or an empty list, so
 * callers that know fewer fields keep compiling. A nested record is reached as ForecastDtos.Name,
 * and nothing here checks that a String component holds one of the declared codes.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Request/response shapes for the forecasts screen: the holiday calendar and its plans,
 * the AUTO min/max switches and rows, and the per-article profile and accuracy.
 */
public final class ForecastDtos {

    /**
     * The codes are plain String constants, not an enum, so a misspelt value still compiles and
     * simply matches nothing. Compare with equals, since a string built at run time, such as one
     * parsed from a response, is usually a different object from the constant even when the text
     * is the same.
     */
    public static final String PAYDAY = "PAYDAY";
    /**
     * PENSION is a prefix of PENSION_BANK and PENSION_POST, so startsWith("PENSION") matches all
     * three codes while equals matches only this one.
     */
    public static final String PENSION = "PENSION";
    public static final String SCHOOL = "SCHOOL";
    /**
     * OWN is likewise a prefix of OWN_DAYS; both codes exist side by side, and only equals keeps
     * them apart.
     */
    public static final String OWN = "OWN";
    public static final String MONTH_DAY = "MONTH_DAY";
    public static final String YEARLY = "YEARLY";
    public static final String DATE_RANGE = "DATE_RANGE";
    public static final String WEEKDAYS = "WEEKDAYS";
    public static final String EASTER = "EASTER";
    public static final String PENSION_BANK = "PENSION_BANK";
    public static final String PENSION_POST = "PENSION_POST";
    /**
     * Unlike its neighbours, the value of SHIFT_NONE is "NONE", not the constant's name, so code
     * that writes the name "SHIFT_NONE" as a literal instead of using this field gets a value that
     * matches nothing.
     */
    public static final String SHIFT_NONE = "NONE";
    public static final String PREVIOUS_WORKING = "PREVIOUS_WORKING";
    public static final String NEXT_WORKING = "NEXT_WORKING";
    public static final String LEARN = "LEARN";
    public static final String FIXED = "FIXED";
    public static final String PROPOSED = "PROPOSED";
    public static final String ACCEPTED = "ACCEPTED";
    public static final String DECLINED = "DECLINED";
    public static final String WITHDRAWN = "WITHDRAWN";
    public static final String GOOD = "GOOD";
    public static final String FAIR = "FAIR";
    public static final String POOR = "POOR";
    public static final String OWN_DAYS = "OWN_DAYS";
    public static final String CLASSIC = "CLASSIC";

    /**
     * The class only carries constants and nested types, so its one constructor is private and no
     * instance of it is made.
     */
    private ForecastDtos() {}

    /** One day of the holiday calendar. */
    public record CalendarDay(LocalDate day, String kind, String holiday, boolean easter,
                              LocalDate transferFrom,
                              /** How the day was moved, if at all. */
                              String moved,
                              boolean nonWorking, boolean preHoliday,
                              String label, String source) {}

    /** A moved working day. */
    public record MovedDay(UUID id, LocalDate day, String kind, String note, String source,
                           String updatedBy, Instant updatedAt) {}
    /** Save body for a moved working day. */
    public record MovedDayUpdate(LocalDate day, String kind, String note, String source) {}
    /** One calendar plan. */
    public record Rule(UUID id, String kind, String name, String whenType, int dayOfMonth,
                                  int month, int endDay, int bankDays, LocalDate fromDay,
                                  LocalDate toDay, int weekdays, int easterFrom, int easterTo,
                                  String shift, int beforeDays, int afterDays,
                                  String scope, String scopeKey, String scopeLabel,
                                  String effect, BigDecimal factor, String learnKey,
                                  boolean active, String source, boolean seeded,
                                  String whenText, String effectText,
                                  String updatedBy, Instant updatedAt,
                                  Integer recentDays, String learnNote, Boolean proposed,
                                  String proposalText) {

        /** Without the proposal fields. */
        public Rule(UUID id, String kind, String name, String whenType, int dayOfMonth,
                    int month, int endDay, int bankDays, LocalDate fromDay, LocalDate toDay,
                    int weekdays, int easterFrom, int easterTo, String shift,
                    int beforeDays, int afterDays, String scope, String scopeKey,
                    String scopeLabel, String effect, BigDecimal factor, String learnKey,
                    boolean active, String source, boolean seeded, String whenText,
                    String effectText, String updatedBy, Instant updatedAt,
                    Integer recentDays, String learnNote) {
            // Fills the two trailing components, proposed and proposalText, with null. Because
            // proposed is a Boolean, not a boolean, a Rule built here reports null rather than
            // false, so unboxing it, as in if (rule.proposed()), throws a NullPointerException;
            // Boolean.TRUE.equals(rule.proposed()) handles both cases.
            this(id, kind, name, whenType, dayOfMonth, month, endDay, bankDays, fromDay, toDay,
                    weekdays, easterFrom, easterTo, shift, beforeDays, afterDays, scope, scopeKey,
                    scopeLabel, effect, factor, learnKey, active, source, seeded, whenText,
                    effectText, updatedBy, updatedAt, recentDays, learnNote, null, null);
        }
    }

    /** A plan the model proposes. */
    public record RuleProposal(UUID id, UUID ruleId, String kind, String status,
                               UUID articleId, String kindKey, String name, String whenText,
                               String effect, BigDecimal factor, String scope, String scopeKey,
                               String scopeLabel, String evidenceText,
                               LocalDate firstSeenOn, LocalDate lastSeenOn, int timesSeen,
                               String decidedBy, Instant decidedAt) {}

    /** Save body for a plan. */
    public record RuleUpdate(UUID id, String kind, String name, String whenType,
                                        Integer dayOfMonth, Integer month, Integer endDay,
                                        Integer bankDays, LocalDate fromDay, LocalDate toDay,
                                        Integer weekdays, Integer easterFrom, Integer easterTo,
                                        String shift, Integer beforeDays,
                                        Integer afterDays, String scope, String scopeKey,
                                        String effect, BigDecimal factor, String learnKey,
                                        Boolean active, String source) {}

    /** Every plan in force on one day. */
    public record RuleDay(LocalDate day, List<String> names) {}

    /**
     * One year of the calendar page: the year, its Easter date, the per-day rows, the moved
     * working days, and the plans together with the names in force on each day. The four-argument
     * constructor leaves the two plan lists empty, not null.
     */
    public record CalendarYear(int year, LocalDate easter, List<CalendarDay> days,
                               List<MovedDay> moved,
                               /** The plans in effect this year, for the same page. */
                               List<Rule> rules, List<RuleDay> ruleDays) {

        /** Without the plans. */
        public CalendarYear(int year, LocalDate easter, List<CalendarDay> days,
                            List<MovedDay> moved) {
            // List.of() gives an empty unmodifiable list, so rules() and ruleDays() can be
            // iterated without a null check, but calling add on them throws
            // UnsupportedOperationException.
            this(year, easter, days, moved, List.of(), List.of());
        }
    }

    /**
     * Both codes begin with SHADOW_, so a prefix test on that text matches either one while equals
     * tells them apart.
     */
    public static final String SHADOW_YOUNG = "SHADOW_YOUNG";
    public static final String SHADOW_OFF   = "SHADOW_OFF";

    /** One switch's position. */
    public record Switch(String scope, String key, boolean enabled, String label,
                         String updatedBy, Instant updatedAt) {}

    /** Save body for one switch. */
    public record SwitchUpdate(String scope, String key, Boolean enabled) {}

    /** One row of the effective-min/max panel. */
    public record AutoMinRow(UUID articleId, String name, String group, String unit,
                             BigDecimal manualMin, BigDecimal manualMax,
                             BigDecimal effectiveMin, BigDecimal effectiveMax, String mode,
                             BigDecimal shadowMin, BigDecimal shadowMax, int weeksOfData,
                             boolean eligible, boolean active, String state, String stateText,
                             String switchScope, boolean switchOn, String model,
                             String reason, LocalDate computedOn) {}

    /**
     * AUTO and MANUAL_AFTER_SWITCH share no prefix, and no other code in this class starts with
     * "AUTO", so equals and startsWith give the same answer for these two.
     */
    public static final String AUTO = "AUTO";
    public static final String MANUAL_AFTER_SWITCH = "MANUAL_AFTER_SWITCH";

    /** The whole AUTO-MIN panel. */
    public record AutoMinOverview(List<AutoMinRow> rows, List<Switch> switches,
                                  boolean allOn, int minWeeks,
                                  LocalDate lastComputed, boolean thisTillPlans,
                                  int inForce, int shadow, Integer takenOutOfForce) {}

    /** One recompute run. */
    public record AutoMinRun(int articles, int written, int unchanged,
                             boolean finished, LocalDate day) {}

    /** The kinds of scope a switch holds. */
    public static final String ALL          = "ALL";
    /**
     * GROUP and ARTICLE continue the scope codes begun at ALL; the three values are distinct and
     * each equals its own constant name.
     */
    public static final String GROUP        = "GROUP";
    public static final String ARTICLE      = "ARTICLE";
    /**
     * PROPOSAL_ON and PROPOSAL_OFF hold just "ON" and "OFF", without the PROPOSAL_ prefix, so an
     * incoming value "PROPOSAL_ON" would match neither.
     */
    public static final String PROPOSAL_ON = "ON";
    public static final String PROPOSAL_OFF = "OFF";

    /** What the model knows about one article and place. */
    public record Profile(UUID articleId, String name, String group, String unit,
                          UUID locationId,
                          int tier, String tierText,
                          Basic basic, List<Double> weekdays, List<Boolean> closedWeekdays,
                          Holidays holidays, List<Ahead> ahead,
                          AutoMinRow autoMin, List<Change> changes,
                          /** The learned plan effects. */
                          List<RuleEffect> rules,
                          /** How accurate the model has been for this article and place. */
                          Accuracy accuracy,
                          /** The year's shape of this article and place, per month. */
                          Season season,
                          /** The effect of each holiday on this article. */
                          List<HolidayEffect> perHoliday,
                          /** What imported history carried. */
                          Imported imported,
                          /** What the coming days' weather makes it believe. */
                          WeatherProfile weather,
                          /** What the same weekday brought in analogous days. */
                          SameDayProfile sameDay,
                          /** Recent sales against what was expected. */
                          EventProfile event,
                          /** The model's own learned standing here. */
                          LearningProfile learning) {

        /** Without the learning profile. */
        public Profile(UUID articleId, String name, String group, String unit,
                       UUID locationId, int tier, String tierText,
                       Basic basic, List<Double> weekdays, List<Boolean> closedWeekdays,
                       Holidays holidays, List<Ahead> ahead, AutoMinRow autoMin,
                       List<Change> changes, List<RuleEffect> rules, Accuracy accuracy,
                       Season season, List<HolidayEffect> perHoliday, Imported imported,
                       WeatherProfile weather, SameDayProfile sameDay, EventProfile event) {
            // Passes null for learning, the last component, so profiles built here report
            // learning() as null and readers must check for that before use.
            this(articleId, name, group, unit, locationId, tier, tierText,
                    basic, weekdays, closedWeekdays, holidays, ahead, autoMin,
                    changes, rules, accuracy, season, perHoliday, imported,
                    weather, sameDay, event, null);
        }

        /** Without the same-day analogs and the event profile. */
        public Profile(UUID articleId, String name, String group, String unit,
                       UUID locationId, int tier, String tierText,
                       Basic basic, List<Double> weekdays, List<Boolean> closedWeekdays,
                       Holidays holidays, List<Ahead> ahead, AutoMinRow autoMin,
                       List<Change> changes, List<RuleEffect> rules, Accuracy accuracy,
                       Season season, List<HolidayEffect> perHoliday, Imported imported,
                       WeatherProfile weather) {
            // Sets sameDay and event to null and then goes through the 22-argument constructor
            // above, which adds the null learning. Each shorter Profile constructor chains the
            // same way, one step at a time, down to the canonical one.
            this(articleId, name, group, unit, locationId, tier, tierText,
                    basic, weekdays, closedWeekdays, holidays, ahead, autoMin,
                    changes, rules, accuracy, season, perHoliday, imported, weather, null, null);
        }

        /** Without the weather. */
        public Profile(UUID articleId, String name, String group, String unit,
                       UUID locationId, int tier, String tierText,
                       Basic basic, List<Double> weekdays, List<Boolean> closedWeekdays,
                       Holidays holidays, List<Ahead> ahead, AutoMinRow autoMin,
                       List<Change> changes, List<RuleEffect> rules, Accuracy accuracy,
                       Season season, List<HolidayEffect> perHoliday, Imported imported) {
            // Adds a null weather and hands on to the 20-argument constructor, so sameDay, event
            // and learning also end up null.
            this(articleId, name, group, unit, locationId, tier, tierText,
                    basic, weekdays, closedWeekdays, holidays, ahead, autoMin, changes,
                    rules, accuracy, season, perHoliday, imported, null);
        }

        /**
         * Keeps accuracy but drops everything after it. Season and imported become null, while
         * perHoliday becomes an empty unmodifiable list rather than null, so a reader can loop
         * over perHoliday() without a check but must check season() and imported().
         */
        public Profile(UUID articleId, String name, String group, String unit,
                       UUID locationId, int tier, String tierText,
                       Basic basic, List<Double> weekdays, List<Boolean> closedWeekdays,
                       Holidays holidays, List<Ahead> ahead,
                       AutoMinRow autoMin, List<Change> changes,
                       List<RuleEffect> rules, Accuracy accuracy) {
            // Chains to the 19-argument constructor, so the result also has weather, sameDay,
            // event and learning set to null.
            this(articleId, name, group, unit, locationId, tier, tierText,
                    basic, weekdays, closedWeekdays, holidays, ahead, autoMin, changes,
                    rules, accuracy, null, List.of(), null);
        }

        /** Without the learned effects. */
        public Profile(UUID articleId, String name, String group, String unit,
                       UUID locationId, int tier, String tierText,
                       Basic basic, List<Double> weekdays, List<Boolean> closedWeekdays,
                       Holidays holidays, List<Ahead> ahead,
                       AutoMinRow autoMin, List<Change> changes) {
            // Sets rules to an empty list and accuracy to null, then chains to the 16-argument
            // constructor. A profile built from these 14 values therefore has empty rules and
            // perHoliday lists, and null for accuracy, season, imported, weather, sameDay, event
            // and learning.
            this(articleId, name, group, unit, locationId, tier, tierText,
                    basic, weekdays, closedWeekdays, holidays, ahead, autoMin,
                    changes, List.of(), null);
        }
    }

    /** The year's shape across months. */
    public record Season(List<Double> months, String source, int monthsSeen, String text) {}

    /** One holiday's effect for this article. */
    public record HolidayEffect(String key, String name, double holiday, double preHoliday,
                                int holidayYears, int preHolidayYears, String holidaySource,
                                String preHolidaySource, String text) {}

    /** What imported history carried. */
    public record Imported(String source, LocalDate from, LocalDate to, int days, double sold,
                           double perDay, double weightDays, String text) {}

    /**
     * One learned plan effect for the article: key and name, a fixed flag, factor, day count,
     * groupFactor and a display text. Both factors here are primitive doubles and can never be
     * null, whereas Rule and RuleUpdate carry their factor as BigDecimal, so moving a value
     * between them needs an explicit conversion such as BigDecimal.valueOf or doubleValue.
     */
    public record RuleEffect(String key, String name, boolean fixed, double factor, int days,
                             double groupFactor, String text) {}

    /** How accurate the model has been for one article and place. */
    public record Accuracy(UUID articleId, String name, String group, UUID locationId,
                           LocalDate weekEnding, int origins, Double wape, Double mape,
                           Double bias, Double coverage90, Double coverage95, double actualSum,
                           double forecastSum, boolean reliable, String model, String grade,
                           String text, int ordersOrigins, Double ordersHorizonDays,
                           Double ordersWape, Double ordersBias, Double ordersCoverage90,
                           Double ordersCoverage95, boolean ordersReliable, String altModel,
                           Double altWape, Double altBias, Double altCoverage95,
                           int altOrdersOrigins, Double altOrdersWape,
                           Double altOrdersCoverage95, String winner, Double winnerMargin,
                           LocalDate chosenOn, List<PostMortemLine> postMortems,
                           String learningText, String helpsText) {

        /** Without the post-mortems and learning texts. */
        public Accuracy(UUID articleId, String name, String group, UUID locationId,
                        LocalDate weekEnding, int origins, Double wape, Double mape,
                        Double bias, Double coverage90, Double coverage95, double actualSum,
                        double forecastSum, boolean reliable, String model, String grade,
                        String text, int ordersOrigins, Double ordersHorizonDays,
                        Double ordersWape, Double ordersBias, Double ordersCoverage90,
                        Double ordersCoverage95, boolean ordersReliable, String altModel,
                        Double altWape, Double altBias, Double altCoverage95,
                        int altOrdersOrigins, Double altOrdersWape,
                        Double altOrdersCoverage95, String winner, Double winnerMargin,
                        LocalDate chosenOn) {
            // Fills postMortems, learningText and helpsText with null, so for an Accuracy built
            // with this constructor postMortems() is null, not an empty list.
            this(articleId, name, group, locationId, weekEnding, origins, wape, mape, bias,
                    coverage90, coverage95, actualSum, forecastSum, reliable, model, grade, text,
                    ordersOrigins, ordersHorizonDays, ordersWape, ordersBias, ordersCoverage90,
                    ordersCoverage95, ordersReliable, altModel, altWape, altBias, altCoverage95,
                    altOrdersOrigins, altOrdersWape, altOrdersCoverage95, winner, winnerMargin,
                    chosenOn, null, null, null);
        }

        /** Without the alternative model. */
        public Accuracy(UUID articleId, String name, String group, UUID locationId,
                        LocalDate weekEnding, int origins, Double wape, Double mape,
                        Double bias, Double coverage90, Double coverage95, double actualSum,
                        double forecastSum, boolean reliable, String model, String grade,
                        String text, int ordersOrigins, Double ordersHorizonDays,
                        Double ordersWape, Double ordersBias, Double ordersCoverage90,
                        Double ordersCoverage95, boolean ordersReliable) {
            // Fills the ten alternative-model and winner components. Each gets null except
            // altOrdersOrigins, an int, which gets 0. The call lands on the 34-argument
            // constructor above, which then adds the three null post-mortem fields. A null
            // altModel() marks an Accuracy built this way, whereas altOrdersOrigins() == 0 does
            // not, because a full Accuracy may carry 0 there too.
            this(articleId, name, group, locationId, weekEnding, origins, wape, mape, bias,
                    coverage90, coverage95, actualSum, forecastSum, reliable, model, grade, text,
                    ordersOrigins, ordersHorizonDays, ordersWape, ordersBias, ordersCoverage90,
                    ordersCoverage95, ordersReliable, null, null, null, null, 0, null,
                    null, null, null, null);
        }
    }

    /**
     * Summary of accuracy over many rows, with headline figures next to the per-row list. The
     * Double figures are boxed, so each may be null; articles and reliable are primitive ints and
     * always hold a number.
     */
    public record AccuracySummary(List<Accuracy> rows, LocalDate lastComputed,
                                  boolean thisTillPlans, int articles, int reliable,
                                  Double wape, Double bias, Double coverage90,
                                  Double coverage95, String text, Double ordersWape,
                                  Double ordersCoverage95, WeatherAccuracy weather,
                                  PostMortemNight lastNight) {

        /** Without the last night's post-mortem. */
        public AccuracySummary(List<Accuracy> rows, LocalDate lastComputed,
                               boolean thisTillPlans, int articles, int reliable,
                               Double wape, Double bias, Double coverage90,
                               Double coverage95, String text, Double ordersWape,
                               Double ordersCoverage95, WeatherAccuracy weather) {
            // Adds a null lastNight, so readers of lastNight() must allow for it on summaries
            // built this way.
            this(rows, lastComputed, thisTillPlans, articles, reliable, wape, bias, coverage90,
                    coverage95, text, ordersWape, ordersCoverage95, weather, null);
        }

        /** Without the weather accuracy. */
        public AccuracySummary(List<Accuracy> rows, LocalDate lastComputed,
                               boolean thisTillPlans, int articles, int reliable,
                               Double wape, Double bias, Double coverage90,
                               Double coverage95, String text, Double ordersWape,
                               Double ordersCoverage95) {
            // Adds a null weather and chains to the 13-argument constructor, which adds a null
            // lastNight as well.
            this(rows, lastComputed, thisTillPlans, articles, reliable, wape, bias, coverage90,
                    coverage95, text, ordersWape, ordersCoverage95, null);
        }
    }

    /**
     * Weather settings for the screen. Town and defaultTown are separate components, and latitude
     * and longitude are boxed and may be null, whereas observedDays is a primitive count that
     * always holds a number.
     */
    public record WeatherSettings(boolean enabled, String town, String defaultTown, String place,
                                  Double latitude, Double longitude, int observedDays,
                                  LocalDate firstDay, LocalDate lastDay, LocalDate lastIssued,
                                  String text, String changedBy, Instant changedAt) {}

    /** Save body for the weather settings. */
    public record WeatherSettingsUpdate(Boolean enabled, String town) {}

    /** The accuracy of the weather forecast, per lead. */
    public record WeatherAccuracy(String place, List<WeatherLead> leads, String text) {}

    /**
     * Accuracy of the weather forecast at one lead, with the number of pairs behind it.
     * meanAbsError and skill are Double and may be null, but reliability is a primitive double and
     * so always holds a number.
     */
    public record WeatherLead(int lead, int pairs, Double meanAbsError, Double skill,
                              double reliability) {}

    /** What the coming days' weather makes it believe of this place and article. */
    public record WeatherProfile(String place, double colder, double sharp, double rain,
                                 String source, int measuredDays, boolean sensitive, String text,
                                 List<WeatherDay> ahead, Double rebound) {}

    /**
     * One coming day for the weather profile: the day's temperature next to its normal, the lead,
     * a reliability, the resulting factor, a rain flag and a label. Every number here is a
     * primitive, so none can be null.
     */
    public record WeatherDay(LocalDate day, double temperature, double normal, int lead,
                             double reliability, double factor, boolean rain, String label) {}

    /** The last accuracy refresh: how many places and articles it reached, and the day. */
    public record AccuracyRun(int locations, int articles, LocalDate day) {}

    /**
     * The same-day analogs, one SameDayWeekday entry per weekday, with a note.
     */
    public record SameDayProfile(List<SameDayWeekday> weekdays, String note) {}

    /**
     * One weekday's analogs and the numbers drawn from them. The weekday is a bare int whose
     * numbering this record does not fix, so producer and reader must agree on it. Number sits
     * next to modelNumber, with low and high beside them.
     */
    public record SameDayWeekday(int weekday, boolean inForce, List<SameDayAnalog> analogs,
                                 double number, double modelNumber, double low, double high,
                                 double groupLift, String weather) {}

    /**
     * One analog day: what sold and its weight, with taken, temperature and rain boxed so that
     * each of those three may be null.
     */
    public record SameDayAnalog(LocalDate day, double sold, Double taken, Double temperature,
                                Boolean rain, double weight) {}

    /**
     * Sales against expectation over the span from to to, with the resulting factor and a count of
     * censored days skipped; the numbers are primitives, while the dates are objects.
     */
    public record EventProfile(String text, LocalDate from, LocalDate to, double sold,
                               double expected, double factor, int censoredSkipped) {}

    /** One line of the change log. */
    public record ChangeLine(Instant at, String kind, UUID articleId, String article,
                             String text, String changedBy) {}

    /** Why one day ran how it did: what it sold against what was expected. */
    public record PostMortemLine(LocalDate day, double expected, Double actual, String dayFlag,
                                 Double z, String cause, String text, boolean exception,
                                 String aiCause, String aiConfidence, String dayNote) {

        /** Without the AI cause and the day note. */
        public PostMortemLine(LocalDate day, double expected, Double actual, String dayFlag,
                              Double z, String cause, String text, boolean exception) {
            // Fills aiCause, aiConfidence and dayNote with null, so lines built here carry none of
            // the three.
            this(day, expected, actual, dayFlag, z, cause, text, exception, null, null, null);
        }
    }

    /** A note kept for a day: its text, who wrote it, and when. */
    public record DayNote(LocalDate day, String text, String writtenBy, Instant writtenAt) {}

    /**
     * Body of a day-note save. It carries only the text, while day, writtenBy and writtenAt belong
     * to DayNote and are not part of this request.
     */
    public record DayNoteRequest(String text) {}

    /** One night's post-mortem run: misses found, corrections fed back, proposals made. */
    public record PostMortemNight(LocalDate day, int articles, int misses, int chance,
                                  int corrections, int proposals) {}

    /** The model's own learned standing for one article and place. */
    public record LearningProfile(double bias, List<Double> weekday, String state, String text,
                                  String helpedText, List<PostMortemLine> recent,
                                  List<RuleProposal> proposals) {}

    /**
     * Basic figures for one article and place: day counts, the amount sold with per-day and
     * per-week rates, adi, cv2 and meanSize, the demand class and model, the counts of censored,
     * partial and negative days, confidence and two flags. Every numeric component is a primitive,
     * so none can be null.
     */
    public record Basic(int historyDays, int seenDays, int observedDays, double sold,
                        double perDay, double perWeek, double adi, double cv2, double meanSize,
                        String demandClass, String model, int censoredDays, double missed,
                        int partialDays, int negativeDays, String confidence, boolean dormant,
                        boolean sleepingEmpty, String text) {}

    /**
     * Holiday and pre-holiday values for this article beside the group's own, the day counts
     * behind them, whether the article is closed on holidays, and a text.
     */
    public record Holidays(double holiday, double preHoliday, int holidayDays,
                           int preHolidayDays, double groupHoliday, double groupPreHoliday,
                           boolean closedOnHolidays, String text) {}

    /**
     * One coming day: its kind and label, with a factor and a mean, both primitive doubles.
     */
    public record Ahead(LocalDate day, String kind, String label, double factor, double mean) {}

    /**
     * One past min/max change: old and new limits as BigDecimal, who made the change, and a note.
     * The limits are objects, not primitives, so any of them may be null.
     */
    public record Change(Instant changedAt, String kind, BigDecimal oldMin, BigDecimal oldMax,
                         BigDecimal newMin, BigDecimal newMax, String changedBy, String note) {}
}
