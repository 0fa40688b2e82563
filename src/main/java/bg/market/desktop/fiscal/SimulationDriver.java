package bg.market.desktop.fiscal;

import bg.market.desktop.TillHome;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

/**
 * A software fiscal device that does not exist.
 *
 * <p>Nothing is connected. Every fiscal document is instead written, as text, to a daily file
 * under the application home directory. The till can then be exercised end to end before any
 * real device arrives, and the receipts it would have printed can be read and checked.
 *
 * <p><b>This is not a legal substitute.</b> A receipt written to a text file is not a fiscal
 * document. It exists for development, training and demonstration only.
 *
 * <p>Every document written carries a simulation mark, so it can never be mistaken for a
 * fiscal one.
 */
public final class SimulationDriver implements FiscalDriver {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final DateTimeFormatter FILE_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final String LINE = "------------------------------------------\n";

    /** The directory written into. {@code null} means the real home directory, resolved lazily. */
    private final Path directory;

    /** The clock documents are stamped and filed with; injectable for tests. */
    private final Clock clock;

    /** The day the counter belongs to; the counter is rebuilt from that day's file. */
    private String counterDay;

    private int documentCounter;

    /** Offset added to the simulated device clock. */
    private volatile Duration clockOffset = Duration.ZERO;
    private BigDecimal dailyTotal = BigDecimal.ZERO;

    /** The refusal message of a device blocked for a reason other than NAP. */
    static final String OTHER_BLOCK =
            "Устройството отказа: блокировка 24 часа - неотпечатан Z отчет (симулация)";

    public SimulationDriver() {
        this(null, Clock.systemDefaultZone());
    }

    /** Testing constructor. */
    SimulationDriver(Path directory, Clock clock) {
        this.directory = directory;
        this.clock = clock;
    }

    @Override
    public FiscalResult readDailyTotal(FiscalDeviceInfo device) {
        return FiscalResult.ok("Симулиран дневен оборот на устройството.",
                dailyTotal.setScale(2, RoundingMode.HALF_UP).toPlainString());
    }

    @Override
    public FiscalResult readCashOnHand(FiscalDeviceInfo device) {
        return FiscalResult.error("Няма свързан касов апарат - наличността според касовия апарат не може да се прочете.");
    }

    @Override
    public java.util.Optional<java.time.LocalDateTime> readClock(FiscalDeviceInfo device) {
        // The simulated device time is the injected clock plus the offset set by
        // simulateClockOffset.
        return java.util.Optional.of(java.time.LocalDateTime.now(clock).plus(clockOffset));
    }

    @Override
    public java.util.Optional<Boolean> napBlocked(FiscalDeviceInfo device) {
        // Only a NAP block is reported here; an OTHER block still refuses receipts but reads as
        // not NAP-blocked.
        return java.util.Optional.of(block == Block.NAP);
    }

    /** The ways the simulated device can refuse a receipt. */
    enum Block {
        NONE,
        NAP,
        OTHER
    }

    private volatile Block block = Block.NONE;

    /** Push the simulated device clock aside from real time. */
    void simulateClockOffset(Duration offset) {
        this.clockOffset = offset;
    }

    /** Make the simulated device refuse receipts. */
    void simulateBlock(Block block) {
        this.block = block;
    }

    /** The width the receipt's end text is wrapped to. */
    static final int END_TEXT_WIDTH = 30;

    @Override
    public FiscalProtocol protocol() {
        return FiscalProtocol.SIMULATION;
    }

    @Override
    public FiscalDeviceInfo probe(FiscalTarget target) {
        return null;
    }

