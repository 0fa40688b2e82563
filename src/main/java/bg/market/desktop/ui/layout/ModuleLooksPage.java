package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.ModulePage;

/**
 * The Look page, holding the module tabs.
 */
public final class ModuleLooksPage extends ModulePage {

    public static final String MODULE_KEY = "module-looks";

    private final ModuleTabs tabs;

    public ModuleLooksPage(ModuleHost host, ModuleLookDrafts drafts) {
        // The page key is fixed, so there is only one such page per host.
        super(MODULE_KEY);
        tabs = new ModuleTabs(this, host, drafts);
        // Sections are added after the tabs exist, since they need the page and host wired in.
        tabs.addSections();
    }

    /** The section switching behind the page. */
    ModuleTabs moduleTabs() { return tabs; }

    /** Disposes the tabs. */
    public void dispose() { tabs.dispose(); }
}
