/*
 * Lays rendered documents out as one in-memory A4 PDF, binder after binder, each document from a
 * fresh page. write runs the same layout twice with shared maps. The first pass records each
 * document's page within its binder and each binder's page count; the second prints them in cited
 * page references and in the "стр. N от M" foot line. The Pages event draws the header table, foot
 * line and draft watermark as each page ends. It reads the header, binder index and start page,
 * which the layout loop switches when a new binder begins. fonts() picks the first installed
 * TrueType pair.
 */
package bg.market.desktop.haccp;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Writes rendered HACCP documents as PDF with OpenPDF: binder by binder, each page under its header. */
public final class HaccpPdf {

    private HaccpPdf() {}

    /** The block at the top of every page of a binder. */
    public record Header(String operator, String objectKind, String objectAddress, String binder, String code,
                         String status, int issue, int version, String validFrom, byte[] logo, boolean watermark) {
        public String statusText() { return "Статус: " + status; }
    }

    /** The documents of one binder under its header. */
    public record Binder(Header header, List<HaccpTemplates.Rendered> documents) {}

    /** The regular and the bold face; the same font twice when there is no bold one. */
    record Fonts(BaseFont regular, BaseFont bold) {}

    /** The fonts tried in turn, regular and bold, all with Cyrillic. */
    private static final String[][] FONT_FILES = {
            {"C:/Windows/Fonts/arial.ttf", "C:/Windows/Fonts/arialbd.ttf"},
            {"C:/Windows/Fonts/calibri.ttf", "C:/Windows/Fonts/calibrib.ttf"},
            {"/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"},
            {"/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf",
                    "/usr/share/fonts/truetype/liberation/LiberationSans-Bold.ttf"}};

    /**
     * Matched by quoted() against upper-cased words at either end of an operator name.
     */
    private static final Set<String> LEGAL_FORMS = Set.of("ЕТ", "ЕООД", "ООД", "АД", "ЕАД", "СД", "КД", "КДА");

    /**
     * Margins in points: TOP leaves room for the header table drawn 30 points below the page top,
     * BOTTOM for the foot line at 25.
     */
    private static final float LEFT = 50, RIGHT = 40, TOP = 105, BOTTOM = 45;

    /** The binders as one PDF; {@code mark} names the templates at the foot of each page. */
    public static byte[] write(List<Binder> binders, String mark) {
        Fonts f = fonts();
        // Document key to its 1-based page within its binder.
        Map<String, Integer> pages = new HashMap<>();
        // Binder index to that binder's page count; the Pages event holds this same map.
        Map<Integer, Integer> counts = new HashMap<>();
        // The first run finds the pages the contents cite and the length of every binder.
        write(binders, mark, f, pages, counts);
        // The first pass's bytes are discarded. In that pass both maps start empty, so cited pages
        // print blank and the foot has no " от M".
        return write(binders, mark, f, pages, counts);
    }

