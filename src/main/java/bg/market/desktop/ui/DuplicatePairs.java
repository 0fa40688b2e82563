package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Double entries in the article list - pure logic, testable. Two ways a pair is found: the same name key shared by
 * several articles, and a near repeat judged by the Tremol importer's own similarity measure. Dismissed pairs are
 * left out entirely.
 */
final class DuplicatePairs {

    /** Articles sharing one name key are offered as pairs only when at most this many share it. */
    static final int MOST_COPIES = 4;

    /** Why the pair was found - shown to the user, so they judge it for themselves. */
    enum Why {
        SAME_NAME("Едно име, записано различно"),
        NEAR_SAME_NUMBERS("Близко изписване, същите числа"),
        NEAR("Близко изписване, различни числа - проверете");

        final String label;

        Why(String label) {
            this.label = label;
        }
    }

    /** One pair on offer; its key does not depend on the order of the two articles. */
    record Pair(ArticleResponse first, ArticleResponse second, Why why) {

        String key() {
            return key(first.id(), second.id());
        }

        static String key(UUID a, UUID b) {
            // Both orders of the same two ids give one string, so a dismissal stored for (a, b)
            // also hides (b, a).
            return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
        }
    }

    private DuplicatePairs() {}

    /** The pairs among the active articles, minus the dismissed ones (see {@link Pair#key}). */
    static List<Pair> find(List<ArticleResponse> articles, Set<String> dismissed) {
        // Inactive articles take no part, so they are never offered in any pair.
        List<ArticleResponse> active = articles.stream().filter(ArticleResponse::active).toList();
        Map<String, Pair> pairs = new LinkedHashMap<>();

        // 1. Same name key shared by several articles.
        Map<String, Set<ArticleResponse>> byKey = new LinkedHashMap<>();
        for (ArticleResponse a : active) {
            for (String key : keys(a)) {
                byKey.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(a);
            }
        }
        for (Set<ArticleResponse> same : byKey.values()) {
            // A key shared by more than MOST_COPIES articles is taken as a common name rather than
            // a repeat; five sharing it would give ten pairs.
            if (same.size() > MOST_COPIES) continue;
            List<ArticleResponse> list = new ArrayList<>(same);
            for (int i = 0; i < list.size(); i++) {
                for (int j = i + 1; j < list.size(); j++) {
                    // Every unordered pair inside the group once: three articles give three pairs,
                    // four give six.
                    add(pairs, list.get(i), list.get(j), Why.SAME_NAME, dismissed);
                }
            }
        }

        // 2. Near repeats, judged by the importer's own similarity measure.
        List<TremolImport.Keyed> keyed = new ArrayList<>();
        List<Set<String>> formsOf = new ArrayList<>();
        Map<UUID, ArticleResponse> byId = new LinkedHashMap<>();
        Map<String, Set<Integer>> byForm = new LinkedHashMap<>();
        for (ArticleResponse a : active) {
            TremolImport.Keyed k = TremolImport.Keyed.of(
                    new TremolImport.Known(a.id(), a.fullName(), a.displayName(), a.barcodes()));
            // The index into keyed and formsOf is the article's position, and byForm refers to
            // articles by this number.
            int index = keyed.size();
            keyed.add(k);
            byId.put(a.id(), a);
            // Forms to file the article under: the words as a whole, and with any one character left out.
            Set<String> forms = new LinkedHashSet<>(oneLetterLeftOut(TremolImport.words(k.nameKey())));
            forms.addAll(oneLetterLeftOut(TremolImport.words(k.displayKey())));
            formsOf.add(forms);
            for (String form : forms) {
                // Two names that differ by one inserted, dropped or changed character share at
                // least one form, so they meet as candidates.
                byForm.computeIfAbsent(form, f -> new LinkedHashSet<>()).add(index);
            }
        }
        for (int i = 0; i < keyed.size(); i++) {
            TremolImport.Keyed mine = keyed.get(i);
            // Compare only with articles sharing a form - the unrelated ones are never looked at.
            Set<Integer> candidates = new LinkedHashSet<>();
            for (String form : formsOf.get(i)) {
                candidates.addAll(byForm.getOrDefault(form, Set.of()));
            }
            // An article always shares its own forms, so it is removed before it is compared with
            // itself.
            candidates.remove(i);
            if (candidates.isEmpty()) continue;
            List<TremolImport.Keyed> others = candidates.stream().map(keyed::get).toList();
            // Only the single match returned is paired, so each article contributes at most one
            // near pair of its own.
            TremolImport.Similar near = TremolImport.similarKeyed(others, mine.nameKey(), mine.displayKey());
            if (near == null) continue;
            // SAME_NAME pairs were added first, and putIfAbsent keeps the first reason given to a
            // pair.
            add(pairs, byId.get(mine.known().id()), byId.get(near.id()),
                    near.sameNumbers() ? Why.NEAR_SAME_NUMBERS : Why.NEAR, dismissed);
        }

        // Like shown with like: by reason first, then by name.
        List<Pair> found = new ArrayList<>(pairs.values());
        // The sort follows the enum's order, so SAME_NAME comes before NEAR_SAME_NUMBERS, then
        // NEAR; a null full name sorts as an empty string.
        found.sort(Comparator.comparing(Pair::why)
                .thenComparing(p -> p.first().fullName() == null ? "" : p.first().fullName().toUpperCase(Locale.ROOT)));
        return found;
    }

    private static void add(Map<String, Pair> pairs, ArticleResponse a, ArticleResponse b, Why why,
            Set<String> dismissed) {
        // Guards against one article being paired with itself.
        if (a.id().equals(b.id())) return;
        String key = Pair.key(a.id(), b.id());
        if (!dismissed.contains(key)) {
            pairs.putIfAbsent(key, new Pair(a, b, why));
        }
    }

    /** An article's name keys, full name first. */
    private static Set<String> keys(ArticleResponse a) {
        Set<String> keys = new LinkedHashSet<>();
        for (String name : new String[] {a.fullName(), a.displayName()}) {
            String key = TremolImport.key(name);
            // A name whose key comes out empty is not filed, so articles with blank names are not
            // grouped together.
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    /** The words as given, plus every form with one character left out; empty for null or empty input. */
    static Set<String> oneLetterLeftOut(String words) {
        Set<String> forms = new LinkedHashSet<>();
        if (words == null || words.isEmpty()) return forms;
        forms.add(words);
        // A word of n characters gives up to n + 1 forms; the set drops repeats such as those from
        // doubled letters.
        for (int i = 0; i < words.length(); i++) {
            forms.add(words.substring(0, i) + words.substring(i + 1));
        }
        return forms;
    }
}
