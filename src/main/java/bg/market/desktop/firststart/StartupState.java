package bg.market.desktop.firststart;

/// The one word a line of the startup screen prints - "чака", "стартира", "готова".
public enum StartupState {

    /**
     * Declaration order runs from waiting to ready; the report stores the lower-case name, not
     * this label.
     */
    WAITING("чака"),
    STARTING("стартира"),
    READY("готова");

    private final String label;

    StartupState(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
