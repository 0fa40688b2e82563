/*
 * Writes a landscape A4 PDF listing suppliers: a heading with the optional company name, an as-of
 * date with a supplier count, then a nine-column table with one row per Line. Callers prepare
 * every value as text beforehand, either directly or through lines, which maps any row type with a
 * supplied function. write calls SimulationGuard.checkFile before loading the font or opening the
 * file, loads the font with the same file search as the order sheet, and turns DocumentException
 * into IOException.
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;

/**
 * Списък на доставчиците като PDF: фирма, ЕИК, ДДС №, адрес, телефон,
 * контакт/МОЛ, рег. № в БАБХ, какво доставя и първата/последната доставка.
 */
public final class SupplierRegisterPdf {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Един ред от списъка; стойностите идват вече подготвени като текст.
     */
    public record Line(
            String name, String eik, String vatNumber, String address, String phone,
            String contact, String foodAgencyNumber,
            String delivers, String firstDelivery, String lastDelivery) {
    }

    private SupplierRegisterPdf() {
    }

    /**
     * asOf and lines must not be null, since DAY.format and lines.size() dereference them.
     */
    public static void write(File file, String companyName, LocalDate asOf, List<Line> lines) throws IOException {
        // Runs before the font is loaded and before the output file is created.
        SimulationGuard.checkFile();
        BaseFont bf = loadFont();
        Font fTitle = new Font(bf, 14, Font.BOLD);
        Font fHead = new Font(bf, 7.5f, Font.BOLD);
        Font fBody = new Font(bf, 7.5f, Font.NORMAL);

        try (FileOutputStream out = new FileOutputStream(file)) {
            // rotate() turns A4 to landscape so the nine columns fit across the page.
            Document doc = new Document(PageSize.A4.rotate(), 28, 28, 32, 32);
            PdfWriter.getInstance(doc, out);
            doc.open();

            // A null or blank company name drops both the name and the " - " separator.
            String heading = (companyName == null || companyName.isBlank() ? "" : companyName + " - ")
                    + "СПИСЪК НА ДОСТАВЧИЦИТЕ";
            doc.add(new Paragraph(heading, fTitle));
            // Singular wording only for exactly one supplier; e.g. 3 lines give "3 доставчика".
            doc.add(new Paragraph("Към " + DAY.format(asOf) + " · " + lines.size()
                    + (lines.size() == 1 ? " доставчик" : " доставчика"), fBody));
            // A paragraph with one space serves as vertical spacing before the table.
            doc.add(new Paragraph(" "));

            PdfPTable table = new PdfPTable(9);
            table.setWidthPercentage(100);
            // Relative widths for the nine columns; address and the delivered goods get the most
            // room.
            table.setWidths(new float[]{1.7f, 1.0f, 1.0f, 2.0f, 1.1f, 1.5f, 1.0f, 1.9f, 1.6f});
            // The header row repeats on every page of the table.
            table.setHeaderRows(1);
            for (String h : new String[]{"Име", "ЕИК", "ДДС №", "Адрес", "Телефон", "Контакт / МОЛ",
                    "Рег. № БАБХ", "Доставя", "Първа / последна доставка"}) {
                PdfPCell c = new PdfPCell(new Phrase(h, fHead));
                c.setBackgroundColor(new Color(230, 230, 230));
                c.setPadding(3);
                table.addCell(c);
            }

            for (Line l : lines) {
                add(table, l.name(), fBody);
                add(table, l.eik(), fBody);
                add(table, l.vatNumber(), fBody);
                add(table, l.address(), fBody);
                add(table, l.phone(), fBody);
                add(table, l.contact(), fBody);
                add(table, l.foodAgencyNumber(), fBody);
                add(table, l.delivers(), fBody);
                // Both delivery dates share the ninth cell, joined by " / ".
                add(table, l.firstDelivery() + " / " + l.lastDelivery(), fBody);
            }
            doc.add(table);
            doc.close();
        } catch (DocumentException e) {
            throw new IOException("PDF-ът не можа да се състави: " + e.getMessage(), e);
        }
    }

    private static void add(PdfPTable table, String text, Font font) {
        // Null values become empty cells; every cell gets 3pt padding.
        PdfPCell c = new PdfPCell(new Phrase(text == null ? "" : text, font));
        c.setPadding(3);
        table.addCell(c);
    }

    /**
     * Same search as the order sheet: embedded system TrueType fonts first, then the built-in
     * Helvetica in CP1252.
     */
    private static BaseFont loadFont() throws IOException {
        for (String path : new String[]{
                "C:/Windows/Fonts/arial.ttf", "C:/Windows/Fonts/calibri.ttf",
                "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
                "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf"}) {
            if (new File(path).isFile()) {
                try {
                    return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                } catch (DocumentException | IOException ignored) {
                    // опитваме следващия шрифт
                }
            }
        }
        try {
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
        } catch (DocumentException e) {
            throw new IOException("Няма шрифт за PDF.", e);
        }
    }

    /**
     * Maps each row in order into a new list; Stream.toList returns an unmodifiable list.
     */
    public static <T> List<Line> lines(List<T> rows, Function<T, Line> map) {
        return rows.stream().map(map).toList();
    }
}