    @Override
    public FiscalResult printReceipt(FiscalDeviceInfo device, FiscalReceipt receipt) {
        // A blocked device returns before a number is taken, so a refusal never uses up a receipt
        // number.
        if (block != Block.NONE) {
            // A blocked device issues nothing, and nothing is written.
            return FiscalResult.nothingIssued(block == Block.NAP
                    ? "Устройството отказа: недостатъчни условия (симулация)"
                    : OTHER_BLOCK);
        }

        StringBuilder slip = new StringBuilder();
        slip.append(LINE);
        slip.append("  СИМУЛАЦИЯ - НЕ Е ФИСКАЛЕН БОН\n");
        slip.append(LINE);
        slip.append("Каса: ").append(receipt.registerName()).append('\n');
        slip.append("Оператор: ").append(receipt.operatorName()).append('\n');
        String issued = STAMP.format(LocalDateTime.now(clock));
        slip.append(issued).append('\n');

        // The number is taken while the slip is being built; if the write then fails, that number
        // is skipped and the next receipt gets the following one.
        String number = nextNumber();
        slip.append("Бон № ").append(number).append('\n');
        if (receipt.receiptNumberLine() != null) {
            slip.append(receipt.receiptNumberLine()).append('\n');
        }
        if (receipt.unp() != null) {
            slip.append("УНП: ").append(receipt.unp()).append('\n');
        }
        if (receipt.saleReference() != null && !receipt.saleReference().isBlank()) {
            slip.append("Продажба: ").append(receipt.saleReference()).append('\n');
        }
        slip.append(LINE);

        for (FiscalReceipt.Item item : receipt.items()) {
            if (item instanceof FiscalReceipt.Line line) {
                // The line total is not rounded here; rounding is left to the money formatter.
                BigDecimal lineTotal = line.unitPrice().multiply(line.quantity());
                slip.append(line.name()).append('\n');
                slip.append(String.format("   %s x %s = %s EUR  (%s)%n",
                        DatecsDriver.quantity(line.quantity()),
                        DatecsDriver.money(line.unitPrice()),
                        DatecsDriver.money(lineTotal),
                        VatGroup.cyrillic(line.vatGroup())));
            } else if (item instanceof FiscalReceipt.Subtotal subtotal) {
                slip.append(LINE);
                if (subtotal.sinceLastAmount() != null) {
                    slip.append(String.format("МЕЖДИННА СУМА (от последното ST): %s EUR%n",
                            DatecsDriver.money(subtotal.sinceLastAmount())));
                }
                if (subtotal.fromStartAmount() != null) {
                    slip.append(String.format("МЕЖДИННА СУМА (от началото):      %s EUR%n",
                            DatecsDriver.money(subtotal.fromStartAmount())));
                }
                slip.append(LINE);
            }
        }
        slip.append(LINE);

        // Show the discount only when a discount was given.
        if (receipt.hasDiscount()) {
            slip.append(String.format("Междинна сума: %s EUR%n", DatecsDriver.money(receipt.total())));
            slip.append(String.format("Отстъпка: -%s EUR%n", DatecsDriver.money(receipt.discountAmount())));
        }

        // The amount due is printed as the total.
        BigDecimal due = receipt.due();
        BigDecimal paid = receipt.paidAmount();
        // The amount due is printed as the total, and readLastReceipt reads this line back, so its
        // prefix must match TOTAL_PREFIX.
        slip.append(String.format("ОБЩО: %s EUR%n", DatecsDriver.money(due)));
        for (FiscalReceipt.Payment part : receipt.payments()) {
            slip.append("Плащане ").append(switch (part.type()) {
                case CASH -> "в брой";
                case CARD -> "с карта";
                case VOUCHER -> "с ваучер";
            });
            // Each payment shows its amount for a mixed split or when change is due.
            if (receipt.isMixed() || paid.compareTo(due) > 0) {
                slip.append(String.format(": %s EUR", DatecsDriver.money(part.amount())));
            }
            slip.append('\n');
        }
        // Change is the amount paid minus the amount due, for example 20.00 paid on 12.50 due
        // prints 7.50.
        if (paid.compareTo(due) > 0) {
            slip.append(String.format("ПОЛУЧЕНИ: %s EUR%n", DatecsDriver.money(paid)));
            slip.append(String.format("РЕСТО:    %s EUR%n", DatecsDriver.money(paid.subtract(due))));
        }
        // Each end line is wrapped to the end text width and framed with # #.
        for (String line : ReceiptFeatures.wrap(receipt.endLines(), END_TEXT_WIDTH)) {
            slip.append('#').append(line).append("#\n");
        }
        slip.append(LINE);
        slip.append('\n');

        try {
            append(slip.toString());
            // The daily total grows only after the slip is written, so a failed write leaves it
            // unchanged; it is held in memory and starts at zero on every new instance.
            dailyTotal = dailyTotal.add(due);
            return FiscalResult.ok("Симулиран бон - записан във файл (няма свързано устройство).", number);
        } catch (IOException e) {
            return FiscalResult.error("Симулираният бон не можа да се запише: " + e.getMessage());
        }
    }

