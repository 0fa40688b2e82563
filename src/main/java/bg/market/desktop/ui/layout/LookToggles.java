package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.TillSounds;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillLayouts;

import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javafx.scene.control.ToggleButton;

/** The two switches of the look panel's foot - shown from a
 *  {@link TillLayout}, written through a change of the whole layout. */
final class LookToggles {

    final ToggleButton shopDefault = new ToggleButton("★ По подразбиране");
    final ToggleButton sounds = new ToggleButton("🔊 Звуци");

    /**
     * Each switch writes its selected state into the whole layout through the given change, never
     * into a part of it.
     */
    LookToggles(Consumer<UnaryOperator<TillLayout>> changeWhole) {
        shopDefault.setOnAction(e -> changeWhole.accept(
                l -> TillLayouts.withShopDefault(l, shopDefault.isSelected())));
        sounds.setOnAction(e -> changeWhole.accept(
                l -> TillSounds.withSounds(l, sounds.isSelected())));
    }

    /** Show the toggles from the current layout. */
    void show(TillLayout current, boolean builtIn) {
        shopDefault.setSelected(TillLayouts.isShopDefault(current));
        // A built-in layout is shown but not changed, so both switches are disabled for it.
        shopDefault.setDisable(builtIn);
        sounds.setSelected(TillSounds.on(current));
        sounds.setDisable(builtIn);
    }
}
