/*
 * Renders a Sheet, made of titled sections of order lines, into a one-table A4 PDF for printing.
 * write(File) opens a file stream and hands it to write(OutputStream), which loads a font through
 * loadFont, adds the title, the optional header and a generation line, then builds the table. The
 * table has a repeating column header, a heading row per section, one numbered row per Line,
 * optional subtotal rows, a grand-total row and a notice when there are no lines. Sheet.prices
 * chooses seven or five columns, and withoutPrices produces the five-column form. money formats
 * each amount.
 */
package bg.market.desktop.printing;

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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Работен лист за поръчка като PDF, оформен за печат (OpenPDF).
 */
public final class OrderSheetPdf {

    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    /**
     * Grey fill shared by the column header cells and the grand-total row.
     */
    private static final Color HEAD = new Color(230, 230, 230);
    /**
     * Lighter fill used only for section subtotal rows.
     */
    private static final Color SUBTOTAL = new Color(243, 244, 246);
    /**
     * Red text colour for a line's note under the article name.
     */
    private static final Color NOTE = new Color(192, 57, 43);
    /**
     * Grey text colour for the supplying firm shown under the article name.
     */
    private static final Color FIRM = new Color(107, 114, 128);

    /**
     * Един ред от поръчката.
     *
     * @param note  бележка към артикула (в червено);
     * @param firm  фирмата, която доставя артикула; може да е {@code null}.
     */
    public record Line(String article, String note, String unit, String quantity,
                       String onHand, BigDecimal unitPrice, BigDecimal total, String firm) {

        /** Ред без фирма. */
        public Line(String article, String note, String unit, String quantity,
                    String onHand, BigDecimal unitPrice, BigDecimal total) {
            // Leaves firm null, so write adds no firm line under the article.
            this(article, note, unit, quantity, onHand, unitPrice, total, null);
        }
    }

    /** Група редове със заглавен ред и по желание междинна сума. */
    public record Section(String title, String subtitle, List<Line> lines, String summary, BigDecimal total) {
    }

    /**
     * Работен лист.
     *
     * @param totalWords текстът на реда с общата сума;
     * @param total      общата сума;
     * @param prices     дали колоните „Дост. цена" и „Сума" са видими.
     */
    public record Sheet(String title, String header, List<Section> sections,
                        String totalWords, BigDecimal total, boolean prices) {

        /**
         * Defaults prices to true, so write lays out all seven columns.
         */
        public Sheet(String title, String header, List<Section> sections,
                     String totalWords, BigDecimal total) {
            this(title, header, sections, totalWords, total, true);
        }

        /** Копие без цени и без обща сума. */
        public Sheet withoutPrices() {
            // totalWords is kept, so the grand-total label still prints, spanning all five
            // columns; only its amount cell is left out because prices is false. Sections keep
            // their totals, but write prints no section amount cells when prices is false.
            return new Sheet(title, header, sections, totalWords, null, false);
        }
    }

    private OrderSheetPdf() {
    }