    /** A simulation has no device layout, so it offers no receipt features beyond the end text width. */
    @Override
    public ReceiptFeatures receiptFeatures(FiscalDeviceInfo device) {
        return new ReceiptFeatures(END_TEXT_WIDTH, false, java.util.List.of(), java.util.List.of(),
                0, false, 0, false, false, 0, "");
    }

    @Override
    public FiscalResult printXReport(FiscalDeviceInfo device) {
        return writeReport("X ОТЧЕТ (симулация)", "Симулиран X отчет - записан във файл.");
    }

    @Override
    public FiscalResult printZReport(FiscalDeviceInfo device) {
        FiscalResult result = writeReport("Z ОТЧЕТ (симулация)", "Симулиран Z отчет - записан във файл.");
        if (result.ok()) {
            // A Z report clears the daily total.
            dailyTotal = BigDecimal.ZERO;
        }
        return result;
    }

    @Override
    public FiscalResult printPeriodReport(FiscalDeviceInfo device, LocalDate from, LocalDate to, boolean detailed) {
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        String kind = detailed ? "ПОДРОБЕН" : "КРАТЪК";
        return writeReport(kind + " ОТЧЕТ НА ФП " + from.format(day) + " - " + to.format(day) + " (симулация)",
                "Симулиран отчет по дати - записан във файл.");
    }

    @Override
    public FiscalResult printServiceCash(FiscalDeviceInfo device, BigDecimal amount) {
        // The sign picks the heading and the absolute value is printed, so -50 reads as 50.00
        // taken out.
        String sum = DatecsDriver.money(amount.abs()) + " EUR";
        return writeReport(
                (amount.signum() < 0 ? "СЛУЖЕБНО ИЗВЕДЕНИ " : "СЛУЖЕБНО ВЪВЕДЕНИ ") + sum + " (симулация)",
                "Симулирана служебна сума " + sum + " - записана във файл.");
    }

    /** Appends a report heading to today's file and produces the operator's message. */
    private FiscalResult writeReport(String heading, String okMessage) {
        try {
            // Reports, test slips, drawer entries and duplicates are stamped with the system
            // clock, not the injected one, so in tests their stamps can differ from the file day.
            append(LINE + "  " + heading + "\n" + "  " + STAMP.format(LocalDateTime.now()) + "\n"
                    + LINE + '\n');
            return FiscalResult.ok(okMessage);
        } catch (IOException e) {
            return FiscalResult.error("Отчетът не можа да се запише: " + e.getMessage());
        }
    }

    @Override
    public FiscalResult printTestSlip(FiscalDeviceInfo device, String text) {
        try {
            append(LINE + "  ТЕСТ (симулация) " + STAMP.format(LocalDateTime.now()) + "\n"
                    + text + "\n" + LINE + '\n');
            return FiscalResult.ok("Тестовият бон е записан във файл: " + todayFile());
        } catch (IOException e) {
            return FiscalResult.error("Тестовият бон не можа да се запише: " + e.getMessage());
        }
    }

    @Override
    public FiscalResult openDrawer(FiscalDeviceInfo device) {
        try {
            append(LINE + "  ЧЕКМЕДЖЕ (симулация) " + STAMP.format(LocalDateTime.now()) + "\n" + LINE + '\n');
            return FiscalResult.ok("Симулация - няма свързано устройство, чекмеджето не е отворено.");
        } catch (IOException e) {
            return FiscalResult.error("Записът не можа да се направи: " + e.getMessage());
        }
    }

    @Override
    public FiscalResult printDuplicate(FiscalDeviceInfo device) {
        try {
            append(LINE + "  ДУБЛИКАТ (симулация) " + STAMP.format(LocalDateTime.now()) + "\n"
                    + "  НЕ Е ФИСКАЛЕН ДОКУМЕНТ\n" + LINE + '\n');
            return FiscalResult.ok("Симулиран дубликат - записан във файл: " + todayFile());
        } catch (IOException e) {
            return FiscalResult.error("Дубликатът не можа да се запише: " + e.getMessage());
        }
    }

