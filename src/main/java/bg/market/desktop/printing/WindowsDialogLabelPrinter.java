/*
 * Prints one label through LabelPrintJob with the shared default template, and reports whether the
 * job went ahead. printLabel delegates to printConfirmed and discards its result.
 */
package bg.market.desktop.printing;

import bg.market.desktop.labels.LabelData;
import bg.market.desktop.labels.LabelPrintJob;
import bg.market.desktop.labels.LabelTemplates;

import java.util.List;

import javafx.stage.Window;

/**
 * Печат на етикет през системния диалог за печат, с шаблона по подразбиране.
 */
public final class WindowsDialogLabelPrinter implements LabelPrinter {

    @Override
    public void printLabel(LabelData label, Window ownerWindow) {
        printConfirmed(label, ownerWindow);
    }

    @Override
    public boolean printConfirmed(LabelData label, Window ownerWindow) {
        // Counts as confirmed only when LabelPrintJob.print returns a non-null value.
        return LabelPrintJob.print(LabelTemplates.shared().defaultTemplate(), List.of(label), 1, ownerWindow) != null;
    }
}
