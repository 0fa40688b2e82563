/*
 * Lists the four ways of connecting to a fiscal device, each with a Bulgarian label returned by
 * displayName.
 */
package bg.market.desktop.fiscal;

/** Начин на свързване с фискалното устройство. */
public enum ConnectionKind {

    SERIAL("Сериен / USB"),
    NETWORK("Мрежа (TCP)"),
    HTTP("Локален HTTP сървър"),
    PRINTER("Windows принтер");

    private final String displayName;

    ConnectionKind(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