    @Override
    public FiscalResult status(FiscalDeviceInfo device) {
        return FiscalResult.ok("Симулация - боновете се записват в " + receiptsDirectory());
    }

    /** Where today's simulated receipts go. */
    private Path todayFile() {
        // A null directory falls back to the home receipts directory on each call.
        Path dir = directory == null ? receiptsDirectory() : directory;
        // The file name is the day in yyyy-MM-dd form from the injected clock, so all documents of
        // one day share one file.
        return dir.resolve(FILE_DAY.format(LocalDateTime.now(clock)) + ".txt");
    }

    /**
     * The counter is rebuilt only when the day changes, so a restarted till continues from the
     * highest number already in today's file instead of reusing one.
     */
    private String nextNumber() {
        String day = FILE_DAY.format(LocalDateTime.now(clock));
        if (!day.equals(counterDay)) {
            counterDay = day;
            documentCounter = 0;
            // The file already holds this day's receipts, so continue from them rather than
            // restart at 1 - a restart would print the same number twice.
            String marker = "Бон № SIM-" + day + "-";
            // If today's file is missing or unreadable the scan finds nothing and numbering starts
            // again at 1.
            for (String line : todaysLines()) {
                if (line.startsWith(marker)) {
                    try {
                        // The highest number wins rather than the last one, so lines out of order
                        // cannot move the counter backwards.
                        documentCounter = Math.max(documentCounter,
                                Integer.parseInt(line.substring(marker.length()).trim()));
                    } catch (NumberFormatException ignored) {
                        // A malformed line is simply skipped.
                    }
                }
            }
        }
        // The counter is zero-padded to four digits, so the first receipt of a day is
        // SIM-<day>-0001; past 9999 the number just grows wider.
        return "SIM-" + day + "-" + String.format("%04d", ++documentCounter);
    }

    /** The directory the simulated receipts are written to. */
    public static Path receiptsDirectory() {
        return TillHome.file("fiscal-receipts");
    }

    /** The banner line that opens every simulated receipt. */
    private static final String HEADER =
            "  СИМУЛАЦИЯ - НЕ Е ФИСКАЛЕН БОН";

    private static final String NUMBER_PREFIX = "Бон № ";
    private static final String SALE_PREFIX = "Продажба: ";
    private static final String TOTAL_PREFIX = "ОБЩО: ";

    @Override
    public Optional<LastReceipt> readLastReceipt(FiscalDeviceInfo device) {
        // Only today's file is scanned; the last receipt found there wins.
        String number = "";
        BigDecimal total = null;
        boolean inSlip = false;
        // A slip only counts once its banner line has been seen; the number and total are reset at
        // each banner, so a later slip fully replaces an earlier one.
        for (String line : todaysLines()) {
            // The banner is matched as a whole line, so it must stay identical to the text
            // printReceipt writes after the first separator.
            if (line.equals(HEADER)) {
                inSlip = true;
                // With no banner in the file the number stays empty rather than null; after a
                // banner with no number line it is null.
                number = null;
                total = null;
            } else if (inSlip && line.startsWith(NUMBER_PREFIX)) {
                number = line.substring(NUMBER_PREFIX.length()).trim();
            } else if (inSlip && line.startsWith(TOTAL_PREFIX)) {
                // The total line reads like "ОБЩО: 12.50 EUR"; removing the currency and trimming
                // leaves "12.50" for BigDecimal.
                String amount = line.substring(TOTAL_PREFIX.length()).replace("EUR", "").trim();
                try {
                    total = new BigDecimal(amount);
                } catch (NumberFormatException ignored) {
                    total = null;
                }
                // Reading stops at the total, so payment and change lines below it cannot be taken
                // for the number or the total.
                inSlip = false;
            }
        }
        // A result is always returned, even when nothing was found, with an empty or null number
        // and a null total.
        return Optional.of(new LastReceipt(number, total));
    }

    private List<String> todaysLines() {
        Path file = todayFile();
        try {
            return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of();
        } catch (IOException unreadable) {
            return List.of();
        }
    }

    private void append(String text) throws IOException {
        Path file = todayFile();
        // The directory is created on every write, so the first document of a fresh installation
        // needs no setup.
        Files.createDirectories(file.getParent());
        // CREATE with APPEND adds to the day's file and never overwrites earlier documents.
        Files.writeString(file, text, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
