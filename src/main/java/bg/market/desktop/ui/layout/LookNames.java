/*
 * Turns scene-graph elements and their look keys into short Bulgarian names, kinds and location
 * trails for display. It reads node text, style classes, ancestors and siblings but never modifies
 * them. The main entry points are described, breadcrumb and context. They build on caption and
 * kind, which resolve a name by priority: on-screen text first, then a group's or box's label,
 * then the cleaned code key, then the generic kind. Ancestor walks stop at the enclosing
 * ModulePage, and every visible string is shortened through shortText.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.EmptyState;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.LookKeys;
import bg.market.desktop.ui.looks.ModuleLookBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Control;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/** Читаеми имена за елементите (пасивни — само чете); превод на „текстови“ кодови ключове на български. */
final class LookNames {

    /** Кодовите типове — с разговорни имена. */
    private static final Map<String, String> KINDS = Map.ofEntries(
        Map.entry("Label", "Надпис"), 
        Map.entry("Button", "Бутон"), 
        Map.entry("Check", "Отметка"),
        Map.entry("Field", "Поле"), 
        Map.entry("Area", "Текстово поле"), 
        Map.entry("Combo", "Падащ списък"),
        Map.entry("Date", "Дата"), 
        Map.entry("Group", "Поле с надписа му"), 
        Map.entry("Column", "Колона"),
        Map.entry("Tab", "Раздел"), 
        Map.entry("Split", "Разделител"), 
        Map.entry("Sep", "Черта"),
        Map.entry("Menu", "Меню"), 
        Map.entry("Placeholder", "Текст при празна таблица"), 
        Map.entry("Box", "Група"),
        Map.entry("Table", "Таблица"), 
        Map.entry("List", "Списък"), 
        Map.entry("Chart", "Графика"),
        Map.entry("Node", "Част"), 
        Map.entry("LookBox", "Кутия"));

    /**
     * No instances are created; all members are static helpers.
     */
    private LookNames() {}

    /** Човешкият тип за кодов тип. */
    static String kind(String k) {
        // Codes missing from KINDS fall back to "Част", the same word the "Node" code maps to.
        return KINDS.getOrDefault(k, "Част");
    }

    /** Разговорно място от кода, напр. "BOTTOM_RIGHT" → „долу вдясно“, "TOP_LEFT" → „горе вляво“. */
    static String position(String pos) {
        // A null position yields an empty string rather than null, so callers can concatenate it
        // directly.
        if (pos == null) {
            return "";
        }
        // The vertical part is the text before the first underscore. For a bare code such as
        // "LEFT" or "CENTER", it is the whole string.
        String axisCode = pos.contains("_") ? pos.substring(0, pos.indexOf('_')) : pos;
        String up = switch (axisCode) {
            case "TOP" -> "горе";
            case "BOTTOM" -> "долу";
            case "BASELINE" -> "по линията";
            // A bare horizontal code carries no vertical part, so the empty value makes the method
            // return only the side.
            case "LEFT", "RIGHT" -> "";
            default -> "по средата";
        };
        // The side comes from the suffix, so "TOP_LEFT" gives "горе вляво" and "BASELINE_RIGHT"
        // gives "по линията вдясно". "TOP_CENTER" gives "горе в средата".
        String side = pos.endsWith("LEFT") ? "вляво" : pos.endsWith("RIGHT") ? "вдясно" : "в средата";
        // "CENTER" would otherwise read "по средата в средата", so it is special-cased to "в
        // средата". A bare "RIGHT" returns just "вдясно".
        return up.isEmpty() ? side
            : "CENTER".equals(pos) ? "в средата" : up + " " + side;
    }

    /** Тип по елемента: снимка, а кутиите — карта, ред или колона по вида си. */
    static String kind(Object target, String k) {
        // An ImageView is called a picture whatever its code kind.
        if (target instanceof ImageView) return "Снимка";
        // TitledPane is excluded so a titled box keeps its mapped kind instead of being called a
        // row, column or card.
        if ("Box".equals(k) && target instanceof Node node && !(target instanceof TitledPane)) {
            // The "card" style class wins over the layout type, so a VBox styled as a card is
            // named "Карта".
            if (node.getStyleClass().contains("card")) return "Карта";
            if (node instanceof HBox || node instanceof FlowPane
                || node instanceof ToolBar || node instanceof TilePane) return "Ред";
            if (node instanceof VBox) return "Колона";
        }
        return kind(k);
    }

