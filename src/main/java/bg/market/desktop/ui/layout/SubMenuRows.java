/*
 * Builds the property-panel rows for one part's submenu, then recurses into each option so a whole
 * tree of nested options can be edited. A part is addressed by a path of indexes, which at walks
 * to read and change rebuilds level by level to write. Row getters read whatever layout they are
 * given, and refreshers read panel.layout, so every row follows the current layout rather than a
 * snapshot taken when it was built. Each edit goes through panel.editing.change as a function from
 * one layout to the next.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.CompositeParts;
import bg.market.desktop.ui.till.LayoutEdits;
import bg.market.desktop.ui.till.TillLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;

/**
 * Редовете в {@link PropertyPanel} за подменюто на една част и, рекурсивно, за всички нейни подчасти.
 */
final class SubMenuRows {

    /** Най-голямата дълбочина на подменюта, за която се показват редове. */
    static final int MOST_LEVELS = 4;

    /**
     * The shared panel supplies the current layout, the edit channel and the refresher list that
     * every row here registers with.
     */
    private final PropertyPanel panel;
    /**
     * Section id, passed to PropertyPanel.partOf and changePart to find the top-level part that
     * path.get(0) indexes.
     */
    private final String id;

    SubMenuRows(PropertyPanel panel, String id) {
        this.panel = panel;
        this.id = id;
    }

    /**
     * Показва настройките на частта при {@code path} и на всичките ѝ подчасти. {@code path} е път от
     * индекси: първият е частта в секцията, всеки следващ - подчаст на предходната. Дълбочината се вижда по
     * отстъпа.
     */
    void rows(List<Integer> path) {
        // Three spaces per level below the first: path [0] gives no indent and [0,2] gives three
        // spaces. Path must not be empty, since repeat rejects a negative count.
        String indent = "   ".repeat(path.size() - 1);
        // A path longer than MOST_LEVELS adds no rows, so options of a fourth-level part still get
        // their own rows but no submenu flag or nested options.
        if (path.size() > MOST_LEVELS) {
            return;
        }
        // Switching on keeps existing options if the part already opens; otherwise it starts one
        // option using the part's action, or "sale.subtotal" when it has none. Switching off sets
        // parts to null.
        panel.flagRow(indent + "Подменю",
                l -> at(l, path) != null && at(l, path).opens(),
                value -> l -> change(l, path, p -> p.withParts(
                        value ? (p.opens() ? p.parts() : List.of(CompositeParts.part(
                                p.action() == null ? "sale.subtotal" : p.action()))) : null)));

        TillLayout.Part current = at(panel.layout, path);
        // Zero when the part is missing or does not open, which skips both the option rows and the
        // add button.
        int subs = current != null && current.opens() ? current.parts().size() : 0;
        // Празният вид значи, че подчастта наследява вида на частта над нея.
        Map<String, String> looks = new LinkedHashMap<>(PropertyPanel.STYLE_LABELS);
        // Added after the style labels so the inherit choice appears last; the "Вид" row maps it
        // back to a null style.
        looks.put("", "като горната опция");
        String inner = indent + "   ";
        for (int j = 0; j < subs; j++) {
            // Copied into a final local so the button lambdas capture this option's index.
            final int sub = j;
            List<Integer> here = with(path, sub);
            Button upSub = PropertyPanel.smallButton("↑");
            Button downSub = PropertyPanel.smallButton("↓");
            upSub.setTooltip(new Tooltip("По-напред"));
            downSub.setTooltip(new Tooltip("По-назад"));
            upSub.setOnAction(e -> panel.editing.change(l -> change(l, path,
                    p -> p.withParts(CompositeParts.move(p.parts(), sub, -1)))));
            downSub.setOnAction(e -> panel.editing.change(l -> change(l, path,
                    p -> p.withParts(CompositeParts.move(p.parts(), sub, 1)))));
            // With three options, the first cannot move up and the third (sub 2, since 2 >= 3 - 1)
            // cannot move down.
            upSub.setDisable(sub == 0);
            downSub.setDisable(sub >= subs - 1);
            Button dropSub = PropertyPanel.smallButton("✕");
            dropSub.setTooltip(new Tooltip("Махни тази опция от подменюто"));
            dropSub.setOnAction(e -> panel.editing.change(l -> change(l, path,
                    p -> p.withParts(PropertyPanel.without(p.parts(), sub)))));
            panel.addRow(inner + "· Опция " + number(here),
                    new FlowPane(4, 4, upSub, downSub, dropSub));
            ActionChooser chooser = new ActionChooser(panel.host::actions,
                    value -> panel.editing.change(l -> change(l, here, q -> q.withAction(value))));
            panel.addRow(inner + "Действие", chooser);
            // Re-reads the option on each refresh so the chooser shows the action in the current
            // layout, or none if the path no longer leads to a part.
            panel.refreshers.add(() -> {
                TillLayout.Part q = at(panel.layout, here);
                chooser.show(q == null ? null : q.action());
            });
            panel.labelRow(inner + "Надпис",
                    l -> at(l, here) != null && at(l, here).label() != null ? at(l, here).label() : "",
                    value -> l -> change(l, here, q -> q.withLabel(value)),
                    l -> at(l, here) == null ? "" : panel.actionLabel(at(l, here).action()));
            panel.optionalNumberRow(inner + "Размер на текста (px)", 8, 40,
                    l -> at(l, here) == null ? null : at(l, here).fontSize(),
                    value -> l -> change(l, here, q -> q.withFontSize(value)));
            panel.choiceRow(inner + "Текст",
                    l -> List.of("normal", "turn", "turnBack", "stack"), PropertyPanel.TEXT_MODE_LABELS,
                    l -> at(l, here) != null && at(l, here).textMode() != null ? at(l, here).textMode() : "normal",
                    value -> l -> change(l, here, q -> q.withTextMode("normal".equals(value) ? null : value)));
            IconChooser icon = new IconChooser(value ->
                    panel.editing.change(l -> change(l, here, q -> q.withIcon(value))));
            panel.addRow(inner + "Икона", icon);
            panel.refreshers.add(() -> icon.show(at(panel.layout, here) == null ? null : at(panel.layout, here).icon()));
            panel.choiceRow(inner + "Вид", l -> {
                List<String> values = new ArrayList<>();
                values.add("");
                values.addAll(LayoutEdits.readyStyles(l));
                TillLayout.Part q = at(l, here);
                return PropertyPanel.withCurrent(values, q == null || q.style() == null ? "" : q.style());
            }, looks, l -> at(l, here) != null && at(l, here).style() != null ? at(l, here).style() : "",
                    value -> l -> change(l, here, q -> q.withStyle("".equals(value) ? null : value)));
            // Recursion with the longer path adds this option's own submenu rows directly below
            // its settings.
            rows(here);
        }
        if (subs > 0) {
            Button addSub = PropertyPanel.panelButton("+ Добави опция в подменюто",
                    "Още една опция, която тази отваря встрани");
            addSub.setOnAction(e -> panel.editing.change(l -> change(l, path, p -> {
                List<TillLayout.Part> list = new ArrayList<>(p.parts());
                // The new option copies the last option's action. This is reached only when subs >
                // 0, where the list has a last element.
                list.add(CompositeParts.part(list.get(list.size() - 1).action()));
                return p.withParts(list);
            })));
            panel.addRow(indent, addSub);
        }
    }

