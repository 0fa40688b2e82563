/*
 * Writes a landscape A4 PDF of control-log events for a date range to the given file. write runs
 * SimulationGuard.checkFile, gets a font from loadFont, then adds a title, a summary line and an
 * eight-column table; each data cell goes through add, with nz turning null text into an empty
 * cell. lines lets callers turn their own row type into Line records before calling write.
 * DocumentException is rethrown as IOException, so callers handle a single checked exception.
 */
package bg.market.desktop.printing;

import bg.market.desktop.SimulationGuard;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;

/**
 * PDF на контролния дневник: landscape A4, шрифт с кирилица (Cp1252 я проваля).
 */
public final class ControlLogPdf {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /** Едно събитие от дневника, готово за печат. */
    public record Line(Instant at, String event, String operator, String register,
                       String article, BigDecimal quantity, BigDecimal amount, String details) {}

    private ControlLogPdf() {}

    public static void write(File file, LocalDate from, LocalDate to, List<Line> lines) throws IOException {
        // Runs before the font is loaded and before the output file is opened, so its check
        // happens ahead of any file being created.
        SimulationGuard.checkFile();
        BaseFont baseFont = loadFont();
        Font title = new Font(baseFont, 14f, Font.BOLD);
        Font header = new Font(baseFont, 7.5f, Font.BOLD);
        Font normal = new Font(baseFont, 7.5f, Font.NORMAL);
        Font small = new Font(baseFont, 7f, Font.NORMAL);

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Rotating A4 gives landscape; the margins are 28 points left and right and 32 points
            // top and bottom.
            Document document = new Document(PageSize.A4.rotate(), 28, 28, 32, 32);
            PdfWriter.getInstance(document, out);
            document.open();

            document.add(new Paragraph("КОНТРОЛ НА КАСАТА  " + DAY.format(from) + " - " + DAY.format(to), title));
            document.add(new Paragraph(lines.size() + " събития · изготвено "
                    + DAY_TIME.format(Instant.now().atZone(ZoneId.systemDefault())) + " от CTRL36", small));
            // A paragraph holding one space works as a blank line between the summary and the
            // table.
            document.add(new Paragraph(" "));

            PdfPTable table = new PdfPTable(8);
            table.setWidthPercentage(100);
            // These eight relative widths must match the column count; they sum to 14.0, so the
            // details column gets 4.4/14, about 31% of the width.
            table.setWidths(new float[]{1.5f, 2.2f, 1.6f, 1.0f, 1.8f, 0.6f, 0.9f, 4.4f});
            // The first row added, the grey header, is repeated at the top of every page the table
            // spans.
            table.setHeaderRows(1);
            for (String h : new String[]{"Кога", "Събитие", "Оператор", "Каса", "Артикул", "Кол.", "Сума", "Подробности"}) {
                PdfPCell cell = new PdfPCell(new Phrase(h, header));
                cell.setBackgroundColor(new Color(230, 230, 230));
                cell.setPadding(3f);
                table.addCell(cell);
            }
            for (Line l : lines) {
                // Timestamps are shown in the machine's default time zone; a null time leaves the
                // cell empty.
                add(table, l.at() == null ? "" : DAY_TIME.format(l.at().atZone(ZoneId.systemDefault())), normal);
                add(table, nz(l.event()), normal);
                add(table, nz(l.operator()), normal);
                add(table, nz(l.register()), normal);
                add(table, nz(l.article()), normal);
                // Trailing zeros are dropped and a comma is used as the decimal mark, so 2.500
                // prints as "2,5"; toPlainString keeps 10.00, which strips to 1E+1, printing as
                // "10".
                add(table, l.quantity() == null ? "" : l.quantity().stripTrailingZeros().toPlainString().replace('.', ','), normal);
                // Amounts always show two decimals, rounded half up: 3.456 prints as "3,46" and 5
                // as "5,00".
                add(table, l.amount() == null ? "" : l.amount().setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ','), normal);
                add(table, nz(l.details()), small);
            }
            document.add(table);
            // Closing the document writes the finished PDF before try-with-resources closes the
            // stream.
            document.close();
        } catch (DocumentException e) {
            throw new IOException("PDF-ът не може да се състави: " + e.getMessage(), e);
        }
    }

    private static void add(PdfPTable table, String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setPadding(3f);
        table.addCell(cell);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** Първият наличен шрифт с кирилица; без такъв — стандартен Helvetica. */
    private static BaseFont loadFont() throws IOException {
        String[] candidates = {
                "C:/Windows/Fonts/arial.ttf",
                "C:/Windows/Fonts/calibri.ttf",
                "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
                "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf"
        };
        for (String path : candidates) {
            // Candidates are tried in order, and paths that are not existing files are skipped.
            if (new File(path).isFile()) {
                try {
                    // Identity-H encoding with the font embedded lets Cyrillic glyphs print; if
                    // loading fails, the loop moves to the next path.
                    return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                } catch (DocumentException | IOException ignored) {
                    // next candidate
                }
            }
        }
        try {
            // Reached only when no candidate font loads.
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
        } catch (DocumentException e) {
            throw new IOException("Няма шрифт за PDF.", e);
        }
    }

    /** Удобен адаптер: строи редовете от произволни редове на дневника чрез подадената функция. */
    public static <T> List<Line> lines(List<T> rows, Function<T, Line> map) {
        // Applies map to each row in order and returns an unmodifiable list.
        return rows.stream().map(map).toList();
    }
}
