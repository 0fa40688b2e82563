package bg.market.desktop.fiscal;

/**
 * Classic Datecs dialect for the DP-05/25/35/150 and WP-50 cash registers.
 */
final class DatecsEcrDialect extends DatecsClassicDialect {
    @Override
    int nameWidth() {
        return 22;
    }

    @Override
    DatecsDialect.Command openReceipt(FiscalReceipt receipt, DatecsDialect.Operator operator, String unp) {
        // Fields are comma-separated: operator code, password, optional UNP, till, then ",I" for
        // an invoice.
        StringBuilder data = new StringBuilder().append(clean(operator.code(), true)).append(',')
                .append(clean(operator.password(), true)).append(',');
        // A null UNP omits the field and its comma entirely rather than sending an empty one.
        if (unp != null) {
            data.append(unp).append(',');
        }
        data.append(clean(operator.till(), true));
        if (receipt.isInvoice()) {
            data.append(",I"); // invoice receipt
        }
        return new DatecsDialect.Command(0x30, data.toString());
    }

    @Override
    String fixedMode(FiscalReceipt.PaymentType type) {
        // P for cash, C for every other payment type.
        return type == FiscalReceipt.PaymentType.CASH ? "P" : "C";
    }

    @Override
    String findExternalTalon(DatecsLink link) throws DatecsRefusal {
        // This family has no external talon.
        throw noExternalTalon("протоколът на касите DP-05/25/35/150 и WP-50 няма външен талон");
    }

    @Override
    String buyer(FiscalReceipt.Buyer buyer, String operatorName) {
        // Tab-separated buyer fields; an ID type outside 0..3 falls back to 0.
        char type = buyer.idType() >= '0' && buyer.idType() <= '3' ? buyer.idType() : '0';
        // Fields are cut after cleaning, so the limits of 14 and 36 apply to the cleaned text.
        return cut(clean(buyer.idNumber(), false), 14)
                + "\t" + type
                + "\t" + cut(clean(operatorName, false), 36)
                + "\t" + cut(clean(buyer.receiver(), false), 36)
                + "\t" + cut(clean(buyer.name(), false), 36)
                + "\t" + cut(clean(buyer.vatNumber(), false), 14)
                + "\t" + cut(clean(buyer.address(), false), 36);
    }

    @Override
    void checkBuyer(DatecsAnswer answer) throws DatecsRefusal {
        // A rejected buyer record is marked with "F" at the start of the data.
        String data = answer.data() == null ? "" : answer.data().trim();
        if (data.startsWith("F")) {
            throw new DatecsRefusal("Апаратът отказа данните на купувача: " + describeStatus(answer) + ".");
        }
    }

    @Override
    int textWidth() {
        return 40;
    }
}
