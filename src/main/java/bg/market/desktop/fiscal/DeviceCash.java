package bg.market.desktop.fiscal;

/** The cash on hand as the device reports it, in the document-number field of the result. */
public final class DeviceCash {

    /** Closes the message when reading the cash may have pulsed the drawer. */
    static final String DRAWER_NOTE = " Чекмеджето може да се е отворило при прочитането.";

    private DeviceCash() {}

    static FiscalResult result(String cash) {
        return result(cash, false);
    }

    static FiscalResult result(String cash, boolean mayPulseDrawer) {
        // A null reading gives an empty sum, in the message and as the document number.
        String sum = cash == null ? "" : cash.strip();
        return FiscalResult.ok("Наличност в касата според касовия апарат: " + sum + " €."
                + (mayPulseDrawer ? DRAWER_NOTE : ""), sum);
    }

    /** Whether the reading behind this result may have opened the drawer. */
    public static boolean drawerMayHaveOpened(FiscalResult result) {
        // The flag is read back from the message text, so the note must stay the message's last
        // words.
        return result != null && result.message() != null && result.message().endsWith(DRAWER_NOTE);
    }
}
