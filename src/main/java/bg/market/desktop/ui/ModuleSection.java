package bg.market.desktop.ui;

import java.util.List;

import javafx.scene.Node;

/**
 * Content of a module section or body that takes part in the module: it brings buttons for the
 * row and a banner, and hears when it is shown, hidden and when a simulation ends. Every method
 * has an empty default.
 */
public interface ModuleSection {

    /** The content's buttons in the module row; an observable list keeps the row up to date. */
    default List<Node> sectionActions() { return List.of(); }

    /** The content's own banner, or null for the module's. */
    default StatusBanner sectionBanner() { return null; }

    /** The content has been shown. */
    default void onSectionShown() { }

    /** The content has been hidden. */
    default void onSectionHidden() { }

    /**
     * A simulation has ended - let go of every callback, index or stream subscribed during it.
     */
    default void simulationEnded() { }
}
