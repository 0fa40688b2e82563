package bg.market.desktop.ui.looks;

import bg.market.desktop.ui.ListDetailSplit;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.SplitMemory;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.Chart;
import javafx.scene.control.Control;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;

/**
 * A traversal of the node graph that records every node reached and every container entered,
 * together with the anchor context each one is met in.
 */
final class LookWalk {

    private LookWalk() {
    }

    /**
     * A stable anchor name, and optionally the list/detail split whose currently shown detail is
     * appended to it.
     *
     * <p>The detail is a <em>component</em>, not part of the fixed string: {@link #value()} reads
     * it each time it is asked.
     */
    record Anchor(String fixed, ListDetailSplit detailOf) {

        /**
         * Used where no section gives an anchor; "_" matches the fallback name of a table with
         * neither id nor columns.
         */
        static final Anchor NONE = new Anchor("_", null);

        static Anchor of(String fixed) {
            return new Anchor(fixed, null);
        }

        String value() {
            // The detail is read at call time, so the same anchor yields a different value once
            // the split shows another detail.
            Node shown = detailOf == null ? null : detailOf.getDetail();
            // For example, a fixed "split:orders.R" with a shown detail gives
            // "split:orders.R|detail:" followed by that detail's class name.
            return shown == null ? fixed : fixed + "|detail:" + LookKeys.className(shown);
        }
    }

    /** Where we are while walking: the section, and the anchor governing what we meet next. */
    record Ctx(String section, Anchor anchor) {

        Ctx with(Anchor other) {
            return new Ctx(section, other);
        }
    }

    /**
     * One node reached by the walk.
     *
     * <p>{@code placeholder} records that this node is the placeholder of the table or list it was
     * reached from.
     */
    record Visit(Object target, Object parent, int index, Ctx ctx, boolean placeholder) {
    }

    /** A node the walk entered, and the context its children are walked in. */
    record Container(Object container, Ctx inner) {
    }

    /** Result of walking. */
    record Seen(List<Visit> visits, List<Container> containers) {
        Seen() {
            this(new ArrayList<>(), new ArrayList<>());
        }
    }

    /** Walk the whole subtree rooted at {@code start}, including {@code start} itself. */
    static Seen from(Object start, Object parent, int index, Ctx ctx) {
        Seen seen = new Seen();
        walk(start, parent, index, ctx, false, seen);
        return seen;
    }

    /** Walk one {@code child} of {@code container}, as the full walk would reach it. */
    static Seen child(Object container, Object child, int index, Ctx inner) {
        Seen seen = new Seen();
        walkChild(container, child, index, inner, seen);
        return seen;
    }

    private static void walk(Object target, Object parent, int index, Ctx ctx, boolean placeholder, Seen seen) {
        if (target == null) {
            return;
        }
        // Every non-null target is recorded before any check, so a nested page or a chart is still
        // visited, only not entered.
        seen.visits.add(new Visit(target, parent, index, ctx, placeholder));

        if (target instanceof ModulePage) {
            // A nested page is visited but not entered.
            return;
        }
        if (!opens(target)) {
            return;
        }
        // The container is recorded with the context its children get, so a later single-child
        // walk can reuse it through child.
        Ctx inner = innerCtx(target, ctx);
        seen.containers.add(new Container(target, inner));
        List<?> children = children(target);
        for (int i = 0; i < children.size(); i++) {
            walkChild(target, children.get(i), i, inner, seen);
        }
    }

    private static void walkChild(Object container, Object child, int index, Ctx inner, Seen seen) {
        // The items of a split pane are anchored on their side of it.
        Ctx ctx = inner;
        // Only Node items are re-anchored; the index is the item's position in the split, so index
        // 0 is the left side.
        if (container instanceof SplitPane split && child instanceof Node) {
            ctx = inner.with(splitAnchor(split, index, inner.anchor));
        }
        // Whether this child is the placeholder of the table or list it sits in.
        boolean placeholder = child instanceof Node n
                && ((container instanceof TableView<?> tv && tv.getPlaceholder() == n)
                || (container instanceof ListView<?> lv && lv.getPlaceholder() == n));
        walk(child, container, index, ctx, placeholder, seen);
    }

