package bg.market.desktop.fiscal;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

/**
 * The TREMOL text protocol. Each block is framed as
 * STX LEN SEQ CMD DATA CS1 CS2 ETX. LEN is (length of DATA) + 35; the message
 * number SEQ walks 0x20-0x9F; CS1/CS2 carry the XOR of every byte from LEN
 * through DATA as two characters offset from '0'. The device answers with an
 * ACK block carrying status bytes, an STX block carrying data, or a NACK.
 *
 * A receipt runs OpenFiscalReceipt (48) · Sale (49) per line · Subtotal/ST
 * (51) · Payment (53) · CloseFiscalReceipt (56). X and Z reports are
 * PrintDailyReport (124).
 */
public final class TremolDriver implements FiscalDriver {

    private static final byte STX = 0x02, ETX = 0x0A, ACK = 0x06, NACK = 0x15;
    private static final char SEP = ';';
    private static final byte CMD_STATUS = 0x20;
    private static final byte CMD_VERSION = 0x21;
    private static final byte CMD_OPEN_DRAWER = 0x2A;
    private static final byte CMD_OPEN_NON_FISCAL = 0x2E;
    private static final byte CMD_CLOSE_NON_FISCAL = 0x2F;
    private static final byte CMD_OPEN_FISCAL_RECEIPT = 0x30;
    private static final byte CMD_SELL = 0x31;
    private static final byte CMD_SUBTOTAL = 0x33;
    private static final byte CMD_PAYMENT = 0x35;
    private static final byte CMD_FREE_TEXT = 0x37;
    private static final byte CMD_CLOSE_RECEIPT = 0x38;
    private static final byte CMD_CANCEL_RECEIPT = 0x39;
    private static final byte CMD_PRINT_DUPLICATE = 0x3A;
    private static final byte CMD_DAILY_REPORT = 0x7C;
    private static final byte CMD_READ_FD_NUMBERS = 0x60;
    private static final byte CMD_READ_DATE_TIME = 0x68;
    private static final byte CMD_READ_RECEIPT_NUMBER = 0x71;
    private static final byte CMD_FM_REPORT_DETAILED = 0x7A;
    private static final byte CMD_FM_REPORT_BRIEF = 0x7B;
    private static final byte BUSY = 0x0E;
    private static final byte CMD_SERVICE_CASH = 0x3B;
    private static final byte CMD_READ_REGISTERS = 0x6E;
    private static final byte CMD_CLEAR_DISPLAY = 0x24; // $
    private static final byte CMD_DISPLAY_BOTH_LINES = 0x27;
    private static final byte CMD_PROGRAM_PARAMETERS = 0x45;
    private static final byte CMD_PROGRAM_LINE = 0x49;
    private static final byte CMD_READ_PAYMENTS = 0x64; // d: the pay-type table
    private static final byte CMD_READ_PARAMETERS = 0x65; // e
    private static final byte CMD_READ_LINE = 0x69; // i
    private static final java.nio.charset.Charset CP1251 = java.nio.charset.Charset.forName("windows-1251");

    private final FiscalSettings settings;
    private int messageNumber = 0x20;
    /** Devices that refused the footer after the payment and get it before the payment instead. */
    private final Set<String> endTextBeforePayment =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    private volatile String lastError;
    private boolean lastRefused;
    private char lastCommandError = '0';

    /** Column width the shop's footer lines are wrapped to. */
    static final int END_TEXT_WIDTH = 30;
    /** A programmed header or advertising line is sent at most this many characters. */
    static final int STORED_LINE_WIDTH = 32;

    public TremolDriver(FiscalSettings settings) {
        this.settings = settings;
    }

    @Override
    public FiscalProtocol protocol() {
        return FiscalProtocol.TREMOL;
    }

    public String lastError() {
        return lastError;
    }

