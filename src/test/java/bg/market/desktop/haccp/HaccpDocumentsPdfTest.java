/*
 * Builds a whole HACCP folder from prefilled answers and checks that each binder in
 * HaccpDocuments.Binder gets one file and that each file renders through HaccpPdf to bytes
 * starting with %PDF. Binder C drops out once no activity is chosen. quoted() puts Bulgarian
 * quotes around the operator's name and keeps the legal form outside them.
 */
package bg.market.desktop.haccp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;

class HaccpDocumentsPdfTest {

    @Test
    void aDraftedPlanGivesOnePdfPerBinder() {
        HaccpData data = new HaccpData();
        data.answers.activities.add("GRILL");
        data.answers.operatorName = "Фреш ЕООД";
        LocalDate today = LocalDate.of(2026, 3, 10);
        HaccpTemplates templates = HaccpTemplates.shipped();
        HaccpPrefill.apply(data, today);
        List<HaccpDocuments.FolderFile> folder = HaccpDocuments.folder(data, today, templates);
        // Comparing against values() checks that every binder is present, none twice, and that
        // they come in declaration order.
        assertEquals(List.of(HaccpDocuments.Binder.values()), folder.stream().map(HaccpDocuments.FolderFile::binder).toList());
        for (HaccpDocuments.FolderFile f : folder) {
            byte[] pdf = HaccpPdf.write(List.of(f.pages()), HaccpDocuments.mark(templates));
            // Only the first five bytes are decoded, as Latin-1 so that each byte is one
            // character, and they must begin with the PDF header.
            assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        }
        data.answers.activities.clear();
        assertTrue(HaccpDocuments.folder(data, today, templates).stream()
                .noneMatch(f -> f.binder() == HaccpDocuments.Binder.C));
    }

    @Test
    void theOperatorsNameIsQuotedWithoutItsLegalForm() {
        assertEquals("„Фреш Маркет“ ЕООД", HaccpPdf.quoted("Фреш Маркет ЕООД"));
        assertEquals("ЕТ „Иван Петров“", HaccpPdf.quoted("ЕТ Иван Петров"));
    }
}
