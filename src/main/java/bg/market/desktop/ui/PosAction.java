package bg.market.desktop.ui;

/** A single runnable action that can be bound to a quick-access button. */
public record PosAction(String id, String group, String label, Runnable run) {
    /**
     * The string form is the label, so lists and menus show it.
     */
    @Override public String toString() { return label; }
}
