/*
 * Builds its lookup maps once, in the constructor, and after that only reads them. Lookups by id,
 * barcode and PLU are single map reads. Search instead walks the article list in catalogue order
 * and stops when it reaches the limit.
 */
package bg.market.desktop.catalogue;

import bg.market.desktop.dto.ArticleResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** One read of the catalogue, looked up by id, barcode and PLU, and searched by name and barcode. */
public final class CatalogueSnapshot {

    private final List<ArticleResponse> articles;
    private final Map<UUID, ArticleResponse> byId = new HashMap<>();
    private final Map<String, ArticleResponse> byBarcode = new HashMap<>();
    private final Map<Integer, ArticleResponse> byPlu = new HashMap<>();

    public CatalogueSnapshot(Catalogue catalogue) {
        articles = catalogue.articles();
        for (ArticleResponse a : articles) {
            // A later article with the same id replaces an earlier one in the id map. For a PLU,
            // the first article seen keeps the code.
            byId.put(a.id(), a);
            if (a.pluCode() != null) byPlu.putIfAbsent(a.pluCode(), a);
            // An active article wins a barcode shared with an inactive one.
            if (a.barcodes() != null) {
                for (String code : a.barcodes()) {
                    ArticleResponse was = byBarcode.get(code);
                    // Example: barcode 123 on inactive A, then on active B, maps to B. If A and B
                    // are both active, or both inactive, 123 stays with A, so among equals the
                    // first article wins.
                    if (was == null || !was.active() && a.active()) byBarcode.put(code, a);
                }
            }
        }
    }

    public ArticleResponse byId(UUID id) {
        return id == null ? null : byId.get(id);
    }

    public ArticleResponse byBarcode(String code) {
        // The scanned code is trimmed before the lookup. Stored barcodes are used as they came.
        return code == null ? null : byBarcode.get(code.trim());
    }

    public ArticleResponse byPlu(int plu) {
        return byPlu.get(plu);
    }

    /** Active articles whose name holds every word of the query, or whose barcode starts with it. */
    public List<ArticleResponse> search(String query, int limit) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<ArticleResponse> found = new ArrayList<>();
        // A null or blank query finds nothing rather than everything.
        if (q.isEmpty()) return found;
        // Example: the query "Milk 1L" gives the words milk and 1l, and both must appear in the
        // joined names. The barcode test uses the whole lowercased query "milk 1l" as a prefix.
        String[] words = q.split("\\s+");
        for (ArticleResponse a : articles) {
            // A limit of zero or below returns an empty list.
            if (found.size() >= limit) break;
            if (a.active() && (named(a, words) || a.barcodes() != null
                    && a.barcodes().stream().anyMatch(code -> code.startsWith(q)))) {
                found.add(a);
            }
        }
        return found;
    }

    private static boolean named(ArticleResponse a, String[] words) {
        // A null name or display name counts as empty. Words match as plain substrings, so "ml"
        // matches "milk".
        String name = ((a.name() == null ? "" : a.name()) + " "
                + (a.displayName() == null ? "" : a.displayName())).toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!name.contains(word)) return false;
        }
        return true;
    }
}
