package bg.market.desktop.fiscal;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.OptionalLong;

/**
 * The command dialect of classic Datecs fiscal devices and of devices that speak it
 * without a recognized make.
 */
class DatecsClassicDialect extends DatecsDialect {

    /** The manufacturer name given to a device whose make is not recognized. */
    static final String COMPATIBLE = "Datecs-съвместимо";

    /**
     * The make reported for this dialect; comparing it with COMPATIBLE decides whether
     * cash-on-hand reads are sent at all.
     */
    private final String manufacturer;

    DatecsClassicDialect() {
        this("Datecs");
    }

    DatecsClassicDialect(final String manufacturer) {
        this.manufacturer = manufacturer;
    }

    @Override
    String manufacturer() {
        return manufacturer;
    }

    @Override
    DatecsFraming framing() {
        return DatecsFraming.CLASSIC;
    }

    @Override
    char answerSeparator() {
        return ',';
    }

    @Override
    int textWidth() {
        return 36;
    }

    /** The width the item name is fitted to on a sale line. */
    int nameWidth() {
        return 36;
    }

    @Override
    Command openReceipt(final FiscalReceipt receipt, final Operator operator, final String unp)
            throws DatecsRefusal {
        // Operator code, password and till go comma-separated, so commas are stripped from each
        // value to keep the field count fixed.
        final StringBuilder data = new StringBuilder()
                .append(clean(operator.code(), true)).append(',')
                .append(clean(operator.password(), true)).append(',')
                .append(clean(operator.till(), true));
        // The invoice flag comes before the UNP, so an invoice with a UNP reads
        // "code,pass,till,I,unp".
        if (receipt.isInvoice()) {
            data.append(",I");
        }
        if (unp != null) {
            data.append(',').append(unp);
        }
        return new Command(CMD_OPEN_RECEIPT, data.toString());
    }

    @Override
    String saleLine(final FiscalReceipt.Line line) {
        // The name is fitted to nameWidth and ended by a tab; tax group, price and "*quantity"
        // follow with no separators between them.
        return ReceiptLineNames.fit(clean(line.name(), false), nameWidth())
                + "\t" + cyrillicTaxGroup(line.vatGroup())
                + money(line.unitPrice())
                + "*" + quantity(line.quantity());
    }

    @Override
    String subtotal() {
        return "10";
    }

    @Override
    String subtotalDiscount(final BigDecimal amount) {
        // Only a fixed amount, written as a negative value.
        return "10;-" + money(amount);
    }

    @Override
    String payment(final String mode, final BigDecimal amount) {
        return "\t" + mode + money(amount);
    }

    @Override
    String fixedMode(final FiscalReceipt.PaymentType type) {
        // Every non-cash kind maps to "D"; vouchers never reach here because paymentMode routes
        // them to findExternalTalon.
        return type == FiscalReceipt.PaymentType.CASH ? "P" : "D";
    }

    /** Vouchers always go under the fixed mode {@code n}; nothing is asked from the device. */
    @Override
    String findExternalTalon(final DatecsLink link) throws IOException {
        return "n";
    }

    @Override
    String buyer(final FiscalReceipt.Buyer buyer, final String operatorName) {
        // The prefix marks the kind of the buyer's identification number.
        final String prefix = switch (buyer.idType()) {
            // An id type outside '1'-'3' gets no prefix and the number is sent as is.
            case '1' -> "#";
            case '2' -> "*";
            case '3' -> "^";
            default -> "";
        };
        // Each buyer field is cut to its own width and the six are tab-separated; commas are kept
        // because the fields are split on tabs.
        return prefix + cut(clean(buyer.idNumber(), false), 14)
                + "\t" + cut(clean(operatorName, false), 26)
                + "\t" + cut(clean(buyer.receiver(), false), 26)
                + "\t" + cut(clean(buyer.name(), false), 38)
                + "\t" + cut(clean(buyer.vatNumber(), false), 14)
                + "\t" + cut(clean(buyer.address(), false), 28);
    }

    @Override
    String fiscalText(final String text) {
        return cut(clean(text, false), textWidth());
    }

    @Override
    String report(final boolean zReport) {
        return zReport ? "0" : "2";
    }

    @Override
    String nonFiscalText(final String text) {
        return cut(clean(text, false), textWidth());
    }

    @Override
    String drawer() {
        return String.valueOf(DRAWER_IMPULSE_MS);
    }

    @Override
    String duplicate() {
        return "1";
    }

    @Override
    String displayLine(final String text) {
        return FiscalDriver.fitDisplayLine(text);
    }

    @Override
    String diagnosticRequest() {
        return "1";
    }

    /**
     * Reads the payment answer from its data field: {@code D} and {@code R} accept the
     * payment, {@code E} and {@code I} refuse it for a negative tax group sum.
     *
     * @throws DatecsRefusal with the unit's reason if the unit refused the payment
     */
    @Override
    void checkPayment(final DatecsAnswer answer) throws DatecsRefusal {
        // A missing or blank answer is read as 'F', which falls to the default refusal.
        final String data = answer.data() == null ? "" : answer.data().trim();
        final char letter = data.isEmpty() ? 'F' : data.charAt(0);
        switch (letter) {
            case 'D', 'R' -> {
                // The payment is accepted.
            }
            // The negative tax group case gets its own message because the status bits would not
            // explain it.
            case 'E', 'I' -> throw new DatecsRefusal("Апаратът отказа плащането: сумата по някоя "
                    + "данъчна група е отрицателна.");
            default -> throw new DatecsRefusal("Апаратът отказа плащането: "
                    + describeStatus(answer) + ".");
        }
    }

    /** The close answer carries no receipt number here. */
    @Override
    String receiptNumberFromClose(final DatecsAnswer answer) {
        return null;
    }

    @Override
    OptionalLong lastUnpFloor(final DatecsLink link) throws IOException {
        // Asked with the last-document command; a unit that refuses it is asked with "*"
        // on the open-receipt command instead. The UNP is the second field either way.
        DatecsAnswer answer;
        try {
            // Only a DatecsRefusal triggers the "*" retry; an IOException from the link passes
            // straight up.
            answer = send(link, CMD_LAST_DOCUMENT, "1", "последния УНП");
        } catch (final DatecsRefusal noType) {
            answer = send(link, CMD_OPEN_RECEIPT, "*", "последния УНП");
        }
        // unpSequence gives 0 when the second field holds no UNP, so the result is never empty.
        return unpSequence(answer.field(',', 1));
    }

    /** A device of unknown make is not asked for the cash on hand at all. */
    @Override
    String cashOnHand(final DatecsLink link) throws IOException {
        // Refused before anything is sent, so the drawer cannot be pulsed by a command unverified
        // for this make.
        if (COMPATIBLE.equals(manufacturer)) {
            throw new DatecsRefusal("Наличността в касата не се чете от това Datecs-съвместимо "
                    + "устройство - марката му не е позната и командата не е проверена в "
                    + "ръководство на производителя; не се изпраща.");
        }
        return super.cashOnHand(link);
    }

    @Override
    boolean cashReadMayPulseDrawer() {
        // For an unknown make no cash read is sent, so it can never pulse the drawer.
        return !COMPATIBLE.equals(manufacturer) && super.cashReadMayPulseDrawer();
    }
}
