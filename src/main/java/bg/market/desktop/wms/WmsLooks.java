package bg.market.desktop.wms;

import bg.market.desktop.api.AuthSession;
import bg.market.desktop.ui.layout.ModuleLookDrafts;
import bg.market.desktop.ui.looks.ModuleLookWatch;
import bg.market.desktop.ui.looks.ModuleLooks;

/**
 * Изгледите на модулите на WMS заедно с наблюдението им и сесията.
 */
public record WmsLooks(ModuleLooks looks, ModuleLookWatch watch, AuthSession session) {

    /** Изгледите са включени само когато има и изгледи, и наблюдение. */
    public boolean on() {
        // on() requires both looks and watch, so izgled can call looks.looks() and looks.watch()
        // without null checks.
        return looks != null && watch != null;
    }

    /**
     * Черновите на текущия потребител; {@link AuthSession#userId()} хвърля,
     * когато никой не е влязъл, и тогава се взимат тези без потребител.
     */
    public ModuleLookDrafts drafts() {
        Object operator;
        try {
            // A null session and a throwing userId both give a null operator, the drafts kept
            // without a user.
            operator = session == null ? null : session.userId();
        } catch (RuntimeException nobody) {
            operator = null;
        }
        return ModuleLookDrafts.shared().forOperator(operator);
    }
}
