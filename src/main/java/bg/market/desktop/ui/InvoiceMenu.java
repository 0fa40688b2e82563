package bg.market.desktop.ui;

/**
 * Labels and helpers for the invoice submenu. Pure, so they can be checked without a JavaFX
 * toolkit.
 */
final class InvoiceMenu {

    static final String TITLE = "Фактури";
    /** Invoice for the bill being rung up. */
    static final String CURRENT_BILL = "Фактура за текущия бон";
    /** Retroactive invoice of an already issued bon. */
    static final String OLD_RECEIPT = "Фактура за стар бон";

    /** One button of the submenu. */
    record Entry(String label, boolean enabled, Runnable action) {
    }

    private InvoiceMenu() {
    }

    /** The measured size relative to the layout size, or 1 when either is not positive. */
    static double scale(double measured, double layout) {
        // Guards against dividing by zero; for example, measured 150 and layout 100 give 1.5, and
        // layout 0 gives 1.
        return layout > 0 && measured > 0 ? measured / layout : 1.0;
    }
}
