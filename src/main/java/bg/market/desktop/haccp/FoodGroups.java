package bg.market.desktop.haccp;

import bg.market.desktop.KeptValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The food groups of the BFSA catalogue and the foods each group holds, read from a
 * bundled JSON resource.
 *
 * <p>A customer ticks a group or any food inside it. A group ticked whole is stored as
 * the group's own code; a food ticked alone is stored as that food's code. Group codes
 * and food codes are what a plan stores; this class turns them back into ticks and
 * printable lines.
 */
public final class FoodGroups {

    /** The code of something that is not food at all. */
    public static final String NOT_FOOD = "-";

    /** The code of a prepared food. */
    public static final String PREPARED = "P";

    /** The catalogue, read once. */
    private static volatile FoodGroups instance;

    private final String version;
    private final List<Group> groups;

    /**
     * The field initialisers for byCode and items run before this body even though they are
     * declared further down, so both maps exist when the loop fills them. A later group or food
     * with a code already seen replaces the earlier one in the map but stays in the groups list.
     */
    FoodGroups(String version, List<Group> groups) {
        this.version = version;
        this.groups = List.copyOf(groups);
        for (Group group : groups) {
            byCode.put(group.code(), group);
            for (Item item : group.items()) {
                items.put(item.code(), item);
            }
        }
    }

