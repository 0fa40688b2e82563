package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.ResolutionProfile;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillLayoutSizes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.stage.Screen;

/**
 * The "section size" button on the layout bar - one menu covering copy-from, as-base and delete
 * for the size currently being worked on.
 */
final class LayoutSizeMenu extends MenuButton {

    /** Share of the 64 KB budget above which the layout counts as almost full. */
    static final double FULL = 0.8;
    static final double WIDTH = 170.0;

    static final String AS_BASE = "Направи основа за всички размери";
    static final String COPY = "Копирай от друг размер";
    static final String DELETE = "Изтрий за този размер";

    private final Consumer<UnaryOperator<TillLayout>> change;

    LayoutSizeMenu(Consumer<UnaryOperator<TillLayout>> change) {
        this.change = change;
        setStyle(LayoutSizeMenu.fixedWidth(WIDTH));
        setTooltip(new Tooltip("Каквото промениш, е само за този размер на екрана - другите размери остават както са. "
            + "Размер без своя подредба показва основата."));
    }

    /**
     * Show the size that is being worked on right now, and what it is in relation to the rest.
     */
    void show(TillLayout layout, String current, boolean editable) {
        var sizes = layout == null ? List.<String>of() : TillLayoutSizes.sizes(layout);
        // A size has its own layout only when the layout lists it; every other size, null
        // included, falls back to the base.
        boolean own = sizes.contains(current);
        int bytes = layout == null ? 0 : TillLayoutSizes.bytes(layout);
        // Almost full means more than 52,428.8 bytes (80% of 65,536); at exactly 64 KB the save in
        // LayoutStore refuses outright.
        boolean full = bytes > 65536 * FULL;

        // A null current size still renders a label, just with no size in it; 'x' is shown as the
        // multiplication sign.
        setText((full ? "⚠ " : "") + "Размер " + (current == null ? "" : current.replace('x', '×'))
            + (own ? " ●" : ""));

        var state = new MenuItem("Подредба за " + label(current) + (own ? " - своя" : " - основата"));
        state.setDisable(true);

        // Making a size the base or deleting it only makes sense when the size has its own layout,
        // so both are disabled otherwise.
        var base = item(AS_BASE, l -> TillLayoutSizes.asBase(l, current));
        base.setDisable(!editable || !own);

        var copy = new Menu(COPY);
        // Copy offers every other size that has its own layout; with none left the submenu is
        // disabled rather than shown empty.
        for (String other : sizes) {
            if (!other.equals(current)) {
                // The lambda captures this call's current size, so a menu built before the size
                // changed still edits the size it was built for.
                copy.getItems().add(item(label(other), l -> TillLayoutSizes.copy(l, other, current)));
            }
        }
        copy.setDisable(!editable || copy.getItems().isEmpty());

        var delete = item(DELETE, l -> TillLayoutSizes.without(l, current));
        delete.setDisable(!editable || !own);

        var have = new MenuItem(sizes.isEmpty() ? "Няма размери със своя подредба"
            : "Със своя подредба: " + sizes.stream()
            .map(LayoutSizeMenu::label).collect(Collectors.joining(", ")));
        have.setDisable(true);

        // Information only: how much of the 64 KB budget the layout uses.
        var budget = new MenuItem("Темата: " + Math.round(bytes / 1024.0) + " от 64 KB"
            + (full ? " - почти пълна: изтрий подредбата на размер, който не ползваш" : ""));
        budget.setDisable(true);

        // Items are replaced wholesale on every call, so show() must be called again whenever the
        // layout, size or edit rights change.
        getItems().setAll(state, have, budget, new SeparatorMenuItem(),
            copy, base, delete);
    }

    private MenuItem item(String text, UnaryOperator<TillLayout> edit) {
        var menuItem = new MenuItem(text);
        // The edit is handed to the owner rather than applied here; this menu never holds or
        // changes the layout itself.
        menuItem.setOnAction(e -> change.accept(edit));
        return menuItem;
    }

    /** The sizes worth listing: the known ones plus whatever this screen actually runs at. */
    static List<ResolutionProfile> profiles(List<ResolutionProfile> common) {
        var result = new ArrayList<>(common);
        try {
            var bounds = Screen.getPrimary().getVisualBounds();
            // Visual bounds exclude taskbars, so this is the usable area, rounded to whole pixels.
            var here = new ResolutionProfile((int) Math.round(bounds.getWidth()),
                (int) Math.round(bounds.getHeight()));
            if (!result.contains(here)) {
                result.add(here);
            }
        } catch (RuntimeException e) {
            // no screen available: the menu simply lists the known ones
        }
        return result;
    }

    /** Set min, preferred and max width so text never lets the button grow past this. */
    static String fixedWidth(double px) {
        return "-fx-min-width: " + px + "px; -fx-pref-width: " + px
            + "px; -fx-max-width: " + px + "px;";
    }

    static String label(String id) {
        return TillLayoutSizes.label(id);
    }
}
