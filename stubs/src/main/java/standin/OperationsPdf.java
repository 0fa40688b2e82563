// Stand-in's documents for Operations: the PDFs the services print (a transfer's note, a stock take's sheet and
// report, an order to a supplier, a return protocol) as one titled table, made with OpenPDF.
package standin;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

final class OperationsPdf {

    private OperationsPdf() {
    }

    /** A page with the title, the lines under it, the table and the lines after it. */
    static byte[] table(String title, List<String> header, List<String> columns, List<List<String>> rows,
                        List<String> footer) {
        try {
            BaseFont face = font();
            Font big = new Font(face, 13, Font.BOLD), plain = new Font(face, 9), bold = new Font(face, 8.5f, Font.BOLD);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Document doc = new Document(PageSize.A4, 28, 28, 30, 30);
            PdfWriter.getInstance(doc, out);
            doc.open();
            doc.add(new Paragraph(title, big));
            for (String line : header) doc.add(new Paragraph(line, plain));
            PdfPTable table = new PdfPTable(columns.size());
            table.setWidthPercentage(100);
            table.setSpacingBefore(8);
            table.setSpacingAfter(8);
            columns.forEach(name -> table.addCell(new Phrase(name, bold)));
            table.setHeaderRows(1);
            rows.forEach(row -> row.forEach(cell -> table.addCell(new Phrase(cell == null ? "" : cell, plain))));
            doc.add(table);
            for (String line : footer) doc.add(new Paragraph(line, plain));
            doc.close();
            return out.toByteArray();
        } catch (DocumentException | IOException e) {
            throw new IllegalStateException("PDF: " + e.getMessage(), e);
        }
    }

    /** A TrueType face with Cyrillic where the machine has one, else the built-in Helvetica. */
    private static BaseFont font() throws DocumentException, IOException {
        for (String path : List.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
                "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf", "C:/Windows/Fonts/arial.ttf")) {
            if (new File(path).isFile()) return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        }
        return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
    }
}
