package bg.market.desktop.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Тройното сливане на карта на доставчик: написаното във формата, картата, каквато беше
 * заредена, и картата, каквато е сега на сървъра. Липсващата стойност се брои за празна.
 */
final class CardMerge {

    /** Стойностите след сливането, полетата, взети от картата, и полетата, оставени както са тук. */
    record Result(Map<String, String> values, List<String> updated, List<String> kept) {}

    private CardMerge() {
    }

    /**
     * Поле, променено само на сървъра, взема новото; променено и тук, и там по различен начин
     * - остава написаното тук; иначе остава формата.
     */
    static Result merge(Map<String, String> form, Map<String, String> loaded, Map<String, String> now) {
        // A LinkedHashMap keeps the fields in the form's order.
        Map<String, String> values = new LinkedHashMap<>();
        List<String> updated = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        // Only fields in the form are merged. A field present only in loaded or now does not
        // appear in the result.
        form.forEach((field, typed) -> {
            String mine = nz(typed);
            String base = nz(loaded.get(field));
            String theirs = nz(now.get(field));
            // The server is unchanged, or already holds what was typed, so the typed value stays.
            // Loaded "5", typed "7", now "7" gives "7" in neither list.
            if (theirs.equals(base) || theirs.equals(mine)) {
                values.put(field, mine);
            } else if (mine.equals(base)) {
                values.put(field, theirs);
                updated.add(field);
            } else {
                values.put(field, mine);
                kept.add(field);
            }
        });
        return new Result(values, updated, kept);
    }

    private static String nz(String value) {
        // Null counts as empty and end spaces are dropped, so " 5" equals "5". The merged values
        // are trimmed.
        return value == null ? "" : value.trim();
    }
}
