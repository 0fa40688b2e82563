/*
 * Adapts the classic Datecs dialect to Daisy devices by overriding command codes, payload layouts
 * and status decoding. A receipt opens only with a UNP, so lastUnpFloor uses command 119 to walk
 * back from the latest document, falling back to the inherited walk when the device refuses.
 * findExternalTalon scans payment slots for the external-talon flag, and errorNumberText turns
 * status byte 3 into text from ERRORS.
 */
package bg.market.desktop.fiscal;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.OptionalLong;

/** Daisy върху класическия Datecs протокол. */
final class DaisyDialect extends DatecsClassicDialect {

    static final int CMD_CANCEL = 130;

    /** Команда 119: данни за документ. */
    static final int CMD_DOCUMENT_INFO = 0x77;

    /**
     * Upper bound on the back offset; offset 0 is the latest document, so at most 21 documents are
     * read.
     */
    private static final int DOCUMENTS_BACK = 20;

    /** Най-много време за обхождане назад по документите. */
    private static final long WALK_BACK_NANOS = 6_000_000_000L;

    @Override String manufacturer() { return "Daisy"; }

    @Override
    boolean cashReadMayPulseDrawer() {
        return false;
    }

    /** Начало на бон (команда 48); без УНП Daisy не отваря бон. */
    @Override
    DatecsDialect.Command openReceipt(FiscalReceipt receipt,
                                      DatecsDialect.Operator operator, String unp)
            throws DatecsRefusal {
        // The refusal comes before anything is sent, and unpOptional returning false states the
        // same rule.
        if (unp == null) {
            throw new DatecsRefusal("Daisy не отваря бон без уникален номер на продажбата (УНП), а касата не го подаде.");
        }
        // Payload is code, password and UNP separated by commas, with the operator values cleaned;
        // an invoice appends a tab and I.
        return new DatecsDialect.Command(CMD_OPEN_RECEIPT,
                clean(operator.code(), true) + "," + clean(operator.password(), true)
                        + "," + unp + (receipt.isInvoice() ? "\tI" : ""));
    }

    @Override
    boolean unpOptional() {
        return false;
    }

    @Override
    OptionalLong lastUnpFloor(DatecsLink link) throws IOException {
        // Чете последния документ с команда 119 и върви назад до бон с УНП;
        // ако командата е отказана, се ползва общото обхождане.
        DatecsAnswer last;
        try {
            // An empty parameter asks for the latest document; a DatecsRefusal means the command
            // is unsupported, while other IOExceptions still propagate.
            last = send(link, CMD_DOCUMENT_INFO, "", "данните за последния документ");
        } catch (DatecsRefusal noCommand) {
            return lastDocumentFloor(link);
        }
        String[] fields = documentFields(last);
        // The number is the digits of the first field; no fields gives -1, which skips the loop
        // and yields 0.
        long number = fields.length == 0 ? -1 : digits(fields[0]);
        long deadline = System.nanoTime() + WALK_BACK_NANOS;
        // Example: latest document 105 reads 105, then 104 down to 85, stopping early once number
        // minus back reaches 0 or six seconds pass.
        for (int back = 0; back <= DOCUMENTS_BACK && number - back > 0
                && System.nanoTime() < deadline; back++) {
            // Offset 0 reuses the answer already read, so the latest document is not requested
            // twice.
            String[] document = back == 0 ? fields : documentFields(send(link,
                    CMD_DOCUMENT_INFO, String.valueOf(number - back),
                    "данните за документ"));
            // The first document whose field 3 is exactly 0 and whose field 6 is not blank wins;
            // field 6 goes to unpSequence.
            if (document.length > 6 && document[3].trim().equals("0") && !document[6].isBlank()) {
                return unpSequence(document[6]);
            }
        }
        // With no match, a positive latest document number becomes the floor, otherwise 0.
        return number > 0
                ? OptionalLong.of(number)
                : OptionalLong.of(0);
    }

