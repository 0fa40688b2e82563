package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.ButtonSizes;
import bg.market.desktop.ui.till.LayoutEdits;
import bg.market.desktop.ui.till.PanelGridEdits;
import bg.market.desktop.ui.till.TillLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

/**
 * The "Бутони" grid block's inspector rows: a selected slot's share of its
 * cell and its alignment, and the column shares of a grid.
 */
final class ButtonSizeRows {

    static final Map<String, String> ALIGN_LABELS = alignLabels();

    private ButtonSizeRows() {
    }

    /** The share + alignment rows of one selected grid button. */
    static void slotRows(PropertyPanel panel, String id) {
        // Shares run 20..100 in steps of 5; the spinner value is rounded to a whole percent before
        // being stored.
        panel.numberRow("Ширина в клетката (%)", 20, 100, 5,
                l -> share(l, id, true),
                value -> l -> LayoutEdits.slot(l, id, s -> s.withWidth((int) Math.round(value.doubleValue()))),
                null);
        panel.numberRow("Височина в клетката (%)", 20, 100, 5,
                l -> share(l, id, false),
                value -> l -> LayoutEdits.slot(l, id, s -> s.withHeight((int) Math.round(value.doubleValue()))),
                null);
        panel.choiceRow("Подравняване в клетката", l -> new ArrayList<>(ALIGN_LABELS.keySet()),
                ALIGN_LABELS,
                l -> {
                    TillLayout.Slot slot = LayoutEdits.findSlot(l, id);
                    // A missing slot or no alignment is shown as "center", the first ALIGN_LABELS
                    // key.
                    return slot == null || slot.align() == null ? "center" : slot.align();
                },
                value -> l -> LayoutEdits.slot(l, id,
                        s -> s.withAlign(value)));
    }

    /**
     * The column shares of a block's grid as one text row ("/"-separated),
     * e.g. {@code 25 / 25 / 50}. Empty means equal columns.
     */
    static void columnRows(PropertyPanel panel, String label, String which) {
        TextField text = new TextField();
        text.setPromptText("равни");
        final Tooltip tip = new Tooltip("Ширините на колоните през „/“, напр. 25 / 25 / 50 -"
                + " по една за колона; празно - равни");
        text.setTooltip(tip);
        // Runs on Enter and on focus loss, so leaving the field commits as well.
        Runnable commit = () -> {
            // A bad value stays in the field, marked red with the reason on hover.
            String typed = text.getText() == null ? "" : text.getText().trim();
            List<Double> shares;
            try {
                // An empty field means equal columns, stored as an empty share list.
                shares = typed.isEmpty() ? List.of() : LayoutEdits.parseShares(typed);
            } catch (IllegalArgumentException e) {
                text.setStyle("-fx-border-color: #c0392b; -fx-border-width: 1;");
                text.setTooltip(new Tooltip(e.getMessage()));
                // On a parse error the layout is left unchanged.
                return;
            }
            text.setStyle("");
            text.setTooltip(tip);
            // Unchanged shares make no edit, so focus loss after Enter does not record the same
            // change twice.
            if (!shares.equals(cols(panel.layout, which))) {
                panel.editing.change(l -> ButtonSizes.setColumnShares(l, which, shares));
            }
        };
        text.setOnAction(e -> commit.run());
        text.focusedProperty().addListener((obs, was, focused) -> {
            if (!focused) {
                commit.run();
            }
        });
        panel.addRow(label, text);
        // On refresh show the grid's stored shares; no shares show blank.
        panel.refreshers.add(() -> {
            List<Double> cols = cols(panel.layout, which);
            text.setText(cols.isEmpty() ? "" : LayoutEdits.formatShares(cols));
            text.setStyle("");
            text.setTooltip(tip);
        });
    }

    /** The layout with the given grid's column count set to {@code value}, rounded. */
    static TillLayout columns(TillLayout layout, String which, double value) {
        // The value is rounded, so 3.5 sets 4 columns.
        return LayoutEdits.grid(layout, which,
                g -> ButtonSizes.withColumnCount(g, (int) Math.round(value)));
    }

    /** The slot's current share on an axis (none set -> 100). */
    private static double share(TillLayout layout, String id, boolean across) {
        TillLayout.Slot slot = LayoutEdits.findSlot(layout, id);
        Integer span = slot == null ? null : across ? slot.width() : slot.height();
        // An unset width or height counts as filling the whole cell.
        return span == null ? 100 : span;
    }

    private static List<Double> cols(TillLayout layout, String which) {
        return PanelGridEdits.grid(layout, which).cols();
    }

    private static Map<String, String> alignLabels() {
        // Insertion order is the order of the choice list.
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("center", "в средата");
        labels.put("top", "горе");
        labels.put("bottom", "долу");
        labels.put("left", "вляво");
        labels.put("right", "вдясно");
        labels.put("top-left", "горе вляво");
        labels.put("top-right", "горе вдясно");
        labels.put("bottom-left", "долу вляво");
        labels.put("bottom-right", "долу вдясно");
        return Collections.unmodifiableMap(labels);
    }
}
