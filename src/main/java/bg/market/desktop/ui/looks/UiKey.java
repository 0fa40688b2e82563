package bg.market.desktop.ui.looks;

import javafx.collections.ObservableMap;
import javafx.scene.Node;

/**
 * Ключове в свойствата на възлите, по които изгледът намира елементите на интерфейса.
 */
public final class UiKey {

    /** Свойството, под което стои ключът на възела. */
    public static final String PROPERTY = "ui.key";

    /** Свойството, което бележи възел като фиксиран от кода. */
    public static final String FIXED = "ui.fixed";

    private UiKey() {}

    /** Слага ключа на възела и връща възела. */
    public static <T extends Node> T mark(T node, String key) {
        node.getProperties().put(PROPERTY, key);
        return node;
    }

    /** Бележи възела като фиксиран и връща възела. */
    public static <T extends Node> T fix(T node) {
        node.getProperties().put(FIXED, Boolean.TRUE);
        return node;
    }

    /** Дали възелът е бележит като фиксиран. */
    public static boolean fixed(Node node) {
        // hasProperties() is checked first so that a query does not create the node's property
        // map.
        return node != null && node.hasProperties() && node.getProperties().containsKey(FIXED);
    }

    /** Ключът на целта, ако има непразен такъв; иначе null. */
    public static String of(Object target) {
        ObservableMap<Object, Object> properties = LookKeys.properties(target);
        Object mark = properties == null ? null : properties.get(PROPERTY);
        // A blank or non-string mark is treated as no key.
        return mark instanceof String key && !key.isBlank() ? key : null;
    }
}
