package bg.market.desktop.fiscal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

/**
 * Генеричен драйвер по ESC/POS - за обикновени принтери (Epson TM серията и
 * съвместими). Познава една единствена команда за статус и по нея разбира
 * дали принтерът е включен; приема се само отговорът, който прилича на
 * принтерен статус ({@link #isPrinterStatus}), та случаен шум по линията
 * да не се брои за принтер. Служебният бон се съставя със сурови ESC/POS
 * команди и се праща по {@link FiscalTransport} - сериен COM порт или
 * мрежов адрес - или към инсталиран Windows принтер. Принтерът няма фискална
 * памет, затова X/Z/отчет по дати/дубликат връщат грешка; каса няма, затова и
 * наличността.
 */
public final class EscPosDriver implements FiscalDriver {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    // ESC/POS команди.
    private static final byte[] INIT = {0x1B, 0x40};                 // ESC @ - нулиране
    private static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};    // ESC a 1
    private static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};      // ESC a 0
    private static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};         // ESC E 1
    private static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00};        // ESC E 0
    private static final byte[] FEED_AND_CUT = {0x1D, 0x56, 0x42, 0x03}; // GS V B 3
    private static final byte[] CODEPAGE_CYRILLIC = {0x1B, 0x74, 0x11}; // ESC t 17 - кирилска кодова таблица
    private static final byte[] STATUS_QUERY = {0x10, 0x04, 0x01};   // DLE EOT 1 - изпрати статус
    private static final byte[] DRAWER_KICK = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA}; // касов шуфлер

    /** Кирилицата се кодира в кодова страница 866. */
    private static final Charset CP866 = Charset.forName("IBM866");
    /** Широчина на бона в знаци. */
    private static final int WIDTH = 42;

    /** Заглавен и заключителен ред на служебния бон. */
    static final String SLIP_HEADER = "НЕ Е КАСОВА БЕЛЕЖКА";
    static final String SLIP_FOOTER = "Документът не е касова бележка.";
    /** Заглавие на тестовия бон. */
    static final String TEST_HEADER = "ТЕСТ - НЕ Е КАСОВА БЕЛЕЖКА";

    @Override
    public FiscalProtocol protocol() {
        return FiscalProtocol.ESCPOS;
    }

    @Override
    public boolean supports(ConnectionKind kind) {
        return kind == ConnectionKind.SERIAL
                || kind == ConnectionKind.NETWORK
                || kind == ConnectionKind.PRINTER;
    }

    /**
     * Проба с една команда за статус. Обикновеният принтер не съобщава модел,
     * затова {@code model} тук остава празен/генеричен. Ако принтерът не
     * отговори навреме с принтерен статус, не го приемаме.
     */
    @Override
    public FiscalDeviceInfo probe(FiscalTarget target) {
        if (target.kind() == ConnectionKind.PRINTER) {
            PrintService service = findPrintService(target.address());
            if (service == null) {
                return null;
            }
            // A Windows printer has no baud rate or TCP port, so that slot is 0. The printer name
            // is kept in port, because status and send look the printer up by port. It is also
            // reused as the model for display.
            return new FiscalDeviceInfo(ConnectionKind.PRINTER, target.address(), 0,
                    FiscalProtocol.ESCPOS, manufacturerOf(target.address()),
                    target.address(), null, null, null);
        }
        // The 700 timeout is shorter than the 2000 used by status and the 5000 used by send. It is
        // the value to tune if probing runs slowly or misses printers.
        try (FiscalTransport transport = FiscalTransport.open(target, 700)) {
            // Drop any stale bytes first, so leftover line noise is not read as the reply to the
            // status query.
            transport.discardInput();
            transport.write(STATUS_QUERY);
            // The printer answers DLE EOT with a single status byte. Only the first byte read is
            // examined.
            byte[] reply = transport.readUntil((byte) 0x00, 1);
            // An empty reply is a timeout. A byte that fails the status bit pattern is treated as
            // some other device or noise, and the target is rejected.
            if (reply.length == 0 || !isPrinterStatus(reply[0])) {
                return null;
            }
            return new FiscalDeviceInfo(target.kind(), target.address(), target.parameter(),
                    FiscalProtocol.ESCPOS, "Epson / ESC-POS", null, null, null, null);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * Разпознаване по статуса: в принтерен статус битове 1 и 4 са вдигнати,
     * а битове 0 и 7 са нулеви - тъкмо това е тестът
     * {@code (b & 0x93) == 0x12}.
     */
    static boolean isPrinterStatus(byte b) {
        // Examples: 0x12 and 0x16 (bit 2 set) pass. 0x92 fails because bit 7 is set, and 0x13
        // fails because bit 0 is set.
        return (b & 0x93) == 0x12;
    }

    /** Имената на принтерите, инсталирани на тази машина. */
    public static String[] listWindowsPrinters() {
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        String[] names = new String[services.length];
        for (int i = 0; i < services.length; i++) {
            names[i] = services[i].getName();
        }
        return names;
    }

    /** Намира инсталиран Windows принтер по име, без значение от малки/големи букви. */
    private static PrintService findPrintService(String name) {
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            // The match ignores case and returns the first installed printer that matches. If no
            // name matches, the caller gets null.
            if (service.getName().equalsIgnoreCase(name)) {
                return service;
            }
        }
        return null;
    }

    private String manufacturerOf(String printerName) {
        // A null name yields the generic manufacturer instead of throwing.
        String name = printerName == null ? "" : printerName.toUpperCase();
        if (name.contains("EPSON") || name.startsWith("TM-")) {
            return "Epson";
        }
        return "ESC/POS съвместим";
    }

    @Override
    public FiscalResult printReceipt(FiscalDeviceInfo device, FiscalReceipt receipt) {
        // An empty receipt is rejected before any bytes are built, so nothing reaches the printer.
        if (receipt.isEmpty()) {
            return FiscalResult.error("Няма артикули за печат.");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // ESC @ resets the printer's settings, including the code page. For that reason it
            // must come before the code page command, or the CP866 bytes would print with the
            // wrong glyphs.
            out.write(INIT);
            out.write(CODEPAGE_CYRILLIC);
            out.write(ALIGN_CENTER);
            out.write(BOLD_ON);
            writeLine(out, "НЕ Е КАСОВА БЕЛЕЖКА");
            out.write(BOLD_OFF);
            writeLine(out, receipt.registerName());
            out.write(ALIGN_LEFT);
            writeLine(out, separator());
            writeLine(out, "Оператор: " + receipt.operatorName());
            if (receipt.receiptNumberLine() != null) {
                writeLine(out, receipt.receiptNumberLine());
            }
            writeLine(out, STAMP.format(LocalDateTime.now()));
            writeLine(out, separator());

            for (FiscalReceipt.Item item : receipt.items()) {
                if (item instanceof FiscalReceipt.Line line) {
                    writeLine(out, line.name());
                    // The line sum is computed here as unit price times quantity. Formatting is
                    // left to DatecsDriver.money.
                    BigDecimal sum = line.unitPrice().multiply(line.quantity());
                    writeLine(out, columns("  " + DatecsDriver.quantity(line.quantity())
                            + " x " + DatecsDriver.money(line.unitPrice()),
                            DatecsDriver.money(sum) + " EUR"));
                } else if (item instanceof FiscalReceipt.Subtotal subtotal) {
                    writeLine(out, separator());
                    if (subtotal.sinceLastAmount() != null) {
                        writeLine(out, columns("МЕЖДИННА СУМА (от последното ST)",
                                DatecsDriver.money(subtotal.sinceLastAmount()) + " EUR"));
                    }
                    if (subtotal.fromStartAmount() != null) {
                        writeLine(out, columns("МЕЖДИННА СУМА (от началото)",
                                DatecsDriver.money(subtotal.fromStartAmount()) + " EUR"));
                    }
                    writeLine(out, separator());
                }
            }

            writeLine(out, separator());
            // total() is the amount before the discount and due() the amount after it. The
            // pre-discount subtotal is printed only when a discount exists.
            if (receipt.hasDiscount()) {
                writeLine(out, columns("Междинна сума",
                        DatecsDriver.money(receipt.total()) + " EUR"));
                writeLine(out, columns("Отстъпка",
                        "-" + DatecsDriver.money(receipt.discountAmount()) + " EUR"));
            }
            out.write(BOLD_ON);
            writeLine(out, columns("ОБЩО", DatecsDriver.money(receipt.due()) + " EUR"));
            out.write(BOLD_OFF);

            for (FiscalReceipt.Payment payment : receipt.payments()) {
                String how = switch (payment.type()) {
                    case CASH -> "в брой";
                    case CARD -> "с карта";
                    case VOUCHER -> "с ваучер";
                };
                // Amounts per payment are shown only for mixed payments. With a single payment the
                // right column stays blank, because ОБЩО already gives the amount.
                writeLine(out, columns("Плащане " + how,
                        receipt.isMixed() ? DatecsDriver.money(payment.amount()) + " EUR"
                                          : ""));
            }
            // The received and change lines are printed only on overpayment. Exact or short
            // payment prints neither.
            if (receipt.paidAmount().compareTo(receipt.due()) > 0) {
                writeLine(out, columns("ПОЛУЧЕНИ",
                        DatecsDriver.money(receipt.paidAmount()) + " EUR"));
                writeLine(out, columns("РЕСТО", DatecsDriver.money(
                        receipt.paidAmount().subtract(receipt.due())) + " EUR"));
            }
            writeLine(out, separator());
            out.write(ALIGN_CENTER);
            // Заключителните редове се пренасят на WIDTH знака.
            for (String line : ReceiptFeatures.wrap(receipt.endLines(), WIDTH)) {
                writeLine(out, line);
            }
            writeLine(out, "Документът не е касова бележка.");
            // Feed and cut must be the last command, after every text line, or the trailing lines
            // end up past the cut.
            out.write(FEED_AND_CUT);
        } catch (IOException ex) {
            // Any failure while building the bytes returns an error before anything is sent, so
            // the printer never gets a partial slip.
            return FiscalResult.error("Грешка при съставяне на бона: " + ex.getMessage());
        }
        return send(device, out.toByteArray(),
                "Служебният бон е отпечатан (не е фискален).");
    }

    @Override
    public FiscalResult printXReport(FiscalDeviceInfo device) {
        return unsupportedReport("X");
    }

    @Override
    public FiscalResult printZReport(FiscalDeviceInfo device) {
        return unsupportedReport("Z");
    }

    @Override
    public FiscalResult printPeriodReport(FiscalDeviceInfo device, LocalDate from, LocalDate to,
                                          boolean detailed) {
        return FiscalResult.error("Отчет по дати не може да се направи от ESC/POS принтер - "
                + "той няма фискална памет. Нужно е фискално устройство.");
    }

    private FiscalResult unsupportedReport(String type) {
        return FiscalResult.error(type + " отчет не може да се направи от ESC/POS принтер - "
                + "той няма фискална памет. Нужно е фискално устройство.");
    }

    @Override
    public FiscalResult readCashOnHand(FiscalDeviceInfo device) {
        return FiscalResult.error("ESC/POS принтерът не е касов апарат - той не пази "
                + "наличност в касата. Нужно е фискално устройство.");
    }

    @Override
    public FiscalResult openDrawer(FiscalDeviceInfo device) {
        return send(device, DRAWER_KICK, "Чекмеджето е отворено.");
    }

    @Override
    public FiscalResult printDuplicate(FiscalDeviceInfo device) {
        return FiscalResult.error("Дубликат не може да се отпечата от ESC/POS принтер - "
                + "той няма фискална памет и не пази последния бон. Нужно е фискално устройство.");
    }

    @Override
    public ReceiptFeatures receiptFeatures(FiscalDeviceInfo device) {
        // Обикновен бон с ширина 42 знака.
        return new ReceiptFeatures(WIDTH, false, List.of(), List.of(),
                0, false, 0, false, false, 0, "");
    }

    @Override
    public FiscalResult printTestSlip(FiscalDeviceInfo device, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(INIT);
            out.write(CODEPAGE_CYRILLIC);
            out.write(ALIGN_CENTER);
            writeLine(out, TEST_HEADER);
            out.write(ALIGN_LEFT);
            writeLine(out, separator());
            for (String line : text.split("\n")) {
                writeLine(out, line);
            }
            writeLine(out, STAMP.format(LocalDateTime.now()));
            out.write(FEED_AND_CUT);
        } catch (IOException ex) {
            return FiscalResult.error("Грешка при съставяне на теста: " + ex.getMessage());
        }
        return send(device, out.toByteArray(), "Тестовият бон е отпечатан.");
    }

    @Override
    public FiscalResult status(FiscalDeviceInfo device) {
        if (device.kind() == ConnectionKind.PRINTER) {
            // Принтер от Windows: няма транспорт за отваряне/затваряне,
            // единствената проверка е дали още е инсталиран в операционната система.
            PrintService service = findPrintService(device.port());
            if (service == null) {
                return FiscalResult.error("Принтерът \"" + device.port()
                        + "\" вече не е инсталиран в Windows.");
            }
            return FiscalResult.ok("Windows принтер \"" + service.getName()
                    + "\" - готов. Внимание: ESC/POS принтер, не е фискално устройство.");
        }
        // The status reply is not checked with isPrinterStatus here. Any single byte counts as an
        // answer.
        try (FiscalTransport transport = FiscalTransport.open(device, 2000)) {
            transport.discardInput();
            transport.write(STATUS_QUERY);
            byte[] reply = transport.readUntil((byte) 0x00, 1);
            if (reply.length == 0) {
                return FiscalResult.error("Принтерът не отговаря.");
            }
            // Masking with 0xFF avoids sign extension of the byte. Bit 3 of the status byte is
            // read as the offline flag.
            int s = reply[0] & 0xFF;
            boolean offline = (s & 0x08) != 0;
            return FiscalResult.ok(offline
                    ? "Принтерът е офлайн (капак/хартия?)."
                    : "Принтерът е онлайн.");
        } catch (IOException | RuntimeException ex) {
            return FiscalResult.error("Няма връзка с принтера: " + ex.getMessage());
        }
    }

    /**
     * Праща суровите байтове към устройството - по транспорта, а за PRINTER
     * чрез {@code javax.print} към инсталирания Windows принтер. Успехът се
     * определя от записа: ако мине без изключение, бонът се счита за отпечатан.
     */
    private FiscalResult send(FiscalDeviceInfo device, byte[] bytes, String okMessage) {
        if (device.kind() == ConnectionKind.PRINTER) {
            return sendToWindowsPrinter(device.port(), bytes, okMessage);
        }
        try (FiscalTransport transport = FiscalTransport.open(device, 5000)) {
            // No reply is read back. A write that completes without an exception is reported as
            // printed.
            transport.write(bytes);
            return FiscalResult.ok(okMessage);
        } catch (IOException | RuntimeException ex) {
            return FiscalResult.error("Няма връзка с принтера: " + ex.getMessage());
        }
    }

    /**
     * Праща суровите ESC/POS байтове на инсталирания Windows принтер като
     * {@code DocFlavor.BYTE_ARRAY.AUTOSENSE}, без преобразуване.
     */
    private FiscalResult sendToWindowsPrinter(String printerName, byte[] bytes,
                                              String okMessage) {
        PrintService service = findPrintService(printerName);
        if (service == null) {
            return FiscalResult.error("Принтерът \"" + printerName
                    + "\" не е намерен в Windows.");
        }
        try {
            DocPrintJob job = service.createPrintJob();
            // AUTOSENSE hands the raw ESC/POS bytes to the printer unchanged. Passing null means
            // no print attributes are given.
            Doc doc = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
            job.print(doc, null);
            return FiscalResult.ok(okMessage);
        } catch (Exception ex) {
            return FiscalResult.error("Печатът беше отказан от Windows: " + ex.getMessage());
        }
    }

    private void writeLine(ByteArrayOutputStream out, String text) throws IOException {
        // Every character becomes one byte in CP866. Characters outside that code page are
        // replaced by the charset's replacement byte. A null text prints as an empty line.
        out.write((text == null ? "" : text).getBytes(CP866));
        out.write('\n');
    }

    private String separator() {
        // The separator is a full-width line of exactly WIDTH dashes.
        return "-".repeat(WIDTH);
    }

    /** Две колони - текст вляво, текст вдясно - в ширината на бона. */
    private String columns(String left, String right) {
        String l = left == null ? "" : left;
        String r = right == null ? "" : right;
        // Widths are counted in chars, which matches printed columns because CP866 is one byte per
        // char. Example: left 30 and right 10 give a gap of 2, filling the full 42.
        int gap = WIDTH - l.length() - r.length();
        if (gap < 1) {
            // По-дългият ляв текст не трябва да избута дясната колона -
            // отрязваме левия текст.
            int maxLeft = Math.max(0, WIDTH - r.length() - 1);
            l = l.length() > maxLeft ? l.substring(0, maxLeft) : l;
            // If the right text alone is 41 chars or more, the gap is still forced to 1 and the
            // line runs past WIDTH.
            gap = Math.max(1, WIDTH - l.length() - r.length());
        }
        return l + " ".repeat(gap) + r;
    }
}
