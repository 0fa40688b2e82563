package bg.market.desktop.fiscal;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The X protocol of the newer Datecs devices (FP-700X, DP-150X and the like): tab-separated
 * parameters, each closed by a tab, and answers that start with an error code, 0 for success.
 */
final class DatecsXDialect extends DatecsDialect {

    /** Command 62: the device's date and time. */
    static final int CMD_READ_CLOCK = 0x3e;

    /** An error number as {@link #errorNumberText} writes it into a refusal. */
    private static final Pattern ERROR_NUMBER = Pattern.compile("грешка (-\\d+)");

    @Override String manufacturer() { return "Datecs"; }

    @Override DatecsFraming framing() { return DatecsFraming.X; }

    @Override char answerSeparator() { return '\t'; }

    @Override int textWidth() { return 42; }

    /** "{OpCode}\t{OpPwd}[\t{NSale}]\t{TillNmb}\t{Invoice}\t" - the UNP goes before the till. */
    @Override
    Command openReceipt(FiscalReceipt receipt, Operator operator, String unp) {
        // With a null UNP, its field and tab are left out entirely rather than sent empty.
        return new Command(CMD_OPEN_RECEIPT, clean(operator.code(), false) + "\t"
                + clean(operator.password(), false) + "\t" + (unp == null ? "" : unp + "\t")
                + clean(operator.till(), false) + "\t" + (receipt.isInvoice() ? "I" : "") + "\t");
    }

    @Override
    String fiscalText(String text) {
        // Cut to the 42-character text width before the closing tab.
        return cut(clean(text, false), textWidth()) + "\t";
    }

    /** "{Name}\t{TaxCd}\t{Price}\t{Quantity}\t{DiscountType}\t{DiscountValue}\t{Department}\t". */
    @Override
    String saleLine(FiscalReceipt.Line line) {
        // The name is fitted to 72 characters. Discount type, discount value and department are
        // sent empty, each closed by its tab.
        return ReceiptLineNames.fit(clean(line.name(), false), 72) + "\t" + digitTaxGroup(line.vatGroup())
                + "\t" + money(line.unitPrice()) + "\t" + quantity(line.quantity()) + "\t\t\t\t";
    }

    @Override String subtotal() { return "1\t0\t\t\t"; }

    /** Discount type 3 is a sum off the subtotal. */
    @Override
    String subtotalDiscount(BigDecimal amount) {
        // The same opening fields as subtotal(), with discount type 3 and the amount.
        return "1\t0\t3\t" + money(amount) + "\t";
    }

    @Override
    String payment(String mode, BigDecimal amount) {
        return mode + "\t" + money(amount) + "\t\t";
    }

    /** 0 cash, 1 card. */
    @Override
    String fixedMode(FiscalReceipt.PaymentType type) {
        return type == FiscalReceipt.PaymentType.CASH ? "0" : "1";
    }

    /** The X protocol has payment 4, external talon, on every device; nothing is asked. */
    @Override
    String findExternalTalon(DatecsLink link) {
        return "4";
    }

    /** "{Seller}\t{Receiver}\t{Buyer}\t{Address1}\t{Address2}\t{TypeTAXN}\t{TAXN}\t{VATN}\t". */
    @Override
    String buyer(FiscalReceipt.Buyer buyer, String operatorName) {
        // An id type outside '0' to '3' is sent as '0'.
        char type = buyer.idType() >= '0' && buyer.idType() <= '3' ? buyer.idType() : '0';
        // Names and addresses are cut to 36 characters, the two numbers to 14. The second address
        // line is always empty.
        return cut(clean(operatorName, false), 36) + "\t" + cut(clean(buyer.receiver(), false), 36)
                + "\t" + cut(clean(buyer.name(), false), 36) + "\t" + cut(clean(buyer.address(), false), 36)
                + "\t\t" + type + "\t" + cut(clean(buyer.idNumber(), false), 14)
                + "\t" + cut(clean(buyer.vatNumber(), false), 14) + "\t";
    }

    @Override String report(boolean zReport) { return zReport ? "Z\t" : "X\t"; }

    /** Command 94: "{Type}\t{Start}\t{End}\t", dates as DD-MM-YY, type 1 detailed. */
    @Override
    Command periodReport(LocalDate from, LocalDate to, boolean detailed) {
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd-MM-yy");
        // One command serves both kinds of report; the first field picks 1, detailed, or 0, short.
        return new Command(CMD_FM_REPORT_DETAILED,
                (detailed ? "1" : "0") + "\t" + from.format(day) + "\t" + to.format(day) + "\t");
    }

