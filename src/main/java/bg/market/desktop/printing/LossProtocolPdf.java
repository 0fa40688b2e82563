/*
 * Renders a landscape PDF write-off protocol for scrapped goods. The public write opens the target
 * file and hands off to the stream overload, which loads one font and then adds Part A: a company
 * header, a 14-column item table with a net total, and disposal and signature lines. Only when at
 * least one item has vatCharged set does it start a new page with Part B, an 8-column table of
 * just those items and the tax total. Items and totals arrive as ready-formatted strings; apart
 * from row numbers and the signer name, nothing is computed here. Small helpers center paragraphs,
 * add padded cells, and replace missing values with a fill-in line or a dash.
 */
package bg.market.desktop.printing;

import bg.market.desktop.SimulationGuard;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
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
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Строи протокола за брак с OpenPDF: Част А - вътрешен протокол с
 * ЗКПО основание на всеки ред и, ако има редове с начислен ДДС,
 * Част Б - по чл. 66 ППЗДДС за ЗДДС.
 * Шрифтът се търси в системата, с Helvetica като последен запас.
 */
public final class LossProtocolPdf {

    /** Данните за фирмата, изписани в антетката. */
    public record Company(String name, String eik, String vatNumber, String address,
            String managerName) {
    }

    /** Един бракуван артикул - колоните са готови за PDF. */
    public record Item(String article, String barcode, String lot, String supplierDocument,
            String deliveryDate, String expiry, String quantity, String unit,
            String unitCost, String value, String reason, String zkpoGround, String zddsGround,
            boolean vatCharged, String vatRate, String inputVat, String vatToCharge,
            String disposal, String writtenOffAt, String performedBy, String notes) {
    }

    /**
     * Formats the date printed after the protocol number in both part titles.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Underscore line printed wherever a value is missing or must be filled in by hand, so the
     * printed form keeps room to write.
     */
    private static final String BLANK = "________________";

    private LossProtocolPdf() {
    }

    /** Записва протокола във файл. */
    public static void write(File target, Company company, String objectName, String protocolNumber,
            LocalDate createdDate, List<Item> items, String totalNetValue, String totalVatToCharge,
            String taxPeriod, boolean afterTaxPeriod) throws IOException {
        // The guard is called before the FileOutputStream is constructed, so it runs before the
        // target file is opened.
        SimulationGuard.checkFile();
        // try-with-resources closes the file whether the stream overload returns normally or
        // throws.
        try (FileOutputStream out = new FileOutputStream(target)) {
            write(out, company, objectName, protocolNumber, createdDate, items, totalNetValue,
                    totalVatToCharge, taxPeriod, afterTaxPeriod);
        }
    }

