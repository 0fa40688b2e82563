package bg.market.desktop.ui.till;

import java.util.Map;

/** The stock glyphs of the till's actions, as 24 px SVG paths. */
public final class ActionIcons {

    /** Three bars: a menu, and every action without a glyph of its own. */
    static final String BARS = "M3 6h18v2H3zM3 11h18v2H3zM3 16h18v2H3z";

    /**
     * Keys are action ids. Map.of takes at most ten pairs and fails at class load on a duplicate
     * key.
     */
    private static final Map<String, String> PATHS = Map.of(
            "screen.keypad", "M4 4h4v4H4zM10 4h4v4h-4zM16 4h4v4h-4zM4 10h4v4H4zM10 10h4v4h-4zM16 10h4v4h-4z"
                    + "M4 16h4v4H4zM10 16h4v4h-4zM16 16h4v4h-4z",
            "find.article", "M10 3a7 7 0 1 0 4.2 12.6l5.6 5.6 1.4-1.4-5.6-5.6A7 7 0 0 0 10 3zm0 2a5 5 0 1 1 0 10"
                    + " 5 5 0 0 1 0-10z",
            "doc.oldBills", "M6 2h12v20l-3-2-3 2-3-2-3 2zM8 6v2h8V6zm0 4v2h8v-2zm0 4v2h5v-2z",
            "exit.home", "M12 3 2 12h3v8h5v-6h4v6h5v-8h3z",
            "exit.program", "M10 3h9v18h-9v-2h7V5h-7zM8 8l-4 4 4 4v-3h7v-2H8z",
            "pay.cash", "M2 6h20v12H2zm10 3a3 3 0 1 0 0 6 3 3 0 0 0 0-6z",
            "pay.card", "M2 5h20v14H2zm2 3v2h16V8z",
            "sale.finish", "M9 16.2 4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4z");

    private ActionIcons() {}

    /** The glyph of an action; an action without one of its own gets the bars. */
    public static String pathOf(String actionId) {
        // A map from Map.of throws on a null key, so null is checked first.
        return actionId == null ? BARS : PATHS.getOrDefault(actionId, BARS);
    }
}
