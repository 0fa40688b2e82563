package bg.market.desktop.dto;

/** A shift's lifecycle state, as reported by the API. */
public enum ShiftStatus {

    /** The shift is open. */
    OPEN,

    /** The shift is closed. */
    CLOSED
}