    /**
     * Data must start with P; anything else, null included, gives no fields. One comma or tab
     * after P is dropped and the rest split on tabs keeping trailing empties, so P\t12\t\t gives
     * 12, empty, empty.
     */
    private static String[] documentFields(DatecsAnswer answer) {
        String data = answer.data() == null ? "" : answer.data();
        if (!data.startsWith("P")) {
            return new String[0];
        }
        String rest = data.substring(1);
        if (rest.startsWith(",") || rest.startsWith("\t")) {
            rest = rest.substring(1);
        }
        return rest.split("\t", -1);
    }

    private static long digits(String text) {
        // Drops every non-digit, so 00123 becomes 123; null or digit-free text gives -1.
        String only = text == null ? "" : text.replaceAll("\\D", "");
        return only.isEmpty() ? -1 : Long.parseLong(only);
    }

    @Override
    String subtotalDiscount(BigDecimal amount) {
        // Builds the discount as the fixed prefix 10$- followed by the money-formatted amount.
        return "10$-" + money(amount);
    }

    @Override
    String fixedMode(FiscalReceipt.PaymentType type) {
        // Cash maps to P and every other payment type to C.
        return type == FiscalReceipt.PaymentType.CASH ? "P" : "C";
    }

    /** Кодове на плащанията по номер. */
    private static final String[] PAYMENT_CODE = {"P", "N", "C", "D", "B"};

    /** Връща кода на първото плащане с признак 3 „по външни талони“. */
    @Override
    String findExternalTalon(DatecsLink link) throws IOException {
        StringBuilder names = new StringBuilder();
        // Starts at 1, so slot 0 (P) is never queried; slots 1 to 4 are read with R1 to R4.
        for (int number = 1; number < PAYMENT_CODE.length; number++) {
            DatecsAnswer answer = send(link, CMD_DAISY_PAYMENTS,
                    "R" + number, "плащанията");
            String[] parts = (answer.data() == null ? "" : answer.data())
                    .split("\t", -1);
            // A first field like 2,Card yields the text after the first comma; without a comma the
            // whole field is the name, used only in the error message.
            String name = parts[0].contains(",")
                    ? parts[0].substring(parts[0].indexOf(',') + 1) : parts[0];
            // The flag is the third field; if R2 reports 3 there, N is returned and later slots
            // are not queried.
            if (parts.length >= 3 && parts[2].trim().equals("3")) {
                return PAYMENT_CODE[number];
            }
            // Collects 1 „A“, 2 „B“ and so on, so the failure names every slot checked.
            names.append(number == 1 ? "" : ", ").append(number)
                    .append(" „").append(name.trim()).append('“');
        }
        // Reached only when none of the four slots has flag 3; noExternalTalon builds the
        // exception and it is thrown here.
        throw noExternalTalon("плащания " + names
                + " - нито едно не е с признак 3 „по външни талони“");
    }

    /** Данни за купувач: 6 полета, разделени с {@code \t}. */
    @Override
    String buyer(FiscalReceipt.Buyer buyer, String operatorName) {
        // Fields go ID number, VAT number, operator name, receiver, buyer name, address; the first
        // two are cut to 14 characters and the rest to 36.
        return cut(clean(buyer.idNumber(), false), 14) + '\t'
                + cut(clean(buyer.vatNumber(), false), 14) + '\t'
                + cut(clean(operatorName, false), 36) + '\t'
                + cut(clean(buyer.receiver(), false), 36) + '\t'
                + cut(clean(buyer.name(), false), 36) + '\t'
                + cut(clean(buyer.address(), false), 36);
    }

    @Override
    int cancelCommand() {
        // Daisy reports 130 as its cancel command code.
        return CMD_CANCEL;
    }

    @Override
    boolean coverOpenBit() {
        return false;
    }

    /** Номерът на грешката е в младшите 7 бита на статусен байт 3. */
    @Override
    String errorNumberText(DatecsAnswer answer) {
        // Masking with 0x7F drops the top bit; byte 0x9E gives 30 and the text Пълна фискална
        // памет (грешка 30). Zero means no error and returns null.
        int number = answer.statusByte(3) & 0x7F;
        if (number == 0) {
            return null;
        }
        String text = ERRORS.get(number);
        // Numbers absent from ERRORS, such as 2, give only грешка 2.
        return text == null ? "грешка " + number : text + " (грешка " + number + ")";
    }

