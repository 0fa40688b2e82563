package bg.market.desktop.ui.looks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;

/**
 * Наслагва няколко именувани изгледови куска върху <em>style</em> на възел, без да заличава
 * стила, зададен от кода.
 *
 * <p>Кусовете се добавят след стила на кода и се махат, когато изгледът ги отнеме; ако кодът
 * смени стила, кусовете се прилагат отново върху новия.</p>
 */
final class StylePieces {

    /** Ключът в свойствата на възела, под който се държи този обект. */
    private static final String KEY = "look.style";

    private final Node node;
    /** Кусовете по име, в реда на добавяне. */
    private final Map<String, String> pieces = new LinkedHashMap<>();

    /** Стилът, зададен от кода, без изгледовите кусове. */
    private String codeStyle;

    /** Вдига се, докато самият обект пише style, за да не реагира слушателят. */
    private boolean styling;

    private final ChangeListener<String> watch;

    private StylePieces(Node node) {
        this.node = node;
        this.codeStyle = node.getStyle();
        this.watch = (obs, old, now) -> {
            if (styling) return;       // собствена смяна
            // When code writes a new style, any pieces it still carries are stripped. This keeps
            // codeStyle free of look pieces before they are appended again.
            codeStyle = without(now == null ? "" : now);
            write();
        };
        node.styleProperty().addListener(watch);
    }

    /** Слага куска под името. Празен или null кусък маха името; без кусове остава само кодът. */
    static void put(Node node, String name, String piece) {
        StylePieces held = node.getProperties().get(KEY) instanceof StylePieces s ? s : null;
        if (piece == null || piece.isBlank()) {
            // Removing an absent name is a no-op. Once the last piece goes, the listener is
            // detached and only the code style is left.
            if (held != null && held.pieces.remove(name) != null) {
                held.write();
                if (held.pieces.isEmpty()) held.release();
            }
            return;
        }
        if (held == null) {
            held = new StylePieces(node);
            node.getProperties().put(KEY, held);
        }
        // The comparison is against the untrimmed piece while the stored value is trimmed. A piece
        // with surrounding spaces is therefore rewritten on each call.
        if (!piece.equals(held.pieces.get(name))) {
            held.pieces.put(name, piece.trim());
            held.write();
        }
    }

    static void remove(Node node, String name) {
        put(node, name, null);
    }

    private void release() {
        node.styleProperty().removeListener(watch);
        node.getProperties().remove(KEY);
        // Връща само стила на кода.
        set(codeStyle);
    }

    /** Маха изгледовите кусове от стила; остатъкът е стилът на кода. */
    private String without(String style) {
        String code = style;
        String mine = joinedPieces();
        if (!mine.isEmpty()) {
            // The joined form is removed first, then each piece alone. For example, "a: 1; b: 2"
            // with pieces "b: 2" gives "a: 1".
            code = code.replace("; " + mine, "").replace(" " + mine, "").replace(mine, "");
        }
        for (String piece : pieces.values()) {
            code = code.replace("; " + piece, "").replace(" " + piece, "").replace(piece, "");
        }
        return code.trim();
    }

    private String joinedPieces() {
        return String.join(" ", pieces.values()).trim();
    }

    private void write() {
        set(joined(codeStyle, joinedPieces()));
    }

    private void set(String style) {
        // A bound style cannot be set, so the pieces are not applied at all.
        if (node.styleProperty().isBound()) return;
        if (Objects.equals(node.getStyle(), style)) return;
        // The flag stops the listener from treating our own write as a code change.
        styling = true;
        try {
            node.setStyle(style);
        } finally {
            styling = false;
        }
    }

    private static String joined(String code, String piece) {
        String c = code == null ? "" : code.trim();
        if (piece == null || piece.isEmpty()) return c;
        if (c.isEmpty()) return piece;
        // For example, code "a: 1" with piece "b: 2" gives "a: 1; b: 2", while "a: 1;" gives "a:
        // 1; b: 2" without a doubled semicolon.
        return c.endsWith(";") ? c + " " + piece : c + "; " + piece;
    }
}
