package bg.market.desktop.fiscal;

import java.io.IOException;
import java.util.Map;
import java.util.OptionalLong;

/// Incotex printers speaking the [DatecsClassicDialect]: a receipt needs a УНП, lines are
/// 34 characters wide, and payment, cancel and error codes are the printer's own.
final class IncotexDialect extends DatecsClassicDialect {

    @Override
    String manufacturer() { return "Incotex"; }

    @Override
    int nameWidth() { return 34; }

    /// Opens the receipt with operator, УНП and register 0, adding `I` for an invoice.
    /// Without a УНП the printer is not asked at all.
    @Override
    Command openReceipt(FiscalReceipt receipt, Operator operator, String unp) throws DatecsRefusal {
        // A null УНП is refused here, before any command is built, so no receipt is left half open
        // on the printer.
        if (unp == null) throw new DatecsRefusal(
            "Incotex не отваря бон без уникален номер на продажбата (УНП), а касата не го подаде.");
        // The operator code is cleaned with the flag set to true, while the buyer fields are
        // cleaned with false. The invoice marker goes after register 0, so a plain receipt ends at
        // ",0".
        return new Command(CMD_OPEN_RECEIPT, clean(operator.code(), true)
            + "," + unp + ",0" + (receipt.isInvoice() ? ",I" : ""));
    }

    /// A sale line is preceded by a line break on this printer.
    @Override
    String saleLine(FiscalReceipt.Line line) { return "\n" + super.saleLine(line); }

    /// Cash is paid as `P`, every other payment type as `C`.
    @Override
    String fixedMode(FiscalReceipt.PaymentType type) {
        // Every non-cash type maps to the same code "C", so the printer cannot tell card, cheque
        // and other non-cash payments apart in this mode.
        return type == FiscalReceipt.PaymentType.CASH ? "P" : "C";
    }

    /**
     * Position i is paid with payment number 10 + i, so C is 10, N is 11, D is 12 and B is 13.
     * Adding a code here also makes findExternalTalon read one more payment name.
     */
    private static final String[] PAYMENT_CODE = { "C", "N", "D", "B" };

