package bg.market.desktop.haccp;

import bg.market.desktop.dto.HaccpDtos;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The folder for an inspection: what the program makes itself in one PDF, then the attached copies
 * of the papers in the order the inspector asks for them, and what is still missing.
 */
public final class HaccpInspectionFolder {

    private HaccpInspectionFolder() {}

    /** The documents the program makes for the folder. */
    static final List<String> MADE = List.of("rec-training", "pln-training", "acquaintance", "jor-incoming", "pr-culture");

    /** The bytes of the attached copies, by document id. */
    public record Inputs(Map<UUID, byte[]> copies) {}

    /** One file of the folder. */
    public record Entry(String name, byte[] bytes) {}

    /** The files in folder order, and the lines for the papers it lacks. */
    public record Folder(List<Entry> files, List<String> missing) {}

    public static Folder compose(HaccpData data, LocalDate today, HaccpTemplates templates, Inputs inputs) {
        List<Entry> files = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        // Only MADE documents the templates offer are rendered, in MADE's order.
        List<HaccpTemplates.Rendered> made = HaccpDocuments.render(
                MADE.stream().filter(templates.documentKeys()::contains).toList(), data, today, null, templates);
        // With nothing rendered, no program PDF is added and the folder starts with the copies.
        if (!made.isEmpty()) {
            files.add(new Entry("00 - Документи от програмата.pdf",
                    HaccpPdf.write(HaccpDocuments.binders(made, data, today), HaccpDocuments.mark(templates))));
        }
        List<HaccpRequiredDocuments.Status> all = HaccpRequiredDocuments.status(data, today);
        for (int i = 0; i < all.size(); i++) {
            HaccpRequiredDocuments.Status s = all.get(i);
            // A missing or expired paper adds a line, but an expired one's copies are still added
            // below.
            if (s.state() == HaccpRequiredDocuments.State.MISSING) missing.add(HaccpRequiredDocuments.missingText(s.row()));
            if (s.state() == HaccpRequiredDocuments.State.EXPIRED) missing.add(s.row().title() + " - " + s.text() + ".");
            int n = 0;
            for (HaccpDtos.DocumentResponse f : s.files()) {
                byte[] bytes = inputs.copies().get(f.id());
                // A copy absent from the inputs is reported and skipped. It does not advance the
                // copy count.
                if (bytes == null) {
                    missing.add(s.row().title() + " - „" + f.fileName() + "“ не можа да се изтегли.");
                    continue;
                }
                String name = f.fileName() == null ? "" : f.fileName();
                // The extension keeps its dot and starts at the last dot: "scan.v2.pdf" gives
                // ".pdf". A name without a dot gets none.
                String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
                // The number is the paper's position in the status list, so papers without copies
                // leave gaps. The second copy of paper 3 becomes "03 - <title> (2).pdf".
                // Characters Windows forbids in file names are removed from the whole name.
                files.add(new Entry(String.format("%02d - %s%s%s", i + 1, s.row().title(),
                        ++n == 1 ? "" : " (" + n + ")", ext).replaceAll("[\\\\/:*?\"<>|]", ""), bytes));
            }
        }
        return new Folder(files, missing);
    }
}