    /** Type 0 puts cash in, 1 takes it out; the amount goes without a sign. */
    @Override
    Command serviceCash(BigDecimal amount) {
        // For example, -12.50 sends type 1 with the money of 12.50.
        return new Command(CMD_SERVICE_CASH, (amount.signum() < 0 ? "1" : "0") + "\t" + money(amount.abs()) + "\t");
    }

    @Override
    void checkServiceCash(DatecsAnswer answer) throws DatecsRefusal {
        // The first field is the error code. Anything but "0", a missing field included, is a
        // refusal.
        if (!"0".equals(answer.field('\t', 0))) {
            throw new DatecsRefusal("Апаратът отказа служебната сума: " + describeStatus(answer) + ".");
        }
    }

    /** A zero amount only reads the sums. */
    @Override String cashOnHandRequest() { return "0\t0.00\t"; }

    @Override
    void checkCashOnHand(DatecsAnswer answer) throws DatecsRefusal {
        if (!"0".equals(answer.field('\t', 0))) {
            throw new DatecsRefusal("Апаратът не каза наличността в касата: " + describeStatus(answer) + ".");
        }
    }

    @Override String nonFiscalText(String text) { return fiscalText(text); }

    @Override String drawer() { return DRAWER_IMPULSE_MS + "\t"; }

    @Override String duplicate() { return "1\t"; }

    @Override String displayLine(String text) { return FiscalDriver.fitDisplayLine(text) + "\t"; }

    @Override String diagnosticRequest() { return "1\t"; }

    @Override
    void checkPayment(DatecsAnswer answer) throws DatecsRefusal {
        if (!"0".equals(answer.field('\t', 0))) {
            throw new DatecsRefusal("Апаратът отказа плащането: " + describeStatus(answer) + ".");
        }
    }

    @Override
    void checkBuyer(DatecsAnswer answer) throws DatecsRefusal {
        if (!"0".equals(answer.field('\t', 0))) {
            throw new DatecsRefusal("Апаратът отказа данните на купувача: " + describeStatus(answer) + ".");
        }
    }

    /** "{ErrorCode}\t{SlipNumber}\t". */
    @Override
    String receiptNumberFromClose(DatecsAnswer answer) {
        // The closing answer has the same shape as the last-document answer, so the number is read
        // the same way.
        return lastDocumentNumber(answer);
    }

    /** The number is the field after the error code. */
    @Override
    String lastDocumentNumber(DatecsAnswer answer) {
        String number = answer.field('\t', 1);
        // A blank number gives null, not an empty string.
        return number == null || number.isBlank() ? null : number;
    }

    @Override
    OptionalLong lastUnpFloor(DatecsLink link) throws IOException {
        return lastDocumentFloor(link);
    }

    /** A negative error code in the first field. */
    @Override
    String errorNumberText(DatecsAnswer answer) {
        String code = answer.field('\t', 0);
        // Only a code starting with '-' counts; "0" gives null. The "грешка " prefix is what
        // ERROR_NUMBER looks for in napBlockedFrom.
        return code != null && code.startsWith("-") ? "грешка " + code : null;
    }

    /** The device clock, "DD-MM-YY hh:mm:ss" in the second field; empty when unreadable. */
    Optional<LocalDateTime> readClock(DatecsLink link) throws IOException {
        String text = send(link, CMD_READ_CLOCK, "", "часовника").field('\t', 1);
        try {
            // 17 is the length of "dd-MM-yy HH:mm:ss", and anything after it is ignored. The
            // two-digit year parses into 2000 to 2099.
            return text == null || text.length() < 17 ? Optional.empty()
                    : Optional.of(LocalDateTime.parse(text.substring(0, 17), DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss")));
        } catch (DateTimeParseException unreadable) {
            return Optional.empty();
        }
    }

    /**
     * Whether a refusal tells of the НАП block: true when it names НАП, false for any other
     * error number, empty when it carries no error number.
     */
    static Optional<Boolean> napBlockedFrom(String message) {
        if (message == null) return Optional.empty();
        // НАП in the text wins, even when an error number is there too.
        if (message.contains("НАП")) return Optional.of(true);
        Matcher number = ERROR_NUMBER.matcher(message);
        // An error number without НАП is another refusal; no number leaves the cause unknown.
        return number.find() ? Optional.of(false) : Optional.empty();
    }
}
