package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.looks.ModuleLookBinding;
import bg.market.desktop.ui.looks.ModuleLookStore;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javafx.geometry.Dimension2D;

/**
 * Everything the Look tabs need from the app: the modules, the
 * borrow/give-back hand off for previewing a module, and the save notice.
 */
public interface ModuleHost {

    /** Modules the layout has a section for. */
    List<String> modules();

    /** Human reason the module cannot be looked at. */
    String refusal(String module);

    /** Lend the module for hand-aligning its real screen's layout. */
    Optional<ModulePage> borrow(String module);

    /** Take back whatever module was lent. */
    void giveBack();

    /** The module currently lent for hand-editing, or null. */
    String lent();

    /** Node-id binding for a module. */
    Optional<ModuleLookBinding> binding(String module);

    /** Underlying look store. */
    ModuleLookStore store();

    /** Full screen size, for previewing at its real size. */
    Dimension2D screen();

    /** Modules were saved; refresh any dependent UI. */
    void saved(Set<String> needsHidden);

    /** Notices the host already has about a module; none by default. */
    default List<String> notices(String module) {
        // Hosts without their own notices report none, so callers can always iterate the result.
        return List.of();
    }

    /**
     * Empty by default, so a host that has nothing to react to can leave it out.
     */
    default void simulated() {}

    /** Register a listener for shop changes. Returns an unsubscribe. */
    default Runnable onShopChanged(Consumer<Set<String>> listener) {
        // Hosts that never announce shop changes return a no-op unsubscribe, so callers can always
        // run it.
        return () -> {};
    }

    /** A host with no modules. */
    ModuleHost NONE = new ModuleHost() {
        // With no modules, no tab has anything to borrow, bind or save.
        @Override public List<String> modules() { return List.of(); }
        @Override public String refusal(String module) { return "Модулът не е зареден."; }
        @Override public Optional<ModulePage> borrow(String module) { return Optional.empty(); }
        @Override public void giveBack() {}
        @Override public String lent() { return null; }
        @Override public Optional<ModuleLookBinding> binding(String module) { return Optional.empty(); }
        // No store here; callers must not rely on a store being present.
        @Override public ModuleLookStore store() { return null; }
        // A fixed fallback size, so previews still have a real size to lay out at.
        @Override public Dimension2D screen() { return new Dimension2D(1280, 680); }
        @Override public void saved(Set<String> needsHidden) {}
    };
}
