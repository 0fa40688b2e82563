package bg.market.desktop.wms;

import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.ModuleSimulation;
import bg.market.desktop.ui.layout.ModuleHost;
import bg.market.desktop.ui.looks.LookSpace;
import bg.market.desktop.ui.looks.ModuleLookBinding;
import bg.market.desktop.ui.looks.ModuleLookStore;
import bg.market.desktop.ui.looks.ModuleLookWatch;
import bg.market.desktop.ui.looks.ModuleLooks;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Dimension2D;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

/**
 * {@link ModuleHost} за WMS: заема на редактора на изгледи по един екран
 * наведнъж и го връща, преди да заеме следващ.
 */
public final class WmsModuleHost implements ModuleHost {

    /** Отказът за модул на WMS, който още няма екран. */
    public static final String NOT_YET = "Този екран на WMS още го няма.";

    private final ModuleLooks looks;
    private final ModuleLookWatch watch;
    private final Map<String, Supplier<? extends ModulePage>> pages;
    private final Consumer<String> renew;
    private ModulePage lentPage;
    private String lentModule;
    private boolean lentSimulated;

    /**
     * @param pages екраните по модул
     * @param renew вика се с модула, чийто екран е бил симулиран и трябва да се построи наново
     */
    public WmsModuleHost(ModuleLooks looks, ModuleLookWatch watch,
                         Map<String, Supplier<? extends ModulePage>> pages, Consumer<String> renew) {
        this.looks = looks;
        this.watch = watch;
        // Copied, so later changes to the caller's map do not alter which modules can be borrowed.
        this.pages = pages == null ? Map.of() : Map.copyOf(pages);
        this.renew = renew == null ? moduleCode -> { } : renew;
    }

    @Override
    public List<String> modules() {
        return LookSpace.WMS.modules();
    }

    @Override
    public String refusal(String module) {
        // A module is lent only if it is in the WMS look space and also has a page supplier.
        return module != null && LookSpace.WMS.owns(module) && pages.containsKey(module)
                ? null : NOT_YET;
    }

    /**
     * Заема екрана на {@code module}; ако друг е зает, първо го връща.
     */
    @Override
    public Optional<ModulePage> borrow(String module) {
        if (refusal(module) != null) {
            return Optional.empty();
        }
        // Borrowing the already lent module returns it without refreshShown or a give-back.
        if (module.equals(lentModule)) {
            return Optional.of(lentPage);
        }
        // Given back before building the next page, so at most one page is lent at any time.
        giveBack();
        ModulePage page = pages.get(module).get();
        // A null page leaves nothing lent, since the previous one was already given back above.
        if (page == null) {
            return Optional.empty();
        }
        lentPage = page;
        lentModule = module;
        page.refreshShown();
        return Optional.of(page);
    }

    /**
     * Връща заетия екран: скрива го, прилага отново записания изглед и
     * го маха от родителя му.
     */
    @Override
    public void giveBack() {
        // Called before the null check so any simulation is ended even when nothing is lent.
        ModuleSimulation.end(null, lentPage);
        if (lentPage == null) {
            return;
        }
        ModulePage page = lentPage;
        String module = lentModule;
        boolean simulated = lentSimulated;
        // Fields are cleared before the hooks run, so an exception in them cannot leave the page
        // marked as lent.
        lentPage = null;
        lentModule = null;
        lentSimulated = false;
        try {
            page.moduleHidden();
            if (looks != null) {
                looks.reapplySaved(module);
            }
        } finally {
            // The finally block detaches the page and runs renew even if moduleHidden or
            // reapplySaved throws.
            Parent holder = page.getParent();
            if (holder instanceof Pane pane) {
                pane.getChildren().remove(page);
            }
            // Симулиран екран не се преизползва, а се строи наново.
            if (simulated) {
                renew.accept(module);
            }
        }
    }

    /** Отбелязва, че заетият екран е бил симулиран. */
    @Override
    public void simulated() {
        // Ignored while nothing is lent, so a later borrow never starts out marked as simulated.
        if (lentPage != null) {
            lentSimulated = true;
        }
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
        // Fixed 1280×680 size, whatever the actual window size is.
        return new Dimension2D(1280, 680);
    }

    @Override
    public void saved(Set<String> modules) {
        if (looks != null) {
            looks.shopChanged(modules);
        }
        // Saves are announced locally first, then roundNow triggers an immediate watch round.
        if (watch != null) {
            watch.roundNow();
        }
    }

    @Override
    public Runnable onShopChanged(Consumer<Set<String>> listener) {
        if (watch == null || listener == null) {
            return () -> { };
        }
        // The wrapped listener is kept so offChange removes exactly the instance that was
        // registered.
        Consumer<Set<String>> own = LookSpace.WMS.heard(listener);
        watch.onChange(own);
        return () -> watch.offChange(own);
    }
}
