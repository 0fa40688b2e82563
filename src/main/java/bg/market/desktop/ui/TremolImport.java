/*
 * Turns the agent's JSON export of the old point-of-sale archive into an import plan and a
 * sales-history upload. read streams the JSON once. It keeps every top-level field except "sales"
 * as a tree and packs each sales row into three parallel arrays. plan matches each old article
 * against articles here by barcode, exact name key and near name, gives it a PLU and derives its
 * purchase price and markup. ownerRules then settles barcodes and names shared by the lines to be
 * created, using each old number's last sale day. proposeBarcodes, barcodeConflicts and
 * withBarcodes support a review of barcode choices, and history with upload turns the sales rows
 * of matched articles into per-article daily series.
 */
package bg.market.desktop.ui;

import bg.market.desktop.TillContext;
import bg.market.desktop.dto.DemandHistoryDtos;
import bg.market.desktop.dto.TaxGroupResponse;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Вносът от ТРЕМОЛ ПОС: агентът чете архива на базата и връща JSON
 * <pre>{"instance": "…", "articles": [{"id", "name", "shortName", "group", "vat", "price", "cost",
 *   "quantity", "unit", "barcodes": […]}], "firms": [{"name", "eik"}],
 *   "receipts": {"count", "from", "to"}, "sales": [[стар №, "yyyy-MM-dd", количество], …]}</pre>
 * Редовете на продажбите се четат поточно в компактни масиви; всичко друго остава като JSON.
 * Тук е и планът: кое се създава, кое се пропуска, общите баркодове и еднаквите имена.
 */
final class TremolImport {

    /**
     * Turns the ISO day strings of the receipts range into day.month.year text for the sales
     * summary.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /** Латинските букви, които се пишат като кирилски. */
    private static final String LATIN = "ABCEHKMOPTXY";
    /**
     * Pairs with LATIN by position: the character at index i of LATIN becomes the character at
     * index i here, so both strings must keep the same length and order.
     */
    private static final String CYRILLIC = "АВСЕНКМОРТХУ";

    private TremolImport() {
    }

    /** Прочетеното от агента: данните и редовете на продажбите. */
    record Extract(JsonNode data, SaleLines lines) {}

    /** Редовете на продажбите: стар номер, ден (епохален) и количество, ред по ред. */
    record SaleLines(int[] articles, int[] days, double[] quantities) {
        /**
         * All three arrays have this length, because read fills them from the same rows.
         */
        int size() {
            return articles.length;
        }
    }

    /** Артикул, който вече го има тук. */
    record Known(UUID id, String name, String displayName, List<String> barcodes) {}

    /** Артикул с ключовете на имената си. */
    record Keyed(Known known, String nameKey, String displayKey) {
        /**
         * Computes both keys once, so that the similarity search does not recompute them per
         * comparison; a null display name gives an empty key.
         */
        static Keyed of(Known known) {
            return new Keyed(known, key(known.name()), key(known.displayName()));
        }
    }

    /** Близък артикул тук и дали числата в имената са същите. */
    record Similar(UUID id, String name, boolean sameNumbers) {}

    /** Един артикул от старата програма: създава се, когато {@code skip} е null. */
    record Line(int oldId, String name, String oldName, String displayName, String group, UUID taxGroupId,
                Integer plu, String pluNote, BigDecimal purchase, BigDecimal markup, boolean weighted,
                BigDecimal sale, BigDecimal oldSell, String unit, List<String> barcodes, BigDecimal stock,
                String skip, UUID existingId, Similar similar, Integer mergedInto) {

        /**
         * A line is created exactly when it has no skip reason; existingId or mergedInto then tell
         * where its sales belong instead.
         */
        boolean creates() {
            return skip == null;
        }

        /** Отметнат като същия като близкия артикул тук: не се създава, продажбите отиват към него. */
        Line asSame() {
            // Only valid when similar is set, since its name and id are read; everything but the
            // skip reason and existingId is kept.
            return with(name, oldName, pluNote, barcodes, stock, "същият като „" + similar.name() + "“ тук",
                    similar.id(), mergedInto);
        }

        /**
         * Copies the line, replacing only the eight fields that the later passes change; oldId,
         * prices, unit, group, tax group and similar stay as they were.
         */
        Line with(String name, String oldName, String pluNote, List<String> barcodes, BigDecimal stock,
                  String skip, UUID existingId, Integer mergedInto) {
            return new Line(oldId, name, oldName, displayName, group, taxGroupId, plu, pluNote, purchase, markup,
                    weighted, sale, oldSell, unit, barcodes, stock, skip, existingId, similar, mergedInto);
        }
    }

