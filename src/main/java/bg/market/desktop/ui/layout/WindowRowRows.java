/*
 * Builds the rows section of the till editor's property panel for one window. It reads the
 * window's sample node tree and orders its rows by the stored layout settings. It then adds one
 * line per row with up and down buttons, a visibility checkbox and a name button. Clicking a name
 * records that row as picked for the panel and queues a rebuild, so the next rows call adds the
 * picked row's height field, part buttons and reset button. Every edit goes through changed as a
 * layout-to-layout function; moved, cleared and partsOf return new values without touching the
 * panel.
 */
package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillWindowCatalog;
import bg.market.desktop.ui.till.TillWindowParts;
import bg.market.desktop.ui.till.TillWindowRows;
import bg.market.desktop.ui.till.TillWindowShares;
import bg.market.desktop.ui.till.TillWindows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * The rows panel of a window: the ordered list of its rows, each with its
 * move buttons and visibility toggle, and under the picked row its height,
 * buttons for its caption and field, and the way back.
 */
final class WindowRowRows {

    static final String TITLE = "— Редове", UP = "\u25B2", DOWN = "\u25BC",
            BACK = "Върни този ред както беше";
    static final String CAPTION = "Надпис", FIELD = "Поле",
            HEIGHT = "Височина на реда (px, 0 - както е)";

    /**
     * The picked row id for each panel. Weak keys let a discarded panel drop its entry, and forget
     * removes it on request. The entry outlives rebuilds, which is how a picked row is still
     * picked after the rebuild its name button queues.
     */
    private static final Map<PropertyPanel, String> PICKED = new WeakHashMap<>();

    private WindowRowRows() {
    }

    /** The whole window: one line per row, the picked row's settings under it. */
    static void rows(PropertyPanel p, String window, List<Node> again) {
        String title = TillWindowCatalog.titleOf(window);
        Parent sample = TillWindowCatalog.sample(window);
        // With no stored layout or view, settings passes an empty map, so the ordering gets no
        // stored values.
        List<TillWindowRows.Row> rows = TillWindowRows.ordered(TillWindowRows.of(sample),
                settings(p.layout, window, title));
        if (rows.isEmpty()) {
            return;
        }
        p.addRow(TITLE, hint("\u25B2\u25BC мести реда, отметката го показва или скрива; "
                + "щракни името му за височината, надписа и полето"));
        // May be null. Then no row id equals it, so no line is bold and no settings section
        // follows.
        String picked = PICKED.get(p);
        for (int at = 0; at < rows.size(); at++) {
            TillWindowRows.Row row = rows.get(at);
            // Labels are one-based: the row at index 0 is shown as "1.".
            p.addRow((at + 1) + ".", line(p, window, title, rows, at, row.id().equals(picked)));
        }
        // If the stored id matches no row of this window, nothing more is added and the entry
        // stays.
        rows.stream().filter(r -> r.id().equals(picked)).findFirst()
                .ifPresent(row -> picked(p, window, title, sample, row, again));
    }

    /** A part clicked inside the window - the line of the row it sits in. */
    static void ofPart(PropertyPanel p, String window, String id) {
        String title = TillWindowCatalog.titleOf(window);
        Parent sample = TillWindowCatalog.sample(window);
        TillWindowParts.Part part = TillWindowParts.find(sample, id);
        TillWindowRows.Row row = part == null ? null : TillWindowRows.rowOf(sample, part.node());
        // A part that was not found, or one that sits in no row, adds nothing.
        if (row == null) {
            return;
        }
        List<TillWindowRows.Row> rows = TillWindowRows.ordered(TillWindowRows.of(sample),
                settings(p.layout, window, title));
        // The position is found by id in the ordered list and is -1 when the row is absent from
        // it.
        int at = rows.stream().map(TillWindowRows.Row::id).toList().indexOf(row.id());
        if (at < 0) {
            return;
        }
        // Picking a part also marks its row, so the rows view later opens that row's settings.
        PICKED.put(p, row.id());
        p.addRow("— Ред", line(p, window, title, rows, at, true));
    }