    /**
     * Writes the whole document to out. items must be non-null because it is both iterated and
     * streamed. company and createdDate may be null and are replaced just below.
     */
    static void write(OutputStream out, Company company, String objectName,
            String protocolNumber, LocalDate createdDate, List<Item> items, String totalNetValue,
            String totalVatToCharge, String taxPeriod, boolean afterTaxPeriod) throws IOException {
        // The font is loaded before any Document exists, so a font failure surfaces as IOException
        // before anything reaches out.
        BaseFont base = loadFont();
        Font title = new Font(base, 13f, Font.BOLD);
        Font bodyBold = new Font(base, 8.5f, Font.BOLD);
        Font body = new Font(base, 8.5f, Font.NORMAL);
        Font small = new Font(base, 7f, Font.BOLD);
        Font smallBody = new Font(base, 7f, Font.NORMAL);

        // An all-null Company lets the accessor calls below run unchanged, and or() then prints
        // BLANK for every company field.
        Company c = company == null ? new Company(null, null, null, null, null) : company;
        // A null creation date prints the fill-in line in both titles instead of a date.
        String date = createdDate == null ? BLANK : DAY.format(createdDate);

        try {
            // A4 rotated to landscape, with 28-point margins on each side, so the wide 14-column
            // table fits.
            Document doc = new Document(PageSize.A4.rotate(), 28, 28, 28, 28);
            // The writer must be bound to the document before open(), and content may only be
            // added after open().
            PdfWriter.getInstance(doc, out);
            doc.open();

            Paragraph heading = new Paragraph("ПРОТОКОЛ ЗА БРАК № " + protocolNumber + " / " + date, title);
            heading.setAlignment(Element.ALIGN_CENTER);
            doc.add(heading);
            doc.add(center("Част А - вътрешен протокол (чл. 6, ал. 3 от Закона за счетоводството)", body));
            doc.add(new Paragraph(" ", body));

            doc.add(new Paragraph("Фирма: " + or(c.name()) + "   ЕИК: " + or(c.eik())
                    + "   ДДС №: " + or(c.vatNumber()) + "   Адрес: " + or(c.address()), body));
            doc.add(new Paragraph("Обект: " + or(objectName), body));
            doc.add(new Paragraph("Заповед № " + BLANK + " от " + BLANK + "   Комисия: председател "
                    + BLANK + "  членове " + BLANK + ", " + BLANK, body));
            doc.add(new Paragraph(" ", body));

            // The 14 relative widths must match the column count, and every data row must add
            // exactly 14 cells, or rows shift into the wrong columns.
            PdfPTable table = new PdfPTable(14);
            table.setWidthPercentage(100);
            table.setWidths(new float[]{0.4f, 2.0f, 1.2f, 1.0f, 1.3f, 1.1f, 0.8f, 0.6f, 0.9f,
                    0.9f, 1.4f, 2.0f, 2.0f, 1.3f});
            // Marks the first row as a header, so a table spanning several pages repeats the grey
            // column titles on each page.
            table.setHeaderRows(1);
            for (String h : new String[]{"№", "Артикул", "Баркод", "Партида",
                    "Документ на доставчика (дата)", "Срок / вид срок", "К-во", "МЕ", "Ед. цена без ДДС",
                    "Стойност без ДДС", "Причина", "Основание ЗКПО", "Основание ЗДДС",
                    "Начин и дата на унищожаване"}) {
                PdfPCell cell = new PdfPCell(new Phrase(h, small));
                cell.setBackgroundColor(new Color(230, 230, 230));
                cell.setPadding(2.5f);
                table.addCell(cell);
            }
            // 1-based row counter printed in the № column.
            int i = 0;
            for (Item it : items) {
                i++;
                cell(table, String.valueOf(i), smallBody);
                cell(table, it.article(), smallBody);
                cell(table, it.barcode(), smallBody);
                cell(table, it.lot(), smallBody);
                cell(table, join(it.supplierDocument(), it.deliveryDate()), smallBody);
                // A missing expiry shows "-", and the trailing blank leaves room to write the kind
                // of term by hand, as the note after the table asks.
                cell(table, (it.expiry() == null || it.expiry().isBlank() ? "-" : it.expiry()) + " / ______", smallBody);
                cell(table, it.quantity(), smallBody);
                cell(table, it.unit(), smallBody);
                cell(table, it.unitCost(), smallBody);
                cell(table, it.value(), smallBody);
                cell(table, it.reason(), smallBody);
                cell(table, it.zkpoGround(), smallBody);
                cell(table, it.zddsGround(), smallBody);
                cell(table, join(it.disposal(), it.writtenOffAt()), smallBody);
            }
            // Spans 9 + 1 + 4 = 14 columns, so the total sits under the tenth column, "Стойност
            // без ДДС".
            PdfPCell totalLabel = new PdfPCell(new Phrase("Общо стойност без ДДС", bodyBold));
            totalLabel.setColspan(9);
            totalLabel.setHorizontalAlignment(Element.ALIGN_RIGHT);
            totalLabel.setPadding(2.5f);
            table.addCell(totalLabel);
            PdfPCell totalValue = new PdfPCell(new Phrase(totalNetValue + " €", bodyBold));
            totalValue.setPadding(2.5f);
            table.addCell(totalValue);
            PdfPCell tail = new PdfPCell(new Phrase("", smallBody));
            tail.setColspan(4);
            table.addCell(tail);
            doc.add(table);

            doc.add(new Paragraph(" ", body));
            doc.add(new Paragraph("Вид срок: „Използвай преди“ / „Най-добър до“ - да се отбележи за всеки ред.", body));
            doc.add(new Paragraph("Унищожаване / предаване: фирма " + BLANK + ", договор № " + BLANK
                    + ", документ № " + BLANK + " от " + BLANK + ". Месо, риба, мляко - СЖП категория 3 "
                    + "(Рег. (ЕО) № 1069/2009), с търговски документ.", body));
            // Filtered once, this list decides both the VAT sentence below and whether Part B is
            // produced, and it supplies Part B's rows in the original order.
            List<Item> vatItems = items.stream().filter(Item::vatCharged).toList();
            doc.add(new Paragraph(vatItems.isEmpty()
                    ? "ДДС: не се начислява - вж. основанието по ЗДДС на всеки ред."
                    : "ДДС за начисляване по чл. 79, ал. 1 от ЗДДС: " + totalVatToCharge + " € - Част Б.", body));
            doc.add(new Paragraph("Обяснение на материално отговорното лице: "
                    + "________________________________________________", body));
            doc.add(new Paragraph(" ", body));
            // The first item with a non-blank performedBy names the preparer of both parts. For
            // example, performers of null, "", "X" give "X"; if none is set, the line stays blank
            // for a signature.
            String preparedBy = items.stream().map(Item::performedBy)
                    .filter(p -> p != null && !p.isBlank()).findFirst().orElse(BLANK);
            doc.add(new Paragraph("Съставил: " + preparedBy + "  подпис: " + BLANK
                    + "      Комисия: 1. " + BLANK + "  2. " + BLANK + "  3. " + BLANK, body));
            doc.add(new Paragraph("Утвърдил (управител): " + or(c.managerName()) + "  подпис: " + BLANK, body));

            // Part B appears only if some item has vatCharged set. Its rows are renumbered from 1
            // over those items alone.
            if (!vatItems.isEmpty()) {
                doc.newPage();
                Paragraph title2 = new Paragraph("ПРОТОКОЛ № " + protocolNumber + " / " + date, title);
                title2.setAlignment(Element.ALIGN_CENTER);
                doc.add(title2);
                doc.add(center("Част Б - по чл. 66, ал. 3 от ППЗДДС, за начисляване на ДДС по чл. 79, ал. 1 от ЗДДС "
                        + "(вид на документа в дневника за продажбите: 09)", body));
                doc.add(new Paragraph(" ", body));
                doc.add(new Paragraph("Регистрирано лице: " + or(c.name()) + "   ЕИК: " + or(c.eik())
                        + "   ДДС №: " + or(c.vatNumber()), body));
                doc.add(new Paragraph("Основание: чл. 79, ал. 1 от ЗДДС - брак, липса или унищожаване на стоки, за които е ползван данъчен кредит (без изключенията на чл. 80, ал. 2).", body));
                // The period line is skipped when taxPeriod is null. The after-period warning
                // below depends only on the flag.
                if (taxPeriod != null) {
                    doc.add(new Paragraph("Данъчен период на начисляване: " + taxPeriod
                            + " - месецът на бракуването (чл. 79, ал. 4 от ЗДДС).", bodyBold));
                }
                if (afterTaxPeriod) {
                    doc.add(new Paragraph("Протоколът е съставен след края на този данъчен период - ДДС се начислява за "
                            + taxPeriod + "; ако справката-декларацията за него е подадена, се подава коригираща.", bodyBold));
                }
                doc.add(new Paragraph(" ", body));

                // 8 columns. The total row below uses a 7-column label plus one value cell, so the
                // tax total lands under "Дължим данък".
                PdfPTable vatTable = new PdfPTable(8);
                vatTable.setWidthPercentage(100);
                vatTable.setWidths(new float[]{0.4f, 2.6f, 0.8f, 1.0f, 1.8f, 0.7f, 1.0f, 1.0f});
                vatTable.setHeaderRows(1);
                for (String h : new String[]{"№", "Стока", "К-во", "Стойност без ДДС",
                        "Документ, с който е ползван кредитът (дата)", "Ставка",
                        "ДДС при придобиване", "Дължим данък"}) {
                    PdfPCell cell = new PdfPCell(new Phrase(h, small));
                    cell.setBackgroundColor(new Color(230, 230, 230));
                    cell.setPadding(2.5f);
                    vatTable.addCell(cell);
                }
                int j = 0;
                for (Item it : vatItems) {
                    j++;
                    cell(vatTable, String.valueOf(j), smallBody);
                    // Appends the reason after a dash when it is non-null. For example, article
                    // "A" and reason "R" give "A - R".
                    cell(vatTable, it.article() + (it.reason() == null ? "" : " - " + it.reason()), smallBody);
                    cell(vatTable, join(it.quantity(), it.unit()), smallBody);
                    cell(vatTable, it.value(), smallBody);
                    cell(vatTable, join(it.supplierDocument(), it.deliveryDate()), smallBody);
                    cell(vatTable, it.vatRate(), smallBody);
                    cell(vatTable, it.inputVat(), smallBody);
                    cell(vatTable, it.vatToCharge(), smallBody);
                }
                PdfPCell totalLabel2 = new PdfPCell(new Phrase("Общо дължим данък", bodyBold));
                totalLabel2.setColspan(7);
                totalLabel2.setHorizontalAlignment(Element.ALIGN_RIGHT);
                totalLabel2.setPadding(2.5f);
                vatTable.addCell(totalLabel2);
                PdfPCell totalVat = new PdfPCell(new Phrase(totalVatToCharge + " €", bodyBold));
                totalVat.setPadding(2.5f);
                vatTable.addCell(totalVat);
                doc.add(vatTable);

                doc.add(new Paragraph(" ", body));
                doc.add(new Paragraph("Съставил: " + preparedBy + "  подпис: " + BLANK, body));
            }
            // close() finishes and writes out the PDF structure, so skipping it would leave the
            // output incomplete.
            doc.close();
        } catch (DocumentException e) {
            // Library layout errors are rethrown as IOException, so callers handle a single
            // checked exception type.
            throw new IOException("PDF-ът не може да се състави: " + e.getMessage(), e);
        }
    }