    /** Кратко разговорно име на елемента: видимият текст, надпис или кодов ключ. */
    static String caption(Object target) {
        LookKey key = LookKeys.key(target);
        // shortText already returns null for blank text, so a blank label falls through to the
        // next source.
        String shown = shortText(text(target));           // собственият текст надделява над кода
        if (shown != null) {
            return shown;
        }
        // The group's first child is taken as the field's label. The emptiness check prevents
        // get(0) on a group without children.
        if (target instanceof Pane group && key != null && "Group".equals(key.k())
                && !group.getChildren().isEmpty()) {
            String caption = shortText(text(group.getChildren().get(0))); // надпис на полето
            if (caption != null) {
                return caption;
            }
        }
        if (target instanceof Parent box && key != null && "Box".equals(key.k())) {
            String label = firstLabel(box, 0);            // първия видим надпис (и във вложените)
            if (label != null) {
                return label;
            }
        }
        // Keys starting with "@" or blank keys never serve as a name and fall through to the kind.
        if (key != null && !key.t().startsWith("@") && !key.t().isBlank()) {
            String t = key.t();
            if (t.startsWith("after=") || "Split".equals(key.k())) {
                return kind(target, key.k());             // кодовият ключ е позиция — не е име
            }
            // A "p=" prefix is removed before cleaning, so "p=Име" reads as "Име".
            String readable = readable(t.startsWith("p=") ? t.substring(2) : t);
            if (readable != null) {
                return readable;
            }
        }
        // With no key at all, the element is only "Част".
        return key == null ? "Част" : kind(target, key.k());
    }

    /**
     * Recursion is allowed for depths 0 to 4, that is, five nested levels below the box.
     */
    private static final int LABEL_DEPTH = 4;