    private static HBox line(PropertyPanel p, String window, String title,
                             List<TillWindowRows.Row> rows, int at, boolean picked) {
        TillWindowRows.Row row = rows.get(at);
        Button up = PropertyPanel.smallButton(UP);
        up.setTooltip(new Tooltip("Редът една позиция нагоре"));
        up.setDisable(at == 0);
        // The handler captures this build's list and index. This is sound only because every
        // change queues a rebuild that makes fresh lines.
        up.setOnAction(e -> changed(p, l -> moved(l, window, title, rows, at, -1)));
        Button down = PropertyPanel.smallButton(DOWN);
        down.setTooltip(new Tooltip("Редът една позиция надолу"));
        // The end buttons are disabled. moved also ignores a step past either end.
        down.setDisable(at == rows.size() - 1);
        down.setOnAction(e -> changed(p, l -> moved(l, window, title, rows, at, 1)));
        CheckBox shown = new CheckBox();
        shown.setSelected(!TillWindowRows.hidden(row, settings(p.layout, window, title)));
        // A required row can't be hidden, so its box stays fixed in whatever state the stored
        // settings give.
        shown.setDisable(row.required());
        shown.setTooltip(new Tooltip(row.required()
                ? "Без този ред прозорецът не става - не се скрива"
                : "Показан - махни отметката, за да скриеш реда"));
        // Unchecking stores TRUE under the row's hidden key. Checking stores null rather than
        // false.
        shown.setOnAction(e -> changed(p, l -> TillWindows.set(l, window, title,
                TillWindowRows.key(row.id(), "hidden"),
                shown.isSelected() ? null : Boolean.TRUE)));
        Button name = new Button(row.name());
        name.setMaxWidth(Double.MAX_VALUE);
        name.setWrapText(true);
        name.setMinHeight(Region.USE_PREF_SIZE);
        HBox.setHgrow(name, Priority.ALWAYS);
        name.setStyle(picked ? "-fx-font-weight: bold;" : "");
        name.setTooltip(new Tooltip("Височината, надписът и полето на този ред"));
        // The row is stored before the deferred rebuild, so rows reads it when it runs.
        name.setOnAction(e -> {
            PICKED.put(p, row.id());
            p.host.pick("windows");
            Platform.runLater(p::rebuild);
        });
        HBox line = new HBox(4, up, down, shown, name);
        line.setAlignment(Pos.CENTER_LEFT);
        line.getProperties().put("till.row", row.id());
        return line;
    }

    /** Under the picked row: its height, a button per part and the way back. */
    private static void picked(PropertyPanel p, String window, String title,
                               Parent sample, TillWindowRows.Row row, List<Node> again) {
        p.addRow("— " + row.name(), hint(row.required()
                ? "ред, без който прозорецът не става" : "ред на прозореца"));
        List<TillWindowParts.Part> parts = partsOf(sample, row);
        // The place reported for the row's first part; its fourth value becomes the container size
        // for the height share, and it is 0 when there are no parts or no place.
        double[] shown = parts.isEmpty() ? null : p.host.windowPartPlace(parts.get(0).id());
        double container = shown == null ? 0 : shown[3];
        String key = TillWindowRows.key(row.id(), "height");
        // The range is 0 to 600 in steps of 1. The getter shows 0 for anything that is not a
        // stored Number, and the setter stores null for 0 or less, meaning the height as laid out.
        p.numberRow(HEIGHT, 0, 600, 1, l -> {
            Object stored = settings(l, window, title).get(key);
            return stored instanceof Number n ? n.doubleValue() : 0.0;
        }, value -> l -> TillWindowShares.written(l, window, title, key,
                value <= 0 ? null : value, container), null);
        for (TillWindowParts.Part part : parts) {
            boolean caption = "label".equals(part.kind());
            // The caption shows the part's words stripped and in quotes when it has any.
            Button pick = PropertyPanel.panelButton(
                    (caption ? CAPTION : FIELD)
                            + (part.words() == null ? "" : " \u201E" + part.words().strip() + "\u201C"),
                    caption
                            ? "Надписът на реда - думите, размер, удебеляване, цвят, подравняване, място"
                            : "Полето на реда - размер, ширина, височина, цвят, подравняване, място");
            pick.setOnAction(e -> p.host.pick("windows:part:" + part.id()));
            // Buttons go into the caller's list and are not added to the panel here.
            again.add(pick);
        }
        Button back = PropertyPanel.panelButton(BACK,
                "Редът пак както е в прозореца - мястото, височината, надписът и полето му");
        back.setOnAction(e -> changed(p, l -> cleared(l, window, title, row, parts)));
        again.add(back);
    }