    private static Paragraph center(String text, Font font) {
        Paragraph p = new Paragraph(text, font);
        p.setAlignment(Element.ALIGN_CENTER);
        return p;
    }

    /**
     * Unlike or(), a null value becomes an empty cell rather than a fill-in line, and every cell
     * gets the same 2.5-point padding used by the header cells.
     */
    private static void cell(PdfPTable table, String text, Font font) {
        PdfPCell c = new PdfPCell(new Phrase(text == null ? "" : text, font));
        c.setPadding(2.5f);
        table.addCell(c);
    }

    /**
     * Null or whitespace-only values become the fill-in line, so header fields always leave room
     * to write.
     */
    private static String or(String value) {
        return value == null || value.isBlank() ? BLANK : value;
    }

    /**
     * Combines a main value with a bracketed detail. For example, ("A", "B") gives "A (B)", (null,
     * "B") gives "B", and two blanks give "-".
     */
    private static String join(String a, String b) {
        boolean ha = a != null && !a.isBlank();
        boolean hb = b != null && !b.isBlank();
        if (ha && hb) {
            return a + " (" + b + ")";
        }
        return ha ? a : hb ? b : "-";
    }

    /** Търси системен шрифт с кирилица, иначе Helvetica. */
    private static BaseFont loadFont() throws IOException {
        String[] candidates = {
            "C:/Windows/Fonts/arial.ttf",
            "C:/Windows/Fonts/calibri.ttf",
            "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
            "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf"
        };
        // Candidates are tried in order, and only paths that exist as regular files are attempted.
        // A file that fails to load is skipped in favour of the next one.
        for (String path : candidates) {
            if (new File(path).isFile()) {
                try {
                    // Identity-H encoding with embedding puts the glyphs into the PDF, so Cyrillic
                    // text shows even where the font is not installed.
                    return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                } catch (DocumentException | IOException e) {
                    // пробваме следващия
                }
            }
        }
        try {
            // Last resort is built-in Helvetica with Cp1252 encoding, not embedded. Only if this
            // also fails does loading end in IOException.
            return BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", false);
        } catch (DocumentException e) {
            throw new IOException("Няма шрифт за PDF.", e);
        }
    }
}
