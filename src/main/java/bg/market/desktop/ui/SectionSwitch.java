package bg.market.desktop.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * The bookkeeping of a module's sections: which exist, which is showing, and
 * what the action row holds. A section is built the first time it is shown.
 */
final class SectionSwitch {

    private final ObservableList<Node> row;
    private final Node spacer;
    private final Node moduleBanner;
    /** Puts a section's tab in front. */
    private final Consumer<ModulePage.Section> tabSelector;
    /** Receives the section's page each time a different section comes to the front. */
    private final Consumer<Node> pageFade;

    private final List<ModulePage.Section> sections = new ArrayList<>();
    private final List<Node> moduleActions = new ArrayList<>();
    private ModulePage.Section current;
    /** Whether the module is on screen; shown and hidden callbacks run only then. */
    private boolean onScreen;
    private ModulePage.LookHook lookHook;
    /** Optional reordering of the actions after the banner and the spacer. */
    private UnaryOperator<List<Node>> rowOrder;

    SectionSwitch(ObservableList<Node> row, Node spacer, Node moduleBanner,
            Consumer<ModulePage.Section> tabSelector) {
        this(row, spacer, moduleBanner, tabSelector, page -> { });
    }

    SectionSwitch(ObservableList<Node> row, Node spacer, Node moduleBanner,
            Consumer<ModulePage.Section> tabSelector, Consumer<Node> pageFade) {
        this.row = row;
        this.spacer = spacer;
        this.moduleBanner = moduleBanner;
        this.tabSelector = tabSelector;
        this.pageFade = pageFade;
        layoutRow();
    }

    /** The wrapper is {@link ModulePage.Section#page()}; a lazy section hands a null {@code content}. */
    ModulePage.Section add(String id, Tab tab, StackPane page, Node content,
            Supplier<? extends Node> factory) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("a section needs an id");
        }
        if (find(id).isPresent()) {
            throw new IllegalArgumentException("two sections called '" + id + "'");
        }
        ModulePage.Section section = new ModulePage.Section(this, id, tab, page, content, factory);
        sections.add(section);
        return section;
    }

    void setModuleActions(Node... actions) {
        moduleActions.clear();
        if (actions != null) {
            for (Node action : actions) {
                if (action != null) {
                    moduleActions.add(action);
                }
            }
        }
        layoutRow();
    }

    void select(String id) {
        ModulePage.Section section = find(id)
                .orElseThrow(() -> new IllegalArgumentException("no section '" + id + "'"));
        // Selecting the current section does nothing; otherwise the tab selector is expected to
        // lead back to shown.
        if (section != current) {
            tabSelector.accept(section);
        }
    }

    void shownTab(Tab tab) {
        ModulePage.Section found = null;
        // If no section owns the tab, found stays null and shown clears the current section.
        for (ModulePage.Section section : sections) {
            if (section.tab() == tab) {
                found = section;
            }
        }
        shown(found);
    }

    /**
     * A section has come to the front: the previous one is told it is hidden,
     * the new one is built if needed, and the action row follows it.
     */
    void shown(ModulePage.Section section) {
        ModulePage.Section previous = current;
        // Only a different section that was on screen is told it is hidden; showing the same
        // section again does not hide it.
        if (previous != null && previous != section && onScreen) {
            previous.runHidden();
        }
        current = section;
        // A lazy section is built before the row is laid out, so its actions and banner exist when
        // the row reads them.
        if (section != null && section.needsBuild()) {
            section.build();
        }
        layoutRow();
        if (section != null && lookHook != null) {
            lookHook.sectionShown(section);
        }
        // The fade runs only on a real change of section, not when the same one is shown again.
        if (section != null && section != previous) {
            pageFade.accept(section.page());
        }
        // While the module is off screen the section becomes current silently; refreshShown tells
        // it later.
        if (section != null && onScreen) {
            section.runShown();
        }
    }

    /**
     * The module has come to the front again: the current section is built if
     * it has no content yet, and is told it is shown.
     */
    void refreshShown() {
        onScreen = true;
        if (current == null) {
            return;
        }
        // Only a section with no content yet is built here; a built one is just told it is shown
        // again.
        if (current.content() == null && current.needsBuild()) {
            current.build();
        }
        layoutRow();
        if (lookHook != null) {
            lookHook.sectionShown(current);
        }
        current.runShown();
    }

    void setLookHook(ModulePage.LookHook hook) {
        lookHook = hook;
    }

    void moduleHidden() {
        // Repeated hides run the hidden callback only once.
        if (!onScreen) {
            return;
        }
        onScreen = false;
        if (current != null) {
            current.runHidden();
        }
    }

    Optional<ModulePage.Section> selected() {
        return Optional.ofNullable(current);
    }

    Optional<ModulePage.Section> find(String id) {
        for (ModulePage.Section section : sections) {
            if (section.id().equals(id)) {
                return Optional.of(section);
            }
        }
        return Optional.empty();
    }

    List<ModulePage.Section> sections() {
        return Collections.unmodifiableList(sections);
    }

    /** Only a change in the current section redoes the row. */
    void changed(ModulePage.Section section) {
        if (section == current) {
            layoutRow();
        }
    }

    void setRowOrder(UnaryOperator<List<Node>> order) {
        if (order == rowOrder) {
            return;
        }
        rowOrder = order;
        layoutRow();
    }

    /**
     * Banner, spacer, then the current section's actions and the module's
     * actions. A reordering is used only if it returns exactly the same nodes.
     */
    void layoutRow() {
        // A set, so a node that is both a section action and a module action appears once, at its
        // first place.
        Set<Node> nodes = new LinkedHashSet<>();
        nodes.add(current == null ? moduleBanner : current.bannerOr(moduleBanner));
        nodes.add(spacer);
        if (current != null) {
            addActions(current.actionsNow(), nodes);
        }
        addActions(moduleActions, nodes);
        if (rowOrder != null) {
            List<Node> all = new ArrayList<>(nodes);
            // The first two entries are always the banner and the spacer, so only what follows
            // them is offered for reordering.
            List<Node> things = all.subList(2, all.size());
            List<Node> ordered = rowOrder.apply(List.copyOf(things));
            // The reordering must keep the same nodes, with none dropped, added or repeated;
            // otherwise the default order stays.
            if (ordered != null && ordered.size() == things.size()
                    && new LinkedHashSet<>(ordered).equals(new LinkedHashSet<>(things))) {
                nodes = new LinkedHashSet<>(all.subList(0, 2));
                nodes.addAll(ordered);
            }
        }
        // The row is replaced only when its contents differ, so the frame hook does not run on
        // every call.
        if (!row.equals(new ArrayList<>(nodes))) {
            row.setAll(nodes);
            if (lookHook != null) {
                lookHook.frameChanged();
            }
        }
    }

    /**
     * An action with a computed minimum width is kept from shrinking below its
     * preferred width.
     */
    private static void addActions(List<Node> actions, Set<Node> into) {
        for (Node action : actions) {
            if (action == null) {
                continue;
            }
            // Without this a button could be squeezed narrower than its text when the row is short
            // of room.
            if (action instanceof Region region && region.getMinWidth() == Region.USE_COMPUTED_SIZE) {
                region.setMinWidth(Region.USE_PREF_SIZE);
            }
            into.add(action);
        }
    }
}