    private static void changed(PropertyPanel p, UnaryOperator<TillLayout> edit) {
        // The edit is applied first. The rebuild is deferred so the current event handler finishes
        // before its controls are replaced.
        p.editing.change(edit);
        Platform.runLater(p::rebuild);
    }

    /** `order` written for every row in its new place - one move sets them all. */
    static TillLayout moved(TillLayout layout, String window, String title,
                            List<TillWindowRows.Row> rows, int at, int by) {
        int to = at + by;
        if (to < 0 || to >= rows.size()) {
            return layout;
        }
        List<TillWindowRows.Row> order = new ArrayList<>(rows);
        // Example: with rows A, B, C, moving at 2 by -1 gives to 1. C is removed and put back at
        // 1, giving A, C, B.
        order.add(to, order.remove(at));
        TillLayout moved = layout;
        // Every row gets its order written, 0, 1, 2 in the example, so the stored order always
        // covers all rows after a move.
        for (int place = 0; place < order.size(); place++) {
            moved = TillWindows.set(moved, window, title,
                    TillWindowRows.key(order.get(place).id(), "order"), place);
        }
        return moved;
    }

    /** The row as it is in the window - its own settings and its parts' settings cleared. */
    static TillLayout cleared(TillLayout layout, String window, String title,
                              TillWindowRows.Row row, List<TillWindowParts.Part> parts) {
        TillLayout clear = layout;
        // For each of the three settings, the plain key and both share keys are set to null.
        for (String setting : List.of("order", "hidden", "height")) {
            String key = TillWindowRows.key(row.id(), setting);
            clear = TillWindows.set(clear, window, title, key, null);
            clear = TillWindows.set(clear, window, title, "share:" + key, null);
            clear = TillWindows.set(clear, window, title, "share:" + key + "@", null);
        }
        for (TillWindowParts.Part part : parts) {
            // The settings of each part are cleared through WindowPartRows.cleared.
            clear = WindowPartRows.cleared(clear, window, title, part.id(), part);
        }
        return clear;
    }

    /** The parts that sit inside the row - in the window's own order. */
    static List<TillWindowParts.Part> partsOf(Parent sample, TillWindowRows.Row row) {
        List<TillWindowParts.Part> parts = new ArrayList<>();
        // The order of TillWindowParts.of is kept. Parts that belong to no row, or to another row,
        // are left out.
        for (TillWindowParts.Part part : TillWindowParts.of(sample)) {
            TillWindowRows.Row of = TillWindowRows.rowOf(sample, part.node());
            if (of != null && of.id().equals(row.id())) {
                parts.add(part);
            }
        }
        return parts;
    }

    private static Map<String, Object> settings(TillLayout layout, String window, String title) {
        TillLayout view = layout == null ? null : TillWindows.view(layout, window, title);
        // A null layout, view or windows map gives an immutable empty map, so callers may read it
        // without null checks.
        return view == null || view.windows() == null ? Map.of() : view.windows();
    }

    private static Label hint(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("text-muted");
        l.setWrapText(true);
        return l;
    }

    static void forget(PropertyPanel p) {
        // Drops the panel's picked row so its next build shows no row settings.
        PICKED.remove(p);
    }
}
