package bg.market.desktop.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Holds a module's controls row, its notices band and its work area. The work area is either a
 * set of sections, each in its own tab with its own content, or a single body that is not split
 * into sections.
 *
 * <p>{@link Section#actions} targets the button row and that row alone.</p>
 */
public class ModulePage extends BorderPane {

    /** The padding around the whole page. */
    public static final Insets PAGE_PADDING = new Insets(6, 12, 12, 12);
    /**
     * The padding inside each section page and the body page.
     */
    public static final Insets SECTION_PADDING = new Insets(4);
    /** The minimum height of the row holding the actions and the state banner. */
    public static final double TOP_ROW_HEIGHT = 35;
    /** The distance between the rows - the bands and the work area alike. */
    public static final double LAYOUT_SPACING = 3;
    /** The distance between the controls inside the row - the buttons and the right-hand field. */
    public static final double TOP_ROW_SPACING = 10;
    /**
     * Used only in messages and log lines that name the module.
     */
    private final String moduleKey;
    private final StatusBanner banner = new StatusBanner();
    private final Region spacer = new Region();
    private final HBox topRow = new HBox(TOP_ROW_SPACING);
    private final TabPane tabs = new TabPane();
    private final VBox layout = new VBox(LAYOUT_SPACING);
    private final SectionSwitch sections;
    private Node band;
    private StackPane body;
    private ModuleSection bodyView;
    private final List<Node> moduleActions = new ArrayList<>();
    private final List<Runnable> moduleShown = new ArrayList<>();
    private LookHook lookHook;
    /** The tab property key under which each section tab holds the page it belongs to. */
    public static final String PAGE_OF_TAB = "module.page";
    /** The saved tab order as tab ids, or null - the order the sections were added in applies then. */
    private List<String> sectionOrder;
    /** Ids of the sections whose tabs are hidden; a hidden section stays registered. */
    private final Set<String> hiddenSections = new LinkedHashSet<>();
    /** A hidden section opened through {@link #select}; its tab stays in the strip until another
     *  tab is selected. */
    private String opened;

    public ModulePage(String moduleKey) {
        this.moduleKey = moduleKey;
        getStyleClass().add("module-page");
        setPadding(PAGE_PADDING);

        topRow.getStyleClass().add("module-top-row");
        topRow.setAlignment(Pos.CENTER_LEFT);
        topRow.setMinHeight(TOP_ROW_HEIGHT);
        HBox.setHgrow(spacer, Priority.ALWAYS);
        spacer.getStyleClass().add("module-top-spacer");

        tabs.getStyleClass().add("section-tabs");
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // The switch edits the top row's children directly; selecting a section selects its tab,
        // and a page change fades in through Transitions.
        sections = new SectionSwitch(topRow.getChildren(), spacer, banner,
            section -> tabs.getSelectionModel().select(section.tab()), Transitions::fadePage);
        tabs.getSelectionModel().selectedItemProperty().addListener((obs, was, tab) -> {
            sections.shownTab(tab);
            // Another tab was selected, so the opened hidden section leaves the strip. The strip
            // is rearranged later, not from inside the listener of the selection change itself.
            if (opened != null && (tab == null || !opened.equals(tab.getUserData()))) {
                opened = null;
                Platform.runLater(this::arrangeTabs);
            }
        });

        // Builds the first frame: the top row and the empty tab pane, with no band yet.
        relayout();
        setCenter(layout);
    }

    public String moduleKey() { return moduleKey; }

    public StatusBanner banner() { return banner; }

    /** The module's controls above its sections; replaces whatever was set before. */
    public void setActions(Node... moduleActions) {
        this.moduleActions.clear();
        // Null arrays and null entries are skipped, so an empty call clears the module's buttons.
        if (moduleActions != null) for (Node node : moduleActions) if (node != null) this.moduleActions.add(node);
        sections.setModuleActions(rowActions());
    }

    /** Adds a section hosting one content instance built up front; the content must not be null.
     *  Lazy content goes through the factory overload, which also allows
     *  {@link Section#rebuildOnShow()}. */
    public Section addSection(String id, String title, Node content) {
        if (content == null)
            throw new IllegalArgumentException("section '" + id + "' needs its content");
        return add(id, title, content, null);
    }

    /** Adds a section whose content the factory builds when it is first needed. */
    public Section addSection(String id, String title, Supplier<? extends Node> factory) {
        if (factory == null) throw new IllegalArgumentException("section '" + id + "' needs a factory");
        return add(id, title, null, factory);
    }

    private Section add(String id, String title, Node content, Supplier<? extends Node> factory) {
        // A page holds either sections or a body, never both; setBody checks the reverse.
        if (body != null) throw new IllegalStateException("module '" + moduleKey + "' has a body; it takes no sections");
        StackPane page = sectionPage();
        Tab tab = new Tab(title, page);
        tab.setClosable(false);           // the modules are not opened and closed like documents
        tab.setUserData(id);
        // Lets code that only has the Tab find the page it belongs to.
        tab.getProperties().put(PAGE_OF_TAB, this);
        Section section = sections.add(id, tab, page, content, factory);
        tabs.getTabs().add(tab);
        // A section added late follows the saved order and the hidden sections too.
        if (sectionOrder != null || !hiddenSections.isEmpty()) arrangeTabs();
        return section;
    }

    /** Reorders the strip to match the saved tab ids: the sections named in the list take the
     *  slots of the named ones in that order, the rest stay where they are. Ids of unknown
     *  sections are ignored. */
    public void orderSections(List<String> ids) {
        // The list is copied, so later changes to the caller's list do not reach the saved order;
        // an empty list means the same as null.
        List<String> next = ids == null || ids.isEmpty() ? null : List.copyOf(ids);
        // An unchanged order skips the rearrangement and its selection churn.
        if (Objects.equals(next, sectionOrder)) return;
        sectionOrder = next;
        arrangeTabs();
    }

    /** Shows or hides a section's tab; the section stays registered and can still be found by id. */
    public void hideSection(String id, boolean hidden) {
        if (section(id).isEmpty()) return;
        // Returns when the set already had that state, so repeated calls do nothing.
        if (hidden ? !hiddenSections.add(id) : !hiddenSections.remove(id)) return;
        // The selected tab is being hidden: the selection moves to the first other tab in the strip.
        if (hidden && selected().map(s -> s.id().equals(id)).orElse(false) && !id.equals(opened)) {
            // Picks from the arranged strip, so a hidden tab is never the fallback; with no other
            // section the selection stays and arrangeTabs keeps that tab at the end.
            for (Section other : arranged())
                if (!other.id().equals(id)) { sections.select(other.id()); break; }
        }
        arrangeTabs();
    }

    public boolean sectionHidden(String id) { return hiddenSections.contains(id); }

    /** The sections in the order the strip should show them: the saved order where there is one,
     *  without the hidden ones except the opened one. */
    private List<Section> arranged() {
        List<Section> all = new ArrayList<>(sections.sections());
        if (sectionOrder != null) {
            List<Integer> slots = new ArrayList<>();
            List<Section> named = new ArrayList<>();
            // Example: sections A,B,C,D with saved order [D,B]: B and D sit in slots 1 and 3,
            // sorted they become D,B, giving A,D,C,B; A and C keep their slots.
            for (int i = 0; i < all.size(); i++) if (sectionOrder.contains(all.get(i).id())) {
                slots.add(i);
                named.add(all.get(i));
            }
            named.sort(Comparator.comparingInt(s -> sectionOrder.indexOf(s.id())));
            for (int i = 0; i < slots.size(); i++) all.set(slots.get(i), named.get(i));
        }
        // The opened section stays even though it is hidden, so select can show it.
        all.removeIf(s -> hiddenSections.contains(s.id()) && !s.id().equals(opened));
        return all;
    }

    /** Brings the tab strip in line with {@link #arranged}. The selected tab stays in the strip
     *  even when it should go; it is then moved after all the others. */
    private void arrangeTabs() {
        List<Tab> want = new ArrayList<>();
        for (Section section : arranged()) want.add(section.tab());
        // Returns early when nothing changes, so no selection events fire.
        if (tabs.getTabs().equals(want)) return;
        Tab open = tabs.getSelectionModel().getSelectedItem();
        // The selected tab is never removed here, because removing it would move the selection and
        // fire the listener with another tab.
        tabs.getTabs().removeIf(tab -> !want.contains(tab) && tab != open);
        for (int i = 0; i < want.size(); i++)
            if (!tabs.getTabs().contains(want.get(i)))
                tabs.getTabs().add(Math.min(i, tabs.getTabs().size()), want.get(i));
        tabs.getTabs().sort(Comparator.comparingInt(
            tab -> want.contains(tab) ? want.indexOf(tab) : want.size()));
        reselect(tabs, open);
    }

    /**
     * Selects {@code open} again by its index when reordering the strip left the selected item or
     * the selected index elsewhere.
     */
    public static void reselect(TabPane strip, Tab open) {
        // A tab no longer in the strip gives -1 and nothing is selected.
        int at = open == null ? -1 : strip.getTabs().indexOf(open);
        if (at >= 0 && (strip.getSelectionModel().getSelectedItem() != open
                || strip.getSelectionModel().getSelectedIndex() != at))
            strip.getSelectionModel().select(at);
    }

    /** Sets how the row of actions is ordered before it is shown. */
    public void rowOrder(UnaryOperator<List<Node>> order) { sections.setRowOrder(order); }

    /** Shows content that is not split into sections. */
    public void setBody(Node body) {
        // Once a section has been added the page cannot take a body.
        if (!tabs.getTabs().isEmpty()) throw new IllegalStateException("module '" + moduleKey + "' has sections; it takes no body");
        if (body == null) this.body = null;
        else {
            this.body = sectionPage();
            this.body.getChildren().setAll(body);
        }
        // Only a ModuleSection body brings its own row buttons and hears shown, hidden and
        // simulation events.
        bodyView = body instanceof ModuleSection host ? host : null;
        // The row shows the body's own actions too.
        sections.setModuleActions(rowActions());
        relayout();
        // A new body gets the look applied to it.
        if (lookHook != null && this.body != null) lookHook.sectionShown(null);
    }

    public void setLookHook(LookHook hook) {
        lookHook = hook;
        sections.setLookHook(hook);
    }

    /** The module-wide buttons above the work area, to be placed by the look. */
    public List<Node> moduleRowActions() { return List.of(rowActions()); }

    public Node band() { return band; }

    /** The page of the body that is not split into sections - {@code null} when there is none. */
    public StackPane bodyPage() { return body; }

    private Node[] rowActions() {
        List<Node> all = new ArrayList<>(moduleActions);
        // The module's own buttons come first, then the body's.
        if (bodyView != null) all.addAll(bodyView.sectionActions());
        return all.toArray(Node[]::new);
    }

    /** The notices band, shown between the controls row and the work area. */
    public void setBand(Node band) {
        this.band = band;
        relayout();
    }

    public void select(String id) {
        // A hidden section selected from outside gets its tab back until another tab is selected.
        if (hiddenSections.contains(id) && !id.equals(opened)) {
            opened = id;
            arrangeTabs();
        }
        sections.select(id);
    }

    public Optional<Section> selected() { return sections.selected(); }
    public Optional<Section> section(String id) { return sections.find(id); }

    public List<Section> sections() { return sections.sections(); }

    /** Tells the shown section, the look, the shown listeners and the body that the module is shown. */
    public void refreshShown() {
        sections.refreshShown();
        if (lookHook != null && body != null) lookHook.sectionShown(null);
        // Iterates over a copy, so a listener may register more listeners without a concurrent
        // modification.
        for (Runnable listener : List.copyOf(moduleShown)) listener.run();
        if (bodyView != null) bodyView.onSectionShown();
    }

    /** Tells the sections and the body that the module is hidden. */
    public void moduleHidden() {
        sections.moduleHidden();
        if (bodyView != null) bodyView.onSectionHidden();
    }

    /**
     * A simulation has ended: every section and the body let go of their simulated work, then
     * {@link #dropSimulated} runs. One failing section is logged and does not stop the others.
     */
    public final void simulationEnded() {
        // Each section runs on its own, so one failing section does not stop the rest.
        for (Section section : sections()) {
            try {
                section.simulationEnded();
            } catch (RuntimeException thrown) {
                System.err.println("[" + section.id() + "] did not drop its simulation: " + thrown);
            }
        }
        if (bodyView != null) bodyView.simulationEnded();
        // Runs after every section and the body, so subclasses drop what is left once those have
        // let go.
        dropSimulated();
    }

    /** Drops the module's own simulated data that the sections and the body do not reach. */
    protected void dropSimulated() { }

    /** Runs the listener every time the module is shown. */
    public ModulePage onShown(Runnable listener) {
        if (listener != null) moduleShown.add(listener);
        return this;
    }

    public TabPane tabs() { return tabs; }

    @Override
    protected void layoutChildren() {
        // A failing layout is logged instead of thrown, so one broken module does not stop the
        // layout pass of the whole scene.
        try { super.layoutChildren(); }
        catch (RuntimeException thrown) {
            System.err.println("[" + moduleKey + "] layout failed: " + thrown);
            thrown.printStackTrace();
        }
    }

    private void relayout() {
        // The body takes the work area when set; otherwise the tab pane does.
        Node main = body != null ? body : tabs;
        List<Node> rows = new ArrayList<>();
        rows.add(topRow);
        if (band != null) rows.add(band);
        rows.add(main);
        layout.getChildren().setAll(rows);
        // A preferred height of zero makes the work area take only the space left after the rows,
        // instead of pushing the window taller to fit its content.
        VBox.setVgrow(main, Priority.ALWAYS);
        ((Region) main).setPrefHeight(0);
        // The rows of the frame have just changed.
        if (lookHook != null) lookHook.frameChanged();
    }

    private static StackPane sectionPage() {
        StackPane page = new StackPane();
        page.getStyleClass().add("section-page");
        page.setPadding(SECTION_PADDING);
        page.setAlignment(Pos.TOP_LEFT);
        return page;
    }

    /**
     * Applies a look to a module: once for what is inside a page, once for the rows of the frame.
     */
    public interface LookHook {

        /** What is inside a page has been shown. A null section means the body. */
        void sectionShown(Section section);

        /** The rows of the frame have changed. */
        void frameChanged();
    }

    public static final class Section {

        private final SectionSwitch owner;
        private final String id;
        private final Tab tab;
        private final StackPane page;
        /**
         * With a factory and rebuildOnShow set, the content is built again on every show.
         */
        private final Supplier<? extends Node> factory;   // non-null: built on first show
        private final ObservableList<Node> ownActions = FXCollections.observableArrayList();
        private final List<Runnable> shownListeners = new ArrayList<>();
        private final InvalidationListener actionsChanged;
        private Node content;
        private boolean rebuildOnShow;
        private Node ownBanner;
        /** The content, when it is a {@link ModuleSection}; null otherwise. */
        private ModuleSection hosted;
        private List<Node> hostedActions = List.of();
        private Node hostedBanner;

        Section(SectionSwitch owner, String id, Tab tab, StackPane page, Node content,
                Supplier<? extends Node> factory) {
            this.owner = owner;
            this.id = id;
            this.tab = tab;
            this.page = page;
            this.factory = factory;
            actionsChanged = obs -> owner.changed(this);
            // The listener is attached for the section's whole life, so hosted content can be
            // swapped without losing updates to the own buttons.
            ownActions.addListener(actionsChanged);   // always attached - a host can come and go
            if (content != null) setContent(content);
        }

        /** The tab's tooltip; a null or blank text removes it. */
        public Section tooltip(String text) {
            tab.setTooltip(text == null || text.isBlank() ? null : new Tooltip(text));
            return this;
        }

        /** The section's buttons in the module row; replaces whatever was set before. */
        public Section actions(Node... sectionActions) {
            List<Node> list = new ArrayList<>();
            if (sectionActions != null) for (Node node : sectionActions) if (node != null) list.add(node);
            ownActions.setAll(list);
            return this;
        }

        /** The section's own banner, ahead of the hosted content's and the module's; null drops it. */
        Section bannerNode(Node own) {
            ownBanner = own;
            owner.changed(this);
            return this;
        }

        /** Runs the listener every time the section is shown. */
        public Section onShown(Runnable whenShown) {
            if (whenShown != null) shownListeners.add(whenShown);
            return this;
        }

        /** Builds the content anew every time the section is shown; needs a factory. */
        public Section rebuildOnShow() {
            if (factory == null) throw new IllegalStateException(
                "section '" + id + "' has no factory to rebuild it with");
            rebuildOnShow = true;
            return this;
        }

        public String id() { return id; }
        public Tab tab() { return tab; }
        public StackPane page() { return page; }
        /** The content held right now - {@code null} for a lazy one that has not been built yet. */
        public Node content() { return content; }
        /** The section's own buttons and its content's, for the module row. */
        public List<Node> rowActions() { return List.copyOf(actionsNow()); }
        public boolean isRebuiltOnShow() { return rebuildOnShow; }

        /**
         * A factory section needs building when it has never been built or is rebuilt on every
         * show.
         */
        boolean needsBuild() { return factory != null && (content == null || rebuildOnShow); }

        void build() {
            setContent(factory.get());
        }

        /**
         * Builds a lazy page that has not been built yet, so a look can be applied to it; a page
         * rebuilt on every show is left alone. Returns whether it was built.
         */
        public boolean buildForLook() {
            // A section rebuilt on every show is skipped, because a look applied now would be lost
            // on the next show.
            if (factory == null || content != null || rebuildOnShow) return false;
            build();
            return true;
        }

        private void setContent(Node node) {
            // Detaches the previous host's live action list first, so old content stops changing
            // the row.
            unhost();
            content = node;
            // Without content the page is left empty.
            if (node == null) {
                page.getChildren().clear();
                return;
            }
            page.getChildren().setAll(node);
            if (node instanceof ModuleSection host) {
                hosted = host;
                List<Node> actions = host.sectionActions();
                // A null list from the content is treated as no buttons.
                hostedActions = actions == null ? List.of() : actions;
                // Only an observable list keeps the row updated as it changes; a plain list is
                // read once here.
                if (hostedActions instanceof ObservableList<Node> live) live.addListener(actionsChanged);
                hostedBanner = host.sectionBanner();
            }
        }

        private void unhost() {
            if (hostedActions instanceof ObservableList<Node> live) live.removeListener(actionsChanged);
            hosted = null;
            hostedActions = List.of();
            hostedBanner = null;
        }

        /** Own buttons first, then the hosted content's. */
        List<Node> actionsNow() {
            List<Node> all = new ArrayList<>(ownActions);
            all.addAll(hostedActions);
            return all;
        }

        /** The section's own banner, else the hosted content's, else the module's. */
        Node bannerOr(Node moduleBanner) {
            if (ownBanner != null) return ownBanner;
            return hostedBanner != null ? hostedBanner : moduleBanner;
        }

        void runShown() {
            if (hosted != null) hosted.onSectionShown();
            // Iterates over a copy, so a listener may add more listeners while running.
            for (Runnable listener : List.copyOf(shownListeners)) listener.run();
        }

        /** Tells the hosted content that the section is hidden. */
        void runHidden() {
            if (hosted != null) hosted.onSectionHidden();
        }

        void simulationEnded() {
            if (hosted != null) hosted.simulationEnded();
        }
    }
}
