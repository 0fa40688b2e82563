package bg.market.desktop.ui;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Splitting a common name so that each part goes into its own field: a
/// product, a brand and a specification.
///
/// Nothing is hardcoded: the parts are recognised by the vocabulary learned
/// from earlier articles (`Learned`). At each position the longest phrase of up
/// to `MAX_WORDS` words is tried first, then shorter ones; a phrase counts only
/// with at least `LIKELY` votes. Words the vocabulary does not know stay with the
/// product. The pack count, the size and the percent are taken out beforehand.
final class ArticleSplit {
    /// The longest phrase looked up in the vocabulary.
    private static final int MAX_WORDS = 4;

    /// Votes from which a guess is told as almost sure.
    static final int SURE = 10;

    /// The fewest votes for a phrase to count as known.
    static final int LIKELY = 3;

    /// The vote counts per normalized phrase, for each field.
    record Learned(Map<String, Integer> brands, Map<String, Integer> products,
                   Map<String, Integer> specifications) {
        static final Learned EMPTY = new Learned(Map.of(), Map.of(), Map.of());

        static Learned of(JsonNode node) {
            return node == null ? EMPTY : new Learned(counts(node.path("brands")),
                    counts(node.path("products")), counts(node.path("specifications")));
        }

        private static Map<String, Integer> counts(JsonNode node) {
            Map<String, Integer> out = new HashMap<>();
            // Keys are normalized the same way as candidates, so lookups match regardless of case
            // or punctuation; a non-numeric count reads as 0.
            node.fields().forEachRemaining(e -> out.put(normalize(e.getKey()), e.getValue().asInt(0)));
            return out;
        }

        boolean isEmpty() {
            return brands.isEmpty() && products.isEmpty() && specifications.isEmpty();
        }
    }

    /// `...Votes` - how many votes the vocabulary had for what came out.
    /// `percent` is the number before `%`, with the dot replaced by a comma.
    /// `learnedProduct` holds only the product words the vocabulary knew.
    record Result(String product, int productVotes, String brand, int brandVotes,
                  String specification, int specificationVotes, String percent,
                  String learnedProduct) {
    }

    private enum Role {
        BRAND,
        PRODUCT,
        SPECIFICATION
    }

    private ArticleSplit() {
    }

