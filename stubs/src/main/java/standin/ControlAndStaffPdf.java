// Stand-in's PDF of lines of text under a title, for the expenses and staff documents the services print.
package standin;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

final class ControlAndStaffPdf {

    private ControlAndStaffPdf() {
    }

    static byte[] of(String title, List<String> lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4, 40, 40, 40, 40);
        try {
            PdfWriter.getInstance(document, out);
            document.open();
            BaseFont base = font();
            document.add(new Paragraph(title, new Font(base, 14, Font.BOLD)));
            Font text = new Font(base, 10);
            for (String line : lines) document.add(new Paragraph(line, text));
            document.close();
        } catch (DocumentException | IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A TrueType font that has Cyrillic, else Helvetica. */
    private static BaseFont font() throws DocumentException, IOException {
        for (String path : new String[] {"/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
                "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf", "C:/Windows/Fonts/arial.ttf"}) {
            if (new File(path).isFile()) return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        }
        return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
    }
}