    /// Reads the names of payments 10 to 13 and returns the code of the first one that
    /// names an external talon.
    @Override
    String findExternalTalon(DatecsLink link) throws IOException {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < PAYMENT_CODE.length; i++) {
            // The payment number is sent in decimal: for i = 2 this sends "R12".
            DatecsAnswer tally = send(link, CMD_INCOTEX_TEXT_FIELDS, "R" + (0x0A + i), "имената на плащанията");
            // A missing data field is read as an empty name, so that payment is not taken as an
            // external talon.
            String data = tally.data() == null ? "" : tally.data();
            // the answer may start with the payment number
            String name = data.matches("\\d{1,2},.*") ? data.substring(data.indexOf(',') + 1) : data;
            // The first match wins; later payments are not read once one matches.
            if (isExternalTalonName(name)) return PAYMENT_CODE[i];
            // The list collects each code with its trimmed name, such as C „…“, N „…“, so the
            // refusal shows what the printer holds.
            names.append(i == 0 ? "" : ", ").append(PAYMENT_CODE[i])
                .append(" „").append(name.trim()).append('“');
        }
        // Reached only when none of the four payment names is an external talon.
        throw noExternalTalon("плащания " + names);
    }

    /// Tab-separated buyer fields: VAT number, operator, receiver, name, ID number, address.
    @Override
    String buyer(FiscalReceipt.Buyer buyer, String operatorName) {
        // The field order and the tabs are positional. The VAT and ID numbers are cut to 15
        // characters and the text fields to 34, the same as the line width.
        return cut(clean(buyer.vatNumber(), false), 15) + "\t"
            + cut(clean(operatorName, false), 34) + "\t"
            + cut(clean(buyer.receiver(), false), 34) + "\t"
            + cut(clean(buyer.name(), false), 34) + "\t"
            + cut(clean(buyer.idNumber(), false), 15) + "\t"
            + cut(clean(buyer.address(), false), 34);
    }

    @Override
    int textWidth() { return 34; }

    /**
     * Together with openReceipt's refusal, this means a receipt is never issued on this printer
     * without a УНП.
     */
    @Override
    boolean unpOptional() { return false; }

    @Override
    java.util.OptionalLong lastUnpFloor(DatecsLink link) throws IOException {
        return lastDocumentFloor(link);
    }

    @Override
    boolean cashReadMayPulseDrawer() { return false; }

    /// Never sends command 70: each run of it may open the drawer.
    @Override
    String cashOnHand(DatecsLink link) throws DatecsRefusal {
        // This refuses even though cashReadMayPulseDrawer is false, so callers get a refusal
        // instead of a reading.
        throw new DatecsRefusal("Наличността в касата не се чете от Incotex - ръководството му не казва, че команда 70 без сума не печата, а всяко нейно изпълнение отваря чекмеджето; командата не се изпраща.");
    }

    @Override
    int cancelCommand() { return 0x82; }

    @Override
    boolean coverOpenBit() { return false; }

    /// The error number sits in the low seven bits of status byte 3; 0 means no error.
    @Override
    String errorNumberText(DatecsAnswer answer) {
        // The top bit of status byte 3 is masked off and is not part of the number.
        int code = answer.statusByte(3) & 0x7F;
        if (code == 0) return null;
        String named = ERRORS.get(code);
        // Codes missing from ERRORS still come out as "грешка N", so an unlisted error is never
        // silently dropped.
        return named != null ? named + " (грешка " + code + ")" : "грешка " + code;
    }

    private static final java.util.Map<Integer, String> ERRORS = java.util.Map.ofEntries(
        java.util.Map.entry(0x01, "Препълване от умножение"),
        java.util.Map.entry(0x02, "Препълване на дневен отчет"),
        java.util.Map.entry(0x03, "Неправилна операция"),
        java.util.Map.entry(0x04, "Отстъпката надхвърля стойността на продажбата или междинната сума"),
        java.util.Map.entry(0x05, "Нулева сума"),
        java.util.Map.entry(0x06, "Препълване на фискален бон"),
        java.util.Map.entry(0x07, "Препълване на количество"),
        java.util.Map.entry(0x08, "Препълване на цена или сума"),
        java.util.Map.entry(0x09, "Нулева стойност"),
        java.util.Map.entry(0x0A, "Свободни цени не са разрешени за този департамент или артикул"),
        java.util.Map.entry(0x0B, "Дробни количества не са разрешени"),
        java.util.Map.entry(0x0C, "Достигнат е максималният брой операции във фискален бон"),
        java.util.Map.entry(0x0D, "Процентната стойност е извън обхвата 0.00 - 99.99"),
        java.util.Map.entry(0x0E, "Операцията е забранена, защото би довела до отрицателен резултат"),
        java.util.Map.entry(0x0F, "Грешка при достъп до артикул"),
        java.util.Map.entry(0x10, "Наличното количество е по-малко от въведеното"),
        java.util.Map.entry(0x12, "Няма регистрации във фискалния бон"),
        java.util.Map.entry(0x13, "Препълване на периодичен отчет"),
        java.util.Map.entry(0x15, "Наличната сума е недостатъчна"),
        java.util.Map.entry(0x16, "Препълване на отчет по оператори"),
        java.util.Map.entry(0x18, "Препълване на фискалната памет"),
        java.util.Map.entry(0x19, "Грешни граници за отчет на ФП"),
        java.util.Map.entry(0x1A, "Препълване на отчет по стоки/групи стоки"),
        java.util.Map.entry(0x1C, "Не може да се отпечати дубликат"),
        java.util.Map.entry(0x1D, "Фактури се отпечатват след фискализация на ФУ"),
        java.util.Map.entry(0x20, "Този бар-код е програмиран за друга стока"),
        java.util.Map.entry(0x21, "Необходим е отчет на тази стока/група стоки"),
        java.util.Map.entry(0x22, "Препълване на отчет по стокови групи"),
        java.util.Map.entry(0x24, "Недостатъчна наличност"),
        java.util.Map.entry(0x25, "Невалидна (деактивирана) данъчна група"),
        java.util.Map.entry(0x2A, "Съответното плащане е забранено или е забранено връщането на ресто"),
        java.util.Map.entry(0x2B, "Изразходвани са номерата на фактури от диапазона"),
        java.util.Map.entry(0x49, "Грешка - литиева батерия"),
        java.util.Map.entry(0x4B, "Сумата/цената надхвърля програмирания лимит"),
        java.util.Map.entry(0x4C, "Грешка на часовника за реално време"),
        java.util.Map.entry(0x4D, "Грешка в комуникацията с носителя на КЛЕН"),
        java.util.Map.entry(0x4E, "Запълване на носителя на КЛЕН"),
        java.util.Map.entry(0x4F, "Не е намерен валиден носител на КЛЕН"));
}
