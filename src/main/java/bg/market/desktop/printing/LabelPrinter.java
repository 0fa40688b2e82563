package bg.market.desktop.printing;

import bg.market.desktop.labels.LabelData;

import javafx.stage.Window;

/**
 * Абстракция за печат на {@link LabelData}.
 */
@FunctionalInterface
public interface LabelPrinter {

    /**
     * Печат на етикета.
     */
    void printLabel(LabelData label, Window ownerWindow);

    /** По подразбиране печата без потвърждение и връща false. */
    default boolean printConfirmed(LabelData label, Window ownerWindow) {
        printLabel(label, ownerWindow);
        return false;
    }
}