    private static byte[] write(List<Binder> binders, String mark, Fonts f, Map<String, Integer> pages,
                                Map<Integer, Integer> counts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4, LEFT, RIGHT, TOP, BOTTOM);
        PdfWriter writer = PdfWriter.getInstance(document, out);
        Pages event = new Pages(f, mark, counts);
        writer.setPageEvent(event);
        document.open();
        // Usable text width, passed to the flow drawing so a chart is fitted between the margins.
        float textW = document.getPageSize().getWidth() - LEFT - RIGHT;
        for (int b = 0; b < binders.size(); b++) {
            Binder binder = binders.get(b);
            for (int d = 0; d < binder.documents().size(); d++) {
                HaccpTemplates.Rendered r = binder.documents().get(d);
                // Each document starts a new page; this also ends the previous page, so onEndPage
                // draws it under the header still in force.
                document.newPage();
                // Switching binders only after newPage keeps the last page of the previous binder
                // under its own header. A binder with no documents never reaches this, takes no
                // pages and gets no count.
                if (d == 0) {
                    // Pages from the previous binder's start up to, not including, this one:
                    // started on page 1, now on page 5, gives 4.
                    if (event.header != null) counts.put(event.binder, writer.getPageNumber() - event.start);
                    event.binder = b;
                    event.header = binder.header();
                    event.start = writer.getPageNumber();
                }
                // A binder started on page 5 and a document beginning on page 7 make it page 3 of
                // the binder.
                pages.put(r.key(), writer.getPageNumber() - event.start + 1);
                document(document, r, f, textW, pages);
            }
        }
        // After the loop the current page is the binder's last, so one is added: start 5, last
        // page 9, gives 5.
        if (event.header != null) counts.put(event.binder, writer.getPageNumber() - event.start + 1);
        // With nothing laid out the document would have no page to close; one blank paragraph
        // gives it one, drawn without a header because none was set.
        if (binders.stream().allMatch(b -> b.documents().isEmpty())) document.add(new Paragraph(" "));
        document.close();
        return out.toByteArray();
    }

    private static void document(Document document, HaccpTemplates.Rendered r, Fonts f, float textW,
                                 Map<String, Integer> pages) {
        Paragraph title = new Paragraph(r.title(), new Font(f.bold(), 13));
        title.setAlignment(Element.ALIGN_CENTER);
        document.add(title);
        if (r.attrs().code() != null && !r.attrs().code().isBlank()) {
            Paragraph code = new Paragraph(r.attrs().code(), new Font(f.regular(), 8, Font.NORMAL, Color.GRAY));
            code.setAlignment(Element.ALIGN_CENTER);
            document.add(code);
        }
        for (HaccpTemplates.Part part : r.parts()) {
            // Switches on the part's type with no default; each kind of part is laid out by its
            // own case.
            switch (part) {
                case HaccpTemplates.Text t -> {
                    // Leading 12; headings are bold at 11 with 8 points before, body text regular
                    // at 10 with 3.
                    Paragraph p = new Paragraph(12, text(t.text(), pages), new Font(t.heading() ? f.bold() : f.regular(),
                            t.heading() ? 11 : 10));
                    p.setSpacingBefore(t.heading() ? 8 : 3);
                    document.add(p);
                }
                case HaccpTemplates.Table t -> document.add(table(t, f, pages));
                case HaccpTemplates.Flow flow -> {
                    // When place gives null, the flow is printed as its table instead of a
                    // drawing.
                    HaccpFlowDrawing.Placed placed = HaccpFlowDrawing.place(flow, f, textW,
                            document.getPageSize().getHeight(), true);
                    document.add(placed == null ? table(flow.table(), f, pages) : HaccpFlowDrawing.element(placed, f, textW));
                }
            }
        }
    }

    /**
     * A table; a cell in {@code \uE003} prints bold, {@code \uE004} continues the cell above and
     * {@code \uE005} the cell to the left.
     */
    private static PdfPTable table(HaccpTemplates.Table t, Fonts f, Map<String, Integer> pages) {
        // At least one column, so a table without heads still builds. Missing widths count as 1,
        // so three heads with widths [2] give relative widths {2, 1, 1}.
        int n = Math.max(1, t.heads().size());
        float[] widths = new float[n];
        for (int i = 0; i < n; i++) widths[i] = i < t.widths().size() ? t.widths().get(i) : 1f;
        PdfPTable table = new PdfPTable(widths);
        table.setWidthPercentage(100);
        table.setSpacingBefore(6);
        table.setSpacingAfter(6);
        // The head row repeats on each page a long table runs over.
        table.setHeaderRows(1);
        for (String head : t.heads()) {
            PdfPCell cell = new PdfPCell(new Phrase(head, new Font(f.bold(), 9)));
            cell.setBackgroundColor(new Color(230, 230, 230));
            table.addCell(cell);
        }
        // With no rows, one row of empty cells is printed so the table still shows a body under
        // its heads.
        List<List<String>> rows = t.rows().isEmpty() ? List.of(t.heads().stream().map(h -> "").toList()) : t.rows();
        for (int r = 0; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            for (int c = 0; c < n; c++) {
                String text = c < row.size() && row.get(c) != null ? row.get(c) : "";
                // Continuation markers are skipped because the cell that opened the span already
                // covers their place.
                if (text.equals("\uE004") || text.equals("\uE005")) continue;
                // Rows ["A"], [U+E004], [U+E004] give A a rowspan of 3, and a row ["A", U+E005,
                // U+E005] gives A a colspan of 3. A row shorter than the column count ends the
                // downward count.
                int down = 1, across = 1;
                while (r + down < rows.size() && "\uE004".equals(cell(rows.get(r + down), c))) down++;
                while (c + across < n && "\uE005".equals(cell(row, c + across))) across++;
                // The bold marker may sit anywhere in the cell; text() then removes it from what
                // is printed.
                boolean bold = text.indexOf('\uE003') >= 0;
                PdfPCell cell = new PdfPCell(new Phrase(text(text, pages), new Font(bold ? f.bold() : f.regular(), 9)));
                cell.setRowspan(down);
                cell.setColspan(across);
                cell.setPadding(3);
                table.addCell(cell);
            }
        }
        return table;
    }

    private static String cell(List<String> row, int c) {
        return c < row.size() ? row.get(c) : null;
    }

    /** The text with its markers taken out and the pages of the documents it cites put in. */
    private static String text(String text, Map<String, Integer> pages) {
        StringBuilder out = new StringBuilder();
        int at = 0;
        // Each key between a pair of PAGE markers is replaced by its page from the map, and a key
        // not in the map, as on the first pass, prints nothing. With jor-incoming on page 3, "стр.
        // " + PAGE + "jor-incoming" + PAGE becomes "стр. 3".
        for (int open = text.indexOf(HaccpTemplates.PAGE); open >= 0; open = text.indexOf(HaccpTemplates.PAGE, at)) {
            int close = text.indexOf(HaccpTemplates.PAGE, open + 1);
            // An unpaired marker ends the scan, and the rest is copied as it stands.
            if (close < 0) break;
            Integer page = pages.get(text.substring(open + 1, close));
            out.append(text, at, open).append(page == null ? "" : page);
            at = close + 1;
        }
        // Every character in U+E000–U+E0FF is then dropped, taking the bold and span markers with
        // it.
        return out.append(text.substring(at)).toString().replaceAll("[\\uE000-\\uE0FF]", "");
    }

    /** The operator's name with the name itself in quotes and its legal form outside: „Нова“ ЕООД. */
    public static String quoted(String name) {
        // A blank name gives null.
        if (name == null || name.isBlank()) return null;
        String n = name.trim();
        // A name already quoted keeps its words: its first two straight quotes become „ and “, so
        // "\"Нова\" ЕООД" gives „Нова“ ЕООД, and one already written with „“ comes back unchanged.
        if (n.contains("„") || n.contains("\"")) return n.replaceFirst("\"", "„").replaceFirst("\"", "“");
        List<String> words = List.of(n.split("\\s+"));
        // Legal forms are peeled off both ends, compared upper-case in the Bulgarian locale so
        // "еоод" counts: "ЕТ Иван Петров" gives ЕТ „Иван Петров“.
        int from = 0, to = words.size();
        while (from < to && LEGAL_FORMS.contains(words.get(from).toUpperCase(HaccpDocuments.BG))) from++;
        while (to > from && LEGAL_FORMS.contains(words.get(to - 1).toUpperCase(HaccpDocuments.BG))) to--;
        // A name made only of legal forms is returned trimmed and unquoted.
        if (from == to) return n;
        List<String> parts = new ArrayList<>(words.subList(0, from));
        parts.add("„" + String.join(" ", words.subList(from, to)) + "“");
        parts.addAll(words.subList(to, words.size()));
        return String.join(" ", parts);
    }

    static Fonts fonts() {
        for (String[] pair : FONT_FILES) {
            // A pair is tried only when its regular file exists; a missing bold file leaves the
            // regular face in both slots.
            if (!new File(pair[0]).isFile()) continue;
            // An IOException while loading moves on to the next pair.
            try {
                BaseFont regular = BaseFont.createFont(pair[0], BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                BaseFont bold = regular;
                if (new File(pair[1]).isFile()) bold = BaseFont.createFont(pair[1], BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                return new Fonts(regular, bold);
            } catch (IOException e) {
                // the next pair
            }
        }
        try {
            // Without any of the fonts the PDF is still made, but without Cyrillic glyphs.
            BaseFont helvetica = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
            return new Fonts(helvetica, helvetica);
        } catch (IOException e) {
            // Reached only if even the built-in Helvetica cannot be created.
            throw new IllegalStateException("Няма шрифт за PDF.", e);
        }
    }

    /** Draws the header, the foot line and the watermark of every page. */
    private static final class Pages extends PdfPageEventHelper {
        final Fonts f;
        final String mark;
        final Map<Integer, Integer> counts;
        /**
         * Null until the first binder starts, so pages before it get no header, foot or watermark.
         */
        Header header;
        /**
         * Index of the binder being laid out, the key into counts.
         */
        int binder;
        /**
         * Absolute page number on which that binder began.
         */
        int start = 1;

        Pages(Fonts f, String mark, Map<Integer, Integer> counts) {
            this.f = f;
            this.mark = mark;
            this.counts = counts;
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            if (header == null) return;
            Rectangle page = document.getPageSize();
            float width = page.getWidth() - LEFT - RIGHT;
            // Columns 2:3:2 of the text width, so the first column is 2/7 of it; the logo is
            // fitted to that less 6 points of padding, and 32 points high.
            PdfPTable head = new PdfPTable(new float[] {2, 3, 2});
            head.setTotalWidth(width);
            PdfPCell first;
            Image logo = logo();
            if (logo != null) {
                logo.scaleToFit(width * 2 / 7 - 6, 32);
                first = new PdfPCell(logo, false);
            } else {
                // Without a usable logo the operator's name fills the first cell.
                first = cell(nz(header.operator()), true);
            }
            head.addCell(first);
            head.addCell(cell(nz(header.objectKind()) + "\n" + nz(header.objectAddress()), true));
            head.addCell(cell(nz(header.binder()) + "\n" + nz(header.code()), true));
            head.addCell(cell(header.statusText(), false));
            head.addCell(cell("Издание " + header.issue() + ", версия " + header.version(), false));
            head.addCell(cell(header.validFrom() == null ? "" : "В сила от " + header.validFrom(), false));
            PdfContentByte cb = writer.getDirectContent();
            // Written straight onto the page, top edge 30 points below the page top, inside the
            // 105-point top margin.
            head.writeSelectedRows(0, -1, LEFT, page.getHeight() - 30, cb);

            // Page number within the binder. The count is absent on the first pass, so the foot
            // reads "стр. 3" there and "стр. 3 от 5" on the second.
            int at = writer.getPageNumber() - start + 1;
            Integer of = counts.get(binder);
            cb.beginText();
            cb.setFontAndSize(f.regular(), 8);
            cb.showTextAligned(Element.ALIGN_LEFT, nz(mark), LEFT, 25, 0);
            cb.showTextAligned(Element.ALIGN_RIGHT, "стр. " + at + (of == null ? "" : " от " + of),
                    page.getWidth() - RIGHT, 25, 0);
            cb.endText();

            // The draft mark is drawn only for a header that asks for it and has no validity date,
            // under the page content at 45 degrees.
            if (header.watermark() && header.validFrom() == null) {
                PdfContentByte under = writer.getDirectContentUnder();
                // Saving and restoring the state keeps the grey fill from reaching later drawing
                // on the under layer.
                under.saveState();
                under.setColorFill(new Color(225, 225, 225));
                under.beginText();
                under.setFontAndSize(f.bold(), 90);
                under.showTextAligned(Element.ALIGN_CENTER, "ПРОЕКТ", page.getWidth() / 2, page.getHeight() / 2, 45);
                under.endText();
                under.restoreState();
            }
        }

        private PdfPCell cell(String text, boolean bold) {
            PdfPCell cell = new PdfPCell(new Phrase(text, new Font(bold ? f.bold() : f.regular(), 8)));
            cell.setPadding(3);
            return cell;
        }

        private Image logo() {
            if (header.logo() == null) return null;
            try {
                // Bytes that do not parse as an image give null, so the header falls back to the
                // operator's name instead of failing the page.
                return Image.getInstance(header.logo());
            } catch (IOException | RuntimeException unreadable) {
                return null;
            }
        }

        private static String nz(String s) {
            return s == null ? "" : s;
        }
    }
}
