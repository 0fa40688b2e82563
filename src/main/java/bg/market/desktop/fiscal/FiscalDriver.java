package bg.market.desktop.fiscal;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * Драйвер за конкретен фискален протокол. Методите по подразбиране описват устройство, което не поддържа
 * съответната възможност.
 */
public interface FiscalDriver {

    /** Ширина на ред на клиентския дисплей в знаци. */
    int DISPLAY_LINE_WIDTH = 20;

    /** Протоколът, на който драйверът говори. */
    FiscalProtocol protocol();

    /** Проверява какво устройство има на посочената цел. */
    FiscalDeviceInfo probe(FiscalTarget target);

    /** Дали драйверът работи през дадения вид връзка; по подразбиране сериен порт и мрежа. */
    default boolean supports(ConnectionKind kind) {
        // Drivers that also work over other connection kinds must override this.
        return kind == ConnectionKind.SERIAL
                || kind == ConnectionKind.NETWORK;
    }

    /** Печата бон на вече разпознато устройство. */
    FiscalResult printReceipt(FiscalDeviceInfo device, FiscalReceipt receipt);

    /** Дали устройството може да издава сторно бон. */
    default boolean supportsStorno(FiscalDeviceInfo device) {
        return false;
    }

    /** Издава сторно бон; по подразбиране не издава нищо. */
    default FiscalResult printStornoReceipt(FiscalDeviceInfo device, FiscalReceipt receipt, Storno storno) {
        // Unlike the other defaults, this reports that nothing was issued rather than an error.
        return FiscalResult.nothingIssued("Устройството няма сторно бон.");
    }

    /** X-отчет. */
    FiscalResult printXReport(FiscalDeviceInfo device);

    /** Дневен (Z) отчет. */
    FiscalResult printZReport(FiscalDeviceInfo device);

    /** Отчет на фискалната памет за период, кратък или подробен. */
    default FiscalResult printPeriodReport(FiscalDeviceInfo device, LocalDate from, LocalDate to, boolean detailed) {
        return FiscalResult.error(
                "Това устройство не печата отчети на фискалната памет по дати.");
    }

    /** Служебно въведена или изведена сума. */
    default FiscalResult printServiceCash(FiscalDeviceInfo device, BigDecimal amount) {
        return FiscalResult.error(
                "Това устройство не приема служебно въведени и изведени суми.");
    }

    /** Тестов бон със свободен текст. */
    FiscalResult printTestSlip(FiscalDeviceInfo device, String text);

    /** Състояние на устройството. */
    FiscalResult status(FiscalDeviceInfo device);

    /** Часовникът на касата; празно, ако драйверът не го чете. */
    default Optional<LocalDateTime> readClock(FiscalDeviceInfo device) {
        return Optional.empty();
    }

    /** Дали касата е блокирана от връзката с НАП; празно, ако не е известно. */
    default Optional<Boolean> napBlocked(FiscalDeviceInfo device) {
        return Optional.empty();
    }

    /** Като {@link #napBlocked(FiscalDeviceInfo)}, но с получения отказ под ръка. */
    default Optional<Boolean> napBlocked(FiscalDeviceInfo device, FiscalResult refusal) {
        // By default the refusal is ignored and the answer is the same as the one-argument check.
        return napBlocked(device);
    }

    /** Отваря чекмеджето. */
    FiscalResult openDrawer(FiscalDeviceInfo device);

    /** Дубликат на последния бон. */
    FiscalResult printDuplicate(FiscalDeviceInfo device);

    /** Дневният оборот; по подразбиране командата не се изпраща. */
    default FiscalResult readDailyTotal(FiscalDeviceInfo device) {
        // An error result rather than "nothing issued", so callers do not take a missing answer
        // for a zero total.
        return FiscalResult.error(
                "Четенето на дневния оборот от "
                        + protocol()
                        + " още не е проверено на устройство - командата не се изпраща, за да не се измисля.");
    }

    /** Наличността в касата; по подразбиране командата не се изпраща. */
    default FiscalResult readCashOnHand(FiscalDeviceInfo device) {
        return FiscalResult.error(
                "Наличността в касата не се чете от "
                        + protocol().displayName()
                        + " - командата не е проверена в ръководството на производителя и в"
                        + " ErpNet.FP и не се изпраща.");
    }

    /** Дали четенето на наличността може да отвори чекмеджето. */
    default boolean cashReadMayOpenDrawer(FiscalDeviceInfo device) {
        // Callers can check this before reading cash on hand; the default assumes the read never
        // opens the drawer.
        return false;
    }

    /** Последният бон от касата; празно, ако драйверът не го чете. */
    default Optional<LastReceipt> readLastReceipt(FiscalDeviceInfo device) {
        return Optional.empty();
    }

    /** Какви възможности на бона поддържа устройството. */
    default ReceiptFeatures receiptFeatures(FiscalDeviceInfo device) {
        return ReceiptFeatures.NONE;
    }

    /** Чете ред от текстовете, които касата пази за бона. */
    default FiscalResult readStoredLine(FiscalDeviceInfo device, int line) {
        return FiscalResult.error(
                "Това устройство не дава на касата редовете, които пази за бона.");
    }

    /** Записва ред от текстовете, които касата пази за бона. */
    default FiscalResult programStoredLine(FiscalDeviceInfo device, int line, String text) {
        return FiscalResult.error(
                "Касата не може да записва редове на бона в това устройство.");
    }

    /** Текстът на ред така, както ще бъде изпратен към касата. */
    default String storedLineAsSent(String text) {
        // Null becomes empty and surrounding whitespace is dropped, so the caller can compare a
        // read-back line with the text it actually sent.
        return text == null ? "" : text.strip();
    }

    /** Включва или изключва печата на логото. */
    default FiscalResult setLogoPrinting(FiscalDeviceInfo device, boolean on) {
        return FiscalResult.error(
                "Касата не може да включва и изключва логото на това устройство.");
    }

    /** Долна граница за номера в УНП; празно, ако не е известна. */
    default OptionalLong lastUnpFloor(FiscalDeviceInfo device) {
        return OptionalLong.empty();
    }

    /** Дали устройството изисква УНП за всеки бон. */
    default boolean requiresUnp(FiscalDeviceInfo device) {
        return false;
    }

    /** Показва два реда на клиентския дисплей. */
    default FiscalResult showOnCustomerDisplay(FiscalDeviceInfo device, String upperLine, String lowerLine) {
        return FiscalResult.error("Това устройство няма клиентски дисплей.");
    }

    /** Привежда текста до един ред с точно {@value #DISPLAY_LINE_WIDTH} знака: отрязва или допълва с интервали. */
    static String fitDisplayLine(String text) {
        // Tabs and line breaks become spaces so the text stays on one display row; null is treated
        // as empty, so the result is twenty spaces.
        String single = (text == null ? "" : text).replace('\n', ' ').replace('\t', ' ');
        // Longer text is cut to the first 20 chars and shorter text is padded, e.g. "Total 1.20"
        // (10 chars) gets 10 trailing spaces.
        return single.length() >= DISPLAY_LINE_WIDTH
                ? single.substring(0, DISPLAY_LINE_WIDTH)
                : single + " ".repeat(DISPLAY_LINE_WIDTH - single.length());
    }
}