    /// Splits the name into its parts. `brand` and `specification` that are
    /// already filled in are removed from the name and not guessed again.
    static Result split(String name, String brand, String specification, Learned learned) {
        if (name == null || name.isBlank()) {
            return new Result(null, 0, null, 0, null, 0, null, null);
        }
        // Spaces are added at both ends so the size and percent patterns can match at the very
        // start or end of the name.
        String text = " " + PACK.matcher(name.trim()).replaceAll("") + " ";
        // The size is dropped; the percent is kept aside for its own field.
        Matcher size = LibraryCorrection.SIZE.matcher(text);
        if (size.find()) {
            // Only the first size is removed; a second one stays among the words.
            text = text.substring(0, size.start()) + " " + text.substring(size.end());
        }
        String percent = null;
        Matcher p = PERCENT.matcher(text);
        if (p.find()) {
            // For "3.5%" the percent becomes "3,5"; the number is cut from the text so it is not
            // read as a word.
            percent = p.group(1).replace('.', ',');
            text = text.substring(0, p.start()) + " " + text.substring(p.end());
        }

        List<String> words = new ArrayList<>(List.of(text.trim().split("\\s+")));
        // Words that are only punctuation would normalize to nothing and could never match a
        // phrase, so they are dropped.
        words.removeIf(w -> normalize(w).isEmpty());
        // Parts already filled in by hand are not part of the product.
        remove(words, brand);
        remove(words, specification);

        // What role is each word: brand, specification or product.
        Role[] assigned = new Role[words.size()];
        String foundBrand = null;
        int brandVotes = 0;
        int productVotes = 0;
        List<String> specifications = new ArrayList<>();
        int specificationVotes = 0;
        Learned vocabulary = learned == null ? Learned.EMPTY : learned;

        for (int i = 0; i < words.size(); ) {
            int step = 1;
            // Longest first: with "COCA COLA ZERO" known as a brand, the three words are taken
            // together before "COCA" alone is tried.
            for (int len = Math.min(MAX_WORDS, words.size() - i); len >= 1; len--) {
                String candidate = normalize(String.join(" ", words.subList(i, i + len)));
                int asBrand = vocabulary.brands().getOrDefault(candidate, 0);
                int asProduct = vocabulary.products().getOrDefault(candidate, 0);
                int asSpec = vocabulary.specifications().getOrDefault(candidate, 0);
                int best = Math.max(asBrand, Math.max(asProduct, asSpec));
                if (best < LIKELY) {
                    continue; // not known well enough - try a shorter phrase
                }
                // On a tie the product wins, then the brand; a specification is picked only when
                // it strictly leads.
                Role role = best == asProduct ? Role.PRODUCT
                        : best == asBrand ? Role.BRAND : Role.SPECIFICATION;
                String phrase = String.join(" ", words.subList(i, i + len));
                // A brand typed by hand blocks any guessed brand; a later phrase replaces the
                // found one only with strictly more votes.
                if (role == Role.BRAND && brand == null
                        && (foundBrand == null || asBrand > brandVotes)) {
                    // Only one brand: a better-voted phrase replaces the earlier
                    // one, whose words go back to the product.
                    if (foundBrand != null) {
                        for (int k = 0; k < assigned.length; k++) {
                            if (assigned[k] == Role.BRAND) {
                                assigned[k] = null;
                            }
                        }
                    }
                    foundBrand = phrase;
                    brandVotes = asBrand;
                } else if (role == Role.SPECIFICATION && specification == null) {
                    specifications.add(phrase);
                    // The specification is as sure as its weakest part, so the lowest vote count
                    // is kept.
                    specificationVotes = specificationVotes == 0
                            ? asSpec : Math.min(specificationVotes, asSpec);
                } else if (role == Role.PRODUCT) {
                    productVotes = Math.max(productVotes, asProduct);
                } else {
                    // A brand or specification already filled in, or a weaker second brand, leaves
                    // its words unassigned so they fall back to the product.
                    role = null; // field already taken - the words go to the product
                }
                for (int k = i; k < i + len; k++) {
                    assigned[k] = role;
                }
                // The whole matched phrase is consumed; when nothing matched, step stays 1 and the
                // word is left unassigned.
                step = len;
                break;
            }
            i += step;
        }

        List<String> productWords = new ArrayList<>();
        List<String> learnedProduct = new ArrayList<>();
        for (int k = 0; k < words.size(); k++) {
            if (assigned[k] == null || assigned[k] == Role.PRODUCT) {
                productWords.add(words.get(k));
                if (assigned[k] == Role.PRODUCT) {
                    learnedProduct.add(words.get(k));
                }
            }
        }
        String product = String.join(" ", productWords).trim();
        return new Result(product.isEmpty() ? null : product, productVotes, foundBrand, brandVotes,
                specifications.isEmpty() ? null : String.join(" ", specifications),
                specificationVotes, percent, learnedProduct.isEmpty() ? null : String.join(" ", learnedProduct));
    }

    /// Confidence in figures, so that a single vote is not presented as certainty.
    static String confidence(int votes) {
        return (votes >= SURE ? "почти сигурно" : "вероятно")
                + " (" + votes + (votes == 1 ? " артикул" : " артикула") + ")";
    }

    /// Removes the first run of words that normalizes to the same text as `phrase`.
    private static void remove(List<String> words, String phrase) {
        String wanted = normalize(phrase);
        if (wanted.isEmpty()) {
            return;
        }
        // Assumes the normalized phrase is single-spaced, which normalize guarantees, so the word
        // count matches the run to compare.
        int length = wanted.split(" ").length;
        for (int i = 0; i + length <= words.size(); i++) {
            if (normalize(String.join(" ", words.subList(i, i + length))).equals(wanted)) {
                words.subList(i, i + length).clear();
                return;
            }
        }
    }

    /// Upper case, no quotes, brackets or punctuation marks; dots, dashes and
    /// slashes at the edges of a word are shaved off, those inside a word stay.
    static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.toUpperCase(Locale.ROOT)
                .replaceAll("[\"„“”'`,;:()\\[\\]{}!?*]+", " ")
                .replaceAll("(?<=\\s|^)[.\\-/]+|[.\\-/]+(?=\\s|$)", " ")
                .replaceAll("\\s+", " ").trim();
    }

    private static final Pattern PACK =
            Pattern.compile("(?<![\\p{L}\\p{Nd}])\\d+\\s*[xXхХ×]\\s*(?=\\d)");
    private static final Pattern PERCENT =
            Pattern.compile("(?<![\\p{L}\\p{Nd}])(\\d+(?:[.,]\\d+)?)\\s*%");
}
