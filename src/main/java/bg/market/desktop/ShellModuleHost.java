/*
 * Lends one module page at a time from its shell tab to the Изглед editor and returns it
 * afterwards. borrow takes the page out of its tab, leaves a placeholder label, mutes ReportLog
 * and records the tab, page and module. giveBack undoes all of this, and when the lent page took
 * part in a simulation, renew swaps in a freshly built page. shell and builders must be called
 * first, because tabs and builders start empty. The remaining methods pass through to ModuleLooks
 * and ModuleLookWatch, either of which may be null.
 */
package bg.market.desktop;

import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.ModuleSimulation;
import bg.market.desktop.ui.layout.ModuleHost;
import bg.market.desktop.ui.looks.LookSpace;
import bg.market.desktop.ui.looks.ModuleLookBinding;
import bg.market.desktop.ui.looks.ModuleLookRepository;
import bg.market.desktop.ui.looks.ModuleLookStore;
import bg.market.desktop.ui.looks.ModuleLookWatch;
import bg.market.desktop.ui.looks.ModuleLooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javafx.geometry.Dimension2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public final class ShellModuleHost implements ModuleHost {

    public static final String LENT_TEXT = "Модулът е отворен в Изглед";

    private final ModuleLooks looks;

    private final ModuleLookWatch watch;

    /**
     * Supplies the saved order text that modules() hands to ShellModules.order.
     */
    private final Supplier<String> savedOrder;

    private TabPane tabs;

    /**
     * Maps each module to a runnable that borrow runs before lending its page; shell replaces a
     * null map with an empty one.
     */
    private Map<String, Runnable> opened = Map.of();

    /**
     * lentTab, lentPage and lentModule are set together in borrow and cleared together in
     * giveBack; all three null means nothing is lent.
     */
    private Tab lentTab;

    private ModulePage lentPage;

    private String lentModule;

    public ShellModuleHost(ModuleLooks looks, ModuleLookWatch watch) {
        this(looks, watch, () -> OperatorMemory.recall("shell.modules.order", ""));
    }

    public ShellModuleHost(ModuleLooks looks, ModuleLookWatch watch, Supplier<String> savedOrder) {
        this.looks = looks;
        this.watch = watch;
        this.savedOrder = savedOrder;
    }

    public void shell(TabPane tabs, Map<String, Runnable> opened) {
        this.tabs = tabs;
        this.opened = opened == null ? Map.of() : opened;
    }

    @Override
    public List<String> modules() {
        List<String> all = new ArrayList<>();
        for (String module : LookSpace.POS.modules()) {
            if (ModuleLooks.NEVER.contains(module)) continue;
            all.add(module);
        }
        return ShellModules.order(all, savedOrder.get());
    }

    /**
     * Matches tabs by user data equal to the module id; returns null before shell is called or
     * when no tab carries that id.
     */
    private Tab tab(String module) {
        if (tabs == null) return null;
        for (Tab tab : tabs.getTabs()) {
            if (module.equals(tab.getUserData())) return tab;
        }
        return null;
    }

    @Override
    public String refusal(String module) {
        if (module == null || ModuleLooks.NEVER.contains(module)) {
            return "Този модул не се променя тук.";
        }
        if (tabs == null) return "Модулът още не е зареден.";
        Tab tab = tab(module);
        if (tab == null) {
            return "Нямате достъп до модула " + ShellModules.shortTitle(module)
                    + " - той не е отметнат за вас.";
        }
        // Checked before the content tests, because the lent tab now holds the placeholder label
        // and would fail them.
        if (tab == lentTab) return null;
        if (Edition.locks(module) || tab.getContent() instanceof bg.market.desktop.ui.LockedModuleView) {
            return "Модулът " + ShellModules.shortTitle(module)
                    + " не е отключен - изгледът му се променя, когато го има.";
        }
        if (!(tab.getContent() instanceof ModulePage)) {
            return "Модулът " + ShellModules.shortTitle(module) + " не може да се отвори в Изглед.";
        }
        return null;
    }

    @Override
    public Optional<ModulePage> borrow(String module) {
        if (refusal(module) != null) return Optional.empty();
        if (module.equals(lentModule)) return Optional.of(lentPage);
        giveBack();
        Tab tab = tab(module);
        // The cast holds because refusal has already confirmed the tab content is a ModulePage.
        ModulePage page = (ModulePage) tab.getContent();
        // ReportLog is muted before the opener runs, so reports the opener triggers go through ran
        // unlogged; giveBack unmutes it.
        ReportLog.mute(true);
        Runnable open = opened.get(module);
        if (open != null) {
            try {
                open.run();
            } catch (RuntimeException failure) {
                // A failing opener is only logged, and the page is still lent.
                System.err.println("[" + module + "] opening in Изглед failed: " + failure);
            }
        }
        tab.setContent(new Label(LENT_TEXT));
        lentTab = tab;
        lentPage = page;
        lentModule = module;
        // giveBack compares against this snapshot to tell whether hiding the page changed the
        // simulation.
        refusalsAtLend = SimulationGuard.refusals();
        page.refreshShown();
        return Optional.of(page);
    }

    @Override
    public void giveBack() {
        // If hiding the page during an active simulation changed nothing, the simulation is dropped;
        // otherwise the page counts as simulated and gets replaced by a fresh instance.
        if (lentPage != null && !lentSimulated && SimulationGuard.active()) {
            // Taken before moduleHidden, so anything moduleHidden adds to bornSoFar counts as a
            // change.
            long born = SimulationGuard.bornSoFar();
            try {
                lentPage.moduleHidden();
            } catch (RuntimeException failure) {
                System.err.println("[" + lentModule + "] leaving Изглед failed: " + failure);
            }
            if (SimulationGuard.refusals() == refusalsAtLend
                    && SimulationGuard.bornSoFar() == born) {
                SimulationGuard.clear();
            } else {
                lentSimulated = true;
            }
        }
        // Called even when nothing is lent, with a null page.
        ModuleSimulation.end(null, lentPage);
        if (lentPage == null) return;
        ModulePage page = lentPage;
        Tab tab = lentTab;
        String module = lentModule;
        // The fields are cleared before the page's hooks run, so a throwing hook still leaves the
        // host with nothing lent, while the finally block puts the page back.
        lentPage = null;
        lentTab = null;
        lentModule = null;
        try {
            page.moduleHidden();
            if (looks != null) looks.reapplySaved(module);
        } finally {
            // A JavaFX node has only one parent, so the page is removed from whatever pane holds
            // it before it returns to its tab.
            Parent holder = page.getParent();
            if (holder instanceof javafx.scene.layout.Pane pane) pane.getChildren().remove(page);
            tab.setContent(page);
            ReportLog.mute(false);
            // Read and reset before renew, so the next lend starts unsimulated.
            boolean simulated = lentSimulated;
            lentSimulated = false;
            if (simulated) renew(module, tab, page);
        }
    }

    private void renew(String module, Tab tab, ModulePage old) {
        var builder = builders.get(module);
        // The old page's client is retired even when no fresh page can be built.
        if (old.getProperties().get(bg.market.desktop.api.ApiClient.class)
                instanceof bg.market.desktop.api.ApiClient client) client.retire();
        // Without a builder, or when building fails, the old page stays in the tab.
        if (builder == null) return;
        Node fresh;
        try {
            fresh = builder.get();
        } catch (RuntimeException failure) {
            System.err.println("[" + module + "] a new instance after the simulation was not built: "
                    + failure);
            return;
        }
        tab.setContent(fresh);
        if (looks != null && fresh instanceof ModulePage page) looks.attach(module, page);
    }

    private Map<String, Supplier<? extends Node>> builders = Map.of();

    /**
     * Set by simulated() or by giveBack when hiding the page changed the simulation; giveBack
     * reads it once and resets it.
     */
    private boolean lentSimulated;

    private long refusalsAtLend;

    public void builders(Map<String, Supplier<? extends Node>> builders) {
        this.builders = builders == null ? Map.of() : builders;
    }

    @Override
    public void simulated() {
        if (lentPage != null) lentSimulated = true;
    }

    public boolean holds(Tab tab) {
        return tab != null && tab == lentTab;
    }

    @Override
    public String lent() {
        return lentModule;
    }

    @Override
    public Optional<ModuleLookBinding> binding(String module) {
        return looks == null ? Optional.empty() : looks.binding(module);
    }

    @Override
    public ModuleLookStore store() {
        return watch == null ? null : watch.store();
    }

    @Override
    public Dimension2D screen() {
        // Falls back to 1280 × 680 before shell is called or while the tab pane has no size yet.
        if (tabs == null || tabs.getWidth() <= 0 || tabs.getHeight() <= 0) {
            return new Dimension2D(1280, 680);
        }
        return new Dimension2D(tabs.getWidth(), tabs.getHeight());
    }

    @Override
    public List<String> notices(String module) {
        List<String> said = new ArrayList<>();
        if (watch == null) return said;
        for (ModuleLookRepository.Replaced replaced : watch.notices()) {
            if (module.equals(replaced.module())) said.add(ModuleLookWatch.describe(replaced));
        }
        return said;
    }

    @Override
    public Runnable onShopChanged(java.util.function.Consumer<Set<String>> listener) {
        if (watch == null || listener == null) return () -> {};
        // The wrapped listener is kept so the returned runnable removes the same instance it
        // added.
        java.util.function.Consumer<Set<String>> own = LookSpace.POS.heard(listener);
        watch.onChange(own);
        return () -> watch.offChange(own);
    }

    @Override
    public void saved(Set<String> modules) {
        // The looks are updated first, then the watch starts a round.
        if (looks != null) looks.shopChanged(modules);
        if (watch != null) watch.roundNow();
    }
}