    /**
     * Try-with-resources closes the file stream even when rendering throws.
     */
    public static void write(File file, Sheet sheet) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            write(out, sheet);
        }
    }

    public static void write(OutputStream out, Sheet sheet) throws IOException {
        // All nine fonts below derive from this one base font, so glyph coverage depends on which
        // font loadFont found.
        BaseFont bf = loadFont();
        Font fTitle = new Font(bf, 13, Font.BOLD);
        Font fHeader = new Font(bf, 9, Font.NORMAL);
        Font fFirm = new Font(bf, 10.5f, Font.BOLD);
        Font fHead = new Font(bf, 8, Font.BOLD);
        Font fBody = new Font(bf, 8.5f, Font.NORMAL);
        Font fBold = new Font(bf, 8.5f, Font.BOLD);
        Font fSmall = new Font(bf, 7, Font.NORMAL);
        Font fNote = new Font(bf, 7, Font.NORMAL, NOTE);
        Font fFirmNote = new Font(bf, 7, Font.NORMAL, FIRM);

        try {
            // A4 portrait with 28pt left and right margins and 30pt top and bottom margins.
            Document doc = new Document(PageSize.A4, 28, 28, 30, 30);
            // The writer must be attached before open() so that everything added to doc is written
            // to out.
            PdfWriter.getInstance(doc, out);
            doc.open();

            doc.add(new Paragraph(sheet.title(), fTitle));
            if (sheet.header() != null && !sheet.header().isBlank()) {
                doc.add(new Paragraph(sheet.header(), fHeader));
            }
            // Uses the current instant in the system default time zone, so two renders of the same
            // Sheet differ in this line.
            doc.add(new Paragraph("Изготвено " + DAY_TIME.format(Instant.now().atZone(ZoneId.systemDefault()))
                    + " от CTRL36 · за печат - програмата не изпраща заявката", fSmall));

            boolean showPrices = sheet.prices();
            // columns drives the header count, the full-row colspans and how many cells each line
            // adds; every row must total exactly this many cells to stay aligned.
            int columns = showPrices ? 7 : 5;
            PdfPTable table = new PdfPTable(columns);
            table.setWidthPercentage(100);
            table.setSpacingBefore(8);
            // Числовите колони остават тесни; „Артикул" поема основната ширина.
            table.setWidths(showPrices
                    ? new float[]{0.45f, 4.6f, 0.75f, 1.45f, 1.15f, 1.00f, 1.10f}
                    : new float[]{0.45f, 5.6f, 0.75f, 1.60f, 1.30f});
            // The first row is the header and repeats at the top of every page the table spans.
            table.setHeaderRows(1);

            String[] headers = showPrices
                    ? new String[]{"№", "Артикул", "М.ед.", "Количество", "Наличност", "Дост. цена", "Сума"}
                    : new String[]{"№", "Артикул", "М.ед.", "Количество", "Наличност"};
            for (int i = 0; i < headers.length; i++) {
                // Index 3 onward are the numeric columns and are right-aligned; "№", "Артикул" and
                // "М.ед." stay left-aligned.
                PdfPCell c = cell(headers[i], fHead, i >= 3 ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT);
                c.setBackgroundColor(HEAD);
                table.addCell(c);
            }

            // Numbering runs across all sections without restarting; the final count also tells
            // whether the sheet had any lines at all.
            int rowNo = 0;
            for (Section section : sheet.sections()) {
                // A null title skips the heading row, but a blank title still prints one; the
                // subtitle is added only when non-blank.
                if (section.title() != null) {
                    Phrase sub = new Phrase(section.title(), fFirm);
                    if (section.subtitle() != null && !section.subtitle().isBlank()) {
                        sub.add(new Phrase("   " + section.subtitle(), fSmall));
                    }
                    PdfPCell cell = new PdfPCell(sub);
                    cell.setColspan(columns);
                    cell.setPadding(4);
                    cell.setPaddingTop(7);
                    // Only a bottom border, so the heading reads as a divider above the section's
                    // lines.
                    cell.setBorder(PdfPCell.BOTTOM);
                    table.addCell(cell);
                }
                // Each line adds five cells, plus two price cells when prices are shown, matching
                // columns.
                for (Line line : section.lines()) {
                    rowNo++;
                    table.addCell(cell(String.valueOf(rowNo), fBody, Element.ALIGN_LEFT));

                    // Firm, then note, are appended on their own lines in 7pt fonts: grey firm
                    // first, red note second, each only when non-blank.
                    Phrase article = new Phrase(nz(line.article()), fBody);
                    if (line.firm() != null && !line.firm().isBlank()) {
                        article.add(new Phrase("\n" + line.firm(), fFirmNote));
                    }
                    if (line.note() != null && !line.note().isBlank()) {
                        article.add(new Phrase("\n" + line.note(), fNote));
                    }
                    PdfPCell articleCell = new PdfPCell(article);
                    articleCell.setPadding(3);
                    table.addCell(articleCell);

                    table.addCell(cell(nz(line.unit()), fBody, Element.ALIGN_LEFT));
                    table.addCell(cell(nz(line.quantity()), fBold, Element.ALIGN_RIGHT));
                    table.addCell(cell(nz(line.onHand()), fBody, Element.ALIGN_RIGHT));
                    if (showPrices) {
                        table.addCell(cell(money(line.unitPrice()), fBody, Element.ALIGN_RIGHT));
                        table.addCell(cell(money(line.total()), fBody, Element.ALIGN_RIGHT));
                    }
                }
                // With prices the label spans six columns and leaves the "Сума" column for the
                // amount; without prices it spans all five. A null section total prints as an
                // empty cell through money.
                if (section.summary() != null) {
                    PdfPCell labelCell = cell(section.summary(), fBold, Element.ALIGN_RIGHT);
                    labelCell.setColspan(showPrices ? 6 : columns);
                    labelCell.setBackgroundColor(SUBTOTAL);
                    table.addCell(labelCell);
                    if (showPrices) {
                        PdfPCell sumCell = cell(money(section.total()), fBold, Element.ALIGN_RIGHT);
                        sumCell.setBackgroundColor(SUBTOTAL);
                        table.addCell(sumCell);
                    }
                }
            }

            // Same two-cell layout as a subtotal, in the larger bold font and header grey.
            if (sheet.totalWords() != null) {
                PdfPCell label = cell(sheet.totalWords(), fFirm, Element.ALIGN_RIGHT);
                label.setColspan(showPrices ? 6 : columns);
                label.setBackgroundColor(HEAD);
                table.addCell(label);
                if (showPrices) {
                    PdfPCell sum = cell(money(sheet.total()), fFirm, Element.ALIGN_RIGHT);
                    sum.setBackgroundColor(HEAD);
                    table.addCell(sum);
                }
            }

            // Added after any total rows, so the notice appears at the bottom; sections without
            // lines still print their heading and subtotal rows.
            if (rowNo == 0) {
                PdfPCell empty = cell("Няма редове за поръчката.", fBody, Element.ALIGN_LEFT);
                empty.setColspan(columns);
                table.addCell(empty);
            }

            doc.add(table);
            doc.close();
        } catch (DocumentException e) {
            // Wrapping DocumentException lets callers handle only IOException.
            throw new IOException("PDF-ът не можа да се състави: " + e.getMessage(), e);
        }
    }

    /**
     * Common cell builder with 3pt padding and the given horizontal alignment.
     */
    private static PdfPCell cell(String text, Font font, int align) {
        PdfPCell c = new PdfPCell(new Phrase(text, font));
        c.setPadding(3);
        c.setHorizontalAlignment(align);
        return c;
    }

    /** Сума във формат „74,88 €"; празен текст при {@code null}. */
    static String money(BigDecimal value) {
        if (value == null) {
            return "";
        }
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " €";
    }

    /**
     * Keeps null record fields from reaching a Phrase; they print as empty cells.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Tries the listed TrueType files in order and embeds the first that exists and loads, using
     * Identity-H encoding so Cyrillic text can be drawn; a file that exists but fails to load is
     * skipped. If none loads, it falls back to the built-in Helvetica with the Western CP1252
     * encoding, not embedded.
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
            // Reached only if even the built-in font cannot be created.
            throw new IOException("Няма шрифт за PDF.", e);
        }
    }
}