    /** Първият видим надпис — и във вложени кутии до LABEL_DEPTH, стига да не е стойност от данни. */
    private static String firstLabel(Parent box, int depth) {
        // The search is depth-first in child order, so a label nested in an earlier child beats a
        // later direct label.
        if (depth > LABEL_DEPTH) {
            return null;
        }
        for (Node child : box.getChildrenUnmodifiable()) {
            if (!child.isVisible()) {
                continue;
            }
            // Labels that LookKeys marks as data are skipped, so a shown value such as an amount
            // is never used as the box name.
            if (child instanceof Label label && !isData(label)) {
                String text = shortText(label.getText());
                if (text != null) {
                    return stripColon(text);
                }
            }
            // Only Pane children are searched deeper. Other Parents, such as controls, are not
            // descended into.
            if (child instanceof Pane inner) {
                String text = firstLabel(inner, depth + 1);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * Length of the kept text prefix in truncated code keys; readable expects 8 more characters
     * after it.
     */
    private static final int CUT = 40;

    /** Читаем вид на кодов ключ: отрязва хеш-опашката от 8 знака, маха "#" и излишните интервали. */
    static String readable(String t) {
        if (t == null) {
            return null;
        }
        String s = t;
        // The tail is treated as a hash only when the key is exactly 48 characters and the last 8
        // are lowercase hex. A 40-character text plus "0a1b2c3d" becomes the stripped 40
        // characters plus "…".
        if (s.length() == CUT + 8 && s.substring(CUT).matches("[0-9a-f]{8}")) {
            s = s.substring(0, CUT).strip() + "…";        // отрязаният текст — с многоточие
        }
        s = s.replace("#", "").replaceAll("\\s+", " ").strip();
        // Returning null when nothing remains lets callers fall back to the kind.
        return s.isEmpty() ? null : s;
    }

    /** Име само по кодов ключ, без жив елемент. */
    static String caption(LookKey key) {
        String t = key.t();
        // Position-type keys ("after=" or any Split) and "@" keys are not names, so only the kind
        // is returned.
        if (t.startsWith("@") || t.isBlank() || t.startsWith("after=") || "Split".equals(key.k())) {
            return kind(key.k());
        }
        int menu = "Menu".equals(key.k()) ? t.lastIndexOf('>') : -1; // пункт от меню — името след последното '>'
        // The "p=" prefix takes precedence over the menu split. For a Menu key "Файл>Запис"
        // without it, the name is "Запис".
        String readable = readable(t.startsWith("p=") ? t.substring(2)
            : menu >= 0 ? t.substring(menu + 1) : t);
        return readable == null ? kind(key.k()) : readable;
    }

    /** Кратко име по ключ: „Бутон „Потвърди““, или името на подредбата, ако има такова. */
    static String described(LookKey key) {
        // A name known to ModuleLookBinding replaces the composed kind-plus-caption text entirely.
        String order = ModuleLookBinding.orderName(key);
        if (order != null) {
            return order;
        }
        String kind = kind(key.k());
        String caption = caption(key);
        // When the caption is just the kind, it is not repeated. So a nameless button is "Бутон",
        // and a named one is "Бутон „Потвърди“".
        return caption.equals(kind) ? kind : kind + " „" + caption + "“";
    }

    /** Това, което потребителят вижда на ЕКРАНА — видимия надпис пред всичко на кодовия ключ. */
    static String described(Object target) {
        LookKey key = LookKeys.key(target);
        // Uses the element-aware kind, so a VBox box reads "Колона" rather than "Група".
        String kind = key == null ? "Част" : kind(target, key.k());
        String caption = caption(target);
        return caption.equals(kind) ? kind : kind + " „" + caption + "“";
    }

    /** Място — модул › раздел (ако е вложен) › видими местоположения без дубли › елемент. */
    static String breadcrumb(String module, String section, Object target, Node start) {
        // Passing false skips the search for a heading before the block. Only structural places
        // (titled panes, groups, nested tabs, the opening button) are collected.
        List<String> parts = start == null ? List.of() : places(start, target, false);
        List<String> all = new ArrayList<>();
        // The module is always the first entry, which also guarantees the list is non-empty for
        // the last-element check below.
        all.add(module);
        if (section != null && !section.isBlank() && !section.equals(module)) {
            all.add(section);
        }
        for (String part : parts) {
            // Each place is added only once; a repeated name such as a tab titled like the section
            // is dropped.
            if (!all.contains(part)) {
                all.add(part);
            }
        }
        String own = stripColon(caption(target));
        // The element's own name is skipped when it equals the last place, for example a titled
        // pane whose caption is the element itself.
        if (!all.get(all.size() - 1).equals(own)) {
            all.add(own);
        }                                                 // без повтарящото се ново име
        return String.join(" › ", all);
    }

    /** Чипът край бутона — само местоположение + тип, БЕЗ повтарящия се надпис: „Клиенти › Раздел Основни“. */
    static String context(String section, Object target, Node start) {
        // Unlike breadcrumb, the module is not included and the trail ends with the kind, not the
        // caption.
        List<String> all = new ArrayList<>();
        if (section != null && !section.isBlank()) {
            all.add(section);
        }
        if (start != null) {
            // Passing true enables the heading search, so the chip can show the title that stands
            // before the field's block.
            for (String part : places(start, target, true)) {
                if (!all.contains(part)) {
                    all.add(part);
                }
            }
        }
        LookKey key = LookKeys.key(target);
        all.add(key == null ? "Част" : kind(target, key.k()));
        return String.join(" › ", all);
    }

    /** Местата над елемента: заглавие пред блока, TitledPane, поле с надпис, вложен таб. */
    private static List<String> places(Node start, Object target, boolean heading) {
        List<String> parts = new ArrayList<>();
        ModulePage page = pageOf(start);
        // For a menu item, start is the node that opens the menu. Its text is added first, and
        // because ancestors are inserted at index 0, it ends up last, nearest the item.
        if (target instanceof MenuItem && start != target) {
            String button = shortText(text(start));       // пункт от меню: бутонът, който го отваря
            if (button != null) {
                parts.add(stripColon(button));
            }
        }
        boolean headingFound = !heading;
        Node child = start;
        int depth = 0;
        // The walk stops at the enclosing ModulePage or at the scene root, and child always tracks
        // the previous node so sibling lookups work.
        for (Node n = start.getParent(); n != null && !(n instanceof ModulePage); child = n, n = n.getParent()) {
            // Only the nearest heading is taken, and only within the first 8 ancestor levels.
            if (!headingFound && depth < 8 && n instanceof Pane pane) {
                String title = titleBefore(pane, child);  // заглавието ПРЕД блока в кутия/мрежа
                if (title != null) {
                    // Inserting at 0 keeps the list ordered from outermost to innermost place.
                    parts.add(0, title);
                    headingFound = true;
                }
            }
            if (n instanceof TitledPane titled && shortText(titled.getText()) != null) {
                parts.add(0, shortText(titled.getText()));
            } else if (n instanceof Pane pane && n != start && "Group".equals(kindOf(pane))
                    && !(target instanceof Labeled)) {
                String caption = stripColon(caption(pane));   // полето с надписа, без крайното ":"
                // A group caption equal to the place just added is not doubled.
                if (!caption.equals(parts.isEmpty() ? null : parts.get(0))) {
                    parts.add(0, caption);
                }
            }
            // The page's own top-level TabPane is left out, so the tab already named as the
            // section does not appear again.
            if (n instanceof TabPane strip && (page == null || strip != page.tabs())) {
                Tab holder = tabHolding(strip, start);
                if (holder != null && shortText(holder.getText()) != null) {
                    parts.add(0, shortText(holder.getText()));
                }                                           // вложеният под-таб — и той място
            }
            depth++;
        }
        return parts;
    }

    private static Tab tabHolding(TabPane strip, Node node) {
        for (Tab tab : strip.getTabs()) {
            Node content = tab.getContent();
            // A tab matches when its content is the node itself or any of its ancestors. Tabs
            // without content are never matched.
            for (Node at = node; at != null && content != null; at = at.getParent()) {
                if (at == content) {
                    return tab;
                }
            }
        }
        return null;
    }

    private static ModulePage pageOf(Node node) {
        for (Node at = node; at != null; at = at.getParent()) {
            if (at instanceof ModulePage page) {
                return page;
            }
        }
        return null;
    }

    /** Заглавието, което стои пред точно това поле — най-близкият заглавен надпис пред блока. */
    private static String titleBefore(Pane pane, Node child) {
        List<Node> kids = pane.getChildren();
        // The search runs backwards from the block. If child is not among the pane's children,
        // indexOf gives -1 and nothing is scanned.
        for (int i = kids.indexOf(child) - 1; i >= 0; i--) {
            if (kids.get(i) instanceof Labeled label && isTitle(label)
                    && shortText(label.getText()) != null) {
                return stripColon(shortText(label.getText()));
            }
        }
        return null;
    }

    private static boolean isTitle(Labeled label) {
        for (String style : label.getStyleClass()) {
            // Titles are recognised only by style class: "detail-title" or any class beginning
            // with "title-".
            if ("detail-title".equals(style) || style.startsWith("title-")) {
                return true;
            }
        }
        return false;
    }

    private static String kindOf(Object target) {
        LookKey key = LookKeys.key(target);
        return key == null ? null : key.k();
    }

    private static String stripColon(String text) {
        return text != null && text.endsWith(":") ? text.substring(0, text.length() - 1) : text;
    }

    /** Кратък до 60 зн. текст. */
    static String shortText(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String line = text.strip().replaceAll("\\s+", " ");
        // The result is never longer than 60 characters. Longer text keeps 59 characters plus "…".
        return line.length() <= 60 ? line : line.substring(0, 59) + "…";
    }

    /** Видимият надпис — от собствените типове (Labeled покрива и бутоните). */
    static String text(Object target) {
        if (target instanceof EmptyState empty) return empty.getText();
        if (target instanceof Labeled labeled) return labeled.getText();
        if (target instanceof Text text) return text.getText();
        if (target instanceof Tab tab) return tab.getText();
        if (target instanceof TableColumnBase<?, ?> column) return column.getText();
        // This branch must precede the generic MenuItem branch, which would otherwise read the
        // item's own text instead of its content label.
        if (target instanceof CustomMenuItem custom && custom.getContent() instanceof Labeled content) {
            return content.getText();                     // елементът в менюто — надписът му
        }
        if (target instanceof MenuItem item) return item.getText();
        return null;
    }

    static boolean hasText(Object target) {
        return target instanceof Labeled || target instanceof Text || target instanceof Tab
            || target instanceof TableColumnBase || target instanceof MenuItem
            || target instanceof EmptyState;
    }

    static boolean hasPrompt(Object target) {
        return target instanceof TextInputControl || target instanceof ComboBoxBase;
    }

    /** Изходният текст-подсказка на полето: запазеният оригинал, иначе текущият. */
    static String codePrompt(Object target) {
        if (target instanceof Node node) {
            // A prompt saved under "look.orig.prompt" is preferred, so the original text is
            // reported even after the shown prompt is changed.
            if (node.getProperties().get("look.orig.prompt") instanceof String code) {
                return code;
            }
            return target instanceof TextInputControl field ? field.getPromptText()
                : target instanceof ComboBoxBase<?> combo ? combo.getPromptText() : null;
        }
        return null;
    }

    /** Има ли пояснение: контролите без разделителите, и табовете. */
    static boolean hasTip(Object target) {
        // SplitPane is a Control but is excluded; Tab is not a Control, so it is listed
        // separately.
        return (target instanceof Control && !(target instanceof SplitPane))
            || target instanceof Tab;
    }

    static String tip(Object target) {
        Tooltip tip = target instanceof Control control ? control.getTooltip()
            : target instanceof Tab tab ? tab.getTooltip() : null;
        // A missing tooltip and an unsupported element both give null.
        return tip == null ? null : tip.getText();
    }

    static boolean isData(Object target) {
        return LookKeys.isData(target);
    }

}
