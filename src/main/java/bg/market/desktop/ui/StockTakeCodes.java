package bg.market.desktop.ui;

import bg.market.desktop.dto.StockTakeDtos;

import java.util.Locale;

/** Formats and matches stock-count codes and texts. */
final class StockTakeCodes {

    static final String REVIEW_ELSEWHERE_TEXT =
            "при управителя за преглед - Контрол или Управител";

    static final String REVIEW_IN_CONTROL_TEXT = "прегледай в Контрол → Инвентаризации";

    private StockTakeCodes() {
    }

    static String suffix(String code) {
        // Two spaces, a middle dot and two spaces before the code; empty when there is no code.
        return code == null || code.isBlank() ? "" : "  ·  " + code;
    }

    /**
     * The note for an open count that was returned for recounting, naming who returned it and why;
     * {@code null} when the count is not open or was not returned.
     */
    static String returnedText(StockTakeDtos.Detail d) {
        // A count counts as returned when either the time or the person is set.
        if (d == null || !d.inProgress()
                || (d.returnedAt() == null && d.returnedBy() == null)) {
            return null;
        }
        String by = d.returnedBy() == null || d.returnedBy().isBlank()
                ? "управителя" : d.returnedBy();
        String reason = d.returnReason() == null || d.returnReason().isBlank()
                ? null : d.returnReason().trim();
        return reason == null
                ? "Върната за броене от " + by + "."
                : "Върната от " + by + ": " + reason;
    }

    static boolean listMatches(StockTakeDtos.Summary s, String query) {
        if (query == null || query.isBlank()) {
            return true;
        }
        // Notes are matched as a plain case-insensitive substring; only the code goes through key
        // folding.
        if (s.notes() != null && s.notes().toLowerCase(Locale.ROOT)
                .contains(query.trim().toLowerCase(Locale.ROOT))) {
            return true;
        }
        String needle = key(query);
        // A query that folds to empty, such as only dashes, matches no code.
        return s.code() != null && !needle.isEmpty() && key(s.code()).contains(needle);
    }

    /**
     * Folds a code for matching: spaces and dashes disappear, an INV prefix becomes ИНВ, and Cyrillic
     * letters that look like Latin ones are mapped to those.
     */
    static String key(String text) {
        if (text == null) {
            return "";
        }
        // Upper-casing first, so lower-case "inv" and "инв" also take the prefix branch.
        String key = text.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
        StringBuilder out = new StringBuilder();
        if (key.startsWith("INV") || key.startsWith("ИНВ")) {
            out.append("ИНВ");
            // Both prefixes are three letters, so cutting 3 characters removes either one.
            key = key.substring(3);
        }
        for (char c : key.toCharArray()) {
            // Cyrillic look-alikes are folded to Latin, so a code typed in either keyboard layout
            // matches: "ИНВ-А1" and "inv a1" both become "ИНВA1".
            char mapped = switch (c) {
                case 'А' -> 'A';
                case 'В' -> 'B';
                case 'Е' -> 'E';
                case 'С' -> 'C';
                default -> c;
            };
            out.append(mapped);
        }
        return out.toString();
    }
}
