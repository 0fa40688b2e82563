package bg.market.desktop.ui;

import bg.market.desktop.dto.CompanyLookupResponse;
import bg.market.desktop.dto.PartnerCreateRequest;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Какво справката по ЕИК дава за партньора: празните полета се попълват, различията се
 * предлагат за потвърждение, а офертите чакат „Приеми“.
 *
 * <p>{@link #plan} връща какво да попълни, какво различа и какво е само оферта.
 * {@link #catalogueFills} — празните полета, които каталогът може да попълни.
 *
 * <p>Чисто — без Swing и без локално състояние. Телефоните се сравняват по национален номер,
 * номерата по цифри, останалото по думи.
 */
final class LookupFill {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private LookupFill() {}

    /** Стойност от справката, различна от вече написаната в полето. */
    record Difference(String field, String label, String current, String proposed, String source) {}

    /** Резултатът от една справка: попълвания, източниците им, различия и оферти. */
    record Plan(Map<String, String> fills, Map<String, String> sources,
                List<Difference> differences, List<CompanyLookupResponse.Offer> offers) {

        /** @return {@code true} — нищо не попада на формата. */
        boolean isEmpty() {
            return fills.isEmpty() && differences.isEmpty() && offers.isEmpty();
        }
    }

    /** Етикетите на полетата. */
    static final Map<String, String> LABELS = Map.ofEntries(
            Map.entry("name",                 "Име"),
            Map.entry("legalForm",            "Правна форма"),
            Map.entry("registeredAddress",    "Адрес по регистрация"),
            Map.entry("correspondenceAddress","Адрес за кореспонденция"),
            Map.entry("address",              "Адрес"),
            Map.entry("city",                 "Град"),
            Map.entry("managerName",          "Управител по регистър"),
            Map.entry("mol",                  "МОЛ"),
            Map.entry("vatNumber",            "ДДС номер"),
            Map.entry("phone",                "Телефон"),
            Map.entry("phoneSecond",          "Втори телефон"),
            Map.entry("email",                "Имейл"),
            Map.entry("website",              "Сайт"),
            Map.entry("bankAccount",          "IBAN"),
            Map.entry("bankName",             "Банка"),
            Map.entry("bic",                  "BIC"),
            Map.entry("foodAgencyNumber",     "Рег. № по БАБХ"));

    /**
     * @param current отворената форма
     * @param answer  справката
     * @return plan-ът — празен, когато нищо не трябва да се върне на формата
     */
    static Plan plan(Map<String, String> current, CompanyLookupResponse answer) {
        var fills = new LinkedHashMap<String, String>();
        var sources = new LinkedHashMap<String, String>();
        var differences = new ArrayList<Difference>();
        var offers = new ArrayList<CompanyLookupResponse.Offer>();
        if (answer == null) {
            return new Plan(fills, sources, differences, offers);
        }

        consider("name", current, answer.name(), answer.sourceOf("name"), fills, sources, differences, true);
        consider("legalForm", current, answer.legalForm(), answer.sourceOf("legalForm"), fills, sources, differences, true);
        consider("registeredAddress", current, answer.registeredAddress(),
                answer.sourceOf("registeredAddress"), fills, sources, differences, true);
        consider("correspondenceAddress", current, answer.correspondenceAddress(),
                answer.sourceOf("correspondenceAddress"), fills, sources, differences, true);
        // Адресът и градът само се попълват, без да се предлагат различия.
        consider("address", current, answer.address(), answer.sourceOf("address"), fills, sources, differences, false);
        consider("city", current, answer.city(), answer.sourceOf("city"), fills, sources, differences, false);

        // A null or empty managers list becomes null, so consider() ignores it and no MOL is
        // taken. Several managers are joined as "A, B".
        String managers = (answer.managers() == null || answer.managers().isEmpty())
                ? null : String.join(", ", answer.managers());
        consider("managerName", current, managers, answer.sourceOf("managerName"), fills, sources, differences, true);
        // Върне ли справката управител, той е и молът, ако полето е празно.
        if (managers != null && blank(current.get("mol"))) {
            consider("mol", current, answer.managers().get(0),
                    answer.sourceOf("managerName") + " (управител)", fills, sources, differences, false);
        }

        // Only an explicit false drops the VAT number. A null vatValid (unchecked) still lets it
        // fill or raise a difference.
        if (!Boolean.FALSE.equals(answer.vatValid())) {
            consider("vatNumber", current, answer.vatNumber(), answer.sourceOf("vatNumber"),
                    fills, sources, differences, true);
        }

        consider("phone", current, answer.phone(), answer.sourceOf("phone"), fills, sources, differences, false);
        // Вторият телефон се пропуска, ако повтаря първия.
        String phoneNow = fills.getOrDefault("phone", current.get("phone"));
        // With no phone either way, the second phone is always considered. Otherwise it is skipped
        // when it is the same national number as the first.
        if (!blank(answer.phoneSecond())
                && (blank(phoneNow) || !same("phone", phoneNow, answer.phoneSecond()))) {
            consider("phoneSecond", current, answer.phoneSecond(), answer.sourceOf("phoneSecond"),
                    fills, sources, differences, false);
        }

        consider("email", current, answer.email(), answer.sourceOf("email"), fills, sources, differences, false);
        consider("website", current, answer.website(), answer.sourceOf("website"), fills, sources, differences, false);

        // Офертата остава, когато полето е празно или стойността в него е различна.
        for (var offer : answer.offersOrEmpty()) {
            String now = current.get(offer.field());
            // Offers are checked against the open form, not against this plan's fills. A blank
            // offer value is never kept.
            if (!blank(offer.value()) && (blank(now) || !same(offer.field(), now, offer.value()))) {
                offers.add(offer);
            }
        }
        return new Plan(fills, sources, differences, offers);
    }

    /**
     * Полетата от каталога, които са празни във формата.
     *
     * @param vatValid {@code false} — ДДС номерът от каталога не се попълва
     */
    static Map<String, String> catalogueFills(Map<String, String> current,
                                              Map<String, String> catalogue, Boolean vatValid) {
        var out = new LinkedHashMap<String, String>();
        for (var e : catalogue.entrySet()) {
            if (e.getKey().equals("vatNumber") && Boolean.FALSE.equals(vatValid)) continue;
            // The catalogue never overwrites. It only writes non-blank values into blank fields,
            // trimmed.
            if (blank(e.getValue()) || !blank(current.get(e.getKey()))) continue;
            out.put(e.getKey(), e.getValue().trim());
        }
        return out;
    }

    /** Приета стойност и източникът ѝ. */
    record Taken(String value, String source) {}

    /**
     * Отметнатите различия и оферти. Отметките са по същите индекси, с които
     * {@link Plan#differences}/{@link Plan#offers} излизат от {@link #plan}.
     */
    static Map<String, Taken> accepted(List<Difference> differences, List<Boolean> differenceTicks,
                                       List<CompanyLookupResponse.Offer> offers, List<Boolean> offerTicks) {
        var out = new LinkedHashMap<String, Taken>();
        // Ticks are matched by index. The loop stops at the shorter list, so missing ticks count
        // as not accepted.
        for (int i = 0; i < differences.size() && i < differenceTicks.size(); i++) {
            if (Boolean.TRUE.equals(differenceTicks.get(i))) {
                var d = differences.get(i);
                out.put(d.field(), new Taken(d.proposed(), d.source()));
            }
        }
        for (int i = 0; i < offers.size() && i < offerTicks.size(); i++) {
            var o = offers.get(i);
            // Offers are read after differences, so a ticked offer replaces a ticked difference
            // for the same field.
            if (Boolean.TRUE.equals(offerTicks.get(i)) && !blank(o.value())) {
                out.put(o.field(), new Taken(o.value().trim(), o.source()));
            }
        }
        return out;
    }

    /**
     * Попълнените от справката стойности с известен източник, които вече са изтрити от формата.
     */
    static List<PartnerCreateRequest.Refused> refused(Map<String, String> filled,
                                                      Map<String, String> sources,
                                                      Map<String, String> form) {
        var out = new ArrayList<PartnerCreateRequest.Refused>();
        for (var e : filled.entrySet()) {
            String source = sources.get(e.getKey());
            // A value is reported only when it came with a source and the field is now blank.
            // Fields left unchanged or edited are not reported.
            if (!blank(e.getValue()) && !blank(source) && blank(form.get(e.getKey()))) {
                out.add(new PartnerCreateRequest.Refused(e.getKey(), e.getValue().trim(), source.trim()));
            }
        }
        return out;
    }

    /** Кратките имена на офертите в бележката — “IBAN”, не “iban”. */
    private static final Map<String, String> OFFER_SHORT = Map.of(
            "bankAccount", "IBAN",
            "foodAgencyNumber", "БАБХ №",
            "bankName", "банка",
            "bic", "BIC");

    /**
     * Офертите като едно изречение, свързано със запетаи и “и”, с единствено число, когато е
     * едно ({@code "(IBAN и BIC чакат „Приеми“)"}); {@code ""}, когато няма оферти.
     */
    static String offersNote(List<CompanyLookupResponse.Offer> offers) {
        var names = new ArrayList<String>();
        for (var o : offers) {
            String n = OFFER_SHORT.getOrDefault(
                    o.field(), inSentence(LABELS.getOrDefault(o.field(), o.field())));
            // Two fields with the same short name are listed once.
            if (!names.contains(n)) names.add(n);
        }
        if (names.isEmpty()) return "";
        // Three names give "IBAN, BIC и банка". One name uses the singular "чака".
        String list = names.size() == 1 ? names.get(0)
                : String.join(", ", names.subList(0, names.size() - 1))
                  + " и " + names.get(names.size() - 1);
        return "(" + list + (names.size() == 1 ? " чака" : " чакат") + " „Приеми“)";
    }

    private static void consider(String field, Map<String, String> current, String value, String source,
                                 Map<String, String> fills, Map<String, String> sources,
                                 List<Difference> differences, boolean askWhenDifferent) {
        if (blank(value)) {
            return;
        }
        String now = current.get(field);
        if (blank(now)) {
            fills.put(field, value.trim());
            // A missing source falls back to the generic EIK lookup label, so every fill has a
            // source and can later be reported by refused().
            sources.put(field, source == null ? "справка по ЕИК" : source);
        } else if (askWhenDifferent && !same(field, now, value)) {
            differences.add(new Difference(field, LABELS.getOrDefault(field, field),
                    now.trim(), value.trim(), source == null ? "справка по ЕИК" : source));
        }
    }

    /**
     * Дали написаното и върнатото са едно и също: телефоните по национален номер, ДДС и БАБХ
     * номерът по цифри, IBAN и BIC без разделители и без значение на регистъра, останалото по думи.
     */
    static boolean same(String field, String a, String b) {
        if (field.equals("phone") || field.equals("phoneSecond")) {
            String da = nationalDigits(a);
            // When a has no digits the result is always false. Two unparseable phones count as
            // different, not equal.
            return !da.isEmpty() && da.equals(nationalDigits(b));
        }
        if (field.equals("vatNumber") || field.equals("foodAgencyNumber")) {
            String da = a.replaceAll("\\D", "");
            // The same rule applies here: a value without digits never matches, so "BG 123" and
            // "123" match but "—" and "—" do not.
            return !da.isEmpty() && da.equals(b.replaceAll("\\D", ""));
        }
        if (field.equals("bankAccount") || field.equals("bic")) {
            // Separators and case are ignored: "BG80 bnbg 9661" equals "BG80BNBG9661".
            return a.replaceAll("[^\\p{L}\\p{N}]", "")
                    .equalsIgnoreCase(b.replaceAll("[^\\p{L}\\p{N}]", ""));
        }
        return loose(a).equals(loose(b));
    }

    private static String loose(String s) {
        // Case, punctuation and runs of spaces are ignored: "ул. Витоша, 1" and "УЛ ВИТОША 1" both
        // give "УЛ ВИТОША 1".
        return s.toUpperCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * Телефонът само с цифри, без кода 359 и водещите нули:
     * “+359 888 123 456” и “0888 123 456” дават едно и също.
     */
    static String nationalDigits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        if (d.startsWith("00359")) {
            d = d.substring(5);
        } else if (d.startsWith("359") && d.length() > 9) {
            // По-дълго от 9 цифри с 359 отпред — 359 е кодът на страната.
            d = d.substring(3);
        }
        // Stripping leading zeros makes "0888123456" give "888123456" as well. A null or empty
        // phone gives "".
        while (d.startsWith("0")) {
            d = d.substring(1);
        }
        return d;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** Ред със състоянието по регистъра и по ДДС, с датите на проверките. */
    static String statusLine(String registryStatus, Instant registryCheckedAt,
                             Boolean vatValid, Instant vatCheckedAt) {
        var parts = new ArrayList<String>();
        if (registryStatus != null && !registryStatus.isBlank()) {
            parts.add("По регистър: " + registryStatus
                    + (registryCheckedAt == null ? "" : " · проверено " + day(registryCheckedAt)));
        }
        if (vatValid != null) {
            parts.add("ДДС: " + (vatValid
                    ? "регистрирана"
                    : "НЕ е регистрирана по ЗДДС - без данъчен кредит")
                    + (vatCheckedAt == null ? "" : " · проверено " + day(vatCheckedAt)));
        }
        return String.join("   ", parts);
    }

    /**
     * Етикетът като част от изречение — с малка първа буква, освен когато е съкращение:
     * „ДДС номер“ е “ДДС номер”, „IBAN“ е “IBAN”, „Град“ е “град”.
     */
    static String inSentence(String label) {
        if (label == null || label.isEmpty()) return "";
        // A label counts as an abbreviation when its second letter is upper case. A one-letter
        // label is always lower-cased.
        boolean acronym = label.length() > 1 && Character.isUpperCase(label.charAt(1));
        return acronym ? label : Character.toLowerCase(label.charAt(0)) + label.substring(1);
    }

    /** Датата като {@code dd.MM.yyyy} по Europe/Sofia, не по часовника на компютъра. */
    static String day(Instant at) {
        // The zone is fixed, so the same instant shows the same day on every machine.
        return DateTimeFormatter.ofPattern("dd.MM.yyyy")
                .format(at.atZone(ZoneId.of("Europe/Sofia")));
    }
}