    /** One food the customer can tick. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Item(String code, String section, String name) { }

    /**
     * A group of foods. A group without items is ticked by its own code alone.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Group(String code, String letter, String name, List<Item> items) {

        public Group {
            items = items == null ? List.of() : items;
        }

        /** The heading a group prints under: letter and name, or the capitalised name when there is no letter. */
        public String title() {
            return letter == null || letter.isBlank()
                    ? capitalised(name)
                    : letter + ") " + name;
        }
    }

    /** The whole table as the JSON holds it. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Catalogue(String version, List<Group> groups) {
    }

    private final Map<String, Group> byCode = new LinkedHashMap<>();

    private final Map<String, Item> items = new LinkedHashMap<>();

    /** The BFSA catalogue, read once from the bundled resource. */
    public static FoodGroups bfsa() {
        // The read into a local and the volatile field let two threads that both find no catalogue
        // each load it; the last write wins and each returns its own fully built copy, which is
        // harmless because the two are equal.
        FoodGroups loaded = instance;
        if (loaded == null) {
            try (InputStream in = FoodGroups.class.getResourceAsStream("/haccp/food-groups-bfsa.json")) {
                if (in == null) {
                    throw new IllegalStateException("липсва /haccp/food-groups-bfsa.json");
                }
                // Properties the JSON holds beyond the records' components are skipped through
                // JsonIgnoreProperties, so extra fields in the resource do not fail the read.
                Catalogue catalogue = new ObjectMapper().readValue(in, Catalogue.class);
                loaded = new FoodGroups(catalogue.version(), catalogue.groups());
                instance = loaded;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return loaded;
    }

    /** The catalogue's version. */
    public String version() {
        return version;
    }

    /** All groups, in catalogue order. */
    public List<Group> groups() {
        return groups;
    }

    /** One group by its code, or {@code null}. */
    public Group group(String code) {
        return byCode.get(code);
    }

    /**
     * The group a code belongs to — a group's own code, or the part of a food code before
     * the dot — or {@code null} for a blank, not-food or unknown code.
     */
    public Group groupOf(String code) {
        if (code == null || code.isBlank() || NOT_FOOD.equals(code)) {
            return null;
        }
        int dot = code.indexOf('.');
        return byCode.get(dot < 0 ? code : code.substring(0, dot));
    }

    /**
     * The printable heading for a code: &quot;не е храна&quot; for {@value #NOT_FOOD}, the
     * group's title for a group code, the group's title and the food's name for a food
     * code, and the code itself when it belongs to no group.
     */
    public String label(String code) {
        if (NOT_FOOD.equals(code)) {
            return "не е храна";
        }
        Group group = groupOf(code);
        if (group == null) {
            return code == null ? "" : code;
        }
        if (group.code().equals(code)) {
            return group.title();
        }
        Item item = items.get(code);
        // A code whose group prefix is known but whose food is not still prints under its group
        // heading, with the raw code after it, e.g. "А) Мляко: 01.99".
        return item == null ? group.title() + ": " + code : group.title() + ": " + item.name();
    }

    /**
     * The lines the plan prints for what was ticked: one per group that is ticked whole
     * or has ticked foods, in catalogue order — the heading, then the names of the ticked
     * foods when there are any.
     */
    public List<String> printable(List<String> selected) {
        Set<String> chosen = new LinkedHashSet<>(selected == null ? List.of() : selected);
        List<String> lines = new ArrayList<>();
        for (Group group : groups) {
            List<String> names = group.items().stream()
                    .filter(item -> chosen.contains(item.code()))
                    .map(Item::name)
                    .toList();
            // A group is printed when its own code is ticked or when at least one of its foods is;
            // a food ticked inside a group that is also ticked whole is listed after the heading
            // as well.
            if (!chosen.contains(group.code()) && names.isEmpty()) {
                continue;
            }
            lines.add(names.isEmpty() ? group.title()
                    : group.title() + " - " + String.join(", ", names));
        }
        return lines;
    }

    /**
     * The codes the ticks store: a group's own code when the group is ticked, otherwise
     * the codes of its ticked foods.
     */
    public List<String> selectedCodes(Predicate<String> ticked) {
        List<String> codes = new ArrayList<>();
        for (Group group : groups) {
            // A ticked group stores only its own code, and the loop moves on without looking at
            // the group's foods, so their ticks are not stored as well.
            if (ticked.test(group.code())) {
                codes.add(group.code());
                continue;
            }
            for (Item item : group.items()) {
                if (ticked.test(item.code())) {
                    codes.add(item.code());
                }
            }
        }
        return codes;
    }

    /** The distinct groups the given codes belong to, in catalogue order. */
    public List<String> groupsTouched(List<String> selected) {
        Set<String> touched = new LinkedHashSet<>();
        for (String code : selected == null ? List.<String>of() : selected) {
            Group group = groupOf(code);
            if (group != null) {
                touched.add(group.code());
            }
        }
        return groups.stream()
                .map(Group::code)
                .filter(touched::contains)
                .toList();
    }

    /** Every code this table names, groups and then foods, in order. */
    public Set<String> codes() {
        Set<String> all = new LinkedHashSet<>(byCode.keySet());
        all.addAll(items.keySet());
        return Collections.unmodifiableSet(all);
    }

    /**
     * The known codes among the stored ones, spelled the way this table spells them,
     * whatever their case.
     */
    public Set<String> stepTicks(List<String> asRead) {
        Set<String> known = codes();
        Set<String> ticks = new LinkedHashSet<>();
        for (String code : asRead == null ? List.<String>of() : asRead) {
            String key = key(code);
            if (key != null && known.contains(key)) {
                ticks.add(key);
            }
        }
        return ticks;
    }

    /**
     * The codes to store after the ticks: a group whose ticks cover the same foods as the
     * stored codes keeps those codes as they were written; otherwise the group's own code
     * when it is ticked, else the codes of its ticked foods.
     */
    public List<String> kept(List<String> asRead, Predicate<String> ticked) {
        Set<String> read = stepTicks(asRead);
        List<String> chosen = new ArrayList<>();
        for (Group group : groups) {
            // When the old codes and the new ticks cover the same foods, the stored spelling is
            // kept, so a group stored as its food codes is not rewritten as the group code merely
            // because the step was reopened; only a real change in coverage rewrites the group.
            if (leaves(group, read::contains).equals(leaves(group, ticked))) {
                chosen.addAll(storedOf(group, asRead));
                continue;
            }
            if (ticked.test(group.code())) {
                chosen.add(group.code());
                continue;
            }
            group.items().stream().map(Item::code).filter(ticked).forEach(chosen::add);
        }
        return KeptValues.codes(asRead, chosen, codes());
    }

    /**
     * The foods a group's ticks cover: all of them when the group is ticked whole, else
     * the ticked ones; a group without foods covers only its own code.
     */
    private static Set<String> leaves(Group group, Predicate<String> ticked) {
        if (group.items().isEmpty()) {
            // A group without foods has nothing to expand, so its own code stands in as its single
            // leaf; otherwise ticking or unticking such a group would never count as a change.
            return ticked.test(group.code()) ? Set.of(group.code()) : Set.of();
        }
        boolean whole = ticked.test(group.code());
        Set<String> leaves = new LinkedHashSet<>();
        for (Item item : group.items()) {
            if (!whole && !ticked.test(item.code())) {
                continue;
            }
            leaves.add(item.code());
        }
        return leaves;
    }

    /** The stored codes this table does not know, blanks left out, each once. */
    public List<String> unknown(List<String> stored) {
        Set<String> known = codes();
        return stored == null ? List.of()
                : stored.stream().filter(c -> c != null && !c.isBlank() && !known.contains(key(c))).distinct().toList();
    }

    /** The groups the known stored codes belong to, in catalogue order. */
    public List<String> supplierTicks(List<String> stored) {
        Set<String> touched = new LinkedHashSet<>();
        for (String code : stepTicks(stored)) {
            // The codes from stepTicks are all known, so groupOf finds a group for each and the
            // code() call does not meet a null.
            touched.add(groupOf(code).code());
        }
        return groups.stream()
                .map(Group::code)
                .filter(touched::contains)
                .toList();
    }

    /** The stored codes the supplier step leaves untouched: those this table does not know. */
    public List<String> supplierKept(List<String> stored) {
        return unknown(stored);
    }

    /**
     * The codes to store for the ticked groups: each ticked group keeps its stored codes,
     * or takes its own code when it had none; groups no longer ticked take nothing.
     */
    public List<String> supplierCodes(List<String> stored, Collection<String> ticked) {
        Set<String> tickedKeys = new LinkedHashSet<>();
        for (String code : ticked == null ? List.<String>of() : ticked) {
            // Ticks are matched case-blind and blanks are dropped, so "01" and " 01 " name the
            // same group.
            if (key(code) != null) {
                tickedKeys.add(key(code));
            }
        }
        List<String> chosen = new ArrayList<>();
        for (Group group : groups) {
            if (!tickedKeys.contains(group.code())) {
                continue;
            }
            List<String> mine = storedOf(group, stored);
            // A newly ticked group with nothing stored yet takes its own code, which covers the
            // whole group.
            chosen.addAll(mine.isEmpty() ? List.of(group.code()) : mine);
        }
        return KeptValues.codes(stored, chosen, codes());
    }

    /** The known stored codes, as written, that belong to the given group. */
    private List<String> storedOf(Group group, List<String> stored) {
        Set<String> known = codes();
        List<String> mine = new ArrayList<>();
        for (String code : stored == null ? List.<String>of() : stored) {
            String key = key(code);
            // groupOf(key) cannot return null here: the key is a known code, and every known code
            // is a group code or a food code filed under its group, assuming food codes start with
            // their group code and a dot.
            if (key != null && known.contains(key) && group.code().equals(groupOf(key).code())) {
                mine.add(code);
            }
        }
        return mine;
    }

    /** A code trimmed and upper-cased, or {@code null} when it is blank. */
    private static String key(String code) {
        // Locale.ROOT keeps upper-casing independent of the machine's locale, so Latin codes are
        // not changed by locale-specific case rules.
        return code == null || code.isBlank() ? null : code.trim().toUpperCase(java.util.Locale.ROOT);
    }

    private static String capitalised(String text) {
        return text == null || text.isEmpty()
                ? ""
                : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** Keyword rules for the most recognisable cases; the customer confirms each suggestion. */
    private static final String[][] KEYWORDS = {
        { NOT_FOOD, "цигар", "тютюн", "канцелар", "мобил", "телефон", "любимц",
                "животни", "козмет", "перилн", "почиств", "битов", "вестни",
                "списани", "играчк", "батери", "хигиен" },
        { PREPARED, "скара", "грил", "салат", "кулинар", "готвен", "топла витрина" },
        { "01", "млеч", "сирен", "кашкав", "йогурт", "мляко" },
        { "03", "месо", "месн", "колбас", "салам", "шунк", "кайма", "пилешк",
                "пиле", "свинск", "телешк", "деликатес", "луканк", "суджук", "кренвирш" },
        { "04", "риба", "рибн", "морски", "скумри", "сьомга" },
        { "05", "яйц" },
        { "06", "олио", "мазнин", "маргарин" },
        { "08", "хляб", "хлебн", "тестен", "закуск", "сладкарск", "бисквит",
                "вафл", "кекс", "торт", "пасти", "печив", "солет" },
        { "07", "брашн", "ориз", "макарон", "спагети", "зърн", "мюсли", "юфка" },
        { "09", "боб", "фасул", "леща", "грах", "варив" },
        { "10", "зеленчу", "картоф", "гъби", "турши", "чипс" },
        { "11", "плод", "конфитюр", "компот", "мармалад", "нектар" },
        { "12", "ядк", "семк", "фъстъ" },
        { "13", "захар", "шоколад", "бонбон", "мед", "сладк", "дъвк" },
        { "14", "сол", "подправ", "оцет" },
        { "16", "вода", "води", "минерал" },
        { "17", "бира", "пиво" },
        { "18", "вино", "вина" },
        { "15", "безалкохолн", "газиран", "енергийн", "боза" },
        { "19", "алкохол", "ракия", "уиски", "водка", "джин", "коняк", "спиртн" },
        { "20", "кафе", "чай", "какао" },
        { "21", "консерв" },
        { "22", "замразен", "сладолед", "пица" },
        { "25", "детск", "бебешк", "диетичн" },
        { "24", "хранителни добавки", "витамин" },
        { "26", "майонез", "сос", "кетчуп", "дресинг", "супи", "бульон" },
        { "15", "сок", "напитк" },
    };

    /**
     * A best-guess group code for a warehouse article-group name, or {@code null} when
     * nothing is recognisable; the first rule with a matching keyword wins.
     */
    public static String suggest(String articleGroupName) {
        // Lower-casing uses the Bulgarian locale so that Cyrillic names match the lower-case
        // keyword stems.
        String name = articleGroupName == null ? "" : articleGroupName.toLowerCase(java.util.Locale.forLanguageTag("bg"));
        if (name.isBlank()) {
            return null;
        }
        // The order of the rules decides the result: the NOT_FOOD and PREPARED rules are tried
        // first, and code 15 appears twice so that "сок" and "напитк" are tried only after every
        // other rule. A short stem such as "сол" also matches any longer word that contains it.
        for (String[] rule : KEYWORDS) {
            for (int i = 1; i < rule.length; i++) {
                if (name.contains(rule[i])) {
                    return rule[0];
                }
            }
        }
        return null;
    }
}
