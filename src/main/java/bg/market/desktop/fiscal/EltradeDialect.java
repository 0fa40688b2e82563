package bg.market.desktop.fiscal;

import java.io.IOException;
import java.util.OptionalLong;

/**
 * Eltrade devices: the Datecs classic layout with their own receipt opening,
 * payment modes, buyer frame and field widths.
 */
final class EltradeDialect extends DatecsClassicDialect {

    @Override
    String manufacturer() {
        return "Eltrade";
    }

    @Override
    int nameWidth() {
        return 30;
    }

    /**
     * Opens the receipt with the operator's name and the УНП; refuses when no
     * УНП is given.
     */
    @Override
    DatecsDialect.Command openReceipt(FiscalReceipt receipt, DatecsDialect.Operator operator, String unp)
            throws DatecsRefusal {
        // This dialect never opens a receipt without an УНП, matching unpOptional() returning
        // false.
        if (unp == null) {
            throw new DatecsRefusal("Eltrade не отваря бон без уникален номер на продажбата (УНП), а касата не го подаде.");
        }
        // The operator name is cut to 24 characters; a blank name falls back to "Оператор".
        String name = cut(clean(receipt.operatorName(), true).trim(), 24);
        return new DatecsDialect.Command(CMD_OPEN_N18, (name.isEmpty() ? "Оператор" : name) + "," + unp
                + (receipt.isInvoice() ? ",I" : ""));
    }

    static final int CMD_OPEN_N18 = 0x90;

    @Override
    int textWidth() {
        return 46;
    }

    @Override
    boolean unpOptional() {
        return false;
    }

    /** Cash pays in mode "P", every other type in mode "L". */
    @Override
    String fixedMode(FiscalReceipt.PaymentType type) {
        return type == FiscalReceipt.PaymentType.CASH ? "P" : "L";
    }

    @Override
    String findExternalTalon(DatecsLink link) {
        return "D";
    }

    /**
     * The invoice buyer frame, tab-separated: ID number ('#' first for type
     * '1'), operator's name, receiver, buyer's name, VAT number and address.
     */
    @Override
    String buyer(FiscalReceipt.Buyer b, String operatorName) {
        String name = operatorName;
        String who = b.receiver();

        String taxNumber = cut(clean(b.vatNumber(), false), 14);
        String address = cut(clean(b.address(), false), 36);
        // The fields are cut to 13, 26, 26, 26, 14 and 36 characters; '#' comes before the ID
        // number only for id type '1'.
        return (b.idType() == '1' ? "#" : "") + cut(clean(b.idNumber(), false), 13) + "\t"
                + cut(clean(name, false), 26) + "\t"
                + cut(clean(who, false), 26) + "\t"
                + cut(clean(b.name(), false), 26) + "\t" + taxNumber + "\t"
                + address;
    }

    /** The УНП floor is read from the last document number. */
    @Override
    OptionalLong lastUnpFloor(DatecsLink link) throws IOException {
        return lastDocumentFloor(link);
    }
}