    /** Номерът на опцията по пътя, броен от 1 - например „1.1.2“. */
    static String number(List<Integer> path) {
        // For [0,0,1] this yields "1.1.2": each index plus one, joined by dots.
        StringBuilder text = new StringBuilder();
        for (int at : path) {
            text.append(text.length() == 0 ? "" : ".").append(at + 1);
        }
        return text.toString();
    }

    /** Частта при {@code path} или {@code null}, ако пътят не води до такава. */
    TillLayout.Part at(TillLayout l, List<Integer> path) {
        TillLayout.Part p = PropertyPanel.partOf(l, id, path.get(0));
        for (int k = 1; k < path.size() && p != null; k++) {
            // Any level that does not open, or an index past its option count, turns the result
            // into null and ends the walk.
            p = p.opens() && path.get(k) < p.parts().size() ? p.parts().get(path.get(k)) : null;
        }
        return p;
    }

    /** Прилага {@code op} върху частта при {@code path}, като обновява всяко ниво над нея. */
    TillLayout change(TillLayout l, List<Integer> path, UnaryOperator<TillLayout.Part> op) {
        // The first index picks the section's part; the rest of the path is walked by deep, which
        // replaces each level on the way back up.
        return PropertyPanel.changePart(l, id, path.get(0),
                p -> deep(p, path.subList(1, path.size()), op));
    }

    private static TillLayout.Part deep(TillLayout.Part p, List<Integer> rest,
                                        UnaryOperator<TillLayout.Part> op) {
        if (rest.isEmpty()) {
            return op.apply(p);
        }
        // A part that does not open has no options to descend into, so it is returned unchanged
        // and the edit has no effect.
        if (!p.opens()) {
            return p;
        }
        return p.withParts(PropertyPanel.changeAt(p.parts(), rest.get(0),
                q -> deep(q, rest.subList(1, rest.size()), op)));
    }

    /**
     * Формата на дървото от части: „[...]“ с вложената форма за всяко подменю, „-“ за проста част, всяко
     * последвано от запетая.
     */
    static String shape(List<TillLayout.Part> parts) {
        if (parts == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (TillLayout.Part p : parts) {
            // A simple part followed by a part with one simple option gives "-,[-,],".
            text.append(p.opens() ? "[" + shape(p.parts()) + "]" : "-").append(',');
        }
        return text.toString();
    }

    private static List<Integer> with(List<Integer> path, int at) {
        List<Integer> longer = new ArrayList<>(path);
        longer.add(at);
        // List.copyOf returns an unmodifiable list, so the paths captured by the row lambdas
        // cannot be altered later.
        return List.copyOf(longer);
    }
}
