package bg.market.desktop.fiscal;

/**
 * Отговорът на фискалното устройство на една операция.
 *
 * @param documentNumber номерът на издадения документ или прочетената стойност; може да е null
 * @param nothingIssued  при неуспех: устройството със сигурност не е издало нищо
 */
public record FiscalResult(boolean ok, String message, String documentNumber, boolean nothingIssued) {

    public static FiscalResult ok(String message) {
        return new FiscalResult(true, message, null, false);
    }

    public static FiscalResult ok(String message, String documentNumber) {
        return new FiscalResult(true, message, documentNumber, false);
    }

    public static FiscalResult error(String message) {
        return new FiscalResult(false, message, null, false);
    }

    public static FiscalResult nothingIssued(String message) {
        return new FiscalResult(false, message, null, true);
    }
}