    @Override
    public FiscalDeviceInfo probe(FiscalTarget target) {
        // A 700 timeout here, against 3000 for work on a known device. Any failure, including one
        // reading the serial numbers, yields null.
        try (FiscalTransport t = FiscalTransport.open(target, 700)) {
            t.discardInput();
            String answer = exchange(t, CMD_VERSION, "");
            if (answer == null || answer.isBlank()) {
                return null;
            }
            // The version answer is split on ';': field 1 is the certificate number, 3 the model
            // and 4 the version. Missing fields become null.
            String[] f = answer.split(";");
            String model = f.length > 3 ? f[3].trim() : null;
            String version = f.length > 4 ? f[4].trim() : null;
            String certNo = (f.length > 1 && !f[1].isBlank()) ? f[1].trim() : null;
            // Serial and fiscal memory numbers come from a separate command.
            String[] fd = readFdNumbers(t);
            return new FiscalDeviceInfo(target.kind(), target.address(), target.parameter(),
                    FiscalProtocol.TREMOL, "Tremol", model, fd[0], fd[1], version, certNo);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public FiscalResult printReceipt(FiscalDeviceInfo device, FiscalReceipt receipt) {
        return print(device, receipt, null);
    }

    @Override
    public boolean supportsStorno(FiscalDeviceInfo device) {
        // Storno is offered for any known device; stornoRefusal decides per receipt.
        return device != null;
    }

    @Override
    public FiscalResult printStornoReceipt(FiscalDeviceInfo device, FiscalReceipt receipt,
            Storno storno) {
        String refusal = stornoRefusal(device, receipt, storno);
        if (refusal != null) {
            return FiscalResult.nothingIssued(refusal);
        }
        return print(device, receipt, stornoOpenData(device, storno));
    }

    /**
     * Why the printer must not issue this storno, or null when it may. The
     * storno needs a reason, must not be for an invoice, and must name the
     * original receipt by number (1-6 digits) and time, with a UNP of at most
     * 24 characters. The original must come from this device, whose fiscal
     * memory number (8 characters) must be known.
     */
    static String stornoRefusal(FiscalDeviceInfo device, FiscalReceipt receipt, Storno storno) {
        if (storno == null || storno.reason() == null) {
            return "Сторно бонът няма причина.";
        }
        if (receipt.isInvoice()) {
            return "Сторно на фактура е кредитно известие - касата още не го печата на този апарат. "
                    + "Сторното не е направено.";
        }
        String receiptNo = storno.receiptNumber() == null ? "" : storno.receiptNumber().strip();
        if (!receiptNo.matches("\\d{1,6}")) {
            return "Не се знае номерът на оригиналния фискален бон - сторно бонът трябва да го назове. "
                    + "Сторното не е направено.";
        }
        if (storno.receiptTime() == null) {
            return "Не се знаят датата и часът на оригиналния фискален бон. Сторното не е направено.";
        }
        if (storno.unp() != null && storno.unp().strip().length() > 24) {
            return "УНП на оригиналния бон е по-дълъг от 24 знака. Сторното не е направено.";
        }
        String here = device == null ? null : device.serialNumber();
        String origin = storno.deviceSerial();
        if (here == null || origin == null || !here.strip().equalsIgnoreCase(origin.strip())) {
            return "Оригиналният бон е от друг касов апарат ("
                    + (origin == null ? "неизвестен" : origin)
                    + ", а свързаният е " + (here == null ? "неизвестен" : here)
                    + ") - сторно бонът се печата на апарата, който го е издал. Сторното не е направено.";
        }
        String fdNumber = device.fiscalMemoryNumber();
        if (fdNumber == null || fdNumber.strip().length() != 8) {
            return "Апаратът не каза номера на фискалната си памет - сторно бонът не може да назове оригинала."
                    + " Сторното не е направено.";
        }
        return null;
    }

    /**
     * "{operator};{pass};{detailed};{printVAT};@;{reason};{receiptNumber};{time};{fdNumber}[;UNP]"
     * — reason 0 operator error, 1 return, 2 tax-base reduction.
     */
    String stornoOpenData(FiscalDeviceInfo device, Storno storno) {
        char reason = switch (storno.reason()) {
            case RETURN -> '1';
            case TAX_BASE -> '2';
            case OPERATOR_ERROR -> '0';
        };
        // The "@" stays at index 4, where openStorno looks to replace it.
        String data = settings.operatorCode() + ";" + settings.operatorPassword() + ";"
                + (settings.receiptDetailed() ? '1' : '0') + ';'
                + (settings.receiptVatSummary() ? '1' : '0') + ';' + "@" + ';' + reason + ';'
                + storno.receiptNumber().strip() + ';'
                + storno.receiptTime().format(DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss")) + ';'
                + device.fiscalMemoryNumber().strip();
        return storno.unp() == null || storno.unp().isBlank() ? data
                : data + ';' + storno.unp().strip();
    }

    /**
     * OpenFiscalReceipt for a storno. A syntax error or invalid-command refusal
     * is retried once with "0" in place of the "@" field.
     */
    private String openStorno(FiscalTransport t, String stornoOpen) throws IOException {
        String reply = exchange(t, CMD_OPEN_FISCAL_RECEIPT, stornoOpen);
        if (reply != null || lastCommandError != '4' && lastCommandError != '1') {
            return reply;
        }
        String[] f = stornoOpen.split(String.valueOf(SEP), -1);
        f[4] = "0";
        return exchange(t, CMD_OPEN_FISCAL_RECEIPT, String.join(String.valueOf(SEP), f));
    }

    /**
     * The order is fixed: open, optional receipt-number line, sales and subtotals, optional
     * discount, footer, payments, then close. receiptOpen tracks whether any payment may have
     * reached the device; once it is true, a failure is never reported as "nothing issued", since
     * the device may complete the slip on cancel.
     */
    private FiscalResult print(FiscalDeviceInfo device, FiscalReceipt receipt, String stornoOpen) {
        if (receipt.isEmpty()) {
            return FiscalResult.error("Няма артикули за печат.");
        }
        FiscalTransport t;
        try {
            t = openFor(device);
        } catch (IOException | RuntimeException e) {
            return FiscalResult.nothingIssued("Няма връзка с фискалното устройство: " + e.getMessage());
        }
        try (t) {
            t.discardInput();
            String open = receipt.isInvoice() ? invoiceOpenData(receipt.buyer())
                    : settings.operatorCode() + ";" + settings.operatorPassword() + ";"
                            + (settings.receiptDetailed() ? '1' : '0') + ';'
                            + (settings.receiptVatSummary() ? '1' : '0') + ';' + "0";
            // Card and voucher indexes come from the device's own pay-type table.
            String[] pays = paymentIndexes(t, receipt);
            boolean knownTypes = receipt.payments().stream()
                    .allMatch(p -> paymentType(p.type(), pays) != null);
            if (!knownTypes) {
                return FiscalResult.nothingIssued("Апаратът не каза под кой номер пази плащането с карта "
                        + "и с ваучер - бонът не е отпечатан. Опитай отново; ако се повтаря, плати в брой "
                        + "и се обади на поддръжката.");
            }
            // Read before the receipt is opened, so that after a failure an unchanged number shows
            // no new receipt was issued.
            String lastBefore = lastReceiptNumber(t); // for telling a cancelled slip from an unknown one

            String openReply = stornoOpen != null ? openStorno(t, stornoOpen)
                    : openReceipt(t, open, receipt.unp());
            if (openReply == null) {
                String reason = stornoOpen != null ? "Устройството не отвори сторно бон: "
                        + describeLastError()
                        : receipt.isInvoice() ? "Устройството не отвори фактура"
                                + " (провери дали в него е програмиран диапазон за номера на фактури): "
                                + describeLastError()
                                : "Устройството не отвори фискален бон: " + describeLastError();
                // Only a refusal from the device means nothing was opened; a missing answer may
                // still have opened a receipt.
                return lastRefused ? FiscalResult.nothingIssued(reason) : FiscalResult.error(reason);
            }
            boolean receiptOpen = false;

            try {
                if (receipt.receiptNumberLine() != null) { // before the first sale
                    freeText(t, receipt.receiptNumberLine());
                }
                for (FiscalReceipt.Item item : receipt.items()) {
                    if (item instanceof FiscalReceipt.Line line) {
                        sellLine(t, line);
                    } else if (item instanceof FiscalReceipt.Subtotal sub) {
                        // A refused subtotal fails the whole receipt, while the texts after it are
                        // sent without checking the answer.
                        String r = exchange(t, CMD_SUBTOTAL, "1;1");
                        if (r == null) {
                            throw new IOException(
                                    "Междинната сума (ST) беше отхвърлена: " + describeLastError());
                        }
                        if (sub.sinceLastAmount() != null) {
                            freeText(t, "От последното ST: "
                                    + DatecsDriver.money(sub.sinceLastAmount()) + " EUR");
                        }
                        if (sub.fromStartAmount() != null) {
                            freeText(t, "От началото: "
                                    + DatecsDriver.money(sub.fromStartAmount()) + " EUR");
                        }
                    }
                }
                if (receipt.hasDiscount()) { // the discount rides on the subtotal command
                    // The discount is sent as a second subtotal carrying a negative amount after
                    // ':'.
                    String discount = "1;1:-" + DatecsDriver.money(receipt.discountAmount());
                    String r = exchange(t, CMD_SUBTOTAL, discount);
                    if (r == null) {
                        throw new IOException("Отстъпката беше отхвърлена: " + describeLastError());
                    }
                }
                // The shop's footer goes after the payment; a device that refuses
                // the first footer line there gets the footer before the payment
                // from then on.
                List<String> endLines = ReceiptFeatures.wrap(receipt.endLines(), END_TEXT_WIDTH);
                boolean endBeforePayment = endTextBeforePayment.contains(deviceKey(device));
                if (endBeforePayment) {
                    endText(t, endLines);
                }
                for (FiscalReceipt.Payment p : receipt.payments()) {
                    String paymentCmd = paymentType(p.type(), pays) + ";0;" + DatecsDriver.money(p.amount());
                    if (exchange(t, CMD_PAYMENT, paymentCmd) == null) {
                        // A refusal leaves receiptOpen as it was, while a missing answer counts as
                        // a payment possibly taken.
                        receiptOpen |= !lastRefused; // an unanswered payment may have been taken
                        throw new IOException("Плащането беше отхвърлено: " + describeLastError());
                    }
                    receiptOpen = true;
                }
                // When the footer is sent after payment and its first line is refused, this
                // device's key is remembered, and later receipts get the footer before payment.
                // The current receipt still closes without a footer.
                if (!endBeforePayment && !endText(t, endLines)) {
                    endTextBeforePayment.add(deviceKey(device));
                }
                String closeReply = exchange(t, CMD_CLOSE_RECEIPT, "");
                if (closeReply == null) {
                    throw new IOException("Бонът не можа да бъде приключен: " + describeLastError());
                }
                return FiscalResult.ok(stornoOpen != null
                        ? "Сторно бонът е отпечатан."
                        : "Фискалният бон е отпечатан.", lastReceiptNumber(t));
            } catch (IOException inner) {
                // Cancel is always attempted, and its result only chooses the message. After a
                // payment, cancelling may close and issue the slip instead.
                boolean cancelled = exchange(t, CMD_CANCEL_RECEIPT, "") != null;
                if (receiptOpen) {
                    return FiscalResult.error(inner.getMessage()
                            + (cancelled
                                    ? " Плащането вече беше започнато - апаратът довърши и затвори бона,"
                                            + " така че той може да е издаден. Провери последния бон в апарата."
                                    : " Плащането вече беше започнато, а бонът може още да е отворен"
                                            + " в апарата - довърши го или го анулирай от самия апарат."));
                }
                String lastAfter = lastReceiptNumber(t);
                // Both numbers must be known and equal before the receipt is reported as
                // cancelled. If either read failed, the outcome stays unknown.
                if (lastBefore != null && lastAfter != null && lastBefore.equals(lastAfter)) {
                    String said = inner.getMessage() + " Бонът беше анулиран в устройството.";
                    // Even with an unchanged number, only an acknowledged cancel is reported as
                    // nothing issued.
                    return cancelled ? FiscalResult.nothingIssued(said) : FiscalResult.error(said);
                }
                return FiscalResult.error(inner.getMessage()
                        + " Не се знае сигурно дали бонът излезе - апаратът издаде друг номер бон"
                        + " или не отговори - провери на самия апарат.");
            }
        } catch (IOException | RuntimeException e) {
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    /**
     * OpenFiscalReceipt with the UNP appended after "$". A syntax error or
     * invalid-command refusal is retried once without the UNP.
     */
    private String openReceipt(FiscalTransport t, String open, String unp) throws IOException {
        if (unp == null) {
            return exchange(t, CMD_OPEN_FISCAL_RECEIPT, open);
        }
        String answer = exchange(t, CMD_OPEN_FISCAL_RECEIPT, open + '$' + unp);
        if (answer == null && (lastCommandError == '4' || lastCommandError == '1')) {
            answer = exchange(t, CMD_OPEN_FISCAL_RECEIPT, open);
        }
        return answer;
    }

    @Override
    public OptionalLong lastUnpFloor(FiscalDeviceInfo device) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            String number = lastReceiptNumber(t);
            return number == null ? OptionalLong.empty() : OptionalLong.of(Long.parseLong(number));
        } catch (IOException | RuntimeException unanswered) {
            return OptionalLong.empty();
        }
    }

    @Override
    public Optional<LastReceipt> readLastReceipt(FiscalDeviceInfo device) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            String number = lastReceiptNumber(t);
            return number == null ? Optional.empty() : Optional.of(new LastReceipt(number, null));
        } catch (IOException | RuntimeException unanswered) {
            return Optional.empty();
        }
    }

    /**
     * The last fiscal receipt's number (command 113) without leading zeros,
     * or null if the device did not answer with one.
     */
    private String lastReceiptNumber(FiscalTransport t) {
        try {
            return receiptNumberFrom(exchange(t, CMD_READ_RECEIPT_NUMBER, ""));
        } catch (IOException | RuntimeException unanswered) {
            return null;
        }
    }

    /**
     * A single trailing ';' is dropped, then 1-9 digits are required and leading zeros removed:
     * "0001234;" gives "1234". An all-zero number gives null, as does any other text.
     */
    static String receiptNumberFrom(String raw) {
        String text = raw == null ? "" : raw.strip();
        if (text.endsWith(String.valueOf(SEP))) {
            text = text.substring(0, text.length() - 1).strip();
        }
        if (!text.matches("\\d{1,9}")) {
            return null;
        }
        String bare = text.replaceFirst("^0+", "");
        return bare.isEmpty() ? null : bare;
    }

    /**
     * {serialNumber, fiscalMemoryNumber} from cmd 96 — "{fdNum};{fmNum};...".
     * An empty field or a failed exchange yields null.
     */
    private String[] readFdNumbers(FiscalTransport t) {
        // A missing answer, a refusal or an empty field becomes null; this never throws, so probe
        // still returns the version fields.
        try {
            String fd = exchange(t, CMD_READ_FD_NUMBERS, "");
            if (fd == null || fd.isBlank()) {
                return new String[]{null, null};
            }
            String[] parts = fd.split(";");
            String serial = parts[0].trim();
            String fm = parts.length > 1 ? parts[1].trim() : "";
            return new String[]{serial.isEmpty() ? null : serial, fm.isEmpty() ? null : fm};
        } catch (IOException | RuntimeException unanswered) {
            return new String[]{null, null};
        }
    }

    /** "{operator};{pass};0;0;1;{receiver};{name};{vatNumber};{idNumber};{address};{idType}". */
    private String invoiceOpenData(FiscalReceipt.Buyer buyer) {
        // Buyer fields are cut to 26, 16, 13, 13 and 30 characters in this order.
        return settings.operatorCode() + ";" + settings.operatorPassword() + ';' + "0" + ';' + "0"
                + ';' + "1" + ';'
                + DatecsDriver.cut(buyer.receiver(), 26) + ';' + DatecsDriver.cut(buyer.name(), 16)
                + ';' + DatecsDriver.cut(buyer.vatNumber(), 13) + ';'
                + DatecsDriver.cut(buyer.idNumber(), 13) + ';'
                + DatecsDriver.cut(buyer.address(), 30) + ';' + buyer.idType();
    }

    private void sellLine(FiscalTransport t, FiscalReceipt.Line line) throws IOException {
        // "<name>;<VAT class>;<price>*<quantity>"
        String names = lineName(line);
        String data = names + ';' + vatClass(line.vatGroup()) + ';'
                + DatecsDriver.money(line.unitPrice()) + '*' + DatecsDriver.quantity(line.quantity());
        if (exchange(t, CMD_SELL, data) == null) {
            throw new IOException("Ред \"" + names
                    + "\" беше отхвърлен: " + describeLastError());
        }
    }

    static String lineName(FiscalReceipt.Line line) {
        // The line name is fitted to 36 characters.
        return ReceiptLineNames.fit(line.name(), 36);
    }

    /** One free-text line on the open receipt (CMD 0x37). */
    private void freeText(FiscalTransport t, String text) throws IOException {
        // The answer is ignored, so a refused free-text line does not stop the receipt.
        exchange(t, CMD_FREE_TEXT, text);
    }

    /**
     * Prints the shop's footer lines. Returns false only when the very first
     * line was refused; a later refusal does not count.
     */
    private boolean endText(FiscalTransport t, List<String> wrappedLines) throws IOException {
        // Only a null for the first line ends the loop early; later lines are still sent after a
        // refusal, and their outcome is ignored.
        for (int i = 0; i < wrappedLines.size(); ++i) {
            if (exchange(t, CMD_FREE_TEXT, wrappedLines.get(i)) == null && i == 0) {
                return false;
            }
        }
        return true;
    }

    /** The key under which a device's footer order is remembered. */
    private static String deviceKey(FiscalDeviceInfo device) {
        // The footer order is remembered per connection kind and port, for as long as this driver
        // instance lives.
        return device.kind() + ":" + device.port();
    }

    /** An M23 model carries 2 logos of 384 x 80 dots, black and white; others none. */
    @Override
    public ReceiptFeatures receiptFeatures(FiscalDeviceInfo device) {
        // The model is matched case-insensitively on "M23"; an unknown model gets no logos.
        boolean m23 = device != null && device.model() != null
                && device.model().toUpperCase().contains("M23");
        return new ReceiptFeatures(END_TEXT_WIDTH, true,
                List.of(1, 2, 3, 4), List.of(5, 6, 7), STORED_LINE_WIDTH, true, STORED_LINE_WIDTH, true, true,
                m23 ? 2 : 0,
                m23 ? "384 x 80 точки, черно-бяло" : "");
    }

    @Override
    public FiscalResult readStoredLine(FiscalDeviceInfo device, int line) {
        char n = storedLineNumber(line);
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            String reply = exchange(t, CMD_READ_LINE, String.valueOf(n));
            if (reply == null) {
                return FiscalResult.error("Апаратът не върна "
                        + (line == 0 ? "рекламния ред" : "ред " + line) + ": " + describeLastError());
            }
            String text = reply;
            // The device may echo the line number, with or without ';', before the text; only that
            // leading echo is removed.
            if (!text.isEmpty() && text.charAt(0) == n) { // "<N>;<Text>" - the number comes back
                text = text.substring(1);
                if (!text.isEmpty() && text.charAt(0) == SEP) {
                    text = text.substring(1);
                }
            }
            return FiscalResult.ok("", text.strip());
        } catch (IOException | RuntimeException e) {
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    /** Sends "<n>;<text>" with the text as {@link #storedLineAsSent} makes it. */
    @Override
    public FiscalResult programStoredLine(FiscalDeviceInfo device, int line, String text) {
        char n = storedLineNumber(line);
        String payload = storedLineAsSent(text);
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            if (exchange(t, CMD_PROGRAM_LINE, n + String.valueOf(SEP) + payload) == null) {
                String what = line == 0 ? "Рекламният ред" : "Ред " + line;
                // A refusal wrote nothing; anything else is left unconfirmed.
                return lastRefused
                        ? FiscalResult.nothingIssued(what + " не беше записан: " + describeLastError())
                        : FiscalResult.error(what + " не е потвърден от апарата: " + describeLastError());
            }
            return FiscalResult.ok(line == 0 ? "Рекламният ред е записан." : "Ред " + line + " е записан.");
        } catch (IOException | RuntimeException e) {
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    @Override
    public String storedLineAsSent(String text) {
        String s = (text == null ? "" : text).replace(';', ',').replace('\r', ' ').replace('\n', ' ').strip();
        s = new String(s.getBytes(CP1251), CP1251); // characters outside CP1251 become what the device receives
        return s.length() > STORED_LINE_WIDTH ? s.substring(0, STORED_LINE_WIDTH).strip() : s;
    }

    /** Header lines 1-7 are sent as '1'-'7', the advertising line 0 as '8'. */
    private static char storedLineNumber(int line) {
        if (line == 0) {
            return '8'; // the advertising line
        }
        if (line < 1 || line > 7) {
            throw new IllegalArgumentException("Tremol has header lines 1-7, not " + line);
        }
        return (char) ('0' + line);
    }

    /**
     * Turns logo printing on or off: the 10-field parameter block is read
     * (cmd 101), field 1 changed and the block written back whole (cmd 69).
     */
    @Override
    public FiscalResult setLogoPrinting(FiscalDeviceInfo device, boolean on) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            String params = exchange(t, CMD_READ_PARAMETERS, "");
            if (params == null) {
                return FiscalResult.error("Апаратът не върна настройките си: " + describeLastError());
            }
            // The limit of -1 keeps trailing empty fields, so the count check and the rejoin see
            // every field. Anything other than exactly ten fields changes nothing on the device.
            String[] f = params.split(String.valueOf(SEP), -1);
            if (f.length != 10) {
                return FiscalResult.error("Апаратът върна непознати настройки (" + f.length
                        + " полета вместо 10) - нищо не е променено.");
            }
            f[1] = on ? "1" : "0";
            if (exchange(t, CMD_PROGRAM_PARAMETERS, String.join(String.valueOf(SEP), f)) == null) {
                return FiscalResult.error("Апаратът не прие промяната: " + describeLastError());
            }
            return FiscalResult.ok(on
                    ? "Логото е включено - печата се над бона."
                    : "Логото е изключено.");
        } catch (IOException | RuntimeException e) {
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    /**
     * The pay-type indexes, asked only when the receipt is not paid entirely
     * in cash; null for a cash-only receipt.
     */
    private String[] paymentIndexes(FiscalTransport t, FiscalReceipt receipt) throws IOException {
        if (receipt.payments().stream()
                .allMatch(p -> p.type() == FiscalReceipt.PaymentType.CASH)) {
            return null;
        }
        return paymentIndexesFrom(exchange(t, CMD_READ_PAYMENTS, ""));
    }

    /**
     * {cash, card, voucher} indexes from the pay-type table: an answer of 13 or
     * more fields uses the fixed "7" and "3"; an answer of 10 or 11 fields is
     * searched in its last four fields for the first code 7 (card) and 3
     * (voucher). Any other answer gives null.
     */
    static String[] paymentIndexesFrom(String raw) {
        if (raw == null) {
            return null;
        }
        String[] f = raw.split(String.valueOf(SEP), -1);
        if (f.length >= 13) {
            // Index 0 is cash in every array returned here.
            return new String[]{"0", "7", "3"};
        }
        if (f.length != 10 && f.length != 11) {
            return null;
        }
        String card = null;
        String voucher = null;
        int offset = f.length - 5; // the 4 type fields follow this index
        for (int i = 1; i <= 4; i++) {
            String slotId = f[offset + i].strip();
            if ("7".equals(slotId) && card == null) {
                card = String.valueOf(i);
            } else if ("3".equals(slotId) && voucher == null) {
                voucher = String.valueOf(i);
            }
        }
        return new String[]{"0", card, voucher};
    }

    /**
     * The device takes the Cyrillic VAT letters А-З; a Latin letter A-H is
     * mapped to its Cyrillic counterpart, anything else passes unchanged.
     */
    private static char vatClass(char group) {
        return switch (Character.toUpperCase(group)) {
            case 'A' -> '\u0410';
            case 'B' -> '\u0411';
            case 'C' -> '\u0412';
            case 'D' -> '\u0413';
            case 'E' -> '\u0414';
            case 'F' -> '\u0415';
            case 'G' -> '\u0416';
            case 'H' -> '\u0417';
            default -> group;
        };
    }

    /** "0" cash, "{n}" card, "{n}" voucher by the answered type table. */
    private static String paymentType(FiscalReceipt.PaymentType type, String[] indexes) {
        return switch (type) {
            case CASH -> "0";
            case CARD -> indexes == null ? null : indexes[1];
            case VOUCHER -> indexes == null ? null : indexes[2];
        };
    }

    @Override
    public FiscalResult printXReport(FiscalDeviceInfo device) {
        return dailyReport(device, 'X', "X отчетът е отпечатан.");
    }

    @Override
    public FiscalResult printZReport(FiscalDeviceInfo device) {
        return dailyReport(device, 'Z', "Z отчетът е отпечатан, фискалният ден е затворен.");
    }

    /** Service cash in/out (cmd 3B): a negative amount takes cash out. */
    @Override
    public FiscalResult printServiceCash(FiscalDeviceInfo device, java.math.BigDecimal amount) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            String data = settings.operatorCode() + ";" + settings.operatorPassword()
                    + ';' + "0" + ';' + DatecsDriver.money(amount);
            return exchange(t, CMD_SERVICE_CASH, data) == null
                    ? FiscalResult.error("Устройството отказа служебната сума: " + describeLastError())
                    : FiscalResult.ok((amount.signum() < 0 ? "Служебно изведени " : "Служебно въведени ")
                            + DatecsDriver.money(amount.abs()) + " € в касовия апарат.");
        } catch (IOException | RuntimeException e) {
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    /**
     * ReadRegisters (cmd 6E) for register 0, answered as "0;{cash};...";
     * the second field is the cash on hand.
     */
    @Override
    public FiscalResult readCashOnHand(FiscalDeviceInfo device) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            String reply = exchange(t, CMD_READ_REGISTERS, "0");
            if (reply == null) {
                return FiscalResult.error("Апаратът не каза наличността в касата: " + describeLastError());
            }
            String[] f = reply.split(String.valueOf(SEP), -1);
            // The answer must have at least three fields and start with register "0" before field
            // 1 is read as the cash on hand.
            if (f.length < 3 || !f[0].strip().equals("0")) {
                return FiscalResult.error("Апаратът не каза наличността в касата (отговор „"
                        + DatecsDriver.cut(reply, 40) + "“).");
            }
            return DeviceCash.result(f[1]);
        } catch (IOException | RuntimeException e) {
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    /**
     * Fiscal-memory report by date, detailed (cmd 7A) or brief (cmd 7B). The
     * answer is awaited for up to ten minutes, with one resend after a NACK.
     */
    @Override
    public FiscalResult printPeriodReport(FiscalDeviceInfo device, java.time.LocalDate from,
            java.time.LocalDate to, boolean detailed) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            byte[] frame = buildFrame(
                    detailed ? CMD_FM_REPORT_DETAILED : CMD_FM_REPORT_BRIEF, periodData(from, to));
            t.write(frame);
            // Bypasses exchange to wait far longer; BUSY bytes are handed to LongAnswer.await
            // while the report prints. Only one resend is made after a NACK, and the refusal state
            // comes from parseResponse alone.
            byte[] reply = LongAnswer.await(t, ETX, BUSY, LongAnswer.PERIOD_REPORT_MILLIS);
            if (reply.length > 0 && reply[0] == NACK) { // one resend, like exchange
                t.write(frame);
                reply = LongAnswer.await(t, ETX, BUSY, LongAnswer.PERIOD_REPORT_MILLIS);
            }
            if (reply.length == 0) {
                return FiscalResult.error("Устройството не отговори на отчета по дати.");
            }
            return parseResponse(reply) == null
                    ? FiscalResult.error("Устройството отказа отчета по дати: " + describeLastError())
                    : FiscalResult.ok("Отчетът на фискалната памет е отпечатан.");
        } catch (IOException | RuntimeException e) {
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    /** "ddMMyy;ddMMyy". */
    static String periodData(java.time.LocalDate from, java.time.LocalDate to) {
        java.time.format.DateTimeFormatter fmt =
                java.time.format.DateTimeFormatter.ofPattern("ddMMyy");
        return from.format(fmt) + ';' + to.format(fmt);
    }

    /**
     * X/Z as PrintDailyReport (cmd 7C) with the report letter as data. The
     * answer is awaited for up to five minutes, with one resend after a NACK.
     */
    private FiscalResult dailyReport(FiscalDeviceInfo device, char type, String okMessage) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            byte[] frame = buildFrame(CMD_DAILY_REPORT, String.valueOf(type));
            t.write(frame);
            // Up to five minutes. An empty answer after Z may still mean the report printed, which
            // is why the Z message asks for a check before retrying.
            byte[] reply = LongAnswer.await(t, ETX, BUSY, LongAnswer.DAILY_REPORT_MILLIS);
            if (reply.length > 0 && reply[0] == NACK) { // one resend, like exchange
                t.write(frame);
                reply = LongAnswer.await(t, ETX, BUSY, LongAnswer.DAILY_REPORT_MILLIS);
            }
            if (reply.length == 0) {
                return FiscalResult.error("Устройството не отговори на отчета."
                        + (type == 'Z' ? " Провери на апарата дали Z е отпечатан, преди да го пускаш пак." : ""));
            }
            return parseResponse(reply) == null
                    ? FiscalResult.error("Устройството отказа отчета: " + describeLastError())
                    : FiscalResult.ok(okMessage);
        } catch (IOException | RuntimeException e) {
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    /** Prints a non-fiscal test slip: CMD 2E, free text lines, CMD 2F to close. */
    @Override
    public FiscalResult printTestSlip(FiscalDeviceInfo device, String text) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            String open = settings.operatorCode() + ";" + settings.operatorPassword();
            if (exchange(t, CMD_OPEN_NON_FISCAL, open) == null) {
                return FiscalResult.error("Устройството не отвори служебен бон: " + describeLastError());
            }
            // Text lines and closing are sent without checking the answers; only the open is
            // checked.
            for (String line : text.split("\n")) {
                exchange(t, CMD_FREE_TEXT, line);
            }
            exchange(t, CMD_CLOSE_NON_FISCAL, "");
            return FiscalResult.ok("Тестовият (служебен) бон е отпечатан.");
        } catch (IOException | RuntimeException e) {
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    /** The device clock (cmd 68), or empty when it cannot be read. */
    @Override
    public Optional<java.time.LocalDateTime> readClock(FiscalDeviceInfo device) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            return clockFrom(exchange(t, CMD_READ_DATE_TIME, ""));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Tries each date-time format the device may answer with. */
    static Optional<java.time.LocalDateTime> clockFrom(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        String s = raw.strip();
        for (String pattern : List.of("dd-MM-yyyy HH:mm", "dd-MM-yyyy HH:mm:ss",
                "dd-MM-yy HH:mm", "dd-MM-yy HH:mm:ss")) {
            try {
                return Optional.of(java.time.LocalDateTime.parse(s,
                        DateTimeFormatter.ofPattern(pattern)));
            } catch (java.time.format.DateTimeParseException ignored) {
                // the next mask may fit
            }
        }
        return Optional.empty();
    }

    /**
     * Whether the device reports the NAP block, from the status answer
     * (cmd 20): byte 6 bit 5 or byte 5 bit 1. Empty when unknown.
     */
    @Override
    public Optional<Boolean> napBlocked(FiscalDeviceInfo device) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            return napBlockedFrom(exchange(t, CMD_STATUS, ""));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Empty unless at least seven status bytes arrive, each with its high bit set. */
    static Optional<Boolean> napBlockedFrom(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        byte[] status = raw.getBytes(CP1251);
        if (status.length < 7) {
            return Optional.empty();
        }
        for (int i = 0; i < 7; i++) {
            if ((status[i] & 0x80) == 0) {
                return Optional.empty();
            }
        }
        // The block is reported when bit 5 (0x20) of byte 6 or bit 1 (0x02) of byte 5 is set.
        return Optional.of((status[6] & 0x20) != 0 || (status[5] & 0x02) != 0);
    }

    @Override
    public FiscalResult status(FiscalDeviceInfo device) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            String reply = exchange(t, CMD_VERSION, "");
            if (reply == null) {
                return FiscalResult.error("Устройството не отговаря: " + describeLastError());
            }
            return FiscalResult.ok(reply.trim());
        } catch (IOException | RuntimeException e) {
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    /** CMD 0x2A: opens the cash drawer. */
    @Override
    public FiscalResult openDrawer(FiscalDeviceInfo device) {
        return simpleCommand(device, CMD_OPEN_DRAWER, "Чекмеджето е отворено.",
                "Устройството отказа да отвори чекмеджето");
    }

    /** CMD 0x3A: prints a duplicate of the last receipt. */
    @Override
    public FiscalResult printDuplicate(FiscalDeviceInfo device) {
        return simpleCommand(device, CMD_PRINT_DUPLICATE, "Дубликатът е отпечатан.",
                "Устройството отказа дубликата - провери дали в самото устройство е разрешен "
                        + "печат на дубликати");
    }

    private FiscalResult simpleCommand(FiscalDeviceInfo device, byte cmd, String ok, String failPrefix) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            if (exchange(t, cmd, "") == null) {
                return FiscalResult.error(failPrefix + ": " + describeLastError());
            }
            return FiscalResult.ok(ok);
        } catch (IOException | RuntimeException e) {
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    /**
     * Both rows of the customer display in one command (CMD 0x27), each row
     * fitted by {@link FiscalDriver#fitDisplayLine}. Two nulls clear the
     * display (CMD 0x24).
     */
    @Override
    public FiscalResult showOnCustomerDisplay(FiscalDeviceInfo device, String upperLine, String lowerLine) {
        try (FiscalTransport t = openFor(device)) {
            t.discardInput();
            if (upperLine == null && lowerLine == null) {
                return exchange(t, CMD_CLEAR_DISPLAY, "") == null
                        ? FiscalResult.error("Устройството отказа изчистването на дисплея: "
                                + describeLastError())
                        : FiscalResult.ok("Дисплеят е изчистен.");
            }
            // Both fitted rows are sent as one data string with no separator.
            String data = FiscalDriver.fitDisplayLine(upperLine) + FiscalDriver.fitDisplayLine(lowerLine);
            return exchange(t, CMD_DISPLAY_BOTH_LINES, data) == null
                    ? FiscalResult.error("Устройството отказа дисплея: " + describeLastError())
                    : FiscalResult.ok("Дисплеят е обновен.");
        } catch (IOException | RuntimeException e) {
            return FiscalResult.error("Няма връзка с фискалното устройство: " + e.getMessage());
        }
    }

    /** Opens the device's transport with a timeout of 3000. */
    private FiscalTransport openFor(FiscalDeviceInfo device) throws IOException {
        return FiscalTransport.open(device, 3000);
    }

    /**
     * One command/response exchange: a NACK is answered by resending the same
     * frame, for up to three reads; no answer at all gives null.
     */
    private String exchange(FiscalTransport t, byte cmd, String data) throws IOException {
        byte[] frame = buildFrame(cmd, data);
        lastRefused = false;
        lastCommandError = '0';
        t.write(frame);
        FiscalTrace.frame(frame);
        for (int attempt = 0; attempt < 3; ++attempt) {
            byte[] reply = t.readUntil(ETX, 512);
            FiscalTrace.response(reply);
            // Every raw answer, including an empty one or a NACK, goes to both logs before it is
            // interpreted.
            FiscalErrorLog.get().record(frame, reply);
            FiscalRefusedSales.get().record(frame, reply);
            if (reply.length == 0) {
                lastError = "устройството не отговори";
                return null;
            }
            if (reply[0] == NACK) {
                lastError = "устройството отхвърли пакета (NACK)";
                if (attempt == 2) {
                    break;
                }
                t.write(frame); // retransmission: same message number
                FiscalTrace.frame(frame);
                continue;
            }
            return parseResponse(reply);
        }
        return null;
    }

    /**
     * Frames one command as STX LEN SEQ CMD DATA CS1 CS2 ETX, so the array is seven bytes longer
     * than the CP1251 data. Each call takes a new message number, which is why a resend must reuse
     * the built array rather than call this again. Example: PrintDailyReport with data "X" (0x58)
     * and message number 0x21 gives LEN 36 (0x24); the XOR of 0x24, 0x21, 0x7C and 0x58 is 0x21,
     * sent as '2' '1', and the frame is eight bytes.
     */
    private byte[] buildFrame(byte cmd, String data) {
        byte[] dataBytes = data.getBytes(CP1251);
        // LEN counts the data bytes plus 35, so an empty command carries LEN 35 (0x23).
        int len = 35 + dataBytes.length;
        byte[] frame = new byte[dataBytes.length + 7];
        int pos = 0;
        frame[pos++] = STX;
        frame[pos++] = (byte) len;
        frame[pos++] = (byte) nextMessageNumber();
        frame[pos++] = cmd;
        System.arraycopy(dataBytes, 0, frame, pos, dataBytes.length);
        pos += dataBytes.length;
        // The XOR covers LEN through the last data byte; pos - 1 is that byte, or CMD when there
        // is no data. STX is not included.
        int xor = checksum(frame, 1, pos - 1);
        // Each checksum nibble is sent as '0' plus its value.
        frame[pos++] = (byte) (0x30 + ((xor >> 4) & 0x0F));
        frame[pos++] = (byte) (0x30 + (xor & 0x0F));
        frame[pos] = ETX;
        return frame;
    }

    private static int checksum(byte[] buf, int from, int to) {
        int xor = 0;
        for (int i = from; i <= to; ++i) {
            xor ^= buf[i] & 0xFF;
        }
        return xor;
    }

    /** Numbers are minted 0x20-0x9F; retransmissions reuse the old one. */
    private int nextMessageNumber() {
        if (++messageNumber > 0x9F) {
            messageNumber = 0x20;
        }
        return messageNumber;
    }

    /**
     * Answers are told apart by their first byte. An ACK carries the printer status at byte 2 and
     * the command error at byte 3; only '0' in both gives the empty string, which callers treat as
     * success because it is not null. Anything else sets lastRefused, which marks a definite
     * refusal as opposed to a missing answer.
     */
    private String parseResponse(byte[] reply) {
        if (reply[0] == ACK) {
            // device status at byte 2, command error at byte 3
            if (reply.length < 7) {
                lastError = "непълен ACK от устройството";
                return null;
            }
            char fp = (char) (reply[2] & 0xFF);
            char cmdErr = (char) (reply[3] & 0xFF);
            if (fp == '0' && cmdErr == '0') {
                lastError = null;
                return "";
            }
            lastRefused = true;
            lastCommandError = cmdErr;
            lastError = describeStatus(fp, cmdErr);
            return null;
        }
        if (reply[0] == STX) {
            // the data runs from byte 4 up to the two checksum bytes and ETX
            if (reply.length < 8) {
                lastError = "непълен отговор от устройството";
                return null;
            }
            // Drops CS1, CS2 and ETX; the data starts after STX, LEN, SEQ and CMD, so an
            // eight-byte reply gives one character.
            int dataEnd = reply.length - 3;
            lastError = null;
            return new String(reply, 4, dataEnd - 4, CP1251);
        }
        lastError = "непознат отговор от устройството";
        return null;
    }

    /** Readable text for the device error and command error codes. */
    private static String describeStatus(char fp, char cmdErr) {
        String fpText = switch (fp) {
            case '0' -> null;
            case 'a' -> "липсва външен дисплей";
            case '1' -> "няма хартия или повреда в принтера";
            case '2' -> "препълнени регистри";
            case '3' -> "грешен час/дата";
            case '4' -> "има отворен фискален бон";
            case '5' -> "остатък за плащане";
            case '6' -> "има отворен нефискален бон";
            case '7' -> "регистрирано плащане, но бонът не е затворен";
            case '8' -> "повреда във фискалната памет";
            case '9' -> "грешна парола";
            case 'b' -> "блокировка 24 часа - неотпечатан Z отчет";
            case 'c' -> "прегрята печатаща глава";
            case 'd' -> "прекъснато захранване по време на бон";
            case 'e' -> "препълнена електронна лента";
            case 'f' -> "недостатъчни условия";
            default -> "код " + fp;
        };
        String cmdText = switch (cmdErr) {
            case '0' -> null;
            case '1' -> "невалидна команда";
            case '2' -> "непозволена команда";
            case '3' -> "дневният Z отчет не е нулиран";
            case '4' -> "синтактична грешка";
            case '5' -> "препълване на входните регистри";
            case '6' -> "нулеви входни регистри";
            case '7' -> "няма такава операция за корекция";
            case '8' -> "недостатъчна наличност в касата";
            default -> "код " + cmdErr;
        };
        if (fpText != null && cmdText != null) {
            return fpText + "; " + cmdText;
        }
        return fpText != null ? fpText : cmdText;
    }

    /**
     * A null lastError here means the last step set no text, which is shown as no answer.
     */
    private String describeLastError() {
        return lastError == null ? "устройството не отговаря" : lastError;
    }
}
