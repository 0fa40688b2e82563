package bg.market.desktop.fiscal;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One command set of Datecs fiscal devices - the words inside the frame, not the frame
 * itself, which each dialect names through {@link #framing()}.
 */
abstract class DatecsDialect {

    /**
     * One command on the wire.
     *
     * @param data what is sent after the command code
     */
    record Command(int code, String data) {
    }

    /** One cashier as the device sees him. */
    record Operator(String code, String password, String till) {
    }

    static final int CMD_FISCAL_TEXT = 0x36;
    static final int CMD_REPORT = 0x45;
    static final int CMD_OPEN_RECEIPT = 0x30;
    static final int CMD_SALE = 0x31;
    static final int CMD_SUBTOTAL = 0x33;
    static final int CMD_PAYMENT = 0x35;
    static final int CMD_SERVICE_CASH = 0x46;
    static final int CMD_OPEN_NON_FISCAL = 0x26;
    static final int CMD_NON_FISCAL_TEXT = 0x2a;
    static final int CMD_CLOSE_NON_FISCAL = 0x27;
    static final int CMD_DIAGNOSTIC = 0x5a;
    static final int CMD_OPEN_DRAWER = 0x6a;
    static final int CMD_CLOSE_RECEIPT = 0x38;
    static final int CMD_CANCEL_RECEIPT = 0x3c;
    static final int CMD_BUYER = 0x39;
    static final int CMD_DUPLICATE = 0x6d;
    static final int CMD_DISPLAY_LOWER = 0x23;
    static final int CMD_DISPLAY_UPPER = 0x2f;
    static final int CMD_CLEAR_DISPLAY = 0x21;
    static final int CMD_LAST_DOCUMENT = 0x71;
    static final int CMD_FM_REPORT_SHORT = 0x4f;
    static final int CMD_FM_REPORT_DETAILED = 0x5e;
    static final int CMD_X_PARAMETERS = 0xff;
    static final int CMD_INCOTEX_TEXT_FIELDS = 0x95;
    static final int CMD_DAISY_PAYMENTS = 0x97;

    /** The drawer impulse length in milliseconds. */
    static final int DRAWER_IMPULSE_MS = 100;

    /** The name of the manufacturer for the chosen dialect. */
    abstract String manufacturer();

    /** The frame spoken by the devices of this dialect. */
    abstract DatecsFraming framing();

    /** The separator of the fields in the data part of the device's answers. */
    abstract char answerSeparator();

    /**
     * The command that opens a fiscal receipt.
     *
     * @param unp the unique sale number, or {@code null} to send none
     */
    abstract Command openReceipt(FiscalReceipt receipt, Operator operator, String unp)
            throws DatecsRefusal;

    /** Whether a receipt may be opened without a unique sale number. */
    boolean unpOptional() {
        return true;
    }

    /** Text as fiscal commands take it. */
    abstract String fiscalText(String text);

    /** The length of a printed text line. */
    abstract int textWidth();

    /** The data of a sale command for one receipt line. */
    abstract String saleLine(FiscalReceipt.Line line);

    /** The data of a plain subtotal command. */
    abstract String subtotal();

    /** The data of a subtotal with a discount of the given amount. */
    abstract String subtotalDiscount(BigDecimal amount);

    /** The data of a payment command for the given mode and amount. */
    abstract String payment(String mode, BigDecimal amount);

    /** The payment mode of every kind but a voucher, which goes through {@link #paymentMode}. */
    abstract String fixedMode(FiscalReceipt.PaymentType type);

    /** The payment mode under which vouchers are posted as an external talon on this device. */
    abstract String findExternalTalon(DatecsLink link) throws IOException;

    /** The mode code for this payment kind on this device; the voucher mode is looked up once. */
    final String paymentMode(final FiscalReceipt.PaymentType type, final DatecsLink link) throws IOException {
        if (type != FiscalReceipt.PaymentType.VOUCHER) {
            return fixedMode(type);
        }
        // Read into a local first so the volatile field is read once; two threads may both look it
        // up, and the later write wins.
        String talon = externalTalon;
        if (talon == null) {
            talon = findExternalTalon(link);
            externalTalon = talon;
        }
        return talon;
    }

    /** The voucher mode once found, {@code null} until then. */
    private volatile String externalTalon;

    /** Whether a programmed payment name means "external talon" (Bulgarian or English). */
    static boolean isExternalTalonName(final String label) {
        // Upper-cased and stripped to Latin and Cyrillic letters, so "Външен талон" becomes
        // "ВЪНШЕНТАЛОН"; null counts as no name.
        final String name = (label == null ? "" : label).toUpperCase()
                .replaceAll("[^A-ZА-Я]", "");
        // Either Bulgarian "ТАЛОН" with "ВЪНШ" or a name starting "ВТАЛОН", or English "EXTERNAL"
        // with "COUPON".
        return (name.contains("ТАЛОН") && (name.contains("ВЪНШ") || name.startsWith("ВТАЛОН")))
                || (name.contains("EXTERNAL") && name.contains("COUPON"));
    }

    /** The refusal when the device has no payment mode for external talons. */
    DatecsRefusal noExternalTalon(final String reason) {
        return new DatecsRefusal("Ваучерът се маркира като „Външен талон“, а апаратът "
                + "няма такова плащане (" + reason + ") - програмирай в него плащане „ВЪНШЕН "
                + "ТАЛОН“ или платете по друг начин. Бонът не е отварян.");
    }

    /** The invoice buyer data as the buyer command takes it. */
    abstract String buyer(FiscalReceipt.Buyer buyer, String operatorName);

    /** The command that cancels an open receipt. */
    int cancelCommand() {
        return CMD_CANCEL_RECEIPT;
    }

    /** The data of the daily report command: Z or X. */
    abstract String report(boolean zReport);

    /** A fiscal memory report for a date range, detailed or short. */
    Command periodReport(final LocalDate from, final LocalDate to, final boolean detailed) {
        // Dates are day-month-two-digit-year, so 5 March 2024 is sent as "050324".
        final DateTimeFormatter day = DateTimeFormatter.ofPattern("ddMMyy");
        return new Command(detailed ? CMD_FM_REPORT_DETAILED : CMD_FM_REPORT_SHORT,
                from.format(day) + "," + to.format(day));
    }

    /** A service cash in or out of the given amount. */
    Command serviceCash(final BigDecimal amount) {
        return new Command(CMD_SERVICE_CASH, money(amount));
    }

    /**
     * Checks the answer to a service cash command: {@code P} accepts it.
     *
     * @throws DatecsRefusal if the unit has refused the transaction
     */
    void checkServiceCash(final DatecsAnswer answer) throws DatecsRefusal {
        final String data = answer.data() == null ? "" : answer.data().trim();
        final char letter = data.isEmpty() ? 'F' : data.charAt(0);
        if (letter == 'P') {
            return;
        }
        // Any letter but P refuses; the extra reason is only added when the data starts with F.
        throw new DatecsRefusal("Апаратът отказа служебната сума"
                + (data.startsWith("F")
                ? ": в касата му има по-малко от изваждането или има отворен бон" : "")
                + ".");
    }

    /** The cash in the till as the device reports it; the second answer field. */
    String cashOnHand(final DatecsLink link) throws IOException {
        // Passes changesPrinter as false, so paper and printer faults do not refuse this read.
        final DatecsAnswer answer = send(link, CMD_SERVICE_CASH, cashOnHandRequest(),
                "да каже наличността в касата", false);
        checkCashOnHand(answer);
        final String[] fields = answer.fields(answerSeparator());
        // At least four fields are required even though only the second one is returned.
        if (fields.length < 4) {
            throw new DatecsRefusal("Апаратът не каза наличността в касата (отговор „"
                    + answer.data() + "“).");
        }
        return fields[1].trim();
    }

    /** Whether reading the cash on hand may pulse the drawer. */
    boolean cashReadMayPulseDrawer() {
        return true;
    }

    /** The data of the service cash command that only reads the cash on hand. */
    String cashOnHandRequest() {
        return "0";
    }

    /** Checks the answer to the cash on hand request: {@code P} in the first field accepts it. */
    void checkCashOnHand(final DatecsAnswer answer) throws DatecsRefusal {
        // The letter is taken from the first field split by this dialect's separator, not from the
        // first character.
        final String letter = answer.field(answerSeparator(), 0);
        if ("P".equals(letter)) {
            return;
        }
        throw new DatecsRefusal("Апаратът не каза наличността в касата"
                + (("F".equals(letter)
                ? ": има отворен фискален или служебен бон" : "")) + ".");
    }

    abstract String nonFiscalText(String text);

    /** The data of the drawer command. */
    abstract String drawer();

    /** The data of the duplicate command. */
    abstract String duplicate();

    /** Text as the customer display command takes it. */
    abstract String displayLine(String text);

    /** The data of the diagnostic command. */
    abstract String diagnosticRequest();

    /** Checks the answer to a payment command. */
    abstract void checkPayment(DatecsAnswer answer) throws DatecsRefusal;

    /** Checks the answer to the buyer command; nothing to check by default. */
    void checkBuyer(final DatecsAnswer answer) throws DatecsRefusal {
    }

    /** The receipt number from the close answer, or {@code null} if it carries none. */
    abstract String receiptNumberFromClose(DatecsAnswer answer);

    /** The document number from the first field of the last-document answer. */
    String lastDocumentNumber(final DatecsAnswer answer) {
        final String number = answer.field(answerSeparator(), 0);
        // A blank first field means no number, which lastDocumentFloor turns into an empty result.
        return number == null || number.isBlank() ? null : number;
    }

    /** The sequence part of the device's last unique sale number. */
    abstract OptionalLong lastUnpFloor(DatecsLink link) throws IOException;

    /**
     * Eight and four alphanumerics, then seven digits; only the seven-digit group is parsed, so it
     * always fits a long.
     */
    private static final Pattern UNP = Pattern
            .compile("[A-Za-z0-9]{8}-[A-Za-z0-9]{4}-(\\d{7})");

    /** The sequence part of a unique sale number; 0 when none is found. */
    static OptionalLong unpSequence(final String unp) {
        final Matcher found = UNP.matcher(unp == null ? "" : unp);
        // No match yields 0, not empty, so callers cannot tell "no UNP" from sequence zero.
        return OptionalLong.of(found.find() ? Long.parseLong(found.group(1)) : 0L);
    }

    /** The number of the last document, or empty if the answer holds no digits. */
    OptionalLong lastDocumentFloor(final DatecsLink link) throws IOException {
        final DatecsAnswer answer = send(link, CMD_LAST_DOCUMENT, "", "номера на последния документ");
        final String number = lastDocumentNumber(answer);
        // Every non-digit is dropped, so "0000123A" gives 123; a number of more than 18 digits
        // would throw from parseLong.
        final String digits = number == null ? "" : number.replaceAll("\\D", "");
        return digits.isEmpty()
                ? OptionalLong.empty() : OptionalLong.of(Long.parseLong(digits));
    }

    DatecsAnswer send(final DatecsLink link, final int code, final String data, final String action)
            throws IOException {
        // Whether paper and printer faults count is decided by the command code through prints.
        return send(link, code, data, action, prints(code));
    }

    /** Sends one command and throws a refusal naming the action if the device refused it. */
    DatecsAnswer send(final DatecsLink link, final int code, final String data, final String action,
                      final boolean changesPrinter)
            throws IOException {
        // A refusal is thrown only after a complete answer; link failures come out as IOException
        // instead.
        final DatecsAnswer answer = link.exchange(code, data);
        final String refusal = refusal(link, answer, changesPrinter);
        if (refusal != null) {
            throw new DatecsRefusal("Апаратът отказа " + action + ": " + refusal + ".");
        }
        return answer;
    }

    /** Whether the command prints; paper and printer faults count only for those that do. */
    static boolean prints(final int code) {
        // Code 119 is excluded along with the named non-printing commands, so its paper faults are
        // ignored as well.
        return code != CMD_DIAGNOSTIC
                && code != CMD_CLEAR_DISPLAY
                && code != CMD_DISPLAY_LOWER
                && code != CMD_DISPLAY_UPPER
                && code != CMD_OPEN_DRAWER
                && code != CMD_LAST_DOCUMENT
                && code != DaisyDialect.CMD_DOCUMENT_INFO
                && code != CMD_X_PARAMETERS
                && code != CMD_DAISY_PAYMENTS
                && code != CMD_INCOTEX_TEXT_FIELDS;
    }

    /**
     * The reason the device refused the command, or {@code null} if it did not.
     *
     * @param changesPrinter whether the command prints; only then paper and printer faults refuse it
     */
    String refusal(final DatecsLink link, final DatecsAnswer answer,
                   final boolean changesPrinter) throws IOException {
        // Syntax, unknown command, wrong mode and a reported error number always refuse; no paper
        // and mechanism fault refuse only printing commands.
        final boolean refused = answer.bit(0, 0)    // syntax
                || answer.bit(0, 1)                 // unknown command
                || answer.bit(1, 1)                 // command not allowed in the current mode
                || (changesPrinter && (answer.bit(2, 0) || answer.bit(0, 4)))
                || errorNumberText(answer) != null;
        // The reason lists every set bit, so it may include ones, like amount overflow, that did
        // not cause the refusal.
        return refused ? describeStatus(answer) : null;
    }

    /** The status bits and the error text of the answer, in words. */
    String describeStatus(final DatecsAnswer answer) {
        final List<String> reasons = new ArrayList<>();
        final String text = errorNumberText(answer);
        if (text != null) {
            reasons.add(text);
        }
        if (answer.bit(0, 0)) {
            reasons.add("синтактична грешка в командата");
        }
        if (answer.bit(0, 1)) {
            reasons.add("непозната команда");
        }
        if (answer.bit(1, 1)) {
            reasons.add("командата не е позволена в текущия режим на апарата");
        }
        if (answer.bit(1, 0)) {
            reasons.add("препълване на сума");
        }
        if (answer.bit(2, 0)) {
            reasons.add("няма хартия");
        }
        if (answer.bit(0, 4)) {
            reasons.add("неизправност в печатащия механизъм");
        }
        // Dialects whose status has no cover bit turn it off here, so bit 6 of byte 0 is not
        // misread.
        if (coverOpenBit() && answer.bit(0, 6)) {
            reasons.add("отворен капак");
        }
        return reasons.isEmpty()
                ? "апаратът не каза причина" : String.join(", ", reasons);
    }

    /** The text of an error number in the answer, or {@code null}; none by default. */
    String errorNumberText(final DatecsAnswer answer) {
        return null;
    }

    /** Whether the status carries an open-cover bit. */
    boolean coverOpenBit() {
        return true;
    }

    /** A short summary of the device state from the status bits. */
    String statusSummary(final DatecsAnswer answer) {
        final List<String> notes = new ArrayList<>();
        // Paper-out hides the paper-low note, since both may be set at once.
        if (answer.bit(2, 0)) {
            notes.add("няма хартия");
        } else if (answer.bit(2, 1)) {
            notes.add("хартията свършва");
        }
        if (coverOpenBit() && answer.bit(0, 6)) {
            notes.add("отворен капак");
        }
        if (answer.bit(2, 3)) {
            notes.add("отворен фискален бон");
        }
        if (answer.bit(2, 5)) {
            notes.add("отворен служебен бон");
        }
        return notes.isEmpty() ? "готов" : String.join(", ", notes);
    }

    static String cut(final String text, final int max) {
        final String value = text == null ? "" : text;
        // Cuts by UTF-16 chars, so "abcdef" with max 4 becomes "abcd"; null becomes "".
        return value.length() > max ? value.substring(0, max) : value;
    }

    /** Replaces tabs and line breaks with spaces, and commas too when asked. */
    static String clean(final String text, final boolean classic) {
        final String value = (text == null ? "" : text)
                .replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        // Commas are replaced only for the classic comma-separated fields; tabs and line breaks
        // always go because they split fields and lines.
        return classic ? value.replace(',', ' ') : value;
    }

    /** The tax group letter as the device takes it: digits 1-8 become Cyrillic А-З. */
    static char cyrillicTaxGroup(final char number) {
        final char latin = Character.toUpperCase(number);
        if (latin >= '1' && latin <= '8') {
            // '1' maps to 'А' and '8' to 'З' by offset in the Cyrillic alphabet; any other value
            // goes to VatGroup.cyrillic.
            return (char) ('А' + (latin - '1'));
        }
        return VatGroup.cyrillic(latin);
    }

    /** The tax group as a digit; an unknown group is passed on unchanged. */
    static char digitTaxGroup(final char group) {
        return VatGroup.fromLabel(String.valueOf(group))
                .map(latin -> (char) ('1' + (latin - 'A')))
                .orElse(Character.toUpperCase(group));
    }

    static String money(final BigDecimal value) {
        return DatecsDriver.money(value);
    }

    static String quantity(final BigDecimal value) {
        return DatecsDriver.quantity(value);
    }
}