    /** Текстове на грешките по номер от статусен байт 3. */
    private static final Map<Integer, String> ERRORS = Map.ofEntries(
            Map.entry(1, "Недостатъчна наличност / Препълване"),
            Map.entry(3, "Препълнен бон"),
            Map.entry(4, "Препълнен брой плащания"),
            Map.entry(5, "Нулева сума"),
            Map.entry(6, "Започнато плащане"),
            Map.entry(7, "Забранена операция"),
            Map.entry(8, "Забранена данъчна група"),
            Map.entry(9, "Грешен диапазон - няма въведен диапазон за номерата на фактурите"),
            Map.entry(10, "Некоректна дата"),
            Map.entry(11, "Много точки"),
            Map.entry(12, "Грешка - повече от един знак + или -"),
            Map.entry(13, "Грешка - знакът + или - не е на първа позиция"),
            Map.entry(14, "Грешен символ"),
            Map.entry(15, "Много десетични знаци"),
            Map.entry(16, "Много знаци"),
            Map.entry(17, "Слаба батерия"),
            Map.entry(19, "Отворен бон"),
            Map.entry(20, "Грешен клавиш"),
            Map.entry(21, "Грешна стойност"),
            Map.entry(22, "Забранена операция"),
            Map.entry(23, "Забранен войд"),
            Map.entry(24, "Грешна операция"),
            Map.entry(25, "Грешна операция - плащане без продажби"),
            Map.entry(26, "Няма запас"),
            Map.entry(27, "Грешен отговор от везна"),
            Map.entry(28, "Няма наличност"),
            Map.entry(30, "Пълна фискална памет"),
            Map.entry(37, "Грешка терминал"),
            Map.entry(38, "Грешка терминал"),
            Map.entry(41, "Грешен баркод"),
            Map.entry(42, "Нулев баркод"),
            Map.entry(43, "Забранен баркод"),
            Map.entry(44, "Ненамерен баркод"),
            Map.entry(45, "Дублиран баркод"),
            Map.entry(48, "Възможен отрицателен оборот"),
            Map.entry(49, "Недостатъчно място"),
            Map.entry(61, "Повреден КЛЕН"),
            Map.entry(66, "Грешна парола"),
            Map.entry(67, "Свери часовник"),
            Map.entry(70, "Няма фискална памет"),
            Map.entry(71, "Подмяна на ФП"),
            Map.entry(72, "Грешен запис във ФП"),
            Map.entry(76, "Информация от НАП"),
            Map.entry(78, "Промяна от НАП"),
            Map.entry(81, "Препълване на дневния отчет"),
            Map.entry(82, "Препълване 24h - повече от 24 часа без дневен отчет"),
            Map.entry(83, "Препълване на отчета по оператори"),
            Map.entry(84, "Препълване на отчета по артикули"),
            Map.entry(85, "Препълване на периодичния отчет"),
            Map.entry(90, "Периодичен отчет"),
            Map.entry(91, "Дневен отчет"),
            Map.entry(92, "Отчет по оператори"),
            Map.entry(93, "Отчет по артикули"),
            Map.entry(94, "Отчет по маршрути"),
            Map.entry(97, "Забранена промяна"),
            Map.entry(98, "Неизпратен фискален бон"),
            Map.entry(102, "Няма модем"),
            Map.entry(107, "Заключена SIM карта"),
            Map.entry(108, "Грешна парола"),
            Map.entry(110, "Нова SIM карта"),
            Map.entry(111, "Комуникационна грешка с НАП"),
            Map.entry(113, "Отказ от НАП"),
            Map.entry(117, "Грешка на мобилния оператор"),
            Map.entry(118, "Забранена операция"),
            Map.entry(119, "Препълване на оперативната памет"),
            Map.entry(120, "Невъведено поле"),
            Map.entry(124, "Подменен КЛЕН"),
            Map.entry(125, "Няма КЛЕН"),
            Map.entry(126, "Пълен КЛЕН"),
            Map.entry(127, "КЛЕН"));
}