    /**
     * Lines keep the order of the exported articles; groups are distinct and in order of first
     * appearance; salesSummary is null without receipts; firms counts firms that have a non-blank
     * EIK.
     */
    record Plan(List<Line> lines, List<String> groups, String salesSummary, int firms) {
        int toCreate() {
            return (int) lines.stream().filter(Line::creates).count();
        }
    }

    /** Историята на продажбите за прогнозата; празна, когато никой артикул няма съответствие. */
    record History(List<DemandHistoryDtos.ArticleHistory> articles, List<LocalDate> openDays,
                   List<String> unmatched, String dropped) {
        boolean empty() {
            return articles.isEmpty();
        }
    }

    // ---- четене ----------------------------------------------------------------------------

    static Extract read(InputStream in, ObjectMapper mapper) throws IOException {
        // Every top-level field except sales collects here as a tree, so that plan and history can
        // read articles, firms and receipts later.
        ObjectNode data = mapper.createObjectNode();
        // Each row's article and day wait here, and its quantity in the next list, until the row
        // count is known and the primitive arrays can be sized.
        List<int[]> ints = new ArrayList<>();
        List<Double> quantities = new ArrayList<>();
        try (JsonParser p = mapper.getFactory().createParser(in)) {
            if (p.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Агентът не върна данни.");
            }
            // Walks the fields of the top-level object; the loop ends on its END_OBJECT.
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.currentName();
                // Moves onto the value; readTree consumes the whole value, nested parts included,
                // so the next nextToken lands on the following field name.
                p.nextToken();
                if (!"sales".equals(field)) {
                    data.set(field, mapper.readTree(p));
                    continue;
                }
                // Each sales row is an inner array of old number, ISO day and quantity; the loop
                // ends at the outer array's END_ARRAY.
                while (p.nextToken() == JsonToken.START_ARRAY) {
                    p.nextToken();
                    int article = p.getIntValue();
                    p.nextToken();
                    // Days are kept as epoch days, so later code compares and takes maxima on
                    // plain ints: consecutive days differ by exactly 1.
                    int day = (int) LocalDate.parse(p.getText()).toEpochDay();
                    p.nextToken();
                    quantities.add(p.getDoubleValue());
                    ints.add(new int[] {article, day});
                    // Steps past the row's END_ARRAY, so the loop test sees either the next row's
                    // START_ARRAY or the end of the outer array.
                    p.nextToken();
                }
            }
        }
        // Copies into primitive arrays, which hold the many sales rows far more compactly than
        // boxed lists.
        int n = ints.size();
        int[] articles = new int[n];
        int[] days = new int[n];
        double[] qty = new double[n];
        for (int i = 0; i < n; i++) {
            articles[i] = ints.get(i)[0];
            days[i] = ints.get(i)[1];
            qty[i] = quantities.get(i);
        }
        return new Extract(data, new SaleLines(articles, days, qty));
    }

    // ---- имена ------------------------------------------------------------------------------

    /** Ключът на име: главни букви, латинските двойници като кирилица, без препинателни знаци. */
    static String key(String name) {
        // A null name gives an empty key, which the callers treat as no name.
        if (name == null) return "";
        StringBuilder sb = new StringBuilder();
        // Uppercases with Locale.ROOT, so the result does not depend on the machine's locale.
        String upper = name.toUpperCase(Locale.ROOT);
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            // Latin look-alike letters become their Cyrillic twins, so a name typed partly in
            // Latin matches the Cyrillic spelling.
            int latin = LATIN.indexOf(c);
            if (latin >= 0) c = CYRILLIC.charAt(latin);
            // A comma or dot between two digits becomes '.', and other non-alphanumerics become
            // spaces: "Мляко, 1,5%" gives "МЛЯКО  1.5 ", which the last step turns into "МЛЯКО
            // 1.5".
            boolean decimal = (c == ',' || c == '.') && i > 0 && i + 1 < upper.length()
                    && Character.isDigit(upper.charAt(i - 1)) && Character.isDigit(upper.charAt(i + 1));
            sb.append(decimal ? '.' : Character.isLetterOrDigit(c) ? c : ' ');
        }
        return sb.toString().trim().replaceAll(" +", " ");
    }

    /** Думите на ключа, подредени - редът им в името не е разлика. */
    static String words(String key) {
        // A blank key gives "", which similarKeyed skips.
        if (key == null || key.isBlank()) return "";
        String[] words = key.split(" ");
        // Sorting makes word order irrelevant: "1.5 МЛЯКО" and "МЛЯКО 1.5" both give "1.5 МЛЯКО".
        Arrays.sort(words);
        return String.join(" ", words);
    }

    /** Най-близкият от {@code others}: разлика до една буква (до две при дълго име) в думите. */
    static Similar similarKeyed(List<Keyed> others, String nameKey, String displayKey) {
        Similar best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Keyed other : others) {
            // Compares both keys of the new article with both keys of each candidate, four pairs
            // in all, after sorting their words.
            for (String mine : new String[] {nameKey, displayKey}) {
                for (String theirs : new String[] {other.nameKey(), other.displayKey()}) {
                    String a = words(mine);
                    String b = words(theirs);
                    if (a.isEmpty() || b.isEmpty()) continue;
                    int d = distance(a, b);
                    // The allowance depends on the shorter string: 12 or more characters allow 2
                    // edits, 4 or more allow 1, and shorter strings must be equal. For example,
                    // "КАФЕ" against "КАФЕТ" has a distance of 1 and passes.
                    int allowed = Math.min(a.length(), b.length()) >= 12 ? 2 : Math.min(a.length(), b.length()) >= 4 ? 1 : 0;
                    // The strict comparison keeps the first match at the best distance, so
                    // candidate order decides ties.
                    if (d <= allowed && d < bestDistance) {
                        bestDistance = d;
                        // sameNumbers compares the sorted number tokens, so "МЛЯКО 1.5" and "МЛЯКО
                        // 3.5" are within one edit but are flagged as having different numbers.
                        best = new Similar(other.known().id(), other.known().name(), numbers(a).equals(numbers(b)));
                    }
                }
            }
        }
        return best;
    }

    private static List<String> numbers(String key) {
        List<String> found = new ArrayList<>();
        // Splits on runs of anything other than digits and dots, and keeps parts that start with a
        // digit: "1.5 МЛЯКО" gives ["1.5"].
        for (String part : key.split("[^0-9.]+")) {
            if (!part.isEmpty() && Character.isDigit(part.charAt(0))) found.add(part);
        }
        found.sort(null);
        return found;
    }

    /**
     * Edit distance (insert, delete, substitute) computed with two rolling rows, so memory grows
     * only with b.
     */
    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                // Takes the cheapest of an insertion, a deletion, or a substitution that costs
                // nothing when the characters match.
                current[j] = Math.min(Math.min(current[j - 1], previous[j]) + 1,
                        previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            // Swapping makes previous hold the row just computed; with an empty a the loop never
            // runs and row 0 already gives b's length.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }

    // ---- планът -----------------------------------------------------------------------------

    static Plan plan(JsonNode data, Set<Integer> occupied, List<Known> known, List<TaxGroupResponse> taxGroups) {
        // Barcode and name-key lookups keep the first known article that has the value, because
        // putIfAbsent ignores later ones.
        Map<String, Known> byBarcode = new HashMap<>();
        Map<String, Known> byKey = new HashMap<>();
        List<Keyed> keyed = new ArrayList<>();
        // Maps each form of a known article's sorted keys to that article's index in keyed;
        // candidates sharing a form are the only ones passed to similarKeyed.
        Map<String, Set<Integer>> byForm = new HashMap<>();
        for (Known k : known) {
            for (String b : k.barcodes() == null ? List.<String>of() : k.barcodes()) byBarcode.putIfAbsent(b, k);
            Keyed one = Keyed.of(k);
            byKey.putIfAbsent(one.nameKey(), k);
            if (!one.displayKey().isEmpty()) byKey.putIfAbsent(one.displayKey(), k);
            for (String form : forms(one.nameKey(), one.displayKey())) {
                // The index is taken before the add below, so keyed.size() is this article's
                // position.
                byForm.computeIfAbsent(form, f -> new LinkedHashSet<>()).add(keyed.size());
            }
            keyed.add(one);
        }
        // PLUs of this import join the occupied ones, so an old number claimed by an earlier line
        // counts as taken. Fresh numbers start above the largest occupied PLU, or at 1 when none
        // is occupied.
        Set<Integer> usedPlu = new HashSet<>(occupied);
        int nextPlu = usedPlu.stream().max(Integer::compare).orElse(0);
        Set<String> groups = new LinkedHashSet<>();
        List<Line> lines = new ArrayList<>();
        for (JsonNode a : data.path("articles")) {
            int oldId = a.path("id").asInt();
            String name = a.path("name").asText("").trim().replaceAll(" +", " ");
            String shortName = a.path("shortName").asText("").trim();
            // The short name becomes the display name only when it is not empty and differs from
            // the name ignoring case.
            String displayName = shortName.isEmpty() || shortName.equalsIgnoreCase(name) ? null : shortName;
            String group = a.path("group").asText("").trim();
            if (!group.isEmpty()) groups.add(group);
            List<String> barcodes = new ArrayList<>();
            for (JsonNode b : a.path("barcodes")) {
                String code = b.asText("").trim();
                // Blank and repeated barcodes are dropped; the first-seen order is kept.
                if (!code.isEmpty() && !barcodes.contains(code)) barcodes.add(code);
            }
            BigDecimal vat = decimal(a.path("vat"));
            BigDecimal sale = decimal(a.path("price"));
            // A missing price counts as zero in the calculations, while sale itself stays null.
            BigDecimal oldSell = sale == null ? BigDecimal.ZERO : sale;
            BigDecimal cost = decimal(a.path("cost"));
            BigDecimal quantity = decimal(a.path("quantity"));
            String unit = unit(a.path("unit").asText(""));
            boolean weighted = "KILOGRAM".equals(unit);
            TaxGroupResponse tax = taxGroup(taxGroups, vat);
            BigDecimal rate = tax == null || tax.vatPercent() == null ? BigDecimal.ZERO : tax.vatPercent();
            // The price without VAT: 12.00 at 20% gives 12.00 / 1.20 = 10.0000.
            BigDecimal net = oldSell.divide(BigDecimal.ONE.add(rate.movePointLeft(2)), 4, RoundingMode.HALF_UP);
            BigDecimal purchase = cost != null && cost.signum() > 0 ? cost : net;
            // Markup as a percentage of purchase: a price of 12 over a purchase of 10 gives 20.00.
            // A zero purchase only occurs with a zero price, and dividing by 1 then yields 0.
            BigDecimal markup = oldSell.subtract(purchase).multiply(BigDecimal.valueOf(100))
                    .divide(purchase.signum() == 0 ? BigDecimal.ONE : purchase, 2, RoundingMode.HALF_UP);

            String skip = null;
            UUID existing = null;
            Similar similar = null;
            // The first of the article's barcodes that is known here decides the match.
            Known sameCode = barcodes.stream().map(byBarcode::get).filter(k -> k != null).findFirst().orElse(null);
            Known sameName = byKey.get(key(name));
            // The checks run in order: no name, then a known barcode, then an exact name key. Only
            // when all fail is a near name looked for, and even then the line is still created.
            if (name.isEmpty()) {
                skip = "без име";
            } else if (sameCode != null) {
                skip = "баркодът му вече е на „" + sameCode.name() + "“ тук";
                existing = sameCode.id();
            } else if (sameName != null) {
                skip = "вече го има тук";
                existing = sameName.id();
            } else {
                Set<Integer> candidates = new LinkedHashSet<>();
                for (String form : forms(key(name), key(displayName))) {
                    candidates.addAll(byForm.getOrDefault(form, Set.of()));
                }
                similar = candidates.isEmpty() ? null
                        : similarKeyed(candidates.stream().map(keyed::get).toList(), key(name), key(displayName));
            }
            Integer plu = null;
            String pluNote = "";
            if (skip == null) {
                // A positive old number becomes the PLU when it is free. Otherwise the search
                // continues from nextPlu: with {5, 7} occupied, a taken old number 5 gets PLU 8.
                // nextPlu only grows.
                if (oldId > 0 && usedPlu.add(oldId)) {
                    plu = oldId;
                } else {
                    while (usedPlu.contains(++nextPlu)) { }
                    usedPlu.add(nextPlu);
                    plu = nextPlu;
                    pluNote = "стар № " + oldId + " е зает - PLU " + plu;
                }
            }
            // oldName and mergedInto start null; ownerRules fills them. Stock is kept only when
            // the quantity is positive.
            lines.add(new Line(oldId, name, null, displayName, group.isEmpty() ? null : group,
                    tax == null ? null : tax.id(), plu, pluNote, purchase, markup, weighted, sale, oldSell, unit,
                    barcodes, quantity != null && quantity.signum() > 0 ? quantity : null, skip, existing,
                    similar, null));
        }
        int firms = 0;
        for (JsonNode f : data.path("firms")) {
            if (!f.path("eik").asText("").isBlank()) firms++;
        }
        JsonNode receipts = data.path("receipts");
        // The summary appears only for a positive receipt count; a missing from or to day shows as
        // "?".
        String sales = receipts.path("count").asInt() <= 0 ? null
                : receipts.path("count").asInt() + " бона от " + dayText(receipts.path("from").asText(null))
                        + " до " + dayText(receipts.path("to").asText(null));
        return new Plan(lines, new ArrayList<>(groups), sales, firms);
    }

    private static Set<String> forms(String nameKey, String displayKey) {
        Set<String> forms = new LinkedHashSet<>(DuplicatePairs.oneLetterLeftOut(words(nameKey)));
        forms.addAll(DuplicatePairs.oneLetterLeftOut(words(displayKey)));
        return forms;
    }

    private static String dayText(String iso) {
        return iso == null ? "?" : DAY.format(LocalDate.parse(iso));
    }

    private static BigDecimal decimal(JsonNode node) {
        // JSON numbers are read exactly, text goes through MinMaxEditor.parse, and anything else,
        // such as a missing field, gives null.
        return node.isNumber() ? node.decimalValue() : node.isTextual() ? MinMaxEditor.parse(node.asText()) : null;
    }

    private static String unit(String old) {
        String u = old.trim().toLowerCase(Locale.ROOT);
        // Matches the lower-cased unit by Cyrillic prefix or exact Latin abbreviation; anything
        // else counts as pieces.
        return u.startsWith("кг") || u.equals("kg") ? "KILOGRAM"
                : u.startsWith("л") || u.equals("l") ? "LITER"
                : u.startsWith("м") || u.equals("m") ? "METER" : "PIECE";
    }

    /** Данъчната група тук със същия процент ДДС; без процент - първата. */
    private static TaxGroupResponse taxGroup(List<TaxGroupResponse> groups, BigDecimal vat) {
        for (TaxGroupResponse g : groups) {
            // compareTo makes 20 and 20.00 equal. A given VAT with no matching group gives null,
            // so the line has no tax group and a zero rate.
            if (vat != null && g.vatPercent() != null && g.vatPercent().compareTo(vat) == 0) return g;
        }
        return vat == null && !groups.isEmpty() ? groups.get(0) : null;
    }

    // ---- общи баркодове и еднакви имена --------------------------------------------------

    /** Последният ден с продажба на всеки стар номер (епохален ден). */
    static Map<Integer, Integer> lastSales(SaleLines lines) {
        Map<Integer, Integer> last = new HashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            // Keeps the latest epoch day seen for each old number.
            last.merge(lines.articles()[i], lines.days()[i], Math::max);
        }
        return last;
    }

    /** По-скоро продаваният е пръв; без продажби - накрая; при равни - по реда в плана. */
    private static Comparator<Line> bySales(Map<Integer, Integer> last) {
        // Old numbers without sales map to Integer.MIN_VALUE and so sort last after reversing.
        // Stream sorting is stable, so ties keep plan order.
        return Comparator.comparing((Line l) -> last.getOrDefault(l.oldId(), Integer.MIN_VALUE)).reversed();
    }

    /**
     * Еднакво име и общ баркод - сливат се в продавания последно; общи баркодове на различни имена
     * - артикул, чиито баркодове всички остават за продавани по-скоро, не се качва; еднакво име с
     * различни баркодове - към името се добавя цифра.
     */
    static Plan ownerRules(Plan plan, SaleLines sales, Set<String> namesHere) {
        Map<Integer, Integer> last = lastSales(sales);
        // Keyed by old number in plan order; a later put replaces a line in its place without
        // moving it.
        Map<Integer, Line> lines = new LinkedHashMap<>();
        plan.lines().forEach(l -> lines.put(l.oldId(), l));
        for (List<Line> holders : shared(lines.values()).values()) {
            // Holders are re-read from the map, because an earlier group may have merged one of
            // them; merged lines no longer create and drop out.
            List<Line> now = holders.stream().map(l -> lines.get(l.oldId())).filter(Line::creates)
                    .sorted(bySales(last)).toList();
            if (now.size() < 2) continue;
            Line keeper = now.get(0);
            for (Line other : now.subList(1, now.size())) {
                // A holder with the same name key as the keeper merges into it. The keeper gets
                // the union of barcodes, its own first, and the summed stock: 3 and 2 give 5, and
                // a null stock counts as absent. The other line records the keeper's old number.
                if (key(other.name()).equals(key(keeper.name()))) {
                    List<String> codes = new ArrayList<>(keeper.barcodes());
                    other.barcodes().stream().filter(c -> !codes.contains(c)).forEach(codes::add);
                    BigDecimal stock = other.stock() == null ? keeper.stock()
                            : keeper.stock() == null ? other.stock() : keeper.stock().add(other.stock());
                    keeper = keeper.with(keeper.name(), keeper.oldName(), keeper.pluNote(), codes, stock, null, null, null);
                    lines.put(other.oldId(), other.with(other.name(), other.oldName(), other.pluNote(), other.barcodes(),
                            other.stock(), "слят с „" + keeper.name() + "“ - същото име и баркод", null, keeper.oldId()));
                }
            }
            // The keeper is written back even when unchanged, which is harmless.
            lines.put(keeper.oldId(), keeper);
        }
        // Recomputed after the merges, so merged lines no longer count as holders.
        Map<String, List<Line>> shared = shared(lines.values());
        Map<String, Line> owner = new HashMap<>();
        // Each shared barcode belongs to its most recently sold holder.
        shared.forEach((code, holders) -> owner.put(code, holders.stream().sorted(bySales(last)).findFirst().get()));
        for (Line line : List.copyOf(lines.values())) {
            if (!line.creates() || line.barcodes().isEmpty()) continue;
            // A line is dropped only when every one of its barcodes belongs to another line; a
            // line that owns at least one barcode keeps all of them here.
            boolean lost = line.barcodes().stream().allMatch(c -> owner.containsKey(c) && owner.get(c).oldId() != line.oldId());
            if (lost) {
                Line keeper = owner.get(line.barcodes().get(0));
                lines.put(line.oldId(), line.with(line.name(), line.oldName(), line.pluNote(), line.barcodes(), line.stock(),
                        "без баркод не се качва - баркодът остава за продавания по-скоро „" + keeper.name() + "“",
                        null, null));
            }
        }
        Map<String, List<Line>> byName = new LinkedHashMap<>();
        lines.values().stream().filter(Line::creates)
                .forEach(l -> byName.computeIfAbsent(key(l.name()), k -> new ArrayList<>()).add(l));
        // The reserved keys cover names here and all created names, so a numbered name never
        // collides with either.
        Set<String> taken = new HashSet<>();
        namesHere.forEach(n -> taken.add(key(n)));
        lines.values().stream().filter(Line::creates).forEach(l -> taken.add(key(l.name())));
        for (List<Line> same : byName.values()) {
            List<Line> sorted = same.stream().sorted(bySales(last)).toList();
            // The most recently sold line keeps the plain name, and the others take the first free
            // number from 2. If "Хляб 2" already exists here, the second "Хляб" becomes "Хляб 3".
            for (Line other : sorted.subList(1, sorted.size())) {
                int digit = 2;
                while (taken.contains(key(other.name() + " " + digit))) digit++;
                String renamed = other.name() + " " + digit;
                taken.add(key(renamed));
                String note = (other.pluNote().isEmpty() ? "" : other.pluNote() + "; ")
                        + "името „" + other.name() + "“ е и друг артикул с друг баркод";
                // The previous name goes into oldName, and the reason is appended after any PLU
                // note.
                lines.put(other.oldId(), other.with(renamed, other.name(), note, other.barcodes(), other.stock(),
                        null, null, null));
            }
        }
        return new Plan(new ArrayList<>(lines.values()), plan.groups(), plan.salesSummary(), plan.firms());
    }

    private static Map<String, List<Line>> shared(Iterable<Line> lines) {
        // Only created lines count; the map keeps the first-seen barcode order.
        Map<String, List<Line>> byCode = new LinkedHashMap<>();
        for (Line l : lines) {
            if (l.creates()) l.barcodes().forEach(c -> byCode.computeIfAbsent(c, k -> new ArrayList<>()).add(l));
        }
        // Barcodes with a single holder are removed, so each remaining entry has at least two
        // holders.
        byCode.values().removeIf(holders -> holders.size() < 2);
        return byCode;
    }

    /** Баркодовете, които са на няколко от създаваните артикула. */
    static Map<String, List<Line>> sharedBarcodes(Plan plan) {
        return shared(plan.lines());
    }

    /** Предложението: всеки общ баркод остава само за продавания последно. */
    static Map<Integer, List<String>> proposeBarcodes(Plan plan, Map<Integer, Integer> lastSale) {
        Map<String, List<Line>> shared = sharedBarcodes(plan);
        Map<Integer, List<String>> proposal = new LinkedHashMap<>();
        // Every line holding a shared barcode starts from a full copy of its barcodes; lines with
        // no shared barcode are absent from the proposal.
        shared.values().forEach(holders -> holders.forEach(l -> proposal.put(l.oldId(), new ArrayList<>(l.barcodes()))));
        shared.forEach((code, holders) -> {
            Line keeper = holders.stream().sorted(bySales(lastSale)).findFirst().get();
            // The shared code is removed from every holder except the most recently sold one,
            // which is found by identity.
            holders.stream().filter(l -> l != keeper).forEach(l -> proposal.get(l.oldId()).remove(code));
        });
        return proposal;
    }

    /** Какво пречи на избраните баркодове: един баркод на два артикула или вече на артикул тук. */
    static List<String> barcodeConflicts(Plan plan, Map<Integer, List<String>> chosen, List<Known> known) {
        Map<String, String> holder = new HashMap<>();
        for (Known k : known) {
            // Each barcode here is credited to the first known article that has it.
            for (String b : k.barcodes() == null ? List.<String>of() : k.barcodes()) holder.putIfAbsent(b, "„" + k.name() + "“ тук");
        }
        List<String> wrong = new ArrayList<>();
        Map<String, String> taken = new HashMap<>();
        for (Line l : plan.lines()) {
            if (!l.creates()) continue;
            // A line without a choice keeps its current barcodes.
            for (String code : chosen.getOrDefault(l.oldId(), l.barcodes())) {
                String here = holder.get(code);
                // The first created line to claim a code is recorded. A code already used here is
                // reported for every line that holds it, and that message replaces the duplicate
                // one.
                String before = taken.putIfAbsent(code, l.name());
                if (here != null) {
                    wrong.add(code + " вече е на " + here + ".");
                } else if (before != null) {
                    wrong.add(code + " е и на „" + before + "“, и на „" + l.name() + "“.");
                }
            }
        }
        return wrong;
    }

    static Plan withBarcodes(Plan plan, Map<Integer, List<String>> approved) {
        List<Line> lines = new ArrayList<>();
        for (Line l : plan.lines()) {
            // Only lines whose old number is in approved get new barcodes, as an unmodifiable
            // copy; skip, existing and merge fields are kept.
            List<String> codes = approved.get(l.oldId());
            lines.add(codes == null ? l : l.with(l.name(), l.oldName(), l.pluNote(), List.copyOf(codes), l.stock(),
                    l.skip(), l.existingId(), l.mergedInto()));
        }
        return new Plan(lines, plan.groups(), plan.salesSummary(), plan.firms());
    }

    // ---- историята на продажбите ---------------------------------------------------------

    /** Продажбите по дни към артикулите тук; null, когато архивът няма продажби. */
    static History history(JsonNode data, SaleLines lines, Map<Integer, UUID> matched) {
        // No sales rows gives null rather than an empty History.
        if (lines.size() == 0) return null;
        Map<Integer, String> names = new HashMap<>();
        for (JsonNode a : data.path("articles")) names.put(a.path("id").asInt(), a.path("name").asText("").trim());
        Set<Integer> open = new TreeSet<>();
        Map<UUID, TreeMap<Integer, Double>> byArticle = new LinkedHashMap<>();
        Map<UUID, Set<Integer>> sources = new HashMap<>();
        Set<String> unmatched = new LinkedHashSet<>();
        int dropped = 0;
        for (int i = 0; i < lines.size(); i++) {
            int old = lines.articles()[i];
            // Every row's day counts as an open day, even when the row is later dropped or
            // unmatched.
            open.add(lines.days()[i]);
            // Rows with zero or negative quantity, such as voids and returns, are only counted.
            if (lines.quantities()[i] <= 0) {
                dropped++;
                continue;
            }
            UUID id = matched.get(old);
            if (id == null) {
                // An unmatched old number is listed by its exported name, or as "стар № n" when
                // the articles have none.
                unmatched.add(names.getOrDefault(old, "стар № " + old));
                continue;
            }
            // Quantities add up per day for each article here, including when several old numbers
            // map to the same article.
            byArticle.computeIfAbsent(id, k -> new TreeMap<>()).merge(lines.days()[i], lines.quantities()[i], Double::sum);
            sources.computeIfAbsent(id, k -> new TreeSet<>()).add(old);
        }
        List<DemandHistoryDtos.ArticleHistory> articles = new ArrayList<>();
        byArticle.forEach((id, days) -> {
            // Each series starts at its first sale day, and the days become offsets from it: days
            // 100, 101 and 105 give offsets [0, 1, 5]. The TreeMap keeps them in ascending order.
            int from = days.firstKey();
            int[] offsets = days.keySet().stream().mapToInt(d -> d - from).toArray();
            double[] quantities = days.values().stream().mapToDouble(Double::doubleValue).toArray();
            List<String> olds = sources.get(id).stream().map(String::valueOf).toList();
            // The old numbers are joined in ascending order, and the name comes from the smallest
            // one.
            articles.add(new DemandHistoryDtos.ArticleHistory(id, String.join(",", olds),
                    names.get(sources.get(id).iterator().next()), null, LocalDate.ofEpochDay(from), offsets, quantities));
        });
        return new History(articles, open.stream().map(d -> LocalDate.ofEpochDay(d)).toList(),
                new ArrayList<>(unmatched),
                dropped == 0 ? null : "Пропуснати " + dropped + " реда със сторно или връщане (количество до нула).");
    }

    static DemandHistoryDtos.Upload upload(History history, String fileName) {
        // history must not be null; history() returns null when the archive has no sales rows. The
        // upload is tagged "TREMOL", uses the current location and carries a description that ends
        // with the file name.
        return new DemandHistoryDtos.Upload("TREMOL", TillContext.locationId(), history.openDays(),
                history.articles(), "ТРЕМОЛ ПОС, " + fileName);
    }
}
