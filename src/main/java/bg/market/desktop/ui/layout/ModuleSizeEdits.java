package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.looks.LookApplier;
import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.LookKeys;
import bg.market.desktop.ui.looks.ModuleLookBinding;
import bg.market.desktop.ui.looks.ModuleLookDoc;
import bg.market.desktop.ui.looks.ModuleLookSizes;
import bg.market.desktop.ui.till.TillLayoutSizes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * Switching what the canvas edits between the whole look and one screen size
 * ("Само тук"), and showing which fields of the picked node are set only for
 * the shown size.
 */
final class ModuleSizeEdits {

    /** The cashier's word for each geometry field. */
    static final Map<String, String> FIELDS = Map.ofEntries(
            Map.entry("w", "ширина"), Map.entry("h", "височина"),
            Map.entry("free", "свободно място"), Map.entry("into", "място"),
            Map.entry("after", "място"), Map.entry("step", "място"),
            Map.entry("cell", "клетка"), Map.entry("align", "подравняване"),
            Map.entry("gap", "разстояние"), Map.entry("pad", "отстъп"),
            Map.entry("margin", "отстъп отвън"), Map.entry("fill", "разпъване"),
            Map.entry("text", "надпис"), Map.entry("replace", "надпис"),
            Map.entry("prompt", "подсказка в полето"), Map.entry("tip", "подсказка"),
            Map.entry("hidden", "скрито"), Map.entry("img", "снимка"),
            Map.entry("captions", "надписите"));

    static final String BACK = "Върни към всички размери";
    static final String ONLY = "Само тук";

    private final CheckBox only = new CheckBox(ONLY);
    private final Tooltip onlyTip = new Tooltip();
    private final Label own = new Label();
    private final Button back = new Button(BACK);
    /** The size-only fields note next to the button that gives them back to all sizes. */
    private final HBox ownRow = new HBox(8, own, back);

    private final Consumer<UnaryOperator<ModuleLookDoc>> change;
    private String shown;
    private Runnable giveBack = () -> {};

    /**
     * @param change stores an edit on the look the cashier has open.
     * @param ticked runs after the switch moved.
     */
    ModuleSizeEdits(Consumer<UnaryOperator<ModuleLookDoc>> change, Runnable ticked) {
        this.change = change;
        only.setFocusTraversable(false);
        only.setTooltip(onlyTip);
        // Moved by hand or by setSelected, this fires all the same.
        only.selectedProperty().addListener((obs, was, now) -> ticked.run());

        own.setWrapText(true);
        own.getStyleClass().add("text-muted");
        back.setFocusTraversable(false);
        back.setOnAction(e -> giveBack.run());
        ownRow.setAlignment(Pos.CENTER_LEFT);
        // Gone means it takes its line with it, not merely hidden in it.
        ownRow.managedProperty().bind(ownRow.visibleProperty());
        ownRow.setVisible(false);
    }

    Node box() { return only; }

    /** The row naming the picked node's size-only fields, with the way back. */
    Node ownRow() { return ownRow; }

    /** Feed the size of the shown screen. */
    void screen(double width, double height) {
        // Width and height are rounded to whole pixels before looking up the size key.
        shown = TillLayoutSizes.screenKey((int) Math.round(width), (int) Math.round(height));
        onlyTip.setText("Само за този екран ("
                + TillLayoutSizes.label(shown) + "): промените са само за него; другите размери и „Всички размери“ не се променят. Без отметка - за всички размери.");
    }

    String shown() { return shown; }

    /** The screen an edit lands on: the shown one while the switch is on, else null (the whole set). */
    String editing() { return only.isSelected() ? shown : null; }

    /** Set whether edits land on just the shown screen; fires the listener like a click. */
    void editing(boolean on) { only.setSelected(on); }

    /** The look as seen at the shown size. */
    ModuleLookDoc shown(ModuleLookDoc whole) {
        return ModuleLookSizes.forSize(whole, shown);
    }

    /** The document edits work on: the shown size's view while the switch is on, else the whole look. */
    ModuleLookDoc worked(ModuleLookDoc whole) {
        // With the switch off, edits see the whole look, not the shown size's view.
        return editing() == null ? whole : shown(whole);
    }

    /** Run an edit on the look it belongs to - the shown size only while the switch is on. */
    ModuleLookDoc edit(ModuleLookDoc whole, UnaryOperator<ModuleLookDoc> edit) {
        String size = editing();
        // A Whole always applies to the whole look.
        return size == null || edit instanceof Whole
                ? edit.apply(whole) : ModuleLookSizes.edited(whole, size, edit);
    }

    /** Show which fields of the picked target are set only for the shown size. */
    void picked(Object target, ModuleLookDoc whole) {
        LookKey key = target == null ? null : LookKeys.keyFor(target);
        Set<String> fields = key == null || shown == null
                ? Set.of() : ModuleLookSizes.overridden(whole, shown, key);
        ownRow.setVisible(!fields.isEmpty());
        // The button is reset to do nothing so a stale target cannot be given back.
        if (fields.isEmpty()) { giveBack = () -> {}; return; }
        own.setText(onlyOn(shown) + ": " + names(fields) + " - „Всички размери“ не го променя тук.");
        // The size is captured now, so a later screen change cannot redirect the click.
        String size = shown;
        // Marked Whole so it edits the whole look even while the switch is on.
        giveBack = () -> change.accept((Whole) doc -> ModuleLookSizes.toAllSizes(doc, size, key, null));
    }

    /** What the changes pane says about size-only settings; same wording as the row. */
    LookChangesPane.Own own(ModuleLookDoc whole) {
        // The size is captured at creation; the pane keeps describing that size.
        String size = shown;
        return new LookChangesPane.Own() {
            @Override public String node(LookKey key) {
                // With no shown size, no node reports size-only fields.
                Set<String> fields = size == null ? Set.of()
                        : ModuleLookSizes.overridden(whole, size, key);
                return fields.isEmpty() ? null
                        : onlyOn(size) + ": " + names(fields);
            }

            @Override public String split(String key) {
                return ModuleLookSizes.overridden(whole, size, key) ? onlyOn(size) : null;
            }
        };
    }

    private static String onlyOn(String size) {
        return "Само на " + TillLayoutSizes.label(size);
    }

    /**
     * Settle a page mounted on the canvas: bind the size matching the
     * canvas page and let the applier settle the page.
     */
    static Runnable settle(ModuleCanvas canvas, ModuleLookBinding binding, Parent page) {
        return () -> {
            // The binding is set to the canvas page's own size before settling, so overrides for
            // that size apply.
            binding.showSize(TillLayoutSizes.screenKey(
                    (int) Math.round(canvas.pageWidth()),
                    (int) Math.round(canvas.pageHeight())));
            LookApplier.settle(page);
        };
    }

    /** The cashier's words for fields, deduplicated in first-seen order. */
    static String names(Set<String> fields) {
        List<String> names = new ArrayList<>();
        for (String field : fields) {
            // Fields with no cashier word show their key; several keys share a word, e.g. "into",
            // "after" and "step" all give "място".
            String word = FIELDS.getOrDefault(field, field);
            if (!names.contains(word)) names.add(word);
        }
        return String.join(", ", names);
    }

    /** Marker: the edit governs the whole set; there is no shown-size scoping. */
    interface Whole extends UnaryOperator<ModuleLookDoc> {}
}