    /**
     * The children the walk visits under {@code target}, in order.
     *
     * <p>A {@code Control}'s {@code getChildrenUnmodifiable()} is its skin, so controls only
     * contribute the content, items, columns or placeholder they expose.
     */
    static List<?> children(Object target) {
        List<Object> children = new ArrayList<>();
        // Checks go from most to least specific; the Parent branch comes last and skips every
        // Control, whose child list is its skin.
        if (target instanceof Tab t) {
            children.add(t.getContent());
        } else if (target instanceof Menu menu) {
            children.addAll(menu.getItems());
        } else if (target instanceof TableColumnBase<?, ?> column) {
            children.addAll(column.getColumns());
        } else if (target instanceof TabPane tp) {
            children.addAll(tp.getTabs());
        } else if (target instanceof SplitPane sp) {
            children.addAll(sp.getItems());
        } else if (target instanceof ScrollPane sc) {
            children.add(sc.getContent());
        } else if (target instanceof TitledPane tp) {
            children.add(tp.getContent());
        } else if (target instanceof ToolBar tb) {
            children.addAll(tb.getItems());
        } else if (target instanceof MenuButton mb) {
            children.addAll(mb.getItems());
        } else if (target instanceof TableView<?> tv) {
            children.addAll(tv.getColumns());
            // The placeholder is added even when null; walk then drops it, but it still takes up
            // the index after the columns.
            children.add(tv.getPlaceholder());
        } else if (target instanceof ListView<?> lv) {
            children.add(lv.getPlaceholder());
        } else if (target instanceof Parent p && !(target instanceof Control)) {
            children.addAll(p.getChildrenUnmodifiable());
        }

        return children;
    }

    /**
     * The context the children of {@code target} are walked in: anchored on its mark, tab, titled
     * pane or table name when it has one, else unchanged.
     */
    static Ctx innerCtx(Object target, Ctx ctx) {
        // A mark wins over every other kind of anchor, so a marked tab or table is anchored on its
        // mark rather than its name.
        String mark = UiKey.of(target);
        if (mark != null) {
            return ctx.with(Anchor.of("mark:" + mark));
        }
        if (target instanceof Tab t) {
            return ctx.with(Anchor.of("tab:" + tabName(t)));
        }
        if (target instanceof TitledPane tp) {
            return ctx.with(Anchor.of("titled:" + LookKeys.normalise(LookApplier.codeText(tp))));
        }
        if (target instanceof javafx.scene.control.TableView<?> tv) {
            return ctx.with(Anchor.of("table:" + tableName(tv)));
        }
        return ctx;
    }

    /** What names a tab — its string user data when not blank, else its text. */
    static String tabName(Tab tab) {
        // A blank or non-string user data falls back to the normalised tab text.
        if (tab.getUserData() instanceof String s && !s.isBlank()) {
            return s;
        }
        return LookKeys.normalise(LookApplier.codeText(tab));
    }

    /** A {@code TableView}'s id when set, else its first column header, else {@code "_"}. */
    static String tableName(javafx.scene.control.TableView<?> tableView) {
        if (tableView.getId() != null && !tableView.getId().isBlank()) {
            return tableView.getId();
        }
        // Only the first column header names a table without an id, so two such tables with the
        // same first header share an anchor.
        return tableView.getColumns().isEmpty() ? "_"
                : LookKeys.normalise(LookApplier.codeText(tableView.getColumns().get(0)));
    }

    /**
     * The anchor for something sitting at {@code index} in {@code split}: its left or right side
     * by the split's memory key, with the detail pane for the right side of a list/detail split.
     *
     * <p>A split without a memory key keeps the outer anchor.
     */
    private static Anchor splitAnchor(SplitPane split, int index, Anchor outer) {
        String key = SplitMemory.key(split);
        // A split without a memory key passes its items the outer anchor unchanged.
        if (key == null) {
            return outer;
        }
        if (index == 0) {
            return Anchor.of("split:" + key + ".L");
        }
        // Every index other than 0 counts as the right side, and only a ListDetailSplit attaches
        // its live detail.
        return new Anchor("split:" + key + ".R",
                split instanceof ListDetailSplit lds ? lds : null);
    }

    /** Whether the walk enters {@code target} and visits its children. */
    static boolean opens(Object target) {
        // Tabs, columns and menus are not Nodes, so they are opened here before the Node checks.
        if (target instanceof Tab
                || target instanceof TableColumnBase
                || target instanceof Menu) {
            return true;
        }
        // Pages and charts stay closed even though they are Parents.
        if (target instanceof Node && (target instanceof ModulePage || target instanceof Chart)) {
            return false;
        }
        // Any other Control is closed, since only these types expose content through children.
        if (target instanceof Control) {
            return target instanceof TabPane || target instanceof SplitPane
                    || target instanceof ScrollPane || target instanceof TitledPane
                    || target instanceof ToolBar || target instanceof MenuButton
                    || target instanceof TableView || target instanceof ListView;
        }
        return target instanceof Parent;
    }
}
